package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDAgentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Upserts the single error-code row for a deployment: it inserts when none exists, otherwise
     * it overwrites every field. Persistence failures are only logged.
     */
    public void updateDeploymentErrorCode(final Long deploymentID, final int systemErrorCode, final int internalErrorCode, final int systemModuleNo, final int systemLineNo, final int internalModuleNo, final int internalLineNo, final int fileAccessType) throws Exception {
        try {
            final DataObject errorCodeDO = SyMUtil.getPersistence().get("DeploymentErrorCode", new Criteria(Column.getColumn("DeploymentErrorCode", "DEPLOYMENT_ID"), (Object)deploymentID, 0));
            if (errorCodeDO.isEmpty()) {
                final Row errorCodeRow = new Row("DeploymentErrorCode");
                errorCodeRow.set("DEPLOYMENT_ID", (Object)deploymentID);
                errorCodeRow.set("SYSTEM_ERROR_CODE", (Object)systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", (Object)internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", (Object)systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", (Object)systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", (Object)internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", (Object)internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", (Object)fileAccessType);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }
            else {
                final Row errorCodeRow = errorCodeDO.getFirstRow("DeploymentErrorCode");
                errorCodeRow.set("SYSTEM_ERROR_CODE", (Object)systemErrorCode);
                errorCodeRow.set("INTERNAL_ERROR_CODE", (Object)internalErrorCode);
                errorCodeRow.set("SYSTEM_MODULE", (Object)systemModuleNo);
                errorCodeRow.set("SYSTEM_LINE_NUMBER", (Object)systemLineNo);
                errorCodeRow.set("INTERNAL_MODULE", (Object)internalModuleNo);
                errorCodeRow.set("INTERNAL_LINE_NUMBER", (Object)internalLineNo);
                errorCodeRow.set("FILE_ACCESS_TYPE", (Object)fileAccessType);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }
        catch (DataAccessException e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in updating Deployment ErrorCode", e);
        }
    }

    /**
     * Dispatches an agent request on ACTIVE_APPLICATION and REQUEST_TYPE. The first matching
     * branch wins, and unknown combinations are ignored. A missing key or a non-numeric value is
     * logged, not rethrown.
     */
    public void processRequestJSON(final Hashtable<String, Object> requestHash) throws Exception {
        try {
            final int activeApplication = Integer.parseInt(requestHash.get("ACTIVE_APPLICATION").toString());
            final int requestType = Integer.parseInt(requestHash.get("REQUEST_TYPE").toString());
            final Long roID = Long.parseLong(requestHash.get("BRANCH_OFFICE_ID").toString());
            final Long clientID = Long.parseLong(requestHash.get("CLIENT_ID").toString());
            if (activeApplication == 5 && (requestType == 35 || requestType == 8)) {
                OSDTaskProcessUtil.getInstance().processAgentforTask(requestHash, clientID);
            }
            else if (activeApplication == 21 && requestType == 32) {
                OSDTaskProcessUtil.getInstance().validateAuthCode(requestHash, clientID, "", null, null, -1L, false, true);
            }
            else if (activeApplication == 21 && requestType == 33) {
                final Long sdToolID = Long.valueOf(requestHash.get("TOOL_ID").toString());
                OSDTaskProcessUtil.getInstance().sendStandaloneDeploymentTaskDetailsToAgent(sdToolID, clientID);
            }
            else if (requestType == 15) {
                this.sendServerInfoJSON(clientID, roID);
            }
            else if (requestType == 14) {
                this.sendShareRepositoryJSON(clientID, roID);
            }
            else if (requestType == 16) {
                this.sendDriverRepositoryJSON(clientID, roID);
            }
            else if (requestType == 22) {
                OSDUtil.getInstance().processAgentBootInfoJSON(requestHash, clientID);
            }
            else if (requestType == 25) {
                this.sendImageValidationJSON(requestHash, clientID);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in processRequestJSON", e);
        }
    }

    /**
     * Builds the ComputerSettingResponse for a deployment target, covering user accounts, machine
     * settings, the assigned computer name and the migration flag, then sends it to the agent. Any
     * failure is logged and nothing is sent.
     */
    public void processComputerSettingRequest(final Hashtable<String, Object> requestHash) throws Exception {
        try {
            final Long clientID = Long.parseLong(requestHash.get("CLIENT_ID").toString());
            final Long templateId = Long.parseLong(requestHash.get("TEMPLATE_ID").toString());
            final int templateOverride = OSDDeploymentUtil.getInstance().getSettingPref(templateId);
            final String macAddress = requestHash.get("MAC_ADDRESS").toString();
            final String serviceTag = requestHash.get("SERIAL_NUMBER").toString();
            final String diskDriveSerialNumber = null;
            final Long machineId = OSDUtil.getInstance().getMachineId(macAddress, null, diskDriveSerialNumber);
            final Long timestamp = Long.valueOf(requestHash.get("TIMESTAMP").toString());
            Long deploymentId = -1L;
            if (requestHash.containsKey("DEPLOYMENT_ID")) {
                deploymentId = Long.valueOf(requestHash.get("DEPLOYMENT_ID").toString());
            }
            final DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp, deploymentId);
            if (!deploymentDO.isEmpty()) {
                // The deployment ID stored for this machine and timestamp overrides the one sent
                // by the agent, or the -1 default when none was sent.
                deploymentId = Long.parseLong(deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID").toString());
            }
            final int machineType = requestHash.containsKey("MACHINE_TYPE") ? Integer.parseInt(requestHash.get("MACHINE_TYPE").toString()) : -1;
            final String deviceCode = DeploymentTemplateUtil.getInstance().getDeviceTypeCode(machineType);
            final String roCode = DeploymentTemplateUtil.getInstance().getROCodeForRemoteOffice(Long.valueOf(requestHash.get("REMOTE_OFFICE_ID").toString()));
            final JSONObject sendResponseObject = new JSONObject();
            String domainName = "";
            Long macSettingId = -1L;
            Long macDomainID = -1L;
            DataObject macSettingsDO = null;
            // MAC-specific settings are consulted only when the template allows a per-machine
            // override; otherwise both domain values stay at -1 and domainName stays empty.
            if (templateOverride == 1) {
                macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(machineId);
                macSettingsDO = MacDeploymentSettings.getInstance().getAllComputerSettingsDO(macSettingId);
                if (macSettingsDO != null && !macSettingsDO.isEmpty() && macSettingsDO.containsTable("MacSettingsDomains")) {
                    domainName = macSettingsDO.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
                    final Criteria resourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), (Object)5, 0);
                    final Row domainSettingRow = macSettingsDO.getRow("Resource", resourceCriteria);
                    if (domainSettingRow != null) {
                        macDomainID = Long.parseLong(domainSettingRow.get("RESOURCE_ID").toString());
                    }
                }
            }
            final DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId);
            Long domainID = -1L;
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                domainID = (Long) postDeploymentDO.getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID");
            }
            // This first mismatch value only filters the user accounts; it is computed again
            // further down with the migration states added before it drives USER_MIGRATION_STATE.
            boolean isDomainMismatch = domainID != -1L && macDomainID != -1L && !domainID.equals((Object)macDomainID) && templateOverride == 1;
            final JSONObject responseObj = new JSONObject();
            final JSONArray userAccount = OSDDeploymentUtil.getInstance().getUserAccountsForMachine(machineId, templateId, isDomainMismatch, templateOverride);
            if (userAccount.length() > 0) {
                responseObj.put("UserAccounts", (Object)userAccount);
                final DataObject pdUserAccountsDO = OSDDeploymentUtil.getInstance().getUserAccountsDO(deploymentId);
                DataObject pdDomainUserAccountsDO = OSDDeploymentUtil.getInstance().getDomainUserAccountsDO(deploymentId);
                final DataObject pdUserManagementAccountsDO = (DataObject)new WritableDataObject();
                for (int i = 0; i < userAccount.length(); ++i) {
                    JSONObject userObject = userAccount.getJSONObject(i);
                    userObject = userObject.getJSONObject("UserAccount");
                    if (Boolean.parseBoolean(userObject.get("IS_DOMAIN_USER").toString())) {
                        final Criteria userAccountCriteria = new Criteria(Column.getColumn("PDDomainUserManagement", "DOMAIN_USER_ACCOUNT_ID"), (Object)userObject.getLong("DEPLOYMENT_USER_ID"), 0);
                        // A row is added only for accounts not yet linked to this deployment, so a
                        // repeated request does not insert duplicates. Domain and local accounts
                        // are kept in separate tables.
                        final Row userAccountRow = !((DataObject)pdDomainUserAccountsDO).isEmpty() ? ((DataObject)pdDomainUserAccountsDO).getRow("PDDomainUserManagement", userAccountCriteria) : null;
                        if (userAccountRow == null) {
                            pdUserManagementAccountsDO.addRow(this.populateDomainUserAccountsTable(deploymentId, userObject.getLong("DEPLOYMENT_USER_ID")));
                        }
                    }
                    else {
                        final Criteria userAccountCriteria = new Criteria(Column.getColumn("PDUserManagement", "DEPLOYMENT_USER_ID"), (Object)userObject.getLong("DEPLOYMENT_USER_ID"), 0);
                        final Row userAccountRow = !((DataObject)pdUserAccountsDO).isEmpty() ? ((DataObject)pdUserAccountsDO).getRow("PDUserManagement", userAccountCriteria) : null;
                        if (userAccountRow == null) {
                            pdUserManagementAccountsDO.addRow(this.populateUserAccountsTable(deploymentId, userObject.getLong("DEPLOYMENT_USER_ID")));
                        }
                    }
                }
                // All new links are written in one add call after the loop.
                SyMUtil.getPersistence().add(pdUserManagementAccountsDO);
            }
            JSONObject machineSettingsObj = new JSONObject();
            final Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
            final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), (Object)imageID, 0);
            final DataObject imageDO = OSDImagingUtil.getInstance().getCompleteImageDO(imageCriteria);
            // A domain from the MAC settings takes precedence; otherwise the template's
            // post-deployment settings supply the domain through DOMAIN_NETBIOS_NAME.
            if (!domainName.trim().isEmpty()) {
                machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(null, imageDO, domainName);
                // macSettingsDO is non-null here because domainName is only set in the MAC
                // settings branch above.
                if (macSettingsDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", macSettingsDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", macSettingsDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                final String ou = MacDeploymentSettings.getInstance().getDomainOUForSetting(machineId);
                if (ou != null) {
                    machineSettingsObj.put("DOMAIN_OU_INFO", (Object)ou);
                }
            }
            else {
                machineSettingsObj = OSDDeploymentUtil.getInstance().getMachineSettingsForTemplate(postDeploymentDO, imageDO, null);
                domainName = machineSettingsObj.getString("DOMAIN_NETBIOS_NAME");
            }
            final int isAgentUIComputerNameRequest = Integer.parseInt(requestHash.get("DISPLAY_IN_AGENT_UI").toString());
            String computerName = DynamicMachineNameUtil.getInstance().getMachineName(macAddress, templateId, deploymentId, serviceTag, deviceCode, roCode, templateOverride, domainName, isAgentUIComputerNameRequest);
            final StringBuilder configuredComputerName = new StringBuilder();
            String reformedComputerName = "";
            final DataObject dynamicMachineNameDO = DynamicMachineNameUtil.getInstance().getDynamicMachinePattern(templateId);
            if (dynamicMachineNameDO != null && !dynamicMachineNameDO.isEmpty()) {
                final Row dynamicMachineNameRow = dynamicMachineNameDO.getRow("DynamicMachinePattern");
                if (dynamicMachineNameRow != null) {
                    final String pattern = dynamicMachineNameRow.get("MACHINE_PATTERN_NAME").toString();
                    // A pattern without both brackets is left unparsed, so
                    // CONFIGURED_COMPUTER_NAME and REFORMED_COMPUTER_NAME go out empty.
                    if (pattern.contains("<") && pattern.contains(">")) {
                        pattern.trim();
                        // Wrap every text segment between the angle brackets as its own <...> token
                        StringBuilder temp = new StringBuilder();
                        for (int i = 0; i < pattern.length(); ++i) {
                            final char ch = pattern.charAt(i);
                            if (ch != '<' && ch != '>') {
                                temp.append(ch);
                            }
                            else {
                                // Brackets only act as separators: "PC-<SERIALNO>" becomes
                                // "<PC-><SERIALNO>", and an empty segment such as "<>" adds no
                                // token.
                                if (temp.length() > 0) {
                                    configuredComputerName.append("<");
                                    ((StringBuilder)configuredComputerName).append(temp.toString());
                                    ((StringBuilder)configuredComputerName).append(">");
                                }
                                temp = new StringBuilder();
                            }
                        }
                        // Text after the last bracket is flushed here, otherwise a trailing
                        // literal like "<ROCODE>-X" would lose "-X".
                        if (temp.length() > 0) {
                            configuredComputerName.append("<");
                            ((StringBuilder)configuredComputerName).append(temp.toString());
                            ((StringBuilder)configuredComputerName).append(">");
                        }
                        // The placeholders are replaced as plain substrings, so a literal segment
                        // that happens to contain "ROCODE" or "SERIALNO" is substituted too.
                        reformedComputerName = configuredComputerName.toString();
                        reformedComputerName = reformedComputerName.replace("SERIALNO", serviceTag);
                        reformedComputerName = reformedComputerName.replace("DEVICETYPE", deviceCode);
                        reformedComputerName = reformedComputerName.replace("ROCODE", roCode);
                    }
                }
            }
            // A request coming from the agent UI never gets the AD uniqueness check; otherwise the
            // customer parameter decides.
            if (isAgentUIComputerNameRequest != 1 && Boolean.valueOf(OSDUtil.getInstance().getOSDCustomerParameter("COMPUTER_AD_CHECK"))) {
                computerName = this.computerDomainCheck(templateId, computerName, domainName);
            }
            sendResponseObject.put("MACHINE_NAME_ASSIGNED", (Object)computerName);
            Boolean isTemplateOverWriteWithMacSettings = Boolean.valueOf(false);
            if (templateOverride == 1) {
                final String macSettingsComputerName = DynamicMachineNameUtil.getInstance().getMACComputerName(machineId);
                // When the MAC setting supplies its own computer name, the template pattern does
                // not apply, so both pattern fields go out empty.
                isTemplateOverWriteWithMacSettings = !macSettingsComputerName.isEmpty();
            }
            sendResponseObject.put("CONFIGURED_COMPUTER_NAME", (Object)(isTemplateOverWriteWithMacSettings ? "" : configuredComputerName.toString()));
            sendResponseObject.put("REFORMED_COMPUTER_NAME", (Object)(isTemplateOverWriteWithMacSettings ? "" : reformedComputerName));
            final int manualComputerName = this.isManualComputerName(templateId);
            sendResponseObject.put("IS_MANUAL_COMPUTER_NAME_ENABLED", manualComputerName);
            final int templateUserMigrationState = OSDDeploymentUtil.getInstance().getTemplateUserMigrationState(templateId);
            final int macUserMigrationState = OSDDeploymentUtil.getInstance().getMACUserMigrationState(machineId);
            boolean isUSMTRoMismatch = false;
            // This assumes the deployment lookup returned a row; with an empty result, the
            // exception is only logged and no reply is sent.
            final long deploymentROId = Long.parseLong(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            final long usmtBackupROId = OSDUsmtBackupUtil.getInstance().getUSMTBackupRoIDFromDeploymentID(deploymentId);
            // A value of -1 means no USMT backup is recorded for this deployment, so no office
            // mismatch is possible.
            if (usmtBackupROId != -1L && deploymentROId != usmtBackupROId) {
                isUSMTRoMismatch = true;
            }
            boolean isUSMTNotApplicable = false;
            if (!OSDUsmtBackupUtil.getInstance().isUSMTEnabledForCurrentLicense()) {
                isUSMTNotApplicable = true;
            }
            // Migration is turned off when a MAC-level domain setting differs from the template
            // domain while only the template, and not the MAC setting, asks for migration.
            isDomainMismatch = (templateOverride == 1 && macDomainID != -1L && domainID != -1L && !macDomainID.equals((Object)domainID) && templateUserMigrationState == 1 && macUserMigrationState != 1);
            // Migration is also off when the USMT backup sits in another branch office, when the
            // license does not cover USMT, or when neither the template nor the MAC setting
            // enables it.
            if (isDomainMismatch || isUSMTRoMismatch || isUSMTNotApplicable || (templateUserMigrationState != 1 && macUserMigrationState != 1)) {
                responseObj.put("USER_MIGRATION_STATE", 0);
            }
            else {
                responseObj.put("USER_MIGRATION_STATE", 1);
            }
            // The name response is added only when there is a non-blank name; the check above
            // returns "" on any failure.
            if (computerName != null && !computerName.trim().equalsIgnoreCase("")) {
                responseObj.put("ComputerNameResponse", (Object)sendResponseObject);
            }
            if (machineSettingsObj != null && machineSettingsObj.length() > 0) {
                responseObj.put("MachineSettings", (Object)machineSettingsObj);
            }
            final JSONObject computerSettingsResponse = new JSONObject();
            computerSettingsResponse.put("ComputerSettingResponse", (Object)responseObj);
            // The wrapper always holds one key, so the MAC settings are always saved before the
            // reply is sent.
            if (computerSettingsResponse.length() > 0) {
                MacDeploymentSettings.getInstance().saveDeploymentSettingsMac(machineId, deploymentId);
            }
            getInstance().sendDataToAgent(clientID, computerSettingsResponse.toString(), "OSDA", false);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in processComputerSettingRequest : ", e);
        }
    }

    /**
     * Returns the MANUAL_COMPUTER_NAME flag for the template, or 0 when no row exists or the read
     * fails.
     */
    public int isManualComputerName(final Long templateId) {
        int manualComputerName = 0;
        final Criteria templateCrit = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), (Object)templateId, 0);
        try {
            final DataObject dataObject = SyMUtil.getPersistence().get("PostDeploymentActions", templateCrit);
            manualComputerName = Integer.parseInt(dataObject.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getting Manual computer name details : ", e);
        }
        return manualComputerName;
    }

    /**
     * Makes a computer name unique within an AD domain and caps its length at 15 characters.
     * Returns "" on any error.
     */
    public String computerDomainCheck(final Long templateId, String computerName, String domainName) {
        try {
            Properties domainProps = new Properties();
            // The domain is resolved in this order: the name given by the caller, then the
            // template's domain ID, then the domain recorded on the image.
            if (domainName != null && !domainName.isEmpty()) {
                domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
            }
            else {
                final DataObject postDOObject = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId);
                if (!postDOObject.isEmpty() && postDOObject.containsTable("TargetComputerDetails")) {
                    final Long domainNameId = Long.parseLong(OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateId).getFirstValue("TargetComputerDetails", "SET_DOMAIN_ID").toString());
                    domainProps = DomainHandler.getInstance().getDomainInfo(domainNameId);
                }
                else {
                    final Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateId);
                    final Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), (Object)imageID, 0);
                    final DataObject imageDO = OSDImagingUtil.getInstance().getImageResourceDO(imageCriteria);
                    domainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                    domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                }
            }
            if (Boolean.valueOf(domainProps.get("IS_AD_DOMAIN").toString())) {
                // Append a numeric suffix until the name is no longer taken in AD
                int index = 0;
                boolean validateRes = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, computerName, 1);
                while (validateRes) {
                    ++index;
                    // Only the text before the first underscore is kept as the base, so "LAB_PC"
                    // becomes "LAB_1", then "LAB_2", until the name is reported as not taken.
                    computerName = computerName.split("_")[0] + "_" + index;
                    validateRes = OSDApiFactoryProvider.getOSDAPI().isValidADObjectName(domainName, computerName, 1);
                }
            }
            // The result is held to at most 15 characters; the overflow is cut from the end of the
            // base while the part after the first underscore is kept. For example,
            // "ABCDEFGHIJKLMNO_12" (18 characters) loses 3 and becomes "ABCDEFGHIJKL_12".
            if (computerName.length() > 15) {
                final int extraCharacters = computerName.length() - 15;
                // If the name has no underscore, index 1 throws, and the catch then returns an
                // empty name, which leaves ComputerNameResponse out of the agent reply.
                computerName = computerName.split("_")[0].substring(0, computerName.split("_")[0].length() - extraCharacters) + "_" + computerName.split("_")[1];
            }
            return computerName;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in checking computer name assignment during deployment:", e);
            return "";
        }
    }

    public void validateLicenseRequestJSON(final Hashtable<String, Object> requestHash) throws Exception {
        try {
            final Long clientID = Long.parseLong(requestHash.get("CLIENT_ID").toString());
            final Long templateId = Long.parseLong(requestHash.get("TEMPLATE_ID").toString());
            final String macAddress = requestHash.get("MAC_ADDRESS").toString();
            final String serviceTag = null;
            final String diskDriveSerialNumber = null;
            this.processLicenseRequest(clientID, macAddress, serviceTag, diskDriveSerialNumber, templateId);
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in validateLicenseRequestJSON", e);
        }
    }

    /**
     * A retired machine gets request type 5 without a license check. In both branches
     * LICENSE_LIMIT_EXCEEDED is always present in the reply and defaults to 0.
     */
    public void processLicenseRequest(final Long clientID, final String macAddress, final String serviceTag, final String diskDriveSerialNumber, final Long templateId) throws Exception {
        final Boolean isRetiredTarget = OSDDeploymentUtil.getInstance().isMachineRetired(macAddress, serviceTag, diskDriveSerialNumber);
        JSONObject responseJSON = new JSONObject();
        if (!isRetiredTarget) {
            responseJSON = this.getLicenseResponse(macAddress, serviceTag, diskDriveSerialNumber, templateId);
            if (!responseJSON.has("LICENSE_LIMIT_EXCEEDED")) {
                responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
            }
        }
        else {
            responseJSON.put("LICENSE_REQUEST_TYPE", 5);
            responseJSON.put("LICENSE_LIMIT_EXCEEDED", 0);
        }
        final JSONObject sendResponseObject = new JSONObject();
        sendResponseObject.put("LicenseValidation", (Object)responseJSON);
        getInstance().sendDataToAgent(clientID, sendResponseObject.toString(), "OSDA", false);
    }
}
