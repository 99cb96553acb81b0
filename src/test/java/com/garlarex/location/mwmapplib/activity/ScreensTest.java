package com.garlarex.location.mwmapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import backend.CdpBackend;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.TestSupport;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.checkinalert.CheckinNotificationService;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private CdpBackend backend;
    private MainActivity activity;
    private WebAppInterface bridge;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.preparePhone();
        backend = TestSupport.startBackend(null);
        activity = TestSupport.startApp();
        bridge = TestSupport.bridge(activity);
        AppPreferences.getInstance().setErtUrl(backend.getUrl());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void loginStoresTheUserAndTheServerSetup() {
        // The arguments are enterprise, user, access token, refresh token, expiry as text and the
        // server setup JSON. A true result means the setup passed the app's checks and was stored.
        assertTrue(bridge.onSuccessfulAuthentication("ent1", "user1", "token1", "refresh1", "3600", TestSupport.serverSetup(TestSupport.CONFIGS)));

        AppPreferences prefs = AppPreferences.getInstance();
        assertTrue(prefs.isRegistered());
        // The active user joins enterprise and user with an underscore, so "ent1" and "user1"
        // become "ent1_user1".
        assertEquals("ent1_user1", prefs.getActiveUser());
        assertEquals("token1", prefs.getTokenStatus());
        assertEquals("Ann", bridge.getFirstName());
        // The schemas come back as the exact JSON text of the setup's sub-objects, key order
        // included.
        assertEquals("{\"version\":2,\"types\":[\"Repair\"]}", bridge.getTaskTypeFormSchema());
        assertEquals("{\"version\":3,\"forms\":[]}", bridge.getTaskStateFormsSchema());
        // The setup's "Kamera" replaces the default camera label. The gallery label is absent from
        // the setup and keeps its default "Gallery".
        assertEquals("Kamera", prefs.getStringPref("appInternalCameraLabel"));
        assertEquals("Gallery", prefs.getStringPref("appInternalGalleryLabel"));
        // CONFIGS holds no key for this feature, so the bridge reports the string "false".
        assertEquals("false", bridge.isSaveDeviceTimesTempFeatureEnabled());
    }

    @Test
    public void loginWithoutARequiredConfigIsRefused() {
        // Removing location_push_interval together with its trailing comma leaves valid JSON. The
        // refusal therefore comes from the missing key, not from a parse error, and nothing is
        // registered.
        assertFalse(bridge.onSuccessfulAuthentication("ent1", "user1", "token1", "refresh1", "3600",
                TestSupport.serverSetup(TestSupport.CONFIGS.replace("\"location_push_interval\":\"300000\",", ""))));
        assertFalse(AppPreferences.getInstance().isRegistered());
    }

    @Test
    public void imageUploadHandsThePictureAndCaptionBackToThePage() {
        Intent open = new Intent(activity, ImageUpload.class).putExtra("path", "/sdcard/DCIM/image1.jpg");
        ImageUpload upload = Robolectric.buildActivity(ImageUpload.class, open).setup().get();
        ((EditText) upload.findViewById(R.id.Caption)).setText("Meter \"A\"");
        ((Button) upload.findViewById(R.id.UploadOK)).performClick();

        // ImageUpload reports back with result code 4 and puts the caption in the result intent.
        assertEquals(4, shadowOf(upload).getResultCode());
        Intent result = shadowOf(upload).getResultIntent();
        assertEquals("Meter \"A\"", result.getStringExtra("caption"));
        // Both the request code and the result code are 4, as MainActivity receives them from
        // ImageUpload. The page event carries the path and caption JSON-escaped, with slashes as
        // \/ and quotes as \".
        activity.onActivityResult(4, 4, result);
        assertTrue(TestSupport.lastScript(activity).contains("src:\"\\/sdcard\\/DCIM\\/image1.jpg\""));
        assertTrue(TestSupport.lastScript(activity).contains("caption:\"Meter \\\"A\\\"\""));
    }

    @Test
    public void galleryPickThatTheProviderDoesNotFindIsIgnored() {
        Uri picked = Uri.parse("content://media/external/images/media/9");
        // moveToFirst returns false, as when the provider has no row for the picked URI. close is
        // overridden to do nothing.
        shadowOf(activity.getContentResolver()).setCursor(picked, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return false;
            }

            @Override
            public void close() {
            }
        });
        // Drains the activities that start-up launched for a result, so the final check sees only
        // what onActivityResult starts.
        while (shadowOf(activity).getNextStartedActivityForResult() != null) {
            // drop what the start itself opened
        }
        // Request code 3 with RESULT_OK is the gallery result. With no row found, nothing further
        // is started.
        activity.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(picked));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void imageEnlargeShowsTheCaptionAndGoesBack() throws Exception {
        java.io.File picture = new java.io.File(TestSupport.app().getCacheDir(), "p.jpg");
        // A one-byte file is enough for the path to exist. Its content is not a real image.
        java.nio.file.Files.write(picture.toPath(), new byte[] {1});
        bridge.showImageOnImgView(picture.getAbsolutePath(), "Front door");
        Intent open = shadowOf(activity).getNextStartedActivity();
        // Skips other started activities, such as the splash, until the ImageEnlarge intent
        // appears.
        while (!ImageEnlarge.class.getName().equals(open.getComponent().getClassName())) {
            open = shadowOf(activity).getNextStartedActivity();
        }
        ImageEnlarge enlarge = Robolectric.buildActivity(ImageEnlarge.class, open).setup().get();
        assertEquals("Front door", ((TextView) enlarge.findViewById(R.id.txtView)).getText().toString());
        ((Button) enlarge.findViewById(R.id.back)).performClick();
        // The back button returns result code 1 and finishes the screen.
        assertEquals(1, shadowOf(enlarge).getResultCode());
        assertTrue(enlarge.isFinishing());
    }

    @Test
    public void checkinAlarmFiresTheExceededCheckoutNotice() throws Exception {
        AppPreferences.getInstance().saveRegistration("ent1", "user1", "token1", "refresh1", 3600);
        bridge.setCheckInFlag();
        // With a registration and the check-in flag stored, setting the maximum check-in time
        // schedules an AlarmManager alarm aimed at CheckinNotificationService.
        bridge.setMaxTimeCheckin("11:30 PM");
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
        // Picks the alarm whose PendingIntent's saved intent targets the service. get() throws
        // NoSuchElementException if none does.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().stream().filter(scheduled -> CheckinNotificationService.class.getName()
                .equals(shadowOf(scheduled.operation).getSavedIntent().getComponent().getClassName())).findFirst().get();

        // The alarm fires hours later, often in a new process with no preferences loaded yet.
        TestSupport.resetSingletons();
        // Passes flags 0 and start id 1, as for a first start. The preferences were just cleared,
        // so the service must load them itself.
        Robolectric.buildService(CheckinNotificationService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads notification id 0 from the NotificationManager shadow and checks the text and
        // title the service posted.
        assertEquals("You have passed your check-out time.", shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
        assertEquals("MRM", shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
    }

    @Test
    public void pickedNotificationToneGoesBackToThePageAndIsStored() {
        bridge.openIntentForCustomNotification("onToneChosen");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The bridge opens a chooser whose EXTRA_INTENT is the ringtone picker.
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Robolectric's MediaPlayer shadow needs media info registered for a data source before
        // that source is set, so the tone URI gets an empty MediaInfo.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.toString()), new ShadowMediaPlayer.MediaInfo());
        // Request code 1 is the tone-picker result, and the picked URI travels under
        // EXTRA_RINGTONE_PICKED_URI.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        ShadowLooper.idleMainLooper();
        // The page event names the callback given to openIntentForCustomNotification, and the URI
        // is stored as the custom tone.
        assertTrue(TestSupport.lastScript(activity).contains("type:'onToneChosen'"));
        assertEquals(tone.toString(), AppPreferences.getInstance().getCustomNotificationTone());
    }

    @Test
    public void dataIsEncryptedWithThePublicKeyAndTheAuthenticationCheckRefuses() {
        String encrypted = bridge.encryptData("secret");
        assertNotNull(encrypted);
        // The result is hex text. Read as a number, a 2048-bit ciphertext can have leading zero
        // bits, so the delta overload allows a bit length up to 8 away from 2048.
        assertEquals(2048, new BigInteger(encrypted, 16).bitLength(), 8);
        // Even with the ciphertext just made from "secret", the check returns false.
        assertFalse(bridge.checkAuthenticationResponseFromMWM("secret", encrypted));
    }

    @Test
    public void developerOptionsStayClosedWithoutTheDeveloperPassword() {
        bridge.openDeveloperOption();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's view is the password EditText built by DeveloperSettingsDialog.
        EditText password = (EditText) shadowOf(dialog).getView();
        password.setText("guess");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The wrong entry opens no settings dialog, so the latest dialog is still the password
        // prompt. With no developer password stored, any entry would be refused.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());

        bridge.openUrlSettings();
        AlertDialog url = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(url).getView()).setText("http://127.0.0.1:9999");
        url.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The URL dialog stores the typed text, and the developer password stays null throughout.
        assertEquals("http://127.0.0.1:9999", AppPreferences.getInstance().getErtUrl());
        assertNull(AppPreferences.getInstance().getDeveloperPassword());
    }
}
