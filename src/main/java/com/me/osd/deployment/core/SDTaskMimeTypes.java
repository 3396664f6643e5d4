/*
 * Holds media type strings for standalone task payloads, each of the form
 * application/<name>.v1+json. They cover creation, naming, details, auth codes, deletion, media
 * zip creation and image details.
 */
package com.me.osd.deployment.core;

public class SDTaskMimeTypes
{
	public static final String SD_TASK_CREATED_STATUS_JSON = "application/sdTaskCreatedStatus.v1+json";	//No I18N

	public static final String SD_TASK_DEFAULT_NAME_JSON = "application/defaultSDTaskName.v1+json";
	public static final String SD_TASK_NAME_AVAILABILITY_JSON = "application/sdTaskNameAvailability.v1+json";
	/**
	 * This type starts with a capital SD, unlike the other sdTask types here, so its exact case
	 * has to be kept.
	 */
	public static final String SD_TASK_DETAILS_JSON = "application/SDTaskDetails.v1+json";

	public static final String SD_TASK_AUTH_CODE_JSON = "application/sdTaskAuthCode.v1+json";

	public static final String SD_TASK_DELETED_JSON = "application/sdTaskDeleteStatus.v1+json";
	public static final String SD_TASK_MULTIPLE_ID_JSON = "application/sdTaskIDs.v1+json";

	public static final String SD_MEDIA_ZIP_CREATION_STATUS_JSON = "application/sdMediaZipCreationStatus.v1+json";		// NO I18N
	public static final String SD_IMAGE_DETAILS_JSON = "application/sdImageDetails.v1+json";		// NO I18N
}
