package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadManager;
import com.me.devicemanagement.framework.server.downloadmgr.DownloadStatus;
import com.me.devicemanagement.framework.server.downloadmgr.SSLValidationType;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONException;

public class MediaService
{
    Logger mediaLogger = Logger.getLogger("OSDMediaLogger");

    private boolean downloadADKTool(final String downloadPath, final Map adkDownloadDetails, DataObject toolInstallationDO)
            throws Exception
    {
        DownloadManager downloadMgr = DownloadManager.getInstance();
        DownloadStatus downloadADKStatus =
                downloadMgr.downloadFile(adkDownloadDetails.get("adkToolDownloadURL").toString(),
                downloadPath + File.separator + "adksetup.exe", new SSLValidationType[0]);
        int errorCode = downloadADKStatus.getStatus();
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        int toolVersion = Integer.parseInt(adkDownloadDetails.get("winPEToolVersion").toString());
        // return if error code is not equal to zero
        if (errorCode != 0)
        {
            toolDownloadRow.set("PE_TOOL_STATUS", 0);
            toolDownloadRow.set("REMARKS", downloadADKStatus.getErrorMessage());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_ADK_FAILED", toolVersion, true, errorCode, 2);
            mediaLogger.log(Level.INFO, "[downloadADKTool] Deployment kit tool version : {0} download failed  {1} ",
                    new Object[] { toolVersion, downloadADKStatus.getErrorMessage() });

            return false;
        }
        long downloadedSize = 0L;

        long adkToolDownloadSize = Long.parseLong(adkDownloadDetails.get("adkToolDownloadSize").toString());
        // download the deployment kit layout if download status code is zero
        Process adkToolDownloadProcess =
                new ProcessBuilder(new String[] { downloadPath + File.separator + "adksetup.exe",
                "/layout", downloadPath + "InstallSetup", "/log", "\"" + downloadPath + "Logs" + File.separator
                        + "adkDownloadSetupLog.txt" + "\"", "/quiet" }).start();

        while (downloadedSize * 100L / adkToolDownloadSize <= 85L)
        {
            downloadedSize = OSDUtil.getInstance().getFolderSize(downloadPath, null);
            toolDownloadRow.set("COMPLETED_PERCENT", new Long(downloadedSize * 40L / adkToolDownloadSize).intValue());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            if (!adkToolDownloadProcess.isAlive())
            {
                break;
            }
            Thread.sleep(10000L);
        }
        adkToolDownloadProcess.waitFor();
        int exitValue = adkToolDownloadProcess.exitValue();
        //when exit value is not zero, installation of deployment tool is failed so return
        if (exitValue == 0)
        {
            toolDownloadRow.set("COMPLETED_PERCENT", 40);
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            return true;
        }
        OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_ADK_FAILED", toolVersion, true, exitValue,
                2);
        String failureRemarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue);
        mediaLogger.log(Level.INFO, "Deployment kit tool version : {0} installation failed  {1} ", new Object[] {
                toolVersion, failureRemarks });
        //delete the downloaded files
        if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
        {
            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
        }
        //verify if the download is stopped by the user or failed due to any error
        Object stoppedPEToolIDObj = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
        if ((stoppedPEToolIDObj != null)
                && (toolID.longValue() == Long.parseLong(stoppedPEToolIDObj.toString())))
        {
            ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
            return false;
        }
        toolDownloadRow.set("PE_TOOL_STATUS", 0);
        toolDownloadRow.set("REMARKS", OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);
        return false;
    }

    public void startToolDownload(final String downloadPath, final String installPath, final boolean deleteDownload,
            final long peToolId, final Map adkDownloadDetails, final Boolean isRetry, final Long remoteOfficeId) throws JSONException
    {
        new Thread()
        {
            @Override
            public void run()
            {
                OSDUtil.getInstance().killWindowsProcess("adksetup.exe");
                OSDUtil.getInstance().killWindowsProcess("adkwinpesetup.exe");
                String detectedPath = null;

                boolean isUnInstalled = false;
                String installationPath = installPath;
                OSDUtil.getInstance().updateOSDParameter("DeploymentKitInstall", "false");
                int toolVersion = Integer.parseInt(adkDownloadDetails.get("winPEToolVersion").toString());
                mediaLogger
                        .log(Level.INFO,
                                "[startToolDownload] Going to download and install Deployment kit tool version : {0} to path  {1}",
                                new Object[] { toolVersion, downloadPath });
                DataObject toolInstallationDO = null;
                Row toolDownloadRow = null;
                Map winPEInstalledDetails = null;
                List<Map> winPEList;
                try
                {
                    winPEList = getWinPeTools(toolVersion, "isDeploymentToolsAvailable,isUsmtAvailable,isWindowsPe,isPeUsable,peToolPath", remoteOfficeId);
                    if (!winPEList.isEmpty())
                    {
                        winPEInstalledDetails = winPEList.get(0);
                    }
                }
                catch (APIException ex)
                {
                    mediaLogger.log(Level.INFO, "Tool not installed for tool version = {0}", toolVersion);
                }
                try
                {
                    if (peToolId != -1L)
                    {
                        Criteria toolStatusCriteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_ID"),
                                Long.valueOf(peToolId), 0);
                        toolInstallationDO = MediaUtil.getInstance().getPeToolInstallationDO(toolStatusCriteria);
                        toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
                        if (isRetry)
                        {
                            String remarks = toolDownloadRow.get("REMARKS").toString();
                            if (remarks.contains("Additional programs will have to be installed to the previously selected install path"))
                            {
                                detectedPath = remarks
                                        .split("Additional programs will have to be installed to the previously selected install path")[1];
                                detectedPath = detectedPath.substring(0, detectedPath.length() - 1);
                                installationPath = detectedPath;
                            }
                        }
                        if (detectedPath != null)
                        {
                            toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", detectedPath);
                        }
                        toolDownloadRow.set("PE_TOOL_STATUS", 2);
                        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.common.DOWNLOAD_PROGRESS"));
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                    }
                    else
                    {
                        toolInstallationDO = SyMUtil.getPersistence().constructDataObject();
                        toolDownloadRow = new Row("PEToolInstallationDetails");
                        toolDownloadRow.set("PE_TOOL_DOWNLOAD_PATH", downloadPath);
                        toolDownloadRow.set("PE_TOOL_STATUS", 2);
                        toolDownloadRow.set("INSTALL_DEPLOY_TOOL", true);
                        toolDownloadRow.set("INSTALL_USMT", true);
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("PE_TOOL_VERSION", toolVersion);
                        toolDownloadRow.set("PE_TOOL_INSTALLATION_PATH", installPath);
                        toolDownloadRow.set("PE_TOOL_DELETE", deleteDownload);
                        toolDownloadRow.set("BRANCH_OFFICE_ID", remoteOfficeId);
                        toolDownloadRow.set("COMPLETED_PERCENT", 0);
                        toolDownloadRow.set("REMARKS", I18N.getMsg("osd.common.DOWNLOAD_PROGRESS"));
                        toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                        toolInstallationDO.addRow(toolDownloadRow);
                        SyMUtil.getPersistence().add(toolInstallationDO);
                    }
                    if ((winPEInstalledDetails != null)
                            && Boolean.valueOf(winPEInstalledDetails.get("isPEToolUpgradeAvailable").toString())
                                    .booleanValue())
                    {
                        isUnInstalled = unInstallOldADKTool(downloadPath);
                    }
                    if (isUnInstalled
                            || (winPEInstalledDetails == null)
                            || (Integer.parseInt(winPEInstalledDetails.get("isDeploymentToolsAvailable").toString()) == 0 || Integer
                                    .parseInt(winPEInstalledDetails.get("isUsmtAvailable").toString()) == 0))
                    {
                        if (!downloadADKTool(downloadPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                        if (!installADKTool(downloadPath, installationPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                    }
                    else
                    {
                        toolDownloadRow.set("COMPLETED_PERCENT", 50);
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                        mediaLogger.log(Level.INFO, "ADK Deployment kit tool version : {0} already installed.", new Object[] { toolVersion });
                    }

                    if (isUnInstalled
                            || (winPEInstalledDetails == null)
                            || (Integer.parseInt(winPEInstalledDetails.get("isWindowsPe").toString()) == 0))
                    {

                        if (!downloadWinPEADKTool(downloadPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                        if (!installWinPEADKTool(downloadPath, installationPath, adkDownloadDetails, toolInstallationDO))
                        {
                            return;
                        }
                    }
                    else
                    {
                        if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
                        {
                            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(downloadPath);
                        }

                        mediaLogger.log(Level.INFO, "Windows PE Kit already downloaded version :{0} ", new Object[] { toolVersion });

                        toolDownloadRow.set("PE_TOOL_STATUS", 1);
                        toolDownloadRow.set("INSTALL_WINDOWS_PE", true);
                        toolDownloadRow.set("COMPLETED_PERCENT", 100);
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                    }

                    OSDMETrackUtil.getInstance().invokePEToolSuccessMETrackListener("TOOL_SUCCESS", toolVersion);
                    if(isUnInstalled)
                    {
                        updateMediaStatusRecreate(toolVersion);
                    }
                }
                catch (Exception e)
                {
                    mediaLogger.log(Level.WARNING, "Caught exception while downloading WinPE tool:", e);
                    toolDownloadRow.set("PE_TOOL_STATUS", 0);
                    mediaLogger.log(Level.WARNING, "Caught exception while downloading WinPE tool:", e);
                    toolDownloadRow.set("PE_TOOL_STATUS", 0);
                    toolDownloadRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                    if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
                    {
                        try
                        {
                            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
                        }
                        catch (Exception ee)
                        {
                            mediaLogger.log(Level.WARNING, "Caught exception while deleting downloaded path", ee);
                        }
                    }
                    OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_FAILED", toolVersion, true, 0L, 2);
                    try
                    {
                        toolInstallationDO.updateRow(toolDownloadRow);
                        SyMUtil.getPersistence().update(toolInstallationDO);
                    }
                    catch (DataAccessException sqle)
                    {
                        mediaLogger.log(Level.WARNING, "Caught exception while updating download failure status :", sqle);
                    }
                }
            }
        }.start();
	}

    private void updateMediaStatusRecreate(int toolVersion) {
       OSDPEMediaUtil.getInstance().stopMediaCreationProgress();
       Criteria mediaCreatedCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),
                MediaServiceConstants.MEDIA_CREATED_STATUSES, 8);
        mediaCreatedCriteria = mediaCreatedCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_TOOL_VERSION"), toolVersion, 0));
        try{
            DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaCreatedCriteria);
            mediaDO.set("PEMediaDetails", "MEDIA_STATUS", 16);
            mediaDO.set("PEMediaDetails", "REMARKS", I18N.getMsg("osd.media.tool.NEW_VERSION_RECREATE_MEDIA"));
            SyMUtil.getPersistence().update(mediaDO);
        }
        catch(DataAccessException exp)
        {
            mediaLogger.log(Level.INFO, "[updateMediaStatusRecreate] Exception while update media status to recreate",exp);
        }
    }

    private Boolean downloadWinPEADKTool(final String downloadPath, final Map adkDownloadDetails, DataObject toolInstallationDO) throws Exception
    {
        DownloadManager downloadMgr = DownloadManager.getInstance();
        DownloadStatus downloadADKStatus;
        downloadADKStatus = downloadMgr.downloadFile(adkDownloadDetails.get("adkWinPEToolDownloadURL").toString(), downloadPath
                + File.separator + "adkwinpesetup.exe", new SSLValidationType[0]);
        int errorCode = downloadADKStatus.getStatus();
        Row toolDownloadRow = toolInstallationDO.getRow("PEToolInstallationDetails");
        Long toolID = Long.parseLong(toolDownloadRow.get("PE_TOOL_ID").toString());
        toolDownloadRow.set("PE_TOOL_STATUS", 2);
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);
        int toolVersion = Integer.parseInt(adkDownloadDetails.get("winPEToolVersion").toString());
        if (errorCode != 0)
        {
            toolDownloadRow.set("PE_TOOL_STATUS", 0);
            toolDownloadRow.set("REMARKS", downloadADKStatus.getErrorMessage());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            mediaLogger.log(Level.INFO, "[downloadADKTool] Deployment kit tool version : {0} download failed  {1} ", new Object[] {
                    toolVersion, downloadADKStatus.getErrorMessage() });
            OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_WINPE_ADK_FAILED", toolVersion, true, errorCode, 2);

            return false;
        }

        long downloadedSize = 0L;

        long adkWinPEToolDownloadSize = Long.parseLong(adkDownloadDetails.get("adkWinPEToolDownloadSize").toString());
        long existingFolderSize = OSDUtil.getInstance().getFolderSize(downloadPath, null);
        Long existingPercentage = Long.parseLong(toolDownloadRow.get("COMPLETED_PERCENT").toString());
        Process adkWinPEToolDownloadProcess = new ProcessBuilder(new String[] {
                downloadPath + File.separator + "adkwinpesetup.exe", "/layout",
                downloadPath + "InstallSetup", "/log",
                "\"" + downloadPath + "Logs" + File.separator + "adkWinPEDownloadSetupLog.txt" + "\"", "/quiet" }).start();

        while ((downloadedSize * 100L / adkWinPEToolDownloadSize) <= 85L)
        {
            downloadedSize = OSDUtil.getInstance().getFolderSize(downloadPath, null) - existingFolderSize;
            toolDownloadRow.set("COMPLETED_PERCENT", existingPercentage + new Long((downloadedSize * 40L) / adkWinPEToolDownloadSize).intValue());
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            if (!adkWinPEToolDownloadProcess.isAlive())
            {
                break;
            }
            Thread.sleep(10_000L);
        }
        adkWinPEToolDownloadProcess.waitFor();

        int exitValue = adkWinPEToolDownloadProcess.exitValue();
        if (exitValue == 0)
        {
            toolDownloadRow.set("COMPLETED_PERCENT", 90);
            toolInstallationDO.updateRow(toolDownloadRow);
            SyMUtil.getPersistence().update(toolInstallationDO);
            return true;
        }
        Object stoppedPEToolIDObj = ApiFactoryProvider.getCacheAccessAPI().getCache("STOPPED_PE_TOOL_ID", 2);
        if (Boolean.valueOf(toolDownloadRow.get("PE_TOOL_DELETE").toString()))
        {
            ApiFactoryProvider.getFileAccessAPI().forceDeleteDirectory(downloadPath);
        }
        if ((stoppedPEToolIDObj != null) && (toolID.longValue() == Long.parseLong(stoppedPEToolIDObj.toString())))
        {
            ApiFactoryProvider.getCacheAccessAPI().removeCache("STOPPED_PE_TOOL_ID", 2);
            return false;
        }
        String failureRemarks = OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue);
        toolDownloadRow.set("PE_TOOL_STATUS", 0);
        toolDownloadRow.set("REMARKS", OSDWinAccessProvider.getInstance().getSystemErrorMsg(exitValue));
        toolInstallationDO.updateRow(toolDownloadRow);
        SyMUtil.getPersistence().update(toolInstallationDO);
        OSDMETrackUtil.getInstance().invokePEToolFailedMETrackListener("TOOL_WINPE_ADK_FAILED", toolVersion, true,
                exitValue, 2);
        mediaLogger.log(Level.INFO, "Deployment kit tool version : {0} installation failed  {1} ", new Object[] {
                toolVersion, failureRemarks });
        return false;
    }
}
