package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDMETrackConstants;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDriverLibraryUtil {

    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

    public void processDriverInstallationStatus(List<Map<String,Object>> deviceStatusList, Long deploymentID) {
        try {
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID,0);
            DataObject deviceDetailsDO = getDeviceDetailsWithDriversDO(deploymentIDCriteria);
            // All manufacturers are merged into the same data object so that a new name added for
            // one device is found, not added a second time, when a later device reports the same
            // name.
            deviceDetailsDO.merge(SyMUtil.getPersistence().get("Manufacturer",(Criteria)null));
            Map<String,Integer>  driverDetailsCountMap = new HashMap<>();
            for(Map<String,Object> deviceStatusMap : deviceStatusList) {
                try {
                    int deviceSpecificID = Integer.parseInt(deviceStatusMap.get("DEVICE_SPECIFIC_ID").toString());
                    String deviceName = deviceStatusMap.containsKey("DEVICE_NAME") ? deviceStatusMap.get("DEVICE_NAME").toString() : "Unknown";
                    String deviceDescription = deviceStatusMap.containsKey("DEVICE_DESCRIPTION") ? deviceStatusMap.get("DEVICE_DESCRIPTION").toString() : "Unknown";
                    String deviceClass = deviceStatusMap.containsKey("CLASS") ? deviceStatusMap.get("CLASS").toString() : null;
                    String deviceManufacturer = deviceStatusMap.containsKey("MANUFACTURER") ? deviceStatusMap.get("MANUFACTURER").toString() : null;
                    int triedOrder = deviceStatusMap.get("NO_OF_INF_TRIED") == null ? -1 : Integer.parseInt(deviceStatusMap.get("NO_OF_INF_TRIED").toString());
                    int status = Integer.parseInt(deviceStatusMap.get("STATUS").toString());
                    Long infID = deviceStatusMap.get("INF_ID") !=null ? Long.valueOf(Long.parseLong(deviceStatusMap.get("INF_ID").toString())) : null;

                    // Each entry is expected to match an existing installation row for this
                    // deployment. If none matches, the set call throws, only this device is
                    // skipped, and the exception is logged.
                    Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID,0));
                    if(deviceManufacturer != null) {
                        Row deviceManufacturerRow = addOrGetRowInDOWithSingleColumn(deviceDetailsDO, "Manufacturer", "MANUFACTURER_NAME", deviceManufacturer);
                        pdDriverInstallationRow.set("MANUFACTURER_ID", deviceManufacturerRow.get("MANUFACTURER_ID"));
                    }

                    Row deploymentDriverDetailsRow = deviceDetailsDO.getRow("DeploymentDriverDetails", new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"), pdDriverInstallationRow.get("DRIVER_ID"),0));
                    boolean isDeviceDetailsUpdateRequired = false;
                    // The "Unknown" placeholder stands for an absent name or description, so an
                    // existing value is not overwritten by it. The comparison ignores case, which
                    // means a real value spelled "unknown" is also ignored.
                    if(!deviceName.equalsIgnoreCase("Unknown")) {
                        deploymentDriverDetailsRow.set("DRIVER_NAME",deviceName);
                        isDeviceDetailsUpdateRequired = true;
                    }
                    if(!deviceDescription.equalsIgnoreCase("Unknown")) {
                        deploymentDriverDetailsRow.set("DESCRIPTION",deviceDescription);
                        isDeviceDetailsUpdateRequired = true;
                    }
                    if(deviceClass != null) {
                        deploymentDriverDetailsRow.set("DEVICE_CLASS",deviceClass);
                        isDeviceDetailsUpdateRequired = true;
                    }
                    if(isDeviceDetailsUpdateRequired) {
                        deviceDetailsDO.updateRow(deploymentDriverDetailsRow);
                    }

                    int deviceStatus =  Integer.parseInt(pdDriverInstallationRow.get("STATUS").toString());

                    int failureDriversCount = 0;
                    int skippedDriversCount = 0;
                    int betterDriverInstalledCount = 0;
                    Criteria driverInstallationIDCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID"), 0);
                    DataObject driverDetailsDO = deviceDetailsDO.getDataObject("DeploymentDriverINFDetails", driverInstallationIDCriteria);
                    SortColumn triedOrderSortColumn = new SortColumn("DeploymentDriverINFDetails", "TRIED_ORDER", true);
                    // The rows are sorted by TRIED_ORDER so the loop visits them in the order they
                    // were tried. The decisions below compare orders directly, so they do not rely
                    // on this sort.
                    driverDetailsDO.sortRows("DeploymentDriverINFDetails", new SortColumn[]{triedOrderSortColumn});
                    // This is the total number of INFs for the device, including the one being
                    // reported, and the device-level rules below compare the counts against it.
                    int driversCountForDevice = driverDetailsDO.size("DeploymentDriverINFDetails");

                    boolean isSuccessDriverPresentInNextTries = false;
                    boolean isSuccessDriverPresentInPreviousTries = false;
                    if(infID != null) {
                        Iterator<Row> driverDetailsRowIterator = driverDetailsDO.getRows("DeploymentDriverINFDetails");
                        Criteria deploymentDriverINFdetailsCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), infID, 0);
                        Row currentDriverDetailsRow = driverDetailsDO.getRow("DeploymentDriverINFDetails", deploymentDriverINFdetailsCriteria);
                        while (driverDetailsRowIterator.hasNext()) {
                            Row driverDetailsRow = driverDetailsRowIterator.next();
                            long driverDetailsID = Long.parseLong(driverDetailsRow.get("DRIVER_DETAILS_ID").toString());
                            // The reported INF is left out of the counts and comparisons. It is
                            // updated on its own after the loop, which is why the device checks
                            // below add one to the counts.
                            if (driverDetailsID == infID) {
                                continue;
                            }

                            int driverTriedOrder = Integer.parseInt(driverDetailsRow.get("TRIED_ORDER").toString());
                            int driverStatus = Integer.parseInt(driverDetailsRow.get("STATUS").toString());
                            // 11 - skipped, 9 - better driver installed
                            if (Arrays.stream(OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS).anyMatch(failedStatus -> failedStatus == driverStatus)) {
                                failureDriversCount++;
                            } else if (driverStatus == 11) {
                                skippedDriversCount++;
                            } else if (driverStatus == 9) {
                                betterDriverInstalledCount++;
                            }

                            int statusToUpdate = driverStatus;
                            // 1 - installed, 10 - installed but reboot required
                            if(driverTriedOrder != -1 && (status == 1 || status == 10) && (driverStatus == 1 || driverStatus == 10)) {
                                // When the reported INF and another INF both installed, the one
                                // tried earlier is marked as superseded by a better driver. A
                                // later successful try only sets a flag, and that flag later
                                // demotes the reported INF itself to 9.
                                if(driverTriedOrder < triedOrder) {
                                    statusToUpdate = 9;
                                    isSuccessDriverPresentInPreviousTries = true;
                                }else if(driverTriedOrder > triedOrder) {
                                    isSuccessDriverPresentInNextTries = true;
                                }
                            }
                            if(statusToUpdate != driverStatus) {
                                osdDriverLogger.log(Level.INFO,"Going to set status - {0} for inf ID {1}",new Object[]{statusToUpdate,infID});
                                driverDetailsRow.set("STATUS", statusToUpdate);
                                driverDetailsRow.set("REMARKS", getRemarksForDriverStatus(statusToUpdate));
                                deviceDetailsDO.updateRow(driverDetailsRow);
                            }
                        }

                        // By default the reported INF keeps the status the client sent. The code
                        // only replaces the remark for a superseded install or for an error, where
                        // the error codes are stored as well.
                        int currentStatusToUpdate = status;
                        String currentRemarksToUpdate = getRemarksForDriverStatus(currentStatusToUpdate);
                        if(status == 1 && isSuccessDriverPresentInNextTries) {
                            currentStatusToUpdate = 9;
                            currentRemarksToUpdate = getRemarksForDriverStatus(currentStatusToUpdate);
                        } else if(status == 6 || status == 4) {
                            int internalErrorCode = deviceStatusMap.containsKey("INTERNAL_ERROR_CODE") ? Integer.parseInt(deviceStatusMap.get("INTERNAL_ERROR_CODE").toString()) : -1;
                            long systemErrorCode = deviceStatusMap.containsKey("SYSTEM_ERROR_CODE") ? Long.parseLong(deviceStatusMap.get("SYSTEM_ERROR_CODE").toString()) : -1;
                            // At most one error code row is kept per INF. A repeat failure
                            // overwrites the earlier codes instead of adding another row. A
                            // missing code is stored as -1.
                            Row deploymentDriverINFErrorCodeRow = deviceDetailsDO.getRow("DeploymentDriverINFErrorCode", new Criteria(Column.getColumn("DeploymentDriverINFErrorCode", "DEPLOYMENT_INF_DETAILS_ID"), currentDriverDetailsRow.get("DEPLOYMENT_INF_DETAILS_ID"), 0));
                            if(deploymentDriverINFErrorCodeRow == null) {
                                deploymentDriverINFErrorCodeRow = new Row("DeploymentDriverINFErrorCode");
                                deploymentDriverINFErrorCodeRow.set("DEPLOYMENT_INF_DETAILS_ID", currentDriverDetailsRow.get("DEPLOYMENT_INF_DETAILS_ID"));
                                deploymentDriverINFErrorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                                deploymentDriverINFErrorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                                deviceDetailsDO.addRow(deploymentDriverINFErrorCodeRow);
                            }else {
                                deploymentDriverINFErrorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                                deploymentDriverINFErrorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                                deviceDetailsDO.updateRow(deploymentDriverINFErrorCodeRow);
                            }
                            currentRemarksToUpdate = getRemarksForDriverInstallationFailure(internalErrorCode, systemErrorCode);
                        }
                        // The tried order from the report is written even when it is -1, so an INF
                        // reported without a tried count is treated as untried on the next pass.
                        currentDriverDetailsRow.set("TRIED_ORDER", triedOrder);
                        osdDriverLogger.log(Level.INFO,"Going to set status - {0} for inf ID {1}",new Object[]{currentStatusToUpdate,infID});
                        currentDriverDetailsRow.set("STATUS", currentStatusToUpdate);
                        currentDriverDetailsRow.set("REMARKS", currentRemarksToUpdate);
                        deviceDetailsDO.updateRow(currentDriverDetailsRow);

                        // Only statuses in the changeable set are counted for the tracking event.
                        // The map is keyed by the tracking name of the status, so two statuses
                        // that map to the same name share one count.
                        if(Arrays.stream(OSDConstants.DRIVER_INSTALLATION_CHANGEABLE_STATUS).anyMatch(changeableStatus -> changeableStatus == status)) {
                            driverDetailsCountMap.merge(OSDMETrackConstants.DRIVER_STATUS_VALUE_MAP.get(status), 1, Integer::sum);
                        }
                    }

                    // Device status: -2 - yet to upgrade, 3 - updated, 16 - reboot required, 14 - installed via windows update, 15 - update skipped
                    int deviceStatusToUpdate = deviceStatus;
                    if (Arrays.stream(OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS).anyMatch(successStatus -> successStatus == status)) {
                        // A device that is already installed or updated keeps its status when
                        // another INF succeeds.
                        if(deviceStatus == 1 || deviceStatus == 3) {
                            deviceStatusToUpdate = deviceStatus;
                        } else {
                            // Because && binds tighter than ||, this reads as -2 or (16 with no
                            // later successful try), so a device still yet to upgrade always
                            // becomes updated even when a later try also succeeded.
                            if(deviceStatus == -2 || deviceStatus == 16 && !isSuccessDriverPresentInNextTries) {
                                deviceStatusToUpdate = 3;
                            } else {
                                deviceStatusToUpdate = status;
                            }
                        }
                    } else if (Arrays.stream(OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS).anyMatch(rebootStatus -> rebootStatus == status)) {
                        // When any INF needs a reboot, a device that was yet to upgrade, updated
                        // or already waiting for a reboot becomes 16, the upgrade-reboot state.
                        // Any other device becomes 10.
                        if(deviceStatus == -2 || deviceStatus == 3 || deviceStatus == 16) {
                            deviceStatusToUpdate = 16;
                        }else {
                            deviceStatusToUpdate = 10;
                        }
                    }else if(Arrays.stream(OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS).anyMatch(failedStatus -> failedStatus == status ) && driversCountForDevice == failureDriversCount+1) {
                        if(deviceStatus == -2) {
                            deviceStatusToUpdate = 15;
                        } else {
                            deviceStatusToUpdate = status;
                        }

                    }else if((status == 11 || status == 4) && driversCountForDevice == (failureDriversCount + betterDriverInstalledCount + skippedDriversCount + 1)) {
                        if(deviceStatus == -2 || deviceStatus == 16) {
                            deviceStatusToUpdate = 15;
                        }
                        else {
                            deviceStatusToUpdate = 14;
                        }
                    } else if (status == 0 || status == 14) {
                        deviceStatusToUpdate = status;
                    }
                    osdDriverLogger.log(Level.INFO,"Going to set status - {0} for deviceSpecificID {1}", new Object[]{deviceStatusToUpdate,deviceSpecificID});
                    pdDriverInstallationRow.set("STATUS", deviceStatusToUpdate);
                    pdDriverInstallationRow.set("REMARKS", getRemarksForDeviceStatus(deviceStatusToUpdate));
                    deviceDetailsDO.updateRow(pdDriverInstallationRow);
                } catch (Exception e) {
                    osdDriverLogger.log(Level.WARNING,"Exception while processing status for driver installation with deviceSpecificID {0} - {1}",new Object[]{deviceStatusMap.get("DEVICE_SPECIFIC_ID"),e});
                }
            }
            // All row changes are persisted in one update after the loop. A device that failed
            // part way may still have some rows changed in memory before its exception, and those
            // changes are saved with the rest.
            SyMUtil.getPersistence().update(deviceDetailsDO);

            // The tracking listener is called only when at least one changeable status was
            // counted.
            if(!driverDetailsCountMap.isEmpty()) {
                Map<String, Object> deviceDriverInstallationStatusCountMap = new HashMap<>();
                deviceDriverInstallationStatusCountMap.put("INSTALLED_DRIVER_STATUS_COUNT", driverDetailsCountMap);
                OSDMETrackUtil.getInstance().invokeDeploymentDriverInstallationStatusCountMETrackListener(deviceDriverInstallationStatusCountMap);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.INFO, "Exception while processing driver installation status...", e);
        }
    }
    /**
     * Any status not listed here returns an empty remark.
     */
    public String getRemarksForDriverStatus(int status) {
        switch (status) {
            case -1:
                return I18N.getMsg("osd.drivers.YET_TO_INSTALL");
            case 1:
            case 12:
                return I18N.getMsg("osd.drivers.INSTALLED");
            case 2:
                return I18N.getMsg("osd.drivers.replication.FAILED");
            case 4:
                return I18N.getMsg("osd.driver.installation.FAILED");
            case 5:
                return I18N.getMsg("osd.drivers.ADDED_TO_IMAGE");
            case 6:
                return I18N.getMsg("osd.drivers.ADDITION_TO_IMAGE_FAILED");
            case 10:
            case 13:
                return I18N.getMsg("osd.driver.installation.REBOOT_REQUIRED");
            case 9:
                return I18N.getMsg("osd.driver.installation.BETTER_DRIVER_INSTALLED");
            case -3:
                return I18N.getMsg("osd.driver.installation.TIMED_OUT");
            case 11:
                return I18N.getMsg("osd.driver.installation.SKIPPED");
            default:
                return "";
        }
    }

    /**
     * Statuses 10, 13 and 16 all share the same reboot-required remark. Any status not listed
     * returns an empty remark.
     */
    public String getRemarksForDeviceStatus(int status) {
        switch (status) {
            case 0:
                return I18N.getMsg("osd.devices.drivers.DRIVER_MISSING");
            case -1:
                return I18N.getMsg("osd.devices.drivers.YET_TO_INSTALL");
            case -2:
                return I18N.getMsg("osd.devices.drivers.YET_TO_UPGRADE");
            case 1:
            case 12:
                return I18N.getMsg("osd.devices.drivers.INSTALLED");
            case 14:
                return I18N.getMsg("osd.driver.installation.INSTALLED_VIA_WINDOWS_UPDATE");
            case 2:
                return I18N.getMsg("osd.devices.drivers.REPLICATION_FAILED");
            case 5:
                return I18N.getMsg("osd.devices.drivers.ADDED_TO_IMAGE");
            case 3:
                return I18N.getMsg("osd.devices.drivers.UPDATED");
            case 4:
                return I18N.getMsg("osd.devices.drivers.INSTALLATION_FAILED");
            case 6 :
                return I18N.getMsg("osd.devices.drivers.ADDITION_TO_IMAGE_FAILED");
            case 10:
            case 13:
            case 16:
                return I18N.getMsg("osd.driver.installation.REBOOT_REQUIRED");
            case -3:
                return I18N.getMsg("osd.driver.installation.TIMED_OUT");
            case 7:
                return I18N.getMsg("osd.devices.drivers.ADDED_FROM_ADK");
            case 8:
                return I18N.getMsg("osd.devices.drivers.INSTALLED_FROM_ADK");
            case 15:
                return I18N.getMsg("osd.driver.installation.UPDATE_SKIPPED");
            default:
                return "";
        }
    }

    public String getRemarksForDriverInstallationFailure(int internalErrorCode, long systemErrorCode) {
        switch (internalErrorCode) {
            case 351:
                return I18N.getMsg("osd.driver.installation.INF_MISSING");
            case 352:
                // For code 352, a system error of 2 gets the specific "supporting files missing"
                // message, and any other value falls back to the generic failure message.
                if(systemErrorCode == 2L){
                    return I18N.getMsg("osd.driver.installation.SUPPORTING_FILES_MISSING");
                }
                else{
                    return I18N.getMsg("osd.driver.installation.FAILED");
                }
            case 353:
                return I18N.getMsg("osd.driver.DOWNLOAD_FAILED");
            case 355:
                return I18N.getMsg("osd.driver.installation.DEVICE_NOT_WORKING_DRIVER_INSTALLED");
            case 356:
                return I18N.getMsg("osd.driver.installation.DEVICE_NOT_WORKING_DRIVER_ADDED");
            case 354:
            case 357:
                return I18N.getMsg("osd.driver.installation.REPO_INACCESSIBLE");
            default:
                return I18N.getMsg("osd.driver.installation.FAILED");
        }
    }

}
