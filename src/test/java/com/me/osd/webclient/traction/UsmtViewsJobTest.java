/*
 * Agent installation reports register two computers. The computer helper sends one report through
 * agent, reads the ImagingAgentInstalled view until it holds exactly one row for the name, and
 * takes the resource ID out of that row's cell. With both IDs, the test filters UsmtComputerList
 * by ID, resource type and export. Then it starts backups of both through the REST API and checks
 * the UsmtBackup rows in the "yet to start" group. The agent report must come before any view
 * query that uses its ID.
 */
package com.me.osd.webclient.traction;

import static com.me.osd.webclient.traction.ImageViewsJobTest.agent;
import static com.me.osd.webclient.traction.ImageViewsJobTest.api;
import static com.me.osd.webclient.traction.ImageViewsJobTest.awaitRows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.columns;
import static com.me.osd.webclient.traction.ImageViewsJobTest.hostCredential;
import static com.me.osd.webclient.traction.ImageViewsJobTest.payload;
import static com.me.osd.webclient.traction.ImageViewsJobTest.repository;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowsWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.unique;
import static com.me.osd.webclient.traction.ImageViewsJobTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The user profile (USMT) views (computers to back up, backups) through GET
 * /emsapi/views/{view}, on computers the agent registered and backups started through the REST API.
 */
class UsmtViewsJobTest {

    /** A computer where the imaging agent was installed; gives its resource ID. */
    private static long computer(String name, String ip) throws Exception {
        // The report gives download as the install status, names the computer and its IP, and puts
        // it in branch office 1.
        agent("/osd/agentinstall", new JSONObject()
                .put("AgentInstallation", new JSONObject().put("OSD_AGENT_INSTALLATION_STATUS", "download").put("OS_NAME", "Windows 10"))
                .put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", name).put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                        .put("OS_NAME", "Windows 10").put("IP_ADDRESS", ip).put("BRANCH_OFFICE_ID", 1)));
        // The condition asks for exactly one row with this name, so a second row with the same
        // name would not meet it.
        JSONArray agents = awaitRows(r -> rowsWith(r, "OSDResource.COMPUTER_NAME", name).size() == 1, "ImagingAgentInstalled");
        String button = String.valueOf(value(rowWith(agents, "OSDResource.COMPUTER_NAME", name), "OSDResource.OSD_RESOURCE_ID"));
        // The cell holds text with startImage(<id>) in it, and the pattern keeps only the digits:
        // "…startImage(42)…" gives 42. Without a match, replaceAll returns the text unchanged and
        // parseLong throws. The pattern has no DOTALL flag, so a line break in the text also
        // leaves extra text and makes parsing fail.
        return Long.parseLong(button.replaceAll(".*startImage\\((\\d+)\\).*", "$1"));
    }

    /**
     * The backups further on use the repository and both computer IDs made here.
     */
    @Test
    void usmtViewsListTheComputersAndTheirBackups() throws Exception {
        long[] credential = hostCredential();
        long repository = repository("image", unique("usmtRepo"), credential[0], 1);
        String first = unique("PC-U");
        String second = unique("PC-U");
        // Each computer gets its own IP so that the first one's row can be checked at the IP
        // column.
        long firstID = computer(first, "10.0.0.21");
        long secondID = computer(second, "10.0.0.22");

        // A comma-joined ID list such as "7,8" keeps only these two computers, so the count does
        // not depend on other tests.
        JSONArray computers = rows("UsmtComputerList", "osdResourceIDs", firstID + "," + secondID);
        assertEquals(2, computers.length());
        JSONObject row = rowWith(computers, "OSDResource.COMPUTER_NAME", first);
        assertEquals("10.0.0.21", value(row, "OSDResource.IP_ADDRESS"));
        // An empty currentCredential in the payload means no credential is mapped to the computer
        // yet.
        assertEquals("", payload(row, "ResourceCredentialMapping.CREDENTIAL_ID").getString("currentCredential"));
        assertEquals(1, rows("UsmtComputerList", "osdResourceIDs", String.valueOf(secondID)).length());
        // type 1 wants computers related to a managed computer, which none of these is
        assertEquals(0, rows("UsmtComputerList", "osdResourceIDs", firstID + "," + secondID, "resourceType", "1").length());
        // Type 2 keeps both computers.
        assertEquals(2, rows("UsmtComputerList", "osdResourceIDs", firstID + "," + secondID, "resourceType", "2").length());
        // With isExport set, the credential column is left out.
        assertFalse(columns("UsmtComputerList", "isExport", "true").contains("ResourceCredentialMapping.CREDENTIAL_ID"));

        // backups of both computers wait for the Windows ADK (status 10, in the "yet to start" group -1)
        api("POST", "resources/backupUsers", "application/backupResourceDetails.v1+json", new JSONObject()
                .put("resourceIDs", new JSONArray().put(firstID).put(secondID)).put("repositoryID", repository).put("backupUserType", 1), 200);
        JSONArray backups = rows("UsmtBackup", "backupStatus", "-1");
        JSONObject backup = rowWith(backups, "OSDResource.COMPUTER_NAME", first);
        // The name begins with the computer name in upper case and an underscore: "pc-a" would
        // give "PC-A_…".
        assertTrue(String.valueOf(value(backup, "USMTBackupDetails.USMT_BACKUP_NAME")).startsWith(first.toUpperCase() + "_"));
        assertEquals(10, value(backup, "USMTBackupDetails.USMT_BACKUP_STATUS"));
        // backupUserType 1 in the request is expected to show as the all-users key.
        assertEquals("osd.usmtLib.USER_TYPE_ALL_USERS", value(backup, "USMTBackupDetails.USMT_USER_SETTINGS"));
        assertEquals("osd.usmtLib.WAITING_FOR_ADK_INSTALL", value(backup, "USMTBackupDetails.REMARKS"));
        assertEquals(0, payload(backup, "UserCount").getInt("userCount"));
        assertFalse(payload(backup, "Action").getBoolean("isDisabled"));
        assertEquals(1, rowsWith(backups, "OSDResource.COMPUTER_NAME", second).size());
        // The status "0" group must not hold the waiting backup.
        assertEquals(0, rowsWith(rows("UsmtBackup", "backupStatus", "0"), "OSDResource.COMPUTER_NAME", first).size());
        // In the export, the same status 10 is shown as a not-started key, not as a number.
        assertEquals("osd.common.NOT_STARTED", value(rowWith(rows("UsmtBackup", "isExport", "true"), "OSDResource.COMPUTER_NAME", first),
                "USMTBackupDetails.USMT_BACKUP_STATUS"));
    }
}
