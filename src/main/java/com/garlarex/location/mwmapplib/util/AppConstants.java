package com.garlarex.location.mwmapplib.util;

/**
 * 
 * AppConstants is util class consists of application level constants
 * to be used and called everywhere in core lib.
 */
public class AppConstants {

	/**
	 * 
	 * Event names
	 * 
	 * 
	 */
	public static class EventNames {

		/**
		 * Resource inactive event name.
		 */
		public static final String resourceInactiveEvent = "ResourceInActiveEvent";

		/**
		 * Resource deleted event name.
		 */
		public static final String resourceDeletedEvent = "ResourceDeletedEvent";

		/**
		 * Task in bulk notification to update resource view.
		 */
		public static final String taskNotificationEvent = "TaskNotificationEvent";

		/**
		 * Bulk task notification event for dashboard page.
		 */
		public static final String bulkTaskNotificationToDashboardEvent = "BulkTaskNotificationEventToDashboard";

		/**
		 * Bulk task notification event for tasklist page.
		 */
		public static final String bulkTaskNotificationToTasklistEvent = "BulkTaskNotificationEventToTasklist";

		/**
		 * Task clear notification to update detail view.
		 */
		public static final String taskClearedEvent = "TaskClearedEvent";

		/**
		 * Task refresh event to fetch updated tasks.
		 */
		public static final String taskRefreshEvent = "TaskRefreshEvent";

		/**
		 * Task comment notification event to update comment section.
		 */
		public static final String taskCommentNotificationEvent = "TaskCommentNotificationEvent";

		/**
		 * Task refresh fails first time.
		 */
		public static final String taskRefreshFailedFirstTimeEvent = "TaskRefreshFailedFirstTimeEvent";

		/**
		 * Multiple device checkin. Connected device needs to check out.
		 */
		public static final String multipleCheckinEvent = "MultipleCheckinEvent";

		/**
		 * GCM registration error.
		 */
		public static final String gcmRegistrationErrorEvent = "GCMRegisterationErrorEvent";

		/**
		 * Recheckin to device event.
		 */
		public static final String recheckinToDeviceEvent = "RecheckinToDeviceEvent";

		/**
		 * Offline Data Sync In Progress Event
		 */
		public static final String offlineDataSyncInProgressEvent = "OfflineDataSyncInProgressEvent";

		/**
		 * Offline Data Removal When Sync Complete Event
		 */
		public static final String offlineDataRemovalOnCompleteEvent = "OfflineDataRemovalOnComplete";

		/**
		 * Offline Data Sync About To Start Event
		 */
		public static final String offlineDataSyncAboutToStartEvent = "OfflineDataSyncAboutToStartEvent";

		/**
		 * Offline Data Sync Complete Event
		 */
		public static final String offlineDataSyncCompleteEvent = "OfflineDataSyncCompleteEvent";

		/**
		 * Offline Data Sync Failed Event
		 */
		public static final String offlineDataSyncFailedEvent = "OfflineDataSyncFailedEvent";

		/**
		 * Offline Data Sync Stopped With Conflict Event
		 */
		public static final String offlineDataSyncCompleteWithConflictsEvent = "OfflineDataSyncCompleteWithConflictsEvent";

		/**
		 * Offline Device Task Offline Event
		 */
		public static final String deviceInOfflineModeEvent = "DeviceInOfflineModeEvent";
		
		/**
		 * Logout event.
		 */
		public static final String logoutEvent = "LogoutEvent";

	}

	/**
	 * Indicates an event to produce when a user visits the app and the mock-mode is enabled.
	 */
	public static final String mockSettings = "mock_settings";

	/**
	 * Location update min distance in meters for Tracking service.
	 */
	public static final String locationUpdateMinDistanceMeters = "location_update_min_distance_meters";

	/**
	 * Proximity Radius of all tasks till next server request.
	 */
	public static final String proximityRadius = "proximity_radius";

	/**
	 * Flag, if task Id is retrieved by click on notification
	 */
	public static final String taskId = "task_id";

