package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.RepositoryUtil;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDriverLibraryUtil {
	RepositoryService repositoryService = new RepositoryService();
	private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

	/**
	 * inf status of the driver for a device is obtained from deploymentDriverINFDetailsRow
	 * 
	 * @param deviceDetailsDO Data Object that has details about ProDeployment deployment-based details
	 * @param pdDriverInstallationRow Row used to identify the driver installation details for a given deployment
	 * @param driverDetailsId Driver details ID for which we are need status in current scenario
	 */
	private Integer getDriverStatusFromDO(DataObject deviceDetailsDO, Row pdDriverInstallationRow, Long driverDetailsId) {
		Integer infStatus = null;
		try {
			Criteria deploymentINFDetailsCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID"), QueryConstants.EQUAL);
			deploymentINFDetailsCriteria = deploymentINFDetailsCriteria.and(new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL));
			Row deploymentINFDetailsRow = deviceDetailsDO.getRow("DeploymentDriverINFDetails", deploymentINFDetailsCriteria);
			// A missing row or unparsable STATUS is logged and gives null; callers treat null like
			// a status that allows retrying.
			infStatus = Integer.parseInt(deploymentINFDetailsRow.get("STATUS").toString());
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception while getting driver status from DO", e);
		}

		return infStatus;
	}

	/**
	 * Gets OSDCustomerParameter for maximum driver count for a device during post deployment(-1 is a special case meaning unlimited)
	 * 
	 * @return total number of drivers that can be injected for a device during post deployment
	 */
	public int getDriversCountForDeviceFromOSDParams() {
		int driverCountForDevice = Integer.parseInt(OSDUtil.getInstance().getOSDCustomerParameter("DRIVER_COUNT_FOR_DEVICE_DURING_POST_DEPLOYMENT"));
		// -1 means unlimited, so it becomes Integer.MAX_VALUE and the count comparison never stops
		// the loop early. A missing or non-numeric parameter throws NumberFormatException to the
		// caller.
		driverCountForDevice = driverCountForDevice == -1 ? Integer.MAX_VALUE : driverCountForDevice;
		return driverCountForDevice;
	}

	/**
	 * add driver to storage and when inf needs to inserted
	 * 
	 * @param drivers List of all the drivers(along with the storages) for a given deployment
	 * @param deviceDetailsDO Data Object that has details about ProDeployment deployment-based details
	 * @param driverObject Data Object that has details about drivers and the library
	 * @param driverCriteria Criteria to get the driver details IDs from HardwareTargetOSMapping
	 * @param deviceSpecificID Device specific ID of the device
	 * @param storageDetailsCache Ensures that storage details are not repeated within the "drivers" List for a storage ID
	 * @param alreadyAddedDriversDetails Ensures that driver details are not repeated within the "drivers" List for a given deployment
	 * @param driverListINFIndexDetailsList Contains list of driver Indexes that can be used to add device specific ID
	 * @param driversMappedWithDevice List of drivers which are already associated for a given device
	 * @param addedDriverINFIDs List of INF IDs that are already added to "drivers" list
	 * @param isFromReplicationResponse Whether the request comes from a replication response
	 */
	@SuppressWarnings("unchecked")
	private void addOrUpdateDrivers(List<Object> drivers, DataObject deviceDetailsDO, DataObject driverObject, Criteria driverCriteria, int deviceSpecificID, Map<Long, Object> storageDetailsCache, List<String> alreadyAddedDriversDetails, Map<Long, Map<Long, Integer>> driverListINFIndexDetailsList, List<Long> driversMappedWithDevice, List<Long> addedDriverINFIDs, boolean isFromReplicationResponse) {
		try {
			// A null list is replaced locally, so IDs added here are visible to the caller only
			// when the caller passed a list in.
			addedDriverINFIDs = addedDriverINFIDs == null ? new ArrayList<>() : addedDriverINFIDs;
			Criteria deviceSpecificIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, QueryConstants.EQUAL);
			Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", deviceSpecificIDCriteria);
			int counter = addedDriverINFIDs.size();
			if(!driverObject.isEmpty()) {
				List<Long> driverLibraryDetailsIDList = DBUtil.getColumnValuesAsList(driverObject.getRows("HardwareTargetOSMapping", driverCriteria), "DRIVER_DETAILS_ID");
				Criteria driverLibraryDetailsIDCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverLibraryDetailsIDList.toArray(), QueryConstants.IN);
				DataObject driverLibraryDetailsDO = driverObject.getDataObject("DriverLibraryDetails", driverLibraryDetailsIDCriteria);
				// Sorts newest driver date first, so when the cap cuts the loop short, the most
				// recent drivers are the ones kept.
				driverLibraryDetailsDO.sortRows("DriverLibraryDetails", new SortColumn[] { new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), false) });
				ListIterator<Long> driverLibraryDetailsSortedIDIterator = DBUtil.getColumnValuesAsList(driverLibraryDetailsDO.getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID").listIterator();
				DataObject hwTargetOSMappingDO = driverObject.getDataObject("HardwareTargetOSMapping",driverCriteria);
				int driverCountForDevice = getDriversCountForDeviceFromOSDParams();
				// Stops once counter reaches the per-device cap; counter starts at the number of
				// INF IDs already added, so drivers from earlier calls count against the same cap.
				// With the parameter at -1 the cap is Integer.MAX_VALUE and only the iterator ends
				// the loop.
				while(driverLibraryDetailsSortedIDIterator.hasNext() && counter < driverCountForDevice) {
					Criteria hardwareTargetOSMappingCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverLibraryDetailsSortedIDIterator.next(), QueryConstants.EQUAL);
					Row hwTargetOSMappingRow = hwTargetOSMappingDO.getRow("HardwareTargetOSMapping", hardwareTargetOSMappingCriteria);
					long libraryID = Long.parseLong(hwTargetOSMappingRow.get("LIBRARY_ID").toString());
					long driverPathID = Long.parseLong(hwTargetOSMappingRow.get("DRIVER_PATH").toString());
					long driverDetailsId = Long.parseLong(hwTargetOSMappingRow.get("DRIVER_DETAILS_ID").toString());
					String driverVersion = driverObject.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL)).get("DRIVER_VERSION").toString();
					String driverFullPathID = libraryID + "@" + driverPathID + "@" + driverDetailsId;
					// A driver already mapped to this device is skipped unless its recorded status
					// is missing, -1 or 2; only those cases are offered again.
					if(driversMappedWithDevice.contains(driverDetailsId)) {
						Integer driverStatus = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsId);
						if(driverStatus != null && driverStatus != -1 && driverStatus != 2) {
							continue;
						}
					}
					// Guards against adding the same INF ID twice within one deployment's list,
					// including IDs passed in from earlier calls.
					if(addedDriverINFIDs.contains(driverDetailsId)) {
						continue;
					}
					Map<String, Object> storageDetails;
					// The storage entry is added to "drivers" only the first time its library ID
					// is seen; later drivers from that library reuse the cached map, so they land
					// in the same DRIVER_LIST.
					if(storageDetailsCache.containsKey(libraryID)) {
						storageDetails = (Map<String, Object>) storageDetailsCache.get(libraryID);
					} else {
						storageDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(libraryID, true).toMap();
						HashMap<String, Object> storageDetailsHash = new HashMap<>();
						storageDetailsHash.put("STORAGE_DETAILS", storageDetails);
						drivers.add(storageDetailsHash);
						storageDetailsCache.put(libraryID, storageDetails);
						// The index map for a library is created together with its storage entry;
						// the lookup on the reuse path depends on this having happened first.
						driverListINFIndexDetailsList.put(libraryID, new HashMap<Long, Integer>());
					}
					storageDetails.computeIfAbsent("DRIVER_LIST", k -> new ArrayList<>());
					List<Object> driverList = (ArrayList<Object>) storageDetails.get("DRIVER_LIST");
					// The key is libraryID@pathID@detailsID, for example 3@17@42, so one INF in
					// one library path gets a single entry, and further devices are appended to
					// its DEVICE_SPECIFIC_ID_LIST.
					if(alreadyAddedDriversDetails.contains(driverFullPathID)) {
						// Relies on the index recorded when the entry was created; unboxing throws
						// if the pair was never recorded, and the outer catch then ends the whole
						// loop.
						int driverINFIndex = driverListINFIndexDetailsList.get(libraryID).get(driverDetailsId);
						List<Object> deviceSpecificIDList = (ArrayList<Object>) ((HashMap<Object,Object>) driverList.get(driverINFIndex)).get("DEVICE_SPECIFIC_ID_LIST");
						if(!deviceSpecificIDList.contains(deviceSpecificID)) {
							deviceSpecificIDList.add(deviceSpecificID);
							// The INF ID is recorded only when this device was newly appended, but
							// counter still increases on this path.
							addedDriverINFIDs.add(driverDetailsId);
						}
					} else {
						alreadyAddedDriversDetails.add(driverFullPathID);
						String libraryPath = driverObject.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), driverPathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
						String driverINFName  = driverObject.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL)).get("DRIVER_INF_FILE_NAME").toString();
						List<Integer> deviceInstanceIDList = new ArrayList<>();
						deviceInstanceIDList.add(deviceSpecificID);
						HashMap<String, Object> driverDetailsMap = new HashMap<>();
						driverDetailsMap.put("INF_ID", driverDetailsId);
						driverDetailsMap.put("VERSION", driverVersion);
						driverDetailsMap.put("INF_PATH", libraryPath);
						driverDetailsMap.put("INF_NAME", driverINFName);
						driverDetailsMap.put("DEVICE_SPECIFIC_ID_LIST", deviceInstanceIDList);
						driverList.add(driverDetailsMap);
						// Stores the position of the new entry in DRIVER_LIST so later devices can
						// locate and extend it without a search.
						driverListINFIndexDetailsList.get(libraryID).put(driverDetailsId, driverList.size() -1);
						addedDriverINFIDs.add(driverDetailsId);
					}
					// Counts every driver that reached this point, whether it created a new entry
					// or extended an existing one.
					counter++;
				}
			}
		} catch(Exception e) {
			// Any failure stops processing partway, leaving "drivers" and the caches holding
			// whatever was added before the error.
			osdDriverLogger.log(Level.SEVERE, "Exception in addOrUpdateDrivers:",e);
		}
	}
	
	/**
	 * Checks whether the row is already present in the DO with the given criteria and if not it added and will the added row to DO
	 *
	 * @param dataObject Data Object that has details about ProDeployment deployment-based details
	 * @param tableName Table Name for which the specific row is searched
	 * @param columnName Column Name to which the given column value belongs
	 * @param columnValue Column Value for which the criteria is framed
	 * @return row DO row that is found or newly added(if not found)
	 */
	private Row addOrGetRowInDOWithSingleColumn(DataObject dataObject, String tableName, String columnName, String columnValue) {
		// Starts as a detached row, so if the lookup throws, the caller gets an empty row that was
		// never added to the DO.
		Row row = new Row(tableName);
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
			row = dataObject.getRow(tableName, criteria);
			// Adds the row only when no match exists, so repeated calls with the same value return
			// the same row.
			if(row == null) {
				row = new Row(tableName);
				row.set(columnName, columnValue);
				dataObject.addRow(row);
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception in addOrGetRowInDOWithSingleColumn...",e);
		}
		return row;
	}

	/**
	 * Maps the given driver details IDs with the device's driver installation in the DO.
	 * 
	 * @param deviceDetailsDO Data Object that has details about ProDeployment deployment-based details
	 * @param addedDriverDetailsIDList List of driver detail IDs that has to be mapped
	 * @param pdDriverInstallationRow Row applicable for PDDriverInstallation Row
	 * @param infStatus Status in which the driver need to be marked
	 */
	public void mapDriversWithDeviceDetails(DataObject deviceDetailsDO, List<Long> addedDriverDetailsIDList, Row pdDriverInstallationRow, int infStatus) {
		try {
			for(Long driverDetailsID: addedDriverDetailsIDList) {
				Row deploymentDriverINFDetailsRow = new Row("DeploymentDriverINFDetails");
				deploymentDriverINFDetailsRow.set("DRIVER_INSTALLATION_ID", pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID"));
				deploymentDriverINFDetailsRow.set("DRIVER_DETAILS_ID", driverDetailsID);
				osdDriverLogger.log(Level.INFO, "Going to set status - {0} for inf ID {1}", new Object[] {infStatus, driverDetailsID});
				deploymentDriverINFDetailsRow.set("STATUS", infStatus);
				deploymentDriverINFDetailsRow.set("REMARKS", getRemarksForDriverStatus(infStatus));
				// Rows are only added to the DO here; the caller is responsible for persisting it.
				// Mapping an ID that is already mapped adds a second row.
				deviceDetailsDO.addRow(deploymentDriverINFDetailsRow);
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception in mapping drivers with Device details...",e);
		}
	}

	/**
	 * Method which gives details the drivers mapped for a device with given deployment ID and device Specific ID from the 
	 * deployment DO
	 */
	public List<Long> getDriversMappedWithDeviceFromDO(DataObject deviceDetailsDO, int deviceSpecificID, long deploymentID) {
		// Returns an empty list when there is no installation row for this deployment and device,
		// or when the lookup fails.
		List<Long> driversMappedWithDevice = new ArrayList<>();
		try {
			Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			Criteria deviceSpecificIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, QueryConstants.EQUAL);
			DataObject pdDriverInstallationDO = deviceDetailsDO.getDataObject("PDDriverInstallation", deploymentIDCriteria.and(deviceSpecificIDCriteria));
			if(!pdDriverInstallationDO.isEmpty()) {
				// Takes the first matching installation row; DRIVER_INSTALLATION_ID is compared as
				// a string in the criteria below.
				String pdDriverInstallationID = deviceDetailsDO.getDataObject("PDDriverInstallation", deploymentIDCriteria.and(deviceSpecificIDCriteria)).getFirstRow("PDDriverInstallation").get("DRIVER_INSTALLATION_ID").toString();
				Criteria pdDriverInstallationIDCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationID, QueryConstants.EQUAL);
				// The cast assumes DBUtil returns an ArrayList; any other list type causes a
				// ClassCastException, which is caught, and the empty list is returned.
				driversMappedWithDevice = (ArrayList<Long>) DBUtil.getColumnValuesAsList(deviceDetailsDO.getRows("DeploymentDriverINFDetails", pdDriverInstallationIDCriteria), "DRIVER_DETAILS_ID");
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception in getDriversMappedWithDeviceFromDO...",e);
		}
		return driversMappedWithDevice;
	}

	/**
	 * Changes driversDetails mapping status for given deviceDetailsID corresponding to a deployment ID and device Specific ID in deviceDetailsDO 
	 * which contains deployment based details
	 */
	public void changeDriverStatusInDO(DataObject deviceDetailsDO, Long pdDriverInstallationID, List<Long> driverDetailsIDList, int driverStatus) {
		for(Long driverDetailsID: driverDetailsIDList) {
			changeDriverStatusInDO(deviceDetailsDO, pdDriverInstallationID, driverDetailsID, driverStatus);
		}
	}

	/**
	 * Updates the status of a driver for a given driver installation in the DO
	 */
	public void changeDriverStatusInDO(DataObject deviceDetailsDO, Long pdDriverInstallationID, Long driverDetailsID, int driverStatus) {
		try {
			Criteria driverDetailsCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), driverDetailsID, QueryConstants.EQUAL);
			driverDetailsCriteria = driverDetailsCriteria.and(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationID, QueryConstants.EQUAL);
			Row driverDetailsRow = deviceDetailsDO.getRow("DeploymentDriverINFDetails", driverDetailsCriteria);
			// A pair with no mapping row is ignored silently; no row is created for it.
			if(driverDetailsRow != null) {
				driverDetailsRow.set("STATUS", driverStatus);
				driverDetailsRow.set("REMARKS", getRemarksForDriverStatus(driverStatus));
				deviceDetailsDO.updateRow(driverDetailsRow);
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception while changing driver status...", e);
		}
	}

	/**
	 * Checks whether the scan has already been initiated or not
	 * @param deploymentID - deploymentID for which needs to be checked
	 * @return true if scan is already initiated else returns false
	 */
	private boolean isScanAlreadyInitiated(long deploymentID) {
		boolean isScanAlreadyInitiated = false;
		try {
			Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			// Only rows with REPO_SCAN_STATUS 1, initiated, count as an active scan.
			deploymentIDCriteria = deploymentIDCriteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "REPO_SCAN_STATUS"), 1, QueryConstants.EQUAL));
			DataObject pdDriverInProgressDO = this.getPDDriverInProgressDO(deploymentIDCriteria);
			// Errors are logged and reported as false, so a failed lookup reads as "not
			// initiated".
			if(pdDriverInProgressDO!=null && !pdDriverInProgressDO.isEmpty()) {
				isScanAlreadyInitiated = true;
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception while checking whether scan already initiated...",e);
		}
		return isScanAlreadyInitiated;
	}

	/**
	 * Update the scan status in PDDriverInProgress
	 * @param deploymentID - deploymentID for which status needs to be updated
	 * @param groupID      - group id for which status needs to be updated
	 * @param scanStatus   - scan status value (1 - initiated)
	 */
	private void updateScanInitiatedStatusInPDDriverInProgress(Long deploymentID, Integer groupID, int scanStatus) {
		try {
			UpdateQuery pdDriverInProgressUpdateQuery = new UpdateQueryImpl("PDDriverInProgress");
			// Operator 0 is used here for equality on both the deployment and group columns.
			Criteria driverScanInitiatedCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, 0);
			driverScanInitiatedCriteria = driverScanInitiatedCriteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupID, 0));
			pdDriverInProgressUpdateQuery.setCriteria(driverScanInitiatedCriteria);
			// Writes directly to the database, unlike the DO-only helpers above.
			pdDriverInProgressUpdateQuery.setUpdateColumn("REPO_SCAN_STATUS", scanStatus);
			SyMUtil.getPersistence().update(pdDriverInProgressUpdateQuery);
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception while updating scan initiated status in PDDriverInProgress...",e);
		}
	}

	/**
	 * Method which initiates scan for repositories of type Driver with a branch office mapping for a given remote office list
	 * @param remoteOfficeIDList - Remote Office ID List
	 */
	private void initiateScanForBranchOfficeDriverRepositories(List<Long> remoteOfficeIDList) {
		try {
			List repositoryIDList = new ArrayList<>();
			// Operator 8 matches the IN lists of driver storage types and branch office IDs.
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository","STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8);	
			repoCriteria = repoCriteria.and(new  Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"), remoteOfficeIDList.toArray(), 8));
			DataObject shareRepoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);			
			if(shareRepoDO != null && !shareRepoDO.isEmpty()) {
				repositoryIDList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),"SHARE_REPOSITORY_ID");
			}
			Map repositoriesMap = new HashMap<>();
			repositoriesMap.put("repositoryIDs", repositoryIDList);
			// Runs even when no repository matched, passing an empty repositoryIDs list.
			repositoryService.scanDriverRepositories(repositoriesMap,1);
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Exception in initiateScanForRemoteOfficeDriverRepositories..",e);
		}
	}
	
		public long convertDriverDateToTimestamp(String driverDate){
			try {	
				// Null, empty and unparsable dates all give -1, so callers cannot tell them apart.
				if(null==driverDate || "".equals(driverDate))
					return -1l;
				
				// A new formatter is made per call because SimpleDateFormat is not thread-safe.
				// Parsing is lenient, so 13/01/2020 rolls over into January 2021 rather than
				// failing.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
				Date date = simpleDateFormat.parse(driverDate);
				
				// Milliseconds since the epoch at midnight in the JVM's default time zone.
				return date.getTime();
			}catch (ParseException e) {
				osdDriverLogger.log(Level.INFO, "Exception in convertDriverDateToTimestamp ",e);
				return -1l;
			}
	
	 }
}
