/*
 * Serves the user-profile (USMT) backup API. Most methods build a Criteria on USMTBackupDetails,
 * load one DataObject through USMTBackupUtil or OSDUsmtBackupUtil, look up related rows in memory
 * with getRow, and return HashMaps or lists of them. REST-facing methods turn an APIException into
 * an error response wrapped in WebApplicationException; any other failure is logged to the OSD
 * logger and answered with a bare WebApplicationException. Methods called by the template,
 * settings and repository services (deleteBackup(List), validateUserProfiles,
 * getUserProfileBackupDetailsForTemplate, the repository checks) throw APIException instead. Stop,
 * pause and resume share one helper that checks the backup's status, reaches the agent and then
 * marks the row. The only instance state is the logger and a ResourceService, and neither holds
 * per-request data.
 */
package com.me.osd.imaging.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * User-profile (USMT) backups: listing, details, status, the stop/pause/resume requests sent to the
 * backup agent, deletion, the default restore password, and the checks the template and computer
 * settings services run on the profiles they map.
 */
public class USMTBackupService {

    /**
     * Shared OSD logger name, so these warnings appear with the other OSD server logs.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Used only to add the resource's own details to the computer details map in
     * getBackupComputerDetails(DataObject).
     */
    ResourceService resourceService = new ResourceService();

    /** Agent request types (PROFILE_REQ_TYPE), as the agent's answers are read in OSDUsmtBackupUtil. */
    private static final int PAUSE_REQUEST = 3;

    /**
     * Sent by resumeBackupCreation through sendBackupActionRequest.
     */
    private static final int RESUME_REQUEST = 4;

    /**
     * Sent by stopBackupCreation; stop is allowed from more statuses than pause or resume.
     */
    private static final int STOP_REQUEST = 5;

