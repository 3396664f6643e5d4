// Stand-in for the host server: base of a web socket client handler; the host calls the on* methods as the connection changes.
package com.me.devicemanagement.framework.server.websockets;

public abstract class ClientManager {

    private final ClientDetails clientDetails;

    protected ClientManager(ClientDetails clientDetails) {
        this.clientDetails = clientDetails;
    }

    public String getClientType() {
        return clientDetails.clientType;
    }

    public Long getClientId() {
        return clientDetails.clientId;
    }

    public String getSessionId() {
        return clientDetails.sessionId;
    }

    public AsyncSocket getClientSocket() {
        return clientDetails.socket;
    }

    public String getRequestParameter(String name) {
        return clientDetails.requestParameters.get(name);
    }

    public abstract void onSocketReady();

    public abstract void onSocketClose(String closeReason);

    public abstract void onTextMessage(String textData);

    public abstract void onBinaryMessage(byte[] binaryData);

    public abstract void onSocketError(Throwable error);
}
