/*
 * Gathers shared constants for the common service layer. These are string keys and parameter
 * names, alert and cache names, command fragments and log path parts, plus the numeric bounds,
 * regular expressions and format string behind the passcode and lockout policies. It has no state
 * and no methods, so changing a literal here changes it for every place that reads it by name.
 */
package com.me.osd.common.api.v1.service;

public class OSDCommonServiceConstants {
	//ALERTS
	public static final String ALERT_TYPE="alertType";
	/**
	 * Enabled and disabled keys come in pairs here and in the PXE, driver collection, computer
	 * name check and post deployment groups below. Each pair is two separate strings, not one
	 * flag.
	 */
	public static final String IS_ALERT_ENABLED="isAlertEnabled";
	public static final String IS_ALERT_DISABLED="isAlertDisabled";
	
	//PXE SERVER STATUS
	public static final String IS_PXE_SERVER_RUNNING = "isPXEServerRunning";
	public static final String IS_PXE_SERVER_STARTED = "isPXEServerStarted";
	public static final String IS_PXE_SERVER_STOPPED = "isPXEServerStopped";
	
	//DRIVER COLLECTION STATUS
	public static final String AUTOMATIC_DRIVER_COLLECTION_STATUS = "automaticDriverCollectionStatus";
	public static final String IS_AUTOMATIC_DRIVER_COLLECTION_ENABLED = "isAutomaticDriverCollectionEnabled";
	public static final String IS_AUTOMATIC_DRIVER_COLLECTION_DISABLED = "isAutomaticDriverCollectionDisabled";
	
	//COMPUTER NAME AD CHECK
	public static final String COMPUTER_AD_CHECK_STATUS = "computerNameADCheckStatus";
	public static final String IS_COMPUTER_AD_CHECK_ENABLED = "isComputerNameADCheckEnabled";
	public static final String IS_COMPUTER_AD_CHECK_DISABLED = "isComputerNameADCheckDisabled";
	public static final String IS_DRIVER_INSTALLATION_SKIPPED = "isDriverInstallationSkipped";
	
	//POST DEPLOYMENT UI
	public static final String POST_DEPLOYMENT_UI_STATUS = "postDeploymentUIStatus";
	public static final String IS_POST_DEPLOYMENT_UI_ENABLED = "isPostDeploymentUIEnabled";
    public static final String IS_POST_DEPLOYMENT_UI_DISABLED = "isPostDeploymentUIDisabled";
	
	// Parameters
	public static final String SHOW_PD_STATUS_UI_PARAM = "SHOW_PD_STATUS_UI";
	/**
	 * These upper-case parameter names differ from the camel-case keys above. Java string
	 * comparison is case-sensitive, so each literal must be matched exactly as written.
	 */
	public static final String AUTOMATIC_DRIVER_COLLECTION_PARAM = "AUTOMATIC_DRIVER_COLLECTION";
	public static final String SKIP_DRIVER_INSTALLATION = "SKIP_DRIVER_INSTALLATION";
	public static final String SKIP_DRIVER_INSTALLATION_IN_OSDA = "SKIP_DRIVER_INSTALLATION_IN_OSDA";
	public static final String SKIP_DRIVER_REPLICATION = "SKIP_DRIVER_REPLICATION";
	public static final String ALLOWED_DRIVERS_CLASS_PARAM = "ALLOWED_DRIVERS_CLASS";
	public static final String ALLOWED_WINPE_DRIVER_VENDOR_VERSIONS = "ALLOWED_WINPE_DRIVER_VENDOR_VERSIONS";
	public static final String DRIVER_VENDOR_METADATA_JSON_CHECKSUM = "DRIVER_VENDOR_METADATA_JSON_CHECKSUM";
	/**
	 * Unlike its neighbours, this value is camel case, as is DISALLOWED_DRIVER_OPTIONS, so it
	 * cannot be rebuilt from the constant's name.
	 */
	public static final String DRIVER_VENDOR_METADATA_JSON_VERSION = "DriverVendorMetadataVersion";
	public static final String DISALLOWED_DRIVER_OPTIONS = "disallowedDrivers";
	public static final String DRIVER_VENDOR_METADATA_URL = "DRIVER_VENDOR_METADATA_URL";
	public static final String COMPUTER_AD_CHECK_PARAM = "COMPUTER_AD_CHECK";
	
