/*
 * Holds the shared names and codes of the deployment service. The string fields are keys for the
 * maps that carry deployment progress, log and driver details, plus log folder and file names. The
 * integer fields are codes for deployment type, driver ID kind, deployment status, task status and
 * media generation state. Every member is a static final field with no behaviour, so callers
 * compare against these values and use the strings as map keys. The integer groups reuse the same
 * numbers, so a code has meaning only alongside the field it was read from.
 */
package com.me.osd.deployment.api.v1.service;

/**
 * Declares only static fields, so its members are reached through the class name.
 */
public class DeploymentServiceConstants {

    /**
     * Keys for the results of deployment-level actions: the ID, whether the deployment was
     * stopped, and the delete outcome.
     */
    public static final String DEPLOYMENT_ID = "deploymentID";
    public static final String IS_DEPLOYMENT_STOPPED = "isDeploymentStopped";
    public static final String DEPLOYMENT_DELETE_STATUS = "deploymentDeleteStatus";
    
    /**
     * Keys for one deployment's detail and progress map, covering size, percent, speed and time
     * alongside status and remarks. The DEPLOYMENT_-prefixed keys and their unprefixed twins, such
     * as DEPLOYMENT_STATUS ("deploymentStatus") and STATUS ("status"), are different strings and
     * cannot be swapped.
     */
    public static final String DEPLOYMENT_TYPE = "deploymentType";
    public static final String DEPLOYMENT_INITIATED_BY = "deploymentInitiatedBy";
    public static final String DEPLOYED_COMPUTER_DETAILS = "deployedComputerDetails";
    public static final String DEPLOYMENT_STATUS = "deploymentStatus";
    public static final String DEPLOYMENT_REMARKS = "deploymentRemarks";
    public static final String DEPLOYMENT_READKB_URL = "deploymentReadKBurl";
    public static final String DEPLOYMENT_START_TIME = "deploymentStartTime";
    public static final String DEPLOYMENT_COMPLETED_TIME = "deploymentCompletedTime";
    public static final String DEPLOYMENT_DURATION = "deploymentDuration";
    public static final String IS_COMPUTER_NAME_ASSIGNED = "isComputerNameAssigned";
    public static final String IS_DEPLOYMENT_TRIED = "isDeploymentTried";
    public static final String IS_TARGET_DISK_ERROR = "isTargetDiskError";
    public static final String TOTAL_SIZE = "totalSize";
    public static final String COMPLETED_SIZE = "completedSize";
    public static final String COMPLETED_PERCENT = "completedPercent";
    public static final String MEDIA_REPLICATION_STATUS = "replicationStatus";
    public static final String SPEED = "speed";
    public static final String AVERAGE_SPEED = "averageSpeed";
    public static final String ESTIMATED_TIME = "estimatedTime";
    public static final String STATUS = "status";
    public static final String REMARKS = "remarks";
    public static final String READKB_URL = "readKBurl";
    public static final String START_TIME = "startTime";
    public static final String COMPLETED_TIME = "completedTime";
    public static final String DURATION = "duration";
    public static final String OVERALL_DURATION = "overallDuration";
    public static final String LOG_FILE = "logFile";
    public static final String IS_DEPLOYMENT_LOG_AVAILABLE = "isDeploymentLogAvailable";
    public static final String DEPLOYMENT_LOG_FILES = "deploymentLogFiles";
    public static final String DEPLOYMENT_LOG_CONTENT = "deploymentLogContent";
    public static final String IS_POST_DEPLOYMENT_LOG_AVAILABLE = "isPostDeploymentLogAvailable";
    public static final String POST_DEPLOYMENT_LOG_FILES = "postDeploymentLogFiles";
    public static final String POST_DEPLOYMENT_LOG_CONTENT = "postDeploymentLogContent";
    
    /**
     * Folder names and file-name stems for logs; each folder pairs with the stem below it,
     * deploymentLogs with deployment and postDeploymentLogs with osdPatcher.
     */
    public static final String DEPLOYMENT_LOGS_FOLDER = "deploymentLogs";
    public static final String DEPLOYMENT_LOGS_FILE = "deployment";
    public static final String POST_DEPLOYMENT_LOGS_FOLDER = "postDeploymentLogs";
    public static final String POST_DEPLOYMENT_LOGS_FILE = "osdPatcher";
    
