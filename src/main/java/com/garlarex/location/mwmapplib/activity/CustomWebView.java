package com.garlarex.location.mwmapplib.activity;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * The app's WebView, with the settings for the platform it runs on beside those MainActivity sets.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    private void configureCommon() {
        WebSettings settings = getSettings();
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        setWebChromeClient(new WebChromeClient());
    }

    /** Jelly Bean and later: hardware-rendered. */
    public void configureForJellyBean() {
        configureCommon();
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    /** Before Jelly Bean: software-rendered. */
    public void configureLegacy() {
        configureCommon();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
}
