/*
 * Builds images through the same steps the imaging agent takes and checks ImagingController's
 * answers at each stage. resource registers a computer and a socket listener that writes each
 * message the server sends to AGENT; startImaging asks for an image and returns the imageID and
 * partitionIDs; imageStatus then plays the agent's status reports, and awaitStatus polls until the
 * stored status follows. Because the servlets and the socket answer apart from the REST reply,
 * every check of a result the agent caused goes through await. SHARES, the cached credential and
 * AGENT are shared by every test, so names and share folders carry the SHARES prefix and sentTo
 * filters messages by resource.
 */
package com.me.osd.imaging.api.v1.controller;

import static com.me.osd.test.OSDHost.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 10: images through ImagingController. The images are made the way the imaging agent makes
 * them: a resource added through the REST API whose agent connects over the program's web socket,
 * reports its computer details, and answers the image creation request with ImageStatus / InProgress / Error / AgentLog posts to the servlets.
 */
class ImagingControllerJobTest {

    /** What the server sent to the connected agents: "resourceID message". */
    static final List<String> AGENT = new CopyOnWriteArrayList<>();
    /**
     * "Ij" and the clock's last six digits in base 36, e.g. 123456 gives "Ij2n9c"; it starts each
     * repository name and share folder, so the folders of one run are mostly kept apart from those
     * of earlier runs.
     */
    static final String SHARES = "Ij" + Long.toString(System.nanoTime() % 1000000, 36);
    /**
     * Null until credential first runs.
     */
    private static Long credentialID;

    static Reply api(String method, String path, String type, Object body) throws Exception {
        return OSDHost.api(method, path, type, body);
    }

    /**
     * A reply that is a JSON array is wrapped under "list", so that callers always get an object;
     * the failure message carries the path.
     */
    static JSONObject get(String path) throws Exception {
        Reply reply = api("GET", path, null, null);
        assertEquals(200, reply.status, path + " " + reply.body);
        return reply.body.startsWith("[") ? new JSONObject().put("list", reply.array()) : reply.json();
    }

    static void assertError(Reply reply, int status, String code) {
        assertEquals(status, reply.status, reply.body);
        assertEquals(code, reply.json().getString("errorCode"), reply.body);
    }

    /** The host's managed domain IMGDOM and its credential (the host keeps domains and credentials). */
    static synchronized long credential() throws Exception {
        if (credentialID == null) {
            // The first element of the returned array is taken as the credential ID.
            credentialID = OSDHost.domainCredential("IMGDOM", false, "imgcred", "imager", true)[0];
        }
        return credentialID;
    }

    /**
     * Creates the folder if it is missing, an existing one being reused, and returns its path for
     * files written as the agent would.
     */
    static Path share(String folder) throws Exception {
        return Files.createDirectories(Path.of(System.getProperty("osd.share.root"), SHARES, folder));
    }

    /** An image repository added through the REST API, on a share folder under the share root. */
    static long repository(String name, long remoteOfficeID) throws Exception {
        // Makes sure the domain and credential exist before the repository refers to them.
        credential();
        share(name);
        JSONObject body = new JSONObject().put("repositoryName", SHARES + name).put("repositoryPath", "\\\\osdhost\\" + SHARES + "\\" + name)
                .put("credentialID", credential()).put("remoteOfficeID", remoteOfficeID);
        Reply reply = api("POST", "repositories/image", "application/repositoryDetails.v1+json", body);
        assertEquals(200, reply.status, reply.body);
        return reply.json().getLong("repositoryID");
    }

