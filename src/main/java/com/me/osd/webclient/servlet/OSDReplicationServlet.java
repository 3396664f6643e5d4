/*
 * Handles agent POSTs the same way as the other OSD servlets. It reads the body with the reader
 * chosen by SYMClientUtil, logs it, and rejects it unless JSONParser accepts it. Otherwise it
 * passes the body to OSDAgentUtil with a map of request details. The reply is printed as the
 * response body only when it has text. A failure at any step, bad JSON included, ends in the catch
 * block and is logged under OSDLogger rather than passed to the container.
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

public class OSDReplicationServlet extends HttpServlet {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");

    public OSDReplicationServlet() {

    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            Reader reader = null;
            reader = new SYMClientUtil().getProperEncodedReader(req, reader);
            String inputString = SyMUtil.getReaderContent(reader).toString();
            osdIncomingDataLogger.log(Level.INFO, "Received message from agent : {0} ", new Object[]{inputString});
            boolean validJSON = JSONParser.getInstance().isValidJSONString(inputString);
            // getRealPath returns null when the web app is not served from an expanded directory,
            // and that null goes into the map unchanged.
            String servletContext = req.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(req);
            String contentType = req.getContentType();
            HashMap payloadValidationParams = new HashMap();
            payloadValidationParams.put("servletContext", servletContext);
            payloadValidationParams.put("requestURI", requestURI);
            payloadValidationParams.put("contentType", contentType);
            payloadValidationParams.put("actionToCall", "");
            payloadValidationParams.put("CustomerId", req.getParameter("CustomerId"));
            if (!validJSON) {
                // Throwing here jumps to the catch below, so an invalid payload produces only a
                // log entry and no response body from this method.
                throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
            } else {
                String responseData = OSDAgentUtil.getInstance().processIncomingAgentData(inputString, payloadValidationParams);

                if (responseData != null && !responseData.isEmpty()) {
                    res.getWriter().println(responseData);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception occurred in OSDReplicationServlet:", e);
        }
    }
}
