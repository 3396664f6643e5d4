/*
 * Holds string keys for tracked counts and details, and one JSON text kept as a constant.
 */
package com.me.osd.server.metracker;

public class MEOSDCommonConstants {
	/**
	 * Most keys equal their constant names, but REMOTE_OFFICE_DATA_COUNT, USMT_DATA_COUNT,
	 * PAGE_CLICK_COUNT and PRODUCT_NAME do not, so code that reads or writes these keys must use
	 * the constants rather than retyping the names.
	 */
	public static final String AGENT_INSTALLATION_COUNT = "AGENT_INSTALLATION_COUNT";
	public static final String IMAGES_COUNT = "IMAGES_COUNT";
	public static final String TEMPLATES_COUNT = "TEMPLATES_COUNT";
	public static final String DEPLOYMENT_COUNT = "DEPLOYMENT_COUNT";
	public static final String WOL_DEPLOYMENT_TASK_COUNT = "WOL_DEPLOYMENT_TASK_COUNT";
	public static final String WINPE_MEDIA_COUNT = "WINPE_MEDIA_COUNT";
	public static final String DRIVER_REPOSITORY_COUNT = "DRIVER_REPOSITORY_COUNT";
	public static final String REMOTE_OFFICE_DATA_COUNT = "RO_Details";
	public static final String USMT_DATA_COUNT = "USMT_COUNT";
	public static final String LICENSE_USAGE_DETAILS = "LICENSE_USAGE_DETAILS";
	public static final String PAGE_CLICK_COUNT= "PageClickDetails";
	public static final String COMMUNICATION_DATA_COUNT= "COMMUNICATION_DATA_COUNT";
	public static final String PRODUCT_NAME = "Product";
	// Reference details (company names, user names, DIDs) of known cracked licenses, as JSON
	public static final String LOCAL_CRACKED_LICENSE_DETAILS =  "{"+
	    "\"CRefDetails\":"+ 
	    " {\"companyNames\": [\"Northwind\", \"Fernvale Team\", \"Quartz TEAM\"],\"userNames\": [\"Northwind admin\", \"Fernvale\", \"Quartz\", \"QUARTZIE\"], \"DIDValues\": [\"84-1225-2019-08-10-06-45-27-44368\", "+
	    "\"45-1224-2019-06-11-08-30-43-3139\", \"45-2019-06-25-17-25-56-22799\", \"45-1224-2019-07-02-11-26-29-85018\", \"45-2019-06-11-08-30-43-3139\", \"45-1224-2021-06-06-10-56-18-16472\", \"45-1224-2021-06-04-10-37-50-14174\", \"45-1224-2021-06-02-04-36-15-48686\", "+ 
	    "\"45-1224-2021-06-03-06-29-48-61265\", \"45-1224-2021-04-10-13-42-23-68841\", \"45-1224-2021-05-30-15-06-41-26489\", \"45-1228-2021-04-03-13-47-11-8155\", \"45-1224-2021-05-01-12-00-00-62452\"]}}";
}
