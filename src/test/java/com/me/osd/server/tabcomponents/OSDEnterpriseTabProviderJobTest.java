package com.me.osd.server.tabcomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import org.junit.jupiter.api.Test;

/** The console's tabs, asked through the host (/emsapi/host/tabs). */
class OSDEnterpriseTabProviderJobTest {

    @Test
    void tabsStopAtTheLicenceCheckWhileTheHomePageIsKnown() throws Exception {
        // The 500 is the expected answer in this run, and homePageUrl is read from the same error
        // body.
        Reply tabs = OSDHost.get("/emsapi/host/tabs");
        // no free, registered or evaluation licence: the provider refuses to list tabs
        assertEquals(500, tabs.status, tabs.body);
        assertEquals("Unexpected license", tabs.json().getString("error"));
        assertEquals("/webclient#/uems/osd/home", tabs.json().getString("homePageUrl"));
    }
}