    /**
     * Keys for the per-group statuses numbered zero to three, plus the overall status and the
     * counts and details gathered from the groups.
     */
    public static final String GROUP_ZERO_STATUS = "groupZeroStatus";
    public static final String GROUP_ONE_STATUS = "groupOneStatus";
    public static final String GROUP_TWO_STATUS = "groupTwoStatus";
    public static final String GROUP_THREE_STATUS = "groupThreeStatus";
    public static final String OVERALL_STATUS = "overallStatus";
    public static final String GROUP_STATUS = "groupStatus";
    public static final String GROUP_STATUS_COUNT = "groupStatusCount";
    public static final String GROUP_TASK_STATUS_DETAILS = "groupTaskStatusDetails";
    
    /**
     * Keys for post-deployment step statuses, one per step such as SID change, boot order,
     * drivers, domain, users and applications, plus OVERALL_ keys that sum up a group of steps.
     */
    public static final String POST_DEPLOYMENT_PROGRESS = "postDeploymentProgress";
    public static final String SID_STATUS = "sidStatus";
    public static final String BOOT_ORDER_STATUS = "bootOrderStatus";
    public static final String DRIVER_PACKAGE_WAIT_STATUS = "driverPackageWaitStatus";
    public static final String DRIVER_WAIT_STATUS = "driverWaitStatus";
    public static final String DRIVER_INSTALLATION_STATUS = "driverInstallationStatus";
    public static final String SOFTWARE_PACKAGE_WAIT_STATUS = "softwarePackageWaitStatus";
    public static final String WINDOWS_DRIVER_UPDATE_WAIT_STATUS = "windowsDriverUpdateWaitStatus";
    public static final String COMPUTER_NAME_ASSIGN_WAIT_STATUS = "computerNameAssignWaitStatus";
    public static final String DEPLOYMENT_DRIVER_DETAILS = "deploymentDriverDetails";
    public static final String DISK_ADJUSTMENT_STATUS = "diskAdjustmentStatus";
    public static final String DISK_STYLE_CONVERSION_STATUS = "diskStyleConversionStatus";
    public static final String COMPUTER_NAME_STATUS = "computerNameStatus";
    public static final String DOMAIN_STATUS = "domainStatus";
    public static final String OU_STATUS = "ouStatus";
    public static final String POST_DEPLOYMENT_ACTION_STATUS = "postDeploymentActionStatus";
    public static final String USER_ACCOUNTS_STATUS = "userAccountsStatus";
    public static final String LOCAL_USER_STATUS = "localUserStatus";
    public static final String USER_DETAILS_LIST = "userDetailsList";
    public static final String DOMAIN_USER_STATUS = "domainUserStatus";
    public static final String APPLICATIONS_STATUS = "applicationsStatus";
    public static final String SOFTWARE_PACKAGE_DOWNLOAD_STATUS = "softwarePackageDownloadStatus";
    public static final String SOFTWARE_PACKAGE_INSTALLATION_STATUS = "softwarePackageInstallationStatus";
    public static final String DRIVER_PACKAGE_DOWNLOAD_STATUS = "driverPackageDownloadStatus";
    public static final String DRIVER_PACKAGE_INSTALLATION_STATUS = "driverPackageInstallationStatus";
    public static final String OLD_DOMAIN_USER_DELETION_STATUS = "oldDomainUserDeletionStatus";
    public static final String OLD_LOCAL_USER_DELETION_STATUS = "oldLocalUserDeletionStatus";
    public static final String DOMAIN_USER_ADDITION_STATUS = "domainUserAdditionStatus";
    public static final String LOCAL_USER_ADDITION_STATUS = "localUserAdditionStatus";
    public static final String OVERALL_DRIVER_STATUS = "overallDriverStatus";
    public static final String OVERALL_APPLICATION_STATUS = "overallApplicationStatus";
    public static final String OVERALL_USER_ADDITION_STATUS = "overallUserAdditionStatus";
    public static final String OVERALL_USER_DELETION_STATUS = "overallUserDeletionStatus";
    public static final String OVERALL_USMT_STATUS = "overallUsmtStatus";
    public static final String USER_PROFILE_RESTORE_STATUS = "userProfileRestoreStatus";
    public static final String COMPONENT_INSTALLATION_COMPLETED_PERCENT = "componentInstallationCompletedPercent";
    public static final String MEDIA_BOOTING_COMPLETED_PERCENT = "mediaBootingCompletedPercent";
    public static final String BEFORE_SID = "beforeSID";
    public static final String AFTER_SID = "afterSID";
    
    /**
     * Deployment type code. Its value 4 is also DEPLOYMENT_PAUSED and TASK_STOPPED, so compare it
     * only with a deployment type.
     */
    public static final int DEPLOYMENT_TYPE_ZERO_TOUCH = 4;
    
