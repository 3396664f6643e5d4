/*
 * Defines shared constants: integer module IDs, integer status codes, string keys for events,
 * counts and statuses, and two maps that turn numeric driver and device status codes into string
 * keys. Most strings are complete keys, while some end with an underscore or begin with one, so
 * that joining them with another part forms a longer key. The integer groups reuse small numbers,
 * so a number only has meaning together with the group it came from. All members are static, and
 * the only state that changes is the contents of the two maps, which are filled once when the
 * class initializes.
 */
package com.me.osd.server.constants;

import java.util.HashMap;
import java.util.Map;

/**
 * Every field is public static final. The int and String fields with literal initializers are
 * compile-time constants, which Java copies into each class that reads them, so after changing a
 * value every dependent class must be recompiled or it keeps the old text or number. Reading such
 * a constant also does not run this class's static initializer; only touching one of the two maps
 * does that.
 */
public class OSDMETrackConstants {
	/**
	 * Module IDs run from 1 to 17 with no gaps and no repeats. The same numbers appear in other
	 * groups below: 1 is also MAC_MATCHED_STATUS, OSD_DIRECT_DEPLOY_SELECTED_STATUS and
	 * FROM_TEMPLATE_CREATION, so a bare 1 cannot be traced back to a module without knowing which
	 * group produced it.
	 */
	public static final int AGENT_INSTALLATION_MODULE = 1;
	public static final int IMAGE_CREATION_MODULE = 2;
	public static final int TEMPLATE_CREATION_MODULE = 3;
	public static final int IMAGE_DEPLOYMENT_MODULE = 4;
	public static final int DEPLOYMENT_TASK_MODULE = 5;
	public static final int WINPE_MEDIA_CREATION_MODULE = 6;
	public static final int DRIVER_REPOSITORY_MODULE = 7;
	public static final int REMOTE_OFFICE_MODULE = 8;
	public static final int REMOTE_OFFICE_DRIVER_UPDATE = 9;
	public static final int SHARE_REPOSITORY_UPDATE = 10;
	public static final int USMT_MODULE = 11;
	public static final int STANDALONE_DEPLOYMENT_TASK_MODULE = 12;
	public static final int PAGE_CLICK = 13;
	public static final int DRIVER_MODULE = 14;
	public static final int ZERO_TOUCH_DEPLOYMENT_TASK_MODULE = 15;
	public static final int LICENSE_MODULE = 16;
	/**
	 * The next unused module number is 18. Nothing in this class rejects a repeated ID, so a new
	 * module given an existing number would be indistinguishable from the old one.
	 */
	public static final int COMMUNICATION_MODULE = 17;

	
	/**
	 * Only the key text is stored here. Nothing in this class ties this key to the integer IDs
	 * above.
	 */
	public static final String MODULE_ID = "MODULE_ID";
	
	public static final String STATUS = "STATUS";
	public static final String OS_DATA = "OS_DATA";
	public static final String COUNT_BY = "COUNT_BY";
	public static final String OS_TYPE = "OS_TYPE";
	public static final String SERVER = "SERVER";
	public static final String WORKSTATION = "WORKSTATION";
	public static final String ARCHITECTURE = "ARCHITECTURE";
	/**
	 * This value is lower case, unlike almost every other key here. String equality in Java is
	 * case-sensitive, so the text "PARTITIONS" would not match it.
	 */
	public static final String PARTITIONS = "partitions";
	
	public static final String MUTLICAST_DEPLOYMENT_START = "MUTLICAST_DEPLOYMENT_START";
	public static final String DEPLOYMENT_STOP = "DEPLOYMENT_STOP";
	public static final String DEPLOYMENT_FORCE_STOP = "DEPLOYMENT_FORCE_STOP";
	public static final String DEPLOYMENT_RECONNECT_STOP = "DEPLOYMENT_RECONNECT_STOP";
	public static final String MUTLICAST_DEPLOYMENT_SUCCESS = "MUTLICAST_DEPLOYMENT_SUCCESS";
	
	/**
	 * These three values end with an underscore so parts can be joined without a separator:
	 * REPOSITORY followed by MANUAL_REPOSITORY gives "REPOSITORY_MANUAL_", with a trailing
	 * underscore left for a further part.
	 */
	public static final String REPOSITORY = "REPOSITORY_";
	public static final String MANUAL_REPOSITORY = "MANUAL_";
	public static final String AUTOMATED_REPOSITORY = "AUTOMATED_";
	
	/**
	 * Prefix values ending in an underscore. WINPE_TOOL followed by WINPE_TOOL_DOWNLOAD gives
	 * "TOOL_DOWNLOAD_". "ADK_" appears inside "WINPE_ADK_" but is not at its start, so a
	 * startsWith test for ADK does not match WINPE_ADK, while a contains test does.
	 */
	public static final String WINPE_TOOL = "TOOL_";
	public static final String ADK = "ADK_";
	public static final String WINPE_ADK = "WINPE_ADK_";
	public static final String WINPE_TOOL_DOWNLOAD = "DOWNLOAD_";
	public static final String WINPE_TOOL_INSTALL = "INSTALL_";
	
	public static final String DRIVER_COUNT = "DRIVER_COUNT";
	
	public static final String SYSTEM_ERROR_CODE = "SYSTEM_ERROR_CODE";
	/**
	 * Both values end with a colon, so appending a code directly yields a tagged string. For
	 * example, SEC followed by the number 5 gives "SEC:5".
	 */
	public static final String SEC = "SEC:";
	public static final String IEC = "IEC:";
	public static final String INTERNAL_ERROR_CODE = "INTERNAL_ERROR_CODE";
	/**
	 * SUCCESS and FAILED are short and appear inside many longer keys in this class, such as
	 * POST_DEPLOYMENT_SUCCESS and SHRINK_FAILED. A contains test against them matches all of
	 * those, and only an exact equals test isolates them.
	 */
	public static final String SUCCESS = "SUCCESS";
	public static final String MULTICAST_START = "MULTICAST_START";
	public static final String MULTICAST_HISTORY = "MULTICAST_HISTORY";
	public static final String FAILED = "FAILED";
	public static final String MODIFIED = "MODIFIED";
	public static final String AGENT_INSTALL_TYPE = "AGENT_INSTALL_TYPE";
	public static final String COPY_FAILED = "COPY_FAILED";
	public static final String VALIDATION_FAILED = "VALIDATION_FAILED";
	public static final String INSTALLATION_FAILED = "INSTALLATION_FAILED";
	public static final String UNINSTALLATION_FAILED = "UNINSTALLATION_FAILED";
	public static final String FETCH_PARTITION_FAILED = "FETCH_PARTITION_FAILED";
	public static final String SHARE_VALIDATION_FAILED = "SHARE_VALIDATION_FAILED";
	/**
	 * POST_DEPLOYMENT_SUCCESS is the tail of SD_POST_DEPLOYMENT_SUCCESS, so an endsWith or
	 * contains test for the first also matches the second.
	 */
	public static final String POST_DEPLOYMENT_SUCCESS = "POST_DEPLOYMENT_SUCCESS";
	public static final String SD_POST_DEPLOYMENT_SUCCESS = "SD_POST_DEPLOYMENT_SUCCESS";
	public static final String SD_POST_DEPLOYMENT_STARTED = "SD_POST_DEPLOYMENT_STARTED";
	
	/**
	 * Ends with an underscore, so a further part can be joined directly. For example, appending
	 * "X64" gives "WINPE_DRIVERS_COUNT_X64".
	 */
	public static final String WINPE_DRIVERS_COUNT = "WINPE_DRIVERS_COUNT_";
	
	public static final String PASSCODE_SUCCESS = "PASSCODE_SUCCESS";
	public static final String PASSCODE_FAILED = "PASSCODE_FAILED";
	public static final String USER_CRED_FAILED = "USER_CRED_FAILED";
	public static final String USER_CRED_SUCCESS = "USER_CRED_SUCCESS";
	
