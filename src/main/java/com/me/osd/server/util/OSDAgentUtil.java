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
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.api.v1.service.DeploymentService;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.license.OSDLicenseOperations;
import com.me.osd.server.listeners.DeploymentListener;
import com.me.osd.server.multicast.UDPData;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.server.websocket.OSDMulticastClientManager;
import com.me.osd.server.websocket.model.PacketNakInformation;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDAgentUtil 
{

    private static OSDAgentUtil osdAgentUtil = null;

    private Logger osdLogger = Logger.getLogger("OSDLogger"); //NO I18N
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

	/**
	 * Reassembles a payload that the agent sent in numbered segments. When splitupData is 2, the
	 * result goes to log-file handling; any other value sends it to incoming agent data handling.
	 */
	public void processOSDSplitupJsonRequest(Hashtable<String,Object> parsedJsonContent,int splitupData,HashMap payloadValidationParams) {
		try{
			String dataid = parsedJsonContent.get("DATA_ID").toString();
			int totalSegment = Integer.parseInt(parsedJsonContent.get("TOTAL_SEGMENT").toString());
			int currentSegment = Integer.parseInt(parsedJsonContent.get("CURRENT_SEGMENT").toString());
			Hashtable<String,Object> splitupJsonHash = null;
			Hashtable<Integer,String> dataHash = null;
			String splitupCacheName = null;
			Logger currentLogger = null;
			// 2 is the log file payload; everything else is imaging data
			switch (splitupData) {
				case 2:
					splitupCacheName = "OSD_SPLITUP_LOG_JSON_CACHE";
					currentLogger = osdClientLogger;
					break;
				default:
					splitupCacheName = "OSD_SPLITUP_IMAGING_JSON_CACHE";
					currentLogger = osdIncomingDataLogger;
					break;
			}
			// One cache holds every pending upload of this kind, keyed by DATA_ID. Each entry maps
			// a segment number to its DATA string. The whole table is written back after every
			// change.
			Object splitupJsonCache = ApiFactoryProvider.getCacheAccessAPI().getCache(splitupCacheName);
			if(splitupJsonCache==null) {
				splitupJsonHash = new Hashtable<String,Object>();
				dataHash = new Hashtable<Integer,String>();
			}
			else {
				splitupJsonHash = (Hashtable<String,Object>) splitupJsonCache;
				Object dataCache = splitupJsonHash.get(dataid);
				if(dataCache==null) {
					dataHash = new Hashtable<Integer,String>();
				}
				else {
					dataHash = (Hashtable<Integer,String>) dataCache;
				}
			}
			// A duplicate segment number replaces the text stored earlier for that segment.
			dataHash.put(currentSegment,parsedJsonContent.get("DATA").toString());
			// A segment whose number equals TOTAL_SEGMENT triggers the merge, whether or not the
			// earlier segments have arrived. The entry for this DATA_ID is dropped from the cache
			// first, so an incomplete set is discarded and the agent must resend every segment.
			if(currentSegment==totalSegment) {
				splitupJsonHash.remove(dataid);
				ApiFactoryProvider.getCacheAccessAPI().putCache(splitupCacheName,splitupJsonHash);
				currentLogger.log(Level.INFO, "Removed Hashtable in Cache for dataID : {0} currentSegment : {1} totalSegment : {2}",new Object[]{dataid, currentSegment, totalSegment});
				String mergedJsonData = "";
				// Segments are numbered from 1 and joined in numeric order, regardless of the
				// order they arrived in. If any one is absent, the method returns without
				// processing anything. For example, with TOTAL_SEGMENT 3 and segments 1 and 3
				// received, the merge stops at segment 2.
				for(int segmentitr=1;segmentitr<=totalSegment;segmentitr++) {
					String data = dataHash.get(segmentitr);
					if(data==null) {
						currentLogger.log(Level.INFO, "Merging Splitup data failed for dataID : {0} Segment missing : {1} totalSegment : {2}",new Object[]{dataid, segmentitr, totalSegment});
						return;
					}
					mergedJsonData = mergedJsonData+data;
					// The merged payload is dispatched only once, after the last segment has been
					// appended.
					if(segmentitr == totalSegment) {
						currentLogger.log(Level.INFO, "Merging Splitup data Success for dataID : {0} data : [{1}]",new Object[]{dataid, mergedJsonData});
						switch (splitupData) {
							case 2:
								OSDLogUtil.getInstance().processLogFileData(mergedJsonData,payloadValidationParams);
								break;
							default:
								getInstance().processIncomingAgentData(mergedJsonData,payloadValidationParams);
						}						
					}
				}
			}
			else {
				// This is not the final segment, so the partial map is kept in the cache until the
				// final one arrives.
				splitupJsonHash.put(dataid,dataHash);
				ApiFactoryProvider.getCacheAccessAPI().putCache(splitupCacheName,splitupJsonHash);
				currentLogger.log(Level.INFO, "Updated Hashtable in Cache with the received splitup JSON for dataID : {0} currentSegment : {1} totalSegment : {2}",new Object[]{dataid, currentSegment, totalSegment});
			}
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING,"Exception in processing OSD Splitup request : ",ex);
		}
	}
	
	
	/**
	 * Answers an agent's status poll for a deployment served from a branch office. It sends either
	 * a wait response or the package details. Deployments at the local office, or with no
	 * deployment row, get no reply at all.
	 */
	public void processOSDStatusRequest(Hashtable<String,Object> parsedJsonContent) {
		try {
			Long clientID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
			String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			Long timeStamp = Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString());
			Long deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(timeStamp, macAddress, serviceTag, diskDriveSerialNumber);
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			if(!deploymentDO.isEmpty()) {
				Long remoteOfficeId = Long.valueOf(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
				Long templateID = (Long)deploymentDO.getFirstValue("DeploymentDetails","TEMPLATE_ID");
				// Wait and package replies below apply only to branch offices, because packages
				// and drivers must first be replicated there.
				if(!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
					int driverReplication = Integer.parseInt(parsedJsonContent.get("DRIVER_REPLICATION").toString());
					int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
					// The package check takes precedence over driver replication.
					// DRIVER_REPLICATION is still parsed first, so a missing value aborts the
					// whole request.
					if(packageType == 2 || packageType == 1){
						osdLogger.log(Level.INFO, "OSD Status request for package");
						boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID, remoteOfficeId, packageType);
						if(isPackageReplicated) {
							sendApplicationRequestDataToAgent(templateID, remoteOfficeId, clientID, packageType);
						} else if(OSDPackageUtil.getInstance().isPackageReplicationStillInProgress(remoteOfficeId, templateID, packageType)) {
							osdLogger.log(Level.INFO, "Packages are still in progress so sending waiting for response. RemoteOffice ID {0}", remoteOfficeId);
							sendOSDStatusResponseJSON(clientID, "OSDA",2);
						} else {
							osdLogger.log(Level.INFO, "Sending package details to agent since there is no package replication is in-progress. RemoteOffice ID {0}", remoteOfficeId);
							sendApplicationRequestDataToAgent(templateID, remoteOfficeId, clientID, packageType);
						}
					}else if( driverReplication == 1){
						osdLogger.log(Level.INFO, "OSD Status request for Driver");
						long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
						boolean isDriverReplicatedProgress = OSDDriverRemoteRepositoryUtil.getInstance().getDriverReplicatedStatus(remoteOfficeId,machineId,timeStamp);
						if(isDriverReplicatedProgress) {
							osdLogger.log(Level.INFO, "Driver replication is in progress. Sending Wait response");
							sendOSDStatusResponseJSON(clientID, "OSDA",1);
						}else{
							SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
							selectQuery.addJoin(new Join("DriverReplicationStatus","DriverReqClientIDMap" ,new String[] {"CLIENT_ID"},new String[] {"DEPLOYMENT_TIME_STAMP"}, Join.INNER_JOIN));
							Criteria branchOfficeCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);

							Criteria driverStatusCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
							Criteria replStatusCriteria = branchOfficeCriteria.and(driverStatusCriteria);
							
							// only replications from the last three hours
							Criteria timeCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"), (System.currentTimeMillis() - (3 * 60 * 60 * 1000)), QueryConstants.GREATER_EQUAL);
							replStatusCriteria = replStatusCriteria.and(timeCriteria);
							
							selectQuery.setCriteria(replStatusCriteria);
							selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap","DRIVER_REQ_CLIENT_MAP_ID"));
							selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap","CLIENT_ID"));
							selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap","DRIVER_REQUEST_FILE_NAME"));
							DataObject driverRequestDo = SyMUtil.getPersistence().get(selectQuery);
							
							// When this query finds no rows, no response is sent to the agent.
							if(!driverRequestDo.isEmpty()) {
								osdLogger.log(Level.INFO, "Driver replication is completed. But Driver Request Client ID map exists.So sending Wait response");
								sendOSDStatusResponseJSON(clientID, "OSDA",0);
							}
						}
					}
				}
			}
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING,"Exception in processing OSD Status request : ",ex);
		}
	}
	
	/**
	 * Validates or saves a computer name typed on the client. When IS_SAVE is 1, the name is
	 * recorded and usage listeners fire. Any other value sends a validation result back to the
	 * agent.
	 */
	public void processManualComputerNameRequest(Hashtable<String, Object> parsedJsonContent) {
		try {
			Long clientID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
			Long templateID = Long.parseLong(parsedJsonContent.get("TEMPLATE_ID").toString());
			String computerNameFromClient = parsedJsonContent.get("MANUAL_COMPUTER_NAME").toString();
			String domainName = parsedJsonContent.get("NEW_DOMAIN_NAME").toString();
			String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			long timestamp = Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString());
			// The value -1 stands for "no deployment id supplied". It is replaced by whatever id
			// the deployment lookup returns.
			Long deploymentId = -1L;
			Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
			if(parsedJsonContent.containsKey("DEPLOYMENT_ID")){
				deploymentId = Long.valueOf(parsedJsonContent.get("DEPLOYMENT_ID").toString());
			}
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId,Long.valueOf(timestamp),deploymentId);
			deploymentId = (Long)deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
			JSONObject manualComputerNameValidation = new JSONObject();
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("TEMPLATE_ID", templateID);
			String computerName = "";
			boolean isAdCheckEnabled = Integer.parseInt(parsedJsonContent.get("IS_AD_CHECK_ENABLED").toString()) == 1;
			int isSave = Integer.parseInt(parsedJsonContent.get("IS_SAVE").toString());
			int isComputerNameAssigned = Integer.parseInt(parsedJsonContent.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
			if(isComputerNameAssigned == 1 && deploymentId != -1){
				OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);
			}
			// The directory check runs only for validation, not for saving. When it does not run,
			// computerName stays empty.
			if (isAdCheckEnabled && isSave != 1) {		
					computerName = computerDomainCheck(templateID, computerNameFromClient,domainName);			
			}
			// A name counts as existing when the checked name differs from the one entered,
			// ignoring case.
			if (isAdCheckEnabled && !computerName.equalsIgnoreCase(computerNameFromClient)) {
				responseJSON.put("IS_COMPUTER_NAME_EXIST", 1);
			} else {
				responseJSON.put("IS_COMPUTER_NAME_EXIST", 0);
			}
			responseJSON.put("DYNAMIC_COMPUTER_NAME", computerName);
			manualComputerNameValidation.put("ManualComputerValidationResponse", responseJSON);
			if(isSave == 1){
				Properties listenerProperties = new Properties();
				listenerProperties.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT");
				OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
				if(isAdCheckEnabled) {
					listenerProperties.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT_AD_CHECK");
					OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
				}
				// Saving requires a positive deployment id and a name that is not empty. Otherwise
				// only a log line is written.
				if(deploymentId > 0 && !computerNameFromClient.isEmpty()) {
					DynamicMachineNameUtil.getInstance().saveComputerName(deploymentId, computerNameFromClient);
					// add manual computer name information in PDComputerNameChange table
					Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDComputerNameChange", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
					DataObject populateComputerNameChangeDO = SyMUtil.getPersistence().get("PDComputerNameChange", deploymentIDCriteria);
					// The change row is added only when none exists yet for this deployment, so
					// repeated saves add nothing.
					if(populateComputerNameChangeDO == null || populateComputerNameChangeDO.isEmpty()) {
						populateComputerNameChangeDO.addRow(populateComputerNameChangeTable(deploymentId));
						SyMUtil.getPersistence().add(populateComputerNameChangeDO);
					}
					osdLogger.log(Level.INFO, "Updated manual computer name details successfully.");
				} else {
					osdLogger.log(Level.INFO, "Error while updating manual computer name details.");
				}
			} else {
				sendDataToAgent(clientID,manualComputerNameValidation.toString(), "OSDA", false);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in processOfflineComputerNameRequest:", e);
		}
	}
	
	/**
	 * Handles an agent's request for post-deployment packages. It first copies each package's
	 * RETURN_CODE into EXPECTED_RETURN_CODE for this deployment. Then it answers directly for the
	 * local office, or through the replication check for a branch.
	 */
	public void processApplicationRequest(Hashtable<String, Object> parsedJsonContent) {
		try {
			Long clientID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
			String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			Long templateID = Long.parseLong(parsedJsonContent.get("TEMPLATE_ID").toString());
			Long timestamp = Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString());
			Long deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp,macAddress,serviceTag,diskDriveSerialNumber);
			DataObject roDeploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
			// A deployment with no details is treated as belonging to the local office.
			Long roID = roDeploymentDO.isEmpty()? OSDConstants.LOCAL_OFFICE.longValue(): Long.parseLong(roDeploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
			DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
			//updating return code in PDPackageManagement table
			Criteria criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(criteria);
			Iterator packageManagementRows = packagesDO.getRows("PDPackageManagement");
			while(packageManagementRows.hasNext()) {
				Row packageManageMentRow = (Row)packageManagementRows.next();
				Long packageID = Long.parseLong(packageManageMentRow.get("DEPLOYMENT_PACKAGE_ID").toString());
				Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);
				Row osdPackageRow = packagesDO.getRow("OSDPackage",packageCriteria);
				// Rows whose package has no return code keep their existing expected value.
				if(osdPackageRow.get("RETURN_CODE")!=null){
					packageManageMentRow.set("EXPECTED_RETURN_CODE",osdPackageRow.get("RETURN_CODE"));
					packagesDO.updateRow(packageManageMentRow);
				}
			}
			SyMUtil.getPersistence().update(packagesDO);
			if(roID.equals(OSDConstants.LOCAL_OFFICE)){
				JSONObject postDeploymentSettingsObj = new JSONObject();
				if(postDeploymentDO.containsTable("PackageToTemplateMapping"))
				{
					postDeploymentSettingsObj.put("OSDPackages", OSDDeploymentUtil.getInstance().getPackagesForTemplate(postDeploymentDO,packageType,roID));
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("ApplicationPackageResponse", postDeploymentSettingsObj);
				sendDataToAgent(clientID,responseJSON.toString(), "OSDA", false);
			} else {
				boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID,roID,packageType);
				if(isPackageReplicated) {
					sendApplicationRequestDataToAgent(templateID, roID, clientID, packageType);
					// The replication check is started in both branches, whether the packages were
					// already replicated or not.
					OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID, roID);
				} else {
					// The wait reply uses task type 2, which is the same value sent for package
					// waits in status handling.
					sendOSDStatusResponseJSON(clientID, "OSDA",2);
					OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID, roID);
				}
			}

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in processApplicationRequest:", e);
		}
	}
	
	/**
	 * Sends the template's packages for the given package type and office. Failures are only
	 * logged, so nothing is thrown to the caller despite the declared exception.
	 */
	public void sendApplicationRequestDataToAgent(Long templateID,Long remoteOfficeID,Long clientID, int packageType) throws Exception {
		try{
			DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
			JSONObject postDeploymentSettingsObj = new JSONObject();
			if(postDeploymentDO.containsTable("PackageToTemplateMapping"))
			{
				postDeploymentSettingsObj.put("OSDPackages", OSDDeploymentUtil.getInstance().getPackagesForTemplate(postDeploymentDO,packageType,remoteOfficeID));
			}
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("ApplicationPackageResponse", postDeploymentSettingsObj);
			sendDataToAgent(clientID,responseJSON.toString(), "OSDA", false);
		} catch(Exception ex){
			osdLogger.log(Level.WARNING, "Exception in sending application request data to agent for client : "+clientID+"  remote Office : "+remoteOfficeID+" template  : "+templateID);
		}
	}
	
	/**
	 * Tells the agent to wait. taskType says which task is pending: 2 for packages, 1 while
	 * drivers are replicating, 0 when a driver request map still exists.
	 */
	public void sendOSDStatusResponseJSON(Long clientID, String clientType, int taskType) {
		try {
			JSONObject osdStatusResponseJSON = new JSONObject();
			osdStatusResponseJSON.put("WaitForServerResponse", true);
			osdStatusResponseJSON.put("InProgressTask", taskType);	
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("OSDStatusResponse", osdStatusResponseJSON);
			getInstance().sendDataToAgent(clientID, responseJSON.toString(), clientType, false);
			} catch (Exception e) {
				osdLogger.log(Level.WARNING, "Exception in sending osdStatusResponse JSON to agent for client : "+clientID);
			}
	}
	
	/**
	 * Returns true only after a user profile request has been sent for a backup in status 12, or
	 * for a failed backup in status -2 or -3 on agent type 4. Every other case, including an
	 * exception, returns false.
	 */
	public boolean isUsmtBackupProcessAvailableForResource(Long clientID, Boolean checkLiveStatus) throws Exception
	{
		try{
			Criteria osdResourceIDCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), clientID, QueryConstants.EQUAL);
			Criteria statusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), new int[] {12, -2, -3}, QueryConstants.IN);
			Criteria usmtBackupCriteria = osdResourceIDCriteria.and(statusCriteria);
			DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupCriteria);
			if(usmtBackupDetailsDO != null && !usmtBackupDetailsDO.isEmpty()){
				// Rows are sorted newest first by initiation time, so the first match below is the
				// most recent backup.
				usmtBackupDetailsDO.sortRows("USMTBackupDetails", new SortColumn[] {new SortColumn("USMTBackupDetails", "BACKUP_INITIATED_TIME", false)});
				// A status-12 backup takes precedence over any failed one.
				Row inprogressRow = usmtBackupDetailsDO.getRow("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), Integer.valueOf(12), QueryConstants.EQUAL));
				if(inprogressRow != null){
					Long usmtBackupID = Long.parseLong(inprogressRow.get("USMT_BACKUP_ID").toString());
					osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install in progress status for resource osdResourceID : {0} usmtBackupID : {1}" ,new Object[]{clientID, usmtBackupID});
					sendUSMTUserProfileInfoRequest(usmtBackupID,checkLiveStatus);
					return true;
				}
				else{
					int agentType = (Integer)OSDUtil.getInstance().getOSDResourceDO(clientID).getFirstValue("OSDResource", "AGENT_TYPE");
					if(agentType != 4) {
						return false;
					}
					Row failedRow = usmtBackupDetailsDO.getRow("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), new int[] {-2, -3}, QueryConstants.IN));
					if(failedRow == null){
						return false;
					}
					else{
						// This takes the first row after sorting, which is the newest backup in
						// any of the three statuses. That row is not necessarily the failed row
						// found above.
						Long usmtBackupID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_ID").toString());
						osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install failed status for resource osdResourceID : {0} usmtBackupID : {1}" ,new Object[]{clientID, usmtBackupID});
						sendUSMTUserProfileInfoRequest(usmtBackupID,checkLiveStatus);
						return true;
					}
				}
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", e);
		}
		return false;
	}

  public void sendDiskInfoRequestDataToAgent(Long clientID,
      Boolean checkLiveStatus) throws Exception
  {
    try {
      JSONObject requestObj = new JSONObject();
      JSONObject innerObj = new JSONObject();

      innerObj.put("ACTIVE_APPLICATION", 4);
      innerObj.put("REQUEST_TYPE", OSDConstants.GET_DISK_INFO_REQUEST_TYPE);
      requestObj.put("OSDRequest", innerObj);

      this.sendDataToAgent(clientID, requestObj.toString(), "OSD", checkLiveStatus);
    }
    catch (Exception e) {
      this.osdLogger
          .log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", e);
      updateErrorRow(clientID, 3,
          I18N.getMsg("osd.common.COMMUNICATION_FAILED", new Object[0]), 61001);
    }
  }

  public void sendUSMTUserProfileInfoRequest(Long usmtBackupID, Boolean checkLiveStatus)
      throws Exception
  {
    Long osdResourceID = null;
    try {
      DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance()
          .getUSMTBackupDetailsDO(usmtBackupID);
      Row usmtBackupDetailsRow = usmtBackupDetailsDO.getFirstRow("USMTBackupDetails");

      osdResourceID = Long.parseLong(usmtBackupDetailsRow.get("OSD_RESOURCE_ID")
          .toString());
      Long shareRepositoryID = Long.parseLong(usmtBackupDetailsRow.get("USMT_LOCATION_ID")
          .toString());
      boolean isUSMTComponentExists = OSDUsmtBackupUtil.getInstance()
          .checkIfUSMTComponentsExists();
      if (!isUSMTComponentExists) {
        this.osdLogger
            .log(
            Level.INFO,
            "Waiting for Adk tool installation to initiate usmt backup in resource osdResourceID : {0} usmtBackupID : {1}",
            new Object[] { osdResourceID, usmtBackupID });
        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", Integer.valueOf(10));
        usmtBackupDetailsRow.set("REMARKS",
            I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL", new Object[0]));
        usmtBackupDetailsRow.set(
            "REMARKS_EN",
            I18NUtil.transformRemarksInEnglish(
            I18N.getMsg("osd.usmtLib.WAITING_FOR_ADK_INSTALL",
            new Object[0]), null));
      }
      else if (!OSDUsmtBackupUtil.getInstance().isImageRepositoryFreeForUsmtBackup(
          shareRepositoryID))
      {
        this.osdLogger
            .log(
            Level.WARNING,
            "Backup moved to waiting state as usmt backup inprogress count in Image repository reached max");
        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", Integer.valueOf(11));
        usmtBackupDetailsRow.set("REMARKS", I18N.getMsg(
            "osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY", new Object[0]));
        usmtBackupDetailsRow.set(
            "REMARKS_EN",
            I18NUtil.transformRemarksInEnglish(
            I18N.getMsg("osd.usmtLib.WAITING_FOR_IMAGE_REPOSITORY", new Object[0]), null));
      }
      else
      {
        JSONObject requestObj = new JSONObject();
        JSONObject innerObj = new JSONObject();
        innerObj.put("PROFILE_REQ_TYPE", 0);
        innerObj.put("OSD_RESOURCE_ID", osdResourceID);
        innerObj.put("USMT_BACKUP_ID", usmtBackupID);
        innerObj.put("USMT_BACKUP_MODE", usmtBackupDetailsRow.get("USMT_BACKUP_MODE"));
        innerObj.put("USMT_USER_SETTINGS",
            usmtBackupDetailsRow.get("USMT_USER_SETTINGS"));

        requestObj.put("UserProfileReq", innerObj);
        this.sendDataToAgent(osdResourceID, requestObj.toString(), "OSD", checkLiveStatus);

        usmtBackupDetailsRow.set("USMT_BACKUP_STATUS", Integer.valueOf(13));
        usmtBackupDetailsRow.set("REMARKS",
            I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS", new Object[0]));
        usmtBackupDetailsRow
            .set(
            "REMARKS_EN",
            I18NUtil.transformRemarksInEnglish(
            I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS",
            new Object[0]), null));
        this.osdLogger.log(Level.INFO, "Usmt Backup request sent to agent usmtBackupID {0}",
            new Object[] { usmtBackupID });
      }
      usmtBackupDetailsDO.updateRow(usmtBackupDetailsRow);
      SyMUtil.getPersistence().update(usmtBackupDetailsDO);
    }
    catch (Exception e) {
      this.osdLogger.log(Level.WARNING,
          "Caught exception in sendUSMTUserProfileInfoRequest()", e);
      updateErrorRow(osdResourceID, 7,
          I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]),
          61001);
      OSDUsmtBackupUtil.getInstance().updateUsmtBackupStatus(usmtBackupID,
          0,
          I18N.getMsg("osd.common.WS_NOT_CONNECTED", new Object[0]));
    }
  }

  public void processUSMTUserProfileRequestdata(Long clientID,
      Hashtable<String, Object> parsedJsonContent) throws Exception
  {
    try {
      Integer usmtProfileReqType = Integer.parseInt(parsedJsonContent.get(
          "PROFILE_REQ_TYPE").toString());
      Integer usmtProfileState = 0;
      if (usmtProfileReqType.intValue() != 10) {
        usmtProfileState = Integer.parseInt(parsedJsonContent.get("PROFILE_STATE")
            .toString());
      }

      // Profile state 7 marks an error response from the agent
      if (usmtProfileState.intValue() == 7) {
        switch (usmtProfileReqType.intValue()) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
          OSDUsmtBackupUtil.getInstance().processUSMTBackupErrorResponseJSON(
              parsedJsonContent, usmtProfileReqType);
          break;
        case 6:
        case 7:
        case 8:
        case 9:
          OSDUsmtRestoreUtil.getInstance().processUSMTRestoreErrorResponseJSON(
              parsedJsonContent, usmtProfileReqType);
        }
      }
      else
        switch (usmtProfileReqType.intValue()) {
        case 0:
          this.osdLogger.log(Level.INFO,
              "Processing USMT User Profile Details from agent");
          if (Integer.parseInt(parsedJsonContent.get("USMT_BACKUP_MODE").toString()) == 1) {
            String jsonString = new JSONObject(parsedJsonContent).toString();
            OSDUsmtBackupUtil.getInstance().processUSMTUserProfileDetailsJSON(
                parsedJsonContent, jsonString);
          }
          else {
            OSDUsmtBackupUtil.getInstance().startUSMTBackup(parsedJsonContent);
          }

          break;
        case 1:
          this.osdLogger
              .log(
              Level.INFO,
              "Process for USMT User Profile Extended Details is not added Invalid code");
          break;
        case 2:
          OSDUsmtBackupUtil.getInstance().processUSMTBackupProgressResponseJSON(
              parsedJsonContent, usmtProfileState, clientID);
          break;
        case 3:
        case 4:
        case 5:
          OSDUsmtBackupUtil.getInstance().processUSMTBackupActionResponseJSON(
              parsedJsonContent, usmtProfileReqType);
          break;
        case 6:
          OSDUsmtRestoreUtil.getInstance().processUSMTRestoreProgressResponseJSON(
              parsedJsonContent, usmtProfileState);
          break;
        case 7:
        case 8:
        case 9:
          OSDUsmtRestoreUtil.getInstance().processUSMTRestoreActionResponseJSON(
              parsedJsonContent, usmtProfileReqType);
          break;
        case 10:
          OSDUsmtRestoreUtil.getInstance().sendUSMTMigrationDetailsToAgent(clientID,
              parsedJsonContent);
        }
    }
    catch (Exception e) {
      this.osdLogger.log(Level.WARNING,
          "Caught exception in processUSMTUserProfileRequestdata()", e);
    }
  }

  public void sendOSDResourceIDToAgent(Long clientID, Long resourceID)
      throws Exception
  {
    try {
      JSONObject header = new JSONObject();
      JSONObject params = new JSONObject();

      params.put("STATE", 1);
      params.put("OSD_RESOURCE_ID", resourceID);

      header.put("AgentResourceState", params);

      this.sendDataToAgent(clientID, header.toString(), "OSD", false);
    }
    catch (Exception e) {
      this.osdLogger
          .log(Level.WARNING, "Caught exception in sendOSDResourceIDToAgent()", e);
      updateErrorRow(resourceID, 1,
          I18N.getMsg("osd.common.COMMUNICATION_FAILED", new Object[0]), 61001);
    }
  }

  public void populateUserAccountsInImage(Hashtable<String, Object> parsedJsonContent)
  {
    try {
      Long imageID = Long.parseLong(parsedJsonContent.get("IMAGE_ID").toString());
      if (imageID.longValue() == -1L) {
        imageID = getOfflineImageID(parsedJsonContent);
      }

      ArrayList<Hashtable<String, Object>> userAccountsList = (ArrayList)parsedJsonContent.get("UserAccounts");

      if (userAccountsList.size() != 0) {
        DataObject userAccountDO = SyMUtil.getPersistence().constructDataObject();
        for (Hashtable<String, Object> userAccount : userAccountsList) {
          Hashtable<String, Object> userAccountDetails = (Hashtable)userAccount.get("UserAccount");
          Row userAccountRow = new Row("UserAccountsInImage");
          userAccountRow.set("USER_ACCOUNT_NAME",
              userAccountDetails.get("USER_NAME").toString());
          userAccountRow.set("USER_ACCOUNT_GROUP",
              userAccountDetails.get("GROUP_NAME").toString());
          userAccountRow.set("IMAGE_ID", imageID);
          userAccountRow.set("USER_SID",
              userAccountDetails.get("USER_SID").toString());
          userAccountRow.set("USER_TYPE",
              Integer.valueOf(Integer.parseInt(userAccountDetails.get("IS_DOMAIN_USER")
              .toString())));
          userAccountDO.addRow(userAccountRow);
        }
        SyMUtil.getPersistence().add(userAccountDO);
      }
    }
    catch (Exception ex) {
      this.osdLogger.log(Level.WARNING,
          "Caught exception in populateUserAccountsInImage()", ex);
    }
  }

  public void populateAgentAndComputerDetails(Hashtable<String, Object> parsedJsonContent)
      throws Exception
  {
    try
    {
      Long resourceID = getResourceIDFromJSON(parsedJsonContent);
      Long remoteOfficeID = Long.valueOf(parsedJsonContent.get("BRANCH_OFFICE_ID")
          .toString());
      OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(
          resourceID, remoteOfficeID, CustomerInfoUtil.getInstance()
          .getCustomerId());

      DataObject detailsDO = SyMUtil.getPersistence().get(
          "OSDResource",
          new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
      if (detailsDO.isEmpty()) {
        this.osdLogger.log(Level.INFO, "DO is empty for resourceID : " + resourceID);
        return;
      }

      int isOffline = 0;
      if (parsedJsonContent.containsKey("IS_OFFLINE_IMAGE")) {
        isOffline = Integer.parseInt(parsedJsonContent.get("IS_OFFLINE_IMAGE").toString());
      }

      // The agent still reports a temporary ID; tell it the real resource ID
      if ((parsedJsonContent.containsKey("TIMESTAMP")) &&
          (Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString()) != resourceID.longValue()) && 
          (isOffline == 0)) {
        this.sendOSDResourceIDToAgent(
            Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString()), resourceID);
      }

      Row detailsRow = detailsDO.getFirstRow("OSDResource");
      Set<String> columns = parsedJsonContent.keySet();

      if ((parsedJsonContent.get("MANUFACTURER_NAME") != null) &&
          (parsedJsonContent.get("MODEL_NAME") != null)) {
        Long resourceManufacturerID = OSDUtil.getInstance().getManufacturerID(
            parsedJsonContent.get("MANUFACTURER_NAME").toString());
        Long resourceModelID = OSDUtil.getInstance().getModelID(
            parsedJsonContent.get("MODEL_NAME").toString());
        addResourceComputerDetails(resourceID, resourceManufacturerID, resourceModelID);
      }

      int existingAgentType = ((Integer)detailsDO.getFirstValue("OSDResource",
          "AGENT_TYPE")).intValue();

      if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS"))
      {
        String agentInstallStatus = parsedJsonContent.get(
            "OSD_AGENT_INSTALLATION_STATUS").toString();
        int newAgentType = getInstance().getAgentTypeFromAgentInstallStatus(
            agentInstallStatus);
        int combinedAgentType = OSDUtil.getInstance().getCombinedAgentType(
            existingAgentType, newAgentType);
        detailsRow.set("AGENT_TYPE", Integer.valueOf(combinedAgentType));
        detailsRow.set("AGENT_INSTALL_TYPE", agentInstallStatus);
      }

      if (existingAgentType == 2) {
        detailsRow.set("AGENT_TYPE",
            Integer.valueOf(OSDUtil.getInstance().getCombinedAgentType(existingAgentType, 1)));
      }

      // Copy every non-empty JSON value whose key matches an OSDResource column
      List cols = detailsRow.getColumns();
      for (String column : columns) {
        if (cols.contains(column)) {
          Object columnValue = parsedJsonContent.get(column);
          if ((columnValue != null) && (!"".equals(columnValue))) {
            detailsRow.set(column, columnValue);
          }
        }
      }

      detailsRow.set("AGENT_INSTALLATION_STATUS", Integer.valueOf(1));
      detailsDO.updateRow(detailsRow);
      SyMUtil.getPersistence().update(detailsDO);

      String agentInstallationCacheName = new StringBuilder().append(
          resourceID).append("_").append("OSD_AGENT_INSTALLATION_CACHE")
          .toString();
      ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName,
          Boolean.valueOf(true), 2);

      this.osdLogger.log(Level.INFO,
          "Agent Installation Cache updated true for resourceID : " + resourceID);
      populateDomainDetails(parsedJsonContent);
    }
    catch (Exception e) {
      this.osdLogger.log(Level.WARNING, "Caught exception in populateAgentAndComputerDetails()",
          e);
    }
  }

  public void populateDomainDetails(Hashtable<String, Object> parsedJsonContent) throws Exception
  {
    try {
      String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();

      if (!DomainHandler.getInstance().isDomainDetailsAvailableInDB(
          domainName, CustomerInfoUtil.getInstance().getDefaultCustomer())) {
        this.osdLogger.log(Level.INFO, "Domain details not available for domain : " + domainName);

        Properties prop = new Properties();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        prop.put("DOMAIN_NETBIOS_NAME", domainName);
        prop.put("CUSTOMER_ID", customerID);

        if ((parsedJsonContent.containsKey("AD_DOMAIN_NAME")) && 
            (parsedJsonContent.containsKey("DC_NAME")) && 
            (parsedJsonContent.containsKey("IS_DOMAIN")) && 
            (parsedJsonContent.containsKey("DOMAIN_GUID"))) {
          prop.put("AD_DOMAIN_NAME", parsedJsonContent.get("AD_DOMAIN_NAME"));
          prop.put("DC_NAME", parsedJsonContent.get("DC_NAME"));
          prop.put("IS_AD_DOMAIN", 
              Long.parseLong((String)parsedJsonContent.get("IS_DOMAIN")) == 1L ? "true" : "false");

          prop.put("GUID", parsedJsonContent.get("DOMAIN_GUID"));
        }

        Column dnameCol = Column.getColumn("Resource", "NAME");
        Criteria criteria = new Criteria(dnameCol, domainName, QueryConstants.EQUAL, false);

        Column typeCol = Column.getColumn("Resource", "RESOURCE_TYPE");
        criteria = criteria.and(new Criteria(typeCol, Integer.valueOf(5), QueryConstants.EQUAL));

        Criteria custCri = new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), 
            customerID, QueryConstants.EQUAL);
        criteria = criteria.and(custCri);

        Properties domainProps = null;

        DataObject resultDO = DomainHandler.getInstance().getDomainsDO(criteria);
        if (!resultDO.isEmpty()) {
          Row resRow = resultDO.getRow("Resource");
          Row mdRow = resultDO.getRow("ManagedDomain");
          Row configRow = resultDO.getRow("ManagedDomainConfig");

          domainProps = SoMADUtil.getInstance().constructManagedDomainProps(resRow, mdRow, 
              configRow);
        }
        addManagedDomainInfo(prop, domainProps);
      } else {
        this.osdLogger.log(Level.INFO, "Domain details already available for domain : " + domainName);
      }
    } catch (Exception e) {
      this.osdLogger.log(Level.WARNING, "Exception in populateDomainDetails() : ", e);
    }
  }

  private Properties addManagedDomainInfo(Properties prop, Properties domainProps)
      throws Exception
  {
    try
    {
      String domainName = (String)prop.get("DOMAIN_NETBIOS_NAME");
      Long customerId = (Long)prop.get("CUSTOMER_ID");

      Long domainResourceID = null;
      Boolean isADDomain = null;
      Boolean hasManagedComputers = null;
      boolean update = false;

      if (domainProps != null) {
        domainResourceID = (Long)domainProps.get("RESOURCE_ID");
        isADDomain = (Boolean)domainProps.get("IS_AD_DOMAIN");
        hasManagedComputers = (Boolean)domainProps.get("HAS_MANAGED_COMPUTERS");
      }

      if ((domainResourceID == null) || (isADDomain == null)) {
        this.osdLogger.log(
            Level.INFO,
            "Domain data is not available in DB, going to update domain details of domain :" + 
            domainName);

        if (domainResourceID == null) {
          this.osdLogger
              .log(
              Level.INFO,
              "Resource and ManagedDomain rows are not available in DB. Going to update both the tables");
        }

        if ((domainResourceID != null) && (isADDomain == null)) {
          this.osdLogger
              .log(
              Level.INFO,
              "Resource row is available in DB. ManagedDomain row is not available in DB. Going to update ManagedDomain table.");
        }

        update = true;
      }

      if ((hasManagedComputers != null) && 
        (hasManagedComputers.booleanValue() == Boolean.FALSE.booleanValue())) {
        update = true;
      }

      if (update) {
        Properties props = new Properties();
        props.setProperty("DOMAIN_NETBIOS_NAME", domainName);
        props.put("CUSTOMER_ID", customerId);
        props.setProperty("HAS_MANAGED_COMPUTERS", "false");

        if ((prop.containsKey("AD_DOMAIN_NAME")) && 
          (prop.containsKey("DC_NAME")) && 
          (prop.containsKey("IS_AD_DOMAIN")) && 
          (prop.containsKey("GUID"))) {
          props.setProperty("GUID", (String)prop.get("GUID"));
          props.setProperty("DC_NAME", (String)prop.get("DC_NAME"));
          props.setProperty("IS_AD_DOMAIN", (String)prop.get("IS_AD_DOMAIN"));
          props.setProperty("AD_DOMAIN_NAME", (String)prop.get("AD_DOMAIN_NAME"));
        }
        DomainHandler.getInstance().addOrUpdateManagedDomain(props);

        this.osdLogger.log(Level.INFO, "Added/Updated domain info for the domain :" + 
            domainName + " in DB successfully!");
      }

      return domainProps;
    }
    catch (SyMException e) {
      this.osdLogger.log(Level.WARNING, "Exception in addManagedDomainInfo() : ", e);
      throw e;
    }
  }

  private void addResourceComputerDetails(Long resourceID, Long resourceManufacturerID,
      Long resourceModelID) throws Exception
  {
    try {
      this.osdLogger.log(Level.INFO, "Inside addResourceComputerDetails ");

      DataObject imageComputerDetailsDO = SyMUtil
          .getPersistence()
          .get("OSDImageComputerMapping",
          new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), 
          resourceID, QueryConstants.EQUAL));

      if (imageComputerDetailsDO.isEmpty()) {
        imageComputerDetailsDO = SyMUtil.getPersistence().constructDataObject();
        Row imageComputerDetailsRow = new Row("OSDImageComputerMapping");
        imageComputerDetailsRow.set("OSD_RESOURCE_ID", resourceID);
        imageComputerDetailsRow.set("MANUFACTURER_ID", resourceManufacturerID);
        imageComputerDetailsRow.set("MODEL_ID", resourceModelID);

        imageComputerDetailsDO.addRow(imageComputerDetailsRow);
        SyMUtil.getPersistence().add(imageComputerDetailsDO);
      } else {
        Row imageComputerDetailsRow = imageComputerDetailsDO
            .getFirstRow("OSDImageComputerMapping");
        imageComputerDetailsRow.set("MANUFACTURER_ID", resourceManufacturerID);
        imageComputerDetailsRow.set("MODEL_ID", resourceModelID);
        imageComputerDetailsDO.updateRow(imageComputerDetailsRow);
        SyMUtil.getPersistence().update(imageComputerDetailsDO);
      }
    } catch (Exception ex) {
      this.osdLogger.log(Level.WARNING, "Exception in addResourceComputerDetails() : ", ex);
    }
  }

    /*
     * Turns progress and status reports from OSD agents into ImageInProgress, DeploymentInProgress,
     * ImageDetails and DeploymentDetails rows, and keeps the related cache entries in step.
     */

    private Long getResourceIDFromJSON(Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            parsedJsonContent = validateResourceJSON(parsedJsonContent);
            // A new OSD resource is registered when OSD_RESOURCE_ID is absent, or when it is -1
            // and a BRANCH_OFFICE_ID is present (offline imaging). Any other value is returned as
            // the existing resource ID. The cast expects the stored value to be a Long.
            if (!parsedJsonContent.containsKey("OSD_RESOURCE_ID") || (parsedJsonContent.containsKey("OSD_RESOURCE_ID") && (((Long) parsedJsonContent.get("OSD_RESOURCE_ID")).longValue() == -1l && parsedJsonContent.containsKey("BRANCH_OFFICE_ID")))) { //for offline imaging
                // Both name keys must be present before registration. A missing key and an empty
                // value fail with different messages, so logs can tell them apart.
                if (!parsedJsonContent.containsKey("COMPUTER_NAME") || !parsedJsonContent.containsKey("COMPUTER_DOMAIN_NAME")) {
                    throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is null..");
                }
                String computerName = parsedJsonContent.get("COMPUTER_NAME").toString();
                String domainName = parsedJsonContent.get("COMPUTER_DOMAIN_NAME").toString();
                // The branch office ID is parsed from its string form, so a numeric string and a
                // Long are both accepted.
                Long remoteOfficeID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());
                if (!computerName.isEmpty() && !domainName.isEmpty()) {
                    // The fourth argument is always passed as 0, and the customer comes from the
                    // current request context rather than from the JSON.
                    return OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 0, CustomerInfoUtil.getInstance().getCustomerId()); //machine is registered here
                } else {
                    osdLogger.log(Level.INFO, "Computer Name : {0} and Domain Name : {1}", new Object[]{computerName, domainName});
                    throw new Exception("Cannot fetch ResourceID as either Computer Name or Domain Name is empty..");
                }
            }
            return Long.valueOf(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in getResourceIDFromJSON()", exp);
            throw exp;
        }
    }

    /**
     * Mutates the given table in place and returns that same instance, so the caller's reference
     * and the return value are interchangeable.
     */
    private Hashtable<String, Object> validateResourceJSON(Hashtable<String, Object> resourceJSON) throws Exception {
        try {
            if (resourceJSON.get("OSD_RESOURCE_ID") == null) {
                resourceJSON.remove("OSD_RESOURCE_ID");
            }
            if (resourceJSON.get("COMPUTER_NAME") == null) {
                resourceJSON.remove("COMPUTER_NAME");
            }
            if (resourceJSON.get("COMPUTER_DOMAIN_NAME") == null) {
                resourceJSON.remove("COMPUTER_DOMAIN_NAME");
            }
            if (resourceJSON.get("MAC_ADDRESS") == null) {
                resourceJSON.remove("MAC_ADDRESS");
            }
            if ((resourceJSON.containsKey("BRANCH_OFFICE_ID") && resourceJSON.get("BRANCH_OFFICE_ID") == null)) {
                resourceJSON.remove("BRANCH_OFFICE_ID");
            }
            return resourceJSON;
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in validateResourceJSON()", exp);
            throw exp;
        }
    }

    //cache update done here
    public void processPartitionDetailsJSON(Long osdResourceID, String incomingJSON) throws Exception {
        try {
            // The whole partition-details table is one cache entry. It is read, modified and
            // written back, so only the entry for this resource changes. A repeat report for the
            // same resource replaces the earlier JSON.
            Object partitionDetailsCacheHash = ApiFactoryProvider.getCacheAccessAPI().getCache("PARTITION_DETAILS_HASHTABLE_CACHE", 2);
            Hashtable<Long, String> partitionDetailsHashtable = (partitionDetailsCacheHash != null ? (Hashtable) partitionDetailsCacheHash : new Hashtable<Long, String>());
            partitionDetailsHashtable.put(osdResourceID, incomingJSON);
            ApiFactoryProvider.getCacheAccessAPI().putCache("PARTITION_DETAILS_HASHTABLE_CACHE", (Hashtable) partitionDetailsHashtable, 2);
            osdLogger.log(Level.INFO, "Updated Hashtable in Cache with the received JSON for resourceID : " + osdResourceID);

            // The per-resource flag key is the resource ID followed by a suffix. For example,
            // resource 42 gives "42_PARTITION_DETAILS_CACHE". It is written after the table, so a
            // reader that sees the flag as true can already find the JSON in the table.
            String partitionDetailsCacheName = new StringBuilder().append(osdResourceID).append("_").append("PARTITION_DETAILS_CACHE").toString();
            ApiFactoryProvider.getCacheAccessAPI().putCache(partitionDetailsCacheName, Boolean.valueOf(true), 2);
            osdLogger.log(Level.INFO, "Updated Partition details Cache as true for resourceID : " + osdResourceID);
        } catch (NumberFormatException exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processPartitionDetailsJSON()", exp);
        }
    }

    public void processInProgressDetails(Hashtable<String, Object> inProgressHash) {
        try {
            // CODE 4 means image creation and CODE 5 means deployment. Any other code is ignored.
            // Parse errors and handler errors are logged and not rethrown, so the caller never
            // sees them.
            Integer inProgressType = Integer.valueOf(inProgressHash.get("CODE").toString());
            if (inProgressType.intValue() == 4) {
                processImageCreationInProgressJSON(inProgressHash);
            } else if (inProgressType.intValue() == 5) {
                processDeploymentInProgressJSON(inProgressHash);
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processInProgressDetails", exp);
        }
    }

    public void processImageCreationInProgressJSON(Hashtable<String, Object> imageInProgressHash) throws Exception {
        try {
            // Create rows for the image if they are missing
            Long overallImageSize = Long.valueOf(imageInProgressHash.get("IMAGE_SIZE").toString());
            Long overallCompletedSize = Long.valueOf(imageInProgressHash.get("COMPLETED_SIZE").toString());
            Float overallCompletedPercent = Float.valueOf(imageInProgressHash.get("COMPLETED_PERCENT").toString());
            String overallEstimatedTime = imageInProgressHash.get("ESTIMATED_TIME").toString();
            String overallSpeed = imageInProgressHash.get("SPEED").toString();
            Long imageID = Long.valueOf(imageInProgressHash.get("IMAGE_ID").toString());

            //for offline image creation
            if (imageID.longValue() == -1l) {
                // An image ID of -1 comes from offline image creation. It is resolved to a real
                // image ID before any row is read or written.
                imageID = getOfflineImageID(imageInProgressHash);
            }

            //Update in progress DO
            Criteria imageCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            // Rows are matched on both image and progress type, so progress of one type never
            // overwrites rows of another type for the same image.
            Criteria inProgressCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"), imageInProgressHash.get("CODE"), QueryConstants.EQUAL));
            DataObject inProgressDO = SyMUtil.getPersistence().get("ImageInProgress", inProgressCriteria);
            if (!inProgressDO.isEmpty()) {
                Criteria partitionCriteria;
                //Update overall
                Row imageInProgressRow = inProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), Integer.valueOf(-1), QueryConstants.EQUAL));
                imageInProgressRow.set("IMAGE_SIZE", overallImageSize);
                imageInProgressRow.set("COMPLETED_SIZE", overallCompletedSize);
                imageInProgressRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                imageInProgressRow.set("ESTIMATED_TIME", overallEstimatedTime);
                imageInProgressRow.set("SPEED", overallSpeed);
                inProgressDO.updateRow(imageInProgressRow);

                //Update partitionwise
                ArrayList<Hashtable<String, Object>> partitionDetails = (ArrayList) imageInProgressHash.get("PARTITION_COMPLETION");
                for (Hashtable<String, Object> eachPartitionDetailHash : partitionDetails) {
                    Long partitionID = Long.valueOf(eachPartitionDetailHash.get("PARTITION_ID").toString());
                    Long partitionImageSize = Long.valueOf(eachPartitionDetailHash.get("IMAGE_SIZE").toString());
                    Long partitionCompletedSize = Long.valueOf(eachPartitionDetailHash.get("COMPLETED_SIZE").toString());
                    Float partitionCompletedPercent = Float.valueOf(eachPartitionDetailHash.get("COMPLETED_PERCENT").toString());
                    String partitionEstimatedTime = eachPartitionDetailHash.get("ESTIMATED_TIME").toString();
                    String partitionSpeed = eachPartitionDetailHash.get("SPEED").toString();

                    //partition ID unknown to the agent, look it up by drive name and letter
                    if (partitionID.longValue() == -1l) {
                        partitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                        partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), eachPartitionDetailHash.get("DRIVE_NAME"), QueryConstants.EQUAL));
                        partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), eachPartitionDetailHash.get("DRIVE_LETTER"), QueryConstants.EQUAL));
                        partitionID = (Long) OSDImagingUtil.getInstance().getImagePartitionDO(partitionCriteria).getFirstValue("ImagePartitions", "PARTITION_ID");
                    }

                    imageInProgressRow = inProgressDO.getRow("ImageInProgress", new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
                    imageInProgressRow.set("IMAGE_SIZE", partitionImageSize);
                    imageInProgressRow.set("COMPLETED_SIZE", partitionCompletedSize);
                    imageInProgressRow.set("COMPLETED_PERCENT", partitionCompletedPercent);
                    imageInProgressRow.set("ESTIMATED_TIME", partitionEstimatedTime);
                    imageInProgressRow.set("SPEED", partitionSpeed);
                    inProgressDO.updateRow(imageInProgressRow);
                }
                // All row changes are collected in the DataObject first and then persisted in one
                // update call.
                SyMUtil.getPersistence().update(inProgressDO);
            } else {
                // The first report for this image and type creates the overall row and one row per
                // reported partition. Later reports take the update branch above.
                Row imageInProgressRow = new Row("ImageInProgress");
                imageInProgressRow.set("IMAGE_ID", imageID);
                imageInProgressRow.set("INPROGRESS_TYPE", imageInProgressHash.get("CODE"));
                imageInProgressRow.set("PARTITION_ID", -1);
                imageInProgressRow.set("IMAGE_SIZE", overallImageSize);
                imageInProgressRow.set("COMPLETED_SIZE", overallCompletedSize);
                imageInProgressRow.set("COMPLETED_PERCENT", overallCompletedPercent);
                imageInProgressRow.set("ESTIMATED_TIME", overallEstimatedTime);
                imageInProgressRow.set("SPEED", overallSpeed);
                inProgressDO.addRow(imageInProgressRow);
                ArrayList<Hashtable<String, Object>> partitionDetails = (ArrayList) imageInProgressHash.get("PARTITION_COMPLETION");
                for (Hashtable<String, Object> eachPartitionDetailHash : partitionDetails) {
                    Long partitionID = Long.valueOf(eachPartitionDetailHash.get("PARTITION_ID").toString());
                    Long partitionImageSize = Long.valueOf(eachPartitionDetailHash.get("IMAGE_SIZE").toString());
                    Long partitionCompletedSize = Long.valueOf(eachPartitionDetailHash.get("COMPLETED_SIZE").toString());
                    Float partitionCompletedPercent = Float.valueOf(eachPartitionDetailHash.get("COMPLETED_PERCENT").toString());
                    String partitionEstimatedTime = eachPartitionDetailHash.get("ESTIMATED_TIME").toString();
                    String partitionSpeed = eachPartitionDetailHash.get("SPEED").toString();

                    imageInProgressRow = new Row("ImageInProgress");
                    imageInProgressRow.set("IMAGE_ID", imageID);
                    // Partition IDs are stored here as the agent sent them.
                    imageInProgressRow.set("PARTITION_ID", partitionID);
                    imageInProgressRow.set("INPROGRESS_TYPE", imageInProgressHash.get("CODE"));
                    imageInProgressRow.set("IMAGE_SIZE", partitionImageSize);
                    imageInProgressRow.set("COMPLETED_SIZE", partitionCompletedSize);
                    imageInProgressRow.set("COMPLETED_PERCENT", partitionCompletedPercent);
                    imageInProgressRow.set("ESTIMATED_TIME", partitionEstimatedTime);
                    imageInProgressRow.set("SPEED", partitionSpeed);
                    inProgressDO.addRow(imageInProgressRow);
                }
                // New rows are persisted with add, because update is only used when rows already
                // exist.
                SyMUtil.getPersistence().add(inProgressDO);
            }
            // get imageDO for updating status, last updated time and created time
            DataObject imageDO = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), Long.valueOf(imageID.longValue()), QueryConstants.EQUAL));
            Row imageDetaiRow = imageDO.getFirstRow("ImageDetails");
            int imgStatus = ((Integer) imageDetaiRow.get("IMAGE_STATUS")).intValue();
            // LAST_UPDATED_TIME is refreshed on every progress report, whatever the current status
            // is.
            imageDetaiRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

            // Progress is received from agent indicating image creation is still in progress, so change status to inprogress
            if (imgStatus == -1 || imgStatus == 0
                    || imgStatus == 3
                    || imgStatus == 8
                    || imgStatus == 9) {
                imageDetaiRow.set("IMAGE_STATUS", Integer.valueOf(2));
                imageDetaiRow.set("IMAGE_CREATED_TIME", -1);
                imageDetaiRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));
                // REMARKS holds the localized text, and REMARKS_EN holds the same message in
                // English.
                imageDetaiRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]),null));
            }

            imageDO.updateRow(imageDetaiRow);
            SyMUtil.getPersistence().update(imageDO);
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processImageCreationInProgressJSON", exp);
        }
    }

    public void processDeploymentInProgressJSON(Hashtable<String, Object> deploymentInProgressHash) throws Exception {
        try {
            Long overallImageSize = Long.valueOf(deploymentInProgressHash.get("IMAGE_SIZE").toString());
            Long overallCompletedSize = Long.valueOf(deploymentInProgressHash.get("COMPLETED_SIZE").toString());
            Float overallCompletedPercent = Float.valueOf(deploymentInProgressHash.get("COMPLETED_PERCENT").toString());
            String overallEstimatedTime = deploymentInProgressHash.get("ESTIMATED_TIME").toString();
            String overallSpeed = deploymentInProgressHash.get("SPEED").toString();
            String macAddress = deploymentInProgressHash.get("MAC_ADDRESS").toString();
            // Service tag and disk serial are not sent in progress reports, so the machine is
            // looked up by MAC address alone.
            String serviceTag = null;
            String diskDriveSerialNumber = null;

            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            Long timestamp = Long.valueOf(deploymentInProgressHash.get("TIMESTAMP").toString());
            // DEPLOYMENT_ID is optional. When it is absent, -1 is passed, and the deployment is
            // found by machine and timestamp.
            Long deploymentId = -1l;
            if (deploymentInProgressHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(deploymentInProgressHash.get("DEPLOYMENT_ID").toString());
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            Long deploymentID = (Long) deploymentRow.get("DEPLOYMENT_ID");

            //Update in progress DO
            DataObject inProgressDO = SyMUtil.getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));

            //Update overall
            Row deploymentInProgressRow = inProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), Integer.valueOf(-1), QueryConstants.EQUAL));
            deploymentInProgressRow.set("TOTAL_SIZE", overallImageSize);
            deploymentInProgressRow.set("COMPLETED_SIZE", overallCompletedSize);
            deploymentInProgressRow.set("COMPLETED_PERCENT", overallCompletedPercent);
            deploymentInProgressRow.set("ESTIMATED_TIME", overallEstimatedTime);
            deploymentInProgressRow.set("SPEED", overallSpeed);
            inProgressDO.updateRow(deploymentInProgressRow);

            //Update partitionwise
            ArrayList<Hashtable<String, Object>> partitionDetails = (ArrayList) deploymentInProgressHash.get("PARTITION_COMPLETION");
            for (Hashtable<String, Object> eachPartitionDetailHash : partitionDetails) {
                Long partitionID = Long.valueOf(eachPartitionDetailHash.get("PARTITION_ID").toString());
                Long partitionImageSize = Long.valueOf(eachPartitionDetailHash.get("IMAGE_SIZE").toString());
                Long partitionCompletedSize = Long.valueOf(eachPartitionDetailHash.get("COMPLETED_SIZE").toString());
                Float partitionCompletedPercent = Float.valueOf(eachPartitionDetailHash.get("COMPLETED_PERCENT").toString());
                String partitionEstimatedTime = eachPartitionDetailHash.get("ESTIMATED_TIME").toString();
                String partitionSpeed = eachPartitionDetailHash.get("SPEED").toString();

                deploymentInProgressRow = inProgressDO.getRow("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
                deploymentInProgressRow.set("TOTAL_SIZE", partitionImageSize);
                deploymentInProgressRow.set("COMPLETED_SIZE", partitionCompletedSize);
                deploymentInProgressRow.set("COMPLETED_PERCENT", partitionCompletedPercent);
                deploymentInProgressRow.set("ESTIMATED_TIME", partitionEstimatedTime);
                deploymentInProgressRow.set("SPEED", partitionSpeed);
                inProgressDO.updateRow(deploymentInProgressRow);
            }
            SyMUtil.getPersistence().update(inProgressDO);
            // Current deployment targets are refreshed from the deployment row as it was read,
            // before its status is changed below.
            OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            int imgStatus = ((Integer) deploymentRow.get("DEPLOYMENT_STATUS")).intValue();
            int isManualComputerNameAssigned = Integer.parseInt( deploymentInProgressHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
            // This cache entry is a set of deployment IDs. Each ID waits for its first progress
            // report after a manual computer name was assigned. On that report, the ID is removed
            // from the set, the remark is reset to "in progress", and the set is written back.
            HashSet key = (HashSet) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
            if(isManualComputerNameAssigned == 1 && key!=null && key.contains(deploymentID)) {
                    key.remove(deploymentID);
                    deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                    deploymentDO.updateRow(deploymentRow);
                    SyMUtil.getPersistence().update(deploymentDO);
                    ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key, 2);
            }
            // Deployments already at status 2, 5 or 0 keep their status. Any other status is moved
            // to 2 (in progress) and persisted.
            if (imgStatus != 2 && imgStatus != 5 && imgStatus != 0) { //mark the deployment as in progress
                deploymentRow.set("DEPLOYMENT_STATUS", 2);
    			if(isManualComputerNameAssigned == 1 && key!=null && key.contains(deploymentID)) {
    				key.remove(deploymentID);
    				deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
    			}
                // The set is written back even when nothing was removed from it.
                ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key, 2);
                deploymentDO.updateRow(deploymentRow);
                SyMUtil.getPersistence().update(deploymentDO);
            } else if (deploymentID.longValue() != -1) {//check if deployment ended and if yes, send stop..
                if (OSDDeploymentUtil.getInstance().isDeploymentEnded(deploymentID)) {
                    osdLogger.log(Level.INFO, " deployment ended - send stop signal");
                    OSDDeploymentUtil.getInstance().stopDeploymentReq(deploymentID);
                    OSDMETrackUtil.getInstance().invokeDeploymentStopMETrackListener("DEPLOYMENT_RECONNECT_STOP");
                }
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processDeploymentInProgressJSON", exp);
        }
    }

    public void processImageStatusJSON(Hashtable<String, Object> imageStatusHash) throws Exception {
        try {
            // Dispatches on the same CODE values as processInProgressDetails: 4 for image creation
            // and 5 for deployment. Other codes are ignored, and exceptions are logged rather than
            // rethrown.
            int incomingCode = Integer.parseInt(imageStatusHash.get("CODE").toString());
            if (incomingCode == 4) {
                processImageCreationStatusJSON(imageStatusHash);
            } else if (incomingCode == 5) {
                processDeploymentStatusJSON(imageStatusHash);
            }
        } catch (Exception exp) {
            osdLogger.log(Level.WARNING, "Caught exception in processImageStatusJSON", exp);
        }
    }

	public void processSDDownloadDetailsJSON(Hashtable<String, Object> downloadStatusHash) {
		// FILE_TYPE 1 routes to image download handling and 2 to media. Any other value is ignored
		// without logging. A missing key throws before either branch is reached.
		if (Integer.valueOf(downloadStatusHash.get("FILE_TYPE").toString()) == 1) {
			processImageDownloadStatusJSON(downloadStatusHash);
		} else if (Integer.valueOf(downloadStatusHash.get("FILE_TYPE").toString()) == 2) {
			processMediaDownloadStatusJSON(downloadStatusHash);
		}
	}

	/**
	 * Applies one agent status report to the ImageDetails row and its ImageInProgress rows. STATUS
	 * 1 = started, 2 = completed, 3 = stopped, 4 = paused, 5 = resumed; other values only refresh
	 * LAST_UPDATED_TIME. Failures are logged and swallowed, so callers never see an exception from
	 * this method.
	 */
	public void processImageCreationStatusJSON(Hashtable<String, Object> imageCreationStatusHash) throws Exception {
		try {
			DataObject offlineImageDo = null;
			int imageStatus = Integer.parseInt(imageCreationStatusHash.get("STATUS").toString());
			Long remoteOfficeID = Long.parseLong(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			Long imageID = Long.valueOf(imageCreationStatusHash.get("IMAGE_ID").toString());
			// An IMAGE_ID of -1 means the report carries no server-side image ID. For a start
			// report (status 1) the image rows are created here. For later reports the ID is
			// looked up from the earlier offline record.
			if (imageID == -1L) {
				if (imageStatus == 1) {
					offlineImageDo = this.populateOfflineImageCreation(imageCreationStatusHash);
					// The ID is read back from the data object after it was added, so it holds the
					// value assigned on persist rather than anything sent in the report.
					imageID = (Long) offlineImageDo.getFirstValue("ImageDetails", "IMAGE_ID");
				} else {
					imageID = this.getOfflineImageID(imageCreationStatusHash);
				}
			}
			DataObject imageDO = OSDImagingUtil.getInstance()
					.getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
			Row imageRow = imageDO.getFirstRow("ImageDetails");
			// In-progress rows are keyed by image and by the report's CODE, so progress rows of a
			// different in-progress type for the same image are neither read nor touched.
			Criteria inProgressCriteria = new Criteria(Column.getColumn("ImageInProgress", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
			inProgressCriteria = inProgressCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "INPROGRESS_TYPE"),
					imageCreationStatusHash.get("CODE"), QueryConstants.EQUAL));
			DataObject inProgressDO = SyMUtil.getPersistence().get("ImageInProgress", inProgressCriteria);
			if (imageStatus == 1) {
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("IS_GPT_EFI_AVAILABLE", Integer.parseInt(imageCreationStatusHash.get("IS_GPT_EFI_AVAILABLE").toString()) == 1);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]), null));
				imageRow.set("IS_IMAGE_AVAILABLE", true);
				// Progress rows are only created when none exist for this image and CODE. A
				// repeated start report, or one for an offline image whose rows were just added
				// with the same type, does not add duplicates.
				if (inProgressDO.isEmpty()) {
					DataObject partitionDO = SyMUtil.getPersistence().get("ImagePartitions",
							new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
					Iterator partitions = partitionDO.getRows("ImagePartitions");
					Long overallImageSize = 0L;
					while (partitions.hasNext()) {
						Row partitionRow = (Row) partitions.next();
						Row partitionInProgressRow = new Row("ImageInProgress");
						partitionInProgressRow.set("IMAGE_ID", imageID);
						partitionInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
						partitionInProgressRow.set("INPROGRESS_TYPE", imageCreationStatusHash.get("CODE"));
						partitionInProgressRow.set("IMAGE_SIZE", partitionRow.get("PARTITION_USED_SPACE"));
						partitionInProgressRow.set("COMPLETED_SIZE", 0);
						partitionInProgressRow.set("COMPLETED_PERCENT", 0.0F);
						partitionInProgressRow.set("ESTIMATED_TIME", 0);
						partitionInProgressRow.set("SPEED", 0);
						inProgressDO.addRow(partitionInProgressRow);
						// The cast assumes PARTITION_USED_SPACE is stored as a Long; a null value
						// would fail on unboxing.
						overallImageSize += (Long) partitionRow.get("PARTITION_USED_SPACE");
					}
					Row overallRow = new Row("ImageInProgress");
					overallRow.set("IMAGE_ID", imageID);
					overallRow.set("INPROGRESS_TYPE", imageCreationStatusHash.get("CODE"));
					// PARTITION_ID -1 marks the whole-image row. Its IMAGE_SIZE is the sum of used
					// space, e.g. partitions using 20 and 30 give 50.
					overallRow.set("PARTITION_ID", -1);
					overallRow.set("IMAGE_SIZE", overallImageSize);
					overallRow.set("COMPLETED_SIZE", 0);
					overallRow.set("COMPLETED_PERCENT", 0.0F);
					overallRow.set("ESTIMATED_TIME", 0);
					overallRow.set("SPEED", 0);
					inProgressDO.addRow(overallRow);
					SyMUtil.getPersistence().add(inProgressDO);
				}
				// Only IMAGE_TYPE 2 images get their details sent to the client. offlineImageDo is
				// null here when the report already carried an image ID.
				if (Integer.parseInt(imageRow.get("IMAGE_TYPE").toString()) == 2) {
					Hashtable clientHash = new ImagingService().getClientDetailsForImage(imageDO);
					Long clientID = Long.parseLong(clientHash.get("CLIENT_ID").toString());
					String clientType = clientHash.get("OSD").toString();
					this.sendOfflineImageDetailsJSON(imageID, clientID, clientType, offlineImageDo);
				}
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(),
						imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "STARTED", null);
				List<Long> imageIDs = new ArrayList<Long>();
				imageIDs.add(imageID);
				// Registers the image with the event timeout scheduler, using 1 as the event type
				// passed along.
				OSDUtil.getInstance().invokeEventTimeoutScheduler(imageIDs, 1);
			} else if (imageStatus == 2) {
				imageRow.set("IMAGE_STATUS", 1);
				imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
				imageRow.set("IMAGE_SIZE", imageCreationStatusHash.get("FILE_SIZE"));
				imageRow.set("AVERAGE_SPEED", imageCreationStatusHash.get("AVG_SPEED"));
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATED_SUCCESSFULLY", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATED_SUCCESSFULLY", new Object[0]), null));
				imageRow.set("IS_IMAGE_AVAILABLE", true);
				if (!inProgressDO.isEmpty()) {
					Iterator inProgressRows = inProgressDO.getRows("ImageInProgress");
					while (inProgressRows.hasNext()) {
						Row inProgressRow = (Row) inProgressRows.next();
						// On completion every progress row, including the -1 overall row, is
						// forced to its full size and 100 percent, whatever the last reported
						// progress was.
						inProgressRow.set("COMPLETED_SIZE", inProgressRow.get("IMAGE_SIZE"));
						inProgressRow.set("COMPLETED_PERCENT", 100.0F);
						inProgressRow.set("ESTIMATED_TIME", 0);
						inProgressDO.updateRow(inProgressRow);
					}
					SyMUtil.getPersistence().update(inProgressDO);
				}
				int imageType = Integer.parseInt(imageRow.get("IMAGE_TYPE").toString());
				// DISK_NUMBER and RECREATE_TYPE must be present on the image row; a null value
				// would fail in parseInt and abort the rest of the completion handling.
				this.addImageOffsetDetails(imageID, imageCreationStatusHash, Integer.parseInt(imageRow.get("DISK_NUMBER").toString()), imageType);
				this.mapReCreatedImage(imageID, Integer.parseInt(imageRow.get("RECREATE_TYPE").toString()));
				String imageTypeStr = (imageType == 1) ? "Online" : "Offline";
				Row osdResourceRow = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"),
						imageRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL)).getFirstRow("OSDResource");
				String i18nKey = "osd.imgLib.imaging.IMAGE_COMPLETED_EVENT";
				// Event arguments are joined with "@@@", e.g. "Offline@@@PC1@@@CORP@@@Win10Base".
				// A value containing "@@@" would shift the split arguments.
				Object i18nArgs = imageTypeStr + "@@@" + osdResourceRow.get("COMPUTER_NAME").toString() + "@@@" + osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString() + "@@@" + imageRow.get("IMAGE_NAME").toString();
				DCEventLogUtil.getInstance().addEvent(10002, imageRow.get("IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				// Imaging logs are removed only after the completion event is recorded.
				OSDImagingUtil.getInstance().deleteImagingLogs(Long.parseLong(imageRow.get("OSD_RESOURCE_ID").toString()));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "COMPLETED", null);
				Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
				ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_PROPERTIES");
				// Only the first disk entry is used, and within it the first key of the hashtable.
				// With several keys, which one comes first depends on hashing order, not on the
				// agent's order.
				Hashtable<String, Object> disksProperty = diskProperties.get(0);
				Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
				String agentInstallType = osdResourceRow.get("AGENT_INSTALL_TYPE").toString();
				DataObject shrinkDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
				// The image counts as shrunk when any shrink-partition rows exist for it.
				boolean shrunkStatus = !shrinkDO.isEmpty() ? true : false;
				OSDMETrackUtil.getInstance().invokeImageCreationSuccessMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long) imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString(), diskProperty.get("BIOS_MODE").toString(), OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), remoteOfficeID, agentInstallType, shrunkStatus);
			} else if (imageStatus == 3) {
				imageRow.set("IMAGE_STATUS", 5);
				imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_STOPPED", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_STOPPED", new Object[0]), null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "STOPPED", null);
				// A stopped creation removes the image from the share; the ImageDetails row itself
				// is kept with status 5.
				OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
			} else if (imageStatus == 4) {
				imageRow.set("IMAGE_STATUS", 4);
				imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_PAUSED", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_PAUSED", new Object[0]), null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "PAUSED", null);
			} else if (imageStatus == 5) {
				// Resume reuses the in-progress status and remarks of a start but does not touch
				// progress rows or re-register the timeout scheduler.
				imageRow.set("IMAGE_STATUS", 2);
				imageRow.set("REMARKS", I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]));
				imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.imgLib.imaging.IMAGE_CREATION_INPROGRESS", new Object[0]), null));
				OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), imageCreationStatusHash.get("COMPUTER_NAME").toString(), System.currentTimeMillis(), "RESUMED", null);
			}
			// Runs for every status, so even an unrecognised status still updates the timestamp
			// and persists the row.
			imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			imageDO.updateRow(imageRow);
			SyMUtil.getPersistence().update(imageDO);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processImageCreationStatusJSON", e);
		}
	}

	/**
	 * Creates a new offline image from an agent report: the OSD resource, image details, imaging
	 * attributes, partitions, progress rows and client ID, all stored in one add. Failures are
	 * logged and rethrown, so the caller's handler logs them a second time.
	 */
	public DataObject populateOfflineImageCreation(Hashtable<String, Object> imageCreationStatusHash) throws Exception {
		try {
			DataObject imageDO = SyMUtil.getPersistence().constructDataObject();
			String computerName = imageCreationStatusHash.get("COMPUTER_NAME").toString();
			String domainName = imageCreationStatusHash.get("COMPUTER_DOMAIN_NAME").toString();
			Long remoteOfficeID = Long.valueOf(imageCreationStatusHash.get("BRANCH_OFFICE_ID").toString());
			// The resource is added with type 1 before the image rows are built. If a later step
			// fails, that resource is not rolled back by this method.
			Long resID = OSDUtil.getInstance().addOSDResource(computerName, domainName, remoteOfficeID, 1, CustomerInfoUtil.getInstance().getCustomerId());
			Row resRow = OSDUtil.getInstance().getOSDResourceDO(resID).getFirstRow("OSDResource");
			ArrayList<Hashtable<String, Object>> diskArray = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_INFO");
			ArrayList<Hashtable<String, Object>> diskProperties = (ArrayList<Hashtable<String, Object>>) imageCreationStatusHash.get("DISK_PROPERTIES");
			Hashtable<String, Object> diskObject = diskArray.get(0);
			// The disk number is the first key of the first DISK_INFO entry. The same string key
			// selects both the disk properties and the partition list below.
			String physicalDiskString = diskObject.keys().nextElement();
			int physicalDisk = Integer.parseInt(physicalDiskString);
			Hashtable<String, Object> disksProperty = diskProperties.get(0);
			Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(physicalDiskString);
			Row imageDetailsRow = new Row("ImageDetails");
			imageDetailsRow.set("OSD_RESOURCE_ID", resID);
			imageDetailsRow.set("IMAGE_NAME", imageCreationStatusHash.get("IMAGE_NAME"));
			imageDetailsRow.set("IMAGE_TYPE", 2);
			imageDetailsRow.set("IMAGE_CREATED_BY", imageCreationStatusHash.get("USER_NAME"));
			imageDetailsRow.set("TIMESTAMP", imageCreationStatusHash.get("TIMESTAMP"));
			imageDetailsRow.set("IMAGE_INITIATED_TIME", System.currentTimeMillis());
			imageDetailsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
			imageDetailsRow.set("IMAGE_LOCATION_ID", imageCreationStatusHash.get("SHARE_REPOSITORY_ID"));
			imageDetailsRow.set("CAPTURED_OS", resRow.get("OS_NAME"));
			imageDetailsRow.set("IS_IMAGE_AVAILABLE", true);
			imageDetailsRow.set("DISK_NUMBER", physicalDisk);
			imageDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
			imageDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
			imageDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
			imageDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
			imageDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
			imageDetailsRow.set("IS_GPT_EFI_AVAILABLE", Integer.parseInt(imageCreationStatusHash.get("IS_GPT_EFI_AVAILABLE").toString()) == 1);
			imageDetailsRow.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
			imageDO.addRow(imageDetailsRow);
			// A 32-character alphanumeric code is generated for every image and stored as
			// ENCRYPTION_KEY, even when encryption is disabled.
			String generateCode = OSDUtil.getInstance().generateRandomCode("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890", 32);
			String isImageEncryptionEnable = OSDUtil.getInstance().getOSDParameter("ENABLE_IMAGE_ENCRYPTION");
			Row imagingAttributesRow = new Row("OSImagingAttributes");
			imagingAttributesRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
			imagingAttributesRow.set("COMPRESSION_TYPE", imageCreationStatusHash.get("COMPRESSION_LEVEL"));
			imagingAttributesRow.set("MEMORY_USAGE_LEVEL", imageCreationStatusHash.get("MEMORY_USAGE_LEVEL"));
			// Boolean.parseBoolean returns false for null or any text other than "true", so an
			// unset parameter means unencrypted.
			imagingAttributesRow.set("IS_ENCRYPTED", Boolean.parseBoolean(isImageEncryptionEnable));
			imagingAttributesRow.set("ENCRYPTION_LIB", 0);
			imagingAttributesRow.set("ENCRYPTION_KEY", generateCode);
			imageDO.addRow(imagingAttributesRow);
			// Integer.toString(physicalDisk) gives back the parsed key, except that forms such as
			// "01" would not match.
			ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>) diskObject.get(Integer.toString(physicalDisk));
			Long overallImageSize = 0L;
			for (Hashtable<String, Object> partitionHash : partitionArray) {
				Row partitionRow = new Row("ImagePartitions");
				partitionRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
				partitionRow.set("PARTITION_NAME", partitionHash.get("DRIVE_NAME"));
				partitionRow.set("PARTITION_LETTER", partitionHash.get("DRIVE_LETTER"));
				partitionRow.set("PARTITION_FILE_TYPE", partitionHash.get("FILE_SYSTEM"));
				partitionRow.set("PARTITION_CAPACITY", partitionHash.get("TOTAL_SIZE"));
				partitionRow.set("PARTITION_USED_SPACE", partitionHash.get("USED_SPACE"));
				int osPartition = Integer.parseInt(partitionHash.get("IS_OSAVAILABLE").toString());
				partitionRow.set("PARTITION_TYPE", osPartition);
				int isPartitionEncrypted = Integer.parseInt(partitionHash.get("ENCRYPTION_STATUS").toString());
				partitionRow.set("IS_ENCRYPTED", isPartitionEncrypted == 1);
				partitionRow.set("PARTITION_START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
				partitionRow.set("PARTITION_END_OFFSET", partitionHash.get("IMAGE_PART_END_OFFSET"));
				imageDO.addRow(partitionRow);
				Row partitionInProgressRow = new Row("ImageInProgress");
				partitionInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
				partitionInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
				// Offline creation always uses in-progress type 4, which the status handler later
				// matches through the report's CODE.
				partitionInProgressRow.set("INPROGRESS_TYPE", 4);
				partitionInProgressRow.set("IMAGE_SIZE", partitionHash.get("USED_SPACE"));
				partitionInProgressRow.set("COMPLETED_SIZE", 0);
				partitionInProgressRow.set("COMPLETED_PERCENT", 0.0F);
				partitionInProgressRow.set("ESTIMATED_TIME", 0);
				partitionInProgressRow.set("SPEED", 0);
				imageDO.addRow(partitionInProgressRow);
				// USED_SPACE is parsed from text here, while the row stores the raw value; both
				// must describe the same number for the overall size to match the partition sizes.
				overallImageSize += Long.valueOf(partitionHash.get("USED_SPACE").toString());
			}
			Row overallInProgressRow = new Row("ImageInProgress");
			overallInProgressRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
			overallInProgressRow.set("INPROGRESS_TYPE", 4);
			overallInProgressRow.set("PARTITION_ID", -1);
			overallInProgressRow.set("IMAGE_SIZE", overallImageSize);
			overallInProgressRow.set("COMPLETED_SIZE", 0);
			overallInProgressRow.set("COMPLETED_PERCENT", 0.0F);
			overallInProgressRow.set("ESTIMATED_TIME", 0);
			overallInProgressRow.set("SPEED", 0);
			imageDO.addRow(overallInProgressRow);
			Row imageClientIDRow = new Row("ImagingClientID");
			imageClientIDRow.set("IMAGE_ID", imageDetailsRow.get("IMAGE_ID"));
			// Without CLIENT_ID in the report, the TIMESTAMP value is stored as the client ID.
			imageClientIDRow.set("CLIENT_ID",
					imageCreationStatusHash.containsKey("CLIENT_ID") ? imageCreationStatusHash.get("CLIENT_ID") : imageCreationStatusHash.get("TIMESTAMP"));
			imageDO.addRow(imageClientIDRow);
			// All rows go in one add, so the generated IMAGE_ID links them as a unit.
			SyMUtil.getPersistence().add(imageDO);
			return imageDO;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in populateOfflineImageCreation", e);
			throw e;
		}
	}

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

    /*
     * Persists download error codes, image offsets and deployment records that agents report during
     * imaging and deployment.
     */

    /**
     * Keeps one error-code row per image download: the first report inserts it and later reports
     * overwrite every field. Database failures are logged and not rethrown, so callers cannot tell
     * whether the write happened.
     */
    public void updateImageDownloadErrorCode(final Long sdImageDownloadID, final int systemErrorCode, final int internalErrorCode, final int systemModuleNo, final int systemLineNo, final int internalModuleNo, final int internalLineNo) {
        try {
            final DataObject errorCodeDO = SyMUtil.getPersistence().get("SDImageDownloadErrorCode", new Criteria(Column.getColumn("SDImageDownloadErrorCode", "SD_IMAGE_DOWNLOAD_ID"), sdImageDownloadID, QueryConstants.EQUAL));
            if (errorCodeDO.isEmpty()) {
                final Row errorCodeRow = new Row("SDImageDownloadErrorCode");
                errorCodeRow.set("SD_IMAGE_DOWNLOAD_ID", sdImageDownloadID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else {
                final Row errorCodeRow = errorCodeDO.getFirstRow("SDImageDownloadErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateImageDownloadErrorCode", e);
        }
    }
    
    /**
     * Same insert-or-overwrite rule as for image downloads, keyed on the media download id.
     */
    public void updateMediaDownloadErrorCode(final Long sdMediaDownloadID, final int systemErrorCode, final int internalErrorCode, final int systemModuleNo, final int systemLineNo, final int internalModuleNo, final int internalLineNo) {
        try {
            final DataObject errorCodeDO = SyMUtil.getPersistence().get("SDMediaDownloadErrorCode", new Criteria(Column.getColumn("SDMediaDownloadErrorCode", "SD_MEDIA_DOWNLOAD_ID"), sdMediaDownloadID, QueryConstants.EQUAL));
            if (errorCodeDO.isEmpty()) {
                final Row errorCodeRow = new Row("SDMediaDownloadErrorCode");
                errorCodeRow.set("SD_MEDIA_DOWNLOAD_ID", sdMediaDownloadID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else {
                final Row errorCodeRow = errorCodeDO.getFirstRow("SDMediaDownloadErrorCode");
                errorCodeRow.set("SD_MEDIA_DOWNLOAD_ID", sdMediaDownloadID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateMediaDownloadErrorCode", e);
        }
    }
    
    /**
     * Finds an image by computer name and domain, both compared case-insensitively, plus exact
     * image name and timestamp. Returns -1 when nothing matches; errors are logged and rethrown.
     */
    public Long getOfflineImageID(final Hashtable<String, Object> imageHash) throws Exception {
        try {
            Criteria offlineImageCriteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), imageHash.get("COMPUTER_NAME"), QueryConstants.EQUAL, false);
            offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), imageHash.get("COMPUTER_DOMAIN_NAME"), QueryConstants.EQUAL, false));
            offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageHash.get("IMAGE_NAME"), QueryConstants.EQUAL));
            offlineImageCriteria = offlineImageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "TIMESTAMP"), imageHash.get("TIMESTAMP"), QueryConstants.EQUAL));
            final DataObject offlineImageDO = OSDImagingUtil.getInstance().getImageResourceDO(offlineImageCriteria);
            if (!offlineImageDO.isEmpty()) {
                // When several images match, only the first row's id is returned.
                return (Long)offlineImageDO.getFirstValue("ImageDetails", "IMAGE_ID");
            }
            return -1L;
        }
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting offline image id", e);
            throw e;
        }
    }
    
    /**
     * Writes one offset row for the image header and one for each partition of the given disk.
     */
    public void addImageOffsetDetails(final Long imageID, final Hashtable<String, Object> imageCreationStatusHash, final int diskNumber, final int imageType) throws Exception {
        try {
            final DataObject imageOffsetDO = SyMUtil.getPersistence().constructDataObject();
            final Row imageOffsetRow = new Row("ImageOffsetDetails");
            imageOffsetRow.set("IMAGE_ID", imageID);
            // The header row uses PARTITION_ID -1 so it cannot collide with a real partition id
            // from ImagePartitions.
            imageOffsetRow.set("PARTITION_ID", -1);
            imageOffsetRow.set("START_OFFSET", imageCreationStatusHash.get("IMAGE_HEADER_START_OFFSET"));
            // The stored end offset is inclusive: the header's reported end minus one, so a header
            // spanning 0 to 512 is stored as 0 to 511. The value may be any type whose toString
            // parses as a long.
            imageOffsetRow.set("END_OFFSET", Long.valueOf(imageCreationStatusHash.get("IMAGE_HEADER_END_OFFSET").toString()) - 1L);
            imageOffsetDO.addRow(imageOffsetRow);
            final DataObject partitionDO = SyMUtil.getPersistence().get("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            final ArrayList<Hashtable<String, Object>> diskArray = (ArrayList)imageCreationStatusHash.get("DISK_INFO");
            // Only the first entry of DISK_INFO is read; its partitions are keyed by the disk
            // number as a string, so disk 0 is looked up under "0". A missing key yields null and
            // the loop below throws.
            final ArrayList<Hashtable<String, Object>> partitionArray = (ArrayList<Hashtable<String, Object>>)diskArray.get(0).get(Integer.toString(diskNumber));
            for (final Hashtable<String, Object> partitionHash : partitionArray) {
                Criteria partitionCriteria = new Criteria(Column.getColumn("ImagePartitions", "PARTITION_NAME"), partitionHash.get("DRIVE_NAME"), QueryConstants.EQUAL, false);
                partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_LETTER"), partitionHash.get("DRIVE_LETTER"), QueryConstants.EQUAL, false));
                // For imageType 1 the partition id also has to match, since name and letter alone
                // may not pick out a single ImagePartitions row.
                if (imageType == 1) {
                    partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("ImagePartitions", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), QueryConstants.EQUAL));
                }
                final Row partitionOffsetRow = new Row("ImageOffsetDetails");
                partitionOffsetRow.set("IMAGE_ID", imageID);
                // If no ImagePartitions row matches, the lookup gives no id and the row is added
                // without a valid partition.
                partitionOffsetRow.set("PARTITION_ID", partitionDO.getValue("ImagePartitions", "PARTITION_ID", partitionCriteria));
                partitionOffsetRow.set("START_OFFSET", partitionHash.get("IMAGE_PART_START_OFFSET"));
                // Same inclusive conversion as the header row; a part reported as 4096 to 8192 is
                // stored as 4096 to 8191, so adjacent rows do not share a byte.
                partitionOffsetRow.set("END_OFFSET", Long.valueOf(partitionHash.get("IMAGE_PART_END_OFFSET").toString()) - 1L);
                imageOffsetDO.addRow(partitionOffsetRow);
            }
            // All offset rows are added in one call, so either the header and every partition are
            // stored together or a DataAccessException is logged and none are kept. Other
            // exceptions reach the caller.
            SyMUtil.getPersistence().add(imageOffsetDO);
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addImageOffsetDetails", e);
        }
    }
    
    /**
     * Only reCreateType 2 moves deployment templates from the previously recorded image onto the
     * new one; other types and images with no recreation record change nothing.
     */
    public void mapReCreatedImage(final Long imageID, final int reCreateType) throws Exception {
        try {
            final DataObject imageRecreationDO = SyMUtil.getPersistence().get("ImageRecreationDetails", new Criteria(Column.getColumn("ImageRecreationDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            if (!imageRecreationDO.isEmpty()) {
                if (reCreateType == 2) {
                    final Long oldImageID = (Long)imageRecreationDO.getFirstValue("ImageRecreationDetails", "RECREATED_IMAGE_ID");
                    final DataObject templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), oldImageID, QueryConstants.EQUAL));
                    // Every template row that pointed at the old image is repointed, not just the
                    // first.
                    templateDO.set("DeploymentTemplate", "IMAGE_ID", imageID);
                    SyMUtil.getPersistence().update(templateDO);
                }
            }
        }
        catch (final DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in mapReCreatedImage", e);
        }
    }
    
    /**
     * With an existing deployment id (anything but -1) the matching row is updated and saved right
     * away. With -1 a new row is only built into the returned DataObject, and the caller must add
     * it.
     */
    public DataObject addOrUpdateDeploymentDetails(Long deploymentId, final Long machineId, final Long timeStamp, final Long templateID, final ArrayList<Hashtable<String, Object>> diskProperties, final Boolean isStandaloneDeployment) throws Exception {
        DataObject deploymentDO = SyMUtil.getPersistence().constructDataObject();
        // Disk properties come from the first disk entry and its first key. An empty list or an
        // empty table throws here, before the try, so the error goes to the caller instead of
        // being logged.
        final Hashtable<String, Object> disksProperty = diskProperties.get(0);
        final Hashtable<String, Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
        try {
            if (deploymentId != -1L) {
                Criteria taskCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
                taskCriteria = taskCriteria.and(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
                deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(taskCriteria);
                // The row is looked up by deployment and machine together. If no row matches, the
                // failure is only logged and an empty or partial object is returned.
                final Row deploymentDetailsRow = deploymentDO.getRow("DeploymentDetails");
                deploymentDetailsRow.set("TIMESTAMP", timeStamp);
                deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                // Both branches set status 2 and the same in-progress remark, so a resumed
                // deployment looks the same as a new one.
                deploymentDetailsRow.set("DEPLOYMENT_STATUS", 2);
                deploymentDetailsRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                deploymentDetailsRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                deploymentDetailsRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                deploymentDetailsRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                deploymentDetailsRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                deploymentDetailsRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                deploymentDetailsRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                deploymentDetailsRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                // The agent reports PARTITION_STYLE, but it is stored in the DISK_STYLE column.
                deploymentDetailsRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                deploymentDO.updateRow(deploymentDetailsRow);
                SyMUtil.getPersistence().update(deploymentDO);
            }
            else {
                final Row deploymentRow = new Row("DeploymentDetails");
                deploymentRow.set("MACHINE_ID", machineId);
                deploymentRow.set("TEMPLATE_ID", templateID);
                // A standalone deployment gets type 3; all others get type 2.
                deploymentRow.set("DEPLOYMENT_TYPE", isStandaloneDeployment ? 3 : 2);
                deploymentRow.set("START_TIME", System.currentTimeMillis());
                deploymentRow.set("DEPLOYMENT_STATUS", 2);
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]));
                deploymentRow.set("TIMESTAMP", timeStamp);
                deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                deploymentDO.addRow(deploymentRow);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.SEVERE, "exception in add/ update of image deployment ", e);
        }
        return deploymentDO;
    }

	/*
	 * Handles status reports sent by a deployment client and keeps the deployment, progress,
	 * post-deployment and computer-mapping tables in step with them.
	 */

	/**
	 * @throws Exception
	 */
	public void processDeploymentStatusJSON (Hashtable<String,Object> deploymentStatusHash) throws Exception 
	{
		// Status 1 creates or resets the deployment record, 2 marks it finished and 3 marks it
		// stopped. Any other value changes no record, but the current-targets update at the end
		// still runs.
		try {
			// STATUS, TEMPLATE_ID, MAC_ADDRESS, TIMESTAMP, BOOT_ENVIRONMENT and DEPLOYMENT_METHOD
			// must be present. A missing key throws, and the catch below only logs it.
			int imageStatus = Integer.parseInt(deploymentStatusHash.get("STATUS").toString());
			Long templateID = Long.valueOf(deploymentStatusHash.get("TEMPLATE_ID").toString());
			int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate(templateID);
			String macAddress = deploymentStatusHash.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			// Service tag and disk serial are always null here, so the machine is found by MAC
			// address alone.
			Long machineId = OSDUtil.getInstance().getMachineId(macAddress,serviceTag,diskDriveSerialNumber);
			Long timestamp = Long.valueOf(deploymentStatusHash.get("TIMESTAMP").toString());
			// Stays -1 when the client sends no DEPLOYMENT_ID. The lookup then relies on machine
			// and timestamp.
			Long deploymentId = -1L;
			if(deploymentStatusHash.containsKey("DEPLOYMENT_ID")){
				deploymentId = Long.valueOf(deploymentStatusHash.get("DEPLOYMENT_ID").toString());
			}
			Long roID = OSDConstants.LOCAL_OFFICE;
			if(deploymentStatusHash.containsKey("BRANCH_OFFICE_ID")){
				roID = Long.parseLong(deploymentStatusHash.get("BRANCH_OFFICE_ID").toString());
			}
			int deploymentMode =  Integer.parseInt(deploymentStatusHash.get("BOOT_ENVIRONMENT").toString());
			Boolean isStandaloneDeployment = false;
			// For pe media sd deployment
			if(deploymentMode ==  3) {
			  isStandaloneDeployment = true;
			}
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp ,deploymentId);
			int deploymentMethod = Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString());
			// Counts runs that booted the standalone media environment but then used a different
			// deployment method.
			if (deploymentMode ==  3 && deploymentMethod != 3) {
			  OSDMETrackUtil.getInstance().invokePeMediaSDBootMETrackListener("BOOT_ENVIRONMENT_SD_TO_DEFAULT");
			}
			int isManualComputerNameAssigned = 0;
			String assignComputerName = "";
			if(deploymentStatusHash.containsKey("IS_MANUAL_COMPUTER_NAME_ASSIGNED")){ 
				isManualComputerNameAssigned = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
				int isManualComputerNameEnabled = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ENABLED").toString());
				// The suffix is added only when manual naming is enabled and no name was given.
				// Its leading space keeps it apart from the remark text it is appended to.
				if(isManualComputerNameEnabled == 1 && isManualComputerNameAssigned == 0){
					assignComputerName = " "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME", new Object[0]);
				}
			}
			if(imageStatus == 1)//Deployment Initiated status
			{
				//Update Previous Post Deployment Task Status of the corresponding Target
				OSDDeploymentUtil.getInstance().terminateTargetPreviousPostDeployment(machineId);
				addOrUpdateDeploymentComputerDetails(machineId,deploymentStatusHash.get("MANUFACTURER_NAME").toString(),deploymentStatusHash.get("MODEL_NAME").toString(),deploymentDO);
				HashSet<Long> key = null;
				if(roID != null && !roID.equals(OSDConstants.LOCAL_OFFICE))
				{
					OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID,roID); //No I18N
				}
				// An empty result means this is the first initiation report for the machine and
				// timestamp, so a new record is built. Otherwise the existing record is reset in
				// place.
				if(deploymentDO.isEmpty())
				{
					deploymentDO = addOrUpdateDeploymentDetails( deploymentId, machineId, timestamp, templateID, (ArrayList<Hashtable<String, Object>>) deploymentStatusHash.get("DISK_PROPERTIES"), isStandaloneDeployment);
					Row deploymentRow = deploymentDO.getRow("DeploymentDetails");
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]) + assignComputerName);							
					deploymentDO.updateRow(deploymentRow);

					Iterator partitionsIterator = SyMUtil.getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
					while (partitionsIterator.hasNext()) {
						Row partitionRow = (Row) partitionsIterator.next();
						Row deploymentInProgressRow = new Row("DeploymentInProgress");
						deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID")); //No I18N
						deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID")); //No I18N
						deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f); //No I18N
						deploymentDO.addRow(deploymentInProgressRow);
					}

					// Besides one row per template partition, an extra progress row with
					// PARTITION_ID -1 is kept. Every row starts at 0 percent.
					Row deploymentInProgressRow = new Row("DeploymentInProgress");
					deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID")); //No I18N
					deploymentInProgressRow.set("PARTITION_ID", -1); //No I18N
					deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f); //No I18N
					deploymentDO.addRow(deploymentInProgressRow);
					// The details row and all progress rows are added in one call. The generated
					// DEPLOYMENT_ID is only read back after this.
					SyMUtil.getPersistence().add(deploymentDO);
					
					String userName = null;
					if(deploymentStatusHash.containsKey("UserName") &&  deploymentStatusHash.get("UserName") != null) { //No I18N
						// userName is still null at this point, so a non-null UserName always
						// wins. USER_NAME below is used only when that value is empty or absent.
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("UserName").toString() : userName;
					}
					if(deploymentStatusHash.containsKey("USER_NAME") && deploymentStatusHash.get("USER_NAME") != null) { //No I18N
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("USER_NAME").toString() : userName;
					}
					
					// Replaces a possible -1 with the id created by the add above. Later calls and
					// the cache must use this id.
					deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
					Long timeStamp = Long.parseLong(deploymentRow.get("TIMESTAMP").toString());

					populatePostDeploymentTables(deploymentId,templateID,machineId,roID,timeStamp);
					OSDLogUtil.getInstance().logImageDeployment(deploymentId,macAddress,serviceTag,System.currentTimeMillis(),"STARTED",null);
					OSDDeploymentUtil.getInstance().addClientData(deploymentId,Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
					OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, userName);	
					DCEventLogUtil.getInstance().addEvent(10024, userName, null, "osd.audit.deployment.DEPLOYMENT_START_EVENT", macAddress, false, CustomerInfoUtil.getInstance().getCustomerId());	
					List<Long> deploymentIDs = new ArrayList<Long>();
					deploymentIDs.add(deploymentId);
					// Starts the event timeout for the new deployment only. A reset record in the
					// else branch does not start one.
					OSDUtil.getInstance().invokeEventTimeoutScheduler(deploymentIDs,2);
				}
				else{ //Zeroized Case
					ArrayList<Hashtable<String, Object>> diskProperties =(ArrayList<Hashtable<String, Object>>) deploymentStatusHash.get("DISK_PROPERTIES");
					// Only the first disk entry and the first key of its table are read. Hashtable
					// key order is unspecified, so with several keys any one may be picked. An
					// empty list throws and ends up in the catch.
					Hashtable<String,Object> disksProperty = diskProperties.get(0);
					Hashtable<String,Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
					Row deploymentRow = deploymentDO.getRow("DeploymentDetails");
					deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
					deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
					deploymentRow.set("DISK_DRIVE_TYPE",  diskProperty.get("DISK_DRIVE_TYPE"));
					deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
					deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
					deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
					deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
					deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
					deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
					deploymentRow.set("TIMESTAMP", timestamp);
					deploymentRow.set("DEPLOYMENT_STATUS", 2);
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]) + assignComputerName);
					deploymentDO.updateRow(deploymentRow);
					// The reset record gets the new timestamp and status 2 while keeping its
					// existing DEPLOYMENT_ID.
					SyMUtil.getPersistence().update(deploymentDO);
					OSDDeploymentUtil.getInstance().addClientData(deploymentId,Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
					// Refresh the package versions of the deployment's post deployment packages
					SelectQuery pdPackageManagementSelectQuery = new SelectQueryImpl(Table.getTable("PDPackageManagement"));
					pdPackageManagementSelectQuery.addJoin(new Join("PDPackageManagement", "OSDPackageVersion", new String[] { "DEPLOYMENT_PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
					pdPackageManagementSelectQuery.setCriteria(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));		
					pdPackageManagementSelectQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
					DataObject pdPackageManagementDO = SyMUtil.getPersistence().get(pdPackageManagementSelectQuery); 
					Iterator<Row> packageVersionRows = pdPackageManagementDO.getRows("OSDPackageVersion");
					while(packageVersionRows.hasNext()){
						Row packageVersionRow = packageVersionRows.next();
						// Each version row is matched back to its management row through the join
						// columns DEPLOYMENT_PACKAGE_ID and PACKAGE_ID.
						Row packageManagementRow = pdPackageManagementDO.getRow("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), packageVersionRow.get("PACKAGE_ID"),QueryConstants.EQUAL));
						packageManagementRow.set("PACKAGE_VERSION", packageVersionRow.get("PACKAGE_VERSION"));
						pdPackageManagementDO.updateRow(packageManagementRow);
					}
					SyMUtil.getPersistence().update(pdPackageManagementDO);
					// Read again from the stored record because the incoming id may still be -1.
					deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp,macAddress,serviceTag,diskDriveSerialNumber);
				}
				// Keeps a cached set of deployment ids that are waiting for a manual computer
				// name. It is created on first use, and re-adding an id has no effect.
				if(!assignComputerName.equalsIgnoreCase("")){
					key = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
					if(key == null){						
						key = new HashSet<Long>();						
					}
					key.add(deploymentId);
					ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key, 2);
				}
				String deploymentInitiatedUser = null;
				if(deploymentStatusHash.containsKey("UserName") &&  deploymentStatusHash.get("UserName") != null) { //No I18N
					// Same rule as above: UserName first, USER_NAME only as a fallback.
					deploymentInitiatedUser = deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()? deploymentStatusHash.get("UserName").toString() : deploymentInitiatedUser;
				}
				if(deploymentStatusHash.containsKey("USER_NAME") &&  deploymentStatusHash.get("USER_NAME") != null) { //No I18N
					deploymentInitiatedUser = deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()? deploymentStatusHash.get("USER_NAME").toString() : deploymentInitiatedUser;
				}
				OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID, deploymentId);
				int transferMode = Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString());
				OSDMETrackUtil.getInstance().invokeDeploymentStartMETrackListener(transferMode);
				OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, deploymentInitiatedUser);	
				DataObject usmtRestoreDetailsDO=OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL));
				if (usmtRestoreDetailsDO!=null && !usmtRestoreDetailsDO.isEmpty())
				{
				    OSDMETrackUtil.getInstance().invokeUsmtDeploymentStartMETrackListener();
				}
			}
			else if(imageStatus == 2)//Deployment Success status
			{
				// Success for a machine with no stored record is ignored apart from the targets
				// update at the end.
				if(!deploymentDO.isEmpty())
				{
					Long deploymentCompletedTimeInMillis = System.currentTimeMillis();
					Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
					deploymentId = (Long) deploymentRow.get("DEPLOYMENT_ID");
					deploymentRow.set("COMPLETED_TIME",deploymentCompletedTimeInMillis);
					// Status -2 together with the remark records that imaging finished and
					// post-deployment has not yet started.
					deploymentRow.set("DEPLOYMENT_STATUS", -2); 
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) +", "+ I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED", new Object[0]) + assignComputerName);
					deploymentDO.updateRow(deploymentRow);
					DataObject inProgressDO = SyMUtil.getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress","DEPLOYMENT_ID"), deploymentRow.get("DEPLOYMENT_ID"), QueryConstants.EQUAL));
					Iterator inProgressIte	=	inProgressDO.getRows("DeploymentInProgress");
					while(inProgressIte.hasNext()){
						Row inProgressRow = (Row) inProgressIte.next();
						// Every partition row, including the -1 row, is forced to complete with no
						// remaining time.
						inProgressRow.set("COMPLETED_PERCENT", 100f);
						inProgressRow.set("ESTIMATED_TIME", 0);
						inProgressRow.set("SPEED", deploymentStatusHash.get("AVG_SPEED"));					
						inProgressDO.updateRow(inProgressRow);
					}
					SyMUtil.getPersistence().update(inProgressDO);
					SyMUtil.getPersistence().update(deploymentDO);
					int deploymentType =  Integer.parseInt(deploymentRow.get("DEPLOYMENT_TYPE").toString());
					// Type 4 deployments also have their zero-touch task closed.
					if(deploymentType == 4)
					{
						OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_DEPLOYMENT_DEPLOYMENT_SUCCESS");
					}
					Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
					Hashtable<String,Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
					ArrayList<Hashtable<String, Object>> diskProperties =(ArrayList<Hashtable<String, Object>>) deploymentStatusHash.get("DISK_PROPERTIES");
					Hashtable<String,Object> disksProperty = diskProperties.get(0);
					Hashtable<String,Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
					//check whether the image was shrink deployed
					Criteria imageCriteria  = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
					// Counts as a shrink deployment only when some partition of the image has
					// shrink status 2.
					imageCriteria =imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), 2, QueryConstants.EQUAL));
					DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
				    boolean isShrinkDeployment = !imageDetailsDO.isEmpty();
					// Standalone media deployments also record where the image and drivers were
					// taken from.
					if(isStandaloneDeployment) {
					    DeploymentService deploymentService = new DeploymentService();
					    deploymentService.addDeployedImageLocation(deploymentId, deploymentStatusHash);                         
					    deploymentService.addDeployedDriverLocation(deploymentId, deploymentStatusHash);
					}
				    OSDMETrackUtil.getInstance().invokeDeploymentSuccessMETrackListener(imageHash,diskProperty,deploymentStatusHash,isShrinkDeployment,roID,isStandaloneDeployment);
					OSDLogUtil.getInstance().logImageDeployment(deploymentId,macAddress,serviceTag,System.currentTimeMillis(),"COMPLETED",null);
					//Invoke Deployment Listeners
					Properties listenerProperties = new Properties();
					listenerProperties.put("MAC_ADDRESS", macAddress);
					listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
					listenerProperties.put("OS_TYPE", osType);
					invokeDeploymentListeners(listenerProperties,0);
				}
			}
			else if(imageStatus == 3)//Deployment stopped status
			{
				if(!deploymentDO.isEmpty())
				{
					Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
					deploymentRow.set("DEPLOYMENT_STATUS",5);
					deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
					deploymentDO.updateRow(deploymentRow);
					SyMUtil.getPersistence().update(deploymentDO);
					// The stopped deployment is dropped from the cache using the incoming id,
					// which may be -1.
					OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);
					OSDLogUtil.getInstance().logImageDeployment(deploymentId,macAddress,serviceTag,System.currentTimeMillis(),"STOPPED",null);
					String userName = null;
					if(deploymentStatusHash.containsKey("UserName") &&  deploymentStatusHash.get("UserName") != null) { //No I18N
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("UserName").toString() : userName;
					}
					if(deploymentStatusHash.containsKey("USER_NAME") &&  deploymentStatusHash.get("USER_NAME") != null) { //No I18N
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("USER_NAME").toString() : userName;
					}
					DCEventLogUtil.getInstance().addEvent(10025, userName, null,"osd.audit.deployment.DEPLOYMENT_FAIL_EVENT",macAddress,false,CustomerInfoUtil.getInstance().getCustomerId());
					
					int deploymentType =  Integer.parseInt(deploymentRow.get("DEPLOYMENT_TYPE").toString());
					if(deploymentType == 4){
						OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
					}
				}
			}
			// Runs after every status, including unknown ones and the ignored empty cases.
			OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
		} catch (Exception e) {
			// Exceptions are only logged. Callers never see the declared exception from this body.
			osdLogger.log(Level.WARNING,"Caught exception in processDeploymentStatusJSON",e); //No I18N
		}
	}
	
	/**
	 * machineId is a primitive, so a null Long from the caller fails while it is unboxed.
	 */
	private void addOrUpdateDeploymentComputerDetails(long machineId, String manufacturerName, String modelName, DataObject deploymentDO) throws Exception{
		try {
			DataObject macAddrComputerMappingDO = SyMUtil.getPersistence().get("MacAddrComputerMapping", new Criteria(Column.getColumn("MacAddrComputerMapping", "MACHINE_ID"), Long.valueOf(machineId), QueryConstants.EQUAL)); //No I18N
			Row macAddrComputerMappingRow = new Row("MacAddrComputerMapping");
			if(macAddrComputerMappingDO.isEmpty()){
				macAddrComputerMappingRow.set("MACHINE_ID", machineId);
				macAddrComputerMappingRow.set("MANUFACTURER_ID", OSDUtil.getInstance().getManufacturerID(manufacturerName));
				macAddrComputerMappingRow.set("MODEL_ID", OSDUtil.getInstance().getModelID(modelName));
				macAddrComputerMappingDO.addRow(macAddrComputerMappingRow);
				SyMUtil.getPersistence().add(macAddrComputerMappingDO);
			}
			else
			{
				// Only the first mapping row for the machine is updated with the reported
				// manufacturer and model.
				macAddrComputerMappingRow = macAddrComputerMappingDO.getRow("MacAddrComputerMapping");   
				macAddrComputerMappingRow.set("MANUFACTURER_ID", OSDUtil.getInstance().getManufacturerID(manufacturerName));
				macAddrComputerMappingRow.set("MODEL_ID", OSDUtil.getInstance().getModelID(modelName));
				macAddrComputerMappingDO.updateRow(macAddrComputerMappingRow);
				SyMUtil.getPersistence().update(macAddrComputerMappingDO);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in addOrUpdateDeploymentComputerDetails : ",ex); //No I18N
		}
	}
    public void populatePostDeploymentTables(Long deploymentID, Long templateID, Long machineId, Long roID, Long timeStamp) throws Exception  {
        try  {
            int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            DataObject postDeploymentInProgressDO = SyMUtil.getPersistence().constructDataObject();

            // The post-deployment DataObject must always hold a PostDeploymentActions row, because
            // the getFirstValue result is dereferenced with no null check. A SID action of 0 means
            // no SID change row is queued.
            if(Long.valueOf(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString()) != 0)
                postDeploymentInProgressDO.addRow(populateSIDChangeTable(deploymentID));

            // The disk style row is optional. A null or empty row means the template does not
            // request a disk style change.
            Row diskStyleTableRow=populateDiskStyleTable(templateID, deploymentID);
            if(diskStyleTableRow!=null && (!diskStyleTableRow.getValues().isEmpty())) {
                postDeploymentInProgressDO.addRow(diskStyleTableRow);
            }
            postDeploymentInProgressDO.addRow(populateDiskAdjustmentTable(deploymentID));
            postDeploymentInProgressDO.addRow(populateBootOrderChangeTable(deploymentID));
            // Two restart rows are always queued, one each for groups 0 and 1.
            for(Integer groupId = 0; groupId <= 1; groupId++)
                postDeploymentInProgressDO.addRow(populateRestartTable(deploymentID,groupId));

            String computerName = "--";
            DataObject comSettingsDO = new WritableDataObject();
            Long macSettingId = -1L,macDomainID = -1L;
            if(templateOverride == 1) {
                macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(machineId);
                // getMacSettingId is already called before this guard, so the check only decides
                // whether the computer settings are loaded.
                if(machineId != -1) {
                    comSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
                    if (comSettingsDO != null && !comSettingsDO.isEmpty()) {
                        computerName = comSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME").toString();
                        if (comSettingsDO.containsTable("MacSettingsDomains")) {
                            // The Resource rows are filtered by RESOURCE_TYPE 5, which the inline
                            // note marks as the domain type.
                            Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL); //Domain

                            Row domainSettingRow = comSettingsDO.getRow("Resource", resourceCriteria);
                            if (domainSettingRow != null)
                                macDomainID = Long.parseLong(domainSettingRow.get("RESOURCE_ID").toString());
                        }
                    }
                }
            }
            // The "--" sentinel means no name has been set yet. A per-machine computer name wins
            // over the template's SET_COMPUTER_NAME, and a name change row is queued only if some
            // source gave a real name.
            if(computerName.equals("--") && postDeploymentDO.containsTable("TargetComputerDetails")) {
                computerName = postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_COMPUTER_NAME").toString();
            }
            if (!computerName.equalsIgnoreCase("--")) {
                postDeploymentInProgressDO.addRow(populateComputerNameChangeTable(deploymentID));
            }

            Long domainID = -1L;
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                domainID = (Long) postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID");
            }
            // A domain change is queued if either the machine settings or the template name a
            // domain. A value of -1 means no domain.
            if( macDomainID != -1L || domainID != -1L)
                postDeploymentInProgressDO.addRow(populateDomainChangeTable(deploymentID));

            // comSettingsDO stays an empty WritableDataObject unless override is on and the
            // machine has settings, so the containsTable checks fall through to the template
            // mappings. When per-machine user mappings exist, they replace the template's user
            // lists entirely rather than adding to them.
            if (comSettingsDO!=null && templateOverride == 1 && (comSettingsDO.containsTable("MacToUserMapping") || comSettingsDO.containsTable("MacToDomainUserMapping"))) {
                Iterator<Row> userRows;
                Row userRow;
                if (comSettingsDO.containsTable("MacToUserMapping")) {
                    userRows = comSettingsDO.getRows("MacToUserMapping");
                    while (userRows.hasNext()) {
                        userRow = userRows.next();
                        postDeploymentInProgressDO.addRow(populateUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DEPLOYMENT_USER_ID").toString())));
                    }
                }
                if (comSettingsDO.containsTable("MacToDomainUserMapping")) {
                    userRows = comSettingsDO.getRows("MacToDomainUserMapping");
                    while (userRows.hasNext()) {
                        userRow = userRows.next();
                        postDeploymentInProgressDO.addRow(populateDomainUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString())));
                    }
                }
            } else {
                // This mismatch is only reachable when no per-machine user mapping applies. In
                // that case template domain users are still queued, but each is marked with STATUS
                // 0 and a mismatch remark instead of the not-started state.
                boolean isDomainMismatch = (macDomainID != -1L && domainID != -1L && !macDomainID.equals(domainID) && templateOverride == 1) ;
                if (postDeploymentDO.containsTable("UsersToTemplateMapping")) {
                    Iterator userRows = postDeploymentDO.getRows("UsersToTemplateMapping");
                    while (userRows.hasNext()) {
                        Row userRow = (Row) userRows.next();
                        postDeploymentInProgressDO.addRow(populateUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DEPLOYMENT_USER_ID").toString())));
                    }
                }
                if (postDeploymentDO.containsTable("DomainUsersToTemplateMapping")) {
                    Iterator userRows = postDeploymentDO.getRows("DomainUsersToTemplateMapping");
                    Row domainUserStatusRow;
                    while (userRows.hasNext()) {
                        Row userRow = (Row) userRows.next();
                        domainUserStatusRow = populateDomainUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString()));
                        if (isDomainMismatch) {
                            domainUserStatusRow.set("STATUS", 0);
                            domainUserStatusRow.set("REMARKS", I18N.getMsg("osd.deployment.template.users.DOMAIN_MISMATCH"));
                        }
                        postDeploymentInProgressDO.addRow(domainUserStatusRow);
                    }
                }
            }
            Row ouRow;
            // Only the first per-machine OU mapping is used, while every template OU mapping is
            // queued.
            if(comSettingsDO!=null && templateOverride==1 && comSettingsDO.containsTable("MacToDomainOUMapping")){
                ouRow=comSettingsDO.getFirstRow("MacToDomainOUMapping");
                postDeploymentInProgressDO.addRow(populateDomainOUTable(deploymentID,Long.parseLong(ouRow.get("DOMAIN_OU_ID").toString())));
            }
            else if(postDeploymentDO.containsTable("DomainOUToTemplateMapping")){
                Iterator ouRows = postDeploymentDO.getRows("DomainOUToTemplateMapping");
                while(ouRows.hasNext()){
                    ouRow = (Row)ouRows.next();
                    postDeploymentInProgressDO.addRow(populateDomainOUTable(deploymentID,Long.parseLong(ouRow.get("DOMAIN_OU_ID").toString())));
                }
            }
            // A missing or non-"true" DELETE_EXISITING_USERS value parses as false, so no deletion
            // rows are queued.
            Boolean deleteExistingUsers = Boolean.parseBoolean(postDeploymentDO.getFirstValue("DeploymentTemplate","DELETE_EXISITING_USERS").toString());
            if(deleteExistingUsers){
                DataObject dataObject = OSDDeploymentUtil.getInstance().getDeleteUserAccounts(templateID);
                if(dataObject!=null && !dataObject.isEmpty()){
                    Iterator userAccountRows = dataObject.getRows("UserAccountsInImage");
                    while(userAccountRows.hasNext()){
                        Row userAccountRow = (Row)userAccountRows.next();
                        postDeploymentInProgressDO.addRow(populateOldUserDeletionTable(deploymentID,Long.parseLong(userAccountRow.get("USER_ACCOUNT_ID").toString())));
                    }
                }
            }

            if(postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                Iterator<Row> packageItr = postDeploymentDO.getRows("PackageToTemplateMapping");
                while (packageItr.hasNext()) {
                    Long packageId = Long.parseLong(packageItr.next().get("PACKAGE_ID").toString());
                    // Each package row records the package version current at queue time.
                    Long packageVersion = OSDPackage.getInstance().getOSDPackageVersion(packageId);
                    postDeploymentInProgressDO.addRow(populatePackageTable(deploymentID,packageId,packageVersion));
                }
            }

            Long usmtBackupID = -1L;
            Iterator<Row> selUserProfilesItr = null;
            int templateUserMigrationState = OSDDeploymentUtil.getInstance().getTemplateUserMigrationState(templateID);
            int macUserMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(machineId);
            DataObject userProfileToMacRelDO = null;
            userProfileToMacRelDO = OSDUsmtBackupUtil.getInstance().getCompleteUserProfileToMacSettingsRelDO(MacDeploymentSettings.getInstance().getMacSettingId(machineId));
            // Per-machine settings take precedence only when the template allows override (1) and
            // the machine's own migration state is 1. Otherwise the template's USMT backup is
            // used, and only if both of its relation tables are present.
            if(templateOverride == 1 && macUserMigrationState != -1 && userProfileToMacRelDO != null && macUserMigrationState == 1){
                usmtBackupID = (Long) userProfileToMacRelDO.getFirstValue("BackupUserProfileRel", "USMT_BACKUP_ID");
                selUserProfilesItr=userProfileToMacRelDO.getRows("UserProfileToMacRel");
            }
            else if(templateUserMigrationState == 1 && postDeploymentDO.containsTable("USMTBackupToTemplateRel") && postDeploymentDO.containsTable("UserProfileToTemplateRel")) {
                usmtBackupID = (Long) postDeploymentDO.getFirstValue("USMTBackupToTemplateRel", "USMT_BACKUP_ID");
                selUserProfilesItr=postDeploymentDO.getRows("UserProfileToTemplateRel");
            }

            if (usmtBackupID != -1) {
                // This mismatch is suppressed when the machine supplies its own migration (state
                // 1), because the profiles then come from the machine settings rather than the
                // template.
                boolean isDomainMismatch = templateOverride == 1 && macDomainID != -1L && domainID != -1L && !macDomainID.equals(domainID) && macUserMigrationState != 1;
                Row usmtRestoreDetailsRow = populateUsmtRestoreDetailsTable(machineId, timeStamp, usmtBackupID, roID, isDomainMismatch);
                postDeploymentInProgressDO.addRow(usmtRestoreDetailsRow);

                Row pdUsmtRestoreRow = new Row("PDUsmtRestore");
                pdUsmtRestoreRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
                pdUsmtRestoreRow.set("DEPLOYMENT_ID", deploymentID);
                postDeploymentInProgressDO.addRow(pdUsmtRestoreRow);

                // The iterator is set in the same branch that sets usmtBackupID, so it is non-null
                // whenever this loop is reached.
                while (selUserProfilesItr.hasNext()) {
                    Row selUserProfileRow = selUserProfilesItr.next();
                    // The restore relation needs the profile id, not the backup-user id, so each
                    // selected profile is resolved through BackupUserProfileRel. A missing
                    // relation would fail here and abort the whole population.
                    Long userProfileID = (Long) OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), selUserProfileRow.get("USMT_BACKUP_USER_ID"), QueryConstants.EQUAL))
                            .getFirstValue("BackupUserProfileRel", "USER_PROFILE_ID");
                    Object usmtUserPassword;
                    if (templateOverride == 1 && macUserMigrationState == 1) {
                        Long mappingID = Long.parseLong(selUserProfileRow.get("USER_MAC_MAPPING_ID").toString());
                        usmtUserPassword = userProfileToMacRelDO.getValue("MacUsmtUserPassword", "USMT_USER_PASSWORD",
                                new Criteria(Column.getColumn("UserProfileToMacRel", "USER_MAC_MAPPING_ID"),
                                        mappingID, QueryConstants.EQUAL));
                    } else {
                        Long mappingID = Long.parseLong(selUserProfileRow.get("USER_PROFILE_MAPPING_ID").toString());
                        usmtUserPassword = postDeploymentDO.getValue("TemplateUsmtUserPassword", "USMT_USER_PASSWORD",
                        new Criteria(Column.getColumn("UserProfileToTemplateRel", "USER_PROFILE_MAPPING_ID"),
                                    mappingID, QueryConstants.EQUAL));
                    }
                    // When no per-user password is stored for the mapping, the USMT default
                    // password is substituted. The flag is recorded so the restore row shows that
                    // the default was used.
                    Boolean setDefaultPassword = usmtUserPassword == null;
                    if (setDefaultPassword) {
                        usmtUserPassword = OSDUtil.getInstance().getUSMTDefaultUserPassword();
                    }
                    Row restoreUserProfileRelRow = populateRestoreUserProfileRelTable(userProfileID, setDefaultPassword, usmtUserPassword.toString());
                    // Every restore-profile row is tied to the same restore details row through
                    // its USMT_RESTORE_ID, the same id written into PDUsmtRestore.
                    restoreUserProfileRelRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
                    postDeploymentInProgressDO.addRow(restoreUserProfileRelRow);
                }
            }
            // All queued rows are persisted in one add call, so an exception anywhere above leaves
            // nothing written. That exception is logged and swallowed, so callers never see it
            // despite the throws clause.
            SyMUtil.getPersistence().add(postDeploymentInProgressDO);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populatePostDeploymentTables",e);
        }
    }

    /**
     * This builds a PDSIDChange row in the not-started state (STATUS -1), but does not persist it.
     * Like the other populate methods, it logs any failure and rethrows it.
     */
    public Row populateSIDChangeTable(Long deploymentID) throws Exception {
        try {
            Row sidChangeRow = new Row("PDSIDChange");
            sidChangeRow.set("DEPLOYMENT_ID", deploymentID);
            sidChangeRow.set("STATUS", -1);
            sidChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return sidChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateSIDChangeTable",e);
            throw e;
        }
    }

    public Row populateDiskAdjustmentTable(Long deploymentID) throws Exception {
        try {
            Row diskAdjustmentRow = new Row("PDDiskAdjustment");

            diskAdjustmentRow.set("DEPLOYMENT_ID", deploymentID);
            diskAdjustmentRow.set("STATUS", -1);
            diskAdjustmentRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));

            return diskAdjustmentRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDiskAdjustmentTable",ex);
            throw ex;
        }
    }

    public Row populateBootOrderChangeTable(Long deploymentID) throws Exception {
        try {
            Row bootOrderChangeRow = new Row("PDBootOrderChange");
            bootOrderChangeRow.set("DEPLOYMENT_ID", deploymentID);
            bootOrderChangeRow.set("STATUS", -1);
            bootOrderChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return bootOrderChangeRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateBootOrderChangeTable",ex);
            throw ex;
        }
    }

    /**
     * groupId is stored as RESTART_GROUP. populatePostDeploymentTables passes 0 and 1.
     */
    public Row populateRestartTable(Long deploymentID, Integer groupId) throws Exception {
        try {
            Row restartTableRow = new Row("PDRestart");
            restartTableRow.set("DEPLOYMENT_ID", deploymentID);
            restartTableRow.set("RESTART_GROUP", groupId);
            restartTableRow.set("STATUS", -1);
            restartTableRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return restartTableRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateRestartTable",ex);
            throw ex;
        }
    }
    /**
     * This returns null when the template does not exist, when DISK_STYLE_ACTION is not 1, or on
     * any error. It never throws, so a lookup failure simply skips the disk style step.
     */
    public Row populateDiskStyleTable(Long templateID, Long deploymentID) {
        try {
            Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
            DataObject templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", templateCrit);
            if(templateDO.isEmpty()){
                return null;
            }
            int diskStyleAction = Integer.parseInt(templateDO.getFirstValue("DeploymentTemplate", "DISK_STYLE_ACTION").toString());
            if (diskStyleAction != 1) {
                return null;
            }
            return populateDiskStyleTable(deploymentID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in disk style table population:",e);
            return null;
        }
    }
    public Row populateDiskStyleTable(Long deploymentID) throws Exception {
        try {
            Row diskStyleChangeRow = new Row("PDDiskStyleChange");
            diskStyleChangeRow.set("DEPLOYMENT_ID", deploymentID);
            diskStyleChangeRow.set("STATUS", -1);
            diskStyleChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return diskStyleChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDiskStyleTable",e);
            throw e;
        }
    }

    public Row populateComputerNameChangeTable(Long deploymentID) throws Exception {
        try {
            Row computerNameChangeRow = new Row("PDComputerNameChange");
            computerNameChangeRow.set("DEPLOYMENT_ID", deploymentID);
            computerNameChangeRow.set("STATUS", -1);
            computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return computerNameChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateComputerNameChangeTable",e);
            throw e;
        }
    }

    public Row populateDomainChangeTable(Long deploymentID) throws Exception {
        try {
            Row domainChangeRow = new Row("PDDomainChange");
            domainChangeRow.set("DEPLOYMENT_ID", deploymentID);
            domainChangeRow.set("STATUS", -1);
            domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return domainChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDomainChangeTable",e);
            throw e;
        }
    }

    public Row populateUserAccountsTable(Long deploymentID, Long deploymentUserId) throws Exception {
        try {
            Row userAccountRow = new Row("PDUserManagement");
            userAccountRow.set("DEPLOYMENT_ID", deploymentID);
            userAccountRow.set("DEPLOYMENT_USER_ID", deploymentUserId);
            userAccountRow.set("STATUS", -1);
            userAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));

            return userAccountRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateUserAccountsTable",e);
            throw e;
        }
    }

    /**
     * This starts in the not-started state. The caller may overwrite STATUS and REMARKS when the
     * domains mismatch.
     */
    public Row populateDomainUserAccountsTable(Long deploymentID, Long domainUserId) throws Exception {
        try {
            Row userAccountRow = new Row("PDDomainUserManagement");
            userAccountRow.set("DEPLOYMENT_ID", deploymentID);
            userAccountRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserId);
            userAccountRow.set("STATUS", -1);
            userAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return userAccountRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDomainUserAccountsTable",e);
            throw e;
        }
    }

    public Row populateOldUserDeletionTable(Long deploymentID, Long userID) throws Exception {
        try {
            Row oldUserAccountRow = new Row("PDOldUserDeletion");
            oldUserAccountRow.set("DEPLOYMENT_ID", deploymentID);
            oldUserAccountRow.set("USER_ACCOUNT_ID", userID);
            oldUserAccountRow.set("STATUS", -1);
            oldUserAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return oldUserAccountRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateOldUserDeletionTable",ex);
            throw ex;
        }
    }
    public Row populateDomainOUTable(Long deploymentID, Long domainOUID) throws Exception {
        try {
            Row ouStatusRow = new Row("PDDomainOUManagement");
            ouStatusRow.set("DEPLOYMENT_ID", deploymentID);
            ouStatusRow.set("DOMAIN_OU_ID", domainOUID);
            ouStatusRow.set("STATUS", -1);
            ouStatusRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return ouStatusRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDomainOUTable",e);
            throw e;
        }
    }

	/*
	 * Builds the initial rows for an OS deployment's USMT restore, package, wait and driver steps. All
	 * methods except populateDriverInstallationTable only return a row; the caller must persist it.
	 */
	
	/**
	 * Returns an unsaved USMTRestoreDetails row whose status and remarks show whether the restore
	 * can proceed.
	 */
	public Row populateUsmtRestoreDetailsTable(Long resourceID, Long timeStamp,
			Long usmtBackupID, Long roID, boolean isDomainMismatch)
			throws Exception
	{
		try {
			DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"), usmtBackupID, QueryConstants.EQUAL));
			// The branch office linked to the backup's share repository, used by the mismatch
			// check below. If that value is absent, toString throws, and the catch logs and
			// rethrows.
			long usmtBackupROId = Long.parseLong(usmtBackupDetailsDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			Row usmtRestoreDetailsRow = new Row("USMTRestoreDetails");
			usmtRestoreDetailsRow.set("MACHINE_ID", resourceID);
			usmtRestoreDetailsRow.set("TIMESTAMP", timeStamp);
			usmtRestoreDetailsRow.set("USMT_BACKUP_ID", usmtBackupID);
			// Branch order sets precedence: a domain mismatch wins over a missing license, which
			// wins over a branch office mismatch. Only when none applies does the row start as -1
			// with a "not started" remark.
			if (isDomainMismatch) {
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", 0);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_DOMAIN_MISMATCH", new Object[0]));
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_DOMAIN_MISMATCH", new Object[0]), null));
			} else if (OSDUsmtBackupUtil.getInstance().isUSMTEnabledForCurrentLicense() == false) {
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", 
						-3);
				usmtRestoreDetailsRow.set("REMARKS", 
						I18N.getMsg("osd.usmtLib.USMT_RESTORE_LICENSE_NOT_SUPPORTED", new Object[0]) 
						+ I18N.getMsg("osd.usmtLib.ENTERPRISE_EDITION", new Object[0])
						+ I18N.getMsg("osd.usmtLib.UPGRADE_AND_RETRY", new Object[0]));
				// Built from the same three concatenated messages as REMARKS, so both columns
				// carry the same notice.
				usmtRestoreDetailsRow.set("REMARKS_EN", 
						I18NUtil.transformRemarksInEnglish(
								(I18N.getMsg("osd.usmtLib.USMT_RESTORE_LICENSE_NOT_SUPPORTED", new Object[0]) 
										+ I18N.getMsg("osd.usmtLib.ENTERPRISE_EDITION", new Object[0])
										+ I18N.getMsg("osd.usmtLib.UPGRADE_AND_RETRY", new Object[0])), null));
			} else if (roID != null && roID != usmtBackupROId) {
				// A null roID skips this check. roID is unboxed against the primitive backup
				// office id, so values are compared rather than Long references.
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", 
						-2);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]));
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.usmtLib.USMT_RESTORE_RO_MISMATCH", new Object[0]), null));
			} else {
				usmtRestoreDetailsRow.set("USMT_RESTORE_STATUS", -1);
				usmtRestoreDetailsRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
				usmtRestoreDetailsRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(I18N.getMsg("osd.common.NOT_STARTED", new Object[0]), null));
			}
			return usmtRestoreDetailsRow;
		} catch (Exception ex) {
			// Logs and rethrows, so callers still see the original failure.
			osdLogger.log(Level.WARNING,
					"Caught exception in populateUsmtRestoreDetailsTable", ex);
			throw ex;
		}
	}

	public Row populateRestoreUserProfileRelTable(Long userProfileId,
			Boolean setDefaultPassword, String usmtUserPassword)
			throws Exception
	{
		try {
			Row restoreUserProfileRelRow = new Row("RestoreUserProfileRel");
			restoreUserProfileRelRow.set("USER_PROFILE_ID", userProfileId);
			restoreUserProfileRelRow.set("SET_DEFAULT_PASSWORD",
					setDefaultPassword);
			// The expire-password setting is read only when a default password is being set;
			// otherwise it is stored as false. A null setDefaultPassword throws
			// NullPointerException on unboxing.
			boolean usmtExpirePassword = setDefaultPassword ? OSDUtil.getInstance().getUSMTExpirePasswordStatus()
					: false;
			restoreUserProfileRelRow.set("USMT_EXPIRE_PASSWORD",
					usmtExpirePassword);
			restoreUserProfileRelRow.set("USMT_USER_PASSWORD", usmtUserPassword);
			return restoreUserProfileRelRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populateUsmtRestoreDetailsTable", ex);
			throw ex;
		}
	}

	public Row populatePackageTable(Long deployId, Long packageId,
			Long versionNo) throws Exception
	{
		try {
			Row packageManagementRow = new Row("PDPackageManagement");
			packageManagementRow.set("DEPLOYMENT_ID", deployId);
			packageManagementRow.set("DEPLOYMENT_PACKAGE_ID", packageId);
			// Every new package row starts at -1 with a "not started" remark, like the wait and
			// restore rows.
			packageManagementRow.set("STATUS", -1);
			packageManagementRow.set("PACKAGE_VERSION", versionNo);
			packageManagementRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return packageManagementRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populatePackageTable", ex);
			throw ex;
		}
	}

	public void populateDriverInstallationTable(Long deployId, Integer groupId, Integer status, String remarks)
			throws Exception {
		try {
			Criteria criteria = new Criteria(Column.getColumn("PDDriverInProgress", "DEPLOYMENT_ID"), deployId, QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("PDDriverInProgress", "DRIVER_INSTALL_GROUP"), groupId, QueryConstants.EQUAL));
			DataObject driverInProgressDO = SyMUtil.getPersistence().get("PDDriverInProgress", criteria);
			// Inserts only when no row exists for this deployment and install group. An existing
			// row is left as is, so its status and remarks are not overwritten.
			if (driverInProgressDO == null || driverInProgressDO.isEmpty()) {
				Row driverInstallationRow = new Row("PDDriverInProgress");
				driverInstallationRow.set("DEPLOYMENT_ID", deployId);
				driverInstallationRow.set("DRIVER_INSTALL_GROUP", groupId);
				driverInstallationRow.set("STATUS", status);
				driverInstallationRow.set("REMARKS", remarks);
				driverInProgressDO.addRow(driverInstallationRow);
				SyMUtil.getPersistence().add(driverInProgressDO);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in populateDriverInstallationTable", ex);
			throw ex;
		}
	}

	public Row populateComputerNameAssignWaitTable(Long deployId)
			throws Exception {
		try {
			Row computerNameAssignRow = new Row("DeploymentToComputerName");
			computerNameAssignRow.set("DEPLOYMENT_ID", deployId);
			computerNameAssignRow.set("WAIT_STATUS", -1);
			computerNameAssignRow.set("WAIT_REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return computerNameAssignRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populateComputerNameAssignWaitTable",ex);
			throw ex;
		}
	}

	public Row populateWaitDetailsTable(Long deployId, Integer waitGroup,
			Integer waitType) throws Exception
	{
		try {
			Row waitDetailsRow = new Row("PDWaitDetails");
			waitDetailsRow.set("DEPLOYMENT_ID", deployId);
			waitDetailsRow.set("WAIT_GROUP", waitGroup);
			waitDetailsRow.set("WAIT_TYPE", waitType);
			waitDetailsRow.set("STATUS", -1);
			waitDetailsRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED", new Object[0]));
			return waitDetailsRow;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,
					"Caught exception in populateComputerNameAssignWaitTable",
					ex);
			throw ex;
		}
	}

    /**
     * Handles one error report from an agent: code 4 is image creation, 5 is deployment, 1 is
     * agent installation, and 2, 3 and 7 only store an error row. All numeric fields must be
     * present and parseable, or nothing past that point runs.
     */
    public void processErrorJSON(Hashtable<String, Object> errorHash) {
        try {
            int incomingCode = Integer.parseInt(errorHash.get("CODE").toString());
            Long osdResourceID;
            Long remoteOfficeID;
            osdResourceID = Long.valueOf(errorHash.get("OSD_RESOURCE_ID").toString());
            remoteOfficeID = Long.valueOf(errorHash.get("BRANCH_OFFICE_ID").toString());

            Boolean isStandaloneDeployment = false;
            if (errorHash.containsKey("BOOT_ENVIRONMENT")) {
                int deploymentMode = Integer.parseInt(errorHash.get("BOOT_ENVIRONMENT").toString());
                isStandaloneDeployment = (deploymentMode == 3);

            }
            String errorMsg = errorHash.get("ERROR_MESSAGE").toString();
            int systemErrorCode = Integer.parseInt(errorHash.get("SYSTEM_ERROR_CODE").toString());
            int internalErrorCode = Integer.parseInt(errorHash.get("INTERNAL_ERROR_CODE").toString());
            int systemModuleNo = Integer.parseInt(errorHash.get("SYSTEM_MODULE").toString());
            int systemLineNo = Integer.parseInt(errorHash.get("SYSTEM_LINE_NUM").toString());
            int internalModuleNo = Integer.parseInt(errorHash.get("INTERNAL_MODULE").toString());
            int internalLineNo = Integer.parseInt(errorHash.get("INTERNAL_LINE_NUM").toString());
            int fileAccessType = Integer.parseInt(errorHash.get("FILE_ACCESS_TYPE").toString());
            int reqType = Integer.parseInt(errorHash.get("REQ_TYPE").toString());
            if (incomingCode == 4) {//Image Creation status
                Long imageID = Long.valueOf(errorHash.get("IMAGE_ID").toString());
                // When the image ID is -1, the image is first looked up from the offline details
                // in the hash; only if that lookup also gives -1 is a new offline image record
                // created and its generated IMAGE_ID read back.
                if (imageID == -1) { //imageID -1: image details are not known yet, look up or add them
                    imageID = getOfflineImageID(errorHash);
                    if(imageID == -1){
                    	DataObject offlineImageDo = populateOfflineImageCreation(errorHash);
                    	imageID =(Long) offlineImageDo.getFirstValue("ImageDetails", "IMAGE_ID");
                    }
                    
                }
                DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
                if (!imageDO.isEmpty()) {
                	
                	 // Only the first entry of DISK_PROPERTIES is read, and within it only the
                	 // value under its first key; an empty list or map throws here and the whole
                	 // call ends in the catch below.
                	 ArrayList<Hashtable<String, Object> > diskProperties = (ArrayList<Hashtable<String, Object>>)errorHash.get("DISK_PROPERTIES");
                	 Hashtable<String, Object> disksProperty = diskProperties.get(0);
                     Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);

                    Row imageRow = imageDO.getFirstRow("ImageDetails");
                    String imageStatus;
                    // Request type 17 marks the image Interrupted (status 3); every other request
                    // type marks it Failed (status 0), and the same word is passed into the event
                    // text.
                    if (reqType == 17) { // Interrupted Imaging is 17
                        imageRow.set("IMAGE_STATUS", 3); //Interrupted
                        imageStatus = "interrupted";
                    } else {
                        imageRow.set("IMAGE_STATUS", 0); //Failed
                        imageStatus = "failed";
                    }
                    imageRow.set("IMAGE_CREATED_TIME", System.currentTimeMillis());
                    imageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    imageRow.set("REMARKS", errorMsg);
                    imageRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    imageRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    imageRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    imageRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    imageRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    imageRow.set("IS_GPT_EFI_AVAILABLE", false);
                    imageRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));

                    imageDO.updateRow(imageRow);
                    SyMUtil.getPersistence().update(imageDO);
                    
                    updateImageErrorCode(imageID, systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
                    OSDLogUtil.getInstance().logImageCreation(imageID, imageRow.get("IMAGE_NAME").toString(), OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString(), System.currentTimeMillis(), "FAILED", errorMsg);
                    Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                    String imageName = SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL)).getFirstValue("ImageDetails", "IMAGE_NAME").toString();
                    String i18nKey = "osd.imgLib.imaging.IMAGE_FAIL_EVENT";
                    // The event arguments are the image name and status joined by "@@@", for
                    // example "Win10Base@@@failed".
                    Object i18nArgs = imageName.toString() + "@@@" + imageStatus;
                    DCEventLogUtil.getInstance().addEvent(10001, imageRow.get("IMAGE_CREATED_BY").toString(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());

                    DataObject shrinkDetailsDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage(imageID);
                    boolean isShrunkImage = !shrinkDetailsDO.isEmpty();
                    OSDMETrackUtil.getInstance().invokeImageCreationFailedMETrackListener(imageHash.get("OS_TYPE").toString(), imageHash.get("OS_ARCHITECTURE").toString(), (Long) imageHash.get("IMAGE_LOCATION_ID"), imageHash.get("OS_NAME").toString(), systemErrorCode, internalErrorCode, diskProperty.get("BIOS_MODE").toString(),
                    		OSDUtil.getInstance().getDiskDriveType(Integer.valueOf(diskProperty.get("DISK_DRIVE_TYPE").toString())).getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString(), diskProperty.get("SECURE_BOOT").toString(), Long.valueOf(diskProperty.get("HARD_DISK_SIZE").toString()), remoteOfficeID, isShrunkImage);
                    // An interrupted image keeps its files on the share; only a failed one is
                    // deleted, and that happens last, after status, logs, event and tracking are
                    // recorded.
                    if (reqType != 17) { //~Interrupted
                        OSDImagingUtil.getInstance().deleteImageFromShare(imageID);
                    }
                }
            } else if (incomingCode == 5) { //Deployment status
                String macAddress = errorHash.get("MAC_ADDRESS").toString();
                // Service tag and disk serial stay null here, so the machine is matched by MAC
                // address alone.
                String serviceTag = null;
                String diskDriveSerialNumber = null;
                Long timestamp = Long.valueOf(errorHash.get("TIMESTAMP").toString());
                Long deploymentId = -1L;
                Long templateId = -1L;
                // Without BRANCH_OFFICE_ID the local office is used; note that the code above
                // already reads that key unconditionally.
                Long roID = OSDConstants.LOCAL_OFFICE;
                if (errorHash.containsKey("DEPLOYMENT_ID")) {
                    deploymentId = Long.parseLong(errorHash.get("DEPLOYMENT_ID").toString());
                }
                if (errorHash.containsKey("BRANCH_OFFICE_ID")) {
                    roID = Long.parseLong(errorHash.get("BRANCH_OFFICE_ID").toString());
                }
                Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
                addOrUpdateDeploymentComputerDetails(machineId, errorHash.get("MANUFACTURER_NAME").toString(), errorHash.get("MODEL_NAME").toString(), deploymentDO);
                ArrayList<Hashtable<String, Object> > diskProperties = (ArrayList<Hashtable<String, Object>>)errorHash.get("DISK_PROPERTIES");
           	 	Hashtable<String, Object> disksProperty = diskProperties.get(0);
                Hashtable<String, Object> diskProperty = (Hashtable<String, Object>)disksProperty.get(disksProperty.keySet().toArray()[0]);
                // An existing deployment row is updated in place; otherwise a new failed
                // deployment row is built from the hash, with one DeploymentInProgress row for the
                // whole deployment (partition -1) and one for each template partition, all at 0
                // percent.
                if (!deploymentDO.isEmpty()) {
                    Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                    deploymentRow.set("DEPLOYMENT_STATUS", 0);
                    deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
                    deploymentRow.set("REMARKS", errorMsg);
                    deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                    deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                    deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                    deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                    deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    deploymentDO.updateRow(deploymentRow);
                    deploymentId = Long.valueOf(deploymentRow.get("DEPLOYMENT_ID").toString());
                    templateId = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
                    SyMUtil.getPersistence().update(deploymentDO);
                    // Deployment type 4 also ends its task and reports a zero-touch failure.
                    if (Integer.parseInt(deploymentRow.get("DEPLOYMENT_TYPE").toString()) == 4) {
                        OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
                        OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(systemErrorCode, internalErrorCode, "ZTD_DEPLOYMENT_FAILED");
                    }
                } else {
                    templateId = Long.valueOf(errorHash.get("TEMPLATE_ID").toString());
                    Row deploymentRow = new Row("DeploymentDetails");
                    deploymentRow.set("MACHINE_ID", machineId);
                    deploymentRow.set("TEMPLATE_ID", templateId);
                    // Boot environment 3 records the deployment as type 3, every other value as
                    // type 2.
                    deploymentRow.set("DEPLOYMENT_TYPE", (isStandaloneDeployment) ? 3 : 2);
                    deploymentRow.set("START_TIME", System.currentTimeMillis());
                    deploymentRow.set("DEPLOYMENT_STATUS", 0);
                    deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
                    deploymentRow.set("REMARKS", errorMsg);
                    deploymentRow.set("TIMESTAMP", timestamp);
                    deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
                    deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
                    deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
                    deploymentRow.set("DISK_DRIVE_TYPE", diskProperty.get("DISK_DRIVE_TYPE"));
                    deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
                    deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
                    deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
                    deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
                    deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
                    deploymentDO.addRow(deploymentRow);
                    Row deploymentInProgressRow = new Row("DeploymentInProgress");
                    deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                    deploymentInProgressRow.set("PARTITION_ID", -1);
                    deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f);
                    deploymentDO.addRow(deploymentInProgressRow);
                    Iterator partitionsIterator = SyMUtil.getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL)).getRows("DeploymentPartitions");
                    while (partitionsIterator.hasNext()) {
                        Row partitionRow = (Row) partitionsIterator.next();
                        Row deploymentPartitionRow = new Row("DeploymentInProgress");
                        deploymentPartitionRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID"));
                        deploymentPartitionRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID"));
                        deploymentPartitionRow.set("COMPLETED_PERCENT", 0.0f);
                        deploymentDO.addRow(deploymentPartitionRow);
                    }
                    SyMUtil.getPersistence().add(deploymentDO);
                    // The new deployment ID is looked up again by timestamp and machine identity
                    // after the add, because the later steps need it.
                    deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, macAddress, serviceTag, diskDriveSerialNumber);
                }

                // UserName is preferred; USER_NAME is used only when UserName is missing, null or
                // empty.
                String deploymentInitiatedUser = null;
                if (errorHash.containsKey("UserName") && errorHash.get("UserName") != null) {
                    deploymentInitiatedUser = (deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()) ? errorHash.get("UserName").toString() : deploymentInitiatedUser;
                }
                if (errorHash.containsKey("USER_NAME") && errorHash.get("USER_NAME") != null) {
                    deploymentInitiatedUser = (deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()) ? errorHash.get("USER_NAME").toString() : deploymentInitiatedUser;
                }

                OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID, deploymentId);
                populatePostDeploymentTables(deploymentId, templateId, machineId, roID, timestamp);
                OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, deploymentInitiatedUser);
                updateDeploymentErrorCode(deploymentId, systemErrorCode, internalErrorCode, systemModuleNo, systemLineNo, internalModuleNo, internalLineNo, fileAccessType);
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));

                // Template -1 means no template is known, so failure tracking for the deployed
                // image is skipped.
                if (templateId != -1) {
                    Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                    Hashtable<String, Object> imageDeployedHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                    Criteria imageCriteria = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                    // Shrink status 2 on any partition of the image marks the deployment as a
                    // shrink deployment for tracking.
                    imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
                    DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
                    boolean isShrinkDeployment = !imageDetailsDO.isEmpty();
                    OSDMETrackUtil.getInstance().invokeDeploymentFailedMETrackListener(imageDeployedHash, diskProperty, errorHash, systemErrorCode, internalErrorCode, isShrinkDeployment, roID, isStandaloneDeployment);
                }
                OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, serviceTag, System.currentTimeMillis(), "FAILED", errorMsg);
            } else if (incomingCode == 1) { //Agent installation status
                // Agent installation failure sets the resource status to -1 and stores the message
                // before the shared error row is written.
                DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
                Row resourceRow = resourceDO.getRow("OSDResource");
                resourceRow.set("AGENT_INSTALLATION_STATUS", -1);
                resourceRow.set("REMARKS", errorMsg);
                resourceRow.set("REMARKS_EN", I18NUtil.transformRemarksInEnglish(errorMsg, null));

                resourceDO.updateRow(resourceRow);
                SyMUtil.getPersistence().update(resourceDO);

                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);
            } else if (incomingCode == 2) {
                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);
            } else if (incomingCode == 3) {
                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);

            } else if (incomingCode == 7) {
                updateErrorRow(osdResourceID, incomingCode, errorMsg, systemErrorCode);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processError", e);
        }
    }

    /**
     * Keeps a single ImageErrorCode row per image: it is added on first failure and overwritten on
     * later ones. Database errors are logged and not rethrown.
     */
    public void updateImageErrorCode(Long imageID, int systemErrorCode, int internalErrorCode, int systemModuleNo, int systemLineNo, int internalModuleNo, int internalLineNo, int fileAccessType) {
        try {
            DataObject errorCodeDO = SyMUtil.getPersistence().get("ImageErrorCode", new Criteria(Column.getColumn("ImageErrorCode", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            if (errorCodeDO.isEmpty()) {
                Row errorCodeRow = new Row("ImageErrorCode");
                errorCodeRow.set("IMAGE_ID", imageID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            } else {
                Row errorCodeRow = errorCodeDO.getFirstRow("ImageErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updating Image ErrorCode", e);
        }
    }

    /**
     * Upserts the single error-code row for a deployment: it inserts when none exists, otherwise
     * it overwrites every field. Persistence failures are only logged.
     */
    public void updateDeploymentErrorCode(final Long deploymentID, final int systemErrorCode, final int internalErrorCode, final int systemModuleNo, final int systemLineNo, final int internalModuleNo, final int internalLineNo, final int fileAccessType) throws Exception {
        try {
            final DataObject errorCodeDO = SyMUtil.getPersistence().get("DeploymentErrorCode", new Criteria(Column.getColumn("DeploymentErrorCode", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));
            if (errorCodeDO.isEmpty()) {
                final Row errorCodeRow = new Row("DeploymentErrorCode");
                errorCodeRow.set("DEPLOYMENT_ID", deploymentID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else {
                final Row errorCodeRow = errorCodeDO.getFirstRow("DeploymentErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", fileAccessType);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updating Deployment ErrorCode", e);
        }
    }

    /**
     * Dispatches an agent request on ACTIVE_APPLICATION and REQUEST_TYPE. The first matching
     * branch wins, and unknown combinations are ignored. A missing key or a non-numeric value is
     * logged, not rethrown.
     */
    public void processRequestJSON(final Hashtable<String, Object> requestHash) throws Exception {
        try {
            final int activeApplication = Integer.parseInt(requestHash.get("ACTIVE_APPLICATION").toString());
            final int requestType = Integer.parseInt(requestHash.get("REQUEST_TYPE").toString());
            final Long roID = Long.parseLong(requestHash.get("BRANCH_OFFICE_ID").toString());
            final Long clientID = Long.parseLong(requestHash.get("CLIENT_ID").toString());
            if (activeApplication == 5 && (requestType == OSDConstants.VALIDATE_USER_AUTH_CODE || requestType == OSDConstants.GET_DEPLOYMENT_TEMPLATES_REQUEST_TYPE)) {
                OSDTaskProcessUtil.getInstance().processAgentforTask(requestHash, clientID);
            }
            else if (activeApplication == 21 && requestType == OSDConstants.VALIDATE_SD_TASK_AUTH_CODE) {
                OSDTaskProcessUtil.getInstance().validateAuthCode(requestHash, clientID, "", null, null, -1L, false, true);
            }
            else if (activeApplication == 21 && requestType == OSDConstants.SD_TASK_DETAILS_CODE) {
                final Long sdToolID = Long.valueOf(requestHash.get("TOOL_ID").toString());
                OSDTaskProcessUtil.getInstance().sendStandaloneDeploymentTaskDetailsToAgent(sdToolID, clientID);
            }
            else if (requestType == OSDConstants.SERVER_INFO_REQUEST) {
                this.sendServerInfoJSON(clientID, roID);
            }
            else if (requestType == OSDConstants.SHARE_REPOSITORY_REQUEST) {
                this.sendShareRepositoryJSON(clientID, roID);
            }
            else if (requestType == OSDConstants.DRIVER_REPOSITORY_REQUEST) {
                this.sendDriverRepositoryJSON(clientID, roID);
            }
            else if (requestType == OSDConstants.AGENT_BOOT_REQUEST) {
                OSDUtil.getInstance().processAgentBootInfoJSON(requestHash, clientID);
            }
            else if (requestType == OSDConstants.OFFLINE_IMAGE_VALIDATION_REQUEST) {
                this.sendImageValidationJSON(requestHash, clientID);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processRequestJSON", e);
        }
    }

    /**
     * Builds the ComputerSettingResponse for a deployment target, covering user accounts, machine
     * settings, the assigned computer name and the migration flag, then sends it to the agent. Any
     * failure is logged and nothing is sent.
     */
    public void processComputerSettingRequest(final Hashtable<String, Object> requestHash) throws Exception {
        try {
            final Long clientID = Long.parseLong(requestHash.get("CLIENT_ID").toString());
            final Long templateId = Long.parseLong(requestHash.get("TEMPLATE_ID").toString());
            final int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateId);
            final String macAddress = requestHash.get("MAC_ADDRESS").toString();
            final String serviceTag = requestHash.get("SERIAL_NUMBER").toString();
            final String diskDriveSerialNumber = null;
            final Long machineId = OSDUtil.getInstance().getMachineId(macAddress, null, diskDriveSerialNumber);
            final Long timestamp = Long.valueOf(requestHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (requestHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(requestHash.get("DEPLOYMENT_ID").toString());
            }
            final DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
            if (!deploymentDO.isEmpty()) {
                // The deployment ID stored for this machine and timestamp overrides the one sent
                // by the agent, or the -1 default when none was sent.
                deploymentId = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
            }
            final int machineType = requestHash.containsKey("MACHINE_TYPE") ? Integer.parseInt(requestHash.get("MACHINE_TYPE").toString()) : -1;
            final String deviceCode = DeploymentTemplateUtil.getInstance().getDeviceTypeCode(machineType);
            final String roCode = DeploymentTemplateUtil.getInstance().getROCodeForRemoteOffice(Long.valueOf(requestHash.get("REMOTE_OFFICE_ID").toString()));
            final JSONObject sendResponseObject = new JSONObject();
            String domainName = "";
            Long macSettingId = -1L;
            Long macDomainID = -1L;
            DataObject macSettingsDO = null;
            // MAC-specific settings are consulted only when the template allows a per-machine
            // override; otherwise both domain values stay at -1 and domainName stays empty.
            if (templateOverride == 1) {
                macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(machineId);
                macSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
                if (macSettingsDO != null && !macSettingsDO.isEmpty() && macSettingsDO.containsTable("MacSettingsDomains")) {
                    domainName = macSettingsDO.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
                    final Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL);
                    final Row domainSettingRow = macSettingsDO.getRow("Resource", resourceCriteria);
                    if (domainSettingRow != null) {
                        macDomainID = Long.parseLong(domainSettingRow.get("RESOURCE_ID").toString());
                    }
                }
            }
            final DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId);
            Long domainID = -1L;
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                domainID = (Long) postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID");
            }
            // This first mismatch value only filters the user accounts; it is computed again
            // further down with the migration states added before it drives USER_MIGRATION_STATE.
            boolean isDomainMismatch = domainID != -1L && macDomainID != -1L && !domainID.equals(macDomainID) && templateOverride == 1;
            final JSONObject responseObj = new JSONObject();
            final JSONArray userAccount = OSDDeploymentUtil.getInstance().getUserAccountsForMachine(machineId, templateId, isDomainMismatch, templateOverride);
            if (userAccount.length() > 0) {
                responseObj.put("UserAccounts", userAccount);
                final DataObject pdUserAccountsDO = OSDDeploymentUtil.getInstance().getUserAccountsDO(deploymentId);
                DataObject pdDomainUserAccountsDO = OSDDeploymentUtil.getInstance().getDomainUserAccountsDO(deploymentId);
                final DataObject pdUserManagementAccountsDO = (DataObject)new WritableDataObject();
                for (int i = 0; i < userAccount.length(); ++i) {
                    JSONObject userObject = userAccount.getJSONObject(i);
                    userObject = userObject.getJSONObject("UserAccount");
                    if (Boolean.parseBoolean(userObject.get("IS_DOMAIN_USER").toString())) {
                        final Criteria userAccountCriteria = new Criteria(Column.getColumn("PDDomainUserManagement", "DOMAIN_USER_ACCOUNT_ID"), userObject.getLong("DEPLOYMENT_USER_ID"), QueryConstants.EQUAL);
                        // A row is added only for accounts not yet linked to this deployment, so a
                        // repeated request does not insert duplicates. Domain and local accounts
                        // are kept in separate tables.
                        final Row userAccountRow = !pdDomainUserAccountsDO.isEmpty() ? pdDomainUserAccountsDO.getRow("PDDomainUserManagement", userAccountCriteria) : null;
                        if (userAccountRow == null) {
                            pdUserManagementAccountsDO.addRow(this.populateDomainUserAccountsTable(deploymentId, userObject.getLong("DEPLOYMENT_USER_ID")));
                        }
                    }
                    else {
                        final Criteria userAccountCriteria = new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_USER_ID"), userObject.getLong("DEPLOYMENT_USER_ID"), QueryConstants.EQUAL);
                        final Row userAccountRow = !pdUserAccountsDO.isEmpty() ? pdUserAccountsDO.getRow("PDUserManagement", userAccountCriteria) : null;
                        if (userAccountRow == null) {
                            pdUserManagementAccountsDO.addRow(this.populateUserAccountsTable(deploymentId, userObject.getLong("DEPLOYMENT_USER_ID")));
                        }
                    }
                }
                // All new links are written in one add call after the loop.
                SyMUtil.getPersistence().add(pdUserManagementAccountsDO);
            }
            JSONObject machineSettingsObj = new JSONObject();
            final Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
            final DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            // A domain from the MAC settings takes precedence; otherwise the template's
            // post-deployment settings supply the domain through DOMAIN_NETBIOS_NAME.
            if (!domainName.trim().isEmpty()) {
                machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(null, imageDO, domainName);
                // macSettingsDO is non-null here because domainName is only set in the MAC
                // settings branch above.
                if (macSettingsDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", macSettingsDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", macSettingsDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                final String ou = MacDeploymentSettings.getInstance().getDomainOUForSetting(machineId);
                if (ou != null) {
                    machineSettingsObj.put("DOMAIN_OU_INFO", ou);
                }
            }
            else {
                machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(postDeploymentDO, imageDO, null);
                domainName = machineSettingsObj.getString("DOMAIN_NETBIOS_NAME");
            }
            final int isAgentUIComputerNameRequest = Integer.parseInt(requestHash.get("DISPLAY_IN_AGENT_UI").toString());
            String computerName = DynamicMachineNameUtil.getInstance().getMachineName(macAddress, templateId, deploymentId, serviceTag, deviceCode, roCode, templateOverride, domainName, isAgentUIComputerNameRequest);
            final StringBuilder configuredComputerName = new StringBuilder();
            String reformedComputerName = "";
            final DataObject dynamicMachineNameDO = DynamicMachineNameUtil.getInstance().getDynamicMachinePattern(templateId);
            if (dynamicMachineNameDO != null && !dynamicMachineNameDO.isEmpty()) {
                final Row dynamicMachineNameRow = dynamicMachineNameDO.getRow("DynamicMachinePattern");
                if (dynamicMachineNameRow != null) {
                    final String pattern = dynamicMachineNameRow.get("MACHINE_PATTERN_NAME").toString();
                    // A pattern without both brackets is left unparsed, so
                    // CONFIGURED_COMPUTER_NAME and REFORMED_COMPUTER_NAME go out empty.
                    if (pattern.contains("<") && pattern.contains(">")) {
                        pattern.trim();
                        // Wrap every text segment between the angle brackets as its own <...> token
                        StringBuilder temp = new StringBuilder();
                        for (int i = 0; i < pattern.length(); ++i) {
                            final char ch = pattern.charAt(i);
                            if (ch != '<' && ch != '>') {
                                temp.append(ch);
                            }
                            else {
                                // Brackets only act as separators: "PC-<SERIALNO>" becomes
                                // "<PC-><SERIALNO>", and an empty segment such as "<>" adds no
                                // token.
                                if (temp.length() > 0) {
                                    configuredComputerName.append("<");
                                    configuredComputerName.append(temp.toString());
                                    configuredComputerName.append(">");
                                }
                                temp = new StringBuilder();
                            }
                        }
                        // Text after the last bracket is flushed here, otherwise a trailing
                        // literal like "<ROCODE>-X" would lose "-X".
                        if (temp.length() > 0) {
                            configuredComputerName.append("<");
                            configuredComputerName.append(temp.toString());
                            configuredComputerName.append(">");
                        }
                        // The placeholders are replaced as plain substrings, so a literal segment
                        // that happens to contain "ROCODE" or "SERIALNO" is substituted too.
                        reformedComputerName = configuredComputerName.toString();
                        reformedComputerName = reformedComputerName.replace("SERIALNO", serviceTag);
                        reformedComputerName = reformedComputerName.replace("DEVICETYPE", deviceCode);
                        reformedComputerName = reformedComputerName.replace("ROCODE", roCode);
                    }
                }
            }
            // A request coming from the agent UI never gets the AD uniqueness check; otherwise the
            // customer parameter decides.
            if (isAgentUIComputerNameRequest != 1 && Boolean.valueOf(OSDUtil.getInstance().getOSDCustomerParameter("COMPUTER_AD_CHECK"))) {
                computerName = this.computerDomainCheck(templateId, computerName, domainName);
            }
            sendResponseObject.put("MACHINE_NAME_ASSIGNED", computerName);
            Boolean isTemplateOverWriteWithMacSettings = Boolean.valueOf(false);
            if (templateOverride == 1) {
                final String macSettingsComputerName = DynamicMachineNameUtil.getInstance().getMACComputerName(machineId);
                // When the MAC setting supplies its own computer name, the template pattern does
                // not apply, so both pattern fields go out empty.
                isTemplateOverWriteWithMacSettings = !macSettingsComputerName.isEmpty();
            }
            sendResponseObject.put("CONFIGURED_COMPUTER_NAME", isTemplateOverWriteWithMacSettings ? "" : configuredComputerName.toString());
            sendResponseObject.put("REFORMED_COMPUTER_NAME", isTemplateOverWriteWithMacSettings ? "" : reformedComputerName);
            final int manualComputerName = this.isManualComputerName(templateId);
            sendResponseObject.put("IS_MANUAL_COMPUTER_NAME_ENABLED", manualComputerName);
            final int templateUserMigrationState = OSDDeploymentUtil.getInstance().getTemplateUserMigrationState(templateId);
            final int macUserMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(machineId);
            boolean isUSMTRoMismatch = false;
            // This assumes the deployment lookup returned a row; with an empty result, the
            // exception is only logged and no reply is sent.
            final long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            final long usmtBackupROId = OSDUsmtBackupUtil.getInstance().getUSMTBackupRoIDFromDeploymentID(deploymentId);
            // A value of -1 means no USMT backup is recorded for this deployment, so no office
            // mismatch is possible.
            if (usmtBackupROId != -1L && deploymentROId != usmtBackupROId) {
                isUSMTRoMismatch = true;
            }
            boolean isUSMTNotApplicable = false;
            if (!OSDUsmtBackupUtil.getInstance().isUSMTEnabledForCurrentLicense()) {
                isUSMTNotApplicable = true;
            }
            // Migration is turned off when a MAC-level domain setting differs from the template
            // domain while only the template, and not the MAC setting, asks for migration.
            isDomainMismatch = (templateOverride == 1 && macDomainID != -1L && domainID != -1L && !macDomainID.equals(domainID) && templateUserMigrationState == 1 && macUserMigrationState != 1);
            // Migration is also off when the USMT backup sits in another branch office, when the
            // license does not cover USMT, or when neither the template nor the MAC setting
            // enables it.
            if (isDomainMismatch || isUSMTRoMismatch || isUSMTNotApplicable || (templateUserMigrationState != 1 && macUserMigrationState != 1)) {
                responseObj.put("USER_MIGRATION_STATE", 0);
            }
            else {
                responseObj.put("USER_MIGRATION_STATE", 1);
            }
            // The name response is added only when there is a non-blank name; the check above
            // returns "" on any failure.
            if (computerName != null && !computerName.trim().equalsIgnoreCase("")) {
                responseObj.put("ComputerNameResponse", sendResponseObject);
            }
            if (machineSettingsObj != null && machineSettingsObj.length() > 0) {
                responseObj.put("MachineSettings", machineSettingsObj);
            }
            final JSONObject computerSettingsResponse = new JSONObject();
            computerSettingsResponse.put("ComputerSettingResponse", responseObj);
            // The wrapper always holds one key, so the MAC settings are always saved before the
            // reply is sent.
            if (computerSettingsResponse.length() > 0) {
                MacDeploymentSettings.getInstance().saveDeploymentSettingsMac(machineId, deploymentId);
            }
            getInstance().sendDataToAgent(clientID, computerSettingsResponse.toString(), "OSDA", false);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in processComputerSettingRequest : ", e);
        }
    }

    /**
     * Returns the MANUAL_COMPUTER_NAME flag for the template, or 0 when no row exists or the read
     * fails.
     */
    public int isManualComputerName(final Long templateId) {
        int manualComputerName = 0;
        final Criteria templateCrit = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId, QueryConstants.EQUAL);
        try {
            final DataObject dataObject = SyMUtil.getPersistence().get("PostDeploymentActions", templateCrit);
            manualComputerName = Integer.parseInt(dataObject.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting Manual computer name details : ", e);
        }
        return manualComputerName;
    }

    /**
     * Makes a computer name unique within an AD domain and caps its length at 15 characters.
     * Returns "" on any error.
     */
    public String computerDomainCheck(final Long templateId, String computerName, String domainName) {
        try {
            Properties domainProps = new Properties();
            // The domain is resolved in this order: the name given by the caller, then the
            // template's domain ID, then the domain recorded on the image.
            if (domainName != null && !domainName.isEmpty()) {
                domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
            }
            else {
                final DataObject postDOObject = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId);
                if (!postDOObject.isEmpty() && postDOObject.containsTable("TargetComputerDetails")) {
                    final Long domainNameId = Long.parseLong(OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId).getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID").toString());
                    domainProps = DomainHandler.getInstance().getDomainInfo(domainNameId);
                }
                else {
                    final Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                    final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL);
                    final DataObject imageDO = OSDImagingUtil.getInstance().getImageResourceDO(imageCriteria);
                    domainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                    domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                }
            }
            if (Boolean.valueOf(domainProps.get("IS_AD_DOMAIN").toString())) {
                // Append a numeric suffix until the name is no longer taken in AD
                int index = 0;
                boolean validateRes = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, computerName, 1);
                while (validateRes) {
                    ++index;
                    // Only the text before the first underscore is kept as the base, so "LAB_PC"
                    // becomes "LAB_1", then "LAB_2", until the name is reported as not taken.
                    computerName = computerName.split("_")[0] + "_" + index;
                    validateRes = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, computerName, 1);
                }
            }
            // The result is held to at most 15 characters; the overflow is cut from the end of the
            // base while the part after the first underscore is kept. For example,
            // "ABCDEFGHIJKLMNO_12" (18 characters) loses 3 and becomes "ABCDEFGHIJKL_12".
            if (computerName.length() > 15) {
                final int extraCharacters = computerName.length() - 15;
                // If the name has no underscore, index 1 throws, and the catch then returns an
                // empty name, which leaves ComputerNameResponse out of the agent reply.
                computerName = computerName.split("_")[0].substring(0, computerName.split("_")[0].length() - extraCharacters) + "_" + computerName.split("_")[1];
            }
            return computerName;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in checking computer name assignment during deployment:", e);
            return "";
        }
    }

    public void validateLicenseRequestJSON(final Hashtable<String, Object> requestHash) throws Exception {
        try {
            final Long clientID = Long.parseLong(requestHash.get("CLIENT_ID").toString());
            final Long templateId = Long.parseLong(requestHash.get("TEMPLATE_ID").toString());
            final String macAddress = requestHash.get("MAC_ADDRESS").toString();
            final String serviceTag = null;
            final String diskDriveSerialNumber = null;
            this.processLicenseRequest(clientID, macAddress, serviceTag, diskDriveSerialNumber, templateId);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in validateLicenseRequestJSON", e);
        }
    }

    /**
     * A retired machine gets request type 5 without a license check. In both branches
     * LICENSE_LIMIT_EXCEEDED is always present in the reply and defaults to 0.
     */
    public void processLicenseRequest(final Long clientID, final String macAddress, final String serviceTag, final String diskDriveSerialNumber, final Long templateId) throws Exception {
        final Boolean isRetiredTarget = OSDDeploymentUtil.getInstance().isMachineRetired(macAddress, serviceTag, diskDriveSerialNumber);
        JSONObject responseJSON = new JSONObject();
        if (!isRetiredTarget) {
            responseJSON = this.getLicenseResponse(macAddress, serviceTag, diskDriveSerialNumber, templateId);
            if (!responseJSON.has("LICENSE_LIMIT_EXCEEDED")) {
                responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
            }
        }
        else {
            responseJSON.put("LICENSE_REQUEST_TYPE", 5);
            responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
        }
        final JSONObject sendResponseObject = new JSONObject();
        sendResponseObject.put("LicenseValidation", (Object)responseJSON);
        getInstance().sendDataToAgent(clientID, sendResponseObject.toString(), "OSDA", false);
    }

	/**
	 * This will add/update the deployed machines, alter the license count and build the license response
	 *     
	 * @param     String
	 *            Contains the macaddress
	 * @param     String
	 *            Contains the service tag of the machine
	 * @param     String
	 *            Contains the disk drive serial number of the machine
	 * @param     Long
	 *            Contains the template ID of the template
	 *            
	 * @return           JSONObject
	 *                   License response for the patcher
	 */
	public JSONObject getLicenseResponse( String macAddress, String serviceTag, String diskDriveSerialNumber, Long templateId) {
		JSONObject licenseResponseJSON = new JSONObject();
		// Any failure is logged and the JSON built so far is returned, so a caller can get an
		// empty or partly filled response instead of an exception.
		try {
			int targetType = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate( templateId);
			int searchType = OSDLicenseOperations.getInstance().getLicenseType(macAddress, serviceTag, diskDriveSerialNumber);
			// A machine with no license yet takes a new one, subject to the limit for its target
			// type; any other result is an existing license being matched, upgraded or downgraded.
			if (searchType == OSDConstants.LICENSE_NOT_DEPLOYED.intValue()) {
				if ( LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(targetType) ) {
					boolean isManaged = LicenseProvider.getInstance().getDCLicenseAPI().isManagedMacAddress(macAddress, CustomerInfoUtil.getInstance().getCustomerId());
					// Past the limit, the machine is still given a license when its MAC is already
					// managed and the endpoint service is enabled; otherwise the response carries
					// the exceeded flag and request type 4, and nothing is stored.
					if ( !isManaged || !LicenseProvider.getInstance().isEndpointServiceEnabled() ) {
						licenseResponseJSON.put("LICENSE_LIMIT_EXCEEDED", 1);
						licenseResponseJSON.put("LICENSE_REQUEST_TYPE", 4);
					} else {
						OSDDeploymentUtil.getInstance().updateDeployedMachines(macAddress, serviceTag,diskDriveSerialNumber,OSDConstants.TARGET_DEPLOYED_STATUS,targetType);
						licenseResponseJSON.put("LICENSE_REQUEST_TYPE", 3);
						/*
						 * Used for adding the event log entry for the license
						 */
						String messageKey="osd.license.ADD_LICENSE_EVENT";
						String targetDisplayName =  "osd.license.WORKSTATION";
						// A target type of 1 is shown as a server in the event; every other value
						// is shown as a workstation.
						if(targetType == 1)
							targetDisplayName="osd.license.SERVER";
						// The event text is the MAC and the localized target name joined by "@@@".
						String addorDelete = macAddress +"@@@" + I18N.getMsg(targetDisplayName, new Object[0]);
						DCEventLogUtil.getInstance().addEvent(10026,"--",null,messageKey,addorDelete,false,CustomerInfoUtil.getInstance().getCustomerId());
					}

				}
				else {
					OSDDeploymentUtil.getInstance().updateDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_DEPLOYED_STATUS,targetType);
					licenseResponseJSON.put("LICENSE_REQUEST_TYPE", 3);
					String messageKey=  "osd.license.ADD_LICENSE_EVENT";
					String targetDisplayName =  "osd.license.WORKSTATION";
					if(targetType == 1)
						targetDisplayName="osd.license.SERVER";
					String addorDelete = macAddress +"@@@" + I18N.getMsg(targetDisplayName, new Object[0]);
					DCEventLogUtil.getInstance().addEvent(10026,"--",null,messageKey,addorDelete,false,CustomerInfoUtil.getInstance().getCustomerId());				
				}
			}
			else {

				String result = OSDLicenseOperations.getInstance().getLicenseRequestResponse(searchType,targetType);
				// Only an upgrade can hit the limit; the check is always made against the server
				// OS count, whatever targetType is, and the deployed record is left unchanged when
				// that limit is reached.
				if(result.equalsIgnoreCase("LICENSE_UPGRADED_REQUEST")) {
					if(!LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS.intValue())) {
						OSDDeploymentUtil.getInstance().updateDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_DEPLOYED_STATUS,targetType);
					} else {
						licenseResponseJSON.put("LICENSE_LIMIT_EXCEEDED", 1);
					}
				}
				/*
				 * Used for adding the event log entry for the license change
				 */
				String message = null;
				// An event is logged for every license that was already deployed, even when the
				// upgrade was refused for the limit; anything that is neither an upgrade nor a
				// downgrade is logged as matched.
				if(result.equalsIgnoreCase("LICENSE_UPGRADED_REQUEST")) {
					message = I18N.getMsg("osd.license.UPGRADED", new Object[0]);
				} else if(result.equalsIgnoreCase("LICENSE_DOWNGRADE_REQUEST")) {
					message = I18N.getMsg("osd.license.DOWNGRADED", new Object[0]);
				} else {
					message = I18N.getMsg("osd.license.MATCHED", new Object[0]);
				}
				String messageKey = "osd.license.MODIFY_LICENSE_EVENT";
				String addorDelete = macAddress +"@@@" + message;
				DCEventLogUtil.getInstance().addEvent(10027,"--",null,messageKey,addorDelete,false,CustomerInfoUtil.getInstance().getCustomerId());
				// The LICENSE_REQUEST_TYPE here is 1 for a downgrade, 2 for an upgrade and 3
				// otherwise, compared by reference against the literals rather than with the
				// case-insensitive checks used above.
				licenseResponseJSON.put("LICENSE_REQUEST_TYPE", (result == "LICENSE_DOWNGRADE_REQUEST") ? 1 : (result == "LICENSE_UPGRADED_REQUEST") ? 2 : 3);
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getLicenseResponse", e);
		}

		return licenseResponseJSON;
	}

	/**
	 * This process JSON and then do actions accordingly
	 *     
	 * @param     Hashtable
	 *            Contains the status details
	 *            
	 * @exception Exception
	 */	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void processPatcherStatusJSON(Hashtable<String, Object> patcherStatusHash) throws Exception
	{
		try
		{
			// TASK_ID, TASK_STATUS, MESSAGE, both error codes, MAC_ADDRESS and TIMESTAMP are
			// required; a missing key or a non-numeric value ends in the catch below and nothing
			// is saved.
			int taskID = Integer.parseInt(patcherStatusHash.get("TASK_ID").toString());
			int taskStatus = Integer.parseInt(patcherStatusHash.get("TASK_STATUS").toString());
			String remarks = patcherStatusHash.get("MESSAGE").toString();
			int systemErrorCode = Integer.parseInt(patcherStatusHash.get("SYSTEM_ERROR_CODE").toString());
			int internalErrorCode = Integer.parseInt(patcherStatusHash.get("INTERNAL_ERROR_CODE").toString());
			String macAddress = patcherStatusHash.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			// Service tag and disk serial stay null, so the machine is looked up by MAC alone; an
			// unknown MAC gets a new not-deployed desktop record so the status can still be
			// attached to a machine.
			Long machineID = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
			if( machineID == -1 ){
				machineID = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_NOT_DEPLOYED_STATUS,OSDConstants.DESKTOP_OS_STATUS); 
			}
			Long timeStamp = Long.valueOf(patcherStatusHash.get("TIMESTAMP").toString());
			// A value of -1 means no deployment ID was sent; the lookup then relies on the machine
			// and timestamp.
			Long deploymentID = -1L;
			if(patcherStatusHash.containsKey("DEPLOYMENT_ID"))
			{
				deploymentID = Long.valueOf(patcherStatusHash.get("DEPLOYMENT_ID").toString());
			}
			DataObject deploymentDetailsDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineID, timeStamp, deploymentID);

			Row deploymentRow = deploymentDetailsDO.getFirstRow("DeploymentDetails");
			// The deployment ID is replaced by the one of the row found, so later queries use the
			// stored deployment even when none was sent.
			deploymentID = (Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
			Long templateID = (Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
			DataObject postDeplyDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);

			// START_TIME, END_TIME and GROUP_ID are optional and stay -1 when absent.
			Long startTime = -1L;
			if(patcherStatusHash.containsKey("START_TIME"))
			{
				startTime = Long.parseLong(patcherStatusHash.get("START_TIME").toString());
			}

			Long endTime = -1L;
			if(patcherStatusHash.containsKey("END_TIME"))
			{
				endTime = Long.parseLong(patcherStatusHash.get("END_TIME").toString());
			}

			Integer groupID = -1;
			if(patcherStatusHash.containsKey("GROUP_ID"))
			{
				groupID = Integer.parseInt(patcherStatusHash.get("GROUP_ID").toString());
			}
			Integer computerName = Integer.parseInt(postDeplyDO.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
			String manualComputerName = "";
			
			// The manual computer name note is only added for group 0 when the template asks for a
			// manual name.
			if(computerName == 1 && groupID.intValue() == 0 )
			{
				boolean hasComputerSettings = false;
				int computerSettingsOverridden = Integer.parseInt(postDeplyDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
				// An override only counts when this machine has a MACToComputerSettings row; if it
				// has, no manual name note is added.
				if(computerSettingsOverridden == 1)
				{
					Criteria crit = new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineID, QueryConstants.EQUAL);
					DataObject macRow = SyMUtil.getPersistence().get("MACToComputerSettings", crit);
					if(macRow != null && !macRow.isEmpty())
					{
						hasComputerSettings = true;
					}
				}
				
				if(hasComputerSettings == false){
					Criteria crit = new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
					DataObject memberDO = SyMUtil.getPersistence().get("DeploymentToComputerName", crit);
					if(memberDO!=null && !memberDO.isEmpty())
					{
						Row deployToCompRow = memberDO.getFirstRow("DeploymentToComputerName");
						String assignedCompName = deployToCompRow.get("COMPUTER_NAME_ASSIGNED") != null ? deployToCompRow.get("COMPUTER_NAME_ASSIGNED").toString() : null;
						int waitStatus = Integer.parseInt(deployToCompRow.get("WAIT_STATUS").toString());
						// With a name mapping row, the note is added only when no name is assigned
						// and the wait status is neither 1 nor 11; with no mapping row at all the
						// note is always added.
						if(assignedCompName == null && waitStatus != 1 && waitStatus != 11){
							manualComputerName = " - "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME", new Object[0]);
						}
					}
					else{
						manualComputerName = " - "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME", new Object[0]);
					}
				}
			}
			
			// Only groups 0 to 3 update the status and run a task; any other group, including the
			// default -1, just has its last-updated time saved.
			if(groupID.intValue() >= 0 && groupID.intValue() <= 3)
			{
				// Status 6 and the in-progress remarks are set first so each task handler below
				// can overwrite them.
				deploymentRow.set("DEPLOYMENT_STATUS", 6);
				deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS", new Object[0])+manualComputerName);
				deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
				switch(taskID)
				{
				case 1:
					osdLogger.log(Level.INFO, "Received JSON for Computer Name Change... DeploymentID {0}", new Object[]{deploymentID});
					processComputerNameChangeJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;

				case 2:
					osdLogger.log(Level.INFO, "Received JSON for Domain Change... DeploymentID {0}", new Object[]{deploymentID});
					processDomainChangeJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;

				case 3:
					osdLogger.log(Level.INFO, "Received JSON for adding User Accounts... DeploymentID {0}", new Object[]{deploymentID});
					int isDomainUser = Integer.parseInt(patcherStatusHash.get("IS_DOMAIN_USER").toString());
					if(isDomainUser == 1)
					{
						Long deploymentUserID = Long.parseLong(patcherStatusHash.get("DEPLOYMENT_USER_ID").toString());
						processDomainUserAccountJSON(deploymentRow,taskStatus,deploymentID,remarks,deploymentUserID,systemErrorCode,internalErrorCode,startTime,endTime);
						
					}
					else
					{
						String userName = patcherStatusHash.get("USER_NAME").toString();
						String groupName = patcherStatusHash.get("GROUP_NAME").toString();
						processUserAccountJSON(deploymentRow,taskStatus,deploymentID,remarks,userName,groupName,systemErrorCode,internalErrorCode,startTime,endTime);
					}
					break;

				case 4:
					osdLogger.log(Level.INFO, "Received JSON for Driver Installation... DeploymentID {0}", new Object[]{deploymentID});
					processDriverInstallationJSON(deploymentRow,taskStatus,deploymentID,groupID,startTime,endTime);
					break;

				case 5:
					osdLogger.log(Level.INFO, "Received JSON for Post Deployment... DeploymentID {0}", new Object[]{deploymentID});
					// This handler returns the row to use from here on, so the saved row is the
					// one it gives back.
					deploymentRow = processPostDeploymentJSON(taskStatus,deploymentRow, macAddress);
					OSDMETrackUtil.getInstance().invokeMachineSettingsListener(3, null);
					break;

				case 6:
					osdLogger.log(Level.INFO, "Received JSON for Package Installation... DeploymentID {0}", new Object[]{deploymentID});
					processPackageJSON(deploymentRow,taskID,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,patcherStatusHash,startTime,endTime);
					break;
					
				case 7:
					osdLogger.log(Level.INFO, "Received JSON for deleting User Accounts... DeploymentID {0}", new Object[]{deploymentID});
					processUserAccountDeletionJSON(deploymentRow,taskStatus,templateID,deploymentID,remarks,patcherStatusHash,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 8:
					osdLogger.log(Level.INFO, "Received JSON for OU Addition... DeploymentID {0}", new Object[]{deploymentID});
					processOUJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode);
					break;
					
				case 9:
					osdLogger.log(Level.INFO, "Received JSON for Restart task changes...");
					processRestartTaskJSON(deploymentRow,taskStatus,deploymentID,groupID,startTime,endTime);
					int machineAction = Integer.parseInt(postDeplyDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION").toString());
					// For group 0 with machine action 1, the restart result is followed by status
					// 36 and a completed-with-shutdown remark, replacing what the restart handler
					// set.
					if(groupID == 0 && machineAction == 1){
						deploymentRow.set("DEPLOYMENT_STATUS",36);
						deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0])+", "+I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_SHUTDOWN_ACTION", new Object[0]));
					}
					
					break;
					
				case 10:
					osdLogger.log(Level.INFO, "Received JSON for wait task changes...");
					
					// A wait report without WAIT_TYPE is ignored; a type that fails validation for
					// this group is only logged.
					if(patcherStatusHash.containsKey("WAIT_TYPE")){
						Integer waitType = Integer.parseInt(patcherStatusHash.get("WAIT_TYPE").toString());
						if(OSDUtil.getInstance().isValidateWaitType(waitType,groupID)){
							processWaitDetailsJSON(deploymentRow,taskStatus,deploymentID,groupID,waitType,startTime,endTime);
						}
						else{
							osdLogger.log(Level.INFO, "Invalid wait type is received {0} ",waitType);
						}
					}
					break;
					
				case 11:
					osdLogger.log(Level.INFO, "Received JSON for Disk Style conversion values...");
					OSDDeploymentUtil.getInstance().processDiskStyleChange(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 12:
					osdLogger.log(Level.INFO, "Received JSON for SATA Registry values...");
					OSDImagingUtil.getInstance().processSATAControlSetValues(patcherStatusHash, deploymentDetailsDO);
					break;
					
				case 13: 
					osdLogger.log(Level.INFO, "Received JSON for SID change...");
					Hashtable<String, Object> sidHash = (Hashtable) patcherStatusHash.get("SID_INFO");
					OSDDeploymentUtil.getInstance().processSIDChange(deploymentRow,taskStatus,deploymentID,sidHash,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 14:
					osdLogger.log(Level.INFO, "Received JSON for Disk adjustment Changes...");
					processDiskAdjustmentChangesJSON(deploymentRow,postDeplyDO,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 15:
					osdLogger.log(Level.INFO, "Received JSON for Boot Order Changes...");
					processBootOrderChangesJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break; 
					
				case 16: 
					osdLogger.log(Level.INFO, "Received JSON for Disk adjustment Changes...");
					processComputerNameAssignWaitJSON(deploymentRow,taskStatus,deploymentID,groupID,remarks,startTime,endTime);
					break;
					
				case 17:
					// A package download is only handled when the template has package mappings;
					// otherwise the report is dropped.
					if(postDeplyDO.containsTable("PackageToTemplateMapping")){
						osdLogger.log(Level.INFO, "Received JSON for Package Download... DeploymentID {0}", new Object[]{deploymentID});
						processPackageJSON(deploymentRow,taskID,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,patcherStatusHash,startTime,endTime);
					}
					break;
				}
			}

			// The row is updated in the data object before the current-targets table is synced
			// from it, and the whole object is persisted last so both changes are written
			// together.
			deploymentRow.set("PD_LAST_UPDATED_TIME", System.currentTimeMillis());
			deploymentDetailsDO.updateRow(deploymentRow);
			OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDetailsDO.getRow("DeploymentDetails"));
			SyMUtil.getPersistence().update(deploymentDetailsDO);
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processPatcherStatusJSON", e);
		}
	}


    //This method updates the overall post-deployment status of the deployment row

    public Row processPostDeploymentJSON(int status, Row deploymentRow, String macAddress) throws Exception {
        try {
            boolean isStandaloneDeployment = false;
            if (deploymentRow != null && !deploymentRow.getValues().isEmpty()) {
                // Only a DEPLOYMENT_TYPE of 3 counts as standalone. A null or empty row leaves the
                // flag false, and the flag only affects the tracking calls.
                isStandaloneDeployment = Integer.valueOf(deploymentRow.get("DEPLOYMENT_TYPE").toString()) == 3;
            }
            // Status 1 marks post-deployment as in progress (6). Status 5 settles the final
            // outcome. Any other status returns the row unchanged.
            if (status == 1) {
                deploymentRow.set("DEPLOYMENT_STATUS", 6);
                // -1 in PD_START_TIME means post-deployment has not started yet. The start time is
                // set only on the first status-1 report, so repeated reports keep the original
                // start.
                if (Long.parseLong(deploymentRow.get("PD_START_TIME").toString()) == -1) {
                    deploymentRow.set("PD_START_TIME", System.currentTimeMillis());
                }
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS", new Object[0]));
                if (isStandaloneDeployment) {
                    OSDMETrackUtil.getInstance().invokePostDeploymentStartedMETrackListener();
                }
            } else if (status == 5) {
                Long deploymentID = Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString());
                // Only tasks whose status is 2 or -1 are passed on for the timed-out update; tasks
                // already in any other state keep their result.
                int[] taskStatusArray =
                    new int[] { 2, -1 };
                // This runs before the remark lookups below, so that unfinished tasks already
                // carry their timed-out state (11) when the overall outcome is chosen.
                OSDDeploymentUtil.getInstance().checkAndUpdateOverallPostDeploymentStatusActions(deploymentID,
                    taskStatusArray, 11, I18N.getMsg("osd.common.TIMEDOUT", new Object[0]));
                // Any per-task remark under status 0 takes precedence over a timed-out remark, so
                // the deployment ends as failed configurations (19) before it can end as timed out
                // (37).
                if (OSDDeploymentUtil.getInstance().getCurrentPostDeploymentRemarks(deploymentID, 0) != null) {
                    deploymentRow.set("DEPLOYMENT_STATUS", 19);
                    deploymentRow.set("REMARKS",
                        I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_FAILED_CONFIGURATIONS", new Object[0]));
                } else if (OSDDeploymentUtil.getInstance().getCurrentPostDeploymentRemarks(deploymentID,
                    11) != null) {
                    deploymentRow.set("DEPLOYMENT_STATUS", 37);
                    deploymentRow.set("REMARKS",
                        I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT", new Object[0]));
                } else {
                    // Reached only when no task has a failed or timed-out remark. Any
                    // PDDriverInstallation row for this deployment that matches the failed driver
                    // status decides between "completed" and "partially completed". Either way the
                    // deployment status becomes 7.
                    Criteria criteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"),
                        OSDConstants.DRIVER_INSTALLATION_PD_FAILED_STATUS, QueryConstants.IN);
                    Criteria deplCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"),
                        deploymentID, QueryConstants.EQUAL);
                    criteria = criteria.and(deplCriteria);
                    DataObject driverInstallStatusDO =
                        SyMUtil.getPersistence().get("PDDriverInstallation", criteria);
                    if (driverInstallStatusDO == null || driverInstallStatusDO.isEmpty()) {
                        deploymentRow.set("REMARKS",
                            I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_COMPLETED", new Object[0]));
                    } else {
                        deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_PARTIALLY_COMPLETED",
                            new Object[0]));
                    }
                    deploymentRow.set("DEPLOYMENT_STATUS", 7);
                }
                Long templateID = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
                Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                // Drivers still marked yet-to-start are set to failed before the counts are read
                // on the next line, so the reported counts never include yet-to-start entries.
                OSDDriverLibraryUtil.getInstance().markYetToStartDeviceDriverStatusAsFailed(
                    Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString()));
                Map<String, Object> deviceDriverHash = OSDDriverLibraryUtil.getInstance()
                    .getDeviceStatusCountForDeployment(Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString()));
                OSDMETrackUtil.getInstance().invokeDeploymentDriverInstallationStatusCountMETrackListener(deviceDriverHash);
                Properties listenerProperties = new Properties();
                listenerProperties.put("MAC_ADDRESS", macAddress);
                // Reads the status written in one of the branches above, so this has to stay after
                // the outcome decision.
                listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
                listenerProperties.put("OS_TYPE", imageHash.get("osType"));
                // The listeners receive the MAC address, the final deployment status and the OS
                // type from the image details.
                invokeDeploymentListeners(listenerProperties, 0);
                OSDMETrackUtil.getInstance().invokePostDeploymentSuccessMETrackListener(imageHash.get("OS_TYPE").toString(),
                    imageHash.get("OS_ARCHITECTURE").toString(), (Long)imageHash.get("IMAGE_LOCATION_ID"),
                    imageHash.get("OS_NAME").toString(), isStandaloneDeployment);
            }
            // The caller receives the modified row and is responsible for persisting it, because
            // this method does not write deploymentRow itself.
            return deploymentRow;
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPostDeploymentJSON", e);
            // The exception is logged here and then rethrown, unlike the per-task handlers below,
            // which log and swallow it.
            throw e;
        }
    }


    //This method processes the Disk Adjustment Deployment Task

    public void processDiskAdjustmentChangesJSON(Row deploymentRow, DataObject postDeploymentDO, int status, Long deploymentID,
        String explanation, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject diskAdjustmentDO = OSDDeploymentUtil.getInstance().getDiskAdjustmentChangeDO(deploymentID);
            Row diskAdjustmentRow = diskAdjustmentDO.getFirstRow("PDDiskAdjustment");
            if (status == 1) {
                diskAdjustmentRow.set("STATUS", 2);
                diskAdjustmentRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                // The in-progress remark depends on the template's TARGET_DISK_ADJUSTMENT flag:
                // true gives "disk adjustment" and anything else gives "disk refresh". Without the
                // template table, the deployment remark is left as it was.
                if (postDeploymentDO.containsTable("DeploymentTemplate")) {
                    boolean diskAdjustmentValue = Boolean.parseBoolean(
                        postDeploymentDO.getFirstValue("DeploymentTemplate", "TARGET_DISK_ADJUSTMENT").toString());
                    deploymentRow.set("PD_INPROGRESS_REMARKS",
                        diskAdjustmentValue
                            ? I18N.getMsg("osd.deployment.template.DISK_ADJUSTMENT", new Object[0])
                            : I18N.getMsg("osd.deployment.template.DISK_REFRESH", new Object[0]));
                }
            } else if (status == 3) {
                diskAdjustmentRow.set("STATUS", 0);
                diskAdjustmentRow.set("REMARKS", explanation);
                diskAdjustmentRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                diskAdjustmentRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                diskAdjustmentRow.set("START_TIME", startTime);
                diskAdjustmentRow.set("END_TIME", endTime);
            } else if (status == 4) {
                diskAdjustmentRow.set("STATUS", 1);
                diskAdjustmentRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                diskAdjustmentRow.set("START_TIME", startTime);
                diskAdjustmentRow.set("END_TIME", endTime);
            }
            // The row is written back for every status, including statuses that match no branch,
            // which persist the row unchanged.
            diskAdjustmentDO.updateRow(diskAdjustmentRow);
            SyMUtil.getPersistence().update(diskAdjustmentDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDiskAdjustmentChangesJSON", ex);
        }
    }

    //This method handles the Computer Name Assignement Wait Task

    public void processComputerNameAssignWaitJSON(Row deploymentRow, int status, Long deploymentID, Integer groupID,
        String explanation, Long startTime, Long endTime) {
        try {
            DataObject computerNameAssignWaitDO = OSDDeploymentUtil.getInstance().getComputerNameAssignWaitDO(deploymentID);
            // If no row exists for this wait task, one is created on demand for the group before
            // it is updated. The arguments 16 and -1 are passed through as they are.
            if (computerNameAssignWaitDO == null || computerNameAssignWaitDO.isEmpty()) {
                computerNameAssignWaitDO =
                    populateOnDemandPostDeploymentTables(deploymentID, groupID, 16, -1);
            }
            Row computerNameAssignWaitRow = computerNameAssignWaitDO.getFirstRow("DeploymentToComputerName");
            // This task finishes with status 5, whereas the other tasks use 4. It has no failure
            // branch, so explanation is not used here.
            if (status == 1) {
                computerNameAssignWaitRow.set("WAIT_STATUS",
                    2);
                computerNameAssignWaitRow.set("WAIT_REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.COMPUTER_NAME_ASSIGN_WAIT", new Object[0]));
            } else if (status == 5) {
                computerNameAssignWaitRow.set("WAIT_STATUS",
                    1);
                computerNameAssignWaitRow.set("WAIT_REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                computerNameAssignWaitRow.set("WAIT_START_TIME", startTime);
                computerNameAssignWaitRow.set("WAIT_END_TIME", endTime);
            }
            computerNameAssignWaitDO.updateRow(computerNameAssignWaitRow);
            SyMUtil.getPersistence().update(computerNameAssignWaitDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processComputerNameAssignWaitJSON", ex);
        }
    }

    //This method handles the Boot Order Change

    public void processBootOrderChangesJSON(Row deploymentRow, int status, Long deploymentID, String explanation,
        int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject bootOrderChangeDO = OSDDeploymentUtil.getInstance().getBootOrderChangeDO(deploymentID);
            Row bootOrderChangeRow = bootOrderChangeDO.getFirstRow("PDBootOrderChange");
            if (status == 1) {
                bootOrderChangeRow.set("STATUS", 2);
                bootOrderChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.BOOT_ORDER_CHANGE", new Object[0]));
            } else if (status == 4) {
                bootOrderChangeRow.set("STATUS", 1);
                bootOrderChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                bootOrderChangeRow.set("START_TIME", startTime);
                bootOrderChangeRow.set("END_TIME", endTime);
            } else if (status == 3) {
                bootOrderChangeRow.set("STATUS", 0);
                bootOrderChangeRow.set("REMARKS", explanation);
                bootOrderChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                bootOrderChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                bootOrderChangeRow.set("START_TIME", startTime);
                bootOrderChangeRow.set("END_TIME", endTime);
            }
            bootOrderChangeDO.updateRow(bootOrderChangeRow);
            SyMUtil.getPersistence().update(bootOrderChangeDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processBootOrderChangesJSON", ex);
        }
    }

    //This method handles the Computer Name Change Task

    public void processComputerNameChangeJSON(Row deploymentRow, int status, Long deploymentID, String explanation,
        int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try {
            DataObject computerNameChangeDO = OSDDeploymentUtil.getInstance().getComputerNameChangeDO(deploymentID);
            Row computerNameChangeRow = computerNameChangeDO.getFirstRow("PDComputerNameChange");
            if (status == 1) {
                computerNameChangeRow.set("STATUS", 2);
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
            } else if (status == 4) {
                computerNameChangeRow.set("STATUS", 1);
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                computerNameChangeRow.set("START_TIME", startTime);
                computerNameChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("COMPUTER_NAME_CHANGE_");
            } else if (status == 3) {
                computerNameChangeRow.set("STATUS", 0);
                computerNameChangeRow.set("REMARKS", explanation);
                computerNameChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                computerNameChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                computerNameChangeRow.set("START_TIME", startTime);
                computerNameChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("COMPUTER_NAME_CHANGE_",
                    systemErrorCode, internalErrorCode);
            }
            computerNameChangeDO.updateRow(computerNameChangeRow);
            SyMUtil.getPersistence().update(computerNameChangeDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processComputerNameChangeJSON", ex);
        }
    }

    //This method handles the Domain Change Task

    public void processDomainChangeJSON(Row deploymentRow, int status, Long deploymentID, String explanation, int systemErrorCode,
        int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try {
            DataObject domainChangeDO = OSDDeploymentUtil.getInstance().getDomainChangeDO(deploymentID);
            Row domainChangeRow = domainChangeDO.getFirstRow("PDDomainChange");
            if (status == 1) {
                domainChangeRow.set("STATUS", 2);
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN", new Object[0]));
            } else if (status == 4) {

                domainChangeRow.set("STATUS", 1);
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                domainChangeRow.set("START_TIME", startTime);
                domainChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("DOMAIN_CHANGE_");
            } else if (status == 3) {
                domainChangeRow.set("STATUS", 0);
                domainChangeRow.set("REMARKS", explanation);
                domainChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                domainChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                domainChangeRow.set("START_TIME", startTime);
                domainChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_CHANGE_",
                    systemErrorCode, internalErrorCode);
            }
            domainChangeDO.updateRow(domainChangeRow);
            SyMUtil.getPersistence().update(domainChangeDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainChangeJSON", ex);
        }
    }

    //This method handles the User Account Addition Task

    public void processUserAccountJSON(Row deploymentRow, int status, Long deploymentID, String explanation, String userName,
        String groupName, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getUserAccountsDO(deploymentID);
            Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, QueryConstants.EQUAL);
            Criteria groupCriteria =
                new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, QueryConstants.EQUAL);
            userCriteria = userCriteria.and(groupCriteria);
            // If no DeploymentUsers row matches, the lookup fails and the exception is logged by
            // the catch below, so the status update is lost.
            Long userID = (Long) OSDDeploymentUtil.getInstance()
                .getDeploymentUsersDO(userCriteria).getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID");
            Criteria userAccountIDCriteria =
                new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL);
            Row userAccountRow = userAccountsDO.getRow("PDUserManagement", userAccountIDCriteria);
            if (status == 1) {
                userAccountRow.set("STATUS", 2);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.LOCAL_USER_ADDITION", new Object[0]));
            } else if (status == 4) {
                userAccountRow.set("STATUS", 1);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("LOCAL_USER_");
            } else if (status == 3) {
                userAccountRow.set("STATUS", 0);
                userAccountRow.set("REMARKS", explanation);
                userAccountRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                userAccountRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("LOCAL_USER_",
                    systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            SyMUtil.getPersistence().update(userAccountsDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processUserAccountJSON", ex);
        }
    }

    //This method handles the Domain User Account Addition Task

    public void processDomainUserAccountJSON(Row deploymentRow, int status, Long deploymentID, String explanation,
        Long userAccountID, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getDomainUserAccountsDO(deploymentID);
            Criteria userAccountIDCriteria = new Criteria(
                Column.getColumn("PDDomainUserManagement", "DOMAIN_USER_ACCOUNT_ID"), userAccountID, QueryConstants.EQUAL);
            Row userAccountRow = userAccountsDO.getRow("PDDomainUserManagement", userAccountIDCriteria);
            if (status == 1) {
                userAccountRow.set("STATUS", 2);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.DOMAIN_USER_ADDITION", new Object[0]));
            } else if (status == 4) {
                userAccountRow.set("STATUS", 1);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("DOMAIN_USER_");
            } else if (status == 3) {
                userAccountRow.set("STATUS", 0);
                userAccountRow.set("REMARKS", explanation);
                userAccountRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                userAccountRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_USER_",
                    systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            SyMUtil.getPersistence().update(userAccountsDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainUserAccountJSON", ex);
        }
    }
	
	public void processUserAccountDeletionJSON(Row deploymentRow, int taskStatus, Long templateID, Long deploymentID, String remarks, Hashtable<String, Object> patcherStatusHash, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
		try {
			
			// USER_SID and IS_DOMAIN_USER must be present in the hash; a missing key throws a
			// NullPointerException, which the catch below only logs.
			String userSID = patcherStatusHash.get("USER_SID").toString();//No I18N
			int userType = Integer.parseInt(patcherStatusHash.get("IS_DOMAIN_USER").toString());//No I18N
			
			DataObject userAccountDeletionDO = OSDDeploymentUtil.getInstance().getUserAccountDeletionDO(deploymentID);
			if (userAccountDeletionDO != null && !userAccountDeletionDO.isEmpty()) {
				Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
				Criteria userAccountCriteria = new Criteria(Column.getColumn("UserAccountsInImage", "IMAGE_ID"), imageID, QueryConstants.EQUAL);//No I18N
				// A domain user (type 1) is matched by SID alone, with a case-insensitive compare.
				// A local user has no stable SID across images, so it is matched by account name
				// and group within the image.
				if(userType == 1) {
					userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_SID"), userSID, QueryConstants.EQUAL, false));//No I18N
				}
				else {
					userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_ACCOUNT_NAME"), patcherStatusHash.get("USER_NAME").toString(), QueryConstants.EQUAL));//No I18N
					userAccountCriteria = userAccountCriteria.and(new Criteria(Column.getColumn("UserAccountsInImage", "USER_ACCOUNT_GROUP"), patcherStatusHash.get("GROUP_NAME").toString(), QueryConstants.EQUAL));//No I18N
				}
				// This assumes the criteria match at least one UserAccountsInImage row; only the
				// first match is used to find the deletion entry.
				Long userAccountID = (Long) OSDDeploymentUtil.getInstance().getUserAccountInImageDO(userAccountCriteria).getFirstValue("UserAccountsInImage", "USER_ACCOUNT_ID");//No I18N
				Row userAccountDeletionRow = userAccountDeletionDO.getRow("PDOldUserDeletion", new Criteria(Column.getColumn("PDOldUserDeletion", "USER_ACCOUNT_ID"), userAccountID, QueryConstants.EQUAL));//No I18N
				if (userAccountDeletionRow != null) {
					if (taskStatus == 1) {
						userAccountDeletionRow.set("STATUS", 2);//No I18N
						userAccountDeletionRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
						deploymentRow.set("PD_INPROGRESS_REMARKS", userType == 1 ? I18N.getMsg("osd.audit.deployment.DOMAIN_USER_DELETION") : I18N.getMsg("osd.audit.deployment.LOCAL_USER_DELETION"));//No I18N
					}
					else if (taskStatus == 4) {
						userAccountDeletionRow.set("STATUS", 1);//No I18N
						userAccountDeletionRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
						userAccountDeletionRow.set("START_TIME", startTime);//No I18N
						userAccountDeletionRow.set("END_TIME", endTime);//No I18N
					}
					else if (taskStatus == 3) {
						// user account not present on the machine
						if(systemErrorCode == 1371 && internalErrorCode == 200) {
							userAccountDeletionRow.set("STATUS", 10);//No I18N
						}
						else {
							userAccountDeletionRow.set("STATUS", 0);//No I18N
						}
						userAccountDeletionRow.set("REMARKS", remarks);//No I18N
						userAccountDeletionRow.set("SYSTEM_ERROR_CODE", systemErrorCode);//No I18N
						userAccountDeletionRow.set("INTERNAL_ERROR_CODE", internalErrorCode);//No I18N
						userAccountDeletionRow.set("START_TIME", startTime);//No I18N
						userAccountDeletionRow.set("END_TIME", endTime);//No I18N
					}
					// The row is saved only when taskStatus is 1, 3 or 4 changed it; any other
					// status just rewrites the unchanged row.
					userAccountDeletionDO.updateRow(userAccountDeletionRow);
					SyMUtil.getPersistence().update(userAccountDeletionDO);
				}
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processUserAccountDeletionJSON", e);//No I18N
		}
	}
	
	public void processPackageJSON(Row deploymentRow, int taskID, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode, Hashtable patcherStatusHash, Long startTime, Long endTime) throws Exception {
		try {
			DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackagesDO(deploymentID);
			Long packageID = null;
			// Without PACKAGE_ID in the hash, nothing is looked up or saved for this report.
			if (patcherStatusHash.containsKey("PACKAGE_ID")) {//No I18N
				packageID = Long.valueOf(patcherStatusHash.get("PACKAGE_ID").toString());//No I18N
			}
			if (packageID != null) {
				// packageRow is null when the deployment has no entry for this package; the
				// setters then throw, and the catch logs it.
				Row packageRow = packagesDO.getRow("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), packageID, QueryConstants.EQUAL));//No I18N
				// Status 2 means running. Task 6 is installation (package status 2) and any other
				// task is taken as download (package status 3).
				if (taskStatus == 2) {
					packageRow.set("STATUS", (taskID == 6 ? 2 : 3));//No I18N
					packageRow.set("REMARKS", (taskID == 6 ? I18N.getMsg("osd.common.INSTALLATION")+" "+I18N.getMsg("osd.common.INPROGRESS") : I18N.getMsg("osd.common.DOWNLOAD")+" "+I18N.getMsg("osd.common.INPROGRESS")));//No I18N
					packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
					Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, QueryConstants.EQUAL);//No I18N
					int packageType = Integer.parseInt(SyMUtil.getPersistence().get("OSDPackage", criteria).getFirstValue("OSDPackage", "PACKAGE_TYPE").toString());//No I18N
					// Package type 2 always gets the software installation remark. Other types get
					// a driver download or driver installation remark depending on the task.
					if (packageType == 2) {
						deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_INSTALLATION"));//No I18N
					}
					else {
						deploymentRow.set("PD_INPROGRESS_REMARKS", (taskID != 6 ? I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_DOWNLOAD") : I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_INSTALLATION")));//No I18N
					}
				}
				else if (taskStatus == 3 || taskStatus == 4) {
					// Task 6 records installation times and the failure (0) or success (1) status,
					// and notifies the tracking listener. Task 17 records download times and
					// download failure (4) or success (5).
					if (taskID == 6) {
						packageRow.set("INSTALLATION_START_TIME", startTime);//No I18N
						packageRow.set("INSTALLATION_END_TIME", endTime);//No I18N
						// ACTUAL_RETURN_CODE is optional and is stored only for installations; it
						// must parse as a long.
						if(patcherStatusHash.containsKey("ACTUAL_RETURN_CODE")){
							long actualReturnCode = Long.parseLong(patcherStatusHash.get("ACTUAL_RETURN_CODE").toString());
							packageRow.set("ACTUAL_RETURN_CODE", actualReturnCode);//No I18N
						}
						switch (taskStatus) {
							case 3:
								packageRow.set("STATUS", 0);//No I18N
								packageRow.set("REMARKS", remarks); //No I18N
								packageRow.set("SYSTEM_ERROR_CODE", systemErrorCode); //No I18N
								packageRow.set("INTERNAL_ERROR_CODE", internalErrorCode); //No I18N
								packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
								OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("PACKAGE_", systemErrorCode, internalErrorCode);//No I18N
								break;
								
							case 4:
								packageRow.set("STATUS", 1);//No I18N
								packageRow.set("REMARKS", I18N.getMsg("osd.common.INSTALLATION")+" "+I18N.getMsg("osd.common.COMPLETED")); //No I18N
								packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
								OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("PACKAGE_");//No I18N
								break;
						}
					}
					else if (taskID == 17) {
						packageRow.set("DOWNLOAD_START_TIME", startTime);//No I18N
						packageRow.set("DOWNLOAD_END_TIME", endTime);//No I18N
						packageRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());//No I18N
						switch (taskStatus) {
							case 3:
								packageRow.set("STATUS", 4);//No I18N
								packageRow.set("REMARKS", remarks); //No I18N
								packageRow.set("SYSTEM_ERROR_CODE", systemErrorCode); //No I18N
								packageRow.set("INTERNAL_ERROR_CODE", internalErrorCode); //No I18N
								break;
								
							case 4:
								packageRow.set("STATUS", 5);//No I18N
								packageRow.set("REMARKS", I18N.getMsg("osd.common.DOWNLOAD")+" "+I18N.getMsg("osd.common.COMPLETED")); //No I18N
								break;
						}
					}
				}
				packagesDO.updateRow(packageRow);
				SyMUtil.getPersistence().update(packagesDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processPackageJSON", e);//No I18N
		}
	}
	
	public void processOUJSON(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode) throws Exception {
		try {
			DataObject ouDO = OSDDeploymentUtil.getInstance().getDomainOUDO(deploymentID);
			// This expects exactly one OU row per deployment. If none is found, ouRow is null and
			// the setters throw, which is logged.
			Row ouRow = ouDO.getRow("PDDomainOUManagement", new Criteria(Column.getColumn("PDDomainOUManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL));//No I18N
			if (taskStatus == 1) {
				ouRow.set("STATUS", 2);//No I18N
				ouRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
				deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN"));//No I18N
			}
			else if (taskStatus == 4) {
				ouRow.set("STATUS", 1);//No I18N
				ouRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
				OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("OU_");//No I18N
			}
			else if (taskStatus == 3) {
				ouRow.set("STATUS", 0);//No I18N
				ouRow.set("REMARKS", remarks);//No I18N
				ouRow.set("SYSTEM_ERROR_CODE", systemErrorCode);//No I18N
				ouRow.set("INTERNAL_ERROR_CODE", internalErrorCode);//No I18N
				OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("OU_", systemErrorCode, internalErrorCode);//No I18N
			}
			ouDO.updateRow(ouRow);
			SyMUtil.getPersistence().update(ouDO);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processOUJSON", e);//No I18N
		}
	}
	
	public void processDriverInstallationJSON(Row deploymentRow, int taskStatus, Long deploymentID, Integer groupID, Long startTime, Long endTime) throws Exception {
		try {
			DataObject driverInstallationInProgressDO = OSDDeploymentUtil.getInstance().getDriverInstallationInProgressDO(deploymentID, groupID);
			if (driverInstallationInProgressDO != null && !driverInstallationInProgressDO.isEmpty()) {
				// Only the first PDDriverInProgress row for this deployment and group is updated.
				Row driverInstallationInProgressRow = driverInstallationInProgressDO.getFirstRow("PDDriverInProgress");
				if (taskStatus == 1) {
					driverInstallationInProgressRow.set("STATUS", 2);//No I18N
					driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
					deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.DRIVER_INSTALLATION"));//No I18N
				}
				else if (taskStatus == 5) {
					driverInstallationInProgressRow.set("STATUS", 1);//No I18N
					driverInstallationInProgressRow.set("START_TIME", startTime);//No I18N
					driverInstallationInProgressRow.set("END_TIME", endTime);//No I18N
					driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
				}
				else if (taskStatus == 6) {
					driverInstallationInProgressRow.set("STATUS", 11);//No I18N
					driverInstallationInProgressRow.set("START_TIME", startTime);//No I18N
					driverInstallationInProgressRow.set("END_TIME", endTime);//No I18N
					driverInstallationInProgressRow.set("REMARKS", I18N.getMsg("osd.common.TIMEDOUT"));//No I18N
				}
				driverInstallationInProgressDO.updateRow(driverInstallationInProgressRow);
				SyMUtil.getPersistence().update(driverInstallationInProgressDO);
			}
			else {
				osdLogger.log(Level.INFO, "No Rows found in DriverInProgress table for deploymentID {0} and groupID {1}", new Object[] {deploymentID, groupID});//No I18N
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processDriverInstallationJSON", e);//No I18N
		}
	}
	
	public void processRestartTaskJSON(Row deploymentRow, int taskStatus, Long deploymentID, Integer groupID, Long startTime, Long endTime) {
		try {
			DataObject restartTaskDO = OSDDeploymentUtil.getInstance().getRestartDetailsDO(deploymentID, groupID);
			// When no PDRestart row exists yet, one is created and persisted on demand with task
			// ID 9, so a restart reported before any row was written still gets tracked.
			if (restartTaskDO == null || restartTaskDO.isEmpty()) {
				// If the on-demand insert fails, the returned object may be empty and getFirstRow
				// below throws; the outer catch then logs a warning and nothing is updated.
				restartTaskDO = populateOnDemandPostDeploymentTables(deploymentID, groupID, 9, -1);
			}
			Row restartTaskRow = restartTaskDO.getFirstRow("PDRestart");
			if (taskStatus == 1) {
				restartTaskRow.set("STATUS", 2);//No I18N
				// Restart times come from the server clock when the status arrives, not from the
				// startTime and endTime the agent reports.
				restartTaskRow.set("START_TIME", System.currentTimeMillis());//No I18N
				restartTaskRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS"));//No I18N
				deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.common.RESTART"));//No I18N
			}
			else if (taskStatus == 5) {
				restartTaskRow.set("STATUS", 1);//No I18N
				restartTaskRow.set("END_TIME", System.currentTimeMillis());//No I18N
				restartTaskRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
			}
			restartTaskDO.updateRow(restartTaskRow);
			SyMUtil.getPersistence().update(restartTaskDO);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processRestartTaskJSON", e);//No I18N
		}
	}
	
	public void processWaitDetailsJSON(Row deploymentRow, Integer taskStatus, Long deploymentID, Integer groupID, Integer waitType, Long startTime, Long endTime) {
		try {
			DataObject waitStatusDO = OSDDeploymentUtil.getInstance().getWaitDetailsDO(deploymentID, groupID, waitType);
			// As with restarts, a missing PDWaitDetails row for this wait type is created on the
			// fly with task ID 10.
			if (waitStatusDO== null || waitStatusDO.isEmpty()) {
				waitStatusDO = populateOnDemandPostDeploymentTables(deploymentID, groupID, 10, waitType);
			}
			Row waitStatustRow = waitStatusDO.getFirstRow("PDWaitDetails");
			if (taskStatus == 1) {
				waitStatustRow.set("STATUS", 2); //No I18N
				waitStatustRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS")); //No I18N
				deploymentRow.set("PD_INPROGRESS_REMARKS", getPDInProgressFromWaitType(waitType));//No I18N
			}
			else if (taskStatus == 5) {
				waitStatustRow.set("STATUS", 1); //No I18N
				waitStatustRow.set("START_TIME", startTime);//No I18N
				waitStatustRow.set("END_TIME", endTime);//No I18N
				waitStatustRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
			}
			else if (taskStatus == 6) {
				waitStatustRow.set("STATUS", 1); //No I18N
				waitStatustRow.set("START_TIME", startTime);//No I18N
				waitStatustRow.set("END_TIME", endTime);//No I18N
				waitStatustRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED"));//No I18N
				if(waitType == 1) {
					// Only the wait row gets taskStatus 6 from the agent, and it is passed on
					// unchanged, so the driver row is marked 11 with the timed-out remark even
					// though the wait row itself is marked completed.
					processDriverInstallationJSON(deploymentRow, taskStatus, deploymentID, groupID, startTime, endTime);
				}
				else if (waitType == 3 || waitType == 2) {
					// Wait type 2 maps to package type 1 and wait type 3 to package type 2; the -1
					// branch is never reached because the enclosing test admits only 2 and 3.
					int packageType = waitType == 2 ? 1 : waitType == 3 ? 2 : -1;
					Criteria criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL); 
					criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, QueryConstants.EQUAL));
					DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(criteria);
					// This sets STATUS 7 with the timed-out remark on the matching
					// PDPackageManagement rows for this deployment and package type, all in one
					// update.
					packagesDO.set("PDPackageManagement", "STATUS", 7);//No I18N
					packagesDO.set("PDPackageManagement", "REMARKS", I18N.getMsg("osd.common.TIMEDOUT"));//No I18N
					SyMUtil.getPersistence().update(packagesDO);
				}
			}
			waitStatusDO.updateRow(waitStatustRow);
			SyMUtil.getPersistence().update(waitStatusDO);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in processWaitDetailsJSON", ex);//No I18N
		}
	}
	
	/**
	 * This builds a single new row for task ID 9 (restart), 10 (wait details) or 16 (computer name
	 * assignment wait) and adds it to the store. Any other task ID persists an empty data object.
	 * Exceptions are logged, not thrown, and the data object is still returned; it may be null if
	 * it was never constructed.
	 */
	public DataObject populateOnDemandPostDeploymentTables(Long deploymentID, Integer groupID, Integer taskID, Integer waitType) {
		DataObject dataObject = null;
		try {
			osdLogger.log(Level.INFO, "Inside populateOnDemandPostDeploymentTables for deploymentID{0}, taskID {1}, groupID {2}", new Object[] {deploymentID, taskID, groupID});//No I18N
			dataObject = SyMUtil.getPersistence().constructDataObject();
			switch (taskID) {
				case 9:
					Row restartTaskRow = populateRestartTable(deploymentID, groupID);
					dataObject.addRow(restartTaskRow);
					break;
						
				case 10:
					Row waitTimeAssignRow = populateWaitDetailsTable(deploymentID, groupID, waitType);
					dataObject.addRow(waitTimeAssignRow);
					break;
				case 16:Row computerNameAssignWaitRow = populateComputerNameAssignWaitTable(deploymentID);
				dataObject.addRow(computerNameAssignWaitRow);
				break;
			}
			SyMUtil.getPersistence().add(dataObject);
		}
		catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in populateOnDemandPostDeploymentTables", ex);//No I18N
		}
		return dataObject;
	}
	
	/**
	 * Wait types 1 to 4 have their own remarks; any other value falls back to the generic
	 * in-progress text.
	 */
	public String getPDInProgressFromWaitType(int waitType) {
		switch (waitType) {
			case 1:
				return I18N.getMsg("osd.audit.deployment.DRIVER_REPLICATION");//No I18N
			case 2:
				return I18N.getMsg("osd.audit.deployment.DRIVER_PACKAGE_REPLICATION");//No I18N
			case 3:
				return I18N.getMsg("osd.audit.deployment.SOFTWARE_PACKAGE_REPLICATION");//No I18N
			case 4:
				return I18N.getMsg("osd.audit.deployment.WINDOWS_DRIVER_UPDATE");//No I18N
		}
		return I18N.getMsg("osd.common.INPROGRESS");//No I18N
	}
	
	public void processDriverStatusJSON(Map<String, Object> driverStatusHash) throws Exception {
		try {
			String macAddress = driverStatusHash.get("MAC_ADDRESS").toString();//No I18N
			// Only the MAC address identifies the machine here; the service tag and disk serial
			// are passed in as null.
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
			List<Map<String, Object>> deviceStatusList = (ArrayList)driverStatusHash.get("DEVICE_STATUS_LIST");//No I18N
			Long timestamp = Long.valueOf(driverStatusHash.get("TIMESTAMP").toString());//No I18N
			// A value of -1 means the report carried no deployment ID, so the deployment is
			// resolved from the machine and timestamp alone.
			long deploymentId = -1L;
			if (driverStatusHash.containsKey("DEPLOYMENT_ID")) {
				deploymentId = Long.parseLong(driverStatusHash.get("DEPLOYMENT_ID").toString());//No I18N
			}
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, Long.valueOf(deploymentId));
			// If no deployment matches, this may yield null, and driver statuses are then
			// processed with a null deployment ID.
			Long deploymentID = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");//No I18N
			OSDDriverLibraryUtil.getInstance().processDriverInstallationStatus(deviceStatusList, deploymentID);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processDriverStatusJSON", e);//No I18N
		}
	}
	
	/**
	 * This method will process shrink partition status and error JSON sent from agent.
	 * @param shrinkStatusHash
	 * @param incomingJSON
	 * @throws Exception
	 */
	public void processPartitionShrinkStatusJSON(Hashtable<String, Object> shrinkStatusHash, String incomingJSON) throws Exception{
		try {
			JSONObject jsonObject = new JSONObject(incomingJSON);
			JSONObject shrinkJSON = jsonObject.getJSONObject("PartitionShrink");
			Long osdResourceID = Long.valueOf(shrinkStatusHash.get("OSD_RESOURCE_ID").toString());
			int reqType = Integer.parseInt(shrinkStatusHash.get("REQ_TYPE").toString());
			// REQ_TYPE 5 hands the hash to the revert handler and skips the shrink cache entirely;
			// REQ_TYPE 6 is ignored, and every other value refreshes the cache.
			if(reqType == 5) {
				processPartitionShrinkRevertStatusJSON(shrinkStatusHash, osdResourceID);
			} else if(reqType == 6) {
				//do nothing
			} else {
				// The cache key is "<osdResourceID>_SHRINK_PARTITION_CACHE", e.g. resource 1201
				// gives "1201_SHRINK_PARTITION_CACHE"; readers must build the same key.
				String shrinkCacheName = osdResourceID+"_"+"SHRINK_PARTITION_CACHE";
				ApiFactoryProvider.getCacheAccessAPI().putCache(shrinkCacheName, shrinkJSON.toString(),2);
				osdLogger.log(Level.INFO, "Updated Shrink status cache for resourceID : "+osdResourceID);
				// Only REQ_TYPE 4 logs per-partition events, and only for the first disk entry in
				// DISK_INFO; any further disks are not visited.
				if(reqType == 4) {
					ArrayList<Hashtable<String,Object>> diskArray = (ArrayList<Hashtable<String, Object>>)shrinkStatusHash.get("DISK_INFO");
					// The disk number is taken from the first key of the first disk map, which
					// must be a numeric string or parsing throws and the whole call ends in the
					// catch below.
					int diskNumber = Integer.parseInt(diskArray.get(0).keySet().iterator().next());
					ArrayList<Hashtable<String,Object>> partitionArray = (ArrayList<Hashtable<String, Object>>)diskArray.get(0).get(Integer.toString(diskNumber));
					for(Hashtable<String,Object> partitionHash : partitionArray) {
						// Only partitions whose SHRINK_STATE is 2 or 3 produce an event; other
						// states are passed over silently.
						if(Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2 || Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 3) {
							String eventLogKey = null;
							int eventLogConstant;
							if(Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
								eventLogKey = "osd.imgLib.shrink.SHRINK_FAILED_EVENT";
								eventLogConstant = 10049;
								Hashtable<String,Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
								OSDMETrackUtil.getInstance().invokeShrinkPartitionFailedMETrackListener(
										Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
							} else {
								eventLogKey = "osd.imgLib.shrink.SHRINK_COMPLETED_EVENT";
								eventLogConstant = 10048;
								OSDMETrackUtil.getInstance().invokeShrinkPartitionSuccessMETrackListener();
							}
							// Event arguments are joined with "@@@" as drive name, drive letter,
							// computer name, in that order, to match the event message key.
							Object messageArgs = partitionHash.get("DRIVE_NAME").toString()+"@@@"+partitionHash.get("DRIVE_LETTER").toString()+"@@@"+OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
							DCEventLogUtil.getInstance().addEvent(eventLogConstant, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, eventLogKey, messageArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure, including a malformed incomingJSON or a missing hash key, is logged and
			// swallowed, so callers never see the declared exception.
			osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
		}
	}
	
	/**
	 * This method will process shrink partition revert status and error JSON sent from agent.
	 * @param shrinkStatusHash
	 * @param osdResourceID
	 * @throws Exception
	 */
	public void processPartitionShrinkRevertStatusJSON(Hashtable<String, Object> shrinkStatusHash,Long osdResourceID) throws Exception{
		try {
			osdLogger.log(Level.INFO, "Received Shrink revert status for resourceID : "+osdResourceID);
			DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
			// Rows are sorted by IMAGE_ID descending so the getFirstValue calls below read the
			// most recent image for this resource.
			imageDO.sortRows("ImageDetails", new SortColumn[] { new SortColumn("ImageDetails", "IMAGE_ID", false) });
			// With no image on record the revert status is dropped without logging an event or
			// touching persistence.
			if (!imageDO.isEmpty()) {
				int diskNumber = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "DISK_NUMBER").toString());
				ArrayList<Hashtable<String,Object>> diskArray = (ArrayList<Hashtable<String, Object>>)shrinkStatusHash.get("DISK_INFO");
				// Here the disk number comes from the stored image, not from the agent payload, so
				// DISK_INFO must hold a key for that disk or the loop fails on a null list.
				ArrayList<Hashtable<String,Object>> partitionArray = (ArrayList<Hashtable<String, Object>>)diskArray.get(0).get(Integer.toString(diskNumber));
				DataObject shrinkPartitionDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage((Long) imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
				for(Hashtable<String,Object> partitionHash : partitionArray) {
					// Unlike the shrink path, only SHRINK_STATE 2 is handled during a revert.
					if(Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2) {
						int shrinkStatus;
						String eventLogKey = null;
						int eventLogConstant;
						if(Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
							// A failed revert records status -2 and a successful one 2 on the
							// matching ShrinkPartitionDetails row.
							shrinkStatus = -2;
							eventLogKey = "osd.imgLib.shrink.SHRINK_REVERT_FAILED_EVENT";
							eventLogConstant = 10051;
							Hashtable<String,Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
							Row shrinkPartitionErrorRow = shrinkPartitionDO.getRow("ShrinkPartitionErrorCode", new Criteria(Column.getColumn("ShrinkPartitionErrorCode", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), QueryConstants.EQUAL));
							// The error row is inserted on first failure and overwritten on later
							// ones, so each partition keeps one error record holding the latest
							// codes.
							if(shrinkPartitionErrorRow == null) {
								shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");
								shrinkPartitionErrorRow.set("PARTITION_ID", partitionHash.get("PARTITION_ID"));
								shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
								shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
								shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
								shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
								shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
								shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
								shrinkPartitionDO.addRow(shrinkPartitionErrorRow);
							} else {
								shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
								shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
								shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
								shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
								shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
								shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
								shrinkPartitionDO.updateRow(shrinkPartitionErrorRow);
							}
							OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertFailedMETrackListener(
									Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
						} else {
							shrinkStatus = 2;
							eventLogKey = "osd.imgLib.shrink.SHRINK_REVERT_COMPLETED_EVENT";
							eventLogConstant = 10050;
							OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertSuccessMETrackListener();
						}
						Row shrinkPartitionRow = shrinkPartitionDO.getRow("ShrinkPartitionDetails", new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), QueryConstants.EQUAL));
						// A partition with no ShrinkPartitionDetails row still gets its event
						// logged; only the status update is skipped.
						if(shrinkPartitionRow != null) {
							shrinkPartitionRow.set("SHRINK_STATUS", shrinkStatus);
							shrinkPartitionDO.updateRow(shrinkPartitionRow);
						}
						Object messageArgs = partitionHash.get("DRIVE_NAME").toString()+"@@@"+partitionHash.get("DRIVE_LETTER").toString()+"@@@"+OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
						// The event is attributed to the image creator rather than the current
						// login, as the agent report has no user session.
						DCEventLogUtil.getInstance().addEvent(eventLogConstant, imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY").toString(), null, eventLogKey, messageArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
					}				
				}
				// All row inserts and updates are staged on shrinkPartitionDO and written in one
				// call after the loop, so an exception mid-loop discards every change.
				SyMUtil.getPersistence().update(shrinkPartitionDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
		}
	}
	
	/**
	 * Returns true if the error code counts as a failure for the given task
	 * @param taskID
	 * @param errorCode
	 * @return
	 * @throws Exception
	 */
	public boolean isAgentInstallationFailed(int taskID,int errorCode) throws Exception{
		try {
			// Each task has its own list of codes that do not count as failure; 0 always passes
			// except for task 4, where only 80005 passes.
			switch(taskID) {
			case 1:
					if(errorCode == 0 || errorCode == 80007){
						return false;
					}
					return true;

			case 2:
					if(errorCode == 0 || errorCode == 1605 || errorCode == 80007){
						return false;
					}
					return true;
					
			case 3:
					if(errorCode == 0 || errorCode == 2 || errorCode == 1638 || errorCode == 80004 || 
						errorCode == 80003 || errorCode == 80002 || errorCode == 80001 || 
						errorCode == 80007){
						return false;
					}
					return true;
					
			case 4:
				// For task 4, code 0 is treated as a failure.
				return (errorCode != 80005);
					
			case 5:
			case 14:
					if(errorCode == 0){
						return false;
					}
					return true;
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in isAgentInstallationFailed", e);
		}
		// Unknown task IDs, and any exception, report "not failed".
		return false;
	}
	
	/**
	 * This method will process error report sent by agent 
	 * @param errroReportHash
	 * @throws Exception
	 */
	public void processErrorReportJSON(Hashtable<String,Object> errroReportHash) throws Exception{
		try {
			Long remoteOfficeID = -1L;
			Long resID = -1L;
			String resName = null;
			String domainName = null;
			// INITIATED_RESOURCE_ID takes precedence over OSD_RESOURCE_ID; when the ID matches no
			// resource the lookup falls back to computer and domain name.
			if(errroReportHash.containsKey("INITIATED_RESOURCE_ID") || errroReportHash.containsKey("OSD_RESOURCE_ID")) {
				if(errroReportHash.containsKey("INITIATED_RESOURCE_ID")) {
					resID = Long.valueOf(errroReportHash.get("INITIATED_RESOURCE_ID").toString());
				} else if(errroReportHash.containsKey("OSD_RESOURCE_ID")) {
					resID = Long.valueOf(errroReportHash.get("OSD_RESOURCE_ID").toString());
				}
				DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resID);
				if(!osdResourceDO.isEmpty()) {
					resName = osdResourceDO.getFirstValue("OSDResource","COMPUTER_NAME").toString();
					domainName = osdResourceDO.getFirstValue("OSDResource","COMPUTER_DOMAIN_NAME").toString();
					remoteOfficeID = (Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel","BRANCH_OFFICE_ID");
				}
				else if(errroReportHash.containsKey("COMPUTER_NAME")){
					resName = errroReportHash.get("COMPUTER_NAME").toString();
					// This fallback assumes COMPUTER_DOMAIN_NAME is present whenever COMPUTER_NAME
					// is; a missing domain throws and the report is dropped in the catch.
					domainName = errroReportHash.get("COMPUTER_DOMAIN_NAME").toString();
					osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resName,domainName,CustomerInfoUtil.getInstance().getCustomerId());
					resID = (Long)osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
					remoteOfficeID = (Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
				}else {
					osdLogger.log(Level.WARNING, "invalid resource : {0}",new Object[]{resID});
				}
			} else if(errroReportHash.containsKey("COMPUTER_NAME") && errroReportHash.containsKey("COMPUTER_DOMAIN_NAME")) {
				resName = errroReportHash.get("COMPUTER_NAME").toString();
				domainName = errroReportHash.get("COMPUTER_DOMAIN_NAME").toString();
				DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resName,domainName,CustomerInfoUtil.getInstance().getCustomerId());
				resID = (Long)osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
				remoteOfficeID = (Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
			}

			// remoteOfficeID stays -1 when no resource is resolved, so unless -1 equals
			// LOCAL_OFFICE the removal below still runs with resID -1.
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
				OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(resID, remoteOfficeID, CustomerInfoUtil.getInstance().getCustomerId());
			}

			// Task handling only happens once a resource name was resolved; otherwise only the
			// remote-office step above has run.
			if(resName != null) {
				int taskID = Integer.parseInt(errroReportHash.get("OSD_TASK_ID").toString());
				Hashtable<String,Object> statusHash = new Hashtable<String,Object>();
				// Older agent reports lack OSD_ERROR_CODE/OSD_ERROR_MESSAGE, so they are derived:
				// INTERNAL_ERROR_CODE 200 means the system code is the real error, and a system
				// code of 0 means the internal code is.
				if(!errroReportHash.containsKey("OSD_ERROR_CODE") || !errroReportHash.containsKey("OSD_ERROR_MESSAGE")) {
					if(Integer.parseInt(errroReportHash.get("INTERNAL_ERROR_CODE").toString()) == 200) {
						errroReportHash.put("OSD_ERROR_CODE", errroReportHash.get("SYSTEM_ERROR_CODE"));
					} else if(Integer.parseInt(errroReportHash.get("SYSTEM_ERROR_CODE").toString()) == 0) {
						errroReportHash.put("OSD_ERROR_CODE", errroReportHash.get("INTERNAL_ERROR_CODE"));
					}
					errroReportHash.put("OSD_ERROR_MESSAGE", errroReportHash.get("OSD_ERROR_MSG"));
				}
				// If neither derivation rule applies, OSD_ERROR_CODE is still absent and this line
				// throws, ending processing in the catch.
				int errorCode = Integer.parseInt(errroReportHash.get("OSD_ERROR_CODE").toString());
				String errorMsg = errroReportHash.get("OSD_ERROR_MESSAGE").toString();
				statusHash.put("OSD_ERROR_CODE", errorCode);
				statusHash.put("OSD_ERROR_MESSAGE", errorMsg);
				statusHash.put("OSD_TASK_ID", taskID);
				if(taskID == 3){
					processAgentValidationJSON(resID, statusHash);
					OSDLogUtil.getInstance().logValidateAgent(resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 1){
					processAgentInstallationJSON(resID, statusHash);
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName,domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 2){
					processAgentUnInstallationJSON(resID, statusHash);
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(false, resID, resName,domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 5){
					processDCAgentTaskJSON(resID, statusHash);
				} else if(taskID == 15){
					processAgentInstallationJSON(resID, statusHash);
					// Task 15 reuses the installation cache and also records agent status type 2;
					// task 14 records type 3.
					processAgentStatus(resID,errroReportHash.get("OSD_ERROR_MESSAGE").toString(),2);
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName,domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 14){
					processAgentCopyStatus(resID,errroReportHash);
					processAgentStatus(resID,errroReportHash.get("OSD_ERROR_MESSAGE").toString(),3);
					OSDLogUtil.getInstance().logCopyAgent(resID, resName, domainName, null, null, System.currentTimeMillis(),"COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 6) {
					Hashtable<String, Object> agentInstallationHash = new Hashtable <String, Object> ();
					agentInstallationHash.put("MODULE_ID", 2);
					agentInstallationHash.put("STATUS", "MANUAL_IMAGE_CREATOR_BROWSER_INVOKE_SUCCESS");
					OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
				}
				
				
				// The zero-touch status is updated for every task ID, including those with no
				// branch above.
				DeploymentUtil.getInstance().updateUnprocessedZeroTouchAgentInstallationStatus(resID, remoteOfficeID, taskID, errorCode, errorMsg);
				if(isAgentInstallationFailed(taskID, errorCode)){
					OSDUsmtBackupUtil.getInstance().updateAgentInstallErrorinUsmtBackupStatus(resID, taskID, errorCode, errorMsg);
				}
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processErrorReportJSON", e);
		}
	}


	public void processAgentCopyStatus(Long osdResourceID,Hashtable<String,Object> agentCopyHash) throws Exception{
		try
                {
			// Cache entries are keyed "<osdResourceID>_<suffix>" with 2 as the third argument,
			// matching the other status caches in this class.
			String agentCopyCacheName = osdResourceID+"_"+"OSD_AGENT_COPY_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentCopyCacheName, agentCopyHash,2);
		}
		catch (Exception ex)
                {
			osdLogger.log(Level.WARNING, "Exception in processing Agent copy Status...",ex);
		}
	}


    /**
     * This method will update DCAgentValidation status cache
     * @param osdResourceID
     * @param agentValidationHash
     * @throws Exception
     */
	public void processAgentValidationJSON(Long osdResourceID,Hashtable<String,Object> agentValidationHash) throws Exception{
		try {
			String agentValidationCacheName = osdResourceID+"_"+"OSD_AGENT_VALIDATION_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentValidationCacheName, agentValidationHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processAgentValidationJSON", e);
		}
	}

    /**
     * This method will update DCAgentInstallation status cache
     * @param osdResourceID
     * @param agentInstallationHash
     * @throws Exception
     */
	public void processAgentInstallationJSON(Long osdResourceID,Hashtable<String,Object> agentInstallationHash) throws Exception{
		try {
			String agentInstallationCacheName = osdResourceID+"_"+"OSD_AGENT_INSTALLATION_ERROR_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, agentInstallationHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processAgentInstallationJSON", e);
		}
	}
	
    /**
     * This method will update DCAgentUnInstallation status cache
     * @param osdResourceID
     * @param agentUnInstallationHash
     * @throws Exception
     */
	public void processAgentUnInstallationJSON(Long osdResourceID,Hashtable<String,Object> agentUnInstallationHash) throws Exception{
		try {
			String agentUnInstallationCacheName = osdResourceID+"_"+"OSD_AGENT_UNINSTALLATION_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentUnInstallationCacheName, agentUnInstallationHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processAgentUnInstallationJSON", e);
		}
	}

	
    /**
     * This method will update the DC agent task status cache
     * @param osdResourceID
     * @param dcAgentTaskHash
     * @throws Exception
     */
	public void processDCAgentTaskJSON(Long osdResourceID,Hashtable<String,Object> dcAgentTaskHash) throws Exception{
		try {
			String dcAgentTaskCacheName = osdResourceID+"_"+"DC_AGENT_TASK_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(dcAgentTaskCacheName, dcAgentTaskHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processDCAgentTaskJSON", e);
		}
	}
	
	/**
	 * This method will be use to uninstall agent in remote machine
	 */
	public Hashtable<String, Object> uninstallAgent(Long resID){
		
		Hashtable<String, Object> uninstallAgentHash = new Hashtable<String, Object>();
		try{
			DataObject resourceCredentialDO = OSDUtil.getInstance().getOSDResourceCredentialDO(resID);
			if(!resourceCredentialDO.isEmpty() && resourceCredentialDO.getRow("ResourceCredentialMapping") != null){
			
				Long credentialID = (Long) resourceCredentialDO.getFirstValue("ResourceCredentialMapping","CREDENTIAL_ID");
				String ipAddress = resourceCredentialDO.getFirstValue("OSDResource", "IP_ADDRESS").toString();
				AgentInstallServiceProvider agentInstallServiceProvider = new AgentInstallServiceProvider(resID, credentialID, null, ipAddress, null, null, OSDConstants.LOCAL_OFFICE, "automatic");
				uninstallAgentHash = agentInstallServiceProvider.installOrUninstallAgent(1, false);
				osdLogger.log(Level.INFO, "Agent with ResourceID : " + resID + " uninstalled successfully");
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while uninstalling agent : ", e);
		}
		return uninstallAgentHash;
		
	}
	
	public void splitandSendDataToAgent(Long clientID, String jsonString, String clientType, Boolean checkLiveStatus) throws Exception{
		
		try{
			int jsonDataSize = jsonString.length();
			int currentSegment = 1;
			// Segment count is the ceiling of length over WS_SPLIT_UP_JSON_DATA_SIZE; with a chunk
			// size of 1000, a 2500-character string gives 2 plus 1 for the remainder, so 3
			// segments. An empty string gives 0 segments and the loop sends nothing.
			int totalSegment = jsonDataSize/OSDConstants.WS_SPLIT_UP_JSON_DATA_SIZE;
			totalSegment = (jsonDataSize % OSDConstants.WS_SPLIT_UP_JSON_DATA_SIZE) == 0 ? totalSegment : totalSegment + 1 ;
			// DATA_ID ties all segments of one payload together so the receiver can reassemble
			// them; the nanoTime suffix keeps two payloads to the same client apart. A null
			// clientID yields an ID made only of the timestamp.
			String dataID = clientID == null ? "" + System.nanoTime() : clientID.toString() + "_" + System.nanoTime();
			osdLogger.log(Level.INFO, "Split data Entries : Total Segments {0} : Data Size {1} ", new Object[]{totalSegment, OSDConstants.WS_SPLIT_UP_JSON_DATA_SIZE});
			for( int dataitr = 0; dataitr < jsonString.length() ; dataitr += OSDConstants.WS_SPLIT_UP_JSON_DATA_SIZE ){
				
				// Math.min trims the last segment so substring never runs past the end of the
				// string.
				String segmentData = jsonString.substring( dataitr, Math.min(jsonString.length(), dataitr+OSDConstants.WS_SPLIT_UP_JSON_DATA_SIZE) );
				JSONObject segmentDetailsJSON = new JSONObject();
				// Segments are numbered from 1, and the post-increment numbers them in send order.
				segmentDetailsJSON.put("CURRENT_SEGMENT", currentSegment++);
				segmentDetailsJSON.put("TOTAL_SEGMENT", totalSegment);
				segmentDetailsJSON.put("DATA_ID", dataID);
				segmentDetailsJSON.put("DATA", segmentData);
				JSONObject spitupDataJSON = new JSONObject();
				// Each segment is wrapped under the OSDSplitupJson key; sendDataToAgent checks for
				// that key and does not split such a message again, which stops endless
				// re-splitting of an oversized segment.
				spitupDataJSON.put("OSDSplitupJson", segmentDetailsJSON);
				String spitupData = spitupDataJSON.toString();
				osdLogger.log(Level.INFO, "Sent Splitup message to agent with ClientID : {0} , Segment Data Size : {1} Bytes , Json Data Size : {2} Bytes", new Object[]{clientID, segmentData.length(), spitupData.length()});
				this.sendDataToAgent(clientID, spitupData, clientType, checkLiveStatus);
				osdLogger.log(Level.INFO, "Thread sleep for 250 milliseconds, to avoid JSON chunk missing");
				// The pause length comes from the SPLIT_JSON_INTERVAL parameter, not from the 250
				// in the log text. A missing or non-numeric value makes parseLong throw and stops
				// the remaining segments.
				Thread.sleep(Long.parseLong(OSDUtil.getInstance().getOSDParameter("SPLIT_JSON_INTERVAL")));
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in sendDataToAgent()", e);
			throw e;
		}
		
	}
	
	/**
	 * Sends one JSON message to an agent. Oversized messages are split first, then the message
	 * goes through NS when NS communication is on, otherwise over the image-creation websocket. An
	 * unreachable agent is only logged and nothing is thrown.
	 */
	public void sendDataToAgent(Long clientID, String jsonString, String clientType, Boolean checkLiveStatus) throws Exception{

		try{
			if(this.isAgentReachable(clientID, clientType, checkLiveStatus)){
				// Split segments are exempt from this size check by their marker key, so they are
				// sent as they are even if their wrapped length exceeds WS_MAX_DATA_SIZE.
				if((jsonString.length() > OSDConstants.WS_MAX_DATA_SIZE) && !jsonString.contains("OSDSplitupJson")){
					osdLogger.log(Level.INFO, "Split and Sent message to agent Max WS Buffer Size {0} : Data Size {1} ", new Object[]{OSDConstants.WS_MAX_DATA_SIZE, jsonString.length()});
					splitandSendDataToAgent(clientID, jsonString, clientType, checkLiveStatus);
				}else if(OSDUtil.getInstance().isNSCommunicationEnabled()){
					OSDApiFactoryProvider.getOSDAPI().sendNSRequest(clientID, jsonString, clientType);
					osdLogger.log(Level.INFO, "Sent message to agent with ClientID via NS : {0} , Length : {1} , Data : {2}", new Object[]{clientID, jsonString.length(), jsonString});
				}else{
					ImageCreationClientManager.sendMessageToClient(clientID, jsonString);
					osdLogger.log(Level.INFO, "Sent message to agent with ClientID : {0} , Length : {1} , Data : {2}", new Object[]{clientID, jsonString.length(), jsonString});
				}
			}else{
				osdLogger.log(Level.INFO, "Unable to send message to agent with ClientID {0} : {1} ", new Object[]{clientID, jsonString});
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in sendDataToAgent()", e);
			throw e;
		}

	}

	/**
	 * Returns true without any check when checkLiveStatus is false. A null checkLiveStatus throws
	 * on unboxing.
	 */
	public boolean isAgentReachable(Long clientID, String clientType, Boolean checkLiveStatus) throws Exception
	{
		boolean isAgentReachable = true;
		try{
			if(checkLiveStatus){
				if(OSDUtil.getInstance().isNSCommunicationEnabled()){
					ArrayList<Long> liveList = OSDApiFactoryProvider.getOSDAPI().getLiveConnectionList(clientType);
					// Under NS communication, reachability means the client ID is in the live
					// connection list for the given client type.
					isAgentReachable = liveList.contains(clientID);
				}else{
					isAgentReachable = ImageCreationClientManager.isClientAvailable(clientID);
				}
				osdLogger.log(Level.INFO, "Agent availability for ClientID {0} : {1} ", new Object[]{clientID, isAgentReachable});
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in isAgentReachable()", e);
			throw e;
		}
		return isAgentReachable;
	}

	
	/**
	 * Builds a non-priority agent queue entry. payloadValidationParams must hold servletContext,
	 * requestURI, contentType and actionToCall; a missing key throws when toString is called on
	 * the null value.
	 */
	public void addDataToQueue(String queueData,String queueName,int queueDataType,String fileName,HashMap payloadValidationParams) throws Exception{
		try{
			DCQueueData qData = new DCQueueData();
			qData.queueDataType = queueDataType;
			qData.postTime = System.nanoTime();
			qData.fileName=fileName;
			qData.customerID = getCustomerIDFromQueryParamOrPayload(payloadValidationParams,queueData);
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
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while adding data to queue : " + queueData, e);
			throw e;
		}
	}
	
	/**
	 * Upserts one error row per resource and status pair: a new row is inserted if none exists,
	 * otherwise the message, code and time are overwritten.
	 */
	public void updateErrorRow(Long osdResourceID, int statusCode, String errorMsg, int errorCode) throws Exception{
		
		// 0 is the equality comparator
		Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), statusCode, QueryConstants.EQUAL));
		DataObject errorDO = SyMUtil.getPersistence().get("AgentCommunicationError", criteria);
		if(errorDO.isEmpty()){
			Row errorRow = new Row("AgentCommunicationError");
			errorRow.set("OSD_RESOURCE_ID", osdResourceID);
			errorRow.set("STATUS_ID", statusCode);
			errorRow.set("ERROR_MESSAGE", errorMsg);
			errorRow.set("ERROR_CODE", errorCode);
			errorRow.set("UPDATED_TIME", System.currentTimeMillis());
			errorDO.addRow(errorRow);
			SyMUtil.getPersistence().add(errorDO);
		}else{
			Row errorRow = errorDO.getRow("AgentCommunicationError");
			errorRow.set("ERROR_MESSAGE", errorMsg);
			errorRow.set("ERROR_CODE", errorCode);
			errorRow.set("UPDATED_TIME", System.currentTimeMillis());
			errorDO.updateRow(errorRow);
			SyMUtil.getPersistence().update(errorDO);
		}
	}
	
	/**
	 * Generates the agent MST only when none exists at osdAgentMSTPath, and returns 0 when it is
	 * already present, so an old MST is never regenerated here.
	 */
	public synchronized Long checkAndGenerateAgentMST(HashMap<String, Object> serverHash, String osdAgentMSIPath, String osdAgentMSTPath, String osdAgentInstallationType, Long remoteOfficeID) throws Exception{
		
		try{
			if(!ApiFactoryProvider.getFileAccessAPI().isFileExists(osdAgentMSTPath)){
				
				Hashtable mstProperties = getMSTProperties(serverHash, osdAgentInstallationType, remoteOfficeID, OSDRemoteOfficeUtil.getInstance().getCustomerFromBranchOfficeDetails(remoteOfficeID));
				Set keys = mstProperties.keySet();
				Properties agentProperties = new Properties();
				for(Object key : keys){
					agentProperties.put(key, mstProperties.get(key));
				}
				
				String tempMSIPath = getAgentMSITemporaryPath() + File.separator + "OSDAgentSetup.msi";
				// The MSI is copied to a temp file and the MST is built from the original plus
				// this copy; the copy is deleted afterwards only on success, so it stays behind if
				// generateMST throws.
				ApiFactoryProvider.getFileAccessAPI().copyFile(osdAgentMSIPath, tempMSIPath);
				// Property names are handed over as a separate list alongside the Properties
				// object.
				ArrayList properties = new ArrayList(agentProperties.keySet());
				osdLogger.log(Level.INFO, "Agent Properties : {0}", new Object[]{agentProperties});
				Long returnCode = OSDWinAccessProvider.getInstance().generateMST(osdAgentMSIPath, tempMSIPath, osdAgentMSTPath, agentProperties, properties);
				osdLogger.log(Level.INFO, "Agent MST created successfully : {0}", new Object[]{osdAgentMSTPath});
				ApiFactoryProvider.getFileAccessAPI().deleteFile(tempMSIPath);
				return returnCode;
			}else{
				osdLogger.log(Level.INFO, "Agent MST is already created in : {0}", new Object[]{osdAgentMSTPath});
				return 0L;
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception while creating agent MST: ", e);
			throw e;
		}
	}
	
	
	public String getAgentMSITemporaryPath(){
		
		return DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "client-data" + File.separator + "temp";
	}

	
	public boolean copyErrorReport(Long osdResourceID,Long credentialID,String errorFilePath) throws Exception
	{
		try{
			// A credential ID of -1 means no copy is attempted and false is returned.
			if(credentialID.longValue() == -1){
				return false;
			}
			
			Row osdResourceRow = OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstRow("OSDResource");
            String osdResourceName = osdResourceRow.get("COMPUTER_NAME").toString();
			String domainName = osdResourceRow.get("COMPUTER_DOMAIN_NAME").toString();
			// credentialDetails is read as user name, encrypted password and the integer passed to
			// decrypt, in that order.
			String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
			
			return OSDWinAccessProvider.getInstance().copyReport(osdResourceName, errorFilePath, credentialDetails[0], domainName, ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2])));
			
			
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in copyErrorReport() : ", e);
			throw e;
		}
	}

	
	/**
	 * Returns an empty table when the file is absent or fails checkClientDir. Otherwise it returns
	 * the ErrorReport object from the parsed JSON, which is null if that key is missing.
	 */
	public Hashtable<String, Object> getErrorHashFromFileWritten(String errorFilePath) throws Exception{
		
		try{
			Hashtable<String, Object> errorHash = new Hashtable<String, Object>();
			if(ApiFactoryProvider.getFileAccessAPI().isFileExists(errorFilePath)){
				if(OSDUtil.getInstance().checkClientDir(errorFilePath)){
					String jsonString = OSDUtil.getInstance().getJSONFromFile(errorFilePath).toString();
					osdLogger.log(Level.INFO, "Error json read : " + jsonString);
					Hashtable<String, Object> parsedErrorHash = JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(jsonString), new Hashtable<>());
					errorHash = (Hashtable)parsedErrorHash.get("ErrorReport");
					
				}
			}
			return errorHash;
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in getErrorMessageFromFileWritten() : ", e);
			throw e;
		}
	}
	
	
	/**
	 * Dispatches a multicast response by its RESPONSE_TYPE op-code. Unknown codes are ignored.
	 */
	public void processMulticastResponse(Long clientID, Hashtable<String, Object> responseHash, byte[] binaryData) throws Exception {
		
		try{
			short responseType = Short.parseShort(responseHash.get("RESPONSE_TYPE").toString());
			osdMulticastLogger.log(Level.INFO, "Received response op-code of: {0}", responseType);
			DataObject taskClientDetailsDO = OSDTaskProcessUtil.getInstance().getTaskClientDetailsDO(clientID);
			switch (responseType) {
			case 10:
				osdMulticastLogger.log(Level.INFO, "Received Group Join Response for Client ID : " + clientID);
				// A join inserts the client-details row and then registers the client in the
				// cache. addMulticastClientDetails throws on a repeated join, so on a repeat join
				// the cache is never touched.
				this.addMulticastClientDetails(taskClientDetailsDO, clientID);
				this.updateMulticastClientIdsInCache(clientID);
				break;				
			case 11:
				osdMulticastLogger.log(Level.INFO, "Received Group Leave Response for Client ID : " + clientID);
				// A leave updates the alive time, marks data completion and drops the client from
				// the cache, in that order; if the alive-time update throws because no join was
				// recorded, the later steps do not run.
				this.updateMulticastClientAliveTime(taskClientDetailsDO);
				this.updateMulticastDataCompletion(clientID);
				this.removeMulticastClientIdsFromCache(clientID);
				break;				
			case 12:
				osdMulticastLogger.log(Level.INFO, "Received Keep Alive Response for Client ID : " + clientID);
				this.updateMulticastClientAliveTime(taskClientDetailsDO);
				break;
			case 13:
				osdMulticastLogger.log(Level.INFO, "Received Packet Loss Response for Client ID : " + clientID);
				break;
			case 14:
				osdMulticastLogger.log(Level.INFO, "Received Client Error Response for Client ID : " + clientID);
				// The raw binary payload is stored for the task so it can be processed later.
				this.addResponseToTempCache(clientID, binaryData);
				break;
			case 15:
				osdMulticastLogger.log(Level.INFO, "Received Data Acknowledgement Response for Client ID : " + clientID);
				osdMulticastLogger.log(Level.INFO, "Ack Sequence No : " + responseHash.get("SEQUENCE_NO"));
				osdMulticastLogger.log(Level.INFO, "Ack Data Rate : " + responseHash.get("DATA_RATE"));
				updateMulticastDataAck(responseHash, clientID);
				break;
			case 17:
				osdMulticastLogger.log(Level.INFO, "Received Client Multicast Complete Response for Client ID : {0}",clientID);
				addResponseToTempCache(clientID,binaryData);
				break;
				
			default:
			}
		}catch(Exception e){
			osdMulticastLogger.log(Level.WARNING, "Caught exception in processMulticastResponse() : ",  e);
			throw e;
		}
	}
	
	/**
	 * Synchronized so that the read-modify-write of the per-task response map is not interleaved
	 * between clients. The key is taskStatusId_clientId, so a repeated response from the same
	 * client replaces the earlier one.
	 */
	private synchronized void addResponseToTempCache(Long clientId, byte[] binaryData) throws Exception {
		Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientId);
		HashMap<String, byte[]> tempAgentResponse = getTempAgentResponseFromCache(taskStatusId);
		osdMulticastLogger.log(Level.INFO, "Old temp response from cache: {0}, and now received agent client id: {1}", new Object[]{Arrays.toString(tempAgentResponse.keySet().toArray()), clientId});
		// The acknowledgement goes out before the response is stored; if the send throws, the
		// response is not cached.
		sendDataAckToAgent(clientId);
		tempAgentResponse.put(taskStatusId+"_"+clientId, binaryData);
		setAgentResponseToTempCache(taskStatusId, tempAgentResponse);
	}
	
	private void sendDataAckToAgent(Long clientId) throws Exception {
		// two-byte message carrying the data acknowledgement op-code
		UDPData data = new UDPData(2);
		// Op-code 9 is written at offset 0 and fills the whole two-byte buffer.
		data.put(0, (short) 9);
		OSDMulticastClientManager.sendBinaryMessageToClient(clientId, data.getDataInBytes(0));
	}
	
	/**
	 * Expects an empty DataObject; a non-empty one means a join was already recorded for this
	 * deployment, so an exception is thrown.
	 */
	public void addMulticastClientDetails(DataObject taskClientDetailsDO, Long deploymentID) throws Exception {
		try {
			if(!taskClientDetailsDO.isEmpty()){
				throw new Exception("!!!!!!! Already received a Group Join Request for this Deployment !!!!!!!");
			}
            Row taskClientDetailsRow = new Row("DeploymentTaskClientDetails");
            taskClientDetailsRow.set("DEPLOYMENT_ID", deploymentID);
            taskClientDetailsRow.set("CONNECTED_TIME", System.currentTimeMillis());
            taskClientDetailsRow.set("PACKET_LOSS_COUNT", 0);
            taskClientDetailsRow.set("LAST_ALIVE_TIME", System.currentTimeMillis());
            taskClientDetailsDO.addRow(taskClientDetailsRow);
            SyMUtil.getPersistence().add(taskClientDetailsDO);
		} catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in addMulticastClientDetails() : ", e);
			throw e;
		}
	}

	/**
	 * Both cache methods are synchronized on this instance so list updates within one instance do
	 * not lose concurrent changes. The list is written back only when it actually changed.
	 */
	public synchronized void removeMulticastClientIdsFromCache(Long clientId) throws Exception {
		Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientId);
		Object clientIdsObject = ApiFactoryProvider.getCacheAccessAPI().getCache(taskStatusId+"_"+"MULTICAST_CLIENT_IDS_CACHE");
		if(clientIdsObject != null){
			List<Long> clientIds = (List) clientIdsObject;
			if(clientIds.contains(clientId)){
				// remove(Object) is used because clientId is a Long, so the element is removed by
				// value rather than by index.
				clientIds.remove(clientId);
				ApiFactoryProvider.getCacheAccessAPI().putCache(taskStatusId+"_"+"MULTICAST_CLIENT_IDS_CACHE",clientIds, 2);
			}
		}
	}
	
	/**
	 * Adds the client to the per-task multicast client list without duplicates, creating the list
	 * on first use.
	 */
	public synchronized void updateMulticastClientIdsInCache(Long clientId) throws Exception {
		Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientId);
		Object clientIdsObject = ApiFactoryProvider.getCacheAccessAPI().getCache(taskStatusId+"_"+"MULTICAST_CLIENT_IDS_CACHE");
		if(clientIdsObject != null){
			List<Long> clientIds = (List) clientIdsObject;
			if(!clientIds.contains(clientId)){
				clientIds.add(clientId);
				ApiFactoryProvider.getCacheAccessAPI().putCache(taskStatusId+"_"+"MULTICAST_CLIENT_IDS_CACHE",clientIds, 2);
			}
		} else {
			List<Long> clientIds = new ArrayList<>();
			clientIds.add(clientId);
			ApiFactoryProvider.getCacheAccessAPI().putCache(taskStatusId+"_"+"MULTICAST_CLIENT_IDS_CACHE",clientIds, 2);
		}
	}
	
	/**
	 * Requires the row created by a prior join; an empty DataObject throws.
	 */
	public void updateMulticastClientAliveTime(DataObject taskClientDetailsDO) throws Exception {
		try {
			if(taskClientDetailsDO.isEmpty()){
				throw new Exception("!!!!!!! Group Join Request not received for this Deployment !!!!!!!");
			}
            Row taskClientDetailsRow = taskClientDetailsDO.getFirstRow("DeploymentTaskClientDetails");
            taskClientDetailsRow.set("LAST_ALIVE_TIME", System.currentTimeMillis());
            taskClientDetailsDO.updateRow(taskClientDetailsRow);
            SyMUtil.getPersistence().update(taskClientDetailsDO);
		} catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastClientAliveTime() : ", e);
			throw e;
		}
	}
	
	public void updateMulticastDataCompletion(Long clientID) throws Exception {
		
		try{
			Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
			// Completion is recorded by setting the task's completion cache entry to true.
			updateMulticastDataCompletionCache(getMulticastDataCompletionCacheName(taskStatusID), true);
		}catch(Exception e){
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastDataCompletion() : ", e);
			throw e;
		}
	}

	public void updateMulticastDataAck(Hashtable<String, Object> responseHash, Long clientID) throws Exception {
		try {
			Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
			// Both values are cast straight to Long, so they must be stored as Long in
			// responseHash; a null value is passed on to the cache unchanged.
			updateMulticastDataAckCache(getMulticastDataAckCacheName(taskStatusID), (Long) responseHash.get("SEQUENCE_NO"));
			updateMulticastDataRateCache(getMulticastDataRateCacheName(taskStatusID), (Long) responseHash.get("DATA_RATE"));
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastDataAck() : ", e);
			throw e;
		}
	}

	public Long incrementMulticastClientPacketLossCount(DataObject taskClientDetailsDO) throws Exception {
		try {
			// An empty DataObject means no client-details row exists for this deployment, so the
			// count cannot be incremented and the call fails instead of creating a row.
			if(taskClientDetailsDO.isEmpty()) {
				throw new Exception("!!!!!!! Group Join Request not received for this Deployment !!!!!!!");
			}
			else {
				Row taskClientDetailsRow = taskClientDetailsDO.getFirstRow("DeploymentTaskClientDetails");

				Long packetLossCount = (Long)taskClientDetailsRow.get("PACKET_LOSS_COUNT");
				
				// The incremented value is written through the persistence layer before it is
				// returned, so the returned count always matches what was stored.
				taskClientDetailsRow.set("PACKET_LOSS_COUNT", packetLossCount + 1);
				taskClientDetailsDO.updateRow(taskClientDetailsRow);
				SyMUtil.getPersistence().update(taskClientDetailsDO);
				return packetLossCount + 1;
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastClientAliveTime() : ", e);
			throw e;
		}
	}

	/**
	 * Every cache-name builder below refuses a null id because the name would otherwise start with
	 * the text "null" and collide across tasks.
	 */
	public String getMulticastSequenceNoCacheName(Long taskStatusID) throws Exception {
		try {
			if(taskStatusID != null) {
				return taskStatusID + "_" + "MULTICAST_NEGATIVE_ACK_CACHE";
			}
			else {
				throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in getMulticastSequenceNoCacheName() : ", e);
			throw e;
		}
	}

	/**
	 * Never returns null: a cache miss yields a new empty map, which is not put into the cache
	 * until setPacketNakInformationInCache is called.
	 */
	public HashMap<String,PacketNakInformation> getPacketNakInformationFromCache(Long taskStatusId)
	{
		String currentMulticastPacketNakInformationKey = taskStatusId + "_" + "MULTICAST_AGENT_NAK_RESPONSE";
		Object packetNakInformationMap = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap(currentMulticastPacketNakInformationKey, 2);

		if(packetNakInformationMap != null)
		{
			return (HashMap<String,PacketNakInformation>) packetNakInformationMap;
		}
		else
		{
			return new HashMap<String,PacketNakInformation>();
		}
	}

	/**
	 * Like the NAK lookup, a miss returns a new empty map that is not itself cached.
	 */
	public HashMap<String,byte[]> getTempAgentResponseFromCache(Long taskStatusId)
	{
		Object tempResponse = ApiFactoryProvider.getCacheAccessAPI().getFromHashMap(taskStatusId + "_" + "MULTICAST_AGENT_NAK_TEMP_RESPONSE", 2);//NO I18N

		if(tempResponse != null)
		{
			return (HashMap<String,byte[]>) tempResponse;
		}
		else
		{
			return new HashMap<String,byte[]>();
		}
	}

	private void setAgentResponseToTempCache(Long taskStatusId,HashMap<String,byte[]> tempAgentResponses)
	{
		String multicastAgentTempResponse = taskStatusId + "_" + "MULTICAST_AGENT_NAK_TEMP_RESPONSE";//No i18n
		ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap(multicastAgentTempResponse, tempAgentResponses, 2);
	}

	public void setPacketNakInformationInCache(Long taskStatusId,HashMap<String,PacketNakInformation> agentResponses)
	{
		// Carry over retry counts from the cached entries; reset them when the requested range changed
		HashMap<String,PacketNakInformation> oldPacketNakInformation = this.getPacketNakInformationFromCache(taskStatusId);
		osdMulticastLogger.log(Level.FINE, "Fetched oldPacketNakInformation from cache: {0}", oldPacketNakInformation.entrySet().toArray().length);

		// With no cached entries (first NAK round, or after removeMulticastPacketCache), nothing
		// is carried over and every incoming entry keeps the retry count it arrived with.
		if(oldPacketNakInformation.size() > 0)
		{
			for(Map.Entry<String,PacketNakInformation> entry : agentResponses.entrySet())
			{
				if(oldPacketNakInformation.containsKey(entry.getKey()))
				{
					PacketNakInformation packetNakInformation = entry.getValue();
					PacketNakInformation oldPacketNakInfo = oldPacketNakInformation.get(entry.getKey());
					// The incoming entry is modified in place and put back into the same map, so
					// the caller's agentResponses map holds the carried-over counts after this
					// call.
					packetNakInformation.setRetryCount(oldPacketNakInfo.getRetryCount());

					// Retry count is reset only when both start and end of the requested range
					// differ from the cached entry; a change to just one end keeps the
					// carried-over count. A range of -1 to -1 always resets it, whether or not the
					// cached range matched.
					if((oldPacketNakInfo.getStartRange() != packetNakInformation.getStartRange() && oldPacketNakInfo.getEndRange() != packetNakInformation.getEndRange()) || (packetNakInformation.getStartRange() == -1 && packetNakInformation.getEndRange() == -1) )
					{
						packetNakInformation.resetRetry();
					}

					entry.setValue(packetNakInformation);
				}
			}
		}

		String uniqueMulticastStatusId = taskStatusId + "_" + "MULTICAST_AGENT_NAK_RESPONSE";//No i18n
		// The whole map replaces the cached one, so keys present only in the old cache are dropped
		// rather than merged.
		ApiFactoryProvider.getCacheAccessAPI().putIntoHashMap(uniqueMulticastStatusId, agentResponses, 2);
	}

  public String getMulticastDataCompletionCacheName(Long taskStatusID) throws Exception {
		try {
			if(taskStatusID != null) {
				return taskStatusID + "_" + "MULTICAST_DATA_COMPLETION_CACHE";
			}
			else {
				throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in getMulticastDataCompletionCacheName() : ", e);
			throw e;
		}
	}

	public String getMulticastDataAckCacheName(Long taskStatusID) throws Exception {
		try {
			if(taskStatusID != null) {
				return taskStatusID + "_" + "MULTICAST_DATA_ACK_CACHE";
			}
			else {
				throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in getMulticastDataAckCacheName() : ", e);
			throw e;
		}
	}

	public String getMulticastDataRateCacheName(Long taskStatusID) throws Exception {
		try {
			if(taskStatusID != null) {
				return taskStatusID + "_" + "MULTICAST_DATA_RATE_CACHE";
			}
			else {
				throw new Exception("!!!!!!! Task Status ID cannot be null !!!!!!!");
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in getMulticastDataRateCacheName() : ", e);
			throw e;
		}
	}

	/**
	 * A null cache name is silently ignored rather than treated as an error; the same holds for
	 * the other update and remove helpers.
	 */
	public void updateMulticastSequenceNoCache(String cacheName, Long sequenceNo) throws Exception {
		try {
			if(cacheName != null) {
				ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, sequenceNo, 2);
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastSequenceNoCache() : ", e);
			throw e;
		}
	}

  public void updateMulticastDataCompletionCache(String cacheName, boolean isDataCompleted) throws Exception {
    try {
      if(cacheName != null) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, isDataCompleted, 2);
      }
    }
    catch (Exception e) {
      osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastDataCache() : ", e);
      throw e;
    }
  }

	public void updateMulticastDataAckCache(String cacheName, Long sequenceNo) throws Exception {
		try {
			if(cacheName != null) {
				ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, sequenceNo, 2);
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastDataAckCache() : ", e);
			throw e;
		}        
	}

	public void updateMulticastDataRateCache(String cacheName, Long dataRate) throws Exception {
		try {
			if(cacheName != null) {
				ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, dataRate, 2);
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateMulticastDataRateCache() : ", e);
			throw e;
		}
	}

	public void removeMulticastCache(String cacheName) throws Exception {
		try {
			if(cacheName != null) {
				ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in removeMulticastSequenceNoCache() : ", e);
			throw e;
		}
	}

	/**
	 * Clears all four per-task multicast caches; each key must match the one used where that cache
	 * is written.
	 */
	public void removeMulticastPacketCache(Long taskStatusId) throws Exception {
		String multicastCurrentInstance = taskStatusId + "_" + "MULTICAST_AGENT_NAK_RESPONSE";//NO I18N
		String multicastCurrentTempInstance = taskStatusId + "_" + "MULTICAST_AGENT_NAK_TEMP_RESPONSE";//No i18n
		this.removeMulticastCache(multicastCurrentInstance);
		this.removeMulticastCache(multicastCurrentTempInstance);

		String multicastCurrentInstanceClients = taskStatusId + "_" + "MULTICAST_CLIENT_IDS_CACHE";
		this.removeMulticastCache(multicastCurrentInstanceClients);

		String multicastCurrentInstanceRemovedClients = taskStatusId + "_" + "MULTICAST_REMOVED_CLIENT_IDS_CACHE";
		this.removeMulticastCache(multicastCurrentInstanceRemovedClients);
	}

	public void updateNegativeAck(Hashtable<String, Object> responseHash, Long clientID, DataObject taskClientDetailsDO) throws Exception {
		try {
			// Parsing through toString accepts a sequence number stored as any numeric or string
			// type; a missing key fails with a NullPointerException that is logged and rethrown.
			Long sequenceNo = Long.valueOf(responseHash.get("SEQUENCE_NO").toString());
			Long taskStatusID = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(clientID);
			// The sequence number is cached before the loss count is incremented, so if the count
			// update throws, the cache already holds the new sequence number.
			updateMulticastSequenceNoCache(getMulticastSequenceNoCacheName(taskStatusID), sequenceNo);
			Long packetLossCount = incrementMulticastClientPacketLossCount(taskClientDetailsDO);
			// The deployment is stopped once the persisted loss count passes 100; for example, the
			// 101st negative ack for a client triggers stopDeploymentReq, and every later one
			// calls it again.
			if(packetLossCount > 100) {
				OSDDeploymentUtil.getInstance().stopDeploymentReq(clientID);
			}
		}
		catch (Exception e) {
			osdMulticastLogger.log(Level.WARNING, "Caught exception in updateNegativeAck() : ", e);
			throw e;
		}        
	}

	/**
	 * Send failures are not rethrown: the method reports them through the returned hash with code
	 * -1, status false and the exception message as remarks.
	 */
	public Hashtable<String, Object> sendValidationRequest(Long clientID, Long remoteOfficeID, Boolean checkLiveStatus) throws Exception {
		Hashtable<String, Object> validationHash = new Hashtable<String, Object>();
		validationHash.put("OSD_AGENT_TYPE", 7);
		try {
			JSONObject requestObj = new JSONObject();
			JSONObject innerObj = new JSONObject();
			innerObj.put("ACTIVE_APPLICATION", 1);
			innerObj.put("REQUEST_TYPE", OSDConstants.AGENT_VALIDATION_REQUEST);

			DataObject osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria) null);
			// When the cached table has no server row, it is rebuilt so the agent version read
			// next is available.
			if(osdServerDetails.isEmpty()) {
				osdServerDetails = OSDUtil.getInstance().updateServerInfo("OSDServerInfo");
			}

			innerObj.put("OSD_VERSION",osdServerDetails.getFirstValue("OSDServerInfo", "AGENT_VERSION"));
			innerObj.put("BRANCH_OFFICE_ID", remoteOfficeID);
			innerObj.put("BRANCH_OFFICE_NAME",DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));

			requestObj.put("OSDRequest", innerObj);
			sendDataToAgent(clientID, requestObj.toString(), "OSD", checkLiveStatus);
			validationHash.put("OSD_AGENT_VALIDATE_CODE", 0);
			validationHash.put("OSD_AGENT_VALIDATE_STATUS", true);
			validationHash.put("OSD_AGENT_VALIDATE_REMARKS", I18N.getMsg("osd.agent.install.AGENT_VALIDATION_SUCCESS"));
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in sending validation request...", e);
			validationHash.put("OSD_AGENT_VALIDATE_CODE", -1);
			validationHash.put("OSD_AGENT_VALIDATE_STATUS", false);
			validationHash.put("OSD_AGENT_VALIDATE_REMARKS", e.getMessage());
		}
		return validationHash;
	}

    /**
     * With installAgent true nothing is sent and success is reported directly; only the reinstall
     * path builds and sends a request.
     */
    public Hashtable<String, Object> sendReInstallRequest(Long clientID, boolean installAgent, Long remoteOffice, Boolean checkLiveStatus) throws Exception {
        Hashtable<String, Object> installationHash = new Hashtable<String, Object>();
        int errorCode = -1;
        boolean installStatus = true;
        String remarks = "";
        try {
            if(!installAgent) {
                JSONObject requestObj = new JSONObject();
                JSONObject innerObj = OSDUtil.getInstance().getServerInfoJSON(OSDConstants.LOCAL_OFFICE);
                innerObj.put("ACTIVE_APPLICATION", 1);
                innerObj.put("REQUEST_TYPE", OSDConstants.AGENT_REINSTALL_REQUEST);

                String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
                String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
                String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
                String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup.msi";
                String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup.msi";
                
                OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOffice, "automatic", CustomerInfoUtil.getInstance().getCustomerId());
                boolean mstGenerated = true;
                // MST files are checked only when JSON-based installation is off; in that mode
                // both 32-bit and 64-bit generation must not return -1 for the request to be sent.
                if(!OSDUtil.getInstance().isInstallationThroughJSONEnabled())
                {
                    HashMap<String, Object> serverDetailsHash = OSDUtil.getInstance().getServerDetailsHash();
                    Long creationStatus32 = getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "automatic", remoteOffice);
                    Long creationStatus64 = getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "automatic", remoteOffice);
                    // A failure for either architecture blocks the request, even if the other file
                    // was generated.
                    mstGenerated = creationStatus32!= -1 && creationStatus64!=-1;
                }
                if(mstGenerated){
                	requestObj.put("OSDRequest", innerObj);
                    sendDataToAgent(clientID, requestObj.toString(), "OSD", checkLiveStatus);
                    errorCode = 0;
                    installStatus = true;
                    remarks = I18N.getMsg("osd.agent.install.AGENT_UNINSTALL_SUCCESS");
                }
                else
                {
                    errorCode = -1;
                    installStatus = false;
                    remarks = I18N.getMsg("osd.agent.install.UNINSTALL_AGENT_FAILED");
                }
            }
            else {
                errorCode = 0;
                installStatus = true;
                remarks = I18N.getMsg("osd.agent.install.AGENT_INSTALL_SUCCESS");
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in sending reinstall request...", e);
            errorCode = -1;
            installStatus = false;
            remarks = e.getMessage();
        }
        installationHash.put("OSD_AGENT_INSTALL_CODE", errorCode);
        installationHash.put("OSD_AGENT_INSTALL_STATUS", installStatus);
        installationHash.put("OSD_AGENT_INSTALL_REMARKS", remarks);
        return installationHash;
    }

	public void sendServerInfoJSON(Long clientID, Long remoteOfficeID) throws Exception {
		try {
			JSONObject serverInfoJSON = getServerInfoJSON(remoteOfficeID);
			sendDataToAgent(clientID, serverInfoJSON.toString(), "OSDA", false);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while sending Server Info JSON : ", e);
			throw e;
		}
	}

	public JSONObject getServerInfoJSON(Long remoteOfficeID) throws Exception {
		try {
			JSONObject requestObj = new JSONObject();
			JSONObject innerObj = new JSONObject();
			innerObj.put("SERVER_INSTALL_TIME", SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString());
			innerObj.put("BUILD_NUMBER", ProductUrlLoader.getInstance().getValue("buildnumber"));
			innerObj.put("BUILD_VERSION", ProductUrlLoader.getInstance().getValue("productversion"));

			innerObj.put("MEDIA_VERSION",OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
			innerObj.put("TOOL_VERSION",OSDApiFactoryProvider.getOSDUtilAPI().getToolVersionConfProperty());

			// The auth helper returns the object to use from here on, so its result replaces
			// innerObj rather than being ignored.
			innerObj = OSDApiFactoryProvider.getOSDUtilAPI().getADAuthInfo(innerObj);

			Boolean isRoApplicable = Boolean.TRUE;
			// The license check for remote offices applies only outside the local office; the
			// local office is always reported as applicable.
			if(!(remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))){
				isRoApplicable=OSDRemoteOfficeUtil.getInstance().isRemoteOfficeApplicableForCurrentLicense();
			}
			// The error message is added alongside the flag, so the agent receives both
			// IS_RO_APPLICABLE false and the reason text.
			if(!isRoApplicable)
			{
				innerObj.put("ERROR_MESSAGE",I18N.getMsg("osd.ro.settings.OSD_RO_NOT_AVAIL_CONTENT"));
			}
			innerObj.put("IS_RO_APPLICABLE",isRoApplicable);

			requestObj.put("OSDServerInfo", innerObj);
			return requestObj;
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while getting Server Info JSON : ", e);
			throw e;
		}
	}

	public void sendShareRepositoryJSON(Long clientID, Long roID) throws Exception {
		try {
			//Send Share Path Details
			JSONObject requestObj = new JSONObject();
			JSONObject innerObj = new JSONObject();
			innerObj.put("ShareRepository", getShareRepositoryJSONArray(OSDConstants.STORAGE_TYPE_SHARE.intValue(), roID));
			requestObj.put("ShareRepository", innerObj);
			sendDataToAgent(clientID, requestObj.toString(), "OSDA", false);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while sending Share Repository JSON : ", e);
			throw e;
		}        
	}

	public void sendDriverRepositoryJSON(Long clientID, Long roID) throws Exception {
		try {
			//Send Driver Details
			JSONObject requestObj = new JSONObject();
			JSONObject innerObj = new JSONObject();
			// The driver list is sent under the inner key "ShareRepository" but wrapped in
			// "DriverRepository", so the receiver tells the two messages apart by the outer key.
			innerObj.put("ShareRepository", getShareRepositoryJSONArray(OSDConstants.STORAGE_TYPE_DRIVER_REPOSITORY.intValue(), roID));
			requestObj.put("DriverRepository", innerObj);
			sendDataToAgent(clientID, requestObj.toString(), "OSDA", false);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while sending Driver Repository JSON : ", e);
			throw e;
		}                  
	}

	public void sendImageValidationJSON(Hashtable<String, Object> imageValidationHash, Long clientID) throws Exception {
		try {
			JSONObject requestObj = new JSONObject();
			JSONObject innerObj = new JSONObject();
			// All three fields must be present in the hash; a missing one throws, is logged and is
			// rethrown to the caller.
			String imageName = imageValidationHash.get("IMAGE_NAME").toString();
			Long imageRepoID = Long.valueOf(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());
			Long roID = Long.valueOf(imageValidationHash.get("BRANCH_OFFICE_ID").toString());
			innerObj.put("IsValidImageName", OSDImagingUtil.getInstance().validateImageName(imageName, imageRepoID));
			innerObj.put("IsDriverRepoConfigured", OSDDriverLibrary.getInstance().isDriverLibraryConfiguredForRO(roID));
			requestObj.put("OfflineImageValidation", innerObj);
			sendDataToAgent(clientID, requestObj.toString(), "OSDA", false);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
			throw e;
		}        
	}

    /**
     * Method to trigger send the encryption details to imaging agent for encryption/decryption.
     *
     * @param imageID    image handle id.
     * @param clientID   image resource handle id.
     * @param clientType client type.
     * @param imageDO    image object.
     */
    public void sendOfflineImageDetailsJSON(Long imageID, Long clientID, String clientType, DataObject imageDO) {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("IMAGE_ID", imageID);
            innerObj.put("ENCRYPTION_DETAILS", getImageEncryptionDetails(imageDO));
            requestObj.put("OfflineImageDetails", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString(), clientType, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while sending Offline Image details JSON : ", e);
        }
    }

    public JSONObject getImageEncryptionDetails(DataObject imageDO) throws Exception {
        JSONObject imageEncryptionDetails = new JSONObject();
        if (imageDO != null) {
            final Row imagingAttributesRow = imageDO.getRow("OSImagingAttributes");
            if (Boolean.parseBoolean(String.valueOf(imagingAttributesRow.get("IS_ENCRYPTED")))) {
                imageEncryptionDetails.put("IS_ENCRYPTED", imagingAttributesRow.get("IS_ENCRYPTED"));
                imageEncryptionDetails.put("ENCRYPTION_LIB", imagingAttributesRow.get("ENCRYPTION_LIB"));
                imageEncryptionDetails.put("ENCRYPTION_KEY", ApiFactoryProvider.getCryptoAPI().
                        encrypt(imagingAttributesRow.get("ENCRYPTION_KEY").toString(), Integer.valueOf(9)).toString());
                imageEncryptionDetails.put("ENC_TYPE", 9);
                imageEncryptionDetails.put("IS_PROTECTED", imagingAttributesRow.get("IS_PROTECTED"));
            } else {
                imageEncryptionDetails.put("IS_ENCRYPTED", imagingAttributesRow.get("IS_ENCRYPTED"));
            }
        }
        return imageEncryptionDetails;
    }

    public void processServerURLRequest(Hashtable<String, Object> requestURLHash) throws Exception {
        try {
            Long clientID = Long.parseLong(requestURLHash.get("CLIENT_ID").toString());
            int requestType = Integer.parseInt(requestURLHash.get("REQUEST_TYPE").toString());
            String responseURL = "";
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            switch (requestType) {
                case 1:
                    Long osdResourceID = Long.parseLong(requestURLHash.get("OSD_RESOURCE_ID").toString());
                    responseURL = "/webclient#/uems/osd/images/create";
                    if (osdResourceID == -1L) {
                        String computerName = requestURLHash.get("COMPUTER_NAME").toString();
                        String computerDomainName = requestURLHash.get("COMPUTER_DOMAIN_NAME").toString();
                        osdResourceID = OSDUtil.getInstance().getOSDResourceID(computerName, computerDomainName, CustomerInfoUtil.getInstance().getCustomerId());
                    }
                    if (osdResourceID != -1L) {
                        responseURL += "?resID=" + osdResourceID;
                    }
                    if (CustomerInfoUtil.getInstance().isMSP()) {
                        responseURL += "&customerID=" + CustomerInfoUtil.getInstance().getCustomerId();
                    }
                    break;
                case 2:
                    int errorCode = Integer.parseInt(requestURLHash.get("INTERNAL_ERROR_CODE").toString());
                    errorCode = (errorCode == 200) ?
                            Integer.parseInt(requestURLHash.get("SYSTEM_ERROR_CODE").toString()) : errorCode;
                    responseURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, null);
                    break;
            }
            innerObj.put("URL", responseURL);
            requestObj.put("ServerURLResponse", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString(), "OSD", false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while sending Image validation JSON : ", e);
            throw e;
        }
    }

    public JSONArray getShareRepositoryJSONArray(int storageType, Long roID) throws Exception {
        try {
            JSONArray shareRepositoryJSONArray = new JSONArray();
            DataObject shareRepositoryDO = OSDShareRepository.getInstance().getShareRepositoryCredentialDO(storageType, roID);
            Iterator<Row> shareRepositoryIte = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Row shareRepositoryRow = shareRepositoryIte.next();
                String shareLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                String fqdn = shareRepositoryRow.get("FQDN").toString();
                String lastAccess = shareRepositoryRow.get("LAST_ACCESS").toString();
                Row credentialRow = shareRepositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                Long shareRepositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
                String userName = credentialRow.get("CRD_USERNAME").toString();
                String password = credentialRow.get("CRD_PASSWORD").toString();
                int encType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
                shareRepositoryJSONArray.put(getStorageDetailsJSON(shareRepositoryID, shareLocation, credentialID, userName, password, encType, ipAddress, fqdn, lastAccess));
            }
            return shareRepositoryJSONArray;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Storage Repository JSONArray : ", e);
            throw e;
        }
    }

    public JSONObject getStorageDetailsJSON(Long shareRepositoryID, String saveLocation, Long credentialID, String userName, String password, int encType, String ipAddress, String fqdn, String lastAccess) throws Exception {
        try {
            JSONObject storageDetails = new JSONObject();
            storageDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
            storageDetails.put("SAVE_LOCATION", saveLocation);
            storageDetails.put("STORAGE_TYPE", 1);
            storageDetails.put("IP_ADDRESS", ipAddress);
            storageDetails.put("FQDN", fqdn);
            storageDetails.put("LAST_ACCESS", Integer.parseInt(lastAccess));
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            String computerName = "";
            if (saveLocation.indexOf("\\", 2) == -1) {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
            } else {
                computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
            }
            storageDetails.put("ID", credentialID);
            storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
            storageDetails.put("COMPUTER_NAME", computerName);
            storageDetails.put("NAME", userName);
            storageDetails.put("DESCRIPTION", password);
            storageDetails.put("ENC_TYPE", encType);
            return new JSONObject().put("STORAGE_DETAILS", storageDetails);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Storage details JSON : ", e);
            throw e;
        }
    }

    public void sendUninstallAgentRequest(Long clientID) {
        try {
            JSONObject requestObj = new JSONObject();
            JSONObject innerObj = new JSONObject();
            innerObj.put("ACTIVE_APPLICATION", 1);
            innerObj.put("REQUEST_TYPE", OSDConstants.AGENT_UNINSTALL_REQUEST);
            requestObj.put("OSDRequest", innerObj);
            this.sendDataToAgent(clientID, requestObj.toString(), "OSD", false);
            osdLogger.log(Level.INFO, "Agent with ResourceID : " + clientID + " uninstalled successfully");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while uninstalling agent : ", e);
        }
    }

    public void processShareValidationRequest(Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            Long osdResourceID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
            Long shareRepositoryID = Long.parseLong(parsedJsonContent.get("SHARE_REPOSITORY_ID").toString());
            Long repositoryFreeSize = Long.parseLong(parsedJsonContent.get("REPOSITORY_FREE_SIZE").toString());
            int status = Integer.parseInt(parsedJsonContent.get("STATUS").toString());
            int internalErrorCode = Integer.parseInt(parsedJsonContent.get("INTERNAL_ERROR_CODE").toString());
            int systemErrorCode = Integer.parseInt(parsedJsonContent.get("SYSTEM_ERROR_CODE").toString());
            String message = parsedJsonContent.get("OSD_STATUS_MSG").toString();
            DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID);
            if (!shareRepoDO.isEmpty()) {
                Row row = shareRepoDO.getFirstRow("ShareRepository");
                row.set("REPOSITORY_FREE_SIZE", repositoryFreeSize);
                row.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                row.set("IS_SHARE_AVAILABLE", status == 1);
            }
            JSONObject shareValidationJSON = new JSONObject();
            shareValidationJSON.put("SHARE_REPOSITORY_ID", shareRepositoryID);
            shareValidationJSON.put("REPOSITORY_FREE_SIZE", repositoryFreeSize);
            shareValidationJSON.put("STATUS", status);
            shareValidationJSON.put("INTERNAL_ERROR_CODE", internalErrorCode);
            shareValidationJSON.put("SYSTEM_ERROR_CODE", systemErrorCode);
            shareValidationJSON.put("OSD_STATUS_MSG", message);
            String cacheName = "SHARE_VALIDATE_RESPONSE_" + osdResourceID;
            ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
            ApiFactoryProvider.getCacheAccessAPI().putCache(cacheName, shareValidationJSON.toString(), 2);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing share validation response from agent : ", ex);
        }
    }

    public void processAgentStatus(Long osdResourceID, String remarks, int agentInstallStatus) throws Exception {
        try {
            DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(osdResourceID);
            if (!resourceDO.isEmpty()) {
                Row resourceRow = resourceDO.getFirstRow("OSDResource");
                resourceRow.set("REMARKS", remarks);
                resourceRow.set("AGENT_INSTALLATION_STATUS", agentInstallStatus);
                resourceDO.updateRow(resourceRow);
                SyMUtil.getPersistence().update(resourceDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in updating osd-resource details for resource - {0}, {1}", new Object[]{osdResourceID, e});
            throw e;
        }
    }

    public Hashtable getMSTProperties(HashMap<String, Object> serverHash, String osdAgentInstallationType, Long remoteOfficeID, Long customerID) {
        Hashtable mstHash = new Hashtable();
        try {
            Properties webSettingsProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
            OSDUtil.getInstance().updateDefaultCustomerIsLogoEnable(customerID);
            Properties customerInfoProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
            Properties dcServerInfoProps = SyMUtil.getDCServerInfo();
            mstHash.put("SERVERNAME", serverHash.get("SERVER_FQDN").toString());
            mstHash.put("SERVERIPADDRESS", serverHash.get("SERVER_MAC_IPADDR").toString());
            mstHash.put("SERVERSECIPADDRESS", serverHash.get("SERVER_SEC_IPADDR").toString());
            mstHash.put("SERVERPORT", serverHash.get("SERVER_PORT").toString());
            mstHash.put("SERVERFLATNAME", serverHash.get("SERVER_MAC_NAME").toString());
            mstHash.put("SERVERSECUREPORT", serverHash.get("HTTPS_PORT").toString());
            mstHash.put("Manufacturer", "AcmeSoft");
            mstHash.put("AGENTVERSION", serverHash.get("AGENT_VERSION").toString());
            mstHash.put("ProductVersion", serverHash.get("AGENT_VERSION").toString());
            mstHash.put("WSPORT", webSettingsProps.getProperty("ws.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getHttpServerPort())));
            mstHash.put("WSSPORT", webSettingsProps.getProperty("wss.port", String.valueOf(ApiFactoryProvider.getUtilAccessAPI().getSSLPort())));
            mstHash.put("SERVERINSTALLTIME", dcServerInfoProps.get("SERVER_HASH_ID").toString());
            mstHash.put("ISWSCLIENTCONNECTED", "0");
            mstHash.put("WSPOLLTIME", "15000");
            mstHash.put("WSTIMEOUT", "18000000");
            if (OSDUtil.getInstance().getSecureCommunicationStatus()) {
                mstHash.put("SERVERPROTOCOL", "https");
            } else {
                mstHash.put("SERVERPROTOCOL", "http");
            }
            mstHash.put("ENABLEREMOTEOFFICEMGMT", "no");
            mstHash.put("REMOTEOFFICEID", remoteOfficeID.toString());
            mstHash.put("REMOTEOFFICENAME", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID));
            Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(remoteOfficeID);
            Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
            mstHash.put("ENABLEPROXY", (isProxyEnabled) ? "yes" : "no");
            if (isProxyEnabled) {
                mstHash.put("PROXYSERVERNAME", roProxyHash.get("ServerName"));
                mstHash.put("PROXYPORT", roProxyHash.get("Port").toString());
                mstHash.put("PROXYUSERNAME", roProxyHash.get("UserName"));
                mstHash.put("PROXYPASSWORD", roProxyHash.get("Password"));//No I18N
                mstHash.put("PROXYENCTYPE", String.valueOf(9));
            }
            mstHash.put("ALLUSERS", "1");
            mstHash.put("ENABLESILENT", "YES");
            mstHash.put("MSPNAME", customerInfoProps.get("MSP_NAME").toString());
            mstHash.put("CUSTOMERNAME", customerInfoProps.get("CUSTOMER_NAME").toString());
            mstHash.put("CUSTOMERID", customerID.toString());
            mstHash.put("MSIRESTARTMANAGERCONTROL", "Disable");
            mstHash.put("AGENTINSTALLSTATUS", osdAgentInstallationType);
            mstHash.put("CertLastModifiedTime", String.valueOf(OSDUtil.getInstance().getSecureCommDetailsJSONLastModTime(customerID)));//No I18N
            mstHash.put("IsThirdPartyCertEnabled", (OSDUtil.getInstance().getSCValue()) ? "1" : "0");

            Properties authProps = OSDApiFactoryProvider.getOSDAPI().getDSAuthProps(remoteOfficeID, customerID);
            if (authProps.isEmpty()) {
                authProps = OSDUtil.getInstance().getAuthProperties();
            }
            mstHash.put("VALUE1", authProps.get("VALUE1").toString());
            mstHash.put("VALUE2", authProps.get("VALUE2").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting MST properties...", e);
        }
        return mstHash;
    }

    public void processPartitionStatus(String incomingJSON) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            JSONObject jsonObject;
            String jsonString;
            Enumeration<String> headers = parsedJson.keys();
            while (headers.hasMoreElements()) {
                String incomingJSONHeader = headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable) parsedJson.get(incomingJSONHeader);
                switch (incomingJSONHeader) {
                    case "PartitionDetails":
                        osdLogger.log(Level.INFO, "Received JSON for Partition details...");
                        Long osdResourceID = Long.valueOf(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
                        jsonObject = (JSONObject) json;
                        jsonString = jsonObject.getJSONObject(incomingJSONHeader).put("ClientID", osdResourceID).toString();
                        this.processPartitionDetailsJSON(osdResourceID, jsonString);
                        break;
                    case "PartitionShrink":
                        osdLogger.log(Level.INFO, "Received JSON for Partition shrink status...");
                        this.processPartitionShrinkStatusJSON(parsedJsonContent, incomingJSON);
                        break;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..." + e);
            throw e;
        }
    }

    /**
     * Method to get the CustomerId from payload and API request param.
     *
     * @param payloadValidationParams Payload with that request, containing CustomerId params(if any).
     * @param incomingJSON            Incoming JSON string.
     * @return Long type customer id.
     * @throws Exception
     */
    public Long getCustomerIDFromQueryParamOrPayload(HashMap payloadValidationParams, String incomingJSON) throws Exception {
        Long customerID = null;
        try {
            if (payloadValidationParams.containsKey("CustomerId") && payloadValidationParams.get("CustomerId") != null && !payloadValidationParams.get("CustomerId").toString().trim().isEmpty()) {
                customerID = Long.parseLong(payloadValidationParams.get("CustomerId").toString());
                osdLogger.log(Level.INFO, "Getting CustomerId {0} from Params...", customerID);
            } else {
                customerID = getCustomerIDFromPayload(incomingJSON);
            }
            if (customerID == null) {
                if (CustomerInfoUtil.getInstance().isMSP()) {
                    osdLogger.log(Level.WARNING, "Exception caught while retrieving CustomerId from getCustomerIDFromQueryParamOrPayload...");
                    throw new Exception("Exception caught while retrieving CustomerId from getCustomerIDFromQueryParamOrPayload...");
                } else {
                    customerID = CustomerInfoUtil.getInstance().getCustomerId();
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while retrieving CustomerId from params and payload...{0}", e);
            throw e;
        }
        return customerID;
    }

    /**
     * Method to get the CustomerId from payload.
     *
     * @param incomingJSON Incoming JSON string, Which will be checked for the CustomerID explicitly.
     * @return Long type customer id.
     * @throws Exception
     */
    public Long getCustomerIDFromPayload(String incomingJSON) throws Exception {
        Long customerID = null;
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            Enumeration<String> headers = parsedJson.keys();
            while (headers.hasMoreElements()) {
                String incomingJSONHeader = headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable) parsedJson.get(incomingJSONHeader);
                String customerIDStr = null;
                customerIDStr = (parsedJsonContent.get("CUSTOMER_ID") != null) ? parsedJsonContent.get("CUSTOMER_ID").toString() : null;
                if (customerIDStr != null && !customerIDStr.trim().isEmpty()) {
                    customerID = Long.valueOf(customerIDStr);
                    osdLogger.log(Level.INFO, "Getting CustomerId {0} from Payload for {1}", new Object[]{customerID, incomingJSONHeader});
                    break;
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while retrieving CustomerId from payload...{0}", e);
            throw e;
        }
        return customerID;
    }

    public void processAgentInstall(final String incomingJSON) throws Exception {
        try {
            final Object incomingJSONObject = JSONCreator.getInstance().getJson(incomingJSON);
            final Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(incomingJSONObject, new Hashtable<String, Object>());

            // Sections are handled in Hashtable key order, which is not the order they arrived in.
            // The AgentInstallation handling reads ComputerDetails directly from the parsed
            // payload, so it does not depend on that section having been processed first. When
            // both sections are present, the computer details may be populated twice.
            final Enumeration<String> headers = parsedJson.keys();
            while(headers.hasMoreElements()){
                final String incomingJSONHeader = headers.nextElement();
                final Hashtable<String, Object> parsedJsonContent = (Hashtable<String, Object>) parsedJson.get(incomingJSONHeader);

                switch (incomingJSONHeader) {

                    case "AgentInstallation":
                        osdLogger.log(Level.INFO, "Received JSON for Agent Installation Status...");
                        processAgentInstallJSONStatus(parsedJson, parsedJsonContent);
                        break;

                    case "ComputerDetails":
                        osdLogger.log(Level.INFO, "Received JSON for Computer Details...");
                        populateAgentAndComputerDetails(parsedJsonContent);
                        break;

                    case "ErrorReport":
                    case "ROAgentErrorReport":
                    case "ErrorReportDC":
                    case "ROAgentInstallStatus":
                        osdLogger.log(Level.INFO, "Received JSON for ErrorReport...");
                        processErrorReportJSON(parsedJsonContent);
                        break;

                    case "AgentRegistration":
                        osdLogger.log(Level.INFO, "Received JSON for Agent Registration - WebSocket Connection...");
                        final Long resID = Long.parseLong(parsedJsonContent.get("OSD_RESOURCE_ID").toString());
                        // Disk information is requested only when no USMT backup process is found
                        // for the resource.
                        if(isUsmtBackupProcessAvailableForResource(resID, false) == false){
                            sendDiskInfoRequestDataToAgent(resID, false);
                        }
                        break;
                }
            }
        }
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Agent install status JSON..."+e);
            // The exception is rethrown after logging, so one bad section stops the remaining
            // sections in this payload from being processed.
            throw e;
        }
    }

    private void processAgentInstallJSONStatus(final Hashtable<String, Object> parsedJson, final Hashtable<String, Object> parsedJsonContent) throws Exception {
        try {
            // This requires the same payload to carry a ComputerDetails section. If it is absent,
            // the lookup below throws, the exception is logged and rethrown, and nothing further
            // in this section is processed.
            final Hashtable<String, Object> computerDetails = (Hashtable<String, Object>) parsedJson.get("ComputerDetails");

            // Either the resource id or the name and domain pair is copied into the install status
            // content, so that the later lookups can identify the machine. The resource id takes
            // precedence when both are present.
            if (computerDetails.containsKey("OSD_RESOURCE_ID")) {
                parsedJsonContent.put("OSD_RESOURCE_ID", computerDetails.get("OSD_RESOURCE_ID"));
            }
            else {
                parsedJsonContent.put("COMPUTER_NAME", computerDetails.get("COMPUTER_NAME"));
                parsedJsonContent.put("COMPUTER_DOMAIN_NAME", computerDetails.get("COMPUTER_DOMAIN_NAME"));
            }

            if (computerDetails.containsKey("BRANCH_OFFICE_ID")) {
                parsedJsonContent.put("BRANCH_OFFICE_ID", computerDetails.get("BRANCH_OFFICE_ID"));
                OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), 
                        parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), Long.valueOf(computerDetails.get("BRANCH_OFFICE_ID").toString()));
            }
            else {
                // Reports without a branch office id are treated as coming from the local office.
                // The same value is used for both the stored content and the tracking call.
                parsedJsonContent.put("BRANCH_OFFICE_ID", OSDConstants.LOCAL_OFFICE);
                OSDMETrackUtil.getInstance().invokeAgentInstallationSuccessMETrackListener(parsedJsonContent.get("OS_NAME").toString(), 
                        parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString(), OSDConstants.LOCAL_OFFICE);
            }

            // This runs after the resource id, name, domain and branch office fields have been
            // merged in, so the computer details are saved with the identity taken from
            // ComputerDetails.
            populateAgentAndComputerDetails(parsedJsonContent);

            final ArrayList imagingAgentTypes = new ArrayList(Arrays.asList("download", "ro_download"));

            // Only "download" and "ro_download" installs record an imaging agent. Other install
            // statuses stop after the computer details are populated.
            if (parsedJsonContent.containsKey("OSD_AGENT_INSTALLATION_STATUS") && imagingAgentTypes.contains(parsedJsonContent.get("OSD_AGENT_INSTALLATION_STATUS").toString())) {
                final Long resourceId = getResourceIDFromJSON(parsedJsonContent);
                final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"),resourceId, QueryConstants.EQUAL);
                final DataObject imageDo = OSDImagingUtil.getInstance().getImageDO(imageCriteria);

                final Criteria imageAgentInstalledCriteria = new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), resourceId, QueryConstants.EQUAL);
                final DataObject imageAgentInstalledDo = OSDImagingUtil.getInstance().getImagingAgentInstalledDo(imageAgentInstalledCriteria);

                // The ImagingAgentInstalled row is added only when the resource has neither an
                // image record nor an existing marker row. A repeated install report therefore
                // adds no duplicate, and a resource that already has an image is never marked.
                if (imageDo.isEmpty() && imageAgentInstalledDo.isEmpty()) {
                    final Row row = new Row("ImagingAgentInstalled");
                    row.set("OSD_RESOURCE_ID", resourceId);
                    imageAgentInstalledDo.addRow(row);
                    SyMUtil.getPersistence().update(imageAgentInstalledDo);
                }
            }
        } 
        catch (final Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office Agent install status JSON..."+e);
            throw e;
        }
    }


    /**
     * Maps an install status string to an agent type. USMT variants give 4, zero touch variants
     * give 8, and every other value, including unknown ones, gives 1. A null argument makes the
     * switch throw, which is caught here, so null also yields 1.
     */
    public int getAgentTypeFromAgentInstallStatus(final String agentInstallStatus){
        int agentType = 1;
        try{
            switch(agentInstallStatus){

                case "usmtAutomatic":
                case "usmtDownload":
                case "usmtRemoteOffice":
                case "usmt_ro_download":
                    agentType=4;
                    break;

                case "automatic":
                case "download":
                case "ro_download":
                case "remoteOffice":
                case "dcAgent":
                    agentType=1;
                    break;

                case "zeroTouchAutomatic":
                case "zeroTouchDownload":
                case "zeroTouchRemoteOffice":
                case "zeroTouchRoDownload":
                    agentType=8;
                    break;
            }
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING,"Caught exception IN getAgentTypeFromAgentInstallStatus : ",e);
        }
        
        return agentType;
    }

    public void processOnlineDeploymentStatusJSON(Hashtable<String,Object> zeroTouchStatusHash){
        try{
            final int incomingCode = Integer.parseInt(zeroTouchStatusHash.get("CODE").toString());
            // Only code 28 is handled. Request type 41 is routed to media boot handling and 42 to
            // media download handling, and all other combinations are ignored without logging.
            if(incomingCode == 28){
                final int requestType = Integer.parseInt(zeroTouchStatusHash.get("REQUEST_TYPE").toString());
                if(requestType == 41){
                    processZeroTouchMediaBootStatusJSON(zeroTouchStatusHash);
                }
                else if(requestType == 42){
                    processZeroTouchMediaDownloadStatusJSON(zeroTouchStatusHash);
                }
            }
        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING, "Caught exception in processOnlineDeploymentStatusJSON",ex);
        }

    }

    public void processZeroTouchMediaBootStatusJSON(Hashtable<String,Object> zeroTouchStatusHash){
        try{
            final Long deploymentId = Long.parseLong(zeroTouchStatusHash.get("DEPLOYMENT_ID").toString());
            final Integer status = Integer.parseInt(zeroTouchStatusHash.get("STATUS").toString());
            Integer mediaBootStatus = -1;
            String mediaBootRemarks = "";

            // STATUS 1 maps to 31 (in progress), 2 to 29 (success) and 6 to 30 (failed). Any other
            // value leaves the status at -1 with empty remarks, and that pair is still written
            // below.
            switch(status){
                case 1:
                    mediaBootStatus = 31;
                    mediaBootRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_IN_PROGRESS");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_DOWNLOAD_SUCCESS_TO_INITIATE_MEDIA_BOOT");
                break;

                case 2:
                    mediaBootStatus = 29;
                    mediaBootRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_SUCCESS");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_BOOT_SUCCESS_COUNT");
                break;

                case 6:
                    mediaBootStatus = 30;
                    mediaBootRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_FAILED");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_BOOT_FAILED_COUNT");
                break;

            }

            DeploymentUtil.getInstance().updateZeroTouchStatus(deploymentId,mediaBootStatus,mediaBootRemarks);

            final Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId, QueryConstants.EQUAL);
            final DataObject deploymentDO = SyMUtil.getInstance().getPersistence().get("DeploymentDetails", criteria);

            // Deployment targets are refreshed only when the deployment row still exists. The
            // status update above has already been applied either way.
            if(deploymentDO != null && ! deploymentDO.isEmpty()){
                final Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);

                // Only a failed media boot, status 30, terminates the zero touch deployment task.
                // The targets table is updated first, so it reflects the failure before
                // termination.
                if(mediaBootStatus == 30){
                    final Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
                    OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
                }
            }
        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING,"Caught exception in processZeroTouchMediaBootStatusJSON",ex);

        }
    }

    public void processZeroTouchMediaDownloadStatusJSON(Hashtable<String,Object> zeroTouchStatusHash){
        try{
            final Long deploymentId = Long.parseLong(zeroTouchStatusHash.get("DEPLOYMENT_ID").toString());
            final Integer status = Integer.parseInt(zeroTouchStatusHash.get("STATUS").toString());
            Integer mediaDownloadStatus = -1;
            String mediaDownloadRemarks = "";
            // STATUS 1, 2 and 7 all map to 32 with the same "yet to start" remarks, and only 1 and
            // 2 are counted. STATUS 6 maps to 27 (failed) and requires both error codes to be
            // present and numeric. If either is missing or not a number, the exception skips the
            // status update entirely.
            switch(status){
                case 1:
                    mediaDownloadStatus = 32;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_YET_TO_START");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_DOWNLOAD_INITIATED_COUNT");
                break;

                case 2:
                    mediaDownloadStatus = 32;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_YET_TO_START");
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_DOWNLOAD_SUCCESS_COUNT");
                break;

                case 6:
                    mediaDownloadStatus = 27;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_DOWNLOAD_FAILED");
                    final int systemErrorCode = Integer.parseInt(zeroTouchStatusHash.get("SYSTEM_ERROR_CODE").toString());
                    final int internalErrorCode = Integer.parseInt(zeroTouchStatusHash.get("INTERNAL_ERROR_CODE").toString());
                    OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(systemErrorCode,internalErrorCode,"ZTD_MEDIA_DOWNLOAD_FAILED_COUNT");
                break;

                case 7:
                    mediaDownloadStatus = 32;
                    mediaDownloadRemarks = I18N.getMsg("osd.zero.touch.MEDIA_BOOTING_YET_TO_START");
                break;

            }

            DeploymentUtil.getInstance().updateZeroTouchStatus(deploymentId,mediaDownloadStatus,mediaDownloadRemarks);

            final Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"),deploymentId, QueryConstants.EQUAL);
            final DataObject deploymentDO = SyMUtil.getInstance().getPersistence().get("DeploymentDetails", criteria);

            if(deploymentDO != null && ! deploymentDO.isEmpty()){
                final Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);

                // Only a failed media download, status 27, terminates the deployment task once the
                // targets have been refreshed.
                if(mediaDownloadStatus == 27){
                    final Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
                    OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(taskStatusId);
                }
            }

        }
        catch(Exception ex){
            osdLogger.log(Level.WARNING,"Caught exception in processZeroTouchMediaDownloadStatusJSON",ex);
        }
    }
    
    
}
