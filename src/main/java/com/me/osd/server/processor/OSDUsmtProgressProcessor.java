/*
 * Handles queued USMT messages: it parses the payload into a Hashtable, records the customer ID on
 * the thread, then forwards either a user-profile request with its numeric client ID or an error
 * section, both to OSDAgentUtil.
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

public class OSDUsmtProgressProcessor extends DCQueueDataProcessor{

	private Logger osdLogger;
	
	public OSDUsmtProgressProcessor() {
		osdLogger = Logger.getLogger("OSDLogger");
	}
	
	@Override
	public void processData(final DCQueueData qData)
	{
		try {
			// Parsing runs before the customer ID is set and before the type is checked.
			Object json = JSONCreator.getInstance().getJson(qData.queueData.toString());
			OSDUtil.getInstance().setCustomerIdInLocalThread(qData.customerID.toString());
			final Hashtable jsonhashtable = JSONParser.getInstance().parseJson(json, new Hashtable());

			switch (qData.queueDataType)
			{
				case 1:
				{
						Hashtable profileDetails = ((Hashtable) jsonhashtable.get("UserProfileReq"));
						// CLIENT_ID may be a number or numeric text, since its string form is
						// parsed; for example 1203 or "1203" both give 1203L. A missing key or
						// non-numeric value throws, and the message is logged and dropped.
						Long clientID = Long.parseLong((profileDetails.get("CLIENT_ID")).toString());
					    OSDAgentUtil.getInstance().processUSMTUserProfileRequestdata(clientID, profileDetails);
						break;
				}
				case 2:
				{
						Hashtable errorStatus = (Hashtable)jsonhashtable.get("Error");
						OSDAgentUtil.getInstance().processErrorJSON(errorStatus);
						break;
				}
			}
		} 
		catch (Exception ex) 
		{
			osdLogger.log(Level.WARNING, "Caught exception in processData() of OSDUsmtProgressProcessor", ex);
		}
	}
	
	@Override
	public void processSecurityValidationFailure(DCQueueData qData) {
		osdLogger.log(Level.SEVERE, "Invalid payload : {0}", qData.queueData.toString());
	}
}
