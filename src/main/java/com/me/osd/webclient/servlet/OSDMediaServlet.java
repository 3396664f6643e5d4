/*
 * Reads an agent's POST body, logs it, rejects it if it is not valid JSON and otherwise hands it
 * with request details to OSDAgentUtil.processIncomingAgentData, echoing any non-empty reply.
 */
package com.me.osd.webclient.servlet;

import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OSDMediaServlet extends HttpServlet {
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");

	public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			Reader reader = null;
			// The reader passed in is null and is replaced by the one getProperEncodedReader
			// returns; the body is then fully buffered.
			reader = new SYMClientUtil().getProperEncodedReader(req, reader);
			String inputString = SyMUtil.getReaderContent(reader).toString();
			// Logging runs before validation, so malformed input is logged as well.
			osdIncomingDataLogger.log(Level.INFO, "Received message from agent : {0} ", new Object[]{inputString});
			boolean validJSON = JSONParser.getInstance().isValidJSONString(inputString);
			String servletContext = req.getServletContext().getRealPath("");
			String requestURI = SecurityUtil.getNormalizedRequestURI(req);
			String contentType = req.getContentType();
			
			// CustomerId comes from request parameters and may be null; actionToCall is always
			// empty from this servlet.
			HashMap payloadValidationParams = new HashMap();
			payloadValidationParams.put("servletContext", servletContext);
			payloadValidationParams.put("requestURI", requestURI);
			payloadValidationParams.put("contentType", contentType);
			payloadValidationParams.put("actionToCall", "");
			payloadValidationParams.put("CustomerId", req.getParameter("CustomerId"));
			// Invalid input throws before the handler runs, and the catch below logs it.
			if(!validJSON) {
				throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
			}
				
			String responseData = OSDAgentUtil.getInstance().processIncomingAgentData(inputString, payloadValidationParams);
			// A null or empty reply writes nothing to the response.
			if (responseData != null && !responseData.isEmpty()) {
				PrintWriter pw = res.getWriter();
				pw.println(responseData);
			}
		} catch (Exception e) {
			// All failures are logged and not rethrown, so the caller receives no body from this
			// method.
			osdLogger.log(Level.SEVERE, "exception occurred in OSDMediaServlet:", e);
		}
	}

}
