package com.me.osd.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.customizedeployment.api.v1.controller.DeploymentTemplateControllerJobTest;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import com.me.osd.webclient.servlet.OSDImageCreationServletJobTest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Each scheduled task runs when its schedule fires through the host's scheduler. */
class SchedulerJobTest {

    private static final String TASK_TYPE = "application/deploymentTaskDetails.v1+json";
    /**
     * 20 minutes (1,200,000 ms) before the class loads. Tests later in the run only make it older,
     * which keeps it past 15 minutes.
     */
    private static final long STALE = System.currentTimeMillis() - 20 * 60 * 1000L;

    /** A task scheduled once through REST is started by OSDDeploymentTask when the schedule fires. */
    @Test
    void deploymentTaskStartsWhenItsScheduleFires() throws Exception {
        OSDHost.start();
        String name = "sched" + System.nanoTime();
        long templateID = DeploymentTemplateControllerJobTest.template(name, new JSONObject().put("partitions", DeploymentTemplateControllerJobTest.partitions(0)));
        Reply created = OSDHost.api("POST", "tasks?taskType=defaultTask", TASK_TYPE,
                new JSONObject().put("taskName", name).put("templateID", templateID).put("taskDescription", "scheduled"));
        assertEquals(200, created.status, created.body);
        Long taskID = created.json().getLong("taskID");
        String authCode = OSDHost.api("GET", "tasks/authCode", null, null).json().getString("authCode");
        // The start time is 1.5 s ahead, well inside the 30 s that waitForRow allows for the
        // schedule to fire.
        JSONObject schedule = new JSONObject().put("scheduleType", "Once").put("startTime", System.currentTimeMillis() + 1500);
        Reply committed = OSDHost.api("PUT", "tasks/" + taskID + "?taskType=defaultTask", TASK_TYPE, new JSONObject().put("taskName", name)
                .put("templateID", templateID).put("authCode", authCode).put("taskSettings", new JSONObject()
                        .put("broadcastType", 1).put("bandwidth", 1000000).put("waitTime", 10).put("scheduleDetails", schedule)));
        assertEquals(200, committed.status, committed.body);
        // The "Once" schedule is stored as type 1.
        assertEquals(1, firstRow("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", taskID).get("SCHEDULE_TYPE"));

        Row status = waitForRow("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID", taskID, "TASK_STATUS", 2);
        assertEquals("osd.task.common.CONNECTING_DEVICES", status.get("TASK_REMARKS"));
        assertEquals("admin", status.get("TASK_INITIATED_BY"));
    }

    /** The hourly image status validation fails an image creation that stopped reporting. */
    @Test
    void imageStatusValidationFailsAnImageLeftInProgress() throws Exception {
        OSDHost.start();
        String name = "imgval" + System.nanoTime();
        long imageID = stalledImage(name);

        runSchedule("OSDImageStatusValidation");

        Row image = waitForRow("ImageDetails", "IMAGE_ID", imageID, "IMAGE_STATUS", 0);
        assertEquals("osd.imgLib.imaging.IMAGE_NOT_STARTED_REMARKS_LONG [" + name + "]", image.get("REMARKS"));
    }

    /**
     * The event timeout task for image creations (action 1) fails the images of its list that
     * stopped reporting and leaves those still reporting.
     */
    @Test
    void eventTimeoutTaskFailsOnlyTheStalledImagesOfItsList() throws Exception {
        OSDHost.start();
        String name = "timeout" + System.nanoTime();
        long stalled = stalledImage(name + "a");
        long reporting = startedImage(name + "b");

        Map<String, Object> taskInfo = new HashMap<>();
        // The name starts with the action number. The test's suffix keeps it apart from other
        // runs' tasks.
        taskInfo.put("taskName", "OSDEventTimeoutTask_1_" + name);
        taskInfo.put("schedulerTime", System.currentTimeMillis());
        Properties props = new Properties();
        // The image ids go as JSON text in the task property, stalled one first.
        props.setProperty("task", new JSONObject().put("id", new long[] {stalled, reporting}).toString());
        props.setProperty("action", "1");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.me.osd.server.scheduler.OSDEventTimeoutTask", taskInfo, props);

        waitForRow("ImageDetails", "IMAGE_ID", stalled, "IMAGE_STATUS", 0);
        // Checked only after the stalled image has failed, so the task has already gone through
        // the list.
        assertEquals(2, firstRow("ImageDetails", "IMAGE_ID", reporting).get("IMAGE_STATUS"));
    }

