package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseOperations;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil 
{
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * This will add/update the deployed machines, alter the license count and build the license response
	 *     
	 * @param     String
	 *            Contains the macaddress
	 * @param     String
	 *            Contains the service tag of the machine
	 * @param     String
	 *            Contains the disk drive serial number of the machine
	 * @param     Long
	 *            Contains the template ID of the template
	 *            
	 * @return           JSONObject
	 *                   License response for the patcher
	 */
	public JSONObject getLicenseResponse( String macAddress, String serviceTag, String diskDriveSerialNumber, Long templateId) {
		JSONObject licenseResponseJSON = new JSONObject();
		// Any failure is logged and the JSON built so far is returned, so a caller can get an
		// empty or partly filled response instead of an exception.
		try {
			int targetType = OSDTaskProcessUtil.getInstance().getOSTypeForTemplate( templateId);
			int searchType = OSDLicenseOperations.getInstance().getLicenseType(macAddress, serviceTag, diskDriveSerialNumber);
			// A machine with no license yet takes a new one, subject to the limit for its target
			// type; any other result is an existing license being matched, upgraded or downgraded.
			if (searchType == OSDConstants.LICENSE_NOT_DEPLOYED.intValue()) {
				if ( LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(targetType) ) {
					boolean isManaged = LicenseProvider.getInstance().getDCLicenseAPI().isManagedMacAddress(macAddress, CustomerInfoUtil.getInstance().getCustomerId());
					// Past the limit, the machine is still given a license when its MAC is already
					// managed and the endpoint service is enabled; otherwise the response carries
					// the exceeded flag and request type 4, and nothing is stored.
					if ( !isManaged || !LicenseProvider.getInstance().isEndpointServiceEnabled() ) {
						licenseResponseJSON.put("LICENSE_LIMIT_EXCEEDED", 1);
						licenseResponseJSON.put("LICENSE_REQUEST_TYPE", 4);
					} else {
						OSDDeploymentUtil.getInstance().updateDeployedMachines(macAddress, serviceTag,diskDriveSerialNumber,OSDConstants.TARGET_DEPLOYED_STATUS,targetType);
						licenseResponseJSON.put("LICENSE_REQUEST_TYPE", 3);
						/*
						 * Used for adding the event log entry for the license
						 */
						String messageKey="osd.license.ADD_LICENSE_EVENT";
						String targetDisplayName =  "osd.license.WORKSTATION";
						// A target type of 1 is shown as a server in the event; every other value
						// is shown as a workstation.
						if(targetType == 1)
							targetDisplayName="osd.license.SERVER";
						// The event text is the MAC and the localized target name joined by "@@@".
						String addorDelete = macAddress +"@@@" + I18N.getMsg(targetDisplayName, new Object[0]);
						DCEventLogUtil.getInstance().addEvent(10026,"--",null,messageKey,addorDelete,false,CustomerInfoUtil.getInstance().getCustomerId());
					}

				}
				else {
					OSDDeploymentUtil.getInstance().updateDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_DEPLOYED_STATUS,targetType);
					licenseResponseJSON.put("LICENSE_REQUEST_TYPE", 3);
					String messageKey=  "osd.license.ADD_LICENSE_EVENT";
					String targetDisplayName =  "osd.license.WORKSTATION";
					if(targetType == 1)
						targetDisplayName="osd.license.SERVER";
					String addorDelete = macAddress +"@@@" + I18N.getMsg(targetDisplayName, new Object[0]);
					DCEventLogUtil.getInstance().addEvent(10026,"--",null,messageKey,addorDelete,false,CustomerInfoUtil.getInstance().getCustomerId());				
				}
			}
			else {

				String result = OSDLicenseOperations.getInstance().getLicenseRequestResponse(searchType,targetType);
				// Only an upgrade can hit the limit; the check is always made against the server
				// OS count, whatever targetType is, and the deployed record is left unchanged when
				// that limit is reached.
				if(result.equalsIgnoreCase("LICENSE_UPGRADED_REQUEST")) {
					if(!LicenseProvider.getInstance().getOSDLicenseAPI().isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS.intValue())) {
						OSDDeploymentUtil.getInstance().updateDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_DEPLOYED_STATUS,targetType);
					} else {
						licenseResponseJSON.put("LICENSE_LIMIT_EXCEEDED", 1);
					}
				}
				/*
				 * Used for adding the event log entry for the license change
				 */
				String message = null;
				// An event is logged for every license that was already deployed, even when the
				// upgrade was refused for the limit; anything that is neither an upgrade nor a
				// downgrade is logged as matched.
				if(result.equalsIgnoreCase("LICENSE_UPGRADED_REQUEST")) {
					message = I18N.getMsg("osd.license.UPGRADED", new Object[0]);
				} else if(result.equalsIgnoreCase("LICENSE_DOWNGRADE_REQUEST")) {
					message = I18N.getMsg("osd.license.DOWNGRADED", new Object[0]);
				} else {
					message = I18N.getMsg("osd.license.MATCHED", new Object[0]);
				}
				String messageKey = "osd.license.MODIFY_LICENSE_EVENT";
				String addorDelete = macAddress +"@@@" + message;
				DCEventLogUtil.getInstance().addEvent(10027,"--",null,messageKey,addorDelete,false,CustomerInfoUtil.getInstance().getCustomerId());
				// The LICENSE_REQUEST_TYPE here is 1 for a downgrade, 2 for an upgrade and 3
				// otherwise, compared by reference against the literals rather than with the
				// case-insensitive checks used above.
				licenseResponseJSON.put("LICENSE_REQUEST_TYPE", (result == "LICENSE_DOWNGRADE_REQUEST") ? 1 : (result == "LICENSE_UPGRADED_REQUEST") ? 2 : 3);
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in getLicenseResponse", e);
		}

		return licenseResponseJSON;
	}

	/**
	 * This process JSON and then do actions accordingly
	 *     
	 * @param     Hashtable
	 *            Contains the status details
	 *            
	 * @exception Exception
	 */	
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void processPatcherStatusJSON(Hashtable<String, Object> patcherStatusHash) throws Exception
	{
		try
		{
			// TASK_ID, TASK_STATUS, MESSAGE, both error codes, MAC_ADDRESS and TIMESTAMP are
			// required; a missing key or a non-numeric value ends in the catch below and nothing
			// is saved.
			int taskID = Integer.parseInt(patcherStatusHash.get("TASK_ID").toString());
			int taskStatus = Integer.parseInt(patcherStatusHash.get("TASK_STATUS").toString());
			String remarks = patcherStatusHash.get("MESSAGE").toString();
			int systemErrorCode = Integer.parseInt(patcherStatusHash.get("SYSTEM_ERROR_CODE").toString());
			int internalErrorCode = Integer.parseInt(patcherStatusHash.get("INTERNAL_ERROR_CODE").toString());
			String macAddress = patcherStatusHash.get("MAC_ADDRESS").toString();
			String serviceTag = null;
			String diskDriveSerialNumber = null;
			// Service tag and disk serial stay null, so the machine is looked up by MAC alone; an
			// unknown MAC gets a new not-deployed desktop record so the status can still be
			// attached to a machine.
			Long machineID = OSDUtil.getInstance().getMachineId(macAddress, serviceTag, diskDriveSerialNumber);
			if( machineID == -1 ){
				machineID = OSDDeploymentUtil.getInstance().addDeployedMachines(macAddress, serviceTag, diskDriveSerialNumber, OSDConstants.TARGET_NOT_DEPLOYED_STATUS,OSDConstants.DESKTOP_OS_STATUS); 
			}
			Long timeStamp = Long.valueOf(patcherStatusHash.get("TIMESTAMP").toString());
			// A value of -1 means no deployment ID was sent; the lookup then relies on the machine
			// and timestamp.
			Long deploymentID = -1L;
			if(patcherStatusHash.containsKey("DEPLOYMENT_ID"))
			{
				deploymentID = Long.valueOf(patcherStatusHash.get("DEPLOYMENT_ID").toString());
			}
			DataObject deploymentDetailsDO = OSDDeploymentUtil.getInstance().getDeploymentDetailsDO(machineID, timeStamp, deploymentID);

			Row deploymentRow = deploymentDetailsDO.getFirstRow("DeploymentDetails");
			// The deployment ID is replaced by the one of the row found, so later queries use the
			// stored deployment even when none was sent.
			deploymentID = (Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "DEPLOYMENT_ID");
			Long templateID = (Long) deploymentDetailsDO.getFirstValue("DeploymentDetails", "TEMPLATE_ID");
			DataObject postDeplyDO = OSDDeploymentUtil.getInstance().getPostDeploymentDO(templateID);

			// START_TIME, END_TIME and GROUP_ID are optional and stay -1 when absent.
			Long startTime = -1L;
			if(patcherStatusHash.containsKey("START_TIME"))
			{
				startTime = Long.parseLong(patcherStatusHash.get("START_TIME").toString());
			}

			Long endTime = -1L;
			if(patcherStatusHash.containsKey("END_TIME"))
			{
				endTime = Long.parseLong(patcherStatusHash.get("END_TIME").toString());
			}

			Integer groupID = -1;
			if(patcherStatusHash.containsKey("GROUP_ID"))
			{
				groupID = Integer.parseInt(patcherStatusHash.get("GROUP_ID").toString());
			}
			Integer computerName = Integer.parseInt(postDeplyDO.getFirstValue("PostDeploymentActions", "MANUAL_COMPUTER_NAME").toString());
			String manualComputerName = "";
			
			// The manual computer name note is only added for group 0 when the template asks for a
			// manual name.
			if(computerName == 1 && groupID.intValue() == 0 )
			{
				boolean hasComputerSettings = false;
				int computerSettingsOverridden = Integer.parseInt(postDeplyDO.getFirstValue("PostDeploymentActions", "COMPUTER_SETTING_OVERRIDE").toString());
				// An override only counts when this machine has a MACToComputerSettings row; if it
				// has, no manual name note is added.
				if(computerSettingsOverridden == 1)
				{
					Criteria crit = new Criteria(Column.getColumn("MACToComputerSettings", "MACHINE_ID"), machineID, QueryConstants.EQUAL);
					DataObject macRow = SyMUtil.getPersistence().get("MACToComputerSettings", crit);
					if(macRow != null && !macRow.isEmpty())
					{
						hasComputerSettings = true;
					}
				}
				
				if(hasComputerSettings == false){
					Criteria crit = new Criteria(Column.getColumn("DeploymentToComputerName", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
					DataObject memberDO = SyMUtil.getPersistence().get("DeploymentToComputerName", crit);
					if(memberDO!=null && !memberDO.isEmpty())
					{
						Row deployToCompRow = memberDO.getFirstRow("DeploymentToComputerName");
						String assignedCompName = deployToCompRow.get("COMPUTER_NAME_ASSIGNED") != null ? deployToCompRow.get("COMPUTER_NAME_ASSIGNED").toString() : null;
						int waitStatus = Integer.parseInt(deployToCompRow.get("WAIT_STATUS").toString());
						// With a name mapping row, the note is added only when no name is assigned
						// and the wait status is neither 1 nor 11; with no mapping row at all the
						// note is always added.
						if(assignedCompName == null && waitStatus != 1 && waitStatus != 11){
							manualComputerName = " - "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME", new Object[0]);
						}
					}
					else{
						manualComputerName = " - "+I18N.getMsg("osd.audit.deployment.MANUAL_COMPUTER_NAME", new Object[0]);
					}
				}
			}
			
			// Only groups 0 to 3 update the status and run a task; any other group, including the
			// default -1, just has its last-updated time saved.
			if(groupID.intValue() >= 0 && groupID.intValue() <= 3)
			{
				// Status 6 and the in-progress remarks are set first so each task handler below
				// can overwrite them.
				deploymentRow.set("DEPLOYMENT_STATUS", 6);
				deploymentRow.set("REMARKS", I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_IN_PROGRESS", new Object[0])+manualComputerName);
				deploymentRow.set("PD_INPROGRESS_REMARKS", I18N.getMsg("osd.common.INPROGRESS", new Object[0]));
				switch(taskID)
				{
				case 1:
					osdLogger.log(Level.INFO, "Received JSON for Computer Name Change... DeploymentID {0}", new Object[]{deploymentID});
					processComputerNameChangeJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;

				case 2:
					osdLogger.log(Level.INFO, "Received JSON for Domain Change... DeploymentID {0}", new Object[]{deploymentID});
					processDomainChangeJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;

				case 3:
					osdLogger.log(Level.INFO, "Received JSON for adding User Accounts... DeploymentID {0}", new Object[]{deploymentID});
					int isDomainUser = Integer.parseInt(patcherStatusHash.get("IS_DOMAIN_USER").toString());
					if(isDomainUser == 1)
					{
						Long deploymentUserID = Long.parseLong(patcherStatusHash.get("DEPLOYMENT_USER_ID").toString());
						processDomainUserAccountJSON(deploymentRow,taskStatus,deploymentID,remarks,deploymentUserID,systemErrorCode,internalErrorCode,startTime,endTime);
						
					}
					else
					{
						String userName = patcherStatusHash.get("USER_NAME").toString();
						String groupName = patcherStatusHash.get("GROUP_NAME").toString();
						processUserAccountJSON(deploymentRow,taskStatus,deploymentID,remarks,userName,groupName,systemErrorCode,internalErrorCode,startTime,endTime);
					}
					break;

				case 4:
					osdLogger.log(Level.INFO, "Received JSON for Driver Installation... DeploymentID {0}", new Object[]{deploymentID});
					processDriverInstallationJSON(deploymentRow,taskStatus,deploymentID,groupID,startTime,endTime);
					break;

				case 5:
					osdLogger.log(Level.INFO, "Received JSON for Post Deployment... DeploymentID {0}", new Object[]{deploymentID});
					// This handler returns the row to use from here on, so the saved row is the
					// one it gives back.
					deploymentRow = processPostDeploymentJSON(taskStatus,deploymentRow, macAddress);
					OSDMETrackUtil.getInstance().invokeMachineSettingsListener(3, null);
					break;

				case 6:
					osdLogger.log(Level.INFO, "Received JSON for Package Installation... DeploymentID {0}", new Object[]{deploymentID});
					processPackageJSON(deploymentRow,taskID,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,patcherStatusHash,startTime,endTime);
					break;
					
				case 7:
					osdLogger.log(Level.INFO, "Received JSON for deleting User Accounts... DeploymentID {0}", new Object[]{deploymentID});
					processUserAccountDeletionJSON(deploymentRow,taskStatus,templateID,deploymentID,remarks,patcherStatusHash,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 8:
					osdLogger.log(Level.INFO, "Received JSON for OU Addition... DeploymentID {0}", new Object[]{deploymentID});
					processOUJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode);
					break;
					
				case 9:
					osdLogger.log(Level.INFO, "Received JSON for Restart task changes...");
					processRestartTaskJSON(deploymentRow,taskStatus,deploymentID,groupID,startTime,endTime);
					int machineAction = Integer.parseInt(postDeplyDO.getFirstValue("PostDeploymentActions", "MACHINE_ACTION").toString());
					// For group 0 with machine action 1, the restart result is followed by status
					// 36 and a completed-with-shutdown remark, replacing what the restart handler
					// set.
					if(groupID == 0 && machineAction == 1){
						deploymentRow.set("DEPLOYMENT_STATUS",36);
						deploymentRow.set("REMARKS",I18N.getMsg("osd.audit.deployment.COMPLETED_SUCCESSFULLY", new Object[0])+", "+I18N.getMsg("osd.audit.deployment.POST_DEPLOYMENT_SHUTDOWN_ACTION", new Object[0]));
					}
					
					break;
					
				case 10:
					osdLogger.log(Level.INFO, "Received JSON for wait task changes...");
					
					// A wait report without WAIT_TYPE is ignored; a type that fails validation for
					// this group is only logged.
					if(patcherStatusHash.containsKey("WAIT_TYPE")){
						Integer waitType = Integer.parseInt(patcherStatusHash.get("WAIT_TYPE").toString());
						if(OSDUtil.getInstance().isValidateWaitType(waitType,groupID)){
							processWaitDetailsJSON(deploymentRow,taskStatus,deploymentID,groupID,waitType,startTime,endTime);
						}
						else{
							osdLogger.log(Level.INFO, "Invalid wait type is received {0} ",waitType);
						}
					}
					break;
					
				case 11:
					osdLogger.log(Level.INFO, "Received JSON for Disk Style conversion values...");
					OSDDeploymentUtil.getInstance().processDiskStyleChange(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 12:
					osdLogger.log(Level.INFO, "Received JSON for SATA Registry values...");
					OSDImagingUtil.getInstance().processSATAControlSetValues(patcherStatusHash, deploymentDetailsDO);
					break;
					
				case 13: 
					osdLogger.log(Level.INFO, "Received JSON for SID change...");
					Hashtable<String, Object> sidHash = (Hashtable) patcherStatusHash.get("SID_INFO");
					OSDDeploymentUtil.getInstance().processSIDChange(deploymentRow,taskStatus,deploymentID,sidHash,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 14:
					osdLogger.log(Level.INFO, "Received JSON for Disk adjustment Changes...");
					processDiskAdjustmentChangesJSON(deploymentRow,postDeplyDO,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break;
					
				case 15:
					osdLogger.log(Level.INFO, "Received JSON for Boot Order Changes...");
					processBootOrderChangesJSON(deploymentRow,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,startTime,endTime);
					break; 
					
				case 16: 
					osdLogger.log(Level.INFO, "Received JSON for Disk adjustment Changes...");
					processComputerNameAssignWaitJSON(deploymentRow,taskStatus,deploymentID,groupID,remarks,startTime,endTime);
					break;
					
				case 17:
					// A package download is only handled when the template has package mappings;
					// otherwise the report is dropped.
					if(postDeplyDO.containsTable("PackageToTemplateMapping")){
						osdLogger.log(Level.INFO, "Received JSON for Package Download... DeploymentID {0}", new Object[]{deploymentID});
						processPackageJSON(deploymentRow,taskID,taskStatus,deploymentID,remarks,systemErrorCode,internalErrorCode,patcherStatusHash,startTime,endTime);
					}
					break;
				}
			}

			// The row is updated in the data object before the current-targets table is synced
			// from it, and the whole object is persisted last so both changes are written
			// together.
			deploymentRow.set("PD_LAST_UPDATED_TIME", System.currentTimeMillis());
			deploymentDetailsDO.updateRow(deploymentRow);
			OSDDeploymentUtil.getInstance().addOrUpdateOSDCurrentDeploymentTargets(deploymentDetailsDO.getRow("DeploymentDetails"));
			SyMUtil.getPersistence().update(deploymentDetailsDO);
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processPatcherStatusJSON", e);
		}
	}

}
