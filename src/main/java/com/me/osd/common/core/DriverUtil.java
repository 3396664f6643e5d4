/*
 * Keeps the OSD vendor driver catalogue in the database in step with a downloaded JSON metadata
 * file, and tracks each vendor file's download status and its media mappings. The metadata flow
 * runs from populateDriverVendorDetails or downloadDriverVendorMetaData into
 * syncDriverVendorMetaData. That method trusts the local JSON only when its SHA-256 matches the
 * checksum stored at download time. It then diffs the JSON against the DriverVendor and
 * DriverVendorFiles tables, deletes the folders of dropped files and seeds DriverVendorStatus and
 * DriverVendorFileStatus rows. OSD parameters carry state between calls: the stored checksum, the
 * metadata version last applied and the Last-Modified value used for conditional downloads. The
 * other methods build joined queries over these tables, keep media-to-driver mapping rows with
 * soft-removal statuses, and reset or check file status codes against what is on disk.
 */
package com.me.osd.common.core;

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
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.ChecksumProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.common.api.v1.service.DriverServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no per-call state. Methods reach the database through SyMUtil.getPersistence() and the
 * disk through the FileAccessAPI from ApiFactoryProvider, and callers get the object through
 * getInstance().
 */
public class DriverUtil {

    /**
     * Output is split across two loggers: this one takes general and per-file errors, while
     * osdVendorDriverLogger traces the metadata download and sync flow.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static Logger osdVendorDriverLogger = Logger.getLogger("OSDVendorDriverLogger");

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static DriverUtil driverUtil = null;

    private DriverUtil() {
    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object.
     */
    public static DriverUtil getInstance() {
        driverUtil = (driverUtil == null) ? new DriverUtil() : driverUtil;
        return driverUtil;
    }

    /**
     * Looks up one vendor through getDriverVendorDO, so the result also carries its files and
     * status rows. It is empty when the vendor has no DriverVendorStatus row or no files, because
     * those joins are inner.
     */
    public DataObject getDriverVendorByID(Long driverVendorID) throws Exception {
        Criteria driverVendorCriteria = new Criteria(Column.getColumn("DriverVendor", "DRIVER_VENDOR_ID"), driverVendorID, QueryConstants.EQUAL);
        return getDriverVendorDO(driverVendorCriteria);
    }

