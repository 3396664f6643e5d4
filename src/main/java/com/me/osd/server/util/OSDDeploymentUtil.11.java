package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.server.admin.OSDPackage;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDDeploymentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Loads templates together with their post-deployment actions, target computer details, image
     * and OSD resource rows in one query. The caller's criteria may refer to any of these tables.
     */
    public DataObject getTemplateDomainCredentialDO(Criteria domainCredentialCriteria) throws Exception {
        try {
            SelectQuery templateDomainQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
            templateDomainQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, 2));
            templateDomainQuery.addJoin(new Join("PostDeploymentActions", "TargetComputerDetails", new String[]{"ACTIONS_ID"}, new String[]{"ACTIONS_ID"}, 2));
            templateDomainQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, 2));
            templateDomainQuery.addJoin(new Join("ImageDetails", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 2));
            templateDomainQuery.addSelectColumn(Column.getColumn(null, "*"));
            templateDomainQuery.setCriteria(domainCredentialCriteria);
            return SyMUtil.getPersistence().get(templateDomainQuery);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting TemplateDomainCredentialDO...", e);
            throw e;
        }
    }

    public DataObject getMacSettingsDomainDO(String domainName) throws Exception {
        try {
            // Matches DOMAIN_NAME without case sensitivity, because of the false flag.
            Criteria macSettingsDomainCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "DOMAIN_NAME"), domainName, 0, false);
            return SyMUtil.getPersistence().get("MacSettingsDomains", macSettingsDomainCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting MacSettingsDomainDO...", e);
            throw e;
        }
    }

    public void deleteTemplates(List templateIDList) throws Exception {
        try {
            List<Long> templatesToHide = new ArrayList<>();
            List<Long> templatesToDelete = new ArrayList<>();
            for (Object templateIDObj : templateIDList) {
                Long templateID = Long.parseLong(templateIDObj.toString());
                List<Long> previousVersions = OSDDeploymentUtil.getInstance().getAllTemplateVersions(templateID);
                // Every version of each template is collected, so hiding or deleting always covers
                // the whole version chain, not just the ID that was passed in.
                int templateResponseCheck = OSDDeploymentUtil.getInstance().getTemplateConfiguredStatus(templateID, previousVersions);
                // Templates still referenced by a task or deployment are hidden instead of deleted
                if (templateResponseCheck == 500) {
                    Criteria taskInfoCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateID, 0);
                    DataObject deleteTaskDO = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskInfoCriteria);
                    // The persistence update is called even when no task info row matched, in
                    // which case nothing changes.
                    if (!deleteTaskDO.isEmpty()) {
                        // Marks the referencing task rows with COMMITTED -2. The later task-info
                        // delete only removes rows with COMMITTED -1, so these rows survive.
                        deleteTaskDO.set("OSDDeploymentTaskInfo", "COMMITTED", -2);
                    }
                    SyMUtil.getPersistence().update(deleteTaskDO);
                    templatesToHide.addAll(previousVersions);
                } else if (templateResponseCheck == 501) {
                    templatesToHide.addAll(previousVersions);
                } else {
                    templatesToDelete.addAll(previousVersions);
                }
            }

            // The deletes and the update run only after every template has been classified. An
            // exception part way through is logged and swallowed, so some templates can be left
            // removed and others not, with no error reaching the caller.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templatesToDelete.toArray(), 8));
            // SD task rows are removed for hidden templates as well as deleted ones.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templatesToHide.toArray(), 8));
            DataObject hideTemplateDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToHide.toArray(), 8));
            // Hidden templates keep their row with STATUS set to 0 rather than being removed.
            hideTemplateDO.set("DeploymentTemplate", "STATUS", 0);
            SyMUtil.getPersistence().update(hideTemplateDO);
            // Only task-info rows whose COMMITTED is -1 are removed for the deleted templates,
            // before the templates themselves are deleted.
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templatesToDelete.toArray(), 8)
                    .and((new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -1, 0))));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templatesToDelete.toArray(), 8));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting the templates...", e);
        }

    }

    public void updateFailedToConnectTask(boolean isOnlineTask) {
        try {
            SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(new Table("DeploymentDetails"));
            selectQuery.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping",
                    new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 2));
            selectQuery.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus",
                    new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            // Selects deployments with DEPLOYMENT_STATUS 3 whose task completion time is already
            // in the past. For online tasks, rows with completion time -2 are also selected. For
            // offline tasks, -2 rows are excluded, since -2 is also less than now.
            Criteria taskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), System.currentTimeMillis(), 7);
            if (isOnlineTask) {
                taskCriteria = taskCriteria.or(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, 0);
            } else {
                taskCriteria = taskCriteria.and(Column.getColumn("OSDDeploymentTaskStatus", "TASK_COMPLETED_AT"), -2, 1);
            }
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"),
                    3, 0);
            criteria = criteria.and(taskCriteria);
            selectQuery.setCriteria(criteria);
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            ArrayList<Long> deploymentIds = new ArrayList<>();
            if (!dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("DeploymentDetails");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentId = Long.parseLong(row.get("DEPLOYMENT_ID").toString());
                    deploymentIds.add(deploymentId);
                }
            }
            if (!deploymentIds.isEmpty()) {
                UpdateQuery updateQuery = new UpdateQueryImpl("DeploymentDetails");
                updateQuery.setCriteria(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIds.toArray(), 8));
                // All matched deployments are set to -3 with the missed-schedule remark and the
                // current time in a single update. Zero-touch follow-up runs after this, using the
                // rows already read.
                updateQuery.setUpdateColumn("DEPLOYMENT_STATUS", -3);
                updateQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.common.MISSEDSCHEDULE_REMARKS", new Object[0]));
                updateQuery.setUpdateColumn("COMPLETED_TIME", System.currentTimeMillis());
                SyMUtil.getPersistence().update(updateQuery);
                Iterator<Row> rowIterator = dataObject.getRows("DeploymentDetails");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    Long deploymentId = Long.parseLong(row.get("DEPLOYMENT_ID").toString());
                    // Deployments of type 4 also have their zero-touch task terminated and a
                    // failed-connect count recorded, once per deployment.
                    if(Integer.parseInt(row.get("DEPLOYMENT_TYPE").toString()) == 4){
                        OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
                        OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_CONNECT_TARGET_FAILED");
                    }
                }
            }

        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in updateFailedToConnectTask:", e);
        }
    }

    public long getDeploymentID(long timeStamp, String macAddress, String serviceTag, String diskDriveSerialNumber) throws Exception {
        try {
            Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            // The -1 third argument is passed through unchanged. This throws if no deployment row
            // is found, because getFirstValue is cast to a primitive long.
            DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timeStamp, -1L);
            return (long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting deployment id using macAddress , serviceTag, diskDriveSerialNumber and timestamp : ", e);
            throw e;
        }
    }

    public void updateDeploymentInitiatedByStatus(Long deploymentTaskID, Long deploymentID, String user) {
        try {
            // When a task ID is given, the task creator overrides the user argument, even if the
            // creator lookup returns null. A null or empty user leaves the row unchanged.
            if (deploymentTaskID != null) {
                user = getTaskCreatedBy(deploymentTaskID);
            }
            DataObject deploymentDO = getDeploymentDetailsDO(deploymentID);
            if (user != null && !user.isEmpty() && !deploymentDO.isEmpty()) {
                Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
                deploymentRow.set("DEPLOYMENT_INITIATED_BY", user);
                deploymentDO.updateRow(deploymentRow);
                SyMUtil.getPersistence().update(deploymentDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updating deployment Initiated by...", ex);
        }
    }

    public String getTaskCreatedBy(Long deploymentTaskID) {
        try {

            DataObject taskInfoDO = OSDTaskConfigUtil.getInstance().getTaskInfoDO(deploymentTaskID);
            if (taskInfoDO.isEmpty()) {
                return null;
            }
            // A null TASK_CREATED_BY causes an exception, which is caught and turned into a null
            // return.
            return taskInfoDO.getFirstValue("OSDDeploymentTaskInfo", "TASK_CREATED_BY").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting task created by...", ex);
        }

        return null;

    }

    public void addOrUpdateDeploymentROStatus(Long remoteOfficeID, Long deploymentID) {
        try {
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "DEPLOYMENT_ID"), deploymentID, 0);
            DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentToBranchOfficeRel", deploymentCriteria);
            // Only inserts a branch office mapping when none exists for the deployment. An
            // existing mapping is never changed, despite the method name.
            if (deploymentDO.isEmpty()) {
                Row roDeploymentRow = new Row("DeploymentToBranchOfficeRel");
                roDeploymentRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                roDeploymentRow.set("DEPLOYMENT_ID", deploymentID);
                deploymentDO.addRow(roDeploymentRow);
                SyMUtil.getPersistence().add(deploymentDO);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdateDeploymentROStatus(): ", ex);
        }
    }

    public ArrayList<Long> getPackageIDsForTemplate(long templateID) {
        ArrayList<Long> packages = new ArrayList<>();
        try {
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            if (!postDeploymentDO.isEmpty()) {
                Iterator<Row> rowIterator = postDeploymentDO.getRows("PackageToTemplateMapping");
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    packages.add((long) row.get("PACKAGE_ID"));
                }
            }
        } catch (Exception e) {
            // The template ID and exception are logged as one message parameter, so no stack trace
            // is recorded. On failure the method returns an empty list.
            osdLogger.log(Level.WARNING, "Exception in getting packageIDs for template  : ", templateID + "" + e);
        }
        return packages;
    }

    public ArrayList<Long> getPackageIDsForTemplate(long templateID, int packageType) {
        ArrayList<Long> packages = new ArrayList<>();
        try {
            Criteria packageTypeCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, 0);
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            if (!postDeploymentDO.isEmpty()) {
                // The package rows are filtered in memory with the type criteria, not by a new
                // query.
                Iterator<Row> rowIterator = postDeploymentDO.getRows("OSDPackage", packageTypeCriteria);
                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    packages.add((long) row.get("PACKAGE_ID"));
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting packageIDs for template  : ", templateID + "" + e);
        }
        return packages;
    }

    public boolean isTemplateContainsPackage(Long templateID, Integer packageType) throws Exception {
        try {
            ArrayList packages = getPackageIDsForTemplate(templateID.longValue());
            // If the template has no packages, the ID list is empty, and the result depends on how
            // the persistence layer handles an empty list.
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packages.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), packageType, 0));
            DataObject packagesDO = OSDPackage.getInstance().getOSDPackageDO(criteria);
            return !packagesDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in isTemplateContainsPackage : ", e);
            throw e;
        }
    }

    public boolean isDeploymentStopped(DataObject deploymentDO) {
        // Any missing row or unparsable status is logged and reported as not stopped. Only status
        // 5 counts as stopped.
        Boolean deploymentStopped = false;
        try {
            Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
            int status = Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
            if (status == 5) {
                deploymentStopped = true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred in isDeploymentStopped", ex);
        }
        return deploymentStopped;
    }

    public Long getTaskMappedRemoteOfficeID(Long taskId) {
        // Returns -1 when the task has no remote office mapping or the lookup fails. When there
        // are several mappings, only the first row is used.
        Long remoteOfficeId = -1L;
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDTaskToRemoteOfficeRel", "DEPLOYMENT_TASK_ID"), taskId, 0);
            DataObject taskToRemoteOfficeDO = getTaskToRemoteOfficeDO(criteria);
            if (!taskToRemoteOfficeDO.isEmpty()) {
                Row taskToRemoteOfficeRow = taskToRemoteOfficeDO.getFirstRow("OSDTaskToRemoteOfficeRel");
                remoteOfficeId = Long.parseLong(taskToRemoteOfficeRow.get("BRANCH_OFFICE_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while mapping remoteOffice to the task", ex);
        }
        return remoteOfficeId;
    }

    public String generateAuthCode(String taskType) throws APIException {
        try {

            // The code length comes from the passcode policy, so a collision retry produces a code
            // of the same length.
            Integer authCodeLength = OSDPasscodePolicyUtil.getInstance().getPasscodeLength();

            String authCode = generateRandomCodeForDeplomentTask(authCodeLength);
            Boolean isAuthCodeAvailable = Boolean.FALSE;
            if ("sdTask".equals(taskType)) {
                // For any task type other than sdTask or defaultTask, availability stays false and
                // the first generated code is returned without a uniqueness check.
                isAuthCodeAvailable = new SDTaskService().isAuthCodeAvailable(null, authCode);
            } else if ("defaultTask".equals(taskType)) {
                isAuthCodeAvailable = new DeploymentTaskService().isAuthCodeAvailable(null, authCode);
            }
            // isAuthCodeAvailable being true means the code is already taken, so only a false
            // result returns the code.
            if (!isAuthCodeAvailable) {
                return authCode;
            }

            // The code is already in use, so generate another one
            return generateAuthCode(taskType);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while generating AuthCode..{0}", new Object[]{e});
            // Every failure is wrapped as GENERIC0005, carrying the original message.
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    public DataObject getTaskToRemoteOfficeDO(Criteria criteria) throws Exception {
        try {
            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get("OSDTaskToRemoteOfficeRel", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting getTaskToRemoteOfficeDO...", ex);
            throw ex;
        }
    }

    public DataObject getZeroTouchDeploymentTargetsDO(Criteria criteria) throws Exception {
        try {
            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get("ZeroTouchDeploymentTargets", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting OnlineDeploymentTargetsDO...", ex);
            throw ex;
        }
    }

    /**
     * Unlike the sibling getters, failures here are not logged and the DataAccessException
     * propagates directly.
     */
    public DataObject getDeploymentToResourceDO(Criteria criteria) throws DataAccessException {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeploymentToResourceRel"));
        selectQuery.addJoin(new Join("DeploymentToResourceRel", "DeploymentDetails", new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1));
        selectQuery.addJoin(new Join("DeploymentToResourceRel", "OSDResource", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, 1));
        selectQuery.addSelectColumn(new Column(null, "*"));
        selectQuery.setCriteria(criteria);
        SyMUtil.getInstance();
        return SyMUtil.getPersistence().get(selectQuery);
    }

    /**
     * Blocks the calling thread until the task stops accepting targets, then runs the multicast
     * transfer and records the result. It always returns true, even when an exception is caught
     * and logged, so callers cannot use the return value to detect failure.
     */
    public boolean taskInitiationForBroadCast(Long taskStatusID, Long osdTaskID, Long timeOutmins, JSONObject taskSettingsJSON, ArrayList<Long> deploymentIds, Long templateID, String multicastIP, Integer targetType) {
        try {
            Long expectedInProgressTime = 0l;
            Long actualExceutedTime = System.currentTimeMillis();
            if (taskSettingsJSON.getLong("BROADCAST") == 2) {
                // Wait until the targets stop connecting before starting the multicast transfer
                boolean taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
                // The loop polls every 30 seconds and has no upper bound. It ends only when the
                // running check returns false. Targets of type 2 use the zero-touch wait-time
                // check on the task status ID, and all others use the plain running check on the
                // task ID.
                while (taskStatus) {
                    Thread.sleep(30000);
                    if (targetType == 2) {
                        taskStatus = OSDTaskConfigUtil.getInstance().isZeroTouchTaskInProgressLessThanWaitTime(taskStatusID);
                    } else {
                        taskStatus = OSDTaskConfigUtil.getInstance().isTaskRunning(osdTaskID);
                    }
                }
                OSDTaskProcessUtil.getInstance().addUpdatePausedTimeOutValues(osdTaskID, 0L, 1);
                // The deployment IDs passed in are replaced by a fresh read from the task status,
                // because more targets may have joined while the loop was waiting.
                deploymentIds = (ArrayList) OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusID);
                OSDTaskProcessUtil.getInstance().updateFailedToConnectTargets(osdTaskID, deploymentIds);
                OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2, I18N.getMsg("osd.task.target.TASK_RUNNING", new Object[0]));
                // The BROADCAST check repeats the outer condition and is always true here. The
                // branch therefore depends only on stopDeploymentTask returning false. When it
                // returns true, the else branch closes the task as having no connected targets.
                if (taskSettingsJSON.getLong("BROADCAST") == 2 && !(OSDTaskProcessUtil.getInstance().stopDeploymentTask(osdTaskID, deploymentIds, false))) {
                    osdLogger.log(Level.INFO, "--- Entered multicast broadcast ---");
                    long bandwidth = taskSettingsJSON.getLong("BANDWIDTH");
                    Hashtable multicastResultHash = OSDTaskProcessUtil.getInstance().startMulticastTransfer(osdTaskID, taskStatusID, deploymentIds, templateID, multicastIP, bandwidth);
                    Boolean multicastStatus = Boolean.parseBoolean(multicastResultHash.get("MULTICAST_SUCCESS").toString());
                    String multicastRemarks = multicastResultHash.get("MULTICAST_REMARKS").toString();
                    // The multicast IP usage is reset on both success and failure, before the
                    // remarks are written. It is not reset if startMulticastTransfer throws.
                    OSDTaskProcessUtil.getInstance().resetMulticastIPUsage(osdTaskID, multicastIP);
                    // Only a successful type-2 task is left with the running remark. A successful
                    // task of any other type gets status 3 with the multicast remarks.
                    if (multicastStatus && targetType == 2) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2, I18N.getMsg("osd.task.target.TASK_RUNNING", new Object[0]));
                    } else {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 3, multicastRemarks);
                    }
                    if (!multicastStatus) {
                        osdLogger.log(Level.INFO, "Going to update remarks for failed multicast with remarks: {0}", multicastRemarks);
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatusAndRemarks(deploymentIds, 0, multicastRemarks);
                    }
                    osdLogger.log(Level.INFO, "--- Exiting multicast broadcast ---");
                } else {
                    osdLogger.log(Level.INFO, "No Targets connected. Hence Multicast task is exiting.");
                    if (targetType == 2) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 6, I18N.getMsg("osd.task.FAILED", new Object[0]));
                    } else {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 3, I18N.getMsg("osd.task.COMPLETED", new Object[0]));
                    }
                }
                OSDTaskProcessUtil.getInstance().updateTaskCompletionTime(taskStatusID, System.currentTimeMillis());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in initiating OSD DeploymentTask inside taskInitiationForBroadCast...{0}", ex);
        }
        return true;
    }

}
