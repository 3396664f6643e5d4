/*
 * Holds the shared vocabulary of the OS deployment server as static final fields read through the
 * class name: JSON keys and headers, file and folder names, queue names with their per-queue
 * message numbers, status and request codes, and time and size limits. Most are compile-time
 * constants, which javac copies into every class that uses them, so changing a value means
 * recompiling those classes too. Two groups are computed when the class is first initialized:
 * LOCAL_OFFICE, from a database lookup in the static block, and the WebSocket buffer sizes, from
 * the socket adapter configuration. Reading any field that is not a compile-time constant
 * therefore runs those calls first. Static fields initialize in textual order, which is why the
 * logger is declared near the top, before the block that logs through it.
 */
package com.me.osd.server.constants;

import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.websockets.SocketAdapterConfManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Declares only static members and no explicit constructor, so Java supplies a public no-argument
 * one; no value here depends on an instance. String and primitive fields with literal initializers
 * are compile-time constants, while the boxed Integer and Long fields, the arrays, LOCAL_OFFICE
 * and the buffer sizes are not, so those are read at run time and force class initialization.
 */
public class OSDConstants
{
    /**
     * Logger names passed to Logger.getLogger; java.util.logging hands back the same Logger for
     * the same name while it is still referenced, so any class that looks up OSD_LOGGER writes to
     * the same logger that osdLogger holds below.
     */
    public static final String OSD_LOGGER = "OSDLogger";
    public static final String OSD_MEDIA_LOGGER = "OSDMediaLogger";
    public static final String OSD_REMOTE_OFFICE_LOGGER = "OSDRemoteOfficeLogger";
    /**
     * Package-private and not final, created during class initialization; it must stay above the
     * static block near the end of the class, because static initializers run top to bottom and
     * the catch branch there logs through this field.
     */
    static Logger osdLogger = Logger.getLogger(OSD_LOGGER);
    public static final String CHAR = "CHAR";
    public static final String OS_NAME = "OS_NAME";

    public static final String OSD_AGENT_VERSION = "osdagentversion";
    public static final String OSD_DS_VERSION = "osddsversion";
    public static final String OSD_PXE_JAR_VERSION = "osdpxejarversion";
    public static final String OSD_PXE_COMPONENT_VERSION = "osdpxecomponentversion";
    /**
     * The extension includes its leading dot, so it is appended straight to a base name, for
     * example "agent" becomes "agent.osdi", with no separator added.
     */
    public static final String OSD_AGENT_EXTENSION = ".osdi";
    public static final String OSD_USMT_FOLDER_NAME = "USMT";
    public static final String OSD_USMT_FILE_NAME = "USMT.MIG";
    public static final String CLIENT_DATA_FOLDER = "client-data";
    public static final String REPLICATION_POLICY_FOLDER = "replication-policies";
    /**
     * A literal token with its angle brackets; any replace call must match the brackets as well,
     * and the 32bit and 64bit folder names further down are the two folder name values this file
     * defines for that purpose.
     */
    public static final String AGENT_ARCH_PLACEHOLDER = "<arch>";
    public static final String PXE_SERVER_ZIP_NAME = "PXE-Server.zip";
    public static final String REMOTE_OFFICE_ZIP_NAME = "OSD-RemoteOffice.zip";
    public static final String PXE_MEDIA_ZIP_NAME = "MEDIA_BOOT.zip";
    public static final String ZEROTOUCH_MEDIA_DIR_NAME = "ZERO_TOUCH";
    public static final String USMT_COMPONENTS_ZIP_NAME = "USMTComponents.zip";
    public static final String OSD_USMT_USER_SETTNGS_INI_FILE = "osdusmtusersettings.ini";
    public static final String OSD_USMT_USER_MIGRATION_SCRIPTS = "OsdUsmtMigrationScripts.zip";
    /**
     * A human-readable sentence rather than a lookup key, unlike the upper-case keys around it; it
     * has no "No I18N" marker and keeps its spaces and mixed case exactly as written.
     */
    public static final String RESTART_SERVICE = "Restart the SERVER Completely";
    public static final String SERIAL_NUMBER = "SERIAL_NUMBER";
    public static final String DISK_DRIVE_SERIAL_NUMBER = "DISK_DRIVE_SERIAL_NUMBER";
    public static final String SERVICE_TAG = "SERVICE_TAG";
    public static final String MACHINE_TYPE = "MACHINE_TYPE";
    public static final String DEPLOYMENT_METHOD = "DEPLOYMENT_METHOD";

    public static final String IS_SERVER_RESTART_REQUIRED = "IS_SERVER_RESTART_REQUIRED";

    public static final String MEDIA = "MEDIA";
    public static final String MEDIA_LIST = "MEDIA_LIST";
    public static final String USB_MEDIA = "USB";
    public static final String ISO_MEDIA = "ISO";
    public static final String PXE_MEDIA = "PXE";
    public static final String MEDIA_NAME = "MEDIA_NAME";
    public static final String MEDIA_ID = "MEDIA_ID";
    public static final String ZERO_TOUCH_TASK = "zeroTouchTask";

    public static final String FILE_PATH = "FILE_PATH";
    public static final String MSSQL = "mssql";
    public static final String JSON_FILE_EXTENSION = ".json";

    /**
     * The two image creation modes, 1 for online and 2 for offline; any other value falls outside
     * this pair, and 0 is not defined as either mode.
     */
    public static final int ONLINE_IMAGE_CREATION = 1;
    public static final int OFFLINE_IMAGE_CREATION = 2;

    public static final String IP_ADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
            "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    /**
     * Task attribute keys written in camelCase, unlike the upper-case JSON keys elsewhere; map
     * lookups are case-sensitive, so "taskID" and the TASK_ID key "TASK_ID" further down are
     * different entries.
     */
    public static final String OSD_TASK_AGENT_INSTALL_CREDENTIAL = "credentialID";
    public static final String OSD_TASK_OPERATION_TYPE = "operationType";
    public static final String OSD_TASK_CALLED_FROM = "calledFrom";
    public static final String OSD_TASK_USER_NAME = "userName";
    public static final String OSD_TASK_ID = "taskID";
    public static final String OSD_TASK_NAME = "taskName";

    public static final String OSD_TASK_SCHEDULER_TIME = "schedulerTime";

    //Agent Installation Constants
    public static final String SERVER_JSON_CREDENTIAL_NAME = "CREDENTIAL_NAME";
    public static final String SERVER_JSON_USER_NAME = "USER_NAME";
    public static final String SERVER_JSON_PASSWORD = "PASSWORD";

    //JSON Validation Constants
    public static final int JSON_ARRAY_VALIDATED = 2;
    public static final int JSON_OBJECT_VALIDATED = 1;
    public static final int JSON_VALIDATOR_NOT_JSON = 0;
    /**
     * Key "head" under which, by its name, an array result is placed in a Hashtable;
     * java.util.Hashtable rejects null keys and values, so whatever is stored under it must be
     * non-null.
     */
    public static final String JSON_ARRAY_HASHTABLE_KEY = "head";
    public static final String OSD_AGENT_FOLDER_NAME = "agent";
    public static final String OSD_32BIT_FOLDER_NAME = "32bit";
    public static final String OSD_64BIT_FOLDER_NAME = "64bit";

    public static final String OSD_FOLDER_NAME = "osd";
    public static final String OSD_BIN_FOLDER_NAME = "bin";
    public static final String OSD_CONF_FOLDER_NAME = "conf";
    public static final String OSD_JRE_FOLDER_NAME = "jre";
    public static final String OSD_LIB_FOLDER_NAME = "lib";
    public static final String OSD_MIGRATION_TEMP = "tempMigration";
    public static final String OSD_DOMAIN_RESOURCE_FOLDER_NAME = "domains";
    public static final String OSD_CLIENT_DATA_RESOURCE_FOLDER_NAME = "osdresources";
    public static final String OSD_CLIENT_DATA_DIR_NAME = "osDeployer";
    public static final String OSD_RO_DIR_NAME = "remoteOffice";
    public static final String OSD_IMAGE_REQUEST_FILE_NAME = "imageRequest.json";
    public static final String OSD_USMT_BACKUP_REQUEST_FILE_NAME = "usmtBackupRequest.json";
    public static final String OSD_IMAGE_REQUEST_FILE_PATH_KEYWORD = "OSD_IMAGE_REQUEST_FILE_PATH";
    public static final String CODE = "code";

    /**
     * Storage location codes 1 and 2; these form a separate numbering from STORAGE_TYPE_SHARE and
     * the other storage type Integers further down, where share is 0, so the two sets must not be
     * mixed.
     */
    public static final int SHARE_STORAGE_LOCATION = 1;
    public static final int LOCAL_STORAGE_LOCATION = 2;
    /**
     * The JSON keys here do not always match the field names: SERVER_MACHINE_NAME maps to
     * "SERVER_NAME", HTTP_PORT to "PORT" and HTTPS_PORT to "SECURE_PORT", so anything reading the
     * JSON must look up the string values, not the field names.
     */
    public static final String SERVER_MACHINE_NAME = "SERVER_NAME";
    public static final String SERVER_IP = "SERVER_IP";
    public static final String ALTERNATE_IP = "ALTERNATE_IP";
    public static final String HTTP_PORT = "PORT";
    public static final String HTTPS_PORT = "SECURE_PORT";
    public static final String HTTP_URL = "HTTP_URL";
    public static final String CONTENT_LENGTH = "CONTENT_LENGTH";
    public static final String DEVICE_VALUE1 = "DEVICE_VALUE1";
    public static final String DEVICE_VALUE2 = "DEVICE_VALUE2";
    public static final String DEVICE_VALUE3 = "DEVICE_VALUE3";
    public static final String CLIENT_ID = "CLIENT_ID";

    /**
     * Generic value keys; DEVICE_VALUE1 to DEVICE_VALUE3 above and VALUE1 and VALUE2 here are
     * separate keys, so a map can hold all five at once.
     */
    public static final String VALUE1 = "VALUE1";
    public static final String VALUE2 = "VALUE2";
    public static final String ACCOUNTS_OAUTH_URL = "ACCOUNTS_OAUTH_URL";
    public static final String SERVER_JSON_OSD_REQUEST = "OSDRequest";
    public static final String SERVER_JSON_ACTIVE_APPLICATION = "ACTIVE_APPLICATION";
    public static final String SERVER_JSON_REQUEST_TYPE = "REQUEST_TYPE";
    public static final String SERVER_JSON_IMAGE_CREATION = "ImageCreation";
    public static final String SERVER_JSON_IMAGE_ID = "IMAGE_ID";
    public static final String SERVER_JSON_IMAGE_NAME = "IMAGE_NAME";
    public static final String SERVER_JSON_IMAGE_SIZE = "IMAGE_SIZE";
    public static final String SERVER_JSON_IMAGE_OS_NAME = "IMAGE_OS_NAME";
    public static final String SERVER_JSON_IMAGE_URL = "IMAGE_URL";
    public static final String SERVER_JSON_DISK_INFO = "DISK_INFO";
    public static final String SERVER_JSON_DISK_PROPERTIES = "DISK_PROPERTIES";
    public static final String SERVER_JSON_DISK_DRIVE_TYPE = "DISK_DRIVE_TYPE";
    /**
     * The key text is "HARD_DISK_SIZE", not "DISK_SIZE", and the partition offset keys below use
     * "IMAGE_PART_" in their values; a reader of the JSON must use these exact strings.
     */
    public static final String SERVER_JSON_DISK_SIZE = "HARD_DISK_SIZE";
    public static final String SERVER_JSON_PARTITION_NUMBER = "PARTITION_NUMBER";
    public static final String SERVER_JSON_PARTITION_STYLE = "PARTITION_STYLE";
    public static final String SERVER_JSON_BIOS_MODE = "BIOS_MODE";
    public static final String SERVER_JSON_SECURE_BOOT = "SECURE_BOOT";
    public static final String SERVER_JSON_PENDING_UPDATE = "IS_PENDING_UPDATES";

    public static final String SERVER_JSON_PARTITION_ID = "PARTITION_ID";
    public static final String SERVER_JSON_DRIVE_NAME = "DRIVE_NAME";
    public static final String SERVER_JSON_DRIVE_LETTER = "DRIVE_LETTER";
    public static final String SERVER_JSON_FILE_SYSTEM = "FILE_SYSTEM";
    public static final String SERVER_JSON_TOTAL_SIZE = "TOTAL_SIZE";
    public static final String SERVER_JSON_DOWNLOAD_SPEED = "DOWNLOAD_SPEED";
    public static final String SERVER_JSON_COMPLETED_SIZE = "COMPLETED_SIZE";
    public static final String SERVER_JSON_USED_SPACE = "USED_SPACE";
    public static final String SERVER_JSON_FREE_SPACE = "FREE_SPACE";
    public static final String SERVER_JSON_IS_OS_AVAILABLE = "IS_OSAVAILABLE";
    public static final String SERVER_JSON_ENCRYPTION_STATUS = "ENCRYPTION_STATUS";
    public static final String SERVER_JSON_PARTITION_START_OFFSET = "IMAGE_PART_START_OFFSET";
    public static final String SERVER_JSON_PARTITION_END_OFFSET = "IMAGE_PART_END_OFFSET";
    public static final String SERVER_JSON_SAVE_LOCATION = "SAVE_LOCATION";
    public static final String SERVER_JSON_FILE_NAME = "FILE_NAME";

    /**
     * Keys of the storage and image settings part of a request; each value is plain upper-case
     * text, and two of them, ENABLE_IMAGE_ENCRYPTION and the encryption details key, sit in the
     * same group with different naming.
     */
    public static final String SERVER_JSON_STORAGE_TYPE = "STORAGE_TYPE";
    public static final String SERVER_JSON_SHARE_DETAILS = "STORAGE_DETAILS";
    public static final String SERVER_JSON_IMAGE_ENCRYPTION_DETAILS = "ENCRYPTION_DETAILS";
    public static final String ENABLE_IMAGE_ENCRYPTION = "ENABLE_IMAGE_ENCRYPTION";
    /**
     * Holds 62 characters, 26 lower-case letters, 26 upper-case letters and the digits ordered 1
     * to 9 then 0, so index 0 is 'a' and index 61 is '0'; a random index must stay in the range 0
     * to 61.
     */
    public static final String ALPHA_NUMERIC_STRING = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    /**
     * A length of 32 and a library selector of 0, kept as plain ints next to the alphabet above;
     * changing the length changes every value built to that length.
     */
    public static final int IMAGING_ENCRYPTION_HASH_DIGIT = 32;
    public static final int IMAGING_ENCRYPTION_LIB = 0;
    public static final String SERVER_JSON_SD_DRIVER_COUNT = "SD_DRIVER_COUNT";
    /**
     * The credential keys do not follow the field names: the id is stored under "ID", the user
     * name under "NAME" and the password under "DESCRIPTION", so JSON built or parsed with these
     * constants carries the password in a field called DESCRIPTION.
     */
    public static final String SERVER_JSON_SHARE_CREDENTIAL_ID = "ID";
    /**
     * Same text as DOMAIN_NAME and COMPUTER_NAME further down, so in one map these share an entry
     * with those keys.
     */
    public static final String SERVER_JSON_SHARE_CREDENTIAL_DOMAIN_NAME = "DOMAIN_NAME";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_COMPUTER_NAME = "COMPUTER_NAME";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_USER_NAME = "NAME";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_PASSWORD = "DESCRIPTION";
    public static final String SERVER_JSON_SHARE_CREDENTIAL_ENC_TYPE = "ENC_TYPE";
    public static final String SERVER_JSON_COMPRESSION_LEVEL = "COMPRESSION_LEVEL";
    public static final String SERVER_JSON_MEMORY_USAGE_LEVEL = "MEMORY_USAGE_LEVEL";
    public static final String SERVER_JSON_COMPRESSION_LIBRARY = "COMPRESSION_LIBRARY";
    public static final String SERVER_JSON_IMAGE_PASSWORD = "IMAGE_PASSWORD";
    public static final String SERVER_JSON_IMAGE_COMPRESSION = "IMAGE_COMPRESSION";
    public static final String SERVER_JSON_IMAGE_CPU_PRIORITY = "IMAGE_CPU_PRIORITY";
    public static final String SERVER_JSON_IMAGED_COMPUTER_DETAILS = "ImagedComputerDetails";
    public static final String SERVER_JSON_DEPLOYMENT = "Deployment";
    public static final String SERVER_JSON_DEPLOYMENT_TEMPLATES = "DeploymentTemplates";
    public static final String SERVER_JSON_DEPLOYMENT_SETTINGS = "DeploymentSettings";

