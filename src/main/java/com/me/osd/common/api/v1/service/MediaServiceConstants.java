/*
 * Gathers the fixed values shared by the boot-media, driver, PE-tool and replication code: string
 * keys, file and folder names, byte sizes, and integer status and task codes. The class has only
 * public static final fields and no methods. Its comments split the integer codes into groups
 * whose numbers overlap: -1 means a detected server IP change among media statuses but a driver
 * not yet added among driver statuses. A stored number therefore means something only together
 * with the group it came from. The scalar fields are compile-time constants, so Java copies their
 * values into each class that uses them, and changing one means rebuilding those classes too.
 */
package com.me.osd.common.api.v1.service;

public class MediaServiceConstants {
	/**
	 * OSD MEDIA Properties
	 */
	public static final String IS_MEDIA_CREATION_TRIED				 		= "isMediaCreationTried";
	public static final String IS_MEDIA_CREATION_INITIATED_SUCCESSFULLY		= "isMediaCreationInitiatedSuccessfully";
	public static final String IS_MEDIA_CREATION_IN_PROGRESS	 			= "isMediaCreationInProgress";
	public static final String IS_MEDIA_CREATION_FAILED	 					= "isMediaCreationFailed";
	public static final String IS_MEDIA_CREATED_SUCCESSFULLY		 		= "isMediaCreatedSuccessfully";
	public static final String MEDIA_STATUS 								= "mediaStatus";
	/**
	 * The key text is isBSODDriverEnabled, singular, although the constant name says DRIVERS, so
	 * callers should refer to the constant rather than retype the text.
	 */
	public static final String IS_BSOD_DRIVERS_ENABLED	 					= "isBSODDriverEnabled";
	public static final String MEDIA_TYPE 									= "mediaType";
	public static final String IS_ADK_INSTALLED 					  		= "isADKInstalled";
	public static final String EXCLUDE_DISALLOWED_MEDIA_DRIVERS	 			= "excludeDisallowedDrivers";
	public static final String VENDOR_DRIVER_DETAILS 						= "vendorDriverDetails";
	public static final String IS_AUTO_ADK_DOWNLOAD						= "isAutoADKDownload";
	public static final String VENDOR_DRIVER_IDS	 						= "vendorDriverIds";
	public static final String ADD_VENDOR_DRIVERS	 						= "addVendorDrivers";
	public static final String MEDIA_PROGRESS								= "mediaProgress";
	public static final String MEDIA_ID										= "mediaId";
	public static final String REMOTE_OFFICE_ID								= "remoteOfficeId";
	/**
	 * String comparison is case-sensitive, so the capital ID in oldMediaID must stay as written;
	 * it will not match a key spelled like mediaId.
	 */
	public static final String OLD_MEDIA_ID                                 = "oldMediaID";
	public static final String REMOTE_OFFICE_IDS							= "remoteOfficeIds";
	public static final String PUBLISH_TO_ALL_RO							= "publishToAllRO";
	public static final String MEDIA_NAME									= "mediaName";
	public static final String PE_MEDIA_ARCHITECTURE						= "peMediaArchitecture";
	public static final String REMARKS										= "remarks";
	public static final String MEDIA_REMARKS								= "mediaRemarks";
	public static final String  ADDED_DRIVERS								= "addedDrivers";
	public static final String  FAILED_DRIVERS								= "failedDrivers";
	public static final String  FORMAT_DISK									= "formatDisk";
	public static final String  COPY_TO_DIR									= "copyToDir";
	public static final String  ISO_FILE_EXTENSION							= ".iso";
	public static final String  ZIP_FILE_EXTENSION							= ".zip";
	public static final String  EXE_FILE_EXTENSION							= ".exe";
	/**
	 * The extension is upper case, unlike the three above it, so a case-sensitive check such as
	 * endsWith(".CAB") will not match a name ending in ".cab" unless the caller normalises case
	 * first.
	 */
	public static final String  CAB_FILE_EXTENSION							= ".CAB";
	public static final String  MEDIA_COPY_STATUS							= "mediaCopyStatus";
	public static final String IS_ZIP_CREATION_INITIATED					= "isZipCreationInitiated";
	public static final String  IS_RETRY_REPLICATED							= "isRetryReplicated";
	public static final String IS_MEDIA_DELETED								= "isMediaDeleted";
	public static final String  IS_MEDIA_MARKED_FOR_DELETE					= "isMediaMarkedForDelete";
	/**
	 * The same comma separates the names packed into WIN_PE_FIELDS further down.
	 */
	public static final String  COMMA_SEPARATOR								= ",";
	public static final String  MEDIA_IDS									= "mediaIds";
	public static final String  DRIVER_IDS									= "driverIds";
	public static final String  MOUNT_ON_USB								= "mountOnUSB";
	public static final String  DISK_FORMAT									= "diskFormat";
	public static final String  DISK_PATH									= "diskPath";
	public static final String  DISK_NUMBER									= "diskNumber";
	public static final String  IS_PXE_HOSTED								= "isPXEHosted";
	public static final String  ISO_FULL_PATH								= "isoFullPath";
	public static final String  IS_RE_CREATE								= "isRecreate";
	public static final String IS_RETRY 									= "isRetry";
	public static final String IS_UPDATE 									= "isUpdate";
	public static final String PXE_SERVER_STATUS 							= "pxeServerStatus";
	public static final String PXE_MEDIA_PUBLISH_STATUS						= "pxeMediaPublishStatus";
	public static final String RO_NAME										= "roName";
	public static final String RO_DETAILS									= "roDetails";
	public static final String PXE_MEDIA_REPLICATION_STATUS					= "pxeMediaReplicationStatus";
	public static final String OSD_MEDIA_VERSION							= "osdMediaVersion";
	public static final String OLD_OSD_MEDIA_VERSION						= "oldOsdMediaVersion";
	public static final String NEW_OSD_MEDIA_VERSION						= "newOsdMediaVersion";
	public static final String IS_MEDIA_VERSION_CHANGED						= "isMediaVersionChanged";
	public static final String IS_MEDIA_IN_UPDATE_STATUS					= "isMediaInUpdateStatus";
	public static final String  MEDIA_BOOT_NAME								= "media";
	public static final String  MEDIA_ZIP_NAME								= "media_boot.zip";
	public static final String MEDIA_REPLICATION_IN_PROGRESS_DETAILS		= "replicationInProgressDetails";
	public static final String IS_MEDIA_REPLICATION_STOPPED					= "isMediaReplicationStopped";
	/**
	 * Differs from MEDIA_ZIP_NAME only in letter case, so the two are distinct values for Java
	 * string equality.
	 */
	public static final String  PXE_MEDIA_ZIP_NAME							= "MEDIA_BOOT.zip";
	public static final String  PXE_BOOT_FOLDER								= "PXE_BOOT";
	public static final String  BOOT_FOLDER									= "boot";
	public static final String  BOOT_WIM_FILE								= "boot.wim";
	public static final String  BOOT_SDI_FILE								= "boot.sdi";
	/**
	 * Holds the same text as PXE_BOOT_FOLDER followed by ZIP_FILE_EXTENSION, but it is written out
	 * literally, so renaming the folder constant does not change this one.
	 */
	public static final String  PXE_BOOT_ZIP_FOLDER							= "PXE_BOOT.zip";
	
