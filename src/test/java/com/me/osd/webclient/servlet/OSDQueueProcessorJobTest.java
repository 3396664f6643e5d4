/*
 * Feeds agent posts to the request, agentinstall and replication endpoints, then checks what the
 * asynchronous processors behind them leave in the database, the cache or the REST API. Each test
 * uses its own resource, office or model names, posts one or more envelopes through the shared
 * post helper, and polls with await. The lambdas return null or false until the effect is visible.
 * hardwareIDsOf and deviceDetails work together in the driver test. error builds the Error
 * envelope that the USMT and install tests send to different endpoints with different codes.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 28: the queue processors of com.me.osd.server.processor that the other servlet tests do not
 * reach (driver, USMT, package; the agent install processor's error type), fed by posts to the
 * agent servlets (DCQueueHandler hands each to the processor its queue.<name> setting names).
 */
class OSDQueueProcessorJobTest {

    /**
     * Runs two queries: the model row by name, then the mapping rows by that model's MODEL_ID.
     * Callers count the result with size.
     */
    static DataObject hardwareIDsOf(String model) throws Exception {
        Object modelID = SyMUtil.getPersistence().get("Model", new Criteria(Column.getColumn("Model", "MODEL_NAME"), model, 0)).getFirstValue("Model", "MODEL_ID");
        return SyMUtil.getPersistence().get("HardwareIDModelMapping", new Criteria(Column.getColumn("HardwareIDModelMapping", "MODEL_ID"), modelID, 0));
    }

    /**
     * Builds one device per hardware ID, each with a one-element HARDWARE_ID_LIST and a JSON null
     * compatible list, under the fixed manufacturer Acme.
     */
    static JSONObject deviceDetails(String model, String... hardwareIDs) {
        JSONArray devices = new JSONArray();
        for (String id : hardwareIDs) {
            devices.put(new JSONObject().put("HARDWARE_ID_LIST", new JSONArray().put(id)).put("COMPATIBLE_ID_LIST", JSONObject.NULL));
        }
        return new JSONObject().put("COMPUTER_DEVICE_DETAILS", new JSONObject().put("MANUFACTURER_NAME", "Acme").put("MODEL_NAME", model)
                .put("DEVICE_DETAILS_LIST", devices));
    }

    @Test
    void theDriverProcessorMapsTheHardwareOfAModelOnce() throws Exception {
        OSDHost.start();
        post("/osd/request", deviceDetails("Q28-A", "PCI\\VEN_8086&DEV_15BC", "USB\\VID_0BDA&PID_8153"));
        // Two hardware IDs give two mapping rows.
        assertTrue(await(() -> hardwareIDsOf("Q28-A").size("HardwareIDModelMapping") == 2));
        // a second report of the model adds only the hardware not mapped yet
        post("/osd/request", deviceDetails("Q28-A", "PCI\\VEN_8086&DEV_15BC", "PCI\\VEN_10EC&DEV_8168"));
        // The repeated PCI ID is not mapped again: 2 existing rows plus 1 new ID gives 3, not 4.
        assertTrue(await(() -> hardwareIDsOf("Q28-A").size("HardwareIDModelMapping") == 3));
        // The same hardware ID under a different model gets a mapping row of its own.
        post("/osd/request", deviceDetails("Q28-B", "PCI\\VEN_8086&DEV_15BC"));
        assertTrue(await(() -> hardwareIDsOf("Q28-B").size("HardwareIDModelMapping") == 1)); // shared hardware, another model
        // Model B's report leaves model A's count unchanged.
        assertEquals(3, hardwareIDsOf("Q28-A").size("HardwareIDModelMapping"));
    }

    /**
     * Builds an agent Error envelope for office 1 with a fixed set of module, line and error
     * fields. SYSTEM_ERROR_CODE 1326 is what the install test later sees reported as a credential
     * error.
     */
    static JSONObject error(int code, long resourceID, String message) {
        return new JSONObject().put("Error", new JSONObject().put("CODE", code).put("OSD_RESOURCE_ID", resourceID).put("BRANCH_OFFICE_ID", 1)
                .put("ERROR_MESSAGE", message).put("SYSTEM_ERROR_CODE", 1326).put("INTERNAL_ERROR_CODE", 0).put("SYSTEM_MODULE", 1)
                .put("SYSTEM_LINE_NUM", 2).put("INTERNAL_MODULE", 3).put("INTERNAL_LINE_NUM", 4).put("FILE_ACCESS_TYPE", 1).put("REQ_TYPE", 1));
    }