	public static final String DIRECT_DEPLOYMENT_SUCCESS = "DIRECT_DEPLOYMENT_SUCCESS";
	public static final String DIRECT_DEPLOYMENT_FAILED = "DIRECT_DEPLOYMENT_FAILED";
	public static final String SHRINK_DEPLOYMENT_SUCCESS = "SHRINK_DEPLOYMENT_SUCCESS";
	public static final String SHRINK_DEPLOYMENT_FAILED = "SHRINK_DEPLOYMENT_FAILED";
	public static final String STANDALONE_DEPLOYMENT_SUCCESS = "STANDALONE_DEPLOYMENT_SUCCESS";
	public static final String STANDALONE_DEPLOYMENT_FAILED = "STANDALONE_DEPLOYMENT_FAILED";
	public static final String DEPLOYMENT_TASK_CREATED = "DEPLOYMENT_TASK_CREATED";
	public static final String DEPLOYMENT_TASK_MODIFIED = "DEPLOYMENT_TASK_MODIFIED";
	
	public static final String EXTENDED_TRIAL_LICENSE_APPLIED = "EXTENDED_TRIAL_LICENSE_APPLIED";

	public static final String MACHINE_SETTING_ADDED = "MACHINE_SETTING_ADDED";
	public static final String MACHINE_SETTING_DEPLOYMENT_STARTED = "MACHINE_SETTING_DEPLOYMENT_STARTED";
	public static final String MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL = "MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL";

	public static final String UNICAST_TASK_COUNT = "UNICAST_TASK_COUNT";
	public static final String SCHEDULED_TASK_CREATED_COUNT = "SCHEDULED_TASK_CREATED_COUNT";
	public static final String INSTANT_TASK_CREATED_COUNT = "INSTANT_TASK_CREATED_COUNT";
	public static final String INSTANT_TASK_DEPLOYMENT_COUNT = "INSTANT_TASK_DEPLOYMENT_COUNT";
	public static final String WOL_ENABLED_TASK_CREATED_COUNT = "WOL_ENABLED_TASK_CREATED_COUNT";
	public static final String WOL_ENABLED_TARGET_COUNT = "WOL_ENABLED_TARGET_COUNT";
	public static final String WOL_ENABLED_TARGET = "WOL_ENABLED_TARGET";

	public static final String PE_MEDIA_BOOTED = "PE_MEDIA_BOOTED";
	public static final String STATIC_IP_CONFIGURED = "STATIC_IP_CONFIGURED";
	public static final String MEDIA_FILE_NOT_FOUND = "MEDIA_FILE_NOT_FOUND";
	
	public static final String MEDIA_MODIFY_FAILED = "MEDIA_MODIFY_FAILED";
	public static final String MEDIA_UPDATE_FAILED = "MEDIA_UPDATE_FAILED";
	
	public static final String PXE_ZIP_CREATION_FAILED = "PXE_ZIP_CREATION_FAILED";
	public static final String ISO_FILE_CREATION_FAILED = "ISO_FILE_CREATION_FAILED";
	public static final String COPY_TO_USB_FAILED = "COPY_TO_USB_FAILED";
	
	/**
	 * The values from LOCAL_USER through MBR_TO_GPT end with an underscore, and those from
	 * PARTITION_DEPLOYMENT on do not. Only the first group leaves a separator for an appended
	 * part: for example, LOCAL_USER followed by "COUNT" gives "LOCAL_USER_COUNT", which is the
	 * same text as LOCAL_USER_COUNT further down.
	 */
	public static final String LOCAL_USER = "LOCAL_USER_";
	public static final String DOMAIN_USER = "DOMAIN_USER_";
	public static final String OU = "OU_";
	public static final String COMPUTER_NAME_CHANGE = "COMPUTER_NAME_CHANGE_";
	public static final String DOMAIN_CHANGE = "DOMAIN_CHANGE_";
	public static final String PACKAGE = "PACKAGE_";
	public static final String SID_CHANGE = "SID_CHANGE_";
	public static final String MBR_TO_GPT = "MBR_TO_GPT_";
	public static final String PARTITION_DEPLOYMENT = "PARTITION_DEPLOYMENT";
	public static final String RETAIN_SID = "RETAIN_SID";
	public static final String GENERATE_UNIQUE_SID = "GENERATE_UNIQUE_SID";
	public static final String USER_INPUT_SID = "USER_INPUT_SID";
	public static final String COMPUTER_COUNT = "COMPUTER_COUNT";
	public static final String DRIVER_COLLECTION_DC_AGENT = "DRIVER_COLLECTION_DC_AGENT";
	public static final String DEPLOYMENT_DRIVER_INSTALLATION = "DEPLOYMENT_DRIVER_INSTALLATION";
	public static final String DRIVER_COLLECTION_STATUS = "DRIVER_COLLECTION_STATUS";
	
	public static final String COMPUTER_NAME_PATTERN = "COMPUTER_NAME_PATTERN";
	public static final String MODEL_COUNT = "MODEL_COUNT";
	
	public static final String OSD_RO_ENABLED = "OSD_RO_ENABLED";
	public static final String OSD_RO_DISABLED = "OSD_RO_DISABLED";
	
	public static final String IMAGE_REPO_ADDED = "IMAGE_REPO_ADDED";
	public static final String DS_INSTALL_SUCCESS = "DS_INSTALL_SUCCESS";
	public static final String DS_UNINSTALL_SUCCESS = "DS_UNINSTALL_SUCCESS";
	public static final String DS_INSTALL_FAILED = "DS_INSTALL_FAILED";
	public static final String DS_UNINSTALL_FAILED = "DS_UNINSTALL_FAILED";
	public static final String IMAGE_REPLICATION_SUCCESS = "IMAGE_REPLICATION_SUCCESS";
	/**
	 * IMAGE_REPLICATION_SUCCESS is a prefix of IMAGE_REPLICATION_SUCCESS_MANUALLY, so a startsWith
	 * test for the first matches both. Use equals when the two must be told apart.
	 */
	public static final String IMAGE_REPLICATION_SUCCESS_MANUALLY = "IMAGE_REPLICATION_SUCCESS_MANUALLY";
	public static final String MANUAL_IMAGE_CREATOR_BROWSER_INVOKE_SUCCESS = "MANUAL_IMAGE_CREATOR_BROWSER_INVOKE_SUCCESS";
	public static final String IMAGE_REPLICATION_FAILED = "IMAGE_REPLICATION_FAILED";
	/**
	 * This value ends with an underscore and takes an appended part, while IMAGE_COUNT_BY_RO and
	 * IMAGE_COUNT_BY_REPO are complete keys with none.
	 */
	public static final String IMAGE_REPO_COUNT_BY_RO = "IMAGE_REPO_COUNT_BY_RO_";
	public static final String IMAGE_COUNT_BY_RO = "IMAGE_COUNT_BY_RO";
	public static final String IMAGE_COUNT_BY_REPO = "IMAGE_COUNT_BY_REPO";
	public static final String SHRINK_SUCCESS = "SHRINK_SUCCESS";
	public static final String SHRINK_FAILED = "SHRINK_FAILED";
	public static final String SHRINK_REVERT_SUCCESS = "SHRINK_REVERT_SUCCESS";
	public static final String SHRINK_REVERT_FAILED = "SHRINK_REVERT_FAILED";
	/**
	 * SHRUNK_IMAGE is a prefix of both SHRUNK_IMAGE_SUCCESS and SHRUNK_IMAGE_FAILED, so a
	 * startsWith test for SHRUNK_IMAGE matches all three values.
	 */
	public static final String SHRUNK_IMAGE = "SHRUNK_IMAGE";
	public static final String SHRUNK_IMAGE_SUCCESS = "SHRUNK_IMAGE_SUCCESS";
	public static final String SHRUNK_IMAGE_FAILED = "SHRUNK_IMAGE_FAILED";
	
