/*
 * Keeps a database library of collected device drivers and uses it to serve drivers to deployment
 * agents. Scan results flow from sendMissingDriversToAgent, which drops entries already stored for
 * the agent's office, to driverCopyStatusFromAgent and updateDriversInDB, which insert or reuse
 * rows through addOrGetDB and addOrGetID. On deployment, sendDriversListToAgent picks a path from
 * customer parameters and repository status, and frameAndSendDriversToAgent matches each device's
 * hardware and compatible IDs against library rows filtered by getCriteriaFromMachineSettings.
 * Device and INF state for a deployment lives in one in-memory DataObject that helper methods
 * change and a single persistence update writes back; processDriverInstallationStatus later
 * revisits the same tables.
 */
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
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.server.constants.OSDMETrackConstants;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class OSDDriverLibraryUtil {

	/**
	 * Lazily created shared instance. Methods throughout the class call getInstance() on
	 * themselves and mix it freely with this, which only gives the same result because this field
	 * holds the single instance.
	 */
	private static OSDDriverLibraryUtil osdDriverLibraryUtil = null;
	/**
	 * One RepositoryService per instance, used for manual driver repository status and for
	 * starting repository scans. updateDriverScanDetailsInDB creates its own separate
	 * RepositoryService for share path lookup instead of using this field.
	 */
	RepositoryService repositoryService = new RepositoryService();
	/**
	 * The logger is fetched by name, so every class that asks for "OSDDriverLogger" writes to the
	 * same log.
	 */
	private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

	/**
	 * The method is synchronized, so two threads making the first call cannot each build an
	 * instance. Every call takes the lock, including calls made after the instance exists.
	 */
	public static synchronized OSDDriverLibraryUtil getInstance() {
		if (osdDriverLibraryUtil == null) {
			osdDriverLibraryUtil = new OSDDriverLibraryUtil();
		}
		return osdDriverLibraryUtil;
	}

	/**
	 * Returns the ShareRepository DataObject of the office's current driver library, or null when
	 * OSDDriverLibrary reports no library. Callers check for both null and an empty DataObject
	 * before reading rows.
	 */
	public DataObject getCurrentShareDOForRO(Long remoteOfficeID) throws Exception {
		Long shareRepoID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
		// -1 is the sentinel meaning no library is configured for the office. The Long is unboxed
		// for this comparison.
		if (shareRepoID == -1) {
			return null;
		}
		return OSDShareRepository.getInstance().getShareRepositoryDO(shareRepoID);
	}

	/**
	 * Counts the distinct drivers mapped into one library. If driver 5 is mapped to three hardware
	 * IDs and driver 7 to one, the result is 2. The count is 0 when the library has no mappings.
	 */
	public int getDriverCount(long shareRepositoryID) throws Exception {
		Connection connection = null;
		try {
			RelationalAPI relationalAPI = RelationalAPI.getInstance();
			SelectQuery driverCountQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
			// COUNT(DISTINCT DRIVER_DETAILS_ID) over HardwareTargetOSMapping. One driver is mapped
			// once per hardware ID and target OS, so a plain count would report mappings rather
			// than drivers.
			driverCountQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID").distinct().count());
			driverCountQuery.setCriteria(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepositoryID, QueryConstants.EQUAL));
			connection = relationalAPI.getConnection();
			DataSet ds = relationalAPI.executeQuery(driverCountQuery, connection);
			int driverCount = 0;
			// The aggregate query returns a single row. The loop keeps that value, and driverCount
			// stays 0 if the row is absent or its value is null.
			while (ds.next()) {
				Object value = ds.getValue(1);
				if (value != null) {
					driverCount = (int) value;
				}
			}
			// The DataSet is closed before returning. The connection is closed in finally, so it
			// is released whether the query succeeds or throws; exceptions are logged with their
			// stack and rethrown.
			ds.close();
			return driverCount;
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception in getDriverCount", e);
			throw e;
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}

	/**
	 * Fills the caller's storageDetails object in place with share location, host, credential
	 * name, secret and domain. No new object is returned, so the caller owns the JSON and may add
	 * more keys later, as both getStorageDetailsAsJSON overloads do.
	 */
	public void addShareDetailsToJSONObject(Long shareRepoID, String sharePath, long credentialID, JSONObject storageDetails, boolean encryptPassword, String ipAddress, String fqdn, String lastAccess) throws Exception {
		try {
			storageDetails.put("SHARE_REPOSITORY_ID", shareRepoID);
			// Every share described here is reported with STORAGE_TYPE 1, whatever the repository
			// row says.
			storageDetails.put("STORAGE_TYPE", 1);
			storageDetails.put("SAVE_LOCATION", sharePath);
			storageDetails.put("IP_ADDRESS", ipAddress);
			storageDetails.put("FQDN", fqdn);
			// lastAccess arrives as a string taken from the repository row. A non-numeric value
			// throws NumberFormatException, which the catch logs and rethrows.
			storageDetails.put("LAST_ACCESS", Integer.parseInt(lastAccess));
			// credentialDetails is read by index: 0 is sent as NAME, 1 is the stored secret, and 2
			// is the encryption type used both to decrypt and as ENC_TYPE.
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
			// The domain comes from the ManagedDomainCredentialRel link for the same credential.
			// Only the DOMAIN_NETBIOS_NAME of the first Resource row is used.
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			// Host part of the UNC share path
			String computerName = "";
			// Extracts the host from a UNC path, which is expected to start with two backslashes.
			// For \\srv01\drivers\x, the search from index 2 finds the backslash at index 7, so
			// substring(2, 7) gives "srv01". For \\srv01 alone, there is no later backslash and
			// everything after the leading pair is taken.
			if (sharePath.indexOf("\\", 2) == -1) {
				computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
			} else {
				computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2, sharePath.indexOf("\\", 2));
			}
			storageDetails.put("ID", credentialID);
			storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
			storageDetails.put("COMPUTER_NAME", computerName);
			storageDetails.put("NAME", credentialDetails[0]);
			// With encryptPassword true, the stored encrypted secret is passed through unchanged.
			// With false, it is decrypted with the encryption type from credentialDetails[2], so
			// the caller receives the plain secret.
			if (encryptPassword) {
				storageDetails.put("DESCRIPTION", credentialDetails[1]);
			} else {
				storageDetails.put("DESCRIPTION", ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.valueOf(Integer.parseInt(credentialDetails[2]))));
			}
			// ENC_TYPE is written on both paths. In the decrypted case it still reports the stored
			// encryption type, not the form actually placed in DESCRIPTION.
			storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
		} catch (Exception e) {
			// This log line carries no exception object. The cause reaches the caller only through
			// the rethrow.
			osdDriverLogger.log(Level.WARNING, "Exception in addShareDetailsToJSONObject() getting details of share");
			throw e;
		}
	}

	/**
	 * Office-based variant. It returns a wrapper {"STORAGE_DETAILS": {...}} when the office has a
	 * current library, or an empty object otherwise. The secret is always left encrypted.
	 * sendMissingDriversToAgent reads the wrapped value back out.
	 */
	public JSONObject getStorageDetailsAsJSON(Long remoteOfficeID) throws Exception {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject storageDetails = new JSONObject();
			DataObject shareRepositoryDO = getInstance().getCurrentShareDOForRO(remoteOfficeID);
			if (shareRepositoryDO != null && !shareRepositoryDO.isEmpty()) {
				// Every value is read from the first ShareRepository row, so the DataObject is
				// expected to describe one repository.
				Long shareRepoID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_REPOSITORY_ID");
				Long credentialID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_CREDENTIAL_ID");
				String lastAccess = shareRepositoryDO.getFirstRow("ShareRepository").get("LAST_ACCESS").toString();
				getInstance().addShareDetailsToJSONObject(shareRepoID, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION"), credentialID, storageDetails, true, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("IP_ADDRESS"), (String) shareRepositoryDO.getFirstRow("ShareRepository").get("FQDN"), lastAccess);
				storageDetails.put("SAVE_LOCATION", storageDetails.get("SAVE_LOCATION"));
				jsonObject.put("STORAGE_DETAILS", storageDetails);
			}
			return jsonObject;
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in getStorageDetailsAsJSON() while retrieving Details", e);
			throw e;
		}
	}

	/**
	 * Share-ID variant. It returns the flat storage object with no wrapper, lets the caller choose
	 * whether the secret is decrypted, and adds IS_AD_DOMAIN. An unknown share ID yields an empty
	 * object. addOrUpdateDrivers calls this with true and caches the result per library.
	 */
	public JSONObject getStorageDetailsAsJSON(long shareID, boolean encryptPassword) throws Exception {
		JSONObject storageDetails = new JSONObject();
		try {
			DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareID);
			if (shareRepositoryDO != null && !shareRepositoryDO.isEmpty()) {
				Long shareRepoID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_REPOSITORY_ID");
				Long credentialID = (Long) shareRepositoryDO.getFirstRow("ShareRepository").get("SHARE_CREDENTIAL_ID");
				Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
				// The domain is resolved twice. First the credential link gives the domain's
				// RESOURCE_ID. Then ManagedDomain is queried by that ID to read IS_AD_DOMAIN,
				// which addShareDetailsToJSONObject does not supply.
				DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
				String lastAccess = shareRepositoryDO.getFirstRow("ShareRepository").get("LAST_ACCESS").toString();
				getInstance().addShareDetailsToJSONObject(shareRepoID, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION"), credentialID, storageDetails, encryptPassword, (String) shareRepositoryDO.getFirstRow("ShareRepository").get("IP_ADDRESS"), (String) shareRepositoryDO.getFirstRow("ShareRepository").get("FQDN"), lastAccess);
				String resourceID = domainDO.getFirstValue("Resource", "RESOURCE_ID").toString();
				DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
				// IS_AD_DOMAIN is read as text and parsed, so only the value "true", in any letter
				// case, gives true.
				boolean isAD = Boolean.parseBoolean(managedDomainDO.getFirstRow("ManagedDomain").get("IS_AD_DOMAIN").toString());
				storageDetails.put("IS_AD_DOMAIN", isAD);
			}
			return storageDetails;
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in getStorageDetailsAsJSON() while retrieving Details", e);
			throw e;
		}
	}

	/**
	 * Handles a scan report from a collection agent. It removes scan entries whose hardware IDs
	 * all exist in the office's library for the same target OS, then replies with what is left
	 * plus the share to copy into. When nothing is left and the client is not busy, the agent is
	 * asked to uninstall.
	 */
	public void sendMissingDriversToAgent(JSONObject driverDetails) throws Exception {
		try {
			JSONObject serverResponse = new JSONObject();
			JSONObject jsonToAgent = new JSONObject();
			JSONArray driverScanDetails = new JSONArray();
			// REMOTE_OFFICE_ID and CLIENT_ID are required. A missing key throws from org.json, and
			// the exception is logged and rethrown.
			Long remoteOfficeID = Long.valueOf(driverDetails.get("REMOTE_OFFICE_ID").toString());
			Long clientID = Long.parseLong(driverDetails.get("CLIENT_ID").toString());
			// When no library is configured, nothing is sent. driverScanDetails is then still the
			// empty array created above, so the uninstall check at the end still runs.
			if (OSDDriverLibrary.getInstance().isDriverLibraryConfiguredForRO(remoteOfficeID)) {
				DataObject driverLibraryDO = getCurrentShareDOForRO(remoteOfficeID);
				if (driverLibraryDO != null && !driverLibraryDO.isEmpty()) {
					// A reply is sent only when the library's branch office equals the requesting
					// office. On a mismatch nothing is sent, and the empty driverScanDetails again
					// leads to the uninstall check.
					if (Long.parseLong(driverLibraryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString()) == remoteOfficeID) {
						// The query is built once and only its criteria change per hardware ID.
						// Its joins mean that any returned row proves the hardware ID is mapped,
						// for the given target OS, in a library bound to this office.
						SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
						query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] { "HARDWARE_ID" }, new String[] { "HARDWARE_ID_LIST_ID" }, Join.INNER_JOIN));
						query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] { "TARGET_OS_ID" }, new String[] { "TARGET_OS_VERSION_ID" }, Join.INNER_JOIN));
						query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
						query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
						query.addSelectColumn(new Column("HardwareIDList", "HARDWARE_ID"));
						query.addSelectColumn(new Column("TargetOSVersion", "*"));
						Object object = driverDetails.get("DRIVER_SCAN_DETAILS");
						// The agent may send JSON null for the list; that is treated as no
						// entries. The key itself must exist, because get throws on a missing key.
						driverScanDetails = (JSONObject.NULL.equals(object))?new JSONArray() :(JSONArray) driverDetails.get("DRIVER_SCAN_DETAILS");
						boolean existsInDB = true;
						Criteria branchOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
						// Logs the entry count before pruning; the count after pruning is logged
						// after the loop, so the two can be compared.
						osdDriverLogger.log(Level.INFO, "Length of the driver details {0}", driverScanDetails.length());
						// Drop scan entries whose hardware IDs are all already in this office's library
						for (int driverScanIndex = 0; driverScanIndex < driverScanDetails.length(); driverScanIndex++) {
							// An entry is kept as soon as any one hardware ID, in any one
							// DRIVER_INFO element, has no matching row. The scan then breaks out
							// early, so later elements are not queried.
							JSONObject driverJSONObject = (JSONObject) driverScanDetails.get(driverScanIndex);
							JSONArray driverInfo = (JSONArray) driverJSONObject.get("DRIVER_INFO");
							for (int driverInfoIndex = 0; driverInfoIndex < driverInfo.length(); driverInfoIndex++) {
								JSONObject jsonObject = (JSONObject) driverInfo.get(driverInfoIndex);
								Criteria OSCriteria = getCriteriaForOS(jsonObject);
								JSONArray hardwareIDList = jsonObject.getJSONArray("HARDWARE_ID_LIST");
								// The flag is reset to true for each DRIVER_INFO element. An
								// element with an empty HARDWARE_ID_LIST therefore counts as fully
								// present.
								existsInDB = true;
								for (int hardwareIDIndex = 0; hardwareIDIndex < hardwareIDList.length(); hardwareIDIndex++) {
									// Each hardware ID is checked with its own query, combined
									// with the office filter and the element's OS criteria. The
									// cost grows with the total number of hardware IDs reported.
									Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.get(hardwareIDIndex), QueryConstants.EQUAL).and(branchOfficeCriteria);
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
								// The entry is removed in place and the index is stepped back, so
								// the element that shifts into this slot is examined next. For
								// example, removing index 0 of three entries sets the index to -1,
								// the loop increment returns it to 0, and the former second entry
								// is checked.
								driverScanDetails.remove(driverScanIndex);
								driverScanIndex--;
							}
						}
						osdDriverLogger.log(Level.INFO, "Length of the driver details after process {0}", driverScanDetails.length());
						// Nothing is left to collect. For collection type 1, a skipped-collection
						// event is tracked, and the OSD and DC resources are linked when both IDs
						// are known.
						if (driverScanDetails.length() == 0) {
							long osdResourceID = -1L;
							// The OSD resource is looked up only when both name and domain were
							// reported. Otherwise it stays -1, which suppresses the resource
							// mapping below.
							if (driverDetails.has("COMPUTER_NAME") && driverDetails.has("COMPUTER_DOMAIN_NAME")) {
								osdResourceID = OSDUtil.getInstance().getOSDResourceID(driverDetails.getString("COMPUTER_NAME"), driverDetails.getString("COMPUTER_DOMAIN_NAME"), CustomerInfoUtil.getInstance().getCustomerId());
							}
							// DRIVER_COLLECTION_TYPE and DC_RESOURCE_ID are required here and are
							// parsed as integers. A DC_RESOURCE_ID of 0 counts as no DC resource.
							String collectionType = driverDetails.get("DRIVER_COLLECTION_TYPE").toString();
							String dcResourceID = driverDetails.get("DC_RESOURCE_ID").toString();
							if (collectionType != null && Integer.parseInt(collectionType) == 1) {
								// The second argument tells the tracking listener whether the
								// request came from the local office.
								OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_SKIPPED", (Boolean) remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE));
								if (osdResourceID != -1L && dcResourceID != null && Integer.parseInt(dcResourceID) != 0) {
									DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, Integer.parseInt(dcResourceID), 1);
								}
							}
						}
						jsonToAgent.put("DRIVER_SCAN_DETAILS", driverScanDetails);
						// Every other key of the request is copied into the reply, so the agent
						// gets its own context back. DRIVER_SCAN_DETAILS is skipped because the
						// pruned array was placed just above.
						Iterator<String> keys = driverDetails.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							if (!key.equals("DRIVER_SCAN_DETAILS")) {
								jsonToAgent.put(key, driverDetails.get(key));
							}
						}
						// Storage details are attached only when entries remain to be copied.
						// Otherwise an empty object is sent, so the agent is given no share.
						if (driverScanDetails.length() != 0) {
							jsonToAgent.put("STORAGE_DETAILS", getInstance().getStorageDetailsAsJSON(remoteOfficeID).get("STORAGE_DETAILS"));
						} else {
							jsonToAgent.put("STORAGE_DETAILS", new JSONObject());
						}
						// The reply is wrapped under "ServerDBResponse" and sent under the "OSD"
						// module. driverCopyStatusFromAgent reads an object under the same key
						// from the copy status it receives.
						serverResponse.put("ServerDBResponse", jsonToAgent);
						OSDAgentUtil.getInstance().sendDataToAgent(clientID, serverResponse.toString(), "OSD", false);
					}
				}
			} else {
				osdDriverLogger.log(Level.INFO, "Driver Library is not configured for the remote office : {0}", remoteOfficeID);
			}
			// The uninstall request is skipped while imaging or a USMT backup is in progress on
			// that client, so the agent stays for that work.
			if (driverScanDetails.length() == 0 && !OSDImagingUtil.getInstance().isImagingProgressInResource(clientID) && !OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(clientID)) {
				OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
			}
		} catch (Exception ex) {
			osdDriverLogger.log(Level.WARNING, "Exception in sendMissingDriversToAgent() while processing Data sent from Agent :", ex);
			throw ex;
		}
	}

	/**
	 * Builds an exact-equality match on all nine TargetOSVersion columns. The *_FROM keys map to
	 * the base version columns and the *_TO keys to the LATEST_* columns, the same mapping
	 * updateDriverScanDetailsInDB uses when inserting, so rows stored there are found here. A
	 * missing key throws.
	 */
	public Criteria getCriteriaForOS(JSONObject osDetails) throws Exception {
		Criteria OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), osDetails.get("PROCESSOR_ARCHITECTURE"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), osDetails.get("MAJOR_VERSION_FROM"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), osDetails.get("MINOR_VERSION_FROM"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), osDetails.get("BUILD_NUMBER_FROM"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), osDetails.get("MAJOR_VERSION_TO"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), osDetails.get("MINOR_VERSION_TO"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), osDetails.get("BUILD_NUMBER_TO"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), osDetails.get("PRODUCT_TYPE"), QueryConstants.EQUAL);
		OSCriteria = OSCriteria.and(Column.getColumn("TargetOSVersion", "SUITE_MASK"), osDetails.get("SUITE_MASK"), QueryConstants.EQUAL);
		return OSCriteria;
	}

    /**
     * updateDriversInDB- Function which is used to update the driver details present in the JSON data sent from agent in the DM server DB.
     * @param driverDetails- JSONObject constructed using the JSON data sent from agent
     * @param driverRepositoryID - driver repoID
     * @param modelDetails - machine model details: manufacturer name at index 0, model name at index 1
     * @param osdResourceID - resource ID of the received model
     * @param remoteOfficeID - Id of the remote office
     * @throws Exception
     */

    public void updateDriversInDB(JSONObject driverDetails, Long driverRepositoryID, ArrayList<String> modelDetails, long osdResourceID, Long remoteOfficeID) throws Exception {

        // Runs the side steps of a collection in order: tracking and DC mapping, then manufacturer
        // details, then the driver rows. Any failure is logged and rethrown, so later steps do not
        // run once an earlier one fails.
        try {

            // Tracking runs only when the collection type is present and model details were given.
            // Type 1 additionally reads DC_RESOURCE_ID, which must then exist.
            if (driverDetails.has("DRIVER_COLLECTION_TYPE") && modelDetails != null) {
                int type = Integer.parseInt(driverDetails.get("DRIVER_COLLECTION_TYPE").toString());
                if (type == 1) {
                    String dcResourceID = driverDetails.get("DC_RESOURCE_ID").toString();

                    // Reports the model name, taken from index 1 of modelDetails, and the number
                    // of scan entries. This requires DRIVER_SCAN_DETAILS to be a JSON array at
                    // this point.
                    OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener(modelDetails.get(1), ((JSONArray) driverDetails.get("DRIVER_SCAN_DETAILS")).length(), remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE));

                    //mapping osd and dc resource ids if available

                    if (osdResourceID != -1 && dcResourceID != null && Integer.parseInt(dcResourceID) != 0) {
                        // Uses the same mapping call with flag 1 as sendMissingDriversToAgent.
                        // collectDriversThroughDCAgent uses flag 0 when it starts a collection.
                        DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, Integer.parseInt(dcResourceID), 1);
                    }
                }
            }
            // Manufacturer and model are recorded against the resource only when the resource is
            // known, meaning not -1, and model details were given.
            if (osdResourceID != -1 && modelDetails != null) {

                OSDUtil.getInstance().populateManufacturerDetails(osdResourceID, modelDetails);
            }
            // Driver rows are written only when the scan list is not JSON null and a repository ID
            // is present.
            if (!JSONObject.NULL.equals(driverDetails.get("DRIVER_SCAN_DETAILS")) && driverRepositoryID != null) {

                updateDriverScanDetailsInDB(driverDetails.getJSONArray("DRIVER_SCAN_DETAILS"), driverRepositoryID, modelDetails, osdResourceID);
            }

        } catch (Exception ex) {

            osdDriverLogger.log(Level.WARNING, "Exception in updateDriversInDB() while processing Data sent from Agent :", ex);
            throw ex;
        }
    }

    /**
     * updateDriverScanDetailsInDB - Function which is used to update the driver scan details in DM server DB.
     * @param driverScanDetails- JSONArray of driver scan details sent from the agent.
     * @param driverRepositoryID - driver repoID
     * @param osdResourceID - resource ID of the received model
     * @throws Exception
     */
    public void updateDriverScanDetailsInDB(JSONArray driverScanDetails, Long driverRepositoryID, ArrayList<String> modelDetails, long osdResourceID) throws Exception {
        // isFirst makes the share-path lookup from SOURCE_FOLDER happen once per call, on the
        // first DRIVER_INFO element processed. Every later entry then reuses the resolved
        // sharePath.
        Boolean isFirst;
        Long machineManufacturerID = null;
        Long machineModelID = null;
        isFirst = Boolean.TRUE;
        // The starting share path is the repository's stored location. It is replaced only if the
        // lookup from the first source folder returns a non-empty path.
        String sharePath = OSDShareRepository.getInstance().getStorageLocation(driverRepositoryID);
        Long repositoryID = driverRepositoryID;
        osdDriverLogger.log(Level.INFO, "Driver Scan Details : Share Path : {0}", sharePath);
        // Machine manufacturer and model IDs are resolved only when model details exist. When they
        // do, every hardware ID written below also gets a HardwareIDModelMapping row.
        if (modelDetails != null) {
            machineManufacturerID = OSDDriverLibraryUtil.getInstance().addOrGetID("Manufacturer", "MANUFACTURER_ID", "MANUFACTURER_NAME", modelDetails.get(0));
            machineModelID = OSDDriverLibraryUtil.getInstance().addOrGetID("Model", "MODEL_ID", "MODEL_NAME", modelDetails.get(1));
        }
        for (int driverScanIndex = 0; driverScanIndex < driverScanDetails.length(); driverScanIndex++) {

            JSONObject driverJSONObject = (JSONObject) driverScanDetails.get(driverScanIndex);
            // These five values, plus a timestamp derived from DATE, form the identity of a driver
            // in DriverLibraryDetails.
            String driverClass = driverJSONObject.getString("CLASS"),
                    driverVersion = driverJSONObject.getString("VERSION"),
                    driverINFFileName = driverJSONObject.getString("INF_FILENAME"),
                    driverDate = driverJSONObject.getString("DATE"),
                    driverProvider = driverJSONObject.getString("PROVIDER_NAME");

            // The trailing false argument is the query library's case-sensitivity flag, set off
            // for the text columns here. The timestamp criterion below carries no such flag.
            Criteria driverLibraryDetailsCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), driverClass, QueryConstants.EQUAL, false);
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"), driverVersion, QueryConstants.EQUAL, false));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), driverINFFileName, QueryConstants.EQUAL, false));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE"), driverDate, QueryConstants.EQUAL, false));
            // The timestamp comes from convertDriverDateToTimestamp, so any unparseable date is
            // stored and matched as -1.
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), convertDriverDateToTimestamp(driverDate), QueryConstants.EQUAL));
            driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"), driverProvider, QueryConstants.EQUAL, false));

            DataObject driverLibraryDetailsDO = SyMUtil.getPersistence().get("DriverLibraryDetails", driverLibraryDetailsCriteria);

            // Several rows can match the identity. The insert branch is skipped if any exist, and
            // the first ID is reused.
            List driverDetailsIDList = DBUtil.getColumnValuesAsList(driverLibraryDetailsDO.getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID");

            // The entry is skipped only when the driver is already mapped in a library bound to
            // this repository's branch office. If the driver exists only in other offices'
            // libraries, its details row is reused and new mappings are added for this repository.
            if (!driverDetailsIDList.isEmpty() && isDriverAlreadyAvailable(driverDetailsIDList, repositoryID)) {
                osdDriverLogger.log(Level.INFO, "Driver is already available in repository : {0} with driver date - {1}", new Object[]{driverINFFileName, driverDate});
                continue;
            }
            osdDriverLogger.log(Level.INFO, "Continue to add driver :: Driver Scan Details : Inf file Name : {0}", driverINFFileName);
            Long driverDetailsID = null;

            // An unknown driver gets a new DriverLibraryDetails row. addOrGetDB looks the row up
            // first, so a concurrent identical insert is reused rather than duplicated where the
            // lookup finds it.
            if (driverDetailsIDList.isEmpty()) {

                Row driverDetailsRow = new Row("DriverLibraryDetails");
                driverDetailsRow.set("DRIVER_CLASS", driverClass);
                driverDetailsRow.set("DRIVER_VERSION", driverVersion);
                driverDetailsRow.set("DRIVER_INF_FILE_NAME", driverINFFileName);
                driverDetailsRow.set("DRIVER_DATE", driverDate);
                driverDetailsRow.set("DRIVER_DATE_TIMESTAMP", convertDriverDateToTimestamp(driverDate));
                driverDetailsRow.set("DRIVER_PROVIDER", driverProvider);

                driverLibraryDetailsDO = OSDDriverLibraryUtil.getInstance().addOrGetDB("DriverLibraryDetails", driverDetailsRow);
                // The generated DRIVER_DETAILS_ID is read from the DataObject returned by the add,
                // which carries the inserted row.
                driverDetailsID = (Long) driverLibraryDetailsDO.getFirstRow("DriverLibraryDetails").get("DRIVER_DETAILS_ID");// to get the inserted row ID
            } else {
                driverDetailsID = Long.parseLong(driverDetailsIDList.get(0).toString());
            }

            // Records that this resource reported this INF. addOrGetDB keeps a repeated report
            // from adding a second identical row.
            if (osdResourceID != -1) {

                Row resourceMappingRow = new Row("CollectedINFDetails");
                resourceMappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                resourceMappingRow.set("DRIVER_DETAILS_ID", driverDetailsID);
                getInstance().addOrGetDB("CollectedINFDetails", resourceMappingRow);// For Collected INF details
            }
            JSONArray driverInfo = (JSONArray) driverJSONObject.get("DRIVER_INFO"); // get the driver info object from the driver scan object for a particular driver.
            String driverLibraryPath;

            // Each DRIVER_INFO element describes one target OS range with its own manufacturer and
            // hardware IDs. The driver is mapped separately for each of them.
            for (int driverInfoIndex = 0; driverInfoIndex < driverInfo.length(); driverInfoIndex++) {

                JSONObject jsonObject = driverInfo.getJSONObject(driverInfoIndex);
                Row osDetailsRow = new Row("TargetOSVersion");

                osDetailsRow.set("PROCESSOR_ARCHITECTURE", jsonObject.getInt("PROCESSOR_ARCHITECTURE"));
                osDetailsRow.set("MAJOR_VERSION", jsonObject.getInt("MAJOR_VERSION_FROM"));
                osDetailsRow.set("MINOR_VERSION", jsonObject.getInt("MINOR_VERSION_FROM"));
                osDetailsRow.set("BUILD_NUMBER", jsonObject.getInt("BUILD_NUMBER_FROM"));
                osDetailsRow.set("LATEST_MAJOR_VERSION", jsonObject.getInt("MAJOR_VERSION_TO"));
                osDetailsRow.set("LATEST_MINOR_VERSION", jsonObject.getInt("MINOR_VERSION_TO"));
                osDetailsRow.set("LATEST_BUILD_NUMBER", jsonObject.getInt("BUILD_NUMBER_TO"));
                osDetailsRow.set("PRODUCT_TYPE", jsonObject.getInt("PRODUCT_TYPE"));
                osDetailsRow.set("SUITE_MASK", jsonObject.getInt("SUITE_MASK"));
                // The TargetOSVersion row is found or inserted with the same key mapping that
                // getCriteriaForOS uses for lookups, and its ID links the mappings below.
                Long osDetailsID = (Long) getInstance().addOrGetDB("TargetOSVersion", osDetailsRow).getFirstRow("TargetOSVersion").get("TARGET_OS_VERSION_ID");

                JSONArray hardwareIDList = jsonObject.getJSONArray("HARDWARE_ID_LIST");
                // Without model details, the stored path is the source folder made relative to the
                // share. With model details, only the last folder name is kept under
                // OSDCommonDrivers.
                if (modelDetails == null) {
                    if (isFirst) {
                        // Resolves which share the first source folder belongs to. An empty result
                        // keeps the repository's stored location and is only logged.
                        String extractedShareFromFilePath = new RepositoryService().getSharePathFromFilePath(driverRepositoryID, driverJSONObject.get("SOURCE_FOLDER").toString());
                        if (extractedShareFromFilePath.isEmpty()) {
                            osdDriverLogger.log(Level.INFO, "Share path does not matched with Share path with file name");
                        } else {
                            sharePath = extractedShareFromFilePath;
                            osdDriverLogger.log(Level.INFO, "Extracted Share Path : {0}", sharePath);
                        }
                        isFirst = Boolean.FALSE;
                    }
                    driverLibraryPath = driverJSONObject.get("SOURCE_FOLDER").toString().replaceFirst("(?i)" + Pattern.quote(sharePath.replaceAll(Pattern.quote("\\\\"), "\\\\\\\\")), ""); // strip the share path prefix from the source folder
                    // After the share prefix is removed, one leading and one trailing backslash
                    // are trimmed. With share \\srv\drv and source \\srv\drv\Net\Intel\, removal
                    // gives \Net\Intel\, startIndex is 1, and the trailing backslash is cut,
                    // giving Net\Intel. A source without either backslash is left unchanged.
                    int startIndex = driverLibraryPath.startsWith("\\")?1:0;
                    driverLibraryPath = driverLibraryPath.endsWith("\\") ? driverLibraryPath.substring(startIndex, driverLibraryPath.length() - 1) : (startIndex==1)?driverLibraryPath.substring(startIndex):driverLibraryPath;
                } else {
                    // Keeps the text after the last backslash of SOURCE_FOLDER. For C:\x\Net the
                    // path becomes OSDCommonDrivers, the platform separator, then Net;
                    // File.separator is that of the server's own file system.
                    driverLibraryPath = "OSDCommonDrivers" + File.separator + driverJSONObject.get("SOURCE_FOLDER").toString().substring(driverJSONObject.get("SOURCE_FOLDER").toString().lastIndexOf('\\') + 1);
                }
                // The relative path is stored once and shared through its ID. addOrGetID matches
                // it with case sensitivity off and returns -1 if the lookup or insert fails.
                Long pathID = getInstance().addOrGetID("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID", "DRIVER_LIBRARY_PATH", driverLibraryPath);// Getting the source driver library path

                // This manufacturer belongs to the DRIVER_INFO element, meaning the driver's
                // vendor. It is separate from the machine manufacturer resolved from modelDetails.
                Long manufacturerID = getInstance().addOrGetID("Manufacturer", "MANUFACTURER_ID", "MANUFACTURER_NAME", jsonObject.get("MANUFACTURER").toString()); // Getting Manufacturer ID from DB, if not available, insert and get it.
                for (int hardwareIDIndex = 0; hardwareIDIndex < hardwareIDList.length(); hardwareIDIndex++) {

                    Row hardwareIDRow = new Row("HardwareIDList");
                    hardwareIDRow.set("HARDWARE_ID", hardwareIDList.get(hardwareIDIndex));
                    // Each hardware ID string is stored once, and its HARDWARE_ID_LIST_ID is the
                    // key used by the mapping tables.
                    Long hardwareListID = (Long) getInstance().addOrGetDB("HardwareIDList", hardwareIDRow).getFirstRow("HardwareIDList").get("HARDWARE_ID_LIST_ID"); // Hardware ID

                    // mapping of hardware ID with driver details, target OS, library, path and manufacturer
                    Row hardwareOSMappingRow = new Row("HardwareTargetOSMapping");
                    // The row ties one hardware ID and target OS to a driver, the repository it
                    // sits in, its relative path and its vendor. getDriversListSelectQuery later
                    // joins through exactly these columns.
                    hardwareOSMappingRow.set("HARDWARE_ID", hardwareListID);
                    hardwareOSMappingRow.set("TARGET_OS_ID", osDetailsID);
                    hardwareOSMappingRow.set("DRIVER_DETAILS_ID", driverDetailsID);
                    hardwareOSMappingRow.set("LIBRARY_ID", driverRepositoryID);
                    hardwareOSMappingRow.set("DRIVER_PATH", pathID);
                    hardwareOSMappingRow.set("MANUFACTURER_ID", manufacturerID);
                    // addOrGetDB looks the row up before adding, so a rescan of the same folder
                    // does not duplicate an existing mapping.
                    getInstance().addOrGetDB("HardwareTargetOSMapping", hardwareOSMappingRow);
                    if (machineManufacturerID != null && machineModelID != null) {
                        // Links the hardware ID to the machine manufacturer and model. This is
                        // skipped when either ID is missing, which happens whenever modelDetails
                        // was null.
                        Row hardwareIDModelMappingRow = new Row("HardwareIDModelMapping");
                        hardwareIDModelMappingRow.set("HARDWARE_ID_LIST_ID", hardwareListID);
                        hardwareIDModelMappingRow.set("MANUFACTURER_ID", machineManufacturerID);
                        hardwareIDModelMappingRow.set("MODEL_ID", machineModelID);
                        getInstance().addOrGetDB("HardwareIDModelMapping", hardwareIDModelMappingRow);
                    }
                }
            }
        }
    }

    /**
     * Deletes, from the caller's in-memory DataObject only, the library mappings of drivers the
     * agent reported as removed. It returns the highest non-zero TIMESTAMP seen, or -1. The caller
     * must persist the DataObject. Any exception ends processing with the timestamp reached so
     * far.
     */
    public Long processRemoveDriverList(DataObject remoteOfficeDriversDO, JSONArray removeDriverList, Long remoteOfficeID) {
        Long timeStamp = (long) -1;
        try {
            if (removeDriverList != null && removeDriverList.length() > 0) {
                for (int index = 0; index < removeDriverList.length(); index++) {
                    JSONObject removedDriverDetails = (JSONObject) removeDriverList.get(index);
                    Hashtable<String, Object> driverDetailsHash = new Hashtable<>();
                    Long shareRepoID = removedDriverDetails.getLong("SHARE_REPOSITORY_ID");
                    // optLong yields 0 for a missing TIMESTAMP, and 0 never replaces the running
                    // value. For entries with timestamps 0, 500 and 300, the result is 500.
                    timeStamp = (removedDriverDetails.optLong("TIMESTAMP") != 0 && removedDriverDetails.optLong("TIMESTAMP") > timeStamp) ? removedDriverDetails.getLong("TIMESTAMP") : timeStamp;
                    osdDriverLogger.log(Level.INFO, "Driver Details to remove : Inf file Name : {0}", removedDriverDetails.get("INF_FILENAME"));
                    driverDetailsHash.put("DRIVER_CLASS", removedDriverDetails.getString("CLASS"));
                    driverDetailsHash.put("DRIVER_VERSION", removedDriverDetails.getString("VERSION"));
                    driverDetailsHash.put("DRIVER_INF_FILE_NAME", removedDriverDetails.getString("INF_FILENAME"));
                    driverDetailsHash.put("DRIVER_DATE", removedDriverDetails.getString("DATE"));
                    driverDetailsHash.put("DRIVER_DATE_TIMESTAMP", convertDriverDateToTimestamp(removedDriverDetails.getString("DATE")));
                    driverDetailsHash.put("DRIVER_PROVIDER", removedDriverDetails.getString("PROVIDER_NAME"));
                    // Matches the same six identity columns that updateDriverScanDetailsInDB uses.
                    // Here they are applied to rows already held in remoteOfficeDriversDO, not
                    // sent to the database.
                    Criteria driverDetailsCriteria = new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), removedDriverDetails.getString("CLASS"), QueryConstants.EQUAL);
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"), removedDriverDetails.getString("VERSION"), QueryConstants.EQUAL));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), removedDriverDetails.getString("INF_FILENAME"), QueryConstants.EQUAL));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE"), removedDriverDetails.getString("DATE"), QueryConstants.EQUAL));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), convertDriverDateToTimestamp(removedDriverDetails.getString("DATE")), QueryConstants.EQUAL));
                    driverDetailsCriteria = driverDetailsCriteria.and(new Criteria(com.adventnet.ds.query.Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"), removedDriverDetails.getString("PROVIDER_NAME"), QueryConstants.EQUAL));
                    if (remoteOfficeDriversDO != null && !remoteOfficeDriversDO.isEmpty()) {
                        // Finds the matching driver IDs inside the DataObject. Only mappings of
                        // those drivers in the entry's own SHARE_REPOSITORY_ID are deleted, so
                        // copies of the same driver in other libraries stay.
                        List driverIDsInRO = DBUtil.getColumnValuesAsList(remoteOfficeDriversDO.getRows("DriverLibraryDetails", driverDetailsCriteria), "DRIVER_DETAILS_ID");
                        Criteria shareRepoDriverCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverIDsInRO.toArray(), QueryConstants.IN);
                        shareRepoDriverCriteria = shareRepoDriverCriteria.and(new Criteria(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"), shareRepoID, QueryConstants.EQUAL));
                        remoteOfficeDriversDO.deleteRows("HardwareTargetOSMapping", shareRepoDriverCriteria);
                    }
                }
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred while processing removing drivers", e);
        }
        return timeStamp;
    }

    /**
     * Reports whether any of the given drivers is already mapped in a library bound to the
     * repository's branch office. It returns false on an empty list or on any exception, which
     * makes updateDriverScanDetailsInDB go ahead and add the driver.
     */
    public boolean isDriverAlreadyAvailable(List driverDetailsIDs, Long repositoryID) {
        try {
            Criteria repositoryID_Cri = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(repositoryID_Cri);
            // The local office is the default when the repository row is not found. A stored
            // branch office ID replaces it.
            Long remoteOfficeID = OSDConstants.LOCAL_OFFICE;
            if (repositoryDO != null && !repositoryDO.isEmpty()) {
                remoteOfficeID = Long.valueOf(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            }
            if (driverDetailsIDs.isEmpty()) {
                return false;
            }

            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepoToBranchOfficeRel", new String[]{"LIBRARY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            Criteria criteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsIDs.toArray(), QueryConstants.IN);
            // An office ID of -1 drops the office filter, so any library mapping of the drivers
            // counts.
            if (!remoteOfficeID.equals((long) -1)) {
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            }
            selectQuery.setCriteria(criteria);
            if (SyMUtil.getPersistence().get(selectQuery).isEmpty()) {
                return false;
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in isDriverAlreadyAvailable() : ", e);
            return false;
        }
        return true;
    }

    /**
     * Converts each element with toString. Nested arrays and objects become their JSON text, and a
     * JSON null element becomes the string "null".
     */
    public String[] jsonArrayToArray(final JSONArray jsonArray) throws Exception {
        final String[] returnArray = new String[jsonArray.length()];

        for (int jsonArrayIndex = 0; jsonArrayIndex < jsonArray.length(); ++jsonArrayIndex) {
            returnArray[jsonArrayIndex] = jsonArray.get(jsonArrayIndex).toString();
        }
        return returnArray;
    }

    /**
     * Entry point for a deployment's driver request. It resolves the machine and deployment,
     * decides between skipping, marking devices, sending drivers directly and replicating to a
     * branch office, and always reports through the installation table or a reply to the agent
     * except in mode 1.
     */
    public void sendDriversListToAgent(Map<String, Object> driverRequest) throws Exception {
        try {
            Long clientID = Long.parseLong(driverRequest.get("CLIENT_ID").toString());
            osdDriverLogger.log(Level.INFO, "Entering sendDriversListToAgent clientID : {0}", clientID);

            // A GROUP_ID of 0 selects the OSDA skip flag and any other value the patcher skip
            // flag, as the condition below shows.
            int driverInstallationGroupID = Integer.parseInt(driverRequest.get("GROUP_ID").toString()); //OSD done via Imaging or Patcher
            boolean isDriverInstallationSkippedInOSDA = getInstance().isDriverInstallationSkippedInOSDA();
            boolean isDriverInstallationSkippedInPatcher = getInstance().isDriverInstallationSkippedInPatcher();
            osdDriverLogger.log(Level.INFO, "Group ID : {0}, Driver Installation - SkippedInOSDA : {1}, SkippedInPatcher : {2} ", new Object[]{driverInstallationGroupID, isDriverInstallationSkippedInOSDA, isDriverInstallationSkippedInPatcher});

            String macAddress = driverRequest.get("MAC_ADDRESS").toString();
            String serviceTag = null; //not used for this lookup
            String diskDriveSerialNumber = null; //same as above
            // The machine is identified by MAC address alone, because the other two identifiers
            // are passed as null.
            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            Long timeStamp = Long.parseLong(driverRequest.get("TIMESTAMP").toString());

            // The deployment is looked up with the request TIMESTAMP and the same identifiers. Its
            // ID scopes every PDDriverInstallation row touched below.
            long deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(timeStamp, macAddress, serviceTag, diskDriveSerialNumber);
            //If OSDA and driver installation not skipped --> proceed
            //OR If not OSDA and 'not' skipped --> proceed
            if ((driverInstallationGroupID == 0 && !isDriverInstallationSkippedInOSDA) || (driverInstallationGroupID != 0 && !isDriverInstallationSkippedInPatcher)) {
                // The branch office is -1 when the deployment has no branch office relation.
                Long branchOfficeId = getBranchOfficeId(machineId, timeStamp);
                Criteria criteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                // Loads every device, INF and error-code row of this deployment into one
                // DataObject, which the following steps change in memory.
                DataObject deviceDetailsDO = getDeviceDetailsWithDriversDO(criteria);

                // The whole Manufacturer, DeviceInstancePath and HardwareIDList tables are merged
                // in, so addOrGetRowInDOWithSingleColumn can reuse existing values instead of
                // adding duplicate rows.
                deviceDetailsDO.merge(SyMUtil.getPersistence().get("Manufacturer", (Criteria) null));
                deviceDetailsDO.merge(SyMUtil.getPersistence().get("DeviceInstancePath", (Criteria) null));
                deviceDetailsDO.merge(SyMUtil.getPersistence().get("HardwareIDList", (Criteria) null));

                // Mode 0 makes the server choose and send drivers. Mode 1 only records the
                // reported devices with status -1. Any other value does nothing further.
                int driverInstallationMode = Integer.parseInt(driverRequest.get("DRIVER_INSTALLATION_MODE").toString());
                osdDriverLogger.log(Level.INFO, "Driver installation new flow status for the deployment {0} : {1}", new Object[]{deploymentID, driverInstallationMode});
                if (driverInstallationMode == 0) {
                    //Driver repository status of the branch office of this machine
                    Map remoteOfficeRepoStatus =  repositoryService.getManualDriverRepositoryStatus(branchOfficeId);
                    // The branch office's manual driver repository status decides whether any
                    // drivers can be served.
                    boolean isDriverRepoConfigured = Boolean.parseBoolean(remoteOfficeRepoStatus.get("isManualDriverRepoCreated").toString());
                    
                    //Driver repository status of the local office
                    Map localOfficeRepoStatus = repositoryService.getManualDriverRepositoryStatus(OSDConstants.LOCAL_OFFICE);
                    boolean isLocalOfficeRepoConfigured = Boolean.parseBoolean(localOfficeRepoStatus.get("isManualDriverRepoCreated").toString());
                    // If the local office has no repository, replication is treated as skipped
                    // whatever the customer parameter says.
                    boolean skipDriverReplication = isLocalOfficeRepoConfigured ? getInstance().isDriverReplicationSkipped() : true;

                    osdDriverLogger.log(Level.INFO, "DriverReplicationSkipped : {0} , Local Office driver repo configured : {1}", new Object[]{skipDriverReplication, isLocalOfficeRepoConfigured});
                    if (isDriverRepoConfigured) {
                        // Drivers are sent straight from the branch office's own repository when
                        // replication is skipped, when there is no branch office (-1), or when the
                        // branch office is the local office.
                        if (skipDriverReplication || branchOfficeId.equals((long) -1) || branchOfficeId.equals(OSDConstants.LOCAL_OFFICE)) { //if "skipped" or need to send from local OSD server for
                            //                         1) no branch office OR 2) Imaging source is Local Office Server
                            osdDriverLogger.log(Level.INFO, "Repository not configured/Skipped driver replication. Skipping replication for remote office {0} for deployment ID {1}", new Object[]{branchOfficeId, deploymentID});
                            frameAndSendDriversToAgent(deviceDetailsDO, driverRequest, clientID, branchOfficeId, deploymentID, false);
                        } else {
                            //Check whether replication from source remote office to target branch office is already in progress
                            Criteria criteria1 = new Criteria(Column.getColumn("DriverReplicationStatus", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
                            // A replication already recorded for this machine and request stops a
                            // second replication from starting.
                            criteria1 = criteria1.and(new Criteria(Column.getColumn("DriverReplicationStatus", "CLIENT_ID"), timeStamp, QueryConstants.EQUAL));
                            DataObject driverReplicationInProgressDO = OSDDriverRemoteRepositoryUtil.getInstance().getOngoingDriverReplicationDO(branchOfficeId, criteria1);
                            if (driverReplicationInProgressDO != null && !driverReplicationInProgressDO.isEmpty()) {
                                osdDriverLogger.log(Level.INFO, "Driver replication already in progress for deployment {0} with machine ID {1}, timestamp {2}. Going to update the latest request", new Object[]{deploymentID, machineId, timeStamp});
                                // While a replication runs, only the newest request is stored. No
                                // drivers are sent in this call.
                                OSDDriverRemoteRepositoryUtil.getInstance().updateAgentHardwareRequestDetails(driverRequest, clientID, null, branchOfficeId, machineId, null);
                            } else { //Do replication
                                osdDriverLogger.log(Level.INFO, "Local office repository and remote office repository configured. Going to check drivers for replication for remote office {0} for deployment ID {1}", new Object[]{branchOfficeId, deploymentID});
                                // Otherwise the loaded device DataObject and the request are
                                // handed to the branch-office replication flow.
                                OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverReplication(deviceDetailsDO, driverRequest, branchOfficeId, clientID, machineId, deploymentID);
                            }
                        }
                    } else {
                        osdDriverLogger.log(Level.INFO, "Driver repository not configured. Sending empty json for remote office {0} for deployment ID {1}", new Object[]{branchOfficeId, deploymentID});
                        // With no repository, every reported device is marked 0, driver missing,
                        // and the DataObject is persisted before the agent is told.
                        List<Object> deviceList = (List) driverRequest.get("DEVICE_LIST");
                        for (Object deviceObject : deviceList) {
                            addOrUpdateDeviceDetails((HashMap<String, Object>) deviceObject, deviceDetailsDO, deploymentID, 0, getRemarksForDeviceStatus(0));
                        }
                        SyMUtil.getPersistence().update(deviceDetailsDO);
                        // Installation table status 13 with the repository-not-configured message.
                        // The empty driver list goes out with install state 1.
                        OSDAgentUtil.getInstance().populateDriverInstallationTable(deploymentID, driverInstallationGroupID, 13, I18N.getMsg("osd.drivers.REPO_NOT_CONFIGURED"));
                        JSONArray drivers = new JSONArray(); //Sending empty JSON data
                        sendDriverDataToAgent(clientID, drivers, 1);
                    }
                } else if (driverInstallationMode == 1) {
                    // Devices are only recorded with status -1. Nothing is sent to the agent on
                    // this path.
                    osdDriverLogger.log(Level.INFO, "Driver installation new flow enabled. Only populating devices that has no drivers installed");
                    List<Object> deviceList = (List) driverRequest.get("DEVICE_LIST");
                    for (Object deviceObject : deviceList) {
                        addOrUpdateDeviceDetails((HashMap<String, Object>) deviceObject, deviceDetailsDO, deploymentID, -1, getRemarksForDeviceStatus(-1));
                    }
                    SyMUtil.getPersistence().update(deviceDetailsDO);
                }

            } else {
                osdDriverLogger.log(Level.INFO, "Driver Installation Skipped. Sending empty response to agent");
                // Installation table status 12 with the skipped message. The agent receives an
                // empty list with install state 0.
                OSDAgentUtil.getInstance().populateDriverInstallationTable(deploymentID, driverInstallationGroupID, 12, I18N.getMsg("osd.common.SKIPPED"));
                JSONArray drivers = new JSONArray(); //Sending empty JSON data
                sendDriverDataToAgent(clientID, drivers, 0);
            }
        } catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception in sendDriversListToAgent() while processing Data sent from Agent :", ex);
            throw ex;
        }
    }

    /**
     * Adds one DeviceHardwareMapping row per ID, reusing or adding the HardwareIDList row in the
     * same DataObject. Type 1 marks hardware IDs and type 2 compatible IDs. Nothing is persisted
     * here, and an exception stops mapping the remaining IDs.
     */
    public void mapHardwareIDsWithDevice(DataObject driverInstallationDO, Row driverInstallationRow, ArrayList<String> idList, int idType) {
        try {
            for (String id : idList) {
                Row hardwareIDRow = addOrGetRowInDOWithSingleColumn(driverInstallationDO, "HardwareIDList", "HARDWARE_ID", id);
                Row deviceHardwareMappingRow = new Row("DeviceHardwareMapping");
                // Both IDs are read from rows of the same DataObject, which may have been added in
                // this same pass, so the mapping rows are written together with them when that
                // DataObject is persisted.
                deviceHardwareMappingRow.set("DRIVER_INSTALLATION_ID", driverInstallationRow.get("DRIVER_INSTALLATION_ID"));
                deviceHardwareMappingRow.set("HARDWARE_ID_LIST_ID", hardwareIDRow.get("HARDWARE_ID_LIST_ID"));
                deviceHardwareMappingRow.set("ID_TYPE", idType);
                driverInstallationDO.addRow(deviceHardwareMappingRow);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while mapping IDs with device... ", e);
        }
    }

    /**
     * Creates or updates the device's rows, keyed by DEVICE_SPECIFIC_ID within a DataObject
     * already limited to one deployment. It returns the PDDriverInstallation row, or null after
     * logging any exception. DEVICE_INSTANCE_PATH and DEVICE_SPECIFIC_ID are required; other
     * fields default to "Unknown".
     */
    public Row addOrUpdateDeviceDetails(Map<String, Object> deviceDetails, DataObject deviceDetailsDO, Long deploymentID, int deviceStatus, String remarks) throws Exception {
        try {
            String deviceName = deviceDetails.containsKey("DEVICE_NAME") ? deviceDetails.get("DEVICE_NAME").toString() : "Unknown";
            String deviceDescription = deviceDetails.containsKey("DEVICE_DESCRIPTION") ? deviceDetails.get("DEVICE_DESCRIPTION").toString() : "Unknown";
            String deviceClass = deviceDetails.containsKey("CLASS") ? deviceDetails.get("CLASS").toString() : "Unknown";
            String deviceInstancePath = deviceDetails.get("DEVICE_INSTANCE_PATH").toString();
            int deviceSpecificID = Integer.parseInt(deviceDetails.get("DEVICE_SPECIFIC_ID").toString());
            String deviceManufacturer = deviceDetails.containsKey("MANUFACTURER") ? deviceDetails.get("MANUFACTURER").toString() : "Unknown";

            Criteria deviceSpecificIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, QueryConstants.EQUAL);
            Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", deviceSpecificIDCriteria);
            Row deviceManufacturerRow = null;

            // An unknown manufacturer adds no Manufacturer row. On the update path this leaves the
            // stored MANUFACTURER_ID untouched.
            if (!deviceManufacturer.equalsIgnoreCase("Unknown")) {
                deviceManufacturerRow = addOrGetRowInDOWithSingleColumn(deviceDetailsDO, "Manufacturer", "MANUFACTURER_NAME", deviceManufacturer);
            }

            //if pdDriverInstallationRow has non-null -> specific device ID is already present, so going to update the driver details 
            if (pdDriverInstallationRow != null) {
                // The device's name, description and class live in DeploymentDriverDetails,
                // reached through DRIVER_ID. Only known values overwrite them, so a sparse later
                // report does not erase earlier details.
                long deploymentDriverDetailsID = Long.parseLong(pdDriverInstallationRow.get("DRIVER_ID").toString());
                Row deploymentDriverDetailsRow = deviceDetailsDO.getRow("DeploymentDriverDetails", new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"), deploymentDriverDetailsID, QueryConstants.EQUAL));

                boolean isDeviceDetailsRowUpdateNeeded = false;
                //update each detail that is known
                if (!deviceName.equals("Unknown")) {
                    deploymentDriverDetailsRow.set("DRIVER_NAME", deviceName);
                    isDeviceDetailsRowUpdateNeeded = true;
                }
                if (!deviceDescription.equalsIgnoreCase("Unknown")) {
                    deploymentDriverDetailsRow.set("DESCRIPTION", deviceDescription);
                    isDeviceDetailsRowUpdateNeeded = true;
                }
                if (!deviceClass.equals("Unknown")) {
                    deploymentDriverDetailsRow.set("DEVICE_CLASS", deviceClass);
                    isDeviceDetailsRowUpdateNeeded = true;
                }

                if (isDeviceDetailsRowUpdateNeeded) {
                    deviceDetailsDO.updateRow(deploymentDriverDetailsRow);
                }
                if (deviceManufacturerRow != null) {
                    pdDriverInstallationRow.set("MANUFACTURER_ID", deviceManufacturerRow.get("MANUFACTURER_ID"));
                }
                osdDriverLogger.log(Level.INFO, "Going to set status - {0} for deviceSpecificID {1}", new Object[]{deviceStatus, deviceSpecificID});
                // Status and remarks are always overwritten, whatever else the report carried.
                pdDriverInstallationRow.set("STATUS", deviceStatus);
                pdDriverInstallationRow.set("REMARKS", remarks);
                deviceDetailsDO.updateRow(pdDriverInstallationRow);
            } else {
                // The DeploymentDriverDetails row is added first so that its DRIVER_ID can be
                // copied into the new PDDriverInstallation row.
                Row deploymentDriverDetailsRow = new Row("DeploymentDriverDetails");
                deploymentDriverDetailsRow.set("DRIVER_NAME", deviceName);
                deploymentDriverDetailsRow.set("DESCRIPTION", deviceDescription);
                deploymentDriverDetailsRow.set("DEVICE_CLASS", deviceClass);
                deviceDetailsDO.addRow(deploymentDriverDetailsRow);

                // The instance path is stored once per distinct string and linked by ID.
                Row deviceInstancePathRow = addOrGetRowInDOWithSingleColumn(deviceDetailsDO, "DeviceInstancePath", "DEVICE_INSTANCE_PATH", deviceInstancePath);

                pdDriverInstallationRow = new Row("PDDriverInstallation");
                pdDriverInstallationRow.set("DRIVER_ID", deploymentDriverDetailsRow.get("DRIVER_ID"));
                pdDriverInstallationRow.set("DEPLOYMENT_ID", deploymentID);
                pdDriverInstallationRow.set("DEVICE_INSTANCE_PATH_ID", deviceInstancePathRow.get("DEVICE_INSTANCE_PATH_ID"));
                pdDriverInstallationRow.set("DEVICE_SPECIFIC_ID", deviceSpecificID);
                pdDriverInstallationRow.set("MANUFACTURER_ID", deviceManufacturerRow == null ? null : deviceManufacturerRow.get("MANUFACTURER_ID"));
                osdDriverLogger.log(Level.INFO, "Going to set status - {0} for deviceSpecificID {1}", new Object[]{deviceStatus, deviceSpecificID});
                pdDriverInstallationRow.set("STATUS", deviceStatus);
                pdDriverInstallationRow.set("REMARKS", remarks);
                deviceDetailsDO.addRow(pdDriverInstallationRow);
                //populating HardwareIdList Table
                ArrayList<String> hardwareIDList = (ArrayList<String>) deviceDetails.get("HARDWARE_ID_LIST");
                // Both lists are cast to string lists and passed straight to
                // mapHardwareIDsWithDevice. A missing list makes that method log an exception and
                // add no mappings of that type.
                ArrayList<String> compatibleIDList = (ArrayList<String>) deviceDetails.get("COMPATIBLE_ID_LIST");

                mapHardwareIDsWithDevice(deviceDetailsDO, pdDriverInstallationRow, hardwareIDList, 1); //idType 1 -> hardware_id
                mapHardwareIDsWithDevice(deviceDetailsDO, pdDriverInstallationRow, compatibleIDList, 2); //idType 2 -> compatible_id
            }
            return pdDriverInstallationRow;
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception in addOrUpdateDeviceDetails", e);
            return null;
        }
    }

    /**
     * Applies per-device results from the agent. For each device it updates the reported INF,
     * adjusts the device's other INFs, derives the device status, and persists everything in one
     * update at the end. A failure for one device only skips that device. Counts of changeable INF
     * statuses go to the tracking listener.
     */
    public void processDriverInstallationStatus(List<Map<String,Object>> deviceStatusList, Long deploymentID) {
        try {
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID,QueryConstants.EQUAL);
            DataObject deviceDetailsDO = getDeviceDetailsWithDriversDO(deploymentIDCriteria);
            deviceDetailsDO.merge(SyMUtil.getPersistence().get("Manufacturer",(Criteria)null));
            Map<String,Integer>  driverDetailsCountMap = new HashMap<>();
            for(Map<String,Object> deviceStatusMap : deviceStatusList) {
                try {
                    int deviceSpecificID = Integer.parseInt(deviceStatusMap.get("DEVICE_SPECIFIC_ID").toString());
                    String deviceName = deviceStatusMap.containsKey("DEVICE_NAME") ? deviceStatusMap.get("DEVICE_NAME").toString() : "Unknown";
                    String deviceDescription = deviceStatusMap.containsKey("DEVICE_DESCRIPTION") ? deviceStatusMap.get("DEVICE_DESCRIPTION").toString() : "Unknown";
                    String deviceClass = deviceStatusMap.containsKey("CLASS") ? deviceStatusMap.get("CLASS").toString() : null;
                    String deviceManufacturer = deviceStatusMap.containsKey("MANUFACTURER") ? deviceStatusMap.get("MANUFACTURER").toString() : null;
                    // A missing NO_OF_INF_TRIED becomes -1, which keeps this report out of the
                    // earlier-or-later comparison of tried INFs.
                    int triedOrder = deviceStatusMap.get("NO_OF_INF_TRIED") == null ? -1 : Integer.parseInt(deviceStatusMap.get("NO_OF_INF_TRIED").toString());
                    int status = Integer.parseInt(deviceStatusMap.get("STATUS").toString());
                    // Without INF_ID, only the device status is recalculated. The INF block is
                    // skipped and all tally counters stay 0.
                    Long infID = deviceStatusMap.get("INF_ID") !=null ? Long.valueOf(Long.parseLong(deviceStatusMap.get("INF_ID").toString())) : null;

                    // The device must already have a row in this deployment. If it does not, the
                    // resulting exception is caught by the per-device catch and the device is
                    // skipped.
                    Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID,QueryConstants.EQUAL));
                    if(deviceManufacturer != null) {
                        Row deviceManufacturerRow = addOrGetRowInDOWithSingleColumn(deviceDetailsDO, "Manufacturer", "MANUFACTURER_NAME", deviceManufacturer);
                        pdDriverInstallationRow.set("MANUFACTURER_ID", deviceManufacturerRow.get("MANUFACTURER_ID"));
                    }

                    Row deploymentDriverDetailsRow = deviceDetailsDO.getRow("DeploymentDriverDetails", new Criteria(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"), pdDriverInstallationRow.get("DRIVER_ID"),QueryConstants.EQUAL));
                    boolean isDeviceDetailsUpdateRequired = false;
                    // Name and description are overwritten only when known. A missing CLASS is
                    // null here rather than "Unknown" and also leaves the stored class alone.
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

                    // deviceStatus holds the status before this report, and every rule below
                    // branches on it.
                    int deviceStatus =  Integer.parseInt(pdDriverInstallationRow.get("STATUS").toString());

                    int failureDriversCount = 0;
                    int skippedDriversCount = 0;
                    int betterDriverInstalledCount = 0;
                    // Gathers this device's INF rows sorted by TRIED_ORDER ascending.
                    // driversCountForDevice counts all of them, including the reported one.
                    Criteria driverInstallationIDCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID"), QueryConstants.EQUAL);
                    DataObject driverDetailsDO = deviceDetailsDO.getDataObject("DeploymentDriverINFDetails", driverInstallationIDCriteria);
                    SortColumn triedOrderSortColumn = new SortColumn("DeploymentDriverINFDetails", "TRIED_ORDER", true);
                    driverDetailsDO.sortRows("DeploymentDriverINFDetails", new SortColumn[]{triedOrderSortColumn});
                    int driversCountForDevice = driverDetailsDO.size("DeploymentDriverINFDetails");

                    boolean isSuccessDriverPresentInNextTries = false;
                    boolean isSuccessDriverPresentInPreviousTries = false;
                    if(infID != null) {
                        Iterator<Row> driverDetailsRowIterator = driverDetailsDO.getRows("DeploymentDriverINFDetails");
                        Criteria deploymentDriverINFdetailsCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), infID, QueryConstants.EQUAL);
                        Row currentDriverDetailsRow = driverDetailsDO.getRow("DeploymentDriverINFDetails", deploymentDriverINFdetailsCriteria);
                        while (driverDetailsRowIterator.hasNext()) {
                            Row driverDetailsRow = driverDetailsRowIterator.next();
                            // The reported INF is skipped here and updated separately after the
                            // loop.
                            long driverDetailsID = Long.parseLong(driverDetailsRow.get("DRIVER_DETAILS_ID").toString());
                            if (driverDetailsID == infID) {
                                continue;
                            }

                            int driverTriedOrder = Integer.parseInt(driverDetailsRow.get("TRIED_ORDER").toString());
                            int driverStatus = Integer.parseInt(driverDetailsRow.get("STATUS").toString());
                            // 11 - skipped, 9 - better driver installed
                            if (Arrays.stream(OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS).anyMatch(failedStatus -> failedStatus == driverStatus)) {
                                // Tallies the other INFs as failed, skipped or
                                // better-driver-installed. The final device status compares these
                                // tallies with driversCountForDevice.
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
                                // tried earlier is marked 9, better driver installed. A later
                                // successful try only sets a flag. For example, with the report
                                // tried third and status 1, an INF tried first with status 1
                                // becomes 9, and one tried fifth with status 10 sets the
                                // later-success flag.
                                if(driverTriedOrder < triedOrder) {
                                    statusToUpdate = 9;
                                    isSuccessDriverPresentInPreviousTries = true;
                                }else if(driverTriedOrder > triedOrder) {
                                    isSuccessDriverPresentInNextTries = true;
                                }
                            }
                            // A row is written only when its status actually changed, and the
                            // remark is set to match the new status.
                            if(statusToUpdate != driverStatus) {
                                osdDriverLogger.log(Level.INFO,"Going to set status - {0} for inf ID {1}",new Object[]{statusToUpdate,infID});
                                driverDetailsRow.set("STATUS", statusToUpdate);
                                driverDetailsRow.set("REMARKS", getRemarksForDriverStatus(statusToUpdate));
                                deviceDetailsDO.updateRow(driverDetailsRow);
                            }
                        }

                        // The reported status is stored as is, except that an install (1) is
                        // demoted to 9 when a later try also succeeded. A reboot-required report
                        // (10) is never demoted.
                        int currentStatusToUpdate = status;
                        String currentRemarksToUpdate = getRemarksForDriverStatus(currentStatusToUpdate);
                        if(status == 1 && isSuccessDriverPresentInNextTries) {
                            currentStatusToUpdate = 9;
                            currentRemarksToUpdate = getRemarksForDriverStatus(currentStatusToUpdate);
                        } else if(status == 6 || status == 4) {
                            // For statuses 6 and 4, error codes are recorded, with -1 for any
                            // missing code. There is one error row per INF detail, created or
                            // overwritten, and the remark comes from the failure-code table.
                            int internalErrorCode = deviceStatusMap.containsKey("INTERNAL_ERROR_CODE") ? Integer.parseInt(deviceStatusMap.get("INTERNAL_ERROR_CODE").toString()) : -1;
                            long systemErrorCode = deviceStatusMap.containsKey("SYSTEM_ERROR_CODE") ? Long.parseLong(deviceStatusMap.get("SYSTEM_ERROR_CODE").toString()) : -1;
                            Row deploymentDriverINFErrorCodeRow = deviceDetailsDO.getRow("DeploymentDriverINFErrorCode", new Criteria(Column.getColumn("DeploymentDriverINFErrorCode", "DEPLOYMENT_INF_DETAILS_ID"), currentDriverDetailsRow.get("DEPLOYMENT_INF_DETAILS_ID"), QueryConstants.EQUAL));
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
                        // The reported INF's tried order, status and remark are written last,
                        // after its sibling rows have been adjusted.
                        currentDriverDetailsRow.set("TRIED_ORDER", triedOrder);
                        osdDriverLogger.log(Level.INFO,"Going to set status - {0} for inf ID {1}",new Object[]{currentStatusToUpdate,infID});
                        currentDriverDetailsRow.set("STATUS", currentStatusToUpdate);
                        currentDriverDetailsRow.set("REMARKS", currentRemarksToUpdate);
                        deviceDetailsDO.updateRow(currentDriverDetailsRow);

                        // The count uses the reported status, not the possibly demoted one, and
                        // only when it is in the changeable set. The status name comes from
                        // DRIVER_STATUS_VALUE_MAP.
                        if(Arrays.stream(OSDConstants.DRIVER_INSTALLATION_CHANGEABLE_STATUS).anyMatch(changeableStatus -> changeableStatus == status)) {
                            driverDetailsCountMap.merge(OSDMETrackConstants.DRIVER_STATUS_VALUE_MAP.get(status), 1, Integer::sum);
                        }
                    }

                    // Device status: -2 - yet to upgrade, 3 - updated, 16 - reboot required, 14 - installed via windows update, 15 - update skipped
                    int deviceStatusToUpdate = deviceStatus;
                    // Success: a device already at 1 or 3 keeps its status. From -2, or from 16
                    // when no later try succeeded, it becomes 3. Otherwise it takes the reported
                    // status. For example, -2 with report 1 gives 3, and -1 with report 1 gives 1.
                    if (Arrays.stream(OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS).anyMatch(successStatus -> successStatus == status)) {
                        if(deviceStatus == 1 || deviceStatus == 3) {
                            deviceStatusToUpdate = deviceStatus;
                        } else {
                            // The && binds tighter than ||, so the later-success flag limits only
                            // the 16 case.
                            if(deviceStatus == -2 || deviceStatus == 16 && !isSuccessDriverPresentInNextTries) {
                                deviceStatusToUpdate = 3;
                            } else {
                                deviceStatusToUpdate = status;
                            }
                        }
                    } else if (Arrays.stream(OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS).anyMatch(rebootStatus -> rebootStatus == status)) {
                        // Reboot required: a device at -2, 3 or 16 becomes 16, and any other
                        // device becomes 10.
                        if(deviceStatus == -2 || deviceStatus == 3 || deviceStatus == 16) {
                            deviceStatusToUpdate = 16;
                        }else {
                            deviceStatusToUpdate = 10;
                        }
                    }else if(Arrays.stream(OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS).anyMatch(failedStatus -> failedStatus == status ) && driversCountForDevice == failureDriversCount+1) {
                        // A failure changes the device only when every other INF also failed,
                        // which is when the total equals the failures plus one. For example, three
                        // INFs with two earlier failures plus this one give 3 = 2 + 1. A device at
                        // -2 then becomes 15, and any other takes the reported status.
                        if(deviceStatus == -2) {
                            deviceStatusToUpdate = 15;
                        } else {
                            deviceStatusToUpdate = status;
                        }

                    }else if((status == 11 || status == 4) && driversCountForDevice == (failureDriversCount + betterDriverInstalledCount + skippedDriversCount + 1)) {
                        // Skip or failure, when every other INF failed, was skipped or was
                        // superseded: -2 or 16 becomes 15, and anything else becomes 14.
                        if(deviceStatus == -2 || deviceStatus == 16) {
                            deviceStatusToUpdate = 15;
                        }
                        else {
                            deviceStatusToUpdate = 14;
                        }
                    } else if (status == 0 || status == 14) {
                        // Statuses 0 and 14 are copied directly. Any other case leaves the device
                        // status unchanged.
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
            // A single write for all devices. If it throws, the catch logs at INFO level and the
            // tracking counts are not sent.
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
     * Maps INF-level status codes to localized remarks. 1 and 12 share the installed text and 10
     * and 13 share the reboot text. Any unlisted code, including 0, gives an empty string.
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
     * Maps device-level status codes to localized remarks. 10, 13 and 16 share the reboot text,
     * and 1 and 12 share the installed text. Unlisted codes give an empty string.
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

    /**
     * Chooses a failure remark from the agent's internal error code. Code 352 is split further by
     * system error code 2. 354 and 357 share the repository-inaccessible text, and any other code,
     * including the -1 default, gives the generic failure text.
     */
    public String getRemarksForDriverInstallationFailure(int internalErrorCode, long systemErrorCode) {
        switch (internalErrorCode) {
            case 351:
                return I18N.getMsg("osd.driver.installation.INF_MISSING");
            case 352:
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

	
	public Long getBranchOfficeId(Long machineId, Long timestamp) throws Exception {
		// Starts at -1, which is also passed as the third argument to getDeploymentDetailsDO.
		// Despite its name, the variable ends up holding the branch office ID, or -1 when the
		// deployment has no branch office relation.
		Long deploymentId = -1L;
		DataObject deploymentDo = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp,
				deploymentId);
		if(!deploymentDo.isEmpty() && deploymentDo.containsTable("DeploymentToBranchOfficeRel")) {
			deploymentId = (Long)deploymentDo.getFirstRow("DeploymentToBranchOfficeRel").get("BRANCH_OFFICE_ID");
		}
		return deploymentId;
	}
	
	/**
	 * This method is used to get the device details joined with Driver tables.
	 * @param criteria
	 * @return the fetched DataObject, or null if the query fails
	 */
	public DataObject getDeviceDetailsWithDriversDO(Criteria criteria) {
		// Loads a deployment's devices with their drivers in one query. Inner joins drop devices
		// missing DeploymentDriverDetails or DeviceInstancePath. Left joins keep devices without
		// manufacturer, hardware mappings, INFs, library details or error codes. Returns null on
		// DataAccessException.
		try {
			SelectQuery deviceDetailsQuery = new SelectQueryImpl(Table.getTable("PDDriverInstallation"));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeploymentDriverDetails", new String[]{"DRIVER_ID"}, new String[]{"DRIVER_ID"}, Join.INNER_JOIN));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.LEFT_JOIN));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeviceInstancePath", new String[]{"DEVICE_INSTANCE_PATH_ID"}, new String[]{"DEVICE_INSTANCE_PATH_ID"}, Join.INNER_JOIN));
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeviceHardwareMapping", new String[]{"DRIVER_INSTALLATION_ID"}, new String[]{"DRIVER_INSTALLATION_ID"}, Join.LEFT_JOIN));
			deviceDetailsQuery.addJoin(new Join("DeviceHardwareMapping", "HardwareIDList", new String[]{"HARDWARE_ID_LIST_ID"}, new String[]{"HARDWARE_ID_LIST_ID"}, Join.LEFT_JOIN));
			// Join to get inf details
			deviceDetailsQuery.addJoin(new Join("PDDriverInstallation", "DeploymentDriverINFDetails", new String[]{"DRIVER_INSTALLATION_ID"}, new String[]{"DRIVER_INSTALLATION_ID"}, Join.LEFT_JOIN));
			deviceDetailsQuery.addJoin(new Join("DeploymentDriverINFDetails", "DriverLibraryDetails" ,new String[]{"DRIVER_DETAILS_ID"}, new String[]{"DRIVER_DETAILS_ID"}, Join.LEFT_JOIN));
			deviceDetailsQuery.addJoin(new Join("DeploymentDriverINFDetails", "DeploymentDriverINFErrorCode", new String[]{"DEPLOYMENT_INF_DETAILS_ID"}, new String[]{"DEPLOYMENT_INF_DETAILS_ID"}, Join.LEFT_JOIN));
			
			// A null table with "*" selects every column of every joined table. That fills the
			// DataObject with rows of each table, which callers then query in memory.
			deviceDetailsQuery.addSelectColumn(new Column(null, "*"));
			// Set the criteria
			deviceDetailsQuery.setCriteria(criteria);
			
			return SyMUtil.getPersistence().get(deviceDetailsQuery);
		} catch (DataAccessException e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception in getDeviceDetailsWithDriversDO...", e);
		}
		return null;
	}
	
	/**
	 * A null criteria fetches the whole PDDriverInProgress table. Any exception is logged and null
	 * is returned, so callers check for null as well as empty.
	 */
	public DataObject getPDDriverInProgressDO(Criteria criteria) {
		DataObject pdDriverInProgressDO = null;
		try {		
			SelectQuery pdDriverInProgressSelectQuery = new SelectQueryImpl(Table.getTable("PDDriverInProgress"));
			if(criteria != null) {
				pdDriverInProgressSelectQuery.setCriteria(criteria);
			}
			pdDriverInProgressSelectQuery.addSelectColumn(new Column(null, "*"));
			pdDriverInProgressDO = SyMUtil.getPersistence().get(pdDriverInProgressSelectQuery);
		}catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception while getting pdDriverInProgress DO...",e);
		}
		return pdDriverInProgressDO;
	}
	
	/**
	 * Sends {"DriverSettings": {"Drivers": [...], "DriverInstallState": n}} under the "OSDA"
	 * module. In this class, 0 means skipped, 1 means no repository, and 2 means a framed list.
	 * Failures are logged and not thrown.
	 */
	public void sendDriverDataToAgent(Long clientID, JSONArray drivers, int driverInstallState){
		try {
			//Two level JSON for the Agent.
			JSONObject replyToAgent = new JSONObject();
			JSONObject driverSettings = new JSONObject();
			
			driverSettings.put("Drivers", drivers);
			driverSettings.put("DriverInstallState", driverInstallState);
			
			replyToAgent.put("DriverSettings", driverSettings);
			osdDriverLogger.log(Level.INFO, "Going to send driverSettings for client ID : {0} - {1}", new Object[]{clientID,driverSettings.toString()});
			//Sending data to Agent
			OSDAgentUtil.getInstance().sendDataToAgent(clientID, replyToAgent.toString(), "OSDA", false);
		}
		catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Exception in sending Driver data to Agent : ", drivers.toString());
		}
		
	}
	
	/*Method to get the Select Query to fetch Driver list*/
	public SelectQuery getDriversListSelectQuery() {
		// Builds the candidate query for driver matching, without criteria;
		// frameAndSendDriversToAgent adds them. All joins are inner, so a mapping missing its
		// hardware ID, OS, driver, path, repository or office link is never offered. Returns null
		// if building fails.
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("HardwareTargetOSMapping"));
			
			query.addJoin(new Join("HardwareTargetOSMapping", "HardwareIDList", new String[] {"HARDWARE_ID"}, new String[] {"HARDWARE_ID_LIST_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("HardwareTargetOSMapping", "TargetOSVersion", new String[] {"TARGET_OS_ID"}, new String[] {"TARGET_OS_VERSION_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] {"DRIVER_DETAILS_ID"}, new String[] {"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] {"DRIVER_PATH"}, new String[] {"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] {"LIBRARY_ID"},new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] {"SHARE_REPOSITORY_ID"},new String[] {"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
			
			query.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
			// MAX(DRIVER_DATE_TIMESTAMP) is the only aggregate. Every other selected column, plus
			// DRIVER_PROVIDER, is listed in the GROUP BY below so the grouped query is valid.
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP").maximum());
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"));
			query.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"));
			
			
			query.addSelectColumn(Column.getColumn("TargetOSVersion", "*"));
			
			query.addSelectColumn(Column.getColumn("HardwareIDList", "*"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
			query.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
			
			query.addSelectColumn(Column.getColumn("DriverLibraryPath", "*"));
			query.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
			query.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
			
			query.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			query.addSelectColumn(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
			
			List<Column> groupByList = new ArrayList<Column>();
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_PROVIDER"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			groupByList.add(Column.getColumn("TargetOSVersion", "TARGET_OS_VERSION_ID"));
			groupByList.add(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"));
			groupByList.add(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"));
			groupByList.add(Column.getColumn("TargetOSVersion", "SUITE_MASK"));
			groupByList.add(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"));
			groupByList.add(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "MINOR_VERSION"));
			groupByList.add(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"));
			
			groupByList.add(Column.getColumn("HardwareIDList", "HARDWARE_ID_LIST_ID"));
			groupByList.add(Column.getColumn("HardwareIDList", "HARDWARE_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
			groupByList.add(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
			
			groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
			groupByList.add(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
			groupByList.add(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
			groupByList.add(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
			
			groupByList.add(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			groupByList.add(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"));
			
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_VERSION"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"));
			groupByList.add(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"));
			
			GroupByClause groupByClause = new GroupByClause(groupByList);
			query.setGroupByClause(groupByClause);
			
			return query;
			
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception while getting driver list select query...", e);
		}
		return null;
	}

    /**
     * This method would frame the driver details based on the driver request and send to agent.
     */
    public void frameAndSendDriversToAgent(DataObject deviceDetailsDO, Map<String, Object> driverRequest, Long clientID, Long remoteOfficeId, long deploymentID,boolean isFromReplicationResponse) throws Exception {
        // Each element is a map {"STORAGE_DETAILS": {..., "DRIVER_LIST": [...]}}, one per library.
        // Drivers are appended to the nested list, which is the same object held in
        // storageDetailsCache.
        ArrayList<Object> drivers = new ArrayList<Object>();
        try {
            int driverInstallationGroupID = Integer.parseInt(driverRequest.get("GROUP_ID").toString());
            osdDriverLogger.log(Level.INFO, "Going to frame and send drivers to agent for driver installation group {0} with deployment ID : {1} and isFromReplicationResponse : {2}", new Object[]{driverInstallationGroupID, deploymentID,isFromReplicationResponse});
            Map<String, Object> machineSettings = (HashMap) driverRequest.get("OperatingSystemDetails");
            // Missing device lists become empty, so a request with only one list type still works.
            List<Object> deviceList = driverRequest.get("DEVICE_LIST") == null ? new ArrayList<Object>() : (ArrayList) driverRequest.get("DEVICE_LIST");
            List<Object> installedDeviceList = driverRequest.get("PRE_INSTALLED_DEVICE_LIST") == null ? new ArrayList<Object>() : (ArrayList) driverRequest.get("PRE_INSTALLED_DEVICE_LIST");
            SelectQuery driverDetailsSelectQuery = getInstance().getDriversListSelectQuery();
            // The candidate set is the drivers whose target OS fits the machine, in libraries
            // bound to the deployment's office, with DRIVER_STATUS other than 2.
            Criteria machineSettingsCriteria = getInstance().getCriteriaFromMachineSettings(machineSettings);
            Criteria branchOfficesCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            Criteria activeDriverCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_STATUS"), Integer.valueOf(2), QueryConstants.NOT_EQUAL);
            driverDetailsSelectQuery.setCriteria(machineSettingsCriteria.and(branchOfficesCriteria).and(activeDriverCriteria));
            // The candidates are loaded once. All later matching is done in memory on this
            // DataObject.
            DataObject driverDetailsDO = SyMUtil.getPersistence().get(driverDetailsSelectQuery);
            // Library ID to its storage details map. The same map object is placed in drivers, so
            // drivers added later for that library appear in the output.
            Map<Long, Object> storageDetailsCache = new HashMap<Long, Object>();
            // Keys of the form library@path@driver that are already in drivers, so a second device
            // reuses the entry instead of duplicating it.
            List<String> alreadyAddedDriversDetails = new ArrayList<String>();
            // Library ID, then driver ID, to the index of that driver's entry in the library's
            // DRIVER_LIST. It is used to append further device IDs to an existing entry.
            Map<Long, Map<Long, Integer>> driverListINFIndexDetailsList = new HashMap<Long, Map<Long, Integer>>();
            boolean isRepoScanRequired = false;

            // Check matching driver for the driver missed devices
            osdDriverLogger.log(Level.INFO, "Going to check DO for matching driver for driver missed devices...");
            // The per-device driver cap; -1 in the parameter means no cap.
            int driverCountForDevice = getDriversCountForDeviceFromOSDParams();
            for (Object deviceObject : deviceList) {
                List<Long> addedDriverINFIDs = new ArrayList<Long>();
                Map<String, Object> device = (HashMap) deviceObject;
                int deviceSpecificID = Integer.parseInt(device.get("DEVICE_SPECIFIC_ID").toString());

                // Drivers already mapped to this device by earlier requests of the same
                // deployment. The list is changed below.
                List<Long> driversMappedWithDevice = getDriversMappedWithDeviceFromDO(deviceDetailsDO, deviceSpecificID, deploymentID);
                osdDriverLogger.log(Level.INFO, "Going to check matching driver in DO for driver missed device with device specific ID : {0} ", deviceSpecificID);

                List<String> hardwareIDList = device.get("HARDWARE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList) device.get("HARDWARE_ID_LIST");
                if (!hardwareIDList.isEmpty()) {
                    // Hardware IDs are translated to HardwareIDList IDs inside the loaded
                    // candidates, then to mapping rows. addOrUpdateDrivers is called only when at
                    // least one mapping row matches.
                    Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.toArray(), QueryConstants.IN, false);
                    List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", hardwareIDCriteria), "HARDWARE_ID_LIST_ID");
                    Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                    Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria);
                    if (matchedDriverRow != null) {
                        osdDriverLogger.log(Level.INFO, "Matching drivers found for the device with Hardware IDs");
                        addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria, deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                    }
                }

                // Compatible IDs are tried only while the device is under the cap.
                // addedDriverINFIDs is shared by both passes, so the cap counts drivers from
                // either pass.
                if (addedDriverINFIDs.size() < driverCountForDevice) {
                    osdDriverLogger.log(Level.INFO, "Going to check with compatible IDs. The addedDrivers count is {0}", addedDriverINFIDs.size());
                    List<String> compatibleIDList = device.get("COMPATIBLE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList) device.get("COMPATIBLE_ID_LIST");
                    if (!compatibleIDList.isEmpty()) {
                        Criteria compatibleIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), compatibleIDList.toArray(), QueryConstants.IN, false);
                        List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", compatibleIDCriteria), "HARDWARE_ID_LIST_ID");
                        Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                        Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria);
                        if (matchedDriverRow != null) {
                            osdDriverLogger.log(Level.INFO, "Matching drivers found for the device with compatible IDs");
                            addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria, deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                        }
                    }
                }

                if (!addedDriverINFIDs.isEmpty()) {
                    List<Long> driversToBeMapped = new ArrayList<Long>(addedDriverINFIDs);
                    osdDriverLogger.log(Level.INFO, "Drivers {0} found for device with device specific ID : {1}",new Object[]{addedDriverINFIDs, deviceSpecificID});
                    // A device that received drivers is created or updated with status -1, yet to
                    // install.
                    Row pdDriverInstallationRow = addOrUpdateDeviceDetails(device, deviceDetailsDO, deploymentID, -1, getRemarksForDeviceStatus(-1));

                    // Splits the sets. driversToBeMapped keeps newly added drivers not yet mapped,
                    // and driversMappedWithDevice keeps earlier drivers not offered now. For
                    // mapped [5, 7] and added [7, 9], 9 is mapped and 5 is left over.
                    driversToBeMapped.removeIf(driversMappedWithDevice::contains);
                    driversMappedWithDevice.removeIf(addedDriverINFIDs::contains);

                    // Leftover drivers still at -1 become 2, replication failed, when called after
                    // replication, and -3, timed out, otherwise.
                    if (!driversMappedWithDevice.isEmpty()) {
                        List<Long> failedDrivers=new ArrayList<>();
                        for (long driverDetailsID : driversMappedWithDevice) {
                            Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                            if (status != null && status == -1) {
                                failedDrivers.add(driverDetailsID);
                            }
                        }
                        if (!failedDrivers.isEmpty()) {
                            int statusToUpdate=isFromReplicationResponse? 2 : -3;
                            osdDriverLogger.log(Level.INFO, "Going to update {0} status for driver IDs : {1} with device specific ID : {2}", new Object[]{statusToUpdate, failedDrivers, deviceSpecificID});
                            changeDriverStatusInDO(deviceDetailsDO, Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()), failedDrivers, statusToUpdate);
                        }
                    }

                    if (pdDriverInstallationRow != null && !driversToBeMapped.isEmpty()) {
                        osdDriverLogger.log(Level.INFO, "Going to map drivers {0} with device specific ID : {1}", new Object[]{driversToBeMapped, deviceSpecificID});
                        // New mappings start with INF status -1 and its remark.
                        mapDriversWithDeviceDetails(deviceDetailsDO, driversToBeMapped, pdDriverInstallationRow, -1);
                    }else {
                        osdDriverLogger.log(Level.INFO, "Skipped mapping of drivers with device for device specific ID : {0} for deployment ID {1}", new Object[]{deviceSpecificID, deploymentID});
                    }
                } else if(isFromReplicationResponse && !driversMappedWithDevice.isEmpty()){
                    // Nothing was offered after a replication, but earlier drivers exist. Those
                    // still at -1 become 2, and the device itself becomes 2 only if every earlier
                    // driver was still at -1.
                    Row pdDriverInstallationRow=deviceDetailsDO.getRow("PDDriverInstallation",new Criteria(Column.getColumn("PDDriverInstallation","DEVICE_SPECIFIC_ID"),deviceSpecificID,QueryConstants.EQUAL));
                    if(pdDriverInstallationRow!=null){
                        List<Long> replicationFailedDrivers=new ArrayList<>();
                        for(long driverDetailsID:driversMappedWithDevice){
                            Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                            if(status != null && status == -1){
                                replicationFailedDrivers.add(driverDetailsID);
                            }
                        }
                        if(!replicationFailedDrivers.isEmpty()){
                            osdDriverLogger.log(Level.INFO,"Going to update replication failed status for driver IDs : {0} with device specific ID : {1}",new Object[]{replicationFailedDrivers,deviceSpecificID});
                            if(replicationFailedDrivers.size()==driversMappedWithDevice.size()){
                                addOrUpdateDeviceDetails(device,deviceDetailsDO,deploymentID,2,getRemarksForDeviceStatus(2));
                            }
                            changeDriverStatusInDO(deviceDetailsDO,Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()),replicationFailedDrivers,2);
                        }
                    }
                } else if(driversMappedWithDevice.isEmpty()) {
                    // No driver matched and none was mapped before. The device is marked 0, driver
                    // missing, and a repository scan is requested below.
                    osdDriverLogger.log(Level.INFO, "Drivers not found for device with device specific ID : {0}", deviceSpecificID);
                    addOrUpdateDeviceDetails(device, deviceDetailsDO, deploymentID, 0, getRemarksForDeviceStatus(0));
                    // If matching driver not found for a device, initiate scan
                    isRepoScanRequired = true;
                }
            }

            // Check matching driver for the driver pre installed devices
            osdDriverLogger.log(Level.INFO, "Going to check DO for matching driver for driver pre installed devices...");
            for (Object installedDeviceObject : installedDeviceList) {
                List<Long> addedDriverINFIDs = new ArrayList<Long>();
                Map<String, Object> installedDevice = (HashMap) installedDeviceObject;
                int deviceSpecificID = Integer.parseInt(installedDevice.get("DEVICE_SPECIFIC_ID").toString());
                List<Long> driversMappedWithDevice = getDriversMappedWithDeviceFromDO(deviceDetailsDO, deviceSpecificID, deploymentID);
                List<String> hardwareIDList = installedDevice.get("HARDWARE_ID_LIST") == null ? new ArrayList<String>() : (ArrayList) installedDevice.get("HARDWARE_ID_LIST");
                String driverDate = installedDevice.get("DRIVER_DATE").toString();
                // The installed driver's date becomes a timestamp, -1 if unparseable, so only
                // strictly newer library drivers are offered as upgrades.
                Long driverTimestamp = getInstance().convertDriverDateToTimestamp(driverDate);
                osdDriverLogger.log(Level.INFO, "Going to check matching driver in DO for driver pre installed device with device specific ID : {0} and driver timestamp {1}", new Object[]{deviceSpecificID, driverTimestamp});

                Criteria timeStampCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), driverTimestamp, QueryConstants.GREATER_THAN);
                List driverDetailsIDList = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("DriverLibraryDetails", timeStampCriteria), "DRIVER_DETAILS_ID");
                Criteria driverDetailsIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverDetailsIDList.toArray(), QueryConstants.IN);

                if (!hardwareIDList.isEmpty()) {
                    Criteria hardwareIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), hardwareIDList.toArray(), 8, false);
                    List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", hardwareIDCriteria), "HARDWARE_ID_LIST_ID");
                    Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), 8);
                    // The hardware-ID match is filtered by date here, and addOrUpdateDrivers below
                    // is given the same date filter. In the compatible-ID path,
                    // both filters are passed on as well.
                    Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria.and(driverDetailsIDCriteria));
                    if (matchedDriverRow != null) {
                        osdDriverLogger.log(Level.INFO, "Matching drivers with better versions found for the device with Hardware IDs");
                        addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria.and(driverDetailsIDCriteria), deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                    }
                }

                if (addedDriverINFIDs.size() < driverCountForDevice) {
                    osdDriverLogger.log(Level.INFO, "Going to check with compatible IDs. The addedDrivers count is {0}", addedDriverINFIDs.size());
                    List<String> compatibleIDList = installedDevice.get("COMPATIBLE_ID_LIST") == null ? new ArrayList<>() : (ArrayList) installedDevice.get("COMPATIBLE_ID_LIST");
                    if (!compatibleIDList.isEmpty()) {
                        Criteria compatibleIDCriteria = new Criteria(Column.getColumn("HardwareIDList", "HARDWARE_ID"), compatibleIDList.toArray(), QueryConstants.IN, false);
                        List hardwareIDListIDs = DBUtil.getColumnValuesAsList(driverDetailsDO.getRows("HardwareIDList", compatibleIDCriteria), "HARDWARE_ID_LIST_ID");
                        Criteria hardwareIDListIDCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "HARDWARE_ID"), hardwareIDListIDs.toArray(), QueryConstants.IN);
                        Row matchedDriverRow = driverDetailsDO.getRow("HardwareTargetOSMapping", hardwareIDListIDCriteria.and(driverDetailsIDCriteria));
                        if (matchedDriverRow != null) {
                            osdDriverLogger.log(Level.INFO, "Matching drivers with better versions found for the device with Compatible IDs");
                            addOrUpdateDrivers(drivers, deviceDetailsDO, driverDetailsDO, hardwareIDListIDCriteria.and(driverDetailsIDCriteria), deviceSpecificID, storageDetailsCache, alreadyAddedDriversDetails, driverListINFIndexDetailsList, driversMappedWithDevice, addedDriverINFIDs,isFromReplicationResponse);
                        }
                    }
                }

                if (!addedDriverINFIDs.isEmpty()) {
                    osdDriverLogger.log(Level.INFO, "Drivers {0} found for driver pre installed device with device specific ID : {1}", new Object[]{addedDriverINFIDs, deviceSpecificID});
                    List<Long> driversToBeMapped = new ArrayList<Long>(addedDriverINFIDs);
                    // Pre-installed devices that get a newer driver are stored with status -2, yet
                    // to upgrade.
                    Row pdDriverInstallationRow = addOrUpdateDeviceDetails(installedDevice, deviceDetailsDO, deploymentID, -2, getRemarksForDeviceStatus(-1));

                    driversToBeMapped.removeIf(driversMappedWithDevice::contains);
                    driversMappedWithDevice.removeIf(addedDriverINFIDs::contains);

                    if (!driversMappedWithDevice.isEmpty()) {
                        List<Long> failedDrivers=new ArrayList<>();
                        for (long driverDetailsID : driversMappedWithDevice) {
                            Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                            if (status != null && status == -1) {
                                failedDrivers.add(driverDetailsID);
                            }
                        }
                        if (!failedDrivers.isEmpty()) {
                            int statusToUpdate=isFromReplicationResponse? 2 : -3;
                            osdDriverLogger.log(Level.INFO, "Going to update {0} status for driver IDs : {1} with device specific ID : {2}", new Object[]{statusToUpdate, failedDrivers, deviceSpecificID});
                            changeDriverStatusInDO(deviceDetailsDO, Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()), failedDrivers, statusToUpdate);
                        }
                    }

                    if (pdDriverInstallationRow != null && !driversToBeMapped.isEmpty()) {
                        osdDriverLogger.log(Level.INFO, "Going to map drivers {0} with device specific ID : {1}", new Object[]{driversToBeMapped, deviceSpecificID});
                        mapDriversWithDeviceDetails(deviceDetailsDO, driversToBeMapped, pdDriverInstallationRow, -1);
                    } else {
                        osdDriverLogger.log(Level.INFO, "Skipped mapping of drivers with device for device specific ID : {0} for deployment ID {1}", new Object[]{deviceSpecificID, deploymentID});
                    }
                } else if (isFromReplicationResponse && !driversMappedWithDevice.isEmpty()) {
                    // After a replication with nothing newer offered, earlier drivers still at -1
                    // become 2. The device becomes 15 only when all of them were still at -1.
                    osdDriverLogger.log(Level.INFO, "Going to mark mapped devices {0} as replication failed with device specific ID : {1}", new Object[]{driversMappedWithDevice, deviceSpecificID});
                    Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, QueryConstants.EQUAL));
                    List<Long> replicationFailedDrivers = new ArrayList<>();
                    for (long driverDetailsID : driversMappedWithDevice) {
                        Integer status = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsID);
                        if (status != null && status == -1) {
                            replicationFailedDrivers.add(driverDetailsID);
                        }
                    }
                    if(!replicationFailedDrivers.isEmpty()){
                        osdDriverLogger.log(Level.INFO,"Going to update replication failed status for driver IDs : {0} with device specific ID : {1}",new Object[]{replicationFailedDrivers,deviceSpecificID});
                        if(replicationFailedDrivers.size()==driversMappedWithDevice.size()){
                            addOrUpdateDeviceDetails(installedDevice,deviceDetailsDO,deploymentID,15,getRemarksForDeviceStatus(15));
                        }
                        changeDriverStatusInDO(deviceDetailsDO,Long.valueOf(pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID").toString()),replicationFailedDrivers,2);
                    }
                }else if(driversMappedWithDevice.isEmpty()) {
                    // A pre-installed device with no newer driver is only logged. Its status stays
                    // as is and no scan is requested for it.
                    osdDriverLogger.log(Level.INFO, "Drivers not found for driver pre installed device with device specific ID : {0}", deviceSpecificID);
                }
            }
            // Everything changed for both device lists is written in one update before the agent
            // is told.
            SyMUtil.getPersistence().update(deviceDetailsDO);

            OSDAgentUtil.getInstance().populateDriverInstallationTable(deploymentID, driverInstallationGroupID, -1, I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));

            // A scan starts only when some missing device had no match, the group is below 2, and
            // no scan is recorded for this deployment yet. The local office is included unless
            // CustomerInfoUtil.isSAS() is true, and the deployment's office is added when it
            // differs.
            if (isRepoScanRequired && driverInstallationGroupID < 2 && !isScanAlreadyInitiated(deploymentID)) {
                List<Long> remoteOfficeIDList = new ArrayList<Long>();
                if(!CustomerInfoUtil.isSAS()){
                    remoteOfficeIDList.add(OSDConstants.LOCAL_OFFICE);
                }
                if(!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                    remoteOfficeIDList.add(remoteOfficeId);
                }

                osdDriverLogger.log(Level.INFO, "Going to initiate scan for branch office driver repositories driver repositories with remote office ID : {0} in driver installation group {1} for deployment ID : {2}", new Object[]{remoteOfficeIDList,driverInstallationGroupID,deploymentID});
                initiateScanForBranchOfficeDriverRepositories(remoteOfficeIDList);
                // Setting REPO_SCAN_STATUS to 1 makes isScanAlreadyInitiated stop further scans
                // for this deployment.
                updateScanInitiatedStatusInPDDriverInProgress(deploymentID, driverInstallationGroupID, 1);
            }

            // The list is sent with install state 2 even when empty. If anything above throws, the
            // catch logs it and the agent gets no reply.
            sendDriverDataToAgent(clientID, new JSONArray(drivers), 2);

        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception in sending driver details to agent : ", e);
        }
    }

	/**
	 * inf status of the driver for a device is obtained from deploymentDriverINFDetailsRow
	 * 
	 * @param deviceDetailsDO Data Object that has details about ProDeployment deployment-based details
	 * @param pdDriverInstallationRow Row used to identify the driver installation details for a given deployment
	 * @param driverDetailsId Driver details ID for which we are need status in current scenario
	 */
	private Integer getDriverStatusFromDO(DataObject deviceDetailsDO, Row pdDriverInstallationRow, Long driverDetailsId) {
		// Returns the status of one INF for one device, or null on any failure, including when no
		// matching row exists, in which case a warning is logged.
		Integer infStatus = null;
		try {
			Criteria deploymentINFDetailsCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID"), QueryConstants.EQUAL);
			deploymentINFDetailsCriteria = deploymentINFDetailsCriteria.and(new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL));
			Row deploymentINFDetailsRow = deviceDetailsDO.getRow("DeploymentDriverINFDetails", deploymentINFDetailsCriteria);
			infStatus = Integer.parseInt(deploymentINFDetailsRow.get("STATUS").toString());
		} catch (Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception while getting driver status from DO", e);
		}

		return infStatus;
	}

	/**
	 * Gets OSDCustomerParameter for maximum driver count for a device during post deployment(-1 is a special case meaning unlimited)
	 * 
	 * @return total number of drivers that can be injected for a device during post deployment
	 */
	public int getDriversCountForDeviceFromOSDParams() {
		// The parameter must parse as an integer, and -1 becomes Integer.MAX_VALUE. For example,
		// "3" caps each device at three drivers.
		int driverCountForDevice = Integer.parseInt(OSDUtil.getInstance().getOSDCustomerParameter("DRIVER_COUNT_FOR_DEVICE_DURING_POST_DEPLOYMENT"));
		driverCountForDevice = driverCountForDevice == -1 ? Integer.MAX_VALUE : driverCountForDevice;
		return driverCountForDevice;
	}

	/**
	 * add driver to storage and when inf needs to inserted
	 * 
	 * @param drivers List of all the drivers(along with the storages) for a given deployment
	 * @param deviceDetailsDO Data Object that has details about ProDeployment deployment-based details
	 * @param driverObject Data Object that has details about drivers and the library
	 * @param driverCriteria Criteria to get the driver details IDs from HardwareTargetOSMapping
	 * @param deviceSpecificID Device specific ID of the device
	 * @param storageDetailsCache Ensures that storage details are not repeated within the "drivers" List for a storage ID
	 * @param alreadyAddedDriversDetails Ensures that driver details are not repeated within the "drivers" List for a given deployment
	 * @param driverListINFIndexDetailsList Contains list of driver Indexes that can be used to add device specific ID
	 * @param driversMappedWithDevice List of drivers which are already associated for a given device
	 * @param addedDriverINFIDs List of INF IDs that are already added to "drivers" list
	 * @param isFromReplicationResponse Whether the request comes from a replication response
	 */
	@SuppressWarnings("unchecked")
	private void addOrUpdateDrivers(List<Object> drivers, DataObject deviceDetailsDO, DataObject driverObject, Criteria driverCriteria, int deviceSpecificID, Map<Long, Object> storageDetailsCache, List<String> alreadyAddedDriversDetails, Map<Long, Map<Long, Integer>> driverListINFIndexDetailsList, List<Long> driversMappedWithDevice, List<Long> addedDriverINFIDs, boolean isFromReplicationResponse) {
		// Adds the newest matching drivers to drivers until the device reaches its cap, reusing
		// library and driver entries already emitted. Any exception is logged as severe and the
		// drivers added so far remain.
		try {
			addedDriverINFIDs = addedDriverINFIDs == null ? new ArrayList<>() : addedDriverINFIDs;
			Criteria deviceSpecificIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, QueryConstants.EQUAL);
			Row pdDriverInstallationRow = deviceDetailsDO.getRow("PDDriverInstallation", deviceSpecificIDCriteria);
			// The counter starts at the number already added for this device, so a second call for
			// compatible IDs continues toward the same cap.
			int counter = addedDriverINFIDs.size();
			if(!driverObject.isEmpty()) {
				List<Long> driverLibraryDetailsIDList = DBUtil.getColumnValuesAsList(driverObject.getRows("HardwareTargetOSMapping", driverCriteria), "DRIVER_DETAILS_ID");
				Criteria driverLibraryDetailsIDCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverLibraryDetailsIDList.toArray(), QueryConstants.IN);
				DataObject driverLibraryDetailsDO = driverObject.getDataObject("DriverLibraryDetails", driverLibraryDetailsIDCriteria);
				// Sorted by driver date, newest first, so the cap keeps the most recent drivers.
				driverLibraryDetailsDO.sortRows("DriverLibraryDetails", new SortColumn[] { new SortColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DATE_TIMESTAMP"), false) });
				ListIterator<Long> driverLibraryDetailsSortedIDIterator = DBUtil.getColumnValuesAsList(driverLibraryDetailsDO.getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID").listIterator();
				DataObject hwTargetOSMappingDO = driverObject.getDataObject("HardwareTargetOSMapping",driverCriteria);
				int driverCountForDevice = getDriversCountForDeviceFromOSDParams();
				while(driverLibraryDetailsSortedIDIterator.hasNext() && counter < driverCountForDevice) {
					Criteria hardwareTargetOSMappingCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverLibraryDetailsSortedIDIterator.next(), QueryConstants.EQUAL);
					// A driver matched through several mappings takes its library and path from
					// the first row found within the matching set.
					Row hwTargetOSMappingRow = hwTargetOSMappingDO.getRow("HardwareTargetOSMapping", hardwareTargetOSMappingCriteria);
					long libraryID = Long.parseLong(hwTargetOSMappingRow.get("LIBRARY_ID").toString());
					long driverPathID = Long.parseLong(hwTargetOSMappingRow.get("DRIVER_PATH").toString());
					long driverDetailsId = Long.parseLong(hwTargetOSMappingRow.get("DRIVER_DETAILS_ID").toString());
					String driverVersion = driverObject.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL)).get("DRIVER_VERSION").toString();
					String driverFullPathID = libraryID + "@" + driverPathID + "@" + driverDetailsId;
					// An earlier mapping is skipped unless it is still -1 or 2. Installed or
					// failed drivers are not offered again, while pending or replication-failed
					// ones are.
					if(driversMappedWithDevice.contains(driverDetailsId)) {
						Integer driverStatus = getDriverStatusFromDO(deviceDetailsDO, pdDriverInstallationRow, driverDetailsId);
						if(driverStatus != null && driverStatus != -1 && driverStatus != 2) {
							continue;
						}
					}
					if(addedDriverINFIDs.contains(driverDetailsId)) {
						continue;
					}
					Map<String, Object> storageDetails;
					// The first driver from a library fetches the share details once, with the
					// secret kept encrypted, adds the wrapper to drivers and starts that library's
					// index map.
					if(storageDetailsCache.containsKey(libraryID)) {
						storageDetails = (Map<String, Object>) storageDetailsCache.get(libraryID);
					} else {
						storageDetails = OSDDriverLibraryUtil.getInstance().getStorageDetailsAsJSON(libraryID, true).toMap();
						HashMap<String, Object> storageDetailsHash = new HashMap<>();
						storageDetailsHash.put("STORAGE_DETAILS", storageDetails);
						drivers.add(storageDetailsHash);
						storageDetailsCache.put(libraryID, storageDetails);
						driverListINFIndexDetailsList.put(libraryID, new HashMap<Long, Integer>());
					}
					storageDetails.computeIfAbsent("DRIVER_LIST", k -> new ArrayList<>());
					List<Object> driverList = (ArrayList<Object>) storageDetails.get("DRIVER_LIST");
					// The same driver file from the same library was already emitted for another
					// device. This device's ID is appended to that entry's DEVICE_SPECIFIC_ID_LIST
					// instead of repeating the entry.
					if(alreadyAddedDriversDetails.contains(driverFullPathID)) {
						int driverINFIndex = driverListINFIndexDetailsList.get(libraryID).get(driverDetailsId);
						List<Object> deviceSpecificIDList = (ArrayList<Object>) ((HashMap<Object,Object>) driverList.get(driverINFIndex)).get("DEVICE_SPECIFIC_ID_LIST");
						if(!deviceSpecificIDList.contains(deviceSpecificID)) {
							deviceSpecificIDList.add(deviceSpecificID);
							addedDriverINFIDs.add(driverDetailsId);
						}
					} else {
						// A new entry records the INF ID, version, relative path and file name,
						// and its index is kept so other devices can join it.
						alreadyAddedDriversDetails.add(driverFullPathID);
						String libraryPath = driverObject.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), driverPathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
						String driverINFName  = driverObject.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsId, QueryConstants.EQUAL)).get("DRIVER_INF_FILE_NAME").toString();
						List<Integer> deviceInstanceIDList = new ArrayList<>();
						deviceInstanceIDList.add(deviceSpecificID);
						HashMap<String, Object> driverDetailsMap = new HashMap<>();
						driverDetailsMap.put("INF_ID", driverDetailsId);
						driverDetailsMap.put("VERSION", driverVersion);
						driverDetailsMap.put("INF_PATH", libraryPath);
						driverDetailsMap.put("INF_NAME", driverINFName);
						driverDetailsMap.put("DEVICE_SPECIFIC_ID_LIST", deviceInstanceIDList);
						driverList.add(driverDetailsMap);
						driverListINFIndexDetailsList.get(libraryID).put(driverDetailsId, driverList.size() -1);
						addedDriverINFIDs.add(driverDetailsId);
					}
					// Counts every driver that reaches this point, including one whose entry
					// already listed this device.
					counter++;
				}
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.SEVERE, "Exception in addOrUpdateDrivers:",e);
		}
	}
	
	/**
	 * Checks whether the row is already present in the DO with the given criteria and if not it added and will the added row to DO
	 *
	 * @param dataObject Data Object that has details about ProDeployment deployment-based details
	 * @param tableName Table Name for which the specific row is searched
	 * @param columnName Column Name to which the given column value belongs
	 * @param columnValue Column Value for which the criteria is framed
	 * @return row DO row that is found or newly added(if not found)
	 */
	private Row addOrGetRowInDOWithSingleColumn(DataObject dataObject, String tableName, String columnName, String columnValue) {
		// Returns the existing row whose single column equals the value, or adds a new row with it
		// to the DataObject. If the lookup throws, an unattached empty row is returned and is not
		// added.
		Row row = new Row(tableName);
		try {
			Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), columnValue, QueryConstants.EQUAL);
			row = dataObject.getRow(tableName, criteria);
			if(row == null) {
				row = new Row(tableName);
				row.set(columnName, columnValue);
				dataObject.addRow(row);
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception in addOrGetRowInDOWithSingleColumn...",e);
		}
		return row;
	}

	/**
	 * Maps the given driver details IDs with the device's driver installation in the DO.
	 * 
	 * @param deviceDetailsDO Data Object that has details about ProDeployment deployment-based details
	 * @param addedDriverDetailsIDList List of driver detail IDs that has to be mapped
	 * @param pdDriverInstallationRow Row applicable for PDDriverInstallation Row
	 * @param infStatus Status in which the driver need to be marked
	 */
	public void mapDriversWithDeviceDetails(DataObject deviceDetailsDO, List<Long> addedDriverDetailsIDList, Row pdDriverInstallationRow, int infStatus) {
		// Adds one DeploymentDriverINFDetails row per driver ID, with the given status and its
		// remark. The rows exist only in the DataObject until the caller persists it.
		try {
			for(Long driverDetailsID: addedDriverDetailsIDList) {
				Row deploymentDriverINFDetailsRow = new Row("DeploymentDriverINFDetails");
				deploymentDriverINFDetailsRow.set("DRIVER_INSTALLATION_ID", pdDriverInstallationRow.get("DRIVER_INSTALLATION_ID"));
				deploymentDriverINFDetailsRow.set("DRIVER_DETAILS_ID", driverDetailsID);
				osdDriverLogger.log(Level.INFO, "Going to set status - {0} for inf ID {1}", new Object[] {infStatus, driverDetailsID});
				deploymentDriverINFDetailsRow.set("STATUS", infStatus);
				deploymentDriverINFDetailsRow.set("REMARKS", getRemarksForDriverStatus(infStatus));
				deviceDetailsDO.addRow(deploymentDriverINFDetailsRow);
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception in mapping drivers with Device details...",e);
		}
	}

	/**
	 * Method which gives details the drivers mapped for a device with given deployment ID and device Specific ID from the 
	 * deployment DO
	 */
	public List<Long> getDriversMappedWithDeviceFromDO(DataObject deviceDetailsDO, int deviceSpecificID, long deploymentID) {
		// Returns the driver IDs mapped to the device in this deployment, or an empty list.
		// Callers remove elements from the returned list, so it must stay mutable.
		List<Long> driversMappedWithDevice = new ArrayList<>();
		try {
			Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			Criteria deviceSpecificIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEVICE_SPECIFIC_ID"), deviceSpecificID, QueryConstants.EQUAL);
			DataObject pdDriverInstallationDO = deviceDetailsDO.getDataObject("PDDriverInstallation", deploymentIDCriteria.and(deviceSpecificIDCriteria));
			if(!pdDriverInstallationDO.isEmpty()) {
				String pdDriverInstallationID = deviceDetailsDO.getDataObject("PDDriverInstallation", deploymentIDCriteria.and(deviceSpecificIDCriteria)).getFirstRow("PDDriverInstallation").get("DRIVER_INSTALLATION_ID").toString();
				Criteria pdDriverInstallationIDCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationID, QueryConstants.EQUAL);
				driversMappedWithDevice = (ArrayList<Long>) DBUtil.getColumnValuesAsList(deviceDetailsDO.getRows("DeploymentDriverINFDetails", pdDriverInstallationIDCriteria), "DRIVER_DETAILS_ID");
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception in getDriversMappedWithDeviceFromDO...",e);
		}
		return driversMappedWithDevice;
	}

	/**
	 * Changes driversDetails mapping status for given deviceDetailsID corresponding to a deployment ID and device Specific ID in deviceDetailsDO 
	 * which contains deployment based details
	 */
	public void changeDriverStatusInDO(DataObject deviceDetailsDO, Long pdDriverInstallationID, List<Long> driverDetailsIDList, int driverStatus) {
		// Applies the same status to each listed driver, one lookup per ID.
		for(Long driverDetailsID: driverDetailsIDList) {
			changeDriverStatusInDO(deviceDetailsDO, pdDriverInstallationID, driverDetailsID, driverStatus);
		}
	}

	/**
	 * Updates the status of a driver for a given driver installation in the DO
	 */
	public void changeDriverStatusInDO(DataObject deviceDetailsDO, Long pdDriverInstallationID, Long driverDetailsID, int driverStatus) {
		// Matches on both driver and installation ID. When no row exists, nothing changes, and the
		// change stays in memory until the DataObject is persisted.
		try {
			Criteria driverDetailsCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), driverDetailsID, QueryConstants.EQUAL);
			driverDetailsCriteria = driverDetailsCriteria.and(Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), pdDriverInstallationID, QueryConstants.EQUAL);
			Row driverDetailsRow = deviceDetailsDO.getRow("DeploymentDriverINFDetails", driverDetailsCriteria);
			if(driverDetailsRow != null) {
				driverDetailsRow.set("STATUS", driverStatus);
				driverDetailsRow.set("REMARKS", getRemarksForDriverStatus(driverStatus));
				deviceDetailsDO.updateRow(driverDetailsRow);
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING, "Caught exception while changing driver status...", e);
		}
	}

	/**
	 * Checks whether the scan has already been initiated or not
	 * @param deploymentID - deploymentID for which needs to be checked
	 * @return true if scan is already initiated else returns false
	 */
	private boolean isScanAlreadyInitiated(long deploymentID) {
		// True when any PDDriverInProgress row for the deployment has REPO_SCAN_STATUS 1. A null
		// result or an exception yields false.
		boolean isScanAlreadyInitiated = false;
		try {
			Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			deploymentIDCriteria = deploymentIDCriteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "REPO_SCAN_STATUS"), 1, QueryConstants.EQUAL));
			DataObject pdDriverInProgressDO = this.getPDDriverInProgressDO(deploymentIDCriteria);
			if(pdDriverInProgressDO!=null && !pdDriverInProgressDO.isEmpty()) {
				isScanAlreadyInitiated = true;
			}
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception while checking whether scan already initiated...",e);
		}
		return isScanAlreadyInitiated;
	}

	/**
	 * Update the scan status in PDDriverInProgress
	 * @param deploymentID - deploymentID for which status needs to be updated
	 * @param groupID      - group id for which status needs to be updated
	 * @param scanStatus   - scan status value (1 - initiated)
	 */
	private void updateScanInitiatedStatusInPDDriverInProgress(Long deploymentID, Integer groupID, int scanStatus) {
		// Writes straight to the database for the deployment and group. If no row exists, nothing
		// is updated and nothing is added.
		try {
			UpdateQuery pdDriverInProgressUpdateQuery = new UpdateQueryImpl("PDDriverInProgress");
			Criteria driverScanInitiatedCriteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
			driverScanInitiatedCriteria = driverScanInitiatedCriteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupID, QueryConstants.EQUAL));
			pdDriverInProgressUpdateQuery.setCriteria(driverScanInitiatedCriteria);
			pdDriverInProgressUpdateQuery.setUpdateColumn("REPO_SCAN_STATUS", scanStatus);
			SyMUtil.getPersistence().update(pdDriverInProgressUpdateQuery);
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Caught exception while updating scan initiated status in PDDriverInProgress...",e);
		}
	}

	/**
	 * Method which initiates scan for repositories of type Driver with a branch office mapping for a given remote office list
	 * @param remoteOfficeIDList - Remote Office ID List
	 */
	private void initiateScanForBranchOfficeDriverRepositories(List<Long> remoteOfficeIDList) {
		// Collects every driver-type repository bound to the listed offices and asks
		// RepositoryService to scan them. If none is found, an empty ID list is still passed.
		try {
			List repositoryIDList = new ArrayList<>();
			Criteria repoCriteria = new Criteria(Column.getColumn("ShareRepository","STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN);	
			repoCriteria = repoCriteria.and(new  Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"), remoteOfficeIDList.toArray(), QueryConstants.IN));
			DataObject shareRepoDO = RepositoryUtil.getInstance().getShareRepositoryDO(repoCriteria);			
			if(shareRepoDO != null && !shareRepoDO.isEmpty()) {
				repositoryIDList = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),"SHARE_REPOSITORY_ID");
			}
			Map repositoriesMap = new HashMap<>();
			repositoriesMap.put("repositoryIDs", repositoryIDList);
			repositoryService.scanDriverRepositories(repositoriesMap,1);
		} catch(Exception e) {
			osdDriverLogger.log(Level.WARNING,"Exception in initiateScanForRemoteOfficeDriverRepositories..",e);
		}
	}
	
		/**
		 * Parses dates as MM/dd/yyyy at midnight in the JVM's default time zone and returns epoch
		 * milliseconds. Null, empty or unparseable input gives -1. A new formatter per call avoids
		 * sharing a SimpleDateFormat, which is not thread-safe, across users of the singleton.
		 * Parsing is lenient, so "13/01/2021" rolls into January 2022.
		 */
		public long convertDriverDateToTimestamp(String driverDate){
			try {	
				if(null==driverDate || "".equals(driverDate))
					return -1l;
				
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
				Date date = simpleDateFormat.parse(driverDate);
				
				return date.getTime();
			}catch (ParseException e) {
				osdDriverLogger.log(Level.INFO, "Exception in convertDriverDateToTimestamp ",e);
				return -1l;
			}
	
	 }

    public Criteria getCriteriaFromMachineSettings(Map<String, Object> osDetails) throws Exception {

        // MAJOR_VERSION, MINOR_VERSION, SUITE_MASK, PRODUCT_TYPE, BUILD_NUMBER and OS_ARCHITECTURE
        // are required, and PROCESSOR_ARCHITECTURE is also required on the 64-bit branch. A
        // missing key throws.
        int majorVersion = Integer.parseInt(osDetails.get("MAJOR_VERSION").toString());
        int minorVersion = Integer.parseInt(osDetails.get("MINOR_VERSION").toString());
        int suiteMask = Integer.parseInt(osDetails.get("SUITE_MASK").toString());
        int productType = Integer.parseInt(osDetails.get("PRODUCT_TYPE").toString());
        int buildNumber = Integer.parseInt(osDetails.get("BUILD_NUMBER").toString());

        //Applying OS criteria with machine's Processor Architecture

        Criteria OSCriteria;
        // Machines whose OS_ARCHITECTURE equals OSDConstants.OS_ARCHITECTURE_64 accept a fixed set
        // of architecture values plus their own PROCESSOR_ARCHITECTURE. Other machines accept a
        // different fixed set.
        if(Integer.parseInt(osDetails.get("OS_ARCHITECTURE").toString()) == (OSDConstants.OS_ARCHITECTURE_64)) {
            OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new Integer[]{16, 9, 6, Integer.parseInt(osDetails.get("PROCESSOR_ARCHITECTURE").toString())}, QueryConstants.IN);
        }
        else {
            OSCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PROCESSOR_ARCHITECTURE"), new Integer[]{16, 32, 5} ,QueryConstants.IN);
        }

        //Product type check
        Criteria productTypeCriteria = new Criteria(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"), productType, QueryConstants.EQUAL);
        // A library row matches when its product type equals the machine's or equals
        // OSDConstants.CONSTANT_ZERO. Suite mask below follows the same rule.
        productTypeCriteria = productTypeCriteria.or(Column.getColumn("TargetOSVersion", "PRODUCT_TYPE"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        //Suite Mask check
        Criteria suiteMaskCriteria = new Criteria(Column.getColumn("TargetOSVersion", "SUITE_MASK"), suiteMask, QueryConstants.EQUAL);
        suiteMaskCriteria = suiteMaskCriteria.or(Column.getColumn("TargetOSVersion", "SUITE_MASK"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        //Case 1 : Checking for an entry with everything as 0. (General OS)
        Criteria buildZeroCheck = new Criteria(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        // Lower bound: the row's start version must be all zero, or at or below the machine
        // version. That holds for the same major and minor with build less or equal, the same
        // major with a smaller minor, or a smaller major.
        buildZeroCheck = buildZeroCheck.and(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        buildZeroCheck = buildZeroCheck.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        //Case 2 : Specific build number of an OS
        Criteria buildNumberCriteria  = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        // For a machine at 10.0.19045, a start of 10.0.17763 passes here, 6.3.9600 passes through
        // the smaller-major case, and 10.0.22000 fails every case.
        buildNumberCriteria = buildNumberCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, QueryConstants.EQUAL);
        buildNumberCriteria = buildNumberCriteria.and(Column.getColumn("TargetOSVersion", "BUILD_NUMBER"), buildNumber, QueryConstants.LESS_EQUAL);

        //Case 3 : Specific Minor OS and Major OS version
        Criteria minorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        minorVersionCriteria = minorVersionCriteria.and(Column.getColumn("TargetOSVersion", "MINOR_VERSION"), minorVersion, QueryConstants.LESS_THAN);

        //Case 4 : Specific Major OS
        Criteria majorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "MAJOR_VERSION"), majorVersion, QueryConstants.LESS_THAN);

        //Consolidated Version criteria
        Criteria criteria1 = buildZeroCheck.or(buildNumberCriteria).or(minorVersionCriteria).or(majorVersionCriteria);

        //Case 5 : Checking for latest build 0 (General)
        Criteria latestBuildZeroCheck = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        // Upper bound: the row's LATEST_* version must be all zero, or strictly above the machine
        // version.
        latestBuildZeroCheck = latestBuildZeroCheck.and(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);
        latestBuildZeroCheck = latestBuildZeroCheck.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"),OSDConstants.CONSTANT_ZERO, QueryConstants.EQUAL);

        //Case 6 : Range check for build number of an OS
        Criteria latestBuildNumberCriteria  = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        // The build comparison is strictly greater, so an end of 10.0.19045 excludes a machine at
        // exactly 10.0.19045, while 10.0.22000 or 11.0.0 admits it.
        latestBuildNumberCriteria = latestBuildNumberCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), minorVersion, QueryConstants.EQUAL);
        latestBuildNumberCriteria = latestBuildNumberCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_BUILD_NUMBER"), buildNumber, QueryConstants.GREATER_THAN);

        //Case 7 : Range Check for specific Minor OS and Major OS version
        Criteria latestMinorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, QueryConstants.EQUAL);
        latestMinorVersionCriteria = latestMinorVersionCriteria.and(Column.getColumn("TargetOSVersion", "LATEST_MINOR_VERSION"), minorVersion, QueryConstants.GREATER_THAN);

        //Case 8 : Range Check for specific Major OS
        Criteria latestMajorVersionCriteria = new Criteria(Column.getColumn("TargetOSVersion", "LATEST_MAJOR_VERSION"), majorVersion, QueryConstants.GREATER_THAN);

        //Consolidated Range criteria
        Criteria criteria2 = latestBuildZeroCheck.or(latestBuildNumberCriteria).or(latestMinorVersionCriteria).or(latestMajorVersionCriteria);

        //Merge Range and Version
        Criteria buildFinal = criteria1.and(criteria2);

        //Merge all criteria
        OSCriteria = OSCriteria.and(buildFinal);
        // A row matches only if architecture, both version bounds, product type and suite mask all
        // hold.
        OSCriteria = OSCriteria.and(productTypeCriteria);
        OSCriteria = OSCriteria.and(suiteMaskCriteria);

        return OSCriteria;
    }
    
    /**
     * Returns the stored match for the row, or adds the row and returns the DataObject from the
     * add, which carries generated IDs. Callers read getFirstRow of the result, which depends on
     * one of those cases having succeeded. On DataAccessException it logs and returns whatever was
     * fetched, which may be null.
     */
    public DataObject addOrGetDB(String tableName, Row tableRow){
        DataObject dataObject = null;
        try {
            dataObject = SyMUtil.getPersistence().get(tableName, tableRow);
            if (!dataObject.isEmpty()) {
                return dataObject;
            }
            dataObject.addRow(tableRow);
            return SyMUtil.getPersistence().add(dataObject);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.INFO, "Exception in addOrUpdateDB() : ", e);
        }
        return dataObject;
    }
    
    public void driverCopyStatusFromAgent(JSONObject copyStatus) {
        // TASK_STATUS and CLIENT_ID are parsed before the try, so a missing or malformed value
        // throws out of the method and the uninstall check in finally does not run.
        int statusCode = Integer.parseInt(copyStatus.get("TASK_STATUS").toString());
        Long clientID = Long.parseLong(copyStatus.get("CLIENT_ID").toString());
        try {
            if (statusCode == 4) {
                // Manufacturer goes at index 0 and model at index 1, the order
                // updateDriverScanDetailsInDB reads.
                ArrayList<String> modelDetails = new ArrayList<>();
                modelDetails.add(0, copyStatus.get("MANUFACTURER_NAME").toString());
                modelDetails.add(1, copyStatus.get("MODEL_NAME").toString());
                Long remoteOfficeID = Long.valueOf(copyStatus.get("REMOTE_OFFICE_ID").toString());
                // The library is resolved from the office. -1 means none, and then only the
                // scanned-time update and tracking below run.
                long driverLibraryID = OSDDriverLibrary.getInstance().getCurrentDriverLibraryIDForRO(remoteOfficeID);
                long osdResourceID = -1;
                if (copyStatus.has("COMPUTER_NAME") && copyStatus.has("COMPUTER_DOMAIN_NAME")) {
                    osdResourceID = OSDUtil.getInstance().getOSDResourceID(copyStatus.getString("COMPUTER_NAME"), copyStatus.getString("COMPUTER_DOMAIN_NAME"), CustomerInfoUtil.getInstance().getCustomerId());
                }
                osdDriverLogger.log(Level.INFO, "driverCopyStatusAgent roID : {0}, libID : {1}", new Object[]{remoteOfficeID, driverLibraryID});
                if (driverLibraryID != -1) {
                    // The driver data is optional. Without a ServerDBResponse object, no rows are
                    // written, but the scanned time is still refreshed.
                    JSONObject driverObject = copyStatus.optJSONObject("ServerDBResponse");
                    if (driverObject != null) {
                        getInstance().updateDriversInDB(driverObject, driverLibraryID, modelDetails, osdResourceID, remoteOfficeID);
                    }
                } else {
                    osdDriverLogger.log(Level.INFO, "Primary driver collection is not configured... ");
                }
                UpdateQuery scannedTimeUpdate = new UpdateQueryImpl("ShareRepository");
                scannedTimeUpdate.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
                scannedTimeUpdate.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverLibraryID, QueryConstants.EQUAL));
                SyMUtil.getPersistence().update(scannedTimeUpdate);
                // Tracking receives the library's distinct driver count after the update.
                OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener(false, true, driverLibraryID, getInstance().getDriverCount(driverLibraryID));
            } else {
                osdDriverLogger.log(Level.INFO, "Drivers are not copied to the driver repository. ");
            }
        }
        catch (SyMException ex) {
            osdDriverLogger.log(Level.WARNING, "SyMException occurred during scan while driver collection", ex);
            osdDriverLogger.log(Level.INFO, "Error Code captured in exception is {0} with remarks {1} : ", new Object[]{ex.getErrorCode(), ex.getMessage()});
        }
        catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception in driverCopyStatusFromAgent() : ", ex);
        } finally {
            // Runs after success or failure: the agent is asked to uninstall unless imaging or a
            // USMT backup is still running on that client.
            if (!OSDImagingUtil.getInstance().isImagingProgressInResource(clientID) && !OSDUsmtBackupUtil.getInstance().isUSMTBackupInprogressInResource(clientID)) {
                OSDAgentUtil.getInstance().sendUninstallAgentRequest(clientID);
            }
        }
    }
    
    /**
     * True when the resource has an OSDResourceRelation row with STATUS 1. Any exception also
     * returns true, so callers treat the resource as collected.
     */
    public boolean isDriverCollected(Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDResourceRelation", "STATUS"), 1, QueryConstants.EQUAL));
            DataObject dataObject = SyMUtil.getPersistence().get("OSDResourceRelation", criteria);
            if (!dataObject.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception caught in isDriverCollected() " + e);
            return true;
        }
        return false;
    }

    /**
     * Starts driver collection through the DC agent for a resource. It finds or creates the
     * matching OSD resource, requests the collector install, and on success links the two
     * resources with flag 0. Tracking records either outcome, and any exception is tracked as a
     * failed start. A resource ID with no Resource row does nothing.
     */
    public void collectDriversThroughDCAgent(Long resourceID, Long remoteOfficeID) {
        Boolean isLocalOffice = remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE);
        try {
            DataObject dataObject = SyMUtil.getPersistence().get("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                String computerName = (String) dataObject.getFirstValue("Resource", "NAME");
                String domainName = (String) dataObject.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME");
                Long customerID = (Long) dataObject.getFirstValue("Resource", "CUSTOMER_ID");
                Long osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName, customerID);
                if (osdResourceID.longValue() == -1L) {
                    osdResourceID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 2, customerID);
                }
                boolean isInstallationCalled = DCOSDUtil.getInstance().installDriverCollector(resourceID);
                if (isInstallationCalled) {
                    OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_INITIATED", isLocalOffice);
                    DCOSDUtil.getInstance().mapOSDAndDCResource(osdResourceID, resourceID, 0);
                } else {
                    OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_INITIATION_FAILED", isLocalOffice);
                }
            }
        } catch (Exception e) {
            OSDMETrackUtil.getInstance().invokeDriverCollectionMETrackListener("DRIVER_COLLECTION_INITIATION_FAILED", isLocalOffice);
            osdDriverLogger.log(Level.WARNING, "Exception caught in collectDriversThroughDCAgent() " + e);
        }
    }
    
    /**
     * Only the parameter value "1" enables the flow. A missing or non-numeric value gives false.
     */
    public boolean isDriverInstallFromDeploymentMachineEnabled() throws Exception {
        try {
            String driverInstallFlowStatus = OSDUtil.getInstance().getOSDCustomerParameter("DRIVER_INSTALL_NEW_FLOW_STATUS");
            if (driverInstallFlowStatus == null) {
                return false;
            }
            return Integer.parseInt(driverInstallFlowStatus) == 1;
        }
        catch (Exception ex) {
            osdDriverLogger.log(Level.WARNING, "Exception caught in driver install from deployment machine enabled : ", ex);
            return false;
        }
    }
    
    /**
     * For one machine model, makes sure every reported hardware ID has a HardwareIDList row and a
     * HardwareIDModelMapping row. Existing model mappings are left alone, and the new ones are
     * added in one call. Failures are logged and not thrown.
     */
    public void processDeviceDriverDetails(JSONObject deviceDriverDetails) {
        osdDriverLogger.log(Level.INFO, "Process device driver details started...{0}", System.currentTimeMillis());
        try {
            if (deviceDriverDetails.optJSONArray("DEVICE_DETAILS_LIST") != null) {
                DataObject hardwareIDModelMappingDO = SyMUtil.getPersistence().constructDataObject();
                Long manufacturerID = OSDUtil.getInstance().getManufacturerID(deviceDriverDetails.getString("MANUFACTURER_NAME"));
                Long modelID = OSDUtil.getInstance().getModelID(deviceDriverDetails.getString("MODEL_NAME"));
                JSONArray deviceDetailsList = deviceDriverDetails.getJSONArray("DEVICE_DETAILS_LIST");
                ArrayList hardwareIDList = OSDDriverRemoteRepositoryUtil.getInstance().getConsolidatedHardwareIDList(deviceDetailsList);
                // A Set removes IDs reached more than once, for example when two hardware ID
                // strings resolve to the same stored row.
                Set<Long> hardwareIDListIDs = new HashSet<>();
                for (int index = 0; index < hardwareIDList.size(); index++) {
                    String hardwareID = hardwareIDList.get(index).toString();

                    // The trailing false is the case-sensitivity flag, set off, so an ID reported
                    // in a different letter case reuses the stored row.
                    DataObject hardwareIDLISTDO = SyMUtil.getPersistence().get("HardwareIDList",new Criteria(Column.getColumn("HardwareIDList","HARDWARE_ID"),hardwareID,QueryConstants.EQUAL,false));
                    List<Long> hardwareIDListForDriver = DBUtil.getColumnValuesAsList(hardwareIDLISTDO.getRows("HardwareIDList"),"HARDWARE_ID_LIST_ID");

                    // No stored row exists, so the ID is inserted into the empty result DataObject
                    // and its generated key is read back.
                    if(hardwareIDListForDriver !=null && hardwareIDListForDriver.size()<1) {
                        Row hardwareIDListRow = new Row("HardwareIDList");
                        hardwareIDListRow.set("HARDWARE_ID", hardwareID);
                        hardwareIDLISTDO.addRow(hardwareIDListRow);
                        Long hardwareIDListID = Long.valueOf(SyMUtil.getPersistence().add(hardwareIDLISTDO).getFirstValue("HardwareIDList", "HARDWARE_ID_LIST_ID").toString());
                        hardwareIDListIDs.add(hardwareIDListID);
                    } else {
                        hardwareIDListIDs.addAll(hardwareIDListForDriver);
                    }
                }

                Criteria modelCriteria = new Criteria(Column.getColumn("HardwareIDModelMapping", "MANUFACTURER_ID"), manufacturerID, QueryConstants.EQUAL);
                modelCriteria = modelCriteria.and(new Criteria(Column.getColumn("HardwareIDModelMapping", "MODEL_ID"), modelID, QueryConstants.EQUAL));

                DataObject existingHardwareIDsForModel = SyMUtil.getPersistence().get("HardwareIDModelMapping",modelCriteria);
                if(existingHardwareIDsForModel != null && !existingHardwareIDsForModel.isEmpty()) {
                    List<Long> existingHardwareIDS = DBUtil.getColumnValuesAsList(existingHardwareIDsForModel.getRows("HardwareIDModelMapping"), "HARDWARE_ID_LIST_ID");
                    // IDs already mapped to this manufacturer and model are dropped, so only new
                    // pairs are added.
                    hardwareIDListIDs.removeAll(existingHardwareIDS);

                }
                if(!hardwareIDListIDs.isEmpty()) {
                    for (Long hardwareID : hardwareIDListIDs) {
                        Row hardwareIDModelMappingRow = new Row("HardwareIDModelMapping");
                        hardwareIDModelMappingRow.set("HARDWARE_ID_LIST_ID", hardwareID);
                        hardwareIDModelMappingRow.set("MANUFACTURER_ID", manufacturerID);
                        hardwareIDModelMappingRow.set("MODEL_ID", modelID);
                        hardwareIDModelMappingDO.addRow(hardwareIDModelMappingRow);
                    }
                }
                SyMUtil.getPersistence().add(hardwareIDModelMappingDO);
            }
            osdDriverLogger.log(Level.INFO, "Process device driver details Done...{0}", System.currentTimeMillis());
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occurred in processDeviceDriverDetails", e);
        }
    }

    /**
     * Returns the patcher skip flag only. The OSDA flag is read separately by
     * isDriverInstallationSkippedInOSDA.
     */
    public Boolean isDriverInstallationSkipped() {
        return isDriverInstallationSkippedInPatcher();
    }

    /**
     * Only "true", in any letter case, sets the flag. A missing or other value returns FALSE,
     * never null.
     */
    public Boolean isDriverInstallationSkippedInOSDA() {
        Boolean isDriverInstallationSkippedInOSDA = Boolean.FALSE;
        String skipDriverInstallationInOSDA = OSDUtil.getInstance().getOSDCustomerParameter("SKIP_DRIVER_INSTALLATION_IN_OSDA");
        if (skipDriverInstallationInOSDA != null && skipDriverInstallationInOSDA.equalsIgnoreCase(Boolean.TRUE.toString())) {
            isDriverInstallationSkippedInOSDA = Boolean.TRUE;
        }
        return isDriverInstallationSkippedInOSDA;
    }

    /**
     * Same rule as the OSDA flag but for the SKIP_DRIVER_INSTALLATION parameter.
     */
    public Boolean isDriverInstallationSkippedInPatcher() {
        Boolean isDriverInstallationSkippedInPatcher = Boolean.FALSE;
        String skipDriverInstallationInPatcher = OSDUtil.getInstance().getOSDCustomerParameter("SKIP_DRIVER_INSTALLATION");
        if (skipDriverInstallationInPatcher != null && skipDriverInstallationInPatcher.equalsIgnoreCase(Boolean.TRUE.toString())) {
            isDriverInstallationSkippedInPatcher = Boolean.TRUE;
        }
        return isDriverInstallationSkippedInPatcher;
    }

    /**
     * Boolean.parseBoolean already returns false for null; the explicit null check has the same
     * result.
     */
    public boolean isDriverReplicationSkipped() {
        String isDriverReplicationSkipped = OSDUtil.getInstance().getOSDCustomerParameter("SKIP_DRIVER_REPLICATION");
        return isDriverReplicationSkipped != null && Boolean.parseBoolean(isDriverReplicationSkipped);
    }

    /**
     * Summarizes a deployment in three maps: device statuses by name, INF statuses by name, and
     * [system, internal] error code pairs with their counts. For devices at statuses 1, 1 and 0,
     * the device map holds the name of 1 with 2 and the name of 0 with 1. On error the partly
     * filled maps are still returned.
     */
    public Map<String, Object> getDeviceStatusCountForDeployment(long deploymentID) {
        Map<String, Object> deviceDriverInstallationStatusCountMap = new HashMap<>();
        Map<String, Integer> deviceDetailsCountMap = new HashMap<>();
        Map<String, Integer> driverDetailsCountMap = new HashMap<>();
        Map<List<Object>, Integer> driverErrorCodeCountMap = new HashMap<>();
        try {
            //Form deploymentIDCriteria
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);

            //Fetch device details
            DataObject deviceDetailsWithDriversDO = OSDDriverLibraryUtil.getInstance().getDeviceDetailsWithDriversDO(deploymentIDCriteria);
            Iterator<Row> deviceDetailsIterator = deviceDetailsWithDriversDO.getRows("PDDriverInstallation");
            while (deviceDetailsIterator.hasNext()) {
                Row deviceDetailsRow = deviceDetailsIterator.next();
                int deviceStatusValue = Integer.parseInt(deviceDetailsRow.get("STATUS").toString());
                // A status missing from DEVICE_STATUS_VALUE_MAP gives a null name. HashMap accepts
                // that null key, so such statuses are counted together under it.
                String deviceStatus = OSDMETrackConstants.DEVICE_STATUS_VALUE_MAP.get(deviceStatusValue);
                deviceDetailsCountMap.merge(deviceStatus, 1, Integer::sum);
            }

            //Fetch driver details
            Iterator<Row> driverDetailsIterator = deviceDetailsWithDriversDO.getRows("DeploymentDriverINFDetails");
            while (driverDetailsIterator.hasNext()) {
                Row driverDetailsRow = driverDetailsIterator.next();
                int driverStatusValue = Integer.parseInt(driverDetailsRow.get("STATUS").toString());
                String driverStatus = OSDMETrackConstants.DRIVER_STATUS_VALUE_MAP.get(driverStatusValue);
                driverDetailsCountMap.merge(driverStatus, 1, Integer::sum);
            }

            //Fetch driver error codes details
            Iterator<Row> driverDetailsErrorCodeIterator = deviceDetailsWithDriversDO.getRows("DeploymentDriverINFErrorCode");
            while (driverDetailsErrorCodeIterator.hasNext()) {
                Row driverDetailsErrorCodeRow = driverDetailsErrorCodeIterator.next();
                long systemErrorCode = Long.parseLong(driverDetailsErrorCodeRow.get("SYSTEM_ERROR_CODE").toString());
                int internalErrorCode = Integer.parseInt(driverDetailsErrorCodeRow.get("INTERNAL_ERROR_CODE").toString());

                List<Object> errorCodeList = new ArrayList<>();
                errorCodeList.add(systemErrorCode);
                errorCodeList.add(internalErrorCode);

                // Two-element lists are usable as map keys because List equality and hashing
                // compare elements, so equal code pairs are counted together.
                driverErrorCodeCountMap.merge(errorCodeList, 1, Integer::sum);
            }
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while getting device status count for deployment...", e);
        }
        deviceDriverInstallationStatusCountMap.put("INSTALLED_DEVICE_STATUS_COUNT", deviceDetailsCountMap);
        deviceDriverInstallationStatusCountMap.put("INSTALLED_DRIVER_STATUS_COUNT", driverDetailsCountMap);
        deviceDriverInstallationStatusCountMap.put("INSTALLED_DRIVER_ERROR_COUNT", driverErrorCodeCountMap);
        return deviceDriverInstallationStatusCountMap;
    }

    /**
     * Marks driver repositories with STORAGE_TYPE 1 or 2 whose SCAN_STATUS is -1 or 2, the states
     * the log message calls in progress and yet to start, as 0 with a timeout remark and the
     * current time. Failures are logged only.
     */
    public void markInProgressDriverScanStatusToFailed() {
        try {
            osdDriverLogger.log(Level.INFO, "Going to mark in-progress and yet to start scan status to failed");
            UpdateQuery driverRepositoryUpdateQuery = new UpdateQueryImpl("ShareRepository");
            driverRepositoryUpdateQuery.setUpdateColumn("LAST_SCANNED_TIME", System.currentTimeMillis());
            driverRepositoryUpdateQuery.setUpdateColumn("SCAN_STATUS", 0);
            driverRepositoryUpdateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.repository.driver.DRIVER_REPO_SCAN_TIMEOUT", new Object[0]));

            Criteria driverRepositoryScanInProgressCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, QueryConstants.IN);
            driverRepositoryScanInProgressCriteria = driverRepositoryScanInProgressCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SCAN_STATUS"), new int[]{-1, 2}, QueryConstants.IN));
            driverRepositoryUpdateQuery.setCriteria(driverRepositoryScanInProgressCriteria);
            SyMUtil.getPersistence().update(driverRepositoryUpdateQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while marking driver repo scan to failed", e);
        }
    }

    /**
     * Single-ID convenience form that wraps the ID in a list for the list overload.
     */
    public void updateShareRepositoryScanStatusAndRemarks(long shareRepositoryID, Long lastUpdatedTime, Long lastScannedTime, int scanStatus, String remarks) {
        List<Long> shareRepositoryIDList = new ArrayList<>();
        shareRepositoryIDList.add(shareRepositoryID);
        updateShareRepositoryScanStatusAndRemarks(shareRepositoryIDList, lastUpdatedTime, lastScannedTime, scanStatus, remarks);
    }

    /**
     * Null times leave those columns unchanged. Remarks and status are always written, so a null
     * remark clears the stored one.
     */
    public void updateShareRepositoryScanStatusAndRemarks(List<Long> shareRepositoryIDList, Long lastUpdatedTime, Long lastScannedTime, int scanStatus, String remarks) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryIDList.toArray(), QueryConstants.IN));
            if (lastUpdatedTime != null) {
                updateQuery.setUpdateColumn("LAST_UPDATE_TIME", lastUpdatedTime);
            }
            if (lastScannedTime != null) {
                updateQuery.setUpdateColumn("LAST_SCANNED_TIME", lastScannedTime);
            }
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("SCAN_STATUS", scanStatus);
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while updating share repository scan status", e);
        }
    }

    /**
     * Writes the repository's free size for one ID. Failures are logged with the scan-status
     * message text.
     */
    public void updateFreeSizeForShareRepository(Long shareRepositoryID, Long freeSize) {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("REPOSITORY_FREE_SIZE", freeSize);
            SyMUtil.getPersistence().update(updateQuery);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while updating share repository scan status", e);
        }
    }

    /**
     * Marks a deployment's unfinished work as timed out, -3. Devices at -2 or -1 are updated
     * first, then INF rows at -1, found through a join on the deployment. The second update
     * filters on INF status only, so the device update does not affect which INFs it changes.
     */
    public void markYetToStartDeviceDriverStatusAsFailed(Long deploymentID) {
        try {
            //Update the status for PDDriverInstallation table
            UpdateQuery pdDriverInstallationUpdateQuery = new UpdateQueryImpl("PDDriverInstallation");
            pdDriverInstallationUpdateQuery.setUpdateColumn("STATUS", -3);
            pdDriverInstallationUpdateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.driver.installation.TIMED_OUT", new Object[0]));

            Criteria pdDriverInstallationCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            Criteria pdDriverInstallationStatusCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"), new int[]{-2, -1}, QueryConstants.IN);

            pdDriverInstallationUpdateQuery.setCriteria(pdDriverInstallationCriteria.and(pdDriverInstallationStatusCriteria));
            SyMUtil.getPersistence().update(pdDriverInstallationUpdateQuery);

            //Update the status for DeploymentDriverINFDetails table
            UpdateQuery deploymentDriverINFDetailsUpdateQuery = new UpdateQueryImpl("DeploymentDriverINFDetails");
            deploymentDriverINFDetailsUpdateQuery.addJoin(new Join("DeploymentDriverINFDetails", "PDDriverInstallation", new String[]{"DRIVER_INSTALLATION_ID"}, new String[]{"DRIVER_INSTALLATION_ID"}, Join.INNER_JOIN));
            deploymentDriverINFDetailsUpdateQuery.setUpdateColumn("STATUS", -3);
            deploymentDriverINFDetailsUpdateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.driver.installation.TIMED_OUT", new Object[0]));

            Criteria deploymentDriverINFDetailsStatusCriteria = new Criteria(Column.getColumn("DeploymentDriverINFDetails", "STATUS"), Integer.valueOf(-1), QueryConstants.EQUAL);
            deploymentDriverINFDetailsUpdateQuery.setCriteria(pdDriverInstallationCriteria.and(deploymentDriverINFDetailsStatusCriteria));

            SyMUtil.getPersistence().update(deploymentDriverINFDetailsUpdateQuery);
            osdDriverLogger.log(Level.INFO, "Marked yet to start and yet to update devices and drivers to timed out for deployment ID {0}", deploymentID);
        } catch (DataAccessException e) {
            osdDriverLogger.log(Level.WARNING, "Caught exception while marking yet to install device drivers to timed out", e);
        }
    }

    /**
     * Returns the ID of the row whose column equals the value, ignoring letter case, inserting the
     * row first if none exists. With several matches the first row's ID is used. Any failure gives
     * -1, so "ABC" and "abc" resolve to one ID, while an error produces the sentinel instead of
     * throwing.
     */
    public Long addOrGetID(String tableName, String idColumnName, String columnName, String value) {
        Long id = -1L;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(tableName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, idColumnName));
            selectQuery.addSelectColumn(Column.getColumn(tableName, columnName));
            selectQuery.setCriteria(new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL, false));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                dataObject = SyMUtil.getPersistence().constructDataObject();
                Row row = new Row(tableName);
                row.set(columnName, value);

                dataObject.addRow(row);
                dataObject = SyMUtil.getPersistence().add(dataObject);
            }
            id = Long.parseLong(dataObject.getFirstRow(tableName).get(idColumnName).toString());
        } catch (Exception e) {
            osdDriverLogger.log(Level.WARNING, "Exception occured while getting ID", e);
        }
        return id;
    }
}
