package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.server.constants.OSDConstants;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Builds the post-deployment JSON for one template: machine action, SID, computer settings,
	 * domain OU, user accounts, packages, driver and migration flags. Any failure is logged and
	 * rethrown, so callers get either the whole object or an exception.
	 */
	public JSONObject getPostDeploymentSettingsForTemplate(final Long templateID, final DataObject imageDO, final Long remoteOfficeID) throws Exception {
        try {
            final DataObject postDeploymentDO = this.getPostDeploymentDO(templateID);
            final int machineAction =  (int) postDeploymentDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION");
            final int generateSID = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "SID_ACTION").toString());
            final Object sidObject = postDeploymentDO.getFirstValue("PostDeploymentActions", "SET_SID");
            final String sid = (sidObject != null) ? sidObject.toString() : "--";
            final int computerSettingOverride = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
            final int isManualComputerNameEnabled = Integer.parseInt(postDeploymentDO.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
            Boolean postDeploymentExists = false;
            final JSONObject postDeploymentSettingsObj = new JSONObject();
            // MACHINE_ACTION is inverted on the way out: stored 1 becomes AFTER_DEPLOYMENT
            // LONG_TWO and stored 2 becomes LONG_ONE. Any other value leaves AFTER_DEPLOYMENT
            // absent rather than defaulted.
            if (machineAction == 1) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", OSDConstants.LONG_TWO);
            }
            else if (machineAction == 2) {
                postDeploymentSettingsObj.put("AFTER_DEPLOYMENT", OSDConstants.LONG_ONE);
            }
            postDeploymentSettingsObj.put("COMP_SETTING_OVERRIDE", computerSettingOverride);
            postDeploymentSettingsObj.put("IS_MANUAL_COMPUTER_NAME_ENABLED", isManualComputerNameEnabled);
            // The wait time and the AD check flag are written only when the wait-time cache entry
            // exists. IS_AD_CHECK_ENABLED is read unguarded inside this branch, so a present wait
            // time with a missing AD flag throws.
            if (ApiFactoryProvider.getCacheAccessAPI().getCache("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", 2) != null) {
                postDeploymentSettingsObj.put("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", Long.parseLong(ApiFactoryProvider.getCacheAccessAPI().getCache("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS", 2).toString()));
                postDeploymentSettingsObj.put("IS_AD_CHECK_ENABLED", Boolean.parseBoolean(ApiFactoryProvider.getCacheAccessAPI().getCache("IS_AD_CHECK_ENABLED", 2).toString()));
            }
            postDeploymentSettingsObj.put("SecurityAttributes", this.getSecurityAttributesForTemplate(generateSID, sid));
            // Each optional table found in the data object sets postDeploymentExists. That flag
            // later gates both DriverSettings and DO_POST_DEPLOYMENT.
            if (postDeploymentDO.containsTable("TargetComputerDetails")) {
                postDeploymentExists = true;
                // A null domain name makes getMachineSettingsForTemplate read the computer name
                // and domain ID from the TargetComputerDetails row.
                postDeploymentSettingsObj.put("MachineSettings", this.getMachineSettingsForTemplate(postDeploymentDO, imageDO, null));
            }
            if (postDeploymentDO.containsTable("DomainOU")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("DomainOU", this.getOUDetailsForTemplate(postDeploymentDO));
            }
            // Either user table is enough. The false argument means domain accounts are included
            // as well as local ones.
            if (postDeploymentDO.containsTable("DeploymentUsers") || postDeploymentDO.containsTable("DomainUserAccounts")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("UserAccounts", this.getUserAccountsForTemplate(postDeploymentDO, false));
            }
            if (postDeploymentDO.containsTable("PackageToTemplateMapping")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("OSDPackages", this.getPackagesForTemplate(postDeploymentDO, -1, OSDConstants.LOCAL_OFFICE));
            }
            // USER_MIGRATION_STATE is always written, as 1 when a profile mapping exists and 0
            // otherwise, so consumers never see it missing.
            if (postDeploymentDO.containsTable("UserProfileToTemplateRel")) {
                postDeploymentExists = true;
                postDeploymentSettingsObj.put("USER_MIGRATION_STATE", 1);
            }
            else {
                postDeploymentSettingsObj.put("USER_MIGRATION_STATE", 0);
            }
            // Driver settings are sent only when install from the deployment machine is enabled,
            // installation is not skipped, and at least one post-deployment table was found above.
            if (OSDDriverLibraryUtil.getInstance().isDriverInstallFromDeploymentMachineEnabled() && !OSDDriverLibraryUtil.getInstance().isDriverInstallationSkipped() && postDeploymentExists) {
                postDeploymentSettingsObj.put("DriverSettings", this.getDriverSettingsForTemplate(postDeploymentDO, remoteOfficeID));
            }
            final DataObject deploymentPartitionDO = this.getDeploymentPartitionsDO(templateID);
            // Post deployment runs only when the template has an image partition of PARTITION_TYPE
            // 1 and at least one post-deployment table exists. Otherwise the flag is explicitly
            // false.
            if (deploymentPartitionDO.getRow("ImagePartitions", new Criteria(Column.getColumn("ImagePartitions", "PARTITION_TYPE"), (Object)1, 0)) != null && postDeploymentExists) {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", true);
            }
            else {
                postDeploymentSettingsObj.put("DO_POST_DEPLOYMENT", false);
            }
            postDeploymentSettingsObj.put("IS_SHOW_PD_STATUS_UI", new OSDCommonService().isPostDeploymentUIEnabled());
            postDeploymentSettingsObj.put("SATA_REGISTRY_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "SATA_REGISTRY_MODE"));
            postDeploymentSettingsObj.put("FIRMWARE_UPDATION_MODE", postDeploymentDO.getFirstValue("PostDeploymentActions", "FIRMWARE_UPDATION_MODE"));
            postDeploymentSettingsObj.put("DELETE_OLD_USERS", this.deleteExistingUserAccounts(templateID));
            postDeploymentSettingsObj.put("IS_SOFTWARE_PACKAGE_CONFIGURED", this.isTemplateContainsPackage(templateID, 2));
            postDeploymentSettingsObj.put("IS_DRIVER_PACKAGE_CONFIGURED", this.isTemplateContainsPackage(templateID, 1));
            // A missing customer parameter defaults this to 1 (enabled). A non-numeric value
            // throws NumberFormatException, which is rethrown to the caller.
            final String isMediaDriverInstallationEnabled = OSDUtil.getInstance().getOSDCustomerParameter("IS_MEDIA_DRIVER_INSTALLATION_ENABLED");
            int isMediaDriverInstallationEnabledValue = 1;
            if (isMediaDriverInstallationEnabled != null) {
                isMediaDriverInstallationEnabledValue = Integer.parseInt(isMediaDriverInstallationEnabled);
            }
            postDeploymentSettingsObj.put("IS_MEDIA_DRIVER_INSTALLATION_ENABLED", isMediaDriverInstallationEnabledValue);
            // Unlike the media driver flag above, this parameter defaults to 0 when it is absent.
            final String isSIDUpdationInMFTForAllOSEnabled = OSDUtil.getInstance().getOSDCustomerParameter("SID_UPDATION_IN_MFT");
            int SIDUpdationInMFTForAllOS = 0;
            if (isSIDUpdationInMFTForAllOSEnabled != null) {
                SIDUpdationInMFTForAllOS = Integer.parseInt(isSIDUpdationInMFTForAllOSEnabled);
            }
            postDeploymentSettingsObj.put("SID_UPDATION_IN_MFT", SIDUpdationInMFTForAllOS);
            postDeploymentSettingsObj.put("COMPUTER_NAME_TRIM_MODE", DynamicMachineNameUtil.getInstance().getComputerNameTrimMode());
            return postDeploymentSettingsObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getPostDeploymentSettingsForTemplate", e);
            throw e;
        }
    }
	
	/**
	 * Reads DELETE_EXISITING_USERS for the template. Any failure, including a missing template
	 * row, is logged and reported as false, so callers cannot tell "don't delete" from an error.
	 */
	public boolean deleteExistingUserAccounts(final Long templateID) {
        try {
            final DataObject templateDetailsDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), (Object)templateID, 0));
            return Boolean.parseBoolean(templateDetailsDO.getFirstValue("DeploymentTemplate", "DELETE_EXISITING_USERS").toString());
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in deleteExistingUserAccounts", e);
            return false;
        }
    }

	/**
	 * Returns the UserAccountsInImage rows for the template's image, or null if the lookup throws.
	 * Callers must handle null.
	 */
	public DataObject getDeleteUserAccounts(final Long templateID) {
        DataObject dataObject = null;
        try {
            final long imageID = getInstance().getImageIDForTemplateID(templateID);
            final Criteria criteria = new Criteria(Column.getColumn("UserAccountsInImage", "IMAGE_ID"), (Object)imageID, 0);
            dataObject = SyMUtil.getPersistence().get("UserAccountsInImage", criteria);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getDeleteUserAccounts", ex);
        }
        return dataObject;
    }

	/**
	 * SID_REQUEST is the stored SID_ACTION value. SID is the configured SID, or "--" when the
	 * caller found none.
	 */
	public JSONObject getSecurityAttributesForTemplate(final int generateSID, final String sid) throws Exception {
        try {
            final JSONObject securityAttributesObj = new JSONObject();
            securityAttributesObj.put("SID_REQUEST", generateSID);
            securityAttributesObj.put("SID", sid);
            return securityAttributesObj;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getSecurityAttributesForTemplate", e);
            throw e;
        }
    }

	
	/**
	 * A non-null domainName switches the target domain source from the TargetComputerDetails row
	 * to a lookup by name. It also suppresses the computer name and OU output.
	 */
	public JSONObject getMachineSettingsForTemplate(final DataObject postDeploymentDO, final DataObject imageDO, final String domainName) throws Exception {
        try {
            String computerName = "";
            Long domainID = -1L;
            if (domainName == null) {
                final Row machineSettingsRow = postDeploymentDO.getFirstRow("TargetComputerDetails");
                computerName = machineSettingsRow.get("SET_COMPUTER_NAME").toString();
                domainID = (Long)machineSettingsRow.get("SET_DOMAIN_ID");
            }
            else {
                final Properties domainProps = DomainHandler.getInstance().getDomainInfo(domainName);
                // An empty Properties result means the named domain is unknown. domainID then
                // stays -1 and the whole new-domain block below is skipped.
                if (!domainProps.isEmpty()) {
                    domainID = Long.parseLong(domainProps.get("RESOURCE_ID").toString());
                }
            }
            final JSONObject machineSettingsObj = new JSONObject();
            // imageDO must hold an OSDResource row with non-null domain and computer names, or
            // toString throws.
            final String oldDomainName = imageDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
            final String imagedComputerName = imageDO.getFirstValue("OSDResource", "COMPUTER_NAME").toString();
            final Properties oldDomainProps = DomainHandler.getInstance().getDomainInfo(oldDomainName);
            // A null lookup result means the imaged machine's domain is not managed. The raw name
            // is then used for both the NetBIOS and the domain fields, with blank credentials.
            if (oldDomainProps != null) {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", oldDomainProps.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", oldDomainProps.get("IS_AD_DOMAIN"));
                // "--" marks an unset AD name or DC name and is sent as an empty string. A null
                // property here would throw.
                if (!oldDomainProps.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)oldDomainProps.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)"");
                }
                if (!oldDomainProps.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("OLD_DC_NAME", (Object)oldDomainProps.getProperty("DC_NAME"));
                }
                else {
                    machineSettingsObj.put("OLD_DC_NAME", (Object)"");
                }
                machineSettingsObj.put("OLD_ADMIN_NAME", (Object)oldDomainProps.getProperty("USER_NAME"));
                // Passwords taken from domain properties are encrypted with type 9, matching the
                // ENC_TYPE written below so the receiver knows how to decrypt.
                machineSettingsObj.put("OLD_PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(oldDomainProps.getProperty("PASSWORD"), 9));
            }
            else {
                machineSettingsObj.put("OLD_DOMAIN_NETBIOS_NAME", (Object)oldDomainName);
                machineSettingsObj.put("OLD_IS_AD_DOMAIN", false);
                machineSettingsObj.put("OLD_DOMAIN_NAME", (Object)oldDomainName);
                machineSettingsObj.put("OLD_DC_NAME", (Object)"");
                machineSettingsObj.put("OLD_ADMIN_NAME", (Object)"");
                machineSettingsObj.put("OLD_PASSWORD", (Object)"");
            }
            machineSettingsObj.put("ENC_TYPE", 9);
            // "--" means no computer name was set. The name is sent only when it came from the
            // template row, never when a domainName was given.
            if (!computerName.equalsIgnoreCase("--") && domainName == null) {
                machineSettingsObj.put("COMPUTER_NETBIOS_NAME", (Object)computerName);
                machineSettingsObj.put("COMPUTER_NAME", (Object)computerName);
            }
            if (!imagedComputerName.isEmpty()) {
                machineSettingsObj.put("IMAGE_COMPUTER_NAME", (Object)imagedComputerName);
            }
            // -1 is the sentinel for no target domain. Every new-domain field, including
            // credentials, is omitted in that case.
            if (domainID != -1L) {
                final Properties domainProps2 = DomainHandler.getInstance().getDomainInfo(domainID);
                machineSettingsObj.put("DOMAIN_NETBIOS_NAME", domainProps2.getProperty("DOMAIN_NETBIOS_NAME"));
                machineSettingsObj.put("IS_AD_DOMAIN", domainProps2.get("IS_AD_DOMAIN"));
                if (!domainProps2.getProperty("AD_DOMAIN_NAME").equalsIgnoreCase("--")) {
                    machineSettingsObj.put("DOMAIN_NAME", (Object)domainProps2.getProperty("AD_DOMAIN_NAME"));
                }
                else {
                    machineSettingsObj.put("DOMAIN_NAME", (Object)"");
                }
                String dcName = "";
                String dnsServerIP = "";
                if (!domainProps2.getProperty("DC_NAME").equalsIgnoreCase("--")) {
                    dcName = domainProps2.getProperty("DC_NAME");
                    // The DC name is resolved here so the machine can use its address as DNS
                    // server. An unresolvable name is logged and sent as an empty DNS_SERVER_IP
                    // instead of failing the build.
                    try {
                        dnsServerIP = InetAddress.getByName(dcName).getHostAddress();
                    }
                    catch (UnknownHostException e) {
                        this.osdLogger.log(Level.WARNING, "Unable to reach DomainController...", e);
                        dnsServerIP = "";
                    }
                }
                machineSettingsObj.put("DC_NAME", (Object)dcName);
                machineSettingsObj.put("DNS_SERVER_IP", (Object)dnsServerIP);
                // Template-specific credentials take precedence over the domain's stored ones.
                // Those values are passed through as stored, without the type 9 encryption applied
                // in the fallback branch.
                if (postDeploymentDO != null && postDeploymentDO.containsTable("Credential")) {
                    machineSettingsObj.put("ADMIN_NAME", postDeploymentDO.getFirstValue("Credential", "CRD_USERNAME"));
                    machineSettingsObj.put("PASSWORD", postDeploymentDO.getFirstValue("Credential", "CRD_PASSWORD"));
                }
                else {
                    machineSettingsObj.put("ADMIN_NAME", (Object)domainProps2.getProperty("USER_NAME"));
                    machineSettingsObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(domainProps2.getProperty("PASSWORD"), 9));
                }
                // Only the first DomainOU row is used as the join OU, and only in the template
                // path, not when a domainName override was given.
                if (postDeploymentDO != null && domainName == null && postDeploymentDO.containsTable("DomainOU")) {
                    final String ou = postDeploymentDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME").toString();
                    machineSettingsObj.put("DOMAIN_OU_INFO", (Object)ou);
                }
            }
            return machineSettingsObj;
        }
        catch (Exception e2) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getMachineSettingsForTemplate", e2);
            throw e2;
        }
    }

	
	/**
	 * Emits one {"OU": {...}} entry per DomainOU row, with IDs as strings. No rows gives an empty
	 * array.
	 */
	public JSONArray getOUDetailsForTemplate(final DataObject postDeploymentDO) throws Exception {
        try {
            final JSONArray ouArray = new JSONArray();
            Iterator<Row> ouIte = (Iterator<Row>)postDeploymentDO.getRows("DomainOU");
            while (ouIte.hasNext()) {
                final Row ouRow = ouIte.next();
                final JSONObject ouObj = new JSONObject();
                final JSONObject ouDetailsObj = new JSONObject();
                ouDetailsObj.put("DOMAIN_OU_ID", (Object)ouRow.get("DOMAIN_OU_ID").toString());
                ouDetailsObj.put("OU_LABEL_NAME", (Object)ouRow.get("OU_LABEL_NAME").toString());
                ouObj.put("OU", (Object)ouDetailsObj);
                ouArray.put((Object)ouObj);
            }
            return ouArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getOUDetailsForTemplate", e);
            throw e;
        }
    }
	
	
	/**
	 * Local users come first, then domain users. Domain users are skipped entirely when
	 * isDomainMismatch is true.
	 */
	public JSONArray getUserAccountsForTemplate(final DataObject postDeploymentDO, final boolean isDomainMismatch) throws Exception {
        try {
            final JSONArray usersArray = new JSONArray();
            Iterator<Row> usersIte = (Iterator<Row>)postDeploymentDO.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DEPLOYMENT_USER_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_NAME").toString());
                // Local passwords are re-encrypted with type 9 for transport.
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 9));
                userObj.put("GROUP_NAME", (Object)userRow.get("GROUP_NAME").toString());
                userObj.put("ENC_TYPE", 9);
                userObj.put("IS_DOMAIN_USER", false);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
            usersIte = (Iterator<Row>)postDeploymentDO.getRows("DomainUserAccounts");
            if (!isDomainMismatch) {
                while (usersIte.hasNext()) {
                    final Row userRow = usersIte.next();
                    final JSONObject userAccountObj = new JSONObject();
                    final JSONObject userObj = new JSONObject();
                    userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                    userObj.put("USER_NAME", (Object)userRow.get("USER_ACCOUNT_NAME").toString());
                    // Domain accounts carry no password, only an encrypted empty string, so every
                    // entry keeps the same shape with ENC_TYPE 9.
                    userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt("", 9));
                    userObj.put("GROUP_NAME", (Object)userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                    userObj.put("DOMAIN_NAME", (Object)userRow.get("DOMAIN_NAME").toString());
                    userObj.put("DOMAIN_DNS_NAME", (Object)userRow.get("DOMAIN_DNS_NAME").toString());
                    userObj.put("IS_DOMAIN_USER", true);
                    userObj.put("ENC_TYPE", 9);
                    userAccountObj.put("UserAccount", (Object)userObj);
                    usersArray.put((Object)userAccountObj);
                }
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
            throw e;
        }
    }

	
	/**
	 * When templateOverride is 1, machine-specific accounts win. If that yields nothing, or the
	 * override is off, the template's accounts are used instead. Any failure returns null rather
	 * than throwing.
	 */
	public JSONArray getUserAccountsForMachine(final Long machineId, final Long templateId, final boolean isDomainMismatch, final int templateOverride) throws Exception {
        try {
            JSONArray usersArray = (templateOverride == 1) ? this.getUserAccountsForTemplate(machineId) : new JSONArray();
            if (usersArray.isEmpty()) {
                final DataObject postDeploymentDO = this.getPostDeploymentDO(templateId);
                usersArray = this.getUserAccountsForTemplate(postDeploymentDO, isDomainMismatch);
            }
            return usersArray;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getMACUserSettings : ", e);
            return null;
        }
    }


	/**
	 * Machine-level variant of the template method. Its domain accounts are always included, since
	 * there is no mismatch check here. A null or empty settings object gives an empty array.
	 */
	public JSONArray getUserAccountsForTemplate(final Long machineId) throws Exception {
    try {
        final JSONArray usersArray = new JSONArray();
        final DataObject dataObject = this.getSettingsUserAccounts(machineId);
        if (dataObject != null && !dataObject.isEmpty()) {
            Iterator<Row> usersIte = (Iterator<Row>)dataObject.getRows("DeploymentUsers");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DEPLOYMENT_USER_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_NAME").toString());
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt(userRow.get("PASSWORD").toString(), 9));
                userObj.put("GROUP_NAME", (Object)userRow.get("GROUP_NAME").toString());
                userObj.put("ENC_TYPE", 9);
                userObj.put("IS_DOMAIN_USER", false);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
            usersIte = (Iterator<Row>)dataObject.getRows("DomainUserAccounts");
            while (usersIte.hasNext()) {
                final Row userRow = usersIte.next();
                final JSONObject userAccountObj = new JSONObject();
                final JSONObject userObj = new JSONObject();
                userObj.put("DEPLOYMENT_USER_ID", (Object)userRow.get("DOMAIN_USER_ACCOUNT_ID").toString());
                userObj.put("USER_NAME", (Object)userRow.get("USER_ACCOUNT_NAME").toString());
                userObj.put("PASSWORD", (Object)ApiFactoryProvider.getCryptoAPI().encrypt("", 9));
                userObj.put("GROUP_NAME", (Object)userRow.get("USER_ACCOUNT_GROUP_NAME").toString());
                userObj.put("DOMAIN_NAME", (Object)userRow.get("DOMAIN_NAME").toString());
                userObj.put("DOMAIN_DNS_NAME", (Object)userRow.get("DOMAIN_DNS_NAME").toString());
                userObj.put("IS_DOMAIN_USER", true);
                userObj.put("ENC_TYPE", 9);
                userAccountObj.put("UserAccount", (Object)userObj);
                usersArray.put((Object)userAccountObj);
            }
        }
        return usersArray;
       }
       catch (Exception e) {
        this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountsForTemplate", e);
        throw e;
      }
    }
	
}
