/*
 * Holds the constants of the resource service. These are string attribute names, string names for
 * four single resource kinds, int codes 0 to 15 for resource kinds and their combinations, CSV
 * header names with a header array, and two count attribute names. It has only static final fields
 * and no behaviour, so any check on these values happens in the code that reads them.
 */
package com.me.osd.common.api.v1.service;

public class ResourceServiceConstants {
    // attributes
    public static final String RESOURCE_ID = "resourceID";
    /**
     * Each attribute value is the camelCase text of its constant name, apart from the exceptions
     * noted below.
     */
    public static final String RESOURCE_IDS = "resourceIDs";
    public static final String RESOURCE_TYPE = "resourceType";
    public static final String RESOURCE_STATE = "resourceState";
    public static final String IS_COMPONENT_INSTALLED = "isComponentInstalled";
    /**
     * The value keeps DC as capital letters inside the camelCase text, as isDCAgentInstalled.
     */
    public static final String IS_DC_AGENT_INSTALLED = "isDCAgentInstalled";
    public static final String IS_WS_CONNECTION_AVAILABLE = "isWSConnectionAvailable";
    public static final String IS_COPY_REQUEST_SENT_TO_DC_AGENT = "isCopyRequestSentToDCAgent";
    public static final String IS_IMAGE_CREATOR_COMPONENT_COPIED = "isImageCreatorComponentCopied";
    /**
     * The value spells the name out in full as isCopyRequestSentToRemoteOffice, although the
     * constant name ends in RO.
     */
    public static final String IS_COPY_REQUEST_SENT_TO_RO = "isCopyRequestSentToRemoteOffice";
    public static final String IS_COPY_RESPONSE_RECEIVED = "isCopyResponseReceived";
    public static final String IS_PROCESS_ALREADY_USED = "isProcessAlreadyUsed";
    public static final String PROCESS_USED_FOR = "processUsedFor";
    public static final String INITIATED_TIME = "initiatedTime";
    /**
     * INITIATED_BY and INITIATE_BY hold different values, initiatedBy and initiateBy. Using the
     * wrong one reads or writes a different attribute.
     */
    public static final String INITIATED_BY = "initiatedBy";
    public static final String INITIATE_BY = "initiateBy";    
    public static final String IS_VALIDATION_INITIATED = "isValidationInitiated";
    public static final String IS_INSTALLATION_INITIATED = "isInstallationInitiated";
    public static final String IS_UNINSTALLATION_INITIATED = "isUninstallationInitiated";
    public static final String IS_INSTALL = "isInstall";
    public static final String IS_VALIDATE_RESPONSE_RECEIVED = "isValidateResponseReceived";
    public static final String IS_UNINSTALL_RESPONSE_RECEIVED = "isUninstallResponseReceived";
    public static final String IS_INSTALL_RESPONSE_RECEIVED = "isInstallResponseReceived";
    public static final String IS_IMAGE_CREATOR_COMPONENT_VALIDATED = "isImageCreatorComponentValidated";
    public static final String IS_IMAGE_CREATOR_COMPONENT_INSTALLED = "isImageCreatorComponentInstalled";
    public static final String IS_IMAGE_CREATOR_COMPONENT_UNINSTALLED = "isImageCreatorComponentUninstalled";
    public static final String INITIATE_INSTALLATION = "initiateInstallation";
    public static final String INITIATE_DISK_INFO_REQUEST = "initiateDiskInfoRequest";
    public static final String IS_DISK_INFO_REQUEST_INITIATED = "isDiskInfoRequestInitiated";
    public static final String IS_DISK_INFO_FETCHED = "isDiskInfoFetched";
    public static final String IS_DISK_INFO_RESPONSE_RECEIVED = "isDiskInfoResponseReceived";
    public static final String IS_SHRINK_AVAILABILITY_REQUEST_INITIATED = "isShrinkAvailabilityRequestInitiated";
    public static final String IS_SHRINK_REQUEST_INITIATED = "isShrinkRequestInitiated";
    public static final String IS_SHRINK_RESPONSE_RECEIVED = "isShrinkResponseReceived";
    public static final String IS_SHRINK_AVAILABILITY_RESPONSE_RECEIVED = "isShrinkAvailabilityResponseReceived";
    public static final String IS_SHRINK_AVAILABLE = "isShrinkAvailable";
    public static final String IS_SHRINK_COMPLETED = "isShrinkCompleted";
    public static final String MAXIMUM_SHRINK_SIZE = "maximumShrinkSize";
    public static final String IS_RESOURCE_TIMEOUT_UPDATED = "isResourceTimeoutUpdated";
    public static final String IS_RESOURCE_REMOVED = "isResourceRemoved";
    public static final String IS_RESOURCE_UPDATED = "isResourceUpdated";
    /**
     * The value ends in CSVFile, which the constant name leaves out.
     */
    public static final String ADD_RESOURCE_CSV = "addResourceCSVFile";
    public static final String WINDOWS11_VARIANT = "windows11Variant";
    
