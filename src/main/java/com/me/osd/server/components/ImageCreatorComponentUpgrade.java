/*
 * Reports and records the Image Creator component for the component version framework. upgrade
 * merges the incoming details into the static upgradedDetails map, which all instances share, then
 * has OSDComponentUpgradeUtil update versions for the osdagentversion key. It returns true only if
 * both steps finish without an exception. getCustomerComponentDetails reads the installed state
 * and getLatestComponentDetails the shipped state, each as a string map.
 */
package com.me.osd.server.components;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDComponentUpgradeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;

public class ImageCreatorComponentUpgrade implements ComponentVersionsAPI {

    public static HashMap<String,String> upgradedDetails=new HashMap<>();
    public static final String COMPONENT = "Image Creator";

    @Override
    public Boolean upgrade(HashMap<String,String> componentDetails) {
        Boolean isUpgradeSuccess = false;
        try{
           // Keys already in upgradedDetails from earlier calls stay unless the new details
           // overwrite them.
           upgradedDetails.putAll(componentDetails);
           OSDComponentUpgradeUtil.getInstance().updateComponentVersions("osdagentversion");
            isUpgradeSuccess = true;
        }catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while updating the Image-Components",exception);
        }  
        return isUpgradeSuccess;
    }

    @Override
    public HashMap<String,String> getCustomerComponentDetails() {
        HashMap<String,String> customerComponentDetails = new HashMap<>();
        try {
            DataObject serverInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            // The installed version comes from AGENT_VERSION in the first OSDServerInfo row. With
            // no rows, the details come wholly from getOSDComponentDetails.
            if ((serverInfoDO != null) && !serverInfoDO.isEmpty()){
                // A null AGENT_VERSION throws a NullPointerException here before anything is put,
                // so the caught path returns an empty map.
                customerComponentDetails.put("componentVersion", serverInfoDO.getFirstValue("OSDServerInfo", "AGENT_VERSION").toString());
                // As in BootableMediaComponentUpgrade, the checksum is read under OSDAgentFiles.
                customerComponentDetails.put("componentChecksum", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum("OSDAgentFiles"));
                customerComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCDNURL("osdagentversion"));
            }
            else{
                customerComponentDetails.putAll(OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentDetails("osdagentversion"));
            }
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the customers OSD image Component Details");
        }
        return customerComponentDetails;
    } 
    
    public HashMap<String,String> getLatestComponentDetails() {
        HashMap<String,String> latestComponentDetails = new HashMap<>();
        try {
            latestComponentDetails.put("componentVersion", OSDUtil.getInstance().getOSDProductProperty("osdagentversion"));
            latestComponentDetails.put("componentChecksumMD5", "--");
            // The latest SHA-256 comes from OSDAgentFiles, the CDN URL from the single
            // getLatestCDNURL value all components share, and componentAppVersion from the
            // buildnumber product property.
            latestComponentDetails.put("componentChecksumSHA256", OSDComponentUpgradeUtil.getInstance().getOSDComponentLatestChecksum("OSDAgentFiles"));
            latestComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getLatestCDNURL());
            latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the latest OSD image Component Details");
        }
        
        return latestComponentDetails;
    }
}
