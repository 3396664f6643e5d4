/*
 * Reads deployment records and drives the zero-touch deployment flow. The flow creates one
 * deployment per target resource, checks each target for conflicts, installs or reuses the OSD
 * agent, reads back the agent's reported result and finally asks the agent to download and boot
 * the PE media. Read methods build joined queries rooted at DeploymentDetails or
 * OSDDeploymentTaskInfo. Zero-touch state lives in DeploymentDetails DEPLOYMENT_STATUS and
 * REMARKS, written through updateZeroTouchStatus and usually mirrored afterwards by
 * markCurrentOSDCurrentDeploymentTargets. A typical run goes addZeroTouchDeploymentTaskTargets,
 * then processZerTouchFolderCreation or processComponentInstallation, then
 * initiateComponentInstallation, and ends in sendPeMediaBootReqToAgent. Most methods catch
 * exceptions, log them to OSDLogger and return a default value instead of propagating.
 */
package com.me.osd.deployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Singleton holding deployment queries and zero-touch steps; apart from the logger and the
 * instance it keeps no fields, so every method reads its inputs fresh from the database and
 * callers may reach it through getInstance in any order.
 */
public class DeploymentUtil {
	
	private static Logger osdLogger		= Logger.getLogger("OSDLogger");
	/**
	 * Lazily created by getInstance; stays null until the first call.
	 */
	private static DeploymentUtil  deploymentUtil = null;
	
    /**
     * Private so the only way to obtain an instance is getInstance.
     */
    private DeploymentUtil() {
    }

	public static DeploymentUtil getInstance() {
		// The first call creates the instance and later calls return that same object; methods in
		// this class also call getInstance on themselves, so they reach the same instance.
		deploymentUtil = (deploymentUtil == null) ? new DeploymentUtil() : deploymentUtil;
		return deploymentUtil;
	}

	/**
	 * API to get deployment details DO.
	 * 
	 * @param deploymentID - deployment ID
	 * @return DeploymentDetails DataObject
	 */
	public DataObject getDeploymentDetailsDO(Long deploymentID) {
		DataObject deploymentDO = null;
		Criteria criteria = null;
		try {
			// Matches the single deployment ID and, through getActiveDeploymentCriteria, only rows
			// with IS_REMOVED equal to 0, so a removed deployment yields an empty DataObject
			// rather than its row.
			criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			criteria = criteria.and(getActiveDeploymentCriteria());
			// Delegates to the Criteria overload, which adds the DeployedMachines and
			// DeployedMACAddresses joins; any exception leaves deploymentDO null, so callers must
			// handle a null result as well as an empty one.
			deploymentDO = getInstance().getDeploymentDetailsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
		}
		return deploymentDO;
	}
	
	/**
	 * API to get deployment details DO.
	 * 
	 * @param criteria - Criteria
	 * @return DeploymentDetails DataObject
	 */
	public DataObject getDeploymentDetailsDO(Criteria criteria) {
		DataObject deploymentDO = null;
		try {
			// Rooted at DeploymentDetails; both joins are LEFT, so a deployment with no machine or
			// MAC address row is still returned with only its own columns filled.
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
			query.addJoin(new Join("DeploymentDetails", "DeployedMachines", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
			query.setCriteria(criteria);
			// The wildcard column with a null table selects every column of every joined table, so
			// the result carries DeploymentDetails, DeployedMachines and DeployedMACAddresses rows
			// together.
			query.addSelectColumn(Column.getColumn(null, "*"));
			// On a DataAccessException the method logs and returns null; other callers such as
			// isMachineIdConflict test for both null and empty.
			deploymentDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
		}
		return deploymentDO;
	}
	
	/**
	 * API to get deployment details DO.
	 * 
	 * @param deploymentID - deployment ID
	 * @return DeploymentDetails DataObject
	 */
	public DataObject getDeploymentDO(Long deploymentID) {
		DataObject deploymentDO = null;
		try {
			// Wider view of one deployment: machine, task audit mapping and task status, plus the
			// machine's manufacturer and model through MacAddrComputerMapping.
			SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
			query.addJoin(new Join("DeploymentDetails", "DeployedMachines", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, Join.LEFT_JOIN));
			// The audit mapping leads on to OSDDeploymentTaskStatus, which is the table
			// getDeploymentTaskType inspects for TASK_COMPLETED_AT when it is present in the
			// result.
			query.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus", new String[] {"TASK_STATUS_ID"}, new String[] {"TASK_STATUS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "MacAddrComputerMapping", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
			// All joins here are LEFT, so missing manufacturer, model or task rows do not drop the
			// deployment row from the result.
			query.addJoin(new Join("MacAddrComputerMapping", "Manufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacAddrComputerMapping", "Model", new String[] {"MODEL_ID"}, new String[] {"MODEL_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			// Same IS_REMOVED filter as getDeploymentDetailsDO, so removed deployments come back
			// empty.
			criteria = criteria.and(getActiveDeploymentCriteria());
			query.setCriteria(criteria);
			deploymentDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
		}
		return deploymentDO;
	}

	/**
	 * API to get deployment details DO.
	 * 
	 * @param deploymentID - deployment ID
	 * @return DeploymentDetails DataObject
	 */
	public DataObject getCompleteDeploymentDO(Long deploymentID) {
		DataObject deploymentDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
			// The first three joins are INNER: a deployment whose template, image or image's OSD
			// resource row is absent yields an empty DataObject.
			query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[] {"IMAGE_ID"}, new String[] {"IMAGE_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ImageDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"}, new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
			// From the resource onward the joins are LEFT, so an image without a computer,
			// manufacturer or model mapping still returns the template and image rows.
			query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] {"OSD_RESOURCE_ID"}, new String[] {"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] {"MANUFACTURER_ID"}, new String[] {"MANUFACTURER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] {"MODEL_ID"}, new String[] {"MODEL_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			// Only the deployment ID is matched here; unlike the other loaders there is no
			// IS_REMOVED filter, so removed deployments are returned too.
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			deploymentDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
		}
		return deploymentDO;
	}
	
	/**
	 * Loads one active deployment with its template, progress rows and every related
	 * post-deployment and USMT restore table in a single query.
	 */
	public DataObject getDeploymentStatusDO(Long deploymentID) {
		DataObject deploymentDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
			query.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[] {"TEMPLATE_ID"}, new String[] {"TEMPLATE_ID"}, Join.INNER_JOIN));
			// INNER join to DeploymentInProgress: a deployment with no progress rows returns
			// empty; addDeployementTargetForZTD always inserts at least the PARTITION_ID -1
			// progress row, so zero-touch deployments satisfy this join.
			query.addJoin(new Join("DeploymentDetails", "DeploymentInProgress", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.INNER_JOIN));
			// From here on the joins are LEFT, so each optional table (branch office, error code,
			// resource relation, the PD tables) only adds rows when they exist.
			query.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"}, new String[] {"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "DeploymentToResourceRel", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDSIDChange", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDiskStyleChange", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDComputerNameChange", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDomainChange", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDomainOUManagement", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDUserManagement", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDomainUserManagement", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDPackageManagement", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDUsmtRestore", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			// USMT restore chain: the restore details, then per-user profile rows and their
			// in-progress rows, plus the restore error codes keyed on USMT_RESTORE_ID.
			query.addJoin(new Join("PDUsmtRestore", "USMTRestoreDetails", new String[] {"USMT_RESTORE_ID"}, new String[] {"USMT_RESTORE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("USMTRestoreDetails", "RestoreUserProfileRel", new String[] {"USMT_RESTORE_ID"}, new String[] {"USMT_RESTORE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("RestoreUserProfileRel", "USMTRestoreInProgress", new String[] {"USMT_RESTORE_USER_ID"}, new String[] {"USMT_RESTORE_USER_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("USMTRestoreDetails", "USMTRestoreErrorCode", new String[] {"USMT_RESTORE_ID"}, new String[] {"USMT_RESTORE_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDBootOrderChange", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDiskAdjustment", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDOldUserDeletion", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDRestart", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDWaitDetails", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDriverInProgress", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "PDDriverInstallation", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DeploymentDetails", "DeploymentToComputerName", new String[] {"DEPLOYMENT_ID"}, new String[] {"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			// Keeps only rows whose IS_REMOVED is 0, the same filter the ID-based loaders apply.
			criteria = criteria.and(getInstance().getActiveDeploymentCriteria());
			query.setCriteria(criteria);
			deploymentDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment DO...", e);
		}
		return deploymentDO;
	}
	
	/**
	 * Shared filter used by the ID-based loaders: matches DeploymentDetails rows whose IS_REMOVED
	 * column equals 0.
	 */
	public Criteria getActiveDeploymentCriteria(){
	    return new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), Integer.valueOf(0), QueryConstants.EQUAL);
	 }
	 
	 
		//** ZERO TOUCH RELATED ... **//

   	public Long getResourceIdFromDeploymentId(Long deploymentId) {
		// -1 is the result when no DeploymentToResourceRel row exists for the deployment or when
		// the lookup throws; callers receive it as a resource ID.
		Long resourceId = -1L;
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("DeploymentToResourceRel", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("DeploymentToResourceRel", criteria);
			if (!(dataObject.isEmpty())) {
				// Only the first relation row is read, so if several resources were mapped to one
				// deployment only one of them is returned.
				Row deploymentToResourceRelRow = dataObject.getFirstRow("DeploymentToResourceRel");
				resourceId = Long.parseLong(deploymentToResourceRelRow.get("OSD_RESOURCE_ID").toString());
			}
		}
		catch(Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception occurred while getting resourceid from deploymentId",ex);
		}
		return resourceId;
	}

	 /**
	  * Reports whether the resource has any deployment whose status is one of 23, 32, 31 or 28; a
	  * lookup failure is logged and answered with false.
	  */
	 public boolean isZeroTouchInProgressInResource(Long resourceId) {
		 try {
			 // The IN criteria matches any of these four DEPLOYMENT_STATUS values; adding or
			 // removing a value changes which deployments block processAgentInstallation.
			 int[] zeroTouchStatus = {23, 32, 31, 28};
			 Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			 Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), zeroTouchStatus, QueryConstants.IN);
			 // getDeploymentToResourceDO is given the combined resource and status criteria; a
			 // non-empty result means at least one matching deployment exists.
			 DataObject dataObject = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(resourceCriteria.and(zeroTouchStatusCriteria));
			 return !dataObject.isEmpty();
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred in isZeroTouchInProgressInResource", ex);
			 return false;
		 }
	 }

	 /**
	  * Runs the pre-install checks for one zero-touch target and records the outcome; returns
	  * false when a check blocks installation and true otherwise, and
	  * initiateComponentInstallation only calls initiateAgentInstallation on true.
	  */
	 public boolean processAgentInstallation(Long taskStatusId, Long deploymentId, Long resourceId, Long remoteOfficeId) {
		 // Starts as true and only a blocking check sets it false, so an exception before that
		 // point (for example no OSDResource row) is logged and still returns true.
		 boolean proceedInstallation = true;
		 try {
			 osdLogger.log(Level.INFO, "Process Agent Installation started for Zero Touch with taskstatusId : {0}", taskStatusId);

			 // Procession Component Installation conditions :
			 // 1) FOS installed Machine
			 // 2) DS Installed Machine
			 // 3) Server Installed Machine
			 // 4) Another Zero Touch InProgress
			 // 5) Imaging Task InProgress
			 // 6) Usmt Backup InProgress

			 DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceId);
			 // getFirstRow on the resource DO assumes the OSD resource exists; the computer and
			 // domain names are the keys used for the three machine-role checks below.
			 Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
			 String computerName = osdResourceRow.get("COMPUTER_NAME").toString();
			 String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();

			 // Matches the Resource table by computer name and NetBIOS domain with the
			 // case-sensitivity flag off, so names differing only in case still count as the same
			 // machine.
			 Criteria dsCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false);
			 dsCriteria = dsCriteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));

