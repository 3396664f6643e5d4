/*
 * Defines the resource API's URL path pieces: a module root plus sub-paths, most of them a
 * {resourceID} template segment followed by an action name.
 */
package com.me.osd.common.core;

public class ResourceAPIPaths {
	
	public static final String RESOURCE_MODULE = "osdeployer/resources";
	
    public static final String RESOURCE_ID = "{resourceID}";
    
    /**
     * Built from RESOURCE_ID, giving {resourceID}/status; the other per-resource paths repeat the
     * placeholder literally, so renaming it means editing each one.
     */
    public static final String RESOURCE_STATUS = RESOURCE_ID+"/status";
    
    /**
     * Starts with a slash and has no ID segment, unlike the per-resource status path.
     */
    public static final String RESOURCES_STATUS = "/status";

    public static final String RESOURCE_COMPONENT_COPY = "{resourceID}/copy";
    
    public static final String RESOURCE_COMPONENT_VALIDATE = "{resourceID}/validate";
    
    public static final String RESOURCE_COMPONENT_INSTALL = "{resourceID}/install";
    
    public static final String RESOURCE_COMPONENT_UNINSTALL = "{resourceID}/uninstall";
    
    public static final String RESOURCE_DISK_INFO = "{resourceID}/diskInfo";
    
    public static final String RESOURCE_SHRINK_AVAILABILITY = "{resourceID}/shrinkAvailability";
    
    public static final String RESOURCE_SHRINK = "{resourceID}/shrink";
    
    public static final String RESOURCE_TIME_OUT = "{resourceID}/timeout";
    
    public static final String CREATE_IMAGE                  = "{resourceID}/image";
    
    public static final String BACKUP_USERS                  = "backupUsers";

    public static final String IMPORT_RESOURCE               = "import";

}
