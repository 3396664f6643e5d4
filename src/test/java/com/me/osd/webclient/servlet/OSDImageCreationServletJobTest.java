/*
 * Plays an offline imaging agent posting image creation reports to /osd/imagecreation, and checks
 * the stored image through the REST API. The helpers here are shared with the other servlet job
 * tests. post sends a JSON body to any agent endpoint, imageRepository makes a repository backed
 * by a share folder, and startedImage and createdImage take an image to the started or completed
 * state. Reports must go in order: computer details, then the start ImageStatus, then progress,
 * then a completion or an error. The same computer, image name and TIMESTAMP tie them together.
 * The server handles them on queues, so each step waits through await until the API shows its
 * effect.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 21: the imaging agent reports an image creation to /osd/imagecreation (queue osd-progress-queue). */
public class OSDImageCreationServletJobTest {

    /**
     * Uses the message's toString as the raw request body, so any JSONObject or prepared string
     * can be sent. The agent paths are outside the REST API, so this goes through call rather than
     * api.
     */
    public static Reply post(String path, Object message) throws Exception {
        return OSDHost.call("POST", path, "application/json", message.toString());
    }

    /** An image repository of the local office added through the REST API, on a share folder under the share root. */
    public static long imageRepository(String name) throws Exception {
        // The Java literal yields the UNC path \\localhost\<name>, and the folder created below
        // under osd.share.root stands behind that share name.
        JSONObject body = new JSONObject().put("repositoryName", name).put("repositoryPath", "\\\\localhost\\" + name)
                .put("credentialID", OSDHost.credential()).put("remoteOfficeID", 1);
        // createDirectories does not fail when the folder already exists, so a repeated name does
        // not break the setup.
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        // The body is the assertion message, so a refused repository shows the server's reason.
        Reply reply = OSDHost.api("POST", "repositories/image", "application/repositoryDetails.v1+json", body);
        assertEquals(200, reply.status, reply.body);
        return reply.json().getLong("repositoryID");
    }

