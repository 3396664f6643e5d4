package com.me.osd.server.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDeploymentUtil
{

    private Logger osdLogger = Logger.getLogger("OSDLogger");
    private Logger osdImageDeploymentOneLineLogger = Logger.getLogger("OSDImageDeploymentLogger");

    /**
     * Returns the id of the ServiceTag row for the tag, inserting the row first if it does not
     * exist. The column name SERIVCE_TAG_ID is spelled as it is in the table.
     */
    public Long addDeployedServiceTag(String deployedServiceTag)throws Exception
    {
        Long serviceTagId=null;

        try {
            //Check and Add ServiceTag
            osdLogger.log(Level.INFO, "Going to check and add ServiceTag: {0}", new Object[]{deployedServiceTag});
            // The trailing false makes the match case-insensitive, so tags differing only in case
            // share one row.
            DataObject deployedServiceTagDO = SyMUtil.getPersistence().get("ServiceTag", new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"), deployedServiceTag, QueryConstants.EQUAL,false));

            if (deployedServiceTagDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding ServiceTag : {0}", new Object[]{deployedServiceTag});
                Row deployedServiceTagRow = new Row("ServiceTag");
                deployedServiceTagRow.set("SERVICE_TAG", deployedServiceTag);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedServiceTagRow);
                SyMUtil.getPersistence().add(dataObject);
                // The id is read back from the added DataObject, which holds the row's generated
                // value once add returns.
                serviceTagId = Long.parseLong(dataObject.getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString());
            }else{
                serviceTagId =Long.parseLong(deployedServiceTagDO.getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString());                
            }

        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedServiceTag() : ",e);
            throw e;
        }
        return serviceTagId;
    }

    /**
     * Same look-up-or-insert pattern as addDeployedServiceTag, for disk drive serial numbers.
     */
    public Long addDeployedDiskDriveSerialNumber(String deployedDiskDriveSerialNumber)throws Exception
    {
        Long diskDriveSerialNumberId=null;

        try {
            //Check and Add DiskDriveSerialNumber
            osdLogger.log(Level.INFO, "Going to check and add DiskDriveSerialNumber : {0}", new Object[]{deployedDiskDriveSerialNumber});
            // Matched case-insensitively, like the service tag.
            DataObject deployedDiskDriveSerialNumberDO = SyMUtil.getPersistence().get("DiskDriveSerialNumber", new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER"), deployedDiskDriveSerialNumber, QueryConstants.EQUAL,false));

            if (deployedDiskDriveSerialNumberDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding DiskDriveSerialNumber : {0}", new Object[]{deployedDiskDriveSerialNumber});
                Row deployedDiskDriveSerialNumberRow = new Row("DiskDriveSerialNumber");
                deployedDiskDriveSerialNumberRow.set("DISK_DRIVE_SERIAL_NUMBER", deployedDiskDriveSerialNumber);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedDiskDriveSerialNumberRow);
                SyMUtil.getPersistence().add(dataObject);
                diskDriveSerialNumberId = Long.parseLong(dataObject.getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID").toString());
            }else{
                diskDriveSerialNumberId =Long.parseLong(deployedDiskDriveSerialNumberDO.getFirstValue("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER_ID").toString());
            }
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedDiskDriveSerialNumber() : ",e);
            throw e;
        }
        return diskDriveSerialNumberId;
    }

    /**
     * Returns MACHINE_ID for the machine keyed by MAC address, creating it with the given status
     * and type if absent.
     */
    public Long addDeployedMachines(String deployedMAC, String deployedServiceTag, String deployedDiskDriveSerialNumber, int status,int machineType) throws Exception
    {
        Long machineId = null;
        try {
            Hashtable<String,Long> machineDetails=getDeployedMachines(deployedMAC, deployedServiceTag,deployedDiskDriveSerialNumber);
            // A -1 from getDeployedMachines means no record was found, and it becomes null in the
            // new row. The != compares a boxed Long with an int, so it unboxes and throws
            // NullPointerException if the key is absent.
            Long macAddressId=machineDetails.get("MAC_ADDRESS_ID")!=-1?machineDetails.get("MAC_ADDRESS_ID"):null;
            Long serviceTagId= machineDetails.get("SERIVCE_TAG_ID")!=-1?machineDetails.get("SERIVCE_TAG_ID"):null;
            Long diskDriveSerialNumberId= machineDetails.get("DISK_DRIVE_SERIAL_NUMBER_ID")!=-1?machineDetails.get("DISK_DRIVE_SERIAL_NUMBER_ID"):null;

            //Adding or Updating deployedMachines
            osdLogger.log(Level.INFO, "Going to check and add MAC address: {0} Serial Number : {1} DiskDriveSerialNumber {2} ", new Object[]{deployedMAC, deployedServiceTag,deployedDiskDriveSerialNumber});
            // Machines are matched by MAC address id alone; the service tag and disk serial are
            // not part of the lookup.
            Criteria deployedMachinesCriteria= new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            DataObject deployedMachinesDO= OSDUtil.getInstance().getDeployedMachinesDO(deployedMachinesCriteria);

            if (deployedMachinesDO.isEmpty()) {
                osdLogger.log(Level.INFO, "Adding new machine : MacAddress {0} ServiceTag {1} DiskDriveSerialNumber {2} ", new Object[]{deployedMAC, deployedServiceTag,deployedDiskDriveSerialNumber});
                Row deployedMachines = new Row("DeployedMachines");
                deployedMachines.set("MAC_ADDRESS_ID", macAddressId);
                deployedMachines.set("SERIVCE_TAG_ID", serviceTagId);
                deployedMachines.set("DISK_DRIVE_SERIAL_NUMBER_ID", diskDriveSerialNumberId);
                deployedMachines.set("LIVE_STATUS", status);
                deployedMachines.set("MACHINE_TYPE", machineType);
                DataObject dataObject = SyMUtil.getPersistence().constructDataObject();
                dataObject.addRow(deployedMachines);
                SyMUtil.getPersistence().add(dataObject);
                machineId=Long.parseLong(dataObject.getFirstValue("DeployedMachines", "MACHINE_ID").toString());
            }else{
                //updating service tag of the existing machine
                if(serviceTagId!=null){
                    osdLogger.log(Level.INFO, "updating service tag ");
                    Row machineRow= deployedMachinesDO.getFirstRow("DeployedMachines");
                    machineRow.set("SERIVCE_TAG_ID", serviceTagId);
                    deployedMachinesDO.updateRow(machineRow);
                    SyMUtil.getPersistence().update(deployedMachinesDO);
                }
                machineId=Long.parseLong(deployedMachinesDO.getFirstValue("DeployedMachines", "MACHINE_ID").toString());
            }
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in addDeployedMachines() : ",e);
            throw e;
        }
        return machineId;
    }

    /**
     * Releases the license of one machine by moving it to the non-committed status. Every
     * exception is logged and swallowed, so callers never see a failure.
     */
    public void releaseLicenses(Long deployedMachineId) throws Exception {

        try {
            DataObject dataObject=OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),deployedMachineId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMachines=dataObject.getFirstRow("DeployedMachines");
                // A retired machine keeps its retired status; any other status is set to
                // NON_COMMITTED_TARGETS.
                if(Integer.parseInt(deployedMachines.get("LIVE_STATUS").toString())!= OSDConstants.TARGET_RETIRED_STATUS){
                    deployedMachines.set("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
                }
                dataObject.updateRow(deployedMachines);
                SyMUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }

    /**
     * Retires the machine found by MAC address id and writes an event-log entry with the MAC
     * address. Exceptions are logged and not rethrown.
     */
    public void retireLicenses(Long deployedMacAddressId,String user) throws Exception {

        try {
            DataObject dataObject=OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMACAddresses","MAC_ADDRESS_ID"),deployedMacAddressId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMachines=dataObject.getFirstRow("DeployedMachines");
                // The status is overwritten only when the machine is not already retired; the
                // event is still logged either way.
                if(Integer.parseInt(deployedMachines.get("LIVE_STATUS").toString())!= OSDConstants.TARGET_RETIRED_STATUS){
                    deployedMachines.set("LIVE_STATUS", OSDConstants.TARGET_RETIRED_STATUS);
                }
                dataObject.updateRow(deployedMachines);
                SyMUtil.getPersistence().update(dataObject);
                Row deployedMacAddress=dataObject.getFirstRow("DeployedMACAddresses");
                String macAddress=deployedMacAddress.get("MAC_ADDRESS").toString();
                String i18nKey="osd.license.TARGET_RETIRED";
                Object i18nArgs = macAddress;//No I18N
                DCEventLogUtil.getInstance().addEvent(10076,user,null,i18nKey,i18nArgs,false, CustomerInfoUtil.getInstance().getCustomerId());
                osdImageDeploymentOneLineLogger.log(Level.INFO, "MacAddressID : {0} | MAC Address : {1} | Status : MAC Address retired ", new Object[]{deployedMacAddressId,macAddress});
            }
            
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in releaseLicense:", e);
        }
    }


    /**
     * Does nothing when the MAC address or its machine is unknown; no row is created here.
     */
    public void updateDeployedMachinesStatus(String deployedMAC, String deployedSerialNumber, String deployedDiskDriveSerialNumber, int status) throws Exception {

        try {
            osdLogger.log(Level.INFO, "Going to check and update or add status for MAC address : {0} and Serial Number : {1} ", new Object[]{deployedMAC, deployedSerialNumber});
            DataObject dataObjectMacAddress= OSDUtil.getInstance().getDeployedMacAddressDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"),deployedMAC, QueryConstants.EQUAL));

            if(!dataObjectMacAddress.isEmpty()){
                Row deployedMACAddress= dataObjectMacAddress.getFirstRow("DeployedMACAddresses");
                Long macAddressId=Long.parseLong(deployedMACAddress.get("MAC_ADDRESS_ID").toString());
                Criteria machineIdCriteria = new Criteria(Column.getColumn("DeployedMachines", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
                DataObject dataObjectMachine = OSDUtil.getInstance().getDeployedMachinesDO(machineIdCriteria);

                if(!dataObjectMachine.isEmpty()){
                    Row deployedMachines=dataObjectMachine.getFirstRow("DeployedMachines");
                    // Retired machines keep their status even when a new status is reported.
                    if(Integer.parseInt(deployedMachines.get("LIVE_STATUS").toString())!= OSDConstants.TARGET_RETIRED_STATUS){
                        deployedMachines.set("LIVE_STATUS", status);
                    }
                    dataObjectMachine.updateRow(deployedMachines);
                    SyMUtil.getPersistence().update(dataObjectMachine);
                }
            }
        }
        catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Caught exception in updateDeployedMachinesStatus() : ",e);
            throw e;
        }
    }


    public void updateDeployedMachines(String deployedMAC, String deployedSerialNumber, String deployedDiskDriveSerialNumber, Integer status,Integer machineType) throws Exception {

        try {
            osdLogger.log(Level.INFO, "Going to check and update or add MAC address : {0} and Serial Number : {1} ", new Object[]{deployedMAC, deployedSerialNumber});
            // addDeployedMachines creates the machine if needed, so a row for machineId is
            // expected below. A null status or machineType passed there is kept as null in a new
            // row.
            Long machineId=getInstance().addDeployedMachines(deployedMAC, deployedSerialNumber, deployedDiskDriveSerialNumber,status,machineType);

            DataObject dataObject= OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
            if (!dataObject.isEmpty()) {
                Row deployedMachines= dataObject.getFirstRow("DeployedMachines");
                // Null arguments leave the stored values as they are, so callers can update just
                // one field.
                if(status != null){
                    deployedMachines.set("LIVE_STATUS", status);
                }
                if(machineType != null){
                    deployedMachines.set("MACHINE_TYPE", machineType);
                }
                dataObject.updateRow(deployedMachines);
                SyMUtil.getPersistence().update(dataObject);
            }
        }catch(DataAccessException e) {
            osdLogger.log(Level.WARNING, "Caught exception in updateDeployedMachines() : ",e);
            throw e;
        }
    }

    /**
     * Counts the task's targets whose live status is not in TARGET_DEPLOYED_AND_RETIRED_STATUS,
     * meaning targets that would need a new license. A LEFT JOIN is used so the DeployedMachines
     * columns can be checked against each target row.
     */
    public int getNewTargetsAddedCount(Long nonSavedTaskId) throws Exception{

        int newLicensePendingTarget=0;
        try {
            SelectQuery nonLicensedTargetsQuery = new SelectQueryImpl(new Table("OSDTaskTargetMachines"));
            nonLicensedTargetsQuery.addJoin(new Join("OSDTaskTargetMachines","DeployedMachines",new String[]{"MACHINE_ID"},new String[]{"MACHINE_ID"},Join.LEFT_JOIN));
            nonLicensedTargetsQuery.addSelectColumn(new Column(null, "*"));
            Criteria committedTargets = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"),nonSavedTaskId, QueryConstants.EQUAL);
            // yet to deployed or not deployed in current task
            committedTargets = committedTargets.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_AND_RETIRED_STATUS, QueryConstants.NOT_IN));
            nonLicensedTargetsQuery.setCriteria(committedTargets);
            DataObject targetDO = SyMUtil.getPersistence().get(nonLicensedTargetsQuery);
            if (!targetDO.isEmpty()) {
                newLicensePendingTarget=targetDO.size("OSDTaskTargetMachines");
            }
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in getNewTargetsAddedCount() : ",e);
            throw e;
        }
        return newLicensePendingTarget;
    }

    /**
     * A machine already deployed with the same OS type needs no new license slot. Only a new
     * machine, or one changing OS type, is checked against the remaining license count.
     */
    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId,Long machineId) throws Exception {

        try {
            int requestedOSType=OSDTaskProcessUtil.getInstance().getOSTypeForTask(nonSavedTaskId);
            DataObject deployedMacAddress=OSDUtil.getInstance().checkMachineDeployed(machineId);
            if(deployedMacAddress.isEmpty()){
                if(!spaceEnoughForTaskTargetSet(nonSavedTaskId,requestedOSType)){
                    return false;
                }
            }else{
                int existingOSType=Integer.parseInt(deployedMacAddress.getFirstValue("DeployedMachines", "MACHINE_TYPE").toString());
                if(!(existingOSType==requestedOSType)){
                    if(!spaceEnoughForTaskTargetSet(nonSavedTaskId,requestedOSType)){
                        return false;
                    }
                }
            }

        }catch(Exception e) {
            // Any failure is treated as not enough space, not passed on to the caller.
            osdLogger.log(Level.WARNING, "Caught exception in initial spaceEnoughForTaskTargetSet() : ",e);
            return false;
        }

        return true;
    }

    public boolean spaceEnoughForTaskTargetSet(Long nonSavedTaskId,int requestedOSType) throws Exception {
        try {
            int machineDeploymentLeft=OSDLicenseUtil.getInstance().getMachineDeploymentLeft(requestedOSType);
            int newTakTargetCount= getNewTargetsAddedCount(nonSavedTaskId);
            // -1 means the remaining count is unlimited. Otherwise the remaining count must be
            // strictly greater than the pending targets: with 3 left, 2 pending passes and 3
            // pending fails.
            if(!(machineDeploymentLeft==-1 || machineDeploymentLeft > newTakTargetCount)){
                return false;
            }
        }catch(Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in spaceEnoughForTaskTargetSet() : ",e);
            return false;
        }
        return true;
    }

    public void addOrUpdateOSDCurrentDeploymentTargets(Row deploymentRow) throws Exception {

        try {
            DataObject taskDO = SyMUtil.getPersistence().constructDataObject();
            Long deploymentID=Long.parseLong(deploymentRow.get("DEPLOYMENT_ID").toString());
            int statusId=Integer.parseInt(deploymentRow.get("DEPLOYMENT_STATUS").toString());
            Long machineId=null;
            if(deploymentRow.get("MACHINE_ID")!= null){
                machineId=Long.parseLong(deploymentRow.get("MACHINE_ID").toString());
            }
            // Status codes not listed in either group leave the live-target table unchanged.
            switch (statusId) {
                // These statuses remove the deployment's live-target rows: all rows of the
                // deployment when MACHINE_ID is null, otherwise only that machine's row.
                case -3:
                case -2:
                case 0:
                case 1:
                case 5:
                case 7:
                case 13:
                case 15:
                case 17:
                case 25:
                case 27:
                case 30:
                case 33:
                case 34:
                case 35:
                    Criteria deleteTargetFromLiveDeployment = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                    if(machineId != null) {
                        deleteTargetFromLiveDeployment =deleteTargetFromLiveDeployment.and(new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MACHINE_ID"), machineId, QueryConstants.EQUAL)) ;
                    }

                    SyMUtil.getPersistence().delete(deleteTargetFromLiveDeployment);

                    break;
                
                // These statuses keep the deployment in the live-target table and refresh
                // LAST_RESPONSE_TIME, adding a row when none exists.
                case 22:
                case 14:
                case 16:
                case 23:
                case 24:
                case 31:
                case 32:
                case 29:
                case 2:
                    // With no machine yet, the deployment is tracked by DEPLOYMENT_ID alone and
                    // the new row is stored with a null MACHINE_ID.
                    if (machineId == null) {
                        Criteria criteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                        DataObject targetDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", criteria);
                        if (targetDO != null && !targetDO.isEmpty()) {
                            Row targetRow = targetDO.getFirstRow("OSDCurrentDeploymentTargets");
                            targetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            targetDO.updateRow(targetRow);
                            SyMUtil.getPersistence().update(targetDO);
                        } else {
                            Row newTargetRow=new Row("OSDCurrentDeploymentTargets");
                            newTargetRow.set("DEPLOYMENT_ID", deploymentID);
                            newTargetRow.set("MACHINE_ID", machineId);
                            newTargetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            taskDO.addRow(newTargetRow);
                            SyMUtil.getPersistence().add(taskDO);
                        }
                    } else {
                        Criteria criteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
                        DataObject targetDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", criteria);
                        if(targetDO != null && !targetDO.isEmpty()) {
                            Row currentDeploymentRow=targetDO.getFirstRow("OSDCurrentDeploymentTargets");
                            // A row created before the machine was known gets its MACHINE_ID
                            // filled in here; a row that already has a machine is left as is.
                            if(currentDeploymentRow.get("MACHINE_ID") == null){
                                currentDeploymentRow.set("MACHINE_ID",machineId);
                                targetDO.updateRow(currentDeploymentRow);
                                SyMUtil.getPersistence().update(targetDO);
                            }
                        }
                        // A new row is added only when isTargetDeploymentConflicted returns false
                        // for the machine; otherwise the machine's existing row only has its time
                        // refreshed, so it is not added a second time.
                        if (!OSDTaskProcessUtil.getInstance().isTargetDeploymentConflicted(machineId)) {
                            Row newTargetRow=new Row("OSDCurrentDeploymentTargets");
                            newTargetRow.set("DEPLOYMENT_ID", deploymentID);
                            newTargetRow.set("MACHINE_ID", machineId);
                            newTargetRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            taskDO.addRow(newTargetRow);
                            SyMUtil.getPersistence().add(taskDO);
                        } else {
                            taskDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets", new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "MACHINE_ID"), machineId, QueryConstants.EQUAL));
                            // getFirstRow assumes a row for this machine exists whenever the
                            // conflict check reports one.
                            Row existingRow=taskDO.getFirstRow("OSDCurrentDeploymentTargets");
                            existingRow.set("LAST_RESPONSE_TIME", System.currentTimeMillis());
                            taskDO.updateRow(existingRow);
                            SyMUtil.getPersistence().update(taskDO);
                        }
                    }

                    break;
                default:
                    break;
            }
            //check whether the license of the machine is to be removed for this status
            if(machineId != null){
                OSDLicenseUtil.getInstance().checkLicenseRemoval(statusId,machineId);
            }

        }  catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getRemarksForErrorCode : ", e);
            throw e;
        }
    }

    public Long getImageIDForTemplateID(Long templateID) throws Exception {

        try {
            DataObject templateDO = SyMUtil.getPersistence().get("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.EQUAL));
            // Throws if no template matches, because getFirstValue then has no value to convert.
            return Long.valueOf(templateDO.getFirstValue("DeploymentTemplate", "IMAGE_ID").toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageIDForTemplateID : ", e);
            throw e;
        }

    }

    /**
     * Returns -1 when no deployment matches. The value is read from the TIMESTAMP column.
     */
    public Long getClientIDForDeploymentID(Long deploymentID) throws Exception {

        try {
            Long clientID=-1L;
            Criteria deploymentCriteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
            DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", deploymentCriteria);
            if(!deploymentDO.isEmpty()){
                // The cast assumes TIMESTAMP is stored as a Long; any other type throws
                // ClassCastException.
                clientID=(Long) deploymentDO.getFirstValue("DeploymentDetails", "TIMESTAMP");
            }
            return clientID;
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception in getClientIDForDeploymentID : ", e);
            throw e;
        }
    }


}
