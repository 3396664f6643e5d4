/*
 * Runs as a scheduled task that installs the OSD agent on one resource. executeTask reads the
 * target's identifiers, credential, user name, addresses and office from the task properties,
 * picks an install type from the office, and passes everything to a new
 * AgentInstallServiceProvider, whose installAgent call does the install.
 */
package com.me.osd.server.agent.task;

import com.me.devicemanagement.framework.server.scheduler.DCTaskListener;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentInstallTask implements SchedulerExecutionInterface {

    private Logger logger = Logger.getLogger("OSDLogger");    
    AgentInstallServiceProvider installProvider = null;
    private DCTaskListener listener = null;

    @Override
    public void executeTask(Properties taskProperties) {
        logger.log(Level.INFO, " ************* Executing the OSD AgentInstall Task **************** ");
        // Each lookup calls toString on the property value. A missing key throws a
        // NullPointerException and a non-numeric id throws a NumberFormatException, both before
        // any install starts.
        Long resourceId = Long.valueOf(taskProperties.get("resourceID").toString());
        Long taskId = Long.valueOf(taskProperties.get("taskID").toString());
        Long credentialID = Long.valueOf(taskProperties.get("credentialID").toString());
        Long remoteOfficeID = Long.valueOf(taskProperties.get("BRANCH_OFFICE_ID").toString());
        String userName = taskProperties.get("userName").toString();
        String primaryIP = taskProperties.get("primaryIP").toString();
        String secondaryIP = taskProperties.get("secondaryIP").toString();
        String fqdn = taskProperties.get("fqdn").toString();
        // Any office other than OSDConstants.LOCAL_OFFICE switches the type from automatic to
        // remoteOffice.
        String agentInstallType = "automatic";
        if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
            agentInstallType = "remoteOffice";
        }
        if (resourceId == null) {
            logger.log(Level.INFO, "Resource ID for OSD Agent Installation is null..");
            return;
        }
        installProvider = new AgentInstallServiceProvider(resourceId, credentialID, userName,primaryIP, secondaryIP, fqdn, remoteOfficeID,agentInstallType);
        installProvider.installAgent();
    }
}
