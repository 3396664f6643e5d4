/*
 * Tests the resource endpoints: adding computers by JSON and CSV, assigning and removing resource
 * types, and the component, disk and backup requests tied to a computer's agent. agentReports
 * registers a computer through the agent-install endpoint and waits until it appears in the
 * resource list. credential lazily registers a first computer and creates the DOMAIN credential
 * once, then caches it in a static field for all tests. Most requests go through OSDHost.api; the
 * CSV import and agent posts use OSDHost.call with raw bodies.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 9: imaging resources through ResourceController. */
class ResourceControllerJobTest {

    private static final String DOMAIN = "RESJOBDOM";
    private static final String DETAILS = "application/resourceDetails.v1+json";
    private static final String COMPONENT = "application/componentInstallationResourceDetails.v1+json";
    /**
     * Null until the first credential() call; later calls reuse it, and the method is synchronized
     * so that concurrent callers create it only once.
     */
    private static Long credentialID;

    /** The imaging agent of a computer reports in (handled on the agent-install queue); the registration also records its workgroup. */
    static long agentReports(String computer) throws Exception {
        JSONObject details = new JSONObject().put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", DOMAIN)
                .put("BRANCH_OFFICE_ID", 1).put("AD_DOMAIN_NAME", DOMAIN).put("DC_NAME", "--").put("IS_DOMAIN", "0").put("DOMAIN_GUID", "--");
        // The post returns no resource ID, so the method polls: the lambda yields null while idOf
        // still gives -1 and the ID once the computer is listed, and that ID is what the method
        // returns.
        OSDHost.call("POST", "/osd/agentinstall", "application/json", new JSONObject().put("ComputerDetails", details).toString());
        return OSDHost.await(() -> {
            long id = idOf(computer);
            return id < 0 ? null : id;
        });
    }

    /** The workgroup's root credential, kept by the host (the module only reads credentials). */
    private static synchronized long credential() throws Exception {
        if (credentialID == null) {
            // Registers RJ-FIRST so that DOMAIN is recorded before its credential is requested;
            // element 0 of the returned array is cached.
            agentReports("RJ-FIRST");
            credentialID = OSDHost.domainCredential(DOMAIN, false, "resjob", "admin", true)[0];
        }
        return credentialID;
    }

    private static JSONArray resources(String query) throws Exception {
        return OSDHost.api("GET", "resources" + query, null, null).array();
    }

    private static long idOf(String computer) throws Exception {
        for (Object resource : resources("")) {
            // Names match case-insensitively, so a computer added as rj-add1 is found under
            // RJ-ADD1; -1 means the computer is not listed.
            if (((JSONObject) resource).getString("computerName").equalsIgnoreCase(computer)) {
                return ((JSONObject) resource).getLong("resourceID");
            }
        }
        return -1;
    }

    private static boolean listedAsImage(long resourceID) throws Exception {
        // Filtering by image type and this one ID gives exactly one entry only when the resource
        // has the image type.
        return resources("?resourceType=image&resourceIDs=" + resourceID).length() == 1;
    }

    private static JSONObject resource(String computer, String type) {
        // Base body for one computer in DOMAIN and office 1; tests add ipAddress or override a
        // field with put.
        return new JSONObject().put("computerName", computer).put("domainName", DOMAIN).put("remoteOfficeID", 1).put("resourceType", type);
    }

