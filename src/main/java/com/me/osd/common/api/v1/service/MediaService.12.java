package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import org.json.JSONObject;

public class MediaService {

	
	Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	DriverService driverService = new DriverService();
	OSDCommonService commonService = new OSDCommonService();

	
	
	/**
	 * Runs the whole modification on a new thread and returns at once; failures are reported only
	 * through media status, events and logs, never to the caller.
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
					// Vendor driver download is started before any status change; if it throws,
					// the thread ends without touching media status and without running the later
					// finally block.
					isVendorDriverMappedToMedia = !(DriverUtil.getInstance().getMediaDriverVendorDO(mediaId).isEmpty());
					if (isVendorDriverMappedToMedia)
					{
						driverService.initiateDriverVendorDownload(mediaId);
					}
				} catch (Exception e2) {
					mediaLogger.log(Level.INFO, "[MediaService] initiateMediaModification : Exception while downloading vendor drivers");
					return;
				}
				
				try {
					loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
					// Only media of type 1 can be the published PXE media; for other types the
					// flag stays false and the PXE server is never stopped.
					isPublishedPXEMedia = peMediaType == 1 ? OSDPEMediaUtil.getInstance().getPublishedPxeMediaId().equals(mediaId) : isPublishedPXEMedia;
				// Any nonzero result means another media job is running; returning here still
				// passes through the finally block, which resets MEDIA_CURRENT_STATUS to "0".
				if(isMediaCreationInProgress()!=0){
					mediaLogger.log(Level.INFO, "[MediaService] initiateMediaModification : Return  due to another media creation is in progress");
					return;
					}
				 String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaDetailRow);
					// Status -5 is treated as a modification and any other status as an update;
					// the failure paths below single out -6 for update handling.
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
					// With the stored folder gone, the media is marked failed; -6 reports an
					// update failure, everything else a modification failure, both with code 404.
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
					// Only types 2 and 3 with a remote office mapping have their remote office
					// files deleted and the mapping removed before modification.
					if(!mediaBranchOfficeDo.isEmpty() && (peMediaType == 3 || peMediaType == 2) ) {
						StringJoiner peMediaNames = new StringJoiner(",");

						addRoMediaFilesToDelete(peMediaNames, peMediaType, mediaId, mediaName);
						deleteMediaFiles(peMediaNames.toString());
						removeROMapping(mediaId);
					}
					// At least one mapped vendor driver must be downloaded before modifying;
					// otherwise the media is set to status 3 and the job stops.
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
					int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
					// Only a STATUS of 1 swaps the folders; any other status leaves the original
					// folder and copy as they are, yet the response is still passed to the remote
					// office processing below.
					if ( mediaModificationJSONStatus == 1) {
						mediaLogger.log(Level.INFO,
								"since Media is modified successfully deleting old media folder {0}",
								new Object[] { mediaStoredPath });
						fileAccessAPI.deleteDirectory(mediaStoredPath);
						// One retry after ten seconds; if the second rename also throws, the outer
						// handlers mark the media as failed while the old folder is already
						// deleted.
						try{	
							OSDPEMediaUtil.getInstance().renameMediaFolder((mediaStoredPath+"_modifying_"+mediaId), mediaStoredPath);
						}catch(Exception ex){
							// Sleeping here keeps holding the finally block, so a published PXE
							// server stays stopped for the extra ten seconds.
							Thread.sleep(10000);
							mediaLogger.log(Level.INFO,"retrying media folder rename...");
							OSDPEMediaUtil.getInstance().renameMediaFolder((mediaStoredPath+"_modifying_"+mediaId), mediaStoredPath);
						}
						// For type 3 the ISO is rebuilt from the renamed folder, so any existing
						// ISO is deleted first, only when checkMediaDir accepts the path.
						if(peMediaType==3){
							String isoFilePath = mediaStoredPath+".iso";
							if (fileAccessAPI.isFileExists(isoFilePath)
									&& OSDUtil.getInstance().checkMediaDir(isoFilePath)) {
								fileAccessAPI.deleteFile(isoFilePath);
							}
							OSDWinAccessProvider.getInstance().copyPEMedia(mediaStoredPath, mediaStoredPath + ".iso",
									peMediaType, false, peMediaToolPath, peMediaToolVersion, peMediaArchitecture);
						}
						createNewMediaZipIfAlreadyExists(mediaStoredPath, mediaName, false);

					}

					OSDRemoteOfficeUtil.getInstance().processROResponseJSON(mediaModifyNativeResponseString);

				} catch (SyMException symEx) {
					mediaLogger.log(Level.WARNING,
							"SyMException in modifying Media :",
							symEx.getMessage());
					mediaLogger.log(Level.WARNING, "Error code = ",
							symEx.getErrorCode());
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
	 * Records a tool download history entry, writes a config file under the media's client data
	 * folder and returns it zipped as "<mediaName>_Tool.zip".
	 */
	public Response downloadMediaDownloaderTool(Long mediaId,User user,HttpServletRequest servletRequest) {
		try {
			DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId,0));
			if (mediaDetailsDo.isEmpty()) {
				// An unknown media id is returned to the client as error OSDMEDIA0010; any other
				// failure is logged and ends in a bare WebApplicationException.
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
	 * Example: for mediaId 12 this gives <OSD client data dir>/osdPEMedia/12.
	 */
	private String getMediaToolConfigDir(Long mediaId) throws Exception {
		return OSDImagingUtil.getInstance().getOSDClientDataDir()+File.separator+"osdPEMedia"+File.separator+mediaId;

	}

	/**
	 * A null id or -1 leaves the criteria null, so every tool installation row is returned;
	 * otherwise only rows for that remote office.
	 */
	public List<Map> getDeploymentKits(Long remoteOfficeID) {
		List winPeVersionDetailsList = new ArrayList();
		try {
			Criteria criteria = null;
			if ((remoteOfficeID != null) && (remoteOfficeID.longValue() != -1L)) {
				criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, 0);
			}
			DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
			// A null or empty data object yields an empty list rather than an error.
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
	 * Nothing is written when no locale is set; exceptions are logged and swallowed so the caller
	 * goes on.
	 */
	public void addLocaleToMedia(Long mediaID) {
		try {
			String locale = getLocaleFromOSDCustomerParams();
			mediaLogger.log(Level.INFO , "Locale in OSDParams : ->{0}<-" , locale);
			if(locale != null && !locale.isEmpty()){
				Long keyboardLayoutID = getKeyboardLayoutID(locale);
				Criteria criteria = new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"), mediaID, 0);
				DataObject peMediaToLocaleRelDO = MediaUtil.getInstance().getPEMediaToLocaleRelDO(criteria);
				// An existing relation row has its keyboard layout replaced, so each media keeps
				// one layout row; otherwise a new row is added.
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
					// This branch is also reached when the returned data object is null, in which
					// case addRow throws and is only logged.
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
		try {
			return OSDUtil.getInstance().getOSDCustomerParameter("LOCALE");
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception occured while getting Locale ID from OSD Params", e);
			// The exception is logged and rethrown to the caller.
			throw e;
		}
	}
}
