/*
 * Tracks the server side of restoring USMT user-profile backups onto machines after an OS
 * deployment, and answers agent requests for the data needed to start that restore.
 * sendUSMTMigrationDetailsToAgent resolves the deployment, its restore record, the backup and its
 * share repository, and checks branch office and license. It then sends either a full migration
 * payload or a reply with migration state 0. The process*ResponseJSON methods take the agent's
 * later reports and write status, remarks, times, progress rows and error codes into
 * USMTRestoreDetails, USMTRestoreInProgress, USMTRestoreErrorCode and the deployment record.
 * terminateUnprocessedUsmtRestore fails restores whose status has not been updated for 15 minutes.
 * All database work goes through SyMUtil's persistence, and the only shared state is the lazily
 * created singleton.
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
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-request state besides the logger, so one instance serves all callers. Private
 * helpers are reached either directly or through getInstance(), which returns this same object.
 */
public class OSDUsmtRestoreUtil {

    /**
     * Set once by getInstance on first use and never reset. It is read and written only inside the
     * synchronized getInstance.
     */
    private static OSDUsmtRestoreUtil osdUsmtRestoreUtil = null;
    /**
     * Logger.getLogger returns the same logger for the same name, so these messages share the
     * "OSDLogger" output with any other class that asks for that name.
     */
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Static synchronized locks on the class, so two threads calling at once cannot each see null
     * and build separate instances.
     */
    public static synchronized OSDUsmtRestoreUtil getInstance() {
        if (osdUsmtRestoreUtil == null) {
            osdUsmtRestoreUtil = new OSDUsmtRestoreUtil();
        }
        return osdUsmtRestoreUtil;
    }