	public static final String MEDIA_CREATION_JSON_KEY 			  			= "PECreator";
	
	public static final String DRIVER_LIST							= "DriverList";
	public static final String ID                                  = "ID";
	public static final String NETWORK_DRIVER_PATH 		            = "NETWORK_DRIVER_PATH";
	
	/**
	 * The short type names pxe, usb and iso match the integer types 1, 2 and 3 further down by
	 * name only; nothing here maps one to the other, so the two sets must be kept in step by hand.
	 */
	public static final String PXE_MEDIA 									= "pxe";
	public static final String USB_MEDIA	 								= "usb";
	public static final String ISO_MEDIA	 								= "iso";
	public static final String PXE_MEDIA_NAME								= "PXEMedia";
	public static final String USB_MEDIA_NAME								= "USBMedia";
	public static final String ISO_MEDIA_NAME								= "ISOMedia";
	public static final String PXE_MEDIA_SUFFIX								= "pxe-suffix";
	public static final String USB_MEDIA_SUFFIX								= "usb-suffix";
	public static final String ISO_MEDIA_SUFFIX								= "iso-suffix";
	public static final String DEFAULT_MEDIA_NAME 							= "defaultMediaName";
	public static final String OSD_PE_MEDIA_DIRECTORY	 					= "osdPEMedia";
	public static final String OSD_VENDOR_DRIVER_DIRECTORY	 				= "osdDriverVendor";
	public static final String OSD_RO_DIR_NAME	 							= "remoteOffice";
	public static final String PE_TOOL_INFO			 						= "PE_TOOL_INFO";
	public static final String OSD_PE_TOOL_TEMPORARY_FOLDER_NAME	 		= "osdPETool";
	public static final String OSD_CLIENT_DATA_DIR_NAME						= "osDeployer";
	/**
	 * The value is in bytes: 5936865536 / 1024^3 ≈ 5.53, which the note rounds to 5.5. It needs
	 * the L suffix because it exceeds Integer.MAX_VALUE (2147483647).
	 */
	public static final long  TOOL_SPACE_REQUIRED 							= 5936865536L;//5.5 GB
	public static final String ADK_TOOL_FILE_NAME 							= "adksetup.exe";
	public static final String ADK_WIN_PE_TOOL_FILE_NAME 					= "adkwinpesetup.exe";
	public static final String PE_TOOL_DOWNLOAD_DETAILS						= "peToolDownloadDetails";
	public static final String SHOW_PE_TOOL_DOWNLOAD_STATUS					= "showPeToolDownloadStatus";
	public static final String IS_MANUAL_PE_TOOL_DOWNLOAD					= "isManualPeToolDownload";
	