    /**
     * Deployment settings keys; TARGET_DISK_SETTINGS, NETWORK_PREFERENCE_SETTINGS, IMAGE_SETTINGS
     * and the other mixed-case values below name sections, while the upper-case values name fields
     * inside them.
     */
    public static final String SERVER_JSON_PARTITION_DEPLOY_METHOD = "PARTITION_DEPLOY_METHOD";
    public static final String SERVER_JSON_PARTITION_REPLACE_NUMBER = "PARTITION_REPLACE_NUMBER";
    public static final String SERVER_JSON_USMT_USER_PROFILE_REQ = "UserProfileReq";
    public static final String SERVER_JSON_USMT_USER_PROFILE_DETAILS = "UsmtUserProfileDetails";
    public static final String SERVER_JSON_USER_PROFILE_PROGRESS = "UserProfileProgress";
    public static final String SERVER_JSON_SD_DOWNLOAD_STATUS = "StandaloneDownloadStatus";
    public static final String USMT_PROFILE_REQUEST_TYPE = "PROFILE_REQ_TYPE";
    public static final String USMT_PROFILE_STATE = "PROFILE_STATE";
    public static final String USER_MIGRATION_STATE = "USER_MIGRATION_STATE";
    public static final String TARGET_DISK_SETTINGS = "TargetDiskSettings";
    public static final String DISK_NUMBER = "DISK_NUMBER";
    public static final String DISK_ADJUSTMENT = "DISK_ADJUSTMENT";
    public static final String IS_DISK_ERASE = "IS_DISK_ERASE";
    public static final String DISK_STYLE_CONVERSION = "DISK_STYLE_CONVERSION";
    public static final String NETWORK_PREFERENCE_SETTINGS = "NetworkPreference";
    public static final String TRANSFER_MODE = "TRANSFER_MODE";
    public static final String BANDWIDTH = "BANDWIDTH";
    public static final String IP_ADDR = "IP_ADDRESS";
    public static final String PORT_NUMBER = "PORT_NUMBER";
    public static final String TOPIC_FILTER = "TOPIC_FILTER";
    public static final String TRANSFER_RATE = "TRANSFER_RATE";
    public static final String IMAGE_SETTINGS = "ImageSettings";
    public static final String IMAGES = "Images";
    public static final String POST_DEPLOYMENT_SETTINGS = "PostDeploymentSettings";
    public static final String AFTER_DEPLOYMENT = "AFTER_DEPLOYMENT";
    public static final String COMP_SETTING_OVERRIDE = "COMP_SETTING_OVERRIDE";
    public static final String DO_POST_DEPLOYMENT = "DO_POST_DEPLOYMENT";
    public static final String IS_SHOW_PD_STATUS_UI = "IS_SHOW_PD_STATUS_UI";
    public static final String SATA_REGISTRY_MODE = "SATA_REGISTRY_MODE";
    public static final String FIRMWARE_UPDATION_MODE = "FIRMWARE_UPDATION_MODE";
    public static final String DELETE_OLD_USERS = "DELETE_OLD_USERS";
    public static final String MACHINE_SETTINGS = "MachineSettings";
    public static final String IS_SOFTWARE_PACKAGE_CONFIGURED = "IS_SOFTWARE_PACKAGE_CONFIGURED";
    public static final String IS_DRIVER_PACKAGE_CONFIGURED = "IS_DRIVER_PACKAGE_CONFIGURED";
    public static final String IS_USMT_CONFIGURED = "IS_USMT_CONFIGURED";
    public static final String OPERATING_SYSTEM_DETAILS = "OperatingSystemDetails";
    public static final String COMPUTER_NAME = "COMPUTER_NAME";
    public static final String COMPUTER_NETBIOS_NAME = "COMPUTER_NETBIOS_NAME";
    public static final String ADMIN_NAME = "ADMIN_NAME";
    public static final String DOMAIN_NAME = "DOMAIN_NAME";
    public static final String DNS_SERVER_IP = "DNS_SERVER_IP";
    public static final String COMPUTER_AD_CHECK = "COMPUTER_AD_CHECK";
    public static final String SECURITY_ATTRIBUTES = "SecurityAttributes";
    public static final String SID_REQUEST = "SID_REQUEST";
    public static final String SID = "SID";
    public static final String DOMAIN_OU = "DomainOU";
    public static final String OU = "OU";
    public static final String USER_ACCOUNTS = "UserAccounts";
    public static final String USER_ACCOUNT = "UserAccount";
    public static final String DRIVER_SETTINGS = "DriverSettings";
    public static final String OSD_PACKAGES = "OSDPackages";
    public static final String DRIVERS = "Drivers";

    //Domain Change Constants
    public static final String OLD_DOMAIN_NETBIOS_NAME = "OLD_DOMAIN_NETBIOS_NAME";
    public static final String DOMAIN_NETBIOS_NAME = "DOMAIN_NETBIOS_NAME";
    public static final String OLD_IS_AD_DOMAIN = "OLD_IS_AD_DOMAIN";
    public static final String OLD_DOMAIN_NAME = "OLD_DOMAIN_NAME";
    public static final String OLD_DC_NAME = "OLD_DC_NAME";
    public static final String DC_NAME = "DC_NAME";
    public static final String OLD_ADMIN_NAME = "OLD_ADMIN_NAME";
    public static final String OLD_PASSWORD = "OLD_PASSWORD";
    public static final String INITIATED_TIME = "INITIATED_TIME";

    //Computer Setting request Constants
    public static final String MACHINE_NAME_ASSIGNED = "MACHINE_NAME_ASSIGNED";
    public static final String CONFIGURED_COMPUTER_NAME = "CONFIGURED_COMPUTER_NAME";
    public static final String REFORMED_COMPUTER_NAME = "REFORMED_COMPUTER_NAME";

    //Specifies the computer name of the target machine, when the imaging is successful.
    public static final String MANUAL_COMPUTER_NAME = "MANUAL_COMPUTER_NAME";

    //If the manual computer name is enabled, then the image creator machine will set the key and will be updated as the MANUAL_COMPUTER_NAME in the database.
    public static final String DYNAMIC_COMPUTER_NAME = "DYNAMIC_COMPUTER_NAME";
    public static final String IS_MANUAL_COMPUTER_NAME_ENABLED = "IS_MANUAL_COMPUTER_NAME_ENABLED";
    public static final String COMPUTER_NAME_REQUEST = "ComputerNameRequest";
    public static final String COMPUTER_SETTING_REQUEST = "ComputerSettingRequest";
    public static final String COMPUTERS = "Computers";

    public static final String SERVER_JSON_CREDENTIAL_ID = "CREDENTIAL_ID";

    public static final String LOCAL_USER_ACCOUNT = "LocalUserAccounts";
    public static final String DOMAIN_USER_ACCOUNT = "DomainUserAccounts";
    public static final String POST_DEPLOYMENT_STATUS = "PostDeploymentStatus";
    public static final String PARTITION_SHRINK_STATUS = "PartitionShrink";
    public static final String APPLICATION_REQUEST = "ApplicationPackageRequest";
    public static final String PARTITION_SHRINK_STATE = "SHRINK_STATE";
    public static final String IS_PARTITION_SHRINK_ERROR = "IS_SHRINK_ERROR";
    public static final String IS_PARTITION_SHRINK_AVAILABLE = "IS_SHRINK_AVAILABLE";
    public static final String SIZE_AFTER_SHRINK = "SIZE_AFTER_SHRINK";
    public static final String MAX_SHRINK_SIZE = "MAX_SHRINK_SIZE";
    public static final String REMOTE_OFFICE_STATUS = "OSDROStatus";
    public static final String FILE_REPLICATION_STATUS = "OSDROFileReplicationStatus";
    public static final String REMOTE_OFFICE_ERROR_STATUS = "OSDROErrorStatus";
    public static final String REMOTE_OFFICE_REQUEST = "OSDRORequest";
    public static final String REMOTE_OFFICE_RESPONSE = "OSDROResponse";
    public static final String REMOTE_OFFICE_PACKAGE_STATUS = "ROPackageReplicationStatus";
    public static final String OSD_DS_APP_REPO_DETAILS = "OSDDSAppRepRepoDetails";

    //Image Registry Constants
    public static final String HDD_REGISTRY_INFO = "HDD_REGISTRY_INFO";
    public static final String SID_INFO = "SID_INFO";
    public static final String OLD_SID = "OLD_SID";
    public static final String NEW_SID = "NEW_SID";
    public static final String SATA_CONTROL_SET_VALUES = "SATA_CONTROL_SET_VALUES";

    public static final String COMPUTER_NAME_RESPONSE = "ComputerNameResponse";
    public static final String OSD_VERSION = "OSD_VERSION";
    public static final String IS_DOMAIN_USER = "IS_DOMAIN_USER";
    public static final String USER_SID = "USER_SID";
    public static final String MULTICAST_DATA_FETCHED = "MULTICAST_DATA_FETCHED";
    public static final String MULTICAST_DATA_PROGRESS = "MULTICAST_DATA_PROGRESS";
    public static final String REPLICATION_TASK = "REPLICATION_TASK";
    public static final String MEDIA_DRIVERS_TYPE = "MEDIA_DRIVERS_TYPE";
    public static final String REPLICATION_TYPE = "REPLICATION_TYPE";
    /**
     * The field is named for the WinPE version but the key text is "PE_TOOL_VERSION";
     * WINPE_VERSION further down is a different key, "WINPE_VERSION", so the two are not
     * interchangeable.
     */
    public static final String WIN_PE_VERSION = "PE_TOOL_VERSION";
    public static final String OS_TYPE_VALUE = "osType";
    public static final String BOOT_ENVIRONMENT = "BOOT_ENVIRONMENT";

    //Server request types
    public static final int START_REQUEST_TYPE = 1;
    public static final int STOP_REQUEST_TYPE = 2;
    public static final int PAUSE_REQUEST_TYPE = 3;
    public static final int RESUME_REQUEST_TYPE = 4;
    public static final int GET_DISK_INFO_REQUEST_TYPE = 5;
    public static final int GET_IMAGE_INFO_REQUEST_TYPE = 6;
    public static final int GET_RESOURCE_ID_REQUEST_TYPE = 7;
    public static final int GET_DEPLOYMENT_TEMPLATES_REQUEST_TYPE = 8;
    public static final int TASK_UPCOMING = 9;
    public static final int NO_LICENSE_FOUND = 10;
    public static final int SHARE_REPOSITORY_REQUEST = 14;
    public static final int SERVER_INFO_REQUEST = 15;
    public static final int DRIVER_REPOSITORY_REQUEST = 16;
    public static final int RETRY_REQUEST = 17;
    public static final int AGENT_VALIDATION_REQUEST = 20;
    public static final int AGENT_REINSTALL_REQUEST = 21;
    public static final int AGENT_BOOT_REQUEST = 22;
    public static final int AGENT_UNINSTALL_REQUEST = 23;
    public static final int AGENT_SHRINK_REQUEST = 24;
    public static final int OFFLINE_IMAGE_VALIDATION_REQUEST = 25;
    public static final int VALIDATE_SD_TASK_AUTH_CODE = 32;
    public static final int SD_TASK_DETAILS_CODE = 33;
    public static final int VALIDATE_USER_AUTH_CODE = 35;
    public static final int MEDIA_DOWNLOAD_DETAILS_CODE = 40;
    public static final int ONLINE_DEPLOYMENT_BOOT_MEDIA_REQUEST = 41;
    public static final int ONLINE_DEPLOYMENT_DOWNLOAD_MEDIA_REQUEST = 42;

    //Shrink Data Request types
    public static final int GET_SHRINK_DATA_REQUEST = 0;
    public static final int SHRINK_DATA_RESPONSE = 1;
    public static final int DO_SHRINK_PARTITION_REQUEST = 2;
    public static final int SHRINK_COMPLETED_STATUS = 3;
    public static final int SHRINK_PROGRESS_STATUS = 4;
    public static final int SHRINK_REVERT_PROGRESS_STATUS = 5;
    public static final int SHRINK_REVERT_COMPLETED_STATUS = 6;

    /**
     * Holds 1, 2 and -2; membership is tested by value, and because the array is only final as a
     * reference, its elements can still be written, so callers must treat it as read-only or every
     * reader sees the change.
     */
    public static final int[] SHRINK_SUCCESS_STATUSSES = {1, 2, -2};
    /**
     * Shrink states 1 to 4, with completed at 2 and in progress at 4, so the numeric order does
     * not follow the order in which a shrink moves through them.
     */
    public static final int SHRINK_STARTED_STATE = 1;
    public static final int SHRINK_COMPLETED_STATE = 2;
    public static final int SHRINK_FAILED_STATE = 3;
    public static final int SHRINK_INPROGRESS_STATE = 4;

    //Product url request types
    public static final int IMAGE_CREATION_URL_REQUEST = 1;
    public static final int READ_KB_URL_REQUEST = 2;

    /**
     * The only SATA registry mode value declared here; other modes, if any, are not named in this
     * file.
     */
    public static final int SATA_REGISTRY_MODE_ENABLE_ALL = 7;

    /**
     * Firmware update modes: 0 disables updates, 1 and 2 both enable them and differ only in
     * formatting, so a test for "enabled" is value != 0 or value > 0.
     */
    public static final int FIRMWARE_UPDATION_MODE_DISABLED = 0;
    public static final int FIRMWARE_UPDATION_MODE_ENABLED_WITHOUT_FORMAT = 1;
    public static final int FIRMWARE_UPDATION_MODE_ENABLED_WITH_FORMAT = 2;

    //JSON Header
    public static final String USER_ACCOUNT_JSON_HEADER = "ImageUserAccounts";
    public static final String AGENT_REGISTRATION_JSON_HEADER = "AgentRegistration";
    public static final String AGENT_INSTALLATION_JSON_HEADER = "AgentInstallation";
    public static final String COMPUTER_DETAILS_JSON_HEADER = "ComputerDetails";
    public static final String PARTITION_DETAILS_JSON_HEADER = "PartitionDetails";
    public static final String IMAGE_STATUS_JSON_HEADER = "ImageStatus";
    public static final String ERROR_JSON_HEADER = "Error";
    public static final String ERROR_REPORT_JSON_HEADER = "ErrorReport";
    public static final String DC_ERROR_REPORT_JSON_HEADER = "ErrorReportDC";
    public static final String SHARE_REPOSITORY = "ShareRepository";
    public static final String DRIVER_REPOSITORY = "DriverRepository";
    public static final String OFFLINE_IMAGE_VALIDATION = "OfflineImageValidation";
    public static final String OFFLINE_IMAGE_DETAILS = "OfflineImageDetails";
    public static final String IS_VALID_IMAGE_NAME = "IsValidImageName";
    public static final String IS_DRIVER_REPO_CONFIGURED = "IsDriverRepoConfigured";
    public static final String PATCHER_STATUS_JSON_HEADER = "PatcherStatus";
    public static final String DRIVER_STATUS_JSON_HEADER = "DriverStatus";
    public static final String DRIVER_REPLICATION_STATUS = "DriverReplicationStatus";
    public static final String DRIVER_LIBRARY_JSON_HEADER = "DRIVER_REQUEST";
    public static final String DRIVER_LIBRARY_SCAN_JSON_HEADER = "ServerDBResponse";
    public static final String IN_PROGRESS_JSON_HEADER = "InProgress";
    public static final String MANUAL_LICENSE_VALIDATION = "LicenseValidation";
    public static final String LICENSE_REQUEST_TYPE = "LICENSE_REQUEST_TYPE";

    public static final String JSON_CODE = "CODE";
    public static final String JSON_STATUS = "STATUS";
    public static final String MESSAGE = "MESSAGE";
    public static final String TASK_ID = "TASK_ID";
    public static final String TASK_STATUS = "TASK_STATUS";
    public static final String JSON_ERROR_MESSAGE = "ERROR_MESSAGE";
    public static final String SERVER_INSTALL_TIME_HEADER = "SERVER_INSTALL_TIME";
    public static final String IS_SHARE_HIDDEN = "IS_SHARE_HIDDEN";
    public static final String USMT_USER_ACCOUNTS_JSON_HEADER = "UserAccounts";

