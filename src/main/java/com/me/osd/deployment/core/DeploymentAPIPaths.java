package com.me.osd.deployment.core;

/**
 * Relative REST paths under DEPLOYMENTS_MODULE; each braced segment is a path parameter whose name
 * must match the resource method's parameter.
 */
public class DeploymentAPIPaths
{
	// Module
	public static final String DEPLOYMENTS_MODULE = "osdeployer/deployments";

	// Sub module key
	public static final String DEVICE_ID = "{deviceID}";

	// Common sub module value
	public static final String DEVICE_DETAILS = "devices/{deviceID}";

	// Deployed status sub module value
	public static final String DEPLOYED_STATUS = "status";

	// Add deployments sub module value
	public static final String DEPLOYMENT_ID = "{deploymentID}";

	// Deployment sub module values
	public static final String STOP_DEPLOYMENT = "{deploymentID}/stop";
	/**
	 * forcestop is a separate endpoint from stop, so clients choose between them by path.
	 */
	public static final String FORCE_STOP_DEPLOYMENT = "{deploymentID}/forcestop";
	public static final String DEPLOYMENT_STATUS = "{deploymentID}/status";
	public static final String DEPLOYMENT_LOG_INFO = "{deploymentID}/logs";
	/**
	 * Three separate log endpoints share the {deploymentID} prefix and differ only in the final
	 * segment.
	 */
	public static final String DEPLOYMENT_LOGS = "{deploymentID}/deploymentLogs";
	public static final String POST_DEPLOYMENT_LOGS = "{deploymentID}/postDeploymentLogs";
}
