package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	
	/**
	 * This Method is to get deployment templates which is mapped to a Remote Office
	 * 
	 * @param templateCriteria
	 * @param isROCreatedImages
	 * @param remoteOfficeID
	 * @param templates
	 * @param templateTaskHash
	 * @return
	 * @throws Exception
	 */
	public JSONArray getTemplates(Criteria templateCriteria, boolean isROCreatedImages, Long remoteOfficeID, JSONArray templates, Hashtable templateTaskHash) throws Exception
	{
		try
		{
			Criteria roCriteria = new Criteria(
					Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);

			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
			if (isROCreatedImages)
			{
				// Office-created images are found through the repository that holds the original
				// image, which must be mapped to the office.
				templateQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
				templateQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[] { "IMAGE_LOCATION_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
				templateQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			}
			else

			{
				// For images replicated to the office, the office is reached through the
				// replication record instead of the image's own location.
				templateQuery.addJoin(new Join("DeploymentTemplate", "ImageReplicationDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.INNER_JOIN));
				templateQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
				// Only replicas with REPLICATION_STATUS 1 qualify. This condition is also kept in
				// roCriteria, so the per-template lookup below inherits it.
				roCriteria = roCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));
			}
			// The caller's criteria are ANDed with the office criteria, so they narrow the result
			// and can never widen it past this office.
			templateQuery.setCriteria(roCriteria.and(templateCriteria));
			templateQuery.addSelectColumn(Column.getColumn("DeploymentTemplate", "*"));
			DataObject templateDO = SyMUtil.getPersistence().get(templateQuery);
			// Sorting is done in memory on the fetched rows, newest LAST_UPDATED_TIME first, so
			// the JSON array lists the latest templates first.
			templateDO.sortRows("DeploymentTemplate", new SortColumn[] { new SortColumn("DeploymentTemplate", "LAST_UPDATED_TIME", false) });
			if (!templateDO.isEmpty())
			{
				Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
				while (templateRows.hasNext())
				{
					Row templateRow = templateRows.next();
					JSONObject templateObj = new JSONObject();
					Row shareRepoRow = null;
					// For office-created images no replica row is looked up, so the storage
					// details come from the ShareRepository row inside the image DataObject.
					if (!isROCreatedImages)
					{
						// Adds the template's image to the office criteria so only the replica
						// copy at this office is chosen. getFirstRow may return null here, and
						// getStorageDetailsForImage then falls back to the image's own repository.
						Criteria roShareCriteria = roCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), templateRow.get("IMAGE_ID"), QueryConstants.EQUAL));
						shareRepoRow = OSDRemoteOfficeUtil.getInstance().getImageReplicationStorageDO(roShareCriteria).getFirstRow("ShareRepository");
					}				
					// Rows are appended to the caller's array, which is also returned; entries
					// already in it stay.
					templateObj.put("Deployment", getTemplateJSON(templateRow,templateTaskHash,shareRepoRow,remoteOfficeID));
					templates.put(templateObj);
				}
			}
			return templates;
		}

		catch (Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in getting templates...", ex);
			throw ex;
		}
	}

	/**
	 * This Method is to get deployment template details
	 * @param templateRow
	 * @param templateTaskHash
	 * @param shareRepoRow
	 * @param remoteOfficeID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getTemplateJSON(Row templateRow,Hashtable<Long,Long> templateTaskHash,Row shareRepoRow,Long remoteOfficeID) throws Exception {
		
		try {
			Long templateID = (Long) templateRow.get("TEMPLATE_ID");
			String templateName = templateRow.get("TEMPLATE_NAME").toString();
			Long imageID = (Long) templateRow.get("IMAGE_ID");
			// Unboxing throws NullPointerException if TARGET_DISK is null.
			int targetDisk = (Integer) templateRow.get("TARGET_DISK");
			JSONObject templateJSONObj = new JSONObject();
			templateJSONObj.put("TEMPLATE_ID", templateID);
			templateJSONObj.put("TEMPLATE_NAME", templateName);
			templateJSONObj.put("IMAGE_ID", imageID);

			Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
			DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);

			templateJSONObj.put("OS_NAME", imageDO.getFirstValue("ImageDetails", "CAPTURED_OS"));
			templateJSONObj.put("ENCRYPTION_DETAILS", OSDAgentUtil.getInstance().getImageEncryptionDetails(imageDO));
			templateJSONObj.put("DISK_INFO", getDiskInfoForImage(imageDO, targetDisk,templateID));
			templateJSONObj.put("STORAGE_DETAILS", getStorageDetailsForImage(imageDO,shareRepoRow));
			templateJSONObj.put("ImagedComputerDetails", getImagedComputerDetailsForImage(imageDO));
			
			Long osdTaskId = 0L;
			// The hash is typed Long to Long but read with String keys. An empty hash leaves
			// osdTaskId at 0, which selects the default network preference.
			if (!templateTaskHash.isEmpty()) {
				templateJSONObj.put("DEPLOYMENT_ID", templateTaskHash.get("DEPLOYMENT_ID"));
				// The value is converted through toString, so any numeric type stored under this
				// key works. A missing key throws NullPointerException.
				osdTaskId = Long.parseLong(templateTaskHash.get("DEPLOYMENT_TASK_ID").toString());
			}

			templateJSONObj.put("DeploymentSettings",getDeploymentSettingsForTemplate(templateID, templateRow, imageDO, osdTaskId, remoteOfficeID));
			return templateJSONObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getTemplateJSON", e);
			throw e;
		}
	}

	/**
	 * This Method is to get disk details
	 * @param imageDO
	 * @param targetDisk
	 * @param templateID
	 * @return
	 * @throws Exception
	 */
	public JSONArray getDiskInfoForImage(DataObject imageDO, int targetDisk,Long templateID) throws Exception 
	{
		try 
		{	
			Iterator partitionsIterator=SyMUtil.getPersistence().get("DeploymentPartitions",new Criteria(Column.getColumn("DeploymentPartitions","TEMPLATE_ID"),templateID,QueryConstants.EQUAL)).getRows("DeploymentPartitions");
			JSONArray partitionsArray = new JSONArray();
			while(partitionsIterator.hasNext()) 
			{
				Row deploymentPartitionRow=(Row)partitionsIterator.next();
				Long partitionID = (Long) deploymentPartitionRow.get("PARTITION_ID");
				// The partition must exist in the image's ImagePartitions; a deployment partition
				// with no matching row fails on the next line.
				Row partitionRow = imageDO.getRow("ImagePartitions",new Criteria(Column.getColumn("ImagePartitions","PARTITION_ID"),partitionID,QueryConstants.EQUAL));
				JSONObject partitionObj = new JSONObject();
				partitionObj.put("PARTITION_ID", partitionRow.get("PARTITION_ID"));
				partitionObj.put("DRIVE_NAME", partitionRow.get("PARTITION_NAME"));
				partitionObj.put("DRIVE_LETTER", partitionRow.get("PARTITION_LETTER"));
				partitionObj.put("FILE_SYSTEM", partitionRow.get("PARTITION_FILE_TYPE"));
				partitionObj.put("TOTAL_SIZE", partitionRow.get("PARTITION_CAPACITY"));
				partitionObj.put("USED_SPACE", partitionRow.get("PARTITION_USED_SPACE"));
				// Free space is derived, e.g. capacity 500 minus used 120 gives 380, in whatever
				// unit the two columns share.
				partitionObj.put("FREE_SPACE",(Long)partitionRow.get("PARTITION_CAPACITY")-(Long)partitionRow.get("PARTITION_USED_SPACE"));
				partitionObj.put("PARTITION_TYPE", partitionRow.get("PARTITION_TYPE"));
				partitionObj.put("IMAGE_PART_START_OFFSET", partitionRow.get("PARTITION_START_OFFSET"));
				partitionObj.put("IMAGE_PART_END_OFFSET", partitionRow.get("PARTITION_END_OFFSET"));
				partitionObj.put("IS_ENCRYPTED", partitionRow.get("IS_ENCRYPTED"));
				// The same variable is reused for the optional shrink record. When no record
				// exists, SHRINK_STATUS is sent as -1 and SIZE_AFTER_SHRINK as 0.
				partitionRow = imageDO.getRow("ShrinkPartitionDetails",new Criteria(Column.getColumn("ShrinkPartitionDetails","PARTITION_ID"),partitionID,QueryConstants.EQUAL));
				int isShrinkedPartition = -1;
				long sizeAfterShrink = 0;
				if(partitionRow != null){ 
					isShrinkedPartition = (int) partitionRow.get("SHRINK_STATUS");
					sizeAfterShrink = (long)partitionRow.get("SIZE_AFTER_SHRINK");
				}
				partitionObj.put("SHRINK_STATUS", isShrinkedPartition);
				partitionObj.put("SIZE_AFTER_SHRINK", sizeAfterShrink);
				
				DataObject partitionSettingDo = getPartitionSettingsBuPartitionId((Long)deploymentPartitionRow.get("DEPLOYMENT_PARTITION_ID"));
				// Settings keys are added only when a PartitionSettings row exists; otherwise they
				// are left out, not set to null.
				if (partitionSettingDo.containsTable("PartitionSettings")) {
					Row partitionSettingsRow = partitionSettingDo.getFirstRow("PartitionSettings");
					partitionObj.put("PARTITION_DEPLOY_METHOD", partitionSettingsRow.get("PARTITION_TYPE"));
					partitionObj.put("PARTITION_REPLACE_NUMBER", partitionSettingsRow.get("TARGET_PARTITION_NUMBER"));
				}
				
				partitionsArray.put(partitionObj);
			}
			JSONObject physicalDiskObj = new JSONObject();
			// All partitions are grouped under one key, the target disk number as a string, e.g.
			// {"0":[...]}.
			physicalDiskObj.put(String.valueOf(targetDisk), partitionsArray);
			return new JSONArray().put(physicalDiskObj);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDiskInfoForImage", e);
			throw e;
		}
	}
	
	/**
	 * Returns every PartitionSettings column for one deployment partition; the result may contain
	 * no rows.
	 */
	private DataObject getPartitionSettingsBuPartitionId(Long partitionId) throws DataAccessException {

		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PartitionSettings"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("PartitionSettings", "DEPLOYMENT_PARTITION_ID"), partitionId, QueryConstants.EQUAL));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(selectQuery);

	}
	
	/**
	 * This Method is to get storage details
	 * @param imageDO
	 * @param shareRepoRow
	 * @return
	 * @throws Exception
	 */
	public JSONObject getStorageDetailsForImage(DataObject imageDO,Row shareRepoRow) throws Exception
	{
		try
		{	
			String imageName = imageDO.getFirstValue("ImageDetails","IMAGE_NAME").toString();
			// Takes the ShareRepository row from the image DataObject when no replica row was
			// passed or found.
			if (shareRepoRow == null)
			{
				shareRepoRow = imageDO.getFirstRow("ShareRepository");
			}
			String saveLocation = shareRepoRow.get("STORAGE_LOCATION").toString();
			String ipAddress = shareRepoRow.get("IP_ADDRESS").toString();
			String fqdn = shareRepoRow.get("FQDN").toString();
			// LAST_ACCESS is parsed from its string form, so a non-numeric value throws
			// NumberFormatException.
			int lastAccess = Integer.parseInt(shareRepoRow.get("LAST_ACCESS").toString());
			Long shareRepoID = (Long) shareRepoRow.get("SHARE_REPOSITORY_ID");
			Long credentialID = (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID");
			JSONObject storageDetails = new JSONObject();
			storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
			// STORAGE_TYPE is always sent as 1.
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("SAVE_LOCATION", saveLocation);
			storageDetails.put("IP_ADDRESS", ipAddress);
			storageDetails.put("FQDN", fqdn);
			storageDetails.put("LAST_ACCESS", lastAccess);
			storageDetails.put("FILE_NAME", imageName + ".osdi");
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			String computerName = "";
			// Host name is the part of the UNC path between the leading "\\" and the next "\"
			if (saveLocation.indexOf("\\", 2) == -1)
			{
				// With no further backslash after the leading pair, the host name runs to the end
				// of the string; e.g. "\\host" gives "host".
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
			}
			else
			{
				// Searching from index 2 skips the leading "\\", so "\\host\share\img" gives
				// "host". This assumes the location starts with "\\"; otherwise indexOf returns -1
				// and the substring starts at 1.
				computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
			}
			storageDetails.put("ID", credentialID);
			// The first managed domain linked to the credential supplies the NetBIOS name; if
			// there is none this throws.
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", computerName);
			// Uses credentialDetails indexes 0 to 2 as name, description and encryption type;
			// index 2 must be an integer string.
			storageDetails.put("NAME", credentialDetails[0]);
			storageDetails.put("DESCRIPTION", credentialDetails[1]);
			storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));

			return storageDetails;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getStorageDetailsForImage", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get ImagedComputerDetails
	 * @param imageDO
	 * @return
	 * @throws Exception
	 */
	public JSONObject getImagedComputerDetailsForImage(DataObject imageDO) throws Exception {
		try {
			JSONObject imagedComputerDetails = new JSONObject();
			imagedComputerDetails.put("PROCESSOR_ARCHITECTURE", imageDO.getFirstValue("OSDResource", "PROCESSOR_ARCHITECTURE"));
			imagedComputerDetails.put("OS_ARCHITECTURE", imageDO.getFirstValue("OSDResource", "OS_ARCHITECTURE"));
			imagedComputerDetails.put("MAJOR_VERSION", imageDO.getFirstValue("OSDResource", "MAJOR_VERSION"));
			imagedComputerDetails.put("MINOR_VERSION", imageDO.getFirstValue("OSDResource", "MINOR_VERSION"));
			imagedComputerDetails.put("PRODUCT_TYPE", imageDO.getFirstValue("OSDResource", "PRODUCT_TYPE"));
			imagedComputerDetails.put("SUITE_MASK", imageDO.getFirstValue("OSDResource", "SUITE_MASK"));
			imagedComputerDetails.put("BUILD_NUMBER", imageDO.getFirstValue("OSDResource", "BUILD_NUMBER"));
			return imagedComputerDetails;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getImagedComputerDetailsForImage", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get DeploymentSettings
	 * @param templateID
	 * @param templateRow
	 * @param imageDO
	 * @param osdTaskId
	 * @param remoteOfficeID
	 * @return
	 * @throws Exception
	 */
	public JSONObject getDeploymentSettingsForTemplate(Long templateID, Row templateRow, DataObject imageDO, Long osdTaskId, Long remoteOfficeID) throws Exception {
		
		try {
			JSONObject deploymentSettingsObj = new JSONObject();
			deploymentSettingsObj.put("TargetDiskSettings", getTargetSettingsForTemplate(templateRow));

			// Only a positive task id reads task settings; 0 means no task and uses the fixed
			// defaults.
			if (osdTaskId > 0) {
				deploymentSettingsObj.put("NetworkPreference", getNetworkPreferenceForTaskTemplate(osdTaskId));
			}
			else {
				deploymentSettingsObj.put("NetworkPreference", getNetworkPreferenceForTemplate());
			}
			deploymentSettingsObj.put("ImageSettings", getImageSettingsForImage(imageDO));
			deploymentSettingsObj.put("PostDeploymentSettings", getPostDeploymentSettingsForTemplate(templateID, imageDO, remoteOfficeID));
			return deploymentSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getDeploymentSettingsForTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get TargetSettings details for Template
	 * @param templateRow
	 * @return
	 * @throws Exception
	 */
	public JSONObject getTargetSettingsForTemplate(Row templateRow) throws Exception {
		try {
			int targetDisk = (Integer) templateRow.get("TARGET_DISK");
			// Unboxing throws NullPointerException if TARGET_DISK_ADJUSTMENT is null; the flag is
			// sent as "yes" or "no".
			boolean targetDiskAdjustment = (Boolean) templateRow.get("TARGET_DISK_ADJUSTMENT");
			String doDiskAdjustment="no";
			if (targetDiskAdjustment == true) {
				doDiskAdjustment = "yes";
			}

			JSONObject targetSettingsObj = new JSONObject();
			targetSettingsObj.put("DISK_NUMBER", targetDisk);
			targetSettingsObj.put("DISK_ADJUSTMENT", doDiskAdjustment);
			targetSettingsObj.put("IS_DISK_ERASE", templateRow.get("DEPLOYMENT_TYPE"));
			targetSettingsObj.put("DISK_STYLE_CONVERSION", templateRow.get("DISK_STYLE_ACTION"));
			return targetSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getTargetSettingsFotTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get NetworkPreference details for Template
	 * @return
	 * @throws Exception
	 */
	public JSONObject getNetworkPreferenceForTemplate() throws Exception {
		try {
			JSONObject networkPreferenceObj = new JSONObject();
			networkPreferenceObj.put("TRANSFER_MODE", "unicast");
			networkPreferenceObj.put("BANDWIDTH",1024L);
			return networkPreferenceObj;
			
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get NetworkPreference details for Task Template
	 * @param osdTaskId
	 * @return
	 * @throws Exception
	 */
	public JSONObject getNetworkPreferenceForTaskTemplate(Long osdTaskId) throws Exception {
		try {
			JSONObject networkPreferenceObj = new JSONObject();
			JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskId);
			if(taskSettingsJSON.length() > 0){
				// BROADCAST selects the mode: 1 means unicast, 2 means multicast, any other value
				// means share.
				int broadCastValue = Integer.parseInt(taskSettingsJSON.get("BROADCAST").toString());
				String transferMode = "";
				if(broadCastValue == 1) {
					transferMode = "unicast";
				}
				else if(broadCastValue == 2) {
					transferMode = "multicast";
				}
				else {
					transferMode = "share";
				}
				networkPreferenceObj.put("TRANSFER_MODE", transferMode);
				// BANDWIDTH carries the raw BROADCAST value, not a rate, unlike the default of
				// 1024.
				networkPreferenceObj.put("BANDWIDTH",taskSettingsJSON.get("BROADCAST"));
				// Only multicast needs the group address, port, topic prefix and rate.
				if (broadCastValue == 2) {
					networkPreferenceObj.put("IP_ADDRESS", OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskId));
					networkPreferenceObj.put("PORT_NUMBER", 20001);
					networkPreferenceObj.put("TOPIC_FILTER","osd-");
					networkPreferenceObj.put("TRANSFER_RATE",200000);
				}
			}
			else {
				// An empty settings object falls back to unicast with bandwidth 1024.
				networkPreferenceObj = getNetworkPreferenceForTemplate();
			}
			return networkPreferenceObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getNetworkPreferenceForTemplate", e);
			throw e;
		}
	}
	
	/**
	 * This Method is to get ImageSettings details
	 * @param imageDO
	 * @return
	 * @throws Exception
	 */
	public JSONObject getImageSettingsForImage(DataObject imageDO) throws Exception {
		try {
			String protection = "";
			String compression = I18N.getMsg("osd.common.MEDIUM");
			String cpuPriority = I18N.getMsg("osd.common.NORMAL");
			// Without OSImagingAttributes, compression is medium and CPU priority normal. Codes
			// outside 1 to 3 also keep these defaults.
			if(imageDO.containsTable("OSImagingAttributes")){
				Row imageSettingsRow = imageDO.getRow("OSImagingAttributes");
				int compressionType = (int) imageSettingsRow.get("COMPRESSION_TYPE");
				if(compressionType == 1) {
					compression = I18N.getMsg("osd.common.LOW");
				}
				else if(compressionType == 2) {
					compression = I18N.getMsg("osd.common.MEDIUM");
				}
				else if(compressionType == 3) {
					compression = I18N.getMsg("osd.common.HIGH");
				}
				
				int cpuPriorityType = (int)imageSettingsRow.get("CPU_PRIORITY");
				if(cpuPriorityType == 1){
					cpuPriority = I18N.getMsg("osd.common.LOW");
				}
				else if(cpuPriorityType == 2){
					cpuPriority = I18N.getMsg("osd.common.NORMAL");
				}
				else if(cpuPriorityType == 3){
					cpuPriority = I18N.getMsg("osd.common.HIGH");
				}
			}
			JSONObject imageSettingsObj = new JSONObject();
			// The password is always sent as an empty string.
			imageSettingsObj.put("IMAGE_PASSWORD", protection);
			imageSettingsObj.put("IMAGE_COMPRESSION", compression);
			imageSettingsObj.put("IMAGE_CPU_PRIORITY", cpuPriority);
			return imageSettingsObj;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getImageSettingsForImage", e);
			throw e;
		}
	}
}
