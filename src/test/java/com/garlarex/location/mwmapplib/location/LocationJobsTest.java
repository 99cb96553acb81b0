/*
 * Drives location tracking through the page bridge, with fixes planted in Robolectric's
 * LocationManager shadow. It covers starting and stopping the wakeful location service, answering
 * position and distance queries, accepting or rejecting fixes by provider and accuracy, and
 * proximity alerts for open tasks. setUp switches the default locale to German before the app
 * starts, so any number formatting that followed the locale would break the JSON the tests parse.
 * tearDown restores the locale saved when the instance was built. Fixes go in through lastKnown,
 * which enables the provider and timestamps the fix against the host clock.
 */
package com.garlarex.location.mwmapplib.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.ProximityIntentReceiver;
import com.garlarex.location.mwmapplib.service.location.LocationService;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {

    private CdpBackend backend;
    private WebAppInterface bridge;
    private LocationManager locationManager;
    /**
     * Captured when JUnit creates the test instance, before setUp changes the default, so tearDown
     * can put it back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // A phone set to German writes decimals with a comma.
        Locale.setDefault(Locale.GERMANY);
        backend = TestSupport.startBackend(null);
        MainActivity activity = TestSupport.startRegisteredApp(backend);
        bridge = TestSupport.bridge(activity);
        locationManager = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
        backend.stop();
    }

    private void lastKnown(String provider, double lat, double lon, float accuracy) {
        lastKnown(provider, lat, lon, accuracy, 0);
    }

    /**
     * ageMillis backdates the fix time; for example 130000 makes a fix two minutes and ten seconds
     * old.
     */
    private void lastKnown(String provider, double lat, double lon, float accuracy, long ageMillis) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis() - ageMillis);
        shadowOf(locationManager).setProviderEnabled(provider, true);
        shadowOf(locationManager).setLastKnownLocation(provider, fix);
    }

    @Test
    public void startLsReportsTheFixAndStopLsEndsTracking() throws Exception {
        lastKnown(LocationManager.GPS_PROVIDER, 40.0001, -75.0002, 8f);
        // Starting the app queues service starts of its own; draining them here makes the next
        // started service the one startLS begins.
        while (shadowOf(TestSupport.app()).getNextStartedService() != null) {
            // drop the services the start itself began
        }

        bridge.startLS();
        // The flag is already true before the service is built, so it reflects the request made by
        // startLS.
        assertTrue(WakefulLocationScheduler.isWakefulLocationServiceRunning(TestSupport.app()));
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals("START_LOCATION_SERVICE", started.getAction());
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        // The service reports asynchronously, so the test waits for exactly one UPDATE_LOCATION
        // request.
        assertTrue(TestSupport.await(() -> backend.received("UPDATE_LOCATION").size() == 1));
        JSONObject loc = new JSONObject(backend.received("UPDATE_LOCATION").get(0).getString("data")).getJSONObject("loc");
        // Reading lat and lon as doubles within 1e-9 fails if the German locale had put a comma
        // into the numbers.
        assertEquals(40.0001, loc.getDouble("lat"), 1e-9);
        assertEquals(-75.0002, loc.getDouble("lon"), 1e-9);
        assertEquals("true", loc.getString("isGPS"));

        bridge.stopLS();
        assertFalse(WakefulLocationScheduler.isWakefulLocationServiceRunning(TestSupport.app()));
        // Stopping tracking clears the flag and issues a stop for LocationService.
        assertEquals(LocationService.class.getName(), shadowOf(TestSupport.app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void bridgeAnswersFromTheFixAndNullWithoutOne() throws Exception {
        // With no fix planted, every query answers null rather than an empty object.
        assertNull(bridge.getCurrentLocation());
        assertNull(bridge.getDistanceToTask(40, -75));
        assertNull(bridge.getLocationEventObject());

        lastKnown(LocationManager.GPS_PROVIDER, 40.0, -75.0, 5f);
        assertEquals(40.0, new JSONObject(bridge.getCurrentLocation()).getDouble("lat"), 1e-9);
        // 0.001 degrees of latitude is about 111 m, the whole-metre distance expected.
        assertEquals(111, new JSONObject(bridge.getDistanceToTask(40.001, -75.0)).getLong("distance"));
        assertEquals("true", new JSONObject(bridge.getLocationEventObject()).getString("isGPS"));
        // A newer fix shows up at once, so the event object is not held over from the previous
        // call.
        lastKnown(LocationManager.GPS_PROVIDER, 40.25, -75.5, 5f);
        assertEquals(40.25, new JSONObject(bridge.getLocationEventObject()).getDouble("lat"), 1e-9);
    }

    @Test
    public void networkFixesAreJudgedByTheAccuracySettings() throws Exception {
        // A network fix with 800 m accuracy is rejected while the network accuracy check is on.
        lastKnown(LocationManager.NETWORK_PROVIDER, 41.0, -74.0, 800f);
        assertNull(bridge.getCurrentLocation());

        // The setting takes the string "false"; turning it off lets the same fix through, marked
        // as not GPS.
        AppPreferences.getInstance().setEnableNwLocAccuracy("false");
        assertEquals(41.0, new JSONObject(bridge.getCurrentLocation()).getDouble("lat"), 1e-9);
        assertEquals("false", new JSONObject(bridge.getLocationEventObject()).getString("isGPS"));

        // A GPS fix with 50 m accuracy is accepted in its place.
        lastKnown(LocationManager.GPS_PROVIDER, 40.0, -75.0, 50f);
        assertEquals(40.0, new JSONObject(bridge.getCurrentLocation()).getDouble("lat"), 1e-9);
    }

    @Test
    public void openTasksGetProximityAlertsAndEnteringOneIsNotifiedAndReported() throws Exception {
        // The task array travels as a JSON string inside the envelope, hence quote; this Assigned
        // task gets an alert once check-in and proximity notifications are on.
        String data = "[" + TestSupport.task(201, "Assigned", 1000L) + "]";
        assertTrue(bridge.addTaskFromServerToDeviceDatabase("{\"errorcode\":0,\"errormessage\":\"\",\"data\":" + JSONObject.quote(data) + "}"));
        bridge.setCheckInFlag();
        bridge.setProximityNotification(true);
        Intent alert = new Intent(TestSupport.app(), ProximityIntentReceiver.class);
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so a non-null result
        // proves an alert was registered with request code 201, the task id.
        assertNotNull(PendingIntent.getBroadcast(TestSupport.app(), 201, alert, PendingIntent.FLAG_NO_CREATE));
        // The extras describe entering task 201's area at the same point the fixes use.
        alert.putExtra("entering", true).putExtra("taskId", 201L).putExtra("requestCode", 201).putExtra("lat", 40.0).putExtra("lon", -75.0);
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

        // A fix two minutes old does not confirm the alert.
        lastKnown(LocationManager.GPS_PROVIDER, 40.0, -75.0, 5f, 130000);
        new ProximityIntentReceiver().onReceive(TestSupport.app(), alert);
        assertNull(shadowOf(notifications).getNotification(201));

        lastKnown(LocationManager.GPS_PROVIDER, 40.0, -75.0, 5f);
        // A current fix at the alert point confirms it: the notice is posted under the task id,
        // and custom field 100 is sent as Yes.
        new ProximityIntentReceiver().onReceive(TestSupport.app(), alert);
        assertEquals("You are near task 201", shadowOf(shadowOf(notifications).getNotification(201)).getContentTitle());
        assertTrue(TestSupport.await(() -> backend.received("TASK_CUSTOM_FIELD_UPDATE_REQUEST").stream()
                .anyMatch(request -> request.optString("data").contains("\"100\":\"Yes\""))));

        // The refreshed security token stays out of the log.
        assertFalse(backend.received("REFRESH_TOKEN_REQUEST").isEmpty());
        String token = AppPreferences.getInstance().getAccessToken();
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains(token)));
    }

    @Test
    public void aNewStateFlowAtLoginDecidesWhichTasksGetProximityAlerts() throws Exception {
        String data = "[" + TestSupport.task(201, "Closed", 1000L) + "]";
        assertTrue(bridge.addTaskFromServerToDeviceDatabase("{\"errorcode\":0,\"errormessage\":\"\",\"data\":" + JSONObject.quote(data) + "}"));
        // The new flow keeps closed tasks open.
        assertTrue(bridge.onSuccessfulAuthentication("ent1", "user1", "token1", "refresh1", "3600",
                TestSupport.serverSetup(TestSupport.CONFIGS).replace("\"taskWithThisStateOpen\":\"No\"", "\"taskWithThisStateOpen\":\"Yes\"")));
        bridge.setCheckInFlag();
        bridge.setProximityNotification(true);
        // The setup flow was edited so that Closed counts as open, and the alert for the Closed
        // task is registered on that basis.
        assertNotNull(PendingIntent.getBroadcast(TestSupport.app(), 201, new Intent(TestSupport.app(), ProximityIntentReceiver.class),
                PendingIntent.FLAG_NO_CREATE));
    }
}