    public static final String BUILD_NUMBER = "BUILD_NUMBER";
    public static final String BUILD_VERSION = "BUILD_VERSION";
    public static final String MEDIA_VERSION = "MEDIA_VERSION";
    public static final String TOOL_VERSION = "TOOL_VERSION";
    public static final String TOOL_ID = "TOOL_ID";
    public static final String TOOL_TYPE = "TOOL_TYPE";
    public static final String PRODUCT_BUILD_NUMBER = "buildnumber";
    public static final String PRODUCT_BUILD_VERSION = "productversion";
    public static final String IS_AD_AUTH_AVAILABLE = "IS_AD_AUTH_AVAILABLE";
    public static final String AD_AUTH_DOMAIN_LIST = "AD_AUTH_DOMAIN_LIST";
    public static final String DEFAULT_AD_AUTH_DOMAIN = "DEFAULT_AD_AUTH_DOMAIN";
    public static final String IS_RO_APPLICABLE = "IS_RO_APPLICABLE";
    public static final String IS_GPT_EFI_AVAILABLE = "IS_GPT_EFI_AVAILABLE";
    public static final String FILE_TYPE = "FILE_TYPE";
    public static final String ENABLE_BSOD_DRIVERS = "ENABLE_BSOD_DRIVERS";
    public static final String ENABLE_WIN11_SID_GENERATION = "ENABLE_WIN11_SID_GENERATION";
    /**
     * This key represents the image creator machine neglects the PnP drivers that would cause Blue Screen.
     */
    public static final String BSOD_DRIVERS = "BSOD_DRIVERS";

    //JSON Request types
    public static final int AGENT_INSTALLATION_JSON_CODE = 1;
    public static final int COMPUTER_DETAILS_JSON_CODE = 2;
    public static final int PARTITION_DETAILS_JSON_CODE = 3;
    public static final int IMAGE_CREATION_JSON_CODE = 4;
    public static final int IMAGE_DEPLOYMENT_JSON_CODE = 5;
    public static final int POST_IMAGE_DEPLOYMENT_JSON_CODE = 6;
    public static final int USER_PROFILE_DETAILS_JSON_CODE = 7;
    public static final int USMT_BACKUP_JSON_CODE = 8;
    public static final int USMT_RESTORE_JSON_CODE = 9;
    public static final int SD_TASK_JSON_CODE = 21;
    public static final int MEDIA_DOWNLOADER_JSON_CODE = 27;
    public static final int ONLINE_DEPLOYMENT_JSON_CODE = 28;


    //Image status constants
    public static final int IMAGE_STATUS_STARTED = 1;
    public static final int IMAGE_STATUS_COMPLETED = 2;
    public static final int IMAGE_STATUS_STOPPED = 3;
    public static final int IMAGE_STATUS_PAUSED = 4;
    public static final int IMAGE_STATUS_RESUMED = 5;

    //USMT STATUS CONSTANTS
    public static final int USMT_REQ_USER_PROFILE_DETAILS = 0;
    public static final int USMT_REQ_USER_PROFILE_EXTENDED_DETAILS = 1;
    public static final int USMT_REQ_START_PROFILE_BACKUP = 2;
    public static final int USMT_REQ_PAUSE_PROFILE_BACKUP = 3;
    public static final int USMT_REQ_RESUME_PROFILE_BACKUP = 4;
    public static final int USMT_REQ_STOP_PROFILE_BACKUP = 5;
    public static final int USMT_REQ_START_PROFILE_RESTORE = 6;
    public static final int USMT_REQ_PAUSE_PROFILE_RESTORE = 7;
    public static final int USMT_REQ_RESUME_PROFILE_RESTORE = 8;
    public static final int USMT_REQ_STOP_PROFILE_RESTORE = 9;
    public static final int USMT_REQ_USMT_MIGRATION_DETAILS = 10;

    /**
     * Profile states 0 to 7; 0 is the not-started default, so a freshly zeroed int reads as not
     * started rather than as an error.
     */
    public static final int USMT_PROFILE_STATE_NOT_STARTED = 0;
    public static final int USMT_PROFILE_STATE_STARTED = 1;
    public static final int USMT_PROFILE_STATE_STOPPED = 2;
    public static final int USMT_PROFILE_STATE_COMPLETED = 3;
    public static final int USMT_PROFILE_STATE_INPROGRESS = 4;
    public static final int USMT_PROFILE_STATE_PAUSED = 5;
    public static final int USMT_PROFILE_STATE_RESUMED = 6;
    public static final int USMT_PROFILE_STATE_ERROR = 7;

    /**
     * Migration states: 0 is no migration, 1 enabled and 2 disabled, so 0 and 2 both mean no
     * migration runs while staying distinguishable.
     */
    public static final int USMT_MIGRATION_STATE_NO_MIGRATION = 0;
    public static final int USMT_MIGRATION_STATE_ENABLED = 1;
    public static final int USMT_MIGRATION_STATE_DISABLED = 2;

    public static final int USMT_BACKUP_MODE_SINGLE_COMPUTER = 1;
    public static final int USMT_BACKUP_MODE_MULTI_COMPUTER = 2;

    //USMT Constants
    public static final int USMT_USER_SETTINGS_ALL_USERS = 1;
    public static final int USMT_USER_SETTINGS_ONLY_DOMAIN_USERS = 2;
    public static final int USMT_USER_SETTINGS_ONLY_LOCAL_USERS = 3;

    //USMT Phases
    public static final int USMT_PHASE_UNKNOWN = 0;
    public static final int USMT_PHASE_INITIALIZING = 1;
    public static final int USMT_PHASE_SCANNING = 2;
    public static final int USMT_PHASE_ESTIMATING = 3;
    public static final int USMT_PHASE_COLLECTING = 4;
    public static final int USMT_PHASE_SAVING = 5;
    public static final int USMT_PHASE_APPLYING = 6;

    //USMT Encryption Constants
    public static final int USMT_NO_ENCRYPTION = 0;
    public static final int USMT_ENCRYPTION_TYPE_3DES = 1;
    public static final int USMT_ENCRYPTION_TYPE_3DES_112 = 2;
    public static final int USMT_ENCRYPTION_TYPE_AES = 3;
    public static final int USMT_ENCRYPTION_TYPE_AES_128 = 4;
    public static final int USMT_ENCRYPTION_TYPE_AES_192 = 5;
    public static final int USMT_ENCRYPTION_TYPE_AES_256 = 6;
    public static final int USMT_ERROR_ENCRYPTION_TYPE_NOT_SUPPORTED = 181;

    // Deploy Status Constants
    //Negative values signifies Error.
    public static final int STATUS_RO_MISMATCH = -2; // deployment server type of RO and launched WinPe reply installed RO server does not match
    public static final int STATUS_LICENSE_NOT_SUPPORTED = -3; //license is not supported in the remote office
    public static final int STATUS_NOT_APPLICABLE = -4;
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_FAILED = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_INPROGRESS = 2;
    public static final int STATUS_INTERRUPTED = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_STOPPED = 5;
    public static final int STATUS_PAUSING = 6;
    public static final int STATUS_STOPPING = 7;
    public static final int STATUS_RESUMING = 8;
    public static final int STATUS_RETRYING = 9;
    public static final int STATUS_WARNING = 10;
    public static final int STATUS_TIMEOUT = 11;
    public static final int STATUS_SKIPPED = 12;
    public static final int STATUS_REPO_NOT_CONFIGURED = 13;

    public static final int STATUS_DEFAULT_FILTER_STATE = -4;
    //Agent Installation Statuses
    public static final int STATUS_AGENT_INSTALL_FAILED = -3;
    public static final int STATUS_AGENT_COPY_FAILED = -2;

    public static final int STATUS_WAITING_FOR_ADK10_INSTALL = 10;
    public static final int STATUS_WAITING_FOR_IMAGE_REPOSITORY = 11;
    public static final int STATUS_AGENT_INSTALL_INPROGRESS = 12;
    public static final int STATUS_FETCHING_USER_PROFILE_DETAILS = 13;
    public static final int STATUS_WAITING_FOR_AGENT_INSTALL = 14;

    //SID Updation Types
    public static final int RETAIN_SID = 0;
    public static final int GENERATE_UNIQUE_SID = 1;
    public static final int USER_INPUT_SID = 2;

    //Disk Operations
    public static final int MBR_TO_GPT = 1;
    public static final int NO_DISK_STYLE_CHANGE = 0;
    //user accounts
    public static final int DOMAIN_USER_TYPE = 1;
    public static final int LOCAL_USER_TYPE = 0;

    //Post deployment actions
    public static final int SHUTDOWN_TARGET_MACHINE = 1;
    public static final int RESTART_TARGET_MACHINE = 2;

    //Task Types
    public static final int COMPUTER_NAME_CHANGE_TASK = 1;
    public static final int DOMAIN_CHANGE_TASK = 2;
    public static final int USER_MANAGEMENT_TASK = 3;
    public static final int DRIVERS_INSTALLATION_TASK = 4;
    public static final int POST_DEPLOYMENT_TASK = 5;
    public static final int PACKAGE_INSTALLATION_TASK = 6;
    public static final int OLD_USER_DELETION_TASK = 7;
    public static final int OU_ADDITION_TASK = 8;
    public static final int RESTART_TASK = 9;
    public static final int WAIT_TASK = 10;
    public static final int DISK_STYLE_CONVERSION_TASK = 11;
    public static final int HDD_REGISTRY_TASK = 12;
    public static final int SID_CHANGE_TASK = 13;
    public static final int DISK_ADJUSTMENT_TASK = 14;
    public static final int BOOT_ORDER_CHANGE_TASK = 15;
    public static final int COMPUTER_NAME_ASSIGN_WAIT_TASK = 16;
    public static final int PACKAGE_DOWNLOAD_TASK = 17;

    //Task Status Types
    public static final int TASK_STARTED = 1;
    public static final int TASK_PROGRESS = 2;
    public static final int TASK_FAILED = 3;
    public static final int TASK_SUCCESS = 4;
    public static final int TASK_COMPLETED = 5;
    public static final int TASK_TIMEOUT = 6;

    //Post Deployment - Wait for Instrallation of custom software package and drivers
    public static final int WAIT_TYPE_UNKNOWN = -1;
    public static final int WAIT_TYPE_DRIVER = 1;
    public static final int WAIT_TYPE_DRIVER_PACKAGE = 2;
    public static final int WAIT_TYPE_SOFTWARE_PACKAGE = 3;
    public static final int WAIT_TYPE_WINDOWS_DRIVER = 4;

    //Driver Library Status
    public static final int DRIVER_REPLICATION_YET_TO_START = -1;
    public static final int DRIVER_REPLICATION_NOT_NEEDED = 3;
    public static final int DRIVER_REPLICATION_SUCCESS = 1;
    public static final int DRIVER_REPLICATION_IN_PROGRESS = 0;

    //Driver Library Install Status
    public static final int DRIVER_INSTALLATION_TIMED_OUT = -3; //installation timed out
    public static final int DRIVER_YET_TO_UPDATE = -2;
    public static final int DRIVER_YET_TO_INSTALL = -1;
    public static final int DRIVER_MISSED = 0; //not available in library
    public static final int DRIVER_INSTALLED = 1; //available in library and installed
    public static final int DRIVER_REPLICATION_FAILED = 2; //available in library and failed in replication
    public static final int DRIVER_UPDATED = 3; //driver is updated from repository
    public static final int DRIVER_INSTALLATION_FAILED = 4; //driver installation is failed
    public static final int DRIVER_ADDED_TO_IMAGE_FROM_REPO = 5; //driver addition to image
    public static final int DRIVER_ADDITION_FAILED = 6; //driver addition failed to image
    public static final int DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS = 7;
    public static final int DRIVER_INSTALLED_FROM_ADK = 8;
    public static final int DRIVER_BETTER_VERSION_INSTALLED = 9;
    public static final int DRIVER_INSTALLED_REBOOT_REQUIRED = 10;
    public static final int DRIVER_SKIPPED = 11; //No repo configured and zip not available so skipping the driver
    public static final int DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS = 12; //Driver failed in image installation due to driver is blocked

    public static final int DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED = 13; //Driver failed in image installation due to driver is blocked but installation failed
    public static final int DRIVER_INSTALLED_VIA_WINDOWS_UPDATE = 14;
    public static final int DRIVER_INSTALLATION_UPDATE_SKIPPED = 15;
    public static final int DRIVER_UPDATED_REBOOT_REQUIRED = 16;

    /**
     * Resolves to {1, 3, 5, 7, 8, 12}: installed, updated, added from repository, added from ADK,
     * installed from ADK, and failed to add to the image but installed; it is final only as a
     * reference, so its elements must not be changed by callers.
     */
    public static final int[] DRIVER_INSTALLATION_SUCCESS_STATUS = new int[]{DRIVER_INSTALLED, DRIVER_UPDATED, DRIVER_ADDED_TO_IMAGE_FROM_REPO, DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS, DRIVER_INSTALLED_FROM_ADK, DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS};
    /**
     * Resolves to {2, 6, 4}, replication failed, addition failed and installation failed; the post
     * deployment list below adds 0 (missed) and -3 (timed out) to these three.
     */
    public static final int[] DRIVER_INSTALLATION_FAILURE_STATUS = new int[]{DRIVER_REPLICATION_FAILED, DRIVER_ADDITION_FAILED, DRIVER_INSTALLATION_FAILED};
    /**
     * Resolves to {2, 6, 4, 0, -3}, so a missing driver and a timed-out installation count as
     * failures for post deployment but not in the plain failure list above.
     */
    public static final int[] DRIVER_INSTALLATION_PD_FAILED_STATUS = new int[]{DRIVER_REPLICATION_FAILED, DRIVER_ADDITION_FAILED, DRIVER_INSTALLATION_FAILED, DRIVER_MISSED, DRIVER_INSTALLATION_TIMED_OUT};

    /**
     * Resolves to {10, 16, 13}: the three install, update and blocked-image statuses whose names
     * say a reboot is required.
     */
    public static final int[] DRIVER_INSTALLATION_REBOOT_STATUS = new int[]{DRIVER_INSTALLED_REBOOT_REQUIRED, DRIVER_UPDATED_REBOOT_REQUIRED, DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED};
    /**
     * Resolves to {5, 6, 7, 10, 13}, where 5 is taken from TASK_COMPLETED rather than from a
     * driver status field.
     */
    public static final int[] DRIVER_INSTALLATION_CHANGEABLE_STATUS = new int[]{TASK_COMPLETED, DRIVER_ADDITION_FAILED, DRIVER_ADDITION_FROM_ADK_TO_IMAGE_SUCCESS, DRIVER_INSTALLED_REBOOT_REQUIRED, DRIVER_FAILED_TO_ADD_IN_IMAGE_INSTALL_SUCCESS_REBOOT_REQUIRED};

    /**
     * Resolves to {-1, 0, 1, 4}: yet to install, missed, installed and installation failed.
     */
    public static final int[] DRIVER_INSTALLATION_STATUS_FILTER = new int[]{DRIVER_YET_TO_INSTALL, DRIVER_MISSED, DRIVER_INSTALLED, DRIVER_INSTALLATION_FAILED};

    //Driver matched type
    public static final int DRIVER_HARDWARE_ID = 1;
    public static final int DRIVER_COMPATIBLE_ID = 2;

    //MSP constants
    public static final int MACHINE_SETTING_ADDED = 1;
    public static final int MACHINE_SETTING_DEPLOYMENT_STARTED = 2;
    public static final int MACHINE_SETTING_DEPLOYMENT_SUCCESSFUL = 3;

    //DC Queue
    public static final String OSD_PROGRESS_QUEUE = "osd-progress-queue";
    public static final int OSD_PROGRESS_QUEUE_DATA = 1;
    public static final int IMAGE_STATUS_QUEUE_DATA = 2;
    public static final int IMAGE_ERROR_QUEUE_DATA = 3;
    public static final int IMAGE_USERS_QUEUE_DATA = 4;
    public static final int PATCHER_QUEUE_DATA = 5;
    public static final int COMPUTER_SETTING_QUEUE_DATA = 7;
    public static final int MANUAL_COMPUTER_NAME_QUEUE_DATA = 8;
    public static final int DOWNLOADER_TOOL_QUEUE_DATA = 9;
    public static final int OSD_APPLICATION_REQUEST_QUEUE_DATA = 10;
    public static final int ONLINE_DEPLOYMENT_QUEUE_DATA = 11;

    /**
     * A second queue with one message type, 1; a consumer must check both the queue name and the
     * number.
     */
    public static final String OSD_CLIENT_LOG_QUEUE = "osd-client-log-queue";
    public static final int OSD_CLIENT_LOG_QUEUE_DATA = 1;

