package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import javax.ws.rs.WebApplicationException;
import org.json.JSONArray;
import org.json.JSONObject;

public class MediaService {

	Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
	DriverService driverService = new DriverService();
	OSDCommonService commonService = new OSDCommonService();

	/**
	 * Returns one map per branch office related to the media, followed by an optional local office
	 * map. Any failure is logged and rethrown as a bare WebApplicationException. The PE_MEDIA_ID
	 * and MEDIA_STATUS values in the row must be non-null and numeric.
	 */
	public List getRoMediaStatus(Row mediaDetailsRow) {
		List remoteOfficeDetails = new ArrayList();
		Long peMediaId = Long.parseLong(mediaDetailsRow.get("PE_MEDIA_ID").toString());
		int mediaStatus = Integer.parseInt(mediaDetailsRow.get("MEDIA_STATUS").toString());
		try {
			// Loads the branch office relations for all media, then filters in memory by this
			// media's ID.
			DataObject peMediaDO = MediaUtil.getInstance().getRoPeMediaDO((Criteria) null);
			if (!peMediaDO.isEmpty()) {
				Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"),
						peMediaId, 0);
				Iterator<Row> rows = peMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
				while (rows.hasNext()) {
					Row row = rows.next();
					Long remoteOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
					DataObject dsDO = MediaUtil.getInstance().getDSDO(remoteOfficeId);
					// Each branch office is expected to have an OSDDSDetails row, and the media is
					// expected to have a PEMediaDetails row. If either row is missing, the loop
					// fails and the whole call fails.
					row = dsDO.getRow("OSDDSDetails");
					peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, 0);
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
			// The local office row is added only when DS media creation is disabled and the
			// media's PXEPEMedia row has IS_HOSTED true.
			if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
				SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
				// Join type 2 pulls PEMediaDetails in with the PXE row, so the local office entry
				// can report the media's own status and remarks.
				pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails",new String[] {"PE_MEDIA_ID"}, new String[] {"PE_MEDIA_ID"}, 2));
				pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), peMediaId, 0));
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
						// Local office publish status is true when the media's own status is one
						// of MEDIA_CREATED_STATUSES. It does not come from a stored column, unlike
						// the remote office rows above.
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
     * Fills two caller-supplied outputs: selectedDriversListJSON receives one entry per
     * repository, plus vendor driver entries; infLocationMapping maps each full INF path to its
     * driver ID. Exceptions are logged and rethrown unchanged.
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
                    Criteria infCriteria = new Criteria(Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), infID, 0);
                    // Each driver row is expected to have matching HardwareTargetOSMapping,
                    // ShareRepository and DriverLibraryPath rows in the same DataObject. A missing
                    // row causes a NullPointerException, which aborts the call.
                    Row hwTargetMappingRow = infDetailsDO.getRow("HardwareTargetOSMapping", infCriteria);
                    Long shareID = Long.valueOf(hwTargetMappingRow.get("LIBRARY_ID").toString());
                    Long pathID = Long.valueOf(hwTargetMappingRow.get("DRIVER_PATH").toString());
                    String shareLocation = infDetailsDO.getRow("ShareRepository", new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), shareID, 0)).get("STORAGE_LOCATION").toString();
                    String pathLocation = infDetailsDO.getRow("DriverLibraryPath", new Criteria(Column.getColumn("DriverLibraryPath", "DRIVER_LIBRARY_PATH_ID"), pathID, 0)).get("DRIVER_LIBRARY_PATH").toString();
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
                // Drivers are grouped by repository ID: the first driver seen for a repository
                // fetches its cached repository details and starts that repository's DRIVERS_LIST,
                // and later drivers from the same repository only append to that list.
                if (!repoDriverList.containsKey(repositoryId)) {
                    currentDataObject = new JSONObject(getDriverRepositoryDetailsFromCache(repositoryId).toString());
                    JSONArray driverList = new JSONArray();
                    JSONObject driverJson = new JSONObject();
                    // The driver path is made relative to its share by removing STORAGE_LOCATION
                    // and then one leading separator. For example, with a share of "D:\share" and
                    // a path of "D:\share\x\a.inf", the result is "x\a.inf". replace removes every
                    // occurrence of the share string, not only the prefix.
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

            // Hashtable iteration order is not insertion order, so repositories can appear in
            // selectedDriversListJSON in any order.
            repoDriverList.forEach((key,value)->{
               selectedDriversListJSON.put(repoDriverList.get(key));
            });

			// The usage event recorded depends on which drivers were used. With vendor drivers
			// plus repository drivers it is "both drivers". With vendor drivers only, no event is
			// recorded. Without vendor drivers it is "repository drivers only", even when
			// infIDSArray is empty.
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

	public void getVendorDriverDetails(JSONArray selectedDriversListJSON, ArrayList mediaDriverVendorPathList) throws Exception{

		String osdVendorDriverDirectoryPath = OSDUtil.getInstance().getCanonicalServerInstallation() + File.separator + "osdDriverVendor";
		List failedVendorDriverIDs = new ArrayList();

		mediaDriverVendorPathList.forEach((driverVendorStatusMap) -> {

			mediaLogger.log(Level.INFO, "DriverVendor status :[ "+ driverVendorStatusMap.toString() +" ]");
			HashMap driverVendorFileMap = (HashMap) driverVendorStatusMap;
			int mediaToVendorDriverStatus = Integer.valueOf(driverVendorFileMap.get("mediaDriverVendorStatus").toString());

			// Only vendor driver entries with status 0 are added to the media. Entries with any
			// other status are skipped without being marked as failed.
			if(mediaToVendorDriverStatus != 0){
				return;
			}

			// Only accept drivers downloaded inside the vendor driver directory
			String vendorDriverPath = driverVendorFileMap.get("driverVendorDownloadedPath").toString();
			// This is a plain string prefix test on the canonical install path plus
			// "osdDriverVendor". A path outside that directory is left out of the media and its
			// file ID is collected to be marked failed.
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
		// All failed vendor files are updated together in one IN query (operator 8) and set to
		// status 4 with the download-failed message. The query is skipped when nothing failed.
		if(!failedVendorDriverIDs.isEmpty()){
			DataObject vendorDriverDO = SyMUtil.getPersistence().get("DriverVendorFileStatus", new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), failedVendorDriverIDs.toArray(), 8));
			DriverUtil.getInstance().updateDriverVendorFileStatus(vendorDriverDO, 4, I18N.getMsg("osd.common.DOWNLOAD_FAILED"));
		}

	}

	/**
	 * Returns the branch office IDs the media is published to, with LOCAL_OFFICE added last when
	 * the media is hosted locally through PXE.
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
		Criteria peMediaCriteria = new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, 0);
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
	 * Returns the distinct media IDs used by SD tasks under "sdTask" and by zero-touch tasks under
	 * "zeroTouchTask". A key is left out when no such task exists. A data access failure becomes a
	 * WebApplicationException.
	 */
	public Map getMediaMappedTasks(List mediaIDList){

		Map mediaToMappedSDTaskList = new HashMap();
		try {
			Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaIDList.toArray(), 8);
			Criteria taskToMediaCriteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaIDList.toArray(), 8);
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
	 * Returns only TRUE. A null ID and an unknown ID are reported as different API errors.
	 */
	public Boolean validateMediaID(Long mediaID) throws APIException {
		if (mediaID == null) throw new APIException("GENERIC0003", null, new String[]{"mediaId"});
		if (!isMediaExists(mediaID)) throw new APIException("OSDMEDIA0010");
		return Boolean.TRUE;
	}

	/**
	 * Lookup errors are logged and reported as a missing media rather than thrown.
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
	  * A null type criteria means no type filter, so every created media is listed. Errors are
	  * logged and a partial or empty list is returned.
	  */
	 public List getMediaCreatedList(String mediaType) {
		 List mediaCreatedList = new ArrayList();
		 try {
			Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
			Criteria mediaCreatedCri = MediaUtil.getInstance().getMediaCreatedCriteria();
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
						// "isMediaInUpdateStatus" is true when the stored media version equals the
						// configured current version, compared ignoring case.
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
}