	public static final String DRIVER_REPLICATION_SUCCESS = "DRIVER_REPLICATION_SUCCESS";
	/**
	 * The text of DRIVER_REPLICATION_FAILED is identical to DRIVER_REPLICATION_FAILED_STATUS,
	 * which the driver status map returns for code 2. Once either is stored as a string, the two
	 * cannot be told apart.
	 */
	public static final String DRIVER_REPLICATION_FAILED = "DRIVER_REPLICATION_FAILED";
	/**
	 * Ends with an underscore for an appended part, unlike PACKAGE_COUNT_BY_RO, which has no
	 * trailing separator.
	 */
	public static final String DRIVER_REPL_COUNT_BY_RO = "DRIVER_REPL_COUNT_BY_RO_";
	public static final String DRIVER_REPO_SIZE = "DRIVER_REPO_SIZE";
	public static final String BLOCKED_DRIVER_COUNT = "BLOCKED_DRIVER_COUNT";
	/**
	 * Ends with an underscore, so a class name or number can be appended directly after it.
	 */
	public static final String BLOCKED_DRIVER_CLASS = "BLOCKED_DRIVER_CLASS_";
	
	public static final String LOCAL_OFFICE_DRIVER_SIZE = "LOCAL_OFFICE_DRIVER_SIZE";
	public static final String REMOTE_OFFICE_DRIVER_SIZE = "REMOTE_OFFICE_DRIVER_SIZE";
	
	public static final String LOCAL_OFFICE_DEPLOYMENT_SUCCESS = "LOCAL_OFFICE_DEPLOYMENT_SUCCESS";
	public static final String LOCAL_OFFICE_DEPLOYMENT_FAILED = "LOCAL_OFFICE_DEPLOYMENT_FAILED";
	public static final String REMOTE_OFFICE_DEPLOYMENT_SUCCESS = "REMOTE_OFFICE_DEPLOYMENT_SUCCESS";
	public static final String REMOTE_OFFICE_DEPLOYMENT_FAILED = "REMOTE_OFFICE_DEPLOYMENT_FAILED";
	
	public static final String MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT = "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT";
	public static final String MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT_AD_CHECK = "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT_AD_CHECK";
	public static final String MANUAL_COMPUTER_NAME_TEMPLATE_COUNT = "MANUAL_COMPUTER_NAME_TEMPLATE_COUNT";
	
	/**
	 * REMOTE_OFFICE_IMAGE here, and REMOTE_OFFICE_AGENT below, are prefixes of their own success
	 * and failure keys, so a startsWith test for the shorter value matches all three keys in its
	 * group.
	 */
	public static final String LOCAL_OFFICE_IMAGE = "LOCAL_OFFICE_IMAGE";
	
	public static final String REMOTE_OFFICE_IMAGE = "REMOTE_OFFICE_IMAGE";
	public static final String REMOTE_OFFICE_IMAGE_SUCEESS = "REMOTE_OFFICE_IMAGE_SUCCESS";
	public static final String REMOTE_OFFICE_IMAGE_FAILED = "REMOTE_OFFICE_IMAGE_FAILED";
	
	public static final String REMOTE_OFFICE_AGENT = "REMOTE_OFFICE_AGENT";
	public static final String REMOTE_OFFICE_AGENT_SUCCESS = "REMOTE_OFFICE_AGENT_SUCCESS";
	public static final String REMOTE_OFFICE_AGENT_FAILED = "REMOTE_OFFICE_AGENT_FAILED";
	

	public static final String AUTOMATED_DRIVER_SHARE_ERROR = "AUTOMATED_DRIVER_SHARE_ERROR";
	public static final String MANUAL_DRIVER_SHARE_ERROR = "MANUAL_DRIVER_SHARE_ERROR";
	public static final String SHARE_ERROR = "SHARE_ERROR";
	public static final String IMAGE_CREATOR_SHARE_ERROR = "IMAGE_CREATOR_SHARE_ERROR";
	public static final String SHARE_REPO_NOT_ENOUGH_SPACE = "SHARE_REPO_NOT_ENOUGH_SPACE";
	public static final String IMAGE_CREATOR_SHARE_SUCCESS = "IMAGE_CREATOR_SHARE_SUCCESS";
	public static final String SHARE_WITH_IP_COUNT = "SHARE_WITH_IP_COUNT";
	public static final String SHARE_WITH_FQDN_COUNT = "SHARE_WITH_FQDN_COUNT";
	public static final String SHARE_WITH_COMPUTER_NAME_COUNT = "SHARE_WITH_COMPUTER_NAME_COUNT";
	public static final String SHARE_ACCESS_USING_IP_COUNT = "SHARE_ACCESS_USING_IP_COUNT";
	public static final String SHARE_ACCESS_USING_FQDN_COUNT = "SHARE_ACCESS_USING_FQDN_COUNT";
	public static final String SHARE_ACCESS_USING_COMPUTER_NAME_COUNT = "SHARE_ACCESS_USING_COMPUTER_NAME_COUNT";
	public static final String CREATE_SHARE_ERROR = "CREATE_SHARE_ERROR";
	public static final String CREATE_SUCCESS = "CREATE_SUCCESS";
	
	
	public static final String PACKAGE_REPLICATION_SUCCESS = "PACKAGE_REPLICATION_SUCCESS";
	public static final String PACKAGE_REPLICATION_FAILED = "PACKAGE_REPLICATION_FAILED";
	public static final String PACKAGE_COUNT_BY_RO = "PACKAGE_COUNT_BY_RO";
	
