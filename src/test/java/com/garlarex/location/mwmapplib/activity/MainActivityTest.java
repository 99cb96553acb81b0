package com.garlarex.location.mwmapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CdpBackend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.preparePhone();
        backend = TestSupport.startBackend(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startLoadsThePageAndRegistersTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        WebView webView = findWebView(activity);
        ShadowWebView shadow = shadowOf(webView);
        assertEquals("file:///android_asset/www/main.html", shadow.getLastLoadedUrl());
        WebAppInterface bridge = (WebAppInterface) shadow.getJavascriptInterface("MRM");
        assertNotNull(bridge);
        assertEquals(2, bridge.getFirstPagetoShow());
        assertFalse(activity.isFinishing());
        assertEquals("http://127.0.0.1:8086", AppPreferences.getInstance().getErtUrl());
        assertEquals("Camera", AppPreferences.getInstance().getStringPref("appInternalCameraLabel"));
    }

    private static WebView findWebView(MainActivity activity) {
        android.view.ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) content.getChildAt(0);
    }
}
