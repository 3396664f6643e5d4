package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDPEMediaUtil
{
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public void checkForUnprocessedMediaReplications() throws Exception
    {
        try
        {
            mediaLogger.log(Level.INFO, "Checking for unprocessed media replications....");
            // Picks rows whose status is 2 (in progress), -1 (not started) or 4 (on demand), going
            // by the remark texts mapped in updateMediaReplicationRemarks.
            Criteria unprocessedMediaRepCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), new int[]
            {
                2, -1, 4
            }, 8);
            // entries not updated within the last 15 minutes, or never updated
            Criteria timeCriteria = new Criteria(Column.getColumn("MediaReplicationDetails", "LAST_UPDATED_TIME"), Long.valueOf(System.currentTimeMillis() - 15 * 60 * 1000L), 6);
            // A LAST_UPDATED_TIME of -1 marks a row never touched since creation, so such rows
            // count as stale at once.
            timeCriteria = timeCriteria.or(new Criteria(Column.getColumn("MediaReplicationDetails", "LAST_UPDATED_TIME"), Integer.valueOf(-1), 0));
            unprocessedMediaRepCriteria = unprocessedMediaRepCriteria.and(timeCriteria);
            DataObject unprocessedMediaRepDO = getMediaReplicationDO(unprocessedMediaRepCriteria);
            Iterator<Row> unprocessedMediaRepRows = unprocessedMediaRepDO.getRows("MediaReplicationDetails");
            while(unprocessedMediaRepRows.hasNext())
            {
                Row unprocessedRow = (Row) unprocessedMediaRepRows.next();
                // The timed-out replication is marked 0, the status this class treats as needing a
                // fresh start in initiateMediaReplication.
                unprocessedRow.set("REPLICATION_STATUS", 0);
                unprocessedRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // The completion time is set to now, so the timeout appears as a finished, failed
                // run.
                unprocessedRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
                unprocessedRow.set("REMARKS", I18N.getMsg("osd.ro.mediaReplication.TIMEOUT", new Object[0]));
                // Changes are only staged in the DataObject here; the whole batch is written by
                // the single update after the loop.
                unprocessedMediaRepDO.updateRow(unprocessedRow);
                Long replicationID = Long.parseLong(unprocessedRow.get("REPLICATION_ID").toString());
                Long roID = Long.parseLong(unprocessedRow.get("BRANCH_OFFICE_ID").toString());
                Long peMediaID = Long.parseLong(unprocessedRow.get("PE_MEDIA_ID").toString());
                // This reads the status just set on the row, so the value passed on to
                // updatePXEMediaPublishStatus is always 0.
                Integer replicationStatus = Integer.parseInt(unprocessedRow.get("REPLICATION_STATUS").toString());

                // Every zero touch task still in progress on this media for this office is failed
                // along with the replication.
                DataObject newZeroTouchTaskDO = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(peMediaID, roID);
                SyMUtil.getPersistence().update(DBUtil.setColumnValue(newZeroTouchTaskDO, "OSDDeploymentTaskStatus", "TASK_STATUS", Integer.valueOf(6)));
                SyMUtil.getPersistence().update(DBUtil.setColumnValue(newZeroTouchTaskDO, "OSDDeploymentTaskStatus", "TASK_REMARKS", I18N.getMsg("osd.common.MEDIA_REPLICATION_FAILED", new Object[0])));

                OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(peMediaID, roID, 0, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));
                // The -1L timestamp tells getZeroTouchTaskMediaArrayJSON to leave out the
                // TIMESTAMP field.
                OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(roID, peMediaID, replicationID, true, 0, -1L);
                
                // sending metrics
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_FAILURE_WITH_TIMEOUT");
                // for PXE Boot
                updatePXEMediaPublishStatus(roID, peMediaID, replicationStatus, 0, I18N.getMsg("osd.ro.mediaReplication.TIMEOUT", new Object[0]));
            }
            SyMUtil.getInstance();
            // One persistence update writes all staged rows; an exception inside the loop skips
            // it, so no timeout from that pass is saved.
            SyMUtil.getPersistence().update(unprocessedMediaRepDO);
        }
        catch(Exception e)
        {
            // Failures are logged and swallowed, so the next scheduled check finds the same rows
            // again.
            mediaLogger.log(Level.WARNING, "Exception caught while checking for unprocessed media replications :{0}", new Object[]
            {
                e
            });
        }
    }
    /**
     * Returns null rather than throwing when the lookup fails; callers must check for null as well
     * as empty.
     */
    public DataObject getTaskToMediaRelDO(Criteria criteria) throws DataAccessException
    {
        DataObject taskToMediaRelDO = null;
        try
        {
            taskToMediaRelDO = SyMUtil.getPersistence().get("TaskToPEMediaRel", criteria);
        }
        catch(DataAccessException e)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media DO:{0}", new Object[]
            {
                e
            });
        }
        return taskToMediaRelDO;
    }
    /**
     * Counts the task-to-media links for one media; a lookup failure or no links both give 0.
     */
    public int getMediaAssociatedZeroTouchTaskCount(Long mediaID)
    {
        try
        {
            Criteria mediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaID, 0);
            DataObject taskToMediaRelDO = getTaskToMediaRelDO(mediaCriteria);
            if(taskToMediaRelDO == null || taskToMediaRelDO.isEmpty())
            {
                return 0;
            }
            return DBUtil.getDOSize(taskToMediaRelDO, "TaskToPEMediaRel");
        }
        catch(DataAccessException e)
        {
            mediaLogger.log(Level.WARNING, "Exception in getMediaAssociatedSDTaskCount():{0}", new Object[]
            {
                e
            });
        }
        return 0;
    }
    /**
     * Builds the download descriptor for the zipped boot media sent to a remote office.
     */
    public JSONObject getZeroTouchTaskMediaArrayJSON(Long peMediaId, Long replicationID, int replicationType, String mediaReplicationFilePath, String httpURL, int replicationTask, Long replicationInitiatedTimeStamp, Long mediaSize) throws Exception
    {
        JSONObject zeroTouchTaskMediaDetail = new JSONObject();
        JSONObject zeroTouchTaskMediaArr = new JSONObject();
        String fileDestinationPath = "/OSDMediaComponent/media_boot.zip";
        // Backslashes are turned into forward slashes so Windows paths work as URL paths.
        mediaReplicationFilePath = mediaReplicationFilePath.replaceAll("\\\\", "/");
        httpURL =  httpURL.replaceAll("\\\\", "/");

        Long mediaType = null;
        Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, 0);
        SyMUtil.getInstance();
        // Assumes a PEMediaDetails row exists for the id; if none does, getFirstRow gives no row
        // and the call fails with an exception.
        DataObject mediaTypeObj = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
        mediaType = Long.parseLong(mediaTypeObj.getFirstRow("PEMediaDetails").get("PE_MEDIA_TYPE").toString());
        zeroTouchTaskMediaDetail.put("BASE_URL", OSDUtil.getInstance().getServerURL());
        zeroTouchTaskMediaDetail.put("CONTENT_LENGTH", OSDHttpRepositoryUtil.getInstance().getContentLength(httpURL));
        zeroTouchTaskMediaDetail.put("dataTransferRate", 0);
        zeroTouchTaskMediaDetail.put("DESTINATION_PATH", fileDestinationPath);
        zeroTouchTaskMediaDetail.put("FILE_NAME", "media_boot.zip");
        zeroTouchTaskMediaDetail.put("TOTAL_SIZE", mediaSize);
        zeroTouchTaskMediaDetail.put("URL", mediaReplicationFilePath);
        zeroTouchTaskMediaDetail.put("FILE_ID", peMediaId);
        zeroTouchTaskMediaDetail.put("REPLICATION_ID", replicationID);
        zeroTouchTaskMediaDetail.put("REPLICATION_TASK", replicationTask);
        zeroTouchTaskMediaDetail.put("REPLICATION_TYPE", replicationType);
        zeroTouchTaskMediaDetail.put("FILE_TYPE", getMediaType(mediaType));
         // The timestamp unboxes here, so a null argument throws; callers pass -1L to omit
         // TIMESTAMP.
         if ( replicationInitiatedTimeStamp !=-1){
            zeroTouchTaskMediaDetail.put("TIMESTAMP",replicationInitiatedTimeStamp.toString());
        }     
        return zeroTouchTaskMediaDetail;
    }

    
    /**
     * Looks the media up from the task and goes through the zip path rather than PXE publish.
     */
    public void initiateMediaReplication(Long osdTaskID, Long remoteOfficeId)
    {
        try
        {
            initiateMediaReplication(osdTaskID, -1L, remoteOfficeId, false);
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while Zero Touch deployment media replication:{0}", new Object[]
            {
                ex
            });
        }
    }
    /**
     * Decides from the existing replication row whether to reuse, resume, restart or create a
     * replication for one media and office.
     */
    public void initiateMediaReplication(Long osdTaskID, Long mediaId, Long remoteOfficeId, boolean isPxePublish)
    {
        Long replicationID = null;
        try
        {
            osdLogger.log(Level.INFO, "Inside initiate media Replication");
            // -1 means the media is looked up from the deployment task
            if(mediaId == -1L)
            {
                Criteria taskToMediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), osdTaskID, 0);
                DataObject taskToMediaDO = DeploymentTaskUtil.getInstance().getTaskToMediaDO(taskToMediaCriteria);
                // Takes the first linked media only; a task linked to several media replicates
                // just that one.
                mediaId = (Long) taskToMediaDO.getFirstRow("TaskToPEMediaRel").get("PE_MEDIA_ID");
            }
            ArrayList<Long> remoteOfficeIds = new ArrayList<Long>();
            remoteOfficeIds.add(remoteOfficeId);
            String mediaVersion = null;
            Row mediaRow = null;
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, 0);
            SyMUtil.getInstance();
            DataObject mediaTypeObj = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
            // If the media row is missing, mediaVersion stays null and the version compare below
            // throws, which the catch logs.
            if(!mediaTypeObj.isEmpty())
            {   
        		mediaVersion = mediaTypeObj.getFirstRow("PEMediaDetails").get("MEDIA_VERSION").toString();

            }
            DataObject mediaReplicationDetailsDO = getMediaReplicationDataObject(mediaId, remoteOfficeId);
        	// Stays 0 unless a finished or running replication supplies its original start time.
        	Long replicatedTimeStamp = 0L;
        	Long replicationInitiatedTimeStamp = System.currentTimeMillis();
            if(!mediaReplicationDetailsDO.isEmpty())
            {
                mediaRow = mediaReplicationDetailsDO.getFirstRow("MediaReplicationDetails");
                String replicatedMediaVersion = mediaRow.get("MEDIA_VERSION").toString();
                Boolean isLatestMedia = Boolean.parseBoolean(mediaRow.get("IS_LATEST_MEDIA").toString());
                int replicationStatus = Integer.parseInt(mediaRow.get("REPLICATION_STATUS").toString());
                
        		Long replicationId = Long.parseLong(mediaRow.get("REPLICATION_ID").toString());

                // An existing replication is reused only when it is marked latest and matches the
                // current media version; otherwise it is restarted.
                if(isLatestMedia && mediaVersion.equals(replicatedMediaVersion))
                {
                    switch(replicationStatus)
                    {
                    // Failed, deleted, manually deleted or stopped replications are reset to not
                    // started (-1) with a fresh start time.
                    case 0:
                    case -2:
                    case -3:
                    case 3:
                    	updateMediaReplicationDetails(replicationId, -1, replicationInitiatedTimeStamp);
                    	if(isPxePublish)
                    		OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                        			 mediaId, replicationId, true, 12, replicationInitiatedTimeStamp);
                    	else
                    		getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationId, true, 1, replicationInitiatedTimeStamp);
                        break;
                    // A successful replication keeps its original start time so the office can
                    // tell it already holds this media.
                    case 1:
                        replicatedTimeStamp = Long.parseLong(mediaRow.get("REPLICATION_INITIATED_TIME").toString());
                        if(isPxePublish)
                    		 OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                        			 mediaId, replicationId, true, 11, replicatedTimeStamp);
                        else
                        {
                        	// For the zip path a completed replication is moved to on demand (4)
                        	// rather than copied again.
                        	updateMediaReplicationDetails(replicationId, 4, replicatedTimeStamp);
                    		getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationId, true, 9, replicatedTimeStamp);
                        }
                        break;
                    // An in-progress replication is left alone on the zip path; only a PXE publish
                    // resends its JSON.
                    case 2:
                    	if(isPxePublish){
	                    	replicatedTimeStamp = Long.parseLong(mediaRow.get("REPLICATION_INITIATED_TIME").toString());
	                		OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
	                    			 mediaId, replicationId, true, 12, replicatedTimeStamp);                   		
                    	}
                    	break;
                    }
                }
                else
                {
                	if(isPxePublish)
                	{	
                		// A version mismatch or stale media resets the row, and its progress
                		// columns, before the publish JSON is sent.
                		updateMediaReplicationDetails(replicationId, -1, replicationInitiatedTimeStamp);
                		OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                			 mediaId, replicationId, true, 12, replicationInitiatedTimeStamp);
                	}
                    else
                    {	
                    	// Status 10 has no remark text, so REMARKS keeps its old value.
                    	updateMediaReplicationDetails(replicationId, 10, replicationInitiatedTimeStamp);
                    	getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationId, true, 10, replicationInitiatedTimeStamp);
                    }
                }
            }
            else
            {
            	// No row yet for this media and office: one is created as not started, and its
            	// generated id is read back.
            	replicationID = addMediaReplicationDetails(mediaId, remoteOfficeId, mediaVersion, -1, replicationInitiatedTimeStamp);
            	if(isPxePublish)
            		    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(remoteOfficeId, 
                			 mediaId, replicationID, true, 12, replicationInitiatedTimeStamp);
            	else     		    
            		getInstance().createPxeZipForRemoteOffices(mediaId, remoteOfficeIds, replicationID, true, 1, replicationInitiatedTimeStamp);
            }
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while zipping media for media replication:{0}", new Object[]
            {
                ex
            });
        }
    }
    /**
     * Returns null when the insert or the read-back fails, so callers may pass a null replication
     * id on.
     */
    public Long addMediaReplicationDetails(Long mediaId, Long remoteOfficeId, String mediaVersion, int replicationTask, Long replicationInitiatedTimeStamp)
    {
    	Long replicationMediaId=null;
        try
        {
        	String remarks = updateMediaReplicationRemarks(replicationTask);
            Row row = new Row("MediaReplicationDetails");
            row.set("PE_MEDIA_ID", mediaId);
            row.set("BRANCH_OFFICE_ID", remoteOfficeId);
            row.set("REPLICATION_STATUS", replicationTask);
            row.set("MEDIA_VERSION", mediaVersion);
            row.set("REPLICATION_INITIATED_TIME", replicationInitiatedTimeStamp);
            // Statuses without a remark leave REMARKS unset instead of writing an empty string.
            if(!remarks.isEmpty())
            	row.set("REMARKS", remarks);
            DataObject addMediaReplicationDO = new WritableDataObject();
            addMediaReplicationDO.addRow(row);
            SyMUtil.getInstance();
            SyMUtil.getPersistence().add(addMediaReplicationDO);
            // The new REPLICATION_ID is found by reading back by media and office, which takes the
            // first row for that pair.
            DataObject mediaReplicationIDDO = getMediaReplicationDataObject(mediaId, remoteOfficeId);
            if(!mediaReplicationIDDO.isEmpty())
            {
                Row mediaRow = mediaReplicationIDDO.getFirstRow("MediaReplicationDetails");
                replicationMediaId = ((Long) mediaRow.get("REPLICATION_ID")).longValue();
            }
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while adding Media Replication details:{0}", new Object[]
            {
                ex
            });
        }
        return replicationMediaId; 
    }

    /**
     * Every update refreshes LAST_UPDATED_TIME, which keeps the row out of the 15-minute timeout
     * sweep.
     */
    public void updateMediaReplicationDetails(Long replicationId, int replicationStatus, Long replicationInitiatedTimeStamp)
    {
        try
        {
        	String remarks = updateMediaReplicationRemarks(replicationStatus);
            UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
            mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", replicationStatus);
            mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_INITIATED_TIME", replicationInitiatedTimeStamp);
            mediaReplicationDetailsQuery.setUpdateColumn("LAST_UPDATED_TIME", System.currentTimeMillis());
            // a not-started replication has its progress reset
            if(replicationStatus==-1)
            {
            	mediaReplicationDetailsQuery.setUpdateColumn("TOTAL_SIZE", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("COMPLETED_SIZE", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("COMPLETED_PERCENT", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("DOWNLOAD_SPEED", -1);
            	mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_COMPLETED_TIME", -1);
            }
            if(!remarks.isEmpty())
            	mediaReplicationDetailsQuery.setUpdateColumn("REMARKS", remarks);
            // Only the single row with this REPLICATION_ID is changed.
            mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationId, 0));
            SyMUtil.getInstance();
            SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.WARNING, "Exception occurred while updating media replication details:{0}", new Object[]
            {
                ex
            });
        }
    }
	  /**
	   * Maps a replication status to its localized remark; unknown statuses and lookup failures
	   * give an empty string.
	   */
	  public String updateMediaReplicationRemarks(int status)
	  {
		  String remarks = "";
	    try
	    { 
	    	switch(status){
	    	case -1:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_NOT_STARTED", new Object[0]);
	    		break;
	    	case 1:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_SUCCESS", new Object[0]);
	    		break;
	    	case 2:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_IN_PROGRESS", new Object[0]);
	    		break;
	    	case 3:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_STOPPED", new Object[0]);
	    		break;
	    	case -2:
	    		remarks = I18N.getMsg("osd.common.REPLICATED_MEDIA_FILE_DELETED", new Object[0]);
	    		break;
	    	case -3:
	    		remarks = I18N.getMsg("osd.common.REPLICATED_MEDIA_FILE_MANUALLY_DELETED", new Object[0]);
	    		break;
	    	case 4:
	    		remarks = I18N.getMsg("osd.common.MEDIA_REPLICATION_ON_DEMAND", new Object[0]);
	    		break; 
	    	default:
				remarks = "";
				
	    	}

	    }
	    catch(Exception ex)
	    {
	      mediaLogger.log(Level.WARNING, "Exception occurred while getting Media Replication remarks text :{0}", new Object[]
	      {
	        ex
	      });
	    }
	    return remarks;
	  }
	  
	  /**
	   * Applies a media change to replication rows; status 7 is stored as -2, the
	   * replicated-file-deleted status.
	   */
	  public void updateLatestMediaModifiedDetails(Long mediaId, Long replicationId, Long remoteOfficeId, boolean isLatestMedia, int status)
	  {
	    try
	    {
	      UpdateQuery mediaReplicationDetailsQuery = new UpdateQueryImpl("MediaReplicationDetails");
	      switch(status){
	       // With replicationId -1 the change applies to the whole media rather than a single
	       // replication.
	       case 3 : if(replicationId == -1L ){
	    	   			
	    	   			updateModifiedMediaForReplication(mediaId);
	    	   			Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, 0);
		   				// Only not-started (-1) and in-progress (2) replications of the media are
		   				// marked stopped.
		   				int[] processedMediaReplicationStatus = {-1,2};
		   				criteria = criteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), processedMediaReplicationStatus, 8));
		   				mediaReplicationDetailsQuery.setCriteria(criteria);
		   				mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", status);
		   				mediaReplicationDetailsQuery.setCriteria(criteria);
		   				
	      	   			}
	      				else
	      				{
	      					mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", status);
	      					mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "REPLICATION_ID"), replicationId, 0));
	      				}
	      				break;
	       			// Marks the copy at one office as deleted, matching by media and office
	       			// instead of by replication id.
	       			case 7 : mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", -2);
	       					 mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, 0)
	   					 .and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0)));
	       					 break;
	       			// Status 0 is written to every replication of the media across all offices.
	       			case 0 :  mediaReplicationDetailsQuery.setUpdateColumn("REPLICATION_STATUS", status);
				 			mediaReplicationDetailsQuery.setCriteria(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, 0));
				 			break;
	      }
	      SyMUtil.getInstance();
	      SyMUtil.getPersistence().update(mediaReplicationDetailsQuery);
	    }
	    catch(Exception ex)
	    {
	      mediaLogger.log(Level.WARNING, "Exception occurred while modified media update in Media Replication Details table:{0}", new Object[]
	      {
	        ex
	      });
	    }
	  }
}
