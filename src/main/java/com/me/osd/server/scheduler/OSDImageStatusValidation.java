/*
 * Runs a batch of OSD status sweeps in a fixed order: images, media and image replications,
 * deployments, USMT backup and restore, post-deployment timeout, unprocessed media and package
 * replications. Id-taking checks get null instead of an id list, and every returned value is
 * ignored. All calls share one try block, so an exception stops the remaining sweeps. The final
 * "Successfully executed" message is logged even after that.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUsmtRestoreUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDImageStatusValidation implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("OSDLogger");
	
	@Override
	public void executeTask(Properties props) {
		logger.log(Level.INFO, "OSD Image Status validation Task started...");

		// validate OSDImages status
		try {
			// Null is passed where OSDEventTimeoutTask passes its list of event ids.
			OSDImagingUtil.getInstance().checkForUnprocessedImages(null);
			OSDPEMediaUtil.getInstance().checkForUnprocessedMediaReplications();
			OSDRemoteOfficeUtil.getInstance().checkForUnprocessedImageReplications();
			OSDDeploymentUtil.getInstance().terminateNonResponsiveDeployments();
			OSDUsmtBackupUtil.getInstance().terminateUnprocessedUsmtBackup();
			OSDUsmtRestoreUtil.getInstance().terminateUnprocessedUsmtRestore();
			// Waiting USMT backups are started only after the unprocessed backups and restores
			// have been terminated.
			OSDUsmtBackupUtil.getInstance().initiateWaitingUsmtBackup();
			OSDDeploymentUtil.getInstance().checkAndUpdateOverAllPostDeploymentTimeout(null);
			OSDPEMediaUtil.getInstance().checkAndUpdateUnprocessedMedia(null);
			OSDPackageUtil.getInstance().timeoutUnProcessedPackageReplications(null);
		} catch (Exception exp) {
			logger.log(Level.SEVERE, "Exception occurred while validating Image Status Task", exp);
		}
		logger.log(Level.INFO, "Successfully executed OSD Image status validation Task...");
	}	
}
