package com.b.a.a;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.HttpEntity;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Stand-in for the async HTTP library's client (obfuscated name); hands on to
 * android-async-http 1.4.4's AsyncHttpClient.
 */
public class a {
    private final AsyncHttpClient client = createClient();

    protected AsyncHttpClient createClient() {
        return new AsyncHttpClient();
    }

    /** setTimeout */
    public void b(int timeout) {
        client.setTimeout(timeout);
    }

    /** setSSLSocketFactory */
    public void a(SSLSocketFactory factory) {
        client.setSSLSocketFactory(factory);
    }

    /** post */
    public void a(Context context, String url, HttpEntity entity, String contentType, c handler) {
        client.post(context, url, entity, contentType, handler);
    }
}
