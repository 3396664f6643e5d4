/*
 * Handles queued agent messages for one customer at a time: each call records the message's
 * customer ID on the current thread, then picks a handler on OSDAgentUtil by the numeric queue
 * data type. Types 1 and 3 hand the raw XML text over unchanged, while types 2 and 4 to 7 build
 * JSON, flatten it into a Hashtable through JSONParser and pass on the single section under a
 * fixed top-level key. Any exception ends the call with a warning, so a failing message is logged
 * and dropped rather than thrown to the caller.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentInstallProgressProcessor extends DCQueueDataProcessor {

	private Logger osdLogger;

	public OSDAgentInstallProgressProcessor() {
		osdLogger = Logger.getLogger("OSDLogger");
	}

	@Override
	public void processData(DCQueueData qData) {
		try {
			// Done before the switch so every handler runs with this message's customer.
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			Hashtable jsonhashtable;
			switch (qData.queueDataType) {
			case 1: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);

				String xmlData = qData.queueData.toString();
				OSDAgentUtil.getInstance().processAgentInstall(xmlData);

				break;
			}
			case 3: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);

				String xmlData = qData.queueData.toString();
				OSDAgentUtil.getInstance().processPartitionStatus(xmlData);

				break;
			}
			// The only JSON case without a start log line; a payload lacking the "Error" key
			// yields null from the Hashtable, and that null is passed on to processErrorJSON as
			// is.
			case 2: {
				Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
				jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
				Hashtable errorStatus = ((Hashtable) jsonhashtable.get("Error"));
				OSDAgentUtil.getInstance().processErrorJSON(errorStatus);
				break;
			}
			case 4: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);
				Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
				jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
				Hashtable osdRequest = ((Hashtable) jsonhashtable.get("OSDRequest"));
				OSDAgentUtil.getInstance().processRequestJSON(osdRequest);
				break;
			}
			case 5: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);
				Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
				jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
				Hashtable validateLicenseStatus = ((Hashtable) jsonhashtable.get("LicenseValidation"));
				OSDAgentUtil.getInstance().validateLicenseRequestJSON(validateLicenseStatus);
				break;
			}
			case 6: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);
				Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
				jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
				Hashtable PathValidationStatus = ((Hashtable) jsonhashtable.get("ShareValidateResponse"));
				OSDAgentUtil.getInstance().processShareValidationRequest(PathValidationStatus);
				break;
			}
			case 7: {
				osdLogger.log(Level.INFO, "Processing started for : " + qData.fileName);
				Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
				jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
				Hashtable ServerURLRequestStatus = ((Hashtable) jsonhashtable.get("ServerURLRequest"));
				OSDAgentUtil.getInstance().processServerURLRequest(ServerURLRequestStatus);
				break;
			}
			}
		} catch (Exception ex) {
			// Covers parse errors, failed casts when a key holds a non-object value, and handler
			// errors alike; types with no case fall out of the switch silently.
			osdLogger.log(Level.WARNING, "Caught exception in OSDAgentInstallProgressProcessor.processData() : ", ex);
		}
	}

	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		// Only logs the rejected payload at SEVERE; none of the handlers run for it.
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
