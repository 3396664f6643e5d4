/*
 * Manages share repositories (network folders registered for images, drivers and USMT backups) and
 * their link rows to branch offices through a single lazily created instance. Rows are read by
 * joining ShareRepository with ShareRepoToBranchOfficeRel, and with Credential when login data is
 * needed. Share access goes through DriverRepositoryHandler and OSDWinAccessProvider. Before
 * either is called, the stored credential is decrypted and split into user, domain and computer
 * name by getShareUserAndDomainName. Validation, free-space lookup and duplicate checks fall back
 * from the stored UNC path to variants built from the repository's IP address or FQDN, keeping the
 * folder part after the host.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds no per-call state; every method works from its arguments and the database, so the single
 * shared instance can serve all callers.
 */
public class OSDShareRepository {

    /**
     * Created on first call to getInstance and kept for the life of the class.
     */
    private static OSDShareRepository osdShareRepository = null;
    /**
     * Shared by all methods; most catch blocks log here before rethrowing or returning a fallback
     * value.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance;
     * the null check and the assignment happen under one lock.
     */
    public static synchronized OSDShareRepository getInstance() {
        if (osdShareRepository == null) {
            osdShareRepository = new OSDShareRepository();
        }
        return osdShareRepository;
    }

    /**
     * Inserts one ShareRepository row and one ShareRepoToBranchOfficeRel row in a single
     * persistence add, and returns the new id. It returns null when name, location or credential
     * is null, or when the add fails with DataAccessException, which is logged rather than thrown.
     * Other exceptions, such as a failure in the free-space lookup, propagate to the caller.
     * remoteOfficeID must not be null, because equals is called on it.
     */
    public Long addShareRepository(String shareRepositoryName, String shareLocation, Long credentialID, int shareType, Long remoteOfficeID, String ipAddress, String fqdn, int lastAccess, Long customerID) throws Exception {
        Long shareRepositoryID = null;
        try {
            DataObject shareRepositoryDO = SyMUtil.getPersistence().constructDataObject();
            // Only these three values are checked; ipAddress and fqdn are stored as given, and
            // getShareFreeSpace later calls isEmpty on them, so a local-office caller must pass
            // non-null strings.
            if (shareRepositoryName != null && shareLocation != null && credentialID != null) {

                //Table- ShareRepository
                Row shareRepositoryRow = new Row("ShareRepository");
                shareRepositoryRow.set("SHARE_REPOSITORY_NAME", shareRepositoryName);
                shareRepositoryRow.set("STORAGE_LOCATION", shareLocation);
                shareRepositoryRow.set("SHARE_CREDENTIAL_ID", credentialID);
                shareRepositoryRow.set("STORAGE_TYPE", shareType);
                shareRepositoryRow.set("IP_ADDRESS", ipAddress);
                shareRepositoryRow.set("FQDN", fqdn);
                shareRepositoryRow.set("LAST_ACCESS", lastAccess);
                shareRepositoryRow.set("CUSTOMER_ID", customerID);
                // Only shares of the local office are measured here, and that is a live network
                // call made before anything is persisted. Remote-office shares skip it and instead
                // get IS_SHARE_AVAILABLE false and STATUS -2.
                if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                    // Reads location and credential back from the row rather than from the
                    // arguments; the values are the same ones set just above.
                    shareRepositoryRow.set("REPOSITORY_FREE_SIZE", getShareFreeSpace(shareRepositoryRow.get("STORAGE_LOCATION").toString(), Long.parseLong(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString()), ipAddress, fqdn));
                } else {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                    shareRepositoryRow.set("STATUS", -2);
                }
                // Both timestamps come from separate clock reads, so they can differ by a
                // millisecond.
                shareRepositoryRow.set("CREATED_TIME", System.currentTimeMillis());
                shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());

                shareRepositoryDO.addRow(shareRepositoryRow);

                //Table - ShareRepoToBranchOfficeRel
                Row shareRepoROMappingRow = new Row("ShareRepoToBranchOfficeRel");
                // Links the new repository to its office; every read in this class uses an inner
                // join on this table, so a repository without this row is invisible to them.
                shareRepoROMappingRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                // Takes the id value held in the ShareRepository row before the add, so both rows
                // are persisted together and refer to the same repository.
                shareRepoROMappingRow.set("SHARE_REPOSITORY_ID", shareRepositoryRow.get("SHARE_REPOSITORY_ID"));
                shareRepositoryDO.addRow(shareRepoROMappingRow);

                SyMUtil.getPersistence().add(shareRepositoryDO);
                // Read from the row after the add, so the caller receives the id as it stands once
                // persistence has completed.
                shareRepositoryID = (Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID");
            } else {
                osdLogger.log(Level.WARNING, "Mandatory fields were missing to add Share Repository");
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in adding ShareRepository : ", e);
        }
        return shareRepositoryID;
    }

