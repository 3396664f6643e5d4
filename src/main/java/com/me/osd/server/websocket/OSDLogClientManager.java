/*
 * Handles one logging agent's WebSocket connection. Each text message is validated as JSON and
 * passed to the log processor, and any non-empty reply is sent back to the same client. It mirrors
 * ImageCreationClientManager but logs to its own logger, uses the request URI
 * /dcWebSocket/OSD_LOGGING and keeps a separate static map of live connections by client id.
 * onSocketReady fills that map, and onSocketClose and onSocketError clear it. The static
 * sendMessageToClient and isClientAvailable let other code reach a logging client by id only while
 * it is registered here.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDLogUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLogClientManager extends AsyncClientManager{
	private String sessionID,uniqueID;
	private AsyncSocket clientSocket;
	private String context = "";
	private String requestURI ="";
	private String contentType = "application/json";
	private String actionToCall = "";
	/**
	 * Holds logging connections only. It is a different map from the ImageCreationClientManager
	 * field of the same name, so an id registered in one is unknown to the other.
	 */
	protected static Map<Long, ClientManager> imageMap = new ConcurrentHashMap<>();
	/**
	 * Every message from this class, including full incoming payloads, goes to the OSDClientLogger
	 * logger, not OSDLogger.
	 */
	private Logger osdLogger = Logger.getLogger("OSDClientLogger");
	
	/**
	 * Fields come from the superclass getters. context is resolved before requestURI is set, and
	 * it stays "" if the lookup fails.
	 */
	public OSDLogClientManager(ClientDetails clientObj) {
		super(clientObj);
        uniqueID = getClientType() + ":" + getClientId();
        sessionID = getSessionId();
        clientSocket = getClientSocket();
        setContext();
        requestURI = "/dcWebSocket/OSD_LOGGING";
        osdLogger.log(Level.INFO, "######################################################################################################");
        osdLogger.log(Level.INFO, "OSDLogClientManager : Client connection received with uniqueID {0} and sessionID {1}", new Object[]{uniqueID, sessionID});
        osdLogger.log(Level.INFO, "######################################################################################################");
	}

	@Override
	public void onBinaryMessage(byte[] bytes) {
		// Binary messages are ignored
	}

	@Override
	public void onSocketClose(String closeReason) {
		try{
            osdLogger.log(Level.INFO, "Inside onSocketClose() of OSDLogClientManager...");
            imageMap.remove(getClientId(), this);
            osdLogger.log(Level.INFO,"Number of available connections in OSDLogClientManager : "+imageMap.size());
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketClose()",e);
        }
	}

	@Override
	public void onSocketError(Throwable error) {
		try{
            osdLogger.log(Level.INFO, "Inside onSocketError() of OSDLogClientManager...");
            imageMap.remove(getClientId(), this);
            osdLogger.log(Level.INFO,"Number of available connections in OSDLogClientManager : "+imageMap.size());
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketError()",e);
        }
	}

	@Override
	public void onSocketReady() {
		try
        {   osdLogger.log(Level.INFO, "Inside onSocketReady() of OSDLogClientManager...");
            // A second connection with the same client id replaces the first entry, and a
            // connection that closes removes the entry only if it is still its own.
            imageMap.put((Long)getClientId(), this);
            osdLogger.log(Level.INFO,"Number of available connections in OSDLogClientManager : "+imageMap.size());
        }
        catch(Exception e){
            osdLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketReady()",e);
        }
	}

	@Override
	public void onTextMessage(String textData) {
		 // Unlike the imaging manager, this class makes no install-time update. The raw payload is
		 // logged at INFO before it is parsed.
		 try{
		        osdLogger.log(Level.INFO,"Received text message from agent with ClientID {0} : {1} ",
		                new Object[]{getClientId(), textData});
		        osdLogger.log(Level.INFO, "Number of available connections in OSDLogClientManager : "+imageMap.size());
		        // The UTF-8 round trip decodes with the same charset, so the text is kept.
		        String msgReceived = new String(textData.getBytes("UTF-8"), "UTF-8");
		        processIncomingTextData(msgReceived);
		    }
		    catch(Exception e){
		    	osdLogger.log(Level.WARNING, "Caught exception while performing operations for onTextMessage()",e);
		    }
	}
	
	/**
	 * Invalid JSON is logged and dropped. Valid text goes to OSDLogUtil with the same kind of
	 * parameter map as the imaging path, but with this socket's URI. All exceptions stop here and
	 * are logged.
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
	            	throw new Exception("!!!!!!! Incoming JSON string in OSDLogClientManager is not in the valid format !!!!!!!");
	            }
	            else{   
	            	String responseData = OSDLogUtil.getInstance().processIncomingLogData(textData,payloadValidationParams);
	                if(responseData!=null && !responseData.isEmpty()){
	                    sendMessageToClient(getClientId(), responseData);
	                }
	            }
	    }catch(Exception e){
	    	osdLogger.log(Level.WARNING, "Caught exception in processIncomingTextData()",e);
	    }
	}
	
	/**
	 * Looks up only this class's map. An unknown id yields null and the send throws to the caller.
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
	 * Reports only whether the id is in the map, which holds from onSocketReady until a close or
	 * error removes it.
	 */
	public static boolean isClientAvailable(Long clientID) throws Exception{
        try{
            return imageMap.containsKey(clientID);
        }catch(Exception e){
            throw e;
        }
   }
	
	/**
	 * context stays "" if the installation directory lookup fails; otherwise it is the web
	 * application folder under that directory.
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
