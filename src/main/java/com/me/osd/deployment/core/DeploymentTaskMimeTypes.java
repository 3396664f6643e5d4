/*
 * Holds media type strings for the deployment task API, each of the form
 * application/<name>.v1+json, so the payload kind and version 1 travel in the type. They cover
 * task creation, naming, auth codes, status changes, deletion, migration and target management.
 * Several names differ by a single letter or word, so picking the wrong constant yields a
 * different type string.
 */
package com.me.osd.deployment.core;

public class DeploymentTaskMimeTypes
{
	// Common MIME types
	public static final String DEPLOYMENT_TASK_CREATED_STATUS_JSON = "application/deploymentTaskCreatedStatus.v1+json";

	// Availability MIME type
	public static final String DEPLOYMENT_TASK_DEFAULT_NAME_JSON = "application/defaultDeploymentTaskName.v1+json";
	public static final String DEPLOYMENT_TASK_NAME_AVAILABILITY_JSON = "application/deploymentTaskNameAvailability.v1+json";

	// Add tasks MIME type
	public static final String DEPLOYMENT_TASK_AUTH_CODE_JSON = "application/deploymentTaskAuthCode.v1+json";
	
	public static final String DEPLOYMENT_TASK_DETAILS_JSON = "application/deploymentTaskDetails.v1+json";
	public static final String DEPLOYMENT_TASK_STATUS_JSON = "application/deploymentTaskStatus.v1+json";
	public static final String START_DEPLOYMENT_TASK_STATUS_JSON = "application/deploymentTaskStartedStatus.v1+json";
	public static final String STOP_DEPLOYMENT_TASK_STATUS_JSON = "application/deploymentTaskStoppedStatus.v1+json";
	/**
	 * Spelled endMultiCastTimer with a capital C, while the matching path segment is endTimer.
	 */
	public static final String END_MULTICAST_TIMER_JSON = "application/endMultiCastTimer.v1+json";
	public static final String PAUSE_DEPLOYMENT_TASK_STATUS_JSON = "application/deploymentTaskPausedStatus.v1+json";
	public static final String RESUME_DEPLOYMENT_TASK_STATUS_JSON = "application/deploymentTaskResumedStatus.v1+json";
	public static final String DEPLOYMENT_TASK_BROADCAST_TYPES_JSON = "application/deploymentTaskBroadcastTypes.v1+json";

	public static final String DEPLOYMENT_TASK_MULTIPLE_ID_JSON = "application/deploymentTaskIDs.v1+json";
	/**
	 * The single and multiple deletion types differ by one letter: deploymentTaskDeletedStatus
	 * against deploymentTasksDeletedStatus; the two target deletion types below differ the same
	 * way.
	 */
	public static final String DEPLOYMENT_TASK_DELETED_STATUS_JSON = "application/deploymentTaskDeletedStatus.v1+json";
	public static final String DEPLOYMENT_TASKS_DELETED_STATUS_JSON = "application/deploymentTasksDeletedStatus.v1+json";
	public static final String DEPLOYMENT_TASK_MIGRATION_STATUS_JSON = "application/deploymentTaskMigrationStatus.v1+json";
	public static final String DEPLOYMENT_TASK_TARGET_ADDED_STATUS_JSON = "application/deploymentTaskTargetAddedStatus.v1+json";
	public static final String DEPLOYMENT_TASK_TARGET_IMPORT_STATUS_JSON = "application/deploymentTaskTargetImportStatus.v1+json";
	public static final String DEPLOYMENT_TASK_TARGET_DETAILS_JSON = "application/deploymentTaskTargetDetails.v1+json";
	public static final String DEPLOYMENT_TASK_TARGET_DELETED_STATUS_JSON = "application/deploymentTaskTargetDeletedStatus.v1+json";
	public static final String DEPLOYMENT_TASK_TARGETS_DELETED_STATUS_JSON = "application/deploymentTaskTargetsDeletedStatus.v1+json";
	public static final String DEPLOYMENT_TASK_TARGET_MULTIPLE_ID_JSON = "application/deploymentTaskTargetIDs.v1+json";
	/**
	 * The name part ends in Json before the .v1+json suffix, unlike every other type here, and the
	 * value is used exactly as written.
	 */
	public static final String DEPLOYMENT_TASK_TARGET_RETRY_STATUS_JSON = "application/deploymentTaskTargetRetryStatusJson.v1+json";
}