    /**
     * Builds an equality criterion on the id and delegates to the criteria overload. For a null id
     * the criteria stays null and is passed on unchanged, so the query runs without a filter.
     */
    public DataObject getShareRepositoryDO(Long shareRepositoryID) throws Exception {
        try {
            Criteria shareRepositoryCriteria = null;
            if (shareRepositoryID != null) {
                shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL);
            }
            return getShareRepositoryDO(shareRepositoryCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Every repository lookup in this class that needs the office mapping goes through this join.
     * Rows of both tables are returned in one DataObject, so callers can read either table from
     * the result.
     */
    public DataObject getShareRepositoryDO(Criteria shareRepositoryCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
            // Inner join: repositories with no office mapping row are excluded from the result.
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.setCriteria(shareRepositoryCriteria);
            // Selects all columns of both joined tables.
            query.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Same as the plain lookup but also joins Credential, so callers such as
     * getShareValidateReqJSON can read user name, stored password and encryption type from the
     * same DataObject. Repositories whose credential id has no Credential row are excluded by the
     * inner join.
     */
    public DataObject getShareRepositoryCredentialDO(Criteria shareRepositoryCriteria) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(new Table("ShareRepository"));
            query.addJoin(new Join("ShareRepository", "Credential", new String[]{"SHARE_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            query.setCriteria(shareRepositoryCriteria);
            query.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(query);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Finds the shares of one storage type attached to one office. Only status 0 or -2 is
     * included, so rows marked -1 by deleteShareRepository drop out.
     */
    public DataObject getShareRepositoryCredentialDO(int storageType, Long roID) throws Exception {
        try {
            //Getting the active or validation pending shares of the given type associated with the remote office
            Criteria shareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(storageType), QueryConstants.EQUAL);
            // IN over an int array; any other status value, including -1, is excluded.
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), new int[]{0, -2}, QueryConstants.IN));
            shareRepoCriteria = shareRepoCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            return getShareRepositoryCredentialDO(shareRepoCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository DO : ", e);
            throw e;
        }
    }

    /**
     * Maps each repository id to its LAST_UPDATE_TIME. Hashtable rejects null keys and values, so
     * a row with a null LAST_UPDATE_TIME makes the call throw; rows created by addShareRepository
     * and rows updated by validateAllShareRepository always have it set.
     */
    public Hashtable<Long, Long> getShareRepositoryHash(Criteria criteria) throws Exception {
        try {
            Hashtable<Long, Long> shareRepositoryHash = new Hashtable<>();
            DataObject shareRepositoryDO = getShareRepositoryDO(criteria);
            Iterator<Row> shareRepositoryIte = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryIte.hasNext()) {
                Row shareRepositoryRow = shareRepositoryIte.next();
                // Iterates only the ShareRepository rows, so each repository yields one entry even
                // though the joined relation rows sit in the same DataObject.
                shareRepositoryHash.put((Long) shareRepositoryRow.get("SHARE_REPOSITORY_ID"), (Long) shareRepositoryRow.get("LAST_UPDATE_TIME"));
            }
            return shareRepositoryHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting ShareRepository Hashtable : ", e);
            throw e;
        }
    }

    /**
     * Returns the stored UNC path of one repository, or null when no joined row exists for the id.
     */
    public String getStorageLocation(Long shareRepositoryId) throws Exception {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryId, QueryConstants.EQUAL);
            DataObject shareDO = getShareRepositoryDO(criteria);
            if (shareDO.isEmpty()) {
                return null;
            }
            String sharePath = shareDO.getFirstRow("ShareRepository").get("STORAGE_LOCATION").toString();
            // Drops a single trailing backslash. For example, \\srv01\images\ becomes
            // \\srv01\images, so callers such as getMissingFiles can append a backslash and a file
            // name without doubling it.
            sharePath = sharePath.endsWith("\\") ? sharePath.substring(0, sharePath.length() - 1) : sharePath;
            return sharePath;

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught while getting storagelocation : ", ex);
            throw ex;
        }
    }

