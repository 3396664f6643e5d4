/*
 * Starts agent distribution through the host endpoint for two image resources created over REST,
 * then checks the task record the call returns. distribute builds the host's request around a task
 * id and a device list, using the host's credential, branch office 1 and a loopback primary IP. A
 * second call with an empty list, under another task id, returns an empty object.
 */
package com.me.osd.server.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.deployment.api.v1.controller.SDTaskControllerJobTest;
import com.me.osd.test.OSDHost;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Agent distribution, started by the host (/emsapi/host/agentDistribution); the scheduler runs one install task per computer. */
class OSDAgentDistributorJobTest {

    private static JSONObject distribute(long taskID, JSONArray devices) throws Exception {
        JSONObject request = new JSONObject().put("devices", devices).put("taskID", taskID).put("credentialID", OSDHost.credential())
                .put("userName", "admin").put("BRANCH_OFFICE_ID", 1).put("primaryIP", "127.0.0.1").put("secondaryIP", "").put("fqdn", "");
        return OSDHost.call("POST", "/emsapi/host/agentDistribution", "application/json", request.toString()).json();
    }

    @Test
    void distributionMarksItsTaskRunningAndSkipsAnEmptyComputerList() throws Exception {
        JSONArray devices = new JSONArray();
        for (String computer : new String[] {"AG1-", "AG2-"}) {
            // Computer names end in the shared run tag so repeated runs register new resources.
            JSONObject resource = new JSONObject().put("computerName", computer + SDTaskControllerJobTest.RUN).put("domainName", "WORKGROUP")
                    .put("remoteOfficeID", 1).put("resourceType", "image");
            OSDHost.credential();
            devices.put(OSDHost.api("POST", "resources", "application/resourceDetails.v1+json", resource).json().getLong("resourceID"));
        }
        // The task id is 700000 plus nanoTime modulo 100000, a fresh id for each run.
        long taskID = 700000 + System.nanoTime() % 100000;
        // Read before the call, so a STARTTIME set while the call runs is at least this value.
        long before = System.currentTimeMillis();
        JSONObject task = distribute(taskID, devices);
        assertEquals(taskID, task.getLong("TASK_ID"));
        assertEquals("RUNNING", task.getString("STATUS"));
        assertTrue(task.getLong("STARTTIME") >= before);
        // The next task id keeps the empty-list call separate from the running task.
        assertEquals(0, distribute(taskID + 1, new JSONArray()).length());
    }
}
