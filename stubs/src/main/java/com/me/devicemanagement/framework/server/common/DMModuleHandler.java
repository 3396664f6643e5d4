// Stand-in for the host server: module switches read from the host's module table (the DMModule row of the module, which the module's enable/disable writes); the setting osd.enabled (default true) when there is no row.
package com.me.devicemanagement.framework.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.HostSettings;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class DMModuleHandler {

    public static boolean isOSDEnabled() {
        try {
            DataObject moduleDO = SyMUtil.getPersistence().get("DMModule", new Criteria(Column.getColumn("DMModule", "MODULE_NAME"), "OSDeployer", QueryConstants.EQUAL));
            Object enabled = moduleDO.isEmpty() ? null : moduleDO.getFirstValue("DMModule", "IS_ENABLED");
            if (enabled != null) {
                return Boolean.parseBoolean(enabled.toString());
            }
        } catch (Exception e) {
            // No store yet: the setting decides.
        }
        return HostSettings.getBoolean("osd.enabled", true);
    }
}
