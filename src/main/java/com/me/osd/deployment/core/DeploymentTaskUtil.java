/*
 * Reads and writes OS-deployment task data through the persistence layer from SyMUtil, and tallies
 * deployment statuses for zero-touch tasks. Most getters build a SelectQuery rooted at
 * OSDDeploymentTaskInfo or a related table, add a fixed set of joins, and apply the caller's
 * Criteria. They return the whole DataObject, or null after logging a DataAccessException. The
 * writers replace a task's remote-office and zero-touch target rows by deleting and re-adding
 * them, and upsert its media mapping. Three counting methods sort DEPLOYMENT_STATUS values into
 * labelled totals, and updateZeroTouchTargetMETrackCount resolves each target's domain through
 * validateADDomain before reporting per-domain-type counts to OSDMETrackUtil.
 */
package com.me.osd.deployment.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTaskUtil
{
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    private static DeploymentTaskUtil deploymentTaskUtil = null;

    private DeploymentTaskUtil()
    {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the class
     * keeps no per-call state, so every method works only from its arguments and the database.
     */
    public static DeploymentTaskUtil getInstance()
    {
        deploymentTaskUtil = ( deploymentTaskUtil == null )?new DeploymentTaskUtil():deploymentTaskUtil;
        return deploymentTaskUtil;
    }

    /**
     * Returns each matching task with its status rows; the LEFT join keeps tasks that have no
     * status row yet. A null return means the query failed and was logged, so callers must check
     * for null as well as for an empty DataObject.
     */
    public  DataObject getDeploymentTasksDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            // A "*" column with no table selects every column of every joined table, so the
            // returned DataObject holds rows for each table in the join, not just the root table.
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Tasks DO", e);
        }
        return taskDO;
    }
    
    public  DataObject getCommittedDeploymentTasksDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
        	// Limits the result to tasks whose COMMITTED column equals 0.
        	Criteria committedTasksCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
        	// The caller's criteria is ANDed with the COMMITTED filter; when the caller passes
        	// null, the COMMITTED filter is used alone, so every task with COMMITTED 0 is
        	// returned.
        	criteria = criteria !=null ? criteria.and(committedTasksCriteria):committedTasksCriteria;
        	taskDO = getDeploymentTasksDO(criteria);
        }
        catch (Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Tasks DO", e);
        }
        return taskDO;
    }
    /**
     * Loads a task with its template, settings, schedule, targets, status and audit mapping in one
     * query. Only the template join is INNER, so a task without a DeploymentTemplate row is
     * dropped entirely, while missing rows in the other tables just leave those tables empty in
     * the result.
     */
    public  DataObject getCompleteDeploymentTaskDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSchedulerMapping", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskTargetMachines", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            // The machine-level tables join off OSDTaskTargetMachines rather than the task row, so
            // they only bring rows for machines listed as targets of the task.
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "MACAddressToIPAddress", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            // The audit mapping hangs off the status row through TASK_STATUS_ID, so it is reached
            // only through the status join above it.
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Tasks DO", e);
        }
        return taskDO;
    }

    /**
     * Pulls the task with its status, timeout/pause, media, remote-office and audit rows; all
     * joins are LEFT, so a task appears even when none of these rows exist.
     */
    public  DataObject getDeploymentTaskStatusDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "TaskTimeoutPause", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToRemoteOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
            // PEMediaDetails is reached through TaskToPEMediaRel, so media details appear only for
            // tasks that have a media mapping.
            selectQuery.addJoin(new Join("TaskToPEMediaRel", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task status DO", e);
        }
        return taskDO;
    }
    
    /**
     * Looks up one task by id, limited to COMMITTED equal to 0. Both joins are INNER, so the
     * result holds no task row unless the task has at least one media mapping and one
     * remote-office mapping. An empty DataObject can therefore mean the task is missing or that
     * one of the mappings is missing.
     */
    public DataObject getDeploymentTaskStatusInfoDO(Long taskID)
    {
        DataObject taskDO = null;
        try
        {
        	 Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"),
                     taskID, QueryConstants.EQUAL);
                 taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),
                                0, QueryConstants.EQUAL));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToRemoteOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(taskCriteria);
            SyMUtil.getInstance();
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task status info DO", e);
        }
        return taskDO;
    }

    /**
     * Returns matching tasks with their status and settings rows, both LEFT joined, so tasks
     * lacking either are still included.
     */
    public  DataObject getDeploymentTaskRODO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task RO DO", e);
        }
        return taskDO;
    }
    /**
     * Returns matching tasks with their status and scheduler-mapping rows, both LEFT joined.
     */
    public  DataObject getDeploymentTaskSchedulerDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSchedulerMapping", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task scheduler DO", e);
        }
        return taskDO;
    }
    
    /**
     * Rooted at OSDDeploymentTaskStatus rather than the task info table. It follows status to
     * audit mapping, then to the deployment's current targets and details by DEPLOYMENT_ID, so the
     * criteria can only use columns of these four tables.
     */
    public  DataObject getTaskDeploymentDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskStatus"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "OSDCurrentDeploymentTargets", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Task deployments DO", e);
        }
        return taskDO;
    }
    
    /**
     * Combines CURRENT_EXECUTION equal to true with the completion-time test from
     * getTaskInTimeOutCriteria, so a status row matches only when both hold.
     */
    public Criteria getTaskRunningCriteria() 
    {
        Criteria taskRunningCriteria=new Criteria(Column.getColumn("OSDDeploymentTaskStatus","CURRENT_EXECUTION"),Boolean.TRUE,QueryConstants.EQUAL);
        return taskRunningCriteria.and(getTaskInTimeOutCriteria());
     }
    
   /**
    * Matches status rows whose TASK_COMPLETED_AT is later than the current time, or equals -2. The
    * time is read when the Criteria is built, so a stored Criteria keeps its old cutoff: a value
    * of now+60000 matches now, but a Criteria rebuilt a minute later no longer matches it.
    */
   public Criteria getTaskInTimeOutCriteria() {
       Criteria taskInTimeOutCriteria=new Criteria(Column.getColumn("OSDDeploymentTaskStatus","TASK_COMPLETED_AT"),System.currentTimeMillis(),QueryConstants.GREATER_THAN);
       taskInTimeOutCriteria =taskInTimeOutCriteria.or(new Criteria(Column.getColumn("OSDDeploymentTaskStatus","TASK_COMPLETED_AT"),(-2),QueryConstants.EQUAL));
       return taskInTimeOutCriteria;
   }
    
    /**
     * Rooted at TaskToPEMediaRel. The INNER join keeps only media mappings whose task also has a
     * remote-office mapping, and the LEFT join adds the task info row. Unlike most getters, it
     * catches every Exception and returns null after logging.
     */
    public DataObject checkReplicationMediaTaskRunning(Criteria criteria) {
    	DataObject replicationDO = null;
		try
        {
			SelectQuery query = new SelectQueryImpl(Table.getTable("TaskToPEMediaRel"));

			query.addJoin(new Join("TaskToPEMediaRel", "OSDTaskToRemoteOfficeRel", new String[] { "DEPLOYMENT_TASK_ID" },
		            new String[] { "DEPLOYMENT_TASK_ID" }, Join.INNER_JOIN));
			query.addJoin(new Join("TaskToPEMediaRel", "OSDDeploymentTaskInfo", new String[] { "DEPLOYMENT_TASK_ID" },
		            new String[] { "DEPLOYMENT_TASK_ID" }, Join.LEFT_JOIN));
			
			query.addSelectColumn(Column.getColumn(null, "*"));
	        query.setCriteria(criteria);
	        replicationDO = SyMUtil.getPersistence().get(query);
	        // Logs the generated SELECT statement at INFO after each successful fetch.
	        osdLogger.log(Level.INFO,"InfoNew{0}",RelationalAPI.getInstance().getSelectSQL(query));
        
		}
		catch (Exception ex) {
        	osdLogger.log(Level.WARNING,"Exception occurred in isTaskRunning ", ex);
		}
		return replicationDO;
    }
    
    /**
     * Returns target machines with their deployed-machine and address rows; the INNER join drops
     * targets that have no DeployedMachines row. WOLTaskTargets is joined on DEPLOYMENT_TASK_ID
     * rather than MACHINE_ID, so each target row of a task is paired with all of that task's WOL
     * rows.
     */
    public  DataObject getDeploymentTaskTargetsDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "MACAddressToIPAddress", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "WOLTaskTargets", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task targets DO", e);
        }
        return taskDO;
    }
    
    /**
     * Wraps the single id in a one-element list, so both forms share the replace logic below.
     */
    public void addOrUpdateTaskToRemoteOfficeRel(final Long taskId, final Long remoteOfficeId) throws DataAccessException {
    	List<Long> remoteOfficeIds = new ArrayList<Long>();
    	remoteOfficeIds.add(remoteOfficeId);
    	addOrUpdateTaskToRemoteOfficeRel(taskId, remoteOfficeIds);
    }
    /**
     * Replaces the task's remote-office set: all existing rows for the task are deleted first,
     * then one row per id is added. Calling it twice with the same list therefore leaves the same
     * rows and no extra copies. A null list throws NullPointerException in the loop after the
     * delete has already run.
     */
    public void addOrUpdateTaskToRemoteOfficeRel(final Long taskId, final List<Long> remoteOfficeIds) throws DataAccessException {
    	Criteria taskToROCriteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
    	SyMUtil.getInstance();
		SyMUtil.getPersistence().delete(taskToROCriteria);
        
    	SyMUtil.getInstance();
		DataObject taskToRODO = SyMUtil.getPersistence().constructDataObject();
        Row taskToRORow = null;
    	// An empty list adds no rows, so the task ends with no remote-office mapping after the
    	// delete.
    	for (Long roId : remoteOfficeIds){
    		taskToRORow = new Row("OSDTaskToRemoteOfficeRel");
    		taskToRORow.set("DEPLOYMENT_TASK_ID", taskId);
    		taskToRORow.set("BRANCH_OFFICE_ID", roId);
    		taskToRODO.addRow(taskToRORow);
    	}
    	SyMUtil.getInstance();
        SyMUtil.getPersistence().add(taskToRODO);
    }    

    /**
     * Keeps a single media mapping per task. If any TaskToPEMediaRel row exists for the task, the
     * first one gets the new PE_MEDIA_ID and is updated; otherwise a new row is added.
     */
    public void addOrUpdateTaskToMediaRel(final Long taskId, final Long mediaId) throws DataAccessException {
    	Row taskToMediaRelRow;
    	Criteria taskToMediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), taskId, QueryConstants.EQUAL);
    	DataObject taskToMediaDO = getTaskToMediaDO(taskToMediaCriteria);
    	if(taskToMediaDO != null && !taskToMediaDO.isEmpty()){
    		taskToMediaRelRow = taskToMediaDO.getFirstRow("TaskToPEMediaRel");
    		taskToMediaRelRow.set("PE_MEDIA_ID", mediaId);
    		taskToMediaDO.updateRow(taskToMediaRelRow);
    		SyMUtil.getInstance();
            SyMUtil.getPersistence().update(taskToMediaDO);
    	}else{
    		// getTaskToMediaDO returns null when its query fails, so a fresh WritableDataObject
    		// carries the insert in that case.
    		if(taskToMediaDO == null) taskToMediaDO = new WritableDataObject();
    		taskToMediaRelRow = new Row("TaskToPEMediaRel");
    		taskToMediaRelRow.set("DEPLOYMENT_TASK_ID", taskId);
    		taskToMediaRelRow.set("PE_MEDIA_ID", mediaId);
        	taskToMediaDO.addRow(taskToMediaRelRow);
        	SyMUtil.getInstance();
            SyMUtil.getPersistence().add(taskToMediaDO);
    	}
    }
    
    /**
     * Runs a plain select on TaskToPEMediaRel and returns null on DataAccessException, a case
     * addOrUpdateTaskToMediaRel handles before inserting.
     */
    public DataObject getTaskToMediaDO(Criteria taskToMediaCriteria) 
    {
        DataObject taskToMediaDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("TaskToPEMediaRel"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(taskToMediaCriteria);
            SyMUtil.getInstance();
            taskToMediaDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task to media mapping DO", e);
        }
        return taskToMediaDO;
    }
    
    /**
     * Runs a plain select on OSDTaskToRemoteOfficeRel and returns null after logging when the
     * query fails.
     */
    public DataObject getTaskToRODO(Criteria taskToROCriteria) 
    {
    	DataObject taskToRODO = null;
        try 
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDTaskToRemoteOfficeRel"));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(taskToROCriteria);
            SyMUtil.getInstance();
            taskToRODO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch(DataAccessException de)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Task to remote office mapping DO", de);
        }
    	return taskToRODO;    	
    }
    
     //To add the Resources for the Task of Type ZeroTouchTask
    
  public void addOrUpdateResourceToTask(Long taskId,List resourceIds) throws DataAccessException{
  	
  	// Uses the same delete-then-add replacement as the remote-office writer, keyed on
  	// DEPLOYMENT_TASK_ID in ZeroTouchDeploymentTargets, so the list given becomes the task's full
  	// target set.
  	Criteria deleteResourceCriteria = new Criteria(Column.getColumn("ZeroTouchDeploymentTargets","DEPLOYMENT_TASK_ID"),taskId,QueryConstants.EQUAL);
  	SyMUtil.getInstance();
  	SyMUtil.getPersistence().delete(deleteResourceCriteria);
     
  	SyMUtil.getInstance();
  	DataObject zeroTouchTargetsDO = SyMUtil.getPersistence().constructDataObject();
      Row row = null;
 
      for(Object resId:resourceIds){
          row = new Row("ZeroTouchDeploymentTargets");
          row.set("DEPLOYMENT_TASK_ID", taskId);
          // Each id is stored as its toString form, so the list may hold Long, String or any
          // object whose text is the id.
          row.set("OSD_RESOURCE_ID", resId.toString());
          zeroTouchTargetsDO.addRow(row);
      }
      SyMUtil.getInstance();
      SyMUtil.getPersistence().add(zeroTouchTargetsDO);


  }
  
    /**
     * Loads a zero-touch task with everything it references. The INNER joins to
     * DeploymentTemplate, remote office, BranchOfficeDetails, media mapping and PEMediaDetails
     * mean the task is returned only when all of these exist. Targets, settings, schedule, status,
     * audit and per-media branch status are optional LEFT joins.
     */
    public DataObject getCompleteZeroTouchTaskDO(Criteria criteria)
    {
        DataObject taskDO = null;
        try
        {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskToRemoteOfficeRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToRemoteOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "TaskToPEMediaRel", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("TaskToPEMediaRel", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
           
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo","ZeroTouchDeploymentTargets",new String[]{"DEPLOYMENT_TASK_ID"},new String[]{"DEPLOYMENT_TASK_ID"},Join.LEFT_JOIN));
            
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSchedulerMapping", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
            // Joined on PE_MEDIA_ID only, so this brings every branch-office status row for the
            // task's media, whichever offices they belong to.
            selectQuery.addJoin(new Join("TaskToPEMediaRel", "ZeroTouchMediaToBranchOfficeStatus", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            
            
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            SyMUtil.getInstance();
            taskDO = SyMUtil.getPersistence().get(selectQuery);
        }
        catch (DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Zero Touch Deployment Tasks DO", e);
        }
        return taskDO;
    }
    /**
     * Sorts DeploymentDetails rows for the given deployment ids into YetToStart, InProgress,
     * Success and Failed. For example, statuses 22, 23, 25, 5 and 40 give YetToStart 1, InProgress
     * 1, Failed 1 and Success 1, with the row whose status is 5 not counted.
     */
    public HashMap getZeroTouchComponentInstallationCountDetails(List deploymentIDsList ){
      HashMap<String,Integer> componentInstallationCountHash = new  HashMap<String,Integer>();
    	try{
        Integer yetToStart =0;
        Integer inProgress =0;
        Integer success =0;
        Integer failed = 0;
    		   Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"), deploymentIDsList.toArray(),QueryConstants.IN);
    		   SyMUtil.getInstance();
    		   DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails",criteria);
    		   DeploymentUtil.getInstance().getDeploymentDetailsDO(criteria);
    		   Iterator<Row> rowIterator = deploymentDO.getRows("DeploymentDetails");
    		   while (rowIterator.hasNext()) {
    			 Row row = rowIterator.next();
    			 // A null DEPLOYMENT_STATUS throws NullPointerException when the switch unboxes
    			 // it; the catch then returns an empty map, because the puts come only after the
    			 // loop.
    			 Integer status = (Integer) row.get("DEPLOYMENT_STATUS");
    			 switch(status)
    			 {
    			    case 25:
    			    case 18:
    			    case 33:
    			    case 34:
    			    	failed++;
    			    	break;
    			    case 22:
    			    	yetToStart++;
		                break;
    			    case 23:
    			    	inProgress++;
		                break;
    			    case 5 :
    			    	// continue moves on to the next row, so this status is left out of all
    			    	// four totals.
    			    	continue;
    			   // Any status not listed above counts as Success.
    			   default:
    				   success++;
    				   break;
    			 
    			 }

    		   }
    		   // The map is filled only after every row is counted, so callers get either all keys
    		   // or none.
    		   componentInstallationCountHash.put("YetToStart", yetToStart);
    		   componentInstallationCountHash.put("InProgress", inProgress);
    		   componentInstallationCountHash.put("Success", success);
    		   componentInstallationCountHash.put("Failed", failed);
    	  }catch(Exception ex){
    		osdLogger.log(Level.WARNING, "Exception occurred while getting Zero Touch Component Installation Count Details",ex);
    	}
    	return componentInstallationCountHash;
    }
    
    /**
     * Works like the component count but with a fifth DownloadFailed bucket and a different status
     * grouping. For example, statuses 27, 24, 30, 26, 5 and 40 give DownloadFailed 1, YetToStart
     * 1, Failed 1, InProgress 1 and Success 1, with the row whose status is 5 skipped.
     */
    public HashMap getZeroTouchMediaBootingCountDetails(List deploymentIDsList ){
        HashMap<String,Integer> mediaBootingCountHash = new HashMap<String,Integer>();
        try{
         Integer yetToStart =0;
         Integer inProgress =0;
         Integer success =0;
         Integer failed = 0;
         Integer downloadFailed = 0;
    	   Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"), deploymentIDsList.toArray(),QueryConstants.IN);
    	   DataObject deploymentDO= DeploymentUtil.getInstance().getDeploymentDetailsDO(criteria);
    	   Iterator<Row> rowIterator = deploymentDO.getRows("DeploymentDetails");
    	   while (rowIterator.hasNext()) {
    		  Row row = rowIterator.next();
    		  Integer status = (Integer) row.get("DEPLOYMENT_STATUS");
    		  switch(status)
    		  {
    		  	 case 27:
    		  	 case 18:
    		  		 downloadFailed++;
    		  		 break;
    		  	 case 32:
    		  	 case 24:
    		  	 case 25:
    		  	 case 23:
    		  	 case 22:
    		  		 yetToStart++;
    		  		 break;
    		  	 case 30:
    		  	 case 15:
    		  	 case 33:
    		  	 case 34:
    		  	 case 35:
    		  		 failed++;
    		  		 break;
    		  	 case 31:
    		  	 case 28:
    		  	 case 26:
    		  		 inProgress++;
    		  		 break;
    		  	 case 5:
    		  		 continue;
    		  	 default:
    		  		 success++;
    		  		 break;
    		  }
    	   }
    	   mediaBootingCountHash.put("YetToStart", yetToStart);
    	   mediaBootingCountHash.put("InProgress", inProgress);
    	   mediaBootingCountHash.put("Success", success);
    	   mediaBootingCountHash.put("Failed", failed);
    	   mediaBootingCountHash.put("DownloadFailed", downloadFailed);

      }catch(Exception ex){
        osdLogger.log(Level.WARNING, "Exception occurred while getting Zero Touch Media Booting Count Details",ex);
      }
       return mediaBootingCountHash;
    }
    
    /**
     * This third grouping skips no status, so every row lands in one of the four totals. Here 5
     * counts as Failed and only 2 counts as InProgress. For example, statuses 0, 2, 3 and 40 give
     * Failed 1, InProgress 1, YetToStart 1 and Success 1.
     */
    public HashMap getZeroTouchDeploymentCountDetails(List deploymentIDsList ){
        HashMap<String,Integer> deploymentCountHash = new  HashMap<String,Integer>();
        try{
		Integer yetToStart =0;
		Integer inProgress =0;
		Integer success =0;
		Integer failed =0;
    	   Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"), deploymentIDsList.toArray(),QueryConstants.IN);
    	   DataObject deploymentDO = DeploymentUtil.getInstance().getDeploymentDetailsDO(criteria);
    	   Iterator<Row> rowIterator = deploymentDO.getRows("DeploymentDetails");
    	   while (rowIterator.hasNext()) {
    		   Row row = rowIterator.next();
    		   Integer status = (Integer) row.get("DEPLOYMENT_STATUS");
    		  switch(status)
    		  {
    		  case 0:
    		  case -3:
    		  case 5:
    		  case 13:
    		  case 17:
    		  case 33:
    		  case 34:
    			  failed++;
    			  break;
    		  case -1:
    		  case 15:
    		  case 16:
    		  case 18:
    		  case 22:
    		  case 23:
    		  case 24:
    		  case 25:
    		  case 26:
    		  case 27:
    		  case 28:
    		  case 29:
    		  case 30:
    		  case 31:
    		  case 32:
    		  case 3:
    		  case 14:
    		  case 35:
    			  yetToStart++;
    			  break;
    		  case 2:
    			  inProgress++;
    			  break;
    		  default:
    			  success++;
    			  break;
    		  }
    	   }
    	   deploymentCountHash.put("YetToStart", yetToStart);
    	   deploymentCountHash.put("InProgress", inProgress);
    	   deploymentCountHash.put("Success", success);
    	   deploymentCountHash.put("Failed", failed);
        }catch(Exception ex){
        	osdLogger.log(Level.WARNING, "Exception occurred while getting Zero Touch Deployment Count Details",ex);
        }
        return deploymentCountHash;
    }
    
    /**
     * Returns the PE_MEDIA_ID of the task's first media mapping, read through toString and
     * parseLong so any numeric column type converts. Unlike the getters, it lets
     * DataAccessException reach the caller.
     */
    public Long getMappedMediaID(Long taskID) throws DataAccessException{
    	SyMUtil.getInstance();
    	DataObject taskToMediaRelDO  =   SyMUtil.getPersistence().get("TaskToPEMediaRel",new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
    	return Long.parseLong(taskToMediaRelDO.getFirstValue("TaskToPEMediaRel","PE_MEDIA_ID").toString());
    }    
    
    /**
     * Counts newly targeted resources by whether their domain is AD, and reports each non-zero
     * count to OSDMETrackUtil. Every exception is logged and swallowed here, so the caller never
     * sees a failure.
     */
    public void updateZeroTouchTargetMETrackCount(List resourceIds,Long taskId,boolean isModify){
        try
      {
       //To validate domain as AD or WG
        List existingResourceIds = new ArrayList();
        List<Long> resIds = new ArrayList();
        for(Object resID : resourceIds)
        {
           // Ids are normalised to Long for the IN criteria and for the lookups in the loop below.
           resIds.add(Long.parseLong(resID.toString()));
        }
        //getting existing resourceIds if it modify
        if(isModify)
        {
           //getting existing osd_resource_ids by deployment_task_id
        	DeploymentUtil deploymentUtil=DeploymentUtil.getInstance();
           // On modify, ids already mapped to the task are fetched so the loop can skip them and
           // count only newly added targets.
           existingResourceIds=deploymentUtil.getResourceIdsFromTaskId(taskId);
           
        }
        Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resIds.toArray(), QueryConstants.IN);
        DataObject resDO = OSDUtil.getInstance().getOSDResourceDO(resourceCriteria);
        Row resourceRow =null;
        // Resolves each distinct domain once, before the per-resource loop reads the results.
        Map domainMap = validateADDomain(resourceIds, resDO);
        int adDomainCount = 0,wgDomainCount = 0;
        for(Long resID : resIds)
        {
        	//Avoiding existing resid's
            if(!existingResourceIds.contains(resID)){
            resourceRow = resDO.getRow("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resID, QueryConstants.EQUAL));
              String domainName= resourceRow.get("COMPUTER_DOMAIN_NAME").toString();
              // The row's domain name is the map key that validateADDomain stored for the same
              // resources, so each name found here has an entry.
              boolean isADDomain = Boolean.parseBoolean(domainMap.get(domainName).toString());
              if(isADDomain){
                  adDomainCount++;
              }
              else{
                  wgDomainCount++;
              }
            }
         }
       
         // A zero count is not reported; only types that gained targets trigger the listener.
         if (adDomainCount != 0) {
             OSDMETrackUtil.getInstance().invokeZeroTouchTaskTargetCountMETrackListener("ZTD_ADD_TARGET_WITH_AD_DOMAIN_COUNT", adDomainCount);
         }
       if (wgDomainCount != 0) {
         OSDMETrackUtil.getInstance().invokeZeroTouchTaskTargetCountMETrackListener("ZTD_ADD_TARGET_WITH_WG_DOMAIN_COUNT", wgDomainCount);
      }
       
    }
    catch(Exception e)
    {
       osdLogger.log(Level.WARNING, "Exception occured in updating ZeroTouchTaskTargetMETrack...", e);
    }
 }
    
    /**
     * Maps each distinct COMPUTER_DOMAIN_NAME among the given resources to whether
     * OSDDomainService reports it as AD. The service is called once per domain rather than once
     * per resource, so four resources in domains A, A, B and A cause two calls.
     */
    public Map validateADDomain(List resIds, DataObject resDO) throws Exception 
    {
       Map domainMap = new HashMap();
       Row resourceRow = null;
       List domainList = new ArrayList();
       for (Object resId: resIds) 
       {
           resourceRow = resDO.getRow("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), Long.valueOf(Long.parseLong(resId.toString())), QueryConstants.EQUAL));
           String domainName = resourceRow.get("COMPUTER_DOMAIN_NAME").toString();
           if (!domainList.contains(domainName)) 
           {
               domainList.add(domainName);
           }
       }
       for (Object domainName : domainList) 
       {
           Map domain = new OSDDomainService().validateExistingDomain(domainName.toString());
           // parseBoolean yields true only for the text "true", ignoring case, and false for
           // anything else. A missing isADDomain entry throws NullPointerException, which passes
           // to the caller.
           boolean isADDomain = Boolean.parseBoolean((domain.get("isADDomain")).toString());
           domainMap.put(domainName.toString(), isADDomain);
       }
       return domainMap;
   }

}
