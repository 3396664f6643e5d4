package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepositoryService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    OSDCommonService commonService = new OSDCommonService();
    OSDDomainService domainService = new OSDDomainService();
    OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();

    /**
     * Add ShareRepository/OSDDriverRepository/OSDDriverLibrary
     *
     * @param repositoryMap
     * @param repoType      <li>0 - Share Repository</li>
     *                      <li>1 - OSDDriverRepository</li>
     *                      <li>2 - OSDDriverLibrary</li>
     * @param user
     * @return responseMap
     */
    public Map addRepository(Map repositoryMap, int repoType, User user, Long customerID) throws APIException {
        try {
            if (repositoryMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }

            // Checks required keys in a fixed order and reports only the first one missing.
            // "migrateDrivers" is required only for repoType 2, the automated driver library.
            String missingParam = !repositoryMap.containsKey("repositoryPath") ? "repositoryPath" : (!repositoryMap.containsKey("credentialID") ? "credentialID" : (!repositoryMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : (!repositoryMap.containsKey("repositoryName") ? "repositoryName" : ((repoType == 2 && !repositoryMap.containsKey("migrateDrivers")) ? "migrateDrivers" : null))));
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            Map responseMap = new HashMap();
            String repositoryName;
            String repositoryPath;
            Long credentialID;
            Long remoteOfficeID;
            Boolean migrateDrivers;
            String ipAddress;
            String fqdn;
            Boolean isRepositoryAdded = Boolean.FALSE;
            Boolean isRepositoryReachable = Boolean.FALSE;
            Long lastDriverLibrary = -1L;

            commonService.trimValues(repositoryMap, new String[]{"repositoryName", "repositoryPath"});
            repositoryName = repositoryMap.get("repositoryName").toString().trim();
            repositoryPath = repositoryMap.get("repositoryPath").toString().trim();
            credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
            remoteOfficeID = Long.parseLong(repositoryMap.get("remoteOfficeID").toString());
            // Tolerates a missing "migrateDrivers" for types 0 and 1. For type 2, the check above
            // already guarantees the key is present.
            migrateDrivers = repositoryMap.containsKey("migrateDrivers") ? Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString()) : false;
            ipAddress = (repositoryMap.get("ipAddress") == null) ? "" : repositoryMap.get("ipAddress").toString().trim();
            fqdn = (repositoryMap.get("fqdn") == null) ? "" : repositoryMap.get("fqdn").toString().trim();

            validateRepositoryName(repositoryName, repoType);
            validateSharePath(repositoryPath);
            validateExistingRepositoryPath(repositoryPath, repoType, remoteOfficeID, ipAddress, fqdn);
            domainService.validateExistingCredential(credentialID);
            remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);

            responseMap.put("remoteOfficeID", remoteOfficeID);
            responseMap.put("migrateDrivers", migrateDrivers);
            responseMap.put("oldRepositoryID", lastDriverLibrary);

            // Only local-office shares are probed from this server. Remote-office shares are
            // assumed reachable and are added as unavailable, to be checked later.
            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // This call replaces the response map, so the keys put just above are lost on the
                // local path. The replacement supplies "isRepositoryReachable", "lastShareAccess"
                // and, on failure, "repositoryErrorCode".
                responseMap = validateSharePath(repositoryMap, repoType == 2 ? true : false);
                isRepositoryReachable = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
                if (isRepositoryReachable && repoType == 2) {
                    isRepositoryReachable = handleAutoDriverRepoMigration(repositoryMap, responseMap, user);
                }
                if (!isRepositoryReachable) {
                    Integer errorCode = Integer.parseInt(responseMap.get("repositoryErrorCode").toString());
                    switch (repoType) {
                        case 0:
                            OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(errorCode, "SHARE_ERROR");
                            break;
                        case 1:
                            OSDMETrackUtil.getInstance().invokeDriverRepositoryAddFailure(errorCode, "MANUAL_DRIVER_SHARE_ERROR");
                            break;
                        case 2:
                            OSDMETrackUtil.getInstance().invokeDriverRepositoryAddFailure(errorCode, "AUTOMATED_DRIVER_SHARE_ERROR");
                            break;
                    }
                }
            } else {
                isRepositoryReachable = Boolean.TRUE;
                responseMap.put("lastShareAccess", -1);
                if (repoType == 2) {
                    // Records the remote office's current driver library so its drivers can be
                    // migrated into the new one after the add.
                    lastDriverLibrary = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
                    responseMap.put("oldRepositoryID", lastDriverLibrary);
                }
            }

            if (isRepositoryReachable) {
                isRepositoryAdded = addRepository(repositoryName, repositoryPath, repoType, credentialID, remoteOfficeID, ipAddress, fqdn, responseMap, customerID);

                // This must run after the add, because it needs the new "repositoryID" that
                // addRepository places in the response map.
                if (repoType == 2 && OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
                    setPrimaryDriverRepository(remoteOfficeID, Long.valueOf(responseMap.get("repositoryID").toString()));
                }

                // Local migration only marks drivers in both old and new repositories for rescan.
                // For a remote office, migration is handed to initiateDriverMigrationForRO.
                if (repoType == 2 && Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString()) && responseMap.containsKey("repositoryID") && responseMap.containsKey("oldRepositoryID")) {
                    if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                        initiateDriverMigrationForRO(remoteOfficeID, responseMap, lastDriverLibrary, user);
                    } else {
                        Long newRepositoryID = Long.valueOf(responseMap.get("repositoryID").toString());
                        Long oldRepositoryID = Long.valueOf(responseMap.get("oldRepositoryID").toString());
                        OSDDriverRepository.getInstance().updateDriversInDB(oldRepositoryID, OSDConstants.LONG_ONE);
                        OSDDriverRepository.getInstance().updateDriversInDB(newRepositoryID, OSDConstants.LONG_ONE);
                    }
                }
            }

            // METrack
            if (isRepositoryAdded) {
                if (!ipAddress.isEmpty()) {
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_IP_COUNT");
                }
                if (!fqdn.isEmpty()) {
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_FQDN_COUNT");
                }
                if (fqdn.isEmpty() && ipAddress.isEmpty()) {
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_COMPUTER_NAME_COUNT");
                }

                // "lastShareAccess" is -1 for remote offices, which leaves the counter name empty
                // when it is passed to tracking.
                int lastAccess = Integer.parseInt(responseMap.get("lastShareAccess").toString());
                String lastAccessCount = "";
                switch (lastAccess) {
                    case 1:
                        lastAccessCount = "SHARE_ACCESS_USING_COMPUTER_NAME_COUNT";
                        break;
                    case 2:
                        lastAccessCount = "SHARE_ACCESS_USING_IP_COUNT";
                        break;
                    case 3:
                        lastAccessCount = "SHARE_ACCESS_USING_FQDN_COUNT";
                        break;
                }
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount(lastAccessCount);
                logRepositoryAddedEvent(Long.valueOf(responseMap.get("repositoryID").toString()), repositoryName, repositoryPath, repoType, credentialID, remoteOfficeID, user);
            }
            responseMap.put("isRepositoryAdded", isRepositoryAdded);
            return responseMap;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding repository...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Key added to map
     * <p>
     * <li>repositoryID - Long</li>
     *
     * @param repositoryName
     * @param repositoryPath
     * @param repoType
     * @param credentialID
     * @param remoteOfficeID
     * @param ipAddress
     * @param fqdn
     * @param responseMap
     * @return
     * @throws APIException
     */
    private Boolean addRepository(String repositoryName, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, String ipAddress, String fqdn, Map responseMap, Long customerID) throws APIException {
        try {
            Row shareRepositoryRow;
            Row shareRepoROMappingRow;
            Row driverRepositoryRow;
            Row driverLibraryRow;

            DataObject shareRepositoryDO = SyMUtil.getPersistence().constructDataObject();
            shareRepositoryRow = new Row("ShareRepository");

            shareRepositoryRow.set("SHARE_REPOSITORY_NAME", repositoryName);
            shareRepositoryRow.set("STORAGE_LOCATION", repositoryPath);
            shareRepositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);
            shareRepositoryRow.set("IP_ADDRESS", ipAddress);
            shareRepositoryRow.set("FQDN", fqdn);
            shareRepositoryRow.set("STORAGE_TYPE", repoType);
            shareRepositoryRow.set("CUSTOMER_ID", customerID);

            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                shareRepositoryRow.set("LAST_ACCESS", responseMap.get("lastShareAccess").toString());
                shareRepositoryRow.set("REPOSITORY_FREE_SIZE", OSDShareRepository.getInstance().getShareFreeSpace(repositoryPath, credentialID, ipAddress, fqdn));
            } else {
                //Remote office shares are not checked here, so they start as unavailable.
                shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                shareRepositoryRow.set("STATUS", -2);
                shareRepositoryRow.set("LAST_ACCESS", -1);
            }

            shareRepositoryRow.set("CREATED_TIME", System.currentTimeMillis());
            shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            shareRepositoryRow.set("REMARKS", I18N.getMsg("osd.common.REPOSITORY_CREATED"));
            shareRepositoryDO.addRow(shareRepositoryRow);

            shareRepoROMappingRow = new Row("ShareRepoToBranchOfficeRel");
            shareRepoROMappingRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            // The ID read here is the row's pending generated value, which the persistence layer
            // resolves when the whole DataObject is added.
            shareRepoROMappingRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
            shareRepositoryDO.addRow(shareRepoROMappingRow);

            if (repoType == 1) {
                driverRepositoryRow = new Row("DriverRepository");
                driverRepositoryRow.set("DRIVER_REPOSITORY_NAME", repositoryName);
                driverRepositoryRow.set("STORAGE_TYPE", 1);
                driverRepositoryRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
                shareRepositoryDO.addRow(driverRepositoryRow);
            }

            if (repoType == 2) {
                driverLibraryRow = new Row("DriverLibrary");
                driverLibraryRow.set("DRIVER_LIBRARY_NAME", repositoryName);
                driverLibraryRow.set("LIBRARY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
                driverLibraryRow.set("LIBRARY_USE", 1);
                shareRepositoryDO.addRow(driverLibraryRow);
            }

            SyMUtil.getPersistence().add(shareRepositoryDO);

            // The real generated ID is available only after the add above.
            Long repositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");

            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // Regenerates the office's repository JSON so that the remote office picks up the
                // new share.
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);

                // When drivers are not being migrated, a new remote repository is scanned right
                // away. Migration handles the scan on its own path.
                if (responseMap.containsKey("migrateDrivers") && !Boolean.valueOf(responseMap.get("migrateDrivers").toString())) {
                    List<Long> repositoryIDList = new ArrayList<>();
                    repositoryIDList.add(repositoryID);
                    List remoteOfficeDriverRepo = getRemoteOfficeDriverRepo(repositoryIDList);
                    initiateScanForRODriverRepo(remoteOfficeDriverRepo, 0);
                }
            }

            responseMap.put("repositoryID", repositoryID);

            // Marks drivers of a new local driver repository or library for indexing. Share
            // repositories (type 0) hold no drivers.
            if (repoType != 0 && remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, 1L);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding repository...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Runs only for a local automated driver library that is already reachable. It may copy
     * drivers from the current local library into the new path, and it may delete that old library
     * when "deleteExistDriverLibrary" is true. It returns false when migration fails, which stops
     * the add.
     */
    private Boolean handleAutoDriverRepoMigration(Map repositoryMap, Map responseMap, User user) throws APIException {
        try {
            Boolean isRepositoryReachable = Boolean.TRUE;
            String repositoryPath = responseMap.get("accessAbleSharePath").toString().trim();
            Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
            if (!repositoryMap.containsKey("migrateDrivers")) {
                throw new APIException("GENERIC0003", null, new String[]{"migrateDrivers"});
            }
            Boolean migrateDrivers = Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString());

            // Selects the local office's driver library that is currently in use (LIBRARY_USE 1).
            Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, 0);
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, 0));
            DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);

            if (migrateDrivers) {
                // Migrating needs a current local library to copy from. When none exists the
                // request fails with OSDREPO0001 instead of adding an empty library.
                if (repoDO == null || repoDO.isEmpty()) {
                    throw new APIException("OSDREPO0001");
                }
                Row repositoryRow = repoDO.getRow("ShareRepository");
                Long oldRepositoryID = Long.valueOf(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
                String oldRepositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
                String oldRepositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
                Long oldCredentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                int lastAccess = Integer.parseInt(repositoryRow.get("LAST_ACCESS").toString());
                String ipAddress = repositoryRow.get("IP_ADDRESS").toString();
                String fqdn = repositoryRow.get("FQDN").toString();

                // Keeps everything from the first backslash after the leading "\\" onward, i.e.
                // the share folder without the host. For "\\host\share\drivers" this gives
                // "\share\drivers", so the rebuilt path holds a doubled backslash between host and
                // folder.
                String folderPath = repositoryPath.substring(repositoryPath.indexOf("\\", 2));
                // Rebuilds the new path with the host form the old library last reached
                // successfully: 3 is FQDN, 2 is IP address. Any other value keeps the path that
                // validateSharePath found reachable.
                if (lastAccess == 3) {
                    repositoryPath = "\\\\" + fqdn + "\\" + folderPath;
                } else if (lastAccess == 2) {
                    repositoryPath = "\\\\" + ipAddress + "\\" + folderPath;
                }
                //For Automated Driver Repository
                isRepositoryReachable = migrateDrivers(repositoryPath, credentialID, oldRepositoryName, oldRepositoryPath, oldCredentialID, responseMap);
                responseMap.put("oldRepositoryID", oldRepositoryID);
            }
            // Deletion is reached only after a successful migration, or when no migration was
            // asked for. The old ShareRepository row is removed by ID, which takes its dependent
            // rows along through the persistence layer.
            if (isRepositoryReachable && (repoDO != null && !repoDO.isEmpty()) && repositoryMap.containsKey("deleteExistDriverLibrary") && Boolean.parseBoolean(repositoryMap.get("deleteExistDriverLibrary").toString())) {
                Row repositoryRow = repoDO.getRow("ShareRepository");
                Long oldRepositoryID = Long.valueOf(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
                String oldRepositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
                String oldRepositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
                // -1 is the no-repository marker used elsewhere in this class, so nothing is
                // deleted for it.
                if (oldRepositoryID != -1L) {
                    Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), oldRepositoryID, 0);
                    SyMUtil.getPersistence().delete(shareRepoCriteria);
                    logRepositoryDeletedEvent(oldRepositoryName, oldRepositoryPath, 2, user);
                }
            }
            return isRepositoryReachable;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while handling automatic driver repository migration...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Converts every other locally used driver library of this office into a plain driver
     * repository, then marks the given repository as the primary library. This runs only when a
     * single driver repository is enabled, so after it returns the office has exactly one library
     * with LIBRARY_USE 1. A DataAccessException is logged and swallowed, so a partly applied
     * conversion does not fail the add.
     */
    private void setPrimaryDriverRepository(Long remoteOfficeID, Long primaryDriverRepoID) {
        try {
            Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, 0);
            // Excludes the new primary itself (comparison 1) so that only older libraries are
            // converted.
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), primaryDriverRepoID, 1));
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);

            if (repoDO != null && !repoDO.isEmpty()) {
                Iterator<Row> driverLibraryRows = repoDO.getRows("DriverLibrary");
                DataObject driverRepositoryDO = SyMUtil.getPersistence().constructDataObject();
                List<Long> driverLibraryIDs = new ArrayList<>();

                while (driverLibraryRows.hasNext()) {
                    Row driverLibraryRow = driverLibraryRows.next();
                    if (driverLibraryRow != null && !driverLibraryRow.getValues().isEmpty()) {
                        Row driverRepositoryRow = new Row("DriverRepository");
                        driverRepositoryRow.set("DRIVER_REPOSITORY_NAME", driverLibraryRow.get("DRIVER_LIBRARY_NAME"));
                        driverRepositoryRow.set("STORAGE_TYPE", 1);
                        driverRepositoryRow.set("SHARE_REPOSITORY_ID", driverLibraryRow.get("LIBRARY_ID"));
                        driverRepositoryDO.addRow(driverRepositoryRow);
                        driverLibraryIDs.add(Long.valueOf(driverLibraryRow.get("LIBRARY_ID").toString()));
                    }
                }

                SyMUtil.getPersistence().add(driverRepositoryDO);

                if (!driverLibraryIDs.isEmpty()) {
                    // Removes the converted DriverLibrary rows in one IN-list delete (comparison
                    // 8), then retypes their shares as driver repositories (STORAGE_TYPE 1).
                    SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), driverLibraryIDs.toArray(), 8));
                    repoDO.set("ShareRepository", "STORAGE_TYPE", 1);
                    SyMUtil.getPersistence().update(repoDO);
                }
            }
            Criteria currentPrimaryDriverRepo = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), primaryDriverRepoID, 0);
            DataObject primaryRepoDO = RepositoryUtil.getInstance().getDriverLibraryDO(currentPrimaryDriverRepo);
            if (primaryRepoDO != null && !primaryRepoDO.isEmpty()) {
                // The new primary's share becomes STORAGE_TYPE 2, the automated driver library.
                primaryRepoDO.set("ShareRepository", "STORAGE_TYPE", 2);
                SyMUtil.getPersistence().update(primaryRepoDO);
            }
            // Clears any DriverRepository row whose ID equals the primary's, so the share is not
            // listed as both a repository and the library.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_ID"), primaryDriverRepoID, 0));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred in setPrimaryDriverRepository", e);
        }
    }

}
