/*
 * Serves the deployment-task API: it creates, commits, edits, deletes, starts, stops, pauses and
 * resumes tasks, manages their target machines, and reports task details and live status. Most
 * public methods catch APIException and rethrow it as a WebApplicationException carrying
 * APIResponse.errorResponse, while private helpers throw APIException and map data-access failures
 * to GENERIC0005. Task rows in OSDDeploymentTaskInfo move through a COMMITTED lifecycle.
 * addDeploymentTask inserts them at -1, modifyDeploymentTask commits them to 0,
 * deleteDeploymentTask marks them -2, and most lookups exclude -2. Zero-touch tasks (TARGET_TYPE
 * 2) take their own path through addOrModifyZeroTouchTask, which creates the uncommitted row and
 * then commits it through the private modifyDeploymentTask. Running state is read from
 * OSDDeploymentTaskStatus rows matched by DeploymentTaskUtil's running criteria.
 */
package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.csvreader.CsvReader;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;
import com.me.osd.common.api.v1.service.ResourceService;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.admin.OSDDeploymentActionTasks;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;

/**
 * Apart from the collaborator services set up in the constructor, no state is kept between calls;
 * each method builds its own criteria and DataObjects from its arguments.
 */
public class DeploymentTaskService {

    Logger osdLogger;
    OSDCommonService commonService;
    ComputerSettingsService computerSettingsService;
    DeploymentTemplateService templateService;
    OSDRemoteOfficeService remoteOfficeService;
    ResourceService resourceService;
    MediaService mediaService;

    /**
     * Each instance creates its own collaborator services rather than receiving them. Checks on
     * remote offices, templates, media, resources, MAC and IP values, and name trimming are
     * delegated to these objects.
     */
    public DeploymentTaskService() {
        osdLogger = Logger.getLogger("OSDLogger");
        commonService = new OSDCommonService();
        computerSettingsService = new ComputerSettingsService();
        templateService = new DeploymentTemplateService();
        remoteOfficeService = new OSDRemoteOfficeService();
        resourceService = new ResourceService();
        mediaService = new MediaService();
    }

