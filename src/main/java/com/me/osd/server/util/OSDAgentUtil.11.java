package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Handles one error report from an agent: code 4 is image creation, 5 is deployment, 1 is
     * agent installation, and 2, 3 and 7 only store an error row. All numeric fields must be
     * present and parseable, or nothing past that point runs.
     */
    public void processErrorJSON(Hashtable<String, Object> errorHash) {
        try {
            int incomingCode = Integer.parseInt(errorHash.get("CODE").toString());
            Long osdResourceID;
            Long remoteOfficeID;
            osdResourceID = Long.valueOf(errorHash.get("OSD_RESOURCE_ID").toString());
            remoteOfficeID = Long.valueOf(errorHash.get("BRANCH_OFFICE_ID").toString());

            Boolean isStandaloneDeployment = false;
            if (errorHash.containsKey("BOOT_ENVIRONMENT")) {
                int deploymentMode = Integer.parseInt(errorHash.get("BOOT_ENVIRONMENT").toString());
                isStandaloneDeployment = (deploymentMode == 3);

            }
            String errorMsg = errorHash.get("ERROR_MESSAGE").toString();
            int systemErrorCode = Integer.parseInt(errorHash.get("SYSTEM_ERROR_CODE").toString());
            int internalErrorCode = Integer.parseInt(errorHash.get("INTERNAL_ERROR_CODE").toString());
            int systemModuleNo = Integer.parseInt(errorHash.get("SYSTEM_MODULE").toString());
            int systemLineNo = Integer.parseInt(errorHash.get("SYSTEM_LINE_NUM").toString());
            int internalModuleNo = Integer.parseInt(errorHash.get("INTERNAL_MODULE").toString());
            int internalLineNo = Integer.parseInt(errorHash.get("INTERNAL_LINE_NUM").toString());
            int fileAccessType = Integer.parseInt(errorHash.get("FILE_ACCESS_TYPE").toString());
            int reqType = Integer.parseInt(errorHash.get("REQ_TYPE").toString());
            if (incomingCode == 4) {//Image Creation status
                Long imageID = Long.valueOf(errorHash.get("IMAGE_ID").toString());
                // When the image ID is -1, the image is first looked up from the offline details
                // in the hash; only if that lookup also gives -1 is a new offline image record
                // created and its generated IMAGE_ID read back.
                if (imageID == -1) { //imageID -1: image details are not known yet, look up or add them
                    imageID = getOfflineImageID(errorHash);
                    if(imageID == -1){
                    	DataObject offlineImageDo = populateOfflineImageCreation(errorHash);
                    	imageID =(Long) offlineImageDo.getFirstValue("ImageDetails", "IMAGE_ID");
                    }
                    
                }
                DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
                if (!imageDO.isEmpty()) {
                	
                	 // Only the first entry of DISK_PROPERTIES is read, and within it only the
                	 // value under its first key; an empty list or map throws here and the whole
                	 // call ends in the catch below.
                	 ArrayList<Hashtable<String, Object> > diskProperties = (ArrayList<Hashtable<String, Object>>)errorHash.get("DISK_PROPERTIES");
                	 Hashtable<String, Object> disksProperty = diskProperties.get(0);
                     Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);

                    Row imageRow = imageDO.getFirstRow("ImageDetails");
                    String imageStatus;
                    // Request type 17 marks the image Interrupted (status 3); every other request
                    // type marks it Failed (status 0), and the same word is passed into the event
                    // text.
                    if (reqType == 17) { // Interrupted Imaging is 17
                        imageRow.set("IMAGE_STATUS", 3); //Interrupted
                        imageStatus = "interrupted";
                    } else {
                        imageRow.set("IMAGE_STATUS", 0); //Failed
                        imageStatus = "failed";
                    }
                    imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
                    imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    imageRow.set("REMARKS", errorMsg);
                    imageRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    imageRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    imageRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    imageRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    imageRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    imageRow.set("IS_GPT_EFI_AVAILABLE", false);
                    imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));

                    imageDO.updateRow(imageRow);
                    SyMUtil.getPersistence().update(imageDO);
                    
                    updateImageErrorCode(imageID, systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
                    OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), System.currentTimeMillis(), "FAILED", errorMsg);
                    Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                    String imageName = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0)).getFirstValue("ImageDetails", "IMAGE_NAME").toString();
                    String i18nKey = "osd.imgLib.imaging.IMAGE_FAIL_EVENT";
                    // The event arguments are the image name and status joined by "@@@", for
                    // example "Win10Base@@@failed".
                    Object i18nArgs = imageName.toString() + "@@@" + imageStatus;
                    DCEventLogUtil.getInstance().addEvent(10001, imageRow.get("IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());

                    DataObject shrinkDetailsDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
                    boolean isShrunkImage = !shrinkDetailsDO.isEmpty();
                    OSDMETrackUtil.getInstance().invokeImageCreationFailedMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long) imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString(), systemErrorCode, internalErrorCode, diskProperty.get("BIOS_MODE").toString(),
                    		OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), remoteOfficeID, isShrunkImage);
                    // An interrupted image keeps its files on the share; only a failed one is
                    // deleted, and that happens last, after status, logs, event and tracking are
                    // recorded.
                    if (reqType != 17) { //~Interrupted
                        OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                    }
                }
            } else if (incomingCode == 5) { //Deployment status
                String macAddress = errorHash.get("MAC_ADDRESS").toString();
                // Service tag and disk serial stay null here, so the machine is matched by MAC
                // address alone.
                String serviceTag = null;
                String diskDriveSerialNumber = null;
                Long timestamp = Long.valueOf(errorHash.get("TIMESTAMP").toString());
                Long deploymentId = -1L;
                Long templateId = -1L;
                // Without BRANCH_OFFICE_ID the local office is used; note that the code above
                // already reads that key unconditionally.
                Long roID = OSDConstants.LOCAL_OFFICE;
                if (errorHash.containsKey("DEPLOYMENT_ID")) {
                    deploymentId = Long.parseLong(errorHash.get("DEPLOYMENT_ID").toString());
                }
                if (errorHash.containsKey("BRANCH_OFFICE_ID")) {
                    roID = Long.parseLong(errorHash.get("BRANCH_OFFICE_ID").toString());
                }
                Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
                addOrUpdateDeploymentComputerDetails(machineId, errorHash.get("MANUFACTURER_NAME").toString(), errorHash.get("MODEL_NAME").toString(), deploymentDO);
                ArrayList<Hashtable<String, Object> > diskProperties = (ArrayList<Hashtable<String, Object>>)errorHash.get("DISK_PROPERTIES");
           	 	Hashtable<String, Object> disksProperty = diskProperties.get(0);
                Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);
                // An existing deployment row is updated in place; otherwise a new failed
                // deployment row is built from the hash, with one DeploymentInProgress row for the
                // whole deployment (partition -1) and one for each template partition, all at 0
                // percent.
                if (!deploymentDO.isEmpty()) {
                    Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                    deploymentRow.set("DEPLOYMENT_STATUS", 0);
                    deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
                    deploymentRow.set("REMARKS", errorMsg);
                    deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                    deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                    deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                    deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                    deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    deploymentDO.updateRow(deploymentRow);
                    deploymentId = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
                    templateId = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
                    SyMUtil.getPersistence().update(deploymentDO);
                    // Deployment type 4 also ends its task and reports a zero-touch failure.
                    if (Integer.parseInt(deploymentRow.get("DEPLOYMENT_TYPE").toString()) == 4) {
                        OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
                        OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(systemErrorCode, internalErrorCode, "ZTD_DEPLOYMENT_FAILED");
                    }
                } else {
                    templateId = Long.valueOf(errorHash.get("TEMPLATE_ID").toString());
                    Row deploymentRow = new Row("DeploymentDetails");
                    deploymentRow.set("MACHINE_ID", machineId);
                    deploymentRow.set("TEMPLATE_ID", templateId);
                    // Boot environment 3 records the deployment as type 3, every other value as
                    // type 2.
                    deploymentRow.set("DEPLOYMENT_TYPE", (isStandaloneDeployment) ? 3 : 2);
                    deploymentRow.set("START_TIME", System.currentTimeMillis());
                    deploymentRow.set("DEPLOYMENT_STATUS", 0);
                    deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
                    deploymentRow.set("REMARKS", errorMsg);
                    deploymentRow.set("TIMESTAMP", timestamp);
                    deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                    deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                    deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                    deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                    deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    deploymentDO.addRow(deploymentRow);
                    Row deploymentInProgressRow = new Row("DeploymentInProgress");
                    deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                    deploymentInProgressRow.set("PARTITION_ID", -1);
                    deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);
                    deploymentDO.addRow(deploymentInProgressRow);
                    Iterator partitionsIterator = SyMUtil.getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateId, 0)).getRows("DeploymentPartitions");
                    while (partitionsIterator.hasNext()) {
                        Row partitionRow = (Row) partitionsIterator.next();
                        Row deploymentPartitionRow = new Row("DeploymentInProgress");
                        deploymentPartitionRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                        deploymentPartitionRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                        deploymentPartitionRow.set("COMPLETED_PERCENT", 0.0f);
                        deploymentDO.addRow(deploymentPartitionRow);
                    }
                    SyMUtil.getPersistence().add(deploymentDO);
                    // The new deployment ID is looked up again by timestamp and machine identity
                    // after the add, because the later steps need it.
                    deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress, serviceTag, diskDriveSerialNumber);
                }

                // UserName is preferred; USER_NAME is used only when UserName is missing, null or
                // empty.
                String deploymentInitiatedUser = null;
                if (errorHash.containsKey("UserName") && errorHash.get("UserName") != null) {
                    deploymentInitiatedUser = (deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()) ? errorHash.get("UserName").toString() : deploymentInitiatedUser;
                }
                if (errorHash.containsKey("USER_NAME") && errorHash.get("USER_NAME") != null) {
                    deploymentInitiatedUser = (deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()) ? errorHash.get("USER_NAME").toString() : deploymentInitiatedUser;
                }

                OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID, deploymentId);
                populatePostDeploymentTables(deploymentId, templateId, machineId, roID, timestamp);
                OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, deploymentInitiatedUser);
                updateDeploymentErrorCode(deploymentId, systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));

                // Template -1 means no template is known, so failure tracking for the deployed
                // image is skipped.
                if (templateId != -1) {
                    Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                    Hashtable<String, Object> imageDeployedHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                    Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0);
                    // Shrink status 2 on any partition of the image marks the deployment as a
                    // shrink deployment for tracking.
                    imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), Integer.valueOf(2), 0));
                    DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
                    boolean isShrinkDeployment = !imageDetailsDO.isEmpty();
                    OSDMETrackUtil.getInstance().invokeDeploymentFailedMETrackListener(imageDeployedHash, diskProperty, errorHash, systemErrorCode, internalErrorCode, isShrinkDeployment, roID, isStandaloneDeployment);
                }
                OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, serviceTag, System.currentTimeMillis(), "FAILED", errorMsg);
            } else if (incomingCode == 1) { //Agent installation status
                // Agent installation failure sets the resource status to -1 and stores the message
                // before the shared error row is written.
                DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                Row resourceRow = resourceDO.getRow("OSDResource");
                resourceRow.set("AGENT_INSTALLATION_STATUS", -1);
                resourceRow.set("REMARKS", errorMsg);
                resourceRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));

                resourceDO.updateRow(resourceRow);
                SyMUtil.getPersistence().update(resourceDO);

                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);
            } else if (incomingCode == 2) {
                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);
            } else if (incomingCode == 3) {
                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);

            } else if (incomingCode == 7) {
                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processError", e);
        }
    }

    /**
     * Keeps a single ImageErrorCode row per image: it is added on first failure and overwritten on
     * later ones. Database errors are logged and not rethrown.
     */
    public void updateImageErrorCode(Long imageID, int systemErrorCode, int internalErrorCode, int systemModuleNo, int systemLineNo, int internalModuleNo, int internalLineNo, int fileAccessType) {
        try {
            DataObject errorCodeDO = SyMUtil.getPersistence().get("ImageErrorCode", new Criteria(Column.getColumn("ImageErrorCode", "IMAGE_ID"), imageID, 0));
            if (errorCodeDO.isEmpty()) {
                Row errorCodeRow = new Row("ImageErrorCode");
                errorCodeRow.set("IMAGE_ID", imageID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            } else {
                Row errorCodeRow = errorCodeDO.getFirstRow("ImageErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updating Image ErrorCode", e);
        }
    }

}
