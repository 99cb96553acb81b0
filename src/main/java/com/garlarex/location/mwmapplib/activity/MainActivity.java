/*
 * Hosts the app's HTML interface inside a WebView and connects it to native services. onCreate
 * starts the runtime-permission flow, and startApp runs only once every required permission is
 * granted. startApp then initialises preferences, logging and device data, registers a local
 * broadcast receiver, configures the WebView and its "MRM" JavaScript bridge, picks a start page
 * and loads main.html. After that, native events reach the page as jQuery triggers built by
 * scriptReceiver. Picker and camera results come back through onActivityResult and are handed to
 * the bridge. webView and jsBridge are created in startApp, and every later callback that uses
 * them expects startApp to have run already.
 */
package com.garlarex.location.mwmapplib.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.garlarex.location.mwmapplib.R;
import com.garlarex.location.mwmapplib.prefs.AppPreferences;
import com.garlarex.location.mwmapplib.service.file.AppImageDownloader;
import com.garlarex.location.mwmapplib.tasks.TaskUpdateUtil;
import com.garlarex.location.mwmapplib.util.AppHelper;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MessageKey;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity of the app; its fields hold the WebView, the bridge, splash and back-press
 * state, and the permission lists built before startup.
 */
public class MainActivity extends AppCompatActivity {
    private static final String logTag = "MainActivity ";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult to tell this request
     * apart from others.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 123;

    private WebView webView;
    private WebAppInterface jsBridge;
    /**
     * Created in startApp and used again in setWebViewVisibility when the splash screen is
     * dismissed.
     */
    private Intent splashIntent = null;
    /**
     * Set to true in startApp and cleared only by setWebViewVisibility(false); while it is true,
     * the WebView can be kept hidden behind the splash screen.
     */
    private boolean isSplashShowing = false;
    /**
     * True for 2000 ms after the first back press on the dashboard or login page; handleBackPress
     * exits only while it is true.
     */
    private boolean exitPressedOnce = false;
    /**
     * Rebuilt from scratch on every hasMockLocationApps call and filled with the display labels of
     * matching apps.
     */
    private List<String> mockLocationApps = null;
    /**
     * Filled by collectMissingPermissions with each permission not yet granted, then passed as an
     * array to requestPermissions.
     */
    final List<String> permissionsToRequest = new ArrayList<>();
    /**
     * Gets a readable label for each permission whose check returned false, meaning it is missing
     * and no rationale is to be shown.
     */
    List<String> missingPermissionNames = new ArrayList<>();
    /**
     * Read from preferences in startApp before navigateToStartPage uses it. Request code 4 in
     * onActivityResult also uses it to decide whether to wait for the task detail page.
     */
    private boolean isTaskDetailPage=false;
    /**
     * Set only when a registered active user exists, then passed to the bridge's device status
     * manager.
     */
    private boolean isLoggedIn;

