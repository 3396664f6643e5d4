package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public void removeComputerFromAgentInstallReqJSON(Long resourceID, Long remoteOfficeID, Long customerID) throws Exception {
        try {
            // The local office has no remoteOffice folder, so nothing is done for it.
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
                String installReqFilePath = roFolderDir + File.separator + "AgentinstallRequest.json";
                if (ApiFactoryProvider.getFileAccessAPI().isFileExists(installReqFilePath)) {
                    JSONObject agentInstallRequests = OSDUtil.getInstance().getJSONFromFile(installReqFilePath);
                    JSONArray computers = agentInstallRequests.getJSONArray("AgentInstallRequest");

                    for (int i = 0; i < computers.length(); i++) {
                        JSONObject computer = computers.getJSONObject(i);
                        computer = computer.getJSONObject("MachineDetails");
                        // The ID is compared as a primitive long, so different Long instances with
                        // the same value still match.
                        if (computer.getLong("OSD_RESOURCE_ID") == resourceID.longValue()) {
                            computers.remove(i);
                        }
                    }
                    agentInstallRequests.put("AgentInstallRequest", computers);
                    OSDUtil.getInstance().writeJSONToFile(roFolderDir, "AgentinstallRequest.json", agentInstallRequests.toString());
                }
            }
        } catch (Exception e) {
            // Failures are logged and not thrown, even though the method declares throws
            // Exception.
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }
    }

    public void removeImageFromDSFileOperationJSON(Long remoteOfficeID, Long imageID, Long shareRepoID, int requestType) throws Exception {
        try {
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                // The directory is resolved without a customer ID, unlike the agent-install path,
                // which passes one.
                String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
                String dsFileOperationReqJSONFilePath = roFolderDir + File.separator + "OSDDSImageOperation.json";
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                if (fileAccessAPI.isFileExists(dsFileOperationReqJSONFilePath)) {
                    JSONObject fileOperationRequests = OSDUtil.getInstance().getJSONFromFile(dsFileOperationReqJSONFilePath);
                    JSONArray requests = fileOperationRequests.getJSONArray("OSDDSImageOperation");
                    for (int i = 0; i < requests.length(); i++) {
                        JSONObject request = requests.getJSONObject(i);
                        osdLogger.log(Level.INFO, request.toString());
                        // Entries match only when request type, image ID and share repository ID
                        // are all equal. These are the same three keys used to detect duplicates
                        // when requests are added.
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
            // Unlike the other methods here, this one logs the exception and rethrows it. A caller
            // such as processROFileOperationStatusJSON therefore catches it a second time and logs
            // it again.
            throw ex;
        }
    }

    public void processROFileOperationStatusJSON(String incomingJSON) throws Exception {
        try {
            osdLogger.log(Level.INFO, "Processing DS File operation JSON...");
            JSONObject fileOperationsJSON = new JSONObject(incomingJSON);
            fileOperationsJSON = fileOperationsJSON.getJSONObject("OSDDSImageOperationStatus");
            Long remoteOfficeID = fileOperationsJSON.getLong("BRANCH_OFFICE_ID");
            Long imageID = fileOperationsJSON.getLong("IMAGE_ID");
            Long shareRepoID = fileOperationsJSON.getLong("SHARE_REPOSITORY_ID");
            int requestType = fileOperationsJSON.getInt("REQUEST_TYPE");
            // Only type 1 (image availability) has a handler. Other types just fall through to the
            // removal below.
            switch (requestType) {
                // image availability status
                case 1:
                    OSDImagingUtil.getInstance().processRemoteOfficeImageAvailableStatusJSON(fileOperationsJSON, imageID, shareRepoID);
                    break;
            }
            // The pending entry is removed for every request type, including types the switch
            // above does not handle. This keeps the status reply from being matched against a
            // stale request.
            removeImageFromDSFileOperationJSON(remoteOfficeID, imageID, shareRepoID, requestType);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing Remote office file operation status JSON...", ex);
        }
    }

    public void sendFileOperationRequest(JSONObject fileOperationJSON, int requestType, Long imageID, Long remoteOfficeID, Long shareRepoID) throws Exception {
        try {
            String remoteOfficeDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
            String dsFileOperationReqJSONFilePath = remoteOfficeDir + File.separator + "OSDDSImageOperation.json";
            JSONObject fileOperationRequests = new JSONObject();
            JSONArray requests = new JSONArray();
            // This checks the local file with java.io.File rather than the FileAccessAPI used
            // elsewhere. When the file is missing, an empty wrapper object and an empty array are
            // used, so the first request creates the file.
            if (new File(dsFileOperationReqJSONFilePath).exists()) {
                fileOperationRequests = OSDUtil.getInstance().getJSONFromFile(dsFileOperationReqJSONFilePath);
                requests = fileOperationRequests.getJSONArray("OSDDSImageOperation");
            }
            //Check for duplicate entry
            boolean isDuplicate = false;
            for (int i = 0; i < requests.length(); i++) {
                JSONObject request = requests.getJSONObject(i);
                // Values are read through toString() and then parsed, so IDs stored as JSON
                // strings or as numbers both compare correctly.
                Long requestshareRepoID = Long.valueOf(request.get("SHARE_REPOSITORY_ID").toString());
                Long requestImageID = Long.valueOf(request.get("IMAGE_ID").toString());
                int type = Integer.parseInt(request.get("REQUEST_TYPE").toString());
                // A duplicate is an entry with the same request type, image ID and share
                // repository ID. Only the first match matters, so the scan stops there and the new
                // JSON is not appended.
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
            // The config version is set to the current time after the request file is written, so
            // it changes on every call, including when the request was a duplicate and the file
            // content did not change. The on-demand request to the office is sent only after both
            // writes.
            modifyROConfigJSON(remoteOfficeID, "OSDDSImageOperationVersion", System.currentTimeMillis());
            sendOnDemandRequestToRO(remoteOfficeID);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in sending file operation request to remote office...", ex);
        }
    }

    public void regenerateRepoJSONForCredModRO(Long credentialID) {
        try {
            // Comparator 0 is equality on the credential. Comparator 1 on BRANCH_OFFICE_ID
            // excludes the local office, so only remote offices using this credential are
            // selected.
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, 1));
            DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(criteria);
            // The HashSet removes repeated office IDs. An office linked to several repositories
            // with the same credential then has its repository JSON regenerated once, not once per
            // repository.
            Object[] roIDs = new HashSet(DBUtil.getColumnValuesAsList(repoDO.getRows("ShareRepoToBranchOfficeRel"), "BRANCH_OFFICE_ID")).toArray();
            for (Object roID : roIDs) {
                generateRORepositoryJSON(Long.parseLong(roID.toString()));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while regenerating repository JSON...", e);
        }
    }

    public boolean isRemoteOfficeApplicableForCurrentLicense() {
        boolean isROApplicable = false;
        try {
            // SAS deployments always qualify, before any license check is made.
            if (CustomerInfoUtil.isSAS()) {
                return true;
            }
            LicenseAPI licenseAPI = LicenseProvider.getGeneralLicenseAPI();
            if (CustomerInfoUtil.isOSDProduct()) {
                // For the OSD product, an evaluation license qualifies. Otherwise the edition must
                // be Enterprise and the license must not be free. For example, a free Enterprise
                // license gives false.
                isROApplicable = (licenseAPI.isEvaluationLicense()) || ((licenseAPI.isEnterpriseEdition()) && (!licenseAPI.isFreeLicense()));
            } else {
                // Other products also accept UEM or Security editions, again provided the license
                // is not free, or any evaluation license.
                isROApplicable = licenseAPI.isEvaluationLicense() || ((licenseAPI.isEnterpriseEdition() || licenseAPI.isUEMEdition() || licenseAPI.isSecurityEdition()) && !licenseAPI.isFreeLicense());
            }
        } catch (Exception ex) {
            // On any exception the method returns false, so remote offices are treated as not
            // applicable.
            osdLogger.log(Level.WARNING, "Exception in checking for remote office applicable status : ", ex);
        }
        return isROApplicable;
    }

    public List getPolicyAssociatedRemoteOffices(Long policyId) {
        List remoteOffices = new LinkedList();
        try {
            Criteria policyCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"), policyId, 0);
            DataObject policyDO = DCOSDUtil.getInstance().getOSDReplicationPolicyWithOSDRoStatus(policyCriteria);
            if (!policyDO.isEmpty()) {
                Iterator<Row> policyItr = policyDO.getRows("OSDPolicyToBranchOfficeRel");
                while (policyItr.hasNext()) {
                    Row policyRow = policyItr.next();
                    // Offices without a BranchOfficeStatusForOSD row in the same DataObject are
                    // left out. Each map in the result holds only the remoteOfficeID key.
                    Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "BRANCH_OFFICE_ID"), policyRow.get("BRANCH_OFFICE_ID"), 0);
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
        // The result is an empty list when there are no offices or when an exception occurs, never
        // null.
        return remoteOffices;
    }

    public void sendWinPeToolRequestToRO(Long remoteOfficeID) {
        try {
            JSONObject roRequestJSON = new JSONObject();
            JSONObject innerJSON = new JSONObject();
            innerJSON.put("REQUEST_TYPE", 1);
            roRequestJSON.put("OSDRORequest", innerJSON);
            DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeID, roRequestJSON.toString());
            // This cache name must match the name built when the type 1 response arrives. Clearing
            // it after the request is sent drops the old tool list until the office replies. The
            // scope argument 2 must match the putCache call.
            String roWinPEToolCacheName = remoteOfficeID + "_" + "RO_WINPE_TOOL_CACHE";
            ApiFactoryProvider.getCacheAccessAPI().removeCache(roWinPEToolCacheName, 2);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while sending WinPE Tool request to Remote Office...", e);
        }
    }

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

    public void sendMediaDeleteRequestToRO(DataObject roMediaDO) {
        try {
            // Rows are grouped by office ID, so each office receives a single type 6 request. For
            // example, three media rows across two offices produce two requests, one with a
            // MEDIA_LIST of two entries and one with one entry.
            Hashtable<Long, JSONArray> roHash = new Hashtable<>();
            Iterator roMediaIte = roMediaDO.getRows("PEMediaDetails");
            while (roMediaIte.hasNext()) {
                Row roMediaRow = (Row)roMediaIte.next();
                Long remoteOfficeID = Long.parseLong(roMediaRow.get("BRANCH_OFFICE_ID").toString());
                JSONObject mediaJSON = new JSONObject();
                mediaJSON.put("PE_MEDIA_ID", (Object) roMediaRow.get("PE_MEDIA_ID"));
                mediaJSON.put("PE_MEDIA_TYPE", (Object) roMediaRow.get("PE_MEDIA_TYPE"));
                mediaJSON.put("PE_MEDIA_NAME", (Object) roMediaRow.get("PE_MEDIA_NAME"));
                mediaJSON.put("PE_MEDIA_ARCHITECTURE", (Object) roMediaRow.get("PE_MEDIA_ARCHITECTURE"));
                mediaJSON.put("PE_TOOL_VERSION", (Object) roMediaRow.get("PE_TOOL_VERSION"));
                JSONArray mediaJSONArray;
                // A new array is created the first time an office ID is seen. Later rows for the
                // same office append to the stored array.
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

    public void processROResponseJSON(String incomingJSON) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Going to process OSD RO Response JSON : {0}", new Object[]{incomingJSON});
            // The payload is parsed twice. The org.json object is kept so the raw response can be
            // cached for type 1, and the Hashtable form is what the handlers receive.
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
                    // The response for type 1 is cached under the same office-specific name that
                    // sendWinPeToolRequestToRO clears, with the same scope 2.
                    ApiFactoryProvider.getCacheAccessAPI().putCache(roWinPEToolCacheName, roResponseJSON.toString(), 2);
                    break;
                }
                case 2: {
                    mediaLogger.log(Level.INFO, "Received JSON for RO ADK install start/stop request status...");
                    OSDPEMediaUtil.getInstance().processADKInstallStatusJSON(roStatusHash);
                    break;
                }
                // Types 3 and 4 (creation and modification progress) share one handler.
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
                    // Deletion status is reported per media item, and each one is deleted for the
                    // office named in the response.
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
            // Parse errors and handler errors are both logged here and not rethrown, despite the
            // throws clause.
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office response JSON... {0}", new Object[]{e});
        }

    }

    public void processRORequestJSON(String incomingJSON) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<>());
            Hashtable<String, Object> mediaHash = (Hashtable<String, Object>) parsedJson.get("OSDRORequest");
            Long roID = Long.parseLong(mediaHash.get("BRANCH_OFFICE_ID").toString());
            int requestType = Integer.parseInt(mediaHash.get("REQUEST_TYPE").toString());
            // Only type 7 is handled. Any other request type is ignored without logging.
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

    public void processDSZeroTouchMediaCreationInProgressJSON(Long mediaID, Long remoteOfficeID) {
        try {
            DataObject currentZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(mediaID, remoteOfficeID);
            // The timestamp is set only when the media has in-progress zero-touch targets for this
            // office.
            if (!currentZeroTouchTaskDO.isEmpty()) {
                currentZeroTouchTaskDO.set("OSDDeploymentTaskStatus", "LAST_UPDATED_TIME", System.currentTimeMillis());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing ZeroTouch DS Media Creation in-progress JSON for media :{0}, remoteOffice :{1}, {2}", new Object[]{mediaID, remoteOfficeID,ex});
        }
    }

    public void validateDSMedia(Long osdTaskID, Long taskStatusID, Long remoteOfficeID) {
        try {
            // Validation delegates to resending the zero-touch media creation request to the
            // distribution server. Errors are only logged.
            OSDPEMediaUtil.getInstance().sendZeroTouchMediaCreationRequestToDS(osdTaskID, taskStatusID, remoteOfficeID);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in validating DS Media...", ex);
        }

    }
    
}
