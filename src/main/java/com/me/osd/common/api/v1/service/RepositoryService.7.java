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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

public class RepositoryService {

    Logger osdLogger = Logger.getLogger("OSDLogger");
    OSDCommonService commonService = new OSDCommonService();

    private void logRepositoryConfiguredAsPrimaryEvent(
            Long repositoryID,
            String repositoryPath,
            Long credentialID,
            Long remoteOfficeID,
            User user) {
        try {
            // Only the repository name is used in the event text. Any failed lookup, including a
            // missing row, is logged and never stops the caller.
            String repositoryName = SyMUtil.getPersistence().get("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, 0)).getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString();

            SyMUtil.getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, 0)).getFirstValue("Credential", "CREDENTIAL_NAME").toString();

            SyMUtil.getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0)).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();

            // The event arguments are joined with "@@@", for example "Repo1@@@\\SRV\Repo1-1".
            Object i18nArgs = repositoryName + "@@@" + repositoryPath;
            int eventCode = 10013;
            String i18nKey = "osd.drivers.library.AUTOMATIC_DRIVER_REPOSITORY_CONFIGURED_AS_CURRENT_LOCATION";
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while log Repository Configured As Primary Event...",e);
        }
    }

    public Map getCreateShareLocation() {
        Map responseMap = new HashMap();
        // This reports whether an enabled driver-library repository already exists, so the client
        // can offer driver repository setup.
        Criteria automaticDriverCri=new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),OSDConstants.STORAGE_TYPE_DRIVER_LIBRARY, 0);
            automaticDriverCri = automaticDriverCri.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, 0));
        DataObject driverRepoExist = RepositoryUtil.getInstance().getShareRepositoryDO(automaticDriverCri);
        responseMap.put("isDriverRepositoryExist",!driverRepoExist.isEmpty());
        String drive = null;
        try {
            ArrayList<String> driveList = OSDWinAccessProvider.getInstance().getLocalDriveList();
            drive = getDriveWithMoreFreeSpace(driveList);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING,"SymException while fetching drive List, setting default C drive ", e);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in getting server share location", e);
        }
        //Fall back to the C drive when no drive could be determined
        if (drive == null) {
            drive = "C:\\";
        }
        drive = drive + "OSDRepository";
        responseMap.put("createShareLocation", drive);
        return responseMap;
    }

    public Map createShareInServer(User user,Map createShareMap,Long customerID) {
        Map createShareResp = new HashMap();
        try{
            if(createShareMap.isEmpty()) {
                 throw APIException.noDataAvailable();
            }
            // Parameters are checked in a fixed order, and only the first missing one is reported.
            String missingParam=!createShareMap.containsKey("repositoryName")?"repositoryName":!createShareMap.containsKey("credentialID")?"credentialID":!createShareMap.containsKey("createShareLocation")?"createShareLocation":null;
            if(missingParam!= null){
                throw new APIException("GENERIC0003",null,new String[]{missingParam});
            }
            commonService.trimValues(createShareMap,new String[]{"repositoryName","createShareLocation"});

            String repoName = createShareMap.get("repositoryName").toString().trim();
            validateRepositoryName(repoName,0);
            String shareLocation = createShareMap.get("createShareLocation").toString().trim();
            Long credentialId = Long.parseLong(createShareMap.get("credentialID").toString());
            boolean configureDriverRepo=false;
            if(createShareMap.get("configureDriverRepo")!=null) {
                configureDriverRepo = Boolean.parseBoolean(createShareMap.get("configureDriverRepo").toString());
            }
            File folderPath = getShareFolderPath(shareLocation);
            // Converting through File drops trailing separators, so "D:\Repo\" and "D:\Repo" give
            // the same share name and path checks.
            String folderLocation = folderPath.toString(); // To remove trailing slashes
            // Validation must run before whitelisting and share creation, so that system or
            // installation folders are rejected before anything is touched on disk.
            validateLocalPathForRepositoryCreation(folderLocation);
            OSDUtil.getInstance().whiteListPath(folderPath, shareLocation);
            String shareName = folderPath.getName(); // Name of the folder( Eg.C:\\OSDRepository - > Folder Name is OSDRepository)
            int shareNamePostFix = 1; // To append in the folder name as suffix
            HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
            String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
            String ipAddress = serverInfo.get("SERVER_MAC_IPADDR").toString();
            String fqdn = serverInfo.get("SERVER_FQDN").toString();
            // Retry with the next suffix while a share with that name already exists
            while (shareNamePostFix < 50) {
                createShareResp = createNetworkShare(shareName + "-" + shareNamePostFix, credentialId, folderLocation);
                // errorCode is only present when creation failed, and the OR short-circuits. So on
                // success errorCode is never parsed.
                if(Boolean.valueOf(createShareResp.get("isRepositoryCreated").toString()) || (Long.parseLong(createShareResp.get("errorCode").toString()) != 2118L)) {
                    break;
                }
                shareNamePostFix++;
            }

            if (Boolean.valueOf(createShareResp.get("isRepositoryCreated").toString())) {
                // shareNamePostFix still holds the suffix of the last attempt here, so the UNC
                // path matches the share that was actually created. For example, server "SRV" and
                // folder "C:\OSDRepository" on the second try give "\\SRV\OSDRepository-2".
                String sharePath = "\\\\" + serverComputerName + "\\" + shareName + "-" + shareNamePostFix;
                Map addRepoMap = new HashMap();
                addRepoMap.put("repositoryName",repoName);
                addRepoMap.put("repositoryPath",sharePath);
                addRepoMap.put("credentialID",credentialId);
                addRepoMap.put("remoteOfficeID",OSDConstants.LOCAL_OFFICE);
                addRepoMap.put("ipAddress",ipAddress);
                addRepoMap.put("fqdn",fqdn);
                addRepoMap.put("checkWriteAccess",Boolean.TRUE);
                // The share is registered as an ordinary repository first (type 0). A failure here
                // returns before any driver repository is added, and the network share created
                // above is left in place.
                Map addRepoResp = addRepository(addRepoMap,0,user,customerID);
                if(!Boolean.parseBoolean(addRepoResp.get("isRepositoryAdded").toString())) {
                    createShareResp.put("isRepositoryCreated",false);
                    createShareResp.put("errorMsg",addRepoResp.get("repositoryRemarks"));
                    createShareResp.put("errorCode",addRepoResp.get("repositoryErrorCode"));
                    return createShareResp;
                }
                if(configureDriverRepo){
                    // The same map is reused for the driver repository. Only migrateDrivers and
                    // the name change, so path, credential, office and write-access check stay
                    // identical to the repository just added.
                    addRepoMap.put("migrateDrivers",false);
                    addRepoMap.put("repositoryName",getNextAutoDriverRepositoryName().get("defaultAutoDriverRepoName"));
                    Map addDriverRepoResp = addRepository(addRepoMap,2,user,customerID);
                    if(!Boolean.parseBoolean(addDriverRepoResp.get("isRepositoryAdded").toString())) {
                        createShareResp.put("isRepositoryCreated",false);
                        createShareResp.put("errorMsg",addDriverRepoResp.get("repositoryRemarks"));
                        createShareResp.put("errorCode",addDriverRepoResp.get("repositoryErrorCode"));
                        return createShareResp;
                    }
                }
                OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("CREATE_SUCCESS");
            } else  {
                OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(Integer.parseInt(createShareResp.get("errorCode").toString()),"CREATE_SHARE_ERROR");
                // Error code 1332 is turned into its own API error. Any other share-creation
                // failure is returned to the caller inside the map without an exception.
                if( Long.parseLong(createShareResp.get("errorCode").toString()) == 1332L) {
                    throw new APIException("OSDCOMMON0035");
                }
            }
        } catch(APIException e) {
            // APIExceptions, including the 1332 case and validation errors, are wrapped so the
            // client receives the structured error response. Anything else becomes a generic
            // failure.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch(Exception e) {
            osdLogger.log(Level.WARNING,"Exception adding repository after share creation ", e);
            throw new WebApplicationException();
        }
        return createShareResp;
    }

    public Map createNetworkShare(String shareName, Long credentialId, String folderLocation) {
        Map createShareMap = new HashMap();
        createShareMap.put("isRepositoryCreated", false);
        String userName = "";
        String password = "";
        try {
            // A credential ID of -1 means the share is created with an empty user name and
            // password.
            if(credentialId.longValue() != -1L){
                String[] credentialDetails = OSDUtil.getInstance().getCredentialDetails(credentialId);
                if (credentialDetails != null) {
                    userName = credentialDetails[0];
                    Hashtable<String, String> shareUserDomainNameHash = getShareUserAndDomainName(credentialId, userName);
                    HashMap<String, Object> serverInfo = OSDUtil.getInstance().getServerDetailsHash();
                    String serverComputerName = serverInfo.get("SERVER_MAC_NAME").toString();
                    //Get domain name for AD users and server name for workgroup users
                    if(Boolean.parseBoolean(shareUserDomainNameHash.get("IS_AD_DOMAIN"))) {
                        userName = shareUserDomainNameHash.get("DOMAIN_NAME") + "\\" + userName;
                    } else {
                        userName = serverComputerName + "\\" + userName;
                    }
                    //Decrypting password
                    password = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
                }
            }
            OSDWinAccessProvider.getInstance().nativeCreateNetworkShare(null, null, shareName, folderLocation, true, userName, password);
        } catch (SyMException e) {
            createShareMap.put("errorMsg", e.getMessage());
            createShareMap.put("errorCode", e.getErrorCode());
            return createShareMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while creating new network share ", e);
            throw new WebApplicationException();
        }
        createShareMap.put("isRepositoryCreated", true);
        return createShareMap;
    }

    private Hashtable<String, String> getShareUserAndDomainName(Long credentialID, String userName) throws Exception {
        Hashtable<String, String> shareUserDomainNameHash = new Hashtable<>();
        try {
            String domainName = null;
            Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialID, 0);
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri);
            // This throws when no managed domain is linked to the credential, because
            // getFirstValue then has nothing to return. The caller's generic catch turns that into
            // a WebApplicationException.
            domainName = domainDO.getFirstValue("Resource", "DOMAIN_NETBIOS_NAME").toString();
            Boolean isADDomain = (Boolean) domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN");
            shareUserDomainNameHash.put("DOMAIN_NAME", domainName);
            shareUserDomainNameHash.put("UserName", userName);
            shareUserDomainNameHash.put("IS_AD_DOMAIN", String.valueOf(isADDomain));
            return shareUserDomainNameHash;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getShareUserAndDomainName....", e);
            throw e;
        }
    }

    private Boolean validateLocalPathForRepositoryCreation(String localPath) throws APIException{
        try {
            // SystemDrive holds only the drive and colon, for example "C:". That is why a
            // separator is added before each protected folder name below.
            String driveLetter = System.getenv("SystemDrive"); // Eg: C:
            driveLetter = driveLetter.toLowerCase();
            // The comparison is case-insensitive, and both slash styles are normalised. This keeps
            // "C:/Windows" and "c:\WINDOWS" matching the same rule.
            localPath=localPath.toLowerCase();
            //convert all / and \ to the file separator to validate the path
            localPath = localPath.replace("/", File.separator);
            localPath = localPath.replace("\\", File.separator);
            //Add trailing slash if it is not there
            if(!localPath.endsWith(File.separator)){
                localPath = localPath + File.separator;
            }
            //Server installation directory
            String serverPath = SyMUtil.getInstallationDir();
            serverPath = serverPath.toLowerCase();
            // The path is rejected in both directions relative to the installation folder, so a
            // parent folder of the install directory is refused too. Any ".." segment is also
            // refused.
            if(localPath.startsWith(serverPath) || serverPath.startsWith(localPath) || localPath.contains(File.separator+".."+File.separator) ||
                    localPath.startsWith(driveLetter + File.separator + "program files" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "program files (x86)" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "programdata" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "windows" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "progra~1" +File.separator)||
                    localPath.startsWith(driveLetter + File.separator + "users" +File.separator)) {
                throw new APIException("OSDREPO0016");
            }
        } catch(APIException e) {
            // APIExceptions pass through unchanged. Other failures, such as a missing SystemDrive
            // variable, surface as GENERIC0005.
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while Validating local file path for creating share", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
        }
        return Boolean.TRUE;
    }

    public Boolean validateRemoteOfficeRepositories(List remoteOfficeRepoList) throws APIException {
        try {
            if(remoteOfficeRepoList==null || remoteOfficeRepoList.isEmpty()) {
              throw new APIException("GENERIC0003",null,new String[]{"remoteOfficeDetails"});
            }
            // The remote office data is loaded once for all entries. Each entry must name a
            // repository linked to its office, or the whole list is rejected.
            DataObject remoteOfficeDO = com.me.osd.common.core.OSDRemoteOfficeUtil.getInstance().getRemoteOfficeRepositoryDO(null);
            for(Object remoteOfficeRepoObj: remoteOfficeRepoList) {
                Map remoteOfficeRepoMap = (Map) remoteOfficeRepoObj;
                String missingParam =!remoteOfficeRepoMap.containsKey("remoteOfficeID")?"remoteOfficeID" : !remoteOfficeRepoMap.containsKey("repositoryID")?"repositoryID" : null;
                if(missingParam!=null){
                    throw new APIException("GENERIC0003",null,new String[]{missingParam});
                }
                Iterator<Row> repoRORows = remoteOfficeDO.getRows("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeRepoMap.get("remoteOfficeID"), 0));
                if(repoRORows!=null) {
                    Boolean isRepoAvailable = Boolean.FALSE;
                    while(repoRORows.hasNext()) {
                        Row repoRORow = repoRORows.next();
                        long roRepoID = Long.parseLong(repoRORow.get("SHARE_REPOSITORY_ID").toString());
                        long repoID = Long.parseLong(remoteOfficeRepoMap.get("repositoryID").toString());
                        if(roRepoID == repoID) {
                            isRepoAvailable = Boolean.TRUE;
                            break;
                        }
                    }
                    if(!isRepoAvailable) {
                        throw new APIException("OSDREPO0002");
                    }
                } else {
                    // A null iterator means the office has no repository rows and is reported as a
                    // different error from a repository that does not match.
                    throw new APIException("OSDCOMMON0015");
                }
            }
            return Boolean.TRUE;
        } catch (APIException e) {
            throw e;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING,"Exception occurred while validating remote office repositories...", e);
            throw new APIException("GENERIC0005",e.getMessage(), new String[]{});
        }
    }

    public void validateExistingImageRepository(Long repositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"),repositoryID, 0);
        // Only type 0 repositories whose status is not -1 pass this check.
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"),Integer.valueOf(-1), 1));
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), 0));
        DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
        if(repositoryDO == null || repositoryDO.isEmpty()) {
            throw new APIException("OSDREPO0002");
        }
    }

    public Map checkRepositoryNameAvailability(String repositoryName, Integer repositoryType) {
        try{
            Map responseMap = new HashMap();
            // A null type skips the range check and is passed straight to validateRepositoryName.
            // Only 0, 1 and 2 are accepted otherwise.
            if(repositoryType!=null && IntStream.of(0,1,2).noneMatch(x -> x == repositoryType.intValue())) {
                throw new APIException("OSDREPO0002");
            }
            responseMap.put("isRepositoryNameAvailable",validateRepositoryName(repositoryName,repositoryType));
            return responseMap;
        } catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    public void validateRepositoryStatusForBackupCreation(Long repositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"),Integer.valueOf(2), 0);
        criteria = criteria.and(new Criteria(Column.getColumn("USMTBackupDetails", "USMT_LOCATION_ID"),repositoryID, 0));
        DataObject backupDO = USMTBackupUtil.getInstance().getBackupResourceDO(criteria);
        if(backupDO != null && !backupDO.isEmpty()) {
            // Only backups with status 2 at this location are counted, and creation is refused
            // once there are more than 10. The eleventh such backup blocks a new one.
            if(backupDO.size("USMTBackupDetails")>10){
                throw new APIException("OSDREPO0013");
            }
        }
    }

    public Map getStorageTypes() {
        Map storageOptions=new HashMap();
        try{
            Boolean isSingleDriverRepoEnabled = OSDUtil.getInstance().isSingleDriverRepositoryEnabled();
            List<Map<String,String>> storageOptionList = new ArrayList();
            for (int driverLibType : RepositoryServiceConstants.DRIVER_LIBRARY_TYPES) {
                Map<String,String> storageOption = new HashMap();
                String driverLibDisplayName = "";
                // Types other than 0 and 1 get an empty display name.
                switch(driverLibType){
                    case 0:
                        driverLibDisplayName = (isSingleDriverRepoEnabled) ? I18N.getMsg("osd.common.PRIMARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION");
                        break;
                    case 1:
                        driverLibDisplayName = (isSingleDriverRepoEnabled) ? I18N.getMsg("osd.common.SECONDARY_DRIVER_COLLECTION") : I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION");
                        break;
                }
                storageOption.put("key", ""+driverLibType);
                storageOption.put("displayName",driverLibDisplayName);
                storageOptionList.add(storageOption);
            }
            // On an exception the map is returned without the driverLibraryType key.
            storageOptions.put("driverLibraryType",storageOptionList);
        }catch(Exception e){
            osdLogger.log(Level.WARNING,"Exception getting Storage ", e);
        }
        return storageOptions;
    }


    public Map getManufacturerList() {
        Map manufacturerOptions=new HashMap();
        try{
            List manufacturerList = new ArrayList();

            DataObject manufacturerDO=RepositoryUtil.getInstance().getManufacturerDO();
            if(manufacturerDO!=null && !manufacturerDO.isEmpty()){
                    Iterator manufacturerDoRows = manufacturerDO.getRows("Manufacturer");
                    while(manufacturerDoRows.hasNext()){
                        Map manufacturerOption = new HashMap();
                        Row manufacturerRow=(Row)manufacturerDoRows.next();
                        manufacturerOption.put("key",Long.valueOf(manufacturerRow.get("MANUFACTURER_ID").toString()));
                        manufacturerOption.put("displayName",manufacturerRow.get("MANUFACTURER_NAME").toString());
                        manufacturerList.add(manufacturerOption);
                    }
                // When there are no manufacturers, the driverManufacturer key is absent rather
                // than holding an empty list.
                manufacturerOptions.put("driverManufacturer",manufacturerList);
            }

        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING,"Exception getting Manufacturer List ", e);
        }
        return manufacturerOptions;
    }
}
