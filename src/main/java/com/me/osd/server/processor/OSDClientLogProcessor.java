/*
 * Passes queued client log uploads to OSDLogUtil after tagging the thread with the message's
 * customer ID; only type 1 is handled, and any exception is logged as a warning instead of being
 * thrown.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.OSDLogUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDClientLogProcessor extends DCQueueDataProcessor {

	private Logger osdLogger;

	public OSDClientLogProcessor() {
		osdLogger = Logger.getLogger("OSDClientLogger");
	}

	@Override
	public void processData(DCQueueData qData) {
		try {
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			switch (qData.queueDataType) {
			case 1: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);
				
				// OSD payload Validation parameters 
				HashMap payloadValidationParams = new HashMap();
				// The keys are fixed strings; renaming one changes what processLogFileData
				// receives alongside the log text.
				payloadValidationParams.put("servletContext", qData.servletContextPath);
				payloadValidationParams.put("requestURI", qData.requestURI);
				payloadValidationParams.put("contentType", qData.contentType);
				payloadValidationParams.put("actionToCall", qData.operationValue);
				
				OSDLogUtil.getInstance().processLogFileData(qData.queueData.toString(), payloadValidationParams);
				break;
			}
			// Every other type is ignored without a log line.
			default:
				break;
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in OSDClientLogProcessor.processData() : ", ex);
		}
	}

	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		// Logs the rejected payload at SEVERE on the client logger and does nothing more.
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
