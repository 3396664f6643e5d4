package com.me.osd.test;

import com.me.devicemanagement.framework.start.OSDHostLauncher;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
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

    private OSDHost() {
    }

    public static synchronized String start() throws Exception {
        if (base == null) {
            Path home = Files.createTempDirectory("osd-server-home");
            System.setProperty("server.home", home.toString());
            System.setProperty("osd.share.root", home.toString());
            System.setProperty("host.port", "0");
            OSDHostLauncher.start();
            base = "http://127.0.0.1:" + OSDHostLauncher.getPort();
        }
        return base;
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
