/*
 * Defines callbacks for tracked status updates, one method for each kind of activity, such as
 * agent installs, imaging, templates, deployments, driver repositories, remote offices, USMT,
 * license details, page clicks and communication. The integer constants give a numeric code to
 * each update kind.
 */
package com.me.osd.server.listeners;

import java.util.Properties;

public interface OSDMETrackListener {

	/**
	 * Codes run from 1 to 17 with no gaps and no 0. DEPLOYMENT_STATUS_UPDATE here is 4, unlike the
	 * same-named constant in DeploymentListener, which is 0, so the two sets of codes must not be
	 * mixed.
	 */
	public static final int AGENT_INSTALLATION_STATUS_UPDATE = 1;
	public static final int IMAGING_STATUS_UPDATE = 2;
	public static final int TEMPLATE_STATUS_UPDATE = 3;
	public static final int DEPLOYMENT_STATUS_UPDATE = 4;
	public static final int DEPLOYMENT_TASK_UPDATE = 5;
	public static final int WINPE_MEDIA_UPDATE = 6;
	public static final int DRIVER_REPOSITORY_UPDATE = 7;
	public static final int REMOTE_OFFICE_UPDATE = 8;
	public static final int REMOTE_OFFICE_DRIVER_UPDATE = 9;
	public static final int SHARE_REPOSITORY_UPDATE = 10;
	public static final int USMT_STATUS_UPDATE = 11;
	public static final int STANDALONE_DEPLOYMENT_TASK_UPDATE = 12;
	public static final int PAGE_CLICKS_UPDATE = 13;
	public static final int DRIVER_STATUS_UPDATE = 14;
	public static final int ZERO_TOUCH_DEPLOYMENT_TASK_UPDATE = 15;
	public static final int LICENSE_DETAILS_UPDATE = 16;
	public static final int COMMUNICATION_UPDATE = 17;
	

	/**
	 * Every callback takes all values of one update in a single Properties object and declares
	 * throws Exception, so implementers may let any failure propagate to the caller.
	 */
	public void processAgentInstallationStatus(Properties deploymentProperties) throws Exception;

	public void processImagingStatus(Properties deploymentProperties) throws Exception;

	public void processTemplateStatus(Properties deploymentProperties) throws Exception;

	public void processDeploymentStatus(Properties deploymentProperties) throws Exception;

	public void processDeploymentTaskStatus(Properties deploymentProperties) throws Exception;

	public void processWinPEMediaStatus(Properties deploymentProperties) throws Exception;

	public void processDriverRepositoryStatus(Properties deploymentProperties) throws Exception;

	public void processRemoteOfficeStatus(Properties deploymentProperties) throws Exception;

	public void processRemoteOfficeDriverReplStatus(Properties deploymentProperties) throws Exception;

	public void processShareRepositoryStatus(Properties deploymentProperties) throws Exception;
	
	public void processUsmtStatus(Properties deploymentProperties) throws Exception;
	
	public void processDriverStatus(Properties deploymentProperties) throws Exception;
	
	public void processStandaloneDeploymentTaskStatus(Properties deploymentProperties) throws Exception;
	
	public void processZeroTouchStatus(Properties deploymentProperties) throws Exception;
	
	public void processDeploymentDeviceDriversInstallationStatus(Properties deploymentProperties) throws Exception;
	
	public void processLicenseDetailsStatus(Properties deploymentProperties) throws Exception;
	
	public void processPageClicks(Properties deploymentProperties) throws Exception;
	
	public void processCommunicationStatus(Properties deploymentProperties) throws Exception;
}
