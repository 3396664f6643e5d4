package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the initial rows for an OS deployment's USMT restore, package, wait and driver steps. All
 * methods except populateDriverInstallationTable only return a row; the caller must persist it.
 */
public class OSDAgentUtil
{

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Returns an unsaved USMTRestoreDetails row whose status and remarks show whether the restore
	 * can proceed.
	 */
	public Row populateUsmtRestoreDetailsTable(Long resourceID, Long timeStamp,
			Long usmtBackupID, Long roID, boolean isDomainMismatch)
			throws Exception
	{
		try {
			DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, 0));
			// The branch office linked to the backup's share repository, used by the mismatch
			// check below. If that value is absent, toString throws, and the catch logs and
			// rethrows.
			long usmtBackupROId = Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			Row usmtRestoreDetailsRow = new Row("USMTRestoreDetails");
			usmtRestoreDetailsRow.set("MACHINE_ID", resourceID);
			usmtRestoreDetailsRow.set("TIMESTAMP", timeStamp);
			usmtRestoreDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
			// Branch order sets precedence: a domain mismatch wins over a missing license, which
			// wins over a branch office mismatch. Only when none applies does the row start as -1
			// with a "not started" remark.
			if (isDomainMismatch) {
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", 0);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_DOMAIN_MISMATCH", new Object[0]));
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_DOMAIN_MISMATCH", new Object[0]), null));
			} else if (OSDUsmtBackupUtil.getInstance().isUSMTEnabledForCurrentLicense() == false) {
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", 
						-3);
				usmtRestoreDetailsRow.set("REMARKS", 
						I18N.getMsg("osd.usmtLib.USMT_RESTORE_LICENSE_NOT_SUPPORTED", new Object[0]) 
						+ I18N.getMsg("osd.usmtLib.ENTERPRISE_EDITION", new Object[0])
						+ I18N.getMsg("osd.usmtLib.UPGRADE_AND_RETRY", new Object[0]));
				// Built from the same three concatenated messages as REMARKS, so both columns
				// carry the same notice.
				usmtRestoreDetailsRow.set("REMARKS_EN", 
						I18NUtil.transformRemarksInEnglish(
								(I18N.getMsg("osd.usmtLib.USMT_RESTORE_LICENSE_NOT_SUPPORTED", new Object[0]) 
										+ I18N.getMsg("osd.usmtLib.ENTERPRISE_EDITION", new Object[0])
										+ I18N.getMsg("osd.usmtLib.UPGRADE_AND_RETRY", new Object[0])), null));
			} else if (roID != null && roID != usmtBackupROId) {
				// A null roID skips this check. roID is unboxed against the primitive backup
				// office id, so values are compared rather than Long references.
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", 
						-2);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]));
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]), null));
			} else {
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", -1);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.NOT_STARTED", new Object[0]), null));
			}
			return usmtRestoreDetailsRow;
		} catch (Exception ex) {
			// Logs and rethrows, so callers still see the original failure.
			osdLogger.log(Level.WARNING,
					"Caught exception in populateUsmtRestoreDetailsTable", ex);
			throw ex;
		}
	}

	public Row populateRestoreUserProfileRelTable(Long userProfileId,
			Boolean setDefaultPassword, String usmtUserPassword)
			throws Exception
	{
		try {
			Row restoreUserProfileRelRow = new Row("RestoreUserProfileRel");
			restoreUserProfileRelRow.set("USER_PROFILE_ID", userProfileId);
			restoreUserProfileRelRow.set("SET_DEFAULT_PASSWORD",
					setDefaultPassword);
			// The expire-password setting is read only when a default password is being set;
			// otherwise it is stored as false. A null setDefaultPassword throws
			// NullPointerException on unboxing.
			boolean usmtExpirePassword = setDefaultPassword ? OSDUtil.getInstance().getUSMTExpirePasswordStatus()
					: false;
			restoreUserProfileRelRow.set("USMT_EXPIRE_PASSWORD",
					usmtExpirePassword);
			restoreUserProfileRelRow.set("USMT_USER_PASSWORD", usmtUserPassword);
			return restoreUserProfileRelRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populateUsmtRestoreDetailsTable", ex);
			throw ex;
		}
	}

	public Row populatePackageTable(Long deployId, Long packageId,
			Long versionNo) throws Exception
	{
		try {
			Row packageManagementRow = new Row("PDPackageManagement");
			packageManagementRow.set("DEPLOYMENT_ID", deployId);
			packageManagementRow.set("DEPLOYMENT_PACKAGE_ID", packageId);
			// Every new package row starts at -1 with a "not started" remark, like the wait and
			// restore rows.
			packageManagementRow.set("STATUS", -1);
			packageManagementRow.set("PACKAGE_VERSION", versionNo);
			packageManagementRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return packageManagementRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populatePackageTable", ex);
			throw ex;
		}
	}

	public void populateDriverInstallationTable(Long deployId, Integer groupId, Integer status, String remarks)
			throws Exception {
		try {
			Criteria criteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deployId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupId, 0));
			DataObject driverInProgressDO = SyMUtil.getPersistence().get("PDDriverInProgress", criteria);
			// Inserts only when no row exists for this deployment and install group. An existing
			// row is left as is, so its status and remarks are not overwritten.
			if (driverInProgressDO == null || driverInProgressDO.isEmpty()) {
				Row driverInstallationRow = new Row("PDDriverInProgress");
				driverInstallationRow.set("DEPLOYMENT_ID", deployId);
				driverInstallationRow.set("DRIVER_INSTALL_GROUP", groupId);
				driverInstallationRow.set("STATUS", status);
				driverInstallationRow.set("REMARKS", remarks);
				driverInProgressDO.addRow(driverInstallationRow);
				SyMUtil.getPersistence().add(driverInProgressDO);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in populateDriverInstallationTable", ex);
			throw ex;
		}
	}

	public Row populateComputerNameAssignWaitTable(Long deployId)
			throws Exception {
		try {
			Row computerNameAssignRow = new Row("DeploymentToComputerName");
			computerNameAssignRow.set("DEPLOYMENT_ID", deployId);
			computerNameAssignRow.set("WAIT_STATUS", -1);
			computerNameAssignRow.set("WAIT_REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return computerNameAssignRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populateComputerNameAssignWaitTable",ex);
			throw ex;
		}
	}

	public Row populateWaitDetailsTable(Long deployId, Integer waitGroup,
			Integer waitType) throws Exception
	{
		try {
			Row waitDetailsRow = new Row("PDWaitDetails");
			waitDetailsRow.set("DEPLOYMENT_ID", deployId);
			waitDetailsRow.set("WAIT_GROUP", waitGroup);
			waitDetailsRow.set("WAIT_TYPE", waitType);
			waitDetailsRow.set("STATUS", -1);
			waitDetailsRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return waitDetailsRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populateComputerNameAssignWaitTable",
					ex);
			throw ex;
		}
	}

}
