package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDRemoteOfficeUtil {

    //Logger
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    public void processZeroTouchMediaProgressJSON(Hashtable<String, Object> roStatusHash) {
        try {   //Status value coming from JSON
            // STATUS, PE_MEDIA_ID and BRANCH_OFFICE_ID must all be present and numeric; a missing
            // key or non-numeric value throws, is logged below, and nothing is updated.
            int status = Integer.parseInt(roStatusHash.get("STATUS").toString());
            Long mediaID = Long.parseLong(roStatusHash.get("PE_MEDIA_ID").toString());
            Long roID = Long.parseLong(roStatusHash.get("BRANCH_OFFICE_ID").toString());
            
            //RO Status codes -> 0 - Failed; 1 - Success/Completed; 2 - InProgress; 10 - UpToDate
            switch(status) {
                case 0: {//Update the ZeroTouch Media to RO status as Failed
                    updateZeroTouchMediaCreationStatus(mediaID, roID, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                    // The status row is written as failed first, then the in-progress zero-touch
                    // deployments for this media and office are failed as well.
                    processDSZeroMediaCreationFailureJSON(mediaID, roID);
                    break;
                }
                case 1: 
                // Status 10 (UpToDate) is handled exactly like 1, so the media is stored as
                // completed (1) and component installation is triggered for both.
                case 10: {//Update the ZeroTouch Media to RO status as Completed
                    updateZeroTouchMediaCreationStatus(mediaID, roID, 1, I18N.getMsg("osd.media.common.ADD_SUCCESS"));
                    //Update the Component Installation status
                    DeploymentUtil.getInstance().processComponentInstallation(mediaID, roID, true);
                    break;
                }
                case 2: {//Update the ZeroTouch Media to RO status as InProgress
                    updateZeroTouchMediaCreationStatus(mediaID, roID, 2, I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));
                    // Any other status value matches no case and is ignored without logging.
                    processDSZeroTouchMediaCreationInProgressJSON(mediaID, roID);
                    break;
                }
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception caught while processing Remote Office media creation/modification JSON...", e);
        }
    }

    /**
     * Keeps one status row per media and branch office pair: the row is inserted when none exists,
     * otherwise STATUS, REMARKS and LAST_UPDATED_TIME are overwritten. Errors are logged and not
     * rethrown.
     */
    public void updateZeroTouchMediaCreationStatus(Long mediaID, Long remoteOfficeID, Integer status, String remarks){
        try {
            Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaID, 0);
            zeroTouchStatusCriteria = zeroTouchStatusCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            //Get DataObject
            DataObject zeroTouchStatusDO = (DataObject) SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
            
            //Check if DataObject is empty
            if(zeroTouchStatusDO == null || zeroTouchStatusDO.isEmpty()){//DO is empty
                //Construct a row with the content and add it to DO
                Row row = new Row("ZeroTouchMediaToBranchOfficeStatus");
                row.set("PE_MEDIA_ID", mediaID);
                row.set("BRANCH_OFFICE_ID", remoteOfficeID);
                row.set("STATUS", status);
                row.set("REMARKS", remarks);
                row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // New rows start with -1 in both error code columns; the update path below leaves
                // the existing codes unchanged.
                row.set("SYSTEM_ERROR_CODE",-1);
                row.set("INTERNAL_ERROR_CODE",-1);
                // The DataObject returned by the get above receives the new row here, so the
                // insert path depends on that get returning a non-null object even when no row
                // matched.
                zeroTouchStatusDO.addRow(row);
                //Persist the new row
                SyMUtil.getInstance();
                SyMUtil.getPersistence().add(zeroTouchStatusDO);
            } else {
                //Update the content in the DataObject and update the same
                Row zeroTouchStatusRow = zeroTouchStatusDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                zeroTouchStatusRow.set("STATUS", status);
                zeroTouchStatusRow.set("REMARKS", remarks);
                zeroTouchStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                zeroTouchStatusDO.updateRow(zeroTouchStatusRow);
                //Persist the updated row
                SyMUtil.getInstance();
                SyMUtil.getPersistence().update(zeroTouchStatusDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while updating ZeroTouchMediaCreationStatus : ", ex);
        }
    }
    
        /**
     * This method is used to update the status in 'zerotouchmediatobranchofficestatus' table as failed
     */
    public void updateZeroTouchMediaFailureStatus(Long mediaID) {
        // Matches on media ID alone, but only the first matching row is marked failed even when
        // the media is linked to several branch offices.
        try {
            Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaID, 0);
            DataObject zeroTouchStatusDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
            
            //Check if DataObject is empty
            if(zeroTouchStatusDO != null && !zeroTouchStatusDO.isEmpty()){//DO has rows
                //Update the content in the DataObject and update the same
                Row zeroTouchStatusRow = zeroTouchStatusDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                zeroTouchStatusRow.set("STATUS", 0);
                zeroTouchStatusRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                zeroTouchStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                zeroTouchStatusDO.updateRow(zeroTouchStatusRow);
                //Persist the updated row
                SyMUtil.getInstance();
                SyMUtil.getPersistence().update(zeroTouchStatusDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updating zero touch media creation status for media : {0}... {1}", new Object[]{mediaID,ex});
        }
    }
    
    /**
     * This method is used to process the failure JSON received from the DS for Zero touch media deployment for the RO
     */
    public void processDSZeroMediaCreationFailureJSON(Long mediaID, Long remoteOfficeID) {
        try {
            DataObject currentZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(mediaID, remoteOfficeID);
            // Nothing is failed when the media and office have no in-progress zero-touch targets.
            if(!currentZeroTouchTaskDO.isEmpty()){
                //Get the list of deployment task status IDs
                List taskStatusIDs = (List) DBUtil.getColumnValuesAsList(currentZeroTouchTaskDO.getRows("OSDDeploymentTaskStatus"),"TASK_STATUS");
                //Mark the status of impacted task deployments around the ZeroTouch with Failed status.
                OSDTaskProcessUtil.getInstance().failDeploymentsForTasks(taskStatusIDs);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in processing ZeroTouch DS Media Creation failure JSON for media :{0}, remoteOffice :{1}, {2}", new Object[]{mediaID,remoteOfficeID,ex});
        }
    }
    
    
    /**
     * Returns null when the read throws DataAccessException, so callers must check for null as
     * well as for an empty result.
     */
    public DataObject getZeroTouchMediaToBranchOfficeStatusDO(Criteria criteria){
        DataObject zeroTouchMediaDo = null;
        try {
            zeroTouchMediaDo = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", criteria);
        } catch (DataAccessException dataAccessException) {
            osdLogger.log(Level.WARNING, "Exception in getting ZeroTouchMediaToBranchOfficeStatus DO", dataAccessException);
        }
        return zeroTouchMediaDo;
    }
    
        	/*
	 * Initiate driver scan for RO
	 */
	public void initiateRODriverRepositoriesScan(Long remoteOfficeID){
		
		try{
			DataObject shareRepoDOForRO = getShareRepoDOForRO(remoteOfficeID);
                        Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8);
                            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"),Integer.valueOf(-1),1));
                            // Only the rows already loaded for this branch office are filtered in
                            // memory; the criteria keep driver repository storage types and drop
                            // rows whose STATUS is -1.
                            Iterator<Row> shareRepoRows = shareRepoDOForRO.getRows("ShareRepository", shareRepoCriteria);
                            List<Long> shareRepoIDs = new ArrayList<>();
                            while(shareRepoRows.hasNext()){
                                Row shareRepoRow = shareRepoRows.next();
                                shareRepoIDs.add(Long.valueOf(shareRepoRow.get("SHARE_REPOSITORY_ID").toString()));
                            }
                            // No scan request is saved when the branch office has no matching
                            // driver repository, so an office without one produces no empty
                            // request.
                            if(!shareRepoIDs.isEmpty()) {
                                OSDDriverRemoteRepositoryUtil.getInstance().saveDriverScanRequest(remoteOfficeID, shareRepoIDs,0);
                            }
                        
		}catch(Exception ex){
			osdLogger.log(Level.WARNING, "Exception occured while initiate driver scan for ro's : ",ex);
		}
	}
        
        /**
         * Unlike the other methods here, the exception is logged and then rethrown; a missing
         * branch office row fails when the value is read or parsed.
         */
        public Long getCustomerFromBranchOfficeDetails(Long remoteOfficeID) throws DataAccessException{
                 try {
                     
                    SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
                    query.setCriteria(new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
                    query.addSelectColumn(new Column(null, "*"));
                    Long customerID = Long.parseLong(SyMUtil.getPersistence().get(query).getFirstValue("BranchOfficeDetails","CUSTOMER_ID").toString());
                    osdLogger.log(Level.INFO, "customerID {0} fetched from getCustomerFromBranchOfficeDetails ",customerID);
                    return customerID;
              } catch (Exception ex) {
                osdLogger.log(Level.WARNING,"Caught exception while getting BranchofficeDetails  : " , ex);
                throw ex;
              }

        }
        
        /**
     * This method initiates the pending image replications after sync between SGS and OSD
     */
    public Boolean triggerSGSSyncCompletedImageReplications(List<Long> imageReplicationIDs) {
        
        //Indicates whether the SGS sync is completed or not
        Boolean isSGSSyncCompleted = Boolean.FALSE;
        
        try {
        	//Get the last sync time of SGS status table
        	Long sgsLastSyncTime = OSDApiFactoryProvider.getOSDUtilAPI().getSGSStatusLastSyncTime();
        	osdLogger.log(Level.INFO,"SGS last sync time : {0}, ImageReplication IDs : {1}", new Object[]{sgsLastSyncTime, imageReplicationIDs});

        	//Get all image replications which have SGS_SYNC_COMPLETED status and last updated time up to the above
        	Criteria imageReplicationSGSSyncCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), Integer.valueOf(-4), 0);
        	// Only replications last updated at or before the last SGS sync time are picked up, so
        	// later changes wait for the next sync.
        	Criteria imageReplicationLastUpdatedTimeCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "LAST_UPDATED_TIME"), sgsLastSyncTime, 6);
                // A null or empty ID list applies no ID filter, so every replication in the
                // SGS-sync-completed state (-4) is processed.
                Criteria imageReplicationIDsCriteria = imageReplicationIDs != null && !imageReplicationIDs.isEmpty() ? new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), imageReplicationIDs.toArray(), 8) : null;
        	Criteria imageReplicationCriteria = imageReplicationSGSSyncCriteria.and(imageReplicationLastUpdatedTimeCriteria);
                imageReplicationCriteria = imageReplicationIDsCriteria != null ? imageReplicationCriteria.and(imageReplicationIDsCriteria) : imageReplicationCriteria;
        	
        	//Get DO for the above criteria
        	DataObject replicationDO = getImageReplicationStorageDO(imageReplicationCriteria);
        	
        	if(replicationDO != null && !replicationDO.isEmpty()){//DO present for the records
        		//Iterate the list of rows
        		Iterator<Row> replicationRows = replicationDO.getRows("ImageReplicationDetails");
        		while(replicationRows.hasNext()){
        			//Get the row
        			Row replicationRow = replicationRows.next();
        			//Get image replication ID
        			Long imageReplicationID = Long.parseLong(replicationRow.get("IMAGE_REPLICATION_ID").toString());
        			//Check replication is on-demand or scheduled
        			Boolean isOnDemand = ((Integer)replicationRow.get("REPLICATION_TYPE")).intValue() == 2;
        			//Find the share repository associated for the replication and invoke on-demand replication on completion of SGS Sync
        			Row roRelRow = replicationDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), replicationRow.get("SHARE_REPOSITORY_ID"), 0));
					Long branchOfficeID = Long.parseLong(roRelRow.get("BRANCH_OFFICE_ID").toString());
					invokeOnDemandImageReplication(branchOfficeID, imageReplicationID, Boolean.FALSE, isOnDemand);
        			//Update the status as RO_IR_YET_TO_START
        			replicationRow.set("REPLICATION_STATUS", -1);
        			replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
        			//Update remarks
        			replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.YET_TO_START"));
        			replicationDO.updateRow(replicationRow);
        		}
        		// All row changes are persisted together after the loop, so an exception partway
        		// through saves none of them, even though replications may already have been
        		// invoked.
        		SyMUtil.getPersistence().update(replicationDO);
        	}
        	
        	//Check if any Image replications with status as SGS_SYNC_COMPLETED remain
        	Criteria nextCycleReplicationCriteria = imageReplicationIDsCriteria != null ? imageReplicationSGSSyncCriteria.and(imageReplicationIDsCriteria) : imageReplicationSGSSyncCriteria;
        	// The second query uses no time filter, so replications updated after the last sync
        	// keep the result false until a later cycle handles them.
        	DataObject nextCycleReplicationDO = getImageReplicationStorageDO(nextCycleReplicationCriteria);
        	// Getting the DataObject to this point means false is returned on any exception, which
        	// callers read as a sync that is not yet complete.
        	isSGSSyncCompleted = nextCycleReplicationDO.isEmpty();
                osdLogger.log(Level.INFO, "SGS Sync Completed : {0}", isSGSSyncCompleted);
        } catch(Exception e) {
        	osdLogger.log(Level.WARNING, "Exception occured while initiating Image replication");
        }
        
        return isSGSSyncCompleted;
    }

        public void regenerateROConfigJSON() {
        try {
            osdLogger.log(Level.INFO, "Entering into regenerateROConfigJSON");
            SelectQuery branchOfficeDetailsSelectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));

            // The join limits regeneration to branch offices that have an OSDDSDetails row.
            branchOfficeDetailsSelectQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 2));

            branchOfficeDetailsSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
            branchOfficeDetailsSelectQuery.addSelectColumn(Column.getColumn("BranchOfficeDetails", "CUSTOMER_ID"));

            DataObject branchOfficeDetailsDO = DataAccess.get(branchOfficeDetailsSelectQuery);

            Iterator<Row> branchOfficeDetailsRowIterator = branchOfficeDetailsDO.getRows("BranchOfficeDetails");

            while(branchOfficeDetailsRowIterator.hasNext()){
                Row branchOfficeDetailsRow = branchOfficeDetailsRowIterator.next();
                long roID = Long.parseLong(branchOfficeDetailsRow.get("BRANCH_OFFICE_ID").toString());
                long customerId = Long.parseLong(branchOfficeDetailsRow.get("CUSTOMER_ID").toString());
                // One failing branch office stops the loop and skips all the offices that come
                // after it.
                getInstance().generateROConfigJSON(roID, customerId, true);
                osdLogger.log(Level.INFO, "RO config and repository json regenerated for branch office ID : {0}, customer ID : {1}", new Object[]{roID, customerId});
            }

           osdLogger.log(Level.INFO, "Regenerated ROConfigJSON");
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception while regenerating ROConfig...", e);
        }
    }
    
}
