/*
 * Drives the agent-log endpoint end to end: each test posts JSON envelopes through the post helper
 * shared from the image-creation test, then reads the result back over the REST API or the file
 * system. Log posts are handled asynchronously, so checks that depend on them poll with await
 * until a marker line shows up. The tests rely on the posts being handled in the order they were
 * sent. imagingLog builds one log message for an image, and imagingLogContent fetches that image's
 * first imaging log file, giving an empty string until the file is served.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 26: the agents' logs posted to /osd/log (queue osd-client-log-queue, OSDClientLogProcessor). */
class OSDLogServletJobTest {

    /**
     * Wraps one log line in an AgentLog envelope addressed by image ID. The second test passes an
     * ID that matches no image, and that message must be dropped.
     */
    static JSONObject imagingLog(long imageID, String line) {
        return new JSONObject().put("AgentLog", new JSONObject().put("TASK_ID", 4).put("IMAGE_ID", imageID).put("LOG_MSG", line));
    }

    /**
     * Any non-200 reply yields an empty string, so a polling caller keeps waiting while the log
     * file does not exist yet, instead of failing on a missing JSON field.
     */
    static String imagingLogContent(long imageID) throws Exception {
        OSDHost.Reply reply = OSDHost.api("GET", "images/" + imageID + "/imagingLogs?logFile=1", null, null);
        return reply.status == 200 ? reply.json().getString("imagingLogContent") : "";
    }

    @Test
    void theImagingAgentsLogLinesAreKeptWithTheImage() throws Exception {
        // The nanoTime value makes the timestamp differ per run, so the offline post below can
        // match this image by computer, name and timestamp.
        long timestamp = System.nanoTime();
        long imageID = OSDImageCreationServletJobTest.startedImage("LogJobImage", "PC-LOG26", timestamp).getLong("imageID");
        // Before any post the image has no log, so the true read later can only come from these
        // posts.
        assertFalse(OSDHost.api("GET", "images/" + imageID + "/logs", null, null).json().getBoolean("isImageLogAvailable"));
        post("/osd/log", imagingLog(imageID, "Capturing partition C:"));
        // the offline agent names the image by computer, name and timestamp
        post("/osd/log", new JSONObject().put("AgentLog", new JSONObject().put("TASK_ID", 4).put("IMAGE_ID", -1).put("COMPUTER_NAME", "PC-LOG26")
                .put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("IMAGE_NAME", "LogJobImage").put("TIMESTAMP", timestamp).put("LOG_MSG", "Capturing partition D:")));
        // Only the second line is awaited: the posts are handled in order, so once it is present
        // the first has been handled too.
        assertTrue(await(() -> imagingLogContent(imageID).contains("Capturing partition D:")));
        // The C: line must come before the D: line, so lines are appended in arrival order,
        // whether the image was named by ID or by name and timestamp.
        assertTrue(imagingLogContent(imageID).indexOf("Capturing partition C:") < imagingLogContent(imageID).indexOf("Capturing partition D:"));
        JSONObject details = OSDHost.api("GET", "images/" + imageID + "/logs", null, null).json();
        assertTrue(details.getBoolean("isImageLogAvailable"));
        // Both posts, one by ID and one by computer, name and timestamp, went into the same single
        // log file.
        assertEquals(1, details.getInt("imagingLogFiles"));
    }

    @Test
    void aLogSplitIntoSegmentsIsWrittenOnceWholeAndALogOfAnUnknownImageIsDropped() throws Exception {
        long imageID = OSDImageCreationServletJobTest.startedImage("LogJobSplit", "PC-LOG27", System.nanoTime()).getLong("imageID");
        // The serialized log is cut at character 30 into two segments under one DATA_ID; neither
        // half parses alone, so the server has to join them before it can handle the log.
        String log = imagingLog(imageID, "Segmented line of the imaging log").toString();
        post("/osd/log", new JSONObject().put("OSDSplitupJson", new JSONObject().put("DATA_ID", "log-" + imageID).put("CURRENT_SEGMENT", 1)
                .put("TOTAL_SEGMENT", 2).put("DATA", log.substring(0, 30))));
        post("/osd/log", new JSONObject().put("OSDSplitupJson", new JSONObject().put("DATA_ID", "log-" + imageID).put("CURRENT_SEGMENT", 2)
                .put("TOTAL_SEGMENT", 2).put("DATA", log.substring(30))));
        // 987654321 is an ID no image has. It is posted before the last line so that the final
        // await also covers it.
        post("/osd/log", imagingLog(987654321L, "Line of no image"));
        post("/osd/log", imagingLog(imageID, "Last line"));
        // one queue, in order: once the last line is written, the earlier posts have been handled
        assertTrue(await(() -> imagingLogContent(imageID).contains("Last line")));
        assertTrue(imagingLogContent(imageID).contains("Segmented line of the imaging log"));
        // No imaging log directory may be created under the unknown image's ID.
        assertFalse(Files.exists(Path.of(SyMUtil.getInstallationDir(), "logs", "osDeployer", "imagingLogs", "987654321")));
    }

    @Test
    void theLogAgentIsValidatedByTheServerKeyItSends() throws Exception {
        OSDHost.start();
        // Builds the key an agent would send: the server's hash ID encrypted with type 8, the same
        // value put in ENC_TYPE below.
        String serverKey = ApiFactoryProvider.getCryptoAPI().encrypt(SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString(), 8);
        String answer = post("/osd/log", new JSONObject().put("OSDAgentValidationRequest", new JSONObject().put("ENC_TYPE", 8)
                .put("OSD_VALIDATION_KEY", serverKey))).body.trim();
        // A matching key is answered with connection state 1.
        assertEquals("{\"OSDAgentValidationResponse\":{\"OSD_CONNECTION_STATE\":1}}", answer);
        // An envelope of an unrecognized kind gets an empty body back.
        assertEquals("", post("/osd/log", new JSONObject().put("Unknown", new JSONObject())).body);
    }
}
