/*
 * Keeps the app's settings in two PrefsStore instances: a global one made with the singleton and a
 * per-user one opened from the active user id, which is enterpriseId and userId joined by an
 * underscore. init() must succeed before getInstance() is used. saveRegistration() sets the active
 * user, opens the user store, marks it registered and then stores the tokens. Until isRegistered()
 * reads true, most user-scoped getters return null, 0, false or a fixed fallback, and most setters
 * do nothing; several global values use the same gate. getTokenStatus() works out expiry from the
 * stored receipt time, and getStringPref() falls back from user values to global ones.
 */
package com.garlarex.location.mwmapplib.prefs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.garlarex.location.mwmapplib.tasks.model.SortOrder;
import com.garlarex.location.mwmapplib.tasks.model.TaskSortField;
import com.garlarex.location.mwmapplib.tasks.TaskStatus;
import com.garlarex.location.mwmapplib.util.EulaKeyProvider;
import com.garlarex.location.mwmapplib.util.Logger;
import com.garlarex.location.mwmapplib.util.MeasurementUnit;
import com.garlarex.location.mwmapplib.util.MessageKey;
import com.garlarex.location.mwmapplib.util.NoneOption;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPreferences {

    /**
     * Log tag, also passed as the first placeholder argument in the token expiry log messages.
     */
    private static final String TAG = "MRMAPPPreferences ";

    /**
     * The single shared instance. It stays null until init() gets a non-null context, and
     * getInstance() throws while it is null.
     */
    private static AppPreferences INSTANCE;

    // Global config
    private static final String DEFAULT_NULL_STRING = null;
    /**
     * 2 * 60 * 1000 = 120000 ms. It is also the floor that initialize() enforces on the stored
     * interval at each startup.
     */
    private static final Long DEFAULT_LOCATION_UPDATE_INTERVAL = 2 * 60 * 1000L; //2 mins
    private static final Long DEFAULT_SERVER_REQUEST_TIMER = 60 * 1000L;         //1 mins
    private static final Integer DEFAULT_EXPIRES_IN = 60;
    private static final Integer DEFAULT_LOGGER_LEVEL = 4;
    private static final Integer DEFAULT_USER_LOGGER_LEVEL = 4;
    private static final Integer DEFAULT_TYPE_OF_CERTI = 0;
    private static final Integer DEFAULT_MOCK_SETTINGS = 0;
    private static final Long DEFAULT_TOKEN_RECEIVED_TIME = 0l;
    /**
     * The int product 1000*60*60*24 = 86400000 fits in an int before the long 30 widens it, giving
     * 2592000000 ms; this is the default window returned by getTaskFetchDuration().
     */
    private static final long THIRTY_DAYS_MS = 1000 * 60 * 60 * 24 * 30l;
    /**
     * 86400000 ms, which fits in an int before being widened to long.
     */
    private static final long ONE_DAY_MS = 1000 * 60 * 60 * 24;
    /**
     * Returned by getDeviceStatusUpdateConfig() when nothing is stored: battery status reporting
     * enabled with event id 1, a 1800000 ms (30 minute) push interval and a low watermark of 15.
     */
    private static final String DEFAULT_DEVICE_STATUS_CONFIG = "{\"devicestatusserviceconfig\":{ \"batterystatus\": { \"eventid\": 1,\"enabled\": true, \"pushinterval\": 1800000, \"lowwatermark\": 15}}}";
    private static final String DEFAULT_CUSTOM_TONE = null;
    private static final String DEFAULT_SOURCE_TYPE = null;
    /**
     * Safety margin used by getTokenStatus(). Divided by 1000 it becomes 20 seconds, so a token
     * counts as expired 20 seconds before its stated expiry.
     */
    private static final int CHECK_TIMEOUT_MS = 20000;
    /**
     * Radius returned by getProximityRadius() when none has been stored.
     */
    private static final float DEFAULT_PROXIMITY_RADIUS = 500f;

    // Default flag values
    private static final boolean DEFAULT_EULA_ACCEPTED = false;
    private static final boolean DEFAULT_PROXIMITY_NOTIFICATION = false;
    private static final boolean DEFAULT_TASK_NOTIFICATION = false;
    private static final boolean DEFAULT_VIBRATE = false;

    // User specific config
    private static final String DEFAULT_SORT_ORDER = SortOrder.DESC.name();
    /**
     * Enum names are stored as plain strings, so these defaults must match the names the sort and
     * unit setters write after validating their input.
     */
    private static final String DEFAULT_SORT_BY = TaskSortField.DATE.name();
    private static final String DEFAULT_DISTANCE_UNIT = MeasurementUnit.METRIC.name();

    /**
     * Context passed to init(). It is used to build every store and the EULA key provider, and
     * getContext() returns it.
     */
    private Context context;

    /**
     * Store for values not tied to a user. It is created once in initStores() and never replaced.
     */
    private PrefsStore globalStore;

    /**
     * Per-user store. It is null until an active user exists and is rebuilt by refreshUserStore()
     * each time saveActiveUser() runs, so later reads and writes go to the newly active user.
     */
    private PrefsStore userStore;

    /**
     * Supplies the key under which the EULA flag is kept. That key may be null, and both EULA
     * methods check for it.
     */
    private EulaKeyProvider eulaKeyProvider;

    /**
     * Held only in this object and in no store, so it starts at 0 whenever the instance is
     * created.
     */
    private int retryCount;

    /**
     * Private, so instances come only from initialize(). The stores are opened here, before any
     * getter can run.
     */
    private AppPreferences(Context context) {

        this.context = context;
        initStores();
    }

    /**
     * Throws instead of returning null, so callers must make sure init() returned true first.
     */
    public static AppPreferences getInstance() {
        if (INSTANCE == null) {
            Log.e(TAG, "Preferences are not initialized correctly.");
            throw new RuntimeException("Preferences are not initialized correctly");
        }
        return INSTANCE;
    }

    /**
     * Returns true when the instance already exists, ignoring the new context, or after it is
     * created from a non-null context. A null context with no instance returns false without
     * throwing. Any exception during creation is logged and also gives false.
     */
    public static boolean init(Context context) {
        boolean status = false;
        try {
            if (INSTANCE == null) {
                if (context != null) {
                    initialize(context);
                    status = true;
                    if (getInstance() == null) {
                        status = false;
                        Log.e(TAG, "Preference is not set.");
                    }
                }
            } else {
                status = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error initiating preference. Cause:" + e.getMessage());
        }

        return status;
    }

    /**
     * Creates the instance and raises a stored location update interval below 120000 ms to that
     * floor. For example, a stored 30000 is rewritten as 120000, while 300000 is left alone.
     */
    private static void initialize(Context context) {
        INSTANCE = new AppPreferences(context);
        if (INSTANCE.getLocationUpdateInterval() < DEFAULT_LOCATION_UPDATE_INTERVAL) {
            INSTANCE.setLocationUpdateInterval(DEFAULT_LOCATION_UPDATE_INTERVAL);
        }
    }

    /**
     * The global store must exist before refreshUserStore() runs, because that method reads the
     * active user from it.
     */
    private void initStores() {
        this.globalStore = new PrefsStore(context);
        this.eulaKeyProvider = new EulaKeyProvider(context);
        refreshUserStore();
    }

    /**
     * Leaves userStore as it was when no active user is stored. On a fresh install it therefore
     * stays null, and every isRegistered() check returns false.
     */
    private void refreshUserStore() {
        if (hasActiveUser()) {
            this.userStore = new PrefsStore(context, getActiveUser());
        }
    }

    private boolean hasUserStore() {
        return this.userStore != null;
    }

    /**
     * Builds the same enterpriseId_userId form that saveActiveUser() writes and compares it
     * ignoring case, so a stored "Acme_U1" matches ("acme", "u1"). Returns false when no active
     * user is stored.
     */
    public boolean matchesActiveUser(String enterpriseId, String userId) {
        String activeUser = getActiveUser();
        String current    = enterpriseId + "_" + userId;
        return activeUser != null ? activeUser.equalsIgnoreCase(current) : false;
    }
    /**
     * Null until saveActiveUser() has run; every user store is opened from this value.
     */
    public String getActiveUser() {
        return this.globalStore.getString("activeuser", DEFAULT_NULL_STRING);
    }

    /**
     * String concatenation turns a null argument into the text "null", so once this runs the
     * stored id is never null. Rebuilding the user store afterwards switches all user-scoped reads
     * and writes to this user.
     */
    public void saveActiveUser(String enterpriseId, String userId) {
        this.globalStore.setString("activeuser",
                enterpriseId + "_" + userId);
        refreshUserStore();
    }

    /**
     * Reads the same key as getActiveUser() and returns true for any stored id, even one built
     * from null parts.
     */
    public boolean hasActiveUser() {
        String id = this.globalStore.getString("activeuser", DEFAULT_NULL_STRING);
        return id != null;
    }

    /**
     * Order matters here. saveActiveUser() creates the user store; setRegistered(true) must come
     * before saveAccessToken(), which writes only when registered. The update flag for the registration
     * id is cleared only if an id is already stored.
     */
    public void saveRegistration(String enterpriseId, String userId, String accessToken,
                             String refreshToken, int expiresIn) {
        saveActiveUser(enterpriseId, userId);
        if (hasUserStore()) {
            // These ids are written before setRegistered(true), but getUserId() and
            // getEnterpriseId() still return null until that flag is set.
            this.userStore.setString("userid", userId);
            this.userStore.setString("enterprise_Id", enterpriseId);
            setRegistered(true);
            saveAccessToken(accessToken, refreshToken, expiresIn);
            if (getRegId() != null) {
                setUpdateGcmRegIdFlag(false);
            }
        }
    }

    /**
     * Synchronized on this instance together with getAccessTokenReceivedTime(), so that read
     * cannot interleave with this write. The receipt time comes from the system clock here.
     * Clearing the expired flag lets getTokenStatus() return to its time-based check.
     */
    public synchronized void saveAccessToken(String accessToken, String refreshToken, long expiresIn) {
        if (isRegistered()) {
            this.userStore.setString("access_token", accessToken);
            this.userStore.setString("refresh_token", refreshToken);
            this.userStore.setLong("expires_in", expiresIn);
            this.userStore.setLong("access_token_received_time", System.currentTimeMillis());
            setTokenExpiredStatus(false);
        }
    }

    /**
     * Ignored without any sign when not registered. The values are read back through
     * getFirstName(), getLastName() and getEmail().
     */
    public void saveUserName(String firstName, String lastName, String email) {
        if (isRegistered()) {
            this.userStore.setString("first_name", firstName);
            this.userStore.setString("last_name", lastName);
            this.userStore.setString("email", email);
        }
    }

    public String getImei() {
        return this.globalStore.getString("imei", DEFAULT_NULL_STRING);
    }

    public void setImei(String imei) {
        this.globalStore.setString("imei", imei);
    }

    /**
     * When an active user exists and the stored MAC equals 02:00:00:00:00:00, returns
     * userId@enterpriseId instead, the same shape createMacId() builds; the stored value itself is
     * not changed. Otherwise the stored value, possibly null, is returned.
     */
    public String getMacId() {
        String macId = this.globalStore.getString("macid", DEFAULT_NULL_STRING);
        if(getInstance().hasActiveUser() && macId!=null && macId.equalsIgnoreCase("02:00:00:00:00:00"))
            macId= getInstance().getUserId()+"@"+getInstance().getEnterpriseId();
        return macId;
    }

    public void setMacId(String mac) {
        this.globalStore.setString("macid", mac);
    }

    /**
     * Unlike most user-store accessors, this has no registration check, so a user store must
     * already exist before this or setCurrentTaskId() is called.
     */
    public String getCurrentTaskId() {
        return this.userStore.getString("currenttaskid", null);
    }

    public void setCurrentTaskId(String taskId) {
        this.userStore.setString("currenttaskid", taskId);
    }

    /**
     * Defaults to true when registered and never set, and returns false when not registered.
     */
    public boolean isDeviceConnected() {
        return isRegistered() ?
                userStore.getBoolean("isdeviceconnected", true) : false;
    }

    public void setDeviceConnected(boolean status) {
        if (isRegistered()) {
            this.userStore.setBoolean("isdeviceconnected", status);
        }
    }

    /**
     * The gate for most user-scoped methods. It is false when there is no user store or when the
     * "isregistered" flag was never written as true.
     */
    public boolean isRegistered() {
        return hasUserStore() ?
                userStore.getBoolean("isregistered", false) : false;
    }

    /**
     * Does nothing without a user store. saveRegistration() calls this before saveAccessToken(),
     * and that write depends on the flag being set.
     */
    public void setRegistered(boolean status) {
        if (hasUserStore()) {
            userStore.setBoolean("isregistered", status);
        }
    }

    public String getDefaultDeviceName() {
        return this.globalStore.getString("default_device_name", DEFAULT_NULL_STRING);
    }

    public void setDefaultDeviceName(String deviceName) {
        this.globalStore.setString("default_device_name", deviceName);
    }

    /**
     * Per-user name, separate from the global default device name kept by getDefaultDeviceName().
     */
    public String getDeviceName() {
        return isRegistered() ? userStore.getString(
                "device_name", DEFAULT_NULL_STRING) : null;
    }

    public void setDeviceName(String deviceName) {
        if (isRegistered()) {
            this.userStore.setString("device_name", deviceName);
        }
    }

    public String getUserId() {
        return isRegistered() ? userStore.getString("userid", DEFAULT_NULL_STRING) : null;
    }

    public String getEnterpriseId() {
        return isRegistered() ?
                userStore.getString("enterprise_Id", DEFAULT_NULL_STRING) : null;
    }

    public String getAccessToken() {
        return isRegistered() ?
                userStore.getString("access_token", DEFAULT_NULL_STRING) : null;
    }

    /**
     * Reads userStore directly; getTokenStatus() calls it only after isRegistered() has confirmed
     * the store exists.
     */
    private boolean isTokenExpiredFlagSet() {
        return userStore.getBoolean(
                "token_expired_status", false);
    }

    /**
     * Returns the stored access token while it is still valid, the EXPIRED enum name when it is
     * due for renewal, or null when not registered. Callers therefore compare the result with
     * TaskStatus.EXPIRED.name() before using it as a token.
     */
    public String getTokenStatus() {
        String tokenReceived = null;
        if (isRegistered() && !isTokenExpiredFlagSet()) {
            // The receipt time is stored in milliseconds while expires_in is added as seconds, so
            // both sides are compared in seconds.
            long tokenGenerationTime = getAccessTokenReceivedTime() / 1000;
            long expiresIn = getExpiresIn();
            long currentTime = System.currentTimeMillis() / 1000; //millis to sec
            long expectedExpirationTime = tokenGenerationTime + expiresIn;
            com.garlarex.location.mwmapplib.util.Logger.info("{} Expected token expiry time: {} and current time: {} ",
                    TAG,
                    String.valueOf(new Date(expectedExpirationTime * 1000)), // Expects in millis
                    String.valueOf(new Date((currentTime * 1000) + CHECK_TIMEOUT_MS))); // Timeout 20 sec
            // Worked example: a receipt at 1000000000000 ms gives 1000000000 s, and expires_in
            // 3600 gives expiry 1000003600. At a current time of 1000003590 s, adding the 20 s
            // margin gives 1000003610, which is past expiry, so EXPIRED is returned.
            if ((currentTime + (CHECK_TIMEOUT_MS / 1000)) > expectedExpirationTime) {
                com.garlarex.location.mwmapplib.util.Logger.info("{} Security token has been expired. Renewing token. ", TAG);
                tokenReceived = TaskStatus.EXPIRED.name();
            } else {
                tokenReceived = getAccessToken();
            }
        } else if (isRegistered() && isTokenExpiredFlagSet()) {
            // This flag path reports EXPIRED whatever the stored times are, and keeps doing so
            // until saveAccessToken() clears the flag.
            com.garlarex.location.mwmapplib.util.Logger.info("{} Security token has been expired due app upgrade. Renewing token. ", TAG);
            tokenReceived = TaskStatus.EXPIRED.name(); // Flag is set for forcing renew token due to app upgrade.
        }
        return (tokenReceived);
    }

    /**
     * Returns 0 when not registered or when no token was saved. For a registered user with no
     * saved token, getTokenStatus() then computes an expiry near the epoch and reports EXPIRED.
     */
    public synchronized long getAccessTokenReceivedTime() {
        return isRegistered() ?
                userStore.getLong("access_token_received_time", DEFAULT_TOKEN_RECEIVED_TIME) : DEFAULT_TOKEN_RECEIVED_TIME;
    }

    /**
     * Null when not registered, like the access token.
     */
    public String getRefreshToken() {
        return isRegistered() ?
                userStore.getString("refresh_token", DEFAULT_NULL_STRING) : null;
    }

    /**
     * getTokenStatus() treats this value as seconds. 60 is used when not registered or unset.
     */
    public long getExpiresIn() {
        return isRegistered() ?
                userStore.getLong("expires_in", DEFAULT_EXPIRES_IN) : DEFAULT_EXPIRES_IN;
    }

    public boolean isCheckedIn() {
        return isRegistered() ?
                userStore.getBoolean("is_checkedin", false) : false;
    }

    public String getImsi() {
        return isRegistered() ? userStore.getString("imsi", DEFAULT_NULL_STRING) : null;

    }

    public void setImsi(String imsi) {
        if (isRegistered()) {
            this.userStore.setString("imsi", imsi);
        }
    }

    public String getMobileNumber() {
        return isRegistered() ?
                userStore.getString("mobile_number", DEFAULT_NULL_STRING) : null;
    }

    public void setMobileNumber(String mobileNo) {
        if (isRegistered()) {
            this.userStore.setString("mobile_number", mobileNo);
        }
    }

    public boolean isCameraLaunchedFromTaskDetail() {
        return globalStore.getBoolean("cameralaunchedfromtaskdetail", false);
    }

    public void setCameraLaunchedFromTaskDetail(boolean on) {
        this.globalStore.setBoolean("cameralaunchedfromtaskdetail", on);
    }

    /**
     * Clears the number and the SMS verification flag together, so isVerifiedWithSms() reads false
     * afterwards.
     */
    public void clearMobileVerification() {
        if (isRegistered()) {
            this.userStore.setString("mobile_number", DEFAULT_NULL_STRING);
            this.userStore.setBoolean("is_verified_with_sms", false);
        }
    }

    /**
     * Feature flags are stored as strings. "false" is the default for a registered user with
     * nothing stored, but null is returned when not registered, so callers must handle both.
     */
    public String getEnableTaskTypeFeature() {
        return isRegistered() ?
                userStore.getString("enable_task_type_feature", "false") : null;
    }

    public void setEnableTaskTypeFeature(String enableTaskTypeFeature) {
        if (isRegistered()) {
            this.userStore.setString("enable_task_type_feature", enableTaskTypeFeature);
        }
    }

    public void setDeviceTimestampFeature(String deviceTimestampFeature) {
        if (isRegistered()) {
            this.userStore.setString("devicetimestemp_feature", deviceTimestampFeature);
        }
    }

    /**
     * Follows the same string-flag convention as the task type feature, under the key
     * "devicetimestemp_feature"; stored values are found only under that exact spelling.
     */
    public String getDeviceTimestampFeature() {
        return isRegistered() ?
                userStore.getString("devicetimestemp_feature", "false") : null;
    }

    public boolean isVerifiedWithSms() {
        return isRegistered() ?
                userStore.getBoolean("is_verified_with_sms", false) : false;
    }

    public void setVerifiedWithSms(boolean verified) {
        if (isRegistered()) {
            this.userStore.setBoolean("is_verified_with_sms", verified);
        }
    }

    public long getLastCheckinTime() {
        return isRegistered() ?
                userStore.getLong("last_checkin_time", 0l) : 0l;
    }

    public void setLastCheckinTime(long time) {
        if (isRegistered()) {
            this.userStore.setLong("last_checkin_time", time);
        }
    }

    public long getPreviousCheckinTime() {
        return isRegistered() ?
                userStore.getLong("previous_checkin_time", 0l) : 0l;
    }

    public void setPreviousCheckinTime(long time) {
        if (isRegistered()) {
            this.userStore.setLong("previous_checkin_time", time);
        }
    }

    public long getLatestTaskModifiedTime() {
        return isRegistered() ?
                userStore.getLong("latest_task_modified_time", 0l) : 0l;
    }

    public void setLatestTaskModifiedTime(long time) {
        if (isRegistered()) {
            this.userStore.setLong("latest_task_modified_time", time);
        }
    }

    public String getFirstName() {
        return isRegistered() ?
                userStore.getString("first_name", DEFAULT_NULL_STRING) : null;
    }

    public String getLastName() {
        return isRegistered() ?
                userStore.getString("last_name", DEFAULT_NULL_STRING) : null;
    }

    public String getEmail() {
        return isRegistered() ?
                userStore.getString("email", DEFAULT_NULL_STRING) : null;
    }

    public String getLabelData() {
        return isRegistered() ?
                userStore.getString("label_data", DEFAULT_NULL_STRING) : null;
    }

    public void setLabelData(String labelData) {
        if (isRegistered()) {
            this.userStore.setString("label_data", labelData);
        }
    }

    public String getImagesName() {
        return isRegistered() ?
                userStore.getString("images_name", DEFAULT_NULL_STRING) : null;
    }

    public void setImagesName(String imagesName) {
        if (isRegistered()) {
            this.userStore.setString("images_name", imagesName);
        }
    }

    public String getMessageData() {
        return isRegistered() ?
                userStore.getString("message_data", DEFAULT_NULL_STRING) : null;
    }

    public void setMessageData(String messageData) {
        if (isRegistered()) {
            this.userStore.setString("message_data", messageData);
        }
    }

    public int getLabelMessageVersion() {
        return isRegistered() ?
                userStore.getInt("label_message_version", 0) : 0;
    }

    public void setLabelMessageVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt("label_message_version", configVersion);
        }
    }

    public void setTokenExpiredStatus(boolean status) {
        if (isRegistered()) {
            this.userStore.setBoolean("token_expired_status", status);
        }
    }

    /**
     * Returns an empty string rather than null, both when not registered and when unset.
     */
    public String getTimeOutConfigs() {
        return isRegistered() ?
                userStore.getString("time_out_configs", "") : "";
    }

    public void setTimeOutConfigs(String timeOutConfigs) {
        if (isRegistered()) {
            this.userStore.setString("time_out_configs", timeOutConfigs);
        }
    }

    public int getTimeOutConfigVersion() {
        return isRegistered() ?
                userStore.getInt("time_out_config_version", 0) : 0; // Version 0
    }

    public void setTimeOutConfigVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt(
                    "time_out_config_version", configVersion);
        }
    }

    /**
     * Accuracy limits are strings: "500" by default for a registered user, but "0" when not
     * registered.
     */
    public String getMaxNetworkAccuracy() {
        return isRegistered() ?
                userStore.getString("max_network_accuracy", "500") : "0";
    }

    public void setMaxNetworkAccuracy(String maxNetworkAccuracy) {
        if (isRegistered()) {
            this.userStore.setString("max_network_accuracy", maxNetworkAccuracy);
        }
    }

    /**
     * Defaults to "1500" when registered and unset, and "0" when not registered.
     */
    public String getGeneralLocNwAccuracy() {
        return isRegistered() ?
                userStore.getString("general_loc_nw_accuracy", "1500") : "0";
    }

    public void setGeneralLocNwAccuracy(String generalLocNwAccuracy) {
        if (isRegistered()) {
            this.userStore.setString("general_loc_nw_accuracy", generalLocNwAccuracy);
        }
    }

    /**
     * Defaults to "true" for a registered user and null when not registered.
     */
    public String getEnableNwLocAccuracy() {
        return isRegistered() ?
                userStore.getString("enable_nw_loc_accuracy", "true") : null;
    }

    public void setEnableNwLocAccuracy(String enableNwLocAccuracy) {
        if (isRegistered()) {
            this.userStore.setString("enable_nw_loc_accuracy", enableNwLocAccuracy);
        }
    }

    public String getAppTaskTypeForm() {
        return isRegistered() ?
                userStore.getString("app_task_type_form", null) : null;
    }

    public void setAppTaskTypeForm(String appTaskTypesConfig) {
        if (isRegistered()) {
            this.userStore.setString("app_task_type_form", appTaskTypesConfig);
        }
    }

    public int getAppTaskTypeFormsConfigVersion() {
        return isRegistered() ?
                userStore.getInt("app_task_type_forms_config_version", 0) : 0;
    }

    public void setAppTaskTypeFormsConfigVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt("app_task_type_forms_config_version",
                    configVersion);
        }
    }

    public String getTaskListSortByField() {
        return isRegistered() ?
                userStore.getString("tasklist_sortby_field", null) : null;
    }

    public void setTaskListSortByField(String sortByField) {
        if (isRegistered()) {
            this.userStore.setString("tasklist_sortby_field", sortByField);
        }
    }

    public int getAppImagesConfigVersion() {
        return isRegistered() ?
                userStore.getInt("app_images_config_version", 0) : 0; // Version 0
    }

    public void setAppImagesConfigVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt(
                    "app_images_config_version", configVersion);
        }
    }

    public String getAppImagesConfig() {
        return isRegistered() ?
                userStore.getString("app_images_config", null) : null;
    }

    public void setAppImagesConfig(String appImagesConfig) {
        if (isRegistered()) {
            this.userStore.setString("app_images_config", appImagesConfig);
        }
    }

    /**
     * Despite the key name, this key holds an int version number.
     */
    public int getAppTaskStateFormVersion() {
        return isRegistered() ?
                userStore.getInt("app_task_state_form", 0) : 0;
    }

    public void setAppTaskStateFormVersion(int appTaskStateFormVersion) {
        if (isRegistered()) {
            this.userStore.setInt("app_task_state_form", appTaskStateFormVersion);
        }
    }

    public String getAppTaskFormsConfig() {
        return isRegistered() ?
                userStore.getString("app_task_forms_config", null) : null;
    }

    public void setAppTaskFormsConfig(String appTaskForm) {
        if (isRegistered()) {
            this.userStore.setString("app_task_forms_config", appTaskForm);
        }
    }

    /**
     * The key is spelled "enterprise_confg_version"; existing values are found only under that
     * spelling.
     */
    public int getEnterpriseConfigVersion() {
        return isRegistered() ?
                userStore.getInt("enterprise_confg_version", 0) : 0;
    }

    public void setEnterpriseConfigVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt("enterprise_confg_version", configVersion);
        }
    }

    public int getStateFlowConfigVersion() {
        return isRegistered() ?
                userStore.getInt("state_flow_config_version", 0) : 0;
    }

    public void setStateFlowConfigVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt("state_flow_config_version", configVersion);
        }
    }

    public String getAppTaskCustomSchema() {
        return isRegistered() ?
                userStore.getString("app_task_custom_schema", DEFAULT_NULL_STRING) : null;
    }

    public void setAppTaskCustomSchema(String appTaskCustomSchema) {
        if (isRegistered()) {
            this.userStore.setString("app_task_custom_schema", appTaskCustomSchema);
        }
    }

    public String getAppTaskHistorySchema() {
        return isRegistered() ?
                userStore.getString("app_task_history_schema", DEFAULT_NULL_STRING) : null;
    }

    public void setAppTaskHistorySchema(String appTaskHistorySchema) {
        if (isRegistered()) {
            this.userStore.setString("app_task_history_schema", appTaskHistorySchema);
        }
    }

    public String getMaxCheckinTime() {
        return isRegistered() ?
                userStore.getString("max_checkin_time", DEFAULT_NULL_STRING) : null;
    }

    public void setMaxCheckinTime(String maxCheckinTime) {
        if (isRegistered()) {
            this.userStore.setString("max_checkin_time", maxCheckinTime);
        }
    }

    public String getStateFlowConfiguration() {
        return isRegistered() ?
                userStore.getString("state_flow_configuration", null) : null;
    }

    public void setStateFlowConfiguration(String stateFlowConfiguration) {
        if (isRegistered()) {
            this.userStore.setString("state_flow_configuration", stateFlowConfiguration);
        }
    }

    /**
     * The app support expiry values live in the global store, so they survive a change of active
     * user. They are read and written only while the current user is registered.
     */
    public boolean isAppSupportExpiryWarningSet() {
        return isRegistered() ?
                globalStore.getBoolean("appsupportexpirywarningset", false) : false;
    }

    public void setAppSupportExpiryWarningSet(boolean appSupportExpiryWarningSet) {
        if (isRegistered()) {
            this.globalStore.setBoolean(
                    "appsupportexpirywarningset", appSupportExpiryWarningSet);
        }
    }

    public long getAppSupportExpiryLastCheckDate() {
        return isRegistered() ?
                globalStore.getLong("appsupportexpirylastcheckdate", 0l) : 0l;
    }

    public void setAppSupportExpiryLastCheckDate(long appSupportExpiryLastCheckDate) {
        if (isRegistered()) {
            this.globalStore.setLong(
                    "appsupportexpirylastcheckdate",
                    appSupportExpiryLastCheckDate);
        }
    }

    /**
     * The key is spelled "appsupportexpirylastwarninngdate", and the setter below uses the same
     * spelling.
     */
    public long getAppSupportExpiryLastWarningDate() {
        return isRegistered() ?
                globalStore.getLong("appsupportexpirylastwarninngdate", 0l) : 0l;
    }

    public void setAppSupportExpiryLastWarningDate(long appSupportExpiryLastWarningDate) {
        if (isRegistered()) {
            this.globalStore.setLong(
                    "appsupportexpirylastwarninngdate",
                    appSupportExpiryLastWarningDate);
        }
    }

    public long getAppSupportExpiryDate() {
        return isRegistered() ?
                globalStore.getLong("appsupportexpirydate", 0l) : 0l;
    }

    public void setAppSupportExpiryDate(long appSupportExpiryDate) {
        if (isRegistered()) {
            this.globalStore.setLong(
                    "appsupportexpirydate",
                    appSupportExpiryDate);
        }
    }

    /**
     * Global and gated by registration; 0 means no push time has been recorded.
     */
    public long getLastBatteryPushTime() {
        return isRegistered() ?
                globalStore.getLong("last_battery_push_time", 0l) : 0l;
    }

    public void setLastBatteryPushTime(long time) {
        if (isRegistered()) {
            this.globalStore.setLong(
                    "last_battery_push_time", time);
        }
    }

    /**
     * Falls back to the built-in JSON config when nothing is stored for a registered user, and
     * returns null when not registered.
     */
    public String getDeviceStatusUpdateConfig() {
        return isRegistered() ?
                globalStore.getString("device_status_update_config", DEFAULT_DEVICE_STATUS_CONFIG) : null;
    }

    public void setDeviceStatusUpdateConfig(String config) {
        if (isRegistered()) {
            this.globalStore.setString("device_status_update_config", config);
        }
    }

    /**
     * Returns the built-in config, but only while registered.
     */
    public String getDefaultDeviceStatusConfig() {
        return isRegistered() ?
                DEFAULT_DEVICE_STATUS_CONFIG : null;
    }

    /**
     * This version number sits in the user store, while the config it versions is kept in the
     * global store.
     */
    public int getDeviceStatusConfigVersion() {
        return isRegistered() ?
                userStore.getInt("device_status_config_version", 0) : 0;
    }

    public void setDeviceStatusConfigVersion(int configVersion) {
        if (isRegistered()) {
            this.userStore.setInt("device_status_config_version", configVersion);
        }
    }

    /**
     * A global flag gated by registration: it reads false, and cannot be changed, while no user is
     * registered.
     */
    public boolean isSyncServiceRunning() {
        return isRegistered() ?
                globalStore.getBoolean("issyncservicerunning", false) : false;
    }

    public void setSyncServiceRunning(boolean running) {
        if (isRegistered()) {
            this.globalStore.setBoolean("issyncservicerunning", running);
        }
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public void incrementRetryCount() {
        this.retryCount++;
    }

    public void resetRetryCount() {
        this.retryCount = 0;
    }

    /**
     * When the provider gives no key, logs an error and returns false. Otherwise returns the
     * global flag stored under that key, or false if unset.
     */
    public boolean isEulaAccepted() {
        boolean eulaAccepted = DEFAULT_EULA_ACCEPTED;
        String eulaKey = eulaKeyProvider.getEulaKey();
        if (eulaKey != null) {
            eulaAccepted = globalStore.getBoolean(eulaKey, DEFAULT_EULA_ACCEPTED);
        } else {
            Logger.error("Error getting eula flag!!");
        }
        return eulaAccepted;
    }

    /**
     * Without a key nothing is stored, so isEulaAccepted() keeps returning false.
     */
    public void setEulaAccepted() {
        String eulaKey = eulaKeyProvider.getEulaKey();
        if (eulaKey != null) {
            globalStore.setBoolean(eulaKey, true);
        } else {
            Logger.error("Error setting eula flag!!");
        }
    }

    public boolean isPanelOpen() {
        return globalStore.getBoolean(
                "panel_open", false);
    }

    public void setPanelOpen(boolean isOpen) {
        this.globalStore.setBoolean("panel_open", isOpen);
    }

    /**
     * Defaults to 30 * 1000 = 30000 ms.
     */
    public long getLocationUpdateDelayMillis() {
        return globalStore.getLong(
                "location_update_delay_in_millis", 30 * 1000l);
    }

    public void setLocationUpdateDelayMillis(long updateDelay) {
        this.globalStore.setLong(
                "location_update_delay_in_millis", updateDelay);
    }

    /**
     * Defaults to 0 meters.
     */
    public long getLocationUpdateDistanceMeters() {
        return globalStore.getLong(
                "location_update_distance_in_meters", 0l);
    }

    public void setLocationUpdateDistanceMeters(long updateDistance) {
        this.globalStore.setLong(
                "location_update_distance_in_meters", updateDistance);
    }

    public void setRegId(String regId) {
        this.globalStore.setString("regId", regId);
    }

    /**
     * When a registration id is already stored, saveRegistration() clears the update flag for it.
     */
    public String getRegId() {
        return this.globalStore.getString("regId", DEFAULT_NULL_STRING);
    }

    public void setAppVersion(String appVersion) {
        this.globalStore.setString("app_version", appVersion);
    }

    public String getAppVersion() {
        return this.globalStore.getString("app_version", null);
    }

    public String getTaskId() {
        return isRegistered() ?
                userStore.getString("task_id", DEFAULT_NULL_STRING) : null;
    }

    public void setTaskId(String taskId) {
        if (isRegistered()) {
            userStore.setString("task_id", taskId);
        }
    }

    public String getDeveloperPassword() {
        return this.globalStore.getString(
                "developer_settings_password", DEFAULT_NULL_STRING);
    }

    public void setDeveloperPassword(String password) {
        this.globalStore.setString(
                "developer_settings_password", password);
    }

    public void setProximityNotification(boolean enableProximityNotification) {
        this.globalStore.setBoolean(
                "proximity_notification", enableProximityNotification);
    }

    public boolean isProximityNotification() {
        return this.globalStore.getBoolean(
                "proximity_notification", DEFAULT_PROXIMITY_NOTIFICATION);
    }

    public void setProximityRadius(float proximityRadius) {
        this.globalStore.setFloat(
                "proximity_radius", proximityRadius);
    }

    public float getProximityRadius() {
        return this.globalStore.getFloat(
                "proximity_radius", DEFAULT_PROXIMITY_RADIUS);
    }

    public String getErtUrl() {
        return this.globalStore.getString("ert_url", DEFAULT_NULL_STRING);
    }

    @SuppressLint("DefaultLocale")
    public void setErtUrl(String ertUrl) {
        this.globalStore.setString("ert_url", ertUrl);
        if(ertUrl!=null && ertUrl.toLowerCase().contains("https")) {
            setHttpsEnabled(true);
        } else {
            setHttpsEnabled(false);
        }
    }

    /**
     * True for any stored URL, including an empty one.
     */
    public boolean hasErtUrl() {
        return this.globalStore.getString("ert_url", DEFAULT_NULL_STRING) != null;
    }

    public void setTokenSentToServer(boolean tokenSentToServer) {
        this.globalStore.setBoolean("sent_token-to_server", tokenSentToServer);
    }

    public boolean isTokenSentToServer() {
        return this.globalStore.getBoolean("sent_token-to_server", false);
    }

    /**
     * saveRegistration() also clears this flag when a registration id is already stored.
     */
    public void setUpdateGcmRegIdFlag(boolean updateGcmIdFlag) {
        this.globalStore.setBoolean("update_gcm_reg_id_flag", updateGcmIdFlag);
    }

    public boolean isUpdateGcmRegIdFlag() {
        return this.globalStore.getBoolean("update_gcm_reg_id_flag", false);
    }

    public boolean isShowTaskDistances() {
        return isRegistered() ?
                userStore.getBoolean("showtaskdistances", false) : false;
    }

    public void setShowTaskDistances(boolean showTaskDistances) {
        if (isRegistered()) {
            this.userStore.setBoolean("showtaskdistances", showTaskDistances);
        }
    }

    /**
     * The default depends on state: DESC for a registered user with nothing stored, and ASC when
     * not registered.
     */
    public String getTaskSortOrder() {
        return isRegistered() ?
                userStore.getString("tasksortorder", DEFAULT_SORT_ORDER) : SortOrder.ASC.name();
    }

    /**
     * Any name that is not a SortOrder constant is stored as ASC, so the stored value is always a
     * valid constant name. For example, lowercase "desc" fails the exact-case lookup and becomes
     * ASC.
     */
    public void setTaskSortOrder(String sortOrder) {
        if (isRegistered()) {
            SortOrder order = null;
            try {
                order = SortOrder.valueOf(sortOrder);
            } catch (IllegalArgumentException ignore) {
                order = SortOrder.ASC;
            }
            this.userStore.setString("tasksortorder", order.name());
        }
    }

    /**
     * DATE is returned both as the registered default and when not registered.
     */
    public String getTaskSortBy() {
        return isRegistered() ?
                userStore.getString("tasksortby", DEFAULT_SORT_BY) : TaskSortField.DATE.name();
    }

    /**
     * Names that are not TaskSortField constants are stored as DATE, which matches the getter's
     * default.
     */
    public void setTaskSortBy(String sortBy) {
        if (isRegistered()) {
            TaskSortField sortField = null;
            try {
                sortField = TaskSortField.valueOf(sortBy);
            } catch (IllegalArgumentException ignore) {
                sortField = TaskSortField.DATE;
            }
            this.userStore.setString("tasksortby", sortField.name());
        }
    }

    /**
     * Returns METRIC when unset or when not registered.
     */
    public String getDistanceUnitSystem() {
        return isRegistered() ?
                userStore.getString("distanceunitsystem", DEFAULT_DISTANCE_UNIT) : MeasurementUnit.METRIC.name();
    }

    /**
     * Names that are not MeasurementUnit constants are stored as METRIC, which matches the
     * getter's default.
     */
    public void setDistanceUnitSystem(String distanceUnitSystem) {
        if (isRegistered()) {
            MeasurementUnit unitSystem = null;
            try {
                unitSystem = MeasurementUnit.valueOf(distanceUnitSystem);
            } catch (IllegalArgumentException ignore) {
                unitSystem = MeasurementUnit.METRIC;
            }
            this.userStore.setString("distanceunitsystem", unitSystem.name());
        }
    }

    /**
     * Reads a setting from the user store, falling back to the global store
     * when the user value is missing, blank, "null" or "undefined".
     */
    public String getStringPref(String key) {
        String value = null;
        // When not registered, the user store is skipped and value stays null, so the global value
        // is returned.
        if (isRegistered()) {
            value = userStore.getString(key, DEFAULT_NULL_STRING);
        }
        // The blank and placeholder checks trim first and ignore case. A user value of " Undefined
        // " falls back to the global store, while "abc" is returned as is. The global value is
        // returned without any checks.
        return value == null || "".equals(value.trim()) || "null".equalsIgnoreCase(value.trim())
                || "undefined".equalsIgnoreCase(value.trim()) ? globalStore.getString(key, DEFAULT_NULL_STRING) : value;
    }

    /**
     * setErtUrl() sets this flag as well as the setter below.
     */
    public boolean isHttpsEnabled() {
        return globalStore.getBoolean("enable_https", false);
    }

    public void setHttpsEnabled(boolean enableHttps) {
        this.globalStore.setBoolean("enable_https", enableHttps);
    }

    /**
     * Defaults to 120000 ms, and initialize() keeps the stored value at least that high at each
     * startup.
     */
    public Long getLocationUpdateInterval() {
        return globalStore.getLong("location_update_interval",
                DEFAULT_LOCATION_UPDATE_INTERVAL);
    }

    /**
     * Values below 120000 ms can be stored here, but they are raised back to that floor the next
     * time initialize() runs.
     */
    public void setLocationUpdateInterval(Long interval) {
        this.globalStore.setLong("location_update_interval", interval);
    }

    public Long getServerRequestTimer() {
        return globalStore.getLong("server_request_timer",
                DEFAULT_SERVER_REQUEST_TIMER);
    }

    public void setServerRequestTimer(Long timer) {
        this.globalStore.setLong("server_request_timer", timer);
    }

    /**
     * Returns 4 when unset.
     */
    public Integer getLoggerLevel() {
        return this.globalStore.getInt("logger_level", DEFAULT_LOGGER_LEVEL);
    }

    public String getCustomNotificationTone() {
        return this.globalStore.getString("customNotificationTone", DEFAULT_CUSTOM_TONE);

    }

    public void setCustomNotificationTone(String customTone) {
        this.globalStore.setString("customNotificationTone", customTone);
    }

    public void setSourceType(String sourceType) {
        this.globalStore.setString("sourceType", sourceType);
    }

    public String getSourceType() {
        return this.globalStore.getString("sourceType", DEFAULT_SOURCE_TYPE);

    }


    public Integer getTypeOfCerti() {
        return this.globalStore.getInt("type_of_certi", DEFAULT_TYPE_OF_CERTI);
    }

    public void setTypeOfCerti(Integer typeOfCerti) {
        this.globalStore.setInt("type_of_certi", typeOfCerti);
    }

    public Integer getMockSettings() {
        return this.globalStore.getInt("mock_settings", DEFAULT_MOCK_SETTINGS);
    }

    public void setMockSettings(Integer mockSettings) {
        this.globalStore.setInt("mock_settings", mockSettings);
    }

    public boolean isTaskNotification() {
        return this.globalStore.getBoolean(
                "task_notification", DEFAULT_TASK_NOTIFICATION);
    }

    public void setTaskNotification(boolean enableTaskNotification) {
        this.globalStore.setBoolean("task_notification", enableTaskNotification);
    }

    /**
     * Defaults to true, unlike most flags here.
     */
    public boolean isTaskDetailPageVisited() {
        return this.globalStore.getBoolean(
                "taskdetailpagevisited", true);
    }

    public void setTaskDetailPageVisited(boolean taskDetailPageVisited) {
        this.globalStore.setBoolean("taskdetailpagevisited", taskDetailPageVisited);
    }

    public boolean isVibrate() {
        return this.globalStore.getBoolean(
                "Vibrate", DEFAULT_VIBRATE);
    }

    public void setVibrate(boolean vibrate) {
        this.globalStore.setBoolean("Vibrate", vibrate);
    }

    public void setCheckedIn(boolean isCheckedin) {
        if (isRegistered()) {
            this.userStore.setBoolean("is_checkedin", isCheckedin);
        }
    }

    public boolean isSelectSound() {
        return this.globalStore.getBoolean(
                "SelectSound", false);
    }

    public void setSelectSound(boolean selectSound) {
        this.globalStore.setBoolean("SelectSound", selectSound);
    }

    /**
     * A constant 86400000, not read from any store.
     */
    public Long getOneDayMillis() {
        return ONE_DAY_MS;
    }

    /**
     * Defaults to 2592000000 ms, which is 30 days.
     */
    public Long getTaskFetchDuration() {
        return this.globalStore.getLong("taskFetchDuration", THIRTY_DAYS_MS);
    }

    public void setTaskFetchDuration(Long taskFetchDuration) {
        this.globalStore.setLong("taskFetchDuration", taskFetchDuration);
    }

    /**
     * A global value with a null default, kept apart from the per-user sort order.
     */
    public String getOrder() {
        return this.globalStore.getString("order", null);
    }

    public void setOrder(String order) {
        this.globalStore.setString("order", order);
    }

    public boolean isNotificationFlag() {
        return this.globalStore.getBoolean(
                "notificationflag", false);
    }

    public void setNotificationFlag(boolean notificationFlag) {
        this.globalStore.setBoolean("notificationflag", notificationFlag);
    }

    /**
     * Parses the whole string first, so malformed JSON throws JSONException before any value is
     * written. Each MessageKey constant is then written; optString supplies an empty string for
     * any key missing from the JSON, so existing values for those keys are overwritten with empty
     * strings.
     */
    public void applyJsonConfig(String settings, boolean isGlobal) throws JSONException {
        JSONObject jsonObject = new JSONObject(settings);
        for (MessageKey messageKey : MessageKey.values()) {
            // An empty user value written here makes getStringPref() fall back to the global store
            // for that key.
            String value = jsonObject.optString(messageKey.getValue());
            // Global writes do not depend on registration.
            if (isGlobal) {
                this.globalStore.setString(messageKey.getValue(), value);
            } else {
                // User-scope imports are dropped without notice when not registered; the loop
                // still runs but writes nothing.
                if (isRegistered()) {
                    this.userStore.setString(messageKey.getValue(), value);
                }
            }
        }
    }

    /**
     * Follows the same flow as applyJsonConfig() but over NoneOption keys. It parses first, then
     * writes every constant's key, absent ones as empty strings, to the global store or, if
     * registered, to the user store.
     */
    public void applyJsonSettings(String settings, boolean isGlobal) throws JSONException {
        JSONObject jsonObject = new JSONObject(settings);
        for (NoneOption key : NoneOption.values()) {
            String value = jsonObject.optString(key.getValue());
            if (isGlobal) {
                this.globalStore.setString(key.getValue(), value);
            } else {
                if (isRegistered()) {
                    this.userStore.setString(key.getValue(), value);
                }
            }
        }
    }

    /**
     * Checks only that a user store exists, not the registration flag. Returns the int level as a
     * string, "4" when unset, or null when there is no user store.
     */
    public String getUserLoggerLevel() {
        return userStore != null ?
                String.valueOf(userStore.getInt(
                        "user_logger_level", DEFAULT_USER_LOGGER_LEVEL)) : null;
    }

    /**
     * The write is gated by registration, so a store that exists but is not registered can be read
     * by getUserLoggerLevel() but not written here.
     */
    public void setUserLoggerLevel(Integer userLoggerLevel) {
        if (isRegistered()) {
            this.userStore.setInt("user_logger_level", userLoggerLevel);
        }
    }

    public long getFileSize() {
        return this.globalStore.getLong("file_size", 0l);
    }

    public void setFileSize(long size) {
        this.globalStore.setLong("file_size", size);
    }

    public int getLocationUpdateCriteriaAcc() {
        return this.globalStore.getInt("location_update_criteria_acc", 0);
    }

    public void setLocationUpdateCriteriaAcc(int value) {
        this.globalStore.setInt("location_update_criteria_acc", value);
    }

    public int getLocationUpdateCriteriaSpeedAcc() {
        return this.globalStore.getInt("location_update_criteria_speed_acc", 0);
    }

    public void setLocationUpdateCriteriaSpeedAcc(int value) {
        this.globalStore.setInt("location_update_criteria_speed_acc", value);
    }

    /**
     * The key contains a double underscore, and stored values are found only under that exact
     * spelling.
     */
    public int getLocationUpdateCriteriaBearingAcc() {
        return this.globalStore.getInt("location_update_criteria__bearing_acc", 0);
    }

    public void setLocationUpdateCriteriaBearingAcc(int value) {
        this.globalStore.setInt("location_update_criteria__bearing_acc", value);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Builds userId@enterpriseId, or returns an empty string when either part is null; nothing is
     * stored.
     */
    public String createMacId(String userId, String enterpriseId) {
        if (userId != null && enterpriseId != null) {
            return userId + "@" + enterpriseId;
        } else {
            return "";
        }
    }
}
