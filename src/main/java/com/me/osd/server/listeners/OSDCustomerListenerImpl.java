/*
 * Keeps OSD per-customer state in step with customer lifecycle events: adding or updating a
 * customer fills in default customer data and stores refreshed server info for that customer,
 * while deleting one removes that customer's client data directory. Each handler catches any
 * exception and only logs it, so a failure never reaches the code that fired the event.
 */
package com.me.osd.server.listeners;

import com.me.devicemanagement.framework.server.customer.CustomerEvent;
import com.me.devicemanagement.framework.server.customer.CustomerListener;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDCustomerUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDCustomerListenerImpl implements CustomerListener {
	
	private static Logger logger = Logger.getLogger("OSDLogger");

	@Override
	public void customerAdded(CustomerEvent customerEvent) {
		try {
			// Default data is populated first, then the result of
			// updateServerInfo("OSDServerInfo") is stored against this customer ID; if the first
			// call throws, the second is skipped.
			OSDCustomerUtil.getInstance().populateDefaultCustomerSpecificData(customerEvent.customerID);
			OSDUtil.getInstance().addOrUpdateServerInfoJSONForCustomer(OSDUtil.getInstance().updateServerInfo("OSDServerInfo"), customerEvent.customerID);
		}catch(Exception e) {
			logger.log(Level.WARNING, "Exception in customerAdded listener in OSD", e);
		}
		
	}

	@Override
	public void customerDeleted(CustomerEvent customerEvent) {
		try {
			// Force-deletes the whole directory returned for this customer ID.
			ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(OSDImagingUtil.getInstance().getOSDClientDataDir(customerEvent.customerID));
		}catch(Exception e) {
			logger.log(Level.WARNING, "Exception in customerDeleted listener in OSD", e);
		}
	}

	@Override
	public void customerUpdated(CustomerEvent customerEvent) {
		try {
			OSDCustomerUtil.getInstance().populateDefaultCustomerSpecificData(customerEvent.customerID);
			OSDUtil.getInstance().addOrUpdateServerInfoJSONForCustomer(OSDUtil.getInstance().updateServerInfo("OSDServerInfo"), customerEvent.customerID);
		}catch(Exception e) {
			logger.log(Level.WARNING, "Exception in customerAdded listener in OSD", e);
		}
	}

	@Override
	public void firstCustomerAdded(CustomerEvent customerEvent) {

	}

}
