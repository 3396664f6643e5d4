/*
 * Manages vendor driver packages for OS deployment media. It checks vendor file IDs, downloads
 * each package from its stored URL, verifies its SHA-256 checksum and runs the package with a
 * silent switch to extract it, recording each step in the DriverVendorFileStatus table through
 * DriverUtil. The request-facing methods validate the ID on the caller's thread and then hand the
 * slow work to a new thread. The main chain is downloadDriverVendorFile, then extractDriverVendor,
 * then driverVendorExtraction, then modifySilentSwitchCommand. Uploaded packages take a parallel
 * path that matches them by checksum and extracts them at once. The class also reports
 * media-to-vendor status, lists disallowed and repository drivers, and keeps timestamp-keyed
 * driver remarks in the "DRIVER_CACHE" cache.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * The only instance state is the FileAccess helper, so methods read and write everything through
 * DriverUtil, MediaUtil and the cache API. Status numbers are written together with message keys:
 * 1 with YET_TO_DOWNLOAD, 2 with DOWNLOAD_IN_PROGRESS, 3 with YET_TO_EXTRACT, 4 with
 * DOWNLOAD_FAILED, 5 with DRIVER_EXTRACTION_IN_PROGRESS, 6 with DRIVER_EXTRACTION_FAILED and 7
 * with DOWNLOADED. Those pairings explain the numeric checks below.
 */
public class DriverService {
    
    /**
     * General service log. Vendor download and extraction steps go to the vendor-driver logger,
     * and media-triggered downloads go to the media logger.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static Logger osdVendorDriverLogger = Logger.getLogger("OSDVendorDriverLogger");
    private static Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    /**
     * Used only by copyFilesToVendorDriverLocation, to load the stored upload record for a file ID
     * and customer.
     */
    private FileAccess fileAccess = new FileAccess();

