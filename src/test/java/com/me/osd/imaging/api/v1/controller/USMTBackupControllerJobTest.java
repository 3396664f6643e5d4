/*
 * Integration tests that run USMT user-profile backups end to end, through the REST API on one
 * side and a simulated agent on the other. startBackup creates a resource and a repository and
 * posts the backup. report posts the agent's UserProfileReq messages. status and awaitStatus read
 * the backup's status endpoint. runningBackup chains these in the order the server needs: the
 * profile report first, then the server's backup request to the agent, then a state report. The
 * tests then drive completion, pause, resume, stop, deletion and the password settings, using
 * helpers imported from ImagingControllerJobTest and OSDHost.
 */
package com.me.osd.imaging.api.v1.controller;

import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.agent;
import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.api;
import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.assertError;
import static com.me.osd.test.OSDHost.await;
import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.get;
import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.repository;
import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.resource;
import static com.me.osd.imaging.api.v1.controller.ImagingControllerJobTest.sentTo;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 11: user-profile (USMT) backups through USMTBackupController. A backup is started through
 * the resource API; the backup agent of the resource (connected as in ImagingControllerJobTest)
 * answers with its user profiles and then reports the backup's states as UserProfileReq posts.
 */
class USMTBackupControllerJobTest {

    /** Starts a backup of all users of a new resource into a new repository; gives {backupID, resourceID}. */
    static JSONObject startBackup(String computer, String repository) throws Exception {
        long resourceID = resource(computer);
        // The body names exactly one resource, so the reply is expected to hold one backup ID.
        JSONObject body = new JSONObject().put("resourceIDs", new JSONArray().put(resourceID)).put("repositoryID", repository(repository, 1))
                .put("backupUserType", 1);
        Reply reply = api("POST", "resources/backupUsers", "application/backupResourceDetails.v1+json", body);
        // Passing the reply body as the assertion message puts the server's error text into any
        // failure.
        assertEquals(200, reply.status, reply.body);
        // Only the first backup ID is read, which matches the single resource that was sent, and
        // the resource ID is kept beside it because report and sentTo need it.
        return new JSONObject().put("backupID", reply.json().getJSONArray("backupIDs").getLong(0)).put("resourceID", resourceID);
    }

