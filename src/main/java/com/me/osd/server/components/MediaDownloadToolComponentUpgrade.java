/*
 * Reports and records the Media Download Tool component for the component version framework.
 * upgrade merges the given details into the static upgradedDetails map, then has
 * OSDComponentUpgradeUtil update versions for osdSDToolVersion. An exception at either step is
 * logged and makes the result false. getCustomerComponentDetails and getLatestComponentDetails
 * return installed and shipped details as string maps.
 */
package com.me.osd.server.components;

import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDComponentUpgradeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;

public class MediaDownloadToolComponentUpgrade implements ComponentVersionsAPI {

    public static HashMap<String,String> upgradedDetails = new HashMap<>();
    public static final String COMPONENT = "Media Download Tool";

    @Override
    public Boolean upgrade(HashMap<String,String> componentDetails) {
        Boolean isUpgradeSuccess = false;
        try {
            // Because putAll comes first, a failed version update still leaves these details in
            // the shared static map.
            upgradedDetails.putAll(componentDetails);
            OSDComponentUpgradeUtil.getInstance().updateComponentVersions("osdSDToolVersion");
            isUpgradeSuccess = true;
        } 
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while updating the Media Download Tool Component",exception);
        }
        
        return isUpgradeSuccess;
    }

    @Override
    public HashMap<String,String> getCustomerComponentDetails() {
        HashMap<String,String> customerComponentDetails = new HashMap<>();
        try {
            // The version comes from the OSD_SD_TOOL_VERSION_CONF parameter. A null or empty value
            // falls back to getOSDComponentDetails for the whole map.
            String componentVersion = OSDUtil.getInstance().getOSDParameter("OSD_SD_TOOL_VERSION_CONF");
            if((componentVersion != null) && !componentVersion.isEmpty()){
                customerComponentDetails.put("componentVersion", componentVersion);
                // Unlike the media and image components, both the checksum and the CDN URL are
                // keyed by osdSDToolVersion.
                customerComponentDetails.put("componentChecksum", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum("osdSDToolVersion"));
                customerComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCDNURL("osdSDToolVersion"));
            }
            else{
                customerComponentDetails.putAll(OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentDetails("osdSDToolVersion"));
            }
        } 
        catch(Exception exception){
            // The exception is logged without its stack trace, and entries put before the failure
            // are still returned.
            logger.log(Level.SEVERE,"Exception while getting the customers Media Download Tool Component Details");
        }
        
        return customerComponentDetails;
    }
    
    public HashMap<String,String> getLatestComponentDetails() {
        HashMap<String,String> latestComponentDetails = new HashMap<>();
        try {
            latestComponentDetails.put("componentVersion", OSDUtil.getInstance().getOSDProductProperty("osdSDToolVersion"));
            latestComponentDetails.put("componentChecksumMD5", "--");
            // Both checksum entries are the placeholder "--", so no latest checksum is reported
            // for this tool.
            latestComponentDetails.put("componentChecksumSHA256", "--");
            latestComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getLatestCDNURL());
            latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the latest Media Download Tool Component Details");
        }
        
        return latestComponentDetails;
    }
}
