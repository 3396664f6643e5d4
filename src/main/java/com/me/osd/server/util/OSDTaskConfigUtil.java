/*
 * Reads and updates OS deployment task records through the framework persistence layer and answers
 * agent requests about which task a booting machine should join. The records are task info,
 * targets, settings, scheduler mapping, per-run status rows and their linked deployment details.
 * Simple lookups fetch a DataObject by Criteria, log on failure and rethrow. Higher-level methods
 * build joined SelectQuery objects over OSDDeploymentTaskInfo, OSDDeploymentTaskStatus,
 * OSDTaskToAuditMapping and DeploymentDetails, and several of them count a status row as running
 * when TASK_COMPLETED_AT is later than the current time or equals -2. getValidTemplateId falls
 * back to handleUnmappedTargets, which uses checkAnyRunningTask and getUpcomingTask, while
 * handleTaskAuthCode builds and sends the reply to an agent.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a lazily created singleton; apart from the instance itself it holds only a logger, so
 * its methods share no in-memory state and can be called in any order.
 */
public class OSDTaskConfigUtil {

    /**
     * Created on the first getInstance call and never reset afterwards.
     */
    private static OSDTaskConfigUtil osdTaskConfigUtil = null;

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that two threads calling at the same moment cannot each build their own
     * instance.
     */
    public static synchronized OSDTaskConfigUtil getInstance() {
        if (osdTaskConfigUtil == null) {
            osdTaskConfigUtil = new OSDTaskConfigUtil();
        }
        return osdTaskConfigUtil;
    }

