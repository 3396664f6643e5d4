package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.WebApplicationException;

/**
 * Service for bootable media: starting and stopping the Windows PE tool download,
 * reading media details and the PE tool status of a media entry.
 */
public class MediaService {

	Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();
	DriverService driverService = new DriverService();

	/**
	 * This method is used to initiate the Windows PE tool download
	 *
	 * @param winPeDownloadMap
	 * @return
	 * @throws APIException
	 */
	private Map winPeDownload(Map winPeDownloadMap, long peToolId, Long remoteOfficeId) throws APIException {
		try {
			Map responseMap = new HashMap();
			int winPeVersion = Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString());
			String installPath = winPeDownloadMap.get("installPath").toString();
			// isRetry is optional and defaults to false; the other keys are required, and a
			// missing one throws NullPointerException, which ends as OSDMEDIA0007.
			Boolean isRetry = winPeDownloadMap.containsKey("isRetry") ? Boolean.valueOf(winPeDownloadMap.get("isRetry").toString()) : false;
			String downloadPath = winPeDownloadMap.get("downloadPath").toString();
			Boolean isDeleteDownload = Boolean.valueOf(winPeDownloadMap.get("isDeleteDownload").toString());
			// Clears the stored DeploymentKitInstall flag before a new download, because
			// getWinPeDownloadStatus reports no download while that flag reads "true".
			OSDUtil.getInstance().deleteOSDParameter("DeploymentKitInstall");
			validateWinPeDownloadDetails(winPeVersion, installPath, downloadPath, remoteOfficeId);
			// Ensures a trailing separator before the version folder is appended, e.g. "D:\dl"
			// with version 10 becomes "D:\dl\OSD WinPE Tool 10\". An empty path would fail in
			// substring, so this relies on the validation above having rejected it.
			if (!downloadPath.substring(downloadPath.length() - 1).equals(File.separator)) {
				downloadPath = downloadPath.concat(File.separator);
			}
			if (!installPath.substring(installPath.length() - 1).equals(File.separator)) {
				installPath = installPath.concat(File.separator);
			}
			downloadPath = downloadPath.concat("OSD WinPE Tool " + winPeVersion + File.separator);
			Map adkDownloadDetails = getADKToolDownloadDetails(winPeVersion);

			// Removes any leftover version folder so a retry or a new download starts from an
			// empty directory.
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
		try{
			mediaLogger.log(Level.INFO, "Deleting media files called, media names = ["+peMediaNames+"]");
			// Each comma separated name is resolved under the media folder on its own; an empty
			// name or a name that escapes the folder is skipped, not deleted. Any exception ends
			// the whole loop, so later names are left untouched and nothing is thrown to the
			// caller.
			String [] peMedias = peMediaNames.split(",");
			String mediaBaseDir = SyMUtil.getInstallationDir()+File.separator+"osdPEMedia";
			for(String peMedia : peMedias){
				String mediaPath = mediaBaseDir + File.separator + peMedia;
				if(!isInsideMediaFolder(mediaBaseDir, mediaPath)){
					mediaLogger.log(Level.WARNING, "Skipping media path outside media folder "+mediaPath);
					continue;
				}
				FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
				// Names containing ".iso" get a file delete first; the directory delete still runs
				// for every name, so an ISO entry and a folder entry share one path.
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
	 * Resolves both paths canonically so ".." segments and links are collapsed before comparing; a
	 * raw string prefix check would accept "osdPEMedia/../x". The trailing separator keeps a
	 * sibling such as "osdPEMediaOld" from matching, and the base folder itself never counts as
	 * inside.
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
		Map adkToolDetails = new HashMap();
		// Only version 10 is supported; sizes are in bytes and any other version throws
		// OSDMEDIA0008, which winPeDownload passes on unchanged.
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

	public Map getWinPeDownloadStatus(Integer winPeVersion, Long remoteOfficeId) {
		Map responseMap = new HashMap();
		try {
			responseMap.put("remoteOfficeId", remoteOfficeId);
			// Matches rows whose status is one of 2, 3, 4 or 0 for the given branch office; a null
			// office id is passed through as is.
			Criteria criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"),new int[]{2, 3, 4, 0}, 8);
			criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
			Object toolMsgBoxClosedStatus = OSDUtil.getInstance().getOSDParameter("DeploymentKitInstall");
			// A stored "true" flag means no status is reported, regardless of version.
			if (toolMsgBoxClosedStatus != null && String.valueOf(toolMsgBoxClosedStatus).equalsIgnoreCase("true")) {
				throw new APIException("OSDMEDIA0009");
			}
			if (winPeVersion != null && winPeVersion > 0) {
				criteria = criteria.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), winPeVersion, 0));
				DataObject currentToolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(criteria);
				// Sorted by PE_TOOL_ID descending so getFirstValue below reads the newest matching
				// row.
				currentToolDownloadDO.sortRows("PEToolInstallationDetails", new SortColumn[]{new SortColumn(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"), false)});
				
				if(currentToolDownloadDO.isEmpty()){
					throw new APIException("OSDMEDIA0009");
				}
				
				// Without DS media creation, a missing flag also yields OSDMEDIA0009, so status is
				// only returned once the flag has been set to something other than "true".
				if (!OSDUtil.getInstance().isDSMediaCreationEnabled() && (toolMsgBoxClosedStatus == null || String.valueOf(toolMsgBoxClosedStatus).equalsIgnoreCase("true"))) {
					throw new APIException("OSDMEDIA0009");
				}
				responseMap.put("winPeDownloadStatus" , currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_STATUS" ));
				responseMap.put("winPeDownloadPercentage" , currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "COMPLETED_PERCENT" ));
				responseMap.put("peToolID", currentToolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_ID"));
				responseMap.put("approxWinPEToolSize", OSDUtil.getInstance().getSizeString(5936865536L, false));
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

	public Map stopWinPeDownload(Integer winPeVersion, Long remoteOfficeId) {
		Map responseMap = new HashMap();
		try {
			responseMap.put("remoteOfficeId",remoteOfficeId);
			Criteria peInstallationCri = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), MediaServiceConstants.PE_TOOL_IN_PROGRESS_STATUS, 8);
			peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
			if (winPeVersion != null && winPeVersion > 0) {
				peInstallationCri = peInstallationCri.and(new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_VERSION"), winPeVersion, 0));
			}
			DataObject toolDownloadDO = MediaUtil.getInstance().getPeToolInstallationDO(peInstallationCri);
			
			if(toolDownloadDO.isEmpty()){
				throw new APIException("OSDMEDIA0009");
			}
			
			// A non local office is stopped by a request to its distribution server; the local
			// office is stopped by killing the installer processes here.
			if (remoteOfficeId!=null && !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
				if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
					throw new APIException("OSDMEDIA0017");
				}
				osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);

				// If the server cannot be reached, the row is marked status 0 with a remark and
				// saved before the error is thrown, so the UI does not keep showing a running
				// download.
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
				// Caches the stopped tool id before killing the installers, so code that sees the
				// processes end can tell a stop from a failure.
				ApiFactoryProvider.getCacheAccessAPI().putCache("STOPPED_PE_TOOL_ID", toolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_ID").toString(), 2);
				OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
				OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
				String downloadPath = toolDownloadDO.getFirstValue("PEToolInstallationDetails", "PE_TOOL_DOWNLOAD_PATH").toString();
				ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
				toolDownloadDO.set("PEToolInstallationDetails", "REMARKS", I18N.getMsg("osd.media.tool.TOOL_DOWNLOAD_STOPPED"));
				toolDownloadDO.set("PEToolInstallationDetails", "LAST_UPDATED_TIME", System.currentTimeMillis());
				responseMap.put("isWinPeDownloadStopped", Boolean.TRUE);
				OSDUtil.getInstance().updateOSDParameter("lastToolDownloadStopped",Long.toString(System.currentTimeMillis()));
				// Status 5 is written with the stop remark and time in a single update.
				toolDownloadDO.set("PEToolInstallationDetails", "PE_TOOL_STATUS", 5);
				SyMUtil.getPersistence().update(toolDownloadDO);

				// PE_TOOL_DELETE comes from the row as updated above; when it is true, the
				// download folder is deleted a second time with the plain delete.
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

	public boolean isWinPeDownloadInProgress() throws Exception {
		// Only statuses 2 and 3 count as in progress here; any such row for any office or version
		// returns true.
		Criteria toolStatusCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"),new int[]{2, 3}, 8);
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
		try {
			Criteria cri = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, 0);
			// Criterion type 1 excludes media with status -3, so such media are reported as not
			// found, OSDMEDIA0010.
			cri = cri.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(-3), 1));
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
	 * Any failure in building the response, including a missing or non numeric column, becomes a
	 * bare WebApplicationException with no log entry.
	 */
	private Map getMediaDetails(DataObject mediaDetailsDO, long mediaId, boolean isDriverCacheNeeded) {
		Map responseMap = new HashMap();
		try {
			Row mediaDetailsRow = mediaDetailsDO.getFirstRow("PEMediaDetails");
			int mediaType = Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
			Long remoteOfficeID = Long.parseLong(mediaDetailsRow.get("BRANCH_OFFICE_ID").toString());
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

			Iterator<Row> drivers = SyMUtil.getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), Long.valueOf(mediaId), 0)).getRows("SelectedPEDrivers");
			ArrayList failedMediaDriversList = new ArrayList();
			HashMap driversWithRemarks = new HashMap();

			// Collect failed drivers and the remarks of every driver not added successfully
			while (drivers.hasNext()) {
				Row driver = drivers.next();
				int driverStatus = Integer.parseInt(driver.get("STATUS").toString());
				if (driverStatus == 1) {
					failedMediaDriversList.add(driver.get("PE_MEDIA_DRIVER_ID"));
				}
				if(driverStatus != 2){
					driversWithRemarks.put(driver.get("PE_MEDIA_DRIVER_ID"), driver.get("REMARKS"));
				}
			}

			if (isDriverCacheNeeded) {
				// nanoTime serves only as a key that identifies this cache entry; it is not a wall
				// clock time.
				Long driverCacheTimestamp = System.nanoTime();
				driverService.addDriverCache(driversWithRemarks,driverCacheTimestamp);
				responseMap.put("driverCacheTimestamp", driverCacheTimestamp);
			}

			// Selected drivers exclude status 2, and the progress total counts them together with
			// the vendor drivers.
			Criteria driverStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), Integer.valueOf(2), 1);
			Map mediaSelectedDrivers = getMediaSelectedDrivers(mediaId, driverStatusCriteria);
			List vendorDriverDetails = driverService.getMediaDriverVendorDetails(mediaId, Integer.parseInt(mediaDetailsRow.get("MEDIA_STATUS").toString()));
			responseMap.put("addedDrivers",mediaSelectedDrivers);
			responseMap.put("mediaProgress", getMediaProgressStatus(mediaDetailsRow, mediaSelectedDrivers.size()+vendorDriverDetails.size()));
			responseMap.put("failedDrivers", failedMediaDriversList);

			// The remote office status section is added only for media type 1.
			if(mediaType == 1) {
				responseMap.put("roDetails", getRoMediaStatus(mediaDetailsRow));
			}

			if (mediaDetailsDO.containsTable("PEMediaErrorCode")) {
				Row mediaErrorCodeRow = mediaDetailsDO.getFirstRow("PEMediaErrorCode");
				// The error code table may be present but empty, so the row is checked before its
				// code is read.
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

	private Map getPeToolDownloadDetails(long mediaId, long remoteOfficeID) throws APIException, DataAccessException {
		HashMap peToolDetails = new HashMap();
		peToolDetails.put("showPeToolDownloadStatus", false);
		DataObject peToolInstallationDetailsDo = getPeToolInstallationDetailsDo(mediaId);
		if (peToolInstallationDetailsDo.isEmpty()) {
			// With DS media creation on, no tool list is fetched, so when there is no installation
			// row the download is always marked manual.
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
			// The approximate size shown is fixed and does not depend on the tool version.
			peToolDetails.put("approxWinPEToolSize", OSDUtil.getInstance().getSizeString(5936865536L, false));
			if (peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "REMARKS") != null
					&& !peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "REMARKS").toString().equals("")) {
				peToolDetails.put("winPeDownloadRemarks", peToolInstallationDetailsDo.getFirstValue("PEToolInstallationDetails", "REMARKS"));
			}
		}
		return peToolDetails;
	}
}
