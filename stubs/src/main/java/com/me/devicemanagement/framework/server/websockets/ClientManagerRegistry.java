// Stand-in for the host server: where an agent's web socket connection (served by AgentWebSocketServlet) reaches the handler class registered for its socket name (setting websocket.<name>=<ClientManager class>).
package com.me.devicemanagement.framework.server.websockets;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.util.Map;
import java.util.function.Consumer;

public final class ClientManagerRegistry {

    private ClientManagerRegistry() {
    }

    /**
     * Opens an agent's connection to the socket socketName: creates the registered handler with
     * the client's details (the socket name is its client type), tells it the socket is ready and
     * returns it. The agent's messages go to the handler's on* methods; what the server sends to
     * the agent goes to sink (a String for text, a byte[] for binary data).
     */
    public static ClientManager connect(String socketName, Long clientId, String sessionId, Map<String, String> requestParameters,
                                        Consumer<Object> sink) throws Exception {
        String className = HostSettings.get("websocket." + socketName);
        if (className == null || className.isEmpty()) {
            throw new IllegalArgumentException("No web socket handler registered as " + socketName);
        }
        ClientDetails details = new ClientDetails(socketName, clientId, sessionId, new AsyncSocket(sink), requestParameters);
        ClientManager manager = (ClientManager) Class.forName(className).getConstructor(ClientDetails.class).newInstance(details);
        manager.onSocketReady();
        return manager;
    }
}
