/*
 * Drives a deployment through the reports a deployment agent posts to /osd/deployment, and reads
 * the outcome back through the deployments status API or the database. template builds one
 * deployment template over a completed image and caches its id for the whole run. status builds
 * the ImageStatus report, whose TIMESTAMP is the key that deploymentID later looks up in
 * DeploymentDetails. Each test uses its own System.nanoTime() timestamp and MAC address, so the
 * tests do not see each other's deployments. Reports are queued on the server, so every check
 * waits through await.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 22: the deployment agent reports a deployment's progress to /osd/deployment (queues osd-progress-queue, osd-agent-install-queue). */
class OSDDeploymentServletJobTest {

    /**
     * Null until the first call of template. That method is synchronized, so tests running at the
     * same time build the template only once.
     */
    private static Long templateID;

    /** A template (REST) over a completed offline image, made once per run. */
    static synchronized long template() throws Exception {
        if (templateID == null) {
            // The base image comes from the image creation tests' helper, which takes it through
            // start and completion before returning its id.
            long imageID = OSDImageCreationServletJobTest.createdImage("DeployJobBase", "PC-DEP0");
            JSONArray partitions = OSDHost.api("GET", "images/" + imageID + "/partitions", null, null).array();
            // Takes the first two partitions the image lists, and the completed image has exactly
            // two, one each for C and D. The start test below expects one progress entry for each
            // of them.
            JSONObject template = new JSONObject().put("templateName", "DeployJobTemplate").put("imageID", imageID).put("partitions", new JSONArray()
                    .put(new JSONObject().put("partitionID", partitions.getJSONObject(0).getLong("partitionID")))
                    .put(new JSONObject().put("partitionID", partitions.getJSONObject(1).getLong("partitionID"))));
            templateID = OSDHost.api("POST", "templates", "application/deploymentTemplateDetails.v1+json", template).json().getLong("templateID");
        }
        return templateID;
    }

    /**
     * Wraps the shared disk properties under key "0" and adds the hardware fields a deployment
     * report carries. OSDImageCreationServletJobTest.disk() builds a new object on every call, so
     * these additions never reach other reports.
     */
    static JSONArray disk() {
        return new JSONArray().put(new JSONObject().put("0", OSDImageCreationServletJobTest.disk().put("HARD_DISK_TYPE", 1)
                .put("RAM_SIZE", 8589934592L).put("SERIAL_NUMBER", "SN-0042").put("PROCESSOR_ARCHITECTURE", 9)));
    }

    /**
     * The first test sends STATUS 1 to start a deployment and STATUS 2 to complete it. CLIENT_ID
     * reuses the timestamp, so each deployment also gets its own client id. CODE is 5 here, while
     * the image creation reports use 4.
     */
    static JSONObject status(int status, String mac, long timestamp) throws Exception {
        return new JSONObject().put("ImageStatus", new JSONObject().put("CODE", 5).put("STATUS", status).put("TEMPLATE_ID", template())
                .put("MAC_ADDRESS", mac).put("TIMESTAMP", timestamp).put("BOOT_ENVIRONMENT", 1).put("DEPLOYMENT_METHOD", 1).put("CLIENT_ID", timestamp)
                .put("MANUFACTURER_NAME", "Acme").put("MODEL_NAME", "A200").put("USER_NAME", "admin").put("BRANCH_OFFICE_ID", 1)
                .put("AVG_SPEED", 500).put("DISK_PROPERTIES", disk()));
    }

