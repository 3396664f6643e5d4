package com.me.osd.server.components;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.me.osd.test.OSDHost;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Component version changes, raised through the host (/emsapi/host/components/{name}/version). */
class ComponentUpgradeJobTest {

    @Test
    void onPremiseNoComponentListenerIsRegisteredSoNoVersionChangeUpgrades() throws Exception {
        // OSDService.handleSystem registers the component listeners only on the cloud (SAS) edition
        for (String component : new String[] {"PXE%20Jar", "Image%20Creator"}) {
            JSONObject reply = OSDHost.call("POST", "/emsapi/host/components/" + component + "/version", "application/json",
                    new JSONObject().put("componentVersion", "2.0").put("componentChecksum", "abc").toString()).json();
            assertFalse(reply.getBoolean("isUpgraded"), reply.toString());
        }
    }
}
