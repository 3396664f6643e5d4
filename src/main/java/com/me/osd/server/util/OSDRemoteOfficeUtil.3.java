package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.osd.server.admin.OSDShareRepository;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public Hashtable getAlreadyMappedHTTPRepositories() throws Exception {
        try {
            Hashtable httpShareRepositories = new Hashtable();
            // Only repositories whose HTTP_STATUS is 1 or 2 count as mapped. Rows that share a
            // SHARE_REPOSITORY_NAME keep the last STORAGE_LOCATION read.
            DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), new int[]{1, 2}, QueryConstants.IN));
            Iterator<Row> repoRows = repoDO.getRows("ShareRepository");
            while (repoRows.hasNext()) {
                Row repoRow = repoRows.next();
                httpShareRepositories.put(repoRow.get("SHARE_REPOSITORY_NAME"), repoRow.get("STORAGE_LOCATION"));
            }
            return httpShareRepositories;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting already mapped HTTP Repositories..." + e);
            throw e;
        }
    }

    /**
     * Fills CONTENT_LENGTH in place for each entry, using the server URL plus its HTTP_URL. The
     * first failure is logged and stops the loop, so later entries are left without the key.
     */
    public void getContentLengthForHTTPRepositories(JSONArray imageReplicationJSONArray) throws Exception {
        try {
            String serverURL = OSDUtil.getInstance().getServerURL();
            for (int i = 0; i < imageReplicationJSONArray.length(); i++) {
                JSONObject imageReplicationJSON = imageReplicationJSONArray.getJSONObject(i);
                String httpURL = serverURL + "/" + imageReplicationJSON.getString("HTTP_URL");
                Long contentLength = OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL);
                imageReplicationJSON.put("CONTENT_LENGTH", contentLength);
            }
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting content length for HTTP repository : " + e);
        }
    }

    public void hostPXEMediaForRO(Long roID) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "Hosting PXE media for RemoteOffice : " + roID);
            JSONObject mediaDetailsJSON = getPeMediaForRO(roID);
            // PE_MEDIA_ID is read through toString, so either a numeric or a string JSON value
            // parses. A missing key throws and lands in the failure path.
            Long mediaId = Long.parseLong(mediaDetailsJSON.get("PE_MEDIA_ID").toString());

            // Replication is queued first, and the publish status is set to -1 afterwards. If
            // anything here throws, the status drops to 0 in the catch instead.
            OSDPEMediaUtil.getInstance().initiateMediaReplication(-1L, mediaId, roID, true);
            getInstance().updatePXEMediaPublishStatus(roID, -1, null);
            sendOnDemandRequestToRO(roID);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            getInstance().updatePXEMediaPublishStatus(roID, 0, null);
        }
    }

    /**
     * Builds the zip at modifiedMediaPath/mediaName from the PXE_BOOT and media subfolders.
     * Returns false on any failure, after deleting the partial zip, so a half-written file is
     * never left behind to be mistaken for a finished one.
     */
    public boolean createMediaZip(String modifiedMediaPath, String mediaName, boolean recreateMedia) throws Exception {
        OutputStream streamToWriteZip = null;
        String mediaPath = modifiedMediaPath + File.separator + mediaName;
        try {
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // With recreateMedia set, an existing zip is removed first so the existence check
            // below lets it be rebuilt. Without the flag, an existing zip is kept and the method
            // returns true without rebuilding it.
            if (recreateMedia && fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(mediaPath)) {
                mediaLogger.log(Level.INFO, "Deleting {0} file - {1}", new Object[]{mediaName, mediaPath});
                fileAccessAPI.deleteFile(mediaPath);
            }
            mediaLogger.log(Level.INFO, "Creating {0} for remote Office...", mediaName);
            if (!fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(mediaPath)) {
                ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<>();
                OSDUtil.getInstance().addFilesToZipList(filesToZip, modifiedMediaPath + File.separator + "PXE_BOOT", "", "");
                OSDUtil.getInstance().addFilesToZipList(filesToZip, modifiedMediaPath + File.separator + "media", "", "");
                HashMap streamMap = fileAccessAPI.getOutputStream(mediaPath);
                streamToWriteZip = (OutputStream) streamMap.get("outputstream");
                OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
                mediaLogger.log(Level.INFO, "{0} zip created for remote Office...", mediaName);
            }
        } catch (Exception e) {
            OSDMETrackUtil.getInstance().invokePxeMediaZipCreationFailureMETrackListener(0, 80102);
            mediaLogger.log(Level.WARNING, "Exception in hosting PXE media for Remote Office : ", e);
            ApiFactoryProvider.getFileAccessAPI().deleteFile(mediaPath);
            return false;
        } finally {
            if (streamToWriteZip != null) {
                streamToWriteZip.close();
            }
        }
        return true;
    }

    public void modifyOSDROConfigForAllRO(Object[] roIDs, String paramName, Object paramValue) throws Exception {
        try {
            Criteria roCriteria = null;
            // A null or empty roIDs leaves the criteria null, and the query then applies to every
            // OSDPolicyToBranchOfficeRel row. An empty array therefore updates all remote offices,
            // not none.
            if (roIDs != null && roIDs.length > 0) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roIDs, QueryConstants.IN);
            }
            modifyOSDROConfigForAllRO(roCriteria, paramName, paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSON for all Remote Office : ", e);
        }
    }

    public void modifyOSDROConfigForAllRO(Criteria roCriteria, String paramName, Object paramValue) throws Exception {
        try {
            DataObject roDO = getROPolicyDO(roCriteria);
            Iterator<Row> roIterator = roDO.getRows("OSDPolicyToBranchOfficeRel");
            while (roIterator.hasNext()) {
                Long roID = (Long) roIterator.next().get("BRANCH_OFFICE_ID");
                modifyROConfigJSON(roID, paramName, paramValue);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying ROConfig JSOn for all Remote Office : ", e);
        }
    }

    public DataObject getROPolicyDO(Long roID) throws Exception {
        try {
            Criteria roCriteria = null;
            // A null roID likewise fetches the rows for all remote offices.
            if (roID != null) {
                roCriteria = new Criteria(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL);
            }
            return getROPolicyDO(roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    public DataObject getROPolicyDO(Criteria roCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDPolicyToBranchOfficeRel", roCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ROPolicyDO : " + e);
            throw e;
        }
    }

    public boolean isReplicationPolicyWindowOpen(String replicationDaysStr, String replicationStartTimeStr, String replicationEndTimeStr) throws Exception {
        boolean isWindowOpen = false;
        List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
        // Times are expected as "HH:mm" in 24-hour form. Seconds or other parts after the minutes
        // are ignored.
        int replicationStartHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
        int replicationStartMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);
        int replicationEndHour = Integer.parseInt(replicationEndTimeStr.split(":")[0]);
        int replicationEndMinute = Integer.parseInt(replicationEndTimeStr.split(":")[1]);

        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);

        // Both window edges are inclusive to the minute. The start must not be after the end,
        // because a window that crosses midnight never tests open. An entry in replicationDays is
        // checked only against the current day-of-week. Day numbers are Calendar.DAY_OF_WEEK
        // values, where 1 is Sunday.
        if (replicationDays.contains(currentDay)
                && (currentHour > replicationStartHour || (currentHour == replicationStartHour && currentMinute >= replicationStartMinute))
                && (currentHour < replicationEndHour || (currentHour == replicationEndHour && currentMinute <= replicationEndMinute))) {
            isWindowOpen = true;
        }
        return isWindowOpen;
    }

    public String getNextReplicationPeriod(String replicationDaysStr, String replicationStartTimeStr) throws Exception {
        try {
            List<Integer> replicationDays = getReplicationDays(replicationDaysStr);
            int replicationHour = Integer.parseInt(replicationStartTimeStr.split(":")[0]);
            int replicationMinute = Integer.parseInt(replicationStartTimeStr.split(":")[1]);

            Calendar calendar = Calendar.getInstance();
            int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
            int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
            int currentMinute = calendar.get(Calendar.MINUTE);

            int replicationDay = currentDay;
            // Walk forward through the week (days 1..7) until a replication day is found
            if (isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1) {
                // Days follow Calendar.DAY_OF_WEEK numbering, 1..7. The modulo wraps 7 to 0, which
                // is then mapped back to 7, so the walk runs 6 -> 7 -> 1 -> 2. It never ends if
                // replicationDays holds no value in 1..7.
                replicationDay = ((replicationDay + 1) % 7);
                replicationDay = replicationDay == 0 ? 7 : replicationDay;
                while (isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute) == -1) {
                    replicationDay = ((replicationDay + 1) % 7);
                    replicationDay = replicationDay == 0 ? 7 : replicationDay;
                }
            }
            // The walk can stop on a day where the check returns replicationDay + 7. That happens
            // only when today is the single replication day and its start time has passed.
            // Re-evaluating here picks up that value. For example, with day 3 only, today 3 and
            // the start time gone, the result is 10, and dayDiff below becomes 7.
            replicationDay = isThisDayInvolved(replicationDays, replicationHour, replicationMinute, replicationDay, currentDay, currentHour, currentMinute);
            // Gives the days from today to the target. A target later in this week subtracts
            // directly. An earlier day wraps into next week: from today 6 (Friday) to 2 (Monday)
            // is 7 - 6 + 2 = 3.
            int dayDiff = replicationDay > currentDay ? replicationDay - currentDay : (replicationDay == currentDay ? 0 : (7 - currentDay + replicationDay));
            // The day offset is computed in int milliseconds and added to the current time. Only
            // the date part of the result is formatted.
            return Utils.getDate(System.currentTimeMillis() + (dayDiff * 24 * 60 * 60 * 1000), "EEEE dd MMM, yyyy");
        } catch (NumberFormatException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting next Replication period..." + e);
            return "";
        }
    }

    /**
     * Parses a comma-separated day list, such as "2,4,6". There is no trimming, so a space after a
     * comma fails Integer.valueOf with a NumberFormatException.
     */
    private List getReplicationDays(String replicationDaysStr) {
        List<String> replicationDaysListStr = Arrays.asList(replicationDaysStr.split(","));
        List<Integer> replicationDays = new ArrayList<>();
        for (String s : replicationDaysListStr) {
            replicationDays.add(Integer.valueOf(s));
        }
        return replicationDays;
    }

    // Returns the day if replication can run on it, the same day a week later when it is the only
    // replication day and today's start time has passed, otherwise -1
    private int isThisDayInvolved(List replicationDays, int replicationHour, int replicationMinute, int replicationDay, int currentDay, int currentHour, int currentMinute) {
        if (replicationDays.contains(replicationDay)) {
            if (replicationDay == currentDay) {
                // For today, a start time strictly later than now is still reachable. When it is
                // equal or past, today counts only as next week's occurrence, and only if it is
                // the sole replication day. Otherwise the caller moves on to the next listed day.
                if (replicationHour > currentHour) {
                    return replicationDay;
                } else if (replicationHour == currentHour) {
                    if (replicationMinute > currentMinute) {
                        return replicationDay;
                    } else {
                        if (replicationDays.size() == 1) {
                            return replicationDay + 7;
                        } else {
                            return -1;
                        }
                    }
                } else {
                    if (replicationDays.size() == 1) {
                        return replicationDay + 7;
                    } else {
                        return -1;
                    }
                }
            } else {
                return replicationDay;
            }
        } else {
            return -1;
        }
    }

    public void processRemoteOfficeStatusJSON(String incomingJSON) throws Exception {
        try {
            // BRANCH_OFFICE_ID, OSD_TASK_ID and STATUS must all be present. Any parse failure, or
            // an unknown OSD_TASK_ID, ends with only a log entry, and no status is updated.
            Object json = com.me.osd.server.util.JSONCreator.getInstance().getJson(incomingJSON);
            Hashtable<String, Object> parsedJson = com.me.osd.server.util.JSONParser.getInstance().parseJson(json, new Hashtable<>());
            Hashtable<String, Object> roStatusHash = (Hashtable) parsedJson.get("OSDROStatus");
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            int taskID = Integer.parseInt(roStatusHash.get("OSD_TASK_ID").toString());
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
            // OSD_TASK_ID selects the handler: 1-2 for the DS, 3 for repository validation, 4-6
            // for PXE server components, 7 for the PXE media, 8-9 for image replication and its
            // follow-up, 10 for deletion, 11 for image validation and 12 for share validation.
            switch (taskID) {
                case 1:
                case 2:
                    osdLogger.log(Level.INFO, "Received JSON for DS status update...");
                    processDSStatusJSON(roID, taskID, status, roStatusHash);
                    break;
                case 3:
                    osdLogger.log(Level.INFO, "Received JSON for Remote Office Repository validation...");
                    processRepoValidationJSON(status, roStatusHash);
                    break;
                case 4:
                case 5:
                case 6:
                    mediaLogger.log(Level.INFO, "Received JSON for PXE server status update...");
                    processPXEServerComponentStatusJSON(roID, taskID, status, roStatusHash);
                    break;
                case 7:
                    mediaLogger.log(Level.INFO, "Received JSON for PXE media status update...");
                    OSDPEMediaUtil.getInstance().processPXEMediaPublishStatusJSON(roID, status, roStatusHash);
                    break;
                case 8:
                    osdLogger.log(Level.INFO, "Received JSON for Image replication status update...");
                    processImageReplicationStatusJSON(roID, status, roStatusHash);
                    break;
                case 9:
                    osdLogger.log(Level.INFO, "Received JSON for Post Image replication status update...");
                    processPostImageReplicationStatusJSON(roID, roStatusHash);
                    break;
                case 10:
                    osdLogger.log(Level.INFO, "Received JSON for Image deletion status update...");
                    processImageDeletionStatusJSON(roID, roStatusHash);
                    break;
                case 11:
                    osdLogger.log(Level.INFO, "Received JSON for Image validation status update...");
                    processImageValidationStatusJSON(roID, status, roStatusHash);
                    break;
                case 12:
                    osdLogger.log(Level.INFO, "Received JSON for image share vaildation...");
                    processImageRepositoryStatus(status, roStatusHash);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Remote Office status JSON..." + e);
        }
    }

    public void addDataToImgReplicationQueue(String queueData, String fileName, String queueName, int queueDataType, HashMap payloadValidationParams) {
        try {
            DCQueueData qData = new DCQueueData();
            qData.queueDataType = queueDataType;
            qData.postTime = System.currentTimeMillis();
            qData.fileName = fileName;
            qData.customerID = CustomerInfoUtil.getInstance().getCustomerId();
            qData.priority = Boolean.FALSE;
            // All four keys must be present in payloadValidationParams. A missing one throws
            // before anything is queued, and the data is then only logged.
            String servletContext = payloadValidationParams.get("servletContext").toString();
            String requestURI = payloadValidationParams.get("requestURI").toString();
            String contentType = payloadValidationParams.get("contentType").toString();
            String actionToCall = payloadValidationParams.get("actionToCall").toString();
            qData.servletContextPath = servletContext;
            qData.requestURI = requestURI;
            qData.contentType = contentType;
            qData.operationValue = actionToCall;
            qData.isAgentQueue = true;
            DCQueueHandler.addToQueue(queueName, qData, queueData);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while adding data to queue : " + queueData, e);
        }
    }

    private void processDSStatusJSON(Long roID, int taskID, int status, Hashtable<String, Object> dsStatusHash) throws Exception {
        try {
            DataObject dsDO = getDSDO(roID);
            Row dsRow = dsDO.getRow("OSDDSDetails");
            // A status other than 0 or 1, or a taskID other than 1 or 2, still writes DS_STATUS -1
            // and empty remarks. No event is logged in that case, because i18nKey stays empty.
            int dsStatus = -1;
            String remarks = "";
            String i18nKey = "";
            int event = 0;
            if (taskID == 1) {
                event = 10035;
                if (status == 1) {
                    dsStatus = 1;
                    remarks = I18N.getMsg("osd.ro.ds.INSTALLED_SUCCESSFULLY", new Object[0]);
                    OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(true);
                    i18nKey = "osd.ro.settings.DS_INSTALL_SUCCESS_EVENT";
                    OSDPEMediaUtil.getInstance().checkAndInitiateDeploymentKitInstallation(roID);
                } else if (status == 0) {
                    dsStatus = 0;
                    remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
                    OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(true, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
                    i18nKey = "osd.ro.settings.DS_INSTALL_FAILED_EVENT";
                }
            } else if (taskID == 2) {
                event = 10036;
                if (status == 1) {
                    dsStatus = 2;
                    remarks = I18N.getMsg("osd.ro.ds.UNINSTALLED_SUCCESSFULLY", new Object[0]);
                    OSDMETrackUtil.getInstance().invokeDSSuccessMETrackListener(false);
                    i18nKey = "osd.ro.settings.DS_UNINSTALL_SUCCESS_EVENT";
                } else if (status == 0) {
                    // A failed uninstall is stored as -2, which keeps it apart from a failed
                    // install (0). The successful states are 1 for installed and 2 for
                    // uninstalled.
                    dsStatus = -2;
                    remarks = dsStatusHash.get("ERROR_MESSAGE").toString();
                    OSDMETrackUtil.getInstance().invokeDSFailedMETrackListener(false, Integer.parseInt(dsStatusHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(dsStatusHash.get("INTERNAL_ERROR_CODE").toString()));
                    i18nKey = "osd.ro.settings.DS_UNINSTALL_FAILED_EVENT";
                }
            }
            dsRow.set("DS_STATUS", dsStatus);
            dsRow.set("REMARKS", remarks);
            dsDO.updateRow(dsRow);
            // Error details are kept as one row per office. The row is created on the first
            // failure and overwritten on later ones. It is not cleared on success.
            if (status == 0) {
                Row dsErrorRow = dsDO.getRow("OSDDSErrorCode");
                if (dsErrorRow == null) {
                    dsErrorRow = new Row("OSDDSErrorCode");
                    dsErrorRow.set("BRANCH_OFFICE_ID", roID);
                    dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
                    dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
                    dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
                    dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
                    dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
                    dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
                    dsDO.addRow(dsErrorRow);
                } else {
                    dsErrorRow.set("SYSTEM_ERROR_CODE", dsStatusHash.get("SYSTEM_ERROR_CODE"));
                    dsErrorRow.set("INTERNAL_ERROR_CODE", dsStatusHash.get("INTERNAL_ERROR_CODE"));
                    dsErrorRow.set("SYSTEM_MODULE", dsStatusHash.get("SYSTEM_MODULE"));
                    dsErrorRow.set("INTERNAL_MODULE", dsStatusHash.get("INTERNAL_MODULE"));
                    dsErrorRow.set("SYSTEM_LINE_NUMBER", dsStatusHash.get("SYSTEM_LINE_NUM"));
                    dsErrorRow.set("INTERNAL_LINE_NUMBER", dsStatusHash.get("INTERNAL_LINE_NUM"));
                    dsDO.updateRow(dsErrorRow);
                }
            }
            SyMUtil.getPersistence().update(dsDO);
            // An event is written only when one of the four outcomes above matched. Its argument
            // is the remote office name.
            if (!i18nKey.equalsIgnoreCase("")) {
                Object i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                DCEventLogUtil.getInstance().addEvent(event, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing OSD DS status JSON..." + e);
        }
    }
}
