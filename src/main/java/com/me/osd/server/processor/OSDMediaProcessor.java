/*
 * Dispatches queued media messages by type after tagging the thread with the customer ID: types 1
 * and 2 give the raw payload string to OSDRemoteOfficeUtil, and type 3 parses JSON here and passes
 * the OSDROFileReplicationStatus object to OSDPEMediaUtil.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDMediaProcessor extends DCQueueDataProcessor{
	private Logger mediaLogger;
	private Logger osdLogger;
	public OSDMediaProcessor(){
	      mediaLogger = Logger.getLogger("OSDMediaLogger");
	      osdLogger=Logger.getLogger("OSDLogger");
	}
	@Override
	public void processData(DCQueueData qData) {
		try {
			// Read before the customer ID is set; only types 1 and 2 use this string.
			String dataToProcess=qData.queueData.toString();
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			switch(qData.queueDataType){
				case 1:{
					OSDRemoteOfficeUtil.getInstance().processROResponseJSON(dataToProcess);
					break;
				}
				case 2:{
					OSDRemoteOfficeUtil.getInstance().processRORequestJSON(dataToProcess);
					break;
				}
				case 3:{
					JSONObject jsonObject = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
					// getJSONObject throws if the key is absent, which lands in the catch below.
					OSDPEMediaUtil.getInstance().processZeroTouchTaskROMediaReplicationDetails(jsonObject.getJSONObject("OSDROFileReplicationStatus"));
					break;
				}
			}

		} catch (Exception e) {
			// Errors go to the media logger, while rejected payloads go to the OSD logger.
			mediaLogger.log(Level.WARNING,"Caught exception in processData() of OSDMediaProcessor ",e);
		}
	}
	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
