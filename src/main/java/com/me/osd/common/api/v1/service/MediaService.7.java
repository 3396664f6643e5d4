package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.WebApplicationException;
import org.json.JSONArray;
import org.json.JSONObject;

public class MediaService {

	Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

	/**
	 * Uninstalls both ADK installers found under the Package Cache, first adksetup.exe and then
	 * adkwinpesetup.exe. It returns false at the first non-zero exit code and true when both
	 * succeed or neither is present.
	 */
	public boolean unInstallOldADKTool( String downloadPath ) throws IOException, InterruptedException, SyMException, Exception {

		mediaLogger.log(Level.INFO, "[uninstallOldADKTool] UnInstalling old ADK tool..");

		String osDrive = OSDWinAccessProvider.getInstance().getOSDrive();
		String programPackageCacheDirectoryPath = osDrive + "\\ProgramData\\Package Cache";

		String adkSetUpFolder = OSDUtil.getInstance().getFileInFolder("adksetup.exe", programPackageCacheDirectoryPath);

		String adkWinPESetUpFolder = OSDUtil.getInstance().getFileInFolder("adkwinpesetup.exe", programPackageCacheDirectoryPath);

		if (adkSetUpFolder != null) {
			// A null downloadPath falls back to the installer path found above, and the log file
			// is written under it in a "Logs" folder. The path is appended as given, so it should
			// end with a separator.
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

			// The exit code is read only after waitFor returns, because exitValue throws while the
			// process is still running.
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
	 * When publishToAllRO is set, remoteOfficeIds is never read. Otherwise each id must parse as a
	 * long, or Long.parseLong throws NumberFormatException. The local office is served directly as
	 * the PXE default, and the other ids get either the DS publish or one zip built for all of
	 * them.
	 */
	public void publishPXEToRO(Boolean publishToAllRO, Long mediaId, ArrayList<String> remoteOfficeIds, Long customerID) throws Exception {

		// Every PXE media is unmarked as default before this media is hosted, so at most one media
		// is left as the default.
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
					// In the DS branch the same media is published once for every non-local id, so
					// three remote offices mean three calls.
					if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
						OSDPEMediaUtil.getInstance().publishMediaToDS(mediaId);
					}
				}
			}
			// No zip is built when only the local office was chosen, because the list is then
			// empty.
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
			// Each selected driver row is matched to its library row by id. A missing library row
			// would make mediaDriverNameRow null and throw, because only DataAccessException is
			// caught. A failed query returns an empty map.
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

	public void deletePEMedia(long mediaId) {
		ArrayList<Long> mediaIdList = new ArrayList<>();
		mediaIdList.add(mediaId);
		deletePEMedia(mediaIdList);
	}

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
			// read returns -1 at the end of the stream, which stops the loop. A read of 0 just
			// writes nothing.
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

	public List getINFFileNames(List infIDs) throws Exception {
		ArrayList<String> fileNamesList = new ArrayList<String>();
		// An empty infIDs still builds an IN criteria with no values. The names come back in the
		// order the data object gives them, not in the order of the ids.
		Iterator<String> iterator = SyMUtil.getPersistence().get("DriverLibraryDetails", new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), infIDs.toArray(), QueryConstants.IN)).get("DriverLibraryDetails", "DRIVER_INF_FILE_NAME");
		while (iterator.hasNext()) {
			fileNamesList.add((String) iterator.next());
		}
		return fileNamesList;
	}

	/**
	 * Joins three parts with exactly one separator between each. For example "\\s\d" with "\x" and
	 * "a.inf" gives "\\s\d\x\a.inf", and "\\s\d\" with "\x" gives the same result.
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

	private JSONObject getDriverRepositoryDetailsFromCache(String repositoryID) throws Exception {

		try {
			// The cache holds one Hashtable keyed by repository id. A miss fills that id through
			// setDriverRepositoryDetailsInCache, which writes a new single-entry table into the
			// cache. That write replaces any other ids held there, so the put on
			// driverRepositoryDetails afterwards changes only the local copy.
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
			// Only the first element is returned. If the lookup left the array empty, get(0)
			// throws and the caller sees the exception.
			return (JSONObject) driverRepositoryDetailsJSON.get(0);
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING, "Exception in getDriverRepositoryDetailsFromCache : ", e);
			throw e;
		}
	}

	/**
	 * The given array is filled in place and also returned, so the caller's reference and the
	 * return value are the same object.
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
				// PE_VERSION must already be an Integer in the JSON, or the cast throws. When two
				// tools share a version, the later one replaces the earlier.
				peToolsHash.put((Integer) peToolJSONObject.get("PE_VERSION"), peToolDetails);
			}
			return peToolsHash;
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception caught while getting PEToolHashUI : ", ex);
			throw ex;
		}
	}

	/**
	 * The stored status is returned as an int, and when it is missing it is first set to 0 and 0
	 * is returned. Any failure, including a value that does not parse as an int, is logged and
	 * also gives 0.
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
	 * Local office paths are returned relative to the server install directory, and remote office
	 * paths are returned absolute. The local folder is created only when it is missing and
	 * checkMediaDir accepts it.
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
	 * Throws APIException OSDMEDIA0010 when no media has this id.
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
	 * Removes the given media. Local-office rows lose their folder and database row right away,
	 * while remote-office rows are kept and only marked for deletion, since the remote office does
	 * the cleanup. Both normal and failure paths end in a WebApplicationException. Success passes
	 * through the bare return, an APIException becomes an error response, and any other exception
	 * is logged and falls through to the plain throw at the end.
	 */
	public void deletePEMedia(ArrayList<Long> peMediaIdList) {
		try {
			Criteria peMediaDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaIdList.toArray(), QueryConstants.IN);
			Criteria loMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.EQUAL);
			Criteria roMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "BRANCH_OFFICE_ID"), OSDConstants.LOCAL_OFFICE, QueryConstants.NOT_EQUAL);

			// The folders have to be deleted before the rows, because deletePEMediaDirectory finds
			// the folder paths by reading those rows. Reversing the two calls would delete nothing
			// on disk.
			deletePEMediaDirectory(peMediaDeleteCriteria.and(loMediaCriteria));
			SyMUtil.getPersistence().delete(peMediaDeleteCriteria.and(loMediaCriteria));

			// Criteria.and is applied to peMediaDeleteCriteria again here, so this query is meant
			// to reach only the remote-office rows among the requested ids.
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
		// Reached only after an exception other than APIException, so the caller gets a generic
		// failure rather than silence.
		throw new WebApplicationException();
	}
}
