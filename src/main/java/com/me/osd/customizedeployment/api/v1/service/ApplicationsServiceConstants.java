/*
 * Holds fixed names and codes for the application side of deployment: camelCase strings such as
 * applicationsName or applicationsFiles, upload and repository directory names, a module name, a
 * name prefix and suffix, and integer type codes. All fields are public static final, so callers
 * use them without an instance.
 */
package com.me.osd.customizedeployment.api.v1.service;

public class ApplicationsServiceConstants {

	public static final String APPLICATIONS_FILE_UPLOAD_MODULE_NAME = "OSD_Applications";

	public static final String IS_APPLICATIONS_ADDED = "isApplicationsAdded";

	public static final String DEFAULT_APPLICATION_NAME = "defaultApplicationName";

	public static final String IS_APPLICATION_NAME_AVAILABLE = "isApplicationNameAvailable";

	public static final String APPLICATIONS_NAME = "applicationsName";

	public static final String APPLICATIONS_DESCRIPTION = "applicationsDescription";

	public static final String APPLICATIONS_TYPE = "applicationsType";

	public static final String APPLICATIONS_COMMAND = "applicationsCommand";

	public static final String APPLICATIONS_MAPPED = "applicationsMapped";

	public static final String APPLICATIONS_TIME_OUT = "applicationsTimeOut";

	public static final String APPLICATIONS_RETURN_CODE = "applicationsReturnCode";

	public static final String APPLICATIONS_ACTUAL_RETURN_CODE = "applicationsActualReturnCode";

	public static final String APPLICATIONS_EXPECTED_RETURN_CODE = "applicationsExpectedReturnCode";

	public static final String APPLICATIONS_TIME_TAKEN = "applicationsTimeTaken";

	/**
	 * The value is applicationsReplicationStatus, plural, though the constant name is singular;
	 * matching depends on the value.
	 */
	public static final String APPLICATION_REPLICATION_STATUS = "applicationsReplicationStatus";

	public static final String APPLICATIONS_SIZE = "applicationsSize";

	public static final String APPLICATIONS_MODIFIED_TIME = "applicationsModifiedTime";

	public static final String APPLICATIONS_FILES = "applicationsFiles";

	public static final String APPLICATIONS_INSTALL_INDEX = "applicationsInstallIndex";

	public static final String REMOVED_FILES = "removedFiles";

	public static final String REORDER_APPLICATIONS = "reOrderApps";

	public static final String FILE_ID = "fileID";

	public static final String FILE_NAME = "fileName";

	public static final String FILE_SIZE = "fileSize";

	public static final String IS_FILES_MODIFIED = "isFilesModified";

	public static final String APPLICATIONS_ID = "applicationsID";

	/**
	 * APPLICATIONS_ID and APPLICATIONS_IDS differ by one letter in both name and value,
	 * applicationsID versus applicationsIDs, so a one-letter slip selects the other key.
	 */
	public static final String APPLICATIONS_IDS = "applicationsIDs";

	public static final String APPLICATIONS_ADDED_STATUS = "applicationsAddedStatus";

	public static final String APPLICATIONS_MODIFIED_STATUS = "applicationsModifiedStatus";

	public static final String APPLICATIONS_DELETE_STATUS = "applicationsDeleteStatus";

	public static final String APPLICATIONS = "applications";

	public static final String APPLICATIONS_TYPE_LABEL = "applicationsTypeLabel";
	
	public static final String APPLICATION_REPOSITORY_DETAILS = "applicationRepositoryDetails";
	
	public static final String APPLICATION_REPLICATION_IDS = "applicationReplicationIDs";
	
	public static final String APPLICATION_REPLICATION_ID = "applicationReplicationID";
	
	public static final String IS_DISK_SPACE_LOW = "isDiskSpaceLow";
	
	public static final String IS_FORCE_REPLICATE = "isForceReplicate";
	
	public static final String IS_REPLICATION_INITIATED = "isReplicationInitiated";
	
	public static final String IS_REPLICATION_DELETED = "isReplicationDeleted";

	public static final String APPLICATION_SUFFIX = "application-suffix";

	/**
	 * The capitalised prefix Application parallels TEMPLATE_NAME_PREFIX Template in
	 * DeploymentTemplateServiceConstants, and each file pairs its prefix with a hyphenated suffix
	 * value.
	 */
	public static final String APPLICATION_NAME_PREFIX = "Application";
	
	/**
	 * Both directory-style values, osduploads and osdrepository, have no separators, so any path
	 * built from them must add its own.
	 */
	public static final String APPLICATION_UPLOADS_DIR = "osduploads";

	public static final String APPLICATION_CONTEXT_PATH = "osdrepository";
	
	/**
	 * The only value in this class containing a dot.
	 */
	public static final String HTTP_REPO_LOCATION = "osdHttpRepo.loc";
	
	/**
	 * Type codes start at 1, so 0 is neither driver nor software.
	 */
	public static final int DRIVER_APPLICATION_TYPE = 1;
	
	public static final int SOFTWARE_APPLICATION_TYPE = 2;

	/**
	 * Lists the two type codes in order, driver 1 then software 2; code that iterates this array
	 * does not see a new type code until it is added here.
	 */
	public static final int[] AVAILABLE_APPLICATION_TYPES = {DRIVER_APPLICATION_TYPE, SOFTWARE_APPLICATION_TYPE};
}
