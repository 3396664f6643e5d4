/*
 * Gathers the names and numeric codes used by the template endpoints and service: request and
 * response keys, machine-type names and codes, length limits for device and remote-office codes,
 * and the option codes for disk adjustment, post-deployment machine and SID actions, and disk or
 * partition deployment. Several int groups reuse 0 and 1, so a code's meaning depends on which key
 * carries it.
 */
package com.me.osd.customizedeployment.api.v1.service;

public class DeploymentTemplateServiceConstants {
	
	public static final String IS_TEMPLATE_CREATED = "isTemplateCreated";

	public static final String DEFAULT_TEMPLATE_NAME = "defaultTemplateName";

	public static final String IS_TEMPLATE_NAME_AVAILABLE = "isTemplateNameAvailable";

	/**
	 * DeploymentTemplateController uses this as the checkName query parameter name, so changing
	 * the value changes the URL clients must send.
	 */
	public static final String TEMPLATE_NAME = "templateName";

	public static final String TEMPLATE_ID = "templateID";
	
	/**
	 * Query parameter of associatedTemplates, read as a comma-separated list.
	 */
	public static final String TEMPLATE_IDS = "templateIDs";

	public static final String IS_DISK_ERASE = "isDiskErase";

	public static final String DISK_STYLE_CONVERSION_ACTION = "diskStyleConversionAction";

	public static final String IS_PARTITION_OVERWRITE = "isPartitionOverwrite";

	public static final String POST_DEPLOYMENT_ACTIONS = "postDeploymentActions";
	
	public static final String RETAIN_TEMPLATE_SETTINGS = "retainTemplateSettings";
	
	public static final String ASSIGN_COMPUTER_NAME_MANUALLY = "assignComputerNameManually";

	public static final String TEMPLATE_CREATED_STATUS = "templateCreatedStatus";

	public static final String TEMPLATE_MODIFIED_STATUS = "templateModifiedStatus";

	public static final String TEMPLATE_DELETE_STATUS = "templateDeleteStatus";
	
	public static final String TEMPLATE_TO_TASK_MAPPED_COUNT = "templateToTaskMappedCount";
	
	public static final String TEMPLATE_TO_TASK_MAPPED_DETAILS = "templateToTaskMappedDetails";
	
	public static final String DEVICE_NAME = "deviceName";
	
	public static final String DEVICE_CODE = "deviceCode";
	
	public static final String RO_CODE = "roCode";
	
	public static final String DEVICE_CODE_LIMIT = "deviceCodeLimit";
	
	public static final String RO_CODE_LIMIT = "roCodeLimit";
	
	public static final String RO_CODE_LENGTH = "roCodeLength";
	
	public static final String RO_CODE_SEGMENT = "roCodeSegment";
	
	public static final String DEVICE_TYPE_CODE_PATTERNS = "deviceTypeCodePatterns";
	
	public static final String REMOTE_OFFICE_CODE_PATTERNS = "remoteOfficeCodePatterns";
	
	public static final String IS_CODE_PATTERNS_UPDATED = "isCodePatternsUpdated";
	
	/**
	 * Unlike the camelCase keys, these two values are upper case and equal their constant names.
	 */
	public static final String RO_CODE_PATTERN_LENGTH = "RO_CODE_PATTERN_LENGTH";
	
	public static final String RO_CODE_PATTERN_SEGMENT = "RO_CODE_PATTERN_SEGMENT";
	
	public static final String DEVICE_CODE_DETAILS = "deviceCodeDetails";
	
	public static final String RO_CODE_DETAILS = "roCodeDetails";
	
	/**
	 * These defaults are strings, not ints like the limits below; the length default "2" equals
	 * RO_CODE_MIN_LENGTH.
	 */
	public static final String DEFAULT_RO_CODE_LENGTH = "2";
	
	public static final String DEFAULT_RO_CODE_SEGMENT = "0";
	
	public static final String DESKTOP = "Desktop";

	public static final String LAPTOP = "Laptop";

	public static final String SURFACE = "Surface";

	public static final String VIRTUAL_MACHINE = "Virtual Machine";