	/**
	 * These values are "BACKUP_" and "RESTORE_" without a USMT part, and they end with an
	 * underscore for an appended part. This differs from the complete keys that follow, which all
	 * start with USMT_ or name a count.
	 */
	public static final String USMT_BACKUP = "BACKUP_";
	public static final String USMT_RESTORE = "RESTORE_";
	public static final String DOMAIN_USER_COUNT = "DOMAIN_USER_COUNT";
	public static final String LOCAL_USER_COUNT = "LOCAL_USER_COUNT";
	public static final String USMT_BACKUP_OS = "USMT_BACKUP_OS";
	public static final String USMT_RESTORE_OS = "USMT_RESTORE_OS";
	public static final String USMT_BACKUP_SUCCESS = "USMT_BACKUP_SUCCESS";
	public static final String USMT_BACKUP_SUCCESS_LO = "USMT_BACKUP_SUCCESS_LO";
	public static final String USMT_BACKUP_SUCCESS_RO = "USMT_BACKUP_SUCCESS_RO";
	public static final String USMT_BACKUP_FAILED = "USMT_BACKUP_FAILED";
	public static final String USMT_BACKUP_FAILED_LO = "USMT_BACKUP_FAILED_LO";
	public static final String USMT_BACKUP_FAILED_RO = "USMT_BACKUP_FAILED_RO";
	public static final String USMT_AGENT_INSTALL_STATUS = "USMT_AGENT_INSTALL_STATUS";
	public static final String USMT_AGENT_INSTALL_FAILED = "USMT_AGENT_INSTALL_FAILED";
	public static final String USMT_RESTORE_SUCCESS = "USMT_RESTORE_SUCCESS";
	public static final String USMT_RESTORE_SUCCESS_LO = "USMT_RESTORE_SUCCESS_LO";
	public static final String USMT_RESTORE_SUCCESS_RO = "USMT_RESTORE_SUCCESS_RO";
	public static final String USMT_RESTORE_FAILED = "USMT_RESTORE_FAILED";
	public static final String USMT_RESTORE_FAILED_LO = "USMT_RESTORE_FAILED_LO";
	public static final String USMT_RESTORE_FAILED_RO = "USMT_RESTORE_FAILED_RO";
	public static final String USER_PROFILE_MIGRATION = "USER_PROFILE_MIGRATION";
	public static final String USMT_DEPLOYMENT_COUNT = "USMT_DEPLOYMENT_COUNT";
	public static final String USMT_USER_SETTINGS_ALL_USERS = "USMT_USER_SETTINGS_ALL_USERS";
	public static final String USMT_USER_SETTINGS_ONLY_DOMAIN_USERS = "USMT_USER_SETTINGS_ONLY_DOMAIN_USERS";
	public static final String USMT_USER_SETTINGS_ONLY_LOCAL_USERS = "USMT_USER_SETTINGS_ONLY_LOCAL_USERS";
	/**
	 * These are only four labels. No size limits are stored here, so the values that decide which
	 * label applies are not part of this class.
	 */
	public static final String USMT_FILE_SIZE_LESS_THAN_1GB = "USMT_FILE_SIZE_LESS_THAN_1GB";
	public static final String USMT_FILE_SIZE_BETWEEN_1GB_AND_5GB = "USMT_FILE_SIZE_BETWEEN_1GB_AND_5GB";
	public static final String USMT_FILE_SIZE_BETWEEN_5GB_AND_10GB = "USMT_FILE_SIZE_BETWEEN_5GB_AND_10GB";
	public static final String USMT_FILE_SIZE_MORE_THAN_10GB = "USMT_FILE_SIZE_MORE_THAN_10GB";
	/**
	 * The encryption values start with ENC_TYPE_ rather than USMT_, and
	 * USMT_ENCRYPTION_NOT_SUPPORTED is just "NOT_SUPPORTED". A search for stored keys must use
	 * these values, not the field names.
	 */
	public static final String USMT_NO_ENCRYPTION = "ENC_TYPE_NONE";
	public static final String USMT_ENCRYPTION_TYPE_3DES = "ENC_TYPE_3DES";
	public static final String USMT_ENCRYPTION_TYPE_3DES_112 = "ENC_TYPE_3DES_112";
	public static final String USMT_ENCRYPTION_TYPE_AES = "ENC_TYPE_AES";
	public static final String USMT_ENCRYPTION_TYPE_AES_128 = "ENC_TYPE_AES_128";
	public static final String USMT_ENCRYPTION_TYPE_AES_192 = "ENC_TYPE_AES_192";
	public static final String USMT_ENCRYPTION_TYPE_AES_256 = "ENC_TYPE_AES_256";
	public static final String USMT_ENCRYPTION_NOT_SUPPORTED = "NOT_SUPPORTED";
	public static final String USMT_COMPONENT_ZIP_CREATION_SUCCESS = "USMT_COMPONENT_ZIP_CREATION_SUCCESS";
	public static final String USMT_COMPONENT_ZIP_CREATION_FAILURE = "USMT_COMPONENT_ZIP_CREATION_FAILURE";

	public static final String DUPLICATE_REPOSITORY_COUNT = "DUPLICATE_REPOSITORY_COUNT";
	
	public static final String SD_TASK_CREATION_SUCCESS = "SD_TASK_CREATION_SUCCESS";
	public static final String SD_TASK_CREATION_FAILED = "SD_TASK_CREATION_FAILED";
	/**
	 * The three SD_TASK prefixes end with an underscore for an appended part, unlike
	 * SD_TASK_CREATION_SUCCESS and SD_TASK_CREATION_FAILED above them.
	 */
	public static final String SD_TASK_TOOL_CREATION = "SD_TASK_TOOL_CREATION_";
	public static final String SD_TASK_MEDIA_MODIFY = "SD_TASK_MEDIA_MODIFY_";
	public static final String SD_TASK_MEDIA_DOWNLOAD = "SD_TASK_MEDIA_DOWNLOAD_";
	
	public static final String SD_DEPLOYED_IMAGE_LOCAL = "SD_DEPLOYED_IMAGE_LOCAL";
	public static final String SD_DEPLOYED_IMAGE_NETWORK = "SD_DEPLOYED_IMAGE_NETWORK";
	public static final String SD_DEPLOYED_DRIVER_LOCAL = "SD_DEPLOYED_DRIVER_LOCAL";
	public static final String SD_DEPLOYED_DRIVER_NETWORK = "SD_DEPLOYED_DRIVER_NETWORK";
	/**
	 * The stored text is "SD_TASK_MAC_SETTINGS", and on the next line "SD_TASK_MAC_ADDRESS",
	 * without the _ADDED_COUNT ending of the field names, so look up stored data by these values.
	 */
	public static final String SD_TASK_MAC_SETTINGS_ADDED_COUNT = "SD_TASK_MAC_SETTINGS";
	public static final String SD_TASK_MAC_ADDRESS_ADDED_COUNT = "SD_TASK_MAC_ADDRESS";
	
	/**
	 * Codes 0 to 2 line up by name and order with the three string prefixes
	 * MAC_SERIAL_NUMBER_NOT_MATCHED, MAC_MATCHED and SERIAL_NUMBER_MATCHED. No code in this class
	 * links a number to its prefix, so a new status needs both an entry here and a matching
	 * prefix.
	 */
	public static final int MAC_SERIAL_NUMBER_NOT_MATCHED_STATUS = 0;
	public static final int MAC_MATCHED_STATUS = 1;
	public static final int SERIAL_NUMBER_MATCHED_STATUS = 2;
	
	/**
	 * Codes 0 to 5 line up by name and order with the six OSD_DIRECT_DEPLOY string prefixes.
	 * Nothing in this class connects the two lists, so adding or renumbering a status means
	 * keeping both in step.
	 */
	public static final int OSD_DIRECT_DEPLOY_NOT_SELECTED_STATUS = 0;
	public static final int OSD_DIRECT_DEPLOY_SELECTED_STATUS = 1;
	public static final int OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED_STATUS = 2;
	public static final int OSD_DIRECT_DEPLOY_VIEW_DOC_STATUS = 3;
	public static final int OSD_DIRECT_DEPLOY_NO_ACCESS_STATUS = 4;
	public static final int OSD_DIRECT_DEPLOY_VIEW_DOC_AND_NO_ACCESS_STATUS = 5;
	
	/**
	 * Each prefix ends with an underscore. For example, MAC_MATCHED followed by "COUNT" gives
	 * "MAC_MATCHED_COUNT".
	 */
	public static final String MAC_SERIAL_NUMBER_NOT_MATCHED = "MAC_SERIAL_NUMBER_NOT_MATCHED_";
	public static final String MAC_MATCHED = "MAC_MATCHED_";
	public static final String SERIAL_NUMBER_MATCHED = "SERIAL_NUMBER_MATCHED_";
	
	/**
	 * OSD_DIRECT_DEPLOY_VIEW_DOC is a prefix of both VIEW_DOC_AND keys, so a startsWith test for
	 * it matches three values. Only equals separates them.
	 */
	public static final String OSD_DIRECT_DEPLOY_NOT_SELECTED = "OSD_DIRECT_DEPLOY_NOT_SELECTED_";
	public static final String OSD_DIRECT_DEPLOY_SELECTED = "OSD_DIRECT_DEPLOY_SELECTED_";
	public static final String OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED = "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_SELECTED_";
	public static final String OSD_DIRECT_DEPLOY_VIEW_DOC = "OSD_DIRECT_DEPLOY_VIEW_DOC_";
	public static final String OSD_DIRECT_DEPLOY_NO_ACCESS = "OSD_DIRECT_DEPLOY_NO_ACCESS_";
	public static final String OSD_DIRECT_DEPLOY_VIEW_DOC_AND_NO_ACCESS = "OSD_DIRECT_DEPLOY_VIEW_DOC_AND_NO_ACCESS_";
	
