/*
 * Checks the licence endpoints against a licence server that refuses every change: retire and
 * retrieve requests fail with licence error codes, yet the reason texts they carried are still
 * stored under their kind. Machine ids come from registering MAC addresses, and RUN keeps each
 * run's addresses and reasons apart. Machine details in the licence summary then confirm the
 * refused machines were neither activated nor retired. A second test covers body validation and
 * the retrieval warning.
 */
package com.me.osd.license.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The licence server always refuses: retiring and retrieving stop at the licence check. */
class LicenseControllerJobTest {

    /**
     * Six digits of nanoTime modulo 1000000, zero-padded (42 becomes "000042"), shared by every
     * MAC address and reason text of one run.
     */
    private static final String RUN = String.format("%06d", System.nanoTime() % 1000000);
    private static final String MODIFICATION = "application/licenseModificationDetails.v1+json";

    /** Two computers known by MAC address only (not deployed); returns their machine ids. */
    private static JSONArray machines(String kind) throws Exception {
        JSONArray ids = new JSONArray();
        // The two MACs differ only in their fourth group; the last two groups come from RUN, so
        // kind "E1" with RUN "123456" gives 00:50:E1:10:12:34 and 00:50:E1:20:12:34.
        for (String mac : new String[] {"00:50:" + kind + ":10:", "00:50:" + kind + ":20:"}) {
            Reply added = OSDHost.api("POST", "computersettings/macAddress", "application/macAddressDetails.v1+json",
                    new JSONObject().put("macAddress", mac + RUN.substring(0, 2) + ":" + RUN.substring(2, 4)));
            ids.put(added.json().getLong("machineId"));
        }
        return ids;
    }

    /**
     * The search value goes into the query string as given, so callers encode spaces themselves;
     * the reasons come back as JSON text for substring checks.
     */
    private static String reasons(int type, String search) throws Exception {
        return OSDHost.api("GET", "license/modificationReasons?licenseModificationType=" + type + "&searchValue=" + search, null, null)
                .json().getJSONArray("existingLicenseModificationReasons").toString();
    }

    private static void assertError(Reply reply, int status, String errorCode) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(errorCode, reply.json().getString("errorCode"), reply.body);
    }

    @Test
    void retireAndRetrieveStopAtTheLicenceCheckKeepingTheReasonGiven() throws Exception {
        JSONArray ids = machines("E1");
        Reply retire = OSDHost.api("PUT", "license/retire", MODIFICATION, new JSONObject().put("machineIds", ids).put("reasonDescription", "Lost " + RUN));
        // Retire and retrieve are refused with different codes, so each assertion also shows which
        // request reached the licence check.
        assertEquals("OSDLICENSE0001", retire.json().getString("errorCode"), retire.body);
        Reply retrieve = OSDHost.api("PUT", "license/retrieve", MODIFICATION, new JSONObject().put("machineIds", ids).put("reasonDescription", "Found " + RUN));
        assertEquals("OSDLICENSE0009", retrieve.json().getString("errorCode"), retrieve.body);
        // the refused attempts keep their reasons, each under its kind (0 retire, 1 retrieve), found case-insensitively
        assertTrue(reasons(0, "lost%20" + RUN).contains("\"Lost " + RUN + "\""));
        // A retrieve reason must not show up under the retire kind even though its text also
        // contains RUN.
        assertFalse(reasons(0, RUN).contains("Found " + RUN));
        assertTrue(reasons(1, RUN).contains("\"Found " + RUN + "\""));

        JSONObject details = OSDHost.api("GET", "license?includeMachineDetails=true", null, null).json().getJSONObject("licenseDetails");
        // The count field must agree with the listed machines.
        assertEquals(details.getJSONArray("activeMachines").length(), details.getInt("noOfActiveMachines"));
        // Only the first id is checked; neither list may hold it after both refusals.
        assertFalse(details.getJSONArray("activeMachines").toList().contains(ids.getLong(0)), details.toString());
        assertFalse(details.getJSONArray("retiredMachines").toList().contains(ids.getLong(0)), details.toString());
        // Without includeMachineDetails the summary leaves the machine lists out.
        assertFalse(OSDHost.api("GET", "license", null, null).json().getJSONObject("licenseDetails").has("activeMachines"));
    }

    @Test
    void licenceRequestsCheckTheirBody() throws Exception {
        // An empty body fails with GENERIC0002, while a body with a reason but no machines fails
        // with GENERIC0003.
        assertError(OSDHost.api("PUT", "license/retire", MODIFICATION, new JSONObject()), 400, "GENERIC0002");
        Reply noMachines = OSDHost.api("PUT", "license/retire", MODIFICATION, new JSONObject().put("reasonID", 1));
        assertError(noMachines, 400, "GENERIC0003");
        // The missing field is reported as macAddressIDs, the first error argument.
        assertEquals("macAddressIDs", noMachines.json().getJSONArray("arguments").getString(0));
        assertError(OSDHost.api("PUT", "license/retrieve", MODIFICATION, new JSONObject().put("reasonID", 1)), 400, "GENERIC0003");
        // Machines known only by MAC address, never deployed, need no retrieval warning.
        JSONObject warning = OSDHost.api("POST", "license/warning", "application/machineIds.v1+json",
                new JSONObject().put("machineIds", machines("E2"))).json();
        assertFalse(warning.getBoolean("isRetrievalWarningRequired"));
    }
}
