package com.me.osd.server.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Each scheduled task runs when its schedule fires through the host's scheduler. */
class SchedulerJobTest {

    private static final String TASK_TYPE = "application/deploymentTaskDetails.v1+json";
    private static final long STALE = System.currentTimeMillis() - 20 * 60 * 1000L;

    /** A task scheduled once through REST is started by OSDDeploymentTask when the schedule fires. */
    @Test
    void deploymentTaskStartsWhenItsScheduleFires() throws Exception {
        OSDHost.start();
        String name = "sched" + System.nanoTime();
        Row template = row("DeploymentTemplate", "TEMPLATE_NAME", name, "STATUS", 1, "CREATED_BY", "admin");
        add(template);
        Reply created = OSDHost.api("POST", "tasks?taskType=defaultTask", TASK_TYPE,
                new JSONObject().put("taskName", name).put("templateID", template.get("TEMPLATE_ID")).put("taskDescription", "scheduled"));
        assertEquals(200, created.status, created.body);
        Long taskID = created.json().getLong("taskID");
        String authCode = OSDHost.api("GET", "tasks/authCode", null, null).json().getString("authCode");
        JSONObject schedule = new JSONObject().put("scheduleType", "Once").put("startTime", System.currentTimeMillis() + 1500);
        Reply committed = OSDHost.api("PUT", "tasks/" + taskID + "?taskType=defaultTask", TASK_TYPE, new JSONObject().put("taskName", name)
                .put("templateID", template.get("TEMPLATE_ID")).put("authCode", authCode).put("taskSettings", new JSONObject()
                        .put("broadcastType", 1).put("bandwidth", 1000000).put("waitTime", 10).put("scheduleDetails", schedule)));
        assertEquals(200, committed.status, committed.body);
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
        Long imageID = image(name, resource(name), share(name, 0), 2, STALE);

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
        Long resourceID = resource(name);
        Long shareID = share(name, 0);
        Long stalled = image(name + "a", resourceID, shareID, 2, STALE);
        Long reporting = image(name + "b", resourceID, shareID, 2, System.currentTimeMillis());

        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("taskName", "OSDEventTimeoutTask_1_" + name);
        taskInfo.put("schedulerTime", System.currentTimeMillis());
        Properties props = new Properties();
        props.setProperty("task", new JSONObject().put("id", new long[] {stalled, reporting}).toString());
        props.setProperty("action", "1");
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.me.osd.server.scheduler.OSDEventTimeoutTask", taskInfo, props);

        waitForRow("ImageDetails", "IMAGE_ID", stalled, "IMAGE_STATUS", 0);
        assertEquals(2, firstRow("ImageDetails", "IMAGE_ID", reporting).get("IMAGE_STATUS"));
    }

    /** The agent installation schedule takes up a profile backup waiting for its agent; the computer is busy imaging, so the backup fails. */
    @Test
    void agentInstallationFailsABackupWaitingOnAComputerThatIsImaging() throws Exception {
        OSDHost.start();
        String name = "usmt" + System.nanoTime();
        Long resourceID = resource(name);
        Long shareID = share(name, 0);
        image(name, resourceID, shareID, 2, System.currentTimeMillis());
        Row version = row("USMTBackupVersionDetails", "OSD_RESOURCE_ID", resourceID, "STATUS", 1, "USMT_VERSION", 1);
        add(version);
        add(row("USMTBackupDetails", "USMT_BACKUP_ID", version.get("USMT_BACKUP_ID"), "USMT_BACKUP_NAME", name, "OSD_RESOURCE_ID", resourceID,
                "USMT_LOCATION_ID", shareID, "CUSTOMER_ID", 1L, "USMT_BACKUP_STATUS", 14, "IS_USMT_FILE_AVAILABLE", true,
                "LAST_UPDATED_TIME", System.currentTimeMillis()));

        runSchedule("OSDAgentInstallation");

        Row backup = waitForRow("USMTBackupDetails", "USMT_BACKUP_ID", version.get("USMT_BACKUP_ID"), "USMT_BACKUP_STATUS", 0);
        assertEquals("osd.usmtLib.ANOTHER_IMAGING_INPROGRESS", backup.get("REMARKS"));
        assertEquals(Boolean.FALSE, backup.get("IS_USMT_FILE_AVAILABLE"));
    }

