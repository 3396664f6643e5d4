/*
 * Listens for license changes and resets the OSD licenses when the OSD license flush API judges
 * that the event requires it. Any exception is logged as severe and swallowed, so licenseChanged
 * never throws to the code that raises the event.
 */
package com.me.osd.server.admin;

import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListener;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLicenseListenerImpl implements LicenseListener
{
    private Logger osdLogger;
    
    public OSDLicenseListenerImpl() {
        this.osdLogger = Logger.getLogger("OSDLogger");
    }
    
    public void licenseChanged(LicenseEvent licenseEvent) {
        try {
            if (OSDApiFactoryProvider.getOSDLicenseFlushAPI().isLicenseFlushingRequired(licenseEvent)) {
                OSDUtil.getInstance().resetOSDLicenses();
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in freeing OSD licenses on migration to free version :", e);
        }
    }
}
