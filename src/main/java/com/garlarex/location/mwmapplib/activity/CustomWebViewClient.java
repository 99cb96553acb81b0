/*
 * Reacts to page-load events of a WebView tied to the main activity: the activity's web-view
 * visibility flag is set to true when a page starts loading and to false once it finishes. Load
 * errors are logged, HTTP auth requests follow the platform default, and any SSL certificate error
 * cancels the request, so a page behind an unverifiable certificate never loads.
 */
package com.garlarex.location.mwmapplib.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garlarex.location.mwmapplib.util.Logger;

public class CustomWebViewClient extends WebViewClient {
    private static final String TAG = "CustomWebViewClient ";
    private MainActivity mainActivity;

    public CustomWebViewClient(MainActivity mainActivity) {
        super();
        this.mainActivity = mainActivity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mainActivity.setWebViewVisibility(false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mainActivity.setWebViewVisibility(true);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String url) {
        Logger.error("{} onReceivedError called for webview: {}", TAG, " Description: " + description + " URI: " + url);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                          String host, String realm) {
        // Delegating to the superclass keeps the platform's default handling of the credential
        // request.
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SslError is turned into text with String.valueOf, so a null error still logs.
        Logger.info("{} Certificate error on webview: {}  Certificate Details: {} ", TAG, view.toString(), String.valueOf(error));
        // A certificate the platform could not verify is never accepted, whatever names it carries
        Logger.warn("{} Received non Exampleco certificate", TAG);
        handler.cancel();
    }
}
