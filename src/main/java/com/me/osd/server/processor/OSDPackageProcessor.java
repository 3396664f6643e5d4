/*
 * Handles queued package messages: it tags the thread with the customer ID, flattens the JSON
 * payload into a Hashtable and, for type 1 or 2, passes the section under a fixed key to
 * OSDPackageUtil; any failure is logged and the message dropped.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPackageProcessor extends DCQueueDataProcessor{


	private Logger osdLogger;

	public OSDPackageProcessor(){
		osdLogger=Logger.getLogger("OSDLogger");
	}

	@Override
	public void processData(final DCQueueData qData) {
		try {
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			// Parsing precedes the switch, so an unparseable payload fails whatever its type.
			final Object obj = JSONCreator.getInstance().getJson(qData.queueData.toString());
			final Hashtable jsonhashtable = JSONParser.getInstance().parseJson(obj, new Hashtable());
			switch(qData.queueDataType)
			{
			case 1:
			{
				// A missing key hands null to the handler, since Hashtable.get returns null rather
				// than throwing.
				Hashtable ROStatus=((Hashtable)jsonhashtable.get("ROPackageReplicationStatus"));
				OSDPackageUtil.getInstance().processROPackageStatusJSON(ROStatus);
				break;
			}
			case 2:
			{
				Hashtable DSServerDetails=((Hashtable)jsonhashtable.get("OSDDSAppRepRepoDetails"));
				OSDPackageUtil.getInstance().processDSAppRepoDetails(DSServerDetails);
			}
			}
		}catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in OSDPackageProcessor...", e);
		}

	}

	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		// Logs the rejected payload at SEVERE and stops.
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
