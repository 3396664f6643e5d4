package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class OSDAgentUtil {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * This method will process shrink partition status and error JSON sent from agent.
	 * @param shrinkStatusHash
	 * @param incomingJSON
	 * @throws Exception
	 */
	public void processPartitionShrinkStatusJSON(Hashtable<String, Object> shrinkStatusHash, String incomingJSON) throws Exception{
		try {
			JSONObject jsonObject = new JSONObject(incomingJSON);
			JSONObject shrinkJSON = jsonObject.getJSONObject("PartitionShrink");
			Long osdResourceID = Long.valueOf(shrinkStatusHash.get("OSD_RESOURCE_ID").toString());
			int reqType = Integer.parseInt(shrinkStatusHash.get("REQ_TYPE").toString());
			// REQ_TYPE 5 hands the hash to the revert handler and skips the shrink cache entirely;
			// REQ_TYPE 6 is ignored, and every other value refreshes the cache.
			if(reqType == 5) {
				processPartitionShrinkRevertStatusJSON(shrinkStatusHash, osdResourceID);
			} else if(reqType == 6) {
				//do nothing
			} else {
				// The cache key is "<osdResourceID>_SHRINK_PARTITION_CACHE", e.g. resource 1201
				// gives "1201_SHRINK_PARTITION_CACHE"; readers must build the same key.
				String shrinkCacheName = osdResourceID+"_"+"SHRINK_PARTITION_CACHE";
				ApiFactoryProvider.getCacheAccessAPI().putCache(shrinkCacheName, shrinkJSON.toString(),2);
				osdLogger.log(Level.INFO, "Updated Shrink status cache for resourceID : "+osdResourceID);
				// Only REQ_TYPE 4 logs per-partition events, and only for the first disk entry in
				// DISK_INFO; any further disks are not visited.
				if(reqType == 4) {
					ArrayList<Hashtable<String,Object>> diskArray = (ArrayList<Hashtable<String, Object>>)shrinkStatusHash.get("DISK_INFO");
					// The disk number is taken from the first key of the first disk map, which
					// must be a numeric string or parsing throws and the whole call ends in the
					// catch below.
					int diskNumber = Integer.parseInt((String)diskArray.get(0).keySet().iterator().next());
					ArrayList<Hashtable<String,Object>> partitionArray = (ArrayList<Hashtable<String, Object>>)diskArray.get(0).get(Integer.toString(diskNumber));
					for(Hashtable<String,Object> partitionHash : partitionArray) {
						// Only partitions whose SHRINK_STATE is 2 or 3 produce an event; other
						// states are passed over silently.
						if(Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2 || Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 3) {
							String eventLogKey = null;
							int eventLogConstant;
							if(Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
								eventLogKey = "osd.imgLib.shrink.SHRINK_FAILED_EVENT";
								eventLogConstant = 10049;
								Hashtable<String,Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
								OSDMETrackUtil.getInstance().invokeShrinkPartitionFailedMETrackListener(
										Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
							} else {
								eventLogKey = "osd.imgLib.shrink.SHRINK_COMPLETED_EVENT";
								eventLogConstant = 10048;
								OSDMETrackUtil.getInstance().invokeShrinkPartitionSuccessMETrackListener();
							}
							// Event arguments are joined with "@@@" as drive name, drive letter,
							// computer name, in that order, to match the event message key.
							Object messageArgs = partitionHash.get("DRIVE_NAME").toString()+"@@@"+partitionHash.get("DRIVE_LETTER").toString()+"@@@"+OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
							DCEventLogUtil.getInstance().addEvent(eventLogConstant, ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(), null, eventLogKey, messageArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Any failure, including a malformed incomingJSON or a missing hash key, is logged and
			// swallowed, so callers never see the declared exception.
			osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
		}
	}
	
	/**
	 * This method will process shrink partition revert status and error JSON sent from agent.
	 * @param shrinkStatusHash
	 * @param osdResourceID
	 * @throws Exception
	 */
	public void processPartitionShrinkRevertStatusJSON(Hashtable<String, Object> shrinkStatusHash,Long osdResourceID) throws Exception{
		try {
			osdLogger.log(Level.INFO, "Received Shrink revert status for resourceID : "+osdResourceID);
			DataObject imageDO = OSDImagingUtil.getInstance().getImageDO(new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), osdResourceID, 0));
			// Rows are sorted by IMAGE_ID descending so the getFirstValue calls below read the
			// most recent image for this resource.
			imageDO.sortRows("ImageDetails", new SortColumn[] { new SortColumn("ImageDetails", "IMAGE_ID", false) });
			// With no image on record the revert status is dropped without logging an event or
			// touching persistence.
			if (!imageDO.isEmpty()) {
				int diskNumber = Integer.parseInt(imageDO.getFirstValue("ImageDetails", "DISK_NUMBER").toString());
				ArrayList<Hashtable<String,Object>> diskArray = (ArrayList<Hashtable<String, Object>>)shrinkStatusHash.get("DISK_INFO");
				// Here the disk number comes from the stored image, not from the agent payload, so
				// DISK_INFO must hold a key for that disk or the loop fails on a null list.
				ArrayList<Hashtable<String,Object>> partitionArray = (ArrayList<Hashtable<String, Object>>)diskArray.get(0).get(Integer.toString(diskNumber));
				DataObject shrinkPartitionDO = OSDImagingUtil.getInstance().getShrinkPartitionsDOForImage((Long) imageDO.getFirstValue("ImageDetails", "IMAGE_ID"));
				for(Hashtable<String,Object> partitionHash : partitionArray) {
					// Unlike the shrink path, only SHRINK_STATE 2 is handled during a revert.
					if(Integer.parseInt(partitionHash.get("SHRINK_STATE").toString()) == 2) {
						int shrinkStatus;
						String eventLogKey = null;
						int eventLogConstant;
						if(Integer.parseInt(partitionHash.get("IS_SHRINK_ERROR").toString()) == 1) {
							// A failed revert records status -2 and a successful one 2 on the
							// matching ShrinkPartitionDetails row.
							shrinkStatus = -2;
							eventLogKey = "osd.imgLib.shrink.SHRINK_REVERT_FAILED_EVENT";
							eventLogConstant = 10051;
							Hashtable<String,Object> shrinkErrorHash = (Hashtable<String, Object>) partitionHash.get("Error");
							Row shrinkPartitionErrorRow = shrinkPartitionDO.getRow("ShrinkPartitionErrorCode", new Criteria(Column.getColumn("ShrinkPartitionErrorCode", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
							// The error row is inserted on first failure and overwritten on later
							// ones, so each partition keeps one error record holding the latest
							// codes.
							if(shrinkPartitionErrorRow == null) {
								shrinkPartitionErrorRow = new Row("ShrinkPartitionErrorCode");
								shrinkPartitionErrorRow.set("PARTITION_ID", partitionHash.get("PARTITION_ID"));
								shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
								shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
								shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
								shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
								shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
								shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
								shrinkPartitionDO.addRow(shrinkPartitionErrorRow);
							} else {
								shrinkPartitionErrorRow.set("INTERNAL_ERROR_CODE", shrinkErrorHash.get("INTERNAL_ERROR_CODE"));
								shrinkPartitionErrorRow.set("INTERNAL_MODULE", shrinkErrorHash.get("INTERNAL_MODULE"));
								shrinkPartitionErrorRow.set("INTERNAL_LINE_NUMBER", shrinkErrorHash.get("INTERNAL_LINE_NUM"));
								shrinkPartitionErrorRow.set("SYSTEM_ERROR_CODE", shrinkErrorHash.get("SYSTEM_ERROR_CODE"));
								shrinkPartitionErrorRow.set("SYSTEM_MODULE", shrinkErrorHash.get("SYSTEM_MODULE"));
								shrinkPartitionErrorRow.set("SYSTEM_LINE_NUMBER", shrinkErrorHash.get("SYSTEM_LINE_NUM"));
								shrinkPartitionDO.updateRow(shrinkPartitionErrorRow);
							}
							OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertFailedMETrackListener(
									Integer.parseInt(shrinkErrorHash.get("SYSTEM_ERROR_CODE").toString()), Integer.parseInt(shrinkErrorHash.get("INTERNAL_ERROR_CODE").toString()));
						} else {
							shrinkStatus = 2;
							eventLogKey = "osd.imgLib.shrink.SHRINK_REVERT_COMPLETED_EVENT";
							eventLogConstant = 10050;
							OSDMETrackUtil.getInstance().invokeShrinkPartitionRevertSuccessMETrackListener();
						}
						Row shrinkPartitionRow = shrinkPartitionDO.getRow("ShrinkPartitionDetails", new Criteria(Column.getColumn("ShrinkPartitionDetails", "PARTITION_ID"), partitionHash.get("PARTITION_ID"), 0));
						// A partition with no ShrinkPartitionDetails row still gets its event
						// logged; only the status update is skipped.
						if(shrinkPartitionRow != null) {
							shrinkPartitionRow.set("SHRINK_STATUS", shrinkStatus);
							shrinkPartitionDO.updateRow(shrinkPartitionRow);
						}
						Object messageArgs = partitionHash.get("DRIVE_NAME").toString()+"@@@"+partitionHash.get("DRIVE_LETTER").toString()+"@@@"+OSDUtil.getInstance().getOSDResourceDO(osdResourceID).getFirstValue("OSDResource", "COMPUTER_NAME").toString();
						// The event is attributed to the image creator rather than the current
						// login, as the agent report has no user session.
						DCEventLogUtil.getInstance().addEvent(eventLogConstant, imageDO.getFirstValue("ImageDetails", "IMAGE_CREATED_BY").toString(), null, eventLogKey, messageArgs, false, CustomerInfoUtil.getInstance().getCustomerId());
					}				
				}
				// All row inserts and updates are staged on shrinkPartitionDO and written in one
				// call after the loop, so an exception mid-loop discards every change.
				SyMUtil.getPersistence().update(shrinkPartitionDO);
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processPartitionShrinkStatusJSON...", e);
		}
	}
	
	/**
	 * Returns true if the error code counts as a failure for the given task
	 * @param taskID
	 * @param errorCode
	 * @return
	 * @throws Exception
	 */
	public boolean isAgentInstallationFailed(int taskID,int errorCode) throws Exception{
		try {
			// Each task has its own list of codes that do not count as failure; 0 always passes
			// except for task 4, where only 80005 passes.
			switch(taskID) {
			case 1:
					if(errorCode == 0 || errorCode == 80007){
						return false;
					}
					return true;

			case 2:
					if(errorCode == 0 || errorCode == 1605 || errorCode == 80007){
						return false;
					}
					return true;
					
			case 3:
					if(errorCode == 0 || errorCode == 2 || errorCode == 1638 || errorCode == 80004 || 
						errorCode == 80003 || errorCode == 80002 || errorCode == 80001 || 
						errorCode == 80007){
						return false;
					}
					return true;
					
			case 4:
				// For task 4, code 0 is treated as a failure.
				return (errorCode != 80005);
					
			case 5:
			case 14:
					if(errorCode == 0){
						return false;
					}
					return true;
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in isAgentInstallationFailed", e);
		}
		// Unknown task IDs, and any exception, report "not failed".
		return false;
	}
	
	/**
	 * This method will process error report sent by agent 
	 * @param errroReportHash
	 * @throws Exception
	 */
	public void processErrorReportJSON(Hashtable<String,Object> errroReportHash) throws Exception{
		try {
			Long remoteOfficeID = -1L;
			Long resID = -1L;
			String resName = null;
			String domainName = null;
			// INITIATED_RESOURCE_ID takes precedence over OSD_RESOURCE_ID; when the ID matches no
			// resource the lookup falls back to computer and domain name.
			if(errroReportHash.containsKey("INITIATED_RESOURCE_ID") || errroReportHash.containsKey("OSD_RESOURCE_ID")) {
				if(errroReportHash.containsKey("INITIATED_RESOURCE_ID")) {
					resID = Long.valueOf(errroReportHash.get("INITIATED_RESOURCE_ID").toString());
				} else if(errroReportHash.containsKey("OSD_RESOURCE_ID")) {
					resID = Long.valueOf(errroReportHash.get("OSD_RESOURCE_ID").toString());
				}
				DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resID);
				if(!osdResourceDO.isEmpty()) {
					resName = osdResourceDO.getFirstValue("OSDResource","COMPUTER_NAME").toString();
					domainName = osdResourceDO.getFirstValue("OSDResource","COMPUTER_DOMAIN_NAME").toString();
					remoteOfficeID = (Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel","BRANCH_OFFICE_ID");
				}
				else if(errroReportHash.containsKey("COMPUTER_NAME")){
					resName = errroReportHash.get("COMPUTER_NAME").toString();
					// This fallback assumes COMPUTER_DOMAIN_NAME is present whenever COMPUTER_NAME
					// is; a missing domain throws and the report is dropped in the catch.
					domainName = errroReportHash.get("COMPUTER_DOMAIN_NAME").toString();
					osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resName,domainName,CustomerInfoUtil.getInstance().getCustomerId());
					resID = (Long)osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
					remoteOfficeID = (Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
				}else {
					osdLogger.log(Level.WARNING, "invalid resource : {0}",new Object[]{resID});
				}
			} else if(errroReportHash.containsKey("COMPUTER_NAME") && errroReportHash.containsKey("COMPUTER_DOMAIN_NAME")) {
				resName = errroReportHash.get("COMPUTER_NAME").toString();
				domainName = errroReportHash.get("COMPUTER_DOMAIN_NAME").toString();
				DataObject osdResourceDO = OSDUtil.getInstance().getOSDResourceDO(resName,domainName,CustomerInfoUtil.getInstance().getCustomerId());
				resID = (Long)osdResourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
				remoteOfficeID = (Long)osdResourceDO.getFirstValue("OSDResourceBranchOfficeRel", "BRANCH_OFFICE_ID");
			}

			// remoteOfficeID stays -1 when no resource is resolved, so unless -1 equals
			// LOCAL_OFFICE the removal below still runs with resID -1.
			if(!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE)) {
				OSDRemoteOfficeUtil.getInstance().removeComputerFromAgentInstallReqJSON(resID, remoteOfficeID, CustomerInfoUtil.getInstance().getCustomerId());
			}

			// Task handling only happens once a resource name was resolved; otherwise only the
			// remote-office step above has run.
			if(resName != null) {
				int taskID = Integer.parseInt(errroReportHash.get("OSD_TASK_ID").toString());
				Hashtable<String,Object> statusHash = new Hashtable<String,Object>();
				// Older agent reports lack OSD_ERROR_CODE/OSD_ERROR_MESSAGE, so they are derived:
				// INTERNAL_ERROR_CODE 200 means the system code is the real error, and a system
				// code of 0 means the internal code is.
				if(!errroReportHash.containsKey("OSD_ERROR_CODE") || !errroReportHash.containsKey("OSD_ERROR_MESSAGE")) {
					if(Integer.parseInt(errroReportHash.get("INTERNAL_ERROR_CODE").toString()) == 200) {
						errroReportHash.put("OSD_ERROR_CODE", errroReportHash.get("SYSTEM_ERROR_CODE"));
					} else if(Integer.parseInt(errroReportHash.get("SYSTEM_ERROR_CODE").toString()) == 0) {
						errroReportHash.put("OSD_ERROR_CODE", errroReportHash.get("INTERNAL_ERROR_CODE"));
					}
					errroReportHash.put("OSD_ERROR_MESSAGE", errroReportHash.get("OSD_ERROR_MSG"));
				}
				// If neither derivation rule applies, OSD_ERROR_CODE is still absent and this line
				// throws, ending processing in the catch.
				int errorCode = Integer.parseInt(errroReportHash.get("OSD_ERROR_CODE").toString());
				String errorMsg = errroReportHash.get("OSD_ERROR_MESSAGE").toString();
				statusHash.put("OSD_ERROR_CODE", errorCode);
				statusHash.put("OSD_ERROR_MESSAGE", errorMsg);
				statusHash.put("OSD_TASK_ID", taskID);
				if(taskID == 3){
					processAgentValidationJSON(resID, statusHash);
					OSDLogUtil.getInstance().logValidateAgent(resID, resName, domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 1){
					processAgentInstallationJSON(resID, statusHash);
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName,domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 2){
					processAgentUnInstallationJSON(resID, statusHash);
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(false, resID, resName,domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 5){
					processDCAgentTaskJSON(resID, statusHash);
				} else if(taskID == 15){
					processAgentInstallationJSON(resID, statusHash);
					// Task 15 reuses the installation cache and also records agent status type 2;
					// task 14 records type 3.
					processAgentStatus(resID,errroReportHash.get("OSD_ERROR_MESSAGE").toString(),2);
					OSDLogUtil.getInstance().logInstallOrUninstallAgent(true, resID, resName,domainName, null, null, System.currentTimeMillis(), "COMPLETED", errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 14){
					processAgentCopyStatus(resID,errroReportHash);
					processAgentStatus(resID,errroReportHash.get("OSD_ERROR_MESSAGE").toString(),3);
					OSDLogUtil.getInstance().logCopyAgent(resID, resName, domainName, null, null, System.currentTimeMillis(),"COMPLETED",errroReportHash.get("OSD_ERROR_MESSAGE").toString());
				} else if(taskID == 6) {
					Hashtable<String, Object> agentInstallationHash = new Hashtable <String, Object> ();
					agentInstallationHash.put("MODULE_ID", 2);
					agentInstallationHash.put("STATUS", "MANUAL_IMAGE_CREATOR_BROWSER_INVOKE_SUCCESS");
					OSDMETrackUtil.getInstance().incrementDataCount("OSDMETrackDataCount", agentInstallationHash);
				}
				
				
				// The zero-touch status is updated for every task ID, including those with no
				// branch above.
				DeploymentUtil.getInstance().updateUnprocessedZeroTouchAgentInstallationStatus(resID, remoteOfficeID, taskID, errorCode, errorMsg);
				if(isAgentInstallationFailed(taskID, errorCode)){
					OSDUsmtBackupUtil.getInstance().updateAgentInstallErrorinUsmtBackupStatus(resID, taskID, errorCode, errorMsg);
				}
			}
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processErrorReportJSON", e);
		}
	}


	public void processAgentCopyStatus(Long osdResourceID,Hashtable<String,Object> agentCopyHash) throws Exception{
		try
                {
			// Cache entries are keyed "<osdResourceID>_<suffix>" with 2 as the third argument,
			// matching the other status caches in this class.
			String agentCopyCacheName = osdResourceID+"_"+"OSD_AGENT_COPY_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentCopyCacheName, agentCopyHash,2);
		}
		catch (Exception ex)
                {
			osdLogger.log(Level.WARNING, "Exception in processing Agent copy Status...",ex);
		}
	}


    /**
     * This method will update DCAgentValidation status cache
     * @param osdResourceID
     * @param agentValidationHash
     * @throws Exception
     */
	public void processAgentValidationJSON(Long osdResourceID,Hashtable<String,Object> agentValidationHash) throws Exception{
		try {
			String agentValidationCacheName = osdResourceID+"_"+"OSD_AGENT_VALIDATION_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentValidationCacheName, agentValidationHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processAgentValidationJSON", e);
		}
	}

    /**
     * This method will update DCAgentInstallation status cache
     * @param osdResourceID
     * @param agentInstallationHash
     * @throws Exception
     */
	public void processAgentInstallationJSON(Long osdResourceID,Hashtable<String,Object> agentInstallationHash) throws Exception{
		try {
			String agentInstallationCacheName = osdResourceID+"_"+"OSD_AGENT_INSTALLATION_ERROR_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentInstallationCacheName, agentInstallationHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processAgentInstallationJSON", e);
		}
	}
	
    /**
     * This method will update DCAgentUnInstallation status cache
     * @param osdResourceID
     * @param agentUnInstallationHash
     * @throws Exception
     */
	public void processAgentUnInstallationJSON(Long osdResourceID,Hashtable<String,Object> agentUnInstallationHash) throws Exception{
		try {
			String agentUnInstallationCacheName = osdResourceID+"_"+"OSD_AGENT_UNINSTALLATION_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(agentUnInstallationCacheName, agentUnInstallationHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processAgentUnInstallationJSON", e);
		}
	}

	
    /**
     * This method will update the DC agent task status cache
     * @param osdResourceID
     * @param dcAgentTaskHash
     * @throws Exception
     */
	public void processDCAgentTaskJSON(Long osdResourceID,Hashtable<String,Object> dcAgentTaskHash) throws Exception{
		try {
			String dcAgentTaskCacheName = osdResourceID+"_"+"DC_AGENT_TASK_CACHE";
			ApiFactoryProvider.getCacheAccessAPI().putCache(dcAgentTaskCacheName, dcAgentTaskHash,2);
		}
		catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception in processDCAgentTaskJSON", e);
		}
	}
}
