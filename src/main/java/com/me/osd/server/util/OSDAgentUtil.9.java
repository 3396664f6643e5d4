package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDPackage;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    public void populatePostDeploymentTables(Long deploymentID, Long templateID, Long machineId, Long roID, Long timeStamp) throws Exception  {
        try  {
            int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateID);
            DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
            DataObject postDeploymentInProgressDO = SyMUtil.getPersistence().constructDataObject();

            // The post-deployment DataObject must always hold a PostDeploymentActions row, because
            // the getFirstValue result is dereferenced with no null check. A SID action of 0 means
            // no SID change row is queued.
            if(Long.valueOf(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString()) != 0)
                postDeploymentInProgressDO.addRow(populateSIDChangeTable(deploymentID));

            // The disk style row is optional. A null or empty row means the template does not
            // request a disk style change.
            Row diskStyleTableRow=populateDiskStyleTable(templateID, deploymentID);
            if(diskStyleTableRow!=null && (!diskStyleTableRow.getValues().isEmpty())) {
                postDeploymentInProgressDO.addRow(diskStyleTableRow);
            }
            postDeploymentInProgressDO.addRow(populateDiskAdjustmentTable(deploymentID));
            postDeploymentInProgressDO.addRow(populateBootOrderChangeTable(deploymentID));
            // Two restart rows are always queued, one each for groups 0 and 1.
            for(Integer groupId = 0; groupId <= 1; groupId++)
                postDeploymentInProgressDO.addRow(populateRestartTable(deploymentID,groupId));

            String computerName = "--";
            DataObject comSettingsDO = new WritableDataObject();
            Long macSettingId = -1L,macDomainID = -1L;
            if(templateOverride == 1) {
                macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(machineId);
                // getMacSettingId is already called before this guard, so the check only decides
                // whether the computer settings are loaded.
                if(machineId != -1) {
                    comSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
                    if (comSettingsDO != null && !comSettingsDO.isEmpty()) {
                        computerName = comSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME").toString();
                        if (comSettingsDO.containsTable("MacSettingsDomains")) {
                            // The Resource rows are filtered by RESOURCE_TYPE 5, which the inline
                            // note marks as the domain type.
                            Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL); //Domain

                            Row domainSettingRow = comSettingsDO.getRow("Resource", resourceCriteria);
                            if (domainSettingRow != null)
                                macDomainID = Long.parseLong(domainSettingRow.get("RESOURCE_ID").toString());
                        }
                    }
                }
            }
            // The "--" sentinel means no name has been set yet. A per-machine computer name wins
            // over the template's SET_COMPUTER_NAME, and a name change row is queued only if some
            // source gave a real name.
            if(computerName.equals("--") && postDeploymentDO.containsTable("TargetComputerDetails")) {
                computerName = postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_COMPUTER_NAME").toString();
            }
            if (!computerName.equalsIgnoreCase("--")) {
                postDeploymentInProgressDO.addRow(populateComputerNameChangeTable(deploymentID));
            }

            Long domainID = -1L;
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                domainID = (Long) postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID");
            }
            // A domain change is queued if either the machine settings or the template name a
            // domain. A value of -1 means no domain.
            if( macDomainID != -1L || domainID != -1L)
                postDeploymentInProgressDO.addRow(populateDomainChangeTable(deploymentID));

            // comSettingsDO stays an empty WritableDataObject unless override is on and the
            // machine has settings, so the containsTable checks fall through to the template
            // mappings. When per-machine user mappings exist, they replace the template's user
            // lists entirely rather than adding to them.
            if (comSettingsDO!=null && templateOverride == 1 && (comSettingsDO.containsTable("MacToUserMapping") || comSettingsDO.containsTable("MacToDomainUserMapping"))) {
                Iterator<Row> userRows;
                Row userRow;
                if (comSettingsDO.containsTable("MacToUserMapping")) {
                    userRows = comSettingsDO.getRows("MacToUserMapping");
                    while (userRows.hasNext()) {
                        userRow = userRows.next();
                        postDeploymentInProgressDO.addRow(populateUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DEPLOYMENT_USER_ID").toString())));
                    }
                }
                if (comSettingsDO.containsTable("MacToDomainUserMapping")) {
                    userRows = comSettingsDO.getRows("MacToDomainUserMapping");
                    while (userRows.hasNext()) {
                        userRow = userRows.next();
                        postDeploymentInProgressDO.addRow(populateDomainUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString())));
                    }
                }
            } else {
                // This mismatch is only reachable when no per-machine user mapping applies. In
                // that case template domain users are still queued, but each is marked with STATUS
                // 0 and a mismatch remark instead of the not-started state.
                boolean isDomainMismatch = (macDomainID != -1L && domainID != -1L && !macDomainID.equals(domainID) && templateOverride == 1) ;
                if (postDeploymentDO.containsTable("UsersToTemplateMapping")) {
                    Iterator userRows = postDeploymentDO.getRows("UsersToTemplateMapping");
                    while (userRows.hasNext()) {
                        Row userRow = (Row) userRows.next();
                        postDeploymentInProgressDO.addRow(populateUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DEPLOYMENT_USER_ID").toString())));
                    }
                }
                if (postDeploymentDO.containsTable("DomainUsersToTemplateMapping")) {
                    Iterator userRows = postDeploymentDO.getRows("DomainUsersToTemplateMapping");
                    Row domainUserStatusRow;
                    while (userRows.hasNext()) {
                        Row userRow = (Row) userRows.next();
                        domainUserStatusRow = populateDomainUserAccountsTable(deploymentID,
                                Long.parseLong(userRow.get("DOMAIN_USER_ACCOUNT_ID").toString()));
                        if (isDomainMismatch) {
                            domainUserStatusRow.set("STATUS", 0);
                            domainUserStatusRow.set("REMARKS", I18N.getMsg("osd.deployment.template.users.DOMAIN_MISMATCH"));
                        }
                        postDeploymentInProgressDO.addRow(domainUserStatusRow);
                    }
                }
            }
            Row ouRow;
            // Only the first per-machine OU mapping is used, while every template OU mapping is
            // queued.
            if(comSettingsDO!=null && templateOverride==1 && comSettingsDO.containsTable("MacToDomainOUMapping")){
                ouRow=comSettingsDO.getFirstRow("MacToDomainOUMapping");
                postDeploymentInProgressDO.addRow(populateDomainOUTable(deploymentID,Long.parseLong(ouRow.get("DOMAIN_OU_ID").toString())));
            }
            else if(postDeploymentDO.containsTable("DomainOUToTemplateMapping")){
                Iterator ouRows = postDeploymentDO.getRows("DomainOUToTemplateMapping");
                while(ouRows.hasNext()){
                    ouRow = (Row)ouRows.next();
                    postDeploymentInProgressDO.addRow(populateDomainOUTable(deploymentID,Long.parseLong(ouRow.get("DOMAIN_OU_ID").toString())));
                }
            }
            // A missing or non-"true" DELETE_EXISITING_USERS value parses as false, so no deletion
            // rows are queued.
            Boolean deleteExistingUsers = Boolean.parseBoolean(postDeploymentDO.getFirstValue("DeploymentTemplate","DELETE_EXISITING_USERS").toString());
            if(deleteExistingUsers){
                DataObject dataObject = OSDDeploymentUtil.getInstance().getDeleteUserAccounts(templateID);
                if(dataObject!=null && !dataObject.isEmpty()){
                    Iterator userAccountRows = dataObject.getRows("UserAccountsInImage");
                    while(userAccountRows.hasNext()){
                        Row userAccountRow = (Row)userAccountRows.next();
                        postDeploymentInProgressDO.addRow(populateOldUserDeletionTable(deploymentID,Long.parseLong(userAccountRow.get("USER_ACCOUNT_ID").toString())));
                    }
                }
            }

            if(postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                Iterator<Row> packageItr = (Iterator<Row>) postDeploymentDO.getRows("PackageToTemplateMapping");
                while (packageItr.hasNext()) {
                    Long packageId = Long.parseLong(packageItr.next().get("PACKAGE_ID").toString());
                    // Each package row records the package version current at queue time.
                    Long packageVersion = OSDPackage.getInstance().getOSDPackageVersion(packageId);
                    postDeploymentInProgressDO.addRow(populatePackageTable(deploymentID,packageId,packageVersion));
                }
            }

            Long usmtBackupID = -1L;
            Iterator<Row> selUserProfilesItr = null;
            int templateUserMigrationState = OSDDeploymentUtil.getInstance().getTemplateUserMigrationState(templateID);
            int macUserMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(machineId);
            DataObject userProfileToMacRelDO = null;
            userProfileToMacRelDO = OSDUsmtBackupUtil.getInstance().getCompleteUserProfileToMacSettingsRelDO(MacDeploymentSettings.getInstance().getMacSettingId(machineId));
            // Per-machine settings take precedence only when the template allows override (1) and
            // the machine's own migration state is 1. Otherwise the template's USMT backup is
            // used, and only if both of its relation tables are present.
            if(templateOverride == 1 && macUserMigrationState != -1 && userProfileToMacRelDO != null && macUserMigrationState == 1){
                usmtBackupID = (Long) userProfileToMacRelDO.getFirstValue("BackupUserProfileRel", "USMT_BACKUP_ID");
                selUserProfilesItr=userProfileToMacRelDO.getRows("UserProfileToMacRel");
            }
            else if(templateUserMigrationState == 1 && postDeploymentDO.containsTable("USMTBackupToTemplateRel") && postDeploymentDO.containsTable("UserProfileToTemplateRel")) {
                usmtBackupID = (Long) postDeploymentDO.getFirstValue("USMTBackupToTemplateRel", "USMT_BACKUP_ID");
                selUserProfilesItr=postDeploymentDO.getRows("UserProfileToTemplateRel");
            }

            if (usmtBackupID != -1) {
                // This mismatch is suppressed when the machine supplies its own migration (state
                // 1), because the profiles then come from the machine settings rather than the
                // template.
                boolean isDomainMismatch = templateOverride == 1 && macDomainID != -1L && domainID != -1L && !macDomainID.equals(domainID) && macUserMigrationState != 1;
                Row usmtRestoreDetailsRow = populateUsmtRestoreDetailsTable(machineId, timeStamp, usmtBackupID, roID, isDomainMismatch);
                postDeploymentInProgressDO.addRow(usmtRestoreDetailsRow);

                Row pdUsmtRestoreRow = new Row("PDUsmtRestore");
                pdUsmtRestoreRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
                pdUsmtRestoreRow.set("DEPLOYMENT_ID", deploymentID);
                postDeploymentInProgressDO.addRow(pdUsmtRestoreRow);

                // The iterator is set in the same branch that sets usmtBackupID, so it is non-null
                // whenever this loop is reached.
                while (selUserProfilesItr.hasNext()) {
                    Row selUserProfileRow = (Row) selUserProfilesItr.next();
                    // The restore relation needs the profile id, not the backup-user id, so each
                    // selected profile is resolved through BackupUserProfileRel. A missing
                    // relation would fail here and abort the whole population.
                    Long userProfileID = (Long) OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_USER_ID"), selUserProfileRow.get("USMT_BACKUP_USER_ID"), QueryConstants.EQUAL))
                            .getFirstValue("BackupUserProfileRel", "USER_PROFILE_ID");
                    Object usmtUserPassword;
                    if (templateOverride == 1 && macUserMigrationState == 1) {
                        Long mappingID = Long.parseLong(selUserProfileRow.get("USER_MAC_MAPPING_ID").toString());
                        usmtUserPassword = userProfileToMacRelDO.getValue("MacUsmtUserPassword", "USMT_USER_PASSWORD",
                                new Criteria(Column.getColumn("UserProfileToMacRel", "USER_MAC_MAPPING_ID"),
                                        mappingID, QueryConstants.EQUAL));
                    } else {
                        Long mappingID = Long.parseLong(selUserProfileRow.get("USER_PROFILE_MAPPING_ID").toString());
                        usmtUserPassword = postDeploymentDO.getValue("TemplateUsmtUserPassword", "USMT_USER_PASSWORD",
                        new Criteria(Column.getColumn("UserProfileToTemplateRel", "USER_PROFILE_MAPPING_ID"),
                                    mappingID, QueryConstants.EQUAL));
                    }
                    // When no per-user password is stored for the mapping, the USMT default
                    // password is substituted. The flag is recorded so the restore row shows that
                    // the default was used.
                    Boolean setDefaultPassword = usmtUserPassword == null;
                    if (setDefaultPassword) {
                        usmtUserPassword = OSDUtil.getInstance().getUSMTDefaultUserPassword();
                    }
                    Row restoreUserProfileRelRow = populateRestoreUserProfileRelTable(userProfileID, setDefaultPassword, usmtUserPassword.toString());
                    // Every restore-profile row is tied to the same restore details row through
                    // its USMT_RESTORE_ID, the same id written into PDUsmtRestore.
                    restoreUserProfileRelRow.set("USMT_RESTORE_ID", usmtRestoreDetailsRow.get("USMT_RESTORE_ID"));
                    postDeploymentInProgressDO.addRow(restoreUserProfileRelRow);
                }
            }
            // All queued rows are persisted in one add call, so an exception anywhere above leaves
            // nothing written. That exception is logged and swallowed, so callers never see it
            // despite the throws clause.
            SyMUtil.getPersistence().add(postDeploymentInProgressDO);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populatePostDeploymentTables",e);
        }
    }

    /**
     * This builds a PDSIDChange row in the not-started state (STATUS -1), but does not persist it.
     * Like the other populate methods, it logs any failure and rethrows it.
     */
    public Row populateSIDChangeTable(Long deploymentID) throws Exception {
        try {
            Row sidChangeRow = new Row("PDSIDChange");
            sidChangeRow.set("DEPLOYMENT_ID", deploymentID);
            sidChangeRow.set("STATUS", -1);
            sidChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return sidChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateSIDChangeTable",e);
            throw e;
        }
    }

    public Row populateDiskAdjustmentTable(Long deploymentID) throws Exception {
        try {
            Row diskAdjustmentRow = new Row("PDDiskAdjustment");

            diskAdjustmentRow.set("DEPLOYMENT_ID", deploymentID);
            diskAdjustmentRow.set("STATUS", -1);
            diskAdjustmentRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));

            return diskAdjustmentRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDiskAdjustmentTable",ex);
            throw ex;
        }
    }

    public Row populateBootOrderChangeTable(Long deploymentID) throws Exception {
        try {
            Row bootOrderChangeRow = new Row("PDBootOrderChange");
            bootOrderChangeRow.set("DEPLOYMENT_ID", deploymentID);
            bootOrderChangeRow.set("STATUS", -1);
            bootOrderChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return bootOrderChangeRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateBootOrderChangeTable",ex);
            throw ex;
        }
    }

    /**
     * groupId is stored as RESTART_GROUP. populatePostDeploymentTables passes 0 and 1.
     */
    public Row populateRestartTable(Long deploymentID, Integer groupId) throws Exception {
        try {
            Row restartTableRow = new Row("PDRestart");
            restartTableRow.set("DEPLOYMENT_ID", deploymentID);
            restartTableRow.set("RESTART_GROUP", groupId);
            restartTableRow.set("STATUS", -1);
            restartTableRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return restartTableRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateRestartTable",ex);
            throw ex;
        }
    }
    /**
     * This returns null when the template does not exist, when DISK_STYLE_ACTION is not 1, or on
     * any error. It never throws, so a lookup failure simply skips the disk style step.
     */
    public Row populateDiskStyleTable(Long templateID, Long deploymentID) {
        try {
            Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
            DataObject templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", templateCrit);
            if(templateDO.isEmpty()){
                return null;
            }
            int diskStyleAction = Integer.parseInt(templateDO.getFirstValue("DeploymentTemplate", "DISK_STYLE_ACTION").toString());
            if (diskStyleAction != 1) {
                return null;
            }
            return populateDiskStyleTable(deploymentID);
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in disk style table population:",e);
            return null;
        }
    }
    public Row populateDiskStyleTable(Long deploymentID) throws Exception {
        try {
            Row diskStyleChangeRow = new Row("PDDiskStyleChange");
            diskStyleChangeRow.set("DEPLOYMENT_ID", deploymentID);
            diskStyleChangeRow.set("STATUS", -1);
            diskStyleChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return diskStyleChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDiskStyleTable",e);
            throw e;
        }
    }

    public Row populateComputerNameChangeTable(Long deploymentID) throws Exception {
        try {
            Row computerNameChangeRow = new Row("PDComputerNameChange");
            computerNameChangeRow.set("DEPLOYMENT_ID", deploymentID);
            computerNameChangeRow.set("STATUS", -1);
            computerNameChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return computerNameChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateComputerNameChangeTable",e);
            throw e;
        }
    }

    public Row populateDomainChangeTable(Long deploymentID) throws Exception {
        try {
            Row domainChangeRow = new Row("PDDomainChange");
            domainChangeRow.set("DEPLOYMENT_ID", deploymentID);
            domainChangeRow.set("STATUS", -1);
            domainChangeRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return domainChangeRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDomainChangeTable",e);
            throw e;
        }
    }

    public Row populateUserAccountsTable(Long deploymentID, Long deploymentUserId) throws Exception {
        try {
            Row userAccountRow = new Row("PDUserManagement");
            userAccountRow.set("DEPLOYMENT_ID", deploymentID);
            userAccountRow.set("DEPLOYMENT_USER_ID", deploymentUserId);
            userAccountRow.set("STATUS", -1);
            userAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));

            return userAccountRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateUserAccountsTable",e);
            throw e;
        }
    }

    /**
     * This starts in the not-started state. The caller may overwrite STATUS and REMARKS when the
     * domains mismatch.
     */
    public Row populateDomainUserAccountsTable(Long deploymentID, Long domainUserId) throws Exception {
        try {
            Row userAccountRow = new Row("PDDomainUserManagement");
            userAccountRow.set("DEPLOYMENT_ID", deploymentID);
            userAccountRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserId);
            userAccountRow.set("STATUS", -1);
            userAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return userAccountRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDomainUserAccountsTable",e);
            throw e;
        }
    }

    public Row populateOldUserDeletionTable(Long deploymentID, Long userID) throws Exception {
        try {
            Row oldUserAccountRow = new Row("PDOldUserDeletion");
            oldUserAccountRow.set("DEPLOYMENT_ID", deploymentID);
            oldUserAccountRow.set("USER_ACCOUNT_ID", userID);
            oldUserAccountRow.set("STATUS", -1);
            oldUserAccountRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return oldUserAccountRow;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING,"Caught exception in populateOldUserDeletionTable",ex);
            throw ex;
        }
    }
    public Row populateDomainOUTable(Long deploymentID, Long domainOUID) throws Exception {
        try {
            Row ouStatusRow = new Row("PDDomainOUManagement");
            ouStatusRow.set("DEPLOYMENT_ID", deploymentID);
            ouStatusRow.set("DOMAIN_OU_ID", domainOUID);
            ouStatusRow.set("STATUS", -1);
            ouStatusRow.set("REMARKS", I18N.getMsg("osd.common.NOT_STARTED"));
            return ouStatusRow;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception in populateDomainOUTable",e);
            throw e;
        }
    }
}