    private static void assertError(Reply reply, int status, String code) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"));
    }

    @Test
    void resourcesAreAddedListedByComponentAndUpdated() throws Exception {
        // Called for its side effect, so that DOMAIN and its credential exist before computers in
        // that domain are added.
        credential();
        // Two computers in one request, the first of image type with an IP and the second of
        // driver type without one; resourceIDs come back in that order, as the next checks show.
        JSONArray computers = new JSONArray().put(resource("rj-add1", "image").put("ipAddress", "10.9.0.1")).put(resource("rj-add2", "driver"));
        Reply added = OSDHost.api("POST", "resources", "application/resourcesDetails.v1+json", new JSONObject().put("computers", computers));
        assertEquals(200, added.status, added.body);
        JSONArray ids = added.json().getJSONArray("resourceIDs");
        assertEquals(2, ids.length());
        assertEquals(2, resources("?resourceIDs=" + ids.getLong(0) + "," + ids.getLong(1)).length());
        assertEquals(ids.getLong(0), idOf("RJ-ADD1"));
        assertTrue(listedAsImage(ids.getLong(0)));
        assertFalse(listedAsImage(ids.getLong(1)));

        // Setting the type to image makes the driver computer appear in the image listing too.
        Reply updated = OSDHost.api("PUT", "resources/" + ids.getLong(1), DETAILS, new JSONObject().put("resourceType", "image").put("ipAddress", "10.9.0.2"));
        assertTrue(updated.json().getBoolean("isResourceUpdated"), updated.body);
        assertTrue(listedAsImage(ids.getLong(1)));

        // The single-resource media type takes one computer and returns one resourceID.
        Reply one = OSDHost.api("POST", "resources", DETAILS, resource("RJ-ONE", "usmt"));
        assertEquals(idOf("RJ-ONE"), one.json().getLong("resourceID"));
        // An empty name, an unknown domain, a malformed IP and an unknown resource each give their
        // own error code.
        assertError(OSDHost.api("POST", "resources", DETAILS, resource("", "image")), 400, "OSDCOMMON0008");
        assertError(OSDHost.api("POST", "resources", DETAILS, resource("RJ-TWO", "image").put("domainName", "NOSUCHDOM")), 404, "OSDCOMMON0002");
        assertError(OSDHost.api("PUT", "resources/" + ids.getLong(1), DETAILS, new JSONObject().put("ipAddress", "ten")), 400, "OSDCOMMON0013");
        assertError(OSDHost.api("PUT", "resources/987654", DETAILS, new JSONObject().put("ipAddress", "10.9.0.3")), 404, "OSDRESOURCE0001");
    }

    private static Reply importCsv(String partName, String csv) throws Exception {
        // Hand-built multipart body with boundary b0undary and CRLF line breaks; partName lets a
        // test send the file under a wrong field name. Every import uses type zeroTouch and office
        // 1.
        String body = "--b0undary\r\nContent-Disposition: form-data; name=\"" + partName + "\"; filename=\"computers.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--b0undary--\r\n";
        return OSDHost.call("POST", "/emsapi/osdeployer/resources/import?resourceType=zeroTouch&remoteOfficeID=1",
                "multipart/form-data; boundary=b0undary", body);
    }

    @Test
    void csvImportAddsEveryRowOrRejectsTheFile() throws Exception {
        credential();
        // A header plus two rows; the second row has an empty IP and is still accepted, giving
        // addedResourceCount 2.
        Reply imported = importCsv("addResourceCSVFile", "COMPUTER_NAME,DOMAIN_NAME,IP_ADDRESS\nRJ-IMP1," + DOMAIN + ",10.9.1.1\nRJ-IMP2," + DOMAIN + ",\n");
        assertEquals(200, imported.status, imported.body);
        assertEquals(2, imported.json().getInt("addedResourceCount"));
        assertEquals(idOf("RJ-IMP1"), imported.json().getJSONArray("resourceIDs").getLong(0));

        // A header with NAME in place of COMPUTER_NAME rejects the file.
        assertError(importCsv("addResourceCSVFile", "NAME,DOMAIN_NAME,IP_ADDRESS\nRJ-IMP3," + DOMAIN + ",\n"), 400, "OSDRESOURCE0006");
        // One row with an unknown domain rejects the whole file, so the valid RJ-IMP4 row is not
        // added either.
        assertError(importCsv("addResourceCSVFile", "COMPUTER_NAME,DOMAIN_NAME,IP_ADDRESS\nRJ-IMP4," + DOMAIN + ",\nRJ-IMP5,NOSUCHDOM,\n"), 404, "OSDCOMMON0002");
        assertEquals(-1, idOf("RJ-IMP4"));
        // A file sent under the part name csvFile is refused with its own code.
        assertError(importCsv("csvFile", "COMPUTER_NAME,DOMAIN_NAME,IP_ADDRESS\nRJ-IMP6," + DOMAIN + ",\n"), 400, "OSDRESOURCE0005");
    }

    @Test
    void removingAComponentKeepsTheOthersOnEveryListedResource() throws Exception {
        credential();
        // Both computers are imported as zeroTouch and then given the image type, so each holds
        // two types.
        Reply imported = importCsv("addResourceCSVFile", "COMPUTER_NAME,DOMAIN_NAME,IP_ADDRESS\nRJ-REM1," + DOMAIN + ",\nRJ-REM2," + DOMAIN + ",\n");
        JSONArray ids = imported.json().getJSONArray("resourceIDs");
        for (int i = 0; i < 2; i++) {
            OSDHost.api("PUT", "resources/" + ids.getLong(i), DETAILS, new JSONObject().put("resourceType", "image"));
        }
        // Removing zeroTouch from both leaves the image type on each.
        Reply removed = OSDHost.api("DELETE", "resources", "application/removeResourceDetails.v1+json",
                new JSONObject().put("resourceIDs", ids).put("resourceType", "zeroTouch"));
        assertTrue(removed.json().getBoolean("isResourceRemoved"), removed.body);
        assertTrue(listedAsImage(ids.getLong(0)));
        assertTrue(listedAsImage(ids.getLong(1)));

        // The single-resource delete with resourceType image removes that type from the first
        // computer only.
        OSDHost.api("DELETE", "resources/" + ids.getLong(0) + "?resourceType=image", null, null);
        assertFalse(listedAsImage(ids.getLong(0)));
        // Unknown IDs in the batch remove fail with the resource-not-found code.
        assertError(OSDHost.api("DELETE", "resources", "application/removeResourceDetails.v1+json",
                new JSONObject().put("resourceIDs", new JSONArray().put(987651).put(987652)).put("resourceType", "image")), 404, "OSDRESOURCE0001");
    }

    @Test
    void componentRequestsGoToTheComputerThroughTheDeviceLayer() throws Exception {
        long resourceID = agentReports("RJ-COMP");
        // Base request with initiateBy 1; the later variants are built from its text, so changing
        // one field leaves this object unchanged.
        JSONObject request = new JSONObject().put("remoteOfficeID", 1).put("credentialID", credential()).put("resourceType", "image").put("initiateBy", 1);

        Reply validated = OSDHost.api("PUT", "resources/" + resourceID + "/validate", COMPONENT, request);
        assertEquals(200, validated.status, validated.body);
        // Validation is not started and the remarks contain "needs Windows"; uninstall is not
        // started either.
        assertFalse(validated.json().getBoolean("isValidationInitiated"));
        assertTrue(validated.json().getString("remarks").contains("needs Windows"), validated.body);
        Reply uninstall = OSDHost.api("PUT", "resources/" + resourceID + "/uninstall", COMPONENT, request);
        assertFalse(uninstall.json().getBoolean("isUninstallationInitiated"), uninstall.body);

        // With initiateBy 8 the install starts, and its initiatedTime is passed back to the status
        // GET, which reports the component installed.
        Reply viaDCAgent = OSDHost.api("PUT", "resources/" + resourceID + "/install", COMPONENT, new JSONObject(request.toString()).put("initiateBy", 8));
        assertTrue(viaDCAgent.json().getBoolean("isInstallationInitiated"), viaDCAgent.body);
        Reply installed = OSDHost.api("GET", "resources/" + resourceID + "/install?initiatedTime=" + viaDCAgent.json().getLong("initiatedTime"), null, null);
        assertTrue(installed.json().getBoolean("isImageCreatorComponentInstalled"), installed.body);
        // No copy response has arrived yet, and the copy request answers with the
        // MST-creation-failed message key.
        assertFalse(OSDHost.api("GET", "resources/" + resourceID + "/copy", null, null).json().getBoolean("isCopyResponseReceived"));
        Reply copy = OSDHost.api("PUT", "resources/" + resourceID + "/copy", COMPONENT, request);
        assertEquals("osd.agent.install.AGENT_MST_CREATION_FAILED", copy.json().getString("remarks"), copy.body);

        assertError(OSDHost.api("PUT", "resources/" + resourceID + "/copy", COMPONENT, new JSONObject(request.toString()).put("credentialID", 987653)), 404, "OSDCOMMON0011");
        // In org.json, put with a null value removes the key, so this body lacks initiateBy and
        // validation names it as the missing argument.
        Reply missing = OSDHost.api("PUT", "resources/" + resourceID + "/validate", COMPONENT, new JSONObject(request.toString()).put("initiateBy", (Object) null));
        assertError(missing, 400, "GENERIC0003");
        assertEquals("initiateBy", missing.json().getJSONArray("arguments").getString(0));
    }

    @Test
    void diskShrinkAndImageRequestsWaitForTheAgentConnection() throws Exception {
        long resourceID = agentReports("RJ-DISK");
        String base = "resources/" + resourceID;
        // The disk-info request is not started and no response exists for initiatedTime 1; leaving
        // out initiatedTime fails validation.
        assertFalse(OSDHost.api("PUT", base + "/diskInfo", null, null).json().getBoolean("isDiskInfoRequestInitiated"));
        assertFalse(OSDHost.api("GET", base + "/diskInfo?initiatedTime=1", null, null).json().getBoolean("isDiskInfoResponseReceived"));
        assertError(OSDHost.api("GET", base + "/diskInfo", null, null), 400, "GENERIC0003");
        JSONObject shrink = new JSONObject().put("diskNumber", 0).put("partitions", new JSONArray());
        // Shrink and image requests for the registered computer are refused with OSDRESOURCE0004,
        // while an unknown resource gets the not-found code.
        assertError(OSDHost.api("PUT", base + "/shrink", "application/shrinkPartitionDetails.v1+json", shrink), 400, "OSDRESOURCE0004");
        assertError(OSDHost.api("POST", base + "/image", "application/imageResourceDetails.v1+json", new JSONObject().put("imageName", "rj")), 400, "OSDRESOURCE0004");
        assertError(OSDHost.api("POST", "resources/987654/image", "application/imageResourceDetails.v1+json", new JSONObject()), 404, "OSDRESOURCE0001");

        // shrink and diskInfo are accepted states for the timeout update; an unknown state such as
        // nap fails validation.
        assertTrue(OSDHost.api("PUT", base + "/timeout?resourceState=shrink", null, null).json().getBoolean("isResourceTimeoutUpdated"));
        assertTrue(OSDHost.api("PUT", base + "/timeout?resourceState=diskInfo", null, null).json().getBoolean("isResourceTimeoutUpdated"));
        assertError(OSDHost.api("PUT", base + "/timeout?resourceState=nap", null, null), 400, "GENERIC0003");

        Reply status = OSDHost.api("GET", base + "/status", null, null);
        assertFalse(status.json().getBoolean("isWSConnectionAvailable"), status.body);
        // The batch status looks computers up by name and domain; RJ-NONE was never registered yet
        // still gets an entry, second as in the request.
        JSONArray computers = new JSONArray().put(new JSONObject().put("computerName", "RJ-DISK").put("domainName", DOMAIN))
                .put(new JSONObject().put("computerName", "RJ-NONE").put("domainName", DOMAIN));
        JSONArray statuses = OSDHost.api("POST", "resources/status", "application/resources.v1+json", new JSONObject().put("computers", computers)).array();
        assertEquals(2, statuses.length());
        assertEquals("RJ-NONE", statuses.getJSONObject(1).getString("computerName"));
    }

    @Test
    void userBackupIsQueuedForEachListedResource() throws Exception {
        long first = agentReports("RJ-BAK1");
        long second = agentReports("RJ-BAK2");
        // The folder <root>/rjbackups backs the \\localhost\rjbackups share path.
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), "rjbackups"));
        JSONObject repository = new JSONObject().put("repositoryName", "rjbackups").put("repositoryPath", "\\\\localhost\\rjbackups")
                .put("credentialID", credential()).put("remoteOfficeID", 1);
        // The repository is added without checking the reply; only its ID is used, in the backup
        // request.
        long repositoryID = OSDHost.api("POST", "repositories/image", "application/repositoryDetails.v1+json", repository).json().getLong("repositoryID");

        // One backup ID comes back for each listed resource, two here.
        JSONObject backup = new JSONObject().put("resourceIDs", new JSONArray().put(first).put(second)).put("repositoryID", repositoryID).put("backupUserType", 1);
        Reply started = OSDHost.api("POST", "resources/backupUsers", "application/backupResourceDetails.v1+json", backup);
        assertEquals(200, started.status, started.body);
        assertEquals(2, started.json().getJSONArray("backupIDs").length());
        // put changes backup itself, so the next request carries both backupUserType 9 and the
        // unknown repository 987655, and the repository error is the one reported.
        assertError(OSDHost.api("POST", "resources/backupUsers", "application/backupResourceDetails.v1+json", backup.put("backupUserType", 9)), 400, "OSDUSMT0003");
        assertError(OSDHost.api("POST", "resources/backupUsers", "application/backupResourceDetails.v1+json", backup.put("repositoryID", 987655)), 404, "OSDREPO0002");
    }
}
