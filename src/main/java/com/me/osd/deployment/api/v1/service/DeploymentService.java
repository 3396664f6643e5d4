/*
 * Serves the deployment REST operations: reading deployment and device details, stopping and
 * soft-deleting deployments, reading deployment log files, recording where a deployment's image
 * and drivers were stored, and assembling a nested live status report. Most public entry points
 * load a DataObject through DeploymentUtil, raise APIException for a missing record, and turn it
 * into a WebApplicationException carrying the error response; other failures are logged and
 * rethrown as a bare WebApplicationException. The status report is built by
 * getDeploymentStatusDetails. It hands one loaded DataObject to per-task helpers that return a
 * status code, -4 when the task does not apply, and fill group maps that nest into the response.
 */
package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DynamicMachineNameUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Keeps no per-request state: its only fields are the logger and three service collaborators
 * created with each instance. Every method reads or writes through DeploymentUtil, the persistence
 * layer or the file access API.
 */
public class DeploymentService {

    /**
     * Shared logger for every warning and info message here; caught exceptions are written through
     * it before being rethrown or swallowed.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * deploymentTemplateService and computerSettingsService feed
     * getDeploymentDetailsForTemplateAndComputerSettings, while imagingService supplies
     * imaged-computer details and remote-office image details.
     */
    DeploymentTemplateService deploymentTemplateService = new DeploymentTemplateService();
    ComputerSettingsService computerSettingsService = new ComputerSettingsService();
    ImagingService imagingService = new ImagingService();

    /**
     * Reports whether any deployment matches the active-deployment criteria. The flag starts false
     * and stays false when the lookup throws. Otherwise it is true when the fetched DataObject
     * holds rows, and also when the lookup returns null.
     */
    public Map getDeployedStatus() {
        Map deployedStatusMap = new HashMap();
        boolean isDeploymentTried = false;
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(DeploymentUtil.getInstance().getActiveDeploymentCriteria());
            isDeploymentTried = deploymentDO == null || !deploymentDO.isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Image creation status", ex);
        }

