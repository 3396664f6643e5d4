package com.me.osd.server.util;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Inserts or updates the image download row for one status report. TIMESTAMP and TOOL_ID must
	 * both be present and numeric; any exception, including a missing key, is logged and the
	 * report is dropped.
	 */
	public void processImageDownloadStatusJSON(Hashtable<String,Object> imageDownloadStatusHash){

		try {
			Long timestamp = Long.valueOf(imageDownloadStatusHash.get("TIMESTAMP").toString());
			Long toolID = Long.valueOf(imageDownloadStatusHash.get("TOOL_ID").toString());

			DataObject imageDownloadStatusDO = OSDPEMediaUtil.getInstance().getSDImageDownloadDetailsDO(toolID, timestamp);

			// An existing row is matched by tool id and timestamp together. When none is found,
			// the same empty DataObject is handed to the add path, which appends a new row to it
			// and persists it.
			if (!imageDownloadStatusDO.isEmpty()) {
				Row imageDownloadStatusRow = imageDownloadStatusDO.getRow("SDImageDownloadDetails");
				// Inside this branch the DataObject is already known to be non-empty, so this test
				// is false and the existing row is always updated. The add call here is never
				// reached.
				if ((imageDownloadStatusDO == null) || (imageDownloadStatusDO.isEmpty())) {
					addImageDownloadStatus(imageDownloadStatusDO, imageDownloadStatusHash);
				} else {
					updateImageDownloadStatus(imageDownloadStatusHash, imageDownloadStatusRow, imageDownloadStatusDO);
				}
			} else {
				addImageDownloadStatus(imageDownloadStatusDO, imageDownloadStatusHash);
			}

		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in processImageDownloadStatusJSON", ex);
		}
	}	

	/**
	 * Inserts or updates the media download row for one status report, keyed the same way as image
	 * reports by tool id and timestamp. Failures are logged and not rethrown.
	 */
	public void processMediaDownloadStatusJSON(Hashtable<String,Object> mediaDownloadStatusHash){

		try {
			Long timestamp = Long.valueOf(mediaDownloadStatusHash.get("TIMESTAMP").toString());
			Long toolID = Long.valueOf(mediaDownloadStatusHash.get("TOOL_ID").toString());

			DataObject mediaDownloadStatusDO = OSDPEMediaUtil.getInstance().getSDMediaDownloadDetailsDO(toolID, timestamp);

			if (!mediaDownloadStatusDO.isEmpty()) {
				Row mediaDownloadStatusRow = mediaDownloadStatusDO.getRow("SDMediaDownloadDetails");
				// The DataObject is already known to be non-empty in this branch, so this test is
				// false and the existing row is always updated.
				if ((mediaDownloadStatusDO == null) || (mediaDownloadStatusDO.isEmpty())) {
					addMediaDownloadStatus(mediaDownloadStatusDO, mediaDownloadStatusHash);
				} else {
					updateMediaDownloadStatus(mediaDownloadStatusHash, mediaDownloadStatusRow, mediaDownloadStatusDO);
				}
			} else {
				addMediaDownloadStatus(mediaDownloadStatusDO, mediaDownloadStatusHash);
			}

		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in processMediaDownloadStatusJSON", ex);
		}
	}

	/**
	 * Creates a new image download row. The computer is looked up by name, domain and current
	 * customer, and is registered as a local-office resource when the lookup returns -1, so the
	 * row always carries a resource id.
	 */
	public void addImageDownloadStatus(DataObject imageDownloadStatusDO, Hashtable<String,Object> imageDownloadStatusHash){

		try {
			String domainName = imageDownloadStatusHash.get("COMPUTER_DOMAIN_NAME").toString();
			String computerName = imageDownloadStatusHash.get("COMPUTER_NAME").toString();
			Long osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName, CustomerInfoUtil.getInstance().getCustomerId());

			if (osdResourceID == -1) //if no resource is found, add a record of this resource
			{
				osdResourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, OSDConstants.LOCAL_OFFICE, 0, CustomerInfoUtil.getInstance().getCustomerId());
			}

			Row imageDownloadStatusRow = new Row("SDImageDownloadDetails");
			// TOOL_ID and ID are parsed as Integer here even though TOOL_ID was read as a Long in
			// the lookup, so ids beyond the int range throw NumberFormatException and the row is
			// not added.
			imageDownloadStatusRow.set("SD_TOOL_ID", Integer.valueOf(imageDownloadStatusHash.get("TOOL_ID").toString()));
			imageDownloadStatusRow.set("IMAGE_ID", Integer.valueOf(imageDownloadStatusHash.get("ID").toString()));
			imageDownloadStatusRow.set("TIMESTAMP", Long.valueOf(imageDownloadStatusHash.get("TIMESTAMP").toString()));
			imageDownloadStatusRow.set("OSD_RESOURCE_ID", osdResourceID);
			// Optional fields fall back to "-1", and REMARKS falls back to "--". On update the
			// same defaults apply, so a report that omits a field overwrites its stored value with
			// the default instead of keeping it.
			imageDownloadStatusRow.set("DOWNLOAD_STATUS", imageDownloadStatusHash.containsKey("DOWNLOAD_STATUS")?imageDownloadStatusHash.get("DOWNLOAD_STATUS").toString():"-1");
			imageDownloadStatusRow.set("REMARKS", imageDownloadStatusHash.containsKey("REMARKS")?imageDownloadStatusHash.get("REMARKS"):"--");
			imageDownloadStatusRow.set("COMPLETED_PERCENT", imageDownloadStatusHash.containsKey("COMPLETED_PERCENT")?imageDownloadStatusHash.get("COMPLETED_PERCENT"):"-1");
			imageDownloadStatusRow.set("TOTAL_SIZE", imageDownloadStatusHash.containsKey("TOTAL_SIZE")?imageDownloadStatusHash.get("TOTAL_SIZE"):"-1");
			imageDownloadStatusRow.set("COMPLETED_SIZE", imageDownloadStatusHash.containsKey("COMPLETED_SIZE")?imageDownloadStatusHash.get("COMPLETED_SIZE"):"-1");
			imageDownloadStatusRow.set("DOWNLOAD_SPEED", imageDownloadStatusHash.containsKey("DOWNLOAD_SPEED")?imageDownloadStatusHash.get("DOWNLOAD_SPEED"):"-1");
			imageDownloadStatusRow.set("ESTIMATED_TIME", imageDownloadStatusHash.containsKey("ESTIMATED_TIME")?imageDownloadStatusHash.get("ESTIMATED_TIME"):"-1");
			imageDownloadStatusRow.set("INITIATED_TIME", imageDownloadStatusHash.containsKey("INITIATED_TIME")?imageDownloadStatusHash.get("INITIATED_TIME"):"-1");
			imageDownloadStatusRow.set("COMPLETED_TIME", imageDownloadStatusHash.containsKey("COMPLETED_TIME")?imageDownloadStatusHash.get("COMPLETED_TIME"):"-1");
			imageDownloadStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			imageDownloadStatusRow.set("INITIATED_BY", imageDownloadStatusHash.get("COMPUTER_NAME").toString());
			imageDownloadStatusDO.addRow(imageDownloadStatusRow);
			DataObject imageDownloadDO = SyMUtil.getPersistence().add(imageDownloadStatusDO);
			// DOWNLOAD_STATUS is read again here without the containsKey guard used above, so a
			// hash missing that key throws a NullPointerException after the row is already
			// persisted; the catch below only logs it. A value of 4 sends the new row's generated
			// SD_IMAGE_DOWNLOAD_ID to the error-code handling.
			if(!imageDownloadDO.isEmpty() && Integer.valueOf(imageDownloadStatusHash.get("DOWNLOAD_STATUS").toString())==4){
				//Download Failed  
				Long sdImageDownloadID =Long.valueOf(imageDownloadDO.getFirstRow("SDImageDownloadDetails").get("SD_IMAGE_DOWNLOAD_ID").toString());
				processSDDownloadErrorJSON(sdImageDownloadID,imageDownloadStatusHash);

			}

		} catch (Exception exception) {
			osdLogger.log(Level.WARNING, "Caught exception in addNewImageDownloadStatus", exception);
		}
	}


	/**
	 * Overwrites the status fields of an existing image row. The identifying columns and
	 * INITIATED_BY keep the values from the first insert. LAST_UPDATED_TIME is always the server's
	 * clock rather than a time sent in the report.
	 */
	public void updateImageDownloadStatus(Hashtable<String,Object> imageDownloadStatusHash, Row imageDownloadStatusRow, DataObject imageDownloadStatusDO){

		try {
			imageDownloadStatusRow.set("DOWNLOAD_STATUS", imageDownloadStatusHash.containsKey("DOWNLOAD_STATUS")?imageDownloadStatusHash.get("DOWNLOAD_STATUS").toString():"-1");
			imageDownloadStatusRow.set("REMARKS", imageDownloadStatusHash.containsKey("REMARKS")?imageDownloadStatusHash.get("REMARKS"):"--");
			imageDownloadStatusRow.set("COMPLETED_PERCENT", imageDownloadStatusHash.containsKey("COMPLETED_PERCENT")?imageDownloadStatusHash.get("COMPLETED_PERCENT"):"-1");
			imageDownloadStatusRow.set("TOTAL_SIZE", imageDownloadStatusHash.containsKey("TOTAL_SIZE")?imageDownloadStatusHash.get("TOTAL_SIZE"):"-1");
			imageDownloadStatusRow.set("COMPLETED_SIZE", imageDownloadStatusHash.containsKey("COMPLETED_SIZE")?imageDownloadStatusHash.get("COMPLETED_SIZE"):"-1");
			imageDownloadStatusRow.set("DOWNLOAD_SPEED", imageDownloadStatusHash.containsKey("DOWNLOAD_SPEED")?imageDownloadStatusHash.get("DOWNLOAD_SPEED"):"-1");
			imageDownloadStatusRow.set("ESTIMATED_TIME", imageDownloadStatusHash.containsKey("ESTIMATED_TIME")?imageDownloadStatusHash.get("ESTIMATED_TIME"):"-1");
			imageDownloadStatusRow.set("INITIATED_TIME", imageDownloadStatusHash.containsKey("INITIATED_TIME")?imageDownloadStatusHash.get("INITIATED_TIME"):"-1");
			imageDownloadStatusRow.set("COMPLETED_TIME", imageDownloadStatusHash.containsKey("COMPLETED_TIME")?imageDownloadStatusHash.get("COMPLETED_TIME"):"-1");
			imageDownloadStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			imageDownloadStatusDO.updateRow(imageDownloadStatusRow);
			DataObject imageDownloadDO = SyMUtil.getPersistence().update(imageDownloadStatusDO);

			if(!imageDownloadDO.isEmpty() && Integer.valueOf(imageDownloadStatusHash.get("DOWNLOAD_STATUS").toString())==4){
				//Download Failed  
				Long sdImageDownloadID =Long.valueOf(imageDownloadDO.getFirstRow("SDImageDownloadDetails").get("SD_IMAGE_DOWNLOAD_ID").toString());
				processSDDownloadErrorJSON(sdImageDownloadID,imageDownloadStatusHash);

			}

		} catch (Exception exception) {
			osdLogger.log(Level.WARNING, "Caught exception in addNewImageDownloadStatus", exception);
		}
	}


	/**
	 * Creates a new media download row, registering the computer as a resource first when the
	 * lookup returns -1. In addition to the image fields, it stores the media creation status,
	 * which defaults to "-1", and the creation remarks, which default to "None".
	 */
	public void addMediaDownloadStatus(DataObject mediaDownloadStatusDO, Hashtable<String,Object> mediaDownloadStatusHash){

		try {
			String domainName = mediaDownloadStatusHash.get("COMPUTER_DOMAIN_NAME").toString();
			String computerName = mediaDownloadStatusHash.get("COMPUTER_NAME").toString();
			Long osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName, CustomerInfoUtil.getInstance().getCustomerId());

			if (osdResourceID == -1) //if no resource is found, add a record of this resource
			{
				osdResourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, OSDConstants.LOCAL_OFFICE, 0, CustomerInfoUtil.getInstance().getCustomerId());
			}

			Row mediaDownloadStatusRow = new Row("SDMediaDownloadDetails");
			mediaDownloadStatusRow.set("SD_TOOL_ID", Integer.valueOf(mediaDownloadStatusHash.get("TOOL_ID").toString()));
			mediaDownloadStatusRow.set("PE_MEDIA_ID", Integer.valueOf(mediaDownloadStatusHash.get("ID").toString()));
			mediaDownloadStatusRow.set("TIMESTAMP", Long.valueOf(mediaDownloadStatusHash.get("TIMESTAMP").toString()));
			mediaDownloadStatusRow.set("OSD_RESOURCE_ID", osdResourceID);
			mediaDownloadStatusRow.set("DOWNLOAD_STATUS", mediaDownloadStatusHash.containsKey("DOWNLOAD_STATUS")?mediaDownloadStatusHash.get("DOWNLOAD_STATUS").toString():"-1");
			mediaDownloadStatusRow.set("REMARKS", mediaDownloadStatusHash.containsKey("REMARKS")?mediaDownloadStatusHash.get("REMARKS"):"--");
			mediaDownloadStatusRow.set("COMPLETED_PERCENT", mediaDownloadStatusHash.containsKey("COMPLETED_PERCENT")?mediaDownloadStatusHash.get("COMPLETED_PERCENT"):"-1");
			mediaDownloadStatusRow.set("TOTAL_SIZE", mediaDownloadStatusHash.containsKey("TOTAL_SIZE")?mediaDownloadStatusHash.get("TOTAL_SIZE"):"-1");
			mediaDownloadStatusRow.set("COMPLETED_SIZE", mediaDownloadStatusHash.containsKey("COMPLETED_SIZE")?mediaDownloadStatusHash.get("COMPLETED_SIZE"):"-1");
			mediaDownloadStatusRow.set("DOWNLOAD_SPEED", mediaDownloadStatusHash.containsKey("DOWNLOAD_SPEED")?mediaDownloadStatusHash.get("DOWNLOAD_SPEED"):"-1");
			mediaDownloadStatusRow.set("ESTIMATED_TIME", mediaDownloadStatusHash.containsKey("ESTIMATED_TIME")?mediaDownloadStatusHash.get("ESTIMATED_TIME"):"-1");
			mediaDownloadStatusRow.set("INITIATED_TIME", mediaDownloadStatusHash.containsKey("INITIATED_TIME")?mediaDownloadStatusHash.get("INITIATED_TIME"):"-1");
			mediaDownloadStatusRow.set("COMPLETED_TIME", mediaDownloadStatusHash.containsKey("COMPLETED_TIME")?mediaDownloadStatusHash.get("COMPLETED_TIME"):"-1");
			mediaDownloadStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			// Unlike the image path, the raw hash value is stored here without toString.
			mediaDownloadStatusRow.set("INITIATED_BY", mediaDownloadStatusHash.get("COMPUTER_NAME"));
			mediaDownloadStatusRow.set("MEDIA_CREATION_STATUS", mediaDownloadStatusHash.containsKey("MEDIA_CREATION_STATUS")?mediaDownloadStatusHash.get("MEDIA_CREATION_STATUS"):"-1");
			mediaDownloadStatusRow.set("MEDIA_CREATION_REMARKS", mediaDownloadStatusHash.containsKey("MEDIA_CREATION_REMARKS")?mediaDownloadStatusHash.get("MEDIA_CREATION_REMARKS"):"None");
			mediaDownloadStatusDO.addRow(mediaDownloadStatusRow);
			DataObject mediaDownloadDO = SyMUtil.getPersistence().add(mediaDownloadStatusDO);

			// The failure check reads DOWNLOAD_STATUS from the row rather than the hash, so when
			// the key is absent the "-1" default is compared and no error handling runs. A value
			// of 4 marks a failed media download here, while the update path treats 6 as failure.
			if(!mediaDownloadDO.isEmpty() && Integer.valueOf(mediaDownloadStatusRow.get("DOWNLOAD_STATUS").toString())==4){
				//Download Failed  
				Long sdMediaDownloadID =Long.valueOf(mediaDownloadDO.getFirstRow("SDMediaDownloadDetails").get("SD_MEDIA_DOWNLOAD_ID").toString());
				processSDDownloadErrorJSON(sdMediaDownloadID,mediaDownloadStatusHash);

			}


		} catch (Exception exception) {
			osdLogger.log(Level.WARNING, "Caught exception in addNewImageDownloadStatus", exception);
		}
	}

	/**
	 * Overwrites the status and media creation fields of an existing media row, then raises alerts
	 * for the terminal states described below.
	 */
	public void updateMediaDownloadStatus(Hashtable<String,Object> mediaDownloadStatusHash, Row mediaDownloadStatusRow, DataObject mediaDownloadStatusDO){

		try {
			mediaDownloadStatusRow.set("DOWNLOAD_STATUS", mediaDownloadStatusHash.containsKey("DOWNLOAD_STATUS")?mediaDownloadStatusHash.get("DOWNLOAD_STATUS").toString():"-1");
			mediaDownloadStatusRow.set("REMARKS", mediaDownloadStatusHash.containsKey("REMARKS")?mediaDownloadStatusHash.get("REMARKS"):"--");
			mediaDownloadStatusRow.set("COMPLETED_PERCENT", mediaDownloadStatusHash.containsKey("COMPLETED_PERCENT")?mediaDownloadStatusHash.get("COMPLETED_PERCENT"):"-1");
			mediaDownloadStatusRow.set("TOTAL_SIZE", mediaDownloadStatusHash.containsKey("TOTAL_SIZE")?mediaDownloadStatusHash.get("TOTAL_SIZE"):"-1");
			mediaDownloadStatusRow.set("COMPLETED_SIZE", mediaDownloadStatusHash.containsKey("COMPLETED_SIZE")?mediaDownloadStatusHash.get("COMPLETED_SIZE"):"-1");
			mediaDownloadStatusRow.set("DOWNLOAD_SPEED", mediaDownloadStatusHash.containsKey("DOWNLOAD_SPEED")?mediaDownloadStatusHash.get("DOWNLOAD_SPEED"):"-1");
			mediaDownloadStatusRow.set("ESTIMATED_TIME", mediaDownloadStatusHash.containsKey("ESTIMATED_TIME")?mediaDownloadStatusHash.get("ESTIMATED_TIME"):"-1");
			mediaDownloadStatusRow.set("INITIATED_TIME", mediaDownloadStatusHash.containsKey("INITIATED_TIME")?mediaDownloadStatusHash.get("INITIATED_TIME"):"-1");
			mediaDownloadStatusRow.set("COMPLETED_TIME", mediaDownloadStatusHash.containsKey("COMPLETED_TIME")?mediaDownloadStatusHash.get("COMPLETED_TIME"):"-1");
			mediaDownloadStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			mediaDownloadStatusRow.set("MEDIA_CREATION_STATUS", mediaDownloadStatusHash.containsKey("MEDIA_CREATION_STATUS")?mediaDownloadStatusHash.get("MEDIA_CREATION_STATUS"):"-1");
			mediaDownloadStatusRow.set("MEDIA_CREATION_REMARKS", mediaDownloadStatusHash.containsKey("MEDIA_CREATION_REMARKS")?mediaDownloadStatusHash.get("MEDIA_CREATION_REMARKS"):"None");
			mediaDownloadStatusDO.updateRow(mediaDownloadStatusRow);
			DataObject mediaDownloadDO = SyMUtil.getPersistence().update(mediaDownloadStatusDO);

			// On update, media status 6 records the error codes and then raises a tracking alert,
			// while status 5 raises only the alert. Both read DIRECT_DEPLOYMENT from the hash
			// without a guard, so an alert-raising update must carry that key or the alert is
			// skipped by the exception.
			if(!mediaDownloadDO.isEmpty() && Integer.valueOf(mediaDownloadStatusRow.get("DOWNLOAD_STATUS").toString())==6){
				//Download Failed
				Long sdMediaDownloadID =Long.valueOf(mediaDownloadDO.getFirstRow("SDMediaDownloadDetails").get("SD_MEDIA_DOWNLOAD_ID").toString());
				processSDDownloadErrorJSON(sdMediaDownloadID,mediaDownloadStatusHash);
			//	Raise Alert
				Properties listenerProperties = new Properties(); 
				// The boolean passed selects the failure text for the listener, and listener type
				// 12 is used for both the failure and the completion alerts.
				listenerProperties.put("STATUS" ,OSDMETrackUtil.getInstance().getOSDDirectDeployString(Integer.parseInt(mediaDownloadStatusHash.get("DIRECT_DEPLOYMENT").toString()),false));
				OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
			}
			//Completed
			if(!mediaDownloadDO.isEmpty() && Integer.valueOf(mediaDownloadStatusRow.get("DOWNLOAD_STATUS").toString())==5){
			//	Raise Alert
				Properties listenerProperties = new Properties(); 
				listenerProperties.put("STATUS" ,OSDMETrackUtil.getInstance().getOSDDirectDeployString(Integer.parseInt(mediaDownloadStatusHash.get("DIRECT_DEPLOYMENT").toString()),true));
				OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 12);
			}

		} catch (Exception exception) {
			osdLogger.log(Level.WARNING, "Caught exception in addNewImageDownloadStatus", exception);
		}
	}

	/**
	 * Records error codes for a failed download row identified by id. All six code fields and
	 * FILE_TYPE must be present and numeric, or this throws to the caller, where the exception is
	 * logged. FILE_TYPE 1 updates the image error, 2 updates the media error, and any other value
	 * is ignored.
	 */
	public void processSDDownloadErrorJSON(Long id, Hashtable<String,Object> errorHash){

		int systemErrorCode = Integer.parseInt(errorHash.get("SYSTEM_ERROR_CODE").toString());
		int internalErrorCode = Integer.parseInt(errorHash.get("INTERNAL_ERROR_CODE").toString());
		int systemModuleNo = Integer.parseInt(errorHash.get("SYSTEM_MODULE").toString());
		int systemLineNo = Integer.parseInt(errorHash.get("SYSTEM_LINE_NUM").toString());
		int internalModuleNo = Integer.parseInt(errorHash.get("INTERNAL_MODULE").toString());
		int internalLineNo = Integer.parseInt(errorHash.get("INTERNAL_LINE_NUM").toString());

		if(Integer.valueOf(errorHash.get("FILE_TYPE").toString())==1){

			updateImageDownloadErrorCode(id,systemErrorCode,internalErrorCode,systemModuleNo,systemLineNo,internalModuleNo,internalLineNo);
		}else if(Integer.valueOf(errorHash.get("FILE_TYPE").toString())==2){ 

			updateMediaDownloadErrorCode(id,systemErrorCode,internalErrorCode,systemModuleNo,systemLineNo,internalModuleNo,internalLineNo);

		}
	}

}
