package com.b.a.a;

import com.loopj.android.http.AsyncHttpResponseHandler;

/**
 * Stand-in for the async HTTP library's text response handler (obfuscated name); hands on to
 * android-async-http 1.4.4. Subclasses override b (success) and a (failure, HTTP status 300 and up).
 */
public class c extends AsyncHttpResponseHandler {

    @Override
    public void onSuccess(String content) {
        b(content);
    }

    @Override
    public void onFailure(Throwable error, String content) {
        a(error, content);
    }

    /** onSuccess */
    public void b(String content) {
    }

    /** onFailure */
    public void a(Throwable error, String content) {
    }
}
