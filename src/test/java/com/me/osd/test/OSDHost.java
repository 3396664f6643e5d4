package com.me.osd.test;

import com.me.devicemanagement.framework.start.OSDHostLauncher;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the program once per test run the way the README does (the host launcher, in-process, on
 * a free port of 127.0.0.1 with a fresh server home) and calls it over HTTP. The store is shared
 * by all tests of the run, so each test makes its own uniquely named rows.
 */
public final class OSDHost {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Null until the program is up; a non-null base marks the run as started.
     */
    private static String base;
    private static Long workgroupCredential;
    private static WebSocketClient sockets;

    private OSDHost() {
    }

    /**
     * Synchronized so tests calling it at once boot the program only once; later calls just return
     * base.
     */
    public static synchronized String start() throws Exception {
        if (base == null) {
            Path home = Files.createTempDirectory("osd-server-home");
            // These properties must be set before OSDHostLauncher.start reads them; port 0 lets
            // the launcher pick a free port, read back through getPort.
            System.setProperty("server.home", home.toString());
            System.setProperty("osd.share.root", home.toString());
            System.setProperty("host.port", "0");
            // The driver vendor catalogue the host syncs at start: packs 7801-7802 of DJVENDOR, 7811-7813 of DV1 and DV2.
            Files.writeString(Files.createDirectories(home.resolve(Path.of("conf", "OSDeployer"))).resolve("driverVendorMetaData.json"),
                    new JSONObject().put("DriverVendorMetadataVersion", "1").put("DriverVendorMetadata", new JSONArray()
                            .put(vendor(7701, "DJVENDOR", 7801, 7802)).put(vendor(7711, "DV1", 7811, 7812)).put(vendor(7712, "DV2", 7813))).toString());
            // base is set only after the launcher returns, so if start throws, the next call tries
            // again with a new home directory.
            OSDHostLauncher.start();
            base = "http://127.0.0.1:" + OSDHostLauncher.getPort();
        }
        return base;
    }

    /** A vendor of the driver vendor metadata file with its packs (WinPE 10, SIZE id * 1000, the checksum of the text "pack" + id). */
    private static JSONObject vendor(long id, String name, long... fileIDs) throws Exception {
        // SIZE is the file id times 1000, for example 7801 gives 7801000.
        JSONArray files = new JSONArray();
        for (long file : fileIDs) {
            files.put(new JSONObject().put("FILE_ID", file).put("FILE_NAME", "pack" + file + ".exe").put("WINPE_VERSION", 10)
                    .put("URL", "https://downloads.example.com/pack" + file + ".exe").put("SILENT_SWITCH", "/s /e=des").put("SILENT_SWITCH_DEFAULT", "/s")
                    .put("MD5_CHECKSUM", "0").put("SHA256_CHECKSUM", sha256("pack" + file)).put("DEFAULT_EXTRACT_FOLDER", "").put("VERSION", "A01").put("SIZE", file * 1000)
                    .put("RETURN_CODE", 0).put("EXTRACTED_FILE_SIZE", 5).put("PRE_CREATE_DESC_FOLDER", 1).put("TIMEOUT", 60));
        }
        return new JSONObject().put("VENDOR_NAME", name).put("VENDOR_ID", id).put("FILES", files);
    }

    private static String sha256(String content) throws Exception {
        // HexFormat.of() gives lowercase hex: 64 characters for SHA-256.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
    }