    /**
     * Looks up one vendor file through getDriverVendorDetailsDo. The result holds the file row,
     * its vendor row and, when present, its DriverVendorFileStatus row, which
     * deleteVendorDriverFiles and getVendorDriverReturnCodeFromDB read.
     */
    public DataObject getDriverVendorFilesByID(Long driverVendorFilesID) throws Exception {
        Criteria driverVendorCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), driverVendorFilesID, QueryConstants.EQUAL);
        return getDriverVendorDetailsDo(driverVendorCriteria);
    }

    /**
     * This method is used to get Driver Details from DB.
     *
     * @param criteria
     * @return DataObject.
     */
    public DataObject getDriverVendorDO(Criteria criteria) throws Exception {
        // Because of the inner joins, a vendor appears only when it has a DriverVendorStatus row
        // and at least one file. The left join keeps files whose status row has not been created
        // yet. A null criteria returns the whole catalogue, which validateDriverVendorFiles uses.
        // The criteria may name columns of any joined table, as getExtractionFolderFromDB does
        // with DriverVendorFiles columns.
        SelectQuery driverVendorQuery = new SelectQueryImpl(Table.getTable("DriverVendor"));
        if (criteria != null) {
            driverVendorQuery.setCriteria(criteria);
        }
        driverVendorQuery.addJoin(new Join("DriverVendor", "DriverVendorStatus", new String[]{"DRIVER_VENDOR_ID"}, new String[]{"DRIVER_VENDOR_ID"}, Join.INNER_JOIN));
        driverVendorQuery.addJoin(new Join("DriverVendor", "DriverVendorFiles", new String[]{"DRIVER_VENDOR_ID"}, new String[]{"DRIVER_VENDOR_ID"}, Join.INNER_JOIN));
        driverVendorQuery.addJoin(new Join("DriverVendorFiles", "DriverVendorFileStatus", new String[]{"DRIVER_VENDOR_FILE_ID"}, new String[]{"DRIVER_VENDOR_FILE_ID"}, Join.LEFT_JOIN));
        driverVendorQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(driverVendorQuery);
    }

    /**
     * This method is used to get Driver Details from DB.
     *
     * @param criteria
     * @return DataObject.
     */
    public DataObject getDriverVendorDetailsDo(Criteria criteria) throws Exception {
        // Starts from the files table and does not join DriverVendorStatus, so a file is returned
        // even when its vendor has no status row; the file's status row is left joined and may be
        // absent.
        SelectQuery driverVendorDetailsQuery = new SelectQueryImpl(Table.getTable("DriverVendorFiles"));
        if (criteria != null) {
            driverVendorDetailsQuery.setCriteria(criteria);
        }
        driverVendorDetailsQuery.addJoin(new Join("DriverVendorFiles", "DriverVendor", new String[]{"DRIVER_VENDOR_ID"}, new String[]{"DRIVER_VENDOR_ID"}, Join.INNER_JOIN));
        driverVendorDetailsQuery.addJoin(new Join("DriverVendorFiles", "DriverVendorFileStatus", new String[]{"DRIVER_VENDOR_FILE_ID"}, new String[]{"DRIVER_VENDOR_FILE_ID"}, Join.LEFT_JOIN));
        driverVendorDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(driverVendorDetailsQuery);
    }

    /**
     * Reads only the status table; with a null criteria every status row is returned.
     */
    public DataObject getDriverVendorFileStatusDO(Criteria criteria) throws Exception {
        SelectQuery driverVendorStatusQuery = new SelectQueryImpl(Table.getTable("DriverVendorFileStatus"));
        if (criteria != null) {
            driverVendorStatusQuery.setCriteria(criteria);
        }
        driverVendorStatusQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(driverVendorStatusQuery);
    }

    /**
     * Reconciles the stored mappings for one media with the ids now selected, and saves every
     * change in a single update at the end. Example: files 1, 2 and 3 are mapped, 3 has status 11,
     * and the selection is ["2","3","4"]. File 1 becomes status 11, file 3 goes back to 9, and a
     * row for 4 is inserted. Rows are soft-marked instead of deleted. When the media has no
     * mappings yet, every selected id is inserted.
     */
    public void mapMediaToVendorDriver(Long mediaId, ArrayList<String> vendorDriverFileIdList) throws Exception {
        Criteria vendorDriverCriteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        DataObject existingVendorDriverDO = getMappedMediaToVendorDriverDo(vendorDriverCriteria);
        // Starts as the full selection so that the no-mapping case inserts every id; the branch
        // below narrows it to ids that are not mapped yet.
        List newVendorDriverList = vendorDriverFileIdList;
        if (!existingVendorDriverDO.isEmpty()) {
            // The filters below compare stored values against Long.parseLong of each selected
            // string, so a stored id matches only as a Long, and the reverse check uses toString
            // on the stored value.
            List existingVendorDriverList = DBUtil.getColumnValuesAsList(existingVendorDriverDO.getRows("MediaToDriverVendorsMapping"), "DRIVER_VENDOR_FILE_ID");
            // Rows soft-removed by an earlier call carry status 11 and become candidates for
            // re-adding when selected again.
            List markedForRemovalVendorDriverList = DBUtil
                    .getColumnValuesAsList(existingVendorDriverDO.getRows("MediaToDriverVendorsMapping", new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "STATUS"), 11, QueryConstants.EQUAL)), "DRIVER_VENDOR_FILE_ID");

            // Extracting mapped id's that are no longer selected for the media
            List deletedVendorDriverList = (List) existingVendorDriverList.stream().filter(vendorDriver -> !vendorDriverFileIdList.contains(vendorDriver.toString())).collect(Collectors.toList());

            // Extracting id's marked for removal that are selected again, to mark them ADDED
            List updateMarkedForDeletedVendorDriverListToAdded = vendorDriverFileIdList.stream().filter(vendorDriver -> markedForRemovalVendorDriverList.contains(Long.parseLong(vendorDriver))).collect(Collectors.toList());

            //Extracting new id's to map media
            newVendorDriverList = vendorDriverFileIdList.stream().filter(vendorDriver -> !existingVendorDriverList.contains(Long.parseLong(vendorDriver))).collect(Collectors.toList());

            if (!updateMarkedForDeletedVendorDriverListToAdded.isEmpty()) {
                Criteria mediaToDriverVendorCriteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "DRIVER_VENDOR_FILE_ID"), updateMarkedForDeletedVendorDriverListToAdded.toArray(), QueryConstants.IN);
                Iterator<Row> rows = existingVendorDriverDO.getRows("MediaToDriverVendorsMapping", mediaToDriverVendorCriteria);
                while (rows.hasNext()) {
                    Row mediaToDriverRow = rows.next();
                    mediaToDriverRow.set("STATUS", 9);
                    existingVendorDriverDO.updateRow(mediaToDriverRow);
                }
            }

            // Deselected files get status 11 rather than being deleted, so a later selection can
            // restore the same row.
            if (!deletedVendorDriverList.isEmpty()) {
                Criteria mediaToDriverVendorCriteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "DRIVER_VENDOR_FILE_ID"), deletedVendorDriverList.toArray(), QueryConstants.IN);
                Iterator<Row> rows = existingVendorDriverDO.getRows("MediaToDriverVendorsMapping", mediaToDriverVendorCriteria);
                while (rows.hasNext()) {
                    Row mediaToDriverRow = rows.next();
                    mediaToDriverRow.set("STATUS", 11);
                    existingVendorDriverDO.updateRow(mediaToDriverRow);
                }
            }
            // Mapped files whose DriverVendorFileStatus is 8 and that are still selected get
            // mapping status 0. The criteria uses file-status columns, which the inner join in
            // getMappedMediaToVendorDriverDo makes available on these rows. This pass runs last,
            // so it overrides the status 9 set above for a reselected file in that state.
            Criteria updateAvailableDriversCriteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"), 8, QueryConstants.EQUAL);
            updateAvailableDriversCriteria = updateAvailableDriversCriteria.and(new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), existingVendorDriverList.toArray(), QueryConstants.IN));
            updateAvailableDriversCriteria = updateAvailableDriversCriteria.and(new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), deletedVendorDriverList.toArray(), QueryConstants.NOT_IN));
            Iterator<Row> rows = existingVendorDriverDO.getRows("MediaToDriverVendorsMapping", updateAvailableDriversCriteria);
            while (rows.hasNext()) {
                Row mediaToDriverRow = rows.next();
                mediaToDriverRow.set("STATUS", 0);
                existingVendorDriverDO.updateRow(mediaToDriverRow);
            }
        }
        // Inserting new Id's to map media
        for (Object driverVendorFileID : newVendorDriverList) {
            Row mapMediaToVendorDriverRow = new Row("MediaToDriverVendorsMapping");
            mapMediaToVendorDriverRow.set("PE_MEDIA_ID", mediaId);
            mapMediaToVendorDriverRow.set("DRIVER_VENDOR_FILE_ID", driverVendorFileID);
            try {
                existingVendorDriverDO.addRow(mapMediaToVendorDriverRow);
            } catch (DataAccessException e) {
                osdLogger.log(Level.WARNING, "Exception while mapping media to vendor driver", e);
                throw e;
            }
        }
        // One update writes both the status changes and the inserts.
        SyMUtil.getPersistence().update(existingVendorDriverDO);
    }

    /**
     * The inner join drops mapping rows whose file has no DriverVendorFileStatus row, and it lets
     * criteria and row filters use file-status columns.
     */
    public DataObject getMappedMediaToVendorDriverDo(Criteria criteria) throws Exception {
        SelectQuery mappedMediaVendorQuery = new SelectQueryImpl(Table.getTable("MediaToDriverVendorsMapping"));
        mappedMediaVendorQuery.addJoin(new Join("MediaToDriverVendorsMapping", "DriverVendorFileStatus", new String[]{"DRIVER_VENDOR_FILE_ID"}, new String[]{"DRIVER_VENDOR_FILE_ID"}, Join.INNER_JOIN));
        if (criteria != null) {
            mappedMediaVendorQuery.setCriteria(criteria);
        }
        mappedMediaVendorQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(mappedMediaVendorQuery);
    }

    /**
     * Does nothing when the file has no status row; otherwise it overwrites status and remark in a
     * single update.
     */
    public void updateDriverVendorFileStatus(Long driverVendorFileId, int status, String remarks) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), driverVendorFileId, QueryConstants.EQUAL);

        DataObject driverVendorFileStatusDO = getDriverVendorFileStatusDO(criteria);
        if (driverVendorFileStatusDO != null && !driverVendorFileStatusDO.isEmpty()) {
            Row driverVendorDetailsRow = driverVendorFileStatusDO.getRow("DriverVendorFileStatus");
            if (driverVendorDetailsRow != null) {
                driverVendorFileStatusDO.set("DriverVendorFileStatus", "STATUS", status);
                driverVendorFileStatusDO.set("DriverVendorFileStatus", "REMARKS", remarks);
                SyMUtil.getPersistence().update(driverVendorFileStatusDO);
            }
        }

    }

    /**
     * Thin pass-through to DownloadManager that logs the status code; unlike downloadFile below,
     * it sends no headers.
     */
    public DownloadStatus downloadFileFromWeb(String downloadURL, String destinationFile){
        DownloadManager downloadMgr = DownloadManager.getInstance();
        DownloadStatus downloadStatus = downloadMgr.downloadFile(downloadURL, destinationFile);
        osdLogger.log(Level.INFO, "Download form web status {0}", downloadStatus.getStatus());
        return downloadStatus;
    }

    /**
     * Startup path for the catalogue. It resolves the osdDriverVendor folder under the
     * installation directory and, only when checkDriverVendorDir accepts that path, makes sure the
     * folder exists before syncing from the local metadata file. Any exception is logged, and the
     * end message is logged either way.
     */
    public void populateDriverVendorDetails() {
        try {
            osdVendorDriverLogger.log(Level.INFO, "populateDriverVendorDetails START...");
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();

            String osdDriverVendorFolderPath = fileAccessAPI.getCanonicalPath(SyMUtil.getInstallationDir() + File.separator + "osdDriverVendor");
            osdVendorDriverLogger.log(Level.INFO, "OSD vendor driver folder path = " + osdDriverVendorFolderPath);

            if (OSDUtil.getInstance().checkDriverVendorDir(osdDriverVendorFolderPath)) {
                boolean isCreated = fileAccessAPI.isFileExists(osdDriverVendorFolderPath);
                if (!isCreated) {
                    // Creation is tried a second time if the first attempt reports failure; the
                    // sync below runs whether or not the folder was created.
                    isCreated = fileAccessAPI.createDirectory(osdDriverVendorFolderPath);
                    if (!isCreated) {
                        fileAccessAPI.createDirectory(osdDriverVendorFolderPath);
                    }
                }
                // Syncs from the file already on disk; nothing is downloaded here unless the
                // checksum check inside the sync fails.
                syncDriverVendorMetaData();
            } else {
                osdVendorDriverLogger.log(Level.WARNING, "Invalid driver directory [path] = " + osdDriverVendorFolderPath);
            }
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.INFO, "populateDriverVendorDetails", e);
        }
        osdVendorDriverLogger.log(Level.INFO, "populateDriverVendorDetails END...");
    }

    /**
     * Fetches the metadata JSON from the URL in the general properties key
     * osd_driver_vendor_metadata and applies it. With forceDownload false the request depends on
     * the stored Last-Modified value, so an unchanged server file yields the not-modified status
     * and no sync.
     */
    public void downloadDriverVendorMetaData(boolean forceDownload) {
        try {
            Properties properties = ProductUrlLoader.getInstance().getGeneralProperites();
            // The key must exist and its value must not be empty; otherwise only a warning is
            // logged and nothing is fetched.
            if (properties.containsKey("osd_driver_vendor_metadata") && !properties.get("osd_driver_vendor_metadata").equals("")) {
                String downloadURL = properties.get("osd_driver_vendor_metadata").toString();
                DownloadStatus downloadStatus = downloadFile(downloadURL, forceDownload);
                // A null status means downloadFile caught an exception, which it has already
                // logged.
                if (downloadStatus != null) {
                    // On success the Last-Modified time and the file's SHA-256 are stored before
                    // syncing. This lets the checksum check in syncDriverVendorMetaData pass for
                    // this exact file; any later change to the file on disk breaks the match.
                    if (downloadStatus.getStatus() == 0) {
                        osdVendorDriverLogger.log(Level.INFO, "Driver vendor meta data json downloaded successfully");
                        updateDownloadFile(downloadStatus.getLastModifiedTime());
                        String driverVendorJSON = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "driverVendorMetaData.json";
                        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverVendorJSON)) {
                            String downloadedFileCheckSum = ChecksumProvider.getInstance().GetSHA256CheckSum(driverVendorJSON);
                            OSDUtil.getInstance().updateOSDParameter("DRIVER_VENDOR_METADATA_JSON_CHECKSUM", downloadedFileCheckSum);
                            syncDriverVendorMetaData();
                        }
                    } else if (downloadStatus.getStatus() == 10010) {
                        osdVendorDriverLogger.log(Level.INFO, "Driver vendor meta data json Not modified");
                    } else {
                        // Any other status, including a failed download, is only logged, and the
                        // stored parameters keep their previous values.
                        osdVendorDriverLogger.log(Level.WARNING, "Driver vendor meta data json download Failed {0}", downloadStatus.getErrorMessage());
                    }
                }
            } else {
                osdVendorDriverLogger.log(Level.WARNING, "osd_driver_vendor_metadata not found in general_properties.properties.conf");
            }
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.INFO, "downloadDriverVendorMetaData", e);
        }
    }

    /**
     * Downloads to the fixed metadata path under conf/OSDeployer and creates that folder if
     * needed. Returns null when any step throws, so callers must check for it.
     */
    public DownloadStatus downloadFile(String downloadUrl, boolean forceDownload) {
        try {
            String destinationFolder = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer";
            String destinationFile = getDriverVendorMetaDataJSON();

            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            if (!fileAccessAPI.isFileExists(destinationFolder)) {
                fileAccessAPI.createDirectory((fileAccessAPI.getCanonicalPath(destinationFolder)));
            }
            Properties headers = new Properties();
            // Unless the download is forced, sends If-Modified-Since with the value saved after
            // the last successful download; with no saved value the request is unconditional.
            if (!forceDownload) {
                String lastModifiedSince = OSDUtil.getInstance().getOSDParameter("DRIVER_VENDOR_DETAILS_LAST_MODIFIED");
                if (lastModifiedSince != null && !lastModifiedSince.isEmpty()) {
                    headers.put("If-Modified-Since", lastModifiedSince);
                }
            }
            return DownloadManager.getInstance().downloadFile(downloadUrl, destinationFile, null, headers);
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.INFO, "downloadFile", e);
            return null;
        }
    }

    /**
     * Stored here and read back by downloadFile as the If-Modified-Since header for the next
     * unforced download.
     */
    private void updateDownloadFile(String lastModifiedTime) {
        OSDUtil.getInstance().updateOSDParameter("DRIVER_VENDOR_DETAILS_LAST_MODIFIED", lastModifiedTime);
    }

    /**
     * Path of the local metadata JSON; returns an empty string if building the path throws.
     */
    private String getDriverVendorMetaDataJSON() {
        String driverVendorMetaDataJSON = "";
        try {
            driverVendorMetaDataJSON = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "driverVendorMetaData.json";
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.SEVERE, "Exception in getDriverVendorMetaDataJSON: ", e);
        }
        return driverVendorMetaDataJSON;
    }

    /**
     * Applies the local metadata file to the database only when two checks hold: the file's
     * SHA-256 equals the checksum stored at download time, and its DriverVendorMetadataVersion
     * differs from the version last applied. A checksum mismatch forces a fresh download, which on
     * success stores the new checksum and calls this method again. The applied version is stored
     * only after all writes, so if any step throws, the next call retries the whole sync.
     */
    public void syncDriverVendorMetaData() {
        try {
            osdVendorDriverLogger.log(Level.INFO, "syncDriverVendorMetaData() Start...");
            String driverVendorJSON = getDriverVendorMetaDataJSON();

            // With no local file nothing happens; no download is attempted from here.
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverVendorJSON)) {
                String metaDataJSONCheckSum = OSDUtil.getInstance().getOSDParameter("DRIVER_VENDOR_METADATA_JSON_CHECKSUM");
                String driverVendorMetaDataJSONVersionFromDB = OSDUtil.getInstance().getOSDParameter("DriverVendorMetadataVersion");
                String downloadedFileCheckSum = ChecksumProvider.getInstance().GetSHA256CheckSum(driverVendorJSON);
                // The comparison ignores case, so hex digests match whether they are written in
                // upper or lower case.
                if (metaDataJSONCheckSum.equalsIgnoreCase(downloadedFileCheckSum)) {
                    osdVendorDriverLogger.log(Level.INFO, "metaDataJSONCheckSum and downloadedFileCheckSum CheckSum matched");
                    File metaDataFile = new File(driverVendorJSON);
                    // The whole file is read into memory and parsed as one JSON object whose
                    // DriverVendorMetadata array holds the vendors, each with a FILES array.
                    JSONObject driverVendorMeta = new JSONObject(new String(Files.readAllBytes(metaDataFile.toPath())));
                    String driverVendorMetadataVersionFromFile = driverVendorMeta.get("DriverVendorMetadataVersion").toString();
                    // A missing stored version counts as a change, so the first sync after install
                    // applies the file.
                    if (driverVendorMetaDataJSONVersionFromDB == null || !driverVendorMetaDataJSONVersionFromDB.equalsIgnoreCase(driverVendorMetadataVersionFromFile)) {
                        osdVendorDriverLogger.log(Level.INFO, "driverVendorMetaData.json file version change detected!");
                        JSONArray driverVendorMetaData = (JSONArray) driverVendorMeta.get("DriverVendorMetadata");
                        // Builds an in-memory DataObject holding the whole catalogue from the
                        // JSON; nothing is written until the diff is applied below.
                        DataObject driverVendorDOFromJson = SyMUtil.getPersistence().constructDataObject();
                        for (int index = 0; index < driverVendorMetaData.length(); index++) {
                            JSONObject driverVendorDetails = driverVendorMetaData.getJSONObject(index);
                            String vendorName = driverVendorDetails.getString("VENDOR_NAME");
                            Long vendorID = driverVendorDetails.getLong("VENDOR_ID");
                            Row driverVendorRow = new Row("DriverVendor");
                            driverVendorRow.set("DRIVER_VENDOR_ID", vendorID);
                            driverVendorRow.set("DRIVER_VENDOR_NAME", vendorName);
                            driverVendorDOFromJson.addRow(driverVendorRow);
                            osdVendorDriverLogger.log(Level.INFO, "Adding vendor driver {0}", vendorName);
                            JSONArray driverFiles = driverVendorDetails.getJSONArray("FILES");
                            for (int driverFilesIndex = 0; driverFilesIndex < driverFiles.length(); driverFilesIndex++) {
                                // Every key read with getString, getLong or getInt must be
                                // present, because org.json throws on a missing key and that
                                // aborts the whole sync through the catch below. Only
                                // SUPPORTED_MODEL is optional, and it defaults to ALL.
                                JSONObject fileDetails = driverFiles.getJSONObject(driverFilesIndex);
                                Long fileID = fileDetails.getLong("FILE_ID");
                                osdVendorDriverLogger.log(Level.INFO, "Driver Vendor File ID = {0}", fileID);
                                Row driverVendorFilesRow = new Row("DriverVendorFiles");
                                driverVendorFilesRow.set("DRIVER_VENDOR_ID", vendorID);
                                driverVendorFilesRow.set("DRIVER_VENDOR_FILE_ID", fileID);
                                driverVendorFilesRow.set("FILE_NAME", fileDetails.getString("FILE_NAME"));
                                driverVendorFilesRow.set("WINPE_VERSION", fileDetails.getInt("WINPE_VERSION"));
                                driverVendorFilesRow.set("DOWNLOAD_URL", fileDetails.getString("URL"));
                                driverVendorFilesRow.set("SILENT_SWITCH", fileDetails.getString("SILENT_SWITCH"));
                                driverVendorFilesRow.set("SILENT_SWITCH_DEFAULT", fileDetails.getString("SILENT_SWITCH_DEFAULT"));
                                driverVendorFilesRow.set("MD5_CHECKSUM", fileDetails.getString("MD5_CHECKSUM"));
                                driverVendorFilesRow.set("SHA256_CHECKSUM", fileDetails.getString("SHA256_CHECKSUM"));
                                driverVendorFilesRow.set("DEFAULT_EXTRACT_FOLDER", fileDetails.getString("DEFAULT_EXTRACT_FOLDER"));
                                driverVendorFilesRow.set("FILE_VERSION", fileDetails.getString("VERSION"));
                                driverVendorFilesRow.set("SIZE", fileDetails.getLong("SIZE"));
                                driverVendorFilesRow.set("RETURN_CODE", fileDetails.getLong("RETURN_CODE"));
                                driverVendorFilesRow.set("SUPPORTED_DEVICES", fileDetails.has("SUPPORTED_MODEL") ? fileDetails.getString("SUPPORTED_MODEL") : "ALL");
                                driverVendorFilesRow.set("EXTRACTED_FILE_SIZE", fileDetails.getLong("EXTRACTED_FILE_SIZE"));
                                driverVendorFilesRow.set("PRE_CREATE_DESC_FOLDER", fileDetails.getInt("PRE_CREATE_DESC_FOLDER"));
                                driverVendorFilesRow.set("TIMEOUT", fileDetails.getInt("TIMEOUT"));
                                driverVendorDOFromJson.addRow(driverVendorFilesRow);
                            }
                        }

                        // Loads every DriverVendor and DriverVendorFiles row so the diff sees the
                        // complete stored catalogue. Rows missing from the JSON show up as
                        // deleted, rows found only in the JSON as added, and rows with differing
                        // column values as updated.
                        DataObject driverVendorDOFromDB = SyMUtil.getPersistence().get("DriverVendor", (Criteria) null);
                        driverVendorDOFromDB.merge(SyMUtil.getPersistence().get("DriverVendorFiles", (Criteria) null));
                        DataObject driverVendorFilesDiffDO = driverVendorDOFromDB.diff(driverVendorDOFromJson);
                        Iterator<Row> deletedDriverVendorFilesRows = driverVendorFilesDiffDO.getDeletedRows("DriverVendorFiles");
                        // Files that vanished from the metadata have their directories removed
                        // before the database update, while their rows can still be looked up.
                        deleteMultipleVendorDriverFiles(deletedDriverVendorFilesRows);
                        // The iterators are taken from the diff before it is written, and they
                        // drive status creation once the catalogue rows exist.
                        Iterator<Row> addedDriverVendorRows = driverVendorFilesDiffDO.getAddedRows("DriverVendor");
                        Iterator<Row> addedDriverVendorFilesRows = driverVendorFilesDiffDO.getAddedRows("DriverVendorFiles");
                        Iterator<Row> updatedDriverVendorFilesRows = driverVendorFilesDiffDO.getUpdatedRows("DriverVendorFiles");
                        // Applies the diff to the stored catalogue in one call.
                        SyMUtil.getPersistence().update(driverVendorFilesDiffDO);
                        while (addedDriverVendorRows.hasNext()) {
                            // Creates a DriverVendorStatus row for each new vendor; a vendor that
                            // already has one is left alone.
                            addOrUpdateDriverVendorStatus(Long.parseLong(addedDriverVendorRows.next().get("DRIVER_VENDOR_ID").toString()), true);
                        }
                        // New and changed files both go through addOrUpdateDriverVendorFileStatus
                        // in sync mode with an empty path. A new file gets status 1, and an
                        // existing file whose downloaded version differs from the metadata version
                        // is marked for download or update.
                        while (addedDriverVendorFilesRows.hasNext()) {
                            Row addedDriverVendorFilesRow = addedDriverVendorFilesRows.next();
                            Long driverVendorFileId = Long.parseLong(addedDriverVendorFilesRow.get("DRIVER_VENDOR_FILE_ID").toString());
                            String driverVendorFileVersion = addedDriverVendorFilesRow.get("FILE_VERSION").toString();
                            addOrUpdateDriverVendorFileStatus(driverVendorFileId, driverVendorFileVersion, "", true);
                        }
                        while (updatedDriverVendorFilesRows.hasNext()) {
                            Row updatedDriverVendorFilesRow = updatedDriverVendorFilesRows.next();
                            Long driverVendorFileId = Long.parseLong(updatedDriverVendorFilesRow.get("DRIVER_VENDOR_FILE_ID").toString());
                            String driverVendorFileVersion = updatedDriverVendorFilesRow.get("FILE_VERSION").toString();
                            addOrUpdateDriverVendorFileStatus(driverVendorFileId, driverVendorFileVersion, "", true);
                        }
                        OSDUtil.getInstance().updateOSDParameter("DriverVendorMetadataVersion", driverVendorMetadataVersionFromFile);
                    } else {
                        osdVendorDriverLogger.log(Level.INFO, "File version has not been changed.");
                    }
                } else {
                    osdVendorDriverLogger.log(Level.INFO, "driver vendor meta data JSON checksum is not matched. Initiating driverVendorMetaData.json file download from crs");
                    // The download is forced so that no If-Modified-Since header is sent;
                    // otherwise an unchanged server file would come back as not modified and the
                    // mismatch would remain.
                    downloadDriverVendorMetaData(true);
                }
            } else {
                osdVendorDriverLogger.log(Level.INFO, "driver vendor meta data JSON is not exist");
            }
        } catch (IOException e) {
            osdVendorDriverLogger.log(Level.SEVERE, "Exception in syncDriverVendorDetails IOException: ", e);
        } catch (Exception e) {
            osdVendorDriverLogger.log(Level.SEVERE, "Exception in syncDriverVendorDetails: ", e);
        }
        osdVendorDriverLogger.log(Level.INFO, "syncDriverVendorMetaData() End...");
    }

    /**
     * Deletes the on-disk folder for each row's DRIVER_VENDOR_FILE_ID in turn; each call may block
     * for several seconds.
     */
    public void deleteMultipleVendorDriverFiles(Iterator<Row> vendorDriverFileIds) {
        while (vendorDriverFileIds.hasNext()) {
            deleteVendorDriverFiles(Long.parseLong(vendorDriverFileIds.next().get("DRIVER_VENDOR_FILE_ID").toString()));
        }
    }

    /**
     * Resets the file's status to 1 with the yet-to-download remark, then removes its folder when
     * checkDriverVendorDir accepts the path and the path exists. DRIVER_DOWNLOADED_PATH is stored
     * relative to the server installation and gets that prefix here. The tracking listener fires
     * whenever a status row exists, even if nothing was deleted. Any exception, including one from
     * a null stored path, is logged and swallowed.
     */
    public void deleteVendorDriverFiles(Long driverVendorFileID) {
        try {
            DataObject driverVendorFilesDO = getInstance().getDriverVendorFilesByID(driverVendorFileID);
            if (driverVendorFilesDO != null && !driverVendorFilesDO.isEmpty()) {
                if (driverVendorFilesDO.containsTable("DriverVendorFileStatus")) {
                    Row driverVendorStatusRow = driverVendorFilesDO.getRow("DriverVendorFileStatus");
                    if (driverVendorStatusRow != null) {
                        String driverFilePath = driverVendorStatusRow.get("DRIVER_DOWNLOADED_PATH").toString();
                        driverFilePath = OSDUtil.getInstance().getCanonicalServerInstallation() + driverFilePath;
                        if (driverFilePath != null && !driverFilePath.isEmpty()) {
                            updateDriverVendorFileStatus(driverVendorFilesDO, 1, I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
                            String driverVendorExtractedPath = new File(driverFilePath).getCanonicalPath();
                            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                            if (OSDUtil.getInstance().checkDriverVendorDir(driverVendorExtractedPath) && fileAccessAPI.isFileExists(driverVendorExtractedPath)) {
                                // The folder is deleted through its raw path first; after a
                                // five-second pause, a folder that is still there is deleted again
                                // through its canonical path.
                                fileAccessAPI.forceDeleteDirectory(driverFilePath);
                                Thread.sleep(5000);
                                if (fileAccessAPI.isFileExists(driverVendorExtractedPath)) {
                                    fileAccessAPI.forceDeleteDirectory(driverVendorExtractedPath);
                                }
                            } else {
                                osdLogger.log(Level.WARNING, "Invalid driver directory or file doesn't exist in [deleteVendorDriverFiles] driverVendorFileID =  {0}", driverVendorFileID);
                            }
                        }
                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_FILE_DELETE_SUCCESS");
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in deleteVendorDriverFiles", e);
        }
    }

    /**
     * Writes status and remark onto the DriverVendorFileStatus row of a DataObject loaded by
     * getDriverVendorFilesByID, then persists it. A DataAccessException is logged, not thrown, so
     * callers cannot tell whether the change was saved.
     */
    public void updateDriverVendorFileStatus(DataObject driverVendorFilesDO, int status, String remarks) {
        try {
            driverVendorFilesDO.set("DriverVendorFileStatus", "STATUS", status);
            driverVendorFilesDO.set("DriverVendorFileStatus", "REMARKS", remarks);
            SyMUtil.getPersistence().update(driverVendorFilesDO);
        } catch (DataAccessException e) {
            osdLogger.log(Level.INFO, "updateDriverVendorFileStatus", e);
        }
    }

    /**
     * Inserts a DriverVendorStatus row for the vendor only when none exists, and leaves an
     * existing row untouched. Exceptions are logged with their message only, without a stack
     * trace.
     */
    public void addOrUpdateDriverVendorStatus(Long driverVendorID, Boolean isSyncDriverMetaData) {
        try {
            Criteria vendorStatusCriteria = new Criteria(Column.getColumn("DriverVendorStatus", "DRIVER_VENDOR_ID"), driverVendorID, QueryConstants.EQUAL);
            DataObject driverVendorStatusDO = SyMUtil.getPersistence().get("DriverVendorStatus", vendorStatusCriteria);
            if (driverVendorStatusDO != null && !driverVendorStatusDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Vendor driver status is already there {0}", driverVendorID);
                return;
            }
            DataObject vendorStatusDO = SyMUtil.getPersistence().constructDataObject();
            Row driverVendorFilesRow = new Row("DriverVendorStatus");
            driverVendorFilesRow.set("DRIVER_VENDOR_ID", driverVendorID);
            vendorStatusDO.addRow(driverVendorFilesRow);
            SyMUtil.getPersistence().add(vendorStatusDO);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in addOrUpdateDriverVendorStatus: " + e);
        }
    }

    /**
     * Resets files in the given id list whose status is one of
     * DriverServiceConstants.DRIVER_VENDOR_STATUS_FOR_FAILED to status 1 with the yet-to-download
     * remark. Files in other statuses are not touched, and nothing is written when no row matches.
     */
    public void updateFailedVendorDriverStatus(ArrayList vendorDriverFileIdList) throws Exception {
        Criteria fileStatusCriteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), vendorDriverFileIdList.toArray(), QueryConstants.IN);
        fileStatusCriteria = fileStatusCriteria.and(new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"), DriverServiceConstants.DRIVER_VENDOR_STATUS_FOR_FAILED, QueryConstants.IN));
        DataObject driverFilesStatusDO = SyMUtil.getPersistence().get("DriverVendorFileStatus", fileStatusCriteria);
        if (!driverFilesStatusDO.isEmpty()) {
            driverFilesStatusDO.set("DriverVendorFileStatus", "STATUS", 1);
            driverFilesStatusDO.set("DriverVendorFileStatus", "REMARKS", I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
            SyMUtil.getPersistence().update(driverFilesStatusDO);
        }
    }

    /**
     * Creates or refreshes a file's status row. In sync mode the metadata version is compared with
     * DOWNLOADED_VERSION, ignoring case: a file at status 7 moves to 8 with the update-available
     * remark, and any other status moves to 1. For example, stored 1.0 at status 7 with metadata
     * 1.1 gives status 8, while metadata 1.0 only refreshes the timestamp. Outside sync mode the
     * status is kept and the path and version are recorded.
     */
    public void addOrUpdateDriverVendorFileStatus(Long fileID, String version, String path, Boolean isSyncDriverMetaData) {
        try {
            Criteria fileStatusCriteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), fileID, QueryConstants.EQUAL);
            DataObject driverFilesStatusDO = SyMUtil.getPersistence().get("DriverVendorFileStatus", fileStatusCriteria);
            if (driverFilesStatusDO != null && !driverFilesStatusDO.isEmpty()) {
                Row driverVendorStatusRow = driverFilesStatusDO.getRow("DriverVendorFileStatus");
                if (driverVendorStatusRow != null) {
                    String downloadedVersion = driverVendorStatusRow.get("DOWNLOADED_VERSION").toString();
                    int vendorDriverFileStatus = Integer.parseInt(driverVendorStatusRow.get("STATUS").toString());
                    if (isSyncDriverMetaData && !downloadedVersion.equalsIgnoreCase(version)) {
                        if (vendorDriverFileStatus == 7) {
                            driverFilesStatusDO.set("DriverVendorFileStatus", "STATUS", 8);
                            driverFilesStatusDO.set("DriverVendorFileStatus", "REMARKS", I18N.getMsg("osd.common.UPDATE_AVAILABLE"));
                        } else {
                            driverFilesStatusDO.set("DriverVendorFileStatus", "STATUS", 1);
                            driverFilesStatusDO.set("DriverVendorFileStatus", "REMARKS", I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
                        }
                    }
                    // The path and version are written only outside a metadata sync. The timestamp
                    // is updated on every call. During a sync the path is passed as an empty string.
                    if (!isSyncDriverMetaData) {
                        driverFilesStatusDO.set("DriverVendorFileStatus", "DRIVER_DOWNLOADED_PATH", path);
                        driverFilesStatusDO.set("DriverVendorFileStatus", "DOWNLOADED_VERSION", version);
                    }
                    driverFilesStatusDO.set("DriverVendorFileStatus", "LAST_UPDATED_TIME", System.currentTimeMillis());
                    SyMUtil.getPersistence().update(driverFilesStatusDO);
                }
            } else {
                // A new row starts at status 1 and stores the passed version as
                // DOWNLOADED_VERSION. When called from a sync, that is the metadata version with
                // an empty path, so a later sync with the same version leaves its status alone.
                DataObject driverVendorStatusDO = SyMUtil.getPersistence().constructDataObject();
                Row driverVendorFilesRow = new Row("DriverVendorFileStatus");
                driverVendorFilesRow.set("DRIVER_VENDOR_FILE_ID", fileID);
                driverVendorFilesRow.set("DOWNLOADED_VERSION", version);
                driverVendorFilesRow.set("DRIVER_DOWNLOADED_PATH", path);
                driverVendorFilesRow.set("STATUS", 1);
                driverVendorFilesRow.set("REMARKS", I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
                driverVendorFilesRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                driverVendorStatusDO.addRow(driverVendorFilesRow);
                SyMUtil.getPersistence().add(driverVendorStatusDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in addOrUpdateDriverVendorStatus: " + e);
        }
    }

    /**
     * Reads DEFAULT_EXTRACT_FOLDER for the file matching both ids through getDriverVendorDO, so
     * the vendor must have a DriverVendorStatus row. Returns null if the query or the row read
     * throws.
     */
    public String getExtractionFolderFromDB(Long vendorID, Long fileID) {
        String extractionPath = null;
        try {
            Criteria driverVendorFileCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), fileID, QueryConstants.EQUAL);
            driverVendorFileCriteria = driverVendorFileCriteria.and((new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_ID"), vendorID, QueryConstants.EQUAL)));
            DataObject driverVendorDO = getDriverVendorDO(driverVendorFileCriteria);
            extractionPath = driverVendorDO.getFirstRow("DriverVendorFiles").get("DEFAULT_EXTRACT_FOLDER").toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting the default extraction folder from DB : {0}", e);
        }
        return extractionPath;
    }

    /**
     * Checks every file at status 7 in the catalogue and resets it to status 1 with the
     * yet-to-download remark when its folder, stored relative to the server installation, is no
     * longer on disk. Only files returned by getDriverVendorDO are seen, so vendors without a
     * status row are skipped. An exception on one row ends the scan for the remaining rows.
     */
    public void validateDriverVendorFiles() {
        DataObject driverVendorDO = null;
        try {
            driverVendorDO = getInstance().getDriverVendorDO(null);
            if (driverVendorDO != null && !driverVendorDO.isEmpty()) {
                Iterator<Row> vendorStatusRows = driverVendorDO.getRows("DriverVendorFileStatus");
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                while (vendorStatusRows.hasNext()) {
                    Row driverVendorStatusRow = vendorStatusRows.next();
                    if (driverVendorStatusRow != null) {
                        int vendorStatus = Integer.parseInt(driverVendorStatusRow.get("STATUS").toString());
                        if (vendorStatus == 7) {
                            String driverPath = driverVendorStatusRow.get("DRIVER_DOWNLOADED_PATH").toString();
                            driverPath = OSDUtil.getInstance().getCanonicalServerInstallation() + driverPath;
                            Long driverVendorFileID = Long.valueOf(driverVendorStatusRow.get("DRIVER_VENDOR_FILE_ID").toString());
                            if (driverPath == null || driverPath.isEmpty() || !fileAccessAPI.isFileExists(driverPath)) {
                                updateDriverVendorFileStatus(driverVendorFileID, 1, I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in validateDriverVendorFiles", e);
        }
    }

    /**
     * All joins are inner, so a mapping is returned only when its file, that file's vendor and
     * that file's status row all exist.
     */
    public DataObject getMediaDriverVendorDO(long mediaId) throws Exception {
        SelectQuery mediaDriverVendorQuery = new SelectQueryImpl(Table.getTable("MediaToDriverVendorsMapping"));
        Criteria criteria = new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        mediaDriverVendorQuery.setCriteria(criteria);
        mediaDriverVendorQuery.addJoin(new Join("MediaToDriverVendorsMapping", "DriverVendorFiles", new String[]{"DRIVER_VENDOR_FILE_ID"}, new String[]{"DRIVER_VENDOR_FILE_ID"}, Join.INNER_JOIN));
        mediaDriverVendorQuery.addJoin(new Join("DriverVendorFiles", "DriverVendor", new String[]{"DRIVER_VENDOR_ID"}, new String[]{"DRIVER_VENDOR_ID"}, Join.INNER_JOIN));
        mediaDriverVendorQuery.addJoin(new Join("DriverVendorFiles", "DriverVendorFileStatus", new String[]{"DRIVER_VENDOR_FILE_ID"}, new String[]{"DRIVER_VENDOR_FILE_ID"}, Join.INNER_JOIN));
        mediaDriverVendorQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(mediaDriverVendorQuery);
    }

    /**
     * Moves status rows at 2 or 5 to status 4 in one update; any exception is logged and not
     * rethrown.
     */
    public void markVendorDriverDownloadProgressToFailed() {
        osdVendorDriverLogger.log(Level.INFO, "markVendorDriverDownloadProgressToFailed() Start ...");
        Criteria criteria = new Criteria(Column.getColumn("DriverVendorFileStatus", "STATUS"), new int[]{2, 5}, QueryConstants.IN);
        try {
            DataObject vendorDriverStatusDO = getDriverVendorFileStatusDO(criteria);
            vendorDriverStatusDO.set("DriverVendorFileStatus", "STATUS", 4);
            SyMUtil.getPersistence().update(vendorDriverStatusDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in markVendorDriverDownloadProgressToFailed", e);
        }
        osdVendorDriverLogger.log(Level.INFO, "markVendorDriverDownloadProgressToFailed() End ...");
    }

    /**
     * Returns -1 when the file lookup or the number parse throws.
     */
    public long getVendorDriverReturnCodeFromDB(Long fileId) {
        Long returnCode = -1L;
        try {
            DataObject driverVendorFilesDO = getDriverVendorFilesByID(fileId);
            returnCode = Long.parseLong(driverVendorFilesDO.getFirstRow("DriverVendorFiles").get("RETURN_CODE").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getVendorDriverReturnCode", e);
        }
        return returnCode;
    }

    /**
     * Lists DRIVER_DETAILS_ID and DRIVER_INF_FILE_NAME for library drivers whose DRIVER_STATUS is
     * not 2 and whose share repository is linked to the given branch offices, or to
     * OSDConstants.LOCAL_OFFICE when the list is empty. When isAllowedDriverClass is true,
     * DRIVER_CLASS must also be one of the comma-separated values in the ALLOWED_DRIVERS_CLASS
     * parameter. A DataAccessException is logged and rethrown.
     */
    public DataObject getRepoDriversDO(Boolean isAllowedDriverClass, List remoteOfficeIdsList) throws Exception {
        try {
            // The parameter is read and split on every call, even when no class filter is applied,
            // so it needs to be set.
            String[] mediaDriverClasses = OSDUtil.getInstance().getOSDParameter("ALLOWED_DRIVERS_CLASS").split(",");
            SelectQuery getRepoDriversQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
            getRepoDriversQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            getRepoDriversQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            getRepoDriversQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            getRepoDriversQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            getRepoDriversQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            Criteria repoDriversCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), 2, QueryConstants.NOT_EQUAL);
            if (isAllowedDriverClass) {
                repoDriversCriteria = repoDriversCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), mediaDriverClasses, QueryConstants.IN, false));
            }

            // Example: ids [3, 7] restrict results to those two offices; an empty list falls back
            // to the local office rather than to all offices.
            if (remoteOfficeIdsList.size() > 0) {
                repoDriversCriteria = repoDriversCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeIdsList.toArray(), QueryConstants.IN));
            } else {
                repoDriversCriteria = repoDriversCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            }
            getRepoDriversQuery.setCriteria(repoDriversCriteria);
            return SyMUtil.getPersistence().get(getRepoDriversQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting repository drivers details", e);
            throw e;
        }
    }
}
