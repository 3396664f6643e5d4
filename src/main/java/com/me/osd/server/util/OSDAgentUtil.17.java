package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.multicast.UDPData;
import com.me.osd.server.websocket.ImageCreationClientManager;
import com.me.osd.server.websocket.OSDMulticastClientManager;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil {
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");
	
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
		Criteria criteria = new Criteria(Column.getColumn("AgentCommunicationError", "OSD_RESOURCE_ID"), osdResourceID, 0);
		criteria = criteria.and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), statusCode, 0));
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
	public Long checkAndGenerateAgentMST(HashMap<String, Object> serverHash, String osdAgentMSIPath, String osdAgentMSTPath, String osdAgentInstallationType, Long remoteOfficeID) throws Exception{
		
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
	
	
}
