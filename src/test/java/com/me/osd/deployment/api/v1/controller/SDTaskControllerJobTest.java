/*
 * Makes the stored rows that other job tests start from, and checks the standalone (SD) task
 * endpoints. image reports a finished offline image through the imaging servlet in the order the
 * agent uses: computer details first, then a started status, then a completed one, polling the
 * database between steps. template builds a deployment template on such an image, and driver
 * stores a driver from an agent's scan. task builds a valid SD task body once, from a template,
 * USB media with a driver and two MAC address entries, and each test gets its own copy to change.
 * The creation test expects a licence refusal with nothing stored, and the other tests check
 * validation and not-found answers.
 */
package com.me.osd.deployment.api.v1.controller;

import static com.me.osd.test.OSDHost.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Standalone deployment tasks; the public helpers make the stored rows other job tests start from. */
public class SDTaskControllerJobTest {

    /**
     * "sd" and six digits from the clock, e.g. a nanoTime ending in 123456 gives "sd123456". It
     * names the share folders, repositories, template, media and task, and its digits end the two
     * MAC addresses.
     */
    public static final String RUN = "sd" + String.format("%06d", System.nanoTime() % 1000000);

    /**
     * Posts raw JSON text to a servlet path; the reply is not checked.
     */
    public static Reply post(String path, Object message) throws Exception {
        return OSDHost.call("POST", path, "application/json", message.toString());
    }


