// Stand-in for the host server: the event the host hands to licence listeners on a licence change (the stand-in licence never changes).
package com.me.devicemanagement.framework.server.license;

import java.util.Map;

public class LicenseEvent {

    /** Details of the change: "oldLicenseDetails" and "newLicenseDetails" properties. */
    public Map oldLicenseDetails;
    private final License oldLicenseObject;
    private final License newLicenseObject;
    private final boolean amsRenewal;

    public LicenseEvent(License oldLicenseObject, License newLicenseObject, boolean amsRenewal, Map oldLicenseDetails) {
        this.oldLicenseObject = oldLicenseObject;
        this.newLicenseObject = newLicenseObject;
        this.amsRenewal = amsRenewal;
        this.oldLicenseDetails = oldLicenseDetails;
    }

    public boolean getAMSRenewal() {
        return amsRenewal;
    }

    public License getOldLicenseObject() {
        return oldLicenseObject;
    }

    public License getNewLicenseObject() {
        return newLicenseObject;
    }
}
