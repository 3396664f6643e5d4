/*
 * Exercises the media and download-tool endpoints from both sides: a distribution server reporting
 * on the boot media it creates and the PE tool it installs, and the standalone downloader asking
 * for its medium and reporting progress. Reports built by creationReport and toolInstallReport go
 * through the shared post helper and are handled asynchronously. Their effects are therefore
 * polled with await, against the REST media status or the PEToolInstallationDetails table. The
 * downloader path chains three helpers: downloadTool fetches a medium's zip, downloadToolID reads
 * the tool ID out of it, and toolRequest sends that ID back to learn the medium and its servers.
 */
package com.me.osd.webclient.servlet;

import static com.me.osd.test.OSDHost.await;
import static com.me.osd.webclient.servlet.OSDImageCreationServletJobTest.post;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 24: media creation reports of a distribution server to /osd/media (queue osd-media-queue) and the PE download tool at /osd/downloadertool. */
public class OSDMediaServletJobTest {

    /**
     * Reads the REST status of one medium. The tests use its mediaStatus and remarks fields.
     */
    static JSONObject mediaStatus(long mediumID) throws Exception {
        return OSDHost.api("GET", "media/" + mediumID + "/status", null, null).json();
    }

    /**
     * Builds a REQUEST_TYPE 3 report for one medium. A report whose officeID is not the medium's
     * own office is ignored, as the first test shows with the remote office.
     */
    static JSONObject creationReport(long officeID, long mediumID, int status) {
        return new JSONObject().put("OSDROResponse", new JSONObject().put("REQUEST_TYPE", 3).put("BRANCH_OFFICE_ID", officeID)
                .put("PE_MEDIA_ID", mediumID).put("STATUS", status));
    }

    @Test
    void theDistributionServerReportsTheMediaItCreates() throws Exception {
        // local office media: a remote office's are made only while its distribution server is live, which none is here
        long office = OSDHost.remoteOffice("MediaJobBranch", true);
        long created = OSDBootStartupServletJobTest.medium("MediaJobBranchUsb");
        long failed = OSDBootStartupServletJobTest.medium("MediaJobBranchIso");

        // Status 2 from the medium's own office moves the medium to mediaStatus 1, which the next
        // line waits for.
        post("/osd/media", creationReport(1L, created, 2));
        assertTrue(await(() -> mediaStatus(created).getInt("mediaStatus") == 1)); // in progress
        post("/osd/media", creationReport(office, created, 1)); // names another office than the medium's: ignored
        // Status 0 with a message marks the medium failed (mediaStatus 3) and keeps the message as
        // its remarks.
        JSONObject failure = creationReport(1L, failed, 0);
        failure.getJSONObject("OSDROResponse").put("ERROR_MESSAGE", "WinPE tools missing").put("ERROR_CODE", 2);
        post("/osd/media", failure);
        assertTrue(await(() -> mediaStatus(failed).getInt("mediaStatus") == 3));
        assertEquals("WinPE tools missing", mediaStatus(failed).getString("remarks"));
        // Checked after the failure has been handled, this confirms that the status-1 report
        // naming the wrong office left the medium in progress.
        assertEquals(1, mediaStatus(created).getInt("mediaStatus"));

        // Status 1 with folder and file sizes completes the medium: mediaStatus 2 with the success
        // remark key.
        JSONObject success = creationReport(1L, created, 1);
        success.getJSONObject("OSDROResponse").put("MEDIA_FOLDER_SIZE", 300000).put("MEDIA_FILE_SIZE", 280000);
        post("/osd/media", success);
        assertTrue(await(() -> mediaStatus(created).getInt("mediaStatus") == 2));
        assertEquals("osd.media.common.ADD_SUCCESS", mediaStatus(created).getString("remarks"));
    }

    static JSONObject toolInstallReport(long officeID, int status) {
        return new JSONObject().put("OSDROResponse", new JSONObject().put("REQUEST_TYPE", 2).put("BRANCH_OFFICE_ID", officeID)
                .put("PE_TOOL_VERSION", 10).put("STATUS", status));
    }

