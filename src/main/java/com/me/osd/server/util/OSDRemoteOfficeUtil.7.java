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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	
    /**
     * Returns the PXE media (type 1) linked to the given remote office whose status is 9, 2 or 5.
     * The join type 2 pairs each relation row with its media details. Failures are logged and
     * rethrown.
     */
    public DataObject getRoPXEMediaDO(Long remoteOfficeId) throws Exception {
		DataObject peMediaBranchOfficeDO = null;
		try {
			int[] peMediaSuccessStatusses = { 9, 2, 5 };
			Criteria successPXEMedia = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Long.valueOf(1L),0);
			successPXEMedia = successPXEMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaSuccessStatusses,8));
			successPXEMedia = successPXEMedia.and(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
			SelectQuery peMediaRoSelectQuery = new SelectQueryImpl(Table.getTable("PeMediaToBranchOfficeRel"));
			peMediaRoSelectQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, 2));
			peMediaRoSelectQuery.setCriteria(successPXEMedia);
			peMediaRoSelectQuery.addSelectColumn(new Column(null,"*"));
			peMediaBranchOfficeDO = SyMUtil.getPersistence().get(peMediaRoSelectQuery);
		} catch (Exception ex) {
			this.mediaLogger.log(Level.WARNING,"Exception in getting pxe media details for remote office..", ex);
			throw ex;
		}
		return peMediaBranchOfficeDO;
	}
    
	/**
	 * Two passes over image replications: rows tied to the given unreachable repositories are
	 * marked failed, then rows still flagged for restart get a replication JSON and are queued
	 * again. Errors are only logged, so callers never see a failure.
	 */
	public void generateRestartMarkedImageReplicationJSON(final String[] notAccessibleRepoNames) {
		try {
			Criteria replicationCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"),
					(Object) notAccessibleRepoNames, 8, false);
			replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),(Object)new Object[] { -3, -1 },8));
			DataObject replicationDO = this.getImageReplicationImageStorageDO(replicationCriteria);
			if (replicationDO == null) {
				return;
			}
			// Sets status 0 on the replication rows selected above, those for the unreachable
			// repositories still at -3 or -1, before the loop gives each a failure remark; the
			// whole object is persisted once after the loop.
			replicationDO.set("ImageReplicationDetails", "REPLICATION_STATUS",(Object) 0);
			Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
			while (replicationRows.hasNext()) {
				Row replicationRow = replicationRows.next();
				// Looks up the repository row matching this image and uses its storage location in
				// the remark; a missing row here throws and aborts the whole method, which is only
				// logged.
				String imageLocation = replicationDO.getRow("ShareRepository", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),replicationRow.get("IMAGE_ID"),0)).get("STORAGE_LOCATION").toString();
				replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.FAILED", new Object[0]) + " - " + I18N.getMsg("osd.ro.imagereplication.FAILED_SHARE_NOT_REACHABLE",new Object[] { imageLocation }));
				replicationDO.updateRow(replicationRow);
			}
			SyMUtil.getPersistence().update(replicationDO);
			// The array is created once and never cleared, so each remote office's JSON built in
			// the loop below also carries every entry added on earlier iterations.
			JSONArray imageReplicationJSONArray = new JSONArray();
			// Second pass: rows still at -3 (those not reset to 0 above) get a replication JSON
			// sent to their branch office and are moved to -1 with a "yet to start" remark.
			replicationDO = this.getImageReplicationStorageDO(
					new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), (Object) (-3), 0));
			if (replicationDO == null) {
				return;
			}
			replicationRows = replicationDO.getRows("ImageReplicationDetails");
			while (replicationRows.hasNext()) {
				JSONObject imageReplicationJSON = null;
				Row replicationRow = replicationRows.next();
				Row roRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel",new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
				Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),replicationRow.get("IMAGE_ID"),0);
				DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
				Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
				Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
				// Replication type 2 is treated as on-demand; the cast assumes the column value is
				// an Integer.
				boolean isOnDemand = (int) replicationRow.get("REPLICATION_TYPE") == 2;
				imageReplicationJSON = this.constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, 1);
				imageReplicationJSONArray.put((Object) imageReplicationJSON);
				this.getContentLengthForHTTPRepositories(imageReplicationJSONArray);
				this.generateImageReplicationJSON((Long) roRelRow.get("BRANCH_OFFICE_ID"), imageReplicationJSONArray,isOnDemand);
				replicationRow.set("REPLICATION_STATUS", -1);
				replicationRow.set("REMARKS",I18N.getMsg("osd.ro.imagereplication.YET_TO_START", new Object[0]));
				replicationDO.updateRow(replicationRow);
			}
			SyMUtil.getPersistence().update(replicationDO);
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING,"Exception occurred while generating replication JSON for restart marked Image replications...", e);
		}
	}

	/**
	 * Sets HTTP status 0 on the given repositories, then moves every repository currently at
	 * status 2 to status 1. The order matters: running the second step first would leave
	 * repositories at 2.
	 */
	public void markRestartRequiredShareRepositories(final String[] notAccessibleRepoNames) {
		try {
			OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(notAccessibleRepoNames, 0);
			DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"),(Object) 2, 0));
			List shareRepoNames = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),"SHARE_REPOSITORY_NAME");			
			OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(shareRepoNames.toArray(), 1);
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING,"Exception occurred while updating HTTP status of Share repositories...", e);
		}
	}

	public void invokeReplicationPolicyModification(final Long policyID) throws Exception {
		try {
			Criteria policyCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"),(Object) policyID, 0);
			// The current time in milliseconds becomes the new policy version, so each call yields
			// a value that differs from the last one for every remote office tied to this policy.
			this.modifyOSDROConfigForAllRO(policyCriteria, "ReplicationPolicyVersion",(Object) String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING,"Exception occurred while modifying Policy version for Remote Office...", e);
		}
	}

	public String getServerRestartRequiredImages() {
		String images = "";
		try {
			Criteria serverRestartRequiredImages = new Criteria(Column.getColumn("ImageReplicationDetails","REPLICATION_STATUS"), Integer.valueOf(-3),
					0);
			DataObject replicationDO = this.getImageReplicationDO(serverRestartRequiredImages);
			if (!replicationDO.isEmpty()) {
				for (Iterator<Row> imagesIterator = replicationDO.getRows("ImageDetails"); imagesIterator.hasNext();) {
					Row imageRow = imagesIterator.next();
					// Builds a string like "img1&nbsp;,img2&nbsp;" from images whose replication
					// status is -3; an empty string when there are none or the lookup fails.
					images = images + imageRow.get("IMAGE_NAME") + "&nbsp;,";
				}
			}
			// Strips only the trailing comma, so the last name keeps its "&nbsp;" suffix.
			if (images.endsWith(",")) {
				images = images.substring(0, images.length() - 1);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING,"Exception in getting Server restart required image replications",ex);
		}
		return images;
	}
	
	/**
	 * Deletes every share repository linked to the remote office, then its client data directory.
	 * The first failure stops the rest and is rethrown, so some repositories may already be gone.
	 */
	public void deleteRemoteOffice(final Long remoteOfficeID) throws Exception {
		try {
			DataObject shareRepoDO = this.getShareRepoDOForRO(remoteOfficeID);
			if (!shareRepoDO.isEmpty()) {
				Iterator<Row> rowItr = shareRepoDO.getRows("ShareRepoToBranchOfficeRel");
				while (rowItr.hasNext()) {
					Row row = rowItr.next();
					Long shareRepoID = Long.parseLong(row.get("SHARE_REPOSITORY_ID").toString());
					// Passing false is a behavior switch of deleteShareRepository; its meaning is
					// defined there.
					OSDShareRepository.getInstance().deleteShareRepository(shareRepoID, remoteOfficeID, false);
				}
			}
			String remoteOfficeDirectoryPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(remoteOfficeDirectoryPath)) {
				ApiFactoryProvider.getFileAccessAPI().deleteDirectory(remoteOfficeDirectoryPath);
			}			
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING,"Exception in deleting OSD remote office {0}, ex {1}", new Object[] { remoteOfficeID, ex });
			throw ex;
		}
	}
	/**
	 * Statuses -1, 2, -3 and -4 count as running. On a data access error the list returned is
	 * empty, not null.
	 */
	public List getImageListForRunningImageReplications() {
		List replicationRunningImageList = new ArrayList();
		try {
			Criteria runningReplicationsCriteria = new Criteria(
					Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[] { -1, 2, -3, -4 },
					8);
			DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails",
					runningReplicationsCriteria);
			if (!replicationDO.isEmpty()) {
				replicationRunningImageList = DBUtil.getColumnValuesAsList(replicationDO.getRows("ImageReplicationDetails"), "IMAGE_ID");
			}
		} catch (DataAccessException e) {
			this.osdLogger.log(Level.WARNING, "Exception occurred in getImageListForRunningImageReplications", e);
		}
		return replicationRunningImageList;
	}
	public ArrayList<Long> getOSDRemoteOfficeList(Long customerID) {
		ArrayList<Long> remoteOffices=new ArrayList<>();
		try {
			Criteria customerCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"),customerID, 0);
			DataObject remoteOfficeDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDO(customerCriteria);
			if (!remoteOfficeDO.isEmpty()) {
				Iterator<Row> rowItr = remoteOfficeDO.getRows("BranchOfficeDetails");
				while (rowItr.hasNext()) {
					Row row = rowItr.next();
					Long remoteOfficeID = (Long) row.get("BRANCH_OFFICE_ID");
					remoteOffices.add(remoteOfficeID);
				}
			}
		} catch (Exception ex) {
			// The exception is not passed to the logger, so the cause is lost; the list gathered
			// so far is still returned.
			this.osdLogger.log(Level.WARNING, "Exception in getting OSD Remote Office List...");
		}
		return remoteOffices;
	}
	/**
	 * The local office writes MSTInfo.json at the root of the customer's client data directory;
	 * any other office writes it under remoteOffice/<id>. The old file is deleted first, so if the
	 * build fails partway, no file remains and an empty string is returned.
	 */
	public String generateMSTInfoJSON(Long remoteOfficeID, String agentInstallType,Long customerId) {
		String mstInfoJSON = "";
		try {
			this.osdLogger.log(Level.INFO, "Generating MSTInfo json for Remote Office : "+remoteOfficeID);
			String osdMSTInfoDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerId);
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)){
				osdMSTInfoDir=osdMSTInfoDir+File.separator+"remoteOffice"+File.separator+remoteOfficeID;
			}
			String osdMSTInfoFile = osdMSTInfoDir + File.separator + "MSTInfo.json";
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			if (fileAccessAPI.isFileExists(osdMSTInfoFile)) {
				fileAccessAPI.deleteFile(osdMSTInfoFile);
				this.osdLogger.log(Level.INFO, "Deleting the existing  MST Info File");
			}
			HashMap<String, Object> serverHash = OSDUtil.getInstance().getServerDetailsHash();
			Hashtable mstProperties = OSDAgentUtil.getInstance().getMSTProperties(serverHash, agentInstallType, remoteOfficeID,customerId);
			
			Map imageCreatedStatus = new ImagingService().getImageCreationStatus(null);
			// True only on an evaluation license when no image has been created successfully; a
			// missing key counts as not created.
			boolean isNoImageCreatedEvaluator = (!imageCreatedStatus.containsKey("isImageCreatedSuccessfully") || !(Boolean)imageCreatedStatus.get("isImageCreatedSuccessfully")) && LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense();
			Object isEnableHttpStatus = OSDUtil.getInstance().getOSDParameter("ENABLE_HTTP_STATUS");
			mstProperties.put("IS_NO_IMAGE_CREATED_EVALUATOR", isNoImageCreatedEvaluator);
			// A missing parameter means false; any other value is read with Boolean.parseBoolean,
			// so only a case-insensitive "true" turns it on.
			mstProperties.put("IS_ENABLE_HTTP_STATUS", isEnableHttpStatus != null && Boolean.parseBoolean(isEnableHttpStatus.toString()));
			
			mstInfoJSON = new JSONObject((Map) mstProperties).toString();
			OSDUtil.getInstance().writeJSONToFile(osdMSTInfoDir, "MSTInfo.json", mstInfoJSON);
			// Only the local office bumps the shared replication version; remote office files are
			// written without touching it.
			if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
				modifyOSDReplicationJSON("MSTInfoVersion",customerId);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in generating MST Info JSON...", ex);
		}
		return mstInfoJSON;
	}
	/**
	 * Reads OSDReplication.json if present, otherwise starts from an empty object, and sets the
	 * given key to the current time, leaving the other keys unchanged.
	 */
	public void modifyOSDReplicationJSON(String key,Long customerId) {
		try {
			String osdReplicationDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerId);	
			String osdReplicationFilePath = osdReplicationDir + File.separator  + "OSDReplication.json";
			JSONObject replicationInfoJSON = new JSONObject();
			if(ApiFactoryProvider.getFileAccessAPI().isFileExists(osdReplicationFilePath)){
				replicationInfoJSON = OSDUtil.getInstance().getJSONFromFile(osdReplicationFilePath);
			}
			replicationInfoJSON.put(key, System.currentTimeMillis());
			OSDUtil.getInstance().writeJSONToFile(osdReplicationDir, "OSDReplication.json", replicationInfoJSON.toString());
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in modifying OSD Replication info Json...", ex);
		}
	}
	public void generateImagingDependentFiles(Long customerID) {
		try {
			this.osdLogger.log(Level.INFO, "Generating Remote Office Imaging dependency files...");
			// Regenerates the local office MST file first, then bumps the config and agent
			// versions, so readers that watch the versions find the new file already written.
			generateMSTInfoJSON(OSDConstants.LOCAL_OFFICE, "remoteOffice",customerID);
			modifyOSDReplicationJSON("OSDConfigVersion",customerID);
			modifyOSDReplicationJSON("AgentReplicationVersion",customerID);
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in generating imaging dependency files for remote office...",ex);
		}
	}
	public void generateMSTforROs(final Long customerID) {
		try {
			ArrayList<Long> remoteOffices = OSDRemoteOfficeUtil.getInstance().getOSDRemoteOfficeList(customerID);
			for (Long remoteOffice : remoteOffices) {
				OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOffice,"remoteOffice",customerID);
			}
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING, "Exception while generating MST for all ROs: ", e);
		}
	}

	public void generateAgentInstallReqJSON(JSONArray computerDetails, Long remoteOfficeID, Long customerID) {
		try {
			String remoteOfficeDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator
					+ "remoteOffice" + File.separator + remoteOfficeID;
			String agentInstallReqFilePath = remoteOfficeDir + File.separator + "AgentinstallRequest.json";
			JSONObject agentInstallRequests = new JSONObject();
			JSONArray computers = new JSONArray();
			// Appends to any existing request list instead of replacing it; a file without an
			// "AgentInstallRequest" array makes getJSONArray throw, and the method only logs that
			// error.
			if (new File(agentInstallReqFilePath).exists()) {
				agentInstallRequests = OSDUtil.getInstance().getJSONFromFile(agentInstallReqFilePath);
				computers = agentInstallRequests.getJSONArray("AgentInstallRequest");
			}
			for (int i = 0; i < computerDetails.length(); i++) {
				computers.put(computerDetails.getJSONObject(i));
			}
			agentInstallRequests.put("AgentInstallRequest", computers);
			OSDUtil.getInstance().writeJSONToFile(remoteOfficeDir, "AgentinstallRequest.json",
					agentInstallRequests.toString());
			modifyROConfigJSON(remoteOfficeID, "AgentInstallRequestVersion", System.currentTimeMillis());
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in generating Agent install request JSON...", ex);
		}
	}

	public void installAgent(String computerName, String domainName, String primaryIP, String secondaryIP, String fqdn,
			Long credentialID, Long remoteOffice, String agentInstallType) {
		try {
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"),
					credentialID, 0);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			Long customerID = getCustomerFromBranchOfficeDetails(remoteOffice);
			// Does nothing when the credential has no managed domain or no credential details were
			// returned; the caller gets no signal either way.
			if (!domainDO.isEmpty() && credentialDetails != null) {
				Long resourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName, customerID);
				JSONObject machineDetails = new JSONObject();
				machineDetails.put("COMPUTER_NAME", (Object) computerName);
				machineDetails.put("IP_ADDRESS", (Object) primaryIP);
				machineDetails.put("DOMAIN_NAME",
						(Object) domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
				machineDetails.put("NAME", (Object) credentialDetails[0]);
				machineDetails.put("DESCRIPTION", (Object) credentialDetails[1]);
				// Index 2 of the credential details must be numeric; otherwise Integer.valueOf
				// throws and the install request is not written.
				machineDetails.put("ENC_TYPE", (Object) Integer.valueOf(credentialDetails[2]));
				machineDetails.put("FQDN", (Object) fqdn);
				machineDetails.put("OSD_RESOURCE_ID", (Object) resourceID);
				machineDetails.put("AGENTINSTALLSTATUS", (Object) agentInstallType);
				machineDetails.put("TIMESTAMP", System.currentTimeMillis());
				// Removes any earlier request for this resource before appending the new one, so a
				// computer appears only once in the request file.
				this.removeComputerFromAgentInstallReqJSON(resourceID, remoteOffice, customerID);
				JSONObject computer = new JSONObject();
				computer.put("MachineDetails", (Object) machineDetails);
				JSONArray computers = new JSONArray();
				computers.put((Object) computer);
				this.generateAgentInstallReqJSON(computers, remoteOffice, customerID);
				this.sendOnDemandRequestToRO(remoteOffice);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in installing agent in remote office...", ex);
		}
	}
	
	private void processImageRepositoryStatus(int status, Hashtable<String, Object> roStatusHash) throws Exception {
		try {
			Long shareRepositoryID = (Long) roStatusHash.get("SHARE_REPOSITORY_ID");
			DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);
			if (!shareRepoDO.isEmpty()) {
				Row row = shareRepoDO.getFirstRow("ShareRepository");
				row.set("REPOSITORY_FREE_SIZE", roStatusHash.get("REPOSITORY_FREE_SIZE"));
				row.set("LAST_UPDATE_TIME", System.currentTimeMillis());
				// A status of exactly 1 marks the share as available; any other value marks it
				// unavailable.
				row.set("IS_SHARE_AVAILABLE", (Object) (status == 1));
				shareRepoDO.updateRow(row);
				SyMUtil.getPersistence().update(shareRepoDO);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in processing image repository validation status...", ex);
			throw ex;
		}
	}
}
