// Stand-in for the host server: the free edition allows no deployments.
package com.me.devicemanagement.framework.server.license;

public class FreeEditionHandler {

    private static final FreeEditionHandler INSTANCE = new FreeEditionHandler();

    public static FreeEditionHandler getInstance() {
        return INSTANCE;
    }

    public int getFreeEditionOSDeployments(String licenseProperty) {
        return 0;
    }
}
