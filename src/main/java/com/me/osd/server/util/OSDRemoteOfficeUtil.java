package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private static OSDRemoteOfficeUtil osdRemoteOfficeUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (osdRemoteOfficeUtil == null) {
            osdRemoteOfficeUtil = new OSDRemoteOfficeUtil();
        }
        return osdRemoteOfficeUtil;
    }

    /**
     * Creates or updates the OSD mapping for one remote office. When isModified is true and no OSD
     * rows exist yet, it falls back to the create path. Every exception is caught and logged, so
     * callers never see a failure even though the signature declares one, and a failure partway
     * through leaves earlier writes in place.
     */
    public void addRemoteOfficeMappingForOSD(Long roID, Long customerID, Object roDetails, boolean isModified, boolean isOSDEnabled, Long userID) throws Exception {
        try {
            Hashtable<String, Object> roDetailsHash = new Hashtable();
            // A null or empty roDetails leaves the table empty. POLICY_ID is then set to null, and
            // the "ShareRepository" lookup further down returns null.
            if (roDetails != null && !roDetails.toString().isEmpty()) {
                Object jsonObj = JSONCreator.getInstance().getJson(roDetails.toString());
                roDetailsHash = JSONParser.getInstance().parseJson(jsonObj, new Hashtable());
            }
            // A null userID falls back to the system user, so every history row gets a
            // MODIFIED_USER.
            if (userID == null) {
                userID = DMUserHandler.getDCSystemUserId();
            }
            if (!isModified) {
                if (isOSDEnabled) {
                    osdLogger.log(Level.INFO, "Adding Remote Office mapping for OSD with RemoteOffice ID : " + roID);
                    DataObject osdRODO = new WritableDataObject();
                    Row policyMappingRow = new Row("OSDPolicyToBranchOfficeRel");
                    policyMappingRow.set("BRANCH_OFFICE_ID", roID);
                    policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                    osdRODO.addRow(policyMappingRow);

                    Row dsDetailRow = new Row("OSDDSDetails");
                    dsDetailRow.set("BRANCH_OFFICE_ID", roID);
                    // A new office starts with DS_STATUS -1 and the "yet to install" remark until
                    // the DS reports back.
                    dsDetailRow.set("DS_STATUS", -1);
                    dsDetailRow.set("REMARKS", I18N.getMsg("osd.ro.ds.YET_TO_INSTALL", new Object[0]));
                    osdRODO.addRow(dsDetailRow);

                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    // OSD_STATUS is 1 on creation, 2 on a modify with OSD still enabled, and 0 on
                    // a modify that disables it.
                    roHistoryRow.set("OSD_STATUS", 1);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);

                    // The machine pattern rows are added to the same DataObject, so they are saved
                    // in the single persistence add below.
                    DeploymentTemplateUtil.getInstance().checkAndPopulateRemoteOfficeMachinePattern(osdRODO, roID);
                    SyMUtil.getPersistence().add(osdRODO);

                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        // This cast assumes the parser turned the JSON array into an ArrayList of
                        // Hashtables. If the key is absent, the size call on the next line throws,
                        // and the outer catch stops all later steps.
                        ArrayList<Hashtable<String, Object>> shareRepoList = (ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository");
                        addRepositoriesForRO(shareRepoList, roID, customerID);
                        // The listener receives the list size minus one, so a list with three
                        // repositories reports 2.
                        OSDMETrackUtil.getInstance().invokeOSDROEnabledMETrackListener(roID, (shareRepoList.size() - 1));
                    }

                    // The config JSON is written only after the rows are saved, because
                    // getROConfigJSON reads the policy and the repositories back from the
                    // database.
                    generateROConfigJSON(roID, customerID, isModified);
                    generateMSTInfoJSON(roID, "remoteOffice", customerID);

                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        // The primary repository check and the driver scan run only after the
                        // repository rows exist.
                        new RepositoryService().checkAndConfigurePrimaryRepository(roID);
                        initiateRODriverRepositoriesScan(roID);
                    }

                    // Initiate PXE Media Replication for the selected Remote Office
                    if (roDetailsHash.containsKey("PE_MEDIA_ID")) {
                        ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
                        remoteOfficeIds.add(roID);
                        // The create path passes 1 as the replication task, where the modify path
                        // passes -1. A PE_MEDIA_ID value that is not numeric throws
                        // NumberFormatException, and the outer catch swallows it.
                        OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(Long.parseLong(roDetailsHash.get("PE_MEDIA_ID").toString()), remoteOfficeIds, null, false, 1, -1L);
                    }

                    //Add Remote Office to Deployment Kit Download List
                    if (roDetailsHash.containsKey("winPeVersion")) {
                        OSDPEMediaUtil.getInstance().addDeploymentKitForInstallation(Integer.parseInt(roDetailsHash.get("winPeVersion").toString()), roID);
                    }

                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.CREATED_EVENT";
                    // The event uses the customer ID from CustomerInfoUtil, not the customerID
                    // parameter.
                    DCEventLogUtil.getInstance().addEvent(10033, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
                } else {
                    osdLogger.log(Level.INFO, "Remote office is disabled for Remote Office : " + roID);
                }
            } else {
                // If this DataObject is empty, the office has no OSD rows yet, and the else branch
                // further down handles it as a new office.
                DataObject osdRODO = getRODetailsDO(roID);
                if (!osdRODO.isEmpty()) {
                    osdLogger.log(Level.INFO, "Modifying Remote Office mapping for OSD with RemoteOffice ID : " + roID);

                    int osdROStatus;
                    if (isOSDEnabled) {
                        osdROStatus = 2;
                        // The pattern is populated only while OSD stays enabled. Disabling it
                        // fires the disabled listener instead.
                        DeploymentTemplateUtil.getInstance().checkAndPopulateRemoteOfficeMachinePattern(osdRODO, roID);
                    } else {
                        osdROStatus = 0;
                        OSDMETrackUtil.getInstance().invokeOSDRODisabledMETrackListener();
                    }

                    // The policy row is updated if it exists, otherwise it is added. This keeps a
                    // single policy mapping per office.
                    if (osdRODO.getRow("OSDPolicyToBranchOfficeRel") != null) {
                        Row policyMappingRow = osdRODO.getRow("OSDPolicyToBranchOfficeRel");
                        policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                        osdRODO.updateRow(policyMappingRow);
                    } else {
                        Row policyMappingRow = new Row("OSDPolicyToBranchOfficeRel");
                        policyMappingRow.set("BRANCH_OFFICE_ID", roID);
                        policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                        osdRODO.addRow(policyMappingRow);
                    }

                    // Every modify appends a new history row rather than updating an old one, so
                    // the table keeps a trail of status changes.
                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    roHistoryRow.set("OSD_STATUS", osdROStatus);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);

                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        // Repository changes are made on the same DataObject, so the one update
                        // call below saves them together with the policy and history rows.
                        modifyRepositoriesForRO((ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository"), roID, osdRODO, customerID);
                    }

                    SyMUtil.getPersistence().update(osdRODO);

                    generateROConfigJSON(roID, customerID, isModified);
                    generateMSTInfoJSON(roID, "remoteOffice", customerID);

                    // Initiate Repository Scan only when not running as SAS
                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        new RepositoryService().checkAndConfigurePrimaryRepository(roID);
                        initiateRODriverRepositoriesScan(roID);
                    }

                    // Initiate PXE Media Replication for the selected Remote Office
                    if (roDetailsHash.containsKey("PE_MEDIA_ID")) {
                        ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
                        remoteOfficeIds.add(roID);
                        OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(Long.parseLong(roDetailsHash.get("PE_MEDIA_ID").toString()), remoteOfficeIds, null, false, -1, -1L);
                    }

                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.MODIFIED_EVENT";
                    DCEventLogUtil.getInstance().addEvent(10034, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
                } else {
                    // This recursive call passes isModified false, so it always goes down the
                    // create path. If isOSDEnabled is false, it only logs.
                    addRemoteOfficeMappingForOSD(roID, customerID, roDetails, false, isOSDEnabled, userID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding Remote Office mapping for OSD : ", e);
        }
    }

    private void addRepositoriesForRO(ArrayList<Hashtable<String, Object>> shareRepoList, Long roID, Long customerID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Adding Share repositories for Remote Office...");
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            String i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
            for (Hashtable<String, Object> shareRepo : shareRepoList) {
                String shareRepoName = shareRepo.get("SHARE_REPOSITORY_NAME").toString();
                String sharePath = shareRepo.get("STORAGE_LOCATION").toString();
                String ipAddress = shareRepo.get("IP_ADDRESS").toString();
                String fqdn = shareRepo.get("FQDN").toString();
                Long credentialID = Long.parseLong(shareRepo.get("SHARE_CREDENTIAL_ID").toString());
                int shareType = Integer.parseInt(shareRepo.get("STORAGE_TYPE").toString());

                OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID, ipAddress, fqdn, 1, customerID);
                String credentialName = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                Object i18nArgs = shareRepoName+"@@@"+sharePath+"@@@"+remoteOfficeName + "@@@" + credentialName;
                DCEventLogUtil.getInstance().addEvent(10008, loginName, null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());

            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding repositories for Remote Office : ", e);
        }
    }

    /**
     * Soft-syncs the repository rows against the submitted list. Every existing row is first
     * marked disabled. Rows that match an incoming entry by name (case-insensitive) and type are
     * enabled again, and unmatched entries are created. Only disabled driver-type rows are deleted
     * afterwards, so image repositories left out of the list stay in place with disabled status.
     */
    private void modifyRepositoriesForRO(ArrayList<Hashtable<String, Object>> shareRepoList, Long roID, DataObject roDO, Long customerID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Modifying Share repositories for Remote Office...");
            // This must run before the loop, because the loop only re-enables rows, and anything
            // it does not touch stays disabled.
            roDO.set("ShareRepository", "STATUS", OSDConstants.STORAGE_STATUS_DISABLED);
            for (Hashtable<String, Object> shareRepo : shareRepoList) {
                String shareRepoName = shareRepo.get("SHARE_REPOSITORY_NAME").toString();
                String sharePath = shareRepo.get("STORAGE_LOCATION").toString();
                String ipAddress = shareRepo.get("IP_ADDRESS").toString();
                String fqdn = shareRepo.get("FQDN").toString();
                Long credentialID = Long.parseLong(shareRepo.get("SHARE_CREDENTIAL_ID").toString());
                int shareType = Integer.parseInt(shareRepo.get("STORAGE_TYPE").toString());

                // The fourth argument false makes the name match case-insensitive, so "Repo1" and
                // "repo1" count as the same repository.
                Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoName, 0, false);
                shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, 0));
                Row shareRepoRow = roDO.getRow("ShareRepository", shareCriteria);
                if (shareRepoRow == null) {
                    // New repositories are saved straight away through OSDShareRepository, not
                    // through roDO, so they are written before the caller's update.
                    OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID, ipAddress, fqdn, 1, customerID);
                    if (shareType == OSDConstants.STORAGE_TYPE_SHARE.intValue()) {
                        OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
                    }
                } else {
                    shareRepoRow.set("STATUS", OSDConstants.STORAGE_STATUS_ENABLED);
                    roDO.updateRow(shareRepoRow);
                }

            }

            // Delete disabled Driver Repositories
            Criteria removeRODriverRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_DISABLED, 0);
            // Comparator 8 matches STORAGE_TYPE against the whole set of driver repository types.
            removeRODriverRepoCriteria = removeRODriverRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8));
            roDO.deleteRows("ShareRepository", removeRODriverRepoCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying repositories for Remote Office : ", e);
        }
    }

    /**
     * Failures are logged and not rethrown, so a missing config file never blocks the save of the
     * mapping.
     */
    public void generateROConfigJSON(Long roID, Long customerID, boolean isModified) throws Exception {
        try {
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator + "remoteOffice" + File.separator + roID;
            OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDROConfig.json", getROConfigJSON(roID, customerID, isModified, roFolderDir).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating ROConfig JSON : ", e);
        }
    }

    public void generateROMediaReplicationJSON(Long roID, Long peMediaId, Long replicationID, boolean isModified, int replicationTask, Long replicationInitiatedTimeStamp) throws Exception {
        try {
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            JSONObject fileReplication = OSDPEMediaUtil.getInstance().getZeroTouchDeploymentReplicationMediaJSONDetails(isModified, peMediaId, replicationID, roFolderDir, roID, replicationTask, replicationInitiatedTimeStamp);
            if (fileReplication != null) {
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, "MediaReplication.json", fileReplication.toString());
                // Touching FileReplicationTimestamp in the config file is what tells the office
                // that the media replication file has changed.
                modifyROConfigJSON(roID, "FileReplicationTimestamp", String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating MediaReplication JSON : ", e);
        }
    }

    /**
     * When isModified is true, the existing file is loaded so that its replication version
     * counters are kept. Only an empty or missing file gets the defaults. On any exception,
     * whatever was built so far is returned.
     */
    private JSONObject getROConfigJSON(Long roID, Long customerID, boolean isModified, String roFolderDir) throws Exception {
        JSONObject roConfigJSON = new JSONObject();
        try {
            DataObject roDO = getRODO(roID);
            if (!roDO.isEmpty()) {
                // Get the Name of the Media assigned to the Remote Office
                JSONObject MediaDetailsJSON = getPeMediaForRO(roID);
                String peMediaName = "";
                if (MediaDetailsJSON.has("PE_MEDIA_NAME")) {
                    peMediaName = MediaDetailsJSON.get("PE_MEDIA_NAME").toString();
                }

                if (isModified) {
                    roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFolderDir + File.separator + "OSDROConfig.json");
                }

                // Defaults are applied only to a fresh object. Package versions are stored as the
                // number -1, while the others are strings.
                if (roConfigJSON.length() == 0) {
                    roConfigJSON.put("OndemandImageReplicationVersion", "1");
                    roConfigJSON.put("ScheduledImageReplicationVersion", "1");
                    roConfigJSON.put("PXEPublishVersion", "1");
                    roConfigJSON.put("FileReplicationTimestamp", "-1");
                    roConfigJSON.put("OndemandPackageReplicationVersion", -1);
                    roConfigJSON.put("ScheduledPackageReplicationVersion", -1);
                }

                roConfigJSON.put("ReplicationPolicyID", roDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
                // An empty media name is kept as "" and not turned into a path.
                roConfigJSON.put("PXEMediaZipPath", (peMediaName.equalsIgnoreCase("") ? peMediaName : OSDUtil.getInstance().getOSDPEMediaPath(peMediaName)));

                // The intervals are in milliseconds: 600000 is 10 minutes and 3600000 is 1 hour.
                roConfigJSON.put("WSReconnectionInterval", 600000L);
                roConfigJSON.put("ImageValidationInterval", 3600000L);
                roConfigJSON.put("PXEValidationInterval", 3600000L);

                // These two version values are set to the current time on every regeneration, so
                // any rewrite counts as a new version.
                roConfigJSON.put("RORepositoryVersion", String.valueOf(System.currentTimeMillis()));
                roConfigJSON.put("ReplicationPolicyVersion", String.valueOf(System.currentTimeMillis()));

                roConfigJSON.put("DriverReplicationTimestamp", -1);

                // Add the Proxy details set for the selected Remote Office
                Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(roID);
                // This throws if the proxy table has no IsEnabled key. The outer catch then
                // returns a partly filled JSON.
                Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
                roConfigJSON.put("IsProxyEnabled", isProxyEnabled);
                if (isProxyEnabled) {
                    JSONObject roProxyJSON = new JSONObject();
                    roProxyJSON.put("ServerName", roProxyHash.get("ServerName"));
                    roProxyJSON.put("Port", roProxyHash.get("Port"));
                    roProxyJSON.put("UserName", roProxyHash.get("UserName"));
                    roProxyJSON.put("Password", roProxyHash.get("Password"));
                    roProxyJSON.put("ENC_TYPE", 9);
                    roConfigJSON.put("Proxy", roProxyJSON);
                }

                // Add the details of the Share Repositories set for the selected Remote Office
                DataObject shareRepoDOForRO = getShareRepoDOForRO(roID);
                JSONObject repositoryJSON = new JSONObject();
                repositoryJSON.put("ImageRepositoryInfo", getRepoJSONForRO(shareRepoDOForRO, new int[]{OSDConstants.STORAGE_TYPE_SHARE.intValue()}));
                repositoryJSON.put("DriverRepositoryInfo", getRepoJSONForRO(shareRepoDOForRO, new int[]{OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY.intValue()}));
                // This writes a separate repository file as a side effect of building the config,
                // and it is rewritten on every call.
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDRORepositoryInfo.json", repositoryJSON.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getROConfigJSON() : ", e);
        }
        return roConfigJSON;
    }

    private JSONObject getRepoJSONForRO(DataObject imageRepoDO, int[] shareType) throws Exception {
        JSONArray shareRepoArray = new JSONArray();
        // Comparator 8 matches any of the given types, and comparator 1 with -1 leaves out rows
        // whose STATUS is -1.
        Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, 8);
        shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), 1));
        Iterator<Row> shareRepoRows = imageRepoDO.getRows("ShareRepository", shareRepoCriteria);
        while (shareRepoRows.hasNext()) {
            Row shareRepoRow = shareRepoRows.next();
            JSONObject shareRepoJSON = new JSONObject();

            // This calls toString on IP_ADDRESS, FQDN and LAST_ACCESS, so a null in any of these
            // columns throws for the whole set.
            OSDDriverLibraryUtil.getInstance().addShareDetailsToJSONObject((Long) shareRepoRow.get("SHARE_REPOSITORY_ID"), shareRepoRow.get("STORAGE_LOCATION").toString(), (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID"), shareRepoJSON, true, shareRepoRow.get("IP_ADDRESS").toString(), shareRepoRow.get("FQDN").toString(), shareRepoRow.get("LAST_ACCESS").toString());

            // Each entry is wrapped under the literal key "STORAGE_TYPE", not under the row's type
            // value.
            shareRepoArray.put(new JSONObject().put("STORAGE_TYPE", shareRepoJSON));
        }
        return new JSONObject().put("ShareRepository", shareRepoArray);
    }

}
