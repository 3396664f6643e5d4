/*
 * Sends Wake-on-LAN for the target machines of one OSD deployment task. The task id is read from
 * the scheduler properties. From it the code builds an IP-to-subnet table and a MAC-to-IP map, and
 * reads the socket close time from OSDParams, falling back to 100 ms. These values fill a
 * WakeOnLANDetails object, which is passed to a new WakeOnLAN. Each lookup catches its own
 * exceptions and returns whatever it had collected, so a failed query gives an empty or partial
 * map rather than stopping the send. executeTask has no catch of its own.
 */
package com.me.osd.server.scheduler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDTaskConfigUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.wol.WakeOnLAN;
import com.me.osd.server.wol.WakeOnLANDetails;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WOLTask extends ApiFactoryProvider implements SchedulerExecutionInterface {

    private Logger osdLogger = Logger.getLogger("OSDWolLogger");

    public void executeTask(final Properties taskProps) {
        osdLogger.log(Level.INFO, "Executing WOLTask...");
        // A missing "osdTaskID" makes toString throw NullPointerException, and a non-numeric value
        // makes parseLong throw. Either error leaves executeTask and goes to the scheduler.
        Long osdTaskID = Long.parseLong(taskProps.get("osdTaskID").toString());
        triggerWakeOnLAN(osdTaskID);
        osdLogger.log(Level.INFO, "WOLTask Executed...");
    }

    private void triggerWakeOnLAN(Long osdTaskID) {
        Hashtable<String, String> ipSubnetHash = getIPSubnetHash(osdTaskID);
        HashMap<String, String> macIPHash = getMACIPHashMap(osdTaskID);
        WakeOnLANDetails wolDetails = new WakeOnLANDetails();
        wolDetails.ipSubnetHash = ipSubnetHash;
        wolDetails.macIPHash = macIPHash;
        wolDetails.socketCloseTimeInMilliSecs = getWolScoketCloseTime();
        // The new object is not kept, so all remaining work belongs to its constructor.
        new WakeOnLAN(wolDetails);
    }

    private long getWolScoketCloseTime() {
        // The 100 ms default is kept when there is no matching OSDParams row or when reading the
        // row fails.
        long socketCloseTime = 100;
        try {
            final Criteria paramCrit = new Criteria(Column.getColumn("OSDParams", "PARAM_NAME"), "WOL_SOCKET_CLOSE_TIME_IN_MILLI_SECOND", QueryConstants.EQUAL);
            final DataObject dataObject = SyMUtil.getPersistence().get("OSDParams", paramCrit);
            if (!dataObject.isEmpty()) {
                final Iterator<Row> iterator = dataObject.getRows("OSDParams");
                // Only the first matching row is read.
                final Row row = iterator.next();
                // A value such as "250" gives 250. A non-integer value throws, and the catch
                // returns the default.
                socketCloseTime = Integer.parseInt(row.get("PARAM_VALUE").toString());
            }
            return socketCloseTime;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in fetching WOL socket close time: ", e);
        }
        return socketCloseTime;
    }

    /**
     * Left-joins the task's target machines to MACAddressToIPAddress and keys the result by IP
     * address. When an IP appears on several rows, the subnet from the last row read wins.
     */
    public Hashtable<String, String> getIPSubnetHash(Long osdTaskID) {
        Hashtable<String, String> ipSubnetHash = new Hashtable<String, String>();
        try {
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            // LEFT_JOIN keeps targets that have no address row, but only the MACAddressToIPAddress
            // rows are walked below.
            selectQuery.addJoin(new Join("OSDTaskTargetMachines", "MACAddressToIPAddress", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column("MACAddressToIPAddress", "IP_ADDRESS"));
            selectQuery.addSelectColumn(new Column("MACAddressToIPAddress", "SUBNET_MASK"));
            selectQuery.addSelectColumn(new Column("MACAddressToIPAddress", "IP_ADDRESS_ID"));
            Criteria taskIdCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            selectQuery.setCriteria(taskIdCriteria);
            DataObject ipSubnet = SyMUtil.getPersistence().get(selectQuery);
            if (!ipSubnet.isEmpty()) {
                Iterator<Row> rowIterator = ipSubnet.getRows("MACAddressToIPAddress");
                Row row = null;
                while (rowIterator.hasNext()) {
                    row = rowIterator.next();
                    // A null IP or subnet value makes toString throw. The catch then returns the
                    // entries gathered up to that row.
                    ipSubnetHash.put(row.get("IP_ADDRESS").toString(), row.get("SUBNET_MASK").toString());
                }
                // The "" and "--" keys are dropped so these placeholder addresses never reach
                // WakeOnLANDetails.
                ipSubnetHash.remove("");
                ipSubnetHash.remove("--");
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in fetching ipSubnetHash:", e);
        }
        return ipSubnetHash;
    }

    /**
     * Builds a MAC-to-IP map with one MAC lookup and one IP query per target machine of the task.
     * Machines that report the same MAC overwrite each other, and the last one wins.
     */
    public HashMap<String, String> getMACIPHashMap(Long osdTaskID) {
        HashMap<String, String> macIPHash = new HashMap<String, String>();
        try {
            Criteria taskCrit = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), osdTaskID, QueryConstants.EQUAL);
            DataObject targetDO = OSDTaskConfigUtil.getInstance().getTaskTargetDetails(taskCrit);

            if (!targetDO.isEmpty()) {
                Iterator<Row> taskItr = targetDO.getRows("OSDTaskTargetMachines");
                while (taskItr.hasNext()) {
                    Row row = taskItr.next();
                    Long machineId = Long.parseLong(row.get("MACHINE_ID").toString());
                    String macAddress = OSDUtil.getInstance().getMACAddressFromMachineId(machineId);
                    Criteria macIpCrit = new Criteria(Column.getColumn("MACAddressToIPAddress", "MACHINE_ID"), machineId, 0);
                    // A machine with no IP row is mapped to an empty string, like "--".
                    Object ipValue = OSDUtil.getInstance().getMACAddrToIPAddr(macIpCrit).getFirstValue("MACAddressToIPAddress", "IP_ADDRESS");
                    String ipAddress = ipValue == null ? "--" : ipValue.toString();
                    macIPHash.put(macAddress, "--".equals(ipAddress) ? "" : ipAddress);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in fetching ipSubnetHash:", e);
        }
        return macIPHash;
    }
}
