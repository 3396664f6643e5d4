package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Matches driver-library entries to the devices reported by the agent, records per-device and
 * per-driver status in the deployment's device details, and sends the collected driver list to the
 * agent.
 */
public class OSDDriverLibraryUtil {

    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /**
     * This method would frame the driver details based on the driver request and send to agent.
     */
    public void frameAndSendDriversToAgent(DataObject deviceDetailsDO, Map<String, Object> driverRequest, Long clientID, Long remoteOfficeId, long deploymentID,boolean isFromReplicationResponse) throws Exception {
        ArrayList<Object> drivers = new ArrayList<Object>();
        try {
            // GROUP_ID must be present and numeric; otherwise the whole call ends in the catch
            // block before anything is written.
            int driverInstallationGroupID = Integer.parseInt(driverRequest.get("GROUP_ID").toString());
            osdDriverLogger.log(Level.INFO, "Going to frame and send drivers to agent for driver installation group {0} with deployment ID : {1} and isFromReplicationResponse : {2}", new Object[]{driverInstallationGroupID, deploymentID,isFromReplicationResponse});
            Map<String, Object> machineSettings = (HashMap) driverRequest.get("OperatingSystemDetails");
            List<Object> deviceList = driverRequest.get("DEVICE_LIST") == null ? new ArrayList<Object>() : (ArrayList) driverRequest.get("DEVICE_LIST");
            List<Object> installedDeviceList = driverRequest.get("PRE_INSTALLED_DEVICE_LIST") == null ? new ArrayList<Object>() : (ArrayList) driverRequest.get("PRE_INSTALLED_DEVICE_LIST");
            SelectQuery driverDetailsSelectQuery = getInstance().getDriversListSelectQuery();
            Criteria machineSettingsCriteria = getInstance().getCriteriaFromMachineSettings(machineSettings);
            // Only drivers stored in repositories shared with this branch office, and whose
            // DRIVER_STATUS is not equal to 2, are loaded. All later matching filters this
            // in-memory result instead of querying again.
            Criteria branchOfficesCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
            Criteria activeDriverCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), Integer.valueOf(2), 1);
            driverDetailsSelectQuery.setCriteria(machineSettingsCriteria.and(branchOfficesCriteria).and(activeDriverCriteria));
            DataObject driverDetailsDO = SyMUtil.getPersistence().get(driverDetailsSelectQuery);
            // These collections are shared by every device in both loops, so a driver that suits
            // several devices is framed and sent only once.
            Map<Long, Object> storageDetailsCache = new HashMap<Long, Object>();
            List<String> alreadyAddedDriversDetails = new ArrayList<String>();
            Map<Long, Map<Long, Integer>> driverListINFIndexDetailsList = new HashMap<Long, Map<Long, Integer>>();
            boolean isRepoScanRequired = false;

