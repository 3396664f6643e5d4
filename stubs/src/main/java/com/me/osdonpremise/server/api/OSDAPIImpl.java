// Stand-in for the host server (edition glue stand-in): the on-premise OSD server bridge for this one server on this machine; no Active Directory and no distribution server can be reached, web server settings come from the host settings, reads go to local files and loopback only.
package com.me.osdonpremise.server.api;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.osd.server.api.OSDAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAPIImpl implements OSDAPI {

    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static final int AD_NOT_REACHABLE = 1001;

    /**
     * The agent EXE: the bytes of the carrier file followed by the custom data. The project calls
     * this with the custom data (a JSON text) first and the carrier file path second.
     */
    @Override
    public byte[] writeCustomDataToExe(String customData, String carrierPath) throws Exception {
        File carrier = new File(carrierPath);
        if (!carrier.isFile()) {
            throw new IOException("Carrier file not found: " + carrier.getAbsolutePath());
        }
        ByteArrayOutputStream exe = new ByteArrayOutputStream();
        exe.write(Files.readAllBytes(carrier.toPath()));
        exe.write(customData.getBytes(StandardCharsets.UTF_8));
        return exe.toByteArray();
    }

    /** No distribution server holds credentials of its own: callers fall back to the server's. */
    @Override
    public Properties getDSAuthProps(Long remoteOfficeId, Long customerId) throws Exception {
        return new Properties();
    }

    /** No notification server connects any agent or distribution server: nothing is sent. */
    @Override
    public boolean sendNSRequest(Long remoteOfficeId, String themeType, String message) throws Exception {
        LOGGER.log(Level.INFO, "No notification server connection for {0} ({1}); message not sent", new Object[]{remoteOfficeId, themeType});
        return false;
    }

    @Override
    public ArrayList<Long> getLiveConnectionList(String productName) throws Exception {
        return new ArrayList<>();
    }

    @Override
    public boolean isDSLive(Long remoteOfficeId) {
        return false;
    }

    /** No Active Directory: no objects. */
    @Override
    public List getADObjects(String strDNSDomainName, int namingType, String attribute, List attributeList, int objectType) throws SyMException {
        return new ArrayList();
    }

    @Override
    public String getDomainGUID(String domainName, Long customerId) throws SyMException {
        throw new SyMException(AD_NOT_REACHABLE, "No Active Directory server reachable for domain " + domainName, null);
    }

    @Override
    public List searchAndFetchADObject(String strDNSDomainName, Integer namingType, List returnAttrs, String attrValue) throws SyMException {
        return new ArrayList();
    }

    /** No Active Directory: no name is found there. */
    @Override
    public boolean isValidADObjectName(String strDNSDomainName, String strGivenValue, int namingType) throws SyMException {
        return false;
    }

    /** Web server ports (the launcher's HTTP port; no separate secure port) and the repository root. */
    @Override
    public Properties getWebServerSettings() throws Exception {
        String httpPort = String.valueOf(HostSettings.getInt("host.port", 8585));
        Properties props = new Properties();
        props.setProperty("ws.port", httpPort);
        props.setProperty("wss.port", HostSettings.get("host.sslport", httpPort));
        props.setProperty("osdrepository.loc", HostSettings.serverHome().getAbsolutePath());
        return props;
    }

    @Override
    public String getServerOS() throws Exception {
        return System.getProperty("os.name");
    }

    /** Reads a URL on this machine only; any other address is refused. */
    @Override
    public InputStream sendRequestToReadStream(String requestURL) throws Exception {
        URL url = new URL(requestURL);
        String host = url.getHost() == null ? "" : url.getHost().replace("[", "").replace("]", "");
        // Names other than localhost are not resolved; only address literals are checked.
        boolean literal = host.matches("[0-9.]+") || host.contains(":");
        boolean loopback = host.equalsIgnoreCase("localhost") || (literal && InetAddress.getByName(host).isLoopbackAddress());
        if (!loopback) {
            throw new IOException("Only addresses on this machine are read: " + requestURL);
        }
        return url.openStream();
    }
}
