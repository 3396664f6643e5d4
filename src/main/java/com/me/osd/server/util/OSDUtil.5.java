package com.me.osd.server.util;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDUtil
{
    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Deletes every generated agent MST variant (plain, offline, usmt, usmtOffline, DC) for both
     * architectures, plus the customer's MST info JSON, then the per-remote-office copies. Each
     * deleteFile call handles its own failure, so one missing file does not stop the rest.
     */
    public void deleteMST(Long customerID)
    {
        try
        {
            String agentDir = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID) + File.separator + "remoteOffice";
            String osdAgentMSTPath32 = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
            String osdAgentMSTPath64 = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
            String osdAgentMSTPath32_offline = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_offline.mst";
            String osdAgentMSTPath64_offline = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_offline.mst";
            String osdAgentMSTPath32_usmt = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_usmt.mst";
            String osdAgentMSTPath64_usmt = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_usmt.mst";
            String osdAgentMSTPath32_usmtOffline = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_usmtOffline.mst";
            String osdAgentMSTPath64_usmtOffline = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_usmtOffline.mst";
            String osdAgentMSTPath32_dc = agentDir + File.separator + "32bit" + File.separator + "OSDAgentSetup_DC.mst";
            String osdAgentMSTpath64_dc = agentDir + File.separator + "64bit" + File.separator + "OSDAgentSetup_DC.mst";
            String osdMSTInfoJSON = remoteOfficeDirectory + File.separator + "MSTInfo.json";
            deleteFile(osdAgentMSTPath32, agentDir);
            deleteFile(osdAgentMSTPath32_offline, agentDir);
            deleteFile(osdAgentMSTPath32_usmt, agentDir);
            deleteFile(osdAgentMSTPath32_usmtOffline, agentDir);
            deleteFile(osdAgentMSTPath32_dc, agentDir);
            deleteFile(osdAgentMSTPath64, agentDir);
            deleteFile(osdAgentMSTPath64_offline, agentDir);
            deleteFile(osdAgentMSTPath64_usmt, agentDir);
            deleteFile(osdAgentMSTPath64_usmtOffline, agentDir);
            deleteFile(osdAgentMSTpath64_dc, agentDir);
            // The JSON is checked against the remote office directory, not the agent dir, because
            // it lives under the customer's client data.
            deleteFile(osdMSTInfoJSON, remoteOfficeDirectory);
            // Remote-office MSTs are looked up from the database for all offices (null argument),
            // not just this customer's directory.
            deleteRemoteOfficeMST();
            osdLogger.log(Level.WARNING, "OSD mst file deleted sucessfully  : ");
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in deleting MST related files...", e);
        }
    }

    public void deleteRemoteOfficeMST()
    {
        Row remoteOffice;
        Iterator remoteOffices;
        DataObject osdRemoteOfficeDO;
        remoteOffice = null;
        remoteOffices = null;
        osdRemoteOfficeDO = null;
        try
        {
            osdRemoteOfficeDO = DCOSDUtil.getInstance().getOSDRemoteOfficeDO(null);
            if(!osdRemoteOfficeDO.isEmpty())
            {
                remoteOffices = osdRemoteOfficeDO.getRows("OSDDSDetails");
                String remoteOfficeDirectory = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice";
                String remoteOfficePath;
                String ro32_directory;
                String ro64_directory;
                String osdAgentMSTJSONPath;
                // The MST info JSON of each office is deleted as the loop's update step, so it
                // runs after that office's two MSTs are removed.
                for(; remoteOffices.hasNext(); deleteFile(osdAgentMSTJSONPath, remoteOfficeDirectory))
                {
                    remoteOffice = (Row)remoteOffices.next();
                    // Each office's files sit in a folder named by its BRANCH_OFFICE_ID under
                    // remoteOffice.
                    remoteOfficePath = remoteOfficeDirectory + File.separator + remoteOffice.get("BRANCH_OFFICE_ID").toString();
                    ro32_directory = remoteOfficePath + File.separator + "32bit" + File.separator + "OSDAgentSetup.mst";
                    ro64_directory = remoteOfficePath + File.separator + "64bit" + File.separator + "OSDAgentSetup.mst";
                    osdAgentMSTJSONPath = remoteOfficePath + File.separator + "MSTInfo.json";
                    deleteFile(ro32_directory, remoteOfficeDirectory);
                    deleteFile(ro64_directory, remoteOfficeDirectory);
                }

            }
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in deleting Remote office MST Files...", e);
        }
        finally
        {
            remoteOffice = null;
            remoteOffices = null;
            osdRemoteOfficeDO = null;
        }
    }

    /**
     * A file is deleted only if it exists and whiteListPath accepts it against pathToValidate.
     * Both a missing file and a rejected path log the same "does not exist" message. Errors are
     * logged, not thrown.
     */
    public void deleteFile(String filePath, String pathToValidate)
    {
        try
        {
            if(ApiFactoryProvider.getFileAccessAPI().isFileExists(filePath) && whiteListPath(new File(filePath), pathToValidate).booleanValue())
                ApiFactoryProvider.getFileAccessAPI().deleteFile(filePath);
            else
                osdLogger.log(Level.INFO, (new StringBuilder()).append("File does not exists in : ").append(filePath).toString());
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in deleteFile() : ", ex);
        }
    }

    public boolean getSecureCommunicationStatus()
        throws Exception
    {
        try
        {
            // Reads the first OSDSettings row. A missing row or a null column fails the cast or
            // unboxing, and the exception is logged and rethrown to the caller.
            return ((Boolean)SyMUtil.getPersistence().get("OSDSettings", (Criteria)null).getFirstValue("OSDSettings", "ENABLE_SECURE_COMM")).booleanValue();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, (new StringBuilder()).append("Exception in getSecureCommunicationStatus() ").append(ex).toString());
            throw ex;
        }
    }

    public boolean getUSMTExpirePasswordStatus()
        throws Exception
    {
        try
        {
            return ((Boolean)SyMUtil.getPersistence().get("OSDSettings", (Criteria)null).getFirstValue("OSDSettings", "USMT_EXPIRE_PASSWORD")).booleanValue();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, (new StringBuilder()).append("Exception in getUSMTExpirePasswordStatus() ").append(ex).toString());
            throw ex;
        }
    }

    public String getUSMTDefaultUserPassword()
    {
        try
        {
            // Unlike the boolean getters, a missing password is not an error: any failure is
            // logged and an empty string is returned.
            return SyMUtil.getPersistence().get("OSDSettings", (Criteria)null).getFirstValue("OSDSettings", "USMT_USER_PASSWORD").toString();
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, (new StringBuilder()).append("UsmtUserPassword not configured Exception ").append(ex).toString());
        }
        return "";
    }

    public void changeOSDSetting(String settingType, String settingValue)
        throws Exception
    {
        try
        {
            DataObject osdSettingDo = SyMUtil.getPersistence().get("OSDSettings", (Criteria)null);
            Row osdSettingRow = osdSettingDo.getRow("OSDSettings");
            // USMT_USER_PASSWORD is stored as text, USMT_EXPIRE_PASSWORD as a primitive boolean,
            // and every other setting as a Boolean. Boolean.valueOf gives false for null or any
            // text other than "true", ignoring case.
            switch(settingType)
            {
            case "USMT_USER_PASSWORD": 
                osdSettingRow.set(settingType, settingValue);
                break;

            case "USMT_EXPIRE_PASSWORD": 
                osdSettingRow.set(settingType, Boolean.valueOf(settingValue).booleanValue());
                break;

            default:
                osdSettingRow.set(settingType, Boolean.valueOf(settingValue));
                break;
            }
            // The changed row must be marked updated in the data object before persisting, or
            // update() would write nothing.
            osdSettingDo.updateRow(osdSettingRow);
            SyMUtil.getPersistence().update(osdSettingDo);
        }
        catch(Exception ex)
        {
            osdLogger.log(Level.WARNING, "Exception in changeOSDSetting() ", ex);
            throw ex;
        }
    }

    public HashMap<String, Object> getServerDetailsHash()
        throws Exception
    {
        HashMap<String, Object> serverDetailsHash;
        DataObject osdServerDetails;
        Row serverDetailsRow;
        List columns;
        serverDetailsHash = null;
        osdServerDetails = null;
        serverDetailsRow = null;
        columns = null;
        try
        {
            serverDetailsHash = new HashMap<>();
            // Read through the cached persistence. If no server info row exists yet, it is created
            // through updateServerInfo before reading.
            osdServerDetails = SyMUtil.getCachedPersistence().get("OSDServerInfo", (Criteria)null);
            if(osdServerDetails.isEmpty())
                osdServerDetails = getInstance().updateServerInfo("OSDServerInfo");
            serverDetailsRow = osdServerDetails.getFirstRow("OSDServerInfo");
            columns = serverDetailsRow.getColumns();
            // Copies every column of the first server info row into the map, keyed by column name,
            // with its value as stored (nulls included).
            for(Iterator columnIterator = columns.iterator(); columnIterator.hasNext();)
            {
                Object column = columnIterator.next();
                String columnName = String.valueOf(column);
                serverDetailsHash.put(columnName, serverDetailsRow.get(columnName));
            }

            return serverDetailsHash;
        }
        catch(DataAccessException e)
        {
            osdLogger.log(Level.WARNING, "Caught exception while setting server details : ", e);
            throw e;
        }
        finally
        {
            serverDetailsHash = null;
            osdServerDetails = null;
            serverDetailsRow = null;
            columns = null;
        }
    }

    public byte[] createDynamicImageCreator(Long remoteOfficeID, String agentInstallType, Boolean downloadAsEXE)
    {
        // A null downloadAsEXE is treated as false, so the zip is the default.
        if(downloadAsEXE != null && downloadAsEXE.booleanValue())
            return createDynamicImageCreatorEXE(remoteOfficeID, agentInstallType);
        else
            return createDynamicImageCreatorZip(remoteOfficeID, agentInstallType);
    }

    public byte[] createDynamicImageCreatorEXE(Long remoteOfficeID, String agentInstallType)
    {
        Long customerID;
        String osdClientDataPath;
        String osdAgentPath;
        String osdAgentMSIPath32;
        String osdConfigFilePath;
        String osdAgentMSTJSONPath;
        String secureCommDetailsPath;
        customerID = null;
        osdClientDataPath = null;
        osdAgentPath = null;
        osdAgentMSIPath32 = null;
        osdConfigFilePath = null;
        osdAgentMSTJSONPath = null;
        secureCommDetailsPath = null;
        try
        {
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            osdClientDataPath = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
            osdAgentPath = OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL();
            osdAgentMSIPath32 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append("OSDAgentSetup.msi").toString();
            osdConfigFilePath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("OSDConfig.json").toString();
            osdAgentMSTJSONPath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("MSTInfo.json").toString();
            secureCommDetailsPath = checkAndGetSecureCommDetailsJSONPath(customerID);
            // Remote offices are chosen by comparing against LOCAL_OFFICE with ">", while the zip
            // path uses equals(). A null remoteOfficeID unboxes here and throws, which lands in
            // the catch and returns null.
            if(remoteOfficeID > OSDConstants.LOCAL_OFFICE)
            {
                String remoteOfficePath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("remoteOffice").append(File.separator).append(remoteOfficeID).toString();
                osdAgentMSTJSONPath = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("MSTInfo.json").toString();
                // The EXE path forces the plain remote-office install type whatever the caller
                // passed, so USMT or zero-touch types are not kept for remote offices here.
                agentInstallType = "ro_download";
            }
            // The MST info JSON must be regenerated before it is read back below, otherwise the
            // EXE would embed stale or missing office details.
            OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, agentInstallType, CustomerInfoUtil.getInstance().getCustomerId());
            JSONObject mstConfigJSON = new JSONObject();
            // Each embedded JSON is keyed by its file name without the ".json" suffix, for example
            // "OSDConfig.json" becomes the key "OSDConfig".
            mstConfigJSON.put("OSDConfig.json".replace(".json", ""), getJSONFromFile(osdConfigFilePath));
            mstConfigJSON.put("MSTInfo.json".replace(".json", ""), getJSONFromFile(osdAgentMSTJSONPath));
            mstConfigJSON.put("SecureCommDetails.json".replace(".json", ""), getJSONFromFile(secureCommDetailsPath));
            // Only the 32-bit MSI is used as the carrier for the custom data, so the returned EXE
            // carries no 64-bit package.
            return OSDApiFactoryProvider.getOSDAPI().writeCustomDataToExe(mstConfigJSON.toString(), osdAgentMSIPath32);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in createDynamicImageCreatorEXE", e);
        }
        // Null means any failure along the way; callers have to treat null as "no download" rather
        // than an empty file.
        return null;
    }

    public byte[] createDynamicImageCreatorZip(Long remoteOfficeID, String agentInstallType)
    {
        String agentMSTName;
        boolean isInstalTypeUsmt;
        boolean isInstallTypeZeroTouch;
        Long customerID;
        String osdClientDataPath;
        String osdAgentPath;
        String serverBinPath;
        String osdConfigPath;
        String osdAgentMSTPath32_offline;
        String osdAgentMSTPath64_offline;
        String osdAgentMSIPath32;
        String osdAgentMSIPath64;
        String osdAgentMSTJSONPath;
        String usmtComponentsZip32;
        String usmtComponentsZip64;
        String osdUsmtUserSettingsIni;
        String osdUsmtMigrationScripts;
        String secureCommDetailsPath;
        customerID = null;
        osdClientDataPath = null;
        osdAgentPath = null;
        serverBinPath = null;
        osdConfigPath = null;
        osdAgentMSTPath32_offline = null;
        osdAgentMSTPath64_offline = null;
        osdAgentMSIPath32 = null;
        osdAgentMSIPath64 = null;
        osdAgentMSTJSONPath = null;
        usmtComponentsZip32 = null;
        usmtComponentsZip64 = null;
        osdUsmtUserSettingsIni = null;
        osdUsmtMigrationScripts = null;
        secureCommDetailsPath = null;
        isInstalTypeUsmt = false;
        isInstallTypeZeroTouch = false;
        try
        {
            agentMSTName = "OSDAgentSetup_offline.mst";
            // A switch on a String throws NullPointerException for a null install type, which is
            // caught below and yields null. Any type not listed keeps the plain offline MST name.
            switch(agentInstallType)
            {
            case "usmtDownload": 
            case "usmt_ro_download": 
                agentMSTName = "OSDAgentSetup_usmtOffline.mst";
                isInstalTypeUsmt = true;
                break;

            case "zeroTouchDownload": 
            case "zeroTouchRoDownload": 
                agentMSTName = "OSDAgentSetup_ztdoffline.mst";
                isInstallTypeZeroTouch = true;
                break;

            default:
                break;
            }
            customerID = CustomerInfoUtil.getInstance().getCustomerId();
            osdClientDataPath = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
            osdAgentPath = OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL();
            serverBinPath = (new StringBuilder()).append(SyMUtil.getInstallationDir()).append(File.separator).append("bin").toString();
            osdConfigPath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("OSDConfig.json").toString();
            osdAgentMSTPath32_offline = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append(agentMSTName).toString();
            osdAgentMSTPath64_offline = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("64bit").append(File.separator).append(agentMSTName).toString();
            osdAgentMSIPath32 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append("OSDAgentSetup.msi").toString();
            osdAgentMSIPath64 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("64bit").append(File.separator).append("OSDAgentSetup.msi").toString();
            osdAgentMSTJSONPath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("MSTInfo.json").toString();
            usmtComponentsZip32 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("32bit").append(File.separator).append("USMTComponents.zip").toString();
            usmtComponentsZip64 = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("64bit").append(File.separator).append("USMTComponents.zip").toString();
            osdUsmtUserSettingsIni = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("osdusmtusersettings.ini").toString();
            osdUsmtMigrationScripts = (new StringBuilder()).append(osdAgentPath).append(File.separator).append("OsdUsmtMigrationScripts.zip").toString();
            secureCommDetailsPath = checkAndGetSecureCommDetailsJSONPath(customerID);
            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            // For any office other than the local one, the MST files and MST info JSON are
            // redirected into remoteOffice/<id>/32bit and 64bit under the customer's client data
            // dir, and the install type is rewritten to its remote-office form.
            if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
            {
                String remoteOfficePath = (new StringBuilder()).append(osdClientDataPath).append(File.separator).append("remoteOffice").append(File.separator).append(remoteOfficeID).toString();
                String ro32_directory = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("32bit").toString();
                String ro64_directory = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("64bit").toString();
                createDir(ro32_directory);
                createDir(ro64_directory);
                if(isInstalTypeUsmt)
                {
                    // The USMT remote-office MST keeps its usmtOffline name, while the plain and
                    // zero-touch variants are both written as OSDAgentSetup.mst.
                    osdAgentMSTPath32_offline = (new StringBuilder()).append(ro32_directory).append(File.separator).append("OSDAgentSetup_usmtOffline.mst").toString();
                    osdAgentMSTPath64_offline = (new StringBuilder()).append(ro64_directory).append(File.separator).append("OSDAgentSetup_usmtOffline.mst").toString();
                    agentInstallType = "usmt_ro_download";
                } else
                if(isInstallTypeZeroTouch)
                {
                    osdAgentMSTPath32_offline = (new StringBuilder()).append(ro32_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    osdAgentMSTPath64_offline = (new StringBuilder()).append(ro64_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    agentInstallType = "zeroTouchRoDownload";
                    OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_MANUAL_DOWNLOAD_RO_COUNT");
                } else
                {
                    osdAgentMSTPath32_offline = (new StringBuilder()).append(ro32_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    osdAgentMSTPath64_offline = (new StringBuilder()).append(ro64_directory).append(File.separator).append("OSDAgentSetup.mst").toString();
                    agentInstallType = "ro_download";
                }
                osdAgentMSTJSONPath = (new StringBuilder()).append(remoteOfficePath).append(File.separator).append("MSTInfo.json").toString();
            }
            // The local-office zero-touch counter is raised here; the remote-office counter was
            // raised inside the branch above, so each download counts once.
            if(isInstallTypeZeroTouch && remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE))
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_MANUAL_DOWNLOAD_LO_COUNT");
            // This runs after the install type was rewritten, so the JSON reflects the
            // remote-office form when one applies.
            OSDRemoteOfficeUtil.getInstance().generateMSTInfoJSON(remoteOfficeID, agentInstallType, customerID);
            // The OSD config JSON is created from the server info only when it is absent. An
            // existing file is left as it is.
            if(!fileAccessAPI.isFileExists(osdConfigPath))
                addOrUpdateServerInfoJSON(updateServerInfo("OSDServerInfo"));
            // A value of -1 marks "no MST generated". It stays -1 when installation through JSON
            // is enabled, so the MSTs are then left out of the zip.
            Long creationStatus32_offline = Long.valueOf(-1L);
            Long creationStatus64_offline = Long.valueOf(-1L);
            if(!isInstallationThroughJSONEnabled())
            {
                HashMap<String, Object> serverDetailsHash = getServerDetailsHash();
                creationStatus32_offline = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32_offline, agentInstallType, remoteOfficeID);
                creationStatus64_offline = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64_offline, agentInstallType, remoteOfficeID);
            }
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<>();
            // The installer is stored at the zip root as setup.exe. An empty folder means the zip
            // root, and an empty rename keeps the file's own name.
            addFilesToZipList(filesToZip, osdAgentPath + File.separator + "OSManagerInstallerSetup.exe", "", "setup.exe");
            addFilesToZipList(filesToZip, osdConfigPath, "", "");
            addFilesToZipList(filesToZip, serverBinPath + File.separator + "7za.exe", "", "");
            addFilesToZipList(filesToZip, osdAgentMSIPath32, "32bit", "");
            addFilesToZipList(filesToZip, osdAgentMSIPath64, "64bit", "");
            addFilesToZipList(filesToZip, osdAgentMSTJSONPath, "", "");
            addFilesToZipList(filesToZip, secureCommDetailsPath, "", "");
            // Both MSTs are added only if both were generated, so the zip never holds a 32-bit MST
            // without the 64-bit one or the other way round. Inside the zip both are renamed to
            // OSDAgentSetup.mst.
            if(creationStatus32_offline.longValue() != -1L && creationStatus64_offline.longValue() != -1L)
            {
                addFilesToZipList(filesToZip, osdAgentMSTPath32_offline, "32bit", "OSDAgentSetup.mst");
                addFilesToZipList(filesToZip, osdAgentMSTPath64_offline, "64bit", "OSDAgentSetup.mst");
            }
            // USMT extras are optional; each one is zipped only if it exists on disk, so missing
            // components give a smaller zip rather than a failure.
            if(isInstalTypeUsmt)
            {
                if(fileAccessAPI.isFileExists(usmtComponentsZip32))
                    addFilesToZipList(filesToZip, usmtComponentsZip32, "32bit", "");
                if(fileAccessAPI.isFileExists(usmtComponentsZip64))
                    addFilesToZipList(filesToZip, usmtComponentsZip64, "64bit", "");
                if(fileAccessAPI.isFileExists(osdUsmtUserSettingsIni))
                    addFilesToZipList(filesToZip, osdUsmtUserSettingsIni, "", "");
                if(fileAccessAPI.isFileExists(osdUsmtMigrationScripts))
                    addFilesToZipList(filesToZip, osdUsmtMigrationScripts, "", "");
            }
            ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            createFolderZip("", filesToZip, streamToWriteZip);
            // Success counters are raised only after the zip is written. Zero-touch takes
            // precedence, since both flags cannot be set from the switch above.
            if(isInstallTypeZeroTouch)
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_ZIP_CREATION_SUCCESS");
            else
            if(isInstalTypeUsmt)
                OSDMETrackUtil.getInstance().invokeUSMTZipCreationCountMETrackListener("USMT_COMPONENT_ZIP_CREATION_SUCCESS");
            return streamToWriteZip.toByteArray();
        }
        catch(Exception e)
        {
            // The failure counter matches the type set before the exception. If the switch itself
            // threw, both flags are still false and no counter is raised.
            if(isInstallTypeZeroTouch)
                OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_COMPONENT_ZIP_CREATION_FAILURE");
            else
            if(isInstalTypeUsmt)
                OSDMETrackUtil.getInstance().invokeUSMTZipCreationCountMETrackListener("USMT_COMPONENT_ZIP_CREATION_FAILURE");
            osdLogger.log(Level.WARNING, "Exception in createDynamicImageCreatorZip", e);
        }
        return null;
    }

    /**
     * Each entry records the source path, the folder inside the zip, and an optional new name.
     * Empty strings mean the zip root and the original name.
     */
    public void addFilesToZipList(ArrayList<Hashtable<String, String>> filesToZip, String filePath, String folderName, String renameFile)
        throws Exception
    {
        try
        {
            Hashtable<String, String> fileToZip = new Hashtable<>();
            fileToZip.put("ZIP_FILE_PATH", filePath);
            fileToZip.put("ZIP_FOLDER_NAME", folderName);
            fileToZip.put("ZIP_RENAME_FILE", renameFile);
            filesToZip.add(fileToZip);
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in addFilesToZipList", e);
            throw e;
        }
    }
}
