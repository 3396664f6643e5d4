package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.ProductUrlLoader;
import com.me.devicemanagement.framework.winaccess.WinAccessProvider;
import com.me.osd.server.constants.OSDConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Lookup and update helpers for OSD parameters, error codes, deployed-machine identities and local
 * process and port checks.
 */
public class OSDUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Opens the given port in the Windows firewall.
     */
    public boolean openFirewallPort(int portNo) throws Exception {
        try {
            // The SyMException is logged and rethrown, so callers still see the failure.
            return WinAccessProvider.getInstance().openFirewallPort(portNo);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception in openFirewallPort : ", e);
            throw e;
        }
    }

    /**
     * This method is to add the Parameter values in the OSDParams table.
     *
     * @param paramName
     * @param paramValue
     */
    public void setOSDParams(String paramName, String paramValue) {
        try {
            Row row = new Row("OSDParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);

            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            // This is a plain insert. Calling it for a name already present is handled by the
            // persistence layer, and any failure is only logged at INFO.
            SyMUtil.getPersistence().add(dataObject);
            osdLogger.log(Level.INFO, "Param Set : " + paramName + " : " + paramValue);
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "exception in setting osd parama value", e);
        }
    }

    public void setOSDCustomerParams(String paramName, String paramValue, Long customerID) {
        try {
            Row row = new Row("OSDCustomerParams");
            row.set("PARAM_NAME", paramName);
            row.set("PARAM_VALUE", paramValue);
            row.set("CUSTOMER_ID", customerID);

            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
            osdLogger.log(Level.INFO, "Param Set : {0} : {1}", new Object[]{paramName, paramValue});
        } catch (Exception e) {
            osdLogger.log(Level.INFO, "exception in setting osd parama value", e);
        }
    }

    /**
     * This method will update the OSDParams Table with the given details.
     *
     * @param paramName
     * @param paramValue
     */
    public void updateOSDParameter(String paramName, String paramValue) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"), paramName, 0, false);
            DataObject osdParamDO = SyMUtil.getPersistence().get("OSDParams", criteria);
            // This is an upsert: a missing name inserts a new row, and otherwise the first
            // matching row's value is overwritten.
            if (osdParamDO.isEmpty()) {
                setOSDParams(paramName, paramValue);
            } else {
                Row invParamRow = osdParamDO.getRow("OSDParams");
                invParamRow.set("PARAM_VALUE", paramValue);
                osdParamDO.updateRow(invParamRow);
                SyMUtil.getPersistence().update(osdParamDO);
                osdLogger.log(Level.INFO, "Parameter updated : " + paramName + " : " + paramValue);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while updating Parameter : " + paramName + " from DB.", ex);
        }
    }

    public void updateOSDCustomerParameter(String paramName, String paramValue, Long customerID) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDCustomerParams", "PARAM_NAME"), paramName, 0, false);
            DataObject osdCustomerParamsDO = SyMUtil.getPersistence().get("OSDCustomerParams", criteria);
            // Lookup is by name only, not customer id, so an existing row for another customer is
            // updated in place. The customerID is used only when inserting.
            if (osdCustomerParamsDO.isEmpty()) {
                setOSDCustomerParams(paramName, paramValue, customerID);
            } else {
                Row invParamRow = osdCustomerParamsDO.getRow("OSDCustomerParams");
                invParamRow.set("PARAM_VALUE", paramValue);
                osdCustomerParamsDO.updateRow(invParamRow);
                SyMUtil.getPersistence().update(osdCustomerParamsDO);
                osdLogger.log(Level.INFO, "Param updated : {0} : {1}", new Object[]{paramName, paramValue});
            }
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while updating Parameter : " + paramName + " from DB.", ex);
        }
    }

    /**
     * This method will return the param value for the corresponding param name from
     * the DB.
     *
     * @param paramKey
     */
    public String getOSDParameter(String paramKey) {

        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, 0, false);
            DataObject dataObject = SyMUtil.getPersistence().get("OSDParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            // A null PARAM_VALUE throws on toString. That exception is caught below, so the caller
            // gets null, just as for a missing name.
            String paramValue = dataObject.getRow("OSDParams").get("PARAM_VALUE").toString();
            return paramValue;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
            return null;
        }
    }

    public String getOSDCustomerParameter(String paramKey) {

        try {
            Column col = Column.getColumn("OSDCustomerParams", "PARAM_NAME");
            Criteria criteria = new Criteria(col, paramKey, 0, false);
            // Matches by name only, across all customers, and the first row found wins.
            DataObject dataObject = SyMUtil.getPersistence().get("OSDCustomerParams", criteria);
            if (dataObject.isEmpty()) {
                return null;
            }
            String paramValue = dataObject.getRow("OSDCustomerParams").get("PARAM_VALUE").toString();

            return paramValue;
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB", ex);
            return null;
        }
    }

    /**
     * This method will delete the paramkey
     *
     * @param paramKey
     */
    public void deleteOSDParameter(String paramKey) {
        try {
            Column col = Column.getColumn("OSDParams", "PARAM_NAME");
            Criteria crit = new Criteria(col, paramKey, 0, false);
            // Deletes every OSDParams row whose name matches. A missing name is not an error.
            SyMUtil.getPersistence().delete(crit);
        } catch (NullPointerException ex) {
            osdLogger.log(Level.SEVERE, "NullPointerException while retrieving Parameter : " + paramKey + " from DB.", ex);
        } catch (Exception ex) {
            osdLogger.log(Level.SEVERE, "Exception while retrieving Parameter : " + paramKey + " from DB.", ex);
        }
    }

    /**
     * This method is to get the DO for the Error Code
     */
    public DataObject getErrorCodeDO(int errorCode, String module) throws Exception {
        try {
            Criteria errorCriteria = new Criteria(Column.getColumn("OSDErrorCode", "ERROR_CODE"), Integer.valueOf(errorCode), 0);
            DataObject errorDO = SyMUtil.getPersistence().get("OSDErrorCode", errorCriteria);
            // The module filter applies only when the code alone matches several rows and a module
            // name is given. It also needs at least one fetched row to carry that module.
            // Otherwise every row for the code is returned, and callers take only the first.
            if ((errorDO.size("OSDErrorCode") > 1) && (module != null && !module.isEmpty())) {
                Criteria errorModuleCriteria = new Criteria(Column.getColumn("OSDErrorCode", "MODULE"), module, 0);
                if (errorDO.getRow("OSDErrorCode", errorModuleCriteria) != null) {
                    // This re-queries with both criteria, so the result holds only rows for this
                    // code and module.
                    errorDO = SyMUtil.getPersistence().get("OSDErrorCode", errorCriteria.and(errorModuleCriteria));
                }
            }
            return errorDO;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getErrorCodeDO : ", e);
            throw e;
        }
    }

    public String getReadKBURLForErrorCode(int errorCode, String module) throws Exception {
        DataObject errorDO = getErrorCodeDO(errorCode, module);
        // Callers get an empty string, never null, when no error row matches.
        String kbURL = "";
        if (!errorDO.isEmpty()) {
            Row errorCodeRow = errorDO.getFirstRow("OSDErrorCode");
            kbURL = (String) errorCodeRow.get("KB_URL");
            // "--" marks a row with no KB link, and it is returned unchanged. A null KB_URL would
            // throw here, and the exception goes to the caller.
            if (!kbURL.equals("--")) {
                // A URL ending in '?' has an empty query, so the code is appended directly with no
                // '&'. For "page?" this gives "page?" + code.
                if (kbURL.indexOf('?') != (kbURL.length() - 1)) {
                    // Splices the tracking code in right after the first '?', ahead of any
                    // existing query. For "page?id=5" this gives "page?" + code + "&id=5". With no
                    // '?', indexOf is -1, so the prefix is empty and the result is code + "&" +
                    // the whole URL.
                    kbURL = kbURL.substring(0, kbURL.indexOf('?') + 1) + ProductUrlLoader.getInstance().getValue("trackingcode") + "&" + kbURL.substring(kbURL.indexOf('?') + 1);
                } else {
                    kbURL += ProductUrlLoader.getInstance().getValue("trackingcode");
                }
            }
        }
        return kbURL;
    }

    /**
     * Tries to bind a TCP and a UDP socket on the given port.
     * Returns true if both could be bound, false on an IO error.
     */
    public boolean isPortInUse(int portNo) throws Exception {
        ServerSocket serverSocket = null;
        DatagramSocket datagramSocket = null;
        try {
            // Both a TCP and a UDP socket must bind for this to return true. If either bind fails,
            // the IOException path returns false.
            serverSocket = new ServerSocket(portNo);
            serverSocket.setReuseAddress(true);
            datagramSocket = new DatagramSocket(portNo);
            datagramSocket.setReuseAddress(true);
            return true;
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "IO Exception in port in use check");
            return false;
        } finally {
            // Both sockets are closed before returning, so a successful check does not keep the
            // port held.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
            if (serverSocket != null) {
                serverSocket.close();
            }
        }
    }

    public Boolean tftpBatCmd(String option) {
        String runCmd = "cmd /c osd-tftp.bat";
        // The option is appended with no separator, so callers must supply their own leading
        // space.
        runCmd = runCmd.concat(option);
        Process process = executeRuntimeCmd(runCmd);
        // If the command could not be run at all, the process is null and this method still
        // returns TRUE. Only a started command with a nonzero exit code gives FALSE.
        if (process != null && process.exitValue() != 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * This blocks until the command finishes. It returns null if the command could not start or
     * the wait was interrupted.
     */
    public Process executeRuntimeCmd(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            process.waitFor();
            return process;
        } catch (IOException e) {
            osdLogger.log(Level.SEVERE, "Exception in running command :" + cmd + " :", e);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean checkWindowsServiceState(String windowsServiceName) {
        try {
            // The output is read only after the command has exited, because the command runner
            // waits for completion first.
            Process process = getInstance().executeRuntimeCmd("sc query \"" + windowsServiceName + "\"");
            if (process != null) {
                BufferedReader commandInput = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String cmdDisplay = null;
                while ((cmdDisplay = commandInput.readLine()) != null) {
                    // A line counts as running only if it starts with STATE and contains both "4"
                    // and "RUNNING". Each other line is logged as not running, so one query can
                    // log that message several times before returning true.
                    if ((cmdDisplay.trim().startsWith("STATE")) && (cmdDisplay.contains("4")) && (cmdDisplay.contains("RUNNING"))) {
                        osdLogger.log(Level.INFO, "Service already running: {0}", windowsServiceName);
                        return true;
                    } else {
                        osdLogger.log(Level.INFO, "Service is not running: {0}", windowsServiceName);
                    }
                }
                // False means no line showed a running state, the command could not start, or
                // reading failed.
                return false;
            } else {
                return false;
            }
        } catch (IOException e) {
            osdLogger.log(Level.INFO, "Exception in checking windows Service State :", e);
            return false;
        }
    }

    public DataObject getMACAddrToIPAddr(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("MACAddressToIPAddress", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting MACADDRESSTOIPADDRESS DO  : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedDiskDriveSerialNumberDO(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("DiskDriveSerialNumber", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DISKDRIVESERIALNUMBER DO : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedMacAddressDO(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("DeployedMACAddresses", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESS DO  : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedMachinesDO(Criteria criteria) throws Exception {
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
            selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, 1));
            selectQuery.addJoin(new Join("DeployedMachines", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, 1));
            selectQuery.addJoin(new Join("DeployedMachines", "DiskDriveSerialNumber", new String[]{"DISK_DRIVE_SERIAL_NUMBER_ID"}, new String[]{"DISK_DRIVE_SERIAL_NUMBER_ID"}, 1));
            // All columns of the joined tables are selected, so callers can read the MAC address,
            // service tag and disk serial number rows from the one result.
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(criteria);
            return SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACHINES DO  : ", ex);
            throw ex;
        }
    }

    public DataObject getDeployedServiceTagDO(Criteria criteria) throws Exception {
        try {
            return SyMUtil.getPersistence().get("ServiceTag", criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDSERVICETAG DO  : ", ex);
            throw ex;
        }
    }

    public DataObject checkMACAddressDeployed(String macAddress) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, 0, false);

            // Only machines whose LIVE_STATUS equals the deployed status count, so known but
            // non-deployed machines give an empty result.
            Criteria statusCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);

            macAddrCrit = macAddrCrit.and(statusCriteria);

            return getDeployedMachinesDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    public DataObject checkMACAddressDeployed(Long macAddressId) throws Exception {
        try {
            Criteria macAddrCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, 0);

            Criteria statusCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);

            macAddrCrit = macAddrCrit.and(statusCriteria);

            return getDeployedMachinesDO(macAddrCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    public DataObject checkMachineDeployed(Long machineId) throws Exception {
        try {
            Criteria machineCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, 0);
            machineCrit = machineCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, 0);
            return getDeployedMachinesDO(machineCrit);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while checking machine deployed  : ", ex);
            throw ex;
        }
    }

    public DataObject checkMachineDeployed(String macAddress, String serviceTag, String diskDriveSerialNumber) throws Exception {
        try {
            // A -1 id from getMachineId yields whatever matches MACHINE_ID -1, normally an empty
            // result.
            Long machineId = getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
            return checkMachineDeployed(machineId);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting DEPLOYEDMACADDRESSES DO  : ", ex);
            throw ex;
        }
    }

    public String getMACAddressFromId(Long macAddressId) {
        try {
            // An empty result makes getFirstValue yield nothing usable, and the resulting
            // exception is caught, so null is returned. The same applies to the other id-to-value
            // lookups below.
            return getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressId, 0)).getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getMACAddressFromId : ", ex);
        }
        return null;
    }

    public String getServiceTagFromId(Long serviceTagId) {
        try {
            return getDeployedServiceTagDO(new Criteria(Column.getColumn("ServiceTag", "SERIVCE_TAG_ID"), serviceTagId, 0)).getFirstValue("ServiceTag", "SERVICE_TAG").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getServiceTagFromId : ", ex);
        }
        return null;
    }

    public String getDiskDriveSerialNumberFromId(Long diskDriveSerialNumberId) {
        try {
            return getDeployedDiskDriveSerialNumberDO(new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID"), diskDriveSerialNumberId, 0)).getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getDiskDriveSerialNumberFromId : ", ex);
        }
        return null;
    }

    public String getMACAddressFromMachineId(Long machineId) {
        try {
            return getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, 0)).getFirstValue("DeployedMACAddresses", "MAC_ADDRESS").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMACAddressFromMachineId : ", ex);
        }
        return null;
    }

    public String getServiceTagFromMachineId(Long machineId) {
        try {
            return getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, 0)).getFirstValue("ServiceTag", "SERVICE_TAG").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getServiceTagFromMachineId : ", ex);
        }
        return null;
    }

    public String getDiskDriveSerialNumberFromMachineId(Long machineId) {
        try {
            return getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, 0)).getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER").toString();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getdiskDriveSerialNumberFromMachineId : ", ex);
        }
        return null;
    }

    public Long getMACAddressID(String macAddress) {
        try {
            // Returns null when no row matches or the stored id does not parse as a long.
            return Long.parseLong(getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, 0, false)).getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMACAddressID : ", ex);
        }
        return null;
    }

    public Long getServiceTagId(String serviceTag) {
        try {
            return Long.parseLong(getDeployedServiceTagDO(new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"), serviceTag, 0, false)).getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getServiceTagId : ", ex);
        }
        return null;
    }

    public Long getDiskDriveSerialNumberID(String diskDriveSerialNumber) {
        try {
            return Long.parseLong(getDeployedDiskDriveSerialNumberDO(new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER"), diskDriveSerialNumber, 0, false)).getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception DiskDriveSerialNumberID : ", ex);
        }
        return null;
    }

    public Long getMachineId(String macAddress, String serviceTag, String diskDriveSerialNumber) throws Exception {
        // -1 is returned when no deployed machine matches the MAC address or when a lookup throws.
        // Errors are logged, not propagated, despite the throws clause.
        Long machineId = -1L;
        try {
            boolean isMacValid = getInstance().isValidMacAddress(macAddress);
            // The results of these two checks are not used, and only the MAC address affects the
            // lookup.
            isValidServiceTag(serviceTag);
            isValidDiskDriveSerialNumber(diskDriveSerialNumber);
            Long macAddressId = null;
            if (isMacValid) {
                Criteria macAddrCriteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, 0, false);
                DataObject macAddressDataObject = getInstance().getDeployedMacAddressDO(macAddrCriteria);
                if (!macAddressDataObject.isEmpty()) {
                    macAddressId = getMACAddressID(macAddress);
                }
            }
            // This query runs even when macAddressId is still null, that is, when the MAC address
            // is invalid or unknown.
            Criteria machineCrit = new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), macAddressId, 0);
            DataObject machineDataObject = getDeployedMachinesDO(machineCrit);
            if (!machineDataObject.isEmpty()) {
                // Only the first matching machine is used if several share the MAC address.
                Row machineRow = machineDataObject.getFirstRow("DeployedMachines");
                machineId = Long.parseLong(machineRow.get("MACHINE_ID").toString());
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception getMachineID : ", ex);
        }
        return machineId;
    }
}
