/*
 * Reports and records the PXE component for the component version framework, keeping 32-bit and
 * 64-bit checksums apart. upgrade hands the incoming details to
 * OSDComponentUpgradeUtil.constructChecksum, merges them into the static upgradedDetails map
 * shared by all instances, and then updates versions for osdpxecomponentversion. It returns true
 * only when none of these steps throws. The two details methods return installed and shipped state
 * as string maps.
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

public class PxeComponentUpgrade implements ComponentVersionsAPI {

    public static HashMap<String,String> upgradedDetails=new HashMap<>();
    public static final String COMPONENT = "PXE Component";
    public static final String CHECKSUM_32_BIT = "PXE-Server_32bit";
    public static final String CHECKSUM_64_BIT = "PXE-Server_64bit";

    @Override
    public Boolean upgrade(HashMap<String,String> componentDetails) {
        Boolean isUpgradeSuccess = false;
        try{
            // Runs before putAll, so any entries it adds or changes in componentDetails are copied
            // into upgradedDetails.
            OSDComponentUpgradeUtil.getInstance().constructChecksum(componentDetails);
            upgradedDetails.putAll(componentDetails);
            OSDComponentUpgradeUtil.getInstance().updateComponentVersions("osdpxecomponentversion");
            isUpgradeSuccess = true;
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while updating the PXE-Component",exception);
        }  
        return isUpgradeSuccess;
    }

    @Override
    public HashMap<String,String> getCustomerComponentDetails() {
        HashMap<String,String> customerComponentDetails = new HashMap<>();
        try {
            logger.log(Level.INFO,"PXE Component Details");
            DataObject serverInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            // With no server info rows, the whole map comes from getOSDComponentDetails. Otherwise
            // the version is PXE_COMPONENT_VERSION from the first OSDServerInfo row.
            if ((serverInfoDO != null) && !serverInfoDO.isEmpty()){
                logger.log(Level.INFO,"PXE Component is not Empty");
                customerComponentDetails.put("componentVersion", serverInfoDO.getFirstValue("OSDServerInfo", "PXE_COMPONENT_VERSION").toString());
                // The two checksums are joined with a comma, for example "abc,def". A missing one
                // appears as the text null.
                customerComponentDetails.put("componentChecksum", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum(CHECKSUM_32_BIT)+","+OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum(CHECKSUM_64_BIT));
                customerComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCDNURL("osdpxecomponentversion"));
            }
            else{
                customerComponentDetails.putAll(OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentDetails("osdpxecomponentversion"));
            }
        } 
        catch(Exception exception){
            // The exception is not logged, and entries put before the failure are returned. A null
            // version therefore leaves the map empty.
            logger.log(Level.SEVERE,"Exception while getting the customers PXE-Component Details");
        }
        return customerComponentDetails;
    } 
    
    public HashMap<String,String> getLatestComponentDetails() {
        HashMap<String,String> latestComponentDetails = new HashMap<>();
        
        try {
            latestComponentDetails.put("componentVersion", OSDUtil.getInstance().getOSDProductProperty("osdpxecomponentversion"));
            latestComponentDetails.put("componentChecksumMD5", "--");
            // The latest SHA-256 uses the plain PXE-Server key, while the installed checksums use
            // its _32bit and _64bit forms.
            latestComponentDetails.put("componentChecksumSHA256", OSDComponentUpgradeUtil.getInstance().getOSDComponentLatestChecksum("PXE-Server"));
            latestComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getLatestCDNURL());
            latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the latest PXE-Component Details");
        }
        return latestComponentDetails;
    }
}