			 DataObject dsServerInfoDO = DCOSDUtil.getInstance().getDSServerDetailsDO(dsCriteria);

			 Boolean isFosMachine = Boolean.FALSE;
			 // A non-null, non-empty DS server result means the target hosts a distribution
			 // server.
			 Boolean isDsInstalledMachine = (dsServerInfoDO != null && !dsServerInfoDO.isEmpty());
			 // Compares the server's SERVER_MAC_NAME with the target name ignoring case; a target
			 // whose name equals the server's machine name is treated as the server itself.
			 Boolean isServerInstalledMachine = SyMUtil.getDCServerInfoDO().getFirstValue("DCServerInfo", "SERVER_MAC_NAME").toString().equalsIgnoreCase(computerName);
			 DataObject fosServerInfoDO = SyMUtil.getFosServerInfoDO();
			 // The FOS check only runs when the FOS info DO is non-empty and holds
			 // FOSServerDetails; otherwise isFosMachine stays FALSE.
			 if (!fosServerInfoDO.isEmpty() && fosServerInfoDO.containsTable("FOSServerDetails")) {
				 isFosMachine = fosServerInfoDO.getFirstValue("FOSServerDetails", "SERVER_MAC_NAME").toString().equalsIgnoreCase(computerName);
			 }

			 // The current deployment is not matched here when it still has status 22 or 18, since
			 // neither value is in the list checked by isZeroTouchInProgressInResource.
			 Boolean isZeroTouchInProgress = isZeroTouchInProgressInResource(resourceId);
			 Boolean isImagingInProgress = OSDImagingUtil.getInstance().isImagingProgressInResource(resourceId);
			 Boolean isUSMTInProgress = OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(resourceId);

			 // Any one of the six conditions blocks installation; the branches below choose the
			 // remark by fixed priority, FOS first and zero-touch last, so a target that is both a
			 // DS host and imaging gets only the DS message.
			 if (isFosMachine || isDsInstalledMachine || isServerInstalledMachine || isZeroTouchInProgress || isImagingInProgress || isUSMTInProgress) {
				 proceedInstallation = false;
				 // Default remark equals the last branch's message, so it holds only when
				 // isZeroTouchInProgress is the sole reason.
				 String remarks = I18N.getMsg("osd.zero.touch.ANOTHER_ZEROTOUCH_INPROGRESS");
				 if (isFosMachine) {
					 osdLogger.log(Level.WARNING, "FOS Installed machine is not allowed for Zero Touch with resourceId {0} deploymentId {1}", new Object[] { resourceId, deploymentId });
					 remarks = I18N.getMsg("osd.zero.touch.FOS_MACHINE_NOT_ALLOWED");
				 } else if (isDsInstalledMachine) {
					 osdLogger.log(Level.WARNING, "Distribution Server Installed machine is not allowed for Zero Touch with resourceId {0} deploymentId {1}", new Object[] { resourceId, deploymentId });
					 remarks = I18N.getMsg("osd.zero.touch.DS_MACHINE_NOT_ALLOWED");
				 } else if (isServerInstalledMachine) {
					 osdLogger.log(Level.WARNING, "Server Installed machine is not allowed for Zero Touch with resourceId {0} deploymentId {1}", new Object[] { resourceId, deploymentId });
					 remarks = I18N.getMsg("osd.zero.touch.SERVER_MACHINE_NOT_ALLOWED");
				 } else if (isImagingInProgress) {
					 osdLogger.log(Level.WARNING, "Imaging InProgress in  resourceId : {0} deploymentId : {1} ", new Object[] { resourceId, deploymentId });
					 remarks = I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS");
				 } else if (isUSMTInProgress) {
					 osdLogger.log(Level.WARNING, "Usmt Backup InProgress in resourceId {0} deploymentId {1}", new Object[] { resourceId, deploymentId });
					 remarks = I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS");
				 } else if (isZeroTouchInProgress) {
					 osdLogger.log(Level.WARNING, "Another Zero Touch InProgress in  resourceId : {0} deploymentId : {1} ", new Object[] { resourceId, deploymentId });
					 remarks = I18N.getMsg("osd.zero.touch.ANOTHER_ZEROTOUCH_INPROGRESS");
				 }
				 // Blocked targets get status 25 with the chosen remark, one conflict count, and
				 // then the whole task status is terminated through
				 // terminateZeroTouchDeploymentTask.
				 updateZeroTouchStatus(deploymentId, 25, remarks);
				 OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_CONFLICT_COUNT");
				 OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
			 } else {
				 osdLogger.log(Level.WARNING, "Proceeded Component Installation for resourceId : {0} deploymentId : {1} ", new Object[] { resourceId, deploymentId });
				 //Process OSD Agent Installation
				 OSDAgentUtil.getInstance().processAgentStatus(resourceId, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_IN_PROGRESS"), 2);
				 updateZeroTouchStatus(deploymentId, 22, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_YET_TO_START"));
			 }
			 // Runs for both outcomes, because updateZeroTouchStatus writes only DeploymentDetails
			 // and the current-targets table must be refreshed separately.
			 markCurrentOSDCurrentDeploymentTargets(deploymentId);
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred while initiatingAgentInstallationProcess", ex);
		 }
		 return proceedInstallation;
	 }

	 /**
	  * Handles an agent-reported result for a resource whose deployment is at status 23, setting
	  * status 25 on failure or 24 on success and, on success, continuing to the media boot
	  * request.
	  */
	 public void updateUnprocessedZeroTouchAgentInstallationStatus(Long resourceId, Long remoteOfficeId, int taskID, int errorCode, String errorMsg){
		try {
			osdLogger.log(Level.INFO, "Inside updateUnprocessedZeroTouchAgentInstallationStatus with errorCode: {0} and errorMessage: {1} for resourceID : {2}", new Object[]{errorCode, errorMsg, resourceId});
			Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
			// Only a deployment in status 23 is picked up, so a report arriving for a resource in
			// any other state is ignored.
			resourceCriteria = resourceCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 23, QueryConstants.EQUAL));
			DataObject deploymentDataObject = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(resourceCriteria);
			if(deploymentDataObject != null && !deploymentDataObject.isEmpty()) {
				// Takes the first matching deployment; if the resource had several deployments at
				// status 23 only one is updated.
				Long deploymentId = Long.parseLong(deploymentDataObject.getFirstRow("DeploymentDetails").get("DEPLOYMENT_ID").toString());
				// The failure decision is delegated to isAgentInstallationFailed with the reported
				// task and error codes; the success test below is only reached when that returns
				// false.
				if (OSDAgentUtil.getInstance().isAgentInstallationFailed(taskID, errorCode)) {
					updateZeroTouchStatus(deploymentId, 25, errorMsg);
					OSDAgentUtil.getInstance().updateDeploymentErrorCode(deploymentId, errorCode, 0, 0, 0, 0, 0, 0);
					// remoteOfficeId 1 selects the LO failure counter and any other ID the RO
					// counter; the same 1 versus other split is used for the success counters
					// further down.
					if(remoteOfficeId == 1L) {
						OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(errorCode, 0, "ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT");
					} else {
						OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(errorCode, 0, "ZTD_COMPONENT_INSTALLATION_FAILED_RO_COUNT");
					}
					markCurrentOSDCurrentDeploymentTargets(deploymentId);
					Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
					// A failed installation terminates the whole task status, after the deployment
					// error code and current-targets row are written.
					OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
				} else if ((taskID == 1
						&& errorCode != 80007 && errorCode == 0) //No I18N
						|| (taskID == 3 && ( errorCode == 80002 || errorCode == 80003))) {//No I18N
					String osdResourceName = deploymentDataObject.getFirstRow("OSDResource").get("COMPUTER_NAME").toString();
					osdLogger.log(Level.INFO, "OSD agent installation Success  osdResource : {0} ", new Object[] { osdResourceName });
					updateZeroTouchStatus(deploymentId, 24, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_SUCCESS"));
					markCurrentOSDCurrentDeploymentTargets(deploymentId);
					if (remoteOfficeId == 1L) {
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_SUCCESS_LO_COUNT");
					} else {
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_SUCCESS_RO_COUNT");
					}
					// -1 remains the task ID when no OSDDeploymentTaskStatus row matches the
					// status ID; it is passed on to sendPeMediaBootReqToAgent as is.
					Long taskId = -1L;
					Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
					Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
					DataObject deploymentTaskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(criteria);
					if (!deploymentTaskStatusDO.isEmpty()) {
						taskId = Long.parseLong(deploymentTaskStatusDO.getFirstRow("OSDDeploymentTaskStatus").get("DEPLOYMENT_TASK_ID").toString());
					}
					// Success continues straight to the PE media boot request for this resource.
					sendPeMediaBootReqToAgent(taskStatusId, deploymentId, resourceId, taskId);
				}
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while updating for unprocessed Zero Touch Agent Installation", ex);
		}
	}