	public static final String AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_SUCCESS = "AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_SUCCESS";
	public static final String MEDIA_CREATED_WITH_BOTH_DRIVERS = "MEDIA_CREATED_WITH_BOTH_DRIVERS";
	public static final String VENDOR_DRIVER_FAILED_TO_ADDED_TO_MEDIA = "VENDOR_DRIVER_FAILED_TO_ADDED_TO_MEDIA";
	public static final String VENDOR_DRIVER_ADDED_TO_MEDIA = "VENDOR_DRIVER_ADDED_TO_MEDIA";
	public static final String VENDOR_DRIVER_FILE_UPLOAD_FAILED = "VENDOR_DRIVER_FILE_UPLOAD_FAILED";
	public static final String AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_FAILED = "AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_FAILED";
	public static final String VENDOR_DRIVER_FILE_DELETE_SUCCESS = "VENDOR_DRIVER_FILE_DELETE_SUCCESS";
	public static final String VENDOR_DRIVER_FILE_DOWNLOAD_RETRY_SUCCESS = "VENDOR_DRIVER_FILE_DOWNLOAD_RETRY_SUCCESS";
	public static final String VENDOR_DRIVER_FILE_UPLOAD_SUCCESS = "VENDOR_DRIVER_FILE_UPLOAD_SUCCESS";
	public static final String MEDIA_CREATED_WITH_REPOSITORY_DRIVERS_ONLY = "MEDIA_CREATED_WITH_REPOSITORY_DRIVERS_ONLY";
	public static final String VENDOR_DRIVER_EXTRACTION_FAILED = "VENDOR_DRIVER_EXTRACTION_FAILED";
	public static final String VENDOR_DRIVER_404_FILE_NOT_FOUND = "VENDOR_DRIVER_404_FILE_NOT_FOUND";
	public static final String INTERNET_OR_VENDOR_DRIVER_HOST_NOT_FOUND = "INTERNET_OR_VENDOR_DRIVER_HOST_NOT_FOUND";
	public static final String INVALID_DOWNLOAD_CHECKSUM = "INVALID_DOWNLOAD_CHECKSUM";
	
	public static final String BULK_TEMPLATE_MODIFIED_SUCCESS_COUNT = "BULK_TEMPLATE_MODIFIED_SUCCESS_COUNT";
	public static final String BULK_TEMPLATE_MODIFICATION_FAILED_COUNT = "BULK_TEMPLATE_MODIFICATION_FAILED_COUNT";
	public static final String SERIAL_NUMBER_PATTERN_COUNT = "SERIAL_NUMBER_PATTERN_COUNT";
	public static final String DEVICE_TYPE_PATTERN_COUNT = "DEVICE_TYPE_PATTERN_COUNT";
	public static final String RO_CODE_PATTERN_COUNT = "RO_CODE_PATTERN_COUNT";
	public static final String SERIAL_DEVICE_PATTERN_COUNT = "SERIAL_DEVICE_PATTERN_COUNT";
	public static final String SERIAL_RO_CODE_PATTERN_COUNT = "SERIAL_RO_CODE_PATTERN_COUNT";
	public static final String DEVICE_RO_CODE_PATTERN_COUNT = "DEVICE_RO_CODE_PATTERN_COUNT";
	public static final String SERIAL_DEVICE_RO_PATTERN_COUNT = "SERIAL_DEVICE_RO_PATTERN_COUNT";
	public static final String WITHOUT_PATTERN_COUNT = "WITHOUT_PATTERN_COUNT";
	/**
	 * The value is the general text "REQUEST_" with an underscore for an appended part, and it is
	 * unrelated in text to COMPUTER_NAME_PATTERN above.
	 */
	public static final String COMPUTER_NAME_PATTERN_REQUEST = "REQUEST_";