	/**
	 * The trailing space is part of the value, so anything appended to it follows that space.
	 */
	public static final String TOOL_DOWNLOAD_FOLDER_NAME					= "OSD WinPE Tool ";
	public static final String PE_TOOL_ID									= "peToolID";
	public static final String LAST_TOOL_STOPPED_TIME						= "lastToolDownloadStopped";
	
	/**
	 * These three values are the same numbers listed literally in MEDIA_TYPE_FILTERS, so adding a
	 * media type means updating both places.
	 */
	public static final int PXE_MEDIA_TYPE 									= 1;
	public static final int USB_MEDIA_TYPE 									= 2;
	public static final int ISO_MEDIA_TYPE 									= 3;
	public static final String ADK_TOOL_DOWNLOAD_URL 						= "adkToolDownloadURL";
	public static final String WIN_PE_TOOL_VERSION 							= "winPEToolVersion";
	public static final String ADK_TOOL_DOWNLOAD_SIZE 						= "adkToolDownloadSize";
	
	public static final String ADK_WIN_PE_TOOL_DOWNLOAD_URL					= "adkWinPEToolDownloadURL";
	public static final String ADK_WIN_PE_TOOL_DOWNLOAD_SIZE				= "adkWinPEToolDownloadSize";
	/**
	 * These are fixed download locations for the version-10 setups, and they pair with the byte
	 * sizes ADK_TOOL_VERSION_10_SIZE and ADK_WIN_PE_TOOL_VERSION_10_SIZE.
	 */
	public static final String ADK_TOOL_VERSION_10_URL						= "https://go.microsoft.com/fwlink/?linkid=2196127";
	public static final String ADK_WIN_PE_TOOL_VERSION_10_URL				= "https://go.microsoft.com/fwlink/?linkid=2196224";
	/**
	 * 1242345472 / 1024^3 ≈ 1.157, shown as 1.16GB. This value would fit in an int, but the one
	 * below (2885495620) does not, so that one requires the L suffix.
	 */
	public static final long ADK_TOOL_VERSION_10_SIZE 						= 1242345472L; 		// 1.16GB
	public static final long ADK_WIN_PE_TOOL_VERSION_10_SIZE 				= 2885495620L;		// 2.68GB
	/**
	 * At 60000 per minute, 300000 / 60000 = 5, matching the note. It is declared double, so
	 * arithmetic that uses it yields a double.
	 */
	public static final double EXPECTED_MEDIA_CREATION_TIME					= 300000; 			// 5 minutes
	/**
	 * It holds the same number as TOOL_PROGRESS_CHECK_INTERVAL, but as a double rather than an
	 * int.
	 */
	public static final double TEN_MILLI_SECS								= 10000; 			// 10 seconds
	
