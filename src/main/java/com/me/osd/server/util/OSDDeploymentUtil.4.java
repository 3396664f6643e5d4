package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.admin.OSDShareRepository;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDDeploymentUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    
    /**
     * Returns every joined row for the machine's computer settings, both local deployment users
     * and domain accounts through outer joins, or null when nothing matches or the query fails.
     */
    public DataObject getSettingsUserAccounts(final Long machineId) {
        try {
            final SelectQuery selectUserQuery = (SelectQuery)new SelectQueryImpl(new Table("MACToComputerSettings"));
            selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, 1));
            selectUserQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[] { "MAC_SETTINGS_ID" }, new String[] { "MAC_SETTINGS_ID" }, 1));
            selectUserQuery.addJoin(new Join("MacToUserMapping", "DeploymentUsers", new String[] { "DEPLOYMENT_USER_ID" }, new String[] { "DEPLOYMENT_USER_ID" }, 1));
            selectUserQuery.addJoin(new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[] { "DOMAIN_USER_ACCOUNT_ID" }, new String[] { "DOMAIN_USER_ACCOUNT_ID" }, 1));
            // The MACHINE_ID match is case-insensitive (last argument false).
            selectUserQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), (Object)machineId, 0, false));
            selectUserQuery.addSelectColumn(new Column((String)null, "*"));
            final DataObject dataObject = SyMUtil.getPersistence().get(selectUserQuery);
            if (dataObject == null || dataObject.isEmpty()) {
                return null;
            }
            return dataObject;
        }
        catch (Exception e) {
            this.osdLogger.log(Level.SEVERE, "Exception in getSettingsUserAccounts:", (Throwable)e);
            return null;
        }
    }
    
    /**
     * Builds one {"Packages": {...}} entry for each PackageToTemplateMapping row whose package
     * exists and matches packageType. Each entry starts as a copy of the server info for
     * remoteOfficeId, so SERVER_IP and PORT are also present in every package object.
     */
    public JSONArray getPackagesForTemplate(final DataObject postDeploymentDO, final int packageType, final Long remoteOfficeId) throws Exception {
        final JSONArray packageInstances = new JSONArray();
        final Iterator<Row> packageItr = (Iterator<Row>)postDeploymentDO.getRows("PackageToTemplateMapping");
        final JSONObject serverInfoJSON = OSDUtil.getInstance().getServerInfoJSON(remoteOfficeId);
        final String baseURL = "http://" + serverInfoJSON.get("SERVER_IP") + ":" + serverInfoJSON.get("PORT");
        final String baseDirectory = OSDHttpRepositoryUtil.getInstance().getOSDHttpBaseDir();
        while (packageItr.hasNext()) {
            final Row mapRow = packageItr.next();
            final Long packageId = Long.parseLong(mapRow.get("PACKAGE_ID").toString());
            final JSONObject packageObj = new JSONObject();
            // A fresh copy per package so the fields added below do not pile up on the shared
            // serverInfoJSON.
            final JSONObject eachPackage = new JSONObject(serverInfoJSON, JSONObject.getNames(serverInfoJSON));
            eachPackage.put("PACKAGE_ID", (Object)packageId);
            final DataObject packageDO = OSDPackage.getInstance().getOSDPackageDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), (Object)packageId, 0));
            if (packageDO != null && !packageDO.isEmpty()) {
                final Row packageRow = packageDO.getRow("OSDPackage");
                final String packageName = packageRow.get("PACKAGE_NAME").toString();
                eachPackage.put("PACKAGE_NAME", (Object)packageName);
                eachPackage.put("PACKAGE_TYPE", packageRow.get("PACKAGE_TYPE"));
                eachPackage.put("INSTALL_COMMAND", packageRow.get("INSTALL_CMD"));
                eachPackage.put("BASE_URL", (Object)baseURL);
                // RETURN_CODE_TYPE 1 tells the client a custom RETURN_CODE is given; 0 means none
                // was stored.
                if (packageRow.get("RETURN_CODE") != null) {
                    eachPackage.put("RETURN_CODE_TYPE", 1);
                    eachPackage.put("RETURN_CODE", packageRow.get("RETURN_CODE"));
                }
                else {
                    eachPackage.put("RETURN_CODE_TYPE", 0);
                }
                eachPackage.put("PKG_TIMEOUT", packageRow.get("TIMEOUT"));
                // INSTALL_ORDER is added only when the order table was loaded with the template;
                // each mapping row must then have a matching order row, or the lookup fails and
                // the whole call throws.
                if (postDeploymentDO.containsTable("PackageInstallOrder")) {
                    final Long pkgMapId = Long.parseLong(mapRow.get("PACKAGE_MAPPING_ID").toString());
                    eachPackage.put("INSTALL_ORDER", (Object)Long.parseLong(postDeploymentDO.getValue("PackageInstallOrder", "PACKAGE_INSTALL_ORDER", new Criteria(Column.getColumn("PackageInstallOrder", "PACKAGE_MAPPING_ID"), (Object)pkgMapId, 0)).toString()));
                }
                final Iterator<Row> fileRows = OSDPackage.getInstance().getIncludedFilesForPackage(packageId).getRows("OSDPackageSourceURL");
                final JSONArray filesIncluded = new JSONArray();
                while (fileRows.hasNext()) {
                    // A bad file row is printed and skipped, so the package is still sent with the
                    // remaining files.
                    try {
                        final Row fileRow = fileRows.next();
                        // Backslashes are turned into forward slashes so the paths can be used
                        // under BASE_URL.
                        filesIncluded.put(fileRow.get("URL").toString().replaceAll("\\\\", "/"));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                eachPackage.put("INSTALL_FILES", (Object)filesIncluded);
                final String path = baseDirectory + "\\" + packageRow.get("PACKAGE_PATH").toString();
                eachPackage.put("PACKAGE_SIZE", OSDUtil.getInstance().getFolderSize(path, OSDPackageUtil.getInstance().getPackageFileNames(packageId)));
                // A package is kept when its PACKAGE_TYPE equals packageType, or for every type
                // when packageType is -1; the skip happens only after the file list and folder
                // size are built, so filtered packages still pay for those lookups.
                if (packageType != eachPackage.getInt("PACKAGE_TYPE") && packageType != -1) {
                    continue;
                }
                this.osdLogger.log(Level.INFO, "found match:{0} check type:{1}", new Object[] { packageType, eachPackage.get("PACKAGE_TYPE") });
                packageObj.put("Packages", (Object)eachPackage);
                packageInstances.put((Object)packageObj);
            }
        }
        return packageInstances;
    }
    
    public JSONObject getDriverSettingsForTemplate(final DataObject postDeploymentDO, final Long remoteOfficeID) throws Exception {
        try {
            final JSONObject driverSettingsObj = new JSONObject();
            final JSONArray driverDetails = new JSONArray();
            // When drivers come from the deployment machine, the lists are built from the branch
            // office's repositories and in-use libraries, and the driver rows in postDeploymentDO
            // are ignored.
            if (OSDDriverLibraryUtil.getInstance().isDriverInstallFromDeploymentMachineEnabled()) {
                final Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), (Object)remoteOfficeID, 0);
                SelectQuery selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("DriverRepository"));
                // Join type 2 keeps only repositories linked to the branch office in
                // remoteOfficeCriteria.
                selectQuery.addJoin(new Join("DriverRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
                selectQuery.addSelectColumn(new Column((String)null, "*"));
                selectQuery.setCriteria(remoteOfficeCriteria);
                DataObject driverDO = SyMUtil.getPersistence().get(selectQuery);
                Iterator<Row> driversIte = (Iterator<Row>)driverDO.getRows("DriverRepository");
                this.constructDriverSettingsJSON(driversIte, true, driverDetails);
                selectQuery = (SelectQuery)new SelectQueryImpl(Table.getTable("DriverLibrary"));
                selectQuery.addJoin(new Join("DriverLibrary", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
                selectQuery.addJoin(new Join("DriverLibrary", "ShareRepoToBranchOfficeRel", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, 2));
                selectQuery.addSelectColumn(new Column((String)null, "*"));
                // Only libraries whose LIBRARY_USE is 1 are included.
                selectQuery.setCriteria(remoteOfficeCriteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), (Object)1, 0)));
                driverDO = SyMUtil.getPersistence().get(selectQuery);
                // The rows are read from ShareRepository, joined on LIBRARY_ID, so each
                // ShareRepository row here stands for a library in use at this branch.
                driversIte = (Iterator<Row>)driverDO.getRows("ShareRepository");
                this.constructDriverSettingsJSON(driversIte, false, driverDetails);
                driverSettingsObj.put("Drivers", (Object)driverDetails);
            }
            else {
                final Iterator<Row> driversIte = (Iterator<Row>)postDeploymentDO.getRows("DriverRepository");
                while (driversIte.hasNext()) {
                    final Row driverRow = driversIte.next();
                    final int storageType = (int)driverRow.get("STORAGE_TYPE");
                    final JSONObject driverObj = new JSONObject();
                    final JSONObject storageDetails = new JSONObject();
                    storageDetails.put("STORAGE_TYPE", storageType);
                    // Storage type 2 sends only the saved path; type 1 sends share and credential
                    // details; any other type sends STORAGE_TYPE alone.
                    if (storageType == 2) {
                        storageDetails.put("SAVE_LOCATION", driverRow.get("PATH"));
                    }
                    else if (storageType == 1) {
                        final Long shareRepositoryID = (Long)driverRow.get("SHARE_REPOSITORY_ID");
                        final Row shareRepositoryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getRow("ShareRepository");
                        final String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                        final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                        storageDetails.put("SHARE_REPOSITORY_ID", (Object)shareRepositoryID);
                        storageDetails.put("SAVE_LOCATION", (Object)saveLocation);
                        storageDetails.put("FILE_NAME", (Object)"");
                        final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                        final Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), (Object)credentialID, 0);
                        final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                        String computerName = "";
                        // Parses a UNC path: for "\\host\share" the search for a backslash from
                        // index 2 finds the one after "host", giving "host"; for "\\host" there is
                        // none, so everything after the leading double backslash is taken.
                        if (saveLocation.indexOf("\\", 2) == -1) {
                            computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                        }
                        else {
                            computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                        }
                        storageDetails.put("ID", (Object)credentialID);
                        storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                        storageDetails.put("COMPUTER_NAME", (Object)computerName);
                        storageDetails.put("NAME", (Object)credentialDetails[0]);
                        storageDetails.put("DESCRIPTION", (Object)credentialDetails[1]);
                        storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
                    }
                    driverObj.put("STORAGE_DETAILS", (Object)storageDetails);
                    driverDetails.put((Object)driverObj);
                }
                driverSettingsObj.put("Drivers", (Object)driverDetails);
            }
            return driverSettingsObj;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getDriverSettingsForTemplate", ex);
            throw ex;
        }
    }
    
    /**
     * Appends one STORAGE_DETAILS entry per row to driverDetails, always with STORAGE_TYPE 1. An
     * exception on any row is logged and ends the loop, so entries added before it stay and later
     * rows are dropped without the caller knowing.
     */
    private void constructDriverSettingsJSON(final Iterator<Row> driversIte, final boolean isDriverRepository, final JSONArray driverDetails) {
        try {
            while (driversIte.hasNext()) {
                final Row driverRow = driversIte.next();
                final int storageType = 1;
                final JSONObject driverObj = new JSONObject();
                final JSONObject storageDetails = new JSONObject();
                storageDetails.put("STORAGE_TYPE", storageType);
                // Both branches read SHARE_REPOSITORY_ID, so the flag does not change which column
                // is used; the caller relies on rows from either query carrying that column.
                final Long shareRepositoryID = isDriverRepository ? ((Long)driverRow.get("SHARE_REPOSITORY_ID")) : ((Long)driverRow.get("SHARE_REPOSITORY_ID"));
                final Row shareRepositoryRow = OSDShareRepository.getInstance().getShareRepositoryDO(shareRepositoryID).getRow("ShareRepository");
                final String saveLocation = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                final Long credentialID = (Long)shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                storageDetails.put("SHARE_REPOSITORY_ID", (Object)shareRepositoryID);
                storageDetails.put("SAVE_LOCATION", (Object)saveLocation);
                storageDetails.put("FILE_NAME", (Object)"");
                final String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                final String fqdn = shareRepositoryRow.get("FQDN").toString();
                final int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());
                storageDetails.put("IP_ADDRESS", (Object)ipAddress);
                storageDetails.put("FQDN", (Object)fqdn);
                storageDetails.put("LAST_ACCESS", lastAccess);
                final String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
                final Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), (Object)credentialID, 0);
                final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
                String computerName = "";
                // Same UNC parsing as in getDriverSettingsForTemplate: "\\host\share" yields
                // "host", a bare "\\host" yields "host" too.
                if (saveLocation.indexOf("\\", 2) == -1) {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2);
                }
                else {
                    computerName = saveLocation.substring(saveLocation.indexOf("\\\\") + 2, saveLocation.indexOf("\\", 2));
                }
                storageDetails.put("ID", (Object)credentialID);
                storageDetails.put("DOMAIN_NAME", domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString());
                storageDetails.put("COMPUTER_NAME", (Object)computerName);
                storageDetails.put("NAME", (Object)credentialDetails[0]);
                storageDetails.put("DESCRIPTION", (Object)credentialDetails[1]);
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails[2]));
                driverObj.put("STORAGE_DETAILS", (Object)storageDetails);
                driverDetails.put((Object)driverObj);
            }
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in constructDriverSettingsJSON : ", ex);
        }
    }
    
    /**
     * Reuses an existing DomainUserAccounts row with the same domain and user/group values,
     * otherwise inserts one, and returns its DOMAIN_USER_ACCOUNT_ID; calling it twice with the
     * same input gives the same id.
     */
    public Long addDomainUserAccount(final Hashtable<String, Object> userHash, final Long domainID) throws Exception {
        try {
            final DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), (Object)domainID, 0));
            final Row domainAccountRow = new Row("DomainUserAccounts");
            domainAccountRow.set("DOMAIN_NAME", domainDO.getFirstValue("Resource", "NAME"));
            domainAccountRow.set("DOMAIN_DNS_NAME", domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME"));
            domainAccountRow.set("USER_ACCOUNT_NAME", userHash.get("USER_NAME"));
            domainAccountRow.set("USER_ACCOUNT_GROUP_NAME", userHash.get("GROUP_NAME"));
            DataObject domainAccountDO = SyMUtil.getPersistence().get("DomainUserAccounts", domainAccountRow);
            if (domainAccountDO.isEmpty()) {
                domainAccountDO = SyMUtil.getPersistence().constructDataObject();
                domainAccountDO.addRow(domainAccountRow);
                domainAccountDO = SyMUtil.getPersistence().add(domainAccountDO);
            }
            return (Long)domainAccountDO.getFirstValue("DomainUserAccounts", "DOMAIN_USER_ACCOUNT_ID");
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception while creating domain user account", ex);
            throw ex;
        }
    }
    
    /**
     * Returns the ids of every template sharing UNIQUE_TEMPLATE_ID with templateID, templateID
     * included. All templates are loaded and filtered in memory.
     */
    public List<Long> getAllTemplateVersions(final Long templateID) throws Exception {
        try {
            final List<Long> previousTemplates = new ArrayList<Long>();
            final DataObject templateDO = this.getDeploymentTemplateDO(null);
            final Long uniqueTemplateID = (Long)templateDO.getValue("DeploymentTemplate", "UNIQUE_TEMPLATE_ID", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), (Object)templateID, 0));
            final Criteria previousTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "UNIQUE_TEMPLATE_ID"), (Object)uniqueTemplateID, 0);
            final Iterator<Row> previousTemplateIte = templateDO.getRows("DeploymentTemplate", previousTemplateCriteria);
            while (previousTemplateIte.hasNext()) {
                final Row previousTemplateRow = previousTemplateIte.next();
                previousTemplates.add((Long)previousTemplateRow.get("TEMPLATE_ID"));
            }
            return previousTemplates;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught Exception in getAllTemplateVersions...", ex);
            throw ex;
        }
    }
    
    public DataObject getDeploymentUsersDO(final Criteria userCriteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("DeploymentUsers", userCriteria);
        }
        catch (DataAccessException ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getDeploymentUsersDO", (Throwable)ex);
            throw ex;
        }
    }
    
    public DataObject getUserAccountInImageDO(final Criteria criteria) throws Exception {
        try {
            final DataObject userAccountInImageDO = SyMUtil.getPersistence().get("UserAccountsInImage", criteria);
            return userAccountInImageDO;
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in getUserAccountInImageDO", ex);
            throw ex;
        }
    }
    
    public String getTemplateName(final Long templateID) throws Exception {
        try {
            final Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), (Object)templateID, 0);
            final DataObject templateDO = getInstance().getDeploymentTemplateDO(templateCriteria);
            return templateDO.getFirstRow("DeploymentTemplate").get("TEMPLATE_NAME").toString();
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting templateName : " + ex);
            throw ex;
        }
    }
    
    /**
     * Counts only machines with LIVE_STATUS 1 of the given type.
     */
    public int getDeployedTargetsCount(final int machineType) throws Exception {
        Criteria deployedMACCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), (Object)1, 0);
        deployedMACCrit = deployedMACCrit.and(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), (Object)machineType, 0);
        final DataObject dataObject = SyMUtil.getPersistence().get("DeployedMachines", deployedMACCrit);
        return dataObject.size("DeployedMachines");
    }
    
    /**
     * Registers each identifier that passes validation and returns its id; an identifier that
     * fails validation is not stored and maps to -1.
     */
    public Hashtable<String, Long> getDeployedMachines(final String macAddress, final String serviceTag, final String diskDriveSerialNumber) throws Exception {
        final boolean isServiceTagValid = OSDUtil.getInstance().isValidServiceTag(serviceTag);
        final boolean isMacAddressValid = OSDUtil.getInstance().isValidMacAddress(macAddress);
        final boolean isDiskDriveSerialNumberValid = OSDUtil.getInstance().isValidDiskDriveSerialNumber(diskDriveSerialNumber);
        final Long serviceTagId = isServiceTagValid ? this.addDeployedServiceTag(serviceTag) : -1L;
        final Long macAddressId = isMacAddressValid ? this.addDeployedMACAddress(macAddress) : -1L;
        final Long diskDriveSerialNumberId = isDiskDriveSerialNumberValid ? this.addDeployedDiskDriveSerialNumber(diskDriveSerialNumber) : -1L;
        final Hashtable<String, Long> machineDetails = new Hashtable<String, Long>();
        machineDetails.put("MAC_ADDRESS_ID", macAddressId);
        // The key is spelled "SERIVCE_TAG_ID", and readers of this map must use that exact
        // spelling.
        machineDetails.put("SERIVCE_TAG_ID", serviceTagId);
        machineDetails.put("DISK_DRIVE_SERIAL_NUMBER_ID", diskDriveSerialNumberId);
        return machineDetails;
    }
    
    /**
     * Finds the MAC address case-insensitively and returns its id, adding a row first when absent,
     * so repeated calls return the same id.
     */
    public Long addDeployedMACAddress(final String deployedMAC) throws Exception {
        try {
            this.osdLogger.log(Level.INFO, "Going to check and add MAC address : {0}", deployedMAC);
            final DataObject deployedMACAddressDO = SyMUtil.getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), (Object)deployedMAC, 0, false));
            final Long macAddressId;
            if (deployedMACAddressDO.isEmpty()) {
                this.osdLogger.log(Level.INFO, "Adding MAC address : {0}", deployedMAC);
                final Row deployedMACAddress = new Row("DeployedMACAddresses");
                deployedMACAddress.set("MAC_ADDRESS", (Object)deployedMAC);
                final DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedMACAddress);
                SyMUtil.getPersistence().add(dataObject);
                // The id is read from the local dataObject after add, which relies on the
                // persistence layer filling in the generated MAC_ADDRESS_ID on that object.
                macAddressId = Long.parseLong(dataObject.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
            }
            else {
                macAddressId = Long.parseLong(deployedMACAddressDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
            }
            return macAddressId;
        }
        catch (DataAccessException ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception in addDeployedMACAddress() : ", (Throwable)ex);
            throw ex;
        }
    }
}