    //OSD IMAGE REPLICATION PROGRESS QUEUE
    public static final String OSD_IMG_REP_PROGRESS_QUEUE = "osd-imgrep-progress-queue";
    public static final int OSD_IMG_REP_PROGRESS_QUEUE_DATA = 1;
    public static final int OSD_DS_FILE_OPERATION_PROGRESS_QUEUE_DATA = 2;
    public static final int OSD_STATUS_REQUEST_QUEUE_DATA = 3;
    public static final String OSD_PACKAGE_QUEUE = "osd-package-queue";
    public static final int OSD_PACKAGE_REP_PROGRESS_QUEUE_DATA = 1;
    public static final int OSD_PACKAGE_REP_DETAILS_QUEUE_DATA = 2;
    //OSD Agent Install QUEUE
    public static final String OSD_AGENT_INSTALL_PROGRESS_QUEUE = "osd-agent-install-queue";
    public static final int AGENT_INSTALL_QUEUE_DATA = 1;
    public static final int AGENT_INSTALL_ERROR_QUEUE_DATA = 2;
    //OSD Partition Details
    public static final int PARTITION_QUEUE_DATA = 3;
    public static final int OSD_REQUEST_QUEUE_DATA = 4;
    public static final int LICENSE_VALIDATION_QUEUE_DATA = 5;
    public static final int SHARE_VALIDATION_QUEUE_DATA = 6;
    public static final int SERVER_URL_REQUEST_QUEUE_DATA = 7;
    /**
     * USMT queue types 1 and 2; 1 is progress and 2 error, matching neither the agent queue's
     * error number nor any other queue's.
     */
    public static final String OSD_USMT_PROGRESS_QUEUE = "osd-usmt-progress-queue";
    public static final int OSD_USMT_PROGRESS_QUEUE_DATA = 1;
    public static final int OSD_USMT_ERROR_QUEUE_DATA = 2;
    /**
     * Driver queue types 1 to 7; the media queue declared after it starts again at 1 with remote
     * office responses.
     */
    public static final String OSD_DRIVER_PROGRESS_QUEUE = "osd-driver-progress-queue";
    public static final int OSD_DRIVER_REP_PROGRESS_QUEUE_DATA = 1;
    public static final int DRIVER_LIBRARY_REQUEST_QUEUE_DATA = 2;
    public static final int DEVICE_DRIVER_DETAILS_RESPONSE_QUEUE_DATA = 3;
    public static final int DRIVER_STATUS_QUEUE_DATA = 4;
    public static final int DRIVER_LIBRARY_SCAN_QUEUE_DATA = 5;
    public static final int DRIVER_LIBRARY_REPLY_QUEUE_DATA = 6;
    public static final int OSD_RO_DRIVER_STATUS_QUEUE_DATA = 7;
    public static final String OSD_MEDIA_QUEUE = "osd-media-queue";
    public static final int OSD_RO_RESPONSE_QUEUE_DATA = 1;
    public static final int OSD_RO_REQUEST_QUEUE_DATA = 2;
    public static final int OSD_ZERO_TOUCH_TASK_RO_RESPONSE_QUEUE_DATA = 3;

    //Socket port
    public static final String WEB_SOCKET_HTTP_PORT = "ws.port";
    public static final String WEB_SOCKET_HTTPS_PORT = "wss.port";
    public static final String WEB_SOCKET_POLL_TIME = "15000";
    public static final String WEB_SOCKET_TIMEOUT = "18000000";

    //Transfer modes
    public static final String TRANSFER_MODE_UNICAST = "unicast";
    public static final long TRANSFER_MODE_BANDWIDTH = 1024L;
    public static final int UNICAST = 1;
    public static final int MULTICAST = 2;

    /**
     * Resolves to {1, 2}, the two numeric transfer modes; as with the other arrays, final fixes
     * only the reference, so the elements must be left unchanged.
     */
    public final static int[] AVAILABLE_BROADCAST_TYPES = new int[]{
            UNICAST, MULTICAST
    };

    /**
     * JSON file names, each with its ".json" extension already included; unlike
     * JSON_FILE_EXTENSION callers need not append one.
     */
    public static final String OSD_SERVER_INFO_FILE_NAME = "OSDConfig.json"; //No I18N
    public static final String OSD_RO_INFO_FILE_NAME = "OSDROConfig.json"; //No I18N
    public static final String MEDIA_REPLICATION_RO_INFO_FILE_NAME = "MediaReplication.json";
    public static final String OSD_RO_REPO_INFO_FILE_NAME = "OSDRORepositoryInfo.json";
    public static final String ONDEMAND_IMAGE_REPLICATION_FILE_NAME = "OndemandImageReplicationInfo.json";
    public static final String SCHEDULED_IMAGE_REPLICATION_FILE_NAME = "ScheduledImageReplicationInfo.json";
    public static final String ONDEMAND_PACKAGE_REPLICATION_FILE_NAME = "OndemandPackageReplicationInfo.json";
    public static final String OSD_MST_INFO_FILE_NAME = "MSTInfo.json";
    public static final String OSD_REPLICATION_INFO_FILE_NAME = "OSDReplication.json";
    public static final String OSD_AGENT_INSTALL_REQ_INFO_FILE_NAME = "AgentinstallRequest.json";
    public static final String DS_IMAGE_OPERATION_STATUS = "OSDDSImageOperationStatus";
    public static final String OSD_DS_FILE_OPERATION_INFO_FILE_NAME = "OSDDSImageOperation.json";
    public static final String OSD_DS_FILE_OPERATION_REQUEST = "OSDDSImageOperation";
    public static final String DRIVER_META_DETA_JSON_FILE_NAME = "DriverMetadata.json";
    public static final String DRIVER_SCAN_REQUEST_FILE_NAME = "DriverScanRequest.json";
    public static final String OSD_RO_DRIVER_REQUEST_DIRECTORY_NAME = "DriverRequestJSON";
    public static final String DOWNLOADER_TOOL_DETAILS_FILE_NAME = "ToolDetails.json";
    public static final String DRIVER_SCAN_REQUEST = "DriverScanRequest";
    /**
     * These two values end in an underscore because they are prefixes: an id or name is appended,
     * for example "driverRequest_" plus "12" gives "driverRequest_12".
     */
    public static final String OSD_RO_DRIVER_SCAN_FILE_NAME = "RemoteOfficeScanDetails_";
    public static final String OSD_RO_DRIVER_REQUEST_FILE_NAME = "driverRequest_";

    public static final String DRIVER_MIGRATION_REQUEST = "DriverMigrationRequest";
    public static final String SOURCE_REPOSITORY_ID = "SOURCE_REPOSITORY_ID";
    public static final String DESTINATION_REPOSITORY_ID = "DESTINATION_REPOSITORY_ID";
    public static final String DRIVER_MIGRATION_ID = "DRIVER_MIGRATION_ID";
    public static final String UNKNOWN_DEVICE_DETAILS = "Unknown";

    /**
     * File operations on the deployment server: 1 validates and 2 deletes; 0 is not a declared
     * operation.
     */
    public static final int DS_FILE_OPERATION_VALIDATE = 1;

    public static final int DS_FILE_OPERATION_DELETE = 2;

    public static final String OSD_DS_FILE_OPERATION_REQUEST_VERSION = "OSDDSImageOperationVersion";
    public static final String AGENT_INSTALL_REQUEST_VERSION = "AgentInstallRequestVersion";
    public static final String AGENT_INSTALL_REQUESTS = "AgentInstallRequest";
    public static final String SHARE_VALIDATE_REQUEST = "ShareValidateRequest";
    public static final String SHARE_VALIDATE_RESPONSE = "ShareValidateResponse";
    public static final String SERVER_URL_REQUEST = "ServerURLRequest";
    public static final String SERVER_URL_RESPONSE = "ServerURLResponse";
    /**
     * Same text as COMPUTER_DETAILS_JSON_HEADER above, "ComputerDetails", so the two are
     * interchangeable as keys.
     */
    public static final String COMPUTER_DETAILS = "ComputerDetails";
    public static final String MACHINE_DETAILS = "MachineDetails";
    /**
     * "OSD" also appears as OSD_RESOURCE_TYPE and OSD_PP further down, while OSD and
     * OSD_FOLDER_NAME are lower-case "osd"; string comparison is case-sensitive, so these two
     * spellings never match each other.
     */
    public static final String OSD_SERVER_INFO = "OSD";
    public static final String OSD_SERVER_INFO_HEADER = "OSDServerInfo";
    public static final String AGENT = "Agent";
    public static final String IS_ENABLE_DP = "IsEnableDP";
    public static final String IS_ENABLE_RO = "IsEnableRO";
    public static final String VERSION = "Version";
    public static final String MSP = "MSP";
    public static final String CUSTOMER_ID = "CustomerId";
    /**
     * CUSTOMER_ID is "CustomerId" while CUSTOMER_ID_HEADER is "CUSTOMER_ID"; the two spellings
     * name different keys.
     */
    public static final String CUSTOMER_ID_HEADER = "CUSTOMER_ID";
    public static final String CUSTOMER_NAME = "CustomerName";
    public static final String MSP_NAME = "MSPName";
    public static final String PROXY = "Proxy";
    public static final String IS_PROXY_ENABLED = "IsProxyEnabled";
    /**
     * PASSWORD and USER_NAME use mixed case ("Password", "UserName"), while SERVER_JSON_PASSWORD
     * and SERVER_JSON_USER_NAME above use upper case, so a lookup must use the spelling of the
     * JSON it reads.
     */
    public static final String PASSWORD = "Password";
    public static final String USER_NAME = "UserName";
    public static final String SERVER_JSON_USER_ID = "USER_ID";
    public static final String SERVER_NAME = "ServerName";
    public static final String BYPASS = "ByPass";
    public static final String IS_ENABLED = "IsEnabled";
    public static final String DP = "DP";
    public static final String RO = "RO";
    public static final String NAME = "Name";
    public static final String WEB_URL = "WebUrl";
    public static final String DS_VERSION = "DSVersion";
    public static final String PXE_JAR_VERSION = "PXEJarVersion";
    public static final String PXE_COMPONENT_VERSION = "PXEComponentVersion";
    public static final String PXE_ZIP_PATH = "PXEZipPath";
    public static final String REPLICATION_POLICY_PATH = "ReplicationPolicyPath";
    public static final String SERVER = "Server";
    public static final String IS_WS_CLIENT_CONNECTED = "IsWSClientConnected";
    public static final String IS_THIRD_PARTY_CERT_ENABLED = "IsThirdPartyCertEnabled";
    public static final String WS_TIMEOUT = "WSTimeout";
    public static final String PORT = "Port";
    public static final String SECURE_PORT = "SecurePort";
    public static final String WS_PORT = "WSPort";
    public static final String WSS_PORT = "WSSPort";
    public static final String PROTOCOL = "Protocol";
    public static final String WS_POLL_TIME = "WSPollTime";
    public static final String SERVER_INSTALL_TIME = "ServerInstallTime";
    public static final String SERVER_OFFSET = "ServerOffset";
    public static final String FLAT_NAME = "FlatName";
    public static final String IP_ADDRESS = "IPAddress";
    public static final String SEC_IP_ADDRESS = "SecIPAddress";
    public static final String MST_INFO_VERSION = "MSTInfoVersion";
    public static final String OSD_CONFIG_VERSION = "OSDConfigVersion";
    public static final String AGENT_REPLICATION_VERSION = "AgentReplicationVersion";
    public static final String CHECKSUM = "Checksum";
    //top level
    public static final String OSD_AGENT_FILES = "OSDAgentFiles";
    public static final String OSD_REMOTE_OFFICE = "OSD-RemoteOffice";
    public static final String PXE_SERVER = "PXE-Server";
    /**
     * Key and values for the authentication type; "Basic" is mixed case and "OAUTH" upper case, so
     * comparisons must use these exact strings.
     */
    public static final String AUTHENTICATION_TYPE = "AUTHENTICATION_TYPE";
    public static final String BASIC_AUTHENTICATION = "Basic";
    public static final String OAUTH_AUTHENTICATION = "OAUTH";

    //License constants
    public static final String LICENSE_OSD = "OSDeployer";
    /**
     * Lower-case "osd", the same text as OSD_FOLDER_NAME, while LICENSE_OSD is a separate product
     * key.
     */
    public static final String OSD = "osd";
    public static final String LICENSE_DEPLOYMENT_COUNT = "NumberOfDeployments";
    public static final String LICENSE_MACHINE_COUNT = "NumberOfDeploymentMachines";
    public static final String LICENSE_WORKSTATION_MACHINE_COUNT = "NumberOfWorkstationMachines";
    public static final String LICENSE_SERVER_MACHINE_COUNT = "NumberOfServerMachines";
    public static final String LICENSE_IMAGES_COUNT = "NumberOfImages";
    public static final String SERVER_JSON_PARTITION_COUNT = "PARTITION_COUNT";
    public static final String SERVER_JSON_PARTITION_START_OFFSETS = "PARTITION_START_OFFSETS";
    /**
     * A string sentinel for a license count without limit; a count read as text must be checked
     * against "unlimited" before it is parsed as a number, or parsing throws
     * NumberFormatException.
     */
    public static final String LICENSE_UNLIMITED = "unlimited";
    public static final String TRIAL_APPLIED = "TRIAL_APPLIED";
    public static final String TRIAL_APPLIED_TIMESTAMP = "TRIAL_APPLIED_TIMESTAMP";
    public static final String TRIAL_WORKSTATIONS = "TRIAL_WORKSTATIONS";
    public static final String TRIAL_SERVERS = "TRIAL_SERVERS";

    /**
     * Trial limits: 3 images, 50 workstations and 10 servers, so a trial allows 60 machines in
     * total.
     */
    public static final int FREE_TRIAL_IMAGES_COUNT = 3;
    public static final int TRIAL_WORKSTATION_LICENSE_COUNT = 50;
    public static final int TRIAL_SERVER_LICENSE_COUNT = 10;

