/*
 * Handles one imaging agent's WebSocket connection and relays its JSON messages to the agent-data
 * processor, sending any reply back over the same socket. Open connections are tracked in a static
 * map keyed by client id. onSocketReady adds the instance, and onSocketClose and onSocketError
 * remove it only if the entry is still this instance. The static sendMessageToClient and
 * isClientAvailable read that map, so code without a manager instance can reach a connected agent
 * by id. The map belongs to this class; OSDLogClientManager declares its own.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageCreationClientManager extends AsyncClientManager{
	private String sessionID,uniqueID;
	private AsyncSocket clientSocket;
	private String context = "";
	private String requestURI ="";
	private String contentType = "application/json";
	private String actionToCall = "";
	/**
	 * Shared by every connection of this class. It is a ConcurrentHashMap, so callbacks and the
	 * static methods can use it without a lock.
	 */
	protected static Map<Long, ClientManager> imageMap = new ConcurrentHashMap<>();
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");
	
	/**
	 * Fields are filled from the superclass getters. context is set before requestURI, and it
	 * stays "" if the installation directory cannot be read.
	 */
	public ImageCreationClientManager(ClientDetails clientObj) {
		super(clientObj);
        uniqueID = getClientType() + ":" + getClientId();
        sessionID = getSessionId();
        clientSocket = getClientSocket();
        setContext();
        requestURI = "/dcWebSocket/OSD_IMAGING";
        osdLogger.log(Level.INFO, "######################################################################################################");
        osdLogger.log(Level.INFO, "ImageCreationClientManager : Client connection received with uniqueID {0} and sessionID {1}", new Object[]{uniqueID, sessionID});
        osdLogger.log(Level.INFO, "######################################################################################################");
	}

	@Override
	public void onBinaryMessage(byte[] binaryData) {
		// Binary messages are ignored
	}

	@Override
	public void onSocketClose(String closeReason) {
		try{
            osdLogger.log(Level.INFO, "Inside onSocketClose() of ImageCreationClientManager..."+closeReason);
            // The two-argument remove leaves the map alone if a newer connection with the same id
            // has already replaced this one.
            imageMap.remove(getClientId(), this);
            osdLogger.log(Level.INFO,"Number of available connections in ImageCreationClientManager : "+imageMap.size());
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketClose()",e);
        }
  }

	@Override
	public void onSocketError(Throwable error) {
		try{
            osdLogger.log(Level.WARNING, "Inside onSocketError() of ImageCreationClientManager...",error);
            imageMap.remove(getClientId(), this);
            osdLogger.log(Level.INFO,"Number of available connections in ImageCreationClientManager : "+imageMap.size());
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketError()",e);
        }
	}

	@Override
	public void onSocketReady() {
		try
	        {   osdLogger.log(Level.INFO, "Inside onSocketReady() of ImageCreationClientManager...");
	            // A reconnect with the same id overwrites the older entry, so replies go to the
	            // latest socket.
	            imageMap.put(getClientId(), this);
	            osdLogger.log(Level.INFO,"Number of available connections in ImageCreationClientManager : "+imageMap.size());
	        }
	        catch(Exception e){
	            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketReady()",e);
	        }
	}

	@Override
	public void onTextMessage(String textData) {
		try{
            // Every incoming message updates the server install time before it is parsed, so even
            // invalid JSON triggers the update.
            OSDUtil.getInstance().updateServerInstallTime();
            osdIncomingDataLogger.log(Level.INFO,"Received text message from agent with ClientID {0} : {1} ",
                    new Object[]{getClientId(), textData});
            osdIncomingDataLogger.log(Level.INFO, "Number of available connections in ImageCreationClientManager : "+imageMap.size());
            // Encodes to UTF-8 and decodes with UTF-8, so the text is kept whatever the platform
            // default charset is.
            String msgReceived = new String(textData.getBytes("UTF-8"), "UTF-8");
            processIncomingTextData(msgReceived);
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onTextMessage()",e);
        }
	}
	
	/**
	 * Invalid JSON is rejected before OSDAgentUtil sees it. The parameter map carries the context
	 * path, request URI, content type, empty action name and the CustomerId request parameter. All
	 * exceptions, including failures to send, are logged here and not passed up, so the catch in
	 * onTextMessage sees only earlier failures.
	 */
	private void processIncomingTextData(String textData) throws Exception {
        try{
            boolean validJSON = JSONParser.getInstance().isValidJSONString(textData);
            HashMap payloadValidationParams= new HashMap();
            payloadValidationParams.put("servletContext", context);
            payloadValidationParams.put("requestURI", requestURI);
            payloadValidationParams.put("contentType", contentType);
            payloadValidationParams.put("actionToCall", actionToCall);
            payloadValidationParams.put("CustomerId",this.getRequestParameter("CustomerId"));
            
            if(!validJSON){
                throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
            }
            else{
                String responseData = OSDAgentUtil.getInstance().processIncomingAgentData(textData,payloadValidationParams);
                // A non-empty response is sent back to the same client
                if(responseData!=null && !responseData.isEmpty()){
                    sendMessageToClient(getClientId(), responseData);
                }
            }
        }catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception in registerSocketSession()",e);
        }
    }
	
	/**
	 * If the id is not in imageMap, the lookup gives null and the send throws; the exception
	 * reaches the caller unchanged. The UTF-8 round trip leaves the text as it was.
	 */
	public static void sendMessageToClient(Long clientID , String textMessage) throws Exception{
        try{
            ClientManager clientManager = imageMap.get(clientID);
            String msgToSend = new String(textMessage.getBytes("UTF-8"), "UTF-8");
            clientManager.getClientSocket().sendString(msgToSend, true);
        }catch(Exception e){
            throw e;
        }
	}
	
	/**
	 * True only while the id is registered, that is, between onSocketReady and a close or error
	 * for that connection.
	 */
	public static boolean isClientAvailable(Long clientID) throws Exception{
        try{
            return imageMap.containsKey(clientID);
        }catch(Exception e){
            throw e;
        }
   }
	/**
	 * Builds the web application path under the installation directory for servletContext. A
	 * failure is logged and context stays empty.
	 */
	private void setContext(){
        try {
            String serverHomePath = SyMUtil.getInstallationDir();
            String contextPath = serverHomePath + File.separator + "webapps" + File.separator + "DesktopCentral";
            this.context=contextPath;
                    
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in setContext()", ex);
           
        }
    }

}
