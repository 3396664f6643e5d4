// Stand-in for the host server: the interface of the OS deployment licence counts the licence provider hands out.
package com.me.devicemanagement.framework.server.license;

public interface OSDLicenseAPI {

    int getDeployedMachinesCount();

    int getDeployedMachinesCount(int machineType);

    String getLicensedMachineCount();

    String getLicensedMachineCount(int osType);

    boolean isLicenseLimitReachedOrExceeded();

    boolean isLicenseLimitReachedOrExceeded(int osType);
}
