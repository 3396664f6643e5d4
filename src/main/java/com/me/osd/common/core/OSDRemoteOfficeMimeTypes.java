/*
 * Holds the versioned JSON media type strings for remote office resources, each of the form
 * application/<name>.v1+json.
 */
package com.me.osd.common.core;

public class OSDRemoteOfficeMimeTypes {

	// Remote Offices
	public static final String REMOTE_OFFICES_JSON = "application/remoteOffices.v1+json";
	public static final String REMOTE_OFFICE_DETAILS_JSON = "application/remoteOfficeDetails.v1+json";
	public static final String REMOTE_OFFICE_STATUS_JSON = "application/remoteOfficeStatus.v1+json";
	public static final String REMOTE_OFFICE_PXE_PUBLISH_JSON = "application/remoteOfficePXEPublishStatus.v1+json";
	/**
	 * The string value names an image repository scan, which differs from the constant's own name.
	 */
	public static final String REMOTE_OFFICE_IMAGE_REPO_SCAN_STATUS_JSON = "application/initiateImageRepositoryScanStatus.v1+json";
}