	/**
	 * ZTD counters for local and remote office place LO or RO before _COUNT inside the key. This
	 * differs from the LOCAL_OFFICE and REMOTE_OFFICE suffixes, which are appended at the end.
	 */
	public static final String ZTD_COMPONENT_INSTALLATION_SUCCESS_RO_COUNT = "ZTD_COMPONENT_INSTALLATION_SUCCESS_RO_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_FAILED_RO_COUNT = "ZTD_COMPONENT_INSTALLATION_FAILED_RO_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_SUCCESS_LO_COUNT = "ZTD_COMPONENT_INSTALLATION_SUCCESS_LO_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT = "ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_COPY_FAILED = "ZTD_COMPONENT_INSTALLATION_COPY_FAILED";
	public static final String ZTD_COMPONENT_INSTALLATION_COPY_SUCCESS = "ZTD_COMPONENT_INSTALLATION_COPY_SUCCESS";
	public static final String ZTD_COMPONENT_INSTALLATION_COPY_INITIATED_COUNT = "ZTD_COMPONENT_INSTALLATION_COPY_INITIATED_COUNT";
	public static final String ZTD_MEDIA_DOWNLOAD_INITIATED_COUNT = "ZTD_MEDIA_DOWNLOAD_INITIATED_COUNT";
	public static final String ZTD_MEDIA_DOWNLOAD_SUCCESS_COUNT = "ZTD_MEDIA_DOWNLOAD_SUCCESS_COUNT";
	public static final String ZTD_MEDIA_DOWNLOAD_FAILED_COUNT = "ZTD_MEDIA_DOWNLOAD_FAILED_COUNT";
	public static final String ZTD_MEDIA_DOWNLOAD_SUCCESS_TO_INITIATE_MEDIA_BOOT = "ZTD_MEDIA_DOWNLOAD_SUCCESS_TO_INITIATE_MEDIA_BOOT";
	public static final String ZTD_MEDIA_BOOT_SUCCESS_COUNT = "ZTD_MEDIA_BOOT_SUCCESS_COUNT";
	public static final String ZTD_MEDIA_BOOT_FAILED_COUNT = "ZTD_MEDIA_BOOT_FAILED_COUNT";
	public static final String ZTD_MEDIA_BOOT_SUCCESS_TO_INITIATE_DEPLOYMENT = "ZTD_MEDIA_BOOT_SUCCESS_TO_INITIATE_DEPLOYMENT";
	public static final String ZTD_DEPLOYMENT_SUCCESS = "ZTD_DEPLOYMENT_DEPLOYMENT_SUCCESS";
	public static final String ZTD_DEPLOYMENT_FAILED = "ZTD_DEPLOYMENT_FAILED";
	public static final String ZTD_CONNECT_TARGET_FAILED = "ZTD_CONNECT_TARGET_FAILED";
	public static final String ZTD_COMPONENT_MANUAL_DOWNLOAD_LO_COUNT = "ZTD_COMPONENT_MANUAL_DOWNLOAD_LO_COUNT";
	public static final String ZTD_COMPONENT_MANUAL_DOWNLOAD_RO_COUNT = "ZTD_COMPONENT_MANUAL_DOWNLOAD_RO_COUNT";
	public static final String ZTD_COMPONENT_ZIP_CREATION_SUCCESS = "ZTD_COMPONENT_ZIP_CREATION_SUCCESS";
	public static final String ZTD_COMPONENT_ZIP_CREATION_FAILURE = "ZTD_COMPONENT_ZIP_CREATION_FAILURE";
	public static final String ZTD_ADD_TARGET_WITH_AD_DOMAIN_COUNT = "ZTD_ADD_TARGET_WITH_AD_DOMAIN_COUNT";
	public static final String ZTD_ADD_TARGET_WITH_WG_DOMAIN_COUNT = "ZTD_ADD_TARGET_WITH_WG_DOMAIN_COUNT";
	public static final String ZTD_ADD_TARGET_WITH_SERIAL_NO = "ZTD_ADD_TARGET_WITH_SERIAL_NO";
	public static final String ZTD_ADD_TARGET_WITH_MAC = "ZTD_ADD_TARGET_WITH_MAC";
	public static final String ZTD_ADD_TARGET_WITH_IP = "ZTD_ADD_TARGET_WITH_IP";
	public static final String ZTD_ADD_TARGET_WITH_MAC_SERIAL_NO_AND_IP = "ZTD_ADD_TARGET_WITH_MAC_SERIAL_NO_AND_IP";
	public static final String ZTD_ADD_TARGET_USING_IMPORT_COUNT = "ZTD_ADD_TARGET_USING_IMPORT_COUNT";
	/**
	 * The stored texts are "ZTD_IMPORT_SUCCESS" and "ZTD_IMPORT_FAILED_COUNT", neither of which
	 * contains TARGET. Look up stored data by these values, not the field names.
	 */
	public static final String ZTD_IMPORT_TARGET_SUCCESS_COUNT = "ZTD_IMPORT_SUCCESS";
	public static final String ZTD_IMPORT_TARGET_FAILED_COUNT = "ZTD_IMPORT_FAILED_COUNT";
	public static final String ZTD_TASK_CREATION_SUCCESS_LO_COUNT = "ZTD_TASK_CREATION_SUCCESS_LO_COUNT";
	public static final String ZTD_TASK_CREATION_SUCCESS_RO_COUNT = "ZTD_TASK_CREATION_SUCCESS_RO_COUNT";
	public static final String ZTD_TASK_MODIFY_SUCCESS = "ZTD_TASK_MODIFY_SUCCESS";
	public static final String ZTD_TASK_MODIFY_FAILED = "ZTD_TASK_MODIFY_FAILED";
	public static final String ZTD_TASK_START_DEPLOY = "ZTD_TASK_START_DEPLOY";
	public static final String ZTD_COMPONENT_INITIATED_THROUGH_DC = "ZTD_COMPONENT_INITIATED_THROUGH_DC";
	public static final String ZTD_COMPONENT_INSTALLATION_INITIATED_COUNT = "ZTD_COMPONENT_INSTALLATION_INITIATED_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_INITIATED_RO_COUNT = "ZTD_COMPONENT_INSTALLATION_INITIATED_RO_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_INITIATED_LO_COUNT = "ZTD_COMPONENT_INSTALLATION_INITIATED_LO_COUNT";
	public static final String ZTD_COMPONENT_INSTALLATION_CONFLICT_COUNT = "ZTD_COMPONENT_INSTALLATION_CONFLICT_COUNT";
	public static final String ZTD_RETRY_COMPONENT_INSTALLATION = "ZTD_RETRY_COMPONENT_INSTALLATION";
	public static final String ZTD_RETRY_MEDIA_BOOTING = "ZTD_RETRY_MEDIA_BOOTING";
	public static final String ZTD_MEDIA_REPLICATION_INITIATED_COUNT = "ZTD_MEDIA_REPLICATION_INITIATED_COUNT";
	public static final String ZTD_MEDIA_REPLICATION_SUCCESS = "ZTD_MEDIA_REPLICATION_SUCCESS";
	public static final String ZTD_MEDIA_REPLICATION_STARTED = "ZTD_MEDIA_REPLICATION_STARTED";
	public static final String ZTD_MEDIA_REPLICATION_FAILURE = "ZTD_MEDIA_REPLICATION_FAILURE";
	/**
	 * The value starts with the full text of ZTD_MEDIA_REPLICATION_FAILURE, so a startsWith test
	 * for that key also matches this timeout variant.
	 */
	public static final String ZTD_MEDIA_REPLICATION_TIMEOUT_FAILURE = "ZTD_MEDIA_REPLICATION_FAILURE_WITH_TIMEOUT";
	public static final String ZTD_MEDIA_REPLICATION_STOPPED = "ZTD_MEDIA_REPLICATION_STOPPED";
	public static final String ZTD_MEDIA_BOOT_CONFLICT = "ZTD_MEDIA_BOOT_CONFLICT";
	public static final String ZTD_MULTICAST_TYPE_TASK = "ZTD_MULTICAST_TYPE_TASK";
	public static final String ZTD_UNICAST_TYPE_TASK = "ZTD_UNICAST_TYPE_TASK ";
	public static final String ZTD_SCHEDULED_ONCE_TASK = "ZTD_SCHEDULED_ONCE_TASK";
	public static final String ZTD_SCHEDULED_REPEATED_TASK = "ZTD_SCHEDULED_REPEATED_TASK";
	public static final String ZTD_PXE_MEDIA_TASK_COUNT = "ZTD_PXE_MEDIA_TASK_COUNT";
	public static final String ZTD_USB_MEDIA_TASK_COUNT = "ZTD_USB_MEDIA_TASK_COUNT";
	public static final String ZTD_ISO_MEDIA_TASK_COUNT = "ZTD_ISO_MEDIA_TASK_COUNT";
	public static final String ZTD_AGENT_WEBSOCKET_LIVE_COUNT = "ZTD_AGENT_WEBSOCKET_LIVE_COUNT";
	public static final String ZTD_TASK_TARGET_COUNT = "ZTD_TASK_TARGET_COUNT";
	/**
	 * Start, stop and failure counts for local and remote office follow the same pattern, with LO
	 * or RO placed before _COUNT.
	 */
	public static final String PXE_SERVICE_STOP_LO_COUNT = "PXE_SERVICE_STOP_LO_COUNT";
	public static final String PXE_SERVICE_START_LO_COUNT = "PXE_SERVICE_START_LO_COUNT";
	public static final String PXE_SERVICE_START_RO_COUNT = "PXE_SERVICE_START_RO_COUNT";
	public static final String PXE_SERVICE_STOP_RO_COUNT = "PXE_SERVICE_STOP_RO_COUNT";
	public static final String PXE_SERVICE_INSTALL_RO_COUNT = "PXE_SERVICE_INSTALL_RO_COUNT";
	public static final String PXE_SERVICE_UNINSTALL_RO_COUNT = "PXE_SERVICE_UNINSTALL_RO_COUNT";
	public static final String PXE_SERVICE_FAILED_RO_COUNT = "PXE_SERVICE_FAILED_RO_COUNT";
	public static final String PXE_SERVICE_FAILED_PORT_69 = "PXE_SERVICE_FAILED_PORT_69";
	
	
	/**
	 * Source codes 1 and 2 form their own small group. They overlap numerically with module IDs
	 * and the status codes above, so they are only meaningful where this group is expected.
	 */
	public static final int FROM_TEMPLATE_CREATION = 1;
	public static final int FROM_COMPUTER_NAME_REQUEST = 2;
	
	public static final String LOCKED_DEPLOYMENT_UNBLOCK_FROM_ADMIN = "LOCKED_DEPLOYMENT_UNBLOCK_FROM_ADMIN";
	public static final String LOCKED_DEPLOYMENT_AUTO_UNBLOCK = "LOCKED_DEPLOYMENT_AUTO_UNBLOCK";
	public static final String DEPLOYMENT_BLOCKED_FROM_DEPLOYMENT_AGENT = "DEPLOYMENT_BLOCKED_FROM_DEPLOYMENT_AGENT";
	public static final String DEPLOYMENT_BLOCKED_FROM_SD_TOOL = "DEPLOYMENT_BLOCKED_FROM_SD_TOOL";
	public static final String ALPHA_NUMERIC_PASSCODE_PATTERN = "ALPHA_NUMERIC_PASSCODE_PATTERN";
	public static final String NUMERIC_PASSCODE_PATTERN = "NUMERIC_PASSCODE_PATTERN";
	public static final String PASSCODE_POLICY_ENABLED = "PASSCODE_POLICY_ENABLED";
	public static final String PASSCODE_POLICY_DISABLED = "PASSCODE_POLICY_DISABLED";
	public static final String FOUR_DIGIT_PASSCODE = "FOUR_DIGIT_PASSCODE";
	public static final String SIX_DIGIT_PASSCODE = "SIX_DIGIT_PASSCODE";
	public static final String DEPLOYMENT_TASK_PASSCODE_FAILED = "DEPLOYMENT_TASK_PASSCODE_FAILED";
	public static final String SD_TASK_PASSCODE_FAILED = "SD_TASK_PASSCODE_FAILED";
	public static final String DEPLOYMENT_TASK_PASSCODE_SUCCESS = "DEPLOYMENT_TASK_PASSCODE_SUCCESS";
	public static final String SD_TASK_PASSCODE_SUCCESS = "SD_TASK_PASSCODE_SUCCESS";
	public static final String DEPLOYMENT_LOCKED_FROM_ADMIN = "DEPLOYMENT_LOCKED_FROM_ADMIN";
	
