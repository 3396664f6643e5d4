/*
 * Stores and reads per-machine deployment settings through the persistence layer from SyMUtil: one
 * settings row per machine, plus mapping rows that attach a domain, an OU, local users, domain
 * users and a user profile backup to it. Read methods build select queries rooted at
 * MACToComputerSettings or DeployedMachines, with joins and an optional criteria. Write methods
 * collect new or changed rows in one DataObject and store them with a single add or update call. A
 * settings row has to exist before anything is mapped to it, because every mapping row carries its
 * MAC_SETTINGS_ID, and deletion runs the other way round. ID lists are normalised by toIDList into
 * Longs before they reach a criteria.
 */
package com.me.osd.customizedeployment.core;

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
import com.me.osd.server.util.OSDDeploymentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads and writes the computer specific settings kept per machine (by MAC address): the settings
 * row MACToComputerSettings with the computer name, and the domain, OU, local users, domain users
 * and user profile backup mapped to it. The settings are addressed by MAC_SETTINGS_ID; an ID list
 * may hold Long, Integer or String values. Every method logs a failure and answers with null
 * (getters, add and modify helpers) or FALSE (delete helpers) instead of throwing.
 */
public class ComputerSettingsUtil {

    /**
     * Shared by every method to log failures at WARNING level, with the caught exception attached,
     * before returning null or FALSE.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Created lazily on the first getInstance call and reused after that.
     */
    private static ComputerSettingsUtil computerSettingsUtil = null;

    private ComputerSettingsUtil() {

    }

    public static ComputerSettingsUtil getInstance() {
        // The instance is built only when the field is still null, so later calls return the same
        // object.
        computerSettingsUtil = (computerSettingsUtil == null) ? new ComputerSettingsUtil() : computerSettingsUtil;
        return computerSettingsUtil;
    }

    /**
     * Settings rows with their machine, its MAC address (inner joins) and its service tag (left
     * join). A null criteria returns every settings row.
     */
    public DataObject getComputerSettingsDO(Criteria criteria) {
        // Stays null when the query throws, so callers must check for null as well as for an empty
        // DataObject.
        DataObject computerSettingsDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
            // Inner joins: a settings row whose machine or MAC address row is missing is left out
            // of the result.
            query.addJoin(new Join("MACToComputerSettings", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            // Left join: a machine without a service tag still comes back, with no ServiceTag row.
            query.addJoin(new Join("DeployedMachines", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
            // Selecting every column of every joined table puts rows from all joined tables into
            // the returned DataObject.
            query.addSelectColumn(new Column(null, "*"));
            // With no criteria the query has no filter and returns all settings rows.
            if (criteria != null) {
                query.setCriteria(criteria);
            }
            // One query returns a DataObject that holds the rows of each joined table.
            computerSettingsDO = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings DO", e);
        }
        return computerSettingsDO;
    }

    public DataObject getComputerSettingsDO(List computerSettingsIDList) {
        // The ID criteria is built outside the try of the called method, so a non-numeric ID
        // throws NumberFormatException from toIDList to the caller instead of giving null.
        return getComputerSettingsDO(getComputerSettingsIDCriteria("MACToComputerSettings", computerSettingsIDList));
    }

    public DataObject getComputerSettingsDOForMachine(Long machineId) {
        // Filters on the machine column of the settings table, so the result holds the settings
        // row of that machine, if it has one.
        return getComputerSettingsDO(new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
    }

    public DataObject getComputerSettingsDOForMachine(List machineIdList) {
        // IN criteria over the normalised machine IDs, for example [3, "4"] becomes IN (3, 4).
        return getComputerSettingsDO(new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), toIDArray(machineIdList), QueryConstants.IN));
    }

    /**
     * Everything stored for one settings row: machine, MAC address and service tag, domain with
     * its credential, OU, local users, domain users and the user profile backup with the mapped
     * profiles and their passwords. Only machine and MAC address are inner joins.
     */
    public DataObject getCompleteComputerSettingsDO(Long computerSettingsID) {
        return getCompleteComputerSettingsDO(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), computerSettingsID, QueryConstants.EQUAL));
    }

