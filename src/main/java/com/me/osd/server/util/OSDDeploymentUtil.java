/*
 * Reads and writes the OS-deployment tables through the shared persistence layer, and turns
 * template, image and post-deployment rows into the JSON settings a deployment receives. Template
 * payloads are built top-down: getTemplatesJSON calls getTemplates, which calls getTemplateJSON
 * for each template row. That method loads one image DataObject and passes it to the disk,
 * storage, imaged-computer and deployment-settings builders. Deployed machines are registered by
 * find-or-create on MAC address, service tag and disk serial rows before a DeployedMachines row is
 * added or updated. Live targets sit in OSDCurrentDeploymentTargets, whose LAST_RESPONSE_TIME the
 * periodic sweeps compare with the clock to move deployments to end statuses and to close
 * zero-touch tasks once all their deployments have ended. The singleton instance keeps no per-call
 * state beyond its two loggers; everything else is read from and written back to the database.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.license.OSDLicenseUtil;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Checks and updates the timeouts and statuses of package downloads, installations and other
 * post-deployment tasks.
 *
 * Derives status remarks for a deployment's post-deployment steps and ends in-progress
 * post-deployments on a machine.
 */
public class OSDDeploymentUtil {

	
	/**
	 * Lazily created by getInstance and never reset, so one instance serves every caller in the
	 * process; the class itself is not marked final, but nothing here creates a second instance.
	 */
	private static OSDDeploymentUtil osdDeploymentUtil = null;
	/**
	 * Main logger for warnings, swallowed exceptions and progress messages from every method in
	 * this class.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Separate logger for one-line deployment audit records; in this class only retireLicenses
	 * writes to it, one line per retired MAC address.
	 */
	private Logger osdImageDeploymentOneLineLogger = Logger.getLogger("OSDImageDeploymentLogger");

	public static String userType = "USER_TYPE";
	public static String imageUser = "imageUser";
	public static String domainUser = "domainUser";
	public static String localUser = "localUser";

	/**
	 * Synchronized so that two threads calling at the same moment cannot both see null and build
	 * separate instances; every call after the first returns the same object without creating
	 * anything.
	 */
	public static synchronized OSDDeploymentUtil getInstance() {
		if(osdDeploymentUtil == null){
			osdDeploymentUtil = new OSDDeploymentUtil();
		}
		return osdDeploymentUtil;
	}

