// Stand-in for the host server: no trusted (certificate) communication; security parameters come from the store, request paths are normalized.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Host table read here: SecurityParams (PARAM_NAME, PARAM_VALUE); it holds no rows unless
 * something adds them.
 */
public class SecurityUtil {

    /** The value of a security parameter, or null when none is stored. */
    public static String getSecurityParameter(String paramName) {
        try {
            DataObject paramDO = SyMUtil.getPersistence().get("SecurityParams",
                    new Criteria(Column.getColumn("SecurityParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            if (paramDO.isEmpty()) {
                return null;
            }
            Object value = paramDO.getFirstValue("SecurityParams", "PARAM_VALUE");
            return value == null ? null : value.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Trusted (certificate based) communication is not set up on this host. */
    public static boolean getTrustedCommunicationStatus() {
        return false;
    }

    /** Writes the customer's SecureCommDetails.json, which says no trusted communication is set up. */
    public static void createSecureCommJson(Long customerID) throws Exception {
        File file = new File(secureCommJsonPath(customerID));
        file.getParentFile().mkdirs();
        JSONObject details = new JSONObject();
        details.put("TrustedCommunication", false);
        details.put("ServerCertificate", "");
        Files.write(file.toPath(), details.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The request path below the context path, with dot segments and doubled slashes removed. */
    public static String getNormalizedRequestURI(HttpServletRequest request) {
        String uri = request.getRequestURI();
        if (uri == null) {
            return null;
        }
        String contextPath = request.getContextPath();
        if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        uri = uri.replaceAll("/{2,}", "/");
        try {
            return new URI(null, null, uri, null).normalize().getPath();
        } catch (Exception e) {
            return uri;
        }
    }

    /** Where the host keeps a customer's SecureCommDetails.json. */
    public static String secureCommJsonPath(Long customerID) {
        return DCMetaDataUtil.getInstance().getClientDataDir(customerID) + File.separator + "server-certificates"
                + File.separator + "SecureCommDetails.json";
    }
}
