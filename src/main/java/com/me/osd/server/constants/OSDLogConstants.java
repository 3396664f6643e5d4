/*
 * Collects folder names, base file names, size and count limits, status words and operation names
 * for OSD logs, all as static final fields with no methods.
 */
package com.me.osd.server.constants;

public class OSDLogConstants {
	
	/**
	 * Names carry no extension; joining IMAGING_LOGS_FILE with LOG_FILE_EXTENSION gives
	 * imaging.log.
	 */
	public static final String LOGS_FOLDER = "logs";
	public static final String IMAGING_LOGS_FOLDER = "imagingLogs";
	public static final String IMAGING_LOGS_FILE = "imaging";
	public static final String DEPLOYMENT_LOGS_FOLDER = "deploymentLogs";
	public static final String DEPLOYMENT_LOGS_FILE = "deployment";
	public static final String POST_DEPLOYMENT_LOGS_FOLDER = "postDeploymentLogs";
	public static final String POST_DEPLOYMENT_LOGS_FILE = "osdPatcher";
	public static final String DELETED_IMAGING_LOG_FILE = "deletedImagingLogs";
	public static final String DELETED_DEPLOYMENT_LOG_FILE = "deletedDeploymentLogs";
	/**
	 * The scan codes 1 and 2 reuse the values of USMT_BACKUP_LOG and USMT_RESTORE_LOG below, so a
	 * code is only meaningful within its own group.
	 */
	public static final int SCAN_IMAGING_LOGS = 1;
	public static final int SCAN_DEPLOYMENT_LOGS = 2;
	
	public static final String USMT_BACKUP_LOGS_FOLDER = "usmtBackupLogs";
	public static final String USMT_BACKUP_LOG_FILE = "usmtBackup";
	public static final String SCAN_STATE_LOG_FILE = "scanState";
	public static final String USMT_RESTORE_LOGS_FOLDER = "usmtRestoreLogs";
	public static final String USMT_RESTORE_LOG_FILE = "usmtRestore";
	public static final String LOAD_STATE_LOG_FILE = "loadState";
	public static final String LOG_FILE_EXTENSION = ".log";
	
	public static final int USMT_BACKUP_LOG = 1;
	public static final int USMT_RESTORE_LOG = 2;
	public static final int SCAN_STATE_LOG = 3;
	public static final int LOAD_STATE_LOG = 4;
	
	/**
	 * 2 × 1024 × 1024 is 2,097,152 bytes, and ten files of this size, matching LOG_FILE_COUNT,
	 * come to 20,971,520 bytes.
	 */
	public static final int LOG_FILE_SIZE = 2 * 1024 * 1024;	//2MB
	public static final int LOG_FILE_COUNT =10;
	
	/**
	 * Each status value is the same text as its constant's name.
	 */
	public static final String STARTED = "STARTED";
	public static final String COMPLETED = "COMPLETED";
	public static final String STOPPED = "STOPPED";
	public static final String PAUSED = "PAUSED";
	public static final String RESUMED = "RESUMED";
	public static final String FAILED = "FAILED";
	public static final String REQUEST_SENT = "REQUEST_SENT";
	
	/**
	 * Operation names follow the same rule, with each value equal to its constant's name.
	 */
	public static final String IMAGE_CREATION = "IMAGE_CREATION";
	public static final String IMAGE_DEPLOYMENT = "IMAGE_DEPLOYMENT";
	public static final String USMT_BACKUP = "USMT_BACKUP";
	public static final String USMT_RESTORE = "USMT_RESTORE";
	public static final String COPY_AGENT = "COPY_AGENT";
	public static final String VALIDATE_AGENT = "VALIDATE_AGENT";
	public static final String UNINSTALL_AGENT = "UNINSTALL_AGENT";
	public static final String INSTALL_AGENT = "INSTALL_AGENT";
	/**
	 * WMI, PAEXEC and ONLINE keep that pattern too, so their text can be matched directly against
	 * the constant names.
	 */
	public static final String WMI ="WMI";
	public static final String PAEXEC = "PAEXEC";
	public static final String ONLINE = "ONLINE";
}
