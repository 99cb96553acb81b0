/*
 * Static helpers shared across the app: notification posting, file-name and bitmap utilities,
 * diagnostic text for logs, connectivity checks, throttled battery status pushes, checkout and
 * logout cleanup, and starting GCM registration. Every public show*Notification helper funnels
 * into postNotification, which also uses its notification type as the notification id, so posting
 * a type replaces the earlier one of that type and cancelNotification with that id removes it.
 * Three pieces of static state are shared: batteryLock serialises sendBatteryStatus,
 * powerSaverNotified stops checkInternetConnection from reposting the id 6 notice until
 * cancelNotification resets it, and currentPage is written by showPage and read by
 * getCurrentPageIndex. The AppPreferences singleton supplies sound and vibration choices, the last
 * battery push time and sign-in state.
 */
package com.garlarex.location.mwmapplib.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;
import android.view.WindowManager;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.activity.CrashReportHandler;
import com.garlarex.location.mwmapplib.activity.MainActivity;
import com.garlarex.location.mwmapplib.cdp.CdpMessenger;
import com.garlarex.location.mwmapplib.devicestatus.BatteryStatus;
import com.garlarex.location.mwmapplib.devicestatus.DeviceEventType;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusAlarmScheduler;
import com.garlarex.location.mwmapplib.devicestatus.DeviceStatusConfigReader;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusInfo;
import com.garlarex.location.mwmapplib.devicestatus.model.DeviceStatusValue;
import com.garlarex.location.mwmapplib.encryption.EncryptionException;
import com.garlarex.location.mwmapplib.location.LocationServiceController;
import com.garlarex.location.mwmapplib.model.ServiceResult;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.proximity.ProximityAlertService;
import com.garlarex.location.mwmapplib.service.checkinalert.CheckinNotificationService;
import com.garlarex.location.mwmapplib.service.gcm.GcmTokenTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class.
 */
public class AppHelper {

    /**
     * Serialises sendBatteryStatus so that two threads cannot both pass the time check and send
     * duplicate pushes before the timestamp is saved.
     */
    private static final ReentrantLock batteryLock = new ReentrantLock();
    /**
     * Set when checkInternetConnection posts the id 6 notice and cleared by any call to
     * cancelNotification. While it is set, the notice is not reposted on every failed check.
     */
    private static boolean powerSaverNotified = false;
    /**
     * Null until showPage is first called.
     */
    private static PageType currentPage;

    /**
     * Each page carries a fixed index from 1 to 4, which getCurrentPageIndex hands out.
     */
    public enum PageType {
        EULA_PAGE(1), LOGIN_PAGE(2), DASHBOARD_PAGE(3), TASKDETAIL_PAGE(4);

        private int pageIndex;

        PageType(int pageType) {
            pageIndex = pageType;
        }

        public int getPageIndex() {
            return pageIndex;
        }

    }

    /**
     * Precondition: showPage must have been called first. Otherwise currentPage is null and this
     * throws NullPointerException.
     */
    public static int getCurrentPageIndex() {
        return currentPage.getPageIndex();
    }

    /**
     * Integer division truncates toward zero. A 1,572,864-byte file (1.5 MB) gives 1, and anything
     * under 1,048,576 bytes gives 0.
     */
    public static long getFileSizeMb(File file) {
        return file.length() / (1024 * 1024);
    }

