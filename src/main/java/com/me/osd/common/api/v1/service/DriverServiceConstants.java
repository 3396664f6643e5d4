/*
 * Shared constants for managing vendor driver packages: map keys, numeric lifecycle status codes,
 * groupings of those codes, string state labels, a byte-to-megabyte factor and scan/replication
 * state codes. Everything is a static final, so the class holds no changing state of its own.
 */
package com.me.osd.common.api.v1.service;

public class DriverServiceConstants {

	public static final String DRIVER_FILE_UPLOAD_MODULE_NAME = "OSD_Drivers";

	public static final String DRIVER_VENDOR_ID = "driverVendorId";

	public static final String DRIVER_VENDOR_FILE_ID = "driverVendorFileId";

	public static final String DRIVER_VENDOR_FILE_NAME = "driverVendorFileName";

	public static final String DRIVER_VENDOR_NAME = "driverVendorName";

	public static final String DRIVER_VENDOR_DOWNLOAD_SIZE = "driverVendorDownloadSize";

	public static final String DRIVER_VENDOR_EXTRACTED_SIZE = "driverVendorExtractedSize";

	public static final String DRIVER_VENDOR_DOWNLOADED_PATH = "driverVendorDownloadedPath";

	public static final String DRIVER_VENDOR_VERSION = "driverVendorVersion";

	public static final String DRIVER_VENDOR_STATUS = "driverVendorStatus";

	public static final String MEDIA_DRIVER_VENDOR_STATUS = "mediaDriverVendorStatus";

	public static final String DRIVER_VENDOR_REMARKS = "driverVendorRemarks";

	public static final String IS_RETRY_INITIATED = "isRetryInitiated";

	public static final String IS_DOWNLOAD_INITIATED = "isDownloadInitiated";

	public static final String IS_DOWNLOADED = "isDownloaded";

	public static final String IS_UPDATE_INITIATED = "isUpdateInitiated";

	public static final String IS_UPDATED = "isUpdated";

	public static final String IS_DRIVER_FILES_DELETED = "isDriverFilesDeleted";

	/**
	 * Unlike the neighbouring keys, this value is a file name with a .json extension.
	 */
	public static final String DRIVER_VENDOR_METADATA_JSON = "driverVendorMetaData.json";

	public static final String INVALID_DRIVER_VENDOR_FILES = "inValidDriverVendorFiles";

	public static final String ADDED_DRIVER_VENDOR_FILES = "addedDriverVendorFiles";

	public static final String ADDED_DRIVER_VENDOR_IDS = "addedDriverVendorIDs";

	public static final String WIN_PE_DRIVER_VERSIONS = "winPEDriverVersions";

	public static final String ALL = "ALL";

	/**
	 * Vendor driver lifecycle codes run from 1 to 11 in the order of the declarations that follow.
	 */
	public static final int YET_TO_DOWNLOAD_VENDOR_DRIVER = 1;

	public static final int VENDOR_DRIVER_DOWNLOAD_IN_PROGRESS = 2;

	public static final int YET_TO_EXTRACT_VENDOR_DRIVER = 3;

	public static final int VENDOR_DRIVER_DOWNLOAD_FAILED = 4;

	public static final int VENDOR_DRIVER_EXTRACTION_IN_PROGRESS = 5;

	public static final int VENDOR_DRIVER_EXTRACTION_FAILED = 6;

	public static final int VENDOR_DRIVER_EXTRACTED_SUCCESSFULLY = 7;

	public static final int VENDOR_DRIVER_UPDATE_AVAILABLE = 8;

	public static final int VENDOR_DRIVER_ADDED = 9;

	public static final int VENDOR_DRIVER_FAILED_TO_ADD = 10;

	public static final int VENDOR_DRIVER_MARKED_FOR_REMOVAL_FROM_MEDIA = 11;

	/**
	 * The media code 0 sits below the lifecycle range 1 to 11, so it cannot be mistaken for any of
	 * those codes.
	 */
	public static final int YET_TO_ADD_VENDOR_DRIVER_TO_MEDIA = 0;

	public static final String FILE_ID = "fileID";

	public static final String FILE_NAME = "fileName";

	public static final String DRIVER_VENDOR_DETAILS_LAST_MODIFIED = "DRIVER_VENDOR_DETAILS_LAST_MODIFIED";

	/**
	 * These string labels cover only the download, update and extraction states; there are no
	 * labels for the added, failed-to-add or marked-for-removal codes.
	 */
	public static final String YET_TO_DOWNLOAD = "yetToDownload";

	public static final String DOWNLOAD_IN_PROGRESS = "downloadInProgress";

	public static final String DOWNLOADED = "downloaded";

	public static final String DOWNLOAD_FAILED = "downloadFailed";

	public static final String UPDATE_AVAILABLE = "updateAvailable";

	public static final String EXTRACTION_IN_PROGRESS = "extractionInProgress";

	public static final String EXTRACTION_FAILED = "extractionFailed";

	public static final String EXTRACTION_SUCCESS = "extractionSuccess";

	/**
	 * The factor is decimal (10^6), not 1,048,576, and it is a float so division keeps the
	 * fraction: for example, 2,500,000 bytes / 1,000,000 gives 2.5.
	 */
	public static final float NO_OF_BYTES_FOR_ONE_MB = 1000000;

	/**
	 * The array holds literal numbers, not the named constants, so renumbering a status above will
	 * not update it: 1, 4, 6, 3 and 8 are yet-to-download, download failed, extraction failed,
	 * yet-to-extract and update available.
	 */
	public static final int[] DRIVER_VENDOR_STATUS_FOR_DOWNLOAD_REQUIRED = { 1, 4, 6, 3, 8 };

	/**
	 * 4 and 6 are the two failure codes, for download and for extraction.
	 */
	public static final int[] DRIVER_VENDOR_STATUS_FOR_FAILED = { 4, 6 };

	public static final String DRIVER_FILES = "driverFiles";

	public static final String DRIVER_VENDOR_FILES = "driverVendorFiles";

	public static final String DELL_UPLOAD_FILE = "dellUploadedFile";

	public static final String UPLOAD_DRIVER_VENDOR_FILE = "uploadVendorDriver";

	public static final String LENOVO_UPLOAD_FILE = "lenovoUploadedFile";

	public static final String OSD_DRIVER_VENDOR_META_DATA = "osd_driver_vendor_metadata";

	/**
	 * The filter selects yet-to-download (1), download in progress (2), download failed (4) and
	 * extracted successfully (7); these too are literals that must be kept in step by hand.
	 */
	public static final int[] DRIVER_VENDOR_STATUS_FILTER = { 1, 2, 4, 7 };

	/**
	 * These scan and replication codes reuse 0 to 3 and overlap the lifecycle numbers, so they
	 * must be read in their own context; code 3 covers driver and application replication running
	 * together.
	 */
	public static final int DRIVER_SCAN_IN_PROGRESS = 0;

	public static final int DRIVER_REPLICATION_IN_PROGRESS = 1;

	public static final int APPLICATION_REPLICATION_IN_PROGRESS = 2;

	public static final int DRIVER_APPLICATION_REPLICATION_IN_PROGRESS = 3;

	public static final String IS_DRIVER_CACHE_NEEDED = "isDriverCacheNeeded";

	public static final String IS_ALLOWED_DRIVERS_CLASS = "isAllowedDriverClass";

}
