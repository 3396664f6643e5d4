package com.me.osd.webclient.traction;

import static com.me.osd.webclient.traction.DriverViewsJobTest.driver;
import static com.me.osd.webclient.traction.DriverViewsJobTest.driverCollection;
import static com.me.osd.webclient.traction.ImageViewsJobTest.agent;
import static com.me.osd.webclient.traction.ImageViewsJobTest.api;
import static com.me.osd.webclient.traction.ImageViewsJobTest.awaitRows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.hostCredential;
import static com.me.osd.webclient.traction.ImageViewsJobTest.image;
import static com.me.osd.webclient.traction.ImageViewsJobTest.payload;
import static com.me.osd.webclient.traction.ImageViewsJobTest.repository;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rows;
import static com.me.osd.webclient.traction.ImageViewsJobTest.rowsWith;
import static com.me.osd.webclient.traction.ImageViewsJobTest.templates;
import static com.me.osd.webclient.traction.ImageViewsJobTest.unique;
import static com.me.osd.webclient.traction.ImageViewsJobTest.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The task views (templates, deployment, live and zero-touch tasks, boot media) through
 * GET /emsapi/views/{view}, on tasks and media made through the REST API. Task targets and
 * standalone tasks get rows only past the licence check, which this server never passes.
 */
public class TaskViewsJobTest {

    /**
     * Content type of every task request in this class.
     */
    private static final String TASK = "application/deploymentTaskDetails.v1+json";

    /**
     * broadcastType 1 shows as unicast. waitTime is in minutes: 15 shows as "15
     * osd.common.MINUTES".
     */
    private static JSONObject settings(int waitTime) {
        return new JSONObject().put("broadcastType", 1).put("waitTime", waitTime).put("bandwidth", 1000);
    }

    /** A task created and committed with its settings, as the console does in two steps. */
    private static long task(String type, String name, long template, String authCode) throws Exception {
        // The POST only creates the task. The PUT below commits it with the auth code and
        // settings, and only committed tasks are listed (see 186). A live task is committed with
        // wait time 0.
        long task = api("POST", "tasks?taskType=" + type, TASK, new JSONObject().put("taskName", name).put("templateID", template)
                .put("taskDescription", "view test"), 200).getLong("taskID");
        api("PUT", "tasks/" + task + "?taskType=" + type, TASK, new JSONObject().put("taskName", name).put("templateID", template)
                .put("authCode", authCode).put("taskSettings", settings(type.equals("liveTask") ? 0 : 15)), 200);
        return task;
    }

