/*
 * Serves the repository endpoints: default names, listings, status checks, adding, modifying and
 * deleting image (storage type 0), manual driver (1) and automatic driver (2) repositories, driver
 * block state, driver scans and driver migrations. Adding and modifying run a fixed chain of name,
 * path, credential and office checks before any share is touched. A local share is then probed
 * through OSDWinAccessProvider, retrying by IP address and then by FQDN on network errors. Driver
 * scans and remote office scan requests run on background threads, with the DRIVER_SCAN_DETAILS
 * customer parameter as the shared in-progress flag. Wrappers such as addImageRepository turn an
 * APIException into a WebApplicationException carrying the error response; internal helpers
 * rethrow it unchanged.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.common.core.ResourceUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.stream.IntStream;
import org.json.JSONObject;

/**
 * Reads, configures and validates share repositories and driver repositories.
 *
 * REST-facing operations on share repositories: modifying one, deleting image repositories,
 * deleting manual driver repositories, and recording driver migrations for remote office
 * repositories. Local office repositories are probed directly. Remote office repositories are
 * instead pushed to the office through a regenerated repository JSON.
 */
public class RepositoryService {

    /**
     * osdLogger takes general repository messages. The scan code in scanDriverRepositories and
     * initiateScanForRODriverRepo writes to osdDriverLogger instead.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /**
     * Helper services are created per RepositoryService instance, when the instance is
     * constructed.
     */
    OSDCommonService commonService = new OSDCommonService();
    OSDDomainService domainService = new OSDDomainService();
    OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();
    ResourceService resourceService = new ResourceService();
    DriverService driverService = new DriverService();


    /**
     * Wraps the name that commonService.getNextDefaultName computes for ImageRepository with the
     * image-repo-suffix key in a one-entry map under defaultImageRepoName.
     */
    public Map getNextImageRepositoryName() {
        Map responseMap = new HashMap();
        responseMap.put("defaultImageRepoName", commonService.getNextDefaultName("ImageRepository", "image-repo-suffix"));
        return responseMap;
    }

