package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDDeploymentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Sets every DeploymentDetails row in the given object to status 19 with a stopping remark,
     * then runs the overall post-deployment check for each one. The row changes are made only on
     * the passed DataObject. Persisting them is left to whoever owns it.
     */
    private void updatePostDeploymentStatusFromDO(DataObject deploymentDetailsDO) {
        try {
            Iterator<Row> deploymentDetailsRows = deploymentDetailsDO.getRows("DeploymentDetails");
            while(deploymentDetailsRows.hasNext()) {
                Row deploymentDetailsRow = deploymentDetailsRows.next();
                deploymentDetailsRow.set("DEPLOYMENT_STATUS", 19);
                deploymentDetailsRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.STOPPING_PREVIOUS_DEPLOYMENT", new Object[0]));
                deploymentDetailsRow.set("PD_COMPLETED_TIME", System.currentTimeMillis());
                deploymentDetailsDO.updateRow(deploymentDetailsRow);
                // Task statuses 2 and -1 are passed for the overall check, together with status 11
                // and a timed-out remark.
                int[] taskStatusArray = { 2, -1 };
                long deploymentID = Long.parseLong(deploymentDetailsRow.get("DEPLOYMENT_ID").toString());
                checkAndUpdateOverallPostDeploymentStatusActions(deploymentID, taskStatusArray, 11, I18N.getMsg("osd.common.TIMEDOUT", new Object[0]));
            }

        } catch(Exception ex) {
            osdLogger.log(Level.WARNING, "Exception in updatePostDeploymentStatusFromDO : ", ex);
        }
    }

    /**
     * Writes the single PDSIDChange row for a deployment, creating it on first use and updating it
     * later. Task status 1 marks it in progress, 3 marks it failed (STATUS 0) and 4 marks it
     * completed (STATUS 1). Any other task status stores STATUS -1 and leaves the SID, time and
     * error columns untouched. Exceptions are logged and never reach the caller, despite the
     * throws clause.
     */
    public void processSIDChange(Row deploymentRow, int taskStatus, Long deploymentID,Hashtable sidHash, String remarks, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try{
            int sidStatus = -1;
            String sidRemarks = remarks;
            DataObject sidDO = getSIDChangeDOForDeployment(deploymentID);
            Row sidRow;
            // The emptiness check is taken again before saving, so a new row is added only when
            // none existed. Otherwise the first existing row is updated in place.
            if(sidDO.isEmpty()) {
                sidRow = new Row("PDSIDChange");
                sidRow.set("DEPLOYMENT_ID", deploymentID);
            } else {
                sidRow = sidDO.getFirstRow("PDSIDChange");
            }
            switch (taskStatus) {
                case 1 : {
                    sidStatus = 2;
                    // A caller-supplied remark always wins. The localized default is used only
                    // when remarks is empty, so a null remarks argument ends in the catch block
                    // and nothing is saved.
                    sidRemarks = !sidRemarks.isEmpty() ? sidRemarks : I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    // Only the in-memory deployment row is changed here. The caller must persist
                    // deploymentRow for this progress text to be saved.
                    deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.audit.deployment.SID_CHANGE", new Object[0]));
                    break;
                }
                case 3:
                case 4: {
                    sidStatus = (taskStatus == 3) ? 0 : 1;
                    sidRemarks = !sidRemarks.isEmpty() ? sidRemarks : (taskStatus == 3) ? I18N.getMsg("osd.common.FAILED", new Object[0]) : I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    // When the hash lacks OLD_SID or NEW_SID, "--" is stored instead of leaving
                    // the column empty.
                    sidRow.set("SID_BEFORE_DEPLOYMENT", sidHash.getOrDefault("OLD_SID", "--").toString());
                    sidRow.set("SID_AFTER_DEPLOYMENT", sidHash.getOrDefault("NEW_SID", "--").toString());

                    sidRow.set("START_TIME", startTime);
                    sidRow.set("END_TIME", endTime);
                    sidRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                    sidRow.set("INTERNAL_ERROR_CODE", internalErrorCode);

                    // Tracking listeners fire before the row is written. A later persistence
                    // failure still leaves the success or failure event recorded.
                    if (taskStatus == 4) {
                        OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("SID_CHANGE_");
                    } else if (taskStatus == 3) {
                        OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("SID_CHANGE_", systemErrorCode, internalErrorCode);
                    }
                    break;
                }
                default:
                    break;
            }
            sidRow.set("STATUS", sidStatus);
            sidRow.set("REMARKS", sidRemarks);
            if(sidDO.isEmpty()) {
                sidDO.addRow(sidRow);
                SyMUtil.getPersistence().add(sidDO);
            } else {
                sidDO.updateRow(sidRow);
                SyMUtil.getPersistence().update(sidDO);
            }
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in processSIDChange : ", e);
        }
    }

    /**
     * Same flow as processSIDChange, but for the PDDiskStyleChange row: 1 means in progress, 3
     * means failed (0) and 4 means completed (1). No SID values are stored here.
     */
    public void processDiskStyleChange(Row deploymentRow, int taskStatus, Long deploymentID, String remarks, int systemErrorCode, int internalErrorCode, Long startTime, Long endTime) throws Exception {
        try{
            int diskConvStatus = -1;
            String diskStyleRemarks = remarks;
            DataObject diskStyleDO = getDiskStyleChangeDOForDeployment(deploymentID);
            Row diskConvRow;
            if(diskStyleDO.isEmpty()) {
                diskConvRow = new Row("PDDiskStyleChange");
                diskConvRow.set("DEPLOYMENT_ID", deploymentID);
            } else {
                diskConvRow = diskStyleDO.getFirstRow("PDDiskStyleChange");
            }
            switch (taskStatus) {
                case 1 : {
                    diskConvStatus = 2;
                    diskStyleRemarks = !diskStyleRemarks.isEmpty() ? diskStyleRemarks : I18N.getMsg("osd.common.IN_PROGRESS", new Object[0]);
                    // This remark sits only on the caller's deployment row, which the caller has
                    // to persist.
                    deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.deployment.template.DISK_STYLE_CONVERSION", new Object[0]));
                    break;
                }
                case 3:
                case 4: {
                    diskConvStatus = (taskStatus == 3) ? 0 : 1;
                    diskStyleRemarks = !diskStyleRemarks.isEmpty() ? diskStyleRemarks : (taskStatus == 3) ? I18N.getMsg("osd.common.FAILED", new Object[0]) : I18N.getMsg("osd.common.COMPLETED", new Object[0]);
                    diskConvRow.set("SYSTEM_ERROR_CODE", systemErrorCode);
                    diskConvRow.set("INTERNAL_ERROR_CODE", internalErrorCode);
                    diskConvRow.set("START_TIME", startTime); 
                    diskConvRow.set("END_TIME", endTime); 
                    if (taskStatus == 4) {
                        OSDMETrackUtil.getInstance().invokePDSuccessMETrackListener("MBR_TO_GPT_");
                    } else if (taskStatus == 3) {
                        OSDMETrackUtil.getInstance().invokePDFailedMETrackListener("MBR_TO_GPT_", systemErrorCode, internalErrorCode);
                    }
                    break;
                }
                default:
                    break;
            }
            diskConvRow.set("STATUS", diskConvStatus);
            diskConvRow.set("REMARKS", diskStyleRemarks);
            if(diskStyleDO.isEmpty()) {
                diskStyleDO.addRow(diskConvRow);
                SyMUtil.getPersistence().add(diskStyleDO);
            } else {
                diskStyleDO.updateRow(diskConvRow);
                SyMUtil.getPersistence().update(diskStyleDO);
            }
        } catch(Exception e) {
            osdLogger.log(Level.WARNING, "Exception in process disk style change : ", e);
        }
    }

    /**
     * Logs a warning and rethrows, so callers see the query failure.
     */
    public DataObject getSIDChangeDOForDeployment(Long deploymentID) throws Exception{
        try {
            return SyMUtil.getPersistence().get("PDSIDChange", new Criteria(Column.getColumn("PDSIDChange", "DEPLOYMENT_ID"), deploymentID, 0));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getSIDChangeDOForDeployment");
            throw ex ;
        }
    }

    public DataObject getDiskStyleChangeDOForDeployment(Long deploymentID) throws Exception {
        try {
            return SyMUtil.getPersistence().get("PDDiskStyleChange", new Criteria(Column.getColumn("PDDiskStyleChange", "DEPLOYMENT_ID"), deploymentID, 0));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception in getSIDChangeDOForDeployment");
            throw ex ;
        }
    }


    /**
     * Returns the template's COMPUTER_SETTING_OVERRIDE value, or -1 when the template has no
     * PostDeploymentActions row or the lookup fails.
     */
    public Integer getSettingPref(Long templateId){
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), templateId,0);
            DataObject templateDO= SyMUtil.getPersistence().get("PostDeploymentActions",templateCriteria);
            if(!templateDO.isEmpty()){
                return Integer.parseInt(templateDO.getFirstValue("PostDeploymentActions","COMPUTER_SETTING_OVERRIDE").toString());
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getSettingPref:",e);
        }
        return -1;
    }
    /**
     * Returns 1 when a USMT backup template exists, 0 when none does, and -1 on error.
     */
    public Integer getTemplateUserMigrationState(Long templateId){
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateId,0);
            DataObject usmtBackupTemplateDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupTemplateDO(templateCriteria);
            return (usmtBackupTemplateDO != null && !usmtBackupTemplateDO.isEmpty()) ? 1 : 0;
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getTemplateUserMigrationState:",e);
        }
        return -1;
    }
    /**
     * Returns 1 when the machine's settings have a joined USMTBackupToMacRel row, 0 when settings
     * exist without one, and -1 when there are no settings or the lookup fails.
     */
    public Integer getMACUserMigrationState(Long machineId){
        try{
            SelectQuery query = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
            query.addJoin(new Join("MACToComputerSettings","USMTBackupToMacRel",new String[] { "MAC_SETTINGS_ID" },new String[] { "MAC_SETTINGS_ID" },1));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings","MACHINE_ID"),machineId,0));
            DataObject macSettingsDO = SyMUtil.getPersistence().get(query);
            if(macSettingsDO != null && !macSettingsDO.isEmpty()){
                return macSettingsDO.containsTable("USMTBackupToMacRel") ? 1 : 0;
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getMACUserMigrationState:",e);
        }
        return -1;
    }

    public boolean stopDeploymentReq(Long deploymentId) throws Exception{
        try{
            Long clientID = getClientData(deploymentId);
            // A deployment with a recorded client id above zero is stopped by a stop request sent
            // to that agent, and the method then returns false. Without an id, the deployment is
            // marked stopped directly here and true is returned. A true result therefore means the
            // status was written locally, not that the agent acknowledged anything.
            if(clientID!=null && clientID>0) {
                JSONObject osdRequest = new JSONObject();
                JSONObject jsonVals = new JSONObject();
                jsonVals.put("ACTIVE_APPLICATION", 5);
                jsonVals.put("REQUEST_TYPE", OSDConstants.LONG_TWO);
                jsonVals.put("DEPLOYMENT_ID", deploymentId);
                osdRequest.put("OSDRequest", jsonVals);
                OSDAgentUtil.getInstance().sendDataToAgent(clientID, osdRequest.toString(), "OSDA", true);
            }else{
                stopDeployment(deploymentId);
                return true;
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in stopDeploymentReq:",e);
        }
        return false;
    }

	public Boolean isDeploymentEnded(Long deploymentId)throws Exception {
		DataObject deploymentDetails = null;
		try {
			Criteria taskDeploymentStatuses = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, 0); 
			// Status 5 is the same value stopDeployment writes. This check therefore matches only
			// deployments that were stopped through this class's stop path or that otherwise carry
			// that exact status.
			taskDeploymentStatuses = taskDeploymentStatuses.and(Column.getColumn("DeploymentDetails","DEPLOYMENT_STATUS"), Integer.valueOf(5), 0);
			deploymentDetails = SyMUtil.getPersistence().get("DeploymentDetails", taskDeploymentStatuses);
			if (deploymentDetails != null && !deploymentDetails.isEmpty()) {
				osdLogger.log(Level.INFO," deploymentId:"+deploymentId+" is null:"+(deploymentDetails != null )+ " isEmpty :"+!deploymentDetails.isEmpty());
				osdLogger.log(Level.INFO,"found stopped deployment details");
				return true;
			} 
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in  checking isDeploymentEnded:", e);
		}
		return false;
	
    }	
    /**
     * Marks the first DeploymentDetails row for the id as status 5 with a completion time and a
     * stopped remark, and saves it. After that it logs a STOPPED image-deployment entry when the
     * machine row can be found, and refreshes the current-targets entry. An empty lookup does
     * nothing. Failures are logged and not rethrown.
     */
    public void stopDeployment(Long deploymentId)throws Exception {
        try {
            DataObject deploymentDO=OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
            if(!deploymentDO.isEmpty()){
                Row deploymentRow=deploymentDO.getFirstRow("DeploymentDetails");
                deploymentRow.set("DEPLOYMENT_STATUS",5);
                deploymentRow.set("COMPLETED_TIME",System.currentTimeMillis());
                deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
                deploymentDO.updateRow(deploymentRow);
                // The status is saved before the audit log and target refresh, so a failure in
                // those later steps still leaves the deployment marked stopped.
                SyMUtil.getPersistence().update(deploymentDO);
                Object deployedMachineID = deploymentRow.get("MACHINE_ID");
                if(deployedMachineID != null) {
                    Long machineId = Long.parseLong(deployedMachineID.toString());
                    DataObject machineDO = OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines","MACHINE_ID"),machineId,0));
                    if(!machineDO.isEmpty()) {
                        Row machinesRow = machineDO.getFirstRow("DeployedMachines");
                        String macAddress=OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(machinesRow.get("MAC_ADDRESS_ID").toString()));
                        // The service tag is always logged as empty here.
                        String serviceTag = "";
                        OSDLogUtil.getInstance().logImageDeployment(deploymentId, macAddress, serviceTag, System.currentTimeMillis(), "STOPPED", null);
                    }
                }
                addOrUpdateOSDCurrentDeploymentTargets(deploymentRow);
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in stopDeployment:",e);
        }
    }
    public DataObject getCurrentDeployments(Long machineId) throws Exception{
        try{
            SelectQuery selectQuery = new SelectQueryImpl(new Table("OSDCurrentDeploymentTargets"));
            selectQuery.addJoin(new Join("OSDCurrentDeploymentTargets","DeploymentDetails",new String[]{"DEPLOYMENT_ID"},new String[]{"DEPLOYMENT_ID"},1));
            Criteria macDepCrit=new Criteria(Column.getColumn("DeploymentDetails","MACHINE_ID"),machineId,0);
            selectQuery.setCriteria(macDepCrit);
            
            selectQuery.addSelectColumn(new Column(null, "*"));
            DataObject dataObject = SyMUtil.getPersistence().get(selectQuery);
            return dataObject;
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in getCurrentDeployments:",e);
        }
        // A null return means the query failed, while an empty DataObject means the machine has no
        // current deployments. Callers must check for both.
        return null;
    }
    /**
     * Stops each deployment joined from OSDCurrentDeploymentTargets for the machine, one at a
     * time. Because stopDeployment swallows its own exceptions, one failed stop does not halt the
     * rest.
     */
    public void stopAllCurrentDeployment(Long machineId)throws Exception {
        try{
            DataObject dataObject = getCurrentDeployments(machineId);
            if(dataObject!=null && !dataObject.isEmpty()) {
                Iterator<Row> iterator = dataObject.getRows("OSDCurrentDeploymentTargets");
                while(iterator.hasNext()){
                    stopDeployment(Long.parseLong((iterator.next()).get("DEPLOYMENT_ID").toString()));
                }
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in stopAllCurrentDeployment:",e);
        }
    }
    /**
     * Inserts a new row unconditionally. A second call for the same deployment adds another row
     * rather than replacing the first one, and getClientData reads only the first row.
     */
    public void addClientData(Long deploymentId,Long clientId){
        try {
            // the client id is kept in the TIMESTAMP column
            Row row = new Row("DeploymentClientId");
            row.set("DEPLOYMENT_ID", deploymentId);
            // The client id is stored in the TIMESTAMP column, so getClientData and
            // updateClientData read and write it there too, and any change to this column must be
            // made in all three methods together.
            row.set("TIMESTAMP", clientId);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(row);
            SyMUtil.getPersistence().add(dataObject);
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in addClientData:",e);
        }
    }
    /**
     * A null return covers three cases: no row, a null DataObject, and a lookup error.
     */
    public Long getClientData(Long deploymentId){
        try {
            Criteria depCrit = new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("DeploymentClientId",depCrit);
            if(dataObject==null || dataObject.isEmpty()){
                return null;
            }
            return Long.parseLong(dataObject.getFirstValue("DeploymentClientId","TIMESTAMP").toString());
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in addClientData:",e);
        }
        return null;
    }
    /**
     * Changes only an existing row. When no row exists for the deployment, nothing is written.
     */
    public void updateClientData(Long deploymentId,Long clientId) {
        try {
            Criteria depCrit = new Criteria(Column.getColumn("DeploymentClientId", "DEPLOYMENT_ID"), deploymentId, 0);
            DataObject dataObject = SyMUtil.getPersistence().get("DeploymentClientId",depCrit);
            if(!(dataObject==null || dataObject.isEmpty())){
                Row row = dataObject.getFirstRow("DeploymentClientId");
                row.set("TIMESTAMP",clientId);
                dataObject.updateRow(row);
                SyMUtil.getPersistence().update(dataObject);
            }
        }catch(Exception e){
            osdLogger.log(Level.SEVERE, "Exception in updateClientData:",e);
        }
    }
    /**
     * Counts only uncommitted tasks (COMMITTED = 0) for the template. The default count covers
     * tasks that are not always active, filtered further on TARGET_TYPE 2. The live count covers
     * always-active tasks. Both counts stay 0 on an empty result or an error.
     */
    public Hashtable getTemplatesAssociatedTaskCount(long templateID){
        int defaultTaskCount = 0;
        int liveTaskCount = 0;
        Hashtable taskCountHash = new Hashtable();
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"),Long.valueOf(templateID),0);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo","COMMITTED"),Integer.valueOf(0),0));
            SelectQuery taskInfoSelectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            taskInfoSelectQuery.addSelectColumn(new Column(null, "*"));
            taskInfoSelectQuery.setCriteria(templateCriteria);
            DataObject taskInfoDO = SyMUtil.getPersistence().get(taskInfoSelectQuery);
            if(!taskInfoDO.isEmpty()){
                Criteria c = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.FALSE, 0).and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TARGET_TYPE"), Integer.valueOf(2), 1));
                defaultTaskCount = Math.max(taskInfoDO.getDataObject("OSDDeploymentTaskInfo", c).size("OSDDeploymentTaskInfo"), 0);
                liveTaskCount = Math.max(taskInfoDO.getDataObject("OSDDeploymentTaskInfo", new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "ALWAYS_ACTIVE"), Boolean.TRUE, 0)).size("OSDDeploymentTaskInfo"), 0);
            }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedTaskCount() : ",ex);
        }
        taskCountHash.put("defaultTaskCount", defaultTaskCount);
        taskCountHash.put("liveTaskCount", liveTaskCount);
        return taskCountHash;
    }

    /**
     * Counts SDTaskDetails rows for the template by walking them one by one. The result is 0 on an
     * empty result or an error.
     */
    public Hashtable getTemplateAssociatedSDTaskCount(long templateID){
        int sdTaskCount = 0;
        Hashtable sdTaskCountHash = new Hashtable();
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("SDTaskDetails", "TEMPLATE_ID"),Long.valueOf(templateID),0);
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(templateCriteria);
            DataObject sdTaskDetailsDO = SyMUtil.getPersistence().get(selectQuery);
            if (sdTaskDetailsDO != null && !sdTaskDetailsDO.isEmpty()) {
                Iterator sdTaskDetailsRow = sdTaskDetailsDO.getRows("SDTaskDetails");
                while (sdTaskDetailsRow.hasNext()) {
                    sdTaskCount++;
                    sdTaskDetailsRow.next();
                }
            }
        }catch (Exception e){
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedSDTaskCount() : ", e);
        }
        sdTaskCountHash.put("sdTaskCount", sdTaskCount);
        return sdTaskCountHash;
    }

    /**
     * Counts uncommitted tasks with TARGET_TYPE 2 for the template. The result is 0 when there are
     * none or when the query fails.
     */
    public int getTemplateAssociatedZeroTouchTaskCount(long templateID){
        int zeroTouchTaskCount = 0;
        try{
            Criteria templateCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"),Long.valueOf(templateID),0);
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo","COMMITTED"),Integer.valueOf(0),0));
            templateCriteria = templateCriteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo","TARGET_TYPE"),Integer.valueOf(2),0));
            SelectQuery taskInfoSelectQuery = new SelectQueryImpl(Table.getTable("OSDDeploymentTaskInfo"));
            taskInfoSelectQuery.addSelectColumn(new Column(null, "*"));
            taskInfoSelectQuery.setCriteria(templateCriteria);
            DataObject taskInfoDO = SyMUtil.getPersistence().get(taskInfoSelectQuery);
            if(!taskInfoDO.isEmpty()){
                zeroTouchTaskCount = Math.max(taskInfoDO.size("OSDDeploymentTaskInfo"), 0);
            }
        }catch(Exception ex){
            osdLogger.log(Level.WARNING, "Exception in getTemplateAssociatedTaskCount() : ",ex);
        }
        return zeroTouchTaskCount;
    }
}
