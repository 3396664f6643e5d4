/*
 * Drives the remote-office endpoints of a running host through OSDHost.api and checks the status
 * codes and errorCode values in the JSON replies. Each test sends its requests in order against
 * office 1 and against 999999, an ID no office has, so the same error code is expected from every
 * endpoint given that unknown ID. The shared assertError helper checks each failure and passes the
 * raw body as the failure message.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Only the local office (1) exists; it has no distribution server, so the jobs stop where one
 * would be needed.
 */
class OSDRemoteOfficeControllerJobTest {

    /**
     * Content type sent with the replicate PUT bodies; the list, status and scan calls send no
     * body and pass null for it.
     */
    private static final String REPLICATE = "application/initiateImageReplicationDetails.v1+json";

    /**
     * Checks the status before parsing errorCode, so a wrong status fails with the raw body
     * instead of a JSON parse error on a non-JSON body.
     */
    private static void assertError(int status, String code, Reply reply) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"), reply.body);
    }

    @Test
    void listsTheLocalOfficeOnlyForAnUnfilteredRequest() throws Exception {
        JSONObject local = OSDHost.api("GET", "remoteoffices", null, null).array().getJSONObject(0);
        assertEquals(1, local.getLong("remoteOfficeID"));
        assertEquals("Local Office", local.getString("remoteOfficeName"));
        assertEquals(1, local.getInt("remoteOfficeType"));
        // With a fields filter every entry must carry imageRepositories, and the reply text must
        // not contain "remoteOfficeType":1, unlike entry 0 of the unfiltered list above, which has
        // type 1.
        JSONArray withFields = OSDHost.api("GET", "remoteoffices?fields=imageRepositories,driverRepositories", null, null).array();
        for (Object office : withFields) {
            assertTrue(((JSONObject) office).has("imageRepositories"));
        }
        assertFalse(withFields.toString().contains("\"remoteOfficeType\":1"), withFields.toString());
    }

    @Test
    void statusAndDetailsReportNoDistributionServer() throws Exception {
        JSONObject status = OSDHost.api("GET", "remoteoffices/status", null, null).json();
        assertFalse(status.getBoolean("isRemoteOfficeApplicable"));
        assertFalse(status.getBoolean("isDSRemoteOfficeCreated"));
        // Office 1 exists but its details request still gets a 404, with a different code from
        // office 999999.
        assertError(404, "OSDCOMMON0017", OSDHost.api("GET", "remoteoffices/1", null, null));
        assertError(404, "OSDCOMMON0015", OSDHost.api("GET", "remoteoffices/999999", null, null));
    }

    @Test
    void imageReplicationChecksItsRequestBeforeAnyDistributionServer() throws Exception {
        // This body lacks imageIDs and the next lacks repositoryID; both fail validation with
        // GENERIC0003, and the arguments array names the missing field.
        assertError(400, "GENERIC0003", OSDHost.api("PUT", "remoteoffices/1/images/replicate", REPLICATE, "{\"isOnDemandReplication\":false,\"repositoryID\":1}"));
        Reply noRepository = OSDHost.api("PUT", "remoteoffices/1/images/replicate", REPLICATE, "{\"imageIDs\":[],\"isOnDemandReplication\":false}");
        assertError(400, "GENERIC0003", noRepository);
        assertEquals("repositoryID", noRepository.json().getJSONArray("arguments").getString(0));
        // With a complete body, office 1 reports the unknown image 999999, while office 999999
        // fails on the office itself even with an empty imageIDs list.
        assertError(404, "OSDIMAGE0001", OSDHost.api("PUT", "remoteoffices/1/images/replicate", REPLICATE, "{\"imageIDs\":[999999],\"isOnDemandReplication\":false,\"repositoryID\":1}"));
        assertError(404, "OSDCOMMON0015", OSDHost.api("PUT", "remoteoffices/999999/images/replicate", REPLICATE, "{\"imageIDs\":[],\"isOnDemandReplication\":false,\"repositoryID\":1}"));
        // Each of the three image lists answers 200 for office 1 and the unknown-office code for
        // 999999.
        for (String list : new String[]{"replicate", "create", "nonReplicate"}) {
            assertEquals(200, OSDHost.api("GET", "remoteoffices/1/images/" + list, null, null).status, list);
            assertError(404, "OSDCOMMON0015", OSDHost.api("GET", "remoteoffices/999999/images/" + list, null, null));
        }
    }

    @Test
    void pxePublishAndRepositoryScanNeedAKnownOffice() throws Exception {
        assertError(404, "OSDCOMMON0015", OSDHost.api("PUT", "remoteoffices/999999/pxeMedia", null, null));
        // Starting an image repository scan on office 1 succeeds without a distribution server;
        // only the unknown office is refused.
        assertTrue(OSDHost.api("POST", "remoteoffices/1/repositories/images/scan", null, null).json().getBoolean("isImageRepositoryScanInitiated"));
        assertError(404, "OSDCOMMON0015", OSDHost.api("POST", "remoteoffices/999999/repositories/images/scan", null, null));
    }
}
