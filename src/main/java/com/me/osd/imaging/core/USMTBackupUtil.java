/*
 * Runs read-only database queries over the USMT backup tables and returns the matching rows as a
 * DataObject. Each query method builds a SelectQuery on one backup table, adds a fixed set of
 * joins, selects every column, applies the caller's Criteria and fetches through SyMUtil's
 * persistence handle. The two criteria helpers build status filters that getActiveBackupVersionDO
 * and getBackupVersionStorageDO AND onto the caller's criteria. Query failures are logged to
 * OSDLogger and return null, so callers must check for null. The only state is the shared instance
 * handed out by getInstance.
 */
package com.me.osd.imaging.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class USMTBackupUtil {
	
	/**
	 * One logger is shared by every method; every caught query failure is written here at WARNING
	 * level.
	 */
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Stays null until the first getInstance call sets it.
	 */
	private static USMTBackupUtil backupUtil = null;
	private USMTBackupUtil(){
		
	}
	
	/**
	 * The first call creates the instance, and later calls return the same object.
	 */
	public static USMTBackupUtil getInstance(){
		backupUtil = backupUtil == null ? new USMTBackupUtil() : backupUtil;
		return backupUtil;
	}
	/**
	 * The inner join keeps only version rows that have a matching USMTBackupDetails row, so the
	 * criteria may use columns from either table.
	 */
	public DataObject getBackupVersionDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupVersionDetails"));
			query.addJoin(new Join("USMTBackupVersionDetails","USMTBackupDetails",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.INNER_JOIN));
			query.addSelectColumn(new Column(null,"*"));
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch(DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Backup version DO", e);
		}
		return backupDO;
	}
	/**
	 * Forces an active-version filter onto any query. For example, caller criteria on
	 * USMT_BACKUP_ID = 5 become USMT_BACKUP_ID = 5 AND USMTBackupVersionDetails.STATUS = 1. A null
	 * argument leaves only the status filter. This method catches any Exception, not only
	 * DataAccessException.
	 */
	public DataObject getActiveBackupVersionDO(Criteria criteria){
		DataObject backupDO = null;
		try{
			Criteria activeBackupCriteria = getBackupActiveCriteria();
			criteria = criteria != null ? criteria.and(activeBackupCriteria) : activeBackupCriteria;
			backupDO = getBackupVersionDO(criteria);
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting active Backup version DO", e);
		}
		return backupDO;
		
	}
	/**
	 * Every join here is an inner join. A backup is returned only if it has a version row, a share
	 * repository matched through USMT_LOCATION_ID, that repository's branch-office link and
	 * details, and an OSDResource row. A break anywhere in that chain drops the backup.
	 */
	public DataObject getBackupVersionStorageDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails","USMTBackupVersionDetails",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[]{"USMT_LOCATION_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"},new String[]{"OSD_RESOURCE_ID"},Join.INNER_JOIN));
			query.addSelectColumn(new Column(null,"*"));
			// The backup-status and version-status filters are always applied. Caller criteria can
			// narrow the result further but cannot widen it past them.
			Criteria successBackupCriteria = getBackupSuccessCriteria().and(getBackupActiveCriteria());
			criteria = criteria != null ? criteria.and(successBackupCriteria) : successBackupCriteria;
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting USMT Backup Version Storage DO : ", e);
		}
		return backupDO;
	}
	
	/**
	 * Left joins keep backups that have no linked user profiles. For those backups, the profile
	 * and relation columns come back empty.
	 */
	public DataObject getBackupUserProfileDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails","BackupUserProfileRel",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("BackupUserProfileRel","UserProfileDetails",new String[]{"USER_PROFILE_ID"},new String[]{"USER_PROFILE_ID"},Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null,"*"));
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting USMT Backup User Profile DO : ", e);
		}
		return backupDO;
	}
	
	/**
	 * Uses the same inner-join core as getBackupVersionStorageDO, then adds left joins for
	 * computer details, user profiles, resource, image mapping, manufacturer and model. Unlike the
	 * storage query, it adds no status filter, so inactive or unsuccessful backups are returned if
	 * the criteria allow them.
	 */
	public DataObject getCompleteBackupDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails","USMTBackupVersionDetails",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("USMTBackupDetails","ShareRepository", new String[] {"USMT_LOCATION_ID"}, new String[] {"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"},new String[]{"OSD_RESOURCE_ID"},Join.INNER_JOIN));
			// This and later left joins can match several rows per backup, for example several
			// profiles. The DataObject then holds each joined row rather than one row per backup.
			query.addJoin(new Join("USMTBackupDetails","USMTComputerDetails",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("USMTBackupDetails","BackupUserProfileRel",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("BackupUserProfileRel","UserProfileDetails",new String[]{"USER_PROFILE_ID"},new String[]{"USER_PROFILE_ID"},Join.LEFT_JOIN));
			// Resource is matched by text, OSDResource.COMPUTER_DOMAIN_NAME against Resource.NAME,
			// not by an id column.
			query.addJoin(new Join("OSDResource", "Resource", new String[] { "COMPUTER_DOMAIN_NAME" },new String[] { "NAME" },Join.LEFT_JOIN));
			query.addJoin(new Join("OSDResource","OSDImageComputerMapping",new String[]{"OSD_RESOURCE_ID"},new String[]{"OSD_RESOURCE_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("OSDImageComputerMapping","Manufacturer",new String[]{"MANUFACTURER_ID"},new String[]{"MANUFACTURER_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("OSDImageComputerMapping","Model",new String[]{"MODEL_ID"},new String[]{"MODEL_ID"},Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null,"*"));
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting complete USMT Backup DO : ", e);
		}
		return backupDO;
	}

	/**
	 * Only backups with a matching OSDResource row are returned, because of the inner join.
	 */
	public DataObject getBackupResourceDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails","OSDResource", new String[] {"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"},Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(null,"*"));
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Backup Resource DO", e);
		}
		return backupDO;
	}
	/**
	 * Joins the same resource, domain and hardware tables as getCompleteBackupDO but leaves out
	 * the storage, version and profile joins. Because of that, backups without a share repository
	 * or version row are still returned here.
	 */
	public DataObject getBackupDomainDO(Criteria criteria) {
		DataObject backup = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails","OSDResource", new String[] {"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("USMTBackupDetails", "USMTComputerDetails", new String[] { "USMT_BACKUP_ID" },new String[] { "USMT_BACKUP_ID" }, Join.LEFT_JOIN));
			query.addJoin(new Join("OSDResource", "Resource", new String[] { "COMPUTER_DOMAIN_NAME" },new String[] { "NAME" },Join.LEFT_JOIN));
			query.addJoin(new Join("OSDResource","OSDImageComputerMapping",new String[]{"OSD_RESOURCE_ID"},new String[]{"OSD_RESOURCE_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("OSDImageComputerMapping","Manufacturer",new String[]{"MANUFACTURER_ID"},new String[]{"MANUFACTURER_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("OSDImageComputerMapping","Model",new String[]{"MODEL_ID"},new String[]{"MODEL_ID"},Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			backup = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception occurred while getting Backup Resource DO", e);
		}
		return backup;
	}
	
	/**
	 * Compares USMT_BACKUP_STATUS with 1. The column belongs to USMTBackupDetails, so the filter
	 * only works in queries that include that table.
	 */
	public Criteria getBackupSuccessCriteria(){
		return new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(1),QueryConstants.EQUAL);
	}
	
	/**
	 * Compares USMTBackupVersionDetails.STATUS with 1. Queries that don't join the version table,
	 * such as getBackupResourceDO, can't use this filter.
	 */
	public Criteria getBackupActiveCriteria(){
		return new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"),Integer.valueOf(1),QueryConstants.EQUAL);
	}
	/**
	 * The inner join requires at least one version row. The template chain (relation,
	 * post-deployment actions, deployment template) and the MAC relation are left joins, so
	 * backups with no template or MAC link still appear.
	 */
	public DataObject getBackupUsageDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails","USMTBackupVersionDetails",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("USMTBackupDetails","USMTBackupToTemplateRel",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("USMTBackupToTemplateRel","PostDeploymentActions",new String[]{"ACTIONS_ID"},new String[]{"ACTIONS_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("PostDeploymentActions","DeploymentTemplate",new String[]{"TEMPLATE_ID"},new String[]{"TEMPLATE_ID"},Join.LEFT_JOIN));
			query.addJoin(new Join("USMTBackupDetails","USMTBackupToMacRel",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"},Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Backup usage DO",e);
		}
		return backupDO;
	}
	/**
	 * Left joins keep backups that have no in-progress row and no error-code row. Callers can tell
	 * those cases apart only by the empty joined columns.
	 */
	public DataObject getBackupStatusDO(Criteria criteria) {
		DataObject backupDO = null;
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
			query.addJoin(new Join("USMTBackupDetails", "USMTBackupInProgress",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("USMTBackupDetails", "USMTBackupErrorCode",new String[]{"USMT_BACKUP_ID"},new String[]{"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(null, "*"));
			query.setCriteria(criteria);
			backupDO = SyMUtil.getPersistence().get(query);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Backup status DO",e);
		}
		return backupDO;
	}
}
