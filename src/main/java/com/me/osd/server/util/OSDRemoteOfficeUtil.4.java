package com.me.osd.server.util;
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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDRemoteOfficeUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

	public DataObject getDSDO(Long roID) throws Exception {
		DataObject dsDO = null;
		try {
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			// Join type 1 keeps distribution server rows even when they have no error-code row.
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));
			// A null roID applies no criteria and returns every distribution server row with its
			// error codes.
			if(roID != null) {
				dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails","BRANCH_OFFICE_ID"),roID, 0));
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			dsDO = SyMUtil.getPersistence().get(dsQuery);
		} catch(DataAccessException e) {
			// The failure is logged and rethrown, so callers still see the DataAccessException.
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
		return dsDO;
	}

	public DataObject getDSDO(Criteria criteria) throws Exception {
		DataObject dsDO = null;
		try {
			SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
			dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, 1));
			// A null criteria returns all distribution server rows, as with a null ID in the other
			// overload.
			if(criteria != null) {
				dsQuery.setCriteria(criteria);
			}
			dsQuery.addSelectColumn(Column.getColumn(null, "*"));
			dsDO = SyMUtil.getPersistence().get(dsQuery);
		} catch(DataAccessException e) {
			osdLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
			throw e;
		}
		return dsDO;
	}

	private void processRepoValidationJSON(int status, Hashtable<String, Object> repoValidationHash) throws Exception {
		try {
			// A missing SHARE_REPOSITORY_ID key throws here; the catch below logs it and the
			// report is dropped without rethrowing.
			Long repoID = Long.parseLong(repoValidationHash.get("SHARE_REPOSITORY_ID").toString());
			DataObject repoDO = OSDShareRepository.getInstance().getShareRepositoryDO(repoID);
			// Both access values start at -1 so that a non-success status leaves them equal and
			// skips the regeneration below.
			int lastAccess = -1, currentLastAccess = -1;
			Long roId = -1L;
			if(!repoDO.isEmpty()) {
				Row repoRow = repoDO.getRow("ShareRepository");
				Row repoToBranchOfficeRow = repoDO.getRow("ShareRepoToBranchOfficeRel");
				roId = Long.parseLong(repoToBranchOfficeRow.get("BRANCH_OFFICE_ID").toString());
				if(status == 1) {
					lastAccess = Integer.parseInt(repoRow.get("LAST_ACCESS").toString());
					currentLastAccess = Integer.parseInt(repoValidationHash.get("LAST_ACCESS").toString());
					repoRow.set("STATUS", 0);
					repoRow.set("LAST_ACCESS", currentLastAccess);
					repoRow.set("IS_SHARE_AVAILABLE", true);
					repoRow.set("REPOSITORY_FREE_SIZE", repoValidationHash.get("REPOSITORY_FREE_SIZE"));
				} else {
					repoRow.set("IS_SHARE_AVAILABLE", false);
					// On a failed validation every replication row tied to this repository gets
					// IMAGE_STATUS 0 and is saved before the repository row itself.
					DataObject replicationDO = getImageReplicationDO(new Criteria(Column.getColumn("ImageReplicationDetails","SHARE_REPOSITORY_ID"),repoID, 0));
					replicationDO.set("ImageReplicationDetails", "IMAGE_STATUS", 0);
					SyMUtil.getPersistence().update(replicationDO);
				}
				repoDO.updateRow(repoRow);
				SyMUtil.getPersistence().update(repoDO);
				// The repository JSON for the branch office is regenerated only when the reported
				// LAST_ACCESS differs from the stored one. In the failure branch both values stay
				// -1, so a failed validation never triggers regeneration.
				if(lastAccess != currentLastAccess) {
					// roId stays -1 only when the repository DO is empty, and that case never
					// reaches here, so this check is a guard against the sentinel value.
					if(roId != -1L) {
						generateRORepositoryJSON(roId);
					}
				}
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while processing Repository validation JSON..."+e);
		}
	}

	private void processPXEServerComponentStatusJSON(Long roID, int taskID, int status, Hashtable<String, Object> pxeServerHash) throws Exception {
		try {
			String i18nArgs;
			DataObject dsDO = getDSDO(roID);
			// An empty DO means no distribution server row for this office, and the report is
			// ignored silently.
			if(!dsDO.isEmpty()) {
				String i18nKey = "";
				int event = 0;
				Row dsRow = dsDO.getRow("OSDDSDetails");
				switch(taskID) {
					case 4 :
						event = 10037;
						if(status == 1) {
							dsRow.set("PXE_SERVER_STATUS", 1);
							dsRow.set("REMARKS", I18N.getMsg("osd.ro.pxeserver.INSTALLED_SUCCESSFULLY"));
							i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT";
							OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_INSTALL_RO_COUNT");
						} else if (status == 0) {
							dsRow.set("PXE_SERVER_STATUS", -2);
							dsRow.set("REMARKS", pxeServerHash.get("ERROR_MESSAGE"));
							i18nKey = "osd.ro.settings.PXE_SERVER_INSTALLED_EVENT_FAILED";
							// On failure both error codes must be present and numeric; otherwise
							// the parse throws and, through the catch, the status row is not
							// updated.
							int systemErrorCode = Integer.parseInt(pxeServerHash.get("SYSTEM_ERROR_CODE").toString());
							int internalErrorCode = Integer.parseInt(pxeServerHash.get("INTERNAL_ERROR_CODE").toString());
							OSDMETrackUtil.getInstance().invokePxeServerFailedStatus(systemErrorCode,internalErrorCode,"PXE_SERVICE_FAILED_RO_COUNT");
						}
						break;
					case 5 :
						event = 10038;
						if(status == 1) {
							dsRow.set("PXE_SERVER_STATUS", 0);
							dsRow.set("REMARKS", I18N.getMsg("osd.ro.pxeserver.UNINSTALLED_SUCCESSFULLY"));
							i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT";
							OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_UNINSTALL_RO_COUNT");
						} else if (status == 0) {
							dsRow.set("PXE_SERVER_STATUS", -3);
							dsRow.set("REMARKS", pxeServerHash.get("OSD_ERROR_MSG"));
							i18nKey = "osd.ro.settings.PXE_SERVER_UNINSTALLED_EVENT_FAILED";
							int systemErrorCode = Integer.parseInt(pxeServerHash.get("SYSTEM_ERROR_CODE").toString());
							int internalErrorCode = Integer.parseInt(pxeServerHash.get("INTERNAL_ERROR_CODE").toString());
							OSDMETrackUtil.getInstance().invokePxeServerFailedStatus(systemErrorCode,internalErrorCode,"PXE_SERVICE_FAILED_RO_COUNT");
						}
						break;
					case 6 :
						// Status 1 and 5 both mean the PXE server is running. Status 0 records it
						// as stopped and reports error codes, and status 6 records a blocked port
						// 69 under the same stopped event ID.
						if(status == 1 || status == 5) {
							event = 10039;
							dsRow.set("PXE_SERVER_STATUS", 2);
							i18nKey = "osd.ro.settings.PXE_SERVER_STARTED_EVENT";
						} else if (status == 0) {
							event = 10040;
							dsRow.set("PXE_SERVER_STATUS", 3);
							i18nKey = "osd.ro.settings.PXE_SERVER_STOPPED_EVENT";
							int systemErrorCode = Integer.parseInt(pxeServerHash.get("SYSTEM_ERROR_CODE").toString());
							int internalErrorCode = Integer.parseInt(pxeServerHash.get("INTERNAL_ERROR_CODE").toString());
							OSDMETrackUtil.getInstance().invokePxeServerFailedStatus(systemErrorCode,internalErrorCode,"PXE_SERVICE_FAILED_RO_COUNT");
						} else if (status == 6) {
							event = 10040;
							dsRow.set("PXE_SERVER_STATUS", 4);
							i18nKey = "osd.ro.settings.PXE_PORT_69_BLOCKED_EVENT";
							OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_FAILED_PORT_69");
						}
						break;
				}
				dsDO.updateRow(dsRow);
				SyMUtil.getPersistence().update(dsDO);
				// An event is logged only when a branch above set a key. An unknown task ID or
				// status still saves the row unchanged but logs nothing.
				if(!i18nKey.equalsIgnoreCase("")) {
					i18nArgs = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
					DCEventLogUtil.getInstance().addEvent(event,ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(),null,i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING,"Exception caught while processing PXE server component status JSON..."+e);
		}
	}

	public void updatePXEMediaPublishStatus(Long roID, int mediaStatus, String remarks) throws Exception {
		try {
			DataObject dsDO = getDSDO(roID);
			if(!dsDO.isEmpty()) {
				Row dsRow = dsDO.getRow("OSDDSDetails");
				dsRow.set("PXE_MEDIA_PUBLISH_STATUS", mediaStatus);
				// A null remark keeps the existing REMARKS so a status-only update does not erase
				// the previous message.
				if(remarks != null) {
					dsRow.set("REMARKS", remarks);
				}
				dsDO.updateRow(dsRow);
				SyMUtil.getPersistence().update(dsDO);
			}
		} catch (Exception e) {
			mediaLogger.log(Level.WARNING,"Exception caught while updating PXE media publish status...",e);
		}
	}

	public void processImageReplicationStatusJSON(Long roID, int status, Hashtable<String, Object> imageReplicationHash) throws Exception {
		try {
			String remoteOfficeName, imageName, i18nArgs;
			Long replicationID = Long.parseLong(imageReplicationHash.get("IMAGE_REPLICATION_ID").toString());
			Long shareRepoID = Long.parseLong(imageReplicationHash.get("SHARE_REPOSITORY_ID").toString());
			DataObject replicationDO = getImageReplicationDO(replicationID);
			if(!replicationDO.isEmpty()) {
				Row replicationErrorRow;
				Row replicationRow = replicationDO.getRow("ImageReplicationDetails");
				Integer imageReplicationStatus = Integer.parseInt(replicationRow.get("REPLICATION_STATUS").toString());
				// The initiated time is stamped only while it still holds the -1 sentinel, so the
				// first report of any status fixes the start time and later reports leave it
				// unchanged.
				if((Long)replicationRow.get("REPLICATION_INITIATED_TIME") == -1L) {
					replicationRow.set("REPLICATION_INITIATED_TIME", System.currentTimeMillis());
				}
				if(status == 1) {
					replicationRow.set("REPLICATION_STATUS", 1);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.COMPLETED"));
					replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID,replicationID,8, false);
					OSDMETrackUtil.getInstance().invokeImageReplicationSuccessMETrackListener(roID,shareRepoID,"IMAGE_REPLICATION_SUCCESS");
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					imageName = OSDImagingUtil.getInstance().getImageName(imageID);
					remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
					// Event arguments are joined with "@@@", for example image "Win10" at office
					// "Branch1" gives "Win10@@@Branch1".
					i18nArgs = imageName+"@@@"+remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10042, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.SUCCESS_EVENT", i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
				else if(status == 0) {
					replicationRow.set("REPLICATION_STATUS", 0);
					replicationRow.set("REMARKS", imageReplicationHash.get("ERROR_MESSAGE"));
					replicationRow.set("REPLICATION_COMPLETED_TIME", System.currentTimeMillis());
					replicationErrorRow = replicationDO.getRow("ImageReplicationErrorCode");
					if(replicationErrorRow == null) {
						replicationErrorRow = new Row("ImageReplicationErrorCode");
						replicationErrorRow.set("IMAGE_REPLICATION_ID", replicationID);
						replicationErrorRow.set("SYSTEM_ERROR_CODE", imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow.set("INTERNAL_ERROR_CODE", imageReplicationHash.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE", imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE", imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER", imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER", imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.addRow(replicationErrorRow);
					} else {
						replicationErrorRow.set("SYSTEM_ERROR_CODE", imageReplicationHash.get("SYSTEM_ERROR_CODE"));
						replicationErrorRow.set("INTERNAL_ERROR_CODE", imageReplicationHash.get("INTERNAL_ERROR_CODE"));
						replicationErrorRow.set("SYSTEM_MODULE", imageReplicationHash.get("SYSTEM_MODULE"));
						replicationErrorRow.set("INTERNAL_MODULE", imageReplicationHash.get("INTERNAL_MODULE"));
						replicationErrorRow.set("SYSTEM_LINE_NUMBER",imageReplicationHash.get("SYSTEM_LINE_NUM"));
						replicationErrorRow.set("INTERNAL_LINE_NUMBER",imageReplicationHash.get("INTERNAL_LINE_NUM"));
						replicationDO.updateRow(replicationErrorRow);
					}
					modifyImageReplicationDetailsJSON(roID,replicationID,8, false);
					// SYSTEM_ERROR_CODE and INTERNAL_ERROR_CODE must be numeric strings here; a
					// missing or non-numeric value throws after the error row is built but before
					// it is saved, so nothing from this report is persisted.
					OSDMETrackUtil.getInstance().invokeImageReplicationFailedMETrackListener(roID,shareRepoID,Integer.parseInt(imageReplicationHash.get("SYSTEM_ERROR_CODE").toString()),Integer.parseInt(imageReplicationHash.get("INTERNAL_ERROR_CODE").toString()));
					Long imageID = (Long) replicationRow.get("IMAGE_ID");
					imageName = OSDImagingUtil.getInstance().getImageName(imageID);
					remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(roID);
					i18nArgs = imageName+"@@@"+remoteOfficeName;
					DCEventLogUtil.getInstance().addEvent(10044, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, "osd.ro.imagereplication.FAILED_EVENT", i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
				}
				else if(status == 2) {
					// Status 2 is a periodic progress report. The main row moves to in-progress
					// only from -1 or 7, so progress ticks never overwrite a paused, stopped or
					// finished state; the progress row is refreshed either way.
					if(imageReplicationStatus == -1 || imageReplicationStatus == 7) {
						replicationRow.set("REPLICATION_STATUS", 2);
						replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.INPROGRESS"));
						replicationRow.set("IMAGE_STATUS", 1);
					}
					Row replicationProgressRow = replicationDO.getRow("ImageReplicationProgress");
					// Each replication keeps at most one progress row and one error row: the row
					// is added on first report and updated in place afterwards.
					if(replicationProgressRow == null) {
						replicationProgressRow = new Row("ImageReplicationProgress");
						replicationProgressRow.set("IMAGE_REPLICATION_ID", replicationID);
						replicationProgressRow.set("TOTAL_SIZE", imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE", imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT", imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME", imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED", imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED", imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED", imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.addRow(replicationProgressRow);
					} else {
						replicationProgressRow.set("IMAGE_REPLICATION_ID", replicationID);
						replicationProgressRow.set("TOTAL_SIZE", imageReplicationHash.get("TOTAL_SIZE"));
						replicationProgressRow.set("COMPLETED_SIZE", imageReplicationHash.get("COMPLETED_SIZE"));
						replicationProgressRow.set("COMPLETED_PERCENT", imageReplicationHash.get("COMPLETED_PERCENT"));
						replicationProgressRow.set("ESTIMATED_TIME", imageReplicationHash.get("ESTIMATED_TIME"));
						replicationProgressRow.set("TOTAL_SPEED", imageReplicationHash.get("TOTAL_SPEED"));
						replicationProgressRow.set("DOWNLOAD_SPEED", imageReplicationHash.get("DOWNLOAD_SPEED"));
						replicationProgressRow.set("SHARE_WRITE_SPEED", imageReplicationHash.get("SHARE_WRITE_SPEED"));
						replicationDO.updateRow(replicationProgressRow);
					}
				}
				else if(status == 5) {
					replicationRow.set("REPLICATION_STATUS", 2);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.INPROGRESS"));
					replicationRow.set("IMAGE_STATUS", 1);
					modifyImageReplicationDetailsJSON(roID, replicationID, 5, false);
				}
				else if(status == 3) {
					replicationRow.set("REPLICATION_STATUS", 3);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.STOPPED"));
					modifyImageReplicationDetailsJSON(roID,replicationID,8, false);
				}
				else if(status == 4) {
					replicationRow.set("REPLICATION_STATUS", 4);
					replicationRow.set("REMARKS", I18N.getMsg("osd.ro.imagereplication.PAUSED"));
				}
				// LAST_UPDATED_TIME is set for every status, including unrecognised ones that
				// change nothing else.
				replicationRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
				replicationDO.updateRow(replicationRow);
				SyMUtil.getPersistence().update(replicationDO);
				// HTTP repository changes are checked only for terminal outcomes (completed,
				// failed, stopped), after the row is persisted, so the check sees the final
				// status.
				if(status == 1 || status == 0 || status == 3) {
					checkServerChangesForHTTPRepositories((Long) replicationRow.get("IMAGE_ID"));
				}
			} else {
				// No replication record left: drop the replication from the remote office details
				modifyImageReplicationDetailsJSON(roID, replicationID, -1, true);
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING,"Exception caught while processing Image replication status JSON..."+e);
		}
	}

}
