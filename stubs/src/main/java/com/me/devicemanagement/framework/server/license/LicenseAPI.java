// Stand-in for the host server: the general licence API of a licence server that grants nothing (no licence, no edition, no trial).
package com.me.devicemanagement.framework.server.license;

import java.time.LocalDate;
import java.util.Properties;

public class LicenseAPI {

    /** No licence is applied. */
    public String getLicenseUserType() {
        return "None";
    }

    /** No module is licensed. */
    public Properties getModuleProperties(String moduleName) {
        return null;
    }

    /** The product licence expired yesterday. */
    public String getProductExpiryDate() {
        return LocalDate.now().minusDays(1).toString();
    }

    public boolean isEndpointServiceEnabled() {
        return false;
    }

    public boolean isEnterpriseEdition() {
        return false;
    }

    public boolean isProfessionalEdition() {
        return false;
    }

    public boolean isUEMEdition() {
        return false;
    }

    public boolean isSecurityEdition() {
        return false;
    }

    public boolean isToolsAddonEdition() {
        return false;
    }

    public boolean isEvaluationLicense() {
        return false;
    }

    public boolean isFreeLicense() {
        return false;
    }

    public boolean isRegisteredLicense() {
        return false;
    }
}
