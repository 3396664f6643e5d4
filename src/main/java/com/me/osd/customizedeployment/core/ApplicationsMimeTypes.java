/*
 * Media-type strings for the applications API, one for each kind of body: availability status,
 * default name, name-exists check, the added, modified and deleted results, details, lists, types,
 * several IDs, and the replication bodies. Each value has the form application/<name>.v1+json. The
 * +json suffix marks a JSON body, and the version v1 is part of the subtype itself rather than a
 * separate parameter.
 */
package com.me.osd.customizedeployment.core;

/**
 * All constants for Applications related API MimeTypes have been defined in this class
 */

public class ApplicationsMimeTypes {
    public static final String APPLICATIONS_STATUS_JSON = "application/applicationsStatus.v1+json";
    public static final String APPLICATIONS_DEFAULT_NAME_JSON = "application/defaultApplicationName.v1+json";
    public static final String APPLICATIONS_NAME_EXISTS_STATUS_JSON = "application/applicationNameExistsStatus.v1+json";
    public static final String APPLICATIONS_ADDED_STATUS_JSON = "application/applicationsAddedStatus.v1+json";
    public static final String APPLICATIONS_MODIFIED_STATUS_JSON = "application/applicationsModifiedStatus.v1+json";
    public static final String APPLICATIONS_DELETED_STATUS_JSON = "application/applicationsDeletedStatus.v1+json";
    public static final String APPLICATIONS_DETAILS_JSON = "application/applicationsDetails.v1+json";
    public static final String APPLICATIONS_JSON = "application/applications.v1+json";
    public static final String APPLICATION_TYPES_JSON = "application/applicationTypes.v1+json";
    public static final String APPLICATIONS_MULTIPLE_ID_JSON = "application/applicationsIDs.v1+json";
    /**
     * The five replication types from here on cover initiation, deletion, details, delete details
     * and status details, each named in the same v1 form.
     */
    public static final String APPLICATION_REPLICATION_INITIATED_STATUS_JSON = "application/applicationReplicationInitiatedStatus.v1+json";
    public static final String APPLICATION_REPLICATION_DELETED_STATUS_JSON = "application/applicationReplicationDeletedStatus.v1+json";
    public static final String APPLICATION_REPLICATION_DETAILS_JSON = "application/applicationReplicationDetails.v1+json";
    public static final String APPLICATION_REPLICATION_DELETE_DETAILS_JSON = "application/applicationReplicationDeleteDetails.v1+json";
    public static final String APPLICATION_REPLICATION_STATUS_DETAILS_JSON = "application/applicationReplicationStatusDetails.v1+json";
}