	public static final String ADK_TOOL_DOWNLOAD_LOG_FILE					= "adkDownloadSetupLog.txt";
	public static final String LATEST_ADK_TOOL_VERSION						= "10.1.22621.1";
	public static final String LATEST_WIN_PE_ADK_TOOL_VERSION				= "10.1.22621.1";
	public static final String ADK_WIN_PE_TOOL_DOWNLOAD_LOG_FILE			= "adkWinPEDownloadSetupLog.txt";
	/**
	 * The text includes the leading colon and space before Exit code, so any match made with it
	 * depends on that exact spacing.
	 */
	public static final String TOOL_DOWNLOAD_SUCCESS_CODE					= ": Exit code: 0x0";
	public static final String TOOL_DOWNLOAD_INSTALL_SETUP_FOLDER			= "InstallSetup";
	public static final String ADK_TOOL_INSTALL_LOG_FILE					= "adkInstallSetupLog.txt";
	public static final String ADK_TOOL_UN_INSTALL_LOG_FILE					= "adkUnInstallSetupLog.txt";
	public static final String ADK_WIN_PE_TOOL_INSTALL_LOG_FILE				= "adkWinPEInstallSetuplog.txt";
	public static final String ADK_WIN_PE_TOOL_UN_INSTALL_LOG_FILE			= "adkWinPEunInstallSetuplog.txt";
	public static final String SHOW_TOOL_STATUS								= "showMediaToolDownloadStatus";
	public static final int TOOL_DOWNLOAD_THRESHOLD							= 85;
	public static final int TOOL_PROGRESS_CHECK_INTERVAL					= 10000;
	public static final String TOOL_DOWNLOAD_LOG_FOLDER						= "Logs";
	
	/**
	 * Repeats PXE_MEDIA_TYPE, USB_MEDIA_TYPE and ISO_MEDIA_TYPE as literals rather than referring
	 * to them, so the constants and this list can drift apart if only one is edited.
	 */
	public static final int[] MEDIA_TYPE_FILTERS 							= {1,2,3};//1 - pxe, 2 - usb, 3- iso
	/**
	 * OSD MEDIA Status
	 */
	public static final int SERVER_IP_CHANGE_DETECTED 		   				= -1;
	/**
	 * The negative media codes, -1 to -6, mark detected conditions and pending work, kept apart
	 * from the positive lifecycle codes 1 to 16.
	 */
	public static final int MEDIA_VERSION_OUTDATED 		                    = -2;
	public static final int MEDIA_MARKED_FOR_DELETION 		                = -3;
	public static final int MEDIA_CREATION_YET_TO_START 		   			= -4;
	public static final int MEDIA_MODIFICATION_YET_TO_START 	   			= -5;
	public static final int MEDIA_UPDATE_YET_TO_START 		   				= -6;
	