    public Map getNextAutoDriverRepositoryName() {
        Map responseMap = new HashMap();
        String repositoryName;
        // In single driver repository mode, automatic and manual name requests both ask for
        // DriverRepository with driver-repo-suffix. Otherwise automatic names come from
        // AutomaticCollection. createShareInServer reuses this name for the automatic driver
        // repository it adds.
        if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
            repositoryName = commonService.getNextDefaultName("DriverRepository", "driver-repo-suffix");
        } else {
            repositoryName = commonService.getNextDefaultName("AutomaticCollection", "automatic-repo-suffix");
        }
        responseMap.put("defaultAutoDriverRepoName", repositoryName);
        return responseMap;
    }

    public Map getNextManualDriverRepositoryName() {
        Map responseMap = new HashMap();
        String repositoryName;
        // Mirrors getNextAutoDriverRepositoryName in single mode. In the other mode, manual names
        // come from ManualCollection with manual-repo-suffix, under a different response key.
        if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
            repositoryName = commonService.getNextDefaultName("DriverRepository", "driver-repo-suffix");
        } else {
            repositoryName = commonService.getNextDefaultName("ManualCollection", "manual-repo-suffix");
        }
        responseMap.put("defaultManualDriverRepoName", repositoryName);
        return responseMap;
    }

    /**
     * Builds driverName, driverStatus and driverPath for one driver from the DataObject that
     * getDriverDetailsDO returns. Share and path rows are resolved inside that DataObject rather
     * than by querying again. An unknown driver yields an empty map, not an error. A
     * DataAccessException becomes a WebApplicationException without a body.
     */
    public Map getDriverDetails(Long driverID) {
        try {
            Map driverDetailsMap = new HashMap();
            DataObject driverDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverID);
            if (driverDO != null && !driverDO.isEmpty()) {
                driverDetailsMap.put("driverName", driverDO.getFirstValue("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
                driverDetailsMap.put("driverStatus", driverDO.getFirstValue("DriverLibraryDetails", "DRIVER_STATUS"));
                Set<String> driverPathSet = new HashSet<>();
                // Each HardwareTargetOSMapping row names a share repository through LIBRARY_ID and
                // a relative folder through DRIVER_PATH. A driver mapped to several targets under
                // the same folder repeats that pair, and the set collapses the repeats.
                Iterator<Row> iterator = driverDO.getRows("HardwareTargetOSMapping");
                while (iterator.hasNext()) {
                    Row hwMappingRow = iterator.next();
                    Row shareRepositoryRow = driverDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), hwMappingRow.get("LIBRARY_ID"), QueryConstants.EQUAL));
                    Row libraryPathRow = driverDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), hwMappingRow.get("DRIVER_PATH"), QueryConstants.EQUAL));
                    String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                    String pathLocation = libraryPathRow.get("DRIVER_LIBRARY_PATH").toString();
                    // Joins the location and the relative folder with File.separator unless the
                    // location already ends in one. For example, \\srv01\drivers plus Intel\net
                    // gives \\srv01\drivers\Intel\net on a server whose separator is a backslash.
                    shareLocation = shareLocation.endsWith(File.separator) ? shareLocation + pathLocation : shareLocation + File.separator +pathLocation;
                    driverPathSet.add(shareLocation);
                }
                // The list is copied from a HashSet, so path order in the response follows HashSet
                // iteration, not mapping order.
                driverDetailsMap.put("driverPath", new ArrayList<>(driverPathSet));
            }
            return driverDetailsMap;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting driver details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Expects the DataObject from getDriverDetailsDO; a null or empty one means the driver ID is
     * unknown and raises OSDDRIVER0007. The -1 initial value is never returned, because the method
     * either parses DRIVER_STATUS or throws. A DataAccessException becomes GENERIC0005 carrying
     * its message.
     */
    public Long getDriverStatus(DataObject driverLibraryDetailsDO, Long driverID) throws APIException {
        Long driverStatus = -1L;
        try {
            if (driverLibraryDetailsDO == null || driverLibraryDetailsDO.isEmpty()) {
                osdLogger.log(Level.INFO, "The Driver ID : {0} is not available in DriverLibraryDetails", driverID);
                throw new APIException("OSDDRIVER0007");
            } else {
                driverStatus = Long.valueOf(driverLibraryDetailsDO.getFirstValue("DriverLibraryDetails", "DRIVER_STATUS").toString());
            }
            return driverStatus;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting driver Status...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Sets DRIVER_STATUS to 2, the value this method and its ALREADY_BLOCKED_DRIVER message treat
     * as blocked. The call is idempotent: isDriverBlocked is true in both branches, and an already
     * blocked driver only adds the localized msg. An unknown driver returns OSDDRIVER0007 as an
     * error response. Any other failure, including the WebApplicationException thrown by
     * updateDriverStatus, is caught by the general catch and replaced with a bare
     * WebApplicationException.
     */
    public Map blockDriver(Long driverID) {
        Map driverDetailsMap = new HashMap();
        try {
            DataObject driverLibraryDetailsDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverID);
            Long driverStatus = getDriverStatus(driverLibraryDetailsDO, driverID);
            if (!driverStatus.equals(2L)) {
                updateDriverStatus(driverLibraryDetailsDO, 2L);
                driverDetailsMap.put("isDriverBlocked", true);
            } else {
                osdLogger.log(Level.INFO, "The Driver ID : {0} is already in blocked status", driverID);
                driverDetailsMap.put("isDriverBlocked", true);
                driverDetailsMap.put("msg", I18N.getMsg("osd.drivers.library.ALREADY_BLOCKED_DRIVER", new Object[0]));
            }
            return driverDetailsMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while block Driver...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Counterpart of blockDriver with status 1. Any current status other than 1, not only 2, is
     * rewritten to 1. An already unblocked driver gets isDriverUnblocked true plus the
     * ALREADY_UNBLOCKED_DRIVER message.
     */
    public Map unblockDriver(Long driverID) {
        Map driverDetailsMap = new HashMap();
        try {
            DataObject driverLibraryDetailsDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverID);
            Long driverStatus = getDriverStatus(driverLibraryDetailsDO, driverID);
            if (!driverStatus.equals(1L)) {
                updateDriverStatus(driverLibraryDetailsDO, 1L);
                driverDetailsMap.put("isDriverUnblocked", true);
            } else {
                osdLogger.log(Level.INFO, "The Driver ID : {0} is already in unblocked status", driverID);
                driverDetailsMap.put("isDriverUnblocked", true);
                driverDetailsMap.put("msg", I18N.getMsg("osd.drivers.library.ALREADY_UNBLOCKED_DRIVER", new Object[0]));
            }
            return driverDetailsMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while unblock Driver", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Writes the new DRIVER_STATUS onto the first DriverLibraryDetails row of the given
     * DataObject. A null or empty DataObject, or a row with no values, is skipped silently, so
     * callers get no signal that nothing was written.
     */
    public void updateDriverStatus(DataObject driverLibraryDetailsDO, Long driverStatus) {
        try {
            if (driverLibraryDetailsDO != null && !driverLibraryDetailsDO.isEmpty()) {
                Row driverLibraryDetailsRow = driverLibraryDetailsDO.getFirstRow("DriverLibraryDetails");
                if(driverLibraryDetailsRow != null && !driverLibraryDetailsRow.getValues().isEmpty()){
                    driverLibraryDetailsRow.set("DRIVER_STATUS", driverStatus);
                    // updateRow registers the changed row with the DataObject, and the persistence
                    // update then writes that DataObject. The blacklist listener runs only after
                    // the write and only for status 2, using the row's DRIVER_CLASS.
                    driverLibraryDetailsDO.updateRow(driverLibraryDetailsRow);
                    SyMUtil.getPersistence().update(driverLibraryDetailsDO);
                    if (driverStatus.equals(2L)) {
                        OSDMETrackUtil.getInstance().invokeDriverBlacklistMETrackListener(driverLibraryDetailsRow.get("DRIVER_CLASS").toString());
                    }
                }
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while updating driver Status...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Starts a driver scan and returns at once with isDriverRepoScanInProgress true. Callers poll
     * getDriverRepositoryScanStatus, which reads the DRIVER_SCAN_DETAILS parameter that is set
     * here and cleared by the worker thread. scanType must be 0 or 1, otherwise OSDDRIVER0003.
     * Without repositoryIDs, every type 1 and 2 repository of the local office is scanned. With
     * repositoryIDs, the list is validated, trimmed of busy repositories, and its remote office
     * entries are handed to initiateScanForRODriverRepo.
     */
    public Map scanDriverRepositories(Map repositoriesMap, int scanType) {
        osdDriverLogger.log(Level.INFO, "Scan Driver Repositories is started.");
        try {
            if (scanType != 0 && scanType != 1) {
                throw new APIException("OSDDRIVER0003");
            }
            List repositoryIDList = null;
            Boolean isRemoteOfficeDriverRepoScanInProgress = Boolean.FALSE;
            Map driverRepoScanStatusMap = new HashMap();
            // Storage types 1 and 2 are the repositories added by addManualDriverRepository and
            // addAutoDriverRepository; image repositories are never scanned here.
            Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, QueryConstants.IN);
            if (repositoriesMap.containsKey("repositoryIDs")) {
                repositoryIDList = (List) repositoriesMap.get("repositoryIDs");
            }
            if (repositoryIDList != null) {
                // validateDriverRepository throws OSDDRIVER0004 for duplicate IDs and
                // OSDDRIVER0005 when an ID is not a DRIVER_REPOSITORY_TYPES repository with an
                // office mapping. A bad list therefore stops the request before the flag is set.
                validateDriverRepository(repositoryIDList);
            }
            if (repositoryIDList != null) {
                // Repositories whose SCAN_STATUS is in the skip set drop out here. If every
                // requested repository is busy the list comes back empty. A lookup failure also
                // gives an empty list, because removeScanInProgressDriverRepoList only logs
                // errors.
                repositoryIDList = removeScanInProgressDriverRepoList(repositoryIDList);
            }
            if (repositoryIDList != null) {
                repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryIDList.toArray(), QueryConstants.IN));
            }
            // The flag is raised before either thread starts, so a status poll made right after
            // this call already reports a scan in progress.
            OSDUtil.getInstance().updateOSDCustomerParameter("DRIVER_SCAN_DETAILS", Boolean.TRUE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            // The local office filter goes into a separate, effectively final variable because the
            // anonymous Thread below captures it. Remote office repositories in the same request
            // are handled by initiateScanForRODriverRepo instead.
            Criteria finalRepositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            // getRemoteOfficeDriverRepo returns an empty list for a null repositoryIDList, so a
            // request without repositoryIDs never triggers a remote office scan.
            List remoteOfficeDriverRepo = getRemoteOfficeDriverRepo(repositoryIDList);
            if(remoteOfficeDriverRepo != null && !remoteOfficeDriverRepo.isEmpty()) {
                isRemoteOfficeDriverRepoScanInProgress = Boolean.TRUE;
                initiateScanForRODriverRepo(remoteOfficeDriverRepo, scanType);
            }
            // The local scan runs on its own new thread, so this request does not wait for
            // updateDriversInDB. Repositories are scanned one after another on that thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(finalRepositoryCriteria);
                        List<Long> localOfficeRepoIDs = (ArrayList<Long>) DBUtil.getColumnValuesAsList(repositoryDO.getRows("ShareRepository"), "SHARE_REPOSITORY_ID");
                        // Before any scanning starts, every selected local repository gets scan
                        // status -1 and the initiated remark in one call. They all carry that
                        // status and remark even while earlier ones are still being scanned.
                        OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(localOfficeRepoIDs, null, null, -1, I18N.getMsg("osd.repository.driver.INITIATED_DRIVER_REPO_SCAN", new Object[0]));
                        Iterator<Row> iterator = repositoryDO.getRows("ShareRepository");
                        while (iterator.hasNext()) {
                            Row repositoryRow = iterator.next();
                            Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
                            Long repositoryUpdateTime = Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
                            // Scan type 0 or a never-updated repository rescans every driver
                            repositoryUpdateTime = (repositoryUpdateTime.equals(-1L) || scanType == 0) ? OSDConstants.LONG_ONE : repositoryUpdateTime;
                            // The threshold passed here comes from LAST_UPDATE_TIME.
                            // validateRepository and modifyRepository also write that column, so
                            // refreshing a repository changes the value its next incremental scan
                            // passes.
                            OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, repositoryUpdateTime);
                        }
                        OSDUtil.getInstance().updateOSDCustomerParameter("DRIVER_SCAN_DETAILS", Boolean.FALSE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
                    } catch (Exception e) {
                        osdDriverLogger.log(Level.WARNING, "Exception occurred while scanning driver repositories...", e);
                    }
                }
            }.start();
            // The response does not report what the local scan will find.
            // isRemoteOfficeDriverRepoScanInProgress is true only when at least one remote office
            // driver repository was handed off.
            driverRepoScanStatusMap.put("isDriverRepoScanInProgress", Boolean.TRUE);
            driverRepoScanStatusMap.put("isRemoteOfficeDriverRepoScanInProgress", isRemoteOfficeDriverRepoScanInProgress);
            return driverRepoScanStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception exp) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred while scanning driver repositories...", exp);
            throw new WebApplicationException();
        }
    }

    /**
     * Hands remote office driver repositories to OSDDriverRemoteRepositoryUtil on a separate
     * thread, so the caller is not held up by the request. Both lists are read from the same
     * ShareRepoToBranchOfficeRel rows, pairing each repository ID with its office ID. A
     * DataAccessException is only logged, so callers learn nothing of a failed hand-off.
     */
    public void initiateScanForRODriverRepo(List<Long> remoteOfficeDriverRepo, int driverScanType) {
        new Thread() {
            @Override
            public void run() {
                try {
                    DataObject shareRepoDO = SyMUtil.getPersistence().get("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), remoteOfficeDriverRepo.toArray(), QueryConstants.IN));
                    if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
                        List remoteOfficeIDs = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepoToBranchOfficeRel"), "BRANCH_OFFICE_ID");
                        List roDriverRepoIDs = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepoToBranchOfficeRel"), "SHARE_REPOSITORY_ID");
                        OSDDriverRemoteRepositoryUtil.getInstance().initiateRemoteOfficeDriverScanRequest(remoteOfficeIDs, roDriverRepoIDs, driverScanType);
                    }
                } catch (DataAccessException e) {
                    osdDriverLogger.log(Level.WARNING, "Exception occurred in initiateScanForRODriverRepo", e);
                }
            }
        }.start();
    }

    /**
     * Reads DRIVER_SCAN_DETAILS for the current customer. An absent parameter reads as no scan in
     * progress. Boolean.parseBoolean also reads any value other than a case-insensitive true as
     * false.
     */
    public Map getDriverRepositoryScanStatus() {
        Map responseMap = new HashMap();
        Boolean isScanInProgress = Boolean.FALSE;
        Object scanCurrentStatus = OSDUtil.getInstance().getOSDCustomerParameter("DRIVER_SCAN_DETAILS");
        if (scanCurrentStatus != null) {
            isScanInProgress = Boolean.parseBoolean(scanCurrentStatus.toString());
        }
        responseMap.put("isDriverRepoScanInProgress", isScanInProgress);
        return responseMap;
    }

    /**
     * OSD_SHARE_ACCESS_MSG is a per-user flag; when it is absent, the share access message counts
     * as not hidden. hideRepositoryMsg sets it to true, and nothing in this class sets it back.
     */
    public Map getRepositoryMsgStatus(User user) {
        try {
            Map responseMap = new HashMap();
            Boolean isRepoMsgHidden = Boolean.FALSE;
            Object repoMsgStatus = SyMUtil.getUserParameter(user.getUserID(), "OSD_SHARE_ACCESS_MSG");
            if (repoMsgStatus != null) {
                isRepoMsgHidden = Boolean.parseBoolean(repoMsgStatus.toString());
            }
            responseMap.put("isRepoMsgHidden", isRepoMsgHidden);
            return responseMap;
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting repository message status...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stores true for the user and reports isRepositoryMsgHidden true without reading the value
     * back. A SyMException from the store becomes a bare WebApplicationException.
     */
    public Map hideRepositoryMsg(User user) {
        try {
            Map responseMap = new HashMap();
            SyMUtil.updateUserParameter(user.getUserID(), "OSD_SHARE_ACCESS_MSG", Boolean.TRUE.toString());
            responseMap.put("isRepoMsgHidden", Boolean.TRUE);
            return responseMap;
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating repository message status...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * A null remoteOfficeID means the local office. Without isCreateRepoStatus, rows with STATUS
     * -1 count too, including image repositories that deleteImageRepository kept with STATUS -1
     * because images or backups still point at them. Passing true excludes those rows.
     */
    public Map getImageRepositoryStatus(Long remoteOfficeID, Boolean isCreateRepoStatus) {
        Map repoStatusMap = new HashMap();
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID != null? remoteOfficeID : OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
        if(isCreateRepoStatus != null && isCreateRepoStatus){
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
        }
        DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
        Boolean isImageRepoCreated = repoDO != null && !repoDO.isEmpty();
        repoStatusMap.put("isImageRepoCreated", isImageRepoCreated);
        return repoStatusMap;
    }

    /**
     * LIBRARY_USE 1 marks the current library, as configureCurrentAutoDriverRepo and
     * addDriverLibrary write it. Unlike getImageRepositoryStatus, a null remoteOfficeID adds no
     * office filter here. The returned repositoryID is then the first configured library found in
     * any office.
     */
    public Map getAutoDriverRepositoryStatus(Long remoteOfficeID) {
        try {
            Map repoStatusMap = new HashMap();
            Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), Integer.valueOf(1), QueryConstants.EQUAL);
            if (remoteOfficeID != null) {
                configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            }
            DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);
            Boolean isAutoDriverRepoConfigured = Boolean.FALSE;
            if (repoDO != null && !repoDO.isEmpty()) {
                isAutoDriverRepoConfigured = Boolean.TRUE;
                repoStatusMap.put("repositoryID", repoDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_ID"));
            }
            repoStatusMap.put("isAutoDriverRepoConfigured", isAutoDriverRepoConfigured);
            return repoStatusMap;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Auto Driver Repo status...", e);
            throw new WebApplicationException();
        }
    }

    public Map getManualDriverRepositoryStatus(Long remoteOfficeID) {
        Map repoStatusMap = new HashMap();
        // In single driver repository mode, a type 2 library also counts as a manual driver
        // repository, so either type satisfies the check; otherwise only type 1 does. A null
        // remoteOfficeID searches every office, and STATUS is not filtered.
        int[] repos = {1};
        if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
            repos = new int[]{2, 1};
        }
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repos, QueryConstants.IN);
        if (remoteOfficeID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
        }
        DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
        Boolean isManualDriverRepoCreated = repoDO != null && !repoDO.isEmpty();
        repoStatusMap.put("isManualDriverRepoCreated", isManualDriverRepoCreated);
        return repoStatusMap;
    }

    /**
     * <code>configureCurrentAutoDriverRepo</code> the method used to mark given share as Driver Repository
     *
     */
    public Map configureCurrentAutoDriverRepo(Long repositoryID, User user) {
        try {
            Map repoStatusMap = new HashMap();
            // In single mode, any share repository can become the current library. An unknown
            // repositoryID falls through and returns an empty response map rather than an error.
            if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
                Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
                DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
                if (repositoryDO != null && !repositoryDO.isEmpty()) {
                    DataObject driverLibraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(criteria);
                    // A DriverLibrary row is created only when the lookup returns an empty,
                    // non-null DataObject. setPrimaryDriverRepository then demotes every other
                    // current library of the same office and marks this repository STORAGE_TYPE 2.
                    if (driverLibraryDO != null && driverLibraryDO.isEmpty()) {
                        addDriverLibrary(repositoryID, repositoryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString());
                    }

                    Long remoteOfficeID = Long.valueOf(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    setPrimaryDriverRepository(remoteOfficeID, repositoryID);
                    repoStatusMap.put("isAutoDriverRepoConfigured", Boolean.TRUE);
                    Row repoRow = repositoryDO.getRow("ShareRepository");
                    Row repoRORow = repositoryDO.getRow("ShareRepoToBranchOfficeRel");
                    // The event is logged after the repository was promoted, using the office read
                    // from the mapping row. A failure inside logRepositoryConfiguredAsPrimaryEvent
                    // is only logged and does not undo the change.
                    logRepositoryConfiguredAsPrimaryEvent(repositoryID, repoRow.get("STORAGE_LOCATION").toString(), Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString()), Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString()), user);
                }
            } else {
                // When Single Driver Repository mode not enabled Global Driver Repository will be Set as Auto Driver Repo
                Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
                repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                // In the other mode, all driver libraries are loaded without a filter. The request
                // is accepted only if the target is among them with STORAGE_TYPE 2; otherwise it
                // fails with OSDREPO0001.
                DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(null);
                if (repoDO != null && !repoDO.isEmpty() && repoDO.getRow("ShareRepository", repositoryCriteria) != null) {
                    // LIBRARY_USE is first set to 0 through DataObject.set, then the row with the
                    // requested LIBRARY_ID is set back to 1. Both changes go out in a single
                    // persistence update.
                    repoDO.set("DriverLibrary", "LIBRARY_USE", 0);

                    Row newRepoRow = repoDO.getRow("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));
                    if (newRepoRow != null) {
                        newRepoRow.set("LIBRARY_USE", 1);
                        repoDO.updateRow(newRepoRow);
                    }
                    SyMUtil.getPersistence().update(repoDO);
                    repoStatusMap.put("isAutoDriverRepoConfigured", Boolean.TRUE);
                    Row repoRow = repoDO.getRow("ShareRepository");
                    Row repoRORow = repoDO.getRow("ShareRepoToBranchOfficeRel");
                    logRepositoryConfiguredAsPrimaryEvent(repositoryID, repoRow.get("STORAGE_LOCATION").toString(), Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString()), Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString()), user);
                } else {
                    throw new APIException("OSDREPO0001");
                }
            }
            return repoStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while configuring Auto Driver Repo...", e);
            throw new WebApplicationException();
        }

    }

    /**
     * Each entry is a drive and its free space, separated by a comma. A single entry is returned
     * as is, even when it is the C drive. Otherwise entries containing C: are skipped and the
     * strictly largest free space wins, with ties keeping the earlier drive: C:\,900 D:\,200
     * E:\,300 gives E:\. An empty list, or one holding only C: or zero free space, gives null.
     */
    public String getDriveWithMoreFreeSpace(ArrayList<String> driveList) {
        String drive = null;
        long maxSpace = 0L;
        long freeSpace = 0;
        if (driveList.size() == 1) {
            return driveList.get(0).split(",")[0];

        }
        for (int i = 0; i < driveList.size(); i++) {
            String[] driveDetails = driveList.get(i).split(",");
            freeSpace = Long.parseLong(driveDetails[1]);
            if (driveDetails[0].contains("C:")) {
                continue;
            }
            if (freeSpace > maxSpace) {
                maxSpace = freeSpace;
                drive = driveDetails[0];
            }
        }
        return drive;

    }

    /**
     * Proposes a fresh folder under folderLocation: OSDImages, then OSDImages-1 up to OSDImages-49
     * while the candidate exists. For example, D:\Repo holding OSDImages and OSDImages-1 gives
     * D:\Repo\OSDImages-2 on a backslash-separator server. After 49 suffixes the loop stops and
     * returns OSDImages-49 even if that folder exists.
     */
    public File getShareFolderPath(String folderLocation) {
        folderLocation = folderLocation + File.separator + "OSDImages";
        File file = new File(folderLocation);
        int postFixFolder = 1;
        while (file.exists() && postFixFolder < 50) {
            file = new File(folderLocation + "-" + postFixFolder++);
        }
        return file;
    }

    /**
     * @description the method used to get the list of share repository
     * <code>getRepositoriesList</code>
     */
    public List<Map> getRepositoriesList(Criteria criteria) throws APIException {
        // Builds one detail map per active ShareRepository row, with the office, mapping and
        // credential rows matched inside the DataObject from getShareRepositoryCredentialDO. A
        // missing credential row is passed as null and leaves out the credential keys. Every
        // failure, including an APIException from getRepositoryDetails, is rethrown as GENERIC0005
        // with the original message.
        List<Map> repositoryList = new ArrayList<>();
        try {
            // Skip repositories whose status is -1
            Criteria activeRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria == null ? activeRepoCriteria : criteria.and(activeRepoCriteria);

            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryCredentialDO(criteria);
            Iterator<Row> repositoryItr = repositoryDO.getRows("ShareRepository");
            while (repositoryItr.hasNext()) {
                Row repositoryRow = repositoryItr.next();
                Row repositoryRORow = repositoryDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), repositoryRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                Row remoteOfficeRow = repositoryDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repositoryRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                Row credentialRow = repositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), repositoryRow.get("SHARE_CREDENTIAL_ID"), QueryConstants.EQUAL));
                repositoryList.add(getRepositoryDetails(repositoryRow, credentialRow, remoteOfficeRow));
            }
            return repositoryList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting repositories...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * @description the method used to get the share repository details
     * <code>getRepositoryDetails</code>
     */
    public Map getRepositoryDetails(Row repositoryRow, Row credentialRow, Row remoteOfficeRow) throws APIException {
        // Turns the rows into the response map used by getRepositoriesList and by
        // getRepositoryDetails(Long). remoteOfficeRow must not be null, while credentialRow may
        // be. A negative REPOSITORY_FREE_SIZE is shown as --; any other value is formatted by
        // SYMClientUtil from bytes. imageCount calls ImagingService only for type 0 repositories,
        // once per image repository in a list.
        if (repositoryRow != null) {
            Map repoDetailsMap = new HashMap();
            Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
            Long remoteOfficeID = Long.parseLong(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString());
            repoDetailsMap.put("repositoryID", repositoryID);
            repoDetailsMap.put("repositoryName", repositoryRow.get("SHARE_REPOSITORY_NAME"));
            repoDetailsMap.put("repositoryPath", repositoryRow.get("STORAGE_LOCATION"));

            repoDetailsMap.put("ipAddress", repositoryRow.get("IP_ADDRESS"));
            repoDetailsMap.put("lastScannedTime", repositoryRow.get("LAST_SCANNED_TIME"));
            repoDetailsMap.put("fqdn", repositoryRow.get("FQDN"));
            repoDetailsMap.put("isRepositoryAvailable", repositoryRow.get("IS_SHARE_AVAILABLE"));
            repoDetailsMap.put("repositoryType", repositoryRow.get("STORAGE_TYPE"));
            Long repoFreeSize = Long.parseLong(repositoryRow.get("REPOSITORY_FREE_SIZE").toString());
            String repoFreeSizeStr = repoFreeSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(repoFreeSize) : "--";
            repoDetailsMap.put("repositoryFreeSpace", repoFreeSizeStr);

            repoDetailsMap.put("remoteOfficeID", remoteOfficeID);
            repoDetailsMap.put("remoteOfficeName", remoteOfficeRow.get("BRANCH_OFFICE_NAME"));
            if (credentialRow != null) {
                repoDetailsMap.put("credentialID", credentialRow.get("CREDENTIAL_ID"));
                repoDetailsMap.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
                repoDetailsMap.put("credentialUserName", credentialRow.get("CRD_USERNAME"));
                repoDetailsMap.put("credentialType", credentialRow.get("CREDENTIAL_TYPE"));
            }
            repoDetailsMap.put("imageCount", Integer.parseInt(repoDetailsMap.get("repositoryType").toString()) == 0 ? new ImagingService().getImagesInRepository(repositoryID, remoteOfficeID).intValue() : 0);
            return repoDetailsMap;
        } else {
            throw new APIException("OSDREPO0002");
        }

    }

    /**
     * Looks up one repository whose STATUS is not -1 and reuses the row-based overload. An unknown
     * repository, or one with STATUS -1, gives OSDREPO0002 as an error response.
     */
    public Map getRepositoryDetails(Long repositoryID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryCredentialDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            return getRepositoryDetails(repositoryDO.getRow("ShareRepository"), repositoryDO.getRow("Credential"), repositoryDO.getRow("BranchOfficeDetails"));
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Repository details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * In single driver repository mode, or when repositoryType is missing, every
     * DRIVER_REPOSITORY_TYPES type is listed together. Otherwise repositoryType must be one of
     * those types, compared by unboxing inside the stream, or the call fails with OSDREPO0002.
     */
    public List<Map> getDriverRepositories(Long remoteOfficeID, Long excludeRepositoryID, Integer repositoryType) {
        try {
            if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled() || repositoryType == null) {
                return getRepositoriesList(RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, remoteOfficeID, excludeRepositoryID);
            } else {
                if (!Arrays.stream(RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES).anyMatch(type -> type == repositoryType)) {
                    throw new APIException("OSDREPO0002");
                }
                return getRepositoriesList(new int[]{repositoryType}, remoteOfficeID, excludeRepositoryID);
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Image repositories are storage type 0. A null remoteOfficeID lists every office, and no
     * repository is excluded.
     */
    public List<Map> getImageRepositories(Long remoteOfficeID) {
        try {
            return getRepositoriesList(new int[]{0}, remoteOfficeID, null);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Builds the type, office and exclusion criteria for getRepositoriesList(Criteria). A null
     * office lists all offices. An excludeRepositoryID of null or -1 excludes nothing, so -1 works
     * as an explicit no-exclusion value.
     */
    public List<Map> getRepositoriesList(int[] repositoryType, Long remoteOfficeID, Long excludeRepositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repositoryType, QueryConstants.IN);
        if (remoteOfficeID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
        }
        if (excludeRepositoryID != null && !excludeRepositoryID.equals(-1L)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), excludeRepositoryID, QueryConstants.NOT_EQUAL));
        }
        return getRepositoriesList(criteria);
    }

    /**
     * Two modes share this entry point. Without resourceID the server checks the repository
     * itself: a local office share is probed now, while a remote office gets a new repository
     * version and an on-demand request. With resourceID the call polls for the agent's answer to
     * sendRepositoryValidationRequest, after checking that the resource exists. An unknown
     * repository, or one with STATUS -1, gives OSDREPO0002.
     */
    public Map validateRepository(Long repositoryID, Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            if (resourceID == null) {
                Map repositoryMap = new HashMap();
                Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                repositoryMap.put("repositoryPath", repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString());
                repositoryMap.put("ipAddress", repositoryDO.getFirstValue("ShareRepository", "IP_ADDRESS").toString());
                repositoryMap.put("fqdn", repositoryDO.getFirstValue("ShareRepository", "FQDN").toString());
                repositoryMap.put("credentialID", repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID"));
                repositoryMap.put("remoteOfficeID", remoteOfficeID);
                if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                    // The map carries no isFilePath or checkWriteAccess key, so validateSharePath
                    // reads both as false. It checks reachability and free space but not write
                    // access, and creates no folder.
                    Map responseMap = validateSharePath(repositoryMap, false);
                    repositoryMap.put("isRepositoryReachable", responseMap.get("isRepositoryReachable"));
                    repositoryMap.put("repositoryFreeSpace", responseMap.get("repositoryFreeSpace"));
                    Boolean isShareAccessible = Boolean.valueOf(responseMap.get("isRepositoryReachable").toString());
                    if (!isShareAccessible) {
                        repositoryMap.put("isCredentialError", responseMap.get("isCredentialError"));
                        repositoryMap.put("isNetworkError", responseMap.get("isNetworkError"));
                        repositoryMap.put("repositoryErrorCode", responseMap.get("repositoryErrorCode"));
                        repositoryMap.put("repositoryRemarks", responseMap.get("repositoryRemarks"));
                        repositoryMap.put("repositoryReadKBurl", responseMap.get("repositoryReadKBurl"));
                    }
                    if (!repositoryDO.isEmpty()) {
                        Row repositoryRow = repositoryDO.getRow("ShareRepository");
                        if (isShareAccessible) {
                            // On success the probed free space, availability and lastShareAccess
                            // host form are stored, using 1 for computer name, 2 for IP address
                            // and 3 for FQDN as validateSharePath assigns them. On failure only
                            // IS_SHARE_AVAILABLE changes, so the last known free space stays in
                            // place.
                            repositoryRow.set("REPOSITORY_FREE_SIZE", responseMap.get("repositoryFreeSpace"));
                            repositoryRow.set("IS_SHARE_AVAILABLE", responseMap.get("isRepositoryReachable").toString());
                            repositoryRow.set("LAST_ACCESS", responseMap.get("lastShareAccess").toString());
                        } else {
                            repositoryRow.set("IS_SHARE_AVAILABLE", false);
                        }
                        // LAST_UPDATE_TIME is refreshed on success and on failure alike.
                        // scanDriverRepositories uses this same column as the threshold for an
                        // incremental driver scan.
                        repositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                        repositoryDO.updateRow(repositoryRow);
                        SyMUtil.getPersistence().update(repositoryDO);
                    }
                    return repositoryMap;
                } else {
                    // The current time in milliseconds becomes the new RORepositoryVersion before
                    // the on-demand request goes out. No reachability data is returned for remote
                    // offices, only isImageRepositoryScanInitiated.
                    OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeID, "RORepositoryVersion", String.valueOf(System.currentTimeMillis()));
                    OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeID);
                    repositoryMap.put("isImageRepositoryScanInitiated", true);
                    return repositoryMap;
                }
            } else {
                // The resource must exist as an OSDResource row, else OSDRESOURCE0001. Its ID keys
                // the cached agent response that getRepositoryValidationStatus reads.
                Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(resourceCriteria);
                if (resourceDO != null && !resourceDO.isEmpty()) {
                    return getRepositoryValidationStatus(repositoryID, resourceID);
                } else {
                    throw new APIException("OSDRESOURCE0001");
                }
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating Repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * It will let the client to identify the share validation response received or not
     * @param repositoryID
     * @param resourceID
     * @return "isRepositoryValidationResponseReceived" -> it will return true when response received
     * @return "isRepositoryReachable" -> it will return true when share accessible
     * @return "repositoryFreeSpace" -> it will return the free space in share
     * @return "isCredentialError" -> it will return true when the error code is a credential error
     * @return "isNetworkError" -> it will return true when the error code is a network error
     * @return "repositoryErrorCode" -> it will return the error code
     * @return "repositoryRemarks" -> it will return the error message
     * @return "repositoryReadKBurl" -> it will return the KB URL for given error code
     */

    private Map getRepositoryValidationStatus(Long repositoryID, Long resourceID) throws APIException {
        try {
            Map responseMap = new HashMap();
            Boolean isRepositoryValidationResponseReceived = false;
            // The agent's reply is cached per resource under SHARE_VALIDATE_RESPONSE_ plus the
            // resource ID, with the same second argument 2 for get and remove. The entry is
            // removed as soon as it is read. Only the first poll after a reply sees it, and later
            // polls report isRepositoryValidationResponseReceived false.
            String cacheName = "SHARE_VALIDATE_RESPONSE_" + resourceID;
            Object shareValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
            if (shareValidationResponse != null) {
                ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
                isRepositoryValidationResponseReceived = true;
                JSONObject shareRepositoryDetails = new JSONObject(shareValidationResponse.toString());
                // A reply STATUS of 0 means unreachable, and any other value means reachable. A
                // reachable reply reports free space after getImageInProgressSizes adjusts it for
                // this repository. An unreachable reply carries the same error classification and
                // KB link keys as validateSharePath.
                Boolean isShareReachable = Integer.parseInt(shareRepositoryDetails.get("STATUS").toString()) != 0;
                if (isShareReachable) {
                    Long repoFreeSpace = Long.parseLong(shareRepositoryDetails.get("REPOSITORY_FREE_SIZE").toString());
                    responseMap.put("repositoryFreeSpace", OSDShareRepository.getInstance().getImageInProgressSizes(repoFreeSpace, repositoryID));
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("IMAGE_CREATOR_SHARE_SUCCESS");
                } else {
                    int errorCode = Integer.parseInt(shareRepositoryDetails.get("SYSTEM_ERROR_CODE").toString());
                    Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                    Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                    responseMap.put("isCredentialError", isCredentialError);
                    responseMap.put("isNetworkError", isNetworkError);
                    responseMap.put("repositoryErrorCode", errorCode);
                    responseMap.put("repositoryRemarks", shareRepositoryDetails.get("OSD_STATUS_MSG").toString());
                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
                    responseMap.put("repositoryReadKBurl", readKBURL);
                    OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(errorCode, "IMAGE_CREATOR_SHARE_ERROR");
                }
                responseMap.put("isRepositoryReachable", isShareReachable);

            }
            responseMap.put("isRepositoryValidationResponseReceived", isRepositoryValidationResponseReceived);
            return responseMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting repository validation response...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Checks that the repository exists with STATUS other than -1, then lets ResourceService
     * validate the resource and send the request. The answer arrives later and is read through
     * validateRepository with the same resource ID; this response only confirms that the request
     * was sent.
     */
    public Map sendRepositoryValidationRequest(Long repositoryID,Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            // Triggering Repository Validation Request
           resourceService.validateAndSendRepositoryRequest(resourceID,repositoryID);
           Map responseMap = new HashMap();
	   responseMap.put("isRepositoryValidationRequestSent", true);
	   return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

	

	/**
	 * Name rules for adding and for checkRepositoryNameAvailability. The name must be present and
	 * non-empty (GENERIC0003), at most 100 characters (OSDREPO0006), not a reserved share name
	 * (OSDREPO0008), and not used by any repository whose STATUS is not -1 (OSDREPO0005). The
	 * method returns TRUE or throws, so it never reports an unavailable name as false.
	 */
	private Boolean validateRepositoryName(String repositoryName, Integer repoType) throws APIException
	{
		if (repositoryName != null && !repositoryName.isEmpty()) 
		{
			if (repositoryName.length() > 100) 
			{
				throw new APIException("OSDREPO0006");
			}
				
			//check for disallowed reserved shares
			if (Arrays.asList(RepositoryServiceConstants.DISALLOWED_SHARE_NAMES).contains(repositoryName.toLowerCase())) {
				// Only the name is lowercased before the lookup, so entries of
				// DISALLOWED_SHARE_NAMES must be stored in lowercase to match.
				throw new APIException("OSDREPO0008", null, new String[] { repositoryName });
			}
			
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), repositoryName, QueryConstants.EQUAL, false);
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL, false));
			// repoType widens through getEquivalentRepositoryTypes. A manual and an automatic
			// driver repository cannot share a name, while an image repository is checked only
			// against other image repositories. A null repoType checks every type.
			if (repoType != null) {
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), getEquivalentRepositoryTypes(repoType).toArray(), QueryConstants.IN));
			}
			// Name must be unique across all customers
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);
			// setSkipCustomerFilter false restores per-customer filtering for later queries on
			// this thread.
			CustomerInfoThreadLocal.setSkipCustomerFilter("false");
			if (!repoDO.isEmpty()) {
				throw new APIException("OSDREPO0005");
			}
			
			return Boolean.TRUE;
		}
		else {
			throw new APIException("GENERIC0003",null, new String[] { "repositoryName" });
		}
	}
	
	private Boolean validateExistingRepositoryPath(String repositoryPath, int repoType, Long remoteOfficeID, String ipAddress, String fqdn) throws APIException 
	{

		if (repositoryPath != null && !repositoryPath.isEmpty())
		{

			String folderPath = repositoryPath.substring(repositoryPath.indexOf("\\", 2));
			String ipSharePath = "\\\\" + ipAddress + folderPath; //NO I18N
			String fqdnSharePath = "\\\\" + fqdn + folderPath; //NO I18N
			String sharePaths[] = {ipSharePath,repositoryPath, fqdnSharePath};
			try
			{
				Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository","STORAGE_LOCATION"),sharePaths,QueryConstants.IN,false);
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), getEquivalentRepositoryTypes(repoType).toArray(), QueryConstants.IN));
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
				DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);
				if (!repoDO.isEmpty())
				{
					throw new APIException("OSDREPO0007", null ,new String[] { repoDO.getFirstValue("ShareRepository","SHARE_REPOSITORY_NAME").toString()});
				}
			}
			catch(DataAccessException e)
			{
				Logger.getLogger("OSDLogger").log(Level.WARNING, "Exception occurred while validating repository path...",e);
				throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
			}
			return Boolean.TRUE;
		}
		else 
		{
			throw new APIException("GENERIC0003",null,new String[]{"repositoryPath"});
		}
		
	}
	
	/**
	 * This is only a syntax check: the path must start with two backslashes and be at least five
	 * characters long, so \\a\b passes. Hosts and folders are checked later by the probe.
	 */
	private Boolean validateSharePath(String sharePath) throws APIException 
	{
		if (sharePath != null && !sharePath.isEmpty())
		{
			if ((sharePath.startsWith("\\\\") && sharePath.length() >= 5))
			{
				return Boolean.TRUE;
			}
			else 
			{
				throw new APIException("OSDREPO0003");
			}
		}
		else 
		{
			throw new APIException("GENERIC0003",null,new String[]{"repositoryPath"});
		}
	}
	
	private boolean validateFolderPath(String modifiedSharePath,String existingSharePath) throws APIException{
			
			String modifiedFolderPath = modifiedSharePath.substring(modifiedSharePath.indexOf("\\", 2)); //NO I18N
			modifiedFolderPath  = modifiedFolderPath.endsWith("\\") ? modifiedFolderPath.substring(0, modifiedFolderPath.length()-1) : modifiedFolderPath;  //NO I18N
			String existingFolderPath = existingSharePath.substring(existingSharePath.indexOf("\\", 2)); //NO I18N
			existingFolderPath  = existingFolderPath.endsWith("\\") ? existingFolderPath.substring(0, existingFolderPath.length()-1) : existingFolderPath; //NO I18N
			if(!modifiedFolderPath.equalsIgnoreCase(existingFolderPath)){
				//Change folder path required
				throw new APIException("OSDREPO0020");
			}
			//Change folder path not required
			return true;
	}
	/**
	 * Probes a share with a stored credential and describes the result in a map; share access
	 * failures come back in the map rather than as exceptions. On success the map holds
	 * lastShareAccess, repositoryFreeSpace and accessAbleSharePath, which is the path variant that
	 * worked. With createDriversFolder, more than AUTO_DRIVER_REPO_SPACE_REQUIRED free space is
	 * also demanded (else OSDREPO0004) and OSDCommonDrivers is created. APIException passes
	 * through, and any other exception becomes GENERIC0005.
	 */
	public Map validateSharePath(Map repositoryMap,Boolean createDriversFolder) throws APIException 
	{
		try
		{
			Map responseMap = new HashMap();
			Boolean isShareReachable = Boolean.TRUE;
			int errorCode = -1;
			String errorMsg = "";
			String sharePath = repositoryMap.get("repositoryPath").toString(); //NO I18N
			Boolean isFilePath = repositoryMap.containsKey("isFilePath")? Boolean.parseBoolean(repositoryMap.get("isFilePath").toString()):Boolean.FALSE; //NO I18N
			Boolean checkWriteAccess = repositoryMap.containsKey("checkWriteAccess")? Boolean.parseBoolean(repositoryMap.get("checkWriteAccess").toString()):Boolean.FALSE; //NO I18N
			Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString()); //NO I18N
			Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
			String userName = credentialDetailsMap.get("userName").toString(); //NO I18N
			String ipAddress = repositoryMap.containsKey("ipAddress") ? repositoryMap.get("ipAddress").toString().trim() : null; //NO I18N
			String fqdn = repositoryMap.containsKey("fqdn") ? repositoryMap.get("fqdn").toString().trim() : null; //NO I18N
			String computerName = null;
			String password = credentialDetailsMap.get("password").toString(); //NO I18N
			String domainName = credentialDetailsMap.get("domainName").toString(); //NO I18N
			Boolean isADDomain = Boolean.parseBoolean(credentialDetailsMap.get("isADDomain").toString()); //NO I18N
			// The folder part starts at the first backslash after the leading two, for example
			// \img for \\srv01\img. It is reused to rebuild the path with the IP address or the
			// FQDN for the retries.
			String folderPath = sharePath.substring(sharePath.indexOf("\\", 2)); 
			if(sharePath.indexOf("\\", 2)== -1) //NO I18N
			{
				computerName =sharePath.substring(sharePath.indexOf("\\\\")+2);    //NO I18N
			}
			else
			{
				computerName =sharePath.substring(sharePath.indexOf("\\\\")+2,sharePath.indexOf("\\", 2));    //NO I18N
			}

			// Workgroup credentials are qualified with the host named in the path, and domain
			// credentials with the domain name. For example, user admin on \\srv01\img gives
			// srv01\admin unless isADDomain is true.
			String userNameWithDomain = (isADDomain)?  (domainName + "\\" + userName) : (computerName + "\\" + userName); //NO I18N
			 
			Map shareAccessResp = isShareAccessible(sharePath, userNameWithDomain, password,isFilePath);
			try
			{
				// On network errors retry through the IP address, then through the FQDN
				if(!Boolean.parseBoolean(shareAccessResp.get("status").toString()) && (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(Integer.parseInt(shareAccessResp.get("errorCode").toString()))) && (ipAddress!=null && !ipAddress.isEmpty())){
					
					// Each retry runs only when the previous attempt failed with a code in
					// NETWORK_ERROR_CODES and the alternative host is known. A credential error on
					// the first attempt ends the chain there.
					String ipSharePath = "\\\\" + ipAddress + folderPath; //NO I18N
					shareAccessResp = isShareAccessible(ipSharePath, userNameWithDomain, password,isFilePath);
				}
				
				if(!Boolean.parseBoolean(shareAccessResp.get("status").toString()) && (Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(Integer.parseInt(shareAccessResp.get("errorCode").toString()))) && (fqdn!=null && !fqdn.isEmpty())){
					
					String fqdnSharePath = "\\\\" + fqdn + folderPath; //NO I18N
					shareAccessResp = isShareAccessible(fqdnSharePath, userNameWithDomain, password,isFilePath);
				}

				// From here on, shareAccessResp is whichever attempt ran last, so the reported
				// error comes from the last host form tried.
				if(!Boolean.parseBoolean(shareAccessResp.get("status").toString()))
				{
					errorCode = Integer.parseInt(shareAccessResp.get("errorCode").toString());
					errorMsg = shareAccessResp.get("errorMsg").toString();
					isShareReachable = Boolean.FALSE;
				}
				String accessAbleSharePath = null;
				if(Boolean.parseBoolean(shareAccessResp.get("status").toString())){
					accessAbleSharePath = shareAccessResp.get("sharePath").toString();
					if ((accessAbleSharePath.contains(computerName)) && (!(computerName.contains("."))))
					{
						responseMap.put("lastShareAccess", 1);
					}
					else if ((ipAddress !=null) && (!(ipAddress.isEmpty())) && (accessAbleSharePath.contains(ipAddress))
							)
					{
						responseMap.put("lastShareAccess", 2);
					}
					else if ((fqdn != null) && (!(fqdn.isEmpty())) && (accessAbleSharePath.contains(fqdn)))
					{
						responseMap.put("lastShareAccess", 3);
					}
					else
					{
						responseMap.put("lastShareAccess", 1);
					}					
				}
								
				if (isShareReachable)
				{
					// Write access is checked only for folders, and only when the caller asks. The
					// image and automatic driver wrappers ask; the manual driver ones do not. The
					// check uses a name made from ShareRepository plus a four-character code from
					// generateRandomCodeForDeplomentTask.
					if( !isFilePath && checkWriteAccess) //NO I18N
					{
						DriverRepositoryHandler.getInstance().CheckWriteAccessOnShareFolder(accessAbleSharePath, computerName, domainName, userName, password, isADDomain, "ShareRepository"+OSDDeploymentUtil.getInstance().generateRandomCodeForDeplomentTask(4), true);  //NO I18N
					}
					
					// File paths skip the free space query and report -1.
					Long repoFreeSpace = -1L;
					if(!isFilePath){
						repoFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(accessAbleSharePath,computerName, domainName, userName, password,isADDomain);
					}
					
					if (createDriversFolder)
					{
						
						// The comparison is inclusive, so free space exactly equal to
						// AUTO_DRIVER_REPO_SPACE_REQUIRED is rejected. OSDREPO0004 propagates to
						// the caller rather than going into the error keys, because the catch
						// below handles only SyMException.
						if (repoFreeSpace <= RepositoryServiceConstants.AUTO_DRIVER_REPO_SPACE_REQUIRED)
						{
							throw new APIException("OSDREPO0004");
						}
						
						// OSDCommonDrivers is the folder that migrateDrivers later measures and
						// moves between automatic driver repositories.
						DriverRepositoryHandler.getInstance().CreateFolderOnShare(accessAbleSharePath,computerName, domainName, userName, password,isADDomain, "OSDCommonDrivers"); //NO I18N
					}
					responseMap.put("repositoryFreeSpace", repoFreeSpace); //NO I18N
					responseMap.put("accessAbleSharePath", accessAbleSharePath); //NO I18N
				}
				
			}
			catch (SyMException e) {
				// A SyMException from the write check, the free space query or the folder creation
				// marks the share unreachable with that error, even though the access probe itself
				// succeeded.
				isShareReachable = Boolean.FALSE;
				errorCode = e.getErrorCode();
				errorMsg = e.getMessage();
			}
			
			if (!isShareReachable)
			{
				
				// A code found in neither CREDENTIAL_ERROR_CODES nor NETWORK_ERROR_CODES leaves
				// both flags false. The KB link comes from getReadKBURLForErrorCode in the
				// REPOSITORY context.
				Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
				responseMap.put("isCredentialError", isCredentialError); //NO I18N
				responseMap.put("isNetworkError", isNetworkError); //NO I18N
				responseMap.put("repositoryErrorCode", errorCode); //NO I18N
				responseMap.put("repositoryRemarks", errorMsg); //NO I18N
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
				responseMap.put("repositoryReadKBurl", readKBURL);
			}
			responseMap.put("isRepositoryReachable", isShareReachable); 
			return responseMap;
		}
		catch(APIException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			Logger.getLogger("OSDLogger").log(Level.WARNING, "Exception occurred while validating repository path...",e); //No I18N
			throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
		}
	}
	
	
	/**
	 * Wraps the native probe so that failures come back as data. The map holds status true on
	 * success, or status false with errorCode and errorMsg on a SyMException. sharePath is set
	 * before the call, so it is present on failure too. Other exception types are not caught here.
	 */
	private Map isShareAccessible(String sharePath,String userNameWithDomain,String password,Boolean isFilePath)
	{
		Map responseMap = new HashMap();
		try {
			responseMap.put("status", true);
			responseMap.put("sharePath", sharePath);
			Boolean isLocked = Boolean.TRUE;
			OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null,userNameWithDomain, password, sharePath, isLocked,isFilePath);
		} catch(SyMException ex){
			responseMap.put("status", false);
			responseMap.put("errorCode", ex.getErrorCode());
			responseMap.put("errorMsg", ex.getMessage());
		}
		return responseMap;
	}
	
	/**
	 * Image repositories are storage type 0 and require write access. An APIException from
	 * addRepository becomes an error response.
	 */
	public Map addImageRepository(Map repositoryMap, User user, Long customerID) 
	{
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return addRepository(repositoryMap, 0, user, customerID );
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	/**
	 * Manual driver repositories are type 1 and skip the write check, because validateSharePath
	 * tests write access only when checkWriteAccess is true.
	 */
	public Map addManualDriverRepository(Map repositoryMap, User user, Long customerID) 
	{
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.FALSE); //NO I18N
			return addRepository(repositoryMap, 1, user, customerID );
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	
	/**
	 * Automatic driver repositories are type 2 with write access required. addRepository also
	 * demands migrateDrivers for them and has validateSharePath create the OSDCommonDrivers
	 * folder.
	 */
	public Map addAutoDriverRepository(Map repositoryMap, User user, Long customerID) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return addRepository(repositoryMap, 2, user, customerID );
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}


	/**
	 * Uses the same flags as addImageRepository, passed to modifyRepository with type 0. Only
	 * local office modifications reach validateSharePath, so the write check does not apply to
	 * remote offices.
	 */
	public Map modifyImageRepository(Long repositoryID, Map repositoryMap, User user) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return modifyRepository(repositoryID, repositoryMap, 0, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}
	/**
	 * Type 1 modification without a write check.
	 */
	public Map modifyManualDriverRepository(Long repositoryID, Map repositoryMap, User user) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.FALSE); //NO I18N
			return modifyRepository(repositoryID, repositoryMap, 1, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

	/**
	 * Type 2 modification with a write check. Unlike add, modify neither creates OSDCommonDrivers
	 * nor migrates drivers.
	 */
	public Map modifyAutoDriverRepository(Long repositoryID, Map repositoryMap, User user) {
		try {
			repositoryMap.put("isFilePath", Boolean.FALSE); //NO I18N
			repositoryMap.put("checkWriteAccess", Boolean.TRUE); //NO I18N
			return modifyRepository(repositoryID, repositoryMap, 2, user);
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}
	}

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

            // Required keys are checked in a fixed order and only the first missing one is
            // reported; a map lacking both credentialID and repositoryName reports credentialID.
            // migrateDrivers is required only for type 2.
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
            // migrateDrivers defaults to false for types 0 and 1. ipAddress and fqdn default to
            // empty strings, which the tracking block below uses to tell how the share was
            // entered.
            migrateDrivers = repositoryMap.containsKey("migrateDrivers") ? Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString()) : false;
            ipAddress = (repositoryMap.get("ipAddress") == null) ? "" : repositoryMap.get("ipAddress").toString().trim();
            fqdn = (repositoryMap.get("fqdn") == null) ? "" : repositoryMap.get("fqdn").toString().trim();

            // All database-side checks run before any share is touched: name, path syntax,
            // duplicate path, credential, then office. A path with no backslash after the host
            // passes validateSharePath(String) but makes the substring in
            // validateExistingRepositoryPath throw, which this method reports as GENERIC0005.
            validateRepositoryName(repositoryName, repoType);
            validateSharePath(repositoryPath);
            validateExistingRepositoryPath(repositoryPath, repoType, remoteOfficeID, ipAddress, fqdn);
            domainService.validateExistingCredential(credentialID);
            remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);

            // These defaults survive only for remote offices. For the local office, responseMap is
            // replaced by the map from validateSharePath. oldRepositoryID then exists only if
            // handleAutoDriverRepoMigration sets it, and remoteOfficeID and migrateDrivers are
            // absent.
            responseMap.put("remoteOfficeID", remoteOfficeID);
            responseMap.put("migrateDrivers", migrateDrivers);
            responseMap.put("oldRepositoryID", lastDriverLibrary);

            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // For automatic driver repositories (type 2), validateSharePath checks free space
                // and creates OSDCommonDrivers before anything is stored.
                responseMap = validateSharePath(repositoryMap, repoType == 2 ? true : false);
                isRepositoryReachable = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
                if (isRepositoryReachable && repoType == 2) {
                    // For type 2 the local office's current library is handled next: drivers may
                    // be moved into the new share and the old library deleted. A failed move turns
                    // the add into unreachable.
                    isRepositoryReachable = handleAutoDriverRepoMigration(repositoryMap, responseMap, user);
                }
                if (!isRepositoryReachable) {
                    // The failure is counted under a type-specific tracking key with the probe's
                    // repositoryErrorCode. Nothing is stored, and the returned map keeps the error
                    // keys with isRepositoryAdded false.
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
                // Remote office shares are not probed from the server. lastShareAccess -1 matches
                // the LAST_ACCESS the new row gets. For type 2, the office's current library
                // becomes the migration source.
                isRepositoryReachable = Boolean.TRUE;
                responseMap.put("lastShareAccess", -1);
                if (repoType == 2) {
                    lastDriverLibrary = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
                    responseMap.put("oldRepositoryID", lastDriverLibrary);
                }
            }

            if (isRepositoryReachable) {
                isRepositoryAdded = addRepository(repositoryName, repositoryPath, repoType, credentialID, remoteOfficeID, ipAddress, fqdn, responseMap, customerID);

                // In single driver repository mode, a new automatic repository becomes the current
                // library of its office. setPrimaryDriverRepository demotes the previous one to a
                // type 1 repository.
                if (repoType == 2 && OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
                    setPrimaryDriverRepository(remoteOfficeID, Long.valueOf(responseMap.get("repositoryID").toString()));
                }

                // Migration needs the flag plus both IDs. A remote office gets a
                // DriverMigrationStatus row and a request. For the local office the files were
                // already moved by handleAutoDriverRepoMigration, so both libraries are rescanned
                // from LONG_ONE, the threshold scanDriverRepositories uses for a full rescan.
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
                // Tracking counts how the share was entered: IP address and FQDN each count when
                // given, and the computer name counts only when neither is given.
                if (!ipAddress.isEmpty()) {
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_IP_COUNT");
                }
                if (!fqdn.isEmpty()) {
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_FQDN_COUNT");
                }
                if (fqdn.isEmpty() && ipAddress.isEmpty()) {
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_COMPUTER_NAME_COUNT");
                }

                // lastShareAccess selects the counter for the host form that worked. Remote
                // offices carry -1, which matches no case and sends an empty counter name.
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
                // The added event is logged only when the row was stored. logRepositoryAddedEvent
                // also notifies the per-type repository listeners.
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

            // All rows go into one DataObject and are written by a single persistence add: the
            // ShareRepository row, its office mapping, and either a DriverRepository row for type
            // 1 or a DriverLibrary row with LIBRARY_USE 1 for type 2.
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
                // Local shares take LAST_ACCESS from the probe and free space from a fresh
                // OSDShareRepository lookup that uses the same credential, IP address and FQDN.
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
            // The mapping and driver rows link to the unsaved ShareRepository row by reusing its
            // SHARE_REPOSITORY_ID value. The ID is read as a Long only after the add has stored
            // the rows.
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

            Long repositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");

            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // Remote offices get a regenerated repository JSON. responseMap still holds the
                // migrateDrivers default put by the public addRepository, so every remote add
                // without migration asks for a type 0 office scan. getRemoteOfficeDriverRepo keeps
                // only driver repository IDs for that request.
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);

                if (responseMap.containsKey("migrateDrivers") && !Boolean.valueOf(responseMap.get("migrateDrivers").toString())) {
                    List<Long> repositoryIDList = new ArrayList<>();
                    repositoryIDList.add(repositoryID);
                    List remoteOfficeDriverRepo = getRemoteOfficeDriverRepo(repositoryIDList);
                    initiateScanForRODriverRepo(remoteOfficeDriverRepo, 0);
                }
            }

            responseMap.put("repositoryID", repositoryID);

            if (repoType != 0 && remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // Local driver repositories are scanned synchronously with threshold 1L before the
                // response returns. Image repositories are not scanned.
                OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, 1L);
            }
            return Boolean.TRUE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding repository...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Runs only for local office type 2 adds, after validateSharePath succeeded and before the new
     * repository row exists. It finds the local office's current library, moves its drivers when
     * migrateDrivers is true, and deletes it when deleteExistDriverLibrary is true. It returns
     * false when the move failed, which stops the add.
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

            Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL);
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(configuredRepoCriteria);

            // Migration requires a current library, else OSDREPO0001. The move goes through
            // migrateDrivers, with the new share as destination and the current library as source.
            if (migrateDrivers) {
                if (repoDO == null || repoDO.isEmpty()) {
                    throw new APIException("OSDREPO0001");
                }
                Row repositoryRow = repoDO.getRow("ShareRepository");
                Long oldRepositoryID = Long.valueOf(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
                String oldRepositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
                String oldRepositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
                Long oldCredentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                int lastAccess = Integer.parseInt(responseMap.get("lastShareAccess").toString());
                String ipAddress = repositoryMap.get("ipAddress") == null ? "" : repositoryMap.get("ipAddress").toString().trim();
                String fqdn = repositoryMap.get("fqdn") == null ? "" : repositoryMap.get("fqdn").toString().trim();

                // Keeps everything from the first backslash after the leading "\\" onward, i.e.
                // the share folder without the host. For "\\host\share\drivers" this gives
                // "\share\drivers", which already begins with the separator after the host.
                String folderPath = repositoryPath.substring(repositoryPath.indexOf("\\", 2));
                // Rebuilds the new path with the host form the new library was reached through:
                // 3 is FQDN, 2 is IP address. Any other value keeps the path that
                // validateSharePath found reachable.
                if (lastAccess == 3) {
                    repositoryPath = "\\\\" + fqdn + folderPath;
                } else if (lastAccess == 2) {
                    repositoryPath = "\\\\" + ipAddress + folderPath;
                }
                //For Automated Driver Repository
                isRepositoryReachable = migrateDrivers(repositoryPath, credentialID, oldRepositoryName, oldRepositoryPath, oldCredentialID, responseMap);
                responseMap.put("oldRepositoryID", oldRepositoryID);
            }
            // Deleting the old library requires any move to have succeeded and
            // deleteExistDriverLibrary to be true. It does not depend on migrateDrivers, so the
            // old library can be deleted without its drivers being moved. This runs before the new
            // repository is stored.
            if (isRepositoryReachable && (repoDO != null && !repoDO.isEmpty()) && repositoryMap.containsKey("deleteExistDriverLibrary") && Boolean.parseBoolean(repositoryMap.get("deleteExistDriverLibrary").toString())) {
                Row repositoryRow = repoDO.getRow("ShareRepository");
                Long oldRepositoryID = Long.valueOf(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
                String oldRepositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
                String oldRepositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
                if (oldRepositoryID != -1L) {
                    Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), oldRepositoryID, QueryConstants.EQUAL);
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
     * Makes primaryDriverRepoID the only current library of an office. Each other LIBRARY_USE 1
     * library there becomes a DriverRepository row with STORAGE_TYPE 1 under the same name and
     * share ID; its DriverLibrary row is deleted and its ShareRepository STORAGE_TYPE set to 1.
     * The target then gets STORAGE_TYPE 2 if it has a library row. A DataAccessException is only
     * logged, so callers cannot tell whether the switch completed.
     */
    private void setPrimaryDriverRepository(Long remoteOfficeID, Long primaryDriverRepoID) {
        try {
            Criteria configuredRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), 1, QueryConstants.EQUAL);
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), primaryDriverRepoID, QueryConstants.NOT_EQUAL));
            configuredRepoCriteria = configuredRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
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

                // The replacement DriverRepository rows are added before the DriverLibrary rows
                // are deleted, so each demoted share already has its DriverRepository row when its
                // library row goes.
                SyMUtil.getPersistence().add(driverRepositoryDO);

                if (!driverLibraryIDs.isEmpty()) {
                    SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), driverLibraryIDs.toArray(), QueryConstants.IN));
                    repoDO.set("ShareRepository", "STORAGE_TYPE", 1);
                    SyMUtil.getPersistence().update(repoDO);
                }
            }
            Criteria currentPrimaryDriverRepo = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), primaryDriverRepoID, QueryConstants.EQUAL);
            DataObject primaryRepoDO = RepositoryUtil.getInstance().getDriverLibraryDO(currentPrimaryDriverRepo);
            // The target is changed only when getDriverLibraryDO finds it, so callers add the
            // DriverLibrary row first, as configureCurrentAutoDriverRepo and
            // addDriverLibraryAndSetPrimaryRepo do. The following delete removes a
            // DriverRepository row whose DRIVER_REPOSITORY_ID equals the target ID.
            if (primaryRepoDO != null && !primaryRepoDO.isEmpty()) {
                primaryRepoDO.set("ShareRepository", "STORAGE_TYPE", 2);
                SyMUtil.getPersistence().update(primaryRepoDO);
            }
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DriverRepository", "DRIVER_REPOSITORY_ID"), primaryDriverRepoID, QueryConstants.EQUAL));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred in setPrimaryDriverRepository", e);
        }
    }

    /**
     * Records a driver migration request from the source driver library to the newly added remote office repository.
     * @param remoteOfficeID - Remote office ID.
     * @param responseMap - Response of the repository addition, holding the new repository ID
     * @param sourceDriverLibrary - Source driver repository ID, -1 when no migration is needed
     * @param user - User.
     * @return Driver migration ID, -1 when no migration was initiated
     */
    private Long initiateDriverMigrationForRO(Long remoteOfficeID, Map responseMap, Long sourceDriverLibrary, User user) {
        Long driverMigrationID = -1L;
        try {
            // A source of -1, or a responseMap without repositoryID, records nothing and returns
            // -1. deleteAutoDriverRepository passes its request map here, so repositoryID is then
            // the target the client chose.
            if (!sourceDriverLibrary.equals(-1L) && responseMap.containsKey("repositoryID")) {
                DataObject driverMigrationStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row driverMigrationStatusRow = new Row("DriverMigrationStatus");
                driverMigrationStatusRow.set("SOURCE_SHARE_REPOSITORY_ID", sourceDriverLibrary);
                driverMigrationStatusRow.set("DESTINATION_SHARE_REPOSITORY_ID", Long.valueOf(responseMap.get("repositoryID").toString()));
                driverMigrationStatusRow.set("STATUS", -1);
                driverMigrationStatusRow.set("REMARKS", I18N.getMsg("osd.repository.driver.MIGRATION_INITIATING", new Object[0]));
                driverMigrationStatusRow.set("INITIATED_TIME", System.currentTimeMillis());
                driverMigrationStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                driverMigrationStatusRow.set("USER_ID", user.getUserID());
                driverMigrationStatusDO.addRow(driverMigrationStatusRow);
                // The generated DRIVER_MIGRATION_STATUS_ID is read from the DataObject returned by
                // add. Clients pass it to getDriverMigrationStatus, which deletes the source once
                // this row's STATUS becomes 1.
                driverMigrationID = Long.valueOf(SyMUtil.getPersistence().add(driverMigrationStatusDO).getFirstValue("DriverMigrationStatus", "DRIVER_MIGRATION_STATUS_ID").toString());

                Map<String, Long> migrateRequest = new HashMap<>();
                migrateRequest.put("SOURCE_REPOSITORY_ID", sourceDriverLibrary);
                migrateRequest.put("DESTINATION_REPOSITORY_ID", Long.valueOf(responseMap.get("repositoryID").toString()));
                migrateRequest.put("DRIVER_MIGRATION_ID", driverMigrationID);

                // Once the row exists, the destination gets the initiating remark, the timeout
                // scheduler is started for the source with argument 4, and the request is saved
                // for the office. Any exception is only logged, and the method returns whatever ID
                // it had reached.
                OSDDriverRemoteRepositoryUtil.getInstance().updateDriverRepositoryRemarks(Long.valueOf(responseMap.get("repositoryID").toString()), null, I18N.getMsg("osd.repository.driver.MIGRATION_INITIATING", new Object[0]));
                OSDUtil.getInstance().invokeEventTimeoutScheduler(Collections.singletonList(sourceDriverLibrary), 4);
                OSDDriverRemoteRepositoryUtil.getInstance().saveDriverScanAndMigrateRequest(remoteOfficeID, null, migrateRequest, -1);
            }
        } catch (Exception e) {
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
            // The name cannot be modified here. Only path, credential and office are required,
            // checked in that order.
            String missingParam = !repositoryMap.containsKey("repositoryPath") ? "repositoryPath" : !repositoryMap.containsKey("credentialID") ? "credentialID" : !repositoryMap.containsKey("remoteOfficeID") ? "remoteOfficeID" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            Map responseMap = new HashMap();
            Boolean isRepositoryModified = Boolean.FALSE;
            Boolean isRepositoryReachable = Boolean.FALSE;

            String repositoryPath = repositoryMap.get("repositoryPath").toString().trim();
            String ipAddress = repositoryMap.get("ipAddress") == null ? "" : repositoryMap.get("ipAddress").toString().trim();
            String computerName = repositoryMap.get("computerName") == null ? "" : repositoryMap.get("computerName").toString().trim();
            String fqdn = repositoryMap.get("fqdn") == null ? "" : repositoryMap.get("fqdn").toString().trim();
            Long credentialID = Long.parseLong(repositoryMap.get("credentialID").toString());
            Long remoteOfficeID = Long.parseLong(repositoryMap.get("remoteOfficeID").toString());
            Boolean validateMissingFiles = repositoryMap.get("validateMissingFiles") == null ? Boolean.FALSE : Boolean.parseBoolean(repositoryMap.get("validateMissingFiles").toString());

            // All checks run before any probe: path syntax, credential, office, a repository
            // present with STATUS other than -1, and an unchanged folder part relative to the
            // stored STORAGE_LOCATION.
            validateSharePath(repositoryPath);
            domainService.validateExistingCredential(credentialID);
            remoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
            validateExistingRepository(repositoryID);

            String exisitingSharePath = OSDShareRepository.getInstance().getStorageLocation(repositoryID);
            validateFolderPath(repositoryPath, exisitingSharePath);

            // Only local office shares are probed. Remote offices are treated as reachable, with
            // the given path as the accessible path and lastShareAccess 1.
            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                responseMap = validateSharePath(repositoryMap, Boolean.FALSE);
                isRepositoryReachable = Boolean.parseBoolean(responseMap.get("isRepositoryReachable").toString());
            } else {
                isRepositoryReachable = Boolean.TRUE;
                responseMap.put("accessAbleSharePath", repositoryPath);
                responseMap.put("lastShareAccess", 1);
            }
            if (isRepositoryReachable) {
                // checkDuplicateRepository compares the new path, computer name, IP address and
                // FQDN with the other repositories before anything is written.
                OSDShareRepository.getInstance().checkDuplicateRepository(repositoryID, repositoryPath, computerName, ipAddress, fqdn, remoteOfficeID);
                // With validateMissingFiles, the stored image files are looked up under the
                // accessible path. If any are missing, the method returns their list at once,
                // without modifying the row or logging an event.
                if (validateMissingFiles) {
                    responseMap.put("isImageFilesMissing", false);
                    ArrayList<String> missingImageFiles = OSDShareRepository.getInstance().getMissingFiles(repositoryID, responseMap.get("accessAbleSharePath").toString(), credentialID);
                    if (!missingImageFiles.isEmpty()) {
                        responseMap.put("isImageFilesMissing", true);
                        responseMap.put("imageFilesMissingList", missingImageFiles);
                        return responseMap;
                    }
                }
                // lastShareAccess comes from the probe for local offices and is the 1 set above
                // for remote ones.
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
     * Existence check used by modifyRepository; a repository with STATUS -1 counts as absent.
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

    /**
     * Writes a modification only for a repository that matches the ID, an equivalent storage type
     * and the office given in the request. A repository mapped to another office, or of an
     * unrelated type, gives OSDREPO0002.
     */
    private Boolean modifyRepository(Long repositoryID, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, String ipAddress, String fqdn, String lastAccess) throws APIException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));

            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), getEquivalentRepositoryTypes(repoType).toArray(), QueryConstants.IN));

            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            // The old LAST_UPDATE_TIME is kept before it is overwritten, because it becomes the
            // threshold for the local driver rescan at the end.
            Long lastUpdatedTime = Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
            repositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);

            if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                repositoryRow.set("REPOSITORY_FREE_SIZE", OSDShareRepository.getInstance().getShareFreeSpace(repositoryPath, credentialID, ipAddress, fqdn));
                repositoryRow.set("IS_SHARE_AVAILABLE", true);
                repositoryRow.set("LAST_ACCESS", lastAccess);
            } else {
                // Remote office repositories go back to unavailable with STATUS -2, as on add.
                // Their LAST_ACCESS and free space keep the old values.
                repositoryRow.set("IS_SHARE_AVAILABLE", false);
                repositoryRow.set("STATUS", -2);
            }

            String oldIpAddress = repositoryRow.get("IP_ADDRESS").toString();
            String oldFQDN = repositoryRow.get("FQDN").toString();

            //ME Tracking code start
            String oldSharePath = repositoryRow.get("STORAGE_LOCATION").toString();
            String oldComputerName;
            // Host names are cut from the old and new paths the same way validateSharePath does,
            // for tracking only. \\srv01\img gives srv01, and a path with no further backslash
            // uses everything after the leading two.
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

            // The computer name counter rises when the old host was written as the stored FQDN or
            // IP address and the new host matches neither the new IP address nor the new FQDN. The
            // IP and FQDN counters rise when that value was empty before and is set now.
            if ((oldComputerName.equalsIgnoreCase(oldFQDN) || oldComputerName.equalsIgnoreCase(oldIpAddress)) && !computerName.equalsIgnoreCase(ipAddress) && !computerName.equalsIgnoreCase(fqdn)) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_COMPUTER_NAME_COUNT");
            }

            if (oldIpAddress.isEmpty() && !ipAddress.isEmpty()) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_IP_COUNT");
            }

            if (oldFQDN.isEmpty() && !fqdn.isEmpty()) {
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("SHARE_WITH_FQDN_COUNT");
            }

            //ME Tracking code end


            repositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
            // IP_ADDRESS, FQDN and STORAGE_LOCATION are replaced with the request values, so blank
            // optional fields clear the stored ones.
            repositoryRow.set("IP_ADDRESS", ipAddress);
            repositoryRow.set("FQDN", fqdn);
            repositoryRow.set("STORAGE_LOCATION", repositoryPath);
            repositoryDO.updateRow(repositoryRow);
            SyMUtil.getPersistence().update(repositoryDO);
            // Remote offices get a regenerated repository JSON and, for driver repositories, an
            // incremental (type 1) office scan. Local driver repositories are rescanned from the
            // previous LAST_UPDATE_TIME.
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
                List<Long> repositoryIDList = new ArrayList<>();
                repositoryIDList.add(repositoryID);
                List remoteOfficeDriverRepo = getRemoteOfficeDriverRepo(repositoryIDList);
                initiateScanForRODriverRepo(remoteOfficeDriverRepo, 1);
            }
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

            // Deletion is refused in this order: images counted by ImagingService (OSDREPO0014
            // with the count), image creation in progress, replication in progress (remote offices
            // only), USMT backups counted (OSDREPO0017), then backup creation in progress.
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

            // The raw ImageDetails and USMTBackupDetails lookups decide whether the row is removed
            // or kept with STATUS -1. The STATUS != -1 filters elsewhere in this class then hide a
            // kept row.
            if (imagesDO.isEmpty() && backupDO.isEmpty()) {
                repositoryDO.deleteRow(repositoryRow);
            } else {
                repositoryRow.set("STATUS", -1);
                repositoryDO.updateRow(repositoryRow);
            }

            SyMUtil.getPersistence().update(repositoryDO);

            // Remote offices get a regenerated repository JSON whether the row was removed or
            // kept.
            if (!isLocalOffice) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
            }

            logRepositoryDeletedEvent(repositoryName, repositoryPath, 0, user);
            responseMap.put("isRepositoryDeleted", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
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
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL));

            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }

            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
            String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();

            Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());

            // Only type 1 repositories reach this point, and the row is removed outright. For a
            // remote office, the JSON is regenerated and processRemoteOfficeDriverScanRequest
            // receives the deleted ID.
            repositoryDO.deleteRow(repositoryRow);

            SyMUtil.getPersistence().update(repositoryDO);

            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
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

    
    /**
     * Updates both repositories as the drivers gets moved and updated in driver table
     * @param sourceRepositoryID automatic driver repository to delete
     * @param repositoryMap request holding "migrateDrivers" and the target "repositoryID"
     * @param user user performing the deletion
     * @return deletion and driver migration status
     */
    public Map deleteAutoDriverRepository (Long sourceRepositoryID, Map repositoryMap, User user) {
        try {
            Map responseMap = new HashMap();
            Boolean isRepositoryDeleted = Boolean.FALSE;
            
            Boolean isDriverMigrated = Boolean.FALSE;
            Boolean isDriverMigrationRequestSent = Boolean.FALSE;
            Long driverMigrationID = -1L;
            
            //Get repository details of current repository to be deleted
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), sourceRepositoryID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2, QueryConstants.EQUAL));
            // The source must be a type 2 repository found through getDriverLibraryDO, otherwise
            // OSDREPO0002.
            DataObject repositoryDO = RepositoryUtil.getInstance().getDriverLibraryDO(criteria);
            
            // If repository object is empty
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            
            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            Row branchOfficeRow = repositoryDO.getRow("ShareRepoToBranchOfficeRel");
            
            if (!repositoryMap.containsKey("migrateDrivers")) {
                throw new APIException("GENERIC0003", null, new String[] {"migrateDrivers"});
            }

            Boolean migrateDrivers = Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString());
            
            // Without migration the deletion goes ahead at once, both flags become true, and no
            // files are moved. With migration, the target repositoryID is required.
            if(!migrateDrivers) {
                isDriverMigrated = isRepositoryDeleted = !migrateDrivers;  //Both same in this scenario.
            }
            else if(!repositoryMap.containsKey("repositoryID")) {
                throw new APIException("GENERIC0003", null, new String[] {"repositoryID"});
            }
            
            String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
            String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
            Long credentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
            Long remoteOfficeID = Long.parseLong(branchOfficeRow.get("BRANCH_OFFICE_ID").toString());
            Boolean isLocalOffice = remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE);

            //Get repository details of selected repository to move drivers to
            Long targetRepositoryID = repositoryMap.get("repositoryID") != null ? Long.parseLong((repositoryMap.get("repositoryID").toString())) : -1L;

            //Get repository details
            Criteria oldRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), targetRepositoryID, 0);
            // The target is matched among driver repository types with any STATUS. When found, it
            // must belong to the same office, else OSDREPO0002. The variables named oldRepository*
            // below hold this target, not the repository being deleted.
            oldRepoCriteria = oldRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
            DataObject oldRepositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(oldRepoCriteria);
            
            if(!oldRepositoryDO.isEmpty()) {
                Row branchOfficeRowDetails = oldRepositoryDO.getRow("ShareRepoToBranchOfficeRel");
                Long target_remoteOfficeID = Long.parseLong(branchOfficeRowDetails.get("BRANCH_OFFICE_ID").toString());

                if(!remoteOfficeID.equals(target_remoteOfficeID)) {
                    // throw error since both the repositories are not pointing to same remote office
                    throw new APIException("OSDREPO0002");
                }
            }

            //Repository deleted then migrate drivers from old repository to new repository...
            if(migrateDrivers) {
                if(oldRepositoryDO.isEmpty()) {
                    // throw error since old repository being moved driver to is already deleted
                    throw new APIException("OSDREPO0002");
                }
                else {
                   
                    // A remote office only records a migration request. isRepositoryDeleted stays
                    // false, and getDriverMigrationStatus deletes the source once the migration
                    // row reaches STATUS 1. The request map is passed as responseMap, so
                    // initiateDriverMigrationForRO reads the target from repositoryID.
                    if(!isLocalOffice) {
                        // If source repository delete from RO side is followed by move drivers to primary repository then a driver migration needs to be initiated
                        driverMigrationID=initiateDriverMigrationForRO(remoteOfficeID, repositoryMap, sourceRepositoryID, user);
                        isDriverMigrationRequestSent=!isDriverMigrationRequestSent;
                    }
                    else {
                        // A local migration moves OSDCommonDrivers from this repository's share
                        // into the target. The destination arguments are the target's path and
                        // credential, the source arguments this repository's. Only a successful
                        // move lets the deletion proceed.
                        Row oldRepositoryRow = oldRepositoryDO.getRow("ShareRepository");
                        String oldRepositoryPath = oldRepositoryRow.get("STORAGE_LOCATION").toString();
                        Long oldCredentialID = Long.parseLong(oldRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());

                        //Migrate drivers from source repository to destination repository
                        isDriverMigrated=isRepositoryDeleted=migrateDrivers(oldRepositoryPath, oldCredentialID, repositoryName, repositoryPath, credentialID, responseMap);
                    }
                }
            }

            //Repository deleted then update the driverInfo table as well
            if(isRepositoryDeleted) {
                // Promoting the target also demotes the source, because setPrimaryDriverRepository
                // converts every other current library of the office. The source row is removed
                // afterwards. Without migration, targetRepositoryID may be -1, and then nothing is
                // promoted.
                addDriverLibraryAndSetPrimaryRepo(remoteOfficeID, targetRepositoryID);

                //Delete the row and update
                repositoryDO.deleteRow(repositoryRow);
                SyMUtil.getPersistence().update(repositoryDO);
                
                //Change the repository.json file in web-server if delete repo flag is set and switch local database to moved repository
                if(!isLocalOffice){
                    OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
                    //Sending driver request to ROs
                    Set<Long> driverRepositoryIDs = new HashSet(Arrays.asList(targetRepositoryID));
                    // Remote offices get a new repository JSON and a driver scan request for the
                    // target. A local target that received drivers is rescanned in full from
                    // LONG_ONE.
                    OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverScanRequest(remoteOfficeID, driverRepositoryIDs);

                }
                else if(migrateDrivers) {
                    OSDDriverRepository.getInstance().updateDriversInDB(targetRepositoryID, OSDConstants.LONG_ONE);
                }

                //Event...
                logRepositoryDeletedEvent(repositoryName, repositoryPath, 2, user);
            }

            //Response
            responseMap.put("isRepositoryDeleted", isRepositoryDeleted);
            responseMap.put("driverMigrationID", driverMigrationID);
            responseMap.put("isDriverMigrated", isDriverMigrated);
            responseMap.put("isDriverMigrationRequestSent", isDriverMigrationRequestSent);

            return responseMap;
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while deleting Automatic Driver repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Moves the OSDCommonDrivers folder from the source share (the old* arguments) to the
     * destination (repositoryPath, credentialID). It returns true only after the move ran. Each
     * side's credential is qualified with its domain or its own host, as in validateSharePath.
     * Access and native errors are written into responseMap with the usual error keys rather than
     * thrown.
     */
    private Boolean migrateDrivers(String repositoryPath, Long credentialID, String oldRepositoryName, String oldRepositoryPath, Long oldCredentialID, Map responseMap) throws APIException {
        Boolean isRepositoryReachable = Boolean.FALSE;
        try {
            // Get old repository credential details..
            Map oldCredentialDetailsMap = domainService.getCredentialDetails(oldCredentialID);
            String oldRepoUserName = oldCredentialDetailsMap.get("userName").toString();
            String oldRepoPassword = oldCredentialDetailsMap.get("password").toString();
            String oldRepoDomainName = oldCredentialDetailsMap.get("domainName").toString();
            Boolean oldRepoISADDomain = Boolean.parseBoolean(oldCredentialDetailsMap.get("isADDomain").toString());
            String oldRepoComputerName;
            // compute the computer Name from the repository path for eg: \\repo-host.example\DriverShare
            if (oldRepositoryPath.indexOf("\\", 2) == -1) {
                oldRepoComputerName = oldRepositoryPath.substring(oldRepositoryPath.indexOf("\\\\") + 2);
            } else {
                oldRepoComputerName = oldRepositoryPath.substring(oldRepositoryPath.indexOf("\\\\") + 2, oldRepositoryPath.indexOf("\\", 2));
            }
            String oldRepoUserNameWithDomain = oldRepoISADDomain ? (oldRepoDomainName + "\\" + oldRepoUserName) : (oldRepoComputerName + "\\" + oldRepoUserName);
            
            // The source is probed and measured first. If either step fails, the destination is
            // never touched and the remark names the source repository.
            Long oldRepositorySize=0L;
            //check old repository accessible
            try {
                OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, oldRepoUserNameWithDomain, oldRepoPassword, oldRepositoryPath, Boolean.TRUE, Boolean.FALSE);
                //Get old repository size
                oldRepositorySize=DriverRepositoryHandler.getInstance().GetShareFolderSize(oldRepositoryPath+"\\"+"OSDCommonDrivers",oldRepoComputerName, oldRepoDomainName, oldRepoUserName, oldRepoPassword, oldRepoISADDomain);
                isRepositoryReachable = Boolean.TRUE;
            } 
            catch (SyMException e) {
                int errorCode = e.getErrorCode();
                Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;
                Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;

                responseMap.put("isCredentialError", isCredentialError);
                responseMap.put("isNetworkError", isNetworkError);
                responseMap.put("repositoryErrorCode", errorCode);
                responseMap.put("repositoryRemarks", I18N.getMsg("osd.drivers.library.UNABLE_TO_MIGRATE_DRIVERS", new Object[]{oldRepositoryName})+" - "+e.getMessage());

                String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
                responseMap.put("repositoryReadKBurl", readKBURL);
            } 
            if(isRepositoryReachable) {
                // Get credential details...
                Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
                String userName = credentialDetailsMap.get("userName").toString();
                String password = credentialDetailsMap.get("password").toString();
                String domainName = credentialDetailsMap.get("domainName").toString();
                Boolean isADDomain = Boolean.parseBoolean(credentialDetailsMap.get("isADDomain").toString());
                String computerName = null;
                // compute the computer Name from the repository path for eg: \\repo-host.example\DriverShare
                if (repositoryPath.indexOf("\\", 2) == -1) {
                    computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2);
                } 
                else {
                    computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2, repositoryPath.indexOf("\\", 2));
                }
                String userNameWithDomain = isADDomain ? (domainName + "\\" + userName) : (computerName + "\\" + userName);

                try {
                    //check repository accessible
                    OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password,repositoryPath, Boolean.TRUE, Boolean.FALSE);
                    // Free space is read before OSDCommonDrivers is created on the destination,
                    // and the folder is created before the space check below. A failed check
                    // therefore leaves that folder in place.
                    Long repoFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(repositoryPath, computerName, domainName, userName, password, isADDomain);
                    //creating  new folder to move old folder to new location
                    DriverRepositoryHandler.getInstance().CreateFolderOnShare(repositoryPath, computerName, domainName, userName, password, isADDomain,"OSDCommonDrivers");

                    //check for disk space before moving the drivers
                    if(repoFreeSpace>oldRepositorySize) {
                        DriverRepositoryHandler.getInstance().MoveDirectory(oldRepositoryPath+ "\\" + "OSDCommonDrivers", oldRepoComputerName, oldRepoDomainName, oldRepoUserName, oldRepoPassword, oldRepoISADDomain,repositoryPath+ "\\" + "OSDCommonDrivers", computerName, domainName, userName, password, isADDomain);
                        isRepositoryReachable = Boolean.TRUE;
                    }
                    else {
                        //Move Drivers to new driverrepo failed, disk space low so throw exception.
                        throw new APIException("OSDREPO0004");
                    }
                } 
                catch (SyMException e) {
                    isRepositoryReachable = Boolean.FALSE;
                    int errorCode = e.getErrorCode();
                    Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;
                    Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;

                    responseMap.put("isCredentialError", isCredentialError);
                    responseMap.put("isNetworkError", isNetworkError);
                    responseMap.put("repositoryErrorCode", errorCode);
                    responseMap.put("repositoryRemarks", e.getMessage());

                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
                    responseMap.put("repositoryReadKBurl", readKBURL);
                } 
                catch (Exception e) {
                    isRepositoryReachable = Boolean.FALSE;
                    responseMap.put("repositoryRemarks", e.getMessage());
                }
            }
        }
        catch(APIException e) {
            throw e;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while migrating drivers from repository...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
        }
        
        return isRepositoryReachable;
    }

    /**
     * Reports the image count and the progress flags that deleteImageRepository checks: image
     * creation, replication (remote offices only) and USMT backup creation. STATUS is not
     * filtered, so a repository kept with STATUS -1 can still be queried.
     */
    public Map getImagesInRepository(Long repositoryID) {
        try {
            Map responseMap = new HashMap();
            
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            
            // If repository object is empty
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            
            ImagingService imagingService = new ImagingService();
            USMTBackupService usmtBackUpService = new USMTBackupService();
            Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            
            responseMap.put("imageCount", imagingService.getImagesInRepository(repositoryID, remoteOfficeID));
            responseMap.put("isImageCreationInProgress", imagingService.isImageCreationProgressInRepository(repositoryID));
            responseMap.put("isImageReplicationInProgress", !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) ? imagingService.isImageReplicationProgressInRepository(repositoryID) : Boolean.FALSE);
            responseMap.put("isUSMTCreationInProgress", usmtBackUpService.isBackupCreationProgressInRepository(repositoryID));
            
            return responseMap;
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while getting images in repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds the added event for the repository type, then notifies the tracking listeners.
     * Credential and office names are read from the database. Argument order differs by type:
     * manual repositories put the office before the path, and automatic ones leave the office out,
     * so each i18n key must match its own order. A DataAccessException is only logged and does not
     * undo the add.
     */
    private void logRepositoryAddedEvent(Long repositoryID, String repositoryName, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            Object i18nArgs = null; 
            String credentialName = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
            String remoteOfficeName = SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

            switch (repoType) {
                case 0:
                    eventCode = 10008;
                    i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
                    i18nArgs = repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName;
                    break;
                case 1:
                    eventCode = 10010;
                    i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_CREATED_EVENT";
                    i18nArgs = repositoryName+"@@@"+remoteOfficeName+"@@@"+repositoryPath+"@@@"+credentialName;
                    break;
                case 2:
                    eventCode = 10012;
                    i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CREATED";
                    i18nArgs = repositoryName+"@@@"+repositoryPath+"@@@"+credentialName;
                    break;
            }
            
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
            
            // Image repositories notify the per-office listener. Both driver types share one
            // listener, with a flag telling manual (type 1) from automatic, plus the new
            // repository ID.
            switch (repoType) {
                case 0:
                    OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(remoteOfficeID);
                    break;
                case 1:
                case 2:
                    OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener((repoType==1), false, repositoryID, 0);
                    break;
                default:
                    break;
            }
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Repository created event...", e);
        }
    }
    /**
     * Reads the repository name from the database after the update, because modify requests carry
     * no name. All three types use the same argument order: name, path, office, credential.
     */
    private void logRepositoryModifiedEvent(Long repositoryID, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            Object i18nArgs = null;
            String repositoryName = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL)).getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();
            String credentialName = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
            String remoteOfficeName = SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

            switch (repoType) {
                case 0:
                    eventCode = 10009;
                    i18nKey = "osd.repository.share.IMAGE_REPO_MODIFIED_EVENT";
                    i18nArgs = repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName;
                    break;
                case 1:
                    eventCode = 10011;
                    i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_MODIFIED_EVENT";
                    i18nArgs = repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName;
                    break;
                case 2:
                    eventCode = 10013;
                    i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_MODIFIED";
                    i18nArgs = repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName;
                    break;
            }
            
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Repository modified event...", e);
        }
    }
    /**
     * Takes name and path as arguments because every caller invokes it after the row is gone. Any
     * exception is only logged.
     */
    private void logRepositoryDeletedEvent(String repositoryName, String repositoryPath, int repoType, User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            Object i18nArgs = null;

            switch(repoType) {
                case 0:
                    eventCode = 10028;
                    i18nKey = "osd.repository.share.IMAGE_REPO_DELETED_EVENT";
                    i18nArgs = repositoryName + "@@@" + repositoryPath;
                    break;
                case 1:
                    eventCode = 10031;
                    i18nKey = "osd.repository.driver.MANUAL_REPO_DELETED_EVENT";
                    i18nArgs = repositoryName + "@@@" + repositoryPath;
                    break;
                case 2:
                    eventCode = 10014;
                    i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED";
                    i18nArgs = repositoryName + "@@@" + repositoryPath;
                    break;
            }
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while logging Repository deleted event...", e);
        }
    }

    /**
     * The event arguments are the repository name and path. It reuses event code 10013, which
     * logRepositoryModifiedEvent uses for automatic driver repositories, with its own i18n key. A
     * credential or office that cannot be found ends the method in the catch, and no event is
     * logged.
     */
    private void logRepositoryConfiguredAsPrimaryEvent(
            Long repositoryID,
            String repositoryPath,
            Long credentialID,
            Long remoteOfficeID,
            User user) {
        try {
            String repositoryName = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL)).getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();

            SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();

            SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

            Object i18nArgs = repositoryName + "@@@" + repositoryPath;
            int eventCode = 10013;
            String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CONFIGURED_AS_CURRENT_LOCATION";
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while log Repository Configured As Primary Event...",e);
        }
    }

    /**
     * Suggests a local folder for a server-created share: the drive chosen by
     * getDriveWithMoreFreeSpace plus OSDRepository, so E:\ gives E:\OSDRepository.
     * isDriverRepositoryExist tells the client whether an enabled repository of the driver library
     * storage type already exists.
     */
    public Map getCreateShareLocation() {
        Map responseMap = new HashMap();
        Criteria automaticDriverCri=new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, QueryConstants.EQUAL);
            automaticDriverCri = automaticDriverCri.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, QueryConstants.EQUAL));
        DataObject driverRepoExist = RepositoryUtil.getInstance().getShareRepositoryDO(automaticDriverCri);
        responseMap.put("isDriverRepositoryExist",!driverRepoExist.isEmpty());
        String drive = null;
        try {
            ArrayList<String> driveList = OSDWinAccessProvider.getInstance().getLocalDriveList();
            drive = getDriveWithMoreFreeSpace(driveList);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING,"SymException while fetching drive List, setting default C drive ", e);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in getting server share location", e);
        }
        //Fall back to the C drive when no drive could be determined
        if (drive == null) {
            drive = "C:\\";
        }
        drive = drive + "OSDRepository";
        responseMap.put("createShareLocation", drive);
        return responseMap;
    }

    /**
     * Creates a network share on the server itself and registers it as a local image repository,
     * and optionally also as the automatic driver repository. The name is validated before any
     * folder or share is created. The folder is a fresh OSDImages folder under
     * createShareLocation, checked by validateLocalPathForRepositoryCreation and whitelisted. The
     * share is added through addRepository with the server's computer name, IP address and FQDN.
     */
    public Map createShareInServer(User user,Map createShareMap,Long customerID) {
        Map createShareResp = new HashMap();
        try{
            if(createShareMap.isEmpty()) {
                 throw APIException.noDataAvailable();
            }
            String missingParam=!createShareMap.containsKey("repositoryName")?"repositoryName":!createShareMap.containsKey("credentialID")?"credentialID":!createShareMap.containsKey("createShareLocation")?"createShareLocation":null;
            if(missingParam!= null){
                throw new APIException("GENERIC0003",null,new String[]{missingParam});
            }
            commonService.trimValues(createShareMap,new String[]{"repositoryName","createShareLocation"});

            String repoName = createShareMap.get("repositoryName").toString().trim();
            validateRepositoryName(repoName,0);
            String shareLocation = createShareMap.get("createShareLocation").toString().trim();
            Long credentialId = Long.parseLong(createShareMap.get("credentialID").toString());
            boolean configureDriverRepo=false;
            if(createShareMap.get("configureDriverRepo")!=null) {
                configureDriverRepo = Boolean.parseBoolean(createShareMap.get("configureDriverRepo").toString());
            }
            File folderPath = getShareFolderPath(shareLocation);
            String folderLocation = folderPath.toString(); // To remove trailing slashes
            validateLocalPathForRepositoryCreation(folderLocation);
            OSDUtil.getInstance().whiteListPath(folderPath, shareLocation);
            // The folder name comes from getShareFolderPath, so it is OSDImages or OSDImages-n.
            // With shareNamePostFix 1, the first share name tried is OSDImages-1.
            String shareName = folderPath.getName(); // Name of the folder( Eg.C:\\OSDRepository - > Folder Name is OSDRepository)
            int shareNamePostFix = 1; // To append in the folder name as suffix
            HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
            String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
            String ipAddress = serverInfo.get("SERVER_MAC_IPADDR").toString();
            String fqdn = serverInfo.get("SERVER_FQDN").toString();
            // Retry with the next suffix while a share with that name already exists
            while (shareNamePostFix < 50) {
                createShareResp = createNetworkShare(shareName + "-" + shareNamePostFix, credentialId, folderLocation);
                // isRepositoryCreated is tested first because a successful response carries no
                // errorCode. Any error code other than 2118 ends the loop as a failure. If all 49
                // suffixes fail with 2118, the loop ends holding the last failed response.
                if(Boolean.valueOf(createShareResp.get("isRepositoryCreated").toString()) || (Long.parseLong(createShareResp.get("errorCode").toString()) != 2118L)) {
                    break;
                }
                shareNamePostFix++;
            }

            if (Boolean.valueOf(createShareResp.get("isRepositoryCreated").toString())) {
                // The share path uses the server's computer name and the suffix that succeeded,
                // for example \\SRV01\OSDImages-1. ipAddress and fqdn let the probe retry by those
                // forms.
                String sharePath = "\\\\" + serverComputerName + "\\" + shareName + "-" + shareNamePostFix;
                Map addRepoMap = new HashMap();
                addRepoMap.put("repositoryName",repoName);
                addRepoMap.put("repositoryPath",sharePath);
                addRepoMap.put("credentialID",credentialId);
                addRepoMap.put("remoteOfficeID",OSDConstants.LOCAL_OFFICE);
                addRepoMap.put("ipAddress",ipAddress);
                addRepoMap.put("fqdn",fqdn);
                addRepoMap.put("checkWriteAccess",Boolean.TRUE);
                // addRepository validates the name again as type 0 and probes the new share with a
                // write check. On failure, the probe's remark and code are returned as errorMsg
                // and errorCode.
                Map addRepoResp = addRepository(addRepoMap,0,user,customerID);
                if(!Boolean.parseBoolean(addRepoResp.get("isRepositoryAdded").toString())) {
                    createShareResp.put("isRepositoryCreated",false);
                    createShareResp.put("errorMsg",addRepoResp.get("repositoryRemarks"));
                    createShareResp.put("errorCode",addRepoResp.get("repositoryErrorCode"));
                    return createShareResp;
                }
                // The automatic driver repository reuses the same map and share path, with a new
                // default name and migrateDrivers false, so no existing drivers are moved.
                if(configureDriverRepo){
                    addRepoMap.put("migrateDrivers",false);
                    addRepoMap.put("repositoryName",getNextAutoDriverRepositoryName().get("defaultAutoDriverRepoName"));
                    Map addDriverRepoResp = addRepository(addRepoMap,2,user,customerID);
                    if(!Boolean.parseBoolean(addDriverRepoResp.get("isRepositoryAdded").toString())) {
                        createShareResp.put("isRepositoryCreated",false);
                        createShareResp.put("errorMsg",addDriverRepoResp.get("repositoryRemarks"));
                        createShareResp.put("errorCode",addDriverRepoResp.get("repositoryErrorCode"));
                        return createShareResp;
                    }
                }
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("CREATE_SUCCESS");
            } else  {
                OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(Integer.parseInt(createShareResp.get("errorCode").toString()),"CREATE_SHARE_ERROR");
                // Only error 1332 is raised, as OSDCOMMON0035. Other failures return the creation
                // map with isRepositoryCreated false and the native error.
                if( Long.parseLong(createShareResp.get("errorCode").toString()) == 1332L) {
                    throw new APIException("OSDCOMMON0035");
                }
            }
        } catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception adding repository after share creation ", e);
            throw new WebApplicationException();
        }
        return createShareResp;
    }

    /**
     * Asks OSDWinAccessProvider to create the share for the given folder. The credential's user is
     * qualified with the domain for domain accounts, or with the server's computer name otherwise,
     * and sent with the decrypted password. A credentialId of -1, or missing credential details,
     * sends an empty user and password. A SyMException comes back as errorCode and errorMsg; any
     * other exception becomes a bare WebApplicationException.
     */
    public Map createNetworkShare(String shareName, Long credentialId, String folderLocation) {
        Map createShareMap = new HashMap();
        createShareMap.put("isRepositoryCreated", false);
        String userName = "";
        String password = "";
        try {
            if(credentialId.longValue() != -1L){
                // credentialDetails holds the user name first; the encrypted second element is
                // decrypted with the third element parsed as an int.
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialId);
                if (credentialDetails != null) {
                    userName = credentialDetails[0];
                    Hashtable<String, String> shareUserDomainNameHash = getShareUserAndDomainName(credentialId, userName);
                    HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
                    String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
                    //Get domain name for AD users and server name for workgroup users
                    if(Boolean.parseBoolean(shareUserDomainNameHash.get("IS_AD_DOMAIN"))) {
                        userName = shareUserDomainNameHash.get("DOMAIN_NAME") + "\\" + userName;
                    } else {
                        userName = serverComputerName + "\\" + userName;
                    }
                    //Decrypting password
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
                }
            }
            OSDWinAccessProvider.getInstance().nativeCreateNetworkShare(null, null, shareName, folderLocation, true, userName, password);
        } catch (SyMException e) {
            createShareMap.put("errorMsg", e.getMessage());
            createShareMap.put("errorCode", e.getErrorCode());
            return createShareMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while creating new network share ", e);
            throw new WebApplicationException();
        }
        createShareMap.put("isRepositoryCreated", true);
        return createShareMap;
    }

    /**
     * Looks up the managed domain linked to the credential and returns its NetBIOS name, the user
     * name, and the IS_AD_DOMAIN flag as a string. Any failure is logged and rethrown to
     * createNetworkShare.
     */
    private Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String userName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<>();
        try {
            String domainName = null;
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            Boolean isADDomain = (Boolean) domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN");
            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
            shareUserDomainNameHash.put("IS_AD_DOMAIN", String.valueOf(isADDomain));
            return shareUserDomainNameHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);
            throw e;
        }
    }

    private Boolean validateLocalPathForRepositoryCreation(String localPath) throws APIException{
        try {
            String driveLetter = System.getenv("SystemDrive"); // Eg: C:
            driveLetter = driveLetter.toLowerCase();
            localPath=localPath.toLowerCase();
            //convert all / and \ to the file separator to validate the path
            localPath = localPath.replace("/", File.separator);
            localPath = localPath.replace("\\", File.separator);
            //Add trailing slash if it is not there
            if(!localPath.endsWith(File.separator)){
                localPath = localPath + File.separator;
            }
            //Server installation directory
            String serverPath = SyMUtil.getInstallationDir();
            serverPath = serverPath.toLowerCase();
            if(localPath.startsWith(serverPath) || serverPath.startsWith(localPath) || localPath.contains(File.separator+".."+File.separator) ||
                    localPath.startsWith(driveLetter + File.separator + "program files" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "program files (x86)" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "programdata" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "windows" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "progra~1" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "users" +File.separator)) {
                throw new APIException("OSDREPO0016");
            }
        } catch(APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while Validating local file path for creating share", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
        }
        return Boolean.TRUE;
    }

    /**
     * Checks a list of remoteOfficeID and repositoryID pairs against a single unfiltered load of
     * remote office repository mappings. Each repository must be mapped to the office it is paired
     * with, else OSDREPO0002. A null rows iterator gives OSDCOMMON0015. IDs are compared as longs,
     * so the numeric type of the request values does not matter. A null or empty list gives
     * GENERIC0003 for remoteOfficeDetails.
     */
    public Boolean validateRemoteOfficeRepositories(List remoteOfficeRepoList) throws APIException {
        try {
            if(remoteOfficeRepoList==null || remoteOfficeRepoList.isEmpty()) {
              throw new APIException("GENERIC0003",null,new String[]{"remoteOfficeDetails"});
            }
            DataObject remoteOfficeDO = com.me.osd.common.core.OSDRemoteOfficeUtil.getInstance().getRemoteOfficeRepositoryDO(null);
            for(Object remoteOfficeRepoObj: remoteOfficeRepoList) {
                Map remoteOfficeRepoMap = (Map) remoteOfficeRepoObj;
                String missingParam =!remoteOfficeRepoMap.containsKey("remoteOfficeID")?"remoteOfficeID" : !remoteOfficeRepoMap.containsKey("repositoryID")?"repositoryID" : null;
                if(missingParam!=null){
                    throw new APIException("GENERIC0003",null,new String[]{missingParam});
                }
                Iterator<Row> repoRORows = remoteOfficeDO.getRows("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeRepoMap.get("remoteOfficeID"), QueryConstants.EQUAL));
                if(repoRORows!=null) {
                    Boolean isRepoAvailable = Boolean.FALSE;
                    while(repoRORows.hasNext()) {
                        Row repoRORow = repoRORows.next();
                        long roRepoID = Long.parseLong(repoRORow.get("SHARE_REPOSITORY_ID").toString());
                        long repoID = Long.parseLong(remoteOfficeRepoMap.get("repositoryID").toString());
                        if(roRepoID == repoID) {
                            isRepoAvailable = Boolean.TRUE;
                            break;
                        }
                    }
                    if(!isRepoAvailable) {
                        throw new APIException("OSDREPO0002");
                    }
                } else {
                    throw new APIException("OSDCOMMON0015");
                }
            }
            return Boolean.TRUE;
        } catch (APIException e) {
            throw e;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while validating remote office repositories...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
        }
    }

    /**
     * Passes only for an existing image repository (type 0) with STATUS other than -1; anything
     * else is OSDREPO0002.
     */
    public void validateExistingImageRepository(Long repositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),repositoryID, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"),Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL));
        DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
        if(repositoryDO == null || repositoryDO.isEmpty()) {
            throw new APIException("OSDREPO0002");
        }
    }

    /**
     * A null repositoryType checks the name against every type, and any value other than 0, 1 or 2
     * is OSDREPO0002. A taken or invalid name comes back as an error response, never as false,
     * because validateRepositoryName returns only TRUE.
     */
    public Map checkRepositoryNameAvailability(String repositoryName, Integer repositoryType) {
        try{
            Map responseMap = new HashMap();
            if(repositoryType!=null && IntStream.of(0,1,2).noneMatch(x -> x == repositoryType.intValue())) {
                throw new APIException("OSDREPO0002");
            }
            responseMap.put("isRepositoryNameAvailable",validateRepositoryName(repositoryName,repositoryType));
            return responseMap;
        } catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Counts USMTBackupDetails rows with USMT_BACKUP_STATUS 2 at this location. The check fails
     * with OSDREPO0013 only when more than ten exist, so ten still pass.
     */
    public void validateRepositoryStatusForBackupCreation(Long repositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(2), QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"),repositoryID, QueryConstants.EQUAL));
        DataObject backupDO = USMTBackupUtil.getInstance().getBackupResourceDO(criteria);
        if(backupDO != null && !backupDO.isEmpty()) {
            if(backupDO.size("USMTBackupDetails")>10){
                throw new APIException("OSDREPO0013");
            }
        }
    }

    /**
     * Lists DRIVER_LIBRARY_TYPES with display names that depend on the mode: 0 is primary or
     * automatic, and 1 is secondary or manual. Any other type gets an empty name. Keys are
     * strings. Failures are logged, and the map then has no driverLibraryType key.
     */
    public Map getStorageTypes() {
        Map storageOptions=new HashMap();
        try{
            Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
            List<Map<String,String>> storageOptionList = new ArrayList();
            for (int driverLibType : RepositoryServiceConstants.DRIVER_LIBRARY_TYPES) {
                Map<String,String> storageOption = new HashMap();
                String driverLibDisplayName = "";
                switch(driverLibType){
                    case 0:
                        driverLibDisplayName = (isSingleDriverRepoEnabled) ? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION");
                        break;
                    case 1:
                        driverLibDisplayName = (isSingleDriverRepoEnabled) ? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION");
                        break;
                }
                storageOption.put("key", ""+driverLibType);
                storageOption.put("displayName",driverLibDisplayName);
                storageOptionList.add(storageOption);
            }
            storageOptions.put("driverLibraryType",storageOptionList);
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception getting Storage ", e);
        }
        return storageOptions;
    }


    /**
     * Keys are Long manufacturer IDs. With no rows the map has no driverManufacturer key, and a
     * DataAccessException is logged and gives the same empty map.
     */
    public Map getManufacturerList() {
        Map manufacturerOptions=new HashMap();
        try{
            List manufacturerList = new ArrayList();

            DataObject manufacturerDO=RepositoryUtil.getInstance().getManufacturerDO();
            if(manufacturerDO!=null && !manufacturerDO.isEmpty()){
                    Iterator manufacturerDoRows = manufacturerDO.getRows("Manufacturer");
                    while(manufacturerDoRows.hasNext()){
                        Map manufacturerOption = new HashMap();
                        Row manufacturerRow=(Row)manufacturerDoRows.next();
                        manufacturerOption.put("key",Long.valueOf(manufacturerRow.get("MANUFACTURER_ID").toString()));
                        manufacturerOption.put("displayName",manufacturerRow.get("MANUFACTURER_NAME").toString());
                        manufacturerList.add(manufacturerOption);
                    }
                manufacturerOptions.put("driverManufacturer",manufacturerList);
            }

        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Exception getting Manufacturer List ", e);
        }
        return manufacturerOptions;
    }

	
	
	/**
	 * Groups models by manufacturer ID, as a string, from the DataObject returned by
	 * getModelDOForFilter. Several HardwareIDModelMapping rows can name the same MODEL_ID, so
	 * addedModelIDs keeps each model once per manufacturer. A manufacturer without mappings gets
	 * an empty list.
	 */
	public Map getModelList() {
		Map modelOptions = new HashMap();
		try {
			DataObject modelDO = RepositoryUtil.getInstance().getModelDOForFilter();
			if (modelDO != null && !modelDO.isEmpty()) {
				Iterator manufacturerRows = modelDO.getRows("Manufacturer");
				Map manufacturerModelMap = new HashMap();
				while (manufacturerRows.hasNext()) {
					Row manufacturerRow = (Row) manufacturerRows.next();
					if (manufacturerRow != null) {
						String manufacturerID = manufacturerRow.get("MANUFACTURER_ID").toString();
						Iterator driverModelRows = modelDO.getRows("HardwareIDModelMapping",
								new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), manufacturerID, QueryConstants.EQUAL));
						List<String> addedModelIDs = new ArrayList<>();
						List<Map<String, String>> modelDetailsList = new ArrayList<>();
						while (driverModelRows.hasNext()) {
							Row driverModelRow = (Row) driverModelRows.next();
							if (driverModelRow != null) {
								Map<String, String> modelDetails = new HashMap<>();
								String modelID = driverModelRow.get("MODEL_ID").toString();
								if (!addedModelIDs.contains(modelID)) {
									Row modelRow = modelDO.getRow("Model",
											new Criteria(Column.getColumn("Model", "MODEL_ID"),
													modelID, QueryConstants.EQUAL));
									modelDetails.put("key", modelID);
									modelDetails.put("displayName", modelRow.get("MODEL_NAME").toString());
									addedModelIDs.add(modelID);
									modelDetailsList.add(modelDetails);
								}
							}
						}
						manufacturerModelMap.put(manufacturerID, modelDetailsList);
					}
				}
				modelOptions.put("driverModel", manufacturerModelMap);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception getting Model List ", e);
		}
		return modelOptions;
	}

	/**
	 * Checks whether each driver's INF file can be reached on its share. The list under
	 * repositoryIDs is passed to getDriverStorageDO for the local office, and the returned
	 * DriverLibraryDetails rows are processed by DRIVER_DETAILS_ID. driverStatus lists the IDs
	 * that failed. With isDriverCacheNeeded, every driver's remark is stored through
	 * addDriverCache under a System.nanoTime value, which is a relative counter rather than a
	 * wall-clock time.
	 */
	public Map getDriversStatus(Map driversMap) {
		Map driversStatusMap = new HashMap();
		try {
			if (driversMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			List driverInfIdList = null;
			if(!driversMap.containsKey("repositoryIDs")) {
				throw new APIException("GENERIC0003",null,new String[] {"repositoryIDs"});
			}
			driverInfIdList = (List) driversMap.get("repositoryIDs");
			if (driverInfIdList == null) {
				throw APIException.noDataAvailable();
			}
			DataObject driverINFDetailsDO = RepositoryUtil.getInstance().getDriverStorageDO(driverInfIdList, OSDConstants.LOCAL_OFFICE);
			List notReachableDrivers = new ArrayList();
			HashMap driversWithRemarks = new HashMap();
			boolean isDriverCacheNeeded = driversMap.containsKey("isDriverCacheNeeded")
					? Boolean.parseBoolean(driversMap.get("isDriverCacheNeeded").toString())
					: Boolean.FALSE;
			if (!driverINFDetailsDO.isEmpty()) {
				Iterator<Row> infDetailsRows = driverINFDetailsDO.getRows("DriverLibraryDetails");
				while (infDetailsRows.hasNext()) {
					Row infRow = infDetailsRows.next();
					Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
					Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"),
							infID, 0);
					// Each INF row is expected to have its mapping, share and path rows in the
					// same DataObject; a missing one gives a NullPointerException, which the catch
					// below logs and reports as a failure.
					Row hwTargetMappingRow = driverINFDetailsDO.getRow("HardwareTargetOSMapping", infCriteria);
					Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
					Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
					String shareLocation = driverINFDetailsDO.getRow("ShareRepository",
							new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID,
									QueryConstants.EQUAL))
							.get("STORAGE_LOCATION").toString();
					Long credentialID = Long.parseLong(driverINFDetailsDO.getRow("ShareRepository",
							new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID,
									QueryConstants.EQUAL))
							.get("SHARE_CREDENTIAL_ID").toString());
					String pathLocation = driverINFDetailsDO.getRow("DriverLibraryPath",
							new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), pathID,
									QueryConstants.EQUAL))
							.get("DRIVER_LIBRARY_PATH").toString();
					String infFileName = infRow.get("DRIVER_INF_FILE_NAME").toString();
					// Exactly one separator is kept between the share location and the driver
					// folder: \\srv01\drv plus Intel\net gives \\srv01\drv\Intel\net. The INF name
					// is then appended the same way.
					if (!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator)) {
						shareLocation = shareLocation + File.separator + pathLocation;
					} else if (shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) {
						// The leading separator of the path is dropped.
						shareLocation = shareLocation + pathLocation.substring(File.separator.length());
					} else {
						shareLocation = shareLocation + pathLocation;
					}
					if (!shareLocation.endsWith(File.separator)) {
						shareLocation = shareLocation + File.separator + infFileName;
					} else {
						shareLocation = shareLocation + infFileName;
					}
					// validateShare returns the string true for a reachable file and otherwise a
					// remark. That remark is stored as the driver's entry in driversWithRemarks.
					String validINF = OSDShareRepository.getInstance().validateShare(shareLocation, credentialID, true, false);
					if (!Boolean.parseBoolean(validINF)) {
						notReachableDrivers.add(infID);
						driversWithRemarks.put(infID,validINF);
					} else {
						driversWithRemarks.put(infID,I18N.getMsg("osd.media.driver.DRIVER_ACCESSIBLE"));
					}
				}
			}
			if (isDriverCacheNeeded) {
				Long driverCacheTimestamp = System.nanoTime();
				driverService.addDriverCache(driversWithRemarks, driverCacheTimestamp);
				driversStatusMap.put("driverCacheTimestamp", driverCacheTimestamp);
			}
			driversStatusMap.put("driverStatus", notReachableDrivers);
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting driver availability status...", ex);
			throw new WebApplicationException();
		}
		return driversStatusMap;
	}
	
	/**
	 * Keeps the IDs that are driver repositories, do not have STATUS -1, and lie outside the local
	 * office. A null or empty list, or a lookup failure, gives an empty list; failures are only
	 * logged.
	 */
	public List getRemoteOfficeDriverRepo(List repositoryIDList) {
		List remoteOfficeDriverRepo = new ArrayList();
		try {
			if (repositoryIDList != null && !repositoryIDList.isEmpty()) {
				Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
						repositoryIDList.toArray(), QueryConstants.IN);
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
						RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
				repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1,
						QueryConstants.NOT_EQUAL));
				repoCriteria = repoCriteria.and(new Criteria(
						Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						OSDConstants.LOCAL_OFFICE, QueryConstants.NOT_EQUAL));
				DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(repoCriteria);
				if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
					remoteOfficeDriverRepo = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),
							"SHARE_REPOSITORY_ID");
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in getRemoteOfficeDriverRepo", e);
		}
		return remoteOfficeDriverRepo;
	}
	
	/**
	 * Duplicates fail with OSDDRIVER0004 before any query. All IDs must then be driver repository
	 * types with an office mapping, since the inner join drops the others, else OSDDRIVER0005. So
	 * [5, 5] fails the first check, and [5, 9] fails the second when 9 is an image repository.
	 * STATUS is not checked.
	 */
	public boolean validateDriverRepository(List repositoryIDList) throws APIException {
		try {
			HashSet repoIDSet = new HashSet(repositoryIDList);
			List validRepositoryID = new ArrayList();
			
			if (repositoryIDList.size() != repoIDSet.size()) {
				throw new APIException("OSDDRIVER0004"); // No I18N
			}
			 
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository",
					"SHARE_REPOSITORY_ID"), repositoryIDList.toArray(), QueryConstants.IN);
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
					RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
			
			SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
			query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" },
					new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			query.setCriteria(repoCriteria);
			query.addSelectColumn(Column.getColumn(null, "*"));
			DataObject shareRepoDO = SyMUtil.getPersistence().get(query);
			if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
				validRepositoryID = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),
						"SHARE_REPOSITORY_ID");
			}
			if (validRepositoryID.size() != repositoryIDList.size()) {
				throw new APIException("OSDDRIVER0005"); // No I18N
			}
		} catch (APIException e) {
			throw e;
		} catch (DataAccessException e) {
			osdLogger.log(Level.SEVERE, "Exception in validateDriverRepository : " + e); // No I18N
			throw new APIException("GENERIC0005", e.getMessage(), new String[] {});
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Keeps the driver repositories whose SCAN_STATUS is not in DRIVER_REPO_SKIP_SCAN_STATUS. Any
	 * exception is logged and gives an empty list, which callers cannot tell apart from every
	 * repository being busy.
	 */
	public List removeScanInProgressDriverRepoList(List repositoryIDList) {
		List finalRepoIDList = new ArrayList();
		try {
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
					repositoryIDList.toArray(), QueryConstants.IN);
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
					RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
			repoCriteria = repoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SCAN_STATUS"),
					OSDConstants.DRIVER_REPO_SKIP_SCAN_STATUS, QueryConstants.NOT_IN));
			DataObject shareRepoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);
			if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
				finalRepoIDList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),
						"SHARE_REPOSITORY_ID");
			}
			osdLogger.log(Level.INFO, "Repository IDs after removing in progress repositories - {0}", finalRepoIDList);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in removeScanInProgressDriverRepoList...", e);
		}
		return finalRepoIDList;
	}
	
	/**
	 * Maps a storage type to the types treated as the same by the name, path and modify checks: 0
	 * gives [0], 1 gives [1, 2], and 2 gives [2, 1]. A null repoType throws on intValue.
	 */
	public List<Integer> getEquivalentRepositoryTypes(Integer repoType){
		List<Integer> repoTypes = new ArrayList<>();
		repoTypes.add(repoType);
		if(repoType.intValue() == 2
				|| repoType.intValue() == 1) {
			repoTypes.add(repoType.intValue() == 2 ? 1 : 2);
		}
		return repoTypes;
	}
	
	/**
	 * Exposes the single driver repository mode flag under isSingleDriverRepo, read from OSDUtil
	 * on each call.
	 */
	public Map isSingleDriverRepositoryEnabled() {
		Map driverRepoStatus = new HashMap();
		driverRepoStatus.put("isSingleDriverRepo", OSDUtil.getInstance().isSingleDriverRepositoryEnabled());
		return driverRepoStatus;
	}
	
	/**
	 * Inserts only the DriverLibrary row and leaves the office's other libraries untouched, so
	 * both callers follow it with setPrimaryDriverRepository. A DataAccessException is logged and
	 * rethrown.
	 */
	private void addDriverLibrary(Long repositoryID, String driverLibraryName) throws DataAccessException {
		try {
			// Adding To DriverLibrary
			DataObject shareRepositoryDO = SyMUtil.getPersistence().constructDataObject();
			Row driverLibraryRow = new Row("DriverLibrary");
			driverLibraryRow.set("DRIVER_LIBRARY_NAME", driverLibraryName);
			driverLibraryRow.set("LIBRARY_ID", repositoryID);
			driverLibraryRow.set("LIBRARY_USE", 1); // 1 - primary
			shareRepositoryDO.addRow(driverLibraryRow);
			SyMUtil.getPersistence().add(shareRepositoryDO);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occured in addDriverLibrary", e);
			throw e;
		}
	}

	
	/**
	 * Polled with an ID from initiateDriverMigrationForRO, for migrations started by addRepository
	 * or by deleteAutoDriverRepository. When STATUS is 1 and the source is still a type 2 library,
	 * this call deletes the source, regenerates the office JSON, promotes the target and logs the
	 * event. isRepositoryDeleted is true only in the poll that performs the deletion; later polls
	 * report false. STATUS 2 adds a KB link for EXTERNAL_ERROR_CODE.
	 */
	public Map getDriverMigrationStatus(long driverMigrationID, User user) {
		try {
			Map responseMap = new HashMap();
			Criteria driverMigrationCriteria = new Criteria(Column.getColumn("DriverMigrationStatus",
					"DRIVER_MIGRATION_STATUS_ID"), Long.valueOf(driverMigrationID), QueryConstants.EQUAL);
			DataObject driverMigrationDO = SyMUtil.getPersistence().get("DriverMigrationStatus",
					driverMigrationCriteria);
			if (driverMigrationDO.isEmpty()) {
				throw new APIException("OSDDRIVER0006");
			}
			Row driverMigrationRow = driverMigrationDO.getRow("DriverMigrationStatus");
			Integer driverMigrationStatus = Integer.parseInt(driverMigrationRow.get("STATUS").toString());
			String driverMigrationRemarks = driverMigrationRow.get("REMARKS").toString();
			Integer driverMigrationSystemErrorCode = Integer
					.parseInt(driverMigrationRow.get("EXTERNAL_ERROR_CODE").toString());
			Long lastUpdatedTime = Long.parseLong(driverMigrationRow.get("LAST_UPDATED_TIME").toString());
			Boolean isRepostioryDeleted = Boolean.FALSE;
			if (driverMigrationStatus.intValue() == 1) {
				Long sourceRepoID = Long
						.parseLong(driverMigrationRow.get("SOURCE_SHARE_REPOSITORY_ID").toString());
				Long targetRepoID = Long
						.parseLong(driverMigrationRow.get("DESTINATION_SHARE_REPOSITORY_ID").toString());
				Criteria sourceCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
						sourceRepoID, QueryConstants.EQUAL);
				sourceCriteria = sourceCriteria
						.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
								2, QueryConstants.EQUAL));
				DataObject sourceRepositoryDO = RepositoryUtil.getInstance().getDriverLibraryDO(sourceCriteria);
				if (!sourceRepositoryDO.isEmpty()) {
					isRepostioryDeleted = Boolean.TRUE;
					Row repositoryRow = sourceRepositoryDO.getRow("ShareRepository");
					Row branchOfficeRow = sourceRepositoryDO.getRow("ShareRepoToBranchOfficeRel");
					Long remoteOfficeID = Long.parseLong(branchOfficeRow.get("BRANCH_OFFICE_ID").toString());
					String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
					String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
					sourceRepositoryDO.deleteRow(repositoryRow);
					SyMUtil.getPersistence().update(sourceRepositoryDO);
					if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
						OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
					}
					addDriverLibraryAndSetPrimaryRepo(remoteOfficeID, targetRepoID);
					logRepositoryDeletedEvent(repositoryName, repositoryPath, 2, user);
				}
			} else if (driverMigrationStatus.intValue() == 2) {
				String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(driverMigrationSystemErrorCode,
						"REPOSITORY");
				if (readKBURL != null) {
					responseMap.put("repositoryReadKBurl", readKBURL);
				}
			}
			responseMap.put("repositoryRemarks", driverMigrationRemarks);
			responseMap.put("isRepositoryDeleted", isRepostioryDeleted);
			responseMap.put("lastUpdatedTime", lastUpdatedTime);
			responseMap.put("status", driverMigrationStatus);
			return responseMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting driver migration status");
			throw new WebApplicationException();
		}
	}
	
	/**
	 * Ensures the repository has a DriverLibrary row, creating one only when the lookup returns an
	 * empty, non-null DataObject, then makes it the office's current library. An ID with no
	 * ShareRepository row, such as -1, changes nothing. Failures are only logged.
	 */
	private void addDriverLibraryAndSetPrimaryRepo(Long remoteOfficeID, Long primaryDriverRepoID) {
		try {
			Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),
					primaryDriverRepoID, QueryConstants.EQUAL);
			DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryCriteria);
			if (!repositoryDO.isEmpty()) {
				DataObject driverLibraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(repositoryCriteria);
				if (driverLibraryDO != null && driverLibraryDO.isEmpty()) {
					addDriverLibrary(primaryDriverRepoID,
							repositoryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME")
									.toString());
				}
				setPrimaryDriverRepository(remoteOfficeID, primaryDriverRepoID);
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occured in addDriverLibraryAndSetPrimaryRepo", e);
		}
	}

	/**
	 * If the office has no current library of type 2 with STATUS other than -1, the first active
	 * type 1 repository in the order of getSortedShareRepositoryDO is promoted. An office with
	 * neither keeps no current library.
	 */
	public void checkAndConfigurePrimaryRepository(Long remoteOfficeID) {
		try {
			Criteria primaryRepoCriteria = new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"),
					1, QueryConstants.EQUAL);
			primaryRepoCriteria = primaryRepoCriteria
					.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2,
							QueryConstants.EQUAL));
			primaryRepoCriteria = primaryRepoCriteria
					.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
			primaryRepoCriteria = primaryRepoCriteria.and(new Criteria(
					Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID,
					QueryConstants.EQUAL));
			DataObject primaryRepoDO = RepositoryUtil.getInstance().getDriverLibraryDO(primaryRepoCriteria);
			if (primaryRepoDO.isEmpty()) {
				Criteria repositoryCriteria = new Criteria(
						Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"),
						remoteOfficeID, QueryConstants.EQUAL);
				repositoryCriteria = repositoryCriteria
						.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1,
								QueryConstants.EQUAL));
				repositoryCriteria = repositoryCriteria
						.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), -1, QueryConstants.NOT_EQUAL));
				DataObject repositoryDO = RepositoryUtil.getInstance().getSortedShareRepositoryDO(repositoryCriteria);
				if (!repositoryDO.isEmpty()) {
					Row repositoryRow = repositoryDO.getFirstRow("ShareRepository");
					Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
					addDriverLibraryAndSetPrimaryRepo(remoteOfficeID, repositoryID);
				}
			}
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occured in checkAndConfigurePrimaryRepository", e);
		}
	}
	
	
	/**
	 * This method will convert share path with file path to share path without
	 * file path and return the same;
	 * 
	 * @param shareWithFileName - this path will contain file path which needs to be removed
	 * 
	 * @return share path without file path;
	 */
	public String getSharePathFromFilePath(Long repositoryID, String shareWithFileName) {
		osdLogger.log(Level.INFO, "Share Path : {0}", new Object[] { shareWithFileName });
		String sharePath = "";
		try {
			if (shareWithFileName != null) {
				sharePath = OSDShareRepository.getInstance().getStorageLocation(repositoryID);
				String folderPath = sharePath.substring(sharePath.indexOf("\\", 2));
				sharePath = shareWithFileName.substring(0, shareWithFileName.indexOf("\\", 2)) + folderPath;
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception occured while Splitting Share path from Share path with file name : {0}", new Object[] { e });
		}
		return sharePath;
	}
}
