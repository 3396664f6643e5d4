package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.sql.Connection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDriverLibraryUtil {

	private static OSDDriverLibraryUtil osdDriverLibraryUtil = null;
	RepositoryService repositoryService = new RepositoryService();
	private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized OSDDriverLibraryUtil getInstance() {
		if (osdDriverLibraryUtil == null) {
			osdDriverLibraryUtil = new OSDDriverLibraryUtil();
		}
		return osdDriverLibraryUtil;
	}

	public DataObject getCurrentShareDOForRO(Long remoteOfficeID) throws Exception {
		// -1 means no library is assigned to the office, and the caller gets null.
		Long shareRepoID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
		if (shareRepoID == -1) {
			return null;
		}
		return OSDShareRepository.getInstance().getShareRepositoryDO(shareRepoID);
	}

	public int getDriverCount(long shareRepositoryID) throws Exception {
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SelectQuery driverCountQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
			// Counts distinct drivers, so a driver mapped to several hardware IDs or OS versions
			// counts once.
			driverCountQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID").distinct().count());
			driverCountQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepositoryID, 0));
			connection = relationalAPI.getConnection();
			DataSet ds = relationalAPI.executeQuery(driverCountQuery, connection);
			int driverCount = 0;
			// The aggregate yields one row; a null count leaves the result at 0.
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					driverCount = (int) value;
				}
			}
			ds.close();
			return driverCount;
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception in getDriverCount", e);
			throw e;
		} finally {
			// The connection is closed whether the query succeeded or threw.
			if (connection != null) {
				connection.close();
			}
		}
	}

	public void addShareDetailsToJSONObject(Long shareRepoID, String sharePath, long credentialID, JSONObject storageDetails, boolean encryptPassword, String ipAddress, String fqdn, String lastAccess) throws Exception {
		try {
			storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("SAVE_LOCATION", sharePath);
			storageDetails.put("IP_ADDRESS", ipAddress);
			storageDetails.put("FQDN", fqdn);
			// LAST_ACCESS arrives as a string and must parse as an int, or a NumberFormatException
			// is logged and rethrown.
			storageDetails.put("LAST_ACCESS", Integer.parseInt(lastAccess));
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			// Host part of the UNC share path
			String computerName = "";
			// The host is the text after the leading double backslash, up to the next backslash if
			// there is one, e.g. a path of the form \\host\share gives host, and \\host alone
			// gives host.
			if (sharePath.indexOf("\\", 2) == -1) {
				computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
			} else {
				computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
			}
			storageDetails.put("ID", credentialID);
			// Throws if no managed domain is linked to this credential.
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", computerName);
			storageDetails.put("NAME", credentialDetails[0]);
			// When encryptPassword is true the stored value is passed on as is; otherwise it is
			// decrypted using the type held in credentialDetails[2], which is also sent as
			// ENC_TYPE.
			if (encryptPassword) {
				storageDetails.put("DESCRIPTION", credentialDetails[1]);
			} else {
				storageDetails.put("DESCRIPTION", ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.valueOf(Integer.parseInt(credentialDetails[2]))));
			}
			storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in addShareDetailsToJSONObject() getting details of share");
			throw e;
		}
	}

	public JSONObject getStorageDetailsAsJSON(Long remoteOfficeID) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject storageDetails = new JSONObject();
			// Returns an empty object, with no STORAGE_DETAILS key, when the office has no library
			// or its share row is missing.
			DataObject shareRepositoryDO = getInstance().getCurrentShareDOForRO(remoteOfficeID);
			if (shareRepositoryDO != null && !shareRepositoryDO.isEmpty()) {
				Long shareRepoID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_REPOSITORY_ID");
				Long credentialID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_CREDENTIAL_ID");
				String lastAccess = shareRepositoryDO.getFirstRow("ShareRepository").get("LAST_ACCESS").toString();
				// Passes true so the credential stays encrypted in the result.
				getInstance().addShareDetailsToJSONObject(shareRepoID, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION"), credentialID, storageDetails, true, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("IP_ADDRESS"), (String) shareRepositoryDO.getFirstRow("ShareRepository").get("FQDN"), lastAccess);
				storageDetails.put("SAVE_LOCATION", storageDetails.get("SAVE_LOCATION"));
				jsonObject.put("STORAGE_DETAILS", (Object) storageDetails);
			}
			return jsonObject;
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in getStorageDetailsAsJSON() while retrieving Details", e);
			throw e;
		}
	}

	public JSONObject getStorageDetailsAsJSON(long shareID, boolean encryptPassword) throws Exception {
		JSONObject storageDetails = new JSONObject();
		try {
			DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareID);
			// When the share is not found an empty object is returned.
			if (shareRepositoryDO != null && !shareRepositoryDO.isEmpty()) {
				Long shareRepoID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_REPOSITORY_ID");
				Long credentialID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_CREDENTIAL_ID");
				Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
				DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
				String lastAccess = shareRepositoryDO.getFirstRow("ShareRepository").get("LAST_ACCESS").toString();
				getInstance().addShareDetailsToJSONObject(shareRepoID, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION"), credentialID, storageDetails, encryptPassword, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("IP_ADDRESS"), (String) shareRepositoryDO.getFirstRow("ShareRepository").get("FQDN"), lastAccess);
				// The domain found through the credential gives the resource ID used to read its
				// IS_AD_DOMAIN flag.
				String resourceID = domainDO.getFirstValue("Resource", "RESOURCE_ID").toString();
				DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceID, 0));
				boolean isAD = Boolean.parseBoolean(managedDomainDO.getFirstRow("ManagedDomain").get("IS_AD_DOMAIN").toString());
				storageDetails.put("IS_AD_DOMAIN", isAD);
			}
			return storageDetails;
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in getStorageDetailsAsJSON() while retrieving Details", e);
			throw e;
		}
	}

	public void sendMissingDriversToAgent(JSONObject driverDetails) throws Exception {
		try {
			JSONObject serverResponse = new JSONObject();
			JSONObject jsonToAgent = new JSONObject();
			JSONArray driverScanDetails = new JSONArray();
			Long remoteOfficeID = Long.valueOf(driverDetails.get("REMOTE_OFFICE_ID").toString());
			Long clientID = Long.parseLong(driverDetails.get("CLIENT_ID").toString());
			if (OSDDriverLibrary.getInstance().isDriverLibraryConfiguredForRO(remoteOfficeID)) {
				DataObject driverLibraryDO = getCurrentShareDOForRO(remoteOfficeID);
				if (driverLibraryDO != null && !driverLibraryDO.isEmpty()) {
					// Work is done only when the current library's branch office row is this
					// office; otherwise nothing is sent to the agent.
					if (Long.parseLong(driverLibraryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString()) == remoteOfficeID) {
						SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
						query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] { "HARDWARE_ID" }, new String[] { "HARDWARE_ID_LIST_ID" }, 2));
						query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] { "TARGET_OS_ID" }, new String[] { "TARGET_OS_VERSION_ID" }, 2));
						query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
						query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
						query.addSelectColumn(new Column("HardwareIDList", "HARDWARE_ID"));
						query.addSelectColumn(new Column("TargetOSVersion", "*"));
						Object object = driverDetails.get("DRIVER_SCAN_DETAILS");
						// A JSON null for DRIVER_SCAN_DETAILS becomes an empty list; a missing key
						// throws from get.
						driverScanDetails = (JSONObject.NULL.equals(object))?new JSONArray() :(JSONArray) driverDetails.get("DRIVER_SCAN_DETAILS");
						boolean existsInDB = true;
						Criteria branchOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
						osdDriverLogger.log(Level.INFO, "Length of the driver details {0}", driverScanDetails.length());
						// Drop scan entries whose hardware IDs are all already in this office's library
						for (int driverScanIndex = 0; driverScanIndex < driverScanDetails.length(); driverScanIndex++) {
							JSONObject driverJSONObject = (JSONObject) driverScanDetails.get(driverScanIndex);
							JSONArray driverInfo = (JSONArray) driverJSONObject.get("DRIVER_INFO");
							for (int driverInfoIndex = 0; driverInfoIndex < driverInfo.length(); driverInfoIndex++) {
								JSONObject jsonObject = (JSONObject) driverInfo.get(driverInfoIndex);
								Criteria OSCriteria = getCriteriaForOS(jsonObject);
								JSONArray hardwareIDList = jsonObject.getJSONArray("HARDWARE_ID_LIST");
								// Reset per DRIVER_INFO item; the first item with a hardware ID
								// missing from the library ends the search and keeps the whole
								// scan entry.
								existsInDB = true;
								for (int hardwareIDIndex = 0; hardwareIDIndex < hardwareIDList.length(); hardwareIDIndex++) {
									// Each hardware ID is checked alone against this office's
									// library, together with the item's OS criteria.
									Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.get(hardwareIDIndex), 0).and(branchOfficeCriteria);
									query.setCriteria(hardwareIDCriteria.and(OSCriteria));
									if (SyMUtil.getPersistence().get(query).isEmpty()) {
										existsInDB = false;
										break;
									}
								}
								if (!existsInDB) {
									break;
								}
							}
							if (existsInDB) {
								// Removing shifts later entries down one place, so the index steps
								// back to visit the entry that moved into this slot.
								driverScanDetails.remove(driverScanIndex);
								driverScanIndex--;
							}
						}
						osdDriverLogger.log(Level.INFO, "Length of the driver details after process {0}", driverScanDetails.length());
						if (driverScanDetails.length() == 0) {
							long osdResourceID = -1L;
							// Without both name keys the resource ID stays -1 and the mapping
							// below is skipped.
							if (driverDetails.has("COMPUTER_NAME") && driverDetails.has("COMPUTER_DOMAIN_NAME")) {
								osdResourceID = OSDUtil.getInstance().getOSDResourceID(driverDetails.getString("COMPUTER_NAME"), driverDetails.getString("COMPUTER_DOMAIN_NAME"), CustomerInfoUtil.getInstance().getCustomerId());
							}
							String collectionType = driverDetails.get("DRIVER_COLLECTION_TYPE").toString();
							String dcResourceID = driverDetails.get("DC_RESOURCE_ID").toString();
							// Collection type 1 with nothing missing counts as a skipped
							// collection, and the OSD resource is mapped to the DC resource when
							// both IDs are known and the DC ID is not 0.
							if (collectionType != null && Integer.parseInt(collectionType) == 1) {
								OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_SKIPPED", (Boolean) remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE));
								if (osdResourceID != -1L && dcResourceID != null && Integer.parseInt(dcResourceID) != 0) {
									DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, Integer.parseInt(dcResourceID), 1);
								}
							}
						}
						// The filtered list replaces the incoming DRIVER_SCAN_DETAILS; every other
						// key from the agent is copied back unchanged.
						jsonToAgent.put("DRIVER_SCAN_DETAILS", (Object) driverScanDetails);
						Iterator<String> keys = driverDetails.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("DRIVER_SCAN_DETAILS")) {
								jsonToAgent.put(key, driverDetails.get(key));
							}
						}
						// Storage details go out only when drivers are still missing; otherwise an
						// empty object is sent.
						if (driverScanDetails.length() != 0) {
							jsonToAgent.put("STORAGE_DETAILS", getInstance().getStorageDetailsAsJSON(remoteOfficeID).get("STORAGE_DETAILS"));
						} else {
							jsonToAgent.put("STORAGE_DETAILS", new JSONObject());
						}
						serverResponse.put("ServerDBResponse", (Object) jsonToAgent);
						OSDAgentUtil.getInstance().sendDataToAgent(clientID, serverResponse.toString(), "OSD", false);
					}
				}
			} else {
				osdDriverLogger.log(Level.INFO, "Driver Library is not configured for the remote office : {0}", remoteOfficeID);
			}
			// Runs for every path, including an unconfigured library, where driverScanDetails is
			// still empty, so the uninstall request goes out unless imaging or a USMT backup is
			// running on this client.
			if (driverScanDetails.length() == 0 && !OSDImagingUtil.getInstance().isImagingProgressInResource(clientID) && !OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(clientID)) {
				OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
			}
		} catch (Exception ex) {
			osdDriverLogger.log(Level.WARNING, "Exception in sendMissingDriversToAgent() while processing Data sent from Agent :", ex);
			throw ex;
		}
	}

	/**
	 * Every field is matched for equality, so an OS row matches only if its version range bounds,
	 * product type and suite mask all equal the agent's values exactly.
	 */
	public Criteria getCriteriaForOS(JSONObject osDetails) throws Exception {
		Criteria OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), osDetails.get("PROCESSOR_ARCHITECTURE"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), osDetails.get("MAJOR_VERSION_FROM"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), osDetails.get("MINOR_VERSION_FROM"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), osDetails.get("BUILD_NUMBER_FROM"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), osDetails.get("MAJOR_VERSION_TO"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), osDetails.get("MINOR_VERSION_TO"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), osDetails.get("BUILD_NUMBER_TO"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), osDetails.get("PRODUCT_TYPE"), 0);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "SUITE_MASK"), osDetails.get("SUITE_MASK"), 0);
		return OSCriteria;
	}
}
