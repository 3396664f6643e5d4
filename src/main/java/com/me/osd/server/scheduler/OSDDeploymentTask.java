/*
 * Starts one run of an OS deployment task when the scheduler fires. executeTask takes the task ID
 * from the taskID property, or maps the schedulerClassID property through the scheduler's task ID
 * to it, and passes it to initiateOSDDeploymentTask unless that task is already running.
 * Initiation records a new status row, adds deployment targets, may mark targets as waiting for
 * license approval, and may queue Wake-on-LAN. For zero-touch targets it can stop early while
 * media is being created, modified or validated; otherwise it ends in taskInitiationForBroadCast.
 */
package com.me.osd.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseOperations;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDDeploymentTask implements SchedulerExecutionInterface
{
    private static boolean isExecuteNowInProgress = false;

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    @Override
    public void executeTask(Properties taskProps)
    {
         osdLogger.log(Level.INFO, "Executing DeploymentTask...");
        // Zero means no task has been resolved; it is replaced only when the scheduler mapping
        // yields an available task.
        Long osdTaskID = 0L;
        
        // A taskID supplied by the caller wins; otherwise the ID is derived in two steps,
        // scheduler class ID to scheduler task ID to OSD task ID.
        if(taskProps.get("taskID")==null)
        {
            try
            {
                // Throws, caught below, if schedulerClassID is missing or not numeric, which
                // leaves taskID unset so no deployment starts.
                Long schedulerClassId = Long.parseLong(taskProps.getProperty("schedulerClassID").toString());
                Long scheduleTaskID=ApiFactoryProvider.getSchedulerAPI().getTaskIDForSchedule(schedulerClassId);
                osdTaskID=OSDTaskConfigUtil.getInstance().getOSDTaskID(scheduleTaskID);
                
                // The ID is stored before the availability check so the next block can read it
                // back from taskProps; the check below removes it again for a task that is not
                // available.
                taskProps.put("taskID", osdTaskID);
                // REMOVE the taskID if the mapped task is not available
                if(!OSDTaskConfigUtil.getInstance().isTaskAvailable(osdTaskID))
                {
                    osdLogger.log(Level.INFO, "task is unavailable:"+OSDTaskConfigUtil.getInstance().isTaskAvailable(scheduleTaskID));
                    osdTaskID=0L;
                    taskProps.remove("taskID");
                }

            }
            catch (Exception e)
            {
               osdLogger.log(Level.SEVERE, "Exception in schedulerClassId:", e);
            }
        }

        // The ID is re-read from taskProps as a string, so a caller-supplied value and the Long
        // stored above parse the same way.
        if ((taskProps.get("taskID") != null) || (osdTaskID != 0L))
        {
            osdTaskID = Long.parseLong(taskProps.get("taskID").toString());
            // The initiating user comes from taskInitiatedUser when that key is present, otherwise
            // from the task's creator.
            String taskInitiatedBy = taskProps.containsKey("taskInitiatedUser")?taskProps.get("taskInitiatedUser").toString():OSDDeploymentUtil.getInstance().getTaskCreatedBy(osdTaskID);
            try
            {
                // Skipping a task that is already running keeps a second firing from starting
                // another run with its own status row.
                if(!OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID))
                {
                    initiateOSDDeploymentTask(osdTaskID, taskInitiatedBy);
                }

            }
            catch (Exception e)
            {
                osdLogger.log(Level.WARNING, "Exception in getting OSD Deployment Task Details from Scheduler  :  " + e);
            }
        }
    }
  
    /**
     * Returns the result of taskInitiationForBroadCast, or true early without that call in each
     * zero-touch media wait, media failure, remote-office or generated-media case. It returns
     * false when any exception occurs, which is logged rather than propagated. The new status row
     * ID is passed to every later update, so its remarks and completion time describe this run
     * only.
     */
    public boolean initiateOSDDeploymentTask(Long osdTaskID, String taskInitiatedUser)throws Exception{
        boolean taskInitiated = false;
        try{
            //To reset the task failed to connect while executing the task
            OSDDeploymentUtil.getInstance().updateFailedToConnectTask(false);
            // The status row is created first and resetLastExecution then points the task at it,
            // so later remark updates land on this run.
            Long taskStatusID = OSDTaskConfigUtil.getInstance().addTaskStatus(osdTaskID, I18N.getMsg("osd.task.target.TASK_STARTED_SUCCESSFULLY"), taskInitiatedUser);
            OSDTaskConfigUtil.getInstance().resetLastExecution(osdTaskID,taskStatusID);
            JSONObject taskInfoJSON = OSDTaskConfigUtil.getInstance().getTaskInfoJSON(osdTaskID);
            JSONObject taskSettingsJSON = OSDTaskConfigUtil.getInstance().getOSDTaskSettingsJson(osdTaskID);
            // INITIATION_WAIT_TIME is in minutes and must be present and numeric, otherwise the
            // whole initiation ends in the catch block.
            Long timeOutmins = Long.valueOf(taskSettingsJSON.get("INITIATION_WAIT_TIME").toString());
            String multicastIP="";
            
            // For broadCast Deployment - configuring remote MultiCast IP address
            if(taskSettingsJSON.getLong("BROADCAST")==2){
                multicastIP = OSDTaskProcessUtil.getInstance().getMulticastIP(osdTaskID);
            }    
           // add deployment targets to target table while executing
           Long templateID = Long.valueOf(taskInfoJSON.get("TEMPLATE_ID").toString());
           ArrayList<Long> deploymentIds = new ArrayList<>();
           ArrayList<Long> waitingLicenseApproval= new ArrayList<>();
           
           // Target type 0 adds its targets here with license grading; type 2 adds zero-touch
           // targets further down, and any other type reaches the final initiation with an empty
           // ID list.
           int targetType = Integer.parseInt(taskInfoJSON.get("TARGET_TYPE").toString());
           if (targetType == 0)  
           {
                deploymentIds = OSDTaskProcessUtil.getInstance().addDeploymentTargets(osdTaskID, taskStatusID, templateID, taskInitiatedUser);
                Hashtable<String, ArrayList<Long>> licenseGrading = OSDLicenseOperations.getInstance().checkLicenseGrading(osdTaskID);
                
                // An empty grading table means no machine needs license handling, so no target
                // status changes.
                if(!licenseGrading.isEmpty())
                {
                    waitingLicenseApproval = licenseUpdationInDeploymentDetails(licenseGrading,deploymentIds);
                }
            }
           
           // WOL invokes while executing if the wol option is enabled
            Boolean wolEnabled = Boolean.parseBoolean(taskSettingsJSON.get("WAKE_ON_LAN").toString());
            // The Wake-on-LAN task is queued asynchronously, so initiation goes on without waiting
            // for it.
            if (wolEnabled)
            {
                this.triggerWoL(osdTaskID);
            }

            // Stays 1 unless the task is zero-touch, where the mapped office decides between local
            // and remote handling below.
            Long remoteOfficeId = 1L;
            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2, I18N.getMsg("osd.task.common.CONNECTING_DEVICES"));
            // The expected completion time is now plus the wait converted to milliseconds; a
            // 30-minute wait adds 30*60*1000 = 1,800,000 ms.
            OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis()+(timeOutmins*60*1000));
            
            if(targetType == 2){
                
                // Handled for METrack
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_TASK_START_DEPLOY");
                remoteOfficeId = OSDDeploymentUtil.getInstance().getTaskMappedRemoteOfficeID(osdTaskID);
                deploymentIds = DeploymentUtil.getInstance().addZeroTouchDeploymentTaskTargets(osdTaskID, taskStatusID, templateID, remoteOfficeId, taskInitiatedUser);
                
                // When the task's media version has changed, mediaStatus picks the outcome, and
                // every case returns true without calling taskInitiationForBroadCast, so the
                // deployment does not start in this run.
                Map statusMap = OSDPEMediaUtil.getInstance().checkForTaskMediaVersion(osdTaskID);
                if(Boolean.parseBoolean(statusMap.get("isMediaVersionChanged").toString())){
                    Integer mediaStatus = Integer.parseInt(statusMap.get("mediaStatus").toString());
                    switch(mediaStatus){
                        
                        case -5:
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.MODIFY_MEDIA_ZERO_TOUCH_WAIT_STATE"));
                            return true;
                        
                        case -6:
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ZERO_TOUCH_WAIT_STATE"));
                            return true;
                        
                        // Statuses 3 and 6 stop the task, give this run's deployment rows status
                        // 34 with a failure remark (the create-media text for 3, the modify-media
                        // text for 6), and add a recreate-media hint to the task remark.
                        case 3:
                        case 6:
                            new DeploymentTaskService().stopTask(osdTaskID);
                            // The query is limited to the zero-touch targets added earlier in this
                            // run.
                            DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN));
                            String remarks = mediaStatus == 3 ? I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"): I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED");
                            deploymentDO.set("DeploymentDetails", "REMARKS", remarks);
                            deploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 34);
                            SyMUtil.getPersistence().update(deploymentDO);
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 10, remarks+" - "+I18N.getMsg("osd.common.RECREATEMEDIA"));
                            return true; 
                            
                        case 1:
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));
                            return true;
                            
                        case 4:
                        case 13:
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.MODIFY_MEDIA_ALERT_PROGRESS"));
                            return true;
                            
                        case -4:
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.YET_TO_CREATE_MEDIA"));
                            return true;
                            
                        // Statuses 8 and -2 record the remark and then request an update of the
                        // existing media named by mediaId.
                        case 8:
                        case -2:
                            Map modifyMediaMap = new HashMap();
                            modifyMediaMap.put("isUpdate", true);
                            modifyMediaMap.put("mediaId", statusMap.get("mediaId").toString());
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS"));
                            new MediaService().modifyMedia(modifyMediaMap, false);
                            return true;
                            
                        // Any other status gets the same remark as 8 and -2 but requests no media
                        // modification.
                        default:
                            OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 9, I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS"));
                            return true;
                    }
                }
                // Remote office tasks pass to media validation for that office and return; the
                // rest of this branch handles the local office only.
                if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE))
                {
                    OSDRemoteOfficeUtil.getInstance().validateDSMedia(osdTaskID, taskStatusID, remoteOfficeId);
                    return true;
                }
                
                // Looks up the stored generation status of the task's mapped media for the local
                // office.
                long peMediaID = DeploymentTaskUtil.getInstance().getMappedMediaID(osdTaskID); 
                Criteria zeroTouchStatusCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), peMediaID, QueryConstants.EQUAL);
                zeroTouchStatusCriteria = zeroTouchStatusCriteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
                DataObject zeroTouchStatusDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus", zeroTouchStatusCriteria);
                
                if (zeroTouchStatusDO != null && !zeroTouchStatusDO.isEmpty())
                {
                    Row mediaGeneratedRow = zeroTouchStatusDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                    Long mediaGeneratedStatus = Long.parseLong(mediaGeneratedRow.get("STATUS").toString());
                    // Only a stored STATUS of 2 starts initiation here, with the generating-media
                    // remark; the method returns true whatever taskInitiated holds.
                    if (mediaGeneratedStatus == 2)
                    {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 7, I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH"));
                        taskInitiated = OSDDeploymentUtil.getInstance().taskInitiationForBroadCast(taskStatusID, osdTaskID, timeOutmins, taskSettingsJSON, deploymentIds, templateID, multicastIP,targetType);
                        return true;
                    }
                }
                // Generate Local Office Zero Touch Media
                Boolean isZeroTouchMediaGenerated = OSDPEMediaUtil.getInstance().generateZeroTouchLocalOfficeMedia(peMediaID, taskStatusID);
                if (isZeroTouchMediaGenerated)
                {
                   DeploymentUtil.getInstance().processComponentInstallation(peMediaID, OSDConstants.LOCAL_OFFICE, true);
                }
                else
                {
                    DeploymentUtil.getInstance().processComponentInstallation(peMediaID, OSDConstants.LOCAL_OFFICE, false);
                }
           }
           // Reached for type 0, for types other than 2, and for local-office zero-touch tasks
           // whose media status row is missing or not 2.
           taskInitiated = OSDDeploymentUtil.getInstance().taskInitiationForBroadCast(taskStatusID, osdTaskID, timeOutmins, taskSettingsJSON, deploymentIds, templateID, multicastIP,targetType);
        } 
        catch(Exception ex) {
            if (osdLogger.isLoggable(Level.WARNING)) {
                osdLogger.log(Level.WARNING, "Exception in initiating OSD DeploymentTask... ", ex);
            } 
        }
        return taskInitiated;
    }
    
     /**
      * Queues WOLTask on the asynchThreadPool pool with the task ID in its user properties; the
      * task name ends with the current time in milliseconds, so repeated triggers get different
      * names.
      */
     public void triggerWoL(Long osdTaskID){
        HashMap taskInfoMap = new HashMap();
        Long startTime = System.currentTimeMillis();
        taskInfoMap.put("taskName", "Wake On LAN"+System.currentTimeMillis());
        taskInfoMap.put("schedulerTime", startTime);
        Properties userProps = new Properties();
        userProps.put("osdTaskID", osdTaskID);
        ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.WOLTask", taskInfoMap, userProps, "asynchThreadPool");
    }
     /**
      * Returns the deployment IDs set to the approval-waiting status when the
      * LICENSE_DOWNGRADE_REQUEST list has machines; in every other case, and after a logged
      * exception, it returns null. A missing downgrade list throws on isEmpty; a missing
      * LICENSE_LIMIT_EXCEEDED list throws only when the downgrade list is empty.
      */
     public ArrayList<Long>  licenseUpdationInDeploymentDetails(Hashtable<String, ArrayList<Long>> licenseGradingMachineIds, ArrayList<Long> deploymentIds)
     {
         try
         {
             ArrayList<Long> downgradingMachines = licenseGradingMachineIds.get("LICENSE_DOWNGRADE_REQUEST");
             ArrayList<Long> limitExceeded = licenseGradingMachineIds.get("LICENSE_LIMIT_EXCEEDED");
             // Limits the later query to this run's deployments, so rows from other runs for the
             // same machines stay unchanged.
             Criteria taskCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
             if(!downgradingMachines.isEmpty())
             {
                 return updateLicenseDeployment(taskCrit,downgradingMachines,OSDConstants.LICENSE_APPROVAL_WAITING_STATUS);
             }
             if(!limitExceeded.isEmpty())
             {
                 // configure the status when we implement that.
             }
         }
         catch(Exception e)
         {
             osdLogger.log(Level.SEVERE, "Exception in license deployment details update",e);
         }
        return null;
     }
     
     /**
      * Narrows the criteria to the listed machines and sets the given status on each matching row
      * not already at 13. Each changed row is mirrored to the current deployment targets, and all
      * changes are persisted in one update after the loop. Returns the changed deployment IDs,
      * which is an empty list when nothing matched or after a logged exception.
      */
     public ArrayList<Long> updateLicenseDeployment(Criteria taskCrit,ArrayList<Long> downgradingMachines, int status)
     {
         ArrayList<Long> deploymentIds = new ArrayList<>();
         try
         {
             taskCrit = taskCrit.and(Column.getColumn("DeploymentDetails", "MACHINE_ID"), downgradingMachines.toArray(), QueryConstants.IN);
             DataObject licenseUpgradePending = SyMUtil.getPersistence().get("DeploymentDetails", taskCrit);
             if(!licenseUpgradePending.isEmpty())
             {
                 Iterator<Row> iterator = licenseUpgradePending.getRows("DeploymentDetails");
                 while(iterator.hasNext())
                 {
                     Row row = iterator.next();
                     // Rows at status 13 keep it and are left out of the result; three matching
                     // rows with one at 13 give two changed rows and two returned IDs.
                     if(Integer.parseInt(row.get("DEPLOYMENT_STATUS").toString())!=13) // updating status other than db assigned status
                     {
                         row.set("DEPLOYMENT_STATUS", status);
                         licenseUpgradePending.updateRow(row);
                         deploymentIds.add(Long.parseLong(row.get("DEPLOYMENT_ID").toString()));
                         OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(row);
                     }
                 }
                 SyMUtil.getPersistence().update(licenseUpgradePending);
             }

         }
         catch(Exception e)
         {
             osdLogger.log(Level.SEVERE, "exception in updateLicenseDeployment",e);
         }

        return deploymentIds;
     }
}
