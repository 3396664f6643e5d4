/*
 * Media-type strings for the computer settings API bodies: status, added, modified, deleted,
 * details, several IDs, import status and use-in-SD status, followed by four MAC address types.
 * Every value has the form application/<name>.v1+json, which marks a JSON body and keeps the
 * version inside the subtype.
 */
package com.me.osd.customizedeployment.core;

/**
 * All constants for computer settings related API MimeTypes have been defined in this class
 */

public class ComputerSettingsMimeTypes {
    public static final String COMPUTER_SETTINGS_STATUS_JSON = "application/computerSettingsStatus.v1+json";
    public static final String COMPUTER_SETTINGS_ADDED_STATUS_JSON = "application/computerSettingsAddedStatus.v1+json";
    public static final String COMPUTER_SETTINGS_MODIFIED_STATUS_JSON = "application/computerSettingsModifiedStatus.v1+json";
    public static final String COMPUTER_SETTINGS_DELETED_STATUS_JSON = "application/computerSettingsDeletedStatus.v1+json";
    public static final String COMPUTER_SETTINGS_DETAILS_JSON = "application/computerSettingsDetails.v1+json";
    public static final String COMPUTER_SETTINGS_MULTIPLE_ID_JSON = "application/computerSettingsIDs.v1+json";
    public static final String COMPUTER_SETTINGS_IMPORT_STATUS_JSON = "application/computerSettingsImportStatus.v1+json";
    public static final String COMPUTER_SETTINGS_USED_IN_SD_STATUS_JSON = "application/computerSettingsUsedInSDStatus.v1+json";
    /**
     * The MAC address constants from here on drop the _JSON suffix from their names, yet their
     * values are still .v1+json types.
     */
    public static final String MAC_ADDRESS_MULTIPLE_ID_JSON = "application/macAddressIDs.v1+json";
    public static final String MAC_ADDRESS_WITH_COMPUTER_SETTINGS = "application/macAddressWithComputerSettingsIDs.v1+json";
    public static final String MAC_ADDRESS_CREATED_STATUS = "application/macAddressCreatedStatus.v1+json";
    public static final String MAC_ADDRESS_DETAILS = "application/macAddressDetails.v1+json";
}
