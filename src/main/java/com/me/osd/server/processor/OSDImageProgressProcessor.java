/*
 * Processes queued imaging progress messages: after tagging the thread with the customer ID, it
 * turns the payload into a Hashtable once and then, by queue data type, passes the section under
 * one fixed key to a matching OSDAgentUtil handler. Cases cover types 1 to 5 and 7 to 11; a
 * failure at any step is logged as a warning and the message is dropped.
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

public class OSDImageProgressProcessor extends DCQueueDataProcessor {

	private Logger osdLogger;

	public OSDImageProgressProcessor() {
		osdLogger = Logger.getLogger("OSDLogger");
	}

	@Override
	public void processData(final DCQueueData qData) {
		try {
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			// Parsing happens before the switch, so a malformed payload fails even for a type no
			// case handles, and a type such as 6 is parsed and then discarded.
			final Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
			final Hashtable jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
			switch (qData.queueDataType) {
			case 1: {
				// Hashtable.get returns null when the key is absent, and that null reaches the
				// handler; a value that is not a nested table fails the cast instead.
				Hashtable progressDetails = ((Hashtable) jsonhashtable.get("InProgress"));
				OSDAgentUtil.getInstance().processInProgressDetails(progressDetails);
				break;
			}
			case 2: {
				Hashtable imageStatus = ((Hashtable) jsonhashtable.get("ImageStatus"));
				OSDAgentUtil.getInstance().processImageStatusJSON(imageStatus);
				break;
			}
			case 5: {
				Hashtable patcherStatus = (Hashtable) jsonhashtable.get("PatcherStatus");
				OSDAgentUtil.getInstance().processPatcherStatusJSON(patcherStatus);
				break;
			}
			case 4: {
				Hashtable imageUserAccounts = (Hashtable) jsonhashtable.get("ImageUserAccounts");
				OSDAgentUtil.getInstance().populateUserAccountsInImage(imageUserAccounts);
				break;
			}
			case 7: 
			{
				Hashtable computerSettings = ((Hashtable) jsonhashtable.get("ComputerSettingRequest"));
				OSDAgentUtil.getInstance().processComputerSettingRequest(computerSettings);
				break;
			}
			case 8: 
			{
				Hashtable computerValidationSettings = ((Hashtable) jsonhashtable.get("ManualComputerValidationRequest"));
				OSDAgentUtil.getInstance().processManualComputerNameRequest(computerValidationSettings);
				break;
			}
			case 10: {
				Hashtable appRequest = ((Hashtable) jsonhashtable.get("ApplicationPackageRequest"));
				OSDAgentUtil.getInstance().processApplicationRequest(appRequest);
				break;
			}
			// Type 3 goes to the same error handler that the install and USMT processors call for
			// their error messages.
			case 3: {
				Hashtable errorStatus = ((Hashtable) jsonhashtable.get("Error"));
				OSDAgentUtil.getInstance().processErrorJSON(errorStatus);
				break;
			}
			case 9: {
				Hashtable downloadStatus = ((Hashtable) jsonhashtable.get("StandaloneDownloadStatus"));
				OSDAgentUtil.getInstance().processSDDownloadDetailsJSON(downloadStatus);
				break;
			}
			case 11: {
				Hashtable onlineDeploymentStatus = ((Hashtable) jsonhashtable.get("OnlineDeploymentStatus"));
				OSDAgentUtil.getInstance().processOnlineDeploymentStatusJSON(onlineDeploymentStatus);
				break;
			}
			
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Caught exception in OSDImageProgressProcessor.processData() : ", ex);
		}
	}

	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		// Logs the rejected payload at SEVERE only.
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
