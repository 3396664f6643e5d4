package com.me.osd.common.api.v1.service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.WebApplicationException;
import org.json.JSONObject;

public class MediaService {

    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    public void getMediaDownloadDetails(DataObject mediaDetailsDO, JSONObject mediaDetailsJSON) {
        try {

            Boolean isDSMediaCreationEnabled = OSDUtil.getInstance().isDSMediaCreationEnabled();

            Row mediaRow = mediaDetailsDO.getFirstRow("PEMediaDetails");

            long remoteOfficeID = Long.parseLong(mediaRow.get("BRANCH_OFFICE_ID").toString());
            // A branch office relation row, when present, overrides the BRANCH_OFFICE_ID stored on
            // the media row itself.
            if (mediaDetailsDO.containsTable("PeMediaToBranchOfficeRel")) {
                Row mediaBranchOfficeRelRow = mediaDetailsDO.getFirstRow("PeMediaToBranchOfficeRel");
                remoteOfficeID = Long.parseLong(mediaBranchOfficeRelRow.get("BRANCH_OFFICE_ID").toString());
            }
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID);

            String mediaStoredPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow);
            String mediaZipFilePath = mediaStoredPath +".zip";
            // With DS media creation enabled, both sizes come from the stored MEDIA_FOLDER_SIZE
            // and MEDIA_FILE_SIZE columns. Otherwise the folder is measured on disk, and the zip
            // size is read from the file.
            Long mediaSize = isDSMediaCreationEnabled ? Long.parseLong(mediaRow.get("MEDIA_FOLDER_SIZE").toString()) : OSDUtil.getInstance().getFolderSize(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow), null);

            // This stays -1 when no zip exists next to the media folder, so callers see -1 rather
            // than 0 for a missing zip.
            Long mediaZipSize = -1L;
            FileAccessAPI fileAccessAPI  = ApiFactoryProvider.getFileAccessAPI();
            if(fileAccessAPI.isFileExists(mediaZipFilePath) || fileAccessAPI.isFile(mediaZipFilePath)){
                mediaZipSize = fileAccessAPI.getFileSize(mediaZipFilePath);
            }

            int mediaType = Integer.parseInt(mediaRow.get("PE_MEDIA_TYPE").toString());

            mediaDetailsJSON.put("MEDIA_NAME", mediaRow.get("PE_MEDIA_NAME"));
            mediaDetailsJSON.put("MEDIA_ID", mediaRow.get("PE_MEDIA_ID"));
            mediaDetailsJSON.put("MEDIA_TYPE", mediaType);
            mediaDetailsJSON.put("MEDIA_VERSION", mediaRow.get("MEDIA_VERSION"));
            mediaDetailsJSON.put("MEDIA_SIZE", mediaSize);
            mediaDetailsJSON.put("MEDIA_ZIP_SIZE", isDSMediaCreationEnabled ? Long.parseLong(mediaRow.get("MEDIA_FILE_SIZE").toString()) : mediaZipSize.longValue());
            mediaDetailsJSON.put("REMOTE_OFFICE_NAME", remoteOfficeName);
            mediaDetailsJSON.put("REMOTE_OFFICE_ID", remoteOfficeID);
            // media type 3 is an ISO image, every other type is served as a zip
            String mediaDownloadExtension = mediaType == 3 ? ".iso" : ".zip";
            // The URL is relative and built from the media name. For a media named "win10" of type
            // 3 it is "osdPEMedia/win10.iso".
            mediaDetailsJSON.put("MEDIA_URL", "osdPEMedia/" + mediaRow.get("PE_MEDIA_NAME").toString() + mediaDownloadExtension);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception in setting media download details : ",e);
            throw new WebApplicationException();
        }
    }

    /**
     * The zip is rebuilt only when an old zip exists and checkMediaDir accepts the directory. The
     * rebuild runs on a new thread, so this returns before the zip exists. Failures are only
     * logged.
     */
    public void createNewMediaZipIfAlreadyExists(String directoryPath, String zipFileName, Boolean deleteSourceDir) {
        try {
            String mediaPath = directoryPath + ".zip";
            FileAccessAPI fileAccessAPI  = ApiFactoryProvider.getFileAccessAPI();
            if (fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(directoryPath)) {
                mediaLogger.log(Level.INFO,"Old SD Media Zip file is deleted -" + directoryPath);
                fileAccessAPI.deleteFile(mediaPath);
                createUSBMediaZipUsingThread(directoryPath, zipFileName, deleteSourceDir);
            }
        }catch (Exception e){
            mediaLogger.log(Level.WARNING,"Exception in createNewUSBMediaZip", e);
        }
    }

    /**
     * Starts an unmanaged thread per call. Nothing prevents two threads from writing the same zip
     * path at once.
     */
    public void createUSBMediaZipUsingThread(String directoryPath, String zipFileName, Boolean deleteSourceDir) {
        new Thread(){
            @Override
            public void run(){
                try{
                    createUSBMediaZip(directoryPath, zipFileName, deleteSourceDir);
                } catch (Exception e) {
                    mediaLogger.log(Level.SEVERE,"Exception in createUSBMediaZipUsingThread:",e);
                }
            }
        }.start();
    }

    /**
     * Builds <install dir>/osdPEMedia/<zipFileName>.zip from directoryPath/MEDIA. Nothing is
     * written unless the target media path exists and passes checkMediaDir.
     */
    public void createUSBMediaZip(String directoryPath, String zipFileName, Boolean deleteSourceDir) throws Exception {
        try {
            mediaLogger.log(Level.INFO,"Going to create a USB Media zip file from media - {0}",directoryPath);
            String directoryToZip = directoryPath + File.separator + "MEDIA";
            FileInputStream fis = null;
            String mediaPath = SyMUtil.getInstallationDir() + File.separator + "osdPEMedia" + File.separator + zipFileName;
            String mediaZipPath = mediaPath + ".zip";
            FileAccessAPI fileAccessAPI  = ApiFactoryProvider.getFileAccessAPI();
            // The check is on the path inside the installation's osdPEMedia folder, not on
            // directoryPath.
            if (fileAccessAPI.isFileExists(mediaPath) && OSDUtil.getInstance().checkMediaDir(mediaPath)) {
                // The stream is looked up under the "outputstream" key of the returned map.
                HashMap streamMap = fileAccessAPI.getOutputStream(mediaZipPath);
                OutputStream fout = (OutputStream)streamMap.get("outputstream");
                try {
                    // the zip holds the USB copy script followed by the contents of the media folder
                    try (ZipOutputStream zos = new ZipOutputStream(fout)) {
                        List<String> filesList = ApiFactoryProvider.getFileAccessAPI().getAllFilesList(directoryToZip, null, null);
                        String usbCopyBatFile = SyMUtil.getInstallationDir() + File.separator + "bin" + File.separator + "USBCopy.bat";
                        fis = new FileInputStream(usbCopyBatFile);
                        String zipFilePath = "USBCopy.bat";
                        ZipEntry zipEntry = new ZipEntry(zipFilePath);
                        zos.putNextEntry(zipEntry);
                        byte[] bytes = new byte[1024];
                        int length;
                        // Copies the whole script into the first entry. The loop stops only when
                        // read returns -1. The entry stays open until closeEntry below, so the
                        // media files are added after it.
                        while ((length = fis.read(bytes)) >= 0) {
                            zos.write(bytes, 0, length);
                        }
                        for (String file : filesList) {
                            addToZip(directoryToZip, file, zos);
                        }
                        zos.closeEntry();
                        fis.close();
                    }
                } catch (FileNotFoundException e) {
                    mediaLogger.log(Level.WARNING,"Media File not found : ",e);
                    throw new WebApplicationException();
                } catch (Exception e){
                    mediaLogger.log(Level.WARNING,"Exception in createUSBMediaZip()  : ",e);
                } finally {
                    // fout is also closed by the try-with-resources around the ZipOutputStream.
                    // This second close only matters if creating that stream failed.
                    if (fout != null) {
                        try {
                            fout.close();
                        } catch (IOException e) {
                            mediaLogger.log(Level.WARNING,"Exception in closing File Output Stream: ",e);
                        }
                    }
                    if(fis != null){
                        try {
                            fis.close();
                        } catch (IOException e) {
                            mediaLogger.log(Level.WARNING,"Exception in closing File stream : ",e);
                        }
                    }
                    // This runs in finally, so the source directory is deleted even when zipping
                    // failed and left a partial or empty zip. It happens only if deleteSourceDir
                    // is true and checkMediaDir accepts the path.
                    if (deleteSourceDir && OSDUtil.getInstance().checkMediaDir(directoryPath))
                    {
                        ApiFactoryProvider.getFileAccessAPI().deleteDirectory(directoryPath);
                    }

                }
            }

        } catch (IOException e){
            mediaLogger.log(Level.SEVERE,"Exception in createUSBMediaZip : ",e);
        }
    }

    /**
     * The row's PE_TOOL_ID and BRANCH_OFFICE_ID must be numeric, or parseLong throws before any
     * download starts. The install path is always marked as non-default.
     */
    public Map initiateWinPeDownload(Row peToolInstallationRow) throws Exception {

        Map winPeToolDetails = new HashMap();

        Long peToolId = Long.parseLong(peToolInstallationRow.get("PE_TOOL_ID").toString());
        Long remoteOfficeId =  Long.parseLong(peToolInstallationRow.get("BRANCH_OFFICE_ID").toString());

        winPeToolDetails.put("winPeVersion", peToolInstallationRow.get("PE_TOOL_VERSION"));
        winPeToolDetails.put("installPath", peToolInstallationRow.get("PE_TOOL_INSTALLATION_PATH"));
        winPeToolDetails.put("downloadPath", peToolInstallationRow.get("PE_TOOL_DOWNLOAD_PATH"));
        winPeToolDetails.put("isDefaultInstallPath", false);
        winPeToolDetails.put("isDeleteDownload", peToolInstallationRow.get("PE_TOOL_DELETE"));

        return winPeDownload(winPeToolDetails, peToolId, remoteOfficeId);
    }

}