	/**
	 * Creation (1–3) and modification (4–6) run in-progress, success, failed, but updating runs
	 * in-progress (7), failed (8), success (9). No fixed offset turns a code in one group into its
	 * match in another.
	 */
	public static final int MEDIA_CREATION_IS_IN_PROGRESS 		   			= 1;
	public static final int MEDIA_CREATED_SUCCESSFULLY 		    			= 2;
	public static final int MEDIA_CREATION_FAILED 					  		= 3;
	public static final int MEDIA_MODIFICATION_IS_IN_PROGRESS 		   		= 4;
	public static final int MEDIA_MODIFICATION_SUCCESSFULLY 		   		= 5;
	public static final int MEDIA_MODIFICATION_FAILED 					  	= 6;
	public static final int MEDIA_UPDATING_IS_IN_PROGRESS			   		= 7;
	public static final int MEDIA_UPDATING_FAILED		   					= 8;
	public static final int MEDIA_UPDATED_SUCCESSFULLY		 	  			= 9;
	public static final int MEDIA_COPY_SUCCESSFULLY		   					= 10;
	public static final int MEDIA_COPY_FAILED		   						= 11;
	public static final int MEDIA_READY_FOR_DOWNLOAD 		                = 12;
	public static final int MODIFYING_MEDIA_FOR_RO                    		= 13;
	public static final int CREATING_MEDIA_ZIP_FOR_RO                  		= 14;
	public static final int CREATING_MEDIA_ZIP_FOR_SD                  		= 15;
	public static final int PE_TOOL_UPDATED_RECREATE_MEDIA                  = 16;
	
	/**
	 * Groups the success codes of creation, modification and update with outdated (-2),
	 * modification and update in progress, RO zip creation and ready-for-download. Failure codes,
	 * creation in progress and the pending codes -3 to -6 are absent, so checking membership in
	 * this array separates those cases.
	 */
	public static final int MEDIA_CREATED_STATUSES[]       					= {
																				MEDIA_CREATED_SUCCESSFULLY,
																				MEDIA_MODIFICATION_SUCCESSFULLY,
																				MEDIA_UPDATED_SUCCESSFULLY,
																				MEDIA_VERSION_OUTDATED,
																				MEDIA_MODIFICATION_IS_IN_PROGRESS,
																				MEDIA_UPDATING_IS_IN_PROGRESS,
																			    CREATING_MEDIA_ZIP_FOR_RO,
																			    MEDIA_READY_FOR_DOWNLOAD
																			};
	
	/***
	 * Driver Statuses
	 */
	public static final int DRIVER_YET_TO_ADD 		   						= -1;
	/**
	 * Here 0 means success, whereas 0 means failure among the RO publish, PE tool, replication and
	 * PXE publish codes.
	 */
	public static final int DRIVER_ADDED_SUCCESSFULLY 		   				= 0;
	public static final int DRIVER_ADDED_FAILED  							= 1;
	public static final int DRIVER_MARKED_FOR_DELETION 		   				= 2;
	
	/***
	 * Media Current Status
	 */
	public static final int MEDIA_CURRENT_STATUS_FREE 		   				= 0;
	/**
	 * These are alternatives held in one int, so a media records a single current activity at a
	 * time, and 0 means none.
	 */
	public static final int MEDIA_CURRENT_STATUS_CREATION 		   			= 1;
	public static final int MEDIA_CURRENT_STATUS_MODIFICATION 		   		= 2;
	public static final int MEDIA_CURRENT_STATUS_COPY 		   				= 3;
	public static final int MEDIA_CURRENT_STATUS_UPDATING 		   			= 4;
	