	/**
	 * PXE_BOOT_DATA is a complete key. The others pair a started, succeeded or failed state, and
	 * the BLOCK_SIZE and WINDOW_SIZE keys repeat the succeed/failed pair for those two settings.
	 */
	public static final String PXE_BOOT_INITIATED = "PXE_BOOT_INITIATED";
	public static final String PXE_BOOT_SUCCEED = "PXE_BOOT_SUCCEED";
	public static final String PXE_BOOT_FAILED = "PXE_BOOT_FAILED";
	public static final String PXE_BOOT_BLOCK_SIZE_SUCCEED = "PXE_BOOT_BLOCK_SIZE_SUCCEED";
	public static final String PXE_BOOT_BLOCK_SIZE_FAILED = "PXE_BOOT_BLOCK_SIZE_FAILED";
	public static final String PXE_BOOT_WINDOW_SIZE_SUCCEED = "PXE_BOOT_WINDOW_SIZE_SUCCEED";
	public static final String PXE_BOOT_WINDOW_SIZE_FAILED = "PXE_BOOT_WINDOW_SIZE_FAILED";
	public static final String PXE_BOOT_DATA = "PXE_BOOT_DATA";
	public static final String BOOT_ENVIRONMENT_SD = "BOOT_ENVIRONMENT_SD";
	public static final String BOOT_ENVIRONMENT_SD_TO_DEFAULT = "BOOT_ENVIRONMENT_SD_TO_DEFAULT";
	/**
	 * The three ZTD boot environment values contain UNICAST, which the field names omit, so the
	 * stored text is longer than the name suggests.
	 */
	public static final String BOOT_ENVIRONMENT_ZTD_PXE = "BOOT_ENVIRONMENT_ZTD_UNICAST_PXE";
	public static final String BOOT_ENVIRONMENT_ZTD_USB = "BOOT_ENVIRONMENT_ZTD_UNICAST_USB";
	public static final String BOOT_ENVIRONMENT_ZTD_ISO = "BOOT_ENVIRONMENT_ZTD_UNICAST_ISO";
	
	public static final String DRIVER_COLLECTION_INITITATED = "DRIVER_COLLECTION_INITIATED";
	public static final String DRIVER_COLLECTION_SKIPPED = "DRIVER_COLLECTION_SKIPPED";
	public static final String DRIVER_COLLECTION_INITIATION_FAILED = "DRIVER_COLLECTION_INITIATION_FAILED";
	public static final String DRIVER_COLLECTION_SUCCEED = "DRIVER_COLLECTION_SUCCEED";

	/**
	 * These values begin with an underscore so they can be appended to an existing key. For
	 * example, "PXE_SERVICE_START" followed by REMOTE_OFFICE gives "PXE_SERVICE_START_RO".
	 */
	public static final String LOCAL_OFFICE = "_LO";
	public static final String REMOTE_OFFICE = "_RO";
	
	public static final String INSTALLED_DEVICE_STATUS_COUNT = "INSTALLED_DEVICE_STATUS_COUNT";
	public static final String INSTALLED_DRIVER_STATUS_COUNT = "INSTALLED_DRIVER_STATUS_COUNT";
	public static final String INSTALLED_DRIVER_ERROR_COUNT = "INSTALLED_DRIVER_ERROR_COUNT";
	public static final String DRIVER_INSTALLATION_TIMED_OUT = "DRIVER_INSTALLATION_TIMED_OUT";
	/**
	 * Fields that end in _STATUS store their text without that ending. For example,
	 * DRIVER_YET_TO_UPDATE_STATUS holds "DRIVER_YET_TO_UPDATE", so compare against the value, not
	 * the name.
	 */
	public static final String DRIVER_YET_TO_UPDATE_STATUS = "DRIVER_YET_TO_UPDATE";
	public static final String DRIVER_YET_TO_INSTALL_STATUS = "DRIVER_YET_TO_INSTALL";
	public static final String DRIVER_MISSED_STATUS = "DRIVER_MISSED";
	public static final String DRIVER_INSTALLED_STATUS = "DRIVER_INSTALLED";
	public static final String DRIVER_REPLICATION_FAILED_STATUS = "DRIVER_REPLICATION_FAILED";
	public static final String DRIVER_UPDATED_STATUS = "DRIVER_UPDATED";
	public static final String DRIVER_ADDED_TO_IMAGE_FROM_REPO_STATUS = "DRIVER_ADDED_TO_IMAGE_FROM_REPO";
	public static final String DRIVER_ADDITION_TO_IMAGE_FAILED_FROM_REPO_STATUS = "DRIVER_ADDITION_TO_IMAGE_FAILED_FROM_REPO";
	public static final String DRIVER_INSTALLATION_FAILED_STATUS = "DRIVER_INSTALLATION_FAILED";
	public static final String DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS_STATUS = "DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS";
	public static final String DRIVER_INSTALLED_FROM_ADK_STATUS = "DRIVER_INSTALLED_FROM_ADK";
	public static final String DRIVER_BETTER_VERSION_INSTALLED_STATUS = "DRIVER_BETTER_VERSION_INSTALLED";
	public static final String DRIVER_INSTALLED_REBOOT_REQUIRED_STATUS = "DRIVER_INSTALLED_REBOOT_REQUIRED";
	public static final String DRIVER_SKIPPED_STATUS = "DRIVER_SKIPPED";
	public static final String DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_STATUS = "DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS";
	public static final String DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED_STATUS = "DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED";
	public static final String DRIVER_INSTALLED_VIA_WINDOWS_UPDATE = "DRIVER_INSTALLED_VIA_WINDOWS_UPDATE";
	public static final String DRIVER_UPDATED_REBOOT_REQUIRED = "DRIVER_UPDATED_REBOOT_REQUIRED";
	public static final String DRIVER_INSTALLATION_UPDATE_SKIPPED_STATUS = "DRIVER_INSTALLATION_UPDATE_SKIPPED";
	
