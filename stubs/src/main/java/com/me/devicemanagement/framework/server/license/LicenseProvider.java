// Stand-in for the host server: a licence server that always refuses: no licence, zero counts, no edition that unlocks anything.
package com.me.devicemanagement.framework.server.license;

import com.me.devicemanagement.framework.server.util.HostSettings;

import java.util.Properties;

public class LicenseProvider {

    private static final LicenseProvider INSTANCE = new LicenseProvider();
    private static final LicenseAPI GENERAL_LICENSE_API = new LicenseAPI();
    private final DCLicenseAPI dcLicenseAPI = new DCLicenseAPI();
    private final OSDLicenseAPI osdLicenseAPI = new NoOSDLicense();

    /** No deployment is licensed: zero licensed machines, and the limit is always reached. */
    private static final class NoOSDLicense implements OSDLicenseAPI {
        public int getDeployedMachinesCount() {
            return 0;
        }

        public int getDeployedMachinesCount(int machineType) {
            return 0;
        }

        public String getLicensedMachineCount() {
            return "0";
        }

        public String getLicensedMachineCount(int osType) {
            return "0";
        }

        public boolean isLicenseLimitReachedOrExceeded() {
            return true;
        }

        public boolean isLicenseLimitReachedOrExceeded(int osType) {
            return true;
        }
    }

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    public static LicenseAPI getGeneralLicenseAPI() {
        return GENERAL_LICENSE_API;
    }

    public DCLicenseAPI getDCLicenseAPI() {
        return dcLicenseAPI;
    }

    public OSDLicenseAPI getOSDLicenseAPI() {
        return osdLicenseAPI;
    }

    /** No module is licensed. */
    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    public boolean isEndpointServiceEnabled() {
        return false;
    }

    public boolean isServerPropertyPresent() {
        return false;
    }

    public String getNoOfServersLicense() {
        return "0";
    }

    public String getNoOfWorkstationEndpointLicense() {
        return "0";
    }

    public String getNoOfComutersManaged() {
        return "0";
    }

    public String getPrimaryContact() {
        return "";
    }

    /**
     * Where the host raises a licence change: the listeners named by listener.license are told of
     * it. This licence never changes, so the running host never calls it.
     */
    public void licenseChanged(LicenseEvent licenseEvent) {
        for (Object listener : HostSettings.newInstances("listener.license")) {
            ((LicenseListener) listener).licenseChanged(licenseEvent);
        }
    }
}
