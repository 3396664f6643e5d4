package com.me.osd.server.util;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.listeners.DeploymentListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil 
{

    private static OSDAgentUtil osdAgentUtil = null;

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdClientLogger = Logger.getLogger("OSDClientLogger");
    private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");
    private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");
    private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");
    
    /**
     * A HashSet, so adding the same listener twice registers it only once, and the order of
     * notification is not fixed.
     */
    private Set<DeploymentListener> deploymentListeners = new HashSet<DeploymentListener>();


    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized OSDAgentUtil getInstance() {
        if (osdAgentUtil == null) {
                osdAgentUtil = new OSDAgentUtil();
        }
        return osdAgentUtil;
    }
    
	//Add deployment listener
	public void addDeploymentListeners(DeploymentListener deploymentListener)
	{
	  deploymentListeners.add(deploymentListener);
	}
	  
	//Notify deployment listeners (0 = deployment status, 1 = retirement status)
	public void invokeDeploymentListeners(Properties listenerProperties,int operation) throws Exception 
	{
	  // The listeners are called one after another. An exception from one listener stops the rest
	  // and is passed to the caller. An operation value other than 0 or 1 notifies no listener.
	  for (DeploymentListener listenerObjects : deploymentListeners) 
	  {
		if(operation == 0)
			listenerObjects.processDeploymentStatus(listenerProperties);
		else if(operation == 1)
		{
			listenerObjects.processRetirementStatus(listenerProperties);
		}
	  }
    }
    
    /**
     * All Incoming JSON is processed here
     * @param incomingJSON
     * @return String
     * @throws Exception
     */
    public String processIncomingAgentData(String incomingJSON, HashMap payloadValidationParams) throws Exception 
    {
        String responseData = null;
        String incomingJSONHeader = null;
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            Enumeration<String> headers = parsedJson.keys();
            while (headers.hasMoreElements()) {
                incomingJSONHeader = headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable<String, Object>) parsedJson.get(incomingJSONHeader);
                switch (incomingJSONHeader) {
                    case "AgentRegistration":
                    case "AgentInstallation":
                    case "ROAgentInstallStatus":
                    case "ErrorReport":
                    case "ErrorReportDC":
                    case "ROAgentErrorReport":
                    case "ComputerDetails":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Agent Status...", incomingJSONHeader);
                        // The file name is a prefix plus System.nanoTime(), for example
                        // "osdAgent_" + 123456789 gives "osdAgent_123456789.txt". Uniqueness
                        // depends only on the clock value, and the prefix tells apart the kinds of
                        // message that share a queue.
                        String agentInstallReqFileName = "osdAgent_" + System.nanoTime() + ".txt";
                        // Each case enqueues the full incomingJSON, not just this header's
                        // content. If a payload carries two headers, the same text is queued
                        // twice, once under each routing.
                        addDataToQueue(incomingJSON, "osd-agent-install-queue", 1, agentInstallReqFileName, payloadValidationParams);
                        break;

                    case "PartitionDetails":
                    case "PartitionShrink":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Partitions...", incomingJSONHeader);
                        String partitionReqFileName = "partitions_" + System.nanoTime() + ".txt";
						addDataToQueue(incomingJSON, "osd-agent-install-queue", 3, partitionReqFileName, payloadValidationParams);
                        break;

                    case "InProgress":
                        osdLogger.log(Level.INFO, "Received {0} JSON for InProgress details...", incomingJSONHeader);
                        String progressFileName = "progress_" + System.nanoTime() + ".txt";
						addDataToQueue(incomingJSON, "osd-progress-queue", 1, progressFileName, payloadValidationParams);
                        break;
                    case "ImageStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Image Status...", incomingJSONHeader);
                        String statusFileName = "imageStatus_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue", 2, statusFileName, payloadValidationParams);
                        break;
                    case "Error":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Error...", incomingJSONHeader);
                        String errorJSONFileName = "error_" + System.nanoTime() + ".txt";

                        // CODE selects the queue. 4 and 5 go to progress type 3, 7 goes to the
                        // USMT queue type 2, and every other value goes to agent-install type 2. A
                        // missing CODE throws a NullPointerException and a value that is not
                        // numeric throws a NumberFormatException, and either one ends up in the
                        // catch below.
                        int incomingCode = Integer.parseInt(parsedJsonContent.get("CODE").toString());
                        if (incomingCode == 5 || incomingCode == 4) {
                            addDataToQueue(incomingJSON, "osd-progress-queue", 3, errorJSONFileName, payloadValidationParams);
                        } else if(incomingCode==7){
                            // The "-usmt" suffix matches the naming used for UserProfileReq files
                            // on the same queue.
                            errorJSONFileName = "error_"+System.nanoTime()+"-usmt.txt";
                            addDataToQueue(incomingJSON, "osd-usmt-progress-queue", 2,errorJSONFileName, payloadValidationParams);
                        }else {
                            errorJSONFileName = "osdAgent_" + System.nanoTime() + ".txt";
                            addDataToQueue(incomingJSON, "osd-agent-install-queue", 2, errorJSONFileName, payloadValidationParams);
                        }
                        break;
                    case "ImageUserAccounts":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Image user accounts...", incomingJSONHeader);
                        String imageUsersFileName = "imageUsers_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue", 4, imageUsersFileName, payloadValidationParams);
                        break;
                    case "OSDRequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for OSD Request...", incomingJSONHeader);
                        String osdReqFileName = "osdRequest_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-agent-install-queue", 4, osdReqFileName, payloadValidationParams);
                        break;
                    case "PatcherStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Patcher Status...", incomingJSONHeader);
                        String patcherFileName = "patcher_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue", 5, patcherFileName, payloadValidationParams);
                        break;
                    case "DriverStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Drivers List...", incomingJSONHeader);
                        String driverStatusFileName = "driverStatus_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue", 4, driverStatusFileName, payloadValidationParams);
                        break;
                    case "DRIVER_REQUEST":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Driver Library Request...", incomingJSONHeader);
                        String driverLibraryRequestFileName = "driverLibraryRequest_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue", 2, driverLibraryRequestFileName, payloadValidationParams);
                        break;
                    case "COMPUTER_DEVICE_DETAILS":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Computer Device Details Agent Reply", incomingJSONHeader);
                        String deviceDriverDetailsFileName = "deviceDriverDetailsResponse_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue", 3, deviceDriverDetailsFileName, payloadValidationParams);
                        break;
                    case "ServerDBResponse":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Driver Library Scan...", incomingJSONHeader);
                        String driverLibraryScanFileName = "driverLibraryScan_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue", 5, driverLibraryScanFileName, payloadValidationParams);
                        break;
                    case "DriverDBReply":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Driver Library Agent Reply", incomingJSONHeader);
                        String driverLibraryReplyFileName = "driverLibraryReply_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue", 6, driverLibraryReplyFileName, payloadValidationParams);
                        break;
                    case "LicenseValidation":
                        osdLogger.log(Level.INFO, "Received {0} JSON for OSD Manual License Validation...", incomingJSONHeader);
                        String licenseValidationFileName = "licenseValidation_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-agent-install-queue", 5, licenseValidationFileName, payloadValidationParams);
                        break;
                    case "ComputerSettingRequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Computer Setting Request...", incomingJSONHeader);
                        String computerSettingFileName = "computerSetting_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue", 7, computerSettingFileName, payloadValidationParams);
                        break;
                    // The braces give each case its own scope, so roID can be declared again in
                    // the other cases.
                    case "OSDROStatus": {
                        osdLogger.log(Level.INFO, "Received {0} JSON for Remote Office status...", incomingJSONHeader);
                        // The branch office id is part of the file name, for example
                        // ro_12_<nanoTime>.txt. Because it goes through Long.parseLong, only a
                        // numeric value reaches the name, and anything else throws.
                        Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String rofileName = "ro_" + roID + "_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-imgrep-progress-queue", 1, rofileName, payloadValidationParams);
                        break;
                    }
                    case "OSDROFileReplicationStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Media Replication status...", incomingJSONHeader);
                        Long roId = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String roFileName = "fileReplicationRo_" + roId + "_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-media-queue", 3, roFileName, payloadValidationParams);
                        break;
                    case "OSDDSImageOperationStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for DS File Operation Status...", incomingJSONHeader);
                        String dSfileOperationFile = "osdDSFileOperation_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-imgrep-progress-queue", 2, dSfileOperationFile, payloadValidationParams);
                        break;
                    case "ROPackageReplicationStatus": {
                        osdLogger.log(Level.INFO, "Received {0} JSON for remote office package replication status",
                                incomingJSONHeader);
                        Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String packageFileName = "roAppRepli" + roID + "_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-package-queue",
                                1, packageFileName, payloadValidationParams);
                        break;
                    }

                    case "OSDDSAppRepRepoDetails": {
                        osdLogger.log(Level.INFO, "Received {0} JSON for DS App repository details",
                                incomingJSONHeader);
                        Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                        String packageRepoFileName = "roAppRepliDetails" + roID + "_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-package-queue",
                                2, packageRepoFileName, payloadValidationParams);
                        break;
                    }
                    case "OSDRODriverReplicationStatus": {
                        osdLogger.log(Level.INFO,
                                "Received {0} JSON for remote office driver replication status...",
                                incomingJSONHeader);
                        // The driver replication cases read REMOTE_OFFICE_ID instead of
                        // BRANCH_OFFICE_ID.
                        Long roID = Long.parseLong(parsedJsonContent.get("REMOTE_OFFICE_ID").toString());
                        String roDriverRepStatusFileName = "roDriverRepStatus_" + roID + "_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue",
                                7, roDriverRepStatusFileName, payloadValidationParams);
                        break;
                    }

                    case "OSDRODriverScanDetails":
                        osdLogger.log(Level.INFO, "Received {0} JSON for remote office driver download status...", incomingJSONHeader);
                        Long remoteOfficeID = Long.parseLong(parsedJsonContent.get("REMOTE_OFFICE_ID").toString());
                        String remoteOfficeFileName = "ro_driver_" + remoteOfficeID + "_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-driver-progress-queue",
                                1, remoteOfficeFileName, payloadValidationParams);
                        break;
                    case "ApplicationPackageRequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for ApplicationPackageRequest...", incomingJSONHeader);
                        String applicationRequestFileName = "applicationRequest_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue",
                                10, applicationRequestFileName, payloadValidationParams);
                        break;
                    case "OSDStatusRequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for OSDStatusRequest...", incomingJSONHeader);
                        String osdStatusRequestFileName = "osdStatusRequest_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-imgrep-progress-queue", 3, osdStatusRequestFileName, payloadValidationParams);
                        break;
                    case "OSDROResponse":
                        osdLogger.log(Level.INFO, "Received {0} JSON for OSDROResponse...", incomingJSONHeader);
                        String osdROResponseFileName = "osdROResponse_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-media-queue", 1, osdROResponseFileName, payloadValidationParams);
                        break;
                    case "OSDRORequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for OSDROResponse...", incomingJSONHeader);
                        String mediaRequestFileName = "mediaRequest_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-media-queue", 2, mediaRequestFileName, payloadValidationParams);
                        break;
                    case "ShareValidateResponse":
                        osdLogger.log(Level.INFO, "Received {0} JSON for SharevalidateResponse...", incomingJSONHeader);
                        String shareValidationFileName = "shareValidation_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-agent-install-queue", 6, shareValidationFileName, payloadValidationParams);
                        break;
                    case "ManualComputerValidationRequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Offline computer naming",
                                incomingJSONHeader);
                        String manualCompNameFileName = "manualCompName_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue",
                                8, manualCompNameFileName, payloadValidationParams);
                        break;
                    case "ServerURLRequest":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Server URL Request...", incomingJSONHeader);
                        String serverURLRequestFileName = "serverURLRequest_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-agent-install-queue", 7, serverURLRequestFileName, payloadValidationParams);
                        break;
                    case "UserProfileReq":
                        osdLogger.log(Level.INFO, "Received {0} JSON for USMT User Profile Request...", incomingJSONHeader);
                        // This copies CLIENT_ID under the key ClientID in the parsed table only.
                        // The queued text is still the original incomingJSON.
                        parsedJsonContent.put("ClientID", parsedJsonContent.get("CLIENT_ID"));
                        String usmtClientId = parsedJsonContent.get("CLIENT_ID").toString();
                        // The client id is used unchanged at the start of the file name, so any
                        // path separator is rejected before a name is built from it. For example
                        // "abc" becomes "abc<nanoTime>-usmt.txt". The exception goes to the catch
                        // below and nothing is queued.
                        if (usmtClientId.indexOf('/') >= 0 || usmtClientId.indexOf('\\') >= 0) {
                            throw new IllegalArgumentException("Invalid CLIENT_ID in UserProfileReq");
                        }
                        String usmtQueueFileName = usmtClientId+System.nanoTime()+"-usmt.txt";
                        addDataToQueue(incomingJSON, "osd-usmt-progress-queue", 1,usmtQueueFileName, payloadValidationParams);
                        break;
                    case "StandaloneDownloadStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Downloader tool...", incomingJSONHeader);
                        String downloaderToolFileName = "downloaderTool_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue", 9, downloaderToolFileName, payloadValidationParams);
                        break;
                    case "OSDSplitupJson":
                        osdLogger.log(Level.INFO, "Received OSD Splitup JSON from agent...");
                        // A split-up payload is passed as parsed content to a separate handler
                        // with mode 1, not queued as raw text.
                        processOSDSplitupJsonRequest(parsedJsonContent, 1, payloadValidationParams);
                        break;
                    case "OSDAgentValidationRequest":
                        osdLogger.log(Level.INFO, "Received {0} json for Agent validation request", incomingJSONHeader);
                        // The request is processed only when its keys, in the order the Hashtable
                        // iterates them, are exactly equal element for element to the allowed
                        // array. An extra key, a missing key, or a different iteration order is
                        // logged as invalid, and no response is sent.
                        ArrayList<String> jsonKeys = new ArrayList<String>(parsedJsonContent.keySet());
                        if(Arrays.deepEquals(OSDAgentConstants.OSD_AGENT_VALIDATION_REQUEST_ALLOWED_KEYS, jsonKeys.toArray())) {
                            responseData = processOSDAgentValidationRequest(parsedJsonContent);
                        }
                        else {
                            osdLogger.log(Level.SEVERE, "Invalid payload : {0}", parsedJsonContent);
                        }
                        break;
                    case "OSDWSValidationRequest":
                        osdLogger.log(Level.INFO, "Received {0} json for WS validation request", incomingJSONHeader);
                        // Unlike the agent request, this one is answered without any key check.
                        responseData = processOSDWSValidationRequest(parsedJsonContent);
                        break;
                    case "OnlineDeploymentStatus":
                        osdLogger.log(Level.INFO, "Received {0} JSON for Online deployment status...", incomingJSONHeader);
                        String onlineDeploymentStatusFileName = "onlineDeploymentStatus_" + System.nanoTime() + ".txt";
                        addDataToQueue(incomingJSON, "osd-progress-queue", 11, onlineDeploymentStatusFileName, payloadValidationParams);
                        break;
                }
            }
        } catch (Exception e) {
        	// One catch covers the whole loop. A failure on any header (bad JSON, a missing CODE
        	// or BRANCH_OFFICE_ID, a number that won't parse, a rejected CLIENT_ID) stops the rest
        	// of the headers, records 80010 against the current header, and returns whatever
        	// responseData already holds. If parsing fails before the first header is read,
        	// incomingJSONHeader is still null when it is passed here.
        	OSDMETrackUtil.getInstance().invokeCommunicationMETrackListener(incomingJSONHeader,0L,80010);
            osdLogger.log(Level.WARNING, "Caught exception in processIncomingAgentData()", e);
        }
        
        // An empty or null response is not logged.
        if (responseData != null && !responseData.isEmpty())
            osdLogger.log(Level.INFO, "Sent message to agent {0}", new Object[]{responseData});
        return responseData;
    }
    
    /**
     * The agent sends an encrypted value of the server's SERVER_HASH_ID. It is decrypted with the
     * ENC_TYPE the agent gives, and state 1 is returned on a match, 0 otherwise. Response shape:
     * {"OSDAgentValidationResponse":{"OSD_CONNECTION_STATE":n}}. Any exception, such as a missing
     * key or a failed decrypt, is logged and gives null, so the agent gets no reply instead of
     * state 0.
     */
    public String processOSDAgentValidationRequest(Hashtable<String, Object> parsedJsonContent){
        try {
            String osdValidationKey = parsedJsonContent.get("OSD_VALIDATION_KEY").toString();
            int encType = Integer.parseInt(parsedJsonContent.get("ENC_TYPE").toString());
            String serverInstallTimeFromAgent = ApiFactoryProvider.getCryptoAPI().decrypt(osdValidationKey, encType);
            String serverInstallTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
            int osdConnectionState;
            if( serverInstallTimeFromAgent.equals(serverInstallTime)) {
                osdConnectionState = 1;
            } else {
                osdConnectionState = 0;
                osdLogger.log(Level.INFO, "Agent validation failed due to mismatch {0}", new Object[] {serverInstallTimeFromAgent});
            }
            JSONObject responseObj = new JSONObject();
            JSONObject innerObj = new JSONObject();

            innerObj.put("OSD_CONNECTION_STATE", osdConnectionState);
            responseObj.put("OSDAgentValidationResponse", innerObj);
            return responseObj.toString();
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while processing OSD Agent validation request", e);
        }
        return null;
    }
    
    /**
     * This always reports state 1, in the form
     * {"OSDWSValidationResponse":{"OSD_CONNECTION_STATE":1}}. The content passed in is not read.
     */
    public String processOSDWSValidationRequest(Hashtable<String, Object> parsedJsonContent){
        try {
            JSONObject responseObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("OSD_CONNECTION_STATE", 1);
            responseObj.put("OSDWSValidationResponse", innerObj);
            return responseObj.toString();
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while processing OSD WS validation request", e);
        }
        return null;
    }
    
    
}
