// Stand-in for the host server: this host manages no device-management agents, so none can relay wake-on-LAN packets.
package com.me.devicemanagement.framework.server.wol;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WakeOnLANAPI {

    private static final Logger LOGGER = Logger.getLogger(WakeOnLANAPI.class.getName());

    /** Agent address to subnet mask of the agents that could relay packets: none here. */
    public HashMap<String, String> getDCAgentDetails() {
        return new HashMap<>();
    }

    /** No agent relays the packets; the answer says so for nothing sent. */
    public HashMap<String, String> triggerWOLFromDCAgent(Map<String, ? extends List<Properties>> subnetTargets) {
        LOGGER.log(Level.INFO, "No agents to relay wake-on-LAN for {0} subnets", subnetTargets == null ? 0 : subnetTargets.size());
        return new HashMap<>();
    }

    public HashMap<String, String> triggerWOLFromDCAgent(Set<String> macAddresses) {
        LOGGER.log(Level.INFO, "No agents to relay wake-on-LAN for {0} MAC addresses", macAddresses == null ? 0 : macAddresses.size());
        return new HashMap<>();
    }
}
