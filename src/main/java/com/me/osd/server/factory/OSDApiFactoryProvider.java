/*
 * Hands out shared OSD service objects, one per interface. Each getter, on its first call, passes
 * its key from OSDFactoryConstants to the inherited getImplClassInstance, casts the result to its
 * interface and keeps it in a static field. Later calls return that same cached object.
 */
package com.me.osd.server.factory;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.server.api.OSDAPI;
import com.me.osd.server.api.OSDLicenseFlushAPI;
import com.me.osd.server.api.OSDUtilAPI;

public class OSDApiFactoryProvider extends ApiFactoryProvider {
	
	private static OSDUtilAPI osdUtilAPI = null;
	private static OSDAPI osdAPI = null;
	private static OSDLicenseFlushAPI osdLicenseFlushAPI = null;
	
	public static OSDUtilAPI getOSDUtilAPI() {
		if(osdUtilAPI == null){
			osdUtilAPI = (OSDUtilAPI) getImplClassInstance(OSDFactoryConstants.OSD_UTIL_CLASS);
		}
		return osdUtilAPI;
	}
	
	public static OSDAPI getOSDAPI() {
		if(osdAPI == null){
			osdAPI = (OSDAPI) getImplClassInstance(OSDFactoryConstants.OSD_API_CLASS);
		}
		return osdAPI;
	}
	
	public static OSDLicenseFlushAPI getOSDLicenseFlushAPI() {
		if (osdLicenseFlushAPI == null) {
			osdLicenseFlushAPI = (OSDLicenseFlushAPI) getImplClassInstance(OSDFactoryConstants.OSD_LICENSE_FLUSH_CLASS);
		}
		return osdLicenseFlushAPI;
	} 

}
