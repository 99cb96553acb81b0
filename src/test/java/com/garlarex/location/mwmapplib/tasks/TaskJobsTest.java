/*
 * Checks the task data held on the device and how it syncs with the backend. The cases cover
 * fetching the task list at login, online and offline updates, comments, customer history,
 * timesheets, activity logs, and the offline sync service with its conflict and failure paths.
 * setUp seeds the backend with tasks 101 and 102, the first 5000 ms older than the second, and
 * tests that store tasks locally reuse those ids so device and backend records line up. Offline
 * changes stay queued until startSync runs OfflineDataSynchronizerService. Outcomes reach the page
 * as script events, so tests wait on event names, with a 20000 ms timeout for syncs.
 */
package com.garlarex.location.mwmapplib.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.offlinesync.service.OfflineDataSynchronizerService;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

    /**
     * statelist is itself a JSON array written as a string, so its quotes are escaped once for
     * that inner string and again for Java; both Assigned and Closed tasks match.
     */
    private static final String FILTER = "{\"starttimeutc\":0,\"endtimeutc\":0,\"statelist\":\"[\\\"Assigned\\\",\\\"Closed\\\"]\"}";
    /**
     * Taken once per test instance, so seeded backend times and local times compare exactly.
     */
    private final long now = System.currentTimeMillis();

    private CdpBackend backend;
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend("[" + TestSupport.task(101, "Assigned", now - 5000) + "," + TestSupport.task(102, "Assigned", now) + "]");
        activity = TestSupport.startRegisteredApp(backend);
        bridge = TestSupport.bridge(activity);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.closeApp();
        backend.stop();
    }

    private void storeTasks(String... tasks) {
        String data = "[" + String.join(",", tasks) + "]";
        // The envelope's data field holds the task array as a JSON string, not an array, so it is
        // quoted; the bridge must report success.
        assertTrue(bridge.addTaskFromServerToDeviceDatabase("{\"errorcode\":0,\"errormessage\":\"\",\"data\":" + JSONObject.quote(data) + "}"));
    }

    @Test
    public void fetchedTaskListIsStoredAndListed() throws Exception {
        // The login setup has no custom-field schema: the one held stays and the filter is sent.
        assertTrue(bridge.onSuccessfulAuthentication("ent1", "user1", "token1", "refresh1", "3600", TestSupport.serverSetup(TestSupport.CONFIGS)));
        bridge.startServicesOnAuthentication();

        assertTrue(TestSupport.await(() -> bridge.getTaskFromFilter(FILTER, "0", "20") != null));
        // Both seeded tasks are listed after one TASK_LIST_REQUEST, and the page is told to
        // refresh.
        assertEquals(2, new JSONArray(bridge.getTaskFromFilter(FILTER, "0", "20")).length());
        assertEquals(1, backend.received("TASK_LIST_REQUEST").size());
        assertTrue(TestSupport.lastScript(activity).contains("TaskRefreshEvent"));
        // Exact string comparisons, so key order and integer formatting (40, not 40.0) are part of
        // the result.
        assertEquals("{\"Assigned\":2,\"ALLSTATES\":2}", bridge.getStatesAndCount());
        assertEquals("{\"lat\":40,\"lng\":-75}", bridge.getLatLongByTaskid("101", "customer"));

        // A second fetch asks for what changed since and names the open tasks: both stay, 102 comes back changed.
        backend.task(102).put("tasksubject", "Fix tap").put("modifiedtime", String.valueOf(now + 1000));
        bridge.startServicesOnAuthentication();
        assertTrue(TestSupport.await(() -> bridge.getTaskFromFilter(FILTER, "0", "20").contains("Fix tap"), 20000));
        assertEquals(2, backend.received("TASK_LIST_REQUEST").size());
        assertEquals(2, new JSONArray(bridge.getTaskFromFilter(FILTER, "0", "20")).length());
    }

    @Test
    public void onlineUpdateAndCommentRepliesAreStoredAndReadBack() throws Exception {
        storeTasks(TestSupport.task(101, "Assigned", now));
        // State and custom fields change in one online update; the last argument carries the
        // modified time the update is based on.
        assertTrue(bridge.updateTaskInformation("101", "Closed", "{\"f1\":\"done\"}", "{\"taskmodifiedtime\":" + (now + 1) + "}"));
        JSONObject listed = new JSONArray(bridge.getTaskFromFilter(FILTER, "0", "20")).getJSONObject(0);
        assertEquals("Closed", listed.getString("state"));
        assertEquals("done", listed.getJSONObject("taskcustomfieldsmap").getString("f1"));

        bridge.saveTaskComment("{\"commentid\":9,\"taskid\":101,\"comment\":\"Parts ordered\",\"firstname\":\"Ann\",\"lastname\":\"Lee\","
                + "\"commenttime\":1700000000000,\"state\":\"Closed\",\"phonenumber\":\"555\"}");
        // A saved comment reads back through the same call used for pushed ones.
        JSONArray comments = new JSONArray(bridge.getTaskCommentsByTaskId("101"));
        assertEquals(1, comments.length());
        assertEquals("Parts ordered", comments.getJSONObject(0).getString("comment"));
    }

    @Test
    public void customerHistoryAndTimesheetAreStoredAndReadBack() throws Exception {
        String records = "[{\"taskId\":201,\"state\":\"Closed\",\"modifiedtime\":1700000000000,\"creationtime\":1699990000000,\"tasksubject\":\"Boiler\","
                + "\"taskdescription\":\"d\",\"customerId\":78,\"resourcemobilenumber\":\"555\",\"resourcefirstname\":\"A\",\"resourcelastname\":\"B\"}]";
        // A reply that arrives once the user is no longer registered stores nothing and says so.
        AppPreferences.getInstance().setRegistered(false);
        // While unregistered, the call returns false and stores nothing.
        assertFalse(bridge.addCustomerPastHistoryRecordFromServerToDeviceDatabase("{\"errorcode\":0,\"data\":" + JSONObject.quote(records) + "}"));
        AppPreferences.getInstance().setRegistered(true);
        assertTrue(bridge.addCustomerPastHistoryRecordFromServerToDeviceDatabase("{\"errorcode\":0,\"data\":" + JSONObject.quote(records) + "}"));
        // The record is found under customer 78 even though it belongs to task 201 and the second
        // argument names 202.
        JSONArray history = new JSONArray(bridge.getCustomerPastRecord("78", "202", "0,10"));
        assertEquals(1, history.length());
        assertEquals("Boiler", history.getJSONObject(0).getString("tasksubject"));

        bridge.saveTimesheetHistory("[{\"chkInTime\":1700000000000,\"chkOutTime\":1700003600000},{\"chkInTime\":1700007200000,\"chkOutTime\":null}]");
        JSONArray timesheet = new JSONArray(bridge.getTimesheetHistory("0", "10"));
        assertEquals(2, timesheet.length());
        // The read-back lists the later check-in first, and its null check-out time comes back as
        // 0.
        assertEquals(0, timesheet.getJSONObject(0).getLong("chkOutTime"));
    }

    @Test
    public void offlineUpdateAndCommentAreSyncedThroughTheBackend() throws Exception {
        // Task 103, with no custom fields, is gone from the backend and is removed here too.
        storeTasks(TestSupport.task(101, "Assigned", now), TestSupport.task(102, "Assigned", now).replace("{\"f1\":\"v1\"}", "{}"),
                TestSupport.task(103, "Assigned", now).replace("{\"f1\":\"v1\"}", "{}"));
        // Each offline update is based on now: for 101 that is 5000 ms after the backend's copy
        // and for 102 equal to it, so neither conflicts.
        assertTrue(bridge.updateTaskInformationOffline("101", "Closed", "{\"f1\":\"edited\"}", "{\"taskmodifiedtime\":" + now + "}"));
        assertTrue(bridge.updateTaskInformationOffline("102", "Closed", "{}", "{\"taskmodifiedtime\":" + now + "}"));
        assertTrue(bridge.updateTaskInformationOffline("103", "Closed", "{}", "{\"taskmodifiedtime\":" + now + "}"));
        // Offline comments use a "comments" key, unlike the "comment" key of saved comments.
        bridge.saveTaskCommentOffline("{\"taskid\":101,\"comments\":\"On my way\"}");
        assertTrue(bridge.isTaskOfflineDataPresent(101));

        // startSync returns the intent the bridge started, which must name the sync service.
        Intent started = startSync();
        assertEquals(OfflineDataSynchronizerService.class.getName(), started.getComponent().getClassName());

        // The sync is done when no task has queued data left and the single comment has reached
        // the backend.
        assertTrue(TestSupport.await(() -> !bridge.isTaskOfflineDataPresent(101) && !bridge.isTaskOfflineDataPresent(102)
                && !bridge.isTaskOfflineDataPresent(103) && backend.received("TASK_COMMENTS_ADD_REQUEST").size() == 1, 20000));
        // Only two tasks remain listed, since 103 is removed.
        assertEquals(2, new JSONArray(bridge.getTaskFromFilter(FILTER, "0", "20")).length());
        // The backend took both the new state and the edited field.
        assertEquals("Closed", backend.task(101).getString("state"));
        assertEquals("edited", backend.task(101).getJSONObject("taskcustomfieldsmap").getString("f1"));
        JSONObject listed = new JSONArray(bridge.getTaskFromFilter(FILTER, "0", "20")).getJSONObject(0);
        assertEquals("Closed", listed.getString("state"));
        JSONArray comments = new JSONArray(bridge.getTaskCommentsByTaskId("101"));
        assertEquals(1, comments.length());
        assertEquals("On my way", comments.getJSONObject(0).getString("comment"));
    }

    @Test
    public void staleOfflineUpdateBecomesAConflictThatCanBeRemoved() throws Exception {
        // The stored copy and the update are based on now - 5000, while the backend's 102 was
        // seeded at now, so the server copy is 5000 ms newer and the sync marks a conflict instead
        // of sending.
        storeTasks(TestSupport.task(102, "Assigned", now - 5000));
        assertTrue(bridge.updateTaskInformationOffline("102", "Closed", "{\"f1\":\"mine\"}", "{\"taskmodifiedtime\":" + (now - 5000) + "}"));

        startSync();

        assertTrue(TestSupport.await(() -> bridge.isTaskInConflictState(102), 20000));
        assertTrue(bridge.hasConflictedTasks());

        // A newer change of the same task keeps its fields when the conflicted one is dropped.
        assertTrue(bridge.updateTaskInformationOffline("102", "Closed", "{\"f1\":\"again\"}", "{\"taskmodifiedtime\":" + now + "}"));
        // Clearing all conflicts reports true and keeps the newer queued change, so its f1 value
        // "again" is what gets listed.
        assertTrue(bridge.removeAllConflictTasks());
        assertFalse(bridge.hasConflictedTasks());
        JSONObject listed = new JSONArray(bridge.getTaskFromFilter(FILTER, "0", "20")).getJSONObject(0);
        assertEquals("again", listed.getJSONObject("taskcustomfieldsmap").getString("f1"));
        // Removal answers asynchronously through the "done" callback with
        // OfflineDataRemovalOnComplete and true, after which no offline data is left for 102.
        bridge.removeConflictTask(102, "done");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("OfflineDataRemovalOnComplete")));
        assertTrue(TestSupport.lastScript(activity).contains("true"));
        assertFalse(bridge.isTaskOfflineDataPresent(102));
    }

    @Test
    public void syncWithAnAttachmentThatCannotBeUploadedReportsFailure() throws Exception {
        storeTasks(TestSupport.task(101, "Assigned", now));
        String photo = JSONObject.quote("{\"fileid\":5,\"filename\":\"gone.jpg\",\"filetype\":\"jpg\",\"sourcetype\":\"camera\"}");
        // f2 holds an array with one attachment for a file that was never written, so the upload
        // fails, the sync reports failure and the backend task stays Assigned.
        assertTrue(bridge.updateTaskInformationOffline("101", "Closed", new JSONObject().put("f1", "v1").put("f2", "[" + photo + "]").toString(),
                "{\"taskmodifiedtime\":" + now + "}"));
        syncAndAwait("OfflineDataSyncFailedEvent");
        assertEquals("Assigned", backend.task(101).getString("state"));
    }

    @Test
    public void syncOfACommentWithoutNetworkReportsFailure() throws Exception {
        storeTasks(TestSupport.task(101, "Assigned", now));
        bridge.saveTaskCommentOffline("{\"taskid\":101,\"comments\":\"On my way\"}");
        // Null network info means no connection, so the queued comment is never sent.
        shadowOf((ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        syncAndAwait("OfflineDataSyncFailedEvent");
        assertTrue(backend.received("TASK_COMMENTS_ADD_REQUEST").isEmpty());
    }

    /** Has the page start the sync and runs the service it started; returns the start intent. */
    private Intent startSync() {
        bridge.startOfflineSyncService();
        Intent started = shadowOf(TestSupport.app()).getNextStartedService();
        Robolectric.buildService(OfflineDataSynchronizerService.class, started).create().startCommand(0, 1);
        return started;
    }

    /**
     * Runs a sync and waits up to 20000 ms for the named event in the page's scripts.
     */
    private void syncAndAwait(String event) throws Exception {
        startSync();
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains(event), 20000));
    }

    @Test
    public void activityLogsAreStoredAndReadBack() throws Exception {
        // The list is stored under the task id passed first and read back by that id.
        bridge.saveActivityLogsList("101", "[{\"taskId\":\"101\",\"timeStamp\":\"1700000000000\",\"author\":\"a\",\"activityType\":\"STATE\","
                + "\"fieldName\":\"Status\",\"newValue\":\"Closed\",\"oldValue\":\"Assigned\",\"mobileNum\":\"555\",\"fieldId\":\"f1\"}]");

        JSONArray logs = new JSONArray(bridge.getActivityLogsByTaskId("101"));
        assertEquals(1, logs.length());
        assertEquals("Closed", logs.getJSONObject(0).getString("newValue"));
    }

    @Test
    public void connectivityChangesShowTheOfflineNoticeAndSyncWhenBackOnline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Kept so the same connection can be restored later.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();

        // Losing the network posts the Offline notice under id 5 and tells the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestSupport.await(() -> shadowOf(notifications).getNotification(5) != null));
        assertEquals("Offline", shadowOf(shadowOf(notifications).getNotification(5)).getContentTitle());
        assertTrue(TestSupport.lastScript(activity).contains("DeviceInOfflineModeEvent"));

        bridge.saveTaskCommentOffline("{\"taskid\":101,\"comments\":\"On my way\"}");
        // Restoring the network removes the notice and starts the sync service for the queued
        // comment.
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        TestSupport.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(TestSupport.await(() -> shadowOf(notifications).getNotification(5) == null));
        Intent sync = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals(OfflineDataSynchronizerService.class.getName(), sync.getComponent().getClassName());

        // A second start during the delay before the sync changes nothing: the comment goes out once.
        List<String> events = new ArrayList<>();
        // Every invoke_script local broadcast's message_event is recorded, so events can be
        // counted, not only seen in the page's scripts.
        LocalBroadcastManager.getInstance(TestSupport.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("message_event"));
            }
        }, new IntentFilter("invoke_script"));
        ServiceController<OfflineDataSynchronizerService> service = Robolectric.buildService(OfflineDataSynchronizerService.class, sync).create();
        // Two start commands, with start ids 1 and 2, reach the same service instance.
        service.startCommand(0, 1);
        service.startCommand(0, 2);
        assertTrue(TestSupport.await(() -> events.contains("OfflineDataSyncCompleteEvent"), 20000));
        // Only one about-to-start event and one comment request: the second start does not begin
        // another run.
        assertEquals(1, Collections.frequency(events, "OfflineDataSyncAboutToStartEvent"));
        assertEquals(1, backend.received("TASK_COMMENTS_ADD_REQUEST").size());
    }
}
