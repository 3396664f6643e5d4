// Stand-in for the host server: the device-management licence counts of a licence server that grants nothing (all zero, nothing managed).
package com.me.devicemanagement.framework.server.license;

public class DCLicenseAPI {

    public int getManagedComputersCount() {
        return 0;
    }

    public int getManagedComputersCount(boolean workstationsOnly) {
        return 0;
    }

    public int getManagedServersCount() {
        return 0;
    }

    public int getManagedMobileDevicesCount() {
        return 0;
    }

    public int getUnifiedMCAndImgDeploymentCount() {
        return 0;
    }

    public int getUnifiedMCAndImgDeploymentCount(Object resourceIDs, Object customerID, boolean isServer) {
        return 0;
    }

    public boolean isManagedMacAddress(String macAddress, Long customerID) {
        return false;
    }
}
