/*
 * Runs the server side of USMT user-state backups. It creates backup records for chosen computers,
 * gets an agent onto each computer, sends the backup request, and records the agent's started,
 * progress, paused, stopped, completed and failed reports. The USMT_BACKUP_STATUS column of
 * USMTBackupDetails drives the flow. startUSMTBackupMultiComputer stores new rows at 10 or 14, and
 * initiateOSDAgentInstallation moves them to 12. startUSMTBackup turns the agent's account list
 * into a request, and the response handlers then set 2, 4, 5, 1 or 0. Periodic methods re-examine
 * waiting rows, read agent-install error reports, time out silent backups and check stored backup
 * files on the share. State lives in database tables, the framework cache and a per-resource
 * request file; the singleton holds only a logger.
 */
package com.me.osd.server.util;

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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every caller reaches the methods through getInstance, so one shared object serves all threads.
 * The logger is its only field, so calls share nothing through the instance.
 */
public class OSDUsmtBackupUtil
{

    /**
     * Created on the first getInstance call and never replaced.
     */
    private static OSDUsmtBackupUtil osdUsmtBackupUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * synchronized so that two threads making the first call at the same time cannot build two
     * instances.
     */
    public static synchronized OSDUsmtBackupUtil getInstance()
    {
        if (osdUsmtBackupUtil == null)
        {
            osdUsmtBackupUtil = new OSDUsmtBackupUtil();
        }
        return osdUsmtBackupUtil;
    }