    /** The agent's UserProfileReq message: type 0 carries the profiles, 2 the backup states, 3/4/5 the pause/resume/stop answers. */
    static void report(JSONObject backup, int requestType, int state) throws Exception {
        // HARD_DISK_SIZE is in bytes, and the first test expects it back as "238.42 GB":
        // 256000000000 / 1024³ ≈ 238.418, rounded to two places. DISK_DRIVE_TYPE 3 is expected
        // back as "HDD".
        JSONObject disk = new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 3).put("SECURE_BOOT", 0).put("HARD_DISK_SIZE", 256000000000L)
                .put("PARTITION_STYLE", "MBR");
        // The order matters to the first test: alice, a domain user with "1", comes first in the
        // stored profile list, and bob, a local account, is expected to have userType 0.
        JSONArray accounts = new JSONArray()
                .put(new JSONObject().put("UserAccount", new JSONObject().put("USER_NAME", "alice").put("GROUP_NAME", "Users").put("IS_DOMAIN_USER", "1")
                        .put("DOMAIN_NAME", "IMGDOM").put("DOMAIN_DNS_NAME", "imgdom.local")))
                .put(new JSONObject().put("UserAccount", new JSONObject().put("USER_NAME", "bob").put("GROUP_NAME", "Administrators")
                        .put("IS_DOMAIN_USER", "0").put("DOMAIN_NAME", "PC").put("DOMAIN_DNS_NAME", "")));
        // This reports half of 2048 done (1024, 50 percent), and the first test checks these
        // values after a state-4 report. Once state 3 is reported, the test expects 100 percent
        // even though this message still says 50.
        JSONObject overall = new JSONObject().put("BACKUP_SIZE", 2048).put("COMPLETED_SIZE", 1024).put("COMPLETED_PERCENT", 50).put("ESTIMATED_TIME", 120)
                .put("SPEED", 512).put("CURRENT_PHASE", 2);
        // Every message carries the same payload apart from the request type and state. The
        // resource ID fills both CLIENT_ID and OSD_RESOURCE_ID.
        agent("/osd/imagecreation", new JSONObject().put("UserProfileReq", new JSONObject().put("PROFILE_REQ_TYPE", requestType).put("PROFILE_STATE", state)
                .put("USMT_BACKUP_MODE", 2).put("CLIENT_ID", backup.getLong("resourceID")).put("OSD_RESOURCE_ID", backup.getLong("resourceID"))
                .put("USMT_BACKUP_ID", backup.getLong("backupID")).put("COMPUTER_NAME", "agent").put("OS_NAME", "Windows 10 Pro")
                .put("USMT_ENCRYPTION_TYPE", 0).put("FILE_SIZE", 2048).put("AVG_SPEED", 512).put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk)))
                .put("UserAccounts", accounts).put("InProgress", overall).put("UserProfileProgress", new JSONArray())));
    }

    static JSONObject status(JSONObject backup) throws Exception {
        return get("usmtbackups/" + backup.getLong("backupID") + "/status");
    }

    static JSONObject awaitStatus(JSONObject backup, int backupStatus) throws Exception {
        // The lambda yields null while backupStatus differs from the wanted value. Once it
        // matches, it fetches the status again and returns that second read.
        return await(() -> status(backup).getInt("backupStatus") == backupStatus ? status(backup) : null);
    }

    /** A backup whose agent has sent its profiles and reported it started. */
    static JSONObject runningBackup(String computer, String repository) throws Exception {
        JSONObject backup = startBackup(computer, repository);
        // The profile report must come first, because only after it does the server send the agent
        // its backup request.
        report(backup, 0, 0);
        // The second argument grows with each message sent to this resource: the pause test passes
        // 2 for the pause request and 4 for the stop request, with the resume request in between.
        sentTo(backup.getLong("resourceID"), 1); // the backup request
        // State 1 from the agent moves the server's backupStatus to 2, which runningBackup waits
        // for before returning.
        report(backup, 2, 1);
        awaitStatus(backup, 2);
        return backup;
    }

    static JSONObject listed(long backupID, String query) throws Exception {
        // The query is appended as is, so callers pass "" or a string that starts with "?".
        JSONArray backups = get("usmtbackups" + query).getJSONArray("list");
        // This is a linear search by backupID, returning null when the backup is not in the list.
        for (int i = 0; i < backups.length(); i++) {
            if (backups.getJSONObject(i).getLong("backupID") == backupID) {
                return backups.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void aBackupRunsFromTheAgentsProfilesToACompletedListedBackup() throws Exception {
        JSONObject backup = startBackup("USMT-RUN1", "UsmtRun");
        long backupID = backup.getLong("backupID");
        JSONObject waiting = status(backup);
        assertEquals(10, waiting.getInt("backupStatus")); // no WinPE 10 tool with USMT on this server
        assertEquals("osd.usmtLib.WAITING_FOR_ADK_INSTALL", waiting.getString("backupRemarks"));

        // Until this profile report arrives, the backup stays at status 10 and no request reaches
        // the agent.
        report(backup, 0, 0);
        // The server's request to the agent uses PROFILE_REQ_TYPE 2 and carries both reported
        // accounts back.
        JSONObject backupRequest = new JSONObject(sentTo(backup.getLong("resourceID"), 1)).getJSONObject("UserProfileReq");
        assertEquals(2, backupRequest.getInt("PROFILE_REQ_TYPE"));
        assertEquals(backupID, backupRequest.getLong("USMT_BACKUP_ID"));
        assertEquals(0, backupRequest.getInt("USMT_ENCRYPTION_TYPE"));
        assertEquals(2, backupRequest.getJSONArray("UserAccounts").length());
        JSONArray profiles = get("usmtbackups/" + backupID + "/userProfiles").getJSONArray("list");
        assertEquals("alice", profiles.getJSONObject(0).getString("userName"));
        assertTrue(profiles.getJSONObject(0).getBoolean("isDomainUser"));
        assertEquals(0, profiles.getJSONObject(1).getInt("userType"));
        JSONObject computer = get("usmtbackups/" + backupID + "/resource");
        assertEquals("USMT-RUN1", computer.getString("computerName"));
        assertEquals("238.42 GB", computer.getString("diskSize"));
        assertEquals("HDD", computer.getString("diskDriveType"));

        report(backup, 2, 1);
        awaitStatus(backup, 2);
        // State 4 carries progress only; the wait is on completedPercent reaching 50, because
        // backupStatus does not change here.
        report(backup, 2, 4);
        JSONObject running = await(() -> status(backup).getJSONObject("overallProgress").getDouble("completedPercent") == 50 ? status(backup) : null);
        assertEquals(1024, running.getJSONObject("overallProgress").getLong("completedSize"));
        assertNull(listed(backupID, "")); // only completed backups are listed

        // State 3 completes the backup: backupStatus becomes 1, and only then can it appear in the
        // list.
        report(backup, 2, 3);
        JSONObject done = awaitStatus(backup, 1);
        assertEquals(100.0, done.getJSONObject("overallProgress").getDouble("completedPercent"));
        // The backup is found under remote office 1 and, as the later check shows, not under a
        // newly created office.
        JSONObject item = listed(backupID, "?remoteOfficeIDs=1");
        assertEquals(2048, item.getLong("backupSize"));
        assertEquals("USMT-RUN1", item.getString("computerName"));
        assertTrue(get("usmtbackups/" + backupID).getString("backupName").startsWith("USMT-RUN1_"));
        assertEquals(2, get("usmtbackups/" + backupID).getJSONArray("userProfiles").length());
        assertTrue(get("usmtbackups/status").getBoolean("isBackupCreatedSuccessfully"));
        assertNull(listed(backupID, "?remoteOfficeIDs=" + OSDHost.remoteOffice("Usmt Branch", true)));
        // A remote office ID that is not a number is answered with 404 OSDCOMMON0015 rather than a
        // 400.
        assertError(api("GET", "usmtbackups?remoteOfficeIDs=one", null, null), 404, "OSDCOMMON0015");
        assertError(api("GET", "usmtbackups/987654/userProfiles", null, null), 404, "OSDUSMT0001");
    }

    @Test
    void pauseResumeAndStopAreAskedOfTheAgentAndFollowItsAnswers() throws Exception {
        JSONObject backup = runningBackup("USMT-CTL1", "UsmtCtl");
        String path = "usmtbackups/" + backup.getLong("backupID");
        // Pausing only sends a request; the backup sits at status 6 until the agent answers.
        assertTrue(api("PUT", path + "/pause", null, null).json().getBoolean("isBackupPauseRequestSent"));
        assertEquals(3, new JSONObject(sentTo(backup.getLong("resourceID"), 2)).getJSONObject("UserProfileReq").getInt("PROFILE_REQ_TYPE"));
        assertEquals(6, status(backup).getInt("backupStatus"));
        // Resume is refused while the pause request is still unanswered.
        assertError(api("PUT", path + "/resume", null, null), 400, "OSDUSMT0004"); // still pausing
        // A type-3 answer from the agent sets status 4, and only from there is resume accepted.
        report(backup, 3, 0);
        awaitStatus(backup, 4);
        assertTrue(api("PUT", path + "/resume", null, null).json().getBoolean("isBackupResumeRequestSent"));
        // Status 8 marks a resume that is waiting for the agent's type-4 answer, after which the
        // status returns to 2.
        assertEquals(8, status(backup).getInt("backupStatus"));
        report(backup, 4, 0);
        awaitStatus(backup, 2);
        assertError(api("DELETE", path, null, null), 400, "OSDUSMT0004"); // a running backup is not deleted
        assertTrue(api("PUT", path + "/stop", null, null).json().getBoolean("isBackupStopRequestSent"));
        // The stop request is the fourth message to this resource, after the backup, pause and
        // resume requests.
        assertEquals(5, new JSONObject(sentTo(backup.getLong("resourceID"), 4)).getJSONObject("UserProfileReq").getInt("PROFILE_REQ_TYPE"));
        // A type-5 answer ends the backup with status 5 and the stopped remark.
        report(backup, 5, 0);
        assertEquals("osd.usmtLib.USMT_BACKUP_STOPPED", awaitStatus(backup, 5).getString("backupRemarks"));
        // Once stopped, the backup refuses pause with OSDUSMT0004, the same code used for the
        // running-backup cases.
        assertError(api("PUT", path + "/pause", null, null), 400, "OSDUSMT0004");
        assertError(api("PUT", "usmtbackups/987654/stop", null, null), 404, "OSDUSMT0001");
    }

    @Test
    void completedBackupsAreDeletedSinglyOrTogether() throws Exception {
        JSONObject first = runningBackup("USMT-DEL1", "UsmtDel1");
        JSONObject second = runningBackup("USMT-DEL2", "UsmtDel2");
        // Both backups must be completed before deletion, since the pause test shows that a
        // running backup is refused.
        report(first, 2, 3);
        report(second, 2, 3);
        awaitStatus(first, 1);
        awaitStatus(second, 1);
        // A bulk delete whose body has no backupIDs is rejected as GENERIC0003.
        assertError(api("DELETE", "usmtbackups", "application/backupIDs.v1+json", new JSONObject()), 400, "GENERIC0003");
        assertTrue(api("DELETE", "usmtbackups/" + first.getLong("backupID"), null, null).json().getBoolean("isBackupDeleted"));
        assertNull(listed(first.getLong("backupID"), ""));
        // After deletion, the backup is gone from the detail endpoint as well as from the list.
        assertError(api("GET", "usmtbackups/" + first.getLong("backupID"), null, null), 404, "OSDUSMT0001");
        JSONObject ids = new JSONObject().put("backupIDs", new JSONArray().put(second.getLong("backupID")));
        assertTrue(api("DELETE", "usmtbackups", "application/backupIDs.v1+json", ids).json().getBoolean("isBackupDeleted"));
        assertNull(listed(second.getLong("backupID"), ""));
        // Deleting an already deleted ID is answered with 404.
        assertError(api("DELETE", "usmtbackups/" + second.getLong("backupID"), null, null), 404, "OSDUSMT0001");
    }

    @Test
    void theDefaultRestorePasswordAndItsExpiryAreStoredSettings() throws Exception {
        // The API takes the password as Base64 of its UTF-16LE bytes, and it returns the same
        // encoded string.
        String encoded = Base64.getEncoder().encodeToString("Restore#1".getBytes(StandardCharsets.UTF_16LE));
        String type = "application/defaultPassword.v1+json";
        assertTrue(api("PUT", "usmtbackups/defaultPassword", type, new JSONObject().put("defaultPassword", encoded)).json()
                .getBoolean("isDefaultPasswordUpdated"));
        JSONObject password = get("usmtbackups/defaultPassword");
        assertTrue(password.getBoolean("isDefaultPasswordConfigured"));
        assertEquals(encoded, password.getString("defaultPassword"));
        // An empty password fails with IAM0005, while a missing field fails with GENERIC0003 on
        // the next line.
        assertError(api("PUT", "usmtbackups/defaultPassword", type, new JSONObject().put("defaultPassword", "")), 400, "IAM0005");
        assertError(api("PUT", "usmtbackups/defaultPassword", type, new JSONObject()), 400, "GENERIC0003");
        // Neither rejected update replaced the stored value.
        assertEquals(encoded, get("usmtbackups/defaultPassword").getString("defaultPassword"));

        // Enabling and disabling expiry each give their own confirmation flag, and the status
        // endpoint follows the last call.
        assertTrue(api("PUT", "usmtbackups/passwordExpiry/enable", null, null).json().getBoolean("isPasswordExpiryEnabled"));
        assertTrue(get("usmtbackups/passwordExpiry/status").getBoolean("isPasswordExpiryEnabled"));
        assertTrue(api("PUT", "usmtbackups/passwordExpiry/disable", null, null).json().getBoolean("isPasswordExpiryDisabled"));
        assertFalse(get("usmtbackups/passwordExpiry/status").getBoolean("isPasswordExpiryEnabled"));
        assertEquals(3, get("usmtbackups/userTypes").getJSONArray("list").length());
    }
}
