/*
 * Holds the fixed values shared by the repository service. It defines int codes for repository
 * kinds, driver library kinds, driver selection, scan mode, storage location and last-access form,
 * along with a free-space threshold and a list of reserved share names. The rest are String
 * constants for service attribute names, repository naming prefixes and suffixes, and driver
 * attribute names. The class has only static final fields and no methods, so it serves purely as a
 * lookup point. Its int codes are plain numbers rather than an enum, so a value from the wrong
 * group still compiles.
 */
package com.me.osd.common.api.v1.service;

public class RepositoryServiceConstants {
    // types of repositories
    public static final int IMAGE_REPOSITORY = 0;
    /**
     * Repository codes do not line up with the driver library codes below: the automatic driver
     * repository is 2 but the automatic library is 0, while manual is 1 in both groups. A
     * repository code therefore must not be passed where a library code is expected.
     */
    public static final int MANUAL_DRIVER_REPOSITORY = 1;
    public static final int AUTOMATIC_DRIVER_REPOSITORY = 2;
    /**
     * Holds only the two driver repository codes, automatic (2) first and manual (1) second.
     * Iterating over it visits driver kinds only and never IMAGE_REPOSITORY (0).
     */
    public static final int[] DRIVER_REPOSITORY_TYPES = new int[] {AUTOMATIC_DRIVER_REPOSITORY, MANUAL_DRIVER_REPOSITORY};
    
    // types of driver library
    public static final int AUTOMATIC_DRIVER_LIBRARY = 0;
    public static final int MANUAL_DRIVER_LIBRARY = 1;
    /**
     * Uses the same order as DRIVER_REPOSITORY_TYPES, automatic first and manual second. Index i
     * in either array therefore names the same driver kind, for example index 0 gives repository
     * code 2 and library code 0.
     */
    public static final int[] DRIVER_LIBRARY_TYPES = new int[] {AUTOMATIC_DRIVER_LIBRARY, MANUAL_DRIVER_LIBRARY};

    /**
     * These driver selection codes start at 1, so a value of 0 matches neither ALL_DRIVERS nor
     * BLOCK_DRIVER.
     */
    public static final int ALL_DRIVERS = 1;
    public static final int BLOCK_DRIVER = 2;

    /**
     * FULL_SCAN is 0, which is also the default value of an int field that was never assigned.
     */
    public static final int FULL_SCAN = 0;
    public static final int DIFF_SCAN = 1;
    
    /**
     * Storage location codes start at 1, so 0 matches neither the share location nor the local
     * location.
     */
    public static final int SHARE_STORAGE_LOCATION = 1;
    public static final int LOCAL_STORAGE_LOCATION = 2;

    //Service Attributes
    public static final String STATUS = "status";
    /**
     * Attribute values are camelCase, except EXCEPTION, whose text begins with a capital letter.
     */
    public static final String EXCEPTION = "Exception";
    public static final String ERROR_CODE = "errorCode";
    public static final String ERROR_MESSAGE = "errorMsg";
    public static final String MESSAGE = "msg";
    public static final String KEY = "key";
    public static final String DISPLAY_NAME = "displayName";
    /**
     * These three int codes, 1 to 3, sit among the String attribute names but are numbers.
     * LAST_SHARE_ACCESS further down is a separate String constant.
     */
    public static final int LAST_ACCESS_COMPUTER_NAME=1;
    public static final int LAST_ACCESS_IP=2;
    public static final int LAST_ACCESS_FQDN=3;    
    public static final int CURRENT_AUTO_DRIVER_LIBRARY = 1 ;
    /**
     * This is a boxed Long equal to 5 × 1024 × 1024 × 1024 = 5368709120 bytes. The L suffix is
     * required because the value exceeds Integer.MAX_VALUE (2147483647). Comparing it with another
     * Long using == tests object identity, so compare with equals or after unboxing.
     */
    public static final Long AUTO_DRIVER_REPO_SPACE_REQUIRED = 5368709120L ;  // (5 * 1024 * 1024 * 1024 L)  in Bytes (5GB)
    public static final String COMMON_DRIVERS_FOLDER_NAME = "OSDCommonDrivers" ;
    /**
     * Lists eighteen reserved names, each written in lower case with hyphens and containing no
     * path separator.
     */
    public static final String[] DISALLOWED_SHARE_NAMES = {
        "images", 
        "client-data", 
        "agent", 
        "server-data", 
        "swrepository", 
        "store", 
        "osdrepository", 
        "osdpemedia", 
        "logs", 
        "mdm", 
        "html", 
        "bsp-addon", 
        "assets", 
        "rds", 
        "tools-data", 
        "inventory", 
        "help", 
        "agent-files"};
    
