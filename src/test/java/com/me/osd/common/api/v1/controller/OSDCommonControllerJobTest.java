/*
 * Exercises the common OSD REST endpoints through OSDHost.api, checking the JSON fields of each
 * answer and, on bad input, the HTTP status and errorCode. Several tests change shared server
 * settings, such as the server address, feature switches, addon state, passcode policy and lock.
 * These tests read the current value first and put it back in a finally block, so later tests
 * start from the same state. Some checks go past the API: the agent configuration file on disk,
 * the click-count table read through the persistence layer, and the component download fetched
 * with a plain HttpClient. The passcode-attempt test posts agent requests and waits on a computer
 * report from ResourceControllerJobTest before it reads the count.
 */
package com.me.osd.common.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class OSDCommonControllerJobTest {

    /**
     * Content types sent with the passcode policy and passcode lock PUTs, since those endpoints
     * take a JSON body.
     */
    private static final String POLICY_TYPE = "application/postPasscodePolicyDetails.v1+json";
    private static final String LOCK_TYPE = "application/postPasscodeLockStatus.v1+json";

    /**
     * Sends no content type and no body; each path here carries its query string inline.
     */
    private static Reply get(String path) throws Exception {
        return OSDHost.api("GET", path, null, null);
    }

    private static Reply put(String path) throws Exception {
        return OSDHost.api("PUT", path, null, null);
    }

    /**
     * The status is compared first, with the raw body as the message, so a wrong status shows what
     * the server actually answered before errorCode is read from the JSON.
     */
    private static void assertError(Reply reply, int status, String errorCode) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(errorCode, reply.json().getString("errorCode"));
    }

    @Test
    void alertTurnedOffStaysOffWhileOtherAlertsStayOn() throws Exception {
        // Expects deploymentDelete to start enabled; the test disables it and does not turn it
        // back on.
        assertTrue(get("alertStatus?alertType=deploymentDelete").json().getBoolean("isAlertEnabled"));
        assertTrue(put("disableAlert?alertType=deploymentDelete").json().getBoolean("isAlertDisabled"));
        assertFalse(get("alertStatus?alertType=deploymentDelete").json().getBoolean("isAlertEnabled"));
        // A different alert type stays enabled, which shows the disable touched only the named
        // type.
        assertTrue(get("alertStatus?alertType=imageDelete").json().getBoolean("isAlertEnabled"));

        // An unknown type close to a valid one is refused with OSDCOMMON0012, while a missing
        // alertType is GENERIC0003 with the parameter name as the first argument.
        assertError(get("alertStatus?alertType=imageDeleted"), 400, "OSDCOMMON0012");
        Reply missing = put("disableAlert");
        assertError(missing, 400, "GENERIC0003");
        assertEquals("alertType", missing.json().getJSONArray("arguments").getString(0));
    }

    @Test
    void changedServerAddressIsStoredAndWrittenIntoTheAgentConfiguration() throws Exception {
        // Read before the try so the finally block can always restore it.
        String original = get("serverInfo").json().getString("serverIPAddress");
        String changeType = "application/serverInfo.v1+json";
        try {
            Reply changed = OSDHost.api("PUT", "serverInfo", changeType, new JSONObject().put("serverIPAddress", "127.0.0.9"));
            assertTrue(changed.json().getBoolean("isServerInfoUpdated"), changed.body);
            assertEquals("127.0.0.9", get("serverInfo").json().getString("serverIPAddress"));
            // The agent configuration of office 1 is rewritten on disk, and the new address sits
            // at OSD.Server.IPAddress in OSDConfig.json.
            Path config = Path.of(OSDImagingUtil.getInstance().getOSDClientDataDir(1L), "OSDConfig.json");
            assertEquals("127.0.0.9", new JSONObject(Files.readString(config)).getJSONObject("OSD").getJSONObject("Server").getString("IPAddress"));
            // The same address again changes nothing.
            assertFalse(OSDHost.api("PUT", "serverInfo", changeType, new JSONObject().put("serverIPAddress", "127.0.0.9")).json().getBoolean("isServerInfoUpdated"));

            // An octet of 256 is refused with 500 GENERIC0005, not a 400, and an unknown body key
            // is refused with GENERIC0003.
            assertError(OSDHost.api("PUT", "serverInfo", changeType, new JSONObject().put("serverIPAddress", "127.0.0.256")), 500, "GENERIC0005");
            assertError(OSDHost.api("PUT", "serverInfo", changeType, new JSONObject().put("serverIP", "127.0.0.8")), 400, "GENERIC0003");
            // Neither refused call changed the stored address.
            assertEquals("127.0.0.9", get("serverInfo").json().getString("serverIPAddress"));
        } finally {
            // Restores the address even when an assertion above failed, and the check after the
            // block confirms the restore took effect.
            OSDHost.api("PUT", "serverInfo", changeType, new JSONObject().put("serverIPAddress", original));
        }
        assertEquals(original, get("serverInfo").json().getString("serverIPAddress"));
    }

    @Test
    void featureSwitchesReportWhatWasLastSet() throws Exception {
        // In the driverInstallation row the enable and disable paths are swapped, because its
        // status key reports the skip flag: disable makes isDriverInstallationSkipped true.
        String[][] switches = {
            // status path, status key, path that sets the reported value to true, path that sets it to false
            {"autoDriverCollection/status", "automaticDriverCollectionStatus", "autoDriverCollection/enable", "autoDriverCollection/disable"},
            {"computerNameADCheck/status", "computerNameADCheckStatus", "computerNameADCheck/enable", "computerNameADCheck/disable"},
            {"driverInstallation/status", "isDriverInstallationSkipped", "driverInstallation/disable", "driverInstallation/enable"},
            {"postDeploymentUI/status", "postDeploymentUIStatus", "postDeploymentUI/enable", "postDeploymentUI/disable"},
        };
        for (String[] feature : switches) {
            // Each switch records its own starting value so it can be restored on its own.
            boolean original = get(feature[0]).json().getBoolean(feature[1]);
            try {
                // Setting false and then true checks both transitions whatever the start state,
                // and each assertion names the path that was used.
                assertEquals(200, put(feature[3]).status, feature[3]);
                assertFalse(get(feature[0]).json().getBoolean(feature[1]), feature[3]);
                assertEquals(200, put(feature[2]).status, feature[2]);
                assertTrue(get(feature[0]).json().getBoolean(feature[1]), feature[2]);
            } finally {
                // Replays the path that gives back the start value. For example, if
                // postDeploymentUI started false, postDeploymentUI/disable is sent.
                put(original ? feature[2] : feature[3]);
            }
        }
        // Enabling driver installation answers with the skip flag read back: false.
        boolean skipped = get("driverInstallation/status").json().getBoolean("isDriverInstallationSkipped");
        try {
            assertFalse(put("driverInstallation/enable").json().getBoolean("isDriverInstallationSkipped"));
        } finally {
            put(skipped ? "driverInstallation/disable" : "driverInstallation/enable");
        }
    }

    @Test
    void disabledAddonDeniesTheModuleButItsStatusAndEnable() throws Exception {
        try {
            // The disable answer reports addonStatus true, while the status read afterwards is
            // false.
            assertTrue(put("disable").json().getBoolean("addonStatus"));
            assertFalse(get("status").json().getBoolean("addonStatus"));
            // While the addon is off, other module endpoints answer 403 USER0002, but status and
            // enable still work, which is what lets the finally block re-enable it.
            assertError(get("alertStatus?alertType=imageDelete"), 403, "USER0002");
        } finally {
            put("enable");
        }
        assertTrue(get("status").json().getBoolean("addonStatus"));
        // After re-enabling, the same endpoint that was refused answers 200 again.
        assertEquals(200, get("alertStatus?alertType=imageDelete").status);
    }

    @Test
    void messageBannerAndMessageBoxCloseOnlyForNamedMessages() throws Exception {
        // The nanoTime suffix gives a key that no earlier run has stored, so the first GET answers
        // 204 with no body.
        String banner = "BannerJob" + System.nanoTime();
        assertEquals(204, get("messageBanner?messageBannerKey=" + banner).status);
        assertTrue(put("messageBanner?messageBannerKey=" + banner).json().getBoolean("isMessageBannerStatusUpdated"));
        // Once closed, the GET answers with the key itself as a field set to false.
        assertFalse(get("messageBanner?messageBannerKey=" + banner).json().getBoolean(banner));
        // An empty key is refused with GENERIC0002, not with the missing-parameter code
        // GENERIC0003.
        assertError(get("messageBanner?messageBannerKey="), 400, "GENERIC0002");

        // DeploymentKitInstall is a name the endpoint knows, while the random banner key is not
        // one and is refused with OSDCOMMON0029.
        assertTrue(put("message/close?messageName=DeploymentKitInstall").json().getBoolean("isClosed"));
        assertError(put("message/close?messageName=" + banner), 400, "OSDCOMMON0029");
    }

    @Test
    void passcodePolicyUpdateIsReadBackAndValidated() throws Exception {
        // The whole original policy is kept so that the final check can compare every field.
        JSONObject original = get("passcodePolicy").json();
        try {
            // Each value sits at an accepted edge that the cases below step past: length 4 against
            // 5, pattern 2 against 3, 25 attempts against 26, and a duration of 1 against 0.
            JSONObject policy = new JSONObject().put("passcodeLength", 4).put("passcodePattern", 2)
                    .put("isPasscodeLockoutPolicyEnabled", true).put("invalidPasscodeAllowed", 25).put("lockoutDurationInMinutes", 1);
            assertTrue(OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, policy).json().getBoolean("passcodePolicyUpdateStatus"));
            JSONObject stored = get("passcodePolicy").json();
            // Each key that was sent must be read back equal, with the key as the failure message.
            for (String key : policy.keySet()) {
                assertEquals(policy.get(key), stored.get(key), key);
            }
            // Lockout off: the attempt limit and duration are neither required nor changed.
            OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(policy.toMap()).put("isPasscodeLockoutPolicyEnabled", false)
                    .put("invalidPasscodeAllowed", 3));
            // The limit of 3 sent with lockout off was ignored, so 25 remains.
            assertEquals(25, get("passcodePolicy").json().getInt("invalidPasscodeAllowed"));

            // Each case copies the valid policy through toMap and changes one field, so only that
            // field can cause OSDCOMMON0034.
            assertError(OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(policy.toMap()).put("passcodeLength", 5)), 400, "OSDCOMMON0034");
            assertError(OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(policy.toMap()).put("passcodePattern", 3)), 400, "OSDCOMMON0034");
            assertError(OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(policy.toMap()).put("invalidPasscodeAllowed", 26)), 400, "OSDCOMMON0034");
            assertError(OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(policy.toMap()).put("lockoutDurationInMinutes", 0)), 400, "OSDCOMMON0034");
            // With lockout on, leaving out the attempt limit is refused as missing and the answer
            // names invalidPasscodeAllowed.
            JSONObject noLimit = new JSONObject(policy.toMap());
            noLimit.remove("invalidPasscodeAllowed");
            Reply missing = OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, noLimit);
            assertError(missing, 400, "GENERIC0003");
            assertEquals("invalidPasscodeAllowed", missing.json().getJSONArray("arguments").getString(0));
        } finally {
            // The attempt limit and duration are written only with lockout on.
            OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(original.toMap()).put("isPasscodeLockoutPolicyEnabled", true));
            // The order matters: the first PUT, with lockout forced on, writes the original limit
            // and duration, and this one then writes the original lockout flag.
            OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, original);
        }
        // The full stored policy must equal what was read at the start.
        assertEquals(original.toMap(), get("passcodePolicy").json().toMap());
    }

    @Test
    void passcodeLockSetByTheAdminCountsDownAndUnlocks() throws Exception {
        // The lock is expected to report the duration from the current policy.
        int duration = get("passcodePolicy").json().getInt("lockoutDurationInMinutes");
        try {
            assertTrue(OSDHost.api("PUT", "passcodeLock", LOCK_TYPE, new JSONObject().put("isAuthCodeLocked", true)).json().getBoolean("passcodePolicyUpdateStatus"));
            JSONObject locked = get("passcodeLock").json();
            assertTrue(locked.getBoolean("isAuthCodeLocked"));
            assertEquals(duration, locked.getInt("lockoutDurationInMinutes"));
            // waitTime is read as hours:minutes:seconds. For example, with a duration of 1 and
            // waitTime 0:00:59 the total is 59 seconds, which lies inside the accepted range of
            // more than 0 and at most 60.
            String[] wait = locked.getString("waitTime").split(":");
            long seconds = Long.parseLong(wait[0]) * 3600 + Long.parseLong(wait[1]) * 60 + Long.parseLong(wait[2]);
            assertTrue(seconds > duration * 60L - 60 && seconds <= duration * 60L, locked.getString("waitTime"));
        } finally {
            // Unlocks in finally so later tests do not run against a locked passcode.
            OSDHost.api("PUT", "passcodeLock", LOCK_TYPE, new JSONObject().put("isAuthCodeLocked", false));
        }
        JSONObject unlocked = get("passcodeLock").json();
        assertFalse(unlocked.getBoolean("isAuthCodeLocked"));
        // An unlocked answer leaves out waitTime entirely.
        assertFalse(unlocked.has("waitTime"));
        // A body without isAuthCodeLocked is refused with GENERIC0002.
        assertError(OSDHost.api("PUT", "passcodeLock", LOCK_TYPE, new JSONObject()), 400, "GENERIC0002");
    }

    @Test
    void passcodeAlertBannerFromSeventyPercentOfTheAllowedAttempts() throws Exception {
        JSONObject original = get("passcodePolicy").json();
        int allowed = original.getInt("invalidPasscodeAllowed");
        // The banner threshold is 70 percent of the allowed attempts, rounded. For example, 10
        // allowed gives 7, and 25 gives round(17.5) = 18.
        int threshold = (int) Math.round(0.7 * allowed);
        try {
            // Lockout is forced on while the original limit is kept.
            OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, new JSONObject(original.toMap()).put("isPasscodeLockoutPolicyEnabled", true));
            OSDHost.api("PUT", "passcodeLock", LOCK_TYPE, new JSONObject().put("isAuthCodeLocked", false)); // starts the count at 0
            // One attempt short of the threshold must not show the banner. Each batch uses a new
            // computer name so the report waited on is a fresh one.
            wrongPasscodes(threshold - 1, "CJ-PASS1");
            assertFalse(get("passcodeLock").json().getBoolean("isPasscodeAlertBannerEnable"));
            wrongPasscodes(1, "CJ-PASS2");
            JSONObject atThreshold = get("passcodeLock").json();
            assertTrue(atThreshold.getBoolean("isPasscodeAlertBannerEnable"));
            // Remaining attempts read as allowed minus attempts plus one. With 10 allowed and a
            // threshold of 7, 7 attempts leave 4; the next 3 bring the total to 10 and the later
            // check expects 1.
            assertEquals(allowed - threshold + 1, atThreshold.getInt("remainingAttempts"));
            wrongPasscodes(allowed - threshold, "CJ-PASS3");
            assertEquals(1, get("passcodeLock").json().getInt("remainingAttempts"));
        } finally {
            // Unlocks first and then restores the policy, including its lockout flag.
            OSDHost.api("PUT", "passcodeLock", LOCK_TYPE, new JSONObject().put("isAuthCodeLocked", false));
            OSDHost.api("PUT", "passcodePolicy", POLICY_TYPE, original);
        }
    }

    /**
     * Wrong task passcodes that a booted target's agent sends to /osd/request; they are counted on
     * the agent-install queue, which takes the posts in order, so they are counted once the
     * computer's report sent after them is in.
     */
    private static void wrongPasscodes(int count, String computer) throws Exception {
        // One POST per wrong attempt, each carrying TASK_AUTH_CODE 0 for the same target MAC
        // address.
        for (int i = 0; i < count; i++) {
            OSDHost.call("POST", "/osd/request", "application/json", new JSONObject().put("OSDRequest", new JSONObject().put("ACTIVE_APPLICATION", 5)
                    .put("REQUEST_TYPE", 35).put("BRANCH_OFFICE_ID", 1).put("CLIENT_ID", 5101).put("MAC_ADDRESS", "00:50:56:CC:00:01")
                    .put("TASK_AUTH_CODE", "0").put("MEDIA_NAME", "usb").put("SERIAL_NUMBER", "SN-CJ")).toString());
        }
        // Because the queue takes posts in order, waiting for this later report means every post
        // above has been counted. With a count of 0, no post is sent but the report is still
        // awaited.
        ResourceControllerJobTest.agentReports(computer);
    }

    @Test
    void subnetsAndExternalDisksOfThisServer() throws Exception {
        JSONObject subnets = get("subnets").json();
        assertFalse(subnets.isEmpty());
        // Subnets are keyed by mask, and only the first range under each mask is checked for a
        // matching NET_MASK and both address bounds.
        for (String mask : subnets.keySet()) {
            JSONObject range = subnets.getJSONArray(mask).getJSONObject(0);
            assertEquals(mask, range.getString("NET_MASK"));
            assertTrue(range.has("LOW_ADDRESS") && range.has("HIGH_ADDRESS"), range.toString());
        }
        Reply disks = get("externalDiskDrive");
        assertEquals(200, disks.status, disks.body);
        // Only the form of the answer is checked: getJSONArray throws if externalDiskDrives is
        // missing or is not an array.
        disks.json().getJSONArray("externalDiskDrives");
    }

    @Test
    void pageClickOfAKnownPageIsCounted() throws Exception {
        // Selects the count row with MODULE_ID 13 and STATUS GET_COMPUTER_DETAILS, the page that
        // is clicked below.
        Criteria click = new Criteria(Column.getColumn("OSDMETrackDataCount", "MODULE_ID"), 13, 0)
                .and(new Criteria(Column.getColumn("OSDMETrackDataCount", "STATUS"), "GET_COMPUTER_DETAILS", 0));
        int before = clickCount(click);
        assertTrue(put("pageClick?pageClick=GET_COMPUTER_DETAILS").json().getBoolean("isPageClickAdded"));
        // The reply comes back before the count is written, so the test waits for a change and
        // then requires exactly one more click.
        OSDHost.await(() -> clickCount(click) != before);
        assertEquals(before + 1, clickCount(click));

        // Page names are matched by case: the lower-case form is refused with OSDCOMMON0024.
        assertError(put("pageClick?pageClick=get_computer_details"), 400, "OSDCOMMON0024");
        assertError(put("pageClick"), 400, "GENERIC0003");
    }

    private static int clickCount(Criteria click) throws Exception {
        DataObject counts = SyMUtil.getPersistence().get("OSDMETrackDataCount", click);
        // A page with no row yet counts as 0, and COUNT is parsed from its string form.
        return counts.isEmpty() ? 0 : Integer.parseInt(counts.getFirstValue("OSDMETrackDataCount", "COUNT").toString());
    }

    @Test
    void pxeServerCommandsNeedTheWindowsServiceManager() throws Exception {
        // No Windows service manager here: the service never reads as running, starting it fails
        // (the start script cannot run) and stopping a service that is not running does nothing.
        assertFalse(get("pxeServer/status").json().getBoolean("isPXEServerRunning"));
        assertFalse(put("pxeServer/start").json().getBoolean("isPXEServerStarted"));
        // Stopping answers with an empty JSON object.
        assertTrue(put("pxeServer/stop").json().isEmpty());
        // Port unblocking still answers isUnblocked true without a service manager.
        assertTrue(put("portUnblock/tftp").json().getBoolean("isUnblocked"));
        assertTrue(put("portUnblock/websocket").json().getBoolean("isUnblocked"));
    }

    @Test
    void mediaDriversAvailabilityOfAnOffice() throws Exception {
        // Other tests of the run may store drivers for office 1, so only the answer's form is fixed here.
        get("availableDrivers?driversFor=media&remoteOfficeID=1").json().getBoolean("isMediaDriversAvailable");
        // Leaving out driversFor is refused with GENERIC0002, and an office ID that is not stored
        // gives 404 OSDCOMMON0015.
        assertError(get("availableDrivers?remoteOfficeID=1"), 400, "GENERIC0002");
        assertError(get("availableDrivers?driversFor=media&remoteOfficeID=424242"), 404, "OSDCOMMON0015");
    }

    @Test
    void agentDownloadIsNamedAfterTheOfficeAndReturnsTheToken() throws Exception {
        // The token from the query comes back as a DownloadToken cookie, and the zip is named
        // after office 1's name, LocalOffice.
        HttpResponse<byte[]> zip = download("remoteOfficeID=1&downloadToken=tok42");
        assertEquals(200, zip.statusCode());
        assertEquals("attachment; filename=OSDImageCreator_LocalOffice.zip", zip.headers().firstValue("Content-Disposition").orElse(""));
        assertTrue(zip.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("DownloadToken=tok42")), zip.headers().toString());
        // Lists are compared, so the entry order must match as well as the names.
        assertEquals(List.of("setup.exe", "OSDConfig.json", "7za.exe", "32bit/OSDAgentSetup.msi", "64bit/OSDAgentSetup.msi", "MSTInfo.json", "SecureCommDetails.json"),
                new ArrayList<>(OSDHost.zipEntries(zip.body()).keySet()));
        // As an EXE, the file name comes in the X-FileName header and the body embeds the MSTInfo
        // and OSDConfig JSON objects.
        HttpResponse<byte[]> exe = download("remoteOfficeID=1&downloadAsEXE=true&resourceType=usmt");
        assertEquals("OSDImageCreator_LocalOffice.exe", exe.headers().firstValue("X-FileName").orElse(""));
        String exeBody = new String(exe.body(), StandardCharsets.UTF_8);
        assertTrue(exeBody.contains("\"MSTInfo\":{") && exeBody.contains("\"OSDConfig\":{"), exeBody);

        // An unknown office gives 404, and a request without remoteOfficeID gives 400.
        assertEquals(404, download("remoteOfficeID=424242").statusCode());
        assertEquals(400, download("downloadAsEXE=true").statusCode());
    }

    private static HttpResponse<byte[]> download(String query) throws Exception {
        // Uses a plain HttpClient to get the raw bytes and headers, with OSDHost.start() giving
        // the base address.
        HttpRequest request = HttpRequest.newBuilder(URI.create(OSDHost.start() + "/emsapi/osdeployer/downloadComponent?" + query)).build();
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
