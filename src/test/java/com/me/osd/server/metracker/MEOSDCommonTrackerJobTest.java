package com.me.osd.server.metracker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.osd.test.OSDHost;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The usage figures the host collects on demand (/emsapi/host/usage). */
class MEOSDCommonTrackerJobTest {

    private static int clicks(String page) throws Exception {
        JSONObject usage = OSDHost.get("/emsapi/host/usage").json();
        // PageClickDetails is JSON held as a string inside the reply. A missing key or page counts
        // as 0.
        return usage.has("PageClickDetails") ? new JSONObject(usage.getString("PageClickDetails")).optInt(page) : 0;
    }

    /** One page click through the console's REST call; waits until the count moved (it is stored on a thread). */
    private static void click(String page) throws Exception {
        int before = clicks(page);
        assertEquals(200, OSDHost.api("PUT", "pageClick?pageClick=" + page, null, null).status);
        OSDHost.await(() -> clicks(page) > before);
    }

    @Test
    void usageFiguresCountThePageClicksByPage() throws Exception {
        // Counts carry over between runs, so the test checks increases from these starting values.
        int shrink = clicks("CANCEL_SHRINK");
        int pause = clicks("PAUSE_IMAGE");
        click("CANCEL_SHRINK");
        click("CANCEL_SHRINK");
        click("PAUSE_IMAGE");
        assertEquals(shrink + 2, clicks("CANCEL_SHRINK"));
        assertEquals(pause + 1, clicks("PAUSE_IMAGE"));
    }
}