    /**
     * Returns every OSDDeploymentTaskInfo row that matches the criteria. This lookup and the four
     * after it log failures at WARNING and then rethrow the same exception, so callers still see
     * the original error.
     */
    public DataObject getTaskInfoDetails(Criteria taskInfoCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskInfo DO " + ex);
            throw ex;
        }
    }

    public DataObject getTaskTargetDetails(Criteria targetcriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDTaskTargetMachines", targetcriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskTargetDetails DO " + ex);
            throw ex;
        }
    }

    public DataObject getOSDTaskSettingsDetails(Criteria settingsCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDTaskSettings", settingsCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskSettingDetails DO " + ex);
            throw ex;
        }
    }

    public DataObject getTaskSchedulerDetails(Criteria scheduleCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDTaskSchedulerMapping", scheduleCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting taskScheduleDetails DO " + ex);
            throw ex;
        }
    }

    /**
     * Other methods in this class use this lookup for status rows, for example
     * getLatestTaskStatusID, which sorts the result itself.
     */
    public DataObject getTaskStatusDetails(Criteria taskStatusCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDDeploymentTaskStatus", taskStatusCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskStatus Details " + ex);
            throw ex;
        }
    }

    /**
     * Reports whether any task with COMMITTED 0 has at least one status row that passes the
     * running test. The inner join means a task with no status rows never counts.
     * handleUnmappedTargets uses the result to decide between asking for an auth code and looking
     * for an upcoming schedule.
     */
    public Boolean checkAnyRunningTask() throws Exception {
        try {
            SelectQuery checkAnyRunningTaskQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            checkAnyRunningTaskQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));

            // The COMMITTED 0 filter also appears in getValidTemplateId, isTaskAvailable,
            // getTaskCount and getImageListForMulticastRunningTasks, so all of them consider the
            // same set of tasks.
            Criteria correctTemplate = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);

            // The completion time is compared with the clock at the moment the query is built. A
            // row completing at now + 5000 ms matches, while one completed 1 ms ago does not.
            Criteria taskRunCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
            // Rows holding the literal -2 also match. The result reads COMMITTED = 0 AND
            // (TASK_COMPLETED_AT > now OR TASK_COMPLETED_AT = -2).
            taskRunCriteria = taskRunCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Integer.valueOf(-2), QueryConstants.EQUAL);
            correctTemplate = correctTemplate.and(taskRunCriteria);

            checkAnyRunningTaskQuery.setCriteria(correctTemplate);
            checkAnyRunningTaskQuery.addSelectColumn(new Column(null, "*"));
            // The query selects every column, but only emptiness is checked, so one matching row
            // is enough to return true.
            DataObject resultDO = SyMUtil.getPersistence().get(checkAnyRunningTaskQuery);
            if (!resultDO.isEmpty()) {
                return true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in selectServerRequest : {0}", ex);
            throw ex;
        }
        return false;
    }

    /**
     * Validates an agent's task auth code for branch office roID, builds a reply, records tracking
     * events and sends the reply to the agent identified by clientID. The branch depends on the
     * STATUS from validateTaskAuthCode: 6 and 7 attach the machine to the task's deployment, and
     * every other value gets a plain serverAuthRequest reply. Any exception is logged and no reply
     * is sent.
     */
    public void handleTaskAuthCode(Hashtable<String, Object> agentDetails, Long clientID, Long roID) {
        try {
            JSONObject validity;
            String serviceTag;
            // Upper-casing gives getLicenseResponse, getMachineId and getMACAddressID the same
            // form of the address. A missing MAC_ADDRESS key throws here, and the catch below then
            // stops the reply from being sent.
            String macAddress = agentDetails.get("MAC_ADDRESS").toString().toUpperCase();
            JSONObject responseObj = new JSONObject();
            JSONObject licenseResponse = new JSONObject();
            Long machineId = -1L;
            Long osdTaskId = -1L;
            Long templateId = -1L;
            // Service tag and disk serial stay null and are passed as null to every lookup below,
            // so only the MAC address is supplied.
            serviceTag = null;
            String diskDriveSerialNumber = null;
            validity = OSDDeploymentActionTasks.getInstance().validateTaskAuthCode(agentDetails, roID);
            switch (validity.getInt("STATUS")) {
                // Status 10 gets a reply built from its own value, but unlike the default branch
                // it records no passcode-failed event.
                case 10: {
                    responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(1, validity.getInt("STATUS"));
                    break;
                }
                // Statuses 6 and 7 share this path. After the switch, 7 also triggers the
                // instant-task counter, and both count as a passcode success.
                case 6: 
                case 7: {
                    osdTaskId = validity.getLong("DEPLOYMENT_TASK_ID");
                    templateId = validity.getLong("TEMPLATE_ID");
                    // The license is checked before any deployment row is touched, so an exceeded
                    // limit cuts off both the reconnect path and the add-targets path below.
                    licenseResponse = OSDAgentUtil.getInstance().getLicenseResponse(macAddress, serviceTag, diskDriveSerialNumber, templateId);
                    machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
                    DataObject dataObject = new WritableDataObject();
                    Long deploymentStatusId = -1L;
                    deploymentStatusId = validity.getLong("TASK_STATUS_ID");
                    dataObject = null;
                    // Only a known machine, one whose id is not -1, can be reconnected to an
                    // existing deployment for this task status.
                    if (machineId != -1L) {
                        dataObject = OSDTaskProcessUtil.getInstance().reConnectTargets(machineId, deploymentStatusId);
                    }
                    Long deploymentId = -1L;
                    // There are three outcomes. An existing reconnected deployment is reused when
                    // the license allows it. An exceeded license forces -1. Otherwise new targets
                    // are created, for example for an unknown machine or when reconnectTargets
                    // returned nothing, and element 0 of the returned list becomes deploymentId.
                    if (dataObject != null && !dataObject.isEmpty() && !licenseResponse.has("LICENSE_LIMIT_EXCEEDED")) {
                        deploymentId = Long.parseLong(dataObject.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
                    } else if (licenseResponse.has("LICENSE_LIMIT_EXCEEDED")) {
                        deploymentId = -1L;
                    } else {
                        deploymentId = OSDTaskProcessUtil.getInstance().addDeploymentTargetsInNetwork(osdTaskId, deploymentStatusId, templateId, macAddress, serviceTag, diskDriveSerialNumber).get(0);
                    }
                    // With -1 the reply carries only the license result under LicenseValidation,
                    // and break skips straight to tracking and sending.
                    if (deploymentId == -1L) {
                        responseObj.put("LicenseValidation", (Object) licenseResponse);
                        break;
                    }
                    DataObject deploymentDetailsDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
                    // A deployment already in status 13 is answered with serverAuthRequest(1, 4)
                    // instead of starting the template run.
                    if (Long.parseLong(deploymentDetailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_STATUS").toString()) == 13L) {
                        responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(1, 4);
                        break;
                    }
                    // The ids gathered here feed createTargetTemplateRunning, whose result
                    // replaces the reply object entirely.
                    Hashtable<String, Object> templateTaskMap = new Hashtable<String, Object>();
                    templateTaskMap.put("BRANCH_OFFICE_ID", roID);
                    templateTaskMap.put("DEPLOYMENT_ID", deploymentId);
                    templateTaskMap.put("TEMPLATE_ID", templateId);
                    templateTaskMap.put("DEPLOYMENT_TASK_ID", osdTaskId);
                    templateTaskMap.put("MAC_ADDRESS_ID", OSDUtil.getInstance().getMACAddressID(macAddress));
                    responseObj = OSDTaskProcessUtil.getInstance().createTargetTemplateRunning(templateTaskMap, macAddress, serviceTag, diskDriveSerialNumber);
                    break;
                }
                // Every STATUS value other than 6, 7 and 10 is echoed back and counted as a failed
                // passcode.
                default: {
                    responseObj = OSDTaskProcessUtil.getInstance().serverAuthRequest(1, validity.getInt("STATUS"));
                    OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("DEPLOYMENT_TASK_PASSCODE_FAILED");
                }
            }
            // These checks run after the switch, so they fire even when the 6 or 7 branch stopped
            // early on a license limit or on status 13.
            if (validity.getInt("STATUS") == 7) {
                OSDMETrackUtil.getInstance().invokeInstantTaskListener("INSTANT_TASK_DEPLOYMENT_COUNT");
            }
            if (validity.getInt("STATUS") == 6 || validity.getInt("STATUS") == 7) {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("DEPLOYMENT_TASK_PASSCODE_SUCCESS");
            }
            // Runs for every STATUS value, so each request is recorded once and a reply is sent
            // whenever nothing above threw.
            OSDMETrackUtil.getInstance().invokeDeploymentRequestListener("TASK_AUTH_CODE", validity.getInt("STATUS"));
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseObj.toString(), "OSDA", false);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in selectServerRequest : {0}", ex);
        }
    }

    /**
     * Decides what a booting target machine should do and returns the decision as a map. A single
     * matched task yields DEPLOYMENT_ID, TEMPLATE_ID and DEPLOYMENT_TASK_ID, plus
     * LICENSE_LIMIT_EXCEEDED when the license is full. Several matches yield TASK_AUTH_MANDATORY
     * 6. An unknown machine that cannot be licensed yields LICENSE_LIMIT_EXCEEDED alone. Otherwise
     * the map is whatever handleUnmappedTargets returns, which may be null. Exceptions are logged
     * with the MAC and rethrown.
     */
    public Hashtable getValidTemplateId(String macAddress, String serviceTag, String diskDriveSerialNumber, Long roID, Integer bootEnvironment) throws Exception {
        Hashtable<String, Object> templateTaskMap = new Hashtable<String, Object>();
        try {
            JSONObject licenseResponse;
            boolean validTemplate = false;
            Long osdTaskID = -1L;
            // Whether DeployedMachines has a row for this machine id decides between the task
            // search and the new-machine branch.
            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            Criteria taskIdCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            DataObject machineLicenseDO = OSDUtil.getInstance().getDeployedMachinesDO(taskIdCrit);
            if (!machineLicenseDO.isEmpty()) {
                // The joins run target, then task info, status, audit mapping and deployment
                // details, so that one result links this machine's deployment to a task and its
                // template.
                SelectQuery taskDetailsFromMacQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
                taskDetailsFromMacQuery.addJoin(new Join("OSDTaskTargetMachines", "OSDDeploymentTaskInfo", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));

                taskDetailsFromMacQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                taskDetailsFromMacQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
                taskDetailsFromMacQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));


                // Filtering on DeploymentDetails.MACHINE_ID keeps only deployments of this
                // machine, not every target of the task.
                Criteria correctTemplate = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
                correctTemplate = correctTemplate.and(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);


                Criteria statusCrit = null;
                // bootEnvironment must not be null, because comparing it to 4 unboxes it. A value
                // of 4 accepts only deployment status 31. A value of 1 also requires a status row
                // completing after now, and accepts TASK_TARGET_SCHEDULED or 14. Any other value
                // leaves statusCrit null for the and below.
                if (bootEnvironment == 4) {
                    statusCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 31, QueryConstants.EQUAL);
                } else if (bootEnvironment == 1) {
                    Criteria runningCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
                    correctTemplate = correctTemplate.and(runningCrit);
                    statusCrit = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), OSDConstants.TASK_TARGET_SCHEDULED, QueryConstants.EQUAL);
                    statusCrit = statusCrit.or(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), 14, QueryConstants.EQUAL);
                }

                correctTemplate = correctTemplate.and(statusCrit);


                taskDetailsFromMacQuery.setCriteria(correctTemplate);

                List<Column> selectColumns = new ArrayList<Column>();
                selectColumns.add(new Column("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
                selectColumns.add(new Column("DeploymentDetails", "DEPLOYMENT_ID"));
                selectColumns.add(new Column("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
                selectColumns.add(new Column("DeploymentDetails", "DEPLOYMENT_TYPE"));
                taskDetailsFromMacQuery.addSelectColumns(selectColumns);
                // Only the four selected columns are read back: template, deployment, task id and
                // deployment type.
                DataObject resultDO = SyMUtil.getPersistence().get(taskDetailsFromMacQuery);
                if (!resultDO.isEmpty()) {
                    Long deploymentID;
                    // More than one OSDDeploymentTaskInfo row means several tasks match this
                    // machine. The map then holds only TASK_AUTH_MANDATORY 6 and returns at once,
                    // skipping the license and remote-office checks.
                    int noOfTask = resultDO.size("OSDDeploymentTaskInfo");
                    if (noOfTask > 1) {
                        templateTaskMap.put("TASK_AUTH_MANDATORY", 6);
                        return templateTaskMap;
                    }
                    // With exactly one task row, getRow takes the single matching row from each
                    // table.
                    Long templateID = Long.parseLong(resultDO.getRow("OSDDeploymentTaskInfo").get("TEMPLATE_ID").toString());
                    deploymentID = Long.parseLong(resultDO.getRow("DeploymentDetails").get("DEPLOYMENT_ID").toString());
                    osdTaskID = Long.parseLong(resultDO.getRow("OSDDeploymentTaskInfo").get("DEPLOYMENT_TASK_ID").toString());
                    // The remote-office check gates the ids and the license check. When it fails
                    // the map stays empty and the fallback below runs.
                    validTemplate = OSDTaskProcessUtil.getInstance().isRemoteOfficeApplicable(templateID, roID);
                    if (validTemplate) {
                        templateTaskMap.put("DEPLOYMENT_ID", deploymentID);
                        templateTaskMap.put("TEMPLATE_ID", templateID);
                        templateTaskMap.put("DEPLOYMENT_TASK_ID", osdTaskID);
                        licenseResponse = OSDAgentUtil.getInstance().getLicenseResponse(macAddress, serviceTag, diskDriveSerialNumber, templateID);
                        // An exceeded license still returns the matched ids, with the flag added
                        // next to them.
                        if (licenseResponse.has("LICENSE_LIMIT_EXCEEDED")) {
                            templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
                        }
                    }
                    // The deployment type comes from the first DeploymentDetails row and is
                    // tracked whether or not the remote-office check passed.
                    if (Integer.parseInt(resultDO.getFirstRow("DeploymentDetails").get("DEPLOYMENT_TYPE").toString()) == 4) {
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_BOOT_SUCCESS_TO_INITIATE_DEPLOYMENT");
                    }
                }
                // Reached both when the query found nothing and when the remote-office check
                // failed.
                if (templateTaskMap.isEmpty()) {
                    templateTaskMap = this.handleUnmappedTargets(templateTaskMap, machineId);
                }
            } else if ((!LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS) || !LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS))) {
                machineId = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_NOT_DEPLOYED_STATUS, OSDConstants.DESKTOP_OS_STATUS);
                templateTaskMap = this.handleUnmappedTargets(templateTaskMap, machineId);
            } else {
                // When both limits are reached, no machine row is created and only the flag is
                // returned.
                templateTaskMap.put("LICENSE_LIMIT_EXCEEDED", true);
            }
            return templateTaskMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Target's Task Details from machine : {0} in getTemplateId()", macAddress);
            throw ex;
        }
    }

    /**
     * Fallback for a machine without a usable task. If any task is running it sets GET_AUTH_CODE
     * on the given map; otherwise the map is replaced by getUpcomingTask's result, which can be
     * null. Exceptions are logged and the map is returned as it stood at that point.
     */
    public Hashtable<String, Object> handleUnmappedTargets(Hashtable<String, Object> templateTaskMap, Long machineId) {
        try {
            if (this.checkAnyRunningTask().booleanValue()) {
                templateTaskMap.put("GET_AUTH_CODE", true);
            } else {
                // This replaces the caller's map rather than merging into it, so a null result
                // reaches getValidTemplateId's caller.
                templateTaskMap = this.getUpcomingTask(machineId);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in handling unmapped targets", e);
        }
        return templateTaskMap;
    }

    /**
     * Among the schedules of the tasks this machine targets, picks the one that fires soonest
     * within the next hour. For example, waits of 7,200,000, 1,800,000 and 600,000 ms give the
     * third task's name with TASK_WAIT_TIME 600000; the first is skipped for exceeding 3,600,000.
     */
    public Hashtable<String, Object> getUpcomingTask(Long machineId) throws Exception {
        Hashtable<String, Object> pendingSchedule = new Hashtable<String, Object>();
        Long nextExecutionTime;
        String pendingTaskName = "";
        String taskName = "";
        Long minimumWait = -1L;
        Long waitForSchedule = -1L;
        try {
            // Names come from getTargetsTask and are looked up in the scheduler by name, so each
            // task's TASK_NAME must equal its schedule name.
            JSONArray taskNames = this.getTargetsTask(machineId);
            for (int i = 0; i < taskNames.length(); ++i) {
                taskName = taskNames.getString(i);
                nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForSchedule(taskName);
                waitForSchedule = nextExecutionTime - System.currentTimeMillis();
                // Skips a schedule when the wait exceeds one hour (3,600,000 ms), when the time
                // has passed or is exactly now, or when an earlier candidate is at least as close,
                // so ties keep the first one seen. A minimumWait of -1 means there is no candidate
                // yet.
                if (waitForSchedule > 3600000L || waitForSchedule <= 0L || minimumWait != -1L && minimumWait <= waitForSchedule) continue;
                minimumWait = waitForSchedule;
                pendingTaskName = taskName;
            }
            // No candidate within the hour returns null rather than an empty map. An exception
            // during the loop is logged and returns an empty map.
            if (minimumWait != -1L) {
                pendingSchedule.put("TASK_NAME", pendingTaskName);
                pendingSchedule.put("TASK_WAIT_TIME", minimumWait);
            } else {
                return null;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching pending schedule", e);
        }
        return pendingSchedule;
    }

    /**
     * Collects TASK_NAME for every task whose OSDTaskTargetMachines rows list this machine,
     * running one task-info query per target row and keeping the target-row order. The array is
     * empty when the machine targets nothing, and failures are rethrown.
     */
    public JSONArray getTargetsTask(Long machineId) throws Exception {
        JSONArray taskList = new JSONArray();
        try {
            Criteria targetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL, false);
            DataObject targetDO = this.getTaskTargetDetails(targetCriteria);
            if (!targetDO.isEmpty()) {
                Row row;
                Iterator<Row> taskItr = targetDO.getRows("OSDTaskTargetMachines");
                while (taskItr.hasNext()) {
                    row = taskItr.next();
                    Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), row.get("DEPLOYMENT_TASK_ID"), QueryConstants.EQUAL);
                    // getFirstValue here expects a task-info row for each target row's
                    // DEPLOYMENT_TASK_ID.
                    taskList.put(this.getTaskInfoDetails(taskInfoCriteria).getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME"));
                }
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Target's Task Details : {0}", machineId);
            throw ex;
        }
        return taskList;
    }

    /**
     * Returns TASK_STATUS_ID from the task's most recently initiated status row, or null when the
     * task has no status rows. Sorting happens in memory on the fetched DataObject with the
     * ascending flag set to false, so the newest TASK_INITIATED_AT comes first.
     */
    public Long getLatestTaskStatusID(Long osdTaskID) throws Exception {
        try {
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            DataObject taskStatusDO = this.getTaskStatusDetails(taskStatusCriteria);
            SortColumn sortCol = new SortColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT", false);
            taskStatusDO.sortRows("OSDDeploymentTaskStatus", new SortColumn[]{sortCol});
            if (taskStatusDO.isEmpty()) {
                return null;
            }
            return Long.valueOf(taskStatusDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Task's latest Status ID : " + ex);
            throw ex;
        }
    }

    /**
     * Inserts one status row for a new run, with initiated and last-updated times set to now,
     * TASK_STATUS 2 and CURRENT_EXECUTION true. The returned TASK_STATUS_ID is read back from the
     * DataObject after add, which relies on the persistence layer filling in the generated key.
     * resetLastExecution can then make this row the only current one.
     */
    public Long addTaskStatus(Long osdTaskID, String remarks, String taskInitiatedBy) throws Exception {
        Long taskStatusId = 0L;
        try {
            DataObject taskStatusDO = SyMUtil.getPersistence().constructDataObject();
            Row taskStatusRow = new Row("OSDDeploymentTaskStatus");
            taskStatusRow.set("DEPLOYMENT_TASK_ID", osdTaskID);
            taskStatusRow.set("TASK_INITIATED_AT", System.currentTimeMillis());
            taskStatusRow.set("TASK_STATUS", 2);
            taskStatusRow.set("TASK_REMARKS", remarks);
            taskStatusRow.set("CURRENT_EXECUTION", Boolean.TRUE);
            taskStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            taskStatusRow.set("TASK_INITIATED_BY", taskInitiatedBy);
            taskStatusDO.addRow(taskStatusRow);
            SyMUtil.getPersistence().add(taskStatusDO);
            // If the add throws, the exception is rethrown, so the 0 initial value is never
            // returned.
            taskStatusId = Long.parseLong(taskStatusDO.getRow("OSDDeploymentTaskStatus").get("TASK_STATUS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in adding Task Status Details : " + ex);
            throw ex;
        }
        return taskStatusId;
    }

    /**
     * Clears CURRENT_EXECUTION on every other status row of the task, leaving taskStatusID as the
     * only current run that isTaskRunning looks at. The update call is issued even when no other
     * rows matched.
     */
    public void resetLastExecution(Long osdTaskID, Long taskStatusID) throws Exception {
        Long taskStatusId = 0L;
        try {
            Criteria resetLastExecutionCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            resetLastExecutionCrit = resetLastExecutionCrit.and(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.NOT_EQUAL);
            DataObject taskStatusDO = SyMUtil.getPersistence().get("OSDDeploymentTaskStatus", resetLastExecutionCrit);
            if (!taskStatusDO.isEmpty()) {
                Row taskStatusRow;
                Iterator<Row> rowIterator = taskStatusDO.getRows("OSDDeploymentTaskStatus");
                while (rowIterator.hasNext()) {
                    taskStatusRow = rowIterator.next();
                    taskStatusRow.set("CURRENT_EXECUTION", Boolean.FALSE);
                    taskStatusDO.updateRow(taskStatusRow);
                }
            }
            SyMUtil.getPersistence().update(taskStatusDO);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in adding Task Status Details : " + ex);
            throw ex;
        }
    }

    /**
     * Maps a scheduler task id to its deployment task id through OSDTaskSchedulerMapping;
     * getScheduleTaskID does the reverse. Both read the first mapping row and expect one to exist.
     * Failures are logged at INFO and rethrown.
     */
    public Long getOSDTaskID(Long scheduleTaskID) throws Exception {
        try {
            Criteria osdSchedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "SCHEDULED_TASK_ID"), scheduleTaskID, QueryConstants.EQUAL);
            return Long.valueOf(this.getTaskSchedulerDetails(osdSchedulerCriteria).getFirstValue("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getting OSDTasktoSchdeuler Details");
            throw ex;
        }
    }

    public Long getScheduleTaskID(Long osdTaskId) throws Exception {
        try {
            Criteria osdSchedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), osdTaskId, QueryConstants.EQUAL);
            return Long.valueOf(this.getTaskSchedulerDetails(osdSchedulerCriteria).getFirstValue("OSDTaskSchedulerMapping", "SCHEDULED_TASK_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getting OSDTaskToSchdeuler Details");
            throw ex;
        }
    }

    /**
     * True when at least one joined task-info and scheduler-mapping row matches the given id and
     * has COMMITTED 0. A null or empty result gives false.
     */
    public boolean isTaskAvailable(Long scheduleTaskID) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSchedulerMapping", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 2));
            Criteria osdSchedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), (Object)scheduleTaskID, 0);
            osdSchedulerCriteria = osdSchedulerCriteria.and(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), (Object)0, 0);
            selectQuery.setCriteria(osdSchedulerCriteria);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return dataObject != null && !dataObject.isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getting OSDTasktoSchdeuler Details");
            throw ex;
        }
    }

    /**
     * Joins settings and target machines onto task info for getTaskCount. The inner join to
     * OSDTaskTargetMachines drops tasks that have no target row.
     */
    private DataObject getCompleteTaskDetailsDO(Criteria taskCriteria) throws Exception {
        try {
            SelectQuery taskInfoQuery = new SelectQueryImpl(Table.getTable((String)"OSDDeploymentTaskInfo"));
            taskInfoQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 2));
            taskInfoQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskTargetMachines", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            taskInfoQuery.addSelectColumn(new Column(null, "*"));
            taskInfoQuery.setCriteria(taskCriteria);
            return SyMUtil.getPersistence().get(taskInfoQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Complete Task DO : ", ex);
            throw ex;
        }
    }

    /**
     * A private overload keyed by task id that reads the same table as the public Criteria
     * version.
     */
    private DataObject getTaskSchedulerDetails(Long taskID) throws Exception {
        try {
            Criteria schedulerCriteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            return SyMUtil.getPersistence().get("OSDTaskSchedulerMapping", schedulerCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting Task's Scheuler Details : {0}", taskID);
            throw ex;
        }
    }

    public DataObject getTaskInfoDO(Long taskID) throws Exception {
        try {
            Criteria taskIdCrit = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            // Delegates to getTaskInfoDetails and adds the task id to the log line on failure.
            return this.getTaskInfoDetails(taskIdCrit);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "unable to fetch the row from deploymentTaskInfo for task id: {0}", taskID);
            throw e;
        }
    }

    /**
     * Copies seven columns of the first task-info row into a JSON object; an unknown id gives an
     * empty object, not null. With org.json, putting a null value removes the key, so columns that
     * are null are simply absent.
     */
    public JSONObject getTaskInfoJSON(Long taskID) throws Exception {
        try {
            Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject taskInfoDO = this.getTaskInfoDetails(taskInfoCriteria);
            if (!taskInfoDO.isEmpty()) {
                JSONObject taskInfoJSON = new JSONObject();
                Row taskInfoRow = taskInfoDO.getFirstRow("OSDDeploymentTaskInfo");
                taskInfoJSON.put("DEPLOYMENT_TASK_ID", taskInfoRow.get("DEPLOYMENT_TASK_ID"));
                taskInfoJSON.put("TASK_NAME", taskInfoRow.get("TASK_NAME"));
                taskInfoJSON.put("TEMPLATE_ID", taskInfoRow.get("TEMPLATE_ID"));
                taskInfoJSON.put("TARGET_TYPE", taskInfoRow.get("TARGET_TYPE"));
                taskInfoJSON.put("SCHEDULE_TYPE", taskInfoRow.get("SCHEDULE_TYPE"));
                taskInfoJSON.put("TASK_AUTH_CODE", taskInfoRow.get("TASK_AUTH_CODE"));
                taskInfoJSON.put("ALWAYS_ACTIVE", taskInfoRow.get("ALWAYS_ACTIVE"));
                return taskInfoJSON;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TaskINFO JSON : {0}", taskID);
            throw ex;
        }
        return new JSONObject();
    }

    /**
     * Gathers the MACHINE_ID of every target row for the task into one array. For example, targets
     * 101 and 102 give {"MACHINE_ID":[101,102]}, and no targets give {}.
     */
    public JSONObject getTaskTargetJSON(Long taskID) throws Exception {
        try {
            Criteria targetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject targetDO = this.getTaskTargetDetails(targetCriteria);
            if (!targetDO.isEmpty()) {
                JSONArray targetList;
                Row targetRow;
                Iterator<Row> targetRows = targetDO.getRows("OSDTaskTargetMachines");
                // The for-loop's update clause appends after each body run, so each row fetched in
                // the body is added exactly once.
                for (targetList = new JSONArray(); targetRows.hasNext(); targetList.put(targetRow.get("MACHINE_ID"))) {
                    targetRow = targetRows.next();
                }
                return new JSONObject().put("MACHINE_ID", targetList);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting TASKTARGET JSON  : {0}", taskID);
            throw ex;
        }
        return new JSONObject();
    }

    /**
     * Follows the getTaskInfoJSON pattern for five columns of the first OSDTaskSettings row; no
     * settings row gives {}.
     */
    public JSONObject getOSDTaskSettingsJson(Long taskID) throws Exception {
        try {
            Criteria configCriteria = new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject configDO = this.getOSDTaskSettingsDetails(configCriteria);
            if (!configDO.isEmpty()) {
                JSONObject taskConfigJSON = new JSONObject();
                Row taskConfigRow = configDO.getFirstRow("OSDTaskSettings");
                taskConfigJSON.put("BANDWIDTH", taskConfigRow.get("BANDWIDTH"));
                taskConfigJSON.put("BROADCAST", taskConfigRow.get("BROADCAST"));
                taskConfigJSON.put("INITIATION_WAIT_TIME", taskConfigRow.get("INITIATION_WAIT_TIME"));
                taskConfigJSON.put("INITIATION_COUNT", taskConfigRow.get("INITIATION_COUNT"));
                taskConfigJSON.put("WAKE_ON_LAN", taskConfigRow.get("WAKE_ON_LAN"));
                return taskConfigJSON;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting OSDTASKSETTINGS JSON : {0}", taskID);
            throw ex;
        }
        return new JSONObject();
    }

    /**
     * Reading TARGET_TYPE with getFirstValue expects the task to have a row in the fetched
     * DataObject. Zero-touch tasks and other tasks are judged by different rules.
     */
    public boolean isTaskRunning(Long taskID) throws Exception {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject deploymentTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskCriteria);
            // target type 2 marks a zero touch task
            Boolean isZeroTouchTask = Integer.valueOf(deploymentTaskStatusDO.getFirstValue("OSDDeploymentTaskInfo", "TARGET_TYPE").toString()).equals(2);
            // A zero-touch task is reported running exactly when isTaskFree returns false, and the
            // status-row check below is skipped.
            if (isZeroTouchTask) {
                boolean isTaskFree = OSDDeploymentActionTasks.getInstance().isTaskFree(taskID);
                return !isTaskFree;
            }
            // For other tasks, only status rows flagged CURRENT_EXECUTION count, which ignores
            // older runs cleared by resetLastExecution. Such a row must also pass the running test
            // on TASK_COMPLETED_AT.
            Criteria statusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            statusCriteria = statusCriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL);
            Criteria taskRunCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
            taskRunCriteria = taskRunCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Integer.valueOf(-2), QueryConstants.EQUAL);
            statusCriteria = statusCriteria.and(taskRunCriteria);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDDeploymentTaskStatus", statusCriteria);
            return dataObject != null && !dataObject.isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting isTaskRunning : {0}", ex);
            throw ex;
        }
    }

    /**
     * Unlike the other lookups, this one swallows the failure: it logs at SEVERE and returns null,
     * so callers must check for null.
     */
    public DataObject getDeploymentTaskStatusDO(Criteria crit) {
        try {
            return SyMUtil.getPersistence().get("OSDDeploymentTaskStatus", crit);
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "deploymentStatus not available", e);
            return null;
        }
    }

    /**
     * Returns task info with every status row, audit mapping and deployment detail that matches
     * the caller's criteria, which may use any of those four tables. Only DataAccessException is
     * logged here; other exceptions propagate without a log entry.
     */
    public DataObject getDeploymentTaskDetailsDO(Criteria deploymentTaskCriteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(deploymentTaskCriteria);
            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in getDeploymentTaskDetailsDO", e);
            throw e;
        }
    }

    /**
     * Marks every status row that passes the running test as finished now, with TASK_STATUS 6 and
     * the server-restart remark. Linked deployment rows in status 3, 14 or 16 are reset to 0. The
     * left joins keep status rows that have no audit mapping or deployment details. Failures are
     * logged and swallowed.
     */
    public void handleServerRestartTask() {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskStatus"));
            selectQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.LEFT_JOIN));
            Criteria taskRunCrit = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
            taskRunCrit = taskRunCrit.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Integer.valueOf(-2), QueryConstants.EQUAL);
            selectQuery.setCriteria(taskRunCrit);
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject runningTaskDO = SyMUtil.getPersistence().get(selectQuery);
            if (!runningTaskDO.isEmpty()) {
                Row row;
                Iterator<Row> rowIterator = runningTaskDO.getRows("OSDDeploymentTaskStatus");
                while (rowIterator.hasNext()) {
                    row = rowIterator.next();
                    row.set("TASK_COMPLETED_AT", System.currentTimeMillis());
                    row.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    row.set("TASK_STATUS", 6);
                    row.set("TASK_REMARKS", I18N.getMsg("osd.task.remarks.SERVER_RESTARTED", new Object[0]));
                    runningTaskDO.updateRow(row);
                }
                // Every joined deployment row, changed or not, is passed to
                // addOrUpdateOSDCurrentDeploymentTargets. For example, a row in status 14 is first
                // set to 0 with COMPLETED_TIME now and then passed on, while a row in status 1 is
                // passed on unchanged.
                Iterator<Row> targetIterator = runningTaskDO.getRows("DeploymentDetails");
                while (targetIterator.hasNext()) {
                    row = targetIterator.next();
                    int deploymentStatus = Integer.parseInt(row.get("DEPLOYMENT_STATUS").toString());
                    if (deploymentStatus == 3 || deploymentStatus == 14 || deploymentStatus == 16) {
                        row.set("DEPLOYMENT_STATUS", 0);
                        row.set("COMPLETED_TIME", System.currentTimeMillis());
                        row.set("REMARKS", I18N.getMsg("osd.task.target.SERVER_RESTARTED", new Object[0]));
                        runningTaskDO.updateRow(row);
                    }
                    OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(row);
                }
                // Status and deployment changes made on this DataObject reach the database only
                // here, so an exception in the loops above leaves them unwritten.
                SyMUtil.getPersistence().update(runningTaskDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in handleServerRestartTask", e);
        }
    }

    /**
     * Counts task-info rows in the joined result for tasks with COMMITTED 0, returning 0 on an
     * empty result or any exception. Because of the inner join in getCompleteTaskDetailsDO, tasks
     * without target rows are not counted.
     */
    public int getTaskCount() {
        try {
            Criteria deploymentTaskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);
            DataObject taskDetailsDO = this.getCompleteTaskDetailsDO(deploymentTaskCriteria);
            if (taskDetailsDO.isEmpty()) {
                return 0;
            }
            return taskDetailsDO.size("OSDDeploymentTaskInfo");
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getDeploymentTemplateCount  : ", ex);
            return 0;
        }
    }

    /**
     * Runs a one-time backfill of multicast tracking counts, guarded by the MULTICAST_DATA_FETCHED
     * parameter. It runs when the parameter is unset or "false" and then sets it to "true", even
     * if no rows were found, so later calls do nothing. If an exception occurs before the flag is
     * set, it is logged and the next call tries again.
     */
    public void getPastMultiCastData() {
        try {
            JSONObject multiCastHistory = new JSONObject();
            multiCastHistory.put("MUTLICAST_DEPLOYMENT_SUCCESS", 0);
            multiCastHistory.put("MULTICAST_START", 0);
            OSDUtil.getInstance().getOSDParameter("MULTICAST_DATA_FETCHED");
            if (OSDUtil.getInstance().getOSDParameter("MULTICAST_DATA_FETCHED") == null || "false".equals(OSDUtil.getInstance().getOSDParameter("MULTICAST_DATA_FETCHED"))) {
                DataObject multiCastDO;
                osdLogger.log(Level.INFO, "--- Populating old multicast data ---");
                SelectQuery multicastQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
                multicastQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                multicastQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
                multicastQuery.addJoin(new Join("OSDDeploymentTaskStatus", "OSDTaskToAuditMapping", new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, Join.INNER_JOIN));
                multicastQuery.addJoin(new Join("OSDTaskToAuditMapping", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, Join.INNER_JOIN));
                multicastQuery.addSelectColumn(new Column(null, "*"));
                // BROADCAST 2 is the filter that this method and
                // getImageListForMulticastRunningTasks both use. Deployment rows in status -3 are
                // left out of the counts.
                Criteria multiCastCrit = new Criteria(Column.getColumn("OSDTaskSettings", "BROADCAST"), 2, QueryConstants.EQUAL);
                multiCastCrit = multiCastCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(-3), QueryConstants.NOT_EQUAL);
                multicastQuery.setCriteria(multiCastCrit);
                if (!(multiCastDO = SyMUtil.getPersistence().get(multicastQuery)).isEmpty()) {
                    Row dataCountRow;
                    Iterator<Row> rowIterator = multiCastDO.getRows("DeploymentDetails");
                    while (rowIterator.hasNext()) {
                        Row deploymentRow = rowIterator.next();
                        int status = Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
                        // Each DeploymentDetails row in status 1 or 7 adds to
                        // MUTLICAST_DEPLOYMENT_SUCCESS, and any other status adds to
                        // MULTICAST_START. For example, statuses 1, 7 and 3 give success 2 and
                        // start 1.
                        if (status == 1 || status == 7) {
                            multiCastHistory.put("MUTLICAST_DEPLOYMENT_SUCCESS", multiCastHistory.getInt("MUTLICAST_DEPLOYMENT_SUCCESS") + 1);
                            continue;
                        }
                        multiCastHistory.put("MULTICAST_START", multiCastHistory.getInt("MULTICAST_START") + 1);
                    }
                    // Writes two OSDMETrackDataCount rows under MODULE_ID 4. The start count is
                    // stored with STATUS MUTLICAST_DEPLOYMENT_START, which differs from the
                    // in-memory key MULTICAST_START.
                    DataObject writeObj = new WritableDataObject();
                    dataCountRow = new Row("OSDMETrackDataCount");
                    dataCountRow.set("MODULE_ID", 4);
                    dataCountRow.set("STATUS", "MUTLICAST_DEPLOYMENT_SUCCESS");
                    dataCountRow.set("COUNT", multiCastHistory.get("MUTLICAST_DEPLOYMENT_SUCCESS"));
                    writeObj.addRow(dataCountRow);
                    dataCountRow = new Row("OSDMETrackDataCount");
                    dataCountRow.set("MODULE_ID", 4);
                    dataCountRow.set("STATUS", "MUTLICAST_DEPLOYMENT_START");
                    dataCountRow.set("COUNT", multiCastHistory.get("MULTICAST_START"));
                    writeObj.addRow(dataCountRow);
                    SyMUtil.getPersistence().add(writeObj);
                }
                OSDUtil.getInstance().updateOSDParameter("MULTICAST_DATA_FETCHED", "true");
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "exception in fetching Past multi cast data", e);
        }
    }

    /**
     * Returns the IMAGE_ID of the deployment template for every task with COMMITTED 0 and
     * BROADCAST 2 that has a status row passing the running test. The list is empty when nothing
     * matches or when the query fails.
     */
    public List getImageListForMulticastRunningTasks() {
        List multicastRunningImageList = new ArrayList();
        try {
            SelectQuery taskQuery = new SelectQueryImpl(new Table("OSDDeploymentTaskInfo"));
            taskQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDDeploymentTaskStatus", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            taskQuery.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings", new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.INNER_JOIN));
            taskQuery.addJoin(new Join("OSDDeploymentTaskInfo", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            Criteria correctTask = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(0), QueryConstants.EQUAL);
            Criteria taskRunCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Long.valueOf(System.currentTimeMillis()), QueryConstants.GREATER_THAN);
            taskRunCriteria = taskRunCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), Integer.valueOf(-2), QueryConstants.EQUAL);
            correctTask = correctTask.and(taskRunCriteria).and(new Criteria(Column.getColumn("OSDTaskSettings", "BROADCAST"), 2, QueryConstants.EQUAL));
            taskQuery.setCriteria(correctTask);
            taskQuery.addSelectColumn(new Column(null, "*"));
            DataObject resultDO = SyMUtil.getPersistence().get(taskQuery);
            if (!resultDO.isEmpty()) {
                // Values are read from the DeploymentTemplate rows of the result, one entry per
                // row in that table.
                multicastRunningImageList = DBUtil.getColumnValuesAsList(resultDO.getRows("DeploymentTemplate"), "IMAGE_ID");
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getImageListForMulticastRunningTasks...", ex);
        }
        return multicastRunningImageList;
    }

    /**
     * True while the run's INITIATION_WAIT_TIME, held in minutes and converted by multiplying by
     * 60 and 1000, has not elapsed since TASK_INITIATED_AT. For example, a run initiated at
     * 1,000,000 ms with a wait of 15 has a deadline of 1,000,000 + 900,000 = 1,900,000, and the
     * method stays true until the clock reaches it. Any exception while fetching or parsing gives
     * false.
     */
    public Boolean isZeroTouchTaskInProgressLessThanWaitTime(Long osdTaskStatusID) {
        Boolean isInProgress = false;
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), osdTaskStatusID, QueryConstants.EQUAL);
            DataObject dataObject = DeploymentUtil.getInstance().getZeroTouchInProgressTargetsForTask(taskCriteria);
            Long waitingTime = Long.parseLong(dataObject.getFirstValue("OSDTaskSettings", "INITIATION_WAIT_TIME").toString());
            Long taskInitiatedTime = Long.parseLong(dataObject.getFirstValue("OSDDeploymentTaskStatus", "TASK_INITIATED_AT").toString());
            if (System.currentTimeMillis() < taskInitiatedTime + waitingTime * 60L * 1000L) {
                isInProgress = true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isZeroTouchComponentInstallationInProgress...", ex);
        }
        return isInProgress;
    }
}
