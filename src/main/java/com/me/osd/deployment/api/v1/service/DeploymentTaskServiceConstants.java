/*
 * Holds the shared vocabulary of the deployment task service as public static final fields with no
 * behaviour. The fields cover string keys for task, target, schedule and status data; task and
 * target type codes; commit states; deployment kinds; wait time and bandwidth limits; CSV header
 * names; auth code character pools; and zero touch step and status names. Both sides of an
 * exchange have to use the same constant for a value to match. Several integer groups reuse the
 * same numbers, so a number means nothing without knowing which group it came from.
 */
package com.me.osd.deployment.api.v1.service;

public class DeploymentTaskServiceConstants
{
	// Common JSON parameters
	public static final String IS_TASK_CREATED = "isTaskCreated";
	public static final String IS_TASK_RUNNING = "isTaskRunning";
	public static final String IS_TASK_PAUSED = "isTaskPaused";
	public static final String DEFAULT_TASK_NAME = "defaultTaskName";
	public static final String TASK_TYPE = "taskType";
	public static final String IS_TASK_NAME_AVAILABLE = "isTaskNameAvailable";
	public static final String IS_NON_COMMITTED_TASK_AVAILABLE = "isNonCommittedTaskAvailable";
	public static final String TASK_NAME = "taskName";
	public static final String TASK_DESCRIPTION = "taskDescription";
	public static final String TASK_ID = "taskID";
	/**
	 * Differs from TASK_ID only in the case of its last letter, so the two are distinct keys and a
	 * lookup with one never finds a value stored under the other.
	 */
	public static final String ZERO_TOUCH_TASK_ID = "taskId";
	public static final String TASK_IDS = "taskIDs";
	public static final String TARGET_ID = "targetID";
	public static final String TARGET_IDS = "targetIDs";
	public static final String FAILED_TASK_TARGETS = "failedTaskTargets";
	public static final String AUTH_CODE = "authCode";
	public static final String IS_SCHEDULED = "isScheduled";
	public static final String IS_ALWAYS_ACTIVE = "isAlwaysActive";
	public static final String TASK_CREATED_BY = "taskCreatedBy";
	public static final String TASK_INITIATED_USER = "taskInitiatedUser";
	public static final String TASK_TARGETS = "taskTargets";
	public static final String TARGET_TYPE = "targetType";
	public static final String TASK_SETTINGS = "taskSettings";
	public static final String TARGET_DESCRIPTION = "targetDescription";
	public static final String TARGET_MACHINE_ID = "targetMachineID";
	public static final String BROADCAST_TYPE = "broadcastType";
	public static final String BROADCAST_TYPE_LABEL = "broadcastTypeLabel";
	public static final String BANDWIDTH = "bandwidth";
	public static final String WAIT_TIME = "waitTime";
	public static final String SCHEDULE_DETAILS = "scheduleDetails";
	public static final String SCHEDULE_NAME = "scheduleName";
	public static final String NEXT_EXECUTION_TIME = "nextExecutionTime";
	public static final String SCHEDULER_TIME = "schedulerTime";
	public static final String IS_TASK_DEPLOYMENT_RUNNING = "isTaskDeploymentRunning";
	public static final String TASK_DEPLOYMENTS = "taskDeployments";
	public static final String TASK_DEPLOYMENTS_COUNT = "taskDeploymentsCount";
	public static final String IS_TASK_STARTED = "isTaskStarted";
	public static final String IS_TASK_STOPPED = "isTaskStopped";
	public static final String IS_TASK_RESUMED = "isTaskResumed";
	public static final String IS_TASK_DELETED = "isTaskDeleted";
	public static final String IS_TIMER_ENDED = "isTimerEnded";
	public static final String IS_TASK_COMMITTED = "isTaskCommitted";
	public static final String DEPLOYMENT_IDS = "deploymentIDs";
	public static final String TIME_LEFT = "timeLeft";
	public static final String TASK_MOVED_STATUS = "taskMovedStatus";
	public static final String RETAIN_TASK = "retainTask";
	public static final String IS_TARGET_ADDED = "isTargetAdded";
	public static final String IS_TARGET_DELETED = "isTargetDeleted";
	public static final String TASK_TARGETS_CSV_FILE = "taskTargetsCSVFile";
	/**
	 * The key text is addedTargetsCount, without the word Task that the constant name carries;
	 * only the string value reaches the data.
	 */
	public static final String ADDED_TASK_TARGETS_COUNT = "addedTargetsCount";
	public static final String FAILED_TASK_TARGETS_COUNT = "failedTargetsCount";
	public static final String IS_WOL_ENABLED = "isWOLEnabled";
	public static final String IS_MULTICAST_ENABLED = "isMulticastDeploymentEnabled";

