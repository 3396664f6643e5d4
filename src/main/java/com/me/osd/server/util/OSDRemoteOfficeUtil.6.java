package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public int getOSDDsStatus(Long remoteOfficeId) throws Exception {
        try {
            DataObject osdDsDo = getDSDO(remoteOfficeId);
            // Returns -1 when the remote office has no OSDDSDetails row, so callers can tell "no
            // DS" apart from a stored status.
            if (osdDsDo.isEmpty()) {
                return -1;
            }
            // The cast assumes DS_STATUS holds an Integer; another numeric type would fail here
            // and be rethrown.
            return (int) osdDsDo.getFirstValue("OSDDSDetails", "DS_STATUS");
        }
        catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getOSDDsStatus() : ", ex);
            throw ex;
        }
    }

    public int getImageReplicationStatus(JSONObject replicationCountDetails){
        try {
            // Keys are replication statuses, values are their counts
            if(replicationCountDetails.length() == 0){
                return -2;
            }
            else if (replicationCountDetails.has(String.valueOf(2)) && replicationCountDetails.getLong(String.valueOf(2)) > 0) {
                return 2;
            }
            else if (replicationCountDetails.has(String.valueOf(-1)) && replicationCountDetails.getLong(String.valueOf(-1)) > 0) {
                return -1;
            }
            else if (replicationCountDetails.has(String.valueOf(3)) && replicationCountDetails.getLong(String.valueOf(3)) > 0) {
                return 3;
            }
            else{
                return 0;
            }
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in get current replication status for remoteOffice...", e);
            return 0;
        }
    }

    /**
     * To modify the image replication JSON of a remote office, trying the other
     * (on demand / scheduled) file when the replication is not found in the first one
     *
     * @param roID
     * @param replicationID
     * @param replicationTask
     * @param removeReplication
     * @throws Exception
     */
    public void modifyImageReplicationDetailsJSON(Long roID, Long replicationID, int replicationTask, boolean removeReplication) throws Exception {
        try {
            boolean isOnDemand = true;
            DataObject replicationDO = SyMUtil.getPersistence()
                    .get("ImageReplicationDetails",
                            new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"),
                                    replicationID, 0));

            Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
            if(replicationRow != null){
                isOnDemand = Boolean.parseBoolean(replicationDO.getFirstValue("ImageReplicationDetails", "IS_ON_DEMAND").toString());
            }

            boolean isChanged = false;
            isChanged = this.modifyImageReplicationDetailsJSON(roID, replicationID, replicationTask, removeReplication, isOnDemand, replicationRow);

            // When the ID was not found in the file chosen by IS_ON_DEMAND, the other file is
            // tried; a missing row defaults to the on demand file first.
            if(!isChanged){
                this.modifyImageReplicationDetailsJSON(roID, replicationID, replicationTask, removeReplication, !isOnDemand, replicationRow);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }
    }

    /**
     * To modify the on demand or scheduled image replication JSON of a remote office
     *
     * @param roID
     * @param replicationID
     * @param replicationTask
     * @param removeReplication
     * @param isOnDemand
     * @param replicationRow
     * @return whether the replication was added, modified or removed in the JSON
     * @throws Exception
     */
    private boolean modifyImageReplicationDetailsJSON(Long roID, Long replicationID, int replicationTask, boolean removeReplication, boolean isOnDemand, Row replicationRow) throws Exception {

        boolean isReplicationAddedInJSON = false;
        boolean isReplicationModifiedInJSON = false;
        boolean isReplicationRemovedInJSON = false;

        try{
            String roFolderDir = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + roID;
            String replicationFileName ;
            String replicationVersionToBeChanged;

            if(isOnDemand){
                replicationFileName = "OndemandImageReplicationInfo.json";
                replicationVersionToBeChanged = "OndemandImageReplicationVersion";
            }
            else{
                replicationFileName = "ScheduledImageReplicationInfo.json";
                replicationVersionToBeChanged = "ScheduledImageReplicationVersion";
            }

            osdLogger.log(Level.INFO,"Modifying {0} for Remote Office : {1}", new Object[]{replicationFileName, roID});
            String replicationFilePath = roFolderDir + File.separator + replicationFileName;

            JSONObject imageReplicationJSONFromFile = new JSONObject();
            JSONArray imageReplicationDetailsArray = new JSONArray();

            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(replicationFilePath)){
                imageReplicationJSONFromFile = OSDUtil.getInstance().getJSONFromFile(replicationFilePath);
                imageReplicationDetailsArray = imageReplicationJSONFromFile.getJSONArray("ImageReplicationDetails");

                for(int i=0; i<imageReplicationDetailsArray.length(); i++){
                    JSONObject imageReplicationDetails = imageReplicationDetailsArray.getJSONObject(i);
                    if(imageReplicationDetails.getLong("IMAGE_REPLICATION_ID") == replicationID){

                        // A second match for the same replication ID is removed once the first was
                        // modified, so the file keeps one entry per ID; i-- keeps the index on the
                        // element that shifted into this slot.
                        if(isReplicationModifiedInJSON || removeReplication){ // To delete entries if duplicates are found.
                            imageReplicationDetailsArray.remove(i);
                            i--;
                            isReplicationRemovedInJSON = true;
                        }
                        else{
                            imageReplicationDetails.put("REPLICATION_TASK", replicationTask);
                            imageReplicationDetailsArray.put(i,imageReplicationDetails);
                            isReplicationModifiedInJSON = true;
                        }
                    }
                }
            }
            else if(replicationRow != null && !removeReplication) {
                Criteria imageStorageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), replicationRow.get("IMAGE_ID"), 0);
                DataObject imageStorageDO = OSDImagingUtil.getInstance().getImageStorageDO(imageStorageCriteria);
                Row imageRow = imageStorageDO.getFirstRow("ImageDetails");
                Row repositoryRow = imageStorageDO.getFirstRow("ShareRepository");
                JSONObject imageReplicationDetails = constructImageReplicationJSON(replicationRow, imageRow, repositoryRow, replicationTask);
                imageReplicationDetailsArray.put(imageReplicationDetails);
                isReplicationAddedInJSON = true;
            }

            // The file is rewritten and the version stamp bumped even when nothing matched, so
            // every call touches the config version.
            imageReplicationJSONFromFile.put("ImageReplicationDetails", imageReplicationDetailsArray);
            OSDUtil.getInstance().writeJSONToFile(roFolderDir, replicationFileName, imageReplicationJSONFromFile.toString());
            // The version is set to the current time in milliseconds, so each write produces a new
            // value for the remote office to compare against.
            modifyROConfigJSON(roID, replicationVersionToBeChanged, String.valueOf(System.currentTimeMillis()));
            // Only on demand changes push a request to the remote office; scheduled changes rely
            // on the version stamp alone.
            if(isOnDemand){
                this.sendOnDemandRequestToRO(roID);
            }
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while modifying Image replication details in JSON : ", e);
        }

        // Returning false tells the public overload to retry with the other file; an exception
        // also yields false, so the other file is then tried too.
        return (isReplicationAddedInJSON || isReplicationModifiedInJSON || isReplicationRemovedInJSON);


    }

    /**
     * To stop ongoing Image replication in branch office and server (sgs)
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void stopImageReplication(Long roID, Long replicationID) throws Exception {

        try {
            // The database status is set before the JSON is changed, so a JSON failure still
            // leaves the status as stopping.
            updateImageReplicationStatus(replicationID, 5, I18N.getMsg("osd.ro.imagereplication.STOPPING"));
            // Task 2 is written into the replication JSON for this replication.
            modifyImageReplicationDetailsJSON(roID, replicationID, 2, false);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while stopping Image replication..", e);
        }
    }

    /**
     * To stop SGS sync image replication process
     *
     * @param imageID
     * @param replicationID
     */
    public void stopSGSSyncInProgressImageReplication(Long imageID, Long replicationID) {
        try {
            // Status 3 is written directly; no remote office JSON is changed on this path, only
            // the HTTP repositories for the image are rechecked.
            updateImageReplicationStatus(replicationID, 3, I18N.getMsg("osd.ro.imagereplication.STOPPED"));
            checkServerChangesForHTTPRepositories(imageID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while stop SGS configured Image replication..", e);
        }
    }

    /**
     * To pause ongoing Image replication in branch office and server
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void pauseImageReplication(Long roID, Long replicationID) throws Exception {

        try {

            updateImageReplicationStatus(replicationID, 6, I18N.getMsg("osd.ro.imagereplication.PAUSING"));
            // Task 3 is written into the replication JSON for this replication.
            modifyImageReplicationDetailsJSON(roID, replicationID, 3, false);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }

    /**
     * To resume paused Image replication in branch office and server
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void resumeImageReplication(Long roID, Long replicationID) throws Exception {

        try {
            updateImageReplicationStatus(replicationID, 7, I18N.getMsg("osd.ro.imagereplication.RESUMING"));
            // Task 4 is written into the replication JSON for this replication.
            modifyImageReplicationDetailsJSON(roID, replicationID, 4, false);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }

    /**
     * To delete Image replication from branch office and server
     *
     *
     * @param roID
     * @param replicationID
     * @throws Exception
     */
    public void deleteImageReplication(Long roID, Long replicationID) throws Exception {

        try {
            // The query must return the replication, image and repository-to-office rows together;
            // a missing one fails in the handler and is only logged.
            DataObject replicationDO = getReplicatedImageDetailsDO(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
            handleJSONForDeletedImageReplications(replicationDO.getRow("ImageReplicationDetails"),replicationDO.getRow("ImageDetails"),replicationDO.getRow("ShareRepoToBranchOfficeRel"));
            // Status -2 is set after the JSON handling, so a failed JSON step leaves the database
            // status unchanged.
            updateImageReplicationStatus(replicationID, -2, I18N.getMsg("osd.ro.imagereplication.DELETED"));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while pausing Image replication..", e);
        }
    }

    /**
     * Only statuses 1 and 4 change any JSON; other statuses leave the remote office files
     * untouched.
     */
    public void handleJSONForDeletedImageReplications(Row replicationRow, Row imageRow, Row roRow) throws Exception{
        Long replicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
        int replicationStatus = Integer.parseInt(replicationRow.get("REPLICATION_STATUS").toString());
        boolean isOnDemand = Boolean.parseBoolean(replicationRow.get("IS_ON_DEMAND").toString());
        Long roID = Long.parseLong(roRow.get("BRANCH_OFFICE_ID").toString());

        // Status 1 builds a fresh task 7 entry with no repository row, so its HTTP_URL starts with
        // "/".
        if(replicationStatus == 1) {
            JSONArray imageReplicationJSONArray = new JSONArray();
            JSONObject imageReplicationJSONObject = constructImageReplicationJSON(replicationRow, imageRow, null, 7);
            imageReplicationJSONArray.put(imageReplicationJSONObject);
            generateImageReplicationJSON(roID, imageReplicationJSONArray, isOnDemand);
        }else if (replicationStatus == 4){
            // Status 4 rewrites the existing entry with task 8.
            modifyImageReplicationDetailsJSON(roID, replicationID, 8, false);
        }
    }

    /**
     * To construct JSON for ImageReplications
     *
     * @param replicationRow
     * @param imageRow
     * @param repoRow
     * @param replicationTask
     * @return
     * @throws Exception
     */
    public JSONObject constructImageReplicationJSON(Row replicationRow, Row imageRow, Row repoRow, int replicationTask) throws Exception{
        JSONObject imageReplicationJSONObject = new JSONObject();
        imageReplicationJSONObject.put("IMAGE_REPLICATION_ID", replicationRow.get("IMAGE_REPLICATION_ID"));
        imageReplicationJSONObject.put("IMAGE_ID", replicationRow.get("IMAGE_ID"));
        imageReplicationJSONObject.put("SHARE_REPOSITORY_ID", replicationRow.get("SHARE_REPOSITORY_ID"));
        imageReplicationJSONObject.put("DATA_TRANSFER_RATE", replicationRow.get("DATA_TRANSFER_RATE"));
        imageReplicationJSONObject.put("REPLICATION_TASK", replicationTask);
        imageReplicationJSONObject.put("IMAGE_NAME", imageRow.get("IMAGE_NAME")+".osdi");
        imageReplicationJSONObject.put("IMAGE_SIZE", imageRow.get("IMAGE_SIZE"));
        // Without a repository row the name is empty, so HTTP_URL begins with the separator.
        Object repoName = "";
        if(repoRow!=null) {
            repoName = repoRow.get("SHARE_REPOSITORY_NAME");
        }
        imageReplicationJSONObject.put("HTTP_URL", repoName +"/"+ imageRow.get("IMAGE_NAME")+".osdi");
        return imageReplicationJSONObject;
    }

    public boolean isReplicatedImageUsedForDeployment(Long roID, Long replicationID) throws Exception {
        try {
            Criteria replicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0);
            DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", replicationCriteria);
            if(replicationDO.isEmpty()){
                return false;
            }
            Long imageID = Long.parseLong(replicationDO.getFirstValue("ImageReplicationDetails", "IMAGE_ID").toString());

            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "IMAGE_ID"), imageID, 0);
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0));
            // Only deployments with DEPLOYMENT_STATUS 2 in this remote office count as using the
            // image.
            deploymentCriteria = deploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 2, 0));
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsToTemplateDO(deploymentCriteria);

            return !deploymentDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught in isReplicatedImageUsedForDeployment()", e);
            throw e;
        }
    }

    /**
     * To update status and remarks for Image replications
     *
     * @param replicationID
     * @param replicationStatus
     * @param remarks
     * @throws Exception
     */
    private void updateImageReplicationStatus(Long replicationID, int replicationStatus, String remarks) throws Exception {
        try {
            UpdateQuery updateQuery = new UpdateQueryImpl("ImageReplicationDetails");
            updateQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
            updateQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            updateQuery.setUpdateColumn("REMARKS", remarks);
            updateQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(updateQuery);
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while updating Image replication status..", e);
        }
    }

    /**
     * To check unprocessed Image replications if resource is unable to connect to server and update status and remarks for the same.
     *
     * @throws Exception
     */
    public void checkForUnprocessedImageReplications() throws Exception {
        try {
            // Statuses 2, 5, 6 and 7 are treated as still pending on the remote office.
            int[] unprocessedImgRepStatus = {2, 5, 6, 7};
            Criteria unprocessedImgRepCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), unprocessedImgRepStatus, 8);
            // Only replications not updated within the last 15 minutes
            unprocessedImgRepCriteria = unprocessedImgRepCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "LAST_UPDATED_TIME"), (System.currentTimeMillis() - 900000L), 6));
            DataObject unprocessedImgRepDO = getImageReplicationStorageDO(unprocessedImgRepCriteria);
            Iterator<Row> unprocessedImgRepRows = unprocessedImgRepDO.getRows("ImageReplicationDetails");

            Set<Long> imageIDs = new HashSet<>();

            while (unprocessedImgRepRows.hasNext()){
                Row unprocessedRow = unprocessedImgRepRows.next();
                // The office is found through the repository of each replication; a missing
                // relation row throws and aborts the whole pass before the batch update.
                Row repoRORow = unprocessedImgRepDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","SHARE_REPOSITORY_ID"), unprocessedRow.get("SHARE_REPOSITORY_ID"), 0));
                // Stale replications are reset to status 0 and marked completed now, with a remark
                // naming the DS resource.
                unprocessedRow.set("REPLICATION_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                Long roID = Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString());
                String resourceName  = DCOSDUtil.getInstance().getDSResourceNameFromRemoteOfficeID(roID);
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.UNABLE_TO_REPLICATE", resourceName));
                unprocessedImgRepDO.updateRow(unprocessedRow);
                imageIDs.add((Long) unprocessedRow.get("IMAGE_ID"));
                Long replicationID = Long.parseLong(unprocessedRow.get("IMAGE_REPLICATION_ID").toString());
                // Each office JSON is changed to task 8 inside the loop, before the database batch
                // below is saved.
                modifyImageReplicationDetailsJSON(roID, replicationID, 8, false);
            }
            // All row changes are saved in one update after the loop.
            SyMUtil.getPersistence().update(unprocessedImgRepDO);
            // The set makes each image's HTTP repositories rechecked once even when several
            // replications share it.
            if(!imageIDs.isEmpty()){
                for(Long imageID : imageIDs){
                    checkServerChangesForHTTPRepositories(imageID);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while checking for unprocessed image replications : ", e);
        }
    }

    public DataObject getRoPeMediaDO(Long remoteOfficeId) throws Exception {
        try {
            // A null ID gives a null criteria, which fetches the relation rows for every remote
            // office.
            Criteria remoteOfficeCriteria = remoteOfficeId != null
                    ? new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0) : null;
            return SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel", remoteOfficeCriteria);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getRoPeMediaDO : ", ex);
            throw ex;
        }
    }

    public JSONObject getPeMediaForRO(Long remoteOfficeId) {
        JSONObject mediaDetails = new JSONObject();
        try {
            // Only media of type 1 are considered, both here and in the second lookup.
            Criteria pxeMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, 0);
            if(remoteOfficeId != null){
                pxeMediaCriteria = pxeMediaCriteria.and(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), (Object)remoteOfficeId, 0));
            }

            DataObject peMediaDO = MediaUtil.getInstance().getRoPeMediaDO(pxeMediaCriteria);
            if(!peMediaDO.isEmpty()){
                Long peMediaId = (Long) peMediaDO.getFirstValue("PeMediaToBranchOfficeRel", "PE_MEDIA_ID");
                // The DS row is read for the same office; if it is missing, row is null and the
                // exception leaves a partly filled result.
                peMediaDO = this.getDSDO(remoteOfficeId);
                Row row = peMediaDO.getRow("OSDDSDetails");
                mediaDetails.put("PE_MEDIA_ID", (Object)peMediaId);
                mediaDetails.put("BRANCH_OFFICE_ID", (Object)remoteOfficeId);
                mediaDetails.put("PXE_MEDIA_PUBLISH_STATUS", (Object) row.get("PXE_MEDIA_PUBLISH_STATUS"));
                mediaDetails.put("PXE_SERVER_STATUS", (Object) row.get("PXE_SERVER_STATUS"));
                mediaDetails.put("REMARKS", (Object) row.get("REMARKS"));

                Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), (Object)peMediaId, 0);
                peMediaCriteria = peMediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1, 0));
                peMediaDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(peMediaCriteria);
                Object peMediaName = null;
                Object mediaStatus = null;
                if(!peMediaDO.isEmpty()){
                    row = peMediaDO.getRow("PEMediaDetails");
                    peMediaName = row.get("PE_MEDIA_NAME");
                    mediaStatus = row.get("MEDIA_STATUS");
                }

                // Missing name or status is stored as "" so the keys are always present once a
                // media is found.
                mediaDetails.put("PE_MEDIA_NAME", peMediaName != null ? peMediaName : "");
                mediaDetails.put("MEDIA_STATUS", mediaStatus != null ? mediaStatus : "");
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception while fetching media details for remote office...", ex);
        }
        // An empty object means no media was found or the lookup failed.
        return mediaDetails;
    }

    /**
     * To check whether any replicated Image is available in shared repository
     *
     * @return boolean
     * @throws Exception
     */
    public boolean isReplicatedImageAvailableInRepo(String shareRepoName) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0);
            // The repository name is matched with the four-argument Criteria form, here passing
            // false.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoName, 0, false));
            // Only repositories of the share storage type are checked, and only completed
            // replications with status 1 count.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, 0));
            DataObject imageReplicationDO = getImageReplicationStorageDO(criteria);
            return !imageReplicationDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in isReplicatedImageAvailableInRepo...", e);
            throw e;
        }
    }

}
