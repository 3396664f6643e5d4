/*
 * Reports and records the Bootable Media component for the product's component version framework.
 * upgrade copies the incoming details into the static upgradedDetails map, which every instance
 * shares and nothing here clears, then asks OSDComponentUpgradeUtil to update versions for the
 * osdMediaVersion key. getCustomerComponentDetails describes what is installed and
 * getLatestComponentDetails what the current build ships, both as string maps with
 * componentVersion, componentCdnUrl and checksum entries.
 */
package com.me.osd.server.components;

import com.me.devicemanagement.framework.server.components.ComponentVersionsAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDComponentUpgradeUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;

public class BootableMediaComponentUpgrade implements ComponentVersionsAPI {

    public static HashMap<String,String> upgradedDetails=new HashMap<>();
    public static final String COMPONENT = "Bootable Media";

    @Override
    public Boolean upgrade(HashMap<String,String> componentDetails) {
        Boolean isUpgradeSuccess = false;
        try{
            logger.log(Level.INFO,"Component-Details to Upgrade: {0}",componentDetails.toString());
            // putAll runs before the version update. If updateComponentVersions throws, the map
            // already holds the new details while the method returns false.
            upgradedDetails.putAll(componentDetails);
            OSDComponentUpgradeUtil.getInstance().updateComponentVersions("osdMediaVersion");
            isUpgradeSuccess = true;
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while updating the Bootable Media Component",exception);
        }  
        return isUpgradeSuccess;
    }

    @Override
    public HashMap<String,String> getCustomerComponentDetails() {
        HashMap<String,String> customerComponentDetails = new HashMap<>();
        try {
            // A null or empty OSD_MEDIA_VERSION_CONF parameter means there is no local version, so
            // the whole map comes from getOSDComponentDetails instead.
            String componentVersion = OSDUtil.getInstance().getOSDParameter("OSD_MEDIA_VERSION_CONF");
            if((componentVersion != null) && !componentVersion.isEmpty()){
                customerComponentDetails.put("componentVersion", componentVersion);
                // The checksum is looked up under OSDAgentFiles, the same key
                // ImageCreatorComponentUpgrade uses, while the CDN URL uses osdMediaVersion.
                customerComponentDetails.put("componentChecksum", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum("OSDAgentFiles"));
                customerComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCDNURL("osdMediaVersion"));
            }
            else{
                customerComponentDetails.putAll(OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentDetails("osdMediaVersion"));
            }
        } 
        catch(Exception exception){
            // Failures are logged without the exception, and the partly filled map is returned.
            logger.log(Level.SEVERE,"Exception while getting the customers Bootable Media Component Details");
        }
        
        return customerComponentDetails;
    } 
    
    public HashMap<String,String> getLatestComponentDetails() {
        HashMap<String,String> latestComponentDetails = new HashMap<>();
        
        try {
            latestComponentDetails.put("componentVersion", OSDUtil.getInstance().getOSDProductProperty("osdMediaVersion"));
            // MD5 is always the placeholder "--"; only the SHA-256 entry carries a checksum.
            latestComponentDetails.put("componentChecksumMD5", "--");
            latestComponentDetails.put("componentChecksumSHA256", OSDComponentUpgradeUtil.getInstance().getOSDComponentLatestChecksum("OSDAgentFiles"));
            latestComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getLatestCDNURL());
            latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
        }
        catch (Exception exception){
            logger.log(Level.SEVERE,"Exception while getting the latest Bootable Media Component Details");
        }
        return latestComponentDetails;
    }
}