    public DataObject getCompleteComputerSettingsDOForMachine(Long machineId) {
        return getCompleteComputerSettingsDO(new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
    }

    /**
     * Shared by both public overloads, which differ only in the column the criteria tests. The
     * criteria is always set here, so callers must pass a non-null one.
     */
    private DataObject getCompleteComputerSettingsDO(Criteria criteria) {
        DataObject computerSettingsDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
            query.addJoin(new Join("MACToComputerSettings", "DeployedMachines", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
            // Every optional part joins with LEFT_JOIN, so a settings row that has only a computer
            // name still comes back with no rows in those tables.
            query.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MacSettingsDomains", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MACToComputerSettings", "MacToDomainOUMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MacToDomainOUMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MACToComputerSettings", "USMTBackupToMacRel", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("USMTBackupToMacRel", "USMTBackupDetails", new String[]{"USMT_BACKUP_ID"}, new String[]{"USMT_BACKUP_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MACToComputerSettings", "UserProfileToMacRel", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            // Passwords hang off each profile mapping row, not off the settings row, so one
            // profile can have a password and another none.
            query.addJoin(new Join("UserProfileToMacRel", "MacUsmtUserPassword", new String[]{"USER_MAC_MAPPING_ID"}, new String[]{"USER_MAC_MAPPING_ID"}, Join.LEFT_JOIN));
            // Goes through BackupUserProfileRel to reach the profile details, because
            // UserProfileToMacRel stores only USMT_BACKUP_USER_ID.
            query.addJoin(new Join("UserProfileToMacRel", "BackupUserProfileRel", new String[]{"USMT_BACKUP_USER_ID"}, new String[]{"USMT_BACKUP_USER_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("BackupUserProfileRel", "UserProfileDetails", new String[]{"USER_PROFILE_ID"}, new String[]{"USER_PROFILE_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            // Unlike the public getComputerSettingsDO, no null check is made before the criteria
            // is set.
            query.setCriteria(criteria);
            computerSettingsDO = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting complete Computer Settings DO", e);
        }
        return computerSettingsDO;
    }

    /**
     * Every known machine (MAC address inner join) with its optional service tag, settings row and
     * settings domain, so machines added by MAC address alone are listed too.
     */
    public DataObject getComputerSettingsDOWithDomain() {
        DataObject machinesDO = null;
        try {
            // The query is rooted at DeployedMachines rather than the settings table, so a machine
            // without settings is still returned.
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeployedMachines"));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("DeployedMachines", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
            // A left join from machine to settings: a machine with no settings keeps its row, but
            // no MACToComputerSettings row comes back for it.
            query.addJoin(new Join("DeployedMachines", "MACToComputerSettings", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            // No criteria is set, so all machines that have a MAC address row are read.
            machinesDO = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings with domain DO", e);
        }
        return machinesDO;
    }

    /**
     * Settings whose machine is a target of a standalone deployment task (inner joins), so an
     * empty result means none of the settings is used by such a task.
     */
    public DataObject getMacSettingsAssociatedSDTask(List computerSettingsIDList) {
        DataObject sdTaskDO = null;
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
            // Settings are matched to tasks through MACHINE_ID, so a task that targets the same
            // machine counts whichever settings row it came from.
            query.addJoin(new Join("MACToComputerSettings", "SDTaskToMacAddress", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            // The second inner join drops links whose task details row is missing.
            query.addJoin(new Join("SDTaskToMacAddress", "SDTaskDetails", new String[]{"SD_TASK_ID"}, new String[]{"SD_TASK_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(getComputerSettingsIDCriteria("MACToComputerSettings", computerSettingsIDList));
            sdTaskDO = SyMUtil.getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Standalone Deployment Tasks of Computer Settings", e);
        }
        return sdTaskDO;
    }

    /**
     * Creates the settings row for the machine with the map's "computerName" and returns the added
     * DataObject, which carries the generated MAC_SETTINGS_ID.
     */
    public DataObject addComputerSettings(Long machineId, Map computerSettingsMap) {
        try {
            // A new empty DataObject, so only the settings row built below is added.
            DataObject computerSettingsDO = SyMUtil.getPersistence().constructDataObject();
            Row computerSettingsRow = new Row("MACToComputerSettings");
            computerSettingsRow.set("MACHINE_ID", machineId);
            // A missing "computerName" key raises NullPointerException, which the catch turns into
            // a null result. The name is stored trimmed, so "  PC-01 " becomes "PC-01".
            computerSettingsRow.set("COMPUTER_NAME", computerSettingsMap.get("computerName").toString().trim());
            computerSettingsDO.addRow(computerSettingsRow);
            // The DataObject returned by add is the one callers read MAC_SETTINGS_ID from before
            // they add mappings.
            return SyMUtil.getPersistence().add(computerSettingsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Computer Settings for machine " + machineId, e);
        }
        return null;
    }

    /**
     * Sets the map's "computerName" on every given settings row and returns the updated rows.
     */
    public DataObject modifyComputerSettings(List computerSettingsIDList, Map computerSettingsMap) {
        try {
            // The name is read and trimmed before any database access, so a missing key fails
            // before anything is read.
            String computerName = computerSettingsMap.get("computerName").toString().trim();
            // Reads only the settings table. IDs with no row are skipped, and when none match, an
            // empty DataObject is updated and returned.
            DataObject computerSettingsDO = SyMUtil.getPersistence().get("MACToComputerSettings", getComputerSettingsIDCriteria("MACToComputerSettings", computerSettingsIDList));
            Iterator<Row> computerSettingsIte = computerSettingsDO.getRows("MACToComputerSettings");
            while (computerSettingsIte.hasNext()) {
                Row computerSettingsRow = computerSettingsIte.next();
                computerSettingsRow.set("COMPUTER_NAME", computerName);
                // Each changed row is marked as updated in the DataObject, so the single update
                // call below writes every row.
                computerSettingsDO.updateRow(computerSettingsRow);
            }
            // One update call writes all the renamed rows together.
            SyMUtil.getPersistence().update(computerSettingsDO);
            return computerSettingsDO;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying Computer Settings", e);
        }
        return null;
    }

    /**
     * Points the machines of the given settings at the ServiceTag row of the map's "serviceTag",
     * adding that row when the tag is new.
     */
    public Boolean modifyComputerSettingsServiceTag(List computerSettingsIDList, Map computerSettingsMap) {
        try {
            // A missing "serviceTag" key fails here, before any tag row is added.
            String serviceTag = computerSettingsMap.get("serviceTag").toString().trim();
            // The tag ID is obtained before the machines are looked up, so this call runs even
            // when no machine matches and FALSE is returned.
            Long serviceTagID = OSDDeploymentUtil.getInstance().addDeployedServiceTag(serviceTag);
            SelectQuery query = new SelectQueryImpl(Table.getTable("DeployedMachines"));
            query.addJoin(new Join("DeployedMachines", "MACToComputerSettings", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(getComputerSettingsIDCriteria("MACToComputerSettings", computerSettingsIDList));
            DataObject machinesDO = SyMUtil.getPersistence().get(query);
            // FALSE here means none of the given settings has a machine row.
            if (machinesDO.isEmpty()) {
                return Boolean.FALSE;
            }
            Iterator<Row> machineIte = machinesDO.getRows("DeployedMachines");
            while (machineIte.hasNext()) {
                Row machineRow = machineIte.next();
                // Every machine of the given settings points at the same tag row, for example
                // three settings IDs give three machine rows with one SERIVCE_TAG_ID.
                machineRow.set("SERIVCE_TAG_ID", serviceTagID);
                machinesDO.updateRow(machineRow);
            }
            SyMUtil.getPersistence().update(machinesDO);
            return Boolean.TRUE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying Service Tag of Computer Settings", e);
        }
        return Boolean.FALSE;
    }

    /**
     * Adds one MacSettingsDomains row (domain name and the credential used to join it) per
     * settings row.
     */
    public DataObject addDomainForComputerSettings(List computerSettingsIDList, String domainName, Long credentialID) {
        try {
            DataObject domainSettingsDO = SyMUtil.getPersistence().constructDataObject();
            // One row per normalised ID: two IDs give two MacSettingsDomains rows that share the
            // same domain name and credential.
            for (Long computerSettingsID : toIDList(computerSettingsIDList)) {
                Row domainRow = new Row("MacSettingsDomains");
                domainRow.set("MAC_SETTINGS_ID", computerSettingsID);
                domainRow.set("DOMAIN_NAME", domainName);
                domainRow.set("SET_CREDENTIAL_ID", credentialID);
                domainSettingsDO.addRow(domainRow);
            }
            return SyMUtil.getPersistence().add(domainSettingsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Domain to Computer Settings", e);
        }
        return null;
    }

    /**
     * Maps the OU to every settings row. A DomainOU row with the same distinguished name (compared
     * case-insensitively) is reused; otherwise one is added.
     */
    public DataObject addOUForComputerSettings(List computerSettingsIDList, String ouName, String ouDistinguishedName) {
        try {
            // The fourth argument false makes the match case-insensitive, so "OU=Sales,DC=x" and
            // "ou=sales,dc=x" find the same row.
            Criteria ouCriteria = new Criteria(Column.getColumn("DomainOU", "OU_DISTINGUISHED_NAME"), ouDistinguishedName, QueryConstants.EQUAL, false);
            DataObject domainOUDO = SyMUtil.getPersistence().get("DomainOU", ouCriteria);
            // Only an empty lookup adds a row; otherwise the existing row is reused and its label
            // is left unchanged.
            if (domainOUDO.isEmpty()) {
                Row domainOURow = new Row("DomainOU");
                domainOURow.set("OU_LABEL_NAME", ouName);
                domainOURow.set("OU_DISTINGUISHED_NAME", ouDistinguishedName);
                domainOUDO = SyMUtil.getPersistence().constructDataObject();
                domainOUDO.addRow(domainOURow);
                domainOUDO = SyMUtil.getPersistence().add(domainOUDO);
            }
            // Read from the lookup result or from the DataObject returned by add, whichever path
            // ran. When several rows match, the first one is used.
            Long domainOUID = Long.valueOf(domainOUDO.getFirstValue("DomainOU", "DOMAIN_OU_ID").toString());
            // All the OU mapping rows are added together in one add call, after the OU row itself
            // exists.
            DataObject ouSettingsDO = SyMUtil.getPersistence().constructDataObject();
            for (Long computerSettingsID : toIDList(computerSettingsIDList)) {
                Row ouMappingRow = new Row("MacToDomainOUMapping");
                ouMappingRow.set("MAC_SETTINGS_ID", computerSettingsID);
                ouMappingRow.set("DOMAIN_OU_ID", domainOUID);
                ouSettingsDO.addRow(ouMappingRow);
            }
            return SyMUtil.getPersistence().add(ouSettingsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding OU to Computer Settings", e);
        }
        return null;
    }

    /**
     * Maps every local deployment user ID to every settings row.
     */
    public DataObject addLocalUsersForComputerSettings(List computerSettingsIDList, List localUserIDList) {
        try {
            DataObject localUserSettingsDO = SyMUtil.getPersistence().constructDataObject();
            // Converted once, outside the loop, so the user list is not converted again for each
            // settings row.
            List<Long> localUserIDs = toIDList(localUserIDList);
            for (Long computerSettingsID : toIDList(computerSettingsIDList)) {
                // Cross product: 2 settings IDs and 3 user IDs give 6 MacToUserMapping rows.
                for (Long localUserID : localUserIDs) {
                    Row userMappingRow = new Row("MacToUserMapping");
                    userMappingRow.set("MAC_SETTINGS_ID", computerSettingsID);
                    userMappingRow.set("DEPLOYMENT_USER_ID", localUserID);
                    localUserSettingsDO.addRow(userMappingRow);
                }
            }
            // An empty ID list on either side leaves the DataObject empty before it is added.
            return SyMUtil.getPersistence().add(localUserSettingsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Local Users to Computer Settings", e);
        }
        return null;
    }

    /**
     * Maps the domain users to every settings row. Each entry is a map with "userName" and the
     * optional "groupName" and "guid" (a plain string is taken as the user name). The account row
     * of the same user, group and domain is reused; otherwise one is added with the domain name
     * from domainDetailsMap's "domainName" and the domain's AD name.
     */
    public DataObject addDomainUsersForComputerSettings(List computerSettingsIDList, List domainUsersList, Map domainDetailsMap) {
        try {
            // Used both as the DOMAIN_NAME in the account lookup and as the key for the AD name
            // lookup. A missing key fails here, before any account is added.
            String domainName = domainDetailsMap.get("domainName").toString();
            // Looked up once for all users. When no managed domain matches, it is null and new
            // accounts get a null DOMAIN_DNS_NAME.
            Object adDomainName = getADDomainName(domainName);
            List<Long> domainUserIDs = new ArrayList<Long>();
            for (Object domainUser : domainUsersList) {
                String userName;
                // An empty string, not null, so a user given without a group matches only accounts
                // whose stored group name is empty.
                String groupName = "";
                Object guid = null;
                if (domainUser instanceof Map) {
                    Map domainUserMap = (Map) domainUser;
                    userName = domainUserMap.get("userName").toString().trim();
                    // A missing group becomes "", and the user name is trimmed while the group
                    // name is not.
                    groupName = domainUserMap.get("groupName") != null ? domainUserMap.get("groupName").toString() : "";
                    guid = domainUserMap.get("guid");
                } else {
                    userName = domainUser.toString().trim();
                }
                // All three lookups are case-insensitive, so "Alice" in "SALES" matches an account
                // stored as "alice" in "sales".
                Criteria accountCriteria = new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_NAME"), userName, QueryConstants.EQUAL, false);
                accountCriteria = accountCriteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "USER_ACCOUNT_GROUP_NAME"), groupName, QueryConstants.EQUAL, false));
                accountCriteria = accountCriteria.and(new Criteria(Column.getColumn("DomainUserAccounts", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
                DataObject domainAccountDO = SyMUtil.getPersistence().get("DomainUserAccounts", accountCriteria);
                // New account rows are added one at a time, inside the loop, so their IDs are
                // known before the mapping rows are built.
                if (domainAccountDO.isEmpty()) {
                    Row domainAccountRow = new Row("DomainUserAccounts");
                    domainAccountRow.set("DOMAIN_NAME", domainName);
                    domainAccountRow.set("DOMAIN_DNS_NAME", adDomainName);
                    domainAccountRow.set("USER_ACCOUNT_NAME", userName);
                    domainAccountRow.set("USER_ACCOUNT_GROUP_NAME", groupName);
                    domainAccountRow.set("USER_ACCOUNT_GUID", guid);
                    domainAccountDO = SyMUtil.getPersistence().constructDataObject();
                    domainAccountDO.addRow(domainAccountRow);
                    // The DataObject returned by add supplies the generated DOMAIN_USER_ACCOUNT_ID
                    // that is read next.
                    domainAccountDO = SyMUtil.getPersistence().add(domainAccountDO);
                }
                // The account is created or found before any mapping row exists, so a failure
                // later in the method can leave new accounts without mappings.
                Long domainUserID = Long.valueOf(domainAccountDO.getFirstValue("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID").toString());
                // Entries that resolve to the same account, such as "bob" and a map {userName: "
                // bob "}, give a single mapping per settings row.
                if (!domainUserIDs.contains(domainUserID)) {
                    domainUserIDs.add(domainUserID);
                }
            }
            DataObject domainUserSettingsDO = SyMUtil.getPersistence().constructDataObject();
            // Cross product over the distinct account IDs: 2 settings and 2 accounts give 4
            // MacToDomainUserMapping rows.
            for (Long computerSettingsID : toIDList(computerSettingsIDList)) {
                for (Long domainUserID : domainUserIDs) {
                    Row domainUserMappingRow = new Row("MacToDomainUserMapping");
                    domainUserMappingRow.set("MAC_SETTINGS_ID", computerSettingsID);
                    domainUserMappingRow.set("DOMAIN_USER_ACCOUNT_ID", domainUserID);
                    domainUserSettingsDO.addRow(domainUserMappingRow);
                }
            }
            return SyMUtil.getPersistence().add(domainUserSettingsDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Domain Users to Computer Settings", e);
        }
        return null;
    }

    /**
     * Maps the backup and the chosen profiles of it to every settings row. Each entry is a map with
     * "userProfileID" and an optional "password" sent UTF-16LE encoded, as local user passwords
     * are (a plain number is taken as the profile ID). A profile without a password gets no
     * password row, so the USMT default password applies to it at restore.
     */
    public DataObject addUserProfilesForComputerSettings(List computerSettingsIDList, Long backupID, List userProfilesList) {
        try {
            Criteria backupCriteria = new Criteria(Column.getColumn("BackupUserProfileRel", "USMT_BACKUP_ID"), backupID, QueryConstants.EQUAL);
            // All profile links of the backup are read once here and searched in memory for each
            // profile in the loop below.
            DataObject backupUserProfileDO = SyMUtil.getPersistence().get("BackupUserProfileRel", backupCriteria);
            DataObject userProfilesDO = SyMUtil.getPersistence().constructDataObject();
            for (Long computerSettingsID : toIDList(computerSettingsIDList)) {
                // One backup mapping row per settings row, added even when the profile list is
                // empty.
                Row backupMappingRow = new Row("USMTBackupToMacRel");
                backupMappingRow.set("USMT_BACKUP_ID", backupID);
                backupMappingRow.set("MAC_SETTINGS_ID", computerSettingsID);
                userProfilesDO.addRow(backupMappingRow);
                for (Object userProfile : userProfilesList) {
                    // Both a Long and a numeric String are accepted as the profile ID, since it is
                    // parsed through toString.
                    Object userProfileID = userProfile instanceof Map ? ((Map) userProfile).get("userProfileID") : userProfile;
                    Object password = userProfile instanceof Map ? ((Map) userProfile).get("password") : null;
                    // The profile must belong to the given backup, because only that backup's rows
                    // were loaded.
                    Row backupUserRow = backupUserProfileDO.getRow("BackupUserProfileRel", new Criteria(Column.getColumn("BackupUserProfileRel", "USER_PROFILE_ID"), Long.valueOf(userProfileID.toString()), QueryConstants.EQUAL));
                    if (backupUserRow == null) {
                        osdLogger.log(Level.WARNING, "User profile {0} is not part of backup {1}", new Object[]{userProfileID, backupID});
                        // Returning before the single add call means nothing from this request is
                        // stored when any profile is outside the backup.
                        return null;
                    }
                    // A new mapping row is made for each pair of settings row and profile: 2
                    // settings and 3 profiles give 6 rows.
                    Row profileMappingRow = new Row("UserProfileToMacRel");
                    profileMappingRow.set("MAC_SETTINGS_ID", computerSettingsID);
                    profileMappingRow.set("USMT_BACKUP_USER_ID", backupUserRow.get("USMT_BACKUP_USER_ID"));
                    userProfilesDO.addRow(profileMappingRow);
                    // An empty string counts as no password, the same as a missing key.
                    if (password != null && !password.toString().isEmpty()) {
                        Row passwordRow = new Row("MacUsmtUserPassword");
                        // The password row takes the value the unsaved mapping row holds for
                        // USER_MAC_MAPPING_ID. Both rows are in the same DataObject and are stored
                        // by one add call.
                        passwordRow.set("USER_MAC_MAPPING_ID", profileMappingRow.get("USER_MAC_MAPPING_ID"));
                        passwordRow.set("USMT_USER_PASSWORD", SyMUtil.decodeAsUTF16LE(password.toString()));
                        userProfilesDO.addRow(passwordRow);
                    }
                }
            }
            // The backup mappings, profile mappings and passwords are all stored by this one call.
            return SyMUtil.getPersistence().add(userProfilesDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding User Profiles to Computer Settings", e);
        }
        return null;
    }

    /**
     * Removes only the MacSettingsDomains rows of the given settings. The credential rows they
     * refer to stay.
     */
    public Boolean deleteDomainDetailsFromComputerSettings(List computerSettingsIDList) {
        return deleteMappings("MacSettingsDomains", computerSettingsIDList);
    }

    /**
     * Removes the OU mappings only; the DomainOU rows stay, as templates may use them too.
     */
    public Boolean deleteOUFromComputerSettings(List computerSettingsIDList) {
        return deleteMappings("MacToDomainOUMapping", computerSettingsIDList);
    }

    /**
     * Removes only the user mapping rows. The DeploymentUsers rows stay.
     */
    public Boolean deleteLocalUsersFromComputerSettings(List computerSettingsIDList) {
        return deleteMappings("MacToUserMapping", computerSettingsIDList);
    }

    /**
     * Removes the user mappings only; the DomainUserAccounts rows stay, as templates may use them
     * too.
     */
    public Boolean deleteDomainUsersFromComputerSettings(List computerSettingsIDList) {
        return deleteMappings("MacToDomainUserMapping", computerSettingsIDList);
    }

    /**
     * Removes the profile passwords, the profile mappings and the backup mapping.
     */
    public Boolean deleteUserProfilesFromComputerSettings(List computerSettingsIDList) {
        try {
            // The mapping rows are read first, because they are the only link from a settings ID
            // to its password rows.
            DataObject profileMappingDO = SyMUtil.getPersistence().get("UserProfileToMacRel", getComputerSettingsIDCriteria("UserProfileToMacRel", computerSettingsIDList));
            List<Long> mappingIDs = new ArrayList<Long>();
            Iterator<Row> profileMappingIte = profileMappingDO.getRows("UserProfileToMacRel");
            while (profileMappingIte.hasNext()) {
                mappingIDs.add(Long.valueOf(profileMappingIte.next().get("USER_MAC_MAPPING_ID").toString()));
            }
            // Skipped when the settings have no profile mappings, so no delete is made with an
            // empty IN list.
            if (!mappingIDs.isEmpty()) {
                // Passwords are deleted before their mapping rows; once the mappings are gone, the
                // password rows could no longer be found by settings ID.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("MacUsmtUserPassword", "USER_MAC_MAPPING_ID"), mappingIDs.toArray(new Long[0]), QueryConstants.IN));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting User Profile passwords from Computer Settings", e);
            return Boolean.FALSE;
        }
        // Profile mappings go before the backup mapping. Because of the short-circuit, a failure
        // in the first delete skips the second.
        return deleteMappings("UserProfileToMacRel", computerSettingsIDList) && deleteMappings("USMTBackupToMacRel", computerSettingsIDList);
    }

    /**
     * Removes the settings rows with everything mapped to them. The machines and their MAC
     * addresses stay.
     */
    public Boolean deleteComputerSettings(List computerSettingsIDList) {
        // Each step runs only while every earlier one has returned TRUE, so a failed child delete
        // stops the chain.
        Boolean isDeleted = deleteDomainDetailsFromComputerSettings(computerSettingsIDList);
        isDeleted = isDeleted && deleteOUFromComputerSettings(computerSettingsIDList);
        isDeleted = isDeleted && deleteLocalUsersFromComputerSettings(computerSettingsIDList);
        isDeleted = isDeleted && deleteDomainUsersFromComputerSettings(computerSettingsIDList);
        isDeleted = isDeleted && deleteUserProfilesFromComputerSettings(computerSettingsIDList);
        // The settings rows are deleted last, and only after all their mapping rows are gone.
        return isDeleted && deleteMappings("MACToComputerSettings", computerSettingsIDList);
    }

    /**
     * One delete by MAC_SETTINGS_ID IN (...) on the named table. TRUE means the call did not
     * throw, not that any row was removed.
     */
    private Boolean deleteMappings(String tableName, List computerSettingsIDList) {
        try {
            SyMUtil.getPersistence().delete(getComputerSettingsIDCriteria(tableName, computerSettingsIDList));
            return Boolean.TRUE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting " + tableName + " rows of Computer Settings", e);
        }
        return Boolean.FALSE;
    }

    /**
     * Matches the managed domain by resource name without regard to case, and returns its
     * AD_DOMAIN_NAME. It returns null when nothing matches or the lookup throws.
     */
    private Object getADDomainName(String domainName) {
        try {
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
            if (domainDO != null && !domainDO.isEmpty()) {
                return domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting AD name of domain " + domainName, e);
        }
        return null;
    }

    /**
     * Builds MAC_SETTINGS_ID IN (...) on the given table, so the same ID list can filter the
     * settings table or any of its mapping tables.
     */
    private Criteria getComputerSettingsIDCriteria(String tableName, List computerSettingsIDList) {
        return new Criteria(Column.getColumn(tableName, "MAC_SETTINGS_ID"), toIDArray(computerSettingsIDList), QueryConstants.IN);
    }

    /**
     * Array form of toIDList, as used by the IN criteria.
     */
    private Long[] toIDArray(List idList) {
        return toIDList(idList).toArray(new Long[0]);
    }

    /**
     * Accepts Long, Integer or String entries and returns a new list. A null list gives an empty
     * list, and null entries are dropped.
     */
    private List<Long> toIDList(List idList) {
        List<Long> ids = new ArrayList<Long>();
        if (idList != null) {
            for (Object id : idList) {
                if (id != null) {
                    // Entries are trimmed before parsing, so [5L, " 12 ", null, 7] gives [5, 12,
                    // 7]. A non-numeric entry throws NumberFormatException.
                    ids.add(Long.valueOf(id.toString().trim()));
                }
            }
        }
        return ids;
    }
}
