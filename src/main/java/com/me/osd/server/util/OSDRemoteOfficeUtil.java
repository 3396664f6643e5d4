/*
 * Manages the server side of OSD remote offices. It keeps each office's OSD mapping, share
 * repositories, DS status and image-replication rows in the database, and mirrors them into JSON
 * files in a remoteOffice/<id> folder under the OSD client data directory. Most changes follow one
 * path: rows are updated, the affected file (OSDROConfig.json, OSDRORepositoryInfo.json, the
 * on-demand or scheduled replication file and others) is rewritten, a version or timestamp key in
 * OSDROConfig.json is bumped through modifyROConfigJSON, and for on-demand work a request is sent
 * to the office. Reports from offices arrive through processRemoteOfficeStatusJSON,
 * processROResponseJSON, processRORequestJSON and processROFileOperationStatusJSON, which pick a
 * handler by task or request type. One lazily created instance is shared through getInstance(),
 * and many methods log failures instead of propagating them.
 */
package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.common.api.v1.service.RepositoryService;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    /**
     * Single shared instance, created on the first call to getInstance(). Instance methods keep no
     * state in fields beyond the two loggers, so one instance serves every caller.
     */
    private static OSDRemoteOfficeUtil osdRemoteOfficeUtil = null;
    //Logger
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Used by the PXE, WinPE and media paths, while most other operations log to osdLogger.
     */
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    /**
     * Synchronized on the class so that two threads calling it at first use cannot create two
     * instances.
     */
    public static synchronized OSDRemoteOfficeUtil getInstance() {
        if (osdRemoteOfficeUtil == null) {
            osdRemoteOfficeUtil = new OSDRemoteOfficeUtil();
        }
        return osdRemoteOfficeUtil;
    }

    /**
     * Creates or updates an office's OSD setup from roDetails, a JSON text parsed into a Hashtable
     * that can hold POLICY_ID, a ShareRepository list and optional PE_MEDIA_ID and winPeVersion.
     * With isModified false, fresh rows are inserted, and only when isOSDEnabled is true. With
     * isModified true, the rows found by getRODetailsDO are updated, and the insert path is used
     * when there are none. Any exception is logged and swallowed, so a caller never sees a failure
     * even though the method declares Exception.
     */
    public void addRemoteOfficeMappingForOSD(Long roID, Long customerID, Object roDetails, boolean isModified, boolean isOSDEnabled, Long userID) throws Exception {
        try {
            Hashtable<String, Object> roDetailsHash = new Hashtable();
            // A null or blank roDetails leaves roDetailsHash empty, so every later lookup such as
            // POLICY_ID returns null.
            if (roDetails != null && !roDetails.toString().isEmpty()) {
                Object jsonObj = JSONCreator.getInstance().getJson(roDetails.toString());
                roDetailsHash = JSONParser.getInstance().parseJson(jsonObj, new Hashtable());
            }
            // Changes made without a known user are attributed to the DC system user in the
            // history row.
            if (userID == null) {
                userID = DMUserHandler.getDCSystemUserId();
            }
            if (!isModified) {
                if (isOSDEnabled) {
                    osdLogger.log(Level.INFO, "Adding Remote Office mapping for OSD with RemoteOffice ID : " + roID);
                    // Three rows are staged in one DataObject and added together: the policy
                    // mapping, the DS details with DS_STATUS -1 and the YET_TO_INSTALL remark, and
                    // a history row with OSD_STATUS 1 for the first enable.
                    DataObject osdRODO = new WritableDataObject();
                    Row policyMappingRow = new Row("OSDPolicyToBranchOfficeRel");
                    policyMappingRow.set("BRANCH_OFFICE_ID", roID);
                    policyMappingRow.set("POLICY_ID", roDetailsHash.get("POLICY_ID"));
                    osdRODO.addRow(policyMappingRow);

                    Row dsDetailRow = new Row("OSDDSDetails");
                    dsDetailRow.set("BRANCH_OFFICE_ID", roID);
                    dsDetailRow.set("DS_STATUS", -1);
                    dsDetailRow.set("REMARKS", I18N.getMsg("osd.ro.ds.YET_TO_INSTALL", new Object[0]));
                    osdRODO.addRow(dsDetailRow);

                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    roHistoryRow.set("OSD_STATUS", 1);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);

                    // The staged DataObject is passed in before the add, so any rows this call
                    // puts into it are persisted in the same add as the three rows above.
                    DeploymentTemplateUtil.getInstance().checkAndPopulateRemoteOfficeMachinePattern(osdRODO, roID);
                    SyMUtil.getPersistence().add(osdRODO);

                    // Share repositories, the METrack listener call and the repository setup
                    // further down apply only outside SAS mode.
                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        ArrayList<Hashtable<String, Object>> shareRepoList = (ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository");
                        addRepositoriesForRO(shareRepoList, roID, customerID);
                        OSDMETrackUtil.getInstance().invokeOSDROEnabledMETrackListener(roID, (shareRepoList.size() - 1));
                    }

                    // isModified is false here, so getROConfigJSON starts from the default version
                    // keys instead of reading an existing OSDROConfig.json.
                    generateROConfigJSON(roID, customerID, isModified);
                    generateMSTInfoJSON(roID, "remoteOffice", customerID);

                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        // Primary repository setup and the driver scan run only after the
                        // repositories above are stored, because initiateRODriverRepositoriesScan
                        // reads them back through getShareRepoDOForRO.
                        new RepositoryService().checkAndConfigurePrimaryRepository(roID);
                        initiateRODriverRepositoriesScan(roID);
                    }

                    // Initiate PXE Media Replication for the selected Remote Office
                    if (roDetailsHash.containsKey("PE_MEDIA_ID")) {
                        ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
                        remoteOfficeIds.add(roID);
                        // The replication task argument is 1 when an office is first enabled; the
                        // modify path passes -1 instead.
                        OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(Long.parseLong(roDetailsHash.get("PE_MEDIA_ID").toString()), remoteOfficeIds, null, false, 1, -1L);
                    }

                    //Add Remote Office to Deployment Kit Download List
                    if (roDetailsHash.containsKey("winPeVersion")) {
                        // winPeVersion is parsed from its text form, so a non-numeric value
                        // throws. The outer handler catches it, and the creation event below is
                        // then not logged.
                        OSDPEMediaUtil.getInstance().addDeploymentKitForInstallation(Integer.parseInt(roDetailsHash.get("winPeVersion").toString()), roID);
                    }

                    // The office name is the only argument of the i18n event message. Event 10033
                    // uses the CREATED_EVENT key, and the modify path logs 10034 with
                    // MODIFIED_EVENT.
                    Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    String i18nKey = "osd.ro.settings.CREATED_EVENT";
                    DCEventLogUtil.getInstance().addEvent(10033, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
                } else {
                    // When an office is disabled on its first save, nothing is stored. A later
                    // modify call then finds no rows and takes the insert path again.
                    osdLogger.log(Level.INFO, "Remote office is disabled for Remote Office : " + roID);
                }
            } else {
                // Existence is judged by OSDDSDetails, the base table of getRODetailsDO. The
                // left-joined policy, history and repository rows come along, so they can be
                // edited in place and saved with one update.
                DataObject osdRODO = getRODetailsDO(roID);
                if (!osdRODO.isEmpty()) {
                    osdLogger.log(Level.INFO, "Modifying Remote Office mapping for OSD with RemoteOffice ID : " + roID);

                    // History status is 2 when OSD stays enabled on modification and 0 when it is
                    // disabled; the insert path uses 1.
                    int osdROStatus;
                    if (isOSDEnabled) {
                        osdROStatus = 2;
                        DeploymentTemplateUtil.getInstance().checkAndPopulateRemoteOfficeMachinePattern(osdRODO, roID);
                    } else {
                        osdROStatus = 0;
                        OSDMETrackUtil.getInstance().invokeOSDRODisabledMETrackListener();
                    }

                    // Upserts the policy mapping. When no mapping row exists, the left join leaves
                    // it absent, and a new row is added instead of updated.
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

                    // A new history row is appended on every modification instead of changing the
                    // previous one, so the history accumulates.
                    Row roHistoryRow = new Row("OSDBranchOfficeHistory");
                    roHistoryRow.set("BRANCH_OFFICE_ID", roID);
                    roHistoryRow.set("OSD_STATUS", osdROStatus);
                    roHistoryRow.set("MODIFIED_TIME", System.currentTimeMillis());
                    roHistoryRow.set("MODIFIED_USER", userID);
                    osdRODO.addRow(roHistoryRow);

                    if (!CustomerInfoUtil.getInstance().isSAS()) {
                        // Changes are made to osdRODO itself and persisted by the update call that
                        // follows. The cast requires the ShareRepository entry to have parsed into
                        // a list of Hashtables.
                        modifyRepositoriesForRO((ArrayList<Hashtable<String, Object>>) roDetailsHash.get("ShareRepository"), roID, osdRODO, customerID);
                    }

                    SyMUtil.getPersistence().update(osdRODO);

                    // isModified true makes getROConfigJSON start from the existing
                    // OSDROConfig.json. Replication version keys already there survive, while the
                    // policy, timestamp and proxy keys are rewritten.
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
                    // No OSDDSDetails row exists, so the office is treated as new. This recursive
                    // call still stores nothing when isOSDEnabled is false.
                    addRemoteOfficeMappingForOSD(roID, customerID, roDetails, false, isOSDEnabled, userID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding Remote Office mapping for OSD : ", e);
        }
    }

    /**
     * Adds each repository in shareRepoList to the office through OSDShareRepository and logs
     * event 10008 for each. Every map needs SHARE_REPOSITORY_NAME, STORAGE_LOCATION, IP_ADDRESS,
     * FQDN, SHARE_CREDENTIAL_ID and STORAGE_TYPE. A missing key or any failure ends the loop,
     * leaving the earlier repositories added, and is only logged.
     */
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
                // The credential name is read only for the event text.
                String credentialName = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
                // Event arguments are joined with @@@ in the order name, path, office, credential,
                // for example RepoA@@@PathA@@@OfficeA@@@CredA.
                Object i18nArgs = shareRepoName+"@@@"+sharePath+"@@@"+remoteOfficeName + "@@@" + credentialName;
                DCEventLogUtil.getInstance().addEvent(10008, loginName, null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());

            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding repositories for Remote Office : ", e);
        }
    }

    /**
     * Reconciles the office's ShareRepository rows in roDO with shareRepoList. Every row is first
     * marked disabled; listed repositories found by name and type are re-enabled; unknown ones are
     * added through OSDShareRepository; driver-type rows still disabled are deleted. Row changes
     * stay in roDO for the caller to persist, and failures are logged, not thrown.
     */
    private void modifyRepositoriesForRO(ArrayList<Hashtable<String, Object>> shareRepoList, Long roID, DataObject roDO, Long customerID) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Modifying Share repositories for Remote Office...");
            // Disabling every row first means that any repository missing from the list ends this
            // method disabled, without a separate comparison between the list and the rows.
            roDO.set("ShareRepository", "STATUS", OSDConstants.STORAGE_STATUS_DISABLED);
            for (Hashtable<String, Object> shareRepo : shareRepoList) {
                String shareRepoName = shareRepo.get("SHARE_REPOSITORY_NAME").toString();
                String sharePath = shareRepo.get("STORAGE_LOCATION").toString();
                String ipAddress = shareRepo.get("IP_ADDRESS").toString();
                String fqdn = shareRepo.get("FQDN").toString();
                Long credentialID = Long.parseLong(shareRepo.get("SHARE_CREDENTIAL_ID").toString());
                int shareType = Integer.parseInt(shareRepo.get("STORAGE_TYPE").toString());

                // Matches on name and storage type together, so the same name with a different
                // storage type counts as a new repository.
                Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoName, QueryConstants.EQUAL, false);
                shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL));
                Row shareRepoRow = roDO.getRow("ShareRepository", shareCriteria);
                if (shareRepoRow == null) {
                    // New repositories are stored directly through OSDShareRepository, not through
                    // roDO. Only the image share type notifies
                    // invokeImageRepoForROMETrackListener.
                    OSDShareRepository.getInstance().addShareRepository(shareRepoName, sharePath, credentialID, shareType, roID, ipAddress, fqdn, 1, customerID);
                    if (shareType == OSDConstants.STORAGE_TYPE_SHARE.intValue()) {
                        OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(roID);
                    }
                } else {
                    // Re-enables a listed repository that the blanket disable above had marked.
                    shareRepoRow.set("STATUS", OSDConstants.STORAGE_STATUS_ENABLED);
                    roDO.updateRow(shareRepoRow);
                }

            }

            // Delete disabled Driver Repositories
            Criteria removeRODriverRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_DISABLED, QueryConstants.EQUAL);
            // Only driver repository types are deleted. Image shares left out of the list stay in
            // the table with the disabled status.
            removeRODriverRepoCriteria = removeRODriverRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
            roDO.deleteRows("ShareRepository", removeRODriverRepoCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying repositories for Remote Office : ", e);
        }
    }

    /**
     * Writes OSDROConfig.json into remoteOffice/<roID> under the customer's OSD client data
     * directory. getROConfigJSON also writes OSDRORepositoryInfo.json there as a side effect.
     * Failures are logged only.
     */
    public void generateROConfigJSON(Long roID, Long customerID, boolean isModified) throws Exception {
        try {
            // Example: roID 12 gives <clientDataDir>/remoteOffice/12, joined with the platform
            // separator.
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator + "remoteOffice" + File.separator + roID;
            OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDROConfig.json", getROConfigJSON(roID, customerID, isModified, roFolderDir).toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating ROConfig JSON : ", e);
        }
    }

    /**
     * Writes MediaReplication.json for the office and bumps FileReplicationTimestamp in
     * OSDROConfig.json, but only when OSDPEMediaUtil returns details. A null result writes nothing
     * and leaves the timestamp unchanged.
     */
    public void generateROMediaReplicationJSON(Long roID, Long peMediaId, Long replicationID, boolean isModified, int replicationTask, Long replicationInitiatedTimeStamp) throws Exception {
        try {
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            JSONObject fileReplication = OSDPEMediaUtil.getInstance().getZeroTouchDeploymentReplicationMediaJSONDetails(isModified, peMediaId, replicationID, roFolderDir, roID, replicationTask, replicationInitiatedTimeStamp);
            if (fileReplication != null) {
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, "MediaReplication.json", fileReplication.toString());
                modifyROConfigJSON(roID, "FileReplicationTimestamp", String.valueOf(System.currentTimeMillis()));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while generating MediaReplication JSON : ", e);
        }
    }

    /**
     * Builds the OSDROConfig.json content for an office and, as a side effect, writes
     * OSDRORepositoryInfo.json. It returns an empty object when the office has no
     * OSDPolicyToBranchOfficeRel row or when any step fails; generateROConfigJSON then writes that
     * empty object.
     */
    private JSONObject getROConfigJSON(Long roID, Long customerID, boolean isModified, String roFolderDir) throws Exception {
        JSONObject roConfigJSON = new JSONObject();
        try {
            DataObject roDO = getRODO(roID);
            if (!roDO.isEmpty()) {
                // Get the Name of the Media assigned to the Remote Office
                JSONObject MediaDetailsJSON = getPeMediaForRO(roID);
                String peMediaName = "";
                // getPeMediaForRO returns an empty object when no PXE media is mapped. The name
                // then stays empty, and PXEMediaZipPath below is written as an empty string
                // instead of a path.
                if (MediaDetailsJSON.has("PE_MEDIA_NAME")) {
                    peMediaName = MediaDetailsJSON.get("PE_MEDIA_NAME").toString();
                }

                // On modification the existing file is the base, so the replication version keys
                // already in it are kept instead of reset.
                if (isModified) {
                    roConfigJSON = OSDUtil.getInstance().getJSONFromFile(roFolderDir + File.separator + "OSDROConfig.json");
                }

                // Defaults are seeded only for a new or empty config. The two package replication
                // versions are numbers, while the other versions are strings.
                if (roConfigJSON.length() == 0) {
                    roConfigJSON.put("OndemandImageReplicationVersion", "1");
                    roConfigJSON.put("ScheduledImageReplicationVersion", "1");
                    roConfigJSON.put("PXEPublishVersion", "1");
                    roConfigJSON.put("FileReplicationTimestamp", "-1");
                    roConfigJSON.put("OndemandPackageReplicationVersion", -1);
                    roConfigJSON.put("ScheduledPackageReplicationVersion", -1);
                }

                // This key and the ones below are overwritten on every build, even when the
                // existing file was loaded.
                roConfigJSON.put("ReplicationPolicyID", roDO.getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
                roConfigJSON.put("PXEMediaZipPath", (peMediaName.equalsIgnoreCase("") ? peMediaName : OSDUtil.getInstance().getOSDPEMediaPath(peMediaName)));

                // Intervals are in milliseconds: 600000 is 10 minutes and 3600000 is 1 hour.
                roConfigJSON.put("WSReconnectionInterval", 600000L);
                roConfigJSON.put("ImageValidationInterval", 3600000L);
                roConfigJSON.put("PXEValidationInterval", 3600000L);

                // Both versions are set to the current time on every build, so any regeneration
                // marks the repository info and the policy as changed.
                roConfigJSON.put("RORepositoryVersion", String.valueOf(System.currentTimeMillis()));
                roConfigJSON.put("ReplicationPolicyVersion", String.valueOf(System.currentTimeMillis()));

                // Reset to -1 on every regeneration, including modifications.
                roConfigJSON.put("DriverReplicationTimestamp", -1);

                // Add the Proxy details set for the selected Remote Office
                Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(roID);
                // IsEnabled must be present in the proxy hash. Its text is parsed, so anything
                // other than a case-insensitive "true" counts as disabled.
                Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
                roConfigJSON.put("IsProxyEnabled", isProxyEnabled);
                // Proxy details, including the stored password and ENC_TYPE 9, are copied from the
                // hash only when the proxy is enabled.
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
                // Image repository info uses the share storage type, while driver info combines
                // the driver repository and driver library types.
                repositoryJSON.put("ImageRepositoryInfo", getRepoJSONForRO(shareRepoDOForRO, new int[]{OSDConstants.STORAGE_TYPE_SHARE.intValue()}));
                repositoryJSON.put("DriverRepositoryInfo", getRepoJSONForRO(shareRepoDOForRO, new int[]{OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(), OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY.intValue()}));
                // The repository file is written here even though only the config JSON is
                // returned.
                OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDRORepositoryInfo.json", repositoryJSON.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getROConfigJSON() : ", e);
        }
        return roConfigJSON;
    }

    /**
     * Filters the office's repository rows by the storage types in shareType and excludes STATUS
     * -1. The result has the form {"ShareRepository": [{"STORAGE_TYPE": {...}}, ...]}, each inner
     * object filled by OSDDriverLibraryUtil.addShareDetailsToJSONObject. Rows need non-null
     * STORAGE_LOCATION, IP_ADDRESS, FQDN and LAST_ACCESS, because each is converted to text.
     */
    private JSONObject getRepoJSONForRO(DataObject imageRepoDO, int[] shareType) throws Exception {
        JSONArray shareRepoArray = new JSONArray();
        Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.IN);
        shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
        Iterator<Row> shareRepoRows = imageRepoDO.getRows("ShareRepository", shareRepoCriteria);
        while (shareRepoRows.hasNext()) {
            Row shareRepoRow = shareRepoRows.next();
            JSONObject shareRepoJSON = new JSONObject();

            OSDDriverLibraryUtil.getInstance().addShareDetailsToJSONObject((Long) shareRepoRow.get("SHARE_REPOSITORY_ID"), shareRepoRow.get("STORAGE_LOCATION").toString(), (Long) shareRepoRow.get("SHARE_CREDENTIAL_ID"), shareRepoJSON, true, shareRepoRow.get("IP_ADDRESS").toString(), shareRepoRow.get("FQDN").toString(), shareRepoRow.get("LAST_ACCESS").toString());

            // Each repository's details are wrapped under a STORAGE_TYPE key instead of being
            // added to the array directly.
            shareRepoArray.put(new JSONObject().put("STORAGE_TYPE", shareRepoJSON));
        }
        return new JSONObject().put("ShareRepository", shareRepoArray);
    }
	
	/**
	 * Returns the OSDPolicyToBranchOfficeRel rows of one office, or of every office when roID is
	 * null. Data-access errors are logged and rethrown.
	 */
	public DataObject getRODO(Long roID) throws Exception {

		DataObject roDO = null;
		try {

			SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel"));
			roQuery.addSelectColumn(Column.getColumn(null, "*"));

			if (roID != null) {

				Criteria activeShareStatus = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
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
	 * Reads OSDPolicyToBranchOfficeRel through a table get. A null roID leaves the criteria null,
	 * so every mapping row is read.
	 */
	public DataObject getPolicyDO(Long roID) throws Exception {

		DataObject policyDO = null;
		try {
			Criteria roCriteria = null;
			if (roID != null) {

				roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
			}
			policyDO = SyMUtil.getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Poicy DO : ",e);
			throw e;
		}
		return policyDO;
	}
	
	/**
	 * Returns the ShareRepository and ShareRepoToBranchOfficeRel rows of one office whose STATUS
	 * is active or validation-pending. The inner join drops repositories not linked to the office,
	 * so callers such as deleteRemoteOffice and initiateRODriverRepositoriesScan see only these
	 * two statuses.
	 */
	public DataObject getShareRepoDOForRO(Long roID) throws Exception {

		DataObject shareRepoDO = null;
		try {

			SelectQuery shareRepoQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
			shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					Join.INNER_JOIN));
			shareRepoQuery.addSelectColumn(Column.getColumn(null, "*"));

			Criteria activeShareStatus = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new int[] {OSDConstants.ACTIVE_SHARE_STATUS.intValue(),OSDConstants.VALIDATION_PENDING_SHARE_STATUS.intValue()}, QueryConstants.IN);
			Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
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
	 * Loads an office's OSDDSDetails row with everything joined to it: branch details, policy
	 * mapping, OSD history and linked repositories. Left joins keep the DS row even when the
	 * others are missing. An empty result means there is no OSDDSDetails row, and
	 * addRemoteOfficeMappingForOSD uses that to choose between updating and inserting. A null roID
	 * loads every office.
	 */
	public DataObject getRODetailsDO(Long roID) throws Exception {

		DataObject roDetailsDO = null;
		try {

			SelectQuery roQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			roQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			roQuery.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			roQuery.addJoin(new Join("OSDDSDetails","OSDBranchOfficeHistory", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			roQuery.addJoin(new Join("OSDDSDetails","ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" },
					Join.LEFT_JOIN));
			roQuery.addJoin(new Join("ShareRepoToBranchOfficeRel","ShareRepository", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" },
					Join.LEFT_JOIN));
			roQuery.addSelectColumn(Column.getColumn(null, "*"));

			if (roID != null) {

				roQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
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

		// Read-modify-write of one key in OSDROConfig.json, used throughout this class to bump
		// version and timestamp keys. The directory is resolved with the office's customer from
		// BranchOfficeDetails. Failures are logged only.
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
		// Only the office ID and storage type are used. The repository JSON is rebuilt from the
		// database, so the repository must already be stored before this call.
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

		// Rebuilds OSDRORepositoryInfo.json from the database and bumps RORepositoryVersion to the
		// current time. The file is written before the bump, so the version never points ahead of
		// the content.
		try {
			DataObject roDO = getShareRepoDOForRO(roID);
			JSONObject repositoryJSON = new JSONObject();

			repositoryJSON.put("ImageRepositoryInfo", getRepoJSONForRO(roDO, new int[] {OSDConstants.STORAGE_TYPE_SHARE.intValue()}));
			repositoryJSON.put("DriverRepositoryInfo", getRepoJSONForRO(roDO, new int[] {OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(),OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY.intValue()}));

			String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
			OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDRORepositoryInfo.json" , repositoryJSON.toString());
			modifyROConfigJSON(roID, "RORepositoryVersion", String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while generating repository JSON for Remote Office...", e);
		}
	}
	
	// Generate Image Replication JSON
	public void generateImageReplicationJSON(Long roID, JSONArray imageReplicationJSON,boolean isOnDemand) throws Exception {

		// Merges imageReplicationJSON into the on-demand or scheduled replication file and bumps
		// the matching version key. An empty array writes nothing and leaves the version
		// unchanged.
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
				// The fresh JSONObject is only a fallback return value;
				// checkAndUpdateReplicationJSONFromFile replaces it with the file content or a new
				// wrapper.
				imageReplicationJSONFromFile = checkAndUpdateReplicationJSONFromFile(replicationFilePath, imageReplicationJSONFromFile, imageReplicationJSON, "ImageReplicationDetails");
				OSDUtil.getInstance().writeJSONToFile(roFolderDir, replicationFileName, imageReplicationJSONFromFile.toString());
				modifyROConfigJSON(roID, replicationVersionToBeChanged, String.valueOf(System.currentTimeMillis()));
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while generating Image Replication JSON : ", e);
		}
	}
	
	/**
	 * Merges replicationJSON into the file's array under replicationKey and returns the merged
	 * object without writing it. For ImageReplicationDetails, an incoming entry replaces every
	 * existing entry with the same IMAGE_REPLICATION_ID; other keys just append. Example: file IDs
	 * [5, 6] plus incoming [6, 7] give [5, 6 (new), 7]. A missing file gives a new object holding
	 * replicationJSON itself. On failure, the object built so far is returned.
	 */
	public JSONObject checkAndUpdateReplicationJSONFromFile(String replicationFilePath, JSONObject replicationJSONFromFile,JSONArray replicationJSON, String replicationKey) {
		try {
			if (ApiFactoryProvider.getFileAccessAPI().isFileExists(replicationFilePath)) {
				replicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
				JSONArray imageReplicationDetailsArray = replicationJSONFromFile.getJSONArray(replicationKey);
				for (int i = 0; i < replicationJSON.length(); i++) {
					JSONObject jsonObjectToBeAdded = replicationJSON.getJSONObject(i);
					if (replicationKey.equalsIgnoreCase("ImageReplicationDetails")) {
						Long replicationIDToBeAdded = jsonObjectToBeAdded.getLong("IMAGE_REPLICATION_ID");
						// Walks backwards, so removing index j does not shift the entries still to
						// be checked.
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
		// Inserts ImageReplicationDetails rows for each office entry in imageReplicationArray. It
		// then decides, row by row, whether to wait for SGS sync, send the row to the office now,
		// or mark it as needing a server restart. Failures are logged only, so rows already added
		// for earlier entries stay.
		Long dataTransferRate = 0l;
		// Declared outside the office loop, so their contents accumulate across all entries of the
		// array.
		Hashtable httpShareRepositories = new Hashtable();
		Hashtable<Long, Hashtable<String, Object>> reposToOpenCon = new Hashtable();
		// A set, so an office with several on-demand entries gets a single request at the end.
		HashSet<Long> onDemandROIDs = new HashSet<Long>();
		try {		
			Boolean isSGSConfigured = OSDApiFactoryProvider.getOSDUtilAPI().isSGSConfigured();
			// The frequency is read only when SGS is configured, otherwise -1 is logged. It
			// appears only in the log and in the SGS remarks.
			Long sgsStatusSyncFrequency = isSGSConfigured ? OSDApiFactoryProvider.getOSDUtilAPI().getSGSStatusSyncFrequency().longValue() : -1L;
			
			ArrayList<Long> imageReplicationIDs = new ArrayList<Long>();
			osdLogger.log(Level.INFO,"Secure Gateway Server is configured : {0} Sync Frequency : {1} ", new Object[] {isSGSConfigured , sgsStatusSyncFrequency});
			
			for (int i = 0; i < imageReplicationArray.length(); i++) {
				DataObject replicationDO = new WritableDataObject();
				JSONObject imageReplicationJSONObject = imageReplicationArray.getJSONObject(i);
				// Each entry must supply BRANCH_OFFICE_ID, IS_ON_DEMAND, DATA_TRANSFER_RATE and an
				// ImageReplicationDetails list of IMAGE_ID and SHARE_REPOSITORY_ID items. A
				// missing key throws, leaving earlier entries stored.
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
					if (dataTransferRate.longValue() == -1L) {
						// The rate comes from the office entry but is resolved again for every
						// image row, so -1 costs a policy lookup per row.
						Long policyID = (Long) getPolicyDO(roID).getFirstValue("OSDPolicyToBranchOfficeRel", "POLICY_ID");
						dataTransferRate = (Long) DCOSDUtil.getInstance().getReplicationPolicyDetails(policyID).get("DATA_TRANSFER_RATE");
					}
					imageReplicationRow.set("REPLICATION_TYPE", replicationType);
					imageReplicationRow.set("DATA_TRANSFER_RATE", dataTransferRate);
					imageReplicationRow.set("USER_ID", userID);
					imageReplicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.YET_TO_START", new Object[0]));
					replicationDO.addRow(imageReplicationRow);
				}
				// Rows are added before the loop below, which reads IMAGE_REPLICATION_ID back from
				// the same DataObject after the add.
				SyMUtil.getPersistence().add(replicationDO);
				// Reused to collect only the entries that go to the office now; rows held for SGS
				// or marked for restart are left out.
				imageReplicationJSONArray = new JSONArray();
				Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
				
				while (replicationRows.hasNext()) {

					Row replicationRow = replicationRows.next();
					Long imageReplicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
					
					imageReplicationIDs.add(imageReplicationID);
					
					Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL);
					DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);

					// The first image and repository rows of getImageStorageDO describe where the
					// source image is stored. HTTP_STATUS must be numeric text.
					Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
					Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
					
					int repoHTTPStatus = Integer.parseInt(repositoryRow.get("HTTP_STATUS").toString());
					
					// Every source repository is gathered for HTTP registration, whichever branch
					// is taken below.
					httpShareRepositories.put(repositoryRow.get("SHARE_REPOSITORY_NAME"), repositoryRow.get("STORAGE_LOCATION"));
					
					// With SGS configured, the row gets status -4 and the SGS_SYNC_INPROGRESS
					// remark. triggerSGSSyncCompletedImageReplications later moves such rows on.
					if (isSGSConfigured) {
						
						replicationRow.set("REPLICATION_STATUS", -4);
						replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.SGS_SYNC_INPROGRESS", new Object[] {sgsStatusSyncFrequency}));
						replicationDO.updateRow(replicationRow);
					} else if ( OSDApiFactoryProvider.getOSDUtilAPI().isServerRunningInNGINX()  || repoHTTPStatus == 1) {
					
						// Construct the replication JSON to be sent to the remote office
						JSONObject imageReplicationJSON = constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, 1 );
						// This branch is taken when isServerRunningInNGINX() returns true or the
						// source repository's HTTP_STATUS is 1.
						imageReplicationJSONArray.put(imageReplicationJSON);
						
					}else{
						// Neither SGS nor an HTTP-ready repository: the row gets status -3 and the
						// RESTART_REQUIRED remark. generateRestartMarkedImageReplicationJSON later
						// resends rows in this state.
						replicationRow.set("REPLICATION_STATUS", -3);
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.RESTART_REQUIRED", new Object[] {ProductUrlLoader.getInstance().getValue("displayname")}));
						replicationDO.updateRow(replicationRow);
					}
					
					// Every source repository is also queued for opening a network connection,
					// keyed by repository ID so that duplicates collapse.
					Hashtable<String, Object> repoHash = new Hashtable();
					repoHash.put("STORAGE_LOCATION", repositoryRow.get("STORAGE_LOCATION"));
					repoHash.put("SHARE_CREDENTIAL_ID", repositoryRow.get("SHARE_CREDENTIAL_ID"));
					reposToOpenCon.put((Long)repositoryRow.get("SHARE_REPOSITORY_ID"), repoHash);
				}
				// Persists the status changes made above; rows sent to the office keep their
				// inserted values.
				SyMUtil.getPersistence().update(replicationDO);
				OSDShareRepository.getInstance().openNetworkConnectionForShareRepositories(reposToOpenCon);
				/* Register HTTP repositories with the server */
				if(!httpShareRepositories.isEmpty()){
					OSDApiFactoryProvider.getOSDUtilAPI().makeServerChangesForHTTPRepositoriesAddition(httpShareRepositories);
				}
				
				if (isSGSConfigured) {
					
					// With SGS, the collected IDs go to the event timeout scheduler with argument
					// 11 instead of being written to the office files.
					OSDUtil.getInstance().invokeEventTimeoutScheduler(imageReplicationIDs, 11);
					
				} else {
					
					// Content lengths are fetched before the file is written, so each entry
					// carries CONTENT_LENGTH.
					getContentLengthForHTTPRepositories(imageReplicationJSONArray);
					// Writing to the scheduled or on-demand image replication json file and modifying ROConfig json.
					generateImageReplicationJSON(roID, imageReplicationJSONArray, isOnDemand);	
				}
			}
			
			if (!isSGSConfigured) {
				// On-demand offices are notified once, after all entries are processed and their
				// files written.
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
	
	/**
	 * All on-demand notifications in this class pass through here to
	 * DCOSDUtil.initiateOnDemandImageReplication.
	 */
	public void sendOnDemandRequestToRO(Long roID){
		DCOSDUtil.getInstance().initiateOnDemandImageReplication(roID);
	}
	
	/**
	 * Sends one existing replication to an office again. It writes a task-1 entry into the
	 * on-demand or scheduled file chosen by isOnDemand and notifies the office when on demand.
	 * When isFromInitiateImageReplNow is true, the entry is first removed from whichever
	 * replication file holds it and the row is flagged IS_ON_DEMAND, so the entry can move between
	 * files. Failures, such as an unknown replicationId, are logged only.
	 */
	public void invokeOnDemandImageReplication(Long remoteOfficeId,Long replicationId,Boolean isFromInitiateImageReplNow,Boolean isOnDemand){
		try{
			DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails",new Criteria(Column.getColumn("ImageReplicationDetails","IMAGE_REPLICATION_ID"),replicationId,QueryConstants.EQUAL));
			Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
			if(isFromInitiateImageReplNow){
				// Removal runs before IS_ON_DEMAND is changed, so
				// modifyImageReplicationDetailsJSON still looks first in the file that matches the
				// old flag.
				modifyImageReplicationDetailsJSON(remoteOfficeId,replicationId,-1,true);
				replicationRow.set("IS_ON_DEMAND",true);
				replicationDO.updateRow(replicationRow);
				SyMUtil.getPersistence().update(replicationDO);
			}
			Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL);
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

    /**
     * Maps name to storage location for repositories with HTTP_STATUS 1 or 2.
     * markRestartRequiredShareRepositories moves status 2 to 1.
     */
    public Hashtable getAlreadyMappedHTTPRepositories() throws Exception {
        try {
            Hashtable httpShareRepositories = new Hashtable();
            DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), new int[]{1, 2}, QueryConstants.IN));
            Iterator<Row> repoRows = repoDO.getRows("ShareRepository");
            while (repoRows.hasNext()) {
                Row repoRow = repoRows.next();
                httpShareRepositories.put(repoRow.get("SHARE_REPOSITORY_NAME"), repoRow.get("STORAGE_LOCATION"));
            }
            return httpShareRepositories;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting already mapped HTTP Repositories..." + e);
            throw e;
        }
    }

    /**
     * Adds CONTENT_LENGTH to each entry in place by querying the server URL joined with HTTP_URL.
     * The first failure stops the loop and is only logged, so the entries after it lack the key.
     */
    public void getContentLengthForHTTPRepositories(JSONArray imageReplicationJSONArray) throws Exception {
        try {
            String serverURL = OSDUtil.getInstance().getServerURL();
            for (int i = 0; i < imageReplicationJSONArray.length(); i++) {
                JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(i);
                // Example: HTTP_URL "Share1/win10.osdi" is requested as
                // <serverURL>/Share1/win10.osdi.
                String httpURL = serverURL + "/" + imageReplicationJSON.getString("HTTP_URL");
                Long contentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
                imageReplicationJSON.put("CONTENT_LENGTH", contentLength);
            }
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting content length for HTTP repository : " + e);
        }
    }

    /**
     * Starts PXE media replication to the office, sets PXE_MEDIA_PUBLISH_STATUS to -1 and notifies
     * the office. Any failure, including an office with no PXE media (getPeMediaForRO then lacks
     * PE_MEDIA_ID), sets the status to 0 instead.
     */
    public void hostPXEMediaForRO(Long roID) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Hosting PXE media for RemoteOffice : " + roID);
            JSONObject mediaDetailsJSON = getPeMediaForRO(roID);
            Long mediaId = Long.parseLong(mediaDetailsJSON.get("PE_MEDIA_ID").toString());

            OSDPEMediaUtil.getInstance().initiateMediaReplication(-1L, mediaId, roID, true);
            getInstance().updatePXEMediaPublishStatus(roID, -1, null);
            sendOnDemandRequestToRO(roID);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            getInstance().updatePXEMediaPublishStatus(roID, 0, null);
        }
    }

    /**
     * Builds <modifiedMediaPath>/<mediaName> as a zip of the PXE_BOOT and media subfolders. With
     * recreateMedia, an existing zip is deleted first; without it, an existing zip is kept and
     * true is returned without rebuilding. Both deletion and creation require
     * OSDUtil.checkMediaDir to pass. On failure, a METrack failure is reported, the target is
     * deleted and false is returned; the stream is closed in every case.
     */
    public boolean createMediaZip(String modifiedMediaPath, String mediaName, boolean recreateMedia) throws Exception {
        OutputStream streamToWriteZip = null;
        String mediaPath = modifiedMediaPath + File.separator + mediaName;
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            if (recreateMedia && fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(mediaPath)) {
                mediaLogger.log(Level.INFO, "Deleting {0} file - {1}", new Object[]{mediaName, mediaPath});
                fileAccessAPI.deleteFile(mediaPath);
            }
            mediaLogger.log(Level.INFO, "Creating {0} for remote Office...", mediaName);
            if (!fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(mediaPath)) {
                ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<>();
                OSDUtil.getInstance().addFilesToZipList(filesToZip, modifiedMediaPath + File.separator + "PXE_BOOT", "", "");
                OSDUtil.getInstance().addFilesToZipList(filesToZip, modifiedMediaPath + File.separator + "media", "", "");
                HashMap streamMap = fileAccessAPI.getOutputStream(mediaPath);
                streamToWriteZip = (OutputStream) streamMap.get("outputstream");
                OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
                mediaLogger.log(Level.INFO, "{0} zip created for remote Office...", mediaName);
            }
        } catch (Exception e) {
            OSDMETrackUtil.getInstance().invokePxeMediaZipCreationFailureMETrackListener(0, 80102);
            mediaLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            // Deleting the target removes a partial zip that the existence check above would
            // otherwise accept as finished on the next call.
            ApiFactoryProvider.getFileAccessAPI().deleteFile(mediaPath);
            return false;
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
        return true;
    }

    /**
     * Applies one key change to OSDROConfig.json of the offices in roIDs. A null or empty array
     * leaves the criteria null, which updates every office that has a policy mapping.
     */
    public void modifyOSDROConfigForAllRO(Object[] roIDs, String paramName, Object paramValue) throws Exception {
        try {
            Criteria roCriteria = null;
            if (roIDs != null && roIDs.length > 0) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roIDs, QueryConstants.IN);
            }
            modifyOSDROConfigForAllRO(roCriteria, paramName, paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSON for all Remote Office : ", e);
        }
    }

    /**
     * Walks the policy-mapping rows that match roCriteria and updates each office's config file in
     * turn. A failure inside modifyROConfigJSON is logged there and does not stop the other
     * offices.
     */
    public void modifyOSDROConfigForAllRO(Criteria roCriteria, String paramName, Object paramValue) throws Exception {
        try {
            DataObject roDO = getROPolicyDO(roCriteria);
            Iterator<Row> roIterator = roDO.getRows("OSDPolicyToBranchOfficeRel");
            while (roIterator.hasNext()) {
                Long roID = (Long) roIterator.next().get("BRANCH_OFFICE_ID");
                modifyROConfigJSON(roID, paramName, paramValue);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSOn for all Remote Office : ", e);
        }
    }

    /**
     * A null roID leaves the criteria null, so every policy mapping is read. Data-access errors
     * are logged and rethrown.
     */
    public DataObject getROPolicyDO(Long roID) throws Exception {
        try {
            Criteria roCriteria = null;
            if (roID != null) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
            }
            return getROPolicyDO(roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    public DataObject getROPolicyDO(Criteria roCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    /**
     * Parses HH:mm start and end times and a comma list of Calendar DAY_OF_WEEK numbers, then
     * checks the current local time. The window is open when today is listed and start <= now <=
     * end, inclusive to the minute. Example with days "2,3,4,5,6" and 09:00 to 17:30: Thursday
     * 17:30 is open, 17:31 is not. Start and end are compared within one day. Parse errors
     * propagate to the caller.
     */
    public boolean isReplicationPolicyWindowOpen(String replicationDaysStr, String replicationStartTimeStr, String replicationEndTimeStr) throws Exception {
        boolean isWindowOpen = false;
        List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
        int replicationStartHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
        int replicationStartMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);
        int replicationEndHour = Integer.parseInt(replicationEndTimeStr.split(":")[0]);
        int replicationEndMinute = Integer.parseInt(replicationEndTimeStr.split(":")[1]);

        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        if (replicationDays.contains(currentDay)
                && (currentHour > replicationStartHour || (currentHour == replicationStartHour && currentMinute >= replicationStartMinute))
                && (currentHour < replicationEndHour || (currentHour == replicationEndHour && currentMinute <= replicationEndMinute))) {
            isWindowOpen = true;
        }
        return isWindowOpen;
    }

    /**
     * Returns the date of the next replication start, formatted as "EEEE dd MMM, yyyy", or "" when
     * a number fails to parse. Day numbers are walked forward from today, wrapping 7 to 1, until
     * isThisDayInvolved accepts one. Example: days "2,4", start 09:30, now Wednesday (4) 10:00:
     * day 4 is rejected, days 5, 6, 7 and 1 are not listed, and 2 is accepted. dayDiff = 7 - 4 + 2
     * = 5, giving Monday. Day numbers must lie in 1..7, the only values the walk visits.
     */
    public String getNextReplicationPeriod(String replicationDaysStr, String replicationStartTimeStr) throws Exception {
        try {
            List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
            int replicationHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
            int replicationMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);

            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);

            int replicationDay = currentDay;
            // Walk forward through the week (days 1..7) until a replication day is found
            if (isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1) {
                // (day + 1) % 7 maps 6 to 0, which is turned into 7, and maps 7 to 1, so the walk
                // cycles from Sunday (1) through Saturday (7).
                replicationDay = ((replicationDay + 1) % 7);
                replicationDay = replicationDay == 0 ? 7 : replicationDay;
                while (isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1) {
                    replicationDay = ((replicationDay + 1) % 7);
                    replicationDay = replicationDay == 0 ? 7 : replicationDay;
                }
            }
            // Evaluated once more to get the accepted day. This can be today + 7 when the only
            // listed day is today and its start time has passed.
            replicationDay = isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute);
            // A value of today + 7 gives dayDiff 7. The largest product, 7 days in milliseconds
            // (604800000), still fits in an int.
            int dayDiff = replicationDay > currentDay ? replicationDay - currentDay : (replicationDay == currentDay ? 0 : (7 - currentDay + replicationDay));
            return Utils.getDate(System.currentTimeMillis() + (dayDiff * 24 * 60 * 60 * 1000), "EEEE dd MMM, yyyy");
        } catch (NumberFormatException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting next Replication period..." + e);
            return "";
        }
    }

    /**
     * Splits on commas with no trimming, so "2, 3" fails on " 3" with a NumberFormatException.
     */
    private List getReplicationDays(String replicationDaysStr) {
        List<String> replicationDaysListStr = Arrays.asList(replicationDaysStr.split(","));
        List<Integer> replicationDays = new ArrayList<>();
        for (String s : replicationDaysListStr) {
            replicationDays.add(Integer.valueOf(s));
        }
        return replicationDays;
    }

    // Returns the day if replication can run on it, the same day a week later when it is the only
    // replication day and today's start time has passed, otherwise -1
    private int isThisDayInvolved(List replicationDays, int replicationHour, int replicationMinute, int replicationDay, int currentDay, int currentHour, int currentMinute) {
        // Example: with only day "4" listed, today 4, start 09:30 and now 10:00, it returns 11;
        // with days "2,4" the same case returns -1, so the caller moves on. A start equal to the
        // current minute counts as passed.
        if (replicationDays.contains(replicationDay)) {
            if (replicationDay == currentDay) {
                if (replicationHour > currentHour) {
                    return replicationDay;
                } else if (replicationHour == currentHour) {
                    if (replicationMinute > currentMinute) {
                        return replicationDay;
                    } else {
                        if (replicationDays.size() == 1) {
                            return replicationDay + 7;
                        } else {
                            return -1;
                        }
                    }
                } else {
                    if (replicationDays.size() == 1) {
                        return replicationDay + 7;
                    } else {
                        return -1;
                    }
                }
            } else {
                return replicationDay;
            }
        } else {
            return -1;
        }
    }

    /**
     * Entry point for status JSON sent by an office. The text is parsed into nested Hashtables,
     * and OSD_TASK_ID in the OSDROStatus object picks the handler. BRANCH_OFFICE_ID, OSD_TASK_ID
     * and STATUS must be present and numeric. Unknown task IDs are ignored, and any failure is
     * logged, not thrown.
     */
    public void processRemoteOfficeStatusJSON(String incomingJSON) throws Exception {
        try {
            Object json = com.me.osd.server.util.JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = com.me.osd.server.util.JSONParser.getInstance().parseJson(json, new Hashtable<>());
            Hashtable<String, Object> roStatusHash = (Hashtable) parsedJson.get("OSDROStatus");
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            int taskID = Integer.parseInt(roStatusHash.get("OSD_TASK_ID").toString());
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
            // Task IDs, as the log lines name them: 1 and 2 DS status, 3 repository validation, 4
            // to 6 PXE server, 7 PXE media, 8 replication status, 9 post-replication, 10 image
            // deletion, 11 image validation, 12 image share validation.
            switch (taskID) {
                case 1:
                case 2:
                    osdLogger.log(Level.INFO, "Received JSON for DS status update...");
                    processDSStatusJSON(roID, taskID, status, roStatusHash);
                    break;
                case 3:
                    osdLogger.log(Level.INFO, "Received JSON for Remote Office Repository validation...");
                    processRepoValidationJSON(status, roStatusHash);
                    break;
                case 4:
                case 5:
                case 6:
                    mediaLogger.log(Level.INFO, "Received JSON for PXE server status update...");
                    processPXEServerComponentStatusJSON(roID, taskID, status, roStatusHash);
                    break;
                case 7:
                    mediaLogger.log(Level.INFO, "Received JSON for PXE media status update...");
                    OSDPEMediaUtil.getInstance().processPXEMediaPublishStatusJSON(roID, status, roStatusHash);
                    break;
                case 8:
                    osdLogger.log(Level.INFO, "Received JSON for Image replication status update...");
                    processImageReplicationStatusJSON(roID, status, roStatusHash);
                    break;
                case 9:
                    osdLogger.log(Level.INFO, "Received JSON for Post Image replication status update...");
                    processPostImageReplicationStatusJSON(roID, roStatusHash);
                    break;
                case 10:
                    osdLogger.log(Level.INFO, "Received JSON for Image deletion status update...");
                    processImageDeletionStatusJSON(roID, roStatusHash);
                    break;
                case 11:
                    osdLogger.log(Level.INFO, "Received JSON for Image validation status update...");
                    processImageValidationStatusJSON(roID, status, roStatusHash);
                    break;
                case 12:
                    osdLogger.log(Level.INFO, "Received JSON for image share vaildation...");
                    processImageRepositoryStatus(status, roStatusHash);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office status JSON..." + e);
        }
    }

    /**
     * Queues queueData under queueName for the current customer, at normal priority, as agent
     * queue data. payloadValidationParams must hold servletContext, requestURI, contentType and
     * actionToCall. A missing one throws before addToQueue, so nothing is queued and the error is
     * only logged.
     */
    public void addDataToImgReplicationQueue(String queueData, String fileName, String queueName, int queueDataType, HashMap payloadValidationParams) {
        try {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = queueDataType;
            qData.postTime = System.currentTimeMillis();
            qData.fileName = fileName;
            qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
            qData.priority = Boolean.FALSE;
            String servletContext = payloadValidationParams.get("servletContext").toString();
            String requestURI = payloadValidationParams.get("requestURI").toString();
            String contentType = payloadValidationParams.get("contentType").toString();
            String actionToCall = payloadValidationParams.get("actionToCall").toString();
            qData.servletContextPath = servletContext;
            qData.requestURI = requestURI;
            qData.contentType = contentType;
            qData.operationValue = actionToCall;
            qData.isAgentQueue = true;
            DCQueueHandler.addToQueue(queueName, qData, queueData);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while adding data to queue : " + queueData, e);
        }
    }

    /**
     * Applies a DS install (task 1) or uninstall (task 2) result to OSDDSDetails: install success
     * 1, install failure 0, uninstall success 2, uninstall failure -2, each with a remark. A
     * status other than 1 or 0 writes DS_STATUS -1 with an empty remark and logs no event. On
     * failure (status 0), the error details are upserted into OSDDSErrorCode.
     */
    private void processDSStatusJSON(Long roID, int taskID, int status, Hashtable<String, Object> dsStatusHash) throws Exception {
        try {
            DataObject dsDO = getDSDO(roID);
            Row dsRow = dsDO.getRow("OSDDSDetails");
            int dsStatus = -1;
            String remarks = "";
            String i18nKey = "";
            int event = 0;
            if (taskID == 1) {
                event = 10035;
                if (status == 1) {
                    dsStatus = 1;
                    remarks = I18N.getMsg("osd.ro.ds.INSTALLED_SUCCESSFULLY", new Object[0]);
                    OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(true);
                    i18nKey = "osd.ro.settings.DS_INSTALL_SUCCESS_EVENT";
                    OSDPEMediaUtil.getInstance().checkAndInitiateDeploymentKitInstallation(roID);
                } else if (status == 0) {
                    dsStatus = 0;
                    remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
                    OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(true, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
                    i18nKey = "osd.ro.settings.DS_INSTALL_FAILED_EVENT";
                }
            } else if (taskID == 2) {
                event = 10036;
                if (status == 1) {
                    dsStatus = 2;
                    remarks = I18N.getMsg("osd.ro.ds.UNINSTALLED_SUCCESSFULLY", new Object[0]);
                    OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(false);
                    i18nKey = "osd.ro.settings.DS_UNINSTALL_SUCCESS_EVENT";
                } else if (status == 0) {
                    dsStatus = -2;
                    remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
                    OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(false, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
                    i18nKey = "osd.ro.settings.DS_UNINSTALL_FAILED_EVENT";
                }
            }
            dsRow.set("DS_STATUS", dsStatus);
            dsRow.set("REMARKS", remarks);
            dsDO.updateRow(dsRow);
            if (status == 0) {
                // getDSDO left-joins OSDDSErrorCode, so an earlier error row is found here and
                // updated instead of duplicated. The incoming keys SYSTEM_LINE_NUM and
                // INTERNAL_LINE_NUM fill the columns ending in _LINE_NUMBER.
                Row dsErrorRow = dsDO.getRow("OSDDSErrorCode");
                if (dsErrorRow == null) {
                    dsErrorRow = new Row("OSDDSErrorCode");
                    dsErrorRow.set("BRANCH_OFFICE_ID", roID);
                    dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
                    dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
                    dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
                    dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
                    dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
                    dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
                    dsDO.addRow(dsErrorRow);
                } else {
                    dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
                    dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
                    dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
                    dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
                    dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
                    dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
                    dsDO.updateRow(dsErrorRow);
                }
            }
            SyMUtil.getPersistence().update(dsDO);
            // The event is logged only when a handled combination has set i18nKey; event 10035
            // covers install and 10036 covers uninstall.
            if (!i18nKey.equalsIgnoreCase("")) {
                Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                DCEventLogUtil.getInstance().addEvent(event, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing OSD DS status JSON..." + e);
        }
    }

	/**
	 * Loads OSDDSDetails with its OSDDSErrorCode row. The left join returns the DS row even
	 * without an error row. A null roID loads every office.
	 */
	public DataObject getDSDO(Long roID) throws Exception {
		DataObject dsDO = null;
		try {
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			if(roID != null) {
				dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails","BRANCH_OFFICE_ID"),roID, QueryConstants.EQUAL));
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			dsDO = SyMUtil.getPersistence().get(dsQuery);
		} catch(DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
		return dsDO;
	}

	/**
	 * Criteria-based variant of getDSDO; a null criteria loads every office.
	 */
	public DataObject getDSDO(Criteria criteria) throws Exception {
		DataObject dsDO = null;
		try {
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
			if(criteria != null) {
				dsQuery.setCriteria(criteria);
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			dsDO = SyMUtil.getPersistence().get(dsQuery);
		} catch(DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
		return dsDO;
	}

	/**
	 * Applies a repository validation result. Status 1 sets STATUS 0, the reported LAST_ACCESS,
	 * availability true and the free size. Any other status marks the share unavailable and sets
	 * IMAGE_STATUS 0 on its replications. OSDRORepositoryInfo.json is regenerated only when
	 * LAST_ACCESS changed, which can happen only on status 1 because both values stay -1
	 * otherwise. Example: stored 2 and reported 3 trigger regeneration.
	 */
	private void processRepoValidationJSON(int status, Hashtable<String, Object> repoValidationHash) throws Exception {
		try {
			Long repoID = Long.parseLong(repoValidationHash.get("SHARE_REPOSITORY_ID").toString());
			// The DataObject must include the office link row, because it supplies the office
			// whose repository JSON is regenerated.
			DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(repoID);
			int lastAccess = -1, currentLastAccess = -1;
			Long roId = -1L;
			if(!repoDO.isEmpty()) {
				Row repoRow = repoDO.getRow("ShareRepository");
				Row repoToBranchOfficeRow = repoDO.getRow("ShareRepoToBranchOfficeRel");
				roId = Long.parseLong(repoToBranchOfficeRow.get("BRANCH_OFFICE_ID").toString());
				if(status == 1) {
					lastAccess = Integer.parseInt(repoRow.get("LAST_ACCESS").toString());
					currentLastAccess = Integer.parseInt(repoValidationHash.get("LAST_ACCESS").toString());
					repoRow.set("STATUS", 0);
					repoRow.set("LAST_ACCESS", currentLastAccess);
					repoRow.set("IS_SHARE_AVAILABLE", true);
					repoRow.set("REPOSITORY_FREE_SIZE", repoValidationHash.get("REPOSITORY_FREE_SIZE"));
				} else {
					repoRow.set("IS_SHARE_AVAILABLE", false);
					// getImageReplicationDO(Criteria) inner-joins the repository, office link,
					// image and resource tables, so only replications that have all of these are
					// updated.
					DataObject replicationDO = getImageReplicationDO(new Criteria(Column.getColumn("ImageReplicationDetails","SHARE_REPOSITORY_ID"),repoID, QueryConstants.EQUAL));
					replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS", 0);
					SyMUtil.getPersistence().update(replicationDO);
				}
				repoDO.updateRow(repoRow);
				SyMUtil.getPersistence().update(repoDO);
				if(lastAccess != currentLastAccess) {
					if(roId != -1L) {
						generateRORepositoryJSON(roId);
					}
				}
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while processing Repository validation JSON..."+e);
		}
	}

	/**
	 * Maps PXE server component results to PXE_SERVER_STATUS. Task 4 (install) sets 1 on success
	 * and -2 on failure. Task 5 (uninstall) sets 0 on success and -3 on failure. Task 6 sets 2 for
	 * status 1 or 5, 3 for status 0 and 4 for status 6, with the port 69 event. Other combinations
	 * save the row unchanged and log no event. Nothing happens when the office has no DS row.
	 */
	private void processPXEServerComponentStatusJSON(Long roID, int taskID, int status, Hashtable<String, Object> pxeServerHash) throws Exception {
		try {
			String i18nArgs;
			DataObject dsDO = getDSDO(roID);
			if(!dsDO.isEmpty()) {
				String i18nKey = "";
				int event = 0;
				Row dsRow = dsDO.getRow("OSDDSDetails");
				switch(taskID) {
					case 4 :
						event = 10037;
						if(status == 1) {
							dsRow.set("PXE_SERVER_STATUS", 1);
							dsRow.set("REMARKS", I18N.getMsg("osd.ro.pxeserver.INSTALLED_SUCCESSFULLY"));
							i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT";
							OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_INSTALL_RO_COUNT");
						} else if (status == 0) {
							dsRow.set("PXE_SERVER_STATUS", -2);
							dsRow.set("REMARKS", pxeServerHash.get("ERROR_MESSAGE"));
							i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT_FAILED";
							int systemErrorCode = Integer.parseInt(pxeServerHash.get("SYSTEM_ERROR_CODE").toString());
							int internalErrorCode = Integer.parseInt(pxeServerHash.get("INTERNAL_ERROR_CODE").toString());
							OSDMETrackUtil.getInstance().invokePxeServerFailedStatus(systemErrorCode,internalErrorCode,"PXE_SERVICE_FAILED_RO_COUNT");
						}
						break;
					case 5 :
						event = 10038;
						if(status == 1) {
							dsRow.set("PXE_SERVER_STATUS", 0);
							dsRow.set("REMARKS", I18N.getMsg("osd.ro.pxeserver.UNINSTALLED_SUCCESSFULLY"));
							i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT";
							OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_UNINSTALL_RO_COUNT");
						} else if (status == 0) {
							dsRow.set("PXE_SERVER_STATUS", -3);
							// Uninstall failure text is read from OSD_ERROR_MSG, while install
							// failure text comes from ERROR_MESSAGE.
							dsRow.set("REMARKS", pxeServerHash.get("OSD_ERROR_MSG"));
							i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT_FAILED";
							int systemErrorCode = Integer.parseInt(pxeServerHash.get("SYSTEM_ERROR_CODE").toString());
							int internalErrorCode = Integer.parseInt(pxeServerHash.get("INTERNAL_ERROR_CODE").toString());
							OSDMETrackUtil.getInstance().invokePxeServerFailedStatus(systemErrorCode,internalErrorCode,"PXE_SERVICE_FAILED_RO_COUNT");
						}
						break;
					case 6 :
						if(status == 1 || status == 5) {
							event = 10039;
							dsRow.set("PXE_SERVER_STATUS", 2);
							i18nKey = "osd.ro.settings.PXE_SERVER_STARTED_EVENT";
						} else if (status == 0) {
							event = 10040;
							dsRow.set("PXE_SERVER_STATUS", 3);
							i18nKey = "osd.ro.settings.PXE_SERVER_STOPPED_EVENT";
							int systemErrorCode = Integer.parseInt(pxeServerHash.get("SYSTEM_ERROR_CODE").toString());
							int internalErrorCode = Integer.parseInt(pxeServerHash.get("INTERNAL_ERROR_CODE").toString());
							OSDMETrackUtil.getInstance().invokePxeServerFailedStatus(systemErrorCode,internalErrorCode,"PXE_SERVICE_FAILED_RO_COUNT");
						} else if (status == 6) {
							event = 10040;
							dsRow.set("PXE_SERVER_STATUS", 4);
							i18nKey = "osd.ro.settings.PXE_PORT_69_BLOCKED_EVENT";
							OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_FAILED_PORT_69");
						}
						break;
				}
				dsDO.updateRow(dsRow);
				SyMUtil.getPersistence().update(dsDO);
				if(!i18nKey.equalsIgnoreCase("")) {
					i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
					DCEventLogUtil.getInstance().addEvent(event,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(),null,i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING,"Exception caught while processing PXE server component status JSON..."+e);
		}
	}

	/**
	 * Sets PXE_MEDIA_PUBLISH_STATUS, and REMARKS when remarks is non-null. An office without a DS
	 * row is left alone, and failures are logged only.
	 */
	public void updatePXEMediaPublishStatus(Long roID, int mediaStatus, String remarks) throws Exception {
		try {
			DataObject dsDO = getDSDO(roID);
			if(!dsDO.isEmpty()) {
				Row dsRow = dsDO.getRow("OSDDSDetails");
				dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus);
				if(remarks != null) {
					dsRow.set("REMARKS", remarks);
				}
				dsDO.updateRow(dsRow);
				SyMUtil.getPersistence().update(dsDO);
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING,"Exception caught while updating PXE media publish status...",e);
		}
	}

	/**
	 * Applies a replication progress report. Status 1 completes the row (REPLICATION_STATUS 1,
	 * IMAGE_STATUS 1, task 8 in the JSON, success event). Status 0 fails it (error row upserted,
	 * task 8, failure event). Status 2 updates progress, 5 moves the row to in progress with task
	 * 5, 3 stops it with task 8, and 4 pauses it. LAST_UPDATED_TIME is always refreshed. When the
	 * row is gone, its entry is removed from the office's JSON instead.
	 */
	public void processImageReplicationStatusJSON(Long roID, int status, Hashtable<String, Object> imageReplicationHash) throws Exception {
		try {
			String remoteOfficeName, imageName, i18nArgs;
			Long replicationID = Long.parseLong(imageReplicationHash.get("IMAGE_REPLICATION_ID").toString());
			Long shareRepoID = Long.parseLong(imageReplicationHash.get("SHARE_REPOSITORY_ID").toString());
			DataObject replicationDO = getImageReplicationDO(replicationID);
			if(!replicationDO.isEmpty()) {
				Row replicationErrorRow;
				Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
				Integer imageReplicationStatus = Integer.parseInt(replicationRow.get("REPLICATION_STATUS").toString());
				// The initiated time is recorded only once, on the first report for a row that
				// still holds -1.
				if((Long)replicationRow.get("REPLICATION_INITIATED_TIME") == -1L) {
					replicationRow.set("REPLICATION_INITIATED_TIME", System.currentTimeMillis());
				}
				if(status == 1) {
					replicationRow.set("REPLICATION_STATUS", 1);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.COMPLETED"));
					replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID,replicationID,8, false);
					OSDMETrackUtil.getInstance().invokeImageReplicationSuccessMETrackListener(roID,shareRepoID,"IMAGE_REPLICATION_SUCCESS");
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					imageName = OSDImagingUtil.getInstance().getImageName(imageID);
					remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
					i18nArgs = imageName+"@@@"+remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10042, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.SUCCESS_EVENT", i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
				else if(status == 0) {
					replicationRow.set("REPLICATION_STATUS", 0);
					// The office's ERROR_MESSAGE becomes the visible remark of a failed
					// replication.
					replicationRow.set("REMARKS", imageReplicationHash.get("ERROR_MESSAGE"));
					replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
					replicationErrorRow = replicationDO.getRow("ImageReplicationErrorCode");
					if(replicationErrorRow == null) {
						replicationErrorRow = new Row("ImageReplicationErrorCode");
						replicationErrorRow.set("IMAGE_REPLICATION_ID", replicationID);
						replicationErrorRow.set("SYSTEM_ERROR_CODE", imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow.set("INTERNAL_ERROR_CODE", imageReplicationHash.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE", imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE", imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER", imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER", imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.addRow(replicationErrorRow);
					} else {
						replicationErrorRow.set("SYSTEM_ERROR_CODE", imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow.set("INTERNAL_ERROR_CODE", imageReplicationHash.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE", imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE", imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER",imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER",imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.updateRow(replicationErrorRow);
					}
					modifyImageReplicationDetailsJSON(roID,replicationID,8, false);
					// Both error codes must be numeric. A parse failure here aborts before the
					// update below, so nothing from this report is saved.
					OSDMETrackUtil.getInstance().invokeImageReplicationFailedMETrackListener(roID,shareRepoID,Integer.parseInt(imageReplicationHash.get("SYSTEM_ERROR_CODE").toString()),Integer.parseInt(imageReplicationHash.get("INTERNAL_ERROR_CODE").toString()));
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					imageName = OSDImagingUtil.getInstance().getImageName(imageID);
					remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
					i18nArgs = imageName+"@@@"+remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10044, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.FAILED_EVENT", i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
				else if(status == 2) {
					// Progress reports switch the status to in progress only from -1 or 7
					// (NOT_STARTED and RESUMING in getImageReplicationCount). Stopping (5) and
					// pausing (6) are therefore not overwritten by a late progress report.
					if(imageReplicationStatus == -1 || imageReplicationStatus == 7) {
						replicationRow.set("REPLICATION_STATUS", 2);
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.INPROGRESS"));
						replicationRow.set("IMAGE_STATUS", 1);
					}
					// The progress row is upserted on every report; getImageReplicationDO
					// left-joins it, so an existing row is found here.
					Row replicationProgressRow = replicationDO.getRow("ImageReplicationProgress");
					if(replicationProgressRow == null) {
						replicationProgressRow = new Row("ImageReplicationProgress");
						replicationProgressRow.set("IMAGE_REPLICATION_ID", replicationID);
						replicationProgressRow.set("TOTAL_SIZE", imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE", imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT", imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME", imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED", imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED", imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED", imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.addRow(replicationProgressRow);
					} else {
						replicationProgressRow.set("IMAGE_REPLICATION_ID", replicationID);
						replicationProgressRow.set("TOTAL_SIZE", imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE", imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT", imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME", imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED", imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED", imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED", imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.updateRow(replicationProgressRow);
					}
				}
				else if(status == 5) {
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.INPROGRESS"));
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID, replicationID, 5, false);
				}
				else if(status == 3) {
					replicationRow.set("REPLICATION_STATUS", 3);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.STOPPED"));
					modifyImageReplicationDetailsJSON(roID,replicationID,8, false);
				}
				else if(status == 4) {
					replicationRow.set("REPLICATION_STATUS", 4);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.PAUSED"));
				}
				replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				replicationDO.updateRow(replicationRow);
				SyMUtil.getPersistence().update(replicationDO);
				// After a completed, failed or stopped result, the source repository is released
				// from HTTP serving when no other replication still needs it.
				if(status == 1 || status == 0 || status == 3) {
					checkServerChangesForHTTPRepositories((Long) replicationRow.get("IMAGE_ID"));
				}
			} else {
				// No replication record left: drop the replication from the remote office details
				modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while processing Image replication status JSON..."+e);
		}
	}

    /**
     * Handles the office's post-replication report. A completed replication (status 1) is dropped
     * from the replication JSON, and any other status stays in it with task 7. A missing row is
     * dropped as well.
     */
    private void processPostImageReplicationStatusJSON(Long roID, Hashtable<String, Object> postImageReplicationHash) throws Exception {
        try {
            Long replicationID = Long.parseLong(postImageReplicationHash.get("IMAGE_REPLICATION_ID").toString());

            DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));

            if (!replicationDO.isEmpty()) {
                int replicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());

                if (replicationStatus == 1) {
                    modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
                } else {
                    modifyImageReplicationDetailsJSON(roID, replicationID, 7, false);
                }
            } else {
                modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing post image replication status JSON..." + e);
        }
    }

    /**
     * Sets IMAGE_STATUS -1 for a deleted replicated image and always drops its entry from the
     * office JSON, even when the row no longer exists.
     */
    private void processImageDeletionStatusJSON(Long roID, Hashtable<String, Object> postImageReplicationHash) throws Exception {
        try {
            Long replicationID = Long.parseLong(postImageReplicationHash.get("IMAGE_REPLICATION_ID").toString());

            DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));

            if (!replicationDO.isEmpty()) {
                replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS", -1);

                SyMUtil.getPersistence().update(replicationDO);
            }
            
            modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Image deletion status JSON..." + e);
        }
    }

    /**
     * Records an image that the office reports in one of its repositories. The name, without its
     * .osdi suffix, must match an active image whose IMAGE_STATUS is 1, whose size equals
     * IMAGE_SIZE and whose source repository belongs to another office;
     * validateRemoteOfficeShareRepository must also return false. If there is no successful
     * replication, a type-3 row is created. One in this repository gets the reported IMAGE_STATUS.
     * A type-3 one that is not available moves to this repository.
     */
    private void processImageValidationStatusJSON(Long roID, int status, Hashtable<String, Object> imageValidationHash) throws Exception {
        try {
            Long repoID = Long.parseLong(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());
            String imageName = imageValidationHash.get("IMAGE_NAME").toString();
            // Example: "win10.osdi" becomes "win10". A name without .osdi makes indexOf return -1,
            // so substring throws and the failure is logged.
            imageName = imageName.substring(0, imageName.indexOf(".osdi"));

            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false);
            Criteria activeImageCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL);

            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageNameCriteria.and(activeImageCriteria));

            boolean imageValidation = !imageDO.isEmpty()
                    && Integer.parseInt(imageDO.getFirstValue("ImageDetails", "STATUS").toString()) == 1
                    && Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString()) == 1
                    && Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE").toString()) == Long.parseLong(imageValidationHash.get("IMAGE_SIZE").toString())
                    && Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString()) != roID;

            // Because of the negation, this is true only when validateRemoteOfficeShareRepository
            // returns false for the office and repository.
            boolean roRepoValidation = !OSDShareRepository.getInstance().validateRemoteOfficeShareRepository(roID, repoID);

            osdLogger.log(Level.INFO, "Image validation status : " + imageValidation);
            osdLogger.log(Level.INFO, "Remote Office Repository validation status : " + roRepoValidation);

            if (imageValidation && roRepoValidation) {
                // Looks for a completed replication (status 1) of the same image name into any
                // repository of this office.
                Criteria replicatedImageCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
                replicatedImageCriteria = replicatedImageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL));

                DataObject replicatedImageDO = getReplicatedImageDetailsDO(replicatedImageCriteria);

                if (replicatedImageDO.isEmpty()) {
                    osdLogger.log(Level.INFO, "New image found for the Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}", new Object[]{imageName, roID, repoID});
                    Row replicationRow = new Row("ImageReplicationDetails");
                    replicationRow.set("IMAGE_ID", imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
                    replicationRow.set("SHARE_REPOSITORY_ID", repoID);
                    replicationRow.set("REPLICATION_TYPE", 3);
                    replicationRow.set("REPLICATION_STATUS", 1);
                    replicationRow.set("IMAGE_STATUS", status);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.COMPLETED_MANUALLY", new Object[0]));
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationRow.set("USER_ID", DMUserHandler.getDCSystemUserId());
                    replicatedImageDO.addRow(replicationRow);

                    // The empty lookup result is reused as the container for the new row.
                    SyMUtil.getPersistence().add(replicatedImageDO);

                    OSDMETrackUtil.getInstance().invokeImageReplicationSuccessMETrackListener(roID, repoID, "IMAGE_REPLICATION_SUCCESS_MANUALLY");

                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    Object i18nArgs = imageName + "@@@" + remoteOfficeName;
                    DCEventLogUtil.getInstance().addEvent(10053, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.MANUAL_EVENT", i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
                } else {
                    // A replication in the reporting repository just takes the reported
                    // availability.
                    Row replicatedImageRow = replicatedImageDO.getRow("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repoID, 0));
                    if (replicatedImageRow != null) {
                        osdLogger.log(Level.INFO, "Updating Image availability status for the Image in Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}, Status : {3}", new Object[]{imageName, roID, repoID, status});
                        replicatedImageRow.set("IMAGE_STATUS", status);
                        replicatedImageDO.updateRow(replicatedImageRow);
                        SyMUtil.getPersistence().update(replicatedImageDO);
                    } else {
                        Row replicatedImageDetailsRow = replicatedImageDO.getFirstRow("ImageReplicationDetails");

                        // Only a manual (type 3) replication whose image is not available is moved
                        // to the new repository. Any other replication is left as it is, because
                        // the image already exists elsewhere in the office.
                        if (Integer.parseInt(replicatedImageDetailsRow.get("REPLICATION_TYPE").toString()) == 3 && Integer.parseInt(replicatedImageDetailsRow.get("IMAGE_STATUS").toString()) != 1) {
                            osdLogger.log(Level.INFO, "Already manually replicated image is not available in the Remote Office. Hence updating the image replication with new repository...");
                            replicatedImageDetailsRow.set("SHARE_REPOSITORY_ID", repoID);
                            replicatedImageDetailsRow.set("IMAGE_STATUS", status);
                            replicatedImageDO.updateRow(replicatedImageDetailsRow);
                            SyMUtil.getPersistence().update(replicatedImageDO);
                        } else {
                            osdLogger.log(Level.INFO, "Same image is already available for the Remote Office in different repository...");
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Image validation status JSON...", e);
        }
    }

    /**
     * When no replication from an image's source repository is yet to start or in progress (-1 or
     * 2), closes the network connection to that repository and removes it from the server's HTTP
     * configuration. The image's own row is among imagesInRepoDO, so the IN list is not empty.
     */
    private void checkServerChangesForHTTPRepositories(Long imageID) throws Exception {
        Long imageRepoID = (Long) OSDImagingUtil.getInstance().getImageDO(imageID).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID");
        DataObject imagesInRepoDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepoID, QueryConstants.EQUAL));
        List imageIDs = DBUtil.getColumnValuesAsList(imagesInRepoDO.getRows("ImageDetails"), "IMAGE_ID");
        Criteria imageReplicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs.toArray(), QueryConstants.IN);
        imageReplicationCriteria = imageReplicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[]{-1, 2}, QueryConstants.IN));

        DataObject imageReplicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", imageReplicationCriteria);

        if (imageReplicationDO.isEmpty()) {
            Row repoRow = OSDShareRepository.getInstance().getShareRepositoryDO(imageRepoID).getFirstRow("ShareRepository");

            String repoName = repoRow.get("SHARE_REPOSITORY_NAME").toString();
            String sharePath = repoRow.get("STORAGE_LOCATION").toString();

            OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);

            osdLogger.log(Level.INFO, "Going to remove repository from Server conf files : " + repoName);
            OSDApiFactoryProvider.getOSDUtilAPI().makeServerChangesForHTTPRepositoriesRemoval(new String[]{repoName}, true);
        }
    }
    
    /**
     * One replication row with its progress and error rows left-joined, so the handlers can upsert
     * them.
     */
    public DataObject getImageReplicationDO(Long replicationID) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            replicationQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * Replication rows joined to their target repository and its office link; the inner joins drop
     * replications whose repository has no office link.
     */
    public DataObject getImageReplicationStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * Replication rows joined to the source image and the repository that holds it (via
     * IMAGE_LOCATION_ID). generateRestartMarkedImageReplicationJSON reads the source location from
     * them.
     */
    public DataObject getImageReplicationImageStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            replicationQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * Replication rows with their image details and the target repository's office link, used for
     * lookups by image name and office.
     */
    public DataObject getReplicatedImageDetailsDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting replicated Image details DO..." + e);
            throw e;
        }
    }

    /**
     * The widest replication view: target repository and office link, progress and error rows, and
     * the image with its OSD resource. The inner joins drop rows that lack a repository, link,
     * image or resource.
     */
    public DataObject getImageReplicationDO(final Criteria imageReplicationCriteria) throws Exception {
        try {
            final SelectQuery imageReplicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, Join.LEFT_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            imageReplicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            imageReplicationQuery.setCriteria(imageReplicationCriteria);

            return SyMUtil.getPersistence().get(imageReplicationQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageReplicationDO() : ", ex);
            throw ex;
        }
    }

    /**
     * Counts an office's replications per REPLICATION_STATUS and returns the counts keyed by each
     * status's localized label. The switch also lists the meaning of the status codes used
     * throughout this class. Statuses without a label are skipped, and the connection and data set
     * are closed in finally.
     */
    public JSONObject getImageReplicationCount(final Long remoteOfficeId) throws Exception {
        final JSONObject imageReplicationDetails = new JSONObject();
        Connection connection = null;
        DataSet ds = null;
        try {
            final Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
            final Column replicationStatus = Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS");
            final Join shareRepoRemoteOfficeRel = new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN);
            final List groupByColumns = new ArrayList();
            groupByColumns.add(new GroupByColumn(replicationStatus, false));
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            final SelectQuery imageReplicationSelectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationSelectQuery.addSelectColumn(replicationStatus);
            imageReplicationSelectQuery.addSelectColumn(replicationStatus.count());
            imageReplicationSelectQuery.addJoin(shareRepoRemoteOfficeRel);
            imageReplicationSelectQuery.setCriteria(remoteOffice);
            imageReplicationSelectQuery.setGroupByClause(groupBy);

            // The grouped count runs in SQL on a raw connection instead of through persistence.
            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(imageReplicationSelectQuery, connection);
            if (ds != null) {
                while (ds.next()) {
                    int status = Integer.parseInt(ds.getValue(1).toString());
                    String statusRemarks = "";
                    switch (status) {
                        case -4:
                        case -3:
                        case -1:
                            statusRemarks = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                            break;
                        case 0:
                            statusRemarks = I18N.getMsg("osd.common.FAILED", new Object[0]);
                            break;
                        case 1:
                            statusRemarks = I18N.getMsg("osd.common.SUCCESS", new Object[0]);
                            break;
                        case 2:
                            statusRemarks = I18N.getMsg("osd.common.INPROGRESS", new Object[0]);
                            break;
                        case 3:
                            statusRemarks = I18N.getMsg("osd.common.STOPPED", new Object[0]);
                            break;
                        case 4:
                            statusRemarks = I18N.getMsg("osd.common.PAUSED", new Object[0]);
                            break;
                        case 5:
                            statusRemarks = I18N.getMsg("osd.common.STOPPING", new Object[0]);
                            break;
                        case 6:
                            statusRemarks = I18N.getMsg("osd.common.PAUSING", new Object[0]);
                            break;
                        case 7:
                            statusRemarks = I18N.getMsg("osd.common.RESUMING", new Object[0]);
                            break;
                        default:
                            break;
                    }
                    if (!statusRemarks.isEmpty()) {
                        imageReplicationDetails.put(statusRemarks, ds.getValue(2));
                    }
                }
            }
        } catch (final Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getImageReplications : ", ex);
            throw ex;
        } finally {
            if (connection != null) {
                connection.close();
            }
            if (ds != null) {
                ds.close();
            }
        }
        return imageReplicationDetails;
    }

    /**
     * Returns the office's DS_STATUS, or -1 when it has no DS row. The stored value must be an
     * Integer for the cast.
     */
    public int getOSDDsStatus(Long remoteOfficeId) throws Exception {
        try {
            DataObject osdDsDo = getDSDO(remoteOfficeId);
            if (osdDsDo.isEmpty()) {
                return -1;
            }
            return (int) osdDsDo.getFirstValue("OSDDSDetails", "DS_STATUS");
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getOSDDsStatus() : ", ex);
            throw ex;
        }
    }

    /**
     * Priority order: an empty object gives -2; any in-progress count (2) gives 2; then any
     * not-started count (-1) gives -1; then any stopped count (3) gives 3; otherwise 0. Example:
     * {"-1": 2, "3": 1} gives -1. A read failure also returns 0.
     */
    public int getImageReplicationStatus(JSONObject replicationCountDetails){
        try {
            // Keys are replication statuses, values are their counts
            if(replicationCountDetails.length() == 0){
                return -2;
            }
            else if (replicationCountDetails.has(String.valueOf(2)) && replicationCountDetails.getLong(String.valueOf(2)) > 0) {
                return 2;
            }
            else if (replicationCountDetails.has(String.valueOf(-1)) && replicationCountDetails.getLong(String.valueOf(-1)) > 0) {
                return -1;
            }
            else if (replicationCountDetails.has(String.valueOf(3)) && replicationCountDetails.getLong(String.valueOf(3)) > 0) {
                return 3;
            }
            else{
                return 0;
            }
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in get current replication status for remoteOffice...", e);
            return 0;
        }
    }

    /**
     * To modify the image replication JSON of a remote office, trying the other
     * (on demand / scheduled) file when the replication is not found in the first one
     *
     * @param roID
     * @param replicationID
     * @param replicationTask
     * @param removeReplication
     * @throws Exception
     */
    public void modifyImageReplicationDetailsJSON(Long roID, Long replicationID, int replicationTask, boolean removeReplication) throws Exception {
        // Loads the row to read IS_ON_DEMAND, defaulting to on demand when the row is gone. It
        // edits that file first and edits the other file only when the first had no change. The
        // private overload rewrites its file and bumps the version even when nothing changed, so
        // the fallback touches both files.
        try {
            boolean isOnDemand = true;
            DataObject replicationDO = SyMUtil.getPersistence()
                    .get("ImageReplicationDetails",
                            new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"),
                                    replicationID, QueryConstants.EQUAL));

            Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
            if(replicationRow != null){
                isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
            }

            boolean isChanged = false;
            isChanged = this.modifyImageReplicationDetailsJSON(roID, replicationID, replicationTask, removeReplication, isOnDemand, replicationRow);

            // The fallback finds an entry that sits in the other file than IS_ON_DEMAND points to.
            if(!isChanged){
                this.modifyImageReplicationDetailsJSON(roID, replicationID, replicationTask, removeReplication, !isOnDemand, replicationRow);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }
    }

    /**
     * To modify the on demand or scheduled image replication JSON of a remote office
     *
     * @param roID
     * @param replicationID
     * @param replicationTask
     * @param removeReplication
     * @param isOnDemand
     * @param replicationRow
     * @return whether the replication was added, modified or removed in the JSON
     * @throws Exception
     */
    private boolean modifyImageReplicationDetailsJSON(Long roID, Long replicationID, int replicationTask, boolean removeReplication, boolean isOnDemand, Row replicationRow) throws Exception {

        // Edits one replication file. With removeReplication, every entry for replicationID is
        // removed; otherwise the first match gets REPLICATION_TASK and later duplicates are
        // removed. When the file is missing and the row exists, a new file with one entry is
        // built. The file is then written, its version bumped and, for the on-demand file, the
        // office notified, whether or not anything changed. Returns whether an entry was added,
        // modified or removed.
        boolean isReplicationAddedInJSON = false;
        boolean isReplicationModifiedInJSON = false;
        boolean isReplicationRemovedInJSON = false;

        try{
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            String replicationFileName ;
            String replicationVersionToBeChanged;

            if(isOnDemand){
                replicationFileName = "OndemandImageReplicationInfo.json";
                replicationVersionToBeChanged = "OndemandImageReplicationVersion";
            }
            else{
                replicationFileName = "ScheduledImageReplicationInfo.json";
                replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
            }

            osdLogger.log(Level.INFO,"Modifying {0} for Remote Office : {1}", new Object[]{replicationFileName, roID});
            String replicationFilePath = roFolderDir + File.separator + replicationFileName;

            JSONObject imageReplicationJSONFromFile = new JSONObject();
            JSONArray imageReplicationDetailsArray = new JSONArray();

            // Without a file, an entry can only be added; removing from or modifying an absent
            // file changes nothing.
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(replicationFilePath)){
                imageReplicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
                imageReplicationDetailsArray = imageReplicationJSONFromFile.getJSONArray("ImageReplicationDetails");

                for(int i=0; i<imageReplicationDetailsArray.length(); i++){
                    JSONObject imageReplicationDetails = imageReplicationDetailsArray.getJSONObject(i);
                    if(imageReplicationDetails.getLong("IMAGE_REPLICATION_ID") == replicationID){

                        if(isReplicationModifiedInJSON || removeReplication){ // To delete entries if duplicates are found.
                            imageReplicationDetailsArray.remove(i);
                            // Steps back after a removal, so the entry shifted into index i is
                            // checked too.
                            i--;
                            isReplicationRemovedInJSON = true;
                        }
                        else{
                            imageReplicationDetails.put("REPLICATION_TASK", replicationTask);
                            imageReplicationDetailsArray.put(i,imageReplicationDetails);
                            isReplicationModifiedInJSON = true;
                        }
                    }
                }
            }
            else if(replicationRow != null && !removeReplication) {
                // Only a missing file is built from the database; an existing file that lacks the
                // entry is left without it.
                Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), QueryConstants.EQUAL);
                DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
                Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
                Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
                JSONObject imageReplicationDetails = constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, replicationTask);
                imageReplicationDetailsArray.put(imageReplicationDetails);
                isReplicationAddedInJSON = true;
            }

            imageReplicationJSONFromFile.put("ImageReplicationDetails", imageReplicationDetailsArray);
            OSDUtil.getInstance().writeJSONToFile(roFolderDir, replicationFileName, imageReplicationJSONFromFile.toString());
            modifyROConfigJSON(roID, replicationVersionToBeChanged, String.valueOf(System.currentTimeMillis()));
            // Only changes to the on-demand file notify the office immediately.
            if(isOnDemand){
                this.sendOnDemandRequestToRO(roID);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }

        return (isReplicationAddedInJSON || isReplicationModifiedInJSON || isReplicationRemovedInJSON);


    }

    /**
     * To stop ongoing Image replication in branch office and server (sgs)
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void stopImageReplication(Long roID, Long replicationID) throws Exception {

        // Marks the row STOPPING (5) in the database, then tells the office with task 2 in its
        // replication JSON.
        try {
            updateImageReplicationStatus(replicationID, 5, I18N.getMsg("osd.ro.imagereplication.STOPPING"));
            modifyImageReplicationDetailsJSON(roID, replicationID, 2, false);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while stopping Image replication..", e);
        }
    }

    /**
     * To stop SGS sync image replication process
     *
     * @param imageID
     * @param replicationID
     */
    public void stopSGSSyncInProgressImageReplication(Long imageID, Long replicationID) {
        // SGS-held replications were never sent to the office, so the row is set to STOPPED (3)
        // directly, and the source repository may be released from HTTP serving.
        try {
            updateImageReplicationStatus(replicationID, 3, I18N.getMsg("osd.ro.imagereplication.STOPPED"));
            checkServerChangesForHTTPRepositories(imageID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while stop SGS configured Image replication..", e);
        }
    }

    /**
     * To pause ongoing Image replication in branch office and server
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void pauseImageReplication(Long roID, Long replicationID) throws Exception {

        // Marks the row PAUSING (6) and writes task 3 for the office.
        try {

            updateImageReplicationStatus(replicationID, 6, I18N.getMsg("osd.ro.imagereplication.PAUSING"));
            modifyImageReplicationDetailsJSON(roID, replicationID, 3, false);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }

    /**
     * To resume paused Image replication in branch office and server
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void resumeImageReplication(Long roID, Long replicationID) throws Exception {

        // Marks the row RESUMING (7) and writes task 4 for the office. The progress handler
        // switches it to in progress on the next report.
        try {
            updateImageReplicationStatus(replicationID, 7, I18N.getMsg("osd.ro.imagereplication.RESUMING"));
            modifyImageReplicationDetailsJSON(roID, replicationID, 4, false);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }

    /**
     * To delete Image replication from branch office and server
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void deleteImageReplication(Long roID, Long replicationID) throws Exception {

        // Updates the office's replication JSON for the row's current status, then sets the status
        // to -2 with the DELETED remark. The row itself is kept.
        try {
            DataObject replicationDO = getReplicatedImageDetailsDO(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            handleJSONForDeletedImageReplications(replicationDO.getRow("ImageReplicationDetails"),replicationDO.getRow("ImageDetails"),replicationDO.getRow("ShareRepoToBranchOfficeRel"));
            updateImageReplicationStatus(replicationID, -2, I18N.getMsg("osd.ro.imagereplication.DELETED"));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }

    /**
     * A completed replication (1) is rewritten with task 7 and no repository row, so its HTTP_URL
     * begins with "/". A paused one (4) gets task 8. Other statuses leave the JSON untouched.
     * roRow must carry BRANCH_OFFICE_ID.
     */
    public void handleJSONForDeletedImageReplications(Row replicationRow, Row imageRow, Row roRow) throws Exception{
        Long replicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
        int replicationStatus = Integer.parseInt(replicationRow.get("REPLICATION_STATUS").toString());
        boolean isOnDemand = Boolean.parseBoolean(replicationRow.get("IS_ON_DEMAND").toString());
        Long roID = Long.parseLong(roRow.get("BRANCH_OFFICE_ID").toString());

        if(replicationStatus == 1) {
            JSONArray imageReplicationJSONArray = new JSONArray();
            JSONObject imageReplicationJSONObject = constructImageReplicationJSON(replicationRow, imageRow, null, 7);
            imageReplicationJSONArray.put(imageReplicationJSONObject);
            generateImageReplicationJSON(roID, imageReplicationJSONArray, isOnDemand);
        }else if (replicationStatus == 4){
            modifyImageReplicationDetailsJSON(roID, replicationID, 8, false);
        }
    }

    /**
     * To construct JSON for ImageReplications
     *
     * @param replicationRow
     * @param imageRow
     * @param repoRow
     * @param replicationTask
     * @return
     * @throws Exception
     */
    public JSONObject constructImageReplicationJSON(Row replicationRow, Row imageRow, Row repoRow, int replicationTask) throws Exception{
        // Builds one replication file entry. Example: image "win10" in repository "Share1" gives
        // IMAGE_NAME "win10.osdi" and HTTP_URL "Share1/win10.osdi"; with a null repoRow, HTTP_URL
        // is "/win10.osdi". CONTENT_LENGTH is added later by getContentLengthForHTTPRepositories.
        JSONObject imageReplicationJSONObject = new JSONObject();
        imageReplicationJSONObject.put("IMAGE_REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
        imageReplicationJSONObject.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
        imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
        imageReplicationJSONObject.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE"));
        imageReplicationJSONObject.put("REPLICATION_TASK", replicationTask);
        imageReplicationJSONObject.put("IMAGE_NAME", imageRow.get("IMAGE_NAME")+".osdi");
        imageReplicationJSONObject.put("IMAGE_SIZE", imageRow.get("IMAGE_SIZE"));
        Object repoName = "";
        if(repoRow!=null) {
            repoName = repoRow.get("SHARE_REPOSITORY_NAME");
        }
        imageReplicationJSONObject.put("HTTP_URL", repoName +"/"+ imageRow.get("IMAGE_NAME")+".osdi");
        return imageReplicationJSONObject;
    }

    /**
     * True when the replicated image is used by a deployment template of this office whose
     * DEPLOYMENT_STATUS is 2; false when the replication row does not exist.
     */
    public boolean isReplicatedImageUsedForDeployment(Long roID, Long replicationID) throws Exception {
        try {
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL);
            DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", replicationCriteria);
            if(replicationDO.isEmpty()){
                return false;
            }
            Long imageID = Long.parseLong(replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID").toString());

            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 2, QueryConstants.EQUAL));
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsToTemplateDO(deploymentCriteria);

            return !deploymentDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in isReplicatedImageUsedForDeployment()", e);
            throw e;
        }
    }

    /**
     * To update status and remarks for Image replications
     *
     * @param replicationID
     * @param replicationStatus
     * @param remarks
     * @throws Exception
     */
    private void updateImageReplicationStatus(Long replicationID, int replicationStatus, String remarks) throws Exception {
        // Updates status, remarks and LAST_UPDATED_TIME with one UPDATE statement, without loading
        // the row. An unknown ID changes nothing, and data-access failures are logged, not thrown.
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ImageReplicationDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(updateQuery);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while updating Image replication status..", e);
        }
    }

    /**
     * To check unprocessed Image replications if resource is unable to connect to server and update status and remarks for the same.
     *
     * @throws Exception
     */
    public void checkForUnprocessedImageReplications() throws Exception {
        // Fails replications left in status 2, 5, 6 or 7 without updates. Each gets status 0 and
        // the UNABLE_TO_REPLICATE remark naming the office's DS resource, and task 8 in the office
        // JSON. HTTP repositories are then released per distinct image.
        try {
            int[] unprocessedImgRepStatus = {2, 5, 6, 7};
            Criteria unprocessedImgRepCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), unprocessedImgRepStatus, QueryConstants.IN);
            // Only replications not updated within the last 15 minutes
            unprocessedImgRepCriteria = unprocessedImgRepCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "LAST_UPDATED_TIME"), (System.currentTimeMillis() - 900000L), QueryConstants.LESS_EQUAL));
            DataObject unprocessedImgRepDO = getImageReplicationStorageDO(unprocessedImgRepCriteria);
            Iterator<Row> unprocessedImgRepRows = unprocessedImgRepDO.getRows("ImageReplicationDetails");

            Set<Long> imageIDs = new HashSet<>();

            while (unprocessedImgRepRows.hasNext()){
                Row unprocessedRow = unprocessedImgRepRows.next();
                // The office comes from the target repository's link row in the same joined
                // DataObject.
                Row repoRORow = unprocessedImgRepDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"), unprocessedRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                unprocessedRow.set("REPLICATION_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                Long roID = Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString());
                String resourceName  = DCOSDUtil.getInstance().getDSResourceNameFromRemoteOfficeID(roID);
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.UNABLE_TO_REPLICATE", resourceName));
                unprocessedImgRepDO.updateRow(unprocessedRow);
                // Images are collected in a set, so each source is checked once, after all rows
                // are saved.
                imageIDs.add((Long) unprocessedRow.get("IMAGE_ID"));
                Long replicationID = Long.parseLong(unprocessedRow.get("IMAGE_REPLICATION_ID").toString());
                modifyImageReplicationDetailsJSON(roID, replicationID, 8, false);
            }
            SyMUtil.getPersistence().update(unprocessedImgRepDO);
            if(!imageIDs.isEmpty()){
                for(Long imageID : imageIDs){
                    checkServerChangesForHTTPRepositories(imageID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed image replications : ", e);
        }
    }

    /**
     * PE media mappings of one office, or of every office for a null ID.
     */
    public DataObject getRoPeMediaDO(Long remoteOfficeId) throws Exception {
        try {
            Criteria remoteOfficeCriteria = remoteOfficeId != null
                    ? new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL) : null;
            return SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel", remoteOfficeCriteria);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getRoPeMediaDO : ", ex);
            throw ex;
        }
    }

    /**
     * Returns the office's PXE media (PE_MEDIA_TYPE 1) with its DS status fields and the media
     * name and status, using empty strings when the media details row is missing. It returns an
     * empty object when no PXE media is mapped or on failure; callers detect that through missing
     * keys such as PE_MEDIA_NAME. With a null ID, the media lookup is unrestricted and
     * getDSDO(null) reads every office, so the first rows found are used.
     */
    public JSONObject getPeMediaForRO(Long remoteOfficeId) {
        JSONObject mediaDetails = new JSONObject();
        try {
            Criteria pxeMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, QueryConstants.EQUAL);
            if(remoteOfficeId != null){
                pxeMediaCriteria = pxeMediaCriteria.and(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            }

            DataObject peMediaDO = MediaUtil.getInstance().getRoPeMediaDO(pxeMediaCriteria);
            if(!peMediaDO.isEmpty()){
                Long peMediaId = (Long) peMediaDO.getFirstValue("PeMediaToBranchOfficeRel", "PE_MEDIA_ID");
                peMediaDO = this.getDSDO(remoteOfficeId);
                Row row = peMediaDO.getRow("OSDDSDetails");
                mediaDetails.put("PE_MEDIA_ID", peMediaId);
                mediaDetails.put("BRANCH_OFFICE_ID", remoteOfficeId);
                mediaDetails.put("PXE_MEDIA_PUBLISH_STATUS", row.get("PXE_MEDIA_PUBLISH_STATUS"));
                mediaDetails.put("PXE_SERVER_STATUS", row.get("PXE_SERVER_STATUS"));
                mediaDetails.put("REMARKS", row.get("REMARKS"));

                Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
                peMediaCriteria = peMediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, QueryConstants.EQUAL));
                peMediaDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaCriteria);
                Object peMediaName = null;
                Object mediaStatus = null;
                if(!peMediaDO.isEmpty()){
                    row = peMediaDO.getRow("PEMediaDetails");
                    peMediaName = row.get("PE_MEDIA_NAME");
                    mediaStatus = row.get("MEDIA_STATUS");
                }

                mediaDetails.put("PE_MEDIA_NAME", peMediaName != null ? peMediaName : "");
                mediaDetails.put("MEDIA_STATUS", mediaStatus != null ? mediaStatus : "");
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception while fetching media details for remote office...", ex);
        }
        return mediaDetails;
    }

    /**
     * To check whether any replicated Image is available in shared repository
     *
     * @return boolean
     * @throws Exception
     */
    public boolean isReplicatedImageAvailableInRepo(String shareRepoName) throws Exception {
        // True when at least one completed replication (status 1) targets an image share with this
        // name.
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoName, QueryConstants.EQUAL, false));
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL));
            DataObject imageReplicationDO = getImageReplicationStorageDO(criteria);
            return !imageReplicationDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in isReplicatedImageAvailableInRepo...", e);
            throw e;
        }
    }
	
    /**
     * The office's PXE media mappings whose MEDIA_STATUS is one of peMediaSuccessStatusses;
     * rethrows after logging.
     */
    public DataObject getRoPXEMediaDO(Long remoteOfficeId) throws Exception {
		DataObject peMediaBranchOfficeDO = null;
		try {
			int[] peMediaSuccessStatusses = { 9, 2, 5 };
			Criteria successPXEMedia = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), Long.valueOf(1L),QueryConstants.EQUAL);
			successPXEMedia = successPXEMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaSuccessStatusses,QueryConstants.IN));
			successPXEMedia = successPXEMedia.and(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			SelectQuery peMediaRoSelectQuery = new SelectQueryImpl(Table.getTable("PeMediaToBranchOfficeRel"));
			peMediaRoSelectQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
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
	 * Makes two passes over replications marked -3 (restart required) or -1. First, those whose
	 * source repository is in notAccessibleRepoNames are failed with status 0 and a
	 * share-not-reachable remark naming the source location. Second, every replication still at -3
	 * is written to its office's on-demand or scheduled file with task 1 and reset to -1 with the
	 * YET_TO_START remark.
	 */
	public void generateRestartMarkedImageReplicationJSON(final String[] notAccessibleRepoNames) {
		try {
			Criteria replicationCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"),
					notAccessibleRepoNames, QueryConstants.IN, false);
			// Status -1 rows are included, so replications from an unreachable share that have not
			// started are failed too.
			replicationCriteria = replicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),new Object[] { -3, -1 },QueryConstants.IN));
			DataObject replicationDO = this.getImageReplicationImageStorageDO(replicationCriteria);
			if (replicationDO == null) {
				return;
			}
			// Sets status 0 on all loaded rows at once; the remarks are then set row by row.
			replicationDO.set("ImageReplicationDetails", "REPLICATION_STATUS",0);
			Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
			while (replicationRows.hasNext()) {
				Row replicationRow = replicationRows.next();
				// The source location comes from the ShareRepository row joined through the
				// image's IMAGE_LOCATION_ID.
				String imageLocation = replicationDO.getRow("ShareRepository", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),replicationRow.get("IMAGE_ID"),QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
				replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.FAILED", new Object[0]) + " - " + I18N.getMsg("osd.ro.imagereplication.FAILED_SHARE_NOT_REACHABLE",new Object[] { imageLocation }));
				replicationDO.updateRow(replicationRow);
			}
			SyMUtil.getPersistence().update(replicationDO);
			replicationDO = this.getImageReplicationStorageDO(
					new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), -3, QueryConstants.EQUAL));
			if (replicationDO == null) {
				return;
			}
			replicationRows = replicationDO.getRows("ImageReplicationDetails");
			while (replicationRows.hasNext()) {
				JSONObject imageReplicationJSON = null;
				// A new array for each row, so each remote office's JSON carries only the entry
				// built for that row.
				JSONArray imageReplicationJSONArray = new JSONArray();
				Row replicationRow = replicationRows.next();
				Row roRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel",new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
				Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"),replicationRow.get("IMAGE_ID"),0);
				DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
				Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
				Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
				// REPLICATION_TYPE 2 means on demand, as set in addImageReplicationDetails.
				boolean isOnDemand = (int) replicationRow.get("REPLICATION_TYPE") == 2;
				imageReplicationJSON = this.constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, 1);
				imageReplicationJSONArray.put(imageReplicationJSON);
				this.getContentLengthForHTTPRepositories(imageReplicationJSONArray);
				// The target office is found through the link row of the replication's
				// SHARE_REPOSITORY_ID.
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
	 * Sets HTTP_STATUS 0 for the unreachable repositories, then promotes every repository at
	 * HTTP_STATUS 2 to 1. Order matters: a named repository at 2 is set to 0 first and so is not
	 * promoted.
	 */
	public void markRestartRequiredShareRepositories(final String[] notAccessibleRepoNames) {
		try {
			OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(notAccessibleRepoNames, 0);
			DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"),2, QueryConstants.EQUAL));
			List shareRepoNames = DBUtil.getColumnValuesAsList(shareRepoDO.getRows("ShareRepository"),"SHARE_REPOSITORY_NAME");			
			OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(shareRepoNames.toArray(), 1);
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING,"Exception occurred while updating HTTP status of Share repositories...", e);
		}
	}

	/**
	 * Bumps ReplicationPolicyVersion in OSDROConfig.json of every office mapped to the policy.
	 */
	public void invokeReplicationPolicyModification(final Long policyID) throws Exception {
		try {
			Criteria policyCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"),policyID, QueryConstants.EQUAL);
			this.modifyOSDROConfigForAllRO(policyCriteria, "ReplicationPolicyVersion",String.valueOf(System.currentTimeMillis()));
		} catch (Exception e) {
			this.osdLogger.log(Level.WARNING,"Exception occurred while modifying Policy version for Remote Office...", e);
		}
	}

	public String getServerRestartRequiredImages() {
		String images = "";
		try {
			Criteria serverRestartRequiredImages = new Criteria(Column.getColumn("ImageReplicationDetails","REPLICATION_STATUS"), Integer.valueOf(-3),
					QueryConstants.EQUAL);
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
	 * Removes each active or validation-pending repository of the office through
	 * OSDShareRepository, then deletes the office's remoteOffice folder. Errors are logged and
	 * rethrown, so a failure partway through leaves the later steps undone.
	 */
	public void deleteRemoteOffice(final Long remoteOfficeID) throws Exception {
		try {
			DataObject shareRepoDO = this.getShareRepoDOForRO(remoteOfficeID);
			if (!shareRepoDO.isEmpty()) {
				Iterator<Row> rowItr = shareRepoDO.getRows("ShareRepoToBranchOfficeRel");
				while (rowItr.hasNext()) {
					Row row = rowItr.next();
					Long shareRepoID = Long.parseLong(row.get("SHARE_REPOSITORY_ID").toString());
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
	 * IDs of images whose replications are unfinished: statuses -1, 2, -3 and -4. An empty list is
	 * returned on a data-access error.
	 */
	public List getImageListForRunningImageReplications() {
		List replicationRunningImageList = new ArrayList();
		try {
			Criteria runningReplicationsCriteria = new Criteria(
					Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[] { -1, 2, -3, -4 },
					QueryConstants.IN);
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
	/**
	 * BRANCH_OFFICE_ID of every office that DCOSDUtil.getOSDRemoteOfficeDO returns for the
	 * customer; an empty list on failure.
	 */
	public ArrayList<Long> getOSDRemoteOfficeList(Long customerID) {
		ArrayList<Long> remoteOffices=new ArrayList<>();
		try {
			Criteria customerCriteria = new Criteria(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"),customerID, QueryConstants.EQUAL);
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
			this.osdLogger.log(Level.WARNING, "Exception in getting OSD Remote Office List...");
		}
		return remoteOffices;
	}
	/**
	 * Writes MSTInfo.json from OSDAgentUtil's MST properties plus IS_NO_IMAGE_CREATED_EVALUATOR
	 * and IS_ENABLE_HTTP_STATUS, and returns its text, or "" if the build failed. LOCAL_OFFICE
	 * uses the customer's client data directory itself and also bumps MSTInfoVersion in
	 * OSDReplication.json. Any other office uses its remoteOffice/<id> folder, with no version
	 * bump.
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
				// The old file is deleted before the new one is built, so a failure after this
				// point leaves no MSTInfo.json.
				fileAccessAPI.deleteFile(osdMSTInfoFile);
				this.osdLogger.log(Level.INFO, "Deleting the existing  MST Info File");
			}
			HashMap<String, Object> serverHash = OSDUtil.getInstance().getServerDetailsHash();
			Hashtable mstProperties = OSDAgentUtil.getInstance().getMSTProperties(serverHash, agentInstallType, remoteOfficeID,customerId);
			
			Map imageCreatedStatus = new ImagingService().getImageCreationStatus(null);
			// True only on an evaluation license with no successful image creation recorded,
			// meaning the flag is missing or false.
			boolean isNoImageCreatedEvaluator = (!imageCreatedStatus.containsKey("isImageCreatedSuccessfully") || !(Boolean)imageCreatedStatus.get("isImageCreatedSuccessfully")) && LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense();
			Object isEnableHttpStatus = OSDUtil.getInstance().getOSDParameter("ENABLE_HTTP_STATUS");
			mstProperties.put("IS_NO_IMAGE_CREATED_EVALUATOR", isNoImageCreatedEvaluator);
			// A missing ENABLE_HTTP_STATUS parameter counts as false.
			mstProperties.put("IS_ENABLE_HTTP_STATUS", isEnableHttpStatus != null && Boolean.parseBoolean(isEnableHttpStatus.toString()));
			
			mstInfoJSON = new JSONObject((Map) mstProperties).toString();
			OSDUtil.getInstance().writeJSONToFile(osdMSTInfoDir, "MSTInfo.json", mstInfoJSON);
			if(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
				modifyOSDReplicationJSON("MSTInfoVersion",customerId);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in generating MST Info JSON...", ex);
		}
		return mstInfoJSON;
	}
	/**
	 * Sets key to the current time in the customer's OSDReplication.json, creating the file when
	 * absent.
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
	/**
	 * Regenerates the local office's MST info, which bumps MSTInfoVersion, then bumps
	 * OSDConfigVersion and AgentReplicationVersion.
	 */
	public void generateImagingDependentFiles(Long customerID) {
		try {
			this.osdLogger.log(Level.INFO, "Generating Remote Office Imaging dependency files...");
			generateMSTInfoJSON(OSDConstants.LOCAL_OFFICE, "remoteOffice",customerID);
			modifyOSDReplicationJSON("OSDConfigVersion",customerID);
			modifyOSDReplicationJSON("AgentReplicationVersion",customerID);
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in generating imaging dependency files for remote office...",ex);
		}
	}
	/**
	 * Regenerates MSTInfo.json for every office of the customer. A failure inside
	 * generateMSTInfoJSON is logged there, and the loop continues.
	 */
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

	/**
	 * Appends computerDetails to the AgentInstallRequest array of the office's
	 * AgentinstallRequest.json, creating the file when absent, then bumps
	 * AgentInstallRequestVersion with a numeric timestamp. No duplicates are filtered here;
	 * installAgent removes an earlier entry for the same resource first.
	 */
	public void generateAgentInstallReqJSON(JSONArray computerDetails, Long remoteOfficeID, Long customerID) {
		try {
			String remoteOfficeDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator
					+ "remoteOffice" + File.separator + remoteOfficeID;
			String agentInstallReqFilePath = remoteOfficeDir + File.separator + "AgentinstallRequest.json";
			JSONObject agentInstallRequests = new JSONObject();
			JSONArray computers = new JSONArray();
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

	/**
	 * Queues an agent installation for one computer of an office. Nothing happens unless the
	 * credential resolves (getCredentialDetails is non-null, read as name, description and
	 * ENC_TYPE) and is linked to a managed domain. DOMAIN_NAME comes from the domain's NetBIOS
	 * name, while domainName is used only to look up the OSD resource ID. The office is then
	 * notified.
	 */
	public void installAgent(String computerName, String domainName, String primaryIP, String secondaryIP, String fqdn,
			Long credentialID, Long remoteOffice, String agentInstallType) {
		try {
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"),
					credentialID, QueryConstants.EQUAL);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
			Long customerID = getCustomerFromBranchOfficeDetails(remoteOffice);
			if (!domainDO.isEmpty() && credentialDetails != null) {
				Long resourceID = OSDUtil.getInstance().getOSDResourceID(computerName, domainName, customerID);
				JSONObject machineDetails = new JSONObject();
				machineDetails.put("COMPUTER_NAME", computerName);
				machineDetails.put("IP_ADDRESS", primaryIP);
				machineDetails.put("DOMAIN_NAME",
						domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
				machineDetails.put("NAME", credentialDetails[0]);
				machineDetails.put("DESCRIPTION", credentialDetails[1]);
				machineDetails.put("ENC_TYPE", Integer.valueOf(credentialDetails[2]));
				machineDetails.put("FQDN", fqdn);
				machineDetails.put("OSD_RESOURCE_ID", resourceID);
				machineDetails.put("AGENTINSTALLSTATUS", agentInstallType);
				machineDetails.put("TIMESTAMP", System.currentTimeMillis());
				// The old entry is removed before the new one is appended, so each resource
				// appears once in the file.
				this.removeComputerFromAgentInstallReqJSON(resourceID, remoteOffice, customerID);
				JSONObject computer = new JSONObject();
				computer.put("MachineDetails", machineDetails);
				JSONArray computers = new JSONArray();
				computers.put(computer);
				// generateAgentInstallReqJSON bumps the version before the on-demand notification
				// below is sent.
				this.generateAgentInstallReqJSON(computers, remoteOffice, customerID);
				this.sendOnDemandRequestToRO(remoteOffice);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in installing agent in remote office...", ex);
		}
	}
	
	/**
	 * Applies an image share validation result: free size, update time, and availability (true
	 * only for status 1). SHARE_REPOSITORY_ID must already be a Long in the hash for the cast.
	 * Failures are logged and rethrown.
	 */
	private void processImageRepositoryStatus(int status, Hashtable<String, Object> roStatusHash) throws Exception {
		try {
			Long shareRepositoryID = (Long) roStatusHash.get("SHARE_REPOSITORY_ID");
			DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);
			if (!shareRepoDO.isEmpty()) {
				Row row = shareRepoDO.getFirstRow("ShareRepository");
				row.set("REPOSITORY_FREE_SIZE", roStatusHash.get("REPOSITORY_FREE_SIZE"));
				row.set("LAST_UPDATE_TIME", System.currentTimeMillis());
				row.set("IS_SHARE_AVAILABLE", status == 1);
				shareRepoDO.updateRow(row);
				SyMUtil.getPersistence().update(shareRepoDO);
			}
		} catch (Exception ex) {
			this.osdLogger.log(Level.WARNING, "Exception in processing image repository validation status...", ex);
			throw ex;
		}
	}

    /**
     * Removes entries whose MachineDetails.OSD_RESOURCE_ID matches resourceID from the office's
     * AgentinstallRequest.json and rewrites the file. The local office and a missing file are
     * skipped. No version key is bumped here; generateAgentInstallReqJSON does that when called
     * afterwards.
     */
    public void removeComputerFromAgentInstallReqJSON(Long resourceID, Long remoteOfficeID, Long customerID) throws Exception {
        try {
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
                String installReqFilePath = roFolderDir + File.separator + "AgentinstallRequest.json";
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(installReqFilePath)) {
                    JSONObject agentInstallRequests = OSDUtil.getInstance().getJSONFromFile(installReqFilePath);
                    JSONArray computers = agentInstallRequests.getJSONArray("AgentInstallRequest");

                    for (int i = 0; i < computers.length(); i++) {
                        JSONObject computer = computers.getJSONObject(i);
                        computer = computer.getJSONObject("MachineDetails");
                        if (computer.getLong("OSD_RESOURCE_ID") == resourceID.longValue()) {
                            computers.remove(i);
                        }
                    }
                    agentInstallRequests.put("AgentInstallRequest", computers);
                    OSDUtil.getInstance().writeJSONToFile(roFolderDir, "AgentinstallRequest.json", agentInstallRequests.toString());
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }
    }

    /**
     * Removes requests of the given type, image and repository from OSDDSImageOperation.json of a
     * non-local office and rewrites the file without bumping its version. Failures are rethrown.
     */
    public void removeImageFromDSFileOperationJSON(Long remoteOfficeID, Long imageID, Long shareRepoID, int requestType) throws Exception {
        try {
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
                String dsFileOperationReqJSONFilePath = roFolderDir + File.separator + "OSDDSImageOperation.json";
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                if (fileAccessAPI.isFileExists(dsFileOperationReqJSONFilePath)) {
                    JSONObject fileOperationRequests = OSDUtil.getInstance().getJSONFromFile(dsFileOperationReqJSONFilePath);
                    JSONArray requests = fileOperationRequests.getJSONArray("OSDDSImageOperation");
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject request = requests.getJSONObject(i);
                        osdLogger.log(Level.INFO, request.toString());
                        Long requestShareRepoID = Long.valueOf(request.get("SHARE_REPOSITORY_ID").toString());
                        Long requestImageID = Long.valueOf(request.get("IMAGE_ID").toString());
                        int type = Integer.parseInt(request.get("REQUEST_TYPE").toString());
                        if (type == requestType && imageID.equals(requestImageID) && shareRepoID.equals(requestShareRepoID)) {
                            requests.remove(i);
                        }
                    }
                    fileOperationRequests.put("OSDDSImageOperation", requests);
                    OSDUtil.getInstance().writeJSONToFile(roFolderDir, "OSDDSImageOperation.json", fileOperationRequests.toString());
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in modifying DS File operation JSON...", ex);
            throw ex;
        }
    }

    /**
     * Handles a file-operation result from an office. Only REQUEST_TYPE 1 (image availability) is
     * processed, but for every type the matching request is afterwards removed from
     * OSDDSImageOperation.json, so the pending list no longer holds it. Failures are logged only.
     */
    public void processROFileOperationStatusJSON(String incomingJSON) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Processing DS File operation JSON...");
            JSONObject fileOperationsJSON = new JSONObject(incomingJSON);
            fileOperationsJSON = fileOperationsJSON.getJSONObject("OSDDSImageOperationStatus");
            Long remoteOfficeID = fileOperationsJSON.getLong("BRANCH_OFFICE_ID");
            Long imageID = fileOperationsJSON.getLong("IMAGE_ID");
            Long shareRepoID = fileOperationsJSON.getLong("SHARE_REPOSITORY_ID");
            int requestType = fileOperationsJSON.getInt("REQUEST_TYPE");
            switch (requestType) {
                // image availability status
                case 1:
                    OSDImagingUtil.getInstance().processRemoteOfficeImageAvailableStatusJSON(fileOperationsJSON, imageID, shareRepoID);
                    break;
            }
            removeImageFromDSFileOperationJSON(remoteOfficeID, imageID, shareRepoID, requestType);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing Remote office file operation status JSON...", ex);
        }
    }

    /**
     * Adds fileOperationJSON to OSDDSImageOperation.json unless a request with the same type,
     * image and repository is already there. Either way, the file is rewritten,
     * OSDDSImageOperationVersion is bumped and the office is notified, so a duplicate call still
     * makes the office check again.
     */
    public void sendFileOperationRequest(JSONObject fileOperationJSON, int requestType, Long imageID, Long remoteOfficeID, Long shareRepoID) throws Exception {
        try {
            String remoteOfficeDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String dsFileOperationReqJSONFilePath = remoteOfficeDir + File.separator + "OSDDSImageOperation.json";
            JSONObject fileOperationRequests = new JSONObject();
            JSONArray requests = new JSONArray();
            if (new File(dsFileOperationReqJSONFilePath).exists()) {
                fileOperationRequests = OSDUtil.getInstance().getJSONFromFile(dsFileOperationReqJSONFilePath);
                requests = fileOperationRequests.getJSONArray("OSDDSImageOperation");
            }
            //Check for duplicate entry
            boolean isDuplicate = false;
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                Long requestshareRepoID = Long.valueOf(request.get("SHARE_REPOSITORY_ID").toString());
                Long requestImageID = Long.valueOf(request.get("IMAGE_ID").toString());
                int type = Integer.parseInt(request.get("REQUEST_TYPE").toString());
                if (requestType == type && imageID.equals(requestImageID) && shareRepoID.equals(requestshareRepoID)) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                requests = requests.put(fileOperationJSON);
            }
            fileOperationRequests.put("OSDDSImageOperation", requests);
            OSDUtil.getInstance().writeJSONToFile(remoteOfficeDir, "OSDDSImageOperation.json", fileOperationRequests.toString());
            modifyROConfigJSON(remoteOfficeID, "OSDDSImageOperationVersion", System.currentTimeMillis());
            sendOnDemandRequestToRO(remoteOfficeID);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in sending file operation request to remote office...", ex);
        }
    }

    /**
     * Regenerates OSDRORepositoryInfo.json for each non-local office that has a repository using
     * the credential. The HashSet makes each office regenerate once, even when it has several such
     * repositories.
     */
    public void regenerateRepoJSONForCredModRO(Long credentialID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.NOT_EQUAL));
            DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
            Object[] roIDs = new HashSet(DBUtil.getColumnValuesAsList(repoDO.getRows("ShareRepoToBranchOfficeRel"), "BRANCH_OFFICE_ID")).toArray();
            for (Object roID : roIDs) {
                generateRORepositoryJSON(Long.parseLong(roID.toString()));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while regenerating repository JSON...", e);
        }
    }

    /**
     * SAS always qualifies. Otherwise an evaluation license qualifies, or a paid enterprise
     * license; outside the OSD product, paid UEM and security editions qualify too. Any failure
     * returns false.
     */
    public boolean isRemoteOfficeApplicableForCurrentLicense() {
        boolean isROApplicable = false;
        try {
            if (CustomerInfoUtil.isSAS()) {
                return true;
            }
            LicenseAPI licenseAPI = LicenseProvider.getGeneralLicenseAPI();
            if (CustomerInfoUtil.isOSDProduct()) {
                isROApplicable = (licenseAPI.isEvaluationLicense()) || ((licenseAPI.isEnterpriseEdition()) && (!licenseAPI.isFreeLicense()));
            } else {
                isROApplicable = licenseAPI.isEvaluationLicense() || ((licenseAPI.isEnterpriseEdition() || licenseAPI.isUEMEdition() || licenseAPI.isSecurityEdition()) && !licenseAPI.isFreeLicense());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in checking for remote office applicable status : ", ex);
        }
        return isROApplicable;
    }

    /**
     * Lists {"remoteOfficeID": id} maps for the offices mapped to the policy that also have a
     * BranchOfficeStatusForOSD row in the returned data; an empty list on failure.
     */
    public List getPolicyAssociatedRemoteOffices(Long policyId) {
        List remoteOffices = new LinkedList();
        try {
            Criteria policyCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"), policyId, QueryConstants.EQUAL);
            DataObject policyDO = DCOSDUtil.getInstance().getOSDReplicationPolicyWithOSDRoStatus(policyCriteria);
            if (!policyDO.isEmpty()) {
                Iterator<Row> policyItr = policyDO.getRows("OSDPolicyToBranchOfficeRel");
                while (policyItr.hasNext()) {
                    Row policyRow = policyItr.next();
                    Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "BRANCH_OFFICE_ID"), policyRow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL);
                    Row osdRoComponentStatusRow = policyDO.getRow("BranchOfficeStatusForOSD", remoteOfficeCriteria);
                    if (osdRoComponentStatusRow != null) {
                        Map replicationDetails = new HashMap();
                        replicationDetails.put("remoteOfficeID", policyRow.get("BRANCH_OFFICE_ID"));
                        remoteOffices.add(replicationDetails);
                    }
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting policy associated remote offices...", ex);
        }
        return remoteOffices;
    }

    /**
     * Sends REQUEST_TYPE 1 to the office and clears the cached answer. The reply, handled in
     * processROResponseJSON case 1, then fills a fresh entry under <id>_RO_WINPE_TOOL_CACHE.
     */
    public void sendWinPeToolRequestToRO(Long remoteOfficeID) {
        try {
            JSONObject roRequestJSON = new JSONObject();
            JSONObject innerJSON = new JSONObject();
            innerJSON.put("REQUEST_TYPE", 1);
            roRequestJSON.put("OSDRORequest", innerJSON);
            DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeID, roRequestJSON.toString());
            String roWinPEToolCacheName = remoteOfficeID + "_" + "RO_WINPE_TOOL_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().removeCache(roWinPEToolCacheName, 2);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while sending WinPE Tool request to Remote Office...", e);
        }
    }

    /**
     * Sends REQUEST_TYPE 2 with the WinPE tool version to the office through
     * DCOSDUtil.sendDataToDCDS; failures are logged only.
     */
    public void sendADKInstallRequestToRO(int winPEVersion, Long remoteOfficeID, boolean stop) {
        try {
            JSONObject roRequestJSON = new JSONObject();
            JSONObject innerJSON = new JSONObject();
            innerJSON.put("REQUEST_TYPE", 2);
            innerJSON.put("PE_TOOL_VERSION", winPEVersion);
            // task 2 stops the ADK install, task 1 starts it
            if (stop) {
                innerJSON.put("TASK_ID", 2);
            } else {
                innerJSON.put("TASK_ID", 1);
            }
            roRequestJSON.put("OSDRORequest", innerJSON);
            DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeID, roRequestJSON.toString());
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while sending adk install request to Remote Office...", e);
        }
    }

    /**
     * Groups media rows by BRANCH_OFFICE_ID and sends one REQUEST_TYPE 6 request per office,
     * carrying its MEDIA_LIST. Example: rows (office 5, media 1), (5, 2) and (8, 3) give two
     * requests, office 5 with two media and office 8 with one. Request order follows the Hashtable
     * and is not defined.
     */
    public void sendMediaDeleteRequestToRO(DataObject roMediaDO) {
        try {
            Hashtable<Long, JSONArray> roHash = new Hashtable<>();
            Iterator roMediaIte = roMediaDO.getRows("PEMediaDetails");
            while (roMediaIte.hasNext()) {
                Row roMediaRow = (Row)roMediaIte.next();
                Long remoteOfficeID = Long.parseLong(roMediaRow.get("BRANCH_OFFICE_ID").toString());
                JSONObject mediaJSON = new JSONObject();
                mediaJSON.put("PE_MEDIA_ID", roMediaRow.get("PE_MEDIA_ID"));
                mediaJSON.put("PE_MEDIA_TYPE", roMediaRow.get("PE_MEDIA_TYPE"));
                mediaJSON.put("PE_MEDIA_NAME", roMediaRow.get("PE_MEDIA_NAME"));
                mediaJSON.put("PE_MEDIA_ARCHITECTURE", roMediaRow.get("PE_MEDIA_ARCHITECTURE"));
                mediaJSON.put("PE_TOOL_VERSION", roMediaRow.get("PE_TOOL_VERSION"));
                JSONArray mediaJSONArray;
                if (roHash.containsKey(remoteOfficeID)) {
                    mediaJSONArray = roHash.get(remoteOfficeID);
                } else {
                    mediaJSONArray = new JSONArray();
                }
                mediaJSONArray.put(mediaJSON);
                roHash.put(remoteOfficeID, mediaJSONArray);
            }
            Enumeration<Long> roIDSet = roHash.keys();
            while (roIDSet.hasMoreElements()) {
                Long remoteOfficeID = roIDSet.nextElement();
                JSONObject roRequestJSON = new JSONObject();
                JSONObject innerJSON = new JSONObject();
                innerJSON.put("REQUEST_TYPE", 6);
                innerJSON.put("MEDIA_LIST", roHash.get(remoteOfficeID));
                roRequestJSON.put("OSDRORequest", innerJSON);
                DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeID, roRequestJSON.toString());
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while sending Media deletion request to Remote Office...", e);
        }
    }

    /**
     * Dispatches an OSDROResponse by REQUEST_TYPE: 1 caches the WinPE tool list, 2 is ADK install
     * status, 3 and 4 are media progress, 5 is media actions, 6 is media deletion and 8 is
     * zero-touch media progress; other types are ignored. The text is parsed twice: once as a
     * JSONObject, whose raw OSDROResponse is cached for type 1, and once into Hashtables for
     * everything else.
     */
    public void processROResponseJSON(String incomingJSON) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Going to process OSD RO Response JSON : {0}", new Object[]{incomingJSON});
            JSONObject roResponseJSON = new JSONObject(incomingJSON).getJSONObject("OSDROResponse");
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<>());
            Hashtable<String, Object> roStatusHash = (Hashtable<String, Object>) parsedJson.get("OSDROResponse");
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            int requestType = Integer.parseInt(roStatusHash.get("REQUEST_TYPE").toString());
            switch (requestType) {
                case 1: {
                    mediaLogger.log(Level.INFO, "Received JSON for WinPE Tool List...");
                    String roWinPEToolCacheName = roID + "_" + "RO_WINPE_TOOL_CACHE";
                    // The raw response is cached under the office-specific name that
                    // sendWinPeToolRequestToRO clears.
                    ApiFactoryProvider.getCacheAccessAPI().putCache(roWinPEToolCacheName, roResponseJSON.toString(), 2);
                    break;
                }
                case 2: {
                    mediaLogger.log(Level.INFO, "Received JSON for RO ADK install start/stop request status...");
                    OSDPEMediaUtil.getInstance().processADKInstallStatusJSON(roStatusHash);
                    break;
                }
                case 3:
                case 4: {
                    mediaLogger.log(Level.INFO, "Received JSON for RO Media creation/modification status...");
                    OSDPEMediaUtil.getInstance().processROMediaProgressJSON(roStatusHash);
                    break;
                }
                case 5: {
                    osdLogger.log(Level.INFO, "Received JSON for RO media actions...");
                    OSDPEMediaUtil.getInstance().processROMediaActionsJSON(roStatusHash);
                    break;
                }
                case 6: {
                    mediaLogger.log(Level.INFO, "Received JSON for RO Media deletion status...");
                    Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
                    Long remoteOfficeID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
                    OSDPEMediaUtil.getInstance().deleteMedia(mediaID, remoteOfficeID);
                    break;
                }
                case 8: {
                    osdLogger.log(Level.INFO, "Received JSON for RO Zero touch media creation status...");
                    processZeroTouchMediaProgressJSON(roStatusHash);
                    break;
                }

            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office response JSON... {0}", new Object[]{e});
        }

    }

    /**
     * Handles requests started by an office; only REQUEST_TYPE 7, the hosted PXE media recreate,
     * is acted on.
     */
    public void processRORequestJSON(String incomingJSON) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<>());
            Hashtable<String, Object> mediaHash = (Hashtable<String, Object>) parsedJson.get("OSDRORequest");
            Long roID = Long.parseLong(mediaHash.get("BRANCH_OFFICE_ID").toString());
            int requestType = Integer.parseInt(mediaHash.get("REQUEST_TYPE").toString());
            switch (requestType) {
                case 7: {
                    mediaLogger.log(Level.INFO, "Received hosted PXE media update request for RO id: {0}", new Object[]{roID});
                    OSDPEMediaUtil.getInstance().triggerHostedPXEMediaRecreate(roID);
                    break;
                }

            }

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Media Request JSON {0}", new Object[]{e});
        }
    }

    /**
     * Refreshes LAST_UPDATED_TIME on the zero-touch task statuses still in progress for this media
     * and office.
     */
    public void processDSZeroTouchMediaCreationInProgressJSON(Long mediaID, Long remoteOfficeID) {
        try {
            DataObject currentZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(mediaID, remoteOfficeID);
            if (!currentZeroTouchTaskDO.isEmpty()) {
                currentZeroTouchTaskDO.set("OSDDeploymentTaskStatus", "LAST_UPDATED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(currentZeroTouchTaskDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing ZeroTouch DS Media Creation in-progress JSON for media :{0}, remoteOffice :{1}, {2}", new Object[]{mediaID, remoteOfficeID,ex});
        }
    }

    /**
     * Asks OSDPEMediaUtil to send a zero-touch media creation request to the office's DS; failures
     * are logged only.
     */
    public void validateDSMedia(Long osdTaskID, Long taskStatusID, Long remoteOfficeID) {
        try {
            OSDPEMediaUtil.getInstance().sendZeroTouchMediaCreationRequestToDS(osdTaskID, taskStatusID, remoteOfficeID);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in validating DS Media...", ex);
        }

    }
    /**
     * Statuses 1 and 10 are handled alike and also mark component installation done, status 0 also
     * fails the waiting deployment tasks, and other values are ignored.
     */
    public void processZeroTouchMediaProgressJSON(Hashtable<String, Object> roStatusHash) {
        try {   //Status value coming from JSON
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
            Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            
            //RO Status codes -> 0 - Failed; 1 - Success/Completed; 2 - InProgress; 10 - UpToDate
            switch(status) {
                case 0: {//Update the ZeroTouch Media to RO status as Failed
                    updateZeroTouchMediaCreationStatus(mediaID, roID, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                    processDSZeroMediaCreationFailureJSON(mediaID, roID);
                    break;
                }
                case 1: 
                case 10: {//Update the ZeroTouch Media to RO status as Completed
                    updateZeroTouchMediaCreationStatus(mediaID, roID, 1, I18N.getMsg("osd.media.common.ADD_SUCCESS"));
                    //Update the Component Installation status
                    DeploymentUtil.getInstance().processComponentInstallation(mediaID, roID, true);
                    break;
                }
                case 2: {//Update the ZeroTouch Media to RO status as InProgress
                    updateZeroTouchMediaCreationStatus(mediaID, roID, 2, I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));
                    processDSZeroTouchMediaCreationInProgressJSON(mediaID, roID);
                    break;
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office media creation/modification JSON...", e);
        }
    }

    /**
     * Upserts the office's zero-touch status row for the media. A new row starts with both error
     * codes at -1, while an update leaves the existing error codes untouched.
     */
    public void updateZeroTouchMediaCreationStatus(Long mediaID, Long remoteOfficeID, Integer status, String remarks){
        try {
            Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            zeroTouchStatusCriteria = zeroTouchStatusCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            //Get DataObject
            DataObject zeroTouchStatusDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
            
            //Check if DataObject is empty
            if(zeroTouchStatusDO == null || zeroTouchStatusDO.isEmpty()){//DO is empty
                //Construct a row with the content and add it to DO
                Row row = new Row("ZeroTouchMediaToBranchOfficeStatus");
                row.set("PE_MEDIA_ID", mediaID);
                row.set("BRANCH_OFFICE_ID", remoteOfficeID);
                row.set("STATUS", status);
                row.set("REMARKS", remarks);
                row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                row.set("SYSTEM_ERROR_CODE",-1);
                row.set("INTERNAL_ERROR_CODE",-1);
                zeroTouchStatusDO.addRow(row);
                //Persist the new row
                SyMUtil.getInstance();
                SyMUtil.getPersistence().add(zeroTouchStatusDO);
            } else {
                //Update the content in the DataObject and update the same
                Row zeroTouchStatusRow = zeroTouchStatusDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                zeroTouchStatusRow.set("STATUS", status);
                zeroTouchStatusRow.set("REMARKS", remarks);
                zeroTouchStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                zeroTouchStatusDO.updateRow(zeroTouchStatusRow);
                //Persist the updated row
                SyMUtil.getInstance();
                SyMUtil.getPersistence().update(zeroTouchStatusDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while updating ZeroTouchMediaCreationStatus : ", ex);
        }
    }
    
        /**
     * This method is used to update the status in 'zerotouchmediatobranchofficestatus' table as failed
     */
    public void updateZeroTouchMediaFailureStatus(Long mediaID) {
        // Sets the first status row for the media to failed (0). If several offices have a row for
        // the media, only the first one returned is changed.
        try {
            Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            DataObject zeroTouchStatusDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
            
            //Check if DataObject is empty
            if(zeroTouchStatusDO != null && !zeroTouchStatusDO.isEmpty()){//DO has rows
                //Update the content in the DataObject and update the same
                Row zeroTouchStatusRow = zeroTouchStatusDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                zeroTouchStatusRow.set("STATUS", 0);
                zeroTouchStatusRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                zeroTouchStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                zeroTouchStatusDO.updateRow(zeroTouchStatusRow);
                //Persist the updated row
                SyMUtil.getInstance();
                SyMUtil.getPersistence().update(zeroTouchStatusDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updating zero touch media creation status for media : {0}... {1}", new Object[]{mediaID,ex});
        }
    }
    
    /**
     * This method is used to process the failure JSON received from the DS for Zero touch media deployment for the RO
     */
    public void processDSZeroMediaCreationFailureJSON(Long mediaID, Long remoteOfficeID) {
        // Fails every deployment whose zero-touch task is still in progress for this media and
        // office, passing their TASK_STATUS values.
        try {
            DataObject currentZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(mediaID, remoteOfficeID);
            if(!currentZeroTouchTaskDO.isEmpty()){
                //Get the list of deployment task status IDs
                List taskStatusIDs = DBUtil.getColumnValuesAsList(currentZeroTouchTaskDO.getRows("OSDDeploymentTaskStatus"),"TASK_STATUS");
                //Mark the status of impacted task deployments around the ZeroTouch with Failed status.
                OSDTaskProcessUtil.getInstance().failDeploymentsForTasks(taskStatusIDs);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing ZeroTouch DS Media Creation failure JSON for media :{0}, remoteOffice :{1}, {2}", new Object[]{mediaID,remoteOfficeID,ex});
        }
    }
    
    
    /**
     * Returns null, not an empty object, when the read fails.
     */
    public DataObject getZeroTouchMediaToBranchOfficeStatusDO(Criteria criteria){
        DataObject zeroTouchMediaDo = null;
        try {
            zeroTouchMediaDo = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", criteria);
        } catch (DataAccessException dataAccessException) {
            osdLogger.log(Level.WARNING, "Exception in getting ZeroTouchMediaToBranchOfficeStatus DO", dataAccessException);
        }
        return zeroTouchMediaDo;
    }
    
        	/*
	 * Initiate driver scan for RO
	 */
	public void initiateRODriverRepositoriesScan(Long remoteOfficeID){
		
		// Collects the office's active or validation-pending driver-type repositories whose STATUS
		// is not -1 and saves one scan request for all of them. Nothing is saved when there are
		// none.
		try{
			DataObject shareRepoDOForRO = getShareRepoDOForRO(remoteOfficeID);
                        Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN);
                            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"),Integer.valueOf(-1),QueryConstants.NOT_EQUAL));
                            Iterator<Row> shareRepoRows = shareRepoDOForRO.getRows("ShareRepository", shareRepoCriteria);
                            List<Long> shareRepoIDs = new ArrayList<>();
                            while(shareRepoRows.hasNext()){
                                Row shareRepoRow = shareRepoRows.next();
                                shareRepoIDs.add(Long.valueOf(shareRepoRow.get("SHARE_REPOSITORY_ID").toString()));
                            }
                            if(!shareRepoIDs.isEmpty()) {
                                OSDDriverRemoteRepositoryUtil.getInstance().saveDriverScanRequest(remoteOfficeID, shareRepoIDs,0);
                            }
                        
		}catch(Exception ex){
			osdLogger.log(Level.WARNING, "Exception occured while initiate driver scan for ro's : ",ex);
		}
	}
        
        /**
         * Reads the branch office's CUSTOMER_ID. Failures are logged and rethrown, so
         * modifyROConfigJSON and installAgent stop at this point.
         */
        public Long getCustomerFromBranchOfficeDetails(Long remoteOfficeID) throws DataAccessException{
                 try {
                     
                    SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                    query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                    query.addSelectColumn(new Column(null, "*"));
                    Long customerID = Long.parseLong(SyMUtil.getPersistence().get(query).getFirstValue("BranchOfficeDetails","CUSTOMER_ID").toString());
                    osdLogger.log(Level.INFO, "customerID {0} fetched from getCustomerFromBranchOfficeDetails ",customerID);
                    return customerID;
              } catch (Exception ex) {
                osdLogger.log(Level.WARNING,"Caught exception while getting BranchofficeDetails  : " , ex);
                throw ex;
              }

        }
        
        /**
     * This method initiates the pending image replications after sync between SGS and OSD
     */
    public Boolean triggerSGSSyncCompletedImageReplications(List<Long> imageReplicationIDs) {
        
        //Indicates whether the SGS sync is completed or not
        Boolean isSGSSyncCompleted = Boolean.FALSE;
        
        // Moves SGS-waiting replications (status -4) on to their offices when their
        // LAST_UPDATED_TIME is no later than the SGS last sync time. Each is sent through
        // invokeOnDemandImageReplication and reset to -1 with the YET_TO_START remark. A non-empty
        // imageReplicationIDs limits the work. Returns true once no -4 replication remains within
        // that ID filter, whatever its time; false on failure. Example: IDs [10, 11] with only 10
        // updated before the last sync: 10 is sent, 11 remains, and false is returned.
        try {
        	//Get the last sync time of SGS status table
        	Long sgsLastSyncTime = OSDApiFactoryProvider.getOSDUtilAPI().getSGSStatusLastSyncTime();
        	osdLogger.log(Level.INFO,"SGS last sync time : {0}, ImageReplication IDs : {1}", new Object[]{sgsLastSyncTime, imageReplicationIDs});

        	//Get all image replications which have SGS_SYNC_COMPLETED status and last updated time up to the above
        	Criteria imageReplicationSGSSyncCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(-4), QueryConstants.EQUAL);
        	Criteria imageReplicationLastUpdatedTimeCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "LAST_UPDATED_TIME"), sgsLastSyncTime, QueryConstants.LESS_EQUAL);
                Criteria imageReplicationIDsCriteria = imageReplicationIDs != null && !imageReplicationIDs.isEmpty() ? new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), imageReplicationIDs.toArray(), QueryConstants.IN) : null;
        	Criteria imageReplicationCriteria = imageReplicationSGSSyncCriteria.and(imageReplicationLastUpdatedTimeCriteria);
                imageReplicationCriteria = imageReplicationIDsCriteria != null ? imageReplicationCriteria.and(imageReplicationIDsCriteria) : imageReplicationCriteria;
        	
        	//Get DO for the above criteria
        	DataObject replicationDO = getImageReplicationStorageDO(imageReplicationCriteria);
        	
        	if(replicationDO != null && !replicationDO.isEmpty()){//DO present for the records
        		//Iterate the list of rows
        		Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
        		while(replicationRows.hasNext()){
        			//Get the row
        			Row replicationRow = replicationRows.next();
        			//Get image replication ID
        			Long imageReplicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
        			//Check replication is on-demand or scheduled
        			Boolean isOnDemand = ((Integer)replicationRow.get("REPLICATION_TYPE")).intValue() == 2;
        			//Find the share repository associated for the replication and invoke on-demand replication on completion of SGS Sync
        			Row roRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
					Long branchOfficeID = Long.parseLong(roRelRow.get("BRANCH_OFFICE_ID").toString());
					// isFromInitiateImageReplNow is false, so IS_ON_DEMAND is not changed and the
					// target file follows REPLICATION_TYPE.
					invokeOnDemandImageReplication(branchOfficeID, imageReplicationID, Boolean.FALSE, isOnDemand);
        			//Update the status as RO_IR_YET_TO_START
        			replicationRow.set("REPLICATION_STATUS", -1);
        			replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
        			//Update remarks
        			replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.YET_TO_START"));
        			replicationDO.updateRow(replicationRow);
        		}
        		// All resets are saved together, after every replication has been sent.
        		SyMUtil.getPersistence().update(replicationDO);
        	}
        	
        	//Check if any Image replications with status as SGS_SYNC_COMPLETED remain
        	Criteria nextCycleReplicationCriteria = imageReplicationIDsCriteria != null ? imageReplicationSGSSyncCriteria.and(imageReplicationIDsCriteria) : imageReplicationSGSSyncCriteria;
        	DataObject nextCycleReplicationDO = getImageReplicationStorageDO(nextCycleReplicationCriteria);
        	// The remaining-rows check leaves out the time condition, so rows updated after the
        	// last sync keep the result false until a later call.
        	isSGSSyncCompleted = nextCycleReplicationDO.isEmpty();
                osdLogger.log(Level.INFO, "SGS Sync Completed : {0}", isSGSSyncCompleted);
        } catch(Exception e) {
        	osdLogger.log(Level.WARNING, "Exception occured while initiating Image replication");
        }
        
        return isSGSSyncCompleted;
    }

        /**
         * Rebuilds OSDROConfig.json and OSDRORepositoryInfo.json for every branch office that has
         * a DS row, with isModified true so that existing version keys are kept. A failure for one
         * office is logged inside generateROConfigJSON and does not stop the loop.
         */
        public void regenerateROConfigJSON() {
        try {
            osdLogger.log(Level.INFO, "Entering into regenerateROConfigJSON");
            SelectQuery branchOfficeDetailsSelectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));

            branchOfficeDetailsSelectQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));

            branchOfficeDetailsSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            branchOfficeDetailsSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"));

            DataObject branchOfficeDetailsDO = DataAccess.get(branchOfficeDetailsSelectQuery);

            Iterator<Row> branchOfficeDetailsRowIterator = branchOfficeDetailsDO.getRows("BranchOfficeDetails");

            while(branchOfficeDetailsRowIterator.hasNext()){
                Row branchOfficeDetailsRow = branchOfficeDetailsRowIterator.next();
                long roID = Long.parseLong(branchOfficeDetailsRow.get("BRANCH_OFFICE_ID").toString());
                long customerId = Long.parseLong(branchOfficeDetailsRow.get("CUSTOMER_ID").toString());
                getInstance().generateROConfigJSON(roID, customerId, true);
                osdLogger.log(Level.INFO, "RO config and repository json regenerated for branch office ID : {0}, customer ID : {1}", new Object[]{roID, customerId});
            }

           osdLogger.log(Level.INFO, "Regenerated ROConfigJSON");
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception while regenerating ROConfig...", e);
        }
    }

}
