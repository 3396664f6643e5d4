/*
 * Tests the image views served by GET /emsapi/views/{view} and holds the static helpers the driver
 * view tests import. rows and columns fetch a view from OSDHost over HTTP, and rowsWith, rowWith,
 * value and payload pick cells out of the returned JSON, where each cell is an object holding a
 * VALUE and, for some, a PAYLOAD object. Agent data goes in through agent as JSON posts and is
 * processed in the background, so awaitRows polls a view until a predicate holds. image takes an
 * offline image through its started and final statuses by posting boot agent reports and waiting
 * on the ImageLibrary status after each one. repository, hostCredential and templates set up what
 * the REST API needs.
 */
package com.me.osd.webclient.traction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.test.OSDHost;
import com.me.osd.test.OSDHost.Reply;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The image views (image library, images of a repository, image repositories, computers with the
 * imaging agent) through GET /emsapi/views/{view}, on images the imaging agent reported. The
 * static helpers are shared by the other view tests of this package.
 */
class ImageViewsJobTest {

    /**
     * Shared by unique and mac, so each call in one JVM gets its own counter value even when
     * nanoTime repeats.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    static String unique(String prefix) {
        // Prefix "WG", a nanoTime ending in 123456 and counter 7, for example, give "WG1234567".
        return prefix + (System.nanoTime() % 1000000) + COUNTER.incrementAndGet();
    }

    /** A MAC address no other test uses. */
    static String mac() {
        // By precedence this is (nanoTime % 0xFFFFFF) ^ (counter << 20), so the counter lands at
        // bit 20 and above; counter 1 with a time of 0x10 gives 0x100010.
        long n = System.nanoTime() % 0xFFFFFF ^ COUNTER.incrementAndGet() << 20;
        // Prints the low four bytes of n after the fixed 0A:11 prefix, so 0x100010 becomes
        // 0A:11:00:10:00:10.
        return String.format("0A:11:%02X:%02X:%02X:%02X", (n >> 24) & 0xFF, (n >> 16) & 0xFF, (n >> 8) & 0xFF, n & 0xFF);
    }

