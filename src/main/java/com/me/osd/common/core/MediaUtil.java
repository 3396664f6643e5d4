/*
 * Reads and updates PE media records and their links to branch offices, PXE hosting, drivers and
 * keyboard layouts through the persistence layer's select and update queries. Read methods build a
 * SelectQuery, usually on PEMediaDetails with the needed joins, and return the resulting
 * DataObject. Update methods either load a DataObject, change its first row and write it back, or
 * run a bulk UpdateQuery. The only shared state is one lazily created instance and the media
 * logger. Failures are handled differently per method: some log and rethrow, some log and return
 * null, some only log, and two convert to WebApplicationException.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.MediaServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.tftp.TFTPUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class MediaUtil {
    private static Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    /**
     * Holds the single instance; it stays null until the first getInstance call and is reused
     * after that.
     */
    private static MediaUtil mediaUtil=null;

    private MediaUtil(){}
    public static MediaUtil getInstance(){
        // Creates the instance only when none exists yet; every later call returns the same
        // object.
        mediaUtil=mediaUtil==null?new MediaUtil():mediaUtil;
        return mediaUtil;
    }

    /**
     * Selects all columns of PEMediaDetails and of any matching PEMediaErrorCode rows for the
     * given criteria. Persistence errors are logged and then rethrown to the caller.
     */
    public DataObject getMediaDO(Criteria criteria) throws DataAccessException{
        DataObject mediaDO = null;
        try{
            SelectQuery mediaQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            mediaQuery.setCriteria(criteria);
            // A left join keeps media that have no error-code row, so media without errors are
            // still returned.
            mediaQuery.addJoin(new Join("PEMediaDetails", "PEMediaErrorCode", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.LEFT_JOIN));

            mediaQuery.addSelectColumn(new Column(null, "*"));
            mediaDO = SyMUtil.getPersistence().get(mediaQuery);

        }
        catch (final DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media DO", e);
            throw e;
        }
        return mediaDO;
    }


    /**
     * Narrows the joined media query to one PE_MEDIA_ID. Callers such as updatePeMediaStatus check
     * isEmpty on the result before reading rows.
     */
    public DataObject getMediaDO(long mediaId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        return getMediaDO(criteria);
    }

    /**
     * Unlike getMediaDO, a persistence error here is logged and swallowed, so the caller gets null
     * rather than an exception.
     */
    public DataObject getPeToolInstallationDO(Criteria criteria) {
        DataObject peToolInstallationDO = null;
        try{
        peToolInstallationDO = SyMUtil.getPersistence().get("PEToolInstallationDetails", criteria);
        }
        catch(final DataAccessException e){
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media DO", e);
        }
        return peToolInstallationDO;
    }


    /**
     * The set of created statuses comes from MediaServiceConstants, while the in-progress and
     * failed sets below are literal arrays.
     */
    public Criteria getMediaCreatedCriteria() {
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), MediaServiceConstants.MEDIA_CREATED_STATUSES, QueryConstants.IN);
    }

    public Criteria getMediaInProgressCriteria() {
        // Status values counted as in progress; a status outside every helper's set matches none
        // of these criteria.
        Integer[] mediaInProgressStatuses = {1, 4, 7, 14};
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaInProgressStatuses, QueryConstants.IN);
    }

    public Criteria getMediaFailedCriteria() {
        // Status values counted as failed by getMediaFailedCriteria.
        Integer[] mediaFailedStatuses = {3, 6, 8};
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaFailedStatuses, QueryConstants.IN);
    }

    /**
     * Loads OSDDSDetails with left-joined OSDDSErrorCode rows. A null roID adds no criteria, so
     * every office row is returned.
     */
    public DataObject getDSDO(Long roID) throws Exception{
        try {
            SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode", new String[] { "BRANCH_OFFICE_ID" },
                    new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
            if(roID!=null)
                dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            dsQuery.addSelectColumn(Column.getColumn(null, "*"));

            return SyMUtil.getPersistence().get(dsQuery);
        } catch(DataAccessException e) {
            mediaLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
            throw e;
        }
    }


    /**
     * Sets a media row's status, fills default remarks, and for some statuses recomputes version
     * and sizes before saving. Any failure, including a missing PE_MEDIA_TYPE value, is logged and
     * not thrown, so the caller cannot tell whether the update happened.
     */
    public void updatePeMediaStatus(long peMediaId,int peMediaStatus, String mediaRemarks){
        try{
            DataObject peMediaDetailsDO = MediaUtil.getInstance().getMediaDO(peMediaId);
            if(!peMediaDetailsDO.isEmpty()) {
                if(mediaRemarks == null){
                    // Default remarks exist only for statuses -4, -5 and -6. For any other status
                    // a null remark leaves the stored REMARKS unchanged.
                    switch(peMediaStatus){
                        case -4:
                            mediaRemarks = I18N.getMsg("osd.media.common.YET_TO_CREATE_MEDIA");
                            break;
                        case -5:
                            mediaRemarks = I18N.getMsg("osd.media.common.YET_TO_MODIFY_MEDIA");
                            break;
                        case -6:
                            mediaRemarks = I18N.getMsg("osd.media.common.YET_TO_START_MEDIA_UPDATE");
                            break;
                    }
                }

                // getRow returns the first PEMediaDetails row. Because the lookup is by primary
                // ID, any joined error-code rows do not change which media row is edited.
                Row peMediaRow = peMediaDetailsDO.getRow("PEMediaDetails");
                peMediaRow.set("MEDIA_STATUS", peMediaStatus);
                // Unboxing throws if PE_MEDIA_TYPE is null. The catch below then logs it and
                // nothing is saved.
                long mediaType = (Long) peMediaRow.get("PE_MEDIA_TYPE");

                // For statuses 2, 9, 5 and 1, the sizes are measured from the temporary media
                // path. For example, with status 2, type 3 and path P, the folder size is taken
                // from P and the file size from P.iso. Type 1 reads P.zip, and any other type
                // reads P itself.
                if ((peMediaStatus == 2) || (peMediaStatus == 9) || (peMediaStatus == 5)||peMediaStatus == 1) {
                    String mediaStoredLocation = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(peMediaRow);
                    peMediaRow.set("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
                    peMediaRow.set("MEDIA_FOLDER_SIZE", OSDUtil.getInstance().getFolderSize(mediaStoredLocation,null));
                    if(mediaType == 3L) {
                        mediaStoredLocation = mediaStoredLocation+".iso";
                    }else if(mediaType == 1L) {
                        mediaStoredLocation = mediaStoredLocation+".zip";
                    }
                    peMediaRow.set("MEDIA_FILE_SIZE", ApiFactoryProvider.getFileAccessAPI().getFileSize( mediaStoredLocation));
                }
                if(mediaRemarks!=null) {
                peMediaRow.set("REMARKS", mediaRemarks);
                }

                // UPDATED_TIME is stored as epoch milliseconds and is set on every save, even when
                // only the status changed.
                peMediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                peMediaDetailsDO.updateRow(peMediaRow);
                SyMUtil.getPersistence().update(peMediaDetailsDO);
            }
        } catch (Exception ex){
            mediaLogger.log(Level.WARNING, "Exception in updatePeMediaStatus() : ",ex);
        }
    }

    /**
     * Replaces the office mapping for a media, then inserts the new link. A null isPXEMedia fails
     * on unboxing and, like other errors, is logged and rethrown.
     */
    public void addOrUpdatePeMediaToRO(Long remoteOfficeId, Long peMediaId,Boolean isPXEMedia) throws Exception{
        try{
            // For PXE media, every type-1 media linked to this office is unlinked first, so the
            // office keeps at most the link added below.
            if(isPXEMedia) { // Delete the PXE media previously published to this RO from the RO relation table
                Criteria pxePublishedCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
                pxePublishedCriteria = pxePublishedCriteria.and(Column.getColumn("PEMediaDetails","PE_MEDIA_TYPE"),1L,QueryConstants.EQUAL);
                DataObject roPublishedPxeDO = getRoPeMediaDO(pxePublishedCriteria);
                if(!roPublishedPxeDO.isEmpty()){
                    // A null criteria deletes every relation row in this DataObject. The query has
                    // already limited those rows to this office and media type 1.
                    roPublishedPxeDO.deleteRows("PeMediaToBranchOfficeRel", (Criteria) null);
                    SyMUtil.getPersistence().update(roPublishedPxeDO);
                }
            }else{
                // For non-PXE media, every existing link of this media to any office is removed.
                // The media then ends up linked only to remoteOfficeId.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL)); // Delete existing same full media mapping
            }

            mediaLogger.log(Level.INFO, "Adding PeMedia for remote office");
            DataObject remoteOfficePeMediaDO = new WritableDataObject();
            Row row = new Row("PeMediaToBranchOfficeRel");
            row.set("BRANCH_OFFICE_ID", remoteOfficeId);
            row.set("PE_MEDIA_ID", peMediaId);
            remoteOfficePeMediaDO.addRow(row);
            SyMUtil.getPersistence().add(remoteOfficePeMediaDO);
        }catch (Exception ex){
            mediaLogger.log(Level.WARNING, "Exception while updating media for remoteOffice...",ex);
            throw ex;
        }
    }


    /**
     * Sets PXE_MEDIA_PUBLISH_STATUS, and REMARKS when given, on the office's distribution-server
     * row. Although the method declares Exception, all failures are only logged. A null roID loads
     * every office, and only the first row is changed.
     */
    public void updatePXEMediaPublishStatus(Long roID, int mediaStatus, String remarks) throws Exception {

        try {
            DataObject dsDO = getDSDO(roID);
            if (!dsDO.isEmpty()) {
                Row dsRow = dsDO.getRow("OSDDSDetails");
                dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus );
                if(remarks != null){
                    dsRow.set("REMARKS", remarks);
                }
                dsDO.updateRow(dsRow);
                SyMUtil.getPersistence().update(dsDO);
            }
        } catch(Exception e){
            mediaLogger.log(Level.WARNING,"Exception caught while updating PXE media publish status..."+e);
        }
    }


    /**
     * Returns raw PeMediaToBranchOfficeRel rows. A null office ID gives null criteria and so reads
     * the whole table.
     */
    public DataObject getRoPeMediaDO(Long remoteOfficeId) throws Exception{
        try{
            Criteria remoteOfficeCriteria = remoteOfficeId!=null? new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL): null;
            return SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel",remoteOfficeCriteria);
        } catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in getRoPeMediaDO : ",ex);
            throw ex;
        }
    }

    /**
     * The inner join returns only media that are linked to at least one office. The criteria may
     * test columns of either table, as addOrUpdatePeMediaToRO does with PE_MEDIA_TYPE.
     */
    public DataObject getRoPeMediaDO(Criteria criteria) throws Exception{
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            selectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[] { "PE_MEDIA_ID" },
                    new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));

            selectQuery.setCriteria(criteria);
            return SyMUtil.getPersistence().get(selectQuery);
        } catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in getRoPeMediaDO : ",ex);
            throw ex;
        }
    }


    /**
     * Selects only PEMediaDetails columns, with no joins, so related error or office rows are
     * never included.
     */
    public DataObject getMediaCreationDO(Criteria mediaCreationCriteria) throws Exception{
        try{
            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "*"));
            peMediaDetailsSelectQuery.setCriteria(mediaCreationCriteria);
            return SyMUtil.getPersistence().get(peMediaDetailsSelectQuery);

        } catch (Exception ex){
            mediaLogger.log(Level.SEVERE,"Exception in getting PEMEDIADETAILS DO : ", ex);
            throw ex;
        }
    }


    /**
     * Bulk-updates the status of the given driver IDs within one media in a single statement.
     * Remarks are also rewritten for statuses 0, -1 and 2; other statuses keep the existing
     * remarks. Errors are logged only.
     */
    public void updateMediaDriverStatus(ArrayList<Long> infIds,Long mediaId,int driverStatus){
        try {
            UpdateQuery mediaDriversUpdateQry = new UpdateQueryImpl("SelectedPEDrivers");
            Criteria mediaDriversCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"),mediaId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("SelectedPEDrivers","PE_MEDIA_DRIVER_ID"),infIds.toArray(),QueryConstants.IN));
            mediaDriversUpdateQry. setCriteria(mediaDriversCriteria);
            mediaDriversUpdateQry.setUpdateColumn("STATUS", driverStatus);

            switch(driverStatus){
                case 0:
                    mediaDriversUpdateQry.setUpdateColumn("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_ADDED_SUCCESSFULLY"));
                    break;
                case -1:
                    mediaDriversUpdateQry.setUpdateColumn("REMARKS", I18N.getMsg("osd.media.driver.YET_TO_ADD"));
                    break;
                case 2:
                    mediaDriversUpdateQry.setUpdateColumn("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_MARKED_FOR_DELETION"));
                    break;
            }

            SyMUtil.getPersistence().update(mediaDriversUpdateQry);
        }catch (Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in updateMediaDriverStatus() :",ex);
        }
    }
    /**
     * Returns true when no media with this name exists, leaving out rows whose status is -3. The
     * query selects only PE_MEDIA_ID, because it only needs to know whether any row matches.
     */
    public boolean validatePEMediaName(String peMediaName) throws Exception {
        try {
            SelectQuery peMediaSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            Criteria markedForDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),-3,QueryConstants.NOT_EQUAL);
            peMediaSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaName, QueryConstants.EQUAL,false).and(markedForDeleteCriteria));
            peMediaSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"));
            return SyMUtil.getPersistence().get(peMediaSelectQuery).isEmpty();
        } catch (Exception ex) {
            mediaLogger.log(Level.SEVERE, "Exception in validating PEMEDIA NAME ", ex);
            throw ex;
        }
    }


    /**
     * Marks a PXE media as hosted and points TFTP at its boot folder. It returns false when the
     * media has no PXEPEMedia row. When distribution-server media creation is enabled, it returns
     * true right after saving and leaves the TFTP settings alone.
     */
    public boolean hostPXEMedia(Long peMediaID)throws Exception{
        try {
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia","PEMediaDetails",new String[] { "PE_MEDIA_ID" }, new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));

            pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL));
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null,"*"));
            DataObject pxeMediaDetailsDO =   SyMUtil.getPersistence().get(pxePEMediaQuery);
            if(pxeMediaDetailsDO.isEmpty()){
                return false;
            }else {
                Row peMediaRow = pxeMediaDetailsDO.getFirstRow("PXEPEMedia");
                // Only this media's flag is set here; clearing IS_HOSTED on other media is done
                // separately by unMarkAllPXEMediaDefault.
                peMediaRow.set("IS_HOSTED", true);
                pxeMediaDetailsDO.updateRow(peMediaRow);
                SyMUtil.getPersistence().update(pxeMediaDetailsDO);
                if(OSDUtil.getInstance().isDSMediaCreationEnabled()){
                    return true;
                }
                String mediaPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(pxeMediaDetailsDO.getFirstRow("PEMediaDetails"));
                // For temporary path P, the TFTP root becomes P, a separator, PXE_BOOT and a
                // trailing separator. The method returns whatever modifyTFTPSettings reports.
                return TFTPUtil.getInstance().modifyTFTPSettings("TFTP_ROOT_DIRECTORY", mediaPath+ File.separator + "PXE_BOOT"+File.separator);
            }
        }catch (Exception ex){
            mediaLogger.log(Level.SEVERE, "Exception in hosting PXEMedia ", ex);
            throw ex;
        }
    }

    /**
     * Undoes publishing for each office linked to the media. It does not delete the relation rows
     * itself. An exception for one office is logged and stops the loop, so later offices are not
     * processed.
     */
    public void pxeMediaUnPublishAndDelete(Long mediaId){
        try{
            Criteria mediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
            DataObject pxeRemoteOffice = MediaUtil.getInstance().getRoPeMediaDO(mediaCriteria);
            Iterator<Row> rowIterator = pxeRemoteOffice.getRows("PeMediaToBranchOfficeRel");
            Long remoteOfficeId=-1L;
            while(rowIterator.hasNext()){
                Row row = rowIterator.next();
                // Parsing through toString accepts the column value whatever numeric wrapper type
                // it comes back as.
                remoteOfficeId =  Long.parseLong(row.get("BRANCH_OFFICE_ID").toString());
                if(remoteOfficeId == OSDConstants.LOCAL_OFFICE){
                    // Passing null clears IS_HOSTED on every hosted PXE media, not just this one.
                    // The TFTP root is then reset to the WINPE_PXE folder.
                    MediaUtil.getInstance().unMarkAllPXEMediaDefault(null);
                    TFTPUtil.getInstance().modifyTFTPSettings("TFTP_ROOT_DIRECTORY", File.separator+"WINPE_PXE");
                }else{
                    OSDPEMediaUtil.getInstance().deleteReplicatedMediaFolder(mediaId,remoteOfficeId);
                }
            }

        }catch (Exception ex){
            mediaLogger.log(Level.SEVERE, "Exception in  pxeMediaUnPublishAndDelete", ex);
        }
    }

    /**
     * Returns the replication rows of the media whose status is -1, 2 or 4. Any failure becomes a
     * WebApplicationException with no message or cause, which JAX-RS reports as a server error.
     */
    public DataObject getMediaReplicationInProgress(Long mediaId) {
        try {
            int[] processedMediaReplicationStatus = {-1, 2, 4};
            Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId,  QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), processedMediaReplicationStatus, QueryConstants.IN));
            DataObject mediaReplicationDO = OSDPEMediaUtil.getInstance().getMediaReplicationDO(criteria);
            return mediaReplicationDO;
        } catch (Exception e) {
            throw new WebApplicationException();
        }
    }

    /**
     * Clears IS_HOSTED on every hosted PXE media, skipping mediaId when one is given. Null means
     * no exception is made. Errors are logged and rethrown as WebApplicationException.
     */
    public void unMarkAllPXEMediaDefault(Long mediaId) throws Exception{
        try{
            UpdateQuery pxeMediaUpdateQuery = new UpdateQueryImpl("PXEPEMedia");
            pxeMediaUpdateQuery.setUpdateColumn("IS_HOSTED", false);
            Criteria publishCriteria = new Criteria(Column.getColumn("PXEPEMedia", "IS_HOSTED"), true, QueryConstants.EQUAL);
            if(mediaId!=null) {
                publishCriteria = publishCriteria.and(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, QueryConstants.NOT_EQUAL));
            }
            pxeMediaUpdateQuery.setCriteria(publishCriteria);
            SyMUtil.getPersistence().update(pxeMediaUpdateQuery);
        } catch(Exception ex){
            mediaLogger.log(Level.SEVERE, "Exception in UnMarking Default PXE ", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Fetches driver file locations for the given driver IDs that are reachable from one office's
     * share repositories. The join chain runs from the driver details to the hardware/OS mapping,
     * to the repository (the mapping's LIBRARY_ID equals SHARE_REPOSITORY_ID), to the office link,
     * and to the driver path.
     */
    public DataObject getDriversDetailsDO(ArrayList infIDSArray, Long remoteOfficeID) throws Exception{
        try {
            SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
            //getting only latest hardware-os version of multiple available for this particular library inf
            //hence using inner join
            infQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[]{"DRIVER_DETAILS_ID"},
                    new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            infQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[]{"LIBRARY_ID"},
                    new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            infQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"},
                    new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            infQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[]{"DRIVER_PATH"},
                    new String[]{"DRIVER_LIBRARY_PATH_ID"}, Join.INNER_JOIN));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            // DRIVER_CREATED_TIME is read through a MAX aggregate, which is why the group-by list
            // below must repeat every other selected column.
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_CREATED_TIME").maximum());
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_PATH"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "LIBRARY_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            Criteria mediaLocalDriversCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), infIDSArray.toArray(), QueryConstants.IN);
            // The office filter applies to the repository link, so drivers stored only in
            // repositories not linked to this office are left out.
            mediaLocalDriversCriteria = mediaLocalDriversCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            infQuery.setCriteria(mediaLocalDriversCriteria);
            infQuery.setDistinct(true);
            List groupList = new ArrayList();
            groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH"));
            groupList.add(new Column("ShareRepository", "SHARE_REPOSITORY_ID"));
            groupList.add(new Column("ShareRepository", "STORAGE_LOCATION"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("HardwareTargetOSMapping", "HW_TARGET_OS_MAPPING_ID"));
            groupList.add(new Column("HardwareTargetOSMapping", "LIBRARY_ID"));
            groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_PATH"));
            groupList.add(new Column("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"));
            GroupByClause groupByClause = new GroupByClause(groupList);
            infQuery.setGroupByClause(groupByClause);
            return SyMUtil.getPersistence().get(infQuery);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting getDriversDetailsDO : ", ex);
            throw ex;
        }
    }

    /**
     * Unlike the other readers, this method has no catch, so persistence errors reach the caller
     * without being logged here.
     */
    public DataObject getPeToRORel(Long mediaId)throws Exception{
        Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        return SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel",peMediaCriteria);
    }

    /**
     * Turns a comma-separated list of media type names into an IN criteria, or returns null when
     * the input is null. Matching is exact, with no trimming or case folding. The array has one
     * slot per token, and slots left unfilled stay 0. For example, "pxe,iso" gives [1,3],
     * "iso,foo" gives [3,0], and "pxe, usb" gives [1,0] because " usb" does not match.
     */
    public Criteria getMediaTypeCriteria(String mediaType) {
        if(mediaType == null) {
            return null;
        }
        List<String> mediaTypeList = Arrays.asList(mediaType.split(","));
        Criteria criteria = null;
        int[] mediaTypes = new int[mediaTypeList.size()];
        int count = 0;
        if(mediaTypeList.contains("pxe")) {
            // Every write uses a distinct matched token, so count never passes the array length.
            mediaTypes[count++] = 1;
        }
        if(mediaTypeList.contains("usb")) {
            mediaTypes[count++] = 2;
        }
        if(mediaTypeList.contains("iso")) {
            // iso is the last type checked, so count is not advanced after this write.
            mediaTypes[count] = 3;
        }
        criteria = new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_TYPE"), mediaTypes, QueryConstants.IN);

        return criteria;
    }

    /**
     * Left joins keep media that have no office link, with those office columns left empty. A null
     * criteria returns every media.
     */
    public DataObject getMediaDOWithBranchOffice(Criteria criteria) throws DataAccessException {
        DataObject standaloneMediaDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            selectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            if (criteria != null) {
                selectQuery.setCriteria(criteria);
            }
            standaloneMediaDO = SyMUtil.getPersistence().get(selectQuery);
        }catch(final DataAccessException e){
            mediaLogger.log(Level.WARNING, "Exception occurred in getting standalone media details Do : ", e);
            throw e;
        }
        return standaloneMediaDO;
    }


    /**
     * Reads SDTaskDetails rows directly. On a persistence error it logs and returns null.
     */
    public DataObject getMediaSDTask(Criteria mediaCriteria) {
        DataObject mediaUsedSDTaskDO = null;
        try{
            mediaUsedSDTaskDO = SyMUtil.getPersistence().get("SDTaskDetails", mediaCriteria);
        } catch(final DataAccessException e){
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Standalone Deployment Task DO",e );
        }

        return mediaUsedSDTaskDO;
    }

    /**
     * Each left join adds rows from one more related table. A media with several matches in more
     * than one table therefore comes back as a combined set of rows. Returns null on a persistence
     * error.
     */
    public DataObject getMediaMappingsDetailsDO(Criteria mediaCriteria) {
        DataObject mediaMappingDetailsDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            selectQuery.addJoin(new Join("PEMediaDetails", "SDTaskDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails", "ToolDownloadToMediaMapping", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails", "SDMediaDownloadDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails", "TaskToPEMediaRel", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails", "MediaReplicationDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(mediaCriteria);
            mediaMappingDetailsDO = SyMUtil.getPersistence().get(selectQuery);
        }catch (final DataAccessException e){
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media mapping details DO", e);
        }

        return mediaMappingDetailsDO;
    }

    /**
     * Joins the share, path and file name so that exactly one separator sits at each join. For
     * example, with "/" as the separator, "/repo/" plus "/drv" plus "a.inf" gives
     * "/repo/drv/a.inf", and "/repo" plus "drv/" plus "a.inf" gives the same result. Null
     * arguments throw.
     */
    public String getINFPath(String shareLocation,String pathLocation,String infFileName)
    {
        if(!shareLocation.endsWith(File.separator) && !pathLocation.startsWith(File.separator)){
            shareLocation=shareLocation+File.separator+pathLocation;
        }else if(shareLocation.endsWith(File.separator) && pathLocation.startsWith(File.separator)){
            // When both sides carry a separator, one copy is dropped from the path so the two are
            // not doubled.
            shareLocation=shareLocation+pathLocation.substring(File.separator.length());
        }else {
            shareLocation=shareLocation+pathLocation;
        }

        if(!shareLocation.endsWith(File.separator)){
            shareLocation= shareLocation+File.separator+infFileName;
        }else {
            shareLocation = shareLocation+infFileName;
        }

        return shareLocation;
    }

    /**
     * Inner joins return only layout links whose media and keyboard layout rows both exist. Any
     * failure is logged and null is returned.
     */
    public DataObject getPEMediaToLocaleRelDO(Criteria criteria) {
        DataObject peMediaToLocaleRel = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaToKeyboardLayoutRel"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.addJoin(new Join("PEMediaToKeyboardLayoutRel", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PEMediaToKeyboardLayoutRel", "OSDKeyboardLayout", new String[]{"OSD_KEYBOARD_LAYOUT_ID"}, new String[]{"OSD_KEYBOARD_LAYOUT_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            peMediaToLocaleRel = SyMUtil.getPersistence().get(selectQuery);
        }catch (Exception e){
            mediaLogger.log(Level.WARNING,"Exception occured while getting PEMediaToLocalRelDO",e);
        }
        return peMediaToLocaleRel;
    }

    /**
     * Reads OSDKeyboardLayout rows for the criteria, returning null on any failure.
     */
    public DataObject getKeyboardLayoutDO(Criteria criteria){
        DataObject localeDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDKeyboardLayout"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(criteria);
            localeDO = SyMUtil.getPersistence().get(selectQuery);
        }catch(Exception e){
            mediaLogger.log(Level.WARNING,"Exception occured while getting LocaleDO",e);
        }
        return localeDO;
    }
}