	/**
	 * The values 0, 1 and 2 coincide numerically with PXE_PUBLISH_FAILED, PXE_PUBLISH_SUCCESS and
	 * PXE_PUBLISH_IN_PROGRESS.
	 */
	public static final int RO_PXE_MEDIA_NOT_PUBLISHED						= -1;
	public static final int RO_PXE_MEDIA_PUBLISH_FAILED						= 0;
	public static final int RO_PXE_MEDIA_PUBLISHED							= 1;
	public static final int RO_PXE_MEDIA_PUBLISH_IN_PROGRESS				= 2;
	public static final int RO_PXE_MEDIA_CREATING_ZIP						= 3;

	/**
	 * Lists 15 of the media status codes: -1, -2, and 1 to 14 except 8. It leaves out -3 to -6, 8,
	 * 15 and 16, so a new status that should be filterable must be added here by hand.
	 */
	public static final int[] MEDIA_STATUS_TYPE_FILTERS 	   				= {
																					SERVER_IP_CHANGE_DETECTED,
																					MEDIA_VERSION_OUTDATED,
																					MEDIA_CREATION_IS_IN_PROGRESS,
																					MEDIA_CREATED_SUCCESSFULLY,
																					MEDIA_CREATION_FAILED,
																					MEDIA_MODIFICATION_IS_IN_PROGRESS,
																					MEDIA_MODIFICATION_SUCCESSFULLY,
																					MEDIA_MODIFICATION_FAILED,
																					MEDIA_UPDATING_IS_IN_PROGRESS,
																					MEDIA_UPDATED_SUCCESSFULLY,
																					MEDIA_COPY_SUCCESSFULLY,
																					MEDIA_COPY_FAILED,
																					MEDIA_READY_FOR_DOWNLOAD,
																					MODIFYING_MEDIA_FOR_RO,
																					CREATING_MEDIA_ZIP_FOR_RO
																				};
	
	/***
	 * Media Architecture Type
	 */
	public static final int MEDIA_32_BIT_ARCHITECTURE_TYPE 					= 1;
	/**
	 * MEDIA_ARCHITECTURE_TYPE_FILTERS repeats these two values as the literals 1 and 2.
	 */
	public static final int MEDIA_64_BIT_ARCHITECTURE_TYPE 					= 2;
	public static final String OSD_32BIT_FOLDER_NAME					    = "32bit";
	public static final String OSD_64BIT_FOLDER_NAME 						= "64bit";
	public static final int[] MEDIA_ARCHITECTURE_TYPE_FILTERS 				= {1,2};
	
	public static final String WIN_PE_VERSION = "winPeVersion";
	public static final String FIELDS = "fields";
	/**
	 * Packs the five keys from IS_DEPLOYMENT_TOOLS_AVAILABLE to PE_TOOL_PATH into one comma-joined
	 * string with no spaces, so renaming any of those keys means editing this text as well.
	 */
	public static final String WIN_PE_FIELDS = "isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath";
	public static final String IS_DEPLOYMENT_TOOLS_AVAILABLE = "isDeploymentToolsAvailable";
	public static final String IS_USMT_AVAILABLE = "isUsmtAvailable";
	public static final String IS_WINDOWS_PE = "isWindowsPe";
	public static final String IS_PE_USABLE = "isPeUsable";
	public static final String PE_TOOL_PATH = "peToolPath";
	public static final String PE_MEDIA_TYPE = "peMediatype";
	/**
	 * The constant named ADK_VERSION holds "PE_VERSION", while PE_VERSION holds "peVersion"; the
	 * two keys are different strings.
	 */
	public static final String ADK_VERSION = "PE_VERSION";
	public static final String PE_VERSION = "peVersion";
	public static final String IS_PE_TOOL_UPGRADE_AVAILABLE = "isPEToolUpgradeAvailable";
	public static final String IS_PE_TOOL_INSTALLED = "isPEToolInstalled";
	public static final String[] WIN_PE_VERSIONS = { "10" };
	/**
	 * "10" appears in both this array and WIN_PE_VERSIONS, so a check against each list can match
	 * the same version.
	 */
	public static final String[] OLD_WIN_PE_VERSIONS = { "10", "5", "4" };
	
