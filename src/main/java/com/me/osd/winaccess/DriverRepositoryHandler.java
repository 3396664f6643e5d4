/*
 * Binds Java calls to the OSDSyMNative native library, which is loaded once when the class is
 * initialized. Every operation is a native method, and most take a host, a share, a domain,
 * credentials and a secure-connection flag. They cover share size and free space, moving
 * directories, creating folders, checking write access, scanning driver repositories, and opening
 * and closing network connections. getInstance lazily creates one shared instance and returns it
 * on every later call.
 */
package com.me.osd.winaccess;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverRepositoryHandler {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static Logger osdNativeLogger = Logger.getLogger("OSDNativeLogger");
    private static final String LIBRARY_NAME = "OSDSyMNative";
    private static DriverRepositoryHandler driverRepositoryHandler = null;

    static {
        // If the library cannot be found, class initialization fails and none of the native
        // methods can be called.
        System.loadLibrary(LIBRARY_NAME);
        osdLogger.log(Level.INFO, "Loaded library : " + LIBRARY_NAME);
    }

    public static DriverRepositoryHandler getInstance() {
        // The instance is created on the first call and reused afterwards; there is no locking
        // around the check.
        if (driverRepositoryHandler == null) {
            driverRepositoryHandler = new DriverRepositoryHandler();
        }
        return driverRepositoryHandler;
    }

    public native int getDriversList(String driverName) throws Exception;

    public native long GetShareFolderSize(String strHostName, String strShareName, String strDomainName, String strUserName, String strPassword, boolean bUseSecureConnection);
    public native long getShareFileSize(String strHostName, String strShareName, String strDomainName, String strUserName, String strPassword, boolean bUseSecureConnection);
    public native long GetShareFolderFreeSpace(String strHostName, String strShareName, String strDomainName, String strUserName, String strPassword, boolean bUseSecureConnection) throws Exception;
    public native int MoveDirectory(String strTrgtHostName, String strTrgtShareName, String strTrgtDomainName,String strUserName, String strPassword, boolean bUseSecureConnection, String strSrcHostName,String strSrcShareName, String strSrcFileSharePath, String strTrgtFileSharePath, String strMoveDirPath,boolean clearSource);
    public native int CreateFolderOnShare(String strHostName, String strShareName, String strDomainName,String strUserName, String strPassword, boolean bUseSecureConnection, String strFolderPath);
    public native int CheckWriteAccessOnShareFolder(String strHostName, String strShareName, String strDomainName,String strUserName, String strPassword, boolean bUseSecureConnection, String strFolderPath, boolean bIsCreate);
    /**
     * The driver flags and the system-list path are passed straight to the native scan, which
     * returns the results as a list of strings.
     */
    public native ArrayList<String> ScanDriverRepository(String strHostName, String strShareName, String strDomainName,String strUserName, String strPassword, boolean bUseSecureConnection, String strFolderPath, int iDriverFlags, String strSystemListPath);
    /**
     * Opening takes full credentials, but closing is keyed by host name alone, so callers match
     * the two by host.
     */
    public native int OpenNetworkConnection(String strHostName, String strShareName, String strDomainName, String strUserName,String strPassword, boolean bUseSecureConnection);
    public native int CloseNetworkConnection(String strHostName);
}
