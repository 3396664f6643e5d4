/*
 * Drives the applications REST resource through OSDHost. Files are uploaded first, and
 * application() wraps their IDs into a body. added() posts that body and returns the new ID, which
 * details() and listed() read back. The tests cover adding, where files move into a
 * per-application folder under server.home, the validation error codes, replacing an application
 * by PUT, single and bulk deletion, and replication to a remote office. The static helpers are
 * package-visible and are reused by the template tests to place applications in templates.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 12: post-deployment applications (packages of uploaded files) through ApplicationsController. */
class ApplicationsControllerJobTest {

    /**
     * Media type sent with add and modify bodies; plain reads pass no type at all.
     */
    static final String TYPE = "application/applicationsDetails.v1+json";

    /**
     * Prefixes every path with the applications resource, so callers pass "" for the collection or
     * a suffix such as "/{id}" or "/status".
     */
    static Reply api(String method, String path, String type, Object body) throws Exception {
        return OSDHost.api(method, "applications" + path, type, body);
    }

    /**
     * Checks both the HTTP status and the errorCode field of the JSON reply, passing the raw body
     * as the failure message so a mismatch shows what the server returned.
     */
    static void assertError(Reply reply, int status, String code) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"), reply.body);
    }

    /** A file uploaded to the host for the applications module; gives its file ID. */
    static long upload(String name, String content) throws Exception {
        return OSDHost.upload("OSD_Applications", name, content);
    }

    /**
     * Builds the minimal add or modify body, where each file ID becomes an object holding only
     * fileID. With no IDs the files array is empty, and the add endpoint refuses that with
     * OSDAPPLICATIONS0005.
     */
    static JSONObject application(String name, int type, String command, int timeout, long... fileIDs) {
        JSONArray files = new JSONArray();
        for (long fileID : fileIDs) {
            files.put(new JSONObject().put("fileID", fileID));
        }
        return new JSONObject().put("applicationsName", name).put("applicationsType", type).put("applicationsCommand", command)
                .put("applicationsTimeOut", timeout).put("applicationsFiles", files);
    }

    /**
     * Requires both status 200 and applicationsAddedStatus true before returning applicationsID,
     * so a test fails at the add itself rather than at a later lookup.
     */
    static long added(JSONObject application) throws Exception {
        Reply reply = api("POST", "", TYPE, application);
        assertEquals(200, reply.status, reply.body);
        assertTrue(reply.json().getBoolean("applicationsAddedStatus"));
        return reply.json().getLong("applicationsID");
    }

    static JSONObject details(long id) throws Exception {
        Reply reply = api("GET", "/" + id, null, null);
        assertEquals(200, reply.status, reply.body);
        return reply.json();
    }

    /**
     * Scans the whole list for an exact, case-sensitive name and returns null when none matches;
     * the rejection and delete tests assert on that null.
     */
    static JSONObject listed(String name) throws Exception {
        JSONArray applications = api("GET", "", null, null).array();
        for (int i = 0; i < applications.length(); i++) {
            if (applications.getJSONObject(i).getString("applicationsName").equals(name)) {
                return applications.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Folder the server moves an application's files into, built from the server.home system
     * property. It is compared as a string with FileAccess.getFilePath, so both must use the
     * platform's separators.
     */
    static Path folder(String name) {
        return Path.of(System.getProperty("server.home"), "1", "osduploads", name);
    }

    @Test
    void anAddedApplicationIsListedWithItsFilesMovedIntoItsFolder() throws Exception {
        // Both files are uploaded before the add so their IDs go into the body in this order, and
        // the files array in the details is checked against that order.
        long setup = upload("setup.exe", "installer bytes");
        long readme = upload("readme.txt", "notes");
        JSONObject body = application("AppJobOffice", 2, "setup.exe /quiet", 30, setup, readme).put("applicationsReturnCode", "3010")
                .put("applicationsDescription", "office suite");
        long id = added(body);
        assertEquals(2, listed("AppJobOffice").getInt("applicationsType"));
        assertTrue(api("GET", "/status", null, null).json().getBoolean("isApplicationsAdded"));
        JSONObject details = details(id);
        assertEquals("setup.exe /quiet", details.getString("applicationsCommand"));
        assertEquals("3010", details.getString("applicationsReturnCode"));
        assertEquals("office suite", details.getString("applicationsDescription"));
        assertFalse(details.getBoolean("applicationsMapped"));
        JSONArray files = details.getJSONArray("applicationsFiles");
        assertEquals("setup.exe", files.getJSONObject(0).getString("fileName"));
        // The setup file holds "installer bytes", which is 15 characters, so its size comes back
        // as 15 followed by the unit's message key.
        assertEquals("15 osd.common.BYTES", files.getJSONObject(0).getString("fileSize"));
        assertEquals("readme.txt", files.getJSONObject(1).getString("fileName"));
        // After the add, the uploaded content lives in the application's folder, and the readme's
        // file ID now resolves to its moved path.
        assertEquals("installer bytes", Files.readString(folder("AppJobOffice").resolve("setup.exe")));
        assertEquals(folder("AppJobOffice").resolve("readme.txt").toString(), FileAccess.getFilePath(readme));

        // The name check ignores case, so lowercase appjoboffice is reported as taken; an empty
        // name is a 400 with GENERIC0003.
        assertFalse(api("GET", "/checkName?applicationsName=appjoboffice", null, null).json().getBoolean("isApplicationNameAvailable"));
        assertTrue(api("GET", "/checkName?applicationsName=AppJobOther", null, null).json().getBoolean("isApplicationNameAvailable"));
        assertError(api("GET", "/checkName?applicationsName=", null, null), 400, "GENERIC0003");
        // Each defaultName call advances the suggestion. If the first reply is Application7 the
        // next must be Application8, so the number after the prefix is parsed and incremented.
        String name = api("GET", "/defaultName", null, null).json().getString("defaultApplicationName");
        int next = Integer.parseInt(name.substring("Application".length())) + 1;
        assertEquals("Application" + next, api("GET", "/defaultName", null, null).json().getString("defaultApplicationName"));
        assertEquals(2, api("GET", "/types", null, null).array().length());
    }

    @Test
    void applicationsThatBreakTheRulesAreRefused() throws Exception {
        // tool.exe is added first so that a later application reusing the same file ID can be
        // refused.
        long file = upload("tool.exe", "tool");
        added(application("AppJobTool", 1, "tool.exe", 10, file));
        // Each bad body uses a fresh upload so that only the rule under test fails. The cases are
        // an empty name, a case-insensitive duplicate, a 101-character name, timeouts of 121 and
        // 1, type 3, a command starting with a slash, a file already owned by AppJobTool, and no
        // files at all.
        assertError(api("POST", "", TYPE, application("", 2, "x.exe", 10, upload("a.exe", "a"))), 400, "GENERIC0003");
        assertError(api("POST", "", TYPE, application("appjobtool", 2, "x.exe", 10, upload("b.exe", "b"))), 400, "OSDAPPLICATIONS0003");
        assertError(api("POST", "", TYPE, application("A".repeat(101), 2, "x.exe", 10, upload("c.exe", "c"))), 400, "OSDAPPLICATIONS0002");
        assertError(api("POST", "", TYPE, application("AppJobSlow", 2, "x.exe", 121, upload("d.exe", "d"))), 400, "OSDAPPLICATIONS0009");
        assertError(api("POST", "", TYPE, application("AppJobFast", 2, "x.exe", 1, upload("e.exe", "e"))), 400, "OSDAPPLICATIONS0009");
        assertError(api("POST", "", TYPE, application("AppJobKind", 3, "x.exe", 10, upload("f.exe", "f"))), 400, "OSDAPPLICATIONS0004");
        assertError(api("POST", "", TYPE, application("AppJobRoot", 2, "/x.exe", 10, upload("g.exe", "g"))), 400, "OSDAPPLICATIONS0010");
        assertError(api("POST", "", TYPE, application("AppJobShared", 2, "tool.exe", 10, file)), 400, "OSDAPPLICATIONS0008");
        assertError(api("POST", "", TYPE, application("AppJobEmpty", 2, "x.exe", 10)), 400, "OSDAPPLICATIONS0005");
        // The refused request that reused tool.exe's file created no application.
        assertEquals(null, listed("AppJobShared"));
        assertError(api("GET", "/987654", null, null), 404, "OSDAPPLICATIONS0001");
    }

    @Test
    void modifyingAnApplicationReplacesItsSettingsAndFiles() throws Exception {
        long setup = upload("setup.exe", "v1");
        long readme = upload("readme.txt", "notes");
        // The return code is set only at creation, so the modify can show it disappears when the
        // PUT body leaves it out.
        long id = added(application("AppJobEdit", 2, "setup.exe", 30, setup, readme).put("applicationsReturnCode", "0"));
        long patch = upload("patch.msp", "patch");
        // The change keeps setup, adds patch and names readme.txt in removedFiles by file name
        // rather than by ID.
        JSONObject change = application("AppJobEdit", 2, "setup.exe /norestart", 45, setup, patch).put("reOrderApps", false)
                .put("removedFiles", new JSONArray().put("readme.txt"));
        Reply reply = api("PUT", "/" + id, TYPE, change);
        assertEquals(200, reply.status, reply.body);
        assertTrue(reply.json().getBoolean("applicationsModifiedStatus"));
        JSONObject details = details(id);
        assertEquals("setup.exe /norestart", details.getString("applicationsCommand"));
        assertEquals(45, details.getInt("applicationsTimeOut"));
        assertFalse(details.has("applicationsReturnCode")); // the whole application is replaced
        JSONArray files = details.getJSONArray("applicationsFiles");
        assertEquals(2, files.length());
        assertEquals("patch.msp", files.getJSONObject(1).getString("fileName"));
        // The removed file is deleted from the folder and its file ID no longer resolves to a
        // path.
        assertTrue(Files.exists(folder("AppJobEdit").resolve("patch.msp")));
        assertFalse(Files.exists(folder("AppJobEdit").resolve("readme.txt")));
        assertEquals(null, FileAccess.getFilePath(readme));
        // put changes change in place, so the next call sends timeout 30 again to an unknown ID;
        // it then fails on the ID with 404, not on the timeout.
        assertError(api("PUT", "/" + id, TYPE, change.put("applicationsTimeOut", 0)), 400, "OSDAPPLICATIONS0009");
        assertError(api("PUT", "/987654", TYPE, change.put("applicationsTimeOut", 30)), 404, "OSDAPPLICATIONS0001");
    }

    @Test
    void applicationsAreDeletedSinglyOrTogetherWithTheirFolders() throws Exception {
        // Each application gets its own upload, since a file already owned by one application is
        // refused for another.
        long first = added(application("AppJobDelA", 2, "a.exe", 10, upload("a.exe", "a")));
        long second = added(application("AppJobDelB", 2, "b.exe", 10, upload("b.exe", "b")));
        long third = added(application("AppJobDelC", 2, "c.exe", 10, upload("c.exe", "c")));
        assertTrue(api("DELETE", "/" + first, null, null).json().getBoolean("applicationsDeleteStatus"));
        assertError(api("GET", "/" + first, null, null), 404, "OSDAPPLICATIONS0001");
        // Deleting a single application also removes its upload folder.
        assertFalse(Files.exists(folder("AppJobDelA")));
        // A bulk delete body without applicationsIDs is refused with GENERIC0003.
        assertError(api("DELETE", "", "application/applicationsIDs.v1+json", new JSONObject()), 400, "GENERIC0003");
        JSONObject ids = new JSONObject().put("applicationsIDs", new JSONArray().put(second).put(third));
        assertTrue(api("DELETE", "", "application/applicationsIDs.v1+json", ids).json().getBoolean("applicationsDeleteStatus"));
        assertEquals(null, listed("AppJobDelB"));
        assertEquals(null, listed("AppJobDelC"));
        // After deletion the name counts as available again.
        assertTrue(api("GET", "/checkName?applicationsName=AppJobDelC", null, null).json().getBoolean("isApplicationNameAvailable"));
    }

    @Test
    void anApplicationIsReplicatedToARemoteOfficeAndTheReplicationDeleted() throws Exception {
        long id = added(application("AppJobRep", 2, "rep.exe", 10, upload("rep.exe", "rep")));
        // The new office's ID is sent together with the application ID as the replication target.
        long office = OSDHost.remoteOffice("AppJob Branch", true);
        String type = "application/applicationReplicationDetails.v1+json";
        JSONObject request = new JSONObject().put("applicationsIDs", new JSONArray().put(id)).put("remoteOfficeIDs", new JSONArray().put(office));
        assertTrue(api("POST", "/replicate?isForceReplicate=false", type, request).json().getBoolean("isReplicationInitiated"));
        JSONObject replication = api("GET", "/" + id + "/replicate?remoteOfficeID=" + office, null, null).json();
        assertEquals(-1, replication.getInt("applicationsReplicationStatus")); // yet to replicate
        long replicationID = replication.getLong("applicationReplicationID");
        // A second request without force keeps the same replication ID, while
        // isForceReplicate=true replaces it with a new one.
        api("POST", "/replicate?isForceReplicate=false", type, request); // already replicating: kept as it is
        assertEquals(replicationID, api("GET", "/" + id + "/replicate?remoteOfficeID=" + office, null, null).json().getLong("applicationReplicationID"));
        api("POST", "/replicate?isForceReplicate=true", type, request);
        long forced = api("GET", "/" + id + "/replicate?remoteOfficeID=" + office, null, null).json().getLong("applicationReplicationID");
        assertNotEquals(replicationID, forced);

        // Deleting by the forced replication's ID leaves no replication for that office, so the
        // lookup returns an empty object.
        JSONObject delete = new JSONObject().put("applicationReplicationIDs", new JSONArray().put(forced));
        assertTrue(api("DELETE", "/replicate", "application/applicationReplicationDeleteDetails.v1+json", delete).json().getBoolean("isReplicationDeleted"));
        assertTrue(api("GET", "/" + id + "/replicate?remoteOfficeID=" + office, null, null).json().isEmpty());
        // A request without remoteOfficeIDs is a 400. An unknown office is a 404 with
        // OSDCOMMON0015, and an unknown application ID is a 404 with OSDAPPLICATIONS0001.
        assertError(api("POST", "/replicate?isForceReplicate=false", type, new JSONObject().put("applicationsIDs", new JSONArray().put(id))),
                400, "GENERIC0003");
        assertError(api("GET", "/" + id + "/replicate?remoteOfficeID=987654", null, null), 404, "OSDCOMMON0015");
        assertError(api("POST", "/replicate?isForceReplicate=false", type, request.put("applicationsIDs", new JSONArray().put(987654))),
                404, "OSDAPPLICATIONS0001");
    }
}