    /**
     * Started by checkMockLocationSetting. It sleeps 3500 ms so the long toast can show, then
     * finishes the activity; any exception during the sleep is only printed.
     */
    Thread closeAppThread = new Thread() {
        @Override
        public void run() {
            try {
                Thread.sleep(3500);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Registered in initializeApp for the "invoke_script" action and unregistered in onDestroy. It
     * reads the event name and payload extras and turns them into a jQuery trigger script aimed at
     * the page elements that handle that event.
     */
    private BroadcastReceiver scriptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.info("{} In scriptCommandProcessor:onReceive", logTag);
            final String notificationData = intent.getStringExtra("message_for_script");
            final String eventName = intent.getStringExtra("message_event");
            Logger.info("{} In Broadcast Receiver to invoke script", logTag);
            // The script is built and loaded on the UI thread, because WebView calls must happen
            // there while broadcasts may arrive from other code.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String script;
                    Logger.info("{} {}", logTag, eventName);
                    // Both values become quoted JavaScript strings, so their content cannot end
                    // the literal early. For example, TaskRefreshEvent becomes "TaskRefreshEvent"
                    // with the quotes included, and a null payload becomes the string "null".
                    final String eventLiteral = toJsStringLiteral(eventName);
                    final String dataLiteral = toJsStringLiteral(notificationData);
                    // Each branch picks the element ids that receive the event; task and refresh
                    // events go to the dashboard and task list containers.
                    if ("TaskNotificationEvent".equals(eventName) || "TaskRefreshEvent".equals(eventName)) {
                        script = "javascript:$(\"#mrmDashboardDivPage, #mrmTaskListDivPageId\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    } else if ("TaskCommentNotificationEvent".equals(eventName)) {
                        script = "javascript:$(\"#mrmTaskCommentsDivPageId\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    } else if ("TaskClearedEvent".equals(eventName)) {
                        // A cleared task is announced to every page that can show task data,
                        // including the map page.
                        script = "javascript:$(\"#mrmDashboardDivPage, #mrmTaskListDivPageId, #mrmTaskdetailDivPageId, " +
                                "#mrmTaskCommentsDivPageId, #mrmCustomerHistoryDivPageId, #map-page\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    } else if ("BulkTaskNotificationEventToDashboard".equals(eventName)) {
                        script = "javascript:$(\"#mrmDashboardDivPage\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    } else if ("BulkTaskNotificationEventToTasklist".equals(eventName)) {
                        script = "javascript:$(\"#mrmTaskListDivPageId\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    }else if("OfflineDataSyncCompleteEvent".equals(eventName)
                            || "OfflineDataSyncCompleteWithConflictsEvent".equals(eventName)
                            || "OfflineDataSyncFailedEvent".equals(eventName)){
                        // The three sync-ending events go to the main, offline, conflict and task
                        // detail pages.
                        script = "javascript:$(\"#mrmMainDivPage, #mrmOfflineDivPageId, #mrmTaskConflictDetailsDivPage, #mrmTaskdetailDivPageId\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                        // Besides notifying the page, a finished or failed sync starts a native
                        // task fetch.
                        new TaskUpdateUtil(context).fetchTasks();
                    }else if("OfflineDataSyncInProgressEvent".equals(eventName) || "DeviceInOfflineModeEvent".equals(eventName)
                            || "OfflineDataSyncAboutToStartEvent".equals(eventName)){
                        script = "javascript:$(\"#mrmDashboardDivPage,#mrmTaskdetailDivPageId, #mrmOfflineDivPageId, #mrmTaskConflictDetailsDivPage, #mrmTaskdetailDivPageId\").trigger({type:"
                                + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    }else if("OfflineDataRemovalOnComplete".equals(eventName)){
                        // This event puts the payload under "msg" instead of "notificationdata",
                        // so handlers on these pages read a different field.
                        script = "javascript:$(\"#mrmOfflineDivPageId, #mrmTaskConflictDetailsDivPage\").trigger({type:"
                                +eventLiteral+", msg:"+dataLiteral+"})";
                    }else{
                        // Unrecognised event names are triggered on the document itself, so any
                        // page-level listener can handle them.
                        script = "javascript:$(document).trigger({type:" + eventLiteral + ", notificationdata:" + dataLiteral + "})";
                    }
                    // Loading a javascript: URL runs the script in the page that is currently
                    // shown.
                    webView.loadUrl(script);
                }
            });
        }
    };

    @SuppressLint("NewApi")
    private void requestIgnoreBatteryOptimization() {
        // Runs only on API 23 and above, where PowerManager.isIgnoringBatteryOptimizations exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            String packageName = this.getPackageName();
            PowerManager pm = this.getSystemService(PowerManager.class);
            // The system request screen opens only when the app is not yet exempt, so later
            // launches skip it once the user has agreed.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                this.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                        .setData(
                                Uri.parse("package:" + packageName)));
            }
        }
    }

    /**
     * Saves the device id, subscriber id, a MAC address and a device name in AppPreferences. The
     * telephony calls need READ_PHONE_STATE, which is requested before startApp runs on API 23 and
     * above.
     */
    private void collectDeviceInfo() {
        AppPreferences appPreferences = AppPreferences.getInstance();
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        appPreferences.setImei(manager.getDeviceId());
        appPreferences.setImsi(manager.getSubscriberId());
        // Before Marshmallow the MAC comes from WifiInfo; from Marshmallow on it is read from the
        // wlan0 network interface instead.
        if(!AppHelper.isMarshmallowOrLater()) {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.getConnectionInfo() != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo.getMacAddress() != null) {
                    appPreferences.setMacId(wifiInfo.getMacAddress());
                } else {
                    // A fixed fallback value is stored when WifiInfo has no MAC address.
                    appPreferences.setMacId("02:00:00:00:00:00");
                }
            }
        }else {
            appPreferences.setMacId(getWlanMacAddress());
        }
        String deviceName = null;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            deviceName = bluetoothAdapter.getName();
        }
        // Falls back to "NewDataDevice" when there is no Bluetooth adapter or the adapter has no
        // name.
        appPreferences.setDefaultDeviceName(deviceName != null ? deviceName : "NewDataDevice");
    }

    /**
     * Sends HWBackButtonPressEvent, with the data 'None', to the dashboard, task list and settings
     * containers. onKeyDown calls it while a panel is open.
     */
    private void sendHardwareBackPressEvent() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String filter = "javascript:$(\"#mrmDashboardDivPage, #mrmTaskListDivPageId, " +
                        "#mrmSettingsDivPage\").trigger({type:\"" + "HWBackButtonPressEvent" +
                        "\", " +
                        "notificationdata:'None'})";
                Logger.info("Calling JS function: " + filter);
                webView.loadUrl(filter);
            }
        });
    }

    /**
     * Starts the double-press window: the flag is set now and reset on the main looper 2000 ms
     * later, so a second press after that shows the toast again.
     */
    private void showPressAgainToExit() {
        exitPressedOnce = true;
        Toast.makeText(this, "Press again to exit",
                Toast.LENGTH_LONG).show();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                exitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * messages.json is applied as configuration and localisation.json as settings, both chosen by
     * the isConfig flag of loadAssetFile.
     */
    private void loadAssetJsonFiles() {
        loadAssetFile("www/js/messages.json", true);
        loadAssetFile("www/js/localisation.json", false);
    }

    /**
     * Returns the MAC of the interface named wlan0 (case-insensitive) as colon-separated lowercase
     * hex. It returns an empty string if that interface has no hardware address. It returns a
     * fixed fallback when there is no wlan0 or the lookup throws.
     */
    private static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    if(macBytes==null){
                        return "";
                    }
                    StringBuilder macAddrBuf = new StringBuilder();
                    for (byte aMacBytes : macBytes) {
                        // Masking with 0xFF turns the signed byte into 0 to 255, so byte -1
                        // becomes "ff". Bytes are not zero-padded, so the bytes 0x0a, 0xff, 0x01
                        // give "a:ff:1:" before the trimming step.
                        macAddrBuf.append(Integer.toHexString(aMacBytes & 0xFF) + ":");
                    }

                    if (macAddrBuf.length() > 0) {
                        // Removes the trailing colon left by the loop, so "a:ff:1:" becomes
                        // "a:ff:1".
                        macAddrBuf.deleteCharAt(macAddrBuf.length() - 1);
                    }

                    return macAddrBuf.toString();
                }
            }
        } catch (Exception e) {
            Logger.error("Error while getting macid on marshmallow. Cause: " + e.getMessage());
        }

        return "02:00:00:00:00:00";
    }

    /**
     * Throws NullPointerException when obj is null and otherwise does nothing.
     */
    private void checkNotNull(Object obj, String message) {
        if (obj == null) {
            throw new NullPointerException("Error");
        }
    }

    static String toJsStringLiteral(String value) {
        return JSONObject.quote(String.valueOf(value))
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Reads a whole asset as UTF-8 and passes it, with true as the second argument, to
     * AppPreferences. Read and parse errors are logged and swallowed, so startApp goes on with
     * whatever preferences already exist.
     */
    private void loadAssetFile(String fileName, boolean isConfig) {
        InputStream inputStream = null;
        try {
            inputStream = this.getAssets().open(fileName);
            int size = inputStream.available();
            // The buffer is sized from available(), and a single read fills it.
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String jsonString = new String(buffer, "UTF-8");
            if (isConfig) {
                AppPreferences.getInstance().applyJsonConfig(jsonString, true);
            } else {
                AppPreferences.getInstance().applyJsonSettings(jsonString, true);
            }
        } catch (IOException ex) {
            Logger.error("{} Error reading {} from asset. Cause:{}", logTag, fileName, ex.getMessage());
        } catch (JSONException ex) {
            Logger.error("{} Error parsing {} from asset. Cause:{}", logTag, fileName, ex.getMessage());
        } finally {
            // The stream is closed in every case, and a failure while closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The limit is inclusive: with a limit of 5, a file that AppHelper reports as 5 MB is allowed.
     */
    private boolean isFileSizeAllowed(File file, long maxLimitInMB) {
        return AppHelper.getFileSizeMb(file) <= maxLimitInMB;
    }

    /**
     * Adds the permission to the list whenever it is not granted. Returns false only when it is
     * missing and the system says no rationale should be shown; a granted permission, or one with
     * a rationale, returns true.
     */
    private boolean addIfNotGranted(List<String> list, String permission) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            list.add(permission);
            // Check for Rationale Option
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                return false;
        }
        return true;
    }

    private boolean isMockLocationEnabled(Context context) {
        // Any stored value of the "mock_location" secure setting other than "0" counts as enabled.
        return !Settings.Secure.getString(context.getContentResolver(), "mock_location").equals("0");
    }

    /**
     * Runtime permissions exist only from Marshmallow on; earlier versions grant them at install,
     * so startup begins at once.
     */
    private void checkPermissionsThenStart() {
        if (AppHelper.isMarshmallowOrLater())
            requestMissingPermissions();
        else
            startApp();
    }

    /**
     * startApp must run after permissions are granted, and its steps depend on order.
     * initializeApp sets up AppPreferences, which every later line uses. jsBridge must exist
     * before navigateToStartPage, which calls into it.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void startApp() {

        AppHelper.applyStatusBarColor(this);

        initializeApp();

        // Resets the visited flag that the request code 4 timer in onActivityResult polls, so it
        // waits for a fresh visit.
        AppPreferences.getInstance().setTaskDetailPageVisited(false);
        splashIntent = new Intent(this, SplashScreenActivity.class);
        isSplashShowing = true;
        isTaskDetailPage=AppPreferences.getInstance().isCameraLaunchedFromTaskDetail();
        // The splash screen is skipped when the activity is rebuilt after the camera was opened
        // from the task detail page.
        if(!isTaskDetailPage)
        {startActivity(splashIntent);}

        loadAssetJsonFiles();

        webView = new CustomWebView(this);

        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        // Cached resources are used even when stale, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ((CustomWebView) webView).configureForJellyBean();
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
        } else {
            ((CustomWebView) webView).configureLegacy();
        }
        webView.setWebViewClient(new CustomWebViewClient(this));

        jsBridge = new WebAppInterface(this, webView);
        // Makes the bridge available to page scripts as the global object MRM.
        webView.addJavascriptInterface(jsBridge, "MRM");


        webView.clearHistory();
        // The start page is chosen here, before main.html is loaded.
        navigateToStartPage();
        String url = "file:///android_asset/www/main.html";
        webView.loadUrl(url);
        setupLogging();
        setContentView(webView);

        // The "isautostart" flag lives in the "securityspecific" preferences. It is committed
        // before the launch is attempted, so the autostart screen is tried at most once, even if
        // launching it fails.
        SharedPreferences pref = getSharedPreferences("securityspecific",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        boolean isAutoStart = pref.getBoolean("isautostart", false);
        if (!isAutoStart) {

            String model = Build.MODEL;
            // For one device manufacturer only, opens that vendor's autostart management screen
            // through an explicit component. If the screen is absent, the error is caught and
            // logged.
            if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
                try {
                    editor.putBoolean("isautostart", true);
                    editor.commit();
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName
                            ("com.miui.securitycenter",
                                    "com.miui.permcenter.autostart.AutoStartManagementActivity"));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(logTag, "Failed to launch AutoStart Screen ", e);
                } catch (Exception e) {
                    Log.e(logTag, "Failed to launch AutoStart Screen ", e);
                }
            }
        }
    }
    /**
     * The first press starts the 2000 ms window; a press inside it falls through to the default
     * back behaviour, which exits.
     */
    private void handleBackPress() {
        if (!exitPressedOnce) {
            showPressAgainToExit();
        } else if (exitPressedOnce) {
            super.onBackPressed();
        }
    }

    /**
     * The log level is stored as a string and parsed with Integer.valueOf; a VERBOSE level shows a
     * warning notification with a localised message.
     */
    private void setupLogging() {
        // Warn the user when verbose logging is enabled
        if (AppPreferences.getInstance().getUserLoggerLevel() != null
                && Integer.valueOf(AppPreferences.getInstance().getUserLoggerLevel()) == Logger.VERBOSE) {
            AppHelper.showWarningNotification(this,
                    AppPreferences.getInstance().getStringPref(MessageKey.LOGGING_VERBOSE_ENABLED.getValue()),
                    getResources().getString(R.string.app_name));
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        collectMissingPermissions();

        if (permissionsToRequest.size() > 0) {
            requestPermissions(permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                    PERMISSIONS_REQUEST_CODE);
        } else
            startApp();
    }

    /**
     * Checks each permission in turn. Every missing one is queued for the request, and the label
     * is recorded only when addIfNotGranted returns false.
     */
    private void collectMissingPermissions() {
        if (!addIfNotGranted(permissionsToRequest, Manifest.permission.ACCESS_FINE_LOCATION))
            missingPermissionNames.add("GPS");
        if (!addIfNotGranted(permissionsToRequest, Manifest.permission.READ_PHONE_STATE))
            missingPermissionNames.add("Read phone state");
        if (!addIfNotGranted(permissionsToRequest, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            missingPermissionNames.add("Write external storage");
        if (!addIfNotGranted(permissionsToRequest, Manifest.permission.CALL_PHONE))
            missingPermissionNames.add("Make Phone Calls");
        if (!addIfNotGranted(permissionsToRequest, Manifest.permission.GET_ACCOUNTS))
            missingPermissionNames.add("Access Account Information");
        if (!addIfNotGranted(permissionsToRequest, Manifest.permission.WRITE_SETTINGS))
            missingPermissionNames.add("Access Account Information");
    }

    /**
     * Returns to the login page unless there is an active user who is also registered. A
     * registered user goes to the task detail page if the camera was launched from there,
     * otherwise to the dashboard.
     */
    private void navigateToStartPage() {
        if (AppPreferences.getInstance().hasActiveUser()) {
            if(AppPreferences.getInstance().isRegistered()) {
                isLoggedIn=true;
                jsBridge.getDeviceStatusManager().setLoggedIn(isLoggedIn);

                if(isTaskDetailPage)
                {
                    AppHelper.showPage(AppHelper.PageType.TASKDETAIL_PAGE);
                    // The camera flag is cleared once used, so the next normal start goes to the
                    // dashboard.
                    AppPreferences.getInstance().setCameraLaunchedFromTaskDetail(false);
                }
                else
                {
                    AppHelper.showPage(AppHelper.PageType.DASHBOARD_PAGE);
                }
            }else{
                AppHelper.showPage(AppHelper.PageType.LOGIN_PAGE);
            }
        } else {
            AppHelper.showPage(AppHelper.PageType.LOGIN_PAGE);
        }
    }

    /**
     * Sets up preferences, the service URL, logging, device checks and the broadcast receiver.
     * When AppPreferences.init fails, it shows an error toast and calls finish.
     */
    private void initializeApp() {
        if (!AppPreferences.init(getApplicationContext())) {
            Toast.makeText(this, getApplicationContext().getResources().getString(R.string.messageInternalError),
                    Toast.LENGTH_LONG).show();
            finish();
        }
        // Runs straight after init, so version-related flags are updated before anything reads
        // them.
        updatePreferencesOnUpgrade();
        // The built-in https_url resource becomes the service URL only when none has been stored
        // yet.
        if (!AppPreferences.getInstance().hasErtUrl()) {
            AppPreferences.getInstance()
                    .setErtUrl(getResources().getString(R.string.https_url));
        }

        if (AppPreferences.getInstance().getUserLoggerLevel() != null) {
            Logger.setLogLevel(Integer.valueOf(AppPreferences.getInstance().getUserLoggerLevel()));
        }

        // Marks a log header as pending just before the state line, so the system state is logged
        // at warn level.
        Logger.markHeaderPending();
        Logger.warn("{} Current state: {}", logTag, AppHelper.buildSystemState(getApplicationContext(), false));
        // These checks run on every start: mock location, battery optimisation, device info, then
        // GCM registration.
        checkMockLocationSetting();
        requestIgnoreBatteryOptimization();
        collectDeviceInfo();
        AppHelper.checkGcmRegistration(getApplicationContext());


        // Registered last and unregistered in onDestroy; until then, "invoke_script" broadcasts
        // can reach the page.
        LocalBroadcastManager.getInstance(this).registerReceiver(scriptReceiver, new IntentFilter("invoke_script"));
    }

    /**
     * Compares the installed versionName with the stored one, ignoring case. On a change, for
     * example stored "1.2" and installed "1.3", it stores the new version, clears the
     * support-expiry warning flag and marks the token as expired.
     */
    private void updatePreferencesOnUpgrade() {
        Logger.warn("Updating preferences on app upgrade");
        String currentVersion;
        try {
            currentVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (!currentVersion.equalsIgnoreCase(AppPreferences.getInstance().getAppVersion())) {
                AppPreferences.getInstance().setAppVersion(currentVersion);
                AppPreferences.getInstance().setAppSupportExpiryWarningSet(false);
                AppPreferences.getInstance().setTokenExpiredStatus(true);

            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("Invalid app configuration.");
        }
    }

    /**
     * The cache file sits under the log directory in AppInternalImages, named by the third
     * argument. A download starts only when that file does not exist yet.
     */
    public void cacheImage(String imageUrl, String userName, String password) {
        File file = new File(Logger.getLogDirectory() + File.separator
                + "AppInternalImages" + File.separator + password);
        if (!file.exists()) {
            new AppImageDownloader(getApplicationContext(), imageUrl,
                    userName, password).start();

        }
    }

    /**
     * Scans installed packages for ones that request ACCESS_MOCK_LOCATION, skipping this app and
     * filtering on the FLAG_SYSTEM bit. Stores their labels in mockLocationApps and returns true
     * if at least one was counted.
     */
    public boolean hasMockLocationApps(Context mContext) {
        int count = 0;
        mockLocationApps = new ArrayList<String>();

        PackageManager packageManager = mContext.getPackageManager();
        // Package lookups that throw NameNotFoundException are logged and skipped, so one missing
        // package does not stop the scan.
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);

        for (ApplicationInfo packageInfo : packages) {
            try {
                PackageInfo info = packageManager.getPackageInfo(packageInfo.packageName,
                        PackageManager.GET_PERMISSIONS);
                // Get Permissions
                String[] requestedPermissions = info.requestedPermissions;

                if (requestedPermissions != null) {
                    boolean match = false;
                    for (int i = 0; i < requestedPermissions.length; i++) {
                        if (requestedPermissions[i].equals("android.permission.ACCESS_MOCK_LOCATION")
                                && !packageInfo.packageName.equals(mContext.getPackageName())) {
                            // System apps are not counted
                            if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1) {
                                count++;
                                match = true;
                            }
                        }
                    }
                    // count grows once per matching permission entry, but match adds each
                    // package's label only once.
                    if (match) {
                        String appName = null;
                        ApplicationInfo ai = packageManager.getApplicationInfo(packageInfo.packageName, 0);
                        if (ai != null) {
                            appName = (String) packageManager.getApplicationLabel(ai);
                        } else {
                            // "(unknown)" is used when no ApplicationInfo comes back for the
                            // package.
                            appName = "(unknown)";
                        }
                        mockLocationApps.add(appName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("{}  Got exception. Cause: {} ", logTag, e.getMessage());
            }
        }

        return count > 0;
    }

    /**
     * While the splash is up, true keeps the WebView invisible. false calls stopService with the
     * splash intent, shows the WebView and clears the flag. Once the flag is false, both calls do
     * nothing.
     */
    public void setWebViewVisibility(boolean showApp) {
        if (showApp && isSplashShowing) {
            webView.setVisibility(View.INVISIBLE);
        } else if (isSplashShowing) {
            stopService(splashIntent);
            webView.setVisibility(View.VISIBLE);
            isSplashShowing = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            AppPreferences.getInstance().setCameraLaunchedFromTaskDetail(false);
                Logger.info("{} Selecting audio file", logTag);
                if (data != null) {
                    // A null picked URI means the silent option was chosen, so the stored tone is
                    // cleared and "None" is sent to the page.
                    Uri ringtoneUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    if (ringtoneUri != null) {
                        // Ring tone from phone's media store was selected
                        final Uri mURI = Uri.parse(ringtoneUri.toString());
                        Ringtone ringtone = RingtoneManager.getRingtone(this.getApplicationContext(), mURI);
                        // The tone's title, not its URI, is what the page receives through
                        // dispatchScriptMessage.
                        final String toneName = ringtone.getTitle(this.getApplicationContext());

                        AppPreferences.getInstance().setCustomNotificationTone(ringtoneUri.toString());
                        Logger.info("{} Selected Notification Tone:{}", logTag, toneName);
                        jsBridge.dispatchScriptMessage(toneName);

                    } else {
                        // this is not a ringtone

                        AppPreferences.getInstance().setCustomNotificationTone(null);
                        Logger.info("{} Silent Notification Tone selected", logTag);
                        jsBridge.dispatchScriptMessage("None");
                    }
                } else {
                    Logger.error("{} Received null data while selecting audio file", logTag);
                }
        } else if (requestCode == 2) {
            AppPreferences.getInstance().setCameraLaunchedFromTaskDetail(false);
                // Searches the top of external storage for temp.jpg. If none is found, image still
                // points to the directory itself.
                File sdCardDirectory = new File(Environment.getExternalStorageDirectory().toString());
                File image = sdCardDirectory;

                // Check for the freshly taken image...
                for (File imageFile : sdCardDirectory.listFiles()) {
                    if (imageFile.getName().equals("temp.jpg")) {
                        image = imageFile;
                        break;
                    }
                }

                try {
                    // The capture is decoded downsampled to about 600 by 650 before it is saved.
                    Bitmap bmp = AppHelper.decodeSampledBitmap(image, 600,
                            650);

                        // Each saved capture gets a unique name built from the current epoch
                        // milliseconds, under DCIM.
                        File imagefile = new File(Environment.getExternalStorageDirectory()
                                + "/DCIM/", "image" + new Date().getTime() + ".jpg");

                        if (imagefile != null) {

                            long maxLimitInMB = AppPreferences.getInstance().getFileSize();
                            // The size limit comes from AppPreferences.getFileSize in MB; when it
                            // is exceeded, a localised toast shows the limit.
                            if (isFileSizeAllowed(imagefile, maxLimitInMB)) {
                                FileOutputStream fout = new FileOutputStream(imagefile);
                                // The image is written as JPEG at quality 50, then ImageUpload
                                // opens with its path and source type "camera". Its answer returns
                                // under request code 4.
                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, fout);
                                fout.flush();
                                fout.close();

                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                Intent imageActivityIntent = new Intent(MainActivity.this, ImageUpload.class);
                                imageActivityIntent.putExtra("path", imagefile.getAbsolutePath());
                                AppPreferences.getInstance().setSourceType("camera");
                                startActivityForResult(imageActivityIntent, 4);
                            } else
                                Toast.makeText(MainActivity.this,
                                        MessageFormat.format(AppPreferences.getInstance().getStringPref(MessageKey.MAX_FILE_SIZE_ERROR.getValue()),
                                                maxLimitInMB), Toast.LENGTH_LONG)
                                        .show();

                        }
                } catch (Exception ex) {
                    // Any failure while decoding or writing the capture is logged and no upload
                    // screen opens.
                    Logger.error("{} Exception occured wile saving image from camera. Cause: {}", logTag, ex.getMessage());
                }
        } else if (requestCode == 3) {
            AppPreferences.getInstance().setCameraLaunchedFromTaskDetail(false);
                if (data != null) {
                    long maxLimitInMB = AppPreferences.getInstance().getFileSize();

                    // The picked content URI is resolved to a file path through the MediaStore
                    // DATA column. If no path is found, nothing further happens.
                    Uri selectedImageUri = data.getData();
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImageUri, proj, null, null, null);
                    String selectedImagePath = null;
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getColumnIndex(proj[0]) >= 0)
                            selectedImagePath = cursor.getString(cursor.getColumnIndex(proj[0]));
                        cursor.close();
                    }
                    if (selectedImagePath != null) {
                        File imgFile = new File(selectedImagePath);
                        // The gallery file's size is checked before decoding, so oversized files
                        // are never loaded.
                        if (isFileSizeAllowed(imgFile, maxLimitInMB)) {
                            Bitmap bmp = AppHelper.decodeSampledBitmap(imgFile, 600,
                                    650);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // A null bitmap is reported as an empty file with a localised toast,
                            // and no upload screen opens.
                            if (bmp != null) {
                                bmp.compress(Bitmap.CompressFormat.JPEG, 50, stream);
                                Intent imageActivityIntent = new Intent(MainActivity.this, ImageUpload.class);
                                imageActivityIntent.putExtra("path", selectedImagePath);
                                AppPreferences.getInstance().setSourceType("gallery");
                                startActivityForResult(imageActivityIntent, 4);
                            } else {
                                Logger.error("{} Empty file is selected", logTag);
                                Toast.makeText(MainActivity.this, AppPreferences.getInstance().getStringPref(MessageKey.BLANK_FILE_ERROR.getValue()),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Logger.error("{} MaxLimit of filesize exceeded: {}", logTag, String.valueOf(maxLimitInMB));
                            // MessageFormat places the MB limit into the localised error text.
                            Toast.makeText(MainActivity.this,
                                    MessageFormat.format(AppPreferences.getInstance().getStringPref(MessageKey.MAX_FILE_SIZE_ERROR.getValue()),
                                            maxLimitInMB), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
            } else if (requestCode == 4) {
            AppPreferences.getInstance().setCameraLaunchedFromTaskDetail(false);
                if (data != null) {
                    String caption;
                    // Only an "event" extra equal to "ok", ignoring case, passes the caption and
                    // path on.
                    if (data.getStringExtra("event").equalsIgnoreCase("ok")) {
                        caption = data.getStringExtra("caption");
                        final String path = data.getStringExtra("path");
                        if (path != null) {
                            // When returning to the task detail page, a Timer checks every 200 ms,
                            // starting at once, until that page reports being visited. It then
                            // cancels itself and notifies the bridge from the timer thread.
                            // Otherwise the bridge is notified straight away.
                            if(isTaskDetailPage)
                            { final Timer timer = new Timer();
                                timer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        Logger.debug("Waiting for taskdetail.html to load completely");
                                        if(AppPreferences.getInstance().isTaskDetailPageVisited()) {
                                            Logger.info("taskdetail.html loaded completely. Sending imagePathCallback broadcast");
                                            timer.cancel();
                                            jsBridge.notifyImageSelected(path, caption);
                                        }
                                    }
                                }, 0, 200);
                            }
                            else {
                                Logger.debug("Sending imagePathCallback broadcast");
                                jsBridge.notifyImageSelected(path, caption);
                            }
                        } else {
                            Logger.error("{} Received null path", logTag);
                        }
                    }
                } else {
                    Logger.error("{} Received null data", logTag);
                }

            }
        }

    public void onBackPressed() {

        // The dashboard and login pages are matched by exact asset URL and get the double-press
        // exit. Other pages step back through WebView history, and use the default behaviour only
        // when there is no history left.
        boolean isInDashBoard = webView.getUrl().equals("file:///android_asset/www/dashboard.html");
        boolean isLoginPage = webView.getUrl().equals("file:///android_asset/www/login.html");
        if (isInDashBoard || isLoginPage) {
            handleBackPress();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();

            }
        }
    }

    @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.getSupportActionBar().hide();
        AppHelper.installCrashHandler();
        checkPermissionsThenStart();
        super.onCreate(savedInstanceState);
    }

    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(scriptReceiver);
        // Background fetching and the battery service stop only when the user is not checked in,
        // so a checked-in user keeps them running after the activity is gone.
        if (jsBridge != null && !AppPreferences.getInstance().isCheckedIn()) {
            jsBridge.getTaskFetchService().stopFetch();
            jsBridge.stopBatteryService();
        }
    }

    /**
     * While a panel is open, every key is consumed, whatever its code, and reported to the page as
     * a hardware back press.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the panel is open
        boolean isPanelOpen = AppPreferences.getInstance().isPanelOpen();

        if (isPanelOpen) {
            sendHardwareBackPressEvent();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    // Handle the permission request result
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each expected permission starts as granted and is overwritten with the actual results. A
        // permission absent from the request therefore counts as granted. A single denial, for
        // example a CALL_PHONE result of PERMISSION_DENIED, shows a toast and finishes the
        // activity instead of starting.
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE: {
                Map<String, Integer> perms = new HashMap<>();
                // Initial
                perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECEIVE_SMS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++)
                    perms.put(permissions[i], grantResults[i]);

                if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
                        && perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    startApp();
                } else {
                    Toast.makeText(this, "Exiting application. Insufficient permissions.", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
            break;
            default: {
                // Other request codes go to the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
    }

    /**
     * The check runs only when the stored mock setting is 0. If mock location is on, a toast
     * explains why, and closeAppThread finishes the activity about 3.5 seconds later.
     */
    public void checkMockLocationSetting() {
        if (AppPreferences.getInstance().getMockSettings() == 0) {
            Logger.info("{} Inside the mock location settings check", logTag);
            if (isMockLocationEnabled(getApplicationContext())) {
                Toast.makeText(this, "Mock Location is enabled hence can't proceed." +
                        " Please disable the mock location option from developer settings.", Toast.LENGTH_LONG).show();
                closeAppThread.start();
            }
        }
    }
}
