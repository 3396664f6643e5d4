package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

public class OSDDriverLibraryUtil {
    RepositoryService repositoryService = new RepositoryService();

    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    /**
     * Returns true only when at least one of the given driver details is mapped in
     * HardwareTargetOSMapping to a share repository of the same branch office as repositoryID. Any
     * exception is logged and reported as false, so callers cannot tell an error from "not
     * available".
     */
    public boolean isDriverAlreadyAvailable(List driverDetailsIDs, Long repositoryID) {
        try {
            Criteria repositoryID_Cri = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0);
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryID_Cri);
            Long remoteOfficeID = OSDConstants.LOCAL_OFFICE;
            if (repositoryDO != null && !repositoryDO.isEmpty()) {
                // Taken from the first relation row only; a repository mapped to several offices
                // is checked against just that one.
                remoteOfficeID = Long.valueOf(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            }
            // An empty ID list returns false before building the query, so an IN criteria is never
            // built from an empty array.
            if (driverDetailsIDs.isEmpty()) {
                return false;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, 2));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            Criteria criteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsIDs.toArray(), 8);
            // A branch office ID of -1 means no office filter, so any repository holding the
            // drivers counts. Any other value, including LOCAL_OFFICE when the repository is not
            // found, restricts the match to that office.
            if (!remoteOfficeID.equals((long) -1)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            }
            selectQuery.setCriteria(criteria);
            if (SyMUtil.getPersistence().get(selectQuery).isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in isDriverAlreadyAvailable() : ", e);
            return false;
        }
        return true;
    }

    /**
     * Converts each element with toString, so numbers and nested objects become their text form;
     * an empty array gives an empty result.
     */
    public String[] jsonArrayToArray(final JSONArray jsonArray) throws Exception {
        final String[] returnArray = new String[jsonArray.length()];

        for (int jsonArrayIndex = 0; jsonArrayIndex < jsonArray.length(); ++jsonArrayIndex) {
            returnArray[jsonArrayIndex] = jsonArray.get(jsonArrayIndex).toString();
        }
        return returnArray;
    }

    /**
     * Decides how to answer an agent's hardware/driver request: reply with an empty driver list
     * when installation is skipped or no repository exists, record the device list, send drivers
     * directly, or start or refresh a branch office replication. Exceptions are logged and
     * rethrown to the caller.
     */
    public void sendDriversListToAgent(Map<String, Object> driverRequest) throws Exception {
        try {
            Long clientID = Long.parseLong(driverRequest.get("CLIENT_ID").toString());
            osdDriverLogger.log(Level.INFO, "Entering sendDriversListToAgent clientID : {0}", clientID);

            int driverInstallationGroupID = Integer.parseInt(driverRequest.get("GROUP_ID").toString()); //OSD done via Imaging or Patcher
            // Both skip flags are read up front but only one applies: group 0 checks the OSDA
            // flag, any other group checks the Patcher flag.
            boolean isDriverInstallationSkippedInOSDA = getInstance().isDriverInstallationSkippedInOSDA();
            boolean isDriverInstallationSkippedInPatcher = getInstance().isDriverInstallationSkippedInPatcher();
            osdDriverLogger.log(Level.INFO, "Group ID : {0}, Driver Installation - SkippedInOSDA : {1}, SkippedInPatcher : {2} ", new Object[]{driverInstallationGroupID, isDriverInstallationSkippedInOSDA, isDriverInstallationSkippedInPatcher});

            String macAddress = driverRequest.get("MAC_ADDRESS").toString();
            String serviceTag = null; //not used for this lookup
            String diskDriveSerialNumber = null; //same as above
            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            Long timeStamp = Long.parseLong(driverRequest.get("TIMESTAMP").toString());

            long deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(timeStamp, macAddress, serviceTag, diskDriveSerialNumber);
            //If OSDA and driver installation not skipped --> proceed
            //OR If not OSDA and 'not' skipped --> proceed
            if ((driverInstallationGroupID == 0 && !isDriverInstallationSkippedInOSDA) || (driverInstallationGroupID != 0 && !isDriverInstallationSkippedInPatcher)) {
                Long branchOfficeId = getBranchOfficeId(machineId, timeStamp);
                Criteria criteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, 0);
                DataObject deviceDetailsDO = getDeviceDetailsWithDriversDO(criteria);

                // The full Manufacturer, DeviceInstancePath and HardwareIDList tables are merged
                // in so addOrGetRowInDOWithSingleColumn can reuse existing rows instead of
                // inserting duplicates.
                deviceDetailsDO.merge(SyMUtil.getPersistence().get("Manufacturer", (Criteria) null));
                deviceDetailsDO.merge(SyMUtil.getPersistence().get("DeviceInstancePath", (Criteria) null));
                deviceDetailsDO.merge(SyMUtil.getPersistence().get("HardwareIDList", (Criteria) null));

                int driverInstallationMode = Integer.parseInt(driverRequest.get("DRIVER_INSTALLATION_MODE").toString());
                osdDriverLogger.log(Level.INFO, "Driver installation new flow status for the deployment {0} : {1}", new Object[]{deploymentID, driverInstallationMode});
                // Mode 0 resolves and delivers drivers; mode 1 only records the reported devices
                // with status -1 and sends nothing to the agent. Any other mode does neither.
                if (driverInstallationMode == 0) {
                    //Driver repository status of the branch office of this machine
                    Map remoteOfficeRepoStatus =  repositoryService.getManualDriverRepositoryStatus(branchOfficeId);
                    boolean isDriverRepoConfigured = Boolean.parseBoolean(remoteOfficeRepoStatus.get("isManualDriverRepoCreated").toString());
                    
                    //Driver repository status of the local office
                    Map localOfficeRepoStatus = repositoryService.getManualDriverRepositoryStatus(OSDConstants.LOCAL_OFFICE);
                    boolean isLocalOfficeRepoConfigured = Boolean.parseBoolean(localOfficeRepoStatus.get("isManualDriverRepoCreated").toString());
                    // Without a local office driver repository there is nothing to replicate from,
                    // so replication is forced to skipped regardless of the configured setting.
                    boolean skipDriverReplication = isLocalOfficeRepoConfigured ? getInstance().isDriverReplicationSkipped() : true;

                    osdDriverLogger.log(Level.INFO, "DriverReplicationSkipped : {0} , Local Office driver repo configured : {1}", new Object[]{skipDriverReplication, isLocalOfficeRepoConfigured});
                    if (isDriverRepoConfigured) {
                        // Replication to a branch office is attempted only when it is not skipped
                        // and the machine's branch office is neither -1 nor LOCAL_OFFICE;
                        // otherwise drivers go straight from the local server.
                        if (skipDriverReplication || branchOfficeId.equals((long) -1) || branchOfficeId.equals(OSDConstants.LOCAL_OFFICE)) { //if "skipped" or need to send from local OSD server for
                            //                         1) no branch office OR 2) Imaging source is Local Office Server
                            osdDriverLogger.log(Level.INFO, "Repository not configured/Skipped driver replication. Skipping replication for remote office {0} for deployment ID {1}", new Object[]{branchOfficeId, deploymentID});
                            frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientID, branchOfficeId, deploymentID, false);
                        } else {
                            //Check whether replication from source remote office to target branch office is already in progress
                            Criteria criteria1 = new Criteria(Column.getColumn("DriverReplicationStatus", "MACHINE_ID"), machineId, 0);
                            // The CLIENT_ID column of DriverReplicationStatus is matched against
                            // the request timestamp, not clientID, so an ongoing replication is
                            // keyed by machine plus timestamp.
                            criteria1 = criteria1.and(new Criteria(Column.getColumn("DriverReplicationStatus", "CLIENT_ID"), timeStamp, 0));
                            DataObject driverReplicationInProgressDO = OSDDriverRemoteRepositoryUtil.getInstance().getOngoingDriverReplicationDO(branchOfficeId, criteria1);
                            if (driverReplicationInProgressDO != null && !driverReplicationInProgressDO.isEmpty()) {
                                osdDriverLogger.log(Level.INFO, "Driver replication already in progress for deployment {0} with machine ID {1}, timestamp {2}. Going to update the latest request", new Object[]{deploymentID, machineId, timeStamp});
                                // A repeat request during replication only refreshes the stored
                                // request details so the replication uses the latest device data.
                                OSDDriverRemoteRepositoryUtil.getInstance().updateAgentHardwareRequestDetails(driverRequest, clientID, null, branchOfficeId, machineId, null);
                            } else { //Do replication
                                osdDriverLogger.log(Level.INFO, "Local office repository and remote office repository configured. Going to check drivers for replication for remote office {0} for deployment ID {1}", new Object[]{branchOfficeId, deploymentID});
                                OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverReplication(deviceDetailsDO, driverRequest, branchOfficeId, clientID, machineId, deploymentID);
                            }
                        }
                    } else {
                        osdDriverLogger.log(Level.INFO, "Driver repository not configured. Sending empty json for remote office {0} for deployment ID {1}", new Object[]{branchOfficeId, deploymentID});
                        List<Object> deviceList = (List) driverRequest.get("DEVICE_LIST");
                        for (Object deviceObject : deviceList) {
                            // Devices are still recorded with status 0 so the deployment shows
                            // every reported device even though no driver is sent.
                            addOrUpdateDeviceDetails((HashMap<String, Object>) deviceObject, deviceDetailsDO, deploymentID, 0, getRemarksForDeviceStatus(0));
                        }
                        // Rows added to deviceDetailsDO are only in memory until this update
                        // persists them.
                        SyMUtil.getPersistence().update(deviceDetailsDO);
                        OSDAgentUtil.getInstance().populateDriverInstallationTable(deploymentID, driverInstallationGroupID, 13, I18N.getMsg("osd.drivers.REPO_NOT_CONFIGURED"));
                        JSONArray drivers = new JSONArray(); //Sending empty JSON data
                        // The last argument differs from the skipped branch, which sends 0, so the
                        // agent receives the reason for the empty list.
                        sendDriverDataToAgent(clientID, drivers, 1);
                    }
                } else if (driverInstallationMode == 1) {
                    osdDriverLogger.log(Level.INFO, "Driver installation new flow enabled. Only populating devices that has no drivers installed");
                    List<Object> deviceList = (List) driverRequest.get("DEVICE_LIST");
                    for (Object deviceObject : deviceList) {
                        addOrUpdateDeviceDetails((HashMap<String, Object>) deviceObject, deviceDetailsDO, deploymentID, -1, getRemarksForDeviceStatus(-1));
                    }
                    SyMUtil.getPersistence().update(deviceDetailsDO);
                }

            } else {
                osdDriverLogger.log(Level.INFO, "Driver Installation Skipped. Sending empty response to agent");
                OSDAgentUtil.getInstance().populateDriverInstallationTable(deploymentID, driverInstallationGroupID, 12, I18N.getMsg("osd.common.SKIPPED"));
                JSONArray drivers = new JSONArray(); //Sending empty JSON data
                sendDriverDataToAgent(clientID, drivers, 0);
            }
        } catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception in sendDriversListToAgent() while processing Data sent from Agent :", ex);
            throw ex;
        }
    }

    /**
     * Adds one DeviceHardwareMapping row per ID, tagged with idType, reusing an existing
     * HardwareIDList row for a repeated ID. A failure stops the loop after logging, so earlier IDs
     * stay mapped and later ones do not.
     */
    public void mapHardwareIDsWithDevice(DataObject driverInstallationDO, Row driverInstallationRow, ArrayList<String> idList, int idType) {
        try {
            for (String id : idList) {
                Row hardwareIDRow = addOrGetRowInDOWithSingleColumn(driverInstallationDO, "HardwareIDList", "HARDWARE_ID", id);
                Row deviceHardwareMappingRow = new Row("DeviceHardwareMapping");
                deviceHardwareMappingRow.set("DRIVER_INSTALLATION_ID", driverInstallationRow.get("DRIVER_INSTALLATION_ID"));
                deviceHardwareMappingRow.set("HARDWARE_ID_LIST_ID", hardwareIDRow.get("HARDWARE_ID_LIST_ID"));
                deviceHardwareMappingRow.set("ID_TYPE", idType);
                driverInstallationDO.addRow(deviceHardwareMappingRow);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while mapping IDs with device... ", e);
        }
    }

    /**
     * Adds or updates the device row matched by DEVICE_SPECIFIC_ID in deviceDetailsDO and returns
     * it, or null on any failure. Changes are only made in the DataObject; the caller persists
     * them.
     */
    public Row addOrUpdateDeviceDetails(Map<String, Object> deviceDetails, DataObject deviceDetailsDO, Long deploymentID, int deviceStatus, String remarks) throws Exception {
        try {
            // Missing optional fields become "Unknown", which later means "leave the stored value
            // unchanged" on update.
            String deviceName = deviceDetails.containsKey("DEVICE_NAME") ? deviceDetails.get("DEVICE_NAME").toString() : "Unknown";
            String deviceDescription = deviceDetails.containsKey("DEVICE_DESCRIPTION") ? deviceDetails.get("DEVICE_DESCRIPTION").toString() : "Unknown";
            String deviceClass = deviceDetails.containsKey("CLASS") ? deviceDetails.get("CLASS").toString() : "Unknown";
            // These two keys are required; a missing one throws and makes the method return null.
            String deviceInstancePath = deviceDetails.get("DEVICE_INSTANCE_PATH").toString();
            int deviceSpecificID = Integer.parseInt(deviceDetails.get("DEVICE_SPECIFIC_ID").toString());
            String deviceManufacturer = deviceDetails.containsKey("MANUFACTURER") ? deviceDetails.get("MANUFACTURER").toString() : "Unknown";

            Criteria deviceSpecificIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, 0);
            // The lookup covers whatever rows deviceDetailsDO holds, so the caller must have
            // loaded it for a single deployment for the match to be per deployment.
            Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", deviceSpecificIDCriteria);
            Row deviceManufacturerRow = null;

            if (!deviceManufacturer.equalsIgnoreCase("Unknown")) {
                deviceManufacturerRow = addOrGetRowInDOWithSingleColumn(deviceDetailsDO, "Manufacturer", "MANUFACTURER_NAME", deviceManufacturer);
            }

            //if pdDriverInstallationRow has non-null -> specific device ID is already present, so going to update the driver details 
            if (pdDriverInstallationRow != null) {
                // DRIVER_ID links to the DeploymentDriverDetails row, which is expected in the
                // same DataObject.
                long deploymentDriverDetailsID = Long.parseLong(pdDriverInstallationRow.get("DRIVER_ID").toString());
                Row deploymentDriverDetailsRow = deviceDetailsDO.getRow("DeploymentDriverDetails", new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"), deploymentDriverDetailsID, 0));

                boolean isDeviceDetailsRowUpdateNeeded = false;
                //update each detail that is known
                if (!deviceName.equals("Unknown")) {
                    deploymentDriverDetailsRow.set("DRIVER_NAME", deviceName);
                    isDeviceDetailsRowUpdateNeeded = true;
                }
                if (!deviceDescription.equalsIgnoreCase("Unknown")) {
                    deploymentDriverDetailsRow.set("DESCRIPTION", deviceDescription);
                    isDeviceDetailsRowUpdateNeeded = true;
                }
                if (!deviceClass.equals("Unknown")) {
                    deploymentDriverDetailsRow.set("DEVICE_CLASS", deviceClass);
                    isDeviceDetailsRowUpdateNeeded = true;
                }

                if (isDeviceDetailsRowUpdateNeeded) {
                    deviceDetailsDO.updateRow(deploymentDriverDetailsRow);
                }
                if (deviceManufacturerRow != null) {
                    pdDriverInstallationRow.set("MANUFACTURER_ID", deviceManufacturerRow.get("MANUFACTURER_ID"));
                }
                osdDriverLogger.log(Level.INFO, "Going to set status - {0} for deviceSpecificID {1}", new Object[]{deviceStatus, deviceSpecificID});
                pdDriverInstallationRow.set("STATUS", deviceStatus);
                pdDriverInstallationRow.set("REMARKS", remarks);
                deviceDetailsDO.updateRow(pdDriverInstallationRow);
            } else {
                Row deploymentDriverDetailsRow = new Row("DeploymentDriverDetails");
                deploymentDriverDetailsRow.set("DRIVER_NAME", deviceName);
                deploymentDriverDetailsRow.set("DESCRIPTION", deviceDescription);
                deploymentDriverDetailsRow.set("DEVICE_CLASS", deviceClass);
                deviceDetailsDO.addRow(deploymentDriverDetailsRow);

                Row deviceInstancePathRow = addOrGetRowInDOWithSingleColumn(deviceDetailsDO, "DeviceInstancePath", "DEVICE_INSTANCE_PATH", deviceInstancePath);

                pdDriverInstallationRow = new Row("PDDriverInstallation");
                // DRIVER_ID is read from the just-added row, relying on the DataObject assigning
                // its generated key on addRow.
                pdDriverInstallationRow.set("DRIVER_ID", deploymentDriverDetailsRow.get("DRIVER_ID"));
                pdDriverInstallationRow.set("DEPLOYMENT_ID", deploymentID);
                pdDriverInstallationRow.set("DEVICE_INSTANCE_PATH_ID", deviceInstancePathRow.get("DEVICE_INSTANCE_PATH_ID"));
                pdDriverInstallationRow.set("DEVICE_SPECIFIC_ID", deviceSpecificID);
                // A missing manufacturer leaves MANUFACTURER_ID null rather than creating an
                // "Unknown" manufacturer.
                pdDriverInstallationRow.set("MANUFACTURER_ID", deviceManufacturerRow == null ? null : deviceManufacturerRow.get("MANUFACTURER_ID"));
                osdDriverLogger.log(Level.INFO, "Going to set status - {0} for deviceSpecificID {1}", new Object[]{deviceStatus, deviceSpecificID});
                pdDriverInstallationRow.set("STATUS", deviceStatus);
                pdDriverInstallationRow.set("REMARKS", remarks);
                deviceDetailsDO.addRow(pdDriverInstallationRow);
                //populating HardwareIdList Table
                ArrayList<String> hardwareIDList = (ArrayList<String>) deviceDetails.get("HARDWARE_ID_LIST");
                ArrayList<String> compatibleIDList = (ArrayList<String>) deviceDetails.get("COMPATIBLE_ID_LIST");

                // Hardware and compatible IDs are mapped only for a new device; an existing device
                // keeps its original ID mappings. A null list throws inside the mapping call,
                // which logs it and maps nothing.
                mapHardwareIDsWithDevice(deviceDetailsDO, pdDriverInstallationRow, hardwareIDList, 1); //idType 1 -> hardware_id
                mapHardwareIDsWithDevice(deviceDetailsDO, pdDriverInstallationRow, compatibleIDList, 2); //idType 2 -> compatible_id
            }
            return pdDriverInstallationRow;
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception in addOrUpdateDeviceDetails", e);
            return null;
        }
    }
}
