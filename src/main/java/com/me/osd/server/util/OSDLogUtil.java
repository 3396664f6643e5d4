/*
 * Receives OSD agent log payloads, stores them as numbered, rotating log files under the
 * installation's logs/osDeployer tree, and prunes those files by retention rules.
 * processIncomingLogData queues AgentLog and split payloads on osd-client-log-queue.
 * processLogFileData parses such text and passes AgentLog content to processLogData, which picks a
 * per-image, per-deployment or per-USMT folder by TASK_ID; writeLogDataToFile then appends to that
 * folder and rotates its files at 2 MB. cleanupOSDeployerLogs loads retention settings into fields
 * of the one shared instance, then deletes by age windows, by a periodic full folder scan and by
 * total size against a license-based budget, recording each deletion in a summary file. The
 * remaining log* methods write single-line audit messages to dedicated loggers.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.websocket.OSDLogClientManager;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Used as a lazily created singleton; the retention fields below are mutable instance state, so
 * every caller of getInstance shares the values loaded by the last cleanup run.
 */
public class OSDLogUtil {

    private static OSDLogUtil osdLogUtil = null;
    /**
     * Diagnostic logger for every method here; the five loggers after it receive only the
     * single-line audit messages from the log* methods.
     */
    private Logger osdLogger = Logger.getLogger("OSDClientLogger");
    private Logger osdAgentInstallationOneLineLogger = Logger.getLogger("OSDAgentInstallationLogger");
    private Logger osdImageCreationOneLineLogger = Logger.getLogger("OSDImageCreationLogger");
    private Logger osdImageDeploymentOneLineLogger = Logger.getLogger("OSDImageDeploymentLogger");
    private Logger osdUsmtBackupOneLineLogger = Logger.getLogger("OSDUsmtBackupLogger");
    private Logger osdUsmtRestoreOneLineLogger = Logger.getLogger("OSDUsmtRestoreLogger");
    /**
     * Epoch milliseconds of the previous cleanup, loaded from the LAST_LOG_DELETION_TIME
     * parameter; 0 means no earlier run, which makes the first age window start at time 0.
     */
    private Long osdLastLogDeletedTime = 0L;
    /**
     * Timestamp taken at the start of the current cleanup; scanAndDeleteOSDeployerLogs and the
     * size check measure ages against it, so until cleanupOSDeployerLogs has run once it stays 0.
     */
    private Long osdCurLogDeletionTime = 0L;
    /**
     * Loaded from LAST_LOG_SCAN_DELETE_TIME; it is not updated in memory after a scan, and the
     * size check relies on that.
     */
    private Long osdLastLogScanandDeleteTime = 0L;
    /**
     * Despite the names, these three retention values hold milliseconds: the initial values equal
     * the 15, 60 and 30 day defaults applied in populateLogCleanupSettings, for example 15 × 24 ×
     * 60 × 60 × 1000 = 1296000000.
     */
    private Long successLogDeleteionTimeoutinDays = 1296000000L;
    private Long failureLogDeleteionTimeoutinDays = 5184000000L;
    private Long scanandDeleteLogsTimeoutinDays = 2592000000L;
    /**
     * Holds bytes, not megabytes: 10485760 is 10 × 1024 × 1024, the same 10 MB default that
     * populateLogCleanupSettings applies.
     */
    private Long logFolderSizePerResourceinMB = 10485760L;

    /**
     * Synchronized so that concurrent first calls cannot create two instances and split the
     * retention state between them.
     */
    public static synchronized OSDLogUtil getInstance() {
        if (osdLogUtil == null) {
            osdLogUtil = new OSDLogUtil();
        }
        return osdLogUtil;
    }

