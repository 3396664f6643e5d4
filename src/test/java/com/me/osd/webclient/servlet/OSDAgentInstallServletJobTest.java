/*
 * Posts the messages an imaging agent's installer sends to /osd/agentinstall and checks through
 * the REST API how the server recorded them. resource registers a computer and returns its id, and
 * installStatus reads that id's install status. The server handles the posts asynchronously, so
 * every check after a post polls through await. await keeps calling until it gets a non-null
 * result, which is why installStatus gives null until a response has arrived.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 23: the imaging agent's installer reports to /osd/agentinstall (queue osd-agent-install-queue). */
class OSDAgentInstallServletJobTest {

    /** A computer of the host's workgroup added through the REST API; gives its resource id. */
    static long resource(String computer) throws Exception {
        // The credential's return value is discarded; the call is made only for its effect on the
        // host before the resource is added.
        OSDHost.credential();
        OSDHost.Reply added = OSDHost.api("POST", "resources", "application/resourceDetails.v1+json", new JSONObject().put("computerName", computer)
                .put("domainName", "WORKGROUP").put("remoteOfficeID", 1).put("resourceType", "image"));
        // The reply body is the assertion message, so a refused add shows the server's own reason.
        assertEquals(200, added.status, added.body);
        return added.json().getLong("resourceID");
    }

    /**
     * Gives null while isInstallResponseReceived is false, so await keeps polling until the
     * install report has been stored.
     */
    static JSONObject installStatus(long resourceID) throws Exception {
        JSONObject status = OSDHost.api("GET", "resources/" + resourceID + "/install?initiatedTime=0", null, null).json();
        return status.getBoolean("isInstallResponseReceived") ? status : null;
    }

    @Test
    void anInstalledAgentReportsItsComputerAndTheResourceCountsAsInstalled() throws Exception {
        long resourceID = resource("PC-AG23");
        // Both checks run before any report, so the later assertions prove that the post is what
        // marked the computer as installed.
        assertFalse(OSDHost.api("GET", "resources?resourceType=image&isComponentInstalled=true", null, null).body.contains("PC-AG23"));
        assertFalse(OSDHost.api("GET", "resources/" + resourceID + "/install?initiatedTime=0", null, null).json().getBoolean("isInstallResponseReceived"));

        post("/osd/agentinstall", new JSONObject()
                .put("AgentInstallation", new JSONObject().put("OSD_AGENT_INSTALLATION_STATUS", "download").put("OS_NAME", "Windows 11 Pro")
                        .put("COMPUTER_DOMAIN_NAME", "WORKGROUP"))
                .put("ComputerDetails", new JSONObject().put("OSD_RESOURCE_ID", resourceID).put("BRANCH_OFFICE_ID", 1).put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                        .put("OS_NAME", "Windows 11 Pro").put("OS_ARCHITECTURE", 64).put("OS_TYPE", 2).put("BUILD_NUMBER", 22631).put("MAJOR_VERSION", 10)
                        .put("MINOR_VERSION", 0).put("MAC_ADDRESS", "00:50:56:CC:00:23")));
        // post returns before the queue handles the report, so the status is polled rather than
        // read once.
        JSONObject status = await(() -> installStatus(resourceID));
        assertNotNull(status);
        assertTrue(status.getBoolean("isImageCreatorComponentInstalled"));
        // a "download" install marks the computer as ready for image creation
        assertTrue(await(() -> OSDHost.api("GET", "resources?resourceType=image&isComponentInstalled=true", null, null).body.contains("PC-AG23")));
    }

    @Test
    void aFailedInstallReportsItsErrorAndAComputerWithoutANameIsNotRegistered() throws Exception {
        // A fresh computer keeps this error report apart from the first test's successful install.
        long resourceID = resource("PC-AG24");
        // The error report names the computer only by OSD_RESOURCE_ID.
        post("/osd/agentinstall", new JSONObject().put("ErrorReport", new JSONObject().put("OSD_RESOURCE_ID", resourceID).put("OSD_TASK_ID", 1)
                .put("OSD_ERROR_CODE", 1326).put("OSD_ERROR_MESSAGE", "Logon failure")));
        JSONObject status = await(() -> installStatus(resourceID));
        assertNotNull(status);
        assertFalse(status.getBoolean("isImageCreatorComponentInstalled"));
        assertTrue(status.getBoolean("isCredentialError")); // 1326 is a credential error
        assertEquals("Logon failure", status.getString("remarks"));

        // details without a resource id register the computer by name; an empty name is refused
        post("/osd/agentinstall", new JSONObject().put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", "").put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                .put("BRANCH_OFFICE_ID", 1)));
        // This second report is posted only so its computer can show when the queue has reached
        // it.
        post("/osd/agentinstall", new JSONObject().put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", "PC-AG25").put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                .put("BRANCH_OFFICE_ID", 1)));
        // the queue works in order: once the second computer is listed, the first report has been handled
        assertTrue(await(() -> OSDHost.api("GET", "resources", null, null).body.contains("PC-AG25")));
        // The raw body is searched for an empty computerName, so any resource stored with an empty
        // name fails the test.
        assertFalse(OSDHost.api("GET", "resources", null, null).body.contains("\"computerName\":\"\""));
    }
}
