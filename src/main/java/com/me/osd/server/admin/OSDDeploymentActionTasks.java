/*
 * Validates deployment task auth codes sent by agents against the tool auth code policy, and
 * supplies task-related lookups: wake-on-LAN targets, whether a task still has active deployments,
 * and the next free clone name. Both validators read the same policy DataObject first. If its lock
 * flag is set they stop with status 10. Otherwise they look up the code. A match resets the
 * invalid-attempt counter when the policy is enabled. A miss hands the counter to the passcode
 * policy utility. The persistent task table validator returns its result as JSON, while the
 * standalone variant sends it to the agent itself.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.OSDCommonServiceConstants;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDAgentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPasscodePolicyUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDDeploymentActionTasks {

	/**
	 * Lazily created single shared instance; getInstance is synchronized so concurrent first calls
	 * cannot build two.
	 */
	private static OSDDeploymentActionTasks osdDeploymentActionTasks = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	public static synchronized OSDDeploymentActionTasks getInstance() {
		if (osdDeploymentActionTasks == null) {
			osdDeploymentActionTasks = new OSDDeploymentActionTasks();
		}
		return osdDeploymentActionTasks;
	}

	/**
	 * Returns one table per WOLTaskTargets row for the task, with IP_ADDRESS and SUBNET_MASK as
	 * strings. With no rows, or if a read throws, the list comes back empty or holding only the
	 * rows gathered before the failure, never null.
	 */
	public ArrayList<Hashtable<String, String>> getTaskWOLTargetSettings(Long osdTaskId) {
		ArrayList<Hashtable<String, String>> taskTargetsView = new ArrayList<>();
		try {
			Criteria wolTargetCriteria = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
			DataObject targetDO = SyMUtil.getPersistence().get("WOLTaskTargets", wolTargetCriteria);
			if (!targetDO.isEmpty()) {
				Iterator<Row> iterator = targetDO.getRows("WOLTaskTargets");
				while (iterator.hasNext()) {
					Hashtable<String, String> taskTarget = new Hashtable<>();
					Row wolTargetrow = iterator.next();
					String ipAddress = wolTargetrow.get("IP_ADDRESS").toString();
					String subNetMask = wolTargetrow.get("SUBNET_MASK").toString();
					taskTarget.put("IP_ADDRESS", ipAddress);
					taskTarget.put("SUBNET_MASK", subNetMask);
					taskTargetsView.add(taskTarget);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in getting tak targets", e); //NO I18n
		}
		return taskTargetsView;
	}

	/**
	 * Result STATUS codes as set below: 10 when the code is locked, or when a failed attempt leads
	 * the policy utility to report an update. 2 when no committed task has the code, or its
	 * template does not apply to roID. 3 when the task has ended. 6 or 7 when usable. Any
	 * exception, including a missing TASK_AUTH_CODE entry, leaves the returned object without
	 * STATUS.
	 */
	public JSONObject validateTaskAuthCode(Hashtable<String, Object> agentDetails, Long roID) {
		JSONObject validity = new JSONObject();
		//to check if the passcode is locked
		try {
			DataObject passcodeDetailDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
			Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME");
			Row passcodePolicyLockedRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "IS_TOOL_AUTH_CODE_LOCKED", QueryConstants.EQUAL, false));
			Boolean isAuthCodeLocked = Boolean.parseBoolean(passcodePolicyLockedRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
			// The enabled flag is read only once the lock check passes; both lookups assume the
			// policy rows exist.
			if (!isAuthCodeLocked) {

				Row passcodePolicyEnabledRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
				        new Criteria(toolAuthCodePolicyNameColumn, "ENABLE_TOOL_AUTH_CODE_POLICY", QueryConstants.EQUAL, false));
				// Checking if passcode policy is enable
				Boolean isPasscodePolicyEnable = Boolean.parseBoolean(passcodePolicyEnabledRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());

				String authCode = agentDetails.get("TASK_AUTH_CODE").toString();
				SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
				// Left join so a committed task with no status row still matches; the descending
				// sort on TASK_INITIATED_AT decides which status row getFirstValue reads below.
				selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"},
				        new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
				Criteria taskAuthCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"), authCode, QueryConstants.EQUAL);
				taskAuthCrit = taskAuthCrit.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), OSDConstants.TASK_COMMITTED, QueryConstants.EQUAL));
				selectQuery.setCriteria(taskAuthCrit);
				selectQuery.addSelectColumn(new Column(null, "*"));
				selectQuery.addSortColumn(new SortColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT", false));
				DataObject deploymentTaskInfoDO = SyMUtil.getPersistence().get(selectQuery);
				if ((deploymentTaskInfoDO != null) && (!deploymentTaskInfoDO.isEmpty())) {
					//Checking whether the task is applicable for the current RO 
					Long templateId = Long.parseLong(deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID").toString());
					// Checked before expiry, so a task outside this remote office gets 2 even if
					// it is also expired.
					if(!OSDTaskProcessUtil.getInstance().isRemoteOfficeApplicable(templateId, roID))
					{
						validity.put("STATUS", 2);
					}
					else
					{
						Boolean isAlwaysActive = Boolean.parseBoolean(deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE").toString());
						//Checking whether the task is still active
						Long endTask = 0L;
						// With no status row endTask stays 0, which is in the past, so such a task
						// counts as ended unless ALWAYS_ACTIVE.
						if (deploymentTaskInfoDO.size("OSDDeploymentTaskStatus") > 0) {
							endTask = Long.parseLong(deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT").toString());
						}
						// -2 is treated as not yet completed. Example: TASK_COMPLETED_AT of 1000
						// and not always active gives 3. A value of -2 gives 6. Any value with
						// ALWAYS_ACTIVE true gives 7.
						if (((endTask < System.currentTimeMillis()) && (endTask.longValue() != -2L)) && !isAlwaysActive) {
							validity.put("STATUS", 3);
						} else {
							validity.put("STATUS", isAlwaysActive ? 7 : 6);
							validity.put("DEPLOYMENT_TASK_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
							validity.put("TEMPLATE_ID", deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
							// -1 marks a task that has no status row yet.
							validity.put("TASK_STATUS_ID", deploymentTaskInfoDO.size("OSDDeploymentTaskStatus") > 0 ? deploymentTaskInfoDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID") : -1);
						}
					}

					// if Passcode policy is enable then reset the invalid attempts count.
					if ((isPasscodePolicyEnable) && (validity.getInt("STATUS") == 6 || validity.getInt("STATUS") == 7)) {
						Row passcodeFilterRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
						        new Criteria(toolAuthCodePolicyNameColumn, "INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));
						// Policy values are stored as text, hence toString; the whole policy
						// DataObject is then written back.
						passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", OSDCommonServiceConstants.INITIAL_AUTH_ATTEMPT.toString());
						passcodeDetailDO.updateRow(passcodeFilterRow);
						SyMUtil.getPersistence().update(passcodeDetailDO);
					}
				} else {
					// if Passcode policy is enable
					if(isPasscodePolicyEnable) {    
						// The false flag selects the persistent-task path in the shared attempt
						// counter. The utility's boolean decides between 10 and 2, and each miss
						// is also recorded from the agent details.
						Boolean isToolAuthCodeLockUpdated = OSDPasscodePolicyUtil.getInstance().validateInvalidAuthAttempts(passcodeDetailDO, toolAuthCodePolicyNameColumn,false);
						int status = ((isToolAuthCodeLockUpdated)) ? 10 : 2;						
						validity.put("STATUS", status);
						OSDPasscodePolicyUtil.getInstance().invalidAuthCodeAttemptEntryEvent(agentDetails);
					} else {
						validity.put("STATUS", 2);
					}				    				    
				}
			} else {
				validity.put("STATUS", 10);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in validating the task auth", e); //NO I18n
		}
		return validity;
	}

	/**
	 * Same lock and attempt rules as validateTaskAuthCode, but against SDTaskDetails.AUTH_CODE
	 * with no commit, office or expiry checks. The response is built with serverSDAuthResponse and
	 * sent to clientID instead of returned. If anything throws before the send, the agent gets no
	 * reply.
	 */
	public void validateSDTaskAuthCode(Hashtable<String, Object> agentDetails, Long clientID) {
		//to check if the passcode is locked
		try {
		    JSONObject responseObj = new JSONObject();
			DataObject passcodeDetailDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
			Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME");
			Row passcodePolicyLockedRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "IS_TOOL_AUTH_CODE_LOCKED", QueryConstants.EQUAL, false));
			Boolean isAuthCodeLocked = Boolean.parseBoolean(passcodePolicyLockedRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
			if (!isAuthCodeLocked) {
				Row passcodePolicyEnabledRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
				new Criteria(toolAuthCodePolicyNameColumn, "ENABLE_TOOL_AUTH_CODE_POLICY", QueryConstants.EQUAL, false));
				// Checking if passcode policy is enable
				Boolean isPasscodePolicyEnable = Boolean.parseBoolean(passcodePolicyEnabledRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
				
				String authCode = agentDetails.get("TASK_AUTH_CODE").toString();
				SelectQuery query = new SelectQueryImpl(new Table("SDTaskDetails"));
				Criteria authCodeCriteria = new Criteria(Column.getColumn("SDTaskDetails", "AUTH_CODE"), authCode, QueryConstants.EQUAL);
				query.setCriteria(authCodeCriteria);
				query.addSelectColumn(new Column(null, "*"));
				DataObject deploymentTaskInfoDO = SyMUtil.getPersistence().get(query);
				if ((deploymentTaskInfoDO != null) && (!deploymentTaskInfoDO.isEmpty())) {		
				    // On a match the success response is built before images are hosted for the
				    // task's template. A failure inside hostImagesForSD that it catches itself is
				    // only logged and does not change the response.
				    responseObj = OSDTaskProcessUtil.getInstance().serverSDAuthResponse(1, 1);
				    hostImagesForSD(deploymentTaskInfoDO);
					//Reset the invalid attempts count.
					if(isPasscodePolicyEnable) {
						Row passcodeFilterRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",new Criteria(toolAuthCodePolicyNameColumn, "INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));
						passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", OSDCommonServiceConstants.INITIAL_AUTH_ATTEMPT.toString());
						passcodeDetailDO.updateRow(passcodeFilterRow);
						SyMUtil.getPersistence().update(passcodeDetailDO);
					}
					// Usage tracking events fire on match and on miss, but not when the code is
					// locked.
					OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("SD_TASK_PASSCODE_SUCCESS");
				} else {
					
					if(isPasscodePolicyEnable) {    
						// Passes true to select the standalone path in the shared attempt counter.
						Boolean isToolAuthCodeLockUpdated = OSDPasscodePolicyUtil.getInstance().validateInvalidAuthAttempts(passcodeDetailDO, toolAuthCodePolicyNameColumn,true);
						int status = ((isToolAuthCodeLockUpdated)) ? 10 : 2;						
						responseObj = OSDTaskProcessUtil.getInstance().serverSDAuthResponse(status, 1);
						OSDPasscodePolicyUtil.getInstance().invalidAuthCodeAttemptEntryForSD(agentDetails);
					} else {
						responseObj = OSDTaskProcessUtil.getInstance().serverSDAuthResponse(2, 1);
					}	
					OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("SD_TASK_PASSCODE_FAILED");
				}
			}
			else{
                responseObj = OSDTaskProcessUtil.getInstance().serverSDAuthResponse(10, 1);
            }
			OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), null, false);
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "exception in validating SD task Pass code and send to agent", e); //NO I18n
		}
	}
	
	/**
	 * Hosts images for the template of the first SDTaskDetails row. It does nothing for a null or
	 * empty DataObject or a row with no values, and logs data access failures instead of throwing
	 * them.
	 */
	private void hostImagesForSD(DataObject sdTaskDO) {
	    try {
	        if((sdTaskDO != null) && (!sdTaskDO.isEmpty())){
                Row sdTaskRow = sdTaskDO.getRow("SDTaskDetails");
                if((sdTaskRow != null) && (!sdTaskRow.getValues().isEmpty())){
                    Long templateID = Long.valueOf(sdTaskRow.get("TEMPLATE_ID").toString());
                    SDTaskService sdTaskService = new SDTaskService();
                    sdTaskService.hostImagesForStandaloneDeployment(templateID);
                }
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.SEVERE, "exception in hostImagesForSD",e); //NO I18n
        }
	}
	
	public String generateTaskAuthCode(Integer[] existingAuthCodes) throws Exception {
		try {			
			Table t = Table.getTable("OSDDeploymentTaskInfo");
			SelectQuery deploymentTaskQuery = new SelectQueryImpl(t);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in generateTaskAuthCode() " + ex ); //NO I18n
		}
		return null;
	}

	/**
	 * True only when none of the deployments under the task's latest status ID are still listed in
	 * OSDCurrentDeploymentTargets. Any exception, such as a failed lookup, yields false, so
	 * callers treat errors as busy.
	 */
	public boolean isTaskFree(Long taskId) {
		boolean isFreeToStop = false;
		try {
			Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);

			// The cast requires the utility to return an ArrayList; another List type throws here
			// and the method returns false.
			List<Long> deploymentIds = ((ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID));
			Criteria deploymentCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentIds.toArray(), QueryConstants.IN);
			DataObject currentDeploymentDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", deploymentCriteria); //NO I18n
			if (currentDeploymentDO.isEmpty()) { //no client is currently in the deployment process
				isFreeToStop = true;
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in getting details about task connections:", e); //NO I18n
		}
		return isFreeToStop;
	}
	
	/**
	 * Builds the next clone name from always-active tasks only. Example: for "Lab" with existing
	 * "Lab_1", "Lab_3" and "Lab_x", maxSuffix ends at 3 and the result is "Lab_4". With no matches
	 * it is "Lab_1". It returns null on any exception.
	 */
	public String getCloneTaskName(String taskName){
		try
		{
			Criteria taskNameCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), true, QueryConstants.EQUAL);
			// Operator 12 matches names starting with taskName; only names of the form
			// taskName_N count toward the suffix.
			taskNameCrit = taskNameCrit.and(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, 12);
			DataObject taskObject = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskNameCrit);
			int maxSuffix = 0;
			if(taskObject != null && !taskObject.isEmpty())
			{
				Iterator<Row> rowIterator = taskObject.getRows("OSDDeploymentTaskInfo");
				while(rowIterator.hasNext())
				{
					String cloneName = rowIterator.next().get("TASK_NAME").toString();
					if(cloneName.startsWith(taskName + "_") && cloneName.substring(taskName.length() + 1).matches("\\d+"))
					{
						// Takes the numeric text after taskName and its underscore; other names
						// are skipped.
						int index = Integer.parseInt(cloneName.substring(taskName.length() + 1));
						// A suffix too long for an int makes parseInt throw, which lands in the
						// catch and returns null.
						if(index > maxSuffix)
						{
							maxSuffix = index;
						}
					}
				}
			}
			return taskName+"_"+(maxSuffix+1);
		}
		catch (Exception e) {
			osdLogger.log(Level.SEVERE, "EXception in checking the name availability during cloning:", e);
		}
		return null;
		
	}
}