    /**
     * Successful backups with an active version, newest first, optionally limited to the given
     * remote offices.
     */
    public List getAllSuccessFullBackups(List remoteOfficeList) {
        // An empty list, never null, is returned when nothing matches.
        List backupsList = new ArrayList();
        try {
            // Stays null when no remote offices are given; only a non-empty list adds the IN
            // filter on the repository's remote office.
            Criteria remoteOfficeCriteria = null;
            if (remoteOfficeList != null && !remoteOfficeList.isEmpty()) {
                List<Long> remoteOfficeIDs = new ArrayList<>();
                for (Object remoteOfficeID : remoteOfficeList) {
                    // IDs may arrive as numbers or strings with spaces, e.g. ["3 ", 7] becomes [3,
                    // 7]; a non-numeric ID throws NumberFormatException, which is answered as
                    // IAM0005 below.
                    remoteOfficeIDs.add(Long.valueOf(remoteOfficeID.toString().trim()));
                }
                remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeIDs.toArray(), QueryConstants.IN);
            }
            // getBackupBasicDetails reads the repository, remote office and resource rows from
            // this same DataObject, so it has to carry those tables.
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupVersionStorageDO(remoteOfficeCriteria);
            if (backupDO == null || backupDO.isEmpty()) {
                return backupsList;
            }
            // The sort must come before getRows, since the iterator follows the DataObject's row
            // order; false gives descending initiated time.
            backupDO.sortRows("USMTBackupDetails", new SortColumn[] {new SortColumn("USMTBackupDetails", "BACKUP_INITIATED_TIME", false)});
            Iterator<Row> backupIte = backupDO.getRows("USMTBackupDetails");
            while (backupIte.hasNext()) {
                backupsList.add(getBackupBasicDetails(backupDO, backupIte.next()));
            }
            return backupsList;
        } catch (NumberFormatException e) {
            // Reported as an invalid remoteOfficeIDs value, not as a server error.
            throw new WebApplicationException(APIResponse.errorResponse(new APIException("IAM0005", "remoteOfficeIDs", new String[0])));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching successfully created backups...", e);
            // A bare WebApplicationException carries the JAX-RS default status 500.
            throw new WebApplicationException();
        }
    }

    /**
     * Lists the profiles captured in one backup. The backup is validated first, so an unknown or
     * deleted ID answers OSDUSMT0001 instead of an empty list.
     */
    public List getUserProfilesForBackup(Long backupID, User user) {
        try {
            validateExistingBackup(backupID);
            DataObject userProfileDO = USMTBackupUtil.getInstance().getBackupUserProfileDO(
                    new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL));
            List userProfilesList = new ArrayList();
            // A backup with no profile relations yields an empty list.
            if (userProfileDO != null && userProfileDO.containsTable("BackupUserProfileRel")) {
                Iterator<Row> relationIte = userProfileDO.getRows("BackupUserProfileRel");
                while (relationIte.hasNext()) {
                    Row relationRow = relationIte.next();
                    // The profile row is found in memory by USER_PROFILE_ID; when it is missing,
                    // getUserProfileMap returns only the two IDs.
                    Row profileRow = userProfileDO.getRow("UserProfileDetails",
                            new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), relationRow.get("USER_PROFILE_ID"), QueryConstants.EQUAL));
                    userProfilesList.add(getUserProfileMap(relationRow, profileRow));
                }
            }
            return userProfilesList;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting user profiles of backup...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Runs the existence check and then a second lookup that loads the domain and computer tables
     * for the same backup.
     */
    public Map getBackupComputerDetails(Long backupID) {
        try {
            validateExistingBackup(backupID);
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupDomainDO(
                    new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL));
            // Checked again because this lookup uses a different query than
            // validateExistingBackup.
            if (backupDO == null || backupDO.isEmpty()) {
                throw new APIException("OSDUSMT0001");
            }
            return getBackupComputerDetails(backupDO);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting backup computer details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Disk details captured with the backup (when the agent has sent them) and the resource's
     * details, in the form ImagingService gives them for an imaged computer.
     */
    private Map getBackupComputerDetails(DataObject backupDO) throws Exception {
        Map computerMap = new HashMap();
        if (backupDO.containsTable("USMTComputerDetails")) {
            // A negative size is shown as "--"; otherwise the byte count is turned into GB or MB
            // text.
            Long diskSize = Long.parseLong(backupDO.getFirstValue("USMTComputerDetails", "HARD_DISK_SIZE").toString());
            computerMap.put("diskSize", diskSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(diskSize) : "--");
            Integer diskDriveType = Integer.parseInt(backupDO.getFirstValue("USMTComputerDetails", "DISK_DRIVE_TYPE").toString());
            computerMap.put("diskDriveType", OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType));
            computerMap.put("diskStyle", backupDO.getFirstValue("USMTComputerDetails", "DISK_STYLE").toString());
            computerMap.put("biosMode", backupDO.getFirstValue("USMTComputerDetails", "BIOS_MODE").toString());
            // 0 maps to the OFF label, 1 to ON, and any other value to "--".
            int secureBootMode = Integer.parseInt(backupDO.getFirstValue("USMTComputerDetails", "SECURE_BOOT").toString());
            computerMap.put("secureBootMode", secureBootMode == 0 ? I18N.getMsg("osd.common.OFF", new Object[0])
                    : secureBootMode == 1 ? I18N.getMsg("osd.common.ON", new Object[0]) : "--");
        }
        // Added last, so on a key both sources set, the resource value replaces the captured one.
        computerMap.putAll(resourceService.getResourceDetails(backupDO));
        return computerMap;
    }

    /**
     * The password given to restored local profiles that have none of their own, UTF-16LE encoded
     * like the other passwords the API hands out.
     */
    public Map getDefaultPassword() {
        try {
            // An empty setting means no default password has been configured.
            String defaultPassword = OSDUtil.getInstance().getUSMTDefaultUserPassword();
            Map passwordMap = new HashMap();
            passwordMap.put("isDefaultPasswordConfigured", !defaultPassword.isEmpty());
            // Nothing is encoded when empty, so the client gets "" and isDefaultPasswordConfigured
            // false.
            passwordMap.put("defaultPassword", defaultPassword.isEmpty() ? "" : SyMUtil.encodeAsUTF16LE(defaultPassword));
            return passwordMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting USMT default password...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stores a new default restore password. The client sends it UTF-16LE encoded, the same way
     * getDefaultPassword returns it, and it is decoded before it is saved.
     */
    public Map updateDefaultPassword(Map defaultPasswordMap) {
        try {
            // A null body or a missing key gives GENERIC0003 naming defaultPassword.
            if (defaultPasswordMap == null || !defaultPasswordMap.containsKey("defaultPassword")) {
                throw new APIException("GENERIC0003", null, new String[] {"defaultPassword"});
            }
            String defaultPassword = SyMUtil.decodeAsUTF16LE(defaultPasswordMap.get("defaultPassword").toString());
            // A value that decodes to null or empty is rejected with IAM0005, so this call cannot
            // clear the password.
            if (defaultPassword == null || defaultPassword.isEmpty()) {
                throw new APIException("IAM0005", "defaultPassword", new String[0]);
            }
            // Stored in the OSD setting USMT_USER_PASSWORD; the response only confirms the update
            // and never echoes the value.
            OSDUtil.getInstance().changeOSDSetting("USMT_USER_PASSWORD", defaultPassword);
            Map responseMap = new HashMap();
            responseMap.put("isDefaultPasswordUpdated", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating USMT default password...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reports the password expiry flag as OSDUtil reads it.
     */
    public Map getPasswordExpiryStatus() {
        try {
            Map responseMap = new HashMap();
            responseMap.put("isPasswordExpiryEnabled", OSDUtil.getInstance().getUSMTExpirePasswordStatus());
            return responseMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting USMT password expiry status...", e);
            throw new WebApplicationException();
        }
    }

    public Map enablePasswordExpiry() {
        try {
            // The setting holds the text "true", written through Boolean.toString.
            OSDUtil.getInstance().changeOSDSetting("USMT_EXPIRE_PASSWORD", Boolean.TRUE.toString());
            Map responseMap = new HashMap();
            responseMap.put("isPasswordExpiryEnabled", Boolean.TRUE);
            return responseMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while enabling USMT password expiry...", e);
            throw new WebApplicationException();
        }
    }

    public Map disablePasswordExpiry() {
        try {
            // Writes "false"; the response key isPasswordExpiryDisabled differs from the enable
            // call's key.
            OSDUtil.getInstance().changeOSDSetting("USMT_EXPIRE_PASSWORD", Boolean.FALSE.toString());
            Map responseMap = new HashMap();
            responseMap.put("isPasswordExpiryDisabled", Boolean.TRUE);
            return responseMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while disabling USMT password expiry...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Whether any backup with an active version was tried, and whether one of them succeeded. A
     * failed lookup reads as "not tried".
     */
    public Map getBackupCreationStatus() {
        Map backupMap = new HashMap();
        // Both flags start false and are returned as they stand when the lookup fails, since the
        // catch only logs.
        Boolean isBackupCreationTried = Boolean.FALSE;
        Boolean isBackupCreatedSuccessfully = Boolean.FALSE;
        try {
            // A null criteria is passed, so every backup with an active version is considered.
            DataObject backupDO = USMTBackupUtil.getInstance().getActiveBackupVersionDO(null);
            if (backupDO != null && !backupDO.isEmpty()) {
                isBackupCreationTried = Boolean.TRUE;
                // The success filter is applied in memory to the loaded rows, and one match is
                // enough for true.
                isBackupCreatedSuccessfully = backupDO.getRow("USMTBackupDetails", USMTBackupUtil.getInstance().getBackupSuccessCriteria()) != null;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Backup creation status", e);
        }
        backupMap.put("isBackupCreationTried", isBackupCreationTried);
        backupMap.put("isBackupCreatedSuccessfully", isBackupCreatedSuccessfully);
        return backupMap;
    }

    /**
     * One entry per value in AVAILABLE_BACKUP_USERS, kept in that order. Values 1, 2 and 3 get the
     * all, domain and local user labels; any other value is still listed, with an empty label.
     */
    public List<Map> getAvailableBackupUserTypes() {
        try {
            List<Map> userTypesList = new ArrayList<>();
            for (int userType : USMTBackupServiceConstants.AVAILABLE_BACKUP_USERS) {
                String userTypeLabel = "";
                switch (userType) {
                    case 1:
                        userTypeLabel = I18N.getMsg("osd.usmtLib.USER_TYPE_ALL_USERS");
                        break;
                    case 2:
                        userTypeLabel = I18N.getMsg("osd.usmtLib.USER_TYPE_DOMAIN_USERS");
                        break;
                    case 3:
                        userTypeLabel = I18N.getMsg("osd.usmtLib.USER_TYPE_LOCAL_USERS");
                        break;
                    default:
                        break;
                }
                Map userTypeMap = new HashMap();
                userTypeMap.put("backupUserType", userType);
                userTypeMap.put("backupUserTypeLabel", userTypeLabel);
                userTypesList.add(userTypeMap);
            }
            return userTypesList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available backup user types...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * A running (2) or paused (4) backup can be stopped; it is marked stopping (7) once the request
     * has been handed to the agent, whose answer sets it stopped (5).
     */
    public Map stopBackupCreation(Long backupID, User user) {
        return sendBackupActionRequest(backupID, new int[] {2, 4}, STOP_REQUEST, 7, "osd.common.STOPPING", "isBackupStopRequestSent");
    }

    /**
     * Only a running backup (2) can be paused; it is marked pausing (6) until the agent answers.
     */
    public Map pauseBackupCreation(Long backupID, User user) {
        return sendBackupActionRequest(backupID, new int[] {2}, PAUSE_REQUEST, 6, "osd.common.PAUSING", "isBackupPauseRequestSent");
    }

    /**
     * Only a paused backup (4) can be resumed; it is marked resuming (8) until the agent answers.
     */
    public Map resumeBackupCreation(Long backupID, User user) {
        return sendBackupActionRequest(backupID, new int[] {4}, RESUME_REQUEST, 8, "osd.common.RESUMING", "isBackupResumeRequestSent");
    }

    /**
     * Shared by stop, pause and resume. The steps are: check the current status, check the agent
     * is reachable, send the request, then mark the backup with its transitional status and
     * remark. Each check that fails throws before anything is sent or written.
     */
    private Map sendBackupActionRequest(Long backupID, int[] allowedStatuses, int requestType, int newStatus, String remarksKey, String responseKey) {
        try {
            Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL);
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupResourceDO(backupCriteria);
            // An unknown backup ID gives OSDUSMT0001.
            if (backupDO == null || backupDO.isEmpty()) {
                throw new APIException("OSDUSMT0001");
            }
            Row backupRow = backupDO.getFirstRow("USMTBackupDetails");
            // The status is parsed from the stored row, so a stale client view cannot bypass this
            // check.
            int backupStatus = Integer.parseInt(backupRow.get("USMT_BACKUP_STATUS").toString());
            // Example: pausing a backup with status 4 finds 4 missing from {2} and throws
            // OSDUSMT0004; stopping the same backup passes, since {2, 4} holds it.
            if (Arrays.stream(allowedStatuses).noneMatch(status -> status == backupStatus)) {
                throw new APIException("OSDUSMT0004");
            }
            // The backup runs in the agent of the OSD resource, which is addressed by its resource ID.
            Long resourceID = Long.parseLong(backupRow.get("OSD_RESOURCE_ID").toString());
            // If the agent is unreachable, OSDRESOURCE0004 is thrown and the row keeps its status.
            if (!OSDAgentUtil.getInstance().isAgentReachable(resourceID, "OSD", true)) {
                throw new APIException("OSDRESOURCE0004");
            }
            // OSDUsmtBackupUtil builds the request from the backup ID, the resource ID and the
            // request type.
            String requestJSON = OSDUsmtBackupUtil.getInstance().getRequestJSON(backupID, resourceID, requestType);
            OSDAgentUtil.getInstance().sendDataToAgent(resourceID, requestJSON, "OSD", true);
            // The row is changed only after sendDataToAgent returns; if the send throws, the
            // generic catch answers and the status stays as it was.
            String remarks = I18N.getMsg(remarksKey);
            backupRow.set("USMT_BACKUP_STATUS", newStatus);
            backupRow.set("REMARKS", remarks);
            // REMARKS_EN holds the English form of the same remark, next to the localized REMARKS.
            backupRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(remarks, null));
            // Stored in epoch milliseconds, the same unit as the other backup times read in this
            // class.
            backupRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            backupDO.updateRow(backupRow);
            // The whole DataObject is written back in one persistence update.
            SyMUtil.getPersistence().update(backupDO);
            Map responseMap = new HashMap();
            responseMap.put(responseKey, Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while sending request to backup agent...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Single-ID form. The list version throws APIException, which is turned into an error response
     * here.
     */
    public Map deleteBackup(Long backupID, User user) {
        try {
            List backupIDList = new ArrayList();
            backupIDList.add(backupID);
            return deleteBackup(backupIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Request-body form; backupIDs must hold a list of IDs.
     */
    public Map deleteBackup(Map backupMap, User user) {
        try {
            if (backupMap == null || !backupMap.containsKey("backupIDs")) {
                throw new APIException("GENERIC0003", null, new String[] {"backupIDs"});
            }
            return deleteBackup((List) backupMap.get("backupIDs"), user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * All or nothing: a backup still mapped to an active template or still running keeps every
     * backup of the list. The backup files are removed from the share and the versions are marked
     * deleted (STATUS 0); the rows stay, like deleted images.
     */
    public Map deleteBackup(List backupList, User user) throws APIException {
        try {
            // A null or empty list gives GENERIC0003 naming backupIDs.
            if (backupList == null || backupList.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] {"backupIDs"});
            }
            List<Long> backupIDs = new ArrayList<>();
            for (Object backupID : backupList) {
                // A non-numeric ID throws NumberFormatException, which is reported as OSDUSMT0001.
                backupIDs.add(Long.valueOf(backupID.toString()));
            }
            Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupIDs.toArray(), QueryConstants.IN);
            // Only backups with an active version are loaded. IDs that match none simply drop out,
            // and OSDUSMT0001 is thrown only when none of them match.
            backupCriteria = backupCriteria.and(USMTBackupUtil.getInstance().getBackupActiveCriteria());
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupUsageDO(backupCriteria);
            if (backupDO == null || backupDO.isEmpty()) {
                throw new APIException("OSDUSMT0001");
            }
            // Example: for [10, 11] where 11 is used by a template with STATUS 1, OSDUSMT0005 is
            // thrown and neither backup is touched.
            if (backupDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL)) != null) {
                throw new APIException("OSDUSMT0005");
            }
            // Checked before any file is removed, so a running backup also keeps the whole list
            // intact.
            if (backupDO.getRow("USMTBackupDetails", OSDUsmtBackupUtil.getInstance().getUSMTBackupInProgressCriteria()) != null) {
                throw new APIException("OSDUSMT0004");
            }
            // The names are collected before the rows change, for the log line after the update.
            List backupNames = DBUtil.getColumnValuesAsList(backupDO.getRows("USMTBackupDetails"), "USMT_BACKUP_NAME");
            Iterator<Row> backupIte = backupDO.getRows("USMTBackupDetails");
            while (backupIte.hasNext()) {
                // The files are removed one backup at a time before the rows are updated. A
                // failure part-way ends in the generic catch, and the row changes below are then
                // not written.
                OSDUsmtBackupUtil.getInstance().deleteUsmtBackupFileFromShare(Long.parseLong(backupIte.next().get("USMT_BACKUP_ID").toString()));
            }
            // The version is marked deleted and the file marked unavailable in memory, then saved
            // with one update.
            backupDO.set("USMTBackupVersionDetails", "STATUS", 0);
            backupDO.set("USMTBackupDetails", "IS_USMT_FILE_AVAILABLE", false);
            SyMUtil.getPersistence().update(backupDO);
            osdLogger.log(Level.INFO, "USMT backups deleted : {0}", backupNames);
            Map responseMap = new HashMap();
            responseMap.put("isBackupDeleted", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            // Rethrown unchanged, so callers keep the original error code.
            throw e;
        } catch (NumberFormatException e) {
            throw new APIException("OSDUSMT0001");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting backup..", e);
            // Other failures become GENERIC0005 carrying the exception's message.
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Combines the basic details, the status and remarks, the profiles and the computer details of
     * one backup. The active-version criteria means a deleted backup answers OSDUSMT0001.
     */
    public Map getBackupDetails(Long backupID, User user) {
        try {
            Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL);
            backupCriteria = backupCriteria.and(USMTBackupUtil.getInstance().getBackupActiveCriteria());
            // The complete DataObject has to hold the profile, repository, resource and computer
            // tables that the steps below read from it.
            DataObject backupDO = USMTBackupUtil.getInstance().getCompleteBackupDO(backupCriteria);
            if (backupDO == null || backupDO.isEmpty()) {
                throw new APIException("OSDUSMT0001");
            }
            Row backupRow = backupDO.getFirstRow("USMTBackupDetails");
            Map backupMap = getBackupBasicDetails(backupDO, backupRow);
            backupMap.put("backupStatus", backupRow.get("USMT_BACKUP_STATUS"));
            backupMap.put("backupRemarks", backupRow.get("REMARKS"));
            List userProfilesList = new ArrayList();
            // Profiles are built the same way as in getUserProfilesForBackup.
            Iterator<Row> relationIte = backupDO.getRows("BackupUserProfileRel");
            while (relationIte.hasNext()) {
                Row relationRow = relationIte.next();
                Row profileRow = backupDO.getRow("UserProfileDetails",
                        new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), relationRow.get("USER_PROFILE_ID"), QueryConstants.EQUAL));
                userProfilesList.add(getUserProfileMap(relationRow, profileRow));
            }
            backupMap.put("userProfiles", userProfilesList);
            // Built from the same DataObject, so ResourceService reads its resource rows from it
            // too.
            backupMap.put("backupComputerDetails", getBackupComputerDetails(backupDO));
            return backupMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching backup details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Status, remarks, times and progress of one backup. The progress row with user ID -1 is the
     * whole backup; the others are its user profiles.
     */
    public Map getBackupStatusDetails(Long backupID) {
        try {
            // No active-version criteria is added here, unlike getBackupDetails, so status can
            // still be read for a backup whose version is deleted.
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupStatusDO(
                    new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL));
            if (backupDO == null || backupDO.isEmpty()) {
                throw new APIException("OSDUSMT0001");
            }
            Row backupRow = backupDO.getFirstRow("USMTBackupDetails");
            Map statusMap = new HashMap();
            statusMap.put("backupStatus", Integer.parseInt(backupRow.get("USMT_BACKUP_STATUS").toString()));
            statusMap.put("backupRemarks", backupRow.get("REMARKS"));
            Long startTime = Long.parseLong(backupRow.get("BACKUP_INITIATED_TIME").toString());
            // -1 marks a backup that has no creation time yet.
            Long completedTime = backupRow.get("BACKUP_CREATED_TIME") != null ? Long.parseLong(backupRow.get("BACKUP_CREATED_TIME").toString()) : -1L;
            // Example: started 1,000 and created 61,000 gives 60,000 ms; with no creation time,
            // the duration runs from the start to the current time.
            Long duration = completedTime >= 0L ? completedTime - startTime : System.currentTimeMillis() - startTime;
            statusMap.put("backupStartTime", OSDUtil.getInstance().getDateString(startTime));
            statusMap.put("backupCompletedTime", OSDUtil.getInstance().getDateString(completedTime));
            statusMap.put("backupDuration", OSDUtil.getInstance().getDurationString(duration));
            // Only when an error code row was loaded are the KB link and the two error flags
            // added.
            if (backupDO.containsTable("USMTBackupErrorCode")) {
                int errorCode = Integer.parseInt(backupDO.getFirstValue("USMTBackupErrorCode", "SYSTEM_ERROR_CODE").toString());
                statusMap.put("backupReadKBurl", OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "IMAGE CREATION"));
                // Each flag is true when the system error code is one of the listed codes.
                statusMap.put("isCredentialError", Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode));
                statusMap.put("isNetworkError", Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode));
            }
            List profilesProgressList = new ArrayList();
            Iterator<Row> progressIte = backupDO.getRows("USMTBackupInProgress");
            while (progressIte.hasNext()) {
                Row progressRow = progressIte.next();
                Map progressMap = new HashMap();
                progressMap.put("totalSize", progressRow.get("TOTAL_SIZE"));
                progressMap.put("completedSize", progressRow.get("COMPLETED_SIZE"));
                progressMap.put("completedPercent", progressRow.get("COMPLETED_PERCENT"));
                progressMap.put("speed", progressRow.get("SPEED"));
                progressMap.put("estimatedTime", progressRow.get("ESTIMATED_TIME"));
                // The phase is optional, and its key is left out when the column is null.
                Object currentPhase = progressRow.get("CURRENT_PHASE");
                if (currentPhase != null) {
                    progressMap.put("currentPhase", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(currentPhase.toString())));
                }
                Long backupUserID = Long.parseLong(progressRow.get("USMT_BACKUP_USER_ID").toString());
                // Example: progress rows with user IDs -1, 5 and 6 give overallProgress from the
                // -1 row and a two-entry userProfilesProgress list.
                if (backupUserID == -1L) {
                    statusMap.put("overallProgress", progressMap);
                } else {
                    progressMap.put("backupUserID", backupUserID);
                    profilesProgressList.add(progressMap);
                }
            }
            // The key is added only when at least one profile progress row exists.
            if (!profilesProgressList.isEmpty()) {
                statusMap.put("userProfilesProgress", profilesProgressList);
            }
            return statusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching backup status details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Checks a userProfileBackup map of a template or of computer settings: backupID names a
     * successful backup with an active version, and every entry of userProfiles names a profile of
     * that backup. An entry is a map with userProfileID (and an optional UTF-16LE encoded
     * password), or the profile ID itself.
     */
    public Boolean validateUserProfiles(Map userProfileBackupMap) throws APIException {
        // A null or empty map gives the no-data error.
        if (userProfileBackupMap == null || userProfileBackupMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }
        // backupID is checked first, so only the first missing key is reported.
        String missingParam = !userProfileBackupMap.containsKey("backupID") ? "backupID"
                : !userProfileBackupMap.containsKey("userProfiles") ? "userProfiles" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] {missingParam});
        }
        // userProfiles must be a List; an empty one is rejected like a missing one.
        List userProfilesList = (List) userProfileBackupMap.get("userProfiles");
        if (userProfilesList == null || userProfilesList.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[] {"userProfiles"});
        }
        try {
            // backupID may arrive as a number or a string; a non-numeric value is reported as
            // OSDUSMT0001.
            Long backupID = Long.parseLong(userProfileBackupMap.get("backupID").toString());
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupVersionStorageDO(
                    new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL));
            if (backupDO == null || backupDO.isEmpty()) {
                throw new APIException("OSDUSMT0001");
            }
            // The backup's profile relations are loaded once, and each entry is then checked in
            // memory.
            DataObject profilesDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(backupID);
            for (Object userProfile : userProfilesList) {
                // Example: {"userProfileID": "12"} gives 12 and is looked up; "x" gives null and
                // throws OSDUSMT0002. The first entry that fails stops the check.
                Long userProfileID = getUserProfileID(userProfile);
                if (userProfileID == null || profilesDO.getRow("BackupUserProfileRel",
                        new Criteria(Column.getColumn("BackupUserProfileRel", "USER_PROFILE_ID"), userProfileID, QueryConstants.EQUAL)) == null) {
                    throw new APIException("OSDUSMT0002");
                }
            }
            // The result is always TRUE; every failure is reported by an exception.
            return Boolean.TRUE;
        } catch (APIException e) {
            throw e;
        } catch (NumberFormatException e) {
            throw new APIException("OSDUSMT0001");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating user profiles...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * The profile ID of a userProfiles entry: a map's userProfileID, or the entry itself. Null when
     * there is none or it is not a number.
     */
    public Long getUserProfileID(Object userProfile) {
        try {
            // Example: {"userProfileID": "42"} and "42" both give 42; a map without the key, or
            // "abc", gives null.
            Object userProfileID = userProfile instanceof Map ? ((Map) userProfile).get("userProfileID") : userProfile;
            return userProfileID != null ? Long.valueOf(userProfileID.toString()) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Builds the userProfileBackup map of a template or of computer settings from their complete
     * DataObject: the backup and the profiles chosen from it. The chosen profiles are taken from
     * UserProfileToTemplateRel or UserProfileToMacRel when present, otherwise every profile of the
     * backup in the DataObject. A profile's own restore password is returned (UTF-16LE encoded)
     * only to users with one of the write roles.
     */
    public Map getUserProfileBackupDetailsForTemplate(DataObject settingsDO, Long loginID) throws APIException {
        Map userProfileBackupMap = new HashMap();
        try {
            // Settings with no backup chosen give an empty map, not an error.
            if (settingsDO == null || !settingsDO.containsTable("USMTBackupDetails")) {
                return userProfileBackupMap;
            }
            // Only the first backup row is read; the settings are expected to point at one backup.
            Row backupRow = settingsDO.getFirstRow("USMTBackupDetails");
            userProfileBackupMap.put("backupID", backupRow.get("USMT_BACKUP_ID"));
            userProfileBackupMap.put("backupName", backupRow.get("USMT_BACKUP_NAME"));
            userProfileBackupMap.put("osName", backupRow.get("CAPTURED_OS"));
            // A null loginID never shows passwords.
            boolean isPasswordShown = loginID != null && (DMUserHandler.isUserInRole(loginID, "OSD_Deployment_Write")
                    || DMUserHandler.isUserInRole(loginID, "OSD_Imaging_Write"));

            // When both relation tables are present, the template one wins.
            String relationTable = settingsDO.containsTable("UserProfileToTemplateRel") ? "UserProfileToTemplateRel"
                    : settingsDO.containsTable("UserProfileToMacRel") ? "UserProfileToMacRel" : null;
            // The password table and mapping column follow the relation table, and they are used
            // only when one was found.
            String passwordTable = "UserProfileToTemplateRel".equals(relationTable) ? "TemplateUsmtUserPassword" : "MacUsmtUserPassword";
            String mappingColumn = "UserProfileToTemplateRel".equals(relationTable) ? "USER_PROFILE_MAPPING_ID" : "USER_MAC_MAPPING_ID";
            List userProfilesList = new ArrayList();
            // With no relation table, every BackupUserProfileRel row is taken; each selected row
            // is then joined to its relation row by USMT_BACKUP_USER_ID.
            Iterator<Row> selectedIte = settingsDO.getRows(relationTable != null ? relationTable : "BackupUserProfileRel");
            while (selectedIte.hasNext()) {
                Row selectedRow = selectedIte.next();
                Row relationRow = settingsDO.getRow("BackupUserProfileRel",
                        new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), selectedRow.get("USMT_BACKUP_USER_ID"), QueryConstants.EQUAL));
                // Selected rows with no matching backup relation row are skipped.
                if (relationRow == null) {
                    continue;
                }
                Row profileRow = settingsDO.getRow("UserProfileDetails",
                        new Criteria(Column.getColumn("UserProfileDetails", "USER_PROFILE_ID"), relationRow.get("USER_PROFILE_ID"), QueryConstants.EQUAL));
                Map userProfileMap = getUserProfileMap(relationRow, profileRow);
                if (relationTable != null) {
                    Row passwordRow = settingsDO.getRow(passwordTable,
                            new Criteria(Column.getColumn(passwordTable, mappingColumn), selectedRow.get(mappingColumn), QueryConstants.EQUAL));
                    // True when the profile has no own password row, meaning the default password
                    // will be used.
                    userProfileMap.put("isDefaultPassword", passwordRow == null);
                    // Users without a write role still see isDefaultPassword, but not the password
                    // itself.
                    if (passwordRow != null && isPasswordShown) {
                        userProfileMap.put("password", SyMUtil.encodeAsUTF16LE(passwordRow.get("USMT_USER_PASSWORD").toString()));
                    }
                }
                userProfilesList.add(userProfileMap);
            }
            userProfileBackupMap.put("userProfiles", userProfilesList);
            return userProfileBackupMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting user profile backup details...", e);
            // Any failure becomes GENERIC0005 carrying the exception's message.
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Number of successful backups with an active version stored in the repository.
     */
    public Integer getBackupsInRepository(Long repositoryID) throws APIException {
        // USMT_LOCATION_ID holds the repository in which the backup is stored.
        Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"), repositoryID, QueryConstants.EQUAL);
        backupCriteria = backupCriteria.and(USMTBackupUtil.getInstance().getBackupSuccessCriteria());
        DataObject backupDO = USMTBackupUtil.getInstance().getActiveBackupVersionDO(backupCriteria);
        try {
            // Counts USMTBackupDetails rows, and gives 0 when nothing is found or the count fails.
            return (backupDO == null || backupDO.isEmpty()) ? 0 : backupDO.size("USMTBackupDetails");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting backups count in repository...", e);
            return 0;
        }
    }

    /**
     * Whether a backup into the repository is running or waiting for its agent (the states
     * OSDUsmtBackupUtil counts as in progress).
     */
    public Boolean isBackupCreationProgressInRepository(Long repositoryID) throws APIException {
        Criteria backupCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"), repositoryID, QueryConstants.EQUAL);
        // The repository filter is combined with OSDUsmtBackupUtil's in-progress criteria.
        backupCriteria = backupCriteria.and(OSDUsmtBackupUtil.getInstance().getUSMTBackupInProgressCriteria());
        DataObject backupDO = USMTBackupUtil.getInstance().getBackupVersionDO(backupCriteria);
        // True as soon as one matching backup version row is found.
        return backupDO != null && !backupDO.isEmpty();
    }

    /**
     * Throws OSDUSMT0001 unless the backup exists with an active version.
     */
    private void validateExistingBackup(Long backupID) throws APIException {
        // A null ID gives GENERIC0003 naming backupID, before any lookup is made.
        if (backupID == null) {
            throw new APIException("GENERIC0003", null, new String[] {"backupID"});
        }
        // Active version only, so a deleted backup fails this check.
        DataObject backupDO = USMTBackupUtil.getInstance().getActiveBackupVersionDO(
                new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL));
        if (backupDO == null || backupDO.isEmpty()) {
            throw new APIException("OSDUSMT0001");
        }
    }

    /**
     * One backup row with its repository, remote office and resource, all read from the same
     * DataObject (as USMTBackupUtil's storage and complete queries load them).
     */
    private Map getBackupBasicDetails(DataObject backupDO, Row backupRow) throws Exception {
        // Keys are always present even when the column is null, except the repository, remote
        // office and resource keys added below.
        Map backupMap = new HashMap();
        backupMap.put("backupID", backupRow.get("USMT_BACKUP_ID"));
        backupMap.put("backupName", backupRow.get("USMT_BACKUP_NAME"));
        backupMap.put("osName", backupRow.get("CAPTURED_OS"));
        backupMap.put("backupUserType", backupRow.get("USMT_USER_SETTINGS"));
        backupMap.put("isBackupAvailable", backupRow.get("IS_USMT_FILE_AVAILABLE"));
        backupMap.put("backupCreatedBy", backupRow.get("BACKUP_CREATED_BY"));
        backupMap.put("backupSize", backupRow.get("USMT_BACKUP_FILE_SIZE"));
        Object createdTime = backupRow.get("BACKUP_CREATED_TIME");
        // An unfinished backup has no creation time and shows "--".
        backupMap.put("backupCreatedTime", createdTime != null ? OSDUtil.getInstance().getDateString(Long.parseLong(createdTime.toString())) : "--");

        // Matched on USMT_LOCATION_ID; when no repository row is found, the three repository keys
        // are left out.
        Row repoRow = backupDO.getRow("ShareRepository",
                new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), backupRow.get("USMT_LOCATION_ID"), QueryConstants.EQUAL));
        if (repoRow != null) {
            backupMap.put("repositoryID", repoRow.get("SHARE_REPOSITORY_ID"));
            backupMap.put("repositoryName", repoRow.get("SHARE_REPOSITORY_NAME"));
            backupMap.put("repositoryPath", repoRow.get("STORAGE_LOCATION"));
        }
        // The remote office is reached through the repository's relation row. The ID is still
        // given when the office row is missing, with the name shown as "--".
        Row repoRORow = backupDO.getRow("ShareRepoToBranchOfficeRel",
                new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), backupRow.get("USMT_LOCATION_ID"), QueryConstants.EQUAL));
        if (repoRORow != null) {
            Row roRow = backupDO.getRow("BranchOfficeDetails",
                    new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repoRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
            backupMap.put("remoteOfficeID", repoRORow.get("BRANCH_OFFICE_ID"));
            backupMap.put("remoteOfficeName", roRow != null ? roRow.get("BRANCH_OFFICE_NAME") : "--");
        }
        // The resource keys are left out when no matching OSDResource row was loaded.
        Row resourceRow = backupDO.getRow("OSDResource",
                new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), backupRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL));
        if (resourceRow != null) {
            backupMap.put("resourceID", resourceRow.get("OSD_RESOURCE_ID"));
            backupMap.put("computerName", resourceRow.get("COMPUTER_NAME"));
            backupMap.put("domainName", resourceRow.get("COMPUTER_DOMAIN_NAME"));
        }
        return backupMap;
    }

    /**
     * userType is 1 for a domain profile and 0 for a local one, as in the computer settings user
     * accounts.
     */
    private Map getUserProfileMap(Row relationRow, Row profileRow) throws DataAccessException {
        Map userProfileMap = new HashMap();
        // The two IDs are always set; every other key needs the profile row.
        userProfileMap.put("backupUserID", relationRow.get("USMT_BACKUP_USER_ID"));
        userProfileMap.put("userProfileID", relationRow.get("USER_PROFILE_ID"));
        if (profileRow != null) {
            // Only 1 counts as a domain user. Example: IS_DOMAIN_USER 0 gives isDomainUser false,
            // userType 0 and the local user label.
            boolean isDomainUser = Integer.parseInt(profileRow.get("IS_DOMAIN_USER").toString()) == 1;
            userProfileMap.put("userName", profileRow.get("USER_NAME"));
            userProfileMap.put("groupName", profileRow.get("GROUP_NAME"));
            userProfileMap.put("domainName", profileRow.get("DOMAIN_NAME"));
            userProfileMap.put("isDomainUser", isDomainUser);
            userProfileMap.put("userType", isDomainUser ? 1 : 0);
            // The label keys come from different bundles, and the domain one is singular, unlike
            // the plural user type labels in getAvailableBackupUserTypes.
            userProfileMap.put("userTypeValue", isDomainUser ? I18N.getMsg("osd.usmtLib.USER_TYPE_DOMAIN_USER") : I18N.getMsg("osd.deployment.template.LOCAL_USER"));
        }
        return userProfileMap;
    }
}