	public static final String HTTP_REPO_HOST_DURATION = "HTTP_REPO_HOST_DURATION";
	//SERVER INFO
	public static final String SERVER_IP_ADDRESS = "serverIPAddress";
	public static final String SERVER_COMPUTER_NAME = "serverComputerName";
	public static final String OS_ARCHITECTURE = "osArchitecture";
	public static final String OS_64_BIT = "64-bit";
	public static final String IS_SERVER_INFO_UPDATED = "isServerInfoUpdated";
	
	public static final String IS_CREDENTIAL_ERROR = "isCredentialError";
	public static final String IS_PAEXEC_ERROR="isPaexecError";
	public static final String IS_NETWORK_ERROR="isNetworkError";
	public static final String IS_WINDOWS_UPDATE_ERROR = "isWindowsUpdateError";
	public static final String IS_LICENSE_RETIRED = "isLicenseRetired";
	
	public static final String PAGE_CLICK = "pageClick";
	public static final String IS_PAGE_CLICK_ADDED = "isPageClickAdded";
	
	//SERVER RESTART ALERT
	public static final String IS_SERVER_RESTART_REQUIRED="isServerRestartRequired";
	
	// Alerts related constants  
	public static final String IMAGE_DELETE_ALERT = "imageDelete";
	public static final String TEMPLATE_DELETE_ALERT = "templateDelete";
	public static final String APPLICATION_ALERT = "applicationDelete";
	public static final String DEPLOYMENT_STATUS_ALERT = "deploymentDelete";
	public static final String BACKUP_DELETE_ALERT = "backupDelete";
	public static final String DRIVER_SCAN_ALERT = "driverScanAlert";
	
	//Constants of Cache Names:
	public static final String IMAGE_DELETE_ALERT_CACHE = "IMAGE_DELETE_ALERT_CACHE";
	public static final String TEMPLATE_DELETE_ALERT_CACHE = "TEMPLATE_DELETE_ALERT_CACHE";
	/**
	 * The value differs from the constant name, so a search for this cache name must use the
	 * literal here. The same holds for BACKUP_DELETE_STATUS_ALERT_CACHE.
	 */
	public static final String APPLICATION_ALERT_CACHE = "SOFTWARE_PACKAGE_ALERT_CACHE";
	public static final String DEPLOYMENT_STATUS_ALERT_CACHE = "DEPLOYMENT_STATUS_ALERT_CACHE";
	public static final String BACKUP_DELETE_STATUS_ALERT_CACHE = "USMT_BACKUP_DELETE_ALERT_CACHE";
	public static final String DRIVER_SCAN_ALERT_CACHE = "DRIVER_SCAN_ALERT_CACHE";
	
	public static final String PXE_SERVER_SERVICE_NAME = "ManageEngine OS Deployer PXE Server";
	/**
	 * Both options begin with a space so they can be appended straight to a command string; for
	 * example "svc" + START_OPTION gives "svc -t".
	 */
	public static final String START_OPTION = " -t";
	public static final String STOP_OPTION = " -p";
	
	/**
	 * The cmd /c prefix makes the Windows command interpreter run the batch file and then exit.
	 * The bare file name is looked up from the running process's current directory or PATH.
	 */
	public static final String TFTP_BAT_RUN_COMMAND = "cmd /c osd-tftp.bat";
	
	// Log files
	public static final String LOGS_FOLDER = "logs";
	public static final String OSD_LOGS_FOLDER = "osDeployer";
	/**
	 * The extension already holds its leading dot, so a log name is the base name plus this value
	 * with no separator; "server" + LOG_FILE_EXTENSION gives "server.log".
	 */
	public static final String LOG_FILE_EXTENSION = ".log";
	
