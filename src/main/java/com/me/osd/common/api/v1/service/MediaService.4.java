package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDTaskProcessUtil;
import com.me.osd.server.util.OSDUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import javax.ws.rs.WebApplicationException;
import org.json.JSONObject;

public class MediaService {

    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();

    DriverService driverService = new DriverService();

    OSDCommonService commonService = new OSDCommonService();

    public List getMediaReplicationDetails(Long mediaId, Long remoteOfficeId) {
 try {
   // Operator 0 is an equality match; a record must match both the media and the branch office.
   Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, 0).and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));

   return getMediaReplicationDetails(criteria);
  } catch (APIException e) {
   throw new WebApplicationException(APIResponse.errorResponse(e));
  }
 }

    public Map retryReplication(Long taskId) {
 Map responseMap = new HashMap();
 try {
  Long remoteOfficeId = OSDDeploymentUtil.getInstance().getTaskMappedRemoteOfficeID(taskId);
  Long taskStatusId = OSDTaskConfigUtil.getInstance().getLatestTaskStatusID(taskId);
  // The task remark is set to the media-generation message before replication is restarted, so the
  // task shows progress as soon as the retry begins.
  OSDTaskProcessUtil.getInstance().updateTaskRemarks(taskStatusId, 7, I18N.getMsg("osd.media.common.GENERATING_MEDIA_FOR_ZERO_TOUCH", new Object[0]));
  OSDPEMediaUtil.getInstance().initiateMediaReplication(taskId, remoteOfficeId);

 } catch (Exception e) {
  throw new WebApplicationException();
 }
  responseMap.put("isRetryReplicated", true);
 return responseMap;

 }

    public Map getMediaReplicationInProgressDetails(Long mediaId) {
 Map responseMap = new HashMap();
 try {
  responseMap.put("replicationInProgressDetails", false);
  DataObject mediaDo = MediaUtil.getInstance().getMediaDO(mediaId.longValue());
  // An unknown media id gives OSDMEDIA0010, but the catch below turns it into a generic server
  // error.
  if (mediaDo.isEmpty()) {
   throw new APIException("OSDMEDIA0010");
  }
  DataObject mediaReplicationDO = MediaUtil.getInstance().getMediaReplicationInProgress(mediaId);
  // The isEmpty call runs before the null test, so the null test cannot prevent an exception on a
  // null result.
  if (!mediaReplicationDO.isEmpty() && mediaReplicationDO != null) {
   responseMap.put("replicationInProgressDetails", true);
  }
 } catch (Exception e) {
  throw new WebApplicationException();
 }
 return responseMap;
 }

    public Map stopZeroTouchMediaReplication(Long mediaId) {
 Map responseMap = new HashMap();
 try {
  responseMap.put("isMediaReplicationStopped", true);
  DataObject mediaReplicationDO = MediaUtil.getInstance().getMediaReplicationInProgress(mediaId);
  // The media's latest modification record is updated with status 3 before the in-progress rows
  // are processed.
  OSDPEMediaUtil.getInstance().updateLatestMediaModifiedDetails(mediaId, -1L, -1L, false, 3);
  if (!mediaReplicationDO.isEmpty()) {
   Long roID = -1L;
   Long replicationID = -1L;
   // Each in-progress row triggers a stop message for its branch office, with status 2, built from
   // that row's replication id.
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
     * Returns replication progress for rows matching the criteria as a list of at most one map
     * with sizes, speed, percentage, status and remarks.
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

  // Only the first matching row is reported, so the list holds at most one map; an empty list
  // means no replication record matched. A null column value makes toString throw and the call
  // fails with GENERIC0005.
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
  // Only 1 (PXE), 2 (USB) and 3 (ISO) are accepted; any other type is reported as an invalid-input
  // error to the client.
  default:
   try {
    throw new APIException("IAM0005");
   } catch (APIException e) {
    throw new WebApplicationException(APIResponse.errorResponse(e));
   }
 }
 // With no stored suffix the first default name ends in 0 and the stored counter becomes 1.
 if (mediaSuffixValue == null) {
  mediaSuffixValue = "0";
  }
 // The counter is advanced before the name is returned, so each call hands out a new suffix even
 // if the caller never saves a media with it; e.g. a stored value of 4 returns "USBMedia4" and
 // stores 5. A stored value that is not an integer makes parseInt throw here.
 OSDUtil.getInstance().updateOSDParameter(mediaSuffix, Integer.toString(Integer.parseInt(mediaSuffixValue) + 1));
  responseMap.put("defaultMediaName", mediaName + mediaSuffixValue);
 return responseMap;
 }

    public Map createMedia(Map mediaMap, User user, Long customerID, boolean excludeDisallowedDrivers) {
 Map responseMap = new HashMap();
 responseMap.put("isMediaCreationInitiatedSuccessfully", false);
 mediaLogger.log(Level.INFO, "[MediaService] createMedia Started..." + mediaMap);
 try {
  if (mediaMap == null || mediaMap.isEmpty()) {
   throw APIException.noDataAvailable();
  } else {
   // A driver cache timestamp sent by the client is dropped at the start of the request; an empty
   // string is ignored, a non-numeric value fails the request.
   if(mediaMap.containsKey("driverCacheTimestamp") && !mediaMap.get("driverCacheTimestamp").toString().equalsIgnoreCase("")) {
     driverService.removeDriverTimestamp(Long.parseLong(mediaMap.get("driverCacheTimestamp").toString()));
   }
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
    // Vendor drivers and chosen driver ids are alternatives: with addVendorDrivers a non-empty,
    // validated vendorDriverIds list is required; otherwise driverIds must be non-empty.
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

    // driverIds must be present as a key even when vendor drivers are used; its value may then be
    // empty or null.
    missingParam = !mediaMap.containsKey("mediaType") ? "mediaType" : !mediaMap.containsKey("mediaName") ? "mediaName" : !mediaMap.containsKey("peMediaArchitecture") ? "peMediaArchitecture" : !mediaMap.containsKey("peToolPath") ? "peToolPath" :
                    !mediaMap.containsKey("driverIds") ? "driverIds" : !mediaMap.containsKey("winPeVersion") ? "winPeVersion" : null;

    if (missingParam != null) {
     @SuppressWarnings("static-access")
     APIException exp = new APIException("GENERIC0003", null, new String[]{missingParam});
     throw exp;
    } else {
     int mediaType = Integer.parseInt(mediaMap.get("mediaType").toString());
     Long remoteOfficeId = mediaMap.containsKey("remoteOfficeId") ? Long.parseLong(mediaMap.get("remoteOfficeId").toString()) : OSDConstants.LOCAL_OFFICE.longValue();
     Boolean isROMediaCreation = !remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE);

     // For a remote office the office must exist, distribution-server media creation must be
     // enabled and the server must be reachable; each check fails the request with its own error
     // code before anything is stored.
     if (isROMediaCreation) {
      osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
      if(!OSDUtil.getInstance().isDSMediaCreationEnabled()){
       throw new APIException("OSDMEDIA0017");
      }
      if(!DCOSDUtil.getInstance().isDCDSReachable(remoteOfficeId)){
       throw new APIException("OSDCOMMON0030");
      }
     }
     // Local PXE media needs both publish fields, since its PXE image is published to the listed
     // remote offices after creation.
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
      // Name uniqueness is skipped on recreate because the media being replaced still holds the
      // name until it is deleted further down.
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
      // The architecture and WinPE version must each be one of the listed allowed values,
      // otherwise the request fails naming the offending field.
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

      // The name becomes part of file paths, so names the upload check flags are rejected before
      // any file is touched.
      if (FileUploadUtil.hasVulnerabilityInFileName(mediaName)) {
       throw new APIException("GENERIC0005");
      }
       else {
        // On recreate the existing files and branch-office mappings for the same name are cleared
        // first; any failure here aborts the whole request before a new media row is added.
        if(isRecreate){
         mediaLogger.log(Level.INFO,"[MediaService] inside recreate");
        try {
         deleteMediaFiles(mediaName);
         // The lookup is by name with the case-sensitivity flag set to false, so the old media is
         // found even if only the letter case of the name differs.
         DataObject peMediaDetailsDO = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), mediaName, 0, false));
         if(!peMediaDetailsDO.isEmpty()) {
          oldMediaID  = Long.valueOf(peMediaDetailsDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString());
          removeROMapping(oldMediaID);
         }
        } catch (Exception ex) {
         mediaLogger.log(Level.INFO,"Exception in deleting existing details : "+ex);
         throw new WebApplicationException();
        }
        }
       Long addedMediaId = addMediaToCreate(mediaName, mediaArchitecture, driverIdList, toolPath, mediaType,user, winPeVersion,customerID, remoteOfficeId, excludeDisallowedDrivers);
       responseMap.put("mediaId", addedMediaId);
       if (addVendorDriver) {
        DriverUtil.getInstance().updateFailedVendorDriverStatus(vendorDriverFileIdList);
        DriverUtil.getInstance().mapMediaToVendorDriver(addedMediaId, vendorDriverFileIdList);
       }
       if (isAutoADKDownload) {
        mapMediaToPeToolInstallation(winPeDownloadMap, addedMediaId,remoteOfficeId);
       }
       if(addedMediaId != -1 && mediaType == 1){
        addPXEMediaToPublish(addedMediaId, remoteOfficeList);
       }
       // Recreate order matters: the new media row must exist before old mappings are repointed to
       // addedMediaId, and the old PEMediaDetails row is deleted only after that update, so tasks,
       // downloads and replication rows never reference a missing media.
       if (isRecreate) {
        Criteria oldMediaCriteria = new Criteria(new Column("PEMediaDetails", "PE_MEDIA_ID"), oldMediaID, 0);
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
        // Repointed replication rows are marked as not latest, since they describe copies of the
        // old media's files, not the new build.
        if(mediaMappingDO.containsTable("MediaReplicationDetails")) {
         mediaMappingDO.set("MediaReplicationDetails","PE_MEDIA_ID",addedMediaId);
         mediaMappingDO.set("MediaReplicationDetails","IS_LATEST_MEDIA",false);
        }
        SyMUtil.getPersistence().update(mediaMappingDO);
        deletePEMedia(oldMediaID);
       }

       DataObject mediaDo = MediaUtil.getInstance().getMediaDO(addedMediaId.longValue());
       Row mediaRow = mediaDo.getRow("PEMediaDetails");

       // Remote-office media is built on that office's distribution server: a timeout watcher is
       // scheduled for the new id, the creation request is sent, and the global media status is
       // set to 1.
       if(isROMediaCreation) {
        List<Long>peMediaIDs = new ArrayList<>();
        peMediaIDs.add(addedMediaId);
        OSDUtil.getInstance().invokeEventTimeoutScheduler(peMediaIDs, 5);
        JSONObject mediaCreationRequest = OSDPEMediaUtil.getInstance().constructMediaCreationRequest(mediaRow, 1);
        DCOSDUtil.getInstance().sendDataToDCDS(remoteOfficeId, mediaCreationRequest.toString());
        OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(1));
        Boolean publishToAllRO = mediaMap.containsKey("publishToAllRO") && Boolean.parseBoolean(mediaMap.get("publishToAllRO").toString());
        // Publishing a PXE media to a remote office replaces whatever PXE media that office had,
        // so at most one relation row per office is kept.
        if (mediaType == 1 && publishToAllRO) {
         DataObject roPeMediaDO = MediaUtil.getInstance().getRoPeMediaDO(remoteOfficeId);
         if (!roPeMediaDO.isEmpty()) {
          roPeMediaDO.deleteRows("PeMediaToBranchOfficeRel", new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, 0));
         }
         Row peMediaToBRanchOfficeRel = new Row("PeMediaToBranchOfficeRel");
         peMediaToBRanchOfficeRel.set("PE_MEDIA_ID", addedMediaId);
         peMediaToBRanchOfficeRel.set("BRANCH_OFFICE_ID", remoteOfficeId);
         roPeMediaDO.addRow(peMediaToBRanchOfficeRel);
         SyMUtil.getPersistence().add(roPeMediaDO);
        }
       }
       // Creation is deferred when the ADK is missing or another media build is already running;
       // the media stays queued and the call still reports success. Without auto-download it is
       // marked -4 so the user knows the PE tools must be fetched by hand.
       if (!isADKInstalled || isMediaCreationInProgress() != 0) {
        responseMap.put("isMediaCreationInitiatedSuccessfully", true);
        if (!isADKInstalled && !isAutoADKDownload) {
         MediaUtil.getInstance().updatePeMediaStatus(addedMediaId, -4, I18N.getMsg("osd.media.common.MANUAL_DOWNLOAD_MSG", new Object[0]));
        }
         mediaLogger.log(Level.INFO, "[MediaService] createMedia End returning since ...");
        return responseMap;
       }
       // Local builds start only when nothing else is building and no vendor driver download is
       // running; remote-office builds are sent to the distribution server above and never start
       // here.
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

}
