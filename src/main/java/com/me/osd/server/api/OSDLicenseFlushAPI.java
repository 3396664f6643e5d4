/*
 * Lets the license layer ask whether a license event or edition change needs OSD license data
 * flushed or handled by a shortfall page.
 */
package com.me.osd.server.api;

import com.me.devicemanagement.framework.server.license.LicenseEvent;

import java.util.Map;

public interface OSDLicenseFlushAPI {
    public boolean isLicenseFlushingRequired(LicenseEvent licenseEvent);
    public boolean isEditionDowngrade(String oldEdition,String newEdition);
    public boolean isHandledByShortFallPage(String oldEdition,String newEdition);
    /**
     * Unless overridden, a reapplied license is never treated as the same one.
     */
    default boolean isSameLicenseReapplied(Map oldLicencePropertiesHash,Map newLicencePropertiesHash){
        return false;
    }
}
