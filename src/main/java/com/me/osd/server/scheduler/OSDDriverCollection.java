/*
 * Runs driver maintenance on each scheduler invocation. It clears timestamps of unused drivers,
 * validates every driver repository when no media creation is in progress, and collects drivers
 * through the agent when automatic collection is set to "true", CustomerInfoUtil.isDC() holds and
 * the driver library share is configured. An exception in these steps is logged and skips the
 * remaining ones, but the duplicate license check at the end sits outside the try block and still
 * runs afterwards.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.common.api.v1.service.DriverService;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.util.DuplicateLicenseRemovalUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDriverCollection implements SchedulerExecutionInterface {

	private static Logger logger = Logger.getLogger("OSDDriverLogger");
	DriverService driverService = new DriverService();
	@Override
	public void executeTask(Properties props) {
        
		logger.log(Level.INFO, "Going to execute OSD Driver Collection Task...");
        try {
        	/* remove the unused drivers timestamp */
        	driverService.removeUnusedDriversTimestamp();
        	// While media creation reports a nonzero in-progress count, validation is skipped and
        	// the count is checked again on the next run.
        	if(OSDPEMediaUtil.getInstance().getMediaInProgress() ==0 ){
        		logger.log(Level.INFO, "OSD Driver Repositories validation started...");
                long startTime=System.currentTimeMillis();
        		OSDDriverRepository.getInstance().validateAllDriverRepository();
                long endTime=System.currentTimeMillis();
                logger.log(Level.INFO, "Total Time Taken to validate Driver Repositories : "+(endTime-startTime));
        	}
        	// equalsIgnoreCase lets values such as TRUE enable collection; the else branch logs
        	// the same disabled message whether the setting or the isDC check failed.
        	if(OSDUtil.getInstance().getAutomaticDriverCollection().equalsIgnoreCase("true") && CustomerInfoUtil.isDC()){
        		logger.log(Level.INFO, "OSD Driver collection Task started...");
                long startTime=System.currentTimeMillis();
                if(OSDDriverLibrary.getInstance().isShareConfigured() ){
                	OSDDriverLibrary.getInstance().collectDriversByDCAgent();
                }
                else{
                	logger.log(Level.INFO,"Skipping OSD Driver collection Task as Driver Library is not configured.");
                }
                long endTime=System.currentTimeMillis();
                logger.log(Level.INFO, "Total Time Taken to collect Drivers : "+(endTime-startTime));
        	}
        	else{
        		logger.log(Level.INFO, "Automatic Driver Collection through DC Agent is skipped. Automatic Driver Collection Status is Disabled");
        	}
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while validating OSD Driver Collection Task" , e);
        }
        // Also logged after a caught exception, since it follows the catch block.
        logger.log(Level.INFO, "Successfully executed OSD Driver Collection Task...");
        DuplicateLicenseRemovalUtil.getInstance().checkAndRemoveDuplicateLicenses("Scheduler");
    }

}