    /** The agent installation schedule takes up a profile backup waiting for its agent; the computer is busy imaging, so the backup fails. */
    @Test
    void agentInstallationFailsABackupWaitingOnAComputerThatIsImaging() throws Exception {
        OSDHost.start();
        String name = "usmt" + System.nanoTime();
        // the backup is asked for first: a computer that is imaging takes none
        OSDImageCreationServletJobTest.post("/osd/agentinstall", OSDImageCreationServletJobTest.computerDetails(name));
        // The resource row appears only after the agent report is handled, so its id is awaited.
        Object resourceID = OSDHost.await(() -> firstRow("OSDResource", "COMPUTER_NAME", name)).get("OSD_RESOURCE_ID");
        Reply backup = OSDHost.api("POST", "resources/backupUsers", "application/backupResourceDetails.v1+json", new JSONObject()
                .put("resourceIDs", new JSONArray().put(resourceID)).put("repositoryID", OSDImageCreationServletJobTest.imageRepository(name + "B"))
                .put("backupUserType", 1));
        assertEquals(200, backup.status, backup.body);
        long backupID = backup.json().getJSONArray("backupIDs").getLong(0);
        // Imaging starts only after the backup has been taken, as the comment above requires.
        startedImage(name);
        // A backup waits for its agent (14) only where the WinPE 10 tool with USMT is installed,
        // which the native stand-in never reports; here it waits for that tool (10) instead.
        set("USMTBackupDetails", "USMT_BACKUP_ID", backupID, "USMT_BACKUP_STATUS", 14);

        runSchedule("OSDAgentInstallation");

        Row failed = waitForRow("USMTBackupDetails", "USMT_BACKUP_ID", backupID, "USMT_BACKUP_STATUS", 0);
        assertEquals("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS", failed.get("REMARKS"));
        assertEquals(Boolean.FALSE, failed.get("IS_USMT_FILE_AVAILABLE"));
    }

    /**
     * The daily driver collection rescans the driver repositories; reading INF files needs the
     * Windows parser, which this machine lacks, so the scan ends failed with its reason.
     */
    @Test
    void driverCollectionRescansTheDriverRepositories() throws Exception {
        OSDHost.start();
        String name = "drv" + System.nanoTime();
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        Reply added = OSDHost.api("POST", "repositories/manualDriver", "application/repositoryDetails.v1+json", new JSONObject().put("repositoryName", name)
                .put("repositoryPath", "\\\\localhost\\" + name).put("credentialID", OSDHost.credential()).put("remoteOfficeID", 1).put("migrateDrivers", false));
        assertEquals(200, added.status, added.body);
        long repositoryID = added.json().getLong("repositoryID");
        // adding the repository scans it once
        Object firstScan = waitForRow("ShareRepository", "SHARE_REPOSITORY_ID", repositoryID, "SCAN_STATUS", 0).get("LAST_SCANNED_TIME");
        // Scan times are in milliseconds, so the pause lets the rescan's time be strictly later
        // than the first scan's.
        Thread.sleep(5);

        runSchedule("OSDDriverCollection");

        Row repository = OSDHost.await(() -> {
            Row row = firstRow("ShareRepository", "SHARE_REPOSITORY_ID", repositoryID);
            // Both the later time and status 0 are needed. The first scan's row already has status
            // 0.
            return (Long) row.get("LAST_SCANNED_TIME") > (Long) firstScan && row.get("SCAN_STATUS").equals(0) ? row : null;
        });
        assertTrue(repository.get("REMARKS").toString().contains("(error 50)"), repository.get("REMARKS").toString());
    }

    /** Runs the class the settings name for the schedule, now, as the scheduler does when it fires. */
    private static void runSchedule(String scheduleName) {
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("taskName", scheduleName);
        // With no class given, the scheduler takes the class named for the schedule in the
        // settings and runs it on osdPool.
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(null, taskInfo, new Properties(), "osdPool");
    }

    private static Row waitForRow(String table, String keyColumn, Object key, String column, Object value) throws Exception {
        Row row = null;
        // 150 tries 200 ms apart is about 30 s before failing.
        for (int i = 0; i < 150; i++) {
            row = firstRow(table, keyColumn, key);
            // equals needs the same boxed type as the column, so an Integer 0 never matches a Long
            // 0.
            if (row != null && value.equals(row.get(column))) {
                return row;
            }
            Thread.sleep(200);
        }
        // The message shows the last value read, or null if the row never appeared.
        throw new AssertionError(table + " " + key + ": " + column + " is not " + value + " but " + (row == null ? null : row.get(column)));
    }

    private static Row firstRow(String table, String keyColumn, Object key) throws Exception {
        return SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL)).getFirstRow(table);
    }

    /** An offline image the imaging agent reports started on a computer of the same name; gives its id once it is in progress. */
    private static long startedImage(String name) throws Exception {
        long imageID = OSDImageCreationServletJobTest.startedImage(name, name, System.nanoTime()).getLong("imageID");
        waitForRow("ImageDetails", "IMAGE_ID", imageID, "IMAGE_STATUS", 2);
        return imageID;
    }

    /** A started image whose agent last reported 20 minutes ago. */
    private static long stalledImage(String name) throws Exception {
        long imageID = startedImage(name);
        // an image counts as stalled only after 15 minutes without a report, too long to wait for in a test
        set("ImageDetails", "IMAGE_ID", imageID, "LAST_UPDATED_TIME", STALE);
        return imageID;
    }

    private static void set(String table, String keyColumn, Object key, String column, Object value) throws Exception {
        UpdateQuery update = new UpdateQueryImpl(table);
        // This goes straight to the table, bypassing REST, to set a state the test cannot reach in
        // time.
        update.setUpdateColumn(column, value);
        update.setCriteria(new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL));
        SyMUtil.getPersistence().update(update);
    }
}
