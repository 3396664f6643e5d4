// Stand-in for the host server: web socket buffer sizes from the settings (websocket.<name>.maxTextBuffer, default 65536).
package com.me.devicemanagement.framework.server.websockets;

import com.me.devicemanagement.framework.server.util.HostSettings;

public class SocketAdapterConfManager {

    private static final SocketAdapterConfManager INSTANCE = new SocketAdapterConfManager();

    public static SocketAdapterConfManager getInstance() {
        return INSTANCE;
    }

    public int getMaxTextMessageBufferSize(String socketName) {
        return HostSettings.getInt("websocket." + socketName + ".maxTextBuffer", 65536);
    }
}