    /** The rendered rows of a view; each query value is URL-encoded. */
    static JSONArray rows(String view, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        // params are name/value pairs, so an odd count fails on params[i + 1]; names go in as
        // written and only values are encoded, so "7811,7813" goes out as 7811%2C7813.
        for (int i = 0; i < params.length; i += 2) {
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        Reply reply = OSDHost.get("/emsapi/views/" + view + query);
        // A non-200 reply fails with the whole reply as the message, before json() is tried.
        assertEquals(200, reply.status, reply.toString());
        return reply.json().getJSONArray("rows");
    }

    /** The rendered header columns of a view. */
    static List<String> columns(String view, String... params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < params.length; i += 2) {
            // Same query building as rows, but here the reply status is not asserted.
            query.append(i == 0 ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        }
        List<String> out = new ArrayList<>();
        for (Object header : OSDHost.get("/emsapi/views/" + view + query).json().getJSONArray("headers")) {
            // Keeps each header's column name in header order.
            out.add(((JSONObject) header).getString("column"));
        }
        return out;
    }

    /** The rows whose cell of the column renders the value. */
    static List<JSONObject> rowsWith(JSONArray rows, String column, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (Object row : rows) {
            JSONObject cell = ((JSONObject) row).optJSONObject(column);
            // Both sides go through String.valueOf, so an Integer 2 in a cell matches a value
            // given as "2"; rows without the column are skipped.
            if (cell != null && String.valueOf(value).equals(String.valueOf(cell.opt("VALUE")))) {
                out.add((JSONObject) row);
            }
        }
        return out;
    }

    /** The single row whose cell of the column renders the value. */
    static JSONObject rowWith(JSONArray rows, String column, Object value) {
        List<JSONObject> found = rowsWith(rows, column, value);
        // No match or several matches fail here, with the column, the value and all rows in the
        // message.
        assertEquals(1, found.size(), column + "=" + value + " in " + rows);
        return found.get(0);
    }

    static Object value(JSONObject row, String column) {
        // Throws if the row has no such column and returns null when the cell has no VALUE.
        return row.getJSONObject(column).opt("VALUE");
    }

    static JSONObject payload(JSONObject row, String column) {
        // Throws unless the cell holds a PAYLOAD object.
        return row.getJSONObject(column).getJSONObject("PAYLOAD");
    }

    /** Polls a view until its rows pass (queued agent data is processed in the background). */
    static JSONArray awaitRows(Predicate<JSONArray> until, String view, String... params) throws Exception {
        JSONArray rows = rows(view, params);
        // At most 100 retries 150 ms apart: about 15 seconds of sleep and 101 requests in all.
        for (int i = 0; i < 100 && !until.test(rows); i++) {
            Thread.sleep(150);
            rows = rows(view, params);
        }
        // Tests the last fetch again, so a timeout fails with the rows seen last in the message.
        assertTrue(until.test(rows), view + " never showed the expected rows: " + rows);
        return rows;
    }

    static JSONObject api(String method, String path, String mediaType, Object body, int status) throws Exception {
        Reply reply = OSDHost.api(method, path, mediaType, body);
        assertEquals(status, reply.status, method + " " + path + " -> " + reply);
        // A body that is not a JSON object, such as an empty body or an array, yields an empty
        // object, and a caller that reads a key from it then throws.
        return reply.body.trim().startsWith("{") ? reply.json() : new JSONObject();
    }

    /** A JSON post from an agent to one of the module's servlets. */
    static void agent(String servletPath, JSONObject body) throws Exception {
        // Only the 200 status is checked, and the reply body is ignored.
        assertEquals(200, OSDHost.call("POST", servletPath, "application/json", body.toString()).status);
    }

    /** A credential of a new workgroup of the host: {credentialID, domainID}. */
    static long[] hostCredential() throws Exception {
        String workgroup = unique("WG");
        // unique keeps each workgroup new, and the account name is built from it as WG…-admin.
        return OSDHost.domainCredential(workgroup, false, workgroup + "-admin", "admin", false);
    }

    /** A repository ("image", "autoDriver") added through the REST API on a share of this machine. */
    static long repository(String kind, String name, long credentialID, long remoteOfficeID) throws Exception {
        // The share folder is made under the osd.share.root system property before the API sees
        // the path; if the property is unset, Path.of throws on the null.
        Files.createDirectories(Path.of(System.getProperty("osd.share.root"), name));
        // Office 1 maps to localhost and any other ID to roserver, so office 1 with name R gives
        // \\localhost\R.
        String host = remoteOfficeID == 1 ? "localhost" : "roserver";
        JSONObject body = new JSONObject().put("repositoryName", name).put("repositoryPath", "\\\\" + host + "\\" + name)
                .put("credentialID", credentialID).put("remoteOfficeID", remoteOfficeID).put("migrateDrivers", false);
        // The 200 reply must carry repositoryID, or getLong throws.
        return api("POST", "repositories/" + kind, "application/repositoryDetails.v1+json", body, 200).getLong("repositoryID");
    }

    /** The boot agent's report on the computer it images. */
    static JSONObject computerDetails(String computer, String os) {
        return new JSONObject().put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                .put("OS_NAME", os).put("OS_TYPE", 1).put("OS_ARCHITECTURE", 64).put("AGENT_INSTALL_TYPE", "offline").put("IP_ADDRESS", "10.0.0.9")
                .put("BRANCH_OFFICE_ID", 1).put("IS_OFFLINE_IMAGE", 1));
    }

    /** The boot agent's status of an offline image: 1 started, 2 completed, 3 stopped. */
    static JSONObject imageStatus(String image, long repository, int status) {
        JSONObject partition = new JSONObject().put("DRIVE_NAME", "C").put("DRIVE_LETTER", "C:").put("FILE_SYSTEM", "NTFS").put("TOTAL_SIZE", 1000)
                .put("USED_SPACE", 400).put("IS_OSAVAILABLE", 1).put("ENCRYPTION_STATUS", 0).put("IMAGE_PART_START_OFFSET", 0).put("IMAGE_PART_END_OFFSET", 1000);
        JSONObject disk = new JSONObject().put("BIOS_MODE", "BIOS").put("DISK_DRIVE_TYPE", 3).put("HARD_DISK_SIZE", 1000).put("SECURE_BOOT", 0).put("PARTITION_STYLE", "MBR");
        // TIMESTAMP comes from the name's hash: a hash of -123456789 gives -56789 after % and
        // 56789 after abs, so it stays in 0..99999 and repeated reports for one image carry the
        // same value.
        return new JSONObject().put("ImageStatus", new JSONObject().put("CODE", 4).put("STATUS", status).put("IMAGE_ID", -1).put("BRANCH_OFFICE_ID", 1)
                .put("COMPUTER_NAME", "PC-" + image).put("COMPUTER_DOMAIN_NAME", "WORKGROUP").put("SHARE_REPOSITORY_ID", repository).put("IMAGE_NAME", image)
                .put("USER_NAME", "admin").put("TIMESTAMP", Math.abs(image.hashCode() % 100000)).put("IS_GPT_EFI_AVAILABLE", 0).put("COMPRESSION_LEVEL", 1)
                .put("MEMORY_USAGE_LEVEL", 1).put("FILE_SIZE", 5000).put("AVG_SPEED", 10).put("IMAGE_HEADER_START_OFFSET", 0).put("IMAGE_HEADER_END_OFFSET", 100)
                .put("DISK_INFO", new JSONArray().put(new JSONObject().put("0", new JSONArray().put(partition))))
                .put("DISK_PROPERTIES", new JSONArray().put(new JSONObject().put("0", disk))));
    }