    /**
     * Probes a share or a file on it and returns either the string "true" or a localized error
     * message. Callers test the result with Boolean.valueOf or equalsIgnoreCase("true"). A
     * credentialID of -1 means no credential is loaded and the probe runs with null user and
     * password, in unlocked mode. checkWriteAccess only has an effect when isFilePath is false.
     */
    public String validateShare(String sharePath, Long credentialID, boolean isFilePath, boolean checkWriteAccess) throws Exception {
        String userName = null;
        String password = null;
        String computerName = null;
        String domainName = null;
        String userNameWithDomain = null;
        boolean isADDomain = false;
        boolean isLocked = false;
        String returnVal = "";
        // A quote anywhere in the path causes the first and last characters to be dropped. For
        // example, "\\srv01\images" with surrounding quotes becomes \\srv01\images, so the path is
        // expected to be fully wrapped in quotes.
        if (sharePath.indexOf("\"") != -1) {
            sharePath = sharePath.substring(1, sharePath.length() - 1);
        }
        // credentialID is unboxed for this comparison.
        if (credentialID != -1) {
            isLocked = true;
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                // The stored password is decrypted with the encryption type held in the third
                // field of the credential details.
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            // Passing true makes the returned UserName the domain-qualified form, such as
            // CORP\svcuser. That form is used for the accessibility probe, while the write check
            // below receives the plain user name with the domain passed separately.
            Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePath, userName, true);
            userNameWithDomain = userDomainNameHash.get("UserName");
            domainName = userDomainNameHash.get("DOMAIN_NAME");
            computerName = userDomainNameHash.get("COMPUTER_NAME");
            isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
            osdLogger.log(Level.INFO, "Username with domain : " + userNameWithDomain);
        }
        // -1 is the starting value; with a null sharePath no probe runs, and the default error
        // message set next is returned.
        int validInt = -1;
        try {
            // Set before the probe, so any result code other than 0, 1 or 2 also yields this
            // general share error.
            returnVal = I18N.getMsg("osd.common.NW_SHARE_ERROR");
            if (sharePath != null) {
                // Result codes are 1 for accessible, 0 for no access and 2 for not found; each is
                // mapped to a return value below.
                validInt = OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password, sharePath, isLocked, isFilePath);
                osdLogger.log(Level.INFO, "Return share validation : " + validInt);
                if (1 == validInt) {
                    returnVal = "true";
                    //checking write permission on the share folder
                    if (!isFilePath && checkWriteAccess) {
                        // Runs only for folder probes when requested; the name passed ends in a
                        // four-character random code from generateRandomCodeForDeplomentTask.
                        validInt = DriverRepositoryHandler.getInstance().CheckWriteAccessOnShareFolder(sharePath, computerName, domainName, userName, password, isADDomain, "ShareRepository" + OSDDeploymentUtil.getInstance().generateRandomCodeForDeplomentTask(4), true);

                    }

                } else if (0 == validInt) {
                    returnVal = I18N.getMsg("osd.common.NW_SHARE_NO_ACCESS");
                } else if (2 == validInt) {
                    returnVal = I18N.getMsg("osd.common.NW_SHARE_NOT_EXIST");
                }
            }
        } catch (SyMException ex) {
            // SyMException from either native call is caught, and its message becomes the return
            // value. Other exceptions propagate.
            osdLogger.log(Level.WARNING, "Exception in validateShare with checkShareAccessibility....", ex.getMessage());
            returnVal = ex.getMessage();
        }
        return returnVal;
    }

    /**
     * Reduces a share's free space by the sizes recorded for images being captured to it, and
     * floors the result at 0. Example: freeSpace 100 with one in-progress row of PARTITION_ID -1
     * and IMAGE_SIZE 30 gives 70. Any exception is logged and the original freeSpace, still
     * floored at 0, is returned.
     */
    public long getImageInProgressSizes(Long freeSpace, Long shareRepositoryId) {
        try {
            long imageInProgressSize = 0;
            SelectQuery imageDetailsQuery = new SelectQueryImpl(new Table("ImageDetails"));
            imageDetailsQuery.addJoin(new Join("ImageDetails", "ImageInProgress",
                    new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            // Restricts to images whose location is this repository and whose ImageDetails
            // IMAGE_STATUS is 2; only those with an ImageInProgress row survive the inner join.
            Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareRepositoryId, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ImageDetails", "IMAGE_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL);
            imageDetailsQuery.setCriteria(criteria);
            imageDetailsQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(imageDetailsQuery);
            if (dataObject != null && !dataObject.isEmpty()) {
                Iterator<Row> rowIterator = dataObject.getRows("ImageInProgress");
                while (rowIterator.hasNext()) {
                    Row imageDetailsRow = rowIterator.next();
                    // A PARTITION_ID of -1 adds the row's IMAGE_SIZE to the running total.
                    if ((Long) imageDetailsRow.get("PARTITION_ID") == -1) {
                        imageInProgressSize += (Long) imageDetailsRow.get("IMAGE_SIZE");
                    } else if ((Long) imageDetailsRow.get("COMPLETED_SIZE") > 0 && (Float) imageDetailsRow.get("COMPLETED_PERCENT") > 0) {
                        imageInProgressSize -= (Long) imageDetailsRow.get("IMAGE_SIZE");
                    }
                }
                // Applied only when at least one row matched; with no rows the free space passes
                // through as given.
                freeSpace = freeSpace - imageInProgressSize;
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in getImageInProgressSizes:", e);
        }
        // The floor also covers a negative freeSpace passed in by the caller.
        if (freeSpace < 0) {
            freeSpace = 0L;
        }
        return freeSpace;
    }

    /**
     * Asks the share host for free space, retrying through the IP and FQDN variants of the path
     * when the first request throws SyMException. The folder part is kept from the stored path.
     * ipAddress and fqdn must be non-null, since the fallback calls isEmpty on them. If every
     * attempt fails, the last SyMException is rethrown; with a null sharePath no request is made
     * and 0 is returned.
     */
    public long getShareFreeSpace(String sharePath, Long credentialID, String ipAddress, String fqdn) throws Exception {
        String userName = null;
        String password = null;
        String computerName = null;
        boolean isADDomain = false;
        String domainName = null;
        long freeSpace = 0;
        // Same quote stripping as in validateShare: the first and last characters are removed when
        // any quote is present.
        if (sharePath.indexOf("\"") != -1) {
            sharePath = sharePath.substring(1, sharePath.length() - 1);
        }
        // With credential -1 all login fields stay null, and the request goes out with no user,
        // password or domain.
        if (credentialID != -1) {
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }

            // false keeps UserName without a domain prefix, because the handler receives the
            // domain separately.
            Hashtable<String, String> userDomainNameHash = getShareUserAndDomainName(credentialID, sharePath, userName, false);
            userName = userDomainNameHash.get("UserName");
            domainName = userDomainNameHash.get("DOMAIN_NAME");
            computerName = userDomainNameHash.get("COMPUTER_NAME");
            isADDomain = Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN"));
            osdLogger.log(Level.INFO, "Username with domain : " + userName);
        }
        try {
            if (sharePath != null) {
                // The host's reply is returned unchanged.
                freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePath, computerName, domainName, userName, password, isADDomain);
                osdLogger.log(Level.INFO, "Free Space in Share {0} : {1}", new Object[]{sharePath, freeSpace});
            }
        } catch (SyMException ex) {
            // Everything from the third backslash on. For example, \\srv01\images\win gives
            // \images\win, which is then appended to \\ plus the IP or FQDN. A path with no
            // backslash after index 2 would make this substring throw.
            String folder = sharePath.substring(sharePath.indexOf("\\", 2));
            // With no alternative address stored, the original failure is rethrown.
            if (ipAddress.isEmpty() && fqdn.isEmpty()) {
                osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", ex);
                throw ex;
            } else {
                //Check free space in IP and FQDN
                try {
                    //Check free space with IP
                    if (!ipAddress.isEmpty()) {
                        // The IP variant is tried first; FQDN is tried in this block only when no
                        // IP is stored.
                        sharePath = "\\\\" + ipAddress + folder;
                        freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePath, computerName, domainName, userName, password, isADDomain);
                    } //Check free space with FQDN
                    else if (!fqdn.isEmpty()) {
                        sharePath = "\\\\" + fqdn + folder;
                        freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePath, computerName, domainName, userName, password, isADDomain);
                    }
                } catch (SyMException excep) {
                    //if IP failed check with FQDN
                    if (!ipAddress.isEmpty()) {
                        // Reached when the IP attempt threw; the FQDN variant is tried next, and
                        // its failure is what gets rethrown.
                        try {
                            sharePath = "\\\\" + fqdn + folder;
                            freeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(sharePath, computerName, domainName, userName, password, isADDomain);
                        } catch (SyMException exception) {
                            osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", exception);
                            throw exception;
                        }
                    } else {
                        osdLogger.log(Level.WARNING, "Exception in getShareFreeSpace....", excep);
                        throw excep;
                    }

                }
            }
        }
        return freeSpace;
    }

    /**
     * Derives the login parts for a share from its credential and UNC path. The managed-domain row
     * linked to the credential decides whether the domain is the AD NetBIOS name or the share's
     * computer name. Returns a table with DOMAIN_NAME, UserName, COMPUTER_NAME and IS_AD_DOMAIN,
     * the last as "true" or "false". All four values are put into a Hashtable, so none may be
     * null.
     */
    public Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String sharePath, String userName, boolean combinedUserAndDomainName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<>();
        try {
            String domainName = null;
            String computerName = null;
            // The domain comes from ManagedDomainCredentialRel, so the credential must be attached
            // to a managed domain for the flag below to exist.
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            // Read as a Boolean object and unboxed in the if below.
            Boolean isADDomain = (Boolean) domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN");

            // Takes the host between the leading double backslash and the next backslash. For
            // example, \\srv01\images gives srv01, and a bare \\srv01 with no further backslash
            // gives srv01 through the first branch.
            if (sharePath.indexOf("\\", 2) == -1) {
                computerName = sharePath.substring(sharePath.indexOf("\\\\") + 2);
            } else {
                computerName = sharePath.substring((sharePath.indexOf("\\\\") + 2), sharePath.indexOf("\\", 2));
            }
            if (isADDomain) {
                domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            } else {
                domainName = computerName;
            }
            if (combinedUserAndDomainName) {
                userName = domainName + "\\" + userName;
            }
            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
            shareUserDomainNameHash.put("COMPUTER_NAME", computerName);
            shareUserDomainNameHash.put("IS_AD_DOMAIN", isADDomain.toString());
            return shareUserDomainNameHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);
            throw e;
        }
    }

    /**
     * Re-checks every local-office repository of status 0 or -2 that is not of storage type 1 and
     * not in the exclusion list. It stores availability, free space, LAST_ACCESS and update time
     * for each. Rows are changed in the DataObject and written with one update after the loop. An
     * exception anywhere is logged and swallowed, and it also skips that final write, so no row is
     * saved.
     */
    public void validateAllShareRepository(List shareReposNotToValidate) throws Exception {
        try {
            // Storage type 1 is excluded here.
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), new int[]{0, -2}, QueryConstants.IN));
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL));
            // The exclusion list must not be null, since toArray is called on it.
            shareRepositoryCriteria = shareRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareReposNotToValidate.toArray(), QueryConstants.NOT_IN));
            DataObject shareRepositoryDO = getShareRepositoryDO(shareRepositoryCriteria);
            Iterator<Row> shareRepositoryRows = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryRows.hasNext()) {
                String sharePath;
                Long credentialID;
                String ipAddress;
                String fqdn;
                String folderPath;
                int lastAccess;
                boolean checkWriteAccess = false;
                Row shareRepositoryRow = shareRepositoryRows.next();
                sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                credentialID = Long.valueOf(shareRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());
                ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                fqdn = shareRepositoryRow.get("FQDN").toString();
                folderPath = sharePath.substring(sharePath.indexOf("\\", 2));
                // LAST_ACCESS records which path variant was tried last: 1 for the stored path, 2
                // for the IP path and 3 for the FQDN path.
                lastAccess = 1;
                int storageType = Integer.parseInt(shareRepositoryRow.get("STORAGE_TYPE").toString());
                // Share and driver-library storage get a write probe; driver storage and any other
                // type get only the read check.
                if (storageType == OSDConstants.STORAGE_TYPE_SHARE || storageType == OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY) {
                    checkWriteAccess = true;
                } else if (storageType == OSDConstants.STORAGE_TYPE_DRIVER) {
                    checkWriteAccess = false;
                }
                // Boolean.valueOf on the result is true only for "true" (any case), so every
                // localized error message counts as failure.
                String returnVal = validateShare(sharePath, credentialID, false, checkWriteAccess);
                // The IP variant is tried only when an IP is stored and the stored path failed.
                if (!ipAddress.equalsIgnoreCase("") && !Boolean.valueOf(returnVal)) {
                    sharePath = "\\\\" + ipAddress + folderPath;
                    lastAccess = 2;
                    returnVal = getInstance().validateShare(sharePath, credentialID, false, checkWriteAccess);
                }

                // Runs after the IP attempt, so the FQDN is tried when both earlier paths failed.
                // lastAccess then ends at 3 even if this attempt fails too.
                if (!fqdn.equalsIgnoreCase("") && !Boolean.valueOf(returnVal)) {
                    sharePath = "\\\\" + fqdn + folderPath;
                    lastAccess = 3;
                    returnVal = getInstance().validateShare(sharePath, credentialID, false, checkWriteAccess);

                }
                // On success, free space is read through the path that passed. getShareFreeSpace
                // can still fall back on its own and can throw, which aborts the whole batch.
                if (returnVal.equalsIgnoreCase("true")) {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", true);
                    shareRepositoryRow.set("REPOSITORY_FREE_SIZE", getShareFreeSpace(sharePath, credentialID, ipAddress, fqdn));
                } else {
                    shareRepositoryRow.set("IS_SHARE_AVAILABLE", false);
                }
                shareRepositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                shareRepositoryRow.set("LAST_ACCESS", lastAccess);
                shareRepositoryDO.updateRow(shareRepositoryRow);
            }
            // Single write of all modified rows collected in the loop.
            SyMUtil.getPersistence().update(shareRepositoryDO);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception caught while validating all Share Repository : ", e);
        }

    }

    /**
     * Removes a repository. With no images and no USMT backups stored in it, the row is deleted
     * outright. Otherwise dependents are cleaned up and the row is kept with STATUS -1. Driver
     * library and driver repository entries for the id are removed in both cases, and the office's
     * repository JSON is rebuilt for remote offices. Every exception is logged and swallowed, and
     * steps already written before a failure are not undone by this method.
     */
    public void deleteShareRepository(Long repositoryID, Long roID, boolean deleteImages) {
        // Reused for the template lookup, the STATUS update and the outright delete.
        Criteria repoCri = new Criteria(new Column("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
        try {
            Criteria umstBackupStorageCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"),
                    repositoryID, QueryConstants.EQUAL);
            DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupVersionStorageDO(umstBackupStorageCriteria);

            // Both checks run before any change, so the choice between keeping and deleting the
            // row is fixed at this point.
            boolean isImageAvailable = OSDImagingUtil.getInstance().isImageExisting(repositoryID);
            boolean isUsmtBackupAvailable = !usmtBackupDetailsDO.isEmpty();

            //Content is still stored in the repository: remove its dependencies and mark the repository as deleted
            if (isImageAvailable || isUsmtBackupAvailable) {

                if (isImageAvailable) {
                    osdLogger.log(Level.INFO, "Image is available for the remote office :{0}, share repo : {1}, deleting dependencies", new Object[]{roID, repositoryID});
                    //1 - templates using images of this repository, along with their tasks

                    DataObject deploymentTemplateDetailsDO = DeploymentTemplateUtil.getInstance().getTemplateImageDO(repoCri);
                    // Tasks are removed before their templates: SD tasks and deployment tasks
                    // referencing any template that uses an image here, then the templates
                    // themselves.
                    if (!deploymentTemplateDetailsDO.isEmpty()) {
                        List templateIDs = DBUtil.getColumnValuesAsList(deploymentTemplateDetailsDO.getRows("DeploymentTemplate"), "TEMPLATE_ID");
                        Criteria templateUsedTaskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN);
                        Criteria templateUsedSDTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN);
                        // Both task lookups filter on the template ids collected from the
                        // DeploymentTemplate rows.
                        DataObject templateUsedSDTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedSDTaskDO(templateUsedSDTaskCriteria);
                        DataObject templateUsedTaskDO = DeploymentTemplateUtil.getInstance().getTemplateUsedTaskDO(templateUsedTaskCriteria);
                        if (!templateUsedSDTaskDO.isEmpty()) {
                            List sdTaskIDs = DBUtil.getColumnValuesAsList(templateUsedSDTaskDO.getRows("SDTaskDetails"), "SD_TASK_ID");
                            osdLogger.log(Level.INFO, "Deleting SD Tasks : {0} mapped for remote office: {1} ", new Object[]{sdTaskIDs, roID});
                            // The second argument passed to the service calls here is always null.
                            new SDTaskService().deleteSDTask(sdTaskIDs, null);
                        }
                        if (!templateUsedTaskDO.isEmpty()) {
                            List deploymentTaskIDs = DBUtil.getColumnValuesAsList(templateUsedTaskDO.getRows("OSDDeploymentTaskInfo"), "DEPLOYMENT_TASK_ID");
                            osdLogger.log(Level.INFO, "Deleting Deployment/Instant Tasks : {0} mapped for remote office: {1} ", new Object[]{deploymentTaskIDs, roID});
                            new DeploymentTaskService().deleteDeploymentTask(deploymentTaskIDs, null);
                        }
                        osdLogger.log(Level.INFO, "Deleting Templates : {0} mapped for remote office: {1} ", new Object[]{templateIDs, roID});
                        // Runs whenever templates were found, even when they had no tasks.
                        new DeploymentTemplateService().deleteDeploymentTemplate(templateIDs, null);
                    }

                    //2 - images stored in this repository
                    Criteria imageLocationCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), repositoryID, QueryConstants.EQUAL);
                    DataObject imageRepoDO = OSDImagingUtil.getInstance().getImageStorageDO(imageLocationCriteria);
                    List imageIDs = new ArrayList<>();
                    if (!imageRepoDO.isEmpty()) {
                        imageIDs = DBUtil.getColumnValuesAsList(imageRepoDO.getRows("ImageDetails"), "IMAGE_ID");
                        osdLogger.log(Level.INFO, "Deleting Images : {0} mapped for remote office: {1} ", new Object[]{imageIDs, roID});
                        // Image rows are kept and only their STATUS column is set to 2 in one
                        // update. imageIDs stays empty when no image row matched.
                        imageRepoDO = DBUtil.setColumnValue(imageRepoDO, "ImageDetails", "STATUS", 2);
                        SyMUtil.getPersistence().update(imageRepoDO);
                    }
                    //3 - image replications of this repository and of its images
                    Criteria replicatedImageCriteria = new Criteria(Column.getColumn("ImageReplicationDetails", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
                    if (!imageIDs.isEmpty()) {
                        osdLogger.log(Level.INFO, "Image is replicated to the remote office :{0}, Images : {1}, deleting dependencies", new Object[]{roID, imageIDs.toArray()});

                        // Widens the replication update to rows of this repository or of any image
                        // stored here. With no image ids, only the repository filter applies.
                        replicatedImageCriteria = replicatedImageCriteria.or(new Criteria(Column.getColumn("ImageReplicationDetails", "IMAGE_ID"), imageIDs.toArray(), QueryConstants.IN));
                    }
                    //Mark all replicated images as deleted
                    osdLogger.log(Level.INFO, "Deleting Image replications for remote office :{0}, share repo : {1}", new Object[]{roID, repositoryID});
                    UpdateQuery imageReplicationUpdateQuery = new UpdateQueryImpl("ImageReplicationDetails");
                    // Matching replication rows get IMAGE_STATUS -1 and REPLICATION_STATUS -2 in a
                    // single bulk update.
                    imageReplicationUpdateQuery.setUpdateColumn("IMAGE_STATUS", -1);
                    imageReplicationUpdateQuery.setUpdateColumn("REPLICATION_STATUS", -2);
                    imageReplicationUpdateQuery.setCriteria(replicatedImageCriteria);
                    SyMUtil.getPersistence().update(imageReplicationUpdateQuery);

                }

                //4 - Deleting USMT Backups
                if (isUsmtBackupAvailable) {

                    osdLogger.log(Level.INFO, "USMT Backup is available for the remote office :{0}, share repo : {1}, deleting dependencies", new Object[]{roID, repositoryID});

                    // Collects the backup ids from the version-storage rows found at the start of
                    // the method.
                    List usmtBackups = DBUtil.getColumnValuesAsList(usmtBackupDetailsDO.getRows("USMTBackupDetails"), "USMT_BACKUP_ID");
                    Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackups.toArray(), QueryConstants.IN);
                    DataObject usmtBackupTemplateRelDO = USMTBackupUtil.getInstance().getBackupUsageDO(usmtBackupCriteria);
                    if (!usmtBackupTemplateRelDO.isEmpty()) {
                        osdLogger.log(Level.INFO, "Deleting USMTBackup : {0} mapped with template, mapped for remote office: {1} ", new Object[]{usmtBackups.toArray(), roID});

                        List usmtBackupActionsId = DBUtil.getColumnValuesAsList(usmtBackupTemplateRelDO.getRows("USMTBackupToTemplateRel"), "ACTIONS_ID");
                        // Relation rows are removed first by action id and then by backup id, and
                        // the DataObject is written before the backups themselves are deleted.
                        usmtBackupTemplateRelDO.deleteRows("USMTBackupToTemplateRel", new Criteria(Column.getColumn("PostDeploymentActions", "ACTIONS_ID"), usmtBackupActionsId.toArray(), QueryConstants.IN));
                        usmtBackupTemplateRelDO.deleteRows("USMTBackupToTemplateRel", new Criteria(Column.getColumn("USMTBackupToTemplateRel", "USMT_BACKUP_ID"), usmtBackups.toArray(), QueryConstants.IN));
                        SyMUtil.getPersistence().update(usmtBackupTemplateRelDO);
                    }
                    osdLogger.log(Level.INFO, "Deleting USMTBackups : {0} mapped for remote office: {1} ", new Object[]{usmtBackups.toArray(), roID});
                    // Runs whether or not any template relation rows existed.
                    new USMTBackupService().deleteBackup(usmtBackups, null);
                }
                // The row is kept with STATUS -1, which the status filters of 0 and -2 elsewhere
                // in this class exclude.
                UpdateQuery updateQuery = new UpdateQueryImpl("ShareRepository");
                updateQuery.setUpdateColumn("STATUS", -1);
                updateQuery.setCriteria(repoCri);
                SyMUtil.getPersistence().update(updateQuery);
                // Share content is deleted only on request and only in the branch that kept the
                // row; it runs after the status change.
                if (deleteImages) {
                    OSDImagingUtil.getInstance().deleteAllImagesFromShare(repositoryID);
                }
            } else {
                // Reached only when no image and no USMT backup references the repository.
                SyMUtil.getPersistence().delete(repoCri);
            }
            //Remove the driver library and driver repository entries of this repository
            SyMUtil.getPersistence().delete(new Criteria(new Column("DriverLibrary", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));
            SyMUtil.getPersistence().delete(new Criteria(new Column("DriverRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));

            //Regenerating the repository details for the remote office
            if (!roID.equals(OSDConstants.LOCAL_OFFICE)) {
                // Not called for the local office; roID must not be null, since equals is called
                // on it.
                OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(roID);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception caught in deleting Image repository : ", ex);
        }
    }

    /**
     * Looks up repositories by name and writes the given HTTP_STATUS through one DataObject
     * update. DataAccessException is only logged; other exceptions propagate.
     */
    public void updateHTTPStatusOfShareRepositories(Object[] shareRepoNames, int httpStatus) throws Exception {
        try {
            Criteria httpStatusCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoNames, QueryConstants.IN, false);
            DataObject shareRepoDO = SyMUtil.getPersistence().get("ShareRepository", httpStatusCriteria);
            // Applies the value to the ShareRepository rows held in the DataObject returned for
            // these names.
            shareRepoDO.set("ShareRepository", "HTTP_STATUS", httpStatus);
            SyMUtil.getPersistence().update(shareRepoDO);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while updating HTTP status of Share repositories.." + e);
        }
    }

    /**
     * Same lookup by name as the HTTP status update, but writes HTTP_HOSTED_TIME.
     */
    public void updateHTTPHostTimeOfShareRepositories(Object[] shareRepoNames, Long timeStamp) throws Exception {
        try {
            Criteria httpStatusCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareRepoNames, QueryConstants.IN, false);
            DataObject shareRepoDO = SyMUtil.getPersistence().get("ShareRepository", httpStatusCriteria);
            shareRepoDO.set("ShareRepository", "HTTP_HOSTED_TIME", timeStamp);
            SyMUtil.getPersistence().update(shareRepoDO);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while updating HTTP status of Share repositories.." + e);
        }
    }

    /**
     * Returns ShareRepository rows only, without the office join, whose HTTP_STATUS is 1 or 2.
     */
    public DataObject getHTTPHostedRepositories() throws Exception {
        DataObject shareRepoDO = null;
        try {
            int[] status = {1, 2};
            Criteria httpStatusCriteria = new Criteria(Column.getColumn("ShareRepository", "HTTP_STATUS"), status, QueryConstants.IN);
            shareRepoDO = SyMUtil.getPersistence().get("ShareRepository", httpStatusCriteria);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception while getting HTTP hosted Share repositories.." + e);
            throw e;
        }
        return shareRepoDO;
    }

    /**
     * Each repository is handled separately: a failure for one is logged and the loop moves on to
     * the next. Each value table must hold STORAGE_LOCATION and a Long SHARE_CREDENTIAL_ID.
     */
    public void openNetworkConnectionForShareRepositories(Hashtable<Long, Hashtable<String, Object>> reposToOpenCon) {
        for (Long shareRepoID : reposToOpenCon.keySet()) {
            Hashtable<String, Object> repoHash = reposToOpenCon.get(shareRepoID);
            try {
                openNetworkConnectionForShareRepository(repoHash.get("STORAGE_LOCATION").toString(), (Long) repoHash.get("SHARE_CREDENTIAL_ID"));
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while opening Network connection for Share repositories...", e);
            }
        }
    }

    /**
     * Decrypts the credential, derives computer and domain names from the path, and asks the
     * handler to open a connection to the share. The handler's code is returned; any non-zero code
     * is logged as a warning. Unlike validateShare, there is no check for credential -1 here.
     */
    public int openNetworkConnectionForShareRepository(String sharePath, Long credentialID) throws Exception {
        String userName = null;
        String password = null;
        try {
            String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null) {
                userName = credentialDetails[0];
                password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
            }
            // Only COMPUTER_NAME, DOMAIN_NAME and IS_AD_DOMAIN are read from this table; the
            // handler receives the undecorated userName.
            Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, userName, true);
            int response = DriverRepositoryHandler.getInstance().OpenNetworkConnection(sharePath, userDomainNameHash.get("COMPUTER_NAME"), userDomainNameHash.get("DOMAIN_NAME"), userName, password, Boolean.parseBoolean(userDomainNameHash.get("IS_AD_DOMAIN")));
            if (response != 0) {
                osdLogger.log(Level.WARNING, "Share repository " + sharePath + " is not accessible with error code: " + response);
            }
            return response;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while opening Network connection for Share repository.." + e);
            throw e;
        }
    }

    /**
     * Counterpart of openNetworkConnectionForShareRepository. It takes only the path and returns
     * the handler's code, logging any non-zero code.
     */
    public int closeNetworkConnectionForShareRepository(String sharePath) throws Exception {
        try {
            int response = DriverRepositoryHandler.getInstance().CloseNetworkConnection(sharePath);
            if (response != 0) {
                osdLogger.log(Level.WARNING, "Failed to close share path with share repository " + sharePath + " is not accessible with error code: " + response);
            }
            return response;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while closing Network connection for Share repository.." + e);
            throw e;
        }
    }

    /**
     * Returns true when no repository with this id, linked to this office and with STATUS other
     * than -1, exists. A repository that belongs to the office and is not marked deleted therefore
     * yields false.
     */
    public boolean validateRemoteOfficeShareRepository(Long roID, Long repoID) throws Exception {

        try {
            Criteria sharePathCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repoID, QueryConstants.EQUAL);
            // Excludes rows kept by deleteShareRepository with STATUS -1.
            sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL));
            sharePathCriteria = sharePathCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            return OSDShareRepository.getInstance().getShareRepositoryDO(sharePathCriteria).isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating Remote Office Share repository...", e);
            throw e;
        }
    }

    /**
     * Finds repositories whose credential is attached to the given managed domain resource. Both
     * inner joins must match, so unmapped repositories or credentials are left out.
     */
    public DataObject getShareRepoDomainDO(Long domainID) throws Exception {
        try {
            SelectQuery shareRepoQuery = new SelectQueryImpl(new Table("ShareRepository"));
            shareRepoQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[]{"SHARE_REPOSITORY_ID"}, new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            shareRepoQuery.addJoin(new Join("ShareRepository", "ManagedDomainCredentialRel", new String[]{"SHARE_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL);
            shareRepoQuery.setCriteria(criteria);
            shareRepoQuery.addSelectColumn(new Column(null, "*"));
            return SyMUtil.getPersistence().get(shareRepoQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Share repo Domain DO...", e);
            throw e;
        }
    }

    /**
     * Builds {"ShareValidateRequest":{"STORAGE_DETAILS":{...}}} for one repository from its share
     * row and credential row. Returns an empty JSONObject when no joined row exists.
     */
    public JSONObject getShareValidateReqJSON(Long shareRepositoryID) throws Exception {
        try {
            JSONObject shareValidateReqJSON = new JSONObject();
            Criteria shareRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareRepositoryID, QueryConstants.EQUAL);
            DataObject shareRepositoryDO = getShareRepositoryCredentialDO(shareRepositoryCriteria);
            // The criteria filter on id only, so status is not checked and a repository marked -1
            // still produces a request.
            if (!shareRepositoryDO.isEmpty()) {
                Row shareRepositoryRow = shareRepositoryDO.getFirstRow("ShareRepository");
                String sharePath = shareRepositoryRow.get("STORAGE_LOCATION").toString();
                String ipAddress = shareRepositoryRow.get("IP_ADDRESS").toString();
                String fqdn = shareRepositoryRow.get("FQDN").toString();
                int lastAccess = Integer.parseInt(shareRepositoryRow.get("LAST_ACCESS").toString());

                // Must be non-null to pick the matching Credential row below.
                Long credentialID = (Long) shareRepositoryRow.get("SHARE_CREDENTIAL_ID");
                //the request is always sent with the share storage type
                int storageType = 1;

                // The credential row is picked by id from the same joined DataObject rather than
                // by a second query.
                Row credentialRow = shareRepositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                String userName = credentialRow.get("CRD_USERNAME").toString();
                String password = credentialRow.get("CRD_PASSWORD").toString();
                // false keeps NAME free of the domain prefix; the domain travels separately in
                // DOMAIN_NAME.
                Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(credentialID, sharePath, userName, false);
                String domainName = userDomainNameHash.get("DOMAIN_NAME");
                String computerName = userDomainNameHash.get("COMPUTER_NAME");
                int encType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
                JSONObject shareRepositoryDetails = new JSONObject();
                shareRepositoryDetails.put("COMPUTER_NAME", computerName);
                // The password is sent under DESCRIPTION exactly as stored, not decrypted,
                // together with its ENC_TYPE.
                shareRepositoryDetails.put("DESCRIPTION", password);
                shareRepositoryDetails.put("DOMAIN_NAME", domainName);
                shareRepositoryDetails.put("ENC_TYPE", encType);
                shareRepositoryDetails.put("ID", credentialID);
                shareRepositoryDetails.put("NAME", userName);
                shareRepositoryDetails.put("SAVE_LOCATION", sharePath);
                shareRepositoryDetails.put("SHARE_REPOSITORY_ID", shareRepositoryID);
                shareRepositoryDetails.put("STORAGE_TYPE", storageType);
                shareRepositoryDetails.put("IP_ADDRESS", ipAddress);
                shareRepositoryDetails.put("LAST_ACCESS", lastAccess);
                shareRepositoryDetails.put("FQDN", fqdn);

                // Two wrapping levels: STORAGE_DETAILS inside ShareValidateRequest.
                JSONObject storageDetails = new JSONObject();
                storageDetails.put("STORAGE_DETAILS", shareRepositoryDetails);
                shareValidateReqJSON.put("ShareValidateRequest", storageDetails);
            }
            return shareValidateReqJSON;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting share validation request JSON...", ex);
            throw ex;
        }
    }

    /**
     * Returns the names from the given list that are already used by active or pending
     * repositories of the given type in offices other than branchID. A null branchID checks all
     * offices, and a null shareType defaults to STORAGE_TYPE_SHARE. There is one entry per
     * matching row, so a name used by two repositories appears twice.
     */
    public List getExistingShareNames(Long branchID, List shareNames, Integer shareType) throws Exception {
        List namesInDB = new LinkedList<>();
        // Returns an empty list without querying when there are no names to check.
        if (shareNames == null || shareNames.isEmpty()) {
            return namesInDB;
        }
        try {
            if (shareType == null) {
                shareType = OSDConstants.STORAGE_TYPE_SHARE;
            }
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_NAME"), shareNames.toArray(), QueryConstants.IN, false);
            criteria = criteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), shareType, QueryConstants.EQUAL);
            criteria = criteria.and(Column.getColumn("ShareRepository", "STATUS"), new int[]{OSDConstants.ACTIVE_SHARE_STATUS, OSDConstants.VALIDATION_PENDING_SHARE_STATUS}, QueryConstants.IN);
            if (branchID != null) {
                // NOT_EQUAL on the office keeps repositories of the caller's own office out of the
                // result.
                criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), branchID, QueryConstants.NOT_EQUAL));
            }
            DataObject shareNameDO = getInstance().getShareRepositoryDO(criteria);
            if (shareNameDO != null && shareNameDO.size("ShareRepository") > 0) {
                Iterator shareIterator = shareNameDO.getRows("ShareRepository");
                while (shareIterator.hasNext()) {
                    Row shareRow = (Row) shareIterator.next();
                    // Adds the name as stored in the database, which is not necessarily the
                    // spelling passed in.
                    namesInDB.add(shareRow.get("SHARE_REPOSITORY_NAME"));
                }
            }
            return namesInDB;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in getting existing share names from DB", ex);
            throw ex;
        }
    }

    /**
     * To check duplicate repository
     */
    public DataObject checkDuplicateRepository(Long shareID, String sharePath, String computerName, String ipAddress, String fqdn, Long remoteOfficeId) throws Exception {
        // Unknown shareID gives -1, and then no type filter is applied below.
        int shareType = getShareType(shareID);
        String folder = sharePath.substring(sharePath.indexOf("\\", 2));
        String ipSharePath = "\\\\" + ipAddress + folder;
        String computerNameSharePath = "\\\\" + computerName + folder;
        String fqdnSharePath = "\\\\" + fqdn + folder;
        // The match is against these three forms only; sharePath itself is compared only when one
        // of them rebuilds it exactly.
        String[] sharePaths = {ipSharePath, computerNameSharePath, fqdnSharePath};
        Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_LOCATION"), sharePaths, QueryConstants.IN, false);
        // A known share matches only repositories of its own storage type.
        if (shareType != -1) {
            shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(shareType), QueryConstants.EQUAL);
        }
        shareCriteria = shareCriteria.and(Column.getColumn("ShareRepository", "STATUS"), new int[]{0, -2}, QueryConstants.IN);
        shareCriteria = shareCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
        // The match is limited to status 0 or -2 within the given office.
        DataObject duplicateShare = SyMUtil.getPersistence().get("ShareRepository", shareCriteria);
        // A non-empty result also triggers the duplicate-repository tracking call before it is
        // returned.
        if (!duplicateShare.isEmpty()) {
            // Invoking METrack listener
            OSDMETrackUtil.getInstance().invokeDuplicateRepoMETrackListener();
        }
        return duplicateShare;
    }

    /**
     * To get the share type, -1 if the share is not found
     */
    public int getShareType(Long shareID) throws Exception {
        // -1 is the value returned when the id has no row.
        int shareType = -1;
        Criteria shareCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL, false);
        DataObject dataObject = SyMUtil.getPersistence().get("ShareRepository", shareCriteria);
        if (dataObject.isEmpty()) {
            return shareType;
        }
        // Reads STORAGE_TYPE through its string form, so any numeric column type parses.
        shareType = Integer.parseInt(dataObject.getRow("ShareRepository").get("STORAGE_TYPE").toString());
        return shareType;
    }

    /**
     * To get the image files of the share which are not accessible
     */
    public ArrayList<String> getMissingFiles(Long shareID, String sharePath, Long credentialId) throws Exception {
        // Checks each stored image file of the share, one validateShare call per file. It returns
        // the names whose check did not give "true", which includes files that could not be
        // reached for any reason. An empty list means every file passed, or that the share has no
        // matching images.
        ArrayList<String> filesNotfound = new ArrayList<>();
        ArrayList<String> mappedFileName = getImageFileName(shareID);
        if (mappedFileName.size() > 0) {
            for (int i = 0; i < mappedFileName.size(); i++) {
                String fileName = mappedFileName.get(i);
                // Called as a file probe with no write check; credentialId -1 probes without a
                // login, as in validateShare.
                String isAvailable = getInstance().validateShare(sharePath + "\\" + fileName, credentialId, true, false);
                // Any localized error message, not only "not found", puts the file on the list.
                if (!Boolean.valueOf(isAvailable)) {
                    filesNotfound.add(fileName);
                }
            }
        }
        return filesNotfound;
    }

    /**
     * Lists file names for images stored on this share whose ImageDetails STATUS is 1; images
     * marked 2 by deleteShareRepository are left out.
     */
    private ArrayList<String> getImageFileName(Long shareID) throws DataAccessException {
        ArrayList<String> imageFileNames = new ArrayList<>();
        Criteria imageCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_LOCATION_ID"), shareID, QueryConstants.EQUAL);
        imageCriteria = imageCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
        DataObject dataObject = SyMUtil.getPersistence().get("ImageDetails", imageCriteria);
        if (dataObject.isEmpty()) {
            return imageFileNames;
        }
        Iterator<Row> rowIterator = dataObject.getRows("ImageDetails");
        while (rowIterator.hasNext()) {
            Row mappedFiles = rowIterator.next();
            // Each file name is the image name with ".osdi" appended. For example, win10base
            // becomes win10base.osdi.
            imageFileNames.add(mappedFiles.get("IMAGE_NAME") + ".osdi");
        }
        return imageFileNames;
    }

    /**
     * Returns the array held in RepositoryServiceConstants without building a new one.
     */
    public String[] getNotAllowedShareNames() {
        return RepositoryServiceConstants.DISALLOWED_SHARE_NAMES;
    }

}
