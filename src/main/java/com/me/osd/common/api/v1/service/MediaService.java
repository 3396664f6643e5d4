/*
 * Serves the JAX-RS operations on Windows PE bootable media and on the deployment kit tools the
 * media are built from: checking and installing the kit, creating, modifying, copying, publishing,
 * downloading and deleting media, and reporting progress. Public methods validate request maps and
 * turn APIException into WebApplicationException with an error response. Long work is handed to
 * background threads (startToolDownload, initiateMediaCreation, initiateMediaModification,
 * createUSBMediaZipUsingThread), which record progress in PEToolInstallationDetails and
 * PEMediaDetails rows. The OSD parameter MEDIA_CURRENT_STATUS is the shared gate: a media job sets
 * it nonzero and resets it to 0 when done, and other jobs refuse to start while
 * isMediaCreationInProgress reports a nonzero value. The cache entry STOPPED_PE_TOOL_ID lets
 * stopWinPeDownload tell the kit worker that a failed setup run was a stop.
 */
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
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

/**
 * Service for bootable media: starting and stopping the Windows PE tool download,
 * reading media details and the PE tool status of a media entry.
 */
public class MediaService {
    
    /**
     * Logger used by the service methods and by the threads they start.
     */
    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    
    /**
     * Used to check that a remote office id, or a list of ids, exists before any remote office
     * action.
     */
    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();
    /**
     * Driver helper: vendor driver downloads, the driver cache for the media details screen,
     * vendor id validation and vendor driver status.
     */
    DriverService driverService = new DriverService();
    /**
     * Trims request values, reports the PXE service state, and stops and restarts the PXE service
     * around modification of a published PXE media.
     */
    OSDCommonService commonService = new OSDCommonService();

