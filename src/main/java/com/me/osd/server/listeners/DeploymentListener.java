/*
 * Contract for receiving deployment and retirement status updates, each delivered as a single
 * Properties bag of named values.
 */
package com.me.osd.server.listeners;

import java.util.Properties;

public interface DeploymentListener {
	public static final int DEPLOYMENT_STATUS_UPDATE=0;
	public static final int RETIREMENT_STATUS_UPDATE=1;

	public void processDeploymentStatus(Properties deploymentProperties) throws Exception;

	public void processRetirementStatus(Properties deploymentProperties);

}
