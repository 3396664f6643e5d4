/*
 * Collects the string keys under which OSD state is cached, so code that writes a cache and code
 * that reads it share one spelling. Each constant is a compile-time String, so javac copies its
 * value into every class that uses it; after changing a value, those classes must be recompiled or
 * they keep the old key. Most values repeat their field name exactly, but two do not: one is a
 * prefix and one is spelled differently.
 */
package com.me.osd.server.constants;

public class OSDCacheConstants
{
    /**
     * These are two separate keys; data stored under one is not visible under the other.
     */
    public static final String OSD_PERSISTENCE_CACHE = "OSD_PERSISTENCE_CACHE";
    public static final String OSD_CACHEDPERSISTENCE_CACHE = "OSD_CACHEDPERSISTENCE_CACHE";
    
    public static final String OSD_SERVER_INSTALL_TIME_CACHE = "OSD_SERVER_INSTALL_TIME_CACHE";
    
    /**
     * Agent copy, install, install error, validation and uninstall each get their own key, so
     * entries for one stage do not overwrite another.
     */
    public static final String OSD_AGENT_COPY_CACHE = "OSD_AGENT_COPY_CACHE";
    public static final String OSD_AGENT_INSTALLATION_CACHE = "OSD_AGENT_INSTALLATION_CACHE";
    public static final String OSD_AGENT_INSTALLATION_ERROR_CACHE = "OSD_AGENT_INSTALLATION_ERROR_CACHE";   
    public static final String OSD_AGENT_VALIDATION_CACHE = "OSD_AGENT_VALIDATION_CACHE";    
    public static final String OSD_AGENT_UNINSTALLATION_CACHE = "OSD_AGENT_UNINSTALLATION_CACHE";
    public static final String DC_AGENT_TASK_CACHE = "DC_AGENT_TASK_CACHE";
    
    /**
     * Each plain key and its HASHTABLE variant are distinct, so filling one leaves the other
     * untouched.
     */
    public static final String PARTITION_DETAILS_CACHE = "PARTITION_DETAILS_CACHE";
    public static final String PARTITION_DETAILS_HASHTABLE_CACHE = "PARTITION_DETAILS_HASHTABLE_CACHE";
    public static final String USER_PROFILE_DETAILS_CACHE = "USER_PROFILE_DETAILS_CACHE";
    public static final String USER_PROFILE_DETAILS_HASHTABLE_CACHE = "USER_PROFILE_DETAILS_HASHTABLE_CACHE";
    
    /**
     * These keys cover the USMT add-targets progress, its result table and the in-progress flag
     * for scheduled agent installs.
     */
    public static final String USMT_ADD_TARGETS_PROGRESS_STATE_CACHE = "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
    public static final String USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE = "USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE";
    public static final String USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE = "USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE";
    
    /**
     * There is one alert key per object kind: images, templates, software packages, deployment
     * status and USMT backups.
     */
    public static final String IMAGE_DELETE_ALERT_CACHE = "IMAGE_DELETE_ALERT_CACHE";
    public static final String TEMPLATE_DELETE_ALERT_CACHE = "TEMPLATE_DELETE_ALERT_CACHE";
    public static final String SOFTWARE_PACKAGE_ALERT_CACHE = "SOFTWARE_PACKAGE_ALERT_CACHE";
    public static final String DEPLOYMENT_STATUS_ALERT_CACHE = "DEPLOYMENT_STATUS_ALERT_CACHE";
    public static final String USMT_BACKUP_DELETE_ALERT_CACHE = "USMT_BACKUP_DELETE_ALERT_CACHE";
    
    public static final String OSD_SPLITUP_IMAGING_JSON_CACHE = "OSD_SPLITUP_IMAGING_JSON_CACHE";
    public static final String OSD_SPLITUP_LOG_JSON_CACHE = "OSD_SPLITUP_LOG_JSON_CACHE";
    
    /**
     * These keys cover negative acks, completion, acks, data rate, client ids, removed client ids
     * and two NAK response variants.
     */
    public static final String MULTICAST_NEGATIVE_ACK_CACHE = "MULTICAST_NEGATIVE_ACK_CACHE";
    public static final String MULTICAST_DATA_COMPLETION_CACHE = "MULTICAST_DATA_COMPLETION_CACHE";
    public static final String MULTICAST_DATA_ACK_CACHE = "MULTICAST_DATA_ACK_CACHE";
    public static final String MULTICAST_DATA_RATE_CACHE = "MULTICAST_DATA_RATE_CACHE";
    public static final String MULTICAST_CLIENT_IDS_CACHE = "MULTICAST_CLIENT_IDS_CACHE";
    public static final String MULTICAST_REMOVED_CLIENT_IDS_CACHE = "MULTICAST_REMOVED_CLIENT_IDS_CACHE";
    public static final String MULTICAST_AGENT_NAK_RESPONSE = "MULTICAST_AGENT_NAK_RESPONSE";
    public static final String MULTICAST_AGENT_NAK_TEMP_RESPONSE = "MULTICAST_AGENT_NAK_TEMP_RESPONSE";
    
    
    public static final String DEPLOYED_MACHINES_COUNT = "DEPLOYED_MACHINES_COUNT";
    public static final String LICENSE_LIMIT_EXCEEDED = "LICENSE_LIMIT_EXCEEDED";
    
    public static final String DRIVER_REPOSITORY_KEY = "DRIVER_REPOSITORY_KEY";
    
    public static final String SHRINK_PARTITION_CACHE = "SHRINK_PARTITION_CACHE";
    
    /**
     * Unlike the other values, this one ends with an underscore, so appending an id gives a
     * per-item key, for example DEPLOYMENT_INITIATED_BY_42.
     */
    public static final String DEPLOYMENT_INITIATED_BY = "DEPLOYMENT_INITIATED_BY_";
    
    public static final String OSD_MANUAL_COMPUTER_NAME_ASSIGNED = "OSD_MANUAL_COMPUTER_NAME_ASSIGNED";
    
    public static final String SHARE_VALIDATE_RESPONSE = "SHARE_VALIDATE_RESPONSE";
    
    /**
     * The value ends in MINS although the field name says MINUTES, so a lookup that spells out the
     * field name by hand will not match.
     */
    public static final String MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINUTES = "MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS";
    
    public static final String IS_AD_CHECK_ENABLED = "IS_AD_CHECK_ENABLED";
    public static final String RO_WINPE_TOOL_CACHE = "RO_WINPE_TOOL_CACHE";
    public static final String PE_TOOL_PATH = "PE_TOOL_PATH";
    
    public static final String STOPPED_PE_TOOL_ID = "STOPPED_PE_TOOL_ID";

    public static final String DRIVER_CACHE = "DRIVER_CACHE";
	
}
