// Stand-in for the host server: client-data folders under the server home (<server home>/webapps/DesktopCentral/client-data/<customer id>).
package com.me.devicemanagement.framework.server.util;

import java.io.File;

public class DCMetaDataUtil {

    private static final DCMetaDataUtil INSTANCE = new DCMetaDataUtil();

    public static DCMetaDataUtil getInstance() {
        return INSTANCE;
    }

    /** The web application folder that holds the client-data folder. */
    public String getClientDataParentDir() {
        return SyMUtil.getInstallationDir() + File.separator + "webapps" + File.separator + "DesktopCentral";
    }

    public String getClientDataDir(Long customerID) {
        return getClientDataParentDir() + File.separator + "client-data" + File.separator + customerID;
    }
}
