package com.b.a.a;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

/**
 * Stand-in for the async HTTP library's synchronous client (obfuscated name); hands on to
 * android-async-http 1.4.4's SyncHttpClient, so a post returns after its handler ran.
 */
public class q extends a {

    @Override
    protected AsyncHttpClient createClient() {
        return new SyncHttpClient();
    }
}