	 /**
	  * API to check the unprocessed zero touch agent installation status in server
	  */
	 public void checkForUnprocessedZeroTouchAgentInstallation(Long taskStatusId, Long taskId){
		// Sweeps every DeploymentDetails row in status 23, whichever task it belongs to, and tries
		// to settle each from the agent's report file.
		try {
			Criteria unprocessedZeroTouchCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 23, QueryConstants.EQUAL);
			DataObject unprocessedZeroTouchDO = SyMUtil.getPersistence().get("DeploymentDetails", unprocessedZeroTouchCriteria);
			Iterator<Row> unprocessedZeroTouchRows = unprocessedZeroTouchDO.getRows("DeploymentDetails");
			while(unprocessedZeroTouchRows.hasNext()){
				Row unprocessedZeroTouchRow = unprocessedZeroTouchRows.next();
				Long deploymentId = Long.parseLong(unprocessedZeroTouchRow.get("DEPLOYMENT_ID").toString());
				// -1 comes back here when the deployment has no resource relation; it is still
				// passed on to the report check.
				Long resourceId = getResourceIdFromDeploymentId(deploymentId);
				// Both lookups run only when both parameters arrive null. Each row then looks up
				// its own values.
				Long rowTaskStatusId = taskStatusId;
				Long rowTaskId = taskId;
				if (taskStatusId == null && taskId == null) {
					rowTaskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
					Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), rowTaskStatusId, QueryConstants.EQUAL);
					DataObject deploymentTaskStatusDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskStatusDO(criteria);
					if (!deploymentTaskStatusDO.isEmpty()) {
						rowTaskId = Long.parseLong(deploymentTaskStatusDO.getFirstRow("OSDDeploymentTaskStatus").get("DEPLOYMENT_TASK_ID").toString());
					}
				}
				// The remote office comes from the task ID for this row, either the caller's value
				// or the one looked up above.
				Long remoteOfficeID = OSDDeploymentUtil.getInstance().getTaskMappedRemoteOfficeID(rowTaskId);
				// Failure handling (status 25, error code, termination) happens inside
				// checkForErrorReportJsonFromAgent; only a success reported back triggers the
				// counters and boot request here.
				boolean isInstallSuccess = checkForErrorReportJsonFromAgent(resourceId, deploymentId, remoteOfficeID);
				if(isInstallSuccess){
					// Office ID 1 picks the LO success counter, any other ID the RO counter.
					if(remoteOfficeID == 1L) {
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_SUCCESS_LO_COUNT");
					}else{
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_SUCCESS_RO_COUNT");
					}
					sendPeMediaBootReqToAgent(rowTaskStatusId, deploymentId, resourceId, rowTaskId);
				}
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while checking for unprocessed Zero Touch Agent Installation", ex);
		}

	 }

	 /**
	  * API to check the unprocessed zero touch agent installation status in server
	  * 
	  * @return Boolean whether the installation succeeded
	  */
	 public Boolean checkForErrorReportJsonFromAgent(Long osdResourceID, Long deploymentId, Long remoteOffceId) throws Exception {
		 // Stays false unless the copied report shows taskID 1 with errorCode 0, so every early
		 // exit or exception reports no success.
		 Boolean isInstallSuccess = false;
		 try {
			 osdLogger.log(Level.INFO, "Checking for Error JSON File from Agent... ");
			 // The report is copied to <OSD client data dir>/<resource ID>/Report.json on the
			 // server, one folder per resource, so a resource's new copy takes the place of its
			 // earlier one.
			 String errorFilePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + osdResourceID + File.separator + "Report.json";
			 Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
			 String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
			 String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
			 DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID);
			 // Without a ResourceCredentialMapping row nothing is copied and the method returns
			 // false, leaving the deployment at its current status.
			 if (!resourceCredentialDO.isEmpty()) {
				 Long credentialID = (Long) resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
				 String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
				 // credentialDetails supplies the user name as element 0, and elements 1 and 2 are
				 // handed to the crypto API's decrypt, the third after parsing it as an int, to
				 // obtain the password used for the copy.
				 boolean errorFileWritten = OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
				 osdLogger.log(Level.INFO, "Error JSON File written for osdResource : {0} isErrorFileWritten : {1}", new Object[] { osdResourceID, errorFileWritten });
				 // Only a successfully written file is parsed; otherwise the method returns false
				 // with no status change.
				 if (errorFileWritten) {
					 Hashtable<String, Object> errorHash = OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
					 // The report must carry OSD_ERROR_CODE and OSD_TASK_ID; a missing key throws
					 // on toString and ends in the catch with false.
					 int errorCode = Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
					 int taskID = Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
					 osdLogger.log(Level.INFO, "Error JSON File written for osdResource : {0} taskID : {1} errorCode : {2}", new Object[] { osdResourceID, taskID, errorCode });
					 // Failure path mirrors updateUnprocessedZeroTouchAgentInstallationStatus but
					 // also calls updateComponentInstallationFailureDetails with the reported
					 // message.
					 if (OSDAgentUtil.getInstance().isAgentInstallationFailed(taskID, errorCode)) {
						 String errorMsg = errorHash.get("OSD_ERROR_MESSAGE").toString();
						 updateZeroTouchStatus(deploymentId, 25, errorMsg);
						 updateComponentInstallationFailureDetails(osdResourceID, errorMsg);
						 OSDAgentUtil.getInstance().updateDeploymentErrorCode(deploymentId, errorCode, 0, 0, 0, 0, 0, 0);
						 if(remoteOffceId == 1L) {
							 OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(errorCode, 0, "ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT");
						 }else{
							 OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(errorCode, 0, "ZTD_COMPONENT_INSTALLATION_FAILED_RO_COUNT");
						 }
						 markCurrentOSDCurrentDeploymentTargets(deploymentId);
						 Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
						 OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
					 } else if (taskID == 1 && errorCode != 80007
							 && errorCode == 0) {
						 osdLogger.log(Level.INFO, "OSD agent installation Success  osdResource : {0} ", new Object[] { osdResourceName });
						 updateZeroTouchStatus(deploymentId, 24, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_SUCCESS"));
						 isInstallSuccess = true;
						 markCurrentOSDCurrentDeploymentTargets(deploymentId);
					 }
				 }
			 }
		 } catch (Exception e) {
			 osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
		 }
		 // Declared to throw Exception but catches everything internally, so callers always
		 // receive a Boolean.
		 return isInstallSuccess;
	 }

	 /**** UPDATE STATUS ****/

	 public void markCurrentOSDCurrentDeploymentTargets(Long deploymentId) {
		 // Re-reads the DeploymentDetails row from the database so the current-targets table
		 // receives the status and remarks just persisted, not a stale in-memory copy.
		 try {
			 Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			 DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria);
			 // getRow returns the deployment's row; addOrUpdateOSDCurrentDeploymentTargets either
			 // inserts or refreshes its current-target entry.
			 OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
		 } catch (Exception e) {
			 osdLogger.log(Level.WARNING, "Exception caught while current deployment status update : ", e);
		 }
	 }

	 /**
	  * Creates one zero-touch DeploymentDetails row with its progress rows and returns the new
	  * DEPLOYMENT_ID, or -1 if the insert fails.
	  */
	 public Long addDeployementTargetForZTD(Long templateID, Long remoteOfficeID, String taskInitiatedUser) {
		 Long deploymentId = -1L;
		 try {
			 DataObject dataObject = SyMUtil.getPersistence().constructDataObject();

			 Row deploymentRow = new Row("DeploymentDetails");
			 deploymentRow.set("TEMPLATE_ID", templateID);
			 // New zero-touch deployments start at status 22 with type 4;
			 // getDeploymentTaskIdAndInitiateComponentInstallation later selects deployments by
			 // that status, and isMachineIdConflict selects by that type.
			 deploymentRow.set("DEPLOYMENT_STATUS", 22);
			 deploymentRow.set("DEPLOYMENT_TYPE", 4);
			 deploymentRow.set("DEPLOYMENT_INITIATED_BY", taskInitiatedUser);
			 deploymentRow.set("START_TIME", System.currentTimeMillis());
			 deploymentRow.set("REMARKS", I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_YET_TO_START"));
			 // TIMESTAMP starts at -1; generateMachineIdForDeployment reads it later and passes it
			 // to populatePostDeploymentTables.
			 deploymentRow.set("TIMESTAMP", -1);
			 dataObject.addRow(deploymentRow);

			 Criteria partitionCriteria = new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
			 DataObject partitionDO = SyMUtil.getPersistence().get("DeploymentPartitions", partitionCriteria);
			 // One progress row per partition of the template, each at 0.0 percent; e.g. a
			 // template with two partitions gives two rows here plus the -1 row below, three in
			 // total.
			 Iterator partitionsIterator = partitionDO.getRows("DeploymentPartitions");
			 while (partitionsIterator.hasNext()) {
				 Row partitionRow = (Row) partitionsIterator.next();
				 Row deploymentInProgressRow = new Row("DeploymentInProgress");
				 // DEPLOYMENT_ID is copied from the unsaved deployment row, so each progress row
				 // carries the same key value the framework holds for that row, and all are
				 // inserted together.
				 deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
				 deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
				 deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);
				 dataObject.addRow(deploymentInProgressRow);
			 }
			 //Add progress row with partition ID -1
			 Row deploymentInProgressRow = new Row("DeploymentInProgress");
			 deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));//No I18N
			 deploymentInProgressRow.set("PARTITION_ID", -1);//No I18N
			 deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);//No I18N
			 dataObject.addRow(deploymentInProgressRow);
			 // A single add call inserts the deployment and all its progress rows; the final
			 // DEPLOYMENT_ID is read from the DataObject only after this call.
			 SyMUtil.getPersistence().add(dataObject);
			 deploymentId = Long.parseLong(dataObject.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());

			 // The branch office status is written after the ID is known; if this step throws, the
			 // already assigned ID is still returned.
			 OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(remoteOfficeID, deploymentId);
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred while adding ZeroTouch Deployment Target for DeploymentID", ex);
		 }
		 return deploymentId;
	 }
	 
	/**
	 * Inserts one DeploymentToResourceRel row linking the deployment to its target resource;
	 * getResourceIdFromDeploymentId reads this row back later, and failures are only logged.
	 */
	public void addDeploymentToResourceRel(Long deploymentID, Long resourceID) {
		try {
			DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
			Row deploymentToResourceRelRow = new Row("DeploymentToResourceRel");
			deploymentToResourceRelRow.set("DEPLOYMENT_ID", deploymentID);
			deploymentToResourceRelRow.set("OSD_RESOURCE_ID", resourceID);
			dataObject.addRow(deploymentToResourceRelRow);
			SyMUtil.getPersistence().add(dataObject);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while adding relation for ZTD ,deployment to resource ", ex);
		}
	}

	 /**
	  * Rooted at OSDDeploymentTaskInfo; the first three joins are INNER, so only tasks with a PE
	  * media mapping, a remote office mapping and a task status row are returned.
	  */
	 public DataObject getZeroTouchInProgressTargetsForTask(Criteria criteria) throws DataAccessException {
		 DataObject taskDetailsDO = null;
		 try {
			 SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
			 query.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
			 query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToRemoteOfficeRel", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
			 query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
			 // From the task status the LEFT joins reach the audit mapping and DeploymentDetails,
			 // so the result also carries the deployments of each run when present, and task
			 // settings when present.
			 query.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[] { "TASK_STATUS_ID" }, new String[] { "TASK_STATUS_ID" }, Join.LEFT_JOIN));
			 query.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.LEFT_JOIN));
			 query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.LEFT_JOIN));
			 query.addSelectColumn(new Column(null, "*"));
			 query.setCriteria(criteria);
			 taskDetailsDO = SyMUtil.getPersistence().get(query);
			 return taskDetailsDO;
		 } catch (DataAccessException dataAccessException) {
			 osdLogger.log(Level.WARNING, "Exception in getting Zero Touch In-progress Targets...", dataAccessException);
			 // Unlike most methods here the exception is rethrown after logging, so the two-pass
			 // overload below lands in its own catch and returns null.
			 throw dataAccessException;
		 }
	 }

	 /**
	  * Finds running zero-touch task runs for a media in two passes: first all target-type 2 tasks
	  * for the media, then only the latest status of those tasks that are running.
	  */
	 public DataObject getZeroTouchInProgressTargetsForTask(Long mediaId, Long remoteOfficeId) {
		 DataObject taskDetailsDO = null;
		 try {
			 Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL);
			 criteria = criteria.and(new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
			 // -1 means no office filter; processZerTouchFolderCreation passes -1 to cover all
			 // offices, processComponentInstallation passes a real office ID.
			 if (remoteOfficeId != -1L) {
				 criteria = criteria.and(new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			 }
			 taskDetailsDO = getInstance().getZeroTouchInProgressTargetsForTask(criteria);
			 Iterator taskIterator = taskDetailsDO.getRows("OSDDeploymentTaskInfo");
			 List currentTaskStatusIDs = new ArrayList();
			 while (taskIterator.hasNext()) {
				 Row taskRow = (Row) taskIterator.next();
				 Long taskID = Long.parseLong(taskRow.get("DEPLOYMENT_TASK_ID").toString());
				 // Each task contributes its latest status ID, and only when isTaskRunning reports
				 // the task as running.
				 Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskID);
				 boolean isTaskInprogress = OSDTaskConfigUtil.getInstance().isTaskRunning(taskID);
				 if (isTaskInprogress) {
					 currentTaskStatusIDs.add(taskStatusID);
				 }
			 }
			 // The second query keeps just the collected status IDs; e.g. three tasks with two
			 // running yields an IN over two TASK_STATUS_ID values and only those runs' rows.
			 criteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), currentTaskStatusIDs.toArray(), QueryConstants.IN);
			 taskDetailsDO = getInstance().getZeroTouchInProgressTargetsForTask(criteria);
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception in getting Zero Touch In-progress Targets...", ex);
		 }
		 return taskDetailsDO;
	 }

	 /**
	  * Reacts to the media result for every running zero-touch run of the media: on success starts
	  * component installation, on failure stops the task and fails its deployments.
	  */
	 public void processComponentInstallation(Long mediaId, Long remoteOfficeId, Boolean mediaReplicationSuccess) {
		 try {
			 DataObject currentZeroTouchTaskDo = getZeroTouchInProgressTargetsForTask(mediaId, remoteOfficeId);
			 osdLogger.log(Level.INFO, "Inside processComponentInstallation");
			 if (!currentZeroTouchTaskDo.isEmpty()) {
				 // Iterates task status rows, one per running run collected by the two-pass
				 // lookup.
				 Iterator<Row> currentTaskItr = currentZeroTouchTaskDo.getRows("OSDDeploymentTaskStatus");
				 while (currentTaskItr.hasNext()) {
					 Row currentTaskRow = currentTaskItr.next();
					 Long deploymentStatusId = Long.parseLong(currentTaskRow.get("TASK_STATUS_ID").toString());
					 Long deploymentTaskId = Long.parseLong(currentTaskRow.get("DEPLOYMENT_TASK_ID").toString());
					 if (mediaReplicationSuccess) {
						 Integer existingTaskStatus = Integer.parseInt(currentTaskRow.get("TASK_STATUS").toString());
						 // A run whose TASK_STATUS is already 4 is skipped; others get task
						 // remarks with status 2 before installation begins.
						 if (existingTaskStatus != 4) {
							 OSDTaskProcessUtil.getInstance().updateTaskRemarks(deploymentStatusId, 2, I18N.getMsg("osd.task.target.TASK_RUNNING"));
							 getDeploymentTaskIdAndInitiateComponentInstallation(deploymentStatusId, remoteOfficeId, deploymentTaskId);
						 }
					 } else {
						 // Failure stops the task first, then fails every deployment of the run.
						 new DeploymentTaskService().stopTask(deploymentTaskId);
						 List deploymentIDs = OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(deploymentStatusId);
						 // Filters the already loaded result in memory for this run's deployments
						 // rather than issuing a new query.
						 DataObject deploymentDO = currentZeroTouchTaskDo.getDataObject("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIDs.toArray(), QueryConstants.IN));
						 // Creation-failed wording is used when DS media creation is enabled or
						 // the office is the local one; otherwise the replication-failed wording
						 // applies.
						 String remarks = (OSDUtil.getInstance().isDSMediaCreationEnabled() || remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE))
								 ? I18N.getMsg("osd.zero.touch.MEDIA_CREATION_FAILED_IN_DS") : I18N.getMsg("osd.zero.touch.MEDIA_REPLICATION_FAILED_IN_DS");
						 deploymentDO.set("DeploymentDetails", "REMARKS", remarks);
						 // Deployments get status 34 and the task status 10 with the media-failed
						 // message.
						 deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 34);
						 SyMUtil.getPersistence().update(deploymentDO);
						 OSDTaskProcessUtil.getInstance().updateTaskRemarks(deploymentStatusId, 10, I18N.getMsg("osd.media.common.GENERATION_MEDIA_FAILED"));
					 }
				 }
			 }
		 } catch (Exception e) {
			 osdLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", new Object[] { e });
		 }
	 }
	 /**
	  * Reacts to a zero-touch media modification for every running run of the media, across all
	  * offices: local office runs generate media and start broadcast initiation, remote office
	  * runs go to DS media validation.
	  */
	 public void processZerTouchFolderCreation(Long mediaId, Boolean isMediaModificationSuccess){
		 try {
			 DataObject currentZeroTouchTaskDo = getZeroTouchInProgressTargetsForTask(mediaId, -1L);
			 osdLogger.log(Level.INFO, "Inside processZerTouchFolderCreation");
			 if (!currentZeroTouchTaskDo.isEmpty()) {
				 Iterator<Row> currentTaskItr = currentZeroTouchTaskDo.getRows("OSDDeploymentTaskStatus");
				 while (currentTaskItr.hasNext()) {
					 Row currentTaskRow = currentTaskItr.next();
					 Long deploymentStatusId = Long.parseLong(currentTaskRow.get("TASK_STATUS_ID").toString());
					 Long deploymentTaskId = Long.parseLong(currentTaskRow.get("DEPLOYMENT_TASK_ID").toString());
					 // The run's branch office is read from the already loaded result, filtered to
					 // this task.
					 DataObject dataObj = currentZeroTouchTaskDo.getDataObject("OSDTaskToRemoteOfficeRel", new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), deploymentTaskId, QueryConstants.EQUAL));
					 Long remoteOfficeID = Long.parseLong(dataObj.getFirstValue("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID").toString());
					 if (isMediaModificationSuccess) {
						 if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
							// Uses the media mapped to the task, which is then the media ID for
							// the local status check, generation and processComponentInstallation.
							long peMediaID = DeploymentTaskUtil.getInstance().getMappedMediaID(deploymentTaskId);
							Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
							zeroTouchStatusCriteria = zeroTouchStatusCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
							DataObject zeroTouchStatusDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
							if (zeroTouchStatusDO != null && !zeroTouchStatusDO.isEmpty()) {
								Row mediaGeneratedRow = zeroTouchStatusDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
								Long mediaGeneratedStatus = Long.parseLong(mediaGeneratedRow.get("STATUS").toString());
								// Local media status 2 updates the task remarks with status 7 and
								// returns, leaving the whole method, so any later task rows in
								// this loop are not visited.
								if (mediaGeneratedStatus == 2L) {
									OSDTaskProcessUtil.getInstance().updateTaskRemarks(deploymentStatusId, 7, I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH"));
									return;
								}
							}

							// The generation result picks the branch of
							// processComponentInstallation: true starts installation for running
							// runs, false stops their tasks and fails deployments.
							Boolean isZeroTouchMediaGenerated= OSDPEMediaUtil.getInstance().generateZeroTouchLocalOfficeMedia(peMediaID, deploymentStatusId);
							if(isZeroTouchMediaGenerated){
								getInstance().processComponentInstallation(peMediaID, OSDConstants.LOCAL_OFFICE, true);
							}else{
								getInstance().processComponentInstallation(peMediaID, OSDConstants.LOCAL_OFFICE, false);
							}

							JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(deploymentTaskId);
							// INITIATION_WAIT_TIME is read from the task settings JSON and parsed
							// as a Long; a missing key throws and ends in the catch.
							Long timeOutmins = Long.parseLong(taskSettingsJSON.get("INITIATION_WAIT_TIME").toString());
							String multicastIP = "";
							// Broadcast mode 2 needs the task's multicast IP
							if (taskSettingsJSON.getLong("BROADCAST") == 2L) {
								multicastIP = OSDTaskProcessUtil.getInstance().getMulticastIP(deploymentTaskId);
							}
							DataObject taskDO = currentZeroTouchTaskDo.getDataObject("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), deploymentTaskId, QueryConstants.EQUAL));
							Long templateID = Long.parseLong(taskDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID").toString());
							// The cast requires getDeploymentIdsForTask to return an ArrayList;
							// another List type throws ClassCastException, caught below.
							ArrayList<Long> deploymentIDsList = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(deploymentStatusId);
							// Broadcast initiation runs after processComponentInstallation
							// whatever the media generation result was.
							OSDDeploymentUtil.getInstance().taskInitiationForBroadCast(deploymentStatusId, deploymentTaskId, timeOutmins, taskSettingsJSON, deploymentIDsList, templateID, multicastIP, 2);
						 }else{
							 OSDRemoteOfficeUtil.getInstance().validateDSMedia(deploymentTaskId, deploymentStatusId, remoteOfficeID);
							 // Remote offices hand over to DS media validation, and the loop
							 // moves on to any remaining task rows.
							 continue;
						 }
					 } else {
						 // A failed modification stops the task, sets its deployments to status 34
						 // with the modify-failed remark, and marks the task status 6.
						 new DeploymentTaskService().stopTask(deploymentTaskId);
						 List deploymentIDs = OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(deploymentStatusId);
						 DataObject deploymentDO = currentZeroTouchTaskDo.getDataObject("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIDs.toArray(), QueryConstants.IN));
						 String remarks = I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED");
						 deploymentDO.set("DeploymentDetails", "REMARKS", remarks);
						 deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 34);
						 SyMUtil.getPersistence().update(deploymentDO);
						 OSDTaskProcessUtil.getInstance().updateTaskRemarks(deploymentStatusId, 6, I18N.getMsg("osd.task.FAILED"));
					 }
				 }
			 }
		 }catch(Exception ex){
			 osdLogger.log(Level.WARNING, "Exception caught Zero touch media folder to update... ", ex);
		 }
	 }
	 
	 /**
	  * Starts component installation for a run only once every zero-touch target of the task has a
	  * deployment at status 22.
	  */
	 public void getDeploymentTaskIdAndInitiateComponentInstallation(Long statusId,Long remoteOfficeId, Long deploymentTaskId) {
		 try {
			 Criteria criteria = new Criteria(Column.getColumn("OSDTaskToAuditMapping", "TASK_STATUS_ID"), statusId, QueryConstants.EQUAL);
			 // Selects deployments of this task status at status 22 through the audit mapping.
			 criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 22, QueryConstants.EQUAL));
			 DataObject currentZeroTouchTaskDo = DeploymentTaskUtil.getInstance().getTaskDeploymentDO(criteria);
			 int resourceIDsCount = getInstance().getResourceIdsFromTaskId(deploymentTaskId).size();
			 List<Long> deploymentIds = DBUtil.getColumnValuesAsList(currentZeroTouchTaskDo.getRows("DeploymentDetails"),"DEPLOYMENT_ID");
			 int currentZeroTouchDeploymentsCount = deploymentIds.size();
			 // Example: a task with three targets where only two deployments are at status 22 does
			 // nothing; all three must match, and a task with no targets never proceeds.
			 if ((resourceIDsCount != 0) && (currentZeroTouchDeploymentsCount == resourceIDsCount) && !currentZeroTouchTaskDo.isEmpty()) {
				 // The initiating user is read from the first task status row and used for every
				 // deployment of the run.
				 String taskInitiatedUser = currentZeroTouchTaskDo.getFirstValue("OSDDeploymentTaskStatus", "TASK_INITIATED_BY").toString();
				 Iterator<Row> currentTaskItr = currentZeroTouchTaskDo.getRows("DeploymentDetails");
				 while (currentTaskItr.hasNext()) {
					 Row currentTaskRow = currentTaskItr.next();
					 Long deploymentId = Long.parseLong(currentTaskRow.get("DEPLOYMENT_ID").toString());
					 Integer deploymentStatus = Integer.parseInt(currentTaskRow.get("DEPLOYMENT_STATUS").toString());
					 if(deploymentStatus == 22 || deploymentStatus == 18) {
						 initiateComponentInstallation(deploymentId, statusId, remoteOfficeId, taskInitiatedUser,deploymentTaskId);
					 }
				 }
			 }
		 } catch (Exception e) {
			 osdLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", new Object[] { e });
		 }
	 }
	 /**
	  * Resolves the deployment's resource, runs the pre-install checks and starts agent
	  * installation only when they pass; exceptions are logged only.
	  */
	 public void initiateComponentInstallation(Long deploymentId, Long taskStatusID, Long remoteOfficeId, String taskInitiatedUser,Long osdTaskID) {
		 try {
			Long resourceId = getInstance().getResourceIdFromDeploymentId(deploymentId);
			if(processAgentInstallation(taskStatusID, deploymentId, resourceId, remoteOfficeId)) {
				getInstance().initiateAgentInstallation(taskStatusID, deploymentId, resourceId, remoteOfficeId, taskInitiatedUser, osdTaskID);
			}
		 } catch (Exception e) {
			 osdLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", new Object[] { e });
		 }
	 }
	 /**
	  * Creates one zero-touch deployment per target resource of the task, links it to the resource
	  * and task run, and schedules event timeouts for the new IDs.
	  */
	 public ArrayList<Long> addZeroTouchDeploymentTaskTargets(Long osdTaskID, Long taskStatusID, Long templateID, Long remoteOfficeID, String taskInitiatedUser) {
		 ArrayList<Long> deploymentIds = new ArrayList<Long>();
		 try {
			 // An empty list, which is what getResourceIdsFromTaskId returns on error too, creates
			 // no deployments but still reaches the scheduler call.
			 List<Long> resourceIDs = getResourceIdsFromTaskId(osdTaskID);
			 if (resourceIDs != null && !resourceIDs.isEmpty()) {
				 for (Long resourceId : resourceIDs) {
					 // Each resource gets its own deployment, its own resource relation, and a
					 // current-targets entry built from the freshly read row.
					 Long deploymentId = addDeployementTargetForZTD(templateID, remoteOfficeID, taskInitiatedUser);
					 DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
					 addDeploymentToResourceRel(deploymentId, resourceId);
					 DataObject deploymentDataObject = SyMUtil.getPersistence().get("DeploymentDetails",new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));
					 Row deploymentRow = deploymentDataObject.getFirstRow("DeploymentDetails");
					 OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);

					 // The audit mapping that ties deployments to a task run is added only when a
					 // real task status ID is given; -1 skips it and leaves the DataObject empty.
					 if (taskStatusID != -1L) {
						 Row taskAuditRow = new Row("OSDTaskToAuditMapping");
						 taskAuditRow.set("TASK_STATUS_ID", taskStatusID);
						 taskAuditRow.set("DEPLOYMENT_ID", deploymentId);
						 dataObject.addRow(taskAuditRow);
					 }
					 SyMUtil.getPersistence().add(dataObject);
					 deploymentIds.add(deploymentId);
				 }
			 }
			 // Called with every deployment ID created in this call, after the loop; the second
			 // argument is passed through as 2.
			 OSDUtil.getInstance().invokeEventTimeoutScheduler(deploymentIds, 2);
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred while adding Zero Touch deployment task targets", ex);
		 }
		 return deploymentIds;
	 }
	
	/**
	 * INNER join to TaskToPEMediaRel, so only tasks mapped to a PE media match; returns null on
	 * error and an empty DataObject when nothing matches.
	 */
	public DataObject checkIsMediaMappedToTask(Criteria criteria) {
		DataObject zeroTouchTaskMediaDo = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
			selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[] { "DEPLOYMENT_TASK_ID" }, new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(criteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			zeroTouchTaskMediaDo = SyMUtil.getPersistence().get(selectQuery);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception caught for media mapped to Zero touch task : ", e);
		}
		return zeroTouchTaskMediaDo;
	}
	
	/**
	 * Always returns a list, empty when the task has no zero-touch targets or the lookup fails;
	 * getDeploymentTaskIdAndInitiateComponentInstallation compares its size against deployment
	 * counts.
	 */
	public List<Long> getResourceIdsFromTaskId(Long taskId) {
		List<Long> resourceList = new ArrayList<Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("ZeroTouchDeploymentTargets", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
			DataObject resourceDO = OSDDeploymentUtil.getInstance().getZeroTouchDeploymentTargetsDO(criteria);

			Iterator<Row> resourceRows = resourceDO.getRows("ZeroTouchDeploymentTargets");
			while (resourceRows.hasNext()) {
				Row resourceRow = resourceRows.next();
				Long resourceID = Long.parseLong(resourceRow.get("OSD_RESOURCE_ID").toString());
				resourceList.add(resourceID);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting resourceIds from Task Id", ex);
		}
		return resourceList;
	}

	 /**
	  * Writes status and remarks only when the deployment exists and isDeploymentStopped says it
	  * is not stopped; a stopped deployment keeps its last status.
	  */
	 public void updateZeroTouchStatus(Long deploymentId, Integer status, String remarks) {
		 try {
			 Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			 DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria);
			 if (!deploymentDO.isEmpty() && !OSDDeploymentUtil.getInstance().isDeploymentStopped(deploymentDO)) {
				 Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
				 deploymentRow.set("DEPLOYMENT_STATUS", status);
				 deploymentRow.set("REMARKS", remarks);
				 deploymentDO.updateRow(deploymentRow);
				 SyMUtil.getPersistence().update(deploymentDO);
				 // Refreshes only LAST_RESPONSE_TIME of the current-target row; status and remarks
				 // reach that table through markCurrentOSDCurrentDeploymentTargets, which callers
				 // invoke separately.
				 Criteria currentDeploymentCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
				 DataObject currentDeploymentDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", currentDeploymentCriteria);
				 if(currentDeploymentDO != null && !currentDeploymentDO.isEmpty()){
					 Row currentDeploymentRow = currentDeploymentDO.getFirstRow("OSDCurrentDeploymentTargets");
			 		 currentDeploymentRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
					 currentDeploymentDO.updateRow(currentDeploymentRow);
					 SyMUtil.getPersistence().update(currentDeploymentDO);
				 }
			 }
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred while updating Zero Touch deployment status", ex);
		 }
	 }
	 
	 /**
	  * Method to initiate agent installation.
	  *        ---Install from local if osd agent already reachable.
	  *        ---Copy osd agent from local path to machine-push and install osd agent.
	  *        ---re-install osd agent if an old version is installed.
	  *        ---failed if agent copy failed or installation failed.
	  */
	 public void initiateAgentInstallation(Long taskStatusId, Long deploymentId, Long resourceId, Long remoteOfficeId, String user, Long taskId) {
		// Marks the task run as running with status 2 and counts the initiation before choosing an
		// install route.
		try {
			OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 2, I18N.getMsg("osd.task.target.TASK_RUNNING"));
			OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_INITIATED_COUNT");
			DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceId);
			Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
			String computerName = osdResourceRow.get("COMPUTER_NAME").toString();
			String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
			String ipAddress = osdResourceRow.get("IP_ADDRESS").toString();
			Long customerID = Long.valueOf(osdResourceRow.get("CUSTOMER_ID").toString());
			// The placeholder "--" in IP_ADDRESS is turned into null, so the remote office and
			// agent installer receive no address.
			ipAddress = ipAddress.compareToIgnoreCase("--") == 0 ? null : ipAddress;
			Long credentialID = null;
			DataObject OSDResourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(resourceId);
			// A credential mapped to the resource wins; otherwise the root credential for the
			// domain and customer is used.
			if (OSDResourceCredentialDO != null && !OSDResourceCredentialDO.isEmpty()) {
				credentialID = Long.parseLong(OSDResourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID").toString());
			} else {
				credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainName, customerID);
			}
			// Agent installation happens here
			if (OSDAgentUtil.getInstance().isAgentReachable(resourceId, "OSD", true)) {
				OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_INITIATED_LO_COUNT");
				if (OSDUtil.getInstance().isOldVersionAgentInstalled(resourceId)) {
					updateZeroTouchStatus(deploymentId, 23, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_IN_PROGRESS"));
					OSDAgentUtil.getInstance().sendReInstallRequest(resourceId, false, remoteOfficeId, true);
					osdLogger.log(Level.INFO, "OSD agent re-installation initiated for resource osdResourceID : {0} computerName : {1}", new Object[] { resourceId, computerName });
				} else {
					updateZeroTouchStatus(deploymentId, 24, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_SUCCESS"));
					OSDUtil.getInstance().updateAgentInstallUninstallSuccess(true, resourceId, null);
					markCurrentOSDCurrentDeploymentTargets(deploymentId);
					OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_AGENT_WEBSOCKET_LIVE_COUNT");
					sendPeMediaBootReqToAgent(taskStatusId, deploymentId, resourceId, taskId);
				}
			} else if(OSDUtil.getInstance().pushOSDAgentThroughDCAgent(computerName, domainName, remoteOfficeId, customerID)){
				osdLogger.log(Level.INFO, "OSD agent installation initiated through DC Agent for resource osdResourceID : {0} computerName : {1}", new Object[] { resourceId, computerName });
				updateZeroTouchStatus(deploymentId, 23, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_IN_PROGRESS"));
				markCurrentOSDCurrentDeploymentTargets(deploymentId);
				OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INITIATED_THROUGH_DC");
			}else{
				if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
					//Install agent for remote offices
					OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeId, "zeroTouchRemoteOffice", customerID);
					// Remote offices only get an install entry and MST info; the install itself
					// happens at the office, so the deployment is left at status 23.
					OSDRemoteOfficeUtil.getInstance().installAgent(computerName, domainName, ipAddress, null, null, credentialID, remoteOfficeId, "zeroTouchRemoteOffice");
					osdLogger.log(Level.INFO, "OSD agent installation entry added to remote office for resource osdResourceID : {0} computerName : {1}", new Object[] { resourceId, computerName });
					updateZeroTouchStatus(deploymentId, 23, I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_IN_PROGRESS"));
					markCurrentOSDCurrentDeploymentTargets(deploymentId);
					OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_INITIATED_RO_COUNT");
				} else {
					OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_INITIATED_LO_COUNT");
					Map resourceMap = new HashMap();
					resourceMap.put("COMPUTER_NAME", computerName);
					resourceMap.put("COMPUTER_DOMAIN_NAME", domainName);
					resourceMap.put("IP_ADDRESS", ipAddress);
					resourceMap.put("CREDENTIAL_ID", credentialID);
					// Local office route: copy agent files, then validate and install; both steps
					// report through Hashtable keys for status, code and remarks.
					Hashtable<String, Object> agentCopyResult = getInstance().CopyOSDAgent(resourceId, remoteOfficeId, resourceMap, user, customerID);
					if ((Boolean) agentCopyResult.get("OSD_AGENT_COPY_STATUS")) {
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_COPY_SUCCESS");
						AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceId, credentialID, user, ipAddress, null, null, remoteOfficeId, "zeroTouchAutomatic");
						Hashtable<String, Object> validateandInstallResult = agentInstallServiceProvider.validateAndInstallAgent(remoteOfficeId, resourceId);
						if ((Boolean) validateandInstallResult.get("OSD_AGENT_INSTALL_STATUS")) {
							osdLogger.log(Level.INFO, "OSD agent installation initiated for resource osdResourceID : {0} computerName : {1}  Remarks : {2}", new Object[] { resourceId, computerName, validateandInstallResult.get("OSD_AGENT_INSTALL_REMARKS").toString() });
							// Status 23 takes the installer's remarks rather than a fixed message.
							updateZeroTouchStatus(deploymentId, 23, validateandInstallResult.get("OSD_AGENT_INSTALL_REMARKS").toString());
							markCurrentOSDCurrentDeploymentTargets(deploymentId);
						} else {
							osdLogger.log(Level.WARNING, "OSD agent installation failed for resource osdResourceID : {0} computerName : {1} Remarks : {2}", new Object[] { resourceId, computerName, validateandInstallResult.get("OSD_AGENT_INSTALL_REMARKS").toString() });
							// Failure reads the installer's code and remarks, sets status 25,
							// mirrors the row, terminates the run and stores the error code.
							Integer agentErrorCode = Integer.parseInt(validateandInstallResult.get("OSD_AGENT_INSTALL_CODE").toString());
							String agentErrorRemarks = validateandInstallResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
							updateZeroTouchStatus(deploymentId, 25, agentErrorRemarks);
							Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
							DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria);
							if(deploymentDO != null && !deploymentDO.isEmpty()){
								OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getFirstRow("DeploymentDetails"));
							}
							OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
							OSDAgentUtil.getInstance().updateDeploymentErrorCode(deploymentId, agentErrorCode, 0, 0, 0, 0, 0, 0);
							updateComponentInstallationFailureDetails(resourceId, agentErrorRemarks);
							OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(agentErrorCode, 0, "ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT");
						}
					} else {
						osdLogger.log(Level.WARNING, "OSD agent copy failed for resource osdResourceID : {0} computerName : {1} Remarks: {2}", new Object[] { resourceId, computerName, agentCopyResult.get("OSD_AGENT_COPY_REMARKS").toString() });
						// Copy failure follows the install failure steps, counts both the copy and
						// the LO failure metrics, and re-mirrors the deployment row at the end.
						Integer agentErrorCode = Integer.parseInt(agentCopyResult.get("OSD_AGENT_COPY_CODE").toString());
						String agentErrorRemarks = agentCopyResult.get("OSD_AGENT_COPY_REMARKS").toString();
						updateZeroTouchStatus(deploymentId, 25, agentErrorRemarks);
						Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
						DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria);
						if(deploymentDO != null && !deploymentDO.isEmpty()){
							OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getFirstRow("DeploymentDetails"));
						}
						OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
						OSDAgentUtil.getInstance().updateDeploymentErrorCode(deploymentId, agentErrorCode, 0, 0, 0, 0, 0, 0);
						updateComponentInstallationFailureDetails(resourceId, agentErrorRemarks);
						OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(agentErrorCode, 0, "ZTD_COMPONENT_INSTALLATION_COPY_FAILED");
						OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(agentErrorCode, 0, "ZTD_COMPONENT_INSTALLATION_FAILED_LO_COUNT");
						markCurrentOSDCurrentDeploymentTargets(deploymentId);
					}
				}
			}
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred while initiating Zero Touch Agent installation", ex);
		 }
	 }

	 /**
	  * Copies agent files to the target and returns the installer's result table; any exception is
	  * turned into a failure result so callers can always read the three copy keys.
	  */
	 public Hashtable CopyOSDAgent(Long resourceId, Long remoteOfficeId, Map resourceMap, String user, Long customerID) {
		 Hashtable<String, Object> agentCopyResult = new Hashtable<String, Object>();
		 try {
			 OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_INSTALLATION_COPY_INITIATED_COUNT");
			 // A null CREDENTIAL_ID throws here and yields the failure result with code -1; e.g.
			 // no mapped and no root credential gives status false and remarks "null".
			 Long credentialID = Long.parseLong(resourceMap.get("CREDENTIAL_ID").toString());
			 // A missing or null IP becomes an empty string for the copy, while the install step
			 // in initiateAgentInstallation receives null.
			 String ipAddress = (resourceMap.containsKey("IP_ADDRESS") && resourceMap.get("IP_ADDRESS") != null) ? resourceMap.get("IP_ADDRESS").toString() : "";
			 AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resourceId, credentialID, user, ipAddress, null, null, remoteOfficeId, "zeroTouchAutomatic");
			 agentCopyResult = agentInstallServiceProvider.copyAgentFiles(customerID);
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred while Copying Zero Touch Agent ", ex);
			 agentCopyResult.put("OSD_AGENT_COPY_STATUS", false);
			 agentCopyResult.put("OSD_AGENT_COPY_CODE", -1);
			 // String.valueOf keeps a null exception message as the text "null" instead of
			 // throwing again.
			 agentCopyResult.put("OSD_AGENT_COPY_REMARKS", String.valueOf(ex.getMessage()));
		 }
		 return agentCopyResult;
	 }

	 /**
	  * True only when the deployment is at status 24 and its resource has
	  * AGENT_INSTALLATION_STATUS 1; no match or an error returns false.
	  */
	 public boolean isComponentInstalled(Long deploymentId) {
		 try {
			 Criteria zeroTouchCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			 zeroTouchCriteria = zeroTouchCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 24, QueryConstants.EQUAL));
			 Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "AGENT_INSTALLATION_STATUS"), 1, QueryConstants.EQUAL);
			 DataObject dataObject = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(zeroTouchCriteria.and(resourceCriteria));
			 if (dataObject == null || dataObject.isEmpty()) {
				 return false;
			 } else {
				 return true;
			 }
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception occurred in isComponentInstalled ", ex);
			 return false;
		 }
	 }

	 /**
	  * Sends the PE media download and boot request to one target's agent after registering the
	  * machine and confirming media is ready; the long parameters are primitive, so null Long
	  * values throw on unboxing before the try.
	  */
	 public void sendPeMediaBootReqToAgent(long taskStatusID, long deploymentID, long clientID, Long taskId) {
		 try {
			 osdLogger.log(Level.INFO, "Send Media Request for resourceId {0}", clientID);

			 Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
			 DataObject dataObject = SyMUtil.getPersistence().get("OSDDeploymentTaskStatus",
					 criteria);
			 // The task ID for machine and media lookups comes from the status row and defaults to
			 // 1 when none is found, while the taskId parameter is used for the running check and
			 // office lookup.
			 Long taskID = 1l;
			 if (dataObject != null && !dataObject.isEmpty()) {
				 Row taskStatusRow = dataObject.getFirstRow("OSDDeploymentTaskStatus");
				 taskID = Long.parseLong(taskStatusRow.get("DEPLOYMENT_TASK_ID").toString());
			 }
			 // Runs before the guard below, so machine registration and its checks take effect
			 // even when no request is sent.
			 Boolean isValidDeployment = getInstance().generateMachineIdForDeployment(deploymentID, taskID);
			 // While the task is running a deployment must already pass isComponentInstalled;
			 // otherwise nothing is sent.
			 if (OSDTaskConfigUtil.getInstance().isTaskRunning(taskId) && !getInstance().isComponentInstalled(deploymentID)) {
				 osdLogger.log(Level.WARNING, "Invalid for sending media request for resourceId {0}", clientID);
				 return;
			 }
			 // -1 means no media is mapped to the task, and then nothing is sent and no status is
			 // changed.
			 long peMediaID = DeploymentTaskUtil.getInstance().getMappedMediaID(taskID);

			 if (isValidDeployment && peMediaID != -1) {
				 boolean isZeroTouchMediaGenerated = false;
				 osdLogger.log(Level.INFO, "Valid for sending media request for resourceId {0}", clientID);

				Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
				DataObject remoteOfficeDO = DeploymentTaskUtil.getInstance().getTaskToRODO(remoteOfficeCriteria);
				// Reads the task's single office mapping; local and remote offices check media
				// readiness differently.
				Row roTaskRow = remoteOfficeDO.getRow("OSDTaskToRemoteOfficeRel");
				Long remoteOfficeID = Long.valueOf(roTaskRow.get("BRANCH_OFFICE_ID").toString());
				if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
					//remote office
					Criteria zeroTouchMediaCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
					zeroTouchMediaCriteria = zeroTouchMediaCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
					// A remote office counts as ready only when its media status row for this
					// media has STATUS 1.
					zeroTouchMediaCriteria = zeroTouchMediaCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "STATUS"), 1, QueryConstants.EQUAL));
					DataObject zeroTouchMediaDO = OSDRemoteOfficeUtil.getInstance().getZeroTouchMediaToBranchOfficeStatusDO(zeroTouchMediaCriteria);
					if (zeroTouchMediaDO != null && !zeroTouchMediaDO.isEmpty()) {
						isZeroTouchMediaGenerated = true;
					}
				} else {
					//local office
					isZeroTouchMediaGenerated = OSDPEMediaUtil.getInstance().generateZeroTouchLocalOfficeMedia(peMediaID, taskStatusID);
				}
				if (isZeroTouchMediaGenerated) {
					JSONObject onlineDeploymentReqJSON = new JSONObject();
					// The agent receives the media details wrapped under the
					// OnlineDeploymentRequest key.
					onlineDeploymentReqJSON.put("OnlineDeploymentRequest", createPeMediaBootJSON(peMediaID, deploymentID, remoteOfficeID));
					OSDAgentUtil.getInstance().sendDataToAgent(clientID, onlineDeploymentReqJSON.toString(), "OSD", false);
					osdLogger.log(Level.INFO, "Sent media download and boot request for resourceId {0}", clientID);
				} else {
					// Media not ready sets status 27, mirrors the row and terminates the whole
					// task run.
					updateZeroTouchStatus(deploymentID, 27, I18N.getMsg("osd.zero.touch.MEDIA_DOWNLOAD_FAILED"));
					markCurrentOSDCurrentDeploymentTargets(deploymentID);
					OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusID);
				}
			}
		}catch(Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception in sending pe media boot request to online targets...", ex);
		 }
	}

	/**
	 * Registers the target's machine for a zero-touch deployment and checks conflicts, retirement
	 * and license; returns false when the deployment was stopped here, true otherwise.
	 */
	public boolean generateMachineIdForDeployment(Long deploymentID, Long taskID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			DataObject dataObject = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(criteria);
			Long machineId = -1L;
			// No resource mapping means nothing to register, and true lets the boot request
			// continue.
			if (dataObject == null || dataObject.isEmpty()) {
				return true;
			}
			Row resourceRow = dataObject.getFirstRow("OSDResource");
			String macAddress = resourceRow.get("MAC_ADDRESS").toString();
			// Service tag and disk serial stay null, so the machine is registered by MAC address
			// and OS type only.
			String serviceTag = null;
			int osTypeValue = Integer.parseInt(resourceRow.get("OS_TYPE").toString());
			String diskDriveSerialNumber = null;
			machineId = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_NOT_DEPLOYED_STATUS, osTypeValue);
			// A null machine ID also returns true with no further checks.
			if (machineId == null) {
				return true;
			}
			osdLogger.log(Level.INFO, "Updating machineId for Zero Touch Deployment in DeploymentDetails with MachineId {0} and DeploymentId {1}", new Object[] { machineId, deploymentID });
			Row deploymentRow = dataObject.getFirstRow("DeploymentDetails");
			// The machine ID is stored and mirrored before the checks below, so a deployment
			// rejected later still keeps its MACHINE_ID.
			deploymentRow.set("MACHINE_ID", machineId);
			dataObject.updateRow(deploymentRow);
			SyMUtil.getPersistence().update(dataObject);
			OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
			// Another type 4 deployment on the same machine at status 31 or 32 stops this one with
			// status 13 and terminates the task run.
			if (isMachineIdConflict(machineId)) {
				osdLogger.log(Level.INFO, "Zero Touch Conflict occurs for the target with machineID {0}", machineId);
				deploymentRow.set("REMARKS", I18N.getMsg("osd.zero.touch.ANOTHER_ZEROTOUCH_INPROGRESS"));
				deploymentRow.set("DEPLOYMENT_STATUS", 13);
				dataObject.updateRow(deploymentRow);
				SyMUtil.getPersistence().update(dataObject);
				markCurrentOSDCurrentDeploymentTargets(deploymentID);
				Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentID);
				OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
				OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_BOOT_CONFLICT");
				return false;
			}
			// TIMESTAMP, -1 for deployments created by addDeployementTargetForZTD, and the
			// template are used to fill the post-deployment tables before the license checks.
			Long timeStamp = Long.parseLong(deploymentRow.get("TIMESTAMP").toString());
			Long templateID = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
			int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate(templateID);
			OSDAgentUtil.getInstance().populatePostDeploymentTables(deploymentID, templateID, machineId, null, timeStamp);
			Boolean isRetiredTarget = OSDDeploymentUtil.getInstance().isMachineRetired(macAddress, serviceTag, diskDriveSerialNumber);
			// A retired machine gets status 35 and the run is terminated.
			if (isRetiredTarget) {
				osdLogger.log(Level.INFO, "License is retired for machineId {0}", machineId);
				deploymentRow.set("REMARKS", I18N.getMsg("osd.license.RETIRED"));
				deploymentRow.set("DEPLOYMENT_STATUS", 35);
				dataObject.updateRow(deploymentRow);
				SyMUtil.getPersistence().update(dataObject);
				markCurrentOSDCurrentDeploymentTargets(deploymentID);
				Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentID);
				OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
				return false;
			}
			// A machine not yet deployed needs a free license
			if (OSDUtil.getInstance().checkMachineDeployed(machineId).isEmpty() && LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(osType)) {
				osdLogger.log(Level.INFO, "License limit exceeded for machineId {0}", machineId);
				// Status 15 marks a license limit block, then the row is mirrored and the run
				// terminated.
				deploymentRow.set("DEPLOYMENT_STATUS", 15);
				deploymentRow.set("REMARKS", I18N.getMsg("osd.home.message.OSD_SERVER_LICENSE_REACHED"));
				dataObject.updateRow(deploymentRow);
				SyMUtil.getPersistence().update(dataObject);
				markCurrentOSDCurrentDeploymentTargets(deploymentID);
				Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentID);
				OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
				return false;
			} else {
				// Adds an OSDTaskTargetMachines row for this machine and task only when none
				// exists, so repeated boot requests do not duplicate it.
				Criteria taskTargetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
				taskTargetCriteria = taskTargetCriteria.and(new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
				DataObject targetDO = OSDTaskConfigUtil.getInstance().getTaskTargetDetails(taskTargetCriteria);
				if (targetDO == null || targetDO.isEmpty()) {
					Row taskTargetRow = new Row("OSDTaskTargetMachines");
					taskTargetRow.set("MACHINE_ID", machineId);
					taskTargetRow.set("DEPLOYMENT_TASK_ID", taskID);
					taskTargetRow.set("DESCRIPTION", "");
					taskTargetRow.set("SUBNET_MASK", "");
					taskTargetRow.set("COMPUTER_NAME_ASSIGNED", "");//No I18N
					targetDO.addRow(taskTargetRow);
					SyMUtil.getPersistence().add(targetDO);
				}
				return true;
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in generating machineId for deployment...", ex);
		}
		// Reached only after an exception, which is logged; returning true lets
		// sendPeMediaBootReqToAgent continue.
		return true;
	}

	/**
	 * Returns true when any type 4 deployment on the machine is at status 31 or 32; errors are
	 * logged and count as no conflict.
	 */
	private boolean isMachineIdConflict(Long machineID) {
		boolean isConflict = false;
		try {
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineID, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 4, QueryConstants.EQUAL));
			int[] zeroTouchStatus = {31, 32};
			Criteria statusCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), zeroTouchStatus, QueryConstants.IN);
			criteria = criteria.and(statusCriteria);
			// Uses the Criteria overload, which applies no IS_REMOVED filter, so removed
			// deployments can also cause a conflict.
			DataObject deploymentDO = getInstance().getDeploymentDetailsDO(criteria);
			if (deploymentDO != null && !deploymentDO.isEmpty()) {
				isConflict = true;
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in isMachineIdConflict...", ex);
		}
		return isConflict;
	}

	/**
	 * Builds the media part of the boot request from the office's server info plus media name, ID,
	 * path, base URL and deployment ID; an unknown media gives an empty JSON.
	 */
	private JSONObject createPeMediaBootJSON(Long peMediaID, Long deploymentID, Long remoteOfficeId) {
		JSONObject peMediaInfo = new JSONObject();
		try {
			DataObject peMediaDO = null;
			Criteria criteria = null;
			criteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
			peMediaDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(criteria);
			if (!peMediaDO.isEmpty()) {
				// The office's server info JSON is the starting object, so its keys travel in the
				// request alongside the media fields.
				peMediaInfo = OSDUtil.getInstance().getServerInfoJSON(remoteOfficeId);
				Row peMediaDetails = peMediaDO.getFirstRow("PEMediaDetails");
				peMediaInfo.put("MEDIA_NAME", peMediaDetails.get("PE_MEDIA_NAME"));
				peMediaInfo.put("MEDIA_ID", peMediaDetails.get("PE_MEDIA_ID"));
				// Path is osdPEMedia, the media name and ZERO_TOUCH joined with the platform
				// separator; e.g. media M1 gives osdPEMedia/M1/ZERO_TOUCH on a slash-separated
				// system.
				peMediaInfo.put("FILE_PATH", "osdPEMedia" + File.separator + peMediaDetails.get("PE_MEDIA_NAME") + File.separator + "ZERO_TOUCH");
				JSONObject serverInfoJSON = OSDUtil.getInstance().getServerInfoJSON(remoteOfficeId);
				String baseURL = "https://" + serverInfoJSON.get("SERVER_IP") + ":" + serverInfoJSON.get("PORT");
				peMediaInfo.put("BASE_URL", baseURL);
				peMediaInfo.put("DEPLOYMENT_ID", deploymentID);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in creating boot request JSON...", ex);
		}
		return peMediaInfo;
	}

	/**
	 * INNER joins to DeploymentErrorCode and DeploymentToResourceRel, so only deployments having
	 * both an error code and a resource mapping match; errors are rethrown after logging.
	 */
	public DataObject getZeroTouchDeploymentToResourceErrorCodeDO(Criteria criteria) throws DataAccessException {
		try {
			SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));
			query.addJoin(new Join("DeploymentDetails", "DeploymentErrorCode", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("DeploymentDetails", "DeploymentToResourceRel", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			return SyMUtil.getPersistence().get(query);
		} catch (DataAccessException ex) {
			osdLogger.log(Level.WARNING, "Exception while getting  ZeroTouchDeploymentToResourceErrorCode DO : ", ex);
			throw ex;
		}
	}

	 /**
	  * Marks the resource's agent as failed with the remarks only when its
	  * AGENT_INSTALLATION_STATUS is 2; any other value, e.g. 1, is left unchanged.
	  */
	 public void updateComponentInstallationFailureDetails(Long resourceID, String remarks) {
		 try {
			 Criteria criteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
			 DataObject resourceDO = SyMUtil.getPersistence().get("OSDResource", criteria);
			 Row resourceRow = resourceDO.getFirstRow("OSDResource");
			 if (Integer.parseInt(resourceRow.get("AGENT_INSTALLATION_STATUS").toString()) == 2) {
				 OSDAgentUtil.getInstance().processAgentStatus(resourceID, remarks, -1);
			 }
		 } catch (Exception ex) {
			 osdLogger.log(Level.WARNING, "Exception while updating Zero Touch ComponentInstallationFailureDetails  : ", ex);
		 }
	 }

	 /**
	  * Reduces member statuses to one group status by precedence: any of 2, 7, 9, 8 gives 2; else
	  * any of 0, 11, -2, -3, 4, 5 gives 0; else 1 if every member is counted as success or not
	  * applicable; else -1.
	  */
	 public int getGroupStatus(List statusList, int notApplicableCount) {
		 // Counts 1, 12 and 13 as success; matching uses Integer equality, so a list holding Longs
		 // matches nothing.
		 int successCount = Collections.frequency(statusList, 1) + Collections.frequency(statusList, 12) + Collections.frequency(statusList, 13);
		 if (statusList.contains(2) || statusList.contains(7) || statusList.contains(9) || statusList.contains(8)) {
			 return 2;
		 } else if (statusList.contains(0) || statusList.contains(11) || statusList.contains(-2) || statusList.contains(-3) || statusList.contains(4) || statusList.contains(5)) {
			 return 0;
		 } else if ((successCount + notApplicableCount) == statusList.size()) {
			 return 1;
		 } else {
			 return -1;
		 }
	 }

	 /**
	  * Either time at -1 yields "--"; otherwise the difference is formatted, e.g. start 1000 and
	  * end 6000 pass 5000 on to the single-argument overload.
	  */
	 public String getDurationStringForTask(Long startTime, Long endTime) {
		 String durationStr = "--"; //No I18N
		 if (startTime != -1l && endTime != -1l) {
			 Long duration = endTime - startTime;
			 durationStr = getInstance().getDurationStringForTask(duration);
		 }
		 return durationStr;
	 }

	 public String getDurationStringForTask(Long duration) {
		 String durationStr = "--"; //No I18N
		 // Negative durations stay "--".
		 if (duration > -1L) {
			 durationStr = OSDUtil.getInstance().getDurationString(duration);
			 // When the helper returns "--" for a non-negative duration, one second is shown
			 // instead.
			 if (durationStr.equalsIgnoreCase("--")) {
				 durationStr = "1" + " " + I18N.getMsg("osd.common.SECOND");
			 }
		 }
		 return durationStr;
	 }
	 
	/**
	 * Derives a task type from a deployment DataObject: 5 when TASK_COMPLETED_AT is -3, 6 for
	 * other completion times unless the deployment type is 4, else types 2, 3 and 4 as is,
	 * otherwise -1.
	 */
	public int getDeploymentTaskType(DataObject deploymentDO) {
		int deploymentTaskType = -1;
		try {
			int deploymentType = Integer.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_TYPE").toString());
			// The completion time is only read when the DataObject holds OSDDeploymentTaskStatus,
			// as getDeploymentDO's LEFT join provides; the cast needs the value to be a Long.
			Long completedTime = (deploymentDO.containsTable("OSDDeploymentTaskStatus") ? (Long) deploymentDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT") : null);
			if(completedTime != null && completedTime == -3L){
				deploymentTaskType = 5;
			} else if((completedTime != null && completedTime != -3L) && deploymentType != 4){
				deploymentTaskType = 6;
			} else if(deploymentType == 2 || deploymentType == 3 || deploymentType == 4) {
				deploymentTaskType = deploymentType;
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while getting deployment task type  : ", ex);
		}
		return deploymentTaskType;
	}

}
