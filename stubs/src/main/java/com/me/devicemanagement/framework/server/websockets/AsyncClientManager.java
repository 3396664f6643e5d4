// Stand-in for the host server: base of a web socket client handler whose socket sends asynchronously.
package com.me.devicemanagement.framework.server.websockets;

public abstract class AsyncClientManager extends ClientManager {

    protected AsyncClientManager(ClientDetails clientDetails) {
        super(clientDetails);
    }
}
