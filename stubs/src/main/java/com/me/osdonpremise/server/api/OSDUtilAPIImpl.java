// Stand-in for the host server (edition glue stand-in): the on-premise OSD utilities for this one server on this machine; versions, checksums and CDN URLs are kept in conf files under the server home, HTTP repositories are published read-only on the launcher's Jetty at once (no restart), Active Directory, CDN and thread pools have nothing to report.
package com.me.osdonpremise.server.api;

import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.start.OSDHostLauncher;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.api.OSDUtilAPI;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;
import org.eclipse.jetty.util.ArrayUtil;
import org.json.JSONObject;

/**
 * Files (under the setting server.home):
 * conf/OSDeployer/osd-product.conf       the module's product conf, keys osdMediaVersion and
 *                                        osdSDToolVersion (the media and tool versions);
 * conf/OSDeployer/osd-components.conf    checksum.&lt;file name&gt; and cdnurl.&lt;component&gt;.
 */
@SuppressWarnings("rawtypes")
public class OSDUtilAPIImpl implements OSDUtilAPI {

    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static final Object LOCK = new Object();
    /** Repository name to the folder the web server serves at /name/. */
    private static final Map<String, File> PUBLISHED = new HashMap<>();

    private static final String PRODUCT_CONF = "osd-product.conf";
    private static final String COMPONENTS_CONF = "osd-components.conf";
    private static final String MEDIA_VERSION_KEY = "osdMediaVersion";
    private static final String TOOL_VERSION_KEY = "osdSDToolVersion";
    private static final String CHECKSUM_PREFIX = "checksum.";
    private static final String CDN_URL_PREFIX = "cdnurl.";

    /** No device OAuth client is configured on this server: callers then leave the fields out. */
    @Override
    public Properties getDeviceOAuthParams() {
        return new Properties();
    }

    @Override
    public String getMediaVersionConfProperty() {
        return readConf(PRODUCT_CONF).getProperty(MEDIA_VERSION_KEY);
    }

    @Override
    public void updateMediaVersionConfProperty(String mediaVersion) {
        writeConf(PRODUCT_CONF, MEDIA_VERSION_KEY, mediaVersion);
    }

    @Override
    public String getToolVersionConfProperty() {
        return readConf(PRODUCT_CONF).getProperty(TOOL_VERSION_KEY);
    }

    @Override
    public void updateToolVersionConfProperty(String toolVersion) {
        writeConf(PRODUCT_CONF, TOOL_VERSION_KEY, toolVersion);
    }

    /** No Active Directory domain is joined: the agent's details go back without AD credentials. */
    @Override
    public JSONObject getADAuthInfo(JSONObject adInfo) throws Exception {
        return adInfo;
    }

    /**
     * The web server's part for HTTP repositories (name to share path): each repository's folder is
     * served read-only at /&lt;name&gt;/ on the launcher's Jetty, where the module's HTTP_URL
     * (&lt;name&gt;/&lt;image&gt;.osdi) points, and marked published (HTTP_STATUS 2). The real web
     * server takes these changes at its restart; Jetty takes them at once, so what the host does
     * after the restart follows here: the repositories it could not publish (no local folder, or a
     * path the server already serves otherwise) go to the module as not accessible.
     */
    @Override
    public void makeServerChangesForHTTPRepositoriesAddition(Hashtable inputHashtable) throws Exception {
        List<Object> published = new ArrayList<>();
        List<String> notAccessible = new ArrayList<>();
        synchronized (PUBLISHED) {
            for (Object name : inputHashtable.keySet()) {
                if (publish(name.toString(), localFolder(inputHashtable.get(name).toString()))) {
                    published.add(name);
                } else {
                    notAccessible.add(name.toString());
                }
            }
        }
        LOGGER.log(Level.INFO, "Web server: HTTP repositories published {0}, not accessible {1}", new Object[]{published, notAccessible});
        OSDShareRepository.getInstance().updateHTTPStatusOfShareRepositories(published.toArray(), 2);
        String[] notAccessibleRepoNames = notAccessible.toArray(new String[0]);
        OSDRemoteOfficeUtil.getInstance().markRestartRequiredShareRepositories(notAccessibleRepoNames);
        OSDRemoteOfficeUtil.getInstance().generateRestartMarkedImageReplicationJSON(notAccessibleRepoNames);
    }

    /**
     * Removal, like addition, takes effect at the web server's restart; this one publishes at once
     * and is not restarted, so the repositories stay served while the program runs.
     */
    @Override
    public void makeServerChangesForHTTPRepositoriesRemoval(String[] driverParts, boolean removeAdditions) throws Exception {
        LOGGER.log(Level.INFO, "Web server: HTTP repositories {0} stay published while the server runs", driverParts == null ? null : String.join(",", driverParts));
    }

