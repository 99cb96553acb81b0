/*
 * Provides static helpers shared by the Robolectric tests. resetSingletons returns static state to
 * that of a first start; preparePhone and registeredUser set up the device and the preferences;
 * startApp and closeApp bracket one MainActivity; await drives the main looper while polling a
 * condition. A typical order is startBackend, then resetSingletons or registeredUser,
 * preparePhone, startApp, and finally closeApp and backend.stop. The JSON builders supply the
 * server-side data the tests feed in.
 */
package com.garlarex.location.mwmapplib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.ProximityAlertFetchTask;
import com.garlarex.location.mwmapplib.taskstate.TaskStateFlow;
import com.garlarex.location.mwmapplib.util.Logger;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared set-up: fresh singletons, a registered user and the backend stand-in on a free port.
 */
public final class TestSupport {

    /**
     * Defines two task states: tasks in Assigned are visible and open, and tasks in Closed are
     * visible but not open. The same text is stored in the preferences and embedded in
     * serverSetup.
     */
    public static final String STATE_FLOW = "[{\"name\":\"Assigned\",\"taskWithThisStateVisible\":\"Yes\",\"taskWithThisStateOpen\":\"Yes\",\"deviceUX\":{\"displayName\":\"Assigned\"}},"
            + "{\"name\":\"Closed\",\"taskWithThisStateVisible\":\"Yes\",\"taskWithThisStateOpen\":\"No\",\"deviceUX\":{\"displayName\":\"Closed\"}}]";

    /**
     * A version-1 schema with one group g1, holding a text field f1 and an attachment field f2.
     * task() gives f1 a value in its custom-field map.
     */
    public static final String CUSTOM_SCHEMA = "{\"version\":1,\"groups\":{\"g1\":{\"fields\":{\"f1\":{\"uitype\":\"text\",\"label\":\"Meter\"},"
            + "\"f2\":{\"uitype\":\"attachment\",\"label\":\"Photos\"}}}}}";

