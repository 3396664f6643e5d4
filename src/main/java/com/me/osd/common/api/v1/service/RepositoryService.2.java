package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.RepositoryUtil;
import com.me.osd.common.core.ResourceUtil;
import com.me.osd.imaging.api.v1.service.ImagingService;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDAgentConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;

/*
 * Reads, configures and validates share repositories and driver repositories.
 */
public class RepositoryService {

    Logger osdLogger = Logger.getLogger("OSDLogger");

    ResourceService resourceService = new ResourceService();

    /**
     * <code>configureCurrentAutoDriverRepo</code> the method used to mark given share as Driver Repository
     *
     */
    public Map configureCurrentAutoDriverRepo(Long repositoryID, User user) {
        try {
            Map repoStatusMap = new HashMap();
            if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled()) {
                Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
                DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
                // An unknown repository ID in single driver repository mode returns an empty map
                // without error, unlike the other mode, which throws OSDREPO0001.
                if (repositoryDO != null && !repositoryDO.isEmpty()) {
                    DataObject driverLibraryDO = RepositoryUtil.getInstance().getDriverLibraryDO(criteria);
                    // A DriverLibrary entry is created only when none exists for this share, so
                    // calling this twice for the same share adds no duplicate.
                    if (driverLibraryDO != null && driverLibraryDO.isEmpty()) {
                        addDriverLibrary(repositoryID, repositoryDO.getFirstValue("ShareRepository", "SHARE_REPOSITORY_NAME").toString());
                    }

                    // The branch office comes from the share's relation row and the share becomes
                    // primary for that office only.
                    Long remoteOfficeID = Long.valueOf(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                    setPrimaryDriverRepository(remoteOfficeID, repositoryID);
                    repoStatusMap.put("isAutoDriverRepoConfigured", Boolean.TRUE);
                    Row repoRow = repositoryDO.getRow("ShareRepository");
                    Row repoRORow = repositoryDO.getRow("ShareRepoToBranchOfficeRel");
                    logRepositoryConfiguredAsPrimaryEvent(repositoryID, repoRow.get("STORAGE_LOCATION").toString(), Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString()), Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString()), user);
                }
            } else {
                // When Single Driver Repository mode not enabled Global Driver Repository will be Set as Auto Driver Repo
                Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL);
                // Outside single driver repository mode only a repository of storage type 2 may
                // become the auto driver repository; any other ID ends in OSDREPO0001.
                repositoryCriteria = repositoryCriteria.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(2), QueryConstants.EQUAL));
                DataObject repoDO = RepositoryUtil.getInstance().getDriverLibraryDO(null);
                if (repoDO != null && !repoDO.isEmpty() && repoDO.getRow("ShareRepository", repositoryCriteria) != null) {
                    // Every DriverLibrary row is first set to LIBRARY_USE 0 so that, after the
                    // chosen row is set to 1, exactly one library is marked in use.
                    repoDO.set("DriverLibrary", "LIBRARY_USE", 0);

                    // If no DriverLibrary row has this ID, all rows stay at 0 and the update still
                    // runs, leaving no auto driver repository while the result still reports
                    // success.
                    Row newRepoRow = repoDO.getRow("DriverLibrary", new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_ID"), repositoryID, QueryConstants.EQUAL));
                    if (newRepoRow != null) {
                        newRepoRow.set("LIBRARY_USE", 1);
                        repoDO.updateRow(newRepoRow);
                    }
                    SyMUtil.getPersistence().update(repoDO);
                    repoStatusMap.put("isAutoDriverRepoConfigured", Boolean.TRUE);
                    Row repoRow = repoDO.getRow("ShareRepository");
                    Row repoRORow = repoDO.getRow("ShareRepoToBranchOfficeRel");
                    logRepositoryConfiguredAsPrimaryEvent(repositoryID, repoRow.get("STORAGE_LOCATION").toString(), Long.parseLong(repoRow.get("SHARE_CREDENTIAL_ID").toString()), Long.parseLong(repoRORow.get("BRANCH_OFFICE_ID").toString()), user);
                } else {
                    throw new APIException("OSDREPO0001");
                }
            }
            return repoStatusMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception while configuring Auto Driver Repo...", e);
            throw new WebApplicationException();
        }

    }

    /**
     * Each entry is "drive,freeBytes". With one entry its drive is returned unchecked, even C:.
     * Otherwise C: drives are skipped and the largest free space wins, e.g. "C:,900", "D:,100",
     * "E:,300" gives E:. Returns null when only C: drives remain or all free space is 0.
     */
    public String getDriveWithMoreFreeSpace(ArrayList<String> driveList) {
        String drive = null;
        long maxSpace = 0L;
        long freeSpace = 0;
        if (driveList.size() == 1) {
            return driveList.get(0).split(",")[0];

        }
        for (int i = 0; i < driveList.size(); i++) {
            String[] driveDetails = driveList.get(i).split(",");
            // The size is parsed before the C: check, so a malformed size on a C: entry still
            // throws NumberFormatException.
            freeSpace = Long.parseLong(driveDetails[1]);
            if (driveDetails[0].contains("C:")) {
                continue;
            }
            if (freeSpace > maxSpace) {
                maxSpace = freeSpace;
                drive = driveDetails[0];
            }
        }
        return drive;

    }

    /**
     * Picks the first of OSDImages, OSDImages-1 up to OSDImages-49 that does not exist. If all
     * exist, the OSDImages-49 path is returned even though it already exists.
     */
    public File getShareFolderPath(String folderLocation) {
        folderLocation = folderLocation + File.separator + "OSDImages";
        File file = new File(folderLocation);
        int postFixFolder = 1;
        while (file.exists() && postFixFolder < 50) {
            file = new File(folderLocation + "-" + postFixFolder++);
        }
        return file;
    }

    /**
     * @description the method used to get the list of share repository
     * <code>getRepositoriesList</code>
     */
    public List<Map> getRepositoriesList(Criteria criteria) throws APIException {
        List<Map> repositoryList = new ArrayList<>();
        try {
            // Skip repositories whose status is -1
            Criteria activeRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            // A caller's criteria is narrowed, never replaced, so repositories with STATUS -1 are
            // always left out.
            criteria = criteria == null ? activeRepoCriteria : criteria.and(activeRepoCriteria);

            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryCredentialDO(criteria);
            Iterator<Row> repositoryItr = repositoryDO.getRows("ShareRepository");
            while (repositoryItr.hasNext()) {
                Row repositoryRow = repositoryItr.next();
                // Each repository is assumed to have a branch office relation and office row; a
                // missing one causes a NullPointerException, reported as GENERIC0005.
                Row repositoryRORow = repositoryDO.getRow("ShareRepoToBranchOfficeRel", new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), repositoryRow.get("SHARE_REPOSITORY_ID"), QueryConstants.EQUAL));
                Row remoteOfficeRow = repositoryDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), repositoryRORow.get("BRANCH_OFFICE_ID"), QueryConstants.EQUAL));
                // A repository without a credential row yields a null row here, and its map then
                // holds no credential keys.
                Row credentialRow = repositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), repositoryRow.get("SHARE_CREDENTIAL_ID"), QueryConstants.EQUAL));
                repositoryList.add(getRepositoryDetails(repositoryRow, credentialRow, remoteOfficeRow));
            }
            return repositoryList;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting repositories...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * @description the method used to get the share repository details
     * <code>getRepositoryDetails</code>
     */
    public Map getRepositoryDetails(Row repositoryRow, Row credentialRow, Row remoteOfficeRow) throws APIException {
        if (repositoryRow != null) {
            Map repoDetailsMap = new HashMap();
            Long repositoryID = Long.parseLong(repositoryRow.get("SHARE_REPOSITORY_ID").toString());
            Long remoteOfficeID = Long.parseLong(remoteOfficeRow.get("BRANCH_OFFICE_ID").toString());
            repoDetailsMap.put("repositoryID", repositoryID);
            repoDetailsMap.put("repositoryName", repositoryRow.get("SHARE_REPOSITORY_NAME"));
            repoDetailsMap.put("repositoryPath", repositoryRow.get("STORAGE_LOCATION"));

            repoDetailsMap.put("ipAddress", repositoryRow.get("IP_ADDRESS"));
            repoDetailsMap.put("lastScannedTime", repositoryRow.get("LAST_SCANNED_TIME"));
            repoDetailsMap.put("fqdn", repositoryRow.get("FQDN"));
            repoDetailsMap.put("isRepositoryAvailable", repositoryRow.get("IS_SHARE_AVAILABLE"));
            repoDetailsMap.put("repositoryType", repositoryRow.get("STORAGE_TYPE"));
            Long repoFreeSize = Long.parseLong(repositoryRow.get("REPOSITORY_FREE_SIZE").toString());
            // A negative stored free size is shown as "--" rather than converted.
            String repoFreeSizeStr = repoFreeSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(repoFreeSize) : "--";
            repoDetailsMap.put("repositoryFreeSpace", repoFreeSizeStr);

            repoDetailsMap.put("remoteOfficeID", remoteOfficeID);
            repoDetailsMap.put("remoteOfficeName", remoteOfficeRow.get("BRANCH_OFFICE_NAME"));
            if (credentialRow != null) {
                repoDetailsMap.put("credentialID", credentialRow.get("CREDENTIAL_ID"));
                repoDetailsMap.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
                repoDetailsMap.put("credentialUserName", credentialRow.get("CRD_USERNAME"));
                repoDetailsMap.put("credentialType", credentialRow.get("CREDENTIAL_TYPE"));
            }
            // Images are counted only for storage type 0, the type getImageRepositories asks for;
            // every other type reports 0.
            repoDetailsMap.put("imageCount", Integer.parseInt(repoDetailsMap.get("repositoryType").toString()) == 0 ? new ImagingService().getImagesInRepository(repositoryID, remoteOfficeID).intValue() : 0);
            return repoDetailsMap;
        } else {
            throw new APIException("OSDREPO0002");
        }

    }

    public Map getRepositoryDetails(Long repositoryID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryCredentialDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            // getRow returns the first row of each table, which fits because the criteria match at
            // most one repository.
            return getRepositoryDetails(repositoryDO.getRow("ShareRepository"), repositoryDO.getRow("Credential"), repositoryDO.getRow("BranchOfficeDetails"));
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Repository details...", e);
            throw new WebApplicationException();
        }
    }

    public List<Map> getDriverRepositories(Long remoteOfficeID, Long excludeRepositoryID, Integer repositoryType) {
        try {
            // With single driver repository mode on, or no type given, all driver repository types
            // are listed and the requested type is ignored.
            if (OSDUtil.getInstance().isSingleDriverRepositoryEnabled() || repositoryType == null) {
                return getRepositoriesList(RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, remoteOfficeID, excludeRepositoryID);
            } else {
                // A requested type outside DRIVER_REPOSITORY_TYPES is rejected, so this call
                // cannot list image repositories.
                if (!Arrays.stream(RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES).anyMatch(type -> type == repositoryType)) {
                    throw new APIException("OSDREPO0002");
                }
                return getRepositoriesList(new int[]{repositoryType}, remoteOfficeID, excludeRepositoryID);
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    public List<Map> getImageRepositories(Long remoteOfficeID) {
        try {
            return getRepositoriesList(new int[]{0}, remoteOfficeID, null);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    public List<Map> getRepositoriesList(int[] repositoryType, Long remoteOfficeID, Long excludeRepositoryID) throws APIException {
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repositoryType, QueryConstants.IN);
        if (remoteOfficeID != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
        }
        // An exclude ID of -1 is treated like null and excludes nothing.
        if (excludeRepositoryID != null && !excludeRepositoryID.equals(-1L)) {
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), excludeRepositoryID, QueryConstants.NOT_EQUAL));
        }
        return getRepositoriesList(criteria);
    }

    public Map validateRepository(Long repositoryID, Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            // Without a resource the check runs from the server for the local office, or is handed
            // to the remote office; with a resource the agent's cached answer is read instead.
            if (resourceID == null) {
                Map repositoryMap = new HashMap();
                Long remoteOfficeID = Long.parseLong(repositoryDO.getFirstValue("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
                repositoryMap.put("repositoryPath", repositoryDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString());
                repositoryMap.put("ipAddress", repositoryDO.getFirstValue("ShareRepository", "IP_ADDRESS").toString());
                repositoryMap.put("fqdn", repositoryDO.getFirstValue("ShareRepository", "FQDN").toString());
                repositoryMap.put("credentialID", repositoryDO.getFirstValue("ShareRepository", "SHARE_CREDENTIAL_ID"));
                repositoryMap.put("remoteOfficeID", remoteOfficeID);
                // Only the local office share is checked directly and its row updated; a remote
                // office gets a new RORepositoryVersion and an on-demand request, and the result
                // arrives later.
                if (remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                    Map responseMap = validateSharePath(repositoryMap, false);
                    repositoryMap.put("isRepositoryReachable", responseMap.get("isRepositoryReachable"));
                    repositoryMap.put("repositoryFreeSpace", responseMap.get("repositoryFreeSpace"));
                    Boolean isShareAccessible = Boolean.valueOf(responseMap.get("isRepositoryReachable").toString());
                    if (!isShareAccessible) {
                        repositoryMap.put("isCredentialError", responseMap.get("isCredentialError"));
                        repositoryMap.put("isNetworkError", responseMap.get("isNetworkError"));
                        repositoryMap.put("repositoryErrorCode", responseMap.get("repositoryErrorCode"));
                        repositoryMap.put("repositoryRemarks", responseMap.get("repositoryRemarks"));
                        repositoryMap.put("repositoryReadKBurl", responseMap.get("repositoryReadKBurl"));
                    }
                    if (!repositoryDO.isEmpty()) {
                        Row repositoryRow = repositoryDO.getRow("ShareRepository");
                        // Free size and last access are stored only when the share was reached; a
                        // failed check marks it unavailable but keeps the previous free size.
                        if (isShareAccessible) {
                            repositoryRow.set("REPOSITORY_FREE_SIZE", responseMap.get("repositoryFreeSpace"));
                            repositoryRow.set("IS_SHARE_AVAILABLE", responseMap.get("isRepositoryReachable").toString());
                            repositoryRow.set("LAST_ACCESS", responseMap.get("lastShareAccess").toString());
                        } else {
                            repositoryRow.set("IS_SHARE_AVAILABLE", false);
                        }
                        repositoryRow.set("LAST_UPDATE_TIME", System.currentTimeMillis());
                        repositoryDO.updateRow(repositoryRow);
                        SyMUtil.getPersistence().update(repositoryDO);
                    }
                    return repositoryMap;
                } else {
                    // Setting RORepositoryVersion to the current time changes the remote office
                    // configuration, which the on-demand request then asks the office to pick up.
                    OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeID, "RORepositoryVersion", String.valueOf(System.currentTimeMillis()));
                    OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeID);
                    repositoryMap.put("isImageRepositoryScanInitiated", true);
                    return repositoryMap;
                }
            } else {
                Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
                DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(resourceCriteria);
                // The resource must exist before its cached validation answer is read; otherwise
                // OSDRESOURCE0001 is raised.
                if (resourceDO != null && !resourceDO.isEmpty()) {
                    return getRepositoryValidationStatus(repositoryID, resourceID);
                } else {
                    throw new APIException("OSDRESOURCE0001");
                }
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating Repository...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * It will let the client to identify the share validation response received or not
     * @param repositoryID
     * @param resourceID
     * @return "isRepositoryValidationResponseReceived" -> it will return true when response received
     * @return "isRepositoryReachable" -> it will return true when share accessible
     * @return "repositoryFreeSpace" -> it will return the free space in share
     * @return "isCredentialError" -> it will return true when the error code is a credential error
     * @return "isNetworkError" -> it will return true when the error code is a network error
     * @return "repositoryErrorCode" -> it will return the error code
     * @return "repositoryRemarks" -> it will return the error message
     * @return "repositoryReadKBurl" -> it will return the KB URL for given error code
     */

    private Map getRepositoryValidationStatus(Long repositoryID, Long resourceID) throws APIException {
        try {
            Map responseMap = new HashMap();
            Boolean isRepositoryValidationResponseReceived = false;
            String cacheName = "SHARE_VALIDATE_RESPONSE_" + resourceID;
            // The response cache is keyed per resource, not per repository, so a pending answer is
            // consumed by whichever repository is polled next for that resource. It is removed on
            // read, so each agent reply is reported to exactly one poll; a later poll returns only
            // isRepositoryValidationResponseReceived=false.
            Object shareValidationResponse = ApiFactoryProvider.getCacheAccessAPI().getCache(cacheName, 2);
            if (shareValidationResponse != null) {
                ApiFactoryProvider.getCacheAccessAPI().removeCache(cacheName, 2);
                isRepositoryValidationResponseReceived = true;
                JSONObject shareRepositoryDetails = new JSONObject(shareValidationResponse.toString());
                // A STATUS of 0 means unreachable; any other value counts as reachable, so only a
                // reachable reply carries a free size and only an unreachable one carries error
                // fields.
                Boolean isShareReachable = Integer.parseInt(shareRepositoryDetails.get("STATUS").toString()) != 0;
                if (isShareReachable) {
                    Long repoFreeSpace = Long.parseLong(shareRepositoryDetails.get("REPOSITORY_FREE_SIZE").toString());
                    // The free size reported by the agent is passed through
                    // getImageInProgressSizes with the repository ID before being returned, so the
                    // value differs from the raw REPOSITORY_FREE_SIZE in the reply.
                    responseMap.put("repositoryFreeSpace", OSDShareRepository.getInstance().getImageInProgressSizes(repoFreeSpace, repositoryID));
                    OSDMETrackUtil.getInstance().invokeShareRepositoryMeTrackCount("IMAGE_CREATOR_SHARE_SUCCESS");
                } else {
                    int errorCode = Integer.parseInt(shareRepositoryDetails.get("SYSTEM_ERROR_CODE").toString());
                    // The error code is boxed to Integer, so the match against these lists relies
                    // on them holding Integer values; a code can be neither, one or both kinds of
                    // error.
                    Boolean isCredentialError = Arrays.asList(OSDAgentConstants.CREDENTIAL_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                    Boolean isNetworkError = Arrays.asList(OSDAgentConstants.NETWORK_ERROR_CODES).contains(errorCode) ? Boolean.TRUE : Boolean.FALSE;
                    responseMap.put("isCredentialError", isCredentialError);
                    responseMap.put("isNetworkError", isNetworkError);
                    responseMap.put("repositoryErrorCode", errorCode);
                    responseMap.put("repositoryRemarks", shareRepositoryDetails.get("OSD_STATUS_MSG").toString());
                    String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(errorCode, "REPOSITORY");
                    responseMap.put("repositoryReadKBurl", readKBURL);
                    OSDMETrackUtil.getInstance().invokeShareRepositoryAddFailure(errorCode, "IMAGE_CREATOR_SHARE_ERROR");
                }
                responseMap.put("isRepositoryReachable", isShareReachable);

            }
            responseMap.put("isRepositoryValidationResponseReceived", isRepositoryValidationResponseReceived);
            return responseMap;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting repository validation response...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    public Map sendRepositoryValidationRequest(Long repositoryID,Long resourceID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), Integer.valueOf(-1), QueryConstants.NOT_EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), repositoryID, QueryConstants.EQUAL));
            DataObject repositoryDO = RepositoryUtil.getInstance().getShareRepositoryDO(criteria);
            // The repository must exist and not have STATUS -1 before the request is sent to the
            // resource.
            if (repositoryDO.isEmpty()) {
                throw new APIException("OSDREPO0002");
            }
            // Triggering Repository Validation Request
           resourceService.validateAndSendRepositoryRequest(resourceID,repositoryID);
           Map responseMap = new HashMap();
	   responseMap.put("isRepositoryValidationRequestSent", true);
	   return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }
}