    /**
     * An offline image the imaging agent started and then finished with the final status (2
     * completed, 3 stopped; 1 leaves it running); gives its ID once completed, else -1.
     */
    static long image(String name, long repository, int finalStatus) throws Exception {
        // Matches the "PC-" + image COMPUTER_NAME that imageStatus sends, so both reports concern
        // one computer.
        String computer = "PC-" + name;
        agent("/osd/agentinstall", computerDetails(computer, "Windows 10 Pro"));
        // Waits until the install report has produced an OSDResource row for the computer, before
        // any image status for it is posted.
        OSDHost.await(() -> !SyMUtil.getPersistence().get("OSDResource", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("OSDResource", "COMPUTER_NAME"), computer, 0)).isEmpty());
        agent("/osd/imagecreation", imageStatus(name, repository, 1));
        // A started report (1) shows in ImageLibrary as status 2.
        awaitStatus(name, 2);
        if (finalStatus != 1) {
            agent("/osd/imagecreation", imageStatus(name, repository, finalStatus));
            // A completed report (2) is awaited as view status 1, and any other final status as 5.
            awaitStatus(name, finalStatus == 2 ? 1 : 5);
        }
        if (finalStatus == 2) {
            // The REST images list is searched by name for the ID; if the name is missing, an
            // AssertionError is thrown.
            for (Object image : new JSONArray(OSDHost.api("GET", "images", null, null).body)) {
                if (name.equals(((JSONObject) image).getString("imageName"))) {
                    return ((JSONObject) image).getLong("imageID");
                }
            }
            throw new AssertionError("completed image " + name + " not listed");
        }
        // Running and stopped images give -1.
        return -1;
    }

    private static void awaitStatus(String image, int imageStatus) throws Exception {
        // Requires exactly one row with the name, and that row's status must render as the
        // number's text.
        awaitRows(r -> rowsWith(r, "ImageDetails.IMAGE_NAME", image).size() == 1
                && String.valueOf(imageStatus).equals(String.valueOf(value(rowWith(r, "ImageDetails.IMAGE_NAME", image), "ImageDetails.IMAGE_STATUS"))),
                "ImageLibrary");
    }

    /** Deployment templates, through the REST API, on every partition of the image. */
    static long[] templates(long imageID, JSONObject postDeploymentActions, String... names) throws Exception {
        JSONArray partitions = new JSONArray();
        // Each partition is given by its partitionID only, and the same array is shared by all
        // templates.
        for (Object partition : new JSONArray(OSDHost.api("GET", "images/" + imageID + "/partitions", null, null).body)) {
            partitions.put(new JSONObject().put("partitionID", ((JSONObject) partition).get("partitionID")));
        }
        long[] out = new long[names.length];
        for (int i = 0; i < names.length; i++) {
            JSONObject template = new JSONObject().put("templateName", names[i]).put("imageID", imageID).put("partitions", partitions).put("isDiskErase", true);
            if (postDeploymentActions != null) {
                template.put("postDeploymentActions", postDeploymentActions);
            }
            // IDs come back in the order of names.
            out[i] = api("POST", "templates", "application/deploymentTemplateDetails.v1+json", template, 200).getLong("templateID");
        }
        return out;
    }

    @Test
    void imageViewsShowTheImagesTheAgentReported() throws Exception {
        long[] credential = hostCredential();
        String repoA = unique("imgRepoA");
        String repoB = unique("imgRepoB");
        long repositoryA = repository("image", repoA, credential[0], 1);
        long repositoryB = repository("image", repoB, credential[0], 1);
        String running = unique("imgRun");
        String stopped = unique("imgStop");
        // Left running, so ImageLibrary shows it with status 2.
        image(running, repositoryA, 1);
        image(stopped, repositoryB, 3);

        JSONArray library = rows("ImageLibrary");
        JSONObject runningRow = rowWith(library, "ImageDetails.IMAGE_NAME", running);
        assertEquals("Windows 10 Pro", value(runningRow, "ImageDetails.CAPTURED_OS"));
        assertEquals("osd.common.OFFLINE", value(runningRow, "ImageDetails.IMAGE_TYPE"));
        assertEquals(2, value(runningRow, "ImageDetails.IMAGE_STATUS"));
        assertTrue(payload(runningRow, "checkbox").getBoolean("isDisabled"), "a running image can't be selected");
        // No template has been made for the image, so the count is 0.
        assertEquals(0, payload(runningRow, "MappedTemplates").getInt("templateCount"));
        JSONObject stoppedRow = rowWith(library, "ImageDetails.IMAGE_NAME", stopped);
        assertFalse(payload(stoppedRow, "checkbox").getBoolean("isDisabled"));

        // the status filter keeps the stopped image only; an export spells the running one out
        JSONArray stoppedOnly = rows("ImageLibrary", "imageStatus", "5");
        assertEquals(1, rowsWith(stoppedOnly, "ImageDetails.IMAGE_NAME", stopped).size());
        assertEquals(0, rowsWith(stoppedOnly, "ImageDetails.IMAGE_NAME", running).size());
        JSONArray export = rows("ImageLibrary", "imageStatus", "2", "isExport", "true");
        // With isExport the status cell becomes text, which shows the running image at 0.0 %.
        assertEquals("0.0 %", value(rowWith(export, "ImageDetails.IMAGE_NAME", running), "ImageDetails.IMAGE_STATUS"));
        assertFalse(columns("ImageLibrary", "isExport", "true").contains("checkbox"));

        // the images of one repository of the local office
        JSONArray inRepository = rows("OSDImageRepository", "SHARE_REPOSITORY_ID", String.valueOf(repositoryB), "RO", "1");
        assertEquals(1, inRepository.length());
        assertEquals(stopped, value(inRepository.getJSONObject(0), "ImageDetails.IMAGE_NAME"));

        JSONObject repositoryRow = rowWith(rows("ShareRepository"), "ShareRepository.SHARE_REPOSITORY_NAME", repoA);
        assertEquals("\\\\localhost\\" + repoA, value(repositoryRow, "ShareRepository.STORAGE_LOCATION"));
        // The credential name ends with the account built in hostCredential.
        assertTrue(String.valueOf(value(repositoryRow, "Credential.CREDENTIAL_NAME")).endsWith("-admin / admin"));
        assertEquals("Local Office", value(repositoryRow, "BranchOfficeDetails.BRANCH_OFFICE_NAME"));
    }

    @Test
    void computersWithTheImagingAgentOfferImageCreation() throws Exception {
        // No repository is needed, so this test starts the host itself.
        OSDHost.start();
        String computer = unique("PC-AG");
        // Unlike computerDetails, this report also carries an AgentInstallation block with status
        // download.
        agent("/osd/agentinstall", new JSONObject()
                .put("AgentInstallation", new JSONObject().put("OSD_AGENT_INSTALLATION_STATUS", "download").put("OS_NAME", "Windows 11"))
                .put("ComputerDetails", new JSONObject().put("COMPUTER_NAME", computer).put("COMPUTER_DOMAIN_NAME", "WORKGROUP")
                        .put("OS_NAME", "Windows 11").put("IP_ADDRESS", "10.0.0.5").put("BRANCH_OFFICE_ID", 1)));
        JSONArray agents = awaitRows(r -> rowsWith(r, "OSDResource.COMPUTER_NAME", computer).size() == 1, "ImagingAgentInstalled");
        JSONObject row = rowWith(agents, "OSDResource.COMPUTER_NAME", computer);
        assertEquals("10.0.0.5", value(row, "OSDResource.IP_ADDRESS"));
        // The resource ID cell renders markup with an onclick calling startImage; the cell text is
        // the failure message.
        assertTrue(String.valueOf(value(row, "OSDResource.OSD_RESOURCE_ID")).contains("onclick=\"startImage("), String.valueOf(value(row, "OSDResource.OSD_RESOURCE_ID")));
    }
}
