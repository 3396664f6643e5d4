package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public void processUserAccountDeletionJSON(Row deploymentRow, int taskStatus, Long templateID, Long deploymentID, String remarks, Hashtable<String, Object> patcherStatusHash, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
		try {
			
			// USER_SID and IS_DOMAIN_USER must be present in the hash; a missing key throws a
			// NullPointerException, which the catch below only logs.
			String userSID = patcherStatusHash.get("USER_SID").toString();//No I18N
			int userType = Integer.parseInt(patcherStatusHash.get("IS_DOMAIN_USER").toString());//No I18N
			
			DataObject userAccountDeletionDO = OSDDeploymentUtil.getInstance().getUserAccountDeletionDO(deploymentID);
			if (userAccountDeletionDO != null && !userAccountDeletionDO.isEmpty()) {
				Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
				Criteria userAccountCriteria = new Criteria(Column.getColumn("UserAccountsInImage", "IMAGE_ID"), imageID, 0);//No I18N
				// A domain user (type 1) is matched by SID alone, with a case-insensitive compare.
				// A local user has no stable SID across images, so it is matched by account name
				// and group within the image.
				if(userType == 1) {
					userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_SID"), userSID, 0, false));//No I18N
				}
				else {
					userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_ACCOUNT_NAME"), patcherStatusHash.get("USER_NAME").toString(), 0));//No I18N
					userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_ACCOUNT_GROUP"), patcherStatusHash.get("GROUP_NAME").toString(), 0));//No I18N
				}
				// This assumes the criteria match at least one UserAccountsInImage row; only the
				// first match is used to find the deletion entry.
				Long userAccountID = (Long) OSDDeploymentUtil.getInstance().getUserAccountInImageDO(userAccountCriteria).getFirstValue("UserAccountsInImage", "USER_ACCOUNT_ID");//No I18N
				Row userAccountDeletionRow = userAccountDeletionDO.getRow("PDOldUserDeletion", new Criteria(Column.getColumn("PDOldUserDeletion", "USER_ACCOUNT_ID"), userAccountID, 0));//No I18N
				if (userAccountDeletionRow != null) {
					if (taskStatus == 1) {
						userAccountDeletionRow.set("STATUS", 2);//No I18N
						userAccountDeletionRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
						deploymentRow.set("PD_INPROGRESS_REMARKS", userType == 1 ? I18N.getMsg("osd.audit.deployment.DOMAIN_USER_DELETION") : I18N.getMsg("osd.audit.deployment.LOCAL_USER_DELETION"));//No I18N
					}
					else if (taskStatus == 4) {
						userAccountDeletionRow.set("STATUS", 1);//No I18N
						userAccountDeletionRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
						userAccountDeletionRow.set("START_TIME", startTime);//No I18N
						userAccountDeletionRow.set("END_TIME", endTime);//No I18N
					}
					else if (taskStatus == 3) {
						// user account not present on the machine
						if(systemErrorCode == 1371 && internalErrorCode == 200) {
							userAccountDeletionRow.set("STATUS", 10);//No I18N
						}
						else {
							userAccountDeletionRow.set("STATUS", 0);//No I18N
						}
						userAccountDeletionRow.set("REMARKS", remarks);//No I18N
						userAccountDeletionRow.set("SYSTEM_ERROR_CODE", systemErrorCode);//No I18N
						userAccountDeletionRow.set("INTERNAL_ERROR_CODE", internalErrorCode);//No I18N
						userAccountDeletionRow.set("START_TIME", startTime);//No I18N
						userAccountDeletionRow.set("END_TIME", endTime);//No I18N
					}
					// The row is saved only when taskStatus is 1, 3 or 4 changed it; any other
					// status just rewrites the unchanged row.
					userAccountDeletionDO.updateRow(userAccountDeletionRow);
					SyMUtil.getPersistence().update(userAccountDeletionDO);
				}
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processUserAccountDeletionJSON", e);//No I18N
		}
	}
	
	public void processPackageJSON(Row deploymentRow, int taskID, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode, Hashtable patcherStatusHash, Long startTime, Long endTime) throws Exception {
		try {
			DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackagesDO(deploymentID);
			Long packageID = null;
			// Without PACKAGE_ID in the hash, nothing is looked up or saved for this report.
			if (patcherStatusHash.containsKey("PACKAGE_ID")) {//No I18N
				packageID = Long.valueOf(patcherStatusHash.get("PACKAGE_ID").toString());//No I18N
			}
			if (packageID != null) {
				// packageRow is null when the deployment has no entry for this package; the
				// setters then throw, and the catch logs it.
				Row packageRow = packagesDO.getRow("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), packageID, 0));//No I18N
				// Status 2 means running. Task 6 is installation (package status 2) and any other
				// task is taken as download (package status 3).
				if (taskStatus == 2) {
					packageRow.set("STATUS", (taskID == 6 ? 2 : 3));//No I18N
					packageRow.set("REMARKS", (taskID == 6 ? I18N.getMsg("osd.common.INSTALLATION")+" "+I18N.getMsg("osd.common.INPROGRESS") : I18N.getMsg("osd.common.DOWNLOAD")+" "+I18N.getMsg("osd.common.INPROGRESS")));//No I18N
					packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
					Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, 0);//No I18N
					int packageType = Integer.parseInt(SyMUtil.getPersistence().get("OSDPackage", criteria).getFirstValue("OSDPackage", "PACKAGE_TYPE").toString());//No I18N
					// Package type 2 always gets the software installation remark. Other types get
					// a driver download or driver installation remark depending on the task.
					if (packageType == 2) {
						deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_INSTALLATION"));//No I18N
					}
					else {
						deploymentRow.set("PD_INPROGRESS_REMARKS", (taskID != 6 ? I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_DOWNLOAD") : I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_INSTALLATION")));//No I18N
					}
				}
				else if (taskStatus == 3 || taskStatus == 4) {
					// Task 6 records installation times and the failure (0) or success (1) status,
					// and notifies the tracking listener. Task 17 records download times and
					// download failure (4) or success (5).
					if (taskID == 6) {
						packageRow.set("INSTALLATION_START_TIME", startTime);//No I18N
						packageRow.set("INSTALLATION_END_TIME", endTime);//No I18N
						// ACTUAL_RETURN_CODE is optional and is stored only for installations; it
						// must parse as a long.
						if(patcherStatusHash.containsKey("ACTUAL_RETURN_CODE")){
							long actualReturnCode = Long.parseLong(patcherStatusHash.get("ACTUAL_RETURN_CODE").toString());
							packageRow.set("ACTUAL_RETURN_CODE", actualReturnCode);//No I18N
						}
						switch (taskStatus) {
							case 3:
								packageRow.set("STATUS", 0);//No I18N
								packageRow.set("REMARKS", remarks); //No I18N
								packageRow.set("SYSTEM_ERROR_CODE", systemErrorCode); //No I18N
								packageRow.set("INTERNAL_ERROR_CODE", internalErrorCode); //No I18N
								packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
								OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("PACKAGE_", systemErrorCode, internalErrorCode);//No I18N
								break;
								
							case 4:
								packageRow.set("STATUS", 1);//No I18N
								packageRow.set("REMARKS", I18N.getMsg("osd.common.INSTALLATION")+" "+I18N.getMsg("osd.common.COMPLETED")); //No I18N
								packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
								OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("PACKAGE_");//No I18N
								break;
						}
					}
					else if (taskID == 17) {
						packageRow.set("DOWNLOAD_START_TIME", startTime);//No I18N
						packageRow.set("DOWNLOAD_END_TIME", endTime);//No I18N
						packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
						switch (taskStatus) {
							case 3:
								packageRow.set("STATUS", 4);//No I18N
								packageRow.set("REMARKS", remarks); //No I18N
								packageRow.set("SYSTEM_ERROR_CODE", systemErrorCode); //No I18N
								packageRow.set("INTERNAL_ERROR_CODE", internalErrorCode); //No I18N
								break;
								
							case 4:
								packageRow.set("STATUS", 5);//No I18N
								packageRow.set("REMARKS", I18N.getMsg("osd.common.DOWNLOAD")+" "+I18N.getMsg("osd.common.COMPLETED")); //No I18N
								break;
						}
					}
				}
				packagesDO.updateRow(packageRow);
				SyMUtil.getPersistence().update(packagesDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processPackageJSON", e);//No I18N
		}
	}
	
	public void processOUJSON(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
		try {
			DataObject ouDO = OSDDeploymentUtil.getInstance().getDomainOUDO(deploymentID);
			// This expects exactly one OU row per deployment. If none is found, ouRow is null and
			// the setters throw, which is logged.
			Row ouRow = ouDO.getRow("PDDomainOUManagement", new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, 0));//No I18N
			if (taskStatus == 1) {
				ouRow.set("STATUS", 2);//No I18N
				ouRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
				deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN"));//No I18N
			}
			else if (taskStatus == 4) {
				ouRow.set("STATUS", 1);//No I18N
				ouRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
				OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("OU_");//No I18N
			}
			else if (taskStatus == 3) {
				ouRow.set("STATUS", 0);//No I18N
				ouRow.set("REMARKS", remarks);//No I18N
				ouRow.set("SYSTEM_ERROR_CODE", systemErrorCode);//No I18N
				ouRow.set("INTERNAL_ERROR_CODE", internalErrorCode);//No I18N
				OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("OU_", systemErrorCode, internalErrorCode);//No I18N
			}
			ouDO.updateRow(ouRow);
			SyMUtil.getPersistence().update(ouDO);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processOUJSON", e);//No I18N
		}
	}
	
	public void processDriverInstallationJSON(Row deploymentRow, int taskStatus, Long deploymentID, Integer groupID, Long startTime, Long endTime) throws Exception {
		try {
			DataObject driverInstallationInProgressDO = OSDDeploymentUtil.getInstance().getDriverInstallationInProgressDO(deploymentID, groupID);
			if (driverInstallationInProgressDO != null && !driverInstallationInProgressDO.isEmpty()) {
				// Only the first PDDriverInProgress row for this deployment and group is updated.
				Row driverInstallationInProgressRow = driverInstallationInProgressDO.getFirstRow("PDDriverInProgress");
				if (taskStatus == 1) {
					driverInstallationInProgressRow.set("STATUS", 2);//No I18N
					driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
					deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION"));//No I18N
				}
				else if (taskStatus == 5) {
					driverInstallationInProgressRow.set("STATUS", 1);//No I18N
					driverInstallationInProgressRow.set("START_TIME", startTime);//No I18N
					driverInstallationInProgressRow.set("END_TIME", endTime);//No I18N
					driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
				}
				else if (taskStatus == 6) {
					driverInstallationInProgressRow.set("STATUS", 11);//No I18N
					driverInstallationInProgressRow.set("START_TIME", startTime);//No I18N
					driverInstallationInProgressRow.set("END_TIME", endTime);//No I18N
					driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.TIMEDOUT"));//No I18N
				}
				driverInstallationInProgressDO.updateRow(driverInstallationInProgressRow);
				SyMUtil.getPersistence().update(driverInstallationInProgressDO);
			}
			else {
				osdLogger.log(Level.INFO, "No Rows found in DriverInProgress table for deploymentID {0} and groupID {1}", new Object[] {deploymentID, groupID});//No I18N
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processDriverInstallationJSON", e);//No I18N
		}
	}
	
	public void processRestartTaskJSON(Row deploymentRow, int taskStatus, Long deploymentID, Integer groupID, Long startTime, Long endTime) {
		try {
			DataObject restartTaskDO = OSDDeploymentUtil.getInstance().getRestartDetailsDO(deploymentID, groupID);
			// When no PDRestart row exists yet, one is created and persisted on demand with task
			// ID 9, so a restart reported before any row was written still gets tracked.
			if (restartTaskDO == null || restartTaskDO.isEmpty()) {
				// If the on-demand insert fails, the returned object may be empty and getFirstRow
				// below throws; the outer catch then logs a warning and nothing is updated.
				restartTaskDO = populateOnDemandPostDeploymentTables(deploymentID, groupID, 9, -1);
			}
			Row restartTaskRow = restartTaskDO.getFirstRow("PDRestart");
			if (taskStatus == 1) {
				restartTaskRow.set("STATUS", 2);//No I18N
				// Restart times come from the server clock when the status arrives, not from the
				// startTime and endTime the agent reports.
				restartTaskRow.set("START_TIME", System.currentTimeMillis());//No I18N
				restartTaskRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
				deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.common.RESTART"));//No I18N
			}
			else if (taskStatus == 5) {
				restartTaskRow.set("STATUS", 1);//No I18N
				restartTaskRow.set("END_TIME", System.currentTimeMillis());//No I18N
				restartTaskRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
			}
			restartTaskDO.updateRow(restartTaskRow);
			SyMUtil.getPersistence().update(restartTaskDO);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processRestartTaskJSON", e);//No I18N
		}
	}
	
	public void processWaitDetailsJSON(Row deploymentRow, Integer taskStatus, Long deploymentID, Integer groupID, Integer waitType, Long startTime, Long endTime) {
		try {
			DataObject waitStatusDO = OSDDeploymentUtil.getInstance().getWaitDetailsDO(deploymentID, groupID, waitType);
			// As with restarts, a missing PDWaitDetails row for this wait type is created on the
			// fly with task ID 10.
			if (waitStatusDO== null || waitStatusDO.isEmpty()) {
				waitStatusDO = populateOnDemandPostDeploymentTables(deploymentID, groupID, 10, waitType);
			}
			Row waitStatustRow = waitStatusDO.getFirstRow("PDWaitDetails");
			if (taskStatus == 1) {
				waitStatustRow.set("STATUS", 2); //No I18N
				waitStatustRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS")); //No I18N
				deploymentRow.set("PD_INPROGRESS_REMARKS", getPDInProgressFromWaitType(waitType));//No I18N
			}
			else if (taskStatus == 5) {
				waitStatustRow.set("STATUS", 1); //No I18N
				waitStatustRow.set("START_TIME", startTime);//No I18N
				waitStatustRow.set("END_TIME", endTime);//No I18N
				waitStatustRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
			}
			else if (taskStatus == 6) {
				waitStatustRow.set("STATUS", 1); //No I18N
				waitStatustRow.set("START_TIME", startTime);//No I18N
				waitStatustRow.set("END_TIME", endTime);//No I18N
				waitStatustRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
				if(waitType == 1) {
					// Only the wait row gets taskStatus 6 from the agent, and it is passed on
					// unchanged, so the driver row is marked 11 with the timed-out remark even
					// though the wait row itself is marked completed.
					processDriverInstallationJSON(deploymentRow, taskStatus, deploymentID, groupID, startTime, endTime);
				}
				else if (waitType == 3 || waitType == 2) {
					// Wait type 2 maps to package type 1 and wait type 3 to package type 2; the -1
					// branch is never reached because the enclosing test admits only 2 and 3.
					int packageType = waitType == 2 ? 1 : waitType == 3 ? 2 : -1;
					Criteria criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, 0); 
					criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, 0));
					DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(criteria);
					// This sets STATUS 7 with the timed-out remark on the matching
					// PDPackageManagement rows for this deployment and package type, all in one
					// update.
					packagesDO.set("PDPackageManagement", "STATUS", 7);//No I18N
					packagesDO.set("PDPackageManagement", "REMARKS", I18N.getMsg("osd.common.TIMEDOUT"));//No I18N
					SyMUtil.getPersistence().update(packagesDO);
				}
			}
			waitStatusDO.updateRow(waitStatustRow);
			SyMUtil.getPersistence().update(waitStatusDO);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in processWaitDetailsJSON", ex);//No I18N
		}
	}
	
	/**
	 * This builds a single new row for task ID 9 (restart), 10 (wait details) or 16 (computer name
	 * assignment wait) and adds it to the store. Any other task ID persists an empty data object.
	 * Exceptions are logged, not thrown, and the data object is still returned; it may be null if
	 * it was never constructed.
	 */
	public DataObject populateOnDemandPostDeploymentTables(Long deploymentID, Integer groupID, Integer taskID, Integer waitType) {
		DataObject dataObject = null;
		try {
			osdLogger.log(Level.INFO, "Inside populateOnDemandPostDeploymentTables for deploymentID{0}, taskID {1}, groupID {2}", new Object[] {deploymentID, taskID, groupID});//No I18N
			dataObject = SyMUtil.getPersistence().constructDataObject();
			switch (taskID) {
				case 9:
					Row restartTaskRow = populateRestartTable(deploymentID, groupID);
					dataObject.addRow(restartTaskRow);
					break;
						
				case 10:
					Row waitTimeAssignRow = populateWaitDetailsTable(deploymentID, groupID, waitType);
					dataObject.addRow(waitTimeAssignRow);
					break;
				case 16:Row computerNameAssignWaitRow = populateComputerNameAssignWaitTable(deploymentID);
				dataObject.addRow(computerNameAssignWaitRow);
				break;
			}
			SyMUtil.getPersistence().add(dataObject);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in populateOnDemandPostDeploymentTables", ex);//No I18N
		}
		return dataObject;
	}
	
	/**
	 * Wait types 1 to 4 have their own remarks; any other value falls back to the generic
	 * in-progress text.
	 */
	public String getPDInProgressFromWaitType(int waitType) {
		switch (waitType) {
			case 1:
				return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");//No I18N
			case 2:
				return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_REPLICATION");//No I18N
			case 3:
				return I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_REPLICATION");//No I18N
			case 4:
				return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");//No I18N
		}
		return I18N.getMsg("osd.common.INPROGRESS");//No I18N
	}
	
	public void processDriverStatusJSON(Map<String, Object> driverStatusHash) throws Exception {
		try {
			String macAddress = driverStatusHash.get("MAC_ADDRESS").toString();//No I18N
			// Only the MAC address identifies the machine here; the service tag and disk serial
			// are passed in as null.
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
			List<Map<String, Object>> deviceStatusList = (ArrayList)driverStatusHash.get("DEVICE_STATUS_LIST");//No I18N
			Long timestamp = Long.valueOf(driverStatusHash.get("TIMESTAMP").toString());//No I18N
			// A value of -1 means the report carried no deployment ID, so the deployment is
			// resolved from the machine and timestamp alone.
			long deploymentId = -1L;
			if (driverStatusHash.containsKey("DEPLOYMENT_ID")) {
				deploymentId = Long.parseLong(driverStatusHash.get("DEPLOYMENT_ID").toString());//No I18N
			}
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, Long.valueOf(deploymentId));
			// If no deployment matches, this may yield null, and driver statuses are then
			// processed with a null deployment ID.
			Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");//No I18N
			OSDDriverLibraryUtil.getInstance().processDriverInstallationStatus(deviceStatusList, deploymentID);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processDriverStatusJSON", e);//No I18N
		}
	}
}