    //Agent Install XML Properties
    public static final String OSD_HTTP_REPO_LOC = "osdHttpRepo.loc";
    public static final String OSD_HTTP_REPO_LOC_PREV = "osdHttpRepo_temp";
    public static final String OSD_HTTP_STORE_NAME = "OSDHttpRepository";
    //Progress indicator key/value
    public static final String HTTP_REPO_EDIT_IN_PROGRESS = "http_repo_edit_in_progress";
    /**
     * 69 is the standard TFTP port, and a blocked port 69 has its own status, PXE_PORT_69_BLOCKED,
     * further down.
     */
    public static final int TFTP_DEFAULT_PORT_NO = 69;
    /**
     * Each option starts with a space so it can be appended directly to the batch command, for
     * example "cmd /c osd-tftp.bat" plus " -i" gives "cmd /c osd-tftp.bat -i".
     */
    public static final String INSTALL_OPTION = " -i";
    public static final String REMOVE_OPTION = " -r";
    public static final String START_OPTION = " -t";
    public static final String STOP_OPTION = " -p";
    public static final String TFTP_BAT_RUN_COMMAND = "cmd /c osd-tftp.bat";
    /**
     * "sc query" has no trailing space while "taskkill /IM " has one, so a name appended to the
     * first needs a space added; " /F" starts with a space so it can follow an image name, as in
     * "taskkill /IM x.exe /F".
     */
    public static final String SERVICE_CONTROLLER_QUERY_RUN_CMD = "sc query";
    public static final String KILL_TASK_PROCESS_RUN_CMD = "taskkill /IM ";
    public static final String RUN_CMD_FORCEFULLY = " /F";
    /**
     * Installer switches that start with a slash and carry no leading space, unlike the TFTP
     * options above, so callers must insert separators themselves.
     */
    public static final String UN_INSTALL = "/uninstall";
    public static final String LOG = "/log";
    public static final String LAYOUT = "/layout";
    public static final String QUIET = "/quiet";
    public static final String FEATURES = "/features";
    public static final String INSTALL_PATH = "/installpath";
    /**
     * A Windows service name containing spaces; on a command line it must be quoted, or the shell
     * splits it into several arguments.
     */
    public static final String TFTP_SERVICE_NAME = "ManageEngine OS Deployer PXE Server";
    /**
     * A long limit of 100 for multicast packet loss; the unit is not stated by the constant.
     */
    public static final long MULTICAST_MAXIMUM_PACKET_LOSS = 100;
    /**
     * This Key is used for to specify the time interval between two polls in the scheduler. It's in minutes.
     */
    public static final String OSD_OVERALL_SCHEDULER_FREQUENCY = "2";
    public static final String TFTP_SERVICE_SCHEDULER_FREQUENCY = "5";
    public static final String LICENSE_DOWNGRADE_REQUEST = "LICENSE_DOWNGRADE_REQUEST";
    public static final String LICENSE_UPGRADED_REQUEST = "LICENSE_UPGRADED_REQUEST";
    public static final String LICENSE_MATCH_REQUEST = "LICENSE_MATCH_REQUEST";
    /**
     * License request values 1 to 5 paired with the upper-case keys above them; the key strings
     * and the numbers are separate, so code must map one to the other explicitly.
     */
    public static final int LICENSE_DOWNGRADE_REQUEST_VALUE = 1;
    public static final int LICENSE_UPGRADED_REQUEST_VALUE = 2;
    public static final int LICENSE_MATCH_REQUEST_VALUE = 3;
    public static final int NEW_LICENSE_REQUEST_VALUE = 4;
    public static final int LICENSE_RETIRED_VALUE = 5;
    /**
     * Task state strings in upper case; comparisons with them are case-sensitive.
     */
    public static final String SCHEDULED = "SCHEDULED";
    public static final String COMPLETED = "COMPLETED";
    public static final String SUSPENDED = "SUSPENDED";
    /**
     * Boxed Integer 9999; Java caches only -128 to 127 for Integer.valueOf, so comparing this with
     * another Integer by == can fail even when the values match, and equals or unboxing must be
     * used.
     */
    public static final Integer OSD_TASK_TYPE = 9999;
    public static final String TASK_WAIT_TIME = "TASK_WAIT_TIME";
    public static final String LICENSE_LIMIT_EXCEEDED = "LICENSE_LIMIT_EXCEEDED";
    public static final String LICENSE_RETIRED = "LICENSE_RETIRED";
    /**
     * 1800000 is 30 times ONE_MINUTE_LONG and 900000 is 15 times, so non-responsive targets get
     * twice the wait of slow-responsive ones; both are boxed Long, so compare with equals or unbox
     * first.
     */
    public static final Long TIME_OUT_NON_RESPONSIVE_TARGETS = 1800000L;
    public static final Long TIME_OUT_SLOW_RESPONSIVE_TARGETS = 900000L;
    /**
     * Boxed status codes: -1 and 0 are task committed states, 1 and 2 deployed or not, and 15 to
     * 17 match the int deployment statuses LICENSE_LIMIT_EXCEEDS, LICENSE_APPROVAL_PENDING and
     * LICENSE_DOWNGRADE_DENIED further down, so the Integer and int forms describe the same codes.
     */
    public static final Integer NON_COMMITTED_TARGETS = -1;
    public static final Integer TARGET_DEPLOYED_STATUS = 1;
    public static final Integer TARGET_NOT_DEPLOYED_STATUS = 2;
    public static final Integer LICENSE_NOT_DEPLOYED = -2;
    public static final Integer SERVER_OS_STATUS = 1;
    public static final Integer DESKTOP_OS_STATUS = 2;
    public static final Integer TARGET_RETIRED_STATUS = 0;
    public static final Integer LICENSE_APPROVAL_WAITING_STATUS = 16;
    public static final Integer LICENSE_APPROVAL_DENIED_STATUS = 17;
    public static final Integer LICENSE_LIMIT_EXCEEDED_STATUS = 15;
    /**
     * Task states as Integers: -2 deleted, -1 non-committed, 0 committed and 3 target scheduled;
     * TASK_NON_COMMITTED and NON_COMMITTED_TARGETS above are both -1.
     */
    public static final Integer TASK_TARGET_SCHEDULED = 3;
    public static final Integer TASK_COMMITTED = 0;
    public static final Integer TASK_DELETED = -2;
    public static final Integer TASK_NON_COMMITTED = -1;
    public static final String TFTP_SERVICE_MONITORING_SCHEDULER_NAME = "OSDTFTPServiceMonitorTask";
    /**
     * Built by unboxing TARGET_DEPLOYED_STATUS and TARGET_RETIRED_STATUS, so it resolves to {1, 0}
     * when the class initializes; the elements can be changed by any caller since only the
     * reference is final.
     */
    public static final int[] TARGET_DEPLOYED_AND_RETIRED_STATUS = new int[]{TARGET_DEPLOYED_STATUS, TARGET_RETIRED_STATUS};


    public static final String OSD_PE_MEDIA_DIRECTORY = "osdPEMedia";

    public static final String OSD_PE_TOOL_TEMPORARY_FOLDER_NAME = "osdPETool";


    public static final String DRIVER_SCAN_DETAILS = "DRIVER_SCAN_DETAILS";


    //Repo Constants
    public static final String REMOVED_DRIVER_LIST = "REMOVED_DRIVER_LIST";
    public static final String REPOSITORY_ID_LIST = "REPOSITORY_ID_LIST";
    public static final String SCANNED_REPO_ID_LIST = "SCANNED_REPO_ID_LIST";
    public static final String SCANNED_REPO_FREE_SIZE_LIST = "SCANNED_REPO_FREE_SIZE_LIST";
    public static final String SCAN_TYPE = "SCAN_TYPE";
    public static final String REPO_ERROR_DETAILS = "REPO_ERROR_DETAILS";

    public static final String DRIVER_LIST = "DRIVER_LIST";
    public static final String DRIVER_INFO = "DRIVER_INFO";
    public static final String MAJOR_VERSION_FROM = "MAJOR_VERSION_FROM";
    public static final String MAJOR_VERSION_TO = "MAJOR_VERSION_TO";
    public static final String MINOR_VERSION_FROM = "MINOR_VERSION_FROM";
    public static final String MINOR_VERSION_TO = "MINOR_VERSION_TO";
    public static final String BUILD_NUMBER_FROM = "BUILD_NUMBER_FROM";
    public static final String BUILD_NUMBER_TO = "BUILD_NUMBER_TO";
    public static final String HARDWARE_ID_LIST = "HARDWARE_ID_LIST";
    public static final String COMPATIBLE_ID_LIST = "COMPATIBLE_ID_LIST";
    public static final String OS_ARCHITECTURE = "OS_ARCHITECTURE";
    /**
     * Suffix text with a leading hyphen, so 64 followed by "-bit" gives "64-bit"; the
     * architectures are boxed Integers 64 and 32.
     */
    public static final String BIT = "-bit";
    public static final Integer OS_ARCHITECTURE_64 = 64;
    public static final Integer OS_ARCHITECTURE_32 = 32;
    public static final String IS_AD_DOMAIN = "IS_AD_DOMAIN";
    public static final String COMMON_DRIVERS_FOLDER_NAME = "OSDCommonDrivers";
    /**
     * 5368709120 is 5 times 1073741824 (ONE_GIGA_BYTE_VALUE), so five GiB; it exceeds
     * Integer.MAX_VALUE, which is why it is a Long written with an L suffix.
     */
    public static final Long DRIVER_SPACE_REQUIRED = 5368709120L;
    public static final String DRIVER_SCAN_FILE = "OSDDriverScanResult.json"; //No I18N
    public static final String DRIVER_OSD_PARAMS = "DriverLibrary_";
    public static final String MESSAGE_JSON_HEADER = "Message";
    /**
     * The Java literal "\\" is one backslash character, so its length is 1.
     */
    public static final String SEPARATOR_BACKSLASH = "\\";
    public static final String DRIVER_DB_REPLY = "DriverDBReply";
    public static final String COMPUTER_DEVICE_DETAILS = "COMPUTER_DEVICE_DETAILS"; //No I18N
    public static final String DEVICE_DETAILS_LIST = "DEVICE_DETAILS_LIST"; //No I18N
    public static final String SOURCE_FOLDER = "SOURCE_FOLDER"; //No I18N
    public static final String MANUFACTURER_HEADER = "MANUFACTURER"; //No I18N
    public static final String MANUFACTURER_NAME = "MANUFACTURER_NAME"; //No I18N
    public static final String MODEL_NAME = "MODEL_NAME"; //No I18N
    /**
     * Zero as the string "0" and as a boxed Integer; comparing CONSTANT_ZERO with ==, even though
     * 0 is in the Integer cache, only works for values that came through Integer.valueOf or
     * autoboxing.
     */
    public static final String CONSTANT_ZERO_STRING = "0"; //No I18N
    public static final Integer CONSTANT_ZERO = 0;

    public static final String MANUFACTURER_NAMES = "ManufacturerNames"; //No I18N
    public static final String MODEL_NAMES = "ModelNames"; //No I18N
    /**
     * Names of database function drivers selected by database type; MSSQL has two variants, and
     * these strings must match the names they are registered under exactly.
     */
    public static final String POSTGRES_ARRAY_ARG_FUNCTION_DRIVER = "ARRAY_STRING_ARRAY_ARG";
    public static final String MSSQL_ARRAY_ARG_FUNCTION_DRIVER = "ARRAY_STRING_ARRAY_ARG_3_JOIN";
    public static final String MSSQL_ARRAY_ARG_FUNCTION_DRIVER_REPLICATION = "ARRAY_STRING_ARRAY_ARG_3_JOIN_SUB_QUERY_2_CONDITION";
    /**
     * Permission names for imaging and deployment, each with a read and write variant; the
     * USER_CREDENTIAL codes further down report which write access a user holds.
     */
    public static final String OSD_IMAGING_WRITE = "OSD_Imaging_Write";
    public static final String OSD_IMAGING_READ = "OSD_Imaging_Read";
    public static final String OSD_DEPLOYMENT_WRITE = "OSD_Deployment_Write";
    public static final String OSD_DEPLOYMENT_READ = "OSD_Deployment_Read";

    public static final String VALUE = "VALUE";
    /**
     * Boxed Long values 1 to 3; like the other boxed constants, they should be compared with
     * equals, not ==, when the other side is also a Long.
     */
    public static final Long LONG_ONE = 1L;
    public static final Long LONG_TWO = 2L;
    public static final Long LONG_THREE = 3L;
    public static final String ACTION = "Action";
    public static final String IS_EXPORT = "isExport";
    public static final String DURATION = "Duration";
    public static final String NO_MEDIA_CREATE_MSG_BOX = "OSD_MEDIA_CREATION";
    public static final String NETWORK_DRIVER_PATH = "NETWORK_DRIVER_PATH";
    public static final String IS_MEDIA_DRIVER_INSTALLATION_ENABLED = "IS_MEDIA_DRIVER_INSTALLATION_ENABLED";
    /**
     * Flag values 1 for enabled and 0 for disabled, matching the key above them; the SID update
     * flag below uses the same 1 and 0 scheme.
     */
    public static final int MEDIA_DRIVER_INSTALLATION_ENABLED = 1;
    public static final int MEDIA_DRIVER_INSTALLATION_DISABLED = 0;
    public static final String SID_UPDATION_IN_MFT = "SID_UPDATION_IN_MFT";
    public static final int SID_UPDATION_IN_MFT_ENABLED = 1;
    public static final int SID_UPDATION_IN_MFT_DISABLED = 0;
    /**
     * Storage status as boxed Integers: -1 disabled and 0 enabled, so here 0 is the active state,
     * unlike the 1-means-enabled flags above.
     */
    public static final Integer STORAGE_STATUS_DISABLED = -1;
    public static final Integer STORAGE_STATUS_ENABLED = 0;

