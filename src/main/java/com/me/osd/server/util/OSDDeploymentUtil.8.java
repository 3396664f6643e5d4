package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Checks and updates the timeouts and statuses of package downloads, installations and other
 * post-deployment tasks.
 */
public class OSDDeploymentUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public boolean checkAndUpdateApplicationInstallationTimeout(List<Long> deploymentIDs) {
		
		// Becomes true when at least one selected package has not yet expired; callers use this to
		// tell whether installation is still running.
		boolean isPackageInstallationInProgress = false;
		
		try {
			osdLogger.log(Level.INFO, "Inside checkAndUpdateApplicationInstallationTimeout");
			// Only packages in status 2 or 5 are checked for an installation timeout.
			int[] packageStatusArray = {2, 5};
			Criteria  packageCriteria = new  Criteria(Column.getColumn("PDPackageManagement","STATUS"), packageStatusArray, 8);
			// A null list checks packages of every deployment.
			if(deploymentIDs != null) {
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PDPackageManagement","DEPLOYMENT_ID"), deploymentIDs.toArray(), 8));
			}
			DataObject packageDO = getPackageDetailsDO(packageCriteria);
			Iterator<Row>iterator = packageDO.getRows("PDPackageManagement");
			
			while(iterator.hasNext()) {
				Row pdpackagemgntRow = iterator.next();
				Long packageID = Long.parseLong(pdpackagemgntRow.get("DEPLOYMENT_PACKAGE_ID").toString());
				Long lastUpdatedTime = Long.parseLong(pdpackagemgntRow.get("LAST_UPDATED_TIME").toString());
				Criteria criteria = new Criteria(Column.getColumn("OSDPackage","PACKAGE_ID"), packageID, 0);
				// If no OSDPackage row matches the package ID, the next line throws. The catch
				// then ends the whole run, and nothing is written.
				Row osdPackageRow = packageDO.getRow("OSDPackage", criteria);
				// package timeout is stored in minutes
				Long packageTimeout = Long.parseLong(osdPackageRow.get("TIMEOUT").toString())*60L*1000L;
				Integer packageType = Integer.parseInt(osdPackageRow.get("PACKAGE_TYPE").toString());
				Integer packageStatus = Integer.parseInt(pdpackagemgntRow.get("STATUS").toString());
				// Package type 1 rows in status 5 are never timed out here, and they do not count
				// as in progress, so they alone never make this method return true.
				if(packageType.intValue() == 1 && packageStatus.intValue() == 5){
					continue;
				}
				// 15 minutes of grace on top of the package timeout
				else if(lastUpdatedTime + packageTimeout + 900000L < System.currentTimeMillis()){
					// Expired installs become status 6 with the install timeout remark.
					pdpackagemgntRow.set("STATUS",6);
					pdpackagemgntRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.PD_APPLICATION_INSTALL_TIMEOUT", new Object[0]));
					packageDO.updateRow(pdpackagemgntRow);
				}else{
					osdLogger.log(Level.INFO, "Package Installation is inprogress for packageID {0}  and deploymentID {1} " ,new Object[]{pdpackagemgntRow.get("DEPLOYMENT_PACKAGE_ID"),pdpackagemgntRow.get("DEPLOYMENT_ID")});
					isPackageInstallationInProgress = true;
				}
			}
			// All expired rows are written in one update after the loop. If any row throws first,
			// the catch skips this line and none of the earlier status changes are saved.
			SyMUtil.getPersistence().update(packageDO);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occured while processing Check and Update Application Installation Timeout : " , ex);
		}
		