	/**
	 * Maximum time interval required for checked in device.
	 */
	public static final String maxCheckinTime = "max_checkin_time";

	/**
	 * latest server request timestamp.
	 */
	public static final String latestTaskModifiedTime = "latest_task_modified_time";

	/**
	 * Date from which data fetch duration is applied
	 */
	public static final String taskFetchDuration = "taskFetchDuration";
	/**
	 * Only the quoted text matters to code that matches on these keys. A field can be renamed
	 * freely, but changing a literal stops it from matching values written or sent under the old
	 * text.
	 */
	public static final String invokeScript = "invoke_script";
	public static final String messageForScript = "message_for_script";
	public static final String messageEvent = "message_event";
	public static final String progressStatus = "progress_status";
	/**
	 * "commandtype" is a different key from commandType ("command_type") further down. The two do
	 * not match each other.
	 */
	public static final String commandTypeKey = "commandtype";
	public static final String mobileNumber = "mobile_number";
	public static final String ertUrl = "ert_url";

	/**
	 * TODO is this used ANYWHERE in Java or JS?
	 */
	public static final String email = "email";
	
	public static final String eulaPageUrl = "file:///android_asset/www/eulaMain.html";

	/***
	 * Variable to store if main html page invoked from menu
	 */
	public static final String panelOpen = "panel_open";

	/**
	 * device siggested status like leaving in mins etc...
	 */
	public static final String proximityStatus = "proximity_status";

	/**
	 * User's First name key.
	 */
	public static final String firstName = "first_name";

	/**
	 * User's Last name key.
	 */
	public static final String lastName = "last_name";

	/**
	 * Auth success payload key.
	 */
	public static final String dataKey = "data";

	/**
	 * Generic message key.
	 */
	public static final String messageKey = "message";

	/**
	 * Location update minimum time in milliseconds.
	 */
	public static final String locationUpdateMinTimeMillis = "location_update_min_time_millis";

	/**
	 * 30 thousand milliseconds.
	 */
	public static final long THIRTY_THOUSAND_MILLIS = 30000;

	/**
	 * Zero milliseconds.
	 */
	public static final long ZERO_MILLIS = 0L;

	/**
	 * Reference counter id indicating uncaught exception information.
	 */
	public static final String uncaughtStackTraceKey = "MWMUnCaughtException.stacktrace";

	/**
	 * Checkin/Checkout Direction.
	 */
	public enum CheckinDirection {
		/**
		 * These are the only two directions, so a check-in record is either IN or OUT.
		 */
		IN, OUT
	};

	/**
	 * Text labels compared or shown exactly as written, so case matters.
	 */
	public static final String yesLabel = "Yes";
	public static final String noLabel = "No";

	public static final String notificationFlag = "notificationflag";

	/**
	 * Sound option values. Their "None" counterpart is noneLabel below.
	 */
	public static final String vibrateSoundOption = "Vibrate";
	public static final String selectSoundOption = "SelectSound";
	public static final String customNotificationTone = "customNotificationTone";

	// Null String
	public static final String NULL_STRING = null;

	/**
	 * Same text as NoneOption.NONE.getValue(). Keep the two equal wherever one is compared with
	 * the other.
	 */
	public static final String noneLabel = "None";

	/**
	 * Plain ints whose value matches their name. Each is its own field, so changing one leaves the
	 * others untouched.
	 */
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int THREE = 3;
	public static final int FOUR = 4;
	public static final int FIVE = 5;
	public static final int SIX = 6;
	public static final int SEVEN = 7;
	public static final int EIGHT = 8;
	public static final int NINE = 9;
	public static final int TEN = 10;

	/**
	 * A constant false. It is a compile-time constant, so code reading it is fixed at build time.
	 */
	public static final boolean FALSE_VALUE = false;

	/** appVersion. */
	public static final String appVersion = "app_version";