    /**
     * Storage type codes: 0 share, 1 driver repository and 2 driver library; STORAGE_TYPE_DRIVER
     * further down is also 1. Share status 0 is active and -2 pending validation.
     */
    public static final Integer STORAGE_TYPE_SHARE = 0;
    public static final Integer ACTIVE_SHARE_STATUS = 0;
    public static final Integer VALIDATION_PENDING_SHARE_STATUS = -2;
    public static final Integer STORAGE_TYPE_DRIVER_REPOSITORY = 1;
    public static final Integer STORAGE_TYPE_DRIVER_LIBRARY = 2;
    /**
     * This key is for user interacted later one.
     */
    public static final String DRIVER_LIBRARY_NEW_SHARE_NAME = "newShareName";
    public static final String DRIVER_DATE = "DATE"; //No I18N
    public static final String DRIVER_VERSION = "VERSION"; //No I18N
    public static final String DRIVER_INF_FILE_NAME = "INF_FILENAME"; //No I18N
    public static final String DRIVER_CLASS = "CLASS"; //No I18N
    public static final String DRIVER_PROVIDER_NAME = "PROVIDER_NAME"; //No I18N
    public static final Integer STORAGE_TYPE_DRIVER = 1;
    /**
     * Boxed Integer 0 for the native scan type; the scanned JSON folder, separator and blocked
     * drivers file that follow are plain strings.
     */
    public static final Integer DRIVER_LIBRARY_NATIVE_SCAN = 0; //No I18N
    public static final String SCANNED_JSON_FOLDER_NAME = "scannedDrivers"; //No I18N
    public static final String COMMA_SEPARATOR = ","; //No I18N
    public static final String BLOCKED_DRIVERS_JSON_FILE = "blockedDrivers.json"; //No I18N
    public static final String VENDOR_NAME = "VENDOR_NAME"; //No I18N
    public static final String VENDOR_ID = "VENDOR_ID"; //No I18N
    public static final String FILE_ID = "FILE_ID"; //No I18N
    public static final String SILENT_SWITCH = "SILENT_SWITCH"; //No I18N
    public static final String SILENT_SWITCH_DEFAULT = "SILENT_SWITCH_DEFAULT"; //No I18N
    public static final String PRE_CREATE_DESC_FOLDER = "PRE_CREATE_DESC_FOLDER"; //No I18N
    /**
     * Two checksum keys, MD5 and SHA-256, kept as separate fields so both digests can be carried
     * in the same record.
     */
    public static final String MD5_CHECKSUM = "MD5_CHECKSUM"; //No I18N
    public static final String SHA256_CHECKSUM = "SHA256_CHECKSUM"; //No I18N
    public static final String TIMEOUT = "TIMEOUT"; //No I18N
    public static final String WINPE_VERSION = "WINPE_VERSION";
    public static final String DEFAULT_EXTRACT_FOLDER = "DEFAULT_EXTRACT_FOLDER";
    public static final String RETURN_CODE = "RETURN_CODE";
    public static final String SUPPORTED_MODEL = "SUPPORTED_MODEL";
    /**
     * Lower-case filter keys "startDate", "today" and "yesterday", unlike the upper-case JSON keys
     * around them.
     */
    public static final String START_DATE = "startDate";
    public static final String TODAY = "today";
    public static final String YESTERDAY = "yesterday";
    public static final String DEPLOYMENT_STATUS = "DEPLOYMENT_STATUS";
    /**
     * Deployment statuses from -3 to 37: negative values mean the target failed to connect or
     * deployment or post deployment has not started, 0 and 1 are failed and success, and 6 to 12
     * and 20, 21 are post deployment steps that appear in the in-progress array further down.
     */
    public static final int TARGET_FAILED_TO_CONNECT = -3;
    public static final int POST_DEPLOYMENT_NOT_STARTED = -2;
    public static final int DEPLOYMENT_NOT_STARTED = -1;
    public static final int DEPLOYMENT_FAILED = 0;
    public static final int DEPLOYMENT_SUCCESS = 1;
    public static final int DEPLOYMENT_IN_PROGRESS = 2;
    public static final int DEPLOYMENT_SCHEDULED = 3;
    public static final int DEPLOYMENT_PAUSED = 4;
    public static final int DEPLOYMENT_STOPPED = 5;
    public static final int POST_DEPLOYMENT_STARTED = 6;
    public static final int POST_DEPLOYMENT_COMPLETED = 7;
    public static final int SETTING_COMPUTER_NAME = 8;
    public static final int ADDING_DOMAIN = 9;
    public static final int CREATING_USER_ACCOUNTS = 10;
    public static final int INSTALLING_DRIVERS = 11;
    public static final int DEPLOYING_PACKAGES = 12;
    public static final int TARGET_CONFLICTS = 13;
    public static final int TARGET_CONNECTED = 14;
    /**
     * 15, 16 and 17 are the same numbers as the Integer license statuses above, so a deployment
     * status can hold a license outcome directly.
     */
    public static final int LICENSE_LIMIT_EXCEEDS = 15;
    public static final int LICENSE_APPROVAL_PENDING = 16;
    public static final int LICENSE_DOWNGRADE_DENIED = 17;
    public static final int SLOW_RESPONSIVE_TARGET = 18;
    public static final int POST_DEPLOYMENT_FAILED = 19;
    public static final int CHANGING_SID = 20;
    public static final int USER_PROFILE_MIGRATION = 21;
    /**
     * These constants are communicated to the UI (through bridge) and is also used to update the DB.
     */
    public static final int COMPONENT_INSTALLATION_YET_TO_START = 22;
    public static final int COMPONENT_INSTALLATION_IN_PROGRESS = 23;
    public static final int COMPONENT_INSTALLATION_SUCCESS = 24;
    public static final int COMPONENT_INSTALLATION_FAILED = 25;
    public static final int MEDIA_DOWNLOAD_SUCCESS = 26;
    public static final int MEDIA_DOWNLOAD_FAILED = 27;
    public static final int MEDIA_DOWNLOAD_IN_PROGRESS = 28;
    public static final int MEDIA_BOOTING_SUCCESS = 29;
    public static final int MEDIA_BOOTING_FAILED = 30;
    public static final int MEDIA_BOOTING_IN_PROGRESS = 31;
    public static final int MEDIA_BOOTING_YET_TO_START = 32;
    public static final int FAILED_MEDIA_REPLICATION = 33;
    public static final int FAILED_MEDIA_CREATION = 34;
    public static final int LICENSE_DENIED = 35;
    /**
     * If the value is stored, then a deployment workflow is invoked by SD.
     */
    public static final int POST_DEPLOYMENT_SHUTDOWN_ACTION = 36;
    /**
     * Mainly used for DC Standalone's post deployment workflow.
     */
    public static final int POST_DEPLOYMENT_TIMEOUT_STATUS = 37;
    public static final String GET_AUTH_CODE = "GET_AUTH_CODE";
    public static final String RESPONSE_VALIDITY = "RESPONSE_VALIDITY";
    public static final String TASK_AUTH_CODE = "TASK_AUTH_CODE";
    public static final String SD_TASK_AUTH_CODE = "SD_TASK_AUTH_CODE";
    public static final String TASK_AUTH_MANDATORY_KEY = "TASK_AUTH_MANDATORY";
    public static final String MANUAL_DEPLOYMENT = "MANUAL_DEPLOYMENT";
    public static final String STANDALONE_DEPLOYMENT = "STANDALONE_DEPLOYMENT";
    public static final String SHRINK_DEPLOYMENT = "SHRINK_DEPLOYMENT";
    public static final String SERVER_AUTH_REQUEST = "ServerRequest";
    public static final String SD_TASK_AUTH_REQUEST = "SDTaskAuthRequest";
    public static final String STATUS = "STATUS";
    public static final String LOGIN_ID = "LOGIN_ID";
    /**
     * Auth states for task codes; 1 shows the prompt, 2 invalid, 3 expired, 4 conflicted and 7
     * always, while request kinds 1 and 2 separate task and server auth requests.
     */
    public static final int TASK_AUTH_SHOW = 1;
    public static final int TASK_AUTH_INVALID = 2;
    public static final int TASK_AUTH_CONFLICTED = 4;
    public static final int TASK_AUTH_MANDATORY = 6;
    public static final int TASK_AUTH_VALID = 6;
    public static final int TASK_AUTH_ALWAYS = 7;
    public static final int TASK_AUTH_EXPIRED = 3;
    public static final int TASK_AUTH_REQUEST = 1;
    public static final int OSD_AUTH_REQUEST = 2;
    /**
     * SD task auth code results 1 valid and 2 invalid; after 10 invalid attempts, per
     * TASK_AUTH_CODE_INVALID_ATTEMPTS, the count limit is reached.
     */
    public static final int SD_TASK_AUTH_CODE_VALID = 1;
    public static final int SD_TASK_AUTH_CODE_INVALID = 2;
    public static final int TASK_AUTH_CODE_INVALID_ATTEMPTS = 10;
    /**
     * Credential results: 1 valid, 2 invalid, 5 no write access, and 7, 8, 9 for deployment write,
     * imaging write and full write access.
     */
    public static final int USER_CREDENTIAL_VALID = 1;
    public static final int USER_CREDENTIAL_INVALID = 2;
    public static final int USER_CREDENTIAL_NO_OSD_WRITE_ACCESS = 5;
    public static final int USER_CREDENTIAL_DEPLOYMENT_WRITE_VALID = 7;
    public static final int USER_CREDENTIAL_IMAGING_WRITE_VALID = 8;
    public static final int USER_CREDENTIAL_OSD_WRITE_VALID = 9;
    /**
     * Computed in int arithmetic and widened to long: an hour is 3600000 and a day 86400000, both
     * below Integer.MAX_VALUE, so no overflow occurs; a multi-day value written the same way would
     * need an L suffix.
     */
    public static final long ONE_HOUR_LONG = 1000 * 60 * 60;
    public static final long ONE_MINUTE_LONG = 1000 * 60;
    public static final long ONE_DAY_LONG = 1000 * 60 * 60 * 24;
    /**
     * PE Tool Constants
     */
    public static final int PROCESSOR_ARCHITECTURE_AMD64 = 9;
    public static final int PROCESSOR_ARCHITECTURE_ARM = 5;
    public static final int PROCESSOR_ARCHITECTURE_IA64 = 6;
    public static final int PROCESSOR_ARCHITECTURE_INTEL = 0;
    public static final int PROCESSOR_ARCHITECTURE_UNKNOWN = 0xFFFF;
    /**
     * Selector values 1 and 2 for the WHEN and ELSE branches of a case expression.
     */
    public static final int CASE_EXPRESSION_WHEN_VALUE = 1;
    public static final int CASE_EXPRESSION_ELSE_VALUE = 2;
    public static final String OSD_SERVER_IP_CHANGED = "OSD_SERVER_IP_CHANGED";
    public static final String OSD_MEDIA_VERSION = "osdMediaVersion";
    public static final String OSD_SD_TOOL_VERSION = "osdSDToolVersion";
    /**
     * Upper-case configuration keys that sit beside the camelCase media and SD tool version keys
     * above; they are distinct strings, so the two forms are not interchangeable.
     */
    public static final String OSD_MEDIA_VERSION_CONF = "OSD_MEDIA_VERSION_CONF";
    public static final String OSD_SD_TOOL_VERSION_CONF = "OSD_SD_TOOL_VERSION_CONF";
    public static final String ASSESSMENT_AND_DEPLOYMENT_KIT = "Assessment and Deployment Kit";
    public static final String WINDOWS_PREINSTALLATION_ENVIRONMENT = "Windows Preinstallation Environment";
    public static final String USER_STATE_MIGRATION_TOOL = "User State Migration Tool";
    public static final String COPY_PE_CMD = "copype.cmd";
    public static final String DEPLOYMENT_TOOLS = "Deployment Tools";
    public static final String IS_PE_USABLE = "IS_PE_USABLE";
    public static final String WINDOWS_PE = "WINDOWS_PE";
    public static final String PE_TOOL_PATH = "PE_TOOL_PATH";
    public static final String AMD_64 = "amd64";
    public static final String X_86 = "x86";
    public static final String DISM = "DISM";
    public static final String DISM_EXE = "dism.exe";
    public static final String SERVICING = "Servicing";
    public static final String PE_TOOLS = "PETools";
    public static final String PE_IMG_EXE = "peimg.exe";
    public static final String USMT = "USMT";
    public static final String FEATURES_INSTALLED = "FEATURES_INSTALLED";
    public static final String MOUNT_FOLDER = "mount";
    public static final String OSD_SERVER_IP_CHANGE_DETECTED_AT = "OSD_SERVER_IP_CHANGE_DETECTED_AT";
    public static final String ZIP_FILE_PATH = "ZIP_FILE_PATH";
    public static final String ZIP_FOLDER_NAME = "ZIP_FOLDER_NAME";
    public static final String ZIP_RENAME_FILE = "ZIP_RENAME_FILE";
    public static final String OFFLINE_AGENT_INSTALLATION = "offline";
    public static final String DOMAIN_OU_INFO = "DOMAIN_OU_INFO";
    /**
     * A two-character delimiter "__"; splitting on it with String.split is safe because
     * underscores have no special meaning in a regular expression, whereas PIPE "|" does and must
     * be quoted, for example with Pattern.quote.
     */
    public static final String DELIMETER = "__";
    public static final String EQUAL = "=";
    /**
     * Short string keys; each value is stored as written, so changing one breaks any data already
     * keyed by the old text.
     */
    public static final String SERVER_LICENSE = "sl";
    public static final String WORKSTATION_LICENSE = "wl";
    public static final String EXTENDED_SERVERS = "es";
    public static final String EXTENDED_WORKSTATIONS = "ew";
    public static final String EXTENDED_LICENSES_APPLIED = "etl";
    public static final String EXTENDED_LICENSES_TIMESTAMP = "ete";
    public static final String IMG = "img";
    public static final String D_IMG = "dimg";
    public static final String D_TMP = "dtmp";
    public static final String B_M = "bm";
    public static final String D_WK = "dwk";
    public static final String D_SR = "dsr";
    public static final String L_SR = "lsr";
    public static final String L_WK = "lwk";
    public static final String ME_TR = "meTr";
    public static final String HYPHEN = "-";
    public static final String PIPE = "|";
    /**
     * Media type numbers as longs 1 to 3, while PXE_MEDIA, USB_MEDIA and ISO_MEDIA above are the
     * string forms; an int compared with these widens to long automatically.
     */
    public static final long PXE = 1;
    public static final long USB = 2;
    public static final long ISO = 3;
    public static final String POST_DEPLOYMENT_TIMEOUT = "POST_DEPLOYMENT_TIMEOUT";
    /**
     * Resolves to {-2, 6, 8, 9, 10, 11, 12, 20, 21}: post deployment not started, started, and
     * every step status from setting the name to user profile migration; POST_DEPLOYMENT_COMPLETED
     * (7) and POST_DEPLOYMENT_FAILED (19) are not in it.
     */
    public static final int[] POST_DEPLOYMENT_IN_PROGRESS_STATUSSES = {
            POST_DEPLOYMENT_NOT_STARTED,
            POST_DEPLOYMENT_STARTED,
            SETTING_COMPUTER_NAME,
            ADDING_DOMAIN,
            CREATING_USER_ACCOUNTS,
            INSTALLING_DRIVERS,
            DEPLOYING_PACKAGES,
            CHANGING_SID,
            USER_PROFILE_MIGRATION};
    public static final String IMAGE_NAME = "Image";
    public static final String TEMPLATE_NAME = "Template";
    public static final String TASK_NAME = "DeploymentTask";

    public static final String AUTOMATIC_REPOSITORY_NAME = "AutomaticCollection";

    public static final String DRIVER_COLLECTION_TYPE = "DRIVER_COLLECTION_TYPE";
    /**
     * Collection types: 0 for the image creator and 1 for the agent; the action states then run -1
     * nothing done yet, 0 request sent and 1 response received.
     */
    public static final int DRIVER_COLLECTION_TYPE_DC_AGENT = 1;
    public static final int DRIVER_COLLECTION_TYPE_IMAGE_CREATOR = 0;
    public static final int NO_ACTIONS_PERFOMED_YET = -1;
    public static final int DRIVER_COLLECTION_REQUEST_SENT = 0;
    public static final int DRIVER_COLLECTION_RESPONSE_RECEIVED = 1;

    /**
     * This is the resource id of the DC Standalone Agent on which the Driver Collection is initiated.
     */
    public static final String DC_RESOURCE_ID = "DC_RESOURCE_ID";

    public static final String DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE = "DOMAIN_CREDENTIALS_NEEDS_TO_UPDATE";

    public static final String NO_CREDENTIAL_SPECIFIED = "NO_CREDENTIAL_SPECIFIED";
    /**
     * JSON key names for replication policy and the version counters that follow; each is a
     * mixed-case string, so lookups must match case exactly.
     */
    public static final String REPLICATION_POLICY_ID = "ReplicationPolicyID";
    public static final String ONDEMAND_IMAGE_REP_VER = "OndemandImageReplicationVersion";
    public static final String SCHEDULED_IMAGE_REP_VER = "ScheduledImageReplicationVersion";
    public static final String PXE_PUBLISH_VER = "PXEPublishVersion";
    public static final String ZTD_MEDIA_REPLICATION_TIMESTAMP = "FileReplicationTimestamp";
    public static final String RO_REPOSITORY_VER = "RORepositoryVersion";
    public static final String REPLICATION_POLICY_VER = "ReplicationPolicyVersion";
    public static final String PXE_MEDIA_ZIP_PATH = "PXEMediaZipPath";
    public static final String WS_RECONNECTION_INTERVAL = "WSReconnectionInterval";
    public static final String IMAGE_VALIDATION_INTERVAL = "ImageValidationInterval";
    public static final String PXE_VALIDATION_INTERVAL = "PXEValidationInterval";
    public static final String IMAGE_REPO_INFO = "ImageRepositoryInfo";
    public static final String DRIVER_REPO_INFO = "DriverRepositoryInfo";
    public static final String IMAGE_REPLICATION_DETAILS = "ImageReplicationDetails";
    public static final String PACKAGE_REPLICATION_DETAILS = "OSDPackageReplication";
    public static final String ONDEMAND_PACKAGE_REP_VER = "OndemandPackageReplicationVersion";
    public static final String SCHEDULED_PACKAGE_REP_VER = "ScheduledPackageReplicationVersion";
    /**
     * Log cleanup configuration keys: an enable flag, retention periods in days for success,
     * failure and scan-delete logs, a size per resource in MB, and two last-run times.
     */
    public static final String ENABLE_OSD_LOG_CLEANUP = "ENABLE_OSD_LOG_CLEANUP";
    public static final String SUCCESS_LOG_TIMEOUT_IN_DAYS = "SUCCESS_LOG_TIMEOUT_IN_DAYS";
    public static final String FAILURE_LOG_TIMEOUT_IN_DAYS = "FAILURE_LOG_TIMEOUT_IN_DAYS";
    public static final String SCAN_DELETE_LOG_TIMEOUT_IN_DAYS = "SCAN_DELETE_LOG_TIMEOUT_IN_DAYS";
    public static final String LOG_SIZE_PER_RESOURCE_IN_MB = "LOG_SIZE_PER_RESOURCE_IN_MB";
    public static final String LAST_LOG_DELETION_TIME = "LAST_LOG_DELETION_TIME";
    public static final String LAST_LOG_SCAN_DELETE_TIME = "LAST_LOG_SCAN_DELETE_TIME";
    /**
     * Computed with 1000L, so the product is long: 24 * 60 * 60 * 1000 = 86400000, the same as
     * ONE_DAY_LONG. ONE_MEGA_BYTE_VALUE is 1048576, and ONE_GIGA_BYTE_VALUE is 1073741824, which
     * is 2 to the power 30 and still fits in int.
     */
    public static final long ONE_DAY_IN_MILLI_SECONDS = 24 * 60 * 60 * 1000L;
    public static final long ONE_MEGA_BYTE_VALUE = 1024 * 1024;
    public static final long ONE_GIGA_BYTE_VALUE = 1024 * 1024 * 1024;
    /**
     * default WS Reconnection interval:10 minutes
     */
    public static final long WS_RECONNECTION_INTERVAL_VAL = 600000L;
    /**
     * Intervals in milliseconds: 3600000 is one hour (ONE_HOUR_LONG), 1800000 is 30 minutes,
     * 7200000 two hours, 10800000 three hours, 14400000 four hours and 900000 fifteen minutes.
     */
    public static final long IMAGE_VALIDATION_INTERVAL_VAL = 3600000L;
    public static final long PXE_VALIDATION_INTERVAL_VAL = 3600000L;
    public static final long THIRTY_MINS_INTERVAL_VAL = 1800000L;
    public static final long TWO_HOURS_INTERVAL_VAL = 7200000L;
    public static final long THREE_HOURS_INTERVAL_VAL = 10800000L;
    public static final long FOUR_HOURS_INTERVAL_VAL = 14400000L;
    public static final long FIFTEEN_MINUTES_IN_MILLISECONDS = 900000L;

    /**
     * Agent Request JSON
     */
    public static final int RO_DS_INSTALLATION_TASK = 1;
    public static final int RO_DS_UNINSTALLATION_TASK = 2;
    public static final int RO_REPOSITORY_VALIDATION_TASK = 3;
    public static final int RO_PXE_SERVER_INSTALLATION_TASK = 4;
    public static final int RO_PXE_SERVER_UNINSTALLATION_TASK = 5;
    public static final int RO_PXE_SERVER_LIVE_STATUS_TASK = 6;
    public static final int RO_PXE_MEDIA_PUBLISH_TASK = 7;
    public static final int RO_IMAGE_REPLICATION_TASK = 8;
    public static final int RO_POST_IMAGE_REPLICATION_TASK = 9;
    public static final int RO_IMAGE_DELETE_TASK = 10;
    public static final int RO_IMAGE_VALIDATION_TASK = 11;
    public static final int RO_IMAGE_SHARE_VALIDATION_TASK = 12;
    public static final int AGENT_COPY_SUCCESS = 14;
    public static final int AGENT_INSTALL_INITIATED = 15;
    public static final int RO_PACKAGE_REPLICATION_TASK = 12;
    public static final int RO_POST_PACKAGE_REPLICATION_TASK = 13;
    public static final int RO_PACKAGE_DELETION_TASK = 17;