	public static final String IS_SELECTED = "isSelected";
	public static final String SELECTABLE = "selectable";
	public static final String EXPANDABLE = "expandable";
	public static final String PROPERTIES = "properties";
	public static final String DATA = "data";
	public static final String EXTERNAL_DISK_DRIVE_LIST = "externalDiskDrives";
	
	public static final String DRIVERS_FOR = "driversFor";
	public static final String MEDIA = "media";
	public static final String IS_MEDIA_DRIVERS_AVAILABLE = "isMediaDriversAvailable";
	
	public static final String FIELDS = "fields";
	
	public static final String DOWNLOAD_TOKEN = "downloadToken";
	
	public static final String DOWNLOAD_AS_EXE = "downloadAsEXE";
	
	/**
	 * Error detail keys form two parallel sets of three, internal and system, each with a code, a
	 * module and a line number entry.
	 */
	public static final String INTERNAL_ERROR_CODE = "internalErrorCode";
	public static final String INTERNAL_MODULE= "internalModule";
	public static final String INTERNAL_LINE_NUMBER = "internalLineNumber";
	public static final String SYSTEM_ERROR_CODE = "systemErrorCode";
	public static final String SYSTEM_MODULE= "systemModule";
	public static final String SYSTEM_LINE_NUMBER = "systemLineNumber";
	
	public static final String ADDON_STATUS = "addonStatus";
	
	public static final String IS_UNBLOCKED = "isUnblocked";
	
	public static final String MESSAGE_NAME = "messageName";
	
	public static final String IS_CLOSED = "isClosed";
	
	public static final String DEPLOYMENT_KIT_MSG = "DeploymentKitInstall";
	
	/**
	 * The array holds the single element DEPLOYMENT_KIT_MSG, so a loop over it sees one name until
	 * more are added to the initializer.
	 */
	public static final String CUSTOM_MSG_NAMES[] = {DEPLOYMENT_KIT_MSG};
	
	public static final int SD_DOWNLOADER_TOOL = 1;
	public static final int MEDIA_DOWNLOADER_TOOL = 2;
	
	public static final String TOOL_SUFFIX = "_Tool";
	
	// Passcode security policy related constants
	public static final String PASSCODE_LENGTH = "passcodeLength";
	
	/**
	 * The two allowed lengths, 4 and 6, match the {4} and {6} counts in the patterns below.
	 */
	public static final int PASSCODE_LENGTH_FOUR = 4;
	public static final int PASSCODE_LENGTH_SIX = 6;
	
	public static final String PASSCODE_PATTERN = "passcodePattern";
	/**
	 * Pattern 1 accepts exactly four ASCII digits, so "0429" matches while "04a9" and "04291" do
	 * not.
	 */
	public static final String PASSCODE_LENGTH_FOUR_PATTERN_1 = "^[0-9]{4}$";
	/**
	 * The two lookaheads require at least one ASCII letter and one digit anywhere, then .{4} takes
	 * exactly four characters of any kind except a line break. So "ab12" and "a1!x" match, while
	 * "1234" and "abcd" fail.
	 */
	public static final String PASSCODE_LENGTH_FOUR_PATTERN_2 = "^(?=.*[a-zA-Z])(?=.*\\d).{4}$";
	/**
	 * The six-character patterns apply the same rules with a count of six; "123456" fits pattern 1
	 * and "pass12" fits pattern 2.
	 */
	public static final String PASSCODE_LENGTH_SIX_PATTERN_1 = "^[0-9]{6}$";
	public static final String PASSCODE_LENGTH_SIX_PATTERN_2 = "^(?=.*[a-zA-Z])(?=.*\\d).{6}$";
	
	public static final int PASSCODE_PATTERN_ONE = 1;
	public static final int PASSCODE_PATTERN_TWO = 2;
	
