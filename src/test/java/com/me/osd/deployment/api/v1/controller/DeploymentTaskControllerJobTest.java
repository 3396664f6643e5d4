/*
 * Drives the deployment task REST endpoints end to end through OSDHost: each test makes tasks and
 * then checks the replies, the stored details and the error codes. A task is made in two steps.
 * draft posts an uncommitted task, and commit puts the name, template, auth code and settings onto
 * it; task chains both with settings that pass. Every task uses one template, created on first use
 * by template and kept in templateID for the rest of the run. Task names carry a JobE prefix, and
 * tasks, templates and targets that do not exist are addressed as 987654.
 */
package com.me.osd.deployment.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.osd.customizedeployment.api.v1.controller.DeploymentTemplateControllerJobTest;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DeploymentTaskControllerJobTest {

    /**
     * Media type of the task details body sent by both draft and commit.
     */
    private static final String TASK = "application/deploymentTaskDetails.v1+json";
    /**
     * Zero until template first runs; after that it holds the shared template's ID for every test
     * in the class.
     */
    private static long templateID;

    /**
     * Synchronized so that tests run in parallel still create one template between them. It is
     * built with the partitions given by DeploymentTemplateControllerJobTest.partitions(0, 1).
     */
    private static synchronized long template() throws Exception {
        if (templateID == 0) {
            templateID = DeploymentTemplateControllerJobTest.template("JobE TaskTemplate",
                    new JSONObject().put("partitions", DeploymentTemplateControllerJobTest.partitions(0, 1)));
        }
        return templateID;
    }

    /**
     * Posts a task of the given type, asserts a 200 reply that is still uncommitted, and returns
     * the new taskID for commit to finish.
     */
    private static long draft(String name, String type) throws Exception {
        Reply created = OSDHost.api("POST", "tasks?taskType=" + type, TASK, new JSONObject().put("taskName", name)
                .put("templateID", template()).put("taskDescription", name + " description"));
        assertEquals(200, created.status, created.body);
        assertFalse(created.json().getBoolean("isTaskCommitted"));
        return created.json().getLong("taskID");
    }

    /**
     * Puts the full task onto an existing draft and returns the reply without checking it, so that
     * tests can assert either success or an error code. The query's taskType must match the one
     * the draft was made with.
     */
    private static Reply commit(long taskID, String name, String type, String authCode, int broadcast, int wait, long bandwidth) throws Exception {
        return OSDHost.api("PUT", "tasks/" + taskID + "?taskType=" + type, TASK, new JSONObject().put("taskName", name).put("templateID", template())
                .put("authCode", authCode).put("taskSettings", new JSONObject().put("broadcastType", broadcast).put("waitTime", wait).put("bandwidth", bandwidth)));
    }

    /**
     * Settings that pass: broadcast type 1, the caller's wait time, bandwidth 1000000 and a fresh
     * auth code. Live tasks are given a wait of 0 by their callers.
     */
    private static long task(String name, String type, int wait) throws Exception {
        long taskID = draft(name, type);
        Reply committed = commit(taskID, name, type, authCode(), 1, wait, 1000000);
        assertEquals(200, committed.status, committed.body);
        return taskID;
    }

    /**
     * Each call asks the server for a new code; the reply status is not checked.
     */
    private static String authCode() throws Exception {
        return OSDHost.api("GET", "tasks/authCode", null, null).json().getString("authCode");
    }

    /**
     * Fails the test with the reply body when the status is not 200.
     */
    private static JSONObject get(String path) throws Exception {
        Reply reply = OSDHost.api("GET", path, null, null);
        assertEquals(200, reply.status, reply.body);
        return reply.json();
    }

    /**
     * Sends a PUT with no body, for the start, pause, resume, stop, endTimer and migrate actions.
     */
    private static Reply put(String path) throws Exception {
        return OSDHost.api("PUT", path, null, null);
    }

    /**
     * Falls back to the whole body when the reply has no errorCode, so a failed assertion shows
     * what came back instead.
     */
    private static String error(Reply reply) {
        return reply.json().optString("errorCode", reply.body);
    }

    @Test
    void draftTasksAreCommittedWithTheirSettingsAndAuthCode() throws Exception {
        // The number after "DeploymentTask" in the default name. If defaultTask gives
        // DeploymentTask7, then next is 7 and the liveTask query must give DeploymentTask8, so
        // each request moves the counter on, whatever the task type.
        int next = Integer.parseInt(get("tasks/defaultName?taskType=defaultTask").getString("defaultTaskName").substring("DeploymentTask".length()));
        assertEquals("DeploymentTask" + (next + 1), get("tasks/defaultName?taskType=liveTask").getString("defaultTaskName"));
        long taskID = draft("JobE Default", "defaultTask");
        // A draft is stored with status 0.
        assertEquals(0, get("tasks/" + taskID).getInt("status"));
        // The lower-case name still finds the draft, so the name match ignores case, and it
        // reports the uncommitted task's ID.
        JSONObject name = get("tasks/checkName?taskName=jobe%20default");
        assertTrue(name.getBoolean("isNonCommittedTaskAvailable"));
        assertEquals(taskID, name.getLong("taskID"));
        String code = authCode();
        // Settings other than those of task: broadcast type 2, wait 15 and bandwidth 5000, so that
        // the read-back below proves they were stored.
        Reply committed = commit(taskID, "JobE Default", "defaultTask", code, 2, 15, 5000);
        assertTrue(committed.json().getBoolean("isTaskCommitted"), committed.body);

        JSONObject details = get("tasks/" + taskID);
        assertEquals(code, details.getString("authCode"));
        assertEquals(code, get("tasks/" + taskID + "/authCode").getString("authCode"));
        assertEquals(2, details.getJSONObject("taskSettings").getInt("broadcastType"));
        assertEquals(15, details.getJSONObject("taskSettings").getInt("waitTime"));
        assertEquals(5000, details.getJSONObject("taskSettings").getLong("bandwidth"));
        assertFalse(details.getBoolean("isAlwaysActive"));
        assertFalse(get("tasks/checkName?taskName=JobE%20Default").getBoolean("isTaskNameAvailable"));
        assertTrue(get("tasks/status?taskType=defaultTask").getBoolean("isTaskCreated"));

        // A committed live task is stored always active, with status 2 straight away and wait time
        // 0.
        JSONObject live = get("tasks/" + task("JobE Live", "liveTask", 0));
        assertTrue(live.getBoolean("isAlwaysActive"));
        assertEquals(2, live.getInt("status"));
        assertEquals(0, live.getJSONObject("taskSettings").getInt("waitTime"));
        JSONArray broadcastTypes = OSDHost.api("GET", "tasks/broadcastTypes", null, null).array();
        assertEquals(2, broadcastTypes.getJSONObject(1).getInt("broadcastType"));
    }

    @Test
    void taskSettingsAndNamesAreChecked() throws Exception {
        // A committed task whose name and auth code are reused below to provoke duplicate errors.
        long taken = task("JobE Taken", "defaultTask", 10);
        long liveDraft = draft("JobE LiveDraft", "liveTask");
        long taskID = draft("JobE Checked", "defaultTask");
        // The same name in capitals is refused as taken, which shows the name check ignores case.
        assertEquals("OSDTASK0011", error(OSDHost.api("POST", "tasks?taskType=defaultTask", TASK,
                new JSONObject().put("taskName", "JOBE TAKEN").put("templateID", template()).put("taskDescription", ""))));
        assertEquals("OSDTEMPLATE0001", error(OSDHost.api("POST", "tasks?taskType=defaultTask", TASK,
                new JSONObject().put("taskName", "JobE NoTemplate").put("templateID", 987654).put("taskDescription", ""))));
        assertEquals("GENERIC0003", error(OSDHost.api("GET", "tasks/checkName?taskName=", null, null)));
        // A live task with broadcast type 2 is refused.
        assertEquals("OSDTASK0020", error(commit(liveDraft, "JobE LiveDraft", "liveTask", authCode(), 2, 0, 1000)));
        // Bounds of the settings: wait 61 with broadcast 2, waits 721 and 9 with broadcast 1,
        // bandwidth 0 and bandwidth 250000001 each fail with their own code, while wait 10 with
        // bandwidth 1000 is used as the passing case.
        assertEquals("OSDTASK0016", error(commit(taskID, "JobE Checked", "defaultTask", authCode(), 2, 61, 1000)));
        assertEquals("OSDTASK0017", error(commit(taskID, "JobE Checked", "defaultTask", authCode(), 1, 721, 1000)));
        assertEquals("OSDTASK0018", error(commit(taskID, "JobE Checked", "defaultTask", authCode(), 1, 9, 1000)));
        assertEquals("OSDTASK0019", error(commit(taskID, "JobE Checked", "defaultTask", authCode(), 1, 10, 0)));
        assertEquals("OSDTASK0012", error(commit(taskID, "JobE Checked", "defaultTask", authCode(), 1, 10, 250000001)));
        // A malformed code and a code that another task already holds are both answered
        // OSDTASK0014.
        assertEquals("OSDTASK0014", error(commit(taskID, "JobE Checked", "defaultTask", "12", 1, 10, 1000)));
        assertEquals("OSDTASK0014", error(commit(taskID, "JobE Checked", "defaultTask", get("tasks/" + taken + "/authCode").getString("authCode"), 1, 10, 1000)));
        assertEquals("OSDTASK0001", error(commit(987654, "JobE Checked", "defaultTask", authCode(), 1, 10, 1000)));
        // None of the failed commits changed the draft, which still has status 0.
        assertEquals(0, get("tasks/" + taskID).getInt("status"));
    }

    @Test
    void taskIsStartedPausedResumedStoppedAndDeleted() throws Exception {
        long taskID = task("JobE Run", "defaultTask", 10);
        // The timer cannot be ended before the task has started.
        assertEquals("OSDTASK0004", error(put("tasks/" + taskID + "/endTimer")));
        assertTrue(put("tasks/" + taskID + "/start").json().getBoolean("isTaskStarted"));
        // Start replies before the task is running, so the status is polled until it is.
        assertTrue(OSDHost.await(() -> get("tasks/" + taskID + "/status").getBoolean("isTaskRunning")));
        assertEquals(2, get("tasks/" + taskID).getInt("status"));
        // A running task can neither be started again nor deleted.
        assertEquals("OSDTASK0002", error(put("tasks/" + taskID + "/start")));
        assertEquals("OSDTASK0002", error(OSDHost.api("DELETE", "tasks/" + taskID, null, null)));
        // Pause needs timeLeft; 60000 ms is then shown as the remaining wait "00:01:00".
        assertEquals("GENERIC0003", error(put("tasks/" + taskID + "/pause")));
        assertTrue(put("tasks/" + taskID + "/pause?timeLeft=60000").json().getBoolean("isTaskPaused"));
        JSONObject paused = get("tasks/" + taskID + "/status");
        assertTrue(paused.getBoolean("isTaskPaused"));
        assertEquals("00:01:00", paused.getString("waitTime"));
        assertTrue(put("tasks/" + taskID + "/resume?timeLeft=60000").json().getBoolean("isTaskResumed"));
        // A second resume is refused because the task is no longer paused.
        assertEquals("OSDTASK0006", error(put("tasks/" + taskID + "/resume?timeLeft=60000")));
        assertTrue(put("tasks/" + taskID + "/endTimer").json().getBoolean("isTimerEnded"));
        assertEquals("osd.task.target.TASK_RUNNING", get("tasks/" + taskID).getString("remarks"));
        // Stop leaves the task in status 4 with the STOPPED remark.
        assertTrue(put("tasks/" + taskID + "/stop").json().getBoolean("isTaskStopped"));
        JSONObject stopped = get("tasks/" + taskID);
        assertEquals(4, stopped.getInt("status"));
        assertEquals("osd.task.STOPPED", stopped.getString("remarks"));
        assertEquals("OSDTASK0001", error(put("tasks/987654/start")));

        long other = task("JobE RunOther", "defaultTask", 10);
        // Bulk delete takes a JSON list of IDs; a stopped task and a committed, never-started one
        // are both accepted.
        Reply deleted = OSDHost.api("DELETE", "tasks", "application/deploymentTaskIDs.v1+json", new JSONObject().put("taskIDs", new JSONArray().put(taskID).put(other)));
        assertTrue(deleted.json().getBoolean("isTaskDeleted"), deleted.body);
        assertEquals("OSDTASK0001", error(OSDHost.api("GET", "tasks/" + other, null, null)));
        // Deleting the task frees its name.
        assertTrue(get("tasks/checkName?taskName=JobE%20Run").getBoolean("isTaskNameAvailable"));
    }

    @Test
    void targetsAreCheckedAndStopAtTheLicenceCheck() throws Exception {
        // A scheduled task and a live task, so that target rules can be checked for both types.
        long taskID = task("JobE Targets", "defaultTask", 10);
        long liveID = task("JobE LiveTargets", "liveTask", 0);
        String targets = "application/deploymentTaskTargetDetails.v1+json";
        // The two targets give their MACs in dash and colon forms, and only the second has an IP
        // address and subnet mask.
        JSONArray two = new JSONArray().put(new JSONObject().put("macAddress", "aa-bb-cc-0e-00-01"))
                .put(new JSONObject().put("macAddress", "AA:BB:CC:0E:00:02").put("ipAddress", "10.0.0.2").put("subnetMask", "255.255.255.0"));
        // A live task takes no targets.
        assertEquals("OSDTASK0010", error(OSDHost.api("PUT", "tasks/" + liveID + "/targets", targets, two)));
        // Valid targets on a scheduled task get as far as OSDCOMMON0023, the licence check, and go
        // no further.
        assertEquals("OSDCOMMON0023", error(OSDHost.api("PUT", "tasks/" + taskID + "/targets", targets, two)));
        // A malformed MAC and an IP octet of 300 are each refused with their own code before that
        // check.
        assertEquals("OSDCOMMON0006", error(OSDHost.api("PUT", "tasks/" + taskID + "/targets", targets, new JSONArray().put(new JSONObject().put("macAddress", "zz")))));
        assertEquals("OSDCOMMON0013", error(OSDHost.api("PUT", "tasks/" + taskID + "/targets", targets,
                new JSONArray().put(new JSONObject().put("macAddress", "AA:BB:CC:0E:00:03").put("ipAddress", "10.0.0.300").put("subnetMask", "255.0.0.0")))));
        // A CSV whose header lacks the expected columns is refused as a whole.
        assertEquals("OSDTASK0009", error(importCSV(taskID, "MAC,IP\nAA:BB:CC:0E:00:04,\n")));
        // With the right header, the one valid row and the malformed one are both counted as
        // failed and none as added; nothing is stored, and no failed targets are kept to list
        // later.
        JSONObject imported = importCSV(taskID, "MAC_ADDRESS,IP_ADDRESS,SUBNET_MASK,DESCRIPTION\nAA:BB:CC:0E:00:05,,,lab\nnot-a-mac,,,x\n").json();
        assertEquals(0, imported.getInt("addedTargetsCount"));
        assertEquals(2, imported.getInt("failedTargetsCount"));
        assertFalse(get("tasks/" + taskID).has("taskTargets"));
        assertEquals(0, get("tasks/" + taskID + "/targets").getJSONArray("failedTaskTargets").length());
        // Removing a target that does not exist is refused alike by ID and in bulk.
        assertEquals("OSDTASK0015", error(OSDHost.api("DELETE", "tasks/" + taskID + "/targets/987654", null, null)));
        assertEquals("OSDTASK0015", error(OSDHost.api("DELETE", "tasks/" + taskID + "/targets", "application/deploymentTaskTargetIDs.v1+json",
                new JSONObject().put("targetIDs", new JSONArray().put(987654)))));
    }

    /**
     * Builds the multipart form by hand: one part named taskTargetsCSVFile, CRLF line ends as
     * multipart needs, and the boundary jobE, which must match the one in the content type.
     * OSDHost.call is given the full path because the body is not JSON.
     */
    private static Reply importCSV(long taskID, String csv) throws Exception {
        String body = "--jobE\r\nContent-Disposition: form-data; name=\"taskTargetsCSVFile\"; filename=\"targets.csv\"\r\n"
                + "Content-Type: text/csv\r\n\r\n" + csv + "\r\n--jobE--\r\n";
        return OSDHost.call("PUT", "/emsapi/osdeployer/tasks/" + taskID + "/targets/import", "multipart/form-data; boundary=jobE", body);
    }

    @Test
    void scheduledTaskIsMovedToALiveTaskOrCopiedIntoOne() throws Exception {
        // migrate with retainTask=true leaves the task scheduled and makes an always-active copy
        // named after it with a suffix. The copy's bandwidth is 64000000, not the source's
        // 1000000.
        long taskID = task("JobEMove", "defaultTask", 10);
        JSONObject copied = put("tasks/" + taskID + "/migrate?retainTask=true").json();
        long copyID = copied.getLong("taskID");
        JSONObject copy = get("tasks/" + copyID);
        assertTrue(copy.getString("taskName").startsWith("JobEMove_"), copy.toString());
        assertTrue(copy.getBoolean("isAlwaysActive"));
        assertEquals(64000000, copy.getJSONObject("taskSettings").getLong("bandwidth"));
        assertFalse(get("tasks/" + taskID).getBoolean("isAlwaysActive"));

        // With retainTask=false the task itself becomes always active under its own ID and keeps
        // broadcast type 1. Moving it once more is answered OSDTASK0001.
        assertEquals(taskID, put("tasks/" + taskID + "/migrate?retainTask=false").json().getLong("taskID"));
        JSONObject moved = get("tasks/" + taskID);
        assertTrue(moved.getBoolean("isAlwaysActive"));
        assertEquals(1, moved.getJSONObject("taskSettings").getInt("broadcastType"));
        assertEquals("OSDTASK0001", error(put("tasks/" + taskID + "/migrate?retainTask=false")));
    }

    @Test
    void copiesOfATaskWithAnUnderscoreInItsNameAreNumberedInTurn() throws Exception {
        // An underscore in the name does not stop the numbering: the first copy is JobE_Lab_1 and
        // the second JobE_Lab_2.
        long taskID = task("JobE_Lab", "defaultTask", 10);
        JSONObject first = get("tasks/" + put("tasks/" + taskID + "/migrate?retainTask=true").json().getLong("taskID"));
        assertEquals("JobE_Lab_1", first.getString("taskName"));
        JSONObject second = get("tasks/" + put("tasks/" + taskID + "/migrate?retainTask=true").json().getLong("taskID"));
        assertEquals("JobE_Lab_2", second.getString("taskName"));
    }
}