	public static final String TASK_SUFFIX = "task-suffix";
	public static final String TASK_NAME_PREFIX = "DeploymentTask";
	
	public static final String DEFAULT_TASK = "defaultTask";
	public static final String LIVE_TASK = "liveTask";
	public static final String SD_TASK = "sdTask";

	public static final String ZERO_TOUCH_TASK = "zeroTouchTask";

	/**
	 * The two character pools by name for auth codes: ten digits here and the 52 ASCII letters on
	 * the next line.
	 */
	public static final String NUMERIC_AUTH_LIMIT = "1234567890";
	public static final String ALPHA_AUTH_LIMIT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	public static final int ALPHA_NUMERIC_PATTERN = 2;

	/**
	 * With 4 characters drawn from the 10 digits alone there are 10^4 = 10000 possible codes;
	 * drawing from all 62 characters gives 62^4 = 14776336.
	 */
	public static final int DEFAULT_AUTH_CODE_LENGTH = 4;

	/**
	 * The three commit states are zero or negative, while the schedule, status and deployment
	 * codes below are all positive.
	 */
	public static final int TASK_COMMITTED = 0;
	public static final int TASK_NOT_COMMITTED = -1;
	public static final int TASK_DELETED = -2;

	/**
	 * Codes 1 and 2 share their values with SCHEDULED_DEPLOYMENT and MANUAL_DEPLOYMENT, so the
	 * group a stored number belongs to must come from context.
	 */
	public static final int SCHEDULED_ONCE = 1;
	public static final int SCHEDULED_REPEATED = 2;
	public static final int LIVE_TASK_STATUS = 5;
	
	/**
	 * The value 6 is used by no other code in this class and is not part of DEPLOYMENT_TYPES.
	 */
	public static final int DEPLOYMENT_TASK = 6;
	
	public static final int SCHEDULED_DEPLOYMENT = 1;
	public static final int MANUAL_DEPLOYMENT = 2;
	public static final int STANDALONE_DEPLOYMENT = 3;
	public static final int ZERO_TOUCH_DEPLOYMENT = 4;
	
	/**
	 * Lists five codes in the order 5, 1, 2, 3, 4: the live task status first, then the four
	 * deployment kinds. Being final fixes only the array reference, not its elements.
	 */
	public static final int[] DEPLOYMENT_TYPES = {LIVE_TASK_STATUS, SCHEDULED_DEPLOYMENT, MANUAL_DEPLOYMENT, STANDALONE_DEPLOYMENT, ZERO_TOUCH_DEPLOYMENT};

	/**
	 * The default of 10 equals MINIMUM_WAIT_TIME, so the default sits at the lower bound. The
	 * upper bound is 720 in general but 60 for multicast, so a value valid for one may exceed the
	 * other.
	 */
	public static final long DEFAULT_WAIT_TIME = 10;
	/**
	 * 64000000 lies inside the range from MIN_BANDWIDTH_LIMIT 1 to MAX_BANDWIDTH_LIMIT 250000000
	 * and below DEFAULT_BANDWIDTH_LIMIT 100000000, so the default bandwidth and the default limit
	 * are different numbers.
	 */
	public static final long DEFAULT_BANDWIDTH = 64000000l;

