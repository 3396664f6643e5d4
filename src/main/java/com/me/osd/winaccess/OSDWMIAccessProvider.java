package com.me.osd.winaccess;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * JNI bridge for WMI reads on remote Windows computers, in the same native library as
 * OSDWinAccessProvider.
 */
public class OSDWMIAccessProvider {

    private static final String LIBRARY_NAME = "OSDSyMNative";
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static OSDWMIAccessProvider osdWMIAccessProvider = null;

    static {
        // Runs once on class loading, before any call. A missing library fails the load with
        // UnsatisfiedLinkError, and loading the same library again in the same class loader is
        // ignored.
        System.loadLibrary(LIBRARY_NAME);
        osdLogger.log(Level.INFO, "Loaded library : " + LIBRARY_NAME);
    }

    /**
     * Lazy singleton created without locking, like OSDWinAccessProvider.
     */
    public static OSDWMIAccessProvider getInstance() {
        if (osdWMIAccessProvider == null) {
            osdWMIAccessProvider = new OSDWMIAccessProvider();
        }
        return osdWMIAccessProvider;
    }

    /**
     * Reads Win32_OperatingSystem on the computer (name or IP) with the given credentials and
     * returns its properties, "WindowsDirectory" among them (for example "C:\Windows"). For an AD
     * domain the user is a domain user; otherwise a local user of that computer. The failure is
     * logged and rethrown.
     */
    public Hashtable getWindowsDirectory(boolean isADDomain, String resourceNameOrIP, String domainName, String userName, String password) throws Exception {
        osdLogger.log(Level.INFO, "getWindowsDirectory called for Computer : " + resourceNameOrIP + " in Domain : " + domainName);
        try {
            return getWindowsDirectoryNativeCall(isADDomain, resourceNameOrIP, domainName, userName, password);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception while getting Windows directory : ", e);
            // Rethrown unchanged after logging, so the caller sees the native failure.
            throw e;
        }
    }

    /**
     * Implemented in the native library loaded above, and returns a raw Hashtable of property
     * names to values.
     */
    private native Hashtable getWindowsDirectoryNativeCall(boolean isADDomain, String resourceNameOrIP, String domainName, String userName, String password) throws Exception;
}