	/**
	 * gcmRegistrationIdKey.
	 */
	public static final String gcmRegistrationIdKey = "regId";
	/**
	 * Keys for registration-token and check-in state.
	 */
	public static final String updateGcmRegIdFlag = "update_gcm_reg_id_flag";
	/**
	 * The literal mixes a hyphen with underscores. Keep it exactly as is, or values stored under
	 * it are no longer found.
	 */
	public static final String sentTokenToServer = "sent_token-to_server";
	public static final String deviceStatusUpdateConfig = "device_status_update_config";
	public static final String refreshTokenTaskFlag = "refresh_token_task_flag";
	public static final String refreshTokenTaskStartTime = "refresh_token_task_start_time";
	public static final String lastCheckinTime = "last_checkin_time";
	/**
	 * lastCheckinTime and previousCheckinTime are separate keys, each holding its own value.
	 */
	public static final String previousCheckinTime = "previous_checkin_time";
	
	public static final String  lastBatteryPushTime="last_battery_push_time";

	/**
	 * User Sharing Location update delay.
	 */
	public static final String locationUpdateDelayMillis = "location_update_delay_in_millis";

	/**
	 * Proximity notification setting
	 */
	public static final String proximityNotification = "proximity_notification";

	/**
	 * Plain int 30.
	 */
	public static final int THIRTY = 30;

	/**
	 * Holds 5, the same value as FIVE and FIVE_AT. They are separate fields, so editing one does
	 * not change the others.
	 */
	public static final int FIVE_CM = 5;

	public static final int TWENTY_ONE = 21;

	public static final int TWENTY_SEVEN = 27;

	/**
	 * Holds 5. It is independent of FIVE and FIVE_CM.
	 */
	public static final int FIVE_AT = 5;

	/**
	 * is checked in.
	 */
	public static final String isCheckedIn = "is_checkedin";

	/**
	 * checked out.
	 */
	public static final String checkedOut = "checkedout";

	/**
	 * checkout time.
	 */
	public static final String checkoutTime = "checkout_time";

	/**
	 * is registered.
	 */
	public static final String isRegistered = "isregistered";

	/**
	 * User Sharing Location update distance.
	 */
	public static final String locationUpdateDistanceMeters = "location_update_distance_in_meters";

	/** checkin checkout list. */
	public static final String checkInCheckOutList = "checkincheckoutlist";

	/**
	 * UserId
	 */
	public static final String userId = "userid";

	/**
	 * server request timer.
	 */
	public static final String serverRequestTimer = "server_request_timer";

	/**
	 * macId reference key.
	 */
	public static final String macId = "macid";

	/**
	 * Placeholder MAC address.
	 */
	public static final String defaultMacAddress = "02:00:00:00:00:00";

	/**
	 * to store imei.
	 */
	public static final String imei = "imei";

	/**
	 * to store imsi.
	 */
	public static final String imsi = "imsi";

	/** password reference key. */
	public static final String password = "password";

	/** Change Password reference key. */
	public static final String changePassword = "changePassword";

	/** command type reference key. */
	public static final String commandType = "command_type";

	/** refresh_token reference key. */
	public static final String refreshToken = "refresh_token";

	/** access token reference keys. */
	public static final String accessToken = "access_token";
	/**
	 * Stored alongside accessToken. The received time and the expired flag sit under their own
	 * keys below.
	 */
	public static final String expiresIn = "expires_in";
	public static final String accessTokenReceivedTime = "access_token_received_time";
	public static final String tokenExpiredStatus = "token_expired_status";

	/** taskNotification. */
	public static final String taskNotification = "task_notification";

	/** fetch latest device and security specific configs. */
	public static final String activeUser = "activeuser";

	/** device specific Id config. */
	public static final String deviceSpecific = "devicespecific";

	/** security specific Id config. */
	public static final String securitySpecific = "securityspecific";

	/** enterpriseId. */
	public static final String enterpriseId = "enterprise_Id";
	/**
	 * Key text is "type_of_certi", which differs from the field name.
	 */
	public static final String certificateType = "type_of_certi";

	/**
	 * defaultKey reference key
	 */
	public static final String defaultKey = "default";

