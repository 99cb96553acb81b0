/*
 * Covers the app's file transfers and push handling through the page bridge and
 * CDPGCMListenerService. Results are checked in three places: the scripts the activity ran (read
 * with TestSupport.lastScript), the files under Logger's directory, and the requests the backend
 * recorded. push builds the message envelope a push carries and runs the listener service on it
 * directly. Many bridge calls report back asynchronously through a named script callback, so tests
 * wait for that name to appear before reading the script.
 */
package com.garlarex.location.mwmapplib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.activity.WebAppInterface;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.gcm.CDPGCMListenerService;
import com.garlarex.location.mwmapplib.util.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesAndPushTest {

    private CdpBackend backend;
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend(null);
        activity = TestSupport.startRegisteredApp(backend);
        bridge = TestSupport.bridge(activity);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void startRegistersForPushAndTheBackendRecordsThePushId() throws Exception {
        // The registered app starts on page 3, and push registration completes asynchronously,
        // hence the wait.
        assertEquals(3, bridge.getFirstPagetoShow());
        assertTrue(TestSupport.await(() -> AppPreferences.getInstance().isTokenSentToServer()));
        String regId = AppPreferences.getInstance().getRegId();
        assertEquals("com.garlarex.location.cdpapp:100000000001:GCM", regId);
        // The stored id is the one sent in the backend's UPDATE_GCMID_REQUEST, and the pending
        // update flag is cleared once it has gone out.
        assertEquals(regId, backend.received("UPDATE_GCMID_REQUEST").get(0)
                .getJSONObject("resourceDevices").getJSONObject("deviceAddress").getString("gcmid"));
        assertFalse(AppPreferences.getInstance().isUpdateGcmRegIdFlag());
    }

    @Test
    public void pictureIsUploadedDownloadedAndDeleted() throws Exception {
        File photo = new File(TestSupport.app().getCacheDir(), "photo.jpg");
        // Known content lets the downloaded copy be compared byte for byte.
        Files.write(photo.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));

        bridge.uploadImgOnServer(photo.getAbsolutePath(), "div1", "uploaded", "f2");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("uploaded")));
        // The upload callback carries the server's numeric file id; the local copy is then named
        // with it, e.g. photo_<id>.jpg under Images.
        Matcher uploaded = Pattern.compile("errorcode:\"0\", fileid:\"(\\d+)\".*filename:\"photo.jpg\"").matcher(TestSupport.lastScript(activity));
        assertTrue(uploaded.find());
        long fileId = Long.parseLong(uploaded.group(1));
        File images = new File(Logger.getLogDirectory(), "Images");
        assertTrue(new File(images, "photo_" + fileId + ".jpg").exists());

        bridge.downloadImage("copy.jpg", fileId, 8, "downloaded");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("downloaded")));
        // A src of "null" marks a failed download; here the download must succeed and write the
        // same bytes under the new name.
        assertFalse(TestSupport.lastScript(activity).contains("src:\"null\""));
        assertEquals("JPEGDATA", new String(Files.readAllBytes(new File(images, "copy.jpg").toPath()), StandardCharsets.UTF_8));

        bridge.deleteImagefromServer("deleted", "copy.jpg", fileId, "div1");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("deleted")));
        // Deleting removes the local copy as well as the server file, so the later download of the
        // same id finds nothing.
        assertTrue(TestSupport.lastScript(activity).contains("status:\"true\""));
        assertFalse(new File(images, "copy.jpg").exists());

        bridge.downloadImage("again.jpg", fileId, 8, "downloadedAgain");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("downloadedAgain")));
        assertTrue(TestSupport.lastScript(activity).contains("src:\"null\""));
    }

    @Test
    public void appImageIsDownloadedIntoTheInternalImages() throws Exception {
        // Unlike the other transfers, the image is on disk when this call returns, since the file
        // is read with no wait.
        bridge.syncAppIcons("owner1", "3", "logo.png");

        File logo = new File(new File(Logger.getLogDirectory(), "AppInternalImages"), "logo.png");
        assertEquals("PNGDATA", new String(Files.readAllBytes(logo.toPath()), StandardCharsets.UTF_8));
        // The request joins owner, file name and version with hyphens, in that order, although
        // syncAppIcons takes the version before the file name.
        assertEquals("{\"url\":\"owner1-logo.png-3\"}", backend.received("DOWNLOAD_APP_IMAGES_REQUEST").get(0).getString("data"));
    }

    @Test
    public void logReportUploadsTheLogFiles() throws Exception {
        Logger.warn("log line for the report");
        // Log lines reach the file asynchronously, so the test waits for a non-empty .txt file
        // before asking for the report.
        assertTrue(TestSupport.await(() -> {
            File[] logs = Logger.getLogDirectory().listFiles((dir, name) -> name.endsWith(".txt"));
            return logs != null && logs.length > 0 && logs[0].length() > 0;
        }));

        bridge.sendLogReport("div1", "logsent");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("logsent")));
        // The uploaded file is named MWMApp_Log_ followed by something and .txt, and the upload
        // reports error code 0.
        assertTrue(TestSupport.lastScript(activity).matches(".*errorcode:\"0\".*filename:\"MWMApp_Log_.*\\.txt\".*"));
    }

    /**
     * data is put in as a string, not a nested object, so callers pass raw JSON text; the whole
     * message rides in the "message" string extra of the listener's start intent.
     */
    private static void push(String commandType, String data) throws Exception {
        JSONObject message = new JSONObject()
                .put("resourceDevices", new JSONObject().put("resource", new JSONObject().put("enterprisecode", "ent1").put("userid", "user1")))
                .put("commandtype", commandType)
                .put("data", data);
        Intent intent = new Intent(TestSupport.app(), CDPGCMListenerService.class).putExtra("message", message.toString());
        Robolectric.buildService(CDPGCMListenerService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void pushedTaskAndCommentAreStoredNotifiedAndSentToThePage() throws Exception {
        // With task notifications on, the pushed task is also posted as a notice.
        AppPreferences.getInstance().setTaskNotification(true);
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);

        push("TASK_NOTIFICATION_REQUEST", TestSupport.task(301, "Assigned", System.currentTimeMillis()));
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("TaskNotificationEvent")));
        // The pushed task is stored, so its customer details can be read back by task id.
        assertEquals("Jane Roe", new JSONObject(bridge.getCustomerDetailsByTaskId("301")).getString("customername"));
        assertTrue(shadowOf(notifications).size() > 0);

        push("TASK_COMMENT_NOTIFICATION", "{\"commentid\":9,\"taskid\":301,\"comment\":\"Gate code 42\",\"firstname\":\"Ann\",\"lastname\":\"Lee\","
                + "\"commenttime\":1700000000000,\"state\":\"Assigned\",\"phonenumber\":\"555\"}");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("TaskCommentNotificationEvent")));
        // The pushed comment is stored and listed first for its task.
        assertEquals("Gate code 42", new JSONArray(bridge.getTaskCommentsByTaskId("301")).getJSONObject(0).getString("comment"));
    }

    @Test
    public void wakeUpStartsTrackingAndResourceDeletedEndsTheSession() throws Exception {
        // Starting the app queues service starts of its own; draining them leaves only those the
        // push begins.
        while (shadowOf(TestSupport.app()).getNextStartedService() != null) {
            // drop the services the start itself began
        }
        // A wake-up starts location tracking first and the device status service second, in that
        // order.
        push("WAKEUP_NOTIFICATION", "{}");
        Intent location = shadowOf(TestSupport.app()).getNextStartedService();
        assertEquals("START_LOCATION_SERVICE", location.getAction());
        assertEquals("START_DEVICE_STATUS_SERVICE", shadowOf(TestSupport.app()).getNextStartedService().getAction());

        // Deleting the resource tells the page and unregisters the app.
        push("RESOURCE_DELETED_NOTIFICATION", "{}");
        assertTrue(TestSupport.await(() -> TestSupport.lastScript(activity).contains("ResourceDeletedEvent")));
        assertFalse(AppPreferences.getInstance().isRegistered());
    }

    @Test
    public void versionExpiryCheckIsAnsweredNotSupportedAndNotified() throws Exception {
        // last checked on another day than the host's clock shows
        AppPreferences.getInstance().setAppSupportExpiryLastCheckDate(System.currentTimeMillis() - 86400000L * 400);
        bridge.checkCurrentVersionExpiry();

        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(TestSupport.await(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(notification ->
                "This version of the app is no longer supported. Please update.".equals(shadowOf(notification).getContentText()))));
        // Exactly one status request goes out; the answer posts the unsupported notice and leaves
        // the in-app warning off.
        assertEquals(1, backend.received("APP_VERSION_EXPIRY_STATUS_REQUEST").size());
        assertFalse(bridge.shouldAppExpiryWarningBeShown());
    }
}