	// Passcode lockout policy related constants
	public static final String IS_PASSCODE_LOCKOUT_POLICY_ENABLED = "isPasscodeLockoutPolicyEnabled";
	public static final String INVALID_PASSCODE_ALLOWED = "invalidPasscodeAllowed";
	/**
	 * The invalid attempt count is bounded by 1 and 25, and the lockout duration by 1 and 120
	 * minutes. The string constants beside these bounds are names, not numbers.
	 */
	public static final int MINIMUM_INVALID_PASSCODE_ALLOWED = 1;
	public static final int MAXIMUM_INVALID_PASSCODE_ALLOWED = 25;
	public static final String LOCKOUT_DURATION_IN_MINUTES = "lockoutDurationInMinutes";
	public static final int MINIMUM_LOCKOUT_DURATION_IN_MINUTES = 1;
	public static final int MAXIMUM_LOCKOUT_DURATION_IN_MINUTES = 120;
	
	public static final String IS_SHOW_PASSCODE_POLICY = "isShowPasscodePolicyMsg";
	public static final String IS_AUTH_CODE_LOCKED = "isAuthCodeLocked";
	public static final String IS_PASSCODE_ALERT_BANNER_ENABLE = "isPasscodeAlertBannerEnable";
	public static final String REMAINING_ATTEMPTS = "remainingAttempts";
	public static final String PASSCODE_POLICY_UPDATE_STATUS = "passcodePolicyUpdateStatus";
	
	public static final double PROGRESS_INVALID_COUNT = 0.7;
	/**
	 * This is a boxed Integer 0 rather than a primitive int, so it can be placed directly where an
	 * object is expected.
	 */
	public static final Integer INITIAL_AUTH_ATTEMPT = 0;
	/**
	 * String.format with WAIT_TIME_FORMAT pads each of three numbers to two digits and joins them
	 * with colons, so 1, 5, 9 gives "01:05:09", and INITIAL_WAIT_TIME is the all-zero result. A
	 * value of 100 or more widens its field, so 120 prints as "120".
	 */
	public static final String INITIAL_WAIT_TIME = "00:00:00";
	public static final String WAIT_TIME_FORMAT = "%02d:%02d:%02d";
	
	// Constants related to tool authentication code policy
	public static final String TOOL_AUTH_CODE_LENGTH = "TOOL_AUTH_CODE_LENGTH";
	/**
	 * Each name in this group equals its own literal value, upper case included.
	 */
	public static final String TOOL_AUTH_CODE_PATTERN = "TOOL_AUTH_CODE_PATTERN";
	public static final String ENABLE_TOOL_AUTH_CODE_POLICY = "ENABLE_TOOL_AUTH_CODE_POLICY";
	public static final String ALLOWED_INVALID_TOOL_AUTH_CODE_ATTEMPTS = "ALLOWED_INVALID_TOOL_AUTH_CODE_ATTEMPTS";
	public static final String INVALID_TOOL_AUTH_CODE_ATTEMPTS = "INVALID_TOOL_AUTH_CODE_ATTEMPTS";
	public static final String TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES = "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES";
	public static final String TOOL_AUTH_CODE_LOCKOUT_START_TIME = "TOOL_AUTH_CODE_LOCKOUT_START_TIME";
	public static final String TOOL_AUTH_CODE_LOCKOUT_END_TIME = "TOOL_AUTH_CODE_LOCKOUT_END_TIME";
	public static final String IS_TOOL_AUTH_CODE_LOCKED = "IS_TOOL_AUTH_CODE_LOCKED";
	/**
	 * This string differs from IS_SHOW_PASSCODE_POLICY above, whose value is
	 * "isShowPasscodePolicyMsg", because the case differs, so the two are not interchangeable.
	 */
	public static final String IS_SHOW_PASSCODE_POLICY_MSG = "IS_SHOW_PASSCODE_POLICY_MSG";
	
	public static final String PXE_BOOT_DATA = "pxebootdata.properties";
	
	public static final String MESSAGE_BANNER_KEY = "messageBannerKey";
	public static final String IS_MESSAGE_BANNER_STATUS_UPDATED = "isMessageBannerStatusUpdated";
	
}
