/*
 * Builds the skeleton of one customer data record as a JSONObject and describes its columns. The
 * constructor fills the object with each key: CUSTOMER_ID gets an empty string and every other key
 * gets the text of an empty JSON object. getJsonObj hands that same object to callers to fill in.
 * getColumns gives column keys in a fixed order, and getColumnsDataType maps each of those keys to
 * PLAIN.
 */
package com.me.osd.server.metracker;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class OSDCustomerDataTemplate {
 private String agentInstallationCount = "AGENT_INSTALLATION_COUNT";
 private String imagesCount = "IMAGES_COUNT";
 private String deploymentCount = "DEPLOYMENT_COUNT";
    private String templatesCount = "TEMPLATES_COUNT";
 private String wolDeploymnetTaskCount = "WOL_DEPLOYMENT_TASK_COUNT";
 private String winpeMediaCount = "WINPE_MEDIA_COUNT";
    private String driverRepositoryCount = "DRIVER_REPOSITORY_COUNT";
    private String remoteOfficeDataCount = "RO_Details";
    private String usmtDataCount = "USMT_COUNT" ;
    private String licenseUsageDetails = "LICENSE_USAGE_DETAILS" ;
    private String pageClickCount = "PageClickDetails";
    
    
	private String customerId = "CUSTOMER_ID";


	/**
	 * Created once per instance. getJsonObj returns this very object, so changes a caller makes
	 * show up in the template itself.
	 */
	private JSONObject obj=new JSONObject();
	public OSDCustomerDataTemplate()
	{
		obj.put(customerId,"");
		// The value stored is the string "{}", not a nested JSONObject, so a reader gets a String
		// and must parse it to reach any fields inside.
		obj.put(agentInstallationCount, new JSONObject().toString());
		obj.put(imagesCount,new JSONObject().toString());
		obj.put(deploymentCount,new JSONObject().toString());
		obj.put(templatesCount,new JSONObject().toString());
		obj.put(wolDeploymnetTaskCount,new JSONObject().toString());
		obj.put(winpeMediaCount,new JSONObject().toString());
		obj.put(driverRepositoryCount,new JSONObject().toString());
		obj.put(remoteOfficeDataCount,new JSONObject().toString());
		obj.put(usmtDataCount,new JSONObject().toString());
                obj.put(licenseUsageDetails,new JSONObject().toString());
                obj.put(pageClickCount,new JSONObject().toString());
                

	}
	public JSONObject getJsonObj() {
		return obj;
	}
	public ArrayList<String> getColumns()
	{
		// A new list is built on each call, so a caller may change it without affecting the
		// template or later calls.
		ArrayList<String> columns = new ArrayList<String>();
		columns.add(customerId);
		columns.add(agentInstallationCount);
		columns.add(imagesCount);
		columns.add(deploymentCount);
		columns.add(templatesCount);
		columns.add(wolDeploymnetTaskCount);
		columns.add(winpeMediaCount);
		columns.add(driverRepositoryCount);
                columns.add(remoteOfficeDataCount);
		columns.add(usmtDataCount);
                columns.add(pageClickCount);
                
		return columns;
	}
	public HashMap<String,String> getColumnsDataType()
	{
	 // The keys here are exactly the ones getColumns returns, so a column added there needs an
	 // entry here too, or looking up its type returns null.
	 HashMap<String,String> columnVsDataType=new HashMap<String, String>();
	 columnVsDataType.put(customerId,"PLAIN");
	 columnVsDataType.put(agentInstallationCount,"PLAIN");
	 columnVsDataType.put(imagesCount,"PLAIN");
	 columnVsDataType.put(deploymentCount,"PLAIN");
	 columnVsDataType.put(templatesCount,"PLAIN");
	 columnVsDataType.put(wolDeploymnetTaskCount,"PLAIN");
	 columnVsDataType.put(winpeMediaCount,"PLAIN");
	 columnVsDataType.put(driverRepositoryCount,"PLAIN");
	 columnVsDataType.put(remoteOfficeDataCount,"PLAIN");
	 columnVsDataType.put(usmtDataCount,"PLAIN");
         columnVsDataType.put(pageClickCount,"PLAIN");
        
	
	
	 return columnVsDataType;
	}
}