    /**
     * From here down to SCAN_TYPE the values are camelCase attribute names. SHARE_REPOSITORY is
     * the exception, since its text starts with a capital letter.
     */
    public static final String SHARE_REPOSITORY = "ShareRepository";
    public static final String DEFAULT_IMAGE_REPOSITORY_NAME = "defaultImageRepoName";
    public static final String DEFAULT_AUTO_DRIVER_REPOSITORY_NAME = "defaultAutoDriverRepoName";
    public static final String DEFAULT_MANUAL_DRIVER_REPOSITORY_NAME = "defaultManualDriverRepoName";
    public static final String REPOSITORY_ID = "repositoryID";
    /**
     * OLD_REPOSITORY_ID and REPOSITORY_IDS differ from REPOSITORY_ID only by a prefix or a plural.
     * Picking the wrong one silently names another attribute instead of failing.
     */
    public static final String OLD_REPOSITORY_ID = "oldRepositoryID";
    public static final String REPOSITORY_IDS = "repositoryIDs";
    public static final String REPOSITORY_NAME = "repositoryName";
    public static final String REPOSITORY_PATH = "repositoryPath";
    public static final String IP_ADDRESS = "ipAddress";
    public static final String LAST_SHARE_ACCESS = "lastShareAccess";
    public static final String VALIDATE_MISSING_FILES = "validateMissingFiles";
    public static final String FQDN = "fqdn";
    public static final String SHARE_PATH = "sharePath";
    public static final String COMPUTER_NAME = "computerName";
    public static final String REPOSITORY_TYPE = "repositoryType";
    public static final String REPOSITORY_FREE_SPACE = "repositoryFreeSpace";
    public static final String ACCESS_ABLE_SHARE_PATH = "accessAbleSharePath";
    public static final String IS_REPOSITORY_AVAILABLE = "isRepositoryAvailable";
    public static final String IS_DRIVER_REPO_SCAN_IN_PROGRESS = "isDriverRepoScanInProgress";
    public static final String IS_REMOTE_OFFICE_DRIVER_REPO_SCAN_IN_PROGRESS = "isRemoteOfficeDriverRepoScanInProgress";
    public static final String IS_REPO_MSG_HIDDEN = "isRepoMsgHidden";
    public static final String IS_IMAGE_REPO_CREATED = "isImageRepoCreated";
    public static final String IS_AUTO_DRIVER_REPO_CONFIGURED = "isAutoDriverRepoConfigured";
    public static final String IS_MANUAL_DRIVER_REPO_CREATED = "isManualDriverRepoCreated";
    public static final String IS_FILE_PATH = "isFilePath";
    public static final String CHECK_WRITE_ACCESS = "checkWriteAccess";
    public static final String REPOSITORY_REMARKS = "repositoryRemarks";
    public static final String REPOSITORY_ERROR_CODE = "repositoryErrorCode";
    /**
     * The value text ends in KBurl, with a lower-case url, so it differs in case from the constant
     * name.
     */
    public static final String REPOSITORY_READKB_URL = "repositoryReadKBurl";
    public static final String IS_REPOSITORY_REACHABLE = "isRepositoryReachable";
    public static final String IS_REPOSITORY_ADDED = "isRepositoryAdded";
    public static final String IS_REPOSITORY_CREATED = "isRepositoryCreated";
    public static final String IS_REPOSITORY_MODIFIED = "isRepositoryModified";
    public static final String IS_REPOSITORY_DELETED = "isRepositoryDeleted";
    public static final String IS_IMAGE_FILES_MISSING = "isImageFilesMissing";
    public static final String IMAGE_FILES_MISSING_LIST = "imageFilesMissingList";
    public static final String MIGRATE_DRIVERS = "migrateDrivers";
    public static final String DELETE_EXIST_DRIVER_LIBRARY = "deleteExistDriverLibrary";
    public static final String IS_CREATE_REPOSITORY_STATUS = "isCreateRepositoryStatus";
    public static final String IMAGE_REPOSITORIES ="imageRepositories";
    public static final String DRIVER_REPOSITORIES ="driverRepositories";
    public static final String IS_REPOSITORY_VALIDATION_REQUEST_SENT = "isRepositoryValidationRequestSent";
    public static final String IS_REPOSITORY_VALIDATION_RESPONSE_RECEIVED = "isRepositoryValidationResponseReceived";
    public static final String IS_REPOSITORY_NAME_AVAILABLE = "isRepositoryNameAvailable";
    public static final String SCAN_TYPE = "scanType";
    
