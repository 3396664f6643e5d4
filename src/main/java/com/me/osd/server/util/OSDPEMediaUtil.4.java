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
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.MediaService;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.winaccess.OSDWinAccessProvider;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONObject;

public class OSDPEMediaUtil {

    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    SDTaskService sdTaskService = new SDTaskService();
    MediaService mediaService = new MediaService();

    /**
     * Modifies the given PE media for a remote office and, for ISO media,
     * recreates the ISO file from the modified media folder.
     *
     * @param peMediaId
     * @param remoteOfficeId
     * @param peMediaType
     * @return true if the modification succeeded, false otherwise
     * @throws Exception
     */
    public boolean modifyPeMediaForRemoteOffice(Long peMediaId, Long remoteOfficeId, int peMediaType) throws Exception {

        String peMediaName = null;
        String peMediaTempStoragePath = null;
        String modifiedMediaPath = null;
        String remoteOfficeName = null;

        try {
            // The status parameter is set to 2 while modification runs, 3 while the ISO is built,
            // and reset to 0 on every return path, including both catch blocks.
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(2));

            remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeId);
            Criteria peMediaDetails = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), peMediaId, 0);
            DataObject mediaCreationDO = getMediaCreationDO(peMediaDetails);
            Row peMediaDetailsRow = mediaCreationDO.getRow("PEMediaDetails");
            peMediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
            peMediaTempStoragePath = getTemporaryPEMediaPath(peMediaDetailsRow);
            mediaLogger.log(Level.INFO, "Modifying {0} for remote office - {1}", new Object[]{peMediaName, remoteOfficeName});
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // The remote-office copy lives beside the local media as "<path>_modifying_<id>", so
            // different media never share a working folder. deleteMediaFile relies on this naming
            // pattern.
            modifiedMediaPath = peMediaTempStoragePath + "_modifying_" + peMediaId;
            // The copy is made only when the local media folder exists and passes checkMediaDir.
            // Otherwise the native modify call receives a path that may not exist, and its STATUS
            // decides the outcome.
            if (fileAccessAPI.isFileExists(peMediaTempStoragePath) && (OSDUtil.getInstance().checkMediaDir(peMediaTempStoragePath))) {
                //Copy the local office media to temporary folder for modification for remote offices.
                fileAccessAPI.copyDirectory(peMediaTempStoragePath, modifiedMediaPath);
            }
            JSONObject mediaModificationRequest = getInstance().constructMediaModificationRequest(peMediaDetailsRow, false, remoteOfficeId, 1);
            String serverInstalledTime = SyMUtil.getDCServerInfo().get("SERVER_HASH_ID").toString();
            String mediaModifyNativeResponseString = OSDWinAccessProvider.getInstance().modifyPEMedia(modifiedMediaPath, mediaModificationRequest.toString(), null, null, null, null, 1, serverInstalledTime);
            // The status is reset before the response is parsed, so a malformed response that ends
            // up in the catch block still leaves it at 0.
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            JSONObject mediaModifyMessageJSON = (JSONObject) JSONCreator.getInstance().getJson(mediaModifyNativeResponseString);
            JSONObject jsonResponse = mediaModifyMessageJSON.getJSONObject("OSDROResponse");
            int mediaModificationJSONStatus = Integer.parseInt(jsonResponse.get("STATUS").toString());
            // An ISO is rebuilt only for media type 3 and only after a successful modification.
            if (mediaModificationJSONStatus == 1 && (peMediaType == 3)) {
                String copyToDirectoryPath = modifiedMediaPath + ".iso";
                String localOfficeIsoFile = peMediaTempStoragePath + ".iso";
                if (fileAccessAPI.isFileExists(peMediaTempStoragePath) && (OSDUtil.getInstance().checkMediaDir(peMediaTempStoragePath))) {
                    // For the local office, the ".iso" beside the original media is deleted. For
                    // any other office, only the "_modifying_" ISO is deleted. In both cases the
                    // ISO is then written to copyToDirectoryPath, the modifying path plus ".iso".
                    if (remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                        mediaLogger.log(Level.INFO, "deleting existing local office ISO file {0}", new Object[]{localOfficeIsoFile});
                        fileAccessAPI.deleteFile(peMediaTempStoragePath + ".iso");
                    } else {
                        mediaLogger.log(Level.INFO, "deleting existing remote office ISO file {0}", new Object[]{copyToDirectoryPath});
                        fileAccessAPI.deleteFile(copyToDirectoryPath);
                    }
                }
                String peMediaToolPath = peMediaDetailsRow.get("PE_TOOL_PATH").toString();
                int peMediaToolVersion = Integer.parseInt(peMediaDetailsRow.get("PE_TOOL_VERSION").toString());
                int peMediaArchitecture = Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_ARCHITECTURE").toString());
                OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(3));
                //create the ISO file from the modified media folder.
                OSDWinAccessProvider.getInstance().copyPEMedia(modifiedMediaPath, copyToDirectoryPath, peMediaType, false, peMediaToolPath, peMediaToolVersion, peMediaArchitecture);
                // The working folder is removed only after copyPEMedia returns. If that call
                // throws, the folder stays in place until the SyMException branch cleans it up.
                // The generic Exception branch leaves it behind.
                if (fileAccessAPI.isFileExists(modifiedMediaPath) && (OSDUtil.getInstance().checkMediaDir(modifiedMediaPath))) {
                    mediaLogger.log(Level.INFO, "since ISO file is created successfully deleting temporary ISO media folder {0}", new Object[]{modifiedMediaPath});
                    fileAccessAPI.deleteDirectory(modifiedMediaPath);
                }
            }
            if (mediaModificationJSONStatus == 1) {
                mediaLogger.log(Level.INFO, "Modified {0} for remote office - {1}", new Object[]{peMediaName, remoteOfficeName});
                return true;
            } else if (mediaModificationJSONStatus == 0) {
                mediaLogger.log(Level.INFO, "{0} modification failed for remote office - {1}", new Object[]{peMediaName, remoteOfficeName});
                return false;
            }
            // Any STATUS other than 0 or 1 is treated as a failure without a log entry.
            return false;

        } catch (SyMException sym) {
            mediaLogger.log(Level.WARNING, "Exception modify media for remote office {0}", new Object[]{getSyMExceptionMessage(sym.getErrorCode())});
            updatePeMediaStatus(peMediaId, 6, getSyMExceptionMessage(sym.getErrorCode()));
            // The event text joins the media name and the localized remote-office label with the
            // "@@@" separator.
            updateModifyEvent(peMediaName + "@@@" + " " + I18N.getMsg("dc.rep.userreport.for", new Object[0]) + " " + I18N.getMsg("osd.common.REMOTE_OFFICE", new Object[0]) + " - " + remoteOfficeName, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), false, false);
            //since modification failed, remove media from temporary location
            if ((ApiFactoryProvider.getFileAccessAPI().isFileExists(modifiedMediaPath)) && (OSDUtil.getInstance().checkMediaDir(modifiedMediaPath))) {
                mediaLogger.log(Level.INFO, "since media modified for remote office is failed deleting temporary media folder {0}", new Object[]{modifiedMediaPath});
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(modifiedMediaPath);
            }
            OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(mediaService.getMediaType(peMediaType), null, -1, 0, sym.getErrorCode());
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            return false;

        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in modify media :{0}", new Object[]{ex});
            OSDMETrackUtil.getInstance().invokeMediaModificationFailedMETrackListener(mediaService.getMediaType(peMediaType), null, -1, 0, 80104);
            // Non-SyM failures are recorded under error code 80104 for tracking, with the message
            // taken from code 0.
            updatePeMediaStatus(peMediaId, 6, getSyMExceptionMessage(0));
            OSDUtil.getInstance().updateOSDParameter("MEDIA_CURRENT_STATUS", Integer.toString(0));
            return false;

        }
    }

    /*
     * Get the published PXEPE Media ID
     */
    public Long getPublishedPxeMediaId() throws Exception {

        try {
            Criteria hostedPXE = new Criteria(Column.getColumn("PXEPEMedia", "IS_HOSTED"), Boolean.valueOf(true), 0);
            DataObject pxeMediaDO = SyMUtil.getPersistence().get("PXEPEMedia", hostedPXE);
            if (!pxeMediaDO.isEmpty()) {
                return (Long) pxeMediaDO.getFirstValue("PXEPEMedia", "PE_MEDIA_ID");
            }
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting publish pxe media details:{0}", new Object[]{ex});
            throw ex;
        }
        return -1L;
    }

    /**
     * Missing settings and read errors both yield 0, so callers cannot tell them apart from a
     * stored 0.
     */
    private int getStaticIPStatus() {
        try {
            DataObject agentUISettingsDO = SyMUtil.getPersistence().get("AgentUISettings", (Criteria) null);
            if (agentUISettingsDO.isEmpty()) {
                return 0;
            }
            return Integer.parseInt(agentUISettingsDO.getFirstValue("AgentUISettings", "STATIC_IP_STATUS").toString());
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting static IP Status...:{0}", new Object[]{ex});
        }
        return 0;
    }

    /**
     * A media with no branch-office row belongs to the local office. Null is returned only when
     * the query fails.
     */
    public Long getRoIdForDownload(long mediaId) {
        try {
            Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, 0);
            DataObject roDownloadDo = SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel", peMediaCriteria);
            if (!roDownloadDo.isEmpty()) {
                return Long.parseLong(roDownloadDo.getFirstValue("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
            }
            return OSDConstants.LOCAL_OFFICE;
        } catch (DataAccessException ex) {
            mediaLogger.log(Level.WARNING, "Exception in getting remote Office Id for media download:{0}", new Object[]{ex});
        }
        return null;
    }

    public List getCreatedPXEMediaIDList() {
        Criteria criteria = MediaUtil.getInstance().getMediaTypeCriteria("pxe");
        return getCreatedMediaIDList(criteria);
    }

    /**
     * The created-media filter is added only to a non-null criteria. A null criteria queries every
     * PEMediaDetails row without that filter. On error the returned list is empty.
     */
    public List getCreatedMediaIDList(Criteria criteria) {
        List mediaList = new ArrayList();
        try {
            if (criteria != null) {
                criteria = criteria.and(MediaUtil.getInstance().getMediaCreatedCriteria());
            }
            DataObject mediaDO = SyMUtil.getPersistence().get("PEMediaDetails", criteria);
            mediaList = DBUtil.getColumnValuesAsList(mediaDO.getRows("PEMediaDetails"), "PE_MEDIA_ID");
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting PEMedia ID List...:{0}", new Object[]{e});
        }
        return mediaList;
    }

    /**
     * Both filters match by equality, so this returns only the rows for this exact tool and
     * timestamp. Failures are logged and rethrown.
     */
    public DataObject getSDImageDownloadDetailsDO(Long toolID, Long timestamp) throws DataAccessException {
        try {
            SelectQuery imageDownloadDetailsQuery = new SelectQueryImpl(Table.getTable("SDImageDownloadDetails"));
            Criteria criteria = new Criteria(Column.getColumn("SDImageDownloadDetails", "SD_TOOL_ID"), toolID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SDImageDownloadDetails", "TIMESTAMP"), timestamp, 0));
            imageDownloadDetailsQuery.setCriteria(criteria);
            imageDownloadDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(imageDownloadDetailsQuery);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception caught while get SD Image Download Details DO...:{0}", new Object[]{e});
            throw e;
        }
    }

    public DataObject getSDMediaDownloadDetailsDO(Long toolID, Long timestamp) throws DataAccessException {
        try {
            SelectQuery mediaDownloadDetailsQuery = new SelectQueryImpl(Table.getTable("SDMediaDownloadDetails"));
            Criteria criteria = new Criteria(Column.getColumn("SDMediaDownloadDetails", "SD_TOOL_ID"), toolID, 0);
            criteria = criteria.and(new Criteria(Column.getColumn("SDMediaDownloadDetails", "TIMESTAMP"), timestamp, 0));
            mediaDownloadDetailsQuery.setCriteria(criteria);
            mediaDownloadDetailsQuery.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(mediaDownloadDetailsQuery);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception caught while get SD Media Download Details DO...:{0}", new Object[]{e});
            throw e;
        }
    }

    /**
     * The result always holds the key "sdTaskCount", which is 0 when there are no tasks or the
     * query fails, so callers cannot distinguish the two.
     */
    public Hashtable getMediaAssociatedSDTaskCount(Long mediaID) {
        int sdTaskCount = 0;

        Hashtable sdTaskCountHash = new Hashtable();
        try {
            Criteria mediaCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaID, 0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(mediaCriteria);
            DataObject sdTaskDetails = SyMUtil.getPersistence().get(selectQuery);
            // Rows are counted by walking the iterator, because only the number of tasks
            // referencing this media is needed.
            if (sdTaskDetails != null && !sdTaskDetails.isEmpty()) {
                Iterator sdTaskDetailsRow = sdTaskDetails.getRows("SDTaskDetails");
                while (sdTaskDetailsRow.hasNext()) {
                    sdTaskCount++;
                    sdTaskDetailsRow.next();
                }
            }
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception in getMediaAssociatedSDTaskCount() :{0}", new Object[]{e});
        }
        sdTaskCountHash.put("sdTaskCount", sdTaskCount);
        return sdTaskCountHash;
    }

    /**
     * Decides whether a file in a media folder should be deleted. Returns false, meaning keep it,
     * when the name is exactly a known media name or that name plus ".iso". Returns true when no
     * media name occurs in the file name at all, so unrelated files count as deletable.
     */
    public boolean deleteMediaFile(List mediaNameList, String fileName) {
        // Matching is by substring, so one file can match several media names, for example "Win"
        // and "Win10" both match "Win10.iso".
        List selectedMediaName = (List) mediaNameList.stream().filter(mediaName -> fileName.contains(mediaName.toString())).collect(Collectors.toList());
        if (selectedMediaName.isEmpty()) {
            return true;
        }
        List matchedMediaName = (List) selectedMediaName.stream().filter(mediaName -> fileName.equalsIgnoreCase(mediaName.toString())
                || fileName.equalsIgnoreCase(new StringBuilder().append(mediaName).append(".iso").toString())).collect(Collectors.toList());
        // Only a single exact match keeps the file. If two listed names match exactly, which is
        // possible because the comparison ignores case, the check falls through to the suffix
        // rules below.
        if (matchedMediaName.size() == 1) {
            return false;
        }
        // Names that match only as a substring are handed on only when they look like a temporary,
        // SD or zip artifact. Anything else is reported as deletable.
        if (fileName.contains("_modifying_") || fileName.contains("_SD_") || fileName.contains(".zip")) {
            return getMediaIdAppendedName(selectedMediaName, fileName);
        }
        return true;
    }

    /**
     * Despite its name, this returns a keep/delete decision: false keeps the file and true allows
     * deletion. Candidates are tried in list order and the first one that decides the outcome
     * wins.
     */
    private boolean getMediaIdAppendedName(List selectedMediaName, String fileName) {
        mediaLogger.log(Level.INFO, "Media Names : {0} and filename : {1} ", new Object[]{selectedMediaName.toString(), fileName});
        int mediaStatus;
        for (int k = 0; k < selectedMediaName.size(); k++) {
            Criteria criteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), selectedMediaName.get(k), 0);
            try {
                DataObject mediaDo = MediaUtil.getInstance().getMediaDO(criteria);
                String mediaId = mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_ID").toString();
                mediaStatus = Integer.parseInt(mediaDo.getFirstValue("PEMediaDetails", "MEDIA_STATUS").toString());
                int mediaType = Integer.parseInt(mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_TYPE").toString());
                // Rebuilds the working-folder name that modifyPeMediaForRemoteOffice produces,
                // "<name>_modifying_<id>". For type 3 media it adds ".zip", for example
                // "Win10_modifying_42.zip".
                String tempMediaName = selectedMediaName.get(k) + "_modifying_" + mediaId;
                if (mediaType == 3) {
                    tempMediaName += ".zip";
                }
                if (tempMediaName.equalsIgnoreCase(fileName)) {
                    // A working copy is kept while the media is in status 4 or 12. In any other
                    // status it is treated as leftover and may be deleted.
                    if (mediaStatus == 4 || mediaStatus == 12) {
                        return false;
                    }
                    return true;
                }
                // The first candidate whose temporary name does not match but whose file is an SD
                // or zip file hands the decision to SDTaskService. Later candidates are not
                // examined.
                if (fileName.contains("_SD_") || fileName.contains(".zip")) {
                    return sdTaskService.deleteSDMedia(fileName, selectedMediaName.get(k).toString(), Long.parseLong(mediaId), mediaStatus);
                }
            } catch (DataAccessException e) {
                // A lookup failure for one name, including a name with no row, only skips that
                // candidate. If every candidate fails, the method returns true.
                mediaLogger.log(Level.INFO, "Exception getting mediaId to append for media name:{0}", new Object[]{e});
            }
        }
        return true;
    }
}
