/*
 * Runs four follow-up passes in a fixed order on each scheduler invocation. First it processes
 * queued USMT agent installation tasks, then re-checks unprocessed USMT agent installations. Next
 * it re-checks unprocessed zero-touch agent installations with null for both arguments, and last
 * it starts media creation. All four share one try block, so an exception in an earlier pass skips
 * the later ones and is only logged.
 */
package com.me.osd.server.scheduler;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentInstallation implements SchedulerExecutionInterface
{
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    @Override
    public void executeTask(Properties props)
    {
        osdLogger.log(Level.INFO, "OSD Agent Installation Scheduler Task started...");
        try
        {
            OSDUsmtBackupUtil.getInstance().processUsmtAgentInstallationTasks();
            OSDUsmtBackupUtil.getInstance().checkForUnprocessedUsmtAgentInstallation();
            DeploymentUtil.getInstance().checkForUnprocessedZeroTouchAgentInstallation(null, null);
            OSDPEMediaUtil.getInstance().initiateMediaCreation();
        }
        catch (Exception e)
        {
            osdLogger.log(Level.SEVERE, "Exception in OSDAgentInstallation:", e);
        }
    }
    
}