    /**
     * Media Publish Tab Status
     */
    public static final int RO_PXE_MEDIA_NOT_PUBLISHED = -1;
    public static final int RO_PXE_MEDIA_PUBLISH_FAILED = 0;
    public static final int RO_PXE_MEDIA_PUBLISHED = 1;
    public static final int RO_PXE_MEDIA_PUBLISH_IN_PROGRESS = 2;
    public static final int RO_PXE_MEDIA_CREATING_ZIP = 3;
    public static final int RO_PXE_MEDIA_REPLICATION_IN_PROGRESS = 4;

    /**
     * Remote Office Install Status
     */
    public static final int RO_STATUS_FAILED = 0;
    public static final int RO_STATUS_SUCCESS = 1;
    public static final int RO_STATUS_INPROGRESS = 2;
    public static final int RO_STATUS_STOPPED = 3;
    public static final int RO_STATUS_PAUSED = 4;
    public static final int RO_STATUS_STARTED = 5;

    /**
     * Image Replication Status
     */
    public static final int RO_IMAGE_REPLICATION_START_TASK = 1;
    public static final int RO_IMAGE_REPLICATION_STOP_TASK = 2;
    public static final int RO_IMAGE_REPLICATION_PAUSE_TASK = 3;
    public static final int RO_IMAGE_REPLICATION_RESUME_TASK = 4;
    public static final int RO_IMAGE_REPLICATION_INPROGRESS_TASK = 5;
    public static final int RO_IMAGE_REPLICATION_FORCE_START_TASK = 6;
    public static final int RO_IMAGE_REPLICATION_DELETE_IMAGE_TASK = 7;
    public static final int RO_IMAGE_REPLICATION_DELETE_METADATA_TASK = 8;

    /**
     * ADK Install Status
     */
    public static final int RO_ADK_INSTALL_START_TASK = 1;
    public static final int RO_ADK_INSTALL_STOP_TASK = 2;

    public static final int RO_ADK_INSTALL_STATUS_COMPLETED = 1;
    public static final int RO_ADK_INSTALL_STATUS_IN_PROGRESS = 2;
    public static final int RO_ADK_INSTALL_STATUS_STOPPED = 3;
    public static final int RO_ADK_INSTALL_STATUS_STARTED = 5;
    public static final int RO_ADK_INSTALL_STATUS_FAILED = 0;

    /**
     * Remote Office Request Types - ADK Install
     */
    public static final int RO_WINPE_TOOLS_REQUEST = 1;
    public static final int RO_ADK_INSTALL_REQUEST = 2;
    public static final int RO_MEDIA_CREATION_REQUEST = 3;
    public static final int RO_MEDIA_MODIFICATION_REQUEST = 4;
    public static final int RO_MEDIA_ACTIONS = 5;
    public static final int RO_MEDIA_DELETION_REQUEST = 6;
    public static final int RO_HOSTED_MEDIA_UPDATE_REQUEST = 7;
    public static final int RO_ZERO_TOUCH_MEDIA_CREATION_REQUEST = 8;
    public static final int RO_MEDIA_PUBLISH_TO_PXE_TASK = 3;

    /**
     * Branch Office Details
     */
    public static final String REPOSITORY_FREE_SIZE = "REPOSITORY_FREE_SIZE";
    public static final String REPOSITORY_PATH = "REPOSITORY_PATH";
    public static final String BRANCH_OFFICE_DETAILS = "BranchOfficeDetails";
    public static final String BRANCH_OFFICE_PROXY_DETAILS = "BranchOffProxyDetails"; //No I18N
    public static final String REPLICATION_POLICY_DETAILS = "ReplicationPolicyDetails";

    /**
     * Image Replication Status
     */
    public static final int IMAGE_REPLICATION_SGS_SYNC_INPROGESS = -4;
    public static final int IMAGE_REPLICATION_RESTART_REQUIRED = -3;
    public static final int IMAGE_REPLICATION_DELETED = -2;
    public static final int IMAGE_REPLICATION_NOT_STARTED = -1;
    public static final int IMAGE_REPLICATION_FAILED = 0;
    public static final int IMAGE_REPLICATION_SUCCESS = 1;
    public static final int IMAGE_REPLICATION_INPROGRESS = 2;
    public static final int IMAGE_REPLICATION_STOPPED = 3;
    public static final int IMAGE_REPLICATION_PAUSED = 4;
    public static final int IMAGE_REPLICATION_STOPPING = 5;
    public static final int IMAGE_REPLICATION_PAUSING = 6;
    public static final int IMAGE_REPLICATION_RESUMING = 7;

    /**
     * Replication triggers 1 scheduled, 2 on demand and 3 manual; the package triggers further
     * down use the same 1 and 2 for schedules and on demand.
     */
    public static final int SCHEDULED_IMAGE_REPLICATION = 1;
    public static final int ON_DEMAND_IMAGE_REPLICATION = 2;
    public static final int MANUAL_IMAGE_REPLICATION = 3;

    /**
     * Zip validation scopes: 1 validates all product zips and 2 only the OS deployment product
     * zip.
     */
    public static final int ALL_PRODUCT_ZIP_VALIDATION = 1;
    public static final int OSD_PRODUCT_ZIP_VALIDATION = 2;

    /**
     * Remote Office Package Replication status
     */
    public static final int RO_PACKAGE_REPLICATION_START_TASK = 1;
    public static final int RO_PACKAGE_REPLICATION_STOP_TASK = 2;
    public static final int RO_PACKAGE_REPLICATION_PAUSE_TASK = 3;
    public static final int RO_PACKAGE_REPLICATION_RESUME_TASK = 4;
    public static final int RO_PACKAGE_REPLICATION_INPROGRESS_TASK = 5;
    public static final int RO_PACKAGE_REPLICATION_FORCE_START_TASK = 6;
    public static final int RO_PACKAGE_REPLICATION_DELETE_TASK = 7;
    public static final int RO_PACKAGE_REPLICATION_DELETE_METADATA_TASK = 8;

    public static final int PACKAGE_REPLICATION_DELETED = 1;
    public static final int PACKAGE_REPLICATION_NOT_DELETED = 0;
    /**
     * Package states from -3 to 7 follow the image replication state layout, except -3 means
     * modified here; the deleted flag values just above are a separate 0/1 pair.
     */
    public static final int PACKAGE_REPLICATION_MODIFIED = -3;
    public static final int PACKAGE_REPLICATION_NOT_STARTED = -1;
    public static final int PACKAGE_REPLICATION_FAILED = 0;
    public static final int PACKAGE_REPLICATION_SUCCESS = 1;
    public static final int PACKAGE_REPLICATION_INPROGRESS = 2;
    public static final int PACKAGE_REPLICATION_STOPPED = 3;
    public static final int PACKAGE_REPLICATION_PAUSED = 4;
    public static final int PACKAGE_REPLICATION_STOPPING = 5;
    public static final int PACKAGE_REPLICATION_PAUSING = 6;
    public static final int PACKAGE_REPLICATION_RESUMING = 7;

    public static final int PACKAGE_REPLICATION_ON_DEMAND = 2;
    public static final int PACKAGE_REPLICATION_ON_SCHEDULES = 1;
    //Boot Environment
    public static final int DEFAULT_BOOT_ENVIRONMENT = 1;
    public static final int ZERO_TOUCH_BOOT_ENVIRONMENT = 4;
    public static final int STANDALONE_BOOT_ENVIRONMENT = 3;
    public static final int DS_YET_TO_INSTALL = -1;
    /**
     * The string "false", not a boolean; comparison must use equals, and Boolean.parseBoolean
     * would read it as false.
     */
    public static final String FALSE = "false";
    /**
     * A blank final with no initializer; Java requires it to be assigned exactly once in the
     * static block, which is why the block assigns a local variable first and copies it after the
     * try/catch.
     */
    public static final Long LOCAL_OFFICE;

    // Falls back to 1 when the branch office id can't be read
    static
    {
        // Default of 1, kept if the lookup throws; if the lookup returns normally, its result
        // replaces the default, including a null return.
        Long localOfficeId = 1L;
        try
        {
            // Runs during class initialization, so the first access to LOCAL_OFFICE or any
            // non-constant field of this class waits on this database call; the key string is
            // passed unchanged.
            localOfficeId = DBUtil.getUVHValue("BranchOfficeDetails:branch_office_id:1");  // No I18N
        }
        catch (Exception e)
        {
            // Any Exception is caught and logged at SEVERE, leaving the default in place; an Error
            // is not caught here and would stop class initialization with
            // ExceptionInInitializerError.
            osdLogger.log(Level.SEVERE, "error while getting local office details, setting 1 as default", e);
        }
        // The single assignment of the blank final; after this, LOCAL_OFFICE cannot change for the
        // life of the class loader.
        LOCAL_OFFICE = localOfficeId;
    }

    public static final String LOCAL_OFFICE_STRING = "Local Office";

    /**
     * For Driver Library Replication details.
     */
    public static final String DRIVER_REPLICATION_TIMESTAMP = "DriverReplicationTimestamp";
    /**
     * Property keys for web server alias, directory listing and location templates, each paired
     * with a key for the replacement string it takes.
     */
    public static final String REPLICATION_SETTINGS_FILE = "replicationSettings.conf";
    public static final String ALIAS_STRUCTURE_KEY = "apache.httpd.alias_structure";
    public static final String ALIAS_STRUCTURE_REPLACE_STRING = "apache.httpd.alias_replace_string";
    public static final String DIRECTORY_STRUCTURE_KEY = "apache.httpd.directory_listing_structure";
    public static final String DIRECTORY_STRUCTURE_REPLACE_STRING = "apache.httpd.directory_listing_replace_string";
    public static final String LOCATION_STRUCTURE_KEY = "nginx.http.location_listing_structure";
    public static final String LOCATION_STRUCTURE_REPLACE_STRING = "nginx.http.location_listing_replace_string";
    public static final String PROXY_LOCATION_STRUCTURE_KEY = "sgs.nginx.http.location_listing_structure";
    /**
     * OSDRODriver Replication status key
     */
    public static final String OSD_RO_DRIVER_REPLICATION_STATUS = "OSDRODriverReplicationStatus";
    public static final String OSD_RO_DRIVER_SCAN_DETAILS = "OSDRODriverScanDetails";
    public static final String DRIVER_INSTALL_STATE = "DriverInstallState";
    /**
     * Task kinds 1 to 4 for driver replication, zip replication, migration and repository status;
     * scan states then run -1 yet to start, 0 failed, 1 completed and 2 in progress.
     */
    public static final int TASK_DRIVER_REPLICATION_STATUS = 1;
    public static final int TASK_ZIP_FILE_REPLICATION_STATUS = 2;
    public static final int TASK_DRIVER_MIGRATION_STATUS = 3;
    public static final int TASK_DRIVER_REPOSITORY_STATUS = 4;
    public static final int DRIVER_REPOSITORY_SCAN_YET_TO_START = -1;
    public static final int DRIVER_REPOSITORY_SCAN_FAILED = 0;
    public static final int DRIVER_REPOSITORY_SCAN_COMPLETED = 1;
    public static final int DRIVER_REPOSITORY_SCAN_IN_PROGRESS = 2;
    //RepoScan
    public static final int REPO_SCANNED_FOR_DEPLOYMENT = 1;
    public static final int REPO_NOT_SCANNED_FOR_DEPLOYMENT = 0;
    public static final int DRIVER_INSTALLATION_FINAL_GROUP = 2;
    /**
     * Resolves to {-1, 2}: scans yet to start or in progress are skipped; the elements remain
     * writable by callers, so they must be left alone.
     */
    public static final int[] DRIVER_REPO_SKIP_SCAN_STATUS = {DRIVER_REPOSITORY_SCAN_YET_TO_START, DRIVER_REPOSITORY_SCAN_IN_PROGRESS};
    /**
     * Progress keys; TOTAL_SEGMENT and CURRENT_SEGMENT have the same text as the split JSON
     * segment keys further down.
     */
    public static final String REMOTE_OFFICE_ID = "REMOTE_OFFICE_ID";
    public static final String BRANCH_OFFICE_ID = "BRANCH_OFFICE_ID";
    public static final String CURRENT_SEGMENT = "CURRENT_SEGMENT";
    public static final String TOTAL_SEGMENT = "TOTAL_SEGMENT";
    public static final String OSD_STATUS_MSG = "OSD_STATUS_MSG";
    public static final String SYSTEM_ERROR_CODE = "SYSTEM_ERROR_CODE";
    public static final String INTERNAL_ERROR_CODE = "INTERNAL_ERROR_CODE";
    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String TIMESTAMP = "TIMESTAMP";
    public static final String ACTUAL_TOTAL_SIZE = "ACTUAL_TOTAL_SIZE";
    public static final String DRIVER_ZIP_DETAILS = "DRIVER_ZIP_DETAILS";
    public static final String DRIVERS_FOLDER_LIST = "DRIVERS_FOLDER_LIST";
    public static final String CREATED_TIME = "CREATED_TIME";
    public static final String SIZE = "SIZE";
    public static final String EXTRACTED_FILE_SIZE = "EXTRACTED_FILE_SIZE";
    public static final String DRIVER_ID = "DRIVER_ID";

    public static final String DEVICE_MANUFACTURER_UNKNOWN = "UNKNOWN"; // No I18N

    public static final String ZIP_URL = "ZIP_URL";
    public static final String ZIP_NAME = "ZIP_NAME";
    public static final String DESTINATION_DRIVER_PATH = "DESTINATION_DRIVER_PATH";
    public static final String FOLDER_SIZE = "folderSize";
    public static final String ZIP_FILE_SIZE = "zipFileSize";
    public static final String ZIP_FILE_NAME = "zipFileName";
    public static final String ZIP_FILE_DETAILS = "zipFileDetails";
    public static final String HTTP_REPOSITORY_PATH = "httpRepositoryPath";
    public static final String PRE_INSTALLED_DRIVER_LIST = "PRE_INSTALLED_DRIVER_LIST";
    public static final String DRIVER_DATE_UPDATE = "DRIVER_DATE";
    public static final String OSD_STATUS_RESPONSE = "OSDStatusResponse";
    public static final String WAIT_FOR_SERVER_RESPONSE = "WaitForServerResponse";
    public static final String IN_PROGRESS_TASK = "InProgressTask";
    public static final String APPLICATION_PACKAGE_RESPONSE = "ApplicationPackageResponse";
    public static final String FILE_DETAILS = "FILE_DETAILS";
    public static final String PACKAGE_SIZE = "PACKAGE_SIZE";
    public static final String REPLICATION_ID = "REPLICATION_ID";
    public static final String BASE_URL = "BASE_URL";
    public static final String PACKAGES = "Packages";
    public static final String URL = "URL";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String FILE = "File";
    public static final String FILENAME = "Filename";
    public static final String OSD_DS_HTTP_PATH = "OSD_DS_HTTP_PATH"; // No I18N
    public static final String COUNT = "COUNT";
    public static final String IMAGE_COUNT = "IMAGE_COUNT";
    public static final String COMPLETED_PERCENT = "COMPLETED_PERCENT";
    public static final String OSD_STATUS_REQUEST = "OSDStatusRequest";
    public static final String DRIVER_REPLICATION = "DRIVER_REPLICATION";
    /**
     * Package type codes: 1 driver, 2 software and -1 all, so -1 is a filter value, not a real
     * type; DRIVER_PACKAGE and APPLICATION_PACKAGE repeat 1 and 2.
     */
    public static final int PACKAGE_TYPE_SOFTWARE = 2;
    public static final int PACKAGE_TYPE_DRIVER = 1;
    public static final int PACKAGE_TYPE_ALL = -1;
    public static final String FILES = "FILES";
    public static final String DESTINATION_PATH = "DESTINATION_PATH";
    public static final int DRIVER_PACKAGE = 1;
    public static final int APPLICATION_PACKAGE = 2;
    public static final int PACKAGE_NOT_DELETED = 0;
    public static final int IN_ACTIVE_DEPLOYMENT_TEMPLATES = 2;
    public static final String FQDN = "FQDN";
    public static final String LAST_ACCESS = "LAST_ACCESS";
    public static final String INITIATED_RESOURCE_ID = "INITIATED_RESOURCE_ID";
    public static final String RO_AGENT_ERROR_JSON = "ROAgentErrorReport";
    public static final String REMOTE_OFFICE_AGENT_INSTALL_STATUS = "ROAgentInstallStatus";
    public static final String AUTOMATIC_DRIVER_COLLECTION = "AUTOMATIC_DRIVER_COLLECTION";


