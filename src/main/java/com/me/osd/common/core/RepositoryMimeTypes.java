/*
 * Lists the versioned JSON media type strings exchanged by repository and driver endpoints; each
 * is application/<name>.v1+json, where the name identifies the payload and v1 its version. Clients
 * must send and accept the exact string values, which do not always match the constant names.
 */
package com.me.osd.common.core;

public class RepositoryMimeTypes {

	// Repositories

	public static final String IMAGE_REPOSITORY_DEFAULT_NAME_JSON = "application/defaultImageRepoName.v1+json";
	/**
	 * Default-name payloads exist separately for image, autoDriver and manualDriver repositories.
	 */
	public static final String AUTO_DRIVER_REPOSITORY_DEFAULT_NAME_JSON = "application/defaultAutoDriverRepoName.v1+json";
	public static final String MANUAL_DRIVER_REPOSITORY_DEFAULT_NAME_JSON = "application/defaultManualDriverRepoName.v1+json";
	public static final String DRIVER_DETAILS_JSON = "application/driverDetails.v1+json";
	public static final String DRIVER_REPO_SCAN_STATUS = "application/driverRepoScanStatus.v1+json";
	public static final String BLOCK_DRIVER_JSON = "application/driverBlock.v1+json";
	public static final String UNBLOCK_DRIVER_JSON = "application/driverUnblock.v1+json";
	public static final String REPOSITORY_MSG_STATUS = "application/repositoryMsgStatus.v1+json";

	public static final String IMAGE_REPO_STATUS = "application/imageRepoStatus.v1+json";
	public static final String MANUAL_DRIVER_REPO_STATUS = "application/manualDriverRepoStatus.v1+json";
	public static final String AUTO_DRIVER_REPO_CONFIGURED_STATUS = "application/autoDriverRepoConfiguredStatus.v1+json";

	public static final String REPOSITORY_DETAILS_JSON = "application/repositoryDetails.v1+json";
	public static final String REPOSITORY_IMAGES_JSON = "application/repositoryImages.v1+json";
	public static final String REPOSITORIES_JSON = "application/repositories.v1+json";
	/**
	 * The value says repositoryIDs rather than anything about multiple IDs, so requests must use
	 * this exact text.
	 */
	public static final String REPOSITORIES_MULTIPLE_ID_JSON = "application/repositoryIDs.v1+json";
	public static final String REPOSITORY_VALIDATION_STATUS = "application/repositoryValidationStatus.v1+json";
	public static final String REPOSITORY_ADDED_STATUS = "application/repositoryAddedStatus.v1+json";
	public static final String REPOSITORY_MODIFIED_STATUS = "application/repositoryModifiedStatus.v1+json";
	/**
	 * Add, modify and delete each answer with their own status type.
	 */
	public static final String REPOSITORY_DELETED_STATUS = "application/repositoryDeletedStatus.v1+json";
	public static final String AUTO_REPOSITORY_DELETE_JSON = "application/deleteAutoDriverRepository.v1+json";

	/**
	 * Share creation types line up with the createShareLocation and createShareInServer path
	 * segments.
	 */
	public static final String CREATE_SHARE_LOCATION_DETAILS = "application/createShareLocation.v1+json";
	public static final String CREATE_SHARE_IN_SERVER_DETAILS = "application/createShareInServer.v1+json";
	public static final String CREATE_SHARE_IN_SERVER_INFO = "application/createShareInServerInfo.v1+json";

	public static final String REPOSITORY_NAME_AVAILABILITY_JSON = "application/repositoryNameAvailability.v1+json";


	public static final String DRIVER_STORAGE_TYPE_OPTIONS = "application/driverStorageTypeOptions.v1+json";
	public static final String DRIVER_MANUFACTURER_OPTIONS = "application/driverManufacturerOptions.v1+json";
	public static final String DRIVER_MODEL_OPTIONS = "application/driverModelOptions.v1+json";
	/**
	 * The value is driversStatus, though the constant name speaks of availability.
	 */
	public static final String DRIVERS_AVAILABILITY_STATUS = "application/driversStatus.v1+json";
	/**
	 * The value is driversInfo, not a name built from driver IDs.
	 */
	public static final String DRIVER_IDS_JSON = "application/driversInfo.v1+json";

	public static final String DRIVER_VENDORS_OPTIONS = "application/driverVendorsOptions.v1+json";

	public static final String IS_SINGLE_DRIVER_REPO_JSON = "application/isSingleDriverRepo.v1+json";

	/**
	 * Pairs with the driver migration status path that carries a {driverMigrationID} variable.
	 */
	public static final String DRIVER_MIGRATION_STATUS_JSON = "application/driverMigrationStatus.v1+json";

}
