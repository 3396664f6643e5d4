/*
 * doPost reads the whole agent request body as text, records it in the incoming-data log and runs
 * it through a JSON syntax check. A valid body goes to OSDAgentUtil.processIncomingAgentData
 * together with a map holding the servlet context path, normalized URI, content type, CustomerId
 * and an empty actionToCall. Any non-empty string that call returns is written back with println.
 * No exception leaves doPost, since each one is logged and dropped.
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

public class OSDServlet extends HttpServlet {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");

    public OSDServlet() {

    }

    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            Reader reader = null;
            // A null reader is passed in, and the reader returned by the call is the one used.
            reader = new SYMClientUtil().getProperEncodedReader(req, reader);
            String inputString = SyMUtil.getReaderContent(reader).toString();
            osdIncomingDataLogger.log(Level.INFO, "Received message from agent : {0} ", new Object[]{inputString});
            boolean validJSON = JSONParser.getInstance().isValidJSONString(inputString);

            String servletContext = req.getServletContext().getRealPath("");
            String requestURI = SecurityUtil.getNormalizedRequestURI(req);
            String contentType = req.getContentType();
            HashMap payloadValidationParams = new HashMap();
            payloadValidationParams.put("servletContext", servletContext);
            payloadValidationParams.put("requestURI", requestURI);
            payloadValidationParams.put("contentType", contentType);
            payloadValidationParams.put("actionToCall", "");
            // getParameter returns null when CustomerId is absent, and that null is stored under
            // the key.
            payloadValidationParams.put("CustomerId", req.getParameter("CustomerId"));
            if (!validJSON) {
                throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
            } else {
                String responseData = OSDAgentUtil.getInstance().processIncomingAgentData(inputString, payloadValidationParams);

                if (responseData != null && !responseData.isEmpty()) {
                    // println appends a line separator after the reply.
                    res.getWriter().println(responseData);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception occurred in OSDServlet:", e);
        }
    }
}