		return isPackageInstallationInProgress;
	}

	/**
	 * Runs the download check, then the installation check, then the post-deployment check. Only
	 * the last result is returned; the in-progress flags from the first two calls are dropped. If
	 * any step throws, this returns true.
	 */
	public boolean checkAndUpdateOverAllPostDeploymentTimeout(List<Long> deploymentIDs) {
		boolean isEventTerminated = true;
		try{
			getInstance().checkAndUpdateApplicationDownloadTimeout(deploymentIDs);
			getInstance().checkAndUpdateApplicationInstallationTimeout(deploymentIDs);
			// If the download or installation check throws, it logs inside its own catch and does
			// not stop this call.
			isEventTerminated = getInstance().checkAndUpdatePostDeploymentTimeOut(deploymentIDs);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred  in checkAndUpdatePostDeploymentTimeout : " , ex);
		}
		return isEventTerminated;		
	}

	public boolean checkAndUpdateApplicationDownloadTimeout(List<Long> deploymentIDs) {
		
		// Becomes true when at least one downloading package has been updated within the last 15
		// minutes.
		boolean isPackageDownloadInprogress = false;
		try {
			osdLogger.log(Level.INFO, "Inside checkAndUpdateApplicationDownloadTimeout");
			// Only packages in status 3 are treated as downloading.
			Criteria  packageCriteria = new  Criteria(Column.getColumn("PDPackageManagement","STATUS"), Integer.valueOf(3), 0);
			// A null list checks downloads of every deployment.
			if(deploymentIDs != null) {
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PDPackageManagement","DEPLOYMENT_ID"), deploymentIDs.toArray(), 8));
			}
			DataObject packageDO = SyMUtil.getPersistence().get("PDPackageManagement", packageCriteria);
			Iterator<Row>iterator = packageDO.getRows("PDPackageManagement");
			while(iterator.hasNext()) {
				Row pdpackagemgntRow = iterator.next();
				Long lastUpdatedTime = Long.parseLong(pdpackagemgntRow.get("LAST_UPDATED_TIME").toString());
				// download times out after 15 minutes without an update
				if(lastUpdatedTime + 900000L < System.currentTimeMillis()){
					// Expired downloads become status 7 with the download timeout remark.
					pdpackagemgntRow.set("STATUS",7);
					pdpackagemgntRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.PD_APPLICATION_DOWNLOAD_TIMEOUT", new Object[0]));
					packageDO.updateRow(pdpackagemgntRow);
				}else{
					osdLogger.log(Level.INFO, "Package Download is inprogress for packageID {0}  and deploymentID {1} " ,new Object[]{pdpackagemgntRow.get("DEPLOYMENT_PACKAGE_ID"),pdpackagemgntRow.get("DEPLOYMENT_ID")});
					isPackageDownloadInprogress = true;
				}
			}
			// Written once after the loop, so an exception while reading any row leaves all rows
			// unchanged.
			SyMUtil.getPersistence().update(packageDO);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while processing Check and Update Application Installation Timeout : " , ex);
		}
		return isPackageDownloadInprogress;
	}
	
	
	/**
	 * Ends any post-deployment still running or waiting for the given machines before a new task
	 * targets them. A null array or a non-numeric element throws before any query runs, and the
	 * exception is only logged.
	 */
	public void terminateTaskTargetsPreviousPostDeployment(JSONArray machinesJSONArray) {
        try {
            // Array elements are read as longs; the array length matches the JSON length.
            Long[] machinesList = new Long[machinesJSONArray.length()];
            for (int i = 0; i < machinesJSONArray.length(); i++) {
                machinesList[i] = machinesJSONArray.getLong(i);
            }

            Criteria deploymentTargetsCriteria = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machinesList, 8);
            Criteria postDeploymentInProgAndWaitStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, 8);
            // The status OR is built as one criteria and then ANDed with the machine filter, so
            // the machine filter applies to both the listed statuses and status 36.
            postDeploymentInProgAndWaitStatuses = postDeploymentInProgAndWaitStatuses.or(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(36), 0));

            DataObject deploymentDetailsDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentTargetsCriteria.and(postDeploymentInProgAndWaitStatuses));
            // When no matching rows exist, no persistence update is issued.
            if (!deploymentDetailsDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "Task targets previous postDeployment is in progress, going to end it.");
                // Changes the rows in memory; the next line saves them.
                updatePostDeploymentStatusFromDO(deploymentDetailsDO);
                SyMUtil.getPersistence().update(deploymentDetailsDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception terminateTaskTargetsPreviousPostDeployment() : ", ex);
        }

    }

	
	/**
	 * Checks statuses 2 and 3, unlike the 2 and 5 the installation timeout check selects. Returns
	 * false when the query fails, so an error reads as nothing in progress.
	 */
	public boolean isPackageInstallationInProgress(Long deploymentID) {
		boolean isPackageInProgress = false;

		try {
			int[] packageStatusArray = { 2, 3 };
			Criteria criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, 0);
			criteria = criteria.and(Column.getColumn("PDPackageManagement", "STATUS"), packageStatusArray, 8);
			DataObject dataObject = getPackageDetailsDO(criteria);
			
			// True as soon as any package of the deployment is in status 2 or 3.
			if (dataObject != null && !dataObject.isEmpty()) {
				isPackageInProgress = true;
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception isPackageInstallationInProgress() : ", ex);
		}
		return isPackageInProgress;
	}
	
	
	
	/**
	 * Moves every post-deployment task of the deployment whose status is in taskStatusArray to
	 * taskStatus and taskRemarks. All tables are changed in memory and saved in one update at the
	 * end, so a failure anywhere leaves the stored rows unchanged. It returns quietly when the
	 * deployment has no status data.
	 */
	public void checkAndUpdateOverallPostDeploymentStatusActions(long deploymentID, int[] taskStatusArray, Integer taskStatus, String taskRemarks) {
        try {
            DataObject postDeploymentDO = DeploymentUtil.getInstance().getDeploymentStatusDO(deploymentID);
            // Null or empty status data means there is nothing to update.
            if (postDeploymentDO == null || postDeploymentDO.isEmpty()) {
                return;
            }

            if (postDeploymentDO.containsTable("PDDiskAdjustment")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDiskAdjustment", "STATUS"), taskStatusArray, 8);
                // getRow takes only the first matching row, so single-row tasks change at most one
                // row each. The user, driver, wait and restart tables below iterate and change
                // every match.
                Row diskAdjustmentRow = postDeploymentDO.getRow("PDDiskAdjustment", statusCriteria);
                if (diskAdjustmentRow != null) {
                    diskAdjustmentRow.set("STATUS", taskStatus);
                    diskAdjustmentRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(diskAdjustmentRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDiskStyleChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDiskStyleChange", "STATUS"), taskStatusArray, 8);
                Row diskStyleChangeRow = postDeploymentDO.getRow("PDDiskStyleChange", statusCriteria);
                if (diskStyleChangeRow != null) {
                    diskStyleChangeRow.set("STATUS", taskStatus);
                    diskStyleChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(diskStyleChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("DeploymentToComputerName")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("DeploymentToComputerName", "WAIT_STATUS"), taskStatusArray, 8);
                Row computerNameAssignWaitRow = postDeploymentDO.getRow("DeploymentToComputerName", statusCriteria);
                if (computerNameAssignWaitRow != null) {
                    computerNameAssignWaitRow.set("WAIT_STATUS", taskStatus);
                    computerNameAssignWaitRow.set("WAIT_REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(computerNameAssignWaitRow);
                }
            }

            if (postDeploymentDO.containsTable("PDSIDChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDSIDChange", "STATUS"), taskStatusArray, 8);
                Row sidChangeRow = postDeploymentDO.getRow("PDSIDChange", statusCriteria);
                if (sidChangeRow != null) {
                    sidChangeRow.set("STATUS", taskStatus);
                    sidChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(sidChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDomainChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDomainChange", "STATUS"), taskStatusArray, 8);
                Row domainChangeRow = postDeploymentDO.getRow("PDDomainChange", statusCriteria);
                if (domainChangeRow != null) {
                    domainChangeRow.set("STATUS", taskStatus);
                    domainChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(domainChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDComputerNameChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDComputerNameChange", "STATUS"), taskStatusArray, 8);
                Row computerNameChangeRow = postDeploymentDO.getRow("PDComputerNameChange", statusCriteria);
                if (computerNameChangeRow != null) {
                    computerNameChangeRow.set("STATUS", taskStatus);
                    computerNameChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(computerNameChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDomainOUManagement")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDomainOUManagement", "STATUS"), taskStatusArray, 8);
                Row domainOUChangeRow = postDeploymentDO.getRow("PDDomainOUManagement", statusCriteria);
                if (domainOUChangeRow != null) {
                    domainOUChangeRow.set("STATUS", taskStatus);
                    domainOUChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(domainOUChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDomainUserManagement")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDomainUserManagement", "STATUS"), taskStatusArray, 8);
                // Every matching row is updated, not just the first.
                Iterator<Row> itr = postDeploymentDO.getRows("PDDomainUserManagement", statusCriteria);
                while (itr.hasNext()) {
                    Row domainUserAccountRow = itr.next();
                    domainUserAccountRow.set("STATUS", taskStatus);
                    domainUserAccountRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(domainUserAccountRow);
                }
            }

            if (postDeploymentDO.containsTable("PDUserManagement")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDUserManagement", "STATUS"), taskStatusArray, 8);
                Iterator<Row> itr = postDeploymentDO.getRows("PDUserManagement", statusCriteria);
                while (itr.hasNext()) {
                    Row userAccountRow = itr.next();
                    userAccountRow.set("STATUS", taskStatus);
                    userAccountRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(userAccountRow);
                }
            }

            if (postDeploymentDO.containsTable("PDOldUserDeletion")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDOldUserDeletion", "STATUS"), taskStatusArray, 8);
                Iterator<Row> itr = postDeploymentDO.getRows("PDOldUserDeletion", statusCriteria);
                while (itr.hasNext()) {
                    Row userAccountDeletionRow = itr.next();
                    userAccountDeletionRow.set("STATUS", taskStatus);
                    userAccountDeletionRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(userAccountDeletionRow);
                }
            }
            if (postDeploymentDO.containsTable("PDDriverInProgress")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatusArray, 8);
                Iterator<Row> itr = postDeploymentDO.getRows("PDDriverInProgress", statusCriteria);
                while (itr.hasNext()) {
                    Row driverInProgressRow = itr.next();
                    driverInProgressRow.set("STATUS", taskStatus);
                    driverInProgressRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(driverInProgressRow);
                }
            }

            if (postDeploymentDO.containsTable("PDWaitDetails")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatusArray, 8);
                Iterator<Row> itr = postDeploymentDO.getRows("PDWaitDetails", statusCriteria);
                while (itr.hasNext()) {
                    Row waitDetailsRow = itr.next();
                    waitDetailsRow.set("STATUS", taskStatus);
                    waitDetailsRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(waitDetailsRow);
                }
            }

            if (postDeploymentDO.containsTable("PDRestart")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatusArray, 8);
                Iterator<Row> itr = postDeploymentDO.getRows("PDRestart", statusCriteria);
                while (itr.hasNext()) {
                    Row restartDetailsRow = itr.next();
                    restartDetailsRow.set("STATUS", taskStatus);
                    restartDetailsRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(restartDetailsRow);
                }
            }

            // The restore row is only touched when both tables are present in the loaded data.
            if (postDeploymentDO.containsTable("PDUsmtRestore") && postDeploymentDO.containsTable("USMTRestoreDetails")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_STATUS"), taskStatusArray, 8);
                Row usmtRestoreRow = postDeploymentDO.getRow("USMTRestoreDetails", statusCriteria);
                if (usmtRestoreRow != null) {
                    usmtRestoreRow.set("USMT_RESTORE_STATUS", taskStatus);
                    usmtRestoreRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(usmtRestoreRow);
                }
            }

			// Packages are handled only when taskStatus is 11, and then independently of
			// taskStatusArray. The table check runs first, so a null taskStatus only fails when
			// package rows were loaded.
			if (postDeploymentDO.containsTable("PDPackageManagement")
					&& taskStatus.intValue() == 11) {

				// Selects packages still pending or in progress, to be forced into a timeout
				// status.
				int[] packageStatusArray = { -1, 5, 3, 2 };
				Criteria statusCriteria = new Criteria(Column.getColumn(
						"PDPackageManagement",
						"STATUS"), packageStatusArray,
						8);
				Iterator pdpackagemgntRows = postDeploymentDO.getRows(
						"PDPackageManagement", statusCriteria);

				while (pdpackagemgntRows.hasNext()) {
					Row pdpackagemgntRow = (Row) pdpackagemgntRows.next();
					Integer status = Integer.parseInt(pdpackagemgntRow.get(
							"STATUS").toString());

					// Rows in status -1 or 3 become 7 with the download timeout remark. Rows in
					// status 5 or 2 become 6 with the install timeout remark. This matches the two
					// timeout methods above.
					if (status.intValue() == -1 || status.intValue() == 3) {
						pdpackagemgntRow.set("STATUS",
								7);
						pdpackagemgntRow.set(
								"REMARKS",
								I18N.getMsg("osd.audit.deployment.PD_APPLICATION_DOWNLOAD_TIMEOUT", new Object[0]));
					}
					else if (status.intValue() == 5 || status.intValue() == 2) {
						pdpackagemgntRow.set("STATUS",
								6);
						pdpackagemgntRow.set(
								"REMARKS",
								I18N.getMsg("osd.audit.deployment.PD_APPLICATION_INSTALL_TIMEOUT", new Object[0]));
					}

					postDeploymentDO.updateRow(pdpackagemgntRow);
				}
			}
            
            // A single save for every table changed above.
            SyMUtil.getPersistence().update(postDeploymentDO);

        }

        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred in checkAndUpdateOverallPostDeploymentStatusActions : ", ex);
        }
    }
}
