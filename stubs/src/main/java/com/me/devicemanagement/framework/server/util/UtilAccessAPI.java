// Stand-in for the host server: server address, ports and folders taken from the settings (host.address, host.port, server.home).
package com.me.devicemanagement.framework.server.util;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UtilAccessAPI {

    private static final Logger LOGGER = Logger.getLogger(UtilAccessAPI.class.getName());

    public int getHttpServerPort() {
        return HostSettings.getInt("host.port", 8585);
    }

    /** This server serves plain HTTP only; the secure port setting falls back to the HTTP port. */
    public int getSSLPort() {
        return HostSettings.getInt("host.sslport", getHttpServerPort());
    }

    public String getServerURL() {
        return "http://" + HostSettings.get("host.address", "127.0.0.1") + ":" + getHttpServerPort();
    }

    public String getServerHome() {
        return HostSettings.serverHome().getAbsolutePath();
    }

    public String getServerBinUrl() {
        return HostSettings.serverHome().getAbsolutePath() + File.separator + "bin";
    }

    /** The host has no on-premise components (secure gateway and the like) to notify. */
    public void invokeOnpremiseComponents() {
        LOGGER.log(Level.INFO, "No on-premise components to notify");
    }
}
