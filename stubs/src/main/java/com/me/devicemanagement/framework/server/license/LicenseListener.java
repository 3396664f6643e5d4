// Stand-in for the host server: the listener interface the host calls when the licence changes.
package com.me.devicemanagement.framework.server.license;

public interface LicenseListener {

    void licenseChanged(LicenseEvent licenseEvent);
}