	//Pe Tool Status
	public static final int PE_TOOL_AUTO_INSTALL_YET_TO_START				= -2;
	/**
	 * PE tool codes run from -2 (auto install not started) to 5; 1 is the only success code, and 0
	 * marks a failed download as opposed to 4, a failed installation.
	 */
	public static final int PE_TOOL_DOWNLOAD_YET_TO_START					= -1;
	public static final int PE_TOOL_DOWNLOAD_FAILED							= 0;
	public static final int PE_TOOL_INSTALLATION_SUCCESS					= 1;
	public static final int PE_TOOL_DOWNLOAD_IN_PROGRESS					= 2;
	public static final int PE_TOOL_INSTALLATION_IN_PROGRESS				= 3;
	public static final int PE_TOOL_INSTALLATION_FAILED						= 4;
	public static final int PE_TOOL_INSTALLATION_STOPPED					= 5;
	
	/**
	 * Holds just the two active states, download (2) and installation (3); stopped, failed and
	 * pending codes are not in it.
	 */
	public static final int PE_TOOL_IN_PROGRESS_STATUS[]					= {
																				PE_TOOL_DOWNLOAD_IN_PROGRESS,
																				PE_TOOL_INSTALLATION_IN_PROGRESS
	};
	
	/**
	 * A compile-time boolean, so its true value is copied into every class that reads it.
	 */
	public static final boolean DELETE_FILES_AFTER_WIN_PE_DOWNLOAD 			= true;
	public static final String IS_DELETE_DOWNLOAD 							= "isDeleteDownload";
	public static final String DOWNLOAD_PATH 								= "downloadPath";
	public static final String IS_DEFAULT_DOWNLOAD_PATH 					= "isDefaultDownloadPath";
	public static final String IS_DEFAULT_INSTALL_PATH 						= "isDefaultInstallPath";
	public static final String INSTALL_PATH 								= "installPath";
	public static final String WIN_PE_DOWNLOAD_DETAILS 						= "winPeDownloadDetails";
	public static final String IS_WIN_PE_DOWNLOAD_INITIATED 				= "isWinPeDownloadInitiated";
	public static final String ERROR_MSG 									= "errorMsg";
	public static final String ERROR_CODE 									= "errorCode";
	public static final String WIN_PE_DOWNLOAD_STATUS						= "winPeDownloadStatus";
	public static final String WIN_PE_TOOL_SIZE_APPROX						= "approxWinPEToolSize";
	public static final String WIN_PE_DOWNLOAD_ERROR						= "winPeDownloadError";
	public static final String WIN_PE_DOWNLOAD_PERCENTAGE					= "winPeDownloadPercentage";
	public static final String WIN_PE_DOWNLOAD_REMARKS						= "winPeDownloadRemarks";
	public static final String IS_WIN_PE_DOWNLOAD_STOPPED					= "isWinPeDownloadStopped";
	
	/**
	 * Unlike most keys here, its text is upper case and identical to the constant name.
	 */
	public static final String MEDIA_CURRENT_STATUS							= "MEDIA_CURRENT_STATUS";
	public static final String MEDIA_MODIFYING								= "_modifying_";
	
	public static final String DRIVER_VENDOR_META_DATA						= "DriverVendorMetadata";
	public static final String IS_WIN_PE_TOOL_REQUEST_SENT					= "isWinPeToolRequestSent";
	

	public static final String IS_DS_MEDIA_CREATION_ENABLED					= "isDSMediaCreationEnabled";
	public static final String DEPLOYMENT_KIT								= "deploymentKit";
	
