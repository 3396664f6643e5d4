package com.me.osd.server.wol;

import java.util.HashMap;
import java.util.Hashtable;

/**
 * What a Wake On LAN run needs: the targets' IP to subnet mask table, their MAC address to IP
 * table, and how long to wait after each magic packet before closing its socket.
 */
public class WakeOnLANDetails {

    /**
     * IP address to subnet mask, for example "10.0.0.5" to "255.255.255.0".
     */
    public Hashtable<String, String> ipSubnetHash = new Hashtable<String, String>();

    /**
     * MAC address to IP address; the IP may be empty when unknown.
     */
    public HashMap<String, String> macIPHash = new HashMap<String, String>();

    /**
     * Milliseconds, counted per magic packet; 100 unless the caller sets it.
     */
    public long socketCloseTimeInMilliSecs = 100;
}
