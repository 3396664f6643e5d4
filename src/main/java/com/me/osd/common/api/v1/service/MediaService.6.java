package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.ws.rs.WebApplicationException;
import org.json.JSONObject;

public class MediaService {

    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();
    DriverService driverService = new DriverService();

    /**
     * A mediaId of -1 is answered as no data rather than looked up.
     */
    public Map mediaStatus(long mediaId) {
        Map responseMap = new HashMap();
        try {
            if (mediaId == -1) {
                throw APIException.noDataAvailable();
            }
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, 0));
            if (mediaDo.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"mediaId"});
            }
            responseMap.put("mediaId", mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
            responseMap.put("mediaStatus", mediaDo.getFirstValue("PEMediaDetails", "MEDIA_STATUS").toString());
            responseMap.put("remarks", mediaDo.getFirstValue("PEMediaDetails", "REMARKS").toString());
            Iterator<Row> drivers = SyMUtil.getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaId, 0)).getRows("SelectedPEDrivers");
            ArrayList failedMediaDriversList = new ArrayList();
            while (drivers.hasNext()) {
                Row driver = drivers.next();
                int driverStatus = Integer.parseInt(driver.get("STATUS").toString());
                // Only drivers whose STATUS is 1 are listed in failedDrivers.
                if (driverStatus == 1) {
                    failedMediaDriversList.add(driver.get("PE_MEDIA_DRIVER_ID"));
                }
            }
            responseMap.put("failedDrivers", failedMediaDriversList);
        } catch (DataAccessException e) {
            // On a data access error this returns whatever fields were filled before the failure,
            // possibly an empty map, instead of an error.
            mediaLogger.log(Level.WARNING, "Error in getting media status ", e);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return responseMap;
    }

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
            // An empty timestamp is skipped so Long.parseLong is never given "". Any other value
            // must parse as a long or the request fails.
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
                // With isUpdate, this overwrites addVendorDrivers, vendorDriverIds, driverIds and
                // remoteOfficeIds in the caller's map with the values saved for this media. Any
                // values the caller sent for these keys are replaced.
                populateMediaDetails(mediaId, mediaMap);
            }
            // Checked only after populateMediaDetails, so with isUpdate these keys come from the
            // stored media and the caller need not send them. Without isUpdate, the caller must
            // supply remoteOfficeIds, driverIds and addVendorDrivers.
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
            // These two steps run before the reachability check below. A remote office that turns
            // out unreachable still has its zero touch folder deleted and the media marked for
            // replication.
            OSDPEMediaUtil.getInstance().deleteZeroTouchMediaFolder(mediaDetailsRow);
            OSDPEMediaUtil.getInstance().updateModifiedMediaForReplication(mediaId);
            // Only media belonging to a remote office need the distribution server to be
            // reachable. Local office media skip this check.
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE) && !DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)) {
                throw new APIException("OSDCOMMON0030");
            }
            // Media files are removed by media name before modification starts. This happens only
            // when isRecreate is sent and parses as true.
            if (isRecreate) {
                deleteMediaFiles(mediaDetailsRow.get("PE_MEDIA_NAME").toString());
            }
            // The overload below catches its own exceptions and records the failure on the media.
            // This caller therefore reports initiation as successful even when that overload
            // fails.
            modifyMedia(mediaId.longValue(), mediaDetailsRow, driversList, remoteOfficeIds, vendorDriverFileIdList, isUpdate, remoteOfficeId, excludeDisallowedDrivers);
            responseMap.put("isMediaCreationInitiatedSuccessfully", true);
            responseMap.put("mediaId", mediaId);
            return responseMap;
        } catch (APIException e) {
            // APIExceptions become an error response carrying their code. Any other exception is
            // logged and returns a bare WebApplicationException.
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in modifying Media : ", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Rebuilds the request keys from the stored media so an update reuses the existing drivers,
     * vendor drivers and publish targets. addVendorDrivers is true only when at least one vendor
     * driver is stored.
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
        // The keys of the addedDrivers map become the driver id list. That map must be a HashMap
        // or this cast throws.
        mediaMap.put("driverIds", new ArrayList(mediaDetailsDriverMap.keySet()));
        ArrayList<String> remoteOfficeIds = new ArrayList();
        // Only pxe media have publish targets. For other types remoteOfficeIds stays an empty
        // list.
        if (mediaDetails.get("mediaType").equals("pxe")) {
            DataObject peMediaDO = null;
            try {
                // A null criteria loads all remote office media. The rows are then filtered in
                // memory by this media id.
                peMediaDO = MediaUtil.getInstance().getRoPeMediaDO((Criteria) null);
                if (!peMediaDO.isEmpty()) {
                    Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, 0);
                    Iterator<Row> rows = peMediaDO.getRows("PeMediaToBranchOfficeRel", peMediaCriteria);
                    while (rows.hasNext()) {
                        Row row = rows.next();
                        remoteOfficeIds.add(row.get("BRANCH_OFFICE_ID").toString());
                    }
                }
                // The local office is added as a target only when this media is the one currently
                // published locally.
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
     * Both media records are marked as pending before any work, with -6 when isUpdate is set and
     * -5 otherwise. On any exception the media gets 8 or 6 in the same way, and
     * MEDIA_CURRENT_STATUS is reset to 0. Exceptions are not rethrown.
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
            // An update keeps the current driver and vendor driver mapping. Only a modification
            // remaps them, and it remaps even when the vendor list is empty.
            if (!isUpdate) {
                if (!vendorDriverFileIdList.isEmpty()) {
                    DriverUtil.getInstance().updateFailedVendorDriverStatus(vendorDriverFileIdList);
                }
                DriverUtil.getInstance().mapMediaToVendorDriver(mediaId, vendorDriverFileIdList);
                addDriverToMedia(mediaId, driversList, excludeDisallowedDrivers);
            }
            addLocaleToMedia(mediaId);
            int mediaType = Integer.parseInt(mediaDetailsRow.get("PE_MEDIA_TYPE").toString());
            // Local office media are built here, and pxe media (type 1) are first queued for
            // publishing. Remote office media are instead scheduled and sent to that office's
            // distribution server as a modification request.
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
     * Only pxe media (type 1) can be published. When DS media creation is enabled, the request
     * body is ignored and the media is published to all remote offices.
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
                // remoteOfficeIds is checked before publishToAllRO. When both are missing, only
                // remoteOfficeIds is reported.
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
            // The response always reports status 2 once publishing has been handed off.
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

    public Map getLatestMediaVersionDetails() {
        Map responseMap = new HashMap();
        String newMediaVersion = OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty();
        String existingMediaVersion = OSDUtil.getInstance().getOSDParameter("osdMediaVersion");
        boolean isMediaInUpdateStatus = false;
        // Media are reported as in update status when any row has MEDIA_STATUS -2.
        Criteria peMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(-2), 0);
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
        // When no version has been stored yet, the version is reported as unchanged. Version
        // strings are compared without regard to case.
        if(existingMediaVersion != null){
            mediaVersionChanged = !newMediaVersion.equalsIgnoreCase(existingMediaVersion);
        }
        responseMap.put("isMediaInUpdateStatus", isMediaInUpdateStatus);
        responseMap.put("isMediaVersionChanged", mediaVersionChanged);
        return responseMap;
    }

    /**
     * Passes only when the media has the given type and MEDIA_STATUS 2; otherwise it throws
     * OSDMEDIA0010. A data access error returns false instead of throwing.
     */
    public Boolean validateExistingMedia(Long mediaID, String mediaType) throws APIException {
        try {
            Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
            criteria = criteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaID, 0));
            criteria = criteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), Integer.valueOf(2), 0));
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

    public Map getPublishedPxeMediaDetails(Long remoteOfficeId) {
        Map pxeMediaDetailsMap = new HashMap();
        try {
            DataObject pxeHostedDetails = OSDPEMediaUtil.getInstance().getHostedPXEMedia(remoteOfficeId);
            if (pxeHostedDetails == null || pxeHostedDetails.isEmpty()) {
                throw new APIException("OSDMEDIA0010");
            }
            // The mediaId is returned here as an int, while other methods in this class return it
            // as a string or a long.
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
     * Maps the stored PE_MEDIA_TYPE to its API name. Unknown values give null.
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
     * Unknown architecture values give null.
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
     * MEDIA_CURRENT_STATUS is set to 3 during the copy and always reset to 0 in finally. The
     * response holds 11 when copyPEMedia returns false and 10 when it succeeds.
     */
    public Map copyPeMedia(int peMediaType, Row peMediaDetailsRow, boolean formatDisk, String copyToDirectoryPath) throws WebApplicationException {
        Map responseMap = new HashMap();
        try {
            // Only iso media get the ".iso" suffix on the target path. usb media use the path as
            // given.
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
            // SyMException failures are returned in the map with their code and are not thrown.
            // Tracking is sent for iso or usb media only.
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
                // For other exceptions, fixed error codes are tracked per media type before the
                // exception is rethrown.
                OSDMETrackUtil.getInstance().invokeISOFileCreationFailureMETrackListener(0, 80107);
            } else if (getMediaType(peMediaType).equalsIgnoreCase("usb")) {
                OSDMETrackUtil.getInstance().invokeCopyToUsbFileCreationFailureMETrackListener(0, 80106);
            }
            throw new WebApplicationException();
        } finally {
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
        }
    }
}
