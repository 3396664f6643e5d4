/*
 * Holds relative URL segments for the standalone task API under osdeployer/sdTasks. It follows the
 * deployment task paths, with {sdTaskID} and {sdTaskName} as placeholders.
 */
package com.me.osd.deployment.core;

public class SDTaskAPIPaths
{
	public static final String SD_TASK_MODULE = "osdeployer/sdTasks";

	public static final String SD_TASK_AVAILABILITY_STATUS = "status";
	public static final String SD_TASK_DEFAULT_NAME = "defaultName";

	public static final String SD_TASK_ID = "{sdTaskID}";
	public static final String SD_TASK_NAME = "{sdTaskName}";

	public static final String CHECK_SD_TASK_NAME = "checkName";

	public static final String GENERATE_SD_TASK_AUTH_CODE = "authCode";
	public static final String SD_TASK_AUTH_CODE = "{sdTaskID}/authCode";

	/**
	 * Each of these four actions is a single {sdTaskID} followed by one literal segment.
	 */
	public static final String STANDALONE_TOOL_DOWNLOAD = "{sdTaskID}/toolDownload";
	public static final String STANDALONE_MEDIA_DOWNLOAD = "{sdTaskID}/createMedia";
	public static final String STANDALONE_MEDIA_ZIP_DOWNLOAD = "{sdTaskID}/mediaDownload";
	public static final String STANDALONE_IMAGE_DETAILS = "{sdTaskID}/imageDetails";
}