    /** The deployment the reports of this TIMESTAMP made (no API lists deployments by agent timestamp). */
    static Long deploymentID(long timestamp) throws Exception {
        // Reads the database directly, and await retries this lookup until the start report has
        // created the row for this timestamp.
        return (Long) SyMUtil.getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "TIMESTAMP"), timestamp, 0))
                .getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
    }

    static JSONObject deploymentStatus(long deploymentID) throws Exception {
        return OSDHost.api("GET", "deployments/" + deploymentID + "/status", null, null).json();
    }

    @Test
    void agentReportsCarryADeploymentFromStartThroughProgressToPostDeployment() throws Exception {
        // nanoTime gives a timestamp no other deployment in the run shares, so the lookup by
        // timestamp finds only this test's deployment.
        long timestamp = System.nanoTime();
        String mac = "00:50:56:BB:00:22";
        post("/osd/deployment", status(1, mac, timestamp));
        long deploymentID = await(() -> deploymentID(timestamp));
        JSONObject started = deploymentStatus(deploymentID);
        assertEquals(2, started.getInt("deploymentStatus"));
        assertEquals("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", started.getString("deploymentRemarks"));
        assertEquals(2, started.getJSONArray("partitionsProgress").length()); // one for each template partition

        post("/osd/deployment", new JSONObject().put("InProgress", new JSONObject().put("CODE", 5).put("MAC_ADDRESS", mac).put("TIMESTAMP", timestamp)
                .put("IMAGE_SIZE", 50000).put("COMPLETED_SIZE", 20000).put("COMPLETED_PERCENT", 40.0).put("ESTIMATED_TIME", "60").put("SPEED", "300")
                .put("IS_MANUAL_COMPUTER_NAME_ASSIGNED", 0).put("PARTITION_COMPLETION", new JSONArray())));
        // Waiting until completedSize reaches the 20000 that was sent proves the InProgress report
        // was applied before its other fields are checked.
        JSONObject overall = await(() -> {
            JSONObject o = deploymentStatus(deploymentID).getJSONObject("overallProgress");
            return o.getLong("completedSize") == 20000 ? o : null;
        });
        // The percent and total are stored as sent (40.0 of 50000), not worked out again from the
        // completed size.
        assertEquals(40.0, overall.getDouble("completedPercent"));
        assertEquals(50000, overall.getLong("totalSize"));

        post("/osd/deployment", status(2, mac, timestamp));
        // -2 is the state the completion report leads to. The status is fetched a second time so
        // the returned object is a full reply, and the test checks that it shows 100 percent.
        JSONObject completed = await(() -> deploymentStatus(deploymentID).getInt("deploymentStatus") == -2 ? deploymentStatus(deploymentID) : null);
        assertNotNull(completed);
        assertEquals(100.0, completed.getJSONObject("overallProgress").getDouble("completedPercent"));

        // A post-deployment task report for group 0. The test expects it to appear under the
        // group-zero task details as the disk adjustment status.
        post("/osd/deployment", new JSONObject().put("PatcherStatus", new JSONObject().put("TASK_ID", 14).put("TASK_STATUS", 4).put("GROUP_ID", 0)
                .put("MESSAGE", "done").put("SYSTEM_ERROR_CODE", 0).put("INTERNAL_ERROR_CODE", 0).put("MAC_ADDRESS", mac).put("TIMESTAMP", timestamp)
                .put("START_TIME", 1000).put("END_TIME", 61000)));
        // Polls until the disk adjustment status has become 1, then checks its remarks.
        JSONObject diskAdjustment = await(() -> {
            JSONObject d = deploymentStatus(deploymentID).getJSONObject("postDeploymentProgress").getJSONObject("groupZeroStatus")
                    .getJSONObject("groupTaskStatusDetails").getJSONObject("diskAdjustmentStatus");
            return d.getInt("status") == 1 ? d : null;
        });
        assertEquals("osd.common.COMPLETED", diskAdjustment.getString("remarks"));
        assertEquals(6, deploymentStatus(deploymentID).getInt("deploymentStatus")); // post-deployment in progress
    }

    @Test
    void anErrorReportFailsTheRunningDeployment() throws Exception {
        long timestamp = System.nanoTime();
        String mac = "00:50:56:BB:00:23";
        post("/osd/deployment", status(1, mac, timestamp));
        long deploymentID = await(() -> deploymentID(timestamp));
        // The error report finds the deployment by MAC address and timestamp; OSD_RESOURCE_ID is
        // -1.
        post("/osd/deployment", new JSONObject().put("Error", new JSONObject().put("CODE", 5).put("OSD_RESOURCE_ID", -1).put("BRANCH_OFFICE_ID", 1)
                .put("MAC_ADDRESS", mac).put("TIMESTAMP", timestamp).put("ERROR_MESSAGE", "Share not reachable").put("SYSTEM_ERROR_CODE", 1231)
                .put("INTERNAL_ERROR_CODE", 0).put("SYSTEM_MODULE", 1).put("SYSTEM_LINE_NUM", 10).put("INTERNAL_MODULE", 2).put("INTERNAL_LINE_NUM", 20)
                .put("FILE_ACCESS_TYPE", 1).put("REQ_TYPE", 1).put("MANUFACTURER_NAME", "Acme").put("MODEL_NAME", "A200").put("DISK_PROPERTIES", disk())));
        // Status 0 is the failed state; the error message becomes the deployment's remarks.
        JSONObject failed = await(() -> deploymentStatus(deploymentID).getInt("deploymentStatus") == 0 ? deploymentStatus(deploymentID) : null);
        assertNotNull(failed);
        assertEquals("Share not reachable", failed.getString("deploymentRemarks"));
        assertTrue(failed.getBoolean("isNetworkError")); // system error 1231 is a network error
    }

    @Test
    void theLicenceCheckOfANewMachineStopsAtTheRefusingLicenceServer() throws Exception {
        String mac = "00:50:56:BB:00:24";
        // A licence check for a machine with a client id and MAC address not used elsewhere in
        // these tests.
        post("/osd/deployment", new JSONObject().put("LicenseValidation", new JSONObject().put("CLIENT_ID", 424242).put("TEMPLATE_ID", template())
                .put("MAC_ADDRESS", mac)));
        // the same queue then registers a computer: once it is listed, the licence request has been handled
        post("/osd/deployment", OSDImageCreationServletJobTest.computerDetails("PC-DEP24"));
        assertTrue(await(() -> OSDHost.api("GET", "resources", null, null).body.contains("PC-DEP24")));
        // No row for this MAC address in DeployedMACAddresses means the refused licence check did
        // not record the machine as deployed.
        assertTrue(SyMUtil.getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), mac, 0)).isEmpty());
    }
}