	/**
	 * Loads DeploymentDetails rows together with their DeploymentErrorCode and
	 * DeploymentToBranchOfficeRel rows. Both joins are LEFT, so a deployment with no error code or
	 * no branch-office link is still returned. A null criteria applies no filter and loads every
	 * deployment. DataAccessException is logged and rethrown; other exception types pass through
	 * without being logged here.
	 */
	public DataObject getDeploymentDetailsDO(Criteria deploymentCriteria)throws Exception{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));	
			Join deploymentDetailsToDeploymentErrorCodeJoin = new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentDetailsToDeploymentErrorCodeJoin);

			Join deploymentDetailsToDeploymentToBranchOfficeRel = new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentDetailsToDeploymentToBranchOfficeRel);

			// Column(null, "*") selects every column of every joined table, so the result holds
			// rows for all three tables and callers can read error codes and office IDs without
			// another query.
			query.addSelectColumn(new Column(null, "*"));
			if(deploymentCriteria != null){
				query.setCriteria(deploymentCriteria);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get(query);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentDetailsDO", e);
			throw e;
		}
	}
	/**
	 * Same shape as getDeploymentDetailsDO(Criteria), plus an INNER join to DeploymentTemplate. A
	 * deployment whose TEMPLATE_ID matches no template is therefore dropped, and each returned
	 * deployment carries its template row for callers that need template columns beside deployment
	 * ones.
	 */
	public DataObject getDeploymentDetailsToTemplateDO(Criteria deploymentCriteria)throws Exception{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));	
			Join deploymentDetailsToDeploymentTemplate = new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
			query.addJoin(deploymentDetailsToDeploymentTemplate);

			Join deploymentDetailsToDeploymentErrorCodeJoin = new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentDetailsToDeploymentErrorCodeJoin);

			Join deploymentDetailsToDeploymentToBranchOfficeRel = new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentDetailsToDeploymentToBranchOfficeRel);

			query.addSelectColumn(new Column(null, "*"));
			if(deploymentCriteria != null){
				query.setCriteria(deploymentCriteria);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get(query);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentDetailsDO", e);
			throw e;
		}
	}
	/**
	 * Single-deployment form with the same two LEFT joins, filtered on DEPLOYMENT_ID. An unknown
	 * ID gives an empty DataObject rather than an exception, which is why stopDeployment and
	 * updateDeploymentInitiatedByStatus test isEmpty before reading the first row.
	 */
	public DataObject getDeploymentDetailsDO(Long deploymentID)throws Exception{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));	

			Join deploymentDetailsToDeploymentErrorCodeJoin = new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentDetailsToDeploymentErrorCodeJoin);

			Join deploymentDetailsToDeploymentToBranchOfficeRel = new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentDetailsToDeploymentToBranchOfficeRel);

			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
			DataObject deploymentDO=SyMUtil.getPersistence().get(query);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentDetailsDO", e);
			throw e;
		}
	}

	/**
	 * Finds a machine's deployment by deployment ID when one is given (any value other than -1),
	 * otherwise by the agent timestamp. deploymentId must not be null because longValue is called
	 * on it. Example: machineId 7, timestamp 1234 and deploymentId -1 first look for MACHINE_ID 7
	 * with TIMESTAMP 1234, and only if that finds nothing, for TIMESTAMP 1234 under any machine.
	 */
	public DataObject getDeploymentDetailsDO(Long machineId, Long timestamp, Long deploymentId) throws Exception{
		try {
			Criteria deploymentCriteria=new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL, false);

			if(deploymentId.longValue() != -1L){
				deploymentCriteria =  deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));
			}
			else{
				deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL));
			}
			//Try current time stamp or deployment id
			DataObject deploymentDO = getDeploymentDetailsDO(deploymentCriteria);

			// Fallback when the machine-scoped query finds nothing: the same key is searched
			// without the MACHINE_ID filter, so a deployment recorded before the machine was
			// linked, or under another machine row, is still found.
			if(deploymentDO == null || deploymentDO.isEmpty()){
				if(deploymentId.longValue() != -1L){
					deploymentCriteria =  new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
				}
				else{
					deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, QueryConstants.EQUAL);
				}
				deploymentDO = getDeploymentDetailsDO(deploymentCriteria);
			}
			return deploymentDO;
		}catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentDetailsDO", e);
			throw e;
		}
	}

	/**
	 * Fetches the computer-name-assignment wait rows of one deployment. A null deploymentID leaves
	 * the criteria null, which loads the whole table; the single-table getters that follow use the
	 * same null-means-everything rule.
	 */
	public DataObject getComputerNameAssignWaitDO(Long deploymentID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("DeploymentToComputerName", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getComputerNameAssignWaitDO", e);
			throw e;
		}
	}

	/**
	 * Returns the PDDiskAdjustment step rows of one deployment, or of all deployments when
	 * deploymentID is null; DataAccessException is logged and rethrown.
	 */
	public DataObject getDiskAdjustmentChangeDO(Long deploymentID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDiskAdjustment", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDiskAdjustment", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDiskAdjustmentChangeDO", e);
			throw e;
		}
	}

	/**
	 * Returns the PDBootOrderChange step rows of one deployment; a null deploymentID loads every
	 * row of the table.
	 */
	public DataObject getBootOrderChangeDO(Long deploymentID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDBootOrderChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDBootOrderChange", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getBootOrderChangeDO", e);
			throw e;
		}

	}

	/**
	 * Restart steps are split by RESTART_GROUP; getCurrentPostDeploymentRemarks checks groups 0, 1
	 * and 2 in turn. groupID is only applied together with a non-null deploymentID, so a null
	 * deploymentID returns every restart row regardless of group.
	 */
	public DataObject getRestartDetailsDO(Long deploymentID, Integer groupID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDRestart", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"), groupID, QueryConstants.EQUAL));
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDRestart", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDriverInstallationInProgressDO", e);
			throw e;
		}
	}

	/**
	 * Narrows PDWaitDetails by deployment, WAIT_GROUP and WAIT_TYPE together; the remarks method
	 * shows the pairs used, for example group 0 with type 2 or group 2 with type 3. Unlike its
	 * neighbours it catches and rethrows any exception, not only DataAccessException.
	 */
	public DataObject getWaitDetailsDO(Long deploymentID, Integer groupID, Integer waitType) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDWaitDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), groupID, QueryConstants.EQUAL));
				criteria = criteria.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), waitType, QueryConstants.EQUAL));
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDWaitDetails", criteria);
			return deploymentDO;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in getWaitDetailsDO", ex);
			throw ex;
		}
	}

	/**
	 * Returns the PDComputerNameChange step rows of one deployment; null deploymentID means all
	 * rows.
	 */
	public DataObject getComputerNameChangeDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDComputerNameChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDComputerNameChange", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getComputerNameChangeDO", e);
			throw e;
		}
	}

	/**
	 * Returns the PDDomainChange step rows of one deployment; null deploymentID means all rows.
	 */
	public DataObject getDomainChangeDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDomainChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDomainChange", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDomainChangeDO", e);
			throw e;
		}
	}

	/**
	 * Returns the PDOldUserDeletion rows of one deployment, one per image account to delete; use
	 * getUserDeletionAccountsDO when the image account's USER_TYPE is needed.
	 */
	public DataObject getUserAccountDeletionDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDOldUserDeletion", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDOldUserDeletion", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsDO", e);
			throw e;
		}
	}

	/**
	 * Returns the local-account rows in PDUserManagement for one deployment; null deploymentID
	 * means all rows.
	 */
	public DataObject getUserAccountsDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDUserManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsDO", e);
			throw e;
		}
	}

	/**
	 * Returns the domain-account rows in PDDomainUserManagement for one deployment; null
	 * deploymentID means all rows.
	 */
	public DataObject getDomainUserAccountsDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDomainUserManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDomainUserManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDomainUserAccountsDO", e);
			throw e;
		}
	}

	/**
	 * Returns the PDDomainOUManagement step rows of one deployment; null deploymentID means all
	 * rows.
	 */
	public DataObject getDomainOUDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDomainOUManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDomainUserAccountsDO", e);
			throw e;
		}
	}
	
	/**
	 * Unlike the other getters, this one logs any exception at INFO and returns null instead of
	 * rethrowing, so callers must handle a null result as well as an empty one.
	 */
	public DataObject getDomainOUDO(Criteria criteria)
	{
		try {
			DataObject dataObject = SyMUtil.getPersistence().get("DomainOU", criteria);
			return dataObject;
		}
		catch (Exception e) {
			osdLogger.log(Level.INFO,"Exception in get Domain OU DO :",e);
		}
		return null; 
		
	}
	

	/**
	 * Returns PDPackageManagement rows without the package definitions; use getPackageDetailsDO
	 * when PACKAGE_TYPE or TIMEOUT is needed.
	 */
	public DataObject getPackagesDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDPackageManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsDO", e);
			throw e;
		}
	}

	/**
	 * Joins PDPackageManagement to OSDPackage (DEPLOYMENT_PACKAGE_ID to PACKAGE_ID) and to
	 * DeploymentDetails, both INNER, so only package rows whose package and deployment still exist
	 * come back. This join is what lets callers filter on OSDPackage.PACKAGE_TYPE alongside
	 * package status, as the remarks and timeout checks do, and read TIMEOUT from the same
	 * DataObject.
	 */
	public DataObject getPackageDetailsDO(Criteria criteria)throws Exception{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PDPackageManagement"));

			Join packageManagementToPackageJoin = new Join("PDPackageManagement", "OSDPackage", new String[]{"DEPLOYMENT_PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.INNER_JOIN);
			query.addJoin(packageManagementToPackageJoin);

			Join packageManagementToDeploymentDetailsJoin = new Join("PDPackageManagement", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN);
			query.addJoin(packageManagementToDeploymentDetailsJoin);

			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			DataObject dataObject=SyMUtil.getPersistence().get(query);
			return dataObject;
		}catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in getPackageDetailsDO", ex);
			throw ex;
		}
	}

	/**
	 * The INNER join to UserAccountsInImage lets callers filter deletions by the image account's
	 * USER_TYPE; getCurrentPostDeploymentRemarks uses 1 for the domain-deletion label and 0 for
	 * the local one.
	 */
	public DataObject getUserDeletionAccountsDO(Criteria criteria) throws Exception{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PDOldUserDeletion"));

			Join userDeletionToUserAccountsJoin = new Join("PDOldUserDeletion", "UserAccountsInImage", new String[]{"USER_ACCOUNT_ID"}, new String[]{"USER_ACCOUNT_ID"}, Join.INNER_JOIN);
			query.addJoin(userDeletionToUserAccountsJoin);

			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(criteria);
			DataObject dataObject=SyMUtil.getPersistence().get(query);
			return dataObject;
		}catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserDeletionAccountsDO", ex);
			throw ex;
		}
	}

	/**
	 * Driver installation rows are split by DRIVER_INSTALL_GROUP (0, 1 and 2 in the remarks
	 * method); groupID is applied only when deploymentID is non-null.
	 */
	public DataObject getDriverInstallationInProgressDO(Long deploymentID, Integer groupID) throws Exception{
		try {
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
				criteria = criteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupID, QueryConstants.EQUAL));
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDriverInProgress", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDriverInstallationInProgressDO", e);
			throw e;
		}

	}

	/**
	 * A null criteria loads every template; getAllTemplateVersions relies on this to search all
	 * versions in memory.
	 */
	public DataObject getDeploymentTemplateDO(Criteria templateCriteria)throws Exception{
		DataObject deploymentDO = null;
		try{
			deploymentDO = SyMUtil.getPersistence().get("DeploymentTemplate", templateCriteria);	
		}
		catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentTemplateDO",e);
			throw e;
		}
		return deploymentDO;
	}

	/**
	 * Builds one wide query rooted at PostDeploymentActions: INNER to DeploymentTemplate, then
	 * LEFT joins to machine details, credentials, local and domain users, OUs, packages, install
	 * order and user-profile tables. Because the side tables are LEFT joined, callers use
	 * containsTable to learn which post-deployment steps a template configures. A null templateId
	 * loads the actions of every template.
	 */
	public DataObject getPostDeploymentDO(Long templateId)throws Exception{
		DataObject dataObject=null;
		try{
			SelectQuery query=new SelectQueryImpl(Table.getTable("PostDeploymentActions"));

			Join postDeploymentActionsToDeploymentTemplateJoin= new Join("PostDeploymentActions", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN);
			query.addJoin(postDeploymentActionsToDeploymentTemplateJoin);

			Join postDeploymentActionsToTargetComputerDetailsJoin= new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToTargetComputerDetailsJoin);

			// The credential hangs off TargetComputerDetails.SET_CREDENTIAL_ID; when present,
			// getMachineSettingsForTemplate sends its user name and password instead of the
			// managed domain's stored admin.
			Join targetComputerDetailsToCredentialJoin= new Join("TargetComputerDetails", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN);
			query.addJoin(targetComputerDetailsToCredentialJoin);

			Join postDeploymentActionsToUsersToTemplateMappingJoin= new Join("PostDeploymentActions", "UsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToUsersToTemplateMappingJoin);

			Join usersToTemplateMappingToDeploymentUsersJoin= new Join("UsersToTemplateMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN);
			query.addJoin(usersToTemplateMappingToDeploymentUsersJoin);

			Join postDeploymentActionsToDomainUsersToTemplateMappingJoin= new Join("PostDeploymentActions", "DomainUsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToDomainUsersToTemplateMappingJoin);

			Join domainUsersToTemplateMappingToDomainUserAccountsJoin= new Join("DomainUsersToTemplateMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN);
			query.addJoin(domainUsersToTemplateMappingToDomainUserAccountsJoin);

			Join postDeploymentActionsToDomainOUToTemplateMappingJoin= new Join("PostDeploymentActions", "DomainOUToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToDomainOUToTemplateMappingJoin);

			Join domainOUToTemplateMappingToDomainOUJoin= new Join("DomainOUToTemplateMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN);
			query.addJoin(domainOUToTemplateMappingToDomainOUJoin);

			Join postDeploymentActionsToPackageToTemplateMappingJoin= new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToPackageToTemplateMappingJoin);

			Join postDeploymentActionsToUsmtBackupToTemplateRelJoin= new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToUsmtBackupToTemplateRelJoin);

			Join postDeploymentActionsToUserProfileToTemplateRelJoin= new Join("PostDeploymentActions", "UserProfileToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.LEFT_JOIN);
			query.addJoin(postDeploymentActionsToUserProfileToTemplateRelJoin);

			// Per-profile USMT passwords are reached through USER_PROFILE_MAPPING_ID, and the
			// backed-up profile details through BackupUserProfileRel; all are optional LEFT joins.
			Join userProfileToTemplateRelToTemplateUsmtUserPasswordJoin= new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[]{"USER_PROFILE_MAPPING_ID"}, new String[]{"USER_PROFILE_MAPPING_ID"}, Join.LEFT_JOIN);
			query.addJoin(userProfileToTemplateRelToTemplateUsmtUserPasswordJoin);

			Join userProfileToTemplateRelToBackupUserProfileRelJoin= new Join("UserProfileToTemplateRel", "BackupUserProfileRel", new String[]{"USMT_BACKUP_USER_ID"}, new String[]{"USMT_BACKUP_USER_ID"}, Join.LEFT_JOIN);
			query.addJoin(userProfileToTemplateRelToBackupUserProfileRelJoin);

			Join backupUserProfileRelToUserProfileDetailsJoin= new Join("BackupUserProfileRel", "UserProfileDetails", new String[]{"USER_PROFILE_ID"}, new String[]{"USER_PROFILE_ID"}, Join.LEFT_JOIN);
			query.addJoin(backupUserProfileRelToUserProfileDetailsJoin);

			Join packageToTemplateMappingToPackageJoin= new Join("PackageToTemplateMapping", "OSDPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, Join.LEFT_JOIN);
			query.addJoin(packageToTemplateMappingToPackageJoin);

			// Install order rows are keyed by PACKAGE_MAPPING_ID, not PACKAGE_ID, so
			// getPackagesForTemplate looks up INSTALL_ORDER per mapping row.
			Join packageToTemplateMappingToPackageInstallOrderJoin= new Join("PackageToTemplateMapping", "PackageInstallOrder", new String[]{"PACKAGE_MAPPING_ID"}, new String[]{"PACKAGE_MAPPING_ID"}, Join.LEFT_JOIN);
			query.addJoin(packageToTemplateMappingToPackageInstallOrderJoin);

			query.addSelectColumn(new Column(null,"*"));
			if(templateId != null){
				Criteria templateIDCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
				query.setCriteria(templateIDCriteria);
			}
			dataObject= SyMUtil.getPersistence().get(query);
		} catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Caught exception while getting Post Deployment DO : ",e);
			throw e;
		}
		return dataObject;
	}

	/**
	 * The INNER join to ImagePartitions keeps only template partitions that exist in the image;
	 * PartitionSettings is LEFT joined because per-partition settings are optional.
	 * getPostDeploymentSettingsForTemplate searches the ImagePartitions rows of this result for
	 * PARTITION_TYPE 1.
	 */
	public DataObject getDeploymentPartitionsDO(Long templateID) throws Exception{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentPartitions"));

			Join deploymentPartitionsToImagePartitionsJoin = new Join("DeploymentPartitions", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, Join.INNER_JOIN);
			query.addJoin(deploymentPartitionsToImagePartitionsJoin);

			Join deploymentPartitionsToPartitionSettingsJoin = new Join("DeploymentPartitions", "PartitionSettings", new String[]{"DEPLOYMENT_PARTITION_ID"}, new String[]{"DEPLOYMENT_PARTITION_ID"}, Join.LEFT_JOIN);
			query.addJoin(deploymentPartitionsToPartitionSettingsJoin);

			query.addSelectColumn(new Column(null,"*"));
			if(templateID != null){
				Criteria templateIDCriteria = new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
				query.setCriteria(templateIDCriteria);
			}
			DataObject dataObject= SyMUtil.getPersistence().get(query);
			return dataObject;
		} catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Caught exception while getting Complete getDeploymentPartitionsDO : ",e);
			throw e;
		}

	}
	
	/**
	 * Returns the string form of {"DeploymentTemplates": [...]}. For OSDConstants.LOCAL_OFFICE the
	 * remote-office license check is skipped; for any other office an unlicensed result leaves the
	 * array empty but still returns the wrapper. roID must not be null because equals is called on
	 * it.
	 */
	public String getTemplatesJSON(Criteria templateCriteria, Hashtable templateTaskHash, Long roID) throws Exception{
		try{
			JSONArray templateArray = new JSONArray();
			Boolean isRoApplicable = Boolean.TRUE;
			
			if(!roID.equals(OSDConstants.LOCAL_OFFICE)){
				isRoApplicable = OSDRemoteOfficeUtil.getInstance().isRemoteOfficeApplicableForCurrentLicense();
			}
			if(isRoApplicable){
				// Templates on images replicated into the office are collected first, then
				// templates on images captured into the office's own repository; both calls append
				// to the same array, so the order is replicated first, local second.
				templateArray = getTemplates(templateCriteria,false, roID, templateArray, templateTaskHash);
				templateArray = getTemplates(templateCriteria,true, roID, templateArray, templateTaskHash);
			}
	 		JSONObject templatesObj = new JSONObject();
			templatesObj.put("DeploymentTemplates", templateArray);	
			return templatesObj.toString();
		}
		catch (Exception e) 
		{
			osdLogger.log(Level.WARNING, "Caught exception in getTemplatesJSON" , e);
			throw e;
		}
	}

	
	
	/**
	 * This Method is to get deployment templates which is mapped to a Remote Office
	 * 
	 * @param templateCriteria
	 * @param isROCreatedImages
	 * @param remoteOfficeID
	 * @param templates
	 * @param templateTaskHash
	 * @return
	 * @throws Exception
	 */
	public JSONArray getTemplates(Criteria templateCriteria, boolean isROCreatedImages, Long remoteOfficeID, JSONArray templates, Hashtable templateTaskHash) throws Exception
	{
		// Builds the template query in one of two join shapes, then turns each matching template
		// into JSON through getTemplateJSON and appends it to the caller's array, which is also
		// returned so calls can be chained.
		try
		{
			// Every returned template must map to the office through ShareRepoToBranchOfficeRel;
			// only the join path that reaches that table differs between the two branches.
			Criteria roCriteria = new Criteria(
					Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);

			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
			if (isROCreatedImages)
			{
				// Office-created images: the image's own IMAGE_LOCATION_ID repository must be one
				// of the office's share repositories.
				templateQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
				templateQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[] { "IMAGE_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
				templateQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			}
			else

			{
				// Replicated images: the image needs an ImageReplicationDetails row for one of the
				// office's repositories with REPLICATION_STATUS 1. roCriteria keeps this status
				// filter so the per-template repository lookup below applies the same rule.
				templateQuery.addJoin(new Join("DeploymentTemplate", "ImageReplicationDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
				templateQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
				roCriteria = roCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
			}
			// The caller's templateCriteria is ANDed onto the office filter, so it can only narrow
			// the result further.
			templateQuery.setCriteria(roCriteria.and(templateCriteria));
			templateQuery.addSelectColumn(Column.getColumn("DeploymentTemplate", "*"));
			DataObject templateDO = SyMUtil.getPersistence().get(templateQuery);
			// Rows are sorted in memory by LAST_UPDATED_TIME with the ascending flag false, so
			// within each call's batch the most recently updated template comes first.
			templateDO.sortRows("DeploymentTemplate", new SortColumn[] { new SortColumn("DeploymentTemplate", "LAST_UPDATED_TIME", false) });
			if (!templateDO.isEmpty())
			{
				Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
				while (templateRows.hasNext())
				{
					Row templateRow = templateRows.next();
					JSONObject templateObj = new JSONObject();
					Row shareRepoRow = null;
					if (!isROCreatedImages)
					{
						// For replicated images the storage to read from is the office's replica,
						// found by adding the template's IMAGE_ID to roCriteria; office-created
						// images pass null so getStorageDetailsForImage falls back to the image's
						// own repository row.
						Criteria roShareCriteria = roCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), templateRow.get("IMAGE_ID"), QueryConstants.EQUAL));
						shareRepoRow = OSDRemoteOfficeUtil.getInstance().getImageReplicationStorageDO(roShareCriteria).getFirstRow("ShareRepository");
					}				
					// Each template is wrapped as {"Deployment": {...}} before it is appended to
					// the array.
					templateObj.put("Deployment", getTemplateJSON(templateRow,templateTaskHash,shareRepoRow,remoteOfficeID));
					templates.put(templateObj);
				}
			}
			return templates;
		}

		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in getting templates...", ex);
			throw ex;
		}
	}

	/**
	 * This Method is to get deployment template details
	 * @param templateRow
	 * @param templateTaskHash
	 * @param shareRepoRow
	 * @param remoteOfficeID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getTemplateJSON(Row templateRow,Hashtable<Long,Long> templateTaskHash,Row shareRepoRow,Long remoteOfficeID) throws Exception {
		
		// Loads the complete image DataObject once and hands it to every section builder, so
		// DISK_INFO, STORAGE_DETAILS, ImagedComputerDetails and DeploymentSettings all describe
		// the same image without repeating the image query.
		try {
			Long templateID = (Long) templateRow.get("TEMPLATE_ID");
			String templateName = templateRow.get("TEMPLATE_NAME").toString();
			Long imageID = (Long) templateRow.get("IMAGE_ID");
			// TARGET_DISK is unboxed to int, so the column must be non-null; the value becomes the
			// key of the single object inside DISK_INFO.
			int targetDisk = (Integer) templateRow.get("TARGET_DISK");
			JSONObject templateJSONObj = new JSONObject();
			templateJSONObj.put("TEMPLATE_ID", templateID);
			templateJSONObj.put("TEMPLATE_NAME", templateName);
			templateJSONObj.put("IMAGE_ID", imageID);

			Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
			DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);

			templateJSONObj.put("OS_NAME", imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));
			templateJSONObj.put("ENCRYPTION_DETAILS", OSDAgentUtil.getInstance().getImageEncryptionDetails(imageDO));
			templateJSONObj.put("DISK_INFO", getDiskInfoForImage(imageDO, targetDisk,templateID));
			templateJSONObj.put("STORAGE_DETAILS", getStorageDetailsForImage(imageDO,shareRepoRow));
			templateJSONObj.put("ImagedComputerDetails", getImagedComputerDetailsForImage(imageDO));
			
			// 0 stands for no task; getDeploymentSettingsForTemplate then sends the fixed default
			// network preference instead of reading task settings.
			Long osdTaskId = 0L;
			// When the hash has entries, DEPLOYMENT_ID is copied into the payload and
			// DEPLOYMENT_TASK_ID is parsed through toString into the task ID, so a non-empty hash
			// must carry DEPLOYMENT_TASK_ID.
			if (!templateTaskHash.isEmpty()) {
				templateJSONObj.put("DEPLOYMENT_ID", templateTaskHash.get("DEPLOYMENT_ID"));
				osdTaskId = Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString());
			}

			templateJSONObj.put("DeploymentSettings",getDeploymentSettingsForTemplate(templateID, templateRow, imageDO, osdTaskId, remoteOfficeID));
			return templateJSONObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getTemplateJSON", e);
			throw e;
		}
	}

	/**
	 * This Method is to get disk details
	 * @param imageDO
	 * @param targetDisk
	 * @param templateID
	 * @return
	 * @throws Exception
	 */
	public JSONArray getDiskInfoForImage(DataObject imageDO, int targetDisk,Long templateID) throws Exception 
	{
		// Walks the template's DeploymentPartitions rows and, for each, copies the matching
		// ImagePartitions row out of the already-loaded image DataObject, so the only
		// per-partition query is the PartitionSettings lookup. The result is a one-element array
		// holding {"<targetDisk>": [partition, ...]}.
		try 
		{	
			Iterator partitionsIterator=SyMUtil.getPersistence().get("DeploymentPartitions",new Criteria(Column.getColumn("DeploymentPartitions","TEMPLATE_ID"),templateID,QueryConstants.EQUAL)).getRows("DeploymentPartitions");
			JSONArray partitionsArray = new JSONArray();
			while(partitionsIterator.hasNext()) 
			{
				Row deploymentPartitionRow=(Row)partitionsIterator.next();
				Long partitionID = (Long) deploymentPartitionRow.get("PARTITION_ID");
				// getRow with a criteria searches the in-memory image DataObject; the template
				// partition must exist among the image's partitions for the reads that follow.
				Row partitionRow = imageDO.getRow("ImagePartitions",new Criteria(Column.getColumn("ImagePartitions","PARTITION_ID"),partitionID,QueryConstants.EQUAL));
				JSONObject partitionObj = new JSONObject();
				partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
				partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
				partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
				partitionObj.put("FILE_SYSTEM", partitionRow.get("PARTITION_FILE_TYPE"));
				partitionObj.put("TOTAL_SIZE", partitionRow.get("PARTITION_CAPACITY"));
				partitionObj.put("USED_SPACE", partitionRow.get("PARTITION_USED_SPACE"));
				// FREE_SPACE is derived rather than stored: capacity minus used space, for example
				// 500000 minus 120000 gives 380000, in the unit the two columns share. Both
				// columns are cast to Long, so both must be set.
				partitionObj.put("FREE_SPACE",(Long)partitionRow.get("PARTITION_CAPACITY")-(Long)partitionRow.get("PARTITION_USED_SPACE"));
				partitionObj.put("PARTITION_TYPE", partitionRow.get("PARTITION_TYPE"));
				partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
				partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
				partitionObj.put("IS_ENCRYPTED", partitionRow.get("IS_ENCRYPTED"));
				// partitionRow is reused for the ShrinkPartitionDetails lookup. A partition that
				// was never shrunk has no row, which leaves SHRINK_STATUS at -1 and
				// SIZE_AFTER_SHRINK at 0 so the keys are always present.
				partitionRow = imageDO.getRow("ShrinkPartitionDetails",new Criteria(Column.getColumn("ShrinkPartitionDetails","PARTITION_ID"),partitionID,QueryConstants.EQUAL));
				int isShrinkedPartition = -1;
				long sizeAfterShrink = 0;
				if(partitionRow != null){ 
					isShrinkedPartition = (int) partitionRow.get("SHRINK_STATUS");
					sizeAfterShrink = (long)partitionRow.get("SIZE_AFTER_SHRINK");
				}
				partitionObj.put("SHRINK_STATUS", isShrinkedPartition);
				partitionObj.put("SIZE_AFTER_SHRINK", sizeAfterShrink);
				
				// One query per partition; the deploy method and replace-number keys are added
				// only when a PartitionSettings row exists, so consumers must treat them as
				// optional.
				DataObject partitionSettingDo = getPartitionSettingsBuPartitionId((Long)deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"));
				if (partitionSettingDo.containsTable("PartitionSettings")) {
					Row partitionSettingsRow = partitionSettingDo.getFirstRow("PartitionSettings");
					partitionObj.put("PARTITION_DEPLOY_METHOD", partitionSettingsRow.get("PARTITION_TYPE"));
					partitionObj.put("PARTITION_REPLACE_NUMBER", partitionSettingsRow.get("TARGET_PARTITION_NUMBER"));
				}
				
				partitionsArray.put(partitionObj);
			}
			JSONObject physicalDiskObj = new JSONObject();
			physicalDiskObj.put(String.valueOf(targetDisk), partitionsArray);
			return new JSONArray().put(physicalDiskObj);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDiskInfoForImage", e);
			throw e;
		}
	}
	
	/**
	 * Queries PartitionSettings by DEPLOYMENT_PARTITION_ID. No match gives a DataObject without
	 * the table rather than null, which is why getDiskInfoForImage tests containsTable before
	 * reading.
	 */
	private DataObject getPartitionSettingsBuPartitionId(Long partitionId) throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PartitionSettings"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), partitionId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(selectQuery);

	}
	
	/**
	 * This Method is to get storage details
	 * @param imageDO
	 * @param shareRepoRow
	 * @return
	 * @throws Exception
	 */
	public JSONObject getStorageDetailsForImage(DataObject imageDO,Row shareRepoRow) throws Exception
	{
		// Describes where the image file is and how to log on to it: repository location, address,
		// host name, credential and managed domain, plus the image file name.
		try
		{	
			String imageName = imageDO.getFirstValue("ImageDetails","IMAGE_NAME").toString();
			// A null shareRepoRow means the image's own repository, the first ShareRepository row
			// in the image DataObject; getTemplates passes the office replica row for replicated
			// images.
			if (shareRepoRow == null)
			{
				shareRepoRow = imageDO.getFirstRow("ShareRepository");
			}
			String saveLocation = shareRepoRow.get("STORAGE_LOCATION").toString();
			String ipAddress = shareRepoRow.get("IP_ADDRESS").toString();
			String fqdn = shareRepoRow.get("FQDN").toString();
			// LAST_ACCESS is parsed from its string form, so any numeric column type works as long
			// as it is non-null.
			int lastAccess = Integer.parseInt(shareRepoRow.get("LAST_ACCESS").toString());
			Long shareRepoID = (Long) shareRepoRow.get("SHARE_REPOSITORY_ID");
			Long credentialID = (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID");
			JSONObject storageDetails = new JSONObject();
			storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
			// STORAGE_TYPE is fixed at 1 here, the same value getDriverSettingsForTemplate uses
			// for share-repository storage and distinct from 2, which carries a plain path.
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("SAVE_LOCATION", saveLocation);
			storageDetails.put("IP_ADDRESS", ipAddress);
			storageDetails.put("FQDN", fqdn);
			storageDetails.put("LAST_ACCESS", lastAccess);
			// FILE_NAME is the image name plus the .osdi extension, for example image Win10 gives
			// Win10.osdi.
			storageDetails.put("FILE_NAME", imageName + ".osdi");
			// The credential details array is read by position: 0 is the name, 1 the description
			// and 2 the encryption type, which is parsed as an int for ENC_TYPE.
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
			// The managed domain is found through ManagedDomainCredentialRel on the repository
			// credential; its NetBIOS name becomes DOMAIN_NAME.
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			String computerName = "";
			// Host name is the part of the UNC path between the leading "\\" and the next "\"
			if (saveLocation.indexOf("\\", 2) == -1)
			{
				// No backslash from index 2 onward: everything after the leading pair is the host,
				// for example \\fileserver gives fileserver.
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
			}
			else
			{
				// Otherwise the host ends at the first backslash from index 2 onward, for example
				// \\fileserver\images gives fileserver (indexes 2 to 12).
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
			}
			storageDetails.put("ID", credentialID);
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", computerName);
			storageDetails.put("NAME", credentialDetails[0]);
			storageDetails.put("DESCRIPTION", credentialDetails[1]);
			storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));

			return storageDetails;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getStorageDetailsForImage", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get ImagedComputerDetails
	 * @param imageDO
	 * @return
	 * @throws Exception
	 */
	public JSONObject getImagedComputerDetailsForImage(DataObject imageDO) throws Exception {
		// Copies the captured machine's processor, OS architecture, version, product type, suite
		// mask and build fields from the first OSDResource row of the image, passing values
		// through without conversion.
		try {
			JSONObject imagedComputerDetails = new JSONObject();
			imagedComputerDetails.put("PROCESSOR_ARCHITECTURE", imageDO.getFirstValue("OSDResource", "PROCESSOR_ARCHITECTURE"));
			imagedComputerDetails.put("OS_ARCHITECTURE", imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE"));
			imagedComputerDetails.put("MAJOR_VERSION", imageDO.getFirstValue("OSDResource", "MAJOR_VERSION"));
			imagedComputerDetails.put("MINOR_VERSION", imageDO.getFirstValue("OSDResource", "MINOR_VERSION"));
			imagedComputerDetails.put("PRODUCT_TYPE", imageDO.getFirstValue("OSDResource", "PRODUCT_TYPE"));
			imagedComputerDetails.put("SUITE_MASK", imageDO.getFirstValue("OSDResource", "SUITE_MASK"));
			imagedComputerDetails.put("BUILD_NUMBER", imageDO.getFirstValue("OSDResource", "BUILD_NUMBER"));
			return imagedComputerDetails;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getImagedComputerDetailsForImage", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get DeploymentSettings
	 * @param templateID
	 * @param templateRow
	 * @param imageDO
	 * @param osdTaskId
	 * @param remoteOfficeID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getDeploymentSettingsForTemplate(Long templateID, Row templateRow, DataObject imageDO, Long osdTaskId, Long remoteOfficeID) throws Exception {
		
		// Assembles four sections. The network preference comes from the task's saved settings
		// when osdTaskId is positive, otherwise from the fixed defaults; osdTaskId is unboxed for
		// the comparison, so it must not be null.
		try {
			JSONObject deploymentSettingsObj = new JSONObject();
			deploymentSettingsObj.put("TargetDiskSettings", getTargetSettingsForTemplate(templateRow));

			if (osdTaskId > 0) {
				deploymentSettingsObj.put("NetworkPreference", getNetworkPreferenceForTaskTemplate(osdTaskId));
			}
			else {
				deploymentSettingsObj.put("NetworkPreference", getNetworkPreferenceForTemplate());
			}
			deploymentSettingsObj.put("ImageSettings", getImageSettingsForImage(imageDO));
			deploymentSettingsObj.put("PostDeploymentSettings", getPostDeploymentSettingsForTemplate(templateID, imageDO, remoteOfficeID));
			return deploymentSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentSettingsForTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get TargetSettings details for Template
	 * @param templateRow
	 * @return
	 * @throws Exception
	 */
	public JSONObject getTargetSettingsForTemplate(Row templateRow) throws Exception {
		// Turns the Boolean TARGET_DISK_ADJUSTMENT into the strings yes or no; DEPLOYMENT_TYPE and
		// DISK_STYLE_ACTION pass through unchanged under the IS_DISK_ERASE and
		// DISK_STYLE_CONVERSION keys. Both casts require non-null columns.
		try {
			int targetDisk = (Integer) templateRow.get("TARGET_DISK");
			boolean targetDiskAdjustment = (Boolean) templateRow.get("TARGET_DISK_ADJUSTMENT");
			String doDiskAdjustment="no";
			if (targetDiskAdjustment == true) {
				doDiskAdjustment = "yes";
			}

			JSONObject targetSettingsObj = new JSONObject();
			targetSettingsObj.put("DISK_NUMBER", targetDisk);
			targetSettingsObj.put("DISK_ADJUSTMENT", doDiskAdjustment);
			targetSettingsObj.put("IS_DISK_ERASE", templateRow.get("DEPLOYMENT_TYPE"));
			targetSettingsObj.put("DISK_STYLE_CONVERSION", templateRow.get("DISK_STYLE_ACTION"));
			return targetSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getTargetSettingsFotTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get NetworkPreference details for Template
	 * @return
	 * @throws Exception
	 */
	public JSONObject getNetworkPreferenceForTemplate() throws Exception {
		// Fallback preference, also returned by getNetworkPreferenceForTaskTemplate when a task
		// has no saved settings; the values are literals, so each call returns a new, equal
		// object.
		try {
			JSONObject networkPreferenceObj = new JSONObject();
			networkPreferenceObj.put("TRANSFER_MODE", "unicast");
			networkPreferenceObj.put("BANDWIDTH",1024L);
			return networkPreferenceObj;
			
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get NetworkPreference details for Task Template
	 * @param osdTaskId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getNetworkPreferenceForTaskTemplate(Long osdTaskId) throws Exception {
		// Maps the task's BROADCAST setting to a transfer mode: 1 unicast, 2 multicast, any other
		// value share. Only multicast adds address, port, topic filter and rate. An empty settings
		// JSON falls back to the template defaults, so this method never returns an object without
		// TRANSFER_MODE.
		try {
			JSONObject networkPreferenceObj = new JSONObject();
			JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskId);
			if(taskSettingsJSON.length() > 0){
				int broadCastValue = Integer.parseInt(taskSettingsJSON.get("BROADCAST").toString());
				String transferMode = "";
				if(broadCastValue == 1) {
					transferMode = "unicast";
				}
				else if(broadCastValue == 2) {
					transferMode = "multicast";
				}
				else {
					transferMode = "share";
				}
				networkPreferenceObj.put("TRANSFER_MODE", transferMode);
				// BANDWIDTH carries the task's configured bandwidth, unlike the default of
				// 1024.
				networkPreferenceObj.put("BANDWIDTH",taskSettingsJSON.get("BANDWIDTH"));
				if (broadCastValue == 2) {
					// Multicast needs the IP address reserved for this task; port 20001, topic
					// prefix osd- and rate 200000 are fixed literals shared by every multicast
					// task.
					networkPreferenceObj.put("IP_ADDRESS", OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskId));
					networkPreferenceObj.put("PORT_NUMBER", 20001);
					networkPreferenceObj.put("TOPIC_FILTER","osd-");
					networkPreferenceObj.put("TRANSFER_RATE",200000);
				}
			}
			else {
				networkPreferenceObj = getNetworkPreferenceForTemplate();
			}
			return networkPreferenceObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get ImageSettings details
	 * @param imageDO
	 * @return
	 * @throws Exception
	 */
	public JSONObject getImageSettingsForImage(DataObject imageDO) throws Exception {
		// Starts from medium compression and normal CPU priority and overrides them only for codes
		// 1, 2 or 3 found in OSImagingAttributes, so an unknown code or a missing row keeps the
		// defaults. The values sent are localized message strings, not codes. IMAGE_PASSWORD is
		// always sent empty.
		try {
			String protection = "";
			String compression = I18N.getMsg("osd.common.MEDIUM");
			String cpuPriority = I18N.getMsg("osd.common.NORMAL");
			if(imageDO.containsTable("OSImagingAttributes")){
				// getRow with only a table name returns the first OSImagingAttributes row; both
				// codes are unboxed to int and must be non-null.
				Row imageSettingsRow = imageDO.getRow("OSImagingAttributes");
				int compressionType = (int) imageSettingsRow.get("COMPRESSION_TYPE");
				if(compressionType == 1) {
					compression = I18N.getMsg("osd.common.LOW");
				}
				else if(compressionType == 2) {
					compression = I18N.getMsg("osd.common.MEDIUM");
				}
				else if(compressionType == 3) {
					compression = I18N.getMsg("osd.common.HIGH");
				}
				
				int cpuPriorityType = (int)imageSettingsRow.get("CPU_PRIORITY");
				if(cpuPriorityType == 1){
					cpuPriority = I18N.getMsg("osd.common.LOW");
				}
				else if(cpuPriorityType == 2){
					cpuPriority = I18N.getMsg("osd.common.NORMAL");
				}
				else if(cpuPriorityType == 3){
					cpuPriority = I18N.getMsg("osd.common.HIGH");
				}
			}
			JSONObject imageSettingsObj = new JSONObject();
			imageSettingsObj.put("IMAGE_PASSWORD", protection);
			imageSettingsObj.put("IMAGE_COMPRESSION", compression);
			imageSettingsObj.put("IMAGE_CPU_PRIORITY", cpuPriority);
			return imageSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getImageSettingsForImage", e);
			throw e;
		}
	}

	
	/**
	 * Reads the template's post-deployment actions once and turns each present side table into a
	 * payload section. postDeploymentExists records whether any machine, OU, user, package or
	 * user-profile step is configured, and gates both DriverSettings and DO_POST_DEPLOYMENT
	 * further down.
	 */
	public JSONObject getPostDeploymentSettingsForTemplate(final Long templateID, final DataObject imageDO, final Long remoteOfficeID) throws Exception {
        try {
            final DataObject postDeploymentDO = this.getPostDeploymentDO(templateID);
            final int machineAction =  (int) postDeploymentDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION");
            final int generateSID = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());
            final Object sidObject = postDeploymentDO.getFirstValue("PostDeploymentActions", "SET_SID");
            // A null SET_SID is sent as the placeholder --, the same marker used for missing
            // values elsewhere in this class.
            final String sid = (sidObject != null) ? sidObject.toString() : "--";
            final int computerSettingOverride = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
            final int isManualComputerNameEnabled = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
            Boolean postDeploymentExists = false;
            final JSONObject postDeploymentSettingsObj = new JSONObject();
            // Stored MACHINE_ACTION 1 is sent as OSDConstants.LONG_TWO and 2 as LONG_ONE, so the
            // payload codes are swapped relative to the stored ones; any other action omits
            // AFTER_DEPLOYMENT entirely.
            if (machineAction == 1) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", OSDConstants.LONG_TWO);
            }
            else if (machineAction == 2) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", OSDConstants.LONG_ONE);
            }
            postDeploymentSettingsObj.put("COMP_SETTING_OVERRIDE", computerSettingOverride);
            postDeploymentSettingsObj.put("IS_MANUAL_COMPUTER_NAME_ENABLED", isManualComputerNameEnabled);
            // The manual-name wait time and AD-check flag come from cache slot 2 and are both sent
            // only when the wait time is cached; the wait time is parsed as a long.
            if (ApiFactoryProvider.getCacheAccessAPI().getCache("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", 2) != null) {
                postDeploymentSettingsObj.put("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", Long.parseLong(ApiFactoryProvider.getCacheAccessAPI().getCache("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", 2).toString()));
                postDeploymentSettingsObj.put("IS_AD_CHECK_ENABLED", Boolean.parseBoolean(ApiFactoryProvider.getCacheAccessAPI().getCache("IS_AD_CHECK_ENABLED", 2).toString()));
            }
            postDeploymentSettingsObj.put("SecurityAttributes", this.getSecurityAttributesForTemplate(generateSID, sid));
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                postDeploymentExists = true;
                // Passing null for domainName makes getMachineSettingsForTemplate take the
                // computer name and domain from the template's TargetComputerDetails row.
                postDeploymentSettingsObj.put("MachineSettings", this.getMachineSettingsForTemplate(postDeploymentDO, imageDO, null));
            }
            if (postDeploymentDO.containsTable("DomainOU")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("DomainOU", this.getOUDetailsForTemplate(postDeploymentDO));
            }
            if (postDeploymentDO.containsTable("DeploymentUsers") || postDeploymentDO.containsTable("DomainUserAccounts")) {
                postDeploymentExists = true;
                // isDomainMismatch false, so both local and domain accounts are included.
                postDeploymentSettingsObj.put("UserAccounts", this.getUserAccountsForTemplate(postDeploymentDO, false));
            }
            if (postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                postDeploymentExists = true;
                // Package type -1 keeps packages of every type, and the package base URL is built
                // for OSDConstants.LOCAL_OFFICE here, not for remoteOfficeID.
                postDeploymentSettingsObj.put("OSDPackages", this.getPackagesForTemplate(postDeploymentDO, -1, OSDConstants.LOCAL_OFFICE));
            }
            // USER_MIGRATION_STATE is 1 when any user-profile mapping exists for the template,
            // else 0.
            if (postDeploymentDO.containsTable("UserProfileToTemplateRel")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("USER_MIGRATION_STATE", 1);
            }
            else {
                postDeploymentSettingsObj.put("USER_MIGRATION_STATE", 0);
            }
            // Driver settings are sent only when driver install from the deployment machine is
            // enabled, driver installation is not skipped, and at least one other post-deployment
            // step exists.
            if (OSDDriverLibraryUtil.getInstance().isDriverInstallFromDeploymentMachineEnabled() && !OSDDriverLibraryUtil.getInstance().isDriverInstallationSkipped() && postDeploymentExists) {
                postDeploymentSettingsObj.put("DriverSettings", this.getDriverSettingsForTemplate(postDeploymentDO, remoteOfficeID));
            }
            final DataObject deploymentPartitionDO = this.getDeploymentPartitionsDO(templateID);
            // DO_POST_DEPLOYMENT needs both a configured step and at least one template partition
            // whose image partition has PARTITION_TYPE 1; either missing gives false.
            if (deploymentPartitionDO.getRow("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "PARTITION_TYPE"), 1, QueryConstants.EQUAL)) != null && postDeploymentExists) {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", true);
            }
            else {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", false);
            }
            postDeploymentSettingsObj.put("IS_SHOW_PD_STATUS_UI", new OSDCommonService().isPostDeploymentUIEnabled());
            postDeploymentSettingsObj.put("SATA_REGISTRY_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "SATA_REGISTRY_MODE"));
            postDeploymentSettingsObj.put("FIRMWARE_UPDATION_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "FIRMWARE_UPDATION_MODE"));
            postDeploymentSettingsObj.put("DELETE_OLD_USERS", this.deleteExistingUserAccounts(templateID));
            // Package types 2 and 1 are probed separately; getCurrentPostDeploymentRemarks labels
            // type 1 packages as driver packages and type 2 as software, matching these two flags.
            postDeploymentSettingsObj.put("IS_SOFTWARE_PACKAGE_CONFIGURED", this.isTemplateContainsPackage(templateID, 2));
            postDeploymentSettingsObj.put("IS_DRIVER_PACKAGE_CONFIGURED", this.isTemplateContainsPackage(templateID, 1));
            // A missing customer parameter defaults to 1; a value that is not numeric throws
            // NumberFormatException, which aborts the whole payload through the outer catch.
            final String isMediaDriverInstallationEnabled = OSDUtil.getInstance().getOSDCustomerParameter("IS_MEDIA_DRIVER_INSTALLATION_ENABLED");
            int isMediaDriverInstallationEnabledValue = 1;
            if (isMediaDriverInstallationEnabled != null) {
                isMediaDriverInstallationEnabledValue = Integer.parseInt(isMediaDriverInstallationEnabled);
            }
            postDeploymentSettingsObj.put("IS_MEDIA_DRIVER_INSTALLATION_ENABLED", isMediaDriverInstallationEnabledValue);
            final String isSIDUpdationInMFTForAllOSEnabled = OSDUtil.getInstance().getOSDCustomerParameter("SID_UPDATION_IN_MFT");
            // SID_UPDATION_IN_MFT defaults to 0 when the customer parameter is absent, the
            // opposite default to the media-driver flag above.
            int SIDUpdationInMFTForAllOS = 0;
            if (isSIDUpdationInMFTForAllOSEnabled != null) {
                SIDUpdationInMFTForAllOS = Integer.parseInt(isSIDUpdationInMFTForAllOSEnabled);
            }
            postDeploymentSettingsObj.put("SID_UPDATION_IN_MFT", SIDUpdationInMFTForAllOS);
            postDeploymentSettingsObj.put("COMPUTER_NAME_TRIM_MODE", DynamicMachineNameUtil.getInstance().getComputerNameTrimMode());
            return postDeploymentSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getPostDeploymentSettingsForTemplate", e);
            throw e;
        }
    }
	
	/**
	 * Reads DELETE_EXISITING_USERS of the template through its string form; any failure, including
	 * a missing template, yields false instead of an exception.
	 */
	public boolean deleteExistingUserAccounts(final Long templateID) {
        try {
            final DataObject templateDetailsDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return Boolean.parseBoolean(templateDetailsDO.getFirstValue("DeploymentTemplate", "DELETE_EXISITING_USERS").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in deleteExistingUserAccounts", e);
            return false;
        }
    }

	/**
	 * Returns the UserAccountsInImage rows of the template's image, or null when the template or
	 * image lookup fails.
	 */
	public DataObject getDeleteUserAccounts(final Long templateID) {
        DataObject dataObject = null;
        try {
            // The Long result is unboxed to long; a failure here lands in the catch and leaves the
            // null result.
            final long imageID = getInstance().getImageIDForTemplateID(templateID);
            final Criteria criteria = new Criteria(Column.getColumn("UserAccountsInImage", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            dataObject = SyMUtil.getPersistence().get("UserAccountsInImage", criteria);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getDeleteUserAccounts", ex);
        }
        return dataObject;
    }

	/**
	 * Wraps the SID request code and SID string as {SID_REQUEST, SID} for the SecurityAttributes
	 * section.
	 */
	public JSONObject getSecurityAttributesForTemplate(final int generateSID, final String sid) throws Exception {
        try {
            final JSONObject securityAttributesObj = new JSONObject();
            securityAttributesObj.put("SID_REQUEST", generateSID);
            securityAttributesObj.put("SID", sid);
            return securityAttributesObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getSecurityAttributesForTemplate", e);
            throw e;
        }
    }

	
	/**
	 * Builds the rename and domain-join section. With domainName null, the target name and domain
	 * ID come from the template's TargetComputerDetails row; with a domain name, the domain is
	 * resolved by name and no computer name or OU is sent. The image's original domain is always
	 * described under OLD_* keys.
	 */
	public JSONObject getMachineSettingsForTemplate(final DataObject postDeploymentDO, final DataObject imageDO, final String domainName) throws Exception {
        try {
            String computerName = "";
            Long domainID = -1L;
            if (domainName == null) {
                final Row machineSettingsRow = postDeploymentDO.getFirstRow("TargetComputerDetails");
                computerName = machineSettingsRow.get("SET_COMPUTER_NAME").toString();
                domainID = (Long)machineSettingsRow.get("SET_DOMAIN_ID");
            }
            else {
                final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                // An unknown domain name gives empty properties, leaving domainID at -1, which
                // skips every new-domain key further down.
                if (!domainProps.isEmpty()) {
                    domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
                }
            }
            final JSONObject machineSettingsObj = new JSONObject();
            final String oldDomainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            final String imagedComputerName = imageDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            final Properties oldDomainProps = DomainHandler.getInstance().getDomainInfo(oldDomainName);
            // When the imaged machine's domain is not known to DomainHandler, the OLD_* keys fall
            // back to the raw domain name with empty controller and admin values.
            if (oldDomainProps != null) {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", oldDomainProps.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", oldDomainProps.get("IS_AD_DOMAIN"));
                // -- is the stored placeholder for a missing value; it is sent as an empty string
                // rather than passed through.
                if (!oldDomainProps.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", oldDomainProps.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", "");
                }
                if (!oldDomainProps.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DC_NAME", oldDomainProps.getProperty("DC_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DC_NAME", "");
                }
                machineSettingsObj.put("OLD_ADMIN_NAME", oldDomainProps.getProperty("USER_NAME"));
                // The stored domain password is encrypted with type 9, the same value sent as
                // ENC_TYPE so the receiver knows how to decrypt it.
                machineSettingsObj.put("OLD_PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(oldDomainProps.getProperty("PASSWORD"), 9));
            }
            else {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", oldDomainName);
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", false);
                machineSettingsObj.put("OLD_DOMAIN_NAME", oldDomainName);
                machineSettingsObj.put("OLD_DC_NAME", "");
                machineSettingsObj.put("OLD_ADMIN_NAME", "");
                machineSettingsObj.put("OLD_PASSWORD", "");
            }
            machineSettingsObj.put("ENC_TYPE", 9);
            // -- means no computer name was set in the template, so both name keys are omitted;
            // with a domain name given, they are omitted as well.
            if (!computerName.equalsIgnoreCase("--") && domainName == null) {
                machineSettingsObj.put("COMPUTER_NETBIOS_NAME", computerName);
                machineSettingsObj.put("COMPUTER_NAME", computerName);
            }
            if (!imagedComputerName.isEmpty()) {
                machineSettingsObj.put("IMAGE_COMPUTER_NAME", imagedComputerName);
            }
            if (domainID != -1L) {
                final Properties domainProps2 = DomainHandler.getInstance().getDomainInfo(domainID);
                machineSettingsObj.put("DOMAIN_NETBIOS_NAME", domainProps2.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("IS_AD_DOMAIN", domainProps2.get("IS_AD_DOMAIN"));
                if (!domainProps2.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("DOMAIN_NAME", domainProps2.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("DOMAIN_NAME", "");
                }
                String dcName = "";
                String dnsServerIP = "";
                if (!domainProps2.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    dcName = domainProps2.getProperty("DC_NAME");
                    try {
                        // DNS_SERVER_IP is the resolved address of the domain controller.
                        // InetAddress.getByName performs a blocking lookup, and a failed lookup is
                        // logged and sent as an empty string instead of failing the payload.
                        dnsServerIP = InetAddress.getByName(dcName).getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        this.osdLogger.log(Level.WARNING, "Unable to reach DomainController...", e);
                        dnsServerIP = "";
                    }
                }
                machineSettingsObj.put("DC_NAME", dcName);
                machineSettingsObj.put("DNS_SERVER_IP", dnsServerIP);
                // A credential chosen in the template overrides the managed domain's stored admin;
                // its password is sent as stored, while the domain's password is encrypted here.
                if (postDeploymentDO != null && postDeploymentDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", postDeploymentDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", postDeploymentDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                else {
                    machineSettingsObj.put("ADMIN_NAME", domainProps2.getProperty("USER_NAME"));
                    machineSettingsObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(domainProps2.getProperty("PASSWORD"), 9));
                }
                // The OU distinguished name is sent only on the template path (domainName null)
                // and only when an OU is mapped.
                if (postDeploymentDO != null && domainName == null && postDeploymentDO.containsTable("DomainOU")) {
                    final String ou = postDeploymentDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME").toString();
                    machineSettingsObj.put("DOMAIN_OU_INFO", ou);
                }
            }
            return machineSettingsObj;
        }
        catch (Exception e2) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMachineSettingsForTemplate", e2);
            throw e2;
        }
    }

	
	/**
	 * Each DomainOU row becomes {"OU": {DOMAIN_OU_ID, OU_LABEL_NAME}}, with both values converted
	 * to strings.
	 */
	public JSONArray getOUDetailsForTemplate(final DataObject postDeploymentDO) throws Exception {
        try {
            final JSONArray ouArray = new JSONArray();
            Iterator<Row> ouIte = postDeploymentDO.getRows("DomainOU");
            while (ouIte.hasNext()) {
                final Row ouRow = ouIte.next();
                final JSONObject ouObj = new JSONObject();
                final JSONObject ouDetailsObj = new JSONObject();
                ouDetailsObj.put("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID").toString());
                ouDetailsObj.put("OU_LABEL_NAME", ouRow.get("OU_LABEL_NAME").toString());
                ouObj.put("OU", ouDetailsObj);
                ouArray.put(ouObj);
            }
            return ouArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getOUDetailsForTemplate", e);
            throw e;
        }
    }
	
	
	/**
	 * Emits local users first, then domain users unless isDomainMismatch is true. Domain users get
	 * an encrypted empty password and carry their domain and DNS names. Both kinds share the
	 * DEPLOYMENT_USER_ID key; for domain accounts it holds DOMAIN_USER_ACCOUNT_ID.
	 */
	public JSONArray getUserAccountsForTemplate(final DataObject postDeploymentDO, final boolean isDomainMismatch) throws Exception {
        try {
            final JSONArray usersArray = new JSONArray();
            Iterator<Row> usersIte = postDeploymentDO.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", userRow.get("DEPLOYMENT_USER_ID").toString());
                userObj.put("USER_NAME", userRow.get("USER_NAME").toString());
                // Local passwords are encrypted with type 9 before sending, matching the ENC_TYPE
                // value in the same object.
                userObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 9));
                userObj.put("GROUP_NAME", userRow.get("GROUP_NAME").toString());
                userObj.put("ENC_TYPE", 9);
                userObj.put("IS_DOMAIN_USER", false);
                userAccountObj.put("UserAccount", userObj);
                usersArray.put(userAccountObj);
            }
            usersIte = postDeploymentDO.getRows("DomainUserAccounts");
            if (!isDomainMismatch) {
                while (usersIte.hasNext()) {
                    final Row userRow = usersIte.next();
                    final JSONObject userAccountObj = new JSONObject();
                    final JSONObject userObj = new JSONObject();
                    userObj.put("DEPLOYMENT_USER_ID", userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                    userObj.put("USER_NAME", userRow.get("USER_ACCOUNT_NAME").toString());
                    userObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt("", 9));
                    userObj.put("GROUP_NAME", userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                    userObj.put("DOMAIN_NAME", userRow.get("DOMAIN_NAME").toString());
                    userObj.put("DOMAIN_DNS_NAME", userRow.get("DOMAIN_DNS_NAME").toString());
                    userObj.put("IS_DOMAIN_USER", true);
                    userObj.put("ENC_TYPE", 9);
                    userAccountObj.put("UserAccount", userObj);
                    usersArray.put(userAccountObj);
                }
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }

	
	/**
	 * With templateOverride 1 the machine's own account settings are tried first; if they give
	 * nothing, or the override is off, the template's accounts are used. Any exception returns
	 * null, so callers must handle null as well as an empty array.
	 */
	public JSONArray getUserAccountsForMachine(final Long machineId, final Long templateId, final boolean isDomainMismatch, final int templateOverride) throws Exception {
        try {
            JSONArray usersArray = (templateOverride == 1) ? this.getUserAccountsForTemplate(machineId) : new JSONArray();
            if (usersArray.isEmpty()) {
                final DataObject postDeploymentDO = this.getPostDeploymentDO(templateId);
                usersArray = this.getUserAccountsForTemplate(postDeploymentDO, isDomainMismatch);
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getMACUserSettings : ", e);
            return null;
        }
    }


	/**
	 * Builds the same account JSON shapes from the per-machine MAC settings instead of a template.
	 * Domain accounts are always included here because there is no mismatch flag.
	 */
	public JSONArray getUserAccountsForTemplate(final Long machineId) throws Exception {
    try {
        final JSONArray usersArray = new JSONArray();
        final DataObject dataObject = this.getSettingsUserAccounts(machineId);
        // getSettingsUserAccounts returns null both for no rows and for errors, and either case
        // gives an empty array here.
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> usersIte = dataObject.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", userRow.get("DEPLOYMENT_USER_ID").toString());
                userObj.put("USER_NAME", userRow.get("USER_NAME").toString());
                userObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 9));
                userObj.put("GROUP_NAME", userRow.get("GROUP_NAME").toString());
                userObj.put("ENC_TYPE", 9);
                userObj.put("IS_DOMAIN_USER", false);
                userAccountObj.put("UserAccount", userObj);
                usersArray.put(userAccountObj);
            }
            usersIte = dataObject.getRows("DomainUserAccounts");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                userObj.put("USER_NAME", userRow.get("USER_ACCOUNT_NAME").toString());
                userObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt("", 9));
                userObj.put("GROUP_NAME", userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                userObj.put("DOMAIN_NAME", userRow.get("DOMAIN_NAME").toString());
                userObj.put("DOMAIN_DNS_NAME", userRow.get("DOMAIN_DNS_NAME").toString());
                userObj.put("IS_DOMAIN_USER", true);
                userObj.put("ENC_TYPE", 9);
                userAccountObj.put("UserAccount", userObj);
                usersArray.put(userAccountObj);
            }
        }
        return usersArray;
       }
       catch (Exception e) {
        this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
        throw e;
      }
    }

    
    /**
     * Loads a machine's MAC settings with its local and domain user mappings, all LEFT joined, so
     * a machine with settings but no users still returns its settings row. Empty results and
     * errors both return null.
     */
    public DataObject getSettingsUserAccounts(final Long machineId) {
        try {
            final SelectQuery selectUserQuery = (SelectQuery)new SelectQueryImpl(new Table("MACToComputerSettings"));
            selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, Join.LEFT_JOIN));
            selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, Join.LEFT_JOIN));
            selectUserQuery.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[] { "DEPLOYMENT_USER_ID" }, new String[] { "DEPLOYMENT_USER_ID" }, Join.LEFT_JOIN));
            selectUserQuery.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[] { "DOMAIN_USER_ACCOUNT_ID" }, new String[] { "DOMAIN_USER_ACCOUNT_ID" }, Join.LEFT_JOIN));
            selectUserQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL, false));
            selectUserQuery.addSelectColumn(new Column((String)null, "*"));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectUserQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            return dataObject;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getSettingsUserAccounts:", (Throwable)e);
            return null;
        }
    }
    
    /**
     * For each template package mapping, starts from a copy of the office's server info JSON and
     * adds package fields, installed file paths and folder size. Mappings whose package row no
     * longer exists are skipped. packageType -1 keeps every package; otherwise only matching types
     * are kept. Exceptions reach the caller because there is no outer catch.
     */
    public JSONArray getPackagesForTemplate(final DataObject postDeploymentDO, final int packageType, final Long remoteOfficeId) throws Exception {
        final JSONArray packageInstances = new JSONArray();
        final Iterator<Row> packageItr = postDeploymentDO.getRows("PackageToTemplateMapping");
        final JSONObject serverInfoJSON = OSDUtil.getInstance().getServerInfoJSON(remoteOfficeId);
        final String baseURL = "http://" + serverInfoJSON.get("SERVER_IP") + ":" + serverInfoJSON.get("PORT");
        final String baseDirectory = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
        while (packageItr.hasNext()) {
            final Row mapRow = packageItr.next();
            final Long packageId = Long.parseLong(mapRow.get("PACKAGE_ID").toString());
            final JSONObject packageObj = new JSONObject();
            // new JSONObject(source, names) copies only the named keys; passing every name gives
            // each package its own copy carrying all server info keys.
            final JSONObject eachPackage = new JSONObject(serverInfoJSON, JSONObject.getNames(serverInfoJSON));
            eachPackage.put("PACKAGE_ID", packageId);
            final DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
            if (packageDO != null && !packageDO.isEmpty()) {
                final Row packageRow = packageDO.getRow("OSDPackage");
                final String packageName = packageRow.get("PACKAGE_NAME").toString();
                eachPackage.put("PACKAGE_NAME", packageName);
                eachPackage.put("PACKAGE_TYPE", packageRow.get("PACKAGE_TYPE"));
                eachPackage.put("INSTALL_COMMAND", packageRow.get("INSTALL_CMD"));
                eachPackage.put("BASE_URL", baseURL);
                // RETURN_CODE_TYPE 1 says a custom success code is configured and sent in
                // RETURN_CODE; 0 says none is.
                if (packageRow.get("RETURN_CODE") != null) {
                    eachPackage.put("RETURN_CODE_TYPE", 1);
                    eachPackage.put("RETURN_CODE", packageRow.get("RETURN_CODE"));
                }
                else {
                    eachPackage.put("RETURN_CODE_TYPE", 0);
                }
                eachPackage.put("PKG_TIMEOUT", packageRow.get("TIMEOUT"));
                // INSTALL_ORDER is looked up by this mapping's ID only when order rows were
                // joined; the value is parsed through its string form.
                if (postDeploymentDO.containsTable("PackageInstallOrder")) {
                    final Long pkgMapId = Long.parseLong(mapRow.get("PACKAGE_MAPPING_ID").toString());
                    eachPackage.put("INSTALL_ORDER", (Object)Long.parseLong(postDeploymentDO.getValue("PackageInstallOrder", "PACKAGE_INSTALL_ORDER", new Criteria(Column.getColumn("PackageInstallOrder", "PACKAGE_MAPPING_ID"), pkgMapId, QueryConstants.EQUAL)).toString()));
                }
                final Iterator<Row> fileRows = OSDPackage.getInstance().getIncludedFilesForPackage(packageId).getRows("OSDPackageSourceURL");
                final JSONArray filesIncluded = new JSONArray();
                while (fileRows.hasNext()) {
                    // Per-file try: one bad URL row is printed and skipped without dropping the
                    // package.
                    try {
                        final Row fileRow = fileRows.next();
                        // Backslashes become forward slashes so the paths can be appended to
                        // BASE_URL, for example pkg\setup.exe gives pkg/setup.exe.
                        filesIncluded.put(fileRow.get("URL").toString().replaceAll("\\\\", "/"));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                eachPackage.put("INSTALL_FILES", filesIncluded);
                // The package folder is the HTTP repository base directory plus PACKAGE_PATH,
                // joined with a backslash.
                final String path = baseDirectory + "\\" + packageRow.get("PACKAGE_PATH").toString();
                eachPackage.put("PACKAGE_SIZE", OSDUtil.getInstance().getFolderSize(path, OSDPackageUtil.getInstance().getPackageFileNames(packageId)));
                // The type filter runs last; a mismatching package is dropped after its size and
                // file list were computed.
                if (packageType != eachPackage.getInt("PACKAGE_TYPE") && packageType != -1) {
                    continue;
                }
                this.osdLogger.log(Level.INFO, "found match:{0} check type:{1}", new Object[] { packageType, eachPackage.get("PACKAGE_TYPE") });
                packageObj.put("Packages", eachPackage);
                packageInstances.put(packageObj);
            }
        }
        return packageInstances;
    }
    
    /**
     * Two sources. When driver install from the deployment machine is enabled, every
     * DriverRepository and every DriverLibrary with LIBRARY_USE 1 mapped to the office is listed;
     * otherwise the DriverRepository rows present in postDeploymentDO are used. Both paths fill
     * the same Drivers array shape.
     */
    public JSONObject getDriverSettingsForTemplate(final DataObject postDeploymentDO, final Long remoteOfficeID) throws Exception {
        try {
            final JSONObject driverSettingsObj = new JSONObject();
            final JSONArray driverDetails = new JSONArray();
            if (OSDDriverLibraryUtil.getInstance().isDriverInstallFromDeploymentMachineEnabled()) {
                final Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
                SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("DriverRepository"));
                selectQuery.addJoin(new Join("DriverRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(new Column((String)null, "*"));
                selectQuery.setCriteria(remoteOfficeCriteria);
                DataObject driverDO = SyMUtil.getPersistence().get(selectQuery);
                Iterator<Row> driversIte = driverDO.getRows("DriverRepository");
                this.constructDriverSettingsJSON(driversIte, true, driverDetails);
                selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("DriverLibrary"));
                // A library reaches ShareRepository and the office relation through the same
                // LIBRARY_ID, so the library's ID is also its share repository ID.
                selectQuery.addJoin(new Join("DriverLibrary", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                selectQuery.addJoin(new Join("DriverLibrary", "ShareRepoToBranchOfficeRel", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                selectQuery.addSelectColumn(new Column((String)null, "*"));
                selectQuery.setCriteria(remoteOfficeCriteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL)));
                driverDO = SyMUtil.getPersistence().get(selectQuery);
                // Rows are taken from the joined ShareRepository table, which carries the
                // SHARE_REPOSITORY_ID that constructDriverSettingsJSON reads.
                driversIte = driverDO.getRows("ShareRepository");
                this.constructDriverSettingsJSON(driversIte, false, driverDetails);
                driverSettingsObj.put("Drivers", driverDetails);
            }
            else {
                final Iterator<Row> driversIte = postDeploymentDO.getRows("DriverRepository");
                while (driversIte.hasNext()) {
                    final Row driverRow = driversIte.next();
                    final int storageType = (int)driverRow.get("STORAGE_TYPE");
                    final JSONObject driverObj = new JSONObject();
                    final JSONObject storageDetails = new JSONObject();
                    storageDetails.put("STORAGE_TYPE", storageType);
                    // Storage type 2 sends a plain path; type 1 sends a share repository with
                    // credential and domain details; any other type sends only STORAGE_TYPE.
                    if (storageType == 2) {
                        storageDetails.put("SAVE_LOCATION", driverRow.get("PATH"));
                    }
                    else if (storageType == 1) {
                        final Long shareRepositoryID = (Long)driverRow.get("SHARE_REPOSITORY_ID");
                        final Row shareRepositoryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getRow("ShareRepository");
                        final String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                        final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                        storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
                        storageDetails.put("SAVE_LOCATION", saveLocation);
                        storageDetails.put("FILE_NAME", "");
                        final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                        final Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
                        final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                        String computerName = "";
                        // Host name is taken from the UNC location the same way as in
                        // getStorageDetailsForImage: \\server\share gives server.
                        if (saveLocation.indexOf("\\", 2) == -1) {
                            computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                        }
                        else {
                            computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                        }
                        storageDetails.put("ID", credentialID);
                        storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                        storageDetails.put("COMPUTER_NAME", computerName);
                        storageDetails.put("NAME", credentialDetails[0]);
                        storageDetails.put("DESCRIPTION", credentialDetails[1]);
                        storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
                    }
                    driverObj.put("STORAGE_DETAILS", storageDetails);
                    driverDetails.put(driverObj);
                }
                driverSettingsObj.put("Drivers", driverDetails);
            }
            return driverSettingsObj;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getDriverSettingsForTemplate", ex);
            throw ex;
        }
    }
    
    /**
     * Appends one STORAGE_DETAILS entry per row to driverDetails, always with storage type 1,
     * resolving each repository, credential and managed domain. An exception stops the loop but
     * keeps entries already added and is not rethrown, so the caller may get a partial list.
     */
    private void constructDriverSettingsJSON(final Iterator<Row> driversIte, final boolean isDriverRepository, final JSONArray driverDetails) {
        try {
            while (driversIte.hasNext()) {
                final Row driverRow = driversIte.next();
                final int storageType = 1;
                final JSONObject driverObj = new JSONObject();
                final JSONObject storageDetails = new JSONObject();
                storageDetails.put("STORAGE_TYPE", storageType);
                final Long shareRepositoryID = isDriverRepository ? ((Long)driverRow.get("SHARE_REPOSITORY_ID")) : ((Long)driverRow.get("SHARE_REPOSITORY_ID"));
                final Row shareRepositoryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getRow("ShareRepository");
                final String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
                storageDetails.put("SAVE_LOCATION", saveLocation);
                storageDetails.put("FILE_NAME", "");
                final String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                final String fqdn = shareRepositoryRow.get("FQDN").toString();
                final int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
                storageDetails.put("IP_ADDRESS", ipAddress);
                storageDetails.put("FQDN", fqdn);
                storageDetails.put("LAST_ACCESS", lastAccess);
                final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                final Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
                final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                if (saveLocation.indexOf("\\", 2) == -1) {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                }
                else {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                }
                storageDetails.put("ID", credentialID);
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", computerName);
                storageDetails.put("NAME", credentialDetails[0]);
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
                driverObj.put("STORAGE_DETAILS", storageDetails);
                driverDetails.put(driverObj);
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in constructDriverSettingsJSON : ", ex);
        }
    }
    
    /**
     * Find-or-create: the candidate row's four columns act as the lookup, so an identical domain,
     * user and group combination reuses the existing DOMAIN_USER_ACCOUNT_ID instead of adding a
     * duplicate. The ID of a new row is read from the DataObject that add returns.
     */
    public Long addDomainUserAccount(final Hashtable<String, Object> userHash, final Long domainID) throws Exception {
        try {
            final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
            final Row domainAccountRow = new Row("DomainUserAccounts");
            domainAccountRow.set("DOMAIN_NAME", domainDO.getFirstValue("Resource", "NAME"));
            domainAccountRow.set("DOMAIN_DNS_NAME", domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME"));
            domainAccountRow.set("USER_ACCOUNT_NAME", userHash.get("USER_NAME"));
            domainAccountRow.set("USER_ACCOUNT_GROUP_NAME", userHash.get("GROUP_NAME"));
            // get with a Row matches rows whose columns equal the values set in the candidate row.
            DataObject domainAccountDO = SyMUtil.getPersistence().get("DomainUserAccounts", domainAccountRow);
            if (domainAccountDO.isEmpty()) {
                domainAccountDO = SyMUtil.getPersistence().constructDataObject();
                domainAccountDO.addRow(domainAccountRow);
                domainAccountDO = SyMUtil.getPersistence().add(domainAccountDO);
            }
            return (Long)domainAccountDO.getFirstValue("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID");
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception while creating domain user account", ex);
            throw ex;
        }
    }
    
    /**
     * Loads every template, finds the UNIQUE_TEMPLATE_ID of the given one, and returns the
     * TEMPLATE_IDs sharing it, including the given ID. Example: templates 4, 9 and 12 with unique
     * ID 3 give [4, 9, 12] in DataObject order.
     */
    public List<Long> getAllTemplateVersions(final Long templateID) throws Exception {
        try {
            final List<Long> previousTemplates = new ArrayList<Long>();
            final DataObject templateDO = this.getDeploymentTemplateDO(null);
            final Long uniqueTemplateID = (Long)templateDO.getValue("DeploymentTemplate", "UNIQUE_TEMPLATE_ID", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            final Criteria previousTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "UNIQUE_TEMPLATE_ID"), uniqueTemplateID, QueryConstants.EQUAL);
            final Iterator<Row> previousTemplateIte = templateDO.getRows("DeploymentTemplate", previousTemplateCriteria);
            while (previousTemplateIte.hasNext()) {
                final Row previousTemplateRow = previousTemplateIte.next();
                previousTemplates.add((Long)previousTemplateRow.get("TEMPLATE_ID"));
            }
            return previousTemplates;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught Exception in getAllTemplateVersions...", ex);
            throw ex;
        }
    }
    
    /**
     * Returns DeploymentUsers rows for the criteria; DataAccessException is logged and rethrown.
     */
    public DataObject getDeploymentUsersDO(final Criteria userCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("DeploymentUsers", userCriteria);
        }
        catch (DataAccessException ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getDeploymentUsersDO", (Throwable)ex);
            throw ex;
        }
    }
    
    /**
     * Returns UserAccountsInImage rows for the criteria; any exception is logged and rethrown.
     */
    public DataObject getUserAccountInImageDO(final Criteria criteria) throws Exception {
        try {
            final DataObject userAccountInImageDO = SyMUtil.getPersistence().get("UserAccountsInImage", criteria);
            return userAccountInImageDO;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountInImageDO", ex);
            throw ex;
        }
    }
    
    /**
     * Reads TEMPLATE_NAME of the first matching template; an unknown ID throws, and the exception
     * is logged and rethrown.
     */
    public String getTemplateName(final Long templateID) throws Exception {
        try {
            final Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
            final DataObject templateDO = getInstance().getDeploymentTemplateDO(templateCriteria);
            return templateDO.getFirstRow("DeploymentTemplate").get("TEMPLATE_NAME").toString();
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting templateName : " + ex);
            throw ex;
        }
    }
    
    /**
     * Counts DeployedMachines rows with LIVE_STATUS 1 and the given MACHINE_TYPE.
     */
    public int getDeployedTargetsCount(final int machineType) throws Exception {
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), 1, QueryConstants.EQUAL);
        deployedMACCrit = deployedMACCrit.and(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL);
        final DataObject dataObject = SyMUtil.getPersistence().get("DeployedMachines", deployedMACCrit);
        return dataObject.size("DeployedMachines");
    }
    
    /**
     * Validates each identifier and registers only the valid ones; invalid ones map to -1. The
     * service tag key is SERIVCE_TAG_ID, the same key addDeployedMachines reads.
     */
    public Hashtable<String, Long> getDeployedMachines(final String macAddress, final String serviceTag, final String diskDriveSerialNumber) throws Exception {
        final boolean isServiceTagValid = OSDUtil.getInstance().isValidServiceTag(serviceTag);
        final boolean isMacAddressValid = OSDUtil.getInstance().isValidMacAddress(macAddress);
        final boolean isDiskDriveSerialNumberValid = OSDUtil.getInstance().isValidDiskDriveSerialNumber(diskDriveSerialNumber);
        final Long serviceTagId = isServiceTagValid ? this.addDeployedServiceTag(serviceTag) : -1L;
        final Long macAddressId = isMacAddressValid ? this.addDeployedMACAddress(macAddress) : -1L;
        final Long diskDriveSerialNumberId = isDiskDriveSerialNumberValid ? this.addDeployedDiskDriveSerialNumber(diskDriveSerialNumber) : -1L;
        final Hashtable<String, Long> machineDetails = new Hashtable<String, Long>();
        machineDetails.put("MAC_ADDRESS_ID", macAddressId);
        machineDetails.put("SERIVCE_TAG_ID", serviceTagId);
        machineDetails.put("DISK_DRIVE_SERIAL_NUMBER_ID", diskDriveSerialNumberId);
        return machineDetails;
    }
    
    /**
     * Find-or-create on DeployedMACAddresses; returns the existing or newly added MAC_ADDRESS_ID,
     * reading the new ID back from the DataObject passed to add.
     */
    public Long addDeployedMACAddress(final String deployedMAC) throws Exception {
        try {
            this.osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", deployedMAC);
            final DataObject deployedMACAddressDO = SyMUtil.getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), deployedMAC, QueryConstants.EQUAL, false));
            final Long macAddressId;
            if (deployedMACAddressDO.isEmpty()) {
                this.osdLogger.log(Level.INFO, "Adding MAC address : {0}", deployedMAC);
                final Row deployedMACAddress = new Row("DeployedMACAddresses");
                deployedMACAddress.set("MAC_ADDRESS", deployedMAC);
                final DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedMACAddress);
                SyMUtil.getPersistence().add(dataObject);
                macAddressId = Long.parseLong(dataObject.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
            }
            else {
                macAddressId = Long.parseLong(deployedMACAddressDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
            }
            return macAddressId;
        }
        catch (DataAccessException ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", (Throwable)ex);
            throw ex;
        }
    }

    /**
     * Find-or-create on ServiceTag, following the same pattern as addDeployedMACAddress; returns
     * the existing or new SERIVCE_TAG_ID.
     */
    public Long addDeployedServiceTag(String deployedServiceTag)throws Exception
    {
        Long serviceTagId=null;

        try {
            //Check and Add ServiceTag
            osdLogger.log(Level.INFO, "Going to check and add ServiceTag: {0}", new Object[]{deployedServiceTag});
            DataObject deployedServiceTagDO = SyMUtil.getPersistence().get("ServiceTag", new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"), deployedServiceTag, QueryConstants.EQUAL,false));

            if (deployedServiceTagDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding ServiceTag : {0}", new Object[]{deployedServiceTag});
                Row deployedServiceTagRow = new Row("ServiceTag");
                deployedServiceTagRow.set("SERVICE_TAG", deployedServiceTag);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedServiceTagRow);
                SyMUtil.getPersistence().add(dataObject);
                serviceTagId = Long.parseLong(dataObject.getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString());
            }else{
                serviceTagId =Long.parseLong(deployedServiceTagDO.getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString());                
            }

        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedServiceTag() : ",e);
            throw e;
        }
        return serviceTagId;
    }

    /**
     * Find-or-create on DiskDriveSerialNumber; returns the existing or new
     * DISK_DRIVE_SERIAL_NUMBER_ID.
     */
    public Long addDeployedDiskDriveSerialNumber(String deployedDiskDriveSerialNumber)throws Exception
    {
        Long diskDriveSerialNumberId=null;

        try {
            //Check and Add DiskDriveSerialNumber
            osdLogger.log(Level.INFO, "Going to check and add DiskDriveSerialNumber : {0}", new Object[]{deployedDiskDriveSerialNumber});
            DataObject deployedDiskDriveSerialNumberDO = SyMUtil.getPersistence().get("DiskDriveSerialNumber", new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER"), deployedDiskDriveSerialNumber, QueryConstants.EQUAL,false));

            if (deployedDiskDriveSerialNumberDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding DiskDriveSerialNumber : {0}", new Object[]{deployedDiskDriveSerialNumber});
                Row deployedDiskDriveSerialNumberRow = new Row("DiskDriveSerialNumber");
                deployedDiskDriveSerialNumberRow.set("DISK_DRIVE_SERIAL_NUMBER", deployedDiskDriveSerialNumber);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedDiskDriveSerialNumberRow);
                SyMUtil.getPersistence().add(dataObject);
                diskDriveSerialNumberId = Long.parseLong(dataObject.getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID").toString());
            }else{
                diskDriveSerialNumberId =Long.parseLong(deployedDiskDriveSerialNumberDO.getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID").toString());
            }
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedDiskDriveSerialNumber() : ",e);
            throw e;
        }
        return diskDriveSerialNumberId;
    }

    /**
     * Registers the identifiers, then looks the machine up by MAC address ID only, so service tag
     * and disk serial never decide the match. A new machine stores all three IDs with status and
     * type; an existing one only has its service tag replaced when a valid one was given.
     */
    public Long addDeployedMachines(String deployedMAC, String deployedServiceTag, String deployedDiskDriveSerialNumber, int status,int machineType) throws Exception
    {
        Long machineId = null;
        try {
            Hashtable<String,Long> machineDetails=getDeployedMachines(deployedMAC, deployedServiceTag,deployedDiskDriveSerialNumber);
            // -1 from getDeployedMachines becomes null so the reference columns are stored empty
            // rather than as -1.
            Long macAddressId=machineDetails.get("MAC_ADDRESS_ID")!=-1?machineDetails.get("MAC_ADDRESS_ID"):null;
            Long serviceTagId= machineDetails.get("SERIVCE_TAG_ID")!=-1?machineDetails.get("SERIVCE_TAG_ID"):null;
            Long diskDriveSerialNumberId= machineDetails.get("DISK_DRIVE_SERIAL_NUMBER_ID")!=-1?machineDetails.get("DISK_DRIVE_SERIAL_NUMBER_ID"):null;

            //Adding or Updating deployedMachines
            osdLogger.log(Level.INFO, "Going to check and add MAC address: {0} Serial Number : {1} DiskDriveSerialNumber {2} ", new Object[]{deployedMAC, deployedServiceTag,deployedDiskDriveSerialNumber});
            Criteria deployedMachinesCriteria= new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            DataObject deployedMachinesDO= OSDUtil.getInstance().getDeployedMachinesDO(deployedMachinesCriteria);

            if (deployedMachinesDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding new machine : MacAddress {0} ServiceTag {1} DiskDriveSerialNumber {2} ", new Object[]{deployedMAC, deployedServiceTag,deployedDiskDriveSerialNumber});
                Row deployedMachines = new Row("DeployedMachines");
                deployedMachines.set("MAC_ADDRESS_ID", macAddressId);
                deployedMachines.set("SERIVCE_TAG_ID", serviceTagId);
                deployedMachines.set("DISK_DRIVE_SERIAL_NUMBER_ID", diskDriveSerialNumberId);
                deployedMachines.set("LIVE_STATUS", status);
                deployedMachines.set("MACHINE_TYPE", machineType);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedMachines);
                SyMUtil.getPersistence().add(dataObject);
                machineId=Long.parseLong(dataObject.getFirstValue("DeployedMachines", "MACHINE_ID").toString());
            }else{
                //updating service tag of the existing machine
                if(serviceTagId!=null){
                    osdLogger.log(Level.INFO, "updating service tag ");
                    Row machineRow= deployedMachinesDO.getFirstRow("DeployedMachines");
                    machineRow.set("SERIVCE_TAG_ID", serviceTagId);
                    deployedMachinesDO.updateRow(machineRow);
                    SyMUtil.getPersistence().update(deployedMachinesDO);
                }
                machineId=Long.parseLong(deployedMachinesDO.getFirstValue("DeployedMachines", "MACHINE_ID").toString());
            }
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMachines() : ",e);
            throw e;
        }
        return machineId;
    }

    /**
     * Moves a machine to OSDConstants.NON_COMMITTED_TARGETS unless it is already retired, in which
     * case it stays retired. Errors are logged at SEVERE and swallowed.
     */
    public void releaseLicenses(Long deployedMachineId) throws Exception {

        try {
            DataObject dataObject=OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),deployedMachineId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMachines=dataObject.getFirstRow("DeployedMachines");
                if(Integer.parseInt(deployedMachines.get("LIVE_STATUS").toString())!= OSDConstants.TARGET_RETIRED_STATUS){
                    deployedMachines.set("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                }
                // The row is written back even when its status did not change.
                dataObject.updateRow(deployedMachines);
                SyMUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    /**
     * Looks the machine up by MAC address ID, marks it retired, then records an event-log entry
     * (event 10076 with the MAC as message argument) and a one-line audit record. The result must
     * include the DeployedMACAddresses row, which is read after the update.
     */
    public void retireLicenses(Long deployedMacAddressId,String user) throws Exception {

        try {
            DataObject dataObject=OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMACAddresses","MAC_ADDRESS_ID"),deployedMacAddressId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMachines=dataObject.getFirstRow("DeployedMachines");
                if(Integer.parseInt(deployedMachines.get("LIVE_STATUS").toString())!= OSDConstants.TARGET_RETIRED_STATUS){
                    deployedMachines.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
                }
                dataObject.updateRow(deployedMachines);
                SyMUtil.getPersistence().update(dataObject);
                Row deployedMacAddress=dataObject.getFirstRow("DeployedMACAddresses");
                String macAddress=deployedMacAddress.get("MAC_ADDRESS").toString();
                String i18nKey="osd.license.TARGET_RETIRED";
                Object i18nArgs = macAddress;//No I18N
                DCEventLogUtil.getInstance().addEvent(10076,user,null,i18nKey,i18nArgs,false, CustomerInfoUtil.getInstance().getCustomerId());
                osdImageDeploymentOneLineLogger.log(Level.INFO, "MacAddressID : {0} | MAC Address : {1} | Status : MAC Address retired ", new Object[]{deployedMacAddressId,macAddress});
            }
            
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }


    /**
     * Updates LIVE_STATUS of the machine owning the given MAC address and leaves retired machines
     * as they are. Nothing is created when the MAC or the machine is unknown; only the MAC address
     * selects the machine.
     */
    public void updateDeployedMachinesStatus(String deployedMAC, String deployedSerialNumber, String deployedDiskDriveSerialNumber, int status) throws Exception {

        try {
            osdLogger.log(Level.INFO, "Going to check and update or add status for MAC address : {0} and Serial Number : {1} ", new Object[]{deployedMAC, deployedSerialNumber});
            DataObject dataObjectMacAddress= OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"),deployedMAC, QueryConstants.EQUAL));

            if(!dataObjectMacAddress.isEmpty()){
                Row deployedMACAddress= dataObjectMacAddress.getFirstRow("DeployedMACAddresses");
                Long macAddressId=Long.parseLong(deployedMACAddress.get("MAC_ADDRESS_ID").toString());
                Criteria machineIdCriteria = new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
                DataObject dataObjectMachine = OSDUtil.getInstance().getDeployedMachinesDO(machineIdCriteria);

                if(!dataObjectMachine.isEmpty()){
                    Row deployedMachines=dataObjectMachine.getFirstRow("DeployedMachines");
                    if(Integer.parseInt(deployedMachines.get("LIVE_STATUS").toString())!= OSDConstants.TARGET_RETIRED_STATUS){
                        deployedMachines.set("LIVE_STATUS", status);
                    }
                    dataObjectMachine.updateRow(deployedMachines);
                    SyMUtil.getPersistence().update(dataObjectMachine);
                }
            }
        }
        catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Caught exception in updateDeployedMachinesStatus() : ",e);
            throw e;
        }
    }


    /**
     * Registers or finds the machine, then overwrites LIVE_STATUS and MACHINE_TYPE when they are
     * given. Unlike updateDeployedMachinesStatus, this overwrites a retired status too.
     */
    public void updateDeployedMachines(String deployedMAC, String deployedSerialNumber, String deployedDiskDriveSerialNumber, Integer status,Integer machineType) throws Exception {

        try {
            osdLogger.log(Level.INFO, "Going to check and update or add MAC address : {0} and Serial Number : {1} ", new Object[]{deployedMAC, deployedSerialNumber});
            Long machineId=getInstance().addDeployedMachines(deployedMAC, deployedSerialNumber, deployedDiskDriveSerialNumber,status,machineType);

            DataObject dataObject= OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMachines= dataObject.getFirstRow("DeployedMachines");
                if(status != null){
                    deployedMachines.set("LIVE_STATUS", status);
                }
                if(machineType != null){
                    deployedMachines.set("MACHINE_TYPE", machineType);
                }
                dataObject.updateRow(deployedMachines);
                SyMUtil.getPersistence().update(dataObject);
            }
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateDeployedMachines() : ",e);
            throw e;
        }
    }

    /**
     * Counts the task's targets whose machine is not in
     * OSDConstants.TARGET_DEPLOYED_AND_RETIRED_STATUS; spaceEnoughForTaskTargetSet compares this
     * count with the remaining license count.
     */
    public int getNewTargetsAddedCount(Long nonSavedTaskId) throws Exception{

        int newLicensePendingTarget=0;
        try {
            SelectQuery nonLicensedTargetsQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            nonLicensedTargetsQuery.addJoin(new Join("OSDTaskTargetMachines","DeployedMachines",new String[]{"MACHINE_ID"},new String[]{"MACHINE_ID"},Join.LEFT_JOIN));
            nonLicensedTargetsQuery.addSelectColumn(new Column(null, "*"));
            Criteria committedTargets = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"),nonSavedTaskId, QueryConstants.EQUAL);
            // yet to deployed or not deployed in current task
            committedTargets = committedTargets.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_AND_RETIRED_STATUS, QueryConstants.NOT_IN));
            nonLicensedTargetsQuery.setCriteria(committedTargets);
            DataObject targetDO = SyMUtil.getPersistence().get(nonLicensedTargetsQuery);
            if (!targetDO.isEmpty()) {
                newLicensePendingTarget=targetDO.size("OSDTaskTargetMachines");
            }
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getNewTargetsAddedCount() : ",e);
            throw e;
        }
        return newLicensePendingTarget;
    }

    /**
     * A machine never deployed, or deployed before with a different OS type, must fit in the
     * license count for the task's OS type; a machine already deployed with the same type passes
     * without a check. Any error returns false, so a failure blocks the target.
     */
    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId,Long machineId) throws Exception {

        try {
            int requestedOSType=OSDTaskProcessUtil.getInstance().getOSTypeForTask(nonSavedTaskId);
            DataObject deployedMacAddress=OSDUtil.getInstance().checkMachineDeployed(machineId);
            if(deployedMacAddress.isEmpty()){
                if(!spaceEnoughForTaskTargetSet(nonSavedTaskId,requestedOSType)){
                    return false;
                }
            }else{
                int existingOSType=Integer.parseInt(deployedMacAddress.getFirstValue("DeployedMachines", "MACHINE_TYPE").toString());
                if(!(existingOSType==requestedOSType)){
                    if(!spaceEnoughForTaskTargetSet(nonSavedTaskId,requestedOSType)){
                        return false;
                    }
                }
            }

        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in initial spaceEnoughForTaskTargetSet() : ",e);
            return false;
        }

        return true;
    }

    /**
     * machineDeploymentLeft -1 means unlimited. Otherwise the remaining count must be strictly
     * greater than the pending count: 5 left with 4 pending passes, 5 left with 5 pending fails.
     */
    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId,int requestedOSType) throws Exception {
        try {
            int machineDeploymentLeft=OSDLicenseUtil.getInstance().getMachineDeploymentLeft(requestedOSType);
            int newTakTargetCount= getNewTargetsAddedCount(nonSavedTaskId);
            if(!(machineDeploymentLeft==-1 || machineDeploymentLeft > newTakTargetCount)){
                return false;
            }
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in spaceEnoughForTaskTargetSet() : ",e);
            return false;
        }
        return true;
    }

    /**
     * Keeps OSDCurrentDeploymentTargets in step with a deployment's status. The first status
     * group, which the export mapping shows as ended states such as completed, failed and stopped,
     * removes the target; the second group adds or refreshes it with the current time as
     * LAST_RESPONSE_TIME; other statuses leave it. License removal is then checked whenever a
     * machine is known.
     */
    public void addOrUpdateOSDCurrentDeploymentTargets(Row deploymentRow) throws Exception {

        try {
            DataObject taskDO = SyMUtil.getPersistence().constructDataObject();
            Long deploymentID=Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString());
            int statusId=Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
            Long machineId=null;
            if(deploymentRow.get("MACHINE_ID")!= null){
                machineId=Long.parseLong(deploymentRow.get("MACHINE_ID").toString());
            }
            switch (statusId) {
                case -3:
                case -2:
                case 0:
                case 1:
                case 5:
                case 7:
                case 13:
                case 15:
                case 17:
                case 25:
                case 27:
                case 30:
                case 33:
                case 34:
                case 35:
                    // The delete is by deployment and, when the machine is known, by machine as
                    // well.
                    Criteria deleteTargetFromLiveDeployment = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                    if(machineId != null) {
                        deleteTargetFromLiveDeployment =deleteTargetFromLiveDeployment.and(new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MACHINE_ID"), machineId, QueryConstants.EQUAL)) ;
                    }

                    SyMUtil.getPersistence().delete(deleteTargetFromLiveDeployment);

                    break;
                
                case 22:
                case 14:
                case 16:
                case 23:
                case 24:
                case 31:
                case 32:
                case 29:
                case 2:
                    // Without a machine ID, the deployment's existing row has its response time
                    // refreshed, or a row with a null MACHINE_ID is added.
                    if (machineId == null) {
                        Criteria criteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                        DataObject targetDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", criteria);
                        if (targetDO != null && !targetDO.isEmpty()) {
                            Row targetRow = targetDO.getFirstRow("OSDCurrentDeploymentTargets");
                            targetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            targetDO.updateRow(targetRow);
                            SyMUtil.getPersistence().update(targetDO);
                        } else {
                            Row newTargetRow=new Row("OSDCurrentDeploymentTargets");
                            newTargetRow.set("DEPLOYMENT_ID", deploymentID);
                            newTargetRow.set("MACHINE_ID", machineId);
                            newTargetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            taskDO.addRow(newTargetRow);
                            SyMUtil.getPersistence().add(taskDO);
                        }
                    } else {
                        // With a machine ID, a row added earlier without a machine is first given
                        // this machine.
                        Criteria criteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                        DataObject targetDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", criteria);
                        if(targetDO != null && !targetDO.isEmpty()) {
                            Row currentDeploymentRow=targetDO.getFirstRow("OSDCurrentDeploymentTargets");
                            if(currentDeploymentRow.get("MACHINE_ID") == null){
                                currentDeploymentRow.set("MACHINE_ID",machineId);
                                targetDO.updateRow(currentDeploymentRow);
                                SyMUtil.getPersistence().update(targetDO);
                            }
                        }
                        // isTargetDeploymentConflicted decides between adding a row for this
                        // deployment and refreshing the response time of the first row already
                        // held for the machine.
                        if (!OSDTaskProcessUtil.getInstance().isTargetDeploymentConflicted(machineId)) {
                            Row newTargetRow=new Row("OSDCurrentDeploymentTargets");
                            newTargetRow.set("DEPLOYMENT_ID", deploymentID);
                            newTargetRow.set("MACHINE_ID", machineId);
                            newTargetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            taskDO.addRow(newTargetRow);
                            SyMUtil.getPersistence().add(taskDO);
                        } else {
                            taskDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
                            Row existingRow=taskDO.getFirstRow("OSDCurrentDeploymentTargets");
                            existingRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            taskDO.updateRow(existingRow);
                            SyMUtil.getPersistence().update(taskDO);
                        }
                    }

                    break;
                default:
                    break;
            }
            //check whether the license of the machine is to be removed for this status
            if(machineId != null){
                // License removal is checked for every status, including statuses that changed
                // nothing in the live table.
                OSDLicenseUtil.getInstance().checkLicenseRemoval(statusId,machineId);
            }

        }  catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getRemarksForErrorCode : ", e);
            throw e;
        }
    }

    /**
     * Returns the template's IMAGE_ID through its string form; an unknown template throws, and the
     * exception is logged and rethrown.
     */
    public Long getImageIDForTemplateID(Long templateID) throws Exception {

        try {
            DataObject templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            return Long.valueOf(templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageIDForTemplateID : ", e);
            throw e;
        }

    }

    /**
     * Returns DeploymentDetails.TIMESTAMP as the client ID, or -1 when the deployment does not
     * exist.
     */
    public Long getClientIDForDeploymentID(Long deploymentID) throws Exception {

        try {
            Long clientID=-1L;
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentCriteria);
            if(!deploymentDO.isEmpty()){
                clientID=(Long) deploymentDO.getFirstValue("DeploymentDetails", "TIMESTAMP");
            }
            return clientID;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception in getClientIDForDeploymentID : ", e);
            throw e;
        }
    }

    /**
     * Collects start and end offsets of the image header (PARTITION_ID -1) and of each partition
     * the template deploys, then sorts them together into one ascending array. Example: header 0
     * to 4096 and a partition 8192 to 16384 give [0, 4096, 8192, 16384].
     */
    public Long[] getImageOffsetDetailsForTemplate(Long templateID, Long imageID) throws Exception {
        try 
		{
            DataObject imageOffsetDO=SyMUtil.getPersistence().get("ImageOffsetDetails",new Criteria(Column.getColumn("ImageOffsetDetails", "IMAGE_ID"), imageID , QueryConstants.EQUAL));
			ArrayList<Long> offsetArray = new ArrayList<Long>();
			Row headerOffsetRow =imageOffsetDO.getRow("ImageOffsetDetails",new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), -1, QueryConstants.EQUAL));
			offsetArray.add(Long.parseLong(headerOffsetRow.get("START_OFFSET").toString()));
			offsetArray.add(Long.parseLong(headerOffsetRow.get("END_OFFSET").toString()));
			Iterator<Row> partitionRows =SyMUtil.getPersistence().get("DeploymentPartitions",new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID , QueryConstants.EQUAL)).getRows("DeploymentPartitions");

			while(partitionRows.hasNext())
			{
				Row partitionRow =partitionRows.next();
				Row partitionOffsetRow =imageOffsetDO.getRow("ImageOffsetDetails",new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL));
				// Partitions without an offset row are skipped, so the array can hold fewer than
				// two entries per template partition.
				if(partitionOffsetRow!=null){
					offsetArray.add(Long.parseLong(partitionOffsetRow.get("START_OFFSET").toString()));
					offsetArray.add(Long.parseLong(partitionOffsetRow.get("END_OFFSET").toString()));
				}
			}

			Collections.sort(offsetArray);
            
			return offsetArray.toArray(new Long[offsetArray.size()]);

		} catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageOffsetDetailsForTemplate : ", e);
            throw e;
        }
    }

    /**
     * Returns one IP string per MACAddressToIPAddress row of the task's targets, in DataObject
     * order, without removing duplicates.
     */
    public ArrayList<String> getIPAddressesForAutoFilling(Long deploymentTaskID) throws Exception {
        try {
            ArrayList<String> ipAddresses = new ArrayList<>();
            DataObject deploymentComputersDO = getDeploymentComputerDetails(deploymentTaskID);
            if (!deploymentComputersDO.isEmpty()) {
                for (Iterator deploymentComputers = deploymentComputersDO.getRows("MACAddressToIPAddress"); deploymentComputers.hasNext();) {
                    Row deploymentComputerRow = (Row)deploymentComputers.next();
                    ipAddresses.add(deploymentComputerRow.get("IP_ADDRESS").toString());
                }

            }
            return ipAddresses;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getIPAddressesForAutoFilling : ", e);
            throw e;
        }
    }

    /**
     * All joins are INNER, so a target without a deployed machine, an IP mapping or a MAC address
     * row is left out of the result.
     */
    public DataObject getDeploymentComputerDetails(Long deploymentTaskID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
            query.addJoin(new Join("OSDTaskTargetMachines", "DeployedMachines", new String[] {
                "MACHINE_ID"
            }, new String[] {
                "MACHINE_ID"
            }, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "MACAddressToIPAddress", new String[] {
                "MACHINE_ID"
            }, new String[] {
                "MACHINE_ID"
            }, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] {
                "MAC_ADDRESS_ID"
            }, new String[] {
                "MAC_ADDRESS_ID"
            }, Join.INNER_JOIN));
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), deploymentTaskID, QueryConstants.EQUAL);
            query.setCriteria(deploymentIDCriteria);
            query.addSelectColumn(new Column(null, "*"));
            DataObject targetDetails = SyMUtil.getPersistence().get(query);
            return targetDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentComputerDetails : ", e);
            throw e;
        }
    }
    
    /**
     * Returns DEPLOYMENT_ID of every live target row; a deployment with several target rows
     * appears several times.
     */
    public List<Long> getCurrentDeploymentIDs() throws Exception
    {
        List<Long> deploymentIds = new ArrayList<Long>();
        
        try {
            DataObject osdDeploymentDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets",(Criteria)null);
            if (!osdDeploymentDO.isEmpty()) {
                for (Iterator iterator = osdDeploymentDO.getRows("OSDCurrentDeploymentTargets");
                     iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    deploymentIds.add(Long.parseLong(row.get("DEPLOYMENT_ID").toString()));
                }
            }
            
            return deploymentIds;
            
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in fetching the deployment ids : ", e);
            throw e;
        }
    }

    /**
     * Entry point for the periodic sweep; any exception is logged and swallowed so the scheduling
     * caller keeps running.
     */
    public void terminateNonResponsiveDeployments() throws Exception
    {
        try
        {
            terminateNonResponsiveTargets(getCurrentDeploymentIDs());
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in terminateNonResponsiveDeployments() ", e);
        }
    }

    /**
     * Selects live targets silent longer than either timeout and handles each one: past the
     * non-responsive limit the deployment gets an end status, leaves the cache and live table, and
     * its zero-touch task is re-evaluated; otherwise only its status is adjusted. Returns false if
     * any target was merely slow, and true when all were terminated, none matched, or an exception
     * was swallowed.
     */
    public boolean terminateNonResponsiveTargets(List<Long> deploymentIds) {
        boolean isDeploymentTerminated = true;
        try {
            // Both cut-offs are absolute epoch milliseconds; a LAST_RESPONSE_TIME earlier than a
            // cut-off means the target has been silent longer than that timeout.
            Long minimumNonResponsiveTime = System.currentTimeMillis() - OSDConstants.TIME_OUT_NON_RESPONSIVE_TARGETS;
            Long slowResponsiveTime=System.currentTimeMillis()-OSDConstants.TIME_OUT_SLOW_RESPONSIVE_TARGETS;

            Criteria osdCurrentDeployment = new Criteria(
                    Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentIds.toArray(),
                    QueryConstants.IN);

            Criteria waitTimeCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"),
                    minimumNonResponsiveTime, QueryConstants.LESS_THAN);
            // With the OR, a row matches when it is older than the shorter of the two timeouts.
            waitTimeCriteria=waitTimeCriteria.or(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"),
                    slowResponsiveTime, QueryConstants.LESS_THAN);

            osdCurrentDeployment = osdCurrentDeployment.and(waitTimeCriteria);

            DataObject nonResponsiveTargetDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets",
                    osdCurrentDeployment);
            if (!nonResponsiveTargetDO.isEmpty()) {
                for (Iterator<Row> rowIterator = nonResponsiveTargetDO.getRows("OSDCurrentDeploymentTargets"); rowIterator
                        .hasNext();) {
                    Row row = rowIterator.next();
                    Long deploymentID = Long.parseLong(row.get("DEPLOYMENT_ID").toString());

                    Long nonResponsiveTimeLimit = minimumNonResponsiveTime;
                    if (isMulticastDeployment(deploymentID)) {
                        // incrementing time to wait for 10 more minutes for multicast deployment
                        nonResponsiveTimeLimit = minimumNonResponsiveTime + (10 * 60 * 1000);
                    }

                    Long lastResponseTime = Long.parseLong(row.get("LAST_RESPONSE_TIME").toString());

                    Criteria deploymentIDCriteria = new Criteria(
                            Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID,
                            QueryConstants.EQUAL);
                    // Status is read fresh for each row, so a deployment changed by an earlier
                    // iteration of this loop is seen with its new status.
                    Integer deploymentStatus = Integer.parseInt(DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentIDCriteria).getFirstRow("DeploymentDetails").get("DEPLOYMENT_STATUS").toString());

                    if (lastResponseTime < nonResponsiveTimeLimit) {
                        // Method handles for non responsive targets in all the deployment tasks and the targets will be removed from current deployment.
                        switch (deploymentStatus) {
                            case 22:
                                checkAndUpdateMediaCreationOrReplicationTimeoutStatus(deploymentID);
                                break;
                            case 23:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 25);
                                break;
                            case 24:
                            case 32:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 27);
                                break;
                            case 31:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 30);
                                break;
                            default:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 0);
                                break;
                        }
                        // Removed from the cache before its live rows are deleted.
                        OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentID);
                        // This delete removes only the rows of the current deployment. Later
                        // iterations keep working from rows already loaded into
                        // nonResponsiveTargetDO.
                        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
                        // After the live rows are gone the whole task is re-evaluated, so the task
                        // closes if this was its last running deployment.
                        getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentID));
                    } else {
                        // Slow but not dead: 23 still moves to 25, statuses 22, 24, 32 and 31 are
                        // left for the next sweep, and all others get 18, which exports as
                        // SLOW_RESPONSIVE_TARGET.
                        if (deploymentStatus == 23) {
                            OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 25);
                        } else if (deploymentStatus == 22 || deploymentStatus == 24 || deploymentStatus == 32 || deploymentStatus == 31) {
                            //no need status update
                        } else {
                            OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 18);
                        }
                        isDeploymentTerminated = false;
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in removing non responsive targets", e);
        }
        return isDeploymentTerminated;
    }

    /**
     * Reads BROADCAST through getDeploymentTaskSettingDO's join chain from deployment to task
     * settings.
     */
    public boolean isMulticastDeployment(Long deploymentId) {
        try {
            DataObject osdTaskSettingDO = getDeploymentTaskSettingDO(deploymentId);
            Long broadCastType = Long.parseLong(osdTaskSettingDO.getFirstRow("OSDTaskSettings").get("BROADCAST").toString());
            // BROADCAST value 2 means multicast. A missing OSDTaskSettings row gives a null first
            // row; the resulting exception is caught below and reported as not multicast.
            return broadCastType == 2L;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while accessing multicast type, in function: isMulticastDeployment");
        }

        return false;
    }

    /**
     * Follows deployment, task audit mapping, task status, task info and task settings with LEFT
     * joins, so the deployment row comes back even when no task is linked; OSDTaskSettings is then
     * absent.
     */
    public DataObject getDeploymentTaskSettingDO(Long deploymentId) throws DataAccessException {

        SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));

        query.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping",
                new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus",
                new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("OSDDeploymentTaskStatus", "OSDDeploymentTaskInfo",
                new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings",
                new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));

        query.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);

        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }


    /**
     * Picks the end status for a deployment that timed out while boot media was prepared. No task
     * gives 25. For a remote office with DS media creation off, a replication row failed (0) or
     * stuck at 1 or 2 beyond 30 minutes gives 33; otherwise the zero-touch media status gives 34
     * by the same rule. A fresh media row leaves the status alone; no media row falls through to
     * 25.
     */
    public void checkAndUpdateMediaCreationOrReplicationTimeoutStatus(Long deploymentId) {
        try {
            Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
            DataObject deploymentTaskDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskStatusCriteria);

            if(deploymentTaskDO == null || deploymentTaskDO.isEmpty()) {
                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 25);
                return;
            }
            Long mediaID = Long.parseLong(deploymentTaskDO.getFirstValue("TaskToPEMediaRel","PE_MEDIA_ID").toString());
            Long remoteOfficeID = Long.parseLong(deploymentTaskDO.getFirstValue("OSDTaskToRemoteOfficeRel","BRANCH_OFFICE_ID").toString());
            if(!OSDUtil.getInstance().isDSMediaCreationEnabled() && !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                DataObject mediaReplicationDO = SyMUtil.getPersistence().get("MediaReplicationDetails", criteria);

                if (mediaReplicationDO != null && !mediaReplicationDO.isEmpty()) {
                    Row mediaReplicationRow = mediaReplicationDO.getFirstRow("MediaReplicationDetails");
                    Long lastUpdateTime = Long.parseLong(mediaReplicationRow.get("LAST_UPDATED_TIME").toString());
                    Integer mediaStatus = Integer.parseInt(mediaReplicationRow.get("REPLICATION_STATUS").toString());
                    // 30 * 60 * 1000L is 1,800,000 ms; a status-1 row last updated 31 minutes ago
                    // qualifies, one updated 29 minutes ago does not.
                    if (mediaStatus == 0 || ((mediaStatus == 1 || mediaStatus == 2) && lastUpdateTime + 30 * 60 * 1000L < System.currentTimeMillis())) {
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 33);
                    }
                    // Returning here means a media row that is still fresh leaves the deployment
                    // status unchanged for a later sweep.
                    return;
                }
            } else {
                Criteria criteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                DataObject mediaCreationDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus",criteria);

                if (mediaCreationDO != null && !mediaCreationDO.isEmpty()) {
                    Row mediaCreationRow = deploymentTaskDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                    Long lastUpdateTime = Long.parseLong(mediaCreationRow.get("LAST_UPDATED_TIME").toString());
                    Integer mediaStatus = Integer.parseInt(mediaCreationRow.get("STATUS").toString());
                    if (mediaStatus == 0 || ((mediaStatus == 1 || mediaStatus == 2) && lastUpdateTime + 30 * 60 * 1000L < System.currentTimeMillis())) {
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 34);
                    }
                    return;
                }
            }

            OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 25);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred  in checkMediaCreationOrReplicationStatus", ex);
        }
    }

    /**
     * Generates a random code for a deployment task, using letters or digits depending on the passcode policy.
     */
    public String  generateRandomCodeForDeplomentTask(int codeLength) {
        // Pattern 2 draws from the 52 ASCII letters; any other pattern uses the 10 digits, so the
        // code is all digits by default.
        String allowedCharacters=null;
        if(OSDPasscodePolicyUtil.getInstance().getPasscodePattern()==2){
         allowedCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }
        else{
          allowedCharacters = "1234567890";
        }
        return OSDUtil.getInstance().generateRandomCode(allowedCharacters,codeLength);
    }

    /**
     * Returns the status (int value) depending on whether the template has become ready for deployment or not
     * @return the status
     * @throws Exception
     */
    public int getTemplateConfiguredStatus(Long templateID,List<Long> previousVersions) throws Exception {
        // Returns 500 when any task on this template has COMMITTED 0, else 501 when a task has
        // COMMITTED -2 or any version of the template has deployments, else 1. deleteTemplates
        // hides templates for 500 and 501 and deletes them for 1.
        try {
            Criteria taskCriteria=new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
            DataObject deploymentTaskDO=SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskCriteria);

            if(deploymentTaskDO.getRows("OSDDeploymentTaskInfo",new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL)).hasNext())
            {
                return 500;
            }
            else if(deploymentTaskDO.getRows("OSDDeploymentTaskInfo",new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.EQUAL)).hasNext())
            {
                return 501;
            }
            else
            {
                // previousVersions normally includes templateID itself, because
                // getAllTemplateVersions returns every version sharing the unique ID.
                Criteria deploymentCriteria=new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"),previousVersions.toArray(),QueryConstants.IN);
                if(!getDeploymentDetailsDO(deploymentCriteria).isEmpty())
                {
                    return 501;
                }
                else
                    return 1;

            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getTemplateConfiguredStatus() " + ex);
            throw  ex;
        }
    }

    /**
     * Deletes the deployment log folders of all deployments of the given machine
     * @param machineId
     * @throws java.lang.Exception
     */
    public void deleteDeploymentLogs(long machineId) throws Exception {

        // Collects the machine's deployment IDs first, then removes
        // install/logs/osDeployer/deploymentLogs/<id> for each. A folder is removed only if
        // whiteListPath accepts it as inside the logs folder and it exists.
        Iterator<Long> deploymentIDIterator = SyMUtil.getPersistence().get("DeploymentDetails",new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL)).get("DeploymentDetails", "DEPLOYMENT_ID");
        ArrayList<Long> deploymentIDList = new ArrayList<>();

        while(deploymentIDIterator.hasNext()) {
            deploymentIDList.add(deploymentIDIterator.next());
        }

        String deploymentLogsFolderPath = SyMUtil.getInstallationDir() + File.separator + "logs" +File.separator+"osDeployer"+File.separator+"deploymentLogs";
        for(Long deploymentID : deploymentIDList) {
            String deploymentIDLogsFolderPath = deploymentLogsFolderPath + File.separator + deploymentID;
            if (OSDUtil.getInstance().whiteListPath(new File(deploymentIDLogsFolderPath), deploymentLogsFolderPath) && ApiFactoryProvider.getFileAccessAPI().isFileExists(deploymentIDLogsFolderPath)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(deploymentIDLogsFolderPath);
            }
        }

    }
    
    /**
     * MAC-only form of isMachineRetired; service tag and disk serial are not checked.
     */
    public boolean isMACAddressesRetired(String macAddress){
    	
    	return isMachineRetired(macAddress,null,null);
    	
    }
    
    /**
     * True when a retired machine matches the MAC address and, when given, the service tag and
     * disk serial; null or empty extras are not filtered on. The criteria reference the MAC,
     * service tag and disk serial tables, which getDeployedMachinesDO must join. Errors give
     * false.
     */
    public boolean isMachineRetired(String macAddress,String serviceTag,String diskDriveSerialNumber){
        
        try {
        
            Criteria retireCriteria=new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"),macAddress,QueryConstants.EQUAL,false);
             if (serviceTag!=null && !serviceTag.isEmpty()) {
                retireCriteria=retireCriteria.and(new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"),serviceTag,QueryConstants.EQUAL,false));
            }
            if (diskDriveSerialNumber!=null && !diskDriveSerialNumber.isEmpty()) {
                 retireCriteria=retireCriteria.and(new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER"),diskDriveSerialNumber,QueryConstants.EQUAL,false));
            }
            
            Criteria retireStatusCriteria = new Criteria(
                    Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                    OSDConstants.TARGET_RETIRED_STATUS,
                    QueryConstants.EQUAL);
            retireStatusCriteria = retireStatusCriteria.and(retireCriteria);
            
            DataObject machineDO = OSDUtil.getInstance().getDeployedMachinesDO(retireStatusCriteria);
            
            if (machineDO.isEmpty()) {
                    return false;
            }

            return true;

        } catch (Exception e) {            
            osdLogger
                            .log(Level.SEVERE,
                                            "Exception in checking if Machine is retired or not",
                                            e);

            return false;
        }
    	
    }
    
    /**
     * Retired check by machine ID alone. Errors give false, so a database failure reads as not
     * retired.
     */
    public boolean isMachineRetired(Long machineId) {

        try {
            Criteria retireCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            retireCriteria = retireCriteria.and(
                    Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                    OSDConstants.TARGET_RETIRED_STATUS,
                    QueryConstants.EQUAL);
            
            // Rows are fetched from DeployedMachines, the table the criteria filter on.
            DataObject retiredTargetDO =
                    SyMUtil.getPersistence().get("DeployedMachines", retireCriteria);

            if (retiredTargetDO.isEmpty()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in checking if Machine is retired or not", e);

            return false;
        }        
    }

   /**
    * True only when a DeployedMachines row exists for the ID; a database error is logged and gives
    * false.
    */
   public Boolean isValidMachineID(Long machineID) {
        try {
            Criteria machineIDCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineID, QueryConstants.EQUAL);
            DataObject machineDO = SyMUtil.getPersistence().get("DeployedMachines", machineIDCriteria);

            if (machineDO != null && !machineDO.isEmpty()) {
                return true;
            }
        } catch (DataAccessException e) {
           osdLogger.log(Level.SEVERE, "Exception in isValidMachineID", e);
        }
        return false;
            }
  /**
   * Counts templates with STATUS 1; deleteTemplates hides templates by setting STATUS 0, so hidden
   * ones are not counted. Errors give 0.
   */
  public int getDeploymentTemplateCount() {

        try{
            
            Criteria deploymentTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            DataObject deploymentTemplateDO = getDeploymentTemplateDO(deploymentTemplateCriteria);
            if (deploymentTemplateDO.isEmpty()) {
                return 0;
            }
            return deploymentTemplateDO.size("DeploymentTemplate"); 
            }
        catch(Exception ex){
             
             osdLogger.log(Level.WARNING, "Exception getDeploymentTemplateCount  : ", ex);
        }
        return 0;
        
    }

    /**
     * Maps DEPLOYMENT_STATUS to a localized label for export. Status 2 instead shows the progress
     * percentage with two decimals, for example 42.5 gives 42.50 %. Unlisted statuses give an
     * empty string.
     */
    public String getDeploymentStatusExportHTMLString(final TransformerContext tc) throws Exception {
        String deploymentStatus = "";
        final int status = Integer.parseInt(tc.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (status) {
            case -3: {
                deploymentStatus = I18N.getMsg("osd.common.MISSEDSCHEDULE", new Object[0]);
                break;
            }
            case -2:
            case 1:
            case 36:
            case 37:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
            case 20:
            case 21: {
                deploymentStatus = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                break;
            }
            case -1: {
                deploymentStatus = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                break;
            }
            case 34:
            case 33:
            case 30:
            case 27:
            case 25:
            case 0: {
                deploymentStatus = I18N.getMsg("osd.common.FAILED", new Object[0]);
                break;
            }
            case 3: {
                deploymentStatus = I18N.getMsg("osd.audit.deployment.DEPLOYMENT_SCHEDULED", new Object[0]);
                break;
            }
            case 2: {
                // COMPLETED_PERCENT must be a Float; a null value formats as the text null
                // followed by the percent sign.
                final Float percentComplete = (Float) tc.getAssociatedPropertyValue("DeploymentInProgress.COMPLETED_PERCENT");
                deploymentStatus = String.format("%.2f", percentComplete) + " %";
                break;
            }
            case 5: {
                deploymentStatus = I18N.getMsg("osd.common.STOPPED", new Object[0]);
                break;
            }
            case 13: {
                deploymentStatus = I18N.getMsg("osd.audit.deployment.CONFLICT", new Object[0]);
                break;
            }
            case 15: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_LIMIT_EXCEEDED", new Object[0]);
                break;
            }
            case 16: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_APPROVAL_PENDING", new Object[0]);
                break;
            }
            case 17: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_DENIED", new Object[0]);
                break;
            }
            case 18: {
                deploymentStatus = I18N.getMsg("osd.common.SLOW_RESPONSIVE_TARGET", new Object[0]);
                break;
            }
            case 14: {
                deploymentStatus = I18N.getMsg("osd.audit.deployment.CONNECTED", new Object[0]);
                break;
            }
            case 26:
            case 24:
            case 23:
            case 32:
            case 31:
            case 29:
            case 28: {
                deploymentStatus = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                break;
            }
            case 35: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_RETIRED_TARGET", new Object[0]);
                break;
            }
            default: {
                deploymentStatus = "";
                break;
            }
        }
        return deploymentStatus;
    }
    /**
     * Reads the same status column from the post-deployment side. For finished deployments (-2, 36
     * and 1) the label depends on MACHINE_ACTION: 1 shows shutdown initiated, 2 restart initiated,
     * and any other action gives an empty string. Status 6 shows the stored in-progress remarks.
     */
    public String getPostDeploymentStatusExportHTMLString(final TransformerContext tc) throws Exception {
        String postDeploymentStatus = "";
        final int status = Integer.parseInt(tc.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (status) {
            case 37:
            case -3:
            case 35:
            case 34:
            case 33:
            case 30:
            case 27:
            case 25:
            case 19:
            case 17:
            case 15:
            case 13:
            case 0: {
                postDeploymentStatus = I18N.getMsg("osd.common.FAILED", new Object[0]);
                break;
            }
            case -2:
            case 36:
            case 1: {
                final int machineAction = Integer.parseInt(tc.getAssociatedPropertyValue("PostDeploymentActions.MACHINE_ACTION").toString());
                if (machineAction == 1) {
                    postDeploymentStatus = I18N.getMsg("osd.audit.deployment.SHUTDOWN_INITIATED", new Object[0]);
                    break;
                }
                if (machineAction == 2) {
                    postDeploymentStatus = I18N.getMsg("osd.audit.deployment.RESTART_INITIATED", new Object[0]);
                    break;
                }
                break;
            }
            case -1:
            case 32:
            case 31:
            case 29:
            case 28:
            case 26:
            case 24:
            case 23:
            case 22:
            case 18:
            case 16:
            case 14:
            case 4:
            case 3: {
                postDeploymentStatus = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                break;
            }
            case 2: {
                postDeploymentStatus = I18N.getMsg("osd.common.PENDING", new Object[0]);
                break;
            }
            case 5: {
                postDeploymentStatus = I18N.getMsg("osd.common.STOPPED", new Object[0]);
                break;
            }
            case 7: {
                postDeploymentStatus = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                break;
            }
            case 6: {
                postDeploymentStatus = tc.getAssociatedPropertyValue("DeploymentDetails.PD_INPROGRESS_REMARKS").toString();
                break;
            }
            case 12: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]);
                break;
            }
            case 11: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.INSTALLING_DRIVERS", new Object[0]);
                break;
            }
            case 10: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.ADDING_USER_ACCOUNTS", new Object[0]);
                break;
            }
            case 9: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN", new Object[0]);
                break;
            }
            case 8: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]);
                break;
            }
            case 20: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.CHANGING_SID", new Object[0]);
                break;
            }
            case 21: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.USER_PROFILE_RESTORE", new Object[0]);
                break;
            }
        }
        return postDeploymentStatus;
    }

    /**
     * One package STATUS code is read two ways. The DownloadStatus column treats 0, 1, 2, 5 and 6
     * as a finished download, while InstallationStatus gives them their own meanings; 7 is the
     * download timeout and 6 the install timeout set by the timeout checks. The time-taken columns
     * format start and end through getDurationStringForTask.
     */
    public String getDeploymentApplicationStatusExportHTLMString(final TransformerContext tc, final String columnName) throws Exception {
        String status = "";
        final int applicationStatus = Integer.parseInt(tc.getAssociatedPropertyValue("PDPackageManagement.STATUS").toString());
        if (columnName.equalsIgnoreCase("DownloadStatus")) {
            switch (applicationStatus) {
                case 7: {
                    status = I18N.getMsg("osd.common.TIMEDOUT", new Object[0]);
                    break;
                }
                case 3: {
                    status = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 5:
                case 6: {
                    status = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                }
                case -1: {
                    status = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break;
                }
                case 4: {
                    status = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                }
            }
        }
        else if (columnName.equalsIgnoreCase("InstallationStatus")) {
            switch (applicationStatus) {
                case 0:
                case 4: {
                    status = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                }
                case 1: {
                    status = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                }
                case 2: {
                    status = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    break;
                }
                case 6:
                case 7: {
                    status = I18N.getMsg("osd.common.TIMEDOUT", new Object[0]);
                    break;
                }
                case -1:
                case 3:
                case 5: {
                    status = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break;
                }
            }
        }
        else if (columnName.equalsIgnoreCase("InstallationTimeTaken")) {
            final Long startTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.INSTALLATION_START_TIME").toString());
            final Long endTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.INSTALLATION_END_TIME").toString());
            status = DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime);
        }
        else if (columnName.equalsIgnoreCase("DownloadTimeTaken")) {
            final Long startTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.DOWNLOAD_START_TIME").toString());
            final Long endTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.DOWNLOAD_END_TIME").toString());
            status = DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime);
        }
        return status;
    }

    /**
     * Fails post-deployments that stopped reporting. With PD_LAST_UPDATED_TIME set, a deployment
     * times out 30 minutes after its last update unless a package install or replication is still
     * running; its open steps are marked timed out and the remark names the running step. Without
     * a last update, it times out once the configured timeout has passed since it started. Returns
     * false if any deployment is still within its window.
     */
    public boolean checkAndUpdatePostDeploymentTimeOut(final List<Long> deploymentIds) {
        boolean isPostDeploymentTerminated = true;
        try {
            this.osdLogger.log(Level.INFO, "Inside checkAndUpdateApplicationDownloadTimeout");
            final Long systemCurrentTimeInMillis = System.currentTimeMillis();
            final SelectQuery deploymentDetailsSelectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            deploymentDetailsSelectQuery.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
            deploymentDetailsSelectQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.INNER_JOIN));
            // INNER join: a deployment without a branch-office row is not checked here.
            deploymentDetailsSelectQuery.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
            Criteria postDeploymentInProgress = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, QueryConstants.IN);
            if (deploymentIds != null && !deploymentIds.isEmpty()) {
                postDeploymentInProgress = postDeploymentInProgress.and(new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN));
            }
            deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            deploymentDetailsSelectQuery.setCriteria(postDeploymentInProgress);
            final DataObject deploymentDetailsDO = SyMUtil.getPersistence().get(deploymentDetailsSelectQuery);
            if (!deploymentDetailsDO.isEmpty()) {
                Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
                while (deploymentDetailsRows.hasNext()) {
                    final Row deploymentDetailsRow = deploymentDetailsRows.next();
                    final Criteria postDeploymentActionsCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), deploymentDetailsRow.get("TEMPLATE_ID"), QueryConstants.EQUAL);
                    final Row postDeploymentActionsRow = deploymentDetailsDO.getRow("PostDeploymentActions", postDeploymentActionsCriteria);
                    final int deploymentMachineAction = Integer.parseInt(postDeploymentActionsRow.get("MACHINE_ACTION").toString());
                    final Long postDeploymentLastUpdatedTime = Long.parseLong(deploymentDetailsRow.get("PD_LAST_UPDATED_TIME").toString());
                    final Long deploymentID = Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString());
                    final Long templateID = Long.parseLong(deploymentDetailsRow.get("TEMPLATE_ID").toString());
                    final Criteria criteria = new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                    final Long remoteOfficeId = Long.parseLong(deploymentDetailsDO.getRow("DeploymentToBranchOfficeRel", criteria).get("BRANCH_OFFICE_ID").toString());
                    if (postDeploymentLastUpdatedTime != -1L) {
                        // 1800000 ms is 30 minutes; a last update at 10:00 keeps the deployment
                        // alive until 10:30, and running packages or replication extend it
                        // further.
                        if (postDeploymentLastUpdatedTime + 1800000L >= systemCurrentTimeInMillis || this.isPackageInstallationInProgress(deploymentID) || OSDPackageUtil.getInstance().isPackageReplicationStillInProgress(remoteOfficeId, templateID, -1)) {
                            isPostDeploymentTerminated = false;
                            continue;
                        }
                        // Steps in status 2 or -1 become 11 with the localized TIMEDOUT remark.
                        final int[] taskStatusArray = { 2, -1 };
                        this.checkAndUpdateOverallPostDeploymentStatusActions(deploymentID, taskStatusArray, 11, I18N.getMsg("osd.common.TIMEDOUT", new Object[0]));
                        // The remark is looked up after the steps were moved to 11, so searching
                        // for status 11 finds the step that was running when the timeout hit.
                        String remarks = this.getCurrentPostDeploymentRemarks(deploymentID, 11);
                        if (remarks != null) {
                            remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT_OCCURED_AT", new Object[]{ remarks });
                        }
                        else {
                            remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]);
                        }
                        OSDDriverLibraryUtil.getInstance().markYetToStartDeviceDriverStatusAsFailed(Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString()));
                        deploymentDetailsRow.set("DEPLOYMENT_STATUS", 37);
                        deploymentDetailsRow.set("REMARKS", remarks);
                        deploymentDetailsDO.updateRow(deploymentDetailsRow);
                        this.osdLogger.log(Level.INFO, "Post deployment timeout is updated for deployment Id {0}", deploymentID);
                    }
                    else {
                        // The start point depends on MACHINE_ACTION: 2 measures from
                        // COMPLETED_TIME, any other action from PD_START_TIME. Example: a timeout
                        // of 3,600,000 and a start 70 minutes ago give 4,200,000, above the limit,
                        // so it times out.
                        final long postDeploymentStartedTime = (deploymentMachineAction == 2) ? ((Long) deploymentDetailsRow.get("COMPLETED_TIME"))
                                : ((Long) deploymentDetailsRow.get("PD_START_TIME"));
                        final long residualPostDeploymentStartTime = systemCurrentTimeInMillis - postDeploymentStartedTime;
                        final Object postDeploymentTimeOut = OSDUtil.getInstance().getPostDeploymentTimeout();
                        if (residualPostDeploymentStartTime <= Long.valueOf(postDeploymentTimeOut.toString())) {
                            isPostDeploymentTerminated = false;
                            continue;
                        }
                        OSDDriverLibraryUtil.getInstance().markYetToStartDeviceDriverStatusAsFailed(Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString()));
                        deploymentDetailsRow.set("DEPLOYMENT_STATUS", 37);
                        deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]));
                        deploymentDetailsDO.updateRow(deploymentDetailsRow);
                    }
                }
                // One batched update after the loop; deployments that hit continue are written
                // back unchanged.
                SyMUtil.getPersistence().update(deploymentDetailsDO);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception checkAndUpdatePostDeploymentTimeOut : ", e);
        }
        return isPostDeploymentTerminated;
    }

    /**
     * For each deployment, finds its task status ID and re-evaluates the task; a failed lookup is
     * logged and null is passed on to terminateZeroTouchDeploymentTask, which catches its own
     * exceptions.
     */
    public void checkAndTerminateZeroTouchDeploymentTask(final List<Long> deploymentIds) {
        try {
            deploymentIds.forEach(depId -> {
                Long taskStatusId = null;
                try {
                    taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(depId);
                } catch (Exception e) {
                    osdLogger.log(Level.WARNING, "Exception checkAndTerminateZeroTouchDeploymentTask  : ",e);
                }
                terminateZeroTouchDeploymentTask(taskStatusId);
            });
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception checkAndTerminateZeroTouchDeploymentTask : ", ex);
        }
    }

    /**
     * Closes a task once all its deployments have ended, counting only deployments of
     * DEPLOYMENT_TYPE 4. When failed, stopped, successful and media-failed counts sum to the
     * task's total, each counted deployment is passed through
     * addOrUpdateOSDCurrentDeploymentTargets and the task remark is set: all stopped 4, stopped
     * plus failed 6, all media-failed 10, otherwise 3. Example: one stopped and two failed out of
     * three gives 6.
     */
    public void terminateZeroTouchDeploymentTask(final Long taskStatusId) {
        try {
            final List<Long> overallDeploymentIDs = OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusId);
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), overallDeploymentIDs.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 4, QueryConstants.EQUAL));
            final DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria);
            if (deploymentDO != null && !deploymentDO.isEmpty()) {
                final int[] deploymentStatusArray = { 0, 13, 15, 35, 25, 27, 30 };
                final Criteria failedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentStatusArray, QueryConstants.IN);
                // getColumnValuesAsList over the filtered rows yields one entry per row, so its
                // size is the row count.
                final Integer failedDeploymentsCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", failedCriteria), "DEPLOYMENT_STATUS").size();
                final Criteria stoppedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(5), QueryConstants.EQUAL);
                final Integer stoppedDeploymentsCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", stoppedCriteria), "DEPLOYMENT_STATUS").size();
                final int[] deploymentSuccessStatus = { 1, 7, -2, 6, 8, 9, 10, 11, 12, 19, 20, 21, 36, 37 };
                final Criteria successCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentSuccessStatus, QueryConstants.IN);
                final Integer successDeploymentsCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", successCriteria), "DEPLOYMENT_STATUS").size();
                final int[] mediaGenerationStatusArray = { 34, 33 };
                final Criteria mediaGenerationFailedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), mediaGenerationStatusArray, QueryConstants.IN);
                final Integer mediaGenerationFailedCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", mediaGenerationFailedCriteria), "DEPLOYMENT_STATUS").size();
                // The sum counts only type-4 deployments but is compared with every deployment of
                // the task, so all of the task's deployments must be type 4 and ended for the task
                // to close.
                if (failedDeploymentsCount + stoppedDeploymentsCount + successDeploymentsCount + mediaGenerationFailedCount == overallDeploymentIDs.size()) {
                    // The empty-bodied for loop does its work in the update clause: each row is
                    // handed to addOrUpdateOSDCurrentDeploymentTargets.
                    for (final Iterator iterator = deploymentDO.getRows("DeploymentDetails"); iterator.hasNext(); getInstance().addOrUpdateOSDCurrentDeploymentTargets((Row) iterator.next())) {
                    }
                    if (stoppedDeploymentsCount == overallDeploymentIDs.size()) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 4, I18N.getMsg("osd.task.STOPPED",new Object[0]));
                    } else if (stoppedDeploymentsCount + failedDeploymentsCount == overallDeploymentIDs.size()) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 6, I18N.getMsg("osd.task.FAILED",new Object[0]));
                    } else if (mediaGenerationFailedCount == overallDeploymentIDs.size()) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 10, I18N.getMsg("osd.media.common.GENERATION_MEDIA_FAILED",new Object[0]));
                    } else {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 3, I18N.getMsg("osd.task.COMPLETED",new Object[0]));
                    }
                }
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception terminateZeroTouchDeploymentTask : ", ex);
        }
    }

	/**
	 * Examines package rows in status 2 or 5. A row whose last update plus the package timeout
	 * plus 15 minutes lies in the past becomes 6 with the install-timeout remark. Driver packages
	 * (type 1) waiting in status 5 are never timed out here. Returns true if any package is still
	 * within its window; null deploymentIDs checks every deployment.
	 */
	public boolean checkAndUpdateApplicationInstallationTimeout(List<Long> deploymentIDs) {
		
		boolean isPackageInstallationInProgress = false;
		
		try {
			osdLogger.log(Level.INFO, "Inside checkAndUpdateApplicationInstallationTimeout");
			int[] packageStatusArray = {2, 5};
			Criteria  packageCriteria = new  Criteria(Column.getColumn("PDPackageManagement","STATUS"), packageStatusArray, QueryConstants.IN);
			if(deploymentIDs != null) {
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PDPackageManagement","DEPLOYMENT_ID"), deploymentIDs.toArray(), QueryConstants.IN));
			}
			DataObject packageDO = getPackageDetailsDO(packageCriteria);
			Iterator<Row>iterator = packageDO.getRows("PDPackageManagement");
			
			while(iterator.hasNext()) {
				Row pdpackagemgntRow = iterator.next();
				Long packageID = Long.parseLong(pdpackagemgntRow.get("DEPLOYMENT_PACKAGE_ID").toString());
				Long lastUpdatedTime = Long.parseLong(pdpackagemgntRow.get("LAST_UPDATED_TIME").toString());
				Criteria criteria = new Criteria(Column.getColumn("OSDPackage","PACKAGE_ID"), packageID, QueryConstants.EQUAL);
				Row osdPackageRow = packageDO.getRow("OSDPackage", criteria);
				// package timeout is stored in minutes
				Long packageTimeout = Long.parseLong(osdPackageRow.get("TIMEOUT").toString())*60L*1000L;
				Integer packageType = Integer.parseInt(osdPackageRow.get("PACKAGE_TYPE").toString());
				Integer packageStatus = Integer.parseInt(pdpackagemgntRow.get("STATUS").toString());
				if(packageType.intValue() == 1 && packageStatus.intValue() == 5){
					continue;
				}
				// 15 minutes of grace on top of the package timeout
				else if(lastUpdatedTime + packageTimeout + 900000L < System.currentTimeMillis()){
					// Example: TIMEOUT 20 gives 1,200,000 ms; with the 900,000 ms grace, a row
					// last updated 36 minutes ago times out and one updated 34 minutes ago does
					// not.
					pdpackagemgntRow.set("STATUS",6);
					pdpackagemgntRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.PD_APPLICATION_INSTALL_TIMEOUT", new Object[0]));
					packageDO.updateRow(pdpackagemgntRow);
				}else{
					osdLogger.log(Level.INFO, "Package Installation is inprogress for packageID {0}  and deploymentID {1} " ,new Object[]{pdpackagemgntRow.get("DEPLOYMENT_PACKAGE_ID"),pdpackagemgntRow.get("DEPLOYMENT_ID")});
					isPackageInstallationInProgress = true;
				}
			}
			SyMUtil.getPersistence().update(packageDO);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occured while processing Check and Update Application Installation Timeout : " , ex);
		}
		
		return isPackageInstallationInProgress;
	}

	/**
	 * Order matters: download and install timeouts are marked first so that the post-deployment
	 * check, which skips deployments with packages in status 2 or 3, no longer counts the
	 * timed-out packages as running. Only the last check's result is returned.
	 */
	public boolean checkAndUpdateOverAllPostDeploymentTimeout(List<Long> deploymentIDs) {
		boolean isEventTerminated = true;
		try{
			getInstance().checkAndUpdateApplicationDownloadTimeout(deploymentIDs);
			getInstance().checkAndUpdateApplicationInstallationTimeout(deploymentIDs);
			isEventTerminated = getInstance().checkAndUpdatePostDeploymentTimeOut(deploymentIDs);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred  in checkAndUpdatePostDeploymentTimeout : " , ex);
		}
		return isEventTerminated;		
	}

	/**
	 * Package rows in status 3 untouched for more than 15 minutes become 7 with the
	 * download-timeout remark; returns true if any download is still fresh.
	 */
	public boolean checkAndUpdateApplicationDownloadTimeout(List<Long> deploymentIDs) {
		
		boolean isPackageDownloadInprogress = false;
		try {
			osdLogger.log(Level.INFO, "Inside checkAndUpdateApplicationDownloadTimeout");
			Criteria  packageCriteria = new  Criteria(Column.getColumn("PDPackageManagement","STATUS"), Integer.valueOf(3), QueryConstants.EQUAL);
			if(deploymentIDs != null) {
				packageCriteria = packageCriteria.and(new Criteria(Column.getColumn("PDPackageManagement","DEPLOYMENT_ID"), deploymentIDs.toArray(), QueryConstants.IN));
			}
			DataObject packageDO = SyMUtil.getPersistence().get("PDPackageManagement", packageCriteria);
			Iterator<Row>iterator = packageDO.getRows("PDPackageManagement");
			while(iterator.hasNext()) {
				Row pdpackagemgntRow = iterator.next();
				Long lastUpdatedTime = Long.parseLong(pdpackagemgntRow.get("LAST_UPDATED_TIME").toString());
				// download times out after 15 minutes without an update
				if(lastUpdatedTime + 900000L < System.currentTimeMillis()){
					pdpackagemgntRow.set("STATUS",7);
					pdpackagemgntRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.PD_APPLICATION_DOWNLOAD_TIMEOUT", new Object[0]));
					packageDO.updateRow(pdpackagemgntRow);
				}else{
					osdLogger.log(Level.INFO, "Package Download is inprogress for packageID {0}  and deploymentID {1} " ,new Object[]{pdpackagemgntRow.get("DEPLOYMENT_PACKAGE_ID"),pdpackagemgntRow.get("DEPLOYMENT_ID")});
					isPackageDownloadInprogress = true;
				}
			}
			SyMUtil.getPersistence().update(packageDO);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while processing Check and Update Application Installation Timeout : " , ex);
		}
		return isPackageDownloadInprogress;
	}
	
	
	/**
	 * Ends post-deployments that are in progress or in status 36 for any of the given machines,
	 * using the same status 19 and step timeout as terminateTargetPreviousPostDeployment. The
	 * array must hold numeric machine IDs.
	 */
	public void terminateTaskTargetsPreviousPostDeployment(JSONArray machinesJSONArray) {
        try {
            Long[] machinesList = new Long[machinesJSONArray.length()];
            for (int i = 0; i < machinesJSONArray.length(); i++) {
                machinesList[i] = machinesJSONArray.getLong(i);
            }

            Criteria deploymentTargetsCriteria = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machinesList, QueryConstants.IN);
            Criteria postDeploymentInProgAndWaitStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, QueryConstants.IN);
            postDeploymentInProgAndWaitStatuses = postDeploymentInProgAndWaitStatuses.or(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(36), QueryConstants.EQUAL));

            DataObject deploymentDetailsDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentTargetsCriteria.and(postDeploymentInProgAndWaitStatuses));
            if (!deploymentDetailsDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "Task targets previous postDeployment is in progress, going to end it.");
                updatePostDeploymentStatusFromDO(deploymentDetailsDO);
                SyMUtil.getPersistence().update(deploymentDetailsDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception terminateTaskTargetsPreviousPostDeployment() : ", ex);
        }

    }

	
	/**
	 * Status 2 and 3 are the running install and download codes used by the timeout checks.
	 * getPackageDetailsDO's INNER joins mean a package whose OSDPackage row is gone is not
	 * counted. Errors give false.
	 */
	public boolean isPackageInstallationInProgress(Long deploymentID) {
		boolean isPackageInProgress = false;

		try {
			int[] packageStatusArray = { 2, 3 };
			Criteria criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			criteria = criteria.and(Column.getColumn("PDPackageManagement", "STATUS"), packageStatusArray, QueryConstants.IN);
			DataObject dataObject = getPackageDetailsDO(criteria);
			
			if (dataObject != null && !dataObject.isEmpty()) {
				isPackageInProgress = true;
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception isPackageInstallationInProgress() : ", ex);
		}
		return isPackageInProgress;
	}
	
	
	
	/**
	 * Moves every post-deployment step whose status is in taskStatusArray to taskStatus with the
	 * given remarks, table by table, and writes all changes in one update. Single-row steps change
	 * only their first matching row; user, deletion, driver, wait and restart tables change every
	 * matching row. Packages are touched only when taskStatus is 11, and then by their own codes.
	 */
	public void checkAndUpdateOverallPostDeploymentStatusActions(long deploymentID, int[] taskStatusArray, Integer taskStatus, String taskRemarks) {
        try {
            DataObject postDeploymentDO = DeploymentUtil.getInstance().getDeploymentStatusDO(deploymentID);
            if (postDeploymentDO == null || postDeploymentDO.isEmpty()) {
                return;
            }

            if (postDeploymentDO.containsTable("PDDiskAdjustment")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDiskAdjustment", "STATUS"), taskStatusArray, QueryConstants.IN);
                Row diskAdjustmentRow = postDeploymentDO.getRow("PDDiskAdjustment", statusCriteria);
                if (diskAdjustmentRow != null) {
                    diskAdjustmentRow.set("STATUS", taskStatus);
                    diskAdjustmentRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(diskAdjustmentRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDiskStyleChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDiskStyleChange", "STATUS"), taskStatusArray, QueryConstants.IN);
                Row diskStyleChangeRow = postDeploymentDO.getRow("PDDiskStyleChange", statusCriteria);
                if (diskStyleChangeRow != null) {
                    diskStyleChangeRow.set("STATUS", taskStatus);
                    diskStyleChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(diskStyleChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("DeploymentToComputerName")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("DeploymentToComputerName", "WAIT_STATUS"), taskStatusArray, QueryConstants.IN);
                Row computerNameAssignWaitRow = postDeploymentDO.getRow("DeploymentToComputerName", statusCriteria);
                if (computerNameAssignWaitRow != null) {
                    computerNameAssignWaitRow.set("WAIT_STATUS", taskStatus);
                    computerNameAssignWaitRow.set("WAIT_REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(computerNameAssignWaitRow);
                }
            }

            if (postDeploymentDO.containsTable("PDSIDChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDSIDChange", "STATUS"), taskStatusArray, QueryConstants.IN);
                Row sidChangeRow = postDeploymentDO.getRow("PDSIDChange", statusCriteria);
                if (sidChangeRow != null) {
                    sidChangeRow.set("STATUS", taskStatus);
                    sidChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(sidChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDomainChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDomainChange", "STATUS"), taskStatusArray, QueryConstants.IN);
                Row domainChangeRow = postDeploymentDO.getRow("PDDomainChange", statusCriteria);
                if (domainChangeRow != null) {
                    domainChangeRow.set("STATUS", taskStatus);
                    domainChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(domainChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDComputerNameChange")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDComputerNameChange", "STATUS"), taskStatusArray, QueryConstants.IN);
                Row computerNameChangeRow = postDeploymentDO.getRow("PDComputerNameChange", statusCriteria);
                if (computerNameChangeRow != null) {
                    computerNameChangeRow.set("STATUS", taskStatus);
                    computerNameChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(computerNameChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDomainOUManagement")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDomainOUManagement", "STATUS"), taskStatusArray, QueryConstants.IN);
                Row domainOUChangeRow = postDeploymentDO.getRow("PDDomainOUManagement", statusCriteria);
                if (domainOUChangeRow != null) {
                    domainOUChangeRow.set("STATUS", taskStatus);
                    domainOUChangeRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(domainOUChangeRow);
                }
            }

            if (postDeploymentDO.containsTable("PDDomainUserManagement")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDomainUserManagement", "STATUS"), taskStatusArray, QueryConstants.IN);
                Iterator<Row> itr = postDeploymentDO.getRows("PDDomainUserManagement", statusCriteria);
                while (itr.hasNext()) {
                    Row domainUserAccountRow = itr.next();
                    domainUserAccountRow.set("STATUS", taskStatus);
                    domainUserAccountRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(domainUserAccountRow);
                }
            }

            if (postDeploymentDO.containsTable("PDUserManagement")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDUserManagement", "STATUS"), taskStatusArray, QueryConstants.IN);
                Iterator<Row> itr = postDeploymentDO.getRows("PDUserManagement", statusCriteria);
                while (itr.hasNext()) {
                    Row userAccountRow = itr.next();
                    userAccountRow.set("STATUS", taskStatus);
                    userAccountRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(userAccountRow);
                }
            }

            if (postDeploymentDO.containsTable("PDOldUserDeletion")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDOldUserDeletion", "STATUS"), taskStatusArray, QueryConstants.IN);
                Iterator<Row> itr = postDeploymentDO.getRows("PDOldUserDeletion", statusCriteria);
                while (itr.hasNext()) {
                    Row userAccountDeletionRow = itr.next();
                    userAccountDeletionRow.set("STATUS", taskStatus);
                    userAccountDeletionRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(userAccountDeletionRow);
                }
            }
            if (postDeploymentDO.containsTable("PDDriverInProgress")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatusArray, QueryConstants.IN);
                Iterator<Row> itr = postDeploymentDO.getRows("PDDriverInProgress", statusCriteria);
                while (itr.hasNext()) {
                    Row driverInProgressRow = itr.next();
                    driverInProgressRow.set("STATUS", taskStatus);
                    driverInProgressRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(driverInProgressRow);
                }
            }

            if (postDeploymentDO.containsTable("PDWaitDetails")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatusArray, QueryConstants.IN);
                Iterator<Row> itr = postDeploymentDO.getRows("PDWaitDetails", statusCriteria);
                while (itr.hasNext()) {
                    Row waitDetailsRow = itr.next();
                    waitDetailsRow.set("STATUS", taskStatus);
                    waitDetailsRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(waitDetailsRow);
                }
            }

            if (postDeploymentDO.containsTable("PDRestart")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatusArray, QueryConstants.IN);
                Iterator<Row> itr = postDeploymentDO.getRows("PDRestart", statusCriteria);
                while (itr.hasNext()) {
                    Row restartDetailsRow = itr.next();
                    restartDetailsRow.set("STATUS", taskStatus);
                    restartDetailsRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(restartDetailsRow);
                }
            }

            // USMT restore status lives in USMT_RESTORE_STATUS and is updated only when both USMT
            // tables are present.
            if (postDeploymentDO.containsTable("PDUsmtRestore") && postDeploymentDO.containsTable("USMTRestoreDetails")) {
                Criteria statusCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_STATUS"), taskStatusArray, QueryConstants.IN);
                Row usmtRestoreRow = postDeploymentDO.getRow("USMTRestoreDetails", statusCriteria);
                if (usmtRestoreRow != null) {
                    usmtRestoreRow.set("USMT_RESTORE_STATUS", taskStatus);
                    usmtRestoreRow.set("REMARKS", taskRemarks);
                    postDeploymentDO.updateRow(usmtRestoreRow);
                }
            }

			// Package codes differ from step codes: -1 and 3 become download timeout 7, and 5 and
			// 2 become install timeout 6.
			if (postDeploymentDO.containsTable("PDPackageManagement")
					&& taskStatus.intValue() == 11) {

				int[] packageStatusArray = { -1, 5, 3, 2 };
				Criteria statusCriteria = new Criteria(Column.getColumn(
						"PDPackageManagement",
						"STATUS"), packageStatusArray,
						QueryConstants.IN);
				Iterator pdpackagemgntRows = postDeploymentDO.getRows(
						"PDPackageManagement", statusCriteria);

				while (pdpackagemgntRows.hasNext()) {
					Row pdpackagemgntRow = (Row) pdpackagemgntRows.next();
					Integer status = Integer.parseInt(pdpackagemgntRow.get(
							"STATUS").toString());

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
            
            SyMUtil.getPersistence().update(postDeploymentDO);

        }

        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred in checkAndUpdateOverallPostDeploymentStatusActions : ", ex);
        }
    }

	

	/**
	 * Returns the localized name of the first post-deployment step whose status equals taskStatus,
	 * or null when none matches. The numbered checks run in a fixed order and the first hit wins,
	 * so reordering them changes which step a timeout or failure remark names.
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
				Criteria diskAdjustmentCri = new Criteria(Column.getColumn("PDDiskAdjustment", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDDiskAdjustment", diskAdjustmentCri);
				if (tempRow!=null){
					// Disk adjustment and disk refresh share PDDiskAdjustment; the template's
					// TARGET_DISK_ADJUSTMENT flag picks which label is returned.
					Boolean diskAdjustment = Boolean.parseBoolean(postDeploymentDO.getFirstValue("DeploymentTemplate", "TARGET_DISK_ADJUSTMENT").toString());
					return (diskAdjustment.booleanValue())?I18N.getMsg("osd.deployment.template.DISK_ADJUSTMENT"):I18N.getMsg("osd.deployment.template.DISK_REFRESH");
				}
			}
			/*0.1 Partition Style Converstion*/
			if (postDeploymentDO.containsTable("PDDiskStyleChange")){
				Criteria diskStyleConversionCri = new Criteria(Column.getColumn("PDDiskStyleChange", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDDiskStyleChange", diskStyleConversionCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.deployment.template.DISK_STYLE_CONVERSION");
				}
			}
			/*1.computer name assign wait*/
			if(postDeploymentDO.containsTable("DeploymentToComputerName")){
				Criteria computerNameAssignWaitCri = new Criteria(Column.getColumn("DeploymentToComputerName", "WAIT_STATUS"), taskStatus, QueryConstants.EQUAL);	
				tempRow = postDeploymentDO.getRow("DeploymentToComputerName", computerNameAssignWaitCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.COMPUTER_NAME_ASSIGN_WAIT");
				}
			}	
			/*2.driver package download wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageDownloadWaitGroupDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				packageDownloadWaitGroupDriverCri = packageDownloadWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 0, QueryConstants.EQUAL));
				packageDownloadWaitGroupDriverCri = packageDownloadWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 2, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageDownloadWaitGroupDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_REPLICATION");
				}
			}
			/*3.package download*/
			if(postDeploymentDO.containsTable("PDPackageManagement")){

				// Package statuses are not step statuses, so taskStatus is translated: 0 becomes
				// 4, 11 becomes 7, anything else 3, the download failed, timed-out and running
				// codes of the DownloadStatus export.
				int currentPackageStatus = (taskStatus.intValue() == 0)? 4:
						(taskStatus.intValue() == 11)?7:3;

						Criteria packageDownloadCri = new Criteria(Column.getColumn("PDPackageManagement", "STATUS"), currentPackageStatus, QueryConstants.EQUAL);
						packageDownloadCri = packageDownloadCri.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 1, QueryConstants.EQUAL));
						packageDownloadCri = packageDownloadCri.and(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

						// A fresh query is used because OSDPackage.PACKAGE_TYPE is not in
						// postDeploymentDO; type 1 is the driver package.
						DataObject packageManagementDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(packageDownloadCri);

						if (packageManagementDO!=null &&!packageManagementDO.isEmpty() && packageManagementDO.containsTable("PDPackageManagement")){
							return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_DOWNLOAD");
						}
			}
			/*4.SID Change*/
			if (postDeploymentDO.containsTable("PDSIDChange")){
				Criteria sidchangeCri = new Criteria(Column.getColumn("PDSIDChange", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDSIDChange", sidchangeCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.SID_CHANGE");
				}
			}	
			/*5.driver package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageReplicationWaitGroupDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				packageReplicationWaitGroupDriverCri = packageReplicationWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 0, QueryConstants.EQUAL));
				packageReplicationWaitGroupDriverCri = packageReplicationWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 1, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageReplicationWaitGroupDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");
				}
			}
			/*6.driver installation*/
			if(postDeploymentDO.containsTable("PDDriverInProgress")){
				Criteria driverinstallCri = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				driverinstallCri = driverinstallCri.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), 0, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDDriverInProgress", driverinstallCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION");
				}
			}
			/*7.restart*/
			if (postDeploymentDO.containsTable("PDRestart")){
				Criteria restartCri = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatus, QueryConstants.EQUAL);
				restartCri = restartCri.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"),0 , QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDRestart", restartCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.common.RESTART");
				}	
			}
			/*8.Driver Installation*/
			if (postDeploymentDO.containsTable("PDPackageManagement")){
				// Install codes: 0 failed, 6 timed out, 2 running, matching the InstallationStatus
				// export.
				int currentPackageStatus = (taskStatus.intValue() == 0)? 0:
						(taskStatus.intValue() == 11)?6:2;
						Criteria packageInstallProgressCri = new Criteria(Column.getColumn("PDPackageManagement", "STATUS"), currentPackageStatus, QueryConstants.EQUAL);
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 1, QueryConstants.EQUAL));
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

						DataObject packageManagementDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(packageInstallProgressCri);

						if (packageManagementDO!=null && !packageManagementDO.isEmpty() && packageManagementDO.containsTable("PDPackageManagement")){
							return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_INSTALLATION");
						}
			}			
			/*9 domain change*/
			if (postDeploymentDO.containsTable("PDDomainChange")){
				Criteria domainChangeCri = new Criteria(Column.getColumn("PDDomainChange", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDDomainChange", domainChangeCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN");
				}
			}
			/*10 ou change*/
			if (postDeploymentDO.containsTable("PDDomainOUManagement")){
				Criteria ouNameChangeCri = new Criteria(Column.getColumn("PDDomainOUManagement", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDDomainOUManagement", ouNameChangeCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.CHANGING_OU_NAME");
				}
			}
			/*11 computer name change*/
			if (postDeploymentDO.containsTable("PDComputerNameChange")){
				Criteria computerNameSetCri = new Criteria(Column.getColumn("PDComputerNameChange", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDComputerNameChange", computerNameSetCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME");
				}
			}
			/*12.delete old user for domain*/
			if (postDeploymentDO.containsTable("PDOldUserDeletion")){
				// USER_TYPE 1 in UserAccountsInImage selects the accounts reported with the domain
				// label, 0 those reported with the local label.
				Criteria oldUserAccountsDeletionCri=null;
						oldUserAccountsDeletionCri = new Criteria(Column.getColumn("PDOldUserDeletion", "STATUS"),taskStatus,QueryConstants.EQUAL);
						oldUserAccountsDeletionCri= oldUserAccountsDeletionCri.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_TYPE"),1,QueryConstants.EQUAL));
						oldUserAccountsDeletionCri = oldUserAccountsDeletionCri.and(new Criteria(Column.getColumn("PDOldUserDeletion", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
						DataObject userAccountDeletionDO = getInstance().getUserDeletionAccountsDO(oldUserAccountsDeletionCri);
						if (userAccountDeletionDO!=null && !userAccountDeletionDO.isEmpty()){
							return I18N.getMsg("osd.audit.deployment.DOMAIN_USER_DELETION");
						}   
			}
			/*13.delete old user for workgroup*/
			if (postDeploymentDO.containsTable("PDOldUserDeletion")){
				Criteria oldUserAccountsDeletionWorkgroupCri=null;
						oldUserAccountsDeletionWorkgroupCri = new Criteria(Column.getColumn("PDOldUserDeletion", "STATUS"),taskStatus,QueryConstants.EQUAL);
						oldUserAccountsDeletionWorkgroupCri= oldUserAccountsDeletionWorkgroupCri.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_TYPE"),0,QueryConstants.EQUAL));
						oldUserAccountsDeletionWorkgroupCri = oldUserAccountsDeletionWorkgroupCri.and(new Criteria(Column.getColumn("PDOldUserDeletion", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
						DataObject userAccountDeletionDO = getInstance().getUserDeletionAccountsDO(oldUserAccountsDeletionWorkgroupCri);
						if (userAccountDeletionDO!=null && !userAccountDeletionDO.isEmpty()){
							return I18N.getMsg("osd.audit.deployment.LOCAL_USER_DELETION");
						}   
			}
			/*14.domain user account addition*/
			if (postDeploymentDO.containsTable("PDDomainUserManagement")){
				Criteria domianUserAccountsCri = new Criteria(Column.getColumn("PDDomainUserManagement", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDDomainUserManagement", domianUserAccountsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DOMAIN_USER_ADDITION");
				} 	
			}	
			/*15.local user account addition*/
			if (postDeploymentDO.containsTable("PDUserManagement")){
				Criteria localAccountsCri = new Criteria(Column.getColumn("PDUserManagement", "STATUS"), taskStatus, QueryConstants.EQUAL);
				tempRow = postDeploymentDO.getRow("PDUserManagement", localAccountsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.LOCAL_USER_ADDITION");
				}
			}	
			/*16.Windows driver update*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria autoDriverUpdateDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 1, QueryConstants.EQUAL));
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 4, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", autoDriverUpdateDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");
				}
			}		
			/*17.driver package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageUpdateWaitDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				packageUpdateWaitDriverCri = packageUpdateWaitDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 1, QueryConstants.EQUAL));
				packageUpdateWaitDriverCri = packageUpdateWaitDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 1, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageUpdateWaitDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");
				}
			}
			/*18.driver installation*/
			if(postDeploymentDO.containsTable("PDDriverInProgress")){
				Criteria driverinstallCri = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				driverinstallCri = driverinstallCri.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), 1, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDDriverInProgress", driverinstallCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION");
				}
			}
			/*19.restart*/
			if (postDeploymentDO.containsTable("PDRestart")){
				Criteria restartDetailsCri = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatus, QueryConstants.EQUAL);
				restartDetailsCri = restartDetailsCri.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"),1 , QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDRestart", restartDetailsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.common.RESTART");
				}	
			}
			/*20.software package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageReplicationWaitGroupSoftwareCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				packageReplicationWaitGroupSoftwareCri = packageReplicationWaitGroupSoftwareCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 2, QueryConstants.EQUAL));
				packageReplicationWaitGroupSoftwareCri = packageReplicationWaitGroupSoftwareCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 3, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageReplicationWaitGroupSoftwareCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_REPLICATION");
				}
			}
			/*21.package installation*/
			if (postDeploymentDO.containsTable("PDPackageManagement")){
				// Software packages widen the match: failed is 0 or 4, timed out 6 or 7, running
				// 2, 3 or 5, so a software package still downloading also reports as installing.
				int[] currentPackageStatus = ((taskStatus.intValue() == 0)? (new int[]{0,4}):
						(taskStatus.intValue() == 11)?(new int[]{6,7}):(new int[]{2,3,5}));
						Criteria packageInstallProgressCri = new Criteria(Column.getColumn("PDPackageManagement", "STATUS"), currentPackageStatus, QueryConstants.IN);
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 2, QueryConstants.EQUAL));
						packageInstallProgressCri = packageInstallProgressCri.and(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

						DataObject packageManagementDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(packageInstallProgressCri);

						if (packageManagementDO!=null && !packageManagementDO.isEmpty() && packageManagementDO.containsTable("PDPackageManagement")){
							return I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_INSTALLATION");
						}
			}
			/*22.usmt restore*/
			if (postDeploymentDO.containsTable("PDUsmtRestore") && postDeploymentDO.containsTable("USMTRestoreDetails")){
				// USMT restore has its own status set: failed covers 0, -2, -3, 4 and 5, timed out
				// is 11 and running is 2.
				int[] currentUSMTStatus = (taskStatus.intValue() == 0)? (new int[]{0,-2,-3,4,5}):
						(taskStatus.intValue() == 11)?(new int[]{11}):(new int[]{2});
						Criteria usmtRestoreAppCri = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_STATUS"), currentUSMTStatus, QueryConstants.IN);
						tempRow = postDeploymentDO.getRow("USMTRestoreDetails", usmtRestoreAppCri);
						if (tempRow!=null){
							return I18N.getMsg("osd.audit.deployment.USER_PROFILE_RESTORE");
						}
			}

			/*23.Windows driver update*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria autoDriverUpdateDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 2, QueryConstants.EQUAL));
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 4, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", autoDriverUpdateDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");
				}
			}
			/*24.driver package replication wait*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria packageUpdateWaitGroupDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				packageUpdateWaitGroupDriverCri = packageUpdateWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 2, QueryConstants.EQUAL));
				packageUpdateWaitGroupDriverCri = packageUpdateWaitGroupDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 1, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", packageUpdateWaitGroupDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");
				}
			}
			/*25.driver installation*/
			if(postDeploymentDO.containsTable("PDDriverInProgress")){
				Criteria driverinstallCri = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				driverinstallCri = driverinstallCri.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), 2, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDDriverInProgress", driverinstallCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION");
				}
			}
			/*26.restart*/
			if (postDeploymentDO.containsTable("PDRestart")){
				Criteria restartDetailsCri = new Criteria(Column.getColumn("PDRestart", "STATUS"), taskStatus, QueryConstants.EQUAL);
				restartDetailsCri = restartDetailsCri.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"),2 , QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDRestart", restartDetailsCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.common.RESTART");
				}	
			}
			/*27.Windows driver update*/
			if(postDeploymentDO.containsTable("PDWaitDetails")){
				Criteria autoDriverUpdateDriverCri = new Criteria(Column.getColumn("PDWaitDetails", "STATUS"), taskStatus, QueryConstants.EQUAL);	
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), 3, QueryConstants.EQUAL));
				autoDriverUpdateDriverCri = autoDriverUpdateDriverCri.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), 4, QueryConstants.EQUAL));
				tempRow = postDeploymentDO.getRow("PDWaitDetails", autoDriverUpdateDriverCri);
				if (tempRow!=null){
					return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");
				}
			}
			

		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception getCurrentPostDeploymentInProgressRemarks : ", ex);
		}
		return null;
	}
	/**
	 * Ends any post-deployment that is still in progress for the given machine.
	 */
	public void terminateTargetPreviousPostDeployment(Long machineId){
		try {
			// A null machineId does nothing.
			if (machineId!=null){
				// Status 36 is added to the in-progress list so a post-deployment in that state is
				// also ended.
				Criteria postDeploymentInProgress = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES , QueryConstants.IN);
				postDeploymentInProgress = postDeploymentInProgress.or(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 36 , QueryConstants.EQUAL));

				Criteria deploymentTargetCriteria = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId , QueryConstants.EQUAL);
				DataObject deploymentDetailsDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentTargetCriteria.and(postDeploymentInProgress));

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

    /**
     * Sets each row to status 19 with the stopping-previous remark and completion time in memory,
     * and times out that deployment's running steps in the database straight away; the
     * DeploymentDetails changes are saved by the caller's update.
     */
    private void updatePostDeploymentStatusFromDO(DataObject deploymentDetailsDO) {
        try {
            Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
            while(deploymentDetailsRows.hasNext()) {
                Row deploymentDetailsRow = deploymentDetailsRows.next();
                deploymentDetailsRow.set("DEPLOYMENT_STATUS", 19);
                deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.STOPPING_PREVIOUS_DEPLOYMENT", new Object[0]));
                deploymentDetailsRow.set("PD_COMPLETED_TIME", System.currentTimeMillis());
                deploymentDetailsDO.updateRow(deploymentDetailsRow);
                int[] taskStatusArray = { 2, -1 };
                long deploymentID = Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString());
                checkAndUpdateOverallPostDeploymentStatusActions(deploymentID, taskStatusArray, 11, I18N.getMsg("osd.common.TIMEDOUT", new Object[0]));
            }

        } catch(Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updatePostDeploymentStatusFromDO : ", ex);
        }
    }

    /**
     * Records an agent-reported SID step in PDSIDChange, creating the row on first report. Task
     * status 1 maps to step status 2 and sets the in-progress remark; 3 maps to 0 and 4 to 1,
     * storing old and new SIDs, times and error codes; any other value stores -1. The
     * deploymentRow change stays in memory for the caller to save. Errors are logged, not
     * rethrown.
     */
    public void processSIDChange(Row deploymentRow, int taskStatus, Long deploymentID,Hashtable sidHash, String remarks, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try{
            int sidStatus = -1;
            String sidRemarks = remarks;
            DataObject sidDO = getSIDChangeDOForDeployment(deploymentID);
            Row sidRow;
            if(sidDO.isEmpty()) {
                sidRow = new Row("PDSIDChange");
                sidRow.set("DEPLOYMENT_ID", deploymentID);
            } else {
                sidRow = sidDO.getFirstRow("PDSIDChange");
            }
            switch (taskStatus) {
                case 1 : {
                    sidStatus = 2;
                    // remarks must not be null because isEmpty is called on it; an empty value is
                    // replaced with a localized default.
                    sidRemarks = !sidRemarks.isEmpty() ? sidRemarks : I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.SID_CHANGE", new Object[0]));
                    break;
                }
                case 3:
                case 4: {
                    sidStatus = (taskStatus == 3) ? 0 : 1;
                    sidRemarks = !sidRemarks.isEmpty() ? sidRemarks : (taskStatus == 3) ? I18N.getMsg("osd.common.FAILED", new Object[0]) : I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    // A missing OLD_SID or NEW_SID is stored as the placeholder --.
                    sidRow.set("SID_BEFORE_DEPLOYMENT", sidHash.getOrDefault("OLD_SID", "--").toString());
                    sidRow.set("SID_AFTER_DEPLOYMENT", sidHash.getOrDefault("NEW_SID", "--").toString());

                    sidRow.set("START_TIME", startTime);
                    sidRow.set("END_TIME", endTime);
                    sidRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                    sidRow.set("INTERNAL_ERROR_CODE", internalErrorCode);

                    if (taskStatus == 4) {
                        // Success and failure are also reported to tracking listeners under the
                        // SID_CHANGE_ prefix, failures with both error codes.
                        OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("SID_CHANGE_");
                    } else if (taskStatus == 3) {
                        OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("SID_CHANGE_", systemErrorCode, internalErrorCode);
                    }
                    break;
                }
                default:
                    break;
            }
            sidRow.set("STATUS", sidStatus);
            sidRow.set("REMARKS", sidRemarks);
            // isEmpty still decides insert versus update, because the new row was only created in
            // memory above and not yet added.
            if(sidDO.isEmpty()) {
                sidDO.addRow(sidRow);
                SyMUtil.getPersistence().add(sidDO);
            } else {
                sidDO.updateRow(sidRow);
                SyMUtil.getPersistence().update(sidDO);
            }
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processSIDChange : ", e);
        }
    }

    /**
     * Records the disk style conversion step in PDDiskStyleChange with the same status mapping as
     * processSIDChange (1 to 2, 3 to 0, 4 to 1, other -1), without SID columns, and reports
     * results under the MBR_TO_GPT_ prefix.
     */
    public void processDiskStyleChange(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try{
            int diskConvStatus = -1;
            String diskStyleRemarks = remarks;
            DataObject diskStyleDO = getDiskStyleChangeDOForDeployment(deploymentID);
            Row diskConvRow;
            if(diskStyleDO.isEmpty()) {
                diskConvRow = new Row("PDDiskStyleChange");
                diskConvRow.set("DEPLOYMENT_ID", deploymentID);
            } else {
                diskConvRow = diskStyleDO.getFirstRow("PDDiskStyleChange");
            }
            switch (taskStatus) {
                case 1 : {
                    diskConvStatus = 2;
                    diskStyleRemarks = !diskStyleRemarks.isEmpty() ? diskStyleRemarks : I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.deployment.template.DISK_STYLE_CONVERSION", new Object[0]));
                    break;
                }
                case 3:
                case 4: {
                    diskConvStatus = (taskStatus == 3) ? 0 : 1;
                    diskStyleRemarks = !diskStyleRemarks.isEmpty() ? diskStyleRemarks : (taskStatus == 3) ? I18N.getMsg("osd.common.FAILED", new Object[0]) : I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    diskConvRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                    diskConvRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                    diskConvRow.set("START_TIME", startTime); 
                    diskConvRow.set("END_TIME", endTime); 
                    if (taskStatus == 4) {
                        OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("MBR_TO_GPT_");
                    } else if (taskStatus == 3) {
                        OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("MBR_TO_GPT_", systemErrorCode, internalErrorCode);
                    }
                    break;
                }
                default:
                    break;
            }
            diskConvRow.set("STATUS", diskConvStatus);
            diskConvRow.set("REMARKS", diskStyleRemarks);
            if(diskStyleDO.isEmpty()) {
                diskStyleDO.addRow(diskConvRow);
                SyMUtil.getPersistence().add(diskStyleDO);
            } else {
                diskStyleDO.updateRow(diskConvRow);
                SyMUtil.getPersistence().update(diskStyleDO);
            }
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in process disk style change : ", e);
        }
    }

    /**
     * Returns the deployment's PDSIDChange rows; an empty result tells processSIDChange to insert.
     */
    public DataObject getSIDChangeDOForDeployment(Long deploymentID) throws Exception{
        try {
            return SyMUtil.getPersistence().get("PDSIDChange", new Criteria(Column.getColumn("PDSIDChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getSIDChangeDOForDeployment");
            throw ex ;
        }
    }

    /**
     * Returns the deployment's PDDiskStyleChange rows; an empty result tells
     * processDiskStyleChange to insert.
     */
    public DataObject getDiskStyleChangeDOForDeployment(Long deploymentID) throws Exception {
        try {
            return SyMUtil.getPersistence().get("PDDiskStyleChange", new Criteria(Column.getColumn("PDDiskStyleChange", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getSIDChangeDOForDeployment");
            throw ex ;
        }
    }


    /**
     * Returns COMPUTER_SETTING_OVERRIDE of the template's post-deployment actions, or -1 when no
     * row exists or on error.
     */
    public Integer getSettingPref(Long templateId){
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId,QueryConstants.EQUAL);
            DataObject templateDO= SyMUtil.getPersistence().get("PostDeploymentActions",templateCriteria);
            if(!templateDO.isEmpty()){
                return Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions","COMPUTER_SETTING_OVERRIDE").toString());
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getSettingPref:",e);
        }
        return -1;
    }
    /**
     * 1 when the template has a USMT backup configuration, 0 when it has none, -1 on error.
     */
    public Integer getTemplateUserMigrationState(Long templateId){
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateId,QueryConstants.EQUAL);
            DataObject usmtBackupTemplateDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupTemplateDO(templateCriteria);
            return (usmtBackupTemplateDO != null && !usmtBackupTemplateDO.isEmpty()) ? 1 : 0;
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getTemplateUserMigrationState:",e);
        }
        return -1;
    }
    /**
     * 1 when the machine's MAC settings link a USMT backup, 0 when they do not, and -1 when the
     * machine has no MAC settings or on error.
     */
    public Integer getMACUserMigrationState(Long machineId){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
            query.addJoin(new Join("MACToComputerSettings","USMTBackupToMacRel",new String[] { "MAC_SETTINGS_ID" },new String[] { "MAC_SETTINGS_ID" },Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings","MACHINE_ID"),machineId,QueryConstants.EQUAL));
            DataObject macSettingsDO = SyMUtil.getPersistence().get(query);
            if(macSettingsDO != null && !macSettingsDO.isEmpty()){
                return macSettingsDO.containsTable("USMTBackupToMacRel") ? 1 : 0;
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getMACUserMigrationState:",e);
        }
        return -1;
    }

    /**
     * With a stored agent client ID, sends that agent a stop request and returns false because the
     * deployment is not stopped yet here; with no client, stops the deployment directly and
     * returns true. Errors return false.
     */
    public boolean stopDeploymentReq(Long deploymentId) throws Exception{
        try{
            Long clientID = getClientData(deploymentId);
            if(clientID!=null && clientID>0) {
                JSONObject osdRequest = new JSONObject();
                JSONObject jsonVals = new JSONObject();
                jsonVals.put("ACTIVE_APPLICATION", 5);
                jsonVals.put("REQUEST_TYPE", OSDConstants.LONG_TWO);
                jsonVals.put("DEPLOYMENT_ID", deploymentId);
                osdRequest.put("OSDRequest", jsonVals);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, osdRequest.toString(), "OSDA", true);
            }else{
                stopDeployment(deploymentId);
                return true;
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in stopDeploymentReq:",e);
        }
        return false;
    }

	/**
	 * True only when the deployment exists with status 5; other end states such as completed or
	 * failed return false.
	 */
	public Boolean isDeploymentEnded(Long deploymentId)throws Exception {
		DataObject deploymentDetails = null;
		try {
			Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL); 
			taskDeploymentStatuses = taskDeploymentStatuses.and(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"), Integer.valueOf(5), QueryConstants.EQUAL);
			deploymentDetails = SyMUtil.getPersistence().get("DeploymentDetails", taskDeploymentStatuses);
			if (deploymentDetails != null && !deploymentDetails.isEmpty()) {
				osdLogger.log(Level.INFO," deploymentId:"+deploymentId+" is null:"+(deploymentDetails != null )+ " isEmpty :"+!deploymentDetails.isEmpty());
				osdLogger.log(Level.INFO,"found stopped deployment details");
				return true;
			} 
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in  checking isDeploymentEnded:", e);
		}
		return false;
	
    }	
    /**
     * Sets status 5, completion time and the stopped remark, writes an audit-log line with the
     * machine's MAC address when a machine is known, then updates the live table through
     * addOrUpdateOSDCurrentDeploymentTargets, whose status-5 case deletes the target. Errors are
     * logged, not rethrown.
     */
    public void stopDeployment(Long deploymentId)throws Exception {
        try {
            DataObject deploymentDO=OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
            if(!deploymentDO.isEmpty()){
                Row deploymentRow=deploymentDO.getFirstRow("DeploymentDetails");
                deploymentRow.set("DEPLOYMENT_STATUS",5);
                deploymentRow.set("COMPLETED_TIME",System.currentTimeMillis());
                deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
                deploymentDO.updateRow(deploymentRow);
                SyMUtil.getPersistence().update(deploymentDO);
                Object deployedMachineID = deploymentRow.get("MACHINE_ID");
                if(deployedMachineID != null) {
                    Long machineId = Long.parseLong(deployedMachineID.toString());
                    DataObject machineDO = OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines","MACHINE_ID"),machineId,QueryConstants.EQUAL));
                    if(!machineDO.isEmpty()) {
                        Row machinesRow = machineDO.getFirstRow("DeployedMachines");
                        String macAddress=OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(machinesRow.get("MAC_ADDRESS_ID").toString()));
                        String serviceTag = "";
                        OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, serviceTag, System.currentTimeMillis(), "STOPPED", null);
                    }
                }
                addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in stopDeployment:",e);
        }
    }
    /**
     * Live target rows joined to their deployments and filtered on the deployment's MACHINE_ID, so
     * only live rows with a deployment of this machine come back; null on error.
     */
    public DataObject getCurrentDeployments(Long machineId) throws Exception{
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDCurrentDeploymentTargets"));
            selectQuery.addJoin(new Join("OSDCurrentDeploymentTargets","DeploymentDetails",new String[]{"DEPLOYMENT_ID"},new String[]{"DEPLOYMENT_ID"},Join.LEFT_JOIN));
            Criteria macDepCrit=new Criteria(Column.getColumn("DeploymentDetails","MACHINE_ID"),machineId,QueryConstants.EQUAL);
            selectQuery.setCriteria(macDepCrit);
            
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return dataObject;
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getCurrentDeployments:",e);
        }
        return null;
    }
    /**
     * Stops each deployment the machine has in the live table, one by one; each stop removes its
     * own live rows.
     */
    public void stopAllCurrentDeployment(Long machineId)throws Exception {
        try{
            DataObject dataObject = getCurrentDeployments(machineId);
            if(dataObject!=null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("OSDCurrentDeploymentTargets");
                while(iterator.hasNext()){
                    stopDeployment(Long.parseLong((iterator.next()).get("DEPLOYMENT_ID").toString()));
                }
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in stopAllCurrentDeployment:",e);
        }
    }
    /**
     * Each call adds a new row; updateClientData changes an existing one.
     */
    public void addClientData(Long deploymentId,Long clientId){
        try {
            // the client id is kept in the TIMESTAMP column
            Row row = new Row("DeploymentClientId");
            row.set("DEPLOYMENT_ID", deploymentId);
            row.set("TIMESTAMP", clientId);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in addClientData:",e);
        }
    }
    /**
     * Returns null when no client is stored or on error; stopDeploymentReq treats null or a
     * non-positive value as no agent.
     */
    public Long getClientData(Long deploymentId){
        try {
            Criteria depCrit = new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("DeploymentClientId",depCrit);
            if(dataObject==null || dataObject.isEmpty()){
                return null;
            }
            return Long.parseLong(dataObject.getFirstValue("DeploymentClientId","TIMESTAMP").toString());
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in addClientData:",e);
        }
        return null;
    }
    /**
     * Changes the stored client ID only when a row exists; it never inserts one.
     */
    public void updateClientData(Long deploymentId,Long clientId) {
        try {
            Criteria depCrit = new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
            DataObject dataObject = SyMUtil.getPersistence().get("DeploymentClientId",depCrit);
            if(!(dataObject==null || dataObject.isEmpty())){
                Row row = dataObject.getFirstRow("DeploymentClientId");
                row.set("TIMESTAMP",clientId);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in updateClientData:",e);
        }
    }
    /**
     * Among committed-0 tasks on the template, counts default tasks (ALWAYS_ACTIVE false and
     * TARGET_TYPE not 2) and live tasks (ALWAYS_ACTIVE true). TARGET_TYPE 2 tasks that are not
     * always active fall in neither count. Both counts are 0 on error.
     */
    public Hashtable getTemplatesAssociatedTaskCount(long templateID){
        int defaultTaskCount = 0;
        int liveTaskCount = 0;
        Hashtable taskCountHash = new Hashtable();
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"),Long.valueOf(templateID),QueryConstants.EQUAL);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo","COMMITTED"),Integer.valueOf(0),QueryConstants.EQUAL));
            SelectQuery taskInfoSelectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            taskInfoSelectQuery.addSelectColumn(new Column(null, "*"));
            taskInfoSelectQuery.setCriteria(templateCriteria);
            DataObject taskInfoDO = SyMUtil.getPersistence().get(taskInfoSelectQuery);
            if(!taskInfoDO.isEmpty()){
                Criteria c = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.FALSE, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), Integer.valueOf(2), QueryConstants.NOT_EQUAL));
                // Math.max with 0 keeps a count from going below zero if size reports a negative
                // value.
                defaultTaskCount = Math.max(taskInfoDO.getDataObject("OSDDeploymentTaskInfo", c).size("OSDDeploymentTaskInfo"), 0);
                liveTaskCount = Math.max(taskInfoDO.getDataObject("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.TRUE, QueryConstants.EQUAL)).size("OSDDeploymentTaskInfo"), 0);
            }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedTaskCount() : ",ex);
        }
        taskCountHash.put("defaultTaskCount", defaultTaskCount);
        taskCountHash.put("liveTaskCount", liveTaskCount);
        return taskCountHash;
    }

    /**
     * Counts SDTaskDetails rows for the template by iterating them and returns {"sdTaskCount": n},
     * with 0 on error.
     */
    public Hashtable getTemplateAssociatedSDTaskCount(long templateID){
        int sdTaskCount = 0;
        Hashtable sdTaskCountHash = new Hashtable();
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"),Long.valueOf(templateID),QueryConstants.EQUAL);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(templateCriteria);
            DataObject sdTaskDetailsDO = SyMUtil.getPersistence().get(selectQuery);
            if (sdTaskDetailsDO != null && !sdTaskDetailsDO.isEmpty()) {
                Iterator sdTaskDetailsRow = sdTaskDetailsDO.getRows("SDTaskDetails");
                while (sdTaskDetailsRow.hasNext()) {
                    sdTaskCount++;
                    sdTaskDetailsRow.next();
                }
            }
        }catch (Exception e){
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedSDTaskCount() : ", e);
        }
        sdTaskCountHash.put("sdTaskCount", sdTaskCount);
        return sdTaskCountHash;
    }

    /**
     * Counts committed-0 tasks with TARGET_TYPE 2 on the template; 0 on error.
     */
    public int getTemplateAssociatedZeroTouchTaskCount(long templateID){
        int zeroTouchTaskCount = 0;
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"),Long.valueOf(templateID),QueryConstants.EQUAL);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo","COMMITTED"),Integer.valueOf(0),QueryConstants.EQUAL));
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo","TARGET_TYPE"),Integer.valueOf(2),QueryConstants.EQUAL));
            SelectQuery taskInfoSelectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            taskInfoSelectQuery.addSelectColumn(new Column(null, "*"));
            taskInfoSelectQuery.setCriteria(templateCriteria);
            DataObject taskInfoDO = SyMUtil.getPersistence().get(taskInfoSelectQuery);
            if(!taskInfoDO.isEmpty()){
                zeroTouchTaskCount = Math.max(taskInfoDO.size("OSDDeploymentTaskInfo"), 0);
            }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedTaskCount() : ",ex);
        }
        return zeroTouchTaskCount;
    }

    /**
     * All joins are INNER, so only templates with post-deployment actions, target computer details
     * and an image with an OSDResource row are returned, each carrying the target domain settings
     * and the imaged machine's details.
     */
    public DataObject getTemplateDomainCredentialDO(Criteria domainCredentialCriteria) throws Exception {
        try {
            SelectQuery templateDomainQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            templateDomainQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            templateDomainQuery.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, Join.INNER_JOIN));
            templateDomainQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            templateDomainQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            templateDomainQuery.addSelectColumn(Column.getColumn(null, "*"));
            templateDomainQuery.setCriteria(domainCredentialCriteria);
            return SyMUtil.getPersistence().get(templateDomainQuery);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting TemplateDomainCredentialDO...", e);
            throw e;
        }
    }

    /**
     * Looks up MacSettingsDomains by domain name and returns the rows; any exception is logged and
     * rethrown.
     */
    public DataObject getMacSettingsDomainDO(String domainName) throws Exception {
        try {
            Criteria macSettingsDomainCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
            return SyMUtil.getPersistence().get("MacSettingsDomains", macSettingsDomainCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting MacSettingsDomainDO...", e);
            throw e;
        }
    }

    /**
     * For each template, every version sharing its unique ID is hidden or deleted together, as
     * getTemplateConfiguredStatus decides. Status 500 first marks the template's tasks COMMITTED
     * -2; 500 and 501 then hide all versions with STATUS 0, and 1 deletes them. Errors stop the
     * batch and are only logged.
     */
    public void deleteTemplates(List templateIDList) throws Exception {
        try {
            List<Long> templatesToHide = new ArrayList<>();
            List<Long> templatesToDelete = new ArrayList<>();
            for (Object templateIDObj : templateIDList) {
                Long templateID = Long.parseLong(templateIDObj.toString());
                List<Long> previousVersions = OSDDeploymentUtil.getInstance().getAllTemplateVersions(templateID);
                int templateResponseCheck = OSDDeploymentUtil.getInstance().getTemplateConfiguredStatus(templateID, previousVersions);
                // Templates still referenced by a task or deployment are hidden instead of deleted
                if (templateResponseCheck == 500) {
                    Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL);
                    DataObject deleteTaskDO = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
                    if (!deleteTaskDO.isEmpty()) {
                        deleteTaskDO.set("OSDDeploymentTaskInfo", "COMMITTED", -2);
                    }
                    SyMUtil.getPersistence().update(deleteTaskDO);
                    templatesToHide.addAll(previousVersions);
                } else if (templateResponseCheck == 501) {
                    templatesToHide.addAll(previousVersions);
                } else {
                    templatesToDelete.addAll(previousVersions);
                }
            }

            // SD task rows go for both groups; task rows with COMMITTED -1 are removed only for
            // deleted templates, before the templates themselves.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templatesToHide.toArray(), QueryConstants.IN));
            DataObject hideTemplateDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToHide.toArray(), QueryConstants.IN));
            hideTemplateDO.set("DeploymentTemplate", "STATUS", 0);
            SyMUtil.getPersistence().update(hideTemplateDO);
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN)
                    .and((new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, QueryConstants.EQUAL))));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), QueryConstants.IN));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting the templates...", e);
        }

    }

    /**
     * Finds deployments still in status 3 whose task's TASK_COMPLETED_AT has passed and marks them
     * -3, exported as missed schedule, with the missed-schedule remark. Zero-touch deployments
     * (type 4) then re-evaluate their task and report a failed-connect count.
     */
    public void updateFailedToConnectTask(boolean isOnlineTask) {
        try {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("DeploymentDetails"));
            selectQuery.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping",
                    new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus",
                    new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), QueryConstants.LESS_THAN);
            if (isOnlineTask) {
                // -2 is below the current time, so the LESS_THAN test alone already matches it;
                // the else branch's NOT_EQUAL is what keeps -2 tasks out when isOnlineTask is
                // false.
                taskCriteria = taskCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL);
            } else {
                taskCriteria = taskCriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.NOT_EQUAL);
            }
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"),
                    3, QueryConstants.EQUAL);
            criteria = criteria.and(taskCriteria);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            ArrayList<Long> deploymentIds = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("DeploymentDetails");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentId = Long.parseLong(row.get("DEPLOYMENT_ID").toString());
                    deploymentIds.add(deploymentId);
                }
            }
            if (!deploymentIds.isEmpty()) {
                // One UpdateQuery writes all matches in a single statement.
                UpdateQuery updateQuery = new UpdateQueryImpl("DeploymentDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN));
                updateQuery.setUpdateColumn("DEPLOYMENT_STATUS", -3);
                updateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.common.MISSEDSCHEDULE_REMARKS", new Object[0]));
                updateQuery.setUpdateColumn("COMPLETED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(updateQuery);
                // Iterates the rows fetched before the update, which still hold the old status;
                // only DEPLOYMENT_ID and DEPLOYMENT_TYPE are read from them.
                Iterator<Row> rowIterator = dataObject.getRows("DeploymentDetails");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentId = Long.parseLong(row.get("DEPLOYMENT_ID").toString());
                    if(Integer.parseInt(row.get("DEPLOYMENT_TYPE").toString()) == 4){
                        OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_CONNECT_TARGET_FAILED");
                    }
                }
            }

        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in updateFailedToConnectTask:", e);
        }
    }

    /**
     * Resolves the machine from its identifiers, then finds the deployment by timestamp
     * (deploymentId -1), with the machine-free fallback of getDeploymentDetailsDO.
     */
    public long getDeploymentID(long timeStamp, String macAddress, String serviceTag, String diskDriveSerialNumber) throws Exception {
        try {
            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timeStamp, -1L);
            return (long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting deployment id using macAddress , serviceTag, diskDriveSerialNumber and timestamp : ", e);
            throw e;
        }
    }

    /**
     * A task ID replaces the given user with the task's creator; a null or empty user, or an
     * unknown deployment, leaves the row unchanged.
     */
    public void updateDeploymentInitiatedByStatus(Long deploymentTaskID, Long deploymentID, String user) {
        try {
            if (deploymentTaskID != null) {
                user = getTaskCreatedBy(deploymentTaskID);
            }
            DataObject deploymentDO = getDeploymentDetailsDO(deploymentID);
            if (user != null && !user.isEmpty() && !deploymentDO.isEmpty()) {
                Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                deploymentRow.set("DEPLOYMENT_INITIATED_BY", user);
                deploymentDO.updateRow(deploymentRow);
                SyMUtil.getPersistence().update(deploymentDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updating deployment Initiated by...", ex);
        }
    }

    /**
     * Returns TASK_CREATED_BY of the task, or null when the task is missing or on error.
     */
    public String getTaskCreatedBy(Long deploymentTaskID) {
        try {

            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(deploymentTaskID);
            if (taskInfoDO.isEmpty()) {
                return null;
            }
            return taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_CREATED_BY").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting task created by...", ex);
        }

        return null;

    }

    /**
     * Adds the deployment-to-office link only when none exists; an existing link is kept even when
     * it names another office.
     */
    public void addOrUpdateDeploymentROStatus(Long remoteOfficeID, Long deploymentID) {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentToBranchOfficeRel", deploymentCriteria);
            if (deploymentDO.isEmpty()) {
                Row roDeploymentRow = new Row("DeploymentToBranchOfficeRel");
                roDeploymentRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                roDeploymentRow.set("DEPLOYMENT_ID", deploymentID);
                deploymentDO.addRow(roDeploymentRow);
                SyMUtil.getPersistence().add(deploymentDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdateDeploymentROStatus(): ", ex);
        }
    }

    /**
     * Reads PACKAGE_ID from every package mapping of the template; on error the list gathered so
     * far is returned.
     */
    public ArrayList<Long> getPackageIDsForTemplate(long templateID) {
        ArrayList<Long> packages = new ArrayList<>();
        try {
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            if (!postDeploymentDO.isEmpty()) {
                Iterator<Row> rowIterator = postDeploymentDO.getRows("PackageToTemplateMapping");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    packages.add((long) row.get("PACKAGE_ID"));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting packageIDs for template  : ", templateID + "" + e);
        }
        return packages;
    }

    /**
     * Same as the one-argument form, but reads the joined OSDPackage rows filtered by
     * PACKAGE_TYPE.
     */
    public ArrayList<Long> getPackageIDsForTemplate(long templateID, int packageType) {
        ArrayList<Long> packages = new ArrayList<>();
        try {
            Criteria packageTypeCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, QueryConstants.EQUAL);
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            if (!postDeploymentDO.isEmpty()) {
                Iterator<Row> rowIterator = postDeploymentDO.getRows("OSDPackage", packageTypeCriteria);
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    packages.add((long) row.get("PACKAGE_ID"));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting packageIDs for template  : ", templateID + "" + e);
        }
        return packages;
    }

    /**
     * Queries OSDPackage for the template's package IDs with the given type; true if any match.
     */
    public boolean isTemplateContainsPackage(Long templateID, Integer packageType) throws Exception {
        try {
            ArrayList packages = getPackageIDsForTemplate(templateID.longValue());
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packages.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, QueryConstants.EQUAL));
            DataObject packagesDO = OSDPackage.getInstance().getOSDPackageDO(criteria);
            return !packagesDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in isTemplateContainsPackage : ", e);
            throw e;
        }
    }

    /**
     * True only for status 5; a missing row or other error gives false.
     */
    public boolean isDeploymentStopped(DataObject deploymentDO) {
        Boolean deploymentStopped = false;
        try {
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            int status = Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
            if (status == 5) {
                deploymentStopped = true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred in isDeploymentStopped", ex);
        }
        return deploymentStopped;
    }

    /**
     * Returns the task's BRANCH_OFFICE_ID, or -1 when the task has no office mapping or on error.
     */
    public Long getTaskMappedRemoteOfficeID(Long taskId) {
        Long remoteOfficeId = -1L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
            DataObject taskToRemoteOfficeDO = getTaskToRemoteOfficeDO(criteria);
            if (!taskToRemoteOfficeDO.isEmpty()) {
                Row taskToRemoteOfficeRow = taskToRemoteOfficeDO.getFirstRow("OSDTaskToRemoteOfficeRel");
                remoteOfficeId = Long.parseLong(taskToRemoteOfficeRow.get("BRANCH_OFFICE_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while mapping remoteOffice to the task", ex);
        }
        return remoteOfficeId;
    }

    /**
     * Generates a code of the policy length and checks it against the SD or default task service;
     * if it is taken, recurses for a new one. An unknown taskType skips the check and returns the
     * first code. Any exception becomes APIException GENERIC0005.
     */
    public String generateAuthCode(String taskType) throws APIException {
        try {

            Integer authCodeLength = OSDPasscodePolicyUtil.getInstance().getPasscodeLength();

            String authCode = generateRandomCodeForDeplomentTask(authCodeLength);
            Boolean isAuthCodeAvailable = Boolean.FALSE;
            if ("sdTask".equals(taskType)) {
                isAuthCodeAvailable = new SDTaskService().isAuthCodeAvailable(null, authCode);
            } else if ("defaultTask".equals(taskType)) {
                isAuthCodeAvailable = new DeploymentTaskService().isAuthCodeAvailable(null, authCode);
            }
            if (!isAuthCodeAvailable) {
                return authCode;
            }

            // The code is already in use, so generate another one
            return generateAuthCode(taskType);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while generating AuthCode..{0}", new Object[]{e});
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    public DataObject getTaskToRemoteOfficeDO(Criteria criteria) throws Exception {
        try {
            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get("OSDTaskToRemoteOfficeRel", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting getTaskToRemoteOfficeDO...", ex);
            throw ex;
        }
    }

    public DataObject getZeroTouchDeploymentTargetsDO(Criteria criteria) throws Exception {
        try {
            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get("ZeroTouchDeploymentTargets", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting OnlineDeploymentTargetsDO...", ex);
            throw ex;
        }
    }

    /**
     * Deployment-to-resource rows with their deployment and resource rows LEFT joined, so a link
     * whose deployment or resource row is missing still comes back.
     */
    public DataObject getDeploymentToResourceDO(Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentToResourceRel"));
        selectQuery.addJoin(new Join("DeploymentToResourceRel", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join("DeploymentToResourceRel", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(criteria);
        SyMUtil.getInstance();
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Acts only for multicast tasks (BROADCAST 2) and blocks the calling thread, polling every 30
     * seconds until the task stops accepting targets; zero-touch tasks use the wait-time check
     * instead. Then it reloads the task's deployments, marks targets that never connected, and
     * runs the multicast transfer unless stopDeploymentTask reports none connected. Always returns
     * true; errors are only logged.
     */
    public boolean taskInitiationForBroadCast(Long taskStatusID, Long osdTaskID, Long timeOutmins, JSONObject taskSettingsJSON, ArrayList<Long> deploymentIds, Long templateID, String multicastIP, Integer targetType) {
        try {
            if (taskSettingsJSON.getLong("BROADCAST") == 2) {
                // Wait until the targets stop connecting before starting the multicast transfer
                boolean taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
                while (taskStatus) {
                    Thread.sleep(30000);
                    if (targetType == 2) {
                        taskStatus = OSDTaskConfigUtil.getInstance().isZeroTouchTaskInProgressLessThanWaitTime(taskStatusID);
                    } else {
                        taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
                    }
                }
                OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(osdTaskID, 0L, 1);
                // The deploymentIds argument is replaced with the task's current deployments,
                // since targets can join during the wait.
                deploymentIds = (ArrayList) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
                OSDTaskProcessUtil.getInstance().updateFailedToConnectTargets(osdTaskID, deploymentIds);
                OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2, I18N.getMsg("osd.task.target.TASK_RUNNING", new Object[0]));
                // A true result from stopDeploymentTask skips the transfer and leads to the
                // no-targets branch below.
                if (taskSettingsJSON.getLong("BROADCAST") == 2 && !(OSDTaskProcessUtil.getInstance().stopDeploymentTask(osdTaskID, deploymentIds, false))) {
                    osdLogger.log(Level.INFO, "--- Entered multicast broadcast ---");
                    long bandwidth = taskSettingsJSON.getLong("BANDWIDTH");
                    Hashtable multicastResultHash = OSDTaskProcessUtil.getInstance().startMulticastTransfer(osdTaskID, taskStatusID, deploymentIds, templateID, multicastIP, bandwidth);
                    Boolean multicastStatus = Boolean.parseBoolean(multicastResultHash.get("MULTICAST_SUCCESS").toString());
                    String multicastRemarks = multicastResultHash.get("MULTICAST_REMARKS").toString();
                    OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(osdTaskID, multicastIP);
                    // After a successful transfer zero-touch tasks stay in state 2 (running);
                    // other tasks, and any failed transfer, get state 3 with the transfer remarks.
                    if (multicastStatus && targetType == 2) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2, I18N.getMsg("osd.task.target.TASK_RUNNING", new Object[0]));
                    } else {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 3, multicastRemarks);
                    }
                    // A failed transfer marks every deployment of the task 0 with the multicast
                    // remarks.
                    if (!multicastStatus) {
                        osdLogger.log(Level.INFO, "Going to update remarks for failed multicast with remarks: {0}", multicastRemarks);
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatusAndRemarks(deploymentIds, 0, multicastRemarks);
                    }
                    osdLogger.log(Level.INFO, "--- Exiting multicast broadcast ---");
                } else {
                    osdLogger.log(Level.INFO, "No Targets connected. Hence Multicast task is exiting.");
                    // With no connected targets a zero-touch task is closed as failed (6), any
                    // other task as completed (3).
                    if (targetType == 2) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 6, I18N.getMsg("osd.task.FAILED", new Object[0]));
                    } else {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 3, I18N.getMsg("osd.task.COMPLETED", new Object[0]));
                    }
                }
                OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in initiating OSD DeploymentTask inside taskInitiationForBroadCast...{0}", ex);
        }
        return true;
    }
	
	

}