    /**
     * Reports whether any media of the given type has been tried and in which state.
     * isMediaCreationTried turns true as soon as a matching row exists, before the status reads. A
     * later failure in the try, for example MEDIA_CURRENT_STATUS not parseable, therefore leaves
     * it true while the state keys are absent. The two outer keys are written in every case.
     */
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
                // A MEDIA_CURRENT_STATUS of 15 forces the in-progress flag on even when no row
                // matches the in-progress criteria.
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
        mediaMap.put("isMediaCreationTried", isMediaCreationTried);
        mediaMap.put("isDSMediaCreationEnabled", OSDUtil.getInstance().isDSMediaCreationEnabled());
        return mediaMap;
    }

    /**
     * Asks a remote office to report its installed deployment kit tools. Refused with OSDMEDIA0017
     * when DS media creation is off, and with OSDCOMMON0030 when the remote server cannot be
     * reached.
     */
    public Map sendWinPeToolListRequest(Long remoteOfficeId) {
        try {
            if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                throw new APIException("OSDMEDIA0017");
            }
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
            // This is the key that getWinPeTools reads. Removing it before the request means a
            // later read gets null, and so GENERIC0001, instead of the previous list until the
            // entry is put again.
            String roWinPEToolCacheName = remoteOfficeId + "_" + "RO_WINPE_TOOL_CACHE";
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

    /**
     * Returns every installed tool version with the requested fields; -1 is the all-versions
     * marker of getWinPeTools.
     */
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
    
    /**
     * Parses the PEtoolDetail array of the tool JSON into one map per version. Version -1 returns
     * all entries. Any other value returns a one-element list with the first entry whose
     * PE_VERSION matches, or an empty list. The JSON comes from the remote office cache for a
     * remote office id and from the native provider for the local office. A null remoteOfficeId
     * leaves it null and ends in GENERIC0001.
     */
    public List<Map> getWinPeTools(int version, String fields, Long remoteOfficeId) throws APIException, WebApplicationException
    {
        List winPeVersionDetailsList = new ArrayList();
        try {
            String winPeTools = null;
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
            // fields is a comma-separated list such as "isWindowsPe,peToolPath"; null means
            // addWinPEDetails writes only peVersion.
            if (fields != null) {
                fieldsList = Arrays.asList(fields.split(","));
            }
            for (int jsonArrayIndex = 0; jsonArrayIndex < peToolsDetailsArray.length(); jsonArrayIndex++) {
                JSONObject peToolJSONObject = (JSONObject) peToolsDetailsArray.get(jsonArrayIndex);
                int currentVersion = Integer.parseInt(peToolJSONObject.get("PE_VERSION").toString());
                JSONObject featuresInstalledJSONObject = peToolJSONObject.getJSONObject("FEATURES_INSTALLED");
                // Example: tools for versions 8 and 10. Requesting 10 returns [map of 10].
                // Requesting -1 returns both maps in array order.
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
            // Error code 3 from the native call is treated as no tools installed and returns the
            // list built so far, normally empty. Other codes become GENERIC0005 carrying the
            // message.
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
            // Any other failure, including malformed JSON, is logged and returned as a bare
            // WebApplicationException rather than an APIException.
            mediaLogger.log(Level.INFO, "Exception in getWinPETools() : ", ex);
            throw new WebApplicationException();
        }
        return winPeVersionDetailsList;
    }

    /**
     * Fills one result map. peVersion is always set; the other keys are set only when named in
     * fieldsList. isPEToolUpgradeAvailable is computed only from the keys that were added, so a
     * caller that omits a feature field cannot get an upgrade flag from it. The callers that read
     * the upgrade flag (validateWinPeDownloadDetails, startToolDownload, getWinPeDetails) pass all
     * five fields.
     */
    private void addWinPEDetails(Map winPeToolsMap, JSONObject featuresInstalledJSONObject, JSONObject peToolJSONObject, int currentVersion, List<String> fieldsList)
            throws JSONException {
        winPeToolsMap.put("peVersion", currentVersion);
        // Both version strings are read before the null-fields return. A missing
        // INSTALLED_ADK_VERSION or INSTALLED_ADK_WIN_PE_VERSION key therefore throws JSONException
        // even for a peVersion-only request.
        String installedADKVersion = peToolJSONObject.get("INSTALLED_ADK_VERSION").toString();
        String installedWinPEADKVersion = peToolJSONObject.get("INSTALLED_ADK_WIN_PE_VERSION").toString();
        int adkVersionStatus = OSDUtil.getInstance().versionCompare(installedADKVersion, "10.1.22621.1");
        int adkWinPEVersionStatus = OSDUtil.getInstance().versionCompare(installedWinPEADKVersion, "10.1.22621.1");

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
        // An upgrade is flagged in two cases. The first: deployment tools and USMT are both 1 and
        // versionCompare of the installed kit against 10.1.22621.1 returns -1. The second: Windows
        // PE is 1 and the same comparison on the Windows PE add-on returns -1. Example: all
        // features 1 and the kit comparison -1 gives true, even when the add-on comparison is 0.
        winPeToolsMap.put("isPEToolUpgradeAvailable", (winPeToolsMap.containsKey("isDeploymentToolsAvailable")
                && Integer.parseInt(winPeToolsMap.get("isDeploymentToolsAvailable").toString()) == 1
                && winPeToolsMap.containsKey("isUsmtAvailable") && Integer.parseInt(winPeToolsMap.get("isUsmtAvailable").toString()) == 1 && adkVersionStatus == -1) || 
                (winPeToolsMap.containsKey("isWindowsPe") && Integer.parseInt(winPeToolsMap.get("isWindowsPe").toString()) == 1 && adkWinPEVersionStatus == -1));
    }
    
    /**
     * Details of one tool version for the UI. With no match the response holds only
     * isPEToolInstalled false. With a match it is the tool map itself, with isPEToolInstalled true
     * added.
     */
    public Map getWinPeDetails(int winPeVersion, Long remoteOfficeId)
    {
        try{
            Map response = new HashMap();
            response.put("isPEToolInstalled", false);
            List<Map> winPETools = getWinPeTools(winPeVersion,"isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", remoteOfficeId);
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
     * Lists the versions in MediaServiceConstants.WIN_PE_VERSIONS that are not yet installed, each
     * as a map with a winPeVersion key, in the order of that constant.
     */
    public List getWinPeVersions(Long remoteOfficeId)
    {
        int versionsSize = MediaServiceConstants.WIN_PE_VERSIONS.length;
        List responseList = new ArrayList(versionsSize);
        try{
            // Null fields is enough here because only peVersion is read. getInstalledWinPeList
            // turns those values into strings for the contains check against the constant's
            // entries.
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
    
    /**
     * Collects the peVersion of each tool map as a string, e.g. 10 becomes "10", in the order of
     * the input list.
     */
    private List<String> getInstalledWinPeList(List winPeTools){
        List<String> installedList = new ArrayList<>();
        for(int i=0; i<winPeTools.size(); i++){
            installedList.add(((Map)winPeTools.get(i)).get("peVersion").toString());
        }
        return installedList;
    }
    
    
    /**
     * Default form values for a kit download. For a remote office, after the office is validated,
     * both paths are shown as "--". For the local office the download path is the canonical
     * osDeployer\osdPETool folder under the server install. The install path comes from an
     * installed tool (isADKInstalled true) or else from the native default install path.
     * isDeleteDownload always starts true.
     */
    public Map getWinPeDownloadDefaultSettings(Long remoteOfficeId)
     {
       Map responseMap = new HashMap();
       responseMap.put("isDeleteDownload", true);
       try {
            // remoteOfficeId must be non-null here, since equals is called on it directly.
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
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
                    // When several versions are installed, only the first one's path is used.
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
    
    /**
     * Entry point to begin a kit download. Requests for the local office, or with a null id, run
     * here through winPeDownload. Other offices get an install request sent to them after the DS
     * checks. APIExceptions become error responses.
     */
    public Map startWinPeDownload(Map winPeDownloadMap, User user, Long remoteOfficeId){
        Map responseMap = new HashMap();
        try {
            if(winPeDownloadMap == null || winPeDownloadMap.isEmpty()){
                throw APIException.noDataAvailable();
            }
            String missingParam;
            // Reports only the first missing key, checked in the order winPeVersion, downloadPath,
            // installPath, isDeleteDownload.
            missingParam = !winPeDownloadMap.containsKey("winPeVersion")?"winPeVersion":
                    !winPeDownloadMap.containsKey("downloadPath")?"downloadPath":
                            !winPeDownloadMap.containsKey("installPath")?"installPath":
                                    !winPeDownloadMap.containsKey("isDeleteDownload")?"isDeleteDownload":null;
            long peToolID = -1L;
            // A retry must name the tool row to resume. Example: {isRetry:true, peToolID:7} sets
            // peToolID to 7, so the missing-parameter check below is skipped and
            // populateDownloadDetails supplies the other four keys. {isRetry:true} alone reports
            // peToolID as missing.
            if (winPeDownloadMap.containsKey("isRetry")) {
                if(!winPeDownloadMap.containsKey("peToolID")){
                    missingParam = "peToolID";
                } else{
                    peToolID = Long.parseLong(winPeDownloadMap.get("peToolID").toString());
                }
            }
            // Once a peToolID is present, missing keys are tolerated, because they are expected to
            // come from the stored row.
            if (peToolID == -1 && missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            
            if(remoteOfficeId == null || remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)){
                Boolean isRetry = winPeDownloadMap.containsKey("isRetry")? Boolean.valueOf(winPeDownloadMap.get("isRetry").toString()):false;
                // Only a true isRetry reloads the stored values. A peToolID sent with isRetry
                // false passes the check above, but the request map is used as sent.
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
    
    /**
     * Overwrites the request's four download keys with the values stored on the given
     * PEToolInstallationDetails row. The stored download path has the per-version folder that
     * winPeDownload appended, so it is stripped here: "D:\dl\OSD WinPE Tool 10\" becomes "D:\dl\",
     * and winPeDownload appends the folder once more.
     */
    private void populateDownloadDetails(Map winPeDownloadMap, long peToolID) throws DataAccessException {
        Criteria toolStatusCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails","PE_TOOL_ID"),Long.valueOf(peToolID),QueryConstants.EQUAL);
        DataObject toolInstallationDO = MediaUtil.getInstance().getPeToolInstallationDO(toolStatusCriteria);
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        winPeDownloadMap.put("installPath", toolDownloadRow.get("PE_TOOL_INSTALLATION_PATH"));
        winPeDownloadMap.put("isDeleteDownload", toolDownloadRow.get("PE_TOOL_DELETE"));
        winPeDownloadMap.put("downloadPath", toolDownloadRow.get("PE_TOOL_DOWNLOAD_PATH").toString().replace("OSD WinPE Tool "+toolDownloadRow.get("PE_TOOL_VERSION").toString()+File.separator, ""));
        winPeDownloadMap.put("winPeVersion", toolDownloadRow.get("PE_TOOL_VERSION"));
    }
    
    /**
     * Sends the remote office an install request for the given version, with the stop flag false.
     * Any failure, including a missing or non-numeric winPeVersion, becomes OSDMEDIA0007.
     */
    public Map startROToolInstallRequest(Map winPeDownloadMap, Long remoteOfficeId) throws APIException{
        Map responseMap = new HashMap();
        try {
            int winPeVersion = Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString());
            OSDRemoteOfficeUtil.getInstance().sendADKInstallRequestToRO(winPeVersion, remoteOfficeId, false);
            responseMap.put("isWinPeDownloadInitiated", true);
            return responseMap;
        } catch (Exception e) {
            throw new APIException("OSDMEDIA0007");
        }
    }
    
    /**
     * Checks a download request before anything is written. It rejects a version that is already
     * complete (OSDMEDIA0001), makes sure both paths exist as directories, and requires 5936865536
     * bytes free on each. When both paths share a drive prefix, the download drive needs
     * 11873731072 bytes, twice that figure. Runtime exceptions from helper calls are caught below
     * and become OSDMEDIA0007. An example is the WebApplicationException that
     * getWinPeDownloadDefaultSettings or getWinPeTools throw.
     */
    private void validateWinPeDownloadDetails(int winPeVersion, String installPath, String downloadPath, Long remoteOfficeID) throws APIException {
        try {
            Boolean isDefaultDownloadPath;
            Boolean isDefaultInstallPath;
            Boolean isDownloadPathValid;
            Boolean isInstallPathValid;
            // The defaults are used only to detect, case-insensitively, whether the install path
            // is the default one. A default install path skips whitelisting and the free-space
            // check.
            Map defaultPathMap = getWinPeDownloadDefaultSettings(remoteOfficeID);
            String defaultInstallPath = defaultPathMap.get("installPath").toString();
            String defaultDownloadPath = defaultPathMap.get("downloadPath").toString();
            isDefaultDownloadPath = downloadPath.equalsIgnoreCase(defaultDownloadPath);
            isDefaultInstallPath = installPath.equalsIgnoreCase(defaultInstallPath);
            File downloadLocation = new File(downloadPath);
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            List<Map> winPeVersionDetails = getWinPeTools(winPeVersion,"isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", remoteOfficeID);
            if(!winPeVersionDetails.isEmpty())
            {
                Map winPEDetails = winPeVersionDetails.get(0);
                // A version counts as complete when Windows PE, deployment tools, USMT and
                // usability are all 1 and no upgrade is flagged; a new download is then refused
                // with OSDMEDIA0001. A version with any feature at 0, or with an upgrade pending,
                // passes.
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
            // The download path is whitelisted in every case, even when it equals the default.
            OSDUtil.getInstance().whiteListPath(downloadLocation, downloadPath);
            // The folder is created first and then checked again. A path that cannot be created,
            // or that names an existing file, fails with OSDMEDIA0003.
            if(!fileAccessAPI.isFileExists(downloadPath)){
                fileAccessAPI.createDirectory(downloadPath);
            }
            if(!fileAccessAPI.isFileExists(downloadPath) || fileAccessAPI.isFile(downloadPath)){
                throw new APIException("OSDMEDIA0003");
            }
            // getFreeSpace reports the free bytes of the partition holding the path, which exists
            // by this point.
            if (downloadLocation.getFreeSpace() < 5936865536L) {
                throw new APIException("OSDMEDIA0002");
            }
            isDownloadPathValid = Boolean.TRUE;
            
            File installLocation = new File(installPath);
            if (!isDefaultInstallPath) {
                OSDUtil.getInstance().whiteListPath(installLocation, installPath);
            }
            if(!fileAccessAPI.isFileExists(installPath)){
                fileAccessAPI.createDirectory(installPath);
            }
            // A default install path is accepted as is. A custom one must not be a file and needs
            // its own free space.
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
                // FilenameUtils.getPrefix gives the drive part, e.g. "C:\" for both "C:\dl" and
                // "C:\kits". Those two share a drive and therefore need 11873731072 bytes free
                // there.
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
            // Any unexpected failure reaches the caller as OSDMEDIA0007 after logging.
            mediaLogger.log(Level.WARNING, "Exception in validating validateWinPeDownloadDetails...", e);
            throw new APIException("OSDMEDIA0007");
        }
    }

	/**
	 * This method is used to initiate the Windows PE tool download
	 *
	 * @param winPeDownloadMap
	 * @return
	 * @throws APIException
	 */
	private Map winPeDownload(Map winPeDownloadMap, long peToolId, Long remoteOfficeId) throws APIException {
		// Validates the raw paths, then makes both end with the separator and moves the download
		// into a per-version folder: "D:\dl" becomes "D:\dl\OSD WinPE Tool 10\". The trailing
		// separator matters because downloadADKTool and the install steps build their
		// "InstallSetup" and "Logs" paths by plain concatenation. Returns as soon as the worker
		// thread starts; progress is read later from PEToolInstallationDetails.
		try {
			Map responseMap = new HashMap();
			int winPeVersion = Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString());
			String installPath = winPeDownloadMap.get("installPath").toString();
			Boolean isRetry = winPeDownloadMap.containsKey("isRetry") ? Boolean.valueOf(winPeDownloadMap.get("isRetry").toString()) : false;
			String downloadPath = winPeDownloadMap.get("downloadPath").toString();
			Boolean isDeleteDownload = Boolean.valueOf(winPeDownloadMap.get("isDeleteDownload").toString());
			// Clears DeploymentKitInstall. The worker sets it to "false" when it starts, and
			// getWinPeDownloadStatus refuses to report while it is "true".
			OSDUtil.getInstance().deleteOSDParameter("DeploymentKitInstall");
			// Validation runs before the paths are changed, so it sees them exactly as the user
			// entered them.
			validateWinPeDownloadDetails(winPeVersion, installPath, downloadPath, remoteOfficeId);
			if (!downloadPath.substring(downloadPath.length() - 1).equals(File.separator)) {
				downloadPath = downloadPath.concat(File.separator);
			}
			if (!installPath.substring(installPath.length() - 1).equals(File.separator)) {
				installPath = installPath.concat(File.separator);
			}
			downloadPath = downloadPath.concat("OSD WinPE Tool " + winPeVersion + File.separator);
			// Any version other than 10 throws OSDMEDIA0008 here, before any folder is touched.
			Map adkDownloadDetails = getADKToolDownloadDetails(winPeVersion);

			// Removes leftovers of an earlier attempt from the per-version folder. The setup
			// layout then starts empty, and the folder-size progress in downloadADKTool counts
			// only new bytes.
			ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
			startToolDownload(downloadPath, installPath, isDeleteDownload, peToolId, adkDownloadDetails, isRetry, remoteOfficeId);
			responseMap.put("isWinPeDownloadInitiated", true);
			return responseMap;
		} catch (APIException e) {
			throw e;
		} catch (Exception e){
			mediaLogger.log(Level.WARNING, "Exception in Deployment kit downloading...", e);
			throw new APIException("OSDMEDIA0007");
		}
	}

	/**
	 * Deletes the media files and folders of the given comma separated media names.
	 *
	 * @param peMediaNames
	 */
	public void deleteMediaFiles(String peMediaNames){
		// Each name is resolved under the osdPEMedia folder of the installation. A name containing
		// ".iso" is deleted as a file and then, like the other names that pass the folder check,
		// passed to deleteDirectory. Exceptions are logged and not rethrown, so one failure skips
		// the remaining names while the caller carries on.
		try{
			mediaLogger.log(Level.INFO, "Deleting media files called, media names = ["+peMediaNames+"]");
			// Empty input gives one empty name, whose path is the base folder itself.
			// isInsideMediaFolder rejects it because the target must lie strictly below the base.
			String [] peMedias = peMediaNames.split(",");
			String mediaBaseDir = SyMUtil.getInstallationDir()+File.separator+"osdPEMedia";
			for(String peMedia : peMedias){
				String mediaPath = mediaBaseDir + File.separator + peMedia;
				// Example: the name "..\bin" resolves to a sibling of osdPEMedia and is skipped
				// with a warning.
				if(!isInsideMediaFolder(mediaBaseDir, mediaPath)){
					mediaLogger.log(Level.WARNING, "Skipping media path outside media folder "+mediaPath);
					continue;
				}
				FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
				if(peMedia.contains(".iso")){
					mediaLogger.log(Level.INFO, "Deleting ISO media file "+mediaPath);
					fileAccessAPI.deleteFile(mediaPath);
				}
				mediaLogger.log(Level.INFO, "Deleting media folder "+mediaPath);
				fileAccessAPI.deleteDirectory(mediaPath);
			}
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception in deleteMediaFiles() : ",ex);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved before the check. Appending the
	 * separator makes "C:\x\osdPEMediaOld\a" fail against the base "C:\x\osdPEMedia", which a bare
	 * prefix test would accept.
	 */
	private boolean isInsideMediaFolder(String baseDir, String mediaPath) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(mediaPath).getCanonicalPath();
		return target.startsWith(base + File.separator);
	}

	/**
	 * Returns the ADK download URLs and sizes for the given tool version.
	 *
	 * @param toolVersion
	 * @return
	 * @throws APIException if the version is not supported
	 */
	public Map getADKToolDownloadDetails(int toolVersion) throws APIException {
		// Only version 10 is known. Its two download sizes are the divisors of the percentage
		// loops in downloadADKTool and downloadWinPEADKTool, so they must be nonzero. The map also
		// carries winPEToolVersion, which the worker and the install steps read back.
		Map adkToolDetails = new HashMap();
		switch (toolVersion) {
			case 10:
				adkToolDetails.put("adkToolDownloadURL", "https://go.microsoft.com/fwlink/?linkid=2196127");
				adkToolDetails.put("adkWinPEToolDownloadURL", "https://go.microsoft.com/fwlink/?linkid=2196224");
				adkToolDetails.put("adkWinPEToolDownloadSize", 2885495620L);
				adkToolDetails.put("adkToolDownloadSize", 1242345472L);
				adkToolDetails.put("winPEToolVersion", toolVersion);
				return adkToolDetails;
			default:
				throw new APIException("OSDMEDIA0008");
		}
	}

	/**
	 * Reports progress of the latest kit download for an office. With a positive version it
	 * returns status, percentage, tool id, approximate size and remarks of the newest row in state
	 * 2, 3, 4 or 0. Without a version it returns only the version of such a row, so a caller can
	 * find which version to poll. No matching row, or DeploymentKitInstall set to "true", gives
	 * OSDMEDIA0009.
	 */
	public Map getWinPeDownloadStatus(Integer winPeVersion, Long remoteOfficeId) {
		Map responseMap = new HashMap();
		try {
			responseMap.put("remoteOfficeId", remoteOfficeId);
			Criteria criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"),new int[]{2, 3, 4, 0}, QueryConstants.IN);
			criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			Object toolMsgBoxClosedStatus = OSDUtil.getInstance().getOSDParameter("DeploymentKitInstall");
			if (toolMsgBoxClosedStatus != null && String.valueOf(toolMsgBoxClosedStatus).equalsIgnoreCase("true")) {
				throw new APIException("OSDMEDIA0009");
			}
			if (winPeVersion != null && winPeVersion > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), winPeVersion, QueryConstants.EQUAL));
				DataObject currentToolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
				// Sorted on PE_TOOL_ID with the ascending flag false, so the getFirstValue reads
				// below come from the highest id, the most recent attempt.
				currentToolDownloadDO.sortRows("PEToolInstallationDetails", new SortColumn[]{new SortColumn(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), false)});
				
				if(currentToolDownloadDO.isEmpty()){
					throw new APIException("OSDMEDIA0009");
				}
				
				// With DS media creation off, a missing DeploymentKitInstall also hides the
				// status. Example: winPeDownload has deleted the parameter and the worker thread
				// has not yet written "false", so a poll in that gap gets OSDMEDIA0009. The "true"
				// case was already rejected above.
				if (!OSDUtil.getInstance().isDSMediaCreationEnabled() && (toolMsgBoxClosedStatus == null || String.valueOf(toolMsgBoxClosedStatus).equalsIgnoreCase("true"))) {
					throw new APIException("OSDMEDIA0009");
				}
				responseMap.put("winPeDownloadStatus" , currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_STATUS" ));
				responseMap.put("winPeDownloadPercentage" , currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "COMPLETED_PERCENT" ));
				responseMap.put("peToolID", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_ID"));
				// The approximate size shown is the same 5936865536-byte figure used as the
				// free-space threshold in validation.
				responseMap.put("approxWinPEToolSize", OSDUtil.getInstance().getSizeString(5936865536L, false));
				// Remarks are included only when non-empty.
				if (currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "REMARKS") != null
						&& !currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "REMARKS").toString().equals("")) {
					responseMap.put("winPeDownloadRemarks", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "REMARKS"));
				}
			} else {
				DataObject currentToolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
				currentToolDownloadDO.sortRows("PEToolInstallationDetails", new SortColumn[]{new SortColumn(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), false)});
				if(currentToolDownloadDO.isEmpty()){
					throw new APIException("OSDMEDIA0009");
				}
				responseMap.put("winPeVersion", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_VERSION"));
			}
			return responseMap;
		}  catch (DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Exception in getWinPeDownloadStatus",e);
			throw new WebApplicationException();
		}  catch (APIException e){
			throw new WebApplicationException(APIResponse.errorResponse(e));
		}catch (Exception e){
			mediaLogger.log(Level.SEVERE, ("Exception in getWinPeDownloadStatus : "),e);
		    throw new WebApplicationException();
		}
	}

	/**
	 * Stops the in-progress kit job for an office, optionally for one version, and marks its row
	 * with status 5. For a remote office a stop request is sent. If that office cannot be reached,
	 * the row is set to status 0 with a not-reachable remark before OSDCOMMON0030 is returned. For
	 * the local office the setup processes are killed and the download folder is removed.
	 */
	public Map stopWinPeDownload(Integer winPeVersion, Long remoteOfficeId) {
		Map responseMap = new HashMap();
		try {
			responseMap.put("remoteOfficeId",remoteOfficeId);
			Criteria peInstallationCri = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), MediaServiceConstants.PE_TOOL_IN_PROGRESS_STATUS, QueryConstants.IN);
			peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			if (winPeVersion != null && winPeVersion > 0) {
				peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), winPeVersion, QueryConstants.EQUAL));
			}
			DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(peInstallationCri);
			
			if(toolDownloadDO.isEmpty()){
				throw new APIException("OSDMEDIA0009");
			}
			
			if (remoteOfficeId!=null && !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
				if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
					throw new APIException("OSDMEDIA0017");
				}
				osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);

				if (!DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)) {
					toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 0);
					toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", I18N.getMsg("osd.ro.common.DS_NOT_REACHABLE"));
					SyMUtil.getPersistence().update(toolDownloadDO);
					throw new APIException("OSDCOMMON0030");
				}
				OSDRemoteOfficeUtil.getInstance().sendADKInstallRequestToRO(winPeVersion, remoteOfficeId, true);
				responseMap.put("isWinPeDownloadStopped", Boolean.TRUE);
				toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 5);
				toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", I18N.getMsg("osd.media.tool.INSTALL_STOP_INITIAITED"));
				SyMUtil.getPersistence().update(toolDownloadDO);
			}
			else{
				// Put in the cache before the processes are killed. When a killed setup exits with
				// an error, the download and install steps compare this id with their row and
				// return false quietly instead of recording a failure status.
				ApiFactoryProvider.getCacheAccessAPI().putCache("STOPPED_PE_TOOL_ID", toolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_ID").toString(), 2);
				OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
				OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
				// PE_TOOL_DOWNLOAD_PATH holds the per-version folder built by winPeDownload.
				String downloadPath = toolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_DOWNLOAD_PATH").toString();
				ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
				toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", I18N.getMsg("osd.media.tool.TOOL_DOWNLOAD_STOPPED"));
				toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
				responseMap.put("isWinPeDownloadStopped", Boolean.TRUE);
				// Records when the last local stop happened.
				OSDUtil.getInstance().updateOSDParameter("lastToolDownloadStopped",Long.toString(System.currentTimeMillis()));
				toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 5);
				SyMUtil.getPersistence().update(toolDownloadDO);

				// PE_TOOL_DELETE is the delete-download choice stored when the job was created.
				boolean deleteDownloadedFile = Boolean.valueOf(toolDownloadDO.getFirstRow("PEToolInstallationDetails").get("PE_TOOL_DELETE").toString());
				if(deleteDownloadedFile){
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(downloadPath);
				}
			}
			return responseMap;
		} catch (APIException e){
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception ex){
			mediaLogger.log(Level.SEVERE, ("Exception in stopWinPeDownload : "), ex);
		    throw new WebApplicationException();
		}
	}

	/**
	 * Returns true when any PEToolInstallationDetails row, for any office or version, has status 2
	 * or 3; the sort does not affect the result.
	 */
	public boolean isWinPeDownloadInProgress() throws Exception {
		Criteria toolStatusCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"),new int[]{2, 3}, QueryConstants.IN);
		DataObject currentToolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(toolStatusCriteria);
		currentToolDownloadDO.sortRows("PEToolInstallationDetails", new SortColumn[]{new SortColumn(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), false)});
		if (!currentToolDownloadDO.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * This method is used to get the MEDIA details
	 *
	 * @param mediaId
	 * @param isDriverCacheNeeded
	 * @return Map
	 */
	public Map getMediaDetails(Long mediaId, boolean isDriverCacheNeeded) {
		// Rows with MEDIA_STATUS -3 are excluded, so media already scheduled for deletion on a
		// remote office report OSDMEDIA0010, just like unknown ids. Only DataAccessException and
		// APIException are handled here; the private overload wraps every other failure itself.
		try {
			Criteria cri = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(-3), QueryConstants.NOT_EQUAL));
			DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(cri);
			if (mediaDetailsDo.isEmpty()) {
				throw new APIException("OSDMEDIA0010");
			}
			return getMediaDetails(mediaDetailsDo, mediaId.longValue(), isDriverCacheNeeded);
		} catch (APIException e){
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Exception occurred while getting media details...", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Builds the details map from the first PEMediaDetails row: basic fields, driver lists and
	 * progress, remote office state for PXE media, a knowledge base link for an internal error
	 * code, deployment kit progress and vendor drivers. Any exception becomes a bare
	 * WebApplicationException without logging.
	 */
	private Map getMediaDetails(DataObject mediaDetailsDO, long mediaId, boolean isDriverCacheNeeded) {
		Map responseMap = new HashMap();
		try {
			Row mediaDetailsRow = mediaDetailsDO.getFirstRow("PEMediaDetails");
			int mediaType = Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
			Long remoteOfficeID = Long.parseLong(mediaDetailsRow.get("BRANCH_OFFICE_ID").toString());
			// mediaType holds the name ("pxe", "usb", "iso") while peMediatype keeps the number;
			// populateMediaDetails relies on the name.
			responseMap.put("mediaType", getMediaType(mediaType));
			responseMap.put("mediaName", mediaDetailsRow.get("PE_MEDIA_NAME"));
			responseMap.put("winPeVersion", mediaDetailsRow.get("PE_TOOL_VERSION"));
			responseMap.put("remarks", mediaDetailsRow.get("REMARKS"));
			responseMap.put("mediaStatus", mediaDetailsRow.get("MEDIA_STATUS"));
			responseMap.put("remoteOfficeId", remoteOfficeID);
			responseMap.put("peMediaArchitecture", mediaDetailsRow.get("PE_MEDIA_ARCHITECTURE"));
			responseMap.put("remarks", mediaDetailsRow.get("REMARKS"));
			responseMap.put("peToolPath", mediaDetailsRow.get("PE_TOOL_PATH"));
			responseMap.put("peMediatype", mediaType);

			// Reads the driver rows directly, with every status, unlike getMediaSelectedDrivers
			// further down.
			Iterator<Row> drivers = SyMUtil.getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), Long.valueOf(mediaId), QueryConstants.EQUAL)).getRows("SelectedPEDrivers");
			ArrayList failedMediaDriversList = new ArrayList();
			HashMap driversWithRemarks = new HashMap();

			// Collect failed drivers and the remarks of every driver not added successfully
			while (drivers.hasNext()) {
				Row driver = drivers.next();
				int driverStatus = Integer.parseInt(driver.get("STATUS").toString());
				// Status 1 marks a failed driver. Status 2 is what addDriverToMedia sets for
				// drivers removed from the media, so those rows are left out of the remarks map.
				if (driverStatus == 1) {
					failedMediaDriversList.add(driver.get("PE_MEDIA_DRIVER_ID"));
				}
				if(driverStatus != 2){
					driversWithRemarks.put(driver.get("PE_MEDIA_DRIVER_ID"), driver.get("REMARKS"));
				}
			}

			// The System.nanoTime value keys the driver cache. createMedia and modifyMedia remove
			// that cache entry when the client sends the value back as driverCacheTimestamp.
			if (isDriverCacheNeeded) {
				Long driverCacheTimestamp = System.nanoTime();
				driverService.addDriverCache(driversWithRemarks,driverCacheTimestamp);
				responseMap.put("driverCacheTimestamp", driverCacheTimestamp);
			}

			// addedDrivers maps driver id to INF name for every driver not removed (status other
			// than 2), joined to the driver library.
			Criteria driverStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(2), QueryConstants.NOT_EQUAL);
			Map mediaSelectedDrivers = getMediaSelectedDrivers(mediaId, driverStatusCriteria);
			List vendorDriverDetails = driverService.getMediaDriverVendorDetails(mediaId, Integer.parseInt(mediaDetailsRow.get("MEDIA_STATUS").toString()));
			responseMap.put("addedDrivers",mediaSelectedDrivers);
			// The progress estimate uses the total count of library and vendor drivers, since each
			// one adds expected time in getMediaProgressStatus.
			responseMap.put("mediaProgress", getMediaProgressStatus(mediaDetailsRow, mediaSelectedDrivers.size()+vendorDriverDetails.size()));
			responseMap.put("failedDrivers", failedMediaDriversList);

			// Only PXE media (type 1) carry per-office publish details.
			if(mediaType == 1) {
				responseMap.put("roDetails", getRoMediaStatus(mediaDetailsRow));
			}

			if (mediaDetailsDO.containsTable("PEMediaErrorCode")) {
				Row mediaErrorCodeRow = mediaDetailsDO.getFirstRow("PEMediaErrorCode");
				if(mediaErrorCodeRow != null ){
					String readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(mediaErrorCodeRow.get("INTERNAL_ERROR_CODE").toString()), "BOOTABLE MEDIA");
					responseMap.put("readKBurl", readKBURL);
				}
			}

			Map peToolDetails = getPeToolDownloadDetails(mediaId, remoteOfficeID);
			responseMap.put("peToolDownloadDetails", peToolDetails);
			responseMap.put("vendorDriverDetails", vendorDriverDetails);

			return responseMap;
		}  catch (Exception e) {
			throw new WebApplicationException();
		}
	}

	/**
	 * Describes the kit job linked to a media, if any. Without a link, isManualPeToolDownload is
	 * set only when no tool is installed; with DS media creation on, the lookup is skipped and the
	 * flag is set. With a link, the status, percentage, approximate size and non-empty remarks of
	 * the linked row are returned, and showPeToolDownloadStatus is true.
	 */
	private Map getPeToolDownloadDetails(long mediaId, long remoteOfficeID) throws APIException, DataAccessException {
		HashMap peToolDetails = new HashMap();
		peToolDetails.put("showPeToolDownloadStatus", false);
		DataObject peToolInstallationDetailsDo = getPeToolInstallationDetailsDo(mediaId);
		if (peToolInstallationDetailsDo.isEmpty()) {
			List<Map> winPeToolLists = OSDUtil.getInstance().isDSMediaCreationEnabled() ? new ArrayList<>() : getWinPeTools(-1,null,remoteOfficeID);
			if (winPeToolLists.isEmpty()) {
				peToolDetails.put("isManualPeToolDownload", true);
			}
			peToolDetails.put("showPeToolDownloadStatus", false);
		} else {
			peToolDetails.put("isManualPeToolDownload", false);
			peToolDetails.put("showPeToolDownloadStatus", true);
			peToolDetails.put("winPeDownloadStatus", peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "PE_TOOL_STATUS"));
			peToolDetails.put("winPeDownloadPercentage", peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "COMPLETED_PERCENT"));
			peToolDetails.put("approxWinPEToolSize", OSDUtil.getInstance().getSizeString(5936865536L, false));
			if (peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "REMARKS") != null
					&& !peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "REMARKS").toString().equals("")) {
				peToolDetails.put("winPeDownloadRemarks", peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "REMARKS"));
			}
		}
		return peToolDetails;
	}

    /**
     * The left join keeps mapping rows whose tool row is missing. The result holds the
     * MediaToPeToolInstallationDetails rows of the media plus any joined PEToolInstallationDetails
     * rows.
     */
    public DataObject getPeToolInstallationDetailsDo(long mediaId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("MediaToPeToolInstallationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        SelectQuery peToolSelectQuery = (SelectQuery) (new SelectQueryImpl(Table.getTable("MediaToPeToolInstallationDetails")));
        peToolSelectQuery.addJoin(new Join("MediaToPeToolInstallationDetails", "PEToolInstallationDetails", new String[]{"PE_TOOL_ID"}, new String[]{"PE_TOOL_ID"}, Join.LEFT_JOIN));
        peToolSelectQuery.setCriteria(criteria);
        peToolSelectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
        DataObject peToolDO = SyMUtil.getPersistence().get(peToolSelectQuery);
        return peToolDO;
    }

    /**
     * Returns a percentage as a string. Statuses -6, -5 and -4 give "0"; statuses 3, 6 and 8 give
     * "40"; any other status is estimated from elapsed time.
     */
    private String getMediaProgressStatus(Row mediaDetailsRow, long size) {
        int mediaStatus = Integer.parseInt(mediaDetailsRow.get("MEDIA_STATUS").toString());
        if (mediaStatus == -6 || mediaStatus == -5 || mediaStatus == -4) {
            return "0";
        }
        if (mediaStatus == 3 || mediaStatus == 6 || mediaStatus == 8) {
            return "40";
        }

        // Estimate progress from the time elapsed since the last update against an expected duration based on size
        double currentTime = new Date().getTime();
        double diffTime = currentTime - Double.parseDouble(mediaDetailsRow.get("UPDATED_TIME").toString());
        // Expected time is 300000 ms plus 10000 ms per driver. Example: 3 drivers give 330000 ms,
        // and 165000 ms since UPDATED_TIME gives "50.00". Any estimate above 90 is reported as
        // "80".
        double expectedMediaCreationTime = 300000.0 + size * 10000.0;
        double percentAge = diffTime / expectedMediaCreationTime * 100.0;
        if (percentAge > 90.0) {
            return "80";
        } else {
            return String.format("%.2f", percentAge);
        }
    }

    /**
     * Copies a created media to a USB target path, or writes an ISO file when the media type is
     * iso. Any null argument throws noDataAvailable. The response starts with mediaCopyStatus 11
     * but is replaced by the map copyPeMedia returns, with mediaId added.
     */
    public Map copyMediaToUsb(Long mediaId, Boolean formatDisk, String copyToDir) {
        Map responseMap = new HashMap<>();
        mediaLogger.log(Level.INFO, "Copying media to usb : " + copyToDir);
        responseMap.put("mediaCopyStatus", 11);

        try {
            if (mediaId == null || formatDisk == null || copyToDir == null) {
                throw APIException.noDataAvailable();
            }
            String missingParam = mediaId == null ? "mediaId"
                                  : (formatDisk == null ? "formatDisk"
                                     : (copyToDir == null ? "copyToDir" : null));
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            int mediaType = getMediaType(mediaId.longValue());

            DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));

            Row peMediaDetailsRow = mediaDetailsDo.getFirstRow("PEMediaDetails");

            responseMap = copyPeMedia(mediaType, peMediaDetailsRow, formatDisk.booleanValue(), copyToDir);
            responseMap.put("mediaId", mediaId);

        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in copyMediaToUsb", e);
            throw new WebApplicationException();
        }
        return responseMap;
    }

    /**
     * Deletes one media. Media used by an SD task are refused with OSDSDTASK0005; media mapped to
     * a deployment task whose COMMITTED is -2 are refused with OSDSDTASK0006. PXE media are
     * unpublished first. Files are collected only for local office media; for remote office media,
     * deletePEMedia sends a delete request instead.
     */
    public Map deleteMedia(Long mediaId, User user) {
        Map responseMap = new HashMap<>();
        responseMap.put("isMediaDeleted", Boolean.valueOf(false));
        Row peMediaDetailsRow = null;
        try {
            Criteria mediaUsedSDTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
            DataObject sdMediaDO = MediaUtil.getInstance().getMediaSDTask(mediaUsedSDTaskCriteria);
            if (sdMediaDO != null && !sdMediaDO.isEmpty()) {
                throw new APIException("OSDSDTASK0005");
            }

            Criteria criteria = (new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-2), QueryConstants.EQUAL));
            DataObject taskMediaDo = DeploymentUtil.getInstance().checkIsMediaMappedToTask(criteria);
            if (taskMediaDo != null && !taskMediaDo.isEmpty()) {
                throw new APIException("OSDSDTASK0006");
            }
            int mediaType = getMediaType(mediaId.longValue());
            
            if (mediaType == 1) {
                MediaUtil.getInstance().pxeMediaUnPublishAndDelete(mediaId);
            }
            peMediaDetailsRow = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)).getRow("PEMediaDetails");
            String mediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
            
            StringJoiner peMediaNames = new StringJoiner(",");
            // An iso is stored as "<name>.iso" and the other types as a folder named after the
            // media. The remote office working copies "<name>_modifying_<id>" are added by
            // addRoMediaFilesToDelete.
            if (Long.parseLong(peMediaDetailsRow.get("BRANCH_OFFICE_ID").toString()) == OSDConstants.LOCAL_OFFICE.longValue()) {
            	if (mediaType == 3) {
                	peMediaNames.add(mediaName + ".iso");
                }
                else {
                	peMediaNames.add(mediaName);
                }
            	addRoMediaFilesToDelete(peMediaNames, mediaType, mediaId, mediaName);                
            }
            
            // Database rows go first, then files. deletePEMedia turns its own failures into
            // WebApplicationException, so the files are kept when the row delete fails.
            deletePEMedia(mediaId.longValue());
            deleteMediaFiles(peMediaNames.toString());
            // With DS media creation on, the deletion is reported as marked rather than done.
            if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                responseMap.put("isMediaDeleted", Boolean.valueOf(false));
                responseMap.put("isMediaMarkedForDelete", Boolean.valueOf(true));
            }
            else {
                responseMap.put("isMediaDeleted", Boolean.valueOf(true));
            }           
            // The event lists file names, so for a remote office media the list may be empty.
            OSDPEMediaUtil.getInstance().updateDeleteMediaEvent(peMediaNames.toString(), user.getName(), true);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            throw new WebApplicationException();
        }
        return responseMap;
    }

    /**
     * Bulk version of deleteMedia for the mediaIds list. The ids are checked as a set. If none
     * exists, IAM0005 is returned, and any one used by an SD task or a pending deployment task
     * blocks the whole request. Here files are removed before rows, unused media zips are cleaned
     * up, and the event names every media, local or remote.
     */
    public Map deleteMultipleMedia(Map mediaMap, User user) {
        Map responseMap = new HashMap<>();
        try {
            responseMap.put("isMediaDeleted", Boolean.valueOf(false));
            if (!mediaMap.containsKey("mediaIds")) {
                throw new APIException("GENERIC0003", null, new String[]{"mediaIds"});
            }
            ArrayList mediaIdList = (ArrayList)mediaMap.get("mediaIds");

            Criteria bulkPeMediaDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaIdList.toArray(), QueryConstants.IN);
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(bulkPeMediaDeleteCriteria);

            if (mediaDo.isEmpty()) {
                throw new APIException("IAM0005");
            }

            Criteria mediaUsedSDTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaIdList.toArray(), QueryConstants.IN);
            DataObject sdMediaDO = MediaUtil.getInstance().getMediaSDTask(mediaUsedSDTaskCriteria);
            if (sdMediaDO != null && !sdMediaDO.isEmpty()) {
                throw new APIException("OSDSDTASK0005");
            }
            Criteria criteria = (new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaIdList.toArray(), QueryConstants.EQUAL)).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-2), QueryConstants.EQUAL));
            DataObject taskMediaDo = DeploymentUtil.getInstance().checkIsMediaMappedToTask(criteria);
            if (taskMediaDo != null && !taskMediaDo.isEmpty()) {
                throw new APIException("OSDSDTASK0006");
            }
            
            Iterator<Row> peMediaRows = mediaDo.getRows("PEMediaDetails");
            StringJoiner peMediaNames = new StringJoiner(",");
            StringJoiner peMediaNamesForEventLog = new StringJoiner(",");
            
            while (peMediaRows.hasNext()) {
                Row peMediaDetailsRow = peMediaRows.next();
                int mediaType = Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_TYPE").toString());
                String mediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
                Long mediaId = Long.parseLong(peMediaDetailsRow.get("PE_MEDIA_ID").toString());
                
                if (mediaType == 1) {
                	MediaUtil.getInstance().pxeMediaUnPublishAndDelete(mediaId);
                }
                peMediaNamesForEventLog.add(mediaName);
                if (Long.parseLong(peMediaDetailsRow.get("BRANCH_OFFICE_ID").toString()) == OSDConstants.LOCAL_OFFICE.longValue()) {
                	// For an iso both the folder name and "<name>.iso" are queued, so a leftover
                	// folder of the same name is also removed.
                	peMediaNames.add(mediaName);
                	if (mediaType == 3) {
                		peMediaNames.add(mediaName + ".iso");
                	}   
                	addRoMediaFilesToDelete(peMediaNames, mediaType, mediaId, mediaName);	             
                }
            }
            deleteMediaFiles(peMediaNames.toString());
            deletePEMedia(mediaIdList);
            new SDTaskService().deleteUnusedMediaZip(mediaIdList, null);
            OSDPEMediaUtil.getInstance().updateDeleteMediaEvent(peMediaNamesForEventLog.toString(), user.getName(), true);
            // Set to true first and then overridden by the DS check below.
            responseMap.put("isMediaDeleted", Boolean.valueOf(true));
            
            if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                responseMap.put("isMediaDeleted", Boolean.valueOf(false));
                responseMap.put("isMediaMarkedForDelete", Boolean.valueOf(true));
            }
            else {
                responseMap.put("isMediaDeleted", Boolean.valueOf(true));
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in deleteMultipleMedia", e);
            throw new WebApplicationException();
        }
        return responseMap;
    }
    
    /**
     * Adds the remote office working copy names for usb (2) and iso (3) media that still have a
     * remote office mapping. Example: iso "Lab" with id 42 adds "Lab_modifying_42.iso", and usb
     * adds "Lab_modifying_42". These are the names downloadMedia serves for a remote office.
     */
    private void addRoMediaFilesToDelete(StringJoiner peMediaNames, int mediaType, Long mediaId, String mediaName) throws Exception {        
    	if (mediaType == 3 || mediaType == 2) {
    		DataObject mediaBranchOfficeDo = MediaUtil.getInstance().getPeToRORel(mediaId);
    		if (!mediaBranchOfficeDo.isEmpty()) {
    			if (mediaType == 3) {
                	peMediaNames.add(mediaName + "_modifying_" + mediaId + ".iso");
                }
                else {
                	peMediaNames.add(mediaName + "_modifying_" + mediaId);
                }    			
    		}
    	}
    }
    
    /**
     * Streams a usb media as a zip, or an iso media as a file. PXE media cannot be downloaded
     * (OSDMEDIA0010). For a remote office request, the remote office working copy is served, its
     * mapping is removed first, and the streamed copy is deleted once sent. The entity is written
     * after this method returns, so the status update and the download event are recorded before
     * any bytes go out.
     */
    public Response downloadMedia(Long mediaId, Long remoteOfficeId, User user, HttpServletRequest servletRequest) {
        Response.ResponseBuilder response = Response.ok();
        try {
            int mediaType = getMediaType(mediaId.longValue());
            String typeOfMedia = null;
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
            
            String mediaName = mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString();
            String fileName = mediaName;
            String mediaPath = SyMUtil.getInstallationDir() + File.separator + "osdPEMedia" + File.separator + mediaName;
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            
            if (mediaType == 1) {
                throw new APIException("OSDMEDIA0010");
            }
            Boolean isROMedia = false;
            // remoteOfficeId must be non-null, since equals is called on it.
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
            	// Example: media "Lab" with id 42, requested from a remote office, is read from
            	// osdPEMedia\Lab_modifying_42, with ".iso" appended for iso media.
            	mediaPath = mediaPath + "_modifying_" + mediaId;
            	removeROMapping(mediaId);
            	isROMedia = true;
            }
            if (mediaType == 3) {
                fileName = fileName + ".iso";
                typeOfMedia =  "iso".toUpperCase();
                mediaPath = mediaPath + ".iso";
                
                if (!fileAccessAPI.isFileExists(mediaPath)) {                	
                    throw new APIException("OSDMEDIA0011");
                }      
                
                response.entity(getISOMediaFile(mediaPath, isROMedia));

            } else if (mediaType == 2) {
                if (!fileAccessAPI.isFileExists(mediaPath)) {
                    throw new APIException("OSDMEDIA0011");
                }
                typeOfMedia = "usb".toUpperCase();
                fileName = fileName + ".zip";
                response.entity(getUSBMediaFile(mediaPath, isROMedia));
            }

            response.header("Pragma", "public");
            response.header("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.header("Expires", "0");
            response.header("Cache-Control", "public");
            response.header("Content-Description", "File Transfer");
            response.header("Content-Transfer-Encoding", "binary");
            response.header("Content-Disposition", "attachment; filename=" + fileName);
            response.header("X-FileName", fileName);
            // The cookie "OSDeployer" carries "ISO" or "USB", expires after 600 seconds, and is
            // marked secure when the request was secure.
            NewCookie cookie = new NewCookie("OSDeployer", typeOfMedia, null, null, null, 600, servletRequest.isSecure());
            response.cookie(new NewCookie[]{cookie});
            
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
            	// A remote office download moves the media to status 2.
            	MediaUtil.getInstance().updatePeMediaStatus(mediaId,2, null);
            }
                                  
            String i18nKey = "osd.media.common.DOWNLOAD_MEDIA_EVENT";
            // Event arguments are joined with "@@@", e.g. "ISO@@@Lab".
            Object i18nArgs = typeOfMedia + "@@@" + mediaName;
            DCEventLogUtil.getInstance().addEvent(10020, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in downloadMedia", e);
            throw new WebApplicationException();
        }
        return response.build();
    }
    
    /**
     * Deletes every PeMediaToBranchOfficeRel row of the media. A database failure is logged and
     * thrown as WebApplicationException.
     */
    private void removeROMapping(Long mediaId) {    	    	
    	Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
    	try {
    		mediaLogger.log(Level.INFO, "Removing RO mapping for mediaId " + mediaId);
		    SyMUtil.getPersistence().delete(peMediaCriteria);
		}catch(DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Error while removing RO mapping to media", e);
			throw new WebApplicationException();
		}
    }

    /**
     * Returns a stream writer. It zips USBCopy.bat from the bin folder as the first entry, then
     * every file under <directoryPath>\media with paths relative to that folder. A missing file
     * aborts the response; other errors are only logged, so the client may receive a shortened
     * zip. The remote office copy is removed afterwards in either case.
     */
    private StreamingOutput getUSBMediaFile(String directoryPath, Boolean isROMedia) {

        return output -> {
            String directoryToZip = directoryPath + File.separator + "media";
            FileInputStream fis = null;
            try (ZipOutputStream zos = new ZipOutputStream(output)) {
                List<String> filesList = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directoryToZip, null, null);
                String usbCopyBatFile = SyMUtil.getInstallationDir() + File.separator + "bin" + File.separator + "USBCopy.bat";
                fis = new FileInputStream(usbCopyBatFile);

                String zipFilePath = "USBCopy.bat";
                ZipEntry zipEntry = new ZipEntry(zipFilePath);
                zos.putNextEntry(zipEntry);
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }

                zos.closeEntry();
                // The batch file is closed as soon as its entry is written; the close in finally
                // covers errors that skip this line.
                fis.close();

                for (String file : filesList) {
                    addToZip(directoryToZip, file, zos);
                }
            } catch (FileNotFoundException e) {
                mediaLogger.log(Level.WARNING, "File not found : ", e);
                throw new WebApplicationException();
            } catch (Exception exception) {
                mediaLogger.log(Level.WARNING, "Exception in getUSBMediaFile()  : ", exception);
            } finally {
            	deleteRoMedia(directoryPath, isROMedia);
            	if(fis != null) {
            		try {
            			fis.close();
            		} catch (IOException exception) {
                        mediaLogger.log(Level.WARNING, "Exception in closing File stream : ", exception);
                    }
            	}  
            }
        };
    }

    /**
     * Returns a stream writer that copies the iso file in 1024-byte chunks; read returns -1 at the
     * end, which stops the loop. Any failure aborts the response with WebApplicationException, and
     * the remote office copy is deleted in finally either way.
     */
    private StreamingOutput getISOMediaFile(String directoryPath, Boolean isROMedia) {

        return output -> {
           
            try (FileInputStream fileInputStream = new FileInputStream(directoryPath)) {
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fileInputStream.read(bytes)) >= 0) {
                    output.write(bytes, 0, length);
                }
                output.flush();
                output.close();
            } catch (FileNotFoundException e) {
                mediaLogger.log(Level.WARNING, "File not found : ", e);
                throw new WebApplicationException();
            } catch (Exception exception) {
                mediaLogger.log(Level.WARNING, "Exception in writeZipFile()  : ", exception);
                throw new WebApplicationException();
            } finally {
            	deleteRoMedia(directoryPath, isROMedia);
            }
        };
    }
    
    /**
     * Removes the served remote office copy only when isROMedia is true; failures are only logged,
     * so they cannot break a response that is already streaming.
     */
    private void deleteRoMedia(String directoryPath, Boolean isROMedia) {
    	try {
            if (isROMedia) {
            	ApiFactoryProvider.getFileAccessAPI().deleteDirectory(directoryPath);
            }
        }catch(Exception exception) {
        	mediaLogger.log(Level.WARNING, "Exception in deleting remote office media folders", exception);
        }
    }

    /**
     * Starts building the PXE zip for one remote office. Refused with OSDMEDIA0014 while any media
     * job holds MEDIA_CURRENT_STATUS. For the local office nothing is built and the response only
     * reports initiated; for a remote office it also returns mediaStatus 14.
     */
    public Map createZipFile(Long mediaId, Long remoteOfficeId, Long customerID) {
        Map responseMap = new HashMap();
        responseMap.put("isZipCreationInitiated", Boolean.valueOf(false));
        try {	
            if (isMediaCreationInProgress() != 0) {
                throw new APIException("OSDMEDIA0014");
            }
            if (remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                responseMap.put("isZipCreationInitiated", Boolean.valueOf(true));
                return responseMap;
            }
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
            
            ArrayList<Long> remoteOffices = new ArrayList<>(); 
            remoteOffices.add(remoteOfficeId);
            
            OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(mediaId, remoteOffices, null, false, -1, -1L);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception while calling getRoPeMediaDO ", ex);
            throw new WebApplicationException();
        }
        responseMap.put("mediaStatus", Integer.valueOf(14));
        responseMap.put("isZipCreationInitiated", Boolean.valueOf(true));
        return responseMap;
    }

    /**
     * Replication details of one media on one office; the Criteria overload builds the map.
     */
    public List getMediaReplicationDetails(Long mediaId, Long remoteOfficeId) {
 try {
   Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));

   return getMediaReplicationDetails(criteria);
  } catch (APIException e) {
   throw new WebApplicationException(APIResponse.errorResponse(e));
  }
 }

    /**
     * Updates the task's latest status remarks with the value 7 and the generating-media message,
     * then starts replication again for the office the task is mapped to. Any failure becomes a
     * bare WebApplicationException.
     */
    public Map retryReplication(Long taskId) {
 Map responseMap = new HashMap();
 try {
  Long remoteOfficeId = OSDDeploymentUtil.getInstance().getTaskMappedRemoteOfficeID(taskId);
  Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);
  OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 7, I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH", new Object[0]));
  OSDPEMediaUtil.getInstance().initiateMediaReplication(taskId, remoteOfficeId);

 } catch (Exception e) {
  throw new WebApplicationException();
 }
  responseMap.put("isRetryReplicated", true);
 return responseMap;

 }

    /**
     * Reports true when the media exists and replication in progress is found. An unknown media id
     * raises OSDMEDIA0010, which the catch turns into a bare WebApplicationException.
     */
    public Map getMediaReplicationInProgressDetails(Long mediaId) {
 Map responseMap = new HashMap();
 try {
  responseMap.put("replicationInProgressDetails", false);
  DataObject mediaDo = MediaUtil.getInstance().getMediaDO(mediaId.longValue());
  if (mediaDo.isEmpty()) {
   throw new APIException("OSDMEDIA0010");
  }
  DataObject mediaReplicationDO = MediaUtil.getInstance().getMediaReplicationInProgress(mediaId);
  if (!mediaReplicationDO.isEmpty() && mediaReplicationDO != null) {
   responseMap.put("replicationInProgressDetails", true);
  }
 } catch (Exception e) {
  throw new WebApplicationException();
 }
 return responseMap;
 }

    /**
     * Updates the latest modified details with state 3, then sends each office a stop replication
     * message for its REPLICATION_ID. The response reports stopped even when nothing was in
     * progress.
     */
    public Map stopZeroTouchMediaReplication(Long mediaId) {
 Map responseMap = new HashMap();
 try {
  responseMap.put("isMediaReplicationStopped", true);
  DataObject mediaReplicationDO = MediaUtil.getInstance().getMediaReplicationInProgress(mediaId);
  OSDPEMediaUtil.getInstance().updateLatestMediaModifiedDetails(mediaId, -1L, -1L, false, 3);
  if (!mediaReplicationDO.isEmpty()) {
   Long roID = -1L;
   Long replicationID = -1L;
   Iterator<Row> iterator = mediaReplicationDO.getRows("MediaReplicationDetails");
   while (iterator.hasNext()) {
    Row mediaReplicationROw = iterator.next();
    roID = Long.parseLong(mediaReplicationROw.get("BRANCH_OFFICE_ID").toString());
    replicationID = Long.parseLong(mediaReplicationROw.get("REPLICATION_ID").toString());
    OSDRemoteOfficeUtil.getInstance().generateROMediaReplicationJSON(roID, mediaId, replicationID, true, 2, -1l);
   }
   responseMap.put("isMediaReplicationStopped", true);
  }
 } catch (APIException e) {
  throw new WebApplicationException(APIResponse.errorResponse(e));
 } catch (Exception e) {
  throw new WebApplicationException();
 }
 return responseMap;

 }

    /**
     * Returns a list with at most one map, built from the first matching row: sizes and speed as
     * Long, percent as Float, status as Integer, and remarks. No rows give an empty list. Any
     * failure, such as an absent value, becomes GENERIC0005.
     */
    public List getMediaReplicationDetails(Criteria criteria) throws APIException {
 try {
  List mediaReplicationList = new ArrayList();
  Map mediaReplicationMap = new HashMap();
  DataObject replicationDO = null;
  SelectQuery query = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
  query.addSelectColumn(Column.getColumn(null, "*"));
  query.setCriteria(criteria);
  SyMUtil.getInstance();
  replicationDO = SyMUtil.getPersistence().get(query);

  if (!replicationDO.isEmpty()) {
   mediaReplicationMap.put("totalSize", Long.valueOf(replicationDO.getFirstValue("MediaReplicationDetails", "TOTAL_SIZE").toString()));
   mediaReplicationMap.put("completedSize", Long.valueOf(replicationDO.getFirstValue("MediaReplicationDetails", "COMPLETED_SIZE").toString()));
   mediaReplicationMap.put("speed", Long.valueOf(replicationDO.getFirstValue("MediaReplicationDetails", "DOWNLOAD_SPEED").toString()));
   mediaReplicationMap.put("completedPercent", Float.valueOf(replicationDO.getFirstValue("MediaReplicationDetails", "COMPLETED_PERCENT").toString()));
   mediaReplicationMap.put("replicationStatus", Integer.valueOf(replicationDO.getFirstValue("MediaReplicationDetails", "REPLICATION_STATUS").toString()));
   mediaReplicationMap.put("remarks", replicationDO.getFirstValue("MediaReplicationDetails", "REMARKS").toString());
   mediaReplicationList.add(mediaReplicationMap);
  }
  return mediaReplicationList;
 } catch (Exception e) {
  mediaLogger.log(Level.WARNING, "Exception occurred while fetching media replication details...", e);
  throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
 }
 }

    /**
     * Suggests the next default name from a per-type counter kept in OSD parameters, and advances
     * the counter on every call whether or not the name is used. Example: usb with "usb-suffix" at
     * "4" returns "USBMedia4" and stores "5"; an unset counter gives "USBMedia0" and stores "1".
     * Types other than 1, 2 and 3 give IAM0005 as an error response.
     */
    public Map getDefaultMediaName(int mediaType) {
 Map responseMap = new HashMap();
 String mediaName, mediaSuffixValue, mediaSuffix;
 switch (mediaType) {
  case 1:
   mediaName = "PXEMedia";
   mediaSuffixValue = OSDUtil.getInstance().getOSDParameter("pxe-suffix");
   mediaSuffix = "pxe-suffix";
   break;
  case 2:
   mediaName = "USBMedia";
   mediaSuffixValue = OSDUtil.getInstance().getOSDParameter("usb-suffix");
   mediaSuffix = "usb-suffix";
   break;
  case 3:
   mediaName = "ISOMedia";
   mediaSuffixValue = OSDUtil.getInstance().getOSDParameter("iso-suffix");
   mediaSuffix = "iso-suffix";
   break;
  default:
   try {
    throw new APIException("IAM0005");
   } catch (APIException e) {
    throw new WebApplicationException(APIResponse.errorResponse(e));
   }
 }
 if (mediaSuffixValue == null) {
  mediaSuffixValue = "0";
  }
 OSDUtil.getInstance().updateOSDParameter(mediaSuffix, Integer.toString(Integer.parseInt(mediaSuffixValue) + 1));
  responseMap.put("defaultMediaName", mediaName + mediaSuffixValue);
 return responseMap;
 }

    /**
     * Validates a create request and stores the media with its drivers. It then links optional
     * vendor drivers and a kit download, publishes PXE media, and either starts creation or leaves
     * the media waiting. Remote office media are handed to that office's server.
     * isMediaCreationInitiatedSuccessfully is true on every path that does not throw.
     */
    public Map createMedia(Map mediaMap, User user, Long customerID, boolean excludeDisallowedDrivers) {
 Map responseMap = new HashMap();
 responseMap.put("isMediaCreationInitiatedSuccessfully", false);
 mediaLogger.log(Level.INFO, "[MediaService] createMedia Started..." + mediaMap);
 try {
  if (mediaMap == null || mediaMap.isEmpty()) {
   throw APIException.noDataAvailable();
  } else {
   // Drops the driver cache entry that getMediaDetails created for the edit screen.
   if(mediaMap.containsKey("driverCacheTimestamp") && !mediaMap.get("driverCacheTimestamp").toString().equalsIgnoreCase("")) {
     driverService.removeDriverTimestamp(Long.parseLong(mediaMap.get("driverCacheTimestamp").toString()));
   }
   // First round of required keys; only the first missing key is reported.
   String missingParam = !mediaMap.containsKey("isADKInstalled") ? "isADKInstalled" : !mediaMap.containsKey("addVendorDrivers") ? "addVendorDrivers" : !mediaMap.containsKey("winPeVersion") ? "winPeVersion" : null;

   if (missingParam != null) {
    @SuppressWarnings("static-access")
    APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
    throw exp;
   } else {
    Boolean isADKInstalled = Boolean.parseBoolean(mediaMap.get("isADKInstalled").toString()),
     addVendorDriver = Boolean.parseBoolean(mediaMap.get("addVendorDrivers").toString());
    String winPeVersion = mediaMap.get("winPeVersion").toString();

    List driverIdList = (ArrayList) mediaMap.get("driverIds");
    Boolean isAutoADKDownload = false;
    ArrayList<String> vendorDriverFileIdList = new ArrayList<>();
    // With vendor drivers, the library driver list may be empty; without them, at least one
    // driverIds entry is required.
    if (addVendorDriver) {
     missingParam = !mediaMap.containsKey("vendorDriverIds") ? "vendorDriverIds" : null;
     if (missingParam != null) {
      @SuppressWarnings("static-access")
      APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
      throw exp;
     } else {
      vendorDriverFileIdList = (ArrayList) mediaMap.get("vendorDriverIds");
      if (vendorDriverFileIdList == null || vendorDriverFileIdList.isEmpty()) {
       @SuppressWarnings("static-access")
       APIException exp = new APIException("GENERIC0003", null, new String[]{"vendorDriverIds"});
       throw exp;
      } else {
       driverService.validateVendorIds(vendorDriverFileIdList);
      }
     }
    } else {
     if (driverIdList == null || driverIdList.isEmpty()) {
      @SuppressWarnings("static-access")
      APIException exp = new APIException("GENERIC0003", null, new String[]{"driverIds"});
      throw exp;
     }
    }
    Map winPeDownloadMap = new HashMap();
    // When the kit is missing, the client must say whether to download it. With isAutoADKDownload
    // true, the winPeDownloadDetails map (winPeVersion, installPath, downloadPath,
    // isDeleteDownload) is required; mapMediaToPeToolInstallation validates it later.
    if (!isADKInstalled) {
     missingParam = !mediaMap.containsKey("isAutoADKDownload") ? "isAutoADKDownload" : null;
     if (missingParam != null) {
      @SuppressWarnings("static-access")
      APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
      throw exp;
     } else {
      isAutoADKDownload = Boolean.parseBoolean(mediaMap.get("isAutoADKDownload").toString());
      if (isAutoADKDownload) {
       missingParam = !mediaMap.containsKey("winPeDownloadDetails") ? "winPeDownloadDetails" : null;
       if (missingParam != null) {
        @SuppressWarnings("static-access")
        APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
        throw exp;
       } else {
        winPeDownloadMap = (Map) mediaMap.get("winPeDownloadDetails");
       }
      }
     }
    }

    // Second round of required keys; driverIds must be present even when empty because vendor
    // drivers are used.
    missingParam = !mediaMap.containsKey("mediaType") ? "mediaType" : !mediaMap.containsKey("mediaName") ? "mediaName" : !mediaMap.containsKey("peMediaArchitecture") ? "peMediaArchitecture" : !mediaMap.containsKey("peToolPath") ? "peToolPath" :
                    !mediaMap.containsKey("driverIds") ? "driverIds" : !mediaMap.containsKey("winPeVersion") ? "winPeVersion" : null;

    if (missingParam != null) {
     @SuppressWarnings("static-access")
     APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
     throw exp;
    } else {
     int mediaType = Integer.parseInt(mediaMap.get("mediaType").toString());
     // Without remoteOfficeId, the media is created for the local office.
     Long remoteOfficeId = mediaMap.containsKey("remoteOfficeId") ? Long.parseLong(mediaMap.get("remoteOfficeId").toString()) : OSDConstants.LOCAL_OFFICE.longValue();
     Boolean isROMediaCreation = !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE);

     if (isROMediaCreation) {
      osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
      if(!OSDUtil.getInstance().isDSMediaCreationEnabled()){
       throw new APIException("OSDMEDIA0017");
      }
      if(!DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)){
       throw new APIException("OSDCOMMON0030");
      }
     }
     // Local PXE media need the publishing keys. remoteOfficeIds lists the offices that will host
     // the media, including the local office id as a string.
     if (mediaType == 1 && !isROMediaCreation) {
      missingParam = !mediaMap.containsKey("publishToAllRO") ? "publishToAllRO" : !mediaMap.containsKey("remoteOfficeIds") ? "remoteOfficeIds" : null;
      if (missingParam != null) {
       @SuppressWarnings("static-access")
       APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
       throw exp;
      }
     }
     if (mediaType != 2 && mediaType != 3 && mediaType != 1) {
      @SuppressWarnings("static-access")
      APIException exp = new APIException("IAM0005", "mediaType", new String[0]);
      throw exp;
     } else {
      commonService.trimValues(mediaMap, new String[]{"mediaName"});
      String mediaName = mediaMap.get("mediaName").toString().trim();
      Boolean isRecreate = false;
      if (mediaMap.containsKey("isRecreate")) {
       isRecreate = Boolean.parseBoolean(mediaMap.get("isRecreate").toString());
      }
      // Name uniqueness is checked only for new media; a recreate reuses the existing name.
      if(!isRecreate && !MediaUtil.getInstance().validatePEMediaName(mediaName)) {
       throw new APIException("OSDMEDIA0012");
      }
      int mediaArchitecture = Integer.parseInt(mediaMap.get("peMediaArchitecture").toString());
      String toolPath = mediaMap.get("peToolPath").toString();
      List remoteOfficeList = new ArrayList();
      if (mediaType == 1 && !isROMediaCreation) {
       remoteOfficeList = (ArrayList) mediaMap.get("remoteOfficeIds");
       osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeList);
      }
      long oldMediaID = -1;
      // peMediaArchitecture must be one of MediaServiceConstants.MEDIA_ARCHITECTURE_TYPE_FILTERS,
      // and winPeVersion must be one of OLD_WIN_PE_VERSIONS, compared as strings.
      if (IntStream.of(MediaServiceConstants.MEDIA_ARCHITECTURE_TYPE_FILTERS).noneMatch(x -> x == mediaArchitecture)) {
       @SuppressWarnings("static-access")
       APIException exp = new APIException("IAM0005", "peMediaArchitecture", new String[0]);
       throw exp;
      }

      if (!Arrays.asList(MediaServiceConstants.OLD_WIN_PE_VERSIONS).contains(winPeVersion)) {
       @SuppressWarnings("static-access")
       APIException exp = new APIException("IAM0005", "winPeVersion", new String[0]);
       throw exp;
      }

      // Names flagged by FileUploadUtil are refused, since the name becomes a folder and file name
      // under osdPEMedia.
      if (FileUploadUtil.hasVulnerabilityInFileName(mediaName)) {
       throw new APIException("GENERIC0005");
      }
       else {
        // Recreate removes the old media's files and keeps its id, so that its task and
        // replication mappings can be moved to the new media below.
        if(isRecreate){
         mediaLogger.log(Level.INFO,"[MediaService] inside recreate");
        try {
         deleteMediaFiles(mediaName);
         DataObject peMediaDetailsDO = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), mediaName, QueryConstants.EQUAL, false));
         if(!peMediaDetailsDO.isEmpty()) {
          oldMediaID  = Long.valueOf(peMediaDetailsDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
          removeROMapping(oldMediaID);
         }
        } catch (Exception ex) {
         mediaLogger.log(Level.INFO,"Exception in deleting existing details : "+ex);
         throw new WebApplicationException();
        }
        }
       // Returns -1 when the insert failed with a non-database exception; a database failure
       // throws instead.
       Long addedMediaId = addMediaToCreate(mediaName, mediaArchitecture, driverIdList, toolPath, mediaType,user, winPeVersion,customerID, remoteOfficeId, excludeDisallowedDrivers);
       responseMap.put("mediaId", addedMediaId);
       if (addVendorDriver) {
        DriverUtil.getInstance().updateFailedVendorDriverStatus(vendorDriverFileIdList);
        DriverUtil.getInstance().mapMediaToVendorDriver(addedMediaId, vendorDriverFileIdList);
       }
       // Records a kit job row with status -1 linked to the new media; nothing in this method
       // starts the download.
       if (isAutoADKDownload) {
        mapMediaToPeToolInstallation(winPeDownloadMap, addedMediaId,remoteOfficeId);
       }
       if(addedMediaId != -1 && mediaType == 1){
        addPXEMediaToPublish(addedMediaId, remoteOfficeList);
       }
       // Each mapping table found for the old id is repointed to the new id, and replication rows
       // are also marked as not latest. The old media row is then deleted through deletePEMedia.
       if (isRecreate) {
        Criteria oldMediaCriteria = new Criteria(new Column("PEMediaDetails", "PE_MEDIA_ID"), oldMediaID, QueryConstants.EQUAL);
        DataObject mediaMappingDO = MediaUtil.getInstance().getMediaMappingsDetailsDO(oldMediaCriteria);
        if(mediaMappingDO.containsTable("SDTaskDetails")) {
         mediaMappingDO.set("SDTaskDetails","PE_MEDIA_ID",addedMediaId);
        }
        if(mediaMappingDO.containsTable("ToolDownloadToMediaMapping")) {
         mediaMappingDO.set("ToolDownloadToMediaMapping","PE_MEDIA_ID",addedMediaId);
        }
        if(mediaMappingDO.containsTable("SDMediaDownloadDetails")) {
         mediaMappingDO.set("SDMediaDownloadDetails","PE_MEDIA_ID",addedMediaId);
        }
        if(mediaMappingDO.containsTable("TaskToPEMediaRel")) {
         mediaMappingDO.set("TaskToPEMediaRel","PE_MEDIA_ID",addedMediaId);
        }
        if(mediaMappingDO.containsTable("MediaReplicationDetails")) {
         mediaMappingDO.set("MediaReplicationDetails","PE_MEDIA_ID",addedMediaId);
         mediaMappingDO.set("MediaReplicationDetails","IS_LATEST_MEDIA",false);
        }
        SyMUtil.getPersistence().update(mediaMappingDO);
        deletePEMedia(oldMediaID);
       }

       DataObject mediaDo = MediaUtil.getInstance().getMediaDO(addedMediaId.longValue());
       Row mediaRow = mediaDo.getRow("PEMediaDetails");

       // Remote office creation schedules an event timeout (5), sends the creation request to the
       // office server, and sets MEDIA_CURRENT_STATUS to 1.
       if(isROMediaCreation) {
        List<Long>peMediaIDs = new ArrayList<>();
        peMediaIDs.add(addedMediaId);
        OSDUtil.getInstance().invokeEventTimeoutScheduler(peMediaIDs, 5);
        JSONObject mediaCreationRequest = OSDPEMediaUtil.getInstance().constructMediaCreationRequest(mediaRow, 1);
        DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeId, mediaCreationRequest.toString());
        OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(1));
        Boolean publishToAllRO = mediaMap.containsKey("publishToAllRO") && Boolean.parseBoolean(mediaMap.get("publishToAllRO").toString());
        // Publishing to all offices for a remote office PXE media replaces that office's mapping
        // with one to the new media.
        if (mediaType == 1 && publishToAllRO) {
         DataObject roPeMediaDO = MediaUtil.getInstance().getRoPeMediaDO(remoteOfficeId);
         if (!roPeMediaDO.isEmpty()) {
          roPeMediaDO.deleteRows("PeMediaToBranchOfficeRel", new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
         }
         Row peMediaToBRanchOfficeRel = new Row("PeMediaToBranchOfficeRel");
         peMediaToBRanchOfficeRel.set("PE_MEDIA_ID", addedMediaId);
         peMediaToBRanchOfficeRel.set("BRANCH_OFFICE_ID", remoteOfficeId);
         roPeMediaDO.addRow(peMediaToBRanchOfficeRel);
         SyMUtil.getPersistence().add(roPeMediaDO);
        }
       }
       // Returns here when the kit is absent or a media job is running. Remote office creation has
       // just set MEDIA_CURRENT_STATUS to 1, so that path normally returns here as well. Without
       // an automatic kit download, the media waits at -4 with a manual-download remark.
       if (!isADKInstalled || isMediaCreationInProgress() != 0) {
        responseMap.put("isMediaCreationInitiatedSuccessfully", true);
        if (!isADKInstalled && !isAutoADKDownload) {
         MediaUtil.getInstance().updatePeMediaStatus(addedMediaId, -4, I18N.getMsg("osd.media.common.MANUAL_DOWNLOAD_MSG", new Object[0]));
        }
         mediaLogger.log(Level.INFO, "[MediaService] createMedia End returning since ...");
        return responseMap;
       }
       // Local creation starts at once only when nothing else is running and no vendor driver
       // download is in progress.
       if (isMediaCreationInProgress() == 0 && !driverService.isVendorDriverDownloadInProgress() && !isROMediaCreation) {
        OSDPEMediaUtil.getInstance().initiateMediaCreation();
       }
       responseMap.put("mediaStatus", 1);

      }
     }
    }
   }

  }
  responseMap.put("isMediaCreationInitiatedSuccessfully", true);
  mediaLogger.log(Level.INFO, "[MediaService] createMedia End...");
  return responseMap;
 } catch (APIException e) {
  throw new WebApplicationException(APIResponse.errorResponse(e));
 } catch (Exception e) {
  mediaLogger.log(Level.WARNING, "Exception while creating media", e);
  throw new WebApplicationException();
 }
 }

    /**
     * Validates the download request and records it as a PEToolInstallationDetails row (status -1,
     * 0 percent, all three features to install), plus the MediaToPeToolInstallationDetails link
     * that getPeToolDownloadDetails reads. The tool id for the link is read back from the added
     * row.
     */
    private void mapMediaToPeToolInstallation(Map winPeDownloadMap, long mediaId, long remoteOfficeId) throws Exception {
        int winPeVersion = Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString());
        String installPath = winPeDownloadMap.get("installPath").toString();
        String downloadPath = winPeDownloadMap.get("downloadPath").toString();
        Boolean isDeleteDownload = Boolean.valueOf(winPeDownloadMap.get("isDeleteDownload").toString());
        validateWinPeDownloadDetails(winPeVersion, installPath, downloadPath, remoteOfficeId);
        Row toolDownloadRow = new Row("PEToolInstallationDetails");
        try {
            DataObject toolInstallationDO = SyMUtil.getPersistence().constructDataObject();
            toolDownloadRow.set("PE_TOOL_VERSION", winPeVersion);
            toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", installPath);
            toolDownloadRow.set("PE_TOOL_DELETE", isDeleteDownload);
            toolDownloadRow.set("PROCESS_ID", -1);
            toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", downloadPath);
            toolDownloadRow.set("PE_TOOL_STATUS", -1);
            toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
            toolDownloadRow.set("INSTALL_USMT", true);
            toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
            toolDownloadRow.set("COMPLETED_PERCENT", 0);
            toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
            toolDownloadRow.set("REMARKS", I18N.getMsg("osd.common.YET_TO_DOWNLOAD"));
            toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            toolInstallationDO.addRow(toolDownloadRow);
            SyMUtil.getPersistence().add(toolInstallationDO);

            long peToolId = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());

            Row mediaToPeToolInstallationRow = new Row("MediaToPeToolInstallationDetails");
            mediaToPeToolInstallationRow.set("PE_MEDIA_ID", mediaId);
            mediaToPeToolInstallationRow.set("PE_TOOL_ID", peToolId);
            DataObject mediaToPeToolInstallationDO = SyMUtil.getPersistence().constructDataObject();
            mediaToPeToolInstallationDO.addRow(mediaToPeToolInstallationRow);
            SyMUtil.getPersistence().add(mediaToPeToolInstallationDO);

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Caught exception in  mapMediaToPeToolInstallation :", e);
            throw e;
        }
    }

    /**
     * Runs local media creation on a new thread. Vendor driver downloads for the media start
     * first, and a lookup failure ends the thread. If another media job holds
     * MEDIA_CURRENT_STATUS, the thread returns without touching it. Otherwise it sets the gate to
     * 1, and the finally block resets it to 0 and updates vendor driver statuses on every later
     * exit. That includes the early return when no vendor driver was downloaded.
     */
    public void initiateMediaCreation(final Row mediaRow) {
        new Thread() {
            @Override
            public void run() {
                Long mediaId = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString());
                boolean isVendorDriverMappedToMedia;
                try {
                    isVendorDriverMappedToMedia = !DriverUtil.getInstance().getMediaDriverVendorDO(mediaId).isEmpty();
                    if (isVendorDriverMappedToMedia) {
                        driverService.initiateDriverVendorDownload(mediaId);
                    }
                } catch (DataAccessException e) {
                    mediaLogger.log(Level.INFO, "[MediaService] initiateMediaCreation : DataAccessException while getting vendor drivers mapped to media");
                    return;
                } catch (Exception e) {
                    mediaLogger.log(Level.INFO, "[MediaService] initiateMediaCreation : Exception while downloading vendor drivers");
                    return;
                }
                if (isMediaCreationInProgress() != 0) {
                    mediaLogger.log(Level.INFO, "[MediaService] initiateMediaCreation : Return  due to another media creation is in progress");
                    return;
                }
                mediaLogger.log(Level.INFO, "[MediaService] Initiating Media creation");
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(1));
                int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());
                int mediaArchitecture = Integer.parseInt(mediaRow.get("PE_MEDIA_ARCHITECTURE").toString());
                String mediaName = mediaRow.get("PE_MEDIA_NAME").toString();
                try {
                    // When vendor drivers are mapped but none has finished downloading, the media
                    // is failed with status 3 rather than built without them.
                    if (isVendorDriverMappedToMedia && !driverService.isAtLeastOneVendorDriversDownloaded(mediaId)) {
                        mediaLogger.log(Level.INFO, "Vendor driver download is in-progress for the media, hence quiting media creation for media : {0}",
                                new Object[]{mediaName});
                        MediaUtil.getInstance().updatePeMediaStatus(mediaId, 3, I18N.getMsg("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED"));
                        OSDPEMediaUtil.getInstance().updateCreateEvent(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), mediaName + "@@@" + I18N.getMsg("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED"), false);
                        return;
                    }
                    // Status 1 marks the media in progress before the native call builds it in its
                    // temporary path. The native response JSON is then processed the same way as a
                    // remote office response.
                    MediaUtil.getInstance().updatePeMediaStatus(mediaId, 1, I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));
                    JSONObject mediaCreationRequest = OSDPEMediaUtil.getInstance().constructMediaCreationRequest(mediaRow, 1);
                    String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow);
                    // The server hash id is passed to the native creator as its last argument.
                    String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
                    String mediaCreationNativeResponseString = OSDWinAccessProvider.getInstance().createPEMedia(mediaStoredPath,
                            mediaCreationRequest.toString(), 1, serverInstalledTime);
                    mediaLogger.log(Level.INFO, "Media creation response : {0}", new Object[]{mediaCreationNativeResponseString});
                    OSDRemoteOfficeUtil.getInstance().processROResponseJSON(mediaCreationNativeResponseString);
                } catch (Exception e) {
                    // On failure the media is set to 3, partial files under its name are removed,
                    // and failure code 80103 is tracked.
                    MediaUtil.getInstance().updatePeMediaStatus(mediaId, 3, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                    deleteMediaFiles(mediaName);
                    OSDMETrackUtil.getInstance().invokeMediaCreationFailedMETrackListener(getMediaType(mediaType), getMediaArchitecture(mediaArchitecture), -1, 0, 80103);
                    mediaLogger.log(Level.WARNING, "Exception in initiateMediaCreation : ", e);
                } finally {
                    updateDriverVendorFileStatusToMedia(mediaId);
                    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                }
            }
        }.start();
    }

    /**
     * Copies each vendor download outcome onto the media mapping. Rows whose mapping status is not
     * 11 become 9 when the vendor file status is 7 or 8, and 10 otherwise; all are saved in one
     * update. Errors are only logged.
     */
    public void updateDriverVendorFileStatusToMedia(Long mediaId) {
        try {
            DataObject mediaDriverVendorDO = DriverUtil.getInstance().getMediaDriverVendorDO(mediaId);
            if (mediaDriverVendorDO != null && !mediaDriverVendorDO.isEmpty()) {
                Iterator<Row> rows = mediaDriverVendorDO.getRows("MediaToDriverVendorsMapping", new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "STATUS"), 11, QueryConstants.NOT_EQUAL));
                while (rows.hasNext()) {
                    Row mediaToDriverRow = rows.next();
                    long driverFileId = Long.parseLong(mediaToDriverRow.get("DRIVER_VENDOR_FILE_ID").toString());
                    Row driverVendorStatusRow = mediaDriverVendorDO.getRow("DriverVendorFileStatus", new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), driverFileId, QueryConstants.EQUAL));
                    int driverVendorStatus = Integer.parseInt(driverVendorStatusRow.get("STATUS").toString());
                    if (driverVendorStatus == 7 || driverVendorStatus == 8) {
                        mediaToDriverRow.set("STATUS", 9);
                        mediaToDriverRow.set("REMARKS", I18N.getMsg("osd.driver.VENDOR_DRIVER_ADDED"));
                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_ADDED_TO_MEDIA");

                    } else {
                        mediaToDriverRow.set("STATUS", 10);
                        mediaToDriverRow.set("REMARKS", I18N.getMsg("osd.driver.VENDOR_DRIVER_FAILED_TO_ADD"));
                        OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("VENDOR_DRIVER_FAILED_TO_ADDED_TO_MEDIA");
                    }
                    mediaDriverVendorDO.updateRow(mediaToDriverRow);
                }
                SyMUtil.getPersistence().update(mediaDriverVendorDO);
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in updateDriverVendorFileStatusToMedia", e);
        }
    }

    /**
     * Returns, as strings, the offices a media is mapped to, plus the local office id when its
     * PXEPEMedia row has IS_HOSTED true.
     */
    public ArrayList<String> getRemoteOfficeIdsToPublish(Long mediaId) throws Exception {
        ArrayList<String> roIDs = new ArrayList<>();
        DataObject roPeMediaDO = MediaUtil.getInstance().getRoPeMediaDO((Long) null);
        if (!roPeMediaDO.isEmpty()) {
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
            Iterator<Row> rows = roPeMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
            while (rows.hasNext()) {
                Row row = rows.next();
                Long remoteOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
                roIDs.add(remoteOfficeId.toString());
            }
        }
        SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
        pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
        pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
        pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject pxeHostedDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
        if (!pxeHostedDetails.isEmpty()) {
            Row pxeMediaRow = pxeHostedDetails.getFirstRow("PXEPEMedia");
            Boolean isLocalOfficeHosted = Boolean.parseBoolean(pxeMediaRow.get("IS_HOSTED").toString());
            if (isLocalOfficeHosted) {
                roIDs.add(OSDConstants.LOCAL_OFFICE.toString());
            }
        }
        return roIDs;
    }

    /**
     * Replaces the media's PXEPEMedia row with one naming this server. The local office hosts the
     * media when remoteOfficeList holds the local office id as a string; this first clears the
     * default flag on other PXE media. Each other entry is mapped to its office with publish
     * status -1. A failure for one office stops the loop with WebApplicationException, after the
     * earlier offices were already mapped.
     */
    private void addPXEMediaToPublish(Long addedMediaId, List remoteOfficeList) throws Exception {
        //removing the existing hosted details of the media
        Criteria PXEMediaCriteria = new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), addedMediaId, QueryConstants.EQUAL);
        SyMUtil.getPersistence().delete(PXEMediaCriteria);
        //adding PE media to PXE Hosted media
        DataObject pxeMediaDO = SyMUtil.getPersistence().constructDataObject();
        Row pxeMediaRow = new Row("PXEPEMedia");
        pxeMediaRow.set("PE_MEDIA_ID", addedMediaId);
        pxeMediaRow.set("PXE_SERVER_NAME", OSDUtil.getInstance().getServerDetailsHash().get("SERVER_MAC_NAME").toString());
        if (remoteOfficeList.contains(OSDConstants.LOCAL_OFFICE.toString())) {
            MediaUtil.getInstance().unMarkAllPXEMediaDefault(null);
            pxeMediaRow.set("IS_HOSTED", true);
            OSDPEMediaUtil.getInstance().updatePublishEvent(MediaUtil.getInstance().getMediaDO(addedMediaId.longValue()).getFirstValue("PEMediaDetails", "PE_MEDIA_NAME") + "@@@" + "Local Office", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true);
        }
        pxeMediaDO.addRow(pxeMediaRow);
        SyMUtil.getPersistence().add(pxeMediaDO);

        for (Object remoteOfficeIdObj : remoteOfficeList) {
            Long remoteOfficeId = Long.parseLong(remoteOfficeIdObj.toString());
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                try {
                    MediaUtil.getInstance().addOrUpdatePeMediaToRO(remoteOfficeId, addedMediaId, true);
                    OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(remoteOfficeId, -1, null);
                } catch (Exception e) {
                    mediaLogger.log(Level.WARNING, "Exception while adding media to publish pxe ", e);
                    throw new WebApplicationException();
                }
            }
        }
    }

    /**
     * Inserts the PEMediaDetails row in status -4, with a yet-to-create remark and its temporary
     * path, then adds drivers and locale. A DataAccessException is rethrown as
     * WebApplicationException. Other exceptions are only logged: the result is -1 if the insert
     * had not happened yet, or the new id if a later step failed.
     */
    private Long addMediaToCreate(String mediaName, int mediaArchitecture, List driverIdList, String toolPath,
            int mediaType, User user, String winPeVersion, Long customerID, Long remoteOfficeId, boolean excludeDisallowedDrivers) {
        long mediaId = -1;
        try {
            Row peMediaRow = new Row("PEMediaDetails");
            DataObject peMediaDO = SyMUtil.getPersistence().constructDataObject();

            String remarks = I18N.getMsg("osd.media.common.YET_TO_CREATE_MEDIA");
            String peMediaTemporaryDirectory = getPEMediaTemporaryDirectory(remoteOfficeId, mediaName);
            peMediaRow.set("PE_MEDIA_NAME", mediaName);
            peMediaRow.set("PE_TOOL_PATH", toolPath);
            peMediaRow.set("PE_TOOL_VERSION", winPeVersion);
            peMediaRow.set("PE_MEDIA_ARCHITECTURE", mediaArchitecture);
            peMediaRow.set("TEMP_PATH", peMediaTemporaryDirectory);
            peMediaRow.set("CREATED_TIME", System.currentTimeMillis());
            peMediaRow.set("PE_MEDIA_TYPE", mediaType);
            peMediaRow.set("MEDIA_STATUS", -4);
            peMediaRow.set("CUSTOMER_ID", customerID);
            peMediaRow.set("CREATED_BY", user.getDisplayName());
            peMediaRow.set("REMARKS", remarks);
            peMediaRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
            peMediaRow.set("UPDATED_TIME", System.currentTimeMillis());
            peMediaDO.addRow(peMediaRow);
            // The generated PE_MEDIA_ID is read from the DataObject that add returns.
            mediaId = Long.parseLong(SyMUtil.getPersistence().add(peMediaDO).getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
            addDriverToMedia(mediaId, driverIdList, excludeDisallowedDrivers);
            addLocaleToMedia(mediaId);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception While adding media ", e);
            throw new WebApplicationException();
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception While adding media ", e);
        }
        return mediaId;
    }

    /**
     * Brings the SelectedPEDrivers rows of a media in line with the requested driver ids. Drivers
     * no longer requested, or disallowed when excludeDisallowedDrivers is set, are marked 2.
     * Requested drivers already marked 2 go back to -1. Requested drivers with no row are inserted
     * at -1 with a yet-to-add remark. Example: rows {1, 2 at status 2} and request ["2","3"]
     * without exclusion: 1 is set to 2, 2 is set to -1, and a row for 3 is added.
     */
    private void addDriverToMedia(long mediaId, List driverIdList, boolean excludeDisallowedDrivers) throws Exception {
        ArrayList<Long> disallowedMediaDriversId = new ArrayList(driverService.getDisallowedDriversLists().keySet());
        ArrayList<Long> existingDrivers = new ArrayList(getMediaSelectedDrivers(mediaId, null).keySet());
        Criteria driverExistingStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), 2, QueryConstants.EQUAL);
        // Not existing Drivers i.e status = 2
        ArrayList<Long> nonExistingDrivers = new ArrayList(getMediaSelectedDrivers(mediaId, driverExistingStatusCriteria).keySet());
        if (!existingDrivers.isEmpty()) {
            ArrayList<Long> deletedDriverList = new ArrayList();
            ArrayList<Long> convertYetToAddDrivers = new ArrayList();
            ArrayList<Long> newDriverList = new ArrayList();
            for (Long driverId : existingDrivers) {
                // Existing ids are compared as strings against the request list, so that list must
                // hold strings for kept drivers to be recognised.
                if (!driverIdList.contains(String.valueOf(driverId))) {
                    deletedDriverList.add(driverId);
                } else if (excludeDisallowedDrivers && !disallowedMediaDriversId.isEmpty()) { //Add this in media to exclude disallowed Drivers
                    if (disallowedMediaDriversId.contains(driverId)) {  //Except disallowed Drivers
                        deletedDriverList.add(driverId);
                    }
                }
            }

            for (Object driverIdObj : driverIdList) {
                Long driverId = Long.parseLong(driverIdObj.toString());
                // Request ids are parsed to Long for this comparison with existing rows.
                if (!existingDrivers.contains(driverId)) {
                    if (excludeDisallowedDrivers) {
                        if (disallowedMediaDriversId.isEmpty() || !disallowedMediaDriversId.contains(driverId)) {
                            newDriverList.add(driverId);
                        }
                    } else {
                        newDriverList.add(driverId);
                    }
                } else {
                    if (nonExistingDrivers.contains(driverId)) {
                        if (excludeDisallowedDrivers) {
                            if (disallowedMediaDriversId.isEmpty() || !disallowedMediaDriversId.contains(driverId)) {
                                convertYetToAddDrivers.add(driverId);
                            }
                        } else {
                            convertYetToAddDrivers.add(driverId);
                        }
                    }

                }
            }

            if (!deletedDriverList.isEmpty()) {
                MediaUtil.getInstance().updateMediaDriverStatus(deletedDriverList, mediaId, 2);
            }
            if (!convertYetToAddDrivers.isEmpty()) {
                MediaUtil.getInstance().updateMediaDriverStatus(convertYetToAddDrivers, mediaId, -1);
            }
            // After this, only new drivers remain to be inserted.
            driverIdList = newDriverList;
        } else {
            // For a media with no driver rows yet, the request is only filtered for disallowed
            // drivers, and each remaining id is inserted.
            if (excludeDisallowedDrivers) {
                ArrayList<Long> newDriverList = new ArrayList();
                for (Object driverIdObj : driverIdList) {
                    Long driverId = Long.parseLong(driverIdObj.toString());
                    if (disallowedMediaDriversId.isEmpty() || !disallowedMediaDriversId.contains(driverId)) {
                        newDriverList.add(driverId);
                    }
                }
                driverIdList = newDriverList;
            }
        }

        // An empty list adds an empty DataObject.
        DataObject mediaINFMappingDO = SyMUtil.getPersistence().constructDataObject();
        for (int index = 0; index < driverIdList.size(); index++) {
            Row mediaINFMappingRow = new Row("SelectedPEDrivers");
            mediaINFMappingRow.set("PE_MEDIA_ID", mediaId);
            mediaINFMappingRow.set("PE_MEDIA_DRIVER_ID", driverIdList.get(index));
            mediaINFMappingRow.set("STATUS", -1);
            mediaINFMappingRow.set("REMARKS", I18N.getMsg("osd.media.driver.YET_TO_ADD"));
            mediaINFMappingDO.addRow(mediaINFMappingRow);
        }
        SyMUtil.getPersistence().add(mediaINFMappingDO);
    }

    /**
     * Returns status, remarks and failed drivers (status 1) of one media, all as strings. Id -1
     * gives noDataAvailable and an unknown id gives GENERIC0003. A database error is logged and
     * the map built so far is returned.
     */
    public Map mediaStatus(long mediaId) {
        Map responseMap = new HashMap();
        try {
            if (mediaId == -1) {
                throw APIException.noDataAvailable();
            }
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
            if (mediaDo.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"mediaId"});
            }
            responseMap.put("mediaId", mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
            responseMap.put("mediaStatus", mediaDo.getFirstValue("PEMediaDetails", "MEDIA_STATUS").toString());
            responseMap.put("remarks", mediaDo.getFirstValue("PEMediaDetails", "REMARKS").toString());
            Iterator<Row> drivers = SyMUtil.getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)).getRows("SelectedPEDrivers");
            ArrayList failedMediaDriversList = new ArrayList();
            while (drivers.hasNext()) {
                Row driver = drivers.next();
                int driverStatus = Integer.parseInt(driver.get("STATUS").toString());
                if (driverStatus == 1) {
                    failedMediaDriversList.add(driver.get("PE_MEDIA_DRIVER_ID"));
                }
            }
            responseMap.put("failedDrivers", failedMediaDriversList);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Error in getting media status ", e);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return responseMap;
    }

    /**
     * Validates a modify or update request and hands it to the overload. With isUpdate, the
     * driver, vendor and office lists are taken from the stored media by populateMediaDetails,
     * replacing whatever the request sent. Zero touch media folders and replication state are
     * reset before the remote office reachability check, and a recreate removes the media files
     * first.
     */
    public Map modifyMedia(Map mediaMap, boolean excludeDisallowedDrivers) {
        boolean isUpdate = false;
        Boolean isRecreate = false;
        Map responseMap = new HashMap();
        try {
            if (mediaMap == null || mediaMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            if (!mediaMap.containsKey("mediaId")) {
                throw new APIException("GENERIC0003", null, new String[]{"mediaId"});
            }
            if (mediaMap.containsKey("driverCacheTimestamp") && !mediaMap.get("driverCacheTimestamp").toString().equalsIgnoreCase("")) {
                driverService.removeDriverTimestamp(Long.parseLong(mediaMap.get("driverCacheTimestamp").toString()));
            }
            Long mediaId = Long.parseLong(mediaMap.get("mediaId").toString());
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(mediaId.longValue());
            if (mediaDo.isEmpty()) {
                throw new APIException("OSDMEDIA0010");
            }
            if (mediaMap.containsKey("isRecreate")) {
                isRecreate = Boolean.parseBoolean(mediaMap.get("isRecreate").toString());
            }
            if (mediaMap.containsKey("isUpdate")) {
                isUpdate = Boolean.parseBoolean(mediaMap.get("isUpdate").toString());
                // Runs before the missing-key check, so an update request needs only mediaId and
                // isUpdate.
                populateMediaDetails(mediaId, mediaMap);
            }
            String missingParam = !mediaMap.containsKey("remoteOfficeIds") ? "remoteOfficeIds" : !mediaMap.containsKey("driverIds") ? "driverIds" : !mediaMap.containsKey("addVendorDrivers") ? "addVendorDrivers" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            Boolean addVendorDriver = Boolean.parseBoolean(mediaMap.get("addVendorDrivers").toString());
            ArrayList<String> vendorDriverFileIdList = new ArrayList();
            if (addVendorDriver) {
                missingParam = !mediaMap.containsKey("vendorDriverIds") ? "vendorDriverIds" : null;
                if (missingParam != null) {
                    throw new APIException("GENERIC0003", null, new String[]{missingParam});
                }
                vendorDriverFileIdList = (ArrayList) mediaMap.get("vendorDriverIds");
                if (vendorDriverFileIdList == null || vendorDriverFileIdList.isEmpty()) {
                    throw new APIException("GENERIC0003", null, new String[]{"vendorDriverIds"});
                }
                driverService.validateVendorIds(vendorDriverFileIdList);
            }
            List driversList = (ArrayList) mediaMap.get("driverIds");
            List remoteOfficeIds = (ArrayList) mediaMap.get("remoteOfficeIds");
            Boolean publishToAllRO = mediaMap.containsKey("publishToAllRO") ? Boolean.parseBoolean(mediaMap.get("publishToAllRO").toString()) : false;
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeIds);
            Row mediaDetailsRow = mediaDo.getFirstRow("PEMediaDetails");
            Long remoteOfficeId = Long.parseLong(mediaDetailsRow.get("BRANCH_OFFICE_ID").toString());
            // Done before the reachability check, so an unreachable office still has its zero
            // touch folder removed.
            OSDPEMediaUtil.getInstance().deleteZeroTouchMediaFolder(mediaDetailsRow);
            OSDPEMediaUtil.getInstance().updateModifiedMediaForReplication(mediaId);
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE) && !DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)) {
                throw new APIException("OSDCOMMON0030");
            }
            if (isRecreate) {
                deleteMediaFiles(mediaDetailsRow.get("PE_MEDIA_NAME").toString());
            }
            // The overload logs and marks its own failures without throwing, so this method
            // reports initiated true even then.
            modifyMedia(mediaId.longValue(), mediaDetailsRow, driversList, remoteOfficeIds, vendorDriverFileIdList, isUpdate, remoteOfficeId, excludeDisallowedDrivers);
            responseMap.put("isMediaCreationInitiatedSuccessfully", true);
            responseMap.put("mediaId", mediaId);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in modifying Media : ", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Fills a request map from the stored media. Vendor file ids and addVendorDrivers come from
     * vendorDriverDetails, and driverIds from the keys of addedDrivers (Long ids). For PXE media,
     * the mapped office ids are added as strings, plus the local office id when this media is the
     * published local PXE media.
     */
    private void populateMediaDetails(Long mediaId, Map mediaMap) {
        Map mediaDetails = getMediaDetails(mediaId, false);
        Boolean addVendorDriver = false;
        List vendorIDs = new ArrayList();
        if (mediaDetails.containsKey("vendorDriverDetails") && (mediaDetails.get("vendorDriverDetails") != null)) {
            List vendorDriverDetails = (List) mediaDetails.get("vendorDriverDetails");
            if (vendorDriverDetails.size() > 0) {
                addVendorDriver = true;
                for (int i = 0; i < vendorDriverDetails.size(); i++) {
                    Map driverVendorDetails = (Map) vendorDriverDetails.get(i);
                    vendorIDs.add(driverVendorDetails.get("driverVendorFileId").toString());
                }
            }
        }
        mediaMap.put("addVendorDrivers", addVendorDriver);
        mediaMap.put("vendorDriverIds", vendorIDs);
        HashMap mediaDetailsDriverMap = (HashMap) mediaDetails.get("addedDrivers");
        mediaMap.put("driverIds", new ArrayList(mediaDetailsDriverMap.keySet()));
        ArrayList<String> remoteOfficeIds = new ArrayList();
        if (mediaDetails.get("mediaType").equals("pxe")) {
            DataObject peMediaDO = null;
            try {
                peMediaDO = MediaUtil.getInstance().getRoPeMediaDO((Criteria) null);
                if (!peMediaDO.isEmpty()) {
                    Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
                    Iterator<Row> rows = peMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        remoteOfficeIds.add(row.get("BRANCH_OFFICE_ID").toString());
                    }
                }
                Long localOfficePublishedMediaId = OSDPEMediaUtil.getInstance().getPublishedPxeMediaId();
                if (mediaId.equals(localOfficePublishedMediaId)) {
                    remoteOfficeIds.add(OSDConstants.LOCAL_OFFICE.toString());
                }
            } catch (Exception e) {
                throw new WebApplicationException();
            }
        }
        mediaMap.put("remoteOfficeIds", remoteOfficeIds);
    }

    /**
     * Marks the media and its SD task media -6 for an update or -5 for a modify. Vendor and driver
     * mappings are refreshed only for a modify, and locale is reapplied in both cases. Local media
     * then republish PXE and call OSDPEMediaUtil.initiateMediaCreation. Remote office media
     * schedule a timeout and send a modification request. On failure the media is set to 8 or 6
     * and MEDIA_CURRENT_STATUS is reset to 0.
     */
    public void modifyMedia(long mediaId, Row mediaDetailsRow, List driversList, List remoteOfficeIds, ArrayList vendorDriverFileIdList, Boolean isUpdate, Long remoteOfficeId, boolean excludeDisallowedDrivers) {
        try {
            if (isUpdate) {
                MediaUtil.getInstance().updatePeMediaStatus(mediaId, -6, I18N.getMsg("osd.media.common.YET_TO_START_MEDIA_UPDATE", new Object[0]));
                SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaId, -6);
            } else {
                MediaUtil.getInstance().updatePeMediaStatus(mediaId, -5, I18N.getMsg("osd.media.common.YET_TO_MODIFY_MEDIA", new Object[0]));
                SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaId, -5);
            }
            if (!isUpdate) {
                // Failed vendor statuses are reset only when vendor ids were sent; the mapping
                // call runs either way, with an empty list when none were sent.
                if (!vendorDriverFileIdList.isEmpty()) {
                    DriverUtil.getInstance().updateFailedVendorDriverStatus(vendorDriverFileIdList);
                }
                DriverUtil.getInstance().mapMediaToVendorDriver(mediaId, vendorDriverFileIdList);
                addDriverToMedia(mediaId, driversList, excludeDisallowedDrivers);
            }
            addLocaleToMedia(mediaId);
            int mediaType = Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
            Boolean isROMediaModification = !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE);
            if (!isROMediaModification) {
                if (mediaType == 1) {
                    addPXEMediaToPublish(mediaId, remoteOfficeIds);
                }
                OSDPEMediaUtil.getInstance().initiateMediaCreation();
            } else {
                List<Long> peMediaIDs = new ArrayList();
                peMediaIDs.add(mediaId);
                OSDUtil.getInstance().invokeEventTimeoutScheduler(peMediaIDs, 5);
                JSONObject mediaModificationRequest = OSDPEMediaUtil.getInstance().constructMediaModificationRequest(mediaDetailsRow, true, remoteOfficeId, 1);
                DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeId, mediaModificationRequest.toString());
            }

        } catch (Exception e) {
            if (isUpdate) {
                MediaUtil.getInstance().updatePeMediaStatus(mediaId, 8, I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED", new Object[0]));
            } else {
                MediaUtil.getInstance().updatePeMediaStatus(mediaId, 6, I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED", new Object[0]));
            }
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            mediaLogger.log(Level.WARNING, "Error while modifying media ", e);
        }
    }

    /**
     * Publishes a PXE media; other types get OSDMEDIA0010. With DS media creation on, it publishes
     * to all offices and ignores the body. Otherwise remoteOfficeIds and publishToAllRO are
     * required and the ids are validated. The response always reports mediaStatus 2.
     */
    public Map publishMedia(long mediaId, Map mediaMap, Long customerID) {
        Map resourceMap = new HashMap();
        try {
            int peMediaType = getMediaType(mediaId);
            if (peMediaType != 1) {
                throw new APIException("OSDMEDIA0010");
            }
            if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                publishPXEToRO(true, mediaId, null, customerID);
            } else {
                if (mediaMap == null || mediaMap.isEmpty()) {
                    throw APIException.noDataAvailable();
                }
                String missingParam = !mediaMap.containsKey("remoteOfficeIds") ? "remoteOfficeIds" : !mediaMap.containsKey("publishToAllRO") ? "publishToAllRO" : null;
                if (missingParam != null) {
                    throw new APIException("GENERIC0003", null, new String[]{missingParam});
                }
                Boolean publishToAllRO = Boolean.parseBoolean(mediaMap.get("publishToAllRO").toString());
                ArrayList<String> remoteOfficeIds = (ArrayList) mediaMap.get("remoteOfficeIds");
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeIds);
                publishPXEToRO(publishToAllRO, mediaId, remoteOfficeIds, customerID);
            }
            resourceMap.put("mediaId", mediaId);
            resourceMap.put("mediaStatus", 2);
            return resourceMap;
        } catch (APIException e) {
            mediaLogger.log(Level.WARNING, "Exception in publishMedia", e);
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in publishMedia", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Compares the configured media version with the one stored in OSD parameters,
     * case-insensitively. With no stored version, isMediaVersionChanged stays false.
     * isMediaInUpdateStatus is true when any media has MEDIA_STATUS -2.
     */
    public Map getLatestMediaVersionDetails() {
        Map responseMap = new HashMap();
        String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
        String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
        boolean isMediaInUpdateStatus = false;
        Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(-2), QueryConstants.EQUAL);
        try {
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(peMediaCriteria);
            isMediaInUpdateStatus = !mediaDo.isEmpty();
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in getting latest media", e);
            throw new WebApplicationException();
        }
        responseMap.put("oldOsdMediaVersion", existingMediaVersion);
        responseMap.put("newOsdMediaVersion", newMediaVersion);
        boolean mediaVersionChanged = false;
        if(existingMediaVersion != null){
            mediaVersionChanged = !newMediaVersion.equalsIgnoreCase(existingMediaVersion);
        }
        responseMap.put("isMediaInUpdateStatus", isMediaInUpdateStatus);
        responseMap.put("isMediaVersionChanged", mediaVersionChanged);
        return responseMap;
    }

    /**
     * Returns true when a media of the given type with this id exists in status 2; otherwise
     * throws OSDMEDIA0010. A database error returns false instead of throwing.
     */
    public Boolean validateExistingMedia(Long mediaID, String mediaType) throws APIException {
        try {
            Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
            criteria = criteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(2), QueryConstants.EQUAL));
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(criteria);
            if (mediaDO == null || mediaDO.isEmpty()) {
                throw new APIException("OSDMEDIA0010");
            }
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...", e);
            return false;
        }
        return true;
    }

    /**
     * Returns the id and name of the PXE media hosted for an office, with the id as an Integer.
     * Nothing hosted gives OSDMEDIA0010.
     */
    public Map getPublishedPxeMediaDetails(Long remoteOfficeId) {
        Map pxeMediaDetailsMap = new HashMap();
        try {
            DataObject pxeHostedDetails = OSDPEMediaUtil.getInstance().getHostedPXEMedia(remoteOfficeId);
            if (pxeHostedDetails == null || pxeHostedDetails.isEmpty()) {
                throw new APIException("OSDMEDIA0010");
            }
            pxeMediaDetailsMap.put("mediaId", Integer.parseInt(pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString()));
            pxeMediaDetailsMap.put("mediaName", pxeHostedDetails.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString());

        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while validating Media...", e);
            throw new WebApplicationException();
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return pxeMediaDetailsMap;
    }

    /**
     * Maps 1, 2 and 3 to "pxe", "usb" and "iso", and any other value to null; copyPeMedia calls
     * equalsIgnoreCase on the result.
     */
    public String getMediaType(int mediaType) {
        switch (mediaType) {
            case 1:
                return "pxe";
            case 2:
                return "usb";
            case 3:
                return "iso";
            default:
                return null;
        }
    }

    /**
     * 1 maps to "32bit", 2 to "64bit", and any other value to null.
     */
    public String getMediaArchitecture(int mediaArchitecture) {
        switch (mediaArchitecture) {
            case 1:
                return "32bit";
            case 2:
                return "64bit";
            default:
                return null;
        }
    }

    /**
     * Runs the native copy of the built media to a USB target or to "<path>.iso".
     * MEDIA_CURRENT_STATUS is 3 while it runs and is reset to 0 in finally on every exit. The
     * response has mediaStatus 11 when the native call returns false and 10 when it succeeds. A
     * SyMException adds errorMsg and errorCode and is tracked by type. Other failures are tracked
     * with 80107 (iso) or 80106 (usb) and thrown.
     */
    public Map copyPeMedia(int peMediaType, Row peMediaDetailsRow, boolean formatDisk, String copyToDirectoryPath) throws WebApplicationException {
        Map responseMap = new HashMap();
        try {
            if (getMediaType(peMediaType).equalsIgnoreCase("iso")) {
                copyToDirectoryPath = copyToDirectoryPath + ".iso";
            }
            responseMap.put("mediaStatus", 11);
            mediaLogger.log(Level.INFO, "going to create ISO file in {0} ", new Object[]{copyToDirectoryPath});
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(3));
            if (!OSDWinAccessProvider.getInstance().copyPEMedia(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(peMediaDetailsRow),
                    copyToDirectoryPath, peMediaType, formatDisk,
                    peMediaDetailsRow.get("PE_TOOL_PATH").toString(),
                    Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString()),
                    Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString()))) {
                return responseMap;
            }
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            responseMap.put("mediaStatus", 10);
            return responseMap;
        } catch (SyMException symEx) {
            mediaLogger.log(Level.INFO, "SyMException in copyPeMedia() : ", symEx);
            responseMap.put("errorMsg", OSDPEMediaUtil.getInstance().getSyMExceptionMessage(symEx.getErrorCode()));
            responseMap.put("errorCode", symEx.getErrorCode());
            if (getMediaType(peMediaType).equalsIgnoreCase("iso")) {
                OSDMETrackUtil.getInstance().invokeISOFileCreationFailureMETrackListener(0, symEx.getErrorCode());
                return responseMap;
            }
            if (getMediaType(peMediaType).equalsIgnoreCase("usb")) {
                OSDMETrackUtil.getInstance().invokeCopyToUsbFileCreationFailureMETrackListener(0, symEx.getErrorCode());
            }
            return responseMap;
        } catch (Exception ex) {
            mediaLogger.log(Level.INFO, "Exception in copyPeMedia() : ", ex);
            if (getMediaType(peMediaType).equalsIgnoreCase("iso")) {
                OSDMETrackUtil.getInstance().invokeISOFileCreationFailureMETrackListener(0, 80107);
            } else if (getMediaType(peMediaType).equalsIgnoreCase("usb")) {
                OSDMETrackUtil.getInstance().invokeCopyToUsbFileCreationFailureMETrackListener(0, 80106);
            }
            throw new WebApplicationException();
        } finally {
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
        }
    }

	/**
	 * Looks for adksetup.exe and adkwinpesetup.exe under ProgramData\Package Cache on the OS
	 * drive, and runs each one found with /uninstall, quietly, waiting for it. A nonzero exit from
	 * either returns false at once. True means every setup found exited 0, or none was found. Logs
	 * go to <downloadPath>Logs, so downloadPath is expected to end with a separator, which
	 * winPeDownload ensures.
	 */
	public boolean unInstallOldADKTool( String downloadPath ) throws IOException, InterruptedException, SyMException, Exception {

		mediaLogger.log(Level.INFO, "[uninstallOldADKTool] UnInstalling old ADK tool..");

		String osDrive = OSDWinAccessProvider.getInstance().getOSDrive();
		String programPackageCacheDirectoryPath = osDrive + "\\ProgramData\\Package Cache";

		String adkSetUpFolder = OSDUtil.getInstance().getFileInFolder("adksetup.exe", programPackageCacheDirectoryPath);

		String adkWinPESetUpFolder = OSDUtil.getInstance().getFileInFolder("adkwinpesetup.exe", programPackageCacheDirectoryPath);

		if (adkSetUpFolder != null) {
			// With no download path, the logs go next to the setup that was found, using the same
			// concatenation.
			if (downloadPath == null) {
				downloadPath = adkSetUpFolder;
			}
			mediaLogger.log(Level.INFO, "[uninstallOldADKTool] Going to UnInstalling old ADK tool..");
			Process unInstallADKProcess = new ProcessBuilder(adkSetUpFolder, "/uninstall", // command
					"/log",
					new StringBuilder().append("\"").append(downloadPath).append("Logs").append(File.separator)
							.append("adkUnInstallSetupLog.txt").append("\"").toString(), // log
					"/quiet" // quiet mode
			).start();

			unInstallADKProcess.waitFor();

			if (unInstallADKProcess.exitValue() != 0) {
				String failureRemarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(unInstallADKProcess.exitValue());
				mediaLogger.log(Level.INFO, "[uninstallOldADKTool] adksetup.exe un installation failed remarks - {0}", failureRemarks);
				return false;
			} else {
				mediaLogger.log(Level.INFO, "[uninstallOldADKTool] adksetup.exe un installation successfull");
			}

		}

		if (adkWinPESetUpFolder != null) {
			if (downloadPath == null) {
				downloadPath = adkWinPESetUpFolder;
			}
			mediaLogger.log(Level.INFO, "[uninstallOldADKTool] Going to UnInstalling adkwinpesetup.exe ..");
			Process unInstallADKProcess = new ProcessBuilder(adkWinPESetUpFolder, "/uninstall", // command
					"/log", new StringBuilder().append("\"").append(downloadPath).append("Logs").append(File.separator)
							.append("adkWinPEunInstallSetuplog.txt").append("\"").toString(), // log
					"/quiet" // quiet mode
			).start();

			unInstallADKProcess.waitFor();

			if (unInstallADKProcess.exitValue() != 0) {
				String failureRemarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(unInstallADKProcess.exitValue());
				mediaLogger.log(Level.INFO, "[uninstallOldADKTool] adkwinpesetup.exe un installation failed remarks - {0}", failureRemarks);
				return false;
			} else {
				mediaLogger.log(Level.INFO, "[uninstallOldADKTool] adkwinpesetup.exe un installation successfull");
			}

		}
		return true;
	}

	/**
	 * Publishing to all makes the media the default local PXE media, then sends it to DS servers
	 * or zips it for every office (an empty list). Otherwise the local office id hosts it locally
	 * and other ids are collected. With DS creation on, each collected id triggers
	 * publishMediaToDS; with it off, one zip is created for the collected offices.
	 */
	public void publishPXEToRO(Boolean publishToAllRO, Long mediaId, ArrayList<String> remoteOfficeIds, Long customerID) throws Exception {

		if (publishToAllRO) {
			MediaUtil.getInstance().unMarkAllPXEMediaDefault(null);
			MediaUtil.getInstance().hostPXEMedia(mediaId);
			if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
				OSDPEMediaUtil.getInstance().publishMediaToDS(mediaId);
			} else {
				OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(mediaId, new ArrayList<>(), null, false, -1, -1L);
			}
		} else {

			ArrayList<Long> remoteOffices = new ArrayList<>();
			for (String remoteOfficeId : remoteOfficeIds) {
				Long roId = Long.parseLong(remoteOfficeId);
				if (roId.equals(OSDConstants.LOCAL_OFFICE)) {
					MediaUtil.getInstance().unMarkAllPXEMediaDefault(null);
					MediaUtil.getInstance().hostPXEMedia(mediaId);
					OSDPEMediaUtil.getInstance().updatePublishEvent(MediaUtil.getInstance().getMediaDO(mediaId.longValue()).getFirstValue("PEMediaDetails", "PE_MEDIA_NAME") + "@@@" + "Local Office", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true);
				} else {
					remoteOffices.add(roId);
					if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
						OSDPEMediaUtil.getInstance().publishMediaToDS(mediaId);
					}
				}
			}
			if (!OSDUtil.getInstance().isDSMediaCreationEnabled() && !remoteOffices.isEmpty()) {
				OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(mediaId, remoteOffices, null, false, -1, -1L);
			}
		}
	}

	/**
	 * Get the drivers selected for a media, mapped from driver id to INF file name.
	 * 
	 * @param mediaID
	 * @param driverStatusCriteria optional additional criteria, may be null
	 */

	public Map getMediaSelectedDrivers(long mediaID, Criteria driverStatusCriteria) {

		// Builds a map from driver id to INF file name out of SelectedPEDrivers joined to
		// DriverLibraryDetails; drivers without a library row drop out through the inner join. A
		// database error is logged and gives an empty map.
		Map driversMap = new HashMap();
		DataObject mediaDriverDo = null;
		Criteria criteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
		if (driverStatusCriteria != null) {
			criteria = criteria.and(driverStatusCriteria);
		}
		SelectQuery selectQuery = (SelectQuery) new SelectQueryImpl(Table.getTable("SelectedPEDrivers"));
		selectQuery.addJoin(new Join("SelectedPEDrivers", "DriverLibraryDetails", new String[] { "PE_MEDIA_DRIVER_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(new Column(null, "*"));
		Iterator<Row> driverIterator = null;
		Row mediaDriverIdRow;
		Long mediaDriverId;
		String mediaDriverName;
		Row mediaDriverNameRow;
		try {

			mediaDriverDo = SyMUtil.getPersistence().get(selectQuery);
			if (!mediaDriverDo.isEmpty()) {
				driverIterator = mediaDriverDo.getRows("SelectedPEDrivers");
				while (driverIterator.hasNext()) {
					mediaDriverIdRow = driverIterator.next();
					mediaDriverId = Long.valueOf(mediaDriverIdRow.get("PE_MEDIA_DRIVER_ID").toString());
					mediaDriverNameRow = mediaDriverDo.getRow("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), mediaDriverId, QueryConstants.EQUAL));
					mediaDriverName = mediaDriverNameRow.get("DRIVER_INF_FILE_NAME").toString();
					driversMap.put(mediaDriverId, mediaDriverName);
				}
			}
		} catch (DataAccessException e) {
			mediaLogger.log(Level.SEVERE, "Exception in getMediaSelectedDrivers ", e);
		}

		return driversMap;
	}

	/**
	 * Single-id form of deletePEMedia(ArrayList).
	 */
	public void deletePEMedia(long mediaId) {
		ArrayList<Long> mediaIdList = new ArrayList<>();
		mediaIdList.add(mediaId);
		deletePEMedia(mediaIdList);
	}

	/**
	 * Deletes the temporary folder of each matching media when OSDUtil.checkMediaDir accepts the
	 * path; errors are logged and not rethrown.
	 */
	public void deletePEMediaDirectory(Criteria criteria) throws Exception {
		try {
			Iterator<Row> peMediaIte = MediaUtil.getInstance().getMediaDO(criteria).getRows("PEMediaDetails");
			while (peMediaIte.hasNext()) {
				Row peMediaRow = peMediaIte.next();
				String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(peMediaRow);
				if (OSDUtil.getInstance().checkMediaDir(mediaStoredPath)) {
					mediaLogger.log(Level.INFO, "deleting media folder : " + mediaStoredPath);
					ApiFactoryProvider.getFileAccessAPI().deleteDirectory(mediaStoredPath);
				}
			}
		} catch(FileNotFoundException fileNotFoundException){
			mediaLogger.log(Level.SEVERE, "Exception in deletePEMediaDirectory ", fileNotFoundException);
		}
		catch (Exception e) {
			mediaLogger.log(Level.SEVERE, "Exception in deletePEMediaDirectory ", e);
		}
	}

	/**
	 * Adds one file under its path relative to directoryToZip. Example: directory "C:\m\media" and
	 * file "C:\m\media\boot\bcd" give the entry "boot\bcd". filePath must start with
	 * directoryToZip plus one separator. Failures are logged and rethrown, and the input stream is
	 * closed in finally.
	 */
	public void addToZip(final String directoryToZip, final String filePath, final ZipOutputStream zos) throws Exception {

		InputStream fis = null;
		try {
			fis = FileAccessUtil.readFileFromServer(filePath);
			// we want the zipEntry's path to be a relative path that is relative
			// to the directory being zipped, so chop off the rest of the path
			String zipFilePath = filePath.substring(directoryToZip.length() + 1);
			final ZipEntry zipEntry = new ZipEntry(zipFilePath);

			zos.putNextEntry(zipEntry);

			// read the file and write to ZipOutputStream
			byte[] bytes = new byte[1024];
			int length;
			while ((length = fis.read(bytes)) >= 0) {
				zos.write(bytes, 0, length);
			}
			zos.closeEntry();
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception in addToZip() for file {0}: {1}", new Object[] { filePath, e });
			throw e;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					mediaLogger.log(Level.WARNING, "Exception in closing File stream : ", e);
				}
			}
		}
	}

	/**
	 * Returns the INF file names of the given driver ids in the order the rows come back, not the
	 * order of infIDs.
	 */
	public List getINFFileNames(List infIDs) throws Exception {
		ArrayList<String> fileNamesList = new ArrayList<String>();
		Iterator<String> iterator = SyMUtil.getPersistence().get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), infIDs.toArray(), QueryConstants.IN)).get("DriverLibraryDetails", "DRIVER_INF_FILE_NAME");
		while (iterator.hasNext()) {
			fileNamesList.add(iterator.next());
		}
		return fileNamesList;
	}

	/**
	 * Joins share, relative path and INF name with exactly one separator at each join. Example
	 * with "\": "D:\lib" + "net\x64" + "a.inf" gives "D:\lib\net\x64\a.inf". When both sides carry
	 * a separator, one is dropped: "D:\lib\" + "\net" gives "D:\lib\net\a.inf".
	 */
	public String getINFPath(String shareLocation, String pathLocation, String infFileName) {
		if ((!(shareLocation.endsWith(File.separator))) && (!(pathLocation.startsWith(File.separator)))) {
			shareLocation = shareLocation + File.separator + pathLocation;
		} else if ((shareLocation.endsWith(File.separator)) && (pathLocation.startsWith(File.separator))) {
			shareLocation = shareLocation + pathLocation.substring(File.separator.length());
		} else {
			shareLocation = shareLocation + pathLocation;
		}
		if (!(shareLocation.endsWith(File.separator))) {
			shareLocation = shareLocation + File.separator + infFileName;
		} else {
			shareLocation = shareLocation + infFileName;
		}
		return shareLocation;
	}

	/**
	 * Returns the first repository JSON object for an id from the DRIVER_REPOSITORY_KEY cache
	 * table, loading it through setDriverRepositoryDetailsInCache when it is not cached. A
	 * repository with no details makes get(0) throw, which is logged and rethrown.
	 */
	private JSONObject getDriverRepositoryDetailsFromCache(String repositoryID) throws Exception {

		try {
			Object cacheObject = ApiFactoryProvider.getCacheAccessAPI().getCache("DRIVER_REPOSITORY_KEY", 2);
			Hashtable<String, JSONArray> driverRepositoryDetails = new Hashtable<>();
			JSONArray driverRepositoryDetailsJSON = new JSONArray();
			if (cacheObject != null) {
				driverRepositoryDetails = (Hashtable<String, JSONArray>) cacheObject;
				if (driverRepositoryDetails.containsKey(repositoryID)) {
					driverRepositoryDetailsJSON = driverRepositoryDetails.get(repositoryID);
				} else {
					driverRepositoryDetailsJSON = setDriverRepositoryDetailsInCache(repositoryID, driverRepositoryDetailsJSON);
					driverRepositoryDetails.put(repositoryID, driverRepositoryDetailsJSON);
				}
			} else {
				driverRepositoryDetailsJSON = setDriverRepositoryDetailsInCache(repositoryID, driverRepositoryDetailsJSON);
				driverRepositoryDetails.put(repositoryID, driverRepositoryDetailsJSON);
			}
			return (JSONObject) driverRepositoryDetailsJSON.get(0);
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception in getDriverRepositoryDetailsFromCache : ", e);
			throw e;
		}
	}

	/**
	 * Loads one repository's details and caches a new table under DRIVER_REPOSITORY_KEY holding
	 * only this repository, in place of the table cached before.
	 */
	private JSONArray setDriverRepositoryDetailsInCache(String repositoryID, JSONArray driverRepositoryDetailsJSON) throws Exception {
		try {
			// fills the given array with the repository details
			OSDUtil.getInstance().getDriverRepositoryDetails(new String[] { repositoryID }, driverRepositoryDetailsJSON);
			Hashtable<String, JSONArray> driverRepositoryDetails = new Hashtable<>();
			driverRepositoryDetails.put(repositoryID, driverRepositoryDetailsJSON);
			ApiFactoryProvider.getCacheAccessAPI().putCache("DRIVER_REPOSITORY_KEY", driverRepositoryDetails, 2);
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception in setDriverRepositoryDetailsInCache : ", ex);
			throw ex;
		}
		return driverRepositoryDetailsJSON;
	}

	/**
	 * Reshapes the PEtoolDetail array into a table keyed by PE_VERSION, holding the feature flags,
	 * usability, path and the two installed versions. The install steps use it to decide which
	 * features still need installing. PE_VERSION must be an integer in the JSON for the cast to
	 * succeed.
	 */
	public Hashtable<Integer, Hashtable> getPEToolsHashUI(JSONArray peToolsDetailsArray) throws Exception {
		try {
			JSONObject peToolJSONObject;
			JSONObject featuresInstalledJSONObject;
			Hashtable peToolDetails;
			Hashtable<Integer, Hashtable> peToolsHash = new Hashtable<>();
			for (int jsonArrayIndex = 0; jsonArrayIndex < peToolsDetailsArray.length(); jsonArrayIndex++) {
				peToolJSONObject = (JSONObject) peToolsDetailsArray.get(jsonArrayIndex);
				featuresInstalledJSONObject = peToolJSONObject.getJSONObject("FEATURES_INSTALLED");
				peToolDetails = new Hashtable<>();
				peToolDetails.put("DEPLOYMENT_TOOLS", featuresInstalledJSONObject.get("DEPLOYMENT_TOOLS"));
				peToolDetails.put("USMT", featuresInstalledJSONObject.get("USMT"));
				peToolDetails.put("WINDOWS_PE", featuresInstalledJSONObject.get("WINDOWS_PE"));
				peToolDetails.put("IS_PE_USABLE", peToolJSONObject.get("IS_PE_USABLE"));
				peToolDetails.put("PE_TOOL_PATH", peToolJSONObject.get("PE_TOOL_PATH"));
				peToolDetails.put("INSTALLED_ADK_WIN_PE_VERSION", peToolJSONObject.get("INSTALLED_ADK_WIN_PE_VERSION"));
				peToolDetails.put("INSTALLED_ADK_VERSION", peToolJSONObject.get("INSTALLED_ADK_VERSION"));
				peToolsHash.put((Integer) peToolJSONObject.get("PE_VERSION"), peToolDetails);
			}
			return peToolsHash;
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception caught while getting PEToolHashUI : ", ex);
			throw ex;
		}
	}

	/**
	 * Returns MEDIA_CURRENT_STATUS as a number rather than a flag; callers treat any nonzero value
	 * as busy. The values set in this class are 1 (creation), 2 and 4 (modification), 3 (copy) and
	 * 0. An unset parameter is initialised to 0, and a read or parse failure is logged and
	 * reported as 0.
	 */
	public int isMediaCreationInProgress() {

		try {
			Object mediaCurrentStatus = OSDUtil.getInstance().getOSDParameter("MEDIA_CURRENT_STATUS");
			if (mediaCurrentStatus == null) {
				OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
				return 0;
			} else {
				return Integer.parseInt(mediaCurrentStatus.toString());
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.SEVERE, "Exception in isMediaModifyInProgress : " + ex);
		}
		return 0;
	}

	/**
	 * Local media get the relative path "osdPEMedia\<name>", and the folder is created under the
	 * canonical install when it is absent and checkMediaDir accepts it. Remote office media get an
	 * absolute path under that office's DS install directory, and no folder is created.
	 */
	private String getPEMediaTemporaryDirectory(Long remoteOfficeId, String peMediaName) throws Exception {
		if (remoteOfficeId.equals((OSDConstants.LOCAL_OFFICE))) {
			String path = OSDUtil.getInstance().getCanonicalServerInstallation() + File.separator + "osdPEMedia" + File.separator + peMediaName;
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			if (!(fileAccessAPI.isFileExists(path)) && (OSDUtil.getInstance().checkMediaDir(path))) {
				fileAccessAPI.createDirectory(path);
			}
			return "osdPEMedia" + File.separator + peMediaName;
		} else {
			return DCOSDUtil.getInstance().getDSInstalledDirectory(remoteOfficeId) + File.separator + "osdPEMedia" + File.separator + peMediaName;
		}
	}

	/**
	 * Looks up PE_MEDIA_TYPE of a media; unknown ids raise OSDMEDIA0010.
	 */
	public int getMediaType(long mediaId) throws Exception {
		DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
		if (!mediaDetailsDo.isEmpty()) {
			return Integer.parseInt(mediaDetailsDo.getFirstRow("PEMediaDetails").get("PE_MEDIA_TYPE").toString());
		} else {
			throw new APIException("OSDMEDIA0010");

		}

	}

	/**
	 * Local office media lose their temporary folder and database rows at once. Remote office
	 * media are only sent a delete request and kept with status -3 until that office acts on it.
	 * APIException becomes an error response; any other failure is logged and ends in a bare
	 * WebApplicationException.
	 */
	public void deletePEMedia(ArrayList<Long> peMediaIdList) {
		try {
			Criteria peMediaDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaIdList.toArray(), QueryConstants.IN);
			Criteria loMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL);
			Criteria roMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.NOT_EQUAL);

			deletePEMediaDirectory(peMediaDeleteCriteria.and(loMediaCriteria));
			SyMUtil.getPersistence().delete(peMediaDeleteCriteria.and(loMediaCriteria));

			DataObject roMediaDO = SyMUtil.getPersistence().get("PEMediaDetails", peMediaDeleteCriteria.and(roMediaCriteria));
			if (!roMediaDO.isEmpty()) {
				OSDRemoteOfficeUtil.getInstance().sendMediaDeleteRequestToRO(roMediaDO);
				// -3: media scheduled for deletion on the remote office
				roMediaDO.set("PEMediaDetails", "MEDIA_STATUS", -3);
				roMediaDO.set("PEMediaDetails", "REMARKS", I18N.getMsg("osd.media.common.DELETE_MEDIA_SCHEDULED"));
				SyMUtil.getPersistence().update(roMediaDO);
			}
			return;

		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception ex) {
			mediaLogger.log(Level.INFO, "Exception in getWinPeDetails() : ", ex);
		}
		throw new WebApplicationException();
	}

    /**
     * Installs the Windows PE add-on from the layout made by downloadWinPEADKTool and records the
     * outcome on the tool row. If the version is present but not usable and Windows PE is already
     * installed, the row is marked done without running setup. Otherwise status 3 is recorded,
     * setup runs quietly with the Windows PE feature, and the last line of its log decides the
     * result. Success sets 100 percent and status 1. A stop returns false and leaves the row
     * unchanged. Any other exit code sets status 4 with the system message.
     */
    private boolean installWinPEADKTool(String downloadLocation, String installationPath, Map adkToolDetails, DataObject toolInstallationDO) throws Exception {
        int toolVersion = Integer.parseInt(adkToolDetails.get("winPEToolVersion").toString());
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        String peTools = new String();
        boolean isWindowsPE = true;

        try {
            // A SyMException leaves peTools empty, which skips the already-installed check.
            peTools = OSDWinAccessProvider.getInstance().getPETools();
        } catch (SyMException symEx) {
            mediaLogger.log(Level.INFO, "Exception in getPETools() : {0}", new Object[]{symEx.getMessage()});
        }

        if (!peTools.equals("")) {
            mediaLogger.log(Level.INFO, "Going to install Windows PE kit tool version : {0} to path  {1}", new Object[]{toolVersion, installationPath});
            Hashtable<Integer, Hashtable> toolHashUI = getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"));

            if (toolHashUI.containsKey(Integer.valueOf(toolVersion))) {
                if (Integer.parseInt(toolHashUI.get(toolVersion).get("IS_PE_USABLE").toString()) != 1) {
                    if (Integer.parseInt(toolHashUI.get(toolVersion).get("WINDOWS_PE").toString()) == 1) {
                        mediaLogger.log(Level.INFO, "Windows PE Kit already downloaded version :{0} ", new Object[]{toolVersion});
                        toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(1));
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("COMPLETED_PERCENT", Integer.valueOf(100));
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                        return true;
                    }
                }
            }
        }
        String toolProgramName = new String();
        if (isWindowsPE) {
            toolProgramName = toolProgramName.concat(" OptionId.WindowsPreinstallationEnvironment ");
        }
        toolProgramName = toolProgramName.trim();

        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
        toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(3));
        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.media.tool.ADK_TOOL_INSTALLATION_IN_PROGRESS"));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);

        Process adkToolInstallationProcess = new ProcessBuilder(new String[]{downloadLocation + File.separator + "InstallSetup" + File.separator + "adkwinpesetup.exe", "/features", toolProgramName, "/log", "\"" + downloadLocation + "Logs" + File.separator + "adkWinPEInstallSetuplog.txt" + "\"", "/quiet"}).start();
        adkToolInstallationProcess.waitFor();

        File windowsPELog = new File(downloadLocation + File.separator + "Logs" + File.separator + "adkWinPEInstallSetuplog.txt");
        if (windowsPELog.exists()) {
            StringBuilder strB = new StringBuilder();
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(windowsPELog, "r");
                long fileLength = windowsPELog.length() - 2L;
                randomAccessFile.seek(fileLength);
                // Read the last line of the log backwards, skipping the trailing line break
                for (long seek = fileLength; seek >= 0L; seek--) {
                    randomAccessFile.seek(seek);
                    char currentByte = (char) randomAccessFile.read();
                    if (currentByte == '\n') {
                        break;
                    }
                    strB.append(currentByte);
                }
                strB.reverse();
                Long exitCode = null;
                String fullLog = strB.toString();

                // Success needs ": Exit code: 0x0" in the last log line. A missing log or a read
                // error falls through to false, with the row still at status 3.
                if (fullLog.indexOf(": Exit code: 0x0") != -1) {
                    toolDownloadRow.set("COMPLETED_PERCENT", Integer.valueOf(100));
                    toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(1));
                    toolInstallationDO.updateRow(toolDownloadRow);
                    SyMUtil.getPersistence().update(toolInstallationDO);
                    // After success, the downloaded layout is removed only when the user chose to
                    // delete downloads.
                    if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()).booleanValue()) {
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(downloadLocation);
                    }
                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener("TOOL_WINPE_ADK_SUCCESS", toolVersion);
                    mediaLogger.log(Level.INFO, "ADK WIN PE kit tool version : {0} installed successfully in {1}", new Object[]{toolVersion, installationPath});
                    return true;
                }
                Object stopWinPEToolID = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
                if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()).booleanValue()) {
                    // The download is removed before the stop check, so a stopped job also loses
                    // it when deletion was chosen.
                    ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadLocation);
                }
                if ((stopWinPEToolID != null) && toolID.longValue() == Long.parseLong(stopWinPEToolID.toString())) {
                    ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
                    return false;
                }
                // The code is the hex value after "Exit code:" up to the next comma, without its
                // "0x". Example: "Exit code: 0x1a, ..." gives "1a", which is 26; getSystemErrorMsg
                // turns that into the remark.
                int exitCodeIndex = fullLog.indexOf("Exit code:") + 10;
                String exitCodeHex = fullLog.substring(exitCodeIndex).split(",")[0].trim();
                exitCodeHex = exitCodeHex.substring(2);
                exitCode = Long.valueOf(Long.parseLong(exitCodeHex, 16));
                String errorMessage = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitCode.longValue());
                mediaLogger.log(Level.INFO, "ADK WIN PE kit tool installation failed version : {0} with error {1} in installation path - {2}", new Object[]{toolVersion, errorMessage, installationPath});

                toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(4));
                toolDownloadRow.set("REMARKS", errorMessage);
                toolInstallationDO.updateRow(toolDownloadRow);
                SyMUtil.getPersistence().update(toolInstallationDO);
                OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_WINPE_ADK_FAILED", toolVersion, false, exitCode.longValue(), 2);
                return false;
            } catch (FileNotFoundException ex) {
                mediaLogger.log(Level.WARNING, "Log file not found :", ex);
            } catch (IOException ex) {
                mediaLogger.log(Level.WARNING, "Caught exception while opening tool download log file :", ex);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        mediaLogger.log(Level.WARNING, "Caught exception while closing randomAccessFile :", ex);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Installs deployment tools and USMT from the layout made by downloadADKTool. If the version
     * is present but not usable, features already installed are left out and setup runs without
     * /installpath. Otherwise both features are installed to installationPath. Success sets 50
     * percent. On failure the event is tracked first; then a stop returns false with the row
     * unchanged, and any other failure records status 4 and a message.
     */
    private boolean installADKTool(String downloadLocation, String installationPath, Map adkToolDetails, DataObject toolInstallationDO) throws Exception {
        String peTools = new String();
        int toolVersion = Integer.parseInt(adkToolDetails.get("winPEToolVersion").toString());
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        try {
            peTools = OSDWinAccessProvider.getInstance().getPETools();
        } catch (SyMException symEx) {
            mediaLogger.log(Level.INFO, "Exception in getPETools() : {0}", new Object[]{symEx.getMessage()});
        }
        boolean isDeployTool = true;
        boolean isUSMT = true;
        // isToolExist means the version is listed but not usable; in that case setup adds features
        // to the existing kit.
        boolean isToolExist = false;
        if (!peTools.equals("")) {
            mediaLogger.log(Level.INFO, "Going to install deployment kit tool version : {0} to path  {1}", new Object[]{toolVersion, installationPath});
            Hashtable<Integer, Hashtable> toolHashUI = getPEToolsHashUI(new JSONObject(peTools).getJSONArray("PEtoolDetail"));

            if (toolHashUI.containsKey(Integer.valueOf(toolVersion))) {
                if (Integer.parseInt(toolHashUI.get(toolVersion).get("IS_PE_USABLE").toString()) != 1) {
                    if (Integer.parseInt(toolHashUI.get(toolVersion).get("DEPLOYMENT_TOOLS").toString()) == 1) {
                        isDeployTool = false;
                    }
                    if (Integer.parseInt(toolHashUI.get(toolVersion).get("USMT").toString()) == 1) {
                        isUSMT = false;
                    }
                    isToolExist = true;
                }
            }
        }

        String toolProgramName = new String();
        if (isDeployTool) {
            toolProgramName = toolProgramName.concat(" OptionId.DeploymentTools ");
        }
        if (isUSMT) {
            toolProgramName = toolProgramName.concat(" OptionId.UserStateMigrationTool ");
        }
        toolProgramName = toolProgramName.trim();
        toolDownloadRow.set("INSTALL_DEPLOY_TOOL", Boolean.valueOf(isDeployTool));
        toolDownloadRow.set("INSTALL_USMT", Boolean.valueOf(isUSMT));
        toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(3));
        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.media.tool.ADK_TOOL_INSTALLATION_IN_PROGRESS"));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);

        Process adkToolInstallationProcess = null;

        // An existing kit keeps its earlier location, so only a fresh install passes /installpath.
        if (isToolExist) {
            adkToolInstallationProcess = new ProcessBuilder(new String[]{downloadLocation + File.separator + "InstallSetup" + File.separator + "adksetup.exe", "/features", toolProgramName, "/log", "\"" + downloadLocation + "Logs" + File.separator + "adkInstallSetupLog.txt" + "\"", "/quiet"}).start();
        } else {
            adkToolInstallationProcess = new ProcessBuilder(new String[]{downloadLocation + File.separator + "InstallSetup" + File.separator + "adksetup.exe", "/features", toolProgramName, "/installpath", installationPath, "/log", "\"" + downloadLocation + "Logs" + File.separator + "adkInstallSetupLog.txt" + "\"", "/quiet"}).start();
        }
        adkToolInstallationProcess.waitFor();
        File adkToolInstallationlLog = new File(downloadLocation + File.separator + "Logs" + File.separator + "adkInstallSetupLog.txt");

        if (adkToolInstallationlLog.exists()) {
            StringBuilder strB = new StringBuilder();
            RandomAccessFile randomAccessFile = null;
            try {
                randomAccessFile = new RandomAccessFile(adkToolInstallationlLog, "r");
                long fileLength = adkToolInstallationlLog.length() - 2L;
                randomAccessFile.seek(fileLength);
                // Read the last line of the log backwards, skipping the trailing line break
                for (long seek = fileLength; seek >= 0L; seek--) {
                    randomAccessFile.seek(seek);
                    char currentByte = (char) randomAccessFile.read();
                    if (currentByte == '\n') {
                        break;
                    }
                    strB.append(currentByte);
                }
                strB.reverse();
                String fullLog = strB.toString();
                Long exitCode = null;
                String errorMessage = null;
                // 50 percent marks the end of the first phase; the Windows PE phase continues from
                // that value.
                if (fullLog.indexOf(": Exit code: 0x0") != -1) {
                    toolDownloadRow.set("COMPLETED_PERCENT", Integer.valueOf(50));
                    toolInstallationDO.updateRow(toolDownloadRow);
                    SyMUtil.getPersistence().update(toolInstallationDO);
                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener("TOOL_ADK_SUCCESS", toolVersion);
                    mediaLogger.log(Level.INFO, "ADK Deployment kit tool version : {0} installed successfully in {1}", new Object[]{toolVersion, installationPath});
                    return true;
                }

                int exitCodeIndex = fullLog.indexOf("Exit code:") + 10;
                String exitCodeHex = fullLog.substring(exitCodeIndex).split(",")[0].trim();
                exitCodeHex = exitCodeHex.substring(2);
                exitCode = Long.valueOf(Long.parseLong(exitCodeHex, 16));
                errorMessage = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitCode.longValue());
                OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_ADK_FAILED", toolVersion, false, exitCode.longValue(), 2);
                Object stopPEToolID = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
                if ((stopPEToolID != null) && toolID.longValue() == Long.parseLong(stopPEToolID.toString())) {
                    ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
                    return false;
                }
                // Install path conflict: take the detailed message from the log
                if (exitCodeHex.equalsIgnoreCase("3e9")) {
                    // The message is the text after "ERROR:" on the first matching log line. On a
                    // retry, startToolDownload looks for the same phrase in REMARKS and uses what
                    // follows it as the install path.
                    randomAccessFile.seek(0L);
                    String line = randomAccessFile.readLine();
                    while (line != null) {
                        if (line.contains("Additional programs will have to be installed to the previously selected install path ")) {
                            errorMessage = line.split("ERROR:")[1];
                            break;
                        }
                        line = randomAccessFile.readLine();
                    }
                }

                mediaLogger.log(Level.INFO, "ADK deployment kit tool installation failed version : {0} with error {1} in installation path - {2}", new Object[]{toolVersion, errorMessage, installationPath});
                if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()).booleanValue()) {
                    ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadLocation);
                }
                toolDownloadRow.set("PE_TOOL_STATUS", Integer.valueOf(4));
                toolDownloadRow.set("REMARKS", errorMessage);
                toolInstallationDO.updateRow(toolDownloadRow);
                SyMUtil.getPersistence().update(toolInstallationDO);
                return false;
            } catch (FileNotFoundException ex) {
                mediaLogger.log(Level.WARNING, "Log file not found :", ex);
            } catch (IOException ex) {
                mediaLogger.log(Level.WARNING, "Caught exception while opening tool download log file :", ex);
            } finally {
                if (randomAccessFile != null) {
                    try {
                        randomAccessFile.close();
                    } catch (IOException ex) {
                        mediaLogger.log(Level.WARNING, "Caught exception while closing randomAccessFile :", ex);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Downloads adksetup.exe into the download folder and runs it with /layout to fetch the kit
     * into <downloadPath>InstallSetup. While it runs, the folder size is polled every 10 seconds
     * and mapped onto 0 to 40 percent of adkToolDownloadSize. Exit 0 sets 40 percent and returns
     * true. Otherwise the failure is tracked and the download removed if chosen; unless
     * STOPPED_PE_TOOL_ID names this row, the status becomes 0 with the system message.
     */
    private boolean downloadADKTool(final String downloadPath, final Map adkDownloadDetails, DataObject toolInstallationDO)
            throws Exception
    {
        DownloadManager downloadMgr = DownloadManager.getInstance();
        DownloadStatus downloadADKStatus =
                downloadMgr.downloadFile(adkDownloadDetails.get("adkToolDownloadURL").toString(),
                downloadPath + File.separator + "adksetup.exe", new SSLValidationType[0]);
        int errorCode = downloadADKStatus.getStatus();
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        int toolVersion = Integer.parseInt(adkDownloadDetails.get("winPEToolVersion").toString());
        // return if error code is not equal to zero
        if (errorCode != 0)
        {
            // A failed bootstrapper download sets status 0 with the download manager's message; no
            // process has been started yet.
            toolDownloadRow.set("PE_TOOL_STATUS", 0);
            toolDownloadRow.set("REMARKS", downloadADKStatus.getErrorMessage());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_ADK_FAILED", toolVersion, true, errorCode, 2);
            mediaLogger.log(Level.INFO, "[downloadADKTool] Deployment kit tool version : {0} download failed  {1} ",
                    new Object[] { toolVersion, downloadADKStatus.getErrorMessage() });

            return false;
        }
        long downloadedSize = 0L;

        long adkToolDownloadSize = Long.parseLong(adkDownloadDetails.get("adkToolDownloadSize").toString());
        // download the deployment kit layout if download status code is zero
        Process adkToolDownloadProcess =
                new ProcessBuilder(new String[] { downloadPath + File.separator + "adksetup.exe",
                "/layout", downloadPath + "InstallSetup", "/log", "\"" + downloadPath + "Logs" + File.separator
                        + "adkDownloadSetupLog.txt" + "\"", "/quiet" }).start();

        // The loop ends once more than 85 percent of the expected size is on disk, or the process
        // exits. Example: expected 1242345472 bytes with 621172736 on disk gives 50, which is at
        // most 85; the stored percent is 621172736*40/1242345472 = 20.
        while (downloadedSize * 100L / adkToolDownloadSize <= 85L)
        {
            downloadedSize = OSDUtil.getInstance().getFolderSize(downloadPath, null);
            toolDownloadRow.set("COMPLETED_PERCENT", new Long(downloadedSize * 40L / adkToolDownloadSize).intValue());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            if (!adkToolDownloadProcess.isAlive())
            {
                break;
            }
            Thread.sleep(10000L);
        }
        // Waits for setup to finish even when polling stopped early at the 85 percent mark.
        adkToolDownloadProcess.waitFor();
        int exitValue = adkToolDownloadProcess.exitValue();
        //when exit value is not zero, installation of deployment tool is failed so return
        if (exitValue == 0)
        {
            toolDownloadRow.set("COMPLETED_PERCENT", 40);
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            return true;
        }
        OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_ADK_FAILED", toolVersion, true, exitValue,
                2);
        String failureRemarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue);
        mediaLogger.log(Level.INFO, "Deployment kit tool version : {0} installation failed  {1} ", new Object[] {
                toolVersion, failureRemarks });
        //delete the downloaded files
        if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
        {
            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
        }
        //verify if the download is stopped by the user or failed due to any error
        Object stoppedPEToolIDObj = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
        // A stop from stopWinPeDownload is consumed here: the cache entry is removed and the row
        // keeps the stop status.
        if ((stoppedPEToolIDObj != null)
                && (toolID.longValue() == Long.parseLong(stoppedPEToolIDObj.toString())))
        {
            ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
            return false;
        }
        toolDownloadRow.set("PE_TOOL_STATUS", 0);
        toolDownloadRow.set("REMARKS", OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);
        return false;
    }

    /**
     * Runs the whole local kit job on its own thread. It finds what is installed, creates or
     * reuses the tool row, and uninstalls an outdated kit. It then downloads and installs
     * deployment tools and USMT, then Windows PE, skipping each phase whose features are present.
     * Each step records its own status and returns false on failure, which ends the thread. An
     * exception sets status 0, removes the download if chosen, and tracks the failure.
     */
    public void startToolDownload(final String downloadPath, final String installPath, final boolean deleteDownload,
            final long peToolId, final Map adkDownloadDetails, final Boolean isRetry, final Long remoteOfficeId) throws JSONException
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Kills setup processes left over from an earlier run before the download folder
                // is reused.
                OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
                OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
                String detectedPath = null;

                boolean isUnInstalled = false;
                String installationPath = installPath;
                // Marks the job as running for getWinPeDownloadStatus.
                OSDUtil.getInstance().updateOSDParameter("DeploymentKitInstall", "false");
                int toolVersion = Integer.parseInt(adkDownloadDetails.get("winPEToolVersion").toString());
                mediaLogger
                        .log(Level.INFO,
                                "[startToolDownload] Going to download and install Deployment kit tool version : {0} to path  {1}",
                                new Object[] { toolVersion, downloadPath });
                DataObject toolInstallationDO = null;
                Row toolDownloadRow = null;
                Map winPEInstalledDetails = null;
                List<Map> winPEList;
                try
                {
                    winPEList = getWinPeTools(toolVersion, "isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", remoteOfficeId);
                    if (!winPEList.isEmpty())
                    {
                        winPEInstalledDetails = winPEList.get(0);
                    }
                }
                catch (APIException ex)
                {
                    // No readable tool list leaves winPEInstalledDetails null, which makes both
                    // phases run.
                    mediaLogger.log(Level.INFO, "Tool not installed for tool version = {0}", toolVersion);
                }
                try
                {
                    // A known id (a retry, or initiateWinPeDownload) reuses its row and sets
                    // status 2. Otherwise a new row is inserted at status 2 and 0 percent, and the
                    // later steps read its generated PE_TOOL_ID from the same row.
                    if (peToolId != -1L)
                    {
                        Criteria toolStatusCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"),
                                Long.valueOf(peToolId), QueryConstants.EQUAL);
                        toolInstallationDO = MediaUtil.getInstance().getPeToolInstallationDO(toolStatusCriteria);
                        toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
                        if (isRetry)
                        {
                            String remarks = toolDownloadRow.get("REMARKS").toString();
                            // Recovers the install path that installADKTool stored in REMARKS
                            // after a path conflict. The text after the phrase, minus its last
                            // character, becomes installationPath and is saved on the row.
                            if (remarks.contains("Additional programs will have to be installed to the previously selected install path"))
                            {
                                detectedPath = remarks
                                        .split("Additional programs will have to be installed to the previously selected install path")[1];
                                detectedPath = detectedPath.substring(0, detectedPath.length() - 1);
                                installationPath = detectedPath;
                            }
                        }
                        if (detectedPath != null)
                        {
                            toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", detectedPath);
                        }
                        toolDownloadRow.set("PE_TOOL_STATUS", 2);
                        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.common.DOWNLOAD_PROGRESS"));
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                    }
                    else
                    {
                        toolInstallationDO = SyMUtil.getPersistence().constructDataObject();
                        toolDownloadRow = new Row("PEToolInstallationDetails");
                        toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", downloadPath);
                        toolDownloadRow.set("PE_TOOL_STATUS", 2);
                        toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                        toolDownloadRow.set("INSTALL_USMT", true);
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("PE_TOOL_VERSION", toolVersion);
                        toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", installPath);
                        toolDownloadRow.set("PE_TOOL_DELETE", deleteDownload);
                        toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
                        toolDownloadRow.set("COMPLETED_PERCENT", 0);
                        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.common.DOWNLOAD_PROGRESS"));
                        toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        toolInstallationDO.addRow(toolDownloadRow);
                        SyMUtil.getPersistence().add(toolInstallationDO);
                    }
                    // An available upgrade triggers uninstalling the old kit; when that succeeds,
                    // both phases run again.
                    if ((winPEInstalledDetails != null)
                            && Boolean.valueOf(winPEInstalledDetails.get("isPEToolUpgradeAvailable").toString())
                                    .booleanValue())
                    {
                        isUnInstalled = unInstallOldADKTool(downloadPath);
                    }
                    // Phase one runs when the old kit was removed, when nothing is known to be
                    // installed, or when deployment tools or USMT is 0. Otherwise the row jumps to
                    // 50 percent.
                    if (isUnInstalled
                            || (winPEInstalledDetails == null)
                            || (Integer.parseInt(winPEInstalledDetails.get("isDeploymentToolsAvailable").toString()) == 0 || Integer
                                    .parseInt(winPEInstalledDetails.get("isUsmtAvailable").toString()) == 0))
                    {
                        if (!downloadADKTool(downloadPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                        if (!installADKTool(downloadPath, installationPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                    }
                    else
                    {
                        toolDownloadRow.set("COMPLETED_PERCENT", 50);
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                        mediaLogger.log(Level.INFO, "ADK Deployment kit tool version : {0} already installed.", new Object[] { toolVersion });
                    }

                    // Phase two runs on the same conditions, using the Windows PE flag. When it is
                    // skipped, the download folder is removed if chosen and the row is marked
                    // complete.
                    if (isUnInstalled
                            || (winPEInstalledDetails == null)
                            || (Integer.parseInt(winPEInstalledDetails.get("isWindowsPe").toString()) == 0))
                    {

                        if (!downloadWinPEADKTool(downloadPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                        if (!installWinPEADKTool(downloadPath, installationPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                    }
                    else
                    {
                        if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
                        {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(downloadPath);
                        }

                        mediaLogger.log(Level.INFO, "Windows PE Kit already downloaded version :{0} ", new Object[] { toolVersion });

                        toolDownloadRow.set("PE_TOOL_STATUS", 1);
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("COMPLETED_PERCENT", 100);
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                    }

                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener("TOOL_SUCCESS", toolVersion);
                    if(isUnInstalled)
                    {
                        // After an upgrade, media built with this tool version are marked for
                        // recreation.
                        updateMediaStatusRecreate(toolVersion);
                    }
                }
                catch (Exception e)
                {
                    mediaLogger.log(Level.WARNING, "Caught exception while downloading WinPE tool:", e);
                    toolDownloadRow.set("PE_TOOL_STATUS", 0);
                    mediaLogger.log(Level.WARNING, "Caught exception while downloading WinPE tool:", e);
                    toolDownloadRow.set("PE_TOOL_STATUS", 0);
                    toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
                    {
                        try
                        {
                            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
                        }
                        catch (Exception ee)
                        {
                            mediaLogger.log(Level.WARNING, "Caught exception while deleting downloaded path", ee);
                        }
                    }
                    OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_FAILED", toolVersion, true, 0L, 2);
                    try
                    {
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                    }
                    catch (DataAccessException sqle)
                    {
                        mediaLogger.log(Level.WARNING, "Caught exception while updating download failure status :", sqle);
                    }
                }
            }
        }.start();
	}

    /**
     * Stops the media creation progress, then sets media in
     * MediaServiceConstants.MEDIA_CREATED_STATUSES that were built with this tool version to
     * status 16, with a recreate remark. A database error is only logged.
     */
    private void updateMediaStatusRecreate(int toolVersion) {
       OSDPEMediaUtil.getInstance().stopMediaCreationProgress();
       Criteria mediaCreatedCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),
                MediaServiceConstants.MEDIA_CREATED_STATUSES, QueryConstants.IN);
        mediaCreatedCriteria = mediaCreatedCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_TOOL_VERSION"), toolVersion, QueryConstants.EQUAL));
        try{
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaCreatedCriteria);
            mediaDO.set("PEMediaDetails", "MEDIA_STATUS", 16);
            mediaDO.set("PEMediaDetails", "REMARKS", I18N.getMsg("osd.media.tool.NEW_VERSION_RECREATE_MEDIA"));
            SyMUtil.getPersistence().update(mediaDO);
        }
        catch(DataAccessException exp)
        {
            mediaLogger.log(Level.INFO, "[updateMediaStatusRecreate] Exception while update media status to recreate",exp);
        }
    }

    /**
     * Downloads adkwinpesetup.exe and lays out the Windows PE add-on the same way as
     * downloadADKTool. Progress is measured from the folder size at the start and added to the
     * percentage already stored. Example: row at 50, expected 2885495620 bytes, 1442747810 new
     * bytes gives 50 + 20 = 70. Exit 0 sets 90 percent.
     */
    private Boolean downloadWinPEADKTool(final String downloadPath, final Map adkDownloadDetails, DataObject toolInstallationDO) throws Exception
    {
        DownloadManager downloadMgr = DownloadManager.getInstance();
        DownloadStatus downloadADKStatus;
        downloadADKStatus = downloadMgr.downloadFile(adkDownloadDetails.get("adkWinPEToolDownloadURL").toString(), downloadPath
                + File.separator + "adkwinpesetup.exe", new SSLValidationType[0]);
        int errorCode = downloadADKStatus.getStatus();
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        // Status 2 is written before the download result is checked; a failed bootstrapper
        // download changes it to 0 just below.
        toolDownloadRow.set("PE_TOOL_STATUS", 2);
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);
        int toolVersion = Integer.parseInt(adkDownloadDetails.get("winPEToolVersion").toString());
        if (errorCode != 0)
        {
            toolDownloadRow.set("PE_TOOL_STATUS", 0);
            toolDownloadRow.set("REMARKS", downloadADKStatus.getErrorMessage());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            mediaLogger.log(Level.INFO, "[downloadADKTool] Deployment kit tool version : {0} download failed  {1} ", new Object[] {
                    toolVersion, downloadADKStatus.getErrorMessage() });
            OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_WINPE_ADK_FAILED", toolVersion, true, errorCode, 2);

            return false;
        }

        long downloadedSize = 0L;

        long adkWinPEToolDownloadSize = Long.parseLong(adkDownloadDetails.get("adkWinPEToolDownloadSize").toString());
        // Bytes already present from the first phase are subtracted, so only this phase counts.
        long existingFolderSize = OSDUtil.getInstance().getFolderSize(downloadPath, null);
        Long existingPercentage = Long.parseLong(toolDownloadRow.get("COMPLETED_PERCENT").toString());
        Process adkWinPEToolDownloadProcess = new ProcessBuilder(new String[] {
                downloadPath + File.separator + "adkwinpesetup.exe", "/layout",
                downloadPath + "InstallSetup", "/log",
                "\"" + downloadPath + "Logs" + File.separator + "adkWinPEDownloadSetupLog.txt" + "\"", "/quiet" }).start();

        while ((downloadedSize * 100L / adkWinPEToolDownloadSize) <= 85L)
        {
            downloadedSize = OSDUtil.getInstance().getFolderSize(downloadPath, null) - existingFolderSize;
            toolDownloadRow.set("COMPLETED_PERCENT", existingPercentage + new Long((downloadedSize * 40L) / adkWinPEToolDownloadSize).intValue());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            if (!adkWinPEToolDownloadProcess.isAlive())
            {
                break;
            }
            Thread.sleep(10_000L);
        }
        adkWinPEToolDownloadProcess.waitFor();

        int exitValue = adkWinPEToolDownloadProcess.exitValue();
        if (exitValue == 0)
        {
            toolDownloadRow.set("COMPLETED_PERCENT", 90);
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            return true;
        }
        // The stop entry is read before the download is removed, then compared with this row as in
        // downloadADKTool.
        Object stoppedPEToolIDObj = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
        if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
        {
            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
        }
        if ((stoppedPEToolIDObj != null) && (toolID.longValue() == Long.parseLong(stoppedPEToolIDObj.toString())))
        {
            ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
            return false;
        }
        String failureRemarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue);
        toolDownloadRow.set("PE_TOOL_STATUS", 0);
        toolDownloadRow.set("REMARKS", OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);
        OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_WINPE_ADK_FAILED", toolVersion, true,
                exitValue, 2);
        mediaLogger.log(Level.INFO, "Deployment kit tool version : {0} installation failed  {1} ", new Object[] {
                toolVersion, failureRemarks });
        return false;
    }

	/**
	 * Lists the per-office state of a PXE media. For each mapped office it gives the name, DS PXE
	 * server and publish state, replication details and media status. When DS media creation is
	 * off and the media is hosted locally, a local office entry is added; its publish state is
	 * true when mediaStatus is in MEDIA_CREATED_STATUSES. Any failure becomes a bare
	 * WebApplicationException.
	 */
	public List getRoMediaStatus(Row mediaDetailsRow) {
		List remoteOfficeDetails = new ArrayList();
		Long peMediaId = Long.parseLong(mediaDetailsRow.get("PE_MEDIA_ID").toString());
		int mediaStatus = Integer.parseInt(mediaDetailsRow.get("MEDIA_STATUS").toString());
		try {
			DataObject peMediaDO = MediaUtil.getInstance().getRoPeMediaDO((Criteria) null);
			if (!peMediaDO.isEmpty()) {
				Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"),
						peMediaId, QueryConstants.EQUAL);
				Iterator<Row> rows = peMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
				while (rows.hasNext()) {
					Row row = rows.next();
					Long remoteOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
					DataObject dsDO = MediaUtil.getInstance().getDSDO(remoteOfficeId);
					// row is reused, first for the office's OSDDSDetails row and then for the
					// media row.
					row = dsDO.getRow("OSDDSDetails");
					peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL);
					Map remoteOfficeMap = new HashMap();
					remoteOfficeMap.put("roName", DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId));
					remoteOfficeMap.put("remoteOfficeId", remoteOfficeId);
					remoteOfficeMap.put("pxeServerStatus", row.get("PXE_SERVER_STATUS"));
					remoteOfficeMap.put("pxeMediaPublishStatus", row.get("PXE_MEDIA_PUBLISH_STATUS"));
					remoteOfficeMap.put("remarks", row.get("REMARKS"));
					remoteOfficeMap.put("pxeMediaReplicationStatus", getMediaReplicationDetails(peMediaId, remoteOfficeId));
					DataObject peMediaDataObject = OSDPEMediaUtil.getInstance()
							.getMediaCreationDO(peMediaCriteria);
					row = peMediaDataObject.getRow("PEMediaDetails");
					remoteOfficeMap.put("mediaStatus", row.get("MEDIA_STATUS"));
					remoteOfficeMap.put("mediaRemarks", row.get("REMARKS"));
					remoteOfficeDetails.add(remoteOfficeMap);
				}
			}
			if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
				SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
				pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails",new String[] {"PE_MEDIA_ID"}, new String[] {"PE_MEDIA_ID"}, Join.INNER_JOIN));
				pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaId, QueryConstants.EQUAL));
				pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
				DataObject pxeHostedDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
				if (!pxeHostedDetails.isEmpty()) {
					Row pxeMediaRow = pxeHostedDetails.getFirstRow("PXEPEMedia");
					Row peMediaRow = pxeHostedDetails.getFirstRow("PEMediaDetails");
					Boolean isLocalOfficeHosted = Boolean.parseBoolean(pxeMediaRow.get("IS_HOSTED").toString());
					if(isLocalOfficeHosted){
						Map remoteOfficeMap = new HashMap();
						remoteOfficeMap.put("roName", I18N.getMsg("osd.common.LOCAL_OFFICE"));
						remoteOfficeMap.put("remoteOfficeId", OSDConstants.LOCAL_OFFICE);
						remoteOfficeMap.put("PXE_SERVER_RUNNING_STATE",commonService.getPXEServiceRunningStatus());
						ArrayList<Integer> mediaCreatedStatues = (ArrayList) Arrays.stream(MediaServiceConstants.MEDIA_CREATED_STATUSES).boxed().collect(Collectors.toList());
						remoteOfficeMap.put("pxeMediaPublishStatus", mediaCreatedStatues.contains(mediaStatus));
						remoteOfficeMap.put("remarks", "--");
						remoteOfficeMap.put("mediaStatus", peMediaRow.get("MEDIA_STATUS"));
						remoteOfficeMap.put("mediaRemarks", peMediaRow.get("REMARKS"));
						remoteOfficeDetails.add(remoteOfficeMap);
					}
				}
			}
			return remoteOfficeDetails;
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception getRoPeMediaStatus : ", e);
			throw new WebApplicationException();
		}
	}

    /**
     * Builds the driver part of a media request. Each selected INF is resolved to its share,
     * library path and full path, recorded in infLocationMapping as path to id. The INFs are then
     * grouped by repository under that repository's cached details, with a DRIVERS_LIST of paths
     * relative to the share. Vendor drivers mapped to the media are appended afterwards, and the
     * mix of driver kinds used is tracked.
     */
    public void getDriverRepositoryDetails(ArrayList infIDSArray, JSONArray selectedDriversListJSON, Hashtable<String,Long> infLocationMapping,Long remoteOfficeId, Long mediaId) throws Exception {
        try {
            DataObject infDetailsDO = MediaUtil.getInstance().getDriversDetailsDO(infIDSArray, remoteOfficeId);
            JSONArray selectedDriverPathJSON = new JSONArray();
            if (!infDetailsDO.isEmpty()) {
                Iterator<Row> infDetailsRows = infDetailsDO.getRows("DriverLibraryDetails");
                while (infDetailsRows.hasNext()) {
                    Row infRow = infDetailsRows.next();
                    Long infID = Long.valueOf(infRow.get("DRIVER_DETAILS_ID").toString());
                    Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), infID, QueryConstants.EQUAL);
                    Row hwTargetMappingRow = infDetailsDO.getRow("HardwareTargetOSMapping", infCriteria);
                    Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
                    Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
                    String shareLocation = infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, QueryConstants.EQUAL)).get("STORAGE_LOCATION").toString();
                    String pathLocation = infDetailsDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), pathID, QueryConstants.EQUAL)).get("DRIVER_LIBRARY_PATH").toString();
                    String infFileName = infRow.get("DRIVER_INF_FILE_NAME").toString();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("ID", shareID);
                    jsonObject.put("STORAGE_LOCATION", shareLocation);
                    shareLocation = getINFPath(shareLocation, pathLocation, infFileName);
                    jsonObject.put("NETWORK_DRIVER_PATH", shareLocation);
                    jsonObject.put("DRIVER_DETAILS_ID", infID);
                    selectedDriverPathJSON.put(jsonObject);
                    infLocationMapping.put(shareLocation, infID);
                }
            }
            Hashtable<String,JSONObject> repoDriverList = new Hashtable();
            for( int i=0; i<selectedDriverPathJSON.length(); i++) {
                JSONObject currentDriver = selectedDriverPathJSON.getJSONObject(i);
                JSONObject currentDataObject = null;
                String repositoryId = currentDriver.get("ID").toString();
                if (!repoDriverList.containsKey(repositoryId)) {
                    // The first driver of a repository copies the cached details through a string
                    // round trip, so DRIVERS_LIST is added to the copy and not to the cached
                    // object.
                    currentDataObject = new JSONObject(getDriverRepositoryDetailsFromCache(repositoryId).toString());
                    JSONArray driverList = new JSONArray();
                    JSONObject driverJson = new JSONObject();
                    // Example: storage "D:\lib" and full path "D:\lib\net\a.inf" give
                    // "\net\a.inf", and dropping the leading separator gives "net\a.inf".
                    String driverPath = currentDriver.getString("NETWORK_DRIVER_PATH").replace(currentDriver.getString("STORAGE_LOCATION"), "");
                    driverPath = driverPath.startsWith(File.separator) ? driverPath.substring(1) : driverPath;
                    driverJson.put("DRIVER_PATH", driverPath);
                    driverJson.put("DRIVER_ID", currentDriver.get("DRIVER_DETAILS_ID"));
                    driverList.put(driverJson);
                    currentDataObject.put("DRIVERS_LIST", driverList);
                    repoDriverList.put(repositoryId, currentDataObject);
                } else {
                    JSONArray driverList = repoDriverList.get(repositoryId).getJSONArray("DRIVERS_LIST");
                    JSONObject driverJson = new JSONObject();
					String driverPath = currentDriver.getString("NETWORK_DRIVER_PATH").replace(currentDriver.getString("STORAGE_LOCATION"), "");
					driverPath = driverPath.startsWith(File.separator) ? driverPath.substring(1) : driverPath;
                    driverJson.put("DRIVER_PATH", driverPath);
                    driverJson.put("DRIVER_ID", currentDriver.get("DRIVER_DETAILS_ID"));
                    driverList.put(driverJson);
                }
            }

            // Entries are appended in Hashtable iteration order, not in driver order.
            repoDriverList.forEach((key,value)->{
               selectedDriversListJSON.put(repoDriverList.get(key));
            });

			ArrayList<HashMap> mediaDriverVendorStatus = driverService.getMediaDriverVendorStatus(mediaId);
			if(!mediaDriverVendorStatus.isEmpty()){
				getVendorDriverDetails(selectedDriversListJSON, mediaDriverVendorStatus);
				if(!infIDSArray.isEmpty()) {
					OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("MEDIA_CREATED_WITH_BOTH_DRIVERS");
				}
			}else {
				OSDMETrackUtil.getInstance().invokeDriverStatusMETrackListener("MEDIA_CREATED_WITH_REPOSITORY_DRIVERS_ONLY");
			}
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting getDriverRepositoryDetails : ", ex);
            throw ex;
        }
    }

	/**
	 * Appends one entry for each vendor download whose media status is 0: SAVE_LOCATION is the
	 * downloaded folder, with STORAGE_TYPE 2, MEDIA_DRIVERS_TYPE 0 and an empty DRIVER_LIST.
	 * Entries with other statuses are skipped. Paths outside osdDriverVendor are marked status 4
	 * with a failed remark, in one update after the loop.
	 */
	public void getVendorDriverDetails(JSONArray selectedDriversListJSON, ArrayList mediaDriverVendorPathList) throws Exception{

		String osdVendorDriverDirectoryPath = OSDUtil.getInstance().getCanonicalServerInstallation() + File.separator + "osdDriverVendor";
		List failedVendorDriverIDs = new ArrayList();

		mediaDriverVendorPathList.forEach((driverVendorStatusMap) -> {

			mediaLogger.log(Level.INFO, "DriverVendor status :[ "+ driverVendorStatusMap.toString() +" ]");
			HashMap driverVendorFileMap = (HashMap) driverVendorStatusMap;
			int mediaToVendorDriverStatus = Integer.valueOf(driverVendorFileMap.get("mediaDriverVendorStatus").toString());

			// return inside forEach skips only this element.
			if(mediaToVendorDriverStatus != 0){
				return;
			}

			// Only accept drivers downloaded inside the vendor driver directory
			String vendorDriverPath = driverVendorFileMap.get("driverVendorDownloadedPath").toString();
			if(!vendorDriverPath.startsWith(osdVendorDriverDirectoryPath)){
				failedVendorDriverIDs.add(driverVendorFileMap.get("driverVendorFileId"));
				return;
			}

			JSONObject winPEDriverJSONObject = new JSONObject();
			winPEDriverJSONObject.put("DRIVER_LIST",new JSONArray());
			winPEDriverJSONObject.put("SAVE_LOCATION", driverVendorFileMap.get("driverVendorDownloadedPath"));
			winPEDriverJSONObject.put("STORAGE_TYPE", 2);
			winPEDriverJSONObject.put("MEDIA_DRIVERS_TYPE", 0);

			selectedDriversListJSON.put(winPEDriverJSONObject);
		});
		if(!failedVendorDriverIDs.isEmpty()){
			DataObject vendorDriverDO = SyMUtil.getPersistence().get("DriverVendorFileStatus", new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), failedVendorDriverIDs.toArray(), QueryConstants.IN));
			DriverUtil.getInstance().updateDriverVendorFileStatus(vendorDriverDO, 4, I18N.getMsg("osd.common.DOWNLOAD_FAILED"));
		}

	}

	/**
	 * Returns the office ids a media is mapped to, followed by the local office id when its
	 * PXEPEMedia row is hosted.
	 */
	public List<Long> getPublishedRoIds(long mediaId) throws Exception {
		DataObject peToRoDo = MediaUtil.getInstance().getPeToRORel(mediaId);
		List<Long> roIdsList = new ArrayList<>();
		if (!peToRoDo.isEmpty()) {
			Iterator<Row> remoteOfficeItr = peToRoDo.getRows("PeMediaToBranchOfficeRel");
			while (remoteOfficeItr.hasNext()) {
				Row osdRORow = remoteOfficeItr.next();
				Long remoteOfficeID = Long.parseLong(osdRORow.get("BRANCH_OFFICE_ID").toString());
				roIdsList.add(remoteOfficeID);
			}
		}
		Criteria peMediaCriteria = new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
		DataObject pxeMediaDO = SyMUtil.getPersistence().get("PXEPEMedia", peMediaCriteria);
		Boolean isHosted = false;
		if(!pxeMediaDO.isEmpty()){
			isHosted = Boolean.parseBoolean(pxeMediaDO.getFirstValue("PXEPEMedia", "IS_HOSTED").toString());
		}
		if(isHosted){
			roIdsList.add(OSDConstants.LOCAL_OFFICE);
		}
		return roIdsList;
	}

	/**
	 * Returns the distinct media ids from mediaIDList that SD tasks use, under "sdTask", and that
	 * deployment tasks reference, under "zeroTouchTask". Each key is present only when it has ids.
	 */
	public Map getMediaMappedTasks(List mediaIDList){

		Map mediaToMappedSDTaskList = new HashMap();
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaIDList.toArray(), QueryConstants.IN);
			Criteria taskToMediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaIDList.toArray(), QueryConstants.IN);
			DataObject mediaUsedSDTaskDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
			DataObject mediaToZeroTaskDO = DeploymentTaskUtil.getInstance().getTaskToMediaDO(taskToMediaCriteria);
			if (mediaUsedSDTaskDO != null && !mediaUsedSDTaskDO.isEmpty()) {
				List mediaList = new ArrayList(new HashSet(DBUtil.getColumnValuesAsList(mediaUsedSDTaskDO.getRows("SDTaskDetails"), "PE_MEDIA_ID")));
				mediaToMappedSDTaskList.put("sdTask",mediaList);
			}
			if (mediaToZeroTaskDO != null && !mediaToZeroTaskDO.isEmpty()) {
				List zeroTouchTasks = new ArrayList(new HashSet(DBUtil.getColumnValuesAsList(mediaToZeroTaskDO.getRows("TaskToPEMediaRel"), "PE_MEDIA_ID")));
				mediaToMappedSDTaskList.put("zeroTouchTask",zeroTouchTasks);
			}
		} catch (DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Exception occurred while getting media mapped to SD task..", e);
			throw new WebApplicationException();
		}
		return mediaToMappedSDTaskList;
	}

	/**
	 * A null id gives GENERIC0003 naming mediaId; an unknown or unreadable id gives OSDMEDIA0010.
	 */
	public Boolean validateMediaID(Long mediaID) throws APIException {
		if (mediaID == null) throw new APIException("GENERIC0003", null, new String[]{"mediaId"});
		if (!isMediaExists(mediaID)) throw new APIException("OSDMEDIA0010");
		return Boolean.TRUE;
	}

	/**
	 * Any lookup failure counts as not existing.
	 */
	public Boolean isMediaExists(Long mediaID) throws APIException {
		try {
			DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaID);
			if (mediaDO == null || mediaDO.isEmpty()) return Boolean.FALSE;
		}catch(Exception e){
			mediaLogger.log(Level.WARNING,"Exception in getting isMediaExists",e);
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	 /**
	  * Lists created media, optionally of one type, with the office name and both the media's
	  * version and the configured version. isMediaInUpdateStatus is the string "true" when the two
	  * versions are equal, ignoring case. Failures are logged and the list built so far is
	  * returned.
	  */
	 public List getMediaCreatedList(String mediaType) {
		 List mediaCreatedList = new ArrayList();
		 try {
			Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
			Criteria mediaCreatedCri = MediaUtil.getInstance().getMediaCreatedCriteria();
			// getMediaTypeCriteria may return null; in that case only the created criteria
			// applies.
			if (criteria != null) {
				criteria = criteria.and(mediaCreatedCri);
			} else {
				criteria = mediaCreatedCri;
			}
			DataObject mediaDO = MediaUtil.getInstance().getMediaDOWithBranchOffice(criteria);
			if ((mediaDO != null) && (!mediaDO.isEmpty())) {
				Iterator<Row> rowIterator = mediaDO.getRows("PEMediaDetails");
				while (rowIterator.hasNext()) {
					Row row = rowIterator.next();
					if (row != null) {
						String mediaVersion = row.get("MEDIA_VERSION").toString();
						Long branchOfficeID = Long.parseLong(row.get("BRANCH_OFFICE_ID").toString());
						String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
						HashMap<String, String> mediaDetails = new HashMap<>();
						mediaDetails.put("remoteOfficeId", row.get("BRANCH_OFFICE_ID").toString());
						mediaDetails.put("remoteOfficeName", DCOSDUtil.getInstance().getRemoteOfficeName(branchOfficeID));
						mediaDetails.put("mediaName", row.get("PE_MEDIA_NAME").toString());
						mediaDetails.put("mediaId", row.get("PE_MEDIA_ID").toString());
						mediaDetails.put("osdMediaVersion", mediaVersion);
						mediaDetails.put("newOsdMediaVersion", newMediaVersion);
						mediaDetails.put("isMediaInUpdateStatus", String.valueOf(mediaVersion.equalsIgnoreCase(newMediaVersion)));
						mediaCreatedList.add(mediaDetails);
					}
				}
			}
		}catch (Exception e) {
				mediaLogger.log(Level.WARNING, "Exception occurred while fetching successfully created Media...", e);
		}
		return mediaCreatedList;
	}

    /**
     * Fills the JSON a download client needs. The office is the media's own unless a
     * PeMediaToBranchOfficeRel row is present. With DS media creation on, both sizes come from
     * stored columns. Otherwise the folder is measured and the zip size is read from disk, -1 when
     * there is no zip.
     */
    public void getMediaDownloadDetails(DataObject mediaDetailsDO, JSONObject mediaDetailsJSON) {
        try {

            Boolean isDSMediaCreationEnabled = OSDUtil.getInstance().isDSMediaCreationEnabled();

            Row mediaRow = mediaDetailsDO.getFirstRow("PEMediaDetails");

            long remoteOfficeID = Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString());
            if (mediaDetailsDO.containsTable("PeMediaToBranchOfficeRel")) {
                Row mediaBranchOfficeRelRow = mediaDetailsDO.getFirstRow("PeMediaToBranchOfficeRel");
                remoteOfficeID = Long.parseLong(mediaBranchOfficeRelRow.get("BRANCH_OFFICE_ID").toString());
            }
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID);

            String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow);
            String mediaZipFilePath = mediaStoredPath +".zip";
            Long mediaSize = isDSMediaCreationEnabled ? Long.parseLong(mediaRow.get("MEDIA_FOLDER_SIZE").toString()) : OSDUtil.getInstance().getFolderSize(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow), null);

            Long mediaZipSize = -1L;
            FileAccessAPI fileAccessAPI  = ApiFactoryProvider.getFileAccessAPI();
            if(fileAccessAPI.isFileExists(mediaZipFilePath) || fileAccessAPI.isFile(mediaZipFilePath)){
                mediaZipSize = fileAccessAPI.getFileSize(mediaZipFilePath);
            }

            int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());

            mediaDetailsJSON.put("MEDIA_NAME", mediaRow.get("PE_MEDIA_NAME"));
            mediaDetailsJSON.put("MEDIA_ID", mediaRow.get("PE_MEDIA_ID"));
            mediaDetailsJSON.put("MEDIA_TYPE", mediaType);
            mediaDetailsJSON.put("MEDIA_VERSION", mediaRow.get("MEDIA_VERSION"));
            mediaDetailsJSON.put("MEDIA_SIZE", mediaSize);
            mediaDetailsJSON.put("MEDIA_ZIP_SIZE", isDSMediaCreationEnabled ? Long.parseLong(mediaRow.get("MEDIA_FILE_SIZE").toString()) : mediaZipSize.longValue());
            mediaDetailsJSON.put("REMOTE_OFFICE_NAME", remoteOfficeName);
            mediaDetailsJSON.put("REMOTE_OFFICE_ID", remoteOfficeID);
            // media type 3 is an ISO image, every other type is served as a zip
            String mediaDownloadExtension = mediaType == 3 ? ".iso" : ".zip";
            mediaDetailsJSON.put("MEDIA_URL", "osdPEMedia/" + mediaRow.get("PE_MEDIA_NAME").toString() + mediaDownloadExtension);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in setting media download details : ",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Regenerates a media zip in the background only when a zip already exists next to the folder
     * and checkMediaDir accepts the folder; the old zip is deleted first. Errors are logged.
     */
    public void createNewMediaZipIfAlreadyExists(String directoryPath, String zipFileName, Boolean deleteSourceDir) {
        try {
            String mediaPath = directoryPath + ".zip";
            FileAccessAPI fileAccessAPI  = ApiFactoryProvider.getFileAccessAPI();
            if (fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(directoryPath)) {
                mediaLogger.log(Level.INFO,"Old SD Media Zip file is deleted -" + directoryPath);
                fileAccessAPI.deleteFile(mediaPath);
                createUSBMediaZipUsingThread(directoryPath, zipFileName, deleteSourceDir);
            }
        }catch (Exception e){
            mediaLogger.log(Level.WARNING,"Exception in createNewUSBMediaZip", e);
        }
    }

    /**
     * Runs createUSBMediaZip on a new thread; its exceptions are logged there and never reach the
     * caller.
     */
    public void createUSBMediaZipUsingThread(String directoryPath, String zipFileName, Boolean deleteSourceDir) {
        new Thread(){
            @Override
            public void run(){
                try{
                    createUSBMediaZip(directoryPath, zipFileName, deleteSourceDir);
                } catch (Exception e) {
                    mediaLogger.log(Level.SEVERE,"Exception in createUSBMediaZipUsingThread:",e);
                }
            }
        }.start();
    }

    /**
     * Writes osdPEMedia\<zipFileName>.zip under the installation, with USBCopy.bat first and then
     * every file under <directoryPath>\MEDIA, relative to that folder. Nothing happens unless the
     * folder osdPEMedia\<zipFileName> exists and passes checkMediaDir. With deleteSourceDir, the
     * source folder is removed in finally, even after a failed zip.
     */
    public void createUSBMediaZip(String directoryPath, String zipFileName, Boolean deleteSourceDir) throws Exception {
        try {
            mediaLogger.log(Level.INFO,"Going to create a USB Media zip file from media - {0}",directoryPath);
            String directoryToZip = directoryPath + File.separator + "MEDIA";
            FileInputStream fis = null;
            String mediaPath = SyMUtil.getInstallationDir() + File.separator + "osdPEMedia" + File.separator + zipFileName;
            String mediaZipPath = mediaPath + ".zip";
            FileAccessAPI fileAccessAPI  = ApiFactoryProvider.getFileAccessAPI();
            if (fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(mediaPath)) {
                HashMap streamMap = fileAccessAPI.getOutputStream(mediaZipPath);
                OutputStream fout = (OutputStream)streamMap.get("outputstream");
                try {
                    // the zip holds the USB copy script followed by the contents of the media folder
                    try (ZipOutputStream zos = new ZipOutputStream(fout)) {
                        List<String> filesList = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directoryToZip, null, null);
                        String usbCopyBatFile = SyMUtil.getInstallationDir() + File.separator + "bin" + File.separator + "USBCopy.bat";
                        fis = new FileInputStream(usbCopyBatFile);
                        String zipFilePath = "USBCopy.bat";
                        ZipEntry zipEntry = new ZipEntry(zipFilePath);
                        zos.putNextEntry(zipEntry);
                        byte[] bytes = new byte[1024];
                        int length;
                        while ((length = fis.read(bytes)) >= 0) {
                            zos.write(bytes, 0, length);
                        }
                        for (String file : filesList) {
                            // putNextEntry inside addToZip closes the batch file entry before the
                            // first media file is added.
                            addToZip(directoryToZip, file, zos);
                        }
                        zos.closeEntry();
                        fis.close();
                    }
                } catch (FileNotFoundException e) {
                    mediaLogger.log(Level.WARNING,"Media File not found : ",e);
                    throw new WebApplicationException();
                } catch (Exception e){
                    mediaLogger.log(Level.WARNING,"Exception in createUSBMediaZip()  : ",e);
                } finally {
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                            mediaLogger.log(Level.WARNING,"Exception in closing File Output Stream: ",e);
                        }
                    }
                    if(fis != null){
                        try {
                            fis.close();
                        } catch (IOException e) {
                            mediaLogger.log(Level.WARNING,"Exception in closing File stream : ",e);
                        }
                    }
                    if (deleteSourceDir && OSDUtil.getInstance().checkMediaDir(directoryPath))
                    {
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(directoryPath);
                    }

                }
            }

        } catch (IOException e){
            mediaLogger.log(Level.SEVERE,"Exception in createUSBMediaZip : ",e);
        }
    }

    /**
     * Replays a stored kit job. The row's version, paths and delete choice go through
     * winPeDownload with the row's id, so validation runs again and the worker reuses the row.
     */
    public Map initiateWinPeDownload(Row peToolInstallationRow) throws Exception {

        Map winPeToolDetails = new HashMap();

        Long peToolId = Long.parseLong(peToolInstallationRow.get("PE_TOOL_ID").toString());
        Long remoteOfficeId =  Long.parseLong(peToolInstallationRow.get("BRANCH_OFFICE_ID").toString());

        winPeToolDetails.put("winPeVersion", peToolInstallationRow.get("PE_TOOL_VERSION"));
        winPeToolDetails.put("installPath", peToolInstallationRow.get("PE_TOOL_INSTALLATION_PATH"));
        winPeToolDetails.put("downloadPath", peToolInstallationRow.get("PE_TOOL_DOWNLOAD_PATH"));
        winPeToolDetails.put("isDefaultInstallPath", false);
        winPeToolDetails.put("isDeleteDownload", peToolInstallationRow.get("PE_TOOL_DELETE"));

        return winPeDownload(winPeToolDetails, peToolId, remoteOfficeId);
    }

	
	
	/**
	 * Applies a pending modify (-5) or update (-6) to a local media on a new thread. The work is
	 * done on a copy named "<path>_modifying_<id>". Only when the native response STATUS is 1 is
	 * the original deleted and the copy renamed, with one retry after 10 seconds; for iso media
	 * the .iso is then rebuilt. A published PXE media has its PXE service stopped for the duration
	 * and restarted in finally.
	 */
	public void initiateMediaModification(Row mediaDetailRow){
		new Thread(){
			public void run() {
				mediaLogger.log(Level.INFO, "[MediaService] Initiating Media modification");
				long mediaId = Long.parseLong(mediaDetailRow.get("PE_MEDIA_ID").toString()) ;
				long remoteOfficeId = Long.parseLong(mediaDetailRow.get("BRANCH_OFFICE_ID").toString());
				int mediaStatus = Integer.parseInt(mediaDetailRow.get("MEDIA_STATUS").toString());
				int peMediaType = Integer.parseInt(mediaDetailRow.get("PE_MEDIA_TYPE").toString());
				int peMediaArchitecture = Integer.parseInt(mediaDetailRow.get("PE_MEDIA_ARCHITECTURE").toString());
				String peMediaToolPath = mediaDetailRow.get("PE_TOOL_PATH").toString();
				int peMediaToolVersion = Integer.parseInt(mediaDetailRow.get("PE_TOOL_VERSION").toString());
				String mediaName = mediaDetailRow.get("PE_MEDIA_NAME").toString();
				String loginName = null;
				boolean isPublishedPXEMedia = false;
				boolean isVendorDriverMappedToMedia;
				try {
					isVendorDriverMappedToMedia = !(DriverUtil.getInstance().getMediaDriverVendorDO(mediaId).isEmpty());
					if (isVendorDriverMappedToMedia)
					{
						driverService.initiateDriverVendorDownload(mediaId);
					}
				} catch (Exception e2) {
					mediaLogger.log(Level.INFO, "[MediaService] initiateMediaModification : Exception while downloading vendor drivers");
					return;
				}
				
				// Any nonzero result means another media job is running; returning here, before
				// the try, leaves MEDIA_CURRENT_STATUS to that job.
				if(isMediaCreationInProgress()!=0){
					mediaLogger.log(Level.INFO, "[MediaService] initiateMediaModification : Return  due to another media creation is in progress");
					return;
					}
				try {
					loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
					isPublishedPXEMedia = peMediaType == 1 ? OSDPEMediaUtil.getInstance().getPublishedPxeMediaId().equals(mediaId) : isPublishedPXEMedia;
				 String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaDetailRow);
					// A modify sets MEDIA_CURRENT_STATUS to 2 and the media to 4; an update sets 4
					// and 7. SD task media get the same media status.
					if(mediaStatus == -5){
						OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(2));
						MediaUtil.getInstance().updatePeMediaStatus(mediaId, 4,I18N.getMsg("osd.media.common.MODIFY_MEDIA_ALERT_PROGRESS"));
						SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaId,4);
					}else{
						OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(4));
						MediaUtil.getInstance().updatePeMediaStatus(mediaId, 7,I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS"));
						SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaId, 7);
					}
					FileAccessAPI fileAccessAPI = ApiFactoryProvider
							.getFileAccessAPI();
					// A missing media folder fails the job with 8 (update) or 6 (modify) and
					// tracking code 404. The gate is reset here and again in finally.
					if (!fileAccessAPI.isFileExists(mediaStoredPath)) {
						if (mediaStatus == -6) {
							mediaLogger
									.log(Level.INFO,
											"Media Folder not available, hence quiting media update {0}",
											new Object[] { mediaStoredPath });
							MediaUtil.getInstance().updatePeMediaStatus(mediaId,8,I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED"));
							OSDPEMediaUtil
									.getInstance()
									.updateMediaUpdateEvent(
											mediaName + "@@@" + " ",
											loginName, false);
							OSDMETrackUtil
									.getInstance()
									.invokeMediaUpdateFailedMETrackListener(
											getMediaType(peMediaType),
											mediaDetailRow.get(
													"PE_MEDIA_ARCHITECTURE")
													.toString()
													.equalsIgnoreCase("1") ? "32bit"
													: "64bit",
											0, 404);
						} else {
							mediaLogger
									.log(Level.INFO,
											"Media Folder not available, hence quiting media modification {0}",
											new Object[] { mediaStoredPath });
							MediaUtil.getInstance().updatePeMediaStatus(mediaId,6,I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED"));
							OSDPEMediaUtil.getInstance().updateModifyEvent(
									mediaName + "@@@" + " ", loginName, false,
									false);
							OSDMETrackUtil
									.getInstance()
									.invokeMediaModificationFailedMETrackListener(
											getMediaType(peMediaType),
											mediaDetailRow.get(
													"PE_MEDIA_ARCHITECTURE")
													.toString()
													.equalsIgnoreCase("1") ? "32bit"
													: "64bit", -1, 0, 404);
						}
						OSDUtil.getInstance().updateOSDParameter(
								"MEDIA_CURRENT_STATUS",
								Integer.toString(0));
						return;
					}
					DataObject mediaBranchOfficeDo = MediaUtil.getInstance().getPeToRORel(mediaId);
					// Remote office working copies of usb or iso media are deleted and unmapped
					// before the copy is modified.
					if(!mediaBranchOfficeDo.isEmpty() && (peMediaType == 3 || peMediaType == 2) ) {
						StringJoiner peMediaNames = new StringJoiner(",");

						addRoMediaFilesToDelete(peMediaNames, peMediaType, mediaId, mediaName);
						deleteMediaFiles(peMediaNames.toString());
						removeROMapping(mediaId);
					}
					// As in initiateMediaCreation, mapped vendor drivers with none downloaded fail
					// the job with status 3.
					if (isVendorDriverMappedToMedia && !driverService.isAtLeastOneVendorDriversDownloaded(mediaId)) {
						mediaLogger.log(Level.INFO, "Vendor driver download is in-progress for the media, hence quiting media modification/update for media : {0}", new Object[] { mediaName });
						MediaUtil.getInstance().updatePeMediaStatus(mediaId, 3,
								I18N.getMsg("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED"));
						OSDPEMediaUtil.getInstance().updateModifyEvent(mediaName + "@@@" + I18N.getMsg("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED"), loginName, false, false);
						return;
					}
					if(isPublishedPXEMedia){
						commonService.stopPXEServer();
						mediaLogger.log(Level.INFO,"PXE service stopped before  Media modification");
					}
					// Modify a copy; the original folder is replaced only after a successful modification
					fileAccessAPI.copyDirectory(mediaStoredPath, mediaStoredPath + "_modifying_" + mediaId);
					JSONObject mediaModificationRequest = OSDPEMediaUtil.getInstance().constructMediaModificationRequest(mediaDetailRow,true,remoteOfficeId,1);
					String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
					String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(mediaStoredPath+"_modifying_"+mediaId, mediaModificationRequest.toString(), null, null, null, null, 1, serverInstalledTime);
					mediaLogger.log(Level.INFO, "MEDIARESPONSE ==> " + mediaModifyNativeResponseString + " For Media ID = " + mediaId);
					JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
					JSONObject jsonResponse = mediaModifyMessageJSON.getJSONObject("OSDROResponse");
					// Other response statuses leave the copy in place and skip the rename; the
					// response is still processed below.
					int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
					if ( mediaModificationJSONStatus == 1) {
						mediaLogger.log(Level.INFO,
								"since Media is modified successfully deleting old media folder {0}",
								new Object[] { mediaStoredPath });
						fileAccessAPI.deleteDirectory(mediaStoredPath);
						try{	
							OSDPEMediaUtil.getInstance().renameMediaFolder((mediaStoredPath+"_modifying_"+mediaId), mediaStoredPath);
						}catch(Exception ex){
							Thread.sleep(10000);
							mediaLogger.log(Level.INFO,"retrying media folder rename...");
							OSDPEMediaUtil.getInstance().renameMediaFolder((mediaStoredPath+"_modifying_"+mediaId), mediaStoredPath);
						}
						if(peMediaType==3){
							String isoFilePath = mediaStoredPath+".iso";
							if (fileAccessAPI.isFileExists(isoFilePath)
									&& OSDUtil.getInstance().checkMediaDir(isoFilePath)) {
								fileAccessAPI.deleteFile(isoFilePath);
							}
							OSDWinAccessProvider.getInstance().copyPEMedia(mediaStoredPath, mediaStoredPath + ".iso",
									peMediaType, false, peMediaToolPath, peMediaToolVersion, peMediaArchitecture);
						}
						// An existing download zip is rebuilt from the new folder, and the folder
						// is kept.
						createNewMediaZipIfAlreadyExists(mediaStoredPath, mediaName, false);

					}

					OSDRemoteOfficeUtil.getInstance().processROResponseJSON(mediaModifyNativeResponseString);

				} catch (SyMException symEx) {
					mediaLogger.log(Level.WARNING,
							"SyMException in modifying Media :",
							symEx.getMessage());
					mediaLogger.log(Level.WARNING, "Error code = ",
							symEx.getErrorCode());
					// On a SyMException, the media is set to 8 or 6 as above; the error code is
					// tracked for updates and 80104 for modifications. SD task media go back to 2,
					// the latest modified details are updated, and
					// updateZeroTouchMediaFailureStatus is called.
					if (mediaStatus == -6) {
						MediaUtil.getInstance().updatePeMediaStatus(mediaId,8,I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED"));
						OSDPEMediaUtil
								.getInstance()
								.updateMediaUpdateEvent(
										mediaName + "@@@" + symEx.getMessage(),
										loginName, false);
						OSDMETrackUtil
								.getInstance()
								.invokeMediaUpdateFailedMETrackListener(
										getMediaType(peMediaType),
										mediaDetailRow
												.get("PE_MEDIA_ARCHITECTURE")
												.toString()
												.equalsIgnoreCase("1") ? "32bit"
												: "64bit", 0,
										symEx.getErrorCode());
					} else {
						MediaUtil.getInstance().updatePeMediaStatus(mediaId,6,I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED"));
						OSDPEMediaUtil.getInstance().updateModifyEvent(
								mediaName + "@@@" + symEx.getMessage(),
								loginName, false, false);
						OSDMETrackUtil
								.getInstance()
								.invokeMediaModificationFailedMETrackListener(
										getMediaType(peMediaType),
										mediaDetailRow
												.get("PE_MEDIA_ARCHITECTURE")
												.toString()
												.equalsIgnoreCase("1") ? "32bit"
												: "64bit", 0, 0,
										80104);
					}
					SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaId, 2);
					OSDPEMediaUtil.getInstance().updateLatestMediaModifiedDetails(mediaId, 
		                    -1L,-1L,true,0);
					OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaFailureStatus(mediaId);
					return;
				} catch (Exception e) {
					mediaLogger.log(Level.WARNING,
							"Exception in  initiateMediaModification ", e);

					// Other failures are tracked with code 80104 in both cases, and SD task media
					// go back to 2.
					if (mediaStatus == -6) {
						MediaUtil.getInstance().updatePeMediaStatus(Long
								.parseLong(mediaDetailRow.get("PE_MEDIA_ID").toString()),8,I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED"));
						OSDPEMediaUtil.getInstance().updateMediaUpdateEvent(mediaName + "@@@" + e.getMessage(), loginName, false);
						OSDMETrackUtil
								.getInstance()
								.invokeMediaUpdateFailedMETrackListener(
										getMediaType(peMediaType),
										mediaDetailRow
												.get("PE_MEDIA_ARCHITECTURE")
												.toString()
												.equalsIgnoreCase("1") ? "32bit"
												: "64bit", 0,
										80104);
					} else {
						MediaUtil.getInstance().updatePeMediaStatus(mediaId,6,I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED"));
						
						OSDPEMediaUtil.getInstance().updateModifyEvent(
								mediaName + "@@@" + e.getMessage(),
								loginName, false, false);
						OSDMETrackUtil
								.getInstance()
								.invokeMediaModificationFailedMETrackListener(
										getMediaType(peMediaType),
										mediaDetailRow
												.get("PE_MEDIA_ARCHITECTURE")
												.toString()
												.equalsIgnoreCase("1") ? "32bit"
												: "64bit", -1, 0,
										80104);
					}
					SDTaskUtil.getInstance().updateSDMediaStatusByMedia(mediaId, 2);
				}
				finally{
					// Runs on every exit after the gate check, including the early returns inside
					// the try, so the PXE service, vendor statuses and the gate are always
					// restored.
					if(isPublishedPXEMedia){
						commonService.startPXEServer();
						mediaLogger.log(Level.INFO,"PXE service started after Media modification");
					}
					updateDriverVendorFileStatusToMedia(mediaId);
					OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS","0");
				}
			}
			
		}.start();
	}

	/**
	 * Records a tool download history entry, writes the downloader configuration for that entry
	 * into the media's tool folder, and returns the zip as "<name>_Tool.zip". An unknown media
	 * gives OSDMEDIA0010; other failures are logged and end in a bare WebApplicationException.
	 */
	public Response downloadMediaDownloaderTool(Long mediaId,User user,HttpServletRequest servletRequest) {
		try {
			DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId,QueryConstants.EQUAL));
			if (mediaDetailsDo.isEmpty()) {
				throw new APIException("OSDMEDIA0010");
			}
			String mediaName = mediaDetailsDo.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString();
			Long toolID = SDTaskUtil.getInstance().addHistoryForToolDownload(2, mediaId,user.getName());
			String mediaToolConfigDir = getMediaToolConfigDir(mediaId);
			OSDCommonService osdCommonService = new OSDCommonService();
			osdCommonService.createDownloaderToolConfFile(mediaToolConfigDir, toolID, 2);
			return osdCommonService.downloadFile("osdeployer",servletRequest,mediaName + "_Tool"+".zip" , osdCommonService.createDownloaderToolDownloadZip(mediaToolConfigDir,2));

		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING,
					"Exception in downloading Media downloader tool...", e);
		}
		throw new WebApplicationException();
	}

	/**
	 * Per-media folder under the client data directory: <data>\osdPEMedia\<mediaId>.
	 */
	private String getMediaToolConfigDir(Long mediaId) throws Exception {
		return OSDImagingUtil.getInstance().getOSDClientDataDir()+File.separator+"osdPEMedia"+File.separator+mediaId;

	}

	/**
	 * Lists kit jobs as maps with version, install path, office, percent, status and remarks. A
	 * null or -1 office id returns the jobs of all offices.
	 */
	public List<Map> getDeploymentKits(Long remoteOfficeID) {
		List winPeVersionDetailsList = new ArrayList();
		try {
			Criteria criteria = null;
			if ((remoteOfficeID != null) && (remoteOfficeID.longValue() != -1L)) {
				criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
			}
			DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
			if ((toolDownloadDO != null) && (!(toolDownloadDO.isEmpty()))) {
				Iterator<Row> tools = toolDownloadDO.getRows("PEToolInstallationDetails");
				while (tools.hasNext()) {
					Row tool = tools.next();
					Map toolMap = new HashMap();
					toolMap.put("winPeVersion", tool.get("PE_TOOL_VERSION"));
					toolMap.put("installPath", tool.get("PE_TOOL_INSTALLATION_PATH"));
					toolMap.put("remoteOfficeId", tool.get("BRANCH_OFFICE_ID"));



					toolMap.put("winPeDownloadPercentage", tool.get("COMPLETED_PERCENT"));

					toolMap.put("winPeDownloadStatus", tool.get("PE_TOOL_STATUS"));


					toolMap.put("winPeDownloadRemarks", tool.get("REMARKS"));

					winPeVersionDetailsList.add(toolMap);
				}
			}
			
		} catch (DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Exception occurred while remote office installed deployment tools...", e);
			throw new WebApplicationException();
		}
		catch (Exception ex) {
			mediaLogger.log(Level.INFO, "Exception occurred while remote office installed deployment tools : ", ex);
			throw new WebApplicationException();
		}
		return winPeVersionDetailsList;
	}
	
	/**
	 * Links the media to the keyboard layout named by the LOCALE customer parameter, updating an
	 * existing link or adding one. An unset or empty locale does nothing. An unknown locale makes
	 * getKeyboardLayoutID throw, which is logged here and not passed on.
	 */
	public void addLocaleToMedia(Long mediaID) {
		try {
			String locale = getLocaleFromOSDCustomerParams();
			mediaLogger.log(Level.INFO , "Locale in OSDParams : ->{0}<-" , locale);
			if(locale != null && !locale.isEmpty()){
				Long keyboardLayoutID = getKeyboardLayoutID(locale);
				Criteria criteria = new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
				DataObject peMediaToLocaleRelDO = MediaUtil.getInstance().getPEMediaToLocaleRelDO(criteria);
				if(peMediaToLocaleRelDO != null && !peMediaToLocaleRelDO.isEmpty()){
					Row row = peMediaToLocaleRelDO.getRow("PEMediaToKeyboardLayoutRel");
					row.set("OSD_KEYBOARD_LAYOUT_ID", keyboardLayoutID);
					peMediaToLocaleRelDO.updateRow(row);
					SyMUtil.getPersistence().update(peMediaToLocaleRelDO);
				}
				else{
					Row row = new Row("PEMediaToKeyboardLayoutRel");
					row.set("PE_MEDIA_ID", mediaID);
					row.set("OSD_KEYBOARD_LAYOUT_ID", keyboardLayoutID);
					peMediaToLocaleRelDO.addRow(row);
					SyMUtil.getPersistence().add(peMediaToLocaleRelDO);
				}
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception occured while adding Locale to Media", e);
		}
		
	}

	/**
	 * This will return the locale set in the OSD customer parameters
	 * @return
	 */
	public String getLocaleFromOSDCustomerParams() {
		// Returns the LOCALE customer parameter; a failure is logged and rethrown.
		try {
			return OSDUtil.getInstance().getOSDCustomerParameter("LOCALE");
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception occured while getting Locale ID from OSD Params", e);
			throw e;
		}
	}

    
	/**
	 * Returns the OSD_KEYBOARD_LAYOUT_ID of the OSDKeyboardLayout row matching locale, or throws
	 * when no row matches.
	 */
	public Long getKeyboardLayoutID(String locale) throws Exception{
		DataObject keyboardLayoutDO = null;
		try{
			Criteria criteria= new Criteria(Column.getColumn("OSDKeyboardLayout", "LOCALE"),locale,0,Boolean.FALSE.booleanValue());
			keyboardLayoutDO = MediaUtil.getInstance().getKeyboardLayoutDO(criteria);
			if(keyboardLayoutDO == null || keyboardLayoutDO.isEmpty()) {
				throw new Exception("The provided Locale in OSDParams does not match any available Locale in OSDKeyboardLayout.");
			}
			Row row = keyboardLayoutDO.getRow("OSDKeyboardLayout");
			return Long.parseLong(row.get("OSD_KEYBOARD_LAYOUT_ID").toString());
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception occured while getting Locale ID",ex);
			throw ex;
		}
	}
	
	/**
	 * Reads LOCALE from the OSDKeyboardLayout row of the media's layout link; returns an empty
	 * string when there is no link or the lookup fails.
	 */
	public String getLocaleForMedia(Long mediaID){
		String locale = "";
		DataObject peMediaToLocaleRelDO = null;
		try{
			Criteria criteria = new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"),mediaID,QueryConstants.EQUAL);
			peMediaToLocaleRelDO = MediaUtil.getInstance().getPEMediaToLocaleRelDO(criteria);
			if(peMediaToLocaleRelDO !=null && !peMediaToLocaleRelDO.isEmpty()){
				Row row = peMediaToLocaleRelDO.getRow("OSDKeyboardLayout");
				locale = row.get("LOCALE").toString(); 
				
			}
		}catch(Exception ex){
			mediaLogger.log(Level.WARNING, "Exception occured while getting Local ID for Media",ex);
		}
		mediaLogger.log(Level.INFO, "Locale for Media : {0}", locale);
		return locale;
	}
}