	public static final String  OSD_BIN_FOLDER_NAME							= "bin";
	public static final String  USBCOPY_BAT									= "USBCopy.bat";
	public static final String SUCCESS_DRIVERS_COUNT						= "SuccessDrivers";
	public static final String FAILED_DRIVERS_COUNT							= "FailedDrivers";
    /**
     * The source codes 0 (vendor) and 1 (repository) overlap with other groups' numbers, so they
     * mean something only in a field that records a driver's source.
     */
    public static final int MEDIA_VENDOR_DRIVERS							= 0;
    public static final int MEDIA_REPOSITORY_DRIVERS						= 1;


	public static final String DS_MEDIA_DETAILS 							= "dsMediaDetails";
	//Media Replication Status
	public static final int REPLICATED_MEDIA_FILE_MANUALLY_DELETED			= -3;
	/**
	 * Replication codes below zero mean no replicated copy (deleted, or removed manually at -3) or
	 * not started; 0 is failure, 1 success, and 2 to 4 are in-progress, stopped and on-demand
	 * states.
	 */
	public static final int REPLICATED_MEDIA_FILE_DELETED					= -2;
	public static final int MEDIA_REPLICATION_NOT_STARTED					= -1;
	public static final int MEDIA_REPLICATION_FAILED						= 0;
	public static final int MEDIA_REPLICATION_SUCCESS						= 1;
	public static final int MEDIA_REPLICATION_IN_PROGRESS					= 2;
	public static final int MEDIA_REPLICATION_STOPPED						= 3;
	public static final int MEDIA_REPLICATION_ON_DEMAND						= 4;
	
	
	/**
	 * These three share their numbers with RO_PXE_MEDIA_PUBLISH_FAILED, RO_PXE_MEDIA_PUBLISHED and
	 * RO_PXE_MEDIA_PUBLISH_IN_PROGRESS.
	 */
	public final static int PXE_PUBLISH_FAILED								= 0;
	public final static int PXE_PUBLISH_SUCCESS								= 1;
	public final static int PXE_PUBLISH_IN_PROGRESS							= 2;
	
	//Media Replication Task type
	public static final int MEDIA_REPLICATION_START_TASK					= 1;
	/**
	 * Task codes run without gaps from 1 to 13. IS_MEDIA_AVAILABLE (9) is one of these int task
	 * codes despite an IS_ prefix like the string keys.
	 */
	public static final int MEDIA_REPLICATION_STOP_TASK						= 2;
	public static final int MEDIA_REPLICATION_PAUSE_TASK					= 3;
	public static final int MEDIA_REPLICATION_RESUME_TASK					= 4;
	public static final int MEDIA_REPLICATION_IN_PROGRESS_TASK				= 5;
	public static final int MEDIA_REPLICATION_FORCE_START_TASK				= 6;
	public static final int MEDIA_REPLICATION_DELETE_TASK					= 7;
	public static final int MEDIA_REPLICATION_DELETE_META_DATA_TASK			= 8;
	public static final int IS_MEDIA_AVAILABLE								= 9;
	public static final int MEDIA_REPLICATION_NEW_VERSION					= 10;
	public static final int PXE_PUBLISH										= 11;
	public static final int MEDIA_REPLICATION_AND_PUBLISH					= 12;
	public static final int MEDIA_UNPUBLISH_AND_DELETE_TASK					= 13;
	
	//Media Replication Type
	public static final int MEDIA_REPLICATION_TYPE							= 1;
	/**
	 * The download-or-boot codes that follow reuse 1 and 2 from the replication types and then
	 * jump to 6 and 7, so a stored value must be read with the group its field belongs to.
	 */
	public static final int PXE_PUBLISH_TYPE								= 2;
	public static final int MEDIA_DOWNLOAD_OR_BOOT_STARTED					= 1;
	public static final int MEDIA_DOWNLOAD_OR_BOOT_SUCCESS					= 2;
	public static final int MEDIA_DOWNLOAD_OR_BOOT_FAILED					= 6;
	public static final int MEDIA_DOWNLOAD_OR_BOOT_PROGRESS					= 7;
}
