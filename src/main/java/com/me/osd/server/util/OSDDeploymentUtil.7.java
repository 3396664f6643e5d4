package com.me.osd.server.util;

import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDeploymentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Maps the numeric DEPLOYMENT_STATUS to the export text for the deployment column. Several
     * numeric codes collapse to one label. Status 2 shows the completed percentage instead, for
     * example 42.5 becomes "42.50 %". Unlisted codes give an empty string. A missing property
     * value throws when toString is called.
     */
    public String getDeploymentStatusExportHTMLString(final TransformerContext tc) throws Exception {
        String deploymentStatus = "";
        final int status = Integer.parseInt(tc.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (status) {
            case -3: {
                deploymentStatus = I18N.getMsg("osd.common.MISSEDSCHEDULE", new Object[0]);
                break;
            }
            case -2:
            case 1:
            case 36:
            case 37:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 19:
            case 20:
            case 21: {
                deploymentStatus = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                break;
            }
            case -1: {
                deploymentStatus = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                break;
            }
            case 34:
            case 33:
            case 30:
            case 27:
            case 25:
            case 0: {
                deploymentStatus = I18N.getMsg("osd.common.FAILED", new Object[0]);
                break;
            }
            case 3: {
                deploymentStatus = I18N.getMsg("osd.audit.deployment.DEPLOYMENT_SCHEDULED", new Object[0]);
                break;
            }
            case 2: {
                // The cast assumes the percentage arrives as a Float. A null gives "null %"
                // through String.format.
                final Float percentComplete = (Float) tc.getAssociatedPropertyValue("DeploymentInProgress.COMPLETED_PERCENT");
                deploymentStatus = String.format("%.2f", percentComplete) + " %";
                break;
            }
            case 5: {
                deploymentStatus = I18N.getMsg("osd.common.STOPPED", new Object[0]);
                break;
            }
            case 13: {
                deploymentStatus = I18N.getMsg("osd.audit.deployment.CONFLICT", new Object[0]);
                break;
            }
            case 15: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_LIMIT_EXCEEDED", new Object[0]);
                break;
            }
            case 16: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_APPROVAL_PENDING", new Object[0]);
                break;
            }
            case 17: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_DOWNGRADE_DENIED", new Object[0]);
                break;
            }
            case 18: {
                deploymentStatus = I18N.getMsg("osd.common.SLOW_RESPONSIVE_TARGET", new Object[0]);
                break;
            }
            case 14: {
                deploymentStatus = I18N.getMsg("osd.audit.deployment.CONNECTED", new Object[0]);
                break;
            }
            case 26:
            case 24:
            case 23:
            case 32:
            case 31:
            case 29:
            case 28: {
                deploymentStatus = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                break;
            }
            case 35: {
                deploymentStatus = I18N.getMsg("osd.common.LICENSE_RETIRED_TARGET", new Object[0]);
                break;
            }
            default: {
                deploymentStatus = "";
                break;
            }
        }
        return deploymentStatus;
    }
    /**
     * Maps DEPLOYMENT_STATUS to the post-deployment column text. This differs from the deployment
     * mapping. For example, 37 shows as completed for the deployment but failed for
     * post-deployment.
     */
    public String getPostDeploymentStatusExportHTMLString(final TransformerContext tc) throws Exception {
        String postDeploymentStatus = "";
        final int status = Integer.parseInt(tc.getAssociatedPropertyValue("DeploymentDetails.DEPLOYMENT_STATUS").toString());
        switch (status) {
            case 37:
            case -3:
            case 35:
            case 34:
            case 33:
            case 30:
            case 27:
            case 25:
            case 19:
            case 17:
            case 15:
            case 13:
            case 0: {
                postDeploymentStatus = I18N.getMsg("osd.common.FAILED", new Object[0]);
                break;
            }
            case -2:
            case 36:
            case 1: {
                // Here the text depends on the machine action: 1 gives the shutdown text and 2
                // gives the restart text. Any other value leaves the string empty.
                final int machineAction = Integer.parseInt(tc.getAssociatedPropertyValue("PostDeploymentActions.MACHINE_ACTION").toString());
                if (machineAction == 1) {
                    postDeploymentStatus = I18N.getMsg("osd.audit.deployment.SHUTDOWN_INITIATED", new Object[0]);
                    break;
                }
                if (machineAction == 2) {
                    postDeploymentStatus = I18N.getMsg("osd.audit.deployment.RESTART_INITIATED", new Object[0]);
                    break;
                }
                break;
            }
            case -1:
            case 32:
            case 31:
            case 29:
            case 28:
            case 26:
            case 24:
            case 23:
            case 22:
            case 18:
            case 16:
            case 14:
            case 4:
            case 3: {
                postDeploymentStatus = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                break;
            }
            case 2: {
                postDeploymentStatus = I18N.getMsg("osd.common.PENDING", new Object[0]);
                break;
            }
            case 5: {
                postDeploymentStatus = I18N.getMsg("osd.common.STOPPED", new Object[0]);
                break;
            }
            case 7: {
                postDeploymentStatus = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                break;
            }
            case 6: {
                // Status 6 shows the stored in-progress remark verbatim, and a null remark throws.
                postDeploymentStatus = tc.getAssociatedPropertyValue("DeploymentDetails.PD_INPROGRESS_REMARKS").toString();
                break;
            }
            case 12: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.INSTALLING_PACKAGES", new Object[0]);
                break;
            }
            case 11: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.INSTALLING_DRIVERS", new Object[0]);
                break;
            }
            case 10: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.ADDING_USER_ACCOUNTS", new Object[0]);
                break;
            }
            case 9: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN", new Object[0]);
                break;
            }
            case 8: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]);
                break;
            }
            case 20: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.CHANGING_SID", new Object[0]);
                break;
            }
            case 21: {
                postDeploymentStatus = I18N.getMsg("osd.audit.deployment.USER_PROFILE_RESTORE", new Object[0]);
                break;
            }
        }
        return postDeploymentStatus;
    }

    /**
     * The columnName match ignores case. An unknown name returns an empty string, but STATUS is
     * still parsed first and must be present. The same STATUS code means different things for the
     * download and installation columns.
     */
    public String getDeploymentApplicationStatusExportHTLMString(final TransformerContext tc, final String columnName) throws Exception {
        String status = "";
        final int applicationStatus = Integer.parseInt(tc.getAssociatedPropertyValue("PDPackageManagement.STATUS").toString());
        if (columnName.equalsIgnoreCase("DownloadStatus")) {
            switch (applicationStatus) {
                case 7: {
                    status = I18N.getMsg("osd.common.TIMEDOUT", new Object[0]);
                    break;
                }
                case 3: {
                    status = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    break;
                }
                case 0:
                case 1:
                case 2:
                case 5:
                case 6: {
                    status = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                }
                case -1: {
                    status = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break;
                }
                case 4: {
                    status = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                }
            }
        }
        else if (columnName.equalsIgnoreCase("InstallationStatus")) {
            switch (applicationStatus) {
                case 0:
                case 4: {
                    status = I18N.getMsg("osd.common.FAILED", new Object[0]);
                    break;
                }
                case 1: {
                    status = I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    break;
                }
                case 2: {
                    status = I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    break;
                }
                case 6:
                case 7: {
                    status = I18N.getMsg("osd.common.TIMEDOUT", new Object[0]);
                    break;
                }
                case -1:
                case 3:
                case 5: {
                    status = I18N.getMsg("osd.common.NOT_STARTED", new Object[0]);
                    break;
                }
            }
        }
        else if (columnName.equalsIgnoreCase("InstallationTimeTaken")) {
            // Durations need both the start and end times present and numeric; formatting is left
            // to the duration helper.
            final Long startTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.INSTALLATION_START_TIME").toString());
            final Long endTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.INSTALLATION_END_TIME").toString());
            status = DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime);
        }
        else if (columnName.equalsIgnoreCase("DownloadTimeTaken")) {
            final Long startTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.DOWNLOAD_START_TIME").toString());
            final Long endTime = Long.parseLong(tc.getAssociatedPropertyValue("PDPackageManagement.DOWNLOAD_END_TIME").toString());
            status = DeploymentUtil.getInstance().getDurationStringForTask(startTime, endTime);
        }
        return status;
    }

    /**
     * Scans deployments whose status is in the post-deployment in-progress set, optionally
     * narrowed to the given IDs, and marks stale ones as status 37 with a remark. Returns true
     * only when no matched deployment was still within its time window; it also returns true when
     * nothing matched or when any exception was caught, so callers cannot tell "all timed out"
     * from "query failed".
     */
    public boolean checkAndUpdatePostDeploymentTimeOut(final List<Long> deploymentIds) {
        boolean isPostDeploymentTerminated = true;
        try {
            this.osdLogger.log(Level.INFO, "Inside checkAndUpdateApplicationDownloadTimeout");
            final Long systemCurrentTimeInMillis = System.currentTimeMillis();
            final SelectQuery deploymentDetailsSelectQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
            deploymentDetailsSelectQuery.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 2));
            deploymentDetailsSelectQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, 2));
            deploymentDetailsSelectQuery.addJoin(new Join("DeploymentDetails", "DeploymentToBranchOfficeRel", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, 2));
            Criteria postDeploymentInProgress = new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"), OSDConstants.POST_DEPLOYMENT_IN_PROGRESS_STATUSSES, 8);
            // A null or empty list means no ID filter, so every in-progress deployment in the
            // table is checked, not none.
            if (deploymentIds != null && !deploymentIds.isEmpty()) {
                postDeploymentInProgress = postDeploymentInProgress.and(new Criteria(Column.getColumn("DeploymentDetails","DEPLOYMENT_ID"), deploymentIds.toArray(), 8));
            }
            deploymentDetailsSelectQuery.addSelectColumn(Column.getColumn(null, "*"));
            deploymentDetailsSelectQuery.setCriteria(postDeploymentInProgress);
            final DataObject deploymentDetailsDO = SyMUtil.getPersistence().get(deploymentDetailsSelectQuery);
            // All changes are collected on the one DataObject and written in a single update after
            // the loop; an exception mid-loop skips that write, so none of the row changes made so
            // far are saved.
            if (!deploymentDetailsDO.isEmpty()) {
                Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
                while (deploymentDetailsRows.hasNext()) {
                    final Row deploymentDetailsRow = deploymentDetailsRows.next();
                    // The PostDeploymentActions and branch-office rows are looked up inside the
                    // already fetched DataObject, not the database; the joins above are what make
                    // them present. A missing row gives a null and the exception ends the whole
                    // scan.
                    final Criteria postDeploymentActionsCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), deploymentDetailsRow.get("TEMPLATE_ID"), 0);
                    final Row postDeploymentActionsRow = deploymentDetailsDO.getRow("PostDeploymentActions", postDeploymentActionsCriteria);
                    final int deploymentMachineAction = Integer.parseInt(postDeploymentActionsRow.get("MACHINE_ACTION").toString());
                    final Long postDeploymentLastUpdatedTime = Long.parseLong(deploymentDetailsRow.get("PD_LAST_UPDATED_TIME").toString());
                    final Long deploymentID = Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString());
                    final Long templateID = Long.parseLong(deploymentDetailsRow.get("TEMPLATE_ID").toString());
                    final Criteria criteria = new Criteria(Column.getColumn("DeploymentToBranchOfficeRel", "DEPLOYMENT_ID"), deploymentID, 0);
                    final Long remoteOfficeId = Long.parseLong(deploymentDetailsDO.getRow("DeploymentToBranchOfficeRel", criteria).get("BRANCH_OFFICE_ID").toString());
                    // A PD_LAST_UPDATED_TIME of -1 means post-deployment never reported progress,
                    // so the start-time rule in the else branch applies instead of the inactivity
                    // rule.
                    if (postDeploymentLastUpdatedTime != -1L) {
                        // The deployment is left alone if it reported within the last 30 minutes
                        // (1800000 ms), or if package installation or package replication to its
                        // branch office is still running. For example, a last update at 10:00
                        // stays open until 10:30 exactly, since the check uses >=.
                        if (postDeploymentLastUpdatedTime + 1800000L >= systemCurrentTimeInMillis || this.isPackageInstallationInProgress(deploymentID) || OSDPackageUtil.getInstance().isPackageReplicationStillInProgress(remoteOfficeId, templateID, -1)) {
                            isPostDeploymentTerminated = false;
                            continue;
                        }
                        // Tasks in status 2 or -1 are the ones closed out with status 11 and the
                        // timed-out text; the remark is read afterwards so it reflects the step
                        // that was reached.
                        final int[] taskStatusArray = { 2, -1 };
                        this.checkAndUpdateOverallPostDeploymentStatusActions(deploymentID, taskStatusArray, 11, I18N.getMsg("osd.common.TIMEDOUT", new Object[0]));
                        String remarks = this.getCurrentPostDeploymentRemarks(deploymentID, 11);
                        // With a known step the remark says where the timeout happened; without
                        // one it falls back to the generic no-response message.
                        if (remarks != null) {
                            remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT_OCCURED_AT", new Object[]{ remarks });
                        }
                        else {
                            remarks = I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]);
                        }
                        OSDDriverLibraryUtil.getInstance().markYetToStartDeviceDriverStatusAsFailed(Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString()));
                        deploymentDetailsRow.set("DEPLOYMENT_STATUS", 37);
                        deploymentDetailsRow.set("REMARKS", remarks);
                        deploymentDetailsDO.updateRow(deploymentDetailsRow);
                        this.osdLogger.log(Level.INFO, "Post deployment timeout is updated for deployment Id {0}", deploymentID);
                    }
                    else {
                        // For machine action 2 the clock starts at COMPLETED_TIME, otherwise at
                        // PD_START_TIME. A null in the chosen column fails on unboxing and ends
                        // the scan.
                        final long postDeploymentStartedTime = (deploymentMachineAction == 2) ? ((Long) deploymentDetailsRow.get("COMPLETED_TIME"))
                                : ((Long) deploymentDetailsRow.get("PD_START_TIME"));
                        final long residualPostDeploymentStartTime = systemCurrentTimeInMillis - postDeploymentStartedTime;
                        final Object postDeploymentTimeOut = OSDUtil.getInstance().getPostDeploymentTimeout();
                        // The configurable timeout is compared in milliseconds against the elapsed
                        // time; equal counts as still running.
                        if (residualPostDeploymentStartTime <= Long.valueOf(postDeploymentTimeOut.toString())) {
                            isPostDeploymentTerminated = false;
                            continue;
                        }
                        OSDDriverLibraryUtil.getInstance().markYetToStartDeviceDriverStatusAsFailed(Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString()));
                        deploymentDetailsRow.set("DEPLOYMENT_STATUS", 37);
                        deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOY_FAILED_NO_RESPONSE", new Object[0]));
                        deploymentDetailsDO.updateRow(deploymentDetailsRow);
                    }
                }
                SyMUtil.getPersistence().update(deploymentDetailsDO);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception checkAndUpdatePostDeploymentTimeOut : ", e);
        }
        return isPostDeploymentTerminated;
    }

    /**
     * For each deployment ID, resolves its task and tries to finish that task. A lookup failure is
     * logged and the task ID stays null, which is still passed on. A null list fails at forEach
     * and is caught by the outer handler.
     */
    public void checkAndTerminateZeroTouchDeploymentTask(final List<Long> deploymentIds) {
        try {
            deploymentIds.forEach(depId -> {
                Long taskStatusId = null;
                try {
                    taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(depId);
                } catch (Exception e) {
                    osdLogger.log(Level.WARNING, "Exception checkAndTerminateZeroTouchDeploymentTask  : ",e);
                }
                terminateZeroTouchDeploymentTask(taskStatusId);
            });
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception checkAndTerminateZeroTouchDeploymentTask : ", ex);
        }
    }

    /**
     * Finishes a zero-touch task (deployment type 4) only once every deployment of the task has
     * reached a final state. It then records the current targets and sets the task's overall
     * remark.
     */
    public void terminateZeroTouchDeploymentTask(final Long taskStatusId) {
        try {
            final List<Long> overallDeploymentIDs = OSDTaskProcessUtil.getInstance().getDeploymentIdsForTask(taskStatusId);
            Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), overallDeploymentIDs.toArray(), 8);
            criteria = criteria.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_TYPE"), 4, 0));
            final DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria);
            if (deploymentDO != null && !deploymentDO.isEmpty()) {
                final int[] deploymentStatusArray = { 0, 13, 15, 35, 25, 27, 30 };
                final Criteria failedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentStatusArray, 8);
                // The counts come from filtering the fetched rows in memory. The four status
                // groups don't overlap, so their sum can equal the task's deployment count only if
                // each deployment sits in exactly one final group.
                final Integer failedDeploymentsCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", failedCriteria), "DEPLOYMENT_STATUS").size();
                final Criteria stoppedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), Integer.valueOf(5), 0);
                final Integer stoppedDeploymentsCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", stoppedCriteria), "DEPLOYMENT_STATUS").size();
                final int[] deploymentSuccessStatus = { 1, 7, -2, 6, 8, 9, 10, 11, 12, 19, 20, 21, 36, 37 };
                final Criteria successCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), deploymentSuccessStatus, 8);
                final Integer successDeploymentsCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", successCriteria), "DEPLOYMENT_STATUS").size();
                final int[] mediaGenerationStatusArray = { 34, 33 };
                final Criteria mediaGenerationFailedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), mediaGenerationStatusArray, 8);
                final Integer mediaGenerationFailedCount = DBUtil.getColumnValuesAsList(deploymentDO.getRows("DeploymentDetails", mediaGenerationFailedCriteria), "DEPLOYMENT_STATUS").size();
                // The comparison uses the full ID list of the task, but the rows are limited to
                // type 4. If any deployment of another type belongs to the task, the sums fall
                // short and the task is never finished here.
                if (failedDeploymentsCount + stoppedDeploymentsCount + successDeploymentsCount + mediaGenerationFailedCount == overallDeploymentIDs.size()) {
                    // The loop body is empty. Each row is handed to
                    // addOrUpdateOSDCurrentDeploymentTargets in the update clause.
                    for (final Iterator iterator = deploymentDO.getRows("DeploymentDetails"); iterator.hasNext(); getInstance().addOrUpdateOSDCurrentDeploymentTargets((Row) iterator.next())) {
                    }
                    // Precedence matters. All stopped gives task status 4. A mix of only stopped
                    // and failed gives 6. All media-generation failures give 10. Anything else,
                    // including partial failure with some successes, is reported as completed (3).
                    if (stoppedDeploymentsCount == overallDeploymentIDs.size()) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 4, I18N.getMsg("osd.task.STOPPED",new Object[0]));
                    } else if (stoppedDeploymentsCount + failedDeploymentsCount == overallDeploymentIDs.size()) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 6, I18N.getMsg("osd.task.FAILED",new Object[0]));
                    } else if (mediaGenerationFailedCount == overallDeploymentIDs.size()) {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 10, I18N.getMsg("osd.media.common.GENERATION_MEDIA_FAILED",new Object[0]));
                    } else {
                        OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 3, I18N.getMsg("osd.task.COMPLETED",new Object[0]));
                    }
                }
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception terminateZeroTouchDeploymentTask : ", ex);
        }
    }

}