    /** A computer added as an imaging resource, its agent connected and its computer details reported. */
    static long resource(String computer) throws Exception {
        JSONObject body = new JSONObject().put("computerName", computer).put("domainName", "IMGDOM").put("remoteOfficeID", 1).put("resourceType", "image");
        credential();
        Reply reply = api("POST", "resources", "application/resourceDetails.v1+json", body);
        assertEquals(200, reply.status, reply.body);
        long id = reply.json().getLong("resourceID");
        // The listener is connected before the details are reported, so the image creation request
        // sent later is captured, each entry prefixed with this resource's ID.
        OSDHost.imagingAgent(id, message -> AGENT.add(id + " " + message));
        // The MAC's last byte and the IP's last octet come from the ID in decimal: ID 7 gives
        // 00:50:56:00:00:17 and 10.0.0.7.
        agent("/osd/agentinstall", new JSONObject().put("ComputerDetails", new JSONObject().put("OSD_RESOURCE_ID", id).put("COMPUTER_NAME", computer)
                .put("COMPUTER_DOMAIN_NAME", "IMGDOM").put("BRANCH_OFFICE_ID", 1).put("MAC_ADDRESS", "00:50:56:00:00:" + (10 + id % 80))
                .put("IP_ADDRESS", "10.0.0." + id).put("COMPUTER_DNS_NAME", computer + ".imgdom").put("OS_NAME", "Windows 10 Pro").put("OS_TYPE", 2)
                .put("OS_ARCHITECTURE", 64).put("SERIAL_NUMBER", "SN" + id).put("PROCESSOR_NAME", "Xeon").put("RAM_SIZE", 8589934592L)
                .put("BUILD_NUMBER", 19045).put("MAJOR_VERSION", 10).put("MINOR_VERSION", 0)));
        // The details are stored asynchronously; a stored OS_NAME shows they were processed.
        assertNotNull(await(() -> SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), id, 0))
                .getFirstValue("OSDResource", "OS_NAME")));
        return id;
    }

    static void agent(String servlet, JSONObject message) throws Exception {
        // CustomerId=1 goes with every agent post, and only the HTTP status is checked, since the
        // server's work on the message follows later.
        assertEquals(200, OSDHost.call("POST", servlet + "?CustomerId=1", "application/json", message.toString()).status);
    }

    /**
     * partitionType is 0 for a partition with no drive letter and 1 otherwise, and endOffset is
     * start plus total: the System partition, 100000000 bytes from 1048576, ends at 101048576,
     * where Windows begins.
     */
    static JSONObject partition(String name, String letter, long total, long used, long start) {
        return new JSONObject().put("partitionName", name).put("partitionLetter", letter).put("fileSystem", "NTFS").put("totalSpace", total)
                .put("usedSpace", used).put("partitionType", letter.isEmpty() ? 0 : 1).put("startOffset", start).put("endOffset", start + total)
                .put("isEncrypted", false).put("isShrinkCompleted", false);
    }

    /** Starts imaging of disk 0 (a system and a Windows partition) on the resource; gives imageID and partitionIDs. */
    static JSONObject startImaging(long resourceID, String imageName, long repositoryID) throws Exception {
        JSONObject disk = new JSONObject().put("diskNumber", 0).put("diskSize", 500000000000L).put("diskDriveType", 4).put("diskStyle", "GPT")
                .put("biosMode", "UEFI").put("secureBootMode", 1)
                .put("partitions", new JSONArray().put(partition("System", "", 100000000L, 30000000L, 1048576L))
                        .put(partition("Windows", "C", 400000000000L, 50000000000L, 101048576L)));
        JSONObject body = new JSONObject().put("imageName", imageName).put("repositoryID", repositoryID).put("operatingSystem", "Windows 10")
                .put("compressionLevel", 2).put("memoryUsage", 1).put("isImageRecreate", false).put("diskInfo", disk);
        Reply reply = api("POST", "resources/" + resourceID + "/image", "application/imageResourceDetails.v1+json", body);
        assertEquals(200, reply.status, reply.body);
        // resourceID and imageName are added to the reply, so that later helpers need only this
        // one object.
        return reply.json().put("resourceID", resourceID).put("imageName", imageName);
    }

    /** The agent's ImageStatus report (1 started, 2 completed, 3 stopped, 4 paused, 5 resumed). */
    static void imageStatus(JSONObject image, int status, long fileSize) throws Exception {
        // partitionIDs come in the order of startImaging's partitions, System then Windows, and
        // the report ties each of them to its offsets in the image file.
        JSONArray ids = image.getJSONArray("partitionIDs");
        // In the file, the header fills 0 to 512, System 512 to 1024, and Windows 1024 up to
        // fileSize.
        JSONArray partitions = new JSONArray()
                .put(new JSONObject().put("PARTITION_ID", ids.get(0)).put("DRIVE_NAME", "System").put("DRIVE_LETTER", "")
                        .put("IMAGE_PART_START_OFFSET", 512).put("IMAGE_PART_END_OFFSET", 1024))
                .put(new JSONObject().put("PARTITION_ID", ids.get(1)).put("DRIVE_NAME", "Windows").put("DRIVE_LETTER", "C")
                        .put("IMAGE_PART_START_OFFSET", 1024).put("IMAGE_PART_END_OFFSET", fileSize));
        JSONObject disk = new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 4).put("SECURE_BOOT", 1).put("HARD_DISK_SIZE", 500000000000L)
                .put("PARTITION_STYLE", "GPT");
        agent("/osd/imagecreation", new JSONObject().put("ImageStatus", new JSONObject().put("CODE", 4).put("STATUS", status)
                .put("IMAGE_ID", image.getLong("imageID")).put("BRANCH_OFFICE_ID", 1).put("COMPUTER_NAME", "agent").put("IS_GPT_EFI_AVAILABLE", 1)
                .put("FILE_SIZE", fileSize).put("AVG_SPEED", 52428800).put("IMAGE_HEADER_START_OFFSET", 0).put("IMAGE_HEADER_END_OFFSET", 512)
                .put("DISK_INFO", new JSONArray().put(new JSONObject().put("0", partitions)))
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk)))));
    }

    static JSONObject status(JSONObject image) throws Exception {
        return get("images/" + image.getLong("imageID") + "/status");
    }

    /**
     * Returns null until the stored status matches, so that await keeps polling, and then returns
     * that status object.
     */
    static JSONObject awaitStatus(JSONObject image, int imageStatus) throws Exception {
        return await(() -> {
            JSONObject status = status(image);
            return status.getInt("imageStatus") == imageStatus ? status : null;
        });
    }

    /** A completed image of a new resource, its file of the given size written to the repository's share as the agent does. */
    static JSONObject createdImage(String computer, String imageName, String repositoryFolder, long repositoryID, long fileSize) throws Exception {
        // A started report (1) makes the stored status 2, running; the helper waits for it before
        // going on.
        JSONObject image = startImaging(resource(computer), imageName, repositoryID);
        imageStatus(image, 1, fileSize);
        awaitStatus(image, 2);
        // The file must be on the share before the completion report; its size is cast to int, so
        // fileSize must fit an int.
        Files.write(share(repositoryFolder).resolve(imageName + ".osdi"), new byte[(int) fileSize]);
        // The completion report (2) makes the stored status 1, completed.
        imageStatus(image, 2, fileSize);
        assertNotNull(awaitStatus(image, 1));
        return image;
    }

    static JSONObject listed(String imageName) throws Exception {
        // A linear scan of the image list; null when no image has that name, for example before it
        // completes.
        JSONArray images = get("images").getJSONArray("list");
        for (int i = 0; i < images.length(); i++) {
            if (images.getJSONObject(i).getString("imageName").equals(imageName)) {
                return images.getJSONObject(i);
            }
        }
        return null;
    }

    /** The n-th message (from 1) the server sent to the resource's agent, awaited: the socket delivers it apart from the HTTP answer. */
    static String sentTo(long resourceID, int n) throws Exception {
        // Counts only this resource's messages: n = 2 skips its first message. Until enough have
        // come, orElse(null) keeps await polling.
        return await(() -> AGENT.stream().filter(m -> m.startsWith(resourceID + " ")).skip(n - 1).findFirst()
                .map(m -> m.substring(m.indexOf(' ') + 1)).orElse(null));
    }

    @Test
    void anImageMadeByTheAgentIsListedWithItsProgressPartitionsAndComputer() throws Exception {
        long repositoryID = repository("Base", 1);
        JSONObject image = startImaging(resource("IMG-BASE1"), "ImgCtlBase", repositoryID);
        long imageID = image.getLong("imageID");
        // The first message to the agent is the creation request, carrying the new IMAGE_ID and
        // the file name <imageName>.osdi.
        JSONObject request = new JSONObject(sentTo(image.getLong("resourceID"), 1)).getJSONObject("OSDRequest").getJSONObject("ImageCreation");
        assertEquals(imageID, request.getLong("IMAGE_ID"));
        assertEquals("ImgCtlBase.osdi", request.getJSONObject("STORAGE_DETAILS").getString("FILE_NAME"));
        assertEquals(-1, status(image).getInt("imageStatus")); // requested, the agent has not answered yet

        // Reports the start and waits for stored status 2 before sending progress.
        imageStatus(image, 1, 0);
        awaitStatus(image, 2);
        JSONArray ids = image.getJSONArray("partitionIDs");
        // Progress as the agent sends it: the overall figures and one entry per partition, with
        // speeds as byte-per-second strings.
        agent("/osd/imagecreation", new JSONObject().put("InProgress", new JSONObject().put("CODE", 4).put("IMAGE_ID", imageID).put("IMAGE_SIZE", 50030000000L)
                .put("COMPLETED_SIZE", 25015000000L).put("COMPLETED_PERCENT", 50.0).put("ESTIMATED_TIME", "600").put("SPEED", "41943040")
                .put("PARTITION_COMPLETION", new JSONArray()
                        .put(new JSONObject().put("PARTITION_ID", ids.get(0)).put("IMAGE_SIZE", 30000000).put("COMPLETED_SIZE", 30000000)
                                .put("COMPLETED_PERCENT", 100.0).put("ESTIMATED_TIME", "0").put("SPEED", "41943040"))
                        .put(new JSONObject().put("PARTITION_ID", ids.get(1)).put("IMAGE_SIZE", 50000000000L).put("COMPLETED_SIZE", 24985000000L)
                                .put("COMPLETED_PERCENT", 49.97).put("ESTIMATED_TIME", "600").put("SPEED", "41943040")))));
        // Polls until the progress is stored, shown by a completedSize above zero.
        JSONObject halfway = await(() -> status(image).getJSONObject("overallProgress").getLong("completedSize") > 0 ? status(image) : null);
        assertEquals(50.0, halfway.getJSONObject("overallProgress").getDouble("completedPercent"));
        // 41943040 bytes per second divided by 1048576 is 40, shown as "40.00 MB/sec".
        assertEquals("40.00 MB/sec", halfway.getJSONObject("overallProgress").getString("speed"));
        assertEquals(2, halfway.getJSONArray("partitionsProgress").length());
        assertNull(listed("ImgCtlBase")); // only completed images are listed

        // Completion with a file size of 31000000000 bytes, which the list reports as imageSize.
        imageStatus(image, 2, 31000000000L);
        JSONObject done = awaitStatus(image, 1);
        // AVG_SPEED 52428800 divided by 1048576 gives 50.00 MB/sec.
        assertEquals("50.00 MB/sec", done.getJSONObject("overallProgress").getString("averageSpeed"));
        assertEquals(100.0, done.getJSONObject("overallProgress").getDouble("completedPercent"));
        JSONObject item = listed("ImgCtlBase");
        assertEquals(31000000000L, item.getLong("imageSize"));
        // The listed path is the repository's share path followed by the file name.
        assertEquals("\\\\osdhost\\" + SHARES + "\\Base\\ImgCtlBase.osdi", item.getString("imagePath"));
        JSONObject details = get("images/" + imageID);
        assertEquals(2, details.getJSONObject("imageSettings").getInt("compressionLevel"));
        assertEquals("Windows", details.getJSONArray("partitions").getJSONObject(1).getString("partitionName"));
        JSONObject computer = get("images/" + imageID + "/resource");
        assertEquals("IMG-BASE1", computer.getString("computerName"));
        // diskDriveType 4, as sent in startImaging and the reports, is shown as "SSD".
        assertEquals("SSD", computer.getString("diskDriveType"));
        // 500000000000 bytes divided by 1073741824 is 465.66 GB.
        assertEquals("465.66 GB", computer.getString("diskSize"));
        // usedSpace is the Windows partition's 50000000000 from startImaging.
        assertEquals(50000000000L, get("images/" + imageID + "/partitions").getJSONArray("list").getJSONObject(1).getLong("usedSpace"));
        assertTrue(get("images/status").getBoolean("isImageCreatedSuccessfully"));
        assertError(api("GET", "images/987654/partitions", null, null), 404, "OSDIMAGE0001");
    }

    @Test
    void stopPauseResumeAndRetryFollowTheAgentsAnswers() throws Exception {
        long repositoryID = repository("Ctl", 1);
        JSONObject image = startImaging(resource("IMG-CTL1"), "ImgCtlRun", repositoryID);
        String path = "images/" + image.getLong("imageID");
        long resourceID = image.getLong("resourceID");
        assertError(api("PUT", path + "/pause", null, null), 400, "OSDIMAGE0003"); // not running yet
        imageStatus(image, 1, 0);
        awaitStatus(image, 2);
        // startBody is enough here, because the request is refused before its disk details matter.
        assertError(api("POST", "resources/" + resourceID + "/image", "application/imageResourceDetails.v1+json",
                startBody("ImgCtlTwice", repositoryID)), 400, "OSDRESOURCE0002"); // one image at a time per computer

        // A pause request goes to the agent as its second message, with REQUEST_TYPE 3, and the
        // stored status is 6 until the agent answers.
        assertTrue(api("PUT", path + "/pause", null, null).json().getBoolean("isImagePauseRequestSent"));
        assertEquals(3, new JSONObject(sentTo(resourceID, 2)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
        assertEquals(6, status(image).getInt("imageStatus"));
        assertError(api("PUT", path + "/resume", null, null), 400, "OSDIMAGE0004"); // pausing, not yet paused
        // The agent's paused report (4) gives stored status 4; only then is resume accepted.
        imageStatus(image, 4, 0);
        awaitStatus(image, 4);
        // While the resume is pending the stored status is 8; the agent's resumed report (5)
        // brings it back to 2.
        assertTrue(api("PUT", path + "/resume", null, null).json().getBoolean("isImageResumeRequestSent"));
        assertEquals(8, status(image).getInt("imageStatus"));
        imageStatus(image, 5, 0);
        awaitStatus(image, 2);
        assertError(api("PUT", path + "/retry", null, null), 400, "OSDIMAGE0005"); // only a failed image is retried
        // The stop is the fourth message to this agent, after create, pause and resume, and it has
        // REQUEST_TYPE 2.
        assertTrue(api("PUT", path + "/stop", null, null).json().getBoolean("isImageStopRequestSent"));
        assertEquals(2, new JSONObject(sentTo(resourceID, 4)).getJSONObject("OSDRequest").getInt("REQUEST_TYPE"));
        // The agent's stopped report (3) gives stored status 5 with the STOPPED remark, after
        // which another stop is refused.
        imageStatus(image, 3, 0);
        assertEquals("osd.imgLib.imaging.IMAGE_CREATION_STOPPED", awaitStatus(image, 5).getString("imageRemarks"));
        assertError(api("PUT", path + "/stop", null, null), 400, "OSDIMAGE0025");

        // With the first image stopped, the same computer may start another; its creation request
        // is message 5.
        JSONObject failing = startImaging(resourceID, "ImgCtlFail", repositoryID);
        imageStatus(failing, 1, 0);
        awaitStatus(failing, 2);
        // An error report from the agent about the running image.
        agent("/osd/imagecreation", new JSONObject().put("Error", new JSONObject().put("CODE", 4).put("IMAGE_ID", failing.getLong("imageID"))
                .put("OSD_RESOURCE_ID", resourceID).put("BRANCH_OFFICE_ID", 1).put("COMPUTER_NAME", "IMG-CTL1").put("ERROR_MESSAGE", "Network path lost").put("SYSTEM_ERROR_CODE", 53)
                .put("INTERNAL_ERROR_CODE", 7).put("SYSTEM_MODULE", 1).put("SYSTEM_LINE_NUM", 10).put("INTERNAL_MODULE", 2).put("INTERNAL_LINE_NUM", 20)
                .put("FILE_ACCESS_TYPE", 1).put("REQ_TYPE", 1).put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0",
                        new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 4).put("SECURE_BOOT", 1).put("HARD_DISK_SIZE", 500000000000L)
                .put("PARTITION_STYLE", "GPT"))))));
        // The failure is stored as status 0, flagged as a network error that may be retried.
        JSONObject failed = awaitStatus(failing, 0);
        assertTrue(failed.getBoolean("showRetry"));
        assertTrue(failed.getBoolean("isNetworkError"));
        // The retry is message 6, with REQUEST_TYPE 17, and carries the failed image's IMAGE_ID.
        assertTrue(api("PUT", "images/" + failing.getLong("imageID") + "/retry", null, null).json().getBoolean("isImageRetryRequestSent"));
        JSONObject retry = new JSONObject(sentTo(resourceID, 6)).getJSONObject("OSDRequest");
        assertEquals(17, retry.getInt("REQUEST_TYPE"));
        assertEquals(failing.getLong("imageID"), retry.getJSONObject("ImageCreation").getLong("IMAGE_ID"));
    }

    /**
     * A small valid body with one 10-byte partition, for requests that are expected to be refused.
     */
    static JSONObject startBody(String imageName, long repositoryID) {
        return new JSONObject().put("imageName", imageName).put("repositoryID", repositoryID).put("operatingSystem", "Windows 10")
                .put("compressionLevel", 2).put("memoryUsage", 1).put("isImageRecreate", false)
                .put("diskInfo", new JSONObject().put("diskNumber", 0).put("diskSize", 1L).put("diskDriveType", 4).put("diskStyle", "GPT")
                        .put("biosMode", "UEFI").put("secureBootMode", 1).put("partitions", new JSONArray().put(partition("C", "C", 10, 5, 0))));
    }

    @Test
    void imageNamesAreNumberedAndCheckedForUseAndForm() throws Exception {
        // Like the task names, each defaultName request moves the number on by one.
        int first = Integer.parseInt(get("images/defaultName").getString("defaultImageName").substring("Image".length()));
        assertEquals("Image" + (first + 1), get("images/defaultName").getString("defaultImageName"));
        assertTrue(get("images/checkName?imageName=ImgCtlFresh").getBoolean("isImageNameAvailable"));
        JSONObject image = startImaging(resource("IMG-NAME1"), "ImgCtlTaken", repository("Names", 1));
        assertError(api("GET", "images/checkName?imageName=imgctltaken", null, null), 400, "OSDIMAGE0020"); // any case
        assertError(api("GET", "images/checkName?imageName=", null, null), 400, "GENERIC0003");
        // A colon, a leading dot and a 101-character name are refused as malformed or too long,
        // while a dot inside a name is allowed.
        assertError(api("GET", "images/checkName?imageName=a%3Ab", null, null), 400, "OSDIMAGE0022");
        assertError(api("GET", "images/checkName?imageName=.img", null, null), 400, "OSDIMAGE0022"); // no leading dot
        assertTrue(get("images/checkName?imageName=win10.v2").getBoolean("isImageNameAvailable"));
        assertError(api("GET", "images/checkName?imageName=" + "x".repeat(101), null, null), 400, "OSDIMAGE0021");
        // An image only requested, never completed, can still be deleted.
        assertTrue(api("DELETE", "images/" + image.getLong("imageID"), null, null).json().getBoolean("isImageDeleted"));
        assertTrue(get("images/checkName?imageName=ImgCtlTaken").getBoolean("isImageNameAvailable")); // a deleted image frees its name
    }

    @Test
    void theAgentsImagingLogIsKeptPerImageAndReadBackByFile() throws Exception {
        JSONObject image = startImaging(resource("IMG-LOG1"), "ImgCtlLog", repository("Log", 1));
        String path = "images/" + image.getLong("imageID");
        assertFalse(get(path + "/logs").getBoolean("isImageLogAvailable"));
        // The agent's log post, keyed by IMAGE_ID; TASK_ID 4 is sent as the agent sends it.
        agent("/osd/log", new JSONObject().put("AgentLog", new JSONObject().put("TASK_ID", 4).put("IMAGE_ID", image.getLong("imageID"))
                .put("LOG_MSG", "Capturing partition C:\nwrote 2 GB")));
        assertTrue(await(() -> get(path + "/logs").getBoolean("isImageLogAvailable")));
        assertEquals(1, get(path + "/logs").getInt("imagingLogFiles"));
        // Log files are numbered from 1, and asking for file 2 of a one-file log is answered 404.
        String content = get(path + "/imagingLogs?logFile=1").getString("imagingLogContent");
        assertTrue(content.contains("Capturing partition C:\nwrote 2 GB"), content);
        assertEquals(content, get(path + "/imagingLogs").getString("imagingLogContent")); // the first file by default
        assertError(api("GET", path + "/imagingLogs?logFile=2", null, null), 404, "OSDIMAGE0016");
    }

    @Test
    void aCompletedImageIsValidatedOnItsShareAndMovedOnlyToACopyOfTheSameSize() throws Exception {
        long from = repository("MoveFrom", 1);
        long to = repository("MoveTo", 1);
        // A completed 4096-byte image in the MoveFrom repository.
        JSONObject image = createdImage("IMG-MOVE1", "ImgCtlMove", "MoveFrom", from, 4096);
        String path = "images/" + image.getLong("imageID");
        JSONObject valid = get(path + "/validate");
        assertTrue(valid.getBoolean("isImageFileAvailable"));
        assertFalse(valid.getBoolean("isImageInHiddenShare"));

        // Moving to the repository that already holds the image is refused.
        assertError(api("PUT", path + "/move/" + from, null, null), 400, "OSDREPO0012");
        // A move only records a file that is already at the target; with none there, the move and
        // its GET check both report false.
        JSONObject missing = api("PUT", path + "/move/" + to, null, null).json();
        assertFalse(missing.getBoolean("isImageMoved"));
        assertEquals(2, missing.getInt("repositoryErrorCode")); // the file is not on the target share yet
        assertFalse(get(path + "/move/" + to).getBoolean("isImageMoved"));
        // A 100-byte file at the target is refused, because its size differs from the image's 4096
        // bytes.
        Files.write(share("MoveTo").resolve("ImgCtlMove.osdi"), new byte[100]);
        assertError(api("PUT", path + "/move/" + to, null, null), 400, "OSDIMAGE0019");
        Files.write(share("MoveTo").resolve("ImgCtlMove.osdi"), new byte[4096]);
        // With a file of the right size the move succeeds, and the image's repositoryID becomes
        // the target's.
        assertTrue(api("PUT", path + "/move/" + to, null, null).json().getBoolean("isImageMoved"));
        assertTrue(get(path + "/move/" + to).getBoolean("isImageMoved"));
        assertEquals(to, get(path).getLong("repositoryID"));

        // Once the file is gone from the repository now recorded, validation fails.
        Files.delete(share("MoveTo").resolve("ImgCtlMove.osdi"));
        assertError(api("GET", path + "/validate", null, null), 400, "OSDIMAGE0009");
    }

    static JSONObject replication(JSONObject image) throws Exception {
        JSONArray replications = get("images/" + image.getLong("imageID") + "/replications").getJSONArray("list");
        // The newest replication, taken as the last entry, or null when there is none.
        return replications.isEmpty() ? null : replications.getJSONObject(replications.length() - 1);
    }

    @Test
    void aCompletedImageIsReplicatedToARemoteOfficeRepositoryOnceItsShareIsServed() throws Exception {
        long local = repository("Rep", 1);
        JSONObject image = createdImage("IMG-REP1", "ImgCtlRep", "Rep", local, 2048);
        // A remote office with its own repository on a share, as the replication target.
        long office = OSDHost.remoteOffice(SHARES + " Branch", true);
        long branchRepository = repository("RepBranch", office);
        String path = "images/" + image.getLong("imageID") + "/replicate";
        String type = "application/initiateImageReplicationDetails.v1+json";
        JSONObject target = new JSONObject().put("remoteOfficeID", office).put("repositoryID", branchRepository);
        // An on-demand replication without dataTransferRate is refused.
        assertError(api("PUT", path, type, new JSONObject().put("remoteOfficeDetails", new JSONArray().put(target)).put("isOnDemandReplication", true)),
                400, "GENERIC0003"); // an on-demand replication needs its rate
        // A repository that does not belong to the office is answered not found.
        assertError(api("PUT", path, type, new JSONObject().put("isOnDemandReplication", false).put("remoteOfficeDetails",
                new JSONArray().put(new JSONObject().put("remoteOfficeID", office).put("repositoryID", local)))), 404, "OSDREPO0002");
        JSONObject request = new JSONObject().put("remoteOfficeDetails", new JSONArray().put(target)).put("isOnDemandReplication", true)
                .put("dataTransferRate", 2048);

        // the server publishes the local repository's folder over HTTP as it sends the replication to the office
        assertTrue(api("PUT", path, type, request).json().getBoolean("isImageReplicationInitiated"));
        JSONObject ready = replication(image);
        assertEquals(-1, ready.getInt("replicationStatus")); // sent to the office, yet to start
        // A dataTransferRate of 2048 is shown as 2048 / 1024 = "2.00 MB/sec".
        assertEquals("2.00 MB/sec", ready.getString("dataTransferRate"));
        assertEquals(office, ready.getLong("remoteOfficeID"));
        assertFalse(ready.getBoolean("isImageAvailable"));
        // The served file is the 2048 zero bytes written by createdImage, under the repository's
        // name, SHARES followed by "Rep".
        assertEquals(2048, OSDHost.get("/" + SHARES + "Rep/ImgCtlRep.osdi").body.length()); // the replication's HTTP_URL
        String replicationPath = "images/replications/" + ready.getLong("replicationID");
        // Replicate is accepted here while pause is not; stop then sets replicationStatus 5, after
        // which resume and replicate are refused.
        assertTrue(api("PUT", replicationPath + "/replicate", null, null).json().getBoolean("isImageReplicationInitiated"));
        assertError(api("PUT", replicationPath + "/pause", null, null), 400, "OSDIMAGE0012"); // only a running one pauses
        assertTrue(api("PUT", replicationPath + "/stop", null, null).json().getBoolean("isImageReplicationStopped"));
        assertEquals(5, replication(image).getInt("replicationStatus"));
        assertError(api("PUT", replicationPath + "/resume", null, null), 400, "OSDIMAGE0013");
        assertError(api("PUT", replicationPath + "/replicate", null, null), 400, "OSDIMAGE0015");
        assertError(api("DELETE", "images/" + image.getLong("imageID"), null, null), 400, "OSDIMAGE0007"); // a replication is still going on
        // The status filter finds the stopped replication and none with status 1.
        assertEquals(1, get("images/" + image.getLong("imageID") + "/replications?replicationStatus=5").getJSONArray("list").length());
        assertEquals(0, get("images/" + image.getLong("imageID") + "/replications?replicationStatus=1").getJSONArray("list").length());
        assertTrue(api("DELETE", replicationPath, null, null).json().getBoolean("isImageReplicationDeleted"));
        // Deleting the replication leaves the image with none.
        assertNull(replication(image));
    }

    @Test
    void imagesAreDeletedSinglyOrTogetherWithTheirFiles() throws Exception {
        long repositoryID = repository("Del", 1);
        JSONObject first = createdImage("IMG-DEL1", "ImgCtlDelA", "Del", repositoryID, 1024);
        JSONObject second = createdImage("IMG-DEL2", "ImgCtlDelB", "Del", repositoryID, 1024);
        JSONObject third = createdImage("IMG-DEL3", "ImgCtlDelC", "Del", repositoryID, 1024);
        // A bulk delete without imageIDs is refused.
        assertError(api("DELETE", "images", "application/imageIDs.v1+json", new JSONObject()), 400, "GENERIC0003");
        JSONObject ids = new JSONObject().put("imageIDs", new JSONArray().put(first.getLong("imageID")).put(second.getLong("imageID")));
        // The bulk delete removes only the listed images and their .osdi files; the third image
        // and its file stay.
        assertTrue(api("DELETE", "images", "application/imageIDs.v1+json", ids).json().getBoolean("isImageDeleted"));
        assertNull(listed("ImgCtlDelA"));
        assertNull(listed("ImgCtlDelB"));
        assertNotNull(listed("ImgCtlDelC"));
        assertFalse(Files.exists(share("Del").resolve("ImgCtlDelA.osdi")));
        assertTrue(Files.exists(share("Del").resolve("ImgCtlDelC.osdi")));
        assertError(api("GET", "images/" + first.getLong("imageID") + "/status", null, null), 404, "OSDIMAGE0001");
        assertTrue(api("DELETE", "images/" + third.getLong("imageID"), null, null).json().getBoolean("isImageDeleted"));
        assertNull(listed("ImgCtlDelC"));
        // A second delete of the same image is answered not found.
        assertError(api("DELETE", "images/" + third.getLong("imageID"), null, null), 404, "OSDIMAGE0001");
    }
}
