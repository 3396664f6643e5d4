package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.webclient.traction.TaskViewsJobTest;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 20: boot-time requests of the PE media agents to /osd/bootstartup and /osd/request. */
class OSDBootStartupServletJobTest {

    /**
     * Shared by all tests of the class and set only inside the synchronized driver().
     */
    private static Long driverID;

    /** A network driver an agent collected into the local office's driver library, once per run. */
    private static synchronized long driver() throws Exception {
        // Collected once, so that every medium of the run uses the same driver instead of
        // collecting a new one on each call.
        if (driverID == null) {
            driverID = TaskViewsJobTest.collectedDriver(new long[] {OSDHost.credential()}, "bootjob.inf");
        }
        return driverID;
    }

    /** A USB medium of the local office made through the REST API; without the PE tools it waits (-4) for its build. */
    static long medium(String name) throws Exception {
        // With isADKInstalled and isAutoADKDownload false the medium has no PE tools, so it stays
        // waiting until a creation report builds it.
        JSONObject media = new JSONObject().put("mediaName", name).put("mediaType", 2).put("peMediaArchitecture", 2).put("peToolPath", "C:\\ADK")
                .put("winPeVersion", "10").put("isADKInstalled", false).put("isAutoADKDownload", false).put("addVendorDrivers", false)
                .put("driverIds", new JSONArray().put(driver()));
        return OSDHost.api("POST", "media", "application/mediaDetails.v1+json", media).json().getLong("mediaId");
    }

    /** A bootable USB medium: made, then built as the media creation reports it to /osd/media. */
    static long bootMedium(String name) throws Exception {
        long medium = medium(name);
        post("/osd/media", OSDMediaServletJobTest.creationReport(1L, medium, 1));
        // Waits for mediaStatus 2 (built), so boot counts start from a bootable medium.
        assertTrue(await(() -> OSDMediaServletJobTest.mediaStatus(medium).getInt("mediaStatus") == 2));
        return medium;
    }

    static long bootedCount(long mediumID) throws Exception {
        // Reads BOOTED_COUNT straight from PEMediaDetails, matched on PE_MEDIA_ID.
        return (Long) SyMUtil.getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediumID, 0))
                .getFirstValue("PEMediaDetails", "BOOTED_COUNT");
    }

    /** The boot report (REQUEST_TYPE 22) a target sends once it has booted the medium. */
    static JSONObject bootReport(long mediumID, String mac) {
        // PE_MEDIA_ID inside PE_TOOL_INFO ties the boot to a medium. Callers pass a different MAC
        // each time.
        return new JSONObject().put("OSDRequest", new JSONObject().put("ACTIVE_APPLICATION", 5).put("REQUEST_TYPE", 22).put("BRANCH_OFFICE_ID", 1)
                .put("CLIENT_ID", 5001).put("MAC_ADDRESS", mac).put("PE_TOOL_INFO", new JSONObject().put("BRANCH_OFFICE_ID", 1).put("PE_MEDIA_ID", mediumID)
                        .put("PE_MEDIA_TYPE", 2).put("PE_MEDIA_NAME", "medium").put("MEDIA_VERSION", "1.0.0").put("BOOT_ENVIRONMENT", 1)));
    }

    @Test
    void everyBootReportOfAMediumCountsOneBoot() throws Exception {
        long medium = bootMedium("BootJobUsb");
        assertEquals(0, bootedCount(medium));
        post("/osd/bootstartup", bootReport(987654321L, "00:50:56:DD:00:01")); // an unknown medium: nothing to count
        post("/osd/bootstartup", bootReport(medium, "00:50:56:DD:00:02"));
        // The same report counts whether it is sent to /osd/bootstartup or to /osd/request; only
        // the two reports naming the known medium count, which gives 2.
        post("/osd/request", bootReport(medium, "00:50:56:DD:00:03"));
        // The lambda returns null until the count reaches 2, which keeps await polling.
        assertEquals(2L, (long) await(() -> bootedCount(medium) == 2 ? 2L : null));
    }

    /**
     * One piece of a request the agent has split: pieces share DATA_ID and are ordered by
     * CURRENT_SEGMENT out of TOTAL_SEGMENT.
     */
    static JSONObject segment(String dataID, int current, int total, String data) {
        return new JSONObject().put("OSDSplitupJson", new JSONObject().put("DATA_ID", dataID).put("CURRENT_SEGMENT", current)
                .put("TOTAL_SEGMENT", total).put("DATA", data));
    }

    @Test
    void aRequestSplitIntoSegmentsIsHandledOnceTheLastSegmentCompletesIt() throws Exception {
        long early = bootMedium("BootJobSplitEarly");
        long inOrder = bootMedium("BootJobSplitInOrder");
        String earlyReport = bootReport(early, "00:50:56:DD:00:04").toString();
        String inOrderReport = bootReport(inOrder, "00:50:56:DD:00:05").toString();
        // the last segment first: the set is incomplete, so it is dropped; the first segment waits for a new last one
        post("/osd/request", segment("split-early", 2, 2, earlyReport.substring(40)));
        post("/osd/request", segment("split-early", 1, 2, earlyReport.substring(0, 40)));
        // in order: merged and handled like a whole request
        post("/osd/request", segment("split-in-order", 1, 2, inOrderReport.substring(0, 40)));
        post("/osd/request", segment("split-in-order", 2, 2, inOrderReport.substring(40)));
        // A whole report comes after the merged one, so the count of inOrder reaches 2 only if the
        // merged request was counted as well.
        post("/osd/request", bootReport(inOrder, "00:50:56:DD:00:06"));
        assertEquals(2L, (long) await(() -> bootedCount(inOrder) == 2 ? 2L : null));
        // Checked once the inOrder reports have taken effect: the early pair has counted nothing.
        assertEquals(0, bootedCount(early));
        // Sending the last segment again completes the waiting first segment, so the early medium
        // counts exactly one boot.
        post("/osd/request", segment("split-early", 2, 2, earlyReport.substring(40)));
        assertEquals(1L, (long) await(() -> bootedCount(early) == 1 ? 1L : null));
    }

    /**
     * extraKey adds a CLIENT_ID, which the validation request does not allow. The body is trimmed
     * so that an empty answer compares equal to "".
     */
    static String validation(String key, int encType, boolean extraKey) throws Exception {
        JSONObject request = new JSONObject().put("ENC_TYPE", encType).put("OSD_VALIDATION_KEY", key);
        if (extraKey) {
            request.put("CLIENT_ID", 5);
        }
        return post("/osd/request", new JSONObject().put("OSDAgentValidationRequest", request)).body.trim();
    }

    @Test
    void anAgentIsValidatedByTheServerKeyItSends() throws Exception {
        // The host is started before its SERVER_HASH_ID is read.
        OSDHost.start();
        // The valid key is the server hash encrypted with type 8, the same value that is sent as
        // ENC_TYPE.
        String serverKey = ApiFactoryProvider.getCryptoAPI().encrypt(SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString(), 8);
        assertEquals("{\"OSDAgentValidationResponse\":{\"OSD_CONNECTION_STATE\":1}}", validation(serverKey, 8, false));
        String otherKey = ApiFactoryProvider.getCryptoAPI().encrypt("another server", 8);
        assertEquals("{\"OSDAgentValidationResponse\":{\"OSD_CONNECTION_STATE\":0}}", validation(otherKey, 8, false));
        assertEquals("", validation(serverKey, 8, true)); // only ENC_TYPE and OSD_VALIDATION_KEY are allowed
        // A key that cannot be decrypted gets an empty body rather than state 0.
        assertEquals("", validation("not encrypted", 8, false));
    }
}
