/*
 * Routes queued driver messages to the driver library, the agent utility or the remote repository
 * utility by queue data type, after recording the customer ID on the thread. Every case builds an
 * org.json JSONObject from the payload and hands on the object, or a Map copy of it, found under
 * one fixed key. Failures are logged on the driver logger, while rejected payloads go to the
 * general OSD logger.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDDriverProgressProcessor extends DCQueueDataProcessor{


	private Logger osdDriverLogger;
	private Logger osdLogger;
	public OSDDriverProgressProcessor(){
		osdDriverLogger=Logger.getLogger("OSDDriverLogger");
		osdLogger=Logger.getLogger("OSDLogger");
	}

	@Override
	public void processData(final DCQueueData qData) {
		try {
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			// Types 1 to 7 each have a case; any other type leaves the switch with nothing done.
			switch(qData.queueDataType){
			case 3:{
				// The cast assumes a top-level JSON object, so an array payload throws
				// ClassCastException, caught below; getJSONObject then throws if the key is
				// missing or not an object.
				JSONObject driverDetailsJSON = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				driverDetailsJSON=driverDetailsJSON.getJSONObject("COMPUTER_DEVICE_DETAILS");
				/**Driver Library**/
				OSDDriverLibraryUtil.getInstance().processDeviceDriverDetails(driverDetailsJSON);
				break;
			}
			case 2:{
				JSONObject driverDownloadJSON = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				// toMap turns the nested object into a plain Map, converting inner objects and
				// arrays too, for handlers that take a Map instead of a JSONObject.
				Map<String,Object> driverRequest = ((JSONObject)driverDownloadJSON.get("DRIVER_REQUEST")).toMap();
				OSDDriverLibraryUtil.getInstance().sendDriversListToAgent(driverRequest);
				break;
			}
			case 5:{
				JSONObject driverSyncJSON = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				OSDDriverLibraryUtil.getInstance().sendMissingDriversToAgent(driverSyncJSON.getJSONObject("ServerDBResponse"));
				break;
			}
			case 4:{
				JSONObject generatedJSON = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				Map<String,Object> directoryHasStatusJSON = ((JSONObject)generatedJSON.get("DriverStatus")).toMap();
				OSDAgentUtil.getInstance().processDriverStatusJSON(directoryHasStatusJSON);
				break;
			}
			case 6:{
				JSONObject JSONDriverData = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				OSDDriverLibraryUtil.getInstance().driverCopyStatusFromAgent(JSONDriverData.getJSONObject("DriverDBReply"));
				break;
			}
			case 1:{
				JSONObject generatedJSON = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverScan(generatedJSON.getJSONObject("OSDRODriverScanDetails"));
				break;
			}
			case 7:{
				JSONObject generatedJSON = (JSONObject) JSONCreator.getInstance().getJson(qData.queueData.toString());
				OSDDriverRemoteRepositoryUtil.getInstance().processStatusJSONFromRo(generatedJSON.getJSONObject("OSDRODriverReplicationStatus"));
				break;
			}	
			}

		} catch (Exception e) {
			// Also catches the JSONException from a missing key, so one malformed message is
			// logged and dropped.
			osdDriverLogger.log(Level.WARNING, "Exception occurred in OSDDriverProgressProcessor...", e);
		}
	}
	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
