package com.me.osd.server.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.websocket.model.PacketNakInformation;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");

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
			innerObj.put("REQUEST_TYPE", 20);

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
                innerObj.put("REQUEST_TYPE", 21);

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
}
