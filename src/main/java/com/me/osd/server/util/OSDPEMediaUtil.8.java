package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.server.constants.OSDConstants;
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
import org.json.JSONObject;

public class OSDPEMediaUtil
{
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public void checkAndInitiateDeploymentKitInstallation(Long remoteOfficeID)
    {
        try {
            new OSDRemoteOfficeService().validateExistingRemoteOffice(remoteOfficeID);

            // Selects only the kit rows for this office that are still in status -2, which is the
            // status addDeploymentKitForInstallation writes when it queues a kit.
            Criteria peInstallationCri = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
            peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), 
                                                                                Integer.valueOf(-2), 0));
            DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(peInstallationCri);
            // With the distribution server reachable, each queued kit is sent for installation.
            // Otherwise every queued row is moved to status 0 with a "not reachable" remark, so it
            // leaves the queue until it is queued again.
            if(DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeID)) {
                // A single map is reused for every row. Each put overwrites the previous row's
                // values before the request is sent.
                Map winPeToolMap = new HashMap();
                if(!toolDownloadDO.isEmpty()) {
                    for (Iterator<Row> tools = toolDownloadDO.getRows("PEToolInstallationDetails"); tools.hasNext();) {
                        Row tool = tools.next();
                        winPeToolMap.put("winPeVersion", tool.get("PE_TOOL_VERSION"));
                        winPeToolMap.put("downloadPath", tool.get("PE_TOOL_DOWNLOAD_PATH"));
                        winPeToolMap.put("isDeleteDownload", tool.get("PE_TOOL_INSTALLATION_PATH"));
                        winPeToolMap.put("isDefaultDownloadPath", Boolean.TRUE);
                        winPeToolMap.put("isDefaultInstallPath", Boolean.TRUE);
                        new MediaService().startROToolInstallRequest(winPeToolMap, remoteOfficeID);
                        List<Long> toolIds = new ArrayList<>();
                        toolIds.add((Long) tool.get("PE_TOOL_ID"));
                        // A timeout watch of type 7 is started for each tool right after its
                        // install request is sent.
                        OSDUtil.getInstance().invokeEventTimeoutScheduler(toolIds,7);
                    }
                }
            } else {
                if(!toolDownloadDO.isEmpty()) {
                    for (Iterator<Row> tools = toolDownloadDO.getRows("PEToolInstallationDetails"); tools.hasNext();) {
                        Row toolRow = tools.next(); 
                        toolRow.set("PE_TOOL_STATUS", 0);
                        toolRow.set("REMARKS", I18N.getMsg("osd.ro.common.DS_NOT_REACHABLE", new Object[0]));
                        toolRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        toolDownloadDO.updateRow(toolRow);
                    }
                    // Rows are changed in memory first and then written back in one persistence
                    // update for the whole object.
                    SyMUtil.getPersistence().update(toolDownloadDO);
                }
            }     
        } catch (APIException e) {
            mediaLogger.log(Level.WARNING,"Exception while initiating deployment kit installation :{0}",e);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING,"Exception while initiating deployment kit installation :{0}",ex);
	}
    }

    public void addDeploymentKitForInstallation(Integer winPeVersion, Long remoteOfficeId)
    {
        try {
            DataObject toolInstallationDO = SyMUtil.getPersistence().constructDataObject();
            Map winPEDefaultDownloadSettings = new MediaService().getWinPeDownloadDefaultSettings(remoteOfficeId);
            Row toolDownloadRow = new Row("PEToolInstallationDetails");
            toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", winPEDefaultDownloadSettings.get("downloadPath"));
            toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", winPEDefaultDownloadSettings.get("installPath"));
            // Status -2 marks the kit as queued, which is the state
            // checkAndInitiateDeploymentKitInstallation looks for.
            toolDownloadRow.set("PE_TOOL_STATUS", -2);
            toolDownloadRow.set("PE_TOOL_VERSION",winPeVersion);
            toolDownloadRow.set("COMPLETED_PERCENT", 0);
            toolDownloadRow.set("INSTALL_DEPLOY_TOOL",true);
            toolDownloadRow.set("INSTALL_USMT",true);
            toolDownloadRow.set("INSTALL_WINDOWS_PE",true);
            toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
            toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
            toolInstallationDO.addRow(toolDownloadRow);
            SyMUtil.getPersistence().add(toolInstallationDO);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING,"Exception while adding deployment kit installation:{0}",e);
        }
    }

    public void deleteMedia(Long mediaID,Long remoteOfficeID){
    try{
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, 0);
            // Also matching on the office ID means a media ID that belongs to another office
            // deletes nothing.
            mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails","BRANCH_OFFICE_ID"),remoteOfficeID,0));
            SyMUtil.getPersistence().delete(mediaCriteria);
        }catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in deleting media:{0}",ex); 
        }
    }

    /**
     * Copies the PXE boot counters from the osDeployer properties file, flattening the JSON-valued
     * keys, and passes them to the tracking listener. Nothing happens when the file is absent, and
     * any failure is only logged.
     */
    public void pxeBootData()
    {
        FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
        try{
            String filePath = SyMUtil.getInstallationDir() +File.separator+ "logs"+File.separator+"osDeployer" + File.separator +"pxebootdata.properties";
            if (fileAccessAPI.isFileExists(filePath)) {
                java.util.Properties getData = new java.util.Properties(), storeData = new java.util.Properties();
                getData.load( fileAccessAPI.readFile( filePath ) );

                if (getData.containsKey("PXE_BOOT_INITIATED")) {
                    storeData.put("PXE_BOOT_INITIATED", getData.getProperty("PXE_BOOT_INITIATED"));
                }    
                if (getData.containsKey("PXE_BOOT_SUCCEED")) {
                    storeData.put("PXE_BOOT_SUCCEED", getData.getProperty("PXE_BOOT_SUCCEED"));
                }
                if (getData.containsKey("PXE_BOOT_FAILED")) {
                    storeData.put("PXE_BOOT_FAILED", getData.getProperty("PXE_BOOT_FAILED"));
                }
                storeDataToProperties( getData , storeData , "PXE_BOOT_BLOCK_SIZE_SUCCEED" );
                storeDataToProperties( getData , storeData , "PXE_BOOT_BLOCK_SIZE_FAILED" );
                storeDataToProperties( getData , storeData , "PXE_BOOT_WINDOW_SIZE_SUCCEED" );
                storeDataToProperties( getData , storeData , "PXE_BOOT_WINDOW_SIZE_FAILED" );
                OSDMETrackUtil.getInstance().invokePXEBootMETrackListener(storeData);
            }
        }catch(Exception ex){
            mediaLogger.log(Level.INFO,"Exception while reading PXE Boot data :{0}",ex);
        }
    }

    /**
     * Flattens one JSON-valued property into separate entries named "<key>_<jsonKey>". For
     * example, PXE_BOOT_BLOCK_SIZE_FAILED={"1456":3} becomes PXE_BOOT_BLOCK_SIZE_FAILED_1456=3. An
     * absent key adds nothing, and a value that is not JSON throws to the caller.
     */
    public void storeDataToProperties(java.util.Properties getData, java.util.Properties storeData ,String dataToGet){
        if (getData.containsKey(dataToGet)) {
            String jsonString = getData.getProperty(dataToGet);
            JSONObject json = new JSONObject(jsonString);
            Iterator<String> commonKey = json.keys();
            while (commonKey.hasNext()) {
                String pxeBootData = commonKey.next();
                storeData.put(dataToGet + "_" + pxeBootData, json.get(pxeBootData).toString());
            }
        }
    }

    /**
     * Keeps at most one error-code row per media. An existing row is overwritten in place, and a
     * new row is added only when none exists.
     */
    public void addOrUpdateMediaErrorCode(int internalErrorCode,Long systemErrorcode,Long mediaID){
        try{
            DataObject errorCodeDO = SyMUtil.getPersistence().get("PEMediaErrorCode", new Criteria(Column.getColumn("PEMediaErrorCode","PE_MEDIA_ID"),mediaID,0));
            if(errorCodeDO.isEmpty()){
                Row errorCodeRow = new Row("PEMediaErrorCode");
                errorCodeRow.set("PE_MEDIA_ID",mediaID);
                errorCodeRow.set("INTERNAL_ERROR_CODE",internalErrorCode);
                errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorcode);
                errorCodeDO.addRow(errorCodeRow);
                SyMUtil.getPersistence().add(errorCodeDO);
            }else{
                // Only the first matching row is updated. Any further rows for the same media are
                // left as they are.
                Row errorCodeRow = errorCodeDO.getFirstRow("PEMediaErrorCode");
                errorCodeRow.set("PE_MEDIA_ID",mediaID);
                errorCodeRow.set("INTERNAL_ERROR_CODE",internalErrorCode);
                errorCodeRow.set("SYSTEM_ERROR_CODE",systemErrorcode);
                errorCodeDO.updateRow(errorCodeRow);
                SyMUtil.getPersistence().update(errorCodeDO);
            }
        }catch(DataAccessException ex){
            mediaLogger.log(Level.WARNING,"Caught exception in updating media ErrorCode :{0}",ex);
        }
    }

    /**
     * Builds the zero-touch boot files for a local-office media. Returns FALSE when the media row
     * is missing, when modification fails, or on any exception, and TRUE when the files exist or
     * were produced.
     */
    public Boolean generateZeroTouchLocalOfficeMedia(Long mediaID,Long taskStatusID)
    {
        try
        {
            mediaLogger.log(Level.INFO, "Inside generateZeroTouchLocalOfficeMedia");
            Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, 0);
            DataObject mediaDetailsDO = getMediaCreationDO(mediaCriteria);
            if (!mediaDetailsDO.isEmpty()) {
                Row mediaDetailsRow = mediaDetailsDO.getFirstRow("PEMediaDetails");

                String mediaStoredPath = getTemporaryPEMediaPath(mediaDetailsRow);
                String zeroTouchMediaCreationPath = mediaStoredPath+"_ZeroTouch";
                String zeroTouchDestinationPath = mediaStoredPath+File.separator+"ZERO_TOUCH";
                FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();

                // A ZERO_TOUCH folder under the stored media path means the boot files were
                // already extracted, so the method reports success without rebuilding. A partial
                // folder left by a failed copy is treated the same way.
                if (fileAccessAPI.isFileExists(zeroTouchDestinationPath)) {
                    return Boolean.TRUE;
                }

                if(OSDUtil.getInstance().checkMediaDir(zeroTouchMediaCreationPath))
                {
                    // The media is modified in a sibling "<path>_ZeroTouch" copy, so the stored
                    // media is never altered. The copy happens only when checkMediaDir returns
                    // true for that path.
                    ApiFactoryProvider.getFileAccessAPI().copyDirectory(mediaStoredPath, zeroTouchMediaCreationPath);                    
                }
                OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID,7,I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH", new Object[0]));
                OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaID,OSDConstants.LOCAL_OFFICE,2,I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS", new Object[0]));

                // Builds the request with media-modification type 4 and copies its "OSDRORequest"
                // object under "PE_TOOL_INFO" as well, so the native modifier finds the tool
                // details under either key.
                JSONObject mediaModificationRequest =  constructMediaModificationRequest(mediaDetailsRow,false,null,4);
                JSONObject peToolInfoJSON = mediaModificationRequest.getJSONObject("OSDRORequest");
                mediaModificationRequest.put("PE_TOOL_INFO", peToolInfoJSON);

                String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();

                String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia( zeroTouchMediaCreationPath,mediaModificationRequest.toString(),null, null,null,null,1,serverInstalledTime);
                JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
                JSONObject jsonResponse = mediaModifyMessageJSON.getJSONObject("OSDROResponse");
                // STATUS may arrive as a number or a string, so it is parsed from its string form.
                // A missing STATUS or a non-numeric value throws, and the catch below then returns
                // FALSE without updating the creation status.
                int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
                mediaLogger.log(Level.INFO,"MEDIA RESPONSE FOR MODIFY ZERO TOUCH ==> {0}",mediaModifyNativeResponseString);

                // Only status 1 counts as success. Any other value marks zero-touch creation as
                // failed for the local office.
                if(mediaModificationJSONStatus == 1)
                {
                    String bootWimFilePath = zeroTouchMediaCreationPath + File.separator + "media" + File.separator + "sources" + File.separator + "boot.wim";
                    String bootSdiFilePath = zeroTouchMediaCreationPath + File.separator + "media" + File.separator + "Boot" + File.separator + "boot.sdi";

                    // Only boot.wim and boot.sdi are kept from the modified copy. The working copy
                    // is deleted afterwards, so ZERO_TOUCH ends up holding just these two files.
                    fileAccessAPI.createDirectory(zeroTouchDestinationPath);
                    fileAccessAPI.copyFileWithResponse(bootWimFilePath,zeroTouchDestinationPath + File.separator + "boot.wim");
                    fileAccessAPI.copyFileWithResponse(bootSdiFilePath,zeroTouchDestinationPath + File.separator + "boot.sdi");

                    fileAccessAPI.deleteDirectory(zeroTouchMediaCreationPath);
                    OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 2,I18N.getMsg("osd.task.target.TASK_RUNNING",new Object[0]));
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaID,OSDConstants.LOCAL_OFFICE,1,I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[0]));
                    return Boolean.TRUE;
                }
                else
                {
                    OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaID,OSDConstants.LOCAL_OFFICE,0,I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[0]));
                    return Boolean.FALSE;
                }
            }
            else{
                return Boolean.FALSE;
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING,"Exception in generating zerotouch local office media...:{0}",ex);
            return Boolean.FALSE;
        }
    }

    /**
     * Either asks the distribution server to build the media, using request type 8 with a timeout
     * watch of type 10, or falls back to replication. Errors are logged and then rethrown to the
     * caller.
     */
    public void sendZeroTouchMediaCreationRequestToDS(Long osdTaskID,Long taskStatusID,Long remoteOfficeID)throws Exception
    {
        try
        {
            mediaLogger.log(Level.INFO, "Constructing sendZeroTouchMediaCreationRequestToDS...");
            Long mediaId = DeploymentTaskUtil.getInstance().getMappedMediaID(osdTaskID);
            DataObject mediaDetailsDo = getMediaCreationDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"),mediaId, 0));
            // When no media is mapped to the task, nothing is sent and no status changes.
            if (!mediaDetailsDo.isEmpty()) {
                OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusID, 7,I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH", new Object[0]));
                OSDRemoteOfficeUtil.getInstance().updateZeroTouchMediaCreationStatus(mediaId,remoteOfficeID,2,I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS", new Object[0]));
                if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                    JSONObject roRequestJSON = new JSONObject();
                    JSONObject innerJSON = new JSONObject();
                    innerJSON.put("PE_MEDIA_ID", mediaDetailsDo.getFirstValue("PEMediaDetails","PE_MEDIA_ID"));
                    innerJSON.put("PE_MEDIA_NAME", mediaDetailsDo.getFirstValue("PEMediaDetails","PE_MEDIA_NAME"));
                    innerJSON.put("REQUEST_TYPE", 8);
                    roRequestJSON.put("OSDRORequest", innerJSON);
                    mediaLogger.log(Level.INFO,"DS Media creation request : {0}",roRequestJSON.toString());
                    List<Long> mediaIDs = new ArrayList<>();
                    mediaIDs.add(mediaId);
                    // The timeout watch is started before the request is sent, so a reply that
                    // arrives quickly is still tracked.
                    OSDUtil.getInstance().invokeEventTimeoutScheduler(mediaIDs,10);
                    DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeID, roRequestJSON.toString());
                }
                else {
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_MEDIA_REPLICATION_INITIATED_COUNT");
                    getInstance().initiateMediaReplication(osdTaskID,remoteOfficeID);
                }
            }
        } catch(Exception e) {
            mediaLogger.log(Level.WARNING,"Exception occurred while sendZeroTouchMediaCreationRequestToDS:{0}",e);
            throw e;
        }
    }

    /**
     * Status 1 means published, 0 means failed with the remarks taken from ERROR_MESSAGE, and 2
     * means in progress. Any other status stores -1 with empty remarks. Only 1 and 0 write an
     * event log entry.
     */
    public void processPXEMediaPublishStatusJSON(Long roID,int status,Hashtable<String, Object> pxeMediaPublishHash)throws Exception
    {
        try
        {
            int mediaStatus = -1;
            String remarks = "";
            String i18nKey="";
            if(status == 1)
            {
                mediaStatus = 1;
                remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISHED_SUCCESSFULLY", new Object[0]);
                i18nKey ="osd.ro.settings.PXE_HOST_SUCCESS_EVENT";
            }
            else if(status == 0)
            {
                mediaStatus = 0;
                // A failure status with no ERROR_MESSAGE throws here, so no status is stored and
                // the exception is only logged.
                remarks = pxeMediaPublishHash.get("ERROR_MESSAGE").toString();
                i18nKey = "osd.ro.settings.PXE_HOST_FAILED_EVENT";
            }
            else if(status == 2)
            {
                mediaStatus = 2;
                remarks = I18N.getMsg("osd.ro.pxemedia.PUBLISH_INPROGRESS", new Object[0]);
            }
            OSDRemoteOfficeUtil.getInstance().updatePXEMediaPublishStatus(roID, mediaStatus, remarks);
            if (!i18nKey.equalsIgnoreCase("")) {
                    // Event arguments are the media name and the remote office name joined by "@@@"
                    Object i18nArgs = (OSDRemoteOfficeUtil.getInstance().getRoPXEMediaDO(roID).getFirstValue("PEMediaDetails", "PE_MEDIA_NAME")+ "@@@" + DCOSDUtil.getInstance().getRemoteOfficeName(roID));
                    DCEventLogUtil.getInstance().addEvent(10041, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
            }
        }catch(Exception e){
            mediaLogger.log(Level.WARNING,"Exception caught while processing PXE media publish status JSON...:{0}",e);
        }
    }

    /**
     * Returns every column of MediaReplicationDetails matching the criteria. Data errors are
     * logged and rethrown.
     */
    public DataObject getMediaReplicationDO(Criteria criteria)throws Exception
    {
        try
        {
            SelectQuery replicationQuery = new SelectQueryImpl(Table.getTable("MediaReplicationDetails"));
            replicationQuery.addSelectColumn(Column.getColumn("MediaReplicationDetails","*"));
            replicationQuery.setCriteria(criteria);

            SyMUtil.getInstance();
            return SyMUtil.getPersistence().get(replicationQuery);
        }catch(DataAccessException e){
            mediaLogger.log(Level.WARNING,"Exception caught while getting Image replication DO...:{0}",e);
            throw e;
        }
    }

}
