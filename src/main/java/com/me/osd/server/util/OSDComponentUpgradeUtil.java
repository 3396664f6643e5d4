/*
 * Records upgraded OSD component metadata (versions, checksums and CDN URLs) into the
 * OSDServerInfo table, configuration properties and the OSDConfig JSON. processUpgrade hands each
 * component's detail map to the component upgrade framework, then regenerates the config JSON and
 * DS master metadata. updateComponentVersions takes one component key and writes its version
 * first, then its checksum and CDN URL only if that write succeeded; all three read the static
 * upgradedDetails maps of the component upgrade classes. The getters and the bulk update methods
 * read current values from the framework in SAS mode, or from OSD product properties otherwise. A
 * combined checksum is kept as "32bit,64bit" text and split with the index constants.
 */
package com.me.osd.server.util;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.components.ComponentUpgrade;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.server.api.OSDUtilAPI;
import com.me.osd.server.components.BootableMediaComponentUpgrade;
import com.me.osd.server.components.ImageCreatorComponentUpgrade;
import com.me.osd.server.components.MediaDownloadToolComponentUpgrade;
import com.me.osd.server.components.OsdDsComponentUpgrade;
import com.me.osd.server.components.PxeComponentUpgrade;
import com.me.osd.server.components.PxeJarComponentUpgrade;
import com.me.osd.server.factory.OSDApiFactoryProvider;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDComponentUpgradeUtil {

    private static Logger logger;

    static {
        OSDComponentUpgradeUtil.logger = Logger.getLogger(OSDComponentUpgradeUtil.class.getName());
    }

    /**
     * Map keys for the per-architecture checksums that constructChecksum adds to a component's
     * detail map and that updateOSDComponentChecksum reads back for the DS and PXE components.
     */
    public static final String COMPONENT_CHECKSUM_32 = "componentChecksum32";
    public static final String COMPONENT_CHECKSUM_64 = "componentChecksum64";

    /**
     * Positions within a comma-joined checksum string: index 0 holds the 32-bit value and index 1
     * the 64-bit value. They unbox to int when used as array indexes after split(",").
     */
    public static final Integer OSD_32_BIT = 0;
    public static final Integer OSD_64_BIT = 1;

    private static OSDComponentUpgradeUtil osdComponentUpgradeUtil = null;

    /**
     * When the static field is null, a new object is returned. The class keeps all of its state in
     * static fields and upgradedDetails maps, so each returned object behaves the same.
     */
    public static OSDComponentUpgradeUtil getInstance() {
        if (OSDComponentUpgradeUtil.osdComponentUpgradeUtil == null) {
            return new OSDComponentUpgradeUtil();
        }
        return OSDComponentUpgradeUtil.osdComponentUpgradeUtil;
    }

    /**
     * Steps run in a fixed order: version first, then checksum, then CDN URL. A false result from
     * the version step skips the other two, so a component whose version did not change gets no
     * new checksum or URL. An exception in any step is logged here rather than passed on, and it
     * also skips whatever steps come after it.
     */
    public void updateComponentVersions(final String componentsToUpgrade) {
        try {
            final Boolean isComponentUpgarded = this.updateOSDServerInfoVersions(componentsToUpgrade);
            if (isComponentUpgarded) {
                this.updateOSDComponentChecksum(componentsToUpgrade);
                this.updateOSDCDNURL(componentsToUpgrade);
            }
            else {
                OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Unable to Upgrade the Component Details-> {0}", componentsToUpgrade.toString());
            }
        }
        catch (final Exception e) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while updating the OSD Component... ", e);
        }
    }

    /**
     * Exactly one branch can match, because the six keys differ even when case is ignored. An
     * unknown key matches none and returns FALSE. Each server-info branch fetches the whole row,
     * replaces one column and writes it back, and counts as successful when addOrUpdateServerInfo
     * returns non-null.
     */
    public Boolean updateOSDServerInfoVersions(final String componentsToUpgrade) throws Exception {

        Boolean isUpgradeSuccess = Boolean.FALSE;
        try {
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Starting to update versions in OSDServerInfo Table");
            Hashtable<String, Object> serverInfoHash = new Hashtable<String, Object>();
            if (componentsToUpgrade.equalsIgnoreCase("osdagentversion")) {
                serverInfoHash = OSDUtil.getInstance().fetchServerInfo();
                final String osdAgentVersion = ImageCreatorComponentUpgrade.upgradedDetails.get("componentVersion");
                serverInfoHash.put("AGENT_VERSION", osdAgentVersion);
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD Agent Version : {0}", osdAgentVersion);
                isUpgradeSuccess = OSDUtil.getInstance().addOrUpdateServerInfo("OSDServerInfo", serverInfoHash) != null;
            }
            if (componentsToUpgrade.equalsIgnoreCase("osddsversion")) {
                serverInfoHash = OSDUtil.getInstance().fetchServerInfo();
                final String osdDsVersion = OsdDsComponentUpgrade.upgradedDetails.get("componentVersion");
                serverInfoHash.put("DS_VERSION", osdDsVersion);
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD DS Version : {0}", osdDsVersion);
                isUpgradeSuccess = OSDUtil.getInstance().addOrUpdateServerInfo("OSDServerInfo", serverInfoHash) != null;
            }
            if (componentsToUpgrade.equalsIgnoreCase("osdpxejarversion")) {
                serverInfoHash = OSDUtil.getInstance().fetchServerInfo();
                final String osdPxeJarVersion = PxeJarComponentUpgrade.upgradedDetails.get("componentVersion");
                serverInfoHash.put("PXE_JAR_VERSION", osdPxeJarVersion);
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD PXE Jar Version : {0}", osdPxeJarVersion);
                isUpgradeSuccess = OSDUtil.getInstance().addOrUpdateServerInfo("OSDServerInfo", serverInfoHash) != null;
            }
            if (componentsToUpgrade.equalsIgnoreCase("osdpxecomponentversion")) {
                serverInfoHash = OSDUtil.getInstance().fetchServerInfo();
                final String osdPxeComponentVersion = PxeComponentUpgrade.upgradedDetails.get("componentVersion");
                serverInfoHash.put("PXE_COMPONENT_VERSION", osdPxeComponentVersion);
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD PXE Component Version : {0}", osdPxeComponentVersion);
                isUpgradeSuccess = OSDUtil.getInstance().addOrUpdateServerInfo("OSDServerInfo", serverInfoHash) != null;
            }
            // Media and SD tool versions live in conf properties rather than the server info row.
            // Success is set only when the stored value actually changes: if old "5" equals new
            // "5", nothing is written and FALSE is returned.
            if (componentsToUpgrade.equalsIgnoreCase("osdMediaVersion")) {
                final String newOsdMediaVersion = BootableMediaComponentUpgrade.upgradedDetails.get("componentVersion");
                String oldOsdMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
                if (oldOsdMediaVersion == null || !oldOsdMediaVersion.equals(newOsdMediaVersion)) {
                    OSDApiFactoryProvider.getOSDUtilAPI().updateMediaVersionConfProperty(newOsdMediaVersion);
                    // The value is read back after the update so that success reflects what was
                    // really persisted rather than what was requested.
                    oldOsdMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
                    if (oldOsdMediaVersion.equals(newOsdMediaVersion)) { // if db transaction is successful then only update flag
                        // trigger for media creation for hosted setup
                        OSDPEMediaUtil.getInstance().triggerHostedPXEMediaRecreate(null);
                        isUpgradeSuccess = Boolean.TRUE;
                    }
                }
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD Media Version : {0}", newOsdMediaVersion);
            }
            if (componentsToUpgrade.equalsIgnoreCase("osdSDToolVersion")) {
                final String newSDToolVersion = MediaDownloadToolComponentUpgrade.upgradedDetails.get("componentVersion");
                String oldSDToolVersion = OSDApiFactoryProvider.getOSDUtilAPI().getToolVersionConfProperty();
                if (oldSDToolVersion == null || !oldSDToolVersion.equals(newSDToolVersion)) {
                    OSDApiFactoryProvider.getOSDUtilAPI().updateToolVersionConfProperty(newSDToolVersion);
                    oldSDToolVersion = OSDApiFactoryProvider.getOSDUtilAPI().getToolVersionConfProperty();
                    // Unlike the media branch, this one triggers no media rebuild; it only reports
                    // whether the read-back value matches.
                    isUpgradeSuccess = oldSDToolVersion.equals(newSDToolVersion);
                }
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD SD Tool Version : {0}", newSDToolVersion);
            }
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSDServerInfo versions updated successfully");
        }
        catch (final Exception e) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while updating OSDServerInfo Table: ", e);
            // The exception is rethrown after logging, so updateComponentVersions' catch handles
            // it and skips the checksum and CDN updates.
            throw e;
        }
        return isUpgradeSuccess;
    }

    /**
     * Reads the current OSDServerInfo data object and rewrites the config JSON from it. It should
     * therefore run after the server info versions have been written, as processUpgrade does once
     * all components are upgraded.
     */
    public void updateOSDConfigJSON() throws Exception {
        try {
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Starting to update versions in OSDConfig JSON");
            final DataObject serverInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            OSDUtil.getInstance().addOrUpdateServerInfoJSON(serverInfoDO);
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSDConfig JSON versions updated successfully");
        }
        catch (final Exception e) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while updating OSDConfig JSON: ", e);
            throw e;
        }
    }

    /**
     * Component keys are grouped so that related entries stay in sync; one component's upgrade can
     * rewrite URLs stored under other keys.
     */
    private void updateOSDCDNURL(final String componentsToUpgrade) throws Exception {
        try {
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Starting to update OSD-Components CDN URL");
            if (componentsToUpgrade.equalsIgnoreCase("osdagentversion") || componentsToUpgrade.equalsIgnoreCase("osdMediaVersion")) {
                // agent and media share one CDN URL; fall back to the media's when the agent has none
                String cdnUrl = ImageCreatorComponentUpgrade.upgradedDetails.get("componentCdnUrl");
                // For example, if the agent's details hold "" as the URL, the media's URL is
                // written under all three agent and media keys.
                cdnUrl = ((cdnUrl != null) && !cdnUrl.isEmpty()) ? cdnUrl : BootableMediaComponentUpgrade.upgradedDetails.get("componentCdnUrl");
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("osdagentversion", cdnUrl);
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("OSDAgentFiles", cdnUrl);
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("osdMediaVersion", cdnUrl);
            }
            if (componentsToUpgrade.equalsIgnoreCase("osddsversion")) {
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("osddsversion", OsdDsComponentUpgrade.upgradedDetails.get("componentCdnUrl"));
            }
            // The PXE component and PXE jar share one URL. The PXE component's value is preferred,
            // and the jar's is used when it is null or empty.
            if (componentsToUpgrade.equalsIgnoreCase("osdpxejarversion") || componentsToUpgrade.equalsIgnoreCase("osdpxecomponentversion")) {
                String cdnUrl = PxeComponentUpgrade.upgradedDetails.get("componentCdnUrl");
                cdnUrl = ((cdnUrl != null) && !cdnUrl.isEmpty()) ? cdnUrl : PxeJarComponentUpgrade.upgradedDetails.get("componentCdnUrl");
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("osdpxecomponentversion", cdnUrl);
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("osdpxejarversion", cdnUrl);
            }
            if (componentsToUpgrade.equalsIgnoreCase("osdSDToolVersion")) {
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCDNURL("osdSDToolVersion", MediaDownloadToolComponentUpgrade.upgradedDetails.get("componentCdnUrl"));
            }
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD-Component's CDN URL updated successfully");
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while updating OSDServerInfo Table: ", exception);
            throw exception;
        }
    }

    /**
     * Agent and media use one combined checksum under OSDAgentFiles. DS and PXE store 32-bit and
     * 64-bit values separately, read from the COMPONENT_CHECKSUM_32/64 keys that constructChecksum
     * derives from the comma-joined checksum.
     */
    private void updateOSDComponentChecksum(final String componentsToUpgrade) {
        try {
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Starting to update OSD-Components checksum");
            if (componentsToUpgrade.equalsIgnoreCase("osdagentversion") || componentsToUpgrade.equalsIgnoreCase("osdMediaVersion")) {
                String checksum = ImageCreatorComponentUpgrade.upgradedDetails.get("componentChecksum");
                checksum = ((checksum != null) && !checksum.isEmpty()) ? checksum : BootableMediaComponentUpgrade.upgradedDetails.get("componentChecksum");
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCheckSum("OSDAgentFiles", checksum);
            }
            if (componentsToUpgrade.equalsIgnoreCase("osddsversion")) {
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCheckSum("OSD-RemoteOffice_32bit", OsdDsComponentUpgrade.upgradedDetails.get(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_32));
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCheckSum("OSD-RemoteOffice_64bit", OsdDsComponentUpgrade.upgradedDetails.get(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_64));
            }
            if (componentsToUpgrade.equalsIgnoreCase("osdpxejarversion") || componentsToUpgrade.equalsIgnoreCase("osdpxecomponentversion")) {
                String checksum32 = PxeComponentUpgrade.upgradedDetails.get(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_32);
                // Each architecture falls back on its own, so the 32-bit value may come from the
                // PXE jar while the 64-bit value comes from the PXE component.
                checksum32 = ((checksum32 != null) && !checksum32.isEmpty()) ? checksum32 : PxeJarComponentUpgrade.upgradedDetails.get(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_32);
                String checksum64 = PxeComponentUpgrade.upgradedDetails.get(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_64);
                checksum64 = ((checksum64 != null) && !checksum64.isEmpty()) ? checksum64 : PxeJarComponentUpgrade.upgradedDetails.get(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_64);
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCheckSum("PXE-Server_32bit", checksum32);
                OSDApiFactoryProvider.getOSDUtilAPI().updateOSDComponentCheckSum("PXE-Server_64bit", checksum64);
            }
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD-Component's Checksum updated successfully");
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while updating OSD Component checksums: ", exception);
            // The rethrow reaches updateComponentVersions, which logs it; the CDN URL update that
            // would follow is then skipped.
            throw exception;
        }
    }

    /**
     * In SAS mode the key is first mapped to the framework's component name, and the version comes
     * from that component's customer details. Otherwise the key is looked up directly as an OSD
     * product property. Any exception leaves the result null, so callers must handle a null
     * version.
     */
    public String getComponentVersion(String component) {
        String componentVersion = null;
        try {
            if (CustomerInfoUtil.isSAS()) {
                component = OSDApiFactoryProvider.getOSDUtilAPI().getComponentName(component);
                componentVersion = ComponentUpgrade.getComponentDetailsAPI(component).getCustomerComponentDetails().get("componentVersion");
            }
            else {
                componentVersion = OSDUtil.getInstance().getOSDProductProperty(component);
            }
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while getting OSD Component Version: ", exception);
        }
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Component - {0} Version - {1}", new Object[] { component, componentVersion });
        return componentVersion;
    }

    /**
     * SAS mode reads one comma-joined checksum from the framework; other modes read a product
     * property named component_architecture_checksum, such as "osddsversion_32bit_checksum", or
     * component_checksum when the architecture is null. Exceptions are logged and produce null.
     */
    public String getComponentChecksum(String component, final String architecture) {
        String componentChecksum = null;
        final String CHECKSUM = "_checksum";
        try {
            if (CustomerInfoUtil.isSAS()) {
                component = OSDApiFactoryProvider.getOSDUtilAPI().getComponentName(component);
                componentChecksum = ComponentUpgrade.getComponentDetailsAPI(component).getCustomerComponentDetails().get("componentChecksum");
                OSDComponentUpgradeUtil.logger.log(Level.INFO, "Component Checksum --> Component -> {0}, checksum --> {1}, File-Type --> {2}", new Object[] { component, componentChecksum,
                        architecture });
                // the stored checksum holds the 32-bit and 64-bit values separated by a comma
                if ("32bit".equals(architecture)) {
                    // For example, the stored value "aa,bb" gives "aa" for "32bit" and "bb" for
                    // "64bit". Any other architecture value, null included, returns the whole
                    // joined string, which is how the agent's single checksum is obtained.
                    componentChecksum = componentChecksum.split(",")[OSDComponentUpgradeUtil.OSD_32_BIT];
                }
                else if ("64bit".equals(architecture)) {
                    componentChecksum = componentChecksum.split(",")[OSDComponentUpgradeUtil.OSD_64_BIT];
                }
            }
            else if (architecture != null) {
                componentChecksum = OSDUtil.getInstance().getOSDProductProperty(component + "_" + architecture + CHECKSUM);
            }
            else {
                componentChecksum = OSDUtil.getInstance().getOSDProductProperty(component + CHECKSUM);
            }
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while getting OSD Component Version: ", exception);
        }
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Component - {0} , Component_CheckSum - {1}", new Object[] { component, componentChecksum });
        return componentChecksum;
    }

    /**
     * Unlike the version and checksum getters, this one always goes through the component upgrade
     * framework, with no SAS check. It returns null if the name mapping or the lookup throws.
     */
    public String getComponentCdnUrl(String component) {
        String componentCdnUrl = null;
        try {
            component = OSDApiFactoryProvider.getOSDUtilAPI().getComponentName(component);
            componentCdnUrl = ComponentUpgrade.getComponentDetailsAPI(component).getCustomerComponentDetails().get("componentCdnUrl");
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "Exception while getting OSD Component Version: ", exception);
        }
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Component - {0} , Component_CDN - {1}", new Object[] { component, componentCdnUrl });
        return componentCdnUrl;
    }

    /**
     * Mutates the given map in place, so the caller's detail map gains the per-architecture keys.
     * For example, componentChecksum "aa,bb" adds componentChecksum32=aa and
     * componentChecksum64=bb. A null value or one without a comma leaves the map unchanged, and
     * any parts after the second are ignored.
     */
    public void constructChecksum(final HashMap<String, String> componentDetails) {
        final String componentCheckSum = componentDetails.get("componentChecksum");
        if ((componentCheckSum != null) && componentCheckSum.contains(",")) {
            componentDetails.put(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_32, componentCheckSum.split(",")[OSDComponentUpgradeUtil.OSD_32_BIT]);
            componentDetails.put(OSDComponentUpgradeUtil.COMPONENT_CHECKSUM_64, componentCheckSum.split(",")[OSDComponentUpgradeUtil.OSD_64_BIT]);
        }
    }

    /**
     * Each entry maps a framework component name to its detail map, which the framework's upgrade
     * call consumes. Regeneration runs once after the loop rather than per component.
     */
    public void processUpgrade(final HashMap<String, HashMap<String, String>> componentDetails) {
        try {
            Boolean isFileRegenerationRequired = Boolean.FALSE;
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "OSD Components upgrade details -{0}", componentDetails.toString());
            for (final String componentName : componentDetails.keySet()) {
                ComponentUpgrade.getComponentDetailsAPI(componentName).upgrade(componentDetails.get(componentName));
                // The flag becomes true as soon as any component other than the Media Download
                // Tool is upgraded (name compared ignoring case). A batch holding only that tool
                // therefore skips the JSON and DS metadata rebuild.
                isFileRegenerationRequired = (isFileRegenerationRequired || !componentName.equalsIgnoreCase("Media Download Tool"));
            }
            if (isFileRegenerationRequired) {
                this.updateOSDConfigJSON();
                OSDApiFactoryProvider.getOSDUtilAPI().updateDSMasterMetaData();
            }
        }
        catch (final Exception exception) {
            // An exception from any component ends the loop early, so later components are not
            // upgraded and regeneration is skipped. It is logged at INFO level only.
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Exception while updating the OSD Component Details", exception);
        }
    }

    /**
     * Builds the checksum in the same comma-joined "32bit,64bit" form that getComponentChecksum
     * and constructChecksum split. In SAS mode the property keys carry a "dev_" or "prod_" prefix
     * chosen by the setup type. For example, "PXE-Server" on a production SAS setup reads
     * prod_PXE-Server_32bit_checksum and prod_PXE-Server_64bit_checksum.
     */
    public String getOSDComponentLatestChecksum(String component) {
        String componentChecksum = null;
        final String COMMA = ",";
        final String CHECKSUM = "_checksum";
        final String UNDERSCORE = "_";
        try {
            if (CustomerInfoUtil.isSAS()) {
                if (OSDApiFactoryProvider.getOSDUtilAPI().isDevelopmentSetup()) {
                    component = "dev_" + component;
                }
                else {
                    component = "prod_" + component;
                }
            }
            // Agent files have a single checksum with no architecture suffix; the contains test
            // still matches after the dev_/prod_ prefix has been added.
            if (component.contains("OSDAgentFiles")) {
                componentChecksum = OSDUtil.getInstance().getOSDProductProperty(component + CHECKSUM);
            }
            else {
                componentChecksum = OSDUtil.getInstance().getOSDProductProperty(component + UNDERSCORE + "32bit" + CHECKSUM);
                componentChecksum = componentChecksum + COMMA + OSDUtil.getInstance().getOSDProductProperty(component + UNDERSCORE + "64bit" + CHECKSUM);
            }
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "exception while getting component checksum", exception);
        }
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Component - {0} , Component Latest Checksum - {1}", new Object[] { component, componentChecksum });
        return componentChecksum;
    }

    /**
     * Copies the current media and SD tool versions from getComponentVersion into the conf
     * properties that updateOSDServerInfoVersions compares against. Both writes share one try
     * block, so a failure in the media write skips the tool write.
     */
    public void updateMediaAndToolVersion() {
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Updating Media and Tool version in OSD-Params");
        try {
            final OSDUtilAPI osdUtilAPI = OSDApiFactoryProvider.getOSDUtilAPI();
            osdUtilAPI.updateMediaVersionConfProperty(getComponentVersion("osdMediaVersion"));
            osdUtilAPI.updateToolVersionConfProperty(getComponentVersion("osdSDToolVersion"));
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Successfully Updated the Media and Tool version in OSD-Params");
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "exception while updating Media and Tool version in OSD-Params", exception);
        }
    }

    /**
     * Rewrites all five checksum entries from the current values. The agent's entry is looked up
     * with a null architecture, which yields the whole joined value in SAS mode or the plain
     * component_checksum property otherwise. Because getComponentChecksum returns null on error, a
     * null may be passed on to the update call.
     */
    public void updateComponentChecksum() {
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Updating OSD Components Checksum in OSD-Params");
        try {
            final String UNDERSCORE = "_";
            final OSDUtilAPI osdUtilAPI = OSDApiFactoryProvider.getOSDUtilAPI();
            osdUtilAPI.updateOSDComponentCheckSum("OSDAgentFiles", getComponentChecksum("osdagentversion", null));
            osdUtilAPI.updateOSDComponentCheckSum("OSD-RemoteOffice" + UNDERSCORE + "32bit", getComponentChecksum("osddsversion", "32bit"));
            osdUtilAPI.updateOSDComponentCheckSum("OSD-RemoteOffice" + UNDERSCORE + "64bit", getComponentChecksum("osddsversion", "64bit"));
            osdUtilAPI.updateOSDComponentCheckSum("PXE-Server" + UNDERSCORE + "32bit", getComponentChecksum("osdpxecomponentversion", "32bit"));
            osdUtilAPI.updateOSDComponentCheckSum("PXE-Server" + UNDERSCORE + "64bit", getComponentChecksum("osdpxecomponentversion", "64bit"));
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Successfully Updated the Checksum in OSD-Params");
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "exception while updating checksum in OSD-Params", exception);
        }
    }

    /**
     * Rewrites the seven CDN URL entries. The agent's URL is written under both the agent version
     * key and OSDAgentFiles, matching the grouping used by updateOSDCDNURL, and each entry costs
     * one framework lookup.
     */
    public void updateComponentCDNURL() {
        OSDComponentUpgradeUtil.logger.log(Level.INFO, "Updating OSD Components CDN-URL in OSD-Params");
        try {
            final OSDUtilAPI osdUtilAPI = OSDApiFactoryProvider.getOSDUtilAPI();
            osdUtilAPI.updateOSDComponentCDNURL("osdagentversion", getComponentCdnUrl("osdagentversion"));
            osdUtilAPI.updateOSDComponentCDNURL("OSDAgentFiles", getComponentCdnUrl("osdagentversion"));
            osdUtilAPI.updateOSDComponentCDNURL("osddsversion", getComponentCdnUrl("osddsversion"));
            osdUtilAPI.updateOSDComponentCDNURL("osdpxecomponentversion", getComponentCdnUrl("osdpxecomponentversion"));
            osdUtilAPI.updateOSDComponentCDNURL("osdpxejarversion", getComponentCdnUrl("osdpxejarversion"));
            osdUtilAPI.updateOSDComponentCDNURL("osdMediaVersion", getComponentCdnUrl("osdMediaVersion"));
            osdUtilAPI.updateOSDComponentCDNURL("osdSDToolVersion", getComponentCdnUrl("osdSDToolVersion"));
            OSDComponentUpgradeUtil.logger.log(Level.INFO, "Successfully Updated the CDN-URL in OSD-Params");
        }
        catch (final Exception exception) {
            OSDComponentUpgradeUtil.logger.log(Level.WARNING, "exception while updating CDN-URL in OSD-Params", exception);
        }
    }
}
