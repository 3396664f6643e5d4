/*
 * Serves the common REST operations of the OS deployment module: alert toggles, PXE server
 * control, server IP and domain details, per-customer feature switches, downloader tool packaging,
 * and the passcode (tool auth code) policy and lockout. Most public methods build a small HashMap
 * response. They turn an APIException into a WebApplicationException that carries
 * APIResponse.errorResponse, and they log other exceptions and rethrow them as a bare
 * WebApplicationException. Settings are kept in three places: OSDUtil parameter calls, a cache
 * entry per alert type, or the ToolAuthCodePolicy rows of one DataObject that is edited in memory
 * and written back with a single persistence update. createDownloaderToolDownloadZip zips the
 * ToolDetails.json that createDownloaderToolConfFile writes into the same folder, so the conf file
 * is expected to exist first.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.common.DMModuleHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.deployment.core.SDTaskUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDEvaluatorConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.server.util.OSDDriverLibraryUtil;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDPasscodePolicyUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.wol.WakeOnLAN;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Holds no state except its logger field. Every setting it reads or changes lives behind the
 * OSDUtil, cache and persistence calls, so separate instances see the same values.
 */
public class OSDCommonService {

    /**
     * All warnings and info messages from this service go to the shared logger named "OSDLogger".
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Returns {isAlertEnabled: boolean} for one alert type. A null or empty type is rejected as a
     * missing parameter (GENERIC0003). An unknown type fails in getAlertCacheName with
     * OSDCOMMON0012. Both errors reach the client as an error response.
     */
    public Map getAlertStatus(final String alertType) {
        try {
            final Map alertMap = new HashMap();
            if (alertType == null || alertType.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] { "alertType" });
            }
            alertMap.put("isAlertEnabled", isAlertEnabled(alertType));
            return alertMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
    }

    /**
     * Turns one alert off by caching FALSE under its cache name. No method in this class stores
     * TRUE, so isAlertEnabled reads true again only once that cache entry is absent.
     */
    public Map disableAlert(final String alertType) {
        try {
            final Map alertMap = new HashMap();
            if (alertType == null || alertType.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] { "alertType" });
            }
            alertMap.put("isAlertDisabled", disableAlertStatus(alertType));
            return alertMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
    }

    /**
     * Reports TRUE whenever putCache returns without throwing. The third argument, 3, is the same
     * value isAlertEnabled passes to getCache, so both methods address the same cache entry.
     */
    private Boolean disableAlertStatus(final String alertType) throws APIException {
        final String alertCache = this.getAlertCacheName(alertType);
        ApiFactoryProvider.getCacheAccessAPI().putCache(alertCache, Boolean.FALSE, 3);
        return Boolean.TRUE;
    }

    /**
     * Alerts are on by default. Only a cached Boolean FALSE turns one off, so a missing entry
     * (null) or a cached TRUE both give true.
     */
    private Boolean isAlertEnabled(final String alertType) throws APIException {
        final String alertCache = this.getAlertCacheName(alertType);
        final Boolean isDeleteAlertEnabled = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(alertCache, 3);
        if (isDeleteAlertEnabled != null && !isDeleteAlertEnabled) {
            return false;
        }
        return true;
    }

    /**
     * Maps the six accepted alert type strings to their cache keys. Matching is exact, so a
     * variant such as "ImageDelete" throws OSDCOMMON0012. A switch on a null String throws
     * NullPointerException, which is why the public callers check for null first.
     */
    private String getAlertCacheName(final String alertType) throws APIException {
        String alertCache = null;
        switch (alertType) {
            case "imageDelete": {
                alertCache = "IMAGE_DELETE_ALERT_CACHE";
                break;
            }
            case "templateDelete": {
                alertCache = "TEMPLATE_DELETE_ALERT_CACHE";
                break;
            }
            case "applicationDelete": {
                alertCache = "SOFTWARE_PACKAGE_ALERT_CACHE";
                break;
            }
            case "deploymentDelete": {
                alertCache = "DEPLOYMENT_STATUS_ALERT_CACHE";
                break;
            }
            case "backupDelete": {
                alertCache = "USMT_BACKUP_DELETE_ALERT_CACHE";
                break;
            }
            case "driverScanAlert": {
                alertCache = "DRIVER_SCAN_ALERT_CACHE";
                break;
            }
            default: {
                throw new APIException("OSDCOMMON0012");
            }
        }
        return alertCache;
    }

    /**
     * Reports false rather than failing when the service check throws, because
     * getPXEServiceRunningStatus catches that itself.
     */
    public Map getPXEServerRunningStatus() {
        try {
            final Map pxeServerMap = new HashMap();
            pxeServerMap.put("isPXEServerRunning", this.getPXEServiceRunningStatus());
            return pxeServerMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting PXE Server status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Starts at FALSE and keeps that value if the Windows service check throws. A caller therefore
     * cannot tell "stopped" apart from "could not be checked".
     */
    public Boolean getPXEServiceRunningStatus() {
        Boolean status = Boolean.FALSE;
        try {
            status = OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server");
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting PXE Service status..", e);
        }
        return status;
    }

    /**
     * Acts only when the PXE Windows service is not already running. If it is running, the
     * returned map is empty instead of carrying isPXEServerStarted.
     */
    public Map startPXEServer() {
        try {
            final Map pxeServerMap = new HashMap();
            if (!OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                // Success needs a zero exit code from the batch file run with -t and a second
                // service check that sees the service running. The && short-circuits, so the
                // service is re-read only after a clean exit. Only then is
                // PXE_SERVER_RUNNING_STATE set to true and the start counter tracked.
                if (this.tftpBatCmd(" -t") && OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", String.valueOf(Boolean.TRUE));
                    pxeServerMap.put("isPXEServerStarted", Boolean.TRUE);
                    OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_START_LO_COUNT");
                }
                else {
                    pxeServerMap.put("isPXEServerStarted", Boolean.FALSE);
                }
            }
            return pxeServerMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while starting PXE Server..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Works like startPXEServer in reverse. It acts only when the service is running, runs the
     * batch file with -p, and confirms the service is down before it records
     * PXE_SERVER_RUNNING_STATE false and tracks the stop counter. An already stopped service gives
     * an empty map.
     */
    public Map stopPXEServer() {
        try {
            final Map pxeServerMap = new HashMap();
            if (OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                if (this.tftpBatCmd(" -p") && !OSDUtil.getInstance().checkWindowsServiceState("ManageEngine OS Deployer PXE Server")) {
                    pxeServerMap.put("isPXEServerStopped", Boolean.TRUE);
                    OSDUtil.getInstance().changeOSDSetting("PXE_SERVER_RUNNING_STATE", String.valueOf(Boolean.FALSE));
                    OSDMETrackUtil.getInstance().invokePxeServerStatus("PXE_SERVICE_STOP_LO_COUNT");
                }
                else {
                    pxeServerMap.put("isPXEServerStopped", Boolean.FALSE);
                }
            }
            return pxeServerMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while stopping PXE Server..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Appends the option to the batch invocation, so the option must carry its own leading space.
     * For example, " -t" gives "cmd /c osd-tftp.bat -t". Returns TRUE only for exit code 0.
     * updateOSDAddonStatus calls OSDUtil's own tftpBatCmd, not this method.
     */
    private Boolean tftpBatCmd(final String option) {
        String runCmd = "cmd /c osd-tftp.bat";
        runCmd = runCmd.concat(option);
        final Process process = OSDUtil.getInstance().executeRuntimeCmd(runCmd);
        // executeRuntimeCmd returns a finished process, or null when the command could not run.
        if (process == null || process.exitValue() != 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Loads every OSDSettings row, because a null Criteria applies no filter. Errors are logged
     * and rethrown unchanged for the caller to handle.
     */
    public DataObject getOSDSettingsDO() throws Exception {
        try {
            return SyMUtil.getPersistence().get("OSDSettings", (Criteria) null);
        }
        catch (final Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in Settings DO " + ex);
            throw ex;
        }
    }

    /**
     * Reads the OSDServerInfo data object once for each of the two fields. osArchitecture is left
     * out when the factory returns null. The IP, name and restart keys are always put, even if
     * their values are null.
     */
    public Map getServerInfo() {
        try {
            final Map serverInfoMap = new HashMap();
            serverInfoMap.put("serverIPAddress", OSDUtil.getInstance().getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR"));
            serverInfoMap.put("serverComputerName", OSDUtil.getInstance().getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_NAME"));
            final String osArchitecture = OSDApiFactoryProvider.getOSDUtilAPI().getDCOSArchitecture();
            if (osArchitecture != null) {
                serverInfoMap.put("osArchitecture", osArchitecture);
            }
            serverInfoMap.put("isServerRestartRequired", OSDUtil.getInstance().isServerRestartRequired());
            return serverInfoMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting Server info..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Requires a non-empty body that carries serverIPAddress. The value is converted with
     * toString, so a number or other JSON type is validated in its text form.
     */
    public Map updateServerInfo(final Map serverInfoMap) {
        try {
            // A null body throws NullPointerException at isEmpty, which falls to the generic catch
            // and becomes a bare WebApplicationException.
            if (serverInfoMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final Map serverInfoStatusMap = new HashMap();
            if (!serverInfoMap.containsKey("serverIPAddress")) {
                throw new APIException("GENERIC0003", null, new String[] { "serverIPAddress" });
            }
            // isServerInfoUpdated is false when the submitted address equals the stored one.
            // Format errors from validateIPAddress are caught inside saveOSDServerIP and come back
            // as GENERIC0005 with their message.
            serverInfoStatusMap.put("isServerInfoUpdated", this.saveOSDServerIP(serverInfoMap.get("serverIPAddress").toString()));
            return serverInfoStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating Server Info..", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * validateIPAddress returns TRUE or throws, so this if never skips the block on a false value.
     * The stored and submitted addresses are compared as exact strings, and the database is
     * written only when they differ.
     */
    private Boolean saveOSDServerIP(final String serverIPFromUI) throws Exception {
        Boolean isIPChanged = Boolean.FALSE;
        try {
            if (this.validateIPAddress(serverIPFromUI)) {
                final String serverIPFromDB = OSDUtil.getInstance().getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR").toString();
                this.osdLogger.log(Level.INFO, "ServerIP from DB :" + serverIPFromDB);
                this.osdLogger.log(Level.INFO, "ServerIP from UI :" + serverIPFromUI);
                if (!serverIPFromDB.equals(serverIPFromUI)) {
                    // The update has no criteria, so SERVER_MAC_IPADDR is set on every
                    // DCServerInfo row. Afterwards the cached server info is rebuilt from the
                    // database before the IP-changed banner is unhidden and OSDUtil is notified,
                    // so later cache reads return the new address.
                    final UpdateQuery dcServerInfo = new UpdateQueryImpl("DCServerInfo");
                    dcServerInfo.setUpdateColumn("SERVER_MAC_IPADDR", serverIPFromUI);
                    SyMUtil.getPersistence().update(dcServerInfo);
                    SyMUtil.addOrUpdateDCServerInfoCache(SyMUtil.getDCServerInfoFromDB());
                    MessageProvider.getInstance().unhideMessage("SERVER_IP_CHANGED_CLOSABLE");
                    OSDUtil.getInstance().dcServerInfoModified(null);
                    isIPChanged = Boolean.TRUE;
                }
            }
            return isIPChanged;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating Server Ip Address...", e);
            // Every failure in this method, including validation errors, is rethrown as
            // GENERIC0005 with the original exception message.
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    public Boolean validateIPAddress(final String ipAddress) throws APIException {
        if (ipAddress != null && !ipAddress.isEmpty()) {
            if (!ipAddress.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
                throw new APIException("OSDCOMMON0013");
            }
            return Boolean.TRUE;
        }
        else {
            throw new APIException("OSDCOMMON0014");
        }
    }

    /**
     * Wraps isAutomaticDriverCollectionEnabled under the key automaticDriverCollectionStatus.
     */
    public Map getAutomaticDriverCollectionStatus() {
        try {
            final Map automaticDriverCollectionMap = new HashMap();
            automaticDriverCollectionMap.put("automaticDriverCollectionStatus", this.isAutomaticDriverCollectionEnabled());
            return automaticDriverCollectionMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting AutomaticDriverCollection status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Off by default. Only a stored value equal to "true" (ignoring case) enables it. A missing
     * parameter or any other text, such as "yes", reads as false.
     */
    public Boolean isAutomaticDriverCollectionEnabled() {
        Boolean isAutomaticDriverCollectionEnabled = Boolean.FALSE;
        final String automaticDriverCollection = OSDUtil.getInstance().getOSDCustomerParameter("AUTOMATIC_DRIVER_COLLECTION");
        if (automaticDriverCollection != null && automaticDriverCollection.equalsIgnoreCase(Boolean.TRUE.toString())) {
            isAutomaticDriverCollectionEnabled = Boolean.TRUE;
        }
        return isAutomaticDriverCollectionEnabled;
    }

    /**
     * Stores "true" for the current customer id and reports success without reading the value
     * back.
     */
    public Map enableAutomaticDriverCollection() {
        try {
            final Map automaticDriverCollectionMap = new HashMap();
            OSDUtil.getInstance().updateOSDCustomerParameter("AUTOMATIC_DRIVER_COLLECTION", Boolean.TRUE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            automaticDriverCollectionMap.put("isAutomaticDriverCollectionEnabled", Boolean.TRUE);
            return automaticDriverCollectionMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while enabling AutomaticDriverCollection..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stores "false" for the current customer id. isAutomaticDriverCollectionDisabled is always
     * TRUE once the write returns.
     */
    public Map disableAutomaticDriverCollection() {
        try {
            final Map automaticDriverCollectionMap = new HashMap();
            OSDUtil.getInstance().updateOSDCustomerParameter("AUTOMATIC_DRIVER_COLLECTION", Boolean.FALSE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            automaticDriverCollectionMap.put("isAutomaticDriverCollectionDisabled", Boolean.TRUE);
            return automaticDriverCollectionMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while disabling AutomaticDriverCollection..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Unlike automatic driver collection, this check defaults to on. A missing COMPUTER_AD_CHECK
     * parameter reads as true, and only a stored value other than "true" (ignoring case) turns it
     * off.
     */
    public Map getComputerNameADCheckStatus() {
        try {
            final Map computerNameADCheckMap = new HashMap();
            Boolean isComputerNameADCheckEnabled = Boolean.FALSE;
            final String computerNameADCheck = OSDUtil.getInstance().getOSDCustomerParameter("COMPUTER_AD_CHECK");
            if (computerNameADCheck == null || computerNameADCheck.equalsIgnoreCase(Boolean.TRUE.toString())) {
                isComputerNameADCheckEnabled = Boolean.TRUE;
            }
            computerNameADCheckMap.put("computerNameADCheckStatus", isComputerNameADCheckEnabled);
            return computerNameADCheckMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting ComputerNameADCheck status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stores "true" for the current customer. The response confirms the write, not a re-read
     * value.
     */
    public Map enableComputerNameADCheck() {
        try {
            final Map computerNameADCheckMap = new HashMap();
            OSDUtil.getInstance().updateOSDCustomerParameter("COMPUTER_AD_CHECK", Boolean.TRUE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            computerNameADCheckMap.put("isComputerNameADCheckEnabled", Boolean.TRUE);
            return computerNameADCheckMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while enabling ComputerNameADCheck..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Stores "false" for the current customer. Because of the null default in
     * getComputerNameADCheckStatus, this explicit value is the only way the check reads as off.
     */
    public Map disableComputerNameADCheck() {
        try {
            final Map computerNameADCheckMap = new HashMap();
            OSDUtil.getInstance().updateOSDCustomerParameter("COMPUTER_AD_CHECK", Boolean.FALSE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            computerNameADCheckMap.put("isComputerNameADCheckDisabled", Boolean.TRUE);
            return computerNameADCheckMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while disabling ComputerNameADCheck..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Hands out numbered default names from a counter stored under moduleSuffix. It returns the
     * current value and stores the next one. For example, with no stored value and moduleName
     * "Image", it stores "1" and returns "Image0"; the next call returns "Image1". A non-numeric
     * stored value makes parseInt throw NumberFormatException, which is not caught here.
     */
    public String getNextDefaultName(final String moduleName, final String moduleSuffix) {
        String moduleNameSuffix = OSDUtil.getInstance().getOSDParameter(moduleSuffix);
        if (moduleNameSuffix == null) {
            moduleNameSuffix = "0";
        }
        OSDUtil.getInstance().updateOSDParameter(moduleSuffix, Integer.toString(Integer.parseInt(moduleNameSuffix) + 1));
        return moduleName + moduleNameSuffix;
    }

    /**
     * Builds the image creator package for one office and returns it as a file attachment. A null
     * office id is reported as a missing parameter.
     */
    public Response downloadImageCreatorComponent(final Long remoteOfficeID, final String downloadToken ,final String resourceType, final Boolean downloadAsEXE, final HttpServletRequest servletRequest) {
        try {
            if (remoteOfficeID == null) {
                throw new APIException("GENERIC0003", null, new String[] { "remoteOfficeID" });
            }
            // Any id other than LOCAL_OFFICE must belong to an existing remote office. That is
            // checked before anything is built, so an unknown id fails before the package is
            // generated.
            if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                final OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();
                osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
            }
            // The name is "OSDImageCreator_" plus the office name. It ends in .exe only when
            // downloadAsEXE is TRUE (null counts as false), and in .zip otherwise. downloadFile
            // later strips unsafe characters from it.
            final String zipFileName = "OSDImageCreator_" + DCOSDUtil.getInstance().getRemoteOfficeName(remoteOfficeID) + ((downloadAsEXE != null && downloadAsEXE) ? ".exe" : ".zip");
            // resourceType selects the install type passed to createDynamicImageCreator. "usmt"
            // and "zeroTouch" map to their download variants, and null or any other value keeps
            // "download".
            String agentInstallType = "download";
            if (resourceType != null) {
                switch (resourceType) {
                    case "usmt":
                        agentInstallType = "usmtDownload";
                        break;
                    case "zeroTouch":
                        agentInstallType = "zeroTouchDownload";
                        break;
                }
            }
            // The package bytes are built in memory by createDynamicImageCreator and handed to
            // downloadFile together with the token and request.
            return this.downloadFile(downloadToken,servletRequest, zipFileName, OSDUtil.getInstance().createDynamicImageCreator(remoteOfficeID, agentInstallType, downloadAsEXE));
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while downloading Image creator component..", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Sends the bytes as an attachment after removing every character outside A–Z, a–z, 0–9, '.'
     * and '_' from the name. For example, "OSDImageCreator_Head Office.zip" becomes
     * "OSDImageCreator_HeadOffice.zip". The cleaned name is used in both Content-Disposition and
     * X-FileName.
     */
    public Response downloadFile(String downloadToken ,final HttpServletRequest servletRequest, String fileName, final byte[] bytesToDownload) {
        fileName = fileName.replaceAll("[^A-Za-z0-9._]", "");
        final Response.ResponseBuilder response = Response.ok();
        response.header("Pragma", "public");
        response.header("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        response.header("Expires", "0");
        response.header("Cache-Control", "public");
        response.header("Content-Description", "File Transfer");
        response.header("Content-Transfer-Encoding", "binary");
        response.header("Content-Disposition", "attachment; filename=" + fileName);
        response.header("X-FileName", fileName);
        response.entity(bytesToDownload);

        // Without a token from the caller, the current time in milliseconds becomes the cookie
        // value.
        if (downloadToken == null) {
            downloadToken = String.valueOf(System.currentTimeMillis());
        }
        // Sets the DownloadToken cookie with no path, domain or comment and a max age of 600
        // seconds. Its secure flag follows servletRequest.isSecure(), so it is marked secure only
        // for requests that arrived over HTTPS.
        NewCookie cookie = new NewCookie("DownloadToken", downloadToken, null, null, null, 600, servletRequest.isSecure());
        response.cookie(cookie);
        return response.build();
    }

    /**
     * Returns the agent details map from WakeOnLAN unchanged. Any failure becomes a bare
     * WebApplicationException.
     */
    public Map getSubnetsWithIPRange() {
        try {
            return WakeOnLAN.getInstance().dcAgentDetails();
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting subnets with IP range..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps the drive list from the Windows access provider under the key externalDiskDrives.
     */
    public Map getExternalDiskDrives() {
        final Map responseMap = new HashMap();
        try {
            final ArrayList drives = OSDWinAccessProvider.getInstance().getDiskDrive();
            responseMap.put("externalDiskDrives", drives);
            return responseMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in getExternalDiskDrives ", e);
            throw new WebApplicationException();
        }
    }

    /**
     * driversFor is a comma-separated list of categories and is rejected with the no-data error
     * when null or empty. remoteOfficeID is not checked here and goes straight into the query
     * criteria.
     */
    public Map getAvailableDriversStatus(final String driversFor, final Long remoteOfficeID) {
        try {
            if (driversFor == null || driversFor.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            return this.driversAvailabilityRes(driversFor, remoteOfficeID);
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
    }

    /**
     * For each entry in driversFor, counts the DriverLibraryDetails rows whose DRIVER_CLASS is in
     * that category's allowed classes and that are linked to the given branch office. Each
     * category key is set to whether its count is above zero. For example, "media" gives
     * isMediaDriversAvailable true when at least one matching driver is mapped to that office.
     */
    private Map driversAvailabilityRes(final String driversFor, final Long remoteOfficeID) {
        final Map responseMap = new HashMap();
        String[] driverClasses = null;
        String driverKey = "";
        Connection conn=null;
        DataSet driverRepositoryDetailsSet = null;
        // Splitting on commas keeps surrounding spaces, so " media" does not match the "media"
        // case below.
        final String[] driversForArray = driversFor.split(",");
        try {   
            for (int i = 0; i < driversForArray.length; ++i) {
                // Only "media" is recognized. It takes the driver classes from the comma-separated
                // ALLOWED_DRIVERS_CLASS parameter and sets the response key.
                switch (driversForArray[i]) {
                    case "media" : {
                        driverClasses = OSDUtil.getInstance().getOSDParameter("ALLOWED_DRIVERS_CLASS").split(",");
                        driverKey = "isMediaDriversAvailable";
                        break;
                    }
                }

                SelectQuery driverLibraryDetailsSelectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
                // Because these are inner joins, a driver counts only when it has a target OS
                // mapping whose library is a share repository assigned to a branch office. The
                // criteria then narrow that office to remoteOfficeID.
                driverLibraryDetailsSelectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping", new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
                driverLibraryDetailsSelectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                driverLibraryDetailsSelectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
                // Selects COUNT(DRIVER_CLASS) with no grouping, so the query yields exactly one
                // row, which next() moves onto.
                driverLibraryDetailsSelectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS").count());

                Criteria driverLibraryDetailsCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), driverClasses, QueryConstants.IN, false);
                driverLibraryDetailsCriteria = driverLibraryDetailsCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                driverLibraryDetailsSelectQuery.setCriteria(driverLibraryDetailsCriteria);
                
                RelationalAPI relApi=RelationalAPI.getInstance();
                // Closes the previous result before the next query, so only one DataSet is open on
                // the shared connection at a time.
                if (driverRepositoryDetailsSet != null) {
                    driverRepositoryDetailsSet.close();
                    driverRepositoryDetailsSet = null;
                }
                if (conn == null) {
                    // One connection is opened on the first pass and reused for every later entry.
                    // The finally block closes it.
                    conn=relApi.getConnection();
                }
                
                driverRepositoryDetailsSet =  relApi.executeQuery(driverLibraryDetailsSelectQuery,conn);
                driverRepositoryDetailsSet.next();
                // getLong(1) reads the count, and any positive value marks the category as
                // available.
                responseMap.put(driverKey, driverRepositoryDetailsSet.getLong(1) > 0L);
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in driversAvailabilityRes", e);
            throw new WebApplicationException();
        }
        finally{
            // Failures while closing are logged and swallowed, so they do not replace the result
            // or an exception already thrown.
            try{
                if(conn!=null){
                    conn.close();
                    driverRepositoryDetailsSet.close();
                }
            }catch(Exception ex){
                this.osdLogger.log(Level.WARNING,"Exception in closing connection...",ex);
            }
            
        }
        return responseMap;
    }

    /**
     * Accepts only the names of fields declared directly on OSDEvaluatorConstants, found by
     * reflection. Adding a constant there makes a new click name valid without any change here.
     * Any other name fails with OSDCOMMON0024.
     */
    public Map addPageClick(final String pageClick) {
        try {
            if (pageClick == null || pageClick.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[] { "pageClick" });
            }
            final List<String> pageClickList = new ArrayList<String>();
            final Field[] fields = OSDEvaluatorConstants.class.getDeclaredFields();
            for (final Field field : fields) {
                pageClickList.add(field.getName());
            }
            // The check is an exact, case-sensitive match against the field names, and the list is
            // rebuilt on every call.
            if (!pageClickList.contains(pageClick)) {
                throw new APIException("OSDCOMMON0024");
            }
            OSDUtil.getInstance().addOrUpdatePageClickCount("OS_DEPLOYMENT", pageClick);
            final Map responseMap = new HashMap();
            responseMap.put("isPageClickAdded", Boolean.TRUE);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
    }

    /**
     * Looks up the domain of the server computer by its stored SERVER_MAC_NAME. The response
     * always carries domainName, isADDomain and adDomainName. domainControllerName is added only
     * for domain members.
     */
    public Map fetchServerDomainDetails() {
        try {
            final Map serverDomainInfoMap = new HashMap();
            final String serverComputerName = OSDUtil.getInstance().getOSDServerInfoDO().getFirstValue("OSDServerInfo", "SERVER_MAC_NAME").toString();
            final Hashtable<String, String> domainDetails = OSDWinAccessProvider.getInstance().getMachineDomainDetails(serverComputerName);
            final String domainName = domainDetails.get("DomainName");
            // IsDomain is parsed with parseBoolean, so any value other than "true" (ignoring
            // case), including a missing one, means the server is not a domain member and no
            // controller lookup is made.
            final Boolean isADDomain = Boolean.parseBoolean(domainDetails.get("IsDomain"));
            serverDomainInfoMap.put("domainName", domainName);
            serverDomainInfoMap.put("isADDomain", isADDomain);
            serverDomainInfoMap.put("adDomainName", domainDetails.get("DomainDNSName"));
            if (isADDomain) {
                String domainControllerName = "";
                // A failure to reach the domain controller is logged and leaves
                // domainControllerName as an empty string, rather than failing the whole request.
                try {
                    final Hashtable<String, String> adDomainDetails = OSDWinAccessProvider.getInstance().getDomainControllerDetails(domainName);
                    domainControllerName = adDomainDetails.get("DomainControllerName");
                }
                catch (final SyMException e) {
                    this.osdLogger.log(Level.WARNING, "Exception occurred while fetching Server domain controller details..", e);
                }
                serverDomainInfoMap.put("domainControllerName", domainControllerName);
            }
            return serverDomainInfoMap;
        }
        catch (final SyMException e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching Server domain details..", e2);
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(new APIException("GENERIC0005", e2.getMessage(), new String[0])));
        }
        catch (final Exception e3) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while fetching Server domain details..", e3);
            throw new WebApplicationException();
        }
    }

    /**
     * Compares only machines not already deployed against the licenses left. For example, with 10
     * requested, 3 rows in DeployedMACAddresses and 6 licenses left, 7 > 6 gives TRUE; with 7 left
     * it gives FALSE.
     */
    public Boolean isLicenseLimitExceed(final List machineIdList) {
        try {
            final int licenseCount = OSDLicenseUtil.getInstance().getTotalLicenseLeft();
            final DataObject deployedMacAddressList = OSDUtil.getInstance().getMachineDeployedCount(machineIdList);
            int newDeploymentMachineCount = machineIdList.size();
            // A null or empty result from getMachineDeployedCount counts every requested machine
            // as new.
            if (deployedMacAddressList != null && !deployedMacAddressList.isEmpty()) {
                newDeploymentMachineCount = machineIdList.size() - deployedMacAddressList.size("DeployedMACAddresses");
            }
            if (newDeploymentMachineCount > licenseCount) {
                return Boolean.TRUE;
            }
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while checking Deployment License count", e);
            throw new WebApplicationException();
        }
        return Boolean.FALSE;
    }

    /**
     * Reports the module-enabled flag from DMModuleHandler under the key addonStatus.
     */
    public Map getOSDAddonEnableStatus() {
        try {
            final Map osdAddonStatusMap = new HashMap();
            osdAddonStatusMap.put("addonStatus", DMModuleHandler.isOSDEnabled());
            return osdAddonStatusMap;
        }
        catch (final Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception in getting OSD addon enbaled status...", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Saves the module state first. Then, only on non-MSP setups, it runs OSDUtil's TFTP batch
     * helper: -i then -t when enabling, and -p then -r when disabling.
     */
    public Map updateOSDAddonStatus(final boolean addonEnableState) {
        try {
            final Map addonStatusMap = new HashMap();
            OSDUtil.getInstance().updateOSDModuleState(addonEnableState);
            // The results of these batch calls are not checked, so addonStatus is TRUE whenever
            // nothing throws. invokeOnpremiseComponents runs only after the state change and the
            // batch steps.
            if (!CustomerInfoUtil.getInstance().isMSP()) {
                if (addonEnableState) {
                    OSDUtil.getInstance().tftpBatCmd(" -i");
                    OSDUtil.getInstance().tftpBatCmd(" -t");
                }
                else {
                    OSDUtil.getInstance().tftpBatCmd(" -p");
                    OSDUtil.getInstance().tftpBatCmd(" -r");
                }
            }
            addonStatusMap.put("addonStatus", Boolean.TRUE);
            ApiFactoryProvider.getUtilAccessAPI().invokeOnpremiseComponents();
            this.osdLogger.log(Level.INFO, "SGS proxy data sync triggered after osd enable/disable");
            return addonStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in disabling OSD Addon status...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Opens the web socket port through OSDUtil. isUnblocked means only that the call returned
     * without throwing.
     */
    public Map unblockWSPorts() {
        try {
            final Map unblockStatusMap = new HashMap();
            OSDUtil.getInstance().openWebSocketPort();
            unblockStatusMap.put("isUnblocked", Boolean.TRUE);
            return unblockStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in unblocking Websocket ports...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Opens port 69, the standard TFTP port, in the firewall. As with unblockWSPorts, the result
     * reflects only that no exception was thrown.
     */
    public Map unblockTFTPPorts() {
        try {
            final Map unblockStatusMap = new HashMap();
            OSDUtil.getInstance().openFirewallPort(69);
            unblockStatusMap.put("isUnblocked", Boolean.TRUE);
            return unblockStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in unblocking TFTP ports...", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Only names listed in OSDCommonServiceConstants.CUSTOM_MSG_NAMES may be closed. Any other
     * name fails with OSDCOMMON0029.
     */
    public Map closeOSDCustomMsgBox(final String messageName) {
        try {
            final Map msgClosedStatusMap = new HashMap();
            if (!Arrays.asList(OSDCommonServiceConstants.CUSTOM_MSG_NAMES).contains(messageName)) {
                throw new APIException("OSDCOMMON0029");
            }
            // Closing stores "true" under the message's own name as an OSD parameter, so each
            // message keeps its own closed flag.
            OSDUtil.getInstance().updateOSDParameter(messageName, "true");
            msgClosedStatusMap.put("isClosed", Boolean.TRUE);
            return msgClosedStatusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception in closing OSD Custom messages...", e2);
            throw new WebApplicationException();
        }
    }

    /**
     * Reports whether driver installation is skipped, as decided by OSDDriverLibraryUtil.
     */
    public Map getDriverInstallationStatus() {
        final Map driverInstallationStatusMap = new HashMap();
        try {
            driverInstallationStatusMap.put("isDriverInstallationSkipped", OSDDriverLibraryUtil.getInstance().isDriverInstallationSkipped());
            return driverInstallationStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting Driver installation status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Writes the same flag to SKIP_DRIVER_INSTALLATION and SKIP_DRIVER_INSTALLATION_IN_OSDA for
     * the current customer. It then reads the status back through OSDDriverLibraryUtil instead of
     * echoing the input.
     */
    public Map changeDriverInstallationDuringPostDeploymentStatus(final Boolean value) {
        try {
            final Map driverInstallationStatusMap = new HashMap();
            // A null value throws NullPointerException on toString. The generic catch turns that
            // into a bare WebApplicationException before anything is written.
            OSDUtil.getInstance().updateOSDCustomerParameter("SKIP_DRIVER_INSTALLATION", value.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            OSDUtil.getInstance().updateOSDCustomerParameter("SKIP_DRIVER_INSTALLATION_IN_OSDA", value.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            driverInstallationStatusMap.put("isDriverInstallationSkipped", OSDDriverLibraryUtil.getInstance().isDriverInstallationSkipped());
            return driverInstallationStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting changing Driver Installation status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps isPostDeploymentUIEnabled under the key postDeploymentUIStatus.
     */
    public Map getPostDeploymentUIStatus() {
        final Map postDeploymentUIStatusMap = new HashMap();
        try {
            postDeploymentUIStatusMap.put("postDeploymentUIStatus", this.isPostDeploymentUIEnabled());
            return postDeploymentUIStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting Post deployment UI status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Off unless SHOW_PD_STATUS_UI is stored as "true" (ignoring case). A missing parameter reads
     * as false.
     */
    public Boolean isPostDeploymentUIEnabled() {
        final String isPostDeploymentUIEnabled = OSDUtil.getInstance().getOSDCustomerParameter("SHOW_PD_STATUS_UI");
        return isPostDeploymentUIEnabled != null && isPostDeploymentUIEnabled.equalsIgnoreCase(Boolean.TRUE.toString());
    }

    /**
     * Reads the parameter back after writing, so isPostDeploymentUIEnabled reflects what was
     * actually stored rather than the request.
     */
    public Map enablePostDeploymentUI() {
        try {
            final Map postDeploymentUIStatusMap = new HashMap();
            OSDUtil.getInstance().updateOSDCustomerParameter("SHOW_PD_STATUS_UI", Boolean.TRUE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            postDeploymentUIStatusMap.put("isPostDeploymentUIEnabled", this.isPostDeploymentUIEnabled());
            return postDeploymentUIStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while enabling Post deployment UI status..", e);
            throw new WebApplicationException();
        }
    }

    /**
     * isPostDeploymentUIDisabled is the negation of a fresh read, so it is TRUE only if the stored
     * value no longer reads as "true".
     */
    public Map disablePostDeploymentUI() {
        try {
            final Map postDeploymentUIStatusMap = new HashMap();
            OSDUtil.getInstance().updateOSDCustomerParameter("SHOW_PD_STATUS_UI", Boolean.FALSE.toString(), CustomerInfoUtil.getInstance().getCustomerId());
            postDeploymentUIStatusMap.put("isPostDeploymentUIDisabled", !this.isPostDeploymentUIEnabled());
            return postDeploymentUIStatusMap;
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while disabling Post deployment UI status..", e);
            throw new WebApplicationException();
        }
    }
    
    /**
     * Writes ToolDetails.json into the given folder as {"ToolDetails": {...}} with the tool id,
     * tool version and tool type. Failures are logged and not rethrown, so the caller is not told
     * when the file could not be written.
     */
    public void createDownloaderToolConfFile(final String downloaderToolDetailsFolder, final Long toolID, final int toolType) {
        try {
            final JSONObject toolDetail = new JSONObject();
            toolDetail.put("TOOL_ID", toolID);
            toolDetail.put("TOOL_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getToolVersionConfProperty());
            toolDetail.put("TOOL_TYPE", toolType);
            // For toolType 2, adds the office id, auth values and proxy settings of the office
            // that the media tool belongs to, plus device OAuth values. Every other type is tied
            // to LOCAL_OFFICE.
            if (toolType == 2) {
                final DataObject mediaToolDO = SDTaskUtil.getInstance().getSDToolDetails(toolID, 2);
                if (mediaToolDO != null && !mediaToolDO.isEmpty()) {
                    // The office id comes from the first PEMediaDetails row of the tool's data
                    // object. Office details are added only when that object is non-empty.
                    final Long mediaROID = Long.parseLong(mediaToolDO.getFirstValue("PEMediaDetails", "BRANCH_OFFICE_ID").toString());
                    // Office-specific auth properties are used when present. An empty result falls
                    // back to OSDUtil's general auth properties, which must hold VALUE1 and
                    // VALUE2.
                    Properties authProps = OSDApiFactoryProvider.getOSDAPI().getDSAuthProps(mediaROID, CustomerInfoUtil.getInstance().getCustomerId());
                    if (authProps.isEmpty()) {
                        authProps = OSDUtil.getInstance().getAuthProperties();
                    }
                    toolDetail.put("VALUE1", authProps.get("VALUE1").toString());
                    toolDetail.put("VALUE2", authProps.get("VALUE2").toString());
                    toolDetail.put("REMOTE_OFFICE_ID", mediaROID);
                    final Hashtable roProxyHash = DCOSDUtil.getInstance().getProxyDetailsForRO(mediaROID);
                    // IsProxyEnabled is always written. The nested Proxy object with server, port
                    // and credentials is added only when the office's IsEnabled value parses as
                    // true.
                    final Boolean isProxyEnabled = Boolean.parseBoolean(roProxyHash.get("IsEnabled").toString());
                    toolDetail.put("IsProxyEnabled", isProxyEnabled);
                    if (isProxyEnabled) {
                        final JSONObject roProxyJSON = new JSONObject();
                        roProxyJSON.put("ServerName", roProxyHash.get("ServerName"));
                        roProxyJSON.put("Port", roProxyHash.get("Port"));
                        roProxyJSON.put("UserName", roProxyHash.get("UserName"));
                        roProxyJSON.put("Password", roProxyHash.get("Password"));
                        roProxyJSON.put("ENC_TYPE", 9);
                        toolDetail.put("Proxy", roProxyJSON);
                    }
                }
                // Device OAuth values are added for every toolType 2 call, even when no media
                // details were found. They are skipped when the properties are empty.
                final Properties deviceOAuthProps = OSDApiFactoryProvider.getOSDUtilAPI().getDeviceOAuthParams();
                if (!deviceOAuthProps.isEmpty()) {
                    toolDetail.put("DEVICE_VALUE1", deviceOAuthProps.get("DEVICE_VALUE1").toString());
                    toolDetail.put("DEVICE_VALUE2", deviceOAuthProps.get("DEVICE_VALUE2").toString());
                    toolDetail.put("DEVICE_VALUE3", deviceOAuthProps.get("DEVICE_VALUE3").toString());
                }
            }
            else {
                toolDetail.put("REMOTE_OFFICE_ID", OSDConstants.LOCAL_OFFICE);
            }
            final JSONObject downloaderToolConfigurationJSON = new JSONObject();
            downloaderToolConfigurationJSON.put("ToolDetails", toolDetail);
            // This path is built only for the log line. writeJSONToFile receives the folder and
            // file name separately.
            final String downloaderToolDetailsFilePath = downloaderToolDetailsFolder + File.separator + "ToolDetails.json";
            this.osdLogger.log(Level.INFO, "downloaderToolDetailsFilePath ::: {0}", downloaderToolDetailsFilePath);
            OSDUtil.getInstance().writeJSONToFile(downloaderToolDetailsFolder, "ToolDetails.json", downloaderToolConfigurationJSON.toString());
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in createDownloaderToolConfFile" + e);
        }
    }

    /**
     * Packs the launcher, the 32- and 64-bit downloader and dependency DLL, 7za.exe, the OSD
     * config, the images folder, ToolDetails.json and the secure-comm details into a zip held in
     * memory. Errors are logged and rethrown to the caller.
     */
    public byte[] createDownloaderToolDownloadZip(final String downloaderToolDetailsFolder, final int toolType) throws Exception {
        try {
            final Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
            final String osdAgentPath = OSDApiFactoryProvider.getOSDUtilAPI().getOSDAgentDownloadURL();
            final String osdClientDataPath = OSDImagingUtil.getInstance().getOSDClientDataDir(customerID);
            final String osdConfigPath = osdClientDataPath + File.separator + "OSDConfig.json";
            final String serverBinPath = SyMUtil.getInstallationDir() + File.separator + "bin";
            final String agent32BitArchFolderPath = osdAgentPath + File.separator + "32bit" + File.separator + "osd" + File.separator + "bin";
            final String agent64BitArchFolderPath = osdAgentPath + File.separator + "64bit" + File.separator + "osd" + File.separator + "bin";
            final String images = osdAgentPath + File.separator + "32bit" + File.separator + "osd" + File.separator + "images";
            // toolType 1 keeps the standalone names. Any other type stores the same launcher and
            // downloader binaries under the media downloader names inside the zip.
            final String launcherExeName = (toolType == 1) ? "OSDStandaloneLauncher.exe" : "OSDMediaDownloaderLauncher.exe";
            final String downloaderExeName = (toolType == 1) ? "OSDStandaloneDownloader.exe" : "OSDMediaDownloader.exe";
            final String secureCommDetailsPath = OSDUtil.getInstance().checkAndGetSecureCommDetailsJSONPath(customerID);
            final ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            // Each entry passes a source path, a "32bit", "64bit" or empty folder argument, and a
            // target name. The downloader and DLL appear twice with the same names, once per
            // architecture folder.
            OSDUtil.getInstance().addFilesToZipList(filesToZip, serverBinPath + File.separator + "7za.exe", "", "7za.exe");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, osdAgentPath + File.separator + "OSDStandaloneLauncher.exe", "", launcherExeName);
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agent32BitArchFolderPath + File.separator + "OSDStandaloneDownloader.exe", "32bit", downloaderExeName);
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agent64BitArchFolderPath + File.separator + "OSDStandaloneDownloader.exe", "64bit", downloaderExeName);
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agent32BitArchFolderPath + File.separator + "OSManagerDepends.dll", "32bit", "OSManagerDepends.dll");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, agent64BitArchFolderPath + File.separator + "OSManagerDepends.dll", "64bit", "OSManagerDepends.dll");
            // These two entries, and the secure-comm one below, pass an empty target name. The
            // images entry is a folder path rather than a single file.
            OSDUtil.getInstance().addFilesToZipList(filesToZip, osdConfigPath, "", "");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, images, "", "");
            // This picks up the file written by createDownloaderToolConfFile for the same folder.
            OSDUtil.getInstance().addFilesToZipList(filesToZip, downloaderToolDetailsFolder + File.separator + "ToolDetails.json", "", "ToolDetails.json");
            OSDUtil.getInstance().addFilesToZipList(filesToZip, secureCommDetailsPath, "", "");
            // The whole zip is built in memory and returned as one byte array, ready for
            // downloadFile.
            final ByteArrayOutputStream streamToWriteZip = new ByteArrayOutputStream();
            OSDUtil.getInstance().createFolderZip("", filesToZip, streamToWriteZip);
            return streamToWriteZip.toByteArray();
        }
        catch (final Exception e) {
            this.osdLogger.log(Level.WARNING, "Exception in zipping standalone media tool files()  : " + e);
            throw e;
        }
    }
    

    /**
     * Reads five named rows of ToolAuthCodePolicy from one data object and returns them typed:
     * length, pattern and the two lockout numbers as ints, and the lockout switch as a boolean. A
     * missing or empty policy object gives the no-data error.
     */
    public Map getPasscodePolicyInfo() {
        try {
            final Map passcodePolicyDetailsFilterMap = new HashMap();
            final DataObject passcodePolicyDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
            if (passcodePolicyDO == null || passcodePolicyDO.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME");
            // Each value is matched by TOOL_AUTH_CODE_POLICY_NAME. A stored value that is not a
            // whole number fails parseInt and ends as a bare WebApplicationException.
            final int passcodeLength = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LENGTH", QueryConstants.EQUAL, false))
                    .get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final int passcodePattern = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_PATTERN", QueryConstants.EQUAL, false))
                    .get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final boolean isPasscodePolicyEnable = Boolean.parseBoolean(passcodePolicyDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "ENABLE_TOOL_AUTH_CODE_POLICY", QueryConstants.EQUAL, false))
                    .get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final int allowedInvalidAttempt = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "ALLOWED_INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false))
                    .get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final int lockPeriod = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES", QueryConstants.EQUAL, false))
                    .get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            passcodePolicyDetailsFilterMap.put("passcodeLength", passcodeLength);
            passcodePolicyDetailsFilterMap.put("passcodePattern", passcodePattern);
            passcodePolicyDetailsFilterMap.put("isPasscodeLockoutPolicyEnabled", isPasscodePolicyEnable);
            passcodePolicyDetailsFilterMap.put("invalidPasscodeAllowed", allowedInvalidAttempt);
            passcodePolicyDetailsFilterMap.put("lockoutDurationInMinutes", lockPeriod);
            return passcodePolicyDetailsFilterMap;
        }
        catch (final APIException e2) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e2));
        }
        catch (final Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting Passcode Policy details {0}", new Object[] { ex });
            throw new WebApplicationException();
        }
    }
    
    /**
     * Validates the request, then compares each submitted value with the stored one and rewrites
     * only the rows that differ. All edits stay in the DataObject until the single persistence
     * update near the end.
     */
    public Map updatePasscodePolicy(final Map passcodePolicyMap) {
        try {
            this.validateIncomingPasscodePolicyParams(passcodePolicyMap);
            final DataObject passcodePolicyDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
            if (passcodePolicyDO == null || passcodePolicyDO.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final Map statusMap = new HashMap();
            // These three values are known to be present after validation. String.valueOf followed
            // by parseInt accepts either a JSON number or a numeric string.
            final int newPasscodeLength = Integer.parseInt(String.valueOf(passcodePolicyMap.get("passcodeLength")));
            final int newPasscodePattern = Integer.parseInt(String.valueOf(passcodePolicyMap.get("passcodePattern")));
            final boolean enablePasscodePolicy = Boolean.parseBoolean(String.valueOf(passcodePolicyMap.get("isPasscodeLockoutPolicyEnabled")));
            final Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME");
            final Criteria passcodeLengthCriteria = new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LENGTH", QueryConstants.EQUAL, false);
            final Criteria passcodePatternCriteria = new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_PATTERN", QueryConstants.EQUAL, false);
            final Criteria enablePasscodePolicyCriteria = new Criteria(toolAuthCodePolicyNameColumn, "ENABLE_TOOL_AUTH_CODE_POLICY", QueryConstants.EQUAL, false);
            final int currentPasscodeLength = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", passcodeLengthCriteria).get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final int currentPasscodePattern = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", passcodePatternCriteria).get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final boolean isPasscodePolicyEnabled = Boolean.parseBoolean(passcodePolicyDO.getRow("ToolAuthCodePolicy", enablePasscodePolicyCriteria).get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            // The flags record which of length, pattern and enablement actually changed, so
            // tracking events fire only for real changes. For example, resending a stored length
            // of 4 raises no length event.
            boolean isPasscodePatternUpdated = Boolean.FALSE;
            boolean isPasscodeLengthUpdated = Boolean.FALSE;
            boolean isPasscodePolicyEnableUpdated = Boolean.FALSE;
            // Each changed value is written back into its row of the in-memory DataObject. The row
            // is fetched again by the same criteria used to read the current value.
            if (newPasscodePattern != currentPasscodePattern) {
                final Row passcodeFilterRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", passcodePatternCriteria);
                passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", newPasscodePattern);
                passcodePolicyDO.updateRow(passcodeFilterRow);
                isPasscodePatternUpdated = Boolean.TRUE;
            }
            if (newPasscodeLength != currentPasscodeLength) {
                final Row passcodeFilterRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", passcodeLengthCriteria);
                passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", newPasscodeLength);
                passcodePolicyDO.updateRow(passcodeFilterRow);
                isPasscodeLengthUpdated = Boolean.TRUE;
            }
            if (enablePasscodePolicy != isPasscodePolicyEnabled) {
                final Row passcodeFilterRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", enablePasscodePolicyCriteria);
                passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", enablePasscodePolicy);
                passcodePolicyDO.updateRow(passcodeFilterRow);
                isPasscodePolicyEnableUpdated = Boolean.TRUE;
            }
            // Attempt limit and duration are read and compared only when the request turns lockout
            // on. With lockout off, those rows keep their stored values.
            if (enablePasscodePolicy) {
                final int newAllowedInvalidAttempt = Integer.parseInt(String.valueOf(passcodePolicyMap.get("invalidPasscodeAllowed")));
                final int newLockoutDuration = Integer.parseInt(String.valueOf(passcodePolicyMap.get("lockoutDurationInMinutes")));
                final Criteria allowedInvalidAttemptCriteria = new Criteria(toolAuthCodePolicyNameColumn, "ALLOWED_INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false);
                final Criteria lockoutDurationCriteria = new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES", QueryConstants.EQUAL, false);
                final Criteria invalidAttemptsCriteria = new Criteria(toolAuthCodePolicyNameColumn, "INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false);
                final int currentAllowedInvalidAttempt = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", allowedInvalidAttemptCriteria).get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
                final int currentLockoutDuration = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", lockoutDurationCriteria).get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
                final int currentInvalidAttempts = Integer.parseInt(passcodePolicyDO.getRow("ToolAuthCodePolicy", invalidAttemptsCriteria).get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
                if (newAllowedInvalidAttempt != currentAllowedInvalidAttempt) {
                    final Row passcodeFilterRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", allowedInvalidAttemptCriteria);
                    passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", newAllowedInvalidAttempt);
                    passcodePolicyDO.updateRow(passcodeFilterRow);
                }
                if (newLockoutDuration != currentLockoutDuration) {
                    final Row passcodeFilterRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", lockoutDurationCriteria);
                    passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", newLockoutDuration);
                    passcodePolicyDO.updateRow(passcodeFilterRow);
                }
                // When the new limit is at or below the attempts already used, the counter is
                // reset to INITIAL_AUTH_ATTEMPT. For example, with 5 failed attempts, a new limit
                // of 5 or 3 resets it, while a new limit of 6 keeps it at 5.
                if (currentInvalidAttempts >= newAllowedInvalidAttempt) {
                    final Row passcodeFilterRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", invalidAttemptsCriteria);
                    passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", OSDCommonServiceConstants.INITIAL_AUTH_ATTEMPT.toString());
                    passcodePolicyDO.updateRow(passcodeFilterRow);
                }
            }
            // Saving the policy always sets IS_SHOW_PASSCODE_POLICY_MSG to "false", so
            // getPasscodeLockDetails then reports isShowPasscodePolicyMsg as false.
            final Row passcodePolicyShowDetailRow = passcodePolicyDO.getRow("ToolAuthCodePolicy", new Criteria(Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME"), "IS_SHOW_PASSCODE_POLICY_MSG", QueryConstants.EQUAL, false));
            passcodePolicyShowDetailRow.set("TOOL_AUTH_CODE_POLICY_VALUE", Boolean.FALSE.toString());
            passcodePolicyDO.updateRow(passcodePolicyShowDetailRow);
            // One update writes every changed row together. Nothing is persisted before this
            // point, so an earlier exception leaves the stored policy untouched.
            SyMUtil.getPersistence().update(passcodePolicyDO);
            // Tracking runs only after a successful save and receives the new values with their
            // changed flags.
            this.updateMETrackDetailsForPasscodePolicy(newPasscodeLength, isPasscodeLengthUpdated, newPasscodePattern, isPasscodePatternUpdated, enablePasscodePolicy, isPasscodePolicyEnableUpdated);
            statusMap.put("passcodePolicyUpdateStatus", Boolean.TRUE);
            this.osdLogger.log(Level.INFO, "Updated passcode setting details..");
            return statusMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while updating Passcode Policy details..{0}", new Object[] { e2 });
            throw new WebApplicationException();
        }
    }
    
    /**
     * Sends at most one tracking event per changed setting. Values are bucketed: any length other
     * than 4 is tracked as six digits, and any pattern other than 2 as numeric. This matches what
     * validation allows (length 4 or 6, pattern 1 or 2).
     */
    private void updateMETrackDetailsForPasscodePolicy(final int currentPasscodeLength, final boolean isPasscodeLengthUpdated, final int currentPasscodePattern, final boolean isPasscodePatternUpdated, final boolean currentPasscodePolicyEnabled, final boolean isPasscodePolicyEnableUpdated) {
        if (isPasscodeLengthUpdated) {
            if (currentPasscodeLength == 4) {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("FOUR_DIGIT_PASSCODE");
            }
            else {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("SIX_DIGIT_PASSCODE");
            }
        }
        if (isPasscodePatternUpdated) {
            if (currentPasscodePattern == 2) {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("ALPHA_NUMERIC_PASSCODE_PATTERN");
            }
            else {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("NUMERIC_PASSCODE_PATTERN");
            }
        }
        if (isPasscodePolicyEnableUpdated) {
            if (currentPasscodePolicyEnabled) {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("PASSCODE_POLICY_ENABLED");
            }
            else {
                OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("PASSCODE_POLICY_DISABLED");
            }
        }
    }
    
    /**
     * Checks presence in a fixed order and reports the first missing name with GENERIC0003. The
     * order is passcodeLength, passcodePattern, isPasscodeLockoutPolicyEnabled, then, with lockout
     * on, invalidPasscodeAllowed and lockoutDurationInMinutes. For example, a body with only
     * passcodeLength reports passcodePattern.
     */
    private void validateIncomingPasscodePolicyParams(final Map passcodePolicyMap) throws APIException {
        String missingParam = null;
        if (passcodePolicyMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }
        missingParam = (passcodePolicyMap.containsKey("passcodeLength") ? (passcodePolicyMap.containsKey("passcodePattern") ? (passcodePolicyMap.containsKey("isPasscodeLockoutPolicyEnabled") ? null : "isPasscodeLockoutPolicyEnabled") : "passcodePattern") : "passcodeLength");
        // The lockout fields are required only when lockout is "true". With lockout off they may
        // be absent and are never read.
        if (missingParam == null && Boolean.parseBoolean(String.valueOf(passcodePolicyMap.get("isPasscodeLockoutPolicyEnabled")))) {
            missingParam = (passcodePolicyMap.containsKey("invalidPasscodeAllowed") ? (passcodePolicyMap.containsKey("lockoutDurationInMinutes") ? null : "lockoutDurationInMinutes") : "invalidPasscodeAllowed");
        }
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[] { missingParam });
        }
        // Length must be 4 or 6 and pattern 1 or 2, otherwise OSDCOMMON0034 is thrown. Non-numeric
        // values throw NumberFormatException instead, which reaches the caller's generic catch.
        if ((Integer.parseInt(passcodePolicyMap.get("passcodeLength").toString()) != 4 && Integer.parseInt(passcodePolicyMap.get("passcodeLength").toString()) != 6) || (Integer.parseInt(passcodePolicyMap.get("passcodePattern").toString()) != 1 && Integer.parseInt(passcodePolicyMap.get("passcodePattern").toString()) != 2)) {
            throw new APIException("OSDCOMMON0034");
        }
        // Here the flag is cast, so it must arrive as a Boolean object. The presence check above
        // parsed its string form instead.
        final Boolean isPasscodeLockoutPolicyEnabled = (Boolean)passcodePolicyMap.get("isPasscodeLockoutPolicyEnabled");
        // With lockout on, allowed attempts must be 1 to 25 and duration 1 to 120 minutes. For
        // example, 3 attempts and 30 minutes pass, while 0 attempts or 121 minutes fail with
        // OSDCOMMON0034.
        if (isPasscodeLockoutPolicyEnabled && (Integer.parseInt(passcodePolicyMap.get("invalidPasscodeAllowed").toString()) < 1 || Integer.parseInt(passcodePolicyMap.get("invalidPasscodeAllowed").toString()) > 25 || Integer.parseInt(passcodePolicyMap.get("lockoutDurationInMinutes").toString()) < 1 || Integer.parseInt(passcodePolicyMap.get("lockoutDurationInMinutes").toString()) > 120)) {
            throw new APIException("OSDCOMMON0034");
        }
    }
    
    /**
     * Builds the lockout view: whether the policy message should show, whether deployment is
     * locked, whether the warning banner is due along with the remaining attempts, and, when
     * locked, the limits and remaining wait time.
     */
    public Map getPasscodeLockDetails() {
        try {
            final Map passcodeLockDetailsFilterMap = new HashMap();
            final DataObject passcodeLockDetailsDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
            if (passcodeLockDetailsDO == null || passcodeLockDetailsDO.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // The locked state comes from OSDPasscodePolicyUtil rather than from the rows read
            // below.
            final boolean isToolAuthCodeLocked = OSDPasscodePolicyUtil.getInstance().isAuthCodeLocked();
            final Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME");
            final Row isShowPasscodePolicyRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "IS_SHOW_PASSCODE_POLICY_MSG", QueryConstants.EQUAL, false));
            final boolean isShowPasscodePolicy = Boolean.parseBoolean(isShowPasscodePolicyRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final Row allowedInvalidAttemptsRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "ALLOWED_INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));
            final int allowedInvalidAttempts = Integer.parseInt(allowedInvalidAttemptsRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            final Row currentInvalidAttemptsRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));
            final int currentInvalidAttempts = Integer.parseInt(currentInvalidAttemptsRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
            passcodeLockDetailsFilterMap.put("isShowPasscodePolicyMsg", isShowPasscodePolicy);
            passcodeLockDetailsFilterMap.put("isAuthCodeLocked", isToolAuthCodeLocked);
            // The alert banner is shown once about 70% of the allowed invalid attempts are used up
            if (Math.round(0.7 * allowedInvalidAttempts) == currentInvalidAttempts) {
                passcodeLockDetailsFilterMap.put("isPasscodeAlertBannerEnable", Boolean.TRUE);
                // For example, with 10 allowed, round(7.0) is 7, so at 7 used attempts the banner
                // shows with 10 - 7 + 1 = 4 remaining. The +1 counts the current attempt as still
                // available.
                passcodeLockDetailsFilterMap.put("remainingAttempts", allowedInvalidAttempts - currentInvalidAttempts + 1);
            }
            else if (currentInvalidAttempts > Math.round(0.7 * allowedInvalidAttempts) && currentInvalidAttempts <= allowedInvalidAttempts) {
                // The banner stays on from the threshold up to the limit. For example, with 10
                // allowed and 9 used, 2 attempts remain. With 11 used, the count is past the limit
                // and the banner turns off.
                passcodeLockDetailsFilterMap.put("isPasscodeAlertBannerEnable", Boolean.TRUE);
                passcodeLockDetailsFilterMap.put("remainingAttempts", allowedInvalidAttempts - currentInvalidAttempts + 1);
            }
            else {
                passcodeLockDetailsFilterMap.put("isPasscodeAlertBannerEnable", Boolean.FALSE);
            }
            // Limits and wait time are added only while locked. Otherwise the response has just
            // the message, lock and banner fields.
            if (isToolAuthCodeLocked) {
                String remainingTimeStr = null;
                final Row passcodeLockoutPeriodRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES", QueryConstants.EQUAL, false));
                final int lockoutPeriod = Integer.parseInt(passcodeLockoutPeriodRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
                final Row toolAuthCodeLockoutEndTimeRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCKOUT_END_TIME", QueryConstants.EQUAL, false));
                // The end time is stored as text and parsed with Timestamp.valueOf, which needs
                // the yyyy-[m]m-[d]d hh:mm:ss[.f...] form. Any other form throws
                // IllegalArgumentException and ends as a bare WebApplicationException.
                final String toolAuthCodeLockoutEndTime = String.valueOf(toolAuthCodeLockoutEndTimeRow.get("TOOL_AUTH_CODE_POLICY_VALUE"));
                final long time = Timestamp.valueOf(toolAuthCodeLockoutEndTime).getTime();
                final long currentTime = System.currentTimeMillis();
                // An end time that has already passed shows "00:00:00", even while the locked flag
                // is still set.
                if (time <= currentTime) {
                    remainingTimeStr = "00:00:00";
                }
                else {
                    final long remainingTime = Math.abs(time - System.currentTimeMillis());

                    // Splits the remaining milliseconds into hours, the minutes left after whole
                    // hours, and the seconds left after whole minutes. For example, 5,430,000 ms
                    // gives 1 hour, 90 − 60 = 30 minutes and 5430 − 5400 = 30 seconds, so
                    // "01:30:30". Hours are not capped at 24.
                    remainingTimeStr = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remainingTime), TimeUnit.MILLISECONDS.toMinutes(remainingTime) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingTime)), TimeUnit.MILLISECONDS.toSeconds(remainingTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingTime)));
                }
                passcodeLockDetailsFilterMap.put("invalidPasscodeAllowed", allowedInvalidAttempts);
                passcodeLockDetailsFilterMap.put("lockoutDurationInMinutes", lockoutPeriod);
                passcodeLockDetailsFilterMap.put("waitTime", remainingTimeStr);
            }
            return passcodeLockDetailsFilterMap;
        }
        catch (final APIException e2) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e2));
        }
        catch (final Exception ex) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while getting passcode lock details..{0}", new Object[] { ex });
            throw new WebApplicationException();
        }
    }
    
    /**
     * Applies admin changes to the lockout rows. isShowPasscodePolicyMsg and isAuthCodeLocked are
     * each optional, but the body must not be empty. All row edits are persisted together at the
     * end.
     */
    public Map updatePasscodeLockDetails(final Map passcodeLockDetails, final User user) {
        try {
            if (passcodeLockDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final DataObject passcodeDetailDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
            if (passcodeDetailDO == null || passcodeDetailDO.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final Map passcodeLockMap = new HashMap();
            final Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME");
            // The value is stored as its string form, so a JSON boolean true becomes "true".
            if (passcodeLockDetails.containsKey("isShowPasscodePolicyMsg")) {
                final Row passcodePolicyShowDetailRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "IS_SHOW_PASSCODE_POLICY_MSG", QueryConstants.EQUAL, false));
                passcodePolicyShowDetailRow.set("TOOL_AUTH_CODE_POLICY_VALUE", passcodeLockDetails.get("isShowPasscodePolicyMsg").toString());
                passcodeDetailDO.updateRow(passcodePolicyShowDetailRow);
            }
            if (passcodeLockDetails.containsKey("isAuthCodeLocked")) {
                // This cast needs a Boolean object. The row stores the value's string form.
                final boolean isAuthCodeLocked = (Boolean) passcodeLockDetails.get("isAuthCodeLocked");
                final Row passcodeLockDetailRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "IS_TOOL_AUTH_CODE_LOCKED", QueryConstants.EQUAL, false));
                passcodeLockDetailRow.set("TOOL_AUTH_CODE_POLICY_VALUE", passcodeLockDetails.get("isAuthCodeLocked").toString());
                passcodeDetailDO.updateRow(passcodeLockDetailRow);
                final Row passcodeInvalidAttemptDetailRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));
                // The invalid attempt counter is reset on both lock and unlock, so a manual unlock
                // also clears the used attempts.
                passcodeInvalidAttemptDetailRow.set("TOOL_AUTH_CODE_POLICY_VALUE", OSDCommonServiceConstants.INITIAL_AUTH_ATTEMPT.toString());
                passcodeDetailDO.updateRow(passcodeInvalidAttemptDetailRow);
                if (isAuthCodeLocked) {
                    final Row passcodeLockoutPeriodRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES", QueryConstants.EQUAL, false));
                    final int lockoutPeriod = Integer.parseInt(passcodeLockoutPeriodRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
                    // Locking starts a lockout period whose length comes from the stored
                    // TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES row, not from the request.
                    OSDPasscodePolicyUtil.getInstance().updateLockoutTimePeriod(lockoutPeriod);
                    OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("DEPLOYMENT_LOCKED_FROM_ADMIN");
                    final String i18nKey = "osd.common.DEPLOYMENT_LOCKED_STATUS";
                    final Object i18nArgs = I18N.getMsg("osd.common.BLOCKED", new Object[0]);
                    // Lock and unlock log the same event id and i18n key under the acting user's
                    // name. Only the localized BLOCKED or UNBLOCKED argument differs.
                    DCEventLogUtil.getInstance().addEvent(10077, user.getName(), null, i18nKey, i18nArgs, Boolean.FALSE.booleanValue(), CustomerInfoUtil.getInstance().getCustomerId());
                }
                else {
                    OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("LOCKED_DEPLOYMENT_UNBLOCK_FROM_ADMIN");
                    final String i18nKey = "osd.common.DEPLOYMENT_LOCKED_STATUS";
                    final Object i18nArgs = I18N.getMsg("osd.common.UNBLOCKED", new Object[0]);
                    DCEventLogUtil.getInstance().addEvent(10077, user.getName(), null, i18nKey, i18nArgs, Boolean.FALSE.booleanValue(), CustomerInfoUtil.getInstance().getCustomerId());
                }
            }
            // Writes the show-message, lock flag and counter row edits in one update.
            SyMUtil.getPersistence().update(passcodeDetailDO);
            passcodeLockMap.put("passcodePolicyUpdateStatus", Boolean.TRUE);
            this.osdLogger.log(Level.INFO, "Updated passcode lock details..");
            return passcodeLockMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            this.osdLogger.log(Level.WARNING, "Exception occurred while setting the passcode lock details..{0}", new Object[] { e2 });
            throw new WebApplicationException();
        }
    }
    
    /**
     * Trims the listed keys in place: the passed map itself is changed and returned. Every present
     * value becomes a String. For example, " PC1 " becomes "PC1" and the number 5 becomes "5". A
     * key mapped to null throws NullPointerException, and absent keys are skipped.
     */
    public Map trimValues(final Map map, final String[] keys) {
        final Map finalMap = map;
        for (final String key : keys) {
            if (finalMap.containsKey(key)) {
                finalMap.put(key, finalMap.get(key).toString().trim());
            }
        }
        return finalMap;
    }
    
    /**
     * Returns a map with the given key set to whether its stored parameter equals "true" (ignoring
     * case). A missing or empty parameter gives an empty map, not false.
     */
    public Map getMessageBannerStatus(final String messageBannerKey) {
        try {
            if (messageBannerKey == null || messageBannerKey.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final Map responseMap = new HashMap();
            final String status = OSDUtil.getInstance().getOSDParameter(messageBannerKey);
            // Any stored text other than "true", such as "yes", is reported as false.
            if (status != null && !status.isEmpty()) {
                responseMap.put(messageBannerKey, status.equalsIgnoreCase(Boolean.TRUE.toString()));
            }
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            throw new WebApplicationException();
        }
    }
    
    /**
     * Always stores "false" for the given key, whatever its previous value. Unlike
     * closeOSDCustomMsgBox, the key is not checked against a list of allowed names, and other
     * failures are not logged.
     */
    public Map updateMessageBannerStatus(final String messageBannerKey) {
        try {
            if (messageBannerKey == null || messageBannerKey.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            final Map responseMap = new HashMap();
            OSDUtil.getInstance().updateOSDParameter(messageBannerKey, Boolean.FALSE.toString());
            responseMap.put("isMessageBannerStatusUpdated", Boolean.TRUE);
            return responseMap;
        }
        catch (final APIException e) {
            throw new WebApplicationException(com.me.ems.framework.common.api.response.APIResponse.errorResponse(e));
        }
        catch (final Exception e2) {
            throw new WebApplicationException();
        }
    }
}