    /**
     * Saves the request for the resource and then sends the same request to the agent of client
     * clientID, tagged OSD. If saving the file throws, nothing is sent. Errors are logged and
     * rethrown, so startUSMTBackup's catch marks the backup failed.
     */
    private void processUsmtBackupDetails(String jsonAsString, Long resourceID, Long clientID) throws Exception
    {
        try
        {
            Object json = getJSONObject(jsonAsString);
            final String osdClientDataDir = OSDImagingUtil.getInstance().getOSDClientDataDir();
            osdLogger.log(Level.INFO, "osdClientDataDir : " + osdClientDataDir);
            // The file gets the toString form of the parsed object, while the agent receives the
            // string exactly as passed in.
            updateUsmtBackupRequestJSONForResource(osdClientDataDir, resourceID, json.toString());
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, jsonAsString, "OSD", false);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in processUsmtBackupDetails() : ", e);
            throw e;
        }
    }

    /**
     * Delegates to JSONCreator. The result is typed Object because the only caller uses nothing
     * but its toString.
     */
    private Object getJSONObject(final String jsonAsString) throws Exception
    {
        try
        {
            return JSONCreator.getInstance().getJson(jsonAsString);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in getJSONObject() : ", e);
            throw e;
        }
    }

    /**
     * Writes usmtBackupRequest.json into <clientDataDir>/<resourceID>, creating that folder when
     * it is absent. mkdir makes only the last level, so osdClientDataDir must already exist for
     * the resource folder to be created.
     */
    private void updateUsmtBackupRequestJSONForResource(final String osdClientDataDir, Long resourceID, final String jsonAsString) throws
            Exception
    {
        try
        {
            final File osdResourceDir = new File(osdClientDataDir + File.separator + resourceID);
            if (!osdResourceDir.exists())
            {
                osdResourceDir.mkdir();
            }
            OSDUtil.getInstance().writeJSONToFile(osdClientDataDir + File.separator + resourceID, "usmtBackupRequest.json", jsonAsString);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in updateUsmtBackupRequestJSONForResource() : ", e);
            throw e;
        }
    }

    /**
     * Select-star helper for one table, the same pattern as the other single-table readers below.
     * A null criteria reads every row. Only DataAccessException is caught, logged and rethrown;
     * other exceptions pass straight to the caller.
     */
    private DataObject getUSMTResouceDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTResourceDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Resource Details DO : ", e);
            throw e;
        }
    }

    /**
     * Rows for one OSD resource. startUSMTBackupMultiComputer and the completion handler treat the
     * first row as the resource's counter row, holding LAST_USMT_VERSION and
     * AVL_USMT_BACKUP_COUNT.
     */
    public DataObject getUSMTResouceDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            final Criteria usmtCriteria = new Criteria(Column.getColumn("USMTResourceDetails", "OSD_RESOURCE_ID"), osdResourceID,
                    QueryConstants.EQUAL);
            return getUSMTResouceDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Resource Details DO : ", e);
            throw e;
        }
    }

    /**
     * Reads USMTBackupVersionDetails, which startUSMTBackupMultiComputer fills with one row for
     * each backup it queues, carrying the resource, version number and STATUS.
     */
    public DataObject getUSMTBackupVersionDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupVersionDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Details DO : ", e);
            throw e;
        }
    }

    /**
     * Can return several rows, one for each backup queued on the resource. The completion handler
     * takes the first row it gets back.
     */
    private DataObject getUSMTBackupVersionDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
            final Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "OSD_RESOURCE_ID"), osdResourceID,
                    QueryConstants.EQUAL);
            return getUSMTBackupVersionDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Details DO : ", e);
            throw e;
        }
    }

    /**
     * USMTBackupDetails holds one row per backup with status, remarks, timestamps and the share
     * location. Most state changes in this class read it through this helper.
     */
    public DataObject getUSMTBackupDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Details DO : ", e);
            throw e;
        }
    }

    /**
     * Lookup by the backup's own id. Callers take getFirstRow or getFirstValue from the result and
     * expect exactly one match.
     */
    public DataObject getUSMTBackupDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            final Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            return getUSMTBackupDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup DO : ", e);
            throw e;
        }
    }

    /**
     * Reads USMTEncryptionDetails. startUSMTBackupMultiComputer adds a row there only when
     * encryption is switched on for the customer.
     */
    public DataObject getUSMTEncryptionDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTEncryptionDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Encryption Details DO : ", e);
            throw e;
        }
    }

    /**
     * Unlike the other by-id lookups, an empty result comes back as null rather than as an empty
     * data object. Callers therefore test for null instead of calling isEmpty.
     */
    public DataObject getUSMTEncryptionDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            final Criteria usmtCriteria = new Criteria(Column.getColumn("USMTEncryptionDetails", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            // Null when the backup has no encryption row; the readers take that as type 0.
            final DataObject usmtEncryptionDetailsDO = getUSMTEncryptionDetailsDO(usmtCriteria);
            return usmtEncryptionDetailsDO.isEmpty() ? null : usmtEncryptionDetailsDO;
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Encryption Details DO : ", e);
            throw e;
        }
    }

    /**
     * Returns one joined row set per backup with version, resource counters, disk facts, user
     * profiles, share, branch office, imaged-computer mapping, manufacturer and model. A backup
     * with several profiles yields several joined rows. The inner joins keep a backup only when
     * every one of those rows exists.
     */
    public DataObject getCompleteUSMTBackupDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupVersionDetails", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupVersionDetails", "USMTResourceDetails", new String[] {"OSD_RESOURCE_ID"},
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "USMTComputerDetails", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "BackupUserProfileRel", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] {"USER_PROFILE_ID"},
                    new String[] {"USER_PROFILE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] {"USMT_LOCATION_ID"},
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"},
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"},
                    new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"},
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDResource", "OSDImageComputerMapping", new String[] {"OSD_RESOURCE_ID"},
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[] {"MANUFACTURER_ID"},
                    new String[] {"MANUFACTURER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[] {"MODEL_ID"}, new String[] {"MODEL_ID"},
                    Join.INNER_JOIN));
            // The two left joins make the error code and encryption rows optional. Backups that
            // never failed, or are not encrypted, still appear in the result.
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupErrorCode", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "USMTEncryptionDetails", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Complete USMT Backup Details DO : ", e);
            throw e;
        }
    }

    /**
     * Joins each backup to its OSDResource row so terminateUnprocessedUsmtBackup can read the
     * computer name of each backup it fails. The criteria is applied without a null check, unlike
     * the sibling helpers.
     */
    public DataObject getUSMTBackupResourceDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"}, new String[] {"OSD_RESOURCE_ID"},
                    Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(criteria);
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Resource Details DO : ", e);
            throw e;
        }
    }

    /**
     * USMTComputerDetails keeps one row of disk facts per backup: size, drive type, BIOS mode,
     * secure boot and partition style. startUSMTBackup and the failure handler insert or update
     * it.
     */
    private DataObject getUSMTComputerDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTComputerDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Computer Details DO : ", e);
            throw e;
        }
    }

    /**
     * Filters by backup id. The failure handler then updates the first row, or adds one when the
     * result is empty.
     */
    private DataObject getUSMTComputerDetailsDO(Long usmtBackupID) throws Exception
    {
        try
        {
            final Criteria usmtCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            return getUSMTComputerDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Computer Details DO : ", e);
            throw e;
        }
    }

    /**
     * Joins the backup to its share repository and, directly on USMT_LOCATION_ID, to that
     * repository's branch-office relation. deleteUsmtBackupFileFromShare then reads storage path,
     * credential and office from one result.
     */
    private DataObject getUsmtBackupStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] {"USMT_LOCATION_ID"},
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "ShareRepoToBranchOfficeRel", new String[] {"USMT_LOCATION_ID"},
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Storage DO : ", e);
            throw e;
        }
    }

    /**
     * Adds the version row, the branch office details and the resource to the storage joins. The
     * inner joins drop backups whose repository lacks a branch-office relation or details row.
     * validateAllUsmtBackupFiles filters this on completed backups with version STATUS 1.
     */
    public DataObject getUsmtBackupVersionStorageDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupDetails"));
            query.addJoin(new Join("USMTBackupDetails", "USMTBackupVersionDetails", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "ShareRepository", new String[] {"USMT_LOCATION_ID"},
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"},
                    new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails", new String[] {"BRANCH_OFFICE_ID"},
                    new String[] {"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupDetails", "OSDResource", new String[] {"OSD_RESOURCE_ID"},
                    new String[] {"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Version Storage DO : ", e);
            throw e;
        }
    }

    /**
     * True when the resource has any backup in one of the statuses from
     * getUSMTBackupInProgressCriteria. A query failure is logged and reported as false, so callers
     * then treat the resource as free.
     */
    public boolean isUSMTBackupInprogressInResource(final Long osdResourceID)
    {
    	 boolean isUsmtBackupInProgress=false;
    	 try
    	 {
             Criteria usmtbackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), osdResourceID,
                     QueryConstants.EQUAL);
             usmtbackupCriteria = usmtbackupCriteria.and(getUSMTBackupInProgressCriteria());
             
             isUsmtBackupInProgress=(!getUSMTBackupDetailsDO(usmtbackupCriteria).isEmpty());
    		 
    	 }catch (Exception ex){
    		 osdLogger.log(Level.WARNING, "Exception in isUSMTBackupInprogressInResource : ", ex);
    	 }
    	 return isUsmtBackupInProgress;
    }

    /**
     * Active statuses include 2 (set with the progress remark), 12 (agent install in progress) and
     * 14 (waiting for agent install), plus 6, 7, 8, 9 and 13. Statuses 10 and 11, waiting for the
     * ADK and for a repository, are left out. A queued backup therefore never blocks its own
     * resource in initiateWaitingUsmtBackup.
     */
    public Criteria getUSMTBackupInProgressCriteria()
	{
        final int[] backupStatusList = new int[] {2,6,7,8,9,12,13,14};
        return new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), backupStatusList, QueryConstants.IN);
	}

    /**
     * UserProfileDetails keeps one row per user account seen on a resource. startUSMTBackup reuses
     * a row across backups through BackupUserProfileRel when the account's fields match.
     */
    public DataObject getUSMTUserProfileDetailsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileDetails"));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt User Profile Details DO : ", e);
            throw e;
        }
    }
    
    /**
     * All profiles known for a resource. startUSMTBackup scans these to decide whether an incoming
     * account already has a row.
     */
    private DataObject getUSMTUserProfileDetailsDO(Long osdResourceID) throws Exception
    {
        try
        {
        	final Criteria usmtCriteria = new Criteria(Column.getColumn("UserProfileDetails", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            return getUSMTUserProfileDetailsDO(usmtCriteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt USer Profile DO : ", e);
        	throw e;
        }
    }

    /**
     * Joins each backup-to-profile relation to its profile. One result then gives both the
     * relation ids (USMT_BACKUP_USER_ID) and profile fields such as IS_DOMAIN_USER, which
     * getUserProfileUserCount counts.
     */
    public DataObject getBackupUserProfileRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("BackupUserProfileRel"));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] {"USER_PROFILE_ID"},
                    new String[] {"USER_PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
            throw e;
        }
    }

    /**
     * Relations and profiles for one backup. The completion and failure handlers pass this
     * straight to getUserProfileUserCount.
     */
    public DataObject getBackupUserProfileRelDO(Long usmtBackupID) throws Exception
    {
        try
        {
            final Criteria usmtCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            return getBackupUserProfileRelDO(usmtCriteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
        	throw e;
        }
    }

    /**
     * The left join keeps profile-to-template mappings that have no TemplateUsmtUserPassword row.
     */
    public DataObject getUserProfileToTemplateRelDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToTemplateRel"));
            query.addJoin(new Join("UserProfileToTemplateRel", "TemplateUsmtUserPassword", new String[] {"USER_PROFILE_MAPPING_ID"},
                    new String[] {"USER_PROFILE_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting User Profile to Template Rel DO : ", e);
        	throw e;
        }
    }

    /**
     * Follows MAC-settings profile mappings through the backup-user relation to the profile,
     * version and backup rows. The password row is optional through the left join.
     */
    public DataObject getCompleteUserProfileToMacSettingsRelDO(Long macSettingsID) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("UserProfileToMacRel"));
            query.addJoin(new Join("UserProfileToMacRel", "MacUsmtUserPassword", new String[] {"USER_MAC_MAPPING_ID"},
                    new String[] {"USER_MAC_MAPPING_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("UserProfileToMacRel", "BackupUserProfileRel", new String[] {"USMT_BACKUP_USER_ID"},
                    new String[] {"USMT_BACKUP_USER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[] {"USER_PROFILE_ID"},
                    new String[] {"USER_PROFILE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("BackupUserProfileRel", "USMTBackupVersionDetails", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("USMTBackupVersionDetails", "USMTBackupDetails", new String[] {"USMT_BACKUP_ID"},
                    new String[] {"USMT_BACKUP_ID"}, Join.INNER_JOIN));

            query.addSelectColumn(new Column(null, "*"));
            // A null macSettingsID sets no criteria, so mappings for every MAC setting are
            // returned.
            if (macSettingsID != null)
            {
                query.setCriteria(new Criteria(Column.getColumn("UserProfileToMacRel", "MAC_SETTINGS_ID"), macSettingsID,
                        QueryConstants.EQUAL));
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (DataAccessException e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Complete User Profile to MAC Settings Rel DO : ", e);
        	throw e;
        }
    }

    /**
     * Backup-to-template relations with their post-deployment action and template.
     */
    public DataObject getUsmtBackupTemplateDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupToTemplateRel"));
            query.addJoin(new Join("USMTBackupToTemplateRel", "PostDeploymentActions", new String[] {"ACTIONS_ID"},
                    new String[] {"ACTIONS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", new String[] {"TEMPLATE_ID"},
                    new String[] {"TEMPLATE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            // The STATUS = 1 filter is always applied and ANDed with any caller criteria. It tests
            // a column of the last left-joined table, so relations with no DeploymentTemplate row
            // (STATUS null) are dropped as well.
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            if (criteria != null)
            {
                templateCriteria = templateCriteria.and(criteria);
            }
            query.setCriteria(templateCriteria);
            return SyMUtil.getPersistence().get(query);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Template DO : ", e);
            throw e;
        }
    }

    /**
     * Template relations of one backup, still limited to templates with STATUS 1 by the helper
     * above.
     */
    public DataObject getUsmtBackupTemplateDO(Long usmtBackupID) throws Exception
    {
        try
        {
            final Criteria criteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            return getUsmtBackupTemplateDO(criteria);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Template DO : ", e);
        	throw e;
        }
    }

    /**
     * The left join keeps backup-to-MAC relations even when no MACToComputerSettings row matches.
     * Unlike most helpers here, this one catches every exception, logs it and rethrows it.
     */
    public DataObject getUsmtBackupMACSettingsDO(Criteria criteria) throws Exception
    {
        try
        {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTBackupToMacRel"));
            query.addJoin(new Join("USMTBackupToMacRel", "MACToComputerSettings", new String[] {"MAC_SETTINGS_ID"},
                    new String[] {"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null)
            {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup MAC Settings DO : ", e);
        	throw e;
        }
    }
    
    /**
     * Applies an agent-install error report to the resource's backup that is at status 12; backups
     * in other statuses are untouched. The backup moves to -3, which updateUsmtBackupStatus
     * accepts only from 12. The error row stores the system error code with -1 in the module, line
     * and access fields, and the failure is reported to tracking. Exceptions are only logged.
     */
    public void updateAgentInstallErrorinUsmtBackupStatus(final Long osdResourceID, int taskID, int errorCode, String errorMsg)
    {
    	try
    	{
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            usmtCriteria = usmtCriteria.and(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), Integer.valueOf(12), QueryConstants.EQUAL);
            final DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtCriteria);
    		if(usmtBackupDO !=null && !usmtBackupDO.isEmpty())
    		{
    			// remoteOfficeID is set to LOCAL_OFFICE here, so the install type chosen below is
    			// usmtAutomatic.
    			Long remoteOfficeID=OSDConstants.LOCAL_OFFICE;
    			// If several status-12 backups exist for the resource, only the first returned is
    			// updated.
    			final Long usmtBackupID = Long.parseLong(usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_ID").toString());
    			updateUsmtBackupStatus(usmtBackupID, -3, errorMsg);
    			updateUSMTBackupErrorCode(usmtBackupID, errorCode, 0, -1, -1, -1, -1, -1);
    			final String agentInstallType = (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) ? "usmtRemoteOffice" : "usmtAutomatic";
    			OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED", errorCode, remoteOfficeID,agentInstallType);
                osdLogger.log(Level.WARNING,"Usmt backup failed in agent installation usmtBackupID : {0} errorCode : {1} errorMsg : {2} ",new Object[]{usmtBackupID,errorCode,errorMsg});
    		}
    	}catch (Exception e)
    	{
    		osdLogger.log(Level.WARNING, "Caught exception while updating Agent Install Error in Backup Status : ", e);
    	}
    }

    /**
     * Writes a status, the remark, its English form, and fresh LAST_UPDATED_TIME and
     * BACKUP_CREATED_TIME to one backup row. Failures are logged at SEVERE and rethrown.
     */
    public void updateUsmtBackupStatus(Long usmtBackupID, int usmtBackupStatus, String remarks)
            throws Exception
    {
        try
        {
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
           	// The cases fall through. -3 and -2 first require the stored status to be 12 and
           	// return without writing otherwise. When it is 12 they continue into case 0, which
           	// clears IS_USMT_FILE_AVAILABLE. Example: -2 with stored status 2 is logged and
           	// skipped, while -2 with stored 12 writes -2 and marks the file unavailable. Every
           	// other status reaches only the default break.
           	switch (usmtBackupStatus)
            {
                case -3:
                case -2:
                	Long currentStatus=Long.parseLong(usmtBackupDetailRow.get("USMT_BACKUP_STATUS").toString());
                  	if(currentStatus.longValue()!=12L)
                	{
                		osdLogger.log(Level.INFO, "Usmt agent install failed status update skipped due to usmt backup status mis-match currentStatus {0} usmtBackupID {1}", new Object[]
                        {currentStatus,usmtBackupID});
                		return;
                	}
                case 0:
                	usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", false);
                default:
                    break;
            }
            // BACKUP_CREATED_TIME is stamped with now for every status passed in, 12 included, not
            // only for final states.
            usmtBackupDetailRow.set("USMT_BACKUP_STATUS", usmtBackupStatus);
            usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            usmtBackupDetailRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
            usmtBackupDetailRow.set("REMARKS", remarks);
            usmtBackupDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            SyMUtil.getPersistence().update(usmtBackupDetailsDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.SEVERE, "Caught exception while updating USMT Backup status : ", e);
            throw e;
        }
    }

    /**
     * Stores the agent's progress numbers in USMTBackupInProgress: one overall row with
     * USMT_BACKUP_USER_ID -1 and one row per backup user. Every numeric field is parsed from its
     * string form, so a missing key or non-numeric value throws. That exception is only logged,
     * and the caller goes on to save its own row.
     */
    private void processUSMTBackupInprogressCacheData(final Long usmtBackupID, final Hashtable<String, Object> parsedJson) throws Exception
    {

        // Overall progress comes under "InProgress", per-user progress under "UserProfileProgress"
        try
        {
            Hashtable<String, Object> overallInprogressJson = (Hashtable<String, Object>) parsedJson.get("InProgress");
            Long overallBackupSize = Long.valueOf(overallInprogressJson.get("BACKUP_SIZE").toString());
            Long overallCompletedSize = Long.valueOf(overallInprogressJson.get("COMPLETED_SIZE").toString());
            Float overallCompletedPercent = Float.valueOf(overallInprogressJson.get("COMPLETED_PERCENT").toString());
            String overallEstimatedTime = overallInprogressJson.get("ESTIMATED_TIME").toString();
            String overallSpeed = overallInprogressJson.get("SPEED").toString();
            Integer overallCurrentPhase = Integer.parseInt(overallInprogressJson.get("CURRENT_PHASE").toString());

            Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            DataObject inProgressDO = SyMUtil.getPersistence().get("USMTBackupInProgress", inProgressCriteria);
            // The insert branch runs only when the backup has no progress rows at all.
            // startUSMTBackup already stores an overall row and one per user, so reports after a
            // normal start take the update branch.
            if (inProgressDO.isEmpty())
            {
                Row overallRow = new Row("USMTBackupInProgress");
                overallRow.set("USMT_BACKUP_ID", usmtBackupID);
                overallRow.set("USMT_BACKUP_USER_ID", -1);
                overallRow.set("TOTAL_SIZE", overallBackupSize);
                overallRow.set("COMPLETED_SIZE", overallCompletedSize);
                overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
                overallRow.set("SPEED", overallSpeed);
                overallRow.set("CURRENT_PHASE", overallCurrentPhase);
                inProgressDO.addRow(overallRow);

                ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson
                        .get("UserProfileProgress");
                for (Hashtable<String, Object> userProfile : userProfiles)
                {
                    Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile.get("InProgress");
                    Long usmtBackupUserID = Long.valueOf(profileInprogressJson.get("USMT_BACKUP_USER_ID").toString());
                    Long userProfileSize = Long.valueOf(profileInprogressJson.get("BACKUP_SIZE").toString());
                    Long userProfileCompletedSize = Long.valueOf(profileInprogressJson.get("COMPLETED_SIZE").toString());
                    Float userProfileCompletedPercent = Float.valueOf(profileInprogressJson.get("COMPLETED_PERCENT").toString());
                    String userProfileEstimatedTime = profileInprogressJson.get("ESTIMATED_TIME").toString();
                    String userProfileSpeed = profileInprogressJson.get("SPEED").toString();
                    Integer userProfileCurrentPhase = Integer.parseInt(profileInprogressJson.get("CURRENT_PHASE").toString());

                    Row userProfileRow = new Row("USMTBackupInProgress");
                    userProfileRow.set("USMT_BACKUP_ID", usmtBackupID);
                    userProfileRow.set("USMT_BACKUP_USER_ID", usmtBackupUserID);
                    userProfileRow.set("TOTAL_SIZE", userProfileSize);
                    userProfileRow.set("COMPLETED_SIZE", userProfileCompletedSize);
                    userProfileRow.set("COMPLETED_PERCENT", userProfileCompletedPercent);
                    userProfileRow.set("ESTIMATED_TIME", userProfileEstimatedTime);
                    userProfileRow.set("SPEED", userProfileSpeed);
                    userProfileRow.set("CURRENT_PHASE", userProfileCurrentPhase);
                    inProgressDO.addRow(userProfileRow);
                }
                SyMUtil.getPersistence().add(inProgressDO);
            }
            else
            {
                // Rows are matched by USMT_BACKUP_USER_ID, and the overall row is the one holding
                // -1. If any lookup or parse in this branch throws, the catch logs it and the
                // update call below is never reached, so nothing from this report is saved.
                Row overallRow = inProgressDO.getRow("USMTBackupInProgress", new Criteria(Column.getColumn("USMTBackupInProgress",
                        "USMT_BACKUP_USER_ID"), -1, QueryConstants.EQUAL));
                overallRow.set("TOTAL_SIZE", overallBackupSize);
                overallRow.set("COMPLETED_SIZE", overallCompletedSize);
                overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
                overallRow.set("SPEED", overallSpeed);
                overallRow.set("CURRENT_PHASE", overallCurrentPhase);
                inProgressDO.updateRow(overallRow);

                ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJson
                        .get("UserProfileProgress");
                for (Hashtable<String, Object> userProfile : userProfiles)
                {
                    Hashtable<String, Object> profileInprogressJson = (Hashtable<String, Object>) userProfile.get("InProgress");
                    Long usmtBackupUserID = Long.valueOf(profileInprogressJson.get("USMT_BACKUP_USER_ID").toString());
                    Long userProfileSize = Long.valueOf(profileInprogressJson.get("BACKUP_SIZE").toString());
                    Long userProfileCompletedSize = Long.valueOf(profileInprogressJson.get("COMPLETED_SIZE").toString());
                    Float userProfileCompletedPercent = Float.valueOf(profileInprogressJson.get("COMPLETED_PERCENT").toString());
                    String userProfileEstimatedTime = profileInprogressJson.get("ESTIMATED_TIME").toString();
                    String userProfileSpeed = profileInprogressJson.get("SPEED").toString();
                    Integer userProfileCurrentPhase = Integer.parseInt(profileInprogressJson.get("CURRENT_PHASE").toString());

                    Row userProfileRow = inProgressDO.getRow("USMTBackupInProgress", new Criteria(Column.getColumn(
                            "USMTBackupInProgress", "USMT_BACKUP_USER_ID"), usmtBackupUserID, QueryConstants.EQUAL));
                    userProfileRow.set("TOTAL_SIZE", userProfileSize);
                    userProfileRow.set("COMPLETED_SIZE", userProfileCompletedSize);
                    userProfileRow.set("COMPLETED_PERCENT", userProfileCompletedPercent);
                    userProfileRow.set("ESTIMATED_TIME", userProfileEstimatedTime);
                    userProfileRow.set("SPEED", userProfileSpeed);
                    userProfileRow.set("CURRENT_PHASE", userProfileCurrentPhase);
                    inProgressDO.updateRow(userProfileRow);
                }
                SyMUtil.getPersistence().update(inProgressDO);
            }
            osdLogger.log(Level.INFO, "Usmt Backup In progress Data added  usmtBackupID : " + usmtBackupID);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in processUSMTBackupInprogressCacheData", e);
        }
    }

    /**
     * Caches the agent's raw profile JSON per resource in one shared hashtable under
     * USER_PROFILE_DETAILS_HASHTABLE_CACHE. It then sets a per-resource flag named
     * <resourceID>_USER_PROFILE_DETAILS_CACHE to true; for resource 42 the flag is
     * 42_USER_PROFILE_DETAILS_CACHE. A later report for the same resource replaces the stored
     * JSON. Errors are logged, not thrown.
     */
    public void processUSMTUserProfileDetailsJSON(Hashtable<String, Object> parsedJson, String incomingJSON) throws Exception
    {
        try
        {
            Long osdResourceID = Long.valueOf(parsedJson.get("OSD_RESOURCE_ID").toString());
            Object userProfileDetailsCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE",
                    2);
            Hashtable<Long, String> userProfileDetailsHashtable;
            // When the cache holds no hashtable yet, a new one is made. Otherwise the cached table
            // gets the entry and is put back, keeping other resources' entries.
            if (userProfileDetailsCacheHash != null)
            {
                userProfileDetailsHashtable = (Hashtable<Long, String>) userProfileDetailsCacheHash;
            }
            else
            {
                userProfileDetailsHashtable = new Hashtable<Long, String>();
            }
            userProfileDetailsHashtable.put(osdResourceID, incomingJSON);
            ApiFactoryProvider.getCacheAccessAPI().putCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE", userProfileDetailsHashtable,
                    2);
            osdLogger.log(Level.INFO, "Updated Hashtable in Cache with the received JSON for resourceID : " + osdResourceID);
            String userProfileDetailsCacheName = new StringBuilder().append(osdResourceID).append("_")
                    .append("USER_PROFILE_DETAILS_CACHE").toString();
            ApiFactoryProvider.getCacheAccessAPI().putCache(userProfileDetailsCacheName, Boolean.valueOf(true), 2);
            osdLogger.log(Level.INFO, "Updated User Profile details Cache as true for resourceID : " + osdResourceID);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in processUSMTUserProfileDetailsJSON()", e);
        }
    }

    /**
     * Maps the agent's answer to a resume, stop or pause request onto the backup row. Type 4 sets
     * status 2 and BACKUP_CREATED_TIME -1, type 5 sets status 5, and type 3 sets status 4, each
     * with a matching remark. Any other type writes the fetched row back with its values
     * unchanged. Exceptions are logged, not rethrown.
     */
    public void processUSMTBackupActionResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType)
            throws Exception
    {
        try
        {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"),
                    usmtBackupID, QueryConstants.EQUAL));
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            // All three handled types read COMPUTER_NAME from the message for the backup log, so a
            // message without it throws and the row is not saved.
            switch (usmtProfileReqType)
            {
                case 4:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", -1);
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_RESUMED"));
                    usmtBackupDetailRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_RESUMED"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process resumed status from agent usmtBackupID : {0}",
                            new Object[] {usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                            usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),
                            parsedJson.get("COMPUTER_NAME").toString(),
                            System.currentTimeMillis(), "RESUMED", null);
                    break;
                case 5:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 5);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_STOPPED"));
                    usmtBackupDetailRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_STOPPED"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process stopped status from agent usmtBackupID : {0}",
                            new Object[] {usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                            usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),
                            parsedJson.get("COMPUTER_NAME").toString(),
                            System.currentTimeMillis(), "STOPPED", null);
                    break;
                case 3:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 4);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_PAUSED"));
                    usmtBackupDetailRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PAUSED"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process paused status from agent usmtBackupID : {0}",
                            new Object[] {usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                            usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),
                            parsedJson.get("COMPUTER_NAME").toString(),
                            System.currentTimeMillis(), "PAUSED", null);
                    break;
            }

            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            SyMUtil.getPersistence().update(usmtBackupDetailsDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in processUSMTUserProfileDetailsJSON()", e);
        }
    }

    /**
     * Sets every progress row of the backup, the overall one included, to 100 percent with zero
     * estimated time. A finished backup then never shows the last partial numbers the agent sent.
     * Sizes, speed and phase keep their last values.
     */
    private void updateUsmtBackupCompletedStatus(final Long usmtBackupID)
    {
        try
        {
            final Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            final DataObject inProgressDO = SyMUtil.getPersistence().get("USMTBackupInProgress", inProgressCriteria);
            if (inProgressDO != null && !inProgressDO.isEmpty())
            {
            	Iterator<Row> inProgressRows=inProgressDO.getRows("USMTBackupInProgress");
            	while(inProgressRows.hasNext())
            	{
            		Row inProgressRow=inProgressRows.next();
            		inProgressRow.set("COMPLETED_PERCENT",100F);
            		inProgressRow.set("ESTIMATED_TIME",0);
            		inProgressDO.updateRow(inProgressRow);
            	}
            	SyMUtil.getPersistence().update(inProgressDO);
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in updateUsmtBackupCompletedStatus()", e);
        }
    }

    /**
     * Handles the agent's started (1), completed (3) and progress (4) reports and saves the backup
     * row once at the end. Other states write the row back unchanged. Exceptions are logged and
     * swallowed, so a failure part way through can leave side tables updated while the backup row
     * is not.
     */
    public void processUSMTBackupProgressResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileState, Long clientID)
            throws Exception
    {
        try
        {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            Long osdResourceID = Long.parseLong(parsedJson.get("OSD_RESOURCE_ID").toString());

            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");

            switch (usmtProfileState)
            {
                // Started: status 2, file flagged available, BACKUP_CREATED_TIME -1 while running,
                // and BACKUP_INITIATED_TIME reset to the moment the report arrives.
                case 1:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", true);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", -1);
                    usmtBackupDetailRow.set("BACKUP_INITIATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS", parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS"));
                    usmtBackupDetailRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS"), null));

                    // For an encrypted backup, the type the agent reports replaces the stored type
                    // when they differ, so the message must then carry USMT_ENCRYPTION_TYPE. A
                    // backup without an encryption row skips this step.
                    final DataObject usmtEncryptionDetailsDO = getInstance().getUSMTEncryptionDetailsDO(usmtBackupID);
                    if(usmtEncryptionDetailsDO != null) {
                        final Row usmtEncryptionDetailRow = usmtEncryptionDetailsDO.getFirstRow("USMTEncryptionDetails");
                        final int existingEncryptionType = Integer.parseInt(usmtEncryptionDetailRow.get("USMT_ENCRYPTION_TYPE").toString());
                        final int newEncryptionType = Integer.parseInt(parsedJson.get("USMT_ENCRYPTION_TYPE").toString());
                        if(existingEncryptionType != newEncryptionType) {
                            usmtEncryptionDetailRow.set("USMT_ENCRYPTION_TYPE", newEncryptionType);
                            usmtEncryptionDetailsDO.updateRow(usmtEncryptionDetailRow);
                            SyMUtil.getPersistence().update(usmtEncryptionDetailsDO);
                            osdLogger.log(Level.INFO,
                                          "Updated the Usmt Encryption Type from {0} to {1} for usmtBackupID : {2}",
                                          new Object[] {
                                                  existingEncryptionType, newEncryptionType, usmtBackupID
                                          });
                        }
                    }

                    osdLogger.log(Level.INFO, "Recieved Usmt Backup process started status from agent usmtBackupID : {0}",
                            new Object[] {usmtBackupID});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                            usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),
                            parsedJson.get("COMPUTER_NAME").toString(),
                            System.currentTimeMillis(), "STARTED", null);
                    break;
                // Completed: status 1, with the file size and average speed from the message. The
                // progress rows are then forced to 100 percent.
                case 3:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 1);
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", true);
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS", parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("USMT_BACKUP_FILE_SIZE", parsedJson.get("FILE_SIZE"));
                    usmtBackupDetailRow.set("AVERAGE_SPEED", parsedJson.get("AVG_SPEED"));
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_COMPLETED"));
                    usmtBackupDetailRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_COMPLETED"), null));
                    updateUsmtBackupCompletedStatus(usmtBackupID);
                    // Per-resource bookkeeping: the first version row returned for the resource
                    // gets STATUS 1, and AVL_USMT_BACKUP_COUNT goes up by one, for example from 2
                    // to 3. Each table is saved with its own update call.
                    DataObject usmtResourceDetailsDO = getUSMTResouceDetailsDO(osdResourceID);
                    Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
                    DataObject usmtBackupVerionDetailsDO = getUSMTBackupVersionDetailsDO(osdResourceID);
                    Row usmtBackupVersionDetailsRow = usmtBackupVerionDetailsDO.getRow("USMTBackupVersionDetails");
                    int avlUsmtBackupCount = Integer.parseInt(usmtResourceDetailsRow.get("AVL_USMT_BACKUP_COUNT").toString());
                    usmtBackupVersionDetailsRow.set("STATUS", 1);
                    usmtBackupVerionDetailsDO.updateRow(usmtBackupVersionDetailsRow);
                    SyMUtil.getPersistence().update(usmtBackupVerionDetailsDO);
                    usmtResourceDetailsRow.set("AVL_USMT_BACKUP_COUNT", (avlUsmtBackupCount + 1));
                    usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
                    SyMUtil.getPersistence().update(usmtResourceDetailsDO);

                    // Asks client clientID to uninstall the agent once completion is recorded. The
                    // steps after this touch only server data and tracking.
                    OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);

                    // osType and osArch stay -- when the resource row is absent. They feed only
                    // the tracking call at the end of this case.
                    boolean addToCmpSettings = false;
                    String osType = "--";
                    String osArch = "--";
                    DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                    if (osdResourceDO != null && !osdResourceDO.isEmpty())
                    {
                        Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                        final String computerName = osdResourceRow.get("COMPUTER_NAME").toString();
                        final String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                        int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
                        // OS_TYPE maps to SERVER or WORKSTATION, and any other value keeps --.
                        // OS_ARCHITECTURE gets -bit appended, so 64 becomes 64-bit.
                        if (osTypeValue == OSDConstants.SERVER_OS_STATUS)
                        {
                            osType = "SERVER";
                        }
                        else if (osTypeValue == OSDConstants.DESKTOP_OS_STATUS)
                        {
                            osType = "WORKSTATION";
                        }
                        osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
                        addToCmpSettings = Boolean
                                .parseBoolean(usmtBackupDetailRow.get("ADD_TO_COMPUTER_SETTINGS").toString());
                        // When the backup was created with ADD_TO_COMPUTER_SETTINGS, it is
                        // attached to the MAC deployment settings of this computer. This uses the
                        // domain's resource id, the domain's root credential and the machine found
                        // by MAC address and serial number.
                        if (addToCmpSettings)
                        {
                            final CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
                            final SoMADUtil somadUtil = SoMADUtil.getInstance();
                            final Long domainID = somadUtil.getResourceIDForDomain(domainName,
                                    customerInfoUtil.getCustomerId());
                            final OSDUtil osdUtil = OSDUtil.getInstance();
                            final Long credentialID = osdUtil.getRootCredentialIDForDomain(domainName,
                                    customerInfoUtil.getCustomerId());
                            final String macAddress = osdResourceRow.get("MAC_ADDRESS").toString().toUpperCase();
                            final String serviceTag = osdResourceRow.get("SERIAL_NUMBER").toString();
                            final String diskDriveSerialNumber = null;
                            final Long machineID = osdUtil.getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                            // getMachineId returning -1 means no known machine, so null is passed
                            // as the MAC setting id.
                            final Long macSettingId = ((machineID.longValue() != -1)
                                    ?
                                    MacDeploymentSettings.getInstance().getMacSettingId(machineID)
                                    : null);
                            // Each list entry is a one-key hashtable mapping USMT_BACKUP_USER_ID
                            // to the id, one per profile in the backup. The settings are populated
                            // only when at least one profile relation exists.
                            List usmtBackupUserIDArray = new ArrayList();
                            DataObject backupUserProfileRelDO = getInstance().getBackupUserProfileRelDO(usmtBackupID);
                            if (backupUserProfileRelDO != null && !backupUserProfileRelDO.isEmpty())
                            {
                                Iterator<Row> backupUserProfileRows = backupUserProfileRelDO.getRows("BackupUserProfileRel");
                                while (backupUserProfileRows.hasNext())
                                {
                                    Hashtable<String, Object> usmtBackupUserHash = new Hashtable<String, Object>();
                                    usmtBackupUserHash.put("USMT_BACKUP_USER_ID", Long.parseLong(backupUserProfileRows.next()
                                            .get("USMT_BACKUP_USER_ID").toString()));
                                    usmtBackupUserIDArray.add(usmtBackupUserHash);
                                }
                                MacDeploymentSettings.getInstance().populateCompleteMACSettings(macSettingId, macAddress, serviceTag,
                                        diskDriveSerialNumber, osTypeValue, domainID, credentialID.toString(), null, null,
                                        computerName, null, usmtBackupID, usmtBackupUserIDArray);
                                osdLogger.log(Level.INFO,
                                        "Add usmt backup to to computer settings success usmtBackupID : {0} macAddress : {1}",
                                        new Object[] {usmtBackupID, macAddress});
                            }
                        }
                        final String i18nKey = "osd.usmtLib.USMT_BACKUP_COMPLETED_EVENT";
                        // Event arguments are joined with @@@. Backup BK1 on domain CORP from
                        // computer PC1 gives BK1@@@CORP@@@PC1.
                        final Object i18nArgs = usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString() + "@@@" + domainName + "@@@"
                                + computerName;
                        DCEventLogUtil.getInstance().addEvent(10067,
                                usmtBackupDetailRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey, i18nArgs, false,
                                CustomerInfoUtil.getInstance().getCustomerId());
                    }
                    // The share's branch office is read for tracking. getFirstValue is called
                    // directly on the repository result, so a repository without an office
                    // relation throws here.
                    final Long shareRepositoryID = Long.parseLong(usmtBackupDetailRow.get("USMT_LOCATION_ID").toString());
                    Long remoteOfficeID = Long
                            .parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID)
                                    .getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());

                    final int[] userCount = getInstance()
                            .getUserProfileUserCount(getInstance().getBackupUserProfileRelDO(usmtBackupID));
                    final int domainUserCount = userCount[0];
                    final int localUserCount = userCount[1];
                    final int usmtUserSettings = Integer.parseInt(usmtBackupDetailRow.get("USMT_USER_SETTINGS").toString());
                    // A backup without an encryption row is reported to tracking as type 0.
                    final int usmtEncryptionType;
                    DataObject usmtEncryptionDetailsDO2 = getInstance().getUSMTEncryptionDetailsDO(usmtBackupID);
                    if (usmtEncryptionDetailsDO2 != null) {
                        Row usmtEncryptionDetailRow = usmtEncryptionDetailsDO2.getFirstRow("USMTEncryptionDetails");
                        usmtEncryptionType = Integer.parseInt(usmtEncryptionDetailRow.get("USMT_ENCRYPTION_TYPE").toString());
                    }else{
                        usmtEncryptionType = 0;
                    }

                    osdLogger.log(Level.INFO, "Received Usmt Backup process completed status from agent usmtBackupID : {0}",
                            new Object[] {usmtBackupID});
                    OSDMETrackUtil.getInstance().invokeUsmtBackupSuccessMETrackListener(osType, osArch, shareRepositoryID,
                            parsedJson.get("OS_NAME").toString(), domainUserCount, localUserCount, remoteOfficeID, usmtUserSettings,
                            addToCmpSettings, Long.parseLong(parsedJson.get("FILE_SIZE").toString()),usmtEncryptionType);
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                            usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),
                            parsedJson.get("COMPUTER_NAME").toString(),
                            System.currentTimeMillis(), "COMPLETED", null);
                    break;

                // Progress: stores the numbers, then always refreshes LAST_UPDATED_TIME.
                // terminateUnprocessedUsmtBackup fails active backups whose LAST_UPDATED_TIME is
                // 15 minutes old, so each report keeps a running backup alive.
                case 4:
                    processUSMTBackupInprogressCacheData(usmtBackupID, parsedJson);
                    int usmtBackupStatus = Integer.parseInt(usmtBackupDetailRow.get("USMT_BACKUP_STATUS").toString());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    // Statuses 2, 4, 5, 6 and 7 are kept as they are, so a report arriving after a
                    // pause (4) or stop (5) does not turn the backup back to running. From any
                    // other status, such as 12 or 14, the backup moves to 2 with the progress
                    // remark.
                    if (usmtBackupStatus == 2 || usmtBackupStatus == 4
                            || usmtBackupStatus == 5
                            || usmtBackupStatus == 6
                            || usmtBackupStatus == 7)
                    {
                        // This break leaves the switch, so the row with its new LAST_UPDATED_TIME
                        // is still written below.
                        break;
                    }
                    else
                    {
                        usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                        usmtBackupDetailRow.set("BACKUP_CREATED_TIME", -1);
                        usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS"));
                        usmtBackupDetailRow.set("REMARKS_EN",
                                I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS"), null));
                    }
                    break;
            }

            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            SyMUtil.getPersistence().update(usmtBackupDetailsDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in processUSMTBackupProgressResponseJSON()", e);
        }
    }

    /**
     * Counts profiles as {domain, local} from the UserProfileDetails rows of the given data
     * object. Callers pass the BackupUserProfileRel join, so this counts the profiles in one
     * backup. A null or empty object gives {0, 0}, and an error keeps the counts reached so far.
     */
    public int[] getUserProfileUserCount(final DataObject userProfileDO)
    {
        int domainUserCount = 0;
        int localUserCount = 0;
        try
        {
            if (userProfileDO != null && !userProfileDO.isEmpty())
            {
                final Iterator<Row> userProfileRow = userProfileDO.getRows("UserProfileDetails");
                while (userProfileRow.hasNext())
                {
                    // Only IS_DOMAIN_USER equal to 1 counts as domain; every other value counts as
                    // local. Values 1, 0 and 1 give {2, 1}.
                    int isDomainUser = Integer.parseInt(userProfileRow.next().get("IS_DOMAIN_USER").toString());
                    if (isDomainUser == 1)
                    {
                        domainUserCount++;
                    }
                    else
                    {
                        localUserCount++;
                    }
                }
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in getUserProfileUserCount()", e);
        }
        return new int[] {domainUserCount, localUserCount};
    }

    /**
     * Keeps one error row per backup: it inserts a row when none exists and otherwise overwrites
     * every field of the first row. Only DataAccessException is caught and logged; other
     * exceptions reach the caller.
     */
    private void updateUSMTBackupErrorCode(Long usmtBackupID, int systemErrorCode, int internalErrorCode, int systemModuleNo,
            int systemLineNo, int internalModuleNo, int internalLineNo, int fileAccessType) throws Exception
    {
        try
        {
            DataObject errorCodeDO = SyMUtil.getPersistence().get("USMTBackupErrorCode",
                    new Criteria(Column.getColumn("USMTBackupErrorCode", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));
            if (errorCodeDO.isEmpty())
            {
                Row errorCodeRow = new Row("USMTBackupErrorCode");
                errorCodeRow.set("USMT_BACKUP_ID", usmtBackupID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else
            {
                Row errorCodeRow = errorCodeDO.getFirstRow("USMTBackupErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (final DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in updating USMT Backup ErrorCode", e);
        }
    }

    /**
     * Collects the resource's OS type and architecture, the backup's captured OS and branch
     * office, profile counts and encryption type, then reports them to tracking with the error
     * codes. Any absent row or value throws and is only logged, so tracking is skipped without
     * affecting the caller.
     */
    private void updateUSMTBackupFailureMETracking(final Long usmtBackupID,int systemErrorCode,int internalErrorCode)
    {
        try
        {
            final DataObject usmtBackupDetailsDO = getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            final Long osdResourceID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID")
                    .toString());
            Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String osType = "--";
            int osTypeValue = Integer.parseInt(osdResourceRow.get("OS_TYPE").toString());
            if (osTypeValue == OSDConstants.SERVER_OS_STATUS)
            {
                osType = "SERVER";
            }
            else if (osTypeValue == OSDConstants.DESKTOP_OS_STATUS)
            {
                osType = "WORKSTATION";
            }
            final String osArch = osdResourceRow.get("OS_ARCHITECTURE").toString() + "-bit";
            // CAPTURED_OS is read from the stored row. In processUSMTBackupErrorResponseJSON the
            // OS from the message is still only in the unsaved row when this runs, so the
            // previously stored OS is reported.
            final String osName = usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
            final Long shareRepositoryID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID")
                    .toString());
            final Long remoteOfficeID = Long
                    .parseLong(OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID)
                            .getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            final int[] userCount = getInstance().getUserProfileUserCount(getInstance().getBackupUserProfileRelDO(usmtBackupID));
            final int domainUserCount = userCount[0];
            final int localUserCount = userCount[1];

            final int usmtEncryptionType;
            final DataObject usmtEncryptionDetailsDO = getInstance().getUSMTEncryptionDetailsDO(usmtBackupID);
            if (usmtEncryptionDetailsDO != null) {
                final Row usmtEncryptionDetailRow = usmtEncryptionDetailsDO.getFirstRow("USMTEncryptionDetails");
                usmtEncryptionType = Integer.parseInt(usmtEncryptionDetailRow.get("USMT_ENCRYPTION_TYPE").toString());
            }else{
                usmtEncryptionType = 0;
            }
            OSDMETrackUtil.getInstance().invokeUsmtBackupFailedMETrackListener(osType, osArch, shareRepositoryID, osName,
                    systemErrorCode, internalErrorCode, domainUserCount, localUserCount, remoteOfficeID,usmtEncryptionType);
        }
        catch (final Exception e)
        {
            osdLogger.log(Level.WARNING, "Caught exception in updating USMT Backup Failure METracking", e);
        }
    }

    /**
     * Types 3 and 5 report that a pause or stop failed, so the backup goes back to status 2 with
     * the progress remark. Types 0, 1, 2 and 4 report a failed backup: status 0, the agent's
     * message as remark, disk facts, error codes, tracking and events. Other types write the row
     * back unchanged.
     */
    public void processUSMTBackupErrorResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType)
            throws Exception
    {

        // Failure reports carry the error details under "Error" and the disk details under "DISK_PROPERTIES"
        try
        {
            Long usmtBackupID = Long.valueOf(parsedJson.get("USMT_BACKUP_ID").toString());
            DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            Row usmtBackupDetailRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");
            switch (usmtProfileReqType)
            {
                case 3:
                case 5:
                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 2);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", -1);
                    usmtBackupDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS"));
                    usmtBackupDetailRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_PROGRESS"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Backup pause/stop failed status from agent usmtBackupID : {0}",
                            new Object[] {usmtBackupID});
                    break;

                case 0:
                case 1:
                case 2:
                case 4:
                    // All seven error fields must be present and numeric; otherwise parsing throws
                    // before anything in this case is stored.
                    Hashtable<String, Object> parsedErrorJson = (Hashtable<String, Object>) parsedJson.get("Error");
                    String errorMsg = parsedErrorJson.get("ERROR_MESSAGE").toString();
                    int systemErrorCode = Integer.parseInt(parsedErrorJson.get("SYSTEM_ERROR_CODE").toString());
                    int internalErrorCode = Integer.parseInt(parsedErrorJson.get("INTERNAL_ERROR_CODE").toString());
                    int systemModuleNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_MODULE").toString());
                    int systemLineNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_LINE_NUM").toString());
                    int internalModuleNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_MODULE").toString());
                    int internalLineNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_LINE_NUM").toString());
                    int fileAccessType = Integer.parseInt(parsedErrorJson.get("FILE_ACCESS_TYPE").toString());

                    usmtBackupDetailRow.set("USMT_BACKUP_STATUS", 0);
                    usmtBackupDetailRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtBackupDetailRow.set("CAPTURED_OS", parsedJson.get("OS_NAME"));
                    usmtBackupDetailRow.set("IS_USMT_FILE_AVAILABLE", false);
                    usmtBackupDetailRow.set("REMARKS", errorMsg);
                    usmtBackupDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));

                    ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) parsedJson
                            .get("DISK_PROPERTIES");
                    // DISK_PROPERTIES is a list whose first entry maps a key to the disk's
                    // property table. The value under the first key from keySet is used, which is
                    // the only key when the entry describes one disk. An empty list or entry
                    // throws.
                    Hashtable<String, Object> disksProperty = diskProperties.get(0);
                    Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty
                            .get(disksProperty.keySet().toArray()[0]);

                    // Updates the backup's computer row when it exists; otherwise a new row is
                    // added to the empty result and stored.
                    DataObject usmtComputerDetailsDO = getUSMTComputerDetailsDO(usmtBackupID);
                    if (usmtComputerDetailsDO != null && !usmtComputerDetailsDO.isEmpty())
                    {
                        Row usmtComputerDetailsRow = usmtComputerDetailsDO.getFirstRow("USMTComputerDetails");
                        usmtComputerDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                        usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                        usmtComputerDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                        usmtComputerDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                        usmtComputerDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                        usmtComputerDetailsDO.updateRow(usmtComputerDetailsRow);
                        SyMUtil.getPersistence().update(usmtComputerDetailsDO);
                    }
                    else
                    {
                        Row usmtComputerDetailsRow = new Row("USMTComputerDetails");
                        usmtComputerDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
                        usmtComputerDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                        usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                        usmtComputerDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                        usmtComputerDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                        usmtComputerDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                        usmtComputerDetailsDO.addRow(usmtComputerDetailsRow);
                        SyMUtil.getPersistence().add(usmtComputerDetailsDO);
                    }

                    // Error details and tracking are written before the backup row itself. If
                    // updateUSMTBackupErrorCode throws past its own catch, the handler stops and
                    // the status change below is not saved.
                    updateUSMTBackupErrorCode(usmtBackupID, systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo,
                            internalModuleNo, internalLineNo, fileAccessType);
                    updateUSMTBackupFailureMETracking(usmtBackupID,systemErrorCode,internalErrorCode);

                    final String usmtBackupName = SyMUtil.getPersistence()
                            .get("USMTBackupDetails",
                                    new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID,
                                            QueryConstants.EQUAL)).getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME")
                            .toString();
                    final String i18nKey = "osd.usmtLib.USMT_BACKUP_FAIL_EVENT";
                    final Object i18nArgs = usmtBackupName;
                    DCEventLogUtil.getInstance().addEvent(10068,
                            usmtBackupDetailRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey, i18nArgs, false,
                            CustomerInfoUtil.getInstance().getCustomerId());
                    osdLogger.log(Level.INFO,
                            "Recieved Usmt Backup failed status from agent usmtBackupID : {0} errorCode : {1} errorMsg : {2}",
                            new Object[] {usmtBackupID, systemErrorCode, errorMsg});
                    OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                            usmtBackupDetailRow.get("USMT_BACKUP_NAME").toString(),
                            parsedJson.get("COMPUTER_NAME").toString(),
                            System.currentTimeMillis(), "FAILED", null);
                    break;
            }
            usmtBackupDetailsDO.updateRow(usmtBackupDetailRow);
            SyMUtil.getPersistence().update(usmtBackupDetailsDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Caught exception in processUSMTBackupErrorResponseJSON()", e);
        }
    }

    /**
     * For every completed backup (status 1) with version STATUS 1 on a local-office share, checks
     * whether USMT.MIG still exists and stores the answer in IS_USMT_FILE_AVAILABLE. Backups on
     * remote-office shares keep their flag. All changed rows are saved in one update at the end.
     */
    public void validateAllUsmtBackupFiles() throws Exception
    {
        try
        {
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),
                    Integer.valueOf(1), QueryConstants.EQUAL);
            usmtBackupCriteria = usmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), 1,
                    QueryConstants.EQUAL));
            DataObject usmtBackupDO = getUsmtBackupVersionStorageDO(usmtBackupCriteria);
            if (usmtBackupDO != null && !usmtBackupDO.isEmpty())
            {
                Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
                while (usmtBackupRows.hasNext())
                {
                    Row usmtBackupRow = usmtBackupRows.next();
                    Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
                            usmtBackupRow.get("USMT_LOCATION_ID"), QueryConstants.EQUAL);
                    // The joined result holds rows for all backups, so the office and repository
                    // rows are looked up by this backup's USMT_LOCATION_ID rather than taken as
                    // the first row.
                    Long roID = Long.parseLong(usmtBackupDO.getValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID",
                            shareRepositoryCriteria).toString());
                    if (roID.equals(OSDConstants.LOCAL_OFFICE))
                    {
                        Row shareRepositoryRow = usmtBackupDO.getRow("ShareRepository", shareRepositoryCriteria);
                        String usmtBackupName = usmtBackupRow.get("USMT_BACKUP_NAME").toString();
                        String usmtBackupLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                        if (usmtBackupLocation.lastIndexOf('\\') == (usmtBackupLocation.length() - 1))
                        {
                            usmtBackupLocation = usmtBackupLocation + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                        }
                        else
                        {
                            usmtBackupLocation = usmtBackupLocation + '\\' + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                        }
                        osdLogger.log(Level.INFO,"Usmt Backup File Path : " + usmtBackupLocation);
                        Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                        String returnValue = OSDShareRepository.getInstance().validateShare(usmtBackupLocation, credentialID,
                                true, false);
                        // validateShare answers with a string. Only true, in any letter case,
                        // marks the file available, so any other text counts as absent.
                        if (returnValue.equalsIgnoreCase("true"))
                        {
                            usmtBackupRow.set("IS_USMT_FILE_AVAILABLE", true);
                        }
                        else
                        {
                            usmtBackupRow.set("IS_USMT_FILE_AVAILABLE", false);
                        }
                        usmtBackupDO.updateRow(usmtBackupRow);
                    }
                }
            }
            SyMUtil.getPersistence().update(usmtBackupDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while validating all usmt Backup files : ", e);
        }
    }

    /**
     * Deletes the whole folder <share>\<backup name> from a local-office share. It uses the
     * repository's credential and the NetBIOS name and AD flag of the domain managed with that
     * credential. Returns -1 when the backup is not found, its share is on a remote office, or a
     * step throws; otherwise it returns the delete call's result code.
     */
    public int deleteUsmtBackupFileFromShare(Long usmtBackupID)
    {
        int deleteShareResult = -1;
        try
        {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            DataObject usmtBackupDO = getUsmtBackupStorageDO(usmtCriteria);
            if (usmtBackupDO.isEmpty() != true)
            {
                Long remoteofficeId = Long.valueOf(
                        usmtBackupDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString()
                        );
                if (remoteofficeId.equals(OSDConstants.LOCAL_OFFICE))
                {
                    Row usmtBackupRow = usmtBackupDO.getFirstRow("USMTBackupDetails");
                    Row shareRepositoryRow = usmtBackupDO.getFirstRow("ShareRepository");
                    String usmtBackupName = usmtBackupRow.get("USMT_BACKUP_NAME").toString();
                    String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                    // A trailing backslash is added first, so the folder path and the host
                    // extraction below both see \\host\share\ form.
                    if (sharePath.lastIndexOf('\\') != sharePath.length() - 1)
                    {
                        sharePath = sharePath + '\\';
                    }
                    String usmtBackupFolderPath = sharePath + usmtBackupName;
                    final Long credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                    String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                    Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"),
                            credentialID, QueryConstants.EQUAL);
                    DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                    String computerName = "";
                    if (sharePath.indexOf("\\", 2) == -1)
                    {
                        computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
                    }
                    else
                    {
                        computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
                    }
                    String domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
                    boolean isAD = Boolean.parseBoolean(domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());
                    // The folder is deleted with the first credential element and the secret
                    // decrypted from the second element, using the type number held in the third.
                    deleteShareResult = OSDWinAccessProvider.getInstance().DeleteFolderFromRemote(isAD, computerName,
                            credentialDetails[0], domainName,
                            ApiFactoryProvider.getCryptoAPI()
                                    .decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])),
                            usmtBackupFolderPath);
                }
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while deleting Usmt Backup File from Share : ", e);
        }
        return deleteShareResult;
    }

    /**
     * Turns the agent's account list for one backup into stored profile, relation and progress
     * rows, and records the disk facts. It then builds the UserProfileReq with storage and
     * encryption details and sends it through processUsmtBackupDetails. New rows collect in
     * usmtBackupProcessDO for a single add, and changed rows collect in usmtBackupProcessUpdateDO.
     */
    public void startUSMTBackup(Hashtable<String, Object> parsedJsonContent) throws Exception
    {

        // The agent request carries the resource, client, backup id, disk properties and the selected user accounts
        Long resID = Long.parseLong(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
        // These reads run before the try, so a missing resource, key or disk entry throws to the
        // caller, and the failure marking in the catch below does not run.
        final String osName = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource").get("OS_NAME").toString();
        Long clientID = Long.valueOf(parsedJsonContent.get("CLIENT_ID").toString());
        Long usmtBackupID = Long.parseLong(parsedJsonContent.get("USMT_BACKUP_ID").toString());
        ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) parsedJsonContent
                .get("DISK_PROPERTIES");
        Hashtable<String, Object> disksProperty = diskProperties.get(0);
        Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
        String biosMode = diskProperty.get("BIOS_MODE").toString();
        Long hardDiskSize = Long.parseLong(diskProperty.get("HARD_DISK_SIZE").toString());
        int diskDriveType = Integer.parseInt(diskProperty.get("DISK_DRIVE_TYPE").toString());
        int secureBoot = Integer.parseInt(diskProperty.get("SECURE_BOOT").toString());
        String diskStyle = diskProperty.get("PARTITION_STYLE").toString();

        // Two separate data objects let new rows be added and existing rows be updated with one
        // persistence call each.
        DataObject usmtBackupProcessDO = SyMUtil.getPersistence().constructDataObject();
        DataObject usmtBackupProcessUpdateDO = SyMUtil.getPersistence().constructDataObject();
        Row usmtBackupDetailsRow = getUSMTBackupDetailsDO(usmtBackupID).getFirstRow("USMTBackupDetails");

        try
        {
            DataObject usmtUserProfileDetailsDO = getInstance().getUSMTUserProfileDetailsDO(resID);
            Long overallBackupSize = 0L;

            ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>) parsedJsonContent
                    .get("UserAccounts");
            // Each list entry wraps its fields under UserAccount, and null entries are skipped.
            for (Hashtable<String, Object> userProfile : userProfiles)
            {
                if (userProfile != null)
                {
                    boolean isUserProfileAlreadyExistsinDB = false;
                    final Hashtable<String, Object> userProfileHash = (Hashtable<String, Object>) userProfile.get("UserAccount");
                    // For domain accounts, the account's domain name goes to populateDomainDetails
                    // before the profile is matched.
                    if (userProfileHash.get("IS_DOMAIN_USER").toString().equalsIgnoreCase("1"))
                    {
                        Hashtable<String, Object> domainProps = new Hashtable<String, Object>();
                        domainProps.put("COMPUTER_DOMAIN_NAME", userProfileHash.get("DOMAIN_NAME").toString());
                        OSDAgentUtil.getInstance().populateDomainDetails(domainProps);
                    }
                    Row selectedUserProfileDetailsRow = null;
                    if (usmtUserProfileDetailsDO.isEmpty() != true)
                    {
                        Iterator<Row> usmtUserProfileDetailsItr = usmtUserProfileDetailsDO.getRows("UserProfileDetails");
                        while (usmtUserProfileDetailsItr.hasNext())
                        {
                            Row userProfileDetailsRow = usmtUserProfileDetailsItr.next();
                            // A stored profile is reused only when user name, domain flag, domain
                            // name and group name all match, ignoring case. The first such match
                            // ends the scan.
                            if (userProfileDetailsRow.get("USER_NAME").toString()
                                    .equalsIgnoreCase(userProfileHash.get("USER_NAME").toString()))
                            {
                                String isDomainUser = userProfileDetailsRow.get("IS_DOMAIN_USER").toString();
                                String userDomainName = userProfileDetailsRow.get("DOMAIN_NAME").toString();
                                String userGroupName = userProfileDetailsRow.get("GROUP_NAME").toString();
                                if (isDomainUser.equalsIgnoreCase(userProfileHash.get("IS_DOMAIN_USER").toString())
                                        && userDomainName.equalsIgnoreCase(userProfileHash.get("DOMAIN_NAME").toString())
                                        && userGroupName.equalsIgnoreCase(userProfileHash.get("GROUP_NAME").toString()))
                                {
                                    isUserProfileAlreadyExistsinDB = true;
                                    selectedUserProfileDetailsRow = userProfileDetailsRow;
                                    break;
                                }
                            }
                        }
                    }
                    // if user profile not exists add to the database
                    if (isUserProfileAlreadyExistsinDB != true)
                    {
                        Row userProfileDetailsRow = new Row("UserProfileDetails");
                        userProfileDetailsRow.set("USER_NAME", userProfileHash.get("USER_NAME").toString());
                        userProfileDetailsRow.set("GROUP_NAME", userProfileHash.get("GROUP_NAME").toString());
                        userProfileDetailsRow.set("IS_DOMAIN_USER", userProfileHash.get("IS_DOMAIN_USER").toString());
                        userProfileDetailsRow.set("DOMAIN_NAME", userProfileHash.get("DOMAIN_NAME").toString());
                        userProfileDetailsRow.set("DOMAIN_DNS_NAME", userProfileHash.get("DOMAIN_DNS_NAME").toString());
                        userProfileDetailsRow.set("OSD_RESOURCE_ID", resID);
                        usmtBackupProcessDO.addRow(userProfileDetailsRow);
                        selectedUserProfileDetailsRow = userProfileDetailsRow;
                    }
                    // Every selected profile, reused or new, gets a BackupUserProfileRel row and a
                    // zeroed progress row. The progress row carries that relation's
                    // USMT_BACKUP_USER_ID, which later progress reports are matched on.
                    if (selectedUserProfileDetailsRow != null)
                    {
                        Row backupUserProfileRel = new Row("BackupUserProfileRel");
                        backupUserProfileRel.set("USMT_BACKUP_ID", usmtBackupID);
                        backupUserProfileRel.set("USER_PROFILE_ID", selectedUserProfileDetailsRow.get("USER_PROFILE_ID"));
                        usmtBackupProcessDO.addRow(backupUserProfileRel);
                        Row usmtBackupInProgressRow = new Row("USMTBackupInProgress");
                        usmtBackupInProgressRow.set("USMT_BACKUP_ID", usmtBackupID);
                        usmtBackupInProgressRow.set("USMT_BACKUP_USER_ID", backupUserProfileRel.get("USMT_BACKUP_USER_ID"));
                        usmtBackupInProgressRow.set("TOTAL_SIZE", 0);
                        usmtBackupInProgressRow.set("COMPLETED_SIZE", 0);
                        usmtBackupInProgressRow.set("COMPLETED_PERCENT", 0F);
                        usmtBackupInProgressRow.set("ESTIMATED_TIME", 0);
                        usmtBackupInProgressRow.set("SPEED", 0);
                        usmtBackupInProgressRow.set("CURRENT_PHASE", 0);
                        usmtBackupProcessDO.addRow(usmtBackupInProgressRow);
                    }
                }
            }
            // The overall progress row uses USMT_BACKUP_USER_ID -1. overallBackupSize is still 0
            // here, so the total starts at zero.
            Row usmtBackupInProgressRow = new Row("USMTBackupInProgress");
            usmtBackupInProgressRow.set("USMT_BACKUP_ID", usmtBackupID);
            usmtBackupInProgressRow.set("USMT_BACKUP_USER_ID", -1);
            usmtBackupInProgressRow.set("TOTAL_SIZE", overallBackupSize);
            usmtBackupInProgressRow.set("COMPLETED_SIZE", 0);
            usmtBackupInProgressRow.set("COMPLETED_PERCENT", 0F);
            usmtBackupInProgressRow.set("ESTIMATED_TIME", 0);
            usmtBackupInProgressRow.set("SPEED", 0);
            usmtBackupInProgressRow.set("CURRENT_PHASE", 0);
            usmtBackupProcessDO.addRow(usmtBackupInProgressRow);

            // IS_USMT_FILE_AVAILABLE stays false until the agent's started report sets it to true.
            usmtBackupDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            usmtBackupDetailsRow.set("CAPTURED_OS", osName);
            usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE", false);
            usmtBackupProcessUpdateDO.updateRow(usmtBackupDetailsRow);

            Criteria usmtBackupCmpCriteria = new Criteria(Column.getColumn("USMTComputerDetails", "USMT_BACKUP_ID"), usmtBackupID,
                    QueryConstants.EQUAL);
            // An existing computer row goes into the update object and a new one into the add
            // object, so both cases fit the single add and update below.
            DataObject usmtComputerDetailsDO = SyMUtil.getPersistence().get("USMTComputerDetails", usmtBackupCmpCriteria);
            if (usmtComputerDetailsDO != null && !usmtComputerDetailsDO.isEmpty())
            {
                Row usmtComputerDetailsRow = usmtComputerDetailsDO.getFirstRow("USMTComputerDetails");
                usmtComputerDetailsRow.set("HARD_DISK_SIZE", hardDiskSize);
                usmtComputerDetailsRow.set("BIOS_MODE", biosMode);
                usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskDriveType);
                usmtComputerDetailsRow.set("SECURE_BOOT", secureBoot);
                usmtComputerDetailsRow.set("DISK_STYLE", diskStyle);
                usmtBackupProcessUpdateDO.updateRow(usmtComputerDetailsRow);
            }
            else
            {
                Row usmtComputerDetailsRow = new Row("USMTComputerDetails");
                usmtComputerDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
                usmtComputerDetailsRow.set("HARD_DISK_SIZE", hardDiskSize);
                usmtComputerDetailsRow.set("BIOS_MODE", biosMode);
                usmtComputerDetailsRow.set("DISK_DRIVE_TYPE", diskDriveType);
                usmtComputerDetailsRow.set("SECURE_BOOT", secureBoot);
                usmtComputerDetailsRow.set("DISK_STYLE", diskStyle);
                usmtBackupProcessDO.addRow(usmtComputerDetailsRow);
            }

            DataObject shareRepositoryDO = SyMUtil.getPersistence().get("ShareRepository",
                    new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), usmtBackupDetailsRow.get("USMT_LOCATION_ID"),
                            QueryConstants.EQUAL));
            Row shareRepositoryRow = shareRepositoryDO.getRow("ShareRepository");
            final String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
            final String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
            final String fqdn = shareRepositoryRow.get("FQDN").toString();
            int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
            final Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
            // New rows are added before the updates are saved. The relation rows read in the loop
            // below come from usmtBackupProcessDO after this add.
            SyMUtil.getPersistence().add(usmtBackupProcessDO);
            SyMUtil.getPersistence().update(usmtBackupProcessUpdateDO);
            Iterator backupUserProfilesIterator = usmtBackupProcessDO.getRows("BackupUserProfileRel");
            JSONArray userProfilesArray = new JSONArray();
            while (backupUserProfilesIterator.hasNext())
            {
                Row backupUserProfileRow = (Row) backupUserProfilesIterator.next();
                Long userProfileID = (Long) backupUserProfileRow.get("USER_PROFILE_ID");
                // Each profile is read again by id, so the request carries stored values for
                // reused and newly added profiles alike.
                Row userProfileRow = getInstance()
                        .getUSMTUserProfileDetailsDO(
                                new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID,
                                        QueryConstants.EQUAL)).getFirstRow("UserProfileDetails");
                JSONObject userProfileObj = new JSONObject();
                JSONObject userObj = new JSONObject();
                userObj.put("USMT_BACKUP_USER_ID", backupUserProfileRow.get("USMT_BACKUP_USER_ID"));
                userObj.put("USER_PROFILE_ID", userProfileRow.get("USER_PROFILE_ID"));
                userObj.put("USER_NAME", userProfileRow.get("USER_NAME"));
                userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME"));
                userObj.put("IS_DOMAIN_USER", userProfileRow.get("IS_DOMAIN_USER"));
                userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME"));
                userObj.put("DOMAIN_DNS_NAME", userProfileRow.get("DOMAIN_DNS_NAME"));
                userProfileObj.put("UserAccount", userObj);
                userProfilesArray.put(userProfileObj);
            }

            // Request shape: {UserProfileReq: {OSD_RESOURCE_ID, USMT_BACKUP_ID, USMT_BACKUP_NAME,
            // USMT_BACKUP_MODE, USMT_USER_SETTINGS, UserAccounts, encryption fields,
            // STORAGE_DETAILS, PROFILE_REQ_TYPE 2}}.
            JSONObject requestObj = new JSONObject();
            JSONObject usmtBackupObj = new JSONObject();
            usmtBackupObj.put("OSD_RESOURCE_ID", resID);
            usmtBackupObj.put("USMT_BACKUP_ID", usmtBackupDetailsRow.get("USMT_BACKUP_ID"));
            usmtBackupObj.put("USMT_BACKUP_NAME", usmtBackupDetailsRow.get("USMT_BACKUP_NAME"));
            usmtBackupObj.put("USMT_BACKUP_MODE", usmtBackupDetailsRow.get("USMT_BACKUP_MODE"));
            usmtBackupObj.put("USMT_USER_SETTINGS", usmtBackupDetailsRow.get("USMT_USER_SETTINGS"));
            usmtBackupObj.put("UserAccounts", userProfilesArray);

            // For an encrypted backup, the stored key is encrypted with crypto type 9 before it
            // goes in the request, and ENC_TYPE 9 records that type. Without an encryption row,
            // only USMT_ENCRYPTION_TYPE 0 is sent.
            final DataObject usmtEncryptionDetailsDO = getInstance().getUSMTEncryptionDetailsDO(usmtBackupID);
            if(usmtEncryptionDetailsDO != null) {
                usmtBackupObj.put("USMT_ENCRYPTION_TYPE", usmtEncryptionDetailsDO.getFirstValue("USMTEncryptionDetails", "USMT_ENCRYPTION_TYPE"));
                usmtBackupObj.put("USMT_ENCRYPTION_KEY", ApiFactoryProvider.getCryptoAPI().encrypt(usmtEncryptionDetailsDO.getFirstValue("USMTEncryptionDetails", "USMT_ENCRYPTION_KEY").toString(), Integer.valueOf(9)));
                usmtBackupObj.put("ENC_TYPE", 9);
            }else{
                usmtBackupObj.put("USMT_ENCRYPTION_TYPE", 0);
            }

            // storageType is fixed at 1, so the credential block further down always runs.
            int storageType = 1;
            // The repository is marked available in the database before the request goes out.
            shareRepositoryRow.set("IS_SHARE_AVAILABLE", true);
            shareRepositoryDO.updateRow(shareRepositoryRow);
            SyMUtil.getPersistence().update(shareRepositoryDO);
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", usmtBackupDetailsRow.get("USMT_LOCATION_ID"));
            storageDetails.put("STORAGE_TYPE", storageType);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", lastAccess);
            storageDetails.put("FILE_NAME", usmtBackupDetailsRow.get("USMT_BACKUP_NAME"));
            if (storageType == 1)
            {
                final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID,
                        QueryConstants.EQUAL);
                final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                if (saveLocation.indexOf("\\", 2) == -1)
                {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                }
                else
                {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                }
                storageDetails.put("ID", credentialID);
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", computerName);
                // NAME, DESCRIPTION and ENC_TYPE carry the three credential elements as returned,
                // with the third parsed to an int.
                storageDetails.put("NAME", credentialDetails[0]);
                storageDetails.put("DESCRIPTION", credentialDetails[1]);
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            }
            usmtBackupObj.put("STORAGE_DETAILS", storageDetails);
            usmtBackupObj.put("PROFILE_REQ_TYPE", 2);
            requestObj.put("UserProfileReq", usmtBackupObj);
            // The backup log and the event entry are added only after the request is written and
            // sent; a failure there goes to the catch instead.
            getInstance().processUsmtBackupDetails(requestObj.toString(), resID, clientID);
            OSDLogUtil.getInstance().logUsmtBackup(usmtBackupID,
                    usmtBackupDetailsRow.get("USMT_BACKUP_NAME").toString(),
                    OSDUtil.getInstance().getOSDResourceDO(resID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(),
                    (Long) usmtBackupDetailsRow.get("BACKUP_INITIATED_TIME"), "REQUEST_SENT", null);
            final String i18nKey = "osd.usmtLib.USMT_BACKUP_START_EVENT";
            final Object i18nArgs = usmtBackupDetailsRow.get("USMT_BACKUP_NAME").toString();
            DCEventLogUtil.getInstance().addEvent(10063,
                    usmtBackupDetailsRow.get("BACKUP_CREATED_BY").toString(), null, i18nKey, i18nArgs, false,
                    CustomerInfoUtil.getInstance().getCustomerId());
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception while starting USMT Backup...", e);
            // On failure, the row is saved through usmtBackupProcessUpdateDO, which holds only
            // updated rows. The status becomes 0 with a "not connected" remark and error
            // code 61001.
            usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 0);
            usmtBackupDetailsRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
            usmtBackupDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            usmtBackupDetailsRow.set("REMARKS", I18N.getMsg("osd.common.WS_NOT_CONNECTED"));
            usmtBackupDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.WS_NOT_CONNECTED"), null));
            usmtBackupProcessUpdateDO.updateRow(usmtBackupDetailsRow);
            SyMUtil.getPersistence().update(usmtBackupProcessUpdateDO);
            getInstance().updateUSMTBackupErrorCode(usmtBackupID, 61001, 0, -1, -1, -1, -1, -1);
            getInstance().updateUSMTBackupFailureMETracking(usmtBackupID,61001,0);

        }
    }

    /**
     * Queues one backup per valid resource on the given share and returns the new backup ids.
     * Unknown resource ids are logged and skipped. All backups in one call share one timestamp for
     * their names and times. Any exception stops the loop, and the ids gathered so far are
     * returned.
     */
    public List<Long> startUSMTBackupMultiComputer(final Long shareRepositoryID, final Integer usmtUserSettings,
            final Boolean addComputerSettingsState, final List<Long> osdResourceIDList, final String backupCreatedBy,
            final Long customerID)
    {
        final List<Long> usmtBackupIDList = new ArrayList<Long>();
        try
        {
            final Long currentTimeMillis = System.currentTimeMillis();
            // Checked once for the whole batch. The check also builds the component zips when the
            // tool path exists.
            boolean isUSMTComponentExists = getInstance().checkIfUSMTComponentsExists();
            for (final Long osdResourceID : osdResourceIDList)
            {
                DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                if (osdResourceDO != null && !osdResourceDO.isEmpty())
                {
                    final String computerName = osdResourceDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
                    final Date currentDate = new Date(currentTimeMillis);
                    final DateFormat dataFormat = new SimpleDateFormat("ddMMMyyyy_HH-mm-ss");
                    // The name is the upper-cased computer name, an underscore and the shared
                    // timestamp in ddMMMyyyy_HH-mm-ss form. Two resources with the same computer
                    // name in one call therefore get the same backup name.
                    final String usmtBackupName = computerName.toUpperCase() + "_" + dataFormat.format(currentDate);
                    int lastUsmtVersion = 0;
                    final DataObject usmtBackupProcessDO = SyMUtil.getPersistence().constructDataObject();
                    final Row usmtBackupDetailsRow = new Row("USMTBackupDetails");
                    final DataObject usmtResourceDetailsDO = getInstance().getUSMTResouceDetailsDO(osdResourceID);
                    // LAST_USMT_VERSION counts backups per resource: a resource without a details
                    // row gets version 1, and one at 3 moves to 4. An existing counter row is
                    // saved at once, apart from the add below.
                    if (usmtResourceDetailsDO.isEmpty())
                    {
                        final Row usmtResourceDetailsRow = new Row("USMTResourceDetails");
                        usmtResourceDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
                        usmtResourceDetailsRow.set("LAST_USMT_VERSION", (lastUsmtVersion + 1));
                        usmtBackupProcessDO.addRow(usmtResourceDetailsRow);
                    }
                    else
                    {
                        Row usmtResourceDetailsRow = usmtResourceDetailsDO.getRow("USMTResourceDetails");
                        lastUsmtVersion = Integer.parseInt(usmtResourceDetailsRow.get("LAST_USMT_VERSION").toString());
                        usmtResourceDetailsRow.set("LAST_USMT_VERSION", (lastUsmtVersion + 1));
                        usmtResourceDetailsDO.updateRow(usmtResourceDetailsRow);
                        SyMUtil.getPersistence().update(usmtResourceDetailsDO);
                    }
                    final Row usmtBackupVersionDetailsRow = new Row("USMTBackupVersionDetails");
                    usmtBackupVersionDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
                    usmtBackupVersionDetailsRow.set("STATUS", 1);
                    usmtBackupVersionDetailsRow.set("USMT_VERSION", (lastUsmtVersion + 1));
                    usmtBackupProcessDO.addRow(usmtBackupVersionDetailsRow);
                    // The new version row's USMT_BACKUP_ID value is copied into the details row
                    // before either is stored. Both rows, added together in usmtBackupProcessDO,
                    // then carry the same id.
                    usmtBackupDetailsRow.set("USMT_BACKUP_ID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID"));
                    usmtBackupDetailsRow.set("OSD_RESOURCE_ID", osdResourceID);
                    usmtBackupDetailsRow.set("CUSTOMER_ID", customerID);
                    usmtBackupDetailsRow.set("CAPTURED_OS", osdResourceDO.getFirstValue("OSDResource", "OS_NAME"));
                    usmtBackupDetailsRow.set("USMT_BACKUP_NAME", usmtBackupName);
                    usmtBackupDetailsRow.set("USMT_LOCATION_ID", shareRepositoryID);
                    usmtBackupDetailsRow.set("USMT_USER_SETTINGS", usmtUserSettings);
                    usmtBackupDetailsRow.set("BACKUP_CREATED_BY", backupCreatedBy);
                    usmtBackupDetailsRow.set("BACKUP_INITIATED_TIME", currentTimeMillis);
                    usmtBackupDetailsRow.set("LAST_UPDATED_TIME", currentTimeMillis);
                    usmtBackupDetailsRow.set("USMT_BACKUP_MODE", 2);
                    usmtBackupDetailsRow.set("IS_USMT_FILE_AVAILABLE", true);
                    usmtBackupDetailsRow.set("ADD_TO_COMPUTER_SETTINGS", addComputerSettingsState);
                    // Without the USMT components the backup waits at status 10 with the ADK
                    // remark, for initiateWaitingUsmtBackup to pick up. Otherwise it starts at 14,
                    // for processUsmtAgentInstallationTasks.
                    if (!isUSMTComponentExists)
                    {
                        osdLogger.log(Level.INFO,"Waiting for Adk tool installation to initiate usmt backup in resource osdResourceID : {0} usmtBackupName : {1}",new Object[] {osdResourceID, usmtBackupName});
                        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 10);
                        usmtBackupDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL"));
                        usmtBackupDetailsRow.set("REMARKS_EN",
                                I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL"), null));
                    }else{
                        osdLogger.log(Level.INFO,"Usmt backup initiated in resource osdResourceID : {0} usmtBackupName : {1}",new Object[] {osdResourceID, usmtBackupName});
                        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", 14);
                        usmtBackupDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.WAITING_FOR_AGENT_INSTALL"));
                        usmtBackupDetailsRow.set("REMARKS_EN",
                                I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_AGENT_INSTALL"), null));
                    }
                    usmtBackupProcessDO.addRow(usmtBackupDetailsRow);
                    SyMUtil.getPersistence().add(usmtBackupProcessDO);

                    // USMT_ENCRYPTION_TYPE comes from a customer parameter, and 0 means no
                    // encryption row. Otherwise the key USMT_<backupId>_<random> is stored. The
                    // random part is a 130-bit SecureRandom number in base 32, at most 26 digits
                    // since each digit holds 5 bits.
                    final int usmtEncryptionType = Integer.parseInt(OSDUtil.getInstance().getOSDCustomerParameter("USMT_ENCRYPTION_TYPE"));
                    if(usmtEncryptionType != 0)
                    {
                        final String usmtEncryptionKey = "USMT_" + usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID").toString() + "_" + new BigInteger(130, new SecureRandom()).toString(32);
                        final Row usmtEncryptionDetailsRow = new Row("USMTEncryptionDetails");
                        usmtEncryptionDetailsRow.set("USMT_BACKUP_ID", usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID"));
                        usmtEncryptionDetailsRow.set("USMT_ENCRYPTION_TYPE", usmtEncryptionType);
                        usmtEncryptionDetailsRow.set("USMT_ENCRYPTION_KEY", usmtEncryptionKey);

                        final DataObject usmtEncryptionDO = SyMUtil.getPersistence().constructDataObject();
                        usmtEncryptionDO.addRow(usmtEncryptionDetailsRow);
                        SyMUtil.getPersistence().add(usmtEncryptionDO);
                    }


                    usmtBackupIDList.add(Long.parseLong(usmtBackupVersionDetailsRow.get("USMT_BACKUP_ID").toString()));
                    osdLogger.log(Level.INFO,"Usmt backup entry added for resource {0} Usmt Backup {1}",new Object[]{osdResourceID, usmtBackupName});
                }
                else
                {
                	osdLogger.log(Level.WARNING,"Invalid resource ID {0}",new Object[]{osdResourceID});
                }
            }
            // The installation task is launched only when the components exist, because otherwise
            // every row in this batch is at 10 rather than 14.
            if(isUSMTComponentExists)
            {
                final Boolean isAgentInstallSchedulerInprogress = (Boolean) ApiFactoryProvider.getCacheAccessAPI()
                        .getCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", 2);
                // The task starts only when the cache entry is present and false. A missing entry
                // (null) or true, which processUsmtAgentInstallationTasks sets while it runs,
                // skips it. The pool is osdPool outside the OSD product and asynchThreadPool
                // inside it.
                if (isAgentInstallSchedulerInprogress != null && isAgentInstallSchedulerInprogress != true)
                {
                    HashMap<String, Object> scheduleTaskInfoMap = new HashMap<String, Object>();
                    scheduleTaskInfoMap.put("taskName", "OSDAgentInstallation");
                    scheduleTaskInfoMap.put("schedulerTime", System.currentTimeMillis());
                    String poolName = !(CustomerInfoUtil.isOSDProduct()) ? "osdPool" : "asynchThreadPool";
                    ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDAgentInstallation",
                            scheduleTaskInfoMap, new Properties(), poolName);
                }
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception in initiating usmt backup for multiple computers...", e);
        }
        return usmtBackupIDList;
    }

    /**
     * Returns true once the WinPE 10 tool path is known, building the component zips on the way.
     * checkAndCreateUSMTComponentsZip logs its own failures, so a failed zip build still returns
     * true. A null path or an exception gives false.
     */
    public boolean checkIfUSMTComponentsExists() throws Exception
    {
        try
        {
            final String winPE10ToolPath = OSDPEMediaUtil.getInstance().getWinPE10ToolPath();
            if (winPE10ToolPath == null)
            {
                return false;
            }
            checkAndCreateUSMTComponentsZip(winPE10ToolPath);
            return true;
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while checking usmt components existance : ", e);
            return false;
        }
    }

    /**
     * A repository counts as busy once 10 or more backups stored on it are at status 2; with 9
     * running it is still free. A query failure leaves the answer true.
     */
    public boolean isImageRepositoryFreeForUsmtBackup(Long shareRepositoryID) throws Exception
    {
        boolean isImageRepositoryFree = true;

        try
        {
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),
                    Integer.valueOf(2), QueryConstants.EQUAL);
            usmtBackupCriteria = usmtBackupCriteria.and(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"),
                    shareRepositoryID, QueryConstants.EQUAL);
            DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtBackupCriteria);
            if (usmtBackupDO != null && !usmtBackupDO.isEmpty())
            {
                int usmtBackupCount = usmtBackupDO.size("USMTBackupDetails");
                // size returns -1 when the table has no rows in the object, which is read here as
                // 0.
                usmtBackupCount = (usmtBackupCount == -1) ? 0 : usmtBackupCount;
                isImageRepositoryFree = !(usmtBackupCount >= 10);
                osdLogger.log(Level.INFO,"Repository Free check for Usmt backup process usmtBackupCount : {0} RepositoryFreeState : {1} : ",new Object[]{usmtBackupCount,isImageRepositoryFree});
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while checking usmt components existance : ", e);
        }
        return isImageRepositoryFree;
    }

    /**
     * Builds USMTComponents.zip in the agent folder's 64bit and 32bit subfolders from the tool's
     * amd64 and x86 folders. Each zip is built only when absent, so an existing zip is never
     * rebuilt. For tool path P the 64-bit source is P/Assessment and Deployment Kit/User State
     * Migration Tool/amd64/.
     */
    private void checkAndCreateUSMTComponentsZip(String peToolPath) {
        try {
            final String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            final File usmt64bitZipFile = new File(osdAgentPath+File.separator+"64bit"+File.separator+ "USMTComponents.zip");
            final File usmt32bitZipFile = new File(osdAgentPath+File.separator+"32bit"+File.separator+ "USMTComponents.zip");
            final String usmtPathtoZip = peToolPath + File.separator+"Assessment and Deployment Kit" + File.separator +"User State Migration Tool";
            if(!usmt64bitZipFile.exists()){
                final String usmt64bitPathtoZip = usmtPathtoZip + File.separator + "amd64"+File.separator;
                createZipFile(usmt64bitZipFile,usmt64bitPathtoZip);
            }
            if(!usmt32bitZipFile.exists()){
                final String usmt32bitPathtoZip = usmtPathtoZip + File.separator + "x86"+File.separator;
                createZipFile(usmt32bitZipFile,usmt32bitPathtoZip);
            }
        }catch (Exception ex){
            osdLogger.log(Level.WARNING,"Exception in checkUSMTComponentsZipExists : ",ex);
        }
    }

    /**
     * Collects the file list under pathtoZip first, then streams the zip into zipFile. The finally
     * block closes the stream on every path. Errors are logged, not thrown, so a partly written
     * zip file can remain.
     */
    private void createZipFile(final File zipFile, final String pathtoZip) throws Exception {
        FileOutputStream streamToWriteZip = null;
        try{
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            OSDUtil.getInstance().addFilesToZipList(filesToZip, pathtoZip, "", "USMT");
            streamToWriteZip = new FileOutputStream(zipFile);
            OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            streamToWriteZip.close();
        }catch (Exception ex){
            osdLogger.log(Level.WARNING,"Exception in createZipFile : ",ex);
        }finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
    }

    /**
     * Re-examines backups waiting for the ADK (10) or a repository (11), but only once the USMT
     * components exist. Each backup fails with status 0 if its resource has an active backup or
     * imaging running. Otherwise it starts when its repository is free and is set to 11 when not.
     * The checks run in that order.
     */
    public void initiateWaitingUsmtBackup() throws Exception
    {
        try
        {
            boolean isUSMTComponentExists = checkIfUSMTComponentsExists();
            if(!isUSMTComponentExists)
            {
                osdLogger.log(Level.INFO, "Initiate Waiting UsmtBackup skipped - Waiting for WinPE ADK 10 installation ...");
                return;
            }

            // These are the only two waiting states this pass handles; rows at 14 are handled by
            // processUsmtAgentInstallationTasks.
            final int[] backupStatusList = new int[]{
                    10,
                    11
            };
            final Criteria waitingUsmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),
                    backupStatusList, QueryConstants.IN);
            DataObject waitingUsmtBackupDO = getUSMTBackupDetailsDO(waitingUsmtBackupCriteria);
            Iterator<Row> waitingUsmtBackupRows = waitingUsmtBackupDO.getRows("USMTBackupDetails");

            while (waitingUsmtBackupRows.hasNext())
            {
            	Row waitingRow=waitingUsmtBackupRows.next();
                Long osdResourceID = Long.parseLong(waitingRow.get("OSD_RESOURCE_ID").toString());
                String usmtBackupName = waitingRow.get("USMT_BACKUP_NAME").toString();
                Long shareRepositoryID = Long.parseLong(waitingRow.get("USMT_LOCATION_ID").toString());
                Long usmtBackupID = Long.parseLong(waitingRow.get("USMT_BACKUP_ID").toString());
                // The waiting statuses 10 and 11 are not in the active set, so a waiting row does
                // not count against its own resource.
                if (getInstance().isUSMTBackupInprogressInResource(osdResourceID))
                {
                    osdLogger.log(Level.INFO, "Another usmt Backup inprogress in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}", new Object[] {
                            osdResourceID, usmtBackupName, usmtBackupID});
                    waitingRow.set("USMT_BACKUP_STATUS", 0);
                    waitingRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    waitingRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS"));
                    waitingRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.ANOTHER_USMT_BACKUP_INPROGRESS"), null));
                }
                else if (OSDImagingUtil.getInstance().isImagingProgressInResource(osdResourceID))
                {
                    osdLogger.log(Level.INFO, "Imaging inprogress in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}", new Object[] {
                            osdResourceID, usmtBackupName, usmtBackupID});
                    waitingRow.set("USMT_BACKUP_STATUS", 0);
                    waitingRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                    waitingRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS"));
                    waitingRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS"), null));
                }
                else if (isImageRepositoryFreeForUsmtBackup(shareRepositoryID))
                {
                    osdLogger.log(Level.INFO, "Usmt backup initiated in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",
                            new Object[] {osdResourceID, usmtBackupName, usmtBackupID});
                    // continue skips updateRow, so this row is not marked changed in
                    // waitingUsmtBackupDO. The closing update then leaves in place the status that
                    // initiateOSDAgentInstallation stored.
                    initiateOSDAgentInstallation(usmtBackupID);
                    continue;
                }
                else
                {
                    osdLogger.log(Level.INFO,
                            "Image Repository is not free for usmt backup in resource osdResourceID : {0} usmtBackupName : {1} usmtBackupID : {2}",
                            new Object[] {osdResourceID, usmtBackupName, usmtBackupID});
                    waitingRow.set("USMT_BACKUP_STATUS", 11);
                    waitingRow.set("REMARKS", I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY"));
                    waitingRow.set("REMARKS_EN",
                            I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY"), null));
                }
                waitingUsmtBackupDO.updateRow(waitingRow);
            }
            SyMUtil.getPersistence().update(waitingUsmtBackupDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }

    /**
     * Moves one backup to status 12, then tries in order: a reachable agent (profile info request,
     * or reinstall when an old-version agent is installed), a push through the DC agent, a
     * remote-office install, and a direct copy and install. Direct failures set -3 for install or
     * -2 for copy, with the returned code. updateUsmtBackupStatus accepts those only from 12, so
     * the earlier status change must happen first.
     */
    public void initiateOSDAgentInstallation(final Long usmtBackupID)
    {
        try
        {
            final DataObject usmtBackupDetailsDO = getUSMTBackupDetailsDO(usmtBackupID);
            if (usmtBackupDetailsDO == null || usmtBackupDetailsDO.isEmpty())
            {
            	osdLogger.log(Level.INFO, "start usmt backup failed due to invalid usmtBackupID : ", new Object[] {usmtBackupID});
                return;
            }
            Long customerID = Long.valueOf(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "CUSTOMER_ID").toString());
            DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(
                    Long.valueOf(
                            Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_LOCATION_ID").toString())));
            // The share's branch office decides between remote and local install; without a
            // repository row the local office is assumed.
            Long remoteOfficeID = OSDConstants.LOCAL_OFFICE;
            if (shareRepositoryDO != null && !shareRepositoryDO.isEmpty())
            {
                remoteOfficeID = Long.parseLong(shareRepositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID")
                        .toString());
            }
            final Long osdResourceID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID")
                    .toString());
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
            if (osdResourceDO == null || osdResourceDO.isEmpty())
            {
            	osdLogger.log(Level.WARNING, "start usmt backup failed due to invalid osdResourceID : {0} usmtBackupID : {1} ",
                        new Object[] {osdResourceID, usmtBackupID});
                return;
            }
            // Imaging on the same computer fails the backup with status 0 before any agent work
            // starts.
            if (OSDImagingUtil.getInstance().isImagingProgressInResource(osdResourceID))
            {
            	osdLogger.log(Level.WARNING, "Imaging inprogress in resource osdResourceID : {0} usmtBackupID : {1}",
                        new Object[] {osdResourceID, usmtBackupID});
                updateUsmtBackupStatus(usmtBackupID, 0,
                        I18N.getMsg("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS"));
                return;
            }
            // Status 12 is written before any install attempt. terminateUnprocessedUsmtBackup
            // later turns a backup left at 12 for 15 minutes into -3.
            updateUsmtBackupStatus(usmtBackupID, 12,
                    I18N.getMsg("osd.usmtLib.AGENT_INSTALL_INPROGRESS"));
            final Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
            final String computerName = osdResourceRow.get("COMPUTER_NAME").toString();
            final String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
            String ipAddress = osdResourceRow.get("IP_ADDRESS").toString();
            // -- means no known address and is passed on as null.
            ipAddress = ((ipAddress.compareToIgnoreCase("--") == 0) ? null : ipAddress);
            final DataObject OSDResourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID);
            final Long credentialID;
            // A credential mapped to the resource takes priority; otherwise the domain's root
            // credential for the backup's customer is used.
            if (OSDResourceCredentialDO != null && !OSDResourceCredentialDO.isEmpty())
            {
                credentialID = Long.parseLong(OSDResourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID")
                        .toString());
            }
            else
            {
                credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainName, customerID);
            }
            // The reachability check comes first, so a working agent is reused and no new install
            // starts.
            if (OSDAgentUtil.getInstance().isAgentReachable(osdResourceID, "OSD", true))
            {
                final boolean oldVersionAgent = OSDUtil.getInstance().isOldVersionAgentInstalled(osdResourceID);
                if (!oldVersionAgent)
                {
                    OSDAgentUtil.getInstance().sendUSMTUserProfileInfoRequest(usmtBackupID, true);
                }
                else
                {
                    OSDAgentUtil.getInstance().sendReInstallRequest(osdResourceID, true, remoteOfficeID, true);
                    osdLogger.log(Level.INFO,
                            "OSD agent re-installation initiated for resource osdResourceID : {0} computerName : {1}", new Object[] {
                                    osdResourceID, computerName, customerID});
                }
            }
            else if (OSDUtil.getInstance().pushOSDAgentThroughDCAgent(computerName, domainName, remoteOfficeID, customerID))
            {
            	osdLogger.log(Level.INFO,
                        "OSD agent installation initiated through DC Agentfor resource osdResourceID : {0} computerName : {1}  customerID : {2}",
                        new Object[] {osdResourceID, computerName, customerID});
            }
            else if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
            {
                OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, "usmtRemoteOffice", customerID);
                OSDRemoteOfficeUtil.getInstance().installAgent(computerName, domainName, ipAddress, null, null, credentialID,
                        remoteOfficeID, "usmtRemoteOffice");
                osdLogger.log(Level.INFO,
                        "OSD agent installation entry added to remote office for resource osdResourceID : {0} computerName : {1} customerID : {2}",
                        new Object[] {osdResourceID, computerName, customerID});
            }
            else
            {
                int agentErrorCode = 0;
                String agentErrorRemarks = "";
                final AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(osdResourceID,
                        credentialID, null, ipAddress, null, null, remoteOfficeID, "usmtAutomatic");
                // copyAgentFiles reports success under OSD_AGENT_COPY_STATUS.
                // validateAndInstallAgent is called only after a successful copy.
                Hashtable<String, Object> agentCopyResult = agentInstallServiceProvider.copyAgentFiles(customerID);
                if ((Boolean) agentCopyResult.get("OSD_AGENT_COPY_STATUS"))
                {
                    Hashtable<String, Object> validateandInstallResult = agentInstallServiceProvider
                            .validateAndInstallAgent(remoteOfficeID, osdResourceID);
                    if ((Boolean) validateandInstallResult.get("OSD_AGENT_INSTALL_STATUS"))
                    {
                    	osdLogger.log(Level.INFO,
                                "OSD agent installation initiated for resource osdResourceID : {0} computerName : {1} customerID : {2}",
                                new Object[] {osdResourceID, computerName, customerID});
                    }
                    else
                    {
                    	osdLogger.log(Level.WARNING,
                                "OSD agent installation failed for resource osdResourceID : {0} computerName : {1} customerID : {2}",
                                new Object[] {osdResourceID, computerName, customerID});
                        agentErrorCode = Integer
                                .parseInt(validateandInstallResult.get("OSD_AGENT_INSTALL_CODE").toString());
                        agentErrorRemarks = I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED");
                        agentErrorRemarks = agentErrorRemarks + " - "
                                + validateandInstallResult.get("OSD_AGENT_INSTALL_REMARKS").toString();
                        // The remark is the install-failed text followed by " - " and the
                        // installer's own remarks.
                        updateUsmtBackupStatus(usmtBackupID, -3, agentErrorRemarks);
                        updateUSMTBackupErrorCode(usmtBackupID, agentErrorCode, 0, -1, -1, -1, -1, -1);
                        OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED",agentErrorCode, remoteOfficeID, "usmtAutomatic");
                    }
                }
                else
                {
                	osdLogger.log(Level.WARNING, "OSD agent copy failed for resource osdResourceID : {0} computerName : {1} customerID : {2}",
                            new Object[] {osdResourceID, computerName, customerID});
                    agentErrorCode = Integer.parseInt(agentCopyResult.get("OSD_AGENT_COPY_CODE").toString());
                    agentErrorRemarks = I18N.getMsg("osd.usmtLib.AGENT_COPY_FAILED");
                    agentErrorRemarks = agentErrorRemarks + " - "
                            + agentCopyResult.get("OSD_AGENT_COPY_REMARKS").toString();
                    // A copy failure uses -2 and COPY_FAILED tracking, keeping it apart from
                    // install failures at -3.
                    updateUsmtBackupStatus(usmtBackupID, -2, agentErrorRemarks);
                    updateUSMTBackupErrorCode(usmtBackupID, agentErrorCode, 0, -1, -1, -1, -1, -1);
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("COPY_FAILED",agentErrorCode, remoteOfficeID, "usmtAutomatic");
                }
            }
        }
        catch (Exception ex)
        {
        	osdLogger.log(Level.WARNING, "Exception in initiateOSDAgentInstallation : ", ex);
        }
    }
    
    /**
     * For a local-office resource with a mapped credential, copies Report.json from the computer
     * into the client data folder. It reads the task id and error code, and when
     * isAgentInstallationFailed accepts them, passes the message to
     * updateAgentInstallErrorinUsmtBackupStatus. Remote-office resources and resources without a
     * mapped credential are skipped. Errors are only logged.
     */
    private void checkforErrorReportJsonFromAgent(final Long osdResourceID) throws Exception
    {
        try
        {
        	osdLogger.log(Level.INFO,"Checking for Error JSON File from Agent... ");
            
            // The report is copied to <clientDataDir>/<resourceID>/Report.json, the same folder
            // that holds usmtBackupRequest.json.
            final String errorFilePath=OSDImagingUtil.getInstance().getOSDClientDataDir()+File.separator+osdResourceID+File.separator+"Report.json"; 
            DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
            if (osdResourceDO != null && !osdResourceDO.isEmpty())
            {
                Long remoteOfficeID = Long.parseLong(osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID")
                        .toString());
                
                if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
                {	
                	Row osdResourceRow = osdResourceDO.getFirstRow("OSDResource");
                	String osdResourceName= osdResourceRow.get("COMPUTER_NAME").toString();
                	String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
                	final DataObject resourceCredentialDO= OSDUtil.getInstance().getOSDResourceCredentialDO(osdResourceID);
                	if(!resourceCredentialDO.isEmpty())
                	{
                    	Long credentialID=(Long) resourceCredentialDO.getFirstValue("ResourceCredentialMapping", "CREDENTIAL_ID");
                    	String[] credentialDetails=OSDUtil.getInstance().getCredentialDetails(credentialID);
                    	final boolean errorFileWritten=OSDWinAccessProvider.getInstance().copyReport(osdResourceName,errorFilePath, credentialDetails[0],domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
                    	osdLogger.log(Level.INFO,"Error JSON File written for osdRsource : {0} isErrorFileWritten : {1}",new Object[]{osdResourceID,errorFileWritten});
                    	if(errorFileWritten)
                    	{
                    		final Hashtable<String, Object> errorHash=OSDAgentUtil.getInstance().getErrorHashFromFileWritten(errorFilePath);
                    		int errorCode=Integer.valueOf(errorHash.get("OSD_ERROR_CODE").toString());
                    		final int taskID=Integer.parseInt(errorHash.get("OSD_TASK_ID").toString());
                    		osdLogger.log(Level.INFO,"Error JSON File written for osdRsource : {0} taskID : {1} errorCode : {2}",new Object[]{osdResourceID,taskID,errorCode});
                    		if(OSDAgentUtil.getInstance().isAgentInstallationFailed(taskID, errorCode))
                    		{
                    			final String errorMsg=errorHash.get("OSD_ERROR_MESSAGE").toString();
                    			getInstance().updateAgentInstallErrorinUsmtBackupStatus(osdResourceID, taskID, errorCode, errorMsg);
                    		}
                    	}
                	}
                }
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }
    
    /**
     * Looks for agent error reports on every resource with a backup at status 12. A resource with
     * several such backups is checked once per backup.
     */
    public void checkForUnprocessedUsmtAgentInstallation()throws Exception
    {
    	try
    	{
            Criteria unprocessedUsmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),
                    Integer.valueOf(12), QueryConstants.EQUAL);
            DataObject unprocessedUsmtBackupDO = getUSMTBackupDetailsDO(unprocessedUsmtBackupCriteria);
            Iterator<Row> unprocessedUsmtBackupRows = unprocessedUsmtBackupDO.getRows("USMTBackupDetails");
            while (unprocessedUsmtBackupRows.hasNext())
            {
                Row unprocessedRow = unprocessedUsmtBackupRows.next();
                Long osdResourceID = Long.parseLong(unprocessedRow.get("OSD_RESOURCE_ID").toString());
                checkforErrorReportJsonFromAgent(osdResourceID);
            }
    	}catch (Exception e)
    	{
    		osdLogger.log(Level.WARNING, "Exception caught in checkUnprocessedUsmtAgentInstallation : ", e);
    	}
    }
    
    /**
     * Starts agent installation for each backup at status 14, one after another. While it works,
     * the schedule flag in the cache is true; finally resets it to false whatever happens, which
     * lets startUSMTBackupMultiComputer launch the task again.
     */
    public void processUsmtAgentInstallationTasks()throws Exception
    {
    	long lastCheckTimeForUnprocessedStatus=System.currentTimeMillis();
    	try
    	{
            final Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),
                    Integer.valueOf(14), QueryConstants.EQUAL);
            final DataObject usmtBackupDO = getUSMTBackupDetailsDO(usmtBackupCriteria);
            final Iterator<Row> usmtBackupRows = usmtBackupDO.getRows("USMTBackupDetails");
            while (usmtBackupRows.hasNext())
            {
                // The flag is set inside the loop, so an empty result never sets it to true.
                ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", Boolean.valueOf(true),
                        2);
            	Long usmtBackupID = Long.parseLong(usmtBackupRows.next().get("USMT_BACKUP_ID").toString());
                osdLogger.log(Level.INFO,"Initiating OSD Agent Installation Task for usmtBackupID : " + usmtBackupID);
                initiateOSDAgentInstallation(usmtBackupID);
                // Error reports are checked once more than 120000 ms (two minutes) have passed
                // since the last check. A run that finishes within two minutes does no check.
                if(System.currentTimeMillis()-lastCheckTimeForUnprocessedStatus>120000L)
                {
                	checkForUnprocessedUsmtAgentInstallation();
                	lastCheckTimeForUnprocessedStatus=System.currentTimeMillis();
                }
            }
    	}catch (Exception e)
    	{
    		osdLogger.log(Level.WARNING, "Exception caught in processUsmtAgentInstallationTasks : ", e);
    	}
    	finally
    	{
    		ApiFactoryProvider.getCacheAccessAPI().putCache("USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE", Boolean.valueOf(false),
                    2);
    	}
    }
    
    /**
     * Fails backups at -1, 2, 6, 7, 8, 9, 12 or 13 whose LAST_UPDATED_TIME is at least 900000 ms
     * (15 minutes) old. At time T, a row last touched at T minus 16 minutes is failed, while one
     * touched at T minus 10 minutes is kept. Every failed row gets error code 61001 and fresh
     * timestamps, and all are saved in one update.
     */
    public void terminateUnprocessedUsmtBackup() throws Exception
    {
        try
        {
            final int[] backupStatusList = new int[]{
                                                        -1, 2, 6,
                                                        7, 8, 9,
                                                        12, 13
            };
            Criteria unprocessedUsmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),
                    backupStatusList, QueryConstants.IN);
            // Progress reports refresh LAST_UPDATED_TIME, so only backups silent for the whole
            // window match.
            unprocessedUsmtBackupCriteria = unprocessedUsmtBackupCriteria.and(new Criteria(Column.getColumn("USMTBackupDetails",
                    "LAST_UPDATED_TIME"), Long.valueOf(System.currentTimeMillis() - 900000L),
                    QueryConstants.LESS_EQUAL));
            DataObject unprocessedUsmtBackupDO = getUSMTBackupResourceDetailsDO(unprocessedUsmtBackupCriteria);
            Iterator<Row> unprocessedUsmtBackupRows = unprocessedUsmtBackupDO.getRows("USMTBackupDetails");

            while (unprocessedUsmtBackupRows.hasNext())
            {
                Row unprocessedRow = unprocessedUsmtBackupRows.next();
                Long usmtBackupID = Long.parseLong(unprocessedRow.get("USMT_BACKUP_ID").toString());
                // Status 12 goes to -3 with the install time-out remark, and tracking gets an
                // install failure with 61001 and the type chosen by the share's office.
                if (Integer.parseInt(unprocessedRow.get("USMT_BACKUP_STATUS").toString()) == 12)
                {
                    unprocessedRow.set("USMT_BACKUP_STATUS", -3);
                    unprocessedRow.set("IS_USMT_FILE_AVAILABLE", false);
                    unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED_TIME_OUT"));
                    unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(
                            I18N.getMsg("osd.usmtLib.AGENT_INSTALL_FAILED_TIME_OUT"), null));
                    
                    DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(
                            Long.valueOf(
                                    Long.parseLong(unprocessedRow.get("USMT_LOCATION_ID").toString())));
                    Long remoteOfficeID = OSDConstants.LOCAL_OFFICE;
                    if (shareRepositoryDO != null && !shareRepositoryDO.isEmpty())
                    {
                        remoteOfficeID = Long.parseLong(shareRepositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID")
                                .toString());
                    }
                    final String agentInstallType = (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) ? "usmtRemoteOffice" : "usmtAutomatic";
                    OSDMETrackUtil.getInstance().invokeAgentInstallationFailedMETrackListener("INSTALLATION_FAILED",61001, remoteOfficeID, agentInstallType);
                }
                else
                {
                    // Every other matched status goes to 0 with a remark naming the computer, and
                    // tracking gets a backup failure.
                    unprocessedRow.set("USMT_BACKUP_STATUS", 0);
                    unprocessedRow.set("IS_USMT_FILE_AVAILABLE", false);
                    // The computer name comes from the joined OSDResource row of this backup's
                    // resource.
                    Row resourceRow = unprocessedUsmtBackupDO.getRow("OSDResource", new Criteria(Column.getColumn("OSDResource",
                            "OSD_RESOURCE_ID"), Long.parseLong(unprocessedRow.get("OSD_RESOURCE_ID").toString()), QueryConstants.EQUAL));
                    String resourceName = resourceRow.get("COMPUTER_NAME").toString();
                    unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_BACKUP_FAILED_TIME_OUT", new Object[] {
                        resourceName}));
                    unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_BACKUP_FAILED_TIME_OUT", new Object[] {
                            resourceName}), null));
                    getInstance().updateUSMTBackupFailureMETracking(usmtBackupID,61001,0);
                }
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("BACKUP_CREATED_TIME", System.currentTimeMillis());
                unprocessedUsmtBackupDO.updateRow(unprocessedRow);
                osdLogger.log(Level.WARNING,
                        "Usmt backup marked as failed as no response from agent usmtBackupID : {0}", new Object[] {usmtBackupID});
                // Error rows are written one by one here, while the status changes wait for the
                // single update after the loop.
                getInstance().updateUSMTBackupErrorCode(usmtBackupID, 61001, 0, -1, -1, -1, -1, -1);
            }
            SyMUtil.getPersistence().update(unprocessedUsmtBackupDO);
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt backups : ", e);
        }
    }

    /**
     * Maps agent phase numbers 1 to 6 to localized names for initializing, scanning, estimating,
     * collecting, saving and applying. Any other number gets the not-defined text. The result is
     * null only if the message lookup throws.
     */
    public String getUSMTPhaseValue(final int phase)
    {
        String phaseValue = null;
        try
        {
            switch (phase)
            {
                case 1:
                    phaseValue = I18N.getMsg("osd.usmt.phase.INITIALIZING");
                    break;
                case 2:
                    phaseValue = I18N.getMsg("osd.usmt.phase.SCANNING");
                    break;
                case 3:
                    phaseValue = I18N.getMsg("osd.usmt.phase.ESTIMATING");
                    break;
                case 4:
                    phaseValue = I18N.getMsg("osd.usmt.phase.COLLECTING");
                    break;
                case 5:
                    phaseValue = I18N.getMsg("osd.usmt.phase.SAVING");
                    break;
                case 6:
                    phaseValue = I18N.getMsg("osd.usmt.phase.APPLYING");
                    break;
                default:
                    phaseValue = I18N.getMsg("osd.usmt.phase.NOT_DEFINED");
            }
        }
        catch (Exception e)
        {
        	osdLogger.log(Level.WARNING, "Exception caught while getting phase values : ", e);
        }
        return phaseValue;
    }

    /**
     * Builds {UserProfileReq: {PROFILE_REQ_TYPE, USMT_BACKUP_ID, OSD_RESOURCE_ID}} as a string.
     * This is the short form of the request that startUSMTBackup sends with type 2.
     */
    public String getRequestJSON(final Long usmtBackupID, final Long osdResourceID, final int profileReqType) throws Exception
    {
        try
        {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("PROFILE_REQ_TYPE", profileReqType);
            innerObj.put("USMT_BACKUP_ID", usmtBackupID);
            innerObj.put("OSD_RESOURCE_ID", osdResourceID);
            requestObj.put("UserProfileReq", innerObj);
            return requestObj.toString();
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in  getting USMT User Profile Request JSON Formation...", e);
            throw e;
        }
    }

    /**
     * In the OSD product, USMT is enabled for an evaluation license, or for an enterprise license
     * that is not free. Otherwise it is enabled for an evaluation license, or for a non-free
     * enterprise, UEM or security edition. A licensing error gives false.
     */
    public boolean isUSMTEnabledForCurrentLicense()
    {
        boolean isUsmtEnabled = false;
        try
        {
            final LicenseAPI licenseAPI = LicenseProvider.getGeneralLicenseAPI();
            if (CustomerInfoUtil.isOSDProduct())
            {
                isUsmtEnabled = licenseAPI.isEvaluationLicense() || (licenseAPI.isEnterpriseEdition() && !licenseAPI.isFreeLicense());
            }
            else
            {
                isUsmtEnabled = licenseAPI.isEvaluationLicense()
                        || ((licenseAPI.isEnterpriseEdition() || licenseAPI.isUEMEdition() || licenseAPI.isSecurityEdition()) && !licenseAPI
                                .isFreeLicense());
            }
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING,"Exception in checking for usmt enabled status : ",ex);
        }
        return isUsmtEnabled;
    }

	/**
	 * Finds the restore tied to a deployment, then returns the branch office of the share holding
	 * that restore's backup. The result is -1 when there is no restore row or a step throws. The
	 * complete-details query is used, so a backup without any one of its inner-joined rows is not
	 * found there.
	 */
	public Long getUSMTBackupRoIDFromDeploymentID(Long deploymentID) {
		Long usmtBackupROId=-1L;
		try
		{
			DataObject usmtRestoreDetailsDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
			if(usmtRestoreDetailsDO != null && !usmtRestoreDetailsDO.isEmpty())
			{
				Long usmtBackupID = (Long)usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_BACKUP_ID");
				DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));
				usmtBackupROId=Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			}
		}
		catch(Exception ex)
		{
			osdLogger.log(Level.WARNING,"Exception in getUSMTBackupRoIDFromDeploymentID : ",ex);
		}
		
		return usmtBackupROId;
	}

}