    /**
     * Runs on the caller's thread and downloads the media's mapped files one after another. Each
     * download call, extraction included, returns before the next one starts.
     */
    public void initiateDriverVendorDownload(long mediaId) throws Exception {
        mediaLogger.log(Level.INFO, "going to initiate vendor driver download for media {0} : ", new Object[]{mediaId});
        ArrayList<HashMap> vendorDriverStatus = getMediaDriverVendorStatus(mediaId);
        for (Object vendorDriver : vendorDriverStatus) {
            HashMap vendorDriverDetailsStatus = (HashMap) vendorDriver;
            // getMediaDriverVendorStatus stores every value as a string, so the status is parsed
            // back to an int here.
            int status = Integer.parseInt(vendorDriverDetailsStatus.get("driverVendorStatus").toString());
            // Statuses 1, 4 and 6 are the yet-to-download, download-failed and extraction-failed
            // states, and 8 is accepted as well. Any other state, such as 7, is skipped. Example:
            // mapped statuses [7, 4] start a download only for the second file.
            if (status == 8 || status == 1 || status == 4 || status == 6) {
                long driverVendorFileId = Long.parseLong(vendorDriverDetailsStatus.get("driverVendorFileId").toString());
                    downloadDriverVendorFile(driverVendorFileId);
            }
        }
    }
    /**
     * Makes two checks. First, every listed ID with status 7 whose folder no longer exists is set
     * back to status 1, so it will be fetched again. Then the number of DriverVendorFiles rows
     * found for the IN criteria must equal the list size, or OSDDRIVER0001 is thrown.
     */
    public void validateVendorIds(ArrayList vendorDriverIdList) throws APIException {
        Criteria driverVendorCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), vendorDriverIdList.toArray(), QueryConstants.IN);
        DataObject driverVendorDO = null;
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            driverVendorDO = DriverUtil.getInstance().getDriverVendorDO(driverVendorCriteria);
            for (int index = 0; index < vendorDriverIdList.size(); index++) {
                Long driverVendorFileID = Long.valueOf(vendorDriverIdList.get(index).toString());
                DataObject driverVendorFilesDO = DriverUtil.getInstance().getDriverVendorFilesByID(driverVendorFileID);
                if (driverVendorFilesDO != null && !driverVendorFilesDO.isEmpty() && driverVendorFilesDO.containsTable("DriverVendorFileStatus")) {
                    Row driverVendorStatusRow = driverVendorFilesDO.getRow("DriverVendorFileStatus");
                    if (driverVendorStatusRow != null) {
                        int vendorStatus = Integer.parseInt(driverVendorStatusRow.get("STATUS").toString());
                        if (vendorStatus == 7) {
                            String driverPath = driverVendorStatusRow.get("DRIVER_DOWNLOADED_PATH").toString();
                            // The stored path is relative, for example
                            // "\osdDriverVendor\VendorA\42". Prefixing the canonical server
                            // installation makes it absolute before the existence check.
                            driverPath = OSDUtil.getInstance().getCanonicalServerInstallation() + driverPath;
                            // Downloaded drivers whose files are gone are reset for a fresh download
                            if ((driverPath == null) || (driverPath.isEmpty()) || (!fileAccessAPI.isFileExists(driverPath))) {
                                DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFilesDO, 1, I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
                            }
                        }
                    }
                }
            }
        } catch (Exception exp) {
            // Failures in the reset loop are only logged, so the size check below still runs.
            osdLogger.log(Level.WARNING, "Exception in validateVendorIds", exp);
        }
        // Unknown IDs and duplicate IDs both make the counts differ. Example: the list [5, 5]
        // finds one row, and 1 differs from 2, so the request is rejected.
        if (driverVendorDO.size("DriverVendorFiles") != vendorDriverIdList.size()) {
            throw new APIException("OSDDRIVER0001");
        }
    }

    /**
     * Builds one display map per media-to-vendor mapping row. It joins in the file's
     * DriverVendorFiles, DriverVendorFileStatus and DriverVendor rows from the same DataObject by
     * ID. Mapping rows with status 11 are left out, and the media status passed in decides which
     * status and remarks are shown.
     */
    public List getMediaDriverVendorDetails(long mediaId, int mediaStatus) throws Exception{
        List driverFilesDetailsList = new ArrayList();
        DataObject mediaDriverVendorDO = DriverUtil.getInstance().getMediaDriverVendorDO(mediaId);
        
        if(mediaDriverVendorDO != null && !mediaDriverVendorDO.isEmpty()){
            Iterator<Row> rows = mediaDriverVendorDO.getRows("MediaToDriverVendorsMapping");
            while(rows.hasNext()){
                Row mediaToDriverRow = rows.next();
                long driverFileId = Long.parseLong(mediaToDriverRow.get("DRIVER_VENDOR_FILE_ID").toString());
                int mediaToVendorMappingStatus = Integer.parseInt(mediaToDriverRow.get("STATUS").toString());
                if(mediaToVendorMappingStatus == 11)
                    continue;
                // Both lookups use the mapping row's file ID, so each file's own row and status
                // row are picked from the combined result.
                Row driverVendorFilesRow = mediaDriverVendorDO.getRow("DriverVendorFiles", new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), driverFileId, QueryConstants.EQUAL));
                Row driverVendorStatusRow = mediaDriverVendorDO.getRow("DriverVendorFileStatus", new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), driverFileId, QueryConstants.EQUAL));

                long driverVendorId = Long.parseLong(driverVendorFilesRow.get("DRIVER_VENDOR_ID").toString());
                Row driverVendorRow = mediaDriverVendorDO.getRow("DriverVendor", new Criteria(Column.getColumn("DriverVendor", "DRIVER_VENDOR_ID"), driverVendorId, QueryConstants.EQUAL));
                Map driverFileDetails = new HashMap();
                driverFileDetails.put("driverVendorId", driverVendorId);
                driverFileDetails.put("driverVendorName", driverVendorRow.get("DRIVER_VENDOR_NAME"));
                driverFileDetails.put("driverVendorFileName", driverVendorFilesRow.get("FILE_NAME"));
                driverFileDetails.put("driverVendorFileId", driverVendorFilesRow.get("DRIVER_VENDOR_FILE_ID"));
                driverFileDetails.put("winPeVersion", driverVendorFilesRow.get("WINPE_VERSION"));
                driverFileDetails.put("driverVendorExtractedSize", driverVendorFilesRow.get("EXTRACTED_FILE_SIZE"));
                Integer driverVendorStatus = Integer.valueOf(driverVendorStatusRow.get("STATUS").toString());
                // For media statuses 1, 4, 7, -4, -5 and -6, the file's own status and remarks are
                // shown. For any other media status, the mapping row's status and remarks are
                // shown, except when the file status is 4 or 6 and the mapping status is 10; then
                // the file's failure wins. Example: media 2, file 4, mapping 10 gives status 4
                // with the file's remarks, while mapping 9 gives the mapping's values.
                if (mediaStatus != 4 && mediaStatus != 1 && mediaStatus != 7
                        && mediaStatus != -4 && mediaStatus != -5 && mediaStatus != -6) {
                    Integer mediaVendorStatus = Integer.valueOf(mediaToDriverRow.get("STATUS").toString());
                    if ((driverVendorStatus == 4 || driverVendorStatus == 6) && mediaVendorStatus == 10) {
                        driverFileDetails.put("driverVendorStatus", driverVendorStatus);
                        driverFileDetails.put("driverVendorRemarks", driverVendorStatusRow.get("REMARKS"));
                    } else {
                        driverFileDetails.put("driverVendorStatus", mediaToDriverRow.get("STATUS"));
                        driverFileDetails.put("driverVendorRemarks", mediaToDriverRow.get("REMARKS"));
                    }
                } else {
                    driverFileDetails.put("driverVendorStatus", driverVendorStatus);
                    driverFileDetails.put("driverVendorRemarks", driverVendorStatusRow.get("REMARKS"));
                }
                // The version reported is the one recorded on the mapping row, not the file row's
                // FILE_VERSION.
                driverFileDetails.put("driverVendorVersion",mediaToDriverRow.get("DOWNLOADED_FILE_VERSION"));
                driverFilesDetailsList.add(driverFileDetails);
            }
        }
        return driverFilesDetailsList;
    }
    
    /**
     * Validation runs on the request thread, so an unknown ID fails the call with the
     * APIException's error response. The download runs on a new thread, and the reply only says it
     * was started, not that it succeeded.
     */
    public Map downloadVendorDrivers(Long driverVendorFileID) {
        HashMap response = new HashMap();
        try {
            validateDriverVendorFileID(driverVendorFileID);
            new Thread() {
                
                @Override
                public void run() {
                    downloadDriverVendorFile(driverVendorFileID);
                }
            }.start();
            response.put("isDownloadInitiated", true);
            return response;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Same shape as downloadVendorDrivers, but the thread runs validateVendorFileForRetry, which
     * resets failed states before downloading. The response is built before that thread finishes,
     * so it carries nothing about the outcome.
     */
    public Map retryVendorDriverDownload(Long driverVendorFileID) {
        HashMap response = new HashMap();
        try {
            validateDriverVendorFileID(driverVendorFileID);

            new Thread() {
                @Override
                public void run() {
                    validateVendorFileForRetry(driverVendorFileID);
                }
            }.start();   
            response.put("isRetryInitiated", true);
            return response;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Apart from the response key, this matches downloadVendorDrivers. Whether a fresh web
     * download happens is decided by the stored status inside downloadDriverVendorFile.
     */
    public Map updateDriverVendor(Long driverVendorFileID) {
        HashMap response = new HashMap();
        try {
            validateDriverVendorFileID(driverVendorFileID);
            new Thread() {
                @Override
                public void run() {
                    downloadDriverVendorFile(driverVendorFileID);
                }
            }.start();
        response.put("isUpdateInitiated", true);
        return response;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Refuses deletion while any media using the file is still being created. In that case it
     * answers with isDriverFilesDeleted false and a localized message instead of an error.
     * Otherwise deletion runs on a new thread and the reply reports it as started. Errors other
     * than APIException become a WebApplicationException with no error body.
     */
    public Map deleteVendorDriver(Long driverVendorFileID) {
        HashMap response = new HashMap();
        try {
            validateDriverVendorFileID(driverVendorFileID);
            
            if(isFileInUseForMediaCreation(driverVendorFileID)){
                response.put("isDriverFilesDeleted", false);
                response.put("errorMsg", I18N.getMsg("osd.drivers.VENDOR_FILE_IN_USE_FOR_MEDIA_CREATION"));
                return response;
            }
            
            new Thread() {
                @Override
                public void run() {
                    DriverUtil.getInstance().deleteVendorDriverFiles(driverVendorFileID);
                }
            }.start();
            response.put("isDriverFilesDeleted", true);
            return response;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception ex) {
            throw new WebApplicationException();
        }
    }
    
    /**
     * Collects the media IDs mapped to the file, then asks MediaUtil for those media that also
     * match its in-progress criteria. A non-empty result means the file is in use.
     */
    private boolean isFileInUseForMediaCreation(Long driverVendorFileID) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "DRIVER_VENDOR_FILE_ID"), driverVendorFileID, QueryConstants.EQUAL);
        DataObject mappedMediaToVendorDriverDO = DriverUtil.getInstance().getMappedMediaToVendorDriverDo(criteria);
        List mediaIdList = DBUtil.getColumnValuesAsList(mappedMediaToVendorDriverDO.getRows("MediaToDriverVendorsMapping"), "PE_MEDIA_ID");
        Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaIdList.toArray(), QueryConstants.IN);
        mediaCriteria = mediaCriteria.and(MediaUtil.getInstance().getMediaInProgressCriteria());
        DataObject mediaDo = MediaUtil.getInstance().getMediaDO(mediaCriteria);
        return (!mediaDo.isEmpty());
    }
    
    /**
     * Any failure, including the not-found case raised inside the try, is logged and leaves this
     * method as GENERIC0005 carrying the original message.
     */
    public void validateDriverVendorFileID(Long driverVendorFileID) throws APIException {
        try {
            DataObject driverVendorFilesDO = DriverUtil.getInstance().getDriverVendorFilesByID(driverVendorFileID);
            if (driverVendorFilesDO == null || driverVendorFilesDO.isEmpty()) {
                throw new APIException("OSDDRIVER0002");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred validateDriverVendorFileID...", ex);
            throw new APIException("GENERIC0005",ex.getMessage());
        }
    }
    
    /**
     * Meant to run on a background thread. Statuses 1, 4 and 6 are set to 1 first. Resetting 6
     * matters: isDriverVendorAlreadyDownloaded would otherwise skip the web download and only
     * re-extract the copy already on disk. The retry-success event is sent whenever
     * downloadDriverVendorFile returns, because that method catches its own errors. An unknown ID
     * becomes a WebApplicationException; other errors are only logged.
     */
    public void validateVendorFileForRetry(Long driverVendorFileID) {
        try {
            DataObject fileDO = DriverUtil.getInstance().getDriverVendorFilesByID(driverVendorFileID);
            if (fileDO == null || fileDO.isEmpty() || !fileDO.containsTable("DriverVendorFileStatus")) {
                throw new APIException("OSDDRIVER0002");
            } else {
                Row driverVendorStatusRow = fileDO.getRow("DriverVendorFileStatus");
                if (driverVendorStatusRow != null) {
                    Integer status = Integer.valueOf(driverVendorStatusRow.get("STATUS").toString());
                    if (status.equals(1) || status.equals(4) || status.equals(6)) {
                        DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFileID, 1, I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
                    }
                    downloadDriverVendorFile(driverVendorFileID);
                    OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_FILE_DOWNLOAD_RETRY_SUCCESS");
                }
            }
        } catch (APIException ae) {
            throw new WebApplicationException(APIResponse.errorResponse(ae));
        }catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in downloadVendorDriversFromCloud", ex);
        }
    }
    
    /**
     * Drives one file from download to extraction. It reads the file row for URL, checksum,
     * switches, timeout and folder flag, and makes sure the vendor folder exists. It downloads
     * unless the status says the package is already on disk, then verifies the SHA-256 checksum
     * and calls extractDriverVendor. Every exception is caught and logged, so callers never see a
     * failure; results are kept only in the status table.
     */
    public void downloadDriverVendorFile(Long driverVendorFileID) {
        try {
            osdVendorDriverLogger.log(Level.INFO,"Driver vendor download task is initiated for id : {0}",driverVendorFileID);
            DataObject driverVendorFilesDO = DriverUtil.getInstance().getDriverVendorFilesByID(driverVendorFileID);
            if (driverVendorFilesDO != null && !driverVendorFilesDO.isEmpty()) {
                Row driverVendorFilesRow = driverVendorFilesDO.getFirstRow("DriverVendorFiles");
                if (driverVendorFilesRow != null) {
                    String fileName = driverVendorFilesRow.get("FILE_NAME").toString();
                    Long vendorID = Long.valueOf(driverVendorFilesRow.get("DRIVER_VENDOR_ID").toString());
                    String downloadURL = driverVendorFilesRow.get("DOWNLOAD_URL").toString();
                    // SHA256_CHECKSUM and SILENT_SWITCH_DEFAULT may be null. The other columns
                    // read with toString here must be present.
                    String sha256CheckSumFromDB = (driverVendorFilesRow.get("SHA256_CHECKSUM") != null) ? driverVendorFilesRow.get("SHA256_CHECKSUM").toString() : null;
                    String silentSwitch = driverVendorFilesRow.get("SILENT_SWITCH").toString();
                    String silentSwitchDefault = (driverVendorFilesRow.get("SILENT_SWITCH_DEFAULT") != null) ? driverVendorFilesRow.get("SILENT_SWITCH_DEFAULT").toString() : null;
                    String version = driverVendorFilesRow.get("FILE_VERSION").toString();
                    Integer timeout = Integer.valueOf(driverVendorFilesRow.get("TIMEOUT").toString());
                    // A PRE_CREATE_DESC_FOLDER value of 1 means the per-file extraction folder
                    // must exist before the package runs. Any other value means it must not exist.
                    Boolean preCreateDescFolder = Integer.parseInt(driverVendorFilesRow.get("PRE_CREATE_DESC_FOLDER").toString()) == 1 ? Boolean.TRUE : Boolean.FALSE;
                    String vendorName = driverVendorFilesDO.getRow("DriverVendor").get("DRIVER_VENDOR_NAME").toString();
                    // Example: installation "C:\Server" and vendor "VendorA" give vendorPath
                    // "C:\Server\osdDriverVendor\VendorA" and relative path
                    // "\osdDriverVendor\VendorA". Only the relative form is stored in the status
                    // table.
                    String vendorPath = OSDUtil.getInstance().getCanonicalServerInstallation() + File.separator + "osdDriverVendor" + File.separator + vendorName;
                    String vendorDriverRelativePath = File.separator + "osdDriverVendor" + File.separator + vendorName;
                    FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                    // Work continues only if OSDUtil accepts the vendor directory. Otherwise the
                    // attempt is just logged and the status stays as it was.
                    if (OSDUtil.getInstance().checkDriverVendorDir(vendorPath)) {
                        // The vendor folder is created on first use. If it can be neither found
                        // nor created, nothing further happens and no status is written.
                        Boolean isDriverVendorPathCreated = fileAccessAPI.isFileExists(fileAccessAPI.getCanonicalPath(vendorPath));
                        if (!isDriverVendorPathCreated) {
                            isDriverVendorPathCreated = fileAccessAPI.createDirectory(fileAccessAPI.getCanonicalPath(vendorPath));
                        }
                        if (isDriverVendorPathCreated) {
                            // Each file gets its own folder named by its ID under the vendor
                            // folder, for example "...\VendorA\42". The downloaded package sits
                            // beside that folder as "...\VendorA\pack.exe".
                            String destinationPath = vendorPath + File.separator + driverVendorFileID;
                            vendorDriverRelativePath= vendorDriverRelativePath+File.separator + driverVendorFileID;
                            // If the first createDirectory reports failure, a second attempt is
                            // made, and its result is not checked.
                            if (!fileAccessAPI.isFileExists(destinationPath) && preCreateDescFolder) {
                                Boolean isDestinationFileCreated = fileAccessAPI.createDirectory(fileAccessAPI.getCanonicalPath(destinationPath));
                                if (!isDestinationFileCreated) {
                                    fileAccessAPI.createDirectory(fileAccessAPI.getCanonicalPath(destinationPath));
                                }
                            } else if (fileAccessAPI.isFileExists(destinationPath) && !preCreateDescFolder && !vendorName.equalsIgnoreCase("LENOVO")) {
                                fileAccessAPI.forceDeleteDirectory(fileAccessAPI.getCanonicalPath(destinationPath));
                            }
                            String downloadSourceFile = vendorPath + File.separator + fileName;
                            // Status 3 or 6 means the package was already fetched. The web
                            // download is skipped, and only the checksum and extraction steps run
                            // again.
                            Boolean isFileDownloaded = isDriverVendorAlreadyDownloaded(driverVendorFilesDO);
                            osdVendorDriverLogger.log(Level.INFO, "Download source file path : [{0}], isFileDownloaded : {1}", new Object[]{downloadSourceFile, isFileDownloaded});
                            if (!isFileDownloaded) {
                                // Status 2 is written before the transfer, so
                                // isVendorDriverDownloadInProgress reports the work while it runs.
                                DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFilesDO, 2, I18N.getMsg("osd.common.DOWNLOAD_IN_PROGRESS"));
                                // The package is saved to downloadSourceFile in the vendor folder,
                                // not inside the per-file extraction folder.
                                DownloadStatus downloadStatus = DriverUtil.getInstance().downloadFileFromWeb(downloadURL, downloadSourceFile);
                                int downloadStatusCode = downloadStatus.getStatus();
                                // Code 0 is success. Codes 404 and 10008 only add a specific
                                // tracking event before the common failure handling, and any other
                                // non-zero code goes straight to status 4.
                                if (downloadStatusCode == 0) {
                                    isFileDownloaded = Boolean.TRUE;
                                    DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFilesDO, 3, I18N.getMsg("osd.common.YET_TO_EXTRACT"));
                                    OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_SUCCESS");
                                } else {
                                    // A blank error message is not logged, but the failure is
                                    // still recorded below.
                                    if (downloadStatus.getErrorMessage() != null && !downloadStatus.getErrorMessage().trim().isEmpty()) {
                                        osdVendorDriverLogger.log(Level.INFO, "Download failed {0}", downloadStatus.getErrorMessage());
                                    }
                                     if (downloadStatusCode == 404) {
                                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_404_FILE_NOT_FOUND");
                                    }
                                    if (downloadStatusCode == 10008) {
                                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("INTERNET_OR_VENDOR_DRIVER_HOST_NOT_FOUND");
                                    }
                                    DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFilesDO, 4, I18N.getMsg("osd.common.DOWNLOAD_FAILED"));
                                    OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("AUTOMATIC_VENDOR_DRIVER_FILE_DOWNLOAD_FAILED");
                                }
                            }
                            osdVendorDriverLogger.log(Level.INFO,"isFileDownloaded = "+isFileDownloaded);
                            // Reached both after a fresh download and when the package was already
                            // on disk.
                            if (isFileDownloaded) {
                                // Only extract when the file matches the checksum stored for it
                                boolean isValidFile = false;
                                // With no stored checksum, or an empty one, isValidFile stays
                                // false, so the file is marked failed and never extracted. The
                                // comparison ignores case, so upper- and lower-case hex digests
                                // match.
                                if (sha256CheckSumFromDB != null && !sha256CheckSumFromDB.equalsIgnoreCase("")) {
                                    String sha256CheckSumOfFile = ChecksumProvider.getInstance().GetSHA256CheckSum(downloadSourceFile);
                                    isValidFile = sha256CheckSumOfFile.equalsIgnoreCase(sha256CheckSumFromDB);
                                }
                                // Both conditions are required. A file that passes the checksum
                                // but is not found still ends in status 4.
                                if (fileAccessAPI.isFileExists(downloadSourceFile) && isValidFile) {
                                    extractDriverVendor(vendorID, driverVendorFileID, vendorDriverRelativePath,
                                            destinationPath, version, downloadSourceFile, silentSwitch, silentSwitchDefault, timeout);
                                } else {
                                    // The checksum event is sent only when the checksum is missing
                                    // or does not match. A missing file with a matching checksum
                                    // gets status 4 without that event.
                                    if (!isValidFile) {
                                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("INVALID_DOWNLOAD_CHECKSUM");
                                    }
                                    DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFilesDO, 4, I18N.getMsg("osd.common.DOWNLOAD_FAILED"));
                                }
                            }
                        }
                    } else {
                        osdVendorDriverLogger.log(Level.INFO, "Driver vendor path is not valid, driverVendorPath : "+vendorPath);
                    }
                }
            }else {
                osdVendorDriverLogger.log(Level.INFO, "Invalid driver vendor file id given for download {0}", driverVendorFileID);
            }
        } catch (Exception exp) {
            osdVendorDriverLogger.log(Level.WARNING, "Exception in downloadDriverVendorFile", exp);
        }
    }
    
    /**
     * Returns true only for status 3 or 6. A missing status table or row, or any error while
     * reading it, gives false, and the caller then downloads again.
     */
    public Boolean isDriverVendorAlreadyDownloaded(DataObject driverVendorFilesDO) {
        Boolean isFileAlreadyDownloaded = false;
        try {
            if (driverVendorFilesDO.containsTable("DriverVendorFileStatus")) {
                Row driverVendorStatusRow = driverVendorFilesDO.getRow("DriverVendorFileStatus");
                if (driverVendorStatusRow != null) {
                    int vendorStatus = Integer.parseInt(driverVendorStatusRow.get("STATUS").toString());
                    if (vendorStatus == 3 || vendorStatus == 6) {
                        isFileAlreadyDownloaded = true;
                    }
                }
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Exception in isDriverVendorAlreadyDownloaded", exp);
        }
        return isFileAlreadyDownloaded;
    }
    
    /**
     * Records the stored relative path and version, sets status 5, runs the package with a silent
     * switch, and compares the exit code with the code stored for this file. A match gives status
     * 7 and deletes the downloaded package. A mismatch gives status 6, unless the default switch
     * was used; then the method calls itself once with the file's own switch. Errors are logged
     * and leave the status last written.
     */
    public void extractDriverVendor(Long vendorID, Long fileID, String driverVendorRelativePath, String destinationPath, String version, String downloadSourceFile,
                                    String silentSwitch, String silentSwitchDefault, Integer timeout) {
        try {
            String extractedPath = "";
            String extractionDir = null;
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            osdVendorDriverLogger.log(Level.INFO, "Inside  extractDriverVendor vendorId={0}, fileId={1}", new Object[]{vendorID, fileID});
            extractionDir = DriverUtil.getInstance().getExtractionFolderFromDB(vendorID, fileID);
            // USE_DEFAULT_SILENT_SWITCH decides whether SILENT_SWITCH_DEFAULT, when stored, is
            // tried first. The fixed-folder handling below applies only when that default is not
            // in use.
            boolean useDefaultSilentSwitch = Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("USE_DEFAULT_SILENT_SWITCH"));
            // Some vendor packages extract to a fixed folder on the system drive, which is cleared first
            if (extractionDir != null && !extractionDir.equalsIgnoreCase("") && (silentSwitchDefault == null || useDefaultSilentSwitch == false)) {
                String osInstalledDir = System.getenv("windir");
                // The drive letter comes from the Windows directory in windir. Example:
                // "C:\Windows" and folder "Out\Pkg" give "C:\Out\Pkg".
                extractedPath = osInstalledDir.charAt(0) + ":" + File.separator + extractionDir;
                osdVendorDriverLogger.log(Level.INFO, "extraction path for lenovo {0}, for vendorId={1}, fileId={2}", new Object[]{extractedPath, vendorID, fileID});
                // Clearing the fixed folder first keeps files left by an earlier run from being
                // copied into this file's destination.
                if (fileAccessAPI.isFileExists(fileAccessAPI.getCanonicalPath(extractedPath))) {
                    osdVendorDriverLogger.log(Level.INFO, "Going to delete Directory", extractedPath);
                    fileAccessAPI.deleteDirectory(fileAccessAPI.getCanonicalPath(extractedPath));
                    osdVendorDriverLogger.log(Level.INFO, "Deleted Directory", extractedPath);
                }
            }
            osdVendorDriverLogger.log(Level.INFO, "Driver Vendor Extraction is Started...");
            // Writes the version and relative path before the package runs. The status then moves
            // to 5, so in-progress checks see the extraction.
            DriverUtil.getInstance().addOrUpdateDriverVendorFileStatus(fileID, version, driverVendorRelativePath, false);
            DriverUtil.getInstance().updateDriverVendorFileStatus(fileID, 5, I18N.getMsg("osd.common.DRIVER_EXTRACTION_IN_PROGRESS"));
            // Example: a default of "/d" and an own switch of "/s" run "/d" first when the
            // parameter is true. They run "/s" when the parameter is false or no default is
            // stored.
            String silentSwitchToBeTried = (silentSwitchDefault == null || useDefaultSilentSwitch == false) ? silentSwitch : silentSwitchDefault;
            long extractionStatusCode = driverVendorExtraction(silentSwitchToBeTried, fileAccessAPI.getCanonicalPath(downloadSourceFile), fileAccessAPI.getCanonicalPath(destinationPath), timeout);
            long returnCodeFromDB = DriverUtil.getInstance().getVendorDriverReturnCodeFromDB(fileID);
            // The expected exit code is stored per file, so a package that signals success with a
            // non-zero code is also handled. The -1 returned on an unexpected error counts as
            // success only if -1 is the stored code.
            if (extractionStatusCode == returnCodeFromDB) {
                Boolean isExtractionDone = Boolean.TRUE;
                // For packages that extract to the fixed folder, success also needs a copy into
                // the destination folder. The copy is tried twice, and the fixed folder is removed
                // only after a successful copy.
                if (extractionDir != null && !extractionDir.equalsIgnoreCase("") && (silentSwitchDefault == null || useDefaultSilentSwitch == false)) {
                    isExtractionDone = Boolean.FALSE;
                    if (fileAccessAPI.isFileExists(extractedPath)) {
                        osdVendorDriverLogger.log(Level.INFO, "Moving file from {0} to {1}", new Object[]{extractedPath, destinationPath});
                        // Until this copy succeeds, isExtractionDone stays false, so a missing
                        // fixed folder gives status 6 even though the exit code matched.
                        Boolean isCopied = fileAccessAPI.copyDirectory(extractedPath, destinationPath);
                        if (!isCopied) {
                            isCopied = fileAccessAPI.copyDirectory(extractedPath, destinationPath);
                        }
                        if (isCopied) {
                            isExtractionDone = Boolean.TRUE;
                            Boolean extractedFolderDeleted = fileAccessAPI.deleteDirectory(extractedPath);
                            osdVendorDriverLogger.log(Level.INFO, "Is extracted folder deleted {0}", extractedFolderDeleted);
                        }
                    } else {
                        osdVendorDriverLogger.log(Level.INFO, "extraction path does not exist", extractedPath);
                    }
                }
                if (isExtractionDone) {
                    DriverUtil.getInstance().updateDriverVendorFileStatus(fileID, 7, I18N.getMsg("osd.common.DOWNLOADED"));
                    // The package is deleted only on success. After status 6 it stays on disk, and
                    // a later run re-extracts it without downloading, because
                    // isDriverVendorAlreadyDownloaded treats 6 as downloaded.
                    fileAccessAPI.deleteFile(fileAccessAPI.getCanonicalPath(downloadSourceFile));
                } else {
                    OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_EXTRACTION_FAILED");
                    DriverUtil.getInstance().updateDriverVendorFileStatus(fileID, 6, I18N.getMsg("osd.common.DRIVER_EXTRACTION_FAILED"));
                }
            } else if (silentSwitchDefault != null && useDefaultSilentSwitch == true) {
                // The default switch failed; retry once with the file's own silent switch
                extractDriverVendor(vendorID, fileID, driverVendorRelativePath, destinationPath, version, downloadSourceFile, silentSwitch, null, timeout);
            } else {
                OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_EXTRACTION_FAILED");
                DriverUtil.getInstance().updateDriverVendorFileStatus(fileID, 6, I18N.getMsg("osd.common.DRIVER_EXTRACTION_FAILED"));
            }

            // In the retry case this line runs in both calls. The outer call logs the default
            // switch's exit code after the inner call has finished.
            osdVendorDriverLogger.log(Level.INFO, "Driver Vendor source {0} extraction status : {1}", new Object[]{downloadSourceFile, extractionStatusCode});
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.WARNING, "Exception in vendorDriverExtraction", e);
        }
    }

    /**
     * True when any file mapped to the media has a status in
     * DRIVER_VENDOR_STATUS_FOR_DOWNLOAD_REQUIRED.
     */
    public boolean driverVendorDownloadRequired(long mediaID) throws Exception {
        Criteria mediaCriteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
        mediaCriteria = mediaCriteria.and(mediaCriteria.and(new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"), DriverServiceConstants.DRIVER_VENDOR_STATUS_FOR_DOWNLOAD_REQUIRED, QueryConstants.IN)));
        DataObject mappedMediaToVendorDriverDO = DriverUtil.getInstance().getMappedMediaToVendorDriverDo(mediaCriteria);
        return !mappedMediaToVendorDriverDO.isEmpty();
    }
    
    /**
     * Returns one of three values: the process exit code, the SyMException error code when process
     * creation raises one, or -1 for any other exception. The timeout is passed to the process
     * helper unchanged.
     */
    public long driverVendorExtraction(String silentSwitch, String downloadSourceFile, String destinationPath, Integer timeout) {
        long statusCode = -1;
        try {
            statusCode = OSDWinAccessProvider.getInstance().createProcess(modifySilentSwitchCommand(silentSwitch, downloadSourceFile, destinationPath), timeout);
        } catch (SyMException exp) {
            osdVendorDriverLogger.log(Level.WARNING, "SyMException in driverVendorExtraction", exp);
            statusCode = exp.getErrorCode();
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.WARNING, "Exception in driverVendorExtraction", e);
        }
        return statusCode;
    }
    
    // Fills the "src" and "des" placeholders of the silent switch with the canonical paths
    public String modifySilentSwitchCommand(String cmd, String sourcePath, String destinationPath) throws Exception {
        // Returns "" when any of the three strings is empty. Every occurrence of each placeholder
        // is replaced. Example: "src /extract:des /quiet" with "C:\V\pack.exe" and "C:\V\42" gives
        // "C:\V\pack.exe /extract:C:\V\42 /quiet".
        String silentSwitch = "";
        if (!cmd.isEmpty() && !sourcePath.isEmpty() && !destinationPath.isEmpty()) {
            silentSwitch = cmd.replace("src", new File(sourcePath).getCanonicalPath());
            silentSwitch = silentSwitch.replace("des", new File(destinationPath).getCanonicalPath());
            osdLogger.log(Level.INFO, "cmd String "+silentSwitch);
        }
        return silentSwitch;
    }
    
    /**
     * Statuses 2 and 5 are written at the start of download and extraction, so any row in either
     * state means work is under way.
     */
    public boolean isVendorDriverDownloadInProgress() throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"),
                new int[]{2, 5},
                QueryConstants.IN);
        DataObject driverVendorDetailsDO = DriverUtil.getInstance().getDriverVendorDetailsDo(criteria);
        return !driverVendorDetailsDO.isEmpty();
    }
    
    /**
     * Turns the APIException raised on any copy or extraction error into a WebApplicationException
     * carrying the error response.
     */
    public Map uploadDriverVendor(Map vendorDriverFileMap, User user, Long customerId) {
        try {
            return copyFilesToVendorDriverLocation(user, customerId, vendorDriverFileMap);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }
    
    /**
     * Handles each entry of the "driverVendorFiles" list. It reads the upload's stored path and
     * hashes the file. When the hash matches a DriverVendorFiles row, it copies the file into that
     * vendor's folder, sets status 3 and extracts it on this thread. The reply lists rejected
     * names, accepted names and accepted vendor file IDs; a matched file whose vendor folder is
     * rejected or whose copy fails appears in none of them.
     */
    private Map copyFilesToVendorDriverLocation(User user, Long customerId, Map driverVendorFilesMap) throws APIException {
        Map responseMap = new HashMap();
        List invalidFileList = new ArrayList();
        List addedFileList = new ArrayList();
        List addedFileIDs = new ArrayList();
        Long driverVendorFileID = -1L;
        Long vendorID =-1L;
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            List driverVendorFiles = (ArrayList) driverVendorFilesMap.get("driverVendorFiles");
            Iterator driverVendorFilesIte = driverVendorFiles.iterator();
            while (driverVendorFilesIte.hasNext()) {
                Map driverVendorFile = (HashMap) driverVendorFilesIte.next();
                Long fileID = Long.parseLong(driverVendorFile.get("fileID").toString());
                // Entries with fileID -1 are skipped and appear in no list.
                if (fileID != -1L) {
                    DataObject fileDO = fileAccess.getFileDetailsDO(fileID, customerId, "OSD_Drivers");
                    Row filesRow = fileDO.getRow("DCFiles");
                    String fileName = filesRow.get("FILE_NAME").toString();
                    String sourceFilePath = filesRow.get("FILE_SYSTEM_LOCATION").toString();
                    // The hash is computed on the stored upload, so the uploaded file name plays
                    // no part in the match.
                    String sha256CheckSum = ChecksumProvider.getInstance().GetSHA256CheckSum(sourceFilePath);
                    // An uploaded file is accepted only if its checksum matches a known vendor driver file
                    if (isValidFileUploaded(sha256CheckSum)) {
                        Criteria criteria = new Criteria(Column.getColumn("DriverVendorFiles", "SHA256_CHECKSUM"), sha256CheckSum, 0, Boolean.FALSE);
                        DataObject driverVendorDo = DriverUtil.getInstance().getDriverVendorDO(criteria);
                        String winPeVersion = null;
                        String silentSwitch = null;
                        String silentSwitchDefault = null;
                        Integer timeout = null;
                        Boolean preCreateDescFolder = Boolean.TRUE;
                        String vendorName = null;
                        if (driverVendorDo != null && !driverVendorDo.isEmpty()) {
                            Row driverVendorRow = driverVendorDo.getRow("DriverVendor");
                            driverVendorRow.get("DRIVER_VENDOR_ID");
                            vendorName = driverVendorRow.get("DRIVER_VENDOR_NAME").toString();
                            Row driverVendorFileRow = driverVendorDo.getRow("DriverVendorFiles");
                            driverVendorFileID = Long.valueOf(driverVendorFileRow.get("DRIVER_VENDOR_FILE_ID").toString());
                            vendorID =Long.valueOf(driverVendorFileRow.get("DRIVER_VENDOR_ID").toString());
                            timeout = Integer.parseInt(driverVendorFileRow.get("TIMEOUT").toString());
                            silentSwitch = driverVendorFileRow.get("SILENT_SWITCH").toString();
                            silentSwitchDefault = (driverVendorFileRow.get("SILENT_SWITCH_DEFAULT") != null) ? driverVendorFileRow.get("SILENT_SWITCH_DEFAULT").toString() : null;
                            winPeVersion = driverVendorFileRow.get("WINPE_VERSION").toString();
                            preCreateDescFolder = Integer.parseInt(driverVendorFileRow.get("PRE_CREATE_DESC_FOLDER").toString()) == 1 ? Boolean.TRUE : Boolean.FALSE;
                            // Unlike the download path, the vendor folder here is built from
                            // SyMUtil.getInstallationDir, not the canonical server installation.
                            // No vendor name is exempt from the delete of a leftover folder below.
                            String vendorPath = SyMUtil.getInstallationDir() + File.separator + "osdDriverVendor" + File.separator + vendorName;
                            String driverVendorRelativePath = File.separator + "osdDriverVendor" + File.separator + vendorName;
                            if (OSDUtil.getInstance().checkDriverVendorDir(vendorPath)) {
                                Boolean isDriverVendorPathCreated = fileAccessAPI.isFileExists(fileAccessAPI.getCanonicalPath(vendorPath));
                                if (!isDriverVendorPathCreated) {
                                    isDriverVendorPathCreated = fileAccessAPI.createDirectory(fileAccessAPI.getCanonicalPath(vendorPath));
                                }
                                if (isDriverVendorPathCreated) {
                                    String destinationFilePath = fileAccessAPI.getCanonicalPath(vendorPath) + File.separator + fileName;
                                    // The package is copied under its uploaded file name, which
                                    // becomes the source handed to extraction.
                                    boolean isFileCopied = fileAccessAPI.copyFile(sourceFilePath, destinationFilePath);
                                    if (isFileCopied) {
                                        // Status 3 is set before extraction, so the row reflects a
                                        // package on disk even if extraction then fails.
                                        DriverUtil.getInstance().updateDriverVendorFileStatus(driverVendorFileID, 3, I18N.getMsg("osd.common.YET_TO_EXTRACT"));
                                        String destinationPath = vendorPath + File.separator + driverVendorFileID;
                                        driverVendorRelativePath=driverVendorRelativePath+File.separator + driverVendorFileID;
                                        File destinationFile = new File(destinationPath);
                                        // Same folder rule as the download path: create the
                                        // per-file folder when the flag is 1, or remove an
                                        // existing one when it is not.
                                        if (!fileAccessAPI.isFileExists(destinationPath) && preCreateDescFolder) {
                                            Boolean isDestinationFileCreated = fileAccessAPI.createDirectory(destinationFile.getCanonicalPath());
                                            if (!isDestinationFileCreated) {
                                                fileAccessAPI.createDirectory(destinationFile.getCanonicalPath());
                                            }
                                        } else if (fileAccessAPI.isFileExists(destinationPath) && !preCreateDescFolder) {
                                            fileAccessAPI.forceDeleteDirectory(destinationFile.getCanonicalPath());
                                        }
                                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_FILE_UPLOAD_SUCCESS");
                                        // The FILE_VERSION value is passed where
                                        // extractDriverVendor expects the file version.
                                        extractDriverVendor(vendorID, driverVendorFileID, driverVendorRelativePath,
                                                destinationPath, driverVendorFileRow.get("FILE_VERSION").toString(), destinationFilePath, silentSwitch, silentSwitchDefault, timeout);
                                        addedFileList.add(fileName);
                                        addedFileIDs.add(driverVendorFileID);
                                    }
                                }
                            } else {
                                osdLogger.log(Level.WARNING, "Invalid driver directory [path] = " + vendorPath);
                            }
                        }
                    } else {
                        invalidFileList.add(fileName);
                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_FILE_UPLOAD_FAILED");
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while copying application files..", e);
            // One failure aborts the whole batch. Files already handled stay copied and extracted,
            // but the lists built so far are dropped and GENERIC0005 is raised.
            throw new APIException("GENERIC0005",e.getMessage());
        }
        responseMap.put("inValidDriverVendorFiles", invalidFileList);
        responseMap.put("addedDriverVendorFiles", addedFileList);
        responseMap.put("addedDriverVendorIDs", addedFileIDs);
        return responseMap;
    }

    /**
     * True when at least one DriverVendorFiles row carries this checksum.
     */
    private boolean isValidFileUploaded(String sha256CheckSum) throws Exception {
        Criteria sha256Criteria = new Criteria(Column.getColumn("DriverVendorFiles", "SHA256_CHECKSUM"), sha256CheckSum, 0, Boolean.FALSE);
        DataObject driverVendorFileDo = DriverUtil.getInstance().getDriverVendorDetailsDo(sha256Criteria);
        return driverVendorFileDo != null && !driverVendorFileDo.isEmpty();
    }
    
    /**
     * Returns one map per status row of the media's mapped files, with every value stored as a
     * string. The downloaded path is made absolute with the canonical server installation, and
     * each file's mapping row is found by file ID in the same DataObject.
     */
    public ArrayList<HashMap> getMediaDriverVendorStatus(Long mediaId) throws Exception{
        ArrayList<HashMap> mediaDriverVendorStatus = new ArrayList();
        Criteria criteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        DataObject mediaToVendorDriverDO = DriverUtil.getInstance().getMappedMediaToVendorDriverDo(criteria);
        if (mediaToVendorDriverDO != null && !mediaToVendorDriverDO.isEmpty()) {
            Iterator<Row> driverVendorStatusDoRows = mediaToVendorDriverDO.getRows("DriverVendorFileStatus");
            while (driverVendorStatusDoRows.hasNext()) {
                Row driverVendorStatusRow = driverVendorStatusDoRows.next();
                String driverVendorFileID = driverVendorStatusRow.get("DRIVER_VENDOR_FILE_ID").toString();
                Row mediaToVendorDriverRow = mediaToVendorDriverDO.getRow("MediaToDriverVendorsMapping", new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "DRIVER_VENDOR_FILE_ID"), driverVendorFileID, QueryConstants.EQUAL));
                HashMap driverVendorStatus = new HashMap();
                driverVendorStatus.put("driverVendorFileId", driverVendorFileID);
                driverVendorStatus.put("driverVendorStatus", driverVendorStatusRow.get("STATUS").toString());
                driverVendorStatus.put("mediaDriverVendorStatus", mediaToVendorDriverRow.get("STATUS").toString());
                driverVendorStatus.put("driverVendorDownloadedPath", OSDUtil.getInstance().getCanonicalServerInstallation() +
                        driverVendorStatusRow.get("DRIVER_DOWNLOADED_PATH").toString());
                mediaDriverVendorStatus.add(driverVendorStatus);
            }
        }
        return mediaDriverVendorStatus;
    }

    /**
     * True when at least one file mapped to the media has status 7.
     */
    public boolean isAtLeastOneVendorDriversDownloaded(long mediaId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"), 7, QueryConstants.EQUAL));
        DataObject mediaToVendorDriverDO = DriverUtil.getInstance().getMappedMediaToVendorDriverDo(criteria);
        return !mediaToVendorDriverDO.isEmpty();
    }
    
    /**
     * Wraps the ID-to-name map under "disallowedDrivers". The inner method catches its own errors,
     * so on failure the wrapped map is empty.
     */
    public Map getDisallowedDriversList() {
        Map disallowedMediaDriverOptions = new HashMap();
        try {
            disallowedMediaDriverOptions.put("disallowedDrivers",getDisallowedDriversLists());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception getting Disallowed Media Drivers List ",e);
        }
        return disallowedMediaDriverOptions;
    }

    /**
     * Reads the comma-separated BSOD_DRIVERS customer parameter and looks up library drivers whose
     * INF file name is in that list. It returns a map from DRIVER_DETAILS_ID to INF name. Names
     * are not trimmed: "a.inf,b.inf" gives two names, but "a.inf, b.inf" gives " b.inf" with its
     * space. An unset or empty parameter gives an empty map.
     */
    public Map getDisallowedDriversLists() {
        Map disallowedMediaDriversMap = new HashMap();
        try {
            String disallowedMediaDrivers = OSDUtil.getInstance().getOSDCustomerParameter("BSOD_DRIVERS");
            if (disallowedMediaDrivers != null && !disallowedMediaDrivers.isEmpty()) {
                String[] disAllowedDrivers = disallowedMediaDrivers.split(",");
                SelectQuery query = new SelectQueryImpl(new Table("DriverLibraryDetails"));
                Criteria disallowedMediaDriversCriteria = new Criteria(Column.getColumn("DriverLibraryDetails",
                                                                                  "DRIVER_INF_FILE_NAME"), disAllowedDrivers, QueryConstants.IN, false);
                query.setCriteria(disallowedMediaDriversCriteria);
                query.addSelectColumn(Column.getColumn(null, "*"));
                DataObject disallowedMediaDriversDO = SyMUtil.getPersistence().get(query);
                Iterator disallowedMediaDriversIterator = disallowedMediaDriversDO.getRows("DriverLibraryDetails");
                while (disallowedMediaDriversIterator.hasNext()) {
                    Row disallowedMediaDriversRow = (Row) disallowedMediaDriversIterator.next();
                    disallowedMediaDriversMap.put(disallowedMediaDriversRow.get("DRIVER_DETAILS_ID"),
                                                  disallowedMediaDriversRow.get("DRIVER_INF_FILE_NAME").toString());
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception getting Disallowed Media Drivers List ", e);
        }
        return disallowedMediaDriversMap;
    }
    
     /**
      * DRIVER_CACHE holds one map keyed by timestamp, and each value maps drivers to remarks. This
      * method reads that map, creating it when absent, puts or replaces the entry for the
      * timestamp, and writes the whole map back with putCache. Errors are only logged.
      */
     public void addDriverCache(HashMap driversWithRemarks, Long driverCacheTimestamp) {
        try {
            // Every DRIVER_CACHE method uses the same key and level 2, so they all read and
            // replace the one shared map.
            HashMap<Long, HashMap> driverCacheTimestampMap = (HashMap<Long, HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("DRIVER_CACHE", 2);
            if (driverCacheTimestampMap == null) {
                driverCacheTimestampMap = new HashMap<Long, HashMap>();
            }
            driverCacheTimestampMap.put(driverCacheTimestamp, driversWithRemarks);
            ApiFactoryProvider.getCacheAccessAPI().putCache("DRIVER_CACHE", driverCacheTimestampMap, 2);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occured in adding driver remarks in cache ", ex);
        }
    }
     
     public void removeUnusedDriversTimestamp() {
        try {

            HashMap<Long, HashMap> driverCacheTimestampMap = (HashMap<Long, HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("DRIVER_CACHE", 2);
            if (driverCacheTimestampMap == null) {
                return;
            }
            // Drops entries whose timestamp key is older than the current System.nanoTime reading
            // minus DRIVER_CACHE_CLEAR_TIME, so keys must come from System.nanoTime too. Example:
            // with now 1000 and a clear time of 300, the cutoff is 700, so key 650 is removed and
            // key 800 is kept.
            Long currentTimestamp = System.nanoTime() - OSDConstants.DRIVER_CACHE_CLEAR_TIME;
            driverCacheTimestampMap.entrySet().removeIf(driversTimestampMap -> driversTimestampMap.getKey() < currentTimestamp);
            ApiFactoryProvider.getCacheAccessAPI().putCache("DRIVER_CACHE", driverCacheTimestampMap, 2);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occured while removing unused driver cache ", ex);
        }
    }

    /**
     * Removes one timestamp's entry and writes the map back. Nothing happens when the cache is
     * absent.
     */
    public void removeDriverTimestamp(Long driverCacheTimestamp) {
        try {
            
            HashMap<Long, HashMap> driverCacheTimestampMap = (HashMap<Long, HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("DRIVER_CACHE", 2);
            if (driverCacheTimestampMap == null) {
                return;
            }
            driverCacheTimestampMap.remove(driverCacheTimestamp);
            ApiFactoryProvider.getCacheAccessAPI().putCache("DRIVER_CACHE", driverCacheTimestampMap, 2);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occured while removing  driver cache ", ex);
        }
    }

    /**
     * Returns null both when the cache is absent and when the timestamp has no entry. Unlike the
     * other cache methods, errors from the cache API reach the caller.
     */
    public HashMap getDriverTimestampData(Long driverCacheTimestamp) {
        HashMap<Long, HashMap> driverCacheTimestampMap = (HashMap<Long, HashMap>) ApiFactoryProvider.getCacheAccessAPI().getCache("DRIVER_CACHE", 2);
        if (driverCacheTimestampMap == null) {
            return null;
        }
        return driverCacheTimestampMap.get(driverCacheTimestamp);
    }

    /**
     * Keeps only the remarks whose driver ID is in driverIDs, then stores the reduced map back
     * under the same timestamp through addDriverCache. Example: {1: "a", 2: "b"} with IDs [2]
     * becomes {2: "b"}. An empty ID list removes every remark.
     */
    public void deleteRemovedDriversRemarks(ArrayList<Long> driverIDs, long driverCacheTimestamp) {
        HashMap<Long, String> driverCacheTimestampMap = getDriverTimestampData(driverCacheTimestamp);
        if (driverCacheTimestampMap == null) {
            return;
        }
        driverCacheTimestampMap.entrySet().removeIf(driversWithRemarks -> !driverIDs.contains(driversWithRemarks.getKey()));
        addDriverCache(driverCacheTimestampMap, driverCacheTimestamp);
    }

    /**
     * Lists every DriverVendorFiles row returned for a query with no criteria. The vendor name is
     * taken from the DriverVendor row with the same DRIVER_VENDOR_ID. Any error is logged and
     * becomes a WebApplicationException with no body.
     */
    public List<Map> getVendorDriversDetails() {
        List vendorDriverDetailsList = new ArrayList();
        try {
            DataObject driverVendorDO = DriverUtil.getInstance().getDriverVendorDO(null);

            if (!driverVendorDO.isEmpty() && driverVendorDO != null) {
                Iterator<Row> vendorDrivers = driverVendorDO.getRows("DriverVendorFiles");
                while (vendorDrivers.hasNext()) {
                    Row vendorDriver = vendorDrivers.next();
                    Map vendorDriverMap = new HashMap();
                    vendorDriverMap.put("driverVendorFileId", vendorDriver.get("DRIVER_VENDOR_FILE_ID"));
                    vendorDriverMap.put("driverVendorFileName", vendorDriver.get("FILE_NAME"));
                    vendorDriverMap.put("driverVendorDownloadSize", vendorDriver.get("SIZE"));

                    Row driverVendorFileNameRow = driverVendorDO.getRow("DriverVendor", new Criteria(Column.getColumn("DriverVendor", "DRIVER_VENDOR_ID"), vendorDriver.get("DRIVER_VENDOR_ID"), QueryConstants.EQUAL));
                    String driverVendorFileName = driverVendorFileNameRow.get("DRIVER_VENDOR_NAME").toString();
                    vendorDriverMap.put("driverVendorName", driverVendorFileName);

                    vendorDriverDetailsList.add(vendorDriverMap);
                }
            }
            return vendorDriverDetailsList;
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching vendor driver details...", ex);
            throw new WebApplicationException();
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception occurred while fetching vendor driver details... : ", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Lists library drivers as ID and INF-name pairs. The allowed-class flag and remote office IDs
     * are only passed to DriverUtil for filtering. Any error is logged and becomes a
     * WebApplicationException with no body.
     */
    public List<Map> getRepoDriversDetails(Boolean isAllowedDriverClass, List remoteOfficeIdsList) {

        List repoDriverDetailsList = new ArrayList();
        try {
            DataObject repoDriversDo = DriverUtil.getInstance().getRepoDriversDO(isAllowedDriverClass, remoteOfficeIdsList);

            if (!repoDriversDo.isEmpty() && repoDriversDo != null) {
                Iterator<Row> repoDrivers = repoDriversDo.getRows("DriverLibraryDetails");
                while (repoDrivers.hasNext()) {
                    Row repoDriver = repoDrivers.next();
                    Map repoDriverMap = new HashMap();
                    repoDriverMap.put("driverID", repoDriver.get("DRIVER_DETAILS_ID"));
                    repoDriverMap.put("driverName", repoDriver.get("DRIVER_INF_FILE_NAME"));
                    repoDriverDetailsList.add(repoDriverMap);
                }
            }
            return repoDriverDetailsList;
        } catch (DataAccessException ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching repo driver details...", ex);
            throw new WebApplicationException();
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception occurred while fetching repo driver details... : ", ex);
            throw new WebApplicationException();
        }
    }
}
