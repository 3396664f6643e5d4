/*
 * Holds keys and fixed values for standalone tasks: string keys for task fields and results, a
 * name prefix and suffix key, file name parts, target type codes and a bandwidth range. Some
 * values repeat those in the deployment task constants.
 */
package com.me.osd.deployment.api.v1.service;

public class SDTaskServiceConstants
{
	public static final String IS_SD_TASK_CREATED = "isSDTaskCreated";
	public static final String IS_SD_TASK_ENABLED = "isSDTaskEnabled";
	public static final String IS_SD_TASK_UPDATED = "isSDTaskUpdated";
	public static final String DEFAULT_SD_TASK_NAME = "defaultSDTaskName";
	public static final String IS_SD_TASK_NAME_AVAILABLE = "isSDTaskNameAvailable";
	public static final String SD_TASK_ID = "sdTaskID";
	public static final String SD_TASK_IDS = "sdTaskIDs";					// NO I18N
	public static final String SD_TASK_NAME = "sdTaskName";
	public static final String SD_DESCRIPTION = "sdDescription";
	/**
	 * Same authCode string as AUTH_CODE in the deployment task constants, so both task kinds read
	 * one key.
	 */
	public static final String AUTH_CODE = "authCode";
	public static final String SD_TASK_CREATED_BY = "sdTaskCreatedBy";		// NO I18N
	public static final String IS_SD_TASK_DELETED = "isSDTaskDeleted";
	
	public static final String SD_TASK_SUFFIX = "sd-task-suffix";
	public static final String SD_TASK_NAME_PREFIX = "StandaloneTask";
	
	public static final String STANDALONE_TOOL_DIR = "SDToolConfig";
	public static final String IS_RO_IMAGE         = "isROImage";
	public static final String SD_TASK = "sdTask";
	public static final String SD_MEDIA_SUFFIX = "_SD_";
	
	public static final String MEDIA_SUFFIX = "_Media";
	public static final String ZEROTOUCH_SUFFIX = "_ZeroTouch";
	public static final String COMPUTERS = "computers";

	/**
	 * Codes 1 and 2 here differ from the deployment task target types 0 to 2, so the two sets are
	 * not interchangeable.
	 */
	public static final int TARGET_TYPE_WITH_TARGETS = 1;
	public static final int TARGET_TYPE_WITHOUT_TARGETS = 2;
	
	/**
	 * The bounds are 0 and 3072, unlike the deployment task bandwidth bounds of 1 and 250000000.
	 */
	public static final int SDTASK_MINIMUM_BANDWIDTH = 0;
	public static final int SDTASK_MAXIMUM_BANDWIDTH = 3072;
	
}