    //service constants

    public static final String RESOURCE_TYPE_IMAGE = "image";
    /**
     * These text names cover only the four single resource kinds; the combined kinds exist solely
     * as int codes below.
     */
    public static final String RESOURCE_TYPE_DRIVER = "driver";
    public static final String RESOURCE_TYPE_USMT = "usmt";
    public static final String RESOURCE_TYPE_ZERO_TOUCH = "zeroTouch";
    
    //internal constants

    public static final int RESOURCE_TYPE_UNKNOWN = 0;
    /**
     * For codes 0 to 7, each combined kind equals the sum of its single parts, where image creator
     * is 1, driver collector is 2 and USMT backup is 4. For example, IMAGE_AND_USMT is 1 + 4 = 5
     * and IMAGE_DRIVER_AND_USMT is 1 + 2 + 4 = 7.
     */
    public static final int RESOURCE_TYPE_IMAGE_CREATOR = 1;
    public static final int RESOURCE_TYPE_DRIVER_COLLECTOR = 2;
    public static final int RESOURCE_TYPE_IMAGE_AND_DRIVER = 3;
    public static final int RESOURCE_TYPE_USMT_BACKUP = 4;
    public static final int RESOURCE_TYPE_IMAGE_AND_USMT = 5;
    public static final int RESOURCE_TYPE_DRIVER_AND_USMT = 6;
    public static final int RESOURCE_TYPE_IMAGE_DRIVER_AND_USMT = 7;
    /**
     * Codes 8 to 15 cover zero-touch deployment on its own and combined with the other kinds.
     * Every code from 0 to 15 in this list is distinct.
     */
    public static final int RESOURCE_TYPE_ZERO_TOUCH_DEPLOYMENT = 8;
    public static final int RESOURCE_TYPE_IMAGE_ZTD = 9;
    public static final int RESOURCE_TYPE_DRIVER_ZTD = 10;
    public static final int RESOURCE_TYPE_USMT_ZTD = 11;
    public static final int RESOURCE_TYPE_IMAGE_DRIVER_ZTD = 12;
    public static final int RESOURCE_TYPE_IMAGE_USMT_ZTD = 13;
    public static final int RESOURCE_TYPE_DRIVER_USMT_ZTD = 14;
    public static final int RESOURCE_TYPE_IMAGE_DRIVER_USMT_ZTD = 15;

    /**
     * CSV header names are upper case with underscores, unlike the camelCase attribute values.
     */
    public static final String COMPUTER_NAME_CSV_HEADER = "COMPUTER_NAME";
    public static final String DOMAIN_NAME_CSV_HEADER = "DOMAIN_NAME";
    public static final String MAC_ADDRESS_CSV_HEADER = "MAC_ADDRESS";
    public static final String IP_ADDRESS_CSV_HEADER = "IP_ADDRESS";
    
    /**
     * Holds three header constants in a fixed order: computer name, then domain name, then IP
     * address.
     */
    public static final String[] RESOURCE_CSV_HEADERS = {COMPUTER_NAME_CSV_HEADER, DOMAIN_NAME_CSV_HEADER, IP_ADDRESS_CSV_HEADER};
	
	/**
	 * These count attribute values follow the same camelCase form as the other attributes.
	 */
	public static final String ADDED_RESOURCE_COUNT = "addedResourceCount";
    public static final String FAILED_RESOURCE_COUNT = "failedResourceCount";
}
