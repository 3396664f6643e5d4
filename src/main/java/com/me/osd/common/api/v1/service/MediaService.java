package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaService {
    
    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    
    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();
    DriverService driverService = new DriverService();
    OSDCommonService commonService = new OSDCommonService();

    public Map mediaCreatedStatus(String mediaType) {
        Map mediaMap = new HashMap();
        Boolean isMediaCreationTried = Boolean.FALSE;
        try {
            Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(criteria);
            if (mediaDO != null && (!mediaDO.isEmpty())) {
                isMediaCreationTried = Boolean.TRUE;
                Row mediaRow = mediaDO.getRow("PEMediaDetails", MediaUtil.getInstance().getMediaCreatedCriteria());
                Boolean isMediaCreationSuccess = (mediaRow != null);
                mediaRow = mediaDO.getRow("PEMediaDetails", MediaUtil.getInstance().getMediaInProgressCriteria());
                Boolean isMediaCreationInProgress = (mediaRow != null);
                mediaRow = mediaDO.getRow("PEMediaDetails", MediaUtil.getInstance().getMediaFailedCriteria());
                Boolean isMediaCreationFailed = (mediaRow != null);
                // A stored status of 15 forces in-progress to true, even when no in-progress row
                // exists. A non-numeric parameter throws here and ends up in the catch.
                if(Integer.parseInt(OSDUtil.getInstance().getOSDParameter("MEDIA_CURRENT_STATUS")) == 15){
                    isMediaCreationInProgress = Boolean.TRUE;
                }
                mediaMap.put("isMediaCreatedSuccessfully", isMediaCreationSuccess);
                mediaMap.put("isMediaCreationInProgress", isMediaCreationInProgress);
                mediaMap.put("isMediaCreationFailed", isMediaCreationFailed);
                mediaMap.put("mediaStatus", OSDUtil.getInstance().getOSDParameter("MEDIA_CURRENT_STATUS"));
                mediaMap.put("isBSODDriverEnabled", Boolean.parseBoolean(OSDUtil.getInstance().getOSDCustomerParameter("ENABLE_BSOD_DRIVERS")));
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while fetching Media creation status",e);
        }
        // These two keys are always present, even when the lookup fails. The per-status keys exist
        // only when media rows were found.
        mediaMap.put("isMediaCreationTried", isMediaCreationTried);
        mediaMap.put("isDSMediaCreationEnabled", OSDUtil.getInstance().isDSMediaCreationEnabled());
        return mediaMap;
    }

    public Map sendWinPeToolListRequest(Long remoteOfficeId) {
        try {
            if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                throw new APIException("OSDMEDIA0017");
            }
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
            String roWinPEToolCacheName = remoteOfficeId + "_" + "RO_WINPE_TOOL_CACHE";
            // The cached tool list is cleared before the request, so getWinPeTools reports no data
            // until the remote office answers. The cache is cleared even when the reachability
            // check that follows fails.
            ApiFactoryProvider.getCacheAccessAPI().removeCache(roWinPEToolCacheName, 2);
            if (!DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)) {
                throw new APIException("OSDCOMMON0030");
            }
            OSDRemoteOfficeUtil.getInstance().sendWinPeToolRequestToRO(remoteOfficeId);
            Map responseMap = new HashMap();
            responseMap.put("isWinPeToolRequestSent", Boolean.TRUE);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.INFO, "Exception in sending WinPe Tool Request : ", e);
            throw new WebApplicationException();
        }
    }

    public List<Map> getWinPeToolList(String fields, Long remoteOfficeId) {
        try {
            return getWinPeTools(-1, fields,remoteOfficeId);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception ex) {
            mediaLogger.log(Level.INFO, "Exception in getWinPEToolList() : ", ex);
            throw new WebApplicationException();
        }
    }
    
    public List<Map> getWinPeTools(int version, String fields, Long remoteOfficeId) throws APIException, WebApplicationException
    {
        List winPeVersionDetailsList = new ArrayList();
        try {
            String winPeTools = null;
            // A remote office reads its tool list from the cache that sendWinPeToolListRequest
            // refreshes. The local office queries the tools directly. A null office id reaches
            // neither branch and fails with GENERIC0001.
            if(remoteOfficeId != null && !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)){
                if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                    throw new APIException("OSDMEDIA0017");
                }
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
                String roWinPEToolCacheName = remoteOfficeId+"_"+"RO_WINPE_TOOL_CACHE";
                winPeTools = (String) ApiFactoryProvider.getCacheAccessAPI().getCache(roWinPEToolCacheName, 2);
            }else if(remoteOfficeId != null && remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)){
                winPeTools = OSDWinAccessProvider.getInstance().getPETools();
            }
            if(winPeTools == null){
                throw new APIException("GENERIC0001");
            }

            JSONArray peToolsDetailsArray = new JSONObject(winPeTools).getJSONArray("PEtoolDetail");
            List<String> fieldsList = null;
            if (fields != null) {
                fieldsList = Arrays.asList(fields.split(","));
            }
            for (int jsonArrayIndex = 0; jsonArrayIndex < peToolsDetailsArray.length(); jsonArrayIndex++) {
                JSONObject peToolJSONObject = (JSONObject) peToolsDetailsArray.get(jsonArrayIndex);
                int currentVersion = Integer.parseInt(peToolJSONObject.get("PE_VERSION").toString());
                JSONObject featuresInstalledJSONObject = peToolJSONObject.getJSONObject("FEATURES_INSTALLED");
                // A specific version returns as soon as the first entry matches, giving a list of
                // at most one element. A version of -1 collects every entry. With no match, the
                // result is an empty list.
                if (version != -1 && version == currentVersion) {
                    Map winPeToolsMap = new HashMap();
                    addWinPEDetails(winPeToolsMap, featuresInstalledJSONObject, peToolJSONObject, currentVersion, fieldsList);
                    winPeVersionDetailsList.add(winPeToolsMap);
                    return winPeVersionDetailsList;
                } else if (version == -1) {
                    Map versionMap = new HashMap();
                    addWinPEDetails(versionMap, featuresInstalledJSONObject, peToolJSONObject, currentVersion, fieldsList);
                    winPeVersionDetailsList.add(versionMap);
                }
            }
        } 
        
        catch (SyMException symEx) 
        {
            // Error code 3 gives an empty list instead of an error, which callers read as "nothing
            // installed".
            if (symEx.getErrorCode() == 3) 
            {
             return winPeVersionDetailsList;
            }
            throw new APIException("GENERIC0005", symEx.getMessage(), new String[0]);
        } 
        catch(APIException ex) {
            throw ex;
        }
        catch (Exception ex) 
        {
            mediaLogger.log(Level.INFO, "Exception in getWinPETools() : ", ex);
            throw new WebApplicationException();
        }
        return winPeVersionDetailsList;
    }

    private void addWinPEDetails(Map winPeToolsMap, JSONObject featuresInstalledJSONObject, JSONObject peToolJSONObject, int currentVersion, List<String> fieldsList)
            throws JSONException {
        winPeToolsMap.put("peVersion", currentVersion);
        String installedADKVersion = peToolJSONObject.get("INSTALLED_ADK_VERSION").toString();
        String installedWinPEADKVersion = peToolJSONObject.get("INSTALLED_ADK_WIN_PE_VERSION").toString();
        int adkVersionStatus = OSDUtil.getInstance().versionCompare(installedADKVersion, "10.1.22621.1");
        int adkWinPEVersionStatus = OSDUtil.getInstance().versionCompare(installedWinPEADKVersion, "10.1.22621.1");

        // With a null fields list, the entry holds only peVersion, which is all that
        // getInstalledWinPeList needs.
        if (fieldsList == null) {
            return;
        }
        if (fieldsList.contains("isDeploymentToolsAvailable")) {
            winPeToolsMap.put("isDeploymentToolsAvailable", featuresInstalledJSONObject.get("DEPLOYMENT_TOOLS"));
        }
        if (fieldsList.contains("isUsmtAvailable")) {
            winPeToolsMap.put("isUsmtAvailable", featuresInstalledJSONObject.get("USMT"));
        }
        if (fieldsList.contains("isWindowsPe")) {
            winPeToolsMap.put("isWindowsPe", featuresInstalledJSONObject.get("WINDOWS_PE"));
        }
        if (fieldsList.contains("isPeUsable")) {
            winPeToolsMap.put("isPeUsable", peToolJSONObject.get("IS_PE_USABLE"));
        }
        if (fieldsList.contains("peToolPath")) {
            winPeToolsMap.put("peToolPath", peToolJSONObject.get("PE_TOOL_PATH"));
        }
        // An upgrade is flagged when deployment tools and USMT are both 1 with an older ADK, or
        // when WinPE is 1 with an older WinPE add-on. versionCompare returning -1 means the
        // installed version is below 10.1.22621.1. Missing fields count as false, so the result
        // depends on which fields the caller asked for.
        winPeToolsMap.put("isPEToolUpgradeAvailable", (winPeToolsMap.containsKey("isDeploymentToolsAvailable")
                && Integer.parseInt(winPeToolsMap.get("isDeploymentToolsAvailable").toString()) == 1
                && winPeToolsMap.containsKey("isUsmtAvailable") && Integer.parseInt(winPeToolsMap.get("isUsmtAvailable").toString()) == 1 && adkVersionStatus == -1) || 
                (winPeToolsMap.containsKey("isWindowsPe") && Integer.parseInt(winPeToolsMap.get("isWindowsPe").toString()) == 1 && adkWinPEVersionStatus == -1));
    }
    
    public Map getWinPeDetails(int winPeVersion, Long remoteOfficeId)
    {
        try{
            Map response = new HashMap();
            response.put("isPEToolInstalled", false);
            List<Map> winPETools = getWinPeTools(winPeVersion,"isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", remoteOfficeId);
            // The response starts as false and is replaced by the tool map only when the version
            // is found.
            if (!winPETools.isEmpty())
            {
                 response = winPETools.get(0);
                 response.put("isPEToolInstalled", true);
            }
            return response;
        }
        catch(APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.INFO, "Exception in getWinPeDetails() : ", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Returns the known versions that are not yet installed, keeping the order of WIN_PE_VERSIONS.
     * Matching is by string, so the constants must use the same format as the numeric PE_VERSION
     * strings.
     */
    public List getWinPeVersions(Long remoteOfficeId)
    {
        int versionsSize = MediaServiceConstants.WIN_PE_VERSIONS.length;
        List responseList = new ArrayList(versionsSize);
        try{
            List<String> installedWinPeVersions = getInstalledWinPeList(getWinPeTools(-1, null, remoteOfficeId));
            for(int i=0; i<versionsSize; i++){
                Map winPeVersion = new HashMap();
                winPeVersion.put("winPeVersion", MediaServiceConstants.WIN_PE_VERSIONS[i]);
                if(!installedWinPeVersions.contains(MediaServiceConstants.WIN_PE_VERSIONS[i])){
                    responseList.add(winPeVersion);
                }
            }
            return responseList;
        }
        catch(APIException e)
        {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch(Exception ex)
        {
            mediaLogger.log(Level.INFO, "Exception in getWinPeVersions() : ", ex);
            throw new WebApplicationException();
        }
    }
    
    private List<String> getInstalledWinPeList(List winPeTools){
        List<String> installedList = new ArrayList<>();
        for(int i=0; i<winPeTools.size(); i++){
            installedList.add(((Map)winPeTools.get(i)).get("peVersion").toString());
        }
        return installedList;
    }
    
    
    public Map getWinPeDownloadDefaultSettings(Long remoteOfficeId)
     {
       Map responseMap = new HashMap();
       responseMap.put("isDeleteDownload", true);
       try {
            // A null office id throws a NullPointerException here, and the generic catch below
            // reports it.
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
                // Remote paths are not resolved on the server, so placeholders are returned.
                responseMap.put("downloadPath", "--");
                responseMap.put("installPath", "--");
            } else {
                List<Map> winPEDetails = getWinPeTools(-1, "peToolPath", remoteOfficeId);
                responseMap.put("isADKInstalled", false);
                responseMap.put("downloadPath", ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(OSDUtil.getInstance().getServerInstallationPath()+ File.separator+"osDeployer"+ File.separator +"osdPETool"+File.separator));
                String installPath;
                if(winPEDetails.isEmpty())
                {
                    installPath = OSDWinAccessProvider.getInstance().getPEInstallPath();
                }
                else
                {
                    installPath = winPEDetails.get(0).get("peToolPath").toString();
                    responseMap.put("isADKInstalled",true);
                }
                responseMap.put("installPath", installPath);
            }
            return responseMap;
        } catch (Exception e) {
            mediaLogger.log(Level.INFO, "Exception in getWinPeDownloadDefaultSettings() : ", e);
            throw new WebApplicationException();
        }
    }
    
    public Map startWinPeDownload(Map winPeDownloadMap, User user, Long remoteOfficeId){
        Map responseMap = new HashMap();
        try {
            if(winPeDownloadMap == null || winPeDownloadMap.isEmpty()){
                throw APIException.noDataAvailable();
            }
            String missingParam;
            // Reports only the first missing key, in this order: winPeVersion, downloadPath,
            // installPath, isDeleteDownload.
            missingParam = !winPeDownloadMap.containsKey("winPeVersion")?"winPeVersion":
                    !winPeDownloadMap.containsKey("downloadPath")?"downloadPath":
                            !winPeDownloadMap.containsKey("installPath")?"installPath":
                                    !winPeDownloadMap.containsKey("isDeleteDownload")?"isDeleteDownload":null;
            long peToolID = -1L;
            if (winPeDownloadMap.containsKey("isRetry")) {
                if(!winPeDownloadMap.containsKey("peToolID")){
                    missingParam = "peToolID";
                } else{
                    peToolID = Long.parseLong(winPeDownloadMap.get("peToolID").toString());
                }
            }
            // A retry with a peToolID skips the missing-parameter check, because
            // populateDownloadDetails later fills those values from the stored installation row.
            if (peToolID == -1 && missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            
            // A null office id is treated as the local office.
            if(remoteOfficeId == null || remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)){
                Boolean isRetry = winPeDownloadMap.containsKey("isRetry")? Boolean.valueOf(winPeDownloadMap.get("isRetry").toString()):false;
                if(isRetry && peToolID != -1){
                    populateDownloadDetails(winPeDownloadMap, peToolID);
                }
                responseMap = winPeDownload(winPeDownloadMap, peToolID, remoteOfficeId);
            }else{
                if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                    throw new APIException("OSDMEDIA0017");
                }
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
                if (!DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)) {
                    throw new APIException("OSDCOMMON0030");
                }
                responseMap = startROToolInstallRequest(winPeDownloadMap, remoteOfficeId);
            }
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.SEVERE,"Exception in start winpe tool download : ",e);
            throw new WebApplicationException();
        }
    }
    
    private void populateDownloadDetails(Map winPeDownloadMap, long peToolID) throws DataAccessException {
        // Operator 0 is an equality match on PE_TOOL_ID. If no row matches, getRow may return null
        // and the next line would then fail.
        Criteria toolStatusCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails","PE_TOOL_ID"),Long.valueOf(peToolID),0);
        DataObject toolInstallationDO = MediaUtil.getInstance().getPeToolInstallationDO(toolStatusCriteria);
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        winPeDownloadMap.put("installPath", toolDownloadRow.get("PE_TOOL_INSTALLATION_PATH"));
        winPeDownloadMap.put("isDeleteDownload", toolDownloadRow.get("PE_TOOL_DELETE"));
        // The stored download path ends in a per-version folder, "OSD WinPE Tool <version>" plus a
        // separator. Stripping it gives back the parent path the user chose. For example,
        // "D:\x\OSD WinPE Tool 10\" becomes "D:\x\".
        winPeDownloadMap.put("downloadPath", toolDownloadRow.get("PE_TOOL_DOWNLOAD_PATH").toString().replace("OSD WinPE Tool "+toolDownloadRow.get("PE_TOOL_VERSION").toString()+File.separator, ""));
        winPeDownloadMap.put("winPeVersion", toolDownloadRow.get("PE_TOOL_VERSION"));
    }
    
    public Map startROToolInstallRequest(Map winPeDownloadMap, Long remoteOfficeId) throws APIException{
        Map responseMap = new HashMap();
        try {
            int winPeVersion = Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString());
            OSDRemoteOfficeUtil.getInstance().sendADKInstallRequestToRO(winPeVersion, remoteOfficeId, false);
            responseMap.put("isWinPeDownloadInitiated", true);
            return responseMap;
        } catch (Exception e) {
            // Any failure in the request, including a missing or non-numeric winPeVersion, is
            // reported as OSDMEDIA0007.
            throw new APIException("OSDMEDIA0007");
        }
    }
    
    private void validateWinPeDownloadDetails(int winPeVersion, String installPath, String downloadPath, Long remoteOfficeID) throws APIException {
        try {
            Boolean isDefaultDownloadPath;
            Boolean isDefaultInstallPath;
            Boolean isDownloadPathValid;
            Boolean isInstallPathValid;
            // The defaults are resolved for the same office, so a matching path can be recognised
            // case-insensitively.
            Map defaultPathMap = getWinPeDownloadDefaultSettings(remoteOfficeID);
            String defaultInstallPath = defaultPathMap.get("installPath").toString();
            String defaultDownloadPath = defaultPathMap.get("downloadPath").toString();
            isDefaultDownloadPath = downloadPath.equalsIgnoreCase(defaultDownloadPath);
            isDefaultInstallPath = installPath.equalsIgnoreCase(defaultInstallPath);
            File downloadLocation = new File(downloadPath);
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // With a specific version, getWinPeTools returns at most one entry, so index 0 is that
            // version.
            List<Map> winPeVersionDetails = getWinPeTools(winPeVersion,"isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", remoteOfficeID);
            if(!winPeVersionDetails.isEmpty())
            {
                Map winPEDetails = winPeVersionDetails.get(0);
                // Refuses the download only when the requested version is already fully usable:
                // all four flags are 1 and no upgrade is flagged. A partial or outdated install
                // still gets through.
                if(!winPeVersionDetails.isEmpty()
                        &&  Integer.parseInt(winPEDetails.get("peVersion").toString()) ==  winPeVersion &&
                        (Integer.parseInt(winPEDetails.get("isWindowsPe").toString()) == 1 && 
                        Integer.parseInt(winPEDetails.get("isDeploymentToolsAvailable").toString()) == 1 &&
                        Integer.parseInt(winPEDetails.get("isPeUsable").toString()) == 1 &&
                        Integer.parseInt(winPEDetails.get("isUsmtAvailable").toString()) == 1 && !Boolean.valueOf(winPEDetails.get("isPEToolUpgradeAvailable").toString())))
                {
                    throw new APIException("OSDMEDIA0001");
                }
            }
            OSDUtil.getInstance().whiteListPath(downloadLocation, downloadPath);
            if(!fileAccessAPI.isFileExists(downloadPath)){
                fileAccessAPI.createDirectory(downloadPath);
            }
            // This runs again after the create attempt, so a path that could not be created, or
            // that names a plain file, is rejected.
            if(!fileAccessAPI.isFileExists(downloadPath) || fileAccessAPI.isFile(downloadPath)){
                throw new APIException("OSDMEDIA0003");
            }
            // The download path needs at least 5936865536 bytes free, the same minimum the install
            // path must meet on its own.
            if (downloadLocation.getFreeSpace() < 5936865536L) {
                throw new APIException("OSDMEDIA0002");
            }
            isDownloadPathValid = Boolean.TRUE;
            
            File installLocation = new File(installPath);
            // The default install path comes from the tool's own settings, so only a user-supplied
            // install path goes through the allow-list check.
            if (!isDefaultInstallPath) {
                OSDUtil.getInstance().whiteListPath(installLocation, installPath);
            }
            if(!fileAccessAPI.isFileExists(installPath)){
                fileAccessAPI.createDirectory(installPath);
            }
            // A default install path skips the is-a-file and free-space checks. When it shares a
            // drive with the download path, only the combined same-drive check below covers its
            // space.
            if (isDefaultInstallPath) {
                isInstallPathValid = Boolean.TRUE;
            } else if (fileAccessAPI.isFile(installPath)) {
                throw new APIException("OSDMEDIA0004");
            } else {
                if (installLocation.getFreeSpace() < 5936865536L) {
                    throw new APIException("OSDMEDIA0002");
                }
                isInstallPathValid = Boolean.TRUE;
            }
            // Download and install on the same drive need room for both
            if (isDownloadPathValid && isInstallPathValid && (FilenameUtils.getPrefix(downloadPath).equals(FilenameUtils.getPrefix(installPath)))) {
                // Same-drive check: both paths share a prefix, so the free space must cover both
                // the download and the install. 11873731072 bytes is exactly twice the 5936865536
                // bytes required for each path alone.
                if (downloadLocation.getFreeSpace() < 11873731072L) {
                    throw new APIException("OSDMEDIA0005");
                }
            }
        } 
        catch(APIException e)
        {
            throw e;
        }
        catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in validating validateWinPeDownloadDetails...", e);
            throw new APIException("OSDMEDIA0007");
        }
    }
}
