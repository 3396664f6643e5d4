/*
 * Covers host events: startup creates default customer data and a config file, and a finished
 * deployment adds its target to the licence's active machines until a licence change clears it.
 * The deployment test posts two image status reports for one MAC, the first with STATUS 1 and the
 * second with STATUS 2, and waits for the active list to grow. It then registers the same MAC to
 * get its machine id and fires a licence change through the provider. activeMachines reads the
 * machine list from the licence summary on each call.
 */
package com.me.osd.server.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.deployment.api.v1.controller.SDTaskControllerJobTest;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.test.OSDHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Host events: the customer added at start, a deployment finished, a licence change. */
class HostEventsJobTest {

    @Test
    void theCustomerAddedAtStartGetsItsDefaultDataAndConfig() throws Exception {
        OSDHost.start();
        assertEquals("0", OSDUtil.getInstance().getOSDCustomerParameter("USMT_ENCRYPTION_TYPE"));
        // The config file sits in the client data folder of customer 1, the default customer.
        Path config = Path.of(OSDImagingUtil.getInstance().getOSDClientDataDir(1L), "OSDConfig.json");
        JSONObject msp = new JSONObject(Files.readString(config)).getJSONObject("OSD").getJSONObject("MSP");
        assertEquals("1", msp.getString("CustomerId"));
        assertEquals("Default Customer", msp.getString("CustomerName"));
    }

    private static List<Object> activeMachines() throws Exception {
        return OSDHost.api("GET", "license?includeMachineDetails=true", null, null).json()
                .getJSONObject("licenseDetails").getJSONArray("activeMachines").toList();
    }

    @Test
    void aFinishedDeploymentMarksItsTargetDeployedUntilALicenceChangeFlushesIt() throws Exception {
        long template = SDTaskControllerJobTest.template("EvtTpl" + SDTaskControllerJobTest.RUN);
        String run = SDTaskControllerJobTest.RUN;
        // The MAC uses characters 2 to 7 of the shared run tag, so that tag must be at least eight
        // characters long.
        String mac = "00:50:EF:" + run.substring(2, 4) + ":" + run.substring(4, 6) + ":" + run.substring(6, 8);
        // The disk properties go inside the status under key "0", one entry per disk.
        JSONObject disk = new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 4).put("HARD_DISK_SIZE", 150000).put("SECURE_BOOT", "1")
                .put("PARTITION_STYLE", "GPT").put("HARD_DISK_TYPE", 1).put("RAM_SIZE", 8589934592L).put("PROCESSOR_ARCHITECTURE", 9);
        JSONObject status = new JSONObject().put("CODE", 5).put("STATUS", 1).put("TEMPLATE_ID", template).put("MAC_ADDRESS", mac)
                .put("TIMESTAMP", System.nanoTime()).put("BOOT_ENVIRONMENT", 1).put("DEPLOYMENT_METHOD", 1).put("MANUFACTURER_NAME", "Acme")
                .put("MODEL_NAME", "A100").put("CLIENT_ID", 4343).put("USER_NAME", "admin").put("BRANCH_OFFICE_ID", 1)
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk)));
        // The snapshot is taken before any report, so growth after the posts can be credited to
        // this deployment.
        List<Object> before = activeMachines();
        SDTaskControllerJobTest.post("/osd/deployment", new JSONObject().put("ImageStatus", status));
        // The second report is a copy made from the first's text, so status itself stays unchanged
        // while STATUS becomes 2 and AVG_SPEED is added.
        SDTaskControllerJobTest.post("/osd/deployment", new JSONObject().put("ImageStatus", new JSONObject(status.toString()).put("STATUS", 2).put("AVG_SPEED", 500)));
        // The reports are processed later, so the test polls until the active list is longer than
        // the snapshot.
        assertTrue(OSDHost.await(() -> activeMachines().size() > before.size()));
        // the MAC address given again names the machine the deployment stored
        Object machine = OSDHost.api("POST", "computersettings/macAddress", "application/macAddressDetails.v1+json",
                new JSONObject().put("macAddress", mac)).json().get("machineId");
        // The machine is new to this run, so its later absence is due to the licence change alone.
        assertFalse(before.contains(machine));
        assertTrue(activeMachines().contains(machine));

        // a licence change with deployments beyond the (zero) licence frees every deployed target
        LicenseProvider.getInstance().licenseChanged(new LicenseEvent(null, null, false, null));
        assertFalse(activeMachines().contains(machine));
    }
}
