/*
 * Supports the OSD HTTP repository. It resolves the web server's repository base directory and
 * creates the osdrepository folder beneath it, and it measures remote files through HEAD requests.
 * It also runs a sweep that ends HTTP hosting for shared repositories whose hosting time has run
 * out, writing back a hosted time of -1 once a repository is released. One lazily created shared
 * instance serves all callers and keeps no state besides its logger.
 */
package com.me.osd.server.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDHttpRepositoryUtil {
    private static OSDHttpRepositoryUtil httpRepoUtil = null;
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public static synchronized OSDHttpRepositoryUtil getInstance() {
        if (httpRepoUtil == null) {
            httpRepoUtil = new OSDHttpRepositoryUtil();
        }
        return httpRepoUtil;
    }

    public String getContextPath() {
        return "osdrepository";
    }

    /**
     * Returns the configured base directory with forward slashes turned into the platform's
     * separator, or "" when the settings cannot be read. The base directory is stored as an OSD
     * parameter only when the osdrepository folder under it has to be created.
     */
    public String getOSDHttpBaseDir() {
        String baseDir = "";
        try {
            Properties webServerProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
            // A missing osdrepository.loc property makes getProperty return null and the replace
            // throw, so the method falls to the catch and returns the empty string.
            baseDir = webServerProps.getProperty("osdrepository.loc").replace("/", File.separator);
            String targetLocation = baseDir + File.separator + getContextPath();
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(targetLocation)) {
                // baseDir is already set here, so if creating the folder or saving the parameter
                // fails, the caller still gets the non-empty path.
                ApiFactoryProvider.getFileAccessAPI().createDirectory(targetLocation);
                OSDUtil.getInstance().updateOSDParameter("osdHttpRepo.loc", baseDir); // Update Default http base location in OSDParameter table
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting webserver properties.. ", e);
        }
        return baseDir;
    }

    public Long getContentLength(String httpURL) {
        // Stays 0 on any failure; when the server sends no length header, getContentLengthLong
        // gives -1 instead.
        Long contentLength = 0L;
        URLConnection conn = null;
        try {
            URL url = new URL(httpURL);
            // The multi-argument URI constructor quotes characters that are illegal in a URI, so a
            // path like /images/my file.iso becomes /images/my%20file.iso before the connection is
            // opened.
            URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            url = uri.toURL();
            conn = url.openConnection();
            // HEAD asks only for headers, so the body is not downloaded just to learn its size.
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).setRequestMethod("HEAD");
            }
            contentLength = conn.getContentLengthLong();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting content length for http url : " + httpURL, e);
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
        return contentLength;
    }

    public void removeHttpHostStatusForRepositories() {
        try {
            osdLogger.log(Level.INFO, "Scheduler initiated for remove http host");
            DataObject shareRepoDo = OSDShareRepository.getInstance().getHTTPHostedRepositories();
            if (shareRepoDo != null && !shareRepoDo.isEmpty()) {
                Iterator shareRepoIterator = shareRepoDo.getRows("ShareRepository");
                while (shareRepoIterator.hasNext()) {
                    Row shareRepoRow = (Row) shareRepoIterator.next();
                    Long httpHostedTime = Long.valueOf(shareRepoRow.get("HTTP_HOSTED_TIME").toString());
                    // -1 marks a repository that is not hosted; this method writes that value back
                    // once hosting ends, so later calls skip the row.
                    if (!httpHostedTime.equals(-1L)) {
                        // The parameter is in seconds and becomes milliseconds to match the stored
                        // time; a hosted time of 1,000,000 with a duration of 3600 means hosting
                        // ends at 4,600,000.
                        Long duration = Long.valueOf(OSDUtil.getInstance().getOSDParameter("HTTP_REPO_HOST_DURATION")) * 1000;
                        Long httpHostedDuration = httpHostedTime + duration;
                        if (httpHostedDuration <= System.currentTimeMillis()) {
                            String shareRepoName = shareRepoRow.get("SHARE_REPOSITORY_NAME").toString();

                            //Populate the repository details for removing the http host status
                            Hashtable httpShareRepositories = new Hashtable();
                            httpShareRepositories.put(shareRepoName, shareRepoRow.get("STORAGE_LOCATION"));
                            // Server changes come before the time reset; if they throw, the reset
                            // is skipped, the stored time stays, and the outer catch ends the
                            // sweep, leaving the remaining rows for the next call.
                            OSDApiFactoryProvider.getOSDUtilAPI().makeServerChangesForHTTPRepositoriesRemoval(new String[]{shareRepoName}, true);
                            OSDShareRepository.getInstance().updateHTTPHostTimeOfShareRepositories(httpShareRepositories.keySet().toArray(), -1L);
                            osdLogger.log(Level.INFO, "Http Host is removed for repository : {0} ", shareRepoName);
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in removeHttpHostStatusForRepositories", e);
        }
    }
}
