/*
 * Calls the running program over HTTP on three kinds of path. A REST controller gives the server
 * info. A REST controller asked for an image id with no row must answer 404 with error code
 * OSDIMAGE0001. The agent servlet /osd/downloadertool answers a JSON POST with the media version.
 */
package com.me.osd.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OSDServiceStartTest {

    @Test
    void startedProgramServesTheRegisteredControllersAndTheAgentServlets() throws Exception {
        // OSDHost.get starts the host on first use, so this test needs no explicit start call.
        Reply info = OSDHost.get("/emsapi/osdeployer/serverInfo");
        assertEquals(200, info.status, info.body);
        assertEquals("127.0.0.1", info.json().getString("serverIPAddress"));

        Reply missing = OSDHost.get("/emsapi/osdeployer/images/999");
        assertEquals(404, missing.status, missing.body);
        assertEquals("OSDIMAGE0001", missing.json().getString("errorCode"));

        JSONObject request = new JSONObject().put("OSDRequest",
                new JSONObject().put("ACTIVE_APPLICATION", 27).put("REQUEST_TYPE", 15).put("BRANCH_OFFICE_ID", 1));
        Reply servlet = OSDHost.call("POST", "/osd/downloadertool", "application/json", request.toString());
        assertEquals(200, servlet.status, servlet.body);
        assertEquals("1.0.0", new JSONObject(servlet.body).getJSONObject("OSDServerInfo").getString("MEDIA_VERSION"));
    }
}
