package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns progress and status reports from OSD agents into ImageInProgress, DeploymentInProgress,
 * ImageDetails and DeploymentDetails rows, and keeps the related cache entries in step.
 */
public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    private Long getResourceIDFromJSON(Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            parsedJsonContent = validateResourceJSON(parsedJsonContent);
            // A new OSD resource is registered when OSD_RESOURCE_ID is absent, or when it is -1
            // and a BRANCH_OFFICE_ID is present (offline imaging). Any other value is returned as
            // the existing resource ID. The cast expects the stored value to be a Long.
            if (!parsedJsonContent.containsKey("OSD_RESOURCE_ID") || (parsedJsonContent.containsKey("OSD_RESOURCE_ID") && (((Long) parsedJsonContent.get("OSD_RESOURCE_ID")).longValue() == -1l && parsedJsonContent.containsKey("BRANCH_OFFICE_ID")))) { //for offline imaging
                // Both name keys must be present before registration. A missing key and an empty
                // value fail with different messages, so logs can tell them apart.
                if (!parsedJsonContent.containsKey("COMPUTER_NAME") || !parsedJsonContent.containsKey("COMPUTER_DOMAIN_NAME")) {
                    throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is null..");
                }
                String computerName = parsedJsonContent.get("COMPUTER_NAME").toString();
                String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();
                // The branch office ID is parsed from its string form, so a numeric string and a
                // Long are both accepted.
                Long remoteOfficeID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                if (!computerName.isEmpty() && !domainName.isEmpty()) {
                    // The fourth argument is always passed as 0, and the customer comes from the
                    // current request context rather than from the JSON.
                    return OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 0, CustomerInfoUtil.getInstance().getCustomerId()); //machine is registered here
                } else {
                    osdLogger.log(Level.INFO, "Computer Name : {0} and Domain Name : {1}", new Object[]{computerName, domainName});
                    throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is empty..");
                }
            }
            return Long.valueOf(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in getResourceIDFromJSON()", exp);
            throw exp;
        }
    }

    /**
     * Mutates the given table in place and returns that same instance, so the caller's reference
     * and the return value are interchangeable.
     */
    private Hashtable<String, Object> validateResourceJSON(Hashtable<String, Object> resourceJSON) throws Exception {
        try {
            if (resourceJSON.get("OSD_RESOURCE_ID") == null) {
                resourceJSON.remove("OSD_RESOURCE_ID");
            }
            if (resourceJSON.get("COMPUTER_NAME") == null) {
                resourceJSON.remove("COMPUTER_NAME");
            }
            if (resourceJSON.get("COMPUTER_DOMAIN_NAME") == null) {
                resourceJSON.remove("COMPUTER_DOMAIN_NAME");
            }
            if (resourceJSON.get("MAC_ADDRESS") == null) {
                resourceJSON.remove("MAC_ADDRESS");
            }
            if ((resourceJSON.containsKey("BRANCH_OFFICE_ID") && resourceJSON.get("BRANCH_OFFICE_ID") == null)) {
                resourceJSON.remove("BRANCH_OFFICE_ID");
            }
            return resourceJSON;
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in validateResourceJSON()", exp);
            throw exp;
        }
    }

    //cache update done here
    public void processPartitionDetailsJSON(Long osdResourceID, String incomingJSON) throws Exception {
        try {
            // The whole partition-details table is one cache entry. It is read, modified and
            // written back, so only the entry for this resource changes. A repeat report for the
            // same resource replaces the earlier JSON.
            Object partitionDetailsCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE", 2);
            Hashtable<Long, String> partitionDetailsHashtable = (partitionDetailsCacheHash != null ? (Hashtable) partitionDetailsCacheHash : new Hashtable<Long, String>());
            partitionDetailsHashtable.put(osdResourceID, incomingJSON);
            ApiFactoryProvider.getCacheAccessAPI().putCache("PARTITION_DETAILS_HASHTABLE_CACHE", (Hashtable) partitionDetailsHashtable, 2);
            osdLogger.log(Level.INFO, "Updated Hashtable in Cache with the received JSON for resourceID : " + osdResourceID);

            // The per-resource flag key is the resource ID followed by a suffix. For example,
            // resource 42 gives "42_PARTITION_DETAILS_CACHE". It is written after the table, so a
            // reader that sees the flag as true can already find the JSON in the table.
            String partitionDetailsCacheName = new StringBuilder().append(osdResourceID).append("_").append("PARTITION_DETAILS_CACHE").toString();
            ApiFactoryProvider.getCacheAccessAPI().putCache(partitionDetailsCacheName, Boolean.valueOf(true), 2);
            osdLogger.log(Level.INFO, "Updated Partition details Cache as true for resourceID : " + osdResourceID);
        } catch (NumberFormatException exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionDetailsJSON()", exp);
        }
    }

    public void processInProgressDetails(Hashtable<String, Object> inProgressHash) {
        try {
            // CODE 4 means image creation and CODE 5 means deployment. Any other code is ignored.
            // Parse errors and handler errors are logged and not rethrown, so the caller never
            // sees them.
            Integer inProgressType = Integer.valueOf(inProgressHash.get("CODE").toString());
            if (inProgressType.intValue() == 4) {
                processImageCreationInProgressJSON(inProgressHash);
            } else if (inProgressType.intValue() == 5) {
                processDeploymentInProgressJSON(inProgressHash);
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processInProgressDetails", exp);
        }
    }

    public void processImageCreationInProgressJSON(Hashtable<String, Object> imageInProgressHash) throws Exception {
        try {
            // Create rows for the image if they are missing
            Long overallImageSize = Long.valueOf(imageInProgressHash.get("IMAGE_SIZE").toString());
            Long overallCompletedSize = Long.valueOf(imageInProgressHash.get("COMPLETED_SIZE").toString());
            Float overallCompletedPercent = Float.valueOf(imageInProgressHash.get("COMPLETED_PERCENT").toString());
            String overallEstimatedTime = imageInProgressHash.get("ESTIMATED_TIME").toString();
            String overallSpeed = imageInProgressHash.get("SPEED").toString();
            Long imageID = Long.valueOf(imageInProgressHash.get("IMAGE_ID").toString());

            //for offline image creation
            if (imageID.longValue() == -1l) {
                // An image ID of -1 comes from offline image creation. It is resolved to a real
                // image ID before any row is read or written.
                imageID = getOfflineImageID(imageInProgressHash);
            }

            //Update in progress DO
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, 0);
            // Rows are matched on both image and progress type, so progress of one type never
            // overwrites rows of another type for the same image.
            Criteria inProgressCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), imageInProgressHash.get("CODE"), 0));
            DataObject inProgressDO = SyMUtil.getPersistence().get("ImageInProgress", inProgressCriteria);
            if (!inProgressDO.isEmpty()) {
                Criteria partitionCriteria;
                //Update overall
                Row imageInProgressRow = inProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), Integer.valueOf(-1), 0));
                imageInProgressRow.set("IMAGE_SIZE", overallImageSize);
                imageInProgressRow.set("COMPLETED_SIZE", overallCompletedSize);
                imageInProgressRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                imageInProgressRow.set("ESTIMATED_TIME", overallEstimatedTime);
                imageInProgressRow.set("SPEED", overallSpeed);
                inProgressDO.updateRow(imageInProgressRow);

                //Update partitionwise
                ArrayList<Hashtable<String, Object>> partitionDetails = (ArrayList) imageInProgressHash.get("PARTITION_COMPLETION");
                for (Hashtable<String, Object> eachPartitionDetailHash : partitionDetails) {
                    Long partitionID = Long.valueOf(eachPartitionDetailHash.get("PARTITION_ID").toString());
                    Long partitionImageSize = Long.valueOf(eachPartitionDetailHash.get("IMAGE_SIZE").toString());
                    Long partitionCompletedSize = Long.valueOf(eachPartitionDetailHash.get("COMPLETED_SIZE").toString());
                    Float partitionCompletedPercent = Float.valueOf(eachPartitionDetailHash.get("COMPLETED_PERCENT").toString());
                    String partitionEstimatedTime = eachPartitionDetailHash.get("ESTIMATED_TIME").toString();
                    String partitionSpeed = eachPartitionDetailHash.get("SPEED").toString();

                    //partition ID unknown to the agent, look it up by drive name and letter
                    if (partitionID.longValue() == -1l) {
                        partitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0);
                        partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), eachPartitionDetailHash.get("DRIVE_NAME"), 0));
                        partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), eachPartitionDetailHash.get("DRIVE_LETTER"), 0));
                        partitionID = (Long) OSDImagingUtil.getInstance().getImagePartitionDO(partitionCriteria).getFirstValue("ImagePartitions", "PARTITION_ID");
                    }

                    imageInProgressRow = inProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), partitionID, 0));
                    imageInProgressRow.set("IMAGE_SIZE", partitionImageSize);
                    imageInProgressRow.set("COMPLETED_SIZE", partitionCompletedSize);
                    imageInProgressRow.set("COMPLETED_PERCENT", partitionCompletedPercent);
                    imageInProgressRow.set("ESTIMATED_TIME", partitionEstimatedTime);
                    imageInProgressRow.set("SPEED", partitionSpeed);
                    inProgressDO.updateRow(imageInProgressRow);
                }
                // All row changes are collected in the DataObject first and then persisted in one
                // update call.
                SyMUtil.getPersistence().update(inProgressDO);
            } else {
                // The first report for this image and type creates the overall row and one row per
                // reported partition. Later reports take the update branch above.
                Row imageInProgressRow = new Row("ImageInProgress");
                imageInProgressRow.set("IMAGE_ID", imageID);
                imageInProgressRow.set("INPROGRESS_TYPE", imageInProgressHash.get("CODE"));
                imageInProgressRow.set("PARTITION_ID", -1);
                imageInProgressRow.set("IMAGE_SIZE", overallImageSize);
                imageInProgressRow.set("COMPLETED_SIZE", overallCompletedSize);
                imageInProgressRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                imageInProgressRow.set("ESTIMATED_TIME", overallEstimatedTime);
                imageInProgressRow.set("SPEED", overallSpeed);
                inProgressDO.addRow(imageInProgressRow);
                ArrayList<Hashtable<String, Object>> partitionDetails = (ArrayList) imageInProgressHash.get("PARTITION_COMPLETION");
                for (Hashtable<String, Object> eachPartitionDetailHash : partitionDetails) {
                    Long partitionID = Long.valueOf(eachPartitionDetailHash.get("PARTITION_ID").toString());
                    Long partitionImageSize = Long.valueOf(eachPartitionDetailHash.get("IMAGE_SIZE").toString());
                    Long partitionCompletedSize = Long.valueOf(eachPartitionDetailHash.get("COMPLETED_SIZE").toString());
                    Float partitionCompletedPercent = Float.valueOf(eachPartitionDetailHash.get("COMPLETED_PERCENT").toString());
                    String partitionEstimatedTime = eachPartitionDetailHash.get("ESTIMATED_TIME").toString();
                    String partitionSpeed = eachPartitionDetailHash.get("SPEED").toString();

                    imageInProgressRow = new Row("ImageInProgress");
                    imageInProgressRow.set("IMAGE_ID", imageID);
                    // Partition IDs are stored here as the agent sent them.
                    imageInProgressRow.set("PARTITION_ID", partitionID);
                    imageInProgressRow.set("INPROGRESS_TYPE", imageInProgressHash.get("CODE"));
                    imageInProgressRow.set("IMAGE_SIZE", partitionImageSize);
                    imageInProgressRow.set("COMPLETED_SIZE", partitionCompletedSize);
                    imageInProgressRow.set("COMPLETED_PERCENT", partitionCompletedPercent);
                    imageInProgressRow.set("ESTIMATED_TIME", partitionEstimatedTime);
                    imageInProgressRow.set("SPEED", partitionSpeed);
                    inProgressDO.addRow(imageInProgressRow);
                }
                // New rows are persisted with add, because update is only used when rows already
                // exist.
                SyMUtil.getPersistence().add(inProgressDO);
            }
            // get imageDO for updating status, last updated time and created time
            DataObject imageDO = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), Long.valueOf(imageID.longValue()), 0));
            Row imageDetaiRow = imageDO.getFirstRow("ImageDetails");
            int imgStatus = ((Integer) imageDetaiRow.get("IMAGE_STATUS")).intValue();
            // LAST_UPDATED_TIME is refreshed on every progress report, whatever the current status
            // is.
            imageDetaiRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

            // Progress is received from agent indicating image creation is still in progress, so change status to inprogress
            if (imgStatus == -1 || imgStatus == 0
                    || imgStatus == 3
                    || imgStatus == 8
                    || imgStatus == 9) {
                imageDetaiRow.set("IMAGE_STATUS", Integer.valueOf(2));
                imageDetaiRow.set("IMAGE_CREATED_TIME", -1);
                imageDetaiRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));
                // REMARKS holds the localized text, and REMARKS_EN holds the same message in
                // English.
                imageDetaiRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]),null));
            }

            imageDO.updateRow(imageDetaiRow);
            SyMUtil.getPersistence().update(imageDO);
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processImageCreationInProgressJSON", exp);
        }
    }

    public void processDeploymentInProgressJSON(Hashtable<String, Object> deploymentInProgressHash) throws Exception {
        try {
            Long overallImageSize = Long.valueOf(deploymentInProgressHash.get("IMAGE_SIZE").toString());
            Long overallCompletedSize = Long.valueOf(deploymentInProgressHash.get("COMPLETED_SIZE").toString());
            Float overallCompletedPercent = Float.valueOf(deploymentInProgressHash.get("COMPLETED_PERCENT").toString());
            String overallEstimatedTime = deploymentInProgressHash.get("ESTIMATED_TIME").toString();
            String overallSpeed = deploymentInProgressHash.get("SPEED").toString();
            String macAddress = deploymentInProgressHash.get("MAC_ADDRESS").toString();
            // Service tag and disk serial are not sent in progress reports, so the machine is
            // looked up by MAC address alone.
            String serviceTag = null;
            String diskDriveSerialNumber = null;

            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            Long timestamp = Long.valueOf(deploymentInProgressHash.get("TIMESTAMP").toString());
            // DEPLOYMENT_ID is optional. When it is absent, -1 is passed, and the deployment is
            // found by machine and timestamp.
            Long deploymentId = -1l;
            if (deploymentInProgressHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(deploymentInProgressHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            Long deploymentID = (Long) deploymentRow.get("DEPLOYMENT_ID");

            //Update in progress DO
            DataObject inProgressDO = SyMUtil.getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentID, 0));

            //Update overall
            Row deploymentInProgressRow = inProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), Integer.valueOf(-1), 0));
            deploymentInProgressRow.set("TOTAL_SIZE", overallImageSize);
            deploymentInProgressRow.set("COMPLETED_SIZE", overallCompletedSize);
            deploymentInProgressRow.set("COMPLETED_PERCENT", overallCompletedPercent);
            deploymentInProgressRow.set("ESTIMATED_TIME", overallEstimatedTime);
            deploymentInProgressRow.set("SPEED", overallSpeed);
            inProgressDO.updateRow(deploymentInProgressRow);

            //Update partitionwise
            ArrayList<Hashtable<String, Object>> partitionDetails = (ArrayList) deploymentInProgressHash.get("PARTITION_COMPLETION");
            for (Hashtable<String, Object> eachPartitionDetailHash : partitionDetails) {
                Long partitionID = Long.valueOf(eachPartitionDetailHash.get("PARTITION_ID").toString());
                Long partitionImageSize = Long.valueOf(eachPartitionDetailHash.get("IMAGE_SIZE").toString());
                Long partitionCompletedSize = Long.valueOf(eachPartitionDetailHash.get("COMPLETED_SIZE").toString());
                Float partitionCompletedPercent = Float.valueOf(eachPartitionDetailHash.get("COMPLETED_PERCENT").toString());
                String partitionEstimatedTime = eachPartitionDetailHash.get("ESTIMATED_TIME").toString();
                String partitionSpeed = eachPartitionDetailHash.get("SPEED").toString();

                deploymentInProgressRow = inProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), partitionID, 0));
                deploymentInProgressRow.set("TOTAL_SIZE", partitionImageSize);
                deploymentInProgressRow.set("COMPLETED_SIZE", partitionCompletedSize);
                deploymentInProgressRow.set("COMPLETED_PERCENT", partitionCompletedPercent);
                deploymentInProgressRow.set("ESTIMATED_TIME", partitionEstimatedTime);
                deploymentInProgressRow.set("SPEED", partitionSpeed);
                inProgressDO.updateRow(deploymentInProgressRow);
            }
            SyMUtil.getPersistence().update(inProgressDO);
            // Current deployment targets are refreshed from the deployment row as it was read,
            // before its status is changed below.
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            int imgStatus = ((Integer) deploymentRow.get("DEPLOYMENT_STATUS")).intValue();
            int isManualComputerNameAssigned = Integer.parseInt( deploymentInProgressHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
            // This cache entry is a set of deployment IDs. Each ID waits for its first progress
            // report after a manual computer name was assigned. On that report, the ID is removed
            // from the set, the remark is reset to "in progress", and the set is written back.
            HashSet key = (HashSet) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
            if(isManualComputerNameAssigned == 1 && key!=null && key.contains(deploymentID)) {
                    key.remove(deploymentID);
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                    deploymentDO.updateRow(deploymentRow);
                    SyMUtil.getPersistence().update(deploymentDO);
                    ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key, 2);
            }
            // Deployments already at status 2, 5 or 0 keep their status. Any other status is moved
            // to 2 (in progress) and persisted.
            if (imgStatus != 2 && imgStatus != 5 && imgStatus != 0) { //mark the deployment as in progress
                deploymentRow.set("DEPLOYMENT_STATUS", 2);
    			if(isManualComputerNameAssigned == 1 && key!=null && key.contains(deploymentID)) {
    				key.remove(deploymentID);
    				deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
    			}
                // The set is written back even when nothing was removed from it.
                ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key, 2);
                deploymentDO.updateRow(deploymentRow);
                SyMUtil.getPersistence().update(deploymentDO);
            } else if (deploymentID.longValue() != -1) {//check if deployment ended and if yes, send stop..
                if (OSDDeploymentUtil.getInstance().isDeploymentEnded(deploymentID)) {
                    osdLogger.log(Level.INFO, " deployment ended - send stop signal");
                    OSDDeploymentUtil.getInstance().stopDeploymentReq(deploymentID);
                    OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener("DEPLOYMENT_RECONNECT_STOP");
                }
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentInProgressJSON", exp);
        }
    }

    public void processImageStatusJSON(Hashtable<String, Object> imageStatusHash) throws Exception {
        try {
            // Dispatches on the same CODE values as processInProgressDetails: 4 for image creation
            // and 5 for deployment. Other codes are ignored, and exceptions are logged rather than
            // rethrown.
            int incomingCode = Integer.parseInt(imageStatusHash.get("CODE").toString());
            if (incomingCode == 4) {
                processImageCreationStatusJSON(imageStatusHash);
            } else if (incomingCode == 5) {
                processDeploymentStatusJSON(imageStatusHash);
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processImageStatusJSON", exp);
        }
    }
}
