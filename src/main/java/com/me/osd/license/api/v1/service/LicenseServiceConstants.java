/*
 * Holds the JSON keys, query parameter names and numeric filter codes shared by the license
 * controller and service.
 */
package com.me.osd.license.api.v1.service;

/**
 * {@code LicenseServiceConstants} is a collection of constants used by the license API.
 */
public class LicenseServiceConstants {
    public static final String REASON_ID = "reasonID";
    public static final String REASON_DESCRIPTION = "reasonDescription";
    /**
     * Serves both as the query parameter for reasons and as the body key the service sets to 0 for
     * retire or 1 for retrieve.
     */
    public static final String LICENSE_MODIFICATION_TYPE = "licenseModificationType";
    public static final String SEARCH_VALUE = "searchValue";
    /**
     * Body key the service fills with the acting user's name before a retire or retrieve.
     */
    public static final String USER_NAME = "user_name";

    public static final String RETIREMENT_STATUS = "retirementStatus";
    public static final String RETRIEVAL_STATUS = "retrievalStatus";
    /**
     * Response key for the warning flag; set to false before any check runs.
     */
    public static final String IS_RETRIEVAL_WARNING_REQUIRED = "isRetrievalWarningRequired";
    /**
     * Lists only those requested ids found among the machines that exceeded the limit.
     */
    public static final String LAST_RETRIEVAL_MACHINE_LIST = "lastRetrievalMachineList";
    public static final String EXISTING_LICENSE_MODIFICATION_REASONS = "existingLicenseModificationReasons";
    public static final int DESKTOP_OS_STATUS = 2;
    public static final int SERVER_OS_STATUS = 1;

    /**
     * Holds the desktop code, then the server code.
     */
    public static final int[] MACHINE_TYPE_FILTERS = new int[]{DESKTOP_OS_STATUS,SERVER_OS_STATUS};
    public static final int MANAGED_MACHINE = 1;
    public static final int NOT_MANAGED_MACHINE = 2;
    public static final int[] LICENSE_APPLIED_FILTER = new int[]{MANAGED_MACHINE, NOT_MANAGED_MACHINE};

    public static final String NO_OF_ACTIVE_MACHINES = "noOfActiveMachines";
    public static final String NO_OF_RETIRED_MACHINES = "noOfRetiredMachines";
    /**
     * Counts the managed machines that have the deployed status.
     */
    public static final String NO_OF_MANAGED_MACHINES = "noOfManagedMachines";
    /**
     * This key and RETIRED_MACHINES are filled only when includeMachineDetails is true.
     */
    public static final String ACTIVE_MACHINES = "activeMachines";
    public static final String RETIRED_MACHINES = "retiredMachines";
    public static final String LICENSE_DETAILS = "licenseDetails";

    public static final String IS_DEFAULT = "isDefault";
    public static final String INCLUDE_MACHINE_DETAILS = "includeMachineDetails";
}
