package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * REST-facing operations on share repositories: modifying one, deleting image repositories,
 * deleting manual driver repositories, and recording driver migrations for remote office
 * repositories. Local office repositories are probed directly. Remote office repositories are
 * instead pushed to the office through a regenerated repository JSON.
 */
public class RepositoryService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    OSDDomainService domainService = new OSDDomainService();
    OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();

    /**
     * Records a driver migration request from the source driver library to the newly added remote office repository.
     * @param remoteOfficeID - Remote office ID.
     * @param responseMap - Response of the repository addition, holding the new repository ID
     * @param sourceDriverLibrary - Source driver repository ID, -1 when no migration is needed
     * @param user - User.
     * @return Driver migration ID, -1 when no migration was initiated
     */
    private Long initiateDriverMigrationForRO(Long remoteOfficeID, Map responseMap, Long sourceDriverLibrary, User user) {
        // Stays -1 when the guard below is false or any step throws, so callers cannot tell a
        // skipped migration from a failed one.
        Long driverMigrationID = -1L;
        try {
            // A source of -1 means no migration was requested. A response without "repositoryID"
            // means the repository addition produced no destination, so nothing is recorded.
            if (!sourceDriverLibrary.equals(-1L) && responseMap.containsKey("repositoryID")) {
                DataObject driverMigrationStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row driverMigrationStatusRow = new Row("DriverMigrationStatus");
                driverMigrationStatusRow.set("SOURCE_SHARE_REPOSITORY_ID", sourceDriverLibrary);
                driverMigrationStatusRow.set("DESTINATION_SHARE_REPOSITORY_ID", Long.valueOf(responseMap.get("repositoryID").toString()));
                // A new migration row starts with STATUS -1 and an "initiating" remark. Its
                // timestamps are set to the same moment.
                driverMigrationStatusRow.set("STATUS", -1);
                driverMigrationStatusRow.set("REMARKS", I18N.getMsg("osd.repository.driver.MIGRATION_INITIATING", new Object[0]));
                driverMigrationStatusRow.set("INITIATED_TIME", System.currentTimeMillis());
                driverMigrationStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                driverMigrationStatusRow.set("USER_ID", user.getUserID());
                driverMigrationStatusDO.addRow(driverMigrationStatusRow);
                // The generated DRIVER_MIGRATION_STATUS_ID is read back from the DataObject
                // returned by add(), not the one built above. It is then placed in the request so
                // later progress can update this row.
                driverMigrationID = Long.valueOf(SyMUtil.getPersistence().add(driverMigrationStatusDO).getFirstValue("DriverMigrationStatus", "DRIVER_MIGRATION_STATUS_ID").toString());

                Map<String, Long> migrateRequest = new HashMap<>();
                migrateRequest.put("SOURCE_REPOSITORY_ID", sourceDriverLibrary);
                migrateRequest.put("DESTINATION_REPOSITORY_ID", Long.valueOf(responseMap.get("repositoryID").toString()));
                migrateRequest.put("DRIVER_MIGRATION_ID", driverMigrationID);

                OSDDriverRemoteRepositoryUtil.getInstance().updateDriverRepositoryRemarks(Long.valueOf(responseMap.get("repositoryID").toString()), null, I18N.getMsg("osd.repository.driver.MIGRATION_INITIATING", new Object[0]));
                // The source library is handed to the event timeout scheduler with event type 4.
                // Only the source is scheduled, not the destination.
                OSDUtil.getInstance().invokeEventTimeoutScheduler(Collections.singletonList(sourceDriverLibrary), 4);
                OSDDriverRemoteRepositoryUtil.getInstance().saveDriverScanAndMigrateRequest(remoteOfficeID, null, migrateRequest, -1);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed. The method then returns whatever ID was reached,
            // which may already be a persisted row's ID.
            osdLogger.log(Level.WARNING, "Exception occurred while changing current driver library option for RO ...", e);
        }
        return driverMigrationID;
    }

    /**
     * Performs the Modify repository operation.
     * @param repositoryID - Share repository ID.
     * @param repositoryMap - Repository details to update
     * @param repoType - Storage type
     * @param user - User.
     * @return Response Map
     * @throws com.me.ems.framework.common.api.utils.APIException
     */
    public Map modifyRepository(Long repositoryID, Map repositoryMap, int repoType, User user) throws APIException {
        try {
            if (repositoryMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // Required keys are checked in this order, and only the first missing one is reported.
            // For example, a map lacking both "credentialID" and "remoteOfficeID" reports
            // "credentialID".
            String missingParam = !repositoryMap.containsKey("repositoryPath") ? "repositoryPath" : !repositoryMap.containsKey("credentialID") ? "credentialID" : !repositoryMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            Map responseMap = new HashMap();
            Boolean isRepositoryModified = Boolean.FALSE;
            Boolean isRepositoryReachable = Boolean.FALSE;

            String repositoryPath = repositoryMap.get("repositoryPath").toString().trim();
            // Optional address fields default to "" rather than null. The tracking comparisons and
            // isEmpty() checks in the private modifyRepository rely on this.
            String ipAddress = repositoryMap.get("ipAddress") == null ? "" : repositoryMap.get("ipAddress").toString().trim();
            String computerName = repositoryMap.get("computerName") == null ? "" : repositoryMap.get("computerName").toString().trim();
            String fqdn = repositoryMap.get("fqdn") == null ? "" : repositoryMap.get("fqdn").toString().trim();
            Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
            Long remoteOfficeID = Long.parseLong(repositoryMap.get("remoteOfficeID").toString());
            Boolean validateMissingFiles = repositoryMap.get("validateMissingFiles") == null ? Boolean.FALSE : Boolean.parseBoolean(repositoryMap.get("validateMissingFiles").toString());

            // Validation runs before any lookup of the stored path: path format, then credential,
            // remote office, and repository existence. Each throws APIException on failure.
            validateSharePath(repositoryPath);
            domainService.validateExistingCredential(credentialID);
            remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
            validateExistingRepository(repositoryID);

            String exisitingSharePath = OSDShareRepository.getInstance().getStorageLocation(repositoryID);
            // The new path is checked against the currently stored location before reachability is
            // tested.
            validateFolderPath(repositoryPath, exisitingSharePath);

            // Only local office shares are probed from here. Remote office shares are assumed
            // reachable, the given path is used as the accessible path, and lastShareAccess is
            // fixed at 1.
            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                responseMap = validateSharePath(repositoryMap, Boolean.FALSE);
                isRepositoryReachable = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
            } else {
                isRepositoryReachable = Boolean.TRUE;
                responseMap.put("accessAbleSharePath", repositoryPath);
                responseMap.put("lastShareAccess", 1);
            }
            // When a local share is unreachable, no update happens and "isRepositoryModified"
            // stays false. The modified event below is still logged.
            if (isRepositoryReachable) {
                OSDShareRepository.getInstance().checkDuplicateRepository(repositoryID, repositoryPath, computerName, ipAddress, fqdn, remoteOfficeID);
                if (validateMissingFiles) {
                    responseMap.put("isImageFilesMissing", false);
                    ArrayList<String> missingImageFiles = OSDShareRepository.getInstance().getMissingFiles(repositoryID, responseMap.get("accessAbleSharePath").toString(), credentialID);
                    if (!missingImageFiles.isEmpty()) {
                        responseMap.put("isImageFilesMissing", true);
                        responseMap.put("imageFilesMissingList", missingImageFiles);
                        // Returns before any update when image files are missing. The response
                        // then carries the missing list and no "isRepositoryModified" key.
                        return responseMap;
                    }
                }
                isRepositoryModified = modifyRepository(repositoryID, repositoryPath, repoType, credentialID, remoteOfficeID, ipAddress, fqdn, responseMap.get("lastShareAccess").toString());
            }
            logRepositoryModifiedEvent(repositoryID, repositoryPath, repoType, credentialID, remoteOfficeID, user);
            responseMap.put("isRepositoryModified", isRepositoryModified);
            return responseMap;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating repository...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Rows with STATUS -1 count as absent. Image repositories that still had images or backups are
     * soft-deleted with that status.
     */
    private Boolean validateExistingRepository(Long repositoryID) throws APIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            return Boolean.TRUE;
        } catch (APIException e) {
            throw e;
        }
    }

    private Boolean modifyRepository(Long repositoryID, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, String ipAddress, String fqdn, String lastAccess) throws APIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));

            // Matches any storage type treated as equivalent to repoType, not only the exact type.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), getEquivalentRepositoryTypes(repoType).toArray(), QueryConstants.IN));

            // The repository must already be related to the given remote office. Moving a
            // repository to another office through this path fails with OSDREPO0002.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            // Read before LAST_UPDATE_TIME is overwritten below. The old value is passed to
            // updateDriversInDB.
            Long lastUpdatedTime = Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
            repositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);

            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // Free space is only queried for local office shares, using the new path and
                // credential.
                repositoryRow.set("REPOSITORY_FREE_SIZE", OSDShareRepository.getInstance().getShareFreeSpace(repositoryPath, credentialID, ipAddress, fqdn));
                repositoryRow.set("IS_SHARE_AVAILABLE", true);
                repositoryRow.set("LAST_ACCESS", lastAccess);
            } else {
                // Remote office repositories are marked unavailable with STATUS -2. Per the
                // criteria above, -2 rows still count as existing.
                repositoryRow.set("IS_SHARE_AVAILABLE", false);
                repositoryRow.set("STATUS", -2);
            }

            // Old IP and FQDN are captured before being overwritten, for the tracking comparisons
            // below.
            String oldIpAddress = repositoryRow.get("IP_ADDRESS").toString();
            String oldFQDN = repositoryRow.get("FQDN").toString();

            //ME Tracking code start
            String oldSharePath = repositoryRow.get("STORAGE_LOCATION").toString();
            String oldComputerName;
            // Extracts the host from a UNC path. The search for "\\" starts at index 2 to skip the
            // leading "\\\\". For example, "\\\\srv01\\images" gives "srv01", and "\\\\srv01" with
            // no share part gives "srv01".
            if (oldSharePath.indexOf("\\", 2) == -1) {
                oldComputerName = oldSharePath.substring(oldSharePath.indexOf("\\\\") + 2);
            } else {
                oldComputerName = oldSharePath.substring(oldSharePath.indexOf("\\\\") + 2, oldSharePath.indexOf("\\",2));
            }

            String computerName;
            if (repositoryPath.indexOf("\\", 2) == -1) {
                computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2);
            } else {
                computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2, repositoryPath.indexOf("\\",2));
            }

            // Counted when the stored path used the old FQDN or IP as its host and the new path's
            // host matches neither the new IP nor the new FQDN.
            if ((oldComputerName.equalsIgnoreCase(oldFQDN) || oldComputerName.equalsIgnoreCase(oldIpAddress)) && !computerName.equalsIgnoreCase(ipAddress) && !computerName.equalsIgnoreCase(fqdn)) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_COMPUTER_NAME_COUNT");
            }

            // IP and FQDN usage are counted only on the transition from empty to set.
            if (oldIpAddress.isEmpty() && !ipAddress.isEmpty()) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_IP_COUNT");
            }

            if (oldFQDN.isEmpty() && !fqdn.isEmpty()) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_FQDN_COUNT");
            }

            //ME Tracking code end


            repositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            repositoryRow.set("IP_ADDRESS", ipAddress);
            repositoryRow.set("FQDN", fqdn);
            repositoryRow.set("STORAGE_LOCATION", repositoryPath);
            repositoryDO.updateRow(repositoryRow);
            SyMUtil.getPersistence().update(repositoryDO);
            // After a remote office update, the office's repository JSON is regenerated and a
            // driver scan of type 1 is requested. This applies when the repository appears among
            // the office's driver repositories.
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
                List<Long> repositoryIDList = new ArrayList<>();
                repositoryIDList.add(repositoryID);
                List remoteOfficeDriverRepo = getRemoteOfficeDriverRepo(repositoryIDList);
                initiateScanForRODriverRepo(remoteOfficeDriverRepo, 1);
            }
            // Driver records are refreshed only for non-image (repoType != 0) local office
            // repositories, from the pre-update timestamp.
            if (repoType != 0 && remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, lastUpdatedTime);
            }
            return Boolean.TRUE;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying repository...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Delete images repository resource.
     *
     * @param repositoryID Imaging repository details
     * @param user User
     * @return Response Map
     */
    public Map deleteImageRepository(Long repositoryID, User user) {
        try {
            Map responseMap = new HashMap();

            // Only STORAGE_TYPE 0 rows qualify. Unlike modify, rows already at STATUS -1 are not
            // excluded here.
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL));

            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }

            ImagingService imagingService = new ImagingService();
            USMTBackupService usmtBackupService = new USMTBackupService();

            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
            String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();

            Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            Integer imagesInRepo = imagingService.getImagesInRepository(repositoryID, remoteOfficeID);
            Integer backupsInRepo = usmtBackupService.getBackupsInRepository(repositoryID);
            Boolean isLocalOffice = remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE);

            // Checks run in this order, and the first hit throws: stored images, image creation,
            // replication (remote offices only), stored backups, backup creation.
            if (imagesInRepo > 0) {
                throw new APIException("OSDREPO0014", null, new String[]{imagesInRepo.toString()});
            } else if (imagingService.isImageCreationProgressInRepository(repositoryID)) {
                throw new APIException("OSDREPO0015");
            } else if (!isLocalOffice && imagingService.isImageReplicationProgressInRepository(repositoryID)) {
                throw new APIException("OSDREPO0019");
            } else if (backupsInRepo > 0) {
                throw new APIException("OSDREPO0017", null, new String[]{backupsInRepo.toString()});
            } else if (usmtBackupService.isBackupCreationProgressInRepository(repositoryID)) {
                throw new APIException("OSDREPO0018");
            }

            DataObject imagesDO = ImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject backupDO = USMTBackupUtil.getInstance().getBackupVersionDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"), repositoryID, QueryConstants.EQUAL));

            // The row is hard-deleted only when no image or backup record points at this location.
            // Otherwise it is kept with STATUS -1, so those records still resolve.
            if (imagesDO.isEmpty() && backupDO.isEmpty()) {
                repositoryDO.deleteRow(repositoryRow);
            } else {
                repositoryRow.set("STATUS", -1);
                repositoryDO.updateRow(repositoryRow);
            }

            SyMUtil.getPersistence().update(repositoryDO);

            // Remote offices get a regenerated repository JSON so the office drops the repository.
            if (!isLocalOffice) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
            }

            // The storage type 0 is passed explicitly for the deleted-event log.
            logRepositoryDeletedEvent(repositoryName, repositoryPath, 0, user);
            responseMap.put("isRepositoryDeleted", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            // APIExceptions become an error response. Other failures are logged and surface as a
            // bare WebApplicationException without detail.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while deleting Image repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Delete manual driver repository resource.
     *
     * @param repositoryID Driver repository details
     * @param user User
     * @return Response Map
     */
    public Map deleteManualDriverRepository(Long repositoryID, User user) {
        try {
            Map responseMap = new HashMap();

            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            // Only STORAGE_TYPE 1 rows qualify.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL));

            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }

            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
            String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();

            Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());

            // Manual driver repositories are always hard-deleted, with no usage or in-progress
            // checks.
            repositoryDO.deleteRow(repositoryRow);

            SyMUtil.getPersistence().update(repositoryDO);

            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
                // After deletion, the remote office is asked to process a driver scan request for
                // the removed repository ID.
                Set<Long> driverRepositoryIDs = new HashSet<>(Arrays.asList(repositoryID));
                OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverScanRequest(remoteOfficeID, driverRepositoryIDs);
            }

            logRepositoryDeletedEvent(repositoryName, repositoryPath, 1, user);
            responseMap.put("isRepositoryDeleted", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while deleting Manual Driver repository...", e);
            throw new WebApplicationException();
        }
    }
}
