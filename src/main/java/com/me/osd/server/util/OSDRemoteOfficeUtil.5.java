package com.me.osd.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Handles the follow-up after a replication. If the stored record shows REPLICATION_STATUS 1,
     * or no record exists, the details are updated with -1 and true; any other stored status uses
     * 7 and false. Exceptions are logged and not rethrown, despite the throws clause.
     */
    private void processPostImageReplicationStatusJSON(Long roID, Hashtable<String, Object> postImageReplicationHash) throws Exception {
        try {
            Long replicationID = Long.parseLong(postImageReplicationHash.get("IMAGE_REPLICATION_ID").toString());

            DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));

            if (!replicationDO.isEmpty()) {
                int replicationStatus = Integer.parseInt(replicationDO.getFirstValue("ImageReplicationDetails", "REPLICATION_STATUS").toString());

                if (replicationStatus == 1) {
                    modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
                } else {
                    modifyImageReplicationDetailsJSON(roID, replicationID, 7, false);
                }
            } else {
                // A missing record is handled like a completed one.
                modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing post image replication status JSON..." + e);
        }
    }

    /**
     * Marks the replicated image as unavailable (IMAGE_STATUS -1) when the record exists.
     * Exceptions are logged, not rethrown.
     */
    private void processImageDeletionStatusJSON(Long roID, Hashtable<String, Object> postImageReplicationHash) throws Exception {
        try {
            Long replicationID = Long.parseLong(postImageReplicationHash.get("IMAGE_REPLICATION_ID").toString());

            DataObject replicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));

            if (!replicationDO.isEmpty()) {
                replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS", -1);

                SyMUtil.getPersistence().update(replicationDO);
            }
            
            // This runs even when no record was found, so the details update always happens for
            // the given ID.
            modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Image deletion status JSON..." + e);
        }
    }

    /**
     * Reconciles an image that an office reports finding in one of its repositories with the
     * server's replication records. Every failure is logged and swallowed.
     */
    private void processImageValidationStatusJSON(Long roID, int status, Hashtable<String, Object> imageValidationHash) throws Exception {
        try {
            Long repoID = Long.parseLong(imageValidationHash.get("SHARE_REPOSITORY_ID").toString());
            String imageName = imageValidationHash.get("IMAGE_NAME").toString();
            // The image name must contain ".osdi"; only the part before it is kept. If the marker
            // is missing, indexOf returns -1, substring throws, and the catch below logs the
            // failure and drops this message.
            imageName = imageName.substring(0, imageName.indexOf(".osdi"));

            Criteria imageNameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, 0, false);
            Criteria activeImageCriteria = new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, 0);

            DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(imageNameCriteria.and(activeImageCriteria));

            // The isEmpty check comes first so the short-circuit never calls getFirstValue on an
            // empty result. The image must be active with IMAGE_STATUS 1, and its stored size must
            // equal the reported IMAGE_SIZE. Its BRANCH_OFFICE_ID must also differ from roID. Both
            // sides of that last check are numeric, so they are compared by value.
            boolean imageValidation = !imageDO.isEmpty()
                    && Integer.parseInt(imageDO.getFirstValue("ImageDetails", "STATUS").toString()) == 1
                    && Integer.parseInt(imageDO.getFirstValue("ImageDetails", "IMAGE_STATUS").toString()) == 1
                    && Long.parseLong(imageDO.getFirstValue("ImageDetails", "IMAGE_SIZE").toString()) == Long.parseLong(imageValidationHash.get("IMAGE_SIZE").toString())
                    && Long.parseLong(imageDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString()) != roID;

            // This flag is the negation of validateRemoteOfficeShareRepository. Processing
            // continues only when that call returns false for this office and repository.
            boolean roRepoValidation = !OSDShareRepository.getInstance().validateRemoteOfficeShareRepository(roID, repoID);

            osdLogger.log(Level.INFO, "Image validation status : " + imageValidation);
            osdLogger.log(Level.INFO, "Remote Office Repository validation status : " + roRepoValidation);

            // Nothing is written unless both checks pass. Otherwise the only effect is the two log
            // lines above.
            if (imageValidation && roRepoValidation) {
                // Finds records that already replicated this image to this office
                // (REPLICATION_STATUS 1), whichever repository they used.
                Criteria replicatedImageCriteria = imageNameCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, 0));
                replicatedImageCriteria = replicatedImageCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0));

                DataObject replicatedImageDO = getReplicatedImageDetailsDO(replicatedImageCriteria);

                // No successful replication exists yet, so one is recorded with REPLICATION_TYPE
                // 3. It is attributed to the system user and stamped with the current time. The
                // reported status becomes its IMAGE_STATUS.
                if (replicatedImageDO.isEmpty()) {
                    osdLogger.log(Level.INFO, "New image found for the Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}", new Object[]{imageName, roID, repoID});
                    Row replicationRow = new Row("ImageReplicationDetails");
                    replicationRow.set("IMAGE_ID", imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
                    replicationRow.set("SHARE_REPOSITORY_ID", repoID);
                    replicationRow.set("REPLICATION_TYPE", 3);
                    replicationRow.set("REPLICATION_STATUS", 1);
                    replicationRow.set("IMAGE_STATUS", status);
                    replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.COMPLETED_MANUALLY", new Object[0]));
                    replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    replicationRow.set("USER_ID", DMUserHandler.getDCSystemUserId());
                    replicatedImageDO.addRow(replicationRow);

                    // The row is persisted before the tracking listener and the event log run. If
                    // the add throws, neither of those runs.
                    SyMUtil.getPersistence().add(replicatedImageDO);

                    OSDMETrackUtil.getInstance().invokeImageReplicationSuccessMETrackListener(roID, repoID, "IMAGE_REPLICATION_SUCCESS_MANUALLY");

                    String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
                    // The event arguments are the image name and office name joined by "@@@", in
                    // that order.
                    Object i18nArgs = imageName + "@@@" + remoteOfficeName;
                    DCEventLogUtil.getInstance().addEvent(10053, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.MANUAL_EVENT", i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
                } else {
                    // Prefers the record that already points at the reporting repository. When one
                    // exists, only its availability status changes.
                    Row replicatedImageRow = replicatedImageDO.getRow("ImageReplicationDetails", new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repoID, 0));
                    if (replicatedImageRow != null) {
                        osdLogger.log(Level.INFO, "Updating Image availability status for the Image in Remote Office with Image name : {0}, RemoteOffice ID : {1}, Share repository ID : {2}, Status : {3}", new Object[]{imageName, roID, repoID, status});
                        replicatedImageDO.set("ImageReplicationDetails", "IMAGE_STATUS", status);
                        SyMUtil.getPersistence().update(replicatedImageDO);
                    } else {
                        // No record matches this repository, so the decision is based on the first
                        // existing record only.
                        Row replicatedImageDetailsRow = replicatedImageDO.getFirstRow("ImageReplicationDetails");

                        // The record is moved to the new repository only if it was made manually
                        // (type 3) and its image is not currently marked available (IMAGE_STATUS
                        // other than 1). Otherwise the existing repository keeps the image and
                        // nothing is written.
                        if (Integer.parseInt(replicatedImageDetailsRow.get("REPLICATION_TYPE").toString()) == 3 && Integer.parseInt(replicatedImageDetailsRow.get("IMAGE_STATUS").toString()) != 1) {
                            osdLogger.log(Level.INFO, "Already manually replicated image is not available in the Remote Office. Hence updating the image replication with new repository...");
                            replicatedImageDetailsRow.set("SHARE_REPOSITORY_ID", repoID);
                            replicatedImageDO.set("ImageReplicationDetails", "IMAGE_STATUS", status);
                            SyMUtil.getPersistence().update(replicatedImageDO);
                        } else {
                            osdLogger.log(Level.INFO, "Same image is already available for the Remote Office in different repository...");
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while processing Image validation status JSON...", e);
        }
    }

    /**
     * Removes the image's repository from the server HTTP configuration only when no image stored
     * in that repository still has a replication with REPLICATION_STATUS -1 or 2. This checks all
     * images in the repository, not just imageID.
     */
    private void checkServerChangesForHTTPRepositories(Long imageID) throws Exception {
        Long imageRepoID = (Long) OSDImagingUtil.getInstance().getImageDO(imageID).getFirstValue("ImageDetails", "IMAGE_LOCATION_ID");
        DataObject imagesInRepoDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), imageRepoID, 0));
        // The list includes imageID itself, because it lives in the repository being queried.
        List imageIDs = DBUtil.getColumnValuesAsList(imagesInRepoDO.getRows("ImageDetails"), "IMAGE_ID");
        Criteria imageReplicationCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs.toArray(), 8);
        imageReplicationCriteria = imageReplicationCriteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), new int[]{-1, 2}, 8));

        DataObject imageReplicationDO = SyMUtil.getPersistence().get("ImageReplicationDetails", imageReplicationCriteria);

        if (imageReplicationDO.isEmpty()) {
            Row repoRow = OSDShareRepository.getInstance().getShareRepositoryDO(imageRepoID).getFirstRow("ShareRepository");

            String repoName = repoRow.get("SHARE_REPOSITORY_NAME").toString();
            String sharePath = repoRow.get("STORAGE_LOCATION").toString();

            // The network connection to the share is closed before the repository is removed from
            // the server files.
            OSDShareRepository.getInstance().closeNetworkConnectionForShareRepository(sharePath);

            osdLogger.log(Level.INFO, "Going to remove repository from Server conf files : " + repoName);
            OSDApiFactoryProvider.getOSDUtilAPI().makeServerChangesForHTTPRepositoriesRemoval(new String[]{repoName}, true);
        }
    }
    
    /**
     * Loads one replication record together with its progress and error-code rows, matched on
     * IMAGE_REPLICATION_ID. DataAccessException is logged and rethrown.
     */
    public DataObject getImageReplicationDO(Long replicationID) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            replicationQuery.setCriteria(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), replicationID, 0));
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * Joins each replication to its repository through the branch-office relation, so callers can
     * filter by office or repository fields.
     */
    public DataObject getImageReplicationStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * Joins each replication to the image and to the repository where the source image is stored
     * (IMAGE_LOCATION_ID). This differs from the replication target repository.
     */
    public DataObject getImageReplicationImageStorageDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            replicationQuery.addJoin(new Join("ImageDetails", "ShareRepository", new String[]{"IMAGE_LOCATION_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting Image replication DO..." + e);
            throw e;
        }
    }

    /**
     * Joins replications to their image and to the office relation of the target repository. The
     * validation handler filters this result by image name, office and status.
     */
    public DataObject getReplicatedImageDetailsDO(Criteria criteria) throws Exception {
        try {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            replicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            replicationQuery.setCriteria(criteria);
            replicationQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(replicationQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting replicated Image details DO..." + e);
            throw e;
        }
    }

    /**
     * Joins replication, repository, office relation, image and resource in one query, plus
     * progress and error-code rows. Any exception is logged and rethrown.
     */
    public DataObject getImageReplicationDO(final Criteria imageReplicationCriteria) throws Exception {
        try {
            final SelectQuery imageReplicationQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepository", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            imageReplicationQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationProgress", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageReplicationErrorCode", new String[]{"IMAGE_REPLICATION_ID"}, new String[]{"IMAGE_REPLICATION_ID"}, 1));
            imageReplicationQuery.addJoin(new Join("ImageReplicationDetails", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            imageReplicationQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            imageReplicationQuery.addSelectColumn(Column.getColumn(null, "*"));
            imageReplicationQuery.setCriteria(imageReplicationCriteria);

            return SyMUtil.getPersistence().get(imageReplicationQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getImageReplicationDO() : ", ex);
            throw ex;
        }
    }

    /**
     * Returns a JSON object mapping a localized status label to the number of replications for the
     * office that have that status. Statuses without a label are left out.
     */
    public JSONObject getImageReplicationCount(final Long remoteOfficeId) throws Exception {
        final JSONObject imageReplicationDetails = new JSONObject();
        Connection connection = null;
        DataSet ds = null;
        try {
            final Criteria remoteOffice = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
            final Column replicationStatus = Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS");
            final Join shareRepoRemoteOfficeRel = new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2);
            final List groupByColumns = new ArrayList();
            groupByColumns.add(new GroupByColumn(replicationStatus, false));
            final GroupByClause groupBy = new GroupByClause(groupByColumns);
            final SelectQuery imageReplicationSelectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            imageReplicationSelectQuery.addSelectColumn(replicationStatus);
            imageReplicationSelectQuery.addSelectColumn(replicationStatus.count());
            imageReplicationSelectQuery.addJoin(shareRepoRemoteOfficeRel);
            imageReplicationSelectQuery.setCriteria(remoteOffice);
            imageReplicationSelectQuery.setGroupByClause(groupBy);

            connection = RelationalAPI.getInstance().getConnection();
            ds = RelationalAPI.getInstance().executeQuery(imageReplicationSelectQuery, connection);
            if (ds != null) {
                while (ds.next()) {
                    // Column 1 is REPLICATION_STATUS and column 2 is its count, following the
                    // order of the addSelectColumn calls.
                    int status = Integer.parseInt(ds.getValue(1).toString());
                    String statusRemarks = "";
                    switch (status) {
                        // Statuses -4, -3 and -1 share one label. JSONObject.put replaces the
                        // value, so when several of them are present, the key keeps the count of
                        // the last group read rather than their sum.
                        case -4:
                        case -3:
                        case -1:
                            statusRemarks = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                            break;
                        case 0:
                            statusRemarks = I18N.getMsg("osd.common.FAILED", new Object[0]);
                            break;
                        case 1:
                            statusRemarks = I18N.getMsg("osd.common.SUCCESS", new Object[0]);
                            break;
                        case 2:
                            statusRemarks = I18N.getMsg("osd.common.INPROGRESS", new Object[0]);
                            break;
                        case 3:
                            statusRemarks = I18N.getMsg("osd.common.STOPPED", new Object[0]);
                            break;
                        case 4:
                            statusRemarks = I18N.getMsg("osd.common.PAUSED", new Object[0]);
                            break;
                        case 5:
                            statusRemarks = I18N.getMsg("osd.common.STOPPING", new Object[0]);
                            break;
                        case 6:
                            statusRemarks = I18N.getMsg("osd.common.PAUSING", new Object[0]);
                            break;
                        case 7:
                            statusRemarks = I18N.getMsg("osd.common.RESUMING", new Object[0]);
                            break;
                        default:
                            break;
                    }
                    if (!statusRemarks.isEmpty()) {
                        imageReplicationDetails.put(statusRemarks, (Object) ds.getValue(2));
                    }
                }
            }
        } catch (final Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getImageReplications : ", ex);
            throw ex;
        } finally {
            // The connection is closed before the data set. If closing the connection throws, the
            // data set close is skipped.
            if (connection != null) {
                connection.close();
            }
            if (ds != null) {
                ds.close();
            }
        }
        return imageReplicationDetails;
    }
}
