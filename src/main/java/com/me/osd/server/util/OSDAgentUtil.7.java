package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Persists download error codes, image offsets and deployment records that agents report during
 * imaging and deployment.
 */
public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Keeps one error-code row per image download: the first report inserts it and later reports
     * overwrite every field. Database failures are logged and not rethrown, so callers cannot tell
     * whether the write happened.
     */
    public void updateImageDownloadErrorCode(final Long sdImageDownloadID, final int systemErrorCode, final int internalErrorCode, final int systemModuleNo, final int systemLineNo, final int internalModuleNo, final int internalLineNo) {
        try {
            final DataObject errorCodeDO = SyMUtil.getPersistence().get("SDImageDownloadErrorCode", new Criteria(Column.getColumn("SDImageDownloadErrorCode", "SD_IMAGE_DOWNLOAD_ID"), sdImageDownloadID, 0));
            if (errorCodeDO.isEmpty()) {
                final Row errorCodeRow = new Row("SDImageDownloadErrorCode");
                errorCodeRow.set("SD_IMAGE_DOWNLOAD_ID", sdImageDownloadID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else {
                final Row errorCodeRow = errorCodeDO.getFirstRow("SDImageDownloadErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateImageDownloadErrorCode", e);
        }
    }
    
    /**
     * Same insert-or-overwrite rule as for image downloads, keyed on the media download id.
     */
    public void updateMediaDownloadErrorCode(final Long sdMediaDownloadID, final int systemErrorCode, final int internalErrorCode, final int systemModuleNo, final int systemLineNo, final int internalModuleNo, final int internalLineNo) {
        try {
            final DataObject errorCodeDO = SyMUtil.getPersistence().get("SDMediaDownloadErrorCode", new Criteria(Column.getColumn("SDMediaDownloadErrorCode", "SD_MEDIA_DOWNLOAD_ID"), sdMediaDownloadID, 0));
            if (errorCodeDO.isEmpty()) {
                final Row errorCodeRow = new Row("SDMediaDownloadErrorCode");
                errorCodeRow.set("SD_MEDIA_DOWNLOAD_ID", sdMediaDownloadID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else {
                final Row errorCodeRow = errorCodeDO.getFirstRow("SDMediaDownloadErrorCode");
                errorCodeRow.set("SD_MEDIA_DOWNLOAD_ID", sdMediaDownloadID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateMediaDownloadErrorCode", e);
        }
    }
    
    /**
     * Finds an image by computer name and domain, both compared case-insensitively, plus exact
     * image name and timestamp. Returns -1 when nothing matches; errors are logged and rethrown.
     */
    public Long getOfflineImageID(final Hashtable<String, Object> imageHash) throws Exception {
        try {
            Criteria offlineImageCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), imageHash.get("COMPUTER_NAME"), 0, false);
            offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), imageHash.get("COMPUTER_DOMAIN_NAME"), 0, false));
            offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageHash.get("IMAGE_NAME"), 0));
            offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "TIMESTAMP"), imageHash.get("TIMESTAMP"), 0));
            final DataObject offlineImageDO = OSDImagingUtil.getInstance().getImageResourceDO(offlineImageCriteria);
            if (!offlineImageDO.isEmpty()) {
                // When several images match, only the first row's id is returned.
                return (Long)offlineImageDO.getFirstValue("ImageDetails", "IMAGE_ID");
            }
            return -1L;
        }
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting offline image id", e);
            throw e;
        }
    }
    
    /**
     * Writes one offset row for the image header and one for each partition of the given disk.
     */
    public void addImageOffsetDetails(final Long imageID, final Hashtable<String, Object> imageCreationStatusHash, final int diskNumber, final int imageType) throws Exception {
        try {
            final DataObject imageOffsetDO = SyMUtil.getPersistence().constructDataObject();
            final Row imageOffsetRow = new Row("ImageOffsetDetails");
            imageOffsetRow.set("IMAGE_ID", imageID);
            // The header row uses PARTITION_ID -1 so it cannot collide with a real partition id
            // from ImagePartitions.
            imageOffsetRow.set("PARTITION_ID", -1);
            imageOffsetRow.set("START_OFFSET", imageCreationStatusHash.get("IMAGE_HEADER_START_OFFSET"));
            // The stored end offset is inclusive: the header's reported end minus one, so a header
            // spanning 0 to 512 is stored as 0 to 511. The value may be any type whose toString
            // parses as a long.
            imageOffsetRow.set("END_OFFSET", Long.valueOf(imageCreationStatusHash.get("IMAGE_HEADER_END_OFFSET").toString()) - 1L);
            imageOffsetDO.addRow(imageOffsetRow);
            final DataObject partitionDO = SyMUtil.getPersistence().get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0));
            final ArrayList<Hashtable<String, Object>> diskArray = (ArrayList)imageCreationStatusHash.get("DISK_INFO");
            // Only the first entry of DISK_INFO is read; its partitions are keyed by the disk
            // number as a string, so disk 0 is looked up under "0". A missing key yields null and
            // the loop below throws.
            final ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>)diskArray.get(0).get(Integer.toString(diskNumber));
            for (final Hashtable<String, Object> partitionHash : partitionArray) {
                Criteria partitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), partitionHash.get("DRIVE_NAME"), 0, false);
                partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), partitionHash.get("DRIVE_LETTER"), 0, false));
                // For imageType 1 the partition id also has to match, since name and letter alone
                // may not pick out a single ImagePartitions row.
                if (imageType == 1) {
                    partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
                }
                final Row partitionOffsetRow = new Row("ImageOffsetDetails");
                partitionOffsetRow.set("IMAGE_ID", imageID);
                // If no ImagePartitions row matches, the lookup gives no id and the row is added
                // without a valid partition.
                partitionOffsetRow.set("PARTITION_ID", partitionDO.getValue("ImagePartitions", "PARTITION_ID", partitionCriteria));
                partitionOffsetRow.set("START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
                // Same inclusive conversion as the header row; a part reported as 4096 to 8192 is
                // stored as 4096 to 8191, so adjacent rows do not share a byte.
                partitionOffsetRow.set("END_OFFSET", Long.valueOf(partitionHash.get("IMAGE_PART_END_OFFSET").toString()) - 1L);
                imageOffsetDO.addRow(partitionOffsetRow);
            }
            // All offset rows are added in one call, so either the header and every partition are
            // stored together or a DataAccessException is logged and none are kept. Other
            // exceptions reach the caller.
            SyMUtil.getPersistence().add(imageOffsetDO);
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addImageOffsetDetails", e);
        }
    }
    
    /**
     * Only reCreateType 2 moves deployment templates from the previously recorded image onto the
     * new one; other types and images with no recreation record change nothing.
     */
    public void mapReCreatedImage(final Long imageID, final int reCreateType) throws Exception {
        try {
            final DataObject imageRecreationDO = SyMUtil.getPersistence().get("ImageRecreationDetails", new Criteria(Column.getColumn("ImageRecreationDetails", "IMAGE_ID"), imageID, 0));
            if (!imageRecreationDO.isEmpty()) {
                if (reCreateType == 2) {
                    final Long oldImageID = (Long)imageRecreationDO.getFirstValue("ImageRecreationDetails", "RECREATED_IMAGE_ID");
                    final DataObject templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), oldImageID, 0));
                    // Every template row that pointed at the old image is repointed, not just the
                    // first.
                    templateDO.set("DeploymentTemplate", "IMAGE_ID", imageID);
                    SyMUtil.getPersistence().update(templateDO);
                }
            }
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in mapReCreatedImage", e);
        }
    }
    
    /**
     * With an existing deployment id (anything but -1) the matching row is updated and saved right
     * away. With -1 a new row is only built into the returned DataObject, and the caller must add
     * it.
     */
    public DataObject addOrUpdateDeploymentDetails(Long deploymentId, final Long machineId, final Long timeStamp, final Long templateID, final ArrayList<Hashtable<String, Object>> diskProperties, final Boolean isStandaloneDeployment) throws Exception {
        DataObject deploymentDO = SyMUtil.getPersistence().constructDataObject();
        // Disk properties come from the first disk entry and its first key. An empty list or an
        // empty table throws here, before the try, so the error goes to the caller instead of
        // being logged.
        final Hashtable<String, Object> disksProperty = diskProperties.get(0);
        final Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
        try {
            if (deploymentId != -1L) {
                Criteria taskCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, 0);
                taskCriteria = taskCriteria.and(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, 0);
                deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(taskCriteria);
                // The row is looked up by deployment and machine together. If no row matches, the
                // failure is only logged and an empty or partial object is returned.
                final Row deploymentDetailsRow = deploymentDO.getRow("DeploymentDetails");
                deploymentDetailsRow.set("TIMESTAMP", timeStamp);
                deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                // Both branches set status 2 and the same in-progress remark, so a resumed
                // deployment looks the same as a new one.
                deploymentDetailsRow.set("DEPLOYMENT_STATUS", 2);
                deploymentDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                deploymentDetailsRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                deploymentDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                deploymentDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                deploymentDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                deploymentDetailsRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                deploymentDetailsRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                deploymentDetailsRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                // The agent reports PARTITION_STYLE, but it is stored in the DISK_STYLE column.
                deploymentDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                deploymentDO.updateRow(deploymentDetailsRow);
                SyMUtil.getPersistence().update(deploymentDO);
            }
            else {
                final Row deploymentRow = new Row("DeploymentDetails");
                deploymentRow.set("MACHINE_ID", machineId);
                deploymentRow.set("TEMPLATE_ID", templateID);
                // A standalone deployment gets type 3; all others get type 2.
                deploymentRow.set("DEPLOYMENT_TYPE", isStandaloneDeployment ? 3 : 2);
                deploymentRow.set("START_TIME", System.currentTimeMillis());
                deploymentRow.set("DEPLOYMENT_STATUS", 2);
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                deploymentRow.set("TIMESTAMP", timeStamp);
                deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                deploymentDO.addRow(deploymentRow);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.SEVERE, "exception in add/ update of image deployment ", e);
        }
        return deploymentDO;
    }
}
