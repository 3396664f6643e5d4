/*
 * Holds relative URL segments for the deployment task API under the osdeployer/tasks module.
 * Segments in braces, such as {taskID}, {taskName} and {targetID}, are placeholders, and the rest
 * are literal text. Most per-task actions are a {taskID} followed by one verb segment.
 */
package com.me.osd.deployment.core;

public class DeploymentTaskAPIPaths
{
	// Module
	public static final String DEPLOYMENT_TASK_MODULE = "osdeployer/tasks";

	// Availability sub module value
	public static final String DEPLOYMENT_TASK_AVAILABILITY_STATUS = "status";
	public static final String DEPLOYMENT_TASK_DEFAULT_NAME = "defaultName";

	// Sub module key
	public static final String DEPLOYMENT_TASK_ID = "{taskID}";
	public static final String DEPLOYMENT_TASK_NAME = "{taskName}";

	// Common sub module value
	public static final String CHECK_DEPLOYMENT_TASK_NAME = "checkName";

	// Add tasks sub module value
	public static final String GENERATE_DEPLOYMENT_TASK_AUTH_CODE = "authCode";

	// Task details sub module value
	public static final String DEPLOYMENT_TASK_AUTH_CODE = "{taskID}/authCode";
	public static final String DEPLOYMENT_TASK_STATUS = "{taskID}/status";
	public static final String START_DEPLOYMENT_TASK = "{taskID}/start";
	public static final String STOP_DEPLOYMENT_TASK = "{taskID}/stop";
	public static final String PAUSE_DEPLOYMENT_TASK = "{taskID}/pause";
	public static final String RESUME_DEPLOYMENT_TASK = "{taskID}/resume";
	public static final String MIGRATE_DEPLOYMENT_TASK = "{taskID}/migrate";
	public static final String END_MULTICAST_TASK_TIMER = "{taskID}/endTimer";
	/**
	 * Unlike its neighbours this segment has no {taskID}, so it is not tied to one task.
	 */
	public static final String DEPLOYMENT_TASK_BROADCAST_TYPES = "broadcastTypes";
	
	// Task targets sub module values
	public static final String DEPLOYMENT_TASK_TARGETS = "{taskID}/targets";
	public static final String IMPORT_DEPLOYMENT_TASK_TARGETS = "{taskID}/targets/import";
	public static final String DEPLOYMENT_TASK_TARGET_ID = "{taskID}/targets/{targetID}";
	/**
	 * The literal retry sits in the position where DEPLOYMENT_TASK_TARGET_ID takes a {targetID},
	 * so both paths have the form {taskID}/targets/x.
	 */
	public static final String DEPLOYMENT_TASK_TARGET_RETRY = "{taskID}/targets/retry";
}
