/*
 * Exercises the computer-settings resource, which keeps deployment settings per machine keyed by
 * MAC address. settings() builds a body with a MAC, a computer name and a copy of the shared CSDOM
 * domainInfo. added() posts the body and returns the first ID, and details() and computer() read
 * it back from the detail and MAC-list endpoints. The tests cover adding and listing, validation
 * error codes, single and bulk modify, deletion that keeps the machine known, CSV import and
 * registering bare MAC addresses.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 13: deployment settings of computers known by MAC address, through ComputerSettingsController. */
class ComputerSettingsControllerJobTest {

    static final String TYPE = "application/computerSettingsDetails.v1+json";
    /**
     * Domain body cached by domainInfo after its first call; reads and writes happen only inside
     * that synchronized method.
     */
    private static JSONObject domain;

    static Reply api(String method, String path, String type, Object body) throws Exception {
        return OSDHost.api(method, "computersettings" + path, type, body);
    }

    static void assertError(Reply reply, int status, String code) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"), reply.body);
    }

    /** The host's managed domain CSDOM with its credential, as domainInfo names it. */
    static synchronized JSONObject domainInfo() throws Exception {
        // The domain credential is created on first use only, so every test shares one CSDOM
        // domain and its csjoin credential. credential[0] is the credential ID and credential[1]
        // is the domain ID, as stored below.
        if (domain == null) {
            long[] credential = OSDHost.domainCredential("CSDOM", false, "csjoin", "joiner", true);
            domain = new JSONObject().put("domainName", "CSDOM").put("domainID", credential[1]).put("credentialID", credential[0]);
        }
        // Returns a fresh copy parsed from the cached text, so a caller can edit its domainInfo,
        // for example by removing credentialID, without changing the cache.
        return new JSONObject(domain.toString());
    }

    static JSONObject settings(String mac, String computer) throws Exception {
        return new JSONObject().put("macAddress", mac).put("computerName", computer).put("domainInfo", domainInfo());
    }

    /**
     * The add reply carries an array of IDs; only the first is returned, since every body here
     * names one MAC.
     */
    static long added(JSONObject settings) throws Exception {
        Reply reply = api("POST", "", TYPE, settings);
        assertEquals(200, reply.status, reply.body);
        assertTrue(reply.json().getBoolean("computerSettingsAddedStatus"));
        return reply.json().getJSONArray("computerSettingsIDs").getLong(0);
    }

    static JSONObject details(long id) throws Exception {
        Reply reply = api("GET", "/" + id, null, null);
        assertEquals(200, reply.status, reply.body);
        return reply.json();
    }

    /** The computer with this MAC address in the MAC address list, or null. */
    static JSONObject computer(String mac) throws Exception {
        // MACs are compared exactly, so callers must pass the colon form the list holds, not a
        // dashed form they may have posted.
        JSONArray computers = api("GET", "/macAddress", null, null).json().getJSONArray("computers");
        for (int i = 0; i < computers.length(); i++) {
            if (computers.getJSONObject(i).getString("macAddress").equals(mac)) {
                return computers.getJSONObject(i);
            }
        }
        return null;
    }

    /** A local user added through the deployment users API. */
    static long deploymentUser(String name) throws Exception {
        // The password is sent as Base64 of its UTF-16LE bytes.
        String password = Base64.getEncoder().encodeToString("Pass#1".getBytes(StandardCharsets.UTF_16LE));
        Reply reply = OSDHost.api("POST", "deploymentusers", "application/deploymentUserDetails.v1+json",
                new JSONObject().put("userName", name).put("password", password).put("groupName", "Administrators"));
        assertEquals(200, reply.status, reply.body);
        return reply.json().getLong("userID");
    }

    @Test
    void settingsAddedForMacAddressesAreListedAndDetailed() throws Exception {
        // The first MAC is posted with dashes and the second with colons, and both are accepted.
        long first = added(settings("0A-C5-00-00-01-01", "CS-PC1"));
        long second = added(settings("0A:C5:00:00:01:02", "CS-PC2").put("serviceTag", "TAG102"));
        assertTrue(api("GET", "/status", null, null).json().getBoolean("isComputerSettingsConfigured"));
        JSONObject listed = computer("0A:C5:00:00:01:01"); // stored with colons
        assertEquals(first, listed.getLong("computerSettingsID"));
        assertEquals("CS-PC1", listed.getString("computerName"));
        assertEquals("CSDOM", listed.getString("domainName"));
        assertEquals("TAG102", computer("0A:C5:00:00:01:02").getString("serviceTag"));
        JSONObject details = details(second);
        assertEquals("0A:C5:00:00:01:02", details.getString("macAddress"));
        assertEquals("CS-PC2", details.getString("computerName"));
        assertEquals("csjoin", details.getJSONObject("domainInfo").getString("credentialName"));
        // Matching ignores case, so the lowercase 0a:c5 form collides with the machine added
        // above.
        assertError(api("POST", "", TYPE, settings("0a:c5:00:00:01:02", "CS-PC3")), 400, "OSDCOMPSETTINGS0002"); // one settings per machine
        assertError(api("GET", "/987654", null, null), 404, "OSDCOMPSETTINGS0001");
    }

    @Test
    void settingsThatBreakTheRulesAreRefused() throws Exception {
        // Each body breaks one rule: a null MAC, a MAC with five groups, an empty name, the
        // 16-character name CS-NAME-TOO-LONG, an underscore in the name, an unknown domain ID, no
        // credentialID, an unknown local user and an unknown profile backup. The cast selects the
        // Object overload of put for the null.
        assertError(api("POST", "", TYPE, settings("0A:C5:00:00:02:01", "CS-RULE").put("macAddress", (Object) null)), 400, "GENERIC0003");
        assertError(api("POST", "", TYPE, settings("0A:C5:00:00:02", "CS-RULE")), 400, "OSDCOMMON0006");
        assertError(api("POST", "", TYPE, settings("0A:C5:00:00:02:02", "")), 400, "OSDCOMMON0008");
        assertError(api("POST", "", TYPE, settings("0A:C5:00:00:02:03", "CS-NAME-TOO-LONG")), 400, "OSDCOMMON0009");
        assertError(api("POST", "", TYPE, settings("0A:C5:00:00:02:04", "CS_PC")), 400, "OSDCOMMON0010");
        JSONObject unknownDomain = settings("0A:C5:00:00:02:05", "CS-RULE");
        unknownDomain.getJSONObject("domainInfo").put("domainID", 987654);
        assertError(api("POST", "", TYPE, unknownDomain), 404, "OSDCOMMON0002");
        JSONObject noCredential = settings("0A:C5:00:00:02:06", "CS-RULE");
        noCredential.getJSONObject("domainInfo").remove("credentialID");
        assertError(api("POST", "", TYPE, noCredential), 400, "GENERIC0003");
        JSONObject unknownUser = settings("0A:C5:00:00:02:07", "CS-RULE")
                .put("userAccounts", new JSONObject().put("localUsers", new JSONObject().put("userIDs", new JSONArray().put(987654))));
        assertError(api("POST", "", TYPE, unknownUser), 404, "OSDUSERS0001");
        JSONObject unknownBackup = settings("0A:C5:00:00:02:08", "CS-RULE")
                .put("userProfileBackup", new JSONObject().put("backupID", 987654).put("userProfiles", new JSONArray().put(1)));
        assertError(api("POST", "", TYPE, unknownBackup), 404, "OSDUSMT0001");
        // opt returns null instead of throwing when the key is absent, and computer() must find
        // the MAC here; otherwise the call would fail before the check.
        assertNull(computer("0A:C5:00:00:02:07").opt("computerSettingsID")); // the machine is known, without settings
    }

    @Test
    void modifyingReplacesTheSettingsOfOneOrSeveralComputers() throws Exception {
        long first = added(settings("0A:C5:00:00:03:01", "CS-MOD1"));
        long second = added(settings("0A:C5:00:00:03:02", "CS-MOD2"));
        long user = deploymentUser("csadmin");
        // A single-ID PUT sends the name and the domain together, because sections left out of a
        // modify are cleared, as the bulk check below shows.
        Reply renamed = api("PUT", "/" + first, TYPE, new JSONObject().put("computerName", "CS-MOD1B").put("domainInfo", domainInfo()));
        assertTrue(renamed.json().getBoolean("computerSettingsModifiedStatus"), renamed.body);
        assertEquals("CS-MOD1B", details(first).getString("computerName"));

        // Bulk modify names its targets in computerSettingsIDs and carries only userAccounts, so
        // both computers lose domainInfo but keep their own names.
        JSONObject users = new JSONObject().put("computerSettingsIDs", new JSONArray().put(first).put(second))
                .put("userAccounts", new JSONObject().put("localUsers", new JSONObject().put("userIDs", new JSONArray().put(user))));
        assertTrue(api("PUT", "", TYPE, users).json().getBoolean("computerSettingsModifiedStatus"));
        for (long id : new long[] {first, second}) {
            JSONObject details = details(id);
            assertEquals("csadmin", details.getJSONObject("userAccounts").getJSONArray("localUsers").getJSONObject(0).getString("userName"));
            assertFalse(details.has("domainInfo")); // a section left out is cleared
        }
        assertEquals("CS-MOD2", details(second).getString("computerName"));
        assertError(OSDHost.api("DELETE", "deploymentusers/" + user, null, null), 400, "OSDUSERS0003"); // still used by the settings
        // put changes users in place, so the bulk PUT now includes an unknown ID and the whole
        // request is refused with 404.
        assertError(api("PUT", "", TYPE, users.put("computerSettingsIDs", new JSONArray().put(first).put(987654))), 404, "OSDCOMPSETTINGS0001");
    }

    @Test
    void settingsAreDeletedSinglyOrTogetherAndTheMachinesStayKnown() throws Exception {
        long first = added(settings("0A:C5:00:00:04:01", "CS-DEL1"));
        long second = added(settings("0A:C5:00:00:04:02", "CS-DEL2"));
        long third = added(settings("0A:C5:00:00:04:03", "CS-DEL3"));
        JSONObject ids = new JSONObject().put("computerSettingsIDs", new JSONArray().put(first).put(second));
        // Neither settings is used by a deployment task, so the association check reports false
        // before the bulk delete.
        assertFalse(api("POST", "/associatedSDTask", "application/computerSettingsIDs.v1+json", ids).json().getBoolean("isMacSettingsUsedInSDTask"));
        assertTrue(api("DELETE", "", "application/computerSettingsIDs.v1+json", ids).json().getBoolean("computerSettingsDeleteStatus"));
        assertError(api("GET", "/" + first, null, null), 404, "OSDCOMPSETTINGS0001");
        // The machine stays in the MAC list after its settings are deleted, only without a
        // settings ID.
        assertNull(computer("0A:C5:00:00:04:02").opt("computerSettingsID"));
        assertTrue(api("DELETE", "/" + third, null, null).json().getBoolean("computerSettingsDeleteStatus"));
        // Deleting the same ID a second time is a 404.
        assertError(api("DELETE", "/" + third, null, null), 404, "OSDCOMPSETTINGS0001");
        assertError(api("DELETE", "", "application/computerSettingsIDs.v1+json", new JSONObject()), 400, "GENERIC0003");
    }

    /**
     * Builds a one-part multipart body by hand, with CRLF line ends and the closing "--" boundary
     * marker. partName is the form field name the server reads, and isFrom picks the import mode
     * through the query string.
     */
    static Reply importCsv(String partName, String csv, String isFrom) throws Exception {
        String boundary = "csvboundary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + partName + "\"; filename=\"computers.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--" + boundary + "--\r\n";
        return OSDHost.call("POST", "/emsapi/osdeployer/computersettings/import?isFrom=" + isFrom, "multipart/form-data; boundary=" + boundary, body);
    }

    @Test
    void aCsvImportAddsEveryValidRowAndCountsTheOthers() throws Exception {
        domainInfo();
        // Five data rows: a valid one, a dashed MAC with a lowercase domain, an underscore in the
        // name, a bad MAC and an unknown domain. That gives two added and three failed.
        String csv = "MAC_ADDRESS,COMPUTER_NAME,DOMAIN_NAME,SERVICE_TAG\n0A:C5:00:00:05:01,CS-IMP1,CSDOM,TAG501\n"
                + "0A-C5-00-00-05-02,CS-IMP2,csdom,\n0A:C5:00:00:05:03,CS_BAD,CSDOM,\nnot-a-mac,CS-IMP4,CSDOM,\n0A:C5:00:00:05:05,CS-IMP5,NODOMAIN,\n";
        JSONObject counts = importCsv("computerSettingsCSVFile", csv, "computerSettings").json();
        assertEquals(2, counts.getInt("addedComputerSettingsCount"));
        assertEquals(3, counts.getInt("failedComputerSettingsCount"));
        JSONObject imported = details(computer("0A:C5:00:00:05:01").getLong("computerSettingsID"));
        assertEquals("CS-IMP1", imported.getString("computerName"));
        assertEquals("csjoin", imported.getJSONObject("domainInfo").getString("credentialName")); // the domain's root credential
        assertEquals("CS-IMP2", computer("0A:C5:00:00:05:02").getString("computerName"));
        // The row with the unknown domain was counted as failed, yet its MAC was still registered,
        // since computer() finds it; it just has no settings.
        assertNull(computer("0A:C5:00:00:05:05").opt("computerSettingsID"));

        // With isFrom=sdTask a file holding only MACs registers machines without settings. The
        // same shape with isFrom=computerSettings is refused with OSDCOMPSETTINGS0005, and a wrong
        // part name gives OSDCOMPSETTINGS0003.
        JSONObject macsOnly = importCsv("computerSettingsCSVFile", "MAC_ADDRESS\n0A:C5:00:00:05:11\n0A:C5:00:00:05:12\n", "sdTask").json();
        assertEquals(2, macsOnly.getInt("addedComputerSettingsCount"));
        assertNotNull(computer("0A:C5:00:00:05:12"));
        assertNull(computer("0A:C5:00:00:05:12").opt("computerSettingsID"));
        assertError(importCsv("computerSettingsCSVFile", "MAC_ADDRESS\n0A:C5:00:00:05:21\n", "computerSettings"), 400, "OSDCOMPSETTINGS0005");
        assertError(importCsv("otherPart", csv, "computerSettings"), 400, "OSDCOMPSETTINGS0003");
    }

    @Test
    void aMacAddressIsRegisteredOnceAsAMachine() throws Exception {
        OSDHost.start();
        String type = "application/macAddressDetails.v1+json";
        // This test calls OSDHost.api directly, so the full computersettings/macAddress path is
        // written out here.
        JSONObject added = OSDHost.api("POST", "computersettings/macAddress", type, new JSONObject().put("macAddress", "0A-C5-00-00-06-01")).json();
        assertTrue(added.getBoolean("isMacAddressAdded"));
        JSONObject listed = computer("0A:C5:00:00:06:01");
        assertEquals(added.getLong("machineId"), listed.getLong("machineId"));
        assertEquals(added.getLong("macAddressID"), listed.getLong("macAddressID"));
        // Posting the same MAC again in lowercase gives back the same machineId. A four-character
        // value is refused with OSDCOMMON0006 and a missing MAC with OSDCOMMON0007.
        JSONObject again = OSDHost.api("POST", "computersettings/macAddress", type, new JSONObject().put("macAddress", "0a:c5:00:00:06:01")).json();
        assertEquals(added.getLong("machineId"), again.getLong("machineId"));
        assertError(OSDHost.api("POST", "computersettings/macAddress", type, new JSONObject().put("macAddress", "0AC5")), 400, "OSDCOMMON0006");
        assertError(OSDHost.api("POST", "computersettings/macAddress", type, new JSONObject()), 400, "OSDCOMMON0007");
    }
}
