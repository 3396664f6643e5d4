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

public class OSDDeploymentUtil {

	
	private static OSDDeploymentUtil osdDeploymentUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger osdImageDeploymentOneLineLogger = Logger.getLogger("OSDImageDeploymentLogger");

	/**
	 * Key and value names for the user type. They are public, static and not final, so any code
	 * can reassign them.
	 */
	public static String userType = "USER_TYPE";
	public static String imageUser = "imageUser";
	public static String domainUser = "domainUser";
	public static String localUser = "localUser";

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized OSDDeploymentUtil getInstance() {
		if(osdDeploymentUtil == null){
			osdDeploymentUtil = new OSDDeploymentUtil();
		}
		return osdDeploymentUtil;
	}

	/**
	 * Reads DeploymentDetails with its error-code and branch-office rows. Join type 1 keeps
	 * deployments that have no row in those tables. A null criteria reads every deployment.
	 */
	public DataObject getDeploymentDetailsDO(Criteria deploymentCriteria)throws Exception{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));	
			Join deploymentDetailsToDeploymentErrorCodeJoin = new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1);
			query.addJoin(deploymentDetailsToDeploymentErrorCodeJoin);

			Join deploymentDetailsToDeploymentToBranchOfficeRel = new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1);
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
	 * Same as getDeploymentDetailsDO, plus the template. The template join uses type 2, while the
	 * other joins use type 1. A null criteria reads every deployment.
	 */
	public DataObject getDeploymentDetailsToTemplateDO(Criteria deploymentCriteria)throws Exception{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));	
			Join deploymentDetailsToDeploymentTemplate = new Join("DeploymentDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2);
			query.addJoin(deploymentDetailsToDeploymentTemplate);

			Join deploymentDetailsToDeploymentErrorCodeJoin = new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1);
			query.addJoin(deploymentDetailsToDeploymentErrorCodeJoin);

			Join deploymentDetailsToDeploymentToBranchOfficeRel = new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1);
			query.addJoin(deploymentDetailsToDeploymentToBranchOfficeRel);

			query.addSelectColumn(new Column(null, "*"));
			if(deploymentCriteria != null){
				query.setCriteria(deploymentCriteria);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get(query);
			return deploymentDO;
		} catch (DataAccessException e) {
			// The log text names getDeploymentDetailsDO, so failures here show up in the logs
			// under that name.
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentDetailsDO", e);
			throw e;
		}
	}
	public DataObject getDeploymentDetailsDO(Long deploymentID)throws Exception{
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentDetails"));	

			Join deploymentDetailsToDeploymentErrorCodeJoin = new Join("DeploymentDetails", "DeploymentErrorCode", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1);
			query.addJoin(deploymentDetailsToDeploymentErrorCodeJoin);

			Join deploymentDetailsToDeploymentToBranchOfficeRel = new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1);
			query.addJoin(deploymentDetailsToDeploymentToBranchOfficeRel);

			query.addSelectColumn(new Column(null, "*"));
			// Every row of this deployment is returned with its error-code and branch-office rows
			// attached. A null id is passed straight into the criteria.
			query.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, 0));
			DataObject deploymentDO=SyMUtil.getPersistence().get(query);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentDetailsDO", e);
			throw e;
		}
	}

	/**
	 * Looks up one deployment of a machine, trying a narrow match first and a wider one if that
	 * finds nothing. A deploymentId of -1 means "match by timestamp instead"; any other value
	 * matches by id. deploymentId must not be null, since longValue() is called on it before any
	 * check.
	 */
	public DataObject getDeploymentDetailsDO(Long machineId, Long timestamp, Long deploymentId) throws Exception{
		try {
			// The fourth argument, false, is passed only on this condition and on no other
			// criteria in the class.
			Criteria deploymentCriteria=new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, 0, false);

			if(deploymentId.longValue() != -1L){
				deploymentCriteria =  deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, 0));
			}
			else{
				deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, 0));
			}
			//Try current time stamp or deployment id
			DataObject deploymentDO = getDeploymentDetailsDO(deploymentCriteria);

			// Second pass: the MACHINE_ID condition is dropped and only the id or timestamp is
			// kept. A row whose MACHINE_ID differs from the given machine can then be returned.
			// For example, deployment 42 stored under machine 7 but asked for with machine 9 fails
			// the first pass and is found here.
			if(deploymentDO == null || deploymentDO.isEmpty()){
				if(deploymentId.longValue() != -1L){
					deploymentCriteria =  new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, 0);
				}
				else{
					deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, 0);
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
	 * The single-table lookups below share one pattern. A null deploymentID leaves the criteria
	 * null, so the whole table is read instead of an empty result.
	 */
	public DataObject getComputerNameAssignWaitDO(Long deploymentID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("DeploymentToComputerName", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getComputerNameAssignWaitDO", e);
			throw e;
		}
	}

	public DataObject getDiskAdjustmentChangeDO(Long deploymentID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDiskAdjustment", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDiskAdjustment", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDiskAdjustmentChangeDO", e);
			throw e;
		}
	}

	public DataObject getBootOrderChangeDO(Long deploymentID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDBootOrderChange", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDBootOrderChange", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getBootOrderChangeDO", e);
			throw e;
		}

	}

	/**
	 * When deploymentID is null, groupID is ignored and every PDRestart row is read, because the
	 * group condition is added only inside the id check.
	 */
	public DataObject getRestartDetailsDO(Long deploymentID, Integer groupID)throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDRestart", "DEPLOYMENT_ID"), deploymentID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"), groupID, 0));
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDRestart", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			// The log text names a different method, so searching the logs for getRestartDetailsDO
			// will not find this failure.
			osdLogger.log(Level.WARNING, "Caught exception in getDriverInstallationInProgressDO", e);
			throw e;
		}
	}

	/**
	 * Works like getRestartDetailsDO: groupID and waitType filter rows only when deploymentID is
	 * not null. Otherwise the whole table is returned. It catches Exception rather than
	 * DataAccessException, so every failure is logged here before it is rethrown.
	 */
	public DataObject getWaitDetailsDO(Long deploymentID, Integer groupID, Integer waitType) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDWaitDetails", "DEPLOYMENT_ID"), deploymentID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), groupID, 0));
				criteria = criteria.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), waitType, 0));
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDWaitDetails", criteria);
			return deploymentDO;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in getWaitDetailsDO", ex);
			throw ex;
		}
	}

	public DataObject getComputerNameChangeDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDComputerNameChange", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDComputerNameChange", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getComputerNameChangeDO", e);
			throw e;
		}
	}

	public DataObject getDomainChangeDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDomainChange", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDomainChange", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDomainChangeDO", e);
			throw e;
		}
	}

	public DataObject getUserAccountDeletionDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDOldUserDeletion", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDOldUserDeletion", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsDO", e);
			throw e;
		}
	}

	public DataObject getUserAccountsDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDUserManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsDO", e);
			throw e;
		}
	}

	public DataObject getDomainUserAccountsDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDomainUserManagement", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDomainUserManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDomainUserAccountsDO", e);
			throw e;
		}
	}

	public DataObject getDomainOUDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDomainOUManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDomainUserAccountsDO", e);
			throw e;
		}
	}
	
	/**
	 * Unlike the other lookups, this one swallows any exception, logs it at INFO and returns null.
	 * Callers must handle a null result as well as an empty one.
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
	

	public DataObject getPackagesDO(Long deploymentID) throws Exception{
		try {
			
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, 0);
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDPackageManagement", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsDO", e);
			throw e;
		}
	}

	/**
	 * Both joins use type 2. The criteria is always applied, even when it is null.
	 */
	public DataObject getPackageDetailsDO(Criteria criteria)throws Exception{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PDPackageManagement"));

			Join packageManagementToPackageJoin = new Join("PDPackageManagement", "OSDPackage", new String[]{"DEPLOYMENT_PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 2);
			query.addJoin(packageManagementToPackageJoin);

			Join packageManagementToDeploymentDetailsJoin = new Join("PDPackageManagement", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 2);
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
	 * The join to UserAccountsInImage uses type 2. The criteria is applied as given, even when it
	 * is null.
	 */
	public DataObject getUserDeletionAccountsDO(Criteria criteria) throws Exception{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("PDOldUserDeletion"));

			Join userDeletionToUserAccountsJoin = new Join("PDOldUserDeletion", "UserAccountsInImage", new String[]{"USER_ACCOUNT_ID"}, new String[]{"USER_ACCOUNT_ID"}, 2);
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
	 * When deploymentID is null, groupID is ignored and all PDDriverInProgress rows are read.
	 */
	public DataObject getDriverInstallationInProgressDO(Long deploymentID, Integer groupID) throws Exception{
		try {
			Criteria criteria=null;
			if(deploymentID != null){
				criteria= new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, 0);
				criteria = criteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupID, 0));
			}
			DataObject deploymentDO=SyMUtil.getPersistence().get("PDDriverInProgress", criteria);
			return deploymentDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDriverInstallationInProgressDO", e);
			throw e;
		}

	}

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
	 * Loads a template's post-deployment actions along with every related table: target computer
	 * and its credential, local and domain users, domain OUs, packages and their install order,
	 * and USMT backup profiles with their passwords. Only the join to DeploymentTemplate uses type
	 * 2; every other join uses type 1, so a template missing any of those parts still returns its
	 * action rows.
	 */
	public DataObject getPostDeploymentDO(Long templateId)throws Exception{
		DataObject dataObject=null;
		try{
			SelectQuery query=new SelectQueryImpl(Table.getTable("PostDeploymentActions"));

			Join postDeploymentActionsToDeploymentTemplateJoin= new Join("PostDeploymentActions", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2);
			query.addJoin(postDeploymentActionsToDeploymentTemplateJoin);

			Join postDeploymentActionsToTargetComputerDetailsJoin= new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToTargetComputerDetailsJoin);

			// This join hangs off TargetComputerDetails, so it must be added after the join that
			// brings that table in. The same holds for every join below whose left table is itself
			// a joined table.
			Join targetComputerDetailsToCredentialJoin= new Join("TargetComputerDetails", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, 1);
			query.addJoin(targetComputerDetailsToCredentialJoin);

			Join postDeploymentActionsToUsersToTemplateMappingJoin= new Join("PostDeploymentActions", "UsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToUsersToTemplateMappingJoin);

			Join usersToTemplateMappingToDeploymentUsersJoin= new Join("UsersToTemplateMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, 1);
			query.addJoin(usersToTemplateMappingToDeploymentUsersJoin);

			Join postDeploymentActionsToDomainUsersToTemplateMappingJoin= new Join("PostDeploymentActions", "DomainUsersToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToDomainUsersToTemplateMappingJoin);

			Join domainUsersToTemplateMappingToDomainUserAccountsJoin= new Join("DomainUsersToTemplateMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, 1);
			query.addJoin(domainUsersToTemplateMappingToDomainUserAccountsJoin);

			Join postDeploymentActionsToDomainOUToTemplateMappingJoin= new Join("PostDeploymentActions", "DomainOUToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToDomainOUToTemplateMappingJoin);

			Join domainOUToTemplateMappingToDomainOUJoin= new Join("DomainOUToTemplateMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, 1);
			query.addJoin(domainOUToTemplateMappingToDomainOUJoin);

			Join postDeploymentActionsToPackageToTemplateMappingJoin= new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToPackageToTemplateMappingJoin);

			Join postDeploymentActionsToUsmtBackupToTemplateRelJoin= new Join("PostDeploymentActions", "USMTBackupToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToUsmtBackupToTemplateRelJoin);

			Join postDeploymentActionsToUserProfileToTemplateRelJoin= new Join("PostDeploymentActions", "UserProfileToTemplateRel", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 1);
			query.addJoin(postDeploymentActionsToUserProfileToTemplateRelJoin);

			Join userProfileToTemplateRelToTemplateUsmtUserPasswordJoin= new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[]{"USER_PROFILE_MAPPING_ID"}, new String[]{"USER_PROFILE_MAPPING_ID"}, 1);
			query.addJoin(userProfileToTemplateRelToTemplateUsmtUserPasswordJoin);

			Join userProfileToTemplateRelToBackupUserProfileRelJoin= new Join("UserProfileToTemplateRel", "BackupUserProfileRel", new String[]{"USMT_BACKUP_USER_ID"}, new String[]{"USMT_BACKUP_USER_ID"}, 1);
			query.addJoin(userProfileToTemplateRelToBackupUserProfileRelJoin);

			Join backupUserProfileRelToUserProfileDetailsJoin= new Join("BackupUserProfileRel", "UserProfileDetails", new String[]{"USER_PROFILE_ID"}, new String[]{"USER_PROFILE_ID"}, 1);
			query.addJoin(backupUserProfileRelToUserProfileDetailsJoin);

			Join packageToTemplateMappingToPackageJoin= new Join("PackageToTemplateMapping", "OSDPackage", new String[]{"PACKAGE_ID"}, new String[]{"PACKAGE_ID"}, 1);
			query.addJoin(packageToTemplateMappingToPackageJoin);

			Join packageToTemplateMappingToPackageInstallOrderJoin= new Join("PackageToTemplateMapping", "PackageInstallOrder", new String[]{"PACKAGE_MAPPING_ID"}, new String[]{"PACKAGE_MAPPING_ID"}, 1);
			query.addJoin(packageToTemplateMappingToPackageInstallOrderJoin);

			query.addSelectColumn(new Column(null,"*"));
			// A null templateId sets no criteria and loads the actions of every template.
			if(templateId != null){
				Criteria templateIDCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, 0);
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
	 * The join to ImagePartitions uses type 2, while PartitionSettings uses type 1. A null
	 * templateID reads the partitions of all templates.
	 */
	public DataObject getDeploymentPartitionsDO(Long templateID) throws Exception{
		try{
			SelectQuery query = new SelectQueryImpl(Table.getTable("DeploymentPartitions"));

			Join deploymentPartitionsToImagePartitionsJoin = new Join("DeploymentPartitions", "ImagePartitions", new String[]{"PARTITION_ID"}, new String[]{"PARTITION_ID"}, 2);
			query.addJoin(deploymentPartitionsToImagePartitionsJoin);

			Join deploymentPartitionsToPartitionSettingsJoin = new Join("DeploymentPartitions", "PartitionSettings", new String[]{"DEPLOYMENT_PARTITION_ID"}, new String[]{"DEPLOYMENT_PARTITION_ID"}, 1);
			query.addJoin(deploymentPartitionsToPartitionSettingsJoin);

			query.addSelectColumn(new Column(null,"*"));
			if(templateID != null){
				Criteria templateIDCriteria = new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, 0);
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
	 * Builds {"DeploymentTemplates": [...]} from two getTemplates passes, first with false and
	 * then with true. Each pass takes the array built so far and returns the array to use next.
	 * roID must not be null, because equals() is called on it.
	 */
	public String getTemplatesJSON(Criteria templateCriteria, Hashtable templateTaskHash, Long roID) throws Exception{
		try{
			JSONArray templateArray = new JSONArray();
			Boolean isRoApplicable = Boolean.TRUE;
			
			// Only the local office skips the license check. Any other office id makes the result
			// depend on the remote-office license.
			if(!roID.equals(OSDConstants.LOCAL_OFFICE)){
				isRoApplicable = OSDRemoteOfficeUtil.getInstance().isRemoteOfficeApplicableForCurrentLicense();
			}
			// When remote office does not apply, no pass runs. The caller still gets valid JSON
			// with an empty DeploymentTemplates array rather than an exception.
			if(isRoApplicable){
				// The order of the two passes fixes the order of entries in the output array.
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
	
	

}
