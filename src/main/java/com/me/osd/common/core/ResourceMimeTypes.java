/*
 * Collects the media type strings that label resource API bodies. Each value follows
 * application/<kind>.v1+json, so the string carries the payload kind, its version and its JSON
 * encoding. Singular and plural pairs (RESOURCE_... and RESOURCES_...) separate one resource from
 * a collection.
 */
package com.me.osd.common.core;

public class ResourceMimeTypes {
	
    public static final String RESOURCES_JSON                = "application/resources.v1+json";
		
	public static final String RESOURCE_ADDED_STATUS_JSON    = "application/resourceAddedStatus.v1+json";
	
	public static final String RESOURCES_ADDED_STATUS_JSON   = "application/resourcesAddedStatus.v1+json";
	
	public static final String RESOURCE_DETAILS_JSON         = "application/resourceDetails.v1+json";
	
	public static final String RESOURCES_DETAILS_JSON        = "application/resourcesDetails.v1+json";
	
	public static final String RESOURCE_STATUS_JSON          = "application/resourceStatus.v1+json";
	
	public static final String RESOURCES_STATUS_JSON         = "application/resourcesStatus.v1+json";
	
	public static final String COMPONENT_INSTALLATION_RESOURCE_JSON         = "application/componentInstallationResourceDetails.v1+json";
	
	/**
	 * Status types for the copy, validate, install and uninstall actions; they share names with
	 * the paths of the same actions in ResourceAPIPaths.
	 */
	public static final String COMPONENT_COPY_STATUS_JSON    = "application/componentCopiedStatus.v1+json";
	
	public static final String COMPONENT_VALIDATE_STATUS_JSON    = "application/componentValidationStatus.v1+json";
	
	public static final String COMPONENT_INSTALL_STATUS_JSON    = "application/componentInstallationStatus.v1+json";
	
	public static final String COMPONENT_UNINSTALL_STATUS_JSON    = "application/componentUninstallationStatus.v1+json";
	
	/**
	 * The disk and shrink types share names with the diskInfo, shrinkAvailability and shrink
	 * paths; SHRINK_PARTITION_DETAILS_JSON is the only one of them named for details rather than a
	 * status.
	 */
	public static final String DISK_INFO_STATUS_JSON        ="application/diskInfoStatus.v1+json";
	
	public static final String SHRINK_PARTITION_DETAILS_JSON        ="application/shrinkPartitionDetails.v1+json";
	
	public static final String SHRINK_AVAILABILITY_STATUS_JSON        ="application/shrinkAvailabilityStatus.v1+json";
	
	public static final String SHRINK_STATUS_JSON                     ="application/shrinkStatus.v1+json";
	
	/**
	 * Shares its name with the {resourceID}/timeout path.
	 */
	public static final String TIMEOUT_JSON                     ="application/resourceTimeout.v1+json";
	
	/**
	 * The image types share a name with the {resourceID}/image path.
	 */
	public static final String IMAGE_CREATION_STATUS_JSON    = "application/imageCreationStatus.v1+json";
	
	public static final String IMAGE_RESOURCE_JSON         = "application/imageResourceDetails.v1+json";
        
    public static final String REMOVE_RESOURCE_JSON         = "application/removeResourceDetails.v1+json";
    
    public static final String RESOURCE_REMOVED_STATUS_JSON          = "application/resourceRemovedStatus.v1+json";
    
    public static final String RESOURCE_UPDATED_STATUS_JSON          = "application/resourceUpdatedStatus.v1+json";
    
    /**
     * The backup types share a name with the backupUsers path.
     */
    public static final String BACKUP_CREATION_STATUS_JSON    = "application/backupCreationStatus.v1+json";
	
	public static final String BACKUP_RESOURCE_JSON         = "application/backupResourceDetails.v1+json";
    
    public static final String IMPORT_RESOURCE_STATUS_JSON   = "application/importResourceDetails.v1+json";

}