    /**
     * A bare list of key:value pairs with no enclosing braces, which serverSetup splices inside
     * the configs object. Tests drop one entry with String.replace, so each entry's text and its
     * trailing comma must stay exactly as written.
     */
    public static final String CONFIGS = "\"proximity_distance_in_meters\":\"300\",\"location_push_interval\":\"300000\","
            + "\"max_possible_network_location_accuracy_meters\":\"500\",\"general_network_location_accuracy_meters\":\"1500\","
            + "\"enable_network_location_accuracy\":\"true\",\"location_update_criteria_acc\":1,\"location_update_criteria_speed_acc\":1,"
            + "\"location_update_criteria__bearing_acc\":1,\"location_update_min_time_millis\":30000,\"location_update_min_distance_meters\":10";

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Clears the static singletons a previous test left behind, as a new process starts without
     * them; the broadcast manager holds the receivers of the earlier tests' activities, and the
     * proximity back-off would otherwise hold the shared AsyncTask queue ever longer.
     */
    public static void resetSingletons() throws Exception {
        // Each field is looked up by name through reflection. Renaming INSTANCE, instance,
        // mInstance or attemptCount in those classes makes this throw NoSuchFieldException, which
        // fails every test that calls it.
        for (Class<?> type : new Class<?>[] {AppPreferences.class, Logger.class}) {
            Field field = type.getDeclaredField("INSTANCE");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field flow = TaskStateFlow.class.getDeclaredField("instance");
        flow.setAccessible(true);
        flow.set(null, null);
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field backOff = ProximityAlertFetchTask.class.getDeclaredField("attemptCount");
        backOff.setAccessible(true);
        // The back-off counter is set to 1 rather than null. Field.set unboxes the Integer into
        // the primitive field.
        backOff.set(null, 1);
    }

    /** Grants what MainActivity asks for and leaves mock locations off, as on a user's phone. */
    public static void preparePhone() {
        // Granting these up front lets MainActivity's permission check pass without a request.
        // Tests that need a refusal deny one afterwards.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_SETTINGS, Manifest.permission.RECEIVE_SMS);
        // Writes "0" to the secure mock_location setting, so the app's mock-location check finds
        // it off.
        Settings.Secure.putString(app().getContentResolver(), "mock_location", "0");
    }

    /** Preferences of a registered user whose server URL is the backend stand-in. */
    public static AppPreferences registeredUser(CdpBackend backend) throws Exception {
        // Resets first, so the preferences built next hold only what this method stores.
        resetSingletons();
        AppPreferences.init(app());
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.setErtUrl(backend.getUrl());
        // ScreensTest shows these first two values becoming the active user "ent1_user1". The
        // expiry goes in as the number 3600.
        prefs.saveRegistration("ent1", "user1", "token1", "refresh1", 3600);
        prefs.setStateFlowConfiguration(STATE_FLOW);
        prefs.setAppTaskCustomSchema(CUSTOM_SCHEMA);
        return prefs;
    }

    /** The setup the server hands over at login, with these internal configs and no custom-field schema. */
    public static String serverSetup(String configs) {
        // The configs argument lands inside appInternalConfig.configs: CONFIGS gives a complete
        // setup, and CONFIGS minus one entry gives a refused login. labelandmessagedata carries
        // only a camera label, so every other label keeps its default.
        return "{\"personalinfo\":{\"firstname\":\"Ann\",\"lastname\":\"Lee\",\"email\":\"ann@example.com\"},"
                + "\"apptasktypedependency\":{\"version\":2,\"types\":[\"Repair\"]},\"appTaskStateForm\":{\"version\":3,\"forms\":[]},"
                + "\"labelandmessagedata\":{\"version\":1,\"labels\":{},\"messages\":{\"appInternalCameraLabel\":\"Kamera\"}},"
                + "\"taskstateflowconfig\":{\"version\":1,\"stateflow\":" + STATE_FLOW + "},"
                + "\"appInternalConfig\":{\"version\":1,\"configs\":{" + configs + "}}}";
    }

    /** A registered user's phone, with the app started by the host and talking to the backend. */
    public static MainActivity startRegisteredApp(CdpBackend backend) throws Exception {
        // preparePhone runs first and registeredUser runs before startApp, because MainActivity
        // reads both permissions and preferences while it is set up.
        preparePhone();
        registeredUser(backend);
        return startApp();
    }

    /**
     * Only the last started controller is kept. closeApp acts on it, so startApp must have run
     * first; otherwise this is null.
     */
    private static ActivityController<MainActivity> started;

    /** Starts the real MainActivity, as the host would, with its own bridge and services. */
    public static MainActivity startApp() {
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started.get();
    }

    /**
     * Closes the last started screen as the host would and waits for the background tasks queued
     * so far, so that none of them runs on into the next test's preferences.
     */
    public static void closeApp() throws Exception {
        started.pause().stop().destroy();
        CountDownLatch idle = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, in order, so this countdown runs only after
        // every task queued before it has finished. The wait gives up after 60 s and its result is
        // not checked, so closeApp returns then even if tasks are still running.
        AsyncTask.SERIAL_EXECUTOR.execute(idle::countDown);
        idle.await(60, TimeUnit.SECONDS);
    }

    public static WebView webView(MainActivity activity) {
        // Relies on the WebView being the first view MainActivity places in the content view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    public static WebAppInterface bridge(MainActivity activity) {
        // Returns what MainActivity registered under the JavaScript name "MRM", or null when
        // nothing is registered.
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("MRM");
    }

    /** The page event last handed to the WebView as a javascript: URL. */
    public static String lastScript(MainActivity activity) {
        // When no script has been sent since the page loaded, this is the page URL itself, which
        // the tests compare with main.html.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    public static CdpBackend startBackend(String tasksJson) throws Exception {
        CdpBackend backend = new CdpBackend(tasksJson, "PNGDATA".getBytes("UTF-8"));
        backend.start(0);
        return backend;
    }

    /** Runs the main looper until the condition holds or the time (10 s by default) has passed. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        return await(condition, 10000);
    }

    public static boolean await(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // The deadline is wall-clock time. The looper is idled before each check so that work
        // posted to the main thread runs first. With 10000 ms and 20 ms sleeps there are at most
        // about 500 rounds, fewer when idling takes time. An exception from the condition ends the
        // wait and propagates.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        // Returns false only when the deadline passes without the condition ever holding.
        return false;
    }

    public static String task(long id, String state, long modified) {
        // modified fills both creationtime and modifiedtime as quoted strings, while id is written
        // unquoted as a JSON number.
        return "{\"mdn\":\"5550100\",\"taskid\":" + id + ",\"state\":\"" + state + "\",\"tasksubject\":\"Fix leak\",\"taskdescription\":\"Kitchen sink\","
                + "\"category\":\"Plumbing\",\"worknature\":\"Repair\",\"customername\":\"Jane Roe\",\"creationtime\":\"" + modified + "\","
                + "\"modifiedtime\":\"" + modified + "\",\"customerphonenumber\":\"5550199\",\"customerpreferredtime\":\"Morning\",\"customerId\":77,"
                + "\"accountNumber\":\"AC-1\",\"address\":{\"houseno\":\"2\",\"street\":\"Main St\",\"locality\":\"none\",\"city\":\"Springfield\","
                + "\"state\":\"ST\",\"country\":\"US\",\"pin\":\"12345\",\"latitude\":40.0,\"longitude\":-75.0},\"taskcustomfieldsmap\":{\"f1\":\"v1\"}}";
    }
}
