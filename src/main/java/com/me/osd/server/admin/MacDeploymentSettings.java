package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Computer specific (MAC) settings as the deployment flow uses them: finding the settings of a
 * machine, reading them whole, recording which settings a deployment used, filling them in from a
 * finished user profile backup, and removing them.
 */
public class MacDeploymentSettings {
	private static MacDeploymentSettings macDeploymentSettings = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized MacDeploymentSettings getInstance() {
		if (macDeploymentSettings == null) {
			macDeploymentSettings = new MacDeploymentSettings();
		}
		return macDeploymentSettings;
	}

	/**
	 * Returns the MAC_SETTINGS_ID of the machine's settings, or -1 when the machine has none or the
	 * lookup fails.
	 */
	public Long getMacSettingId(Long machineId) {
		// -1 stands for "no settings" and callers compare against it. A failed lookup gives the
		// same value.
		Long macSettingId = -1L;
		try {
			Criteria machineCriteria = new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
			DataObject macSettingsDO = SyMUtil.getPersistence().get("MACToComputerSettings", machineCriteria);
			if (!macSettingsDO.isEmpty()) {
				// Only the first row is read if a machine has several. Parsing the text form
				// accepts any numeric column type.
				macSettingId = Long.valueOf(macSettingsDO.getFirstValue("MACToComputerSettings", "MAC_SETTINGS_ID").toString());
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting MAC settings ID for machine " + machineId, e);
		}
		return macSettingId;
	}

	/**
	 * The settings row with its domain (the MacSettingsDomains row, the Resource rows named like the
	 * domain and the credential), user mappings and OU mapping, all optional. Empty for -1; null
	 * when the query fails.
	 */
	public DataObject getAllComputerSettingsDO(Long macSettingId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
			query.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacSettingsDomains", "Resource", new String[]{"DOMAIN_NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacSettingsDomains", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainOUMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("MacToDomainOUMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL));
			return SyMUtil.getPersistence().get(query);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting computer settings for MAC settings ID " + macSettingId, e);
		}
		return null;
	}

	/**
	 * The distinguished name of the OU in the machine's settings, or null when there is none.
	 */
	public String getDomainOUForSetting(Long machineId) {
		try {
			SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
			query.addJoin(new Join("MACToComputerSettings", "MacToDomainOUMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("MacToDomainOUMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(new Column(null, "*"));
			query.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
			DataObject ouDO = SyMUtil.getPersistence().get(query);
			// Only the first OU is returned if more than one is mapped.
			if (!ouDO.isEmpty()) {
				Object ou = ouDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME");
				return ou != null ? ou.toString() : null;
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting domain OU of the settings of machine " + machineId, e);
		}
		return null;
	}

	/**
	 * Records, in DeploymentToMacSettings, which computer settings the deployment is carried out
	 * with. A machine without settings records nothing; a repeated call updates the record.
	 */
	public void saveDeploymentSettingsMac(Long machineId, Long deploymentId) throws Exception {
		try {
			Long macSettingId = getMacSettingId(machineId);
			// A failed lookup also returns -1, so in that case nothing is recorded either.
			if (macSettingId == -1L) {
				return;
			}
			Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentToMacSettings", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
			DataObject deploymentSettingsDO = SyMUtil.getPersistence().get("DeploymentToMacSettings", deploymentCriteria);
			if (deploymentSettingsDO.isEmpty()) {
				Row deploymentSettingsRow = new Row("DeploymentToMacSettings");
				deploymentSettingsRow.set("DEPLOYMENT_ID", deploymentId);
				deploymentSettingsRow.set("MAC_SETTINGS_ID", macSettingId);
				deploymentSettingsDO.addRow(deploymentSettingsRow);
				SyMUtil.getPersistence().add(deploymentSettingsDO);
			} else {
				// Only the first row for the deployment is changed.
				Row deploymentSettingsRow = deploymentSettingsDO.getFirstRow("DeploymentToMacSettings");
				deploymentSettingsRow.set("MAC_SETTINGS_ID", macSettingId);
				deploymentSettingsDO.updateRow(deploymentSettingsRow);
				SyMUtil.getPersistence().update(deploymentSettingsDO);
			}
			osdLogger.log(Level.INFO, "Deployment {0} uses MAC settings {1} of machine {2}", new Object[]{deploymentId, macSettingId, machineId});
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while saving MAC settings of deployment " + deploymentId, e);
			// The exception is rethrown after logging so the caller learns the settings were not
			// recorded.
			throw e;
		}
	}

	/**
	 * Creates or completes the settings of a machine in one go. The machine is registered by MAC
	 * address, service tag and disk serial first (osType is its machine type). With no settings ID
	 * (null or -1) the machine's existing settings are used, or new ones made with computerName. A
	 * null argument leaves that part as it is; a given one replaces it. A new domain (domainID with
	 * credentialID) also clears the OU and domain users of the old one. Local and domain users are
	 * lists of IDs or of tables keyed DEPLOYMENT_USER_ID and DOMAIN_USER_ACCOUNT_ID; the backup users
	 * are tables keyed USMT_BACKUP_USER_ID. Returns the MAC settings ID.
	 */
	public Long populateCompleteMACSettings(Long macSettingId, String macAddress, String serviceTag, String diskDriveSerialNumber, int osType, Long domainID, String credentialID, List localUserIDArray, List domainUserIDArray, String computerName, Long domainOUID, Long usmtBackupID, List usmtBackupUserIDArray) throws Exception {
		try {
			// The machine row is needed first, because new settings are made for its ID. It is
			// registered with the not-deployed status.
			Long machineId = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_NOT_DEPLOYED_STATUS.intValue(), osType);
			ComputerSettingsUtil computerSettingsUtil = ComputerSettingsUtil.getInstance();
			// Null is tested first, because comparing a null Long with -1L unboxes it and throws
			// NullPointerException.
			if (macSettingId == null || macSettingId == -1L) {
				macSettingId = getMacSettingId(machineId);
			}
			Map computerSettingsMap = new HashMap();
			computerSettingsMap.put("computerName", computerName);
			// ComputerSettingsUtil works on lists of settings IDs, so the single ID is wrapped
			// once and reused.
			List macSettingIdList = new ArrayList();
			if (macSettingId == -1L) {
				DataObject computerSettingsDO = computerSettingsUtil.addComputerSettings(machineId, computerSettingsMap);
				if (computerSettingsDO == null || computerSettingsDO.isEmpty()) {
					throw new Exception("Unable to add computer settings for MAC address " + macAddress);
				}
				macSettingId = Long.valueOf(computerSettingsDO.getFirstValue("MACToComputerSettings", "MAC_SETTINGS_ID").toString());
				macSettingIdList.add(macSettingId);
			} else {
				macSettingIdList.add(macSettingId);
				// A null name leaves the existing name. New settings take the name as given.
				if (computerName != null) {
					computerSettingsUtil.modifyComputerSettings(macSettingIdList, computerSettingsMap);
				}
			}

			// The domain changes only with a positive domainID and a credential; otherwise the
			// current domain, OU and domain users stay. credentialID is trimmed and must parse as
			// a number, e.g. " 12 " gives 12.
			if (domainID != null && domainID > 0 && credentialID != null) {
				DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
				// An unknown domainID leaves the old domain untouched.
				if (domainDO != null && !domainDO.isEmpty()) {
					String domainName = domainDO.getFirstValue("Resource", "NAME").toString();
					// The OU and domain users belong to the old domain, so they are cleared before
					// the new domain is added.
					computerSettingsUtil.deleteDomainDetailsFromComputerSettings(macSettingIdList);
					computerSettingsUtil.deleteOUFromComputerSettings(macSettingIdList);
					computerSettingsUtil.deleteDomainUsersFromComputerSettings(macSettingIdList);
					computerSettingsUtil.addDomainForComputerSettings(macSettingIdList, domainName, Long.valueOf(credentialID.trim()));
				}
			}

			// New mapping rows are collected here and written in one add at the end, after every
			// delete above has run.
			DataObject mappingDO = SyMUtil.getPersistence().constructDataObject();
			if (domainOUID != null) {
				// The OU is cleared again even after a domain change, so a given OU always
				// replaces the old one.
				computerSettingsUtil.deleteOUFromComputerSettings(macSettingIdList);
				Row ouMappingRow = new Row("MacToDomainOUMapping");
				ouMappingRow.set("MAC_SETTINGS_ID", macSettingId);
				ouMappingRow.set("DOMAIN_OU_ID", domainOUID);
				mappingDO.addRow(ouMappingRow);
			}
			// An empty list clears the local users and adds none; null keeps them.
			if (localUserIDArray != null) {
				computerSettingsUtil.deleteLocalUsersFromComputerSettings(macSettingIdList);
				for (Object localUser : localUserIDArray) {
					Row userMappingRow = new Row("MacToUserMapping");
					userMappingRow.set("MAC_SETTINGS_ID", macSettingId);
					userMappingRow.set("DEPLOYMENT_USER_ID", getID(localUser, "DEPLOYMENT_USER_ID"));
					mappingDO.addRow(userMappingRow);
				}
			}
			if (domainUserIDArray != null) {
				computerSettingsUtil.deleteDomainUsersFromComputerSettings(macSettingIdList);
				for (Object domainUser : domainUserIDArray) {
					Row domainUserMappingRow = new Row("MacToDomainUserMapping");
					domainUserMappingRow.set("MAC_SETTINGS_ID", macSettingId);
					domainUserMappingRow.set("DOMAIN_USER_ACCOUNT_ID", getID(domainUser, "DOMAIN_USER_ACCOUNT_ID"));
					mappingDO.addRow(domainUserMappingRow);
				}
			}
			// Backup users count only when there is a backup ID; without one,
			// usmtBackupUserIDArray is ignored. A null list maps the backup with no users.
			if (usmtBackupID != null && usmtBackupID > 0) {
				computerSettingsUtil.deleteUserProfilesFromComputerSettings(macSettingIdList);
				Row backupMappingRow = new Row("USMTBackupToMacRel");
				backupMappingRow.set("USMT_BACKUP_ID", usmtBackupID);
				backupMappingRow.set("MAC_SETTINGS_ID", macSettingId);
				mappingDO.addRow(backupMappingRow);
				if (usmtBackupUserIDArray != null) {
					for (Object usmtBackupUser : usmtBackupUserIDArray) {
						Row profileMappingRow = new Row("UserProfileToMacRel");
						profileMappingRow.set("MAC_SETTINGS_ID", macSettingId);
						profileMappingRow.set("USMT_BACKUP_USER_ID", getID(usmtBackupUser, "USMT_BACKUP_USER_ID"));
						mappingDO.addRow(profileMappingRow);
					}
				}
			}
			// This is skipped when no part was given, so an empty object is never written.
			if (!mappingDO.isEmpty()) {
				SyMUtil.getPersistence().add(mappingDO);
			}
			osdLogger.log(Level.INFO, "Computer settings {0} populated for MAC address {1}", new Object[]{macSettingId, macAddress});
			return macSettingId;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while populating computer settings for MAC address " + macAddress, e);
			throw e;
		}
	}

	/**
	 * Removes the settings with everything mapped to them; the machine itself stays.
	 */
	public void removeMacSettings(Long macSettingId) throws Exception {
		List macSettingIdList = new ArrayList();
		macSettingIdList.add(macSettingId);
		// deleteComputerSettings reports failure by returning false, which is turned into an
		// exception here.
		if (!ComputerSettingsUtil.getInstance().deleteComputerSettings(macSettingIdList)) {
			throw new Exception("Unable to remove MAC settings " + macSettingId);
		}
		osdLogger.log(Level.INFO, "Removed MAC settings {0}", macSettingId);
	}

	/**
	 * This accepts a plain ID or a map holding it under key: 42L, "42" and a map with key 42 all
	 * give 42. A null entry or missing key throws NullPointerException, and text that is not a
	 * number throws NumberFormatException.
	 */
	private Long getID(Object entry, String key) {
		Object id = entry instanceof Map ? ((Map) entry).get(key) : entry;
		return Long.valueOf(id.toString());
	}
}
