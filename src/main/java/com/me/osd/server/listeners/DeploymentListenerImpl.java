/*
 * Handles deployment status updates by recording a target machine as deployed when its reported
 * status counts as a successful deployment; retirement updates are accepted but do nothing.
 */
package com.me.osd.server.listeners;

import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentListenerImpl implements DeploymentListener {
	
	private static final int DEPLOYMENT_SUCCESSFUL = 1;
	
	private static final int POST_DEPLOYMENT_YET_TO_START = -2;
	
	private static final int POST_DEPLOYMENT_SUCCESSFUL = 7;
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void processDeploymentStatus(Properties deploymentProperties) throws Exception {
		try {
			// A missing DEPLOYMENT_STATUS, MAC_ADDRESS or OS_TYPE key, or a value that is not a
			// number, throws here or in the record call, and the catch below logs the exception
			// and rethrows it to the caller.
			int deploymentStatus = Integer.parseInt(deploymentProperties.get("DEPLOYMENT_STATUS").toString());
			osdLogger.log(Level.INFO, "Inside processDeploymentStatus in DeploymentListener...");
			switch(deploymentStatus){
				// Only status 1, -2 and 7 lead to a deployed-machine record; any other value falls
				// through the switch with no effect.
				case DEPLOYMENT_SUCCESSFUL:
				case POST_DEPLOYMENT_YET_TO_START:
				case POST_DEPLOYMENT_SUCCESSFUL:
					OSDDeploymentUtil.getInstance().addDeployedMachines(deploymentProperties.get("MAC_ADDRESS").toString(), null, null, OSDConstants.TARGET_DEPLOYED_STATUS, Integer.parseInt(deploymentProperties.get("OS_TYPE").toString()));
					break;
			}
		} catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in processDeploymentStatus() : ", e);
			throw e;
		}
	}

	@Override
	public void processRetirementStatus(Properties deploymentProperties) {

	}

}