    /**
     * Creates the share folder under osd.share.root/RUN/name and registers it as a repository of
     * the given kind ("image" or "autoDriver") at \\osdhost\RUN\name. Asserts 200 and returns the
     * repositoryID.
     */
    private static long repository(String kind, String name) throws Exception {
        OSDHost.credential();
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), RUN, name));
        JSONObject body = new JSONObject().put("repositoryName", name).put("repositoryPath", "\\\\osdhost\\" + RUN + "\\" + name)
                .put("credentialID", OSDHost.credential()).put("remoteOfficeID", 1).put("migrateDrivers", false);
        Reply reply = OSDHost.api("POST", "repositories/" + kind, "application/repositoryDetails.v1+json", body);
        assertEquals(200, reply.status, reply.body);
        return reply.json().getLong("repositoryID");
    }

    /** The stored image of that name (ImageDetails), or null. */
    private static Row image(String imageName) throws Exception {
        // The test only needs the first matching row. When none is there yet, await treats the
        // null as "not yet" and polls again.
        return SyMUtil.getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL))
                .getFirstRow("ImageDetails");
    }

    /** A completed offline image of a computer running the given OS, reported by the imaging agent; returns its id. */
    public static long image(String imageName, String os) throws Exception {
        // Every image gets its own repository and computer, both named after the image.
        long repositoryID = repository("image", imageName + "Repo");
        String computer = "PC-" + imageName;
        // Used both as TIMESTAMP and as CLIENT_ID in the status report.
        long timestamp = System.nanoTime();
        // The last four MAC bytes come from the four bytes of the computer name's hash, so the
        // same name always yields the same MAC.
        post("/osd/imagecreation", new JSONObject().put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                .put("BRANCH_OFFICE_ID", 1).put("IS_OFFLINE_IMAGE", 1).put("OS_NAME", os).put("OS_TYPE", 2).put("OS_ARCHITECTURE", 64)
                .put("MAC_ADDRESS", String.format("00:50:%02X:%02X:%02X:%02X", (byte) computer.hashCode() & 0xFF, (computer.hashCode() >> 8) & 0xFF, (computer.hashCode() >> 16) & 0xFF, (computer.hashCode() >> 24) & 0xFF)).put("MANUFACTURER_NAME", "Acme").put("MODEL_NAME", "A100").put("RAM_SIZE", 8589934592L)));
        // the computer details and the image status go to different queues: the computer first
        await(() -> OSDHost.api("GET", "resources", null, null).body.contains("\"" + computer + "\""));
        // One disk, 0, with one NTFS partition that holds the OS and covers offsets 0 to 100000.
        JSONObject partition = new JSONObject().put("DRIVE_NAME", "System").put("DRIVE_LETTER", "C").put("FILE_SYSTEM", "NTFS").put("TOTAL_SIZE", 100000)
                .put("USED_SPACE", 20000).put("IS_OSAVAILABLE", 1).put("ENCRYPTION_STATUS", 0).put("IMAGE_PART_START_OFFSET", 0).put("IMAGE_PART_END_OFFSET", 100000);
        JSONObject disk = new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 4).put("HARD_DISK_SIZE", 150000).put("SECURE_BOOT", "1").put("PARTITION_STYLE", "GPT");
        // IMAGE_ID -1, because the image row does not exist yet; the server finds the image by
        // name, computer and repository.
        JSONObject status = new JSONObject().put("CODE", 4).put("STATUS", 1).put("IMAGE_ID", -1).put("BRANCH_OFFICE_ID", 1).put("COMPUTER_NAME", computer)
                .put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("IMAGE_NAME", imageName).put("USER_NAME", "admin").put("TIMESTAMP", timestamp).put("CLIENT_ID", timestamp)
                .put("SHARE_REPOSITORY_ID", repositoryID).put("IS_GPT_EFI_AVAILABLE", 1).put("COMPRESSION_LEVEL", 2).put("MEMORY_USAGE_LEVEL", 1).put("FILE_SIZE", 45000)
                .put("IMAGE_HEADER_START_OFFSET", 0).put("IMAGE_HEADER_END_OFFSET", 512).put("AVG_SPEED", 300)
                .put("DISK_INFO", new JSONArray().put(new JSONObject().put("0", new JSONArray().put(partition))))
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk)));
        // The first report, with STATUS 1, creates the ImageDetails row; the next report is sent
        // only once that row is there.
        post("/osd/imagecreation", new JSONObject().put("ImageStatus", status));
        await(() -> image(imageName) != null);
        // put changes the same object, so the completion report repeats every field with STATUS
        // set to 2.
        post("/osd/imagecreation", new JSONObject().put("ImageStatus", status.put("STATUS", 2)));
        // Polls until the stored IMAGE_STATUS is 1, the value the agent's STATUS 2 leads to, then
        // returns the stored IMAGE_ID.
        return await(() -> Integer.valueOf(1).equals(image(imageName).get("IMAGE_STATUS")) ? (Long) image(imageName).get("IMAGE_ID") : null);
    }

    /** A deployment template of a new image; returns its id. */
    public static long template(String name) throws Exception {
        // The image is named after the template with "Img" added.
        long imageID = image(name + "Img", "Windows 10 Pro");
        String partitions = OSDHost.api("GET", "images/" + imageID + "/partitions", null, null).body;
        // Takes the first partitionID in the reply text, so the template deploys one partition;
        // the assertion prints the body if none is found.
        Matcher partition = Pattern.compile("\"partitionID\":(\\d+)").matcher(partitions);
        assertTrue(partition.find(), partitions);
        JSONObject template = new JSONObject().put("templateName", name).put("imageID", imageID)
                .put("partitions", new JSONArray().put(new JSONObject().put("partitionID", Long.parseLong(partition.group(1)))));
        Reply reply = OSDHost.api("POST", "templates", "application/deploymentTemplateDetails.v1+json", template);
        assertEquals(200, reply.status, reply.body);
        return reply.json().getLong("templateID");
    }

    /** A driver collected by an agent into a new automatic driver repository; returns its id. */
    public static long driver(String name) throws Exception {
        // The repository's name ends in "Lib"; its ID is not needed because the server files the
        // scanned driver by itself.
        repository("autoDriver", name + "Lib");
        // The INF file name is the key that the database lookup below waits on, so each driver
        // name must be unique in the run.
        String inf = name + ".inf";
        JSONObject driver = new JSONObject().put("CLASS", "Net").put("VERSION", "1.0").put("INF_FILENAME", inf).put("DATE", "05/06/2021")
                .put("PROVIDER_NAME", "Maker" + name).put("SOURCE_FOLDER", "C:\\Drivers\\" + name)
                .put("DRIVER_INFO", new JSONArray().put(new JSONObject().put("PROCESSOR_ARCHITECTURE", 9).put("MAJOR_VERSION_FROM", 10).put("MINOR_VERSION_FROM", 0)
                        .put("BUILD_NUMBER_FROM", 0).put("MAJOR_VERSION_TO", 10).put("MINOR_VERSION_TO", 0).put("BUILD_NUMBER_TO", 0).put("PRODUCT_TYPE", 1)
                        .put("SUITE_MASK", 0).put("MANUFACTURER", "Maker" + name).put("HARDWARE_ID_LIST", new JSONArray().put("PCI\\VEN_" + name))));
        // A driver scan reply as an agent sends it to the request servlet, holding the one driver
        // above.
        post("/osd/request", new JSONObject().put("DriverDBReply", new JSONObject().put("TASK_STATUS", 4).put("CLIENT_ID", 1).put("MANUFACTURER_NAME", "Maker" + name)
                .put("MODEL_NAME", "Model" + name).put("REMOTE_OFFICE_ID", 1).put("ServerDBResponse", new JSONObject().put("DRIVER_SCAN_DETAILS", new JSONArray().put(driver)))));
        Criteria byInf = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"), inf, QueryConstants.EQUAL);
        // Waits until the driver row exists and returns its DRIVER_DETAILS_ID.
        return await(() -> (Long) SyMUtil.getPersistence().get("DriverLibraryDetails", byInf).getFirstValue("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
    }

    private static final String DETAILS = "application/SDTaskDetails.v1+json";
    /**
     * The SD task body, cached so that the template, media, driver and MAC entries are made once
     * per class run.
     */
    private static JSONObject task;

    /** A task of a new template and USB media for two new computers (made once for the class). */
    private static synchronized JSONObject task() throws Exception {
        if (task == null) {
            long template = template("SDTpl" + RUN);
            // USB media with WinPE 10 that carries the driver made just before; its mediaId goes
            // into the task.
            Reply media = OSDHost.api("POST", "media", "application/mediaDetails.v1+json", new JSONObject().put("isADKInstalled", true)
                    .put("addVendorDrivers", false).put("winPeVersion", "10").put("driverIds", new JSONArray().put(driver("sddrv" + RUN)))
                    .put("mediaType", 2).put("mediaName", "usb" + RUN).put("peMediaArchitecture", 2).put("peToolPath", "C:\\adk"));
            assertEquals(200, media.status, media.body);
            JSONArray macs = new JSONArray();
            // Two MAC prefixes, each completed with RUN's digits: "sd123456" gives
            // 00:50:56:D1:12:34 and 00:50:56:D2:12:34.
            for (String mac : new String[] {"00:50:56:D1:", "00:50:56:D2:"}) {
                Reply added = OSDHost.api("POST", "computersettings/macAddress", "application/macAddressDetails.v1+json",
                        new JSONObject().put("macAddress", mac + RUN.substring(2, 4) + ":" + RUN.substring(4, 6)));
                macs.put(added.json().getLong("macAddressID"));
            }
            String authCode = OSDHost.api("GET", "sdTasks/authCode", null, null).json().getString("authCode");
            task = new JSONObject().put("sdTaskName", "Task" + RUN).put("templateID", template).put("mediaId", media.json().getLong("mediaId"))
                    .put("authCode", authCode).put("macAddressIDs", macs).put("bandwidth", 100).put("sdDescription", "two computers");
        }
        // Returns a fresh copy built from the cached body's text, so a test's remove or put never
        // reaches the cache or the other tests.
        return new JSONObject(task.toString());
    }

    /**
     * Checks both the HTTP status and the errorCode, with the body in the failure message.
     */
    private static void assertError(Reply reply, int status, String errorCode) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(errorCode, reply.json().getString("errorCode"), reply.body);
    }

    @Test
    void createOfAValidTaskStopsAtTheLicenceCheckAndStoresNothing() throws Exception {
        JSONObject details = task();
        // The name is checked before and after the refused create, which shows the refusal left no
        // task behind.
        assertTrue(OSDHost.api("GET", "sdTasks/checkName?sdTaskName=" + details.getString("sdTaskName"), null, null).json().getBoolean("isSDTaskNameAvailable"));
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, details), 403, "OSDSDTASK0002");
        assertTrue(OSDHost.api("GET", "sdTasks/checkName?sdTaskName=" + details.getString("sdTaskName"), null, null).json().getBoolean("isSDTaskNameAvailable"));
    }

    @Test
    void createChecksNameAuthCodeBandwidthTemplateAndMediaBeforeTheLicence() throws Exception {
        JSONObject details = task();
        // Without bandwidth the create is refused, and the reply's first argument names the
        // missing field, which is read by sending the same body again.
        details.remove("bandwidth");
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, details), 400, "GENERIC0003");
        assertEquals("bandwidth", OSDHost.api("POST", "sdTasks", DETAILS, details).json().getJSONArray("arguments").getString(0));
        // A blank name, a malformed auth code, bandwidth 3073, an unknown template and unknown
        // media each fail with their own status and code, and each is tried on a fresh copy of the
        // valid body.
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, task().put("sdTaskName", "  ")), 400, "GENERIC0003");
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, task().put("authCode", "12")), 400, "OSDTASK0014");
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, task().put("bandwidth", 3073)), 400, "OSDTASK0021");
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, task().put("templateID", 987654)), 404, "OSDTEMPLATE0001");
        assertError(OSDHost.api("POST", "sdTasks", DETAILS, task().put("mediaId", 987654)), 404, "OSDMEDIA0010");
    }

    @Test
    void endpointsOfAnUnknownTaskAnswerNotFound() throws Exception {
        JSONObject details = task();
        assertError(OSDHost.api("PUT", "sdTasks/987654", DETAILS, details), 404, "OSDSDTASK0003");
        // Every GET on a missing task is answered 404 with the same code, whatever its subpath.
        for (String path : new String[] {"", "/authCode", "/createMedia", "/mediaDownload", "/toolDownload", "/imageDetails"}) {
            assertError(OSDHost.api("GET", "sdTasks/987654" + path, null, null), 404, "OSDSDTASK0003");
        }
        // Deleting a missing task still reports success, while a bulk delete without IDs is
        // refused.
        assertTrue(OSDHost.api("DELETE", "sdTasks/987654", null, null).json().getBoolean("isSDTaskDeleted"));
        assertError(OSDHost.api("DELETE", "sdTasks", "application/sdTaskIDs.v1+json", new JSONObject()), 400, "GENERIC0003");
        assertTrue(OSDHost.api("GET", "sdTasks/defaultName", null, null).json().getString("defaultSDTaskName").startsWith("StandaloneTask"));
    }
}