    /**
     * Goes to a different queue from the ImageStatus reports, so callers must wait for the
     * computer to be stored before reporting a start.
     */
    public static JSONObject computerDetails(String computer) {
        return new JSONObject().put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                .put("BRANCH_OFFICE_ID", 1).put("IS_OFFLINE_IMAGE", 1).put("OS_NAME", "Windows 10 Pro").put("OS_TYPE", 2).put("OS_ARCHITECTURE", 64)
                .put("MANUFACTURER_NAME", "Acme").put("MODEL_NAME", "A100").put("RAM_SIZE", 8589934592L));
    }

    /**
     * Builds a new object on every call, so callers can add fields without changing other reports.
     */
    static JSONObject disk() {
        return new JSONObject().put("BIOS_MODE", "UEFI").put("DISK_DRIVE_TYPE", 4).put("HARD_DISK_SIZE", 150000).put("SECURE_BOOT", "1")
                .put("PARTITION_STYLE", "GPT");
    }

    /** The offline imaging agent's ImageStatus report (IMAGE_ID -1: the server knows the image by computer, name and TIMESTAMP). */
    static JSONObject imageStatus(int status, String imageName, String computer, long timestamp, long repositoryID) {
        // The used space of the two partitions, 20000 + 30000, gives the totalSize of 50000
        // checked in the first test. The offsets follow on from each other: the header ends at
        // 512, C runs 512–20512 and D runs 20512–50512.
        JSONArray partitions = new JSONArray()
                .put(new JSONObject().put("DRIVE_NAME", "System").put("DRIVE_LETTER", "C").put("FILE_SYSTEM", "NTFS").put("TOTAL_SIZE", 100000)
                        .put("USED_SPACE", 20000).put("IS_OSAVAILABLE", 1).put("ENCRYPTION_STATUS", 0).put("IMAGE_PART_START_OFFSET", 512)
                        .put("IMAGE_PART_END_OFFSET", 20512))
                .put(new JSONObject().put("DRIVE_NAME", "Data").put("DRIVE_LETTER", "D").put("FILE_SYSTEM", "NTFS").put("TOTAL_SIZE", 50000)
                        .put("USED_SPACE", 30000).put("IS_OSAVAILABLE", 0).put("ENCRYPTION_STATUS", 1).put("IMAGE_PART_START_OFFSET", 20512)
                        .put("IMAGE_PART_END_OFFSET", 50512));
        // FILE_SIZE 45000 matches the 45000 bytes createdImage writes and the imageSize the first
        // test expects. CLIENT_ID reuses the timestamp.
        return new JSONObject().put("ImageStatus", new JSONObject().put("CODE", 4).put("STATUS", status).put("IMAGE_ID", -1)
                .put("BRANCH_OFFICE_ID", 1).put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("IMAGE_NAME", imageName)
                .put("USER_NAME", "admin").put("TIMESTAMP", timestamp).put("CLIENT_ID", timestamp).put("SHARE_REPOSITORY_ID", repositoryID)
                .put("IS_GPT_EFI_AVAILABLE", 1).put("COMPRESSION_LEVEL", 2).put("MEMORY_USAGE_LEVEL", 1).put("FILE_SIZE", 45000)
                .put("AVG_SPEED", 300).put("IMAGE_HEADER_START_OFFSET", 0).put("IMAGE_HEADER_END_OFFSET", 512)
                .put("DISK_INFO", new JSONArray().put(new JSONObject().put("0", partitions)))
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk()))));
    }

    /** The image of the local office with this name, as the remote office images API lists it, or null. */
    static JSONObject officeImage(String imageName) throws Exception {
        // Returns the first image with this exact name. Each test uses its own image names, so the
        // first match is that test's image.
        JSONArray images = OSDHost.api("GET", "remoteoffices/1/images/create", null, null).array();
        for (int i = 0; i < images.length(); i++) {
            if (images.getJSONObject(i).getString("imageName").equals(imageName)) {
                return images.getJSONObject(i);
            }
        }
        return null;
    }

    /** An offline image creation the agent has started (computer details and start report); gives the image as listed. */
    public static JSONObject startedImage(String imageName, String computer, long timestamp) throws Exception {
        // Each image gets its own repository named after it. createdImage relies on this to write
        // the image file into the matching folder.
        long repositoryID = imageRepository(imageName + "Repo");
        post("/osd/imagecreation", computerDetails(computer));
        // the two reports go to different queues: the agent reports the start once its computer is known
        await(() -> !SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computer, 0)).isEmpty());
        post("/osd/imagecreation", imageStatus(1, imageName, computer, timestamp, repositoryID));
        // Waits until the image is listed as started and carries the OS from the computer details,
        // which shows both reports were joined. The repository id is added to the result so
        // callers can reuse it in later reports.
        return await(() -> {
            JSONObject image = officeImage(imageName);
            return image != null && image.getInt("imageStatus") == 2 && image.getJSONObject("imagedComputerDetails").getString("operatingSystem").equals("Windows 10 Pro")
                    ? image.put("repositoryID", repositoryID) : null;
        });
    }

    /** A completed offline image, its file written to the repository's share as the agent does; gives its id. */
    public static long createdImage(String imageName, String computer) throws Exception {
        // The same timestamp goes into the start and the completion report; together with the
        // computer and image name, it lets the server match them to one image.
        long timestamp = System.nanoTime();
        JSONObject image = startedImage(imageName, computer, timestamp);
        // Writes 45000 zero bytes, the FILE_SIZE the reports state, under the repository folder
        // before the completion report arrives.
        Files.write(Path.of(System.getProperty("osd.share.root"), imageName + "Repo", imageName + ".osdi"), new byte[45000]);
        post("/osd/imagecreation", imageStatus(2, imageName, computer, timestamp, image.getLong("repositoryID")));
        // Status 1 means completed, which is the state the first test also waits for.
        await(() -> officeImage(imageName).getInt("imageStatus") == 1);
        return image.getLong("imageID");
    }

    /**
     * The overall figures are 25000 of 50000, i.e. 50 percent. The partition entries give C as
     * finished and D as partly done. The percents are sent as literal values, and the test checks
     * they are stored as sent.
     */
    static JSONObject progress(String imageName, String computer, long timestamp) {
        return new JSONObject().put("InProgress", new JSONObject().put("CODE", 4).put("IMAGE_ID", -1).put("COMPUTER_NAME", computer)
                .put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("IMAGE_NAME", imageName).put("TIMESTAMP", timestamp).put("IMAGE_SIZE", 50000)
                .put("COMPLETED_SIZE", 25000).put("COMPLETED_PERCENT", 50.0).put("ESTIMATED_TIME", "60").put("SPEED", "300")
                .put("PARTITION_COMPLETION", new JSONArray()
                        .put(new JSONObject().put("PARTITION_ID", -1).put("DRIVE_NAME", "System").put("DRIVE_LETTER", "C").put("IMAGE_SIZE", 20000)
                                .put("COMPLETED_SIZE", 20000).put("COMPLETED_PERCENT", 100.0).put("ESTIMATED_TIME", "0").put("SPEED", "300"))
                        .put(new JSONObject().put("PARTITION_ID", -1).put("DRIVE_NAME", "Data").put("DRIVE_LETTER", "D").put("IMAGE_SIZE", 30000)
                                .put("COMPLETED_SIZE", 5000).put("COMPLETED_PERCENT", 16.5).put("ESTIMATED_TIME", "60").put("SPEED", "300"))));
    }

    @Test
    void agentReportsBuildAnOfflineImageFromStartThroughProgressToCompletion() throws Exception {
        long timestamp = System.nanoTime();
        JSONObject started = startedImage("ImgJobBase", "PC-IMG21", timestamp);
        assertEquals(2, started.getInt("imageStatus"));
        // 20000 used on C plus 30000 on D.
        assertEquals(50000, started.getJSONObject("overallProgress").getLong("totalSize")); // the used space of C: and D:
        // The test expects DISK_DRIVE_TYPE 4 from disk() to be listed as SSD.
        assertEquals("SSD", started.getJSONObject("imagedComputerDetails").getString("diskDriveType"));

        post("/osd/imagecreation", progress("ImgJobBase", "PC-IMG21", timestamp));
        // Polls until the progress report's 25000 completed bytes show up, then re-reads the image
        // to check its other fields.
        JSONObject halfway = await(() -> officeImage("ImgJobBase").getJSONObject("overallProgress").getInt("completedSize") == 25000 ? officeImage("ImgJobBase") : null);
        assertEquals(50.0, halfway.getJSONObject("overallProgress").getDouble("completedPercent"));
        JSONArray partitions = halfway.getJSONArray("partitionsProgress");
        // Adding the two percents makes the check independent of the order the partitions are
        // listed in.
        assertEquals(100.0 + 16.5, partitions.getJSONObject(0).getDouble("completedPercent") + partitions.getJSONObject(1).getDouble("completedPercent"));

        post("/osd/imagecreation", imageStatus(2, "ImgJobBase", "PC-IMG21", timestamp, started.getLong("repositoryID")));
        assertTrue(await(() -> officeImage("ImgJobBase").getInt("imageStatus") == 1));
        // The loop keeps the last image with this name and leaves created null if there is none.
        // The full list is then the assertion message.
        JSONObject created = null;
        JSONArray images = OSDHost.api("GET", "images", null, null).array();
        for (int i = 0; i < images.length(); i++) {
            created = images.getJSONObject(i).getString("imageName").equals("ImgJobBase") ? images.getJSONObject(i) : created;
        }
        assertNotNull(created, images.toString());
        assertEquals(45000, created.getLong("imageSize"));
        assertEquals("A100", created.getJSONObject("imagedComputerDetails").getString("modelName"));
        // After completion the overall progress is 100 percent, although the last progress report
        // said 50.
        assertEquals(100.0, officeImage("ImgJobBase").getJSONObject("overallProgress").getDouble("completedPercent"));
        // One stored partition for each partition entry in DISK_INFO.
        assertEquals(2, OSDHost.api("GET", "images/" + created.getLong("imageID") + "/partitions", null, null).array().length());
    }

    /**
     * Takes the image as startedImage returns it, using its imageID and the resourceID of the
     * imaged computer. The two callers show that REQ_TYPE decides the outcome: 1 marks the image
     * failed, 17 marks it interrupted.
     */
    static JSONObject imageError(JSONObject image, long timestamp, int reqType, int systemErrorCode, String message) {
        return new JSONObject().put("Error", new JSONObject().put("CODE", 4).put("IMAGE_ID", image.getLong("imageID"))
                .put("OSD_RESOURCE_ID", image.getJSONObject("imagedComputerDetails").getLong("resourceID")).put("BRANCH_OFFICE_ID", 1)
                .put("TIMESTAMP", timestamp).put("ERROR_MESSAGE", message).put("SYSTEM_ERROR_CODE", systemErrorCode).put("INTERNAL_ERROR_CODE", 0)
                .put("SYSTEM_MODULE", 1).put("SYSTEM_LINE_NUM", 10).put("INTERNAL_MODULE", 2).put("INTERNAL_LINE_NUM", 20).put("FILE_ACCESS_TYPE", 1)
                .put("REQ_TYPE", reqType).put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk()))));
    }

    @Test
    void errorReportsOfAnImageMarkItFailedOrInterrupted() throws Exception {
        // Each case gets its own image, computer and timestamp, so the two error reports cannot
        // touch each other's image.
        long failedTimestamp = System.nanoTime();
        JSONObject failed = startedImage("ImgJobDenied", "PC-IMG22", failedTimestamp);
        post("/osd/imagecreation", imageError(failed, failedTimestamp, 1, 5, "Access is denied"));
        JSONObject status = await(() -> {
            // The status endpoint is read by image id; status 0 is the failed state.
            JSONObject s = OSDHost.api("GET", "images/" + failed.getLong("imageID") + "/status", null, null).json();
            return s.getInt("imageStatus") == 0 ? s : null;
        });
        assertEquals("Access is denied", status.getString("imageRemarks"));
        assertTrue(status.getBoolean("isCredentialError")); // system error 5 is a credential error
        // The test expects a failed image with this error to offer a retry.
        assertTrue(status.getBoolean("showRetry"));

        long stoppedTimestamp = System.nanoTime();
        JSONObject stopped = startedImage("ImgJobCut", "PC-IMG23", stoppedTimestamp);
        // REQ_TYPE 17 with system error 53.
        post("/osd/imagecreation", imageError(stopped, stoppedTimestamp, 17, 53, "Network path lost"));
        assertTrue(await(() -> officeImage("ImgJobCut").getInt("imageStatus") == 3)); // REQ_TYPE 17: interrupted
        assertTrue(OSDHost.api("GET", "images/" + stopped.getLong("imageID") + "/status", null, null).json().getBoolean("isNetworkError"));
    }

    @Test
    void reportsForAnImageTheServerDoesNotKnowAndMalformedBodiesChangeNothing() throws Exception {
        // The repository exists, so the completion report below is a stray only because no start
        // was ever reported for ImgJobStray.
        long repositoryID = imageRepository("ImgJobStrayRepo");
        Reply stray = post("/osd/imagecreation", imageStatus(2, "ImgJobStray", "PC-IMG24", System.nanoTime(), repositoryID));
        assertEquals(200, stray.status);
        // The stray report and the malformed body both get 200 with an empty body, so the reply
        // alone cannot show whether a report was dropped; the ordered check below does that.
        assertEquals("", stray.body);
        // A truncated JSON body.
        Reply malformed = OSDHost.call("POST", "/osd/imagecreation", "application/json", "{\"ImageStatus\":");
        assertEquals(200, malformed.status);
        assertEquals("", malformed.body);
        // the queue works in order: once a later start is stored, the stray completion has been handled
        post("/osd/imagecreation", imageStatus(1, "ImgJobAfterStray", "PC-IMG24", System.nanoTime(), repositoryID));
        // The later start in the same queue is listed, so the stray completion before it has been
        // handled. It must not have created an image.
        assertNotNull(await(() -> officeImage("ImgJobAfterStray")));
        assertNull(officeImage("ImgJobStray"));
    }
}