	public static final int MACHINE_TYPE_DESKTOP = 1;

	public static final int MACHINE_TYPE_LAPTOP = 2;

	public static final int MACHINE_TYPE_SURFACE = 3;

	public static final int MACHINE_TYPE_VIRTUAL = 4;

	public static final int RO_CODE_FIRST_SEGMENT = 1;

	public static final int RO_CODE_LAST_SEGMENT = 2;

	/**
	 * Device codes are bounded by 1 and 5, remote-office codes by 2 and 6.
	 */
	public static final int DEVICE_CODE_MIN_LENGTH = 1;

	public static final int DEVICE_CODE_MAX_LENGTH = 5;

	public static final int RO_CODE_MIN_LENGTH = 2;

	public static final int RO_CODE_MAX_LENGTH = 6;
	
	/**
	 * Names follow the order of MACHINE_TYPE codes 1 to 4, so code c lines up with index c-1:
	 * Laptop, code 2, sits at index 1.
	 */
	public static final String[] DEVICE_CODE_ALLOWED_NAMES = {DESKTOP, LAPTOP, SURFACE, VIRTUAL_MACHINE};
	
	public static final String DISK_ADJUSTMENT_ACTION = "diskAdjustmentAction";

	public static final String DISK_ADJUSTMENT_ACTION_LABEL = "diskAdjustmentActionLabel";

	public static final String MACHINE_ACTION = "machineAction";

	public static final String MACHINE_ACTION_LABEL = "machineActionLabel";

	public static final String SID_ACTION = "sidAction";

	public static final String SID_ACTION_LABEL = "sidActionLabel";
	
	public static final String IS_WIN11_SID_GENERATION_ENABLED = "isWin11SIDGenerationEnabled";
	
	public static final String TEMPLATE_SUFFIX = "template-suffix";

	public static final String TEMPLATE_NAME_PREFIX = "Template";
	
	public static final String IS_POST_DEPLOYMENT_ENABLED = "isPostDeploymentEnabled";

	public static final int DISABLE_DISK_ADJUSTMENT = 0;

	public static final int ENABLE_DISK_ADJUSTMENT = 1;

	/**
	 * Array order is enable (1) then disable (0), not numeric order; DEPLOYMENT_PREFERENCES below
	 * also lists 1 before 0.
	 */
	public static final int[] AVAILABLE_DISK_ADJUSTMENT_ACTIONS = {ENABLE_DISK_ADJUSTMENT, DISABLE_DISK_ADJUSTMENT};

	public static final int SHUTDOWN_MACHINE_ACTION = 1;

	public static final int RESTART_MACHINE_ACTION = 2;

	public static final int[] AVAILABLE_MACHINE_ACTIONS = {SHUTDOWN_MACHINE_ACTION, RESTART_MACHINE_ACTION};

	public static final int RETAIN_SID_ACTION = 0;

	public static final int GENERATE_UNIQUE_SID_ACTION = 1;

	/**
	 * SID codes start at 0, while machine-action codes start at 1.
	 */
	public static final int[] AVAILABLE_SID_ACTIONS = {RETAIN_SID_ACTION, GENERATE_UNIQUE_SID_ACTION};
	
	public static final int DISK_DEPLOYMENT = 1;
	
	public static final int PARTITION_DEPLOYMENT = 0;
	
	public static final int[] DEPLOYMENT_PREFERENCES = {DISK_DEPLOYMENT, PARTITION_DEPLOYMENT};
	
	public static final int DEPLOY_AS_NEW_PARTITION = 0;
	
	public static final int OVERWRITE_PARTITION = 1;
	
	public static final int[] PARTITION_DEPLOYMENT_PREFERENCES = {DEPLOY_AS_NEW_PARTITION, OVERWRITE_PARTITION};

	public static final int ASSIGN_COMPUTER_NAME_FROM_SETTINGS = 0;

	public static final int ASSIGN_COMPUTER_NAME_DURING_DEPLOYMENT = 1;
	
	/**
	 * Value 1, outside every AVAILABLE_ and PREFERENCES array in this class.
	 */
	public static final int TEMPLATE_OVERWRITE = 1;

}
