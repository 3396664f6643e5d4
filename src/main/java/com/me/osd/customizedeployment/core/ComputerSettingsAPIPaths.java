package com.me.osd.customizedeployment.core;

/**
 * All constants for computer settings related API paths have been defined in this class
 */

public class ComputerSettingsAPIPaths {
    /**
     * Expands to "osdeployer/computersettings"; the other constants are segments under this root.
     */
    public static final String COMPUTER_SETTINGS_MODULE = "osdeployer" + "/" + "computersettings";
    public static final String COMPUTER_SETTINGS_AVAILABILITY_STATUS = "status";
    public static final String IMPORT_COMPUTER_SETTINGS = "import";
    /**
     * Path template placeholder; resource methods must bind a parameter with exactly this name.
     */
    public static final String COMPUTER_SETTINGS_ID = "{computerSettingsID}";
    public static final String MAC_ADDRESS = "macAddress";
    public static final String ASSOCIATED_SD_TASK = "associatedSDTask";
}