    /**
     * A status code of 6 meaning port 69 is blocked, separate from the TFTP default port number 69
     * above.
     */
    public static final int PXE_PORT_69_BLOCKED = 6;
    public static final String DRIVER_REPLICATION_FOLDER = "DriverReplication";
    /**
     * Error module names with spaces and upper case; they are display values rather than
     * identifiers, so comparisons must match them exactly.
     */
    public static final String ERROR_MODULE_AGENT = "AGENT INSTALLATION";
    public static final String ERROR_MODULE_REPOSITORY = "REPOSITORY";
    public static final String ERROR_MODULE_IMAGE = "IMAGE CREATION";
    public static final String ERROR_MODULE_DEPLOYMENT = "DEPLOYMENT";
    public static final String ERROR_MODULE_POST_DEPLOYMENT = "POST DEPLOYMENT";
    public static final String ERROR_MODULE_IMAGE_REPLICATION = "IMAGE REPLICATION";
    public static final String ERROR_MODULE_SHRINK_PARTITION = "SHRINK PARTITION";
    public static final String ERROR_MODULE_MEDIA = "BOOTABLE MEDIA";
    /**
     * Three ratios, 1.3, 1.5 and 1.6, one per index 0 to 2; a size divided by the ratio at index 1
     * shrinks, for example 150 / 1.5 = 100. The array is writable by callers.
     */
    public static final double[] COMPRESSION_RATIO = {1.3, 1.5, 1.6};
    /**
     * This constant is used to specify the computer name wait time in minutes.
     */
    public static final String MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINUTES = "MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS";
    /**
     * This constant specifies the invocation of validation request used to validate whether the computer name configured is already exists.
     */
    public static final String MANUAL_COMPUTER_NAME_VALIDATION_REQUEST = "ManualComputerValidationRequest";
    /**
     * This constant is used to specify the newly assigned domain name.
     */
    public static final String NEW_DOMAIN_NAME = "NEW_DOMAIN_NAME";
    public static final String IS_SAVE = "IS_SAVE";
    /**
     * This constant is used to specify whether the Active Directory check is enabled or not.
     */
    public static final String IS_AD_CHECK_ENABLED = "IS_AD_CHECK_ENABLED";
    public static final String IS_SKIP_ALLOWED = "IS_SKIP_ALLOWED";
    public static final String TEMPLATE_ID = "TEMPLATE_ID";
    /**
     * This constant is used to specify the Computer domain name assigned to the machine.
     */
    public static final String COMPUTER_DOMAIN_NAME = "COMPUTER_DOMAIN_NAME";
    /**
     * This constant is used to send the value of 1 (True) if the computer name is already present in the storage based on the request.
     */
    public static final String IS_COMPUTER_NAME_EXIST = "IS_COMPUTER_NAME_EXIST";
    /**
     * This constant specifies the JSON heading of the Manual computer validation response.
     */
    public static final String MANUAL_COMPUTER_NAME_VALIDATION_RESPONSE = "ManualComputerValidationResponse";
    /**
     * Represent the computer name while imaging is of manual.If this key is enabled, then the dc agent displays the respective text in the imaging page.
     */
    public static final String IMAGE_COMPUTER_NAME = "IMAGE_COMPUTER_NAME";
    /**
     * If this key is enabled then the manual computer name related text will be displayed in the agent UI.
     */
    public static final String DISPLAY_IN_AGENT_UI = "DISPLAY_IN_AGENT_UI";
    /**
     * Represents whether the manual computer name is assigned. If this is enabled then it specifies that
     * the image is deployed using manual computer name flow.
     */
    public static final String IS_MANUAL_COMPUTER_NAME_ASSIGNED = "IS_MANUAL_COMPUTER_NAME_ASSIGNED";
    /**
     * This key is added in the OSDAgentDetails table and will be updated when the agent is completely installed in the
     * machine and will be used wake on LAN and Bootable media collection.
     */
    public static final String MAC_ADDRESS = "MAC_ADDRESS"; //No I18N
    /**
     * Platform's IQ engine starts this key once webServerHTTPStatus is running and ends when DC services and Apache comes up and running.
     */
    public static final String ENABLE_HTTP_STATUS = "ENABLE_HTTP_STATUS"; //No I18N
    /**
     * Static IP settings section and its configured flag, followed by the new driver install flow
     * flag values 1 and 0.
     */
    public static final String STATIC_IP_SETTINGS = "StaticIpSettings";
    public static final String IS_STATIC_IP_CONFIGURED = "IS_STATIC_IP_CONFIGURED";
    public static final String DRIVER_INSTALL_NEW_FLOW_STATUS = "DRIVER_INSTALL_NEW_FLOW_STATUS";
    public static final int DRIVER_INSTALL_NEW_FLOW_ENABLED_STATUS = 1;
    public static final int DRIVER_INSTALL_NEW_FLOW_DISABLED_STATUS = 0;
    /**
     * Driver activity states: 0 inactive, 1 active and 2 blocked, so only 1 counts as usable.
     */
    public static final int DRIVER_INACTIVE_STATUS = 0;
    public static final int DRIVER_ACTIVE_STATUS = 1;
    public static final int DRIVER_BLOCKED_STATUS = 2;

    /**
     * Count to determine the actual number of drivers to be installed for a device during post deployment.
     */
    public static final String DRIVER_COUNT_FOR_DEVICE_DURING_POST_DEPLOYMENT = "DRIVER_COUNT_FOR_DEVICE_DURING_POST_DEPLOYMENT";

    /**
     * This key is used to determine whether the following server constants are used for data transfer.
     */
    public static final int LAST_ACCESS_COMPUTER_NAME = 1;
    public static final int LAST_ACCESS_IP = 2;
    public static final int LAST_ACCESS_FQDN = 3;
    public static final String IS_DOMAIN = "IsDomain"; //No I18N
    /**
     * Represents an Instance OSD storage share location mac name.
     */
    public static final String SERVER_MAC_NAME = "SERVER_MAC_NAME";
    /**
     * When the machine is unavailable to connect to OSD storage share location, which is usually on a remote machine.
     */
    public static final String OSD_SHARE_ACCESS_MSG = "OSD_SHARE_ACCESS_MSG";
    /**
     * Represents the resource type of all the resources associated with OS Deployer. These resource will be having the same hostname.
     */
    public static final String OSD_RESOURCE_TYPE = "OSD";
    /**
     * When the resource is selected during driver collection and other OSD resource is selected in the OSD authentication page, then this type is used.
     */
    public static final String OSD_BOOT_RESOURCE_TYPE = "OSDA";
    public static final String DC_DS_RESOURCE_TYPE = "DS";
    /**
     * When OSD credential changed or not set, then this prefix used in the OSD share to invoke DC platform to call OSD for getting the credentials.
     */
    public static final String OSD_NO_CRED = "osd_no_cred_";
    public static final String OSD_PWD_CHANGE = "osd_pwd_change_";
    /**
     * This key is represent the domain id.
     */
    public static final String SERVER_JSON_DOMAIN_ID = "DOMAIN_ID";
    /**
     * Section names for the standalone deployment requests, covering image, credential, task,
     * computer settings, server details, domains, credentials and download details.
     */
    public static final String SD_IMAGE_DETAILS = "SDImageDetails";
    public static final String SD_CREDENTIAL_DETAILS = "SDCredentialDetails";
    public static final String SD_TASK_DETAILS = "SDTaskDetails";
    public static final String SD_COMPUTER_SETTINGS = "SDComputerSettings";
    public static final String SERVER_DETAILS = "ServerDetails";
    public static final String SERVER_JSON_DOMAINS = "Domains";
    public static final String SERVER_JSON_CREDENTIALS = "Credentials";
    public static final String DOMAIN_USER_IDS = "DOMAIN_USER_IDS";
    public static final String LOCAL_USER_IDS = "LOCAL_USER_IDS";
    public static final String MEDIA_DOWNLOAD_DETAILS = "MediaDownloadDetails";
    public static final String IMAGE_DOWNLOAD_DETAILS = "ImageDownloadDetails";
    public static final String TOOL_DETAILS = "ToolDetails";
    public static final String SD_TASK_SETTINGS = "SDTaskSettings";
    /**
     * Max buffer size configured in OSD workspace
     */
    public static final int WS_CONFIGURED_BUFFER_SIZE = SocketAdapterConfManager.getInstance().getMaxTextMessageBufferSize("OSD_IMAGING"); // No I18N
    /**
     * 45 percent of the configured size in integer arithmetic, truncated: a size of 65536 gives
     * 65536 * 45 = 2949120, divided by 100 gives 29491. A configured size above about 47.7 million
     * overflows the multiplication and produces a wrong, possibly negative, result.
     */
    public static final int WS_MAX_USABLE_BUFFER_SIZE = ((WS_CONFIGURED_BUFFER_SIZE * 45) / 100);
    public static final int WS_SPLIT_UP_JSON_HEADER_SIZE = 1000;
    public static final int WS_SPLIT_UP_JSON_DATA_SIZE = WS_MAX_USABLE_BUFFER_SIZE;
    /**
     * Header allowance plus data size; with the 65536 example, 1000 + 29491 = 30491, still below
     * the configured buffer, leaving room for JSON framing.
     */
    public static final int WS_MAX_DATA_SIZE = WS_SPLIT_UP_JSON_HEADER_SIZE + WS_SPLIT_UP_JSON_DATA_SIZE; // No I18N
    /**
     * Incoming data kinds 1 for imaging and 2 for logs; the split JSON keys below describe one
     * segment of a message broken into TOTAL_SEGMENT parts.
     */
    public static final int OSD_INCOMING_IMAGING_DATA = 1;
    public static final int OSD_INCOMING_LOG_DATA = 2;
    public static final String OSD_SPLIT_UP_JSON_HEADER = "OSDSplitupJson";
    public static final String OSD_SPLIT_UP_TOTAL_SEGMENT = "TOTAL_SEGMENT";
    public static final String OSD_SPLIT_UP_CURRENT_SEGMENT = "CURRENT_SEGMENT";
    public static final String OSD_SPLIT_UP_DATA_ID = "DATA_ID";
    public static final String OSD_SPLIT_UP_DATA = "DATA";

    public static final String ALLOWED_DRIVERS_CLASS = "ALLOWED_DRIVERS_CLASS";
    public static final String USE_DEFAULT_SILENT_SWITCH = "USE_DEFAULT_SILENT_SWITCH";
    public static final String LENOVO = "LENOVO";
    public static final String OSD_AGENT_VALIDATION_REQUEST = "OSDAgentValidationRequest";
    public static final String OSD_AGENT_VALIDATION_RESPONSE = "OSDAgentValidationResponse";
    public static final String OSD_WS_VALIDATION_REQUEST = "OSDWSValidationRequest";
    public static final String OSD_WS_VALIDATION_RESPONSE = "OSDWSValidationResponse";
    public static final String OSD_VALIDATION_KEY = "OSD_VALIDATION_KEY";
    public static final String OSD_CONNECTION_STATE = "OSD_CONNECTION_STATE";
    public static final String ONLINE_DEPLOYMENT_STATUS = "OnlineDeploymentStatus";

    public static final String ONLINE_DEPLOYMENT_REQUEST = "OnlineDeploymentRequest";
    /**
     * Connection states 1 success and 0 failure, then timeout action codes 1 to 11, one per kind
     * of long-running operation whose timeout is handled.
     */
    public static final int OSD_CONNECTION_STATE_SUCCESS = 1;
    public static final int OSD_CONNECTION_STATE_FAILURE = 0;
    public static final int IMAGING_TIMEOUT_ACTION = 1;
    public static final int DEPLOYMENT_TIMEOUT_ACTION = 2;
    public static final int DRIVER_SCAN_TIMEOUT_ACTION = 3;
    public static final int DRIVER_MIGRATION_TIMEOUT_ACTION = 4;
    public static final int DS_MEDIA_CREATION_TIMEOUT_ACTION = 5;
    public static final int DS_PACKAGE_REPLICATION_TIMEOUT_ACTION = 6;
    public static final int DS_ADK_TOOL_INSTALLATION_TIMEOUT_ACTION = 7;
    public static final int TOOL_AUTH_CODE_UNBLOCK_TIMEOUT_ACTION = 8;
    public static final int PXE_PUBLISH_TIMEOUT_ACTION = 9;
    public static final int RO_ZERO_TOUCH_MEDIA_TIMEOUT_ACTION = 10;
    public static final int SGS_SYNC_COMPLETED_IMAGE_REPLICATION_ACTION = 11;

    /**
     * Source markers 1 to 3 for USMT and the two zero-touch views; the zero-touch media states
     * then use 0 failed, 1 success, 2 in progress, 10 already available and -1 not available.
     */
    public static final int IS_FROM_TYPE_USMT = 1;

    public static final int IS_FROM_TYPE_ZTD_ADD_TARGETS = 2;
    public static final int IS_FROM_TYPE_ZTD_TASK_DETAILS = 3;
    public static final int ZTD_DS_MEDIA_CREATION_SUCCESS = 1;
    public static final int ZTD_DS_MEDIA_CREATION_IN_PROGRESS = 2;
    public static final int ZTD_DS_MEDIA_CREATION_FAILED = 0;
    public static final int ZTD_DS_MEDIA_ALREADY_AVAILABLE = 10;
    public static final int ZTD_DS_MEDIA_NOT_AVAILABLE = -1;

    //Package details action type
    public static final int PACKAGE_DETAILS_ADD_TASK = 1;
    public static final int PACKAGE_DETAILS_MODIFY_TASK = 2;
    public static final int PACKAGE_DETAILS_DELETE_TASK = 3;
    /**
     * The product 3600L * 1000L * 1000L * 1000L * 4L is computed in long arithmetic and equals
     * 14400000000000, far above the int range.
     */
    public static final Long DRIVER_CACHE_CLEAR_TIME = 3600L * 1000L * 1000L * 1000L * 4L;
    public static final String INVALID_SERVICE_TAG_ENTRIES = "INVALID_SERVICE_TAG_ENTRIES";
    public static final String SPLIT_JSON_INTERVAL = "SPLIT_JSON_INTERVAL";
    /**
     * Edition identifier strings; OSD_PP is "OSD", the same text as OSD_RESOURCE_TYPE and
     * OSD_SERVER_INFO.
     */
    public static final String DC_MSP = "DCMSP";
    public static final String DC_EE = "DCEE";
    public static final String DC_OD = "DCODEE";
    public static final String OSD_PP = "OSD";
    /**
     * Driver install states 0 skipped, 1 repository not configured and 2 proceed, so only 2 leads
     * to installation.
     */
    public static final int DRIVER_INSTALL_STATE_SKIPPED = 0;
    public static final int DRIVER_INSTALL_STATE_REPO_NOT_CONFIGURED = 1;
    public static final int DRIVER_INSTALL_STATE_PROCEED_INSTALLATION = 2;
    /**
     * File and folder names for secure communication details and server certificates, and the key
     * for their last modified time.
     */
    public static final String SECURE_COMM_DETAILS = "SecureCommDetails.json";
    public static final String SERVER_CERTIFICATES_DIR = "server-certificates";
    public static final String CLIENT_DATA_DIR = "CLIENT_DATA_DIR";
    public static final String CERT_LAST_MODIFIED_TIME = "CertLastModifiedTime";
    public static final String IS_SHOW_TC_MSG_BANNER = "isShowTCMsgBanner";
    public static final String LOCALE = "LOCALE";
    public static final String COMPUTER_NAME_TRIM_MODE = "COMPUTER_NAME_TRIM_MODE";
    /**
     * Lower-case camelCase keys for request payload, query and path parameters, and resource
     * dependency data, unlike the upper-case JSON keys used elsewhere.
     */
    public static final String PAYLOAD = "payload";
    public static final String QUERYPARAM = "queryParam";
    public static final String PATHPARAM = "pathParam";
    public static final String RESOURCE_LIST = "resourceList";
    public static final String RESOURCE_DEPENDENCY_MAP = "resourceDependencyMap";
}
