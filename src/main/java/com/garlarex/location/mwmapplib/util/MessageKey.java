package com.garlarex.location.mwmapplib.util;

/**
 * Message reference keys nd to be used as private static final string.
 * 
 * 
 */
public enum MessageKey {

	/**
	 * Internal authentication message for invalid security token.
	 */
	INVALID_SECURITY_TOKEN("appInternalInvalidSecurityTokenErrorMsg"),

	/**
	 * GCM delete messages display key
	 */
	GCM_DELETE_MESSAGES("appInternalonDeletedGCMMessages"),

	/**
	 * Resource deleted messages display key
	 */
	RESOURCE_DELETED_MESSAGES("appInternalonResourceDeletedMessages"),

	/**
	 * Resource inactive messages display key
	 */
	RESOURCE_INACTIVE_MESSAGES("appInternalonResourceInactiveMessages"),

	/**
	 * Multiple Checkin device messages display key
	 */
	MULTIPLE_CHECKIN_MESSAGES("appInternalonMultipleCheckinMessages"),

	/**
	 * GCM Registeration error
	 */
	GCM_REGISTERATION_ERROR("appInternalGcmRegistrationError"),

	/**
	 * notification message key
	 */
	PROXIMITY_NEAR_ALERT("appInternalProximityStringNear"),

	/**
	 * notification message key
	 */
	PROXIMITY_AWAY_ALERT("appInternalProximityStringAway"),

	/**
	 * notification message key TASK_IS_DELETED
	 */
	TASK_IS_DELETED("appInternalTaskDeleted"),

	/**
	 * notification message key TASK_STATE_CHANGE
	 */
	TASK_STATE_CHANGE("appInternalTaskStateChange"),

	/**
	 * notification message key TASK_UPDATED
	 */
	TASK_UPDATED("appInternalTaskUpdate"),

	/**
	 * notification message key BULK_TASK_UPDATED
	 */
	BULK_TASK_UPDATED("appInternalBulkTaskUpdate"),

	/**
	 * notification message key REFRESH_TASKS_FROM_TASKLIST_PAGE
	 */
	REFRESH_TASKS_FROM_TASKLIST_PAGE("appInternalTapRefreshOnTaskList"),

	/**
	 * notification message key EXCEED_CHECKOUT_TIME
	 */
	EXCEED_CHECKOUT_TIME("exceedCheckoutTime"),

	/**
	 * Open Gallery Intent Messages
	 */
	OPEN_GALLERY_INTENT("appInternalOpenGalleryMessages"),

	/**
	 * Open Camera Intent Messages
	 */
	OPEN_CAMERA_INTENT("appInternalOpenCameraMessages"),

	/**
	 * Camera Label Message
	 */
	CAMERA("appInternalCameraLabel"),

	/**
	 * Gallery Label Message
	 */
	GALLERY("appInternalGalleryLabel"),

	/**
	 * Attachment Title Label Message
	 */
	ATTACHMENT_TITLE("appInternalAttachmentTitleLabel"),

	/**
	 * Cancel Label Message
	 */
	CANCEL("appInternalCancelLabel"),

	/**
	 * Logging verbose enabled message
	 */
	LOGGING_VERBOSE_ENABLED("appInternalLoggingEnabled"),

	/**
	 * Image Size Error Key
	 */
	MAX_FILE_SIZE_ERROR("appInternalMaxFileSizeError"),

	/**
	 * Blank File Error Key
	 */
	BLANK_FILE_ERROR("appInternalBlankFileSelection"),

	/**
	 * Caption Size Error Key
	 */
	MAX_CAPTION_SIZE_ERROR("appInternalMaxFileCheck"),

	/**
	 * notification message key TASK_COMMENT_UPDATED
	 */
	TASK_COMMENT_UPDATED("appInternalTaskCommentUpdate"),

	/**
	 * App version not supported error code
	 */
	APP_VERSION_NOT_SUPPORTED("appVersionNotSupportedMessage"),
	
