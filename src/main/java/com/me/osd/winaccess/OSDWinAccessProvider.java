/*
 * Extends the framework's WinAccessProvider with native Windows operations used for OS deployment.
 * These cover reachability checks, agent copy, install and validation, remote process and file
 * removal, PE tool and media handling, share creation, and domain and drive lookups. The Java
 * methods here wrap natives: isComputerReachable logs and rethrows, and the addNEChildren
 * overloads choose the domain controller and credentials before calling the native enumeration.
 * The native library is loaded during class initialization, and getInstance returns one lazily
 * created shared instance.
 */
package com.me.osd.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.winaccess.DomainInfo;
import com.me.devicemanagement.framework.winaccess.WinAccessProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDWinAccessProvider extends WinAccessProvider {

    /**
     * Named share-access outcomes, ranging from -1 for unknown to 2 for a missing file.
     */
    public static final int SHARE_UNKNOWN=-1;
    public static final int SHARE_ACCESS_DENIED=0;
    public static final int SHARE_FULL_CONTROL=1;
    public static final int SHARE_FILE_NOTEXIST=2;
    private static final String LIBRARY_NAME = "OSDSyMNative";
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static Logger osdNativeLogger = Logger.getLogger("OSDNativeLogger");
    private static OSDWinAccessProvider osdWinAccessProvider = null;

    static {
        // This is the same library that DriverRepositoryHandler loads; within one class loader,
        // loading an already loaded library again has no further effect.
        System.loadLibrary(LIBRARY_NAME);
        osdLogger.log(Level.INFO, "Loaded library : " + LIBRARY_NAME);
    }

    public static OSDWinAccessProvider getInstance() {
        if (osdWinAccessProvider == null) {
            osdWinAccessProvider = new OSDWinAccessProvider();
        }
        return osdWinAccessProvider;

    }

    /**
     * Builds a new list holding only the elements whose name is not the empty string; the input
     * list is left unchanged. Every element is cast to OSDNetworkElementProvider, so an element of
     * another type throws ClassCastException, and a null name throws NullPointerException.
     */
    private static List removeEmptyDomainName(List lisObject) throws SyMException {
        int size = lisObject.size();
        List retList = new ArrayList();
        for (int index = 0; index < size; index++) {
            OSDNetworkElementProvider nep = (OSDNetworkElementProvider) lisObject.get(index);
            String nameSpaceName = nep.name;
            if (!nameSpaceName.equals("")) {
                retList.add(nep);
            }
        }
        return retList;
    }

    public boolean isComputerReachable(String resourceName, String domainName, String domainCredentialUserName, String domainCredentialPassword) throws Exception {
        osdLogger.log(Level.INFO, "isComputerReachable called for Computer : " + resourceName + " in Domain : " + domainName);
        try {
            // The private native call does the actual check; this wrapper only adds logging and
            // rethrows the same exception.
            return isComputerReachableNativeCall(resourceName, domainName, domainCredentialUserName, domainCredentialPassword);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception while checking if computer is reachable : ", e);
            throw e;
        }
    }

    public List addNEChildren(String strNetBIOSName, String objName, String objPath, int objType) throws SyMException {
        osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Entered the fn.");
        osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Domain Name : " + strNetBIOSName);
        osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Object Name : " + objName);

        DomainInfo domainObj;

        // objType 1: domain, 2: workgroup
        if ((objType == 1)
                && (strNetBIOSName == null || strNetBIOSName == "" || strNetBIOSName.length() == 0)) {
            // With no NetBIOS name, the domain is enumerated with no controller and no
            // credentials, and entries with empty names are then filtered out.
            List nwChildren = addNEChildren(null, null, null, objName, objPath, objType, false);
            osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Leaving the fn.");
            return removeEmptyDomainName(nwChildren);
        } else if (objType == 2) {
            osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Leaving the fn.");
            // Workgroups are enumerated without credentials, and no name filtering is applied.
            return addNEChildren(null, null, null, objName, objPath, objType, false);
        } else {
            // This branch handles a domain that has a NetBIOS name, and also any object type other
            // than 1 or 2.
            domainObj = new DomainInfo(strNetBIOSName);
            try {
                // A false validation result only skips the log line; enumeration still goes ahead
                // using what DomainInfo holds.
                if (domainObj.validateDomainInfoObject()) {
                    osdLogger.log(Level.INFO, "Given domain credentials are valid.");
                }
            } catch (Exception ex) {
                // A validation failure is wrapped as SyMException with code 1001 before any
                // enumeration starts.
                throw new SyMException(1001, ex);
            }
            osdLogger.log(Level.INFO, "OSDWinAccessProvider::addNEChildren -> Leaving the fn.");
            // The user name is qualified with the NetBIOS name; for example, "CORP" and "admin"
            // become "CORP\admin", and the domain controller comes from DomainInfo.
            return addNEChildren(domainObj.strDCName, strNetBIOSName + "\\" + domainObj.strUserName, domainObj.strPassword, objName, objPath, objType, false);

        }
    }

    public List addNEChildren(String userName, String password, String objName, String objPath, int objType) throws SyMException {
        // This overload passes caller-supplied credentials with no domain controller, whatever the
        // object type.
        return addNEChildren(null, userName, password, objName, objPath, objType, false);
    }

    private native boolean isComputerReachableNativeCall(String resourceName, String domainName, String domainCredentialUserName, String domainCredentialPassword) throws Exception;
    public native long generateMST(String strComputerName, String strServerName, String strAgentPath, Properties propSettings, ArrayList listOfFilesToBeCopied) throws SyMException;
    public native int installAgent(boolean ncident, boolean silent, int port, String strServerName, String strDomain, String username, String password, String strAgetPath, String strServiceName, String proxyHost, String proxyUser, String proxyPassword, int proxyPort, String strLogPath, String netBIOSName, String strAgtHashedPwd, int installationFlag, long timeout ) throws SyMException;
    public native int ValidateAgent(boolean silent, boolean ncident, int port, String strServerName, String strDomain, String username, String password, String strAgetPath, String strServiceName, int installationFlag, String proxyHost, String proxyUser, int proxyPort, long timeout, String strLogPath, String netBIOSName) throws SyMException;
    
    /**
     * This method returns nothing, so failure can surface only as a thrown SyMException.
     */
    public native void validateAndInstallAgent(boolean force, String ip, String domainName, String userName, String password,String dcName,String computerName,int port,String proxyHost,String proxyUser,int proxyPort,long timeout,String logPath,String hashedPwd) throws SyMException;
    public native int CopyAgentInstallFiles(boolean silent, int port, String strServerName, String strDomain, String username, String password, String strAgetPath, String strServiceName, String strLogPath, String netBIOSName, String strAgtHashedPwd) throws SyMException;
    public native int InstallOrUninstallOSDAgent(boolean bInstallService, boolean bSilentInstall, String strDomain, String username, String password, String strAgetPath, String strServiceName, String strLogPath, int installationFlag) throws SyMException;
    public native int TerminateRemoteProcess(boolean bWaitForFinish, String strComputerName, String strProcDomain, String strProcUser, String strProcPassword, String strCmdToProcess) throws SyMException;
    /**
     * This is the native enumeration behind both public overloads, and both of them always pass
     * false for isMarked.
     */
    public native List addNEChildren(String domainController, String userName, String password, String objName, String objPath, int objType, boolean isMarked) throws SyMException;
    public native int nativeIsShareAccessible(String strHostName, String strShareName, String strUserName, String strPassword, boolean bUseSecureConnection, boolean bReUseExistingConnection) throws SyMException;
    public native int DeleteFileFromRemote(boolean bWaitForFinish, String strComputerName, String strProcDomain, String strProcUser,String strProcPassword, String strCmdToProcess) throws SyMException;
    public native int DeleteFolderFromRemote(boolean bWaitForFinish, String strComputerName, String strProcDomain, String strProcUser,String strProcPassword, String strCmdToProcess) throws SyMException;
    public native boolean copyReport(String computerName, String uniqueID, String username, String password, String reportFilePath) throws SyMException;
    public native ArrayList<String> getDiskDrive() throws Exception;
    public native boolean checkDiskDrive(String drive) throws Exception;
    public native String getPETools() throws Exception;
    public native ArrayList<String> getDriverList(String strDriversSourcePath) throws Exception;
    public native String createPEMedia(String strPEContentLoc, String strISOPath, int bootloaderType, String wimBinCacheFolder) throws Exception;
    public native String modifyPEMedia(String srcPETools, String destDir, String pathToAdd, String startupPath, String commands, String utilitiesFolderName, int bootOrderToBoot, String language) throws Exception;
    public native boolean copyPEMedia(String strISOPath, String strComputerName, int bootloaderType, boolean silent, String wimBinCacheFolder, int mediaRespourcebootMenuTimeout, int imagePort) throws SyMException;
    public native boolean deletePEMedia(String folderPath);
    /**
     * The file names are passed as an array, and the result comes back as a list of strings; the
     * encrypted flag goes along with the credential string.
     */
    public native ArrayList<String> isFilesExisting(String computerName, String computerIP, String UId, String crypString, boolean isEncrypted, String[] filesList);
    public native int getOSValue() throws SyMException;
    public native String downloadPEtool(String peToolsList) throws SyMException;
    public native String installPEtool(String peToolsInstallPath, String peToolsList, boolean silent, boolean isPEToolsSet, boolean isintegrate) throws Exception;
    public native String getDownloadStatus(String installpath, long peid, boolean silent, boolean isintegrate) throws SyMException;
    public native String getSystemErrorMsg(long errorId) throws SyMException;
    public native String getPEInstallPath() throws SyMException;
    public native String getOSDrive() throws SyMException;
    public native boolean unMountPEMedia(String strMediaTitle, String pathHint) throws SyMException;
    public native int nativeCreateNetworkShare(String strHostName, String strShareName, String strPathToShare, String strDomainName, boolean bUseSecureConnection, String strUserName, String strPassword) throws SyMException;
    public native ArrayList<String> getLocalDriveList() throws SyMException;
    public native Hashtable<String,String> getMachineDomainDetails(String machineName) throws SyMException;
    public native Hashtable<String,String> getDomainControllerDetails(String domainName) throws SyMException;
    /**
     * The wait flag is an int here, while the remote-process methods take a boolean.
     */
    public native int createProcess(String cmdToProcess, int bWaitForFinish) throws SyMException;
}