	/**
	 * navigator.geolocation.watchPosition()
	 */
	public static final String locationUpdateCriteriaAcc = "location_update_criteria_acc";
	public static final String locationUpdateCriteriaSpeedAcc = "location_update_criteria_speed_acc";
	/**
	 * The literal has a double underscore after "criteria". Keep it exactly, or lookups under it
	 * miss.
	 */
	public static final String locationUpdateCriteriaBearingAcc = "location_update_criteria__bearing_acc";
	public static final String locationUpdateInterval = "location_update_interval";
	/**
	 * Three separate zero-valued ints. Each can be changed without affecting the others.
	 */
	public static final int ZERO_CF = 0;
	public static final int ZERO_CG = 0;
	public static final int ZERO_CH = 0;

	/**
	 * Sort order
	 */
	public static final String order = "order";
	/**
	 * Distinct from order above and from tasklistSortByField below. Each literal is its own key.
	 */
	public static final String taskSortOrder = "tasksortorder";
	public static final String taskSortBy = "tasksortby";

	/*
	 * Camera hard coded values
	 */

	public static final String cameraLaunchedFromTaskDetail = "cameralaunchedfromtaskdetail";
	public static final String downloadRequest = "downloadrequest";
	public static final String deleteRequest = "deleterequest";
	public static final String fileSize = "file_size";

	/**
	 * This literal is camelCase, unlike most keys here. Match it exactly.
	 */
	public static final String sourceType = "sourceType";
	public static final String sourceGallery = "gallery";
	public static final String sourceCamera = "camera";
	public static final String imagesName = "images_name";
	public static final String messageData = "message_data";
	public static final String labelData = "label_data";

	public static final String timeOutConfigs = "time_out_configs";

	/**
	 * device name
	 */
	public static final String deviceName = "device_name";

	/**
	 * defaultDeviceName
	 */
	public static final String defaultDeviceName = "default_device_name";

	/**
	 * To Enable Network Accuracy
	 */
	public static final String enableNwLocAccuracy = "enable_nw_loc_accuracy";

	/**
	 * To Store Max Network Accuracy
	 */
	public static final String maxNetworkAccuracy = "max_network_accuracy";

	/**
	 * dashboardPageUrl
	 */
	public static final String dashboardPageUrl = "file:///android_asset/www/dashboard.html";

	/**
	 * A String, not an int. Parse it before using it as a number, e.g. Integer.parseInt("100")
	 * gives 100.
	 */
	public static final String ONE_HUNDRED = "100";

	/**
	 * Ints equal to their number words. TWO_BZ repeats TWO_BS's value 2 but is a separate field.
	 */
	public static final int ONE_BR = 1;
	public static final int TWO_BS = 2;
	public static final int THREE_BT = 3;
	public static final int FOUR_BU = 4;
	public static final int FIVE_BV = 5;
	public static final int SIX_BW = 6;
	public static final int SEVEN_BX = 7;
	public static final int FIFTY = 50;
	public static final int TWO_BZ = 2;
	/**
	 * General Location Network Acuracy value configurable
	 */
	public static final String generalLocNwAccuracy = "general_loc_nw_accuracy";

	/**
	 * Separate from taskSortBy ("tasksortby"). They are different keys.
	 */
	public static final String tasklistSortByField = "tasklist_sortby_field";

	public static final String isSyncServiceRunning = "issyncservicerunning";

	/**
	 * To Store loginPageUrl.
	 */

	public static final String loginPageUrl = "file:///android_asset/www/login.html";

	/**
	 * To Store mainPageUrl.
	 */

	public static final String mainPageUrl = "file:///android_asset/www/main.html";

	/**
	 * Store TIME OUT CONFIG VERSION
	 */

	public static final String timeOutConfigVersion = "time_out_config_version";

	public static final String showTaskDistances = "showtaskdistances";

	/**
	 * is Verified With Sms Reference Key
	 */
	public static final String isVerifiedWithSms = "is_verified_with_sms";

