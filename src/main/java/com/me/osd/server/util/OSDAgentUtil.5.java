package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public void processSDDownloadDetailsJSON(Hashtable<String, Object> downloadStatusHash) {
		// FILE_TYPE 1 routes to image download handling and 2 to media. Any other value is ignored
		// without logging. A missing key throws before either branch is reached.
		if (Integer.valueOf(downloadStatusHash.get("FILE_TYPE").toString()) == 1) {
			processImageDownloadStatusJSON(downloadStatusHash);
		} else if (Integer.valueOf(downloadStatusHash.get("FILE_TYPE").toString()) == 2) {
			processMediaDownloadStatusJSON(downloadStatusHash);
		}
	}

	/**
	 * Applies one agent status report to the ImageDetails row and its ImageInProgress rows. STATUS
	 * 1 = started, 2 = completed, 3 = stopped, 4 = paused, 5 = resumed; other values only refresh
	 * LAST_UPDATED_TIME. Failures are logged and swallowed, so callers never see an exception from
	 * this method.
	 */
	public void processImageCreationStatusJSON(Hashtable<String, Object> imageCreationStatusHash) throws Exception {
		try {
			DataObject offlineImageDo = null;
			int imageStatus = Integer.parseInt(imageCreationStatusHash.get("STATUS").toString());
			Long remoteOfficeID = Long.parseLong(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			Long imageID = Long.valueOf(imageCreationStatusHash.get("IMAGE_ID").toString());
			// An IMAGE_ID of -1 means the report carries no server-side image ID. For a start
			// report (status 1) the image rows are created here. For later reports the ID is
			// looked up from the earlier offline record.
			if (imageID == -1L) {
				if (imageStatus == 1) {
					offlineImageDo = this.populateOfflineImageCreation(imageCreationStatusHash);
					// The ID is read back from the data object after it was added, so it holds the
					// value assigned on persist rather than anything sent in the report.
					imageID = (Long) offlineImageDo.getFirstValue("ImageDetails", "IMAGE_ID");
				} else {
					imageID = this.getOfflineImageID(imageCreationStatusHash);
				}
			}
			DataObject imageDO = OSDImagingUtil.getInstance()
					.getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, 0));
			Row imageRow = imageDO.getFirstRow("ImageDetails");
			// In-progress rows are keyed by image and by the report's CODE, so progress rows of a
			// different in-progress type for the same image are neither read nor touched.
			Criteria inProgressCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, 0);
			inProgressCriteria = inProgressCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"),
					imageCreationStatusHash.get("CODE"), 0));
			DataObject inProgressDO = SyMUtil.getPersistence().get("ImageInProgress", inProgressCriteria);
			if (imageStatus == 1) {
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("IS_GPT_EFI_AVAILABLE", Integer.parseInt(imageCreationStatusHash.get("IS_GPT_EFI_AVAILABLE").toString()) == 1);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]), null));
				imageRow.set("IS_IMAGE_AVAILABLE", true);
				// Progress rows are only created when none exist for this image and CODE. A
				// repeated start report, or one for an offline image whose rows were just added
				// with the same type, does not add duplicates.
				if (inProgressDO.isEmpty()) {
					DataObject partitionDO = SyMUtil.getPersistence().get("ImagePartitions",
							new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0));
					Iterator partitions = partitionDO.getRows("ImagePartitions");
					Long overallImageSize = 0L;
					while (partitions.hasNext()) {
						Row partitionRow = (Row) partitions.next();
						Row partitionInProgressRow = new Row("ImageInProgress");
						partitionInProgressRow.set("IMAGE_ID", imageID);
						partitionInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
						partitionInProgressRow.set("INPROGRESS_TYPE", imageCreationStatusHash.get("CODE"));
						partitionInProgressRow.set("IMAGE_SIZE", partitionRow.get("PARTITION_USED_SPACE"));
						partitionInProgressRow.set("COMPLETED_SIZE", 0);
						partitionInProgressRow.set("COMPLETED_PERCENT", 0.0F);
						partitionInProgressRow.set("ESTIMATED_TIME", 0);
						partitionInProgressRow.set("SPEED", 0);
						inProgressDO.addRow(partitionInProgressRow);
						// The cast assumes PARTITION_USED_SPACE is stored as a Long; a null value
						// would fail on unboxing.
						overallImageSize += (Long) partitionRow.get("PARTITION_USED_SPACE");
					}
					Row overallRow = new Row("ImageInProgress");
					overallRow.set("IMAGE_ID", imageID);
					overallRow.set("INPROGRESS_TYPE", imageCreationStatusHash.get("CODE"));
					// PARTITION_ID -1 marks the whole-image row. Its IMAGE_SIZE is the sum of used
					// space, e.g. partitions using 20 and 30 give 50.
					overallRow.set("PARTITION_ID", -1);
					overallRow.set("IMAGE_SIZE", overallImageSize);
					overallRow.set("COMPLETED_SIZE", 0);
					overallRow.set("COMPLETED_PERCENT", 0.0F);
					overallRow.set("ESTIMATED_TIME", 0);
					overallRow.set("SPEED", 0);
					inProgressDO.addRow(overallRow);
					SyMUtil.getPersistence().add(inProgressDO);
				}
				// Only IMAGE_TYPE 2 images get their details sent to the client. offlineImageDo is
				// null here when the report already carried an image ID.
				if (Integer.parseInt(imageRow.get("IMAGE_TYPE").toString()) == 2) {
					Hashtable clientHash = new ImagingService().getClientDetailsForImage(imageDO);
					Long clientID = Long.parseLong(clientHash.get("CLIENT_ID").toString());
					String clientType = clientHash.get("OSD").toString();
					this.sendOfflineImageDetailsJSON(imageID, clientID, clientType, offlineImageDo);
				}
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(),
						imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "STARTED", null);
				List<Long> imageIDs = new ArrayList<Long>();
				imageIDs.add(imageID);
				// Registers the image with the event timeout scheduler, using 1 as the event type
				// passed along.
				OSDUtil.getInstance().invokeEventTimeoutScheduler(imageIDs, 1);
			} else if (imageStatus == 2) {
				imageRow.set("IMAGE_STATUS", 1);
				imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
				imageRow.set("IMAGE_SIZE", imageCreationStatusHash.get("FILE_SIZE"));
				imageRow.set("AVERAGE_SPEED", imageCreationStatusHash.get("AVG_SPEED"));
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATED_SUCCESSFULLY", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATED_SUCCESSFULLY", new Object[0]), null));
				imageRow.set("IS_IMAGE_AVAILABLE", true);
				if (!inProgressDO.isEmpty()) {
					Iterator inProgressRows = inProgressDO.getRows("ImageInProgress");
					while (inProgressRows.hasNext()) {
						Row inProgressRow = (Row) inProgressRows.next();
						// On completion every progress row, including the -1 overall row, is
						// forced to its full size and 100 percent, whatever the last reported
						// progress was.
						inProgressRow.set("COMPLETED_SIZE", inProgressRow.get("IMAGE_SIZE"));
						inProgressRow.set("COMPLETED_PERCENT", 100.0F);
						inProgressRow.set("ESTIMATED_TIME", 0);
						inProgressDO.updateRow(inProgressRow);
					}
					SyMUtil.getPersistence().update(inProgressDO);
				}
				int imageType = Integer.parseInt(imageRow.get("IMAGE_TYPE").toString());
				// DISK_NUMBER and RECREATE_TYPE must be present on the image row; a null value
				// would fail in parseInt and abort the rest of the completion handling.
				this.addImageOffsetDetails(imageID, imageCreationStatusHash, Integer.parseInt(imageRow.get("DISK_NUMBER").toString()), imageType);
				this.mapReCreatedImage(imageID, Integer.parseInt(imageRow.get("RECREATE_TYPE").toString()));
				String imageTypeStr = (imageType == 1) ? "Online" : "Offline";
				Row osdResourceRow = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),
						imageRow.get("OSD_RESOURCE_ID"), 0)).getFirstRow("OSDResource");
				String i18nKey = "osd.imgLib.imaging.IMAGE_COMPLETED_EVENT";
				// Event arguments are joined with "@@@", e.g. "Offline@@@PC1@@@CORP@@@Win10Base".
				// A value containing "@@@" would shift the split arguments.
				Object i18nArgs = imageTypeStr + "@@@" + osdResourceRow.get("COMPUTER_NAME").toString() + "@@@" + osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString() + "@@@" + imageRow.get("IMAGE_NAME").toString();
				DCEventLogUtil.getInstance().addEvent(10002, imageRow.get("IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				// Imaging logs are removed only after the completion event is recorded.
				OSDImagingUtil.getInstance().deleteImagingLogs(Long.parseLong(imageRow.get("OSD_RESOURCE_ID").toString()));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "COMPLETED", null);
				Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
				ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_PROPERTIES");
				// Only the first disk entry is used, and within it the first key of the hashtable.
				// With several keys, which one comes first depends on hashing order, not on the
				// agent's order.
				Hashtable<String, Object> disksProperty = diskProperties.get(0);
				Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
				String agentInstallType = osdResourceRow.get("AGENT_INSTALL_TYPE").toString();
				DataObject shrinkDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
				// The image counts as shrunk when any shrink-partition rows exist for it.
				boolean shrunkStatus = !shrinkDO.isEmpty() ? true : false;
				OSDMETrackUtil.getInstance().invokeImageCreationSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long) imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString(), diskProperty.get("BIOS_MODE").toString(), OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), remoteOfficeID, agentInstallType, shrunkStatus);
			} else if (imageStatus == 3) {
				imageRow.set("IMAGE_STATUS", 5);
				imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_STOPPED", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_STOPPED", new Object[0]), null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "STOPPED", null);
				// A stopped creation removes the image from the share; the ImageDetails row itself
				// is kept with status 5.
				OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
			} else if (imageStatus == 4) {
				imageRow.set("IMAGE_STATUS", 4);
				imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_PAUSED", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_PAUSED", new Object[0]), null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "PAUSED", null);
			} else if (imageStatus == 5) {
				// Resume reuses the in-progress status and remarks of a start but does not touch
				// progress rows or re-register the timeout scheduler.
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]), null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "RESUMED", null);
			}
			// Runs for every status, so even an unrecognised status still updates the timestamp
			// and persists the row.
			imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			imageDO.updateRow(imageRow);
			SyMUtil.getPersistence().update(imageDO);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processImageCreationStatusJSON", e);
		}
	}

	/**
	 * Creates a new offline image from an agent report: the OSD resource, image details, imaging
	 * attributes, partitions, progress rows and client ID, all stored in one add. Failures are
	 * logged and rethrown, so the caller's handler logs them a second time.
	 */
	public DataObject populateOfflineImageCreation(Hashtable<String, Object> imageCreationStatusHash) throws Exception {
		try {
			DataObject imageDO = SyMUtil.getPersistence().constructDataObject();
			String computerName = imageCreationStatusHash.get("COMPUTER_NAME").toString();
			String domainName = imageCreationStatusHash.get("COMPUTER_DOMAIN_NAME").toString();
			Long remoteOfficeID = Long.valueOf(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			// The resource is added with type 1 before the image rows are built. If a later step
			// fails, that resource is not rolled back by this method.
			Long resID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 1, CustomerInfoUtil.getInstance().getCustomerId());
			Row resRow = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource");
			ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_INFO");
			ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_PROPERTIES");
			Hashtable<String, Object> diskObject = diskArray.get(0);
			// The disk number is the first key of the first DISK_INFO entry. The same string key
			// selects both the disk properties and the partition list below.
			String physicalDiskString = (String) diskObject.keys().nextElement();
			int physicalDisk = Integer.parseInt(physicalDiskString);
			Hashtable<String, Object> disksProperty = diskProperties.get(0);
			Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(physicalDiskString);
			Row imageDetailsRow = new Row("ImageDetails");
			imageDetailsRow.set("OSD_RESOURCE_ID", resID);
			imageDetailsRow.set("IMAGE_NAME", imageCreationStatusHash.get("IMAGE_NAME"));
			imageDetailsRow.set("IMAGE_TYPE", 2);
			imageDetailsRow.set("IMAGE_CREATED_BY", imageCreationStatusHash.get("USER_NAME"));
			imageDetailsRow.set("TIMESTAMP", imageCreationStatusHash.get("TIMESTAMP"));
			imageDetailsRow.set("IMAGE_INITIATED_TIME", System.currentTimeMillis());
			imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			imageDetailsRow.set("IMAGE_LOCATION_ID", imageCreationStatusHash.get("SHARE_REPOSITORY_ID"));
			imageDetailsRow.set("CAPTURED_OS", resRow.get("OS_NAME"));
			imageDetailsRow.set("IS_IMAGE_AVAILABLE", true);
			imageDetailsRow.set("DISK_NUMBER", physicalDisk);
			imageDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
			imageDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
			imageDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
			imageDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
			imageDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
			imageDetailsRow.set("IS_GPT_EFI_AVAILABLE", Integer.parseInt(imageCreationStatusHash.get("IS_GPT_EFI_AVAILABLE").toString()) == 1);
			imageDetailsRow.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
			imageDO.addRow(imageDetailsRow);
			// A 32-character alphanumeric code is generated for every image and stored as
			// ENCRYPTION_KEY, even when encryption is disabled.
			String generateCode = OSDUtil.getInstance().generateRandomCode("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", 32);
			String isImageEncryptionEnable = OSDUtil.getInstance().getOSDParameter("ENABLE_IMAGE_ENCRYPTION");
			Row imagingAttributesRow = new Row("OSImagingAttributes");
			imagingAttributesRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
			imagingAttributesRow.set("COMPRESSION_TYPE", imageCreationStatusHash.get("COMPRESSION_LEVEL"));
			imagingAttributesRow.set("MEMORY_USAGE_LEVEL", imageCreationStatusHash.get("MEMORY_USAGE_LEVEL"));
			// Boolean.parseBoolean returns false for null or any text other than "true", so an
			// unset parameter means unencrypted.
			imagingAttributesRow.set("IS_ENCRYPTED", Boolean.parseBoolean(isImageEncryptionEnable));
			imagingAttributesRow.set("ENCRYPTION_LIB", 0);
			imagingAttributesRow.set("ENCRYPTION_KEY", generateCode);
			imageDO.addRow(imagingAttributesRow);
			// Integer.toString(physicalDisk) gives back the parsed key, except that forms such as
			// "01" would not match.
			ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskObject.get(Integer.toString(physicalDisk));
			Long overallImageSize = 0L;
			for (Hashtable<String, Object> partitionHash : partitionArray) {
				Row partitionRow = new Row("ImagePartitions");
				partitionRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
				partitionRow.set("PARTITION_NAME", partitionHash.get("DRIVE_NAME"));
				partitionRow.set("PARTITION_LETTER", partitionHash.get("DRIVE_LETTER"));
				partitionRow.set("PARTITION_FILE_TYPE", partitionHash.get("FILE_SYSTEM"));
				partitionRow.set("PARTITION_CAPACITY", partitionHash.get("TOTAL_SIZE"));
				partitionRow.set("PARTITION_USED_SPACE", partitionHash.get("USED_SPACE"));
				int osPartition = Integer.parseInt(partitionHash.get("IS_OSAVAILABLE").toString());
				partitionRow.set("PARTITION_TYPE", osPartition);
				int isPartitionEncrypted = Integer.parseInt(partitionHash.get("ENCRYPTION_STATUS").toString());
				partitionRow.set("IS_ENCRYPTED", isPartitionEncrypted == 1);
				partitionRow.set("PARTITION_START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
				partitionRow.set("PARTITION_END_OFFSET", partitionHash.get("IMAGE_PART_END_OFFSET"));
				imageDO.addRow(partitionRow);
				Row partitionInProgressRow = new Row("ImageInProgress");
				partitionInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
				partitionInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
				// Offline creation always uses in-progress type 4, which the status handler later
				// matches through the report's CODE.
				partitionInProgressRow.set("INPROGRESS_TYPE", 4);
				partitionInProgressRow.set("IMAGE_SIZE", partitionHash.get("USED_SPACE"));
				partitionInProgressRow.set("COMPLETED_SIZE", 0);
				partitionInProgressRow.set("COMPLETED_PERCENT", 0.0F);
				partitionInProgressRow.set("ESTIMATED_TIME", 0);
				partitionInProgressRow.set("SPEED", 0);
				imageDO.addRow(partitionInProgressRow);
				// USED_SPACE is parsed from text here, while the row stores the raw value; both
				// must describe the same number for the overall size to match the partition sizes.
				overallImageSize += Long.valueOf(partitionHash.get("USED_SPACE").toString());
			}
			Row overallInProgressRow = new Row("ImageInProgress");
			overallInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
			overallInProgressRow.set("INPROGRESS_TYPE", 4);
			overallInProgressRow.set("PARTITION_ID", -1);
			overallInProgressRow.set("IMAGE_SIZE", overallImageSize);
			overallInProgressRow.set("COMPLETED_SIZE", 0);
			overallInProgressRow.set("COMPLETED_PERCENT", 0.0F);
			overallInProgressRow.set("ESTIMATED_TIME", 0);
			overallInProgressRow.set("SPEED", 0);
			imageDO.addRow(overallInProgressRow);
			Row imageClientIDRow = new Row("ImagingClientID");
			imageClientIDRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
			// Without CLIENT_ID in the report, the TIMESTAMP value is stored as the client ID.
			imageClientIDRow.set("CLIENT_ID",
					imageCreationStatusHash.containsKey("CLIENT_ID") ? imageCreationStatusHash.get("CLIENT_ID") : imageCreationStatusHash.get("TIMESTAMP"));
			imageDO.addRow(imageClientIDRow);
			// All rows go in one add, so the generated IMAGE_ID links them as a unit.
			SyMUtil.getPersistence().add(imageDO);
			return imageDO;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateOfflineImageCreation", e);
			throw e;
		}
	}

}
