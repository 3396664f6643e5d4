/*
 * Tracks WebSocket connections from multicast image download agents and moves binary data in both
 * directions. Each connection object registers itself in a shared static map keyed by client ID
 * once its socket is ready. It removes itself from that map on close or error. The static send
 * methods look sockets up in that map to push data to a given agent. Incoming binary packets are
 * parsed into a hashtable by MulticastUtil and then handed, with the client ID and the raw bytes,
 * to OSDAgentUtil.
 */
package com.me.osd.server.websocket;

import com.me.devicemanagement.framework.server.websockets.AsyncClientManager;
import com.me.devicemanagement.framework.server.websockets.AsyncSocket;
import com.me.devicemanagement.framework.server.websockets.ClientDetails;
import com.me.devicemanagement.framework.server.websockets.ClientManager;
import com.me.osd.server.multicast.MulticastUtil;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class represents the WebSocket connection with the Multicast Image download agents
 */
public class OSDMulticastClientManager extends AsyncClientManager {

    private String sessionID;

    private String uniqueID;

    private AsyncSocket clientSocket;

    /**
     * Shared by every instance and by the static send methods; it holds at most one connection per
     * client ID, the one that most recently became ready.
     */
    protected static Map<Long, ClientManager> imageMap = new ConcurrentHashMap<Long, ClientManager>();

    private Logger osdMulticastLogger = Logger.getLogger("OSDMulticastLogger");
    /**
     * Uses the same logger name as the instance logger, but is static so the static send methods
     * can log through it.
     */
    private static Logger osdStaticMulticastLogger = Logger.getLogger("OSDMulticastLogger");

    public OSDMulticastClientManager(final ClientDetails clientObj) {
        super(clientObj);

        // uniqueID joins the client type and client ID with a colon and is used here only for the
        // connection log line.
        this.uniqueID = this.getClientType() + ":" + this.getClientId();
        this.sessionID = this.getSessionId();
        this.clientSocket = this.getClientSocket();

        this.osdMulticastLogger.log(Level.INFO, "######################################################################################################");
        this.osdMulticastLogger.log(Level.INFO, "OSDMulticastClientManager : Client connection received with uniqueID {0} and sessionID {1}", new Object[] { this.uniqueID, this.sessionID });
        this.osdMulticastLogger.log(Level.INFO, "######################################################################################################");
    }

    @Override
    public void onSocketReady() {
        try {
            this.osdMulticastLogger.log(Level.INFO, "Inside onSocketReady() of OSDMulticastClientManager...");
            // Registration waits until the socket is ready, so sends attempted before this point
            // find no entry and are only logged. A newer connection with the same ID replaces the
            // older entry here.
            OSDMulticastClientManager.imageMap.put(this.getClientId(), this);
        }
        catch (final Exception e) {
            this.osdMulticastLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketReady()", e);
        }
    }

    @Override
    public void onSocketClose(final String closeReason) {
        try {
            this.osdMulticastLogger.log(Level.INFO, "Inside onSocketClose() of OSDMulticastClientManager...");
            // Removing the entry makes isClientAvailable false for this ID, so binary sends to it
            // are skipped and only logged. A later connection's entry for the ID is kept.
            OSDMulticastClientManager.imageMap.remove(this.getClientId(), this);
        }
        catch (final Exception e) {
            this.osdMulticastLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketClose()", e);
        }
    }

    @Override
    public void onTextMessage(final String textData) {
        this.osdMulticastLogger.log(Level.INFO, "Inside onTextMessage() of OSDMulticastClientManager...");
    }

    @Override
    public void onBinaryMessage(final byte[] binaryData) {
        try {
            this.osdMulticastLogger.log(Level.INFO, "Received binary data from agent with ClientID {0} : {1} ", new Object[] { this.getClientId(), binaryData });
            this.processIncomingBinaryData(binaryData);
        }
        catch (final Exception e) {
            this.osdMulticastLogger.log(Level.WARNING, "Caught exception while performing operations for onTextMessage()", e);
        }
    }

    @Override
    public void onSocketError(final Throwable error) {
        try {
            this.osdMulticastLogger.log(Level.INFO, "Inside onSocketError() of OSDMulticastClientManager...");
            // This is the same conditional removal as on close: only this instance's entry is
            // dropped, so an error on a stale socket leaves a newer connection for the ID
            // registered.
            OSDMulticastClientManager.imageMap.remove(this.getClientId(), this);
        }
        catch (final Exception e) {
            this.osdMulticastLogger.log(Level.WARNING, "Caught exception while performing operations for onSocketError()", e);
        }
    }

    private void processIncomingBinaryData(final byte[] binaryData) throws Exception {
        try {
            // Parsing or processing failures are logged in this method and not rethrown, so they
            // never reach the catch in onBinaryMessage.
            final Hashtable<String, Object> responseHash = MulticastUtil.getInstance().parseResponsePacket(binaryData);
            OSDAgentUtil.getInstance().processMulticastResponse(this.getClientId(), responseHash, binaryData);
        }
        catch (Exception e) {
            this.osdMulticastLogger.log(Level.WARNING, "Caught exception in processIncomingBinaryData()", e);
        }
    }

    public static void sendBinaryMessageToClient(final Long clientID, final byte[] binaryMessage) throws Exception {
        try {
            // Checking first means an unknown or closed ID is logged at INFO rather than making
            // the send fail.
            if (isClientAvailable(clientID)) {
                final ClientManager clientManager = OSDMulticastClientManager.imageMap.get(clientID);
                clientManager.getClientSocket().sendBytes(binaryMessage, Boolean.TRUE);
            }
            else {
                osdStaticMulticastLogger.log(Level.INFO, "Client is not alive: {0}", clientID);
            }
        }
        catch (final Exception e) {
            // The catch only rethrows, so any send failure reaches the caller unchanged.
            throw e;
        }
    }

    public static void sendTextMessageToClient(final Long clientID, final String textData) throws Exception {
        try {

            final ClientManager clientManager = OSDMulticastClientManager.imageMap.get(clientID);
            clientManager.getClientSocket().sendString(textData, Boolean.TRUE);
        }
        catch (final Exception e) {
            throw e;
        }
    }

    public static boolean isClientAvailable(final Long clientID) throws Exception {
        // This is true only from a connection's onSocketReady until its close or error, for
        // whichever connection currently holds the ID.
        return imageMap.containsKey(clientID);
    }

}
