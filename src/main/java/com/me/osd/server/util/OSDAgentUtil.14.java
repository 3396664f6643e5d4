package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");


    //This method updates the overall post-deployment status of the deployment row

    public Row processPostDeploymentJSON(int status, Row deploymentRow, String macAddress) throws Exception {
        try {
            boolean isStandaloneDeployment = false;
            if (deploymentRow != null && !deploymentRow.getValues().isEmpty()) {
                // Only a DEPLOYMENT_TYPE of 3 counts as standalone. A null or empty row leaves the
                // flag false, and the flag only affects the tracking calls.
                isStandaloneDeployment = Integer.valueOf(deploymentRow.get("DEPLOYMENT_TYPE").toString()) == 3;
            }
            // Status 1 marks post-deployment as in progress (6). Status 5 settles the final
            // outcome. Any other status returns the row unchanged.
            if (status == 1) {
                deploymentRow.set("DEPLOYMENT_STATUS", 6);
                // -1 in PD_START_TIME means post-deployment has not started yet. The start time is
                // set only on the first status-1 report, so repeated reports keep the original
                // start.
                if (Long.parseLong(deploymentRow.get("PD_START_TIME").toString()) == -1) {
                    deploymentRow.set("PD_START_TIME", System.currentTimeMillis());
                }
                deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS", new Object[0]));
                if (isStandaloneDeployment) {
                    OSDMETrackUtil.getInstance().invokePostDeploymentStartedMETrackListener();
                }
            } else if (status == 5) {
                Long deploymentID = Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString());
                // Only tasks whose status is 2 or -1 are passed on for the timed-out update; tasks
                // already in any other state keep their result.
                int[] taskStatusArray =
                    new int[] { 2, -1 };
                // This runs before the remark lookups below, so that unfinished tasks already
                // carry their timed-out state (11) when the overall outcome is chosen.
                OSDDeploymentUtil.getInstance().checkAndUpdateOverallPostDeploymentStatusActions(deploymentID,
                    taskStatusArray, 11, I18N.getMsg("osd.common.TIMEDOUT", new Object[0]));
                // Any per-task remark under status 0 takes precedence over a timed-out remark, so
                // the deployment ends as failed configurations (19) before it can end as timed out
                // (37).
                if (OSDDeploymentUtil.getInstance().getCurrentPostDeploymentRemarks(deploymentID, 0) != null) {
                    deploymentRow.set("DEPLOYMENT_STATUS", 19);
                    deploymentRow.set("REMARKS",
                        I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_FAILED_CONFIGURATIONS", new Object[0]));
                } else if (OSDDeploymentUtil.getInstance().getCurrentPostDeploymentRemarks(deploymentID,
                    11) != null) {
                    deploymentRow.set("DEPLOYMENT_STATUS", 37);
                    deploymentRow.set("REMARKS",
                        I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_TIMEDOUT", new Object[0]));
                } else {
                    // Reached only when no task has a failed or timed-out remark. Any
                    // PDDriverInstallation row for this deployment that matches the failed driver
                    // status decides between "completed" and "partially completed". Either way the
                    // deployment status becomes 7.
                    Criteria criteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"),
                        OSDConstants.DRIVER_INSTALLATION_PD_FAILED_STATUS, 8);
                    Criteria deplCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"),
                        deploymentID, 0);
                    criteria = criteria.and(deplCriteria);
                    DataObject driverInstallStatusDO =
                        SyMUtil.getPersistence().get("PDDriverInstallation", criteria);
                    if (driverInstallStatusDO == null || driverInstallStatusDO.isEmpty()) {
                        deploymentRow.set("REMARKS",
                            I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_COMPLETED", new Object[0]));
                    } else {
                        deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_PARTIALLY_COMPLETED",
                            new Object[0]));
                    }
                    deploymentRow.set("DEPLOYMENT_STATUS", 7);
                }
                Long templateID = Long.parseLong(deploymentRow.get("TEMPLATE_ID").toString());
                Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
                Hashtable<String, Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
                // Drivers still marked yet-to-start are set to failed before the counts are read
                // on the next line, so the reported counts never include yet-to-start entries.
                OSDDriverLibraryUtil.getInstance().markYetToStartDeviceDriverStatusAsFailed(
                    Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString()));
                Map<String, Object> deviceDriverHash = OSDDriverLibraryUtil.getInstance()
                    .getDeviceStatusCountForDeployment(Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString()));
                OSDMETrackUtil.getInstance().invokeDeploymentDriverInstallationStatusCountMETrackListener(deviceDriverHash);
                Properties listenerProperties = new Properties();
                listenerProperties.put("MAC_ADDRESS", macAddress);
                // Reads the status written in one of the branches above, so this has to stay after
                // the outcome decision.
                listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
                listenerProperties.put("OS_TYPE", imageHash.get("osType"));
                // The listeners receive the MAC address, the final deployment status and the OS
                // type from the image details.
                invokeDeploymentListeners(listenerProperties, 0);
                OSDMETrackUtil.getInstance().invokePostDeploymentSuccessMETrackListener(imageHash.get("OS_TYPE").toString(),
                    imageHash.get("OS_ARCHITECTURE").toString(), (Long)imageHash.get("IMAGE_LOCATION_ID"),
                    imageHash.get("OS_NAME").toString(), isStandaloneDeployment);
            }
            // The caller receives the modified row and is responsible for persisting it, because
            // this method does not write deploymentRow itself.
            return deploymentRow;
        } catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processPostDeploymentJSON", e);
            // The exception is logged here and then rethrown, unlike the per-task handlers below,
            // which log and swallow it.
            throw e;
        }
    }


    //This method processes the Disk Adjustment Deployment Task

    public void processDiskAdjustmentChangesJSON(Row deploymentRow, DataObject postDeploymentDO, int status, Long deploymentID,
        String explanation, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject diskAdjustmentDO = OSDDeploymentUtil.getInstance().getDiskAdjustmentChangeDO(deploymentID);
            Row diskAdjustmentRow = diskAdjustmentDO.getFirstRow("PDDiskAdjustment");
            if (status == 1) {
                diskAdjustmentRow.set("STATUS", 2);
                diskAdjustmentRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                // The in-progress remark depends on the template's TARGET_DISK_ADJUSTMENT flag:
                // true gives "disk adjustment" and anything else gives "disk refresh". Without the
                // template table, the deployment remark is left as it was.
                if (postDeploymentDO.containsTable("DeploymentTemplate")) {
                    boolean diskAdjustmentValue = Boolean.parseBoolean(
                        postDeploymentDO.getFirstValue("DeploymentTemplate", "TARGET_DISK_ADJUSTMENT").toString());
                    deploymentRow.set("PD_INPROGRESS_REMARKS",
                        diskAdjustmentValue
                            ? I18N.getMsg("osd.deployment.template.DISK_ADJUSTMENT", new Object[0])
                            : I18N.getMsg("osd.deployment.template.DISK_REFRESH", new Object[0]));
                }
            } else if (status == 3) {
                diskAdjustmentRow.set("STATUS", 0);
                diskAdjustmentRow.set("REMARKS", explanation);
                diskAdjustmentRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                diskAdjustmentRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                diskAdjustmentRow.set("START_TIME", startTime);
                diskAdjustmentRow.set("END_TIME", endTime);
            } else if (status == 4) {
                diskAdjustmentRow.set("STATUS", 1);
                diskAdjustmentRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                diskAdjustmentRow.set("START_TIME", startTime);
                diskAdjustmentRow.set("END_TIME", endTime);
            }
            // The row is written back for every status, including statuses that match no branch,
            // which persist the row unchanged.
            diskAdjustmentDO.updateRow(diskAdjustmentRow);
            SyMUtil.getPersistence().update(diskAdjustmentDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDiskAdjustmentChangesJSON", ex);
        }
    }

    //This method handles the Computer Name Assignement Wait Task

    public void processComputerNameAssignWaitJSON(Row deploymentRow, int status, Long deploymentID, Integer groupID,
        String explanation, Long startTime, Long endTime) {
        try {
            DataObject computerNameAssignWaitDO = OSDDeploymentUtil.getInstance().getComputerNameAssignWaitDO(deploymentID);
            // If no row exists for this wait task, one is created on demand for the group before
            // it is updated. The arguments 16 and -1 are passed through as they are.
            if (computerNameAssignWaitDO == null || computerNameAssignWaitDO.isEmpty()) {
                computerNameAssignWaitDO =
                    populateOnDemandPostDeploymentTables(deploymentID, groupID, 16, -1);
            }
            Row computerNameAssignWaitRow = computerNameAssignWaitDO.getFirstRow("DeploymentToComputerName");
            // This task finishes with status 5, whereas the other tasks use 4. It has no failure
            // branch, so explanation is not used here.
            if (status == 1) {
                computerNameAssignWaitRow.set("WAIT_STATUS",
                    2);
                computerNameAssignWaitRow.set("WAIT_REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.COMPUTER_NAME_ASSIGN_WAIT", new Object[0]));
            } else if (status == 5) {
                computerNameAssignWaitRow.set("WAIT_STATUS",
                    1);
                computerNameAssignWaitRow.set("WAIT_REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                computerNameAssignWaitRow.set("WAIT_START_TIME", startTime);
                computerNameAssignWaitRow.set("WAIT_END_TIME", endTime);
            }
            computerNameAssignWaitDO.updateRow(computerNameAssignWaitRow);
            SyMUtil.getPersistence().update(computerNameAssignWaitDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processComputerNameAssignWaitJSON", ex);
        }
    }

    //This method handles the Boot Order Change

    public void processBootOrderChangesJSON(Row deploymentRow, int status, Long deploymentID, String explanation,
        int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject bootOrderChangeDO = OSDDeploymentUtil.getInstance().getBootOrderChangeDO(deploymentID);
            Row bootOrderChangeRow = bootOrderChangeDO.getFirstRow("PDBootOrderChange");
            if (status == 1) {
                bootOrderChangeRow.set("STATUS", 2);
                bootOrderChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.BOOT_ORDER_CHANGE", new Object[0]));
            } else if (status == 4) {
                bootOrderChangeRow.set("STATUS", 1);
                bootOrderChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                bootOrderChangeRow.set("START_TIME", startTime);
                bootOrderChangeRow.set("END_TIME", endTime);
            } else if (status == 3) {
                bootOrderChangeRow.set("STATUS", 0);
                bootOrderChangeRow.set("REMARKS", explanation);
                bootOrderChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                bootOrderChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                bootOrderChangeRow.set("START_TIME", startTime);
                bootOrderChangeRow.set("END_TIME", endTime);
            }
            bootOrderChangeDO.updateRow(bootOrderChangeRow);
            SyMUtil.getPersistence().update(bootOrderChangeDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processBootOrderChangesJSON", ex);
        }
    }

    //This method handles the Computer Name Change Task

    public void processComputerNameChangeJSON(Row deploymentRow, int status, Long deploymentID, String explanation,
        int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try {
            DataObject computerNameChangeDO = OSDDeploymentUtil.getInstance().getComputerNameChangeDO(deploymentID);
            Row computerNameChangeRow = computerNameChangeDO.getFirstRow("PDComputerNameChange");
            if (status == 1) {
                computerNameChangeRow.set("STATUS", 2);
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.CHANGING_COMPUTER_NAME", new Object[0]));
            } else if (status == 4) {
                computerNameChangeRow.set("STATUS", 1);
                computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                computerNameChangeRow.set("START_TIME", startTime);
                computerNameChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("COMPUTER_NAME_CHANGE_");
            } else if (status == 3) {
                computerNameChangeRow.set("STATUS", 0);
                computerNameChangeRow.set("REMARKS", explanation);
                computerNameChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                computerNameChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                computerNameChangeRow.set("START_TIME", startTime);
                computerNameChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("COMPUTER_NAME_CHANGE_",
                    systemErrorCode, internalErrorCode);
            }
            computerNameChangeDO.updateRow(computerNameChangeRow);
            SyMUtil.getPersistence().update(computerNameChangeDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processComputerNameChangeJSON", ex);
        }
    }

    //This method handles the Domain Change Task

    public void processDomainChangeJSON(Row deploymentRow, int status, Long deploymentID, String explanation, int systemErrorCode,
        int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try {
            DataObject domainChangeDO = OSDDeploymentUtil.getInstance().getDomainChangeDO(deploymentID);
            Row domainChangeRow = domainChangeDO.getFirstRow("PDDomainChange");
            if (status == 1) {
                domainChangeRow.set("STATUS", 2);
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.CHANGING_DOMAIN", new Object[0]));
            } else if (status == 4) {

                domainChangeRow.set("STATUS", 1);
                domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                domainChangeRow.set("START_TIME", startTime);
                domainChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("DOMAIN_CHANGE_");
            } else if (status == 3) {
                domainChangeRow.set("STATUS", 0);
                domainChangeRow.set("REMARKS", explanation);
                domainChangeRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                domainChangeRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                domainChangeRow.set("START_TIME", startTime);
                domainChangeRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_CHANGE_",
                    systemErrorCode, internalErrorCode);
            }
            domainChangeDO.updateRow(domainChangeRow);
            SyMUtil.getPersistence().update(domainChangeDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainChangeJSON", ex);
        }
    }

    //This method handles the User Account Addition Task

    public void processUserAccountJSON(Row deploymentRow, int status, Long deploymentID, String explanation, String userName,
        String groupName, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getUserAccountsDO(deploymentID);
            Criteria userCriteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, 0);
            Criteria groupCriteria =
                new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, 0);
            userCriteria = userCriteria.and(groupCriteria);
            // If no DeploymentUsers row matches, the lookup fails and the exception is logged by
            // the catch below, so the status update is lost.
            Long userID = (Long) OSDDeploymentUtil.getInstance()
                .getDeploymentUsersDO(userCriteria).getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID");
            Criteria userAccountIDCriteria =
                new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_USER_ID"), userID, 0);
            Row userAccountRow = userAccountsDO.getRow("PDUserManagement", userAccountIDCriteria);
            if (status == 1) {
                userAccountRow.set("STATUS", 2);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.LOCAL_USER_ADDITION", new Object[0]));
            } else if (status == 4) {
                userAccountRow.set("STATUS", 1);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("LOCAL_USER_");
            } else if (status == 3) {
                userAccountRow.set("STATUS", 0);
                userAccountRow.set("REMARKS", explanation);
                userAccountRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                userAccountRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("LOCAL_USER_",
                    systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            SyMUtil.getPersistence().update(userAccountsDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processUserAccountJSON", ex);
        }
    }

    //This method handles the Domain User Account Addition Task

    public void processDomainUserAccountJSON(Row deploymentRow, int status, Long deploymentID, String explanation,
        Long userAccountID, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) {
        try {
            DataObject userAccountsDO = OSDDeploymentUtil.getInstance().getDomainUserAccountsDO(deploymentID);
            Criteria userAccountIDCriteria = new Criteria(
                Column.getColumn("PDDomainUserManagement", "DOMAIN_USER_ACCOUNT_ID"), userAccountID, 0);
            Row userAccountRow = userAccountsDO.getRow("PDDomainUserManagement", userAccountIDCriteria);
            if (status == 1) {
                userAccountRow.set("STATUS", 2);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
                deploymentRow.set("PD_INPROGRESS_REMARKS",
                    I18N.getMsg("osd.audit.deployment.DOMAIN_USER_ADDITION", new Object[0]));
            } else if (status == 4) {
                userAccountRow.set("STATUS", 1);
                userAccountRow.set("REMARKS", I18N.getMsg("osd.common.COMPLETED", new Object[0]));
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance()
                    .invokePDSuccessMETrackListener("DOMAIN_USER_");
            } else if (status == 3) {
                userAccountRow.set("STATUS", 0);
                userAccountRow.set("REMARKS", explanation);
                userAccountRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                userAccountRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                userAccountRow.set("START_TIME", startTime);
                userAccountRow.set("END_TIME", endTime);
                OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("DOMAIN_USER_",
                    systemErrorCode, internalErrorCode);
            }
            userAccountsDO.updateRow(userAccountRow);
            SyMUtil.getPersistence().update(userAccountsDO);
        } catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processDomainUserAccountJSON", ex);
        }
    }
}
