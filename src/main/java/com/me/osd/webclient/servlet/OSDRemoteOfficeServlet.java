/*
 * Accepts an agent's POST body, logs it, checks that it parses as JSON and hands it with request
 * details to OSDAgentUtil, writing back any non-empty reply it returns. The real context path,
 * normalized request URI, content type, an empty actionToCall and the CustomerId parameter travel
 * together in one map. Every exception, including the one raised for bad JSON, is caught and
 * logged inside doPost, so in that case this method writes no body.
 */
package com.me.osd.webclient.servlet;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OSDRemoteOfficeServlet extends HttpServlet {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");

    public OSDRemoteOfficeServlet() {

    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            Reader reader = null;
            reader = new SYMClientUtil().getProperEncodedReader(req, reader);
            // gettting the string from agent
            String inputString = SyMUtil.getReaderContent(reader).toString();
            // The raw body is logged before validation, so malformed payloads also reach the
            // incoming-data log.
            osdIncomingDataLogger.log(Level.INFO, "Received message from agent : {0} ", new Object[]{inputString});
            boolean validJSON = JSONParser.getInstance().isValidJSONString(inputString);

            String servletContext = req.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(req);
            String contentType = req.getContentType();
            // The map is filled before the JSON check, so these request lookups run even for input
            // that is later rejected.
            HashMap payloadValidationParams = new HashMap();
            payloadValidationParams.put("servletContext", servletContext);
            payloadValidationParams.put("requestURI", requestURI);
            payloadValidationParams.put("contentType", contentType);
            payloadValidationParams.put("actionToCall", "");
            payloadValidationParams.put("CustomerId", req.getParameter("CustomerId"));
            if (!validJSON) {
                throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
            } else {
                String responseData = OSDAgentUtil.getInstance().processIncomingAgentData(inputString, payloadValidationParams);

                // A null or empty reply leaves the response body untouched.
                if (responseData != null && !responseData.isEmpty()) {
                    res.getWriter().println(responseData);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception occurred in OSDRemoteOfficeServlet:", e);
        }
    }
}
