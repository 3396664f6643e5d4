package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDPEMediaUtil
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

	MediaService mediaService = new MediaService();

	/**
	 * Rebuilds already published media in place for an automatic update. Exceptions are logged and
	 * reported rather than rethrown.
	 */
	public void recreatePEMedia(Row peMediaDetailsRow, ArrayList<Long> roIdsList) throws Exception {
		int peMediaType = -1;
		try {
			Long peMediaId = Long.parseLong(peMediaDetailsRow.get("PE_MEDIA_ID").toString());
			Long remoteOfficeId = Long.parseLong(peMediaDetailsRow.get("BRANCH_OFFICE_ID").toString());
			String peMediaTempStoragePath = getTemporaryPEMediaPath(peMediaDetailsRow);
			int peMediaStatus = Integer.parseInt(peMediaDetailsRow.get("MEDIA_STATUS").toString());
			Boolean isROMediaCreation = !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE);
			peMediaType = Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_TYPE").toString());
			// Statuses 7 and 9 return before anything is changed. The finally block still runs and
			// resets MEDIA_CURRENT_STATUS to 0.
			if (peMediaStatus == 7 || peMediaStatus == 9) {
				return;
			}
			mediaLogger.log(Level.INFO, "going to modify published PXE media for auto-update");
			mediaLogger.log(Level.INFO, "media stored path : {0} ", new Object[]{peMediaTempStoragePath});
			// Marks a media operation as running. The finally block always sets it back to 0,
			// whether this method returns early, succeeds or throws.
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(4));
			updatePeMediaStatus(peMediaId, 7, I18N.getMsg("osd.media.common.MODIFY_MEDIA_UPDATE_ALERT_PROGRESS", new Object[]{}));
			JSONObject mediaModificationRequest = getInstance().constructMediaModificationRequest(peMediaDetailsRow, true, remoteOfficeId, 1);
			// Media is rebuilt on this server for the local office, or for any office when DS
			// media creation is disabled. Otherwise the request is sent to the remote office and
			// nothing changes on disk here.
			if (!isROMediaCreation || !OSDUtil.getInstance().isDSMediaCreationEnabled()) {
				OSDUtil.getInstance().checkMediaDir(peMediaTempStoragePath);
				FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
				String modifiedMediaPath = peMediaTempStoragePath + "_modifying_" + peMediaId;
				// Changes are made on a copy named with a "_modifying_" suffix and the media id
				// (for example "<path>_modifying_42"). stopMediaCreationProgress builds the same
				// name to find and unmount it, so the two formats must stay identical.
				fileAccessAPI.copyDirectory(peMediaTempStoragePath, modifiedMediaPath);
				String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
				String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(modifiedMediaPath, mediaModificationRequest.toString(), null, null, null, null, 1, serverInstalledTime);
				mediaLogger.log(Level.INFO, "media auto update response : {0} ", new Object[]{mediaModifyNativeResponseString});
				// The old folder is deleted only when the working copy still exists and passes the
				// media directory check, so a failed native modify leaves the original media in
				// place.
				if (fileAccessAPI.isFileExists(modifiedMediaPath) && OSDUtil.getInstance().checkMediaDir(modifiedMediaPath)) {
					mediaLogger.log(Level.INFO, "since Media is updated successfully deleting old media folder {0}", new Object[]{peMediaTempStoragePath});
					fileAccessAPI.deleteDirectory(peMediaTempStoragePath);
					try {
						renameMediaFolder(modifiedMediaPath, peMediaTempStoragePath);
					} catch (Exception ex) {
						// A single retry after ten seconds. If the second rename also throws, the
						// outer catch records the update as failed, even though the original
						// folder has already been deleted.
						Thread.sleep(10000L);
						mediaLogger.log(Level.INFO, "retrying media folder rename...");
						renameMediaFolder(modifiedMediaPath, peMediaTempStoragePath);
					}
				}
				OSDRemoteOfficeUtil.getInstance().processROResponseJSON(mediaModifyNativeResponseString);
				return;
			}
			// The same remoteOfficeId and request are sent once for each entry in roIdsList; roId
			// is used only in the log line. An empty list sends nothing.
			for (Long roId : roIdsList) {
				List<Long> peMediaIDs = new ArrayList<>();
				peMediaIDs.add(peMediaId);
				// A timeout is scheduled for this media id before the data is sent to the remote
				// office.
				OSDUtil.getInstance().invokeEventTimeoutScheduler(peMediaIDs, 5);
				DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeId, mediaModificationRequest.toString());
				mediaLogger.log(Level.WARNING, "PXE Media Recreate triggered for RO {0}", new Object[]{roId});
			}
		} catch (Exception ex) {
			// Any failure is reported with the architecture column: "1" maps to 32bit and every
			// other value to 64bit. If the type was never parsed, peMediaType is still -1.
			OSDMETrackUtil.getInstance().invokeMediaUpdateFailedMETrackListener(mediaService.getMediaType(peMediaType), peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString().equalsIgnoreCase("1") ? "32bit" : "64bit", 0, 80105);
			mediaLogger.log(Level.SEVERE, "Exception handlePeMediaNativeResponse : ", ex);
		} finally {
			OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
		}
	}

	public boolean checkMediaVersionMismatch() {
		mediaLogger.log(Level.INFO, "Checking PEMedia Versions");
		boolean mediaVersionChanged = false;
		try {
			String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
			String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
			// A missing or empty stored version counts as a change, so existing media are flagged
			// on first run.
			if (existingMediaVersion == null || existingMediaVersion.isEmpty()) {
				mediaLogger.log(Level.INFO, "No PeMedia version found, updating peMedia version !");
				OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
				mediaVersionChanged = true;
			} else {
				mediaVersionChanged = !newMediaVersion.equalsIgnoreCase(existingMediaVersion);
			}
			if (mediaVersionChanged) {
				mediaLogger.log(Level.INFO, "PeMedia version change found !");
				// The version parameter is written only after the media rows are flagged.
				// updateStatusForPeMedias compares rows against the configured version, not the
				// stored one.
				updateStatusForPeMedias(-2, I18N.getMsg("osd.common.media.NEED_TO_UPDATE", new Object[]{}));
				OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
				if (!OSDUtil.getInstance().isDSMediaCreationEnabled()) {
					// Uses the same status set as updateStatusForPeMedias, so cleanup covers the
					// same rows that were just flagged.
					int[] mediaStatusList = new int[]{3, 6, -4, -5, -6, 16};
					Criteria peMediaStatusUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaStatusList, 9);
					DataObject mediaDetailsDO = getMediaCreationDO(peMediaStatusUpdateCriteria);
					if (!mediaDetailsDO.isEmpty()) {
						Iterator mediaDetailsIterator = mediaDetailsDO.getRows("PEMediaDetails");
						while (mediaDetailsIterator.hasNext()) {
							Row mediaDetailsRow = (Row) mediaDetailsIterator.next();
							deleteZeroTouchMediaFolder(mediaDetailsRow);
							Long mediaId = Long.parseLong(mediaDetailsRow.get("PE_MEDIA_ID").toString());
							updateModifiedMediaForReplication(mediaId);
						}
						// The ids are read from the same DataObject after the loop, so every
						// processed media has its zip removed.
						List mediaIdsList = DBUtil.getColumnValuesAsList(mediaDetailsDO.getRows("PEMediaDetails"), "PE_MEDIA_ID");
						new SDTaskService().deleteUnusedMediaZip(mediaIdsList);
					}
				}
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.SEVERE, "Exception in checkMediaVersionMismatch : {0}", new Object[]{ex});
		}
		return mediaVersionChanged;
	}

	/**
	 * Removes both the ZERO_TOUCH subfolder and the sibling "_ZeroTouch" creation folder. Errors
	 * are only logged, so one bad row does not stop the caller's loop.
	 */
	public void deleteZeroTouchMediaFolder(Row mediaDetailsRow) {
		try {
			FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
			String mediaStoredPath = getTemporaryPEMediaPath(mediaDetailsRow);
			String zeroTouchDestinationPath = mediaStoredPath + File.separator + "ZERO_TOUCH";
			if (OSDUtil.getInstance().checkMediaDir(zeroTouchDestinationPath)) {
				fileAccessAPI.deleteDirectory(zeroTouchDestinationPath);
			}
			String zeroTouchMediaCreationPath = mediaStoredPath + "_ZeroTouch";
			if (OSDUtil.getInstance().checkMediaDir(zeroTouchMediaCreationPath)) {
				fileAccessAPI.deleteDirectory(zeroTouchMediaCreationPath);
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.SEVERE, "Exception in deletingZeroTouchMediaFolder : {0}", new Object[]{ex});
		}
	}

	/**
	 * Updates all rows matching the base status criteria. The -2 and -1 targets narrow the match
	 * further, and any other value uses only the base filter.
	 */
	public void updateStatusForPeMedias(int peMediaStatus, String remarksI18NString) {
		try {
			UpdateQuery peMediaDetailsUpdateQuery = new UpdateQueryImpl("PEMediaDetails");
			peMediaDetailsUpdateQuery.setUpdateColumn("MEDIA_STATUS", Integer.valueOf(peMediaStatus));
			peMediaDetailsUpdateQuery.setUpdateColumn("REMARKS", remarksI18NString);
			int[] statussesArray = {3, 6, -4, -5, -6, 16};
			Criteria peMediaStatusUpdateCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), statussesArray, 9);
			// For -2, the update is limited by comparing MEDIA_VERSION with the configured media
			// version.
			if (peMediaStatus == -2) {
				peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty(), 1));
			} else if (peMediaStatus == -1) {
				int[] peMediaUpdatedStatus = {9};
				peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), peMediaUpdatedStatus, 9));
				// For -1, when an IP-change time is stored, the rows are also filtered by
				// comparing CREATED_TIME or UPDATED_TIME with that time. The stored value must
				// parse as a long, or the update is skipped and the failure is logged.
				String serverIpChangeDetectedAt = OSDUtil.getInstance().getOSDParameter("OSD_SERVER_IP_CHANGE_DETECTED_AT");
				if (serverIpChangeDetectedAt != null) {
					peMediaStatusUpdateCriteria = peMediaStatusUpdateCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "CREATED_TIME"), Long.valueOf(serverIpChangeDetectedAt), 5).or(new Criteria(Column.getColumn("PEMediaDetails", "UPDATED_TIME"), Long.valueOf(serverIpChangeDetectedAt), 5)));
				}
			}
			peMediaDetailsUpdateQuery.setCriteria(peMediaStatusUpdateCriteria);
			SyMUtil.getPersistence().update(peMediaDetailsUpdateQuery);
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception in updateStatusForPeMedias : {0}", new Object[]{ex});
		}
	}

	/**
	 * Always returns isMediaVersionChanged. mediaStatus and mediaId are present only when a linked
	 * media matched the status list, and then they come from the first row.
	 */
	public Map checkForTaskMediaVersion(Long osdTaskID) {
		Map statusMap = new HashMap();
		Boolean isOldVersionMedia = false;
		try {
			int[] statusList = {-2, 8, 7, -6, 4, 13, -5, 3, -4, 1, 6};
			Criteria criteria = new Criteria(Column.getColumn("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID"), osdTaskID, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), statusList, 8));
			DataObject taskToMediaDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(criteria);
			if (taskToMediaDO != null && !taskToMediaDO.isEmpty()) {
				isOldVersionMedia = true;
				Integer status = Integer.parseInt(taskToMediaDO.getFirstValue("PEMediaDetails", "MEDIA_STATUS").toString());
				Long mediaID = Long.parseLong(taskToMediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
				statusMap.put("mediaStatus", status);
				statusMap.put("mediaId", mediaID);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.SEVERE, "exception in checkForTaskMediaVersion: {0}", new Object[]{ex});
		}
		statusMap.put("isMediaVersionChanged", isOldVersionMedia);
		return statusMap;
	}

	/**
	 * Moves in-progress media to their end state: 1 becomes 3, 4 becomes 6, 7 becomes 8, and 13 or
	 * 14 become 2. Each one is then unmounted from its working folder.
	 */
	public void stopMediaCreationProgress() {
		mediaLogger.log(Level.INFO, "Stopping media creation, Modification,updating processes...");
		try {
			Criteria peMediaDetailsCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new int[]{1, 4, 7, 14, 13}, 8);
			DataObject peMediaDetailsDO = SyMUtil.getPersistence().get("PEMediaDetails", peMediaDetailsCriteria);
			if (!peMediaDetailsDO.isEmpty()) {
				Iterator<Row> peMediaDetailsRows = peMediaDetailsDO.getRows("PEMediaDetails");
				while (peMediaDetailsRows.hasNext()) {
					Row peMediaDetailsRow = peMediaDetailsRows.next();
					int existingPeMediaStatus = Integer.parseInt(peMediaDetailsRow.get("MEDIA_STATUS").toString());
					Long mediaId = Long.parseLong(peMediaDetailsRow.get("PE_MEDIA_ID").toString());
					String mediaStoredPath = getTemporaryPEMediaPath(peMediaDetailsRow);
					String peMediaMountedPath = null;
					switch (existingPeMediaStatus) {
						case 1:
							peMediaDetailsRow.set("MEDIA_STATUS", 3);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED", new Object[]{}));
							// Media still being created is mounted in its own stored path rather
							// than in a "_modifying_" copy.
							peMediaMountedPath = mediaStoredPath;
							break;
						case 4:
							peMediaDetailsRow.set("MEDIA_STATUS", 6);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.MODIFY_MEDIA_FAILED", new Object[]{}));
							peMediaMountedPath = mediaStoredPath + "_modifying_" + peMediaDetailsRow.get("PE_MEDIA_ID").toString();
							break;
						case 7:
							peMediaDetailsRow.set("MEDIA_STATUS", 8);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.MODIFY_UPDATE_FAILED", new Object[]{}));
							peMediaMountedPath = mediaStoredPath + "_modifying_" + peMediaDetailsRow.get("PE_MEDIA_ID").toString();
							break;
						case 13:
						case 14:
							peMediaDetailsRow.set("MEDIA_STATUS", 2);
							peMediaDetailsRow.set("REMARKS", I18N.getMsg("osd.media.common.ADD_SUCCESS", new Object[]{}));
							peMediaMountedPath = mediaStoredPath + "_modifying_" + peMediaDetailsRow.get("PE_MEDIA_ID").toString();
							break;
						default:
							break;
					}
					if (!peMediaMountedPath.isEmpty()) {
						try {
							mediaLogger.log(Level.INFO, "Going to un-mount folder : {0}", new Object[]{peMediaMountedPath});
							OSDWinAccessProvider.getInstance().unMountPEMedia(peMediaDetailsRow.get("PE_TOOL_PATH").toString(), peMediaMountedPath + File.separator + "mount");
							// Only the 13 and 14 working copies are deleted after unmounting.
							// Folders for the failed states are kept.
							if (existingPeMediaStatus != 1 && existingPeMediaStatus != 4 && existingPeMediaStatus != 7) {
								FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
								if (fileAccessAPI.isFileExists(peMediaMountedPath) && OSDUtil.getInstance().checkMediaDir(peMediaMountedPath)) {
									mediaLogger.log(Level.INFO, "Deleting un-mounted media folder : {0}", new Object[]{peMediaMountedPath});
									fileAccessAPI.deleteDirectory(peMediaMountedPath);
								}
							}
						} catch (SyMException symEx) {
							mediaLogger.log(Level.WARNING, "Exception while unmounting PEMedia Folder : {0}", new Object[]{symEx.getMessage()});
							// An unmount SyMException overwrites the failure remark set above with
							// its message.
							peMediaDetailsRow.set("REMARKS", symEx.getMessage());
						} catch (Exception ex) {
							mediaLogger.log(Level.WARNING, "Exception while unmounting PEMedia Folder : {0}", new Object[]{ex});
						}
					}
					mediaService.updateDriverVendorFileStatusToMedia(mediaId);
					peMediaDetailsDO.updateRow(peMediaDetailsRow);
				}
				// All row changes are written in one update after the loop.
				SyMUtil.getPersistence().update(peMediaDetailsDO);
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception in stopping Media processes: {0}", new Object[]{ex});
		}
	}

	/**
	 * Clears the change state when no media carry the stored version: the parameter is moved
	 * forward and false is returned. A null or empty stored version is initialised and also
	 * reports false.
	 */
	public boolean isPeMediaVersionChanged() {
		try {
			String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
			String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
			if (existingMediaVersion != null) {
				Criteria needToUpdateMedia = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_VERSION"), existingMediaVersion, 0);
				DataObject peMediaDetailsDO = OSDPEMediaUtil.getInstance().getMediaCreationDO(needToUpdateMedia);
				if (peMediaDetailsDO.isEmpty()) {
					OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
					return false;
				}
			}
			if (existingMediaVersion == null || existingMediaVersion.isEmpty()) {
				OSDUtil.getInstance().updateOSDParameter("osdMediaVersion", newMediaVersion);
			} else {
				return !newMediaVersion.equalsIgnoreCase(existingMediaVersion);
			}
		} catch (Exception ex) {
			mediaLogger.log(Level.WARNING, "Exception isPeMediaVersionChanged : {0}", new Object[]{ex});
		}
		return false;
	}

}