    /** The entries of a zip, by name in archive order, with their contents. */
    public static Map<String, byte[]> zipEntries(byte[] zip) throws Exception {
        // LinkedHashMap keeps archive order; a repeated name keeps its first position with the
        // last content.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // readAllBytes stops at the end of the current entry.
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** Polls (up to 30 s) until the check gives a value other than null or false: queues and schedules run on worker threads. */
    public static <T> T await(Callable<T> check) throws Exception {
        // The check runs at least once; on timeout the last value, possibly null or false, is
        // returned, so callers must assert it.
        long end = System.currentTimeMillis() + 30000;
        T value = check.call();
        while ((value == null || Boolean.FALSE.equals(value)) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            value = check.call();
        }
        return value;
    }

    /** One HTTP exchange: method, path below the server root, content type (or null) and body (or null). */
    public static Reply call(String method, String path, String contentType, String body) throws Exception {
        // Every call goes through start(), so any helper boots the program on first use; path is
        // appended as is and must start with "/".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(start() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        HttpResponse<String> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
        return new Reply(response.statusCode(), response.body());
    }

    public static Reply get(String path) throws Exception {
        return call("GET", path, null, null);
    }

    /** A REST call below /emsapi/osdeployer with a JSON body of the given media type. */
    public static Reply api(String method, String path, String mediaType, Object body) throws Exception {
        // path has no leading slash; body is sent as its toString, so a JSONObject or a String
        // both work.
        return call(method, "/emsapi/osdeployer/" + path, mediaType, body == null ? null : body.toString());
    }

    /** A call site of the host stand-in below /emsapi/host that answers JSON; fails on any other status than 200. */
    private static JSONObject hostPost(String path, String contentType, String body) throws Exception {
        Reply reply = call("POST", "/emsapi/host/" + path, contentType, body);
        // Any status other than 200 throws with the whole reply, so a failing host call stops the
        // test at its source.
        if (reply.status != 200) {
            throw new IllegalStateException(path + ": " + reply);
        }
        return reply.json();
    }

    /**
     * The host's managed domain of the customer (DNS name NAME.local; an AD domain also with GUID
     * and domain controller), added through the host's domain call site; gives its id.
     */
    public static long domain(String name, boolean isAD) throws Exception {
        JSONObject domain = new JSONObject().put("domainName", name).put("isADDomain", isAD).put("adDomainName", name.toLowerCase() + ".local");
        if (isAD) {
            domain.put("guid", "guid-" + name).put("dcName", "dc1");
        }
        return hostPost("domains", "application/json", domain.toString()).getLong("domainID");
    }

    /**
     * One credential (password "secret") of the domain (added when missing), root or not, added
     * through the host's credential call site; gives {credentialID, domainID}.
     */
    public static long[] domainCredential(String domain, boolean isAD, String name, String userName, boolean isRoot) throws Exception {
        long domainID = domain(domain, isAD);
        JSONObject credential = new JSONObject().put("credentialName", name).put("userName", userName).put("password", "secret").put("isRootCredential", isRoot);
        return new long[]{hostPost("domains/" + domainID + "/credentials", "application/json", credential.toString()).getLong("credentialID"), domainID};
    }

    /** A file uploaded for the module (OSD_Applications, OSD_Drivers) through the host's upload call site; gives its file ID. */
    public static long upload(String moduleName, String name, String content) throws Exception {
        // nanoTime makes the boundary unlikely to occur inside content, which is sent as raw text
        // without encoding.
        String boundary = "osdhost" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"moduleName\"\r\n\r\n" + moduleName + "\r\n--" + boundary
                + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        return hostPost("files", "multipart/form-data; boundary=" + boundary, body).getLong("fileID");
    }

    /** The root credential of the host's workgroup WORKGROUP, made once per run. */
    public static synchronized long credential() throws Exception {
        // Made once and cached, so every test of the run shares one workgroup credential.
        if (workgroupCredential == null) {
            workgroupCredential = domainCredential("WORKGROUP", false, "WORKGROUP-admin", "admin", true)[0];
        }
        return workgroupCredential;
    }

    /**
     * A remote office the host adds (POST /emsapi/host/remoteOffices), OSD on or off, with its
     * distribution server NAME-DS on 127.0.0.1 and its policy NAME-policy (512 KB, LAN 1024 KB,
     * every day 00:00-23:59); gives its id.
     */
    public static long remoteOffice(String name, boolean osdEnabled) throws Exception {
        JSONObject office = new JSONObject().put("remoteOfficeName", name).put("isOSDEnabled", osdEnabled)
                .put("distributionServer", new JSONObject().put("computerName", name + "-DS").put("domainName", "WORKGROUP")
                        .put("ipAddress", "127.0.0.1").put("port", 8383).put("httpsPort", 8384))
                .put("replicationPolicy", new JSONObject().put("policyName", name + "-policy").put("dataTransferRate", 512)
                        .put("dataTransferRateLAN", 1024).put("daysOfWeek", "1,2,3,4,5,6,7").put("windowStartTime", "00:00").put("windowEndTime", "23:59"));
        return hostPost("remoteOffices", "application/json", office.toString()).getLong("remoteOfficeID");
    }

    /**
     * The resource's imaging agent connected over the program's web socket /dcWebSocket/OSD_IMAGING;
     * what the server sends it goes to received. Returns once the program may see the connection.
     */
    public static synchronized Session imagingAgent(long resourceID, Consumer<String> received) throws Exception {
        // One client for the run, started lazily on the first agent.
        if (sockets == null) {
            sockets = new WebSocketClient();
            sockets.start();
        }
        Session session = sockets.connect(new WebSocketAdapter() {
            @Override
            public void onWebSocketText(String message) {
                received.accept(message);
            }
        }, URI.create(start().replace("http", "ws") + "/dcWebSocket/OSD_IMAGING?ClientId=" + resourceID + "&CustomerId=1")).get(10, TimeUnit.SECONDS);
        // A finished connect does not mean the server has registered the socket; this waits until
        // the status reports it.
        await(() -> api("GET", "resources/" + resourceID + "/status", null, null).json().getBoolean("isWSConnectionAvailable"));
        return session;
    }

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Each call parses the body again.
         */
        public JSONObject json() {
            return new JSONObject(body);
        }

        public JSONArray array() {
            return new JSONArray(body);
        }

        @Override
        public String toString() {
            // Status and body, for assertion messages and thrown errors.
            return status + " " + body;
        }
    }
}
