package com.me.osd.test;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.start.OSDHostLauncher;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.Properties;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the program once per test run the way the README does (the host launcher, in-process, on
 * a free port of 127.0.0.1 with a fresh server home) and calls it over HTTP. The store is shared
 * by all tests of the run, so each test makes its own uniquely named rows.
 */
public final class OSDHost {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static String base;
    private static Long workgroupCredential;

    private OSDHost() {
    }

    public static synchronized String start() throws Exception {
        if (base == null) {
            Path home = Files.createTempDirectory("osd-server-home");
            System.setProperty("server.home", home.toString());
            System.setProperty("osd.share.root", home.toString());
            System.setProperty("host.port", "0");
            // The driver vendor catalogue the host syncs at start: packs 7801-7802 of DJVENDOR, 7811-7813 of DV1 and DV2.
            Files.writeString(Files.createDirectories(home.resolve(Path.of("conf", "OSDeployer"))).resolve("driverVendorMetaData.json"),
                    new JSONObject().put("DriverVendorMetadataVersion", "1").put("DriverVendorMetadata", new JSONArray()
                            .put(vendor(7701, "DJVENDOR", 7801, 7802)).put(vendor(7711, "DV1", 7811, 7812)).put(vendor(7712, "DV2", 7813))).toString());
            OSDHostLauncher.start();
            base = "http://127.0.0.1:" + OSDHostLauncher.getPort();
        }
        return base;
    }

    /** A vendor of the driver vendor metadata file with its packs (WinPE 10, SIZE id * 1000). */
    private static JSONObject vendor(long id, String name, long... fileIDs) {
        JSONArray files = new JSONArray();
        for (long file : fileIDs) {
            files.put(new JSONObject().put("FILE_ID", file).put("FILE_NAME", "pack" + file + ".exe").put("WINPE_VERSION", 10)
                    .put("URL", "https://downloads.example.com/pack" + file + ".exe").put("SILENT_SWITCH", "/s /e=des").put("SILENT_SWITCH_DEFAULT", "/s")
                    .put("MD5_CHECKSUM", "0").put("SHA256_CHECKSUM", "0").put("DEFAULT_EXTRACT_FOLDER", "").put("VERSION", "A01").put("SIZE", file * 1000)
                    .put("RETURN_CODE", 0).put("EXTRACTED_FILE_SIZE", 5).put("PRE_CREATE_DESC_FOLDER", 1).put("TIMEOUT", 60));
        }
        return new JSONObject().put("VENDOR_NAME", name).put("VENDOR_ID", id).put("FILES", files);
    }

    /** Polls (up to 30 s) until the check gives a value other than null or false: queues and schedules run on worker threads. */
    public static <T> T await(Callable<T> check) throws Exception {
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
        return call(method, "/emsapi/osdeployer/" + path, mediaType, body == null ? null : body.toString());
    }

    /**
     * The host's managed domain of the customer, added the way the host adds it when it is missing
     * (Resource of type 5 and ManagedDomain with its DNS name; an AD domain also with GUID and domain
     * controller); gives its id. Domains are the host's rows: no module API makes them.
     */
    public static long domain(String name, boolean isAD) throws Exception {
        start();
        Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(name, 1L);
        if (domainID == null) {
            Properties props = new Properties();
            props.setProperty("DOMAIN_NETBIOS_NAME", name);
            props.put("CUSTOMER_ID", 1L);
            props.put("IS_AD_DOMAIN", isAD);
            props.setProperty("AD_DOMAIN_NAME", name.toLowerCase() + ".local");
            if (isAD) {
                props.setProperty("GUID", "guid-" + name);
                props.setProperty("DC_NAME", "dc1");
            }
            DomainHandler.getInstance().addOrUpdateManagedDomain(props);
            domainID = SoMADUtil.getInstance().getResourceIDForDomain(name, 1L);
        }
        return domainID;
    }

    /**
     * One credential (password "secret", encrypted) the host saves for the domain (added when
     * missing), root or not; gives {credentialID, domainID}.
     */
    public static long[] domainCredential(String domain, boolean isAD, String name, String userName, boolean isRoot) throws Exception {
        long domainID = domain(domain, isAD);
        DataObject data = SyMUtil.getPersistence().constructDataObject();
        Row credential = new Row("Credential");
        credential.set("CREDENTIAL_NAME", name);
        credential.set("CRD_USERNAME", userName);
        credential.set("CRD_PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt("secret", 8));
        credential.set("CRD_ENC_TYPE", 8);
        credential.set("CREDENTIAL_TYPE", 1);
        data.addRow(credential);
        Row rel = new Row("ManagedDomainCredentialRel");
        rel.set("DOMAINRESOURCE_ID", domainID);
        rel.set("CREDENTIAL_ID", credential.get("CREDENTIAL_ID"));
        rel.set("IS_ROOT", isRoot ? 1 : 0);
        data.addRow(rel);
        return new long[]{(Long) SyMUtil.getPersistence().add(data).getFirstValue("Credential", "CREDENTIAL_ID"), domainID};
    }

    /** The root credential of the host's workgroup WORKGROUP, made once per run. */
    public static synchronized long credential() throws Exception {
        if (workgroupCredential == null) {
            workgroupCredential = domainCredential("WORKGROUP", false, "WORKGROUP-admin", "admin", true)[0];
        }
        return workgroupCredential;
    }

    public static final class Reply {
        public final int status;
        public final String body;

        Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }

        public JSONObject json() {
            return new JSONObject(body);
        }

        public JSONArray array() {
            return new JSONArray(body);
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }
}