    /**
     * Reads PE_TOOL_STATUS from the office's row and returns null when there is no row, so a
     * poller keeps waiting until the install request creates it. The value goes through toString,
     * so any numeric column type comes back as an Integer.
     */
    static Integer toolInstallStatus(long officeID) throws Exception {
        Object status = SyMUtil.getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), officeID, 0))
                .getFirstValue("PEToolInstallationDetails", "PE_TOOL_STATUS");
        return status == null ? null : Integer.valueOf(status.toString());
    }

    @Test
    void oneOfficesFailedToolInstallLeavesAnotherOfficesInstallRunning() throws Exception {
        // Two offices, so the failure of one can be checked against the other's row.
        long failing = OSDHost.remoteOffice("MediaJobToolFail", true);
        long running = OSDHost.remoteOffice("MediaJobToolRun", true);
        // STATUS 5 is the install request; it creates the office's row at status 2.
        post("/osd/media", toolInstallReport(failing, 5)); // install requested: a row in progress (2)
        post("/osd/media", toolInstallReport(running, 5));
        // Calling Integer.valueOf(2).equals avoids unboxing a null status while a row is still
        // missing.
        assertTrue(await(() -> Integer.valueOf(2).equals(toolInstallStatus(failing)) && Integer.valueOf(2).equals(toolInstallStatus(running))));

        JSONObject failure = toolInstallReport(failing, 0);
        failure.getJSONObject("OSDROResponse").put("ERROR_MESSAGE", "ADK download failed");
        post("/osd/media", failure);
        // The failure report sets only the failing office's row to 0.
        assertTrue(await(() -> Integer.valueOf(0).equals(toolInstallStatus(failing))));
        assertEquals(2, toolInstallStatus(running)); // the other office's install goes on
    }

    /** The entries of a medium's download tool zip (media/{id}/toolDownload). */
    public static Map<String, byte[]> downloadTool(long mediumID) throws Exception {
        // The zip is fetched with a plain HTTP client from the base that OSDHost.start returns,
        // and its entries are returned keyed by name.
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(OSDHost.start() + "/emsapi/osdeployer/media/"
                + mediumID + "/toolDownload")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        return OSDHost.zipEntries(zip.body());
    }

    /** The tool id the download tool of a medium carries in its ToolDetails.json. */
    static long downloadToolID(long mediumID) throws Exception {
        // An AssertionError names the missing entry, instead of a bare NullPointerException
        // further down.
        byte[] details = downloadTool(mediumID).get("ToolDetails.json");
        if (details == null) {
            throw new AssertionError("no ToolDetails.json in the tool");
        }
        // The bytes are decoded with the platform charset; TOOL_ID sits under the ToolDetails
        // object.
        return new JSONObject(new String(details)).getJSONObject("ToolDetails").getLong("TOOL_ID");
    }

    /**
     * Sends a REQUEST_TYPE 40 request for office 1 and parses the whole reply. A known tool is
     * answered under RESPONSE_MSG and an unknown one under ERROR_MSG.
     */
    static JSONObject toolRequest(long toolID) throws Exception {
        return new JSONObject(post("/osd/downloadertool", new JSONObject().put("OSDRequest", new JSONObject().put("ACTIVE_APPLICATION", 27)
                .put("REQUEST_TYPE", 40).put("BRANCH_OFFICE_ID", 1).put("TOOL_ID", toolID))).body);
    }

    /**
     * All SDMediaDownloadDetails rows carrying the given timestamp; the test's timestamp
     * identifies its one download.
     */
    static DataObject downloadStatus(long timestamp) throws Exception {
        return SyMUtil.getPersistence().get("SDMediaDownloadDetails", new Criteria(Column.getColumn("SDMediaDownloadDetails", "TIMESTAMP"), timestamp, 0));
    }

    @Test
    void theDownloadToolLearnsItsMediumAndReportsTheDownload() throws Exception {
        long medium = OSDBootStartupServletJobTest.bootMedium("MediaJobTool");
        // The tool ID is read from the downloaded zip, so this also checks that the tool carries
        // it.
        long toolID = downloadToolID(medium);
        JSONObject answer = toolRequest(toolID).getJSONObject("RESPONSE_MSG");
        JSONObject download = answer.getJSONObject("MediaDownloadDetails");
        assertEquals("MediaJobTool", download.getString("MEDIA_NAME"));
        assertEquals(medium, download.getLong("MEDIA_ID"));
        // The medium's URL is built from its name under osdPEMedia with a .zip suffix.
        assertEquals("osdPEMedia/MediaJobTool.zip", download.getString("MEDIA_URL"));
        assertEquals(1, answer.getJSONArray("ServerDetails").getJSONObject(0).getInt("REMOTE_OFFICE_ID"));
        // An ID that no tool has is refused with the not-available error key.
        assertEquals("osd.media.tool.NOT_AVAILABLE_TOOL", toolRequest(987654321L).getString("ERROR_MSG"));

        long timestamp = System.nanoTime();
        // DOWNLOAD_STATUS 2 at 40 percent of 300000 bytes is 120000 completed bytes.
        JSONObject status = new JSONObject().put("FILE_TYPE", 2).put("TOOL_ID", toolID).put("ID", medium).put("TIMESTAMP", timestamp)
                .put("COMPUTER_NAME", "PC-TOOL24").put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("DOWNLOAD_STATUS", 2).put("COMPLETED_PERCENT", 40)
                .put("TOTAL_SIZE", 300000).put("COMPLETED_SIZE", 120000);
        post("/osd/downloadertool", new JSONObject().put("StandaloneDownloadStatus", status));
        // No await is used here: the stored row is read right after the post, and the percentage
        // is compared as a float through Number, whatever numeric type the column yields.
        assertEquals(40.0f, ((Number) downloadStatus(timestamp).getFirstValue("SDMediaDownloadDetails", "COMPLETED_PERCENT")).floatValue());
        // The same status object is changed in place, so TIMESTAMP, TOOL_ID and ID stay the same
        // and the second post describes the same download.
        post("/osd/downloadertool", new JSONObject().put("StandaloneDownloadStatus", status.put("COMPLETED_PERCENT", 100).put("COMPLETED_SIZE", 300000)
                .put("DOWNLOAD_STATUS", 5).put("DIRECT_DEPLOYMENT", 0)));
        DataObject done = downloadStatus(timestamp);
        // There is still one row for the timestamp: the completion updated the 40 percent row
        // rather than adding a second one.
        assertEquals(1, done.size("SDMediaDownloadDetails")); // the same download's row is updated
        assertEquals(300000L, ((Number) done.getFirstValue("SDMediaDownloadDetails", "COMPLETED_SIZE")).longValue());
        assertEquals(5, Integer.parseInt(done.getFirstValue("SDMediaDownloadDetails", "DOWNLOAD_STATUS").toString()));
    }
}