    //Constants
    public static final String IMAGE_REPOSITORY_SUFFIX = "image-repo-suffix";
    /**
     * Each name prefix pairs with the suffix constant on the line just above it, giving one pair
     * each for image, driver, automatic driver and manual driver repositories. The suffix values
     * are hyphenated lower case, while the prefixes are CamelCase.
     */
    public static final String IMAGE_REPOSITORY_NAME_PREFIX = "ImageRepository";
    public static final String DRIVER_REPOSITORY_SUFFIX = "driver-repo-suffix";
    public static final String DRIVER_REPOSITORY_NAME_PREFIX = "DriverRepository";
    public static final String AUTO_DRIVER_REPOSITORY_SUFFIX = "automatic-repo-suffix";
    public static final String AUTO_DRIVER_REPOSITORY_NAME_PREFIX = "AutomaticCollection";
    public static final String MANUAL_DRIVER_REPOSITORY_SUFFIX = "manual-repo-suffix";
    public static final String MANUAL_DRIVER_REPOSITORY_NAME_PREFIX = "ManualCollection";
	
	//Driver attributes
    public static final String DRIVER_ID = "driverID";
    /**
     * Driver attribute values follow the same camelCase form as the service attributes above.
     */
    public static final String DRIVER_NAME = "driverName";
    public static final String DRIVER_PATH = "driverPath";
    public static final String DRIVER_STATUS = "driverStatus";
    /**
     * The value ends in Timestamp with a lower-case s, so it does not match the TIME_STAMP split
     * in the constant name.
     */
    public static final String DRIVER_CACHE_TIME_STAMP = "driverCacheTimestamp";
    public static final String DRIVER_DESCRIPTION = "driverDescription";
    public static final String HARDWARE_IDS = "hardwareIDs";
    public static final String COMPATIBLE_IDS = "compatibleIDs";
    public static final String DRIVER_LIBRARY_TYPE = "driverLibraryType";
    public static final String DRIVER_MANUFACTURER = "driverManufacturer";
    public static final String DRIVER_MODEL = "driverModel";
    public static final String BLOCKED_DRIVER_LIST = "blockedDriverList";
    public static final String STORAGE_LOCATION = "storageLocation";
    public static final String PATH_LOCATION = "pathLocation";
    /**
     * The value spells the word out in full as isDriverRepositoryExist, even though the constant
     * name shortens it to REPO.
     */
    public static final String IS_DRIVER_REPO_EXIST = "isDriverRepositoryExist";
    public static final String CREATE_SHARE_LOCATION = "createShareLocation";
    public static final String CONFIGURE_DRIVER_REPO = "configureDriverRepo";
    public static final String IS_DRIVER_BLOCKED = "isDriverBlocked";
    public static final String IS_DRIVER_UNBLOCKED = "isDriverUnblocked";
    public static final String IS_SINGLE_DRIVER_REPO = "isSingleDriverRepo";
    public static final String DRIVER_MIGRATION_ID = "driverMigrationID";
    public static final String IS_DRIVER_MIGRATED = "isDriverMigrated";
    public static final String IS_DRIVER_MIGRATION_REQUEST_SENT = "isDriverMigrationRequestSent";
    public static final String LAST_UPDATED_TIME = "lastUpdatedTime";
    public static final String LAST_SCANNED_TIME = "lastScannedTime";
}
