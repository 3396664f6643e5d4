/*
 * Schedules agent installation for a list of devices described by a Properties object.
 * installAgent reads the device list and the user, marks the distribution task as running, then
 * queues one asynchronous OSDAgentInstallTask per device. Each task gets its own Properties, built
 * from the shared ones plus that device's id.
 */
package com.me.osd.server.agent;

import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.task.DeviceMgmtTaskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentDistributor {
	private ArrayList<Long> resourceIDs;	

	private static final int TIMEOUT = 600000;

	private Properties agentDistributionProps;

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public OSDAgentDistributor(Properties properties) {
		agentDistributionProps = properties;
	}


	/**
	 * An empty device list returns before the task is marked running or anything is queued.
	 * Exceptions are logged and not rethrown, so devices queued before a failure stay queued.
	 */
	public void installAgent() {

		osdLogger.log(Level.INFO, "Install agent method called ");

		try {
			resourceIDs = (ArrayList) agentDistributionProps.get("devices");
			if(this.resourceIDs.isEmpty()){
				osdLogger.log(Level.INFO, "The computer list for processing agent installation is empty : ");
				return;
			}


			Object userNameProp = agentDistributionProps.get("userName");
			String userName = userNameProp != null ? userNameProp.toString() : null;
			if(userName == null){
				userName="OSD_USER";
			}
			updateTaskDetails();

			for ( Long resourceID : resourceIDs ) {

				String className = "com.me.osd.server.agent.task.OSDAgentInstallTask";
				// The pool depends on the product: osdPool when CustomerInfoUtil.isOSDProduct is
				// false, asynchThreadPool when it is true.
				String poolName = !CustomerInfoUtil.isOSDProduct() ? "osdPool" : "asynchThreadPool";
				ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(className, this.getTaskInfoForScheduler(Boolean.TRUE), this.getTaskPropertiesForScheduler(resourceID, userName), poolName);

			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in installAgent : ",e);
		}
	}

	private void updateTaskDetails() throws Exception {
		try {
			// update TaskDetails as task started
			Properties taskProperties = new Properties();
			taskProperties.put("STATUS", "RUNNING");
			taskProperties.put("STARTTIME", new Long(System.currentTimeMillis()));
			// taskID must be present, since its string form is parsed into the Long that
			// identifies the task row.
			DeviceMgmtTaskUtil.getInstance().updateTaskDetails(Long.valueOf(agentDistributionProps.get("taskID").toString()),taskProperties);
		}
		catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in updateTaskDetails : ",e);
			throw e;
		}
	}
	
	/**
	 * Each task receives its device id, the effective user name, and the distribution's taskID and
	 * credentialID as they are.
	 */
	private Properties getTaskPropertiesForScheduler(final Long resourceID, final String userName) throws Exception {
		Properties taskProperties = new Properties();
		taskProperties.put("resourceID", resourceID);
		taskProperties.put("taskID", agentDistributionProps.get("taskID"));
		taskProperties.put("userName", userName);
		taskProperties.put("credentialID", agentDistributionProps.get("credentialID"));
		// OSDAgentInstallTask also reads the office and the addresses; they come with the distribution's properties.
		for (String key : new String[] {"BRANCH_OFFICE_ID", "primaryIP", "secondaryIP", "fqdn"}) {
			// Properties rejects null values, so keys missing from the distribution are skipped
			// instead of copied.
			if (agentDistributionProps.get(key) != null) {
				taskProperties.put(key, agentDistributionProps.get(key));
			}
		}
		return taskProperties;
	}
	
	/**
	 * The flag picks the task name between the install and uninstall tasks, and the entry is
	 * stamped with the current time in milliseconds.
	 */
	private HashMap<String, Object> getTaskInfoForScheduler(boolean isInstall) throws Exception {
		HashMap<String, Object> taskInfoMap = new HashMap<String, Object>();
		taskInfoMap.put("taskName", isInstall?"OSDAgentInstallTask":"OSDAgentUnInstallTask");
		taskInfoMap.put("schedulerTime", System.currentTimeMillis());
		return taskInfoMap;
	}
}
