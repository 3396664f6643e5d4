package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Derives status remarks for a deployment's post-deployment steps and ends in-progress
 * post-deployments on a machine.
 */
public class OSDDeploymentUtil {
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	

	/**
	 * Returns the localized remark for the first post-deployment step whose row matches
	 * taskStatus, checking steps in a fixed order, so moving a block changes which remark wins
	 * when several steps share the same status. Returns null when the deployment has no status
	 * data, when no step matches, or when any step throws.
	 */
	public String getCurrentPostDeploymentRemarks(Long deploymentID,Integer taskStatus){

		try {
			DataObject postDeploymentDO = DeploymentUtil.getInstance().getDeploymentStatusDO(deploymentID);
			//preCheck nothing present in this post deployment
			if (postDeploymentDO ==null || postDeploymentDO.isEmpty()){
				return null;
			}
			Row tempRow=null;

			/*0. Disk Needs Adjustment or Disk Needs Refresh*/
			if (postDeploymentDO.containsTable("PDDiskAdjustment")){
				Criteria diskAdjustmentCri = new Criteria(Column.getColumn("PDDiskAdjustment", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDDiskAdjustment", diskAdjustmentCri);
				if (tempRow!=null){
					// getFirstValue is called without a null check, so a missing
					// DeploymentTemplate value throws. That lands in the catch below and makes the
					// whole method return null. A true value gives the adjustment text and
					// anything else gives the refresh text.
					Boolean diskAdjustment = Boolean.parseBoolean(postDeploymentDO.getFirstValue("DeploymentTemplate", "TARGET_DISK_ADJUSTMENT").toString());
					return (diskAdjustment.booleanValue())?I18N.getMsg("osd.deployment.template.DISK_ADJUSTMENT"):I18N.getMsg("osd.deployment.template.DISK_REFRESH");
				}
			}
			/*0.1 Partition Style Converstion*/
			if (postDeploymentDO.containsTable("PDDiskStyleChange")){
				Criteria diskStyleConversionCri = new Criteria(Column.getColumn("PDDiskStyleChange", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDDiskStyleChange", diskStyleConversionCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.deployment.template.DISK_STYLE_CONVERSION");
				}
			}
			/*1.computer name assign wait*/
			if(postDeploymentDO.containsTable("DeploymentToComputerName")){
				Criteria computerNameAssignWaitCri = new Criteria(Column.getColumn("DeploymentToComputerName", "WAIT_STATUS"), taskStatus, 0);	
				tempRow = postDeploymentDO.getRow("DeploymentToComputerName", computerNameAssignWaitCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.COMPUTER_NAME_ASSIGN_WAIT");
				}
			}	
			/*2.driver package download wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageDownloadWaitGroupDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				// WAIT_GROUP 0 with WAIT_TYPE 2 is the driver download wait. Step 5 below uses the
				// same group with WAIT_TYPE 1, so the type value alone tells the two remarks
				// apart.
				packageDownloadWaitGroupDriverCri = packageDownloadWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 0, 0));
				packageDownloadWaitGroupDriverCri = packageDownloadWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 2, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageDownloadWaitGroupDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_REPLICATION");
				}
			}
			/*3.package download*/
			if(postDeploymentDO.containsTable("PDPackageManagement")){

				// Package rows keep their own status values, so taskStatus is mapped to them: 0
				// becomes 4, 11 becomes 7 and any other value becomes 3. For example, taskStatus
				// 11 looks for package status 7.
				int currentPackageStatus = (taskStatus.intValue() == 0)? 4:
						(taskStatus.intValue() == 11)?7:3;

						Criteria packageDownloadCri = new Criteria(Column.getColumn("PDPackageManagement", "STATUS"), currentPackageStatus, 0);
						packageDownloadCri = packageDownloadCri.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 1, 0));
						packageDownloadCri = packageDownloadCri.and(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, 0));

						// This step queries package details through getPackageDetailsDO instead of
						// reading postDeploymentDO, because the filter joins OSDPackage on
						// PACKAGE_TYPE and is scoped to this deploymentID.
						DataObject packageManagementDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(packageDownloadCri);

						if (packageManagementDO!=null &&!packageManagementDO.isEmpty() && packageManagementDO.containsTable("PDPackageManagement")){
							return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_DOWNLOAD");
						}
			}
			/*4.SID Change*/
			if (postDeploymentDO.containsTable("PDSIDChange")){
				Criteria sidchangeCri = new Criteria(Column.getColumn("PDSIDChange", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDSIDChange", sidchangeCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.SID_CHANGE");
				}
			}	
			/*5.driver package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageReplicationWaitGroupDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				packageReplicationWaitGroupDriverCri = packageReplicationWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 0, 0));
				packageReplicationWaitGroupDriverCri = packageReplicationWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 1, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageReplicationWaitGroupDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");
				}
			}
			/*6.driver installation*/
			if(postDeploymentDO.containsTable("PDDriverInProgress")){
				Criteria driverinstallCri = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatus, 0);	
				driverinstallCri = driverinstallCri.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), 0, 0));
				tempRow = postDeploymentDO.getRow("PDDriverInProgress", driverinstallCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION");
				}
			}
			/*7.restart*/
			if (postDeploymentDO.containsTable("PDRestart")){
				Criteria restartCri = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatus, 0);
				// Restart, driver installation and wait checks repeat once per group (0, 1, 2, and
				// 3 for driver update). Each block matches exactly one group value, so a row in
				// group 1 is only reported at its own later position in the order.
				restartCri = restartCri.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"),0 , 0));
				tempRow = postDeploymentDO.getRow("PDRestart", restartCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.common.RESTART");
				}	
			}
			/*8.Driver Installation*/
			if (postDeploymentDO.containsTable("PDPackageManagement")){
				// Uses the same mapping pattern as step 3 with different values: 0 becomes 0, 11
				// becomes 6 and anything else becomes 2. PACKAGE_TYPE 1 limits this to driver
				// packages.
				int currentPackageStatus = (taskStatus.intValue() == 0)? 0:
						(taskStatus.intValue() == 11)?6:2;
						Criteria packageInstallProgressCri = new Criteria(Column.getColumn("PDPackageManagement", "STATUS"), currentPackageStatus, 0);
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 1, 0));
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, 0));

						DataObject packageManagementDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(packageInstallProgressCri);

						if (packageManagementDO!=null && !packageManagementDO.isEmpty() && packageManagementDO.containsTable("PDPackageManagement")){
							return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_INSTALLATION");
						}
			}			
			/*9 domain change*/
			if (postDeploymentDO.containsTable("PDDomainChange")){
				Criteria domainChangeCri = new Criteria(Column.getColumn("PDDomainChange", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDDomainChange", domainChangeCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN");
				}
			}
			/*10 ou change*/
			if (postDeploymentDO.containsTable("PDDomainOUManagement")){
				Criteria ouNameChangeCri = new Criteria(Column.getColumn("PDDomainOUManagement", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDDomainOUManagement", ouNameChangeCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.CHANGING_OU_NAME");
				}
			}
			/*11 computer name change*/
			if (postDeploymentDO.containsTable("PDComputerNameChange")){
				Criteria computerNameSetCri = new Criteria(Column.getColumn("PDComputerNameChange", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDComputerNameChange", computerNameSetCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME");
				}
			}
			/*12.delete old user for domain*/
			if (postDeploymentDO.containsTable("PDOldUserDeletion")){
				Criteria oldUserAccountsDeletionCri=null;
						oldUserAccountsDeletionCri = new Criteria(Column.getColumn("PDOldUserDeletion", "STATUS"),taskStatus,0);
						// Domain and workgroup deletion share the PDOldUserDeletion table and
						// differ only by USER_TYPE: 1 here and 0 in the next block. The domain
						// check runs first, so it wins when both match.
						oldUserAccountsDeletionCri= oldUserAccountsDeletionCri.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_TYPE"),1,0));
						oldUserAccountsDeletionCri = oldUserAccountsDeletionCri.and(new Criteria(Column.getColumn("PDOldUserDeletion", "DEPLOYMENT_ID"), deploymentID, 0));
						DataObject userAccountDeletionDO = getInstance().getUserDeletionAccountsDO(oldUserAccountsDeletionCri);
						if (userAccountDeletionDO!=null && !userAccountDeletionDO.isEmpty()){
							return I18N.getMsg("osd.audit.deployment.DOMAIN_USER_DELETION");
						}   
			}
			/*13.delete old user for workgroup*/
			if (postDeploymentDO.containsTable("PDOldUserDeletion")){
				Criteria oldUserAccountsDeletionWorkgroupCri=null;
						oldUserAccountsDeletionWorkgroupCri = new Criteria(Column.getColumn("PDOldUserDeletion", "STATUS"),taskStatus,0);
						oldUserAccountsDeletionWorkgroupCri= oldUserAccountsDeletionWorkgroupCri.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_TYPE"),0,0));
						oldUserAccountsDeletionWorkgroupCri = oldUserAccountsDeletionWorkgroupCri.and(new Criteria(Column.getColumn("PDOldUserDeletion", "DEPLOYMENT_ID"), deploymentID, 0));
						DataObject userAccountDeletionDO = getInstance().getUserDeletionAccountsDO(oldUserAccountsDeletionWorkgroupCri);
						if (userAccountDeletionDO!=null && !userAccountDeletionDO.isEmpty()){
							return I18N.getMsg("osd.audit.deployment.LOCAL_USER_DELETION");
						}   
			}
			/*14.domain user account addition*/
			if (postDeploymentDO.containsTable("PDDomainUserManagement")){
				Criteria domianUserAccountsCri = new Criteria(Column.getColumn("PDDomainUserManagement", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDDomainUserManagement", domianUserAccountsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DOMAIN_USER_ADDITION");
				} 	
			}	
			/*15.local user account addition*/
			if (postDeploymentDO.containsTable("PDUserManagement")){
				Criteria localAccountsCri = new Criteria(Column.getColumn("PDUserManagement", "STATUS"), taskStatus, 0);
				tempRow = postDeploymentDO.getRow("PDUserManagement", localAccountsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.LOCAL_USER_ADDITION");
				}
			}	
			/*16.Windows driver update*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria autoDriverUpdateDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 1, 0));
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 4, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", autoDriverUpdateDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");
				}
			}		
			/*17.driver package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageUpdateWaitDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				packageUpdateWaitDriverCri = packageUpdateWaitDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 1, 0));
				packageUpdateWaitDriverCri = packageUpdateWaitDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 1, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageUpdateWaitDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");
				}
			}
			/*18.driver installation*/
			if(postDeploymentDO.containsTable("PDDriverInProgress")){
				Criteria driverinstallCri = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatus, 0);	
				driverinstallCri = driverinstallCri.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), 1, 0));
				tempRow = postDeploymentDO.getRow("PDDriverInProgress", driverinstallCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION");
				}
			}
			/*19.restart*/
			if (postDeploymentDO.containsTable("PDRestart")){
				Criteria restartDetailsCri = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatus, 0);
				restartDetailsCri = restartDetailsCri.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"),1 , 0));
				tempRow = postDeploymentDO.getRow("PDRestart", restartDetailsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.common.RESTART");
				}	
			}
			/*20.software package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageReplicationWaitGroupSoftwareCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				packageReplicationWaitGroupSoftwareCri = packageReplicationWaitGroupSoftwareCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 2, 0));
				packageReplicationWaitGroupSoftwareCri = packageReplicationWaitGroupSoftwareCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 3, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageReplicationWaitGroupSoftwareCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_REPLICATION");
				}
			}
			/*21.package installation*/
			if (postDeploymentDO.containsTable("PDPackageManagement")){
				// Software package installation covers more than one package status, so the
				// criteria use the array with comparator 8 instead of the single-value equality
				// (0) used elsewhere. For example, taskStatus 0 matches package status 0 or 4, 11
				// matches 6 or 7, and anything else matches 2, 3 or 5.
				int[] currentPackageStatus = ((taskStatus.intValue() == 0)? (new int[]{0,4}):
						(taskStatus.intValue() == 11)?(new int[]{6,7}):(new int[]{2,3,5}));
						Criteria packageInstallProgressCri = new Criteria(Column.getColumn("PDPackageManagement", "STATUS"), currentPackageStatus, 8);
						// PACKAGE_TYPE 2 separates software packages from the driver packages
						// (type 1) checked in steps 3 and 8.
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 2, 0));
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, 0));

						DataObject packageManagementDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(packageInstallProgressCri);

						if (packageManagementDO!=null && !packageManagementDO.isEmpty() && packageManagementDO.containsTable("PDPackageManagement")){
							return I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_INSTALLATION");
						}
			}
			/*22.usmt restore*/
			if (postDeploymentDO.containsTable("PDUsmtRestore") && postDeploymentDO.containsTable("USMTRestoreDetails")){
				// USMT restore keeps its own status codes. taskStatus 0 accepts any of five codes,
				// including negatives, while 11 and other values each map to one code (11 or 2).
				int[] currentUSMTStatus = (taskStatus.intValue() == 0)? (new int[]{0,-2,-3,4,5}):
						(taskStatus.intValue() == 11)?(new int[]{11}):(new int[]{2});
						Criteria usmtRestoreAppCri = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_STATUS"), currentUSMTStatus, 8);
						tempRow = postDeploymentDO.getRow("USMTRestoreDetails", usmtRestoreAppCri);
						if (tempRow!=null){
							return I18N.getMsg("osd.audit.deployment.USER_PROFILE_RESTORE");
						}
			}

			/*23.Windows driver update*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria autoDriverUpdateDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 2, 0));
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 4, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", autoDriverUpdateDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");
				}
			}
			/*24.driver package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageUpdateWaitGroupDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				packageUpdateWaitGroupDriverCri = packageUpdateWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 2, 0));
				packageUpdateWaitGroupDriverCri = packageUpdateWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 1, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageUpdateWaitGroupDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");
				}
			}
			/*25.driver installation*/
			if(postDeploymentDO.containsTable("PDDriverInProgress")){
				Criteria driverinstallCri = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatus, 0);	
				driverinstallCri = driverinstallCri.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), 2, 0));
				tempRow = postDeploymentDO.getRow("PDDriverInProgress", driverinstallCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION");
				}
			}
			/*26.restart*/
			if (postDeploymentDO.containsTable("PDRestart")){
				Criteria restartDetailsCri = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatus, 0);
				restartDetailsCri = restartDetailsCri.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"),2 , 0));
				tempRow = postDeploymentDO.getRow("PDRestart", restartDetailsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.common.RESTART");
				}	
			}
			/*27.Windows driver update*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria autoDriverUpdateDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, 0);	
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 3, 0));
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 4, 0));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", autoDriverUpdateDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");
				}
			}
			

		} catch (Exception ex) {
			// Any failure is only logged, so callers see the same null as the case where no step
			// matches.
			osdLogger.log(Level.WARNING, "Exception getCurrentPostDeploymentInProgressRemarks : ", ex);
		}
		return null;
	}
	/**
	 * Ends any post-deployment that is still in progress for the given machine.
	 */
	public void terminateTargetPreviousPostDeployment(Long machineId){
		try {
			if (machineId!=null){
				// Selects rows whose status is in the post-deployment in-progress set (comparator
				// 8 means "in list") or equals 36. The OR is then ANDed with the machine filter,
				// so only this machine's rows are taken.
				Criteria postDeploymentInProgress = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES , 8);
				postDeploymentInProgress = postDeploymentInProgress.or(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 36 , 0));

				Criteria deploymentTargetCriteria = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId , 0);
				DataObject deploymentDetailsDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentTargetCriteria.and(postDeploymentInProgress));

				// The rows are changed in memory first and then written back in a single update
				// call. Calling update without the prior status change would persist nothing new.
				if (!deploymentDetailsDO.isEmpty()){
					osdLogger.log(Level.WARNING, "Previous postDeployment is in progress, going to end it.");
					updatePostDeploymentStatusFromDO(deploymentDetailsDO);
					SyMUtil.getPersistence().update(deploymentDetailsDO);
				}
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception terminateTargetPreviousPostDeployment : ", ex);
		}
	}

	


}