        deployedStatusMap.put("isDeploymentTried", isDeploymentTried);
        return deployedStatusMap;
    }

    /**
     * Builds the detail view for one device of a post-deployment driver installation. deviceID is
     * matched against DRIVER_INSTALLATION_ID, the same values getDeviceID lists. One DataObject
     * carries the device, its hardware-ID mappings and the INF files tried for it. A second
     * repository lookup decides, INF by INF, whether each one is still in the driver repository. A
     * device with no rows yields OSDDEPLOYMENT0001 in the error response.
     */
    public Map getDeploymentDeviceDetails(Long deviceID) {
        try {

            Criteria pdDriverInstallationCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"), deviceID, QueryConstants.EQUAL);
            DataObject deviceDO = OSDDriverLibraryUtil.getInstance().getDeviceDetailsWithDriversDO(pdDriverInstallationCriteria);
            if (deviceDO == null || deviceDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0001");
            }

            Map deviceMap = new HashMap();

            // The installation row holds the MANUFACTURER_ID used just below. The descriptive
            // fields come from the first DeploymentDriverDetails and DeviceInstancePath rows in
            // the same DataObject.
            Row pdDriverInstallationRow = deviceDO.getFirstRow("PDDriverInstallation");

            deviceMap.put("deviceName", deviceDO.getFirstValue("DeploymentDriverDetails", "DRIVER_NAME"));
            deviceMap.put("deviceDescription", deviceDO.getFirstValue("DeploymentDriverDetails", "DESCRIPTION"));
            deviceMap.put("deviceClass", deviceDO.getFirstValue("DeploymentDriverDetails", "DEVICE_CLASS"));

            deviceMap.put("deviceInstancePath", deviceDO.getFirstValue("DeviceInstancePath", "DEVICE_INSTANCE_PATH"));

            // Falls back to "Unknown" when the installation row has no MANUFACTURER_ID. Otherwise
            // the Manufacturer row with that ID inside deviceDO supplies the name.
            String deviceManufacturer = "Unknown";
            if (pdDriverInstallationRow.get("MANUFACTURER_ID") != null) {
                deviceManufacturer = deviceDO.getRow("Manufacturer", new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_ID"), pdDriverInstallationRow.get("MANUFACTURER_ID"), QueryConstants.EQUAL)).get("MANUFACTURER_NAME").toString();
            }
            deviceMap.put("deviceManufacturer", deviceManufacturer);

            List deviceDriversList;
            List hardwareIDListIDs;
            List compatibleIDListIDs;
            List hardwareIDs;
            List compatibleIDs;

            // ID_TYPE 1 holds hardware IDs, ID_TYPE 2 holds compatible IDs
            hardwareIDListIDs = DBUtil.getColumnValuesAsList(deviceDO.getRows("DeviceHardwareMapping", new Criteria(Column.getColumn("DeviceHardwareMapping", "ID_TYPE"), 1, QueryConstants.EQUAL)), "HARDWARE_ID_LIST_ID");
            compatibleIDListIDs = DBUtil.getColumnValuesAsList(deviceDO.getRows("DeviceHardwareMapping", new Criteria(Column.getColumn("DeviceHardwareMapping", "ID_TYPE"), 2, QueryConstants.EQUAL)), "HARDWARE_ID_LIST_ID");

            // Second step of the lookup: the list IDs gathered above select HardwareIDList rows
            // already held in deviceDO, and their HARDWARE_ID values become the returned strings,
            // kept separate for hardware and compatible IDs.
            hardwareIDs = DBUtil.getColumnValuesAsList(deviceDO.getRows("HardwareIDList", new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN)), "HARDWARE_ID");
            compatibleIDs = DBUtil.getColumnValuesAsList(deviceDO.getRows("HardwareIDList", new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"), compatibleIDListIDs.toArray(), QueryConstants.IN)), "HARDWARE_ID");

            deviceMap.put("hardwareIDs", hardwareIDs);
            deviceMap.put("compatibleIDs", compatibleIDs);

            // The sort must run before the iterator below is taken, so that deviceDrivers lists
            // the INF rows in ascending TRIED_ORDER.
            SortColumn triedOrderSortColumn = new SortColumn(Column.getColumn("DeploymentDriverINFDetails", "TRIED_ORDER"), true);
            deviceDO.sortRows("DeploymentDriverINFDetails", new SortColumn[]{triedOrderSortColumn});

            // Collects every DRIVER_DETAILS_ID on this device and fetches their repository records
            // in one call. An ID absent from driverDetailsDO is then reported with
            // isDriverAvailableInRepo false.
            List driverDetailsIDList = DBUtil.getColumnValuesAsList(deviceDO.getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID");
            DataObject driverDetailsDO = RepositoryUtil.getInstance().getDriverDetailsDO(driverDetailsIDList);

            Iterator driverInstallationDetails = deviceDO.getRows("DeploymentDriverINFDetails");
            deviceDriversList = new ArrayList();
            while (driverInstallationDetails.hasNext()) {
                Map driverDetailsMap = new HashMap();
                Row driverInstallationRow = (Row) driverInstallationDetails.next();
                // Each attempt row is joined by DRIVER_DETAILS_ID to its DriverLibraryDetails row
                // in deviceDO for name and version. Status and remarks come from the attempt row
                // itself.
                Long driverDetailsID = Long.parseLong(driverInstallationRow.get("DRIVER_DETAILS_ID").toString());
                Row driverDetailsRow = deviceDO.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsID, QueryConstants.EQUAL));
                Row driverLibraryDetailsWithRepoMappingRow = driverDetailsDO.getRow("DriverLibraryDetails",
                        new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsID, QueryConstants.EQUAL));
                boolean isDriverAvailableInRepo = driverLibraryDetailsWithRepoMappingRow != null;

                driverDetailsMap.put("driverINFID", driverDetailsRow.get("DRIVER_DETAILS_ID"));
                driverDetailsMap.put("driverINFName", driverDetailsRow.get("DRIVER_INF_FILE_NAME"));
                driverDetailsMap.put("driverVersion", driverDetailsRow.get("DRIVER_VERSION"));
                driverDetailsMap.put("driverStatus", driverInstallationRow.get("STATUS"));
                driverDetailsMap.put("driverRemarks", driverInstallationRow.get("REMARKS"));
                driverDetailsMap.put("isDriverAvailableInRepo", isDriverAvailableInRepo);

                deviceDriversList.add(driverDetailsMap);
            }

            deviceMap.put("deviceDrivers", deviceDriversList);

            return deviceMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, " Exception occurred while getting Driver details..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Requests a graceful stop, and the deployment must exist (OSDDEPLOYMENT0002 otherwise). The
     * audit event and usage tracking are recorded only when stopDeploymentReq reports true. That
     * same Boolean is returned as isDeploymentStopped, so a false result means nothing was logged.
     */
    public Map stopDeployment(Long deploymentID, User user) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }
            Boolean isDeploymentStopped = OSDDeploymentUtil.getInstance().stopDeploymentReq(deploymentID);
            if (isDeploymentStopped) {
                this.logDeploymentStoppedEvent(deploymentDO, deploymentID, user, false);
            }

            Map deploymentMap = new HashMap();
            deploymentMap.put("isDeploymentStopped", isDeploymentStopped);

            return deploymentMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while stopping deployment..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Answers from stored state only. isDeploymentStopped is true exactly when a DeploymentDetails
     * row in the loaded DataObject has DEPLOYMENT_STATUS 5.
     */
    public Map isDeploymentStopped(Long deploymentID) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            Map deploymentMap = new HashMap();
            Row deploymentRow = deploymentDO.getRow(
                    "DeploymentDetails",
                    new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 5, QueryConstants.EQUAL));

            // A null row means no loaded row matched status 5, so the answer is false even though
            // the deployment exists.
            Boolean isDeploymentStopped = deploymentRow != null;
            deploymentMap.put("isDeploymentStopped", isDeploymentStopped);

            return deploymentMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment stop status..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Unlike stopDeployment, calls stopDeployment directly and reports isDeploymentStopped true
     * without a result to check. The event is logged after the stop call with the force flag, so
     * it is tracked as DEPLOYMENT_FORCE_STOP. If the stop call throws, no event is logged and the
     * generic error is returned.
     */
    public Map forceStopDeployment(Long deploymentID, User user) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            OSDDeploymentUtil.getInstance().stopDeployment(deploymentID);

            Map deploymentMap = new HashMap();
            deploymentMap.put("isDeploymentStopped", true);

            this.logDeploymentStoppedEvent(deploymentDO, deploymentID, user, true);
            return deploymentMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while force stopping deployment..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Logs the stopped event under the deployment's MAC address, or under its computer's name when
     * the deployment has no MAC address row.
     */
    private void logDeploymentStoppedEvent(DataObject deploymentDO, Long deploymentID, User user, boolean isForceStop) throws Exception {
        // The containsTable guard keeps getFirstValue from being asked for a table this DataObject
        // does not carry. A present table with a null MAC value also takes the computer-name path.
        Object macAddress = deploymentDO.containsTable("DeployedMACAddresses") ? deploymentDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS") : null;
        if (macAddress != null) {
            this.logDeploymentStoppedEvent(macAddress.toString(), user, isForceStop);
        } else {
            // Goes from deployment ID to resource ID, then to the OSDResource row whose
            // COMPUTER_NAME becomes the event argument. If that row is missing this throws, and
            // the exception reaches the calling method's catch.
            Long resourceID = DeploymentUtil.getInstance().getResourceIdFromDeploymentId(deploymentID);
            DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceID);
            String computerName = resourceDO.getFirstRow("OSDResource").get("COMPUTER_NAME").toString();
            this.logDeploymentStoppedEvent(computerName, user, isForceStop);
        }
    }

    /**
     * Single-ID form of the bulk delete. The list overload already turns non-API failures into
     * GENERIC0005, so only APIException needs translating here.
     */
    public Map deleteDeployment(Long deploymentID) {
        try {
            List deploymentIDList = new ArrayList();
            deploymentIDList.add(deploymentID);
            return deleteDeployments(deploymentIDList);
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        }
    }

    /**
     * Request-body form of the bulk delete. A body without the deploymentIDs key fails with
     * GENERIC0003, which names that key. The value is cast to ArrayList, and only APIException is
     * caught here.
     */
    public Map deleteDeployments(Map deploymentIDMap) {
        try {
            if (!deploymentIDMap.containsKey("deploymentIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"deploymentIDs"});
            }

            List deploymentIDList = (ArrayList) deploymentIDMap.get("deploymentIDs");
            return deleteDeployments(deploymentIDList);
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        }
    }

    /**
     * Soft delete: IS_REMOVED is set to 1 on the loaded DeploymentDetails data through
     * DataObject.set and written back with update, so nothing is removed from the table. Then the
     * log folder of each requested ID is deleted from disk. OSDDEPLOYMENT0002 is raised only when
     * none of the IDs match. Example: IDs 7 and 9 with only 7 stored update the loaded row for 7
     * and still attempt log cleanup for both 7 and 9. The missing folder for 9 is skipped.
     */
    public Map deleteDeployments(List deploymentIDList) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIDList.toArray(), QueryConstants.IN);
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(criteria);

            if (deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }
            deploymentDO.set("DeploymentDetails", "IS_REMOVED", 1);

            // The database update happens before any folder is touched. An exception while
            // deleting logs is therefore reported as GENERIC0005 after the rows are already
            // flagged.
            SyMUtil.getPersistence().update(deploymentDO);

            deleteResponseMap.put("deploymentDeleteStatus", true);

            Iterator deploymentDOItr = deploymentIDList.iterator();
            while (deploymentDOItr.hasNext()) {
                // Elements are converted through toString and Long.parseLong, so Integer, Long or
                // numeric String elements are all accepted. A non-numeric element throws and is
                // reported as GENERIC0005.
                Long deletedDeploymentID = Long.parseLong(deploymentDOItr.next().toString());
                deleteDeploymentLogs(deletedDeploymentID);
            }

            return deleteResponseMap;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting deployment...", ex);
            throw new APIException("GENERIC0005", ex.getMessage(), new String[0]);//No I18N
        }
    }

    /**
     * Combines several parts into one map: the template settings (possibly overridden by
     * per-machine settings), the deployment task type, the initiator, the target hardware and the
     * imaged-computer details. Task type 4 is the only type for which the deployed computer's
     * resource details are looked up. Every other type passes -1, which getDeployedComputerDetails
     * treats as having no resource.
     */
    public Map getDeploymentDetails(Long deploymentID, User user) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            Map deploymentDetailsMap = getDeploymentDetailsForTemplateAndComputerSettings(deploymentDO, user);
            deploymentDO.getRow("OSDTaskToAuditMapping");
            // The task type is derived from the loaded DataObject by DeploymentUtil and returned
            // to the client as deploymentType, besides choosing the branch below.
            Integer type = DeploymentUtil.getInstance().getDeploymentTaskType(deploymentDO);
            deploymentDetailsMap.put("deploymentType", type);
            deploymentDetailsMap.put("deploymentInitiatedBy", deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_INITIATED_BY").toString());
            if (type.intValue() == 4) {
                Long osdResourceId = DeploymentUtil.getInstance().getResourceIdFromDeploymentId(deploymentID);
                deploymentDetailsMap.put("deployedComputerDetails", getDeployedComputerDetails(deploymentDO, osdResourceId));
            } else {
                deploymentDetailsMap.put("deployedComputerDetails", getDeployedComputerDetails(deploymentDO, -1L));
            }
            // Imaged-computer details are read from a separate getCompleteDeploymentDO load, not
            // from the deploymentDO used above.
            deploymentDetailsMap.put("imagedComputerDetails", imagingService.getImagedComputerDetails(DeploymentUtil.getInstance().getCompleteDeploymentDO(deploymentID)));

            return deploymentDetailsMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment details..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Starts from the template's details and may replace parts of its postDeploymentActions with
     * the settings saved for the deployment's machine. Overrides apply only when four things hold:
     * the deployment status is not in COMPONENT_INSTALL_NOT_SUCCESS_STATUS, MACHINE_ID is set, the
     * machine has saved settings, and retainTemplateSettings is false. Only keys present in the
     * machine settings are copied. Example: machine settings holding just computerName replace
     * that one entry and leave domainInfo, ouInfo, userAccounts and userProfileBackup as the
     * template had them.
     */
    public Map getDeploymentDetailsForTemplateAndComputerSettings(DataObject deploymentDO, User user) throws Exception {
        Long templateID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID").toString());
        Long deploymentStatus = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString());
        Map deploymentTemplateMap = deploymentTemplateService.getTemplateDetails(templateID, user.getLoginID());
        Map postDeploymentMap = (Map) deploymentTemplateMap.get("postDeploymentActions");
        if (!Arrays.stream(DeploymentTaskServiceConstants.COMPONENT_INSTALL_NOT_SUCCESS_STATUS).anyMatch(type -> type == deploymentStatus.longValue())) {
            Object machineIdObject = deploymentDO.getFirstRow("DeploymentDetails").get("MACHINE_ID");
            if (machineIdObject != null) {
                Long machineId = Long.parseLong(deploymentDO.getFirstRow("DeploymentDetails").get("MACHINE_ID").toString());
                Map computerSettingsMap = computerSettingsService.getComputerSettingsDetailsForMachine(machineId, user.getLoginID());
                // retainTemplateSettings is unboxed directly, so the template details must carry
                // that key as a Boolean. The postDeploymentActions map is changed in place, and
                // the put at the end stores the same object back.
                if (!computerSettingsMap.isEmpty() && (!(Boolean) postDeploymentMap.get("retainTemplateSettings"))) {
                    if (computerSettingsMap.containsKey("computerName")) {
                        postDeploymentMap.put("computerName", computerSettingsMap.get("computerName"));
                    }
                    if (computerSettingsMap.containsKey("domainInfo")) {
                        postDeploymentMap.put("domainInfo", computerSettingsMap.get("domainInfo"));
                    }
                    if (computerSettingsMap.containsKey("ouInfo")) {
                        postDeploymentMap.put("ouInfo", computerSettingsMap.get("ouInfo"));
                    }
                    if (computerSettingsMap.containsKey("userAccounts")) {
                        postDeploymentMap.put("userAccounts", computerSettingsMap.get("userAccounts"));
                    }
                    if (computerSettingsMap.containsKey("userProfileBackup")) {
                        postDeploymentMap.put("userProfileBackup", computerSettingsMap.get("userProfileBackup"));
                    }
                    deploymentTemplateMap.put("postDeploymentActions", postDeploymentMap);
                }
            }
        }
        return deploymentTemplateMap;
    }

    /**
     * Flattens the target machine's hardware facts for display. Absent MAC, manufacturer or model
     * tables yield "--". Sizes below zero are also shown as "--"; other sizes are formatted by
     * convertBytesToGBorMB. SECURE_BOOT 0 and 1 map to the localized OFF and ON strings, and any
     * other value maps to "--". An osdResourceId of -1 skips the resource-details lookup entirely.
     */
    public Map getDeployedComputerDetails(DataObject deploymentDO, Long osdResourceId) throws Exception {
        Map deployedComputerMap = new HashMap();
        String macAddress = deploymentDO.containsTable("DeployedMACAddresses") ? deploymentDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString() : "--";
        deployedComputerMap.put("macAddress", macAddress);

        String manufacturerName = deploymentDO.containsTable("Manufacturer") ? deploymentDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME").toString() : "--";
        deployedComputerMap.put("manufacturerName", manufacturerName);

        String modelName = deploymentDO.containsTable("Model") ? deploymentDO.getFirstValue("Model", "MODEL_NAME").toString() : "--";
        deployedComputerMap.put("modelName", modelName);

        // Every DeploymentDetails column in this block is read through toString, so each must be
        // non-null or the method throws to its caller.
        if (deploymentDO.containsTable("DeploymentDetails")) {
            String serviceTag = deploymentDO.getFirstValue("DeploymentDetails", "SERIAL_NUMBER").toString();
            deployedComputerMap.put("serviceTag", serviceTag);

            Long ramSize = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "RAM_SIZE").toString());
            String ramSizeStr = ramSize >= 0 ? SYMClientUtil.convertBytesToGBorMB(ramSize) : "--";
            deployedComputerMap.put("ramSize", ramSizeStr);

            Long diskSize = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "HARD_DISK_SIZE").toString());
            String diskSizeStr = diskSize >= 0 ? SYMClientUtil.convertBytesToGBorMB(diskSize) : "--";
            deployedComputerMap.put("diskSize", diskSizeStr);

            // Architecture and disk drive type are stored as integers and turned into display
            // names by OSDUtil. BIOS mode and hard disk type are passed on as stored.
            Integer architecture = Integer.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "PROCESSOR_ARCHITECTURE").toString());
            deployedComputerMap.put("architecture", OSDUtil.getInstance().getProcessorArchitecture(architecture));

            Integer diskDriveType = Integer.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "DISK_DRIVE_TYPE").toString());
            deployedComputerMap.put("diskDriveType", OSDUtil.getInstance().getDiskDriveTypeName(diskDriveType));

            String biosMode = deploymentDO.getFirstValue("DeploymentDetails", "BIOS_MODE").toString();
            deployedComputerMap.put("biosMode", biosMode);

            String hardDiskType = deploymentDO.getFirstValue("DeploymentDetails", "HARD_DISK_TYPE").toString();
            deployedComputerMap.put("hardDiskType", hardDiskType);

            Integer secureBootMode = Integer.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "SECURE_BOOT").toString());
            String secureBootModeStr = secureBootMode == 0 ? I18N.getMsg("osd.common.OFF") : (secureBootMode == 1 ? I18N.getMsg("osd.common.ON") : "--");
            deployedComputerMap.put("secureBootMode", secureBootModeStr);
        }

        if (osdResourceId != -1) {
            deployedComputerMap.put("ComputerDetails", new ResourceService().getResourceDetails(osdResourceId, null, null));
        }

        return deployedComputerMap;
    }

    /**
     * Builds the live status report for one deployment. It holds the headline status and remarks,
     * error-code hints, timing, remote-office image details, the computer-name flag, imaging
     * progress per partition, and the three post-deployment groups with overall summaries. For
     * deployments tied to a resource it adds component-installation and media-booting percentages.
     * All helpers read the one DataObject loaded by getDeploymentStatusDO.
     */
    public Map getDeploymentStatusDetails(Long deploymentID, User user) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentStatusDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            Map deploymentStatusMap = new HashMap();
            deploymentStatusMap.put("deploymentStatus", deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS"));
            deploymentStatusMap.put("deploymentRemarks", deploymentDO.getFirstValue("DeploymentDetails", "REMARKS"));

            // Error hints appear only when a DeploymentErrorCode row is present. The KB link
            // category is DEPLOYMENT, except that deployment status 25 switches it to AGENT
            // INSTALLATION. The system error code is matched against the credential and network
            // code lists, and internal code 153 alone sets isTargetDiskError.
            if (deploymentDO.containsTable("DeploymentErrorCode")) {
                int errorCode = Integer.parseInt(deploymentDO.getFirstValue("DeploymentErrorCode", "SYSTEM_ERROR_CODE").toString());
                int internalErrorCode = Integer.parseInt(deploymentDO.getFirstValue("DeploymentErrorCode", "INTERNAL_ERROR_CODE").toString());
                String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "DEPLOYMENT");
                if (Integer.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString()) == 25) {
                    readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "AGENT INSTALLATION");
                }
                deploymentStatusMap.put("deploymentReadKBurl", readKBURL);
                Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                Boolean isTargetDiskError = Arrays.asList(153).contains(internalErrorCode) ? Boolean.TRUE : Boolean.FALSE;
                deploymentStatusMap.put("isCredentialError", isCredentialError);
                deploymentStatusMap.put("isNetworkError", isNetworkError);
                deploymentStatusMap.put("isTargetDiskError", isTargetDiskError);
            }

            // Start and completed times are required here; a null in either column throws and ends
            // in the generic error response.
            Long deploymentStartTime = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "START_TIME").toString());
            Long deploymentCompletedTime = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "COMPLETED_TIME").toString());
            // A negative completed time marks an unfinished deployment, so the duration runs up to
            // the current clock. Example: START_TIME 1000 and COMPLETED_TIME -1 with the clock at
            // 61000 give 60000, while COMPLETED_TIME 31000 gives 30000. The completed time is
            // formatted as stored, even when negative.
            Long duration = deploymentCompletedTime >= 0 ? deploymentCompletedTime - deploymentStartTime : System.currentTimeMillis() - deploymentStartTime;

            deploymentStatusMap.put("deploymentStartTime", OSDUtil.getInstance().getDateString(deploymentStartTime));
            deploymentStatusMap.put("deploymentCompletedTime", OSDUtil.getInstance().getDateString(deploymentCompletedTime));
            deploymentStatusMap.put("deploymentDuration", OSDUtil.getInstance().getDurationString(duration));

            // Remote-office data is added only when a branch-office relation row exists.
            // remoteOfficeID is then always reported. Image details for the template's image are
            // fetched only for an office other than OSDConstants.LOCAL_OFFICE.
            if (deploymentDO.containsTable("DeploymentToBranchOfficeRel")) {
                Long imageID = Long.parseLong(deploymentDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
                Long roID = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                deploymentStatusMap.put("remoteOfficeID", roID);
                if (!roID.equals(OSDConstants.LOCAL_OFFICE)) {
                    deploymentStatusMap.put("imageDetails", imagingService.getROImageDetailsForTemplate(imageID, roID));
                }
            }

            // The cached set is keyed by deployment ID. isComputerNameAssigned is false only when
            // that set exists and contains this ID; a missing cache entry counts as assigned.
            HashSet<Long> manualComputerName = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
            deploymentStatusMap.put("isComputerNameAssigned", manualComputerName == null || !manualComputerName.contains(deploymentID));

            addDeploymentProgressDetails(deploymentStatusMap, deploymentDO);

            addPostDeploymentProgressDetails(deploymentStatusMap, deploymentDO, user);

            // Component installation and media booting are reported only for deployments with a
            // DeploymentToResourceRel row. Otherwise neither percentage key is present in the
            // response.
            if (deploymentDO.containsTable("DeploymentToResourceRel")) {
                addComponentInstallationProgressDetails(deploymentStatusMap, deploymentDO);
                addMediaBootingProgressDetails(deploymentStatusMap, deploymentDO);
            }

            return deploymentStatusMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment status details..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Maps the resource's AGENT_INSTALLATION_STATUS to a percentage: 1 gives 100, 2 gives 50, 3
     * gives 25 and anything else 0. When no OSDResource row is found, the key is left out instead
     * of being set to 0.
     */
    private void addComponentInstallationProgressDetails(Map deploymentStatusMap, DataObject deploymentDO) throws Exception {
        Long resourceID = DeploymentUtil.getInstance().getResourceIdFromDeploymentId(Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString()));
        DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceID);
        int completedPercent = 0;
        if (resourceDO != null && !resourceDO.isEmpty()) {
            int status = Integer.parseInt(resourceDO.getFirstValue("OSDResource", "AGENT_INSTALLATION_STATUS").toString());
            switch (status) {
                case 1:
                    completedPercent = 100;
                    break;
                case 2:
                    completedPercent = 50;
                    break;
                case 3:
                    completedPercent = 25;
                    break;
                default:
                    completedPercent = 0;
                    break;
            }
            deploymentStatusMap.put("componentInstallationCompletedPercent", completedPercent);
        }
    }

    /**
     * Maps DEPLOYMENT_STATUS to a media-booting percentage. Statuses 22, 23, 24, 25 and 32 give 0,
     * and 31 gives 50. Status 29 and every unlisted status give 100, because the default branch
     * keeps the initial value.
     */
    private void addMediaBootingProgressDetails(Map deploymentStatusMap, DataObject deploymentDO) throws Exception {
        int status = Integer.parseInt(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString());
        int completedPercent = 100;
        switch (status) {
            case 22:
            case 23:
            case 24:
            case 25:
            case 32:
                completedPercent = 0;
                break;
            case 29:
                completedPercent = 100;
                break;
            case 31:
                completedPercent = 50;
                break;
            default:
                break;
        }
        deploymentStatusMap.put("mediaBootingCompletedPercent", completedPercent);
    }

    /**
     * Turns DeploymentInProgress rows into progress maps. The row with PARTITION_ID -1 becomes
     * overallProgress, and a second such row would replace the first. All other rows are listed
     * under partitionsProgress with their partition ID, and that key is omitted when no such row
     * exists.
     */
    private void addDeploymentProgressDetails(Map deploymentStatusMap, DataObject deploymentDO) throws Exception {
        List partitionProgressList = new ArrayList();
        Iterator deploymentProgressIte = deploymentDO.getRows("DeploymentInProgress");
        while (deploymentProgressIte.hasNext()) {
            Row deploymentProgressRow = (Row) deploymentProgressIte.next();
            Long partitionID = Long.parseLong(deploymentProgressRow.get("PARTITION_ID").toString());
            Long totalSize = Long.parseLong(deploymentProgressRow.get("TOTAL_SIZE").toString());
            Long completedSize = Long.parseLong(deploymentProgressRow.get("COMPLETED_SIZE").toString());
            Long speed = Long.parseLong(deploymentProgressRow.get("SPEED").toString());
            // ESTIMATED_TIME is multiplied by 1000 before formatting, so 90 becomes 90000. This
            // matches the millisecond differences that getDurationString receives elsewhere in
            // this class.
            Long estimatedTime = Long.parseLong(deploymentProgressRow.get("ESTIMATED_TIME").toString()) * 1000;

            Map deploymentProgressMap = new HashMap();
            deploymentProgressMap.put("totalSize", totalSize);
            deploymentProgressMap.put("completedSize", completedSize);
            deploymentProgressMap.put("completedPercent", deploymentProgressRow.get("COMPLETED_PERCENT"));
            // Speed goes through the same byte formatter as sizes, with "/sec" appended, so
            // 1048576 is shown as that formatter's text for that byte count followed by "/sec".
            deploymentProgressMap.put("speed", SYMClientUtil.convertBytesToGBorMB(speed) + "/sec");
            deploymentProgressMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));

            // partition ID -1 carries the overall progress
            if (partitionID == -1) {
                deploymentStatusMap.put("overallProgress", deploymentProgressMap);
            } else {
                deploymentProgressMap.put("partitionID", partitionID);
                partitionProgressList.add(deploymentProgressMap);
            }
        }

        if (!partitionProgressList.isEmpty()) {
            deploymentStatusMap.put("partitionsProgress", partitionProgressList);
        }
    }

    /**
     * Every group and summary reads the same deploymentDO. The result nests groupZeroStatus,
     * groupOneStatus, groupTwoStatus, overallStatus and deploymentDriverDetails under
     * postDeploymentProgress.
     */
    private void addPostDeploymentProgressDetails(Map deploymentStatusMap, DataObject deploymentDO, User user) throws Exception {
        Map postDeploymentProgressMap = new HashMap();

        populateGroupZeroDetails(postDeploymentProgressMap, deploymentDO, user);

        populateGroupOneDetails(postDeploymentProgressMap, deploymentDO);

        populateGroupTwoDetails(postDeploymentProgressMap, deploymentDO);

        populateOverallStatusDetails(postDeploymentProgressMap, deploymentDO);

        // deploymentDriverDetails holds the DRIVER_INSTALLATION_ID values a client can pass back
        // to getDeploymentDeviceDetails for per-device driver details.
        postDeploymentProgressMap.put("deploymentDriverDetails", getDeviceID(deploymentDO));

        if (!postDeploymentProgressMap.isEmpty()) {
            deploymentStatusMap.put("postDeploymentProgress", postDeploymentProgressMap);
        }
    }

    /**
     * Per-area summaries computed across the whole deployment rather than per group: drivers,
     * applications, user additions, user deletions and user-profile migration. Each is a status
     * and remarks pair.
     */
    private void populateOverallStatusDetails(Map postDeploymentProgressMap, DataObject deploymentDO) throws Exception {
        Map overallStatusMap = new HashMap();
        overallStatusMap.put("overallDriverStatus", addOverallDriverStatus(deploymentDO));
        overallStatusMap.put("overallApplicationStatus", addOverallApplicationStatus(deploymentDO));
        overallStatusMap.put("overallUserAdditionStatus", addOverallUserAdditionStatus(deploymentDO));
        overallStatusMap.put("overallUserDeletionStatus", addOverallUserDeletionStatus(deploymentDO));
        overallStatusMap.put("overallUsmtStatus", addOverallUSMTMigrationStatus(deploymentDO));

        postDeploymentProgressMap.put("overallStatus", overallStatusMap);
    }

    /**
     * Group two fills, in list order: softwarePackageWaitStatus, softwarePackageDownloadStatus,
     * softwarePackageInstallationStatus, userProfileRestoreStatus, then
     * windowsDriverUpdateWaitStatus, driverWaitStatus, driverInstallationStatus and
     * postDeploymentActionStatus for group 2. The last entry is the group 3 Windows driver update
     * wait, which addWaitStatus nests under groupThreeStatus inside this group's task map.
     */
    private void populateGroupTwoDetails(Map postDeploymentProgressMap, DataObject deploymentDO) throws Exception {
        Map groupStatusMap = new HashMap();
        Map groupTaskDetailsMap = new HashMap();

        List statusList = new ArrayList();

        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 3, 2));
        statusList.add(addPackageStatusDetails(groupTaskDetailsMap, deploymentDO, 2, 17));
        statusList.add(addPackageStatusDetails(groupTaskDetailsMap, deploymentDO, 2, 6));
        statusList.add(addUserProfileRestoreProgressDetails(groupTaskDetailsMap, deploymentDO));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 4, 2));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 1, 2));
        statusList.add(addDriverInstallationActionStatus(groupTaskDetailsMap, deploymentDO, 2));
        statusList.add(addPostDeploymentActionStatus(groupTaskDetailsMap, deploymentDO, 2));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 4, 3));

        groupStatusMap.put("groupTaskStatusDetails", groupTaskDetailsMap);
        // Entries equal to -4 are tasks that do not apply. They are counted so getGroupStatus can
        // discount them and groupStatusCount reports only applicable tasks. Example: nine entries
        // of which six are -4 give a count of 3.
        int notApplicableCount = Collections.frequency(statusList, -4);
        groupStatusMap.put("groupStatus", DeploymentUtil.getInstance().getGroupStatus(statusList, notApplicableCount));
        groupStatusMap.put("groupStatusCount", statusList.size() - notApplicableCount);

        postDeploymentProgressMap.put("groupTwoStatus", groupStatusMap);
    }

    /**
     * Group one fills driverPackageInstallationStatus, domainStatus, ouStatus and
     * computerNameStatus. It then fills old domain and local user deletion, domain and local user
     * addition, and windowsDriverUpdateWaitStatus, driverWaitStatus, driverInstallationStatus and
     * postDeploymentActionStatus for group 1. Its twelve entries are counted the same way as group
     * two's.
     */
    private void populateGroupOneDetails(Map postDeploymentProgressMap, DataObject deploymentDO) throws Exception {
        Map groupStatusMap = new HashMap();
        Map groupTaskDetailsMap = new HashMap();

        List statusList = new ArrayList();
        statusList.add(addPackageStatusDetails(groupTaskDetailsMap, deploymentDO, 1, 6));
        statusList.add(addDomainChangeProgressDetails(groupTaskDetailsMap, deploymentDO));
        statusList.add(addOUChangeProgressDetails(groupTaskDetailsMap, deploymentDO));
        statusList.add(addComputerNameChangeProgressDetails(groupTaskDetailsMap, deploymentDO));
        statusList.add(addOldUserDeletionStatusDetails(groupTaskDetailsMap, deploymentDO, 1));
        statusList.add(addOldUserDeletionStatusDetails(groupTaskDetailsMap, deploymentDO, 0));
        statusList.add(addUserAdditionStatusDetails(groupTaskDetailsMap, deploymentDO, 1));
        statusList.add(addUserAdditionStatusDetails(groupTaskDetailsMap, deploymentDO, 0));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 4, 1));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 1, 1));
        statusList.add(addDriverInstallationActionStatus(groupTaskDetailsMap, deploymentDO, 1));
        statusList.add(addPostDeploymentActionStatus(groupTaskDetailsMap, deploymentDO, 1));

        groupStatusMap.put("groupTaskStatusDetails", groupTaskDetailsMap);
        int notApplicableCount = Collections.frequency(statusList, -4);
        groupStatusMap.put("groupStatus", DeploymentUtil.getInstance().getGroupStatus(statusList, notApplicableCount));
        groupStatusMap.put("groupStatusCount", statusList.size() - notApplicableCount);

        postDeploymentProgressMap.put("groupOneStatus", groupStatusMap);
    }

    /**
     * Group zero fills sidStatus, diskStyleConversionStatus, diskAdjustmentStatus,
     * driverPackageWaitStatus, driverPackageDownloadStatus, driverWaitStatus,
     * driverInstallationStatus, computerNameAssignWaitStatus and postDeploymentActionStatus for
     * group 0. The user is passed only because the SID values depend on the user's roles.
     */
    private void populateGroupZeroDetails(Map postDeploymentProgressMap, DataObject deploymentDO, User user) throws Exception {
        Map groupStatusMap = new HashMap();
        Map groupTaskDetailsMap = new HashMap();

        List statusList = new ArrayList();
        statusList.add(addSIDChangeProgressDetails(groupTaskDetailsMap, deploymentDO, user));
        statusList.add(addDiskConversionProgress(groupTaskDetailsMap, deploymentDO));
        statusList.add(addDiskAdjustmentProgress(groupTaskDetailsMap, deploymentDO));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 2, 0));
        statusList.add(addPackageStatusDetails(groupTaskDetailsMap, deploymentDO, 1, 17));
        statusList.add(addWaitStatus(groupTaskDetailsMap, deploymentDO, 1, 0));
        statusList.add(addDriverInstallationActionStatus(groupTaskDetailsMap, deploymentDO, 0));
        statusList.add(addManualComputerNameAssignWaitStatus(groupTaskDetailsMap, deploymentDO));
        statusList.add(addPostDeploymentActionStatus(groupTaskDetailsMap, deploymentDO, 0));

        groupStatusMap.put("groupTaskStatusDetails", groupTaskDetailsMap);
        int notApplicableCount = Collections.frequency(statusList, -4);
        groupStatusMap.put("groupStatus", DeploymentUtil.getInstance().getGroupStatus(statusList, notApplicableCount));
        groupStatusMap.put("groupStatusCount", statusList.size() - notApplicableCount);

        postDeploymentProgressMap.put("groupZeroStatus", groupStatusMap);
    }

    /**
     * Summarises packages of one type (packageType 1 fills driver keys, 2 software keys) for one
     * phase. taskType 17 reads download progress and any other value reads installation progress.
     * Only PDPackageManagement rows whose package has the requested PACKAGE_TYPE in OSDPackage are
     * counted. With no such package the result stays -4 and no map is added. The two phases bucket
     * the same STATUS codes differently: 5, for example, counts as done for download but as not
     * yet started for installation.
     */
    private Integer addPackageStatusDetails(Map groupDetailsMap, DataObject deploymentDO, Integer packageType, Integer taskType) throws Exception {
        Integer packageStatus = -4;
        Map packageStatusMap = new HashMap();

        if (deploymentDO.containsTable("PDPackageManagement")) {
            List packageIDs = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDPackageManagement"), "DEPLOYMENT_PACKAGE_ID");

            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageIDs.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, QueryConstants.EQUAL));
            DataObject packageDetailsDO = SyMUtil.getPersistence().get("OSDPackage", criteria);
            Integer yetToStartCount = 0;
            Integer inProgressCount = 0;
            Integer successCount = 0;
            Integer failureCount = 0;
            Integer timeoutCount = 0;
            Long duration = -1L;
            Long overallDuration = -1L;
            if (packageDetailsDO != null && !packageDetailsDO.isEmpty()) {
                List deploymentPackageIDs = DBUtil.getColumnValuesAsList(packageDetailsDO.getRows("OSDPackage"), "PACKAGE_ID");
                Integer overallPackageCount = deploymentPackageIDs.size();
                // The counting loop runs over deployment rows of the matching packages, while
                // overallPackageCount comes from the OSDPackage rows found. The outcome tests
                // below compare the two.
                Iterator packageDetailsItr = deploymentDO.getRows("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), deploymentPackageIDs.toArray(), QueryConstants.IN));

                while (packageDetailsItr.hasNext()) {
                    Row packageDetailsRow = (Row) packageDetailsItr.next();
                    Integer pdPackageStatus = Integer.parseInt(packageDetailsRow.get("STATUS").toString());
                    // task type 17 tracks the download phase, others the installation phase
                    if (taskType.intValue() == 17) {
                        switch (pdPackageStatus) {
                            case -1:
                                yetToStartCount++;
                                break;
                            case 0:
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                                successCount++;
                                break;
                            case 3:
                                inProgressCount++;
                                break;
                            case 4:
                                failureCount++;
                                break;
                            case 7:
                                timeoutCount++;
                                break;
                        }
                        // Durations are summed across packages. -1 means none recorded yet and
                        // becomes 0 at the first complete interval. Example: intervals 1000 to
                        // 4000 and 5000 to 6000 sum to 4000, and a package missing either time
                        // adds nothing.
                        Long downloadStartTime = Long.parseLong(packageDetailsRow.get("DOWNLOAD_START_TIME").toString());
                        Long downloadEndTime = Long.parseLong(packageDetailsRow.get("DOWNLOAD_END_TIME").toString());
                        if (downloadEndTime != -1 && downloadStartTime != -1) {
                            duration = duration == -1 ? 0 : duration;
                            duration = duration + (downloadEndTime - downloadStartTime);
                        }
                    } else {
                        switch (pdPackageStatus) {
                            case -1:
                            case 3:
                            case 5:
                                yetToStartCount++;
                                break;
                            case 1:
                                successCount++;
                                break;
                            case 2:
                                inProgressCount++;
                                break;
                            case 0:
                            case 4:
                                failureCount++;
                                break;
                            case 6:
                            case 7:
                                timeoutCount++;
                                break;
                        }

                        Long installationStartTime = Long.parseLong(packageDetailsRow.get("INSTALLATION_START_TIME").toString());
                        Long installationEndTime = Long.parseLong(packageDetailsRow.get("INSTALLATION_END_TIME").toString());
                        if (installationEndTime != -1 && installationStartTime != -1) {
                            duration = duration == -1 ? 0 : duration;
                            duration = duration + (installationEndTime - installationStartTime);
                        }

                        // In the installation phase, download intervals are summed separately into
                        // overallDuration. After the loop the installation total is added to it,
                        // so it covers download plus installation.
                        Long downloadStartTime = Long.parseLong(packageDetailsRow.get("DOWNLOAD_START_TIME").toString());
                        Long downloadEndTime = Long.parseLong(packageDetailsRow.get("DOWNLOAD_END_TIME").toString());
                        if (downloadEndTime != -1 && downloadStartTime != -1) {
                            overallDuration = overallDuration == -1 ? 0 : overallDuration;
                            overallDuration = overallDuration + (downloadEndTime - downloadStartTime);
                        }

                    }

                }
                overallDuration = overallDuration + duration;
                String packageRemarks = "";
                // Outcome precedence: in progress when anything is running or when some but not
                // all packages are not started. Then all succeeded, then any failure, then any
                // timeout, else not started. Example with three packages in the installation
                // phase: 1, 1, 2 give 2; -1, -1, -1 give -1; 1, 4, 1 give 0; 1, 7, 1 give 11.
                if (inProgressCount > 0 || (yetToStartCount > 0 && (yetToStartCount != overallPackageCount))) {
                    packageStatus = 2;
                    packageRemarks = I18N.getMsg("osd.common.IN_PROGRESS");
                } else if (successCount == overallPackageCount) {
                    packageStatus = 1;
                    packageRemarks = I18N.getMsg("osd.common.SUCCESS");
                } else if (failureCount > 0 && (inProgressCount == 0)) {
                    packageStatus = 0;
                    packageRemarks = I18N.getMsg("osd.common.FAILED");
                } else if (timeoutCount > 0) {
                    packageStatus = 11;
                    packageRemarks = I18N.getMsg("osd.common.TIMEDOUT");
                } else {
                    packageStatus = -1;
                    packageRemarks = I18N.getMsg("osd.common.NOT_STARTED");
                }
                packageStatusMap.put("status", packageStatus);
                packageStatusMap.put("remarks", packageRemarks);
                packageStatusMap.put("duration", packageStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(duration));
                packageStatusMap.put("overallDuration", packageStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(overallDuration));
                // taskType 6 stores the map under an installation key and every other taskType
                // under a download key. A packageType other than 1 or 2 still returns a status but
                // stores no map.
                if (taskType.intValue() == 6) {
                    if (packageType.intValue() == 1) {
                        groupDetailsMap.put("driverPackageInstallationStatus", packageStatusMap);
                    } else if (packageType.intValue() == 2) {
                        groupDetailsMap.put("softwarePackageInstallationStatus", packageStatusMap);
                    }
                } else {
                    if (packageType.intValue() == 1) {
                        groupDetailsMap.put("driverPackageDownloadStatus", packageStatusMap);
                    } else if (packageType.intValue() == 2) {
                        groupDetailsMap.put("softwarePackageDownloadStatus", packageStatusMap);

                    }
                }
            }

        }
        return packageStatus;
    }

    /**
     * Summarises deletion of old user accounts of one type: 1 gives domain keys, anything else
     * local keys. Only PDOldUserDeletion rows whose account has that USER_TYPE in
     * UserAccountsInImage count. STATUS 1 and 10 both count as success, and the precedence matches
     * addPackageStatusDetails. With no account of that type the result stays -4 and no map is
     * added.
     */
    private Integer addOldUserDeletionStatusDetails(Map groupDetailsMap, DataObject deploymentDO, Integer userType) throws Exception {
        Integer oldUserDeletionStatus = -4;
        Map oldUserDeletionMap = new HashMap();
        if (deploymentDO.containsTable("PDOldUserDeletion")) {
            List userIDs = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDOldUserDeletion"), "USER_ACCOUNT_ID");
            Criteria criteria = new Criteria(Column.getColumn("UserAccountsInImage", "USER_TYPE"), userType, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_ACCOUNT_ID"), userIDs.toArray(), QueryConstants.IN));
            DataObject oldUserDeletionStatusDO = SyMUtil.getPersistence().get("UserAccountsInImage", criteria);
            Integer yetToStartCount = 0;
            Integer inProgressCount = 0;
            Integer successCount = 0;
            Integer failureCount = 0;
            Integer timeoutCount = 0;
            Long duration = -1L;
            if (oldUserDeletionStatusDO != null && !oldUserDeletionStatusDO.isEmpty()) {
                // These IDs serve both as the total for the all-succeeded test and as the filter
                // for the per-user list attached below.
                List deploymentUserIDs = DBUtil.getColumnValuesAsList(oldUserDeletionStatusDO.getRows("UserAccountsInImage"), "USER_ACCOUNT_ID");
                Iterator oldUserDeletionStatusItr = deploymentDO.getRows("PDOldUserDeletion", new Criteria(Column.getColumn("PDOldUserDeletion", "USER_ACCOUNT_ID"), deploymentUserIDs.toArray(), QueryConstants.IN));
                Integer overallOldUserDeletionCount = deploymentUserIDs.size();
                while (oldUserDeletionStatusItr.hasNext()) {
                    Row oldUserDeletionStatusRow = (Row) oldUserDeletionStatusItr.next();
                    Integer pdOldUserDeletionStatus = Integer.parseInt(oldUserDeletionStatusRow.get("STATUS").toString());
                    switch (pdOldUserDeletionStatus) {
                        case -1:
                            yetToStartCount++;
                            break;
                        case 1:
                        case 10:
                            successCount++;
                            break;
                        case 2:
                            inProgressCount++;
                            break;
                        case 0:
                            failureCount++;
                            break;
                        case 11:
                            timeoutCount++;
                            break;
                    }

                    Long startTime = Long.parseLong(oldUserDeletionStatusRow.get("START_TIME").toString());
                    Long endTime = Long.parseLong(oldUserDeletionStatusRow.get("END_TIME").toString());
                    if (startTime != -1 && endTime != -1) {
                        duration = duration == -1 ? 0 : duration;
                        duration = duration + (endTime - startTime);
                    }
                }
                String oldUserDeletionRemarks = "";
                if (inProgressCount > 0 || (yetToStartCount > 0 && (yetToStartCount != overallOldUserDeletionCount))) {
                    oldUserDeletionStatus = 2;
                    oldUserDeletionRemarks = I18N.getMsg("osd.common.IN_PROGRESS");
                } else if (successCount == overallOldUserDeletionCount) {
                    oldUserDeletionStatus = 1;
                    oldUserDeletionRemarks = I18N.getMsg("osd.common.SUCCESS");
                } else if (failureCount > 0 && (inProgressCount == 0)) {
                    oldUserDeletionStatus = 0;
                    oldUserDeletionRemarks = I18N.getMsg("osd.common.FAILED");
                } else if (timeoutCount > 0) {
                    oldUserDeletionStatus = 11;
                    oldUserDeletionRemarks = I18N.getMsg("osd.common.TIMEDOUT");
                } else {
                    oldUserDeletionStatus = -1;
                    oldUserDeletionRemarks = I18N.getMsg("osd.common.NOT_STARTED");
                }
                oldUserDeletionMap.put("status", oldUserDeletionStatus);
                oldUserDeletionMap.put("remarks", oldUserDeletionRemarks);
                oldUserDeletionMap.put("duration", oldUserDeletionStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(duration));
                // The per-user list is filtered by the same account IDs, so it shows only users of
                // the requested type.
                addDeleteUserAccountsListDetails(oldUserDeletionMap, deploymentUserIDs, deploymentDO);
                if (userType.intValue() == 1) {
                    groupDetailsMap.put("oldDomainUserDeletionStatus", oldUserDeletionMap);
                } else {
                    groupDetailsMap.put("oldLocalUserDeletionStatus", oldUserDeletionMap);
                }
            }
        }
        return oldUserDeletionStatus;
    }

    /**
     * Summarises user additions for domain users (userType 1, PDDomainUserManagement) or local
     * users (any other value, PDUserManagement). Both tables share status and time column names;
     * only the table and the result key differ. Unlike the deletion summary, every row of the
     * table counts.
     */
    private Integer addUserAdditionStatusDetails(Map groupDetailsMap, DataObject deploymentDO, Integer userType) throws Exception {
        Integer userAdditionStatus = -4;
        Map userAdditionMap = new HashMap();
        String userTypeTable;
        String userTypeStatus;
        String startTimeColumn;
        String endTimeColumn;
        String userTypeMapKey;
        if (userType.intValue() == 1) {
            userTypeTable = "PDDomainUserManagement";
            userTypeStatus = "STATUS";
            startTimeColumn = "START_TIME";
            endTimeColumn = "END_TIME";
            userTypeMapKey = "domainUserAdditionStatus";
        } else {
            userTypeTable = "PDUserManagement";
            userTypeStatus = "STATUS";
            startTimeColumn = "START_TIME";
            endTimeColumn = "END_TIME";
            userTypeMapKey = "localUserAdditionStatus";
        }

        if (deploymentDO.containsTable(userTypeTable)) {
            Integer yetToStartCount = 0;
            Integer inProgressCount = 0;
            Integer successCount = 0;
            Integer failureCount = 0;
            Integer timeoutCount = 0;
            Long duration = -1L;
            Iterator userAdditionItr = deploymentDO.getRows(userTypeTable);
            // The total comes from the table's row count, so the test "not-started count differs
            // from total" separates partial progress from an untouched set.
            Integer overallUserAdditionCount = deploymentDO.size(userTypeTable);
            while (userAdditionItr.hasNext()) {
                Row userAdditonRow = (Row) userAdditionItr.next();
                Integer userStatus = Integer.parseInt(userAdditonRow.get(userTypeStatus).toString());
                switch (userStatus) {
                    case -1:
                        yetToStartCount++;
                        break;
                    case 1:
                        successCount++;
                        break;
                    case 2:
                        inProgressCount++;
                        break;
                    case 0:
                        failureCount++;
                        break;
                    case 11:
                        timeoutCount++;
                        break;
                }
                Long startTime = Long.parseLong(userAdditonRow.get(startTimeColumn).toString());
                Long endTime = Long.parseLong(userAdditonRow.get(endTimeColumn).toString());
                if (startTime != -1 && endTime != -1) {
                    duration = duration == -1 ? 0 : duration;
                    duration = duration + (endTime - startTime);
                }
            }
            String userAdditionRemarks = "";
            if (inProgressCount > 0 || (yetToStartCount > 0 && (yetToStartCount != overallUserAdditionCount))) {
                userAdditionStatus = 2;
                userAdditionRemarks = I18N.getMsg("osd.common.IN_PROGRESS");
            } else if (successCount == overallUserAdditionCount) {
                userAdditionStatus = 1;
                userAdditionRemarks = I18N.getMsg("osd.common.SUCCESS");
            } else if (failureCount > 0 && (inProgressCount == 0)) {
                userAdditionStatus = 0;
                userAdditionRemarks = I18N.getMsg("osd.common.FAILED");
            } else if (timeoutCount > 0) {
                userAdditionStatus = 11;
                userAdditionRemarks = I18N.getMsg("osd.common.TIMEDOUT");
            } else {
                userAdditionStatus = -1;
                userAdditionRemarks = I18N.getMsg("osd.common.NOT_STARTED");
            }

            userAdditionMap.put("status", userAdditionStatus);
            userAdditionMap.put("remarks", userAdditionRemarks);
            userAdditionMap.put("duration", userAdditionStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(duration));
            // addUserAccountsListDetails adds the per-user list to userAdditionMap and returns
            // that same map, which is what gets stored.
            groupDetailsMap.put(userTypeMapKey, addUserAccountsListDetails(userAdditionMap, deploymentDO, userType));
        }
        return userAdditionStatus;
    }

    /**
     * Reports the PDRestart row for one RESTART_GROUP, passing its STATUS through unchanged as the
     * group entry. If the table or that group's row is missing, the result is -4 and nothing is
     * added.
     */
    private Integer addPostDeploymentActionStatus(Map groupDetailsMap, DataObject deploymentDO, Integer groupID) throws Exception {
        Integer postDeploymentActionStatus = -4;
        if (deploymentDO.containsTable("PDRestart")) {
            Criteria criteria = new Criteria(Column.getColumn("PDRestart", "RESTART_GROUP"), groupID, QueryConstants.EQUAL);
            Row postDeploymentActionRow = deploymentDO.getRow("PDRestart", criteria);
            if (postDeploymentActionRow != null) {
                Map postDeploymentActionMap = new HashMap();
                postDeploymentActionStatus = Integer.parseInt(postDeploymentActionRow.get("STATUS").toString());
                postDeploymentActionMap.put("status", postDeploymentActionStatus);
                postDeploymentActionMap.put("remarks", postDeploymentActionRow.get("REMARKS"));
                Long startTime = Long.parseLong(postDeploymentActionRow.get("START_TIME").toString());
                Long endTime = Long.parseLong(postDeploymentActionRow.get("END_TIME").toString());

                // While the status is 2 the duration is shown as "--"; otherwise DeploymentUtil
                // formats it from the start and end times.
                postDeploymentActionMap.put("duration", postDeploymentActionStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                groupDetailsMap.put("postDeploymentActionStatus", postDeploymentActionMap);
            }
        }
        return postDeploymentActionStatus;
    }

    /**
     * Same shape as the restart status, but for the PDDriverInProgress row whose
     * DRIVER_INSTALL_GROUP matches, stored as driverInstallationStatus.
     */
    private Integer addDriverInstallationActionStatus(Map groupDetailsMap, DataObject deploymentDO, Integer groupID) throws Exception {
        Integer driverInstallationActionStatus = -4;
        if (deploymentDO.containsTable("PDDriverInProgress")) {
            Criteria criteria = new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupID, QueryConstants.EQUAL);
            Row driverInstallationRow = deploymentDO.getRow("PDDriverInProgress", criteria);
            if (driverInstallationRow != null) {
                Map driverInstallationActionMap = new HashMap();
                driverInstallationActionStatus = Integer.parseInt(driverInstallationRow.get("STATUS").toString());
                driverInstallationActionMap.put("status", driverInstallationActionStatus);
                driverInstallationActionMap.put("remarks", driverInstallationRow.get("REMARKS"));
                Long startTime = Long.parseLong(driverInstallationRow.get("START_TIME").toString());
                Long endTime = Long.parseLong(driverInstallationRow.get("END_TIME").toString());

                driverInstallationActionMap.put("duration", driverInstallationActionStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                groupDetailsMap.put("driverInstallationStatus", driverInstallationActionMap);
            }
        }
        return driverInstallationActionStatus;
    }

    /**
     * Uses the first DeploymentToComputerName row whose WAIT_STATUS is not -4, so a row marked not
     * applicable counts as absent. Status, remarks and times come from the WAIT_* columns.
     */
    private Integer addManualComputerNameAssignWaitStatus(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer manualComputerNameAssignWaitStatus = -4;
        if (deploymentDO.containsTable("DeploymentToComputerName")) {
            Criteria criteria = new Criteria(Column.getColumn("DeploymentToComputerName", "WAIT_STATUS"), -4, QueryConstants.NOT_EQUAL);
            Row manualComputerNameAssignRow = deploymentDO.getRow("DeploymentToComputerName", criteria);
            if (manualComputerNameAssignRow != null) {
                Map manualComputerNameAssignStatusMap = new HashMap();
                manualComputerNameAssignWaitStatus = Integer.parseInt(manualComputerNameAssignRow.get("WAIT_STATUS").toString());
                manualComputerNameAssignStatusMap.put("status", manualComputerNameAssignWaitStatus);
                manualComputerNameAssignStatusMap.put("remarks", manualComputerNameAssignRow.get("WAIT_REMARKS"));
                Long startTime = Long.parseLong(manualComputerNameAssignRow.get("WAIT_START_TIME").toString());
                Long endTime = Long.parseLong(manualComputerNameAssignRow.get("WAIT_END_TIME").toString());

                manualComputerNameAssignStatusMap.put("duration", manualComputerNameAssignWaitStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                groupDetailsMap.put("computerNameAssignWaitStatus", manualComputerNameAssignStatusMap);
            }
        }
        return manualComputerNameAssignWaitStatus;
    }

    /**
     * Looks up the PDWaitDetails row that matches both wait type and group. The wait type picks
     * the key: 1 gives driverWaitStatus, 2 driverPackageWaitStatus, 3 softwarePackageWaitStatus, 4
     * windowsDriverUpdateWaitStatus. For group 3, type 4 is wrapped in a groupThreeStatus map
     * instead. Any other wait type returns the row's status without storing a map.
     */
    private Integer addWaitStatus(Map groupDetailsMap, DataObject deploymentDO, Integer waitType, Integer groupID) throws Exception {
        Integer waitDetailStatus = -4;
        if (deploymentDO.containsTable("PDWaitDetails")) {
            Criteria criteria = new Criteria(Column.getColumn("PDWaitDetails", "WAIT_TYPE"), waitType, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PDWaitDetails", "WAIT_GROUP"), groupID, QueryConstants.EQUAL));
            Row waitDetailsRow = deploymentDO.getRow("PDWaitDetails", criteria);
            if (waitDetailsRow != null) {
                Map waitDetailsMap = new HashMap();
                waitDetailStatus = Integer.parseInt(waitDetailsRow.get("STATUS").toString());
                waitDetailsMap.put("status", waitDetailStatus);
                waitDetailsMap.put("remarks", waitDetailsRow.get("REMARKS"));
                Long startTime = Long.parseLong(waitDetailsRow.get("START_TIME").toString());
                Long endTime = Long.parseLong(waitDetailsRow.get("END_TIME").toString());

                waitDetailsMap.put("duration", waitDetailStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                if (waitType.intValue() == 1) {
                    groupDetailsMap.put("driverWaitStatus", waitDetailsMap);
                } else if (waitType.intValue() == 4) {
                    if (groupID.intValue() == 3) {
                        Map windowsDriverUpdateStatusMap = new HashMap();
                        windowsDriverUpdateStatusMap.put("windowsDriverUpdateWaitStatus", waitDetailsMap);
                        groupDetailsMap.put("groupThreeStatus", windowsDriverUpdateStatusMap);
                    } else {
                        groupDetailsMap.put("windowsDriverUpdateWaitStatus", waitDetailsMap);
                    }
                } else if (waitType.intValue() == 2) {
                    groupDetailsMap.put("driverPackageWaitStatus", waitDetailsMap);
                } else if (waitType.intValue() == 3) {
                    groupDetailsMap.put("softwarePackageWaitStatus", waitDetailsMap);
                }
            }
        }
        return waitDetailStatus;
    }

    /**
     * Reports the first PDBootOrderChange row as bootOrderStatus with status, remarks, a POST
     * DEPLOYMENT KB link for its system error code, and the duration. Returns -4 when the table is
     * absent.
     */
    private Integer addBootOrderChangeProgress(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer bootOrderChangeprogress = -4;
        if (deploymentDO.containsTable("PDBootOrderChange")) {
            Map bootOrderChangeMap = new HashMap();
            Row bootOrderChangeRow = deploymentDO.getFirstRow("PDBootOrderChange");
            bootOrderChangeprogress = Integer.parseInt(bootOrderChangeRow.get("STATUS").toString());
            bootOrderChangeMap.put("status", bootOrderChangeprogress);
            bootOrderChangeMap.put("remarks", bootOrderChangeRow.get("REMARKS"));
            int errorCode = Integer.parseInt(bootOrderChangeRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            bootOrderChangeMap.put("readKBurl", readKBURL);
            Long startTime = Long.parseLong(bootOrderChangeRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(bootOrderChangeRow.get("END_TIME").toString());
            bootOrderChangeMap.put("duration", bootOrderChangeprogress == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
            groupDetailsMap.put("bootOrderStatus", bootOrderChangeMap);
        }
        return bootOrderChangeprogress;
    }

    /**
     * Reports the PDSIDChange row with a KB link for its system error code. Before and after SID
     * values are filled only for users holding OSD_Deployment_Write or OSD_Imaging_Write. Other
     * users get empty strings, and a permitted user sees "--" for a null column.
     */
    private Integer addSIDChangeProgressDetails(Map groupDetailsMap, DataObject deploymentDO, User user) throws Exception {
        Integer sidChangeProgressStatus = -4;
        if (deploymentDO.containsTable("PDSIDChange")) {
            Map sidChangeMap = new HashMap();
            Row sidRow = deploymentDO.getRow("PDSIDChange");
            sidChangeProgressStatus = Integer.parseInt(sidRow.get("STATUS").toString());
            sidChangeMap.put("status", sidChangeProgressStatus);
            sidChangeMap.put("remarks", sidRow.get("REMARKS"));
            int errorCode = Integer.parseInt(sidRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            sidChangeMap.put("readKBurl", readKBURL);
            Long startTime = Long.parseLong(sidRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(sidRow.get("END_TIME").toString());
            sidChangeMap.put("duration", sidChangeProgressStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
            String beforeSid = "";
            String afterSid = "";
            if (DMUserHandler.isUserInRole(user.getLoginID(), "OSD_Deployment_Write") || DMUserHandler.isUserInRole(user.getLoginID(), "OSD_Imaging_Write")) {
                beforeSid = sidRow.get("SID_BEFORE_DEPLOYMENT") != null ? sidRow.get("SID_BEFORE_DEPLOYMENT").toString() : "--";
                afterSid = sidRow.get("SID_AFTER_DEPLOYMENT") != null ? sidRow.get("SID_AFTER_DEPLOYMENT").toString() : "--";
            }
            sidChangeMap.put("beforeSID", beforeSid);
            sidChangeMap.put("afterSID", afterSid);
            groupDetailsMap.put("sidStatus", sidChangeMap);
        }
        return sidChangeProgressStatus;
    }

    /**
     * Single-row pattern shared with disk style conversion: status and remarks from the
     * PDDiskAdjustment row, a KB link from SYSTEM_ERROR_CODE under the POST DEPLOYMENT category,
     * and -4 when the table is absent.
     */
    private Integer addDiskAdjustmentProgress(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer diskAdjustmentProgress = -4;
        if (deploymentDO.containsTable("PDDiskAdjustment")) {
            Map diskAdjustmentMap = new HashMap();
            Row addDiskAdjustmentRow = deploymentDO.getRow("PDDiskAdjustment");
            diskAdjustmentProgress = Integer.parseInt(addDiskAdjustmentRow.get("STATUS").toString());
            diskAdjustmentMap.put("status", diskAdjustmentProgress);
            diskAdjustmentMap.put("remarks", addDiskAdjustmentRow.get("REMARKS"));
            int errorCode = Integer.parseInt(addDiskAdjustmentRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            diskAdjustmentMap.put("readKBurl", readKBURL);
            Long startTime = Long.parseLong(addDiskAdjustmentRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(addDiskAdjustmentRow.get("END_TIME").toString());
            diskAdjustmentMap.put("duration", diskAdjustmentProgress == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
            groupDetailsMap.put("diskAdjustmentStatus", diskAdjustmentMap);
        }
        return diskAdjustmentProgress;
    }

    /**
     * Same pattern over PDDiskStyleChange, stored as diskStyleConversionStatus.
     */
    private Integer addDiskConversionProgress(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer diskConversionStatus = -4;
        if (deploymentDO.containsTable("PDDiskStyleChange")) {
            Map diskStyleConversionMap = new HashMap();
            Row diskStyleConvRow = deploymentDO.getRow("PDDiskStyleChange");
            diskConversionStatus = Integer.parseInt(diskStyleConvRow.get("STATUS").toString());
            diskStyleConversionMap.put("status", diskConversionStatus);
            diskStyleConversionMap.put("remarks", diskStyleConvRow.get("REMARKS"));
            int errorCode = Integer.parseInt(diskStyleConvRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            diskStyleConversionMap.put("readKBurl", readKBURL);
            Long startTime = Long.parseLong(diskStyleConvRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(diskStyleConvRow.get("END_TIME").toString());
            diskStyleConversionMap.put("duration", diskConversionStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
            groupDetailsMap.put("diskStyleConversionStatus", diskStyleConversionMap);
        }
        return diskConversionStatus;
    }

    /**
     * The dynamic computer name is fetched even without a PDComputerNameChange row.
     * computerNameStatus may then hold only computerName while the returned status stays -4. The
     * map is stored only once it has at least one key.
     */
    private Integer addComputerNameChangeProgressDetails(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer computerNameChangeStatus = -4;
        Long deploymentID = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
        String computerName = DynamicMachineNameUtil.getInstance().getComputerName(deploymentID);
        Map computerNameChangeMap = new HashMap();
        if (computerName != null && !computerName.isEmpty()) {
            computerNameChangeMap.put("computerName", computerName);
        }
        if (deploymentDO.containsTable("PDComputerNameChange")) {
            Row computerNameRow = deploymentDO.getRow("PDComputerNameChange");
            computerNameChangeStatus = Integer.parseInt(computerNameRow.get("STATUS").toString());
            computerNameChangeMap.put("status", computerNameChangeStatus);
            computerNameChangeMap.put("remarks", computerNameRow.get("REMARKS"));
            int errorCode = Integer.parseInt(computerNameRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            computerNameChangeMap.put("readKBurl", readKBURL);
            Long startTime = Long.parseLong(computerNameRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(computerNameRow.get("END_TIME").toString());
            computerNameChangeMap.put("duration", computerNameChangeStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
        }
        if (!computerNameChangeMap.isEmpty()) {
            groupDetailsMap.put("computerNameStatus", computerNameChangeMap);
        }
        return computerNameChangeStatus;
    }

    /**
     * Single-row pattern over PDDomainChange, stored as domainStatus. A null STATUS,
     * SYSTEM_ERROR_CODE or time column throws.
     */
    private Integer addDomainChangeProgressDetails(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer domainChangeStatus = -4;
        if (deploymentDO.containsTable("PDDomainChange")) {
            Map domainChangeMap = new HashMap();
            Row domainChangeRow = deploymentDO.getRow("PDDomainChange");
            domainChangeStatus = Integer.parseInt(domainChangeRow.get("STATUS").toString());
            domainChangeMap.put("status", domainChangeStatus);
            domainChangeMap.put("remarks", domainChangeRow.get("REMARKS"));
            int errorCode = Integer.parseInt(domainChangeRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            Long startTime = Long.parseLong(domainChangeRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(domainChangeRow.get("END_TIME").toString());
            domainChangeMap.put("duration", domainChangeStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
            domainChangeMap.put("readKBurl", readKBURL);
            groupDetailsMap.put("domainStatus", domainChangeMap);
        }
        return domainChangeStatus;
    }

    /**
     * Single-row pattern over PDDomainOUManagement, stored as ouStatus.
     */
    private Integer addOUChangeProgressDetails(Map groupDetailsMap, DataObject deploymentDO) throws Exception {
        Integer OUChangeStatus = -4;
        if (deploymentDO.containsTable("PDDomainOUManagement")) {
            Map ouChangeMap = new HashMap();
            Row ouChangeRow = deploymentDO.getRow("PDDomainOUManagement");
            OUChangeStatus = Integer.parseInt(ouChangeRow.get("STATUS").toString());
            ouChangeMap.put("status", OUChangeStatus);
            ouChangeMap.put("remarks", ouChangeRow.get("REMARKS"));
            int errorCode = Integer.parseInt(ouChangeRow.get("SYSTEM_ERROR_CODE").toString());
            String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
            Long startTime = Long.parseLong(ouChangeRow.get("START_TIME").toString());
            Long endTime = Long.parseLong(ouChangeRow.get("END_TIME").toString());
            ouChangeMap.put("duration", OUChangeStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
            ouChangeMap.put("readKBurl", readKBURL);
            groupDetailsMap.put("ouStatus", ouChangeMap);
        }
        return OUChangeStatus;
    }

    /**
     * Adds one entry per row of the chosen table, each with its own status, remarks, duration and
     * KB link. The user ID comes from DOMAIN_USER_ACCOUNT_ID for domain users and from
     * DEPLOYMENT_USER_ID for local users. Durations here are formatted even while a user is in
     * progress. The passed map is changed and returned.
     */
    private Map addUserAccountsListDetails(Map userAdditonDetialsMap, DataObject deploymentDO, Integer userType) throws Exception {
        if (userType.intValue() == 1) {
            if (deploymentDO.containsTable("PDDomainUserManagement")) {
                List domainUserProgressList = new ArrayList();
                Iterator domainUserProgressIte = deploymentDO.getRows("PDDomainUserManagement");
                while (domainUserProgressIte.hasNext()) {
                    Map domainUserProgressMap = new HashMap();
                    Row domainUserProgressRow = (Row) domainUserProgressIte.next();
                    domainUserProgressMap.put("userID", domainUserProgressRow.get("DOMAIN_USER_ACCOUNT_ID"));
                    domainUserProgressMap.put("status", domainUserProgressRow.get("STATUS"));
                    domainUserProgressMap.put("remarks", domainUserProgressRow.get("REMARKS"));
                    int errorCode = Integer.parseInt(domainUserProgressRow.get("SYSTEM_ERROR_CODE").toString());
                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
                    Long startTime = Long.parseLong(domainUserProgressRow.get("START_TIME").toString());
                    Long endTime = Long.parseLong(domainUserProgressRow.get("END_TIME").toString());
                    domainUserProgressMap.put("duration", DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                    domainUserProgressMap.put("readKBurl", readKBURL);
                    domainUserProgressList.add(domainUserProgressMap);
                }
                userAdditonDetialsMap.put("userDetailsList", domainUserProgressList);
            }
        } else {
            if (deploymentDO.containsTable("PDUserManagement")) {
                List localUserProgressList = new ArrayList();
                Iterator localUserProgressIte = deploymentDO.getRows("PDUserManagement");
                while (localUserProgressIte.hasNext()) {
                    Map localUserProgressMap = new HashMap();
                    Row localUserProgressRow = (Row) localUserProgressIte.next();
                    localUserProgressMap.put("userID", localUserProgressRow.get("DEPLOYMENT_USER_ID"));
                    localUserProgressMap.put("status", localUserProgressRow.get("STATUS"));
                    localUserProgressMap.put("remarks", localUserProgressRow.get("REMARKS"));
                    int errorCode = Integer.parseInt(localUserProgressRow.get("SYSTEM_ERROR_CODE").toString());
                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
                    Long startTime = Long.parseLong(localUserProgressRow.get("START_TIME").toString());
                    Long endTime = Long.parseLong(localUserProgressRow.get("END_TIME").toString());
                    localUserProgressMap.put("duration", DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                    localUserProgressMap.put("readKBurl", readKBURL);
                    localUserProgressList.add(localUserProgressMap);
                    osdLogger.log(Level.INFO, "local user progress list {0} ", new Object[]{localUserProgressList});
                }
                userAdditonDetialsMap.put("userDetailsList", localUserProgressList);
            }
        }
        osdLogger.log(Level.INFO, "userAdditonDetialsMap {0} ", new Object[]{userAdditonDetialsMap});
        return userAdditonDetialsMap;
    }

    /**
     * Lists old-user deletion rows restricted to the given account IDs, which the caller has
     * already filtered to one user type. Each entry carries status, remarks, duration and a KB
     * link.
     */
    private void addDeleteUserAccountsListDetails(Map oldUserDeletionMap, List deploymentUserIDs, DataObject deploymentDO) throws Exception {
        if (deploymentDO.containsTable("PDOldUserDeletion")) {
            List userDeletionList = new ArrayList();
            Iterator userDeletionItr = deploymentDO.getRows("PDOldUserDeletion", new Criteria(Column.getColumn("PDOldUserDeletion", "USER_ACCOUNT_ID"), deploymentUserIDs.toArray(), QueryConstants.IN));
            while (userDeletionItr.hasNext()) {
                Map userDeletionMap = new HashMap();
                Row userDeletionRow = (Row) userDeletionItr.next();
                userDeletionMap.put("userID", userDeletionRow.get("USER_ACCOUNT_ID"));
                userDeletionMap.put("status", userDeletionRow.get("STATUS"));
                userDeletionMap.put("remarks", userDeletionRow.get("REMARKS"));
                int errorCode = Integer.parseInt(userDeletionRow.get("SYSTEM_ERROR_CODE").toString());
                String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
                Long startTime = Long.parseLong(userDeletionRow.get("START_TIME").toString());
                Long endTime = Long.parseLong(userDeletionRow.get("END_TIME").toString());
                userDeletionMap.put("duration", DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime));
                userDeletionMap.put("readKBurl", readKBURL);
                userDeletionList.add(userDeletionMap);
            }
            oldUserDeletionMap.put("userDetailsList", userDeletionList);
        }
    }

    /**
     * Reports the USMT restore under userProfileRestoreStatus. It carries the overall status,
     * remarks, duration, average speed and timestamps, and, when a USMTRestoreErrorCode row
     * exists, a KB link with credential and network flags. Each RestoreUserProfileRel row becomes
     * one profile entry. Progress fields and the phase are added only when a USMTRestoreInProgress
     * row exists for that USMT_RESTORE_USER_ID.
     */
    private Integer addUserProfileRestoreProgressDetails(Map postDeploymentProgressMap, DataObject deploymentDO) throws Exception {
        Integer userProfileRestoreProgressStatus = -4;
        if (deploymentDO.containsTable("USMTRestoreDetails")) {
            Map userProfileRestoreMap = new HashMap();
            Row userProfileRestoreRow = deploymentDO.getRow("USMTRestoreDetails");
            userProfileRestoreProgressStatus = Integer.parseInt(userProfileRestoreRow.get("USMT_RESTORE_STATUS").toString());
            userProfileRestoreMap.put("status", userProfileRestoreProgressStatus);
            userProfileRestoreMap.put("remarks", userProfileRestoreRow.get("REMARKS"));
            if (deploymentDO.containsTable("USMTRestoreErrorCode")) {
                int errorCode = Integer.parseInt(deploymentDO.getFirstValue("USMTRestoreErrorCode", "SYSTEM_ERROR_CODE").toString());
                String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "POST DEPLOYMENT");
                userProfileRestoreMap.put("readKBurl", readKBURL);
                Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                userProfileRestoreMap.put("isCredentialError", isCredentialError);
                userProfileRestoreMap.put("isNetworkError", isNetworkError);
            }
            Long averageSpeed = Long.parseLong(userProfileRestoreRow.get("AVERAGE_SPEED").toString());
            Long startTime = Long.parseLong(userProfileRestoreRow.get("RESTORE_INITIATED_TIME").toString());
            Long completedTime = Long.parseLong(userProfileRestoreRow.get("RESTORE_COMPLETED_TIME").toString());
            // Both timestamps are formatted as stored even while the restore runs; only the
            // duration is masked with "--" at status 2.
            userProfileRestoreMap.put("duration", userProfileRestoreProgressStatus == 2 ? "--" : DeploymentUtil.getInstance().getDurationStringForTask(startTime, completedTime));
            userProfileRestoreMap.put("speed", SYMClientUtil.convertBytesToGBorMB(averageSpeed) + "/sec");
            userProfileRestoreMap.put("startTime", OSDUtil.getInstance().getDateString(startTime));
            userProfileRestoreMap.put("completedTime", OSDUtil.getInstance().getDateString(completedTime));

            List userProfileProgressList = new ArrayList();
            Iterator userProfileProgressIte = deploymentDO.getRows("RestoreUserProfileRel");
            while (userProfileProgressIte.hasNext()) {
                Map userProfileProgressMap = new HashMap();
                Row userProfileProgressRelRow = (Row) userProfileProgressIte.next();
                userProfileProgressMap.put("userProfileID", userProfileProgressRelRow.get("USER_PROFILE_ID"));
                userProfileProgressMap.put("passwordExpiryStatus", userProfileProgressRelRow.get("USMT_EXPIRE_PASSWORD"));
                // The stored password is passed through SyMUtil.encodeAsUTF16LE before it is
                // placed in the map. A null USMT_USER_PASSWORD makes this line throw.
                userProfileProgressMap.put("password", SyMUtil.encodeAsUTF16LE(userProfileProgressRelRow.get("USMT_USER_PASSWORD").toString()));
                Row userProfileProgressRow = deploymentDO.getRow("USMTRestoreInProgress", new Criteria(Column.getColumn("USMTRestoreInProgress", "USMT_RESTORE_USER_ID"), userProfileProgressRelRow.get("USMT_RESTORE_USER_ID"), QueryConstants.EQUAL));
                if (userProfileProgressRow != null) {
                    Long totalSize = Long.parseLong(userProfileProgressRow.get("TOTAL_SIZE").toString());
                    Long completedSize = Long.parseLong(userProfileProgressRow.get("COMPLETED_SIZE").toString());
                    Long speed = Long.parseLong(userProfileProgressRow.get("SPEED").toString());
                    Long estimatedTime = Long.parseLong(userProfileProgressRow.get("ESTIMATED_TIME").toString()) * 1000;

                    userProfileProgressMap.put("totalSize", totalSize);
                    userProfileProgressMap.put("completedSize", completedSize);
                    userProfileProgressMap.put("completedPercent", userProfileProgressRow.get("COMPLETED_PERCENT"));
                    userProfileProgressMap.put("speed", SYMClientUtil.convertBytesToGBorMB(speed) + "/sec");
                    userProfileProgressMap.put("estimatedTime", OSDUtil.getInstance().getDurationString(estimatedTime));
                    // CURRENT_PHASE is translated by OSDUsmtBackupUtil into the value stored as
                    // this profile's status.
                    userProfileProgressMap.put("status", OSDUsmtBackupUtil.getInstance().getUSMTPhaseValue(Integer.parseInt(userProfileProgressRow.get("CURRENT_PHASE").toString())));
                }
                userProfileProgressList.add(userProfileProgressMap);
            }
            userProfileRestoreMap.put("userProfiles", userProfileProgressList);
            postDeploymentProgressMap.put("userProfileRestoreStatus", userProfileRestoreMap);
        }
        return userProfileRestoreProgressStatus;
    }

    /**
     * Per-deployment log root: installation dir/logs/osDeployer/deploymentLogs/deploymentID.
     * Post-deployment logs live in its postDeploymentLogs subfolder, so deleting this folder
     * removes both sets.
     */
    private String getDeploymentLogsFolder(Long deploymentID) throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID;
    }

    private String getPostDeploymentLogsFolder(Long deploymentID) throws Exception {
        return SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID + File.separator + "postDeploymentLogs";
    }

    /**
     * Measures the folder size before deleting, so the deletion entry can record it. A folder
     * still present afterwards only adds an INFO line; the entry and the success message are
     * written either way. A folder that does not exist is skipped without any entry.
     */
    private void deleteDeploymentLogs(Long deploymentID) throws Exception {
        String filePath = getDeploymentLogsFolder(deploymentID);
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        if (fileAccessAPI.isFileExists(filePath)) {
            Long logFolderSize = OSDUtil.getInstance().getFolderSize(filePath, null);

            //Deleting Deployment Log/logs
            fileAccessAPI.deleteDirectory(filePath);

            if (fileAccessAPI.isFileExists(filePath)) {
                osdLogger.log(Level.INFO, "Deployment log deletion failed for Deployment ID {0}", deploymentID);
            }

            OSDLogUtil.getInstance().addLogDeletionEntry(2, deploymentID, 0L, 0L, logFolderSize);

            osdLogger.log(Level.INFO, "Deployment log deleted successfully for Deployment ID {0}", deploymentID);
        }
    }

    /**
     * Reports which log sets exist without reading them. A set counts as available when its first
     * file exists: deployment0.log for the deployment set, postDeploymentLogs/osdPatcher0.log for
     * the post-deployment set. Only then is the file count from getLogFilesCount added.
     */
    public Map getDeploymentLogDetails(Long deploymentID) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            Map deploymentLogDetailsMap = new HashMap();

            //Deployment Logs
            String deploymentLogsFolder = getDeploymentLogsFolder(deploymentID);
            Boolean isDeploymentLogAvailable = ApiFactoryProvider.getFileAccessAPI().isFileExists(deploymentLogsFolder + File.separator + "deployment" + "0" + ".log");
            deploymentLogDetailsMap.put("isDeploymentLogAvailable", isDeploymentLogAvailable);
            if (isDeploymentLogAvailable) {
                deploymentLogDetailsMap.put("deploymentLogFiles", OSDLogUtil.getInstance().getLogFilesCount(deploymentLogsFolder));
            }

            String postDeploymentLogsFolder = getPostDeploymentLogsFolder(deploymentID);
            Boolean isPostDeploymentLogAvailable = ApiFactoryProvider.getFileAccessAPI().isFileExists(postDeploymentLogsFolder + File.separator + "osdPatcher" + "0" + ".log");
            deploymentLogDetailsMap.put("isPostDeploymentLogAvailable", isPostDeploymentLogAvailable);
            if (isPostDeploymentLogAvailable) {
                deploymentLogDetailsMap.put("postDeploymentLogFiles", OSDLogUtil.getInstance().getLogFilesCount(postDeploymentLogsFolder));
            }
            return deploymentLogDetailsMap;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment log details...", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Returns the content of one deployment log file. logFile is 1-based and defaults to 1, so
     * logFile 3 reads deployment2.log, matching the deployment0.log name tested by
     * getDeploymentLogDetails. A missing file fails with OSDDEPLOYMENT0003.
     */
    public Map getDeploymentLogs(Long deploymentID, Integer logFile) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            if (logFile == null) {
                logFile = 1;
            }
            String deploymentLogPath = getDeploymentLogsFolder(deploymentID) + File.separator + "deployment" + (logFile - 1) + ".log";
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(deploymentLogPath)) {
                throw new APIException("OSDDEPLOYMENT0003");
            }

            File file = new File(deploymentLogPath);

            Map deploymentLogContent = new HashMap();
            // Content is read only when whiteListPath accepts the file against the deploymentLogs
            // root. Otherwise an empty map is returned with no error.
            if (OSDUtil.getInstance().whiteListPath(file, SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs")) {
                deploymentLogContent.put("deploymentLogContent", ApiFactoryProvider.getFileAccessAPI().readFileIntoString(deploymentLogPath));
            }
            return deploymentLogContent;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment log content..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Post-deployment counterpart: reads postDeploymentLogs/osdPatcher(logFile - 1).log, with the
     * same default of 1, and reports OSDDEPLOYMENT0004 for a missing file. The whitelist root is
     * the same deploymentLogs folder, which contains that subfolder.
     */
    public Map getPostDeploymentLogs(Long deploymentID, Integer logFile) {
        try {
            DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
            if (deploymentDO == null || deploymentDO.isEmpty()) {
                throw new APIException("OSDDEPLOYMENT0002");
            }

            if (logFile == null) {
                logFile = 1;
            }
            String deploymentLogPath = getPostDeploymentLogsFolder(deploymentID) + File.separator + "osdPatcher" + (logFile - 1) + ".log";
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(deploymentLogPath)) {
                throw new APIException("OSDDEPLOYMENT0004");
            }

            File file = new File(deploymentLogPath);

            Map postDeploymentLogContent = new HashMap();
            if (OSDUtil.getInstance().whiteListPath(file, SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs")) {
                postDeploymentLogContent.put("postDeploymentLogContent", ApiFactoryProvider.getFileAccessAPI().readFileIntoString(deploymentLogPath));
            }
            return postDeploymentLogContent;
        } catch (APIException ertexp) {
            throw new WebApplicationException(APIResponse.errorResponse(ertexp));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting post deployment log content..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Records the audit event with the acting user's name and the MAC address or computer name as
     * its single message argument. It then notifies usage tracking with DEPLOYMENT_FORCE_STOP or
     * DEPLOYMENT_STOP. Failures are logged and swallowed, so the stop response built by the caller
     * does not depend on them.
     */
    private void logDeploymentStoppedEvent(String macAddress, User user, Boolean iaForceStop) {
        try {
            String i18nKey = "osd.audit.deployment.DEPLOYMENT_STOP_EVENT";//No I18N
            Object i18nArgs = macAddress;
            DCEventLogUtil.getInstance().addEvent(10052, user.getName(), null, i18nKey, i18nArgs, false);

            //ME Track
            String meTrackEvent = iaForceStop ? "DEPLOYMENT_FORCE_STOP" : "DEPLOYMENT_STOP";//No I18N
            OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener(meTrackEvent);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Deployment stopped event...", ex);
        }
    }

    /**
     * Persists where the deployed image was stored, taken from the payload's Deployment then
     * STORAGE_DETAILS entry. A row is inserted only when SAVE_LOCATION is present and no
     * DeployedImageLocation row exists for the deployment, so repeated calls write it once. The
     * storage type is then reported to usage tracking. Every exception is logged and swallowed.
     */
    public void addDeployedImageLocation(Long deploymentId, Hashtable<String, Object> deploymentStatusHash) {
        try {
            if (deploymentStatusHash.containsKey("Deployment")) {
                Hashtable<String, Object> deploymentDetails = (Hashtable<String, Object>) deploymentStatusHash.get("Deployment");
                Hashtable<String, Object> storageDetails = deploymentDetails.containsKey("STORAGE_DETAILS") ? (Hashtable<String, Object>) deploymentDetails.get("STORAGE_DETAILS") : null;

                if (storageDetails != null && storageDetails.containsKey("SAVE_LOCATION")) {
                    Criteria criteria = new Criteria(Column.getColumn("DeployedImageLocation", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
                    DataObject deployedImageDO = SyMUtil.getPersistence().get("DeployedImageLocation", criteria);
                    // The existence check keeps the insert to one row per deployment; later
                    // payloads with a different location leave the stored row as it is.
                    if (deployedImageDO == null || deployedImageDO.isEmpty()) {
                        DataObject deployedImageLocationDO = SyMUtil.getPersistence().constructDataObject();
                        Row deployedImageLocationRow = new Row("DeployedImageLocation");

                        deployedImageLocationRow.set("DEPLOYMENT_ID", deploymentId);
                        deployedImageLocationRow.set("STORAGE_LOCATION", storageDetails.get("SAVE_LOCATION"));
                        deployedImageLocationRow.set("STORAGE_TYPE", storageDetails.get("STORAGE_TYPE"));
                        deployedImageLocationDO.addRow(deployedImageLocationRow);
                        SyMUtil.getPersistence().add(deployedImageLocationDO);
                        osdLogger.log(Level.INFO, "Image location for deployment : {0} is saved successfully", deploymentId);
                        OSDMETrackUtil.getInstance().invokeDeployedImageLocationMETrackListener(Integer.valueOf(storageDetails.get("STORAGE_TYPE").toString()));
                    }
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedImageLocation", ex);//No I18N
        }
    }

    /**
     * Same pattern for driver storage. It follows Deployment, DeploymentSettings,
     * PostDeploymentSettings, DriverSettings and Drivers, and reads STORAGE_DETAILS from the first
     * driver entry only. DRIVER_COUNT comes from SD_DRIVER_COUNT on the Deployment entry. One row
     * per deployment; any exception, including an empty Drivers list failing at get(0), is logged
     * and swallowed.
     */
    public void addDeployedDriverLocation(Long deploymentId, Hashtable<String, Object> deploymentStatusHash) {
        try {
            if (deploymentStatusHash.containsKey("Deployment")) {
                Hashtable<String, Object> deploymentDetails = (Hashtable<String, Object>) deploymentStatusHash.get("Deployment");
                if (deploymentDetails.containsKey("DeploymentSettings")) {
                    Hashtable<String, Object> deploymentSettingsDetails = (Hashtable<String, Object>) deploymentDetails.get("DeploymentSettings");
                    if (deploymentSettingsDetails.containsKey("PostDeploymentSettings")) {
                        Hashtable<String, Object> postDeploymentSettings = (Hashtable<String, Object>) deploymentSettingsDetails.get("PostDeploymentSettings");
                        if (postDeploymentSettings.containsKey("DriverSettings")) {
                            Hashtable<String, Object> driverSettings = (Hashtable<String, Object>) postDeploymentSettings.get("DriverSettings");
                            if (driverSettings.containsKey("Drivers")) {
                                List<Hashtable> driversDetails = (List<Hashtable>) driverSettings.get("Drivers");
                                Hashtable<String, Object> driverStorageDetails = driversDetails.get(0);
                                if (driverStorageDetails != null && !driverStorageDetails.isEmpty()) {
                                    if (driverStorageDetails.containsKey("STORAGE_DETAILS")) {
                                        Hashtable<String, Object> storageDetails = (Hashtable<String, Object>) driverStorageDetails.get("STORAGE_DETAILS");
                                        if (storageDetails != null && storageDetails.containsKey("SAVE_LOCATION")) {
                                            Criteria criteria = new Criteria(Column.getColumn("DeployedDriverDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
                                            DataObject deployedDriverDO = SyMUtil.getPersistence().get("DeployedDriverDetails", criteria);
                                            if (deployedDriverDO == null || deployedDriverDO.isEmpty()) {
                                                DataObject deployedDriverDetailsDO = SyMUtil.getPersistence().constructDataObject();
                                                Row deployedDriverDetailsRow = new Row("DeployedDriverDetails");

                                                deployedDriverDetailsRow.set("DEPLOYMENT_ID", deploymentId);
                                                deployedDriverDetailsRow.set("STORAGE_LOCATION", storageDetails.get("SAVE_LOCATION"));
                                                deployedDriverDetailsRow.set("STORAGE_TYPE", storageDetails.get("STORAGE_TYPE"));
                                                deployedDriverDetailsRow.set("DRIVER_COUNT", deploymentDetails.get("SD_DRIVER_COUNT"));
                                                deployedDriverDetailsDO.addRow(deployedDriverDetailsRow);

                                                SyMUtil.getPersistence().add(deployedDriverDetailsDO);
                                                osdLogger.log(Level.INFO, "Driver location for deployment : {0} is saved successfully", deploymentId);
                                                OSDMETrackUtil.getInstance().invokeDeployedDriverLocationMETrackListener(Integer.valueOf(storageDetails.get("STORAGE_TYPE").toString()));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedDriverLocation", ex);//No I18N
        }
    }

    /**
     * Overall driver state. For DEPLOYMENT_STATUS 19, 7 or 37 the checks go in order: 11 if any
     * PDDriverInProgress row has STATUS 11, else 0 or 1 depending on whether a
     * PDDriverInstallation row has a status in DRIVER_INSTALLATION_PD_FAILED_STATUS, else -4. For
     * other statuses the result is 2 if any driver group row has STATUS 2 and 4 with an on-hold
     * remark if not. It is -1 when no group row exists.
     */
    private Map addOverallDriverStatus(DataObject deploymentDO) throws Exception {
        Map driverStatusMap = new HashMap();
        int status = -1;
        String remarks = "";
        Integer deploymentStatus = Integer.parseInt(deploymentDO.getFirstRow("DeploymentDetails").get("DEPLOYMENT_STATUS").toString());
        if (deploymentStatus.intValue() == 19 || deploymentStatus.intValue() == 7 || deploymentStatus.intValue() == 37) {
            Criteria timeOutStatusCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "STATUS"), 11, QueryConstants.EQUAL);
            Row driverInprogressRow = deploymentDO.getRow("PDDriverInProgress", timeOutStatusCriteria);
            if (driverInprogressRow != null) {
                status = 11;
                remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT");
            } else if (deploymentDO.containsTable("PDDriverInstallation")) {
                Criteria driverInstalledCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"), OSDConstants.DRIVER_INSTALLATION_PD_FAILED_STATUS, QueryConstants.IN);
                Row driverInstallStatusRow = deploymentDO.getRow("PDDriverInstallation", driverInstalledCriteria);
                status = driverInstallStatusRow == null ? 1 : 0;
                remarks = driverInstallStatusRow == null ? I18N.getMsg("osd.audit.deployment.OVERALL_SUCCESS")
                        : I18N.getMsg("osd.audit.deployment.OVERALL_DRIVER_FAILED");
            } else {
                status = -4;
                remarks = I18N.getMsg("osd.audit.deployment.OVERALL_DRIVER_INSTALL_NOT_NEEDED");
            }
        } else if (deploymentDO.containsTable("PDDriverInProgress")) {
            // Rows are sorted in place on DRIVER_INSTALL_GROUP with the ascending flag false.
            // getFirstValue then returns the group that leads that order, and that group is named
            // in the on-hold remark.
            SortColumn sortColumn = new SortColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP", false);
            deploymentDO.sortRows("PDDriverInProgress", new SortColumn[]{sortColumn});
            Integer groupID = Integer.parseInt(deploymentDO.getFirstValue("PDDriverInProgress", "DRIVER_INSTALL_GROUP").toString());
            List statusList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDDriverInProgress"), "STATUS");
            status = statusList.contains(2) ? 2 : 4;
            remarks = statusList.contains(2) ? I18N.getMsg("osd.audit.deployment.OVERALL_INPROGRESS")
                    : I18N.getMsg("osd.audit.deployment.OVERALL_DRIVER_ON_HOLD", new Object[]{groupID});
        } else {
            status = -1;
            remarks = I18N.getMsg("osd.audit.deployment.OVERALL_YET_TO_START");
        }

        driverStatusMap.put("status", status);
        driverStatusMap.put("remarks", remarks);
        return driverStatusMap;
    }

    /**
     * Overall application state across driver and software packages, using the shared STATUS
     * column of PDPackageManagement. Precedence: any 3 or 2 means in progress; then a
     * partial-progress check; then any 4 or 0 means failed, any 7 or 6 timed out, any -1 not
     * started, otherwise success. Without the table the result is -4.
     */
    private Map addOverallApplicationStatus(DataObject deploymentDO) throws Exception {
        Map applicationStatusMap = new HashMap();
        int status = -1;
        String remarks = "";
        if (deploymentDO.containsTable("PDPackageManagement")) {
            List statusList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDPackageManagement"), "STATUS");
            List packageIds = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDPackageManagement"), "DEPLOYMENT_PACKAGE_ID");
            int downloadYetToStartCount = Collections.frequency(statusList, -1);
            int installYetToStart = Collections.frequency(statusList, 5);
            Criteria packageTypeCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageIds.toArray(), QueryConstants.IN);
            DataObject packageDO = SyMUtil.getPersistence().get("OSDPackage", packageTypeCriteria);

            Criteria driverPackageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 1, QueryConstants.EQUAL);
            Criteria softwarePackageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), 2, QueryConstants.EQUAL);

            // Package IDs are split by PACKAGE_TYPE 1 and 2 so each type's statuses can be tested
            // separately for the remarks below.
            List driverPackageIDs = DBUtil.getColumnValuesAsList(packageDO.getRows("OSDPackage", driverPackageCriteria), "PACKAGE_ID");
            List softwarePackageIDs = DBUtil.getColumnValuesAsList(packageDO.getRows("OSDPackage", softwarePackageCriteria), "PACKAGE_ID");

            Criteria driverPackageIdCriteria = new Criteria((Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID")), driverPackageIDs.toArray(), QueryConstants.IN);
            Criteria softwarePackageIdCriteria = new Criteria((Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID")), softwarePackageIDs.toArray(), QueryConstants.IN);

            List driverPackageStatusList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDPackageManagement", driverPackageIdCriteria), "STATUS");
            List softwarePackageStatusList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDPackageManagement", softwarePackageIdCriteria), "STATUS");

            int packgaeCount = statusList.size();

            // The in-progress remark prefers driver download (3 on a driver package), then driver
            // installation (2 on a driver package), then any software activity, then the generic
            // text.
            if (statusList.contains(3) || statusList.contains(2)) {
                status = 2;
                if (driverPackageStatusList.contains(3)) {
                    remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_DRIVER_DOWNLOAD_INPROGRESS");
                } else if (driverPackageStatusList.contains(2)) {
                    remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_DRIVER_INSTALLATION_INPROGRESS");
                } else if (softwarePackageStatusList.contains(2) || softwarePackageStatusList.contains(3)) {
                    remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_SOFTWARE_INSTALLATION_INPROGRESS");
                } else {
                    remarks = I18N.getMsg("osd.audit.deployment.OVERALL_INPROGRESS");
                }
            } else if ((installYetToStart > 0 && (installYetToStart != packgaeCount)) || ((installYetToStart == 0) && (downloadYetToStartCount > 0 && (downloadYetToStartCount != packgaeCount))) || (installYetToStart == packgaeCount && ((packgaeCount == driverPackageStatusList.size()) || (packgaeCount == softwarePackageStatusList.size())))) {

                int driverDownloadCompletedCount = 0, softwarePackageInstalledYetToStartCount = 0;
                int driverDownloadYetToStart = 0;
                int driverInstallationCompletedCount = 0;

                if (!driverPackageStatusList.isEmpty()) {
                    driverDownloadCompletedCount = Collections.frequency(driverPackageStatusList, 5) + Collections.frequency(driverPackageStatusList, 4) + Collections.frequency(driverPackageStatusList, 7);
                    driverDownloadYetToStart = Collections.frequency(driverPackageStatusList, -1);
                    driverInstallationCompletedCount = Collections.frequency(driverPackageStatusList, 1) + Collections.frequency(driverPackageStatusList, 0) + Collections.frequency(driverPackageStatusList, 6) + Collections.frequency(driverPackageStatusList, 7) + Collections.frequency(driverPackageStatusList, 4);
                }

                if (!softwarePackageStatusList.isEmpty()) {
                    softwarePackageInstalledYetToStartCount = Collections.frequency(softwarePackageStatusList, -1);
                }
                // Status 4 marks two hand-offs. Because 4 and 7 fall in both completed counts,
                // driverInstallationCompletedCount is 0 only when every driver package is at 5.
                // Example: drivers 5, 5 and software -1 give 4 with the driver-download-completed
                // remark. Drivers 1, 1 and software -1, -1 give 4 with the software-yet-to-start
                // remark. Everything else here is 2.
                if (driverDownloadYetToStart == 0 && driverDownloadCompletedCount != 0 && driverDownloadCompletedCount == driverPackageStatusList.size() && driverInstallationCompletedCount == 0) {
                    status = 4;
                    remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_DRIVER_DOWNLOAD_COMPLETED_INSTALL_YET_TO_START");
                } else if ((driverInstallationCompletedCount == driverPackageStatusList.size()) && softwarePackageInstalledYetToStartCount != 0 && softwarePackageInstalledYetToStartCount == softwarePackageStatusList.size()) {
                    status = 4;
                    remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_DRIVER_OVER_SOFTWARE_INSTALL_YET_TO_START");
                } else {
                    status = 2;
                    if (driverDownloadYetToStart > 0 && (driverDownloadYetToStart != driverPackageStatusList.size())) {
                        remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_DRIVER_DOWNLOAD_INPROGRESS");
                    } else if (driverDownloadCompletedCount > 0 && (driverInstallationCompletedCount != driverPackageStatusList.size())) {
                        remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_DRIVER_INSTALLATION_INPROGRESS");
                    } else if (softwarePackageInstalledYetToStartCount > 0 && (softwarePackageInstalledYetToStartCount != softwarePackageStatusList.size())) {
                        remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_SOFTWARE_INSTALLATION_INPROGRESS");
                    } else {
                        remarks = I18N.getMsg("osd.audit.deployment.OVERALL_INPROGRESS");
                    }
                }
            } else if (statusList.contains(4) || statusList.contains(0)) {
                status = 0;
                remarks = I18N.getMsg("osd.audit.deployment.OVERALL_FAILED");
            } else if (statusList.contains(7) || statusList.contains(6)) {
                status = 11;
                remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT");
            } else if (statusList.contains(-1)) {
                status = -1;
                remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_YET_TO_START");
            } else {
                status = 1;
                remarks = I18N.getMsg("osd.audit.deployment.OVERALL_SUCCESS");
            }
        } else {
            status = -4;
            remarks = I18N.getMsg("osd.audit.deployment.OVERALL_APPLICATION_NOT_APPLICABLE");
        }
        applicationStatusMap.put("status", status);
        applicationStatusMap.put("remarks", remarks);
        return applicationStatusMap;
    }

    /**
     * Combines domain and local user additions into one state. It is in progress when any user has
     * STATUS 2 or some but not all are -1; then failed on any 0 and timed out on any 11. Otherwise
     * it is -1 when every user is -1 and completed in all other cases. Example: domain 1 and -1
     * with no local users give 2; domain 1 and local 1 give 1.
     */
    private Map addOverallUserAdditionStatus(DataObject deploymentDO) throws Exception {
        Map userAdditionStatusMap = new HashMap();
        int status = -1;
        String remarks = "";
        if (deploymentDO.containsTable("PDDomainUserManagement") || deploymentDO.containsTable("PDUserManagement")) {
            List domainUserStatusList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDDomainUserManagement"), "STATUS");
            List localUserStatusList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDUserManagement"), "STATUS");
            int yetToStartCount = Collections.frequency(domainUserStatusList, -1) + Collections.frequency(localUserStatusList, -1);
            if (domainUserStatusList.contains(2) || localUserStatusList.contains(2) || (yetToStartCount > 0 && (!(yetToStartCount == (domainUserStatusList.size() + localUserStatusList.size()))))) {
                status = 2;
                remarks = I18N.getMsg("osd.common.INPROGRESS");
            } else if (domainUserStatusList.contains(0) || localUserStatusList.contains(0)) {
                status = 0;
                remarks = I18N.getMsg("osd.common.FAILED");
            } else if (domainUserStatusList.contains(11) || localUserStatusList.contains(11)) {
                status = 11;
                remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT");
            } else {
                if (yetToStartCount == (domainUserStatusList.size() + localUserStatusList.size())) {
                    status = -1;
                    remarks = I18N.getMsg("osd.common.NOT_STARTED");
                } else {
                    status = 1;
                    remarks = I18N.getMsg("osd.common.COMPLETED");
                }
            }
        } else {
            status = -4;
            remarks = I18N.getMsg("osd.audit.deployment.OVERALL_USERS_NOT_APPLICABLE");
        }
        userAdditionStatusMap.put("status", status);
        userAdditionStatusMap.put("remarks", remarks);

        return userAdditionStatusMap;
    }

    /**
     * Same precedence for old-user deletion, with an explicit -1 test for the case where every row
     * is not started. STATUS 10, counted as success in the per-type summary, falls through to
     * completed here.
     */
    private Map addOverallUserDeletionStatus(DataObject deploymentDO) throws Exception {
        Map userDeletionStatusMap = new HashMap();
        int status = -1;
        String remarks = "";
        if (deploymentDO.containsTable("PDOldUserDeletion")) {
            List olduserDeletionList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDOldUserDeletion"), "STATUS");
            int yetToStartCount = Collections.frequency(olduserDeletionList, -1);
            // Example: statuses 1 and -1 give one not-started row out of two, so the state is in
            // progress. Statuses -1 and -1 skip this branch and end as not started.
            if (olduserDeletionList.contains(2) || (yetToStartCount > 0 && (!(yetToStartCount == olduserDeletionList.size())))) {
                status = 2;
                remarks = I18N.getMsg("osd.common.INPROGRESS");
            } else if (olduserDeletionList.contains(0)) {
                status = 0;
                remarks = I18N.getMsg("osd.common.FAILED");
            } else if (olduserDeletionList.contains(11)) {
                status = 11;
                remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT");
            } else if (olduserDeletionList.contains(-1)) {
                status = -1;
                remarks = I18N.getMsg("osd.common.NOT_STARTED");
            } else {
                status = 1;
                remarks = I18N.getMsg("osd.common.COMPLETED");
            }
        } else {
            status = -4;
            remarks = I18N.getMsg("osd.audit.deployment.OVERALL_USERS_NOT_APPLICABLE");
        }

        userDeletionStatusMap.put("status", status);
        userDeletionStatusMap.put("remarks", remarks);
        return userDeletionStatusMap;
    }

    /**
     * Passes the first USMTRestoreDetails row's status and remarks straight through. The remarks
     * come from the row, not from an I18N key as in the other summaries.
     */
    private Map addOverallUSMTMigrationStatus(DataObject deploymentDO) throws Exception {
        Map usmtStatusMap = new HashMap();
        int status = -1;
        String remarks = "";
        if (deploymentDO.containsTable("USMTRestoreDetails")) {
            status = Integer.parseInt(deploymentDO.getFirstRow("USMTRestoreDetails").get("USMT_RESTORE_STATUS").toString());
            remarks = deploymentDO.getFirstRow("USMTRestoreDetails").get("REMARKS").toString();
        } else {
            status = -4;
            remarks = I18N.getMsg("osd.audit.deployment.OVERALL_USMT_NOT_APPLICABLE");
        }
        usmtStatusMap.put("status", status);
        usmtStatusMap.put("remarks", remarks);
        return usmtStatusMap;
    }

    /**
     * Returns the deployment's DRIVER_INSTALLATION_ID values under deviceID, or an empty list when
     * PDDriverInstallation is absent. These are the IDs getDeploymentDeviceDetails looks up.
     */
    public Map getDeviceID(DataObject deploymentDO) throws DataAccessException {
        Map deviceMap = new HashMap();
        List<Long> deviceIDList = new ArrayList<>();
        if (deploymentDO.containsTable("PDDriverInstallation")) {
            deviceIDList = DBUtil.getColumnValuesAsList(deploymentDO.getRows("PDDriverInstallation"), "DRIVER_INSTALLATION_ID");
        }

        deviceMap.put("deviceID", deviceIDList);

        return deviceMap;

    }
}
