/*
 * Handles POSTs from a downloader tool. After the same read, log and JSON check as the agent
 * servlets, the body is parsed into a Hashtable keyed by top-level header, and the customer id is
 * resolved and stored for the thread. Each header is then dispatched: OSDRequest can return server
 * info or standalone media download details, StandaloneDownloadStatus goes to
 * processSDDownloadDetailsJSON, and any other header sends the whole payload to the generic agent
 * handler. Replies are written to the response writer from inside the loop.
 */
package com.me.osd.webclient.servlet;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDownloaderToolServlet extends HttpServlet {
	
	private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdIncomingDataLogger  = Logger.getLogger("OSDIncomingDataLogger");
    
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        try {
            Reader reader = null;
            reader = new SYMClientUtil().getProperEncodedReader(req, reader);
            String inputString = SyMUtil.getReaderContent(reader).toString();
            
            osdIncomingDataLogger.log(Level.INFO, "Received message from Downloader Tool : {0} ", new Object[]{inputString});
            
            boolean validJSON = JSONParser.getInstance().isValidJSONString(inputString);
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
                throw new Exception("!!!!!!! JSON string given is not in the valid format !!!!!!!");
            }
            // getJson builds an object from the text, and parseJson fills a Hashtable whose values
            // are cast below to Hashtable<String, Object>. A top-level value that is not an object
            // fails that cast and lands in the catch.
            Object json = JSONCreator.getInstance().getJson(inputString);
            Hashtable jsonInHashTable = JSONParser.getInstance().parseJson(json, new Hashtable());
            // The customer id comes from the query parameter or the payload and is stored before
            // any header is handled. String.valueOf turns a null Long into the text "null".
            Long customerId = new OSDAgentUtil().getCustomerIDFromQueryParamOrPayload(payloadValidationParams,inputString);
            OSDUtil.getInstance().setCustomerIdInLocalThread(String.valueOf(customerId));
            Enumeration<String> headers = jsonInHashTable.keys();
            // Hashtable keys come in no fixed order, so with several headers the order of handling
            // and of written output is unspecified.
            while (headers.hasMoreElements()) {
                String incomingJSONHeader = headers.nextElement();
                Hashtable<String, Object> parsedJsonContent = (Hashtable<String, Object>) jsonInHashTable.get(incomingJSONHeader);
                switch (incomingJSONHeader) {
                case "OSDRequest":
                	// A missing key throws NullPointerException and a non-numeric one throws
                	// NumberFormatException, and either aborts the loop. All three values are read
                	// before REQUEST_TYPE is tested, so BRANCH_OFFICE_ID is required for every
                	// OSDRequest.
                	int activeApplication = Integer.parseInt(parsedJsonContent.get("ACTIVE_APPLICATION").toString());
                	int requestType = Integer.parseInt(parsedJsonContent.get("REQUEST_TYPE").toString());
                	Long roID = Long.parseLong(parsedJsonContent.get("BRANCH_OFFICE_ID").toString());

                	if(requestType == 15) {
						JSONObject serverInfoJSON = OSDAgentUtil.getInstance().getServerInfoJSON(roID);
						PrintWriter outBuff = res.getWriter();
						outBuff.print(serverInfoJSON);
						// This break leaves the switch only; the while loop goes on to any
						// remaining headers.
						break;
					}
					else if (activeApplication == 27 && requestType == 40) {
                		Long toolID = Long.valueOf(parsedJsonContent.get("TOOL_ID").toString());
						JSONObject agentResult = new JSONObject();
						// A null or empty result sends an ERROR_MSG holding the localized message
						// instead of details.
						DataObject mediaToolDO = SDTaskUtil.getInstance().getSDToolDetails(toolID, 2);
						if (mediaToolDO != null && !mediaToolDO.isEmpty()) {
							JSONObject responseJSON = new JSONObject();
							
							//ServerDetails
							Long mediaROID = Long.parseLong(mediaToolDO.getFirstValue("PEMediaDetails", "BRANCH_OFFICE_ID").toString());
							JSONArray serverDetailsJSONArray = new JSONArray();
							JSONObject serverInfoJSON = OSDUtil.getInstance().getServerInfoJSON(mediaROID);
							serverInfoJSON.put("REMOTE_OFFICE_ID", mediaROID);
							serverDetailsJSONArray.put(serverInfoJSON);
							responseJSON.put("ServerDetails", serverDetailsJSONArray);
							
							//MediaDownloadDetails
							JSONObject mediaDownloadDetailsJSON = new JSONObject();
							// getMediaDownloadDetails fills the passed object in place, and that
							// object is then attached.
							new MediaService().getMediaDownloadDetails(mediaToolDO, mediaDownloadDetailsJSON);
							responseJSON.put("MediaDownloadDetails", mediaDownloadDetailsJSON);
							agentResult.put("RESPONSE_MSG", responseJSON);
							
						}else{
							agentResult.put("ERROR_MSG", I18N.getMsg("osd.media.tool.NOT_AVAILABLE_TOOL", new Object[0]));
						}
						PrintWriter outBuff = res.getWriter();
						// agentResult holds exactly one of RESPONSE_MSG or ERROR_MSG and is
						// printed without a trailing newline.
						outBuff.print(agentResult);
					}
					break;
				case "StandaloneDownloadStatus":
					// No response is written for this header.
					OSDAgentUtil.getInstance().processSDDownloadDetailsJSON(parsedJsonContent);
					break;
				default:
					// Any other header is handed to the generic agent data handler
					String responseData = OSDAgentUtil.getInstance().processIncomingAgentData(inputString, payloadValidationParams);
                    if (responseData != null && !responseData.isEmpty()) {
                        PrintWriter pw = res.getWriter();
                        pw.println(responseData);
                    }
                }
            }
        }
        catch (Exception e) {
            // Output already written for earlier headers stays in the response when a later header
            // fails.
            osdLogger.log(Level.SEVERE, "exception occurred in OSDDownloaderToolServlet:", e);
        }
    }
}
