/*
 * Keeps the driver tables in step with the files on driver repository shares.
 * validateAllDriverRepository gathers the IDs of every driver repository and driver library that
 * is not disabled and hands them to the repository service for scanning. updateDriversInDB scans
 * one share, loads the JSON result files the scanner writes into a local folder, and records the
 * scan status on the share repository. Before a differential scan, getDriverPathsHash rebuilds
 * each mapped INF file's full share path, checks those paths on the share in batches, and deletes
 * mapping rows whose paths come back from the check. One shared instance comes from getInstance.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDDriverRepository {

    /**
     * Created lazily by the synchronized getInstance, so every caller gets the same object.
     */
    private static OSDDriverRepository osdDriverRepository = null;
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Per-instance logger for the driver file check and scan messages, separate from the shared
     * OSD logger.
     */
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    public static synchronized OSDDriverRepository getInstance() {
        if (OSDDriverRepository.osdDriverRepository == null) {
            OSDDriverRepository.osdDriverRepository = new OSDDriverRepository();
        }
        return OSDDriverRepository.osdDriverRepository;
    }

    /**
     * Selects share repositories whose storage type is driver repository or driver library and
     * whose status is anything but disabled. Their IDs go as strings in a list under the key
     * "repositoryIDs" to RepositoryService.scanDriverRepositories. With no matching repository the
     * list is empty, but the call is still made.
     */
    public void validateAllDriverRepository() throws Exception {
        RepositoryService repositoryService = new RepositoryService();
        Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[] { OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY }, QueryConstants.IN);
        shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_DISABLED, QueryConstants.NOT_EQUAL));
        // Only the SHARE_REPOSITORY_ID column of the fetched rows is read, and each value is
        // turned into a string for the map.
        Iterator repositoryIDsIterator = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryCriteria).get("ShareRepository", "SHARE_REPOSITORY_ID");
        final ArrayList<String> repositoryIDList = new ArrayList<String>();
        while (repositoryIDsIterator.hasNext()) {
            repositoryIDList.add(repositoryIDsIterator.next().toString());
        }
        Map repositoriesMap = new HashMap();
        repositoriesMap.put("repositoryIDs", repositoryIDList);
        repositoryService.scanDriverRepositories(repositoriesMap, 1);
    }

    /**
     * Builds full INF paths on the share for one library and maps each to "pathID,driverDetailsID"
     * in driverPathHash. It checks those paths on the share and deletes the
     * HardwareTargetOSMapping rows of every path the check returns. The hash is cleared after each
     * checked batch, so on return it holds only the entries added since the last check.
     */
    public void getDriverPathsHash(Hashtable<String, String> driverPathHash, long driverRepositoryID) throws Exception {
        // Inner joins keep only mappings that have a share repository row, a driver detail row and
        // a library path row, and the criteria limits them to LIBRARY_ID equal to
        // driverRepositoryID.
        SelectQuery driverPathQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
        driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
        driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
        driverPathQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] { "DRIVER_PATH" }, new String[] { "DRIVER_LIBRARY_PATH_ID" }, Join.INNER_JOIN));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        driverPathQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        driverPathQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
        driverPathQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
        driverPathQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), Long.valueOf(driverRepositoryID), QueryConstants.EQUAL));
        // Distinct results plus grouping on every selected column collapse duplicate joined rows,
        // so each combination of driver, path and share appears once.
        driverPathQuery.setDistinct(true);
        final List groupList = new ArrayList();
        groupList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        groupList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
        groupList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        groupList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        groupList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        groupList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        groupList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
        groupList.add(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
        groupList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
        final GroupByClause groupByClause = new GroupByClause(groupList);
        driverPathQuery.setGroupByClause(groupByClause);
        final DataObject driverPathDO = SyMUtil.getPersistence().get(driverPathQuery);
        // An empty result means nothing is sent to the share and the hash is left unchanged.
        if (!driverPathDO.isEmpty()) {
            Long startTime = System.currentTimeMillis();
            Long endTime = startTime;
            // Host, domain and account details of the share are read once and reused for every
            // batch check.
            JSONObject repositoryDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(driverRepositoryID, false);
            ArrayList<String> sharePaths = new ArrayList<String>();
            int noOfDrivers = driverPathDO.size("DriverLibraryDetails");
            // file existence is checked in batches of at most 99 paths
            int threshold = 0;
            // For example, 40 drivers give a threshold of 40, so one check runs when the 40th path
            // is added, while 250 drivers give 99.
            if (noOfDrivers >= 99) {
                threshold = 99;
            } else {
                threshold = noOfDrivers;
            }
            this.osdDriverLogger.log(Level.INFO, "Total number of Drivers : " + noOfDrivers);
            // For each mapping row, the matching detail, share and path rows are looked up in the
            // same DataObject by the mapping's DRIVER_DETAILS_ID.
            Iterator<Row> infDetailsRows = driverPathDO.getRows("HardwareTargetOSMapping");
            while (infDetailsRows.hasNext()) {
                Row infRow = infDetailsRows.next();
                Long mappingID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
                Row driverLibraryRow = driverPathDO.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingID, QueryConstants.EQUAL));
                Row shareRepositoryRow = driverPathDO.getRow("ShareRepository", new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingID, QueryConstants.EQUAL));
                Row driverLibraryPathRow = driverPathDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), mappingID, QueryConstants.EQUAL));
                Long driverDetailsID = Long.valueOf(driverLibraryRow.get("DRIVER_DETAILS_ID").toString());
                Long pathID = Long.valueOf(driverLibraryPathRow.get("DRIVER_LIBRARY_PATH_ID").toString());
                String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                String pathLocation = driverLibraryPathRow.get("DRIVER_LIBRARY_PATH").toString();
                String infFileName = driverLibraryRow.get("DRIVER_INF_FILE_NAME").toString();
                // Joins share location and library path with exactly one separator. With "/" as
                // separator, "S" and "p" give "S/p", "S/" and "/p" give "S/p", and "S/" with "p"
                // also gives "S/p" through the plain concatenation branch.
                if (!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator)) {
                    shareLocation = shareLocation + File.separator + pathLocation;
                }
                else if (shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)) {
                    // The leading separator of the path is dropped.
                    shareLocation = shareLocation + pathLocation.substring(File.separator.length());
                }
                else {
                    shareLocation += pathLocation;
                }
                // Appends the INF file name after one separator, so "S/p" and "a.inf" give
                // "S/p/a.inf".
                if (!shareLocation.endsWith(File.separator)) {
                    shareLocation = shareLocation + File.separator + infFileName;
                }
                else {
                    shareLocation += infFileName;
                }
                // The value keeps both IDs needed later to delete the mapping row. A path built
                // twice overwrites the earlier value.
                driverPathHash.put(shareLocation, pathID + "," + driverDetailsID);
                sharePaths.add(shareLocation);
                // A full batch goes to the share in one isFilesExisting call. Each path in the
                // returned list has its mapping rows deleted.
                if (sharePaths.size() == threshold) {
                    String[] repositoryIDArray = new String[sharePaths.size()];
                    repositoryIDArray = sharePaths.toArray(repositoryIDArray);
                    ArrayList<String> errorINFs = OSDWinAccessProvider.getInstance().isFilesExisting(repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"), repositoryDetails.getString("NAME"), repositoryDetails.getString("DESCRIPTION"), repositoryDetails.getBoolean("IS_AD_DOMAIN"), repositoryIDArray);
                    if (errorINFs != null && errorINFs.size() != 0) {
                        Criteria repositoryCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), Long.valueOf(driverRepositoryID), QueryConstants.EQUAL);
                        for (final String errorPath : errorINFs) {
                            // Each returned path must be one of this batch's keys exactly as built
                            // above. shareIDs[0] is the library path ID matched against
                            // DRIVER_PATH, and shareIDs[1] is the driver details ID.
                            String[] shareIDs = driverPathHash.get(errorPath).split(",");
                            Criteria shareIDCriteria = repositoryCriteria.and(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"), shareIDs[0], QueryConstants.EQUAL);
                            shareIDCriteria = shareIDCriteria.and(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), shareIDs[1], QueryConstants.EQUAL);
                            // Deletes the mapping rows of this library for that path ID and driver
                            // details ID.
                            SyMUtil.getPersistence().delete(shareIDCriteria);
                        }
                    }
                    // Clearing both collections starts the next batch, so the size check fires
                    // again once another threshold paths have been added.
                    sharePaths.clear();
                    driverPathHash.clear();
                }
            }
            endTime = System.currentTimeMillis();
            this.osdDriverLogger.log(Level.INFO, "Total time taken for Driver File Check {0}", new Object[] { endTime - startTime });
        }
    }

    /**
     * Scans one driver repository share and loads the results into the database. It returns false
     * for an unknown repository or after an exception, and true otherwise, including when the scan
     * folder cannot be created or the scan yields no files. updatedTime equal to
     * OSDConstants.LONG_ONE selects a full scan that deletes all mappings of the library before
     * loading. Any other value first prunes mappings through getDriverPathsHash and is passed to
     * the scanner as a string.
     */
    public boolean updateDriversInDB(long driverRepositoryID, final Long updatedTime) throws Exception {
        try {
            DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(Long.valueOf(driverRepositoryID));
            // An unknown ID returns false before any status is written.
            if (shareRepositoryDO == null || shareRepositoryDO.isEmpty()) {
                OSDDriverRepository.osdLogger.log(Level.INFO, "updateDriversInDB : Share repository is invalid {0}", driverRepositoryID);
                return false;
            }
            // Status 2 with the in-progress remark is written before scanning. The exception
            // handlers below overwrite it with status 0.
            OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(driverRepositoryID, null, null, 2, I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_IN_PROGRESS_REMARKS", new Object[0]));
            JSONObject repositoryDetails = null;
            // The branch office ID of the repository is passed along with every driver record
            // loaded below.
            Row shareRepoROMappingRow = shareRepositoryDO.getRow("ShareRepoToBranchOfficeRel");
            Long remoteOfficeID = Long.valueOf(shareRepoROMappingRow.get("BRANCH_OFFICE_ID").toString());
            repositoryDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(driverRepositoryID, false);
            // The scanner writes its result files into scannedDrivers under the OSD client data
            // directory, and each file is deleted once it is loaded.
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
            final File scannedFolder = new File(folderPath);
            // mkdirs is tried only when the folder is missing. If the folder still does not exist,
            // no scan runs and the method returns true.
            if (scannedFolder.exists() || (scannedFolder.mkdirs() && scannedFolder.exists())) {
                final Hashtable<String, String> driverPathsHash = new Hashtable<String, String>();
                // For a differential scan, mappings of the library are pruned first through the
                // batch file check.
                if (!updatedTime.equals(OSDConstants.LONG_ONE)) {
                    this.getInstance().getDriverPathsHash(driverPathsHash, driverRepositoryID);
                    this.osdDriverLogger.log(Level.INFO, "Diff Scan initiated for Driver repository  : {0}", new Object[] { repositoryDetails.getString("SAVE_LOCATION") });
                }
                // The returned list holds at index 0 a value that is later parsed as a Long for
                // the scan status. Indexes 1 and up hold the names of result files in folderPath.
                final ArrayList<String> fileNames = DriverRepositoryHandler.getInstance().ScanDriverRepository(repositoryDetails.getString("SAVE_LOCATION"), repositoryDetails.getString("COMPUTER_NAME"), repositoryDetails.getString("DOMAIN_NAME"), repositoryDetails.getString("NAME"), repositoryDetails.getString("DESCRIPTION"), repositoryDetails.getBoolean("IS_AD_DOMAIN"), folderPath, OSDConstants.DRIVER_LIBRARY_NATIVE_SCAN, updatedTime.toString());
                if (fileNames.size() != 0) {
                    // A full scan deletes every mapping of this library only after the scan
                    // produced a non-empty list, so an empty list leaves existing mappings in
                    // place.
                    if (updatedTime.equals(OSDConstants.LONG_ONE)) {
                        this.osdDriverLogger.log(Level.INFO, "Full Scan initiated for Driver repository  : {0}", new Object[] { repositoryDetails.getString("SAVE_LOCATION") });
                        Criteria deleteDrivers = new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), Long.valueOf(driverRepositoryID), QueryConstants.EQUAL);
                        SyMUtil.getPersistence().delete(deleteDrivers);
                    }
                    // The loop starts at 1 because index 0 is not a file name. Each file's
                    // ServerDBResponse object is stored for this repository and branch office,
                    // then the file is deleted. An exception ends the loop and reaches the generic
                    // handler.
                    for (int fileIndex = 1; fileIndex < fileNames.size(); ++fileIndex) {
                        JSONObject driverDetailsJSON = (JSONObject)JSONCreator.getInstance().getJson(ApiFactoryProvider.getFileAccessAPI().readFileIntoString(folderPath + File.separator + fileNames.get(fileIndex)));
                        OSDDriverLibraryUtil.getInstance().updateDriversInDB((JSONObject)driverDetailsJSON.get("ServerDBResponse"), driverRepositoryID, null, -1L, remoteOfficeID);
                        ApiFactoryProvider.getFileAccessAPI().deleteFile(folderPath + File.separator + fileNames.get(fileIndex));
                    }
                    // Status 1 with the completed remark, the value from index 0 and the current
                    // time close the scan. The listener then receives the repository's driver
                    // count.
                    OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(driverRepositoryID, Long.valueOf(fileNames.get(0)), Long.valueOf(System.currentTimeMillis()), 1, I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_COMPLETED_REMARKS", new Object[0]));
                    OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(true, true, driverRepositoryID, OSDDriverLibraryUtil.getInstance().getDriverCount(driverRepositoryID));
                    return true;
                }
                // With no result files this is only logged, and true is returned without writing a
                // final status.
                OSDDriverRepository.osdLogger.log(Level.INFO, "scanned files for the driver repo {0} is empty", new Object[] { repositoryDetails.getString("SAVE_LOCATION") });
            }
            return true;
        }
        catch (final SyMException ex) {
            OSDDriverRepository.osdLogger.log(Level.WARNING, "SyMException occurred during updating Drivers ", ex);
            OSDDriverRepository.osdLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[] { ex.getErrorCode(), ex.getMessage() });
            OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(driverRepositoryID, null, Long.valueOf(System.currentTimeMillis()), 0, ex.getMessage());
        }
        catch (final Exception e) {
            OSDDriverRepository.osdLogger.log(Level.WARNING, "Exception caught in updateDriversInDB :" + e);
            OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(driverRepositoryID, null, Long.valueOf(System.currentTimeMillis()), 0, I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_TIMEOUT", new Object[0]));
        }
        return false;
    }
}
