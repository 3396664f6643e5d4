/*
 * Reports and records the PXE jar component's version, checksum and download URL through the
 * ComponentVersionsAPI contract. The customer view reads the installed version from the OSD
 * server-info data object when it has rows, joining the 32-bit and 64-bit checksums with a comma;
 * otherwise it falls back to the details the OSD util API holds under the osdpxejarversion key.
 * The latest view gathers the target version, SHA-256 checksum, CDN URL and build number. Each
 * method catches any exception, returning FALSE or whatever map entries were put before the
 * failure.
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

public class PxeJarComponentUpgrade implements ComponentVersionsAPI
{
    /**
     * Static, so it is shared by every instance; each upgrade call merges into it, and keys from
     * earlier calls stay until a later call overwrites them.
     */
    public static HashMap<String, String> upgradedDetails = new HashMap<String, String>();
    public static final String CHECKSUM_32_BIT = "PXE-Server_32bit";
    public static final String CHECKSUM_64_BIT = "PXE-Server_64bit";
    public static final String COMPONENT = "PXE Jar";
    
    @Override
    public Boolean upgrade(final HashMap<String, String> componentDetails) {
        Boolean isUpgradeSuccess = Boolean.FALSE;
        try {
            // If the checksum step throws, nothing is merged and FALSE is returned.
            OSDComponentUpgradeUtil.getInstance().constructChecksum(componentDetails);
            PxeJarComponentUpgrade.upgradedDetails.putAll(componentDetails);
            // The merge above has already happened, so a failure here leaves the new details in
            // upgradedDetails while the method still returns FALSE.
            OSDComponentUpgradeUtil.getInstance().updateComponentVersions("osdpxejarversion");
            isUpgradeSuccess = Boolean.TRUE;
        }
        catch (final Exception exception) {
            PxeJarComponentUpgrade.logger.log(Level.SEVERE, "Exception while updating the PXE Jar Components", exception);
        }
        return isUpgradeSuccess;
    }
    
    @Override
    public HashMap<String, String> getCustomerComponentDetails() {
        final HashMap<String, String> customerComponentDetails = new HashMap<String, String>();
        try {
            PxeJarComponentUpgrade.logger.log(Level.INFO, "PXE JAR Details");
            final DataObject serverInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            if (serverInfoDO != null && !serverInfoDO.isEmpty()) {
                PxeJarComponentUpgrade.logger.log(Level.INFO, "PXE JAR is not Empty");
                // A null version value makes toString throw; the exception is caught and the map
                // comes back empty.
                customerComponentDetails.put("componentVersion", serverInfoDO.getFirstValue("OSDServerInfo", "PXE_JAR_VERSION").toString());
                // The value is the 32-bit checksum, a comma, then the 64-bit one, for example
                // "a1,b2".
                customerComponentDetails.put("componentChecksum", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum("PXE-Server_32bit") + "," + OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCheckSum("PXE-Server_64bit"));
                customerComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentCDNURL("osdpxejarversion"));
            }
            else {
                // Taken when there is no server-info data object or it is empty.
                customerComponentDetails.putAll(OSDApiFactoryProvider.getOSDUtilAPI().getOSDComponentDetails("osdpxejarversion"));
            }
        }
        catch (final Exception exception) {
            PxeJarComponentUpgrade.logger.log(Level.SEVERE, "Exception while getting the customers PXE Jar Component Details");
        }
        return customerComponentDetails;
    }
    
    public HashMap<String, String> getLatestComponentDetails() {
        final HashMap<String, String> latestComponentDetails = new HashMap<String, String>();
        try {
            latestComponentDetails.put("componentVersion", OSDUtil.getInstance().getOSDProductProperty("osdpxejarversion"));
            // MD5 is only the placeholder "--"; SHA-256 is taken for the single PXE-Server key,
            // not per architecture.
            latestComponentDetails.put("componentChecksumMD5", "--");
            latestComponentDetails.put("componentChecksumSHA256", OSDComponentUpgradeUtil.getInstance().getOSDComponentLatestChecksum("PXE-Server"));
            latestComponentDetails.put("componentCdnUrl", OSDApiFactoryProvider.getOSDUtilAPI().getLatestCDNURL());
            // Pairs the component version with the product build number.
            latestComponentDetails.put("componentAppVersion", SyMUtil.getProductProperty("buildnumber"));
        }
        catch (final Exception exception) {
            PxeJarComponentUpgrade.logger.log(Level.SEVERE, "Exception while getting the latest PXE Jar Component Details");
        }
        return latestComponentDetails;
    }
}
