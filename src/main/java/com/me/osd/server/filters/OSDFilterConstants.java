/*
 * Shared string names for OSD resource kinds and request fields, plus the OSD REST base path and
 * the sub-paths listed for exclusion from common controller handling.
 */
package com.me.osd.server.filters;

public class OSDFilterConstants {

	public static final String OSDRESOURCE = "osdResource";
	public static final String IMAGE = "image";
	public static final String TEMPLATE = "template";
	public static final String USMT = "USMT";
	public static final String TASK = "task";
	public static final String INSTANTTASK = "instantTask";
	public static final String ZEROTOUCHTASK = "zeroTouchTask";
	public static final String SDTASK ="sdTask";
	public static final String MEDIA = "media";
	public static final String APPLICATION = "application";
	public static final String OSDREMOTEOFFICE = "osdRemoteOffice";
	public static final String MANUALDRIVERREPOSITORY = "manualDriverRepository";
	public static final String AUTOMATICDRIVERREPOSITORY = "automaticDriverRepository";
	public static final String IMAGEREPOSITORY = "imageRepository";
	public static final String SHAREREPOSITORY = "shareRepository";
	public static final String DRIVERS = "drivers";
	public static final String DRIVER_VENDOR_FILE_ID = "driverVendorFileId";
	public static final String DOMAIN_NAME = "domainName";
	public static final String DOMAIN_ID = "domainId";
	public static final String REPLICATION = "replication";
	
	/**
	 * Every OSD API path starts with this prefix. The exclusion array below is built from it when
	 * the class initialises, giving "/emsapi/osdeployer/enable" and "/emsapi/osdeployer/status",
	 * so changing the prefix changes both entries.
	 */
	public static final String OSD_BASEURL = "/emsapi/osdeployer";
	/*
	 * List of common controller and exclude API sub paths
	 * */
	public static final String[] COMMON_CONTROLLER_EXCLUDE_API = { OSD_BASEURL +"/enable", OSD_BASEURL +"/status" };

}