    /**
     * Returns the dialog without showing it, so the caller must call show(). The Ok listener is
     * empty, and the default AlertDialog behaviour dismisses the dialog on the click.
     */
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            // Intentionally empty; the button only closes the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder.create();
    }

    @SuppressLint("NewApi")
    @TargetApi(16)
    private static Notification buildNotification(Context context, String message, int resId, String title, int notificationType) {
        // Tapping opens MainActivity. CLEAR_TOP with SINGLE_TOP reuses an existing instance
        // instead of stacking a new one. The content intent is attached only in the type 5 and 6
        // branch below.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_FROM_BACKGROUND);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        Notification.Builder builder = new Notification.Builder(context);
        // The small icon depends on the API level. On API 23 and later, the launcher drawable is
        // tinted white and wrapped as an Icon bitmap. The cast needs the drawable to be a
        // BitmapDrawable, or it throws ClassCastException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Drawable icon = context.getResources().getDrawable(R.drawable.ic_launcher_notification_lollipop, context.getTheme());
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
            Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
            builder.setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(Icon.createWithBitmap(bitmap))
                            .setAutoCancel(true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop the passed resId is ignored and the Lollipop notification drawable
            // replaces it. Only pre-Lollipop devices use the caller's icon.
            resId = R.drawable.ic_launcher_notification_lollipop;
            builder.setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(resId)
                            .setAutoCancel(true);
        } else {
            builder.setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(resId)
                            .setAutoCancel(true);
        }

        // Offline (5) and power saver (6) notifications stay ongoing with the offline icon
        if (notificationType == 5 || notificationType == 6) {
            // Runs after the API branch above, so its offline icon overrides any icon chosen
            // there.
            resId = R.drawable.ic_launcher_offline;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                resId = R.drawable.ic_launcher_ofline_notification_lollipop;
            }
            builder.setContentTitle(title)
                            .setContentText(message)
                            .setSmallIcon(resId)
                            .setAutoCancel(true)
                            .setContentIntent(contentIntent);
            // An ongoing notification cannot be swiped away by the user. It stays until
            // cancelNotification is called with the same id.
            builder.setOngoing(true);
        }

        // BigTextStyle lets the full message, including the newline-joined parts built by the
        // show* helpers, expand beyond one line.
        return new Notification.BigTextStyle(builder)
                        .bigText(message)
                        .build();
    }

    /**
     * Scales to fit inside wantedWidth by wantedHeight while keeping the aspect ratio, by using
     * the smaller of the two ratios for both axes. For example, 400x200 into 100x100 gives xScale
     * 0.25 and yScale 0.5, so both axes use 0.25 and the result is 100x50.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int wantedWidth, int wantedHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float xScale = ((float) wantedWidth) / width;
        float yScale = ((float) wantedHeight) / height;
        float scaleX = 0;
        float scaleY = 0;
        if (xScale < yScale) {
            scaleX = xScale;
            scaleY = xScale;
        } else {
            scaleX = yScale;
            scaleY = yScale;
        }
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scaleX, scaleY);
        // Filter is false, so scaling uses nearest-neighbour sampling instead of bilinear
        // smoothing.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, scaleMatrix, false);
    }

    /**
     * Decodes in two passes so that the full-size image is never held in memory. Returns null if
     * the file cannot be opened or decoding fails, and the IOException is only logged.
     */
    public static Bitmap decodeSampledBitmap(File imageFile, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only pass: decodeStream returns null but fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();

            // Calculate inSampleSize
            int inSampleSize = 1;
            // Doubles the sample size while halving once more would still meet both required
            // sizes. With a 4000x3000 image and 500x500 requested: at 1, 2000 and 1500 pass,
            // giving 2; at 2, 1000 and 750 pass, giving 4; at 4, 500 passes but 375 fails, so the
            // size stays 4 and the result is about 1000x750.
            while ((options.outWidth / inSampleSize) / 2 >= reqWidth && (options.outHeight / inSampleSize) / 2 >= reqHeight) {
                inSampleSize *= 2;
            }

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            // A fresh stream is opened because the bounds pass has already consumed and closed the
            // first one.
            FileInputStream imageStream = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(imageStream, null, options);
            imageStream.close();
        } catch (IOException e) {
            Logger.error("File is not present for decoding");
        }
        return bitmap;
    }

    @Deprecated
    public static ServiceResult parseResponse(String jsonResponse) {
        ServiceResult result = new ServiceResult();
        JSONObject jsonObject;
        try {
            Logger.info(jsonResponse);
            jsonObject = new JSONObject(jsonResponse);
            result.setResultMsg(jsonObject.getString("resultMsg"));
            result.setResultCode(jsonObject.getInt("resultCode"));
            JSONArray dataArray = jsonObject.optJSONArray("data");
            result.setData(dataArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static String buildSystemState(Context context, boolean includeRunningProcesses) {
        StringBuilder output = new StringBuilder();
        output.append("\n****************System State: ************************\n");
        try {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // The label says connected, but the value is isWifiEnabled, meaning whether the Wi-Fi
            // radio is switched on.
            output.append("Connected to Wifi : " + wifiMgr.isWifiEnabled() + "\n");

            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobile = connManager.getActiveNetworkInfo();

            if (mMobile != null) {
                output.append("Connected to Mobile network : " + mMobile.isConnected() + "\n");
                output.append("Internet source : " + mMobile.getTypeName() + "\n");
            } else {
                output.append("No network info found. \n");
            }

            String batLevel = String.valueOf(BatteryStatus.getBatteryLevel(context));
            output.append("Battery level : ").append(batLevel).append("\n");
            LocationManager lmanager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = lmanager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lmanager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            output.append("GPS Location Provider : " + gpsEnabled + "\n");
            output.append("Network Location Provider : " + networkEnabled + "\n");
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // isDeviceIdleMode and isIgnoringBatteryOptimizations need API 23, and isPowerSaveMode
            // below needs API 21. The guards keep these calls off older devices, where they do not
            // exist.
            if (isMarshmallowOrLater()) {
                output.append("isDeviceIdle State : " + powerManager.isDeviceIdleMode() + "\n");
                output.append("isIgnoringBatteryOptimizations : " + powerManager.isIgnoringBatteryOptimizations("com.garlarex.location.mwmapplib") + "\n");
            }
            if (isLollipopOrLater()) {
                output.append("isPowerSaver Mode : " + powerManager.isPowerSaveMode() + "\n");
            }
            long availableMemory = StorageUtils.getAvailableStorage();
            output.append("Available storage is :  " + StorageUtils.formatBytes(availableMemory) + "\n");
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // The long division truncates to whole megabytes before widening to double. For
            // example, 1,610,612,736 bytes gives 1536.0. The percentage on the next line is
            // computed in floating point.
            double availableRAM = memoryInfo.availMem / (1024 * 1024);
            double availableRAMPer = 100.0 * memoryInfo.availMem / memoryInfo.totalMem;
            output.append("Available RAM : " + availableRAM + " In percentage: " + availableRAMPer + "\n");

            // Any mock_location value other than "0" counts as mock. A null value would throw
            // here, which the catch turns into an early end of the report.
            Boolean isMock = !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
            output.append("isMock : " + isMock + "\n");

            Thread t = Thread.currentThread();
            output.append("Current Thread Info : " + t.getName() + "\n");
            // Listing processes is optional because the list can be long.
            // getSystemStateWithProcesses is the caller that turns it on.
            if (includeRunningProcesses) {
                output.append("Running processes : " + "\n" + getRunningProcesses(context) + "\n");
            }
            output.append("*******************************************************************");
        } catch (Throwable t) {
            Logger.error("Error creating system state. message. Cause {}", t.getMessage());
        }
        return output.toString();
    }

    /**
     * Reads the string preference stored under the key's value, so message texts come from the
     * saved configuration.
     */
    public static String getConfigValue(MessageKey key) {
        return AppPreferences.getInstance().getStringPref(key.getValue());
    }

    /**
     * Inserts "_" plus suffix before the last extension. For example, "img/a.jpg" with "thumb"
     * gives "img/a_thumb.jpg". A null path gives null, and a null suffix returns the path
     * unchanged. With no dot, the extension is "", so "report" with "x" becomes "report_x.".
     */
    public static String addFileNameSuffix(String filePath, String suffix) {
        String fileName = filePath;
        String ext = getFileExtension(filePath);
        if (ext != null) {
            int index = filePath.lastIndexOf(".");
            if (index == -1) {
                if (suffix != null) {
                    fileName = filePath + "_" + suffix + "." + ext;
                }
            } else {
                if (suffix != null) {
                    fileName = filePath.substring(0, index) + "_" + suffix + "." + ext;
                }
            }
        } else {
            fileName = null;
        }
        return fileName;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void applyStatusBarColor(Activity activity) {
        Window window = activity.getWindow();
        // Nothing happens below API 21. The translucent flag must be cleared and
        // DRAWS_SYSTEM_BAR_BACKGROUNDS set for setStatusBarColor to take effect.
        if (Build.VERSION.SDK_INT >= 21) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            if (Build.VERSION.SDK_INT >= 23) {
                // From API 23 the colour is resolved through ContextCompat. Older versions use the
                // Resources.getColor call without a theme.
                window.setStatusBarColor(ContextCompat.getColor(activity, R.color.status_bar_color));
            } else {
                window.setStatusBarColor(activity.getResources().getColor(R.color.status_bar_color));
            }
        }
    }

    /**
     * Cancels only the given id but always clears powerSaverNotified. Cancelling any notification
     * therefore lets checkInternetConnection post the id 6 notice again.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(id);
        powerSaverNotified = false;
    }

    /**
     * Pushes the battery status at most once per configured interval. The interval comes from the
     * BATTERY_UPDATE configuration's getStartTime value, compared directly with elapsed
     * milliseconds, and defaults to 120,000 ms (2 minutes) when no configuration is found.
     */
    public static void sendBatteryStatus(Context context, DeviceStatusValue deviceStatusValue) throws EncryptionException {
        try {
            // Waits up to 5 seconds for the lock. On timeout the push is skipped and logged, not
            // queued.
            boolean acquired = batteryLock.tryLock(5000, TimeUnit.MILLISECONDS);
            DeviceStatusInfo statusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
            if (acquired) {
                long timenow = System.currentTimeMillis();
                long configuredTimeSpan = 2 * 60 * 1000;
                if (statusInfo != null) {
                    configuredTimeSpan = statusInfo.getStartTime();
                }
                // Sends only when strictly more than the interval has passed. With the default, a
                // push 90 s after the last one is skipped and one 121 s after is sent. The time is
                // stored in preferences, so the throttle survives process restarts.
                if (timenow - AppPreferences.getInstance().getLastBatteryPushTime() > configuredTimeSpan) {
                    CdpMessenger.sendDeviceStatusRequest(context, deviceStatusValue);
                    // Updated only after a successful send. If sendDeviceStatusRequest throws
                    // EncryptionException, the time stays unchanged, so the next call retries.
                    AppPreferences.getInstance().setLastBatteryPushTime(timenow);
                }
            } else {
                Logger.info("Timed out trying to acquire lock to send battery status.");
            }
        } catch (InterruptedException e) {
            Logger.error("Exception occured :", ExceptionUtils.stackTraceToString(e));
        } finally {
            // Unlocks only if the lock was acquired. On a timeout or interrupt it is not held, and
            // unlock would throw IllegalMonitorStateException.
            if (batteryLock.isHeldByCurrentThread()) {
                batteryLock.unlock();
            }
        }
    }

    /**
     * contextName becomes the title, and resId is passed on as notificationType, so it serves as
     * the notification id and selects the styling. title and message are joined by a newline to
     * form the body.
     */
    public static void showTaskNotification(Context context, String contextName, int resId, String title, String message) {
        postNotification(context, title + "\n" + message, contextName, resId);
    }

    /**
     * notificationType is used both as the styling switch in buildNotification and as the id
     * passed to notify, so a new post of the same type replaces the previous one.
     */
    public static void postNotification(Context context, String message, String title, int notificationType) {
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ic_launcher;
        Notification notification = null;
        // From Jelly Bean on, the builder path is used. Older devices get a bare legacy
        // Notification with auto-cancel set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = AppHelper.buildNotification(context, message, icon, title, notificationType);
        } else {
            notification = new Notification(icon, message, when);
            Intent notificationIntent = new Intent(context, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent.getActivity(context, 0, notificationIntent, 0);
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
        }
        // If vibration or a custom sound is enabled in preferences, only those choices apply, so
        // vibration alone gives a silent, vibrating notification. A custom sound is used only when
        // a tone URI is stored. With neither enabled, the default system notification sound plays.
        if (AppPreferences.getInstance().isVibrate() || AppPreferences.getInstance().isSelectSound()) {
            if (AppPreferences.getInstance().isVibrate()) {
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            if (AppPreferences.getInstance().isSelectSound()) {
                String notificationUri = AppPreferences.getInstance().getCustomNotificationTone();
                if (notificationUri != null) {
                    Logger.info("Selected custom sound : {}", notificationUri);
                    notification.sound = Uri.parse(notificationUri);
                } else {
                    Logger.info("Either notification URI is set not silent or none tone is selected");
                }
            }
        } else {
            notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        notificationManager.notify(notificationType, notification);

    }

    /**
     * Uses id 0, like showInfoNotification, so these two replace each other's notifications.
     */
    public static void showDefaultNotification(Context context, String title, String contextName, String message) {
        postNotification(context, contextName + "\n" + message, title, 0);
    }

    /**
     * Overwrites the file. Every exception is logged and swallowed, so the caller cannot tell
     * whether the write succeeded.
     */
    public static void writeBytesToFile(byte[] byteArray, File file) {
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file.getPath());
            fos.write(byteArray);
            fos.close();
        } catch (Exception e) {
            Logger.error("Exception occured while writing byte array to file. " + e.getMessage());
        }
    }

    /**
     * Besides returning the state, this drives the id 6 notification. When connected, it cancels
     * that notification and re-arms the flag. When disconnected, it posts the APP_POWER_SAVER_MODE
     * message once as an ongoing notice and does not repost until cancelNotification runs.
     */
    public static boolean checkInternetConnection(Context context) {
        boolean connected;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        if (isConnected) {
            Logger.verbose("Connected to internet");
            cancelNotification(context, 6);
            connected = true;
        } else {
            connected = false;
            Logger.verbose("Not Connected to internet");
            if (!powerSaverNotified) {
                String message = getConfigValue(MessageKey.APP_POWER_SAVER_MODE);
                String title = context.getResources().getString(R.string.app_name);
                postNotification(context, message, title, 6);
                powerSaverNotified = true;
            }
        }
        return connected;
    }

    public static String getAppDirectoryPath() {
        // Only builds the path of the MWMAPP folder on external storage. It does not create the
        // folder, and the result is handed to CrashReportHandler in installCrashHandler.
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "MWMAPP");
        return file.getAbsolutePath();
    }

    /**
     * Drops the extension and appends a random number from 0 to 99, so "photo.jpg" may become
     * "photo42". Collisions are possible. The name must contain a dot, or substring(0, -1) throws
     * StringIndexOutOfBoundsException.
     */
    public static String randomizeFileName(String fileName) {
        Random generator = new Random();
        int n = 100;
        n = generator.nextInt(n);
        int ext = fileName.lastIndexOf('.');
        String newFilName = fileName.substring(0, ext);
        newFilName = newFilName.concat(String.valueOf(n));
        return newFilName;
    }

    /**
     * Id 5 gives the ongoing offline styling. performLogoutCleanup uses it to leave a persistent
     * notice.
     */
    public static void showOfflineNotification(Context context, String title, String message) {
        postNotification(context, message, title, 5);
    }

    @SuppressLint("NewApi")
    public static boolean isPowerSaveEnabled(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Before API 21 there is no power save mode query, so the result is always false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && powerManager.isPowerSaveMode()) {
            Logger.verbose("Power Mode On.");
            return true;
        }

        Logger.verbose("Power Mode Off.");
        return false;
    }

    /**
     * A null name gives null, a name with no dot gives "", and otherwise the text after the last
     * dot is returned, so "archive.tar.gz" gives "gz". addFileNameSuffix relies on the difference
     * between null and "".
     */
    public static String getFileExtension(String fileName) {
        String extension = "";
        if (fileName != null) {
            if (fileName.lastIndexOf('.') != -1) {
                extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            }
        } else {
            extension = null;
        }
        return extension;
    }

    /**
     * Unlike getFileExtension, this has no null check, and with no dot the index is -1, so the
     * whole string comes back: "README" gives "README".
     */
    public static String getExtensionOf(String fileName) {
        int index = fileName.lastIndexOf('.');
        return fileName.substring(index + 1);
    }

    public static String getFileNameOf(String filePath) {
        File f = new File(filePath);
        return f.getName();
    }

    /**
     * Order matters: the last check-in time is copied to the previous slot before being reset to
     * 0, otherwise it would be lost.
     */
    public static void performCheckoutCleanup(Context context) {
        Logger.info("Post checkout cleanup initiated.");
        AppPreferences.getInstance().setPreviousCheckinTime(AppPreferences.getInstance().getLastCheckinTime());
        AppPreferences.getInstance().setLastCheckinTime(0L);
        AppPreferences.getInstance().setCheckedIn(false);
    }

    public static void showAlertNotification(Context context, String title, String message) {
        postNotification(context, message, title, 7);
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * The version-mismatch message is read first because it becomes the text of the offline
     * notification posted at the end.
     */
    public static void performLogoutCleanup(Context context) {
        String message = AppPreferences.getInstance().getStringPref(MessageKey.VERSION_MISMATCH.getValue());
        Logger.error("{} Configuration mismatch", "CDPMessenger ");
        Logger.info("Post logout cleanup initiated.");
        // Proximity alerts are removed only when the proximity notification preference is on.
        if (AppPreferences.getInstance().isProximityNotification()) {
            ProximityAlertService proximityAlertService = new ProximityAlertService(context.getApplicationContext());
            proximityAlertService.removeAllProximityAlerts();
        }
        LocationServiceController.stopWithContext(context);
        // Cancelling the battery alarm needs the BATTERY_UPDATE configuration. If it cannot be
        // read, the alarm stays scheduled and only an error is logged.
        DeviceStatusInfo statusInfo = DeviceStatusConfigReader.readConfig(DeviceEventType.BATTERY_UPDATE);
        DeviceStatusAlarmScheduler alarmScheduler = new DeviceStatusAlarmScheduler(context);
        if (statusInfo != null)
            alarmScheduler.cancelService(statusInfo);
        else
            Logger.error("{} Error reading device status configuration while stopping BatteryService", "CDPMessenger ");

        Intent intent = new Intent(context, CheckinNotificationService.class);
        // FLAG_NO_CREATE returns null unless a matching PendingIntent already exists. A check-in
        // alarm is therefore cancelled only if one was scheduled, and no new PendingIntent is
        // created just to cancel it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pendingIntent); // cancel the scheduled alarm
            pendingIntent.cancel(); // cancel the pending intent
        }
        showOfflineNotification(context, context.getResources().getString(R.string.app_name), message);
        AppPreferences.getInstance().setRegistered(false);
        Intent loginIntent = new Intent(context, MainActivity.class);
        // NEW_TASK is needed because the context may be a service or receiver rather than an
        // Activity.
        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(loginIntent);
    }

    public static void showInfoNotification(Context context, String message, String title) {
        postNotification(context, message, title, 0);
    }

    public static boolean isLollipopOrLater() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Formats as thread name, a dash, then the thread id.
     */
    public static String getThreadInfo() {
        Thread t = Thread.currentThread();
        return Thread.currentThread().getName() + "-" + t.getId();
    }

    /**
     * Retrieves the following information of the underlying system: WIFI status
     * Mobile Network status Battery level GPS and Network Location service
     * status Power state Available storage Available RAM Mock location setting
     * Current Thread information List of running processes
     *
     * @param context
     *            {@link Context}
     * @return system state information
     */
    public static String getSystemStateWithProcesses(Context context) {
        return buildSystemState(context, true);
    }

    /**
     * Id 2 is used only by this helper, so warnings replace only earlier warnings.
     */
    public static void showWarningNotification(Context context, String message, String title) {
        postNotification(context, message, title, 2);
    }

    /**
     * Builds device information string. Information contains following details.
     * App version Android version Device name Google play service version Device
     * Vendor Device Brand
     *
     * @param context
     * @return device and app information
     */
    public static String buildDeviceInfo(Context context) {
        String appVer = "";
        String osVersion = "";
        String model = "";
        String deviceVendor = "";
        String deviceBrand = "";
        String debugInfo = "*************************Device and App Info***************************\n";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVer = pInfo.versionName + "(" + pInfo.versionCode + ")";

            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = info.metaData;

            // A null metaData bundle throws here, before debugInfo is rebuilt, so the result is
            // the header only.
            int version = aBundle.getInt("com.google.android.gms.version");

            debugInfo = "*************************Device and App Info***************************\n" + "\n MWMApp Version: " + appVer;
            String osName = System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
            debugInfo = debugInfo + "\n OS Version: " + osName;
            osVersion = String.valueOf(android.os.Build.VERSION.SDK_INT);
            debugInfo = debugInfo + "\n OS API Level: " + osVersion;
            String device = android.os.Build.DEVICE;
            debugInfo = debugInfo + "\n Device: " + device;
            String product = android.os.Build.PRODUCT;
            model = android.os.Build.MODEL + " (" + product + ")";
            debugInfo = debugInfo + "\n Model (and Product): " + model;
            debugInfo = debugInfo + "\n Google Play Service Version: " + version;
            deviceVendor = android.os.Build.MANUFACTURER;
            deviceBrand = android.os.Build.BRAND;
            debugInfo = debugInfo + "\n Device Vendor: " + deviceVendor + " Brand: " + deviceBrand;
            debugInfo = debugInfo + "\n********************************************************************************";
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Package information cannot be read. Cause: {}", e.getMessage());
        } catch (Throwable e) {
            Logger.error("Error creating system info. message. Cause {}", e.getMessage());
        }

        return debugInfo;
    }

    /**
     * The instanceof check makes repeated calls harmless: a CrashReportHandler already installed
     * is not replaced or wrapped. Crash reports are given the app directory path.
     */
    public static void installCrashHandler() {
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler)) {
            CrashReportHandler handler = new CrashReportHandler(getAppDirectoryPath());
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Broadcasts a task message to the web UI together with the name of the
     * activity it is meant for.
     */
    public static void sendTaskBroadcast(Context context, String message, String activity) {
        Logger.info("Sending task notification:{} to webui...", activity);
        // The broadcast goes to receivers registered for the "invoke_script" action through
        // LocalBroadcastManager, so it stays within this process. They read the text from
        // "message_for_script" and the target activity from "message_event".
        Intent intent = new Intent("invoke_script");
        intent.putExtra("message_for_script", message);
        intent.putExtra("message_event", activity);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Also treats the literal strings "null" and "undefined" as empty, so such placeholder values
     * count as missing.
     */
    public static boolean isEmptyString(String str) {
        return (str == null || str.length() == 0 || "null".equals(str) || "undefined".equals(str));
    }

    // GCM
    public static void checkGcmRegistration(Context context) {
        // A blank or missing stored registration id clears the token-sent flag, which forces a new
        // registration below even if the flag was previously set.
        if (context.getResources().getString(R.string.GOOGLE_PROJECT_ID) != null) {
            String regIdSentToServer = AppPreferences.getInstance().getRegId();
            if (regIdSentToServer == null || "".equals(regIdSentToServer.trim())) {
                AppPreferences.getInstance().setTokenSentToServer(false);
            }
            AppPreferences.getInstance().isUpdateGcmRegIdFlag();
            // Registration starts only while the token is not marked as sent to the server.
            if (!AppPreferences.getInstance().isTokenSentToServer()) {
                Logger.info("Trying to register with GCM...");
                startGcmRegistration(context);
            }
        } else {
            Logger.error("Error getting google project id. Seems like google project id is not set.");
        }
    }

    /**
     * Returns one process name per line. Any exception here propagates to buildSystemState, whose
     * catch ends the report early.
     */
    private static String getRunningProcesses(Context context) {
        StringBuilder procBuilder = new StringBuilder();
        ActivityManager prManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo ps : prManager.getRunningAppProcesses()) {
            procBuilder.append(ps.processName + "\n");
        }
        return procBuilder.toString();
    }

    private static void startGcmRegistration(Context context) {
        // A shared in-progress check on GcmTokenTask stops a second task from starting while one
        // is still running. The attempt is logged and dropped, not queued.
        if (!GcmTokenTask.isRegistrationInProgress()) {
            new GcmTokenTask(context).execute("");
        } else {
            Logger.error("Existing gcm registration process in progress...Hence ignoring this attempt.");
        }

    }

    /**
     * Records the visible page for getCurrentPageIndex. Callers must call this before any index
     * lookup.
     */
    public static void showPage(PageType pageType) {
        AppHelper.currentPage = pageType;
    }

}