	/**
	 * APP Support expiry values.
	 */
	public static final String appSupportExpiryDate = "appsupportexpirydate";
	/**
	 * The literal spells "warninng" with a double n. Keep it as is so stored values still match.
	 */
	public static final String appSupportExpiryLastWarningDate = "appsupportexpirylastwarninngdate";
	public static final String appSupportExpiryLastCheckDate = "appsupportexpirylastcheckdate";
	public static final String appSupportExpiryWarningSet = "appsupportexpirywarningset";

	/**
	 * Distance api key
	 */
	public static final String mapsDistanceMatrixApiKey = "com.google.android.maps.distancematrix.API_KEY";
	public static final String distanceUnitSystem = "distanceunitsystem";

	/**
	 * Task details page key
	 */
	public static final String taskDetailPageVisited = "taskdetailpagevisited";

	/**
	 * Camera Constants
	 */

	public static final String internalImagesFolder = "AppInternalImages";

	/**
	 * appTaskCustomSchema
	 */
	public static final String appTaskCustomSchema = "app_task_custom_schema";
	public static final String appImagesConfig = "app_images_config";

	/**
	 * appTaskHistorySchema
	 */
	public static final String appTaskHistorySchema = "app_task_history_schema";

	/**
	 * appTaskFormsConfigVersion
	 */
	public static final String appTaskFormsConfigVersion = "app_task_forms_config_version";

	/**
	 * appTaskForms
	 */
	public static final String appTaskFormsConfig = "app_task_forms_config";

	public static final String appTaskStateForm = "app_task_state_form";

	public static final String labelMessageVersion = "label_message_version";
	public static final String deviceStatusConfigVersion = "device_status_config_version";
	/**
	 * The literal spells "confg" without an i. Match it exactly.
	 */
	public static final String enterpriseConfigVersion = "enterprise_confg_version";
	public static final String appImagesConfigVersion = "app_images_config_version";

	public static final String currentTaskId = "currenttaskid";

	/**
	 * Numbers held as Strings. Parse them before any arithmetic, e.g. "1500" becomes 1500.
	 */
	public static final String FIVE_HUNDRED = "500";
	public static final String ONE_THOUSAND_FIVE_HUNDRED = "1500";
	/**
	 * Same text as String.valueOf(true) and String.valueOf(false), so stringified booleans compare
	 * equal to these.
	 */
	public static final String trueString = "true";
	public static final String falseString = "false";

	/**
	 * isDeviceConnected
	 */
	public static final String isDeviceConnected = "isdeviceconnected";

	public static final String isAutoStart = "isautostart";

	/**
	 * State flow configuration keys.
	 */
	public static final String stateFlowConfigVersion = "state_flow_config_version";
	/**
	 * Paired with stateFlowConfigVersion above. The version and the configuration are stored under
	 * separate keys.
	 */
	public static final String stateFlowConfiguration = "state_flow_configuration";

	/**
	 * South Africa Country Name.
	 */
	public static final String southAfricaCountryName = "South Africa";

	/**
	 * Logger Level
	 */
	public static final String loggerLevel = "logger_level";
	public static final String userLoggerLevel = "user_logger_level";

	/**
	 * DEVELOPER_SETTINGS_PASSWORD reference key.
	 */
	public static final String developerSettingsPassword = "developer_settings_password";

	/**
	 * For Https
	 */
	public static final String enableHttps = "enable_https";

	/***
	 * FEATURE TOGGLING FOR TASK TYPE
	 */
	public static final String enableTaskTypeFeature = "enable_task_type_feature";
	/**
	 * Pairs with appTaskTypeForm. The version and the form are separate keys.
	 */
	public static final String appTaskTypeFormsConfigVersion = "app_task_type_forms_config_version";
	public static final String appTaskTypeForm = "app_task_type_form";

	/***
	 * FEATURE TOGGLING FOR DEVICE TIMESTAMP
	 */

	public static final String deviceTimestampFeature = "devicetimestemp_feature";

}
