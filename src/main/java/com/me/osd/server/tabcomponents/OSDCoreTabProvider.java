/*
 * Defines the seven navigation tabs of the OS deployment module as attribute maps that subclasses
 * choose from. Each tab is an EnumMap keyed by TabAttribute and filled in an instance initializer,
 * so every provider object gets its own maps. The tab ID string fields are reused as the tabID
 * values, which lets subclasses select tabs by ID. getHomePageUrl reads back the home tab's url
 * entry.
 */
package com.me.osd.server.tabcomponents;

import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;
import com.me.ems.framework.server.tabcomponents.core.TabProvider;

import java.util.EnumMap;
import java.util.Map;

public abstract class OSDCoreTabProvider implements TabProvider {

    /**
     * Each ID is stored as the tabID entry of its map, and that entry is what
     * OSDEnterpriseTabProvider filters on.
     */
    protected final String homeTab = "Home";
    protected final String imageTab = "OSDImages";
    protected final String customizeTab = "OSDCustomize";
    protected final String deploymentTab = "OSDDeployment";
    protected final String driverTab = "OSDDrivers";
    protected final String adminTab = "admin";
    protected final String supportTab = "Support";

    /**
     * Double-brace initialization creates an anonymous EnumMap subclass whose initializer block
     * puts the entries when the provider is constructed.
     */
    protected final Map<TabAttribute, Object> osdHomeTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, homeTab);
            put(TabAttribute.displayName, "dc.tab.home");
            put(TabAttribute.canBeReordered, false);
            // tabOrder values are strings: home "10", images "20", deployment "30", drivers "40",
            // admin "50", support "60" and customize "70", so the declaration order differs from
            // tabOrder.
            put(TabAttribute.tabOrder, "10");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/osd/home");
            // Home, images and customize require OSD_Imaging_Read, while deployment and drivers
            // require OSD_Deployment_Read.
            put(TabAttribute.roles, "OSD_Imaging_Read");
            put(TabAttribute.iconURL, "");
        }
    };

    protected final Map<TabAttribute, Object> osdImageTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, imageTab);
            put(TabAttribute.displayName, "osd.common.CREATE");
            put(TabAttribute.canBeReordered, false);
            put(TabAttribute.tabOrder, "20");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/osd/images/list/image-list");
            put(TabAttribute.roles, "OSD_Imaging_Read");
            put(TabAttribute.iconURL, "");
        }
    };

    protected final Map<TabAttribute, Object> osdCustomizeTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, customizeTab);
            put(TabAttribute.displayName, "osd.common.CUSTOMIZE");
            put(TabAttribute.canBeReordered, false);
            // Customize is declared third but has the highest order value, "70", which places it
            // after support by tabOrder.
            put(TabAttribute.tabOrder, "70");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/osd/customize-deployment");
            put(TabAttribute.roles, "OSD_Imaging_Read");
            put(TabAttribute.iconURL, "");
            // Only this tab sets isNewTab; the other six maps have no entry for that key.
            put(TabAttribute.isNewTab, Boolean.FALSE);
        }
    };

    protected final Map<TabAttribute, Object> osdDeploymentTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, deploymentTab);
            put(TabAttribute.displayName, "osd.common.DEPLOY");
            put(TabAttribute.canBeReordered, false);
            put(TabAttribute.tabOrder, "30");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/osd/deploy-image");
            put(TabAttribute.roles, "OSD_Deployment_Read");
            put(TabAttribute.iconURL, "");
        }
    };

    protected final Map<TabAttribute, Object> osdDriversTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, driverTab);
            put(TabAttribute.displayName, "osd.common.DRIVERS");
            put(TabAttribute.canBeReordered, false);
            put(TabAttribute.tabOrder, "40");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/osd/drivers/driver-repository/discovered-drivers");
            put(TabAttribute.roles, "OSD_Deployment_Read");
            put(TabAttribute.iconURL, "");
        }
    };

    protected final Map<TabAttribute, Object> osdAdminTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, adminTab);
            put(TabAttribute.displayName, "dc.admin.common.ADMIN");
            put(TabAttribute.canBeReordered, false);
            put(TabAttribute.tabOrder, "50");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/admin");
            // Admin is the only tab gated by Settings_Write rather than an OSD role.
            put(TabAttribute.roles, "Settings_Write");
            put(TabAttribute.iconURL, "");
        }
    };

    protected final Map<TabAttribute, Object> osdSupportTabMap = new EnumMap<TabAttribute, Object>(TabAttribute.class) {
        {
            put(TabAttribute.tabID, supportTab);
            put(TabAttribute.displayName, "dc.common.SUPPORT");
            put(TabAttribute.canBeReordered, false);
            put(TabAttribute.tabOrder, "60");
            put(TabAttribute.toolTip, "");
            put(TabAttribute.url, "/webclient#/uems/support");
            // Support carries an empty roles string, unlike every other tab.
            put(TabAttribute.roles, "");
            put(TabAttribute.iconURL, "");
        }
    };

    public String getHomePageUrl() {
        // The cast holds because the initializer above always stores a String under url.
        return (String) osdHomeTabMap.get(TabAttribute.url);
    }

}
