package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.core.MediaUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDPEMediaUtil {

    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public void updateModifiedMediaForReplication(Long mediaID)
    {
        try {
            UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
            // Every replication row of this media is flagged as not latest, across all remote
            // offices.
            mediaReplicationDetailsQuery.setUpdateColumn("IS_LATEST_MEDIA",false);
            Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            mediaReplicationDetailsQuery.setCriteria(criteria);
            SyMUtil.getInstance();
            SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
        }
        catch(Exception ex){
            mediaLogger.log(Level.WARNING, "Exception occurred while modified media update in Media Replication Details table:{0}", new Object[]{ex});
        }
    }

    public boolean isLatestMediaAvailable(Long mediaID, List<Long> remoteOfficeIDs) {
        boolean isLatestMediaAvailable = true;
        try {
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
            SyMUtil.getInstance();
            DataObject mediaTypeObj = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
            // The version is null when no PEMediaDetails row exists. The comparison below then
            // throws, and the catch returns true.
            String mediaVersion = ((!mediaTypeObj.isEmpty()) ? mediaTypeObj.getFirstRow("PEMediaDetails").get("MEDIA_VERSION").toString() : null);
            for (Long remoteOfficeID : remoteOfficeIDs) {
                DataObject mediaReplicationDetailsDO = getMediaReplicationDataObject(mediaID, remoteOfficeID);
                // Offices with no replication row do not count against availability. An empty
                // office list yields true.
                if (!mediaReplicationDetailsDO.isEmpty()) {
                    Row mediaRow = mediaReplicationDetailsDO.getFirstRow("MediaReplicationDetails");
                    String replicatedMediaVersion = mediaRow.get("MEDIA_VERSION").toString();
                    Boolean isLatestMedia = Boolean.parseBoolean(mediaRow.get("IS_LATEST_MEDIA").toString());
                    int replicationStatus = Integer.parseInt(mediaRow.get("REPLICATION_STATUS").toString());
                    // A replica counts as current only if it is flagged latest, has the same
                    // MEDIA_VERSION, and has REPLICATION_STATUS 1.
                    if (!isLatestMedia || !mediaVersion.equals(replicatedMediaVersion) || replicationStatus != 1) {
                        isLatestMediaAvailable = false;
                        break;
                    }
                }
            }
            return isLatestMediaAvailable;
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while deleting inactive replicated media folder : :{0}", new Object[]{e});
        }
        // This is reached only through the catch, with the flag still true.
        return isLatestMediaAvailable;
    }

    public DataObject getMediaReplicationDataObject(Long mediaId, Long remoteOfficeId)
    {
        DataObject mediaReplicationDO = null;
        try {
            Criteria mediaReplicationCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            mediaReplicationDO = SyMUtil.getPersistence().get("MediaReplicationDetails", mediaReplicationCriteria);
        } catch(Exception ex){
            mediaLogger.log(Level.WARNING, "Exception occurred while adding Zero Touch deployment task details:{0}", new Object[]{ex});
        }
        // Returns null when the lookup fails.
        return  mediaReplicationDO;
    }


    /**
     * Deletes the replicated copy of any media whose most recent deployment task for an office
     * started more than 30 days ago. Failures are logged, not thrown; only close() can throw
     * SQLException.
     */
    public void deleteInactiveReplicatedMedia() throws SQLException {
        Connection conn = null;
        DataSet dataSet = null;
        try {
            mediaLogger.log(Level.INFO, "Going to delete inactive replicated media from remote office...");
            Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL);
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 2));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 2));
            query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToRemoteOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 2));
            // This takes the latest task start time per media and office pair. The alias lets the
            // loop read it back as "TASK_INITIATED_AT".
            Column maxActiveOrInactiveStatus = Column.getColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT").maximum();
            maxActiveOrInactiveStatus.setColumnAlias("TASK_INITIATED_AT");
            query.addSelectColumn(new Column("TaskToPEMediaRel", "PE_MEDIA_ID"));
            query.addSelectColumn(maxActiveOrInactiveStatus);
            query.addSelectColumn(new Column("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"));

            // The grouping must match the non-aggregated select columns, giving one row per media
            // and remote office.
            List groupList = new ArrayList();
            groupList.add(new Column("TaskToPEMediaRel", "PE_MEDIA_ID"));
            groupList.add(new Column("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"));
            GroupByClause groupByClause = new GroupByClause(groupList);
            query.setGroupByClause(groupByClause);
            query.setCriteria(criteria);
            RelationalAPI relApi = RelationalAPI.getInstance();
            conn = relApi.getConnection();
            dataSet = relApi.executeQuery(query, conn);
            Long mediaId = Long.valueOf(-1L);
            Long remoteOfficeId = Long.valueOf(-1L);
            Long activeOrInactive = Long.valueOf(-1L);
            Long currTime = Long.valueOf(System.currentTimeMillis());
            // 2592000000 ms is 30 days (30 × 24 × 3600 × 1000), so the cutoff is the current time
            // minus 30 days.
            Long thirtyDaysTime = Long.valueOf(2592000000L);
            Long thirtyDaysInactiveMedia = Long.valueOf(currTime.longValue() - thirtyDaysTime.longValue());
            while (dataSet.next()) {
                mediaId = Long.valueOf(Long.parseLong(dataSet.getValue("PE_MEDIA_ID").toString()));
                remoteOfficeId = Long.valueOf(Long.parseLong(dataSet.getValue("BRANCH_OFFICE_ID").toString()));
                activeOrInactive = Long.valueOf(Long.parseLong(dataSet.getValue("TASK_INITIATED_AT").toString()));
                // Only pairs whose latest task started before the cutoff are considered, and rows
                // for remote office 1 are never deleted.
                if (thirtyDaysInactiveMedia.longValue() > activeOrInactive.longValue() && remoteOfficeId.longValue() != 1L) {
                    Long peMediaId = Long.valueOf(-1L);
                    DataObject pxeHostedDetails = getInstance().getHostedPXEMedia(remoteOfficeId);
                    if (pxeHostedDetails != null && !pxeHostedDetails.isEmpty()) {
                        peMediaId = Long.valueOf(Long.parseLong(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString()));
                    }
                    // The media this office currently hosts for PXE is kept. The value stays -1
                    // when no hosted media is found, so then any media may be deleted.
                    if (!peMediaId.equals(mediaId)) {
                        mediaLogger.log(Level.INFO, "Going to delete replicated media: {0} from remote office {1}", new Object[]{mediaId, remoteOfficeId});
                        deleteReplicatedMediaFolder(mediaId, remoteOfficeId);
                    }
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while deleting inactive replicated media :{0}", new Object[]{e});
        } finally {
            // The connection is closed before the data set.
            if (conn != null) {
                conn.close();
            }
            if (dataSet != null) {
                dataSet.close();
            }
        }
    }

    /**
     * Every replication row for the media and office pair is marked as modified, and a delete
     * request is generated for it. Errors are logged and stop the remaining rows.
     */
    public void deleteReplicatedMediaFolder(Long mediaId, Long remoteOfficeId) {
        try {
            Long replicationId = Long.valueOf(-1L);
            // The default delete task is 7. It becomes 13 once a type-1 media is found on an
            // office whose PXE publish status is 1, and it is not reset for later rows in the same
            // call.
            int deleteTask = 7;
            DataObject replicationDO = getAllMediaReplicationDO(mediaId, remoteOfficeId);
            if (replicationDO != null && !replicationDO.isEmpty()) {
                Iterator<Row> iterator = replicationDO.getRows("MediaReplicationDetails");
                while (iterator.hasNext()) {
                    Row mediaReplicationROw = iterator.next();
                    Long peMediaID = Long.valueOf(Long.parseLong(mediaReplicationROw.get("PE_MEDIA_ID").toString()));
                    DataObject mediaDetailsDO = MediaUtil.getInstance().getMediaDO(peMediaID.longValue());
                    if (mediaDetailsDO != null && !mediaDetailsDO.isEmpty() && Integer.parseInt(mediaDetailsDO.getFirstValue("PEMediaDetails", "PE_MEDIA_TYPE").toString()) == 1) {
                        DataObject dsDO = MediaUtil.getInstance().getDSDO(remoteOfficeId);
                        if (dsDO != null && !dsDO.isEmpty()) {
                            Row dsRow = dsDO.getRow("OSDDSDetails");
                            Integer status = (Integer) dsRow.get("PXE_MEDIA_PUBLISH_STATUS");
                            if (status.intValue() == 1) {
                                deleteTask = 13;
                            }
                        }
                    }
                    replicationId = Long.valueOf(Long.parseLong(mediaReplicationROw.get("REPLICATION_ID").toString()));
                    // The stored details always receive task 7, while the generated JSON receives
                    // deleteTask, which may be 13.
                    getInstance().updateLatestMediaModifiedDetails(mediaId, replicationId, remoteOfficeId, true, 7);
                    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, mediaId, replicationId, true, deleteTask, Long.valueOf(-1L));
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while deleting inactive replicated media folder :{0}", new Object[]{e});
        }
    }

    public DataObject getAllMediaReplicationDO(Long mediaId, Long remoteOfficeId) {
        DataObject replicationDO = null;
        try {
            Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
            SelectQuery query = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            query.addSelectColumn(Column.getColumn(null, "*"));
            query.setCriteria(criteria);
            SyMUtil.getInstance();
            replicationDO = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while getting mediaReplication DO :{0}", new Object[]{e});
        }
        // Returns null when the query fails. The criteria match the same pair as
        // getMediaReplicationDataObject, but all rows are loaded.
        return replicationDO;
    }

    /**
     * Parses a remote office replication response. STATUS, REPLICATION_TYPE and REPLICATION_TASK
     * must be present and numeric, otherwise the call is only logged.
     */
    public void processZeroTouchTaskROMediaReplicationDetails(JSONObject incomingJSON) throws Exception {
        try {
            Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(incomingJSON, new Hashtable());
            int replicationStatus = Integer.valueOf(parsedJson.get("STATUS").toString()).intValue();
            int replicationType = Integer.valueOf(parsedJson.get("REPLICATION_TYPE").toString()).intValue();
            int replicationTask = Integer.valueOf(parsedJson.get("REPLICATION_TASK").toString()).intValue();
            // A type-2 replication reporting status 5 sets the office's PXE publish status to 2
            // before the task is dispatched.
            if (replicationType == 2 && replicationStatus == 5) {
                OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(Long.valueOf(Long.parseLong(parsedJson.get("BRANCH_OFFICE_ID").toString())), 2, null);
            }
            // Task codes not listed here are ignored after the publish-status check.
            switch (replicationTask) {
                case 1:
                    processMediaReplicationStartTaskStatusJson(parsedJson);
                    break;
                case 2:
                    // Task 2 rebuilds the JSON with write status 8, which removes the entry for
                    // this REPLICATION_ID.
                    JSONObject mediaJSON = getZeroTouchDeploymentReplicationMediaJSONDetails(true, Long.valueOf(-1L), Long.valueOf(Long.parseLong(parsedJson.get("REPLICATION_ID").toString())), "", null, 8, Long.valueOf(-1L));
                    mediaJSON.toString();
                    break;
                case 7:
                    processMediaReplicationDeleteStatusJson(parsedJson);
                    break;
                case 9:
                case 11:
                case 13:
                    processMediaReplicationTaskStatusUpdateJson(parsedJson);
                    break;
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office media replication response JSON... {0}", new Object[]{e});
        }
    }
    
    /**
     * Builds the media replication JSON for one replication ID from the existing
     * MediaReplication.json in mediaReplicationFilePath. When isModified is false, it returns an
     * empty "FileReplicationDetails" array without touching files. It returns null on any
     * exception. Apart from seeding a missing file, the updated array is only returned, not
     * written back.
     */
    public JSONObject getZeroTouchDeploymentReplicationMediaJSONDetails(boolean isModified, Long peMediaId, Long replicationID, String mediaReplicationFilePath, Long roID, int jsonWriteStatus, Long replicationInitiatedTimeStamp) {
    JSONObject zeroTouchTaskMediaReplicationJSON = new JSONObject();
    JSONArray zeroTouchTaskMediaDetailsArray = new JSONArray();
    JSONObject fileReplication = new JSONObject();
    String mediaPath = "";
    String httpURL = "";
    // The size stays 1 when peMediaId is null or the zip file is not found.
    Long mediaSize = Long.valueOf(1L);
    boolean taskModified = false;
    try {
        if (!isModified) {
            fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
        } else {
            if (peMediaId != null) {
                Row peMediaDetailsRow = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, 0)).getRow("PEMediaDetails");
                String completeMediaPath = getInstance().getTemporaryPEMediaPath(peMediaDetailsRow) + File.separator + "media_boot.zip";
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
                if (fileAccessAPI.isFileExists(completeMediaPath) || fileAccessAPI.isFile(completeMediaPath)) {
                    mediaSize = Long.valueOf(fileAccessAPI.getFileSize(completeMediaPath));
                }
                // The stored path is relative to TEMP_PATH, while the size above is read from the
                // full temporary media path.
                mediaPath = peMediaDetailsRow.get("TEMP_PATH") + File.separator + "media_boot.zip";
                httpURL = OSDUtil.getInstance().getServerURL() + File.separator + peMediaDetailsRow.get("TEMP_PATH") + File.separator + "media_boot.zip";
            }
            mediaLogger.log(Level.INFO, "Modifying {0} for Remote Office : {1}", new Object[] { "MediaReplication.json", roID });
            String filePath = mediaReplicationFilePath + File.separator + "MediaReplication.json";
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath)) {
                // A missing file is seeded with the still-empty result object, so the read below
                // returns {} and the array key is added next.
                OSDUtil.getInstance().writeJSONToFile(mediaReplicationFilePath, "MediaReplication.json", fileReplication.toString());
            }
            zeroTouchTaskMediaReplicationJSON = OSDUtil.getInstance().getJSONFromFile(filePath);
            if (!zeroTouchTaskMediaReplicationJSON.has("FileReplicationDetails")) {
                zeroTouchTaskMediaReplicationJSON.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
            }
            zeroTouchTaskMediaDetailsArray = zeroTouchTaskMediaReplicationJSON.getJSONArray("FileReplicationDetails");
            if (zeroTouchTaskMediaDetailsArray.length() != 0) {
                for (int i = 0; i < zeroTouchTaskMediaDetailsArray.length(); i++) {
                    JSONObject mediaReplicationDetails = zeroTouchTaskMediaDetailsArray.getJSONObject(i);
                    mediaLogger.log(Level.INFO, "Media Replication Details {0}", new Object[] { mediaReplicationDetails.toString() });
                    if (mediaReplicationDetails.length() != 0 && Long.valueOf(mediaReplicationDetails.get("REPLICATION_ID").toString()).equals(replicationID)) {
                        taskModified = true;
                        switch (jsonWriteStatus) {
                            case 1:
                            case 2:
                            case 7:
                            case 9:
                            case 11:
                            case 12:
                                // A null replicationInitiatedTimeStamp throws here; the catch then
                                // makes the method return null.
                                mediaReplicationDetails.put("TIMESTAMP", replicationInitiatedTimeStamp.toString());
                                // Tasks 11 and 12 are written as replication type 2, all others as
                                // type 1. The same split is used when a new entry is appended.
                                if (jsonWriteStatus == 12 || jsonWriteStatus == 11) {
                                    mediaReplicationDetails.put("REPLICATION_TYPE", 2);
                                } else {
                                    mediaReplicationDetails.put("REPLICATION_TYPE", 1);
                                }
                                mediaReplicationDetails.put("REPLICATION_TASK", jsonWriteStatus);
                                zeroTouchTaskMediaDetailsArray.put(i, mediaReplicationDetails);
                                if (jsonWriteStatus == 2) {
                                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_STOPPED");
                                }
                                break;
                            case 5:
                                mediaReplicationDetails.put("REPLICATION_TASK", jsonWriteStatus);
                                zeroTouchTaskMediaDetailsArray.put(i, mediaReplicationDetails);
                                break;
                            case 8:
                                // Task 8 drops the entry whose REPLICATION_ID matches.
                                zeroTouchTaskMediaDetailsArray.remove(i);
                                break;
                            case 13:
                                mediaReplicationDetails.put("REPLICATION_TASK", jsonWriteStatus);
                                // Task 13 changes only the task code and keeps the earlier
                                // TIMESTAMP and REPLICATION_TYPE.
                                break;
                        }
                        // The result holds the array only once an entry matched. If nothing
                        // matched and the status is not appended below, the returned object has no
                        // "FileReplicationDetails" key.
                        fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
                    }
                }
                if (!taskModified) {
                    // Status 10 is stored as 1 when a new entry has to be created.
                    if (jsonWriteStatus == 10) {
                        jsonWriteStatus = 1;
                    }
                    // Only these statuses add a new entry when no entry matches. Statuses 2, 5 and
                    // 8 leave the array unchanged.
                    if (jsonWriteStatus == 13 || jsonWriteStatus == 7 || jsonWriteStatus == 12 || jsonWriteStatus == 1 || jsonWriteStatus == 9 || jsonWriteStatus == 11) {
                        int replicationType = 1;
                        if (jsonWriteStatus == 12 || jsonWriteStatus == 11) {
                            replicationType = 2;
                        }
                        zeroTouchTaskMediaDetailsArray.put(getInstance().getZeroTouchTaskMediaArrayJSON(peMediaId, replicationID, replicationType, mediaPath, httpURL, jsonWriteStatus, replicationInitiatedTimeStamp, mediaSize));
                        fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
                    }
                }
            } else {
                if (jsonWriteStatus == 10) {
                    jsonWriteStatus = 1;
                }
                if (jsonWriteStatus == 13 || jsonWriteStatus == 7 || jsonWriteStatus == 12 || jsonWriteStatus == 1 || jsonWriteStatus == 9 || jsonWriteStatus == 11) {
                    int replicationType = 1;
                    if (jsonWriteStatus == 12 || jsonWriteStatus == 11) {
                        replicationType = 2;
                    }
                    zeroTouchTaskMediaDetailsArray.put(getZeroTouchTaskMediaArrayJSON(peMediaId, replicationID, replicationType, mediaPath, httpURL, jsonWriteStatus, replicationInitiatedTimeStamp, mediaSize));
                }
                // For an empty array, the key is always set, even when nothing was appended.
                fileReplication.put("FileReplicationDetails", zeroTouchTaskMediaDetailsArray);
            }
        }
    } catch (Exception e) {
        mediaLogger.log(Level.WARNING, "Exception in getZeroTouchDeploymentReplicationMediaJSONDetails():{0}", new Object[] { e });
        fileReplication = null;
    }
    return fileReplication;
}

}
