/*
 * String keys that OSDApiFactoryProvider passes to getImplClassInstance to choose an
 * implementation; each value equals its constant's name.
 */
package com.me.osd.server.factory;

public class OSDFactoryConstants {
	
	public static final String OSD_UTIL_CLASS = "OSD_UTIL_CLASS";
	public static final String OSD_API_CLASS = "OSD_API_CLASS";
	public static final String USER_AUTHENTICATION_API_CLASS = "USER_AUTHENTICATION_API_CLASS";
	public static final String OSD_LICENSE_FLUSH_CLASS = "OSD_LICENSE_FLUSH_CLASS";
}
