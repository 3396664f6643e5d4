package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SecurityUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.MacDeploymentSettings;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class OSDUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Returns the average DATA_TRANSFER_RATE of the replication rows for this branch office,
     * filtered on status 0 when isSuccess is true and status 1 otherwise. It returns -2 when no
     * row matches or the query throws, so callers can tell "no data" apart from a real 0 rate.
     */
    public long getRemoteOfficeConsolidatedBandwidth(long remoteOfficeID, boolean isSuccess) {
        long dataTransferRate = -2;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
            selectQuery.addJoin(new Join("ImageReplicationDetails", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, 2));
            selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"));
            selectQuery.addSelectColumn(Column.getColumn("ImageReplicationDetails", "DATA_TRANSFER_RATE"));
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            if (isSuccess) {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 0, 0));
            } else {
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0));
            }
            selectQuery.setCriteria(criteria);
            DataObject replicationDO = SyMUtil.getPersistence().get(selectQuery);
            if (!replicationDO.isEmpty()) {
                // Reset from -2 only once at least one row exists, so the division below never
                // runs with index 0.
                dataTransferRate = 0;
                int index = 0;
                Iterator<Row> rowItr = replicationDO.getRows("ImageReplicationDetails");
                while (rowItr.hasNext()) {
                    Row row = rowItr.next();
                    index++;
                    // Unboxing throws on a null rate. The catch then returns the partial sum,
                    // which is neither averaged nor set back to -2.
                    dataTransferRate += (Long) row.get("DATA_TRANSFER_RATE");
                }
                // Integer division truncates. Rates of 10, 15 and 20 give 45 / 3 = 15, while 10
                // and 15 give 25 / 2 = 12.
                dataTransferRate /= (long) index;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in calculating remote office bandwidth", ex);
        }
        return dataTransferRate;
    }


    @SuppressWarnings("unchecked")
    public JSONObject getImageDetailsForMETrack(long remoteOfficeId) {
        JSONObject meTrackDetailsJSON = new JSONObject();
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, 0));
            DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(criteria);
            long imageCount = 0;
            long imageSize = 0;
            if (!imageDetailsDO.isEmpty()) {
                Iterator<Row> rows = imageDetailsDO.getRows("ImageDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    imageSize += (Long) row.get("IMAGE_SIZE");
                    imageCount++;
                }
            }
            meTrackDetailsJSON.put("IMAGE_SIZE", imageSize);
            meTrackDetailsJSON.put("COUNT", imageCount);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting imageSize : ", ex);
        }
        return meTrackDetailsJSON;
    }

    @SuppressWarnings("unchecked")
    public JSONObject getReplicatedImageDetailsForMETrack(final Long remoteOfficeID) {
        final JSONObject meTrackDetailsJSON = new JSONObject();
        try {
            DataObject imageDetailsDO;
            Criteria criteria = null;
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                criteria = new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
                criteria = criteria.and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"), 1, 0));
                imageDetailsDO = OSDRemoteOfficeUtil.getInstance().getImageReplicationDO(criteria);
            } else {
                criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, 0);
                imageDetailsDO = OSDImagingUtil.getInstance().getImageDO(criteria);
            }
            long imageCount = 0;
            long imageSize = 0;
            if (!imageDetailsDO.isEmpty()) {
                Iterator<Row> rows = imageDetailsDO.getRows("ImageDetails");
                while (rows.hasNext()) {
                    Row row = rows.next();
                    imageSize += (Long) row.get("IMAGE_SIZE");
                    imageCount++;
                }
            }
            meTrackDetailsJSON.put("IMAGE_SIZE", imageSize);
            meTrackDetailsJSON.put("COUNT", imageCount);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting imageSize : " , ex);
        }
        return meTrackDetailsJSON;
    }

    /**
     * The order matters. Templates whose target and image share the domain are deleted outright.
     * Templates that still target the domain are remapped to the image's domain when a credential
     * exists, and deleted otherwise. Share repositories on the domain are then removed. Any
     * exception returns FALSE, but steps already committed stay committed.
     */
    public Boolean removeDomainFromOSD(final String domainName, final Long customerID) {
        try {
            osdLogger.log(Level.INFO, "Removing domain mappings from OSDeployment for domain : " + domainName);
            
            DataObject macSettingsDomainDO = OSDDeploymentUtil.getInstance().getMacSettingsDomainDO(domainName);
            if(!macSettingsDomainDO.isEmpty()) {
            	osdLogger.log(Level.INFO, "Removing MacSettings domain mapping for domain : " + domainName);
            	Iterator<Row> macSettingsDomainIte = macSettingsDomainDO.getRows("MacSettingsDomains");
            	while(macSettingsDomainIte.hasNext()) {
            		MacDeploymentSettings.getInstance().removeMacSettings((Long)macSettingsDomainIte.next().get("MAC_SETTINGS_ID"));
            	}
            }
            
            final Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, customerID);
            
            Criteria templateDomainCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0);
            templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails","SET_DOMAIN_ID"),domainID,0));
            // This pass only matches templates whose image resource belongs to the same domain,
            // compared case-insensitively, so remapping them would leave them on the removed
            // domain.
            templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, 0, false));
            DataObject templateDomainDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateDomainCriteria);
            
            if (templateDomainDO != null && !templateDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing template domain mapping for domain (template & image mapped to same domain): " + domainName);
                // Target rows are deleted and persisted before the templates themselves are
                // deleted.
                templateDomainDO.deleteRows("TargetComputerDetails", (Criteria)null);
                SyMUtil.getPersistence().update(templateDomainDO);
                final List templateIDList = DBUtil.getColumnValuesAsList(templateDomainDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                OSDDeploymentUtil.getInstance().deleteTemplates(templateIDList);
            }
            
            // Runs after the first pass, so the templates deleted above no longer match and only
            // cross-domain templates remain.
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails", "SET_DOMAIN_ID"), domainID, 0));
            final DataObject templateDetailsDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateCriteria);
            if (templateDetailsDO != null && !templateDetailsDO.isEmpty()) {
                final List templateIDs = DBUtil.getColumnValuesAsList(templateDetailsDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                final List templateToDeleteList = mapImageDomainToTemplate(templateIDs);
                if (!templateToDeleteList.isEmpty()) {
                    OSDDeploymentUtil.getInstance().deleteTemplates(templateToDeleteList);
                }
            }
            final DataObject shareRepoDomainDO = OSDShareRepository.getInstance().getShareRepoDomainDO(domainID);
            if (!shareRepoDomainDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Removing share repository domain mapping for domain : " + domainName);
                final List shareRepoIDList = DBUtil.getColumnValuesAsList(shareRepoDomainDO.getRows("ShareRepository"), "SHARE_REPOSITORY_ID");
                for (final Object shareRepoID : shareRepoIDList) {
                    // Assumes each share repository has a branch office relation row in the same
                    // data object. If that row is absent, getRow yields nothing and the cast
                    // fails, which makes the whole method return FALSE.
                    final Long roID = (Long)shareRepoDomainDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), shareRepoID, 0)).get("BRANCH_OFFICE_ID");
                    OSDShareRepository.getInstance().deleteShareRepository((Long)shareRepoID, roID, false);
                }
            }
            return Boolean.TRUE;
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while removing domain mapping in OSDeployment for domain : " + domainName);
            return Boolean.FALSE;
        }
    }

    /**
     * Returns "" when the key is absent but null when reading the conf file fails, so callers must
     * handle both.
     */
    public String getOSDProductProperty(final String key) {
        String value = null;

        try {
            String confname = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osd-product.conf";
            osdLogger.log(Level.FINE, "***********getOSDProductProperty***********confname: " + confname);
            Properties props = FileAccessUtil.readProperties(confname);
            value = props.getProperty(key);
            if (value == null) {
                value = "";
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting OSD product property: " + key, ex);
        }

        return value;
    }


    /**
     * With a customer ID, only that customer's MST and server info JSON are refreshed. A null ID
     * refreshes them for all customers. The server info row is always updated first, so the JSON
     * is built from the new values.
     */
    public void dcServerInfoModified(final Long customerID) {
        try {
            final DataObject serverInfoDO = this.updateServerInfo("OSDServerInfo");
            if (customerID != null) {
                this.deleteMST(customerID);
                this.addOrUpdateServerInfoJSONForCustomer(serverInfoDO, customerID);
            }
            else {
                this.deleteMSTForAllCustomers();
                this.addOrUpdateServerInfoJSON(serverInfoDO);
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating Server info from DC...", e);
        }
    }

    public boolean validateIP(final String ipAddress) {
        boolean isValidIP = false;
        if (!ipAddress.isEmpty()) {
            final Pattern pattern = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
            final Matcher matcher = pattern.matcher(ipAddress);
            isValidIP = matcher.matches();
        }
        return isValidIP;
    }

    public void removeDeploymentIdFromCache(final Long deploymentID) {
        // Writes back only when an ID was actually removed, so a missing cache entry or absent ID
        // causes no put.
        final HashSet<Long> manualComputerNameDeploymentIds = (HashSet<Long>)ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
        if (manualComputerNameDeploymentIds != null && manualComputerNameDeploymentIds.contains(deploymentID)) {
            manualComputerNameDeploymentIds.remove(deploymentID);
            ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", manualComputerNameDeploymentIds, 2);
        }
    }

    /**
     * When the parameter is unset, it stores "true" for the current customer and reads it again.
     * If the stored value still reads back as null, the recursion does not end.
     */
    public String getCompIndexSkipValue() {
        String isIndexSkip = getInstance().getOSDCustomerParameter("IS_SKIP_ALLOWED");
        if (isIndexSkip == null) {
            getInstance().setOSDCustomerParams("IS_SKIP_ALLOWED", "true", CustomerInfoUtil.getInstance().getCustomerId());
            isIndexSkip = getCompIndexSkipValue();
        }
        return isIndexSkip;
    }

    public java.util.Properties getAuthProperties() {
        java.util.Properties authProperties = new java.util.Properties();
        String authToken = SecurityUtil.getSecurityParameter("auth_token");
        String dynamicKey = SecurityUtil.getSecurityParameter("dynamic_key");
        // Absent security parameters become empty strings, because Properties rejects null values.
        authProperties.put("VALUE1", authToken != null ? authToken : "");
        authProperties.put("VALUE2", dynamicKey != null ? dynamicKey : "");
        return authProperties;
    }


    /**
     * Defaults to "true" unless the stored value is "false", ignoring case. Any other value also
     * gives "true".
     */
    public String getAutomaticDriverCollection() {
        String isAutoDriverCollectionEnabled = getInstance().getOSDCustomerParameter("AUTOMATIC_DRIVER_COLLECTION");
        if (isAutoDriverCollectionEnabled != null && isAutoDriverCollectionEnabled.equalsIgnoreCase("false")) {
            isAutoDriverCollectionEnabled = "false";
        } else {
            isAutoDriverCollectionEnabled = "true";
        }
        return isAutoDriverCollectionEnabled;
    }



    /**
     * Push through the DC agent needs all three of these: the local office, a DC installation, and
     * an agent already present on the computer. remoteOfficeID must not be null.
     */
    public boolean pushOSDAgentThroughDCAgent(final String computerName, final String domainName, final Long remoteOfficeID, final Long customerID) {
        if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
            osdLogger.log(Level.INFO, "Push install via DC Agent is not supported for Remote offices");
            return false;
        }
        if (!CustomerInfoUtil.isDC()) {
            osdLogger.log(Level.INFO, "Push install via DC Agent not possible for OSD Standalone customers");
            return false;
        }
        if (!DCOSDUtil.getInstance().isDCAgentInstalled(computerName, domainName, customerID)) {
            osdLogger.log(Level.INFO, "DC Agent not installed on " + domainName + "\\" + computerName);
            return false;
        }
        final boolean isDCAgentAvailable = DCOSDUtil.getInstance().installImageCreator(computerName, domainName, remoteOfficeID, customerID);
        if (!isDCAgentAvailable) {
            osdLogger.log(Level.INFO, "Image creator installation through DC Agent could not be initiated");
        }
        return isDCAgentAvailable;
    }


    /**
     * The agent is treated as old only when a real version is recorded, meaning neither "--" nor
     * empty, and it differs from the server's AGENT_VERSION, ignoring case. Any exception, such as
     * a missing server info row, gives false.
     */
    public boolean isOldVersionAgentInstalled(final Long resourceID) {
        boolean isOldOsdAgentVersionInstalled = false;
        try {
            final DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceID);
            final DataObject osdServerInfoDO = OSDUtil.getInstance().getOSDServerInfoDO();
            if (!osdResourceDO.isEmpty()) {
                final String osdAgentInstalledVersion = osdResourceDO.getFirstValue("OSDResource", "OSD_AGENT_VERSION").toString().trim();
                final String currentAgentVersion = osdServerInfoDO.getFirstRow("OSDServerInfo").get("AGENT_VERSION").toString().trim();
                if (!osdAgentInstalledVersion.equalsIgnoreCase("--") && !osdAgentInstalledVersion.isEmpty()) {
                    isOldOsdAgentVersionInstalled = !osdAgentInstalledVersion.equalsIgnoreCase(currentAgentVersion);
                }
                else {
                    isOldOsdAgentVersionInstalled = false;
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in isOldVersionAgentInstalled() : ", e);
        }
        return isOldOsdAgentVersionInstalled;
    }


    /**
     * Compares dotted numeric versions segment by segment and returns 1, -1 or 0. A null or empty
     * version1 always returns -1, even when version2 is also empty. Characters are not validated,
     * so a non-digit such as 'b' adds its char offset from '0' into the segment value.
     */
    public int versionCompare(final String version1, final String version2) {
        if (version1 == null || version1.isEmpty() || version1.equals("")) {
            return -1;
        }
        int versionNum1 = 0;
        int versionNum2 = 0;
        int j = 0;
        // Runs until both strings are used up, so a missing trailing segment counts as 0: "1.2"
        // against "1.2.0" returns 0, and "1.2" against "1.2.1" returns -1. The loop's ++i and ++j
        // step over the '.' that stopped each inner loop.
        for (int i = 0; i < version1.length() || j < version2.length(); ++i, ++j) {
            while (i < version1.length() && version1.charAt(i) != '.') {
                versionNum1 = versionNum1 * 10 + (version1.charAt(i) - '0');
                ++i;
            }
            while (j < version2.length() && version2.charAt(j) != '.') {
                versionNum2 = versionNum2 * 10 + (version2.charAt(j) - '0');
                ++j;
            }
            if (versionNum1 > versionNum2) {
                return 1;
            }
            if (versionNum2 > versionNum1) {
                return -1;
            }
            // Resets both accumulators so the next segment starts from zero. Without this, "1.10"
            // against "1.9" would carry over the earlier digits.
            versionNum2 = (versionNum1 = 0);
        }
        return 0;
    }
    
    public DataObject getMachineDeployedCount(final List machineIdList) throws Exception {
        try {
            // Comparator 8 matches MACHINE_ID against any of the listed IDs. The trailing false
            // makes the match case-insensitive. An empty list yields an empty array in the
            // criteria.
            Criteria machineCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIdList.toArray(), 8, false);
            machineCrit = machineCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);
            return this.getDeployedMachinesDO(machineCrit);
        }
        catch (Exception ex) {
            this.osdLogger.log(Level.WARNING, "Caught exception while getting MacAddress DeployedCount : ", ex);
            throw ex;
        }
    }

    /**
     * Returns the templates that could not be remapped because no credential exists for the
     * image's domain. The domain root credential is preferred, then the first managed domain
     * credential. An exception stops the loop and returns only what was collected so far.
     */
    private List mapImageDomainToTemplate(final List templateIDs) {
        final List templateToDelete = new ArrayList();
        try {
            for (final Object templateID : templateIDs) {
                Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, 0);
                templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID.toString(), 0));
                final DataObject templateDetailsDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateCriteria);
                if (templateDetailsDO != null && !templateDetailsDO.isEmpty()) {
                    final String domainName = templateDetailsDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME").toString();
                    final Long imageDomainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, CustomerInfoUtil.getInstance().getCustomerId());
                    // -1 is the sentinel for "no credential found".
                    Long credentialID = Long.valueOf(-1L);
                    final DataObject credentialDO = SoMADUtil.getInstance().getDomainRootCredentialDO(imageDomainID);
                    final List credentialIDList = SoMADUtil.getInstance().getmanagedDomainCredentialIDs(domainName);
                    if (credentialDO != null && !credentialDO.isEmpty()) {
                        credentialID = Long.valueOf(credentialDO.getFirstValue("Credential", "CREDENTIAL_ID").toString());
                    }
                    else if (credentialIDList != null && !credentialIDList.isEmpty()) {
                        credentialID = Long.valueOf(credentialIDList.get(0).toString());
                    }
                    if (!credentialID.equals(-1L)) {
                        templateDetailsDO.set("TargetComputerDetails", "SET_DOMAIN_ID", imageDomainID);
                        templateDetailsDO.set("TargetComputerDetails", "SET_CREDENTIAL_ID", credentialID);
                        SyMUtil.getPersistence().update(templateDetailsDO);
                        this.osdLogger.log(Level.INFO, "Mapping template : {0} domain to {1} & credential ID : {2}: ", new Object[]{templateID, domainName, credentialID });
                    }
                    else {
                        templateToDelete.add(templateID);
                    }
                }
            }
        }
        catch (Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in mapImageDomainToTemplate", e);
        }
        return templateToDelete;
    }

}
