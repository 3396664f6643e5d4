// Stand-in for the host server: who is on the other end of a web socket (client type, id, session, request parameters) and its socket.
package com.me.devicemanagement.framework.server.websockets;

import java.util.HashMap;
import java.util.Map;

public class ClientDetails {

    final String clientType;
    final Long clientId;
    final String sessionId;
    final AsyncSocket socket;
    final Map<String, String> requestParameters;

    public ClientDetails(String clientType, Long clientId, String sessionId, AsyncSocket socket, Map<String, String> requestParameters) {
        this.clientType = clientType;
        this.clientId = clientId;
        this.sessionId = sessionId;
        this.socket = socket;
        this.requestParameters = requestParameters == null ? new HashMap<>() : new HashMap<>(requestParameters);
    }
}
