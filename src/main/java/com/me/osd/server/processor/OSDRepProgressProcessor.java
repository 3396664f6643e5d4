/*
 * Routes queued progress messages by type after recording the customer ID on the thread. Types 1
 * and 2 pass the raw payload text to OSDRemoteOfficeUtil, and type 3 flattens JSON into a
 * Hashtable and sends its OSDStatusRequest section to OSDAgentUtil.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDRepProgressProcessor extends DCQueueDataProcessor {
	private Logger osdLogger;

	public OSDRepProgressProcessor() {
		osdLogger = Logger.getLogger("OSDLogger");
	}

	@Override
	public void processData(DCQueueData qData) {
		try {
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			switch (qData.queueDataType) {
			case 1: {
				// No parsing here; the string goes over exactly as queued.
				OSDRemoteOfficeUtil.getInstance().processRemoteOfficeStatusJSON(qData.queueData.toString());
				break;
			}
			case 2: {
				OSDRemoteOfficeUtil.getInstance().processROFileOperationStatusJSON(qData.queueData.toString());
				break;
			}
			case 3: {
				// Parsed only in this case, so a bad JSON payload fails here just for type 3.
				Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
				Hashtable jsonhashtable;
				jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
				Hashtable osdStatus = ((Hashtable) jsonhashtable.get("OSDStatusRequest"));
				OSDAgentUtil.getInstance().processOSDStatusRequest(osdStatus);
				break;
			}
			}
		} catch (Exception ex) {
			// Failures are logged and the message dropped; types other than 1 to 3 do nothing.
			osdLogger.log(Level.WARNING, "Exception occurred in OSDRepProgressProcessor...", ex);
		}
	}

	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
