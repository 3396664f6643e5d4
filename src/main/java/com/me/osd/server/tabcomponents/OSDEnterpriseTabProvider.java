/*
 * Supplies the enterprise tab list by filtering the inherited tab maps against the tab IDs allowed
 * for the current license. With a free, registered or evaluation license, every tab is kept.
 */
package com.me.osd.server.tabcomponents;

import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.ems.framework.server.tabcomponents.core.ServerAPIConstants.TabAttribute;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class OSDEnterpriseTabProvider extends OSDCoreTabProvider {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * This list is built after the superclass field initializers have run, so the inherited maps
     * already exist. The returned tabs follow this list's order, not tabOrder.
     */
    private final List<Map<TabAttribute, Object>> allTabList = new ArrayList<Map<TabAttribute, Object>>() {{
        add(osdHomeTabMap);
        add(osdImageTabMap);
        add(osdCustomizeTabMap);
        add(osdDeploymentTabMap);
        add(osdDriversTabMap);
        add(osdAdminTabMap);
        add(osdSupportTabMap);
    }};

    private final String[] defaultTabs = {homeTab,imageTab,customizeTab,deploymentTab,driverTab,adminTab,supportTab};

    @Override
    public List<Map<TabAttribute, Object>> getProductSpecificTabComponents() {
        List<String> finalTabIDList = getEnabledTabIDs();

        // Each map whose tabID appears in the enabled list is kept, and allTabList order is
        // preserved.
        List<Map<TabAttribute, Object>> finalTabList = allTabList.stream()
                .filter((tabAttributeObjectMap ->  finalTabIDList.contains((String)tabAttributeObjectMap.get(TabAttribute.tabID)))).collect(Collectors.toList());


        return finalTabList;
    }

    private List<String> getEnabledTabIDs(){

        // Any license other than free, registered or evaluation is rejected with an
        // IllegalStateException, which propagates out of getProductSpecificTabComponents.
        if(!LicenseProvider.getGeneralLicenseAPI().isFreeLicense() && !LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense() && !LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()){
            throw new IllegalStateException("Unexpected license");
        }

        List<String> tabList = Arrays.stream(defaultTabs).collect(Collectors.toList());

        return tabList;
    }

}
