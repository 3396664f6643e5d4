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
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentTaskUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDeploymentUtil {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    public Long[] getImageOffsetDetailsForTemplate(Long templateID, Long imageID) throws Exception {
        try 
		{
            // All offset rows for the image are loaded once, and the later per-partition lookups
            // read from this DataObject in memory instead of the database.
            DataObject imageOffsetDO=SyMUtil.getPersistence().get("ImageOffsetDetails",new Criteria(Column.getColumn("ImageOffsetDetails", "IMAGE_ID"), imageID , QueryConstants.EQUAL));
			ArrayList<Long> offsetArray = new ArrayList<Long>();
			// The row with PARTITION_ID -1 holds the image header offsets. If that row is absent,
			// headerOffsetRow is null and the next line throws, so every image is expected to have
			// one.
			Row headerOffsetRow =imageOffsetDO.getRow("ImageOffsetDetails",new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), -1, QueryConstants.EQUAL));
			offsetArray.add(Long.parseLong(headerOffsetRow.get("START_OFFSET").toString()));
			offsetArray.add(Long.parseLong(headerOffsetRow.get("END_OFFSET").toString()));
			Iterator<Row> partitionRows =SyMUtil.getPersistence().get("DeploymentPartitions",new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID , QueryConstants.EQUAL)).getRows("DeploymentPartitions");

			while(partitionRows.hasNext())
			{
				Row partitionRow =partitionRows.next();
				Row partitionOffsetRow =imageOffsetDO.getRow("ImageOffsetDetails",new Criteria(Column.getColumn("ImageOffsetDetails", "PARTITION_ID"), partitionRow.get("PARTITION_ID"), QueryConstants.EQUAL));
				// A template partition that has no offset row for this image is skipped instead of
				// failing.
				if(partitionOffsetRow!=null){
					offsetArray.add(Long.parseLong(partitionOffsetRow.get("START_OFFSET").toString()));
					offsetArray.add(Long.parseLong(partitionOffsetRow.get("END_OFFSET").toString()));
				}
			}

			// The result is sorted as a flat list, so start and end offsets are no longer kept in
			// pairs by partition; readers only get boundaries in ascending order. For example,
			// header 0..512 plus a partition 1024..4096 gives [0, 512, 1024, 4096].
			Collections.sort(offsetArray);
            
			return offsetArray.toArray(new Long[offsetArray.size()]);

		} catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getImageOffsetDetailsForTemplate : ", e);
            throw e;
        }
    }

    public ArrayList<String> getIPAddressesForAutoFilling(Long deploymentTaskID) throws Exception {
        try {
            ArrayList<String> ipAddresses = new ArrayList<>();
            DataObject deploymentComputersDO = getDeploymentComputerDetails(deploymentTaskID);
            if (!deploymentComputersDO.isEmpty()) {
                // Only rows from the MACAddressToIPAddress table are read, so a machine with
                // several mappings adds one IP per mapping, and duplicates are kept.
                for (Iterator deploymentComputers = deploymentComputersDO.getRows("MACAddressToIPAddress"); deploymentComputers.hasNext();) {
                    Row deploymentComputerRow = (Row)deploymentComputers.next();
                    ipAddresses.add(deploymentComputerRow.get("IP_ADDRESS").toString());
                }

            }
            return ipAddresses;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getIPAddressesForAutoFilling : ", e);
            throw e;
        }
    }

    public DataObject getDeploymentComputerDetails(Long deploymentTaskID) throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
            // The join type 2 is used for all three joins; the same join type is kept throughout
            // this query.
            query.addJoin(new Join("OSDTaskTargetMachines", "DeployedMachines", new String[] {
                "MACHINE_ID"
            }, new String[] {
                "MACHINE_ID"
            }, 2));
            query.addJoin(new Join("DeployedMachines", "MACAddressToIPAddress", new String[] {
                "MACHINE_ID"
            }, new String[] {
                "MACHINE_ID"
            }, 2));
            query.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] {
                "MAC_ADDRESS_ID"
            }, new String[] {
                "MAC_ADDRESS_ID"
            }, 2));
            Criteria deploymentIDCriteria = new Criteria(Column.getColumn("OSDTaskTargetMachines", "DEPLOYMENT_TASK_ID"), deploymentTaskID, QueryConstants.EQUAL);
            query.setCriteria(deploymentIDCriteria);
            // Selecting "*" loads every column of every joined table, which is needed because
            // callers read rows from MACAddressToIPAddress out of the result.
            query.addSelectColumn(new Column(null, "*"));
            DataObject targetDetails = SyMUtil.getPersistence().get(query);
            return targetDetails;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception in getDeploymentComputerDetails : ", e);
            throw e;
        }
    }
    
    public List<Long> getCurrentDeploymentIDs() throws Exception
    {
        List<Long> deploymentIds = new ArrayList<Long>();
        
        try {
            DataObject osdDeploymentDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets",(Criteria)null);
            if (!osdDeploymentDO.isEmpty()) {
                for (Iterator iterator = osdDeploymentDO.getRows("OSDCurrentDeploymentTargets");
                     iterator.hasNext();) {
                    Row row = (Row) iterator.next();
                    deploymentIds.add(Long.parseLong(row.get("DEPLOYMENT_ID").toString()));
                }
            }
            
            return deploymentIds;
            
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in fetching the deployment ids : ", e);
            throw e;
        }
    }

    public void terminateNonResponsiveDeployments() throws Exception
    {
        try
        {
            // Any exception is only logged here and not passed to the caller, even though the
            // method declares throws Exception.
            terminateNonResponsiveTargets(getCurrentDeploymentIDs());
        }
        catch(Exception e)
        {
            osdLogger.log(Level.WARNING, "Exception in terminateNonResponsiveDeployments() ", e);
        }
    }

    public boolean terminateNonResponsiveTargets(List<Long> deploymentIds) {
        boolean isDeploymentTerminated = true;
        try {
            // Both cutoffs are taken as now minus a timeout, so a target counts only when its
            // LAST_RESPONSE_TIME is older than the cutoff.
            Long minimumNonResponsiveTime = System.currentTimeMillis() - OSDConstants.TIME_OUT_NON_RESPONSIVE_TARGETS;
            Long slowResponsiveTime=System.currentTimeMillis()-OSDConstants.TIME_OUT_SLOW_RESPONSIVE_TARGETS;

            // An empty deploymentIds list gives an IN over no values, so the query result depends
            // on how the persistence layer handles an empty IN list.
            Criteria osdCurrentDeployment = new Criteria(
                    Column.getColumn("OSDCurrentDeploymentTargets", "DEPLOYMENT_ID"), deploymentIds.toArray(),
                    QueryConstants.IN);

            Criteria waitTimeCriteria = new Criteria(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"),
                    minimumNonResponsiveTime, QueryConstants.LESS_THAN);
            // Because this is an OR of two LESS_THAN tests on the same column, a row passes when
            // it is older than whichever cutoff is later, so the fetched set can hold rows that
            // are not yet past the non-responsive limit; the per-row check below separates the two
            // cases.
            waitTimeCriteria=waitTimeCriteria.or(Column.getColumn("OSDCurrentDeploymentTargets", "LAST_RESPONSE_TIME"),
                    slowResponsiveTime, QueryConstants.LESS_THAN);

            osdCurrentDeployment = osdCurrentDeployment.and(waitTimeCriteria);

            DataObject nonResponsiveTargetDO = SyMUtil.getPersistence().get("OSDCurrentDeploymentTargets",
                    osdCurrentDeployment);
            if (!nonResponsiveTargetDO.isEmpty()) {
                for (Iterator<Row> rowIterator = nonResponsiveTargetDO.getRows("OSDCurrentDeploymentTargets"); rowIterator
                        .hasNext();) {
                    Row row = rowIterator.next();
                    Long deploymentID = Long.parseLong(row.get("DEPLOYMENT_ID").toString());

                    // Each row starts from the base cutoff, so the multicast extension below never
                    // carries over to the next row.
                    Long nonResponsiveTimeLimit = minimumNonResponsiveTime;
                    if (isMulticastDeployment(deploymentID)) {
                        // incrementing time to wait for 10 more minutes for multicast deployment
                        nonResponsiveTimeLimit = minimumNonResponsiveTime + (10 * 60 * 1000);
                    }

                    Long lastResponseTime = Long.parseLong(row.get("LAST_RESPONSE_TIME").toString());

                    Criteria deploymentIDCriteria = new Criteria(
                            Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID,
                            QueryConstants.EQUAL);
                    // This reads the first DeploymentDetails row for the deployment; if there is
                    // no such row, the resulting exception is caught by the outer handler, which
                    // logs it and ends the whole loop.
                    Integer deploymentStatus = Integer.parseInt(DeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentIDCriteria).getFirstRow("DeploymentDetails").get("DEPLOYMENT_STATUS").toString());

                    if (lastResponseTime < nonResponsiveTimeLimit) {
                        // Method handles for non responsive targets in all the deployment tasks and the targets will be removed from current deployment.
                        switch (deploymentStatus) {
                            case 22:
                                checkAndUpdateMediaCreationOrReplicationTimeoutStatus(deploymentID);
                                break;
                            case 23:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 25);
                                break;
                            case 24:
                            case 32:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 27);
                                break;
                            case 31:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 30);
                                break;
                            default:
                                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 0);
                                break;
                        }
                        // The cache entry is removed before the table rows are deleted, so a
                        // failure in the delete still leaves this deployment out of the cache.
                        OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentID);
                        // This delete uses the same criteria as the fetch, so it removes every
                        // matching row across all deployment ids in the list, not only the current
                        // row. Later iterations keep working from rows already loaded into
                        // nonResponsiveTargetDO.
                        SyMUtil.getPersistence().delete(osdCurrentDeployment);
                        getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentID));
                    } else {
                        // Rows that are slow but not yet past the limit reach this branch. Status
                        // 23 still moves to 25; 22, 24, 31 and 32 keep their status; every other
                        // status becomes 18.
                        if (deploymentStatus == 23) {
                            OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 25);
                        } else if (deploymentStatus == 22 || deploymentStatus == 24 || deploymentStatus == 32 || deploymentStatus == 31) {
                            //no need status update
                        } else {
                            OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentID, 18);
                        }
                        // A single target that is still within its limit makes the method return
                        // false, even if other targets were terminated.
                        isDeploymentTerminated = false;
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the caller receives the flag as it stood
            // when the failure occurred.
            osdLogger.log(Level.WARNING, "Exception in removing non responsive targets", e);
        }
        return isDeploymentTerminated;
    }

    public boolean isMulticastDeployment(Long deploymentId) {
        try {
            DataObject osdTaskSettingDO = getDeploymentTaskSettingDO(deploymentId);
            Long broadCastType = Long.parseLong(osdTaskSettingDO.getFirstRow("OSDTaskSettings").get("BROADCAST").toString());
            // BROADCAST value 2 means multicast. A missing OSDTaskSettings row gives a null first
            // row and a NullPointerException, which is not caught here because only
            // DataAccessException is handled.
            return broadCastType == 2L;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while accessing multicast type, in function: isMulticastDeployment");
        }

        return false;
    }

    public DataObject getDeploymentTaskSettingDO(Long deploymentId) throws DataAccessException {

        SelectQuery query = new SelectQueryImpl(new Table("DeploymentDetails"));

        // The join type 1 chain links a deployment to its task settings through the audit mapping
        // and task status tables, and all four joins have to match for any OSDTaskSettings row to
        // be returned.
        query.addJoin(new Join("DeploymentDetails", "OSDTaskToAuditMapping",
                new String[]{"DEPLOYMENT_ID"}, new String[]{"DEPLOYMENT_ID"}, 1));
        query.addJoin(new Join("OSDTaskToAuditMapping", "OSDDeploymentTaskStatus",
                new String[]{"TASK_STATUS_ID"}, new String[]{"TASK_STATUS_ID"}, 1));
        query.addJoin(new Join("OSDDeploymentTaskStatus", "OSDDeploymentTaskInfo",
                new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 1));
        query.addJoin(new Join("OSDDeploymentTaskInfo", "OSDTaskSettings",
                new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, 1));

        query.addSelectColumn(new Column(null, "*"));

        Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);

        query.setCriteria(criteria);
        return SyMUtil.getPersistence().get(query);
    }


    public void checkAndUpdateMediaCreationOrReplicationTimeoutStatus(Long deploymentId) {
        try {
            Long taskStatusId = OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId);
            Criteria taskStatusCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskStatus", "TASK_STATUS_ID"), taskStatusId, QueryConstants.EQUAL);
            DataObject deploymentTaskDO = DeploymentTaskUtil.getInstance().getDeploymentTaskStatusDO(taskStatusCriteria);

            // With no task status data, the deployment goes straight to status 25 without checking
            // any media state.
            if(deploymentTaskDO == null || deploymentTaskDO.isEmpty()) {
                OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 25);
                return;
            }
            Long mediaID = Long.parseLong(deploymentTaskDO.getFirstValue("TaskToPEMediaRel","PE_MEDIA_ID").toString());
            Long remoteOfficeID = Long.parseLong(deploymentTaskDO.getFirstValue("OSDTaskToRemoteOfficeRel","BRANCH_OFFICE_ID").toString());
            // Replication tracking is used only when DS media creation is off and the office is a
            // remote one; in every other case the zero-touch creation status table is used.
            if(!OSDUtil.getInstance().isDSMediaCreationEnabled() && !remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
                Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                DataObject mediaReplicationDO = SyMUtil.getPersistence().get("MediaReplicationDetails", criteria);

                if (mediaReplicationDO != null && !mediaReplicationDO.isEmpty()) {
                    Row mediaReplicationRow = mediaReplicationDO.getFirstRow("MediaReplicationDetails");
                    Long lastUpdateTime = Long.parseLong(mediaReplicationRow.get("LAST_UPDATED_TIME").toString());
                    Integer mediaStatus = Integer.parseInt(mediaReplicationRow.get("REPLICATION_STATUS").toString());
                    // Status 0, or status 1 or 2 with no update for 30 minutes (1800000 ms), marks
                    // the media step as timed out. Any other found status returns without changing
                    // the deployment status.
                    if (mediaStatus == 0 || ((mediaStatus == 1 || mediaStatus == 2) && lastUpdateTime + 30 * 60 * 1000L < System.currentTimeMillis())) {
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 33);
                    }
                    return;
                }
            } else {
                Criteria criteria = new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "PE_MEDIA_ID"), mediaID, QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("ZeroTouchMediaToBranchOfficeStatus", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
                DataObject mediaCreationDO = SyMUtil.getPersistence().get("ZeroTouchMediaToBranchOfficeStatus",criteria);

                if (mediaCreationDO != null && !mediaCreationDO.isEmpty()) {
                    // The row is read from deploymentTaskDO, not mediaCreationDO, so this branch
                    // depends on the task status DO also carrying
                    // ZeroTouchMediaToBranchOfficeStatus rows.
                    Row mediaCreationRow = deploymentTaskDO.getFirstRow("ZeroTouchMediaToBranchOfficeStatus");
                    Long lastUpdateTime = Long.parseLong(mediaCreationRow.get("LAST_UPDATED_TIME").toString());
                    Integer mediaStatus = Integer.parseInt(mediaCreationRow.get("STATUS").toString());
                    if (mediaStatus == 0 || ((mediaStatus == 1 || mediaStatus == 2) && lastUpdateTime + 30 * 60 * 1000L < System.currentTimeMillis())) {
                        OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 34);
                    }
                    return;
                }
            }

            // This line is reached only when no matching replication or creation record was found.
            OSDTaskProcessUtil.getInstance().updateDeploymentStatus(deploymentId, 25);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred  in checkMediaCreationOrReplicationStatus", ex);
        }
    }

    /**
     * Generates a random code for a deployment task, using letters or digits depending on the passcode policy.
     */
    public String  generateRandomCodeForDeplomentTask(int codeLength) {
        String allowedCharacters=null;
        // Pattern 2 uses letters only; any other pattern value uses digits only.
        if(OSDPasscodePolicyUtil.getInstance().getPasscodePattern()==2){
         allowedCharacters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        }
        else{
          allowedCharacters = "1234567890";
        }
        return OSDUtil.getInstance().generateRandomCode(allowedCharacters,codeLength);
    }

    /**
     * Returns the status (int value) depending on whether the template has become ready for deployment or not
     * @return the status
     * @throws Exception
     */
    public int getTemplateConfiguredStatus(Long templateID,List<Long> previousVersions) throws Exception {
        try {
            Criteria taskCriteria=new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"),templateID,QueryConstants.EQUAL);
            DataObject deploymentTaskDO=SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", taskCriteria);

            // A task with COMMITTED 0 takes precedence and returns 500, even when tasks with -2
            // also exist.
            if(deploymentTaskDO.getRows("OSDDeploymentTaskInfo",new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), 0, QueryConstants.EQUAL)).hasNext())
            {
                return 500;
            }
            else if(deploymentTaskDO.getRows("OSDDeploymentTaskInfo",new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), -2, QueryConstants.EQUAL)).hasNext())
            {
                return 501;
            }
            else
            {
                // An empty previousVersions list gives an IN over no values.
                Criteria deploymentCriteria=new Criteria(Column.getColumn("DeploymentDetails", "TEMPLATE_ID"),previousVersions.toArray(),QueryConstants.IN);
                if(!getDeploymentDetailsDO(deploymentCriteria).isEmpty())
                {
                    return 501;
                }
                else
                    return 1;

            }

        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception getTemplateConfiguredStatus() " + ex);
            throw  ex;
        }
    }

    /**
     * Deletes the deployment log folders of all deployments of the given machine
     * @param machineId
     * @throws java.lang.Exception
     */
    public void deleteDeploymentLogs(long machineId) throws Exception {

        Iterator<Long> deploymentIDIterator = SyMUtil.getPersistence().get("DeploymentDetails",new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL)).get("DeploymentDetails", "DEPLOYMENT_ID");
        ArrayList<Long> deploymentIDList = new ArrayList<>();

        while(deploymentIDIterator.hasNext()) {
            deploymentIDList.add(deploymentIDIterator.next());
        }

        String deploymentLogsFolderPath = SyMUtil.getInstallationDir() + File.separator + "logs" +File.separator+"osDeployer"+File.separator+"deploymentLogs";
        for(Long deploymentID : deploymentIDList) {
            String deploymentIDLogsFolderPath = deploymentLogsFolderPath + File.separator + deploymentID;
            // The deletion happens only when the built path passes whiteListPath against the log
            // root and the folder exists, so a missing folder is skipped.
            if (OSDUtil.getInstance().whiteListPath(new File(deploymentIDLogsFolderPath), deploymentLogsFolderPath) && ApiFactoryProvider.getFileAccessAPI().isFileExists(deploymentIDLogsFolderPath)) {
                ApiFactoryProvider.getFileAccessAPI().deleteDirectory(deploymentIDLogsFolderPath);
            }
        }

    }
    
    public boolean isMACAddressesRetired(String macAddress){
    	
    	return isMachineRetired(macAddress,null,null);
    	
    }
    
    public boolean isMachineRetired(String macAddress,String serviceTag,String diskDriveSerialNumber){
        
        try {
        
            // The last argument, false, makes the match case-insensitive. A null or empty service
            // tag or disk serial leaves that condition out, so matching then depends on the MAC
            // address alone.
            Criteria retireCriteria=new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"),macAddress,QueryConstants.EQUAL,false);
             if (serviceTag!=null && !serviceTag.isEmpty()) {
                retireCriteria=retireCriteria.and(new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"),serviceTag,QueryConstants.EQUAL,false));
            }
            if (diskDriveSerialNumber!=null && !diskDriveSerialNumber.isEmpty()) {
                 retireCriteria=retireCriteria.and(new Criteria(Column.getColumn("DiskDriveSerialNumber", "DISK_DRIVE_SERIAL_NUMBER"),diskDriveSerialNumber,QueryConstants.EQUAL,false));
            }
            
            Criteria retireStatusCriteria = new Criteria(
                    Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                    OSDConstants.TARGET_RETIRED_STATUS,
                    QueryConstants.EQUAL);
            retireStatusCriteria = retireStatusCriteria.and(retireCriteria);
            
            // Any query failure is logged and reported as not retired.
            DataObject machineDO = OSDUtil.getInstance().getDeployedMachinesDO(retireStatusCriteria);
            
            if (machineDO.isEmpty()) {
                    return false;
            }

            return true;

        } catch (Exception e) {            
            osdLogger
                            .log(Level.SEVERE,
                                            "Exception in checking if Machine is retired or not",
                                            e);

            return false;
        }
    	
    }
    
    public boolean isMachineRetired(Long machineId) {

        try {
            Criteria retireCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
            retireCriteria = retireCriteria.and(
                    Column.getColumn("DeployedMachines", "LIVE_STATUS"),
                    OSDConstants.TARGET_RETIRED_STATUS,
                    QueryConstants.EQUAL);
            
            // Rows are fetched from DeployedMACAddresses while the criteria filter on
            // DeployedMachines columns.
            DataObject retiredTargetDO =
                    SyMUtil.getPersistence().get("DeployedMACAddresses", retireCriteria);

            if (retiredTargetDO.isEmpty()) {
                return false;
            }

            return true;
        } catch (Exception e) {
            osdLogger.log(Level.SEVERE, "Exception in checking if Machine is retired or not", e);

            return false;
        }        
    }

   public Boolean isValidMachineID(Long machineID) {
        try {
            Criteria machineIDCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineID, QueryConstants.EQUAL);
            DataObject machineDO = SyMUtil.getPersistence().get("DeployedMachines", machineIDCriteria);

            if (machineDO != null && !machineDO.isEmpty()) {
                return true;
            }
        } catch (DataAccessException e) {
           osdLogger.log(Level.SEVERE, "Exception in isValidMachineID", e);
        }
        return false;
            }
  public int getDeploymentTemplateCount() {

        try{
            
            Criteria deploymentTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL);
            DataObject deploymentTemplateDO = getDeploymentTemplateDO(deploymentTemplateCriteria);
            if (deploymentTemplateDO.isEmpty()) {
                return 0;
            }
            // Only templates with STATUS 1 are counted, and any failure counts as 0.
            return deploymentTemplateDO.size("DeploymentTemplate"); 
            }
        catch(Exception ex){
             
             osdLogger.log(Level.WARNING, "Exception getDeploymentTemplateCount  : ", ex);
        }
        return 0;
        
    }
 }
