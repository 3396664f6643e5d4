package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.server.admin.OSDDriverRepository;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDriverRemoteRepositoryUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.DriverRepositoryHandler;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class RepositoryService
{
    Logger osdLogger = Logger.getLogger("OSDLogger");
    OSDDomainService domainService = new OSDDomainService();
    
    /**
     * Updates both repositories as the drivers gets moved and updated in driver table
     * @param sourceRepositoryID automatic driver repository to delete
     * @param repositoryMap request holding "migrateDrivers" and the target "repositoryID"
     * @param user user performing the deletion
     * @return deletion and driver migration status
     */
    public Map deleteAutoDriverRepository (Long sourceRepositoryID, Map repositoryMap, User user) {
        // Deletes an automatic driver repository (STORAGE_TYPE 2), optionally moving its drivers
        // to the repository named by "repositoryID" first. On the local office the move and delete
        // happen now. On a remote office only a migration request is sent, and the source row is
        // left in place.
        try {
            Map responseMap = new HashMap();
            Boolean isRepositoryDeleted = Boolean.FALSE;
            
            Boolean isDriverMigrated = Boolean.FALSE;
            Boolean isDriverMigrationRequestSent = Boolean.FALSE;
            Long driverMigrationID = -1L;
            
            //Get repository details of current repository to be deleted
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), sourceRepositoryID, 0);
            // STORAGE_TYPE 2 limits the lookup to automatic driver repositories, the same type
            // that logRepositoryDeletedEvent is given below.
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), 2, 0));
            DataObject repositoryDO = RepositoryUtil.getInstance().getDriverLibraryDO(criteria);
            
            // If repository object is empty
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            
            Row repositoryRow = repositoryDO.getRow("ShareRepository");
            Row branchOfficeRow = repositoryDO.getRow("ShareRepoToBranchOfficeRel");
            
            // "migrateDrivers" is required either way. "repositoryID" is checked only when drivers
            // are to be moved.
            if (!repositoryMap.containsKey("migrateDrivers")) {
                throw new APIException("GENERIC0003", null, new String[] {"migrateDrivers"});
            }

            Boolean migrateDrivers = Boolean.parseBoolean(repositoryMap.get("migrateDrivers").toString());
            
            if(!migrateDrivers) {
                // Not migrating means nothing has to move, so both flags become true and the
                // source is deleted straight away.
                isDriverMigrated = isRepositoryDeleted = !migrateDrivers;  //Both same in this scenario.
            }
            else if(!repositoryMap.containsKey("repositoryID")) {
                throw new APIException("GENERIC0003", null, new String[] {"repositoryID"});
            }
            
            String repositoryName = repositoryRow.get("SHARE_REPOSITORY_NAME").toString();
            String repositoryPath = repositoryRow.get("STORAGE_LOCATION").toString();
            Long credentialID = Long.parseLong(repositoryRow.get("SHARE_CREDENTIAL_ID").toString());
            // This assumes the repository always has a ShareRepoToBranchOfficeRel row. The office
            // decides which path is taken further down.
            Long remoteOfficeID = Long.parseLong(branchOfficeRow.get("BRANCH_OFFICE_ID").toString());
            Boolean isLocalOffice = remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE);

            //Get repository details of selected repository to move drivers to
            Long targetRepositoryID = Long.parseLong((repositoryMap.get("repositoryID").toString()));

            //Get repository details
            Criteria oldRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), targetRepositoryID, 0);
            // The target only has to be one of RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES,
            // so it need not be automatic like the source.
            oldRepoCriteria = oldRepoCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, 8));
            DataObject oldRepositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(oldRepoCriteria);
            
            // An empty result is allowed here. It is rejected below only when drivers must be
            // moved.
            if(!oldRepositoryDO.isEmpty()) {
                Row branchOfficeRowDetails = oldRepositoryDO.getRow("ShareRepoToBranchOfficeRel");
                Long target_remoteOfficeID = Long.parseLong(branchOfficeRowDetails.get("BRANCH_OFFICE_ID").toString());

                // Drivers may move only between repositories of the same branch office. Otherwise
                // the remote office JSON and driver scan below would target the wrong office.
                if(!remoteOfficeID.equals(target_remoteOfficeID)) {
                    // throw error since both the repositories are not pointing to same remote office
                    throw new APIException("OSDREPO0002");
                }
            }

            //Repository deleted then migrate drivers from old repository to new repository...
            if(migrateDrivers) {
                if(oldRepositoryDO.isEmpty()) {
                    // throw error since old repository being moved driver to is already deleted
                    throw new APIException("OSDREPO0002");
                }
                else {
                   
                    // For a remote office the move is left to the remote side. isRepositoryDeleted
                    // stays false, so the source row, driver table and event are untouched in this
                    // call.
                    if(!isLocalOffice) {
                        // If source repository delete from RO side is followed by move drivers to primary repository then a driver migration needs to be initiated
                        driverMigrationID=initiateDriverMigrationForRO(remoteOfficeID, repositoryMap, sourceRepositoryID, user);
                        // Flips false to true. The caller reads this flag and driverMigrationID to
                        // follow the remote migration.
                        isDriverMigrationRequestSent=!isDriverMigrationRequestSent;
                    }
                    else {
                        Row oldRepositoryRow = oldRepositoryDO.getRow("ShareRepository");
                        String oldRepositoryPath = oldRepositoryRow.get("STORAGE_LOCATION").toString();
                        Long oldCredentialID = Long.parseLong(oldRepositoryRow.get("SHARE_CREDENTIAL_ID").toString());

                        //Migrate drivers from source repository to destination repository
                        isDriverMigrated=isRepositoryDeleted=migrateDrivers(oldRepositoryPath, oldCredentialID, repositoryName, repositoryPath, credentialID, responseMap);
                    }
                }
            }

            //Repository deleted then update the driverInfo table as well
            if(isRepositoryDeleted) {
                // The target is registered and made primary before the source row is removed, so
                // the office keeps a primary repository.
                addDriverLibraryAndSetPrimaryRepo(remoteOfficeID, targetRepositoryID);

                //Delete the row and update
                repositoryDO.deleteRow(repositoryRow);
                SyMUtil.getPersistence().update(repositoryDO);
                
                //Change the repository.json file in web-server if delete repo flag is set and switch local database to moved repository
                if(!isLocalOffice){
                    // The remote office's repository JSON is regenerated without the deleted
                    // repository. After that, a driver scan is requested for the target only.
                    OSDRemoteOfficeUtil.getInstance().generateRORepositoryJSON(remoteOfficeID);
                    //Sending driver request to ROs
                    Set<Long> driverRepositoryIDs = new HashSet(Arrays.asList(targetRepositoryID));
                    OSDDriverRemoteRepositoryUtil.getInstance().processRemoteOfficeDriverScanRequest(remoteOfficeID, driverRepositoryIDs);

                }
                else if(migrateDrivers) {
                    // Drivers in the local target are refreshed in the driver table only when
                    // files were actually moved.
                    OSDDriverRepository.getInstance().updateDriversInDB(targetRepositoryID, OSDConstants.LONG_ONE);
                }

                //Event...
                logRepositoryDeletedEvent(repositoryName, repositoryPath, 2, user);
            }

            //Response
            responseMap.put("isRepositoryDeleted", isRepositoryDeleted);
            responseMap.put("driverMigrationID", driverMigrationID);
            responseMap.put("isDriverMigrated", isDriverMigrated);
            responseMap.put("isDriverMigrationRequestSent", isDriverMigrationRequestSent);

            return responseMap;
        }
        catch(APIException e) {
            // APIException codes go back to the client as an error response. Anything else is
            // logged and becomes a generic WebApplicationException.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while deleting Automatic Driver repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Moves the OSDCommonDrivers folder from the "old" share into the OSDCommonDrivers folder of
     * repositoryPath. It returns true only when MoveDirectory finished. Access failures are not
     * thrown; they are written into responseMap (isCredentialError, isNetworkError,
     * repositoryErrorCode, repositoryRemarks, repositoryReadKBurl), and false is returned.
     */
    private Boolean migrateDrivers(String repositoryPath, Long credentialID, String oldRepositoryName, String oldRepositoryPath, Long oldCredentialID, Map responseMap) throws APIException {
        Boolean isRepositoryReachable = Boolean.FALSE;
        try {
            // Get old repository credential details..
            Map oldCredentialDetailsMap = domainService.getCredentialDetails(oldCredentialID);
            String oldRepoUserName = oldCredentialDetailsMap.get("userName").toString();
            String oldRepoPassword = oldCredentialDetailsMap.get("password").toString();
            String oldRepoDomainName = oldCredentialDetailsMap.get("domainName").toString();
            Boolean oldRepoISADDomain = Boolean.parseBoolean(oldCredentialDetailsMap.get("isADDomain").toString());
            String oldRepoComputerName;
            // compute the computer Name from the repository path for eg: \\repo-host.example\DriverShare
            if (oldRepositoryPath.indexOf("\\", 2) == -1) {
                oldRepoComputerName = oldRepositoryPath.substring(oldRepositoryPath.indexOf("\\\\") + 2);
            } else {
                oldRepoComputerName = oldRepositoryPath.substring(oldRepositoryPath.indexOf("\\\\") + 2, oldRepositoryPath.indexOf("\\", 2));
            }
            String oldRepoUserNameWithDomain = oldRepoISADDomain ? (oldRepoDomainName + "\\" + oldRepoUserName) : (oldRepoComputerName + "\\" + oldRepoUserName);
            
            Long oldRepositorySize=0L;
            //check old repository accessible
            try {
                // nativeIsShareAccessible reports failure by throwing SyMException. The size read
                // and the reachable flag are therefore skipped when the source share cannot be
                // opened.
                OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, oldRepoUserNameWithDomain, oldRepoPassword, oldRepositoryPath, Boolean.TRUE, Boolean.FALSE);
                //Get old repository size
                oldRepositorySize=DriverRepositoryHandler.getInstance().GetShareFolderSize(oldRepositoryPath+"\\"+"OSDCommonDrivers",oldRepoComputerName, oldRepoDomainName, oldRepoUserName, oldRepoPassword, oldRepoISADDomain);
                isRepositoryReachable = Boolean.TRUE;
            } 
            catch (SyMException e) {
                int errorCode = e.getErrorCode();
                // The error code is classified so the client can tell a credential problem from a
                // network problem. A code may match neither list.
                Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;
                Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;

                responseMap.put("isCredentialError", isCredentialError);
                responseMap.put("isNetworkError", isNetworkError);
                responseMap.put("repositoryErrorCode", errorCode);
                // This remark names the source repository, unlike the one written for a
                // destination failure below.
                responseMap.put("repositoryRemarks", I18N.getMsg("osd.drivers.library.UNABLE_TO_MIGRATE_DRIVERS", new Object[]{oldRepositoryName})+" - "+e.getMessage());

                String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
                responseMap.put("repositoryReadKBurl", readKBURL);
            } 
            // The destination is examined only when the source was reachable. Otherwise false is
            // returned with the source error already in responseMap.
            if(isRepositoryReachable) {
                // Get credential details...
                Map credentialDetailsMap = domainService.getCredentialDetails(credentialID);
                String userName = credentialDetailsMap.get("userName").toString();
                String password = credentialDetailsMap.get("password").toString();
                String domainName = credentialDetailsMap.get("domainName").toString();
                Boolean isADDomain = Boolean.parseBoolean(credentialDetailsMap.get("isADDomain").toString());
                String computerName = null;
                // compute the computer Name from the repository path for eg: \\repo-host.example\DriverShare
                if (repositoryPath.indexOf("\\", 2) == -1) {
                    computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2);
                } 
                else {
                    computerName = repositoryPath.substring(repositoryPath.indexOf("\\\\") + 2, repositoryPath.indexOf("\\", 2));
                }
                String userNameWithDomain = isADDomain ? (domainName + "\\" + userName) : (computerName + "\\" + userName);

                try {
                    //check repository accessible
                    OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password,repositoryPath, Boolean.TRUE, Boolean.FALSE);
                    // Free space is read before the OSDCommonDrivers folder is created on the
                    // destination.
                    Long repoFreeSpace = DriverRepositoryHandler.getInstance().GetShareFolderFreeSpace(repositoryPath, computerName, domainName, userName, password, isADDomain);
                    //creating  new folder to move old folder to new location
                    DriverRepositoryHandler.getInstance().CreateFolderOnShare(repositoryPath, computerName, domainName, userName, password, isADDomain,"OSDCommonDrivers");

                    //check for disk space before moving the drivers
                    if(repoFreeSpace>oldRepositorySize) {
                        DriverRepositoryHandler.getInstance().MoveDirectory(oldRepositoryPath+ "\\" + "OSDCommonDrivers", oldRepoComputerName, oldRepoDomainName, oldRepoUserName, oldRepoPassword, oldRepoISADDomain,repositoryPath+ "\\" + "OSDCommonDrivers", computerName, domainName, userName, password, isADDomain);
                        isRepositoryReachable = Boolean.TRUE;
                    }
                    else {
                        //Move Drivers to new driverrepo failed, disk space low so throw exception.
                        throw new APIException("OSDREPO0004");
                    }
                } 
                catch (SyMException e) {
                    // The flag is reset because the source check had already set it to true.
                    isRepositoryReachable = Boolean.FALSE;
                    int errorCode = e.getErrorCode();
                    Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;
                    Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode)?Boolean.TRUE:Boolean.FALSE;

                    responseMap.put("isCredentialError", isCredentialError);
                    responseMap.put("isNetworkError", isNetworkError);
                    responseMap.put("repositoryErrorCode", errorCode);
                    responseMap.put("repositoryRemarks", e.getMessage());

                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
                    responseMap.put("repositoryReadKBurl", readKBURL);
                } 
                catch (Exception e) {
                    isRepositoryReachable = Boolean.FALSE;
                    responseMap.put("repositoryRemarks", e.getMessage());
                }
            }
        }
        catch(APIException e) {
            // An APIException passes out unchanged. Other failures, such as missing credential
            // details, become GENERIC0005.
            throw e;
        }
        catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while migrating drivers from repository...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
        }
        
        return isRepositoryReachable;
    }

    /**
     * Reports image count and in-progress imaging and USMT work for a repository. Any
     * ShareRepository ID is accepted, not only image repositories.
     */
    public Map getImagesInRepository(Long repositoryID) {
        try {
            Map responseMap = new HashMap();
            
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0);
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            
            // If repository object is empty
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            
            ImagingService imagingService = new ImagingService();
            USMTBackupService usmtBackUpService = new USMTBackupService();
            Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            
            responseMap.put("imageCount", imagingService.getImagesInRepository(repositoryID, remoteOfficeID));
            responseMap.put("isImageCreationInProgress", imagingService.isImageCreationProgressInRepository(repositoryID));
            // Image replication can only run for a remote office, so the local office always
            // reports false.
            responseMap.put("isImageReplicationInProgress", !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) ? imagingService.isImageReplicationProgressInRepository(repositoryID) : Boolean.FALSE);
            responseMap.put("isUSMTCreationInProgress", usmtBackUpService.isBackupCreationProgressInRepository(repositoryID));
            
            return responseMap;
        }
        catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Caught exception while getting images in repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * repoType 0 is an image repository, 1 a manual driver repository and 2 an automatic one. Any
     * other value leaves eventCode -1 and a null key. The event arguments are joined with "@@@" in
     * the order each i18n key expects. The image and manual keys put the office name in different
     * positions.
     */
    private void logRepositoryAddedEvent(Long repositoryID, String repositoryName, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            Object i18nArgs = null; 
            // This assumes the credential and office rows exist. A missing row fails on
            // getFirstValue, and only DataAccessException is caught below.
            String credentialName = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
            String remoteOfficeName = SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

            switch (repoType) {
                case 0:
                    eventCode = 10008;
                    i18nKey = "osd.repository.share.IMAGE_REPO_CREATED_EVENT";
                    i18nArgs = (Object) (repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName);
                    break;
                case 1:
                    eventCode = 10010;
                    i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_CREATED_EVENT";
                    i18nArgs = (Object) (repositoryName+"@@@"+remoteOfficeName+"@@@"+repositoryPath+"@@@"+credentialName);
                    break;
                case 2:
                    eventCode = 10012;
                    i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CREATED";
                    i18nArgs = (Object) (repositoryName+"@@@"+repositoryPath+"@@@"+credentialName);
                    break;
            }
            
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
            
            switch (repoType) {
                case 0:
                    OSDMETrackUtil.getInstance().invokeImageRepoForROMETrackListener(remoteOfficeID);
                    break;
                case 1:
                case 2:
                    // The first argument is true only for manual repositories, and that is how the
                    // listener tells manual from automatic.
                    OSDMETrackUtil.getInstance().invokeDriverRepositoryMETrackListener((repoType==1), false, repositoryID, 0);
                    break;
                default:
                    break;
            }
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Repository created event...", e);
        }
    }
    private void logRepositoryModifiedEvent(Long repositoryID, String repositoryPath, int repoType, Long credentialID, Long remoteOfficeID, User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            Object i18nArgs = null;
            // The repository name is read from the database, so the row must still exist when this
            // runs.
            String repositoryName = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0)).getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();
            String credentialName = SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();
            String remoteOfficeName = SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

            switch (repoType) {
                case 0:
                    eventCode = 10009;
                    i18nKey = "osd.repository.share.IMAGE_REPO_MODIFIED_EVENT";
                    i18nArgs = (Object) (repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName);
                    break;
                case 1:
                    eventCode = 10011;
                    i18nKey = "osd.repository.driver.MANUAL_REPOSITORY_MODIFIED_EVENT";
                    i18nArgs = (Object) (repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName);
                    break;
                case 2:
                    eventCode = 10013;
                    i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_MODIFIED";
                    i18nArgs = (Object) (repositoryName+"@@@"+repositoryPath+"@@@"+remoteOfficeName+"@@@"+credentialName);
                    break;
            }
            
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        }
        catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Repository modified event...", e);
        }
    }
    private void logRepositoryDeletedEvent(String repositoryName, String repositoryPath, int repoType, User user) {
        try {
            int eventCode = -1;
            String i18nKey = null;
            Object i18nArgs = null;

            // Only the name and path are logged, because the row has already been deleted by the
            // time this is called.
            switch(repoType) {
                case 0:
                    eventCode = 10028;
                    i18nKey = "osd.repository.share.IMAGE_REPO_DELETED_EVENT";
                    i18nArgs = (Object) (repositoryName + "@@@" + repositoryPath);
                    break;
                case 1:
                    eventCode = 10031;
                    i18nKey = "osd.repository.driver.MANUAL_REPO_DELETED_EVENT";
                    i18nArgs = (Object) (repositoryName + "@@@" + repositoryPath);
                    break;
                case 2:
                    eventCode = 10014;
                    i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_DELETED";
                    i18nArgs = (Object) (repositoryName + "@@@" + repositoryPath);
                    break;
            }
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        }
        catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception occurred while logging Repository deleted event...", e);
        }
    }
}