    /**
     * Reports whether any committed task of the given kind exists, along with the global multicast
     * and WOL flags. "defaultTask" means not always active and TARGET_TYPE other than 2.
     * "liveTask" means ALWAYS_ACTIVE true, and "zeroTouchTask" means TARGET_TYPE 2. A null or
     * unrecognised kind leaves the criteria null, and it is passed to
     * getCommittedDeploymentTasksDO in that state.
     */
    public Map isDeploymentTaskCreated(String taskType) {
        Map taskMap = new HashMap();
        Boolean isTaskCreated = Boolean.FALSE;

        try {
            Criteria criteria = null;
            if (taskType != null) {
                switch (taskType) {
                    case "defaultTask":
                        criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.FALSE, QueryConstants.EQUAL);
                        criteria = criteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.NOT_EQUAL));
                        break;
                    case "liveTask":
                        criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.TRUE, QueryConstants.EQUAL);
                        break;
                    case "zeroTouchTask":
                        criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL);
                        break;
                    default:
                        break;
                }
            }
            DataObject activeDeploymentTasksDO = DeploymentTaskUtil.getInstance().getCommittedDeploymentTasksDO(criteria);
            if (activeDeploymentTasksDO != null && !activeDeploymentTasksDO.isEmpty()) {
                isTaskCreated = Boolean.TRUE;
                // isTaskRunning is put only when at least one task matched, so when no task exists
                // the key is missing rather than false. The running test applies
                // DeploymentTaskUtil's running criteria to the status rows loaded with the tasks.
                Row taskStatusRow = activeDeploymentTasksDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
                taskMap.put("isTaskRunning", taskStatusRow != null);
            }
            taskMap.put("isMulticastDeploymentEnabled", OSDUtil.getInstance().isMulticastEnabled());
            taskMap.put("isWOLEnabled", OSDUtil.getInstance().isWOLEnabled());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Deployed Task added status" , e);
        }

        taskMap.put("isTaskCreated", isTaskCreated);
        return taskMap;
    }

    /**
     * Produces the next default name through OSDCommonService. The zero-touch prefix and suffix
     * key are used only for "zeroTouchTask" (matched ignoring case); every other type, live tasks
     * included, gets the ordinary task prefix. taskType must be non-null because equalsIgnoreCase
     * is called on it.
     */
    public Map getNextDeploymentTaskName(String taskType) {
        Map taskNameMap = new HashMap();
        if (taskType.equalsIgnoreCase("zeroTouchTask")) {
            taskNameMap.put("defaultTaskName", commonService.getNextDefaultName("ZeroTouchDeployment", "zero-touch-task-suffix"));
        } else {
            taskNameMap.put("defaultTaskName", commonService.getNextDefaultName("DeploymentTask", "task-suffix"));
        }
        return taskNameMap;
    }

    /**
     * REST-facing wrapper: it rejects a null or empty name with GENERIC0003 naming "taskName",
     * trims the name, and converts any APIException into a WebApplicationException with the error
     * response. The emptiness test runs before trimming, so a name of only spaces is looked up as
     * the empty string.
     */
    public Map checkDeploymentTaskAvailability(String taskName) {
        try {
            if (taskName == null || taskName.isEmpty()) {
                throw new APIException("GENERIC0003",null, new String[]{"taskName"});
            }
            return isDeploymentTaskNameAvailable(taskName.trim());
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Decides availability among tasks that are not deleted (COMMITTED not -2). A committed match
     * (COMMITTED 0) makes the name unavailable. Failing that, an uncommitted match (COMMITTED -1,
     * the value addDeploymentTask writes) also makes it unavailable, sets
     * isNonCommittedTaskAvailable and returns that task's ID under "taskID". Example: if only an
     * uncommitted task named "Lab" with ID 7 exists, the result is unavailable, non-committed
     * true, taskID 7.
     */
    public Map isDeploymentTaskNameAvailable(String taskName) throws APIException {
        try {
            Map taskNameAvailabilityMap = new HashMap();
            Boolean isTaskNameAvailable = Boolean.TRUE;
            Boolean isNonCommittedTaskAvailable = Boolean.FALSE;
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL,false);
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
            DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTasksDO(taskCriteria);
            if (tasksDO != null && !tasksDO.isEmpty()) {
                // If already same name is there in the task
                Criteria committedCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL);
                Criteria notCommittedCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, QueryConstants.EQUAL);
                // The committed check runs first. So when a committed task and an uncommitted one
                // share the name, no taskID is returned and isNonCommittedTaskAvailable stays
                // false.
                if (tasksDO.getRow("OSDDeploymentTaskInfo", committedCriteria) != null) {
                    isTaskNameAvailable = Boolean.FALSE;
                } else if (tasksDO.getRow("OSDDeploymentTaskInfo", notCommittedCriteria) != null) {
                    isTaskNameAvailable = Boolean.FALSE;
                    isNonCommittedTaskAvailable = Boolean.TRUE;

                    Long nonCommittedTaskID = (Long)tasksDO.getValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID", notCommittedCriteria);
                    taskNameAvailabilityMap.put("taskID", nonCommittedTaskID);
                }
            }
            taskNameAvailabilityMap.put("isTaskNameAvailable", isTaskNameAvailable);
            taskNameAvailabilityMap.put("isNonCommittedTaskAvailable", isNonCommittedTaskAvailable);
            return taskNameAvailabilityMap;
        }
        catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while checking Task name availability..." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    /**
     * With no task ID, a new code is generated with the "defaultTask" kind and returned without
     * being stored anywhere. With an ID, the stored TASK_AUTH_CODE is read, and an unknown ID
     * surfaces as OSDTASK0001 in the error response.
     */
    public Map getAuthCodeForTask(Long taskID) {
        try {
            Map authCodeMap = new HashMap();
            authCodeMap.put("authCode",taskID==null?OSDDeploymentUtil.getInstance().generateAuthCode("defaultTask"):this.getAuthCode(taskID));
            return authCodeMap;
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }
    
    /**
     * Returns true when the code is already held by another task that is not deleted, so true
     * means the code is taken. The task being edited is excluded by its own ID, so keeping its
     * current code is not a clash. modifyDeploymentTask rejects the code with OSDTASK0014 when
     * this returns true.
     */
    public Boolean isAuthCodeAvailable(Long taskID, String authCode) {
        Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"), authCode, QueryConstants.EQUAL);
        taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.NOT_EQUAL));
        taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));

        DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTasksDO(taskCriteria);
        return tasksDO != null && !tasksDO.isEmpty();
    }

    /**
     * Checks the code against the current passcode policy. Length must be 4 or 6 and pattern 1 or
     * 2; any other policy combination rejects every code. Pattern 1 accepts digits only. Pattern 2
     * accepts any characters of the exact length as long as at least one letter and one digit
     * appear. Example with length 6 and pattern 2: "ab12cd" passes, "123456" fails for lacking a
     * letter, and "ab12c" fails on length. The policy map values are cast to int, so they must be
     * Integers.
     */
    public Boolean validateAuthCode(String authCode) throws Exception {
        Map getPasscodePolicyInfoMap = new OSDCommonService().getPasscodePolicyInfo();
        int passcodeLength = (int) getPasscodePolicyInfoMap.get("passcodeLength");
        int passcodePattern = (int) getPasscodePolicyInfoMap.get("passcodePattern");

        if ((passcodeLength == 4 || passcodeLength == 6) && (passcodePattern == 1 || passcodePattern == 2)) {
            if (passcodeLength == 4) {
                if (passcodePattern == 1) {
                    return authCode.matches("^[0-9]{4}$");
                } else if (passcodePattern == 2) {
                    return authCode.matches("^(?=.*[a-zA-Z])(?=.*\\d).{4}$");
                }
            } else if (passcodeLength == 6) {
                if (passcodePattern == 1) {
                    return authCode.matches("^[0-9]{6}$");
                } else if (passcodePattern == 2) {
                    return authCode.matches("^(?=.*[a-zA-Z])(?=.*\\d).{6}$");
                }
            }
        }
        return false;
    }

    /**
     * Looks the task up by ID alone, with no COMMITTED filter, and returns the first
     * TASK_AUTH_CODE as a string. An unknown ID raises OSDTASK0001, and a data-access failure is
     * logged and mapped to GENERIC0005.
     */
    private String getAuthCode(Long taskID) throws APIException {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTasksDO(taskCriteria);
            if (tasksDO == null || tasksDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            return tasksDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_AUTH_CODE").toString();
        }
        catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting AuthCode.." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    public Map getDeploymentTaskDetails(Long taskID) {
        try {
            return this.getTaskDetails(taskID);
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Builds the detail map for one task that is not deleted. Optional sections (targets,
     * settings, image, status) are added only when their tables are present in the loaded
     * DataObject. APIExceptions pass through unchanged; anything else is logged and becomes
     * GENERIC0005.
     */
    public Map getTaskDetails(Long taskID) throws APIException {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
            DataObject tasksDO;
            // The target type is read first because it selects the loader:
            // getCompleteZeroTouchTaskDO for type 2, getCompleteDeploymentTaskDO otherwise. This
            // lookup has no COMMITTED filter, so a deleted task is found here, then yields an
            // empty DataObject below and OSDTASK0001.
            int taskTargetType = getTaskTargetType(taskID);
            if (taskTargetType == 2) {
                tasksDO = DeploymentTaskUtil.getInstance().getCompleteZeroTouchTaskDO(taskCriteria);
            } else {
                tasksDO = DeploymentTaskUtil.getInstance().getCompleteDeploymentTaskDO(taskCriteria);
            }
            if (tasksDO == null || tasksDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            Map taskMap = new HashMap();
            taskMap.put("taskName", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_NAME"));
            taskMap.put("taskDescription", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "DESCRIPTION"));
            taskMap.put("templateID", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "TEMPLATE_ID"));
            taskMap.put("targetType", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "TARGET_TYPE"));
            // isScheduled comes from SCHEDULE_TYPE. modifyDeploymentTask writes it as 0 when no
            // schedule exists and as 1 or 2 when one is created, so any non-zero value reports
            // true.
            taskMap.put("isScheduled", Integer.parseInt(tasksDO.getFirstValue("OSDDeploymentTaskInfo", "SCHEDULE_TYPE").toString()) != 0);
            taskMap.put("isAlwaysActive", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"));
            taskMap.put("taskCreatedBy", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_CREATED_BY"));
            taskMap.put("authCode", tasksDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_AUTH_CODE"));

            if (tasksDO.containsTable("OSDTaskTargetMachines")) {
                taskMap.put("taskTargets", getTaskTargets(tasksDO));
            }

            if (tasksDO.containsTable("OSDTaskSettings")) {
                taskMap.put("taskSettings", getTaskSettings(tasksDO));
            }

            if (tasksDO.containsTable("DeploymentTemplate")) {
                taskMap.put("imageID", tasksDO.getFirstValue("DeploymentTemplate", "IMAGE_ID"));
            }

            Long taskStatusID = null;
            if (tasksDO.containsTable("OSDDeploymentTaskStatus")) {
                // Sorting descending by TASK_INITIATED_AT makes getFirstValue return the most
                // recent execution. Status, remarks and taskStatusID therefore describe the latest
                // run.
                SortColumn sortByTaskStatusIdColumn = new SortColumn("OSDDeploymentTaskStatus", "TASK_INITIATED_AT", false);
                tasksDO.sortRows("OSDDeploymentTaskStatus", new SortColumn[] { sortByTaskStatusIdColumn });
                taskStatusID = Long.parseLong(tasksDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS_ID").toString());
                taskMap.put("status", tasksDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_STATUS"));
                taskMap.put("remarks", tasksDO.getFirstValue("OSDDeploymentTaskStatus", "TASK_REMARKS"));
            } else if (Boolean.parseBoolean(tasksDO.getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE").toString())) {
                taskMap.put("remarks", I18N.getMsg("osd.task.target.TASK_RUNNING"));
                taskMap.put("status", 2);
            } else {
                taskMap.put("status", 0);
                taskMap.put("remarks",I18N.getMsg("osd.task.target.TASK_NOT_STARTED"));
            }

            // taskStatusID stays null when the task has no status rows, and is passed to
            // getDeploymentIdsForTask in that state.
            List<Long> deploymentIDsList = OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
            // Zero-touch tasks get extra keys: the mapped media, the remote office ID and name,
            // and the distinct resource IDs targeted. They also get per-phase counts for component
            // installation, media booting and deployment, the number of deployments in the latest
            // run, and the media's replication status in that office.
            if (taskTargetType == 2) {
                Long mediaId = DeploymentTaskUtil.getInstance().getMappedMediaID(taskID);
                long remoteOfficeId = Long.valueOf(tasksDO.getFirstValue("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID").toString());
                // Passing the resource IDs through a HashSet removes duplicates, so a resource
                // that appears in several target rows is listed once. The resulting list order is
                // not tied to the row order.
                List taskTargets = new ArrayList(new HashSet(DBUtil.getColumnValuesAsList(tasksDO.getRows("ZeroTouchDeploymentTargets"), "OSD_RESOURCE_ID")));
                if (tasksDO.containsTable("ZeroTouchDeploymentTargets")) {
                    taskMap.put("taskTargets", taskTargets);
                }
                taskMap.put("ComponentInstallation", DeploymentTaskUtil.getInstance().getZeroTouchComponentInstallationCountDetails(deploymentIDsList));
                taskMap.put("MediaBooting", DeploymentTaskUtil.getInstance().getZeroTouchMediaBootingCountDetails(deploymentIDsList));
                taskMap.put("Deployment", DeploymentTaskUtil.getInstance().getZeroTouchDeploymentCountDetails(deploymentIDsList));
                taskMap.put("mediaId", mediaId);
                taskMap.put("roName", tasksDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
                taskMap.put("remoteOfficeId", remoteOfficeId);
                taskMap.put("TaskTargetCount", deploymentIDsList.size());

                // The media status is looked up for this office and media pair. When no row
                // exists, the entry gets mediaStatus -1 and the NOT_AVAILABLE_IN_DS remark
                // instead.
                Criteria dsZeroTouchMediaCriteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
                DataObject dsZeroTouchMediaDO = OSDRemoteOfficeUtil.getInstance().getZeroTouchMediaToBranchOfficeStatusDO(dsZeroTouchMediaCriteria);
                Map dsMediaDetailsMap = new HashMap();
                if (!dsZeroTouchMediaDO.isEmpty()) {
                    dsMediaDetailsMap.put("mediaStatus", dsZeroTouchMediaDO.getFirstValue("ZeroTouchMediaToBranchOfficeStatus", "STATUS"));
                    dsMediaDetailsMap.put("mediaRemarks", dsZeroTouchMediaDO.getFirstValue("ZeroTouchMediaToBranchOfficeStatus", "REMARKS"));
                } else {
                    dsMediaDetailsMap.put("mediaStatus", -1);
                    dsMediaDetailsMap.put("mediaRemarks", I18N.getMsg("osd.media.NOT_AVAILABLE_IN_DS"));
                }
                taskMap.put("dsMediaDetails", dsMediaDetailsMap);
                taskMap.put("deploymentIDs", deploymentIDsList.toArray());
            }

            taskMap.put("deploymentIDs", deploymentIDsList.toArray());

            return taskMap;
        }
        catch(APIException e) {
            throw e;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting task details.." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    /**
     * Reads TARGET_TYPE straight from OSDDeploymentTaskInfo by ID, and an unknown ID raises
     * OSDTASK0001. The value is parsed from its string form, so it must be an integer.
     */
    private int getTaskTargetType(Long taskID) throws DataAccessException, APIException {
        Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
        DataObject taskDO = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskCriteria);
        if (taskDO.isEmpty()) {
            throw new APIException("OSDTASK0001");
        }
        return Integer.parseInt(taskDO.getFirstRow("OSDDeploymentTaskInfo").get("TARGET_TYPE").toString());
    }

    /**
     * Builds one map per OSDTaskTargetMachines row. The MAC address is resolved through OSDUtil
     * from the machine ID rather than read from the DataObject. IP address and subnet come from
     * the same machine's MACAddressToIPAddress row. addOrUpdateDeploymentTaskTarget writes that
     * row for every target it adds and stores "--" when no address was supplied, so either field
     * can read "--".
     */
    private List getTaskTargets(DataObject tasksDO) throws APIException {
        try {
            if (tasksDO == null || !tasksDO.containsTable("OSDTaskTargetMachines")) {
                throw new APIException("OSDTASK0001");
            }

            List targetList = new ArrayList();
            Iterator targetIte = tasksDO.getRows("OSDTaskTargetMachines");
            Row targetRow;
            while(targetIte.hasNext()) {
                targetRow = (Row) targetIte.next();
                Row ipRow = tasksDO.getRow("MACAddressToIPAddress", new Criteria(Column.getColumn("MACAddressToIPAddress", "MACHINE_ID"), targetRow.get("MACHINE_ID"), QueryConstants.EQUAL));
                Long machineId = Long.parseLong(targetRow.get("MACHINE_ID").toString());
                String macaddress = OSDUtil.getInstance().getMACAddressFromMachineId(machineId);
                Map targetMap = new HashMap();
                targetMap.put("macAddress", macaddress);
                targetMap.put("targetDescription", targetRow.get("DESCRIPTION"));
                targetMap.put("targetMachineID", targetRow.get("TARGET_MACHINE_ID"));
                targetMap.put("ipAddress", ipRow.get("IP_ADDRESS"));
                targetMap.put("subnetMask", ipRow.get("SUBNET_MASK"));
                targetList.add(targetMap);
            }

            return targetList;
        }
        catch(APIException e) {
            throw e;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting targets for task.." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    /**
     * Exposes BROADCAST, BANDWIDTH and INITIATION_WAIT_TIME under API names. Schedule details are
     * added only when the task has an OSDTaskSchedulerMapping row. The table check repeats the
     * caller's, so a direct call with a DataObject lacking settings raises OSDTASK0001.
     */
    protected Map getTaskSettings(DataObject tasksDO) throws APIException {
        try {
            if (tasksDO == null || !tasksDO.containsTable("OSDTaskSettings")) {
                throw new APIException("OSDTASK0001");
            }

            Map taskSettingsMap = new HashMap();
            taskSettingsMap.put("broadcastType", tasksDO.getFirstValue("OSDTaskSettings", "BROADCAST"));
            taskSettingsMap.put("bandwidth", tasksDO.getFirstValue("OSDTaskSettings", "BANDWIDTH"));
            taskSettingsMap.put("waitTime", tasksDO.getFirstValue("OSDTaskSettings", "INITIATION_WAIT_TIME"));
            if (tasksDO.containsTable("OSDTaskSchedulerMapping")) {
                taskSettingsMap.put("scheduleDetails", getScheduleDetails(tasksDO));
            }

            return taskSettingsMap;
        }
        catch(APIException e) {
            throw e;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting settings for task.." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    /**
     * Turns the mapped SCHEDULED_TASK_ID into a schedule name through the scheduler API and
     * expands that schedule with getSchedulerInfo. It then adds the name and the next execution
     * time the scheduler reports.
     */
    private Map getScheduleDetails(DataObject tasksDO) throws APIException {
        try {
            if (tasksDO == null || !tasksDO.containsTable("OSDTaskSchedulerMapping")) {
                throw new APIException("OSDTASK0001");
            }
            Long scheduledTaskID = Long.valueOf(tasksDO.getFirstValue("OSDTaskSchedulerMapping","SCHEDULED_TASK_ID").toString());

            String scheduleName = ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(scheduledTaskID);
            Map taskScheduleMap = this.getSchedulerInfo(scheduleName);
            taskScheduleMap.put("scheduleName", scheduleName);
            taskScheduleMap.put("nextExecutionTime", ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(scheduledTaskID));
            return taskScheduleMap;
        }
        catch(APIException e) {
            throw e;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting schedule details for task.." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    /**
     * Flattens the scheduler's JSON description into a map. An empty JSON object means nothing is
     * configured and yields only a "status" message. Otherwise common fields are copied with "-"
     * as the default for absent strings, followed by the fields of the daily, weekly or monthly
     * variant. Comma-separated lists are split into arrays, so daysOfWeek "1,3,5" becomes
     * ["1","3","5"]. Fields read with get rather than opt must be present, because JSONObject.get
     * throws when a key is missing.
     */
    private Map getSchedulerInfo(String scheduleName) throws Exception {
        Map schedulerInfoMap = new HashMap();
        Boolean isSchedulerDisabled = ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(scheduleName);
        JSONObject schedulerObj = ApiFactoryProvider.getSchedulerAPI().getScheduleJsonValues(scheduleName, false, true, isSchedulerDisabled, true, System.currentTimeMillis());
        if (schedulerObj.length() == 0) {
            schedulerInfoMap.put("status", "Schedule has not been configured.");
        } else {
            /* Schedule related details */
            schedulerInfoMap.put("isOnceScheduleReq",Boolean.toString((boolean)schedulerObj.get("isOnceScheduleReq")));
            schedulerInfoMap.put("nextRunTime",schedulerObj.optString("nextRunTime","-"));
            schedulerInfoMap.put("scheduleType",schedulerObj.optString("scheduleType","-"));
            schedulerInfoMap.put("removeScheduleReq",Boolean.toString((boolean)schedulerObj.get("removeScheduleReq")));
            schedulerInfoMap.put("startTime",schedulerObj.optString("startTimeText","-"));
            schedulerInfoMap.put("schedulerDisabled", Boolean.toString(schedulerObj.optBoolean("schedulerDisabled",isSchedulerDisabled)));
            schedulerInfoMap.put("taskTimeZone",schedulerObj.optString("taskTimeZone","-"));

            // scheduleType was copied with a "-" default. An absent type therefore matches none of
            // the variants, and only the common fields are returned.
            String scheduleType = schedulerInfoMap.get("scheduleType").toString();
            if ("daily".equalsIgnoreCase(scheduleType)) {
                /* Daily schedule related details */
                schedulerInfoMap.put("dailyIntervalType", schedulerObj.get("dailyIntervalType"));
                schedulerInfoMap.put("dailyTime", schedulerObj.get("dailyTime"));
            } else if("weekly".equalsIgnoreCase(scheduleType)) {
                /* Weekly schedule related details */
                schedulerInfoMap.put("weeklyTime", schedulerObj.get("weeklyTime"));

                String daysOfWeek = schedulerObj.get("daysOfWeek").toString();
                String[] weekDays = daysOfWeek.split(",");
                schedulerInfoMap.put("daysOfWeek", weekDays);
            } else if("monthly".equalsIgnoreCase(scheduleType)) {
                // Monthly schedule related details
                schedulerInfoMap.put("monthlyPerform", schedulerObj.get("monthlyPerform"));

                String monthsList = schedulerObj.get("monthsList").toString();
                String[] monthListArray = monthsList.split(",");
                schedulerInfoMap.put("monthsList", monthListArray);
                schedulerInfoMap.put("monthlyTime", schedulerObj.get("monthlyTime"));

                // A monthly schedule runs either on given week numbers and a weekday
                // (monthlyPerform "weekday") or on a day of the month. Only the fields of the
                // chosen form are read.
                if ("weekday".equalsIgnoreCase(schedulerObj.get("monthlyPerform").toString())) {
                    String monthlyWeekNum = schedulerObj.get("monthlyWeekNum").toString();
                    String[] monthlyWeekNumArray = monthlyWeekNum.split(",");
                    schedulerInfoMap.put("monthlyWeekNum", monthlyWeekNumArray);
                    schedulerInfoMap.put("monthlyWeekDay", schedulerObj.get("monthlyWeekDay"));
                } else {
                    schedulerInfoMap.put("monthlyDay", schedulerObj.get("monthlyDay"));
                }
            }
        }

        return schedulerInfoMap;
    }

    /**
     * Lists each value in OSDConstants.AVAILABLE_BROADCAST_TYPES with a localized label. 1 is
     * labelled unicast, 2 multicast, and any other value gets an empty label. Any failure is
     * logged and rethrown as a WebApplicationException without an error body.
     */
    public List<Map> getAvailableBroadcastTypes() {
        try {
            List<Map> broadcastTypesList = new ArrayList<>();
            for (Integer availableBroadcastType : OSDConstants.AVAILABLE_BROADCAST_TYPES) {
                Map broadcastTypeMap = new HashMap();
                String broadcastTypeLabel = "";
                switch (availableBroadcastType) {
                    case 1:
                        broadcastTypeLabel = I18N.getMsg("osd.task.deployment.ENABLE_UNICAST");
                        break;
                    case 2:
                        broadcastTypeLabel = I18N.getMsg("osd.task.deployment.ENABLE_MULTICAST");
                        break;
                    default:
                        break;
                }
                broadcastTypeMap.put("broadcastType", availableBroadcastType);
                broadcastTypeMap.put("broadcastTypeLabel", broadcastTypeLabel);
                broadcastTypesList.add(broadcastTypeMap);
            }
            return broadcastTypesList;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available broadcast types..." , e);
            throw new WebApplicationException();
        }
    }

    /**
     * Reports live progress of one task. isTaskRunning comes from OSDTaskConfigUtil and is in
     * every successful response. Pause state, remaining wait time and deployment counts are added
     * only for tasks that are not zero-touch and have a running status row. An unknown task yields
     * OSDTASK0001 in the response; other failures are logged and produce a bare
     * WebApplicationException.
     */
    public Map getDeploymentTaskStatusDetails(Long taskID) {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            DataObject deploymentTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskCriteria);
            if (deploymentTaskStatusDO == null || deploymentTaskStatusDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            Map taskStatusMap = new HashMap();
            Row taskStatusRow = deploymentTaskStatusDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
            Boolean isTaskRunning = OSDTaskConfigUtil.getInstance().isTaskRunning(taskID);

            Boolean isLiveTask = Boolean.parseBoolean(deploymentTaskStatusDO.getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE").toString());
            Boolean isZeroTouchTask = Integer.valueOf(deploymentTaskStatusDO.getFirstValue("OSDDeploymentTaskInfo", "TARGET_TYPE").toString()).equals(2);
            if (!isZeroTouchTask && taskStatusRow != null) {
                Long taskStatusID = Long.parseLong(taskStatusRow.get("TASK_STATUS_ID").toString());
                Long taskCompletionTime = Long.parseLong(taskStatusRow.get("TASK_COMPLETED_AT").toString());
                // A TASK_COMPLETED_AT of -2 is the marker pauseResumeTask writes on pause. While
                // paused, the remaining time is the TIME_LEFT saved in TaskTimeoutPause, or 0 if
                // no such row exists. Otherwise it is the stored completion time minus the current
                // time.
                Boolean isTaskPaused = taskCompletionTime == -2;
                Row pauseRow = deploymentTaskStatusDO.getRow("TaskTimeoutPause", new Criteria(Column.getColumn("TaskTimeoutPause", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
                Long remainingTime;
                if (isTaskPaused) {
                    remainingTime = pauseRow != null ? Long.parseLong(pauseRow.get("TIME_LEFT").toString()) : 0L;
                } else {
                    remainingTime = taskCompletionTime - System.currentTimeMillis();
                }

                taskStatusMap.put("isTaskPaused", isTaskPaused);
                // Formats milliseconds as hh:mm:ss by subtracting the whole hours from the total
                // minutes and the whole minutes from the total seconds. Example: 3,725,000 ms
                // gives 1 hour, 62 − 60 = 2 minutes and 3725 − 3720 = 5 seconds, printed
                // "01:02:05". Hours are not wrapped, so 90,000,000 ms prints "25:00:00".
                String remainingTimeStr = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remainingTime),
                    TimeUnit.MILLISECONDS.toMinutes(remainingTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)),
                    TimeUnit.MILLISECONDS.toSeconds(remainingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));
                taskStatusMap.put("waitTime", remainingTimeStr);
                taskStatusMap.put("taskDeployments", getTaskDeployments(taskStatusID, isLiveTask));
            }
            taskStatusMap.put("isTaskRunning", isTaskRunning);

            return taskStatusMap;
        }
        catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while getting task status details" , e);
            throw new WebApplicationException();
        }
    }

    /**
     * Counts the deployments of one task execution by status into five buckets. A deployment
     * counts as still running when OSDCurrentDeploymentTargets rows came back with the DataObject.
     * Status codes not listed in the switch are counted nowhere. The count map is keyed by
     * localized labels, and for live tasks the not-started and missed-schedule buckets are left
     * out. With no deployments, the flag is false and the count map is empty.
     */
    private Map getTaskDeployments(Long taskStatusID, Boolean isLiveTask) throws APIException {
        try {
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL);
            DataObject taskDeploymentDO = DeploymentTaskUtil.getInstance().getTaskDeploymentDO(taskStatusCriteria);
            Map taskDeploymentsMap = new HashMap();
            Map taskDeploymentsCountMap = new HashMap();
            Boolean isAnyDeploymentRunning = Boolean.FALSE;
            if (taskDeploymentDO != null && !taskDeploymentDO.isEmpty()) {
                isAnyDeploymentRunning = taskDeploymentDO.containsTable("OSDCurrentDeploymentTargets");
                Iterator deploymentIte = taskDeploymentDO.getRows("DeploymentDetails");
                int success = 0, failed = 0, inProgress = 0, yetToStart = 0, connectionFailed = 0;
                Row deploymentRow;
                while(deploymentIte.hasNext()) {
                    deploymentRow = (Row) deploymentIte.next();
                    switch (Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString())) {
                        // -3 is reported under the missed-schedule label, not as a failure.
                        case -3:
                            connectionFailed++;
                            break;
                        case -2:
                        case -1:
                        case 2:
                        case 4:
                        case 5:
                        case 6:
                        case 11:
                        case 12:
                        case 14:
                        case 18:
                        case 20:
                        case 21:
                            inProgress++;
                            break;
                        case 0:
                        case 13:
                        case 15:
                        case 17:
                            failed++;
                            break;
                        case 1:
                        case 7:
                            success++;
                            break;
                        case 3:
                        case 16:
                            yetToStart++;
                            break;
                    }
                }
                if (!isLiveTask) {
                    taskDeploymentsCountMap.put(I18N.getMsg("osd.common.NOT_STARTED"), yetToStart);
                    taskDeploymentsCountMap.put(I18N.getMsg("osd.common.MISSEDSCHEDULE"), connectionFailed);
                }
                taskDeploymentsCountMap.put(I18N.getMsg("osd.common.IN_PROGRESS"), inProgress);
                taskDeploymentsCountMap.put(I18N.getMsg("osd.audit.deployment.FAILED"), failed);
                taskDeploymentsCountMap.put(I18N.getMsg("osd.common.SUCCESS"), success);
            }
            taskDeploymentsMap.put("isTaskDeploymentRunning", isAnyDeploymentRunning);
            taskDeploymentsMap.put("taskDeploymentsCount", taskDeploymentsCountMap);
            return taskDeploymentsMap;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting targets for task.." , e);
            throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
        }
    }

    /**
     * Starts a committed task immediately by handing it to the scheduler. First it refuses with
     * OSDTASK0003 when the "osdPool" thread pool is full and confirms the task exists. For tasks
     * that are not zero-touch it then stops the latest execution's deployments, failing with
     * OSDTASK0005 if that stop does not succeed. Only after that is the committed task reloaded
     * and rejected with OSDTASK0002 if a status row still matches the running criteria.
     */
    public Map startTask(Long taskID, User user) {
        try {
            if(OSDApiFactoryProvider.getOSDUtilAPI().isThreadPoolLimitReached("osdPool")) {
                throw new APIException("OSDTASK0003");
            }
            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(taskID);
            if (taskInfoDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            Boolean isZeroTouchTask = Integer.parseInt(taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TARGET_TYPE").toString()) == 2;
            Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskID);
            // The result of getDeploymentIdsForTask is cast to ArrayList, so that method must
            // return an ArrayList here.
            ArrayList<Long> deploymentIds = (ArrayList<Long>) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusId);
            if (!isZeroTouchTask) {
                if (!OSDTaskProcessUtil.getInstance().stopDeploymentTask(taskID, deploymentIds, true)) {
                    throw new APIException("OSDTASK0005");
                }
            }
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL));
            DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTaskSchedulerDO(taskCriteria);
            if (tasksDO == null || tasksDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            Row taskStatusRow = tasksDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
            if (taskStatusRow != null) {
                throw new APIException("OSDTASK0002");
            }

            Map taskMap = new HashMap();
            HashMap taskScheduleMap = new HashMap();
            // schedulerTime records the moment of this manual start. For a scheduled task, the
            // scheduler's own task ID and schedule name go into the map and its next execution
            // time is captured. An unscheduled task is identified by its task name, and
            // nextExecutionTime stays an empty string.
            taskScheduleMap.put("schedulerTime",System.currentTimeMillis());
            String nextExecutionTime = new String();
            String taskName = tasksDO.getFirstValue("OSDDeploymentTaskInfo","TASK_NAME").toString();
            if(tasksDO.containsTable("OSDTaskSchedulerMapping")){
                Long scheduleTaskID = Long.valueOf(tasksDO.getFirstValue("OSDTaskSchedulerMapping","SCHEDULED_TASK_ID").toString());
                nextExecutionTime = ApiFactoryProvider.getSchedulerAPI().getNextExecutionTimeForTask(scheduleTaskID).toString();
                taskScheduleMap.put("taskName", ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(scheduleTaskID));
                taskScheduleMap.put("taskID", scheduleTaskID);
            }
            else{
                taskScheduleMap.put("taskName", taskName);
            }
            Properties userProps = new Properties();
            userProps.put("taskID",taskID);
            userProps.put("taskInitiatedUser",user.getName());
            // The OSDDeploymentTask job is queued on osdPool with the task ID and the initiating
            // user's name as properties. The method returns isTaskStarted true without waiting for
            // the deployment to run. The started event is logged afterwards, and a logging failure
            // does not change the result.
            ApiFactoryProvider.getSchedulerAPI().executeAsynchronously("com.me.osd.server.scheduler.OSDDeploymentTask",taskScheduleMap,userProps,"osdPool");
            ApiFactoryProvider.getSchedulerAPI().addOrUpdateScheduleSpecificInput(taskID,"schedulerTime",nextExecutionTime);
            taskMap.put("isTaskStarted", Boolean.TRUE);
            logDeploymentTaskStartedEvent(taskName, user);
            return taskMap;
        }
        catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while starting Task.." , e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stops the current execution of a committed task. The status DataObject is filtered to
     * CURRENT_EXECUTION rows. Running is judged by kind: zero-touch tasks ask OSDTaskConfigUtil,
     * while others count as running if any current status row was found. A task that is not
     * running yields OSDTASK0004. The method then may stop media replication, settles the
     * deployments, and marks the status row stopped (TASK_STATUS 4) with completion and update
     * times set to now.
     */
    public Map stopTask(Long taskID) {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL));
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "CURRENT_EXECUTION"), Boolean.TRUE, QueryConstants.EQUAL));

            DataObject deploymentTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskCriteria);
            if (deploymentTaskStatusDO == null || deploymentTaskStatusDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            Row taskInfoRow = deploymentTaskStatusDO.getFirstRow("OSDDeploymentTaskInfo");
            Row taskStatusRow = deploymentTaskStatusDO.getFirstRow("OSDDeploymentTaskStatus");

            // TARGET_TYPE is compared as a Long against 2, the zero-touch type that
            // getTaskTargetType assigns.
            Boolean isZeroTouchTask = Long.valueOf(taskInfoRow.get("TARGET_TYPE").toString()).equals(Long.valueOf(String.valueOf(2)));
            boolean isTaskRunning = isZeroTouchTask ? OSDTaskConfigUtil.getInstance().isTaskRunning(taskID) : taskStatusRow != null;
            if (!isTaskRunning) {
                throw new APIException("OSDTASK0004");
            }

            /* Media Replication stop job - start */
            boolean currentlyMappedTask = false;
            // Replication handling applies only when the task has both a media relation and a
            // remote-office relation. It gathers every zero-touch task using the same media in the
            // same office. Replication is stopped only if none of those other tasks is running, so
            // shared media keeps replicating while another task still runs.
            if (deploymentTaskStatusDO.containsTable("TaskToPEMediaRel") && deploymentTaskStatusDO.containsTable("OSDTaskToRemoteOfficeRel")) {
                Long mediaID = Long.parseLong(deploymentTaskStatusDO.getFirstValue("TaskToPEMediaRel", "PE_MEDIA_ID").toString());
                Long remoteOfficeID = Long.parseLong(deploymentTaskStatusDO.getFirstValue("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID").toString());

                Criteria criteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL)
                        .and(new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL))
                        .and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL));

                DataObject deploymentTaskDO = DeploymentTaskUtil.getInstance().checkReplicationMediaTaskRunning(criteria);
                if (deploymentTaskDO != null && !deploymentTaskDO.isEmpty()) {

                    Iterator<Row> sharePathDoRows = deploymentTaskDO.getRows("OSDDeploymentTaskInfo");
                    Long mediaIdToStopReplication = -1L;
                    Long branchIdOfficeToStopReplication = -1L;
                    Long replicationTaskId = -1L;
                    while (sharePathDoRows.hasNext()) {
                        Row replicationRow = sharePathDoRows.next();

                        Row mediaRow = deploymentTaskDO.getRow("TaskToPEMediaRel", new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), replicationRow.get("DEPLOYMENT_TASK_ID"), QueryConstants.EQUAL));
                        Row branchOfficeRow = deploymentTaskDO.getRow("OSDTaskToRemoteOfficeRel", new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), replicationRow.get("DEPLOYMENT_TASK_ID"), QueryConstants.EQUAL));
                        replicationTaskId = Long.valueOf(replicationRow.get("DEPLOYMENT_TASK_ID").toString());
                        mediaIdToStopReplication = Long.valueOf(mediaRow.get("PE_MEDIA_ID").toString());
                        branchIdOfficeToStopReplication = Long.parseLong(branchOfficeRow.get("BRANCH_OFFICE_ID").toString());
                        
                        // The loop skips the task being stopped and only breaks when another task
                        // is running. The values from the last visited row remain in the
                        // variables; every row shares this media and office.
                        if (taskID.equals(replicationTaskId)) {
                            continue;
                        }

                        Criteria criteriaCheck = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), replicationTaskId, QueryConstants.EQUAL);
                        criteriaCheck = criteriaCheck.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL));
                        DataObject deploymentCheckTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(criteriaCheck);
                        if (deploymentCheckTaskStatusDO != null && !deploymentCheckTaskStatusDO.isEmpty()) {
                            Row taskStatusCheckRow = deploymentCheckTaskStatusDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
                            if (taskStatusCheckRow != null) {
                                currentlyMappedTask = true;
                                break;
                            }
                        }
                    }

                    if (!currentlyMappedTask) {
                        DataObject replicationDO = OSDPEMediaUtil.getInstance().getAllMediaReplicationDO(mediaIdToStopReplication, branchIdOfficeToStopReplication);
                        if (replicationDO != null && !replicationDO.isEmpty()) {
                            Long replicationId = Long.parseLong(replicationDO.getFirstValue("MediaReplicationDetails", "REPLICATION_ID").toString());
                            Long replicationStatus = Long.parseLong(replicationDO.getFirstValue("MediaReplicationDetails", "REPLICATION_STATUS").toString());
                            // Replication is changed only when its latest REPLICATION_STATUS is -1
                            // or 2. The media details are then updated with status 3, and a
                            // replication JSON is regenerated for the office.
                            if (replicationStatus == -1 || replicationStatus == 2) {
                                OSDPEMediaUtil.getInstance().updateLatestMediaModifiedDetails(mediaIdToStopReplication, replicationId, branchIdOfficeToStopReplication, true, 3);
                                OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(branchIdOfficeToStopReplication, mediaIdToStopReplication, replicationId, true, 2, -1L);
                            }
                        }
                    }
                }
            }

            /* Media Replication stop job - end */

            Map taskMap = new HashMap();
            long statusID = Long.parseLong(taskStatusRow.get("TASK_STATUS_ID").toString());
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), statusID, QueryConstants.EQUAL);
            DataObject taskDeploymentDO = DeploymentTaskUtil.getInstance().getTaskDeploymentDO(taskStatusCriteria);
            if (taskDeploymentDO != null && !taskDeploymentDO.isEmpty()) {
                Boolean isAnyDeploymentRunning = taskDeploymentDO.containsTable("OSDCurrentDeploymentTargets");
                // With deployments still running, only zero-touch tasks may stop: a stop request
                // is sent for every deployment row. Other task kinds fail with OSDTASK0005 before
                // the status row is touched. When none is running, DEPLOYMENT_STATUS 5 and the
                // current time are written to the DeploymentDetails rows in one update.
                if (isAnyDeploymentRunning) {
                    int targetType = Integer.parseInt(taskInfoRow.get("TARGET_TYPE").toString());
                    if (targetType == 2) {
                        Iterator<Row> deploymentIterator = taskDeploymentDO.getRows("DeploymentDetails");
                        while (deploymentIterator.hasNext()) {
                            Row row = deploymentIterator.next();
                            long deploymentID = Long.parseLong(row.get("DEPLOYMENT_ID").toString());
                            OSDDeploymentUtil.getInstance().stopDeploymentReq(deploymentID);
                        }
                    } else {
                        throw new APIException("OSDTASK0005");
                    }
                } else {
                    taskDeploymentDO.set("DeploymentDetails", "DEPLOYMENT_STATUS", 5);
                    taskDeploymentDO.set("DeploymentDetails", "COMPLETED_TIME", System.currentTimeMillis());
                    SyMUtil.getPersistence().update(taskDeploymentDO);
                }
            }

            // The status row is changed in memory and saved through the whole DataObject.
            // addUpdatePausedTimeOutValues is then called with time 0 and operation 2, the same
            // operation code resumeTask passes.
            taskStatusRow.set("TASK_REMARKS", I18N.getMsg("osd.task.STOPPED"));
            taskStatusRow.set("TASK_STATUS", 4);
            taskStatusRow.set("TASK_COMPLETED_AT", System.currentTimeMillis());
            taskStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            deploymentTaskStatusDO.updateRow(taskStatusRow);
            SyMUtil.getPersistence().update(deploymentTaskStatusDO);
            OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(taskID,0L,2);
            taskMap.put("isTaskStopped", Boolean.TRUE);
            return taskMap;
        }
        catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while stopping Task.." , e);
            throw new WebApplicationException();
        }
    }

    /**
     * Ends the waiting period of a running committed task without stopping it. The running status
     * row keeps TASK_STATUS 2 with the running remark, and TASK_COMPLETED_AT is set to now.
     * getDeploymentTaskStatusDetails derives the remaining wait as TASK_COMPLETED_AT minus the
     * current time, so the countdown then reads about 00:00:00. Unknown tasks give OSDTASK0001,
     * and tasks that are not running give OSDTASK0004.
     */
    public Map endTimerForMultiCast(Long taskID) {
        try {
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
            taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL));

            DataObject deploymentTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskCriteria);
            if (deploymentTaskStatusDO == null || deploymentTaskStatusDO.isEmpty()) {
                throw new APIException("OSDTASK0001");
            }

            Row taskStatusRow = deploymentTaskStatusDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
            boolean isTaskRunning = taskStatusRow != null;
            if (!isTaskRunning) {
                throw new APIException("OSDTASK0004");
            }

            Map taskMap = new HashMap();
            taskStatusRow.set("TASK_REMARKS", I18N.getMsg("osd.task.target.TASK_RUNNING"));
            taskStatusRow.set("TASK_STATUS", 2);
            taskStatusRow.set("TASK_COMPLETED_AT", System.currentTimeMillis());
            taskStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            deploymentTaskStatusDO.updateRow(taskStatusRow);
            SyMUtil.getPersistence().update(deploymentTaskStatusDO);
            OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(taskID,0L,2);
            taskMap.put("isTimerEnded", Boolean.TRUE);
            return taskMap;
        }
        catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while ending task timer.." , e);
            throw new WebApplicationException();
        }
    }

	/**
	 * Shared by pauseTask (operationType 1) and resumeTask (operationType 2). Pausing needs a
	 * running status row and writes TASK_COMPLETED_AT -2. Resuming needs a row already holding -2
	 * and sets the completion time to now plus timeLeft, so a timeLeft of 600,000 ms resumes with
	 * ten minutes left. After saving, the pause bookkeeping is updated with the same timeLeft and
	 * operation code. A null timeLeft fails first with GENERIC0003, even for a pause.
	 */
	private Boolean pauseResumeTask(Long taskID, int operationType, Long timeLeft) throws APIException {
    	try {
    		if (timeLeft == null) {
    			throw new APIException("GENERIC0003", "timeLeft", new String[]{});
    		}
    		
    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
    		taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL));
    		
    		DataObject deploymentTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskCriteria);
    		if (deploymentTaskStatusDO == null || deploymentTaskStatusDO.isEmpty()) {
    			throw new APIException("OSDTASK0001");
    		}
    		
    		Row taskStatusRow = null;
    		if (operationType == 1) {
    			taskStatusRow = deploymentTaskStatusDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
    			if (taskStatusRow == null) {
    				throw new APIException("OSDTASK0004");
    			}

    			// -2 is the paused marker that both getDeploymentTaskStatusDetails and the resume
    			// branch below look for, so all three must use the same value.
    			taskStatusRow.set("TASK_COMPLETED_AT", -2);
    		}
    		else if (operationType == 2) {
    			taskStatusRow = deploymentTaskStatusDO.getRow("OSDDeploymentTaskStatus", new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, QueryConstants.EQUAL));
    			if(taskStatusRow == null) {
    				throw new APIException("OSDTASK0006");
    			}

				taskStatusRow.set("TASK_COMPLETED_AT", System.currentTimeMillis() + timeLeft);
    		}

    		if (taskStatusRow != null) {
				deploymentTaskStatusDO.updateRow(taskStatusRow);
				SyMUtil.getPersistence().update(deploymentTaskStatusDO);
			}

			OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(taskID,timeLeft,operationType);
    		return Boolean.TRUE;
    	}
    	catch (DataAccessException e) {
    		osdLogger.log(Level.WARNING, "Exception occurred in pauseResume task.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
    	}
    }
    
    public Map pauseTask(Long taskID, Long timeLeft) {
    	try {
    		Map taskMap = new HashMap();
    		taskMap.put("isTaskPaused", pauseResumeTask(taskID, 1, timeLeft));
    		return taskMap;
    	}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    public Map resumeTask(Long taskID, Long timeLeft) {
    	try {
    		Map taskMap = new HashMap();
    		taskMap.put("isTaskResumed", pauseResumeTask(taskID, 2, timeLeft));
    		return taskMap;
    	}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }

    /**
     * Deletes a batch of tasks. The whole batch is refused with OSDTASK0002 if any task has a
     * running status row, and with OSDTASK0001 if none is found. The task rows are soft-deleted
     * with COMMITTED -2, so lookups filtering on COMMITTED skip them, while their status rows and
     * media relations are removed outright. Schedules are removed by task name, the name
     * modifyDeploymentTask gives them when it creates them.
     */
    public Map deleteDeploymentTask(List taskIDList, User user) throws APIException {
    	try {
    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskIDList.toArray(), QueryConstants.IN);
    		Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "DEPLOYMENT_TASK_ID"), taskIDList.toArray(), QueryConstants.IN);
    		Criteria taskToPeMediaRelCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), taskIDList.toArray(), QueryConstants.IN);
    		DataObject deploymentTaskStatusDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskCriteria);
    		if (deploymentTaskStatusDO == null || deploymentTaskStatusDO.isEmpty()) {
    			throw new APIException("OSDTASK0001");
    		}

    		Map taskMap = new HashMap();
    		Row taskStatusRow = deploymentTaskStatusDO.getRow("OSDDeploymentTaskStatus", DeploymentTaskUtil.getInstance().getTaskRunningCriteria());
    		if(taskStatusRow != null) {
    			throw new APIException("OSDTASK0002");
    		}

            // Names are collected before the rows are marked deleted, for the event-log entry
            // written at the end.
            List taskNamesToDelete = DBUtil.getColumnValuesAsList(deploymentTaskStatusDO.getRows("OSDDeploymentTaskInfo"), "TASK_NAME");

    		for (Object taskID : taskIDList) {
				Row taskRow = deploymentTaskStatusDO.getRow("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
				ApiFactoryProvider.getSchedulerAPI().removeScheduler(taskRow.get("TASK_NAME").toString());
			}

    		deploymentTaskStatusDO.set("OSDDeploymentTaskInfo", "COMMITTED", -2);
    		SyMUtil.getPersistence().update(deploymentTaskStatusDO);
    		SyMUtil.getPersistence().delete(taskStatusCriteria);
    		SyMUtil.getPersistence().delete(taskToPeMediaRelCriteria);
    		taskMap.put("isTaskDeleted", Boolean.TRUE);
    		logDeploymentTaskDeletedEvent(taskNamesToDelete, user);
    		return taskMap;
    	}
    	catch (DataAccessException e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while deleting task.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
    	}
    }
    
    /**
     * Wraps a single ID in a list, reuses the batch deletion, and converts APIException into a
     * WebApplicationException with the error response.
     */
    public Map deleteDeploymentTask(Long taskID, User user) {
    	try {
    		List taskIDList = new ArrayList();
    		taskIDList.add(taskID);
    		return this.deleteDeploymentTask(taskIDList, user);
    	}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Expects the IDs under "taskIDs" and casts the value to ArrayList, so the request must supply
     * an array there. A missing key yields GENERIC0003.
     */
    public Map deleteDeploymentTask(Map deploymentTaskMap, User user) {
    	try {
    		if (!deploymentTaskMap.containsKey("taskIDs")) {
    			throw new APIException("GENERIC0003", null, new String[]{"taskIDs"});
    		}

    		List taskIDList = (ArrayList) deploymentTaskMap.get("taskIDs");
    		return this.deleteDeploymentTask(taskIDList, user);
    	}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Makes a task that is not live into a live one; a live or unknown ID yields OSDTASK0001. With
     * retainTask true the original is left as it is and a live copy is inserted. With false the
     * task itself is switched to live and its schedule removed. Either way the live task's
     * settings are unicast (BROADCAST 1) with BANDWIDTH 64000000, and the returned taskID is the
     * copy's or the original's.
     */
    public Map moveToLiveTask(Long taskID,Boolean retainTask) {
    	try {
    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
    		taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.FALSE, QueryConstants.EQUAL));
    		DataObject deploymentTaskRODO = DeploymentTaskUtil.getInstance().getDeploymentTaskRODO(taskCriteria);
    		if(deploymentTaskRODO == null || deploymentTaskRODO.isEmpty()) {
    			throw new APIException("OSDTASK0001");
    		}
    		
    		Map taskMap = new HashMap();
    		Row taskRow = deploymentTaskRODO.getFirstRow("OSDDeploymentTaskInfo");
    		String taskName = taskRow.get("TASK_NAME").toString();
			Long newTaskID;
    		if (retainTask) {
				Row newTaskRow = new Row("OSDDeploymentTaskInfo");
				List values = taskRow.getValues();
				// The copy takes every value of the source row, then its first value is replaced
				// by the DEPLOYMENT_TASK_ID the new row holds, so the source's value in that
				// position is not carried over.
				values.set(0, newTaskRow.get("DEPLOYMENT_TASK_ID"));
				newTaskRow.setAll(values);
				// When getCloneTaskName gives null, "_clone" is appended, so "Lab" becomes
				// "Lab_clone". The copy also gets a freshly generated auth code instead of the
				// source's TASK_AUTH_CODE.
				String cloneName = OSDDeploymentActionTasks.getInstance().getCloneTaskName(taskName);
				if (cloneName != null) {
					newTaskRow.set("TASK_NAME", cloneName);
				} else {
					newTaskRow.set("TASK_NAME", taskName + "_clone");
				}
				newTaskRow.set("ALWAYS_ACTIVE", Boolean.TRUE);
				newTaskRow.set("TASK_AUTH_CODE", OSDDeploymentUtil.getInstance().generateAuthCode("defaultTask"));

				DataObject newTaskDO = new WritableDataObject();
				newTaskDO.addRow(newTaskRow);
				// The settings row reads its DEPLOYMENT_TASK_ID from the new task row inside
				// newTaskDO, and both rows are added in one add call. Other settings of the
				// source, such as the wait time, are not copied.
				Row taskSettingsRow = new Row("OSDTaskSettings");
				taskSettingsRow.set("DEPLOYMENT_TASK_ID", newTaskDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"));
				taskSettingsRow.set("BROADCAST", 1);
				taskSettingsRow.set("BANDWIDTH", 64000000L);
				newTaskDO.addRow(taskSettingsRow);
				SyMUtil.getPersistence().add(newTaskDO);
				newTaskID = Long.parseLong(newTaskDO.getFirstValue("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID").toString());
    		} else {
				taskRow.set("ALWAYS_ACTIVE",Boolean.TRUE);
				deploymentTaskRODO.updateRow(taskRow);
				if(deploymentTaskRODO.containsTable("OSDTaskSettings")){
					Row taskSettingsRow = deploymentTaskRODO.getFirstRow("OSDTaskSettings");
					taskSettingsRow.set("BROADCAST",1);
					taskSettingsRow.set("BANDWIDTH", 64000000L);
					deploymentTaskRODO.updateRow(taskSettingsRow);
				}
				// Live tasks get no schedule handling in modifyDeploymentTask, and here any
				// existing mapping row and schedule are removed before the DataObject is saved.
				// The schedule is found by the task name read above.
				deleteTaskScheduler(taskID,taskName);
				SyMUtil.getPersistence().update(deploymentTaskRODO);
				newTaskID = taskID;
			}

    		taskMap.put("taskID",newTaskID);
    		taskMap.put("taskMovedStatus",Boolean.TRUE);
    		return taskMap;
    	}
    	catch (APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    	catch(Exception e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while moving to live task.." , e);
    		throw new WebApplicationException();
    	}
    }
    
    /**
     * Deletes the task's OSDTaskSchedulerMapping rows directly in the database, then removes the
     * scheduler entry by name. The name must match the one the schedule was created with, which
     * modifyDeploymentTask sets to the task name.
     */
    private void deleteTaskScheduler(Long taskID,String taskName) throws Exception{
        Criteria criteria = new Criteria(Column.getColumn("OSDTaskSchedulerMapping", "DEPLOYMENT_TASK_ID"), taskID,QueryConstants.EQUAL);
        SyMUtil.getPersistence().delete(criteria);
        ApiFactoryProvider.getSchedulerAPI().removeScheduler(taskName);
    }

	/**
	 * Records one event listing every deleted task name joined by commas, so ["A","B"] gives
	 * "A,B". Exceptions are logged and swallowed, so a logging problem does not fail a deletion
	 * that has already been saved.
	 */
	private void logDeploymentTaskDeletedEvent(List taskNameList, User user){
        try {
			StringJoiner taskNames = new StringJoiner(",");
			for (Object taskName : taskNameList) {
				taskNames.add(taskName.toString());
			}

			String i18nKey = "osd.task.TASK_DELETED_EVENT";
			Object i18nArgs = taskNames.toString();
            DCEventLogUtil.getInstance().addEvent(10022, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Task deleted event..." , e);
        }
	}

    /**
     * Logs the start event with the task name under the started-event key. Like the deletion
     * logger, it swallows exceptions so the start result is unaffected.
     */
    private void logDeploymentTaskStartedEvent(String taskName, User user){
        try {
            String i18nKey = "osd.task.TASK_STARTED_EVENT";
            Object i18nArgs = taskName;
            DCEventLogUtil.getInstance().addEvent(10023, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Task deleted event..." , e);
        }
    }
    
    /**
     * Validates the task once: it must exist, not be deleted and not be live. It then adds each
     * target in list order. The first failing target stops the loop and is reported; targets added
     * before it stay saved, because each is persisted by its own calls.
     */
    public Map addDeploymentTaskTarget(Long taskID, List<Map> targetList) {
    	try {
    		validateTaskForAddingTargets(taskID);
    		Map responseMap = new HashMap();
    		for(Map targetMap : targetList) {
    			addTaskTarget(taskID,targetMap);
			}
    		responseMap.put("isTargetAdded", Boolean.TRUE);
    		return responseMap;
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Validates all zero-touch inputs with isModify false, which adds the name-uniqueness check.
     * It then creates and commits the task through addOrModifyZeroTouchTask with taskId -1.
     */
    public Map addZeroTouchDeploymentTask(Map zeroTouchTaskMap, User user) {
    	try {
    		validateZeroTouchTask(zeroTouchTaskMap, false);
    		return addOrModifyZeroTouchTask(zeroTouchTaskMap, user, -1, false);
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Same path as adding, but with isModify true: the name check is skipped and the given taskId
     * is reused instead of a new row being created.
     */
    public Map modifyZeroTouchDeploymentTask(Map zeroTouchTaskMap, User user, long taskId) {
    	try {
    		validateZeroTouchTask(zeroTouchTaskMap, true);
    		return addOrModifyZeroTouchTask(zeroTouchTaskMap, user, taskId, true);
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Reports the first missing key in a fixed order: taskName, templateID, mediaId, resourceIDs,
     * taskSettings, remoteOfficeId. On add, the name must be unused among zero-touch tasks that
     * are not deleted (OSDTASK0011). The remote office, template, media and resource IDs are then
     * checked by their services and the settings by the zero-touch rules of validateTaskSettings.
     * taskName is trimmed last.
     */
    private void validateZeroTouchTask(Map zeroTouchTaskMap, Boolean isModify) throws APIException {
    	String missingParam = !zeroTouchTaskMap.containsKey("taskName") ? "taskName" : !zeroTouchTaskMap.containsKey("templateID") ? "templateID" :
								!zeroTouchTaskMap.containsKey("mediaId") ? "mediaId" : !zeroTouchTaskMap.containsKey("resourceIDs") ? "resourceIDs" :
								!zeroTouchTaskMap.containsKey("taskSettings") ? "taskSettings" : !zeroTouchTaskMap.containsKey("remoteOfficeId") ? "remoteOfficeId" : null;
		if (missingParam != null) {
			throw new APIException("GENERIC0003", null, new String[]{missingParam});
		}
		if (missingParam != null) {
			throw new APIException("GENERIC0003", null, new String[]{missingParam});
		}
		if(!isModify){
			String zeroTouchTaskName = zeroTouchTaskMap.get("taskName").toString();
			if(!isZeroTouchTaskAvailable(zeroTouchTaskName)){
				throw new APIException("OSDTASK0011");
			}
		}
		remoteOfficeService.validateExistingRemoteOffice(Long.valueOf(zeroTouchTaskMap.get("remoteOfficeId").toString()));
        templateService.validateTemplateID(Long.valueOf(zeroTouchTaskMap.get("templateID").toString()));
        mediaService.validateMediaID(Long.valueOf(zeroTouchTaskMap.get("mediaId").toString()));
		resourceService.validatedResourceIds((List)zeroTouchTaskMap.get("resourceIDs"));
		validateTaskSettings(zeroTouchTaskMap, "zeroTouchTask");
		commonService.trimValues(zeroTouchTaskMap, new String[]{"taskName"});
    }

    /**
     * Checks broadcast type, bandwidth and wait time in taskMap's "taskSettings", which must be a
     * HashMap. Bandwidth must lie in 1..250000000. Live tasks must use broadcast type 1 with a
     * wait of at most 720. Other kinds must use a listed broadcast type, with a wait of at most 60
     * for type 2 and 720 otherwise. A negative wait fails, and a wait under 10 fails unless the
     * task is live or is zero-touch with type 1. Example: a default task with type 2 and wait 5
     * passes the 60 limit but fails with OSDTASK0018, while a zero-touch task with type 1 and wait
     * 5 passes.
     */
    private void validateTaskSettings(Map taskMap, String taskType) throws APIException {
        int broadcastType;
        // These starting values are overwritten by the parsed request values below, since all
        // three keys are required before parsing.
        Long bandwidth = 100000000L;
        Long waitTime = 10L;
        if (!taskMap.containsKey("taskSettings")) {
			throw new APIException("GENERIC0003", null, new String[]{"taskSettings"});
		}
        Map taskSettings = (HashMap) taskMap.get("taskSettings");
        String missingParam = !taskSettings.containsKey("broadcastType") ? "broadcastType" :
                !taskSettings.containsKey("waitTime") ? "waitTime" : !taskSettings.containsKey("bandwidth") ? "bandwidth" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        broadcastType = Integer.parseInt(taskSettings.get("broadcastType").toString());
        bandwidth = Long.parseLong(taskSettings.get("bandwidth").toString());
        waitTime = Long.parseLong(taskSettings.get("waitTime").toString());

        if (bandwidth < 1) {
            throw new APIException("OSDTASK0019");
        } else if (bandwidth > 250000000) {
            throw new APIException("OSDTASK0012");
        }
        if (taskType.equalsIgnoreCase("liveTask")) {
            if (broadcastType != 1) {
                throw new APIException("OSDTASK0020");
            } else if (waitTime > 720) {
                throw new APIException("OSDTASK0017");
            }
        } else {
            final int finalBroadcastType = broadcastType;
            if (IntStream.of(OSDConstants.AVAILABLE_BROADCAST_TYPES).noneMatch(x -> x == finalBroadcastType)) {
                throw new APIException("OSDAPPLICATIONS0004");
            } else if (broadcastType == 2) {
                if (waitTime > 60) {
                    throw new APIException("OSDTASK0016");
                }
            } else if (waitTime > 720) {
                throw new APIException("OSDTASK0017");
            }
        }
        if (waitTime < 0) {
            throw new APIException("OSDTASK0018");
        } else if ((waitTime < 10) && (!taskType.equalsIgnoreCase("liveTask")) && ((!taskType.equalsIgnoreCase("zeroTouchTask")) || (broadcastType != 1))) {
            throw new APIException("OSDTASK0018");
        }
    }

    /**
     * Returns true when no zero-touch task that is not deleted has the name. Ordinary tasks
     * sharing the name do not count, unlike the check in addDeploymentTask, which covers every
     * kind.
     */
    public boolean isZeroTouchTaskAvailable(String zeroTouchTaskName) {
		Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), zeroTouchTaskName, QueryConstants.EQUAL, false);
		taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
		taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), 2, QueryConstants.EQUAL));
		DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTasksDO(taskCriteria);
		if (tasksDO == null || tasksDO.isEmpty()) {
			return true;
		}
		return false;
	}

    /**
     * Creates or updates a zero-touch task and then commits it. For taskId -1, an uncommitted row
     * with target type 2 and ALWAYS_ACTIVE false is inserted and its ID used. The media, resource
     * and remote-office relations are then written, and creation metrics are counted on add, split
     * by whether the office equals OSDConstants.LOCAL_OFFICE. The full zero-touch DataObject is
     * reloaded so the private modifyDeploymentTask sees the new relations. No auth code is passed,
     * so TASK_AUTH_CODE is written as null for these tasks.
     */
    private Map addOrModifyZeroTouchTask(Map zeroTouchTaskMap, User user, long taskId, boolean isModify) {
    	String zeroTouchTaskName = zeroTouchTaskMap.get("taskName").toString();
		String taskDescription = zeroTouchTaskMap.containsKey("taskDescription") ? zeroTouchTaskMap.get("taskDescription").toString() : "";
		Long templateId = Long.valueOf(zeroTouchTaskMap.get("templateID").toString());
		Long mediaId = Long.valueOf(zeroTouchTaskMap.get("mediaId").toString());
		List resourceIds = (List) zeroTouchTaskMap.get("resourceIDs");
		Long remoteOfficeId = Long.valueOf(zeroTouchTaskMap.get("remoteOfficeId").toString());
    	try {
    		if (taskId == -1) {
    			Map addTaskResponseMap = addDeploymentTask(zeroTouchTaskName,taskDescription, templateId, false, user, 2);
        		taskId = Long.parseLong(addTaskResponseMap.get("taskID").toString());
			}
    		
    		DeploymentTaskUtil.getInstance().addOrUpdateTaskToMediaRel(taskId, mediaId);
    		// The target metric update runs before addOrUpdateResourceToTask writes the new
    		// resource list.
    		DeploymentTaskUtil.getInstance().updateZeroTouchTargetMETrackCount(resourceIds, taskId, isModify);
    		DeploymentTaskUtil.getInstance().addOrUpdateResourceToTask(taskId, resourceIds);
    		DeploymentTaskUtil.getInstance().addOrUpdateTaskToRemoteOfficeRel(Long.valueOf(taskId), remoteOfficeId);
    		if (!isModify) {
				if (remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
					OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_TASK_CREATION_SUCCESS_LO_COUNT");
				} else {
					OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_TASK_CREATION_SUCCESS_RO_COUNT");
				}
			}
    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), Long.valueOf(taskId), QueryConstants.EQUAL);
    		taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
    		DataObject zeroTouchTaskDO = DeploymentTaskUtil.getInstance().getCompleteZeroTouchTaskDO(taskCriteria);
    		return modifyDeploymentTask(Long.valueOf(taskId), "zeroTouchTask", templateId, null, zeroTouchTaskMap, user, zeroTouchTaskDO, isModify);
		}
    	catch(APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Error while adding zero touch task details...", e);
			throw new WebApplicationException();
		}
    }
    
    /**
     * Imports targets from a CSV file into a task that is not live. The task is validated before
     * the file is read, and a null file gives OSDTASK0007. Each row is added on its own:
     * addTaskTarget turns every exception into an APIException, which is counted rather than
     * rethrown, so one bad row does not stop the rest. Example: five rows with one invalid MAC
     * give addedTargetsCount 4 and failedTargetsCount 1.
     */
    public Map importDeploymentTaskTarget(Long taskID, File taskTargetsCSVFile) {
    	try {
    		validateTaskForAddingTargets(taskID);
    		if (taskTargetsCSVFile == null) {
    			throw new APIException("OSDTASK0007");
    		}
    		
    		Map responseMap = new HashMap();
    		List<Map> targetList = getTaskTargetsListFromCSV(taskTargetsCSVFile);
    		int successCount = 0, failureCount = 0;
    		for (Map targetMap : targetList) {
    			try {
					addTaskTarget(taskID, targetMap);
					successCount++;
				}
                catch(APIException e) {
                    failureCount++;
                }
			}    		
    		responseMap.put("addedTargetsCount",successCount);
    		responseMap.put("failedTargetsCount",failureCount);
    		return responseMap;
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }    
    
    /**
     * Normalises the MAC to upper case with colons, so "aa-bb-cc-dd-ee-ff" becomes
     * "AA:BB:CC:DD:EE:FF", and resolves it to a machine ID with no service tag or disk serial. An
     * unknown MAC (ID -1) is registered as a new not-deployed machine with the task's OS type. A
     * known machine whose LIVE_STATUS is the retired status is rejected with OSDCOMMON0022. The
     * task target, IP and WOL data are then written by addOrUpdateDeploymentTaskTarget.
     */
    private void addTaskTarget(Long taskID, Map targetMap) throws APIException {
    	try {
    		validateTaskTarget(targetMap);
    		
    		commonService.trimValues(targetMap, new String[]{"macAddress"});
    		String macAddress = targetMap.get("macAddress").toString().toUpperCase().trim();
    		macAddress = macAddress.contains("-") ? macAddress.replaceAll("-", ":") : macAddress;
    		
    		String serviceTag = null;
    		String diskDriveSerialNumber = null;
    		macAddress = macAddress.contains("-") ? macAddress.replaceAll("-",":") : macAddress;
    		Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
    		if (machineId == -1) {
				machineId = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_NOT_DEPLOYED_STATUS, OSDTaskProcessUtil.getInstance().getOSTypeForTask(taskID));
			}
			else {
				Criteria machineCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
				DataObject machineDO = SyMUtil.getPersistence().get("DeployedMachines", machineCriteria);
                Row machineRow = machineDO.getFirstRow("DeployedMachines");
                int machineStatus = Integer.parseInt(machineRow.get("LIVE_STATUS").toString());
                if (machineStatus == OSDConstants.TARGET_RETIRED_STATUS){
                    throw new APIException("OSDCOMMON0022");
                }
                machineDO.updateRow(machineRow);
				SyMUtil.getPersistence().update(machineDO);
			}
    		addOrUpdateDeploymentTaskTarget(machineId, taskID, targetMap);
		}
    	catch(APIException e) {
    		throw e;
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while adding task targets.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }
    
    /**
     * Requires a task that exists, is not deleted and is not live; live tasks reject explicit
     * targets with OSDTASK0010.
     */
    private Boolean validateTaskForAddingTargets(Long taskID) throws APIException {
    	try {
			Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
			taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));

			DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTasksDO(taskCriteria);
			if (tasksDO == null || tasksDO.isEmpty()) {
				throw new APIException("OSDTASK0001");
			}
			Boolean isLiveTask = Boolean.parseBoolean(tasksDO.getFirstValue("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE").toString());
			if (isLiveTask) {
				throw new APIException("OSDTASK0010");
			}
			return Boolean.TRUE;
		}
    	catch (DataAccessException e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while validating task for adding targets.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }
    
    /**
     * Requires macAddress and checks it with ComputerSettingsService, and an ipAddress key without
     * subnetMask fails with GENERIC0003. A blank IP removes both keys from targetMap, so later
     * steps treat the target as having no address. Otherwise both the IP and the subnet are
     * validated. targetMap is modified in place.
     */
    private Boolean validateTaskTarget(Map targetMap) throws APIException {
		if(!targetMap.containsKey("macAddress")){
			throw new APIException("GENERIC0003", "macAddress",new String[]{});
		}

		String macAddress = targetMap.get("macAddress").toString();
		computerSettingsService.validateMacAddress(macAddress);

		if(targetMap.containsKey("ipAddress") && (!targetMap.containsKey("subnetMask"))){
			throw new APIException("GENERIC0003", "subnetMask",new String[]{});
		}

        if(targetMap.containsKey("ipAddress")) {
            String ipAddress = targetMap.get("ipAddress").toString().trim();
            String subnetMask = targetMap.get("subnetMask").toString().trim();
            if(!ipAddress.isEmpty()){
                computerSettingsService.validateIPAddress(ipAddress);
                computerSettingsService.validateSubnetMask(subnetMask);
            } else {
                targetMap.remove("ipAddress");
                targetMap.remove("subnetMask");
            }
        }
		return Boolean.TRUE;
    }
    
    /**
     * Writes the task target row, then sets the machine's MACAddressToIPAddress row, creating it
     * if absent, with "--" for a missing IP or subnet. Finally it refreshes the task's WAKE_ON_LAN
     * flag. The IP row is keyed by machine, not by task, so adding the same machine to another
     * task overwrites its stored address.
     */
    private void addOrUpdateDeploymentTaskTarget(Long machineId, Long taskID, Map targetMap) throws APIException {
    	try {
    		addOrUpdateTaskTarget(machineId, taskID, targetMap);
    		
    		String ipAddress = targetMap.containsKey("ipAddress") ? targetMap.get("ipAddress").toString() : "--";
    		String subnetMask = targetMap.containsKey("subnetMask") ? targetMap.get("subnetMask").toString() : "--";

    		DataObject targetIPDO = SyMUtil.getPersistence().get("MACAddressToIPAddress", new Criteria(Column.getColumn("MACAddressToIPAddress", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
    		if (!targetIPDO.isEmpty()) {
    			Row targetIPRow = targetIPDO.getRow("MACAddressToIPAddress");
    			targetIPRow.set("IP_ADDRESS", ipAddress);
    			targetIPRow.set("SUBNET_MASK", subnetMask);
    			targetIPDO.updateRow(targetIPRow);
			}
    		else {
				Row targetIPRow = new Row("MACAddressToIPAddress");
				targetIPRow.set("MACHINE_ID", machineId);
				targetIPRow.set("IP_ADDRESS", ipAddress);
				targetIPRow.set("SUBNET_MASK", subnetMask);
				targetIPDO.addRow(targetIPRow);
			}
			SyMUtil.getPersistence().update(targetIPDO);
			updateDeploymentTaskTargetsConfiguration(taskID);
		}
    	catch(APIException e) {
    		throw e;
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING, "Exception occurred in addOrUpdateDeploymentTaskTarget.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }
    
    /**
     * Sets WAKE_ON_LAN in the task's OSDTaskSettings to true exactly when the task has at least
     * one OSDTaskTargetMachines row, using a direct update query. If the task has no settings row,
     * nothing changes. It runs after every target add and delete, so the flag follows the target
     * list.
     */
    private void updateDeploymentTaskTargetsConfiguration(Long taskID) throws APIException {
    	try {
    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
    		DataObject deploymentTaskTargetsDO = DeploymentTaskUtil.getInstance().getDeploymentTaskTargetsDO(taskCriteria);

    		Criteria taskTargetCriteria = new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
    		UpdateQuery taskSettingsUpdateQuery = new UpdateQueryImpl("OSDTaskSettings");
    		taskSettingsUpdateQuery.setUpdateColumn("WAKE_ON_LAN", (!deploymentTaskTargetsDO.isEmpty()));
    		taskSettingsUpdateQuery.setCriteria(taskTargetCriteria);
    		SyMUtil.getPersistence().update(taskSettingsUpdateQuery);
		}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING, "Exception occurred in updateDeploymentTaskTargetsConfiguration.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }
    
    /**
     * Adds or updates the link between task and machine. The target DataObject is fetched with
     * null criteria, and the row for this task and machine is then found in memory. An existing
     * row only gets its description and subnet replaced, as empty strings when absent. A new row
     * is refused with OSDCOMMON0023 when spaceEnoughForTaskTargetSet reports no room. A WOL target
     * is written only when both the ipAddress and subnetMask keys remain after validation.
     */
    private void addOrUpdateTaskTarget(Long machineID, Long taskID, Map targetMap) throws APIException {
    	try {
    		Criteria taskTargetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
    		taskTargetCriteria = taskTargetCriteria.and(new Criteria(Column.getColumn("OSDTaskTargetMachines", "MACHINE_ID"), machineID, QueryConstants.EQUAL));
    		DataObject deploymentTaskTargetsDO = DeploymentTaskUtil.getInstance().getDeploymentTaskTargetsDO(null);
    		Row taskTargetRow = deploymentTaskTargetsDO.getRow("OSDTaskTargetMachines", taskTargetCriteria);

    		String targetDescription = targetMap.containsKey("targetDescription") ? targetMap.get("targetDescription").toString() : "";
    		String subnetMask = targetMap.containsKey("subnetMask") ? targetMap.get("subnetMask").toString() : "";
    		if(taskTargetRow != null) {
    			taskTargetRow.set("DESCRIPTION", targetDescription);
    			taskTargetRow.set("SUBNET_MASK", subnetMask);
    			deploymentTaskTargetsDO.updateRow(taskTargetRow);
			}
    		else {
				if(!OSDDeploymentUtil.getInstance().spaceEnoughForTaskTargetSet(taskID, machineID)) {
					throw new APIException("OSDCOMMON0023");
				}
				taskTargetRow = new Row("OSDTaskTargetMachines");
				taskTargetRow.set("MACHINE_ID", machineID);
				taskTargetRow.set("DEPLOYMENT_TASK_ID", taskID);
				taskTargetRow.set("DESCRIPTION", targetDescription);
				taskTargetRow.set("SUBNET_MASK", subnetMask);
				taskTargetRow.set("COMPUTER_NAME_ASSIGNED", "");
				deploymentTaskTargetsDO.addRow(taskTargetRow);
			}
    		SyMUtil.getPersistence().update(deploymentTaskTargetsDO);
    		if(targetMap.containsKey("ipAddress") && targetMap.containsKey("subnetMask")) {
    			addOrUpdateWOLTargets(taskID, targetMap);
    		}
		}
    	catch (APIException e) {
    		throw e;
    	}
    	catch (Exception e) {
    		osdLogger.log(Level.WARNING, "Exception occurred in addOrUpdateTaskTarget.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }
    
    /**
     * Adds or updates one WOLTaskTargets row per task and IP address, changing only the subnet
     * when the pair already exists. Nothing is written when either value is an empty string.
     */
    private void addOrUpdateWOLTargets(Long taskID, Map targetMap) throws APIException {
    	try {
    		String ipAddress = targetMap.get("ipAddress").toString();
    		String subnetMask = targetMap.get("subnetMask").toString();
    		if(!(ipAddress.isEmpty() || subnetMask.isEmpty())) {
    			Criteria wolTargetCriteria = new Criteria(Column.getColumn("WOLTaskTargets", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
				wolTargetCriteria = wolTargetCriteria.and(new Criteria(Column.getColumn("WOLTaskTargets", "IP_ADDRESS"), ipAddress, QueryConstants.EQUAL));
				DataObject targetWOLDO = SyMUtil.getPersistence().get("WOLTaskTargets", wolTargetCriteria);
				Row wolTargetRow = targetWOLDO.getRow("WOLTaskTargets",wolTargetCriteria);
				if(wolTargetRow != null) {
					wolTargetRow.set("SUBNET_MASK", subnetMask);
					targetWOLDO.updateRow(wolTargetRow);
				}
				else {
					wolTargetRow = new Row("WOLTaskTargets");
					wolTargetRow.set("DEPLOYMENT_TASK_ID", taskID);
					wolTargetRow.set("IP_ADDRESS", ipAddress);
					wolTargetRow.set("SUBNET_MASK", subnetMask);
					targetWOLDO.addRow(wolTargetRow);
				}
				SyMUtil.getPersistence().update(targetWOLDO);
			}
		}
    	catch (DataAccessException e) {
    		osdLogger.log(Level.WARNING, "Exception occurred in addOrUpdateWOLTargets.." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }
    
    /**
     * Reads targets from a CSV file. The header row must be non-empty (else OSDTASK0008) and equal
     * element by element, in order, to DeploymentTaskServiceConstants.TARGET_CSV_HEADERS (else
     * OSDTASK0009). Each record becomes a map with the API keys macAddress, ipAddress, subnetMask
     * and targetDescription, taking each value only if its column exists. Rows are returned
     * unvalidated, and I/O errors become GENERIC0005.
     */
    private List<Map> getTaskTargetsListFromCSV(File taskTargetsCSVFile) throws APIException {
    		try {
    			BufferedReader bufferedReader = new BufferedReader( new FileReader(taskTargetsCSVFile) );
    			CsvReader csvReader = new CsvReader(bufferedReader);
    			csvReader.readHeaders();
    			String[] headers = csvReader.getHeaders();
                if (headers == null || headers.length <= 0) {
                    throw new APIException("OSDTASK0008");
                } else if(!Arrays.deepEquals(headers,DeploymentTaskServiceConstants.TARGET_CSV_HEADERS)) {
                    throw new APIException("OSDTASK0009");
                }

                List<Map> taskTargetsList = new ArrayList<>();
                while (csvReader.readRecord()) {
                    Map targetMap = new HashMap();
                    if (csvReader.getIndex("MAC_ADDRESS") != -1) {
                        targetMap.put("macAddress", csvReader.get("MAC_ADDRESS"));
                    }

                    if (csvReader.getIndex("IP_ADDRESS") != -1) {
                        targetMap.put("ipAddress", csvReader.get("IP_ADDRESS"));
                    }

                    if (csvReader.getIndex("SUBNET_MASK") != -1) {
                        targetMap.put("subnetMask", csvReader.get("SUBNET_MASK"));
                    }

                    if (csvReader.getIndex("DESCRIPTION") != -1) {
                        targetMap.put("targetDescription", csvReader.get("DESCRIPTION"));
                    }
                    taskTargetsList.add(targetMap);
                }
				return taskTargetsList;
			}
    		catch(IOException e) {
    			osdLogger.log(Level.WARNING, "Exception occurred while getting Task targets list from csv..." , e);
    			throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
    		}
    }
    
    /**
     * Wraps a single target ID in a list for the batch deletion and converts APIException into a
     * WebApplicationException with the error response.
     */
    public Map deleteDeploymentTaskTarget(Long taskID ,Long targetID) {
    	try {
			List targetIDList = new ArrayList();
			targetIDList.add(targetID);
			return this.deleteDeploymentTaskTarget(taskID, targetIDList);
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Expects target IDs under "targetIDs", cast to ArrayList; a missing key yields GENERIC0003.
     */
    public Map deleteDeploymentTaskTarget(Long taskID ,Map targetIDMap) {
    	try {
			if (!targetIDMap.containsKey("targetIDs")) {
				throw new APIException("GENERIC0003", null, new String[]{"targetIDs"});
			}
			
			List targetIDList = (ArrayList) targetIDMap.get("targetIDs");
			return this.deleteDeploymentTaskTarget(taskID, targetIDList);
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
    	}
    }
    
    /**
     * Target IDs are TARGET_MACHINE_ID values and are matched only within the given task, so IDs
     * of another task's targets are ignored; if none match, OSDTASK0015 is thrown. Matching rows
     * are removed through the DataObject. WAKE_ON_LAN is then recomputed and turns false when the
     * last target is gone.
     */
    public Map deleteDeploymentTaskTarget(Long taskID ,List targetIDList) throws APIException {
    	try {
    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL);
    		Criteria taskTargetCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "TARGET_MACHINE_ID"), targetIDList.toArray(), QueryConstants.IN);
    		DataObject taskTargetDO = DeploymentTaskUtil.getInstance().getDeploymentTaskTargetsDO(taskCriteria.and(taskTargetCriteria));
    		if (taskTargetDO == null || taskTargetDO.isEmpty()) {
				throw new APIException("OSDTASK0015");
			}
    		
    		Map deleteResponseMap = new HashMap();
    		taskTargetDO.deleteRows("OSDTaskTargetMachines", taskTargetCriteria);
    		SyMUtil.getPersistence().update(taskTargetDO);
    		deleteResponseMap.put("isTargetDeleted", Boolean.TRUE);
    		updateDeploymentTaskTargetsConfiguration(taskID);
    		return deleteResponseMap;
		}
    	catch (DataAccessException e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while deleting task targets..." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }

    /**
     * Creates a task from a request map. Missing taskType, taskName or templateID yields
     * GENERIC0003, checked in that order, and zero-touch requests go to
     * addZeroTouchDeploymentTask. Other kinds need a trimmed non-empty name unused by any
     * non-deleted task of any kind (else OSDTASK0011) and a valid template. The task is stored
     * uncommitted with target type 0; settings, auth code and final target type are set when
     * modifyDeploymentTask commits it. taskDescription must be present, as toString is called on
     * it.
     */
    public Map addDeploymentTask(Map taskMap, String taskType, User user) {
    	try {
            String missingParam = taskType == null ? "taskType" : !taskMap.containsKey("taskName") ? "taskName" : !taskMap.containsKey("templateID") ? "templateID" : null;
    		if (missingParam != null) {
    			throw new APIException("GENERIC0003",null, new String[]{missingParam});
    		}
    		
            if (taskType.equalsIgnoreCase("zeroTouchTask")) {
            	return addZeroTouchDeploymentTask(taskMap, user);
            }
            Boolean isLiveTask = taskType.equalsIgnoreCase("liveTask");
            commonService.trimValues(taskMap, new String[]{"taskName"});
            String taskName = taskMap.get("taskName").toString().trim();
    		if (taskName == null || taskName.isEmpty()) {
    			throw new APIException("GENERIC0003",null, new String[]{"taskName"});
    		}

    		Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TASK_NAME"), taskName, QueryConstants.EQUAL,false);
    		taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
    		DataObject tasksDO = DeploymentTaskUtil.getInstance().getDeploymentTasksDO(taskCriteria);
    		if (tasksDO != null && !tasksDO.isEmpty()) {
				throw new APIException("OSDTASK0011");
			}

    		Long templateID = Long.parseLong(taskMap.get("templateID").toString());
            templateService.validateTemplateID(templateID);
            return addDeploymentTask(taskName, taskMap.get("taskDescription").toString(), templateID, isLiveTask, user,0);
		}
    	catch(APIException e){
    		throw new WebApplicationException(APIResponse.errorResponse(e));
		}
    }
    
    /**
     * Inserts a bare OSDDeploymentTaskInfo row with COMMITTED -1, meaning created but not
     * committed; isDeploymentTaskNameAvailable reports such rows as non-committed tasks. No
     * settings or auth code are written here. The ID is read from the row after the add call and
     * returned with isTaskCreated true and isTaskCommitted false.
     */
    public Map addDeploymentTask(String taskName, String taskDescription,Long templateID, Boolean isLiveTask, User user, int targetType) throws APIException{    	
    	try {
    		Map responseMap = new HashMap();

			DataObject tasksDO = new WritableDataObject();
    		Row taskRow = new Row("OSDDeploymentTaskInfo");
    		taskRow.set("TASK_NAME", taskName);
    		taskRow.set("DESCRIPTION", taskDescription);
    		taskRow.set("TEMPLATE_ID", templateID);
    		taskRow.set("COMMITTED", -1);
            taskRow.set("TARGET_TYPE", targetType);
    		taskRow.set("TASK_CREATED_BY", user.getName());
    		taskRow.set("ALWAYS_ACTIVE", isLiveTask);
    		tasksDO.addRow(taskRow);
    		SyMUtil.getPersistence().add(tasksDO);

    		responseMap.put("isTaskCreated", Boolean.TRUE);
    		responseMap.put("isTaskCommitted", Boolean.FALSE);
    		responseMap.put("taskID", taskRow.get("DEPLOYMENT_TASK_ID"));
    		return responseMap;
		}
    	catch(DataAccessException e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while adding deployment task..." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}	
    }
    
    /**
     * Validates a commit or edit request before the private overload writes it. The checks run in
     * order: task loaded, then the required keys (taskType, templateID, authCode, taskName) and
     * the template. Then come the auth code format against the passcode policy, the auth code not
     * being used by another task, and the settings for the task kind; both auth code failures give
     * OSDTASK0014. taskName is trimmed last. Failures other than APIException, including those
     * from reading the passcode policy, are logged and rethrown as a bare WebApplicationException.
     */
    public Map modifyDeploymentTask(Long taskID, String taskType, Map taskMap, User user, DataObject tasksDO, boolean isModify) {
    	try {
    		if (tasksDO == null || tasksDO.isEmpty()) {
				throw new APIException("OSDTASK0001");
			}
    		String missingParam = taskType == null ? "taskType" : !taskMap.containsKey("templateID") ? "templateID" :
    								!taskMap.containsKey("authCode") ? "authCode" : !taskMap.containsKey("taskName") ? "taskName" : null;
    		if (missingParam != null) {
    			throw new APIException("GENERIC0003",null, new String[]{missingParam});
    		}
    		
    		Long templateID = Long.parseLong(taskMap.get("templateID").toString());
            templateService.validateTemplateID(templateID);
            String authCode = null;
            authCode = taskMap.get("authCode").toString();
            if(!validateAuthCode(authCode)){
                throw new APIException("OSDTASK0014");
            }
            else if (isAuthCodeAvailable(taskID, authCode)) {
            	throw new APIException("OSDTASK0014");
            }
            validateTaskSettings(taskMap, taskType);
            commonService.trimValues(taskMap, new String[]{"taskName"});
    		return modifyDeploymentTask(taskID, taskType, templateID, authCode, taskMap, user, tasksDO, isModify);
		}
    	catch(APIException e) {
    		throw new WebApplicationException(APIResponse.errorResponse(e));
		}
    	catch(Exception e) {
    		osdLogger.log(Level.WARNING, "Exception occurred while modifying deployment task..." , e);
    		throw new WebApplicationException();
    	}
    }
    
    /**
     * Saves the task row, settings, schedule and, for live tasks, a status row in one DataObject
     * update, then records audit and metric events. The task counts as new while COMMITTED is
     * still -1, and after saving it is 0. Every write sits inside the taskSettings branch; without
     * that key nothing is saved and an empty map is returned. Failures other than APIException are
     * logged as GENERIC0005, and a failed zero-touch edit also records ZTD_TASK_MODIFY_FAILED.
     */
    private Map modifyDeploymentTask(Long taskID, String taskType,Long templateID, String authCode, Map taskMap, User user, DataObject tasksDO, boolean isModify) throws APIException {
    	try {

    		Map responseMap = new HashMap();
			Row taskRow = tasksDO.getRow("OSDDeploymentTaskInfo");
			String taskName = taskMap.get("taskName").toString().trim();
            boolean isLiveTask = taskType.equalsIgnoreCase("liveTask");
			Boolean isNewTask = Integer.parseInt(taskRow.get("COMMITTED").toString()) == -1;
			taskRow.set("TEMPLATE_ID", templateID);
			taskRow.set("TASK_NAME", taskName);
			taskRow.set("TASK_AUTH_CODE", authCode);
			taskRow.set("ALWAYS_ACTIVE", isLiveTask);
			taskRow.set("TASK_CREATED_BY", user.getName());
			if (taskMap.containsKey("taskDescription")) {
				taskRow.set("DESCRIPTION", taskMap.get("taskDescription"));
			}

    		int scheduleType = 0;
    		Long scheduledTaskID = null;
            // The target type is recomputed on every commit from whether target machines are
            // loaded and from the task kind, so a default task that has targets when committed
            // gets type 0.
            int targetType = getTaskTargetType(tasksDO.containsTable("OSDTaskTargetMachines"), taskType);
            taskRow.set("TARGET_TYPE", targetType);
            boolean isAlreadyScheduledTask = false;
    		if(tasksDO.containsTable("OSDTaskSchedulerMapping")){
    			scheduledTaskID = Long.parseLong(tasksDO.getFirstValue("OSDTaskSchedulerMapping", "SCHEDULED_TASK_ID").toString());
                isAlreadyScheduledTask = true;
    		}

    		/* Handling for ME TRACK calculation */
            int existingScheduleType = -1;
            int mediaType = -1;
            int existingBroadcastType = -1;

            if(tasksDO.containsTable("PEMediaDetails")){
                mediaType = Integer.parseInt(tasksDO.getRow("PEMediaDetails").get("PE_MEDIA_TYPE").toString());
            }
    		if(tasksDO.containsTable("OSDDeploymentTaskInfo")){
    			// SCHEDULE_TYPE is read here before the new value is set further down, so this is
    			// the value from the last commit.
    			existingScheduleType = Integer.parseInt(tasksDO.getRow("OSDDeploymentTaskInfo").get("SCHEDULE_TYPE").toString());
    		}

            if (targetType == 2) {
                // For zero-touch tasks, any machine target rows still on the task are deleted from
                // the database.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL));
            }

			if(tasksDO.containsTable("OSDTaskSettings")) {
                existingBroadcastType = Integer.parseInt(tasksDO.getRow("OSDTaskSettings").get("BROADCAST").toString());
				// The old settings row is removed both from the in-memory DataObject and from the
				// database, and a fresh row is built. Only values supplied in this request
				// survive: INITIATION_COUNT restarts at 0 and DEPLOYMENT_APPROVAL is reset to
				// false.
				tasksDO.deleteRows("OSDTaskSettings",new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL));
				SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDTaskSettings", "DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL));
			}

			Row taskSettingsRow = new Row("OSDTaskSettings");
			taskSettingsRow.set("DEPLOYMENT_TASK_ID", taskID);
			taskSettingsRow.set("INITIATION_COUNT", 0);
			taskSettingsRow.set("DEPLOYMENT_APPROVAL", Boolean.FALSE);
            // WAKE_ON_LAN starts true only for target type 0. After that,
            // updateDeploymentTaskTargetsConfiguration keeps it in step with the target list.
            taskSettingsRow.set("WAKE_ON_LAN", targetType == 0);

            if (taskMap.containsKey("taskSettings")) {
                Map taskSettings = (HashMap) taskMap.get("taskSettings");
                int broadcastType = Integer.parseInt(taskSettings.get("broadcastType").toString());
                Long bandwidth = Long.parseLong(taskSettings.get("bandwidth").toString());
                Long waitTime = Long.parseLong(taskSettings.get("waitTime").toString());

                taskSettingsRow.set("BROADCAST", broadcastType);

                if(!isLiveTask) {
                    if (taskSettings.containsKey("scheduleDetails")) {
                        Map scheduleMap = (HashMap) taskSettings.get("scheduleDetails");

                        // List-valued schedule fields lose their first and last characters before
                        // the JSON is built, so a value whose string form is [2, 4] becomes 2, 4
                        // for the scheduler.
                        if (scheduleMap.containsKey("daysOfWeek")) {
                            scheduleMap.put("daysOfWeek", scheduleMap.get("daysOfWeek").toString().substring(1,scheduleMap.get("daysOfWeek").toString().length() - 1));
                        }

                        if (scheduleMap.containsKey("monthsList")) {
                            scheduleMap.put("monthsList", scheduleMap.get("monthsList").toString().substring(1,scheduleMap.get("monthsList").toString().length() - 1));
                        }

                        if (scheduleMap.containsKey("monthlyWeekNum")) {
                            scheduleMap.put("monthlyWeekNum", scheduleMap.get("monthlyWeekNum").toString().substring(1,scheduleMap.get("monthlyWeekNum").toString().length() - 1));
                        }

                        JSONObject schedulerJson = new JSONObject(scheduleMap);
                        // A disabled schedule only switches the existing scheduler off when it is
                        // not already off. No schedule is created, and scheduleType stays 0 for
                        // this commit.
                        if (schedulerJson.has("schedulerDisabled") && schedulerJson.getBoolean("schedulerDisabled")) {
                            if (!ApiFactoryProvider.getSchedulerAPI().isSchedulerDisabled(taskName)) {
                                ApiFactoryProvider.getSchedulerAPI().setSchedulerState(false, taskName);
                            }

                        } else {
                            // createScheduleFromJson receives the existing SCHEDULED_TASK_ID, if
                            // any, and returns the ID in use. The schedule is named after the
                            // task, the same name later used to remove it. scheduleType becomes 1
                            // for "Once" and 2 for any other type, and a mapping row is added only
                            // when the task had none.
                            scheduledTaskID = ApiFactoryProvider.getSchedulerAPI().createScheduleFromJson(schedulerJson, OSDConstants.OSD_TASK_TYPE.toString(), taskName, taskName, taskName,
                                    "com.me.osd.server.scheduler.OSDDeploymentTask", null, null, null, CustomerInfoUtil.getInstance().getCustomerId(), scheduledTaskID, false);
                            scheduleType = schedulerJson.get("scheduleType").toString().equalsIgnoreCase("Once") ? 1 : 2;
                            if (!isAlreadyScheduledTask) {
                                Row scheduleRow = new Row("OSDTaskSchedulerMapping");
                                scheduleRow.set("SCHEDULED_TASK_ID", scheduledTaskID);
                                scheduleRow.set("DEPLOYMENT_TASK_ID", taskID);
                                tasksDO.addRow(scheduleRow);
                            }
                        }
                    } else if(isAlreadyScheduledTask){
                        ApiFactoryProvider.getSchedulerAPI().removeScheduler(ApiFactoryProvider.getSchedulerAPI().getScheduleNameForTask(scheduledTaskID));
                        tasksDO.deleteRows("OSDTaskSchedulerMapping",new Criteria(Column.getColumn("OSDTaskSchedulerMapping","DEPLOYMENT_TASK_ID"),taskID,QueryConstants.EQUAL));
                    }
                }

                taskSettingsRow.set("BANDWIDTH", bandwidth);
                // Unicast zero-touch tasks and unicast live tasks start without waiting
                // (INITIATION_WAIT_TIME 0); every other combination stores the requested wait
                // time.
                if ((broadcastType == 1) && (targetType == 2 || isLiveTask)) {
                    taskSettingsRow.set("INITIATION_WAIT_TIME", 0);
                } else {
                    taskSettingsRow.set("INITIATION_WAIT_TIME", waitTime);
                }

                tasksDO.addRow(taskSettingsRow);

                // Live tasks get a status row at commit with TASK_STATUS 2, CURRENT_EXECUTION true
                // and TASK_COMPLETED_AT -3. This row is added on every commit of a live task,
                // including later edits.
                if(isLiveTask) {
                    Row taskStatusRow = new Row("OSDDeploymentTaskStatus");
                    taskStatusRow.set("DEPLOYMENT_TASK_ID", taskID);
                    taskStatusRow.set("TASK_INITIATED_AT", System.currentTimeMillis());
                    taskStatusRow.set("TASK_STATUS", 2);
                    taskStatusRow.set("TASK_REMARKS", "one time task status for instant task");
                    taskStatusRow.set("CURRENT_EXECUTION", Boolean.TRUE);
                    taskStatusRow.set("TASK_INITIATED_BY", user.getName());
                    taskStatusRow.set("TASK_COMPLETED_AT", -3);
                    taskStatusRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    tasksDO.addRow(taskStatusRow);
                }
                taskRow.set("SCHEDULE_TYPE",scheduleType);
                taskRow.set("COMMITTED",0);
                tasksDO.updateRow(taskRow);
                SyMUtil.getPersistence().update(tasksDO);
                // The creation event is written only on the first commit, while the row is still
                // new; edits of a committed task skip it.
                if(isNewTask){
                	logDeploymentTemplateCreatedEvent(taskRow,taskSettingsRow,isLiveTask,user);
                }
                responseMap.put("isTaskCommitted", Boolean.TRUE);
                responseMap.put("taskID", taskID);

                boolean isBroadcastModify = false;
                boolean isScheduleModify = false;
                // For edits of tasks that are not zero-touch, a schedule change is counted only
                // when the new type is 1 or 2, so removing a schedule is not counted. Zero-touch
                // tasks report through updateZeroTouchMETrackListeners instead, using the change
                // flags computed here, which stay false on the first commit.
                if(isModify && !isNewTask){
                    isBroadcastModify = (existingBroadcastType != broadcastType);
                    isScheduleModify = (existingScheduleType != scheduleType);
                    if((isScheduleModify)&&(!taskType.equalsIgnoreCase("zeroTouchTask"))){
                        if(scheduleType == 1 || scheduleType ==2){
                            OSDMETrackUtil.getInstance().invokeDeploymentTaskMETrackListener(isScheduleModify);
                        }
                    }
                }
                if(taskType.equalsIgnoreCase("zeroTouchTask")){
                	updateZeroTouchMETrackListeners(isModify, isBroadcastModify, isScheduleModify, broadcastType, scheduleType, mediaType);
				}
            }
    		
    		return responseMap;
		}
    	catch(APIException e) {
    		throw e;
		}
    	catch(Exception e) {
    		if (isModify && taskType.equalsIgnoreCase("zeroTouchTask")) {
				OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_TASK_MODIFY_FAILED");
			}
    		osdLogger.log(Level.WARNING, "Exception occurred while modifying deployment task..." , e);
    		throw new APIException("GENERIC0005",e.getMessage(),new String[]{});
		}
    }

    /**
     * Maps the task kind to TARGET_TYPE: "zeroTouchTask" gives 2, "defaultTask" with loaded target
     * machines gives 0, and everything else gives 1. Example: a default task without targets gets
     * 1 and gains 0 once a target exists, while a live task stays 1 even with targets.
     */
    private int getTaskTargetType(boolean isMACAdded, String taskType) {
        int defaultTargetType = 1;
        if(isMACAdded && taskType.equalsIgnoreCase("defaultTask")){
            return 0;
        }
        else if(taskType.equalsIgnoreCase("zeroTouchTask")){
            return 2;
        }
        return defaultTargetType;
    }

    /**
     * Writes the creation event with the task name, then counts a metric. Live tasks add to the
     * instant-task count; other tasks that are not zero-touch report their WOL, scheduling and
     * unicast choices. The target type is read back from the database, so it reflects the value
     * just saved.
     */
    private void logDeploymentTemplateCreatedEvent(Row taskRow, Row taskSettingsRow, Boolean isLiveTask, User user) throws APIException, DataAccessException {

        String i18nKey = "osd.task.TASK_CREATED_EVENT";
        Object i18nArgs = taskRow.get("TASK_NAME");
        DCEventLogUtil.getInstance().addEvent(10021, user.getName(), null, i18nKey, i18nArgs, false);
        int targetType = getTaskTargetType(Long.valueOf(Long.parseLong(taskRow.get("DEPLOYMENT_TASK_ID").toString())));
        if(isLiveTask){
            OSDMETrackUtil.getInstance().invokeInstantTaskListener("INSTANT_TASK_CREATED_COUNT");
        } else {
            Boolean isWOLEnable = Boolean.parseBoolean(taskSettingsRow.get("WAKE_ON_LAN").toString());
            Boolean isScheduledTask = Integer.parseInt(taskRow.get("SCHEDULE_TYPE").toString()) != 0;
            Boolean isUnicast = Integer.parseInt(taskSettingsRow.get("BROADCAST").toString()) == 1;
            if(!(targetType == 2)){
                OSDMETrackUtil.getInstance().invokeDeploymentTaskMETrackListener(isWOLEnable, isScheduledTask, isUnicast);
			}
        }

    }
    
    /**
     * Sends zero-touch edits down the zero-touch path. Other kinds are loaded with every related
     * table, excluding deleted tasks, and passed to the validating overload with isModify true.
     */
    public Map modifyDeploymentTask(Long taskID, String taskType, Map deploymentTaskMap, User user) {
        if (taskType.equalsIgnoreCase("zeroTouchTask")) {
            return modifyZeroTouchDeploymentTask(deploymentTaskMap, user, taskID);
        }
        Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), taskID,QueryConstants.EQUAL);
        taskCriteria = taskCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.NOT_EQUAL));
        DataObject tasksDO = DeploymentTaskUtil.getInstance().getCompleteDeploymentTaskDO(taskCriteria);
    	return modifyDeploymentTask(taskID, taskType, deploymentTaskMap, user, tasksDO,true);
    }

    /**
     * Retries selected resources of a zero-touch task's latest execution. If the task is not
     * running, its latest status row is made current again with a new start time. Deployments of
     * that execution with status 25, 27 or 30 whose resource is in resourceIDs are first set to 22
     * with the component-installation-yet-to-start remark. Status 25 then restarts component
     * installation, while 27 and 30 resend the media boot request. isRetryInitiated is true only
     * when at least one deployment matched.
     */
    public Map retryTaskTargets(Long taskID, Map resourceMap, User user) {
    	Map responseMap = new HashMap();
        try {
        	
            responseMap.put("isRetryInitiated", false);
            // Get Task mapped to task id
            Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskID);

            List resourceIdsList = (List) resourceMap.get("resourceIDs");
            DataObject taskDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL));
            // The latest execution must have an OSDTaskToRemoteOfficeRel row, because its office
            // ID is parsed here and passed to component installation.
            Long remoteOfficeId = Long.parseLong(taskDO.getFirstValue("OSDTaskToRemoteOfficeRel", "BRANCH_OFFICE_ID").toString());

            if (!OSDTaskConfigUtil.getInstance().isTaskRunning(taskID)) {
                Row taskStatusRow = taskDO.getFirstRow("OSDDeploymentTaskStatus");
                taskStatusRow.set("CURRENT_EXECUTION", Boolean.TRUE);
                taskStatusRow.set("TASK_INITIATED_AT", System.currentTimeMillis());
                taskDO.updateRow(taskStatusRow);
                SyMUtil.getPersistence().update(taskDO);
            }

            List<Long> taskDeploymentIdsList = DBUtil.getColumnValuesAsList(taskDO.getRows("OSDTaskToAuditMapping"), "DEPLOYMENT_ID");
            // Failed component installation and failed media booting states that can be retried
            int[] zeroTouchStatus = { 25, 27, 30 };

            Criteria resourceToDeploymentCriteria = new Criteria(Column.getColumn("DeploymentToResourceRel", "DEPLOYMENT_ID"), taskDeploymentIdsList.toArray(), QueryConstants.IN);
            resourceToDeploymentCriteria = resourceToDeploymentCriteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), zeroTouchStatus, QueryConstants.IN));
            resourceToDeploymentCriteria = resourceToDeploymentCriteria.and(new Criteria(Column.getColumn("DeploymentToResourceRel", "OSD_RESOURCE_ID"), resourceIdsList.toArray(), QueryConstants.IN));
            DataObject deploymentToResourceDO = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(resourceToDeploymentCriteria);

            if(deploymentToResourceDO != null && !deploymentToResourceDO.isEmpty()){

                responseMap.put("isRetryInitiated", true);
                Iterator<Row> itr = deploymentToResourceDO.getRows("DeploymentDetails");

                while (itr.hasNext()){
                	Row deploymentDetailsRow = itr.next();
                	Long deploymentId = Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString());
                    int status = Integer.parseInt(deploymentDetailsRow.get("DEPLOYMENT_STATUS").toString());
                    // The resource is found by matching this deployment in DeploymentToResourceRel
                    // within the same DataObject.
                    Long resourceId = Long.parseLong(deploymentToResourceDO.getRow("DeploymentToResourceRel", new Criteria(Column.getColumn("DeploymentToResourceRel", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL)).get("OSD_RESOURCE_ID").toString());

                	DeploymentUtil.getInstance().updateZeroTouchStatus(deploymentId, 22,I18N.getMsg("osd.zero.touch.COMPONENT_INSTALLATION_YET_TO_START") );
                    switch (status) {
                        case 25:
                            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_RETRY_COMPONENT_INSTALLATION");
                            DeploymentUtil.getInstance().initiateComponentInstallation(deploymentId,taskStatusID , remoteOfficeId, user.toString(), taskID);
                            break;
                        case 27:
                        case 30:
                            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_RETRY_MEDIA_BOOTING");
                            DeploymentUtil.getInstance().sendPeMediaBootReqToAgent(taskStatusID,deploymentId, resourceId,taskID);
                            break;
                    }
                }
            }

            return responseMap;
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while retrying deploymentTaskTargets..." , e);
            throw new WebApplicationException();
        }
    }



    /**
     * Lists the resource IDs of the latest execution whose deployments are not removed (IS_REMOVED
     * 0) and stopped at status 25, the failed component-installation state. The list is empty when
     * there are none.
     */
    public Map getFailedDeploymentTaskTargets(Long taskID) {

	    Map responseMap = new HashMap();
        try {
            Long taskStatusID = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskID);

            // Get Failed Component installation for components
            DataObject taskDetailsDO = OSDTaskConfigUtil.getInstance().getDeploymentTaskDetailsDO(new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusID, QueryConstants.EQUAL));
            List deploymentIDsList = DBUtil.getColumnValuesAsList(taskDetailsDO.getRows("OSDTaskToAuditMapping"),"DEPLOYMENT_ID");
            int[] zeroTouchStatus = { 25 };
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIDsList.toArray(), QueryConstants.IN);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), 0, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), zeroTouchStatus, QueryConstants.IN));
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentToResourceDO(criteria);
            List<Long> taskResourceIds = new ArrayList<>();

            if(deploymentDO != null && !deploymentDO.isEmpty()) {
            	taskResourceIds = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentToResourceRel"), "OSD_RESOURCE_ID");
            }
            responseMap.put("failedTaskTargets" , taskResourceIds);
            return responseMap;
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting failed deployment task targets..." , e);
            throw new WebApplicationException();
        }
    }

    /**
     * Records zero-touch metrics after a commit. On add, the broadcast type, schedule type and
     * media type are each counted once. On modify, only a changed broadcast or schedule type is
     * counted, followed by a modify-success count. Values with no case, such as schedule type 0 or
     * media type -1, count nothing. Example: an edit from unicast to multicast with the schedule
     * unchanged records the multicast task count and ZTD_TASK_MODIFY_SUCCESS.
     */
    public void updateZeroTouchMETrackListeners(boolean isModify, boolean isBroadcastModify, boolean isScheduleModify, int broadcastType, int scheduleType, int mediaType) {
        if (!isModify || isBroadcastModify) {
            switch (broadcastType) {
                case 1:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_UNICAST_TYPE_TASK ");
                    break;
                case 2:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MULTICAST_TYPE_TASK");
            }
        }
        if(!isModify || isScheduleModify){
            switch (scheduleType){
                case 1:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_SCHEDULED_ONCE_TASK");
                    break;
                case 2:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_SCHEDULED_REPEATED_TASK");
            }
        }
        if(!isModify){
            switch (mediaType){
                case 1:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_PXE_MEDIA_TASK_COUNT");
                    break;
                case 2:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_USB_MEDIA_TASK_COUNT");
                    break;
                case 3:
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_ISO_MEDIA_TASK_COUNT");
                    break;
            }
        }
        if(isModify){
            OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_TASK_MODIFY_SUCCESS");
        }
    }
}
