/*
 * Moves device drivers from local-office share repositories to remote offices, and applies the
 * scan and migration reports that remote offices send back. An agent's driver request is matched
 * against candidate drivers. The missing ones are zipped into the HTTP DriverReplication directory
 * and recorded in the zip tables. A DriverMetadata.json plus a replication trigger tell the office
 * what to fetch, and the request waits in DriverReplicationStatus and a request JSON file until
 * the office's next scan finishes. Reports are dispatched by TASK_ID, and per-office state is
 * split between database rows and files under the client data directory (DriverMetadata.json,
 * DriverScanRequest.json, DriverRequestJSON, RemoteOfficeScanDetails).
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.websocket.ImageCreationClientManager;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles driver replication, driver scan and driver migration for remote office repositories.
 */
public class OSDDriverRemoteRepositoryUtil {

    /**
     * Lazily created shared instance returned by getInstance; several methods call back through
     * getInstance() rather than this, which reaches the same object.
     */
    private static OSDDriverRemoteRepositoryUtil osdDriverRemoteRepositoryUtil = null;
    /**
     * Status codes shared by DriverReplicationStatus, ZipFileROReplicationStatus and
     * DriverMigrationStatus rows and by the STATUS field that remote offices report. "Ongoing"
     * queries treat -1, 0 and 1 together, "finished" checks use 1 and 2, and 3 is written when a
     * migration times out.
     */
    public static final int STATUS_NOT_INITIATED = -1;
    public static final int STATUS_IN_PROGRESS = 0;
    public static final int STATUS_SUCCESS = 1;
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CANCELLED = 3;
    /**
     * Every message of this class goes to the OSDDriverLogger, including the many failures that
     * are caught and not rethrown.
     */
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /**
     * Synchronized so two concurrent first calls cannot create two instances; later calls just
     * return the stored one.
     */
    public synchronized static OSDDriverRemoteRepositoryUtil getInstance() {
        if (osdDriverRemoteRepositoryUtil == null) {
            osdDriverRemoteRepositoryUtil = new OSDDriverRemoteRepositoryUtil();
        }
        return osdDriverRemoteRepositoryUtil;
    }

