package com.garlarex.location.mwmapplib;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric, its Android host here: the backend stand-in, the phone's
 * permissions, then the real MainActivity; prints what the screen then holds. Not a test: run it
 * with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        CdpBackend backend = TestSupport.startBackend(null);
        // Clearing the singletons before init makes AppPreferences.init build a new instance, so
        // the URL stored next goes into it.
        TestSupport.resetSingletons();
        TestSupport.preparePhone();
        AppPreferences.init(TestSupport.app());
        // The server URL must be stored before buildActivity, because MainActivity reads the
        // preferences during setup.
        AppPreferences.getInstance().setErtUrl(backend.getUrl());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The WebView is taken as the first child of the content view. The bridge lookup below
        // gives null when nothing is registered under "MRM", and each print handles that case.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WebAppInterface bridge = (WebAppInterface) shadowOf(webView).getJavascriptInterface("MRM");
        System.out.println("Server URL: " + AppPreferences.getInstance().getErtUrl());
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Bridge registered: MRM -> " + (bridge == null ? "none" : bridge.getClass().getSimpleName()));
        System.out.println("Start page (getFirstPagetoShow): " + (bridge == null ? "none" : bridge.getFirstPagetoShow()));
        backend.stop();
    }
}