    /** Serves the folder at /name/* (a path of its own, re-pointed when the repository's folder changed); false when it can't. */
    private static boolean publish(String name, File folder) {
        String path = "/" + name + "/*";
        try {
            ServletContextHandler context = OSDHostLauncher.getContext();
            ServletHandler handler = context.getServletHandler();
            ServletMapping mapping = handler.getServletMapping(path);
            if (!folder.isDirectory() || (mapping != null && !PUBLISHED.containsKey(name))) {
                return false;
            }
            if (folder.equals(PUBLISHED.get(name))) {
                return true;
            }
            if (mapping != null) {
                handler.setServletMappings(ArrayUtil.removeFromArray(handler.getServletMappings(), mapping));
            }
            ServletHolder holder = new ServletHolder(DefaultServlet.class);
            holder.setInitParameter("resourceBase", folder.getPath());
            holder.setInitParameter("pathInfoOnly", "true");
            holder.setInitParameter("dirAllowed", "false");
            context.addServlet(holder, path);
            PUBLISHED.put(name, folder);
            return true;
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Web server: could not publish " + path, e);
            return false;
        }
    }

    /** The local folder of a share path as the native stand-in maps it: \\host\share\folder is &lt;osd.share.root&gt;/share/folder. */
    private static File localFolder(String sharePath) {
        String path = sharePath.replace('\\', '/');
        String root = System.getProperty("osd.share.root", "/");
        if (path.startsWith("//")) {
            return new File(root, path.indexOf('/', 2) < 0 ? "" : path.substring(path.indexOf('/', 2)));
        }
        if (path.matches("[A-Za-z]:.*")) {
            return new File("/", path.substring(2));
        }
        return path.startsWith("/") ? new File(path) : new File(root, path);
    }

    /** "64-bit" or "32-bit", the form the media architecture message compares against. */
    @Override
    public String getDCOSArchitecture() {
        return isDCProduct64bit() ? "64-bit" : "32-bit";
    }

    @Override
    public Boolean isDCProduct64bit() {
        String arch = System.getProperty("os.arch", "");
        return arch.contains("64");
    }

    /** No thread pool of this server is full. */
    @Override
    public Boolean isThreadPoolLimitReached(String poolType) {
        return Boolean.FALSE;
    }

    /** This server has no usage-tracking id. */
    @Override
    public String getMEDCTrackId() {
        return "";
    }

    @Override
    public String getWebSocketAuthEnabledMsgText() {
        return "Web socket authentication is enabled on this server; agents must authenticate to connect.";
    }

    /** The web server is the launcher's Jetty, not NGINX: a repository is sent once the web server has published it. */
    @Override
    public boolean isServerRunningInNGINX() throws Exception {
        return false;
    }

    /** The component checksums recorded on this server (file name to checksum). */
    @Override
    public JSONObject getComponentChecksum() throws Exception {
        JSONObject checksums = new JSONObject();
        Properties props = readConf(COMPONENTS_CONF);
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(CHECKSUM_PREFIX)) {
                checksums.put(key.substring(CHECKSUM_PREFIX.length()), props.getProperty(key));
            }
        }
        return checksums;
    }

    /** The local folder that holds the agent files to hand out: the agent folder the network install also reads. */
    @Override
    public String getOSDAgentDownloadURL() {
        return DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
    }

    /** No CDN: every path is a local file. */
    @Override
    public boolean isCDNFilePath(String filePath) {
        return false;
    }

    /** No accounts OAuth server belongs to an on-premise server. */
    @Override
    public String getAccountsOauthUrl() {
        return "";
    }

    @Override
    public void updateOSDComponentCheckSum(final String fileName, final String checksum) {
        writeConf(COMPONENTS_CONF, CHECKSUM_PREFIX + fileName, checksum);
    }

    @Override
    public String getOSDComponentCheckSum(final String fileName) {
        return readConf(COMPONENTS_CONF).getProperty(CHECKSUM_PREFIX + fileName);
    }

    @Override
    public void updateOSDComponentCDNURL(String component, String cdnUrl) {
        writeConf(COMPONENTS_CONF, CDN_URL_PREFIX + component, cdnUrl);
    }

    @Override
    public String getOSDComponentCDNURL(String component) {
        return readConf(COMPONENTS_CONF).getProperty(CDN_URL_PREFIX + component);
    }

    /** Version (from the product conf), checksum and CDN URL recorded for a component. */
    @Override
    public HashMap<String, String> getOSDComponentDetails(String component) {
        HashMap<String, String> details = new HashMap<>();
        details.put("componentVersion", readConf(PRODUCT_CONF).getProperty(component, "--"));
        details.put("componentChecksum", readConf(COMPONENTS_CONF).getProperty(CHECKSUM_PREFIX + component, "--"));
        details.put("componentCdnUrl", readConf(COMPONENTS_CONF).getProperty(CDN_URL_PREFIX + component, "--"));
        return details;
    }

    /** No distribution server reads master metadata from this server. */
    @Override
    public void updateDSMasterMetaData() {
        LOGGER.log(Level.INFO, "No distribution server metadata to update");
    }

    private static File confFile(String name) {
        return new File(HostSettings.serverHome(), "conf" + File.separator + "OSDeployer" + File.separator + name);
    }

    private static Properties readConf(String name) {
        Properties props = new Properties();
        synchronized (LOCK) {
            File file = confFile(name);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Could not read " + file, e);
                }
            }
        }
        return props;
    }

    private static void writeConf(String name, String key, String value) {
        synchronized (LOCK) {
            Properties props = readConf(name);
            if (value == null) {
                props.remove(key);
            } else {
                props.setProperty(key, value);
            }
            File file = confFile(name);
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                props.store(out, null);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "Could not write " + file, e);
            }
        }
    }
}