    @Test
    void theUsmtProcessorKeepsTheUserProfilesAndErrorsOfCodeSevenReachIt() throws Exception {
        // The resource comes from the agent install test's helper, so the profile report and the
        // error are tied to a known computer.
        long resourceID = OSDAgentInstallServletJobTest.resource("PC-Q28U");
        post("/osd/request", new JSONObject().put("UserProfileReq", new JSONObject().put("CLIENT_ID", resourceID).put("OSD_RESOURCE_ID", resourceID)
                .put("PROFILE_REQ_TYPE", 0).put("PROFILE_STATE", 1).put("USMT_BACKUP_MODE", 1)
                .put("USER_PROFILES", new JSONArray().put(new JSONObject().put("USER_NAME", "alice").put("PROFILE_SIZE", 1024)))));
        // Polls the cache (type 2) until it holds this resource's profile JSON. The key is the
        // resource ID boxed as a Long, and null keeps await waiting.
        String profiles = await(() -> {
            Map cached = (Map) ApiFactoryProvider.getCacheAccessAPI().getCache("USER_PROFILE_DETAILS_HASHTABLE_CACHE", 2);
            return cached == null ? null : (String) cached.get(resourceID);
        });
        assertNotNull(profiles);
        assertEquals("alice", new JSONObject(profiles).getJSONArray("USER_PROFILES").getJSONObject(0).getString("USER_NAME"));

        // Code 7 posted to the request endpoint is stored as an AgentCommunicationError with
        // STATUS_ID 7 and the message given here.
        post("/osd/request", error(7, resourceID, "Profile scan failed"));
        DataObject communicationError = await(() -> {
            DataObject errors = SyMUtil.getPersistence().get("AgentCommunicationError", new Criteria(Column.getColumn("AgentCommunicationError",
                    "OSD_RESOURCE_ID"), resourceID, 0).and(new Criteria(Column.getColumn("AgentCommunicationError", "STATUS_ID"), 7, 0)));
            // An empty result maps to null so await keeps retrying.
            return errors.isEmpty() ? null : errors;
        });
        assertEquals("Profile scan failed", communicationError.getFirstValue("AgentCommunicationError", "ERROR_MESSAGE"));
    }

    @Test
    void anAgentErrorOfCodeOneFailsTheInstallation() throws Exception {
        long resourceID = OSDAgentInstallServletJobTest.resource("PC-Q28I");
        // Code 1 posted to the agent install endpoint marks the image creator component as not
        // installed and keeps the message as its remarks.
        post("/osd/agentinstall", error(1, resourceID, "Agent service did not start"));
        JSONObject status = await(() -> OSDAgentInstallServletJobTest.installStatus(resourceID));
        assertNotNull(status);
        assertFalse(status.getBoolean("isImageCreatorComponentInstalled"));
        assertEquals("Agent service did not start", status.getString("remarks"));
        assertTrue(status.getBoolean("isCredentialError")); // system error 1326
    }

    @Test
    void thePackageProcessorRecordsTheApplicationRepositoryOfADistributionServer() throws Exception {
        long office = OSDHost.remoteOffice("QueueJobBranch", true);
        // FOLDER_SIZE is 2^31 bytes and the free size 2^30, which the REST view formats as 2.00 GB
        // and 1.00 GB.
        post("/osd/replication", new JSONObject().put("OSDDSAppRepRepoDetails", new JSONObject().put("BRANCH_OFFICE_ID", office)
                .put("FOLDER_SIZE", 2147483648L).put("REPOSITORY_FREE_SIZE", 1073741824L).put("IS_LOW_DISK_SPACE", false)
                .put("REPOSITORY_PATH", "C:\\OSDApps")));
        JSONObject repository = await(() -> {
            JSONObject details = OSDHost.api("GET", "remoteoffices/" + office + "?fields=applicationRepositoryDetails", null, null).json();
            // optJSONObject gives null until the processor has stored the details, which keeps
            // await polling.
            return details.optJSONObject("applicationRepositoryDetails");
        });
        assertNotNull(repository);
        assertEquals("2.00 GB", repository.getString("totalSpace"));
        assertEquals("1.00 GB", repository.getString("repositoryFreeSpace"));
        assertFalse(repository.getBoolean("isDiskSpaceLow"));
    }
}
