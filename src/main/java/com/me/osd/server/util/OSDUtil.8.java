package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.io.File;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    // to get the server info JSON for selected remote office
    public JSONObject getServerInfoJSON(final Long remoteOfficeID) throws Exception {

        JSONObject serverInfoJSON = new JSONObject();

        try {
            // A null ID falls to the local branch, just like LOCAL_OFFICE.
            if (remoteOfficeID != null && !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                DataObject serverInfoDO = DCOSDUtil.getInstance().getDSServerDetailsDO(remoteOfficeID);
                Row dsRow = serverInfoDO.getFirstRow("DisServerDetails");

                String[] dsIpAddresses = dsRow.get("DS_IPADDRESS").toString().split(",");
                serverInfoJSON.put("SERVER_IP", dsIpAddresses[0]);
                serverInfoJSON.put("ALTERNATE_IP", new JSONArray(Arrays.asList(dsIpAddresses)));
                serverInfoJSON.put("FQDN", dsRow.get("DS_DNS_NAME"));
                serverInfoJSON.put("SERVER_NAME", DCOSDUtil.getInstance().getResourceDO((Long) dsRow.get("RESOURCE_ID")).getFirstValue("Resource", "NAME"));
                // Ports are stored as text or numbers and parsed here. A non-numeric value throws
                // NumberFormatException, which is not caught below.
                serverInfoJSON.put("PORT", Integer.parseInt(dsRow.get("DS_PORT").toString()));
                serverInfoJSON.put("SECURE_PORT", Integer.parseInt(dsRow.get("DS_HTTPS_PORT").toString()));
            } else {
                DataObject serverInfoDO = SyMUtil.getPersistence().get("OSDServerInfo", (Criteria) null);
                serverInfoJSON.put("SERVER_IP", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
                // The local server has a single secondary address, so ALTERNATE_IP is a
                // one-element array here.
                serverInfoJSON.put("ALTERNATE_IP", new JSONArray().put(serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_SEC_IPADDR")));
                serverInfoJSON.put("FQDN", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_FQDN"));
                serverInfoJSON.put("SERVER_NAME", serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_NAME"));
                serverInfoJSON.put("PORT", Integer.parseInt(serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_PORT").toString()));
                serverInfoJSON.put("SECURE_PORT", Integer.parseInt(serverInfoDO.getFirstValue("OSDServerInfo", "HTTPS_PORT").toString()));
            }

            return serverInfoJSON;

        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getting server info details...", e);
            throw e;
        }
    }

    public Boolean checkDriverVendorDir(String path) throws Exception {
        return whiteListPath(new File(path), getInstance().getCanonicalServerInstallation() + File.separator + "osdDriverVendor");
    }

    public Boolean checkClientDir(String path) throws Exception {
        return whiteListPath(new File(path), getInstance().getCanonicalClientDataDir());
    }

    public Boolean checkMediaDir(String path) throws Exception {
        return  whiteListPath(new File(path), getInstance().getCanonicalServerInstallation() + File.separator + "osdPEMedia");
    }

    public Boolean serverInstallationPath(File path) throws Exception {
        // In SAS mode the allowed root is the parent of the installation directory, which widens
        // the whitelist one level up.
        String serverPath = (CustomerInfoUtil.isSAS()) ? new File(getInstance().getCanonicalServerInstallation()).getParent() : getInstance().getCanonicalServerInstallation();
        return whiteListPath(path, serverPath);
    }

    public String getCanonicalServerInstallation() throws Exception {
        return new File(SyMUtil.getInstallationDir()).getCanonicalPath();
    }

    public String getCanonicalClientDataDir() throws Exception {
        return new File(OSDImagingUtil.getInstance().getOSDClientDataDir()).getCanonicalPath();
    }

    public Boolean whiteListPath(File fileToCheck, String whiteListDirectory) throws Exception {
        try {
            // A single trailing backslash is stripped before canonicalising, so "C:\app\" and
            // "C:\app" are compared as the same whitelist root.
            whiteListDirectory = (whiteListDirectory.endsWith("\\")) ? whiteListDirectory.substring(0, whiteListDirectory.length()-1) : whiteListDirectory;
            whiteListDirectory = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(whiteListDirectory);
            String fileToCheckPath = fileToCheck.getCanonicalPath();
            // the path must be the directory itself or lie below it, not merely share its prefix
            String whiteListPrefix = whiteListDirectory.endsWith(File.separator) ? whiteListDirectory : whiteListDirectory + File.separator;
            // A path passes only if it equals the root or starts with the root plus a separator.
            // With root /opt/app, /opt/app/x passes, while /opt/app2/x is rejected even though it
            // shares the prefix.
            if (!fileToCheckPath.equals(whiteListDirectory) && !fileToCheckPath.startsWith(whiteListPrefix)) {
                osdLogger.log(Level.SEVERE, "Exception in checkCanonicalPath path : " + fileToCheckPath + ", Whitelist path : " + whiteListDirectory);
                // A rejected path never returns false. The method either returns true or throws,
                // so callers must handle the exception.
                throw new Exception("Exception validating directory");
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in whiteListPath:", e);
            throw e;
        }
        return true;
    }

    public void writeStringToFile(String filePath, String content) throws Exception {
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // getBytes() without a charset uses the platform default encoding.
            fileAccessAPI.writeFile(filePath, content.getBytes());
        } catch (Exception exception) {
            osdLogger.log(Level.WARNING, "Exception in writing content to file : " + filePath, exception);
            throw exception;
        }
    }

    // To get the file under a particular folder
    // Need to do recursion to get the path of file if it is placed inside the folder
    public String getFileInFolder(String fileName, String path) throws Exception {

        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        List fileList = fileAccessAPI.getAllFilesList(path, null, null);

        // The search is depth-first. The first file found whose name matches, ignoring case, wins,
        // and null means no match at any depth.
        for (Object fileObj : fileList) {
            String filePath = fileObj.toString();
            if (fileAccessAPI.isDirectory(filePath)) {
                String file = getFileInFolder(fileName, filePath);
                if (file != null) {
                    return file;
                }
            } else if (fileAccessAPI.getFileName(filePath).equalsIgnoreCase(fileName)) {
                return filePath;
            }
        }
        return null;
    }

    public Long getFolderSize(final String directory, final List<String> fileNames) {
        long length = 0;
        try {
            List<String> filesListWithPath = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directory, null, null);
            for (String fileNameWithPath : filesListWithPath) {
                // A null or empty name list counts every file. Otherwise names must match exactly,
                // case included, because List.contains is used.
                if (fileNames != null && !fileNames.isEmpty()) {
                    String fileName = ApiFactoryProvider.getFileAccessAPI().getFileName(fileNameWithPath);
                    if (fileNames.contains(fileName)) {
                        length += ApiFactoryProvider.getFileAccessAPI().getFileSize(fileNameWithPath);
                    }
                } else {
                    length += ApiFactoryProvider.getFileAccessAPI().getFileSize(fileNameWithPath);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting folder size...", e);
        }
        return length;
    }

    public Boolean getWSAuthMessageStatus() {
        try {
            osdLogger.log(Level.INFO, "Scheduler created");
            Criteria expiredMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{-2, -6, 8, -5, 6}, 8);
            expiredMedia = expiredMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), "10.1.2138.WS", 0));
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(expiredMedia);
            // True when at least one media row matches both the status list and the version
            // string. A null or empty result gives false.
            return mediaDO != null && !mediaDO.isEmpty() ? true : false;
        }
        catch (DataAccessException e) {
            // A lookup failure reads as false, the same as no matching media.
            osdLogger.log(Level.WARNING, "Exception in getting WS AuthMessageStatus");
            return false;
        }
    }

    public DataObject getOSDServerInfoDO() throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDServerInfo", (Criteria) null);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in Settings DO " + ex);
            throw ex;
        }
    }

    public boolean isInstallationThroughJSONEnabled() {
        String enableOSDJSONInstallation = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDJSONInstallation");
        // A missing property means false. Only "true", in any case, enables the feature.
        return enableOSDJSONInstallation == null ? false : Boolean.parseBoolean(enableOSDJSONInstallation);
    }

    public boolean isNSCommunicationEnabled() {
        String enableOSDNSCommunication = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDNSCommunication");
        return enableOSDNSCommunication == null ? false : Boolean.parseBoolean(enableOSDNSCommunication);
    }

    public boolean isDSMediaCreationEnabled() {
        String enableOSDDSMediaCreation = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDDSMediaCreation");
        return enableOSDDSMediaCreation == null ? false : Boolean.parseBoolean(enableOSDDSMediaCreation);
    }

    public boolean isProfileBackupEnabled() {
        String isProfileBackupEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableProfileBackup");
        return isProfileBackupEnabled == null ? false : Boolean.parseBoolean(isProfileBackupEnabled);
    }

    public boolean isStandaloneDeploymentEnabled() {
        String isStandaloneDeploymentEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enabledStandaloneDeployment");
        return isStandaloneDeploymentEnabled == null ? false : Boolean.parseBoolean(isStandaloneDeploymentEnabled);
    }

    public boolean isMulticastEnabled() {
        String isMulticastEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableMulticastDeployment");
        return isMulticastEnabled == null ? false : Boolean.parseBoolean(isMulticastEnabled);
    }

    public boolean isWOLEnabled() {
        String isWOLEnabled = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableWakeOnLan");
        return isWOLEnabled == null ? false : Boolean.parseBoolean(isWOLEnabled);
    }

    public boolean isSingleDriverRepositoryEnabled() {
        final String enableOSDSingleDriverRepository = ProductUrlLoader.getInstance().getGeneralProperites().getProperty("enableOSDSingleDriverRepository");
        // No null check is needed here because Boolean.parseBoolean(null) is false.
        return Boolean.parseBoolean(enableOSDSingleDriverRepository);
    }

    public void invokeEventTimeoutScheduler(List<Long> ids, int action) {
        try {
            osdLogger.log(Level.INFO, "Scheduler created");
            Long currentTime = System.currentTimeMillis();
            HashMap taskInfoMap = new HashMap();
            // The action and creation time are part of the task name, so repeated calls yield
            // distinct task names unless they share the same millisecond.
            taskInfoMap.put("taskName", "OSDEventTimeoutTask_" + action + "_" + currentTime);
            // The delay depends on the action. Action 8 uses the lockout period and action 11 uses
            // the sync frequency, both in minutes. For example, 30 minutes adds 1,800,000 ms.
            if (action == 8) {
                int lockoutPeriod = OSDPasscodePolicyUtil.getInstance().getPasscodeLockoutPeriod();
                taskInfoMap.put("schedulerTime", currentTime + (lockoutPeriod * 60L * 1000L));
                }
            else if (action == 11) {
                    Long sgsStatusSyncFrequency = OSDApiFactoryProvider.getOSDUtilAPI().getSGSStatusSyncFrequency();
                    taskInfoMap.put("schedulerTime", currentTime + (sgsStatusSyncFrequency*60 * 1000L));
                    }
            else {
                    // Any other action fires after a fixed 900,000 ms, which is 15 minutes.
                    taskInfoMap.put("schedulerTime", currentTime + 900000L);
                 }
            Properties taskProp = new Properties();
            JSONObject taskIDJSON = new JSONObject();
            taskIDJSON.put("id", ids);
            taskProp.setProperty("task", taskIDJSON.toString());
            taskProp.setProperty("action", String.valueOf(action));
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronousWithDelay("com.me.osd.server.scheduler.OSDEventTimeoutTask", taskInfoMap, taskProp);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in invokeEventTimeoutScheduler {0}", e);
        }
    }

    public void closeDataSet(DataSet dataSet) throws SQLException {
        if (dataSet != null) {
            dataSet.close();
        }
    }

    public void setCustomerIdInLocalThread(String customerIDStr) throws Exception {
        try {
            // Outside MSP mode this does nothing, and the ID is neither checked nor stored.
            if (CustomerInfoUtil.getInstance().isMSP()) {
                if (customerIDStr == null || customerIDStr.trim().isEmpty()) {
                    osdLogger.log(Level.WARNING, "Exception caught while Setting CustomerId in LocalThread...");
                    throw new Exception("Exception caught while Setting CustomerId in LocalThread...");
                }
                CustomerInfoThreadLocal.setIsClientCall("true");
                CustomerInfoThreadLocal.setSkipCustomerFilter("false");
                // The value "all", in any case, marks the call as a summary page. The literal
                // "all" is still stored as the customer ID.
                String isSummaryPage = (customerIDStr.equalsIgnoreCase("all")) ? "true" : "false";
                CustomerInfoThreadLocal.setSummaryPage(isSummaryPage);
                CustomerInfoThreadLocal.setCustomerId(customerIDStr);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while Setting CustomerId in LocalThread...{0}", e);
            throw e;
        }
    }

    public void closeConnection(Connection conn) throws SQLException {
        if (conn != null) {
            conn.close();
        }
    }

    public HashSet<Long> getManagedMachinesSet(Integer[] liveStatuses) {

        SelectQuery selectDeployedOrRetiredMachines = new SelectQueryImpl(Table.getTable("DeployedMachines"));
        Criteria deployedOrRetiredCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), Arrays.stream(liveStatuses).toArray(), 8);

        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMachines", "MACHINE_ID"));
        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"));
        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"));
        selectDeployedOrRetiredMachines.addSelectColumn(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"));
        selectDeployedOrRetiredMachines.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 2));
        selectDeployedOrRetiredMachines.setCriteria(deployedOrRetiredCrit);

        HashSet<Long> managedMachineIDList = new HashSet<Long>();
        try {
            DataObject managedMachinesDO = SyMUtil.getPersistence().get(selectDeployedOrRetiredMachines);
            ArrayList<Long> managedMacIDs = new ArrayList<Long>();

            // This is the first pass, which keeps only MAC IDs whose address the license reports
            // as managed for the current customer.
            Iterator iterator = managedMachinesDO.getRows("DeployedMACAddresses");
            while (iterator.hasNext()) {
                Row deployedMACAddress = (Row) iterator.next();
                String macAddress = deployedMACAddress.get("MAC_ADDRESS").toString();
                if (LicenseProvider.getInstance().getDCLicenseAPI().isManagedMacAddress(macAddress, CustomerInfoUtil.getInstance().getCustomerId())) {
                    managedMacIDs.add(Long.valueOf(deployedMACAddress.get("MAC_ADDRESS_ID").toString()));
                }
            }

            // This is the second pass, which returns machines whose MAC_ADDRESS_ID was kept above.
            // Each machine ID appears once because a set is used.
            Criteria managedMachinesCrit = new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), managedMacIDs.toArray(), 8);
            iterator = managedMachinesDO.getRows("DeployedMachines", managedMachinesCrit);
            while (iterator.hasNext()) {
                Row deployedMachinesRow = (Row) iterator.next();
                Long machineID = Long.valueOf(deployedMachinesRow.get("MACHINE_ID").toString());
                managedMachineIDList.add(machineID);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "exception while getManagedMachinesList", e);
        }
        return managedMachineIDList;
    }

    public String generateRandomCode(String allowedCharacters, int codeLength) {
        final StringBuilder codeBuilder = new StringBuilder();
        SecureRandom randomGenerator = new SecureRandom();
        // The first codeLength / 2 characters (integer division) are appended from
        // allowedCharacters. The rest are digits inserted at random positions. For length 8, that
        // is 4 chars then 4 digits; for length 7, 3 chars then 4 digits.
        while (codeBuilder.length() < codeLength) {
            int index;
            // A codeLength of 1 makes this true at length 0, and nextInt(0) then throws
            // IllegalArgumentException. A codeLength of 0 or less returns an empty string.
            if (codeBuilder.length() >= codeLength / 2) {
                // This replaces the parameter, so every character from here on is a digit
                // regardless of the caller's set.
                allowedCharacters = "1234567890";
                index = (int) (randomGenerator.nextFloat() * allowedCharacters.length());
                // The bound is the current length, so a digit can go anywhere before the last
                // character but never after it.
                int randomPosition = new SecureRandom().nextInt(codeBuilder.length());
                codeBuilder.insert(randomPosition, allowedCharacters.charAt(index));
            } else {
                index = (int) (randomGenerator.nextFloat() * allowedCharacters.length());
                codeBuilder.append(allowedCharacters.charAt(index));
            }
        }

        return codeBuilder.toString();
    }

    public String getClientDataDir(Long customerID) throws Exception {
        try {
            // A null ID is turned into a NullPointerException so that it is logged with the
            // message below before being rethrown.
            if(customerID == null) {
                throw new NullPointerException();
            }
            return DCMetaDataUtil.getInstance().getClientDataDir(customerID);
        }
        catch(Exception e) {
            osdLogger.log(Level.SEVERE, "There are no customers to create client folder", e);
            throw e;
        }
    }

    public String checkAndGetSecureCommDetailsJSONPath(Long customerID) throws Exception{
        try {
            // This path must stay identical to the one built by getSecureCommDetailsJSONPath.
            String secureCommJSONPath = getInstance().getClientDataDir(customerID) +
                    File.separator + "server-certificates" + File.separator + "SecureCommDetails.json";
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // The JSON is created only when absent. An existing file is returned as is, even if
            // stale.
            if(!fileAccessAPI.isFileExists(secureCommJSONPath)) {
                SecurityUtil.createSecureCommJson(customerID);
            }
            return secureCommJSONPath;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while creating certificate JSON", e);
            throw e;
        }
    }

    public String getSecureCommDetailsJSONPath(Long customerID) throws Exception{
        return getInstance().getClientDataDir(customerID) + File.separator + "server-certificates"
                + File.separator + "SecureCommDetails.json";
    }

    public Long getSecureCommDetailsJSONLastModTime(Long customerID) throws Exception {
        try {
            return ApiFactoryProvider.getCertificateManagerAPI().getSecureCommDetailsJsonModifiedTime(customerID);
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while getting SecureCommDetailsJSON last modified time", e);
            throw e;
        }
    }
    
    public void updateCommunicationMETrack(boolean isOSD, int moduleID, int internalErrorCode, long osdResourceID, long branchOfficeID, long customerID) throws Exception {
    	osdLogger.log(Level.INFO, "Communication ME Track - isOSD : {0}, Module ID : {1}, Error Code : {2}, OSDResource ID : {3}, Branch Office ID : {4}, Customer ID : {5}", new Object[] { isOSD, moduleID, internalErrorCode, osdResourceID, branchOfficeID, customerID });
    	// Non-OSD callers always get an exception. For OSD, an unknown module ID or a listener
    	// failure is only logged.
    	if (isOSD) {
			try {
				String exe = OSDAgentConstants.EXES.getOrDefault(moduleID, null);
				if (exe == null) {
					throw new Exception("OSD - Invalid Module ID");
				}
				// The resource argument is always passed as 0, so osdResourceID, branchOfficeID
				// and customerID only reach the log.
				OSDMETrackUtil.getInstance().invokeCommunicationMETrackListener(exe, 0L, internalErrorCode);
			} catch (Exception e) {
				osdLogger.log(Level.WARNING, "Exception occured while updating Communication METrack", e);
			}
		} else {
			throw new Exception("This method does not handle SSL errors unrelated to OSD");
		}
    }
    
    public void updateTCEnabledOrEnforcedStatus() {
        try {
            osdLogger.log(Level.INFO, "Going to enable TC Message banner");
            // This only sets the banner flag to true. Nothing in this method clears it.
            updateOSDParameter("isShowTCMsgBanner", "true");
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while updating TC status", e);
        }
    }
    
    /**
     * Returns false both when trusted communication is off and when reading its status fails.
     */
    public Boolean getSCValue() {
        boolean tcStatus = false;
        try {
            tcStatus = SecurityUtil.getTrustedCommunicationStatus();
            osdLogger.log(Level.INFO, "SC Value : {0}", tcStatus);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occured while getting SC Value", e);
        }
        return tcStatus;
    }
}
