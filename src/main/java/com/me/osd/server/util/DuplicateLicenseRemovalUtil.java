/*
 * Moves deployed machines back to a non-committed live status when OS deployment license use
 * crosses a configurable threshold. It does this by finding deployed MAC addresses that match
 * neither a managed computer nor an OS-deployed-only record. checkAndRemoveDuplicateLicenses
 * checks the license state, then calls getDuplicateMACAddressesDO, which builds its two exclusion
 * lists from getCommonMACAddressList and getOSDeployedOnlyMACAddressList; the latter depends on
 * getManagedServiceTagList. Each lookup catches its own exceptions, logs a warning and returns
 * null, and its caller either stops or treats the null as an empty list. The only write is one
 * UpdateQuery on DeployedMachines, followed by a log entry and a tracking event when rows were
 * selected.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.license.core.LicenseUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;

/**
 * The only state besides the constants is the logger, so the single instance from getInstance can
 * be shared by all callers.
 */
public class DuplicateLicenseRemovalUtil {

    /**
     * Created lazily and only read or written inside the synchronized getInstance, so concurrent
     * first calls still create just one instance.
     */
    private static DuplicateLicenseRemovalUtil duplicateLicenseRemovalUtil=null;
    public static synchronized DuplicateLicenseRemovalUtil getInstance() {
        if(duplicateLicenseRemovalUtil==null){
            duplicateLicenseRemovalUtil = new DuplicateLicenseRemovalUtil();
        }
        return duplicateLicenseRemovalUtil;
    }
    private static final String RESOURCE_TABLE_NAME = "Resource";
    private static final String MANAGEDCOMPUTER_TABLE_NAME = "ManagedComputer";
    private static final String INVCOMPUTER_TABLE_NAME = "InvComputer";
    private static final String MANAGEDCOMPUTERMACREL_TABLE_NAME =  "ManagedComputerMacRel";
    private static final String SERVICE_TAG_COLUMN_NAME = "SERVICETAG";
    private static final String RESOURCE_ID_COLUMN_NAME = "RESOURCE_ID";
    private static final String MANAGED_STATUS_COLUMN_NAME = "MANAGED_STATUS";
    private static final String COMPUTER_ID_COLUMN_NAME = "COMPUTER_ID";
    private static final String MAC_ADDRESS_COLUMN_NAME = "MAC_ADDRESS";
    /**
     * Value that MANAGED_STATUS must equal for a computer to count as managed in both
     * getManagedServiceTagList and getCommonMACAddressList.
     */
    private static final Integer MANAGED_BY_DC = 61;
    /**
     * Name of the OSD parameter that holds the threshold as a whole-number percentage; it is read
     * again on every call.
     */
    private static final String DUPLICATE_LICENSE_REMOVAL_THRESHOLD = "DUPLICATE_LICENSE_REMOVAL_THRESHOLD";
    /**
     * Shared by every method here, for the warnings from failed queries and for the record of each
     * removal.
     */
    private Logger osdLicenseLogger =Logger.getLogger("OSDLicenseLogger");
    
