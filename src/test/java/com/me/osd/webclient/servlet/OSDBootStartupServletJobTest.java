package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 20: boot-time requests of the PE media agents to /osd/bootstartup and /osd/request. */
class OSDBootStartupServletJobTest {

    static long bootMedium(String name) throws Exception {
        return medium(name, 1L, 2);
    }

    /** A bootable USB medium of an office as the media creation leaves it (no API builds one without the WinPE tools). */
    static long medium(String name, long officeID, int status) throws Exception {
        OSDHost.start();
        Row medium = new Row("PEMediaDetails");
        medium.set("PE_MEDIA_NAME", name);
        medium.set("PE_MEDIA_TYPE", 2);
        medium.set("PE_MEDIA_ARCHITECTURE", 2);
        medium.set("MEDIA_STATUS", status);
        medium.set("REMARKS", "--");
        medium.set("MEDIA_VERSION", "1.0.0");
        medium.set("BRANCH_OFFICE_ID", officeID);
        medium.set("CUSTOMER_ID", 1L);
        return (Long) OSDImageCreationServletJobTest.add(medium).getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
    }

    static long bootedCount(long mediumID) throws Exception {
        return (Long) SyMUtil.getPersistence().get("PEMediaDetails", new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediumID, 0))
                .getFirstValue("PEMediaDetails", "BOOTED_COUNT");
    }

    /** The boot report (REQUEST_TYPE 22) a target sends once it has booted the medium. */
    static JSONObject bootReport(long mediumID, String mac) {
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
        post("/osd/request", bootReport(medium, "00:50:56:DD:00:03"));
        assertEquals(2L, (long) await(() -> bootedCount(medium) == 2 ? 2L : null));
    }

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
        post("/osd/request", bootReport(inOrder, "00:50:56:DD:00:06"));
        assertEquals(2L, (long) await(() -> bootedCount(inOrder) == 2 ? 2L : null));
        assertEquals(0, bootedCount(early));
        post("/osd/request", segment("split-early", 2, 2, earlyReport.substring(40)));
        assertEquals(1L, (long) await(() -> bootedCount(early) == 1 ? 1L : null));
    }

    static String validation(String key, int encType, boolean extraKey) throws Exception {
        JSONObject request = new JSONObject().put("ENC_TYPE", encType).put("OSD_VALIDATION_KEY", key);
        if (extraKey) {
            request.put("CLIENT_ID", 5);
        }
        return post("/osd/request", new JSONObject().put("OSDAgentValidationRequest", request)).body.trim();
    }

    @Test
    void anAgentIsValidatedByTheServerKeyItSends() throws Exception {
        OSDHost.start();
        String serverKey = ApiFactoryProvider.getCryptoAPI().encrypt(SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString(), 8);
        assertEquals("{\"OSDAgentValidationResponse\":{\"OSD_CONNECTION_STATE\":1}}", validation(serverKey, 8, false));
        String otherKey = ApiFactoryProvider.getCryptoAPI().encrypt("another server", 8);
        assertEquals("{\"OSDAgentValidationResponse\":{\"OSD_CONNECTION_STATE\":0}}", validation(otherKey, 8, false));
        assertEquals("", validation(serverKey, 8, true)); // only ENC_TYPE and OSD_VALIDATION_KEY are allowed
        assertEquals("", validation("not encrypted", 8, false));
    }
}
