/*
 * String constants for the applications API paths: a module root of two segments, an application
 * ID placeholder in braces, and single sub-path segments.
 */
package com.me.osd.customizedeployment.core;

/**
 * All constants for Applications related API paths have been defined in this class
 */

public class ApplicationsAPIPaths {
    public static final String APPLICATIONS_MODULE = "osdeployer" + "/" + "applications";
    public static final String APPLICATIONS_ID = "{applicationsID}";
    public static final String APPLICATIONS_AVAILABILITY_STATUS = "status";
    public static final String APPLICATIONS_DEFAULT_NAME = "defaultName";
    public static final String CHECK_APPLICATIONS_NAME = "checkName";
    public static final String APPLICATIONS_TYPES = "types";
    public static final String REPLICATE = "replicate";
    /**
     * Evaluates to "{applicationsID}/replicate", so the ID placeholder comes before the replicate
     * segment.
     */
    public static final String APPLICATION_REPLICATION_STATUS = APPLICATIONS_ID + "/" + REPLICATE;
}
