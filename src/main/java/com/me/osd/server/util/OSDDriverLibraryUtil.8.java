package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDriverLibraryUtil {

    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    public Criteria getCriteriaFromMachineSettings(Map<String, Object> osDetails) throws Exception {

        // Every key read here must be present and numeric; a missing key throws
        // NullPointerException and a non-numeric value throws NumberFormatException, both passed
        // to the caller.
        int majorVersion = Integer.parseInt(osDetails.get("MAJOR_VERSION").toString());
        int minorVersion = Integer.parseInt(osDetails.get("MINOR_VERSION").toString());
        int suiteMask = Integer.parseInt(osDetails.get("SUITE_MASK").toString());
        int productType = Integer.parseInt(osDetails.get("PRODUCT_TYPE").toString());
        int buildNumber = Integer.parseInt(osDetails.get("BUILD_NUMBER").toString());

        //Applying OS criteria with machine's Processor Architecture

        Criteria OSCriteria;
        // On a 64-bit OS the machine's own processor architecture value is added to the accepted
        // list; otherwise only the fixed list is used. Operator 8 builds an IN clause over the
        // array.
        if(Integer.parseInt(osDetails.get("OS_ARCHITECTURE").toString()) == (OSDConstants.OS_ARCHITECTURE_64)) {
            OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new Integer[]{16, 9, 6, Integer.parseInt(osDetails.get("PROCESSOR_ARCHITECTURE").toString())}, 8);
        }
        else {
            OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new Integer[]{16, 32, 5} ,8);
        }

        //Product type check
        Criteria productTypeCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), productType, 0);
        // A stored PRODUCT_TYPE of zero acts as a wildcard, so rows without a product type still
        // match every machine.
        productTypeCriteria = productTypeCriteria.or(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"),OSDConstants.CONSTANT_ZERO, 0);

        //Suite Mask check
        Criteria suiteMaskCriteria = new Criteria(Column.getColumn("TargetOSVersion", "SUITE_MASK"), suiteMask, 0);
        // A stored SUITE_MASK of zero is likewise a wildcard.
        suiteMaskCriteria = suiteMaskCriteria.or(Column.getColumn("TargetOSVersion", "SUITE_MASK"),OSDConstants.CONSTANT_ZERO, 0);

        //Case 1 : Checking for an entry with everything as 0. (General OS)
        Criteria buildZeroCheck = new Criteria(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"),OSDConstants.CONSTANT_ZERO, 0);
        buildZeroCheck = buildZeroCheck.and(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"),OSDConstants.CONSTANT_ZERO, 0);
        buildZeroCheck = buildZeroCheck.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"),OSDConstants.CONSTANT_ZERO, 0);

        //Case 2 : Specific build number of an OS
        Criteria buildNumberCriteria  = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, 0);
        buildNumberCriteria = buildNumberCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, 0);
        // The build number must be at least the machine's (operator 6), while Case 6 requires the
        // latest build to be at most the machine's (operator 5); together they bound a row to a
        // range of builds.
        buildNumberCriteria = buildNumberCriteria.and(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), buildNumber, 6);

        //Case 3 : Specific Minor OS and Major OS version
        Criteria minorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, 0);
        // Operator 7 is the counterpart of the range check in Case 7, which uses operator 5 on the
        // latest minor version.
        minorVersionCriteria = minorVersionCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, 7);

        //Case 4 : Specific Major OS
        Criteria majorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, 7);

        //Consolidated Version criteria
        Criteria criteria1 = buildZeroCheck.or(buildNumberCriteria).or(minorVersionCriteria).or(majorVersionCriteria);

        //Case 5 : Checking for latest build 0 (General)
        Criteria latestBuildZeroCheck = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"),OSDConstants.CONSTANT_ZERO, 0);
        latestBuildZeroCheck = latestBuildZeroCheck.and(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"),OSDConstants.CONSTANT_ZERO, 0);
        latestBuildZeroCheck = latestBuildZeroCheck.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"),OSDConstants.CONSTANT_ZERO, 0);

        //Case 6 : Range check for build number of an OS
        Criteria latestBuildNumberCriteria  = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, 0);
        latestBuildNumberCriteria = latestBuildNumberCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), minorVersion, 0);
        // The latest build must be at most the machine's build. Example: a row with BUILD_NUMBER
        // 19041 and LATEST_BUILD_NUMBER 19045 matches a build-19044 machine through Cases 2 and 6
        // only if its major and minor versions equal the machine's.
        latestBuildNumberCriteria = latestBuildNumberCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), buildNumber, 5);

        //Case 7 : Range Check for specific Minor OS and Major OS version
        Criteria latestMinorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, 0);
        latestMinorVersionCriteria = latestMinorVersionCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), minorVersion, 5);

        //Case 8 : Range Check for specific Major OS
        Criteria latestMajorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, 5);

        //Consolidated Range criteria
        Criteria criteria2 = latestBuildZeroCheck.or(latestBuildNumberCriteria).or(latestMinorVersionCriteria).or(latestMajorVersionCriteria);

        //Merge Range and Version
        Criteria buildFinal = criteria1.and(criteria2);

        //Merge all criteria
        OSCriteria = OSCriteria.and(buildFinal);
        OSCriteria = OSCriteria.and(productTypeCriteria);
        OSCriteria = OSCriteria.and(suiteMaskCriteria);

        return OSCriteria;
    }
    
    /**
     * Returns the stored rows matching the given row, adding the row only when none match. On a
     * DataAccessException the result of the lookup is returned, or null if the lookup itself
     * failed, so callers must check for both.
     */
    public DataObject addOrGetDB(String tableName, Row tableRow){
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get(tableName, tableRow);
            if (!dataObject.isEmpty()) {
                return dataObject;
            }
            dataObject.addRow(tableRow);
            return SyMUtil.getPersistence().add(dataObject);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.INFO, "Exception in addOrUpdateDB() : ", e);
        }
        return dataObject;
    }
    
    /**
     * Handles a driver copy report from the agent. Only status 4 leads to a database update; any
     * other status is only logged. Whatever the outcome, the finally block asks for the agent to
     * be uninstalled, unless imaging or a USMT backup is still running on the same client.
     */
    public void driverCopyStatusFromAgent(JSONObject copyStatus) {
        int statusCode = Integer.parseInt(copyStatus.get("TASK_STATUS").toString());
        // Both fields are parsed outside the try, so a missing or non-numeric TASK_STATUS or
        // CLIENT_ID throws to the caller and the finally block never runs.
        Long clientID = Long.parseLong(copyStatus.get("CLIENT_ID").toString());
        try {
            if (statusCode == 4) {
                // The manufacturer must be at index 0 and the model at index 1, because that is
                // the order passed on to updateDriversInDB.
                ArrayList<String> modelDetails = new ArrayList<>();
                modelDetails.add(0, copyStatus.get("MANUFACTURER_NAME").toString());
                modelDetails.add(1, copyStatus.get("MODEL_NAME").toString());
                Long remoteOfficeID = Long.valueOf(copyStatus.get("REMOTE_OFFICE_ID").toString());
                long driverLibraryID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
                // Stays -1 when the report carries no computer name or domain.
                long osdResourceID = -1;
                if (copyStatus.has("COMPUTER_NAME") && copyStatus.has("COMPUTER_DOMAIN_NAME")) {
                    osdResourceID = OSDUtil.getInstance().getOSDResourceID(copyStatus.getString("COMPUTER_NAME"), copyStatus.getString("COMPUTER_DOMAIN_NAME"), CustomerInfoUtil.getInstance().getCustomerId());
                }
                osdDriverLogger.log(Level.INFO, "driverCopyStatusAgent roID : {0}, libID : {1}", new Object[]{remoteOfficeID, driverLibraryID});
                if (driverLibraryID != -1) {
                    JSONObject driverObject = copyStatus.optJSONObject("ServerDBResponse");
                    if (driverObject != null) {
                        getInstance().updateDriversInDB(driverObject, driverLibraryID, modelDetails, osdResourceID, remoteOfficeID);
                    }
                } else {
                    osdDriverLogger.log(Level.INFO, "Primary driver collection is not configured... ");
                }
                // This update runs even when driverLibraryID is -1; in that case the criteria
                // matches a repository id of -1.
                UpdateQuery scannedTimeUpdate = new UpdateQueryImpl("ShareRepository");
                scannedTimeUpdate.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
                scannedTimeUpdate.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverLibraryID, 0));
                SyMUtil.getPersistence().update(scannedTimeUpdate);
                OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, true, driverLibraryID, getInstance().getDriverCount(driverLibraryID));
            } else {
                osdDriverLogger.log(Level.INFO, "Drivers are not copied to the driver repository. ");
            }
        }
        catch (SyMException ex) {
            osdDriverLogger.log(Level.WARNING, "SyMException occurred during scan while driver collection", ex);
            osdDriverLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
        }
        catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception in driverCopyStatusFromAgent() : ", ex);
        } finally {
            // Runs after success and after any caught exception, so a failed update still leads to
            // the uninstall request.
            if (!OSDImagingUtil.getInstance().isImagingProgressInResource(clientID) && !OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(clientID)) {
                OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
            }
        }
    }
    
    /**
     * Returns true when a relation with status 1 exists for the resource. A lookup failure also
     * returns true.
     */
    public boolean isDriverCollected(Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), resourceID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDResourceRelation", "STATUS"), 1, 0));
            DataObject dataObject = SyMUtil.getPersistence().get("OSDResourceRelation", criteria);
            if (!dataObject.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception caught in isDriverCollected() " + e);
            return true;
        }
        return false;
    }

    public void collectDriversThroughDCAgent(Long resourceID, Long remoteOfficeID) {
        // LOCAL_OFFICE is compared with equals, so a null remoteOfficeID throws here, before the
        // try block.
        Boolean isLocalOffice = remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE);
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, 0));
            if (!dataObject.isEmpty()) {
                String computerName = (String) dataObject.getFirstValue("Resource", "NAME");
                String domainName = (String) dataObject.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
                Long customerID = (Long) dataObject.getFirstValue("Resource", "CUSTOMER_ID");
                Long osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName, customerID);
                // When the machine has no OSD resource yet, one is created, with type 2, under the
                // resource's customer.
                if (osdResourceID.longValue() == -1L) {
                    osdResourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 2, customerID);
                }
                boolean isInstallationCalled = DCOSDUtil.getInstance().installDriverCollector(resourceID);
                if (isInstallationCalled) {
                    OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_INITIATED", isLocalOffice);
                    // The OSD resource is mapped only when the installer call was made; a failed
                    // call only records the failure event.
                    DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, resourceID, 0);
                } else {
                    OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_INITIATION_FAILED", isLocalOffice);
                }
            }
        } catch (Exception e) {
            OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_INITIATION_FAILED", isLocalOffice);
            osdDriverLogger.log(Level.WARNING, "Exception caught in collectDriversThroughDCAgent() " + e);
        }
    }
    
    /**
     * Only a stored parameter of exactly "1" enables the flow. A null parameter, any other value,
     * or a parse failure gives false.
     */
    public boolean isDriverInstallFromDeploymentMachineEnabled() throws Exception {
        try {
            String driverInstallFlowStatus = OSDUtil.getInstance().getOSDCustomerParameter("DRIVER_INSTALL_NEW_FLOW_STATUS");
            if (driverInstallFlowStatus == null) {
                return false;
            }
            return Integer.parseInt(driverInstallFlowStatus) == 1;
        }
        catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception caught in driver install from deployment machine enabled : ", ex);
            return false;
        }
    }
    
    /**
     * Links the model to every hardware ID the agent reported, adding any hardware IDs that are
     * missing. Pairs already mapped are skipped, so running this again with the same list adds no
     * duplicate rows.
     */
    public void processDeviceDriverDetails(JSONObject deviceDriverDetails) {
        osdDriverLogger.log(Level.INFO, "Process device driver details started...{0}", System.currentTimeMillis());
        try {
            if (deviceDriverDetails.optJSONArray("DEVICE_DETAILS_LIST") != null) {
                DataObject hardwareIDModelMappingDO = SyMUtil.getPersistence().constructDataObject();
                Long manufacturerID = OSDUtil.getInstance().getManufacturerID(deviceDriverDetails.getString("MANUFACTURER_NAME"));
                Long modelID = OSDUtil.getInstance().getModelID(deviceDriverDetails.getString("MODEL_NAME"));
                JSONArray deviceDetailsList = deviceDriverDetails.getJSONArray("DEVICE_DETAILS_LIST");
                ArrayList hardwareIDList = OSDDriverRemoteRepositoryUtil.getInstance().getConsolidatedHardwareIDList(deviceDetailsList);
                // A set, so an id that is found through several hardware IDs is mapped only once.
                Set<Long> hardwareIDListIDs = new HashSet<>();
                for (int index = 0; index < hardwareIDList.size(); index++) {
                    String hardwareID = hardwareIDList.get(index).toString();

                    // The last argument false makes the HARDWARE_ID match case-insensitive, so
                    // hardware IDs that differ only in case share one list entry.
                    DataObject hardwareIDLISTDO = SyMUtil.getPersistence().get("HardwareIDList",new Criteria(Column.getColumn("HardwareIDList","HARDWARE_ID"),hardwareID,0,false));
                    List<Long> hardwareIDListForDriver = DBUtil.getColumnValuesAsList(hardwareIDLISTDO.getRows("HardwareIDList"),"HARDWARE_ID_LIST_ID");

                    // Only a list that is present and empty leads to an insert; a non-empty list
                    // adds all matching ids, which may be more than one.
                    if(hardwareIDListForDriver !=null && hardwareIDListForDriver.size()<1) {
                        Row hardwareIDListRow = new Row("HardwareIDList");
                        hardwareIDListRow.set("HARDWARE_ID", hardwareID);
                        hardwareIDLISTDO.addRow(hardwareIDListRow);
                        // The id is read back from the data object returned by add, since it is
                        // only set when the row is stored.
                        Long hardwareIDListID = Long.valueOf(SyMUtil.getPersistence().add(hardwareIDLISTDO).getFirstValue("HardwareIDList", "HARDWARE_ID_LIST_ID").toString());
                        hardwareIDListIDs.add(hardwareIDListID);
                    } else {
                        hardwareIDListIDs.addAll(hardwareIDListForDriver);
                    }
                }

                Criteria modelCriteria = new Criteria(Column.getColumn("HardwareIDModelMapping", "MANUFACTURER_ID"), manufacturerID, 0);
                modelCriteria = modelCriteria.and(new Criteria(Column.getColumn("HardwareIDModelMapping", "MODEL_ID"), modelID, 0));

                DataObject existingHardwareIDsForModel = SyMUtil.getPersistence().get("HardwareIDModelMapping",modelCriteria);
                if(existingHardwareIDsForModel != null && !existingHardwareIDsForModel.isEmpty()) {
                    List<Long> existingHardwareIDS = DBUtil.getColumnValuesAsList(existingHardwareIDsForModel.getRows("HardwareIDModelMapping"), "HARDWARE_ID_LIST_ID");
                    // Removes the ids already mapped to this manufacturer and model, leaving only
                    // new pairs to insert.
                    hardwareIDListIDs.removeAll(existingHardwareIDS);

                }
                if(!hardwareIDListIDs.isEmpty()) {
                    for (Long hardwareID : hardwareIDListIDs) {
                        Row hardwareIDModelMappingRow = new Row("HardwareIDModelMapping");
                        hardwareIDModelMappingRow.set("HARDWARE_ID_LIST_ID", hardwareID);
                        hardwareIDModelMappingRow.set("MANUFACTURER_ID", manufacturerID);
                        hardwareIDModelMappingRow.set("MODEL_ID", modelID);
                        hardwareIDModelMappingDO.addRow(hardwareIDModelMappingRow);
                    }
                }
                // Runs even when the set is empty; in that case the data object holds no rows.
                SyMUtil.getPersistence().add(hardwareIDModelMappingDO);
            }
            osdDriverLogger.log(Level.INFO, "Process device driver details Done...{0}", System.currentTimeMillis());
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred in processDeviceDriverDetails", e);
        }
    }

    public Boolean isDriverInstallationSkipped() {
        return isDriverInstallationSkippedInPatcher();
    }
}
