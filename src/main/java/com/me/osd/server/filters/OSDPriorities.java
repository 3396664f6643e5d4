/*
 * Holds the ordering number for the common OSD authorization filter.
 */
package com.me.osd.server.filters;

public class OSDPriorities {
	
	public static final int OSD_COMMON_AUTHORIZATION = 10001;
	
	private OSDPriorities() {
		
	}

}
