// Stand-in for the host server: downloads only from file: URLs and from HTTP(S) servers on this machine; any other address is reported unreachable.
package com.me.devicemanagement.framework.server.downloadmgr;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DownloadManager {

    private static final Logger LOGGER = Logger.getLogger(DownloadManager.class.getName());
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadStatus downloadFile(String url, String destinationFile) {
        return downloadFile(url, destinationFile, null, null);
    }

    public DownloadStatus downloadFile(String url, String destinationFile, SSLValidationType[] sslValidations) {
        return downloadFile(url, destinationFile, sslValidations, null);
    }

    /** Fetches the URL into the file; an If-Modified-Since header is honoured. */
    public DownloadStatus downloadFile(String url, String destinationFile, SSLValidationType[] sslValidations, Properties headers) {
        try {
            URL source = new URL(url);
            String protocol = source.getProtocol().toLowerCase();
            if (protocol.equals("file")) {
                return copyLocalFile(new File(source.toURI()), new File(destinationFile), headers);
            }
            if ((protocol.equals("http") || protocol.equals("https")) && isThisMachine(source.getHost())) {
                return fetchFromThisMachine(source, new File(destinationFile), headers);
            }
            return new DownloadStatus(DownloadStatus.HOST_NOT_REACHABLE, "Downloads are made only from this machine: " + source.getHost(), null);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Download of " + url + " failed", e);
            return new DownloadStatus(DownloadStatus.FAILED, String.valueOf(e.getMessage()), null);
        }
    }

    private DownloadStatus copyLocalFile(File source, File destination, Properties headers) throws Exception {
        if (!source.isFile()) {
            return new DownloadStatus(DownloadStatus.NOT_FOUND, "No such file: " + source, null);
        }
        String lastModified = httpDate(source.lastModified());
        String since = headers == null ? null : headers.getProperty("If-Modified-Since");
        if (since != null && !since.isEmpty()) {
            try {
                long sinceMillis = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                if (source.lastModified() / 1000 <= sinceMillis / 1000) {
                    return new DownloadStatus(DownloadStatus.NOT_MODIFIED, null, lastModified);
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, "Ignoring If-Modified-Since {0}", since);
            }
        }
        prepare(destination);
        Files.copy(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new DownloadStatus(DownloadStatus.SUCCESS, null, lastModified);
    }

    private DownloadStatus fetchFromThisMachine(URL source, File destination, Properties headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) source.openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        if (headers != null) {
            for (String name : headers.stringPropertyNames()) {
                connection.setRequestProperty(name, headers.getProperty(name));
            }
        }
        try {
            int code = connection.getResponseCode();
            String lastModified = connection.getHeaderField("Last-Modified");
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                return new DownloadStatus(DownloadStatus.NOT_MODIFIED, null, lastModified);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                return new DownloadStatus(code, "HTTP " + code + " from " + source, lastModified);
            }
            prepare(destination);
            try (InputStream in = connection.getInputStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return new DownloadStatus(DownloadStatus.SUCCESS, null, lastModified);
        } catch (FileNotFoundException e) {
            return new DownloadStatus(DownloadStatus.NOT_FOUND, "Not found: " + source, null);
        } finally {
            connection.disconnect();
        }
    }

    private static boolean isThisMachine(String host) {
        if (host == null || host.isEmpty()) {
            return false;
        }
        if (host.equalsIgnoreCase("localhost") || host.equals(HostSettings.get("host.address")) || host.equals(HostSettings.get("network.loopback"))) {
            return true;
        }
        try {
            // Only literal addresses are checked, so no name is looked up elsewhere.
            if (host.matches("[0-9.]+") || host.contains(":")) {
                InetAddress address = InetAddress.getByName(host);
                return address.isLoopbackAddress();
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private static void prepare(File destination) {
        File parent = destination.getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
    }

    private static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC));
    }
}
