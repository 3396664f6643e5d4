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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.WebApplicationException;
import org.json.JSONObject;

public class MediaService {

    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    DriverService driverService = new DriverService();

    private void mapMediaToPeToolInstallation(Map winPeDownloadMap, long mediaId, long remoteOfficeId) throws Exception {
        // All four keys must be present. A missing key fails on toString with a
        // NullPointerException before anything is validated or written.
        int winPeVersion = Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString());
        String installPath = winPeDownloadMap.get("installPath").toString();
        String downloadPath = winPeDownloadMap.get("downloadPath").toString();
        Boolean isDeleteDownload = Boolean.valueOf(winPeDownloadMap.get("isDeleteDownload").toString());
        // Validation runs before any row is built, so rejected input leaves no
        // PEToolInstallationDetails row behind.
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

            // The generated PE_TOOL_ID is read back from the same row after the add. The mapping
            // row below cannot be built until the tool row has been persisted.
            long peToolId = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());

            Row mediaToPeToolInstallationRow = new Row("MediaToPeToolInstallationDetails");
            mediaToPeToolInstallationRow.set("PE_MEDIA_ID", mediaId);
            mediaToPeToolInstallationRow.set("PE_TOOL_ID", peToolId);
            DataObject mediaToPeToolInstallationDO = SyMUtil.getPersistence().constructDataObject();
            mediaToPeToolInstallationDO.addRow(mediaToPeToolInstallationRow);
            SyMUtil.getPersistence().add(mediaToPeToolInstallationDO);

        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Caught exception in  mapMediaToPeToolInstallation :", e);
            // The exception is rethrown after logging so the caller sees the failure. If the
            // mapping insert fails, the tool row added above stays persisted.
            throw e;
        }
    }

    /**
     * The work runs on a new unmanaged thread and the method returns at once, so callers learn the
     * outcome only through the media status and the events written below.
     */
    public void initiateMediaCreation(final Row mediaRow) {
        new Thread() {
            @Override
            public void run() {
                Long mediaId = Long.parseLong(mediaRow.get("PE_MEDIA_ID").toString());
                boolean isVendorDriverMappedToMedia;
                try {
                    // Vendor driver download is started for every mapped media before the
                    // in-progress check. A failure here ends the thread before
                    // MEDIA_CURRENT_STATUS is touched, and the media status is left as it was.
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
                // This return and the ones above sit outside the try/finally. They do not reset
                // MEDIA_CURRENT_STATUS, which here belongs to the creation already running.
                if (isMediaCreationInProgress() != 0) {
                    mediaLogger.log(Level.INFO, "[MediaService] initiateMediaCreation : Return  due to another media creation is in progress");
                    return;
                }
                mediaLogger.log(Level.INFO, "[MediaService] Initiating Media creation");
                // From this point the finally block always resets MEDIA_CURRENT_STATUS to 0. That
                // covers success, failure and the vendor-driver early return.
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(1));
                int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());
                int mediaArchitecture = Integer.parseInt(mediaRow.get("PE_MEDIA_ARCHITECTURE").toString());
                String mediaName = mediaRow.get("PE_MEDIA_NAME").toString();
                try {
                    // Creation continues only if no vendor drivers are mapped or at least one of
                    // them has downloaded. Otherwise the media is marked status 3 and a failed
                    // create event is logged.
                    if (isVendorDriverMappedToMedia && !driverService.isAtLeastOneVendorDriversDownloaded(mediaId)) {
                        mediaLogger.log(Level.INFO, "Vendor driver download is in-progress for the media, hence quiting media creation for media : {0}",
                                new Object[]{mediaName});
                        MediaUtil.getInstance().updatePeMediaStatus(mediaId, 3, I18N.getMsg("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED"));
                        OSDPEMediaUtil.getInstance().updateCreateEvent(ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), mediaName + "@@@" + I18N.getMsg("osd.driver.VENDOR_DRIVER_DOWNLOAD_FAILED"), false);
                        return;
                    }
                    MediaUtil.getInstance().updatePeMediaStatus(mediaId, 1, I18N.getMsg("osd.media.common.CREATE_MEDIA_ALERT_PROGRESS"));
                    JSONObject mediaCreationRequest = OSDPEMediaUtil.getInstance().constructMediaCreationRequest(mediaRow, 1);
                    String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow);
                    // SERVER_HASH_ID is passed to the native call in the position named
                    // serverInstalledTime.
                    String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
                    String mediaCreationNativeResponseString = OSDWinAccessProvider.getInstance().createPEMedia(mediaStoredPath,
                            mediaCreationRequest.toString(), 1, serverInstalledTime);
                    mediaLogger.log(Level.INFO, "Media creation response : {0}", new Object[]{mediaCreationNativeResponseString});
                    OSDRemoteOfficeUtil.getInstance().processROResponseJSON(mediaCreationNativeResponseString);
                } catch (Exception e) {
                    // On any failure the media is marked status 3, its files are removed by name
                    // and a tracking event is sent. The exception is logged and not rethrown.
                    MediaUtil.getInstance().updatePeMediaStatus(mediaId, 3, I18N.getMsg("osd.media.common.CREATE_MEDIA_FAILED"));
                    deleteMediaFiles(mediaName);
                    OSDMETrackUtil.getInstance().invokeMediaCreationFailedMETrackListener(getMediaType(mediaType), getMediaArchitecture(mediaArchitecture), -1, 0, 80103);
                    mediaLogger.log(Level.WARNING, "Exception in initiateMediaCreation : ", e);
                } finally {
                    // Runs on every path that got past the in-progress check. Vendor mappings
                    // still at STATUS 1 are settled to 9 or 10 even when creation failed.
                    updateDriverVendorFileStatusToMedia(mediaId);
                    OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
                }
            }
        }.start();
    }

    public void updateDriverVendorFileStatusToMedia(Long mediaId) {
        try {
            DataObject mediaDriverVendorDO = DriverUtil.getInstance().getMediaDriverVendorDO(mediaId);
            // A null or empty data object means no vendor drivers are mapped, and nothing is
            // updated.
            if (mediaDriverVendorDO != null && !mediaDriverVendorDO.isEmpty()) {
                Iterator<Row> rows = mediaDriverVendorDO.getRows("MediaToDriverVendorsMapping", new Criteria(Column.getColumn("MediaToDriverVendorsMapping", "STATUS"), 11, 1));
                while (rows.hasNext()) {
                    Row mediaToDriverRow = rows.next();
                    long driverFileId = Long.parseLong(mediaToDriverRow.get("DRIVER_VENDOR_FILE_ID").toString());
                    // Each selected mapping needs a matching DriverVendorFileStatus row in the
                    // same data object. If one is missing, get on null throws, the catch below
                    // logs it, and none of the changes are persisted.
                    Row driverVendorStatusRow = mediaDriverVendorDO.getRow("DriverVendorFileStatus", new Criteria(Column.getColumn("DriverVendorFileStatus", "DRIVER_VENDOR_FILE_ID"), driverFileId, 0));
                    int driverVendorStatus = Integer.parseInt(driverVendorStatusRow.get("STATUS").toString());
                    // Only file statuses 7 and 8 count as added. Every other status marks the
                    // mapping as failed.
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
                // All changed mapping rows are written in one update after the loop. An exception
                // inside the loop therefore saves none of them.
                SyMUtil.getPersistence().update(mediaDriverVendorDO);
            }
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in updateDriverVendorFileStatusToMedia", e);
        }
    }

    /**
     * Returns office ids as strings: every branch office the media is published to, plus
     * LOCAL_OFFICE last if the PXE row is hosted.
     */
    public ArrayList<String> getRemoteOfficeIdsToPublish(Long mediaId) throws Exception {
        ArrayList<String> roIDs = new ArrayList<>();
        // All branch office media rows are fetched with null, then filtered to this media in
        // memory.
        DataObject roPeMediaDO = MediaUtil.getInstance().getRoPeMediaDO(null);
        if (!roPeMediaDO.isEmpty()) {
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, 0);
            Iterator<Row> rows = roPeMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
            while (rows.hasNext()) {
                Row row = rows.next();
                Long remoteOfficeId = (Long) row.get("BRANCH_OFFICE_ID");
                roIDs.add(remoteOfficeId.toString());
            }
        }
        SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
        pxePEMediaQuery.addJoin(new Join("PXEPEMedia", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, 2));
        pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), mediaId, 0));
        pxePEMediaQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject pxeHostedDetails = SyMUtil.getPersistence().get(pxePEMediaQuery);
        // Only the first PXEPEMedia row is read. The delete-then-add in addPXEMediaToPublish keeps
        // at most one row per media.
        if (!pxeHostedDetails.isEmpty()) {
            Row pxeMediaRow = pxeHostedDetails.getFirstRow("PXEPEMedia");
            Boolean isLocalOfficeHosted = Boolean.parseBoolean(pxeMediaRow.get("IS_HOSTED").toString());
            if (isLocalOfficeHosted) {
                roIDs.add(OSDConstants.LOCAL_OFFICE.toString());
            }
        }
        return roIDs;
    }

    private void addPXEMediaToPublish(Long addedMediaId, List remoteOfficeList) throws Exception {
        //removing the existing hosted details of the media
        Criteria PXEMediaCriteria = new Criteria(Column.getColumn("PXEPEMedia", "PE_MEDIA_ID"), addedMediaId, 0);
        // Existing PXE rows for the media are deleted first, so republishing replaces the hosted
        // row instead of adding a second one.
        SyMUtil.getPersistence().delete(PXEMediaCriteria);
        //adding PE media to PXE Hosted media
        DataObject pxeMediaDO = SyMUtil.getPersistence().constructDataObject();
        Row pxeMediaRow = new Row("PXEPEMedia");
        pxeMediaRow.set("PE_MEDIA_ID", addedMediaId);
        pxeMediaRow.set("PXE_SERVER_NAME", OSDUtil.getInstance().getServerDetailsHash().get("SERVER_MAC_NAME").toString());
        // Only a local office entry sets IS_HOSTED and clears the default flag on all other PXE
        // media. Otherwise the row is added without IS_HOSTED set.
        if (remoteOfficeList.contains(OSDConstants.LOCAL_OFFICE.toString())) {
            MediaUtil.getInstance().unMarkAllPXEMediaDefault(null);
            pxeMediaRow.set("IS_HOSTED", true);
            OSDPEMediaUtil.getInstance().updatePublishEvent(MediaUtil.getInstance().getMediaDO(addedMediaId.longValue()).getFirstValue("PEMediaDetails", "PE_MEDIA_NAME") + "@@@" + "Local Office", ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), true);
        }
        pxeMediaDO.addRow(pxeMediaRow);
        SyMUtil.getPersistence().add(pxeMediaDO);

        // Every entry must parse as a long, the local office entry included, which is then
        // skipped. A failure for one office throws after earlier offices have already been
        // updated.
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

    private Long addMediaToCreate(String mediaName, int mediaArchitecture, List driverIdList, String toolPath,
            int mediaType, User user, String winPeVersion, Long customerID, Long remoteOfficeId, boolean excludeDisallowedDrivers) {
        // Stays -1 only if the failure happens before the media row is added. A later
        // non-DataAccess failure, such as one while adding drivers, still returns the new id.
        long mediaId = -1;
        try {
            Row peMediaRow = new Row("PEMediaDetails");
            DataObject peMediaDO = SyMUtil.getPersistence().constructDataObject();

            String remarks = I18N.getMsg("osd.media.common.YET_TO_CREATE_MEDIA");
            String peMediaTemporaryDirectory = getPEMediaTemporaryDirectory(customerID, mediaName);
            peMediaRow.set("PE_MEDIA_NAME", mediaName);
            peMediaRow.set("PE_TOOL_PATH", toolPath);
            peMediaRow.set("PE_TOOL_VERSION", winPeVersion);
            peMediaRow.set("PE_MEDIA_ARCHITECTURE", mediaArchitecture);
            peMediaRow.set("TEMP_PATH", peMediaTemporaryDirectory);
            peMediaRow.set("CREATED_TIME", System.currentTimeMillis());
            peMediaRow.set("PE_MEDIA_TYPE", mediaType);
            // New media start at status -4 with a "yet to create" remark. initiateMediaCreation
            // later moves them to 1 or 3.
            peMediaRow.set("MEDIA_STATUS", -4);
            peMediaRow.set("CUSTOMER_ID", customerID);
            peMediaRow.set("CREATED_BY", user.getDisplayName());
            peMediaRow.set("REMARKS", remarks);
            peMediaRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
            peMediaRow.set("UPDATED_TIME", System.currentTimeMillis());
            peMediaDO.addRow(peMediaRow);
            // The id is taken from the data object returned by add, which carries the generated
            // PE_MEDIA_ID.
            mediaId = Long.parseLong(SyMUtil.getPersistence().add(peMediaDO).getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
            addDriverToMedia(mediaId, driverIdList, excludeDisallowedDrivers);
            addLocaleToMedia(mediaId);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception While adding media ", e);
            // Database failures become a WebApplicationException. Any other exception is only
            // logged, and the id is returned.
            throw new WebApplicationException();
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception While adding media ", e);
        }
        return mediaId;
    }

    /**
     * Reconciles the requested driver list with the rows already in SelectedPEDrivers. Existing
     * rows are only re-statused, and only drivers with no row at all are inserted.
     */
    private void addDriverToMedia(long mediaId, List driverIdList, boolean excludeDisallowedDrivers) throws Exception {
        ArrayList<Long> disallowedMediaDriversId = new ArrayList(driverService.getDisallowedDriversLists().keySet());
        ArrayList<Long> existingDrivers = new ArrayList(getMediaSelectedDrivers(mediaId, null).keySet());
        Criteria driverExistingStatusCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "STATUS"), 2, 0);
        // Not existing Drivers i.e status = 2
        ArrayList<Long> nonExistingDrivers = new ArrayList(getMediaSelectedDrivers(mediaId, driverExistingStatusCriteria).keySet());
        if (!existingDrivers.isEmpty()) {
            ArrayList<Long> deletedDriverList = new ArrayList();
            ArrayList<Long> convertYetToAddDrivers = new ArrayList();
            ArrayList<Long> newDriverList = new ArrayList();
            for (Long driverId : existingDrivers) {
                // Membership is tested with String.valueOf, so driverIdList must hold strings. The
                // loops below parse the same entries as longs.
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
                if (!existingDrivers.contains(driverId)) {
                    if (excludeDisallowedDrivers) {
                        if (disallowedMediaDriversId.isEmpty() || !disallowedMediaDriversId.contains(driverId)) {
                            newDriverList.add(driverId);
                        }
                    } else {
                        newDriverList.add(driverId);
                    }
                } else {
                    // A driver already marked status 2 and requested again is set back to -1
                    // instead of getting a second row.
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
            // From here on, only drivers without any existing row remain in the list for
            // insertion.
            driverIdList = newDriverList;
        } else {
            // For a media with no driver rows yet, the request is only filtered for disallowed
            // drivers.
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

        DataObject mediaINFMappingDO = SyMUtil.getPersistence().constructDataObject();
        // Each inserted row starts at STATUS -1 with the "yet to add" remark, the same state used
        // for restored drivers.
        for (int index = 0; index < driverIdList.size(); index++) {
            Row mediaINFMappingRow = new Row("SelectedPEDrivers");
            mediaINFMappingRow.set("PE_MEDIA_ID", mediaId);
            mediaINFMappingRow.set("PE_MEDIA_DRIVER_ID", driverIdList.get(index));
            mediaINFMappingRow.set("STATUS", -1);
            mediaINFMappingRow.set("REMARKS", I18N.getMsg("osd.media.driver.YET_TO_ADD"));
            mediaINFMappingDO.addRow(mediaINFMappingRow);
        }
        // With an empty list this adds an empty data object.
        SyMUtil.getPersistence().add(mediaINFMappingDO);
    }

}
