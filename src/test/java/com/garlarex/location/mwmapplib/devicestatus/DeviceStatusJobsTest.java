/*
 * Exercises the battery-status job end to end under Robolectric. The page bridge arms and cancels
 * a repeating alarm, and the alarm's saved intent is replayed into BatteryStatusService. The
 * backend started by TestSupport then records what the service pushed. Other cases check that the
 * push interval throttles reports, how the stored config JSON is read, how battery history pages
 * back, and what logout cleanup leaves behind. Each test gets a fresh backend and a registered app
 * from setUp, and tearDown stops that backend so the next test starts with nothing recorded.
 */
package com.garlarex.location.mwmapplib.devicestatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.util.AppHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceStatusJobsTest {

    private CdpBackend backend;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend(null);
        MainActivity activity = TestSupport.startRegisteredApp(backend);
        bridge = TestSupport.bridge(activity);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void batteryServiceArmsTheAlarmReportsTheLevelAndStops() throws Exception {
        // The sticky broadcast is what the service reads as the current battery: level 21 on a
        // scale of 50 is expected to be reported below as 42 percent.
        TestSupport.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50));
        // The scheduler and config are built apart from the bridge, so isScheduled checks the
        // alarm left in AlarmManager rather than anything the bridge holds.
        DeviceStatusAlarmScheduler scheduler = new DeviceStatusAlarmScheduler(TestSupport.app());
        DeviceStatusInfo battery = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);

        bridge.startBatteryService();
        assertTrue(scheduler.isScheduled(battery));
        // Several alarms may be pending, so the one whose PendingIntent targets
        // BatteryStatusService is picked by its saved intent's component; get() fails the test if
        // none matches.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().filter(scheduled -> BatteryStatusService.class.getName()
                        .equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();
        // 1800000 ms is a thirty-minute repeat interval.
        assertEquals(1800000L, alarm.getIntervalMs());
        Intent started = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("START_DEVICE_STATUS_SERVICE", started.getAction());

        // Replaying the alarm's own intent makes the service take the same start path a fired
        // alarm would.
        Robolectric.buildService(BatteryStatusService.class, started).create().startCommand(0, 1);
        assertTrue(TestSupport.await(() -> backend.received("DEVICE_STATUS_UPDATE").size() == 1));
        JSONObject data = new JSONObject(backend.received("DEVICE_STATUS_UPDATE").get(0).getString("data"));
        assertEquals("batterystatus", data.getString("eventtype"));
        assertEquals("42", data.getString("value"));

        bridge.stopBatteryService();
        assertFalse(scheduler.isScheduled(battery));
    }

    @Test
    public void batteryReportsAreThrottledByThePushInterval() throws Exception {
        // With the last push stamped as now, the interval has not elapsed, so the service must
        // stop itself without sending anything.
        AppPreferences.getInstance().setLastBatteryPushTime(System.currentTimeMillis());
        BatteryStatusService service = Robolectric.buildService(BatteryStatusService.class).create().startCommand(0, 1).get();
        assertTrue(TestSupport.await(() -> shadowOf(service).isStoppedBySelf()));
        assertTrue(backend.received("DEVICE_STATUS_UPDATE").isEmpty());
    }

    @Test
    public void configIsReadWithOrWithoutItsWrapper() throws Exception {
        // The battery block sits in a wrapper that also carries a version; its pushinterval of
        // 60000 comes back through getStartTime and enabled false through isActive.
        AppPreferences.getInstance().setDeviceStatusUpdateConfig("{\"version\":2,\"batterystatus\":{\"eventid\":1,\"enabled\":false,\"pushinterval\":60000}}");
        DeviceStatusInfo info = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
        assertEquals(60000L, info.getStartTime());
        assertFalse(info.isActive());

        // A disabled config means starting the service arms no alarm.
        bridge.startBatteryService();
        assertFalse(new DeviceStatusAlarmScheduler(TestSupport.app()).isScheduled(info));

        // A wrapper with no battery block yields null rather than a default config.
        AppPreferences.getInstance().setDeviceStatusUpdateConfig("{\"version\":3}");
        assertNull(DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE));
    }

    @Test
    public void batteryHistoryIsStoredAndReadBack() throws Exception {
        // Two entries ten minutes apart; the read-back lists the later one (value 75) first and
        // reports its time as the latest event time.
        bridge.saveBatteryStatusHistory("[{\"eventtype\":1,\"value\":\"80\",\"eventtime\":1700000000000},"
                + "{\"eventtype\":1,\"value\":\"75\",\"eventtime\":1700000600000}]");

        JSONArray history = new JSONArray(bridge.getBatteryStatusHistory("0", "10"));
        assertEquals(2, history.length());
        assertEquals("75", history.getJSONObject(0).getString("value"));
        assertEquals(1700000600000L, new JSONObject(bridge.getBatteryStatusReportFilter()).getLong("latesteventtime"));
        // An offset of 2, past both stored entries, gives null rather than an empty array.
        assertNull(bridge.getBatteryStatusHistory("2", "10"));
    }

    @Test
    public void logoutNoticeHasTheAppNameAsTitle() {
        // Cleanup must post a notice and clear the registered flag.
        AppHelper.performLogoutCleanup(TestSupport.app());

        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("MRM", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        assertEquals("Version mismatch.", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        assertFalse(AppPreferences.getInstance().isRegistered());
    }
}
