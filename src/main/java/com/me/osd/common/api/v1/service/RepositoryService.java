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

public class RepositoryService {

    Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    OSDCommonService commonService = new OSDCommonService();
    OSDDomainService domainService = new OSDDomainService();
    OSDRemoteOfficeService remoteOfficeService = new OSDRemoteOfficeService();
    ResourceService resourceService = new ResourceService();
    DriverService driverService = new DriverService();


    public Map getNextImageRepositoryName() {
        Map responseMap = new HashMap();
        responseMap.put("defaultImageRepoName", commonService.getNextDefaultName("ImageRepository", "image-repo-suffix"));
        return responseMap;
    }

    public Map getNextAutoDriverRepositoryName() {
        Map responseMap = new HashMap();
        String repositoryName;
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
        if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
            repositoryName = commonService.getNextDefaultName("DriverRepository", "driver-repo-suffix");
        } else {
            repositoryName = commonService.getNextDefaultName("ManualCollection", "manual-repo-suffix");
        }
        responseMap.put("defaultManualDriverRepoName", repositoryName);
        return responseMap;
    }

    public Map getDriverDetails(Long driverID) {
        try {
            Map driverDetailsMap = new HashMap();
            DataObject driverDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverID);
            if (driverDO != null && !driverDO.isEmpty()) {
                driverDetailsMap.put("driverName", driverDO.getFirstValue("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
                driverDetailsMap.put("driverStatus", driverDO.getFirstValue("DriverLibraryDetails", "DRIVER_STATUS"));
                Set<String> driverPathSet = new HashSet<>();
                Iterator<Row> iterator = driverDO.getRows("HardwareTargetOSMapping");
                while (iterator.hasNext()) {
                    Row hwMappingRow = iterator.next();
                    // Assumes every mapping row has its ShareRepository and DriverLibraryPath rows
                    // loaded in the same DataObject; if either is absent, the get below throws
                    // NullPointerException, which the DataAccessException handler does not catch.
                    Row shareRepositoryRow = driverDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), hwMappingRow.get("LIBRARY_ID"), QueryConstants.EQUAL));
                    Row libraryPathRow = driverDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), hwMappingRow.get("DRIVER_PATH"), QueryConstants.EQUAL));
                    String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                    String pathLocation = libraryPathRow.get("DRIVER_LIBRARY_PATH").toString();
                    // Adds a separator only when the share location lacks one. For example,
                    // "\\srv\share" and "x64\net" give "\\srv\share\x64\net", and "\\srv\share\"
                    // gives the same path.
                    shareLocation = shareLocation.endsWith(File.separator) ? shareLocation + pathLocation : shareLocation + File.separator +pathLocation;
                    // A set, so a driver mapped to the same path for several targets is listed
                    // once; the order of the returned list is therefore unspecified.
                    driverPathSet.add(shareLocation);
                }
                driverDetailsMap.put("driverPath", new ArrayList<>(driverPathSet));
            }
            // An unknown driver yields an empty map rather than an error.
            return driverDetailsMap;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting driver details...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * The initial -1 is never returned: an empty or null DataObject raises OSDDRIVER0007, and a
     * database error raises GENERIC0005.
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

    public Map blockDriver(Long driverID) {
        Map driverDetailsMap = new HashMap();
        try {
            DataObject driverLibraryDetailsDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverID);
            Long driverStatus = getDriverStatus(driverLibraryDetailsDO, driverID);
            // Status 2 is blocked and 1 is unblocked, as used by both toggles. Repeating a request
            // is idempotent: it still reports success and adds an "already" message.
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
     * A null or empty DataObject, or a first row with no values, is skipped silently, so callers
     * cannot tell that nothing was written.
     */
    public void updateDriverStatus(DataObject driverLibraryDetailsDO, Long driverStatus) {
        try {
            if (driverLibraryDetailsDO != null && !driverLibraryDetailsDO.isEmpty()) {
                Row driverLibraryDetailsRow = driverLibraryDetailsDO.getFirstRow("DriverLibraryDetails");
                if(driverLibraryDetailsRow != null && !driverLibraryDetailsRow.getValues().isEmpty()){
                    driverLibraryDetailsRow.set("DRIVER_STATUS", driverStatus);
                    driverLibraryDetailsDO.updateRow(driverLibraryDetailsRow);
                    // The whole DataObject is persisted, not just the changed row.
                    SyMUtil.getPersistence().update(driverLibraryDetailsDO);
                    // The blacklist listener fires on every transition to status 2 and only after
                    // the database update succeeds; DRIVER_CLASS must be non-null or toString
                    // throws.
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

    public Map scanDriverRepositories(Map repositoriesMap, int scanType) {
        osdDriverLogger.log(Level.INFO, "Scan Driver Repositories is started.");
        try {
            // Only scan types 0 and 1 are accepted; 0 forces a full rescan and 1 rescans only
            // changes since the last update, as applied inside the worker thread.
            if (scanType != 0 && scanType != 1) {
                throw new APIException("OSDDRIVER0003");
            }
            List repositoryIDList = null;
            Boolean isRemoteOfficeDriverRepoScanInProgress = Boolean.FALSE;
            Map driverRepoScanStatusMap = new HashMap();
            Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, QueryConstants.IN);
            if (repositoriesMap.containsKey("repositoryIDs")) {
                repositoryIDList = (List) repositoriesMap.get("repositoryIDs");
            }
            validateDriverRepository(repositoryIDList);
            // Runs after validation, so IDs are checked even if they are then dropped as already
            // scanning. A null list here means "no filter": every driver repository of storage
            // type 1 or 2 is scanned.
            repositoryIDList = removeScanInProgressDriverRepoList(repositoryIDList);
            if (repositoryIDList != null) {
                // Only a non-null list narrows the criteria. A null list leaves the criteria open
                // to every driver repository.
                repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryIDList.toArray(), QueryConstants.IN));
            }
            // The in-progress flag is raised before either scan thread starts, so a status poll
            // made right after this call already sees the scan as running.
            OSDUtil.getInstance().updateOSDCustomerParameter("DRIVER_SCAN_DETAILS", Boolean.TRUE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            // Restricts the thread's query to repositories bound to the local office;
            // remote-office repositories are handed off separately below and are never scanned by
            // this thread.
            Criteria finalRepositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            // The same possibly-null ID list is passed on, so with no IDs every remote-office
            // driver repository is also picked up.
            List remoteOfficeDriverRepo = getRemoteOfficeDriverRepo(repositoryIDList);
            if(remoteOfficeDriverRepo != null && !remoteOfficeDriverRepo.isEmpty()) {
                isRemoteOfficeDriverRepoScanInProgress = Boolean.TRUE;
                initiateScanForRODriverRepo(remoteOfficeDriverRepo, scanType);
            }
            // Local-office scan runs on a detached thread, so the response returns before any
            // driver is read. The scan flag set above is cleared only when the whole loop
            // finishes; if the thread throws, the flag stays "true" and
            // getDriverRepositoryScanStatus keeps reporting a scan in progress.
            new Thread() {
                @Override
                public void run() {
                    try {
                        DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(finalRepositoryCriteria);
                        List<Long> localOfficeRepoIDs = (ArrayList<Long>) DBUtil.getColumnValuesAsList(repositoryDO.getRows("ShareRepository"), "SHARE_REPOSITORY_ID");
                        // Marks all selected local repositories as initiated in one batch before
                        // any of them is scanned, so each shows a remark even while it waits its
                        // turn in the loop.
                        OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(localOfficeRepoIDs, null, null, -1, I18N.getMsg("osd.repository.driver.INITIATED_DRIVER_REPO_SCAN", new Object[0]));
                        Iterator<Row> iterator = repositoryDO.getRows("ShareRepository");
                        while (iterator.hasNext()) {
                            Row repositoryRow = iterator.next();
                            Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
                            Long repositoryUpdateTime = Long.parseLong(repositoryRow.get("LAST_UPDATE_TIME").toString());
                            // Scan type 0 or a never-updated repository rescans every driver
                            repositoryUpdateTime = (repositoryUpdateTime.equals(-1L) || scanType == 0) ? OSDConstants.LONG_ONE : repositoryUpdateTime;
                            OSDDriverRepository.getInstance().updateDriversInDB(repositoryID, repositoryUpdateTime);
                        }
                        OSDUtil.getInstance().updateOSDCustomerParameter("DRIVER_SCAN_DETAILS", Boolean.FALSE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
                    } catch (Exception e) {
                        osdDriverLogger.log(Level.WARNING, "Exception occurred while scanning driver repositories...", e);
                    }
                }
            }.start();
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
     * Fire-and-forget: the caller never learns whether the remote request was sent. A
     * DataAccessException is only logged, and the two ID lists are built from the same rows, so
     * they stay parallel.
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
     * A missing parameter counts as no scan in progress.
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

    public Map getRepositoryMsgStatus(User user) {
        try {
            Map responseMap = new HashMap();
            Boolean isRepoMsgHidden = Boolean.FALSE;
            // A missing user parameter means the message is still shown; hideRepositoryMsg only
            // ever sets it to true, and nothing here sets it back.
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

    public Map getImageRepositoryStatus(Long remoteOfficeID, Boolean isCreateRepoStatus) {
        Map repoStatusMap = new HashMap();
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL);
        // A null office ID falls back to the local office, unlike the driver-status methods, where
        // a null office ID means "any office".
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID != null? remoteOfficeID : OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
        // With the create-status flag set, repositories whose STATUS is -1 are not counted as
        // created.
        if(isCreateRepoStatus != null && isCreateRepoStatus){
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
        }
        DataObject repoDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
        Boolean isImageRepoCreated = repoDO != null && !repoDO.isEmpty();
        repoStatusMap.put("isImageRepoCreated", isImageRepoCreated);
        return repoStatusMap;
    }

    public Map getAutoDriverRepositoryStatus(Long remoteOfficeID) {
        try {
            Map repoStatusMap = new HashMap();
            // LIBRARY_USE 1 selects an automatic driver library. When several match, the returned
            // repositoryID is just the first row's.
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
        int[] repos = {1};
        // When single driver repository mode is on, a type-2 repository also counts as the manual
        // repository, since one repository serves both roles.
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
}
