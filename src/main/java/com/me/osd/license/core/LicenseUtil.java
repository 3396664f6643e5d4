/*
 * Records and applies license status changes for machines that received OS deployments. Machines
 * are either retired or retrieved back to deployed status. Each public entry point first decides
 * whether the change is allowed. It then writes one LicenseModificationAttempts row and one
 * LicenseModificationHistory row per machine, sets LIVE_STATUS on DeployedMachines, and logs one
 * event per MAC address. Retrieval is gated by free license counts per OS type and then by a
 * configured restriction mode; retirement can be capped per machine by counting its earlier
 * successful attempts in the history table. Rejected requests are still persisted as failed
 * attempts before an APIException is thrown.
 */
package com.me.osd.license.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.GroupByColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.constants.OSDLicenseConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class LicenseUtil {

	Logger osdLogger = Logger.getLogger("OSDLogger");
	private static LicenseUtil licenseUtil = null;
	
	/**
	 * Synchronized so that concurrent first calls cannot create two instances; every caller then
	 * shares the same logger-holding object.
	 */
	public static synchronized LicenseUtil getInstance() {
		if(licenseUtil == null) licenseUtil = new LicenseUtil();
		return licenseUtil;
	}
	
	/**
	 * Retires machines when OSDLicenseUtil allows retiring this many. In the with-limit mode,
	 * machines whose successful retirements already exceed the per-machine limit are split off as
	 * blocked. The remaining machines are still recorded and retired before OSDLICENSE0011 is
	 * thrown. Example: input [5, 6] with 6 blocked stores an attempt with status 2, history and
	 * status change for 5 only, then throws. When retirement is not allowed, the whole list is
	 * recorded as failed under an attempt with status 0.
	 */
	@SuppressWarnings("rawtypes")
	public boolean retireMachines(Map licenseModificationDetails, List machineIDList) throws Exception {
		Boolean isRetirementEnabled = OSDLicenseUtil.getInstance().checkIfRetiredEnabled(machineIDList.size());
		if(isRetirementEnabled) {
			List allowedMachines = machineIDList;
			List blockedMachines = null;
			if(getTypeOfRetrievalRestriction().equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT")) {
				Map filteredMap = filterMachineIDBasedOnRule(machineIDList, 0);
				allowedMachines = (List)filteredMap.get("allowedMachinesForRetrieval");
				blockedMachines = (List)filteredMap.get("blockedMachinesForRetrieval");
			
			}
			// Status 1 means no machine was blocked; 2 means only part of the list went through.
			int modificationAttemptStatus = blockedMachines == null || blockedMachines.isEmpty() ? 1 : 2;
			Long licenseModificationID = addToLicenseModificationAttempt(licenseModificationDetails, modificationAttemptStatus);
			addToLicenseModificationHistory(allowedMachines, licenseModificationID, OSDLicenseConstants.MACHINE_ID_MODIFICATION_SUCCESS);
			modifyMachineListLicenseStatus(allowedMachines, licenseModificationDetails);
			// Written back into the caller's map so the outcome is visible even when the exception
			// below is thrown.
			licenseModificationDetails.put("STATUS", modificationAttemptStatus);
			if(blockedMachines != null && !blockedMachines.isEmpty()) throw new APIException("OSDLICENSE0011");
			return true;
		}
		else {
			Long licenseModificationID = addToLicenseModificationAttempt(licenseModificationDetails, 0);
			addToLicenseModificationHistory(machineIDList, licenseModificationID, OSDLicenseConstants.MACHINE_ID_MODIFICATION_FAILED);
			throw new APIException("OSDLICENSE0001");
		}
	}
	
	/**
	 * Returns, as Long values, only the IDs that have a DeployedMachines row; unknown IDs are
	 * dropped, and the order follows the fetched rows rather than the input. Any exception is
	 * logged and the list collected so far is returned, so the result is never null.
	 */
	@SuppressWarnings("unchecked")
	public List getValidMachineIDSInList(List machineIDList) {
		List validMachineIDList = new ArrayList();
		try {
			DataObject dataObject = OSDUtil.getInstance().getDeployedMachinesDO(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDList.toArray(), 8));
			if(!dataObject.isEmpty()) {
				Iterator iterator = dataObject.getRows("DeployedMachines");
				while(iterator.hasNext()) {
					Row deployedMachinesRow = (Row) iterator.next();
					validMachineIDList.add(Long.valueOf(deployedMachinesRow.get("MACHINE_ID").toString()));
				}
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getValidMachineIDSInList", e);
		}
		return validMachineIDList;
	}
	
	/**
	 * Expects the map to hold "user_name", an Integer "licenseModificationType" (a missing value
	 * fails on unboxing) and "reasonID". Type 0 sets the retired status; any other type sets the
	 * deployed status. Events are logged only when the update changed at least one row.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void modifyMachineListLicenseStatus(List machineIDList, Map licenseModificationDetails) throws DataAccessException {
		String userName = (String) licenseModificationDetails.get("user_name");
		int attemptType = (Integer) licenseModificationDetails.get("licenseModificationType");
		int liveStatus = attemptType == 0 ? OSDConstants.TARGET_RETIRED_STATUS : OSDConstants.TARGET_DEPLOYED_STATUS;
		
		boolean isModificationSuccessful = modifyOSDLicenseStatus(machineIDList, liveStatus);
		if(isModificationSuccessful) {
			String i18nKey = "";
			// Types other than 0 and 1 keep this default event ID with an empty i18n key.
			int  osdEventConstantID = 10027; 
			switch(attemptType) {
				case 0: {
					i18nKey = "osd.license.TARGET_RETIRED";
					osdEventConstantID = 10076;
					break;
					
				}
				case 1: {
					i18nKey = "osd.license.TARGET_RETRIEVED";
					osdEventConstantID = 10077;
					break;
				}
				default:
					break;
			}
			List<String> macAddressList = getMACAddressesFromMachineIDList(machineIDList);
			HashMap resMap = new HashMap();
			// reasonID may be stored as a Long or a String, so it is normalised through
			// String.valueOf before parsing; a missing key becomes "null" and fails to parse.
			Long reasonId = Long.valueOf((String.valueOf(licenseModificationDetails.get("reasonID"))));
			// An ID of -1 means a free-text reason carried in the map; any other ID is resolved
			// against LicenseModificationReasons.
			String reasonDescription = (reasonId!=null && reasonId == -1)? (String)licenseModificationDetails.get("reasonDescription"):getReasonDescription(reasonId);
			resMap.put("reasonMessage",reasonDescription);
			// Each MAC address gets its own event carrying the same reason message.
			for(Object macAddress : macAddressList){
				DCEventLogUtil.getInstance().addEvent(osdEventConstantID, userName, resMap, i18nKey, macAddress, false);
			}
		
		}
	}
	
		/**
		 * Returns the REASON_DESCRIPTION of the first reason row matching the ID; String.valueOf
		 * turns a null column into the text "null".
		 */
		private String getReasonDescription(Long reasonId) throws DataAccessException{
		Criteria reasonIdCrit=new Criteria(Column.getColumn("LicenseModificationReasons", "REASON_ID"),reasonId,0);
		DataObject reasonObj=SyMUtil.getPersistence().get("LicenseModificationReasons",reasonIdCrit);
		Row reasonRow = reasonObj.getFirstRow("LicenseModificationReasons");
		return String.valueOf(reasonRow.get("REASON_DESCRIPTION"));
	}
	
	/**
	 * Reads DeployedMACAddresses rows out of the data object fetched by machine ID, so it depends
	 * on getDeployedMachinesDO including that table. Returns null when nothing matches or an
	 * exception is caught, otherwise one entry per MAC row.
	 */
	@SuppressWarnings("unchecked")
	public List<String> getMACAddressesFromMachineIDList(List machineIDList) {
		List<String> macAddressList = null;
		try {
			Criteria machineInList = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDList.toArray(), 8);
			DataObject deployedMachinesDO = OSDUtil.getInstance().getDeployedMachinesDO(machineInList);
			if(!deployedMachinesDO.isEmpty()) {
				Iterator iterator = deployedMachinesDO.getRows("DeployedMACAddresses");
				macAddressList = new ArrayList<String>();
				while(iterator.hasNext()) {
					Row deployedMachinesRow = (Row) iterator.next();
					macAddressList.add((String)deployedMachinesRow.get("MAC_ADDRESS"));
				}
			}
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "exception in getMACAddresses", e);
		}
		return macAddressList;
	}
	
	/**
	 * Runs the free-license check first; it either returns false or throws after recording a
	 * failed attempt. In the disabled mode, status 0 is stored in the map and a failed attempt is
	 * recorded before OSDLICENSE0004. In both enabled modes the full input list is recorded as
	 * successful and its status changed, returning 1.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int retrieveMachineIDS(Map licenseModificationDetails, List machineIDList) throws Exception {
		if(!isRetrievalCountExceedFreeLicenseCount(machineIDList, licenseModificationDetails)) {
			String retrievalRestrictionType = getTypeOfRetrievalRestriction();
			List allowedMachineList = machineIDList;
			
			
			if(retrievalRestrictionType.equalsIgnoreCase("RETRIEVAL_DISABLED")) {	//disabled case
				licenseModificationDetails.put("STATUS", 0);	//setting status field to failed.
				Long attemptID = addToLicenseModificationAttempt(licenseModificationDetails, 0);
				addToLicenseModificationHistory(machineIDList, attemptID, 0);
				throw new APIException("OSDLICENSE0004");
			}
			Long attemptID = addToLicenseModificationAttempt(licenseModificationDetails, 1);
			addToLicenseModificationHistory(allowedMachineList, attemptID, 1);
			modifyMachineListLicenseStatus(allowedMachineList, licenseModificationDetails);
			return 1;
		}
		return 0;
	}
	
	/**
	 * Adds one history row per machine in a single persistence call. IDs go through String.valueOf
	 * and Long.valueOf, so Integer, Long or String IDs all end up as Long. Exceptions are logged
	 * and swallowed, so an attempt row can exist without history rows, and a null attempt ID is
	 * stored as given.
	 */
	private void addToLicenseModificationHistory(List machineIDList, Long modificationAttemptID, int modificationStatus) {
		DataObject machineHistoryDO = null;
		try {
			machineHistoryDO =  SyMUtil.getPersistence().constructDataObject();
			for(Object machineID : machineIDList) {
				Row machineIDHistoryRow = new Row("LicenseModificationHistory");
				machineIDHistoryRow.set("MACHINE_ID", Long.valueOf(String.valueOf(machineID)));
				machineIDHistoryRow.set("ATTEMPT_ID", modificationAttemptID);
				machineIDHistoryRow.set("STATUS", modificationStatus);
				machineHistoryDO.addRow(machineIDHistoryRow);
			}
			SyMUtil.getPersistence().add(machineHistoryDO);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "exception in addToLicenseModificationHistory", e);
		}
	}
	
	/**
	 * The disabled flag wins when both parameters are true. Boolean.parseBoolean gives false for
	 * null or any text other than "true" in any case, so missing parameters select the
	 * without-limit mode.
	 */
	public String getTypeOfRetrievalRestriction() {
		Boolean retrievalEnabledWithLimit = Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("RETRIEVAL_ENABLED_WITH_LIMIT"));
		Boolean retrievalRestricted = Boolean.parseBoolean(OSDUtil.getInstance().getOSDParameter("RETRIEVAL_DISABLED"));
		if(retrievalRestricted)
			return "RETRIEVAL_DISABLED";
		if(retrievalEnabledWithLimit)
			return "RETRIEVAL_ENABLED_WITH_LIMIT";
		return "RETRIEVAL_ENABLED_WITHOUT_LIMIT";
	}
	
	/**
	 * Persists one attempt row and returns its generated ATTEMPT_ID, or null after logging any
	 * exception. The map must hold "machineIds" as an ArrayList, whose size becomes MACHINE_COUNT.
	 * When a free-text description is present, its reason ID is found or created and written back
	 * into the map. Because of that, modifyMachineListLicenseStatus later resolves the description
	 * by ID instead of taking the -1 path.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Long addToLicenseModificationAttempt(Map licenseModificationDetails, int modificationAttemptStatus) throws Exception {
		DataObject licenseModificationAttemptDO = null;
		Row licenseModificationAttemptRow = null;
		try {
			licenseModificationAttemptDO = SyMUtil.getPersistence().constructDataObject();
			List machineIDList = (ArrayList) licenseModificationDetails.get("machineIds");
			int modificationType = (Integer) licenseModificationDetails.get("licenseModificationType");
			String reasonDescription = (String)licenseModificationDetails.getOrDefault("reasonDescription", null);
			// Absent reasonID defaults to -1, the free-text marker.
			Long reasonId = Long.valueOf(String.valueOf(licenseModificationDetails.getOrDefault("reasonID", -1)));

			if(reasonDescription != null) {
				reasonId = addLicenseModificationReasons(reasonDescription, modificationType);
				licenseModificationDetails.put("reasonID", reasonId);
			}
			
			licenseModificationAttemptRow = new Row("LicenseModificationAttempts");
			licenseModificationAttemptRow.set("MACHINE_COUNT", machineIDList.size());
			licenseModificationAttemptRow.set("MODIFICATION_TYPE", modificationType);
			licenseModificationAttemptRow.set("REASON_ID", reasonId);
			licenseModificationAttemptRow.set("FREE_LICENSE_COUNT", OSDLicenseUtil.getInstance().getTotalLicenseLeft());
			licenseModificationAttemptRow.set("TIMESTAMP", System.currentTimeMillis());
			licenseModificationAttemptRow.set("MODIFICATION_TYPE", modificationType);
			licenseModificationAttemptRow.set("USER_NAME", (String) licenseModificationDetails.get("user_name"));
			licenseModificationAttemptRow.set("STATUS", modificationAttemptStatus);
			licenseModificationAttemptDO.addRow(licenseModificationAttemptRow);
			SyMUtil.getPersistence().add(licenseModificationAttemptDO);

			// Metrics and the log line need a description, so when none was supplied it is looked
			// up from the reason ID.
			reasonDescription = (reasonDescription == null || reasonDescription.length() == 0) ? getReasonDescription(reasonId) : reasonDescription;
			if(modificationAttemptStatus == 2 || modificationAttemptStatus == 1) {	//only these statuses are sent for metrics
				Properties licenseProps = new Properties();
				int totalLicenseCount = OSDLicenseUtil.getInstance().getTotalLicenseCount();
				// Usage counts both retired and deployed machines against the registered total.
				// Example: 30 retired plus 45 deployed with 100 licenses gives 75. A zero total
				// makes the float division Infinity or NaN, which the int cast turns into
				// Integer.MAX_VALUE or 0.
				double licenseUsage = (float)(getMachinesWithLiveStatus(OSDConstants.TARGET_RETIRED_STATUS) + getMachinesWithLiveStatus(OSDConstants.TARGET_DEPLOYED_STATUS)) / (float)(totalLicenseCount) * 100f;
				int licenseUsagePercent = (int)Math.floor(licenseUsage);        
				licenseProps.put("REGISTERED_LICENSE_COUNT", totalLicenseCount);
				licenseProps.put("LICENSE_USAGE", licenseUsagePercent); // No I18N

				// Type 0 is reported as a retirement count; every other type as a retrieval count.
				String modificationStatusString = modificationType == 0 ? "TOTAL_RETIREMENT_COUNT" : "TOTAL_RETRIEVAL_COUNT";
				licenseProps.put(modificationStatusString, machineIDList.size());
				// The type digit is prefixed directly to the text, so type 1 with "Reimaged" sends
				// "1Reimaged".
				licenseProps.put("LICENSE_MODIFICATION_REASON", String.valueOf(modificationType).concat(reasonDescription));
				OSDMETrackUtil.getInstance().invokeOSDMETrackListeners(licenseProps, 16);
			}
			osdLogger.log(Level.INFO, "{0} Machines status changed to {1} due to reason {2} successfully - {3}", new Object[]{machineIDList.size(), modificationType, reasonDescription, modificationAttemptStatus});
			// Reads the key after the add, relying on persistence to fill the generated ATTEMPT_ID
			// into the same row object.
			return Long.valueOf(licenseModificationAttemptRow.get("ATTEMPT_ID").toString());
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "exception in addLicenseModificationAttempt", e);
			return null;
		}
	}

	/**
	 * Reuses an existing reason with the same description and modification type, otherwise inserts
	 * a new one and reads its generated REASON_ID back from the added row. A DataAccessException
	 * is logged and gives null.
	 */
	private Long addLicenseModificationReasons(String reasonDescription, int modificationType) {
		DataObject licenseModificationDO = null;
		Row modificationReasonRow = null;
		Long reasonId = null;
		try {
			SelectQuery getReasonsByDescription = new SelectQueryImpl(Table.getTable("LicenseModificationReasons"));
			Criteria descriptionCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "REASON_DESCRIPTION"), reasonDescription, 0);
			Criteria modificationTypeCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "MODIFICATION_TYPE"), modificationType, 0);
			Criteria isReasonExistCrit = descriptionCrit.and(modificationTypeCrit);
			getReasonsByDescription.addSelectColumn(Column.getColumn("LicenseModificationReasons", "REASON_ID"));
			getReasonsByDescription.setCriteria(isReasonExistCrit);
			DataObject reasonListDO = SyMUtil.getPersistence().get(getReasonsByDescription);
			if(!reasonListDO.isEmpty()) {
				Row reasonRow = reasonListDO.getFirstRow("LicenseModificationReasons");
				return Long.valueOf(reasonRow.get("REASON_ID").toString());
			}
			licenseModificationDO = SyMUtil.getPersistence().constructDataObject();
			modificationReasonRow = new Row("LicenseModificationReasons"); 
			modificationReasonRow.set("REASON_DESCRIPTION", reasonDescription);
			modificationReasonRow.set("MODIFICATION_TYPE", modificationType);
			licenseModificationDO.addRow(modificationReasonRow);
			SyMUtil.getPersistence().add(licenseModificationDO);
			reasonId = Long.valueOf(modificationReasonRow.get("REASON_ID").toString());
			
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "exception in addLicenseModificationReasons", e);
		}
		return reasonId;
	}
	
	/**
	 * Splits the input, keeping its order, into allowed and blocked lists. An ID is blocked when
	 * List.contains (equals) finds it among the Long IDs that history reports as over the
	 * per-machine limit for this attempt type. The map keys mention retrieval, but retireMachines
	 * uses them too.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map filterMachineIDBasedOnRule(List machineIDList, int modificationAttemptType) {
		Map filteredMachineIDMap = new HashMap();
		List allowedMachines = new ArrayList();
		List blockedMachines = new ArrayList();

		List allBlockedMachinesList = getLicenseModificationExceededMachineIDS(modificationAttemptType, getLicenseModificationLimitPerMachine());
		for (Object machineID : machineIDList) {
			if(!allBlockedMachinesList.contains(machineID)) {
				allowedMachines.add(machineID);
			} else {
				blockedMachines.add(machineID);
			}
		}
		filteredMachineIDMap.put("allowedMachinesForRetrieval", allowedMachines);
		filteredMachineIDMap.put("blockedMachinesForRetrieval", blockedMachines);
		return filteredMachineIDMap;
	}
	
	/**
	 * Returns, as Long values, the machines whose count of successful history rows under attempts
	 * of the given type passes the grouped criterion against maxModificationLimit. Errors are
	 * logged and whatever was read so far is returned.
	 */
	public List getLicenseModificationExceededMachineIDS(int modificationAttemptType, int maxModificationLimit) {
		List<Long> blockedMachineIDList = new ArrayList<>();
		Connection conn = null;
		DataSet machineCountSet = null;
		try {
			SelectQuery modificationExceededQuery = new SelectQueryImpl(Table.getTable("LicenseModificationHistory"));
	        Column machineIDCol  = new Column("LicenseModificationHistory", "MACHINE_ID");
	        Column countMachineID = machineIDCol.count();
	        GroupByColumn groupByMachineID = new GroupByColumn(Column.getColumn("LicenseModificationHistory", "MACHINE_ID"), true);
	        List<GroupByColumn> groupByColumnList = new ArrayList<>();
	        groupByColumnList.add(groupByMachineID);
	        // Placed in the GroupByClause rather than the WHERE criteria, so it filters on the
	        // per-machine count after grouping.
	        Criteria maxModificationCrit = new Criteria(countMachineID, maxModificationLimit, 4);
	        Criteria typeOfAttemptCrit = new Criteria(Column.getColumn("LicenseModificationAttempts", "MODIFICATION_TYPE"), modificationAttemptType, 0);
	        Criteria successCrit = new Criteria(Column.getColumn("LicenseModificationHistory", "STATUS"), OSDLicenseConstants.MACHINE_ID_MODIFICATION_SUCCESS, 0);
	        // Row-level filters applied before grouping: only successful history rows whose
	        // attempt has the requested type are counted.
	        Criteria modificationExceededCrit = typeOfAttemptCrit.and(successCrit);
	        GroupByClause machineIDCountClause = new GroupByClause(groupByColumnList, maxModificationCrit);
	        modificationExceededQuery.addSelectColumn(machineIDCol);
	        // The join on ATTEMPT_ID is what makes the attempt's MODIFICATION_TYPE available to
	        // the criteria above.
	        modificationExceededQuery.addJoin(new Join("LicenseModificationHistory", "LicenseModificationAttempts", new String[]{"ATTEMPT_ID"}, new String[]{"ATTEMPT_ID"}, 2));
	        modificationExceededQuery.setGroupByClause(machineIDCountClause);
	        modificationExceededQuery.setCriteria(modificationExceededCrit);
	        
	        RelationalAPI relationalAPI = RelationalAPI.getInstance();
            // A raw connection from RelationalAPI is used for the grouped query and must be
            // released in the finally block.
            conn = relationalAPI.getConnection();
            machineCountSet = relationalAPI.executeQuery(modificationExceededQuery, conn);
			while(machineCountSet.next()) {
				Long machineId = Long.valueOf(String.valueOf(machineCountSet.getValue("MACHINE_ID")));
				blockedMachineIDList.add(machineId);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "exception in getLicenseModificationLimitExceededMachineIDS", e);
		}finally{
			try{
				if(conn != null){
					conn.close();
					machineCountSet.close();
				}
			}catch(Exception e){
				osdLogger.log(Level.WARNING, "Exception in closing connection...", e);
			}
		}
		return blockedMachineIDList;
	}
	
	/**
	 * Parameter lookup is not guarded. A missing value fails on toString and non-numeric text
	 * fails in parseInt, and both propagate to filterMachineIDBasedOnRule's callers.
	 */
	public int getLicenseModificationLimitPerMachine() {
		return Integer.parseInt(OSDUtil.getInstance().getOSDParameter("LICENSE_MODIFICATION_LIMIT_PER_MACHINE").toString());
	}
	
	
	/**
	 * Counts workstations and servers among the requested IDs and checks each type against its
	 * remaining licenses. With the endpoint service on and the server property present,
	 * workstations are checked before servers. Without the property, the whole request is checked
	 * against the desktop limit. Without the endpoint service, a type whose count failed with -1
	 * is skipped. Returns false or throws.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean isRetrievalCountExceedFreeLicenseCount(List machineIDList, Map licenseModificationDetails) throws Exception {
		int totalMachinesRequested = machineIDList.size();
		int noOfWorkStationsRequested = getNoOfMachinesOfType(machineIDList, OSDConstants.DESKTOP_OS_STATUS);
		int noOfServerMachinesRequested = getNoOfMachinesOfType(machineIDList, OSDConstants.SERVER_OS_STATUS);
		boolean workstationLicenseLimitExceeded = isLicenseLimitExceeded(OSDConstants.DESKTOP_OS_STATUS, noOfWorkStationsRequested);
		boolean serverLicenseLimitExceeded = isLicenseLimitExceeded(OSDConstants.SERVER_OS_STATUS, noOfServerMachinesRequested);
		boolean uemEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
		boolean isServerPropPresent = LicenseProvider.getInstance().isServerPropertyPresent();
		APIException lessFreeLicenseException = null;

		if(uemEnabled){			
			if(isServerPropPresent){
				if(workstationLicenseLimitExceeded){
					lessFreeLicenseException = new APIException("OSDLICENSE0010");
				}
				else if(serverLicenseLimitExceeded){
					lessFreeLicenseException = new APIException("OSDLICENSE0008");
				}
			}
			else{
				// The whole list counts against the desktop limit here; 3 workstations and 2
				// servers are checked as 5.
				workstationLicenseLimitExceeded = isLicenseLimitExceeded(OSDConstants.DESKTOP_OS_STATUS, totalMachinesRequested);
				if(workstationLicenseLimitExceeded){
					lessFreeLicenseException = new APIException("OSDLICENSE0010");
				}
			}
		}

		else if(noOfWorkStationsRequested!=-1 && (workstationLicenseLimitExceeded)) {	//WorkStation OS type
			lessFreeLicenseException = new APIException("OSDLICENSE0009");
		} else if(noOfServerMachinesRequested!=-1 && serverLicenseLimitExceeded) {	//Server OS type
			lessFreeLicenseException = new APIException("OSDLICENSE0008");
		}

		// A rejected request is still stored as a failed attempt with every machine marked failed
		// before the exception leaves.
		if(lessFreeLicenseException != null) {
			Long attemptId = addToLicenseModificationAttempt(licenseModificationDetails, 0);
			addToLicenseModificationHistory(machineIDList, attemptId,
					OSDLicenseConstants.MACHINE_ID_MODIFICATION_FAILED);
			throw lessFreeLicenseException;
		}
		return false;
	}
	
	/**
	 * Counts DeployedMachines rows that are both in the list and of the given MACHINE_TYPE; -1 on
	 * a DataAccessException tells callers the count is unknown.
	 */
	@SuppressWarnings("rawtypes")
	private int getNoOfMachinesOfType(List machineIDList, int osStatus) {
		try {
			Criteria shouldBeInList = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDList.toArray(), 8);
			Criteria machineType = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), osStatus, 0);
			Criteria allCriteria = shouldBeInList.and(machineType);
			return SyMUtil.getPersistence().get("DeployedMachines", allCriteria).size("DeployedMachines");
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting no of machine of type ", e);
			return -1;
		}
	}
	
	/**
	 * Any failure becomes a WebApplicationException, which JAX-RS reports as a server error by
	 * default. A negative size is clamped to 0 so usage arithmetic stays non-negative.
	 */
	public int getMachinesWithLiveStatus(int liveStatus) {
		Criteria liveStatusCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), liveStatus, 0);
		int noOfMachines = 0;
		try {
			noOfMachines = OSDUtil.getInstance().getDeployedMachinesDO(liveStatusCrit).size("DeployedMachines");
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception while getMachinesWithLiveStatus", e);
			throw new WebApplicationException();
		}
		return noOfMachines < 0 ? 0 : noOfMachines;
	}
	
	/**
	 * Returns an empty list when no machine has the status. The cast requires MACHINE_ID values to
	 * be Long, and any failure is rethrown as WebApplicationException.
	 */
	@SuppressWarnings("unchecked")
	public List<Long> getMachineDetailsWithLiveStatus(int liveStatus) {
		List<Long> machineIDList = new ArrayList<Long>();
		Criteria liveStatusCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), liveStatus, 0);
		try {
			DataObject deployedMachinesDO = OSDUtil.getInstance().getDeployedMachinesDO(liveStatusCrit);
			if(!deployedMachinesDO.isEmpty()) {
				Iterator iterator = deployedMachinesDO.getRows("DeployedMachines");
				machineIDList = new ArrayList<Long>();
				while(iterator.hasNext()) {
					Row deployedMachinesRow = (Row) iterator.next();
					machineIDList.add((Long)deployedMachinesRow.get("MACHINE_ID"));
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception while getMachinesWithLiveStatus", e);
			throw new WebApplicationException();
		}
		return machineIDList;
	}
	
	/**
	 * Updates LIVE_STATUS for all listed machines in one UPDATE query. Returns true only if at
	 * least one row changed. Exceptions are logged and give false, which makes
	 * modifyMachineListLicenseStatus skip its events.
	 */
	public boolean modifyOSDLicenseStatus(List<Long> machineIDList, int licenseStatus) { 
		int updatedLicensesCount = 0;
		try {
			UpdateQuery deployedMachinesUpdateQuery = new UpdateQueryImpl("DeployedMachines");
			deployedMachinesUpdateQuery.setCriteria(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDList.toArray(), 8));
			deployedMachinesUpdateQuery.setUpdateColumn("LIVE_STATUS", licenseStatus);
			updatedLicensesCount = SyMUtil.getPersistence().update(deployedMachinesUpdateQuery);
			osdLogger.log(Level.WARNING, "Changed OSDLicense status to {0} for {1} licenses with machine IDS - {2}", new Object[]{licenseStatus, updatedLicensesCount, machineIDList});
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Caught exception while changing OSD License status...", e);
		}
		return updatedLicensesCount != 0;
	}
	
	/**
	 * True as soon as any ID is found among managed machines in deployed status. The set holds
	 * Long values, so IDs of another boxed type do not match, and an empty list gives false.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public boolean areMachinesManaged(List machineIDList) {
		HashSet<Long> managedMachineSet = OSDUtil.getInstance().getManagedMachinesSet(new Integer[] {OSDConstants.TARGET_DEPLOYED_STATUS});
		for (Object machineID : machineIDList) {
			if(managedMachineSet.contains(machineID)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A null or "unlimited" limit is never exceeded. Otherwise the request plus already deployed
	 * machines is compared with the allowed count. Any exception, including an unparsable limit,
	 * is logged and treated as not exceeded.
	 */
	public boolean isLicenseLimitExceeded(int osType, int requestedCount) {
		try {
			String limit = LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(osType);

			if(limit == null || limit.equalsIgnoreCase("unlimited")) return false;
			int allowedOsdLimit = Integer.parseInt(limit);

			int deployedMachinesCount = 0;
			boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();	
			if(isEndpointServiceEnabled){
			
				// With the endpoint service on, licenses are shared with device management, so the
				// allowed count is reduced by managed devices. Machines already counted by both
				// management and image deployment are added back.
				int managedComputerCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount();
				int managedDeviceCount = LicenseProvider.getInstance().getDCLicenseAPI().getManagedMobileDevicesCount();
				int osdCommonCount =  LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount();
				
				boolean isServerPropPresent = LicenseProvider.getInstance().isServerPropertyPresent();
				if(isServerPropPresent){
					if(osType == OSDConstants.SERVER_OS_STATUS){
						// Server limit is licensed servers minus managed servers not counted in
						// the server share of image deployment. Example: 20 licensed, 12 managed,
						// 2 shared gives 20 - (12 - 2) = 10.
						allowedOsdLimit = Integer.parseInt(LicenseProvider.getInstance().getNoOfServersLicense())-(LicenseProvider.getInstance().getDCLicenseAPI().getManagedServersCount()-LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null, true));
						deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(osType);
						}
					else if(osType == OSDConstants.DESKTOP_OS_STATUS){
						// If osType is neither server nor desktop in this branch, the raw limit
						// stays and the deployed count stays 0.
						allowedOsdLimit = allowedOsdLimit-(LicenseProvider.getInstance().getDCLicenseAPI().getManagedComputersCount(true) + managedDeviceCount -LicenseProvider.getInstance().getDCLicenseAPI().getUnifiedMCAndImgDeploymentCount(null, null, false));
						deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(osType);
					}
				}
				else{
					// Example: limit 100, 40 computers, 10 mobile devices, 5 shared gives 100 -
					// (40 + 10 - 5) = 55 allowed.
					allowedOsdLimit = allowedOsdLimit-(managedComputerCount + managedDeviceCount -osdCommonCount);
					deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount();
				}
				
			}
			else{
				deployedMachinesCount = LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(osType);
			}
			// Negative deployed counts are treated as 0. Example: 50 deployed plus 6 requested is
			// 56, which is over an allowed 55.
			deployedMachinesCount = deployedMachinesCount < 0 ? 0 : deployedMachinesCount;
			int totalMachinesAfterRetrieval = deployedMachinesCount + requestedCount;
			if(totalMachinesAfterRetrieval <= allowedOsdLimit) {
				return false;
			}
			if(totalMachinesAfterRetrieval <= allowedOsdLimit) {
				return false;
			}
			return true;
		} catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception while isLicenseLimitExceeded", e);
		}
		return false;
	}
}