    /**
     * Runs the whole check and, when every condition holds, updates the matching DeployedMachines
     * rows; initiator is used only in the log line. Exceptions from the update are logged and
     * swallowed, so the caller gets no signal that it failed.
     */
    public void checkAndRemoveDuplicateLicenses(String initiator){
        String removalThresholdString = OSDUtil.getInstance().getOSDParameter(DUPLICATE_LICENSE_REMOVAL_THRESHOLD);
        // A missing parameter falls back to 70; a non-numeric value makes parseInt throw
        // NumberFormatException out of this method, because this line sits outside the try.
        Integer removalThresholdValue=removalThresholdString==null?70:Integer.parseInt(removalThresholdString.toString());
        // Example: 200 total licenses and a threshold of 70 give 200 * 30 / 100 = 60. Integer
        // division truncates, so 15 licenses with a threshold of 70 give 450 / 100 = 4.
        int xPercentOfTotalLicense=(OSDLicenseUtil.getInstance().getTotalLicenseCount() * (100-removalThresholdValue))/100;
        // act only when license usage passes the configured threshold share of the total license count
        if(LicenseProvider.getInstance().isEndpointServiceEnabled() && LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense() && LicenseUtil.getInstance().isLicenseLimitExceeded(OSDConstants.DESKTOP_OS_STATUS,xPercentOfTotalLicense)){
            // The update path is entered only when the DeploymentDetails fetch with a null
            // criteria returns at least one row.
            if(DeploymentUtil.getInstance().getDeploymentDetailsDO((Criteria) null).size("DeploymentDetails")>0){
                UpdateQuery moveToNonDeployedStateQuery = new UpdateQueryImpl("DeployedMachines");
                DataObject duplicateMACAddressesDO =getDuplicateMACAddressesDO();
                // A null DataObject means the select threw; returning here skips the update, the
                // log entry and the tracking event.
                if(duplicateMACAddressesDO==null){
                    return;
                }
                try {
                    // Rows are matched on MAC_ADDRESS_ID, the same key the select joined on, so
                    // every DeployedMachines row sharing a selected ID gets the new status.
                    Criteria macAddressIDSInSubQuery = new Criteria(Column.getColumn("DeployedMachines","MAC_ADDRESS_ID"), DBUtil.getColumnValuesAsList(duplicateMACAddressesDO.getRows("DeployedMACAddresses"), "MAC_ADDRESS_ID").toArray(), QueryConstants.IN);
                    moveToNonDeployedStateQuery.setUpdateColumn("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                    moveToNonDeployedStateQuery.setCriteria(macAddressIDSInSubQuery);
                    // Counted from the selected rows before the update runs, not from the update's
                    // result, so it is the number of MAC entries chosen.
                    int noOfLicenseRemoved = DBUtil.getDOSize(duplicateMACAddressesDO, "DeployedMACAddresses");
                    SyMUtil.getPersistence().update(moveToNonDeployedStateQuery);
                    
                    // The log entry and the tracking event happen only when at least one MAC was
                    // selected; the logged list joins the MAC_ADDRESS values with '|'.
                    if(noOfLicenseRemoved>0 ){
                        osdLicenseLogger.log(Level.INFO, "Moved to Non-Deployed State. Initiator : {0} \n No of MAC addresses moved - {1} \n List of MAC Moved : {2}",new Object[]{initiator,noOfLicenseRemoved,StringUtils.join(DBUtil.getColumnValuesAsList(duplicateMACAddressesDO.getRows("DeployedMACAddresses"), "MAC_ADDRESS").toArray(),'|')});
                        Properties licenseProps = new Properties();
                        licenseProps.put("TOTAL_DUPLICATE_LICENSE_REMOVED", noOfLicenseRemoved);
                        // Each qualifying run reports one removal event together with the number
                        // of MACs it moved.
                        licenseProps.put("NO_OF_TIMES_DUPLICATE_LICENSE_REMOVED", 1);
                        OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(licenseProps, 16);
                    }
                } catch (Exception e) {
                    osdLicenseLogger.log(Level.WARNING, "exception in removeNetworkAdapterMACAddressID",e);
                }
            }
        }
    }
    /**
     * Returns the DeployedMACAddresses rows (MAC and ID) whose DeployedMachines row has the
     * deployed live status and whose MAC is in neither exclusion list; returns null when the query
     * throws.
     */
    private DataObject getDuplicateMACAddressesDO(){
        Column macAddressCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS");
        Column macAddressIDCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID");
        Column liveStatusCol = Column.getColumn("DeployedMachines", "LIVE_STATUS");                
        Join deployedMACAddressANDDeployedMachines = new Join("DeployedMACAddresses", "DeployedMachines", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.INNER_JOIN);
        List commonMACAddressList=getCommonMACAddressList();
        List deployedOnlyMACAddress=getOSDeployedOnlyMACAddressList();
        // A null from a failed lookup becomes an empty list, so that exclusion is dropped instead
        // of stopping the removal.
        commonMACAddressList=commonMACAddressList==null?new ArrayList():commonMACAddressList;
        deployedOnlyMACAddress=deployedOnlyMACAddress==null?new ArrayList():deployedOnlyMACAddress;
        Criteria deployedStatusCrit = new Criteria(liveStatusCol, OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
        Criteria notManagedMACAddress = new Criteria(macAddressCol, commonMACAddressList.toArray(), QueryConstants.NOT_IN);
        Criteria notDeployedOnlyMACAddress = new Criteria(macAddressCol, deployedOnlyMACAddress.toArray(), QueryConstants.NOT_IN);
        // Example: deployed MACs A, B and C, with A reported by a managed computer and B on an
        // OS-deployed-only record, leave only C selected.
        Criteria networkAdapterMACCrit = deployedStatusCrit.and(notManagedMACAddress).and(notDeployedOnlyMACAddress);
        SelectQuery getNetworkAdapterMACId = new SelectQueryImpl(Table.getTable("DeployedMACAddresses"));
        getNetworkAdapterMACId.addSelectColumn(macAddressCol);
        getNetworkAdapterMACId.addSelectColumn(macAddressIDCol);
        getNetworkAdapterMACId.addJoin(deployedMACAddressANDDeployedMachines);
        getNetworkAdapterMACId.setCriteria(networkAdapterMACCrit);
        try {
            return SyMUtil.getPersistence().get(getNetworkAdapterMACId);
        } catch (Exception e) {
            osdLicenseLogger.log(Level.WARNING, "exception in getNetworkAdapterMACAddressIDList", e);
        }
        return null;
    }
    /**
     * Collects the MAC addresses of deployments whose serial number is not the service tag of any
     * managed computer, or whose serial number is listed as invalid. Returns null when the managed
     * tag lookup or this query fails.
     */
    private List<String> getOSDeployedOnlyMACAddressList() {
        Column macAddressCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS");
        Column macAddressIdCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID");
        Column deploymentIdCol = Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID");
        Column machineIdCol = Column.getColumn("DeployedMachines", "MACHINE_ID");
        Column serialNumberCol = Column.getColumn("DeploymentDetails", "SERIAL_NUMBER");
        Column liveStatusCol = Column.getColumn("DeployedMachines", "LIVE_STATUS");
        Join deploymentDetailsAndDeployedMachines = new Join("DeploymentDetails", "DeployedMachines", new String[] {"MACHINE_ID"}, new String[] {"MACHINE_ID"}, Join.INNER_JOIN);
        Join deployedMachinesAndDeployedMACAddresses = new Join("DeployedMachines", "DeployedMACAddresses", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.INNER_JOIN);
        Criteria deployedStatusCrit = new Criteria(liveStatusCol, OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
        // INVALID_SERVICE_TAG_ENTRIES is a comma-separated OSD parameter, and each piece is
        // matched exactly against SERIAL_NUMBER.
        Criteria invalidServiceTagCrit = new Criteria(Column.getColumn("DeploymentDetails", "SERIAL_NUMBER"), OSDUtil.getInstance().getOSDParameter("INVALID_SERVICE_TAG_ENTRIES").split(","), QueryConstants.IN);
        SelectQuery getOSDeployedOnlyMACAddresses = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
        getOSDeployedOnlyMACAddresses.setDistinct(true);
        getOSDeployedOnlyMACAddresses.addSelectColumn(macAddressCol);
        getOSDeployedOnlyMACAddresses.addSelectColumn(deploymentIdCol);
        getOSDeployedOnlyMACAddresses.addSelectColumn(machineIdCol);
        getOSDeployedOnlyMACAddresses.addSelectColumn(macAddressIdCol);
        getOSDeployedOnlyMACAddresses.addJoin(deploymentDetailsAndDeployedMachines);
        getOSDeployedOnlyMACAddresses.addJoin(deployedMachinesAndDeployedMACAddresses);
        List<String> managedServiceTagList=getManagedServiceTagList();
        // Without the managed tag list the NOT_IN filter can't be built, so null is returned, and
        // the caller then treats it as no deployed-only MACs.
        if(managedServiceTagList==null){
            return null;
        }
        Criteria managedSerialNumbersCrit = new Criteria(serialNumberCol, managedServiceTagList.toArray(), QueryConstants.NOT_IN);
        // The OR is applied to the combined AND, giving (deployed AND not managed) OR invalid, so
        // a row with an invalid serial number matches whatever its live status.
        getOSDeployedOnlyMACAddresses.setCriteria(deployedStatusCrit.and(managedSerialNumbersCrit).or(invalidServiceTagCrit));
        try {
            DataObject deployedOnlyMACDO = SyMUtil.getPersistence().get(getOSDeployedOnlyMACAddresses);
            return DBUtil.getColumnValuesAsList(deployedOnlyMACDO.getRows("DeployedMACAddresses"), "MAC_ADDRESS");
        } catch (Exception e) {
            osdLicenseLogger.log(Level.WARNING, "exception in getOSDeployedOnlyMACAddressList", new Object[]{getOSDeployedOnlyMACAddresses, e});
        }
        return null;
    }

    /**
     * Returns the SERVICETAG values from InvComputer for computers whose MANAGED_STATUS equals
     * MANAGED_BY_DC, linking Resource.RESOURCE_ID to InvComputer.COMPUTER_ID; returns null if the
     * query throws.
     */
    private List<String> getManagedServiceTagList() {
        Column serviceTagCol = Column.getColumn(INVCOMPUTER_TABLE_NAME, SERVICE_TAG_COLUMN_NAME);
        Column managedStatusCol = Column.getColumn(MANAGEDCOMPUTER_TABLE_NAME, MANAGED_STATUS_COLUMN_NAME);
        Column computerIdCol = Column.getColumn(INVCOMPUTER_TABLE_NAME, COMPUTER_ID_COLUMN_NAME);
        Column resourceIdCol = Column.getColumn(RESOURCE_TABLE_NAME, RESOURCE_ID_COLUMN_NAME);
        Join resourceAndManagedComputer = new Join(RESOURCE_TABLE_NAME, MANAGEDCOMPUTER_TABLE_NAME, new String[] {RESOURCE_ID_COLUMN_NAME}, new String[] {RESOURCE_ID_COLUMN_NAME}, Join.INNER_JOIN);
        Join resourceAndInvComputer = new Join(RESOURCE_TABLE_NAME, INVCOMPUTER_TABLE_NAME, new String[] {RESOURCE_ID_COLUMN_NAME}, new String[] {COMPUTER_ID_COLUMN_NAME}, Join.INNER_JOIN);
        Criteria managedStatusCrit = new Criteria(managedStatusCol, MANAGED_BY_DC, QueryConstants.EQUAL);
        SelectQuery getManagedMachinesServiceTags = new SelectQueryImpl(Table.getTable(RESOURCE_TABLE_NAME));
        // Distinct applies to the whole selected tuple, so a service tag shared by two computers
        // still appears twice in the list.
        getManagedMachinesServiceTags.setDistinct(true);
        getManagedMachinesServiceTags.addSelectColumn(serviceTagCol);
        getManagedMachinesServiceTags.addSelectColumn(computerIdCol);
        getManagedMachinesServiceTags.addSelectColumn(resourceIdCol);
        getManagedMachinesServiceTags.addJoin(resourceAndManagedComputer);
        getManagedMachinesServiceTags.addJoin(resourceAndInvComputer);
        getManagedMachinesServiceTags.setCriteria(managedStatusCrit);
        try {
            DataObject serviceTagDO = SyMUtil.getPersistence().get(getManagedMachinesServiceTags);
            return DBUtil.getColumnValuesAsList(serviceTagDO.getRows(INVCOMPUTER_TABLE_NAME), SERVICE_TAG_COLUMN_NAME);
        } catch (Exception e) {
            osdLicenseLogger.log(Level.WARNING, "exception in getManagedServiceTagList", new Object[]{getManagedMachinesServiceTags, e});
        }
        return null;
    }
    
    /**
     * Returns the MAC addresses that are deployed (by live status) and also reported by a computer
     * managed with MANAGED_BY_DC. The query is not distinct, so a MAC can repeat, which makes no
     * difference to the caller's NOT_IN filter.
     */
    private List getCommonMACAddressList() {
        Column macAddressCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS");
        Column macAddressIDCol = Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID");
        Column resourceIDCol = Column.getColumn(RESOURCE_TABLE_NAME, RESOURCE_ID_COLUMN_NAME);
        Column managedStatusCol = Column.getColumn(MANAGEDCOMPUTER_TABLE_NAME, MANAGED_STATUS_COLUMN_NAME);
        Column liveStatusCol = Column.getColumn("DeployedMachines", "LIVE_STATUS");
        Join resourceAndManagedComputer = new Join(RESOURCE_TABLE_NAME, MANAGEDCOMPUTER_TABLE_NAME, new String[] {RESOURCE_ID_COLUMN_NAME}, new String[] {RESOURCE_ID_COLUMN_NAME}, Join.INNER_JOIN);
        Join resourceAndManagedComputerMACRel = new Join(RESOURCE_TABLE_NAME, MANAGEDCOMPUTERMACREL_TABLE_NAME, new String[] {RESOURCE_ID_COLUMN_NAME}, new String[] {RESOURCE_ID_COLUMN_NAME}, Join.INNER_JOIN);
        // The two tables are linked on the MAC string itself rather than on an ID, so rows pair up
        // only when the stored values are equal.
        Join managedComputerMACRelANDDeployedMACAddress = new Join(MANAGEDCOMPUTERMACREL_TABLE_NAME, "DeployedMACAddresses", new String[] {MAC_ADDRESS_COLUMN_NAME}, new String[] {"MAC_ADDRESS"}, Join.INNER_JOIN);
        Join deployedMACAddressANDDeployedMachines = new Join("DeployedMACAddresses", "DeployedMachines", new String[] {"MAC_ADDRESS_ID"}, new String[] {"MAC_ADDRESS_ID"}, Join.INNER_JOIN);
        Criteria managedStatusCrit = new Criteria(managedStatusCol, MANAGED_BY_DC, QueryConstants.EQUAL);
        Criteria deployedStatusCrit = new Criteria(liveStatusCol, OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
        Criteria deployedAndManagedCrit = deployedStatusCrit.and(managedStatusCrit);
        SelectQuery getCommonMACAddresses = new SelectQueryImpl(Table.getTable(RESOURCE_TABLE_NAME));
        getCommonMACAddresses.addSelectColumn(macAddressCol);
        getCommonMACAddresses.addSelectColumn(macAddressIDCol);
        getCommonMACAddresses.addSelectColumn(resourceIDCol);
        getCommonMACAddresses.addJoin(resourceAndManagedComputerMACRel);
        getCommonMACAddresses.addJoin(resourceAndManagedComputer);
        getCommonMACAddresses.addJoin(managedComputerMACRelANDDeployedMACAddress);
        getCommonMACAddresses.addJoin(deployedMACAddressANDDeployedMachines);
        getCommonMACAddresses.setCriteria(deployedAndManagedCrit);
        try {
            DataObject dataObject = SyMUtil.getPersistence().get(getCommonMACAddresses);
            // Values come from the DeployedMACAddresses rows of the result, the same column the
            // caller filters with NOT_IN; a failed query yields null instead.
            return DBUtil.getColumnValuesAsList(dataObject.getRows("DeployedMACAddresses"), "MAC_ADDRESS");
        } catch (Exception e) {
            osdLicenseLogger.log(Level.WARNING, "exception in getCommonMACAddressList", e);
        }
        return null;
    }
}
