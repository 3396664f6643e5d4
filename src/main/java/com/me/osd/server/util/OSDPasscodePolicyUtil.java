/*
 * Enforces a passcode lockout policy kept as name/value rows in the ToolAuthCodePolicy table,
 * where each setting is stored as text in TOOL_AUTH_CODE_POLICY_VALUE and found by its
 * TOOL_AUTH_CODE_POLICY_NAME. A failed attempt goes through validateInvalidAuthAttempts, which
 * raises a stored counter and, once the allowed count is reached, sets the lock flag, resets the
 * counter and calls updateLockoutTimePeriod to store start and end timestamps.
 * checkPasscodeLockStatus later compares the stored end time with the clock and releases the lock.
 * The other methods read single settings or add event-log entries, and all but
 * getPasscodePolicyInfoDO catch and log their own exceptions and return a default instead of
 * throwing.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.OSDCommonServiceConstants;
import com.me.osd.deployment.core.SDTaskUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPasscodePolicyUtil
{
	/**
	 * Lazily created shared instance; getInstance is synchronized so concurrent first calls still
	 * create only one object.
	 */
	private static OSDPasscodePolicyUtil osdPasscodePolicyUtil = null;
	private Logger osdLogger = Logger.getLogger("OSDLogger");

	//get instance of OSDPasscodePolicyUtil
	public static synchronized OSDPasscodePolicyUtil getInstance()
	{
		if(osdPasscodePolicyUtil == null)
			osdPasscodePolicyUtil = new OSDPasscodePolicyUtil();
		
		return osdPasscodePolicyUtil;
	}
	
	public DataObject getPasscodePolicyInfoDO() throws Exception
	{
		DataObject passcodePolicyInfoDO = null;
		try {
			// A null criteria loads every row of ToolAuthCodePolicy, so each caller picks its
			// setting out of the whole policy with a name criteria on the returned object.
			passcodePolicyInfoDO = SyMUtil.getPersistence().get("ToolAuthCodePolicy",(Criteria) null);
		}catch(DataAccessException ex){
			// DataAccessException is rethrown without logging, while any other exception is logged
			// as a warning and then rethrown.
			throw ex;
		}
		catch(Exception ex)
		{
			osdLogger.log(Level.WARNING, "Exception in Passcode Policy DO {0} ",new Object[]{ex});
			throw ex;
		}
		return passcodePolicyInfoDO;
	}

	/**
	 * Records one failed passcode attempt against the given policy rows and returns TRUE only when
	 * this call set the lock; on any failure it logs and returns the flag as it stood.
	 */
	public Boolean validateInvalidAuthAttempts(DataObject passcodeDetailDO,Column toolAuthCodePolicyNameColumn,Boolean isSDTask)
	 {
	     
		Boolean isToolAuthCodeLockUpdated = Boolean.FALSE;
		try
		{
			Criteria currentInvalidAttemptCriteria = new Criteria(toolAuthCodePolicyNameColumn,"INVALID_TOOL_AUTH_CODE_ATTEMPTS",QueryConstants.EQUAL, false);
			Criteria isToolAuthCodeLockedCriteria = new Criteria(toolAuthCodePolicyNameColumn,"IS_TOOL_AUTH_CODE_LOCKED",QueryConstants.EQUAL, false);
			
			Row passcodeAllowedAttemptRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
					new Criteria(toolAuthCodePolicyNameColumn, "ALLOWED_INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));

			// Values are stored as strings, so a missing row or a non-numeric value throws here
			// and the method returns FALSE without changing anything.
			int allowedAttempts = Integer.parseInt(passcodeAllowedAttemptRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
			
			Row passcodeCurrentInvalidAttemptRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
					currentInvalidAttemptCriteria);

			int currentInvalidAttempts = Integer.parseInt(passcodeCurrentInvalidAttemptRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
					
			// The lock is set once the stored count reaches or exceeds the allowed count, so with
			// 3 allowed attempts the fourth failure (count 3) locks; a count above the allowed
			// value also locks, and the DO is then written back.
			if( allowedAttempts <= currentInvalidAttempts )
			{
				// set IS_TOOL_AUTH_CODE_LOCKED status to TRUE on last try
				Row passcodeFilterRow = passcodeDetailDO.getRow(
						"ToolAuthCodePolicy", isToolAuthCodeLockedCriteria);
				// The lock flag is written as the text "true", which isAuthCodeLocked and
				// checkPasscodeLockStatus read back with Boolean.parseBoolean.
				passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", Boolean.TRUE.toString());
				passcodeDetailDO.updateRow(passcodeFilterRow);
				
				//reset invalid attempts count
				Row passcodeInitialAttemptRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",currentInvalidAttemptCriteria);
				passcodeInitialAttemptRow.set("TOOL_AUTH_CODE_POLICY_VALUE", OSDCommonServiceConstants.INITIAL_AUTH_ATTEMPT.toString());
				passcodeDetailDO.updateRow(passcodeInitialAttemptRow);
			
				//retrieve lockout period from db and set time stamp 
				Row passcodeLockoutPeriodRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
						new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES", QueryConstants.EQUAL, false));

				Integer lockoutPeriod = Integer.parseInt(passcodeLockoutPeriodRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
				// The start and end times are persisted through a separately loaded copy of the
				// policy inside updateLockoutTimePeriod, so the lock flag and counter changes in
				// the passed object still need the write below.
				updateLockoutTimePeriod(lockoutPeriod);
				
				isToolAuthCodeLockUpdated = Boolean.TRUE;
			} 
			else if( allowedAttempts > currentInvalidAttempts ) 
			{
				
				//increment invalid attempts count
				Row passcodeFilterRow = passcodeDetailDO.getRow("ToolAuthCodePolicy", currentInvalidAttemptCriteria);
				// The count is read before it is raised, so with 3 allowed attempts stored counts
				// 0, 1 and 2 become 1, 2 and 3, and only the next call reaches the locking branch.
				passcodeFilterRow.set("TOOL_AUTH_CODE_POLICY_VALUE", String.valueOf(currentInvalidAttempts + 1));
				passcodeDetailDO.updateRow(passcodeFilterRow);	 
				
			}	
			// Both branches only change rows in memory; this single write persists them. If it
			// fails after a lock was set, the flag is already TRUE and is returned as such.
			SyMUtil.getPersistence().update(passcodeDetailDO);
			updateMETrackForToolAuthCodeLock(isToolAuthCodeLockUpdated,isSDTask);
		}
		catch(Exception e)
		{
			osdLogger.log(Level.SEVERE, "Exception while validating Invalid authCode attempts : {0}",new Object[] { e });
		}
		return isToolAuthCodeLockUpdated;
	}
	
	/**
	 * Only acts when a lock was just set: it adds an event-log entry and notifies the tracking
	 * listener with a key that depends on whether the attempt came from an SD task or a deployment
	 * agent.
	 */
	private void updateMETrackForToolAuthCodeLock(Boolean isToolAuthLockUpdated,Boolean isSDTask) 
	{
	try
	  {
		if(isToolAuthLockUpdated) 
		{
			String loginName =ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName(); 
			// With no logged-in user, as in an agent request, the system user name is recorded
			// instead.
			loginName = loginName == null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName():loginName;
			String i18nKey = "osd.common.PASSCODE_BLOCKED_MSG_READ";
			DCEventLogUtil.getInstance().addEvent(10077, loginName, null, i18nKey, null,Boolean.FALSE,CustomerInfoUtil.getInstance().getCustomerId());
			if(isSDTask){
				OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("DEPLOYMENT_BLOCKED_FROM_SD_TOOL");
			}
			else{
				OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("DEPLOYMENT_BLOCKED_FROM_DEPLOYMENT_AGENT");
			}
		}
	  }
	  catch(Exception e)
	  {
		  osdLogger.log(Level.SEVERE, "Exception while updating Invalid authCode attempts for ME Track : {0}",new Object[] { e });
	  }
	
	}
	
	public void updateLockoutTimePeriod(Integer minutes)
	{
		try
		{	
			// The timestamps are written through a fresh copy of the policy; if no policy rows
			// exist, nothing is written and no scheduler call is made.
			DataObject passcodeDetailDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
			
			if(passcodeDetailDO != null && !passcodeDetailDO.isEmpty()){
				// Create timestamp with current time as starting lockout time.
				Timestamp oldTimestamp = new Timestamp(System.currentTimeMillis());
				
				/**
				 * Calculate ending lockout time. 
				 * Get the time in milliseconds and add the lockout period in milliseconds 
				 * and create another timestamp with this new time as ending lockout time
				*/
				long t = oldTimestamp.getTime();
				// The product is computed in int arithmetic and only then widened to long, so it
				// is exact only up to 35791 minutes; for example 30 minutes gives 1,800,000 ms
				// added to the start time.
				long m = minutes * 60 * 1000;
				Timestamp newTimestamp = new Timestamp(t + m);
				
				Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy","TOOL_AUTH_CODE_POLICY_NAME");
				
				// Set starting lockout time
				Row passcodeLockoutStartTimeRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
						new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCKOUT_START_TIME", QueryConstants.EQUAL, false));

				// Timestamp.toString writes the yyyy-mm-dd hh:mm:ss.fffffffff form, which
				// checkPasscodeLockStatus parses back with Timestamp.valueOf.
				passcodeLockoutStartTimeRow.set("TOOL_AUTH_CODE_POLICY_VALUE",
						oldTimestamp.toString());
				passcodeDetailDO.updateRow(passcodeLockoutStartTimeRow);

				// Set ending lockout time
				Row passcodeLockoutEndTimeRow = passcodeDetailDO
						.getRow("ToolAuthCodePolicy", new Criteria(toolAuthCodePolicyNameColumn,
								"TOOL_AUTH_CODE_LOCKOUT_END_TIME", QueryConstants.EQUAL, false));

				passcodeLockoutEndTimeRow.set("TOOL_AUTH_CODE_POLICY_VALUE",
						newTimestamp.toString());
				passcodeDetailDO.updateRow(passcodeLockoutEndTimeRow);
				
				SyMUtil.getPersistence().update(passcodeDetailDO);
				
				ArrayList dataList = new ArrayList();
				
				// Called only after the timestamps are persisted, passing an empty list and the
				// constant 8.
				OSDUtil.getInstance().invokeEventTimeoutScheduler(dataList,8);
				osdLogger.log(Level.INFO, "Successfully updated lockout period at {0}",new Object[]{oldTimestamp});
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING, "exception in setting lockout time period {0}",new Object[]{e});
		}
	}
	
	/**
	 * Returns null when the policy has no rows, the length row is missing or its value is not an
	 * integer.
	 */
	public Integer getPasscodeLength()
	{
		Integer passcodeLength = null;
		try{
			DataObject passcodeLockDetailsDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
			if(passcodeLockDetailsDO != null && !passcodeLockDetailsDO.isEmpty()){
				Row isToolAuthCodeLengthRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy",
						new Criteria(Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME"), "TOOL_AUTH_CODE_LENGTH", QueryConstants.EQUAL, false));
				passcodeLength =  Integer.parseInt(isToolAuthCodeLengthRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
		
			}	
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING, "exception while getting passcode length {0}",new Object[]{e});
		}
		return passcodeLength;
		
	}
	
	/**
	 * Same lookup as getPasscodeLength but for the pattern row, with the same null result on empty
	 * policy or failure.
	 */
	public Integer getPasscodePattern()
	{
		Integer passcodePattern = null;
		try{
			DataObject passcodeLockDetailsDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
			if(passcodeLockDetailsDO != null && !passcodeLockDetailsDO.isEmpty()){
				Row isToolAuthCodePatternRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy",
						new Criteria(Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME"), "TOOL_AUTH_CODE_PATTERN", QueryConstants.EQUAL, false));
				passcodePattern =  Integer.parseInt(isToolAuthCodePatternRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
				
			}
		}
		catch(Exception e){
			osdLogger.log(Level.WARNING,"Exception while getting passcode pattern {0}",e);
		
		}
		return passcodePattern;
		
	}
	
	/**
	 * There is no empty check here; a missing policy or row throws, is logged, and the method
	 * returns 0.
	 */
	public int getPasscodeLockoutPeriod()
	{
		try {
			DataObject passcodeDetailDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
			Column toolAuthCodePolicyNameColumn = Column.getColumn("ToolAuthCodePolicy","TOOL_AUTH_CODE_POLICY_NAME");
			Row passcodeLockoutPeriodRow = passcodeDetailDO.getRow("ToolAuthCodePolicy",
					new Criteria(toolAuthCodePolicyNameColumn, "TOOL_AUTH_CODE_LOCK_PERIOD_IN_MINUTES", QueryConstants.EQUAL, false));

			int lockoutPeriod = Integer.parseInt(passcodeLockoutPeriodRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
			return lockoutPeriod;
		}
		catch (Exception e) 
		{
			osdLogger.log(Level.WARNING, "Exception while getting passcode lockout period {0}",e);				
		}
		return 0;
	}
	
	public Boolean isAuthCodeLocked()
	{
		 Boolean isAuthCodeLocked = Boolean.FALSE;
		try
		{
			DataObject passcodeDetailDO = getPasscodePolicyInfoDO();
			
			Row passcodePolicyLockedRow = passcodeDetailDO
					.getRow("ToolAuthCodePolicy", new Criteria(Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME"), "IS_TOOL_AUTH_CODE_LOCKED", QueryConstants.EQUAL, false));

			// parseBoolean yields true only for "true" in any letter case; any other stored text,
			// or a failed lookup, leaves the result FALSE.
			isAuthCodeLocked = Boolean.parseBoolean(passcodePolicyLockedRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
		}
		catch(Exception e)
		{
			osdLogger.log(Level.WARNING,"Exception while getting passcode lock status {0}",e);
		
		}
		return isAuthCodeLocked;
	}
	
	public void invalidAuthCodeAttemptEntryEvent(Hashtable<String,Object> agentDetailMap)
	{
		try{
			// A missing map key makes get return null, so toString throws, the event is skipped
			// and only the exception is logged.
			String remoteOfficeName = DCOSDUtil.getInstance().getRemoteOfficeName((Long.valueOf(agentDetailMap.get("BRANCH_OFFICE_ID").toString())));
			String mediaName = agentDetailMap.get("MEDIA_NAME").toString();
			String serialNo = agentDetailMap.get("SERIAL_NUMBER").toString();
			
			String i18nKey = "osd.common.PASSCODE_INVALID_EVENT";
			// The arguments are joined with "@@@" in the order MAC address, media name, branch
			// office name, serial number. The MAC address is concatenated directly, so a missing
			// one becomes the text "null" rather than an error.
			String i18nArgs =  agentDetailMap.get("MAC_ADDRESS")+ "@@@" + mediaName + "@@@" + remoteOfficeName +"@@@"+ serialNo;
			DCEventLogUtil.getInstance().addEvent(10077, null, null, i18nKey, i18nArgs,Boolean.FALSE,CustomerInfoUtil.getInstance().getCustomerId());
		}
		catch (Exception e)
        {
			osdLogger.log(Level.SEVERE, "Exception while adding Invalid authCode attempt entry event : {0}",e);
        }
	}
	
public void invalidAuthCodeAttemptEntryForSD(Hashtable<String,Object> agentDetailMap)
{
	Long sdToolID;
	try{

	String sdToolId = agentDetailMap.get("TOOL_ID").toString();
    sdToolID =Long.valueOf(sdToolId);
    // Looks up the tool's details, passing 1 as the second argument; an empty or null result skips
    // the event without logging.
    DataObject sdToolDO = SDTaskUtil.getInstance().getSDToolDetails(sdToolID, 1);
    
    if(sdToolDO != null && !sdToolDO.isEmpty()){
		// The SD task id comes from the tool's ToolDownloadToSDTaskMapping row and is then used to
		// load the task name from SDTaskDetails.
		Long sdTaskID =	Long.valueOf(sdToolDO.getRow("ToolDownloadToSDTaskMapping").get("SD_TASK_ID").toString());
		
		Criteria sdTaskCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
		DataObject sdTaskDO = SDTaskUtil.getInstance().getSDTaskDO(sdTaskCriteria);
		String sdTaskName = sdTaskDO.getFirstRow("SDTaskDetails").get("SD_TASK_NAME").toString();
		
		String computerName = agentDetailMap.get("COMPUTER_NAME").toString();
		String domainName = agentDetailMap.get("COMPUTER_DOMAIN_NAME").toString();
		String serialNo = agentDetailMap.get("SERIAL_NUMBER").toString();
		
		
		String i18nKey = "osd.common.SD_PASSCODE_INVALID_EVENT";
		// Same "@@@" joining as the agent event, here in the order computer name, domain name, SD
		// task name, serial number.
		String i18nArgs =  computerName+ "@@@" + domainName + "@@@" + sdTaskName +"@@@"+ serialNo;
		DCEventLogUtil.getInstance().addEvent(10077, null, null, i18nKey, i18nArgs,Boolean.FALSE,CustomerInfoUtil.getInstance().getCustomerId());
		
    }
	
 } catch (Exception e)
    {
	  osdLogger.log(Level.WARNING, "Exception occur while setting the invalid SD authCode Attempts : {0}", e);
	
    }

}

	 
/**
 * Returns true when the lock is already clear or was released by this call, and false while the
 * lockout is still running, when the policy is empty, or on any failure.
 */
public boolean checkPasscodeLockStatus()
{
	osdLogger.log(Level.INFO, "Passcode Lock Task started...");
	boolean terminateEvent = false;
	try{
	   DataObject passcodeLockDetailsDO = OSDPasscodePolicyUtil.getInstance().getPasscodePolicyInfoDO();
	   if(passcodeLockDetailsDO != null && !passcodeLockDetailsDO.isEmpty()){
		    Row passcodePolicyLockedRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", new Criteria(Column.getColumn("ToolAuthCodePolicy",
					"TOOL_AUTH_CODE_POLICY_NAME"), "IS_TOOL_AUTH_CODE_LOCKED", QueryConstants.EQUAL, false));
		    Boolean isAuthCodeLocked = Boolean.parseBoolean(passcodePolicyLockedRow.get("TOOL_AUTH_CODE_POLICY_VALUE").toString());
		    
		    if(isAuthCodeLocked)
		    {
		    	// Get lockout period end time
				Row toolAuthCodeLockoutEndTimeRow = passcodeLockDetailsDO
						.getRow("ToolAuthCodePolicy",
								new Criteria(Column.getColumn("ToolAuthCodePolicy",
										"TOOL_AUTH_CODE_POLICY_NAME"),
										"TOOL_AUTH_CODE_LOCKOUT_END_TIME", QueryConstants.EQUAL, false));

				// A missing value becomes the text "null", which Timestamp.valueOf rejects with an
				// exception, so the method logs and returns false.
				String toolAuthCodeLockoutEndTime = String
						.valueOf(toolAuthCodeLockoutEndTimeRow.get("TOOL_AUTH_CODE_POLICY_VALUE"));
				// convert to time in milliseconds
				Long endLockoutPeriodInTime = Timestamp.valueOf(toolAuthCodeLockoutEndTime).getTime();
			 	// Get current time in milliseconds.
				Long currentTime = System.currentTimeMillis();
		 	    /**
				 * if the end time for lock out is <= current time, 
				 * we are good to reset the lock out as we are no longer in the window where agent is not allowed a log in.
				 * Else, if the lockout end time is higher than current time, go no further.
				 */
		        if(endLockoutPeriodInTime <= currentTime)
		        {
		        	//unlock the agent
		        	Row passcodeLockDetailRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy", 
		        			new Criteria(Column.getColumn("ToolAuthCodePolicy",
							"TOOL_AUTH_CODE_POLICY_NAME"), "IS_TOOL_AUTH_CODE_LOCKED", QueryConstants.EQUAL, false));
		        	passcodeLockDetailRow.set("TOOL_AUTH_CODE_POLICY_VALUE", Boolean.FALSE.toString());
		        	passcodeLockDetailsDO.updateRow(passcodeLockDetailRow);
		        	
		        	//Reset the invalidAuthCode attempts count
		        	Row passcodeInvalidAttemptDetailRow = passcodeLockDetailsDO.getRow("ToolAuthCodePolicy",
							new Criteria(Column.getColumn("ToolAuthCodePolicy", "TOOL_AUTH_CODE_POLICY_NAME"), "INVALID_TOOL_AUTH_CODE_ATTEMPTS", QueryConstants.EQUAL, false));

		        	passcodeInvalidAttemptDetailRow.set("TOOL_AUTH_CODE_POLICY_VALUE", OSDCommonServiceConstants.INITIAL_AUTH_ATTEMPT.toString());
		        	passcodeLockDetailsDO.updateRow(passcodeInvalidAttemptDetailRow);
		        	// The flag and the reset counter go out in one persistence update; the
		        	// tracking call and event-log entry come only after the write succeeds.
		        	SyMUtil.getPersistence().update(passcodeLockDetailsDO);
		        	
		        	OSDMETrackUtil.getInstance().invokePasscodePolicyMETrackListener("LOCKED_DEPLOYMENT_AUTO_UNBLOCK");
		        	String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
		        	// As with the lock event, the system user name stands in when no user is
		        	// logged in.
		        	loginName = loginName == null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName() : loginName;
		        	String i18nKey = "osd.common.DEPLOYMENT_LOCKED_STATUS";
		    		String i18nArgs =  I18N.getMsg("osd.common.UNBLOCKED");
		    		//log in event log.
		    		DCEventLogUtil.getInstance().addEvent(10077, loginName, null, i18nKey, i18nArgs,Boolean.FALSE,CustomerInfoUtil.getInstance().getCustomerId());
		        	osdLogger.log(Level.INFO, "Lockout Period finished..");
		    		terminateEvent = true;
		        }
		        else
		        {
		        	osdLogger.log(Level.INFO, "Lockout Period Processing...");
		        }
		    }
		    else
		    {
		    	osdLogger.log(Level.INFO, "Lockout Period already Unlocked...");
		    	// A lock that is already clear also returns true, the same as a lock released by
		    	// this call.
		    	terminateEvent = true;
		    }
	   }
	}
	catch(Exception e){
		osdLogger.log(Level.WARNING, "Exception occurred while getting Passcode Policy Locked Status..{0}",e);
	}
	osdLogger.log(Level.INFO, "Passcode Lock Task Ended...");
	return terminateEvent;
}	
}
