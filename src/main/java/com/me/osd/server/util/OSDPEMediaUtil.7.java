package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPEMediaUtil {
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    MediaService mediaService = new MediaService();

    /**
     * Applies a remote office's media creation or modification result to PEMediaDetails and its
     * SelectedPEDrivers rows, then records ME Track, triggers publish or copy, and updates SD task
     * status. STATUS, PE_MEDIA_ID and BRANCH_OFFICE_ID must be present and numeric. Otherwise the
     * exception is logged and nothing is saved. No match for the media and office pair only logs
     * at INFO.
     */
    public void processROMediaProgressJSON(Hashtable<String, Object> roStatusHash) {
        try {
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString()); //0-Failed, 1-Success
            Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            
            // Comparator 0 is equality. Both the media ID and the office ID must match, so a
            // report from another office cannot update this media.
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, 0);
            mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), roID, 0));
            DataObject mediaDetailsDO = getInstance().getMediaDriversDO(mediaCriteria);
            boolean isFailedDrivers = false;
            if (!mediaDetailsDO.isEmpty()) {
                Row mediaRow = mediaDetailsDO.getRow("PEMediaDetails");
                // Captured now because MEDIA_STATUS is overwritten before the type 3 copy logic
                // needs the old value.
                int existingMediaStatus = Integer.parseInt(mediaRow.get("MEDIA_STATUS").toString());
                // Computed before any row changes, from the response and the row as loaded. Its
                // STATUS and MESSAGE become the final MEDIA_STATUS and REMARKS further down.
                Hashtable statusRemarksHash = getInstance().getMediaStatusAndRemarksFromResponse(roStatusHash, mediaRow);

                long customerID = Long.parseLong(mediaRow.get("CUSTOMER_ID").toString());
                int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());

                //Update drivers table
                int successDriversCount = 0;
                if(roStatusHash.containsKey("SuccessDrivers")) {
                    List successDriversList = (ArrayList) roStatusHash.get("SuccessDrivers");
                    successDriversCount = successDriversList.size();
                    // Comparator 8 with an array matches any of the listed driver IDs. Only rows
                    // already loaded in mediaDetailsDO are touched, so IDs not in that object are
                    // skipped.
                    Iterator successDriversItr = mediaDetailsDO.getRows("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID"), successDriversList.toArray(), 8));
                    while (successDriversItr.hasNext()) {
                        Row successDriverRow = (Row) successDriversItr.next();
                        successDriverRow.set("STATUS", 0);
                        successDriverRow.set("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_ADDED_SUCCESSFULLY", new Object[0]));
                        mediaDetailsDO.updateRow(successDriverRow);
                    }
                    // The list is replaced by its count for the ME Track update
                    roStatusHash.put("SuccessDrivers", successDriversCount);
                }
                if(roStatusHash.containsKey("FailedDrivers")) {
                    ArrayList<Hashtable<String, Object>> failedDriversList = (ArrayList) roStatusHash.get("FailedDrivers");
                    for (Hashtable<String, Object> failedDriverHash : failedDriversList) {
                        // The flag is set inside the loop, so an empty FailedDrivers list leaves
                        // it false.
                        isFailedDrivers = true;
                        Criteria failedDriverCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID"), failedDriverHash.get("DRIVER_ID"), 0);
                        Row failedDriverRow = mediaDetailsDO.getRow("SelectedPEDrivers", failedDriverCriteria);
                        // A reported DRIVER_ID with no matching row is ignored rather than treated
                        // as an error.
                        if (failedDriverRow != null) {
                            failedDriverRow.set("STATUS", 1);
                            failedDriverRow.set("REMARKS", failedDriverHash.get("ERROR_MESSAGE"));
                            mediaDetailsDO.updateRow(failedDriverRow);
                        }
                    }
                }
                // Drivers still pending are marked as added
                if(status == 1 || isFailedDrivers) {
                    Criteria successCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(-1), 0);
                    Iterator successDriversItr = mediaDetailsDO.getRows("SelectedPEDrivers", successCriteria);
                    while (successDriversItr.hasNext()) {
                        Row successDriverRow = (Row) successDriversItr.next();
                        successDriverRow.set("STATUS", 0);
                        successDriverRow.set("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_ADDED_SUCCESSFULLY", new Object[0]));
                        mediaDetailsDO.updateRow(successDriverRow);
                    }
                }

                //Once media files creation is finished, update media folder size & file size
                if (status == 0 || status == 1) {
                    //Reset PE media creation status flag
                    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));

                    //Update media size & version
                    mediaRow.set("MEDIA_FOLDER_SIZE", roStatusHash.get("MEDIA_FOLDER_SIZE"));
                    mediaRow.set("MEDIA_FILE_SIZE", roStatusHash.get("MEDIA_FILE_SIZE"));
                    mediaRow.set("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
                }

                // ERROR_CODE must also be present and numeric whenever INTERNAL_ERROR_CODE is
                // sent. Otherwise the whole update is abandoned before anything is saved.
                if (roStatusHash.containsKey("INTERNAL_ERROR_CODE")) {
                    int internalErrorCode = Integer.parseInt(roStatusHash.get("INTERNAL_ERROR_CODE").toString());
                    Long systemErrorCode = Long.parseLong(roStatusHash.get("ERROR_CODE").toString());
                    addOrUpdateMediaErrorCode(internalErrorCode, systemErrorCode, mediaID);
                }
                
                //Update PEMediaDetails table
                mediaRow.set("MEDIA_STATUS", statusRemarksHash.get("STATUS"));
                mediaRow.set("REMARKS", statusRemarksHash.get("MESSAGE"));
                mediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                mediaDetailsDO.updateRow(mediaRow);
                // A single persistence update writes both the driver rows and the media row
                // changed above.
                SyMUtil.getPersistence().update(mediaDetailsDO);
                
                // This runs after the persistence update, so it reads the new MEDIA_STATUS from
                // mediaRow and the driver count put into roStatusHash above.
                updateMediaMETrack(mediaRow, roStatusHash);

                
                if (status == 1) {
                    // The SD task media status is set to 2 on success and to 3 on failure. Any
                    // STATUS other than 0 or 1 changes neither.
                    SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaID, 2);
                    MediaService mediaService = new MediaService();

                    String mediaStoredPath = getTemporaryPEMediaPath(mediaRow);
                    if (mediaType == 1) {
                        ArrayList<String> remoteOfficeList = mediaService.getRemoteOfficeIdsToPublish(mediaID);
                        mediaService.publishPXEToRO(false, mediaID, remoteOfficeList, customerID);
                    } else if (mediaType == 3) {
                        // Status 13 on the stored row, read before this update overwrote it,
                        // selects the "_modifying_" copy path, and the copy happens only when the
                        // download office is not the local office. Any other prior status copies
                        // to the plain temporary path.
                        if (existingMediaStatus == 13) {
                            Long remoteOfficeID = getRoIdForDownload(mediaID);
                            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                                mediaService.copyPeMedia(mediaType, mediaRow, false, mediaStoredPath + "_modifying_" + mediaID);
                            }
                        } else {
                            mediaService.copyPeMedia(mediaType, mediaRow, false, mediaStoredPath);
                        }
                    }
                    DeploymentUtil.getInstance().processZerTouchFolderCreation(mediaID, Boolean.TRUE);
                } else if (status == 0) {
                    DeploymentUtil.getInstance().processZerTouchFolderCreation(mediaID, Boolean.FALSE);
                    SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaID, 3);
                }
                
            } else {
                mediaLogger.log(Level.INFO, "Media DO empty.. Hence creation/modification status not updated.");
            }
            
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office media creation/modification JSON...:{0}", new Object[] {e});
        }
    }

    
    /**
     * Handles a remote office media action reply. It forwards to the PXE publish status handler
     * only when the media belongs to that office. Parse failures are logged and dropped.
     */
    public void processROMediaActionsJSON(Hashtable<String, Object> roStatusHash) {
        try {
            mediaLogger.log(Level.INFO, "Going to process RO media actions JSON response...");
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
            Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, 0);
            mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), roID, 0));
            DataObject mediaDetailsDO = getInstance().getMediaDriversDO(mediaCriteria);
            
            if(!mediaDetailsDO.isEmpty()) {
                mediaLogger.log(Level.INFO, "Received JSON for PXE media status update...");
                getInstance().processPXEMediaPublishStatusJSON(roID, status, roStatusHash);
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in processing RO Media actions JSON...:{0}", new Object[] {ex});
        }
    }
    
    /**
     * Sends ME Track events based on the media status that was just saved. Success statuses 2, 5
     * and 9 all send the creation success event. Failure statuses 3, 6 and 8 send creation,
     * modification and update failure events. Any other combination sends nothing.
     */
    private void updateMediaMETrack(Row mediaRow, Hashtable<String, Object> roStatusHash) {
        mediaLogger.log(Level.INFO, "going to update ME Track for media");
        int status = Integer.parseInt(roStatusHash.get("STATUS").toString()); //0-Failed, 1-Success

        int mediaArchitecture = Integer.parseInt(mediaRow.get("PE_MEDIA_ARCHITECTURE").toString());
        int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());
        int mediaStatus = Integer.parseInt(mediaRow.get("MEDIA_STATUS").toString());

        int successDriversCount = 0;
        String mediaTypeStr = mediaService.getMediaType(mediaType);
        String mediaArchitectureStr = mediaService.getMediaArchitecture(mediaArchitecture);

        if (roStatusHash.containsKey("SuccessDrivers")) {
            successDriversCount = Integer.parseInt(roStatusHash.get("SuccessDrivers").toString());
        }
        if (status == 1) {
            if (mediaStatus == 2) {
                OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount);
            } else if (mediaStatus == 5) {
                OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount);
            } else if (mediaStatus == 9) {
                OSDMETrackUtil.getInstance().invokeMediaCreationSuccessMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount);
            }
        } else if (status == 0) {
            // ERROR_CODE is required on failure. If it is missing, the exception propagates to the
            // caller's catch after the database update has already been committed.
            int errorCode = Integer.parseInt(roStatusHash.get("ERROR_CODE").toString());
            roStatusHash.get("ERROR_MESSAGE").toString();
            int internalErrorCode = 0;
            if (roStatusHash.containsKey("INTERNAL_ERROR_CODE")) {
                // A present but null INTERNAL_ERROR_CODE is treated as 0.
                internalErrorCode = roStatusHash.get("INTERNAL_ERROR_CODE") != null ? Integer.parseInt(roStatusHash.get("INTERNAL_ERROR_CODE").toString()) : 0;
            }
            if (mediaStatus == 3) {
                OSDMETrackUtil.getInstance().invokeMediaCreationFailedMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount, errorCode, internalErrorCode);
            } else if (mediaStatus == 6) {
                OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(mediaTypeStr, mediaArchitectureStr, successDriversCount, errorCode, internalErrorCode);
            } else if (mediaStatus == 8) {
                OSDMETrackUtil.getInstance().invokeMediaUpdateFailedMETrackListener(mediaTypeStr, mediaArchitectureStr, errorCode, internalErrorCode);
            }
        }
    }



    /**
     * Marks the PE tool install for an office as in progress (status 2, 0 percent) by inserting a
     * row or resetting the existing one, then starts a timeout scheduler for those tool IDs. A
     * winPEVersion of 0 or below matches any version of that office's row.
     */
    public void constructToolInstallDO(int winPEVersion, Long remoteOfficeId) {
        Row toolDownloadRow = new Row("PEToolInstallationDetails");
        try{
            Criteria peInstallationCri = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
            if(winPEVersion > 0){
                peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), Integer.valueOf(winPEVersion), 0));
            }
            DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(peInstallationCri);
            if(toolDownloadDO.isEmpty()){
                DataObject toolInstallationDO = SyMUtil.getPersistence().constructDataObject();

                // Paths come from the office defaults and are written only for a new row. An
                // existing row keeps its paths.
                Map winPEDefaultDownloadSettings = new MediaService().getWinPeDownloadDefaultSettings(remoteOfficeId);
                toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", winPEDefaultDownloadSettings.get("downloadPath"));
                toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", winPEDefaultDownloadSettings.get("installPath"));
                toolDownloadRow.set("PE_TOOL_STATUS", 2);
                toolDownloadRow.set("PE_TOOL_VERSION",winPEVersion);
                toolDownloadRow.set("COMPLETED_PERCENT", 0);
                toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                toolDownloadRow.set("INSTALL_USMT", true);
                toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
                toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

                toolInstallationDO.addRow(toolDownloadRow);
                SyMUtil.getPersistence().add(toolInstallationDO);

            }else {
                // Only the first matching row is reset, even if the criteria match several.
                toolDownloadRow = toolDownloadDO.getFirstRow("PEToolInstallationDetails");
                toolDownloadRow.set("PE_TOOL_STATUS", 2);
                toolDownloadRow.set("PE_TOOL_VERSION",winPEVersion);
                toolDownloadRow.set("COMPLETED_PERCENT", 0);
                toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                toolDownloadRow.set("INSTALL_USMT", true);
                toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
                toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                toolDownloadDO.updateRow(toolDownloadRow);
                SyMUtil.getPersistence().update(toolDownloadDO);
            }
            // This reads toolDownloadDO, so on the insert path it is empty and the scheduler
            // receives no IDs.
            Iterator<Row> inProgressTools = toolDownloadDO.getRows("PEToolInstallationDetails");
            List<Long> toolIds = DBUtil.getColumnValuesAsList(inProgressTools, "PE_TOOL_ID");

            OSDUtil.getInstance().invokeEventTimeoutScheduler(toolIds, 7);

        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING,"Caught exception while constructing tool install data object :{0}",new Object[]{e});
        }
        
    }
    
    /**
     * Moves the tool install row through its states based on the flags. Progress below 100 keeps
     * status 2. Reaching 100 sets status 3. A failure sets status 0 below 100 and status 4 at 100,
     * and a stop sets status 5. Finishing at 100 without failure sets status 1. Flag combinations
     * not listed change nothing.
     */
    public void updateToolInstallDO(int winPEVersion, Long remoteOfficeId, int completedPercent, boolean inProgress, boolean isFailed,boolean isStopped,String remarks) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), Integer.valueOf(winPEVersion), 0);
            criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));

            if (completedPercent < 100 && inProgress && !isFailed) {
                // Progress updates apply only while the row is still at status 2, so late progress
                // after completion or failure is ignored.
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2}, 8));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 2);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                // The update runs even when no row matched, which persists an empty object.
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent == 100 && inProgress && !isFailed) {
                criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, 8));
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 3);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent < 100 && !inProgress && isFailed) {
                // This replaces the version and office criteria, so it matches every row at status
                // 2.
                criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2}, 8);
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", isStopped ? 5 : 0);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent == 100 && !inProgress && isFailed) {
                // This replaces the version and office criteria, so it matches every row at status
                // 3.
                criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{3}, 8);
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", isStopped ? 5 : 4);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            } else if (completedPercent == 100 && !inProgress && !isFailed) {
                // This also matches every row at status 2 or 3, regardless of version or office.
                criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), new int[]{2,3}, 8);
                DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
                if (!toolDownloadDO.isEmpty()) {
                    toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 1);
                    toolDownloadDO.set("PEToolInstallationDetails", "COMPLETED_PERCENT", completedPercent);
                    toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", remarks);
                    toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
                }
                SyMUtil.getPersistence().update(toolDownloadDO);
            }
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Caught exception while updating tool install data object:{0}", new Object[]{e});
        }
    }
    
    
    
}
