package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private Logger osdClientLogger = Logger.getLogger("OSDClientLogger");
	private Logger osdIncomingDataLogger = Logger.getLogger("OSDIncomingDataLogger");

	/**
	 * Reassembles a payload that the agent sent in numbered segments. When splitupData is 2, the
	 * result goes to log-file handling; any other value sends it to incoming agent data handling.
	 */
	public void processOSDSplitupJsonRequest(Hashtable<String,Object> parsedJsonContent,int splitupData,HashMap payloadValidationParams) {
		try{
			String dataid = parsedJsonContent.get("DATA_ID").toString();
			int totalSegment = Integer.parseInt(parsedJsonContent.get("TOTAL_SEGMENT").toString());
			int currentSegment = Integer.parseInt(parsedJsonContent.get("CURRENT_SEGMENT").toString());
			Hashtable<String,Object> splitupJsonHash = null;
			Hashtable<Integer,String> dataHash = null;
			String splitupCacheName = null;
			Logger currentLogger = null;
			// 2 is the log file payload; everything else is imaging data
			switch (splitupData) {
				case 2:
					splitupCacheName = "OSD_SPLITUP_LOG_JSON_CACHE";
					currentLogger = osdClientLogger;
					break;
				default:
					splitupCacheName = "OSD_SPLITUP_IMAGING_JSON_CACHE";
					currentLogger = osdIncomingDataLogger;
					break;
			}
			// One cache holds every pending upload of this kind, keyed by DATA_ID. Each entry maps
			// a segment number to its DATA string. The whole table is written back after every
			// change.
			Object splitupJsonCache = ApiFactoryProvider.getCacheAccessAPI().getCache(splitupCacheName);
			if(splitupJsonCache==null) {
				splitupJsonHash = new Hashtable<String,Object>();
				dataHash = new Hashtable<Integer,String>();
			}
			else {
				splitupJsonHash = (Hashtable<String,Object>) splitupJsonCache;
				Object dataCache = (Object)splitupJsonHash.get(dataid);
				if(dataCache==null) {
					dataHash = new Hashtable<Integer,String>();
				}
				else {
					dataHash = (Hashtable<Integer,String>) dataCache;
				}
			}
			// A duplicate segment number replaces the text stored earlier for that segment.
			dataHash.put(currentSegment,parsedJsonContent.get("DATA").toString());
			// A segment whose number equals TOTAL_SEGMENT triggers the merge, whether or not the
			// earlier segments have arrived. The entry for this DATA_ID is dropped from the cache
			// first, so an incomplete set is discarded and the agent must resend every segment.
			if(currentSegment==totalSegment) {
				splitupJsonHash.remove(dataid);
				ApiFactoryProvider.getCacheAccessAPI().putCache(splitupCacheName,splitupJsonHash);
				currentLogger.log(Level.INFO, "Removed Hashtable in Cache for dataID : {0} currentSegment : {1} totalSegment : {2}",new Object[]{dataid, currentSegment, totalSegment});
				String mergedJsonData = "";
				// Segments are numbered from 1 and joined in numeric order, regardless of the
				// order they arrived in. If any one is absent, the method returns without
				// processing anything. For example, with TOTAL_SEGMENT 3 and segments 1 and 3
				// received, the merge stops at segment 2.
				for(int segmentitr=1;segmentitr<=totalSegment;segmentitr++) {
					String data = dataHash.get(segmentitr);
					if(data==null) {
						currentLogger.log(Level.INFO, "Merging Splitup data failed for dataID : {0} Segment missing : {1} totalSegment : {2}",new Object[]{dataid, segmentitr, totalSegment});
						return;
					}
					mergedJsonData = mergedJsonData+data;
					// The merged payload is dispatched only once, after the last segment has been
					// appended.
					if(segmentitr == totalSegment) {
						currentLogger.log(Level.INFO, "Merging Splitup data Success for dataID : {0} data : [{1}]",new Object[]{dataid, mergedJsonData});
						switch (splitupData) {
							case 2:
								OSDLogUtil.getInstance().processLogFileData(mergedJsonData,payloadValidationParams);
								break;
							default:
								getInstance().processIncomingAgentData(mergedJsonData,payloadValidationParams);
						}						
					}
				}
			}
			else {
				// This is not the final segment, so the partial map is kept in the cache until the
				// final one arrives.
				splitupJsonHash.put(dataid,dataHash);
				ApiFactoryProvider.getCacheAccessAPI().putCache(splitupCacheName,splitupJsonHash);
				currentLogger.log(Level.INFO, "Updated Hashtable in Cache with the received splitup JSON for dataID : {0} currentSegment : {1} totalSegment : {2}",new Object[]{dataid, currentSegment, totalSegment});
			}
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING,"Exception in processing OSD Splitup request : ",ex);
		}
	}
	
	
	/**
	 * Answers an agent's status poll for a deployment served from a branch office. It sends either
	 * a wait response or the package details. Deployments at the local office, or with no
	 * deployment row, get no reply at all.
	 */
	public void processOSDStatusRequest(Hashtable<String,Object> parsedJsonContent) {
		try {
			Long clientID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
			String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			Long timeStamp = Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString());
			Long deploymentID = OSDDeploymentUtil.getInstance().getDeploymentID(timeStamp, macAddress, serviceTag, diskDriveSerialNumber);
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentID);
			if(!deploymentDO.isEmpty()) {
				Long remoteOfficeId = Long.valueOf(deploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
				Long templateID = (Long)deploymentDO.getFirstValue("DeploymentDetails","TEMPLATE_ID");
				// Wait and package replies below apply only to branch offices, because packages
				// and drivers must first be replicated there.
				if(!remoteOfficeId.equals(OSDConstants.LOCAL_OFFICE)) {
					int driverReplication = Integer.parseInt(parsedJsonContent.get("DRIVER_REPLICATION").toString());
					int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
					// The package check takes precedence over driver replication.
					// DRIVER_REPLICATION is still parsed first, so a missing value aborts the
					// whole request.
					if(packageType == 2 || packageType == 1){
						osdLogger.log(Level.INFO, "OSD Status request for package");
						boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID, remoteOfficeId, packageType);
						if(isPackageReplicated) {
							sendApplicationRequestDataToAgent(templateID, remoteOfficeId, clientID, packageType);
						} else if(OSDPackageUtil.getInstance().isPackageReplicationStillInProgress(remoteOfficeId, templateID, packageType)) {
							osdLogger.log(Level.INFO, "Packages are still in progress so sending waiting for response. RemoteOffice ID {0}", remoteOfficeId);
							sendOSDStatusResponseJSON(clientID, "OSDA",2);
						} else {
							osdLogger.log(Level.INFO, "Sending package details to agent since there is no package replication is in-progress. RemoteOffice ID {0}", remoteOfficeId);
							sendApplicationRequestDataToAgent(templateID, remoteOfficeId, clientID, packageType);
						}
					}else if( driverReplication == 1){
						osdLogger.log(Level.INFO, "OSD Status request for Driver");
						long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
						boolean isDriverReplicatedProgress = OSDDriverRemoteRepositoryUtil.getInstance().getDriverReplicatedStatus(remoteOfficeId,machineId,timeStamp);
						if(isDriverReplicatedProgress) {
							osdLogger.log(Level.INFO, "Driver replication is in progress. Sending Wait response");
							sendOSDStatusResponseJSON(clientID, "OSDA",1);
						}else{
							SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverReplicationStatus"));
							selectQuery.addJoin(new Join("DriverReplicationStatus","DriverReqClientIDMap" ,new String[] {"CLIENT_ID"},new String[] {"DEPLOYMENT_TIME_STAMP"}, 2));
							Criteria branchOfficeCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "BRANCH_OFFICE_ID"), remoteOfficeId, 0);

							Criteria driverStatusCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_STATUS"), Integer.valueOf(1), 0);
							Criteria replStatusCriteria = branchOfficeCriteria.and(driverStatusCriteria);
							
							// only replications from the last three hours
							Criteria timeCriteria = new Criteria(Column.getColumn("DriverReplicationStatus", "DRIVER_REPL_TIME_STAMP"), (System.currentTimeMillis() - (3 * 60 * 60 * 1000)), 4);
							replStatusCriteria = replStatusCriteria.and(timeCriteria);
							
							selectQuery.setCriteria(replStatusCriteria);
							selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap","DRIVER_REQ_CLIENT_MAP_ID"));
							selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap","CLIENT_ID"));
							selectQuery.addSelectColumn(Column.getColumn("DriverReqClientIDMap","DRIVER_REQUEST_FILE_NAME"));
							DataObject driverRequestDo = SyMUtil.getPersistence().get(selectQuery);
							
							// When this query finds no rows, no response is sent to the agent.
							if(!driverRequestDo.isEmpty()) {
								osdLogger.log(Level.INFO, "Driver replication is completed. But Driver Request Client ID map exists.So sending Wait response");
								sendOSDStatusResponseJSON(clientID, "OSDA",0);
							}
						}
					}
				}
			}
		}
		catch(Exception ex){
			osdLogger.log(Level.WARNING,"Exception in processing OSD Status request : ",ex);
		}
	}
	
	/**
	 * Validates or saves a computer name typed on the client. When IS_SAVE is 1, the name is
	 * recorded and usage listeners fire. Any other value sends a validation result back to the
	 * agent.
	 */
	public void processManualComputerNameRequest(Hashtable<String, Object> parsedJsonContent) {
		try {
			Long clientID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
			Long templateID = Long.parseLong(parsedJsonContent.get("TEMPLATE_ID").toString());
			String computerNameFromClient = parsedJsonContent.get("MANUAL_COMPUTER_NAME").toString();
			String domainName = parsedJsonContent.get("NEW_DOMAIN_NAME").toString();
			String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			long timestamp = Long.parseLong(parsedJsonContent.get("TIMESTAMP").toString());
			// The value -1 stands for "no deployment id supplied". It is replaced by whatever id
			// the deployment lookup returns.
			Long deploymentId = -1L;
			Long machineId = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
			if(parsedJsonContent.containsKey("DEPLOYMENT_ID")){
				deploymentId = Long.valueOf(parsedJsonContent.get("DEPLOYMENT_ID").toString());
			}
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId,Long.valueOf(timestamp),deploymentId);
			deploymentId = (Long)deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
			JSONObject manualComputerNameValidation = new JSONObject();
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("TEMPLATE_ID", templateID);
			String computerName = "";
			boolean isAdCheckEnabled = Integer.parseInt(parsedJsonContent.get("IS_AD_CHECK_ENABLED").toString()) == 1;
			int isSave = Integer.parseInt(parsedJsonContent.get("IS_SAVE").toString());
			int isComputerNameAssigned = Integer.parseInt(parsedJsonContent.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
			if(isComputerNameAssigned == 1 && deploymentId != -1){
				OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);
			}
			// The directory check runs only for validation, not for saving. When it does not run,
			// computerName stays empty.
			if (isAdCheckEnabled && isSave != 1) {		
					computerName = computerDomainCheck(templateID, computerNameFromClient,domainName);			
			}
			// A name counts as existing when the checked name differs from the one entered,
			// ignoring case.
			if (isAdCheckEnabled && !computerName.equalsIgnoreCase(computerNameFromClient)) {
				responseJSON.put("IS_COMPUTER_NAME_EXIST", 1);
			} else {
				responseJSON.put("IS_COMPUTER_NAME_EXIST", 0);
			}
			responseJSON.put("DYNAMIC_COMPUTER_NAME", computerName);
			manualComputerNameValidation.put("ManualComputerValidationResponse", responseJSON);
			if(isSave == 1){
				Properties listenerProperties = new Properties();
				listenerProperties.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT");
				OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
				if(isAdCheckEnabled) {
					listenerProperties.put("STATUS", "MANUAL_COMPUTER_NAME_DEPLOYMENT_COUNT_AD_CHECK");
					OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(listenerProperties, 4);
				}
				// Saving requires a positive deployment id and a name that is not empty. Otherwise
				// only a log line is written.
				if(deploymentId > 0 && !computerNameFromClient.isEmpty()) {
					DynamicMachineNameUtil.getInstance().saveComputerName(deploymentId, computerNameFromClient);
					// add manual computer name information in PDComputerNameChange table
					Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDComputerNameChange", "DEPLOYMENT_ID"), deploymentId, 0);
					DataObject populateComputerNameChangeDO = SyMUtil.getPersistence().get("PDComputerNameChange", deploymentIDCriteria);
					// The change row is added only when none exists yet for this deployment, so
					// repeated saves add nothing.
					if(populateComputerNameChangeDO == null || populateComputerNameChangeDO.isEmpty()) {
						populateComputerNameChangeDO.addRow(populateComputerNameChangeTable(deploymentId));
						SyMUtil.getPersistence().add(populateComputerNameChangeDO);
					}
					osdLogger.log(Level.INFO, "Updated manual computer name details successfully.");
				} else {
					osdLogger.log(Level.INFO, "Error while updating manual computer name details.");
				}
			} else {
				sendDataToAgent(clientID,manualComputerNameValidation.toString(), "OSDA", false);
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in processOfflineComputerNameRequest:", e);
		}
	}
	
	/**
	 * Handles an agent's request for post-deployment packages. It first copies each package's
	 * RETURN_CODE into EXPECTED_RETURN_CODE for this deployment. Then it answers directly for the
	 * local office, or through the replication check for a branch.
	 */
	public void processApplicationRequest(Hashtable<String, Object> parsedJsonContent) {
		try {
			Long clientID = Long.parseLong(parsedJsonContent.get("CLIENT_ID").toString());
			String macAddress = parsedJsonContent.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			Long templateID = Long.parseLong(parsedJsonContent.get("TEMPLATE_ID").toString());
			Long timestamp = Long.valueOf(parsedJsonContent.get("TIMESTAMP").toString());
			Long deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp,macAddress,serviceTag,diskDriveSerialNumber);
			DataObject roDeploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(deploymentId);
			// A deployment with no details is treated as belonging to the local office.
			Long roID = roDeploymentDO.isEmpty()? OSDConstants.LOCAL_OFFICE.longValue(): Long.parseLong(roDeploymentDO.getFirstValue("DeploymentToBranchOfficeRel", "BRANCH_OFFICE_ID").toString());
			int packageType = Integer.parseInt(parsedJsonContent.get("PACKAGE_TYPE").toString());
			DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
			//updating return code in PDPackageManagement table
			Criteria criteria = new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentId, 0);
			DataObject packagesDO = OSDDeploymentUtil.getInstance().getPackageDetailsDO(criteria);
			Iterator packageManagementRows = packagesDO.getRows("PDPackageManagement");
			while(packageManagementRows.hasNext()) {
				Row packageManageMentRow = (Row)packageManagementRows.next();
				Long packageID = Long.parseLong(packageManageMentRow.get("DEPLOYMENT_PACKAGE_ID").toString());
				Criteria packageCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageID, 0);
				Row osdPackageRow = packagesDO.getRow("OSDPackage",packageCriteria);
				// Rows whose package has no return code keep their existing expected value.
				if(osdPackageRow.get("RETURN_CODE")!=null){
					packageManageMentRow.set("EXPECTED_RETURN_CODE",osdPackageRow.get("RETURN_CODE"));
					packagesDO.updateRow(packageManageMentRow);
				}
			}
			SyMUtil.getPersistence().update(packagesDO);
			if(roID.equals(OSDConstants.LOCAL_OFFICE)){
				JSONObject postDeploymentSettingsObj = new JSONObject();
				if(postDeploymentDO.containsTable("PackageToTemplateMapping"))
				{
					postDeploymentSettingsObj.put("OSDPackages", OSDDeploymentUtil.getInstance().getPackagesForTemplate(postDeploymentDO,packageType,roID));
				}
				JSONObject responseJSON = new JSONObject();
				responseJSON.put("ApplicationPackageResponse", postDeploymentSettingsObj);
				sendDataToAgent(clientID,responseJSON.toString(), "OSDA", false);
			} else {
				boolean isPackageReplicated = OSDPackageUtil.getInstance().isPackagesReplicated(templateID,roID,packageType);
				if(isPackageReplicated) {
					sendApplicationRequestDataToAgent(templateID, roID, clientID, packageType);
					// The replication check is started in both branches, whether the packages were
					// already replicated or not.
					OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID, roID);
				} else {
					// The wait reply uses task type 2, which is the same value sent for package
					// waits in status handling.
					sendOSDStatusResponseJSON(clientID, "OSDA",2);
					OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID, roID);
				}
			}

		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in processApplicationRequest:", e);
		}
	}
	
	/**
	 * Sends the template's packages for the given package type and office. Failures are only
	 * logged, so nothing is thrown to the caller despite the declared exception.
	 */
	public void sendApplicationRequestDataToAgent(Long templateID,Long remoteOfficeID,Long clientID, int packageType) throws Exception {
		try{
			DataObject postDeploymentDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);
			JSONObject postDeploymentSettingsObj = new JSONObject();
			if(postDeploymentDO.containsTable("PackageToTemplateMapping"))
			{
				postDeploymentSettingsObj.put("OSDPackages", OSDDeploymentUtil.getInstance().getPackagesForTemplate(postDeploymentDO,packageType,remoteOfficeID));
			}
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("ApplicationPackageResponse", postDeploymentSettingsObj);
			sendDataToAgent(clientID,responseJSON.toString(), "OSDA", false);
		} catch(Exception ex){
			osdLogger.log(Level.WARNING, "Exception in sending application request data to agent for client : "+clientID+"  remote Office : "+remoteOfficeID+" template  : "+templateID);
		}
	}
	
	/**
	 * Tells the agent to wait. taskType says which task is pending: 2 for packages, 1 while
	 * drivers are replicating, 0 when a driver request map still exists.
	 */
	public void sendOSDStatusResponseJSON(Long clientID, String clientType, int taskType) {
		try {
			JSONObject osdStatusResponseJSON = new JSONObject();
			osdStatusResponseJSON.put("WaitForServerResponse", true);
			osdStatusResponseJSON.put("InProgressTask", taskType);	
			JSONObject responseJSON = new JSONObject();
			responseJSON.put("OSDStatusResponse", osdStatusResponseJSON);
			getInstance().sendDataToAgent(clientID, responseJSON.toString(), clientType, false);
			} catch (Exception e) {
				osdLogger.log(Level.WARNING, "Exception in sending osdStatusResponse JSON to agent for client : "+clientID);
			}
	}
	
	/**
	 * Returns true only after a user profile request has been sent for a backup in status 12, or
	 * for a failed backup in status -2 or -3 on agent type 4. Every other case, including an
	 * exception, returns false.
	 */
	public boolean isUsmtBackupProcessAvailableForResource(Long clientID, Boolean checkLiveStatus) throws Exception
	{
		try{
			Criteria osdResourceIDCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), clientID, 0);
			Criteria statusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), new int[] {12, -2, -3}, 8);
			Criteria usmtBackupCriteria = osdResourceIDCriteria.and(statusCriteria);
			DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getUSMTBackupDetailsDO(usmtBackupCriteria);
			if(usmtBackupDetailsDO != null && !usmtBackupDetailsDO.isEmpty()){
				// Rows are sorted newest first by initiation time, so the first match below is the
				// most recent backup.
				usmtBackupDetailsDO.sortRows("USMTBackupDetails", new SortColumn[] {new SortColumn("USMTBackupDetails", "BACKUP_INITIATED_TIME", false)});
				// A status-12 backup takes precedence over any failed one.
				Row inprogressRow = usmtBackupDetailsDO.getRow("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), Integer.valueOf(12), 0));
				if(inprogressRow != null){
					Long usmtBackupID = Long.parseLong(inprogressRow.get("USMT_BACKUP_ID").toString());
					osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install in progress status for resource osdResourceID : {0} usmtBackupID : {1}" ,new Object[]{clientID, usmtBackupID});
					sendUSMTUserProfileInfoRequest(usmtBackupID,checkLiveStatus);
					return true;
				}
				else{
					int agentType = (Integer)OSDUtil.getInstance().getOSDResourceDO(clientID).getFirstValue("OSDResource", "AGENT_TYPE");
					if(agentType != 4) {
						return false;
					}
					Row failedRow = usmtBackupDetailsDO.getRow("USMTBackupDetails", new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), new int[] {-2, -3}, 8));
					if(failedRow == null){
						return false;
					}
					else{
						// This takes the first row after sorting, which is the newest backup in
						// any of the three statuses. That row is not necessarily the failed row
						// found above.
						Long usmtBackupID = Long.parseLong(usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_ID").toString());
						osdLogger.log(Level.INFO,"Found usmt Backup process with Agent install failed status for resource osdResourceID : {0} usmtBackupID : {1}" ,new Object[]{clientID, usmtBackupID});
						sendUSMTUserProfileInfoRequest(usmtBackupID,checkLiveStatus);
						return true;
					}
				}
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught exception in sendDiskInfoRequestDataToAgent()", e);
		}
		return false;
	}
	
}