	public static final long MINIMUM_WAIT_TIME = 10;
	public static final long MAX_WAIT_TIME = 720;
	public static final long MULTICAST_MAX_WAIT_TIME = 60;
	public static final long DEFAULT_BANDWIDTH_LIMIT = 100000000l;
	public static final long MAX_BANDWIDTH_LIMIT = 250000000l;
	public static final long MIN_BANDWIDTH_LIMIT = 1l;

	public static final String MAC_ADDRESS_CSV_HEADER = "MAC_ADDRESS";
	public static final String IP_ADDRESS_CSV_HEADER = "IP_ADDRESS";
	public static final String SUBNET_MASK_CSV_HEADER = "SUBNET_MASK";
	public static final String DESCRIPTION_CSV_HEADER = "DESCRIPTION";

	/**
	 * Gathers the four header names into one array ordered MAC address, IP address, subnet mask,
	 * description; as with DEPLOYMENT_TYPES only the reference is final.
	 */
	public static final String[] TARGET_CSV_HEADERS = new String[]{
			MAC_ADDRESS_CSV_HEADER,
			IP_ADDRESS_CSV_HEADER,
			SUBNET_MASK_CSV_HEADER, DESCRIPTION_CSV_HEADER};

	public static final int TARGET_TYPE_MAC_ADDRESS = 0;
	public static final int TARGET_TYPE_ANY_MACHINE = 1;
	public static final int TARGET_TYPE_ZERO_TOUCH = 2;
	/**
	 * Holds 2, the same value as TARGET_TYPE_ZERO_TOUCH, so a comparison with either constant
	 * matches the same stored number.
	 */
	public static final int ZERO_TOUCH_TARGETS = 2;
	
	/* Zero touch Task */
	public static final String ZERO_TOUCH_TASK_SUFFIX = "zero-touch-task-suffix";
	public static final String ZERO_TOUCH_TASK_NAME_PREFIX= "ZeroTouchDeployment";
	
	/**
	 * These values start with a capital letter, unlike the camelCase keys above, so they are not
	 * interchangeable with similarly named keys.
	 */
	public static final String FILE_REPLICATION_DETAILS = "FileReplicationDetails";
	public static final String ZERO_TOUCH_TASK_MEDIA_ID = "MediaId";
	public static final String ZERO_TOUCH_TASK_MEDIA_PATH = "MediaPath";
	public static final String REMOVE_ZERO_TOUCH_TASK_MEDIA = "ToRemoveMedia";
	public static final String COMPONENT_INSTALLATION = "ComponentInstallation";
	public static final String MEDIA_BOOTING = "MediaBooting";
	public static final String DEPLOYMENT = "Deployment";
	
	/**
	 * Status strings are compared as exact text; DOWNLOAD_FAILED is a separate value from FAILED,
	 * so a check for FAILED alone does not match it.
	 */
	public static final String YET_TO_START = "YetToStart";
	public static final String IN_PROGRESS = "InProgress";
	public static final String SUCCESS = "Success";
	public static final String FAILED = "Failed";
	public static final String DOWNLOAD_FAILED = "DownloadFailed";
	public static final String TASK_TARGET_COUNT = "TaskTargetCount";
	
	public static final String IS_RETRY_INITIATED  			= "isRetryInitiated";
	/**
	 * The short step names CompInstall and MediaBoot differ from COMPONENT_INSTALLATION and
	 * MEDIA_BOOTING above, so each pair names two distinct strings.
	 */
	public static final String STEP_COMPONENT_INSTALLATION 	= "CompInstall";
	public static final String STEP_MEDIA_BOOTING  			= "MediaBoot";
	
	public static final String COMPONENT_INSTALLATION_FAILED_RESOURCE_IDS     = "ComponentInstallationFailedResourceIDs";
	public static final String COMPONENT_INSTALLATION_FAILED_DEPLOYMENT_IDS   = "ComponentInstallationFailedDeploymentIDs";
	public static final String TASK_STATUS_ID                                 = "taskStatusId";
	/**
	 * Holds status ids 22, 23 and 25; 24 is not listed, so a status of 24 falls outside this set.
	 */
	public static final int[] COMPONENT_INSTALL_NOT_SUCCESS_STATUS            = {22, 23, 25};
}
