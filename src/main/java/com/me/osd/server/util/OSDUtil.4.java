package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.api.EvaluatorAPI;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.server.admin.OSDShareRepository;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class OSDUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

	public boolean isValidMacAddress(String macAddress) throws APIException {
		if(macAddress!=null && !macAddress.isEmpty()) {
			if (!macAddress.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
				throw new APIException("OSDCOMMON0006");
			}
		}else{
			throw new APIException("OSDCOMMON0007");
		}
		return true;
	}

	public boolean isValidServiceTag(String serviceTag) {

		if(serviceTag!=null)
			return true;
		return false;
	}
	
	public boolean isValidDiskDriveSerialNumber(String diskDriveSerialNumber) {

		if(diskDriveSerialNumber!=null &&!diskDriveSerialNumber.equals(""))
			return true;
		return false;
	}

    public Boolean isValidateWaitType(Integer waitType, Integer groupId) // for wait task type and action of task group task validate.
    {
        Boolean isValidWaitType = false;
        try {
            // Allowed pairs: wait type 1 with group 0–2, type 2 with group 0, type 3 with group 2,
            // type 4 with group 1–3. A null argument causes an unboxing exception, which is logged
            // and yields false.
            if ((waitType == 1 && (groupId >= 0 && groupId <= 2)) || (waitType == 2 && groupId == 0) || ((waitType == 3 && groupId == 2)) || (waitType == 4 && (groupId >= 1 && groupId <= 3))) {
                isValidWaitType = true;
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in isValidateWaitType : ", ex);
        }
        return isValidWaitType;
    }

    public void getDriverRepositoryDetails(String[] driverRepositoryIDs, JSONArray driverRepositoryDetailsJSON) throws Exception
    {
        try {
            SelectQuery driverRepositoryQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"));
            driverRepositoryQuery.addSelectColumn(Column.getColumn("ShareRepository", "STORAGE_LOCATION"));
            // An IN criteria over the given IDs, so the JSON array gets one object per matching
            // ShareRepository row, and IDs with no row are left out.
            Criteria resultCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), driverRepositoryIDs, QueryConstants.IN);
            driverRepositoryQuery.setCriteria(resultCriteria);
            DataObject shareRepositoryDO = SyMUtil.getPersistence().get(driverRepositoryQuery);
            Iterator<Row> shareRepositoryRows = shareRepositoryDO.getRows("ShareRepository");
            while (shareRepositoryRows.hasNext()) {
                Row shareRow = shareRepositoryRows.next();
                // Each credential field is read by position: index 0 is the name, 1 the
                // description and 2 the encryption type, which must parse as an integer. One
                // credential lookup runs per repository row.
                ArrayList<String> credentialDetails = new ArrayList<>(Arrays.asList(getInstance().getCredentialDetails(Long.valueOf(shareRow.get("SHARE_CREDENTIAL_ID").toString()))));
                Hashtable<String, String> userDomainNameHash = OSDShareRepository.getInstance().getShareUserAndDomainName(Long.valueOf(shareRow.get("SHARE_CREDENTIAL_ID").toString()), shareRow.get("STORAGE_LOCATION").toString(), credentialDetails.get(0), true);
                JSONObject storageDetails = new JSONObject();
                storageDetails.put("SHARE_REPOSITORY_ID", shareRow.get("SHARE_REPOSITORY_ID"));
                storageDetails.put("SAVE_LOCATION", shareRow.get("STORAGE_LOCATION"));
                storageDetails.put("STORAGE_TYPE", 1);
                // IP_ADDRESS, FQDN and LAST_ACCESS are not among the selected columns, so these
                // values depend on what the row carries for columns that were not asked for.
                storageDetails.put("IP_ADDRESS", shareRow.get("IP_ADDRESS"));
                storageDetails.put("FQDN", shareRow.get("FQDN"));
                storageDetails.put("LAST_ACCESS", shareRow.get("LAST_ACCESS"));
                storageDetails.put("ID", shareRow.get("SHARE_CREDENTIAL_ID"));
                storageDetails.put("DOMAIN_NAME", userDomainNameHash.get("DOMAIN_NAME"));
                storageDetails.put("COMPUTER_NAME", userDomainNameHash.get("COMPUTER_NAME"));
                storageDetails.put("NAME", credentialDetails.get(0));
                storageDetails.put("DESCRIPTION", credentialDetails.get(1));
                storageDetails.put("ENC_TYPE", Integer.parseInt(credentialDetails.get(2)));
                storageDetails.put("MEDIA_DRIVERS_TYPE", 1);
                driverRepositoryDetailsJSON.put(storageDetails);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in gerDriverRepositoryDetails : ", e);
            throw e;
        }
    }

    public void updateServerInstallTime() throws Exception {
        Boolean isServerInstallTimeUptodate = getServerInstallTimeBool();
        // A missing cache entry (null) counts as neither stale nor current, so the update runs
        // only once the flag has been stored as false.
        if (isServerInstallTimeUptodate != null && !isServerInstallTimeUptodate) {
            osdLogger.log(Level.INFO, "Updating Server Installation Time...");
            DataObject serverInfoDO = SyMUtil.getPersistence().get("OSDServerInfo", (Row) null);
            addOrUpdateServerInfoJSON(serverInfoDO);
            // The flag is set only after the server info has been written, so a failure in that
            // write leaves it false and the next call tries again.
            updateServerTimeBool(true);
        }
    }

    public Boolean getServerInstallTimeBool() throws Exception{
        String cacheKey = "OSD_SERVER_INSTALL_TIME_CACHE";
        // Both the read and the write use the same key and the same cache type 1, and they must
        // stay in step for the flag to round-trip.
        Boolean serverInstallTimeUpdated = (Boolean) ApiFactoryProvider.getCacheAccessAPI().getCache(cacheKey, 1);
        return serverInstallTimeUpdated;
    }

    public void updateServerTimeBool(Boolean isServerTimeUpToDate) throws Exception{
        String cacheKey = "OSD_SERVER_INSTALL_TIME_CACHE";
        ApiFactoryProvider.getCacheAccessAPI().putCache(cacheKey, isServerTimeUpToDate, 1);
    }

    public String getDateString(Long milliseconds) throws Exception {
        String timeStr = "--";
        try {
            Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
            Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
            // Strictly after the start of today means today; after yesterday's start means
            // yesterday; anything else gets the full event-time format. If anything throws, "--"
            // is returned.
            if (milliseconds > todayStart) {
                timeStr = I18N.getMsg("osd.common.TODAY", new Object[0]) + ", " + Utils.getTime(milliseconds, "hh:mm a");
            } else if (milliseconds > yesterdayStart) {
                timeStr = I18N.getMsg("osd.common.YESTERDAY", new Object[0]) + ", " + Utils.getTime(milliseconds, "hh:mm a");
            } else {
                timeStr = Utils.getEventTime(milliseconds);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in parsing Date ", ex);
        }
        return timeStr;
    }

    public String getDurationString(Long duration) {
        String durationStr = "";
        try {
            // Integer division on a null duration throws a NullPointerException, which is caught
            // below, so the result is "" rather than "--". Example: 90061000 ms gives days 1,
            // hours 25, mins 1, secs 1.
            long days = duration / (24 * 60 * 60 * 1000);
            // Hours is the total hour count with no modulo 24, and the assignments below replace
            // the string instead of appending to it, so any day text built above is dropped
            // whenever hours > 0.
            long hours = (duration / (60 * 60 * 1000));
            long mins = (duration / (60 * 1000)) % 60;
            long secs = duration / 1000 % 60;
            if (days > 1) {
                durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAYS", new Object[0]) + " ";
            } else if (days == 1) {
                durationStr = durationStr + days + " " + I18N.getMsg("osd.common.DAY", new Object[0]) + " ";
            }
            if (hours > 0) {
                if (hours == 1) {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOUR", new Object[0]) + " ";
                } else {
                    durationStr = hours + " " + I18N.getMsg("osd.common.HOURS", new Object[0]) + " ";
                }

            }
            if (mins > 1) {
                durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTES", new Object[0]) + " ";
            } else if (mins == 1) {
                durationStr = durationStr + mins + " " + I18N.getMsg("osd.common.MINUTE", new Object[0]) + " ";
            }
            if (secs > 0) {
                durationStr = durationStr + secs + " " + I18N.getMsg("osd.common.SECONDS", new Object[0]) + " ";
            }
            if(durationStr.isEmpty()){
                durationStr = "--";
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getDurationString : ", ex);
        }
        return durationStr;
    }

    public boolean isTftpPortBlocked(int portNo) throws Exception {
        try {
            boolean blockStatus = getInstance().isFirewallBlocked(portNo);
            osdLogger.log(Level.INFO, "TFTP Firewall Status : {0}", new Object[]{blockStatus});
            return blockStatus;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    public boolean isTftpPortInUse(int portNo) throws Exception {
        try {
            boolean useStatus = getInstance().isPortInUse(portNo);
            osdLogger.log(Level.INFO, "TFTP Use Status Status : {0}", new Object[]{useStatus});
            return useStatus;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    public boolean isWebSocketPortBlocked() throws Exception {
        try {
            int firewallStatus = getInstance().getWebSocketFirewallSettings();
            osdLogger.log(Level.INFO, "Firewall Status : {0}", new Object[]{firewallStatus});
            return firewallStatus < 0;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checkPortBlock : ", e);
            throw e;
        }
    }

    public String getSizeString(Long bytes, boolean showInSec) {
        String value = "";
        try {
            long kbsize = 1024;
            long mbsize = 1024 * kbsize;
            long gbsize = 1024 * mbsize;
            long tbsize = 1024 * gbsize;
            // Any negative size shows "--". Values below 1024 show as whole bytes without a
            // per-second unit even when showInSec is true. Example: 1536 gives "1.50" KB.
            if (bytes <= -1) {
                value = "--";
            } else if (bytes >= kbsize) {

                if (bytes >= tbsize) {
                    // The float cast loses precision on very large byte counts, but the
                    // two-decimal output hides most of that loss.
                    value = String.format("%.2f", (float) bytes / tbsize) + " " + (showInSec ? I18N.getMsg("osd.common.TB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.TB", new Object[0]));
                } else if (bytes >= gbsize && bytes < tbsize) {
                    value = String.format("%.2f", (float) bytes / gbsize) + " " + (showInSec ? I18N.getMsg("osd.common.GB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.GB", new Object[0]));
                } else if (bytes >= mbsize && bytes < gbsize) {
                    value = String.format("%.2f", (float) bytes / mbsize) + " " + (showInSec ? I18N.getMsg("osd.common.MB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.MB", new Object[0]));
                } else if (bytes >= kbsize && bytes < mbsize) {
                    value = String.format("%.2f", (float) bytes / kbsize) + " " + (showInSec ? I18N.getMsg("osd.common.KB_PER_SEC", new Object[0]) : I18N.getMsg("osd.common.KB", new Object[0]));
                }

            } else {
                value = bytes + " " + I18N.getMsg("osd.common.BYTES", new Object[0]);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception");
        }
        return value;
    }



    public Boolean killWindowsProcess(String processName) {
        //expected to call only from windows
        try {
            // The process name is joined straight into the command line. Only Windows taskkill
            // output is understood here.
            Process process = executeRuntimeCmd("taskkill /IM " + processName + " /F");
            if (process != null) {
                BufferedReader commandInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String cmdDisplay = null;
                while ((cmdDisplay = commandInput.readLine()) != null) {
                    // Success is recognised only from a stdout line that begins with SUCCESS and
                    // names the process as terminated, so output in another locale or on stderr
                    // returns false.
                    if (cmdDisplay.trim().startsWith("SUCCESS") && cmdDisplay.contains(processName) && cmdDisplay.contains("terminated")) {
                        return Boolean.TRUE;
                    }
                }
            }
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "Exception in killing windows process :", e);
        }
        return Boolean.FALSE;
    }

    public String getServerInstallationPath() {
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome();
    }

    public int isUserInWriteRole(Long loginId) {
        // The result is a role code, not a boolean. 9 means both write roles, 7 deployment write
        // only, 8 imaging write only, 5 any read role, and 2 none. Write access is checked before
        // read access.
        int role = 2;
        boolean deploymentWrite = DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Write");
        boolean deploymentRead = DMUserHandler.isUserInRole(loginId, "OSD_Deployment_Read");
        boolean imagingWrite = DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Write");
        boolean imagingRead = DMUserHandler.isUserInRole(loginId, "OSD_Imaging_Read");
        if (deploymentWrite && imagingWrite) {
            role = 9;
        } else if (deploymentWrite) {
            role = 7;
        } else if (imagingWrite) {
            role = 8;
        } else if (deploymentRead || imagingRead) {
            role = 5;
        }
        return role;
    }

    public Long getManufacturerID(String manufacturerName) throws Exception {
        try {
            osdLogger.log(Level.INFO, "getting Manufaturer details");
            // The name match is case-insensitive, so names differing only in case share one ID. If
            // no row exists, a new one is inserted.
            DataObject manufacturerDO = SyMUtil.getPersistence().get("Manufacturer", new Criteria(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"), manufacturerName, QueryConstants.EQUAL, false));
            // Check-then-insert is not atomic, so two calls at the same time can each add a row
            // for the same name.
            if (manufacturerDO.isEmpty()) {
                osdLogger.log(Level.INFO, "MANUFACTURER not exists");
                return Long.parseLong(addManufacturer(manufacturerName).toString());
            } else {
                return Long.parseLong(manufacturerDO.getFirstValue("Manufacturer", "MANUFACTURER_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getManufacturerID MANUFACTURER : " + manufacturerName, ex);
            throw ex;
        }
    }

    public Long getModelID(String modelName) throws Exception {
        try {
            osdLogger.log(Level.INFO, "getting model details");
            // Same lookup-or-insert pattern as for manufacturers, with a case-insensitive match on
            // the model name.
            DataObject manufacturerDO = SyMUtil.getPersistence().get("Model", new Criteria(Column.getColumn("Model", "MODEL_NAME"), modelName, QueryConstants.EQUAL, false));
            if (manufacturerDO.isEmpty()) {
                osdLogger.log(Level.INFO, "MODEL not exists");
                return Long.parseLong(addModel(modelName).toString());
            } else {
                return Long.parseLong(manufacturerDO.getFirstValue("Model", "MODEL_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in getModelID MODEL : " + modelName, ex);
            throw ex;
        }
    }

    private Object addModel(String modelName) throws Exception {
        try {
            Row modelRow = new Row("Model");
            modelRow.set("MODEL_NAME", modelName);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject modelDO = persistence.constructDataObject();
            modelDO.addRow(modelRow);
            persistence.add(modelDO);
            // The ID is read from the row after persistence.add, which relies on the add filling
            // in the generated key on this row.
            return modelRow.get("MODEL_ID");
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in addModel :", ex);
            throw ex;
        }
    }

    private Object addManufacturer(String manufacturerName) throws Exception {
        try {
            Row manufacturerRow = new Row("Manufacturer");
            manufacturerRow.set("MANUFACTURER_NAME", manufacturerName);
            Persistence persistence = SyMUtil.getPersistence();
            DataObject modelDO = persistence.constructDataObject();
            modelDO.addRow(manufacturerRow);
            persistence.add(modelDO);
            return manufacturerRow.get("MANUFACTURER_ID");
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception in addManufacturer :", ex);
            throw ex;
        }
    }

    public DataObject getDiskDriveType(Integer diskDriveType) throws Exception {
        try {
            Criteria diskDriveTypeCriteria = new Criteria(Column.getColumn("DiskDriveType", "DISK_DRIVE_TYPE_ID"), diskDriveType, QueryConstants.EQUAL);
            return SyMUtil.getPersistence().get("DiskDriveType", diskDriveTypeCriteria);
        } catch (Exception ex) {
            osdLogger.log(Level.INFO, "Exception in getDiskDriveType() : ", ex);
            throw ex;
        }
    }

    public String getDiskDriveTypeName(Integer diskDriveType) {
        try {
            DataObject diskDriveTypeDO = getDiskDriveType(diskDriveType);
            String diskDriveTypeName = "--";
            // An empty result gives "--". Any exception gives null, so callers must handle both.
            if (diskDriveTypeDO != null && !diskDriveTypeDO.isEmpty()) {
                diskDriveTypeName = diskDriveTypeDO.getFirstValue("DiskDriveType", "DISK_DRIVE_NAME").toString();
            }
            return diskDriveTypeName;
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getDiskDriveTypeName() : ", e);
            return null;
        }
    }

    public String getProcessorArchitecture(int architecture) throws Exception {
        String processorArchitecture = "";
        // Codes without a mapping return "--", while 65535 maps to an explicit "unknown" label.
        switch (architecture) {
            case 0:
                processorArchitecture = I18N.getMsg("osd.media.common.X_86", new Object[0]);
                break;
            case 5:
                processorArchitecture = I18N.getMsg("osd.common.ARM", new Object[0]);
                break;
            case 6:
                processorArchitecture = I18N.getMsg("osd.common.INTEL_ITANIUM", new Object[0]);
                break;
            case 9:
                processorArchitecture = I18N.getMsg("osd.media.common.AMD_64", new Object[0]);
                break;
            case 65535:
                processorArchitecture = I18N.getMsg("osd.common.UNKNOWN", new Object[0]);
                break;
            default:
                processorArchitecture = "--";
        }
        return processorArchitecture;
    }

    public Long getRootCredentialIDForDomain(String domainName, Long customerID) throws Exception {
        try {
            Long domainID = SoMADUtil.getInstance().getResourceIDForDomain(domainName, customerID);
            return getRootCredentialIDForDomain(domainID);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getRootCredentialDetailsForDomain() : ", e);
            throw e;
        }
    }

    public Long getRootCredentialIDForDomain(Long domainID) throws Exception {
        try {

            // -1 is returned when the domain has no root credential row.
            Long credentialID = -1L;
            DataObject credentialDO = SoMADUtil.getInstance().getDomainRootCredentialDO(domainID);
            if (credentialDO != null && !credentialDO.isEmpty()) {
                credentialID = Long.parseLong(credentialDO.getFirstValue("Credential", "CREDENTIAL_ID").toString());
            }
            return credentialID;
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "Exception in getRootCredentialDetailsForDomain() : ", e);
            throw e;
        }
    }

    public void updateOSDModuleState(boolean moduleState) throws Exception {
        try {
            // Only the OSDeployer module row is changed. If no such row exists, nothing is
            // written. Data access errors are logged and not rethrown.
            DataObject moduleDO = SyMUtil.getPersistence().get("DMModule", new Criteria(Column.getColumn("DMModule", "MODULE_NAME"), "OSDeployer", QueryConstants.EQUAL));
            if (!moduleDO.isEmpty()) {
                Row moduleRow = moduleDO.getRow("DMModule");
                moduleRow.set("IS_ENABLED", moduleState);
                moduleDO.updateRow(moduleRow);
                SyMUtil.getPersistence().update(moduleDO);
            }
        } catch (DataAccessException e) {
            osdLogger.log(Level.INFO, "Exception in updating OSDeployer module state: ", e);
        }
    }

    public void addOrUpdatePageClickCount(String module, String feature) {
        try {
            EvaluatorAPI evaluatorApi = ApiFactoryProvider.getEvaluatorAPI();
            // The trial click count is skipped when no evaluator API is available, but the
            // tracking listener still runs.
            if(null != evaluatorApi) {
                evaluatorApi.addOrIncrementClickCountForTrialUsers(module, feature);
            }
            OSDMETrackUtil.getInstance().invokePageClicksMETrackListener(feature);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in addOrUpdatePageClickCount() " + ex);
        }
    }

    public void deleteMSTForAllCustomers() {
        try {
            Long[] customerIdArray = CustomerInfoUtil.getInstance().getCustomerIdsFromDB();
            // A null customer array means no customers, so nothing is deleted. Each customer is
            // handled in turn.
            if (customerIdArray != null) {
                for (Long customerID : customerIdArray) {
                    deleteMST(customerID);
                }
            } else {
                osdLogger.log(Level.WARNING, "deleteMST did not execute as there are no customers");
            }
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception while getCustomerIdsFromDB");
        }
    }

}
