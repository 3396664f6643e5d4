/*
 * Tests the deployment-templates resource against one image built once by image(). That method
 * makes a domain credential and a share repository, reports a computer and a two-partition image
 * in the imaging agent's format, then polls until the image is listed. template() posts a template
 * on that image with extra request keys, and partitions() turns partition indexes into partition
 * ID objects; both are public for other test classes. The tests cover the template lifecycle, bulk
 * modify, validation error codes, a template used by a task, application install ordering, and
 * naming code and option lists.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.io.File;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class DeploymentTemplateControllerJobTest {

    static final String DETAILS = "application/deploymentTemplateDetails.v1+json";
    /**
     * Result of image(), kept for every later call. It is assigned only after the whole build
     * succeeds, so if an earlier step throws, it stays null and the next call builds again.
     */
    private static JSONObject image;

    /**
     * A successful two-partition image, made as the imaging agent reports one (computer details,
     * then image started and completed), on a share repository added through the REST API with a
     * credential of a managed domain (host rows). Keys: imageID, partitionIDs, domainID, credentialID. Made once.
     */
    public static synchronized JSONObject image() throws Exception {
        if (image != null) {
            return image;
        }
        // credential[0] is the credential ID and credential[1] is the domain ID; both go into the
        // cached result for tests that join the domain.
        long[] credential = OSDHost.domainCredential("JOBEDOM", false, "jobECredential", "admin", true);
        Long credentialID = credential[0];
        Long domainID = credential[1];
        // Creates the folder under osd.share.root so that the UNC path given to the repository,
        // \\localhost\jobEShare after Java unescaping, names an existing folder.
        new File(System.getProperty("osd.share.root"), "jobEShare").mkdirs();
        long repositoryID = OSDHost.api("POST", "repositories/image", "application/repositoryDetails.v1+json", new JSONObject().put("repositoryName", "JobERepo")
                .put("repositoryPath", "\\\\localhost\\jobEShare").put("credentialID", credentialID).put("remoteOfficeID", 1)).json().getLong("repositoryID");

        // The computer report must come first. The await then blocks until an OSDResource row
        // exists for JOBE-PC with OS_TYPE 1, and only after that are the image reports sent for
        // the same computer.
        agent("/osd/agentinstall", new JSONObject().put("ComputerDetails", new JSONObject().put("BRANCH_OFFICE_ID", 1)
                .put("COMPUTER_NAME", "JOBE-PC").put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("OS_NAME", "Windows 10 Pro")
                .put("OS_TYPE", 1).put("OS_ARCHITECTURE", 64).put("IS_OFFLINE_IMAGE", 1).put("TIMESTAMP", 424242)));
        Criteria resource = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), "JOBE-PC", QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("OSDResource", "OS_TYPE"), 1, QueryConstants.EQUAL));
        OSDHost.await(() -> !SyMUtil.getPersistence().get("OSDResource", resource).isEmpty());
        // The partition offsets run back to back: the header ends at 1024, System spans 1024 to
        // 101024, and Data spans 101025 to 301025. Only System has IS_OSAVAILABLE set to 1.
        JSONArray partitions = new JSONArray()
                .put(partition("System", "C", 100000, 50000, 1, 1024, 101024))
                .put(partition("Data", "D", 200000, 1000, 0, 101025, 301025));
        // STATUS 1 with IMAGE_ID -1 is the started report. The completion report copies this body
        // through its JSON text and only adds STATUS 2, the file size, the speed and the header
        // offsets.
        JSONObject status = new JSONObject().put("STATUS", 1).put("IMAGE_ID", -1).put("CODE", 4).put("COMPUTER_NAME", "JOBE-PC")
                .put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("BRANCH_OFFICE_ID", 1).put("IMAGE_NAME", "JobEImage").put("USER_NAME", "admin")
                .put("TIMESTAMP", 424242).put("SHARE_REPOSITORY_ID", repositoryID).put("IS_GPT_EFI_AVAILABLE", 0).put("COMPRESSION_LEVEL", 1)
                .put("MEMORY_USAGE_LEVEL", 1).put("DISK_INFO", new JSONArray().put(new JSONObject().put("0", partitions)))
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", new JSONObject().put("BIOS_MODE", "UEFI")
                        .put("DISK_DRIVE_TYPE", 4).put("HARD_DISK_SIZE", 500000).put("SECURE_BOOT", 0).put("PARTITION_STYLE", "GPT"))));
        agent("/osd/imagecreation", new JSONObject().put("ImageStatus", status));
        agent("/osd/imagecreation", new JSONObject().put("ImageStatus", new JSONObject(status.toString()).put("STATUS", 2)
                .put("FILE_SIZE", 51000).put("AVG_SPEED", 100).put("IMAGE_HEADER_START_OFFSET", 0).put("IMAGE_HEADER_END_OFFSET", 1024)));
        // Polls the image list up to 100 times, sleeping 100 ms after each pass, which is about
        // ten seconds at most, until JobEImage appears.
        Long imageID = null;
        for (int i = 0; i < 100 && imageID == null; i++) {
            for (Object listed : OSDHost.api("GET", "images", null, null).array()) {
                if ("JobEImage".equals(((JSONObject) listed).getString("imageName"))) {
                    imageID = ((JSONObject) listed).getLong("imageID");
                }
            }
            Thread.sleep(100);
        }
        // Partition IDs keep the order the partitions endpoint returns them in, and
        // partitions(int...) indexes into that order.
        JSONArray partitionIDs = new JSONArray();
        for (Object listed : OSDHost.api("GET", "images/" + imageID + "/partitions", null, null).array()) {
            partitionIDs.put(((JSONObject) listed).getLong("partitionID"));
        }
        image = new JSONObject().put("imageID", imageID).put("partitionIDs", partitionIDs).put("domainID", domainID).put("credentialID", credentialID);
        return image;
    }

    /** Creates a template on the shared image from a name and extra request keys; returns its ID. */
    public static long template(String name, JSONObject request) throws Exception {
        // templateName and imageID are put into the caller's own request object, so that object is
        // changed by the call.
        Reply created = OSDHost.api("POST", "templates", DETAILS, request.put("templateName", name).put("imageID", image().getLong("imageID")));
        assertEquals(200, created.status, created.body);
        return created.json().getLong("templateID");
    }

    /**
     * Index 0 selects System and index 1 selects Data, following the stored order; an index past
     * the two IDs makes getLong throw.
     */
    public static JSONArray partitions(int... indexes) throws Exception {
        JSONArray partitions = new JSONArray();
        for (int index : indexes) {
            partitions.put(new JSONObject().put("partitionID", image().getJSONArray("partitionIDs").getLong(index)));
        }
        return partitions;
    }

    /**
     * Builds one DISK_INFO partition entry using the agent's key names, with NTFS as the file
     * system and no encryption.
     */
    private static JSONObject partition(String name, String letter, long total, long used, int os, long start, long end) {
        return new JSONObject().put("DRIVE_NAME", name).put("DRIVE_LETTER", letter).put("FILE_SYSTEM", "NTFS").put("TOTAL_SIZE", total)
                .put("USED_SPACE", used).put("IS_OSAVAILABLE", os).put("ENCRYPTION_STATUS", 0).put("IMAGE_PART_START_OFFSET", start)
                .put("IMAGE_PART_END_OFFSET", end);
    }

    /**
     * Posts raw JSON to an agent servlet path rather than the REST API and requires status 200.
     */
    private static void agent(String servlet, JSONObject report) throws Exception {
        assertEquals(200, OSDHost.call("POST", servlet, "application/json", report.toString()).status);
    }

    /**
     * Falls back to the raw body when the reply has no errorCode, so a failed comparison shows the
     * whole reply.
     */
    private static String error(Reply reply) {
        return reply.json().optString("errorCode", reply.body);
    }

    /**
     * Scans the whole template list by ID and returns null when the ID is absent.
     */
    private static JSONObject listed(long templateID) throws Exception {
        for (Object listed : OSDHost.api("GET", "templates", null, null).array()) {
            if (((JSONObject) listed).getLong("templateID") == templateID) {
                return (JSONObject) listed;
            }
        }
        return null;
    }

    @Test
    void templatesAreCreatedListedDetailedModifiedAndDeleted() throws Exception {
        // A local user is added so the first template can name it in its post-deployment accounts.
        long userID = OSDHost.api("POST", "deploymentusers", "application/deploymentUserDetails.v1+json",
                new JSONObject().put("userName", "tplUserE").put("password", "cABhAHMAcwA=").put("groupName", "Users")).json().getLong("userID");
        // Whole uses both partitions with disk erase, a machine action, a SID action, a name
        // pattern and the user. Data takes only the second partition, marked for overwrite as
        // partition number 3.
        long whole = template("JobE Whole", new JSONObject().put("partitions", partitions(0, 1)).put("isDiskErase", true)
                .put("postDeploymentActions", new JSONObject().put("machineAction", 2).put("sidAction", 1).put("computerName", "LAB-{3}")
                        .put("userAccounts", new JSONObject().put("localUsers", new JSONObject().put("userIDs", new JSONArray().put(userID))))));
        long data = template("JobE Data", new JSONObject().put("isDiskErase", false).put("diskAdjustmentAction", 0)
                .put("partitions", new JSONArray().put(partitions(1).getJSONObject(0).put("isPartitionOverwrite", true).put("partitionNumber", 3))));
        assertEquals("JobEImage", listed(whole).getString("imageName"));
        assertEquals("Local Office", listed(data).getString("remoteOfficeName"));
        assertTrue(OSDHost.api("GET", "templates/status", null, null).json().getBoolean("isTemplateCreated"));
        // The name check ignores case, and the space is URL-encoded, so "jobe whole" is reported
        // as taken.
        assertFalse(OSDHost.api("GET", "templates/checkName?templateName=jobe%20whole", null, null).json().getBoolean("isTemplateNameAvailable"));

        JSONObject details = OSDHost.api("GET", "templates/" + whole, null, null).json();
        assertEquals(2, details.getJSONArray("partitions").length());
        assertTrue(details.getBoolean("isDiskErase"));
        JSONObject actions = details.getJSONObject("postDeploymentActions");
        assertEquals("LAB-{3}", actions.getString("computerName"));
        assertEquals(1, actions.getInt("sidAction"));
        assertEquals("tplUserE", actions.getJSONObject("userAccounts").getJSONArray("localUsers").getJSONObject(0).getString("userName"));
        JSONObject overwritten = OSDHost.api("GET", "templates/" + data, null, null).json().getJSONArray("partitions").getJSONObject(0);
        assertTrue(overwritten.getBoolean("isPartitionOverwrite"));
        assertEquals(3, overwritten.getInt("partitionNumber"));

        // The PUT replaces the whole template. With no postDeploymentActions in the body, the
        // details come back with an empty computer name and no user accounts.
        Reply modified = OSDHost.api("PUT", "templates/" + whole, DETAILS, new JSONObject().put("templateName", "JobE Whole2")
                .put("imageID", image().getLong("imageID")).put("partitions", partitions(0)).put("targetDisk", 1));
        assertEquals(200, modified.status, modified.body);
        details = OSDHost.api("GET", "templates/" + whole, null, null).json();
        assertEquals("JobE Whole2", details.getString("templateName"));
        assertEquals(1, details.getJSONArray("partitions").length());
        assertEquals(1, details.getInt("targetDisk"));
        assertEquals("", details.getJSONObject("postDeploymentActions").getString("computerName"));
        assertFalse(details.getJSONObject("postDeploymentActions").has("userAccounts"));

        // Both templates are deleted in one call by ID list; the details of either then give a
        // 404.
        Reply deleted = OSDHost.api("DELETE", "templates", "application/deploymentTemplateIDs.v1+json",
                new JSONObject().put("templateIDs", new JSONArray().put(whole).put(data)));
        assertTrue(deleted.json().getBoolean("templateDeleteStatus"), deleted.body);
        assertEquals(null, listed(whole));
        assertEquals(404, OSDHost.api("GET", "templates/" + data, null, null).status);
    }

    @Test
    void bulkModifyChangesOnlyTheNamedOptionsOfEveryTemplate() throws Exception {
        // The first template gets targetDisk 2 so the bulk change can be shown to keep it.
        long first = template("JobE Bulk1", new JSONObject().put("partitions", partitions(0)).put("targetDisk", 2));
        long second = template("JobE Bulk2", new JSONObject().put("partitions", partitions(1)));
        // A bulk PUT names its targets in templateIDs and changes only the options it carries; the
        // names and targetDisk stay as they were.
        Reply bulk = OSDHost.api("PUT", "templates", DETAILS, new JSONObject().put("templateIDs", new JSONArray().put(first).put(second))
                .put("diskStyleConversionAction", 1).put("postDeploymentActions", new JSONObject().put("machineAction", 2)));
        assertEquals(200, bulk.status, bulk.body);
        for (long templateID : new long[] {first, second}) {
            JSONObject details = OSDHost.api("GET", "templates/" + templateID, null, null).json();
            assertEquals(1, details.getInt("diskStyleConversionAction"));
            assertEquals(2, details.getJSONObject("postDeploymentActions").getInt("machineAction"));
        }
        JSONObject firstDetails = OSDHost.api("GET", "templates/" + first, null, null).json();
        assertEquals("JobE Bulk1", firstDetails.getString("templateName"));
        assertEquals(2, firstDetails.getInt("targetDisk"));
        // A single unknown ID in the list makes the bulk change fail with OSDTEMPLATE0001.
        assertEquals("OSDTEMPLATE0001", error(OSDHost.api("PUT", "templates", DETAILS,
                new JSONObject().put("templateIDs", new JSONArray().put(first).put(987654)).put("targetDisk", 1))));
    }

    @Test
    void invalidTemplateRequestsAreRefusedWithTheirErrorCodes() throws Exception {
        template("JobE Taken", new JSONObject().put("partitions", partitions(0)));
        long imageID = image().getLong("imageID");
        // Each case copies valid through its JSON text, so a request can add one broken field
        // without changing valid.
        JSONObject valid = new JSONObject().put("imageID", imageID).put("partitions", partitions(0));
        // Refused in turn: a blank name, an upper-case duplicate of JobE Taken, a 101-character
        // name, diskStyleConversionAction 5, an unknown partition ID and an unknown user ID.
        assertEquals("GENERIC0003", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "  "))));
        assertEquals("OSDTEMPLATE0004", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "JOBE TAKEN"))));
        assertEquals("OSDTEMPLATE0003", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "x".repeat(101)))));
        assertEquals("IAM0005", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "JobE Bad")
                .put("diskStyleConversionAction", 5))));
        assertEquals("OSDIMAGE0001", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "JobE Bad")
                .put("partitions", new JSONArray().put(new JSONObject().put("partitionID", 987654))))));
        assertEquals("OSDUSERS0001", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "JobE Bad")
                .put("postDeploymentActions", new JSONObject().put("userAccounts", new JSONObject().put("localUsers",
                        new JSONObject().put("userIDs", new JSONArray().put(987654))))))));
        // Joining the image's domain with an OU given by name and distinguishedName is refused
        // with OSDCOMMON0003.
        assertEquals("OSDCOMMON0003", error(OSDHost.api("POST", "templates", DETAILS, new JSONObject(valid.toString()).put("templateName", "JobE Bad")
                .put("postDeploymentActions", new JSONObject().put("domainInfo", new JSONObject().put("domainID", image().getLong("domainID"))
                        .put("credentialID", image().getLong("credentialID"))).put("ouInfo", new JSONObject().put("ouName", "Lab")
                        .put("distinguishedName", "OU=Lab,DC=jobedom,DC=local"))))));
        // An unknown template ID gives OSDTEMPLATE0001 on modify, a 404 for its associated
        // details, and no entry in the list.
        assertEquals("OSDTEMPLATE0001", error(OSDHost.api("PUT", "templates/987654", DETAILS, new JSONObject(valid.toString()).put("templateName", "JobE Bad"))));
        assertEquals(404, OSDHost.api("GET", "templates/987654/associatedDetails", null, null).status);
        assertEquals(null, listed(987654));
    }

    @Test
    void templateInUseByATaskIsCountedAndDeletingItTakesTheTaskAlong() throws Exception {
        // The post-deployment domain is given by IDs only, and the details read it back with the
        // domain name JOBEDOM.
        long templateID = template("JobE InUse", new JSONObject().put("partitions", partitions(0)).put("postDeploymentActions",
                new JSONObject().put("computerName", "OFFICE-<SERIALNO>").put("domainInfo", new JSONObject()
                        .put("domainID", image().getLong("domainID")).put("credentialID", image().getLong("credentialID")))));
        assertEquals("JOBEDOM", OSDHost.api("GET", "templates/" + templateID, null, null).json()
                .getJSONObject("postDeploymentActions").getJSONObject("domainInfo").getString("domainName"));
        // A default task is created on the template, then updated with an auth code fetched from
        // tasks/authCode and with broadcast settings.
        long taskID = OSDHost.api("POST", "tasks?taskType=defaultTask", "application/deploymentTaskDetails.v1+json", new JSONObject()
                .put("taskName", "JobE InUse Task").put("templateID", templateID).put("taskDescription", "uses the template")).json().getLong("taskID");
        String authCode = OSDHost.api("GET", "tasks/authCode", null, null).json().getString("authCode");
        assertEquals(200, OSDHost.api("PUT", "tasks/" + taskID + "?taskType=defaultTask", "application/deploymentTaskDetails.v1+json", new JSONObject()
                .put("taskName", "JobE InUse Task").put("templateID", templateID).put("authCode", authCode)
                .put("taskSettings", new JSONObject().put("broadcastType", 1).put("waitTime", 10).put("bandwidth", 1000))).status);

        // The mapping counts the one default task. associatedTemplates keeps only the given IDs
        // that are used by tasks, so the unknown 987654 is dropped.
        JSONObject mapped = OSDHost.api("GET", "templates/" + templateID + "/associatedDetails", null, null).json();
        assertEquals(1, mapped.getInt("templateToTaskMappedCount"));
        assertEquals(1, mapped.getJSONObject("templateToTaskMappedDetails").getInt("defaultTaskCount"));
        JSONArray inTasks = OSDHost.api("GET", "templates/associatedTemplates?templateIDs=" + templateID + ",987654", null, null).json().getJSONArray("templateIDs");
        assertEquals(1, inTasks.length());
        assertEquals(templateID, inTasks.getLong(0));

        // Deleting a template in use still returns 200. It also removes the task, which then reads
        // as OSDTASK0001.
        assertEquals(200, OSDHost.api("DELETE", "templates/" + templateID, null, null).status);
        assertEquals(null, listed(templateID));
        assertEquals(404, OSDHost.api("GET", "templates/" + templateID, null, null).status);
        assertEquals("OSDTASK0001", error(OSDHost.api("GET", "tasks/" + taskID, null, null)));
    }

    @Test
    void anApplicationMovedToAnEarlierTypeTakesTheSlotAfterThatTypeAndTheRestMoveBack() throws Exception {
        // Three applications, one of type 1 and two of type 2, are placed in the template with
        // install indexes 1, 2 and 3 in that order.
        long driverApp = ApplicationsControllerJobTest.added(ApplicationsControllerJobTest.application("JobE Drv", 1, "d.exe", 10,
                ApplicationsControllerJobTest.upload("d.exe", "d")));
        long firstApp = ApplicationsControllerJobTest.added(ApplicationsControllerJobTest.application("JobE Sw1", 2, "s.exe", 10,
                ApplicationsControllerJobTest.upload("s.exe", "s")));
        long setup = ApplicationsControllerJobTest.upload("m.exe", "m");
        long moved = ApplicationsControllerJobTest.added(ApplicationsControllerJobTest.application("JobE Sw2", 2, "m.exe", 10, setup));
        JSONArray applications = new JSONArray();
        long[] ids = {driverApp, firstApp, moved};
        int[] types = {1, 2, 2};
        for (int i = 0; i < ids.length; i++) {
            applications.put(new JSONObject().put("applicationsID", ids[i]).put("applicationsInstallIndex", i + 1).put("applicationsType", types[i]));
        }
        long templateID = template("JobE Order", new JSONObject().put("partitions", partitions(0))
                .put("postDeploymentActions", new JSONObject().put("applications", applications)));
        // Changing the last application to type 1 with reOrderApps true turns the order driver,
        // first, moved into driver, moved, first, with indexes renumbered 1 to 3.
        Reply modified = OSDHost.api("PUT", "applications/" + moved, ApplicationsControllerJobTest.TYPE,
                ApplicationsControllerJobTest.application("JobE Sw2", 1, "m.exe", 10, setup).put("reOrderApps", true));
        assertEquals(200, modified.status, modified.body);
        JSONArray ordered = OSDHost.api("GET", "templates/" + templateID, null, null).json().getJSONObject("postDeploymentActions").getJSONArray("applications");
        long[] expected = {driverApp, moved, firstApp};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ordered.getJSONObject(i).getLong("applicationsID"), ordered.toString());
            assertEquals(i + 1, ordered.getJSONObject(i).getInt("applicationsInstallIndex"), ordered.toString());
        }
    }

    @Test
    void namingCodesAndOptionListsFollowTheStoredCodes() throws Exception {
        // Reads the number after "Template" in the suggested name; the next call must suggest one
        // more, for example Template4 then Template5.
        int first = Integer.parseInt(OSDHost.api("GET", "templates/defaultName", null, null).json().getString("defaultTemplateName").substring("Template".length()));
        assertEquals("Template" + (first + 1), OSDHost.api("GET", "templates/defaultName", null, null).json().getString("defaultTemplateName"));
        // The option lists are checked only by size, apart from the first machine action, which
        // must be 1.
        assertEquals(2, OSDHost.api("GET", "templates/diskAdjustmentActions", null, null).array().length());
        assertEquals(2, OSDHost.api("GET", "templates/postDeploymentSIDActions", null, null).array().length());
        assertEquals(1, OSDHost.api("GET", "templates/postDeploymentMachineActions", null, null).array().getJSONObject(0).getInt("machineAction"));

        // The device name comes back capitalized, "laptop" as "Laptop". The containment check also
        // relies on deviceCode being serialized before deviceName. The Toaster entry is refused
        // with IAM0005.
        Reply devices = OSDHost.api("PUT", "templates/deviceTypeMachinePatterns", "application/deviceTypeMachinePatterns.v1+json",
                new JSONObject().put("deviceTypeCodePatterns", new JSONArray().put(new JSONObject().put("deviceName", "laptop").put("deviceCode", "LTE"))
                        .put(new JSONObject().put("deviceName", "Desktop").put("deviceCode", "DSKE1"))));
        assertEquals(200, devices.status, devices.body);
        JSONArray codes = OSDHost.api("GET", "templates/deviceTypeMachinePatterns", null, null).json().getJSONArray("deviceTypeCodePatterns");
        assertTrue(codes.toString().contains("{\"deviceCode\":\"LTE\",\"deviceName\":\"Laptop\"}"), codes.toString());
        assertEquals(5, OSDHost.api("GET", "templates/machinePatternsLimits", null, null).json().getInt("deviceCodeLimit"));
        assertEquals("IAM0005", error(OSDHost.api("PUT", "templates/deviceTypeMachinePatterns", "application/deviceTypeMachinePatterns.v1+json",
                new JSONObject().put("deviceTypeCodePatterns", new JSONArray().put(new JSONObject().put("deviceName", "Toaster").put("deviceCode", "T"))))));

        // Sets code HQE1 for office 1 with roCodeLength 3 and roCodeSegment 2.
        Reply offices = OSDHost.api("PUT", "templates/remoteOfficeMachinePatterns", "application/remoteOfficeMachinePatterns.v1+json",
                new JSONObject().put("remoteOfficeCodePatterns", new JSONArray().put(new JSONObject().put("remoteOfficeID", 1).put("roCode", "HQE1")))
                        .put("roCodeLength", 3).put("roCodeSegment", 2));
        assertEquals(200, offices.status, offices.body);
        JSONObject office = OSDHost.api("GET", "templates/remoteOfficeMachinePatterns", null, null).json();
        assertTrue(office.getJSONArray("remoteOfficeCodePatterns").toString().contains("\"roCode\":\"HQE1\""), office.toString());
        // The length is compared as text, so the check passes whether the JSON holds it as a
        // number or a string.
        assertEquals("3", office.get("roCodeLength").toString());
        // An unknown office ID in the patterns is refused with OSDCOMMON0015.
        assertEquals("OSDCOMMON0015", error(OSDHost.api("PUT", "templates/remoteOfficeMachinePatterns", "application/remoteOfficeMachinePatterns.v1+json",
                new JSONObject().put("remoteOfficeCodePatterns", new JSONArray().put(new JSONObject().put("remoteOfficeID", 987654).put("roCode", "XY"))))));
    }
}
