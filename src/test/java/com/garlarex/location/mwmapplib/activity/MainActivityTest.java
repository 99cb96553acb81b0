/*
 * Tests MainActivity's own lifecycle under Robolectric: a normal start, a permission refusal and
 * re-request, broadcast handling after destroy, logging set-up beside a stray file, and the splash
 * screen. setUp resets statics, grants permissions and starts one activity without a backend, so
 * every test begins with that activity live. Tests that build another activity run it alongside
 * this one.
 */
package com.garlarex.location.mwmapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.preparePhone();
        activity = TestSupport.startApp();
    }

    @Test
    public void startLoadsThePageAndRegistersTheBridge() throws Exception {
        // No script has been sent yet, so lastScript is still the loaded page URL.
        assertEquals("file:///android_asset/www/main.html", TestSupport.lastScript(activity));
        // With no registration stored, the bridge reports start page 2.
        assertEquals(2, TestSupport.bridge(activity).getFirstPagetoShow());
        assertFalse(activity.isFinishing());
        // No URL was ever set, so this is the default server URL the preferences return. Likewise
        // the camera label is the default "Camera", not one supplied by a server.
        assertEquals("http://127.0.0.1:8086", AppPreferences.getInstance().getErtUrl());
        assertEquals("Camera", AppPreferences.getInstance().getStringPref("appInternalCameraLabel"));
        assertEquals("android", new JSONObject(TestSupport.bridge(activity).getTelephonyJson()).getString("devicetype"));
    }

    @Test
    public void refusingAPermissionEndsInTheNoticeAndACleanExit() throws Exception {
        // Resets again so the second activity starts on fresh statics. The denial overrides
        // setUp's grant for the whole app from here on.
        TestSupport.resetSingletons();
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity refused = controller.get();
        // The request code is read from the activity's own request, so the result is routed
        // exactly as the system would route it.
        int requestCode = shadowOf(refused).getLastRequestedPermission().requestCode;

        refused.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Exiting application. Insufficient permissions.", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void aPermissionRefusedBeforeIsAskedForAgainAndTheAppStarts() throws Exception {
        TestSupport.resetSingletons();
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even with the rationale flag set, the activity still asks for the permission. Granting
        // it must then let startup go on to load the page.
        shadowOf(TestSupport.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity asked = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asked).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        asked.onRequestPermissionsResult(request.requestCode, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("file:///android_asset/www/main.html", TestSupport.lastScript(asked));
    }

    @Test
    public void aClosedScreenTakesNoMorePageEvents() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView closedPage = TestSupport.webView(controller.get());
        // Both activities were started, but only this one is destroyed before the broadcast.
        controller.pause().stop().destroy();

        // The app turns an "invoke_script" broadcast with a message_event extra into a page event.
        // The destroyed activity's WebView still has main.html as its last URL, so it no longer
        // handled the event. setUp's live activity received it as a javascript: URL that contains
        // the event name.
        LocalBroadcastManager.getInstance(TestSupport.app()).sendBroadcast(new Intent("invoke_script").putExtra("message_event", "TaskRefreshEvent"));
        ShadowLooper.idleMainLooper();
        assertEquals("file:///android_asset/www/main.html", shadowOf(closedPage).getLastLoadedUrl());
        assertTrue(TestSupport.lastScript(activity).contains("TaskRefreshEvent"));
    }

    @Test
    public void aShortFileNameInTheLogFolderDoesNotStopLogging() throws Exception {
        // The first start of a day finds no log file of that day, only a stray short name.
        for (File log : Logger.getLogDirectory().listFiles()) {
            assertTrue(log.delete());
        }
        // "tmp" is shorter than a dated log name. Re-initialising the preferences with it as the
        // only file must not throw, and the log folder must still exist afterwards.
        assertTrue(new File(Logger.getLogDirectory(), "tmp").createNewFile());
        TestSupport.resetSingletons();
        AppPreferences.init(TestSupport.app());
        assertTrue(Logger.getLogDirectory().isDirectory());
    }

    @Test
    public void splashClosesItselfOnceShown() {
        // Starting MainActivity in setUp queued the splash as the next started activity.
        Intent splash = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());

        SplashScreenActivity shown = Robolectric.buildActivity(SplashScreenActivity.class, splash).setup().get();
        assertFalse(shown.isFinishing());
        // Advances the main looper by 3 s of simulated time, which runs the splash's delayed
        // close. Before that the splash is still open.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(shown.isFinishing());
    }
}
