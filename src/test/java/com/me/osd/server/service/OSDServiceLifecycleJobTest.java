/*
 * Starts the program in-process through the test host and checks what start leaves behind. The
 * program's REST controllers must appear in the framework's controller list. One OSDServerInfo row
 * must carry the framework's server address, the launcher's port and agent version 1.0.0. An
 * OSDConfig.json in the client data directory of customer 1 must repeat that address, port and
 * version. The expected address is read from the DCServerInfo row, so the test holds whatever
 * address the host records.
 */
package com.me.osd.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.OSDHostLauncher;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.osd.server.jersey.OSDJerseyControllers;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.test.OSDHost;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OSDServiceLifecycleJobTest {

    /** What the host's calls of OSDService at start (synchronousCreate, handleOrg) leave behind. */
    @Test
    void startRegistersTheControllersAndRecordsTheServerForTheAgents() throws Exception {
        OSDHost.start();
        assertTrue(JerseyControllerLoader.getInstance().getControllerClasses(JerseyControllerLoader.FWProvider.EMSAPI)
                .containsAll(OSDJerseyControllers.osdJerseyControllers()));

        // String.valueOf on both sides compares the port as text, whatever numeric type the row
        // holds.
        String port = String.valueOf(OSDHostLauncher.getPort());
        String address = SyMUtil.getDCServerInfoDO().getFirstValue("DCServerInfo", "SERVER_MAC_IPADDR").toString();
        DataObject serverInfo = SyMUtil.getPersistence().get("OSDServerInfo", (Row) null);
        // The count of 1 checks that start recorded exactly one server row, not one per start
        // call.
        assertEquals(1, serverInfo.size("OSDServerInfo"));
        Row server = serverInfo.getFirstRow("OSDServerInfo");
        assertEquals(address, server.get("SERVER_MAC_IPADDR"));
        assertEquals(port, String.valueOf(server.get("SERVER_PORT")));
        assertEquals("1.0.0", server.get("AGENT_VERSION"));

        // The client data directory is asked for customer 1L, the same customer the config's
        // CustomerId must name below.
        Path config = Path.of(OSDImagingUtil.getInstance().getOSDClientDataDir(1L), "OSDConfig.json");
        JSONObject osd = new JSONObject(Files.readString(config)).getJSONObject("OSD");
        assertEquals(address, osd.getJSONObject("Server").getString("IPAddress"));
        assertEquals(port, osd.getJSONObject("Server").getString("Port"));
        assertEquals("1", osd.getJSONObject("MSP").getString("CustomerId"));
        assertEquals("1.0.0", osd.getJSONObject("Agent").getString("Version"));
    }
}