    /**
     * Stores one agent log message as a file chosen by TASK_ID; each branch first checks that the
     * referenced image, deployment or USMT record exists, and only logs a note when it does not.
     * Any exception, such as a missing key or a non-numeric id, is caught and logged, so the
     * declared throws never reaches the caller.
     */
    public void processLogData(Hashtable<String, Object> parsedJson) throws Exception {
        try {
            // Every branch reads its fields from this nested AgentLog table, not from the top
            // level of the parsed JSON.
            Hashtable<String, Object> agentLogs = (Hashtable<String, Object>) parsedJson.get("AgentLog");
            int taskId = Integer.parseInt(agentLogs.get("TASK_ID").toString());
            switch (taskId) {
                case 4: {
                    Long imageID = Long.valueOf(agentLogs.get("IMAGE_ID").toString());
                    // An image id of -1 is resolved through OSDAgentUtil from the other agent
                    // fields before the record lookup.
                    if (imageID == -1) {
                        imageID = OSDAgentUtil.getInstance().getOfflineImageID(agentLogs);
                    }
                    DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageID);
                    if (!imageDO.isEmpty()) {
                        String log = agentLogs.get("LOG_MSG").toString();
                        // Example: image 42 is written to
                        // <install>/logs/osDeployer/imagingLogs/42/imaging0.log, with older
                        // content shifted to imaging1.log and up as that file fills.
                        String directory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID;
                        writeLogDataToFile(log, directory, "imaging");
                        break;
                    } else {
                        osdLogger.log(Level.INFO, "Failed to Save Imaging Logs Image ID : {0}", new Object[]{imageID});
                        break;
                    }
                }
                case 5: {
                    String macAddress = agentLogs.get("MAC_ADDRESS").toString();
                    String serviceTag = null;
                    String diskDriveSerialNumber = null;
                    // Service tag and disk serial are passed as null, so the machine is looked up
                    // by MAC address alone.
                    Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                    Long timestamp = Long.valueOf(agentLogs.get("TIMESTAMP").toString());
                    Long deploymentId = -1L;
                    if (agentLogs.containsKey("DEPLOYMENT_ID")) {
                        deploymentId = Long.valueOf(agentLogs.get("DEPLOYMENT_ID").toString());
                        // A DEPLOYMENT_ID of 0 is treated the same as an absent one; both become
                        // -1 before the lookup by machine, timestamp and id.
                        deploymentId = (deploymentId == 0L) ? -1L : deploymentId;
                    }
                    DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
                    if (!deploymentDO.isEmpty()) {
                        // The id from the found row replaces the agent's value, so the folder name
                        // matches a stored deployment.
                        deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
                        String log = agentLogs.get("LOG_MSG").toString();
                        String directory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentId;
                        writeLogDataToFile(log, directory, "deployment");
                        break;
                    } else {
                        osdLogger.log(Level.INFO, "Failed to Save Deployment Logs MAC Address : {0} deployment ID : {1} Timestamp : {2}", new Object[]{macAddress, deploymentId, timestamp});
                        break;
                    }
                }
                case 6: {
                    String macAddress = agentLogs.get("MAC_ADDRESS").toString();
                    String serviceTag = null;
                    String diskDriveSerialNumber = null;
                    Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                    Long timestamp = Long.valueOf(agentLogs.get("TIMESTAMP").toString());
                    Long deploymentId = -1L;
                    if (agentLogs.containsKey("DEPLOYMENT_ID")) {
                        deploymentId = Long.valueOf(agentLogs.get("DEPLOYMENT_ID").toString());
                        deploymentId = (deploymentId == 0L) ? -1L : deploymentId;
                    }
                    DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
                    if (!deploymentDO.isEmpty()) {
                        deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
                        String log = agentLogs.get("LOG_MSG").toString();
                        // Post-deployment output is nested in a postDeploymentLogs subfolder, so
                        // it lives inside the folder that cleanup treats as the deployment's log
                        // folder.
                        String directory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentId + File.separator + "postDeploymentLogs";
                        writeLogDataToFile(log, directory, "osdPatcher");
                        break;
                    } else {
                        osdLogger.log(Level.INFO, "Failed to Save Post Deployment Logs MAC Address : {0} deployment ID : {1} Timestamp : {2}", new Object[]{macAddress, deploymentId, timestamp});
                        break;
                    }
                }
                case 8: {
                    Long usmtBackupID = Long.valueOf(agentLogs.get("USMT_BACKUP_ID").toString());
                    Integer usmtLogID = Integer.valueOf(agentLogs.get("USMT_LOG_ID").toString());
                    DataObject usmtBackupDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupID);
                    if (!usmtBackupDO.isEmpty()) {
                        String log = agentLogs.get("LOG_MSG").toString();
                        String logDirectory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "usmtBackupLogs" + File.separator + usmtBackupID;
                        String logFilename;
                        // USMT_LOG_ID 3 selects the scanState name and anything else selects
                        // usmtBackup; the name is both subfolder and file prefix, giving for
                        // backup 7 the file usmtBackupLogs/7/scanState/scanState0.log.
                        if (usmtLogID == 3) {
                            logFilename = "scanState";
                        } else {
                            logFilename = "usmtBackup";
                        }
                        String directory = logDirectory + File.separator + logFilename;
                        writeLogDataToFile(log, directory, logFilename);
                        break;
                    } else {
                        osdLogger.log(Level.INFO, "Failed to Save USMT Backup Logs USMT Backup ID : {0}", new Object[]{usmtBackupID});
                        break;
                    }
                }
                case 9: {
                    Long usmtRestoreID = Long.valueOf(agentLogs.get("USMT_RESTORE_ID").toString());
                    Integer usmtLogID = Integer.valueOf(agentLogs.get("USMT_LOG_ID").toString());
                    DataObject usmtRestoreDO = OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(usmtRestoreID);
                    if (!usmtRestoreDO.isEmpty()) {
                        String log = agentLogs.get("LOG_MSG").toString();
                        String macAddress = agentLogs.get("MAC_ADDRESS").toString();
                        String serviceTag = null;
                        String diskDriveSerialNumber = null;
                        Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                        Long timestamp = Long.valueOf(agentLogs.get("TIMESTAMP").toString());
                        Long deploymentId = -1L;
                        if (agentLogs.containsKey("DEPLOYMENT_ID")) {
                            deploymentId = Long.valueOf(agentLogs.get("DEPLOYMENT_ID").toString());
                            deploymentId = (deploymentId == 0L) ? -1L : deploymentId;
                        }
                        DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
                        // If no deployment row matches, deploymentId keeps the agent's value, so a
                        // nonzero DEPLOYMENT_ID still routes to a deploymentLogs folder without a
                        // stored row; only -1 selects the standalone folder.
                        if (!deploymentDO.isEmpty()) {
                            deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
                        }
                        String logDirectory;
                        // Example: deployment 12 with restore 5 gives
                        // deploymentLogs/12/usmtRestoreLogs-5, inside the deployment's folder;
                        // with no deployment the path is usmtRestoreLogs/5.
                        if (deploymentId != -1L) {
                            logDirectory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentId + File.separator + "usmtRestoreLogs" + "-" + usmtRestoreID;
                        } else {
                            logDirectory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "usmtRestoreLogs" + File.separator + usmtRestoreID;
                        }
                        String logFilename;
                        // USMT_LOG_ID 4 selects loadState and anything else selects usmtRestore,
                        // used as subfolder and file prefix as in the backup case.
                        if (usmtLogID == 4) {
                            logFilename = "loadState";
                        } else {
                            logFilename = "usmtRestore";
                        }
                        String directory = logDirectory + File.separator + logFilename;
                        writeLogDataToFile(log, directory, logFilename);
                        break;
                    } else {
                        osdLogger.log(Level.INFO, "Failed to Save USMT Restore Logs USMT Restore ID : {0}", new Object[]{usmtRestoreID});
                        break;
                    }
                }
                // Task ids other than 4, 5, 6, 8 and 9 are only logged; nothing is written.
                default:
                    osdLogger.log(Level.WARNING, "Invalid OSD Application task ID in json received from agent");
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processLogData()", e);
        }
    }

    /**
     * Entry point for raw agent JSON. Log-type payloads are queued and null is returned, while a
     * validation request is answered at once with the string from OSDAgentUtil. Unrecognised
     * payloads and any exception also yield null.
     */
    public String processIncomingLogData(String incomingJSON, HashMap payloadValidationParams) {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            if (parsedJson.containsKey("OSDSplitupJson") || parsedJson.containsKey("AgentLog")) {
                // System.nanoTime only serves to make the queued file name differ between calls;
                // it is not a wall-clock time.
                String fileName = "AgentLog_" + System.nanoTime() + ".txt";
                // The raw text is queued, not the parsed table, so whatever consumes the queue has
                // to parse it again.
                addLogDataToQueue(incomingJSON, fileName, payloadValidationParams);
            } else if (parsedJson.containsKey("OSDAgentValidationRequest")) {
                Hashtable<String, Object> parsedJsonContent = (Hashtable<String, Object>) parsedJson.get("OSDAgentValidationRequest");
                return OSDAgentUtil.getInstance().processOSDAgentValidationRequest(parsedJsonContent);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processIncomingLogData()", e);
        }

        return null;
    }

    /**
     * The logged line includes the full JSON string; failures are logged and rethrown so the
     * caller can react.
     */
    public void sendDataToAgent(Long clientID, String jsonString) throws Exception {
        try {
            OSDLogClientManager.sendMessageToClient(clientID, jsonString);
            osdLogger.log(Level.INFO, "Sent message to log agent with ClientID {0} : {1} ", new Object[]{clientID, jsonString});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in sendDataToAgent()", e);
            throw e;
        }
    }

    /**
     * Returns the client manager's availability flag unchanged after logging it; exceptions are
     * logged and rethrown.
     */
    public boolean isAgentReachable(Long clientID) throws Exception {
        try {
            boolean isAgentReachable = OSDLogClientManager.isClientAvailable(clientID);
            osdLogger.log(Level.INFO, "Log Agent availability for ClientID {0} : {1} ", new Object[]{clientID, isAgentReachable});
            return isAgentReachable;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in isAgentReachable()", e);
            throw e;
        }
    }

    /**
     * Wraps the payload in a DCQueueData for osd-client-log-queue, copying request details from
     * payloadValidationParams. The map must contain servletContext, requestURI, contentType and
     * actionToCall; a missing entry throws on toString, which is caught and logged with the file
     * name, and nothing is queued.
     */
    public void addLogDataToQueue(String logData, String fileName, HashMap payloadValidationParams) {
        try {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = 1;
            qData.postTime = System.currentTimeMillis();
            qData.fileName = fileName;
            // The customer id is resolved by OSDAgentUtil from the request parameters and the raw
            // payload.
            qData.customerID = OSDAgentUtil.getInstance().getCustomerIDFromQueryParamOrPayload(payloadValidationParams, logData);
            qData.priority = false;
            String servletContext = payloadValidationParams.get("servletContext").toString();
            String requestURI = payloadValidationParams.get("requestURI").toString();
            String contentType = payloadValidationParams.get("contentType").toString();
            String actionToCall = payloadValidationParams.get("actionToCall").toString();
            qData.servletContextPath = servletContext;
            qData.requestURI = requestURI;
            // An empty content type falls back to application/json.
            qData.contentType = (contentType == null || contentType.isEmpty()) ? "application/json" : contentType;
            qData.operationValue = actionToCall;
            qData.isAgentQueue = true;
            DCQueueHandler.addToQueue("osd-client-log-queue", qData, logData);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while adding data to queue for file : " + fileName, e);
        }
    }

    /**
     * Appends by reading the whole existing file, adding a newline and the message, and rewriting
     * the file, so each call costs time in proportion to the file's size. writeLogDataToFile keeps
     * that bounded by rotating at 2 MB. A file that does not yet exist starts with a header line.
     */
    public void writeLogContentToFile(String log, String filePath) {
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            String existingLog = fileAccessAPI.isFileExists(filePath) ? fileAccessAPI.readFileIntoString(filePath) : "\n ***Agent Logs*** \n";
            StringBuilder stringBuilder = new StringBuilder(existingLog);
            stringBuilder.append("\n");
            // Removes every literal {\rtf sequence from the message before it is appended; the
            // regex escapes both the brace and the backslash.
            log = log.replaceAll("\\{\\\\rtf", "");
            stringBuilder.append(log);
            OSDUtil.getInstance().writeStringToFile(filePath, stringBuilder.toString());
            osdLogger.log(Level.INFO, "Log written to file");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in writeByteArrayToFile()", e);
        }
    }

    /**
     * Appends to <directory>/<logFileName>0.log and shifts the numbered files up by one when the
     * append would pass 2097152 bytes (2 × 1024 × 1024). Example: with imaging0.log at 2,097,000
     * bytes, a 500-character message exceeds the limit, so imaging0 to 8 become imaging1 to 9 and
     * the message starts a new imaging0.log.
     */
    public void writeLogDataToFile(String log, String directory, String logFileName) {
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            String filePath = directory + File.separator + logFileName + 0 + ".log";
            // Counted before any rename; the directory listing, not the numbered names, decides
            // whether the oldest file must go first.
            int noOfFiles = fileAccessAPI.getAllFilesList(directory, null, null).size();
            // Rotate the numbered log files once the current one would exceed 2 MB
            if (fileAccessAPI.isFileExists(filePath) && (fileAccessAPI.getFileSize(filePath) + log.length() > 2097152)) {
                // With ten entries present, slot 9 is deleted so that renaming 8 to 9 has a free
                // target.
                if (noOfFiles == 10) {
                    fileAccessAPI.deleteFile(directory + File.separator + logFileName + 9 + ".log");
                }
                // Renames run from the highest index down so each file moves into a slot already
                // vacated; going upward would rename 0 onto 1 before 1 had moved.
                for (int i = 9; i > 0; i--) {
                    String oldFilePath = directory + File.separator + logFileName + (i - 1) + ".log";
                    String newFilePath = directory + File.separator + logFileName + i + ".log";
                    fileAccessAPI.renameFolder(oldFilePath, newFilePath);
                }
                // After the shift no file 0 exists, so writeLogContentToFile starts it with the
                // header.
                writeLogContentToFile(log, filePath);
            } else {
                writeLogContentToFile(log, filePath);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in writeLogDataToFile()", e);
        }
    }

    /**
     * Runs the full retention pass: age-window deletion of imaging and deployment logs, a periodic
     * full folder scan, then a size check. It is skipped on an evaluation license or when
     * ENABLE_OSD_LOG_CLEANUP is not 1. The stored timestamps are written only after the steps
     * before them finish, so an exception leaves the old values and the next run covers the same
     * window again.
     */
    public void cleanupOSDeployerLogs() {
        try {
            if (LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
                osdLogger.log(Level.INFO, "Cleanup OSDeployer Logs skipped as the license type is trail");
                return;
            }
            if (!isOSDLogCleanupEnabled()) {
                osdLogger.log(Level.INFO, "Cleanup OSDeployer Logs skipped as OSD Log CleanUP is disabled");
                return;
            }
            // Must come first: everything after this, including the private helpers, reads the
            // fields it sets.
            populateLogCleanupSettings();
            Long lastLogDeletedTime = osdLastLogDeletedTime;
            // Captured once so every step in this run, including the size check, measures age from
            // the same instant.
            osdCurLogDeletionTime = System.currentTimeMillis();
            // Each window covers records that crossed the retention age since the previous run.
            // Example with a 60 day failure timeout: previous run at day 100 and now day 101 give
            // times from day 40 to day 41. When the last run lies less than one timeout after time
            // 0, including 0 on the first run, start clamps to 0 and every older record is
            // included.
            Long startTime = (lastLogDeletedTime < failureLogDeleteionTimeoutinDays) ? 0L : (lastLogDeletedTime - failureLogDeleteionTimeoutinDays);
            Long endTime = osdCurLogDeletionTime - failureLogDeleteionTimeoutinDays;
            // Failure logs use the longer timeout; imaging has only this failure pass, so
            // successful image logs are not removed by age here.
            checkandDeleteImagingLogs(startTime, endTime, -1L, true);
            checkandDeleteDeploymentLogs(startTime, endTime, -1L, true);
            // Same window arithmetic with the success timeout, applied to deployments whose status
            // is 1 or 7.
            startTime = (lastLogDeletedTime < successLogDeleteionTimeoutinDays) ? 0L : (lastLogDeletedTime - successLogDeleteionTimeoutinDays);
            endTime = osdCurLogDeletionTime - successLogDeleteionTimeoutinDays;
            checkandDeleteDeploymentLogs(startTime, endTime, -1L, false);
            // Runs the scan at most once per scan interval; its time is stored only in the
            // parameter, leaving the in-memory field at its earlier value for
            // checkSizeAndDeleteOSDeployerLogs.
            if ((osdCurLogDeletionTime - osdLastLogScanandDeleteTime) > scanandDeleteLogsTimeoutinDays) {
                scanAndDeleteOSDeployerLogs(1);
                scanAndDeleteOSDeployerLogs(2);
                OSDUtil.getInstance().updateOSDParameter("LAST_LOG_SCAN_DELETE_TIME", osdCurLogDeletionTime.toString());
            }
            // Runs after the age-based steps so that the size is measured only on what they left.
            checkSizeAndDeleteOSDeployerLogs();
            OSDUtil.getInstance().updateOSDParameter("LAST_LOG_DELETION_TIME", osdCurLogDeletionTime.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in deleteOSDeployerLogs()", e);
        }
    }

    /**
     * Returns true only when the parameter equals 1, ignoring case; a null value throws inside the
     * try and yields false.
     */
    private boolean isOSDLogCleanupEnabled() {
        boolean isLogCleanupEnabled = false;
        try {
            String osdParamsValue = OSDUtil.getInstance().getOSDParameter("ENABLE_OSD_LOG_CLEANUP");
            isLogCleanupEnabled = osdParamsValue.equalsIgnoreCase("1");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in isOSDLogCleanupEnabled()", e);
        }
        return isLogCleanupEnabled;
    }

    /**
     * Reads six parameters into fields, converting days to milliseconds and megabytes to bytes.
     * Null or empty values take the defaults of 15, 60 and 30 days and 10 MB, and missing
     * timestamps become 0. Example: SUCCESS_LOG_TIMEOUT_IN_DAYS of 7 gives 7 × 86,400,000 =
     * 604,800,000 ms. A non-numeric value throws and stops the sequence, so earlier fields take
     * new values while later ones keep those from the previous run or the initial defaults.
     */
    private void populateLogCleanupSettings() {
        try {
            String osdParamsValue = OSDUtil.getInstance().getOSDParameter("SUCCESS_LOG_TIMEOUT_IN_DAYS");
            successLogDeleteionTimeoutinDays = ((osdParamsValue != null && !osdParamsValue.isEmpty()) ? Long.parseLong(osdParamsValue) : 15) * 24 * 60 * 60 * 1000L;
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("FAILURE_LOG_TIMEOUT_IN_DAYS");
            failureLogDeleteionTimeoutinDays = ((osdParamsValue != null && !osdParamsValue.isEmpty()) ? Long.parseLong(osdParamsValue) : 60) * 24 * 60 * 60 * 1000L;
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("SCAN_DELETE_LOG_TIMEOUT_IN_DAYS");
            scanandDeleteLogsTimeoutinDays = ((osdParamsValue != null && !osdParamsValue.isEmpty()) ? Long.parseLong(osdParamsValue) : 30) * 24 * 60 * 60 * 1000L;
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("LOG_SIZE_PER_RESOURCE_IN_MB");
            logFolderSizePerResourceinMB = ((osdParamsValue != null && !osdParamsValue.isEmpty()) ? Long.parseLong(osdParamsValue) : 10) * 1024 * 1024L;
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("LAST_LOG_DELETION_TIME");
            osdLastLogDeletedTime = ((osdParamsValue != null && !osdParamsValue.isEmpty()) ? Long.parseLong(osdParamsValue) : 0L);
            osdParamsValue = OSDUtil.getInstance().getOSDParameter("LAST_LOG_SCAN_DELETE_TIME");
            osdLastLogScanandDeleteTime = ((osdParamsValue != null && !osdParamsValue.isEmpty()) ? Long.parseLong(osdParamsValue) : 0L);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in populateLogCleanupSettings()", e);
        }
    }

    /**
     * Deletes imaging log folders for images created within [startTime, endTime], both ends
     * inclusive. It selects IMAGE_STATUS equal to 1, or any other status for failure logs. A
     * bytestobeDeleted of -1 means no limit, and any other value stops deletion once the deleted
     * total reaches it. Returns the bytes counted as deleted, including any counted before an
     * exception.
     */
    private Long checkandDeleteImagingLogs(Long startTime, Long endTime, Long bytestobeDeleted, Boolean isFailureLog) {
        Long bytesDeleted = 0L;
        try {
            Criteria logDeleteCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_CREATED_TIME"), startTime, QueryConstants.GREATER_EQUAL);
            logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("ImageDetails", "IMAGE_CREATED_TIME"), endTime, QueryConstants.LESS_EQUAL);
            if (isFailureLog) {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
            } else {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            }
            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(logDeleteCriteria);
            // Only a limited run sorts on the created time, so the byte limit is spent in time
            // order rather than in the order the query returned.
            if (bytestobeDeleted != -1) {
                SortColumn sortCol = new SortColumn("ImageDetails", "IMAGE_CREATED_TIME", true);
                imageDO.sortRows("ImageDetails", new SortColumn[]{sortCol});
            }
            Iterator<Long> imageIDsItr = imageDO.get("ImageDetails", "IMAGE_ID");
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            while (imageIDsItr.hasNext()) {
                Long imageID = imageIDsItr.next();
                String imagingLogDirectoryPath = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs" + File.separator + imageID;
                // Images without a folder on disk are skipped and add nothing to the total.
                if (fileAccessAPI.isFileExists(imagingLogDirectoryPath)) {
                    // Measured before removal, because the size is needed for the total and the
                    // deletion record after the folder is gone.
                    Long logFolderSize = OSDUtil.getInstance().getFolderSize(imagingLogDirectoryPath, null);
                    if (!fileAccessAPI.deleteDirectory(imagingLogDirectoryPath)) {
                        addLogDeletionEntry(1, imageID, startTime, endTime, logFolderSize);
                        osdLogger.log(Level.INFO, "Imaging log deleted successfully for Image ID {0}", imageID);
                        bytesDeleted += logFolderSize;
                        // The check follows each whole folder, so the result can exceed the
                        // target: with a 5 MB target and folders of 3 MB and 4 MB, the method
                        // returns 7 MB.
                        if (bytestobeDeleted != -1 && bytesDeleted >= bytestobeDeleted) {
                            osdLogger.log(Level.INFO, "Imaging log deletion reached its limit  bytes deleted : {0}, bytesToBeDeleted : {1}", new Object[]{bytesDeleted, bytestobeDeleted});
                            return bytesDeleted;
                        }
                    } else {
                        osdLogger.log(Level.INFO, "Imaging log deletion failed for Image ID {0}", imageID);
                    }
                }
            }
            return bytesDeleted;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in checkDBandDeleteImagingLogs()", e);
            return bytesDeleted;
        }
    }

    /**
     * Same procedure as checkandDeleteImagingLogs for deployment folders, filtered on
     * COMPLETED_TIME; a deployment status of 1 or 7 counts as success and any other as failure.
     */
    private Long checkandDeleteDeploymentLogs(Long startTime, Long endTime, Long bytestobeDeleted, Boolean isFailureLog) {
        Long bytesDeleted = 0L;
        try {
            Criteria logDeleteCriteria = new Criteria(Column.getColumn("DeploymentDetails", "COMPLETED_TIME"), startTime, QueryConstants.GREATER_EQUAL);
            logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("DeploymentDetails", "COMPLETED_TIME"), endTime, QueryConstants.LESS_EQUAL);
            if (isFailureLog) {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{1, 7}, QueryConstants.NOT_IN);
            } else {
                logDeleteCriteria = logDeleteCriteria.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), new int[]{1, 7}, QueryConstants.IN);
            }
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(logDeleteCriteria);
            if (bytestobeDeleted != -1) {
                SortColumn sortCol = new SortColumn("DeploymentDetails", "COMPLETED_TIME", true);
                deploymentDO.sortRows("DeploymentDetails", new SortColumn[]{sortCol});
            }
            Iterator<Long> deploymentIDsItr = deploymentDO.get("DeploymentDetails", "DEPLOYMENT_ID");
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            while (deploymentIDsItr.hasNext()) {
                Long deploymentID = deploymentIDsItr.next();
                String deploymentLogDirectoryPath = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "deploymentLogs" + File.separator + deploymentID;
                if (fileAccessAPI.isFileExists(deploymentLogDirectoryPath)) {
                    Long logFolderSize = OSDUtil.getInstance().getFolderSize(deploymentLogDirectoryPath, null);
                    if (!fileAccessAPI.deleteDirectory(deploymentLogDirectoryPath)) {
                        // Deletion records use scan id 2, which addLogDeletionEntry writes to
                        // deletedDeploymentLogs.log.
                        addLogDeletionEntry(2, deploymentID, startTime, endTime, logFolderSize);
                        osdLogger.log(Level.INFO, "Deployment log deleted successfully for Deployment ID {0}", deploymentID);
                        bytesDeleted += logFolderSize;
                        if (bytestobeDeleted != -1 && bytesDeleted >= bytestobeDeleted) {
                            osdLogger.log(Level.INFO, "Deployment log deletion reached its limit  bytes deleted : {0} bytesToBeDeleted : {1}", new Object[]{bytesDeleted, bytestobeDeleted});
                            return bytesDeleted;
                        }
                    } else {
                        osdLogger.log(Level.INFO, "Deployment log deletion failed for Deployment ID {0}", deploymentID);
                    }
                }
            }
            return bytesDeleted;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in checkDBandDeleteDeploymentLogs()", e);
            return bytesDeleted;
        }
    }

    /**
     * Walks one log tree, 1 for imagingLogs and 2 for deploymentLogs. It removes folders the age
     * windows can miss: non-numeric names, ids with no database record, images with STATUS 2,
     * deployments with IS_REMOVED 1, and any older than the timeout for their status. Ages are
     * measured against osdCurLogDeletionTime, so before cleanupOSDeployerLogs has set it the
     * threshold is negative, age tests do not fire for positive times, and only the other reasons
     * delete.
     */
    public void scanAndDeleteOSDeployerLogs(Integer osdScanLogID) {
        try {
            String logFolderName;
            switch (osdScanLogID) {
                case 1:
                    logFolderName = "imagingLogs";
                    break;
                case 2:
                    logFolderName = "deploymentLogs";
                    break;
                default:
                    osdLogger.log(Level.WARNING, "Skipped scanOSDLogFolder due to invalid scan Log ID: {0}", osdScanLogID);
                    return;
            }
            String logDirectory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + logFolderName;
            ArrayList fileList = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(logDirectory, null, null);
            // Only directories are examined; plain files in the tree are left alone.
            for (Object fileObj : fileList) {
                String filePath = fileObj.toString();
                if (ApiFactoryProvider.getFileAccessAPI().isDirectory(filePath)) {
                    Long osdProcessID;
                    try {
                        // A folder name that does not parse as a number cannot map to a record, so
                        // the folder is deleted and the loop moves on.
                        osdProcessID = Long.parseLong(ApiFactoryProvider.getFileAccessAPI().getFileName(filePath));
                    } catch (NumberFormatException nfe) {
                        osdLogger.log(Level.WARNING, "Scan {0} : Invalid Log folder found while scanning Logs : {1} ", new Object[]{logFolderName, ApiFactoryProvider.getFileAccessAPI().getFileName(filePath)});
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(filePath);
                        continue;
                    }
                    DataObject osdProcessDO;
                    switch (osdScanLogID) {
                        case 1:
                            osdProcessDO = OSDImagingUtil.getInstance().getImageDO(osdProcessID);
                            break;
                        case 2:
                            osdProcessDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(osdProcessID);
                            break;
                        default:
                            osdLogger.log(Level.WARNING, "Skipped scanOSDLogFolder due to invalid scan Log ID: {0}", osdScanLogID);
                            return;
                    }
                    // With no matching record the folder counts as invalid and is deleted.
                    if (osdProcessDO.isEmpty()) {
                        osdLogger.log(Level.WARNING, "Scan {0} : Invalid Log folder found while scanning Logs : {1} ", new Object[]{logFolderName, ApiFactoryProvider.getFileAccessAPI().getFileName(filePath)});
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(filePath);
                        continue;
                    }
                    Long completedTime;
                    boolean isDeleteLogFile;
                    // A null status column throws on unboxing and ends the whole scan; folders not
                    // yet visited wait for the next run.
                    switch (osdScanLogID) {
                        case 1:
                            completedTime = (Long) osdProcessDO.getFirstValue("ImageDetails", "IMAGE_CREATED_TIME");
                            Integer osdProcessStatus = (Integer) osdProcessDO.getFirstValue("ImageDetails", "IMAGE_STATUS");
                            Integer activeState = (Integer) osdProcessDO.getFirstValue("ImageDetails", "STATUS");
                            // STATUS 2 deletes at once. Otherwise only images whose IMAGE_STATUS
                            // is not 1 and whose creation time is older than the failure timeout
                            // are deleted, so this scan keeps successful images regardless of age.
                            if (activeState == 2) {
                                isDeleteLogFile = true;
                            } else {
                                isDeleteLogFile = (osdProcessStatus != 1) && (completedTime < (osdCurLogDeletionTime - failureLogDeleteionTimeoutinDays));
                            }
                            break;
                        case 2:
                            completedTime = (Long) osdProcessDO.getFirstValue("DeploymentDetails", "COMPLETED_TIME");
                            osdProcessStatus = (Integer) osdProcessDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS");
                            Integer removedState = (Integer) osdProcessDO.getFirstValue("DeploymentDetails", "IS_REMOVED");
                            // IS_REMOVED 1 deletes at once. Otherwise status 1 or 7 takes the
                            // success timeout and any other status the failure timeout, matching
                            // the split in checkandDeleteDeploymentLogs.
                            if (removedState == 1) {
                                isDeleteLogFile = true;
                            } else {
                                Long logDeletionTimeout = ((osdProcessStatus == 1) || (osdProcessStatus == 7)) ? successLogDeleteionTimeoutinDays : failureLogDeleteionTimeoutinDays;
                                isDeleteLogFile = completedTime < (osdCurLogDeletionTime - logDeletionTimeout);
                            }
                            break;
                        default:
                            osdLogger.log(Level.WARNING, "Skipped scanOSDLogFolder due to invalid scan Log ID: {0}", osdScanLogID);
                            return;
                    }
                    if (isDeleteLogFile) {
                        osdLogger.log(Level.WARNING, "Scan {0} : Missed out Log found while scanning Logs : {1} ", new Object[]{logFolderName, ApiFactoryProvider.getFileAccessAPI().getFileName(filePath)});
                        Long logFolderSize = OSDUtil.getInstance().getFolderSize(filePath, null);
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(filePath);
                        // Scan deletions are recorded with a start time of 0 and the record's own
                        // time as the end, since no age window applies.
                        addLogDeletionEntry(osdScanLogID, osdProcessID, 0L, completedTime, logFolderSize);
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in scanAndDeleteOSDeployerLogs()", e);
        }
    }

    /**
     * Keeps the log tree within a budget of license count × per-resource bytes, with the
     * imagingLogs subtree left out of the measured size. When over budget, it runs the folder scan
     * unless cleanup has just run it, measures again, and deletes toward 75% of the budget. It
     * works in three passes: successful deployments, failed images, then failed deployments, each
     * taking whatever target the passes before it left.
     */
    private void checkSizeAndDeleteOSDeployerLogs() {
        try {
            String osdLogDirectory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer";
            String imagingLogDirectory = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer" + File.separator + "imagingLogs";
            // Example: a 700 MB osDeployer tree that holds 100 MB of imaging logs measures 600 MB.
            Long logFolderSize = OSDUtil.getInstance().getFolderSize(osdLogDirectory, null) - OSDUtil.getInstance().getFolderSize(imagingLogDirectory, null);
            Long osdLicenseCount = Long.parseLong(OSDLicenseUtil.getInstance().getTotalLicenseCount().toString());
            // Example: 50 licenses at the default 10,485,760 bytes give a 500 MB budget; 600 MB
            // exceeds it, so the method continues.
            if (logFolderSize < (osdLicenseCount * logFolderSizePerResourceinMB)) {
                osdLogger.log(Level.INFO, "Check size and delete OSDeployer Logs skipped. Log Folder size - {0} License count - {1}", new Object[]{logFolderSize, osdLicenseCount});
                return;
            }
            // True when cleanup has just scanned in this run, because osdLastLogScanandDeleteTime
            // still holds the value loaded before that scan, so the scan is not repeated.
            if (((osdCurLogDeletionTime - osdLastLogScanandDeleteTime) > scanandDeleteLogsTimeoutinDays)) {
                osdLogger.log(Level.INFO, "Delete Invalid and missed out logs skipped as the process would be already finished");
            } else {
                scanAndDeleteOSDeployerLogs(1);
                scanAndDeleteOSDeployerLogs(2);
            }
            // Measured again because the scan may have freed space.
            logFolderSize = OSDUtil.getInstance().getFolderSize(osdLogDirectory, null) - OSDUtil.getInstance().getFolderSize(imagingLogDirectory, null);
            if (logFolderSize < (osdLicenseCount * logFolderSizePerResourceinMB)) {
                osdLogger.log(Level.INFO, "Check size and delete OSDeployer Logs skipped. Log Folder size - {0} License count - {1}", new Object[]{logFolderSize, osdLicenseCount});
                return;
            }
            // Bring the folder size down to 75% of the allowed size
            Long bytestobeDeleted = (logFolderSize - ((osdLicenseCount * logFolderSizePerResourceinMB * 75) / 100));
            // Each window runs from one timeout ago up to now, reaching records younger than those
            // the age-based steps in cleanup delete.
            Long startTime = osdCurLogDeletionTime - successLogDeleteionTimeoutinDays;
            Long endTime = osdCurLogDeletionTime;
            Long bytesDeleted = checkandDeleteDeploymentLogs(startTime, endTime, bytestobeDeleted, false);
            // Each pass subtracts what it freed, and a target at or below zero ends the method.
            bytestobeDeleted = bytestobeDeleted - bytesDeleted;
            if (bytestobeDeleted <= 0L) {
                return;
            }
            startTime = osdCurLogDeletionTime - failureLogDeleteionTimeoutinDays;
            endTime = osdCurLogDeletionTime;
            // Failed images come after successful deployments and before failed deployments, so
            // failed deployment logs, which have the longest retention, are taken last.
            bytesDeleted = checkandDeleteImagingLogs(startTime, endTime, bytestobeDeleted, true);
            bytestobeDeleted = bytestobeDeleted - bytesDeleted;
            if (bytestobeDeleted <= 0L) {
                return;
            }
            bytesDeleted = checkandDeleteDeploymentLogs(startTime, endTime, bytestobeDeleted, true);
            bytestobeDeleted = bytestobeDeleted - bytesDeleted;
            if (bytestobeDeleted <= 0L) {
                return;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in checkSizeandDeleteImagingLogs()", e);
        }
    }

    /**
     * Appends one line describing a deleted folder to deletedImagingLogs.log for scan id 1 or
     * deletedDeploymentLogs.log for scan id 2; any other id is only logged. It writes through
     * writeLogContentToFile directly, so these files get the header and the rewrite on each append
     * but no 2 MB rotation.
     */
    public void addLogDeletionEntry(Integer osdScanLogID, Long osdProcessID, Long startTime, Long endTime, Long logFolderSize) {
        try {
            String deletedlogFilePath = SyMUtil.getInstallationDir() + File.separator + "logs" + File.separator + "osDeployer";
            switch (osdScanLogID) {
                case 1:
                    deletedlogFilePath = deletedlogFilePath + File.separator + "deletedImagingLogs" + ".log";
                    break;
                case 2:
                    deletedlogFilePath = deletedlogFilePath + File.separator + "deletedDeploymentLogs" + ".log";
                    break;
                default:
                    osdLogger.log(Level.WARNING, "Skipped addLogDeletionEntry due to invalid scan Log ID: " + osdScanLogID);
                    return;
            }
            String entryMsg;
            switch (osdScanLogID) {
                case 1:
                    // Each entry starts with a line separator, so after the newline that
                    // writeLogContentToFile adds, entries are separated by a blank line. The
                    // leading timestamp is the local date-time of recording, not the deletion
                    // window.
                    entryMsg = System.lineSeparator() + LocalDateTime.now() + " [IMAGE_ID : " + osdProcessID + "] [startTime : " + startTime + "] [endTime : " + endTime + "] [size : " + logFolderSize + "]";
                    break;
                case 2:
                    entryMsg = System.lineSeparator() + LocalDateTime.now() + " [DEPLOYMENT_ID : " + osdProcessID + "] [startTime : " + startTime + "] [endTime : " + endTime + "] [size : " + logFolderSize + "]";
                    break;
                default:
                    osdLogger.log(Level.WARNING, "Skipped addLogDeletionEntry due to invalid scan Log ID: " + osdScanLogID);
                    return;
            }
            writeLogContentToFile(entryMsg, deletedlogFilePath);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in addLogDeletionEntry()", e);
        }
    }

    /**
     * Counts what the file access API lists under the path, passing log, the extension with its
     * dot removed, as the third argument.
     */
    public int getLogFilesCount(String filePath) throws Exception {
        return ApiFactoryProvider.getFileAccessAPI().getAllFilesList(filePath, null, ".log".replace(".", "")).size();
    }

    /**
     * A split payload goes to OSDAgentUtil with the value 2 only when request parameters are
     * present, an AgentLog payload is stored through processLogData, and anything else is logged
     * as invalid. A split payload with null parameters falls through to the AgentLog check.
     * Exceptions are logged and rethrown, unlike in processIncomingLogData.
     */
    public void processLogFileData(String incomingJSON, HashMap payloadValidationParams) throws Exception {
        try {
            Object json = JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<String, Object>());
            if (parsedJson.containsKey("OSDSplitupJson") && payloadValidationParams != null) {
                Hashtable<String, Object> parsedJsonContent = (Hashtable<String, Object>) parsedJson.get("OSDSplitupJson");
                OSDAgentUtil.getInstance().processOSDSplitupJsonRequest(parsedJsonContent, 2, payloadValidationParams);
            } else if (parsedJson.containsKey("AgentLog")) {
                processLogData(parsedJson);
            } else {
                osdLogger.log(Level.INFO, "Unable to process Log data. Invalid data received");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in processLogFileData() : ", e);
            throw e;
        }
    }

    /**
     * Prefixes the status with IMAGE_CREATION and appends non-empty remarks, so status Success
     * with remarks Retried becomes IMAGE_CREATION - Success | Remarks : Retried. The time is epoch
     * milliseconds turned into a Date; a null time throws on unboxing, as in the sibling log
     * methods.
     */
    public void logImageCreation(Long imageID, String imageName, String computerName, Long time, String status, String remarks) {
        status = "IMAGE_CREATION - " + status;
        if ((remarks != null) && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdImageCreationOneLineLogger, "ImageID : {0} | ImageName : {1} | ComputerName : {2} | Time : {3} | Status : {4}", new Object[]{imageID, imageName, computerName, new Date(time), status});
    }

    /**
     * Same formatting for deployments; only the id, MAC address, time and status appear in the
     * message.
     */
    public void logImageDeployment(Long deploymentID, String macAddress, String serviceTag, Long time, String status, String remarks) {
        status = "IMAGE_DEPLOYMENT - " + status;
        if ((remarks != null) && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdImageDeploymentOneLineLogger, "DeploymentID : {0} | MACAddress : {1} | Time : {2} | Status : {3}", new Object[]{deploymentID, macAddress, new Date(time), status});
    }

    public void logUsmtBackup(Long usmtBackupID, String usmtBackupName, String computerName, Long time, String status, String remarks) {
        status = "USMT_BACKUP - " + status;
        if ((remarks != null) && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdUsmtBackupOneLineLogger, "UsmtBackupID : {0} | UsmtBackupName : {1} | ComputerName : {2} | Time : {3} | Status : {4}", new Object[]{usmtBackupID, usmtBackupName, computerName, new Date(time), status});
    }

    /**
     * The restore line also carries service tag and disk serial; null values print as null.
     */
    public void logUsmtRestore(Long usmtRestoreID, String macAddress, String serviceTag, String diskDriveSerialNumber, Long time, String status, String remarks) {
        status = "USMT_RESTORE - " + status;
        if ((remarks != null) && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdUsmtRestoreOneLineLogger, "UsmtRestoreID : {0} | MACAddress : {1} | ServiceTag : {2} | DiskDriveSerialNumber : {3} | Time : {4} | Status : {5}", new Object[]{usmtRestoreID, macAddress, serviceTag, diskDriveSerialNumber, new Date(time), status});
    }

    /**
     * Adds remarks but no operation prefix. logCopyAgent, logValidateAgent and
     * logInstallOrUninstallAgent add their prefix first, so the remarks follow it; called
     * directly, the status is logged without a tag.
     */
    public void logAgentInstallation(Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        if ((remarks != null) && !remarks.equals("")) {
            status = status + " | Remarks : " + remarks;
        }
        logOneLineLogger(osdAgentInstallationOneLineLogger, "OSDResourceID : {0} | ComputerName : {1} | DomainName : {2} | UserName : {3} | By : {4} | Time : {5} | Status : {6}", new Object[]{osdResourceID, computerName, domainName, userName, doneBy, new Date(time), status});
    }

    public void logCopyAgent(Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        status = "COPY_AGENT - " + status;
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }

    public void logValidateAgent(Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        status = "VALIDATE_AGENT - " + status;
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }

    /**
     * The flag picks INSTALL_AGENT or UNINSTALL_AGENT as the prefix.
     */
    public void logInstallOrUninstallAgent(boolean installAgent, Long osdResourceID, String computerName, String domainName, String userName, String doneBy, Long time, String status, String remarks) {
        if (installAgent) {
            status = "INSTALL_AGENT - " + status;
        } else {
            status = "UNINSTALL_AGENT - " + status;
        }
        logAgentInstallation(osdResourceID, computerName, domainName, userName, doneBy, time, status, remarks);
    }

    /**
     * Uses the placeholder form of Logger.log, so the {0}, {1} markers are filled from
     * logArguments when a handler formats the record, not at the call.
     */
    public void logOneLineLogger(Logger oneLineLogger, String logMessage, Object[] logArguments) {
        oneLineLogger.log(Level.INFO, logMessage, logArguments);
    }
}
