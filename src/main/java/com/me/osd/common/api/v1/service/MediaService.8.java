package com.me.osd.common.api.v1.service;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class MediaService {

    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    /**
     * Installs only the Windows PE feature of the ADK and records progress in the
     * PEToolInstallationDetails row. Returns true if the feature is already present or the install
     * log ends with a zero exit code. Returns false on failure, on a user stop, or if the log is
     * missing or unreadable.
     */
    private boolean installWinPEADKTool(String downloadLocation, String installationPath, Map adkToolDetails, DataObject toolInstallationDO) throws Exception {
        int toolVersion = Integer.parseInt(adkToolDetails.get("winPEToolVersion").toString());
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        String peTools = new String();
        boolean isWindowsPE = true;

        try {
            peTools = OSDWinAccessProvider.getInstance().getPETools();
        } catch (SyMException symEx) {
            mediaLogger.log(Level.INFO, "Exception in getPETools() : {0}", new Object[]{symEx.getMessage()});
        }

        // An empty string means the tool list could not be fetched, either because of the
        // exception above or because none was returned. In that case the install always runs
        // without the already-installed shortcut.
        if (!peTools.equals("")) {
            mediaLogger.log(Level.INFO, "Going to install Windows PE kit tool version : {0} to path  {1}", new Object[]{toolVersion, installationPath});
            Hashtable<Integer, Hashtable> toolHashUI = getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"));

            if (toolHashUI.containsKey(Integer.valueOf(toolVersion))) {
                // The early return happens only for a known version that is not marked usable but
                // already has Windows PE. The row is then marked complete without running the
                // installer.
                if (Integer.parseInt(toolHashUI.get(toolVersion).get("IS_PE_USABLE").toString()) != 1) {
                    if (Integer.parseInt(toolHashUI.get(toolVersion).get("WINDOWS_PE").toString()) == 1) {
                        mediaLogger.log(Level.INFO, "Windows PE Kit already downloaded version :{0} ", new Object[]{toolVersion});
                        toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(1));
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("COMPLETED_PERCENT", Integer.valueOf(100));
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                        return true;
                    }
                }
            }
        }
        String toolProgramName = new String();
        // This flag is never cleared, so the Windows PE feature is always requested.
        if (isWindowsPE) {
            toolProgramName = toolProgramName.concat(" OptionId.WindowsPreinstallationEnvironment ");
        }
        toolProgramName = toolProgramName.trim();

        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
        toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(3));
        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.media.tool.ADK_TOOL_INSTALLATION_IN_PROGRESS"));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);

        // The process is waited on, but its output streams are not read. Its result is taken only
        // from the log file read below.
        Process adkToolInstallationProcess = new ProcessBuilder(new String[]{downloadLocation + File.separator + "InstallSetup" + File.separator + "adkwinpesetup.exe", "/features", toolProgramName, "/log", "\"" + downloadLocation + "Logs" + File.separator + "adkWinPEInstallSetuplog.txt" + "\"", "/quiet"}).start();
        adkToolInstallationProcess.waitFor();

        File windowsPELog = new File(downloadLocation + File.separator + "Logs" + File.separator + "adkWinPEInstallSetuplog.txt");
        if (windowsPELog.exists()) {
            StringBuilder strB = new StringBuilder();
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(windowsPELog, "r");
                // Starting two bytes before the end skips the trailing line break, so the backward
                // scan stops at the line break before the last line rather than at the final one.
                // If the log is shorter than two bytes, the start is negative and the loop body
                // never runs.
                long fileLength = windowsPELog.length() - 2L;
                randomAccessFile.seek(fileLength);
                // Read the last line of the log backwards, skipping the trailing line break
                for (long seek = fileLength; seek >= 0L; seek--) {
                    randomAccessFile.seek(seek);
                    // Each byte is cast straight to a char, so only single-byte text comes back
                    // intact. The characters are collected in reverse order and flipped after the
                    // loop.
                    char currentByte = (char) randomAccessFile.read();
                    if (currentByte == '\n') {
                        break;
                    }
                    strB.append(currentByte);
                }
                strB.reverse();
                Long exitCode = null;
                String fullLog = strB.toString();

                // Success is decided only from the last line of the log, not from the process's
                // own exit value.
                if (fullLog.indexOf(": Exit code: 0x0") != -1) {
                    toolDownloadRow.set("COMPLETED_PERCENT", Integer.valueOf(100));
                    toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(1));
                    toolInstallationDO.updateRow(toolDownloadRow);
                    SyMUtil.getPersistence().update(toolInstallationDO);
                    if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()).booleanValue()) {
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(downloadLocation);
                    }
                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener("TOOL_WINPE_ADK_SUCCESS", toolVersion);
                    mediaLogger.log(Level.INFO, "ADK WIN PE kit tool version : {0} installed successfully in {1}", new Object[]{toolVersion, installationPath});
                    return true;
                }
                // This cache is read before the stopped-tool check so the download folder is
                // force-deleted on every failure, including a stop requested by the user. A stop
                // that matches this tool ID is consumed and returns without recording a failure
                // status.
                Object stopWinPEToolID = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
                if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()).booleanValue()) {
                    ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadLocation);
                }
                if ((stopWinPEToolID != null) && toolID.longValue() == Long.parseLong(stopWinPEToolID.toString())) {
                    ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
                    return false;
                }
                // The exit code is the text after "Exit code:" up to the first comma, written with
                // a two-character prefix that is dropped before parsing as base 16. For example,
                // "Exit code: 0x3e9, ..." gives "0x3e9", then "3e9", then 1001.
                int exitCodeIndex = fullLog.indexOf("Exit code:") + 10;
                String exitCodeHex = fullLog.substring(exitCodeIndex).split(",")[0].trim();
                exitCodeHex = exitCodeHex.substring(2);
                exitCode = Long.valueOf(Long.parseLong(exitCodeHex, 16));
                String errorMessage = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitCode.longValue());
                mediaLogger.log(Level.INFO, "ADK WIN PE kit tool installation failed version : {0} with error {1} in installation path - {2}", new Object[]{toolVersion, errorMessage, installationPath});

                toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(4));
                toolDownloadRow.set("REMARKS", errorMessage);
                toolInstallationDO.updateRow(toolDownloadRow);
                SyMUtil.getPersistence().update(toolInstallationDO);
                OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_WINPE_ADK_FAILED", toolVersion, false, exitCode.longValue(), 2);
                return false;
            } catch (FileNotFoundException ex) {
                mediaLogger.log(Level.WARNING, "Log file not found :", ex);
            } catch (IOException ex) {
                mediaLogger.log(Level.WARNING, "Caught exception while opening tool download log file :", ex);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        mediaLogger.log(Level.WARNING, "Caught exception while closing randomAccessFile :", ex);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Installs the Deployment Tools and USMT features of the ADK, requesting only the features not
     * already present for this version. Returns true on a zero exit code in the log. Returns false
     * on failure, on a user stop, or if the log is missing or unreadable.
     */
    private boolean installADKTool(String downloadLocation, String installationPath, Map adkToolDetails, DataObject toolInstallationDO) throws Exception {
        String peTools = new String();
        int toolVersion = Integer.parseInt(adkToolDetails.get("winPEToolVersion").toString());
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        try {
            peTools = OSDWinAccessProvider.getInstance().getPETools();
        } catch (SyMException symEx) {
            mediaLogger.log(Level.INFO, "Exception in getPETools() : {0}", new Object[]{symEx.getMessage()});
        }
        boolean isDeployTool = true;
        boolean isUSMT = true;
        boolean isToolExist = false;
        if (!peTools.equals("")) {
            mediaLogger.log(Level.INFO, "Going to install deployment kit tool version : {0} to path  {1}", new Object[]{toolVersion, installationPath});
            Hashtable<Integer, Hashtable> toolHashUI = getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"));

            if (toolHashUI.containsKey(Integer.valueOf(toolVersion))) {
                // Each feature already installed for this version is dropped from the request. If
                // the version is known at all, the existing install location is reused instead of
                // passing the install path.
                if (Integer.parseInt(toolHashUI.get(toolVersion).get("IS_PE_USABLE").toString()) != 1) {
                    if (Integer.parseInt(toolHashUI.get(toolVersion).get("DEPLOYMENT_TOOLS").toString()) == 1) {
                        isDeployTool = false;
                    }
                    if (Integer.parseInt(toolHashUI.get(toolVersion).get("USMT").toString()) == 1) {
                        isUSMT = false;
                    }
                    isToolExist = true;
                }
            }
        }

        String toolProgramName = new String();
        if (isDeployTool) {
            toolProgramName = toolProgramName.concat(" OptionId.DeploymentTools ");
        }
        if (isUSMT) {
            toolProgramName = toolProgramName.concat(" OptionId.UserStateMigrationTool ");
        }
        // Trimming removes the padding spaces, leaving one space between the two feature IDs when
        // both are requested. If neither is needed, the string is empty, but the installer is
        // still started.
        toolProgramName = toolProgramName.trim();
        toolDownloadRow.set("INSTALL_DEPLOY_TOOL", Boolean.valueOf(isDeployTool));
        toolDownloadRow.set("INSTALL_USMT", Boolean.valueOf(isUSMT));
        toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(3));
        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.media.tool.ADK_TOOL_INSTALLATION_IN_PROGRESS"));
        toolInstallationDO.updateRow(toolDownloadRow);
        // The in-progress status is saved before the blocking install, so other readers see it
        // while the setup runs.
        SyMUtil.getPersistence().update(toolInstallationDO);

        Process adkToolInstallationProcess = null;

        // When the tool already exists, no /installpath is given, so the installer keeps its
        // previous location. Passing a different path there is what leads to the install-path
        // conflict handled below.
        if (isToolExist) {
            adkToolInstallationProcess = new ProcessBuilder(new String[]{downloadLocation + File.separator + "InstallSetup" + File.separator + "adksetup.exe", "/features", toolProgramName, "/log", "\"" + downloadLocation + "Logs" + File.separator + "adkInstallSetupLog.txt" + "\"", "/quiet"}).start();
        } else {
            adkToolInstallationProcess = new ProcessBuilder(new String[]{downloadLocation + File.separator + "InstallSetup" + File.separator + "adksetup.exe", "/features", toolProgramName, "/installpath", installationPath, "/log", "\"" + downloadLocation + "Logs" + File.separator + "adkInstallSetupLog.txt" + "\"", "/quiet"}).start();
        }
        adkToolInstallationProcess.waitFor();
        File adkToolInstallationlLog = new File(downloadLocation + File.separator + "Logs" + File.separator + "adkInstallSetupLog.txt");

        if (adkToolInstallationlLog.exists()) {
            StringBuilder strB = new StringBuilder();
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(adkToolInstallationlLog, "r");
                // Starting two bytes before the end skips the trailing line break, so the backward
                // scan stops at the start of the last line. If the log is shorter than two bytes,
                // the start is negative and the scan reads nothing.
                long fileLength = adkToolInstallationlLog.length() - 2L;
                randomAccessFile.seek(fileLength);
                // Read the last line of the log backwards, skipping the trailing line break
                for (long seek = fileLength; seek >= 0L; seek--) {
                    randomAccessFile.seek(seek);
                    char currentByte = (char) randomAccessFile.read();
                    if (currentByte == '\n') {
                        break;
                    }
                    strB.append(currentByte);
                }
                strB.reverse();
                String fullLog = strB.toString();
                Long exitCode = null;
                String errorMessage = null;
                // Success is decided only from the last line of the log. Only half of the progress
                // is recorded here, and the status is left as set before launch.
                if (fullLog.indexOf(": Exit code: 0x0") != -1) {
                    toolDownloadRow.set("COMPLETED_PERCENT", Integer.valueOf(50));
                    toolInstallationDO.updateRow(toolDownloadRow);
                    SyMUtil.getPersistence().update(toolInstallationDO);
                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener("TOOL_ADK_SUCCESS", toolVersion);
                    mediaLogger.log(Level.INFO, "ADK Deployment kit tool version : {0} installed successfully in {1}", new Object[]{toolVersion, installationPath});
                    return true;
                }

                // The exit code is the text after "Exit code:" up to the first comma, with its
                // two-character prefix stripped before base-16 parsing. For example, "Exit code:
                // 0x3e9, ..." gives "3e9", then 1001. The raw hex string is kept so the check
                // further down can match it.
                int exitCodeIndex = fullLog.indexOf("Exit code:") + 10;
                String exitCodeHex = fullLog.substring(exitCodeIndex).split(",")[0].trim();
                exitCodeHex = exitCodeHex.substring(2);
                exitCode = Long.valueOf(Long.parseLong(exitCodeHex, 16));
                errorMessage = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitCode.longValue());
                OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_ADK_FAILED", toolVersion, false, exitCode.longValue(), 2);
                // The failure is reported to tracking before the stop check, so a stopped run is
                // still tracked as failed. However, it returns without a failure status or any
                // folder cleanup.
                Object stopPEToolID = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
                if ((stopPEToolID != null) && toolID.longValue() == Long.parseLong(stopPEToolID.toString())) {
                    ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
                    return false;
                }
                // Install path conflict: take the detailed message from the log
                if (exitCodeHex.equalsIgnoreCase("3e9")) {
                    // This rewinds the same handle that was used for the backward read, so the
                    // whole log can be scanned from its first line.
                    randomAccessFile.seek(0L);
                    String line = randomAccessFile.readLine();
                    while (line != null) {
                        if (line.contains("Additional programs will have to be installed to the previously selected install path ")) {
                            // Only the text after "ERROR:" on the first matching line becomes the
                            // remark. If no line matches, the system error message is kept.
                            errorMessage = line.split("ERROR:")[1];
                            break;
                        }
                        line = randomAccessFile.readLine();
                    }
                }

                mediaLogger.log(Level.INFO, "ADK deployment kit tool installation failed version : {0} with error {1} in installation path - {2}", new Object[]{toolVersion, errorMessage, installationPath});
                if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()).booleanValue()) {
                    ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadLocation);
                }
                toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(4));
                toolDownloadRow.set("REMARKS", errorMessage);
                toolInstallationDO.updateRow(toolDownloadRow);
                SyMUtil.getPersistence().update(toolInstallationDO);
                return false;
            } catch (FileNotFoundException ex) {
                mediaLogger.log(Level.WARNING, "Log file not found :", ex);
            } catch (IOException ex) {
                mediaLogger.log(Level.WARNING, "Caught exception while opening tool download log file :", ex);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        mediaLogger.log(Level.WARNING, "Caught exception while closing randomAccessFile :", ex);
                    }
                }
            }
        }
        return false;
    }

}
