/*
 * Drives deployments end to end: each test posts computer settings, sends an ImageStatus report to
 * the /osd/deployment servlet as the agent would, then polls OSDDeploymentUtil until a deployment
 * ID appears. It then queries or acts on that deployment through the deployments REST paths. One
 * template is shared across the tests through a lazily set static ID. Later driver and log reports
 * carry the same MAC address and timestamp as the deployment's ImageStatus report. The zero-touch
 * test instead builds media, a resource and a task, starts the task, and reads the deployment ID
 * from the DeploymentToResourceRel table.
 */
package com.me.osd.deployment.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.customizedeployment.api.v1.controller.DeploymentTemplateControllerJobTest;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeploymentControllerJobTest {

    /**
     * Zero means the shared template has not been created yet. Once set, it is reused by every
     * test in the class.
     */
    private static long templateID;

    /**
     * Synchronized so that two tests calling this at once cannot both see zero and create two
     * templates. The template has two partitions, which is why the status test expects two
     * partitionsProgress entries.
     */
    private static synchronized long template() throws Exception {
        if (templateID == 0) {
            templateID = DeploymentTemplateControllerJobTest.template("JobE DeployTemplate", new JSONObject()
                    .put("partitions", DeploymentTemplateControllerJobTest.partitions(0, 1))
                    .put("postDeploymentActions", new JSONObject().put("computerName", "DEP-{2}")));
        }
        return templateID;
    }

    /** A deployment as the standalone deployment agent starts one, on a machine known by its computer settings. */
    private static long deployment(String mac, long timestamp) throws Exception {
        // The image supplies the domain and credential IDs for the computer settings, and its
        // imageID is compared with the deployment details later.
        JSONObject image = DeploymentTemplateControllerJobTest.image();
        Reply settings = OSDHost.api("POST", "computersettings", "application/computerSettingsDetails.v1+json", new JSONObject().put("macAddress", mac)
                .put("computerName", "DEP" + timestamp).put("domainInfo", new JSONObject().put("domainID", image.getLong("domainID"))
                        .put("credentialID", image.getLong("credentialID"))));
        assertEquals(200, settings.status, settings.body);
        // The timestamp also serves as CLIENT_ID. RAM_SIZE 8589934592 is 8 × 1024³ bytes, which
        // the details API is expected to show as "8.00 GB".
        agent("/osd/deployment", new JSONObject().put("ImageStatus", new JSONObject().put("CODE", 5).put("STATUS", 1).put("TEMPLATE_ID", template())
                .put("MAC_ADDRESS", mac).put("TIMESTAMP", timestamp).put("CLIENT_ID", timestamp).put("BOOT_ENVIRONMENT", 3).put("DEPLOYMENT_METHOD", 3)
                .put("MANUFACTURER_NAME", "Acme").put("MODEL_NAME", "M1").put("UserName", "admin").put("BRANCH_OFFICE_ID", 1)
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 4)
                        .put("HARD_DISK_SIZE", 500000).put("SECURE_BOOT", 0).put("PARTITION_STYLE", "GPT").put("SERIAL_NUMBER", "SN" + timestamp)
                        .put("RAM_SIZE", 8589934592L).put("PROCESSOR_ARCHITECTURE", 9).put("HARD_DISK_TYPE", "NVMe"))))));
        // Polls up to 100 times at 100 ms, about ten seconds, stopping at the first positive ID;
        // otherwise the caller gets whatever the last lookup returned.
        long deploymentID = -1;
        for (int i = 0; i < 100 && deploymentID <= 0; i++) {
            Thread.sleep(100);
            deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp, mac, null, null);
        }
        return deploymentID;
    }

    /**
     * Posts raw JSON straight to an agent servlet path rather than the REST API, and requires HTTP
     * 200.
     */
    private static void agent(String servlet, JSONObject report) throws Exception {
        assertEquals(200, OSDHost.call("POST", servlet, "application/json", report.toString()).status);
    }

    /**
     * Builds requests under deployments/ with no content type and no body.
     */
    private static Reply api(String method, String path) throws Exception {
        return OSDHost.api(method, "deployments/" + path, null, null);
    }

    private static String error(Reply reply) {
        return reply.json().optString("errorCode", reply.body);
    }

    @Test
    void deploymentReportsProgressComputerAndTemplate() throws Exception {
        // Each test uses its own MAC address and timestamp so that the deployments it creates do
        // not collide.
        long deploymentID = deployment("AA:BB:CC:0E:10:01", 771001);
        JSONObject details = api("GET", String.valueOf(deploymentID)).json();
        assertEquals(DeploymentTemplateControllerJobTest.image().getLong("imageID"), details.getLong("imageID"));
        assertEquals("AA:BB:CC:0E:10:01", details.getJSONObject("deployedComputerDetails").getString("macAddress"));
        assertEquals("Acme", details.getJSONObject("deployedComputerDetails").getString("manufacturerName"));
        assertEquals("8.00 GB", details.getJSONObject("deployedComputerDetails").getString("ramSize"));

        JSONObject status = api("GET", deploymentID + "/status").json();
        assertEquals(2, status.getInt("deploymentStatus"));
        assertEquals(2, status.getJSONArray("partitionsProgress").length());
        assertEquals(-1, status.getJSONObject("postDeploymentProgress").getJSONObject("groupOneStatus")
                .getJSONObject("groupTaskStatusDetails").getJSONObject("computerNameStatus").getInt("status"));
        assertTrue(api("GET", "status").json().getBoolean("isDeploymentTried"));
        // The unknown ID 987654 must give OSDDEPLOYMENT0002 for both the status and the details
        // paths.
        assertEquals("OSDDEPLOYMENT0002", error(api("GET", "987654/status")));
        assertEquals("OSDDEPLOYMENT0002", error(api("GET", "987654")));
    }

    @Test
    void devicesReportedByTheAgentAreShownWithTheirIDs() throws Exception {
        long deploymentID = deployment("AA:BB:CC:0E:10:02", 771002);
        // Sends a DRIVER_REQUEST with the same client ID, MAC address and timestamp as the
        // deployment, listing one network device.
        agent("/osd/deployment", new JSONObject().put("DRIVER_REQUEST", new JSONObject().put("CLIENT_ID", 771002).put("GROUP_ID", 0)
                .put("MAC_ADDRESS", "AA:BB:CC:0E:10:02").put("TIMESTAMP", 771002).put("DRIVER_INSTALLATION_MODE", 0)
                .put("OperatingSystemDetails", new JSONObject().put("MAJOR_VERSION", 10).put("MINOR_VERSION", 0).put("SUITE_MASK", 256)
                        .put("PRODUCT_TYPE", 1).put("BUILD_NUMBER", 19045).put("OS_ARCHITECTURE", 64).put("PROCESSOR_ARCHITECTURE", 9))
                .put("DEVICE_LIST", new JSONArray().put(new JSONObject().put("DEVICE_NAME", "JobE NIC").put("DEVICE_DESCRIPTION", "Ethernet")
                        .put("CLASS", "Net").put("DEVICE_INSTANCE_PATH", "PCI\\VEN_8086&DEV_E001\\3&1").put("DEVICE_SPECIFIC_ID", 1)
                        .put("MANUFACTURER", "Intel").put("HARDWARE_ID_LIST", new JSONArray().put("PCI\\VEN_8086&DEV_E001"))
                        .put("COMPATIBLE_ID_LIST", new JSONArray().put("PCI\\CC_0200"))))));
        JSONArray deviceIDs = new JSONArray();
        // Polls until the status lists a device ID. If the array is still empty after 100 tries,
        // getLong(0) below throws.
        for (int i = 0; i < 100 && deviceIDs.isEmpty(); i++) {
            Thread.sleep(100);
            deviceIDs = api("GET", deploymentID + "/status").json().getJSONObject("postDeploymentProgress")
                    .getJSONObject("deploymentDriverDetails").getJSONArray("deviceID");
        }
        JSONObject device = api("GET", "devices/" + deviceIDs.getLong(0)).json();
        assertEquals("JobE NIC", device.getString("deviceName"));
        assertEquals("Intel", device.getString("deviceManufacturer"));
        assertEquals("PCI\\VEN_8086&DEV_E001", device.getJSONArray("hardwareIDs").getString(0));
        assertEquals("PCI\\CC_0200", device.getJSONArray("compatibleIDs").getString(0));
        // An unknown device ID gives OSDDEPLOYMENT0001, a different code from the one for an
        // unknown deployment.
        assertEquals("OSDDEPLOYMENT0001", error(api("GET", "devices/987654")));
    }

    @Test
    void agentLogsOfTheDeploymentAreListedAndRead() throws Exception {
        long deploymentID = deployment("AA:BB:CC:0E:10:03", 771003);
        // Before any log is sent, no deployment log is reported and reading one fails with
        // OSDDEPLOYMENT0003.
        assertFalse(api("GET", deploymentID + "/logs").json().getBoolean("isDeploymentLogAvailable"));
        assertEquals("OSDDEPLOYMENT0003", error(api("GET", deploymentID + "/deploymentLogs")));
        // Per the assertions below, the TASK_ID 5 message must show up in the deployment log and
        // the TASK_ID 6 message in the post-deployment log.
        agent("/osd/log", new JSONObject().put("AgentLog", new JSONObject().put("TASK_ID", 5).put("MAC_ADDRESS", "AA:BB:CC:0E:10:03")
                .put("TIMESTAMP", 771003).put("LOG_MSG", "imaging partition C done")));
        agent("/osd/log", new JSONObject().put("AgentLog", new JSONObject().put("TASK_ID", 6).put("MAC_ADDRESS", "AA:BB:CC:0E:10:03")
                .put("TIMESTAMP", 771003).put("LOG_MSG", "patcher joined domain")));
        // Waits for the post-deployment flag; after that, the deployment log flag is expected to
        // be set as well.
        OSDHost.await(() -> api("GET", deploymentID + "/logs").json().getBoolean("isPostDeploymentLogAvailable"));
        assertTrue(api("GET", deploymentID + "/logs").json().getBoolean("isDeploymentLogAvailable"));
        assertTrue(api("GET", deploymentID + "/deploymentLogs?logFile=1").json().getString("deploymentLogContent").contains("imaging partition C done"));
        assertTrue(api("GET", deploymentID + "/postDeploymentLogs").json().getString("postDeploymentLogContent").contains("patcher joined domain"));
        // Only log file 1 was produced, so asking for file 2 fails with OSDDEPLOYMENT0003.
        assertEquals("OSDDEPLOYMENT0003", error(api("GET", deploymentID + "/deploymentLogs?logFile=2")));
    }

    @Test
    void deploymentsAreStoppedForceStoppedAndDeleted() throws Exception {
        long running = deployment("AA:BB:CC:0E:10:04", 771004);
        long other = deployment("AA:BB:CC:0E:10:05", 771005);
        // A plain stop must not stop a running deployment, whether sent by PUT or queried by GET.
        // Only forcestop stops it, after which the status is expected to read 5.
        assertFalse(api("PUT", running + "/stop").json().getBoolean("isDeploymentStopped"));
        assertFalse(api("GET", running + "/stop").json().getBoolean("isDeploymentStopped"));
        assertTrue(api("PUT", running + "/forcestop").json().getBoolean("isDeploymentStopped"));
        assertTrue(api("GET", running + "/stop").json().getBoolean("isDeploymentStopped"));
        assertEquals(5, api("GET", running + "/status").json().getInt("deploymentStatus"));
        assertEquals("OSDDEPLOYMENT0002", error(api("PUT", "987654/forcestop")));

        // A bulk delete sends both IDs in one DELETE body; the second deployment is then expected
        // to be gone.
        Reply deleted = OSDHost.api("DELETE", "deployments", "application/deploymentIDs.v1+json",
                new JSONObject().put("deploymentIDs", new JSONArray().put(running).put(other)));
        assertTrue(deleted.json().getBoolean("deploymentDeleteStatus"), deleted.body);
        assertEquals("OSDDEPLOYMENT0002", error(api("GET", String.valueOf(other))));
        // A DELETE of a single unknown ID must return OSDDEPLOYMENT0002.
        assertEquals("OSDDEPLOYMENT0002", error(api("DELETE", "987654")));
    }

    /** A zero-touch deployment is made for a computer, not a MAC address, when its task starts. */
    @Test
    void aZeroTouchDeploymentWithoutAMACAddressIsForceStopped() throws Exception {
        // Appends SDTaskControllerJobTest.RUN so that the media, task and computer names are new
        // on each run.
        String name = "JobEZT" + SDTaskControllerJobTest.RUN;
        Reply media = OSDHost.api("POST", "media", "application/mediaDetails.v1+json", new JSONObject().put("isADKInstalled", true)
                .put("addVendorDrivers", false).put("winPeVersion", "10").put("driverIds", new JSONArray().put(SDTaskControllerJobTest.driver(name)))
                .put("mediaType", 3).put("mediaName", name).put("peMediaArchitecture", 2).put("peToolPath", "C:\\adk"));
        assertEquals(200, media.status, media.body);
        OSDHost.credential();
        Reply resource = OSDHost.api("POST", "resources", "application/resourceDetails.v1+json", new JSONObject().put("computerName", "ZT" + SDTaskControllerJobTest.RUN)
                .put("domainName", "WORKGROUP").put("remoteOfficeID", 1).put("resourceType", "image"));
        assertEquals(200, resource.status, resource.body);
        long resourceID = resource.json().getLong("resourceID");
        Reply task = OSDHost.api("POST", "tasks?taskType=zeroTouchTask", "application/deploymentTaskDetails.v1+json", new JSONObject().put("taskName", name)
                .put("templateID", template()).put("mediaId", media.json().getLong("mediaId")).put("resourceIDs", new JSONArray().put(resourceID))
                .put("remoteOfficeId", 1).put("taskSettings", new JSONObject().put("broadcastType", 1).put("waitTime", 0).put("bandwidth", 1000)));
        assertEquals(200, task.status, task.body);
        Reply started = OSDHost.api("PUT", "tasks/" + task.json().getLong("taskID") + "/start", null, null);
        assertEquals(200, started.status, started.body);
        // With no MAC address to look up by, the deployment is found through its row linking it to
        // the created resource.
        Criteria byResource = new Criteria(Column.getColumn("DeploymentToResourceRel", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        Long deploymentID = OSDHost.await(() -> (Long) SyMUtil.getPersistence().get("DeploymentToResourceRel", byResource)
                .getFirstValue("DeploymentToResourceRel", "DEPLOYMENT_ID"));

        // A force stop must still succeed for this deployment even though it has no MAC address.
        Reply stopped = api("PUT", deploymentID + "/forcestop");
        assertEquals(200, stopped.status, stopped.body);
        assertTrue(stopped.json().getBoolean("isDeploymentStopped"));
    }
}