    /**
     * Entry point for a driver request from an agent served by a remote office. It works out which
     * drivers that office lacks and persists the device bookkeeping. It then either answers the
     * agent straight away (nothing to copy, nothing zippable, or an error) or zips the missing
     * drivers and parks the request until the office has pulled them. The catch block means an
     * error still ends with a reply attempt to the agent.
     */
    public void processRemoteOfficeDriverReplication(DataObject deviceDetailsDO, Map<String, Object> driverRequest, Long remoteOfficeID, Long clientId, Long machineId, Long deploymentID) throws Exception {       
        osdDriverLogger.log(Level.INFO, "Entering into the Replicate the Drivers for Remote Office {0} (deploymentID : {1},machine ID : {2})", new Object[]{remoteOfficeID, deploymentID, machineId});
        try {
            // getDriversToBeReplicated also adds device and installation rows to deviceDetailsDO,
            // which is why the persistence update on the next line has to come after it.
            List<Long> driversToReplicate = getDriversToBeReplicated(deviceDetailsDO, driverRequest, remoteOfficeID, deploymentID);
            osdDriverLogger.log(Level.INFO, "Driver IDs to be replicated to remote office {0} for deployment ID {1} : {2}", new Object[]{remoteOfficeID, deploymentID, driversToReplicate});

            // The object returned by update replaces the local variable, so every later call works
            // on the stored copy.
            deviceDetailsDO = SyMUtil.getPersistence().update(deviceDetailsDO); //persist device list details and device installation details
            
            // Empty when no driver matched, or when every matched driver is already in the
            // office's repositories or on a non-local repository, so the agent can be served from
            // what is there.
            if (driversToReplicate.isEmpty()) {
                osdDriverLogger.log(Level.INFO, "There are no drivers to replicate for client {0} with deployment ID {1}. So continuing with the request", new Object[]{clientId, deploymentID});
                OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientId, remoteOfficeID, deploymentID, true);

            } else {
                // Only drivers on local-office repositories whose zip for this office is missing,
                // failed or stale come back; an empty list means their zips are already in place
                // or on their way.
                List<Map<String, Object>> driverPathList = getDriverPathDetailsForRoReplication(driversToReplicate, remoteOfficeID);
                osdDriverLogger.log(Level.INFO, " driver path list {0}", driverPathList);
                if (driverPathList != null && !driverPathList.isEmpty()) {
                    // Zips the folders and records each new zip with status -1 for this office;
                    // null means the repositories could not be opened.
                    JSONArray processedZipDetails = processDriverPathListForReplication(driverPathList, remoteOfficeID);
                    if (processedZipDetails != null && processedZipDetails.length() > 0) {
                        SelectQuery selectQuery = getSelectQueryForDriverReplicationJSON(processedZipDetails);
                        // Reads back the zip rows just recorded, matched by file name, together
                        // with their folder and path rows, which populateDriverMetaData needs.
                        DataObject zipFileMetaDataDO = SyMUtil.getPersistence().get(selectQuery);
                        if (zipFileMetaDataDO.isEmpty()) {
                            osdDriverLogger.log(Level.INFO, "Not able to zip the drivers from local office repository, hence quitting new driver replication and sending the replicated driver details to agent...");
                            OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientId, remoteOfficeID, deploymentID, true);
                        } else {
                            // With a replication in flight (status -1, 0 or 1 within two hours),
                            // no new DriverMetadata.json is written; the request is parked with
                            // status -1 and processPendingZipFileDetails later builds metadata
                            // from the new zips, which also carry status -1 for this office.
                            DataObject driverRequestDo = getOngoingDriverReplicationDO(remoteOfficeID, null);
                            if (driverRequestDo == null || driverRequestDo.isEmpty()) {
                                // No replication in flight: write metadata, record the request and
                                // trigger the office in one step.
                                addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails(zipFileMetaDataDO, driverRequest, remoteOfficeID, clientId, machineId);
                            } else {
                                osdDriverLogger.log(Level.INFO, "Previous Driver Replication is in progress. So Save the driver request and waiting for RO Scan");
                                // Save the current Driver request and waiting for RO scan
                                updateAgentHardwareRequestDetails(driverRequest, clientId, System.currentTimeMillis(), remoteOfficeID, machineId, STATUS_NOT_INITIATED);
                                // The agent gets its reply now; the drivers themselves are sent
                                // later by processRemoteOfficeDriverRequest, once the office's
                                // scan has been processed.
                                OSDAgentUtil.getInstance().sendOSDStatusResponseJSON(clientId, "OSDA", 1);  
                            }
                        }
                    // No zip details could be prepared: reuse an ongoing replication of this remote office
                    // if there is one, otherwise send the drivers to the agent directly.
                    } else {
                        osdDriverLogger.log(Level.INFO, "Quitting new driver replication and sending the replicated driver details to agent...");
                        checkInProgressDriverRepAndProcessDriverRequest(deviceDetailsDO, driverRequest, remoteOfficeID, clientId, machineId, deploymentID);
                    }
                } else {
                    // Path details are empty when every needed folder already has a zip for this
                    // office that succeeded, is not initiated or is in progress, so an ongoing
                    // replication may already cover the request.
                    osdDriverLogger.log(Level.INFO, "The requested drivers may be in replication flow or details updating in DB");
                    checkInProgressDriverRepAndProcessDriverRequest(deviceDetailsDO, driverRequest, remoteOfficeID, clientId, machineId, deploymentID);
                }
            }
        } catch (Exception e) {
            // Any failure above, including in zipping or database work, falls back to sending the
            // agent the drivers already available.
            osdDriverLogger.log(Level.WARNING, "Exception in processing remote Office Driver Replication", e);
            OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientId, remoteOfficeID, deploymentID, true);
        }
    }

    /**
     * Ties the request to the newest ongoing replication of the office if one exists, so it is
     * served when that replication's scan completes; with none, the drivers are sent to the agent
     * at once.
     */
    private void checkInProgressDriverRepAndProcessDriverRequest(DataObject deviceDetailsDO, Map<String, Object> driverRequest, 
            Long remoteOfficeId, Long clientId, Long machineId, Long deploymentID) throws Exception {
        osdDriverLogger.log(Level.INFO, "Use inprogress driver replication or send drivers to agent");
        DataObject driverRequestDo = getOngoingDriverReplicationDO(remoteOfficeId, null);
        // -1 is the "no ongoing row" marker; real replication timestamps are positive millisecond
        // times.
        Long  driverReplicationTimeStamp =-1L;
        int previousDeploymentStatus = -1;
        if (driverRequestDo != null && !driverRequestDo.isEmpty()) {
            // take the latest replication time stamp and its status from the driver replication status table
            Iterator driverReplicationStatusIterator = driverRequestDo.getRows("DriverReplicationStatus");
            while (driverReplicationStatusIterator.hasNext()) {
                Row driverReplicationStatusRow = (Row) driverReplicationStatusIterator.next();
                if (driverReplicationStatusRow != null) {
                    Long repTimeStamp = Long.valueOf(driverReplicationStatusRow.get("DRIVER_REPL_TIME_STAMP").toString());
                    int repStatus = Integer.parseInt(driverReplicationStatusRow.get("DRIVER_REPL_STATUS").toString());
                    // Example: rows at 1000 (status 0) and 2000 (status -1) leave timestamp 2000
                    // and status -1, and both values are copied onto the new request's status row.
                    if (repTimeStamp > driverReplicationTimeStamp) {
                        driverReplicationTimeStamp = repTimeStamp;
                        previousDeploymentStatus = repStatus;
                    }
                }
            }            
        }
        if (!driverReplicationTimeStamp.equals(-1L)) {
            // The new status row reuses the existing replication's timestamp, so a report for that
            // timestamp in updateRODriverReplicationStatus moves this request's row as well.
            updateAgentHardwareRequestDetails(driverRequest, clientId, driverReplicationTimeStamp, remoteOfficeId, machineId, previousDeploymentStatus);
            OSDAgentUtil.getInstance().sendOSDStatusResponseJSON(clientId, "OSDA", 1);
        } else {
            OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientId, remoteOfficeId, deploymentID, true);
        }        
    }

    /**
     * Runs the query from frameSelectQueryForDriverPathFetchForRoReplication over a raw connection
     * and turns each distinct repository-and-folder pair into a map for the zip tool. The
     * connection and data set are closed in finally whether the query succeeds or throws, and
     * errors are logged and rethrown to the caller.
     */
    public List<Map<String, Object>> getDriverPathDetailsForRoReplication(List<Long> driversToReplicate, Long remoteOfficeID) throws Exception {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            osdDriverLogger.log(Level.INFO, "Initiating fetch for driver folder paths for remote office replication");
            conn = RelationalAPI.getInstance().getConnection();         
            SelectQuery selectQuery = frameSelectQueryForDriverPathFetchForRoReplication(driversToReplicate, remoteOfficeID);
            dataSet = RelationalAPI.getInstance().executeQuery(selectQuery, conn);
            List<Map<String, Object>> driverPathDetails = new ArrayList<Map<String, Object>>();
            Set<String> driverStorageLocationSet = new HashSet<String>();
            
            while (dataSet.next()) {
                // Key "shareRepoId:@pathId"; for example repository 5 and folder 12 give "5:@12",
                // so two drivers stored in the same folder produce a single entry carrying the
                // DRIVER_DETAILS_ID of the first row read.
                String storageLocation = dataSet.getValue("SHARE_REPOSITORY_ID").toString()
                        + ":@" + dataSet.getValue("DRIVER_LIBRARY_PATH_ID").toString();

                if (!driverStorageLocationSet.contains(storageLocation)) {
                    driverStorageLocationSet.add(storageLocation);
                    Map<String, Object> driverPathHash = new HashMap<String, Object>();
                    driverPathHash.put("SHARE_REPOSITORY_ID", dataSet.getValue("SHARE_REPOSITORY_ID"));
                    driverPathHash.put("STORAGE_LOCATION", dataSet.getValue("STORAGE_LOCATION"));
                    driverPathHash.put("DRIVER_LIBRARY_PATH_ID", dataSet.getValue("DRIVER_LIBRARY_PATH_ID"));
                    driverPathHash.put("DRIVER_DETAILS_ID", dataSet.getValue("DRIVER_DETAILS_ID"));
                    driverPathHash.put("DRIVER_LIBRARY_PATH", dataSet.getValue("DRIVER_LIBRARY_PATH"));
                    driverPathHash.put("DRIVER_DATE_TIMESTAMP", dataSet.getValue("DRIVER_DATE_TIMESTAMP"));
                    driverPathHash.put("SHARE_CREDENTIAL_ID", dataSet.getValue("SHARE_CREDENTIAL_ID"));
                    // Each entry also carries the absolute DriverReplication directory, which
                    // getHTTPRepoAbsPathForRoReplication creates if it is absent; the whole map is
                    // later serialized for the zip tool.
                    driverPathHash.put("httpRepositoryPath", getHTTPRepoAbsPathForRoReplication());
                    driverPathDetails.add(driverPathHash);
                }
            }
            
            // An empty result is returned, not null; the caller treats both the same way.
            if (driverPathDetails.isEmpty()) {
                osdDriverLogger.log(Level.INFO, "No Drivers Available in the repository, hence quitting replication");
            } else {
                osdDriverLogger.log(Level.INFO, "Successfully fetched driver folder paths for remote office replication");
            }
            osdDriverLogger.log(Level.INFO, "frameDriverPathDetailsHash {0}", new Object[]{driverPathDetails});
            return driverPathDetails;
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception while fetching driver folder paths for remote office replication", e);
            throw e;
        } finally {
            closeConnection(conn);
            CloseDataSet(dataSet);
        }
    }

    /**
     * Builds the query that finds, for the given driver IDs, the folders on available local-office
     * driver repositories that still need a zip for this remote office. Left joins to the zip
     * tables keep drivers that were never zipped, and grouping on every selected column collapses
     * the duplicate rows those joins can produce.
     */
    public SelectQuery frameSelectQueryForDriverPathFetchForRoReplication(List<Long> driversToReplicate, Long remoteOfficeID) {                     
        SelectQuery driverPathSelectQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping")); //HardwareTargetOSMapping -> DriverLibraryPath, ShareRepoToBranchOfficeRel
        driverPathSelectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath",new String[]{"DRIVER_PATH"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
        driverPathSelectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails",new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
        driverPathSelectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository",new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        driverPathSelectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
        // Joined on driver, folder and repository together, so a zip of the same folder made for
        // another driver does not count for this one.
        driverPathSelectQuery.addJoin(new Join("HardwareTargetOSMapping", "ZipFileDriverFolderRel", new String[]{"DRIVER_DETAILS_ID","DRIVER_PATH","LIBRARY_ID"}, 
                new String[]{"DRIVER_DETAILS_ID", "DRIVER_PATH_ID","SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
        driverPathSelectQuery.addJoin(new Join("ZipFileDriverFolderRel", "ZipFileROReplicationStatus", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.LEFT_JOIN));
        driverPathSelectQuery.addJoin(new Join("ZipFileDriverFolderRel", "ZipFileDetails", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.LEFT_JOIN));
        
        driverPathSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        driverPathSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));        
        driverPathSelectQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
        driverPathSelectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        driverPathSelectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        driverPathSelectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        driverPathSelectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
        
        List groupByList = new ArrayList();
        groupByList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
        groupByList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
        groupByList.add(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
        groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
        groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
        groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
        groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
        GroupByClause groupByClause = new GroupByClause(groupByList);
        driverPathSelectQuery.setGroupByClause(groupByClause);
        
        // Fixed filters: repository available, linked to the local office, of a driver storage
        // type, driver ID in the given list and DRIVER_STATUS 1.
        Criteria driverPathCriteria = new Criteria(Column.getColumn("ShareRepository", "IS_SHARE_AVAILABLE"), true, QueryConstants.EQUAL);
        driverPathCriteria = driverPathCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
        driverPathCriteria = driverPathCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new Integer[]{OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY, OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY}, QueryConstants.IN));
        // The caller reaches this only with a non-empty driver list, so the IN clause always has
        // values there.
        driverPathCriteria = driverPathCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driversToReplicate.toArray(), QueryConstants.IN));
        driverPathCriteria = driverPathCriteria.and(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), 1, QueryConstants.EQUAL));
        // The zip status row must be absent (null after the left join) or belong to this office;
        // status rows of other offices never qualify a folder.
        Criteria zipFileROCriteria = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), null, QueryConstants.EQUAL);
        zipFileROCriteria = zipFileROCriteria.or(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
        
        // A folder qualifies when it has no zip (CREATED_TIME null), its zip failed for this
        // office, or its zip has some other status such as 3 and was created more than two hours
        // (7,200,000 ms) ago. Example: a zip created 30 minutes ago in status 0 excludes its
        // folder, and so does any zip in status 1 or -1.
        Criteria zipFileExcludeSuccessCriteria = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"),new int[]{STATUS_SUCCESS,STATUS_NOT_INITIATED,STATUS_IN_PROGRESS},QueryConstants.NOT_IN);
        zipFileExcludeSuccessCriteria = zipFileExcludeSuccessCriteria.and(new Criteria(Column.getColumn("ZipFileDetails", "CREATED_TIME"), System.currentTimeMillis() - (2*60*60*1000), QueryConstants.LESS_THAN));
        Criteria zipFileROSuccessCriteria = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), new int[]{STATUS_FAILED}, QueryConstants.IN);
        Criteria zipFileRepTimeCriteria = new Criteria(Column.getColumn("ZipFileDetails", "CREATED_TIME"), null, QueryConstants.EQUAL);
        
        driverPathCriteria = driverPathCriteria.and(zipFileROCriteria.and((zipFileExcludeSuccessCriteria.or(zipFileROSuccessCriteria).or(zipFileRepTimeCriteria))));
        driverPathSelectQuery.setCriteria(driverPathCriteria);
        return driverPathSelectQuery;
    }

    /**
     * Finds the office's replication rows from the last two hours whose status is 1, -1 or 0,
     * optionally narrowed by extra criteria. Returns null when the query fails, which is why
     * callers test for null as well as empty.
     */
    public DataObject getOngoingDriverReplicationDO(Long remoteOfficeID, Criteria driverReplicationCriteria) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[]{STATUS_SUCCESS, STATUS_NOT_INITIATED, STATUS_IN_PROGRESS}, QueryConstants.IN);
            if (driverReplicationCriteria != null) {
                criteria = criteria.and(driverReplicationCriteria);
            }
            return getDriverReplicationDO(remoteOfficeID, criteria);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Exception in getOngoingDriverReplicationDO : ", e);
        }
        return null;
    }

    /**
     * Same two-hour window, but only status -1, that is requests parked until the office's next
     * scan.
     */
    private DataObject getNotInitiatedDriverReplicationDO(Long remoteOfficeID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[]{STATUS_NOT_INITIATED}, QueryConstants.IN);
            return getDriverReplicationDO(remoteOfficeID, criteria);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Exception in getNotInitiatedDriverReplicationDO : ", e);
        }
        return null;
    }

    /**
     * Shared query: status rows of one office newer than two hours, joined to their request-map
     * rows. The join pairs DriverReplicationStatus.CLIENT_ID with
     * DriverReqClientIDMap.DEPLOYMENT_TIME_STAMP because updateAgentHardwareRequestDetails stores
     * the request TIMESTAMP in both columns.
     */
    private DataObject getDriverReplicationDO(Long remoteOfficeID, Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
        selectQuery.addJoin(new Join("DriverReplicationStatus", "DriverReqClientIDMap", new String[]{"CLIENT_ID"}, new String[]{"DEPLOYMENT_TIME_STAMP"}, Join.INNER_JOIN));
        Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        // Example: at now = 10,000,000 ms only rows with DRIVER_REPL_TIME_STAMP of at least
        // 2,800,000 are kept.
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"), System.currentTimeMillis() - (2* 60*60*1000) , QueryConstants.GREATER_EQUAL));
        if (criteria != null) {
            filter = filter.and(criteria);
        }
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQ_CLIENT_MAP_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "CLIENT_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQUEST_FILE_NAME"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS_ID"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"));
        selectQuery.addSelectColumn(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"));        
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Opens each source share, zips the reachable driver folders through the external zip jar,
     * closes the shares and records each zip produced. It returns the zip tool's zipFileDetails
     * array. It returns null when the number of excluded entries equals the number of entries.
     */
    public JSONArray processDriverPathListForReplication(List<Map<String, Object>> driverList, Long remoteOfficeID) throws Exception {
        osdDriverLogger.log(Level.INFO, "Processing driver folder paths for remote office replication");       
        List<Map<String,Object>> excludeShareRepos = openConnectionsForAllTheShareRepos(driverList);
        
        // Excluded entries are removed from the caller's list in place; removeAll compares the
        // maps by content.
        if(!excludeShareRepos.isEmpty()) {            
            if(excludeShareRepos.size() == driverList.size()) {
                osdDriverLogger.log(Level.WARNING, "No Driver repositories accessible from server...");  
                return null;
            }
            driverList.removeAll(excludeShareRepos);            
        }
        
        JSONArray jsonArray = new JSONArray(driverList);
        // Double quotes are backslash-escaped before the JSON text is handed to
        // createZipFileByExecJar as a single string.
        String jsonArrayString = jsonArray.toString().replace("\"", "\\\"");
        osdDriverLogger.log(Level.INFO, "Accessible drivers list : " + jsonArrayString);  
        String zipFileOutput =  OSDZipUtil.getInstance().createZipFileByExecJar(jsonArrayString); 
        // The tool's output must be JSON with errorString and zipFileDetails keys; getString and
        // getJSONArray throw JSONException when either is missing, and the exception reaches the
        // caller's catch block.
        JSONObject zipFileDetails = new JSONObject(zipFileOutput);
        String errorString = zipFileDetails.getString("errorString");
        // A reported error is only logged; the zips listed in zipFileDetails are still recorded.
        if(errorString != null && !"".equals(errorString)){
            osdDriverLogger.log(Level.WARNING, "Consolidated error while compressing drivers: "+errorString);  
        }
        JSONArray zipFileDetailsArray = zipFileDetails.getJSONArray("zipFileDetails");
        // Shares are closed before the database rows are written, using the STORAGE_LOCATION
        // echoed back by the zip tool.
        closeConnectionsForAllShareRepos(zipFileDetailsArray);
        osdDriverLogger.log(Level.INFO, "Zip File Details  {0}", new Object[]{zipFileDetails});
        for (int index = 0; index < zipFileDetailsArray.length(); index++) {
            JSONObject zipFileDetailObject = (JSONObject) zipFileDetailsArray.get(index);
            // Each zip is added separately, so a failure part-way leaves the earlier zips
            // recorded.
            populateZipDetailsInDB(zipFileDetailObject,remoteOfficeID);
        }
        osdDriverLogger.log(Level.INFO, "Successfully processed driver folder paths for remote office replication");        
        return zipFileDetailsArray;
    }

    /**
     * Closes each distinct STORAGE_LOCATION once; a failure on one share is logged and the loop
     * moves on to the next.
     */
    private void closeConnectionsForAllShareRepos(JSONArray zipFileDetailsArray) throws JSONException {
        Set<String> shareRepoInSet = new HashSet<String>();        
        for (int index = 0; index < zipFileDetailsArray.length(); index++) {
                JSONObject shareDetails = (JSONObject) zipFileDetailsArray.get(index);                
                try {
                    String sharePath = String.valueOf(shareDetails.get("STORAGE_LOCATION"));
                    if (!shareRepoInSet.contains(sharePath)) {                    
                        shareRepoInSet.add(sharePath);
                        OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);
                    }
                } catch (Exception e) {
                    osdDriverLogger.log(Level.WARNING, "Exception while closing connection with Share repository with ID {0} {1}", new Object[]{shareDetails.get("SHARE_REPOSITORY_ID"), e});
                }

            }        
    }
    
    /**
     * Opens each distinct share repository once, on its first entry, with that entry's credential
     * ID. That entry is returned for exclusion when opening throws or returns a non-zero code;
     * later entries of the same repository are passed over by the set check.
     */
    private List<Map<String,Object>> openConnectionsForAllTheShareRepos(List<Map<String, Object>> driverList) throws Exception{        
        Set<Long> shareRepoInSet = new HashSet<Long>();
        List<Map<String,Object>> excludeShareRepos =  new ArrayList<Map<String,Object>>();
        for (Map<String, Object> shareDetails : driverList) {
            Long shareId = (Long) shareDetails.get("SHARE_REPOSITORY_ID");
            try {
                if (!shareRepoInSet.contains(shareId)) {
                    shareRepoInSet.add(shareId);
                    Long credId = (Long) shareDetails.get("SHARE_CREDENTIAL_ID");
                    // A response of 0 is the only one treated as a usable connection.
                    int response = OSDShareRepository.getInstance().openNetworkConnectionForShareRepository(shareDetails.get("STORAGE_LOCATION").toString(), credId);
                    osdDriverLogger.log(Level.INFO, "Share PAth open Network Connection for Repo {0}", response);
                    if(response != 0) {
                        excludeShareRepos.add(shareDetails);
                    }
                }
            } catch (Exception e) {
                osdDriverLogger.log(Level.WARNING, "Exception while accessing Share repository with ID {0}...", new Object[]{shareDetails.get("SHARE_REPOSITORY_ID"), e});
                excludeShareRepos.add(shareDetails);
            }
        }
        return excludeShareRepos;
    }

    /**
     * Writes one zip as three rows in one add: ZipFileDetails with the sizes and equal
     * CREATED_TIME and LAST_UPDATE_TIME, the folder link, and a ZipFileROReplicationStatus row
     * with status -1 for this office. Both link rows take ZIP_FILE_ID from the new ZipFileDetails
     * row, which ties the three together.
     */
    private void populateZipDetailsInDB(JSONObject zipFileDetails, Long remoteOfficeID) throws DataAccessException, JSONException {
        osdDriverLogger.log(Level.INFO, "Populating data base with zip details for zip: {0}", new Object[]{zipFileDetails.get("zipFileName")});
        DataObject zipFileDetailsDO = SyMUtil.getPersistence().constructDataObject();
        
        Row zipFileDeatailsRow = new Row("ZipFileDetails");
        zipFileDeatailsRow.set("ZIP_FILE_NAME", zipFileDetails.get("zipFileName"));
        zipFileDeatailsRow.set("ZIP_FILE_SIZE", zipFileDetails.get("zipFileSize"));
        zipFileDeatailsRow.set("FOLDER_SIZE", zipFileDetails.get("folderSize"));
        // CREATED_TIME feeds the two-hour check in the folder query and the one-day check in
        // deleteInvalidDriverZipFiles; LAST_UPDATE_TIME feeds the three-hour window in
        // populateDriverMetaDataJSONForPendingRep.
        Long createdTime = System.currentTimeMillis();
        zipFileDeatailsRow.set("CREATED_TIME", createdTime);
        zipFileDeatailsRow.set("LAST_UPDATE_TIME", createdTime);
        zipFileDetailsDO.addRow(zipFileDeatailsRow);
        
        Row zipDriverPathMap = new Row("ZipFileDriverFolderRel");
        zipDriverPathMap.set("ZIP_FILE_ID", zipFileDeatailsRow.get("ZIP_FILE_ID"));
        zipDriverPathMap.set("SHARE_REPOSITORY_ID", zipFileDetails.get("SHARE_REPOSITORY_ID"));
        zipDriverPathMap.set("DRIVER_PATH_ID", zipFileDetails.get("DRIVER_LIBRARY_PATH_ID"));
        zipDriverPathMap.set("DRIVER_DETAILS_ID", zipFileDetails.get("DRIVER_DETAILS_ID"));
        zipFileDetailsDO.addRow(zipDriverPathMap);
        
        Row zipFileRoReplicationStatus = new Row("ZipFileROReplicationStatus");
        zipFileRoReplicationStatus.set("ZIP_FILE_ID", zipFileDeatailsRow.get("ZIP_FILE_ID"));
        zipFileRoReplicationStatus.set("BRANCH_OFFICE_ID", remoteOfficeID);
        zipFileRoReplicationStatus.set("ZIP_FILE_REPLICATION_STATUS", STATUS_NOT_INITIATED);
        zipFileDetailsDO.addRow(zipFileRoReplicationStatus);
        
        SyMUtil.getPersistence().add(zipFileDetailsDO);
        osdDriverLogger.log(Level.INFO, "Populating data base with zip details for zip: {0} successful", new Object[]{zipFileDetails.get("zipFileName")});
    }

    /**
     * Flattens HARDWARE_ID_LIST and COMPATIBLE_ID_LIST of every driver object into one list. JSON
     * null lists are skipped, duplicates are kept, and a missing key throws JSONException.
     */
    public ArrayList getConsolidatedHardwareIDList(JSONArray driverList) throws Exception {
        ArrayList consolidatedHardwareIdList = new ArrayList();
        for (int index = 0; index < driverList.length(); index++) {
            JSONObject driverObject = (JSONObject) driverList.get(index);
            Object hardwareIDList = driverObject.get("HARDWARE_ID_LIST");
            Object compatibleIDList = driverObject.get("COMPATIBLE_ID_LIST");
            if (!JSONObject.NULL.equals(hardwareIDList)) {
                consolidatedHardwareIdList.addAll(Arrays.asList(OSDDriverLibraryUtil.getInstance().jsonArrayToArray((JSONArray) hardwareIDList)));
            }
            if (!JSONObject.NULL.equals(compatibleIDList)) {
                consolidatedHardwareIdList.addAll(Arrays.asList(OSDDriverLibraryUtil.getInstance().jsonArrayToArray((JSONArray) compatibleIDList)));
            }
        }
        return consolidatedHardwareIdList;
    }

    /**
     * Starts a new replication for the office: writes DriverMetadata.json, records the request
     * with status -1, replies to the agent, then updates the office configuration and triggers
     * replication. One jsonCreationTime serves as CREATED_TIME in the metadata, as the request's
     * DRIVER_REPL_TIME_STAMP and as DriverReplicationTimestamp in the office configuration, so all
     * three share a single value.
     */
    public void addOrUpdateMetaDataJSONAndUpdateHardwareRequestDetails(DataObject zipFileMetaDataDO, Map<String, Object> driverRequest, Long remoteOfficeRepoId, Long clientId, Long machineId) throws Exception {
        osdDriverLogger.log(Level.INFO, "Preparing driver repository meta data for remote office replication");
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeRepoId;
        Long jsonCreationTime = System.currentTimeMillis();
        JSONObject jsonObject = populateDriverMetaData(zipFileMetaDataDO, remoteOfficeRepoId, jsonCreationTime);
        // The remoteOffice/<id> folder is created before the file is written into it.
        ApiFactoryProvider.getFileAccessAPI().createDirectory(folderPath);
        osdDriverLogger.log(Level.INFO, "Driver Meta data JSON {0}", new Object[]{jsonObject});
        OSDUtil.getInstance().writeJSONToFile(folderPath, "DriverMetadata.json", jsonObject.toString());
        updateAgentHardwareRequestDetails(driverRequest, clientId, jsonCreationTime, remoteOfficeRepoId, machineId, OSDDriverRemoteRepositoryUtil.STATUS_NOT_INITIATED);
        OSDAgentUtil.getInstance().sendOSDStatusResponseJSON(clientId, "OSDA", 1);
        invokeNSForRemoeOfficeReplication(remoteOfficeRepoId, jsonCreationTime);
    }

    /**
     * Builds the metadata JSON an office reads to fetch zips: destination share name and ID, one
     * entry per zip with URL, sizes and folder paths, and the zipped and unzipped totals. Any
     * exception is logged and the object built so far is returned, so callers may get a partial or
     * empty JSON but never null.
     */
    private JSONObject populateDriverMetaData(DataObject zipFileMetaDataDO, Long remoteOfficeID, Long jsonCreationTime) {
        JSONObject jsonObject = new JSONObject();
        try {
            List<String> alreadyAddedDrivers = new ArrayList<String>();
            DataObject shareRepoDO =  OSDRemoteOfficeUtil.getInstance().getShareRepoDOForRO(remoteOfficeID);
            if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
                // Destination share: STORAGE_TYPE 1, or type 2 when single-driver-repository mode
                // is on, falling back to type 1 when the office has no type 2 share.
                int repoType = 1;
                if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
                    repoType = 2;
                }
                Row sharRepoRow = shareRepoDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repoType, QueryConstants.EQUAL));
                if(sharRepoRow == null && repoType == 2) {
                    sharRepoRow = shareRepoDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 1, QueryConstants.EQUAL));
                }
                jsonObject.put("DESTINATION_DRIVER_PATH", sharRepoRow.get("SHARE_REPOSITORY_NAME"));

                Iterator zipFileDeatailsItr = zipFileMetaDataDO.getRows("ZipFileDetails");
                JSONArray jsonarry = new JSONArray();
                Long totalSize = 0L;
                Long actualTotalSize = 0L;

                while (zipFileDeatailsItr.hasNext()) {
                    Row zipFileDetailsRow = (Row) zipFileDeatailsItr.next();
                    JSONObject zipFileDetails = new JSONObject();
                    Long zipFileID = Long.valueOf(zipFileDetailsRow.get("ZIP_FILE_ID").toString());
                    //skip the zip file if the same driver, driver path and share repo ID are already added
                    Row zipFileDriverRelRow = zipFileMetaDataDO.getRow("ZipFileDriverFolderRel", new Criteria(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"), zipFileID, QueryConstants.EQUAL));
                    String driverID = zipFileDriverRelRow.get("DRIVER_DETAILS_ID").toString();
                    String pathID = zipFileDriverRelRow.get("DRIVER_PATH_ID").toString();
                    String shareID = zipFileDriverRelRow.get("SHARE_REPOSITORY_ID").toString();
                    // Key "driverId:pathId:shareId"; two zips of the same driver, folder and share
                    // yield one entry, from whichever row is iterated first.
                    String uniqueDrivers = driverID + ":" + pathID + ":" + shareID;
                    if (!alreadyAddedDrivers.contains(uniqueDrivers)) {
                        
                        zipFileDetails.put("ZIP_NAME", zipFileDetailsRow.get("ZIP_FILE_NAME"));
                        // getZipFileUrl gives a path relative to the HTTP server, built from the
                        // last name of the HTTP base directory.
                        zipFileDetails.put("ZIP_URL", getZipFileUrl(String.valueOf(zipFileDetailsRow.get("ZIP_FILE_NAME"))));
                        // DRIVER_ID carries the zip file ID; status reports return it as
                        // DRIVER_ID, and updateROZipFileReplicationStatus and
                        // removeZipDetailsFromDriverMetaDataJSON read it as a zip ID.
                        zipFileDetails.put("DRIVER_ID", zipFileDetailsRow.get("ZIP_FILE_ID"));
                        zipFileDetails.put("SIZE", zipFileDetailsRow.get("ZIP_FILE_SIZE"));
                        zipFileDetails.put("folderSize", zipFileDetailsRow.get("FOLDER_SIZE"));
                        zipFileDetails.put("CREATED_TIME", jsonCreationTime);
                        // Example: zips of 10 and 25 with folder sizes 30 and 70 give TOTAL_SIZE
                        // 35 and ACTUAL_TOTAL_SIZE 100, in whatever unit the zip tool reported.
                        totalSize += Long.parseLong(String.valueOf(zipFileDetailsRow.get("ZIP_FILE_SIZE")));
                        actualTotalSize += Long.parseLong(String.valueOf(zipFileDetailsRow.get("FOLDER_SIZE")));

                        JSONArray driverPathDetails = new JSONArray();
                        Iterator driverFolderPathItr = zipFileMetaDataDO.getRows("ZipFileDriverFolderRel", new Criteria(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"), zipFileDetailsRow.get("ZIP_FILE_ID"), QueryConstants.EQUAL));
                        while (driverFolderPathItr.hasNext()) {
                            Row driverPathFolder = (Row) driverFolderPathItr.next();
                            // Each folder row's DRIVER_PATH_ID is resolved to its
                            // DriverLibraryPath row in the same data object, which is why the
                            // queries feeding this method join DriverLibraryPath.
                            Object driverPath = zipFileMetaDataDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), driverPathFolder.get("DRIVER_PATH_ID"), QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH");
                            driverPathDetails.put(driverPath);
                        }
                        zipFileDetails.put("DRIVERS_FOLDER_LIST", driverPathDetails);
                        jsonarry.put(zipFileDetails);
                        alreadyAddedDrivers.add(uniqueDrivers);
                    }
                }
                // Written even when the array is empty, in which case the office finds nothing to
                // download.
                jsonObject.put("DRIVER_ZIP_DETAILS", jsonarry);
                jsonObject.put("SHARE_REPOSITORY_ID", sharRepoRow.get("SHARE_REPOSITORY_ID"));
                jsonObject.put("TOTAL_SIZE", totalSize);
                jsonObject.put("ACTUAL_TOTAL_SIZE", actualTotalSize);
            } else {
                osdDriverLogger.log(Level.INFO, "Driver repository is not configured for the remote office");
            }
            osdDriverLogger.log(Level.INFO, "Successfully framed driver repository meta data for remote office replication.");
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception while reading : populateDriverMetaData", e);            
        }

        return jsonObject;
    }

    /**
     * Example: an HTTP base directory named "osdrepo" and zip "a.zip" give
     * "osdrepo/DriverReplication/a.zip".
     */
    private String getZipFileUrl(String zipFileName) throws Exception {
        String httpRepoPtah = new StringBuilder().append(new File(OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir()).getName()).append("/").append("DriverReplication").toString();
        return httpRepoPtah + "/" + zipFileName;
    }

    /**
     * Selects the zips the tool just produced, by file name, with their folder-link and path rows,
     * as input for populateDriverMetaData. The status table is left-joined but not selected.
     * Errors are logged and the query is returned as far as it was built, possibly null.
     */
    private SelectQuery getSelectQueryForDriverReplicationJSON(JSONArray processedZipDetails) throws Exception {
        SelectQuery selectQuery = null;
        try {

            selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel",
                    new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"},
                    Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[]{"DRIVER_PATH_ID"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileROReplicationStatus", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.LEFT_JOIN));
            
            List<String> generatedZipFilesName = new ArrayList<String>();
            for (int index = 0; index < processedZipDetails.length(); index++) {
                JSONObject zipFileDetailObject = (JSONObject) processedZipDetails.get(index);
                String zipFileName = zipFileDetailObject.get("zipFileName").toString();
                generatedZipFilesName.add(zipFileName);
            }
            Criteria filter = new Criteria(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"), generatedZipFilesName.toArray(), QueryConstants.IN);

            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "FOLDER_SIZE"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "LAST_UPDATE_TIME"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_FOLDER_REL_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_PATH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "SHARE_REPOSITORY_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));

            selectQuery.setCriteria(filter);
            // Distinct removes repeated rows that the left join to the status table can produce.
            selectQuery.setDistinct(true);
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in getSelectQueryForDriverReplicationJSON() : ", e);
        }
        return selectQuery;
    }

    /**
     * Saves a driver request for later. OS details, device lists and group go into
     * DriverRequestJSON/driverRequest_<TIMESTAMP>.json, replacing any file of that name. When both
     * replicationTimeStamp and replicationStatus are given, a request-map row and a
     * replication-status row are added. Otherwise only CLIENT_ID of existing map rows with that
     * TIMESTAMP is changed.
     */
    public void updateAgentHardwareRequestDetails(Map<String, Object> driverRequest, Long clientID, Long replicationTimeStamp, Long remoteOfficeID, Long machineId, Integer replicationStatus) throws Exception {
        osdDriverLogger.log(Level.INFO, "Updating driver request details from client: {0} from remote office {1} in database", new Object[]{clientID, remoteOfficeID});       
        JSONObject driverRequestJson = new JSONObject();
        driverRequestJson.put("OperatingSystemDetails", driverRequest.get("OperatingSystemDetails"));
        driverRequestJson.put("DEVICE_LIST", driverRequest.get("DEVICE_LIST"));
        driverRequestJson.put("PRE_INSTALLED_DEVICE_LIST", driverRequest.get("PRE_INSTALLED_DEVICE_LIST"));
        driverRequestJson.put("GROUP_ID", driverRequest.get("GROUP_ID"));                        
        
        // The request TIMESTAMP names the file and keys both rows, so it must be present and
        // numeric.
        Long timeStamp = Long.parseLong(driverRequest.get("TIMESTAMP").toString());

        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "DriverRequestJSON";
        String jsonFileName = "driverRequest_" + timeStamp+".json";
        String jsonFilePath = folderPath + File.separator + jsonFileName;
        osdDriverLogger.log(Level.INFO, "Driver Request JSON File Name : {0}", jsonFileName);
        // An existing file for the same TIMESTAMP is deleted first so the new request replaces it.
        if (ApiFactoryProvider.getFileAccessAPI().isFileExists(jsonFilePath)) {
            osdDriverLogger.log(Level.INFO, "Driver Request JSON file already exists. Going to delete old file and update new file");
            ApiFactoryProvider.getFileAccessAPI().deleteFile(jsonFilePath);
        }
        OSDUtil.getInstance().writeJSONToFile(folderPath, jsonFileName, driverRequestJson.toString());
        
        if (replicationTimeStamp != null && replicationStatus != null) {
            DataObject agentDetailsDO = SyMUtil.getPersistence().constructDataObject();
            Row agentDetailsRow = new Row("DriverReqClientIDMap");
            agentDetailsRow.set("CLIENT_ID", clientID);
            agentDetailsRow.set("DEPLOYMENT_TIME_STAMP", timeStamp);
            agentDetailsRow.set("DRIVER_REQUEST_FILE_NAME", jsonFileName);
            agentDetailsDO.addRow(agentDetailsRow);
            Row driverReplicationStatusRow = new Row("DriverReplicationStatus");
            // The status row's CLIENT_ID holds the request TIMESTAMP, not the agent's client ID;
            // getDriverReplicationDO, processRemoteOfficeDriverRequest and
            // getDriverReplicatedStatus join or filter on it.
            driverReplicationStatusRow.set("CLIENT_ID", timeStamp);
            driverReplicationStatusRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            driverReplicationStatusRow.set("MACHINE_ID", machineId);
            driverReplicationStatusRow.set("DRIVER_REPL_TIME_STAMP", replicationTimeStamp);
            driverReplicationStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            driverReplicationStatusRow.set("DRIVER_REPL_STATUS", replicationStatus);
            agentDetailsDO.addRow(driverReplicationStatusRow);
            SyMUtil.getPersistence().add(agentDetailsDO);
        } else {
            osdDriverLogger.log(Level.INFO, "Going to update client ID {0} for timestamp {1}", new Object[]{clientID, timeStamp});
            // Repoints existing map rows for this TIMESTAMP to the new client ID; no status row is
            // touched.
            UpdateQuery driverReqUpdateQuery = new UpdateQueryImpl("DriverReqClientIDMap");            
            driverReqUpdateQuery.setCriteria(new Criteria(Column.getColumn("DriverReqClientIDMap", "DEPLOYMENT_TIME_STAMP"), timeStamp, QueryConstants.EQUAL));
            driverReqUpdateQuery.setUpdateColumn("CLIENT_ID", clientID);
            SyMUtil.getPersistence().update(driverReqUpdateQuery);
        }
        osdDriverLogger.log(Level.INFO, "Successfully Updated driver request details from client: {0} from remote office {1} in database", new Object[]{clientID, remoteOfficeID});
    }    

    /**
     * Dispatches a remote-office report by TASK_ID: 1 is request-level replication status, 2
     * per-zip status, 3 migration; other IDs are only logged.
     */
    public void processStatusJSONFromRo(JSONObject replicationStatusJson) throws Exception {
        int taskId = replicationStatusJson.getInt("TASK_ID");
        if(taskId == 1){
            updateRODriverReplicationStatus(replicationStatusJson);
        }
        else if(taskId == 2){
            updateROZipFileReplicationStatus(replicationStatusJson);
        }
        else if(taskId == 3){
            updateDriverMigrationTask(replicationStatusJson);
        }
        else {
            osdDriverLogger.log(Level.INFO, "Invalid RO Driver Replication Task ID : {0}", new Object[]{taskId});
        }
    }
    
    /**
     * Moves every unfinished replication row of the office whose DRIVER_REPL_TIME_STAMP is at or
     * before the reported TIMESTAMP to the reported status, adding error codes and message on
     * failure. Example: rows at 100 and 200 in status -1 with a report TIMESTAMP 150 update only
     * the row at 100. Rows already at 1 or 2 are left as they are.
     */
    public void updateRODriverReplicationStatus(JSONObject replicationStatusJson) throws Exception {
        Long replicationTimeStamp = replicationStatusJson.getLong("TIMESTAMP");
        Long remoteOfficeID = replicationStatusJson.getLong("REMOTE_OFFICE_ID");
        int status = replicationStatusJson.getInt("STATUS");
        osdDriverLogger.log(Level.INFO, "Received driver replication status from remote office " + remoteOfficeID + " with status " + getStatus(status));
        UpdateQuery updateQuery = new UpdateQueryImpl("DriverReplicationStatus");
        updateQuery.setUpdateColumn("DRIVER_REPL_STATUS", status);
        if (status == OSDDriverRemoteRepositoryUtil.STATUS_FAILED) {
            // SYSTEM_ERROR_CODE from the report is stored as EXTERNAL_ERROR_CODE.
            updateQuery.setUpdateColumn("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
            updateQuery.setUpdateColumn("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
            updateQuery.setUpdateColumn("ERROR_MSG", replicationStatusJson.getString("OSD_STATUS_MSG"));
            osdDriverLogger.log(Level.WARNING, "Driver replication failed : "+replicationStatusJson.getString("OSD_STATUS_MSG"));
        }
        Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[]{OSDDriverRemoteRepositoryUtil.STATUS_SUCCESS, OSDDriverRemoteRepositoryUtil.STATUS_FAILED}, QueryConstants.NOT_IN));
        filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"), replicationTimeStamp, QueryConstants.LESS_EQUAL));
        updateQuery.setCriteria(filter);
        SyMUtil.getPersistence().update(updateQuery);
    }
    
    /**
     * Inserts or updates the zip's status row for the office, deletes the zip file once it reaches
     * 1 or 2, and notifies the tracking listener. The listener label is DRIVER_REPLICATION_FAILED
     * only for status 2; any other status, in-progress included, is passed as
     * DRIVER_REPLICATION_SUCCESS.
     */
    public void updateROZipFileReplicationStatus(JSONObject replicationStatusJson) throws JSONException, DataAccessException {
        Long zipFileID = replicationStatusJson.getLong("DRIVER_ID");
        Long remoteOfficeID = replicationStatusJson.getLong("REMOTE_OFFICE_ID");
        int status = replicationStatusJson.getInt("STATUS");
        String replStatus = "DRIVER_REPLICATION_SUCCESS";
        Long sysErrorCode = null;
        Long internalErrorCode = null;
        osdDriverLogger.log(Level.INFO, "Received driver(Zip file) replication status from remote office {0} with status {1}", new Object[]{remoteOfficeID, getStatus(status)});
        Criteria filter = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"), zipFileID, QueryConstants.EQUAL);
        filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileROReplicationStatus"));
        selectQuery.setCriteria(filter);
        selectQuery.addSelectColumn(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_RO_REPL_STATUS_ID"));
        // A zip with no status row for this office yet gets one inserted with the reported status;
        // otherwise the existing row is updated.
        if (SyMUtil.getPersistence().get(selectQuery).isEmpty()) {
            DataObject replicationStatusDo = SyMUtil.getPersistence().constructDataObject();
            Row row = new Row("ZipFileROReplicationStatus");
            row.set("ZIP_FILE_ID", zipFileID);
            row.set("BRANCH_OFFICE_ID", remoteOfficeID);
            row.set("ZIP_FILE_REPLICATION_STATUS", status);
            if (status == OSDDriverRemoteRepositoryUtil.STATUS_FAILED) {
                row.set("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
                row.set("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
                row.set("ERROR_MSG", replicationStatusJson.getString("OSD_STATUS_MSG"));
                sysErrorCode = replicationStatusJson.getLong("SYSTEM_ERROR_CODE");
                internalErrorCode = replicationStatusJson.getLong("INTERNAL_ERROR_CODE");
                replStatus = "DRIVER_REPLICATION_FAILED";
                osdDriverLogger.log(Level.WARNING, "Zip File download failed for remote office {0}: {1}", new Object[]{remoteOfficeID,replicationStatusJson.getString("OSD_STATUS_MSG")});
            }
            replicationStatusDo.addRow(row);
            SyMUtil.getPersistence().add(replicationStatusDo);
        } else {
            UpdateQuery updateQuery = new UpdateQueryImpl("ZipFileROReplicationStatus");
            updateQuery.setUpdateColumn("ZIP_FILE_REPLICATION_STATUS", status);
            if (status == OSDDriverRemoteRepositoryUtil.STATUS_FAILED) {
                updateQuery.setUpdateColumn("INTERNAL_ERROR_CODE", replicationStatusJson.getLong("INTERNAL_ERROR_CODE"));
                updateQuery.setUpdateColumn("EXTERNAL_ERROR_CODE", replicationStatusJson.getLong("SYSTEM_ERROR_CODE"));
                updateQuery.setUpdateColumn("ERROR_MSG", replicationStatusJson.getString("OSD_STATUS_MSG"));
                sysErrorCode = replicationStatusJson.getLong("SYSTEM_ERROR_CODE");
                internalErrorCode = replicationStatusJson.getLong("INTERNAL_ERROR_CODE");
                replStatus = "DRIVER_REPLICATION_FAILED";
                osdDriverLogger.log(Level.WARNING, "Zip File download failed for remote office {0} : {1}", new Object[]{remoteOfficeID ,replicationStatusJson.getString("OSD_STATUS_MSG")});

            }
            updateQuery.setCriteria(filter);
            SyMUtil.getPersistence().update(updateQuery);
        }
        // Only a final outcome removes the file; in-progress reports keep it downloadable.
        if(status == OSDDriverRemoteRepositoryUtil.STATUS_SUCCESS || status == OSDDriverRemoteRepositoryUtil.STATUS_FAILED){
            removeReplicatedDriverZipFile(zipFileID, remoteOfficeID);            
        }
        // Error codes reach the listener only for failures; otherwise both are null.
        OSDMETrackUtil.getInstance().invokeDriverReplicationStatusListener(remoteOfficeID, replStatus,sysErrorCode,internalErrorCode);
    }

    /**
     * Deletes the zip file from the DriverReplication directory after the database confirms that
     * this office's status for it is 1 or 2. The database rows stay in place. Errors are logged
     * and not rethrown.
     */
    private void removeReplicatedDriverZipFile(Long zipFileID, Long remoteOfficeID) {
        try {
            osdDriverLogger.log(Level.INFO, "Validating is zip file {0} replicated to remote office {1}",new Object[]{zipFileID,remoteOfficeID});                                     
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileROReplicationStatus",new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"));

            Criteria filter = new Criteria(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"), zipFileID, QueryConstants.EQUAL);
            filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), new int[]{OSDDriverRemoteRepositoryUtil.STATUS_SUCCESS, OSDDriverRemoteRepositoryUtil.STATUS_FAILED}, QueryConstants.IN));
            selectQuery.setCriteria(filter);

            DataObject zipFileDetailsDo = SyMUtil.getPersistence().get(selectQuery);
            Iterator<Row> zipFileRows = zipFileDetailsDo.getRows("ZipFileDetails");      
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            while (zipFileRows.hasNext()) {
                Row zipFileDetails = zipFileRows.next();
                String zipFileName = zipFileDetails.get("ZIP_FILE_NAME").toString();
                String zipFilePath = new File(getHTTPRepoAbsPathForRoReplication()).getCanonicalPath() + File.separator+ zipFileName;
                osdDriverLogger.log(Level.INFO, "Replicated zip file path : {0}", new Object[]{zipFilePath});
                if(fileAccessAPI.isFileExists(zipFilePath)){
                    fileAccessAPI.deleteFile(zipFilePath);
                }
                osdDriverLogger.log(Level.INFO, "Zip file {0} deleted. So removing entry from data base", new Object[]{zipFilePath});                                                
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in removeReplicatedDriverZipFile", e);
        }
    }

    /**
     * Cleans the DriverReplication directory. Files unknown to ZipFileDetails are deleted. Known
     * files created at least a day ago are deleted together with their ZipFileDetails row. Newer
     * known files are kept. Row deletions are saved by one update at the end.
     */
    public void deleteInvalidDriverZipFiles() {
        osdDriverLogger.log(Level.INFO, "Start : Deleting zip files which created one day before");
        try {
            String driverReplicationPath = new File(getHTTPRepoAbsPathForRoReplication()).getCanonicalPath();
            File driverReplicationFolder = new File(driverReplicationPath);
            File[] listOfZipFiles = driverReplicationFolder.listFiles();
            if (listOfZipFiles.length == 0) {
                return;
            }
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
            // All zip rows are loaded once and each file is looked up in memory.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            DataObject zipFileDO = SyMUtil.getPersistence().get(selectQuery);
            List zipFileNameList = new ArrayList();
            if (zipFileDO != null && !zipFileDO.isEmpty()) {
                zipFileNameList = DBUtil.getColumnValuesAsList(zipFileDO.getRows("ZipFileDetails"), "ZIP_FILE_NAME");
            }
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            for (File file : listOfZipFiles) {
                String fileName = file.getName();
                Boolean deleteZipFile = Boolean.FALSE;
                osdDriverLogger.log(Level.INFO, "Zip File Name : {0}", new Object[]{fileName});
                if (zipFileNameList.contains(fileName)) {
                    Criteria filter = new Criteria(Column.getColumn("ZipFileDetails", "ZIP_FILE_NAME"), fileName, QueryConstants.EQUAL);
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms; a zip created 30 hours ago passes
                    // LESS_EQUAL and is removed, one created 5 hours ago is kept.
                    Long oneDayBefore = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                    filter = filter.and(new Criteria(Column.getColumn("ZipFileDetails", "CREATED_TIME"), oneDayBefore, QueryConstants.LESS_EQUAL));
                    Row oldZipFileRow = zipFileDO.getRow("ZipFileDetails", filter);
                    if (oldZipFileRow != null) {
                        deleteZipFile = Boolean.TRUE;
                        // Deleting the row from zipFileDO only marks it; the update after the loop
                        // applies it.
                        zipFileDO.deleteRow(oldZipFileRow);
                    }
                } else {
                    deleteZipFile = Boolean.TRUE;
                }
                if (deleteZipFile) {
                    String zipFilePath = new File(getHTTPRepoAbsPathForRoReplication()).getCanonicalPath() + File.separator + fileName;
                    if (fileAccessAPI.isFileExists(zipFilePath)) {
                        fileAccessAPI.deleteFile(zipFilePath);
                        osdDriverLogger.log(Level.INFO, "zip file {0} is deleted", new Object[]{fileName});
                    }
                }
            }
            // Saves all row removals at once; if an exception interrupts the loop none are saved,
            // though files already deleted stay deleted.
            SyMUtil.getPersistence().update(zipFileDO);
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in deleteInvalidDriverZipFiles", e);
        }
        osdDriverLogger.log(Level.INFO, "End : Deleting zip files which created one day before");
    }

    /**
     * For every customer, deletes files in the scannedDrivers folder whose name before the last
     * dot is a millisecond timestamp older than one day. A name without a dot is skipped. A file
     * is deleted only if checkClientDir accepts its path.
     */
    public void scannedDriverJSONCleanup() {
        osdDriverLogger.log(Level.INFO, "OSD Driver Scanned Json File deletion starts...");
        try {
            Long[] customerArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            if (customerArray != null) {
                for (Long customerID : customerArray) {
                    String scannedJSONFolderPath = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator
                            + "scannedDrivers";
                    File scannedFolder = new File(scannedJSONFolderPath);
                    File[] listOFFiles = scannedFolder.listFiles();
                    if (listOFFiles == null || listOFFiles.length == 0) {
                        continue;
                    }
                    for (File file : listOFFiles) {
                        String fileName = file.getName();
                        // Example: "1000.json" gives stem "1000", far older than a day, so that
                        // file is deleted.
                        String timeStampInFilename = fileName.lastIndexOf(".") != -1 ? fileName.substring(0, fileName.lastIndexOf(".")) : "";
                        if (!timeStampInFilename.isEmpty()) {
                            Long fileTimeStamp = Long.valueOf(timeStampInFilename);
                            Long oneDayBefore = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                            if (fileTimeStamp < oneDayBefore) {
                                if (OSDUtil.getInstance().checkClientDir(scannedJSONFolderPath + File.separator + fileName)) {
                                    File fileToDelete = new File(scannedFolder + File.separator + fileName);
                                    if (ApiFactoryProvider.getFileAccessAPI().deleteFile(fileToDelete.getCanonicalPath())) {
                                        osdDriverLogger.log(Level.INFO, "{0} scanned driver json file deleted...", fileName);
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                osdDriverLogger.log(Level.INFO, "No customers found. Hence skipping scannedDriverJSONCleanup");
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.INFO, "Exception occurred while deleting invalid/old scanned files", e);
        }
    }

    /**
     * Applies a migration report to its DriverMigrationStatus row: error codes always, then
     * remarks, completion time and repository remarks by status. Failure and success both remove
     * the migration request from DriverScanRequest.json, and success also queues a type-1 scan of
     * the destination repository. In-progress refreshes LAST_UPDATED_TIME, which
     * checkAndUpdateDriverMigration uses for its timeouts. Any exception, including a missing key,
     * is logged and the row is not saved.
     */
    public void updateDriverMigrationTask(JSONObject driverMigrationStatus) {
        try {          
            int status = driverMigrationStatus.getInt("STATUS");
            Long driverMigrationID = driverMigrationStatus.getLong("DRIVER_MIGRATION_ID");
            Long srcRepositoryID = driverMigrationStatus.getLong("SOURCE_REPOSITORY_ID");
            Long destinationRepositoryID = driverMigrationStatus.getLong("DESTINATION_REPOSITORY_ID");
            Long remoteOfficeID = driverMigrationStatus.getLong("REMOTE_OFFICE_ID");
            osdDriverLogger.log(Level.INFO, "Received driver migration status {0}", new Object[]{getStatus(status)});
            Criteria filter = new Criteria(Column.getColumn("DriverMigrationStatus", "DRIVER_MIGRATION_STATUS_ID"), driverMigrationID, QueryConstants.EQUAL);
            DataObject driverMigrationDO = SyMUtil.getPersistence().get("DriverMigrationStatus", filter);
            driverMigrationDO.set("DriverMigrationStatus", "STATUS", status);
            driverMigrationDO.set("DriverMigrationStatus", "INTERNAL_ERROR_CODE", driverMigrationStatus.getLong("INTERNAL_ERROR_CODE"));
            driverMigrationDO.set("DriverMigrationStatus", "EXTERNAL_ERROR_CODE", driverMigrationStatus.getLong("SYSTEM_ERROR_CODE"));
            if(status == OSDDriverRemoteRepositoryUtil.STATUS_FAILED){
                Long repositoryID = destinationRepositoryID;
                String remarks = "";
                // A zero ID in the report picks the remarks. Source set and destination 0: the
                // source gets "share not available" and the stored destination share gets
                // "migration failed". Source 0 and destination set: the destination gets "share
                // not available". Otherwise the office's message is used if it has one.
                if(!srcRepositoryID.equals(0L) && destinationRepositoryID.equals(0L)){
                    repositoryID = srcRepositoryID;
                    remarks = I18N.getMsg("osd.repository.share.SHARE_NOT_AVAILABLE");
                    updateDriverRepositoryRemarks(Long.parseLong(driverMigrationDO.getFirstValue("DriverMigrationStatus", "DESTINATION_SHARE_REPOSITORY_ID").toString()),null, I18N.getMsg("osd.repository.driver.MIGRATION_FAILED"));
                }
                else if(srcRepositoryID.equals(0L) && !destinationRepositoryID.equals(0L)){
                    remarks = I18N.getMsg("osd.repository.share.SHARE_NOT_AVAILABLE");
                }
                else {
                    if(driverMigrationStatus.getString("OSD_STATUS_MSG") != null && !driverMigrationStatus.getString("OSD_STATUS_MSG").isEmpty()) {
                        remarks = driverMigrationStatus.getString("OSD_STATUS_MSG");                        
                        osdDriverLogger.log(Level.WARNING, "Driver replication failed : {0}", driverMigrationStatus.getString("OSD_STATUS_MSG"));
                    }
                }
                // With both IDs non-zero and no message, the destination's remarks become an empty
                // string.
                updateDriverRepositoryRemarks(repositoryID,null, remarks);
                driverMigrationDO.set("DriverMigrationStatus", "COMPLETED_TIME", System.currentTimeMillis());
                driverMigrationDO.set("DriverMigrationStatus", "REMARKS",remarks);
                // Clears the migration entry so the next rewrite of the request file does not send
                // it again.
                removeDriverMigrationRequest(remoteOfficeID);
            } else if (status == OSDDriverRemoteRepositoryUtil.STATUS_SUCCESS) {
                driverMigrationDO.set("DriverMigrationStatus", "COMPLETED_TIME", System.currentTimeMillis());
                driverMigrationDO.set("DriverMigrationStatus", "REMARKS", I18N.getMsg("osd.repository.driver.MIGRATION_COMPLETED"));
                updateDriverRepositoryRemarks(destinationRepositoryID,null, I18N.getMsg("osd.repository.driver.MIGRATION_COMPLETED"));
                List<Long> driverRepoToScanIDs = new ArrayList<Long>();
                driverRepoToScanIDs.add(destinationRepositoryID);
                // The migration entry is removed before the scan is queued, so the rewritten
                // request file carries only the scan.
                removeDriverMigrationRequest(remoteOfficeID);
                saveDriverScanRequest(remoteOfficeID, driverRepoToScanIDs, 1);
                osdDriverLogger.log(Level.WARNING, "Driver replication completed successfully : {0}", driverMigrationStatus.getString("OSD_STATUS_MSG"));
            } else if (status == OSDDriverRemoteRepositoryUtil.STATUS_IN_PROGRESS) {               
                driverMigrationDO.set("DriverMigrationStatus", "REMARKS", I18N.getMsg("osd.repository.driver.MIGRATION_INPROGRESS"));
                // LAST_UPDATED_TIME is refreshed only here; the 60-minute in-progress timeout
                // counts from it.
                driverMigrationDO.set("DriverMigrationStatus", "LAST_UPDATED_TIME", System.currentTimeMillis());
                updateDriverRepositoryRemarks(destinationRepositoryID,null, I18N.getMsg("osd.repository.driver.MIGRATION_INPROGRESS"));
            }
            SyMUtil.getPersistence().update(driverMigrationDO);

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred in updateDriverMigrationTask...", e);
        }
    }

    /**
     * Sets REMARKS and, when scanStatus is not null, SCAN_STATUS of one share repository. An
     * unknown ID changes nothing, and errors are logged.
     */
    public void updateDriverRepositoryRemarks(Long repositoryID, Integer scanStatus, 
                                                String remarks) {
        try {
            // update the share repository remarks and, if given, the scan status
            Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(repoCriteria);
            if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
                if (scanStatus != null) {
                    shareRepoDO.set("ShareRepository", "SCAN_STATUS",scanStatus);
                }
                shareRepoDO.set("ShareRepository", "REMARKS",remarks);
                SyMUtil.getPersistence().update(shareRepoDO);
            }
        }
        catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred in updateDriverRepositoryRemarks",e);
        }
    }
    
    /**
     * Serves requests parked for the office whose replication has finished (status 1 or 2). For
     * each one it reloads the saved request JSON and the deployment's device data, sends the
     * drivers, then deletes the file and the request-map row. With no such request and a timeStamp
     * other than -1, a status response is sent with that timestamp as its first argument.
     */
    public void processRemoteOfficeDriverRequest(Long remoteOfficeId,Long timeStamp){
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
            selectQuery.addJoin(new Join("DriverReplicationStatus", "DriverReqClientIDMap", new String[]{"CLIENT_ID"}, new String[]{"DEPLOYMENT_TIME_STAMP"}, Join.INNER_JOIN));
            Criteria filter = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            // Only finished replications; requests still at -1 or 0 stay parked for a later scan.
            filter = filter.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[]{STATUS_SUCCESS, STATUS_FAILED}, QueryConstants.IN));
            selectQuery.setCriteria(filter);
            selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQ_CLIENT_MAP_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "CLIENT_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DRIVER_REQUEST_FILE_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap", "DEPLOYMENT_TIME_STAMP"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReplicationStatus", "MACHINE_ID"));
            selectQuery.addSelectColumn(Column.getColumn("DriverReplicationStatus", "CLIENT_ID"));
            DataObject driverRequestDo = SyMUtil.getPersistence().get(selectQuery);
            
            if(driverRequestDo.isEmpty()){
                osdDriverLogger.log(Level.INFO, "No driver request found for remote office {0}", new Object[]{remoteOfficeId});
                if(!timeStamp.equals(-1L)){
                    OSDAgentUtil.getInstance().sendOSDStatusResponseJSON(timeStamp, "OSDA", 0);
                }
                return;
            }
            Iterator driverRequestItr = driverRequestDo.getRows("DriverReqClientIDMap") ;
            // Rows are removed from a clone while the original is iterated, so deleting does not
            // disturb driverRequestDo's iterator; the clone's update then removes them from the
            // database.
            DataObject driverRequestDoClone = (DataObject) driverRequestDo.clone() ;
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "DriverRequestJSON" ;
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            while(driverRequestItr.hasNext()){
                Row driverRequestDetails = (Row) driverRequestItr.next() ;
                long deploymentTimeStamp = Long.parseLong(driverRequestDetails.get("DEPLOYMENT_TIME_STAMP").toString());
                Criteria driverReplicationRowCriteria = new Criteria(Column.getColumn("DriverReplicationStatus","CLIENT_ID"),deploymentTimeStamp,QueryConstants.EQUAL) ;
                // The status row is matched through the request TIMESTAMP stored in its CLIENT_ID.
                Row driverReplicationDetailsRow = driverRequestDo.getRow("DriverReplicationStatus", driverReplicationRowCriteria);
                Long clientId = (Long) driverRequestDetails.get("CLIENT_ID");
                osdDriverLogger.log(Level.INFO, "Processing driver request from client {0} from remote office {1}", new Object[]{clientId, remoteOfficeId});
                String macAddress = OSDUtil.getInstance().getMACAddressFromMachineId(Long.parseLong(driverReplicationDetailsRow.get("MACHINE_ID").toString()));
                // The deployment ID is looked up from the request timestamp and the machine's MAC
                // address.
                long deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(deploymentTimeStamp, macAddress, null, null);
                String driverRequestFileName = folderPath+ File.separator + driverRequestDetails.get("DRIVER_REQUEST_FILE_NAME");
                File requestJson = new File(driverRequestFileName);
                
                if (fileAccessAPI.isFileExists(driverRequestFileName) &&  OSDUtil.getInstance().checkClientDir(driverRequestFileName)) {
                    Map<String, Object> driverRequest = OSDUtil.getInstance().getJSONFromFile(driverRequestFileName).toMap();
                    Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                    DataObject deviceDetailsDO = OSDDriverLibraryUtil.getInstance().getDeviceDetailsWithDriversDO(deploymentIDCriteria);
                    // Full Manufacturer, DeviceInstancePath and HardwareIDList tables are merged
                    // into the device data before it goes to frameAndSendDriversToAgent.
                    deviceDetailsDO.merge(SyMUtil.getPersistence().get("Manufacturer", (Criteria)null));
                    deviceDetailsDO.merge(SyMUtil.getPersistence().get("DeviceInstancePath", (Criteria)null));
                    deviceDetailsDO.merge(SyMUtil.getPersistence().get("HardwareIDList", (Criteria)null));                    
                    // A connected websocket for the client is enough; otherwise a timeStamp other
                    // than -1 still lets the drivers be sent.
                    if (ImageCreationClientManager.isClientAvailable(clientId)) {
                        OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientId, remoteOfficeId, deploymentID, true);
                        osdDriverLogger.log(Level.INFO, "Successfully Processed driver request from client {0} from remote office {1}", new Object[]{clientId, remoteOfficeId});
                    }
                    else if(!timeStamp.equals(-1L))
                    {
                        osdDriverLogger.log(Level.INFO, "send using timeStamp : "+timeStamp);
                        OSDDriverLibraryUtil.getInstance().frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientId, remoteOfficeId, deploymentID, true);
                        osdDriverLogger.log(Level.INFO, "Successfully Processed driver request from client {0} from remote office {1}", new Object[]{clientId, remoteOfficeId});
                    } 
                    else {
                        osdDriverLogger.log(Level.WARNING, "Driver request from client {0} from remote office {1} cannot be processed as websocket was not available in the server: {2}", new Object[]{clientId, remoteOfficeId, requestJson});
                    }
                    // The request file is deleted whether or not the drivers were sent.
                    fileAccessAPI.deleteFile(requestJson.toString());  //remove the json file, after processing
                } else {
                    osdDriverLogger.log(Level.WARNING, "Driver request from client {0} from remote office {1} cannot be processed as websocket was not available in the server: {2}", new Object[]{clientId, remoteOfficeId, requestJson});
                }
                // The map row is removed even when the file was missing, so each parked request is
                // attempted once here.
                driverRequestDoClone.deleteRow(driverRequestDetails);   
            }
            SyMUtil.getPersistence().update(driverRequestDoClone);
        }catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception while processing remote office driver requests...", e);
        }  
    }
    
    /**
     * For each distinct office, keeps only the requested repository IDs that belong to it and
     * saves a scan request. Example: offices [7, 7, 9] and requested repos [1, 2]; if office 7
     * owns [1, 3] it gets a scan of [1] once, and office 9 with no match gets an empty list.
     */
    public void initiateRemoteOfficeDriverScanRequest(List<Long> remoteOfficeIDs, List<Long> roDriverRepoID, int driverScanType){
        try {
            Set<Long> roIDs = new HashSet<Long>(remoteOfficeIDs); // Unique remote offices
            for (Long remoteOfficeID : roIDs) {
            	List<Long> driverRepositoriesID = OSDDriverRemoteRepositoryUtil.getInstance().getDriverRepositoriesOfRemoteOffice(remoteOfficeID);
                List<Long> driverRepoIDsToScan = new ArrayList<Long>();
                for(Long driverRepoID : driverRepositoriesID){
                    if(roDriverRepoID.contains(driverRepoID)){
                        driverRepoIDsToScan.add(driverRepoID);
                    }
                }
                saveDriverScanRequest(remoteOfficeID, driverRepoIDsToScan, driverScanType);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in initiate Remote Office Driver Scan Request ", e);
        }
    }
    
    /**
     * Marks each repository with scan status -1 and the "scan initiated" remark, starts the
     * timeout scheduler with event type 3, appends repository IDs already pending in
     * DriverScanRequest.json, and rewrites the file. Errors are logged.
     */
    public void saveDriverScanRequest(Long remoteOfficeID, List<Long> driverRepoIDsToScan, int driverScanType){
        try {
            String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String driverScanRequestPathFile = roDir + File.separator + "DriverScanRequest.json";
            driverRepoIDsToScan = (driverRepoIDsToScan == null)? new ArrayList<Long>():driverRepoIDsToScan;
            for(Long driverRepoID : driverRepoIDsToScan){
                OSDDriverRemoteRepositoryUtil.getInstance().updateDriverRepositoryRemarks(driverRepoID, -1, I18N.getMsg("osd.repository.driver.INITIATED_DRIVER_REPO_SCAN"));
            }
            int eventType = 3;
            // The scheduler receives the list before the IDs already pending in the file are
            // appended to it.
            OSDUtil.getInstance().invokeEventTimeoutScheduler(driverRepoIDsToScan, eventType);
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverScanRequestPathFile)) {

                JSONObject driverScanRequestJSON = OSDUtil.getInstance().getJSONFromFile(driverScanRequestPathFile);
                JSONArray driverScanArray = (driverScanRequestJSON.optJSONArray("DriverScanRequest") != null) ? driverScanRequestJSON.getJSONArray("DriverScanRequest") : new JSONArray();
                for (int i = 0; i < driverScanArray.length(); i++) {
                    JSONObject shareRepoDetails = driverScanArray.getJSONObject(i);
                    if(shareRepoDetails != null){
                        // The merge skips duplicates and keeps order; for example new [4] with
                        // pending [2, 4] gives [4, 2].
                        if (!driverRepoIDsToScan.contains(shareRepoDetails.getLong("SHARE_REPOSITORY_ID"))) {
                            driverRepoIDsToScan.add(shareRepoDetails.getLong("SHARE_REPOSITORY_ID"));
                        }
                    }                   
                }
            }
            osdDriverLogger.log(Level.INFO, "Updating repo id's in driver scan request {0}",new Object[]{driverRepoIDsToScan});
            saveDriverScanAndMigrateRequest(remoteOfficeID, driverRepoIDsToScan,null,driverScanType);
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in saveDriverScanRequest ", e);
        }
    }

    /**
     * Rewrites DriverScanRequest.json for an office from scratch, then triggers replication for
     * the office. Synchronized on the shared instance, so callers of this method cannot interleave
     * their read of the old file with another's write. Scan entries, scan type and
     * LAST_SERVER_DB_TIMESTAMP are written only when the list is non-empty. The migration entry is
     * the given one, or else the one kept from the old file.
     */
    public synchronized void saveDriverScanAndMigrateRequest(Long remoteOfficeID, List<Long> driverRepoIDsToScan, Map<String, Long> migrateRepoDetails, int driverScanType){
        try {
            JSONObject driverRequestJSON = new JSONObject();
            JSONObject driverMigrationDetails = new JSONObject();
            String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String driverScanRequestPathFile = roDir + File.separator + "DriverScanRequest.json";
            driverRepoIDsToScan = (driverRepoIDsToScan == null)? new ArrayList<Long>():driverRepoIDsToScan;
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverScanRequestPathFile)) {
                JSONObject driverScanRequestJSON = OSDUtil.getInstance().getJSONFromFile(driverScanRequestPathFile);
                driverMigrationDetails = (driverScanRequestJSON.optJSONObject("DriverMigrationRequest") != null) ? driverScanRequestJSON.getJSONObject("DriverMigrationRequest") : new JSONObject();
            }
            if (driverRepoIDsToScan != null && !driverRepoIDsToScan.isEmpty()) {
                // LAST_SERVER_DB_TIMESTAMP from the existing file carries over into the new
                // request, or -1 when there is none.
                Long lastScannedTimeStamp = getLastUpdatedScannedTimeStamp(remoteOfficeID);
                driverRequestJSON = getRODriverRepoJSONForScan(driverRepoIDsToScan,driverScanType,lastScannedTimeStamp);
                osdDriverLogger.log(Level.INFO, "Driver Scan Request JSON. roID : {0} Repo ID : {1}", new Object[]{remoteOfficeID, driverRepoIDsToScan.toString()});
            }
            if (migrateRepoDetails != null && !migrateRepoDetails.isEmpty()) {
                driverRequestJSON.put("DriverMigrationRequest", migrateRepoDetails);
            } 
            else if(driverMigrationDetails != null && driverMigrationDetails.has("SOURCE_REPOSITORY_ID") && driverMigrationDetails.has("DESTINATION_REPOSITORY_ID")){
                driverRequestJSON.put("DriverMigrationRequest", driverMigrationDetails);
            }
            osdDriverLogger.log(Level.INFO, "driverScanAndMigrationEntries : {0}", driverRequestJSON.toString());
            OSDUtil.getInstance().writeJSONToFile(roDir, "DriverScanRequest.json", driverRequestJSON.toString());
            // The current time becomes the office's DriverReplicationTimestamp, not a scan or
            // request timestamp.
            invokeNSForRemoeOfficeReplication(remoteOfficeID, System.currentTimeMillis());
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in saveDriverScanAndMigrateRequest ", e);
        }
    }
    
    /**
     * Example: IDs [3, 8], type 1 and timestamp 500 give
     * {"DRIVER_SCAN_TYPE":1,"LAST_SERVER_DB_TIMESTAMP":500,"DriverScanRequest":[{"SHARE_REPOSITORY_ID":3},{"SHARE_REPOSITORY_ID":8}]}.
     */
    private JSONObject getRODriverRepoJSONForScan(List<Long> roDriverRepoID,int driverScanType,Long lastScannedTimeStamp) throws Exception {
        JSONObject driverScanJSON = new JSONObject();
        JSONArray driverRepoArray = new JSONArray();
        if (roDriverRepoID != null && !roDriverRepoID.isEmpty()) {
            for (Long driverRepoID : roDriverRepoID) {
                driverRepoArray.put(new JSONObject().put("SHARE_REPOSITORY_ID", driverRepoID));
            }
        } 
        driverScanJSON.put("DRIVER_SCAN_TYPE", driverScanType);
        driverScanJSON.put("LAST_SERVER_DB_TIMESTAMP", lastScannedTimeStamp);
        driverScanJSON.put("DriverScanRequest", driverRepoArray);
        return driverScanJSON;
    }
    
    /**
     * After a scan, keeps in the pending request only the repositories the scan did not cover,
     * rewrites the file with scan type 1 and re-arms the timeout for those. Example: pending [1,
     * 2, 3] and scanned {2} leave [1, 3]; if all were scanned, the rewritten file holds no scan
     * list. Nothing happens for a null or empty set or a missing file.
     */
    public void processRemoteOfficeDriverScanRequest(Long remoteOfficeID, Set<Long> driverRepositoryIDs){
        try {
            if (driverRepositoryIDs != null && !driverRepositoryIDs.isEmpty()) {
                List<Long> unScannedDriverRepoIDs = new ArrayList<Long>();
                String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
                String driverScanRequestPathFile = roDir + File.separator + "DriverScanRequest.json";
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverScanRequestPathFile)) {
                    JSONObject driverScanRequestJSON = OSDUtil.getInstance().getJSONFromFile(driverScanRequestPathFile);
                    JSONArray driverRepoDetailsArray = (driverScanRequestJSON.optJSONArray("DriverScanRequest") != null) ? driverScanRequestJSON.getJSONArray("DriverScanRequest") : new JSONArray();
                    for (int i = 0; i < driverRepoDetailsArray.length(); i++) {
                        JSONObject shareRepoDetails = driverRepoDetailsArray.getJSONObject(i);
                        if(shareRepoDetails != null){
                            if(!driverRepositoryIDs.contains(shareRepoDetails.getLong("SHARE_REPOSITORY_ID"))){
                                unScannedDriverRepoIDs.add(shareRepoDetails.getLong("SHARE_REPOSITORY_ID"));
                            }
                        }                   
                    }
                    osdDriverLogger.log(Level.INFO, "AfterRODriverScan : updating the driver scan request (Unscanned Repo IDs) : {0}", new Object[]{unScannedDriverRepoIDs});
                    saveDriverScanAndMigrateRequest(remoteOfficeID, unScannedDriverRepoIDs,null, 1);                    
                    OSDUtil.getInstance().invokeEventTimeoutScheduler(unScannedDriverRepoIDs, 3);
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in processRemoteOfficeDriverScanRequest ", e);
        }
    }
    
    /**
     * Returns the stored LAST_SERVER_DB_TIMESTAMP, or -1 when the file is missing, the value is
     * absent or not positive, or reading fails.
     */
    private Long getLastUpdatedScannedTimeStamp(Long remoteOfficeID) {
        Long timeStamp = -1L;
        try {
            String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String driverScanRequestPathFile = roDir + File.separator + "DriverScanRequest.json";
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverScanRequestPathFile)) {
                JSONObject driverScanRequestJSON = OSDUtil.getInstance().getJSONFromFile(driverScanRequestPathFile);
                timeStamp = (driverScanRequestJSON.optLong("LAST_SERVER_DB_TIMESTAMP") > 0) ? driverScanRequestJSON.getLong("LAST_SERVER_DB_TIMESTAMP") : -1L;
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in getLastUpdatedScannedTimeStamp ", e);
        }
        return timeStamp;
    }

    /**
     * Stores the newest driver timestamp from a scan in DriverScanRequest.json, keeping the
     * pending scan list and the migration entry. Without a file, a new one with only the type and
     * timestamp is created. A null or non-positive timestamp, such as the -1 from a scan without
     * driver details, leaves the file untouched.
     */
    public void updateLastServerDBTimeStamp(Long remoteOfficeID, Long timeStamp) {
        try {
            if (timeStamp != null && timeStamp > 0) {
                String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
                String driverScanRequestPathFile = roDir + File.separator + "DriverScanRequest.json";
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverScanRequestPathFile)) {
                    JSONObject driverScanRequestJSON = OSDUtil.getInstance().getJSONFromFile(driverScanRequestPathFile);
                    // A missing scan list stays missing instead of becoming an empty array.
                    JSONArray driverRepoDetailsArray = (driverScanRequestJSON.optJSONArray("DriverScanRequest") != null) ? driverScanRequestJSON.getJSONArray("DriverScanRequest") :null ;
                    JSONObject driverScanReq = new JSONObject();
                    if(driverRepoDetailsArray != null){
                        driverScanReq.put("DriverScanRequest",driverRepoDetailsArray);
                    }
                    driverScanReq.put("LAST_SERVER_DB_TIMESTAMP", timeStamp);
                    // Writing the timestamp also resets scan type to 1 and keeps any stored
                    // migration request.
                    driverScanReq.put("DRIVER_SCAN_TYPE", 1);
                    JSONObject driverMigrationDetails = driverScanRequestJSON.optJSONObject("DriverMigrationRequest");
                    if (driverMigrationDetails != null) {
                        driverScanReq.put("DriverMigrationRequest", driverMigrationDetails);
                    }
                    OSDUtil.getInstance().writeJSONToFile(roDir, "DriverScanRequest.json", driverScanReq.toString());
                } else {
                    JSONObject driverScanObject = new JSONObject();
                    driverScanObject.put("DRIVER_SCAN_TYPE", 1);
                    driverScanObject.put("LAST_SERVER_DB_TIMESTAMP", timeStamp);
                    OSDUtil.getInstance().writeJSONToFile(roDir, "DriverScanRequest.json", driverScanObject.toString());
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.INFO, "Exception in updateLastServerDBTimeStamp ", e);
        }
    }

    /**
     * Rewrites the file with only the pending scan list, dropping the migration entry together
     * with the scan type and LAST_SERVER_DB_TIMESTAMP.
     */
    private void removeDriverMigrationRequest(Long remoteOfficeID) {
        try {
            String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String driverScanRequestPathFile = roDir + File.separator + "DriverScanRequest.json";
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(driverScanRequestPathFile)) {
                JSONObject driverRequestJSON = new JSONObject();
                JSONObject driverScanRequestJSON = OSDUtil.getInstance().getJSONFromFile(driverScanRequestPathFile);
                JSONArray driverScanArray = (driverScanRequestJSON.optJSONArray("DriverScanRequest") != null) ? driverScanRequestJSON.getJSONArray("DriverScanRequest") : new JSONArray();
                driverRequestJSON.put("DriverScanRequest", driverScanArray);
                OSDUtil.getInstance().writeJSONToFile(roDir, "DriverScanRequest.json", driverRequestJSON.toString());
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in removeDriverMigrationRequest ", e);
        }
    }

    /**
     * Timeout check for scans: each listed repository whose LAST_SCANNED_TIME is more than 15
     * minutes (900,000 ms) old gets scan status 0 and the timeout remark. It returns TRUE in every
     * case, even after an error.
     */
    public Boolean checkAndUpdateUnScannedDriverRepository(List<Long> driverRepoIDs) {
        try {
            DataObject shareRepoDO = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepoIDs.toArray(), QueryConstants.IN));
            if (shareRepoDO != null && !shareRepoDO.isEmpty()) {
                Iterator<Row> shareRepoRows = shareRepoDO.getRows("ShareRepository");
                while (shareRepoRows.hasNext()) {
                    Row shareRepoRow = shareRepoRows.next();
                    Long shareRepoID = Long.valueOf(shareRepoRow.get("SHARE_REPOSITORY_ID").toString());
                    if (shareRepoRow != null && Long.parseLong(shareRepoRow.get("LAST_SCANNED_TIME").toString()) < System.currentTimeMillis() - 15 * 60 * 1000) {
                        getInstance().updateDriverRepositoryRemarks(shareRepoID, 0, I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_TIMEOUT"));
                    }
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in checkAndUpdateUnScannedDriverRepository ", e);
        }
        return Boolean.TRUE;
    }
    /**
     * Timeout check for migrations in status -1 or 0 that touch the listed repositories. A row
     * times out when it has stayed -1 for more than 15 minutes or 0 for more than 60 minutes since
     * LAST_UPDATED_TIME. It is then set to 3 with the timeout remark key, and both repositories
     * get the localized timeout remark. Returns false if any row is still within its window,
     * otherwise true, including when no row matches or an error occurs.
     */
    public Boolean checkAndUpdateDriverMigration(List<Long> driverRepoIDs) {
        Boolean isDriverMigrationTerminated = Boolean.TRUE;
        try {
            Criteria migrationCriteria = new Criteria(Column.getColumn("DriverMigrationStatus", "SOURCE_SHARE_REPOSITORY_ID"), driverRepoIDs.toArray(), QueryConstants.IN);
            migrationCriteria = migrationCriteria.or(new Criteria(Column.getColumn("DriverMigrationStatus", "DESTINATION_SHARE_REPOSITORY_ID"), driverRepoIDs.toArray(), QueryConstants.IN));
            migrationCriteria = migrationCriteria.and(new Criteria(Column.getColumn("DriverMigrationStatus", "STATUS"), new int[] { -1, 0 }, QueryConstants.IN));
            DataObject migrationDO = SyMUtil.getPersistence().get("DriverMigrationStatus", migrationCriteria);
            if (migrationDO != null && !migrationDO.isEmpty()) {
                Iterator<Row> shareRepoRows = migrationDO.getRows("DriverMigrationStatus");
                while (shareRepoRows.hasNext()) {
                    Row shareRepoRow = shareRepoRows.next();
                    if (shareRepoRow != null) {
                        Long srcRepoID = Long.valueOf(shareRepoRow.get("SOURCE_SHARE_REPOSITORY_ID").toString());
                        Long desRepoID = Long.valueOf(shareRepoRow.get("DESTINATION_SHARE_REPOSITORY_ID").toString());
                        Long lastUpdateTime = Long.valueOf(shareRepoRow.get("LAST_UPDATED_TIME").toString());
                        Integer status = Integer.valueOf(shareRepoRow.get("STATUS").toString());
                        Long duration = System.currentTimeMillis() - lastUpdateTime;
                        // Example: status 0 updated 70 minutes ago fails the inner test and times
                        // out; status 0 updated 20 minutes ago continues; status -1 updated 20
                        // minutes ago fails the outer test and times out.
                        if (status != -1 || duration <= 15 * 60 * 1000) {
                            if (status != 0 || duration <= 60 * 60 * 1000) {
                                isDriverMigrationTerminated = false;
                                continue;
                            }
                        }
                        shareRepoRow.set("STATUS", 3);
                        // REMARKS stores the message key here, while the repository remarks below
                        // get the localized text.
                        shareRepoRow.set("REMARKS","osd.repository.driver.DRIVER_REPO_MIGRATION_TIMEOUT");
                        migrationDO.updateRow(shareRepoRow);
                        // The whole migration data object is written once for each row that times
                        // out.
                        SyMUtil.getPersistence().update(migrationDO);
                        getInstance().updateDriverRepositoryRemarks(srcRepoID,null, I18N.getMsg("osd.repository.driver.DRIVER_REPO_MIGRATION_TIMEOUT"));
                        getInstance().updateDriverRepositoryRemarks(desRepoID,null, I18N.getMsg("osd.repository.driver.DRIVER_REPO_MIGRATION_TIMEOUT"));
                    }
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in checkAndUpdateDriverMigration ", e);
        }
        return isDriverMigrationTerminated;
    }
    
    /**
     * Prunes DriverMetadata.json after a scan. A zip entry is dropped when its zip has a status
     * other than -1 or 0 and its folder still maps, through HardwareTargetOSMapping, to a
     * repository linked to a branch office; every other entry is kept. The file is rewritten even
     * when nothing was dropped.
     */
    private void removeZipDetailsFromDriverMetaDataJSON(Long remoteOfficeID) {
        try {
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String metaDataFileName = folderPath + File.separator + "DriverMetadata.json";
            if (ApiFactoryProvider.getFileAccessAPI().isFileExists(metaDataFileName)) {
                JSONObject driverMetaDataJSONObject = OSDUtil.getInstance().getJSONFromFile(metaDataFileName);
                JSONArray driverZipDetails = (JSONArray) driverMetaDataJSONObject.get("DRIVER_ZIP_DETAILS");
                JSONArray zipDetailsArray = new JSONArray();
                for (int index = 0; index < driverZipDetails.length(); index++) {
                    JSONObject jo = driverZipDetails.getJSONObject(index);
                    Long zipDriverID = jo.getLong("DRIVER_ID");
                    SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
                    selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[]{"ZIP_FILE_ID"},
                            new String[]{"ZIP_FILE_ID"},
                            Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[]{"DRIVER_PATH_ID"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "HardwareTargetOSMapping", new String[]{"DRIVER_PATH_ID", "SHARE_REPOSITORY_ID"}, new String[]{"DRIVER_PATH", "LIBRARY_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]{"HARDWARE_ID"}, new String[]{"HARDWARE_ID_LIST_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]{"TARGET_OS_ID"}, new String[]{"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
                    selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileROReplicationStatus", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.INNER_JOIN));
                    Criteria filter = new Criteria(Column.getColumn("ZipFileDetails", "ZIP_FILE_ID"), zipDriverID, QueryConstants.EQUAL);
                    filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), new int[]{OSDDriverRemoteRepositoryUtil.STATUS_NOT_INITIATED, OSDDriverRemoteRepositoryUtil.STATUS_IN_PROGRESS}, QueryConstants.NOT_IN));
                    selectQuery.setCriteria(filter);
                    selectQuery.addSelectColumn(new Column(null, "*"));
                    DataObject zipFileDetailsDo = SyMUtil.getPersistence().get(selectQuery);
                    // containsTable serves as the "any row found" test, since rows of the joined
                    // branch-office table appear only when the query matched.
                    if (!zipFileDetailsDo.containsTable("ShareRepoToBranchOfficeRel")) {
                        zipDetailsArray.put(jo);
                    }
                }
                driverMetaDataJSONObject.put("DRIVER_ZIP_DETAILS", zipDetailsArray);
                OSDUtil.getInstance().writeJSONToFile(folderPath, "DriverMetadata.json", driverMetaDataJSONObject.toString());
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in removeZipDetailsFromDriverMetaDataJSON ", e);
        }
    }
    
    /**
     * Regenerate the meta data json after Post RO Scan completed. 
     * 
     * @param remoteOfficeID 
     */
    public void processPendingZipFileDetails(Long remoteOfficeID) {
        osdDriverLogger.log(Level.INFO, "Processing Zip File details after Post RO Scan progress");
        try {
            // get the latest time stamp of the not initiated driver replications
            DataObject driverRequestDo = getNotInitiatedDriverReplicationDO(remoteOfficeID);
            // Stays -1 until a row is read; a value still negative afterwards is replaced with the
            // current time.
            Long driverReplicationTimeStamp = -1L;
            if (driverRequestDo != null && !driverRequestDo.isEmpty()) {
                Iterator driverReplicationStatusIterator = driverRequestDo.getRows("DriverReplicationStatus");
                while (driverReplicationStatusIterator.hasNext()) {
                    Row driverReplicationStatusRow = (Row) driverReplicationStatusIterator.next();
                    if (driverReplicationStatusRow != null) {
                        Long repTimeStamp = Long.valueOf(driverReplicationStatusRow.get("DRIVER_REPL_TIME_STAMP").toString());
                        if (repTimeStamp > driverReplicationTimeStamp) {
                            driverReplicationTimeStamp = repTimeStamp;
                        }
                    }
                }
                if (driverReplicationTimeStamp < 0) {
                    driverReplicationTimeStamp = System.currentTimeMillis();
                }
                String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator+remoteOfficeID;                
                // Null only when building the JSON threw; metadata with no zip entries is still
                // written and triggers replication.
                JSONObject jsonObject = populateDriverMetaDataJSONForPendingRep(remoteOfficeID,driverReplicationTimeStamp);
                if (jsonObject != null) {
                    OSDUtil.getInstance().writeJSONToFile(remoteOfficeDirectory,"DriverMetadata.json", jsonObject.toString());
                    invokeNSForRemoeOfficeReplication(remoteOfficeID, driverReplicationTimeStamp);
                }
            } else {
                osdDriverLogger.log(Level.INFO, "After Post RO Scan Progress, There is no pending driver replication");
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occured while processing processPendingZipFileDetails ", e);
        }
    }
    
    /**
     * Loads zips still at status -1 for this office whose LAST_UPDATE_TIME is within the last
     * three hours (10,800,000 ms) and whose folder still maps to a branch-office repository, then
     * builds the metadata from them with repTimeStamp as CREATED_TIME. Returns null on error.
     */
    private JSONObject populateDriverMetaDataJSONForPendingRep(Long remoteOfficeID, Long repTimeStamp){
        try {
            //SELECT * FROM `ZipFileDetails` INNER JOIN `ZipFileDriverFolderRel` ON `ZipFileDetails`.`ZIP_FILE_ID`=`ZipFileDriverFolderRel`.`ZIP_FILE_ID` INNER JOIN `DriverLibraryPath` ON `ZipFileDriverFolderRel`.`DRIVER_PATH_ID`= `DriverLibraryPath`.`DRIVER_LIBRARY_PATH_ID` INNER JOIN `HardwareTargetOSMapping` ON ( `ZipFileDriverFolderRel`.`DRIVER_PATH_ID` = `HardwareTargetOSMapping`.`DRIVER_PATH`) AND ( `ZipFileDriverFolderRel`.`SHARE_REPOSITORY_ID` = `HardwareTargetOSMapping`.`LIBRARY_ID`) INNER JOIN `ShareRepoToBranchOfficeRel` ON `HardwareTargetOSMapping`.`LIBRARY_ID`=`ShareRepoToBranchOfficeRel`.`SHARE_REPOSITORY_ID` INNER JOIN `HardwareIDList` ON `HardwareTargetOSMapping`.`HARDWARE_ID`=`HardwareIDList`.`HARDWARE_ID_LIST_ID` INNER JOIN `TargetOSVersion` ON `HardwareTargetOSMapping`.`TARGET_OS_ID`=`TargetOSVersion`.`TARGET_OS_VERSION_ID` INNER JOIN `ZipFileROReplicationStatus` ON `ZipFileDetails`.`ZIP_FILE_ID`=`ZipFileROReplicationStatus`.`ZIP_FILE_ID`
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ZipFileDetails"));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileDriverFolderRel", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "DriverLibraryPath", new String[]{"DRIVER_PATH_ID"}, new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ZipFileDriverFolderRel", "HardwareTargetOSMapping", new String[]{"DRIVER_PATH_ID", "SHARE_REPOSITORY_ID"}, new String[]{"DRIVER_PATH", "LIBRARY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]{"HARDWARE_ID"}, new String[]{"HARDWARE_ID_LIST_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]{"TARGET_OS_ID"}, new String[]{"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("ZipFileDetails", "ZipFileROReplicationStatus", new String[]{"ZIP_FILE_ID"}, new String[]{"ZIP_FILE_ID"}, Join.INNER_JOIN));
            Criteria filter =  new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), new int[]{OSDDriverRemoteRepositoryUtil.STATUS_NOT_INITIATED}, QueryConstants.IN);            
            filter = filter.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            filter = filter.and(new Criteria(Column.getColumn("ZipFileDetails", "LAST_UPDATE_TIME"), System.currentTimeMillis()-(3*60*60*1000), QueryConstants.GREATER_THAN));
            selectQuery.setCriteria(filter);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject zipFileDetailsDo = SyMUtil.getPersistence().get(selectQuery);
            if(repTimeStamp < 0){
                repTimeStamp = System.currentTimeMillis();
            }
            return populateDriverMetaData(zipFileDetailsDo, remoteOfficeID, repTimeStamp);
        } catch (Exception e) {
             osdDriverLogger.log(Level.SEVERE, "Exception occured while processing populateDriverMetaDataJSONForPendingRep ", e);
        }
        return null;
    }    
    
    /**
     * Records the timestamp as DriverReplicationTimestamp in the office configuration, then
     * requests an on-demand replication; a start that fails is only logged.
     */
    private void invokeNSForRemoeOfficeReplication(Long remoteOfficeRepoId, Long currentTimeStamp) throws Exception {        
        osdDriverLogger.log(Level.INFO, "Invoking DS for driver replication to remote office: "+remoteOfficeRepoId);
        OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeRepoId, "DriverReplicationTimestamp", currentTimeStamp);
        boolean isReplicationInitiated = DCOSDUtil.getInstance().initiateOnDemandImageReplication(remoteOfficeRepoId);
        if (!isReplicationInitiated) {
            osdDriverLogger.log(Level.WARNING, "Failed to initiate DS for driver replication to remote office: {0}", remoteOfficeRepoId);
        } else {
            osdDriverLogger.log(Level.INFO, "Successfully initiated DS for driver replication to remote office: {0}", remoteOfficeRepoId);
        }
    }

    /**
     * Receives one segment of an office's scan report. Segments numbered up to TOTAL_SEGMENT are
     * saved as files under the scan's TIMESTAMP. When the segment numbered TOTAL_SEGMENT arrives,
     * all saved files are processed. Example: with TOTAL_SEGMENT 3, segments 1 and 2 are only
     * saved and segment 3 triggers processing.
     */
    public void processRemoteOfficeDriverScan(JSONObject jsonObject) throws Exception {
        Long timeStamp = jsonObject.getLong("TIMESTAMP");
        int totalSegemets = jsonObject.getInt("TOTAL_SEGMENT");
        int currentSegement = jsonObject.getInt("CURRENT_SEGMENT");
        Long remoteOfficeId = jsonObject.getLong("REMOTE_OFFICE_ID");
        osdDriverLogger.log(Level.INFO, "Received {0} of {1} driver scan details from remote office {2} with timeStamp : {3}", new Object[]{currentSegement, totalSegemets, remoteOfficeId, timeStamp});
        if (currentSegement <= totalSegemets) {
            writeScanDetailsToLocalServer(jsonObject, timeStamp, currentSegement, remoteOfficeId);
        }
        // The trigger is the segment number, not a count of the files saved so far.
        if (currentSegement == totalSegemets) {
            osdDriverLogger.log(Level.INFO, "Processing driver scan details from remote office " + remoteOfficeId);
            processRemoteOfficeScan(timeStamp, remoteOfficeId);
            osdDriverLogger.log(Level.INFO, "Successfully updated driver scan details from remote office " + remoteOfficeId);
        }
    }

    /**
     * Processes a complete scan: reads the scanned repository IDs from the first file found,
     * applies each file to the office's driver data and deletes it, saves the data and removes the
     * folder. Then, in order, it serves parked driver requests, trims the pending scan list,
     * stores the newest driver timestamp, prunes the metadata and regenerates it for still-pending
     * zips. These follow-ups run even when the folder is missing.
     */
    private void processRemoteOfficeScan(Long timeStamp, Long remoteOfficeId) {
        try {
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "RemoteOfficeScanDetails" + File.separator + remoteOfficeId + File.separator + timeStamp;
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            Set<Long> scannedShareRepoID = new HashSet<Long>();
            Long scannedDriverLatestTimeStamp = -1L;            
            if(fileAccessAPI.isDirectory(folderPath)){
                List driverScanFiles = fileAccessAPI.getAllFilesList(folderPath, null, null);
                osdDriverLogger.log(Level.INFO, "Driver Scan File :: {0}",driverScanFiles.toString());
                if (!driverScanFiles.isEmpty()) {
                    for (Object file : driverScanFiles) {
                        if (fileAccessAPI.isFileExists(file.toString())) {
                            getShareRepoIDFromROScannedFiles(file.toString(), scannedShareRepoID);
                            osdDriverLogger.log(Level.INFO, "Scanned Share Repo {0} ", scannedShareRepoID);
                            // Only the first existing file is read for the repository list; for a
                            // full scan (type 0) that read also deletes those repositories'
                            // existing driver mappings before any file is applied.
                            break;
                        }
                    }                                       
                    osdDriverLogger.log(Level.INFO, "Got all share repository IDs {0} from remote office [ {1} ] scan file", new Object[]{scannedShareRepoID, remoteOfficeId});
                    // One data object holds all driver mappings of the office;
                    // processRemoteOfficeScanDetailsFile edits it and the update after the loop
                    // saves the changes.
                    DataObject  remoteOfficeDriversDO = OSDDriverRemoteRepositoryUtil.getInstance().getCompleteDriverDetailsForRO(remoteOfficeId);                    
                    for(Object file :driverScanFiles){
                        osdDriverLogger.log(Level.INFO, "Going to process file :"+file.toString());                        
                        if (fileAccessAPI.isFileExists(file.toString())) {
                            // Each file's result replaces the previous one, so the timestamp
                            // stored later is the value returned for the last file processed.
                            scannedDriverLatestTimeStamp = OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeScanDetailsFile(file.toString(),remoteOfficeDriversDO,remoteOfficeId);
                            boolean status = fileAccessAPI.deleteFile(file.toString());
                            osdDriverLogger.log(Level.INFO, "File deleted successfully : {0} :: {1} ",new Object[]{status,file.toString()});
                        } else {
                            osdDriverLogger.log(Level.INFO, "File path doesn't exist: {0}", file.toString());
                        }
                    }
                    osdDriverLogger.log(Level.INFO,"After processed the remove drivers List {0}",remoteOfficeDriversDO.size("HardwareTargetOSMapping"));
                    SyMUtil.getPersistence().update(remoteOfficeDriversDO);
                }
                // The folder is removed after processing even if some listed files were already
                // gone.
                fileAccessAPI.deleteDirectory(folderPath);
            } else {
                osdDriverLogger.log(Level.INFO, "Folder path doesn't exist: {0}", folderPath);
            }
            // Parked requests are served after the scan data is saved, so they are matched against
            // the updated mappings.
            processRemoteOfficeDriverRequest(remoteOfficeId,timeStamp);
            processRemoteOfficeDriverScanRequest(remoteOfficeId, scannedShareRepoID);
            // Update the last_server_db_timestamp in the remote folder path DriverScanRequest.json
            OSDDriverRemoteRepositoryUtil.getInstance().updateLastServerDBTimeStamp(remoteOfficeId, scannedDriverLatestTimeStamp);
            removeZipDetailsFromDriverMetaDataJSON(remoteOfficeId);
            processPendingZipFileDetails(remoteOfficeId);
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in process remote office scan details for remote office  :  ", e);
        }
    }     
    /**
     * Applies one scan file. Segment 1 also carries per-repository results. Repositories with
     * errors get the error remark, scan status 0, a fresh LAST_SCANNED_TIME and their mappings
     * deleted. Free sizes are stored, and the other scanned repositories are marked completed.
     * Type 1 files also list removed drivers. Driver details are grouped by repository and written
     * to the database, and the newest driver timestamp seen, or -1, is returned.
     */
    private Long  processRemoteOfficeScanDetailsFile(String filepath, DataObject remoteOfficeDriversDO, Long remoteOfficeID) throws Exception {
        Long scannedDriverLatestTimeStamp = -1L;
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        if (fileAccessAPI.isFileExists(filepath) && fileAccessAPI.isFile(filepath)) {
            JSONObject scanJson = OSDUtil.getInstance().getJSONFromFile(filepath);
            // A missing key gives -1, which matches neither the segment-1 branch nor the type-1
            // branch.
            int currentSegment = (scanJson.has("CURRENT_SEGMENT")) ? scanJson.getInt("CURRENT_SEGMENT") : -1;
            int scanType = (scanJson.has("DRIVER_SCAN_TYPE")) ? scanJson.getInt("DRIVER_SCAN_TYPE") : -1;

            if (currentSegment == 1) {
                JSONArray repoErrorDetails = (scanJson.optJSONArray("REPO_ERROR_DETAILS") != null) ? scanJson.getJSONArray("REPO_ERROR_DETAILS") : new JSONArray();
                Set<Long> deleteDriversRepo = new HashSet<Long>();
                for(int index = 0 ; index < repoErrorDetails.length();index++){
                    JSONObject repoDetails = (JSONObject) repoErrorDetails.get(index);
                    Long shareRepoID = repoDetails.getLong("SHARE_REPOSITORY_ID");
                    deleteDriversRepo.add(shareRepoID);
                    OSDDriverRemoteRepositoryUtil.getInstance().updateDriverRepositoryRemarks(shareRepoID, 0, repoDetails.getString("ERROR_MESSAGE"));
                    // update the lastScannedTime of the share repo
                    DataObject shareRepoDO = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepoID, QueryConstants.EQUAL));
                    if(shareRepoDO != null && !shareRepoDO.isEmpty()){
                        shareRepoDO.set("ShareRepository", "LAST_SCANNED_TIME", System.currentTimeMillis());
                        SyMUtil.getPersistence().update(shareRepoDO);
                    }
                    
                }
                
                JSONArray repoFreeSizeJSONArray = (scanJson.optJSONArray("SCANNED_REPO_FREE_SIZE_LIST") != null) ? scanJson.getJSONArray("SCANNED_REPO_FREE_SIZE_LIST") : new JSONArray();
                for(int index = 0 ; index < repoFreeSizeJSONArray.length() ; index++){
                    JSONObject repoFreeSizeJSON = repoFreeSizeJSONArray.getJSONObject(index);
                    Long repoID = Long.parseLong(repoFreeSizeJSON.get("SHARE_REPOSITORY_ID").toString());
                    Long freeSize=Long.parseLong(repoFreeSizeJSON.get("REPOSITORY_FREE_SIZE").toString());
                    // Negative free sizes are not stored.
                    if(freeSize >= 0){
                        OSDDriverLibraryUtil.getInstance().updateFreeSizeForShareRepository(repoID, freeSize);
                    }       
                }                
                Iterator scannedRepoIDs = scanJson.optJSONArray("SCANNED_REPO_ID_LIST").iterator();
                Set<Long> scannedRepoIDsSet = new HashSet();
                while(scannedRepoIDs.hasNext()){
                    scannedRepoIDsSet.add(Long.valueOf(scannedRepoIDs.next().toString()));
                }
                // Repositories that reported an error are not marked completed.
                scannedRepoIDsSet.removeAll(deleteDriversRepo);
                OSDDriverLibraryUtil.getInstance().updateShareRepositoryScanStatusAndRemarks(new ArrayList(scannedRepoIDsSet), null, Long.valueOf(System.currentTimeMillis()), 1, I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_COMPLETED_REMARKS"));
                removeExistingTargetHardwareOSMappingForShareRepo(deleteDriversRepo);                
            }
            if (scanType == 1) {
                JSONArray removedDriversList = scanJson.getJSONArray("REMOVED_DRIVER_LIST");
                Long timeStamp = OSDDriverLibraryUtil.getInstance().processRemoveDriverList(remoteOfficeDriversDO, removedDriversList, remoteOfficeID); 
                // Keeps the larger of the removed-list timestamp and the running value.
                scannedDriverLatestTimeStamp = timeStamp > scannedDriverLatestTimeStamp ? timeStamp : scannedDriverLatestTimeStamp;
            }            
            JSONArray driverScanDetails = (scanJson.optJSONArray("DRIVER_SCAN_DETAILS") != null) ? scanJson.getJSONArray("DRIVER_SCAN_DETAILS") : new JSONArray();
            Map<Long, JSONArray> shareRepoScanDetailsMap = new HashMap<Long, JSONArray>();             
            for (int index = 0; index < driverScanDetails.length(); index++) {
                JSONObject scanDetails = (JSONObject) driverScanDetails.get(index);                
                // Zero or missing TIMESTAMP values are ignored; details with 500, 0 and 900 raise
                // the result to 900.
                scannedDriverLatestTimeStamp = (scanDetails.optLong("TIMESTAMP") != 0L && scanDetails.optLong("TIMESTAMP") > scannedDriverLatestTimeStamp) ?  scanDetails.getLong("TIMESTAMP"): scannedDriverLatestTimeStamp;
                // Grouping by SHARE_REPOSITORY_ID means updateDriverScanDetailsInDB runs once per
                // repository with all of its entries.
                if (shareRepoScanDetailsMap.get(scanDetails.getLong("SHARE_REPOSITORY_ID")) == null) {
                    shareRepoScanDetailsMap.put(scanDetails.getLong("SHARE_REPOSITORY_ID"), new JSONArray());
                }
                shareRepoScanDetailsMap.get(scanDetails.getLong("SHARE_REPOSITORY_ID")).put(scanDetails);
            }
            for (Map.Entry<Long, JSONArray> entrySet : shareRepoScanDetailsMap.entrySet()) {
                osdDriverLogger.log(Level.INFO,"Update driver scan details in DB process is started : {0}",entrySet.getKey());
                OSDDriverLibraryUtil.getInstance().updateDriverScanDetailsInDB(entrySet.getValue(), entrySet.getKey(),null,-1L);
                osdDriverLogger.log(Level.INFO,"Update driver scan details in DB process is completed {0}",entrySet.getKey());
            }            
        }
        return scannedDriverLatestTimeStamp;
    }
    
    /**
     * Adds each ID in SCANNED_REPO_ID_LIST to the given set; for scan type 0 it also deletes every
     * existing mapping of those repositories before the scan's details are written. Errors are
     * logged.
     */
    private void getShareRepoIDFromROScannedFiles(String filePath,Set<Long> scannedShareRepoID) {
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            if (fileAccessAPI.isFileExists(filePath) && fileAccessAPI.isFile(filePath)) {
                JSONObject scanJson = OSDUtil.getInstance().getJSONFromFile(filePath);                
                int scanType = scanJson.getInt("DRIVER_SCAN_TYPE");
                JSONArray shareRepoIDS  = scanJson.getJSONArray("SCANNED_REPO_ID_LIST");
                for(int index = 0 ; index < shareRepoIDS.length(); index++ ) {
                    Long scanDetails = Long.valueOf(shareRepoIDS.get(index).toString());
                    scannedShareRepoID.add(scanDetails);                    
                }
                if(scanType == 0 && scannedShareRepoID.size()>0) {
                    removeExistingTargetHardwareOSMappingForShareRepo(scannedShareRepoID);
                }
            }            
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in processROScanDetailsFileAndGetAllShareRepoIDs", e);
        }
    }

    /**
     * Deletes every HardwareTargetOSMapping row whose LIBRARY_ID is in the set; a null or empty
     * set does nothing.
     */
    private void removeExistingTargetHardwareOSMappingForShareRepo(Set<Long> shareRepositoryIDs) {
        try {
            if(shareRepositoryIDs != null && !shareRepositoryIDs.isEmpty()) {
            DeleteQuery deleteQuery = new DeleteQueryImpl("HardwareTargetOSMapping");
            deleteQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepositoryIDs.toArray(), QueryConstants.IN));
            SyMUtil.getPersistence().delete(deleteQuery);
            osdDriverLogger.log(Level.INFO,"Removed existing target hardware OS Mapping. Share Repo ID List : {0}  ", new Object[]{shareRepositoryIDs});
            }
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Exception in remove Existing Target Hardware OSMapping For ShareRepo ",e);
        }
        
    }

    /**
     * IDs of the share repositories linked to the office; an empty list on error.
     */
    public List<Long> getDriverRepositoriesOfRemoteOffice(Long remoteOfficeID) {
        List<Long> shareRepoIDList = new ArrayList<Long>();
        try {
            SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",new String[]{"SHARE_REPOSITORY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
            shareRepoQuery.addSelectColumn(Column.getColumn(null, "*"));
            shareRepoQuery.setCriteria(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            DataObject shareRepoDO = SyMUtil.getPersistence().get(shareRepoQuery);
            Iterator shareRepoItr = shareRepoDO.getRows("ShareRepository");
            while(shareRepoItr.hasNext()) {
                Row shareRepoRow = (Row) shareRepoItr.next();
                shareRepoIDList.add((Long) shareRepoRow.get("SHARE_REPOSITORY_ID")); // No I18N
            }
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Exception in getDriverRepoOfRemoteOffice ", e);
        }       
        
        return shareRepoIDList;
    }

    private void writeScanDetailsToLocalServer(JSONObject jsonObject, Long timeStamp, int currentSegement, Long remoteOfficeID) throws Exception {
        String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "RemoteOfficeScanDetails" + File.separator + remoteOfficeID + File.separator + timeStamp;
        // Files are named by segment number, so the reader handles them as
        // RemoteOfficeScanDetails_1.json, RemoteOfficeScanDetails_2.json and so on.
        String fileName = "RemoteOfficeScanDetails_" + currentSegement + ".json";
        osdDriverLogger.log(Level.INFO, "Going to write driver scan details : " + folderPath + File.separator + fileName);
        OSDUtil.getInstance().writeJSONToFile(folderPath, fileName, jsonObject.toString());
    }

    /**
     * Log labels only; -1 has no case and prints "Un defined".
     */
    private String getStatus(int status) {
        switch (status) {
            case STATUS_IN_PROGRESS:
                return "In Progress";
            case STATUS_SUCCESS:
                return "Success";
            case STATUS_FAILED:
                return "Failed";
            case STATUS_CANCELLED:
                return "Cancelled";
            default:
                return "Un defined";
        }
    }

    /**
     * Builds <HTTP base>/DriverReplication and creates it if absent on every call, so callers can
     * use the path at once.
     */
    private String getHTTPRepoAbsPathForRoReplication() throws Exception {
        String driverReplicationDir = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir() + File.separator + "DriverReplication";
        OSDUtil.getInstance().createDir(driverReplicationDir);
        return driverReplicationDir;
    }

    /**
     * Null-safe closers used by the finally block in getDriverPathDetailsForRoReplication.
     */
    private void CloseDataSet(DataSet dataSet) throws SQLException {
        if (dataSet != null) {
            dataSet.close();
        }
    }
    private void closeConnection(Connection conn) throws SQLException {
        if(conn != null){
            conn.close();
        }
    }
    
    /**
     * True when a replication row for this machine and request timestamp (held in CLIENT_ID) is
     * still -1 or 0 and newer than two hours; false otherwise, including on error.
     */
    public boolean getDriverReplicatedStatus(long remoteOfficeId,long machineId,long timeStamp){
        try {
            Criteria targetCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("DriverReplicationStatus", "CLIENT_ID"), timeStamp,  QueryConstants.EQUAL));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"), System.currentTimeMillis() - (2*60*60*1000), QueryConstants.GREATER_THAN));
            targetCriteria = targetCriteria.and(new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), new int[]{STATUS_NOT_INITIATED,STATUS_IN_PROGRESS}, QueryConstants.IN));
            DataObject driverReplicationDO = SyMUtil.getPersistence().get("DriverReplicationStatus", targetCriteria);
            return !driverReplicationDO.isEmpty();
        } catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception in getting driver replication status for remote office  : {0}, exception : {1} ", new Object[]{remoteOfficeId, ex});
        }
        return false;
    }

    /**
     * Picks the local-office drivers a remote office must receive for one request and records
     * per-device results in deviceDetailsDO. Candidates match the request's OS settings, sit on
     * the office's or the local office's repositories and do not have DRIVER_STATUS 2. For each
     * device, hardware IDs are tried first and compatible IDs only while fewer than the per-device
     * count were found. Pre-installed devices only take drivers newer than their installed one.
     * Errors are logged and the list built so far is returned.
     */
    public List<Long> getDriversToBeReplicated(DataObject deviceDetailsDO, Map<String, Object> driverRequest, long remoteOfficeId, long deploymentID) {
        osdDriverLogger.log(Level.INFO, "Going to get the drivers to be replicated for deployment ID : {0} with remote office ID : {1}", new Object[]{deploymentID, remoteOfficeId});
        List<Long> driversToReplicate = new ArrayList<Long>();
        try {
            Map<String, Object> machineSettings = (HashMap<String, Object>) driverRequest.get("OperatingSystemDetails");
            List<Object> deviceList = driverRequest.get("DEVICE_LIST") == null ? new ArrayList<Object>() : (ArrayList<Object>) driverRequest.get("DEVICE_LIST");
            List<Object> installedDeviceList = driverRequest.get("PRE_INSTALLED_DEVICE_LIST") == null ? new ArrayList<Object>() : (ArrayList<Object>) driverRequest.get("PRE_INSTALLED_DEVICE_LIST");

            SelectQuery driverDetailsSelectQuery = OSDDriverLibraryUtil.getInstance().getDriversListSelectQuery();
            Criteria machineSettingsCriteria = OSDDriverLibraryUtil.getInstance().getCriteriaFromMachineSettings(machineSettings);
            Criteria branchOfficesCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), new long[]{remoteOfficeId, OSDConstants.LOCAL_OFFICE}, QueryConstants.IN);
            Criteria activeDriverCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), 2, QueryConstants.NOT_EQUAL);
            driverDetailsSelectQuery.setCriteria(machineSettingsCriteria.and(branchOfficesCriteria).and(activeDriverCriteria));

            // One query loads all candidates; every per-device match below filters this in-memory
            // object instead of querying again.
            DataObject driverDetailsDO = SyMUtil.getPersistence().get(driverDetailsSelectQuery);
            List<String> alreadyAddedDriversDetails = new ArrayList<String>();

            int driverCountForDevice = OSDDriverLibraryUtil.getInstance().getDriversCountForDeviceFromOSDParams();
            for (Object deviceObject : deviceList) {
                Map<String, Object> device = (HashMap<String, Object>) deviceObject;
                List<Long> addedDriverINFIDs = new ArrayList<Long>(); 
                int deviceSpecificID = Integer.parseInt(device.get("DEVICE_SPECIFIC_ID").toString());

                // Drivers already mapped to the device for this deployment are skipped in
                // addDriversToReplicate.
                List<Long> driversMappedWithDevice = OSDDriverLibraryUtil.getInstance().getDriversMappedWithDeviceFromDO(deviceDetailsDO, deviceSpecificID, deploymentID);

                List<String> hardwareIDList = device.get("HARDWARE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList<String>) device.get("HARDWARE_ID_LIST");
                if (!hardwareIDList.isEmpty()) {
                    Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.toArray(), QueryConstants.IN, false); //case insensitive
                    // Matched hardware ID strings become HARDWARE_ID_LIST_ID keys, which
                    // HardwareTargetOSMapping.HARDWARE_ID refers to.
                    List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", hardwareIDCriteria), "HARDWARE_ID_LIST_ID");

                    Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                    // One matching row is enough to decide whether the fuller selection in
                    // addDriversToReplicate is worth running.
                    Row matchedDriversRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria);
                    if (matchedDriversRow != null) {
                        addDriversToReplicate(driverDetailsDO, hardwareIDListIDCriteria, driversMappedWithDevice,
                                alreadyAddedDriversDetails, addedDriverINFIDs, driversToReplicate, remoteOfficeId);
                    }
                }
                //get driver details based on Compatible ID
                if (addedDriverINFIDs.size() < driverCountForDevice) {
                    // The count compared above already includes drivers found by hardware ID.
                    List<String> compatibleIDList = device.get("COMPATIBLE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList<String>) device.get("COMPATIBLE_ID_LIST");
                    if (!compatibleIDList.isEmpty()) {
                        Criteria compatibleIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), compatibleIDList.toArray(), QueryConstants.IN, false); //case insensitive
                        List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", compatibleIDCriteria), "HARDWARE_ID_LIST_ID");

                        Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                        Row matchedDriversRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria);
                        if (matchedDriversRow != null) {
                            osdDriverLogger.log(Level.INFO, "AddedDriverINF count : {0}. Going to check with Compatible IDs...", addedDriverINFIDs.size());
                            addDriversToReplicate(driverDetailsDO, hardwareIDListIDCriteria, driversMappedWithDevice,
                                    alreadyAddedDriversDetails, addedDriverINFIDs, driversToReplicate, remoteOfficeId);
                        }
                    }
                }
                // A device that found drivers is stored with status -1 and those drivers are
                // mapped to it with -1; a device with neither new nor existing drivers is stored
                // with status 0; one with only existing mappings is left as it was.
                if (!addedDriverINFIDs.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Drivers with IDs : {0} found for device with device specific ID : {1} while checking for drivers to be replicated", new Object[]{addedDriverINFIDs, deviceSpecificID});

                    Row pdDriverInstallationRow = OSDDriverLibraryUtil.getInstance().addOrUpdateDeviceDetails(device, deviceDetailsDO, deploymentID, -1, OSDDriverLibraryUtil.getInstance().getRemarksForDeviceStatus(-1));
                    if (pdDriverInstallationRow != null) {
                        OSDDriverLibraryUtil.getInstance().mapDriversWithDeviceDetails(deviceDetailsDO, addedDriverINFIDs, pdDriverInstallationRow, -1);
                    }
                    else {
                        osdDriverLogger.log(Level.INFO, "Skipped mapping of drivers with device for device specific ID : {0} for deployment ID {1}", new Object[]{deviceSpecificID, deploymentID});
                    }
                } 
                else if (driversMappedWithDevice.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Drivers not found for device with device specific ID : {0} while checking for drivers to be replicated", new Object[]{deviceSpecificID});
                    OSDDriverLibraryUtil.getInstance().addOrUpdateDeviceDetails(device, deviceDetailsDO, deploymentID, 0, OSDDriverLibraryUtil.getInstance().getRemarksForDeviceStatus(0));                    
                }
            }
            // Check the drivers to be replicated for pre installed device
            for (Object installedDeviceObject : installedDeviceList) {
                Map<String, Object> installedDevice = (HashMap<String, Object>) installedDeviceObject;
                List<String> hardwareIDList = installedDevice.get("HARDWARE_ID_LIST") == null ?  new ArrayList<String>() :  (ArrayList<String>) installedDevice.get("HARDWARE_ID_LIST");
                int deviceSpecificID = Integer.parseInt(installedDevice.get("DEVICE_SPECIFIC_ID").toString());
                List<Long> driversMappedWithDevice = OSDDriverLibraryUtil.getInstance().getDriversMappedWithDeviceFromDO(deviceDetailsDO, deviceSpecificID, deploymentID);
                ArrayList<Long> addedDriverINFIDs = new ArrayList<Long>();  
                String driverDate = (String) installedDevice.get("DRIVER_DATE");
                Long driverTimestamp = OSDDriverLibraryUtil.getInstance().convertDriverDateToTimestamp(driverDate);
                
                // Only drivers newer than the installed device driver are considered
                Criteria timeStampCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), driverTimestamp, QueryConstants.GREATER_THAN);
                // Driver IDs dated later than the installed driver, compared through
                // DRIVER_DATE_TIMESTAMP.
                List driverDetailsIDList = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("DriverLibraryDetails", timeStampCriteria), "DRIVER_DETAILS_ID");
                // Combined with each ID criteria below, so only newer drivers can match a
                // pre-installed device.
                Criteria driverDetailsIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsIDList.toArray(), QueryConstants.IN);
                
                if (!hardwareIDList.isEmpty()) {
                    Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.toArray(), QueryConstants.IN, false); //case insensitive

                    List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", hardwareIDCriteria), "HARDWARE_ID_LIST_ID");
                    Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                    Row matchedDriversRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria.and(driverDetailsIDCriteria));
                    if (matchedDriversRow != null) {
                        addDriversToReplicate(driverDetailsDO, hardwareIDListIDCriteria.and(driverDetailsIDCriteria), driversMappedWithDevice,
                                alreadyAddedDriversDetails, addedDriverINFIDs, driversToReplicate, remoteOfficeId);
                    }

                }
                //get driver details based on Compatible ID
                if (addedDriverINFIDs.size() < driverCountForDevice) {
                    List<String> compatibleIDList = installedDevice.get("COMPATIBLE_ID_LIST") == null ?  new ArrayList<String>() :  (ArrayList<String>) installedDevice.get("COMPATIBLE_ID_LIST");
                    if(!compatibleIDList.isEmpty()){
                        Criteria compatibleIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), compatibleIDList.toArray(), QueryConstants.IN, false); //case insensitive
                        List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", compatibleIDCriteria), "HARDWARE_ID_LIST_ID");

                        Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                        Row matchedDriversRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria.and(driverDetailsIDCriteria));
                        if (matchedDriversRow != null) {
                            osdDriverLogger.log(Level.INFO, "AddedDriverINF count : {0}. Going to check with Compatible IDs...", addedDriverINFIDs.size());
                            addDriversToReplicate(driverDetailsDO, hardwareIDListIDCriteria.and(driverDetailsIDCriteria), driversMappedWithDevice,
                                    alreadyAddedDriversDetails, addedDriverINFIDs, driversToReplicate, remoteOfficeId);
                        }
                    }
                }
                // Pre-installed devices with newer drivers are stored with status -2; unlike
                // regular devices, nothing is stored when no newer driver is found.
                if(!addedDriverINFIDs.isEmpty()){
                    osdDriverLogger.log(Level.INFO, "Drivers with IDs : {0} found for installed device with device specific ID : {1} while checking for drivers to be replicated", new Object[]{addedDriverINFIDs, deviceSpecificID});
                    Row pdDriverInstallationRow = OSDDriverLibraryUtil.getInstance().addOrUpdateDeviceDetails(installedDevice, deviceDetailsDO, deploymentID, -2, OSDDriverLibraryUtil.getInstance().getRemarksForDeviceStatus(-2));
                    if (pdDriverInstallationRow != null) {
                            OSDDriverLibraryUtil.getInstance().mapDriversWithDeviceDetails(deviceDetailsDO, addedDriverINFIDs, pdDriverInstallationRow, -1);
                    } else {
                            osdDriverLogger.log(Level.INFO, "Skipped mapping of drivers with device for device specific ID : {0} for deployment ID {1}", new Object[]{deviceSpecificID, deploymentID});
                        }                    
                }
                else {
                    osdDriverLogger.log(Level.INFO, "Drivers not found for installed device with device specific ID : {0} while checking for drivers to be replicated", new Object[]{deviceSpecificID});                    
                }
            }
        }
        catch (Exception e) {
            osdDriverLogger.log(Level.INFO, "Exception in getDriversToBeReplicated(): ",e);
        }
        return driversToReplicate;
    }
    
    /**
     * Adds up to the per-device count of matching drivers, newest driver date first, to
     * addedDriverINFIDs. Those the office lacks and that sit on a local-office repository also go
     * into driversToReplicate. Drivers already mapped to the device or already added are skipped
     * without counting. Example: count 2 and matches dated 300, 100 and 200, none at the office:
     * 300 and 200 are added, and 100 is not reached.
     */
    public void addDriversToReplicate(DataObject driverDetailsDO, Criteria driverCriteria, List<Long> driversMappedWithDevice, List<String> alreadyAddedDriversDetails, List<Long> addedDriverINFIDs, List<Long> driversToReplicate, long remoteOfficeId) {
        try {
            addedDriverINFIDs = (addedDriverINFIDs == null)? new ArrayList<Long>():addedDriverINFIDs;
            int driverCountForDevice = OSDDriverLibraryUtil.getInstance().getDriversCountForDeviceFromOSDParams();
           
            // Starts from the drivers already found for the device, so the compatible-ID pass only
            // fills the remaining slots.
            int counter = addedDriverINFIDs.size();
            if (!driverDetailsDO.isEmpty()) {
                List<Long> driverLibraryDetailsIDList = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareTargetOSMapping", driverCriteria), "DRIVER_DETAILS_ID");
                Criteria driverLibraryDetailsIDCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverLibraryDetailsIDList.toArray(), QueryConstants.IN);
                DataObject driverLibraryDetailsDO = driverDetailsDO.getDataObject("DriverLibraryDetails", driverLibraryDetailsIDCriteria);
                // SortColumn with false sorts DRIVER_DATE_TIMESTAMP from newest to oldest.
                driverLibraryDetailsDO.sortRows("DriverLibraryDetails", new SortColumn[]{new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), false)});
                ListIterator<Long> driverLibraryDetailsSortedIDIterator = DBUtil.getColumnValuesAsList(driverLibraryDetailsDO.getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID").listIterator();

                DataObject hwTargetOSMappingDO = driverDetailsDO.getDataObject("HardwareTargetOSMapping", driverCriteria);
                while (driverLibraryDetailsSortedIDIterator.hasNext() && counter < driverCountForDevice) {
                    Criteria hardwareTargetOSMappingCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverLibraryDetailsSortedIDIterator.next(), QueryConstants.EQUAL);
                    // Takes the first matched mapping row of the driver; its repository and folder
                    // identify where the driver is stored.
                    Row hwTargetOSMappingRow = hwTargetOSMappingDO.getRow("HardwareTargetOSMapping", hardwareTargetOSMappingCriteria);

                    long libraryID = Long.parseLong(hwTargetOSMappingRow.get("LIBRARY_ID").toString());
                    long driverPathID = Long.parseLong(hwTargetOSMappingRow.get("DRIVER_PATH").toString());
                    long driverDetailsId = Long.parseLong(hwTargetOSMappingRow.get("DRIVER_DETAILS_ID").toString());
                    // Key "library@path@driver", shared across all devices of the request, so one
                    // stored driver is queued only once.
                    String driverFullPathID = libraryID + "@" + driverPathID + "@" + driverDetailsId;

                    if (!addedDriverINFIDs.contains(driverDetailsId) && !driversMappedWithDevice.contains(driverDetailsId)) {
                        addedDriverINFIDs.add(driverDetailsId);
                        // Availability is checked in the preloaded candidates, without another
                        // query.
                        boolean isDriverAvailableInRemoteOffice = checkIfDriverAvailableInRemoteOfficeRepository(driverDetailsDO, driverDetailsId, remoteOfficeId);
                        
                        if (!isDriverAvailableInRemoteOffice && !alreadyAddedDriversDetails.contains(driverFullPathID)) {
                            alreadyAddedDriversDetails.add(driverFullPathID);
                            // Only drivers whose repository links to the local office are queued;
                            // a driver on another office's repository is counted but not copied.
                            Long branchOfficeID = Long.parseLong(driverDetailsDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), libraryID, QueryConstants.EQUAL)).get("BRANCH_OFFICE_ID").toString());
                            if (branchOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                                osdDriverLogger.log(Level.INFO, "Matching driver with driver library details id : {0} found in local office that has to be replicated", driverDetailsId);
                                driversToReplicate.add(driverDetailsId);
                            } 
                        }
                        // Increment the count to check for remaining drivers requirement for the device
                        counter++;
                    }
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while adding driver to replicate...", e);
        }
    }

    /**
     * Looks in the preloaded candidate data for a mapping of the driver on any repository linked
     * to the office; false when there is none or on error.
     */
    public boolean checkIfDriverAvailableInRemoteOfficeRepository(DataObject driverDetailsDO, long driverDetailsId, long remoteOfficeId) {
        try {
            Criteria shareRepoToBranchOfficeRelCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            List shareRepoIDList = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("ShareRepoToBranchOfficeRel", shareRepoToBranchOfficeRelCriteria), "SHARE_REPOSITORY_ID");

            Criteria driverAvailabilityCheckCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL);
            driverAvailabilityCheckCriteria = driverAvailabilityCheckCriteria.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepoIDList.toArray(), QueryConstants.IN));

            DataObject driverAvailabilityCheckDO = driverDetailsDO.getDataObject("HardwareTargetOSMapping", driverAvailabilityCheckCriteria);
            if (driverAvailabilityCheckDO.isEmpty())
                return false;
            else
                return true;            
        }
        catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while checking whether driver available in remote office for remote office ID : {0} and driverDetailsID : {1}", new Object[]{remoteOfficeId, driverDetailsId});            
        }
        return false;
    }    
    
    /**
     * Loads every driver mapping of the office's repositories with hardware IDs, target OS and
     * driver details; null if the query fails.
     */
    public DataObject getCompleteDriverDetailsForRO(Long remoteOfficeID) {
        DataObject remoteOfficeDriversDO=null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[]{"HARDWARE_ID"}, new String[]{"HARDWARE_ID_LIST_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[]{"TARGET_OS_ID"}, new String[]{"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(remoteOfficeCriteria);
            remoteOfficeDriversDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.INFO, "Exception occurred while fetching driver details for remoteOffice ", e);
        }
        return remoteOfficeDriversDO;
    }
    
    /**
     * Localized label for a replication status; any value outside -1 to 2 gives the "not required"
     * label.
     */
    public String getDriverReplicationRemarks(int status) {
        switch (status) {
        case OSDDriverRemoteRepositoryUtil.STATUS_NOT_INITIATED:            
            return I18N.getMsg("osd.common.NOT_STARTED");

        case OSDDriverRemoteRepositoryUtil.STATUS_IN_PROGRESS:            
            return I18N.getMsg("osd.common.IN_PROGRESS");

        case OSDDriverRemoteRepositoryUtil.STATUS_SUCCESS:            
            return I18N.getMsg("osd.common.SUCCESS");

        case OSDDriverRemoteRepositoryUtil.STATUS_FAILED:            
            return I18N.getMsg("osd.common.FAILED");            
        default:
            return I18N.getMsg("osd.driver.replication.NOT_REQUIRED");
        }
    }    
}