    /**
     * The daily driver collection rescans the driver repositories; reading INF files needs the
     * Windows parser, which this machine lacks, so the scan ends failed with its reason.
     */
    @Test
    void driverCollectionRescansTheDriverRepositories() throws Exception {
        OSDHost.start();
        String name = "drv" + System.nanoTime();
        Long repositoryID = share(name, 1);

        runSchedule("OSDDriverCollection");

        Row repository = waitForRow("ShareRepository", "SHARE_REPOSITORY_ID", repositoryID, "SCAN_STATUS", 0);
        assertTrue(repository.get("REMARKS").toString().contains("(error 50)"), repository.get("REMARKS").toString());
        assertTrue(((Number) repository.get("LAST_SCANNED_TIME")).longValue() > 0);
    }

    /** Runs the class the settings name for the schedule, now, as the scheduler does when it fires. */
    private static void runSchedule(String scheduleName) {
        Map<String, Object> taskInfo = new HashMap<>();
        taskInfo.put("taskName", scheduleName);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously(null, taskInfo, new Properties(), "osdPool");
    }

    private static Row waitForRow(String table, String keyColumn, Object key, String column, Object value) throws Exception {
        Row row = null;
        for (int i = 0; i < 150; i++) {
            row = firstRow(table, keyColumn, key);
            if (row != null && value.equals(row.get(column))) {
                return row;
            }
            Thread.sleep(200);
        }
        throw new AssertionError(table + " " + key + ": " + column + " is not " + value + " but " + (row == null ? null : row.get(column)));
    }

    private static Row firstRow(String table, String keyColumn, Object key) throws Exception {
        return SyMUtil.getPersistence().get(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL)).getFirstRow(table);
    }

    /** A computer of the local office with the imaging agent. */
    private static Long resource(String name) throws Exception {
        Row resource = row("OSDResource", "COMPUTER_NAME", name, "COMPUTER_DOMAIN_NAME", "WORKGROUP", "CUSTOMER_ID", 1L, "OS_TYPE", 2,
                "OS_ARCHITECTURE", 64, "OS_NAME", "Windows 11", "AGENT_INSTALL_TYPE", "--");
        DataObject data = new WritableDataObject();
        data.addRow(resource);
        data.addRow(row("OSDResourceBranchOfficeRel", "OSD_RESOURCE_ID", resource.get("OSD_RESOURCE_ID"), "BRANCH_OFFICE_ID", 1L));
        SyMUtil.getPersistence().add(data);
        return (Long) resource.get("OSD_RESOURCE_ID");
    }

    /** An image of the computer in the repository, in the given status since the given time. */
    private static Long image(String name, Long resourceID, Long shareID, int status, long lastUpdated) throws Exception {
        Row image = row("ImageDetails", "IMAGE_NAME", name, "OSD_RESOURCE_ID", resourceID, "IMAGE_LOCATION_ID", shareID, "IMAGE_STATUS", status,
                "IMAGE_TYPE", 1, "CUSTOMER_ID", 1L, "LAST_UPDATED_TIME", lastUpdated, "BIOS_MODE", "UEFI", "SECURE_BOOT", 1,
                "DISK_DRIVE_TYPE", 4, "HARD_DISK_SIZE", 256L, "DISK_STYLE", "GPT", "DISK_NUMBER", 0, "IS_GPT_EFI_AVAILABLE", true,
                "IMAGE_CREATED_BY", "admin", "IMAGE_INITIATED_TIME", lastUpdated, "TIMESTAMP", lastUpdated, "IS_IMAGE_AVAILABLE", false);
        add(image);
        return (Long) image.get("IMAGE_ID");
    }

    /**
     * A repository (storage type 0 image, 1 driver; scanned before) in a local folder of the local
     * office, reached with the root credential of a workgroup.
     */
    private static Long share(String name, int storageType) throws Exception {
        Path folder = Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        Long credentialID = OSDHost.domainCredential(name, false, name, "admin", true)[0];
        DataObject data = new WritableDataObject();
        Row repository = row("ShareRepository", "SHARE_REPOSITORY_NAME", name, "STORAGE_LOCATION", folder.toString(), "STORAGE_TYPE", storageType,
                "SHARE_CREDENTIAL_ID", credentialID, "CUSTOMER_ID", 1L, "LAST_ACCESS", 0, "LAST_UPDATE_TIME", -1L, "SCAN_STATUS", 1);
        data.addRow(repository);
        data.addRow(row("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID", repository.get("SHARE_REPOSITORY_ID"), "BRANCH_OFFICE_ID", 1L));
        SyMUtil.getPersistence().add(data);
        return (Long) repository.get("SHARE_REPOSITORY_ID");
    }

    private static void add(Row row) throws Exception {
        DataObject data = new WritableDataObject();
        data.addRow(row);
        SyMUtil.getPersistence().add(data);
    }

    private static Row row(String table, Object... columnValues) {
        Row row = new Row(table);
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }
}