            // Check matching driver for the driver missed devices
            osdDriverLogger.log(Level.INFO, "Going to check DO for matching driver for driver missed devices...");
            // Compatible IDs are checked only when hardware IDs found fewer than this many drivers
            // for the device.
            int driverCountForDevice = getDriversCountForDeviceFromOSDParams();
            for (Object deviceObject : deviceList) {
                // This list is reset for each device, while driversMappedWithDevice holds the
                // mappings already saved for this deployment from earlier passes.
                List<Long> addedDriverINFIDs = new ArrayList<Long>();
                Map<String, Object> device = (HashMap) deviceObject;
                int deviceSpecificID = Integer.parseInt(device.get("DEVICE_SPECIFIC_ID").toString());

                List<Long> driversMappedWithDevice = getDriversMappedWithDeviceFromDO(deviceDetailsDO, deviceSpecificID, deploymentID);
                osdDriverLogger.log(Level.INFO, "Going to check matching driver in DO for driver missed device with device specific ID : {0} ", deviceSpecificID);

                List<String> hardwareIDList = device.get("HARDWARE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList) device.get("HARDWARE_ID_LIST");
                if (!hardwareIDList.isEmpty()) {
                    // HARDWARE_ID is matched with an IN list, with case sensitivity turned off by
                    // the false argument.
                    Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.toArray(), 8, false);
                    List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", hardwareIDCriteria), "HARDWARE_ID_LIST_ID");
                    Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), 8);
                    // The first matching row is used only to test whether any driver matches. The
                    // full criteria is passed on, so addOrUpdateDrivers can pick up every matching
                    // mapping.
                    Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria);
                    if (matchedDriverRow != null) {
                        osdDriverLogger.log(Level.INFO, "Matching drivers found for the device with Hardware IDs");
                        addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria, deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                    }
                }

                if (addedDriverINFIDs.size() < driverCountForDevice) {
                    osdDriverLogger.log(Level.INFO, "Going to check with compatible IDs. The addedDrivers count is {0}", addedDriverINFIDs.size());
                    List<String> compatibleIDList = device.get("COMPATIBLE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList) device.get("COMPATIBLE_ID_LIST");
                    if (!compatibleIDList.isEmpty()) {
                        Criteria compatibleIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), compatibleIDList.toArray(), 8, false);
                        List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", compatibleIDCriteria), "HARDWARE_ID_LIST_ID");
                        Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), 8);
                        Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria);
                        if (matchedDriverRow != null) {
                            osdDriverLogger.log(Level.INFO, "Matching drivers found for the device with compatible IDs");
                            addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria, deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                        }
                    }
                }

                if (!addedDriverINFIDs.isEmpty()) {
                    List<Long> driversToBeMapped = new ArrayList<Long>(addedDriverINFIDs);
                    osdDriverLogger.log(Level.INFO, "Drivers {0} found for device with device specific ID : {1}",new Object[]{addedDriverINFIDs, deviceSpecificID});
                    Row pdDriverInstallationRow = addOrUpdateDeviceDetails(device, deviceDetailsDO, deploymentID, -1, getRemarksForDeviceStatus(-1));

                    // Only drivers not already mapped to this device are newly mapped; for
                    // example, with mapped [4, 7] and found [7, 9], only 9 is added. This must run
                    // before the next line, because both lines read the lists that the other one
                    // trims.
                    driversToBeMapped.removeIf(driversMappedWithDevice::contains);
                    // After this, driversMappedWithDevice holds only drivers that were mapped
                    // before but did not match this time, and only those are checked for a failed
                    // status below.
                    driversMappedWithDevice.removeIf(addedDriverINFIDs::contains);

                    if (!driversMappedWithDevice.isEmpty()) {
                        List<Long> failedDrivers=new ArrayList<>();
                        for (long driverDetailsID : driversMappedWithDevice) {
                            Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                            if (status != null && status == -1) {
                                failedDrivers.add(driverDetailsID);
                            }
                        }
                        if (!failedDrivers.isEmpty()) {
                            // A mapped driver whose status is -1 and that no longer matches is set
                            // to 2 when this call comes from a replication response, and to -3
                            // otherwise.
                            int statusToUpdate=isFromReplicationResponse? 2 : -3;
                            osdDriverLogger.log(Level.INFO, "Going to update {0} status for driver IDs : {1} with device specific ID : {2}", new Object[]{statusToUpdate, failedDrivers, deviceSpecificID});
                            // This reads pdDriverInstallationRow without a null check, although
                            // the mapping step below guards against a null row.
                            changeDriverStatusInDO(deviceDetailsDO, Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()), failedDrivers, statusToUpdate);
                        }
                    }

                    if (pdDriverInstallationRow != null && !driversToBeMapped.isEmpty()) {
                        osdDriverLogger.log(Level.INFO, "Going to map drivers {0} with device specific ID : {1}", new Object[]{driversToBeMapped, deviceSpecificID});
                        mapDriversWithDeviceDetails(deviceDetailsDO, driversToBeMapped, pdDriverInstallationRow, -1);
                    }else {
                        osdDriverLogger.log(Level.INFO, "Skipped mapping of drivers with device for device specific ID : {0} for deployment ID {1}", new Object[]{deviceSpecificID, deploymentID});
                    }
                } else if(isFromReplicationResponse && !driversMappedWithDevice.isEmpty()){
                    Row pdDriverInstallationRow=deviceDetailsDO.getRow("PDDriverInstallation",new Criteria(Column.getColumn("PDDriverInstallation","DEVICE_SPECIFIC_ID"),deviceSpecificID,0));
                    if(pdDriverInstallationRow!=null){
                        List<Long> replicationFailedDrivers=new ArrayList<>();
                        for(long driverDetailsID:driversMappedWithDevice){
                            Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                            if(status != null && status == -1){
                                replicationFailedDrivers.add(driverDetailsID);
                            }
                        }
                        if(!replicationFailedDrivers.isEmpty()){
                            osdDriverLogger.log(Level.INFO,"Going to update replication failed status for driver IDs : {0} with device specific ID : {1}",new Object[]{replicationFailedDrivers,deviceSpecificID});
                            // The device status is set to 2 only when every earlier-mapped driver
                            // is in the -1 state. If just some of them failed, the device row is
                            // left as it is and only those drivers are updated.
                            if(replicationFailedDrivers.size()==driversMappedWithDevice.size()){
                                addOrUpdateDeviceDetails(device,deviceDetailsDO,deploymentID,2,getRemarksForDeviceStatus(2));
                            }
                            changeDriverStatusInDO(deviceDetailsDO,Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()),replicationFailedDrivers,2);
                        }
                    }
                } else if(driversMappedWithDevice.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Drivers not found for device with device specific ID : {0}", deviceSpecificID);
                    addOrUpdateDeviceDetails(device, deviceDetailsDO, deploymentID, 0, getRemarksForDeviceStatus(0));
                    // If matching driver not found for a device, initiate scan
                    isRepoScanRequired = true;
                }
            }

            // Check matching driver for the driver pre installed devices
            osdDriverLogger.log(Level.INFO, "Going to check DO for matching driver for driver pre installed devices...");
            for (Object installedDeviceObject : installedDeviceList) {
                List<Long> addedDriverINFIDs = new ArrayList<Long>();
                Map<String, Object> installedDevice = (HashMap) installedDeviceObject;
                int deviceSpecificID = Integer.parseInt(installedDevice.get("DEVICE_SPECIFIC_ID").toString());
                List<Long> driversMappedWithDevice = getDriversMappedWithDeviceFromDO(deviceDetailsDO, deviceSpecificID, deploymentID);
                List<String> hardwareIDList = installedDevice.get("HARDWARE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList) installedDevice.get("HARDWARE_ID_LIST");
                String driverDate = installedDevice.get("DRIVER_DATE").toString();
                Long driverTimestamp = getInstance().convertDriverDateToTimestamp(driverDate);
                osdDriverLogger.log(Level.INFO, "Going to check matching driver in DO for driver pre installed device with device specific ID : {0} and driver timestamp {1}", new Object[]{deviceSpecificID, driverTimestamp});

                // Only library drivers whose date timestamp passes operator 5 against the
                // installed driver's timestamp are considered. This keeps a pre-installed device
                // from being offered a driver that is not newer.
                Criteria timeStampCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), driverTimestamp, 5);
                List driverDetailsIDList = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("DriverLibraryDetails", timeStampCriteria), "DRIVER_DETAILS_ID");
                // If no driver passes the timestamp filter, this is an empty IN list, so no row
                // can match and nothing is offered for this device.
                Criteria driverDetailsIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsIDList.toArray(), 8);

                if (!hardwareIDList.isEmpty()) {
                    Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.toArray(), 8, false);
                    List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", hardwareIDCriteria), "HARDWARE_ID_LIST_ID");
                    Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), 8);
                    // The hardware-ID match is filtered by date here, but addOrUpdateDrivers below
                    // is given the criteria without the date filter. In the compatible-ID path,
                    // both filters are passed on.
                    Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria.and(driverDetailsIDCriteria));
                    if (matchedDriverRow != null) {
                        osdDriverLogger.log(Level.INFO, "Matching drivers with better versions found for the device with Hardware IDs");
                        addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria, deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                    }
                }

                if (addedDriverINFIDs.size() < driverCountForDevice) {
                    osdDriverLogger.log(Level.INFO, "Going to check with compatible IDs. The addedDrivers count is {0}", addedDriverINFIDs.size());
                    List<String> compatibleIDList = installedDevice.get("COMPATIBLE_ID_LIST") == null ? new ArrayList<>() : (ArrayList) installedDevice.get("COMPATIBLE_ID_LIST");
                    if (!compatibleIDList.isEmpty()) {
                        Criteria compatibleIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), compatibleIDList.toArray(), 8, false);
                        List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", compatibleIDCriteria), "HARDWARE_ID_LIST_ID");
                        Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), 8);
                        Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria.and(driverDetailsIDCriteria));
                        if (matchedDriverRow != null) {
                            osdDriverLogger.log(Level.INFO, "Matching drivers with better versions found for the device with Compatible IDs");
                            addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria.and(driverDetailsIDCriteria), deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                        }
                    }
                }

                if (!addedDriverINFIDs.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Drivers {0} found for driver pre installed device with device specific ID : {1}", new Object[]{addedDriverINFIDs, deviceSpecificID});
                    List<Long> driversToBeMapped = new ArrayList<Long>(addedDriverINFIDs);
                    // The device row is written with status -2 but with the remarks for status -1.
                    Row pdDriverInstallationRow = addOrUpdateDeviceDetails(installedDevice, deviceDetailsDO, deploymentID, -2, getRemarksForDeviceStatus(-1));

                    driversToBeMapped.removeIf(driversMappedWithDevice::contains);
                    driversMappedWithDevice.removeIf(addedDriverINFIDs::contains);

                    if (!driversMappedWithDevice.isEmpty()) {
                        List<Long> failedDrivers=new ArrayList<>();
                        for (long driverDetailsID : driversMappedWithDevice) {
                            Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                            if (status != null && status == -1) {
                                failedDrivers.add(driverDetailsID);
                            }
                        }
                        if (!failedDrivers.isEmpty()) {
                            int statusToUpdate=isFromReplicationResponse? 2 : -3;
                            osdDriverLogger.log(Level.INFO, "Going to update {0} status for driver IDs : {1} with device specific ID : {2}", new Object[]{statusToUpdate, failedDrivers, deviceSpecificID});
                            changeDriverStatusInDO(deviceDetailsDO, Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()), failedDrivers, statusToUpdate);
                        }
                    }

                    if (pdDriverInstallationRow != null && !driversToBeMapped.isEmpty()) {
                        osdDriverLogger.log(Level.INFO, "Going to map drivers {0} with device specific ID : {1}", new Object[]{driversToBeMapped, deviceSpecificID});
                        mapDriversWithDeviceDetails(deviceDetailsDO, driversToBeMapped, pdDriverInstallationRow, -1);
                    } else {
                        osdDriverLogger.log(Level.INFO, "Skipped mapping of drivers with device for device specific ID : {0} for deployment ID {1}", new Object[]{deviceSpecificID, deploymentID});
                    }
                } else if (isFromReplicationResponse && !driversMappedWithDevice.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Going to mark mapped devices {0} as replication failed with device specific ID : {1}", new Object[]{driversMappedWithDevice, deviceSpecificID});
                    Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, 0));
                    List<Long> replicationFailedDrivers = new ArrayList<>();
                    for (long driverDetailsID : driversMappedWithDevice) {
                        Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                        if (status != null && status == -1) {
                            replicationFailedDrivers.add(driverDetailsID);
                        }
                    }
                    if(!replicationFailedDrivers.isEmpty()){
                        osdDriverLogger.log(Level.INFO,"Going to update replication failed status for driver IDs : {0} with device specific ID : {1}",new Object[]{replicationFailedDrivers,deviceSpecificID});
                        if(replicationFailedDrivers.size()==driversMappedWithDevice.size()){
                            // For pre-installed devices, when all mapped drivers failed, the
                            // device status is set to 15 rather than 2.
                            addOrUpdateDeviceDetails(installedDevice,deviceDetailsDO,deploymentID,15,getRemarksForDeviceStatus(15));
                        }
                        changeDriverStatusInDO(deviceDetailsDO,Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()),replicationFailedDrivers,2);
                    }
                }else if(driversMappedWithDevice.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Drivers not found for driver pre installed device with device specific ID : {0}", deviceSpecificID);
                }
            }
            // This is the single save point for both loops. If an exception happens earlier, none
            // of the status changes are saved.
            SyMUtil.getPersistence().update(deviceDetailsDO);

            // This runs after the save, so the installation table is filled from the statuses just
            // written.
            OSDAgentUtil.getInstance().populateDriverInstallationTable(deploymentID, driverInstallationGroupID, -1, I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));

            // A scan runs only when some missed device found no driver, the group ID is below 2,
            // and no scan has started yet for this deployment. The last check keeps repeated
            // requests from starting the scan again.
            if (isRepoScanRequired && driverInstallationGroupID < 2 && !isScanAlreadyInitiated(deploymentID)) {
                List<Long> remoteOfficeIDList = new ArrayList<Long>();
                // On SAS, the local office repository is left out of the scan list.
                if(!CustomerInfoUtil.isSAS()){
                    remoteOfficeIDList.add(OSDConstants.LOCAL_OFFICE);
                }
                // remoteOfficeId must not be null here; if it were, the exception would be logged
                // and the agent would receive no drivers.
                if(!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                    remoteOfficeIDList.add(remoteOfficeId);
                }

                osdDriverLogger.log(Level.INFO, "Going to initiate scan for branch office driver repositories driver repositories with remote office ID : {0} in driver installation group {1} for deployment ID : {2}", new Object[]{remoteOfficeIDList,driverInstallationGroupID,deploymentID});
                initiateScanForBranchOfficeDriverRepositories(remoteOfficeIDList);
                // The scan is marked as initiated right after it is started, so that the guard
                // above skips it on later calls.
                updateScanInitiatedStatusInPDDriverInProgress(deploymentID, driverInstallationGroupID, 1);
            }

            // The drivers are sent even when the list is empty, which lets the agent receive a
            // reply for devices that had no match.
            sendDriverDataToAgent(clientID, new JSONArray(drivers), 2);

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in sending driver details to agent : ", e);
        }
    }

}
