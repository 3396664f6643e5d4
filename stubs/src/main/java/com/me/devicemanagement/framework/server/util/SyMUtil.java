// Stand-in for the host server: server utilities over the in-memory store, the local server home folder and plain string helpers.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.PersistenceStore;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Host tables read here (the schema must list them): DCServerInfo (one row describing this server,
 * added on first read when missing), FOSServerDetails (fail-over server, empty here) and
 * UserParams (USER_ID, PARAM_NAME, PARAM_VALUE).
 */
public class SyMUtil {

    private static final Logger LOGGER = Logger.getLogger(SyMUtil.class.getName());
    private static final SyMUtil INSTANCE = new SyMUtil();

    public static SyMUtil getInstance() {
        return INSTANCE;
    }

    public static Persistence getPersistence() {
        return PersistenceStore.getPersistence();
    }

    /** The host's cached persistence reads the same store. */
    public static Persistence getCachedPersistence() {
        return PersistenceStore.getPersistence();
    }

    /** The server home folder (setting server.home). */
    public static String getInstallationDir() {
        return HostSettings.serverHome().getAbsolutePath();
    }

    /** This host keeps no installation properties. */
    public static String getInstallationProperty(String key) {
        return null;
    }

    /** Product properties come from the settings as product.&lt;key&gt;. */
    public static String getProductProperty(String key) {
        return HostSettings.get("product." + key);
    }

    public static StringBuilder getReaderContent(Reader reader) throws IOException {
        StringBuilder content = new StringBuilder();
        if (reader == null) {
            return content;
        }
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            content.append(buffer, 0, read);
        }
        return content;
    }

    /** Base64 text of the UTF-16LE bytes back to the plain string. */
    public static String decodeAsUTF16LE(String encoded) {
        if (encoded == null) {
            return null;
        }
        return new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_16LE);
    }

    /** The plain string as Base64 text of its UTF-16LE bytes. */
    public static String encodeAsUTF16LE(String plain) {
        if (plain == null) {
            return null;
        }
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_16LE));
    }

    /** The DCServerInfo row of this server; a row describing this machine is added when the table is empty. */
    public static DataObject getDCServerInfoDO() throws Exception {
        DataObject serverInfoDO = getPersistence().get("DCServerInfo", (Criteria) null);
        if (serverInfoDO.isEmpty()) {
            synchronized (SyMUtil.class) {
                serverInfoDO = getPersistence().get("DCServerInfo", (Criteria) null);
                if (serverInfoDO.isEmpty()) {
                    Row row = new Row("DCServerInfo");
                    String hostName = localHostName();
                    row.set("SERVER_MAC_NAME", hostName);
                    row.set("SERVER_FQDN", hostName);
                    row.set("SERVER_MAC_IPADDR", HostSettings.get("host.address", "127.0.0.1"));
                    row.set("SERVER_SEC_IPADDR", "");
                    row.set("SERVER_HASH_ID", String.valueOf(System.currentTimeMillis()));
                    row.set("AGENT_VERSION", HostSettings.get("product.agentversion", "1.0.0"));
                    serverInfoDO.addRow(row);
                    getPersistence().add(serverInfoDO);
                    serverInfoDO = getPersistence().get("DCServerInfo", (Criteria) null);
                }
            }
        }
        return serverInfoDO;
    }

    /** The DCServerInfo row read from the store as properties (column name to value). */
    public static Properties getDCServerInfoFromDB() throws Exception {
        Properties props = new Properties();
        DataObject serverInfoDO = getDCServerInfoDO();
        Row row = serverInfoDO.getFirstRow("DCServerInfo");
        if (row != null) {
            for (Object columnName : row.getColumns()) {
                Object value = row.get(columnName.toString());
                if (value != null) {
                    props.put(columnName.toString(), value);
                }
            }
        }
        return props;
    }

    /** The DCServerInfo properties; this stand-in keeps no cache and reads them from the store. */
    public static Properties getDCServerInfo() throws Exception {
        return getDCServerInfoFromDB();
    }

    /** Nothing to refresh: getDCServerInfo always reads the store. */
    public static void addOrUpdateDCServerInfoCache(Properties serverInfo) {
    }

    /** Fail-over server details; this host has no fail-over server, so the table stays empty. */
    public static DataObject getFosServerInfoDO() throws Exception {
        return getPersistence().get("FOSServerDetails", (Criteria) null);
    }

    public static Object getUserParameter(Long userID, String paramName) throws SyMException {
        try {
            DataObject paramDO = getPersistence().get("UserParams", userParamCriteria(userID, paramName));
            if (paramDO.isEmpty()) {
                return null;
            }
            return paramDO.getFirstValue("UserParams", "PARAM_VALUE");
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    public static void updateUserParameter(Long userID, String paramName, String paramValue) throws SyMException {
        try {
            storeUserParameter(userID, paramName, paramValue);
        } catch (Exception e) {
            throw new SyMException(1001, e);
        }
    }

    private static void storeUserParameter(Long userID, String paramName, String paramValue) throws Exception {
        DataObject paramDO = getPersistence().get("UserParams", userParamCriteria(userID, paramName));
        if (paramDO.isEmpty()) {
            Row row = new Row("UserParams");
            row.set("USER_ID", userID);
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            paramDO.addRow(row);
            getPersistence().add(paramDO);
        } else {
            Iterator rows = paramDO.getRows("UserParams");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                row.set("PARAM_VALUE", paramValue);
                paramDO.updateRow(row);
            }
            getPersistence().update(paramDO);
        }
    }

    private static Criteria userParamCriteria(Long userID, String paramName) {
        return new Criteria(Column.getColumn("UserParams", "USER_ID"), userID, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("UserParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Local host name not available", e);
            return "localhost";
        }
    }
}