    /**
     * Keys for one device entry and its list of drivers under DEVICE_DRIVERS; the DRIVER_ keys
     * describe each driver, including whether it is available in the repository.
     */
    public static final String DEVICE_ID = "deviceID";
    public static final String DEVICE_NAME = "deviceName";
    public static final String DEVICE_DESCRIPTION = "deviceDescription";
    public static final String DEVICE_CLASS = "deviceClass";
    public static final String DEVICE_MANUFACTURER = "deviceManufacturer";
    public static final String DEVICE_INSTANCE_PATH = "deviceInstancePath";
    public static final String DEVICE_DRIVERS = "deviceDrivers";
    public static final String DRIVER_INF_ID = "driverINFID";
    public static final String DRIVER_INF_NAME = "driverINFName";
    public static final String DRIVER_VERSION = "driverVersion";
    public static final String DRIVER_PROVIDER = "driverProvider";
    public static final String DRIVER_STATUS = "driverStatus";
    public static final String DRIVER_REMARKS = "driverRemarks";
    public static final String IS_DRIVER_AVAILABLE_IN_REPO = "isDriverAvailableInRepo";
    
    /**
     * Kinds of driver ID match: a hardware ID is 1 and a compatible ID is 2.
     */
    public static final int DRIVER_HARDWARE_ID = 1;
    public static final int DRIVER_COMPATIBLE_ID = 2;
    
    /**
     * Deployment status codes run from -3 to 21 with no gaps. The negative values mark stages not
     * yet begun or a target that failed to connect, and 0 means failure, not an unset value.
     */
    public static final int TARGET_FAILED_TO_CONNECT = -3;
    public static final int POST_DEPLOYMENT_NOT_STARTED = -2;
    public static final int DEPLOYMENT_NOT_STARTED = -1;
    /**
     * Failure (0) and success (1) share their values with YET_TO_INITIATE_TASK and
     * TASK_INITIATING, so a value read from a task field must be checked against the task codes
     * instead.
     */
    public static final int DEPLOYMENT_FAILED = 0;
    public static final int DEPLOYMENT_SUCCESS = 1;
    public static final int DEPLOYMENT_IN_PROGRESS = 2;
    public static final int DEPLOYMENT_SCHEDULED = 3;
    public static final int DEPLOYMENT_PAUSED = 4;
    public static final int DEPLOYMENT_STOPPED = 5;
    /**
     * Codes 6 to 12 and 20 to 21 name post-deployment stages; codes 13 to 19 report target
     * connection, license and post-deployment failure states.
     */
    public static final int POST_DEPLOYMENT_STARTED = 6;
    public static final int POST_DEPLOYMENT_COMPLETED = 7;
    public static final int SETTING_COMPUTER_NAME = 8;
    public static final int ADDING_DOMAIN = 9;
    public static final int CREATING_USER_ACCOUNTS = 10;
    public static final int INSTALLING_DRIVERS = 11;
    public static final int DEPLOYING_PACKAGES = 12;
    public static final int TARGET_CONFLICTS = 13;
    public static final int TARGET_CONNECTED = 14;
    public static final int LICENSE_LIMIT_EXCEEDS = 15;
    public static final int LICENSE_APPROVAL_PENDING = 16;
    public static final int LICENSE_DOWNGRADE_DENIED = 17;
    public static final int SLOW_RESPONSIVE_TARGET = 18;
    public static final int POST_DEPLOYMENT_FAILED = 19;
    public static final int CHANGING_SID = 20;
    public static final int USER_PROFILE_MIGRATION = 21;
    /**
     * Status subset used as a filter, written in the order success, failed, in progress, which is
     * {1, 0, 2} and not ascending.
     */
    public static final int[] DEPLOYMENT_STATUS_FILTER = {DEPLOYMENT_SUCCESS, DEPLOYMENT_FAILED, DEPLOYMENT_IN_PROGRESS};
    
    /**
     * Task execution states from 0 to 6: 3 means execution finished, while stopped, skipped and
     * failed each have their own code.
     */
    public static final int YET_TO_INITIATE_TASK = 0;
    public static final int TASK_INITIATING = 1;
    public static final int TASK_IN_PROGRESS = 2;
    public static final int TASK_EXECUTION_COMPLETED = 3;
    public static final int TASK_STOPPED = 4;
    public static final int TASK_SKIPPED = 5;
    public static final int TASK_FAILED = 6;
    
    /**
     * Media generation states continue at 7 to 10 after TASK_FAILED's 6, so they do not overlap
     * the task codes, though they do share values with deployment status codes 7 to 10.
     */
    public static final int MEDIA_GENERATION_INITIATED = 7;
    public static final int GENERATING_MEDIA = 8;
    public static final int UPDATING_MEDIA = 9;
    public static final int MEDIA_GENERATION_FAILED = 10;
}
