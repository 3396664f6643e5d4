/*
 * Reports and records the OSD DS component for the component version framework, tracking 32-bit
 * and 64-bit checksums separately. upgrade first passes the incoming details to
 * OSDComponentUpgradeUtil.constructChecksum, then merges them into the static upgradedDetails map
 * and updates versions for osddsversion. It returns false if any step throws.
 * getCustomerComponentDetails and getLatestComponentDetails return installed and shipped details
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

public class OsdDsComponentUpgrade implements ComponentVersionsAPI {

    public static HashMap<String,String> upgradedDetails=new HashMap<>();
    public static final String COMPONENT = "OSD - DS Component";
    /**
     * Checksum keys for the two builds. Their stored values are joined into one comma-separated
     * string.
     */
    public static final String CHECKSUM_32_BIT = "OSD-RemoteOffice_32bit";
    public static final String CHECKSUM_64_BIT = "OSD-RemoteOffice_64bit";

    @Override
    public Boolean upgrade(HashMap<String,String> componentDetails) {
        Boolean isUpgradeSuccess = false;
        try{
            // constructChecksum runs on the same map before the copy, so whatever it sets in
            // componentDetails reaches upgradedDetails.
            OSDComponentUpgradeUtil.getInstance().constructChecksum(componentDetails);
            upgradedDetails.putAll(componentDetails);
            OSDComponentUpgradeUtil.getInstance().updateComponentVersions("osddsversion");
            isUpgradeSuccess = true;
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while updating the OSD DS Component",exception);
        }  
        return isUpgradeSuccess;
    }

    @Override
    public HashMap<String,String> getCustomerComponentDetails() {
        HashMap<String,String> customerComponentDetails = new HashMap<>();
        try {
            DataObject serverInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            // The installed version comes from DS_VERSION in the first OSDServerInfo row. Absent
            // or empty server info falls back to getOSDComponentDetails.
            if ((serverInfoDO != null) && !serverInfoDO.isEmpty()){
                customerComponentDetails.put("componentVersion", serverInfoDO.getFirstValue("OSDServerInfo", "DS_VERSION").toString());
                // For example, a 32-bit checksum abc and a 64-bit checksum def give "abc,def". A
                // missing value shows up as the text null in its slot.
                customerComponentDetails.put("componentChecksum", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum(CHECKSUM_32_BIT)+","+OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum(CHECKSUM_64_BIT));
                customerComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCDNURL("osddsversion"));
            }
            else{
                customerComponentDetails.putAll(OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentDetails("osddsversion"));
            }
        }
        catch(Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the customers OSD DS Component Details");
        }
        return customerComponentDetails;
    } 
    
    public HashMap<String,String> getLatestComponentDetails() {
        HashMap<String,String> latestComponentDetails = new HashMap<>();
        
        try {
            latestComponentDetails.put("componentVersion", OSDUtil.getInstance().getOSDProductProperty("osddsversion"));
            latestComponentDetails.put("componentChecksumMD5", "--");
            // The latest SHA-256 is requested under OSD-RemoteOffice, without the bit-width suffix
            // used for the installed checksums.
            latestComponentDetails.put("componentChecksumSHA256", OSDComponentUpgradeUtil.getInstance().getOSDComponentLatestChecksum("OSD-RemoteOffice"));
            latestComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getLatestCDNURL());
            latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
        }
        catch (Exception exception){
            // Any failure leaves the map with whatever entries were put before it.
            logger.log(Level.SEVERE,"Exception while getting the latest OSD DS Component Details");
        }
        return latestComponentDetails;
    }
}
