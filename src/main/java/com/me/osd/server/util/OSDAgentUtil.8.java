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
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.api.v1.service.DeploymentService;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Handles status reports sent by a deployment client and keeps the deployment, progress,
 * post-deployment and computer-mapping tables in step with them.
 */
public class OSDAgentUtil {

	private Logger osdLogger = Logger.getLogger("OSDLogger"); //NO I18N
	/**
	 * @throws Exception
	 */
	public void processDeploymentStatusJSON (Hashtable<String,Object> deploymentStatusHash) throws Exception 
	{
		// Status 1 creates or resets the deployment record, 2 marks it finished and 3 marks it
		// stopped. Any other value changes no record, but the current-targets update at the end
		// still runs.
		try {
			// STATUS, TEMPLATE_ID, MAC_ADDRESS, TIMESTAMP, BOOT_ENVIRONMENT and DEPLOYMENT_METHOD
			// must be present. A missing key throws, and the catch below only logs it.
			int imageStatus = Integer.parseInt(deploymentStatusHash.get("STATUS").toString());
			Long templateID = Long.valueOf(deploymentStatusHash.get("TEMPLATE_ID").toString());
			int osType = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate(templateID);
			String macAddress = deploymentStatusHash.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			// Service tag and disk serial are always null here, so the machine is found by MAC
			// address alone.
			Long machineId = OSDUtil.getInstance().getMachineId(macAddress,serviceTag,diskDriveSerialNumber);
			Long timestamp = Long.valueOf(deploymentStatusHash.get("TIMESTAMP").toString());
			// Stays -1 when the client sends no DEPLOYMENT_ID. The lookup then relies on machine
			// and timestamp.
			Long deploymentId = -1L;
			if(deploymentStatusHash.containsKey("DEPLOYMENT_ID")){
				deploymentId = Long.valueOf(deploymentStatusHash.get("DEPLOYMENT_ID").toString());
			}
			Long roID = OSDConstants.LOCAL_OFFICE;
			if(deploymentStatusHash.containsKey("BRANCH_OFFICE_ID")){
				roID = Long.parseLong(deploymentStatusHash.get("BRANCH_OFFICE_ID").toString());
			}
			int deploymentMode =  Integer.parseInt(deploymentStatusHash.get("BOOT_ENVIRONMENT").toString());
			Boolean isStandaloneDeployment = false;
			// For pe media sd deployment
			if(deploymentMode ==  3) {
			  isStandaloneDeployment = true;
			}
			DataObject deploymentDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineId, timestamp ,deploymentId);
			int deploymentMethod = Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString());
			// Counts runs that booted the standalone media environment but then used a different
			// deployment method.
			if (deploymentMode ==  3 && deploymentMethod != 3) {
			  OSDMETrackUtil.getInstance().invokePeMediaSDBootMETrackListener("BOOT_ENVIRONMENT_SD_TO_DEFAULT");
			}
			int isManualComputerNameAssigned = 0;
			String assignComputerName = "";
			if(deploymentStatusHash.containsKey("IS_MANUAL_COMPUTER_NAME_ASSIGNED")){ 
				isManualComputerNameAssigned = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ASSIGNED").toString());
				int isManualComputerNameEnabled = Integer.parseInt(deploymentStatusHash.get("IS_MANUAL_COMPUTER_NAME_ENABLED").toString());
				// The suffix is added only when manual naming is enabled and no name was given.
				// Its leading space keeps it apart from the remark text it is appended to.
				if(isManualComputerNameEnabled == 1 && isManualComputerNameAssigned == 0){
					assignComputerName = " "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME", new Object[0]);
				}
			}
			if(imageStatus == 1)//Deployment Initiated status
			{
				//Update Previous Post Deployment Task Status of the corresponding Target
				OSDDeploymentUtil.getInstance().terminateTargetPreviousPostDeployment(machineId);
				addOrUpdateDeploymentComputerDetails(machineId,deploymentStatusHash.get("MANUFACTURER_NAME").toString(),deploymentStatusHash.get("MODEL_NAME").toString(),deploymentDO);
				HashSet<Long> key = null;
				if(roID != null && !roID.equals(OSDConstants.LOCAL_OFFICE))
				{
					OSDPackageUtil.getInstance().checkAndInitiatedPackagesReplication(templateID,roID); //No I18N
				}
				// An empty result means this is the first initiation report for the machine and
				// timestamp, so a new record is built. Otherwise the existing record is reset in
				// place.
				if(deploymentDO.isEmpty())
				{
					deploymentDO = addOrUpdateDeploymentDetails( deploymentId, machineId, timestamp, templateID, (ArrayList<Hashtable<String, Object>>) deploymentStatusHash.get("DISK_PROPERTIES"), isStandaloneDeployment);
					Row deploymentRow = deploymentDO.getRow("DeploymentDetails");
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]) + assignComputerName);							
					deploymentDO.updateRow(deploymentRow);

					Iterator partitionsIterator = SyMUtil.getPersistence().get("DeploymentPartitions", new Criteria(Column.getColumn("DeploymentPartitions", "TEMPLATE_ID"), templateID, 0)).getRows("DeploymentPartitions");
					while (partitionsIterator.hasNext()) {
						Row partitionRow = (Row) partitionsIterator.next();
						Row deploymentInProgressRow = new Row("DeploymentInProgress");
						deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID")); //No I18N
						deploymentInProgressRow.set("PARTITION_ID", partitionRow.get("PARTITION_ID")); //No I18N
						deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f); //No I18N
						deploymentDO.addRow(deploymentInProgressRow);
					}

					// Besides one row per template partition, an extra progress row with
					// PARTITION_ID -1 is kept. Every row starts at 0 percent.
					Row deploymentInProgressRow = new Row("DeploymentInProgress");
					deploymentInProgressRow.set("DEPLOYMENT_ID", deploymentRow.get("DEPLOYMENT_ID")); //No I18N
					deploymentInProgressRow.set("PARTITION_ID", -1); //No I18N
					deploymentInProgressRow.set("COMPLETED_PERCENT", 0.0f); //No I18N
					deploymentDO.addRow(deploymentInProgressRow);
					// The details row and all progress rows are added in one call. The generated
					// DEPLOYMENT_ID is only read back after this.
					SyMUtil.getPersistence().add(deploymentDO);
					
					String userName = null;
					if(deploymentStatusHash.containsKey("UserName") &&  deploymentStatusHash.get("UserName") != null) { //No I18N
						// userName is still null at this point, so a non-null UserName always
						// wins. USER_NAME below is used only when that value is empty or absent.
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("UserName").toString() : userName;
					}
					if(deploymentStatusHash.containsKey("USER_NAME") && deploymentStatusHash.get("USER_NAME") != null) { //No I18N
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("USER_NAME").toString() : userName;
					}
					
					// Replaces a possible -1 with the id created by the add above. Later calls and
					// the cache must use this id.
					deploymentId = (Long) deploymentDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
					Long timeStamp = Long.parseLong(deploymentRow.get("TIMESTAMP").toString());

					populatePostDeploymentTables(deploymentId,templateID,machineId,roID,timeStamp);
					OSDLogUtil.getInstance().logImageDeployment(deploymentId,macAddress,serviceTag,System.currentTimeMillis(),"STARTED",null);
					OSDDeploymentUtil.getInstance().addClientData(deploymentId,Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
					OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, userName);	
					DCEventLogUtil.getInstance().addEvent(10024, userName, null, "osd.audit.deployment.DEPLOYMENT_START_EVENT", (Object) macAddress, false, CustomerInfoUtil.getInstance().getCustomerId());	
					List<Long> deploymentIDs = new ArrayList<Long>();
					deploymentIDs.add(deploymentId);
					// Starts the event timeout for the new deployment only. A reset record in the
					// else branch does not start one.
					OSDUtil.getInstance().invokeEventTimeoutScheduler(deploymentIDs,2);
				}
				else{ //Zeroized Case
					ArrayList<Hashtable<String, Object>> diskProperties =(ArrayList<Hashtable<String, Object>>) deploymentStatusHash.get("DISK_PROPERTIES");
					// Only the first disk entry and the first key of its table are read. Hashtable
					// key order is unspecified, so with several keys any one may be picked. An
					// empty list throws and ends up in the catch.
					Hashtable<String,Object> disksProperty = diskProperties.get(0);
					Hashtable<String,Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
					Row deploymentRow = deploymentDO.getRow("DeploymentDetails");
					deploymentRow.set("HARD_DISK_SIZE", diskProperty.get("HARD_DISK_SIZE"));
					deploymentRow.set("HARD_DISK_TYPE", diskProperty.get("HARD_DISK_TYPE"));
					deploymentRow.set("DISK_DRIVE_TYPE",  diskProperty.get("DISK_DRIVE_TYPE"));
					deploymentRow.set("BIOS_MODE", diskProperty.get("BIOS_MODE"));
					deploymentRow.set("SECURE_BOOT", diskProperty.get("SECURE_BOOT"));
					deploymentRow.set("RAM_SIZE", diskProperty.get("RAM_SIZE"));
					deploymentRow.set("SERIAL_NUMBER", diskProperty.get("SERIAL_NUMBER"));
					deploymentRow.set("PROCESSOR_ARCHITECTURE", diskProperty.get("PROCESSOR_ARCHITECTURE"));
					deploymentRow.set("DISK_STYLE", diskProperty.get("PARTITION_STYLE"));
					deploymentRow.set("TIMESTAMP", timestamp);
					deploymentRow.set("DEPLOYMENT_STATUS", 2);
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_IN_PROGRESS", new Object[0]) + assignComputerName);
					deploymentDO.updateRow(deploymentRow);
					// The reset record gets the new timestamp and status 2 while keeping its
					// existing DEPLOYMENT_ID.
					SyMUtil.getPersistence().update(deploymentDO);
					OSDDeploymentUtil.getInstance().addClientData(deploymentId,Long.parseLong(deploymentStatusHash.get("CLIENT_ID").toString()));
					// Refresh the package versions of the deployment's post deployment packages
					SelectQuery pdPackageManagementSelectQuery = new SelectQueryImpl(Table.getTable("PDPackageManagement"));
					pdPackageManagementSelectQuery.addJoin(new Join("PDPackageManagement", "OSDPackageVersion", new String[] { "DEPLOYMENT_PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, 2));
					pdPackageManagementSelectQuery.setCriteria(new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_ID"), deploymentId, 0));		
					pdPackageManagementSelectQuery.addSelectColumn(Column.getColumn(null, "*")); //No I18N
					DataObject pdPackageManagementDO = SyMUtil.getPersistence().get(pdPackageManagementSelectQuery); 
					Iterator<Row> packageVersionRows = pdPackageManagementDO.getRows("OSDPackageVersion");
					while(packageVersionRows.hasNext()){
						Row packageVersionRow = packageVersionRows.next();
						// Each version row is matched back to its management row through the join
						// columns DEPLOYMENT_PACKAGE_ID and PACKAGE_ID.
						Row packageManagementRow = pdPackageManagementDO.getRow("PDPackageManagement", new Criteria(Column.getColumn("PDPackageManagement", "DEPLOYMENT_PACKAGE_ID"), packageVersionRow.get("PACKAGE_ID"),0));
						packageManagementRow.set("PACKAGE_VERSION", packageVersionRow.get("PACKAGE_VERSION"));
						pdPackageManagementDO.updateRow(packageManagementRow);
					}
					SyMUtil.getPersistence().update(pdPackageManagementDO);
					// Read again from the stored record because the incoming id may still be -1.
					deploymentId = OSDDeploymentUtil.getInstance().getDeploymentID(timestamp,macAddress,serviceTag,diskDriveSerialNumber);
				}
				// Keeps a cached set of deployment ids that are waiting for a manual computer
				// name. It is created on first use, and re-adding an id has no effect.
				if(!assignComputerName.equalsIgnoreCase("")){
					key = (HashSet<Long>) ApiFactoryProvider.getCacheAccessAPI().getCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", 2);
					if(key == null){						
						key = new HashSet<Long>();						
					}
					key.add(deploymentId);
					ApiFactoryProvider.getCacheAccessAPI().putCache("OSD_MANUAL_COMPUTER_NAME_ASSIGNED", key, 2);
				}
				String deploymentInitiatedUser = null;
				if(deploymentStatusHash.containsKey("UserName") &&  deploymentStatusHash.get("UserName") != null) { //No I18N
					// Same rule as above: UserName first, USER_NAME only as a fallback.
					deploymentInitiatedUser = deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()? deploymentStatusHash.get("UserName").toString() : deploymentInitiatedUser;
				}
				if(deploymentStatusHash.containsKey("USER_NAME") &&  deploymentStatusHash.get("USER_NAME") != null) { //No I18N
					deploymentInitiatedUser = deploymentInitiatedUser == null || deploymentInitiatedUser.isEmpty()? deploymentStatusHash.get("USER_NAME").toString() : deploymentInitiatedUser;
				}
				OSDDeploymentUtil.getInstance().addOrUpdateDeploymentROStatus(roID, deploymentId);
				int transferMode = Integer.parseInt(deploymentStatusHash.get("DEPLOYMENT_METHOD").toString());
				OSDMETrackUtil.getInstance().invokeDeploymentStartMETrackListener(transferMode);
				OSDDeploymentUtil.getInstance().updateDeploymentInitiatedByStatus(null, deploymentId, deploymentInitiatedUser);	
				DataObject usmtRestoreDetailsDO=OSDUsmtRestoreUtil.getInstance().getUSMTRestoreDetailsDO(new Criteria(Column.getColumn("PDUsmtRestore", "DEPLOYMENT_ID"), deploymentId, 0));
				if (usmtRestoreDetailsDO!=null && !usmtRestoreDetailsDO.isEmpty())
				{
				    OSDMETrackUtil.getInstance().invokeUsmtDeploymentStartMETrackListener();
				}
			}
			else if(imageStatus == 2)//Deployment Success status
			{
				// Success for a machine with no stored record is ignored apart from the targets
				// update at the end.
				if(!deploymentDO.isEmpty())
				{
					Long deploymentCompletedTimeInMillis = System.currentTimeMillis();
					Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
					deploymentId = (Long) deploymentRow.get("DEPLOYMENT_ID");
					deploymentRow.set("COMPLETED_TIME",deploymentCompletedTimeInMillis);
					// Status -2 together with the remark records that imaging finished and
					// post-deployment has not yet started.
					deploymentRow.set("DEPLOYMENT_STATUS", -2); 
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0]) +", "+ I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_NOT_STARTED", new Object[0]) + assignComputerName);
					deploymentDO.updateRow(deploymentRow);
					DataObject inProgressDO = SyMUtil.getPersistence().get("DeploymentInProgress", new Criteria(Column.getColumn("DeploymentInProgress","DEPLOYMENT_ID"), deploymentRow.get("DEPLOYMENT_ID"), 0));
					Iterator inProgressIte	=	inProgressDO.getRows("DeploymentInProgress");
					while(inProgressIte.hasNext()){
						Row inProgressRow = (Row) inProgressIte.next();
						// Every partition row, including the -1 row, is forced to complete with no
						// remaining time.
						inProgressRow.set("COMPLETED_PERCENT", 100f);
						inProgressRow.set("ESTIMATED_TIME", 0);
						inProgressRow.set("SPEED", deploymentStatusHash.get("AVG_SPEED"));					
						inProgressDO.updateRow(inProgressRow);
					}
					SyMUtil.getPersistence().update(inProgressDO);
					SyMUtil.getPersistence().update(deploymentDO);
					int deploymentType =  Integer.parseInt(deploymentRow.get("DEPLOYMENT_TYPE").toString());
					// Type 4 deployments also have their zero-touch task closed.
					if(deploymentType == 4)
					{
						OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
						OSDMETrackUtil.getInstance().invokeZeroTouchCountMETrackListener("ZTD_DEPLOYMENT_DEPLOYMENT_SUCCESS");
					}
					Long imageID = OSDDeploymentUtil.getInstance().getImageIDForTemplateID(templateID);
					Hashtable<String,Object> imageHash = OSDImagingUtil.getInstance().getImageDetailsHash(imageID);
					ArrayList<Hashtable<String, Object>> diskProperties =(ArrayList<Hashtable<String, Object>>) deploymentStatusHash.get("DISK_PROPERTIES");
					Hashtable<String,Object> disksProperty = diskProperties.get(0);
					Hashtable<String,Object> diskProperty = (Hashtable<String, Object>) disksProperty.get(disksProperty.keySet().toArray()[0]);
					//check whether the image was shrink deployed
					Criteria imageCriteria  = new Criteria(Column.getColumn("ImagePartitions", "IMAGE_ID"), imageID, 0);
					// Counts as a shrink deployment only when some partition of the image has
					// shrink status 2.
					imageCriteria =imageCriteria.and(new Criteria(Column.getColumn("ShrinkPartitionDetails", "SHRINK_STATUS"), 2, 0));
					DataObject imageDetailsDO = OSDImagingUtil.getInstance().getImagePartitionDO(imageCriteria);
				    boolean isShrinkDeployment = !imageDetailsDO.isEmpty();
					// Standalone media deployments also record where the image and drivers were
					// taken from.
					if(isStandaloneDeployment) {
					    DeploymentService deploymentService = new DeploymentService();
					    deploymentService.addDeployedImageLocation(deploymentId, deploymentStatusHash);                         
					    deploymentService.addDeployedDriverLocation(deploymentId, deploymentStatusHash);
					}
				    OSDMETrackUtil.getInstance().invokeDeploymentSuccessMETrackListener(imageHash,diskProperty,deploymentStatusHash,isShrinkDeployment,roID,isStandaloneDeployment);
					OSDLogUtil.getInstance().logImageDeployment(deploymentId,macAddress,serviceTag,System.currentTimeMillis(),"COMPLETED",null);
					//Invoke Deployment Listeners
					Properties listenerProperties = new Properties();
					listenerProperties.put("MAC_ADDRESS", macAddress);
					listenerProperties.put("DEPLOYMENT_STATUS", deploymentRow.get("DEPLOYMENT_STATUS"));
					listenerProperties.put("OS_TYPE", osType);
					invokeDeploymentListeners(listenerProperties,0);
				}
			}
			else if(imageStatus == 3)//Deployment stopped status
			{
				if(!deploymentDO.isEmpty())
				{
					Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
					deploymentRow.set("DEPLOYMENT_STATUS",5);
					deploymentRow.set("COMPLETED_TIME", System.currentTimeMillis());
					deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.DEPLOYMENT_STOPPED", new Object[0]));
					deploymentDO.updateRow(deploymentRow);
					SyMUtil.getPersistence().update(deploymentDO);
					// The stopped deployment is dropped from the cache using the incoming id,
					// which may be -1.
					OSDUtil.getInstance().removeDeploymentIdFromCache(deploymentId);
					OSDLogUtil.getInstance().logImageDeployment(deploymentId,macAddress,serviceTag,System.currentTimeMillis(),"STOPPED",null);
					String userName = null;
					if(deploymentStatusHash.containsKey("UserName") &&  deploymentStatusHash.get("UserName") != null) { //No I18N
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("UserName").toString() : userName;
					}
					if(deploymentStatusHash.containsKey("USER_NAME") &&  deploymentStatusHash.get("USER_NAME") != null) { //No I18N
						userName = userName == null || userName.isEmpty()? deploymentStatusHash.get("USER_NAME").toString() : userName;
					}
					DCEventLogUtil.getInstance().addEvent(10025, userName, null,"osd.audit.deployment.DEPLOYMENT_FAIL_EVENT",(Object) macAddress,false,CustomerInfoUtil.getInstance().getCustomerId());
					
					int deploymentType =  Integer.parseInt(deploymentRow.get("DEPLOYMENT_TYPE").toString());
					if(deploymentType == 4){
						OSDDeploymentUtil.getInstance().terminateZeroTouchDeploymentTask(OSDTaskProcessUtil.getInstance().getTaskStatusIDForDeploymentID(deploymentId));
					}
				}
			}
			// Runs after every status, including unknown ones and the ignored empty cases.
			OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDO.getRow("DeploymentDetails"));
		} catch (Exception e) {
			// Exceptions are only logged. Callers never see the declared exception from this body.
			osdLogger.log(Level.WARNING,"Caught exception in processDeploymentStatusJSON",e); //No I18N
		}
	}
	
	/**
	 * machineId is a primitive, so a null Long from the caller fails while it is unboxed.
	 */
	private void addOrUpdateDeploymentComputerDetails(long machineId, String manufacturerName, String modelName, DataObject deploymentDO) throws Exception{
		try {
			DataObject macAddrComputerMappingDO = SyMUtil.getPersistence().get("MacAddrComputerMapping", new Criteria(Column.getColumn("MacAddrComputerMapping", "MACHINE_ID"), Long.valueOf(machineId), 0)); //No I18N
			Row macAddrComputerMappingRow = new Row("MacAddrComputerMapping");
			if(macAddrComputerMappingDO.isEmpty()){
				macAddrComputerMappingRow.set("MACHINE_ID", machineId);
				macAddrComputerMappingRow.set("MANUFACTURER_ID", OSDUtil.getInstance().getManufacturerID(manufacturerName));
				macAddrComputerMappingRow.set("MODEL_ID", OSDUtil.getInstance().getModelID(modelName));
				macAddrComputerMappingDO.addRow(macAddrComputerMappingRow);
				SyMUtil.getPersistence().add(macAddrComputerMappingDO);
			}
			else
			{
				// Only the first mapping row for the machine is updated with the reported
				// manufacturer and model.
				macAddrComputerMappingRow = macAddrComputerMappingDO.getRow("MacAddrComputerMapping");   
				macAddrComputerMappingRow.set("MANUFACTURER_ID", OSDUtil.getInstance().getManufacturerID(manufacturerName));
				macAddrComputerMappingRow.set("MODEL_ID", OSDUtil.getInstance().getModelID(modelName));
				macAddrComputerMappingDO.updateRow(macAddrComputerMappingRow);
				SyMUtil.getPersistence().update(macAddrComputerMappingDO);
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING,"Exception in addOrUpdateDeploymentComputerDetails : ",ex); //No I18N
		}
	}
}
