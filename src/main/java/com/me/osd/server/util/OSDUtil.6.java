package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OSDUtil {
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    /**
     * Builds one zip into zipStream from the listed files; each entry map must hold ZIP_FILE_PATH,
     * ZIP_FOLDER_NAME and ZIP_RENAME_FILE, and a null folder name throws and ends the loop. The
     * zip stream, and with it the caller's stream, is always closed here.
     */
    public void createFolderZip(String folderName, ArrayList<Hashtable<String, String>> filesToZip, OutputStream zipStream) {
        ZipOutputStream streamToWriteZip = new ZipOutputStream(zipStream);
        try {
            Iterator<Hashtable<String, String>> fileNameIter = filesToZip.iterator();
            osdLogger.log(Level.INFO, "Writing the following files to " + folderName + "\n " + filesToZip);

            while (fileNameIter.hasNext()) {

                Hashtable<String, String> fileToZip = fileNameIter.next();
                String filePath = fileToZip.get("ZIP_FILE_PATH");
                String innerFolderName = fileToZip.get("ZIP_FOLDER_NAME");
                String fileNameToBeWritten = fileToZip.get("ZIP_RENAME_FILE");
                String fullFolderPath = "";

                // An empty inner folder puts the file straight under folderName; an empty
                // folderName avoids a leading separator.
                if (!innerFolderName.equalsIgnoreCase("")) {
                    if (folderName.equalsIgnoreCase("")) {
                        fullFolderPath = innerFolderName;
                    } else {
                        fullFolderPath = folderName + File.separator + innerFolderName;
                    }
                } else {
                    fullFolderPath = folderName;
                }

                addFilesToZip(fullFolderPath, filePath, fileNameToBeWritten, streamToWriteZip);
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in createFolderZip.....", e);
        } finally {
            // close the Zip file
            try {
                if (streamToWriteZip != null) {
                    streamToWriteZip.close();
                }
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing the zip output stream", e);
            }
        }
    }

    public void addFilesToZip(String folderName, String filePathToRead, String fileNameToWrite, ZipOutputStream streamToWriteZip) {
        byte[] readBuffer = new byte[1024]; /* 1kb */
        int bytesIn = 0;
        // An empty or null rename falls back to the source file's own name.
        if ((fileNameToWrite == null) || (fileNameToWrite.equalsIgnoreCase(""))) {
            fileNameToWrite = ApiFactoryProvider.getFileAccessAPI().getFileName(filePathToRead);
        }
        InputStream streamToReadFile = null;
        try {
            // In SaaS mode this exact path is treated as a directory whose file list comes from
            // the "OSDImagefiles" product property rather than a disk listing, because the path is
            // not read from local disk; the comparison ignores case.
            Boolean isImageFolder = CustomerInfoUtil.isSAS() && (OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL()+File.separator+"32bit"+File.separator+"osd"+File.separator+"images").equalsIgnoreCase(filePathToRead);
            if (!isImageFolder && !(new java.io.File(filePathToRead).isDirectory())) {
                if (OSDApiFactoryProvider.getOSDUtilAPI().isCDNFilePath(filePathToRead)) {
                    // CDN paths are fetched over HTTP, so Windows separators are turned into
                    // forward slashes before the request.
                    streamToReadFile = OSDApiFactoryProvider.getOSDAPI().sendRequestToReadStream(filePathToRead.replace("\\", "/"));
                } else {
                    streamToReadFile = readFile(filePathToRead);
                }
                String zipEntryName = "";
                if (folderName.equals("")) {
                    zipEntryName = fileNameToWrite;
                } else {
                    // Entry names always use "/" here, while nested folder names built from
                    // directories use File.separator, so on Windows the inner parts of an entry
                    // name can hold backslashes.
                    zipEntryName = folderName + "/" + fileNameToWrite;
                }
                ZipEntry anEntry = new ZipEntry(zipEntryName);
                streamToWriteZip.putNextEntry(anEntry);
                // Copies until read returns 0 or -1; a stream that returns 0 before its end would
                // stop the copy early.
                while ((bytesIn = streamToReadFile.read(readBuffer)) > 0) {
                    streamToWriteZip.write(readBuffer, 0, bytesIn);
                }
            } 
            else {
                String[] fileList; 
                if(isImageFolder) {
                    fileList = OSDUtil.getInstance().getOSDProductProperty("OSDImagefiles").split(",");
                } else {
                    fileList = new java.io.File(filePathToRead).list();
                }
                if (fileList != null) {
                    for (String fileInDir : fileList) {
                        String fileNameInDir = ApiFactoryProvider.getFileAccessAPI().getFileName(fileInDir);

                        String fullFolderName = "";
                        if (folderName.equals("")) {
                            // With no outer folder the directory's name alone starts the path, so
                            // top-level directories never get a leading separator.
                            fullFolderName = fileNameToWrite;
                        } else {
                            fullFolderName = folderName + File.separator + fileNameToWrite;
                        }
                        // Recursion passes null as the rename so each child keeps its own file
                        // name; the directory's own name (or its rename) becomes the next folder
                        // level, so a folder "drivers" under "x" yields entries under
                        // "x/drivers/".
                        addFilesToZip(fullFolderName, filePathToRead + File.separator + fileNameInDir, null, streamToWriteZip);
                    }
                }
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding file " + filePathToRead + " to zip....", e);
        } finally {
            // closeEntry runs even when this call was a directory and opened no entry of its own,
            // so it can fail and log on nested calls; the error is swallowed so the next file
            // still gets written.
            try {
                streamToWriteZip.closeEntry();
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Exception while closing the zip output stream entry");
            }
            try {
                if (streamToReadFile != null) {
                    streamToReadFile.close();
                }
            } catch (IOException ie) {
                osdLogger.log(Level.WARNING, "Exception while closing the input stream");
            }
        }
    }
    
    public void updateDefaultCustomerIsLogoEnable(Long customerID) {
        try {
            Criteria customerInfoCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, 0);
            DataObject customerInfoDO = SyMUtil.getPersistence().get("CustomerInfo", customerInfoCriteria);
            if(!customerInfoDO.isEmpty()) {
                Row customerInfoRow = customerInfoDO.getFirstRow("CustomerInfo");
                // Only a null flag is written as false; an existing true or false value is left
                // alone.
                if(customerInfoRow.get("IS_CUSTOM_LOGO_ENABLE") == null) {
                    osdLogger.log(Level.INFO, "is logo is null for defaultCustomer updating it...");
                    customerInfoRow.set("IS_CUSTOM_LOGO_ENABLE",false);
                    customerInfoDO.updateRow(customerInfoRow);
                    SyMUtil.getPersistence().update(customerInfoDO);
                }
                
            }
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in updateDefaultCustomerIsLogoEnable() : ", ex);
        }
    }
    
    public void processAgentBootInfoJSON(Hashtable agentBootInfoReqHash, Long clientId) throws Exception {

        boolean isLatestMediaVersion =true;
        try {
            Hashtable mediaBootInfoHash = (Hashtable) agentBootInfoReqHash.get("PE_TOOL_INFO");

            // BRANCH_OFFICE_ID, PE_MEDIA_TYPE, MEDIA_VERSION and PE_MEDIA_ID must be present in
            // PE_TOOL_INFO, otherwise toString throws and the whole boot report is rethrown.
            String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName(Long.valueOf(mediaBootInfoHash.get("BRANCH_OFFICE_ID").toString()));
            String i18nKey = "osd.media.common.TARGET_MEDIA_BOOTED_EVENT";
            // Event arguments are joined with "@@@" to fill the placeholders of the i18n message
            // in order.
            Object i18nArgs = agentBootInfoReqHash.get("MAC_ADDRESS") + "@@@" + mediaBootInfoHash.get("PE_MEDIA_NAME") + "@@@" + remoteOfficeName;

            if (agentBootInfoReqHash.containsKey("StaticIpSettings")) {
                Hashtable staticIPSettingsHash = (Hashtable) agentBootInfoReqHash.get("StaticIpSettings");
                // Only the value 1 counts as configured; the static IP event replaces the default
                // booted event and adds the IP as a fourth argument.
                boolean isStaticIPConfigured = Integer.parseInt(staticIPSettingsHash.get("IS_STATIC_IP_CONFIGURED").toString()) == 1;
                if (isStaticIPConfigured) {
                    OSDMETrackUtil.getInstance().invokeMediaBootWithStaticIPMETrackListener(OSDPEMediaUtil.getInstance().getMediaType(Long.valueOf(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString())) + "_" + "STATIC_IP_CONFIGURED");
                    i18nKey = "osd.media.common.TARGET_BOOT_WITH_STATIC_IP_EVENT";
                    i18nArgs = agentBootInfoReqHash.get("MAC_ADDRESS") + "@@@" + staticIPSettingsHash.get("PE_MEDIA_NAME") + "@@@" + remoteOfficeName + "@@@" + staticIPSettingsHash.get("IP_ADDRESS");
                }
            }
            OSDMETrackUtil.getInstance().invokePeMediaBootedMETrackListener(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString(), mediaBootInfoHash.get("MEDIA_VERSION").toString());
            if (mediaBootInfoHash.containsKey("BOOT_ENVIRONMENT")) {
                Integer bootEnvironment = Integer.parseInt(mediaBootInfoHash.get("BOOT_ENVIRONMENT").toString());
                Integer peMediaType = Integer.parseInt(mediaBootInfoHash.get("PE_MEDIA_TYPE").toString());
                // Boot environment 3 is tracked as SD boot and 4 as zero-touch, split by media
                // type 1, 2 or 3; other values are not tracked.
                if (bootEnvironment == 3) {
                    OSDMETrackUtil.getInstance().invokePeMediaSDBootMETrackListener("BOOT_ENVIRONMENT_SD");
                } else if (bootEnvironment == 4) {
                    if (peMediaType == 1) {
                        OSDMETrackUtil.getInstance().invokePeMediaBootZeroTouchMETrackListener("BOOT_ENVIRONMENT_ZTD_UNICAST_PXE");
                    } else if (peMediaType == 2) {
                        OSDMETrackUtil.getInstance().invokePeMediaBootZeroTouchMETrackListener("BOOT_ENVIRONMENT_ZTD_UNICAST_USB");
                    } else if (peMediaType == 3) {
                        OSDMETrackUtil.getInstance().invokePeMediaBootZeroTouchMETrackListener("BOOT_ENVIRONMENT_ZTD_UNICAST_ISO");
                    }
                }
            }

            String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
            // Boot reports can arrive without a logged-in user, so the event is attributed to the
            // system user.
            loginName = loginName==null?ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName():loginName;
            DCEventLogUtil.getInstance().addEvent(10029,
                    loginName, null,
                    i18nKey, i18nArgs,
                    false, CustomerInfoUtil.getInstance().getCustomerId());

            SelectQuery peMediaDetailsSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            peMediaDetailsSelectQuery.addSelectColumn(Column.getColumn("PEMediaDetails", "MEDIA_IN_USE"));
            peMediaDetailsSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Long.parseLong(mediaBootInfoHash.get("PE_MEDIA_ID").toString()), 0));

            DataObject peMediaDetailsDO = SyMUtil.getPersistence().get(peMediaDetailsSelectQuery);

            if (!peMediaDetailsDO.isEmpty()) {
                Row peMediaDetailsRow = peMediaDetailsDO.getRow("PEMediaDetails");
                Long bootedCount;
                // BOOTED_COUNT is read, incremented and written without locking, so simultaneous
                // boots of the same media can lose a count.
                peMediaDetailsRow.set("BOOTED_COUNT", bootedCount = (Long.parseLong(peMediaDetailsRow.get("BOOTED_COUNT").toString())+1));
                peMediaDetailsDO.updateRow(peMediaDetailsRow);
                SyMUtil.getPersistence().update(peMediaDetailsDO);
            }


            // The result is stored but not returned or used afterward.
            isLatestMediaVersion = OSDPEMediaUtil.getInstance().isPeMediaVersionChanged();
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception processAgentBootInfoJSON : ", ex);
            throw ex;
        }
    }

    public void resetOSDLicenses() {
        try {
            osdLogger.log(Level.INFO, "starting resetOSDLicenses");
            Criteria retiredMachines = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, 0);
            Criteria activeMachines = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);
            Criteria bothRetiredOrActive = retiredMachines.or(activeMachines);

            DataObject existingLicensesDO = SyMUtil.getPersistence().get("DeployedMachines", bothRetiredOrActive);

            if (!existingLicensesDO.isEmpty()) {
                // Every retired or deployed machine is set to the non-committed status in one
                // update; rows in other states stay untouched.
                existingLicensesDO.set("DeployedMachines", "LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                SyMUtil.getPersistence().update(existingLicensesDO);
                osdLogger.log(Level.INFO, "flushed OSD Licenses successfully");
            }

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in resetOSDLicenses :", e);
        }
    }
    public Object getPostDeploymentTimeout() {
        Object postDeploymentTimeOut = null;
        try {
            postDeploymentTimeOut = getInstance().getOSDParameter("POST_DEPLOYMENT_TIMEOUT");
            if (postDeploymentTimeOut == null) {
                // 4*60*60*1000 = 14,400,000 ms; the default is saved as a string, so later reads
                // may return a String while this path returns a Long.
                Long defaultPostDeploymentTimeOut = 4*60*60*1000L;                      //Set the time-out as 4 hours.
                updateOSDParameter("POST_DEPLOYMENT_TIMEOUT",String.valueOf(defaultPostDeploymentTimeOut));
                postDeploymentTimeOut = defaultPostDeploymentTimeOut;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getPostDeploymentTimeout() : ", ex);
        }
        return postDeploymentTimeOut;
    }

    public void deleteScannedDriversFolder() {
        try {
            String folderPath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "scannedDrivers";
            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(folderPath);
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Caught exception while removing ScannedDrivers folder : ", ex);
        }
    }

    public void populateManufacturerDetails(Long osdResourceID, ArrayList<String> modelDetails) throws Exception {
        try {
            Criteria osdResourceCriteria = new Criteria(Column.getColumn("OSDImageComputerMapping", "OSD_RESOURCE_ID"), osdResourceID, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDImageComputerMapping", osdResourceCriteria);
            // Mapping is added only when none exists for this resource; modelDetails must hold
            // manufacturer at index 0 and model at index 1. Errors are logged, not thrown, despite
            // the throws clause.
            if(dataObject.isEmpty()){
                Long manufacturerID = getInstance().getManufacturerID(modelDetails.get(0));
                Long modelID = getInstance().getModelID(modelDetails.get(1));
                Row computerMappingRow = new Row("OSDImageComputerMapping");
                computerMappingRow.set("MANUFACTURER_ID", manufacturerID);
                computerMappingRow.set("MODEL_ID", modelID);
                computerMappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                dataObject.addRow(computerMappingRow);
                SyMUtil.getPersistence().add(dataObject);
            }

        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Caught exception in populateManufacturerDetails : ", e);
        }

    }

    public String getServerOffsetTime() throws Exception {

        Calendar calendar=new GregorianCalendar();
        TimeZone timezone = calendar.getTimeZone();
        Date date=new Date();
        // The offset includes daylight saving at the current moment; for UTC+5:30 it is 19,800,000
        // ms, which gives "330". Integer division truncates toward zero for negative offsets.
        int offSet =timezone.getOffset(date.getTime());
        int offSetSec = (offSet/1000);
        int offSetMin = (offSetSec/60);
        return String.valueOf(offSetMin);
    }
    
    public String getReplicationPolicyPath(Long customerID){
        return "client-data" + "/" + customerID  + "/" + "replication-policies" + "/";
    }
    
    public String getOSDPEMediaPath(String peMediaName) {
        return  "osdPEMedia" + "/" +peMediaName + "/" + "MEDIA_BOOT.zip";
    }
    public String getPXEServerZipPath() {
        return  "agent/<arch>/PXE-Server.zip";
    }
    
    public String getServerURL() throws Exception {
        return ApiFactoryProvider.getUtilAccessAPI().getServerURL();
    }
    
    public Properties getProperties(String confFileName) {
     Properties properties = new Properties();
     FileInputStream fileInputStream = null;
     try {

         // A missing file gives an empty Properties rather than an error.
         if (new File(confFileName).exists()) {
             fileInputStream = new FileInputStream(confFileName);
             properties.load(fileInputStream);
             fileInputStream.close();
         }
     }
     catch (Exception ex) {
         osdLogger.log(Level.SEVERE, "Caught exception: " + ex);
     }
     finally {
         try {
             if (fileInputStream != null) {
                 fileInputStream.close();
             }
         }
         catch (Exception ex) {
             osdLogger.log(Level.SEVERE, "Exception while closing Stream : " + ex);
         }
     }
     return properties;
 }
    
    public Boolean isPXEServerInRunningState() {
        try {        	
            // Assumes OSDSettings has at least one row; the first row's value is used. A null
            // column value is returned as null.
            return (Boolean) SyMUtil.getPersistence().get("OSDSettings", (Criteria) null).getFirstValue("OSDSettings", "PXE_SERVER_RUNNING_STATE");
        } catch (DataAccessException e) {
        	osdLogger.log(Level.WARNING, "Exception while getting PXE server running state...", e);
            // A database read failure reports the server as running.
            return true;
        }
    }
}
