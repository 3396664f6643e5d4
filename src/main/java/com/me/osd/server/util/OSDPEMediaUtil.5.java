package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.DriverService;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDPEMediaUtil {
    
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    
    MediaService mediaService = new MediaService();
    DriverService driverService = new DriverService();

    public void initiateMediaCreation() {
        try {
            // Each guard below returns without touching any media, so only one media creation,
            // WinPE kit download or vendor driver download runs at a time.
            if(mediaService.isMediaCreationInProgress() != 0){
                mediaLogger.log(Level.INFO, "[OSDPEMediaUtil] initiateMediaCreation : END due to another media creation is in progress");
                return;
            }
            if(mediaService.isWinPeDownloadInProgress()){
                mediaLogger.log(Level.INFO, "[OSDPEMediaUtil] initiateMediaCreation : END due to adk kit download in progress");
                return;
            }
            if(driverService.isVendorDriverDownloadInProgress()){
            	mediaLogger.log(Level.INFO, "[OSDPEMediaUtil] initiateMediaCreation : END due to vendor Driver download download in progress");
                return;
            }
            // Version -1 fetches the installed tools of the local office whatever their version;
            // only the first entry is read further down.
            List<Map> installedWinPETools = mediaService.getWinPeTools(-1, "isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", OSDConstants.LOCAL_OFFICE);
            /*
            * Only media entries with status -4, -5 or -6 in PEMediaDetails are considered
            */
           Criteria criteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{-4, -5, -6}, 8);
           DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(criteria);
           if(!mediaDetailsDo.isEmpty()){
                SortColumn sortCol = new SortColumn("PEMediaDetails", "PE_MEDIA_ID", true);
                mediaDetailsDo.sortRows("PEMediaDetails", new SortColumn[]{sortCol});
                Iterator<Row> mediaDetailRows = mediaDetailsDo.getRows("PEMediaDetails");
                Row mediaDetailRow = null;
                long mediaId = -1L;
                int mediaStatus = 0;
                int winPeVersion;
                // Rows are walked in ascending PE_MEDIA_ID order, so the oldest pending media is
                // handled first. The loop stops at the first media whose WinPE tool version is
                // available locally; media whose tool is missing are skipped after kicking off the
                // tool or driver download they need.
                while(mediaDetailRows.hasNext()){
                    mediaDetailRow = mediaDetailRows.next();
                    mediaId = Long.parseLong(mediaDetailRow.get("PE_MEDIA_ID").toString());
                    mediaStatus = Integer.parseInt(mediaDetailRow.get("MEDIA_STATUS").toString());
                    winPeVersion = Integer.parseInt(mediaDetailRow.get("PE_TOOL_VERSION").toString());
                    List<Map> winPeToolDetails = mediaService.getWinPeTools(winPeVersion, "peToolPath", OSDConstants.LOCAL_OFFICE);
                    if(winPeToolDetails.isEmpty()){
                        DataObject peToolInstallationDetailsDo = mediaService.getPeToolInstallationDetailsDo(mediaId);
                        if(!peToolInstallationDetailsDo.isEmpty()){
                            try{
                                Row peToolRow = peToolInstallationDetailsDo.getRow("PEToolInstallationDetails");
                                if(Integer.parseInt(peToolRow.get("PE_TOOL_STATUS").toString()) == -1){
                                    mediaService.initiateWinPeDownload(peToolRow);
                                    // Returns right after starting a WinPE download, so at most
                                    // one download is started per call and no media creation runs
                                    // alongside it.
                                    return;
                                }
                            } catch(Exception e){
                                mediaLogger.log(Level.WARNING, "Exception in while initiating Win pe download:{0}", new Object[]{e});
                            }
                        } else {
                            if(driverService.driverVendorDownloadRequired(mediaId)) {
                            	driverService.initiateDriverVendorDownload(mediaId);
                            }
                        }
                        // When the loop ends without a break, mediaDetailRow still holds the last
                        // skipped row, so the checks after the loop can still act on a media whose
                        // tool is not available.
                        continue;
                    }
                    String peToolPath = mediaDetailRow.get("PE_TOOL_PATH").toString();
                    // A stored empty path is filled from the first matching installed tool and
                    // saved at once, so later runs see the resolved path.
                    if(peToolPath.isEmpty()){
                        peToolPath = winPeToolDetails.get(0).get("peToolPath").toString();
                        mediaDetailRow.set("PE_TOOL_PATH", peToolPath);
                        mediaDetailsDo.updateRow(mediaDetailRow);
                        SyMUtil.getPersistence().update(mediaDetailsDo);
                    }
                    break;
                }
                // Only reached after the loop has picked a row; if the installed tools lack
                // deployment tools or Windows PE, the picked media is failed instead of started. A
                // pending create (-4) becomes 3 and a pending modify or update becomes 6, and no
                // creation is attempted.
                if(mediaId != -1L && mediaStatus != 0 && mediaDetailRow != null && !installedWinPETools.isEmpty() && (Integer.parseInt(installedWinPETools.get(0).get("isDeploymentToolsAvailable").toString()) != 1 || Integer.parseInt(installedWinPETools.get(0).get("isWindowsPe").toString()) != 1)){
                    mediaDetailRow.set("MEDIA_STATUS", mediaStatus == -4 ? 3 : 6 );
                    mediaDetailRow.set("REMARKS", I18N.getMsg("osd.media.tool.PE_TOOL_PARTIAL_INSTALL"));
                    mediaDetailsDo.updateRow(mediaDetailRow);
                    SyMUtil.getPersistence().update(mediaDetailsDo);
                    return;
                }
                /*
                * Checking again whether any other media creation is in progress, by the time we reached here some other media creation may be started
                */
                if(mediaService.isMediaCreationInProgress() == 0){
                    // Status -4 is a new media and goes through creation; -5 and -6 go through
                    // modification.
                    if(mediaStatus == -4){
                        mediaService.initiateMediaCreation(mediaDetailRow);
                    } else {
                        mediaService.initiateMediaModification(mediaDetailRow);
                    }
                }
            }
        } catch (Exception e){
            mediaLogger.log(Level.WARNING, "Exception in initiateMediaCreation:{0}", new Object[]{e});
        }
    }
    
    public boolean isBootableMediaCreated(){
        try {
            Map mediaCreatedStatus = new MediaService().mediaCreatedStatus(null);
            // True when creation was tried and has either succeeded or is still running. A missing
            // key throws on unboxing and ends up returning false.
            return (Boolean)mediaCreatedStatus.get("isMediaCreationTried") && ((Boolean)mediaCreatedStatus.get("isMediaCreatedSuccessfully") || (Boolean)mediaCreatedStatus.get("isMediaCreationInProgress"));
        } catch(Exception e){
            mediaLogger.log(Level.WARNING, "Exception in getting bootable media created status...:{0}", new Object[]{e});
            return false;
        }
    }

    /**
     * The five event helpers below differ only in the event id and the message keys; the flag
     * picks the success or the failed key, and every event is logged against the current customer.
     */
    public void updateDeleteMediaEvent(String i18nArgs, String userName, boolean isSuccess) {
        String successEvent = "osd.media.common.DELETE_MEDIA_EVENT";
        String failedEvent = "osd.media.common.DELETE_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10018, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }    
    
    public void updateModifyEvent(String i18nArgs, String userName, boolean isSuccess, boolean isSDTask) {
        String successEvent = isSDTask ? "osd.media.common.SD_MODIFY_MEDIA_EVENT" : "osd.media.common.MODIFY_MEDIA_EVENT";
        String failedEvent = isSDTask ? "osd.media.common.SD_MODIFY_MEDIA_FAILED_EVENT" : "osd.media.common.MODIFY_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10019, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }

    public void updatePublishEvent(String i18nArgs, String userName, boolean isSuccess) {
        String successEvent = "osd.media.common.PXE_PUBLISH_EVENT";
        String failedEvent = "osd.media.common.PXE_PUBLISH_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10041, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }
    
    public void updateCreateEvent(String userName, String i18nArgs, boolean isSuccess) {
        String successEvent = "osd.media.common.CREATE_MEDIA_EVENT";
        String failedEvent = "osd.media.common.CREATE_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10017, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
    }

    /**
     * Uses the same event id as updateModifyEvent; only the message keys differ.
     */
    public void updateMediaUpdateEvent(String i18nArgs, String userName, boolean isSuccess) {
        String successEvent = "osd.media.common.UPDATE_MEDIA_EVENT";
        String failedEvent = "osd.media.common.UPDATE_MEDIA_FAILED_EVENT";
        DCEventLogUtil.getInstance()
            .addEvent(10019, userName, null, isSuccess ? successEvent : failedEvent, i18nArgs, true, CustomerInfoUtil.getInstance().getCustomerId());
        
    }  
    
    /**
     * Returns the PEMediaDetails columns of the PXE media linked to the given office. The joins
     * are type 2, so only media that have both a PXE entry and an office link are returned. Access
     * errors are logged and rethrown.
     */
    public DataObject getHostedPXEMedia(Long remoteOfficeId) throws DataAccessException {
        DataObject pxeHostedDetails = null;
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, 2));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PeMediaToBranchOfficeRel", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, 2));
            pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0 ));
            pxePEMediaQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "*"));
            pxeHostedDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
            return pxeHostedDetails;
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...:{0}", new Object[]{e});
            throw e;
        }
    }
    
    /**
     * Cleans up the media replicated to an office only when no deployment task with target type 2
     * on that office uses it. Any failure is logged and swallowed, so callers never see an
     * exception.
     */
    public void checkMediaUsedInZeroTouchTask(Long roID) {
        Long peMediaId = -1L;
        try {
            DataObject pxeHostedDetails = getInstance().getHostedPXEMedia(roID);
             if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                 // Only the first hosted media is checked, even when several match the office.
                 peMediaId = Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
                Criteria pxeUsedInZTDCriteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"),
                    roID, 0);
                pxeUsedInZTDCriteria = pxeUsedInZTDCriteria
                        .and(new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), peMediaId, 0));
                pxeUsedInZTDCriteria = pxeUsedInZTDCriteria
                        .and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, 0));
                DataObject pxeUsedInZTDDo = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(pxeUsedInZTDCriteria);
                if (pxeUsedInZTDDo.isEmpty()) {
                     DataObject mediaReplicationDetailsDO = null;
                    Criteria criteria = new Criteria(
                            Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), peMediaId, 0).and(
                                    new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), roID, 0));
                    mediaReplicationDetailsDO = getMediaReplicationDO(criteria);
                     // The isEmpty call runs before the null check, so the null check cannot guard
                     // it.
                     if (!mediaReplicationDetailsDO.isEmpty() && mediaReplicationDetailsDO != null) {
                         Long replicatedId = Long.parseLong(mediaReplicationDetailsDO
                                 .getFirstValue("MediaReplicationDetails", "REPLICATION_ID").toString());
                        int replicatedStatus = Integer.parseInt(mediaReplicationDetailsDO
                                .getFirstValue("MediaReplicationDetails", "REPLICATION_STATUS").toString());
                        /*
                         * A completed replication is marked for deletion and the remote office is notified,
                         * otherwise the replicated media folder is deleted directly
                         */
                        if (replicatedStatus == 2) {
                            // Status 2 is moved to 3, and the office is then sent a replication
                            // JSON for this replication id.
                            UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
                            mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS",
                                    3);
                            mediaReplicationDetailsQuery
                                    .setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicatedId, 0));
                            SyMUtil.getInstance();
                            SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
                            OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(roID, peMediaId, replicatedId, true, 2, -1L);
                        } else {
                            getInstance().deleteReplicatedMediaFolder(peMediaId, roID);
                        }
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...:{0}", new Object[] { e });
        }
    }
    
    /**
     * The join is type 1, so media with no selected drivers still come back. A null criteria
     * returns every media.
     */
    public DataObject getMediaDriversDO(final Criteria mediaCriteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            selectQuery.addJoin(new Join("PEMediaDetails", "SelectedPEDrivers", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, 1));

            selectQuery.addSelectColumn(new Column(null, "*"));

            if (mediaCriteria != null) {
                selectQuery.setCriteria(mediaCriteria);
            }
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting Media Drivers DO...:{0}", new Object[] {ex});
            throw ex;
        }
    }
    
    /**
     * Maps an office response to a new media status and remark. Request type 3 is a creation:
     * status 1 gives 2, status 2 or 5 gives 1, and status 0 gives 3 with the office's error
     * message. Request type 4 is a modification, or an update when the stored status is -6: status
     * 1 gives 9 (update) or 5, status 2 or 5 gives 7 or 4, and status 0 gives 8 or 6. Any other
     * pair gives null, and the caller should leave the row unchanged.
     */
    public Hashtable getMediaStatusAndRemarksFromResponse (Hashtable<String, Object> roStatusHash, Row mediaRow) throws Exception {
        int requestType = Integer.parseInt(roStatusHash.get("REQUEST_TYPE").toString());
        int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
        int existingMediaStatus = Integer.parseInt(mediaRow.get("MEDIA_STATUS").toString());
        int mediaStatus = -1;
        String mediaRemarks = null;
        Hashtable responseHash = null;
        switch (requestType) 
        {
            case 3 :
                switch (status) 
                {
                    case 1 :
                        mediaStatus = 2;
                        mediaRemarks= I18N.getMsg("osd.media.common.ADD_SUCCESS");
                        break;
                    case 2 :
                    case 5 : 
                        mediaStatus = 1 ;
                        mediaRemarks= I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS");
                        break;
                    case 0 : 
                        mediaStatus = 3 ;
                        // Throws if the office sent no ERROR_MESSAGE with a failure status.
                        mediaRemarks= roStatusHash.get("ERROR_MESSAGE").toString();
                        break;
                }
                break;
           case 4 :
               boolean isUpdate = existingMediaStatus == -6;
               switch (status) 
               {
                   case 1 :
                       mediaStatus = isUpdate ? 9 : 5;
                       mediaRemarks= isUpdate ? I18N.getMsg("osd.media.common.MODIFY_UPDATE_SUCCESS") : I18N.getMsg("osd.media.common.MODIFY_MEDIA_SUCCESS") ;
                       break;
                   case 2 :
                   case 5 : 
                       mediaStatus = isUpdate ? 7 : 4;
                       mediaRemarks= isUpdate ? I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS") : I18N.getMsg("osd.media.common.MODIFY_MEDIA_ALERT_PROGRESS");
                       break;
                   case 0 : 
                       mediaStatus = isUpdate ? 8 : 6;
                       mediaRemarks= roStatusHash.get("ERROR_MESSAGE").toString();
                       break;
               }
               break;
        }
        if (mediaStatus != -1) {
            responseHash = new Hashtable();
            responseHash.put("STATUS", mediaStatus);
            responseHash.put("MESSAGE", mediaRemarks);
        }
        return responseHash;
    }
    
    /**
     * Sends a type 5 request for the media to its branch office, then records the media against
     * that office. If sending throws, the record step is skipped and the error is only logged. An
     * unknown id does nothing.
     */
    public void publishMediaToDS(Long mediaId) {
        try {
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaId.longValue());
            if(!mediaDO.isEmpty()){
                Row mediaRow = mediaDO.getFirstRow("PEMediaDetails");
                JSONObject roRequestJSON = new JSONObject();
                JSONObject innerJSON = new JSONObject();
                innerJSON.put("REQUEST_TYPE", 5);
                innerJSON.put("PE_MEDIA_ID", mediaId);
                innerJSON.put("PE_MEDIA_TYPE", mediaRow.get("PE_MEDIA_TYPE"));
                innerJSON.put("PE_MEDIA_NAME", mediaRow.get("PE_MEDIA_NAME"));
                innerJSON.put("TASK_ID", 3);
                roRequestJSON.put("OSDRORequest", innerJSON);
                DCOSDUtil.getInstance().sendDataToDCDS(Long.valueOf(mediaRow.get("BRANCH_OFFICE_ID").toString()), roRequestJSON.toString());
                MediaUtil.getInstance().addOrUpdatePeMediaToRO(Long.valueOf(mediaRow.get("BRANCH_OFFICE_ID").toString()), mediaId, true);
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in publishing PXE media...:{0}", new Object[] {e});
        }
    }
    
    /**
     * Returns false when any matching media was updated less than 15 minutes ago. It also returns
     * true when nothing matched, or when the query or update failed.
     */
    public boolean checkAndUpdateUnprocessedMedia(List<Long> mediaIds) {
        boolean isMediaCreationTerminated = true;
        try {
            /*
             * Failed, in-progress and alert states; media not updated for 15 minutes is marked as failed
             */
            Criteria unprocessedMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{-4, -5, -6, 1, 4, 7, 13, 14, 15}, 8); 
            // Criteria type 1 is the opposite of the equality used elsewhere in this class, so
            // this excludes local office media and only covers remote offices.
            unprocessedMedia = unprocessedMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, 1));
            if(mediaIds != null && !mediaIds.isEmpty()){
                // An empty or null list checks every remote media instead of none.
                unprocessedMedia = unprocessedMedia.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaIds.toArray(), 8));
            }
            DataObject mediaDO = getMediaCreationDO(unprocessedMedia);
            Iterator<Row> mediaRows = mediaDO.getRows("PEMediaDetails");
            Long mediaID;
            while(mediaRows.hasNext()) {
                Row mediaRow = mediaRows.next();
                // 900000 ms is 15 minutes. For example, a row last updated at 10:00 is failed by a
                // check at or after 10:15.
                if (Long.parseLong(mediaRow.get("UPDATED_TIME").toString()) < System.currentTimeMillis() - 900000L) {
                    mediaID = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString());
                    mediaRow.set("MEDIA_STATUS", 3);
                    mediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                    mediaRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATION_NOT_STARTED_REMARKS_LONG", new Object[0]));
                    mediaDO.updateRow(mediaRow);
                    // This runs for each row before the single persist below, so a later exception
                    // can leave folder processing done while no status change is saved.
                    DeploymentUtil.getInstance().processZerTouchFolderCreation(mediaID, false);
                } else {
                    isMediaCreationTerminated = false;
                }
            }
            // All status changes are saved in one update after the loop.
            SyMUtil.getPersistence().update(mediaDO);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while checking for unprocessed media :{0}", new Object[] {e});
        }
        return isMediaCreationTerminated;
    }
    
}
