package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDriverLibraryUtil {
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /**
     * updateDriversInDB- Function which is used to update the driver details present in the JSON data sent from agent in the DM server DB.
     * @param driverDetails- JSONObject constructed using the JSON data sent from agent
     * @param driverRepositoryID - driver repoID
     * @param modelDetails - machine model details: manufacturer name at index 0, model name at index 1
     * @param osdResourceID - resource ID of the received model
     * @param remoteOfficeID - Id of the remote office
     * @throws Exception
     */

    public void updateDriversInDB(JSONObject driverDetails, Long driverRepositoryID, ArrayList<String> modelDetails, long osdResourceID, Long remoteOfficeID) throws Exception {

        try {

            // Collection type 1 requires DC_RESOURCE_ID and DRIVER_SCAN_DETAILS to be present as
            // an array. If either is missing, the JSON lookup throws, the exception is logged, and
            // it is rethrown.
            if (driverDetails.has("DRIVER_COLLECTION_TYPE") && modelDetails != null) {
                int type = Integer.parseInt(driverDetails.get("DRIVER_COLLECTION_TYPE").toString());
                if (type == 1) {
                    String dcResourceID = driverDetails.get("DC_RESOURCE_ID").toString();

                    // remoteOfficeID must be non-null here, or this line throws.
                    OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener(modelDetails.get(1), ((JSONArray) driverDetails.get("DRIVER_SCAN_DETAILS")).length(), remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE));

                    //mapping osd and dc resource ids if available

                    if (osdResourceID != -1 && dcResourceID != null && Integer.parseInt(dcResourceID) != 0) {
                        DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, Integer.parseInt(dcResourceID), 1);
                    }
                }
            }
            if (osdResourceID != -1 && modelDetails != null) {

                OSDUtil.getInstance().populateManufacturerDetails(osdResourceID, modelDetails);
            }
            // get throws if DRIVER_SCAN_DETAILS is absent. Only an explicit JSON null skips the
            // scan update.
            if (!JSONObject.NULL.equals(driverDetails.get("DRIVER_SCAN_DETAILS")) && driverRepositoryID != null) {

                updateDriverScanDetailsInDB(driverDetails.getJSONArray("DRIVER_SCAN_DETAILS"), driverRepositoryID, modelDetails, osdResourceID);
            }

        } catch (Exception ex) {

            osdDriverLogger.log(Level.WARNING, "Exception in updateDriversInDB() while processing Data sent from Agent :", ex);
            // The exception is rethrown after logging, so the caller decides how the agent request
            // fails.
            throw ex;
        }
    }

    /**
     * updateDriverScanDetailsInDB - Function which is used to update the driver scan details in DM server DB.
     * @param driverScanDetails- JSONArray of driver scan details sent from the agent.
     * @param driverRepositoryID - driver repoID
     * @param osdResourceID - resource ID of the received model
     * @throws Exception
     */
    public void updateDriverScanDetailsInDB(JSONArray driverScanDetails, Long driverRepositoryID, ArrayList<String> modelDetails, long osdResourceID) throws Exception {
        // isFirst guards the one-time share path extraction in the inner loop.
        Boolean isFirst;
        Long machineManufacturerID = null;
        Long machineModelID = null;
        isFirst = Boolean.TRUE;
        String sharePath = OSDShareRepository.getInstance().getStorageLocation(driverRepositoryID);
        Long repositoryID = driverRepositoryID;
        osdDriverLogger.log(Level.INFO, "Driver Scan Details : Share Path : {0}", sharePath);
        // Without model details, no machine-level manufacturer or model IDs are resolved, and
        // library paths are derived from the share path instead.
        if (modelDetails != null) {
            machineManufacturerID = OSDDriverLibraryUtil.getInstance().addOrGetID("Manufacturer", "MANUFACTURER_ID", "MANUFACTURER_NAME", modelDetails.get(0));
            machineModelID = OSDDriverLibraryUtil.getInstance().addOrGetID("Model", "MODEL_ID", "MODEL_NAME", modelDetails.get(1));
        }
        for (int driverScanIndex = 0; driverScanIndex < driverScanDetails.length(); driverScanIndex++) {

            JSONObject driverJSONObject = (JSONObject) driverScanDetails.get(driverScanIndex);
            String driverClass = driverJSONObject.getString("CLASS"),
                    driverVersion = driverJSONObject.getString("VERSION"),
                    driverINFFileName = driverJSONObject.getString("INF_FILENAME"),
                    driverDate = driverJSONObject.getString("DATE"),
                    driverProvider = driverJSONObject.getString("PROVIDER_NAME");

            // A driver is identified by class, version, INF file name, date, timestamp and
            // provider together. A change in any one of them makes it a new DriverLibraryDetails
            // row.
            Criteria driverLibraryDetailsCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), driverClass, 0, false);
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"), driverVersion, 0, false));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), driverINFFileName, 0, false));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE"), driverDate, 0, false));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), convertDriverDateToTimestamp(driverDate), 0));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"), driverProvider, 0, false));

            DataObject driverLibraryDetailsDO = SyMUtil.getPersistence().get("DriverLibraryDetails", driverLibraryDetailsCriteria);

            List driverDetailsIDList = DBUtil.getColumnValuesAsList(driverLibraryDetailsDO.getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID");

            // A driver is skipped only when matching DriverLibraryDetails rows exist and
            // isDriverAlreadyAvailable reports one of them for this repository. Matching rows that
            // are not in this repository fall through and reuse the existing details ID.
            if (!driverDetailsIDList.isEmpty() && isDriverAlreadyAvailable(driverDetailsIDList, repositoryID)) {
                osdDriverLogger.log(Level.INFO, "Driver is already available in repository : {0} with driver date - {1}", new Object[]{driverINFFileName, driverDate});
                continue;
            }
            osdDriverLogger.log(Level.INFO, "Continue to add driver :: Driver Scan Details : Inf file Name : {0}", driverINFFileName);
            Long driverDetailsID = null;

            if (driverDetailsIDList.isEmpty()) {

                Row driverDetailsRow = new Row("DriverLibraryDetails");
                driverDetailsRow.set("DRIVER_CLASS", driverClass);
                driverDetailsRow.set("DRIVER_VERSION", driverVersion);
                driverDetailsRow.set("DRIVER_INF_FILE_NAME", driverINFFileName);
                driverDetailsRow.set("DRIVER_DATE", driverDate);
                driverDetailsRow.set("DRIVER_DATE_TIMESTAMP", convertDriverDateToTimestamp(driverDate));
                driverDetailsRow.set("DRIVER_PROVIDER", driverProvider);

                driverLibraryDetailsDO = OSDDriverLibraryUtil.getInstance().addOrGetDB("DriverLibraryDetails", driverDetailsRow);
                // addOrGetDB returns the row as stored, so the generated DRIVER_DETAILS_ID can be
                // read back from it.
                driverDetailsID = (Long) driverLibraryDetailsDO.getFirstRow("DriverLibraryDetails").get("DRIVER_DETAILS_ID");// to get the inserted row ID
            } else {
                // When several rows match the six fields, the first ID returned is used.
                driverDetailsID = Long.parseLong(driverDetailsIDList.get(0).toString());
            }

            // An osdResourceID of -1 means there is no resource, so no CollectedINFDetails link is
            // written.
            if (osdResourceID != -1) {

                Row resourceMappingRow = new Row("CollectedINFDetails");
                resourceMappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                resourceMappingRow.set("DRIVER_DETAILS_ID", driverDetailsID);
                getInstance().addOrGetDB("CollectedINFDetails", resourceMappingRow);// For Collected INF details
            }
            JSONArray driverInfo = (JSONArray) driverJSONObject.get("DRIVER_INFO"); // get the driver info object from the driver scan object for a particular driver.
            String driverLibraryPath;

            for (int driverInfoIndex = 0; driverInfoIndex < driverInfo.length(); driverInfoIndex++) {

                JSONObject jsonObject = driverInfo.getJSONObject(driverInfoIndex);
                Row osDetailsRow = new Row("TargetOSVersion");

                osDetailsRow.set("PROCESSOR_ARCHITECTURE", jsonObject.getInt("PROCESSOR_ARCHITECTURE"));
                osDetailsRow.set("MAJOR_VERSION", jsonObject.getInt("MAJOR_VERSION_FROM"));
                osDetailsRow.set("MINOR_VERSION", jsonObject.getInt("MINOR_VERSION_FROM"));
                osDetailsRow.set("BUILD_NUMBER", jsonObject.getInt("BUILD_NUMBER_FROM"));
                osDetailsRow.set("LATEST_MAJOR_VERSION", jsonObject.getInt("MAJOR_VERSION_TO"));
                osDetailsRow.set("LATEST_MINOR_VERSION", jsonObject.getInt("MINOR_VERSION_TO"));
                osDetailsRow.set("LATEST_BUILD_NUMBER", jsonObject.getInt("BUILD_NUMBER_TO"));
                osDetailsRow.set("PRODUCT_TYPE", jsonObject.getInt("PRODUCT_TYPE"));
                osDetailsRow.set("SUITE_MASK", jsonObject.getInt("SUITE_MASK"));
                // Identical OS ranges share one TargetOSVersion row, because addOrGetDB returns
                // the existing row instead of inserting a duplicate.
                Long osDetailsID = (Long) getInstance().addOrGetDB("TargetOSVersion", osDetailsRow).getFirstRow("TargetOSVersion").get("TARGET_OS_VERSION_ID");

                JSONArray hardwareIDList = jsonObject.getJSONArray("HARDWARE_ID_LIST");
                if (modelDetails == null) {
                    // The share path is resolved from the first driver's SOURCE_FOLDER only, and
                    // the result is reused for every later driver in this call. An empty result
                    // keeps the storage location read from OSDShareRepository.
                    if (isFirst) {
                        String extractedShareFromFilePath = new RepositoryService().getSharePathFromFilePath(driverRepositoryID, driverJSONObject.get("SOURCE_FOLDER").toString());
                        if (extractedShareFromFilePath.isEmpty()) {
                            osdDriverLogger.log(Level.INFO, "Share path does not matched with Share path with file name");
                        } else {
                            sharePath = extractedShareFromFilePath;
                            osdDriverLogger.log(Level.INFO, "Extracted Share Path : {0}", sharePath);
                        }
                        isFirst = Boolean.FALSE;
                    }
                    // Escaped backslashes in the share path are doubled, then Pattern.quote makes
                    // the path literal, and the "(?i)" prefix makes the match ignore case, so only
                    // the first occurrence of the share path is stripped from the source folder.
                    // If the share path is not found, the source folder is kept whole.
                    driverLibraryPath = driverJSONObject.get("SOURCE_FOLDER").toString().replaceFirst("(?i)" + Pattern.quote(sharePath.replaceAll(Pattern.quote("\\\\"), "\\\\\\\\")), ""); // strip the share path prefix from the source folder
                    int startIndex = driverLibraryPath.startsWith("\\")?1:0;
                    // A single leading and trailing backslash are dropped, so the stored path is
                    // relative to the share. For example, "\Audio\Realtek\" becomes
                    // "Audio\Realtek". A path with neither is kept unchanged.
                    driverLibraryPath = driverLibraryPath.endsWith("\\") ? driverLibraryPath.substring(startIndex, driverLibraryPath.length() - 1) : (startIndex==1)?driverLibraryPath.substring(startIndex):driverLibraryPath;
                } else {
                    // When model details are present, only the last backslash-separated segment of
                    // the source folder is kept, under OSDCommonDrivers. The rest of the
                    // agent-side path is discarded.
                    driverLibraryPath = "OSDCommonDrivers" + File.separator + driverJSONObject.get("SOURCE_FOLDER").toString().substring(driverJSONObject.get("SOURCE_FOLDER").toString().lastIndexOf('\\') + 1);
                }
                Long pathID = getInstance().addOrGetID("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID", "DRIVER_LIBRARY_PATH", driverLibraryPath);// Getting the source driver library path

                Long manufacturerID = getInstance().addOrGetID("Manufacturer", "MANUFACTURER_ID", "MANUFACTURER_NAME", jsonObject.get("MANUFACTURER").toString()); // Getting Manufacturer ID from DB, if not available, insert and get it.
                for (int hardwareIDIndex = 0; hardwareIDIndex < hardwareIDList.length(); hardwareIDIndex++) {

                    Row hardwareIDRow = new Row("HardwareIDList");
                    hardwareIDRow.set("HARDWARE_ID", hardwareIDList.get(hardwareIDIndex));
                    Long hardwareListID = (Long) getInstance().addOrGetDB("HardwareIDList", hardwareIDRow).getFirstRow("HardwareIDList").get("HARDWARE_ID_LIST_ID"); // Hardware ID

                    // mapping of hardware ID with driver details, target OS, library, path and manufacturer
                    Row hardwareOSMappingRow = new Row("HardwareTargetOSMapping");
                    hardwareOSMappingRow.set("HARDWARE_ID", hardwareListID);
                    hardwareOSMappingRow.set("TARGET_OS_ID", osDetailsID);
                    hardwareOSMappingRow.set("DRIVER_DETAILS_ID", driverDetailsID);
                    // The repository ID passed in is stored as LIBRARY_ID, and this is the column
                    // processRemoveDriverList later filters on.
                    hardwareOSMappingRow.set("LIBRARY_ID", driverRepositoryID);
                    hardwareOSMappingRow.set("DRIVER_PATH", pathID);
                    hardwareOSMappingRow.set("MANUFACTURER_ID", manufacturerID);
                    getInstance().addOrGetDB("HardwareTargetOSMapping", hardwareOSMappingRow);
                    // Hardware-to-model mappings are written only when both the manufacturer ID
                    // and the model ID were resolved from modelDetails.
                    if (machineManufacturerID != null && machineModelID != null) {
                        Row hardwareIDModelMappingRow = new Row("HardwareIDModelMapping");
                        hardwareIDModelMappingRow.set("HARDWARE_ID_LIST_ID", hardwareListID);
                        hardwareIDModelMappingRow.set("MANUFACTURER_ID", machineManufacturerID);
                        hardwareIDModelMappingRow.set("MODEL_ID", machineModelID);
                        getInstance().addOrGetDB("HardwareIDModelMapping", hardwareIDModelMappingRow);
                    }
                }
            }
        }
    }

    /**
     * Removes HardwareTargetOSMapping rows from the given DataObject only, for each listed driver
     * in its share repository. Nothing is persisted here. Returns the largest non-zero TIMESTAMP
     * seen, or -1 if there is none.
     */
    public Long processRemoveDriverList(DataObject remoteOfficeDriversDO, JSONArray removeDriverList, Long remoteOfficeID) {
        Long timeStamp = (long) -1;
        try {
            if (removeDriverList != null && removeDriverList.length() > 0) {
                for (int index = 0; index < removeDriverList.length(); index++) {
                    JSONObject removedDriverDetails = (JSONObject) removeDriverList.get(index);
                    Hashtable<String, Object> driverDetailsHash = new Hashtable<>();
                    Long shareRepoID = removedDriverDetails.getLong("SHARE_REPOSITORY_ID");
                    // A missing TIMESTAMP reads as 0 and is ignored. For example, timestamps 5, 0
                    // and 3 give 5.
                    timeStamp = (removedDriverDetails.optLong("TIMESTAMP") != 0 && removedDriverDetails.optLong("TIMESTAMP") > timeStamp) ? removedDriverDetails.getLong("TIMESTAMP") : timeStamp;
                    osdDriverLogger.log(Level.INFO, "Driver Details to remove : Inf file Name : {0}", removedDriverDetails.get("INF_FILENAME"));
                    driverDetailsHash.put("DRIVER_CLASS", removedDriverDetails.getString("CLASS"));
                    driverDetailsHash.put("DRIVER_VERSION", removedDriverDetails.getString("VERSION"));
                    driverDetailsHash.put("DRIVER_INF_FILE_NAME", removedDriverDetails.getString("INF_FILENAME"));
                    driverDetailsHash.put("DRIVER_DATE", removedDriverDetails.getString("DATE"));
                    driverDetailsHash.put("DRIVER_DATE_TIMESTAMP", convertDriverDateToTimestamp(removedDriverDetails.getString("DATE")));
                    driverDetailsHash.put("DRIVER_PROVIDER", removedDriverDetails.getString("PROVIDER_NAME"));
                    // These criteria are case-sensitive, unlike the insert lookup above, so a case
                    // difference in any field leaves the mapping in place.
                    Criteria driverDetailsCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), removedDriverDetails.getString("CLASS"), 0);
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"), removedDriverDetails.getString("VERSION"), 0));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), removedDriverDetails.getString("INF_FILENAME"), 0));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE"), removedDriverDetails.getString("DATE"), 0));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), convertDriverDateToTimestamp(removedDriverDetails.getString("DATE")), 0));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"), removedDriverDetails.getString("PROVIDER_NAME"), 0));
                    // With a null or empty DataObject, entries are still read for their
                    // timestamps, but nothing is deleted.
                    if (remoteOfficeDriversDO != null && !remoteOfficeDriversDO.isEmpty()) {
                        List driverIDsInRO = DBUtil.getColumnValuesAsList(remoteOfficeDriversDO.getRows("DriverLibraryDetails", driverDetailsCriteria), "DRIVER_DETAILS_ID");
                        // Operator 8 matches any of the collected IDs. It is combined with the
                        // repository ID so that mappings of the same driver in other repositories
                        // are kept.
                        Criteria shareRepoDriverCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverIDsInRO.toArray(), 8);
                        shareRepoDriverCriteria = shareRepoDriverCriteria.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepoID, 0));
                        remoteOfficeDriversDO.deleteRows("HardwareTargetOSMapping", shareRepoDriverCriteria);
                    }
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred while processing removing drivers", e);
        }
        return timeStamp;
    }
}