	/**
	 * App version about to expire warning message
	 */
	APP_VERSION_NOT_SUPPORTED_WARNING_MESSAGE("appAboutToExpireMessageBody"),

	/**
	 * notification message key TASK_IS_TASK_CLEARED
	 */
	TASK_IS_CLEARED("appInternalTaskCleared"),

	/**
	 * Offline device header.
	 */
	DEVICE_OFFLINE_HEADER("appInternalDeviceOfflineHeader"),

	/**
	 * Offline device body.
	 */
	DEVICE_OFFLINE_BODY("appInternalDeviceOffline"),

	/**
	 * Offline Data Sync Title
	 */
	OFFLINE_DATA_SYNC_TITLE("appInternalOfflineDataSyncNotificationTitle"),

	/**
	 * Offline Data Sync Complete Title
	 */
	OFFLINE_DATA_SYNC_COMPLETE_TITLE("appInternalOfflineDataSyncCompleteNotificationTitle"),

	/**
	 * Offline Data Sync Failed Title
	 */
	OFFLINE_DATA_SYNC_FAILED_TITLE("appInternalOfflineDataSyncFailedNotificationTitle"),

	/**
	 * Offline Data Sync Complete With Conflicts Title
	 */
	OFFLINE_DATA_SYNC_COMPLETE_WITH_CONFLICTS_TITLE("appInternalOfflineDataSyncCompleteConflictsNotificationTitle"),

	/**
	 * Offline Data About To Sync Complete Title
	 */
	OFFLINE_DATA_ABOUT_TO_SYNC_COMPLETE_TITLE("appInternalOfflineDataAboutToSyncNotificationTitle"),

	/**
	 * Offline Data Sync Notifications Messages
	 */

	OFFLINE_DATA_SYNC_STARTED("appInternalOfflineDataSyncStartedNotification"),

	/**
	 * The sync notification keys below carry no doc comments. Each constant's text is the lookup
	 * key, so keep the literals unchanged.
	 */
	OFFLINE_DATA_SYNC_ABOUT_TO_START("appInternalOfflineDataSyncAboutToStartNotification"),

	OFFLINE_DATA_SYNC_STOPPED("appInternalOfflineDataSyncStoppedNotification"),

	OFFLINE_DATA_SYNC_FAILED("appInternalOfflineDataSyncFailedNotification"),

	OFFLINE_DATA_SYNC_STOPPED_WITH_CONFLICTS("appInternalOfflineDataSyncStoppedConflictsNotification"),

	/**
	 * Tasks In Offline State Keys
	 */
	TASKS_IN_OFFLINE_STATE_TITLE("appInternalTasksInConflictStateTitle"),

	/**
	 * The key text names a conflict state, not an offline state. Code that compares keys must use
	 * getValue(), not the constant name.
	 */
	TASKS_IN_OFFLINE_STATE_MESSAGE("appInternalTasksInConflictStateMessage"),
	
	/**
	 * For android battery power saver mode
	 */
	APP_POWER_SAVER_MODE("appPowerSaverMode"),
	
	/**
	 * For android low power
	 */
	APP_LOW_POWER("appLowPower"),
	
	/**
	 * For android version mismatch
	 */
	VERSION_MISMATCH("versionMismatch"),
	
	/**
	 * For GPS stopped
	 */
	GPS_STOPPED("gpsStopped");		
	
	/**
	 * The key text often differs from the constant name. For example, EXCEED_CHECKOUT_TIME maps to
	 * "exceedCheckoutTime" with no appInternal prefix. Always look keys up by getValue(), never by
	 * name().
	 */
	private String value;

	/**
	 * This is value constructor for enum.
	 * 
	 * @param value
	 *            String value
	 */
	private MessageKey(String value) {
		this.value = value;
	}

	/**
	 * This method is getter method returns current value.
	 * 
	 * @return String value
	 */
	public String getValue() {
		return value;
	}
}
