/*
 * Defines relative REST path segments for the osdeployer/repositories resource, building compound
 * paths by joining the bare segments with "/" when the class loads. Braced parts such as
 * {repositoryID} follow the URI template variable syntax used by JAX-RS path annotations.
 */
package com.me.osd.common.core;

public class RepositoryAPIPaths {

	// Repositories
	public static final String REPOSITORY_MODULE = "osdeployer/repositories";
	public static final String IMAGE_REPOSITORY = "image";
	public static final String AUTO_DRIVER_REPOSITORY = "autoDriver";
	public static final String MANUAL_DRIVER_REPOSITORY = "manualDriver";

	public static final String DRIVERS = "drivers";

	public static final String VENDORS = "vendors";

	public static final String IS_SINGLE_DRIVER_REPO = "isSingleDriverRepo";


	/**
	 * Driver paths carry a {driverID} variable; block and unblock are sub-paths of a single
	 * driver.
	 */
	public static final String DRIVER_ID = "drivers/{driverID}";
	public static final String BLOCK_DRIVER = "drivers/{driverID}/block";
	public static final String UNBLOCK_DRIVER = "drivers/{driverID}/unblock";
	public static final String REPOSITORY_ID = "{repositoryID}";
	public static final String REPOSITORY_NAME = "{repositoryName}";
	public static final String DEFAULT_NAME = "defaultName";
	public static final String MSG_STATUS = "msgStatus";
	public static final String STATUS = "status";
	public static final String STORAGE_TYPE = "storageType";
	public static final String MANUFACTURER = "manufacturer";
	public static final String MODEL = "model";


	/**
	 * Compound constants are concatenations, for example "image" + "/" + "defaultName" gives
	 * "image/defaultName".
	 */
	public static final String IMAGE_REPOSITORY_DEFAULT_NAME = IMAGE_REPOSITORY+"/"+DEFAULT_NAME;
	public static final String AUTO_DRIVER_REPOSITORY_DEFAULT_NAME = AUTO_DRIVER_REPOSITORY+"/"+DEFAULT_NAME;
	public static final String MANUAL_DRIVER_REPOSITORY_DEFAULT_NAME = MANUAL_DRIVER_REPOSITORY+"/"+DEFAULT_NAME;
	/**
	 * Uses a literal "/scan" segment rather than a named constant.
	 */
	public static final String MANUAL_DRIVER_REPOSITORY_SCAN = MANUAL_DRIVER_REPOSITORY+"/scan";


	public static final String IMAGE_REPOSITORY_STATUS = IMAGE_REPOSITORY+"/"+STATUS;
	public static final String AUTO_DRIVER_REPOSITORY_STATUS = AUTO_DRIVER_REPOSITORY+"/"+STATUS;
	public static final String MANUAL_DRIVER_REPOSITORY_STATUS = MANUAL_DRIVER_REPOSITORY+"/"+STATUS;

	/**
	 * Yields "autoDriver/{repositoryID}/configure", so the ID variable sits between the repository
	 * type and the action.
	 */
	public static final String CONFIGURE_AUTO_DRIVER_REPOSITORY = AUTO_DRIVER_REPOSITORY+"/"+REPOSITORY_ID+"/configure";
	/**
	 * Starts with the ID variable and has no repository type prefix, giving
	 * "{repositoryID}/validate".
	 */
	public static final String VALIDATE_REPOSITORY = REPOSITORY_ID+"/validate";

	public static final String IMAGE_REPOSITORY_ID = IMAGE_REPOSITORY+"/"+REPOSITORY_ID;
	public static final String AUTO_DRIVER_REPOSITORY_ID = AUTO_DRIVER_REPOSITORY+"/"+REPOSITORY_ID;
	public static final String MANUAL_DRIVER_REPOSITORY_ID = MANUAL_DRIVER_REPOSITORY+"/"+REPOSITORY_ID;
	public static final String IMAGES_IN_REPOSITORY = REPOSITORY_ID+"/image";

	public static final String CREATE_SHARE_LOCATION = "createShareLocation";
	public static final String CREATE_SHARE_IN_SERVER = "createShareInServer";

	/**
	 * Filter paths such as "drivers/storageType" reuse the bare field segments declared above.
	 */
	public static final String DRIVER_STORAGE_TYPE_FILTER = "drivers/"+STORAGE_TYPE;
	public static final String DRIVER_MANUFACTURER_FILTER = "drivers/"+MANUFACTURER;
	public static final String DRIVER_MODEL_FILTER = "drivers/"+MODEL;

	/**
	 * Spells out the same "{repositoryName}" text that REPOSITORY_NAME holds instead of
	 * concatenating that constant.
	 */
	public static final String CHECK_REPOSITORY_NAME = "{repositoryName}/checkName";

	public static final String CHECK_DRIVER_AVAILABILITY = "drivers/scan";

	public static final String DRIVER_VENDORS = "drivers/"+VENDORS;

	/**
	 * Uses its own {driverMigrationID} variable under a "migration" prefix.
	 */
	public static final String DRIVER_MIGRATION = "migration/drivers/{driverMigrationID}/status";
}