	/**
	 * Holds 20 entries with keys -3 through 16 and no gaps, filled by the static block that
	 * follows. For example, get(4) returns "DRIVER_INSTALLATION_FAILED", while get(17) or get(-4)
	 * returns null because HashMap has no entry there. The key type is Integer, so a Long argument
	 * never matches even when its numeric value does.
	 */
	public static final Map<Integer, String> DRIVER_STATUS_VALUE_MAP = new HashMap<Integer, String>();
	static {
		// The block must stay after the map's declaration. Java runs static initializers in
		// textual order, and reading the field before its declaration is a compile error. Put
		// order does not matter in a HashMap, but repeating a key silently replaces the earlier
		// value with the later one.
		DRIVER_STATUS_VALUE_MAP.put(-3, DRIVER_INSTALLATION_TIMED_OUT);
    	DRIVER_STATUS_VALUE_MAP.put(-2, DRIVER_YET_TO_UPDATE_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(-1, DRIVER_YET_TO_INSTALL_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(0, DRIVER_MISSED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(1, DRIVER_INSTALLED_STATUS);
    	// Code 2 returns the same text as DRIVER_REPLICATION_FAILED, so a caller holding only the
    	// string cannot tell which of the two constants produced it.
    	DRIVER_STATUS_VALUE_MAP.put(2, DRIVER_REPLICATION_FAILED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(3, DRIVER_UPDATED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(4, DRIVER_INSTALLATION_FAILED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(5, DRIVER_ADDED_TO_IMAGE_FROM_REPO_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(6, DRIVER_ADDITION_TO_IMAGE_FAILED_FROM_REPO_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(7, DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(8, DRIVER_INSTALLED_FROM_ADK_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(9, DRIVER_BETTER_VERSION_INSTALLED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(10, DRIVER_INSTALLED_REBOOT_REQUIRED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(11, DRIVER_SKIPPED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(12, DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(13, DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED_STATUS);
    	// Codes 14 to 16 are put in the order 14, 15, 16, but their constants are declared in a
    	// different order above. The map order is what defines the code, not the order of
    	// declaration.
    	DRIVER_STATUS_VALUE_MAP.put(14, DRIVER_INSTALLED_VIA_WINDOWS_UPDATE);
    	DRIVER_STATUS_VALUE_MAP.put(15, DRIVER_INSTALLATION_UPDATE_SKIPPED_STATUS);
    	DRIVER_STATUS_VALUE_MAP.put(16, DRIVER_UPDATED_REBOOT_REQUIRED);
	}
	
	/**
	 * These values mirror the DRIVER_ status strings with a DEVICE_ prefix and without the _STATUS
	 * ending. For example, DEVICE_DRIVER_MISSED_STATUS holds "DEVICE_DRIVER_MISSED".
	 */
	public static final String DEVICE_DRIVER_INSTALLATION_TIMED_OUT = "DEVICE_DRIVER_INSTALLATION_TIMED_OUT";
	public static final String DEVICE_DRIVER_YET_TO_UPDATE_STATUS = "DEVICE_DRIVER_YET_TO_UPDATE";
	public static final String DEVICE_DRIVER_YET_TO_INSTALL_STATUS = "DEVICE_DRIVER_YET_TO_INSTALL";
	public static final String DEVICE_DRIVER_MISSED_STATUS = "DEVICE_DRIVER_MISSED";
	public static final String DEVICE_DRIVER_INSTALLED_STATUS = "DEVICE_DRIVER_INSTALLED";
	public static final String DEVICE_DRIVER_REPLICATION_FAILED_STATUS = "DEVICE_DRIVER_REPLICATION_FAILED";
	public static final String DEVICE_DRIVER_UPDATED_STATUS = "DEVICE_DRIVER_UPDATED";
	public static final String DEVICE_DRIVER_ADDED_TO_IMAGE_FROM_REPO_STATUS = "DEVICE_DRIVER_ADDED_TO_IMAGE_FROM_REPO";
	public static final String DEVICE_DRIVER_ADDITION_TO_IMAGE_FAILED_FROM_REPO_STATUS = "DEVICE_DRIVER_ADDITION_TO_IMAGE_FAILED_FROM_REPO";
	public static final String DEVICE_DRIVER_INSTALLATION_FAILED_STATUS = "DEVICE_DRIVER_INSTALLATION_FAILED";
	public static final String DEVICE_DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS_STATUS = "DEVICE_DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS";
	public static final String DEVICE_DRIVER_INSTALLED_FROM_ADK_STATUS = "DEVICE_DRIVER_INSTALLED_FROM_ADK";
	public static final String DEVICE_DRIVER_BETTER_VERSION_INSTALLED_STATUS = "DEVICE_DRIVER_BETTER_VERSION_INSTALLED";
	public static final String DEVICE_DRIVER_INSTALLED_REBOOT_REQUIRED_STATUS = "DEVICE_DRIVER_INSTALLED_REBOOT_REQUIRED";
	public static final String DEVICE_DRIVER_SKIPPED_STATUS = "DEVICE_DRIVER_SKIPPED";
	public static final String DEVICE_DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_STATUS = "DEVICE_DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS";
	public static final String DEVICE_DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED_STATUS = "DEVICE_DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED";
	public static final String DEVICE_DRIVER_INSTALLED_VIA_WINDOWS_UPDATE = "DEVICE_DRIVER_INSTALLED_VIA_WINDOWS_UPDATE";
	public static final String DEVICE_DRIVER_INSTALLATION_UPDATE_SKIPPED_STATUS = "DEVICE_DRIVER_INSTALLATION_UPDATE_SKIPPED";
	/**
	 * Unlike the other DEVICE_DRIVER values, this one has no DRIVER_ string of matching name; the
	 * device map uses it for code 16.
	 */
	public static final String DEVICE_DRIVER_UPDATE_SKIPPED = "DEVICE_DRIVER_UPDATE_SKIPPED";
	
	/**
	 * Holds 20 entries with keys -3 through 16, like the driver map, with the same rules: missing
	 * codes return null, and keys must be Integer. A code decodes differently depending on which
	 * map is consulted.
	 */
	public static final Map<Integer, String> DEVICE_STATUS_VALUE_MAP = new HashMap<Integer, String>();
	static {
    	// For codes -3 through 15, each entry is the DEVICE_ counterpart of the driver map's entry
    	// for the same code. Adding a code to one map does not add it to the other.
    	DEVICE_STATUS_VALUE_MAP.put(-3, DEVICE_DRIVER_INSTALLATION_TIMED_OUT);	
    	DEVICE_STATUS_VALUE_MAP.put(-2, DEVICE_DRIVER_YET_TO_UPDATE_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(-1, DEVICE_DRIVER_YET_TO_INSTALL_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(0, DEVICE_DRIVER_MISSED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(1, DEVICE_DRIVER_INSTALLED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(2, DEVICE_DRIVER_REPLICATION_FAILED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(3, DEVICE_DRIVER_UPDATED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(4, DEVICE_DRIVER_INSTALLATION_FAILED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(5, DEVICE_DRIVER_ADDED_TO_IMAGE_FROM_REPO_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(6, DEVICE_DRIVER_ADDITION_TO_IMAGE_FAILED_FROM_REPO_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(7, DEVICE_DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(8, DEVICE_DRIVER_INSTALLED_FROM_ADK_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(9, DEVICE_DRIVER_BETTER_VERSION_INSTALLED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(10, DEVICE_DRIVER_INSTALLED_REBOOT_REQUIRED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(11, DEVICE_DRIVER_SKIPPED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(12, DEVICE_DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(13, DEVICE_DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED_STATUS);
    	DEVICE_STATUS_VALUE_MAP.put(14, DEVICE_DRIVER_INSTALLED_VIA_WINDOWS_UPDATE);
    	DEVICE_STATUS_VALUE_MAP.put(15, DEVICE_DRIVER_INSTALLATION_UPDATE_SKIPPED_STATUS);
    	// Code 16 returns DEVICE_DRIVER_UPDATE_SKIPPED here, while the driver map returns
    	// DRIVER_UPDATED_REBOOT_REQUIRED for 16. This is the one code where the two maps do not
    	// mirror each other.
    	DEVICE_STATUS_VALUE_MAP.put(16, DEVICE_DRIVER_UPDATE_SKIPPED);  
	}
	
	/**
	 * The license counter and reason keys are complete keys with no trailing separator, so they
	 * take no appended part and are compared as whole strings.
	 */
	public static final String REGISTERED_LICENSE_COUNT = "REGISTERED_LICENSE_COUNT";
	public static final String TOTAL_RETIREMENT_COUNT = "TOTAL_RETIREMENT_COUNT";
	public static final String TOTAL_RETRIEVAL_COUNT = "TOTAL_RETRIEVAL_COUNT";
	public static final String LICENSE_USAGE = "LICENSE_USAGE";
	public static final String LICENSE_MODIFICATION_REASON = "LICENSE_MODIFICATION_REASON";
	public static final String TOTAL_DUPLICATE_LICENSE_REMOVED = "TOTAL_DUPLICATE_LICENSE_REMOVED";
	public static final String NO_OF_TIMES_DUPLICATE_LICENSE_REMOVED = "NO_OF_TIMES_DUPLICATE_LICENSE_REMOVED";
}
