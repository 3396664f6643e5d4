/*
 * Holds media type strings for deployment payloads, each of the form application/<name>.v1+json,
 * so the payload kind and version 1 travel in the type itself. The deployment log and post
 * deployment log types differ only by the post prefix, so the exact constant matters.
 */
package com.me.osd.deployment.core;

public class DeploymentMimeTypes
{
	// Deployed status MIME type
	public static final String DEPLOYED_STATUS_JSON = "application/deployedStatus.v1+json";

	// Common MIME types
	public static final String DEPLOYMENT_DEVICE_DETAILS_JSON = "application/deploymentDeviceDetails.v1+json";

	// Stop deployments MIME types
	public static final String STOP_DEPLOYMENT_JSON = "application/deploymentStoppedStatus.v1+json";
	public static final String DELETE_DEPLOYMENT_JSON = "application/deploymentDeleteStatus.v1+json";
	public static final String DEPLOYMENT_MULTIPLE_ID_JSON = "application/deploymentIDs.v1+json";
	
	public static final String DEPLOYMENT_DETAILS_JSON = "application/deploymentDetails.v1+json";
	public static final String DEPLOYMENT_STATUS_JSON = "application/deploymentStatus.v1+json";
	public static final String DEPLOYMENT_LOG_INFO_JSON = "application/deploymentLogInfo.v1+json";
	public static final String DEPLOYMENT_LOGS_JSON = "application/deploymentLogs.v1+json";
	public static final String POST_DEPLOYMENT_LOGS_JSON = "application/postDeploymentLogs.v1+json";
}