    /**
     * The inner join to PDUsmtRestore drops any restore row that has no matching PDUsmtRestore
     * row, so callers can rely on PDUsmtRestore values such as DEPLOYMENT_ID being present in a
     * non-empty result. With null criteria every joined row is returned. Only DataAccessException
     * is logged here before being rethrown; other exceptions pass up unlogged.
     */
    public DataObject getUSMTRestoreDetailsDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTRestoreDetails"));
            query.addJoin(new Join("USMTRestoreDetails", "PDUsmtRestore",
                    new String[]{"USMT_RESTORE_ID"}, new String[]{"USMT_RESTORE_ID"}, Join.INNER_JOIN));
            // A null table name with "*" selects all columns of every joined table, which lets
            // callers read both USMTRestoreDetails and PDUsmtRestore values from one DataObject.
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup Details DO : ", e);
            throw e;
        }
    }

    /**
     * Narrows the joined query to one restore ID, so the result holds only the rows for that
     * restore, still subject to the PDUsmtRestore inner join. A DataAccessException is logged both
     * in the Criteria overload and here, then rethrown.
     */
    public DataObject getUSMTRestoreDetailsDO(Long usmtRestoreID) throws Exception {
        try {
            Criteria usmtCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_ID"), usmtRestoreID,
                    QueryConstants.EQUAL);
            return getUSMTRestoreDetailsDO(usmtCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup DO : ", e);
            throw e;
        }
    }

    /**
     * Joins each restore row to its deployed machine and that machine's MAC address row, so a
     * caller can find the MAC for a restore without extra queries. The two inner joins drop
     * restores whose machine or MAC row is missing. Unlike the other query helpers, the criteria
     * is applied without a null check.
     */
    public DataObject getUSMTRestoreResourceDetails(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("USMTRestoreDetails"));
            query.addJoin(new Join("USMTRestoreDetails", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(criteria);
            return SyMUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Complete USMT Restore Resource Details DO : ", e);
            throw e;
        }
    }

    /**
     * Returns restore-to-profile link rows together with their UserProfileDetails rows through an
     * inner join, so a link whose profile row is missing is left out. Null criteria returns every
     * link.
     */
    public DataObject getRestoreUserProfileRelDO(Criteria criteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("RestoreUserProfileRel"));
            query.addJoin(new Join("RestoreUserProfileRel", "UserProfileDetails",
                    new String[]{"USER_PROFILE_ID"}, new String[]{"USER_PROFILE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            return SyMUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
            throw e;
        }
    }

    /**
     * Filters the link query by restore ID. It is used when building the agent payload and when
     * counting domain and local users for tracking.
     */
    private DataObject getRestoreUserProfileRelDO(Long usmtRestoreID) throws Exception {
        try {
            Criteria usmtCriteria = new Criteria(Column.getColumn("RestoreUserProfileRel", "USMT_RESTORE_ID"), usmtRestoreID,
                    QueryConstants.EQUAL);
            return getRestoreUserProfileRelDO(usmtCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Usmt Backup User Profile Rel DO : ", e);
            throw e;
        }
    }
    
    /**
     * Builds one JSON array entry per link row from the iterator, each shaped as {"UserAccount":
     * {...}}; an exhausted iterator yields an empty array. Each entry triggers a separate
     * UserProfileDetails query through OSDUsmtBackupUtil, so the cost grows with the number of
     * profiles. Any failure is logged and rethrown, and the calling send method then abandons the
     * whole payload.
     */
    private JSONArray getUsmtUserProfilesForMigration(Iterator<Row> restoreUserProfileRelItr) throws Exception {
        try {
            JSONArray userProfilesArray = new JSONArray();
            while (restoreUserProfileRelItr.hasNext()) {
                Row restoreUserProfileRow = restoreUserProfileRelItr.next();
                Long userProfileID = (Long) restoreUserProfileRow.get("USER_PROFILE_ID");
                Boolean setDefaultPassword = (Boolean) restoreUserProfileRow.get("SET_DEFAULT_PASSWORD");
                // Only the first UserProfileDetails row matched by the profile ID is used.
                Row userProfileRow = OSDUsmtBackupUtil.getInstance().getUSMTUserProfileDetailsDO(new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), userProfileID, QueryConstants.EQUAL)).getFirstRow("UserProfileDetails");
                JSONObject userProfileObj = new JSONObject();
                JSONObject userObj = new JSONObject();
                userObj.put("USER_PROFILE_ID", userProfileID);
                userObj.put("USER_NAME", userProfileRow.get("USER_NAME").toString());
                userObj.put("GROUP_NAME", userProfileRow.get("GROUP_NAME").toString());
                // IS_DOMAIN_USER is sent as an int parsed from the column's text, so "1" becomes 1
                // and a non-numeric value raises NumberFormatException.
                userObj.put("IS_DOMAIN_USER", Integer.parseInt(userProfileRow.get("IS_DOMAIN_USER").toString()));
                userObj.put("DOMAIN_NAME", userProfileRow.get("DOMAIN_NAME").toString());
                userObj.put("DOMAIN_DNS_NAME", userProfileRow.get("DOMAIN_DNS_NAME").toString());
                userObj.put("USMT_RESTORE_USER_ID", restoreUserProfileRow.get("USMT_RESTORE_USER_ID"));
                userObj.put("SET_DEFAULT_PASSWORD", setDefaultPassword);
                // ENC_TYPE records the same value 9 that is passed to encrypt on the next line;
                // the two must be kept in step if the encryption type changes.
                userObj.put("ENC_TYPE", 9);
                userObj.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(restoreUserProfileRow.get("USMT_USER_PASSWORD").toString(), Integer.valueOf(9)));
                // The password-expiry flag is taken from the global OSDUtil setting only for
                // profiles that use the default password; all others are sent with false.
                if (setDefaultPassword) {
                    userObj.put("USMT_EXPIRE_PASSWORD", OSDUtil.getInstance().getUSMTExpirePasswordStatus());
                } else {
                    userObj.put("USMT_EXPIRE_PASSWORD", false);
                }
                userProfileObj.put("UserAccount", userObj);
                userProfilesArray.put(userProfileObj);
            }
            return userProfilesArray;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }
    
    /**
     * Gathers the share repository and credential details the agent needs to reach the backup
     * file. It reads from the complete backup DataObject, which must contain ShareRepository and
     * USMTBackupDetails rows. STORAGE_TYPE is always 1 here. Credential name, description and
     * encryption type come from positions 0, 1 and 2 of the array from
     * OSDUtil.getCredentialDetails. The domain comes from the managed domain linked to the same
     * credential ID.
     */
    private JSONObject getStorageDetailsForUsmtBackup(DataObject usmtBackupDO) throws Exception {
        try {
            Row shareRepoRow = usmtBackupDO.getFirstRow("ShareRepository");
            String saveLocation = shareRepoRow.get("STORAGE_LOCATION").toString();
            String ipAddress = shareRepoRow.get("IP_ADDRESS").toString();
            String fqdn = shareRepoRow.get("FQDN").toString();
            // LAST_ACCESS is read as text and parsed, so it must hold a whole number.
            int lastAccess = Integer.parseInt(shareRepoRow.get("LAST_ACCESS").toString());
            Long shareRepoID = (Long) shareRepoRow.get("SHARE_REPOSITORY_ID");
            Long credentialID = (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID");
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
            storageDetails.put("STORAGE_TYPE", 1);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", lastAccess);
            storageDetails.put("FILE_NAME", usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME"));
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            String computerName = "";
            // The computer name is the host part of a UNC path, and the backslash search starts at
            // index 2 to skip the leading pair. For \\host1\share the next backslash is at 7, so
            // the name is substring(2, 7) = "host1". For \\host1 alone no backslash follows,
            // indexOf returns -1, and the name is everything after the pair, again "host1".
            if (saveLocation.indexOf("\\", 2) == -1) {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
            } else {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
            }
            storageDetails.put("ID", credentialID);
            // DOMAIN_NETBIOS_NAME is read from the first Resource row of the managed-domain
            // DataObject found for this credential.
            storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
            storageDetails.put("COMPUTER_NAME", computerName);
            storageDetails.put("NAME", credentialDetails[0]);
            storageDetails.put("DESCRIPTION", credentialDetails[1]);
            storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
            return storageDetails;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getStorageDetailsForImage", e);
            throw e;
        }
    }

    /**
     * Sends the same request type 6 that the full payload uses, but with USER_MIGRATION_STATE 0
     * instead of 1 and no other fields. Exceptions are logged and swallowed, so callers that
     * return right after it finish normally even when the send fails.
     */
    private void sendNoUSMTMigrationResponseToAgent(Long clientID) throws Exception {
        try {
            JSONObject usmtMigDetailsObj = new JSONObject();
            usmtMigDetailsObj.put("PROFILE_REQ_TYPE", 6);
            usmtMigDetailsObj.put("USER_MIGRATION_STATE", 0);
            JSONObject responseObj = new JSONObject();
            responseObj.put("UserProfileReq", usmtMigDetailsObj);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in send USMT Migration Details to Agent", e);
        }
    }

    /**
     * Handles the agent's request for migration details. It resolves the deployment and finds the
     * restore configured for it. It stops with the state-0 reply when there is no restore, when
     * the deployment's branch office differs from the backup's share repository branch office, or
     * when the license does not allow USMT; the last two also write a status and remark on the
     * restore row. Otherwise it sends the full payload and then records the client against the
     * deployment. Every exception is caught and logged, so nothing reaches the caller despite the
     * throws clause.
     */
    public void sendUSMTMigrationDetailsToAgent(Long clientID, Hashtable<String, Object> parsedJson) throws Exception {
        try {
            Long deploymentID = Long.parseLong(parsedJson.get("DEPLOYMENT_ID").toString());
            Long templateID = Long.parseLong(parsedJson.get("TEMPLATE_ID").toString());
            String macAddress = parsedJson.get("MAC_ADDRESS").toString();
            String serviceTag = null;
            String diskDriveSerialNumber = null;
            // The machine is looked up by MAC address alone; service tag and disk serial are
            // passed as null.
            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            Long timestamp = Long.valueOf(parsedJson.get("TIMESTAMP").toString());
            DataObject deploymentDO = null;
            // Deployment IDs -1 and 0 are not used for lookup. Instead the deployment is found by
            // machine and TIMESTAMP, and the ID is taken from its first DeploymentDetails row. For
            // example, DEPLOYMENT_ID 0 takes the else branch, while DEPLOYMENT_ID 42 is looked up
            // directly.
            if (deploymentID != -1 && deploymentID != 0) {
                deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            } else {
                deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, -1L);
                deploymentID = (Long) deploymentDO.getFirstRow("DeploymentDetails").get("DEPLOYMENT_ID");
            }
            // The restore is matched on PDUsmtRestore.DEPLOYMENT_ID, a column available only
            // because getUSMTRestoreDetailsDO joins that table.
            DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"),
                    deploymentID, QueryConstants.EQUAL));
            if (usmtRestoreDetailsDO == null || usmtRestoreDetailsDO.isEmpty()) {
                osdLogger.log(java.util.logging.Level.WARNING, "Usmt Backup not configured for this deployment  MAC Address {0} | ServiceTag {1} | Deployment ID {2}", new Object[]{macAddress, serviceTag, deploymentID});
                sendNoUSMTMigrationResponseToAgent(clientID);
                return;
            }
            // Only the first joined restore row is used if the deployment has more than one.
            Long usmtRestoreID = (Long) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID");
            Long usmtBackupID = (Long) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_BACKUP_ID");
            // Two backup DataObjects are kept. The basic one supplies OSD_RESOURCE_ID and
            // USMT_BACKUP_NAME for the payload. The complete one supplies the branch office
            // relation, the share repository and any encryption details.
            DataObject usmtBackupDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID);
            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));
            // Both branch office IDs are parsed from text and compared as primitive longs. Equal
            // IDs such as 3 and 3 pass, and any difference, say 3 against 5, ends the request with
            // status -2.
            long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            long usmtBackupROId = Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            if (deploymentROId != usmtBackupROId) {
                getInstance().updateUsmtRestoreStatus(usmtRestoreID, -2, I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH"));
                osdLogger.log(Level.WARNING, "Remote Office mismatch for Usmt Restore Backup RoId {0} Deployment RoId {1}", new Object[]{usmtBackupROId, deploymentROId});
                sendNoUSMTMigrationResponseToAgent(clientID);
                return;
            }
            // The license check comes after the branch office check, so a request failing both
            // records -2 and never reaches -3.
            if (!OSDUsmtBackupUtil.getInstance().isUSMTEnabledForCurrentLicense()) {
                // The remark is three localized messages joined in order with no separator added
                // here.
                getInstance().updateUsmtRestoreStatus(usmtRestoreID, -3, I18N.getMsg("osd.usmtLib.USMT_RESTORE_LICENSE_NOT_SUPPORTED") + I18N.getMsg("osd.usmtLib.ENTERPRISE_EDITION") + I18N.getMsg("osd.usmtLib.UPGRADE_AND_RETRY"));
                osdLogger.log(Level.WARNING, "Unable to Migrate user profiles - Current license type not supported");
                sendNoUSMTMigrationResponseToAgent(clientID);
                return;
            }
            // Re-reads USMT_RESTORE_ID from the same DataObject, so it equals usmtRestoreID from
            // above.
            Iterator<Row> restoreUserProfileRelItr = getRestoreUserProfileRelDO((Long) usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID")).getRows("RestoreUserProfileRel");
            JSONObject usmtMigDetailsObj = new JSONObject();
            usmtMigDetailsObj.put("OSD_RESOURCE_ID", usmtBackupDO.getFirstValue("USMTBackupDetails", "OSD_RESOURCE_ID"));
            usmtMigDetailsObj.put("USMT_BACKUP_NAME", usmtBackupDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME"));
            usmtMigDetailsObj.put("USMT_BACKUP_ID", usmtBackupID);
            usmtMigDetailsObj.put("TEMPLATE_ID", templateID);
            usmtMigDetailsObj.put("USMT_RESTORE_ID", usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_RESTORE_ID"));
            usmtMigDetailsObj.put("UserAccounts", getUsmtUserProfilesForMigration(restoreUserProfileRelItr));
            usmtMigDetailsObj.put("STORAGE_DETAILS", getStorageDetailsForUsmtBackup(usmtBackupDetailsDO));
            usmtMigDetailsObj.put("PROFILE_REQ_TYPE", 6);
            usmtMigDetailsObj.put("USER_MIGRATION_STATE", 1);
            // Encryption fields are added only when the complete backup DataObject holds a
            // USMTEncryptionDetails table. The key is encrypted with type 9 and ENC_TYPE 9 is sent
            // beside it, while an unencrypted backup sends type 0 and no key.
            if (usmtBackupDetailsDO.containsTable("USMTEncryptionDetails")) {
                usmtMigDetailsObj.put("USMT_ENCRYPTION_TYPE", usmtBackupDetailsDO.getFirstValue("USMTEncryptionDetails", "USMT_ENCRYPTION_TYPE"));
                usmtMigDetailsObj.put("USMT_ENCRYPTION_KEY", ApiFactoryProvider.getCryptoAPI().encrypt(usmtBackupDetailsDO.getFirstValue("USMTEncryptionDetails", "USMT_ENCRYPTION_KEY").toString(), Integer.valueOf(9)));
                usmtMigDetailsObj.put("ENC_TYPE", 9);
            } else {
                usmtMigDetailsObj.put("USMT_ENCRYPTION_TYPE", 0);
            }
            JSONObject responseObj = new JSONObject();
            responseObj.put("UserProfileReq", usmtMigDetailsObj);
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
            // The client is recorded against the deployment only after the payload send returns
            // without an exception; an exception anywhere earlier skips it.
            OSDDeploymentUtil.getInstance().updateClientData(deploymentID, clientID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in send USMT Migration Details to Agent", e);
        }
    }

    /**
     * Re-reads the restore through the joined query, then overwrites status, last-updated time and
     * both remark columns on its first row before saving. The English remark is derived from the
     * given remark through I18NUtil. Failures are logged as SEVERE and rethrown, and the caller
     * sendUSMTMigrationDetailsToAgent then catches them.
     */
    private void updateUsmtRestoreStatus(Long usmtRestoreID, int usmtRestoreStatus, String remarks) throws Exception {
        try {
            DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(usmtRestoreID);
            Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
            usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", usmtRestoreStatus);
            usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            usmtRestoreDetailRow.set("REMARKS", remarks);
            usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
            usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
            SyMUtil.getPersistence().update(usmtRestoreDetailsDO);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Caught exception while updating USMT Restore status : ", e);
            throw e;
        }
    }


    /**
     * Stores the agent's progress report in USMTRestoreInProgress as one overall row, marked by
     * USMT_RESTORE_USER_ID -1, plus one row per user profile keyed by its USMT_RESTORE_USER_ID.
     * The expected input is {"InProgress": {...}, "UserProfileProgress": [{"InProgress": {...}},
     * ...]}. Each InProgress holds BACKUP_SIZE, COMPLETED_SIZE, COMPLETED_PERCENT, ESTIMATED_TIME,
     * SPEED and CURRENT_PHASE. Every exception is logged and swallowed, so a bad progress report
     * does not stop the caller from saving its status changes.
     */
    private void processUSMTRestoreInprogressCacheData(Long usmtRestoreID, Hashtable<String ,Object> parsedJson) throws Exception {
        try {
            Hashtable<String, Object> overallInprogressJson = (Hashtable)parsedJson.get("InProgress");
            Long overallBackupSize = Long.valueOf(overallInprogressJson.get("BACKUP_SIZE").toString());
            Long overallCompletedSize = Long.valueOf(overallInprogressJson.get("COMPLETED_SIZE").toString());
            Float overallCompletedPercent = Float.valueOf(overallInprogressJson.get("COMPLETED_PERCENT").toString());
            String overallEstimatedTime = overallInprogressJson.get("ESTIMATED_TIME").toString();
            String overallSpeed = overallInprogressJson.get("SPEED").toString();
            Integer overallCurrentPhase = Integer.parseInt(overallInprogressJson.get("CURRENT_PHASE").toString());
            // Whether any row exists for this restore decides between inserting the full set and
            // updating existing rows.
            Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
            DataObject inProgressDO = SyMUtil.getPersistence().get("USMTRestoreInProgress", inProgressCriteria);
            // On the first report for a restore, the overall row and all profile rows are built in
            // memory and saved in one add call.
            if (inProgressDO.isEmpty()) {
                Row overallRow = new Row("USMTRestoreInProgress");
                overallRow.set("USMT_RESTORE_ID", usmtRestoreID);
                // -1 marks the overall row and is the key the update branch uses to find it again.
                overallRow.set("USMT_RESTORE_USER_ID", -1);
                overallRow.set("TOTAL_SIZE", overallBackupSize);
                overallRow.set("COMPLETED_SIZE", overallCompletedSize);
                overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
                overallRow.set("SPEED", overallSpeed);
                overallRow.set("CURRENT_PHASE", overallCurrentPhase);
                inProgressDO.addRow(overallRow);
                // The cast assumes the parsed JSON turned the array into an ArrayList of
                // Hashtables; a different shape raises ClassCastException, which is caught below.
                ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>)parsedJson.get("UserProfileProgress");
                Row userProfileRow;
                for (Hashtable<String, Object> userProfile : userProfiles) {
                    Hashtable<String, Object> profileInprogressJson = (Hashtable)userProfile.get("InProgress");
                    Long usmtRestoreUserID = Long.valueOf(profileInprogressJson.get("USMT_RESTORE_USER_ID").toString());
                    // The profile's BACKUP_SIZE goes into the TOTAL_SIZE column, as the overall
                    // size does.
                    Long userProfileSize = Long.valueOf(profileInprogressJson.get("BACKUP_SIZE").toString());
                    Long userProfileCompletedSize = Long.valueOf(profileInprogressJson.get("COMPLETED_SIZE").toString());
                    Float userProfileCompletedPercent = Float.valueOf(profileInprogressJson.get("COMPLETED_PERCENT").toString());
                    String userProfileEstimatedTime = profileInprogressJson.get("ESTIMATED_TIME").toString();
                    String userProfileSpeed = profileInprogressJson.get("SPEED").toString();
                    Integer userProfileCurrentPhase = Integer.parseInt(profileInprogressJson.get("CURRENT_PHASE").toString());
                    userProfileRow = new Row("USMTRestoreInProgress");
                    userProfileRow.set("USMT_RESTORE_ID", usmtRestoreID);
                    userProfileRow.set("USMT_RESTORE_USER_ID", usmtRestoreUserID);
                    userProfileRow.set("TOTAL_SIZE", userProfileSize);
                    userProfileRow.set("COMPLETED_SIZE", userProfileCompletedSize);
                    userProfileRow.set("COMPLETED_PERCENT", userProfileCompletedPercent);
                    userProfileRow.set("ESTIMATED_TIME", userProfileEstimatedTime);
                    userProfileRow.set("SPEED", userProfileSpeed);
                    userProfileRow.set("CURRENT_PHASE", userProfileCurrentPhase);
                    inProgressDO.addRow(userProfileRow);
                }
                SyMUtil.getPersistence().add(inProgressDO);
            } else {
                // Later reports only update rows found in the DataObject by USMT_RESTORE_USER_ID,
                // and no rows are added here. Every profile must therefore already have been
                // present in the first report.
                Row overallRow = inProgressDO.getRow("USMTRestoreInProgress", new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_USER_ID"), -1, QueryConstants.EQUAL));
                overallRow.set("TOTAL_SIZE", overallBackupSize);
                overallRow.set("COMPLETED_SIZE", overallCompletedSize);
                overallRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                overallRow.set("ESTIMATED_TIME", overallEstimatedTime);
                overallRow.set("SPEED", overallSpeed);
                overallRow.set("CURRENT_PHASE", overallCurrentPhase);
                inProgressDO.updateRow(overallRow);
                ArrayList<Hashtable<String, Object>> userProfiles = (ArrayList<Hashtable<String, Object>>)parsedJson.get("UserProfileProgress");
                Row userProfileRow;
                for (Hashtable<String, Object> userProfile : userProfiles) {
                    Hashtable<String, Object> profileInprogressJson = (Hashtable)userProfile.get("InProgress");
                    Long usmtRestoreUserID = Long.valueOf(profileInprogressJson.get("USMT_RESTORE_USER_ID").toString());
                    Long userProfileSize = Long.valueOf(profileInprogressJson.get("BACKUP_SIZE").toString());
                    Long userProfileCompletedSize = Long.valueOf(profileInprogressJson.get("COMPLETED_SIZE").toString());
                    Float userProfileCompletedPercent = Float.valueOf(profileInprogressJson.get("COMPLETED_PERCENT").toString());
                    String userProfileEstimatedTime = profileInprogressJson.get("ESTIMATED_TIME").toString();
                    String userProfileSpeed = profileInprogressJson.get("SPEED").toString();
                    Integer userProfileCurrentPhase = Integer.parseInt(profileInprogressJson.get("CURRENT_PHASE").toString());
                    // Matching on USMT_RESTORE_USER_ID alone is enough because the DataObject
                    // holds only rows of this restore.
                    userProfileRow = inProgressDO.getRow("USMTRestoreInProgress", new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_USER_ID"), usmtRestoreUserID, QueryConstants.EQUAL));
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
            // Reached on both branches after a successful save.
            osdLogger.log(Level.INFO, "Usmt Restore In progress Data added : " + usmtRestoreID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreInprogressCacheData", e);
        }
    }

    /**
     * Applies pause, resume and stop replies from the agent to the restore row. Request type 7
     * writes status 4 with the paused remark and END_TIME as completion time. Type 8 writes status
     * 2 with the resumed remark. Type 9 writes status 5 with the stopped remark and END_TIME. Any
     * other type leaves the row unchanged but still saves it. Only NumberFormatException is caught
     * here; other exceptions reach the caller.
     */
    public void processUSMTRestoreActionResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType) throws Exception {
        try {
            Long usmtRestoreID = Long.valueOf(parsedJson.get("USMT_RESTORE_ID").toString());
            String macAddress = parsedJson.get("MAC_ADDRESS").toString();
            String serviceTag = null;
            String diskDriveSerialNumber = null;
            // END_TIME defaults to -1 when the agent omits it, and that -1 is then stored as
            // RESTORE_COMPLETED_TIME for types 7 and 9.
            Long endTime = -1L;
            if (parsedJson.containsKey("END_TIME")) {
                endTime = Long.parseLong(parsedJson.get("END_TIME").toString());
            }
            // Builds the same restore-ID criteria that the Long overload builds, then reads the
            // first joined row.
            DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL));
            Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
            switch (usmtProfileReqType) {
                case 7:
                    usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 4);
                    usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", endTime);
                    usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_PAUSED"));
                    usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_PAUSED"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Restore process paused status from agent usmtRestoreID : {0}", new Object[]{usmtRestoreID});
                    // The log entry identifies the machine by MAC only, with service tag and disk
                    // serial passed as null.
                    OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, serviceTag, diskDriveSerialNumber, System.currentTimeMillis(), "PAUSED", null);
                    break;
                case 8:
                    // Resume does not touch RESTORE_COMPLETED_TIME, so a value stored by an
                    // earlier pause remains.
                    usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
                    usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_RESUMED"));
                    usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_RESUMED"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Restore process resumed status from agent usmtRestoreID : {0}", new Object[]{usmtRestoreID});
                    OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, serviceTag, diskDriveSerialNumber, System.currentTimeMillis(), "RESUMED", null);
                    break;
                case 9:
                    usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 5);
                    usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", endTime);
                    usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_STOPPED"));
                    usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_STOPPED"), null));
                    osdLogger.log(Level.INFO, "Recieved Usmt Restore process stopped status from agent usmtRestoreID : {0}", new Object[]{usmtRestoreID});
                    OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, serviceTag, diskDriveSerialNumber, System.currentTimeMillis(), "STOPPED", null);
                    break;
                default:
                     break;
            }
            // The update and save run for every request type, including unmatched ones.
            usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
            SyMUtil.getPersistence().update(usmtRestoreDetailsDO);
        } catch (NumberFormatException e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreActionResponseJSON()", e);
        }
    }

    /**
     * Marks every progress row of the restore, overall and per profile, as 100 percent with
     * estimated time 0. Sizes, speed and phase stay as last reported. A restore with no progress
     * rows is left alone. Exceptions are logged and swallowed so that completion handling
     * continues.
     */
    private void updateUsmtRestoreCompletedStatus(Long usmtRestoreID) {
        try {
            DataObject inProgressDO;
            Iterator<Row> inProgressRows;
            Row inProgressRow;
            Criteria inProgressCriteria = new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL);
            inProgressDO = SyMUtil.getPersistence().get("USMTRestoreInProgress", inProgressCriteria);
            if (inProgressDO == null || inProgressDO.isEmpty()) {
                return;
            }
            inProgressRows = inProgressDO.getRows("USMTRestoreInProgress");
            while (inProgressRows.hasNext()) {
                inProgressRow = inProgressRows.next();
                inProgressRow.set("COMPLETED_PERCENT", 100F);
                inProgressRow.set("ESTIMATED_TIME", 0);
                inProgressDO.updateRow(inProgressRow);
            }
            SyMUtil.getPersistence().update(inProgressDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateUsmtRestoreCompletedStatus()", e);
        }
    }
    
    /**
     * Applies the agent's start, completion and progress reports for a restore: state 1 is start,
     * 3 is completion and 4 is a progress tick. Each of them also moves the linked deployment to
     * status 6 with the post-deployment remark. The deployment is read through the DEPLOYMENT_ID
     * on the joined PDUsmtRestore row. After the switch, both the deployment row and the restore
     * row are saved, even for states that match no case. Only NumberFormatException is caught;
     * other exceptions reach the caller.
     */
    public void processUSMTRestoreProgressResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileState) throws Exception {
        try {
            Long usmtRestoreID = Long.valueOf(parsedJson.get("USMT_RESTORE_ID").toString());
            String macAddress = parsedJson.get("MAC_ADDRESS").toString();
            String serviceTag = null;
            String diskDriveSerialNumber = null;
            // START_TIME and END_TIME default to -1 when absent and are otherwise stored exactly
            // as sent.
            Long startTime = -1L;
            if (parsedJson.containsKey("START_TIME")) {
                startTime = Long.parseLong(parsedJson.get("START_TIME").toString());
            }
            Long endTime = -1L;
            if (parsedJson.containsKey("END_TIME")) {
                endTime = Long.parseLong(parsedJson.get("END_TIME").toString());
            }
            DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(usmtRestoreID);
            Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
            Long deploymentID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            switch (usmtProfileState) {
            case 1:
                deploymentRow.set("DEPLOYMENT_STATUS", 6);
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS"));
                deploymentRow.set("PD_LAST_UPDATED_TIME", System.currentTimeMillis());
                deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.USER_PROFILE_RESTORE"));
                // A start report sets restore status 2 and stores START_TIME as the initiation
                // time. It also adds event 10070 against the MAC address for the current customer.
                usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
                usmtRestoreDetailRow.set("RESTORE_INITIATED_TIME", startTime);
                usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_INPROGRESS"));
                usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_INPROGRESS"), null));
                DCEventLogUtil.getInstance().addEvent(10070, null, null, "osd.usmtLib.USMT_RESTORE_START_EVENT", macAddress, false, CustomerInfoUtil.getInstance().getCustomerId());
                osdLogger.log(Level.INFO, "Recieved Usmt Restore process started status from agent usmtRestoreID : {0}", new Object[]{usmtRestoreID});
                OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, serviceTag, diskDriveSerialNumber, System.currentTimeMillis(), "STARTED", null);
                break;
            case 3:
                deploymentRow.set("DEPLOYMENT_STATUS", 6);
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS"));
                deploymentRow.set("PD_LAST_UPDATED_TIME", System.currentTimeMillis());
                // Completion sets restore status 1 and stores both times and AVG_SPEED. It fills
                // every progress row to 100 percent before the restore row itself is saved after
                // the switch.
                usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 1);
                usmtRestoreDetailRow.set("RESTORE_INITIATED_TIME", startTime);
                usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", endTime);
                usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // AVG_SPEED is stored as the raw object from the parsed JSON, with no parsing or
                // check.
                usmtRestoreDetailRow.set("AVERAGE_SPEED", parsedJson.get("AVG_SPEED"));
                usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_COMPLETED"));
                usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_COMPLETED"), null));
                updateUsmtRestoreCompletedStatus(usmtRestoreID);
                DCEventLogUtil.getInstance().addEvent(10074, null, null, "osd.usmtLib.USMT_RESTORE_COMPLETED_EVENT", macAddress, false, CustomerInfoUtil.getInstance().getCustomerId());
                // The values gathered from here on feed only the success tracking listener. OS
                // type, architecture and name come from the image behind the deployment's
                // template. The backup OS comes from the backup record, and user counts come from
                // the restore's profile links.
                Long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
                Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                Long usmtBackupID = Long.parseLong(usmtRestoreDetailRow.get("USMT_BACKUP_ID").toString());
                String backupOSName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
                String restoreOSName = imageHash.get("OS_NAME").toString();
                // Index 0 of the returned array is read as the domain user count and index 1 as
                // the local user count.
                int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(getInstance().getRestoreUserProfileRelDO(usmtRestoreID));
                int domainUserCount = userCount[0];
                int localUserCount = userCount[1];
                // Stays 0 when no encryption DataObject is returned for the backup.
                int usmtEncryptionType = 0;
                DataObject usmtEncryptionDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTEncryptionDetailsDO(usmtBackupID);
                if (usmtEncryptionDetailsDO != null) {
                    Row usmtEncryptionDetailRow = usmtEncryptionDetailsDO.getFirstRow("USMTEncryptionDetails");
                    usmtEncryptionType = Integer.parseInt(usmtEncryptionDetailRow.get("USMT_ENCRYPTION_TYPE").toString());
                }
                osdLogger.log(Level.INFO, "Recieved Usmt Restore process completed status from agent usmtRestoreID : {0}", new Object[]{usmtRestoreID});
                OSDMETrackUtil.getInstance().invokeUsmtRestoreSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), backupOSName, restoreOSName, domainUserCount, localUserCount, deploymentROId, usmtEncryptionType);
                OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macAddress, serviceTag, diskDriveSerialNumber, System.currentTimeMillis(), "COMPLETED", null);
                break;
            case 4:
                deploymentRow.set("DEPLOYMENT_STATUS", 6);
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS"));
                deploymentRow.set("PD_LAST_UPDATED_TIME", System.currentTimeMillis());
                deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.USER_PROFILE_RESTORE"));
                // The progress rows are saved before the status check below, and any failure there
                // is swallowed inside that method.
                processUSMTRestoreInprogressCacheData(usmtRestoreID, parsedJson);
                int usmtRestoreStatus = Integer.parseInt(usmtRestoreDetailRow.get("USMT_RESTORE_STATUS").toString());
                usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // A progress tick moves the restore to status 2 only when its current status is
                // none of 2, 4, 5, 6 or 7. Those are kept, so a tick after a pause (4) or stop (5)
                // does not overwrite it. For example, status 1 becomes 2 with the progress remark,
                // while status 4 stays 4 and only LAST_UPDATED_TIME changes.
                if (!(usmtRestoreStatus == 2 || usmtRestoreStatus == 4 || usmtRestoreStatus == 5 || usmtRestoreStatus == 6 || usmtRestoreStatus == 7)) {
                    usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
                    usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"));
                    usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"), null));
                }
                break;
            default:
            }
            // The deployment is saved before the restore row, so if the restore save fails the
            // deployment change has already been written.
            deploymentDO.updateRow(deploymentRow);
            SyMUtil.getPersistence().update(deploymentDO);
            usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
            SyMUtil.getPersistence().update(usmtRestoreDetailsDO);
        } catch (NumberFormatException e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreProgressResponseJSON()", e);
        }
    }

    /**
     * Keeps one error-code row per restore. It inserts the row on the first error and otherwise
     * overwrites the first existing row with the new codes, modules, line numbers and file access
     * type. Tracking is sent afterwards only when updateMETracking is true. Only
     * DataAccessException is caught and logged; other exceptions reach the caller.
     */
    private void updateUSMTRestoreErrorCode(Long usmtRestoreID, int systemErrorCode, int internalErrorCode, int systemModuleNo, int systemLineNo, int internalModuleNo, int internalLineNo, int fileAccessType, boolean updateMETracking) throws Exception {
        try {
            DataObject errorCodeDO = SyMUtil.getPersistence().get("USMTRestoreErrorCode", new Criteria(Column.getColumn("USMTRestoreErrorCode", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL));
            if (errorCodeDO.isEmpty()) {
                Row errorCodeRow = new Row("USMTRestoreErrorCode");
                errorCodeRow.set("USMT_RESTORE_ID", usmtRestoreID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            } else {
                Row errorCodeRow = errorCodeDO.getFirstRow("USMTRestoreErrorCode");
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
            // Tracking runs only after the error row has been saved, and its own failures are
            // swallowed inside that method.
            if(updateMETracking) {
                updateUSMTRestoreFailureMETracking(usmtRestoreID, systemErrorCode, internalErrorCode);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updating USMT Restore ErrorCode", e);
        }
    }

    /**
     * Collects the same image, OS, user-count, branch office and encryption details as the
     * completion path in processUSMTRestoreProgressResponseJSON. It passes them, with the two
     * error codes, to the failure tracking listener. Every exception is logged and swallowed, so
     * tracking never stops error handling.
     */
    private void updateUSMTRestoreFailureMETracking(Long usmtRestoreID, int systemErrorCode, int internalErrorCode) {
        try {
            DataObject usmtRestoreDetailsDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(usmtRestoreID);
            Long deploymentID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
            Long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
            Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
            Long usmtBackupID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("USMTRestoreDetails", "USMT_BACKUP_ID").toString());
            String backupOSName = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID).getFirstValue("USMTBackupDetails", "CAPTURED_OS").toString();
            String restoreOSName = imageHash.get("OS_NAME").toString();
            // Index 0 of the count array is the domain user count and index 1 the local user
            // count, as in the completion path.
            int[] userCount = OSDUsmtBackupUtil.getInstance().getUserProfileUserCount(getInstance().getRestoreUserProfileRelDO(usmtRestoreID));
            int domainUserCount = userCount[0];
            int localUserCount = userCount[1];
            int usmtEncryptionType = 0;
            DataObject usmtEncryptionDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTEncryptionDetailsDO(usmtBackupID);
            if (usmtEncryptionDetailsDO != null) {
                Row usmtEncryptionDetailRow = usmtEncryptionDetailsDO.getFirstRow("USMTEncryptionDetails");
                usmtEncryptionType = Integer.parseInt(usmtEncryptionDetailRow.get("USMT_ENCRYPTION_TYPE").toString());
            }
            OSDMETrackUtil.getInstance().invokeUsmtRestoreFailedMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), backupOSName, restoreOSName, systemErrorCode , internalErrorCode, domainUserCount, localUserCount, deploymentROId, usmtEncryptionType);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in updating USMT Backup Failure METracking", e);
        }
    }

    /**
     * Applies the agent's error reports. Request types 6 and 8 are treated as restore failures,
     * while 7 and 9 are read as a failed pause or stop and put the restore back to status 2 with
     * the progress remark. The restore row is saved after the switch for every type, including
     * unmatched ones. Only NumberFormatException is caught; a missing Error object or key makes
     * toString throw NullPointerException, which reaches the caller.
     */
    public void processUSMTRestoreErrorResponseJSON(Hashtable<String, Object> parsedJson, Integer usmtProfileReqType) throws Exception {
        try {
            Long usmtRestoreID = Long.valueOf(parsedJson.get("USMT_RESTORE_ID").toString());
            DataObject usmtRestoreDetailsDO = getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_ID"), usmtRestoreID, QueryConstants.EQUAL));
            Row usmtRestoreDetailRow = usmtRestoreDetailsDO.getFirstRow("USMTRestoreDetails");
            Long deploymentID = Long.parseLong(usmtRestoreDetailsDO.getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());
            Long startTime = -1L;
            if (parsedJson.containsKey("START_TIME")) {
                startTime = Long.parseLong(parsedJson.get("START_TIME").toString());
            }
            Long endTime = -1L;
            if (parsedJson.containsKey("END_TIME")) {
                endTime = Long.parseLong(parsedJson.get("END_TIME").toString());
            }
            switch (usmtProfileReqType) {
            case 6:
            case 8:
                // The failure report must carry an Error object with all eight fields, and each
                // numeric field is parsed from text.
                Hashtable<String, Object> parsedErrorJson = (Hashtable) parsedJson.get("Error");
                String errorMsg = parsedErrorJson.get("ERROR_MESSAGE").toString();
                int systemErrorCode = Integer.parseInt(parsedErrorJson.get("SYSTEM_ERROR_CODE").toString());
                int internalErrorCode = Integer.parseInt(parsedErrorJson.get("INTERNAL_ERROR_CODE").toString());
                int systemModuleNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_MODULE").toString());
                int systemLineNo = Integer.parseInt(parsedErrorJson.get("SYSTEM_LINE_NUM").toString());
                int internalModuleNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_MODULE").toString());
                int internalLineNo = Integer.parseInt(parsedErrorJson.get("INTERNAL_LINE_NUM").toString());
                int fileAccessType = Integer.parseInt(parsedErrorJson.get("FILE_ACCESS_TYPE").toString());
                // A failure sets status 0 and stores the agent's ERROR_MESSAGE as the remark. It
                // saves the row before the error codes are written, so the status change is kept
                // even if the error-code step throws.
                usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 0);
                usmtRestoreDetailRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                usmtRestoreDetailRow.set("RESTORE_INITIATED_TIME", startTime);
                usmtRestoreDetailRow.set("RESTORE_COMPLETED_TIME", endTime);
                usmtRestoreDetailRow.set("REMARKS", errorMsg);
                usmtRestoreDetailRow.set("REMARKS_EN",I18NUtil.transformRemarksInEnglish(errorMsg, null));
                usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
                SyMUtil.getPersistence().update(usmtRestoreDetailsDO);
                // Passes true so the failure is also sent to tracking.
                updateUSMTRestoreErrorCode(usmtRestoreID, systemErrorCode,
                                            internalErrorCode, systemModuleNo,
                                            systemLineNo, internalModuleNo, 
                                            internalLineNo, fileAccessType, true);
                // The deployment is moved to status 19, the same value used when
                // terminateUnprocessedUsmtRestore times out a restore.
                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 19);
                String macaddress = parsedJson.get("MAC_ADDRESS").toString();
                String serviceTag = null; 
                String diskDriveSerialNumber = null; 
                DCEventLogUtil.getInstance().addEvent(10075, null, null, "osd.usmtLib.USMT_RESTORE_FAIL_EVENT", macaddress + "@@@" + serviceTag + "@@@" + diskDriveSerialNumber, false, CustomerInfoUtil.getInstance().getCustomerId());
                osdLogger.log(Level.INFO, "Recieved Usmt Restore failed status from agent usmtRestoreID : {0} errorCode : {1} errorMsg : {2}", new Object[]{usmtRestoreID, systemErrorCode, errorMsg});
                OSDLogUtil.getInstance().logUsmtRestore(usmtRestoreID, macaddress,serviceTag, diskDriveSerialNumber ,System.currentTimeMillis(), "FAILED", null);
                break;
            case 7:
            case 9:
                // No times or error codes are written for a failed pause or stop.
                usmtRestoreDetailRow.set("USMT_RESTORE_STATUS", 2);
                usmtRestoreDetailRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"));
                usmtRestoreDetailRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_PROGRESS"), null));
                osdLogger.log(Level.INFO, "Recieved Usmt Restore pause/stop failed status from agent usmtRestoreID : {0}", new Object[]{usmtRestoreID});

                break;
            default:
            }
            usmtRestoreDetailsDO.updateRow(usmtRestoreDetailRow);
            SyMUtil.getPersistence().update(usmtRestoreDetailsDO);
        } catch (NumberFormatException e) {
            osdLogger.log(Level.WARNING, "Caught exception in processUSMTRestoreErrorResponseJSON()", e);
        }
    }

    /**
     * Sweeps stale restores. Any restore whose status is 2, 6, 7, 8 or 9 and whose
     * LAST_UPDATED_TIME is at least 15 minutes old is marked failed with status 0 and a timeout
     * remark naming its MAC address. Its deployment is set to status 19, and error code 61001 is
     * recorded with tracking. Every exception is logged and swallowed.
     */
    public void terminateUnprocessedUsmtRestore() throws Exception {
        try {
            DataObject unprocessedUsmtRestoreDO;
            Iterator<Row> unprocessedUsmtRestoreRows;
            Row unprocessedRow;
            Row machineIdRow;
            Row macAddressIdRow;
            int[] restoreStatusList = {2, 6, 7, 8, 9};
            Criteria unprocessedusmtRestoreCriteria = new Criteria(Column.getColumn("USMTRestoreDetails", "USMT_RESTORE_STATUS"), restoreStatusList, QueryConstants.IN);
            // 15 * 60 * 1000 = 900000 ms. If the clock reads 5,000,000, rows last updated at or
            // before 4,100,000 are selected, so one updated at 4,100,000 is swept and one at
            // 4,100,001 is not.
            unprocessedusmtRestoreCriteria = unprocessedusmtRestoreCriteria.and(new Criteria(Column.getColumn("USMTRestoreDetails", "LAST_UPDATED_TIME"), System.currentTimeMillis() - (15 * 60 * 1000), QueryConstants.LESS_EQUAL));
            // The resource query is used so that each restore's machine and MAC rows come back in
            // the same DataObject.
            unprocessedUsmtRestoreDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreResourceDetails(unprocessedusmtRestoreCriteria);
            unprocessedUsmtRestoreRows = unprocessedUsmtRestoreDO.getRows("USMTRestoreDetails");
            while (unprocessedUsmtRestoreRows.hasNext()) {
                unprocessedRow = unprocessedUsmtRestoreRows.next();
                unprocessedRow.set("USMT_RESTORE_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // The MAC address is found in two steps inside the fetched DataObject. The
                // restore's MACHINE_ID selects the DeployedMachines row, and its MAC_ADDRESS_ID
                // then selects the DeployedMACAddresses row.
                machineIdRow = unprocessedUsmtRestoreDO.getRow("DeployedMachines",
                                new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),
                                Long.parseLong(unprocessedRow.get("MACHINE_ID").toString()), QueryConstants.EQUAL));
                macAddressIdRow = unprocessedUsmtRestoreDO.getRow("DeployedMACAddresses",new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"),
                                Long.parseLong(machineIdRow.get("MAC_ADDRESS_ID").toString()), QueryConstants.EQUAL));
                String macAddress = macAddressIdRow.get("MAC_ADDRESS").toString();
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_FAILED_TIME_OUT", new Object[]{macAddress}));
                unprocessedRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_FAILED_TIME_OUT", new Object[]{macAddress}), null));
                unprocessedUsmtRestoreDO.updateRow(unprocessedRow);
                Long usmtRestoreID = Long.parseLong(unprocessedRow.get("USMT_RESTORE_ID").toString());
                // The deployment ID is read from PDUsmtRestore through getUSMTRestoreDetailsDO,
                // because getUSMTRestoreResourceDetails does not join that table.
                Long deploymentID = Long.parseLong(getUSMTRestoreDetailsDO(usmtRestoreID).getFirstValue("PDUsmtRestore", "DEPLOYMENT_ID").toString());
                // Deployment status and the error-code row are saved for each restore inside the
                // loop, while the restore rows are saved together after it. An exception partway
                // through leaves earlier deployments and error codes written but no restore rows
                // updated.
                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 19);
                osdLogger.log(Level.WARNING, "Usmt restore marked as failed as no response from agent usmtRestoreID : {0}", new Object[]{unprocessedRow.get("USMT_RESTORE_ID")});
                // A timeout passes fixed values: system code 61001, internal code 0, and -1 for
                // both module fields, both line fields and the file access type.
                OSDUsmtRestoreUtil.getInstance().updateUSMTRestoreErrorCode(Long.parseLong(unprocessedRow.get("USMT_RESTORE_ID").toString()), 61001, 0, -1, -1, -1, -1, -1, true);
            }
            // One update call saves every swept restore row; when no row matched, the DataObject
            // is saved unchanged.
            SyMUtil.getPersistence().update(unprocessedUsmtRestoreDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while terminating for unprocessed usmt restores : ", e);
        }
    }
}