    /** A driver an agent collected into a new automatic driver repository; gives its ID. */
    public static long collectedDriver(long[] credential, String inf) throws Exception {
        // The driver repository is made first in office 1 so the agent's collection has somewhere
        // to land.
        repository("autoDriver", unique("taskDrvRepo"), credential[0], 1);
        agent("/osd/request", driverCollection("Dell", unique("Latitude "), driver(inf, "Net", "PCI\\VEN_8086&DEV_" + unique(""))));
        // Collection is processed in the background, so this waits for the driver to show in the
        // x64 (architecture 2) list.
        awaitRows(r -> rowsWith(r, "DriverLibraryDetails.DRIVER_INF_FILE_NAME", inf).size() == 1, "DisplayDrivers", "architecture", "2");
        // The ID is read by INF name, so the name must be unique. The unique() call at 217 ensures
        // it.
        return (Long) SyMUtil.getPersistence().get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"),
                inf, QueryConstants.EQUAL)).getFirstValue("DriverLibraryDetails", "DRIVER_DETAILS_ID");
    }

    /** Boot media (type 2 USB, 3 ISO) with the driver, through the REST API; gives its ID. */
    private static long media(String name, int type, int architecture, long driverID) throws Exception {
        JSONObject media = new JSONObject().put("isADKInstalled", true).put("addVendorDrivers", false).put("winPeVersion", "10")
                .put("driverIds", new JSONArray().put(driverID)).put("mediaType", type).put("mediaName", name).put("peMediaArchitecture", architecture)
                .put("peToolPath", "C:\\ADK");
        return api("POST", "media", "application/mediaDetails.v1+json", media, 200).getLong("mediaId");
    }

    /**
     * Example: a nanoTime of 5,000,123 gives 5,000,123 % 900,000 = 500,123, plus 100,000 =
     * 600,123.
     */
    private static String authCode() {
        return String.valueOf(100000 + System.nanoTime() % 900000);
    }

    @Test
    void taskViewsListTheCommittedTasksOfEachKind() throws Exception {
        long[] credential = hostCredential();
        long repository = repository("image", unique("taskRepo"), credential[0], 1);
        long imageA = image(unique("taskImgA"), repository, 2);
        long imageB = image(unique("taskImgB"), repository, 2);
        String templateA = unique("tplA");
        String templateB = unique("tplB");
        // templates() gives an array whose first element is the template ID.
        long[] ofA = templates(imageA, null, templateA);
        long[] ofB = templates(imageB, null, templateB);
        String scheduled = unique("taskSched");
        String live = unique("taskLive");
        task("deploymentTask", scheduled, ofA[0], authCode());
        task("liveTask", live, ofB[0], authCode());
        // a task left uncommitted is no task of the views yet
        String draft = unique("taskDraft");
        // Created by POST alone and never committed by a PUT.
        api("POST", "tasks?taskType=deploymentTask", TASK, new JSONObject().put("taskName", draft).put("templateID", ofA[0]).put("taskDescription", "d"), 200);

        JSONArray tasks = rows("DeploymentTask");
        JSONObject row = rowWith(tasks, "OSDDeploymentTaskInfo.TASK_NAME", scheduled);
        assertEquals(templateA, value(row, "DeploymentTemplate.TEMPLATE_NAME"));
        assertEquals("osd.task.deployment.ENABLE_UNICAST", value(row, "OSDTaskSettings.BROADCAST"));
        assertEquals("15 osd.common.MINUTES", value(row, "OSDTaskSettings.INITIATION_WAIT_TIME"));
        assertEquals("osd.task.status.NOT_SCHEDULED", value(row, "Status"));
        assertEquals(false, payload(row, "Action").getBoolean("isTaskRunning"));
        // Live tasks belong to their own view, not to the scheduled-task one.
        assertEquals(0, rowsWith(tasks, "OSDDeploymentTaskInfo.TASK_NAME", live).size());
        assertEquals(0, rowsWith(tasks, "OSDDeploymentTaskInfo.TASK_NAME", draft).size());
        // A single "template" filter on B excludes A's task, while "templateIDs" takes a
        // comma-separated list that includes it.
        assertEquals(0, rowsWith(rows("DeploymentTask", "template", String.valueOf(ofB[0])), "OSDDeploymentTaskInfo.TASK_NAME", scheduled).size());
        assertEquals(1, rowsWith(rows("DeploymentTask", "templateIDs", ofB[0] + "," + ofA[0]), "OSDDeploymentTaskInfo.TASK_NAME", scheduled).size());

        JSONArray liveTasks = rows("LiveTask", "template", String.valueOf(ofB[0]));
        assertEquals(1, liveTasks.length());
        assertEquals(live, value(liveTasks.getJSONObject(0), "OSDDeploymentTaskInfo.TASK_NAME"));

        // templates of one image, with the tasks they serve
        JSONArray ofImageA = rows("DeploymentTemplate", "imageID", String.valueOf(imageA));
        assertEquals(1, ofImageA.length());
        JSONObject template = ofImageA.getJSONObject(0);
        assertEquals(templateA, value(template, "DeploymentTemplate.TEMPLATE_NAME"));
        // ERASE is what a template made without extra settings shows.
        assertEquals("osd.common.ERASE", value(template, "DeploymentTemplate.DEPLOYMENT_TYPE"));
        // Both the scheduled task and the draft use template A, yet the count is 1, so the
        // uncommitted draft is not counted.
        assertEquals(1, payload(template, "MappedTasks").getInt("mappedDefaultTasksCount"));
        assertEquals(1, payload(rows("DeploymentTemplate", "imageID", String.valueOf(imageB)).getJSONObject(0), "MappedTasks").getInt("mappedLiveTasksCount"));
    }

    @Test
    void mediaAndZeroTouchViews() throws Exception {
        long[] credential = hostCredential();
        String nic = unique("medianic") + ".inf";
        long driverID = collectedDriver(credential, nic);
        String iso = unique("mediaISO");
        String usb = unique("mediaUSB");
        // The ISO is type 3 on architecture 2 (shown as AMD_64); the USB is type 2 on architecture
        // 1 (shown as X_86).
        long isoID = media(iso, 3, 2, driverID);
        media(usb, 2, 1, driverID);

        // the ISO's creation failed here (no Windows PE tools; its status is set in the background),
        // the USB media waits to be written
        awaitRows(r -> rowsWith(r, "PEMediaDetails.PE_MEDIA_NAME", iso).size() == 1, "PEMedia", "mediaStatus", "-12");
        JSONArray all = rows("PEMedia");
        JSONObject isoRow = rowWith(all, "PEMediaDetails.PE_MEDIA_NAME", iso);
        assertEquals("osd.media.common.ISO", value(isoRow, "PEMediaDetails.PE_MEDIA_TYPE"));
        assertEquals("osd.media.common.AMD_64", value(isoRow, "PEMediaDetails.PE_MEDIA_ARCHITECTURE"));
        // The row keeps the raw status 3, which falls in group -12.
        assertEquals(3, value(isoRow, "PEMediaDetails.MEDIA_STATUS"));
        assertEquals("osd.media.common.X_86", value(rowWith(all, "PEMediaDetails.PE_MEDIA_NAME", usb), "PEMediaDetails.PE_MEDIA_ARCHITECTURE"));
        // The mediaType filter 2 keeps only the USB.
        assertEquals(0, rowsWith(rows("PEMedia", "mediaType", "2"), "PEMediaDetails.PE_MEDIA_NAME", iso).size());
        assertEquals(1, rowsWith(rows("PEMedia", "mediaType", "2"), "PEMediaDetails.PE_MEDIA_NAME", usb).size());
        // status group -12 is the failed media
        assertEquals(1, rowsWith(rows("PEMedia", "mediaStatus", "-12"), "PEMediaDetails.PE_MEDIA_NAME", iso).size());
        assertEquals(0, rowsWith(rows("PEMedia", "mediaStatus", "-12"), "PEMediaDetails.PE_MEDIA_NAME", usb).size());
        // Filtering by both media and driver must give the one row linking them.
        JSONArray mediaDrivers = rows("MediaDriversSelected", "mediaID", String.valueOf(isoID), "selectedDrivers", String.valueOf(driverID));
        assertEquals(1, mediaDrivers.length());
        assertEquals(nic, value(mediaDrivers.getJSONObject(0), "DriverLibraryDetails.DRIVER_INF_FILE_NAME"));

        long repository = repository("image", unique("ztRepo"), credential[0], 1);
        long[] template = templates(image(unique("ztImg"), repository, 2), null, unique("ztTpl"));
        String computer = unique("PC-ZT");
        // Registers a computer in office 1 as if the imaging agent reported its install.
        agent("/osd/agentinstall", new JSONObject()
                .put("AgentInstallation", new JSONObject().put("OSD_AGENT_INSTALLATION_STATUS", "download").put("OS_NAME", "Windows 10"))
                .put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("BRANCH_OFFICE_ID", 1)));
        JSONArray agents = awaitRows(r -> rowsWith(r, "OSDResource.COMPUTER_NAME", computer).size() == 1, "ImagingAgentInstalled");
        String button = String.valueOf(value(rowWith(agents, "OSDResource.COMPUTER_NAME", computer), "OSDResource.OSD_RESOURCE_ID"));
        // The ID column holds action markup containing "startImage(<id>)". The regex keeps only
        // the digits, so "…startImage(42)…" gives 42. Without a match, the whole string is parsed
        // and parsing fails.
        long resource = Long.parseLong(button.replaceAll(".*startImage\\((\\d+)\\).*", "$1"));
        String zeroTouch = unique("ztTask");
        // A zero-touch task is created in one POST with its media, targets and settings, with no
        // separate commit.
        api("POST", "tasks?taskType=zeroTouchTask", TASK, new JSONObject().put("taskName", zeroTouch).put("templateID", template[0]).put("mediaId", isoID)
                .put("resourceIDs", new JSONArray().put(resource)).put("remoteOfficeId", 1).put("taskSettings", settings(0)), 200);
        JSONObject zeroTouchRow = rowWith(rows("ZeroTouchDeploymentTask", "media", String.valueOf(isoID)), "OSDDeploymentTaskInfo.TASK_NAME", zeroTouch);
        assertEquals(iso, value(zeroTouchRow, "PEMediaDetails.PE_MEDIA_NAME"));
        // The remoteOffice filter -5 must not list this task, which was made in office 1.
        assertEquals(0, rowsWith(rows("ZeroTouchDeploymentTask", "remoteOffice", "-5"), "OSDDeploymentTaskInfo.TASK_NAME", zeroTouch).size());
        assertEquals(0, rowsWith(rows("DeploymentTask"), "OSDDeploymentTaskInfo.TASK_NAME", zeroTouch).size(), "zero-touch tasks are no scheduled tasks");
        // The ISO now counts the one zero-touch task that uses it.
        assertEquals(1, payload(rowWith(rows("PEMedia"), "PEMediaDetails.PE_MEDIA_NAME", iso), "MappedZeroTouchTasks").getInt("mappedZeroTouchTasks"));
    }
}
