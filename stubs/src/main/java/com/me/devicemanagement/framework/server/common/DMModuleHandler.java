// Stand-in for the host server: module switches read from the settings (osd.enabled, default true).
package com.me.devicemanagement.framework.server.common;

import com.me.devicemanagement.framework.server.util.HostSettings;

public class DMModuleHandler {

    public static boolean isOSDEnabled() {
        return HostSettings.getBoolean("osd.enabled", true);
    }
}
