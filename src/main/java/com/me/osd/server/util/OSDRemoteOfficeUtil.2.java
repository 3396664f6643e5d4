package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * A null roID returns all rows of OSDPolicyToBranchOfficeRel. DataAccessException is logged
	 * and rethrown.
	 */
	public DataObject getRODO(Long roID) throws Exception {

		DataObject roDO = null;
		try {

			SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel"));
			roQuery.addSelectColumn(Column.getColumn(null, "*"));

			if (roID != null) {

				Criteria activeShareStatus = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0);
				roQuery.setCriteria(activeShareStatus);
			}
			roDO = SyMUtil.getPersistence().get(roQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Remote Office DO : ",e);
			throw e;
		}
		return roDO;
	}
	
	/**
	 * A null roID means no criteria, so every policy-to-office row is returned.
	 */
	public DataObject getPolicyDO(Long roID) throws Exception {

		DataObject policyDO = null;
		try {
			Criteria roCriteria = null;
			if (roID != null) {

				roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0);
			}
			policyDO = SyMUtil.getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Poicy DO : ",e);
			throw e;
		}
		return policyDO;
	}
	
	/**
	 * Only repositories whose status is active or validation-pending are returned for the office.
	 */
	public DataObject getShareRepoDOForRO(Long roID) throws Exception {

		DataObject shareRepoDO = null;
		try {

			SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
			shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					2));
			shareRepoQuery.addSelectColumn(Column.getColumn(null, "*"));

			Criteria activeShareStatus = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new int[] {OSDConstants.ACTIVE_SHARE_STATUS.intValue(),OSDConstants.VALIDATION_PENDING_SHARE_STATUS.intValue()}, 8);
			Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0);
			shareRepoCriteria = shareRepoCriteria.and(activeShareStatus);
			shareRepoQuery.setCriteria(shareRepoCriteria);
			shareRepoDO = SyMUtil.getPersistence().get(shareRepoQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Share Repo DO for Remote Office : ",e);
			throw e;
		}
		return shareRepoDO;
	}
	
	/**
	 * All joins start from OSDDSDetails except the last, which reaches ShareRepository through
	 * ShareRepoToBranchOfficeRel. A null roID selects every office.
	 */
	public DataObject getRODetailsDO(Long roID) throws Exception {

		DataObject roDetailsDO = null;
		try {

			SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			roQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					1));
			roQuery.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					1));
			roQuery.addJoin(new Join("OSDDSDetails","OSDBranchOfficeHistory", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					1));
			roQuery.addJoin(new Join("OSDDSDetails","ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					1));
			roQuery.addJoin(new Join("ShareRepoToBranchOfficeRel","ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					1));
			roQuery.addSelectColumn(Column.getColumn(null, "*"));

			if (roID != null) {

				roQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, 0));
			}

			roDetailsDO = SyMUtil.getPersistence().get(roQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Remote Office Details DO : ",e);
			throw e;
		}
		return roDetailsDO;
	}
	
	// Modify RO Config JSON
	public void modifyROConfigJSON(Long roID, String paramName, Object paramValue) throws Exception {

		try {
			osdLogger.log(Level.INFO, "Modifying ROConfigJSON for RO : " + roID + " ( " + paramName + " : " + paramValue + " )");
			String roDir = OSDImagingUtil.getInstance().getOSDClientDataDir(getCustomerFromBranchOfficeDetails(roID)) + File.separator + "remoteOffice" + File.separator + roID;
			String roFileDir = roDir + File.separator + "OSDROConfig.json";
			JSONObject roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFileDir);

			roConfigJSON.put(paramName, paramValue);
			OSDUtil.getInstance().writeJSONToFile(roDir, "OSDROConfig.json", roConfigJSON.toString());
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSON : ", e);
		}
	}
	
	// Add Repository to RO (on Adding new repository)
	public void addRepositoryToRO(String shareRepoName, String sharePath, Long credentialID, int shareType, Long roID) throws Exception {
		try {
			generateRORepositoryJSON(roID);
			// The ME-Track listener is notified only for image share repositories
			if(shareType == OSDConstants.STORAGE_TYPE_SHARE.intValue()) {
				OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while adding Repository to Remote Office : ", e);
		}
	}

	// Generate RORepositoryJSON
	public void generateRORepositoryJSON(Long roID) throws Exception {

		try {
			DataObject roDO = getShareRepoDOForRO(roID);
			JSONObject repositoryJSON = new JSONObject();

			repositoryJSON.put("ImageRepositoryInfo", getRepoJSONForRO(roDO, new int[] {OSDConstants.STORAGE_TYPE_SHARE.intValue()}));
			repositoryJSON.put("DriverRepositoryInfo", getRepoJSONForRO(roDO, new int[] {OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(),OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY.intValue()}));

			// Unlike modifyROConfigJSON, this path is built without a customer argument.
			String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
			OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDRORepositoryInfo.json" , repositoryJSON.toString());
			modifyROConfigJSON(roID, "RORepositoryVersion", String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while generating repository JSON for Remote Office...", e);
		}
	}
	
	// Generate Image Replication JSON
	public void generateImageReplicationJSON(Long roID, JSONArray imageReplicationJSON,boolean isOnDemand) throws Exception {

		try {
			if (imageReplicationJSON.length() > 0) {
				String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
				String replicationFileName;
				String replicationVersionToBeChanged;
                if (isOnDemand) {
                	replicationFileName = "OndemandImageReplicationInfo.json";
					replicationVersionToBeChanged = "OndemandImageReplicationVersion";
				} else {
					replicationFileName = "ScheduledImageReplicationInfo.json";
					replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
				}
                String replicationFilePath = roFolderDir + File.separator + replicationFileName;
                JSONObject imageReplicationJSONFromFile = new JSONObject();
				imageReplicationJSONFromFile = checkAndUpdateReplicationJSONFromFile(replicationFilePath, imageReplicationJSONFromFile, imageReplicationJSON, "ImageReplicationDetails");
				OSDUtil.getInstance().writeJSONToFile(roFolderDir, replicationFileName, imageReplicationJSONFromFile.toString());
				modifyROConfigJSON(roID, replicationVersionToBeChanged, String.valueOf(System.currentTimeMillis()));
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while generating Image Replication JSON : ", e);
		}
	}
	
	/**
	 * Merges replicationJSON into the file's array under replicationKey, or builds a fresh object
	 * holding replicationJSON when the file does not exist. On any exception the partly built
	 * object, or the caller's argument, is returned as is, so callers always get a non-null
	 * object.
	 */
	public JSONObject checkAndUpdateReplicationJSONFromFile(String replicationFilePath, JSONObject replicationJSONFromFile,JSONArray replicationJSON, String replicationKey) {
		try {
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(replicationFilePath)) {
				replicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
				JSONArray imageReplicationDetailsArray = replicationJSONFromFile.getJSONArray(replicationKey);
				for (int i = 0; i < replicationJSON.length(); i++) {
					JSONObject jsonObjectToBeAdded = replicationJSON.getJSONObject(i);
					if (replicationKey.equalsIgnoreCase("ImageReplicationDetails")) {
						// Only ImageReplicationDetails entries are matched by
						// IMAGE_REPLICATION_ID. An incoming entry replaces every stored entry with
						// the same ID, so a resent replication overwrites rather than duplicates.
						// For any other key, new entries are simply appended.
						Long replicationIDToBeAdded = jsonObjectToBeAdded.getLong("IMAGE_REPLICATION_ID");
						// Walks backwards so that removing index j leaves the indices still to be
						// visited unchanged; a forward loop would skip the entry after each
						// removal.
						for (int j = imageReplicationDetailsArray.length() - 1; j >= 0; j--) {
							Long replicationID = imageReplicationDetailsArray.getJSONObject(j).getLong("IMAGE_REPLICATION_ID");
							if (replicationIDToBeAdded.equals(replicationID)) {
								imageReplicationDetailsArray.remove(j);
							}
						}
					}
					imageReplicationDetailsArray.put(jsonObjectToBeAdded);
				}
				replicationJSONFromFile.put(replicationKey, imageReplicationDetailsArray);
			} else {
				replicationJSONFromFile = new JSONObject();
				replicationJSONFromFile.put(replicationKey, replicationJSON);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in updating replication JSON from file", e);
		}
		return replicationJSONFromFile;
	}
	
	// Adding Image Replication Details
	public void addImageReplicationDetails(JSONArray imageReplicationArray, Long userID) throws Exception {
		Long dataTransferRate = 0l;
		Hashtable httpShareRepositories = new Hashtable();
		Hashtable<Long, Hashtable<String, Object>> reposToOpenCon = new Hashtable();
		HashSet<Long> onDemandROIDs = new HashSet<Long>();
		try {		
			Boolean isSGSConfigured = OSDApiFactoryProvider.getOSDUtilAPI().isSGSConfigured();
			// -1 marks "no gateway". The value is only used for logging and for the in-progress
			// remark.
			Long sgsStatusSyncFrequency = isSGSConfigured ? OSDApiFactoryProvider.getOSDUtilAPI().getSGSStatusSyncFrequency().longValue() : -1L;
			
			ArrayList<Long> imageReplicationIDs = new ArrayList<Long>();
			osdLogger.log(Level.INFO,"Secure Gateway Server is configured : {0} Sync Frequency : {1} ", new Object[] {isSGSConfigured , sgsStatusSyncFrequency});
			
			for (int i = 0; i < imageReplicationArray.length(); i++) {
				DataObject replicationDO = new WritableDataObject();
				JSONObject imageReplicationJSONObject = imageReplicationArray.getJSONObject(i);
				Long roID = imageReplicationJSONObject.getLong("BRANCH_OFFICE_ID");
				boolean isOnDemand = imageReplicationJSONObject.getBoolean("IS_ON_DEMAND");
				JSONArray imageReplicationJSONArray = imageReplicationJSONObject.getJSONArray("ImageReplicationDetails");

				for (int j = 0; j < imageReplicationJSONArray.length(); j++) {

					JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(j);
					Row imageReplicationRow = new Row("ImageReplicationDetails");

					imageReplicationRow.set("IMAGE_ID", imageReplicationJSON.getLong("IMAGE_ID"));
					imageReplicationRow.set("SHARE_REPOSITORY_ID", imageReplicationJSON.getLong("SHARE_REPOSITORY_ID"));
					imageReplicationRow.set("IS_ON_DEMAND", isOnDemand);
					int replicationType;

					// 1. On-Demand Replication type - 2  2. Auto Replication Type - 1
					if(isOnDemand){
						replicationType = 2;
						onDemandROIDs.add(roID);
					}else{
						replicationType = 1;
					}
					
					// A data transfer rate of -1 means the rate is taken from the remote office's policy.
					dataTransferRate =  imageReplicationJSONObject.getLong("DATA_TRANSFER_RATE");
					// The policy lookup runs once per image row even though the rate comes from
					// the office-level object. That object may not contain the -1 value itself.
					if (dataTransferRate.longValue() == -1L) {
						Long policyID = (Long) getPolicyDO(roID).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
						dataTransferRate = (Long) DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID).get("DATA_TRANSFER_RATE");
					}
					imageReplicationRow.set("REPLICATION_TYPE", replicationType);
					imageReplicationRow.set("DATA_TRANSFER_RATE", dataTransferRate);
					imageReplicationRow.set("USER_ID", userID);
					imageReplicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.YET_TO_START", new Object[0]));
					replicationDO.addRow(imageReplicationRow);
				}
				// Adding first lets the persistence layer fill in IMAGE_REPLICATION_ID on the
				// rows. The loop below reads that ID back from the same rows.
				SyMUtil.getPersistence().add(replicationDO);
				// The array is reused to collect only the entries that go to the remote office
				// now. Entries blocked by the secure gateway or by a pending restart are left out.
				imageReplicationJSONArray = new JSONArray();
				Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
				
				while (replicationRows.hasNext()) {

					Row replicationRow = replicationRows.next();
					Long imageReplicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
					
					// IDs from all remote offices build up in this list. With a gateway
					// configured, each office's scheduler call receives every ID added so far.
					imageReplicationIDs.add(imageReplicationID);
					
					Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0);
					DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);

					Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
					Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
					
					int repoHTTPStatus = Integer.parseInt(repositoryRow.get("HTTP_STATUS").toString());
					
					// Every repository seen is collected here, whichever branch the row takes. The
					// table is never cleared between remote offices, so the server changes below
					// are repeated with the growing set.
					httpShareRepositories.put(repositoryRow.get("SHARE_REPOSITORY_NAME"), repositoryRow.get("STORAGE_LOCATION"));
					
					// With a secure gateway, nothing is sent to the remote office here. The row is
					// marked in progress with status -4, and the timeout scheduler below tracks
					// it.
					if (isSGSConfigured) {
						
						replicationRow.set("REPLICATION_STATUS", -4);
						replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.SGS_SYNC_INPROGRESS", new Object[] {sgsStatusSyncFrequency}));
						replicationDO.updateRow(replicationRow);
					} else if ( OSDApiFactoryProvider.getOSDUtilAPI().isServerRunningInNGINX()  || repoHTTPStatus == 1) {
					
						// Construct the replication JSON to be sent to the remote office
						JSONObject imageReplicationJSON = constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, 1 );
						imageReplicationJSONArray.put(imageReplicationJSON);
						
					}else{
						replicationRow.set("REPLICATION_STATUS", -3);
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.RESTART_REQUIRED", new Object[] {ProductUrlLoader.getInstance().getValue("displayname")}));
						replicationDO.updateRow(replicationRow);
					}
					
					Hashtable<String, Object> repoHash = new Hashtable();
					repoHash.put("STORAGE_LOCATION", repositoryRow.get("STORAGE_LOCATION"));
					repoHash.put("SHARE_CREDENTIAL_ID", repositoryRow.get("SHARE_CREDENTIAL_ID"));
					// Keyed by repository ID, so a repository used by several images is opened
					// only once per call. The table also carries entries over from earlier remote
					// offices in the array.
					reposToOpenCon.put((Long)repositoryRow.get("SHARE_REPOSITORY_ID"), repoHash);
				}
				// Stores the status and remark changes made in the loop above. Rows sent straight
				// to the remote office keep their initial "yet to start" remark.
				SyMUtil.getPersistence().update(replicationDO);
				OSDShareRepository.getInstance().openNetworkConnectionForShareRepositories(reposToOpenCon);
				/* Register HTTP repositories with the server */
				if(!httpShareRepositories.isEmpty()){
					OSDApiFactoryProvider.getOSDUtilAPI().makeServerChangesForHTTPRepositoriesAddition(httpShareRepositories);
				}
				
				if (isSGSConfigured) {
					
					OSDUtil.getInstance().invokeEventTimeoutScheduler(imageReplicationIDs, 11);
					
				} else {
					
					getContentLengthForHTTPRepositories(imageReplicationJSONArray);
					// Writing to the scheduled or on-demand image replication json file and modifying ROConfig json.
					generateImageReplicationJSON(roID, imageReplicationJSONArray, isOnDemand);	
				}
			}
			
			// On-demand requests go out only after every office's files are written. A HashSet
			// makes sure each office is notified once.
			if (!isSGSConfigured) {
				sendOnDemandRequestsToROs(onDemandROIDs);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while adding Image replication details : " + e);
		}
	}
	
	public void sendOnDemandRequestsToROs(HashSet<Long> onDemandROIDs){
		for(Long roID: onDemandROIDs){
			sendOnDemandRequestToRO(roID);
		}
	}
	
	public void sendOnDemandRequestToRO(Long roID){
		DCOSDUtil.getInstance().initiateOnDemandImageReplication(roID);
	}
	
	/**
	 * When isFromInitiateImageReplNow is set, the entry is first moved to on-demand through
	 * modifyImageReplicationDetailsJSON and the row is flagged, before the JSON is rebuilt.
	 * isOnDemand is unboxed, so it must not be null.
	 */
	public void invokeOnDemandImageReplication(Long remoteOfficeId,Long replicationId,Boolean isFromInitiateImageReplNow,Boolean isOnDemand){
		try{
			DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails",new Criteria(Column.getColumn("ImageReplicationDetails","IMAGE_REPLICATION_ID"),replicationId,0));
			// Assumes the ID matches exactly one row.
			Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
			if(isFromInitiateImageReplNow){
				modifyImageReplicationDetailsJSON(remoteOfficeId,replicationId,-1,true);
				replicationRow.set("IS_ON_DEMAND",true);
				replicationDO.updateRow(replicationRow);
				SyMUtil.getPersistence().update(replicationDO);
			}
			Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0);
			DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);

			Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
			Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
			JSONArray imageReplicationJSONArray = new JSONArray();
			JSONObject imageReplicationJSONObject = constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, 1);
			imageReplicationJSONArray.put(imageReplicationJSONObject);
			getContentLengthForHTTPRepositories(imageReplicationJSONArray);
			generateImageReplicationJSON(remoteOfficeId, imageReplicationJSONArray, isOnDemand);
			if (isOnDemand) {
				sendOnDemandRequestToRO(remoteOfficeId);
			}
		}catch(Exception ex){
			osdLogger.log(Level.WARNING,"Exception in invoking on-demand image replication : ", ex);
		}
	}

}
