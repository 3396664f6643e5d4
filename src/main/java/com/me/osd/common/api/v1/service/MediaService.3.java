package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.api.v1.service.SDTaskService;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

public class MediaService {
    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();

    /**
     * Fetches the PE tool installation rows linked to the media through PE_TOOL_ID. Join type 1
     * with all columns selected.
     */
    public DataObject getPeToolInstallationDetailsDo(long mediaId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("MediaToPeToolInstallationDetails", "PE_MEDIA_ID"), mediaId, 0);
        SelectQuery peToolSelectQuery = (SelectQuery) (new SelectQueryImpl(Table.getTable("MediaToPeToolInstallationDetails")));
        peToolSelectQuery.addJoin(new Join("MediaToPeToolInstallationDetails", "PEToolInstallationDetails", new String[]{"PE_TOOL_ID"}, new String[]{"PE_TOOL_ID"}, 1));
        peToolSelectQuery.setCriteria(criteria);
        peToolSelectQuery.addSelectColumn(Column.getColumn((String)null, "*"));
        DataObject peToolDO = SyMUtil.getPersistence().get(peToolSelectQuery);
        return peToolDO;
    }

    /**
     * Returns progress as a percentage string. It is "0" or "40" for certain statuses, otherwise
     * it is estimated from UPDATED_TIME and size and formatted to two decimals. Both columns are
     * parsed from their string form, so a null value throws.
     */
    private String getMediaProgressStatus(Row mediaDetailsRow, long size) {
        int mediaStatus = Integer.parseInt(mediaDetailsRow.get("MEDIA_STATUS").toString());
        // These three status values always report "0" and skip the time estimate.
        if (mediaStatus == -6 || mediaStatus == -5 || mediaStatus == -4) {
            return "0";
        }
        // These three status values always report a fixed "40" and skip the time estimate.
        if (mediaStatus == 3 || mediaStatus == 6 || mediaStatus == 8) {
            return "40";
        }

        // Estimate progress from the time elapsed since the last update against an expected duration based on size
        double currentTime = new Date().getTime();
        double diffTime = currentTime - Double.parseDouble(mediaDetailsRow.get("UPDATED_TIME").toString());
        // Expected duration is 300000 ms plus 10000 ms per unit of size; for a size of 10 that is
        // 400000 ms, so 200000 ms elapsed gives "50.00".
        double expectedMediaCreationTime = 300000.0 + size * 10000.0;
        double percentAge = diffTime / expectedMediaCreationTime * 100.0;
        // Once the estimate passes 90 percent the reported value is held at "80", so an overrun
        // never shows 100 or more.
        if (percentAge > 90.0) {
            return "80";
        } else {
            return String.format("%.2f", percentAge);
        }
    }

    /**
     * The result map starts with mediaCopyStatus 11. On success it is replaced by copyPeMedia's
     * map with mediaId added. API errors become an error response, and any other failure becomes a
     * bare WebApplicationException.
     */
    public Map copyMediaToUsb(Long mediaId, Boolean formatDisk, String copyToDir) {
        Map responseMap = new HashMap<>();
        mediaLogger.log(Level.INFO, "Copying media to usb : " + copyToDir);
        responseMap.put("mediaCopyStatus", 11);

        try {
            if (mediaId == null || formatDisk == null || copyToDir == null) {
                throw APIException.noDataAvailable();
            }
            String missingParam = mediaId == null ? "mediaId"
                                  : (formatDisk == null ? "formatDisk"
                                     : (copyToDir == null ? "copyToDir" : null));
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            int mediaType = getMediaType(mediaId.longValue());

            DataObject mediaDetailsDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), mediaId, 0));

            Row peMediaDetailsRow = mediaDetailsDo.getFirstRow("PEMediaDetails");

            responseMap = copyPeMedia(mediaType, peMediaDetailsRow, formatDisk.booleanValue(), copyToDir);
            responseMap.put("mediaId", mediaId);

        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in copyMediaToUsb", e);
            throw new WebApplicationException();
        }
        return responseMap;
    }

    public Map deleteMedia(Long mediaId, User user) {
        Map responseMap = new HashMap<>();
        responseMap.put("isMediaDeleted", Boolean.valueOf(false));
        Row peMediaDetailsRow = null;
        try {
            // Deletion is refused while any SD task uses this media, or while a deployment task
            // with COMMITTED -2 refers to it.
            Criteria mediaUsedSDTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaId, 0);
            DataObject sdMediaDO = MediaUtil.getInstance().getMediaSDTask(mediaUsedSDTaskCriteria);
            if (sdMediaDO != null && !sdMediaDO.isEmpty()) {
                throw new APIException("OSDSDTASK0005");
            }

            Criteria criteria = (new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaId, 0)).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-2), 0));
            DataObject taskMediaDo = DeploymentUtil.getInstance().checkIsMediaMappedToTask(criteria);
            if (taskMediaDo != null && !taskMediaDo.isEmpty()) {
                throw new APIException("OSDSDTASK0006");
            }
            int mediaType = getMediaType(mediaId.longValue());
            
            // PXE media (type 1) is unpublished before its row and files are removed.
            if (mediaType == 1) {
                MediaUtil.getInstance().pxeMediaUnPublishAndDelete(mediaId);
            }
            peMediaDetailsRow = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), mediaId, 0)).getRow("PEMediaDetails");
            String mediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
            
            StringJoiner peMediaNames = new StringJoiner(",");
            // Files are only collected for local office media. Media belonging to another office
            // has its row deleted here but no files.
            if (Long.parseLong(peMediaDetailsRow.get("BRANCH_OFFICE_ID").toString()) == OSDConstants.LOCAL_OFFICE.longValue()) {
            	if (mediaType == 3) {
                	peMediaNames.add(mediaName + ".iso");
                }
                else {
                	peMediaNames.add(mediaName);
                }
            	addRoMediaFilesToDelete(peMediaNames, mediaType, mediaId, mediaName);                
            }
            
            // The row is removed before the files. If file deletion throws, the row is already
            // gone and the caller only sees a generic error.
            deletePEMedia(mediaId.longValue());
            deleteMediaFiles(peMediaNames.toString());
            // When DS media creation is enabled, the result reports the media as marked for
            // deletion instead of deleted.
            if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                responseMap.put("isMediaDeleted", Boolean.valueOf(false));
                responseMap.put("isMediaMarkedForDelete", Boolean.valueOf(true));
            }
            else {
                responseMap.put("isMediaDeleted", Boolean.valueOf(true));
            }           
            OSDPEMediaUtil.getInstance().updateDeleteMediaEvent(peMediaNames.toString(), user.getName(), true);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            throw new WebApplicationException();
        }
        return responseMap;
    }

    /**
     * Bulk variant of deleteMedia. It needs a "mediaIds" list and fails with IAM0005 when none of
     * the ids match a row. All checks run before anything is removed, so one blocked media stops
     * the whole batch.
     */
    public Map deleteMultipleMedia(Map mediaMap, User user) {
        Map responseMap = new HashMap<>();
        try {
            responseMap.put("isMediaDeleted", Boolean.valueOf(false));
            if (!mediaMap.containsKey("mediaIds")) {
                throw new APIException("GENERIC0003", null, new String[]{"mediaIds"});
            }
            ArrayList mediaIdList = (ArrayList)mediaMap.get("mediaIds");

            Criteria bulkPeMediaDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaIdList.toArray(), 8);
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(bulkPeMediaDeleteCriteria);

            if (mediaDo.isEmpty()) {
                throw new APIException("IAM0005");
            }

            Criteria mediaUsedSDTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaIdList.toArray(), 8);
            DataObject sdMediaDO = MediaUtil.getInstance().getMediaSDTask(mediaUsedSDTaskCriteria);
            if (sdMediaDO != null && !sdMediaDO.isEmpty()) {
                throw new APIException("OSDSDTASK0005");
            }
            Criteria criteria = (new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaIdList.toArray(), 0)).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), Integer.valueOf(-2), 0));
            DataObject taskMediaDo = DeploymentUtil.getInstance().checkIsMediaMappedToTask(criteria);
            if (taskMediaDo != null && !taskMediaDo.isEmpty()) {
                throw new APIException("OSDSDTASK0006");
            }
            
            Iterator<Row> peMediaRows = mediaDo.getRows("PEMediaDetails");
            StringJoiner peMediaNames = new StringJoiner(",");
            StringJoiner peMediaNamesForEventLog = new StringJoiner(",");
            
            while (peMediaRows.hasNext()) {
                Row peMediaDetailsRow = peMediaRows.next();
                int mediaType = Integer.parseInt(peMediaDetailsRow.get("PE_MEDIA_TYPE").toString());
                String mediaName = peMediaDetailsRow.get("PE_MEDIA_NAME").toString();
                Long mediaId = Long.parseLong(peMediaDetailsRow.get("PE_MEDIA_ID").toString());
                
                if (mediaType == 1) {
                	MediaUtil.getInstance().pxeMediaUnPublishAndDelete(mediaId);
                }
                // The event log lists every deleted media name, but the file list only holds local
                // office ones.
                peMediaNamesForEventLog.add(mediaName);
                if (Long.parseLong(peMediaDetailsRow.get("BRANCH_OFFICE_ID").toString()) == OSDConstants.LOCAL_OFFICE.longValue()) {
                	// Both the folder name and the ".iso" name are queued for type 3, because
                	// either may exist on disk.
                	peMediaNames.add(mediaName);
                	if (mediaType == 3) {
                		peMediaNames.add(mediaName + ".iso");
                	}   
                	addRoMediaFilesToDelete(peMediaNames, mediaType, mediaId, mediaName);	             
                }
            }
            // Here the files go before the rows, the reverse of deleteMedia. Unused media zips for
            // SD tasks are cleaned up after the rows.
            deleteMediaFiles(peMediaNames.toString());
            deletePEMedia(mediaIdList);
            new SDTaskService().deleteUnusedMediaZip(mediaIdList);
            OSDPEMediaUtil.getInstance().updateDeleteMediaEvent(peMediaNamesForEventLog.toString(), user.getName(), true);
            responseMap.put("isMediaDeleted", Boolean.valueOf(true));
            
            if (OSDUtil.getInstance().isDSMediaCreationEnabled()) {
                responseMap.put("isMediaDeleted", Boolean.valueOf(false));
                responseMap.put("isMediaMarkedForDelete", Boolean.valueOf(true));
            }
            else {
                responseMap.put("isMediaDeleted", Boolean.valueOf(true));
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in deleteMultipleMedia", e);
            throw new WebApplicationException();
        }
        return responseMap;
    }
    
    /**
     * Adds the working copy name mediaName_modifying_<id> to the delete list. The ".iso" suffix is
     * added for type 3. This only applies to types 2 and 3, and only when the media still has a
     * remote office mapping.
     */
    private void addRoMediaFilesToDelete(StringJoiner peMediaNames, int mediaType, Long mediaId, String mediaName) throws Exception {        
    	if (mediaType == 3 || mediaType == 2) {
    		DataObject mediaBranchOfficeDo = MediaUtil.getInstance().getPeToRORel(mediaId);
    		if (!mediaBranchOfficeDo.isEmpty()) {
    			if (mediaType == 3) {
                	peMediaNames.add(mediaName + "_modifying_" + mediaId + ".iso");
                }
                else {
                	peMediaNames.add(mediaName + "_modifying_" + mediaId);
                }    			
    		}
    	}
    }
    
    /**
     * Streams a USB media folder as a zip or an ISO file as it is. PXE media cannot be downloaded.
     * For a remote office the copy under the _modifying_<id> name is served, its office mapping is
     * removed first, and the copy is deleted once streaming ends.
     */
    public Response downloadMedia(Long mediaId, Long remoteOfficeId, User user, HttpServletRequest servletRequest) {
        Response.ResponseBuilder response = Response.ok();
        try {
            int mediaType = getMediaType(mediaId.longValue());
            String typeOfMedia = null;
            DataObject mediaDo = MediaUtil.getInstance().getMediaDO(new Criteria(Column.getColumn("PEMediaDetails","PE_MEDIA_ID"), mediaId, 0));
            
            String mediaName = mediaDo.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME").toString();
            String fileName = mediaName;
            String mediaPath = SyMUtil.getInstallationDir() + File.separator + "osdPEMedia" + File.separator + mediaName;
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            
            if (mediaType == 1) {
                throw new APIException("OSDMEDIA0010");
            }
            Boolean isROMedia = false;
            // The remote office mapping is deleted before the file is checked, so a missing file
            // still leaves the media unmapped.
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
            	mediaPath = mediaPath + "_modifying_" + mediaId;
            	removeROMapping(mediaId);
            	isROMedia = true;
            }
            if (mediaType == 3) {
                fileName = fileName + ".iso";
                typeOfMedia =  "iso".toUpperCase();
                mediaPath = mediaPath + ".iso";
                
                if (!fileAccessAPI.isFileExists(mediaPath)) {                	
                    throw new APIException("OSDMEDIA0011");
                }      
                
                response.entity(getISOMediaFile(mediaPath, isROMedia));

            } else if (mediaType == 2) {
                if (!fileAccessAPI.isFileExists(mediaPath)) {
                    throw new APIException("OSDMEDIA0011");
                }
                typeOfMedia = "usb".toUpperCase();
                fileName = fileName + ".zip";
                response.entity(getUSBMediaFile(mediaPath, isROMedia));
            }

            response.header("Pragma", "public");
            response.header("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
            response.header("Expires", "0");
            response.header("Cache-Control", "public");
            response.header("Content-Description", "File Transfer");
            response.header("Content-Transfer-Encoding", "binary");
            response.header("Content-Disposition", "attachment; filename=" + fileName);
            response.header("X-FileName", fileName);
            // The cookie carries the media type as "ISO" or "USB" and expires after 600 seconds.
            // It is marked secure only when the request came over a secure connection.
            NewCookie cookie = new NewCookie("OSDeployer", typeOfMedia, null, null, null, 600, servletRequest.isSecure());
            response.cookie(new NewCookie[]{cookie});
            
            // Remote office media gets status 2 once the response is prepared, before the bytes
            // are actually streamed.
            if (!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
            	MediaUtil.getInstance().updatePeMediaStatus(mediaId,2, null);
            }
                                  
            String i18nKey = "osd.media.common.DOWNLOAD_MEDIA_EVENT";
            Object i18nArgs = typeOfMedia + "@@@" + mediaName;
            DCEventLogUtil.getInstance().addEvent(10020, user.getName(), null, i18nKey, i18nArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in downloadMedia", e);
            throw new WebApplicationException();
        }
        return response.build();
    }
    
    /**
     * Removes every office mapping for the media. A database failure is turned into a
     * WebApplicationException, which aborts the download.
     */
    private void removeROMapping(Long mediaId) {    	    	
    	Criteria peMediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, 0);
    	try {
    		mediaLogger.log(Level.INFO, "Removing RO mapping for mediaId " + mediaId);
		    SyMUtil.getPersistence().delete(peMediaCriteria);
		}catch(DataAccessException e) {
			mediaLogger.log(Level.WARNING, "Error while removing RO mapping to media", e);
			throw new WebApplicationException();
		}
    }

    /**
     * The zip is built lazily when the response is written. It holds USBCopy.bat first, then every
     * file under the media folder. A missing file becomes a WebApplicationException, and other
     * errors are only logged, so the client may get a truncated zip.
     */
    private StreamingOutput getUSBMediaFile(String directoryPath, Boolean isROMedia) {

        return output -> {
            String directoryToZip = directoryPath + File.separator + "media";
            FileInputStream fis = null;
            try (ZipOutputStream zos = new ZipOutputStream(output)) {
                List<String> filesList = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directoryToZip, null, null);
                String usbCopyBatFile = SyMUtil.getInstallationDir() + File.separator + "bin" + File.separator + "USBCopy.bat";
                fis = new FileInputStream(usbCopyBatFile);

                String zipFilePath = "USBCopy.bat";
                ZipEntry zipEntry = new ZipEntry(zipFilePath);
                zos.putNextEntry(zipEntry);
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fis.read(bytes)) >= 0) {
                    zos.write(bytes, 0, length);
                }

                zos.closeEntry();
                fis.close();

                for (String file : filesList) {
                    addToZip(directoryToZip, file, zos);
                }
            } catch (FileNotFoundException e) {
                mediaLogger.log(Level.WARNING, "File not found : ", e);
                throw new WebApplicationException();
            } catch (Exception exception) {
                mediaLogger.log(Level.WARNING, "Exception in getUSBMediaFile()  : ", exception);
            } finally {
            	// Runs whether or not streaming succeeded, so a remote office copy is removed
            	// after one download attempt.
            	deleteRoMedia(directoryPath, isROMedia);
            	if(fis != null) {
            		try {
            			fis.close();
            		} catch (IOException exception) {
                        mediaLogger.log(Level.WARNING, "Exception in closing File stream : ", exception);
                    }
            	}  
            }
        };
    }

    /**
     * Streams the ISO file as it is on disk, 1024 bytes at a time. A remote office copy is deleted
     * afterwards whatever the outcome.
     */
    private StreamingOutput getISOMediaFile(String directoryPath, Boolean isROMedia) {

        return output -> {
           
            try (FileInputStream fileInputStream = new FileInputStream(directoryPath)) {
                byte[] bytes = new byte[1024];
                int length;
                while ((length = fileInputStream.read(bytes)) >= 0) {
                    output.write(bytes, 0, length);
                }
                output.flush();
                output.close();
            } catch (FileNotFoundException e) {
                mediaLogger.log(Level.WARNING, "File not found : ", e);
                throw new WebApplicationException();
            } catch (Exception exception) {
                mediaLogger.log(Level.WARNING, "Exception in writeZipFile()  : ", exception);
                throw new WebApplicationException();
            } finally {
            	deleteRoMedia(directoryPath, isROMedia);
            }
        };
    }
    
    /**
     * Only deletes when isROMedia is true. Failures are logged and not rethrown, so cleanup never
     * hides the streaming result.
     */
    private void deleteRoMedia(String directoryPath, Boolean isROMedia) {
    	try {
            if (isROMedia) {
            	ApiFactoryProvider.getFileAccessAPI().deleteDirectory(directoryPath);
            }
        }catch(Exception exception) {
        	mediaLogger.log(Level.WARNING, "Exception in deleting remote office media folders", exception);
        }
    }

    /**
     * Returns at once for the local office, since no zip is needed there. For a remote office it
     * validates the office and starts PXE zip creation, reporting mediaStatus 14. The request is
     * refused while any media creation is in progress.
     */
    public Map createZipFile(Long mediaId, Long remoteOfficeId, Long customerID) {
        Map responseMap = new HashMap();
        responseMap.put("isZipCreationInitiated", Boolean.valueOf(false));
        try {	
            if (isMediaCreationInProgress() != 0) {
                throw new APIException("OSDMEDIA0014");
            }
            if (remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
                responseMap.put("isZipCreationInitiated", Boolean.valueOf(true));
                return responseMap;
            }
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeId);
            
            ArrayList<Long> remoteOffices = new ArrayList<>(); 
            remoteOffices.add(remoteOfficeId);
            
            OSDPEMediaUtil.getInstance().createPxeZipForRemoteOffices(mediaId, remoteOffices, null, false, -1, -1L);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception while calling getRoPeMediaDO ", ex);
            throw new WebApplicationException();
        }
        responseMap.put("mediaStatus", Integer.valueOf(14));
        responseMap.put("isZipCreationInitiated", Boolean.valueOf(true));
        return responseMap;
    }

}
