package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPEMediaUtil {
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public void processMediaReplicationDeleteStatusJson(Hashtable<String, Object> parsedJson) {
        try {
            // Any missing key throws on toString and ends the method in the catch block, so
            // nothing is updated or removed.
            Long replicationID = Long.parseLong(parsedJson.get("REPLICATION_ID").toString());
            int replicationStatus = Integer.valueOf(parsedJson.get("STATUS").toString());
            Long branchOfficeId = Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString());

            DataObject replicationDO = getInstance().getReplicationDetails(replicationID);
            Row replicationRow = replicationDO.getRow("MediaReplicationDetails");
            if (replicationRow != null) {
                // Only a STATUS of 1 marks the row with -2; any other status leaves the row
                // untouched, but the JSON entry is still removed below.
                if (1 == replicationStatus) {
                    replicationRow.set("REPLICATION_STATUS", -2);
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationDO.updateRow(replicationRow);
                    SyMUtil.getInstance();
                    SyMUtil.getPersistence().update(replicationDO);
                }
            }
            mediaLogger.log(Level.INFO, "remove metadata at media replication json for {0}...", replicationID);
            // Task 8 with the remove flag set drops this replication from the remote office JSON
            // in every case, including when no row was found.
            OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", e);
        }
    }

    public void processMediaReplicationStartTaskStatusJson(Hashtable<String, Object> parsedJson) {
        try {
            Long replicationID = Long.parseLong(parsedJson.get("REPLICATION_ID").toString());
            int replicationStatus = Integer.valueOf(parsedJson.get("STATUS").toString());
            long timeStamp = Long.parseLong(parsedJson.get("TIMESTAMP").toString());
            Long mediaId = Long.valueOf(parsedJson.get("FILE_ID").toString());
            Long branchOfficeId = Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString());
            int replicationType = Integer.valueOf(parsedJson.get("REPLICATION_TYPE").toString());

            // update the media completed size
            //update the database
            DataObject replicationDO = getReplicationDetails(replicationID);
            Row replicationRow = replicationDO.getRow("MediaReplicationDetails");
            if (replicationRow != null) {
                // REPLICATION_STATUS and REPLICATION_INITIATED_TIME are read through toString, so
                // a null in either column throws and the whole report is only logged.
                long replicationDBStatus = Long.valueOf(replicationRow.get("REPLICATION_STATUS").toString());
                long replicationDBInitiatedTime = Long.valueOf(replicationRow.get("REPLICATION_INITIATED_TIME").toString());
                // Rows already at status 1, 0 or 3 are treated as final, so a late or repeated
                // progress report cannot overwrite a finished or failed replication.
                if ((replicationDBStatus != 1L) && (replicationDBStatus != 0L)
                        && (replicationDBStatus != 3L)) {

                    // A report whose TIMESTAMP differs from the stored REPLICATION_INITIATED_TIME
                    // belongs to an earlier run of this replication and is ignored for the
                    // database update, though the switch below still acts on it.
                    if (replicationDBInitiatedTime == timeStamp) {

                        if (replicationStatus == 2) {
                            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_STARTED");
                            //update the PXE media publish status as in progress
                            updatePXEMediaPublishStatus(branchOfficeId, mediaId, 2, 4, parsedJson.get("OSD_STATUS_MSG").toString());
                            replicationRow.set("COMPLETED_SIZE", Long.valueOf(parsedJson.get("COMPLETED_SIZE").toString()));
                            replicationRow.set("COMPLETED_PERCENT", Float.valueOf(parsedJson.get("COMPLETED_PERCENT").toString()));
                            replicationRow.set("DOWNLOAD_SPEED", Long.valueOf(parsedJson.get("DOWNLOAD_SPEED").toString()));
                            replicationRow.set("TOTAL_SIZE", Long.valueOf(parsedJson.get("TOTAL_SIZE").toString()));
                            replicationRow.set("REPLICATION_STATUS", replicationStatus);
                            replicationRow.set("REMARKS", parsedJson.get("OSD_STATUS_MSG").toString());
                            replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());

                        } else if (replicationStatus == 1) {
                            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_SUCCESS");
                            //update the PXE media publish status as finished
                            updatePXEMediaPublishStatus(branchOfficeId, mediaId, 1, 2, null);
                            replicationRow.set("REPLICATION_STATUS", replicationStatus);
                            replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                            replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                            replicationRow.set("IS_LATEST_MEDIA", true);
                            replicationRow.set("REMARKS", I18N.getMsg("osd.common.MEDIA_REPLICATION_SUCCESS", new Object[0]));
                            Row mediaRow = replicationDO.getFirstRow("PEMediaDetails");
                            // MEDIA_VERSION is copied from the joined PEMediaDetails row;
                            // getReplicationDetails uses an inner join, so that row exists
                            // whenever the replication row does.
                            replicationRow.set("MEDIA_VERSION", mediaRow.get("MEDIA_VERSION").toString());

                        } else if (replicationStatus == 0) {
                            // Both error codes must be present and integer-valued; otherwise the
                            // parse throws before the failure status is written and the report is
                            // only logged.
                            OSDMETrackUtil.getInstance().invokeZeroTouchTaskFailures(Integer.parseInt(parsedJson.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(parsedJson.get("INTERNAL_ERROR_CODE").toString()), "ZTD_MEDIA_REPLICATION_FAILURE");
                            //update the PXE media publish status as failure
                            updatePXEMediaPublishStatus(branchOfficeId, mediaId, 2, 0, parsedJson.get("ERROR_MESSAGE").toString());
                            replicationRow.set("REPLICATION_STATUS", replicationStatus);
                            // Unlike the other branches, the raw ERROR_MESSAGE object is stored
                            // without toString, so a missing key leaves REMARKS null rather than
                            // throwing here.
                            replicationRow.set("REMARKS", parsedJson.get("ERROR_MESSAGE"));
                            replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                            OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));
                        }
                        replicationDO.updateRow(replicationRow);
                        SyMUtil.getInstance();
                        SyMUtil.getPersistence().update(replicationDO);
                    }
                }
            }

            // This switch runs whether or not the row was updated above, so a stale or repeated
            // report still rewrites the remote office replication JSON.
            switch (replicationStatus) {
                case 0:
                    mediaLogger.log(Level.INFO, "Update re initiate at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    break;
                case 1:
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 1, I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[0]));
                    DeploymentUtil.getInstance().processComponentInstallation(mediaId, branchOfficeId, Boolean.TRUE);

                    // With replication type 2 the JSON entry is left in place here; the
                    // replication ID is passed to the event timeout scheduler with task 9 instead.
                    if (replicationType == 2) {
                        //hand the replication over to the event timeout scheduler
                        List<Long> replicationIDs = new ArrayList<>();
                        replicationIDs.add(replicationID);
                        OSDUtil.getInstance().invokeEventTimeoutScheduler(replicationIDs, 9);
                    } else {

                        // remove the replication json file
                        mediaLogger.log(Level.INFO, "Update remove successful at media replication json for {0}...", replicationID);
                        OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    }

                    break;
                case 2:
                    mediaLogger.log(Level.INFO, "Update in progress at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 5, -1L);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", e);
        }
    }

    public void updatePXEMediaPublishStatus(Long remoteOfficeId, Long mediaId, int replicationTask, int mediaStatus, String remarks) throws DataAccessException {
        try {
            // Both the relation table and OSDDSDetails are filtered by the same office so the
            // joined DS row belongs to that office.
            Criteria criteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
            DataObject pxeHostedDetails = this.getPxeMediaPublishQuery(criteria);
            if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                Long pxeMediaId = Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
                // Only the first PXE-hosted media found for the office is compared, so a report
                // for any other media ID leaves the publish status alone.
                if (mediaId.equals(pxeMediaId)) {
                    Row dsRow = pxeHostedDetails.getRow("OSDDSDetails");
                    if (dsRow != null) {
                        // The cast assumes the column holds an Integer; a null value throws on
                        // unboxing and is caught and logged.
                        int publishStatus = (Integer) dsRow.get("PXE_MEDIA_PUBLISH_STATUS");
                        // The publish status is only changed while it is -1 or 4; any other value
                        // is kept, yet the row is still written back unchanged.
                        if (publishStatus == -1 || publishStatus == 4) {
                            dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus);
                            // REMARKS is only written for status 0, falling back to a localized
                            // host error message when no remarks text is given.
                            if (mediaStatus == 0) {
                                dsRow.set("REMARKS", remarks != null ? remarks : I18N.getMsg("osd.media.PXE.HOST_EXCEPTION", new Object[0]));
                            }
                        }
                        pxeHostedDetails.updateRow(dsRow);
                        SyMUtil.getInstance();
                        SyMUtil.getPersistence().update(pxeHostedDetails);
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...:{0}", e);
        }
    }

    public DataObject getPxeMediaPublishQuery(Criteria criteria) {
        DataObject pxeHostedDO = null;
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, 2));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PeMediaToBranchOfficeRel", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, 2));
            pxePEMediaQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));
            pxePEMediaQuery.setCriteria(criteria);
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Returns null when building or running the query fails, which callers must check
            // before use.
            pxeHostedDO = SyMUtil.getPersistence().get(pxePEMediaQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception occurred getting PxeMediaPublishQuery...:{0}", ex);
        }
        return pxeHostedDO;
    }

    /**
     * If building the query fails, selectQuery may still be null or partly built and is passed to
     * the persistence layer anyway, so the failure surfaces there.
     */
    public DataObject getReplicationDetails(Long replicationID) throws DataAccessException {
        SelectQuery selectQuery = null;
        try {
            selectQuery = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            // Inner join (type 2): a replication whose media row is missing returns no
            // MediaReplicationDetails row at all.
            selectQuery.addJoin(new Join("MediaReplicationDetails", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            Criteria replicationCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationID, 0);
            selectQuery.setCriteria(replicationCriteria);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while getting media replication details :{0}", e);
        }
        SyMUtil.getInstance();
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Handles the media replication task status. Task 9: checks the latest media availability in the DS and updates
     * the replication status. Task 11: checks the publish status of the PXE media hosted in the remote office.
     */
    public void processMediaReplicationTaskStatusUpdateJson(Hashtable<String, Object> parsedJson) {
        try {
            Long replicationID = Long.parseLong(parsedJson.get("REPLICATION_ID").toString());
            int replicationTask = Integer.parseInt(parsedJson.get("REPLICATION_TASK").toString());
            int replicationStatus = Integer.parseInt(parsedJson.get("STATUS").toString());
            Long mediaId = Long.parseLong(parsedJson.get("FILE_ID").toString());
            Long branchOfficeId = Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString());

            // update the database
            DataObject replicationDO = getReplicationDetails(replicationID);
            Row replicationRow = replicationDO.getRow("MediaReplicationDetails");
            String remarks;
            if (replicationRow != null) {
                Long replicationDBStatus = Long.valueOf(replicationRow.get("REPLICATION_STATUS").toString());
                // The initiated time is cast straight to Long, unlike the other reads, which parse
                // a string.
                Long replicationDBInitiatedTime = (Long) replicationDO.getFirstValue("MediaReplicationDetails", "REPLICATION_INITIATED_TIME");

                // check for running media publish failure status to update the status
                if (replicationTask == 11) {

                    //process only when the hosted media and the replication initiated time match
                    DataObject pxeHostedDetails = getInstance().getHostedPXEMedia(branchOfficeId);
                    Long replicationInitiatedTime = Long.valueOf(parsedJson.get("TIMESTAMP").toString());
                    if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                        Long hostedPeMediaId = Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
                        // Task 11 is only applied when the office currently hosts this media and
                        // the report's TIMESTAMP matches this replication run.
                        if (hostedPeMediaId.equals(mediaId) && replicationInitiatedTime.equals(replicationDBInitiatedTime)) {
                            getInstance().processPXEMediaPublishStatusJSON(branchOfficeId, replicationStatus, parsedJson);
                        }
                    }
                } // check for latest media availability to update the status
                else if (replicationTask == 9) {

                    // Task 9 uses the same final-state guard as the start task, but has no
                    // timestamp check.
                    if ((replicationDBStatus != 1L) && (replicationDBStatus != 0L)
                            && (replicationDBStatus != 3L)) {
                        remarks = getInstance().updateMediaReplicationRemarks(replicationStatus);
                        replicationRow.set("REPLICATION_STATUS", replicationStatus);
                        // An empty remarks string keeps the existing REMARKS value.
                        if (!remarks.equals("")) {
                            replicationRow.set("REMARKS", remarks);
                        }
                        replicationDO.updateRow(replicationRow);
                        SyMUtil.getInstance();
                        SyMUtil.getPersistence().update(replicationDO);
                    }
                }
            }

            // invoke the required methods based on the status
            switch (replicationStatus) {
                case 0:
                // Status -2 is handled like a failure: the creation is marked failed, the old JSON
                // entry removed and a new replication started.
                case -2:
                    mediaLogger.log(Level.INFO, "Update re initiate media replication at media replication json for {0}...", replicationID);
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));

                    // re-initiate the media replication
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    // The new replication is started after the old entry is removed, so the two do
                    // not both appear in the JSON.
                    getInstance().initiateMediaReplication(-1L, mediaId, branchOfficeId, false);
                    break;
                case 1:
                    mediaLogger.log(Level.INFO, "Update remove successful at media replication json for {0}...", replicationID);
                    // Success side effects such as component installation run only for task 9;
                    // task 11 only clears the JSON entry.
                    if (replicationTask == 9) {
                        OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId, branchOfficeId, 1, I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[0]));
                        DeploymentUtil.getInstance().processComponentInstallation(mediaId, branchOfficeId, Boolean.TRUE);
                    }
                    // remove the replication json file
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 8, -1L);
                    break;
                case 2:
                    mediaLogger.log(Level.INFO, "Update in progress at media replication json for {0}...", replicationID);
                    // Task 5 keeps the entry in the JSON as in progress instead of removing it.
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchOfficeId, null, replicationID, true, 5, -1L);
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught Media replication to update... {0}", e);
        }
    }

    public void renameMediaFolder(String sourcePath, String targetPath) throws Exception {
        try {
            mediaLogger.log(Level.INFO, "going to rename temporary media folder {0} to {1}", new Object[]{sourcePath, targetPath});
            // A false result from renameFolder is turned into an exception so callers cannot miss
            // a failed rename; it is logged and rethrown.
            if (!ApiFactoryProvider.getFileAccessAPI().renameFolder(sourcePath, targetPath)) {
                throw new Exception("Failed to rename media folder");
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in renaming media folder...:{0}", ex);
            throw ex;
        }
    }
}
